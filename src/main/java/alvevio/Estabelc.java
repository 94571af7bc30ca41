package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Estabelc implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(Estabelc.class);

	private int recnum;
	private int col_origem;
	private String descricao;
	private String cidade;
	private String uf;
	private String telefone;
	private String contato;
	private int referencias;

	// Salvar Estabelecimento
	public void salvarEstabelc(String FILENAME) throws IOException {
		logger.info("Iniciando salvarEstabelc"); // Log para verificar o início do método
		int atualizados = 0;
		int novos = 0;
		int count = 0;
		// Queued rows are sent every 118 lines, counting updates and inserts together. Example:
		// 250 lines flush at line 118 and line 236, and the last 14 go in the final flush.
		int batchsize = 118;
		String linha = null;
		String[] campos = null;
		ResultSet res = null;
		Set<Integer> pendentes = new HashSet<>();
		// Stays true until the file, connection and statements are open, so a null connection
		// (NullPointerException) also keeps the file.
		boolean falhou = true;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM estabelc WHERE col_origem=?");
				PreparedStatement updateStmt = connection.prepareStatement(
						"UPDATE estabelc SET recnum=?, col_origem=?, descricao=?, cidade=?, uf=?, telefone=?, contato=?, referencias=? WHERE id=?");
				PreparedStatement insertStmt = connection.prepareStatement(
						"INSERT INTO estabelc (recnum,col_origem,descricao,cidade,uf,telefone,contato,referencias) VALUES (?,?,?,?,?,?,?,?)")) {
			falhou = false;

			while ((linha = reader.readLine()) != null) {

				try {
					// Same "},{" format as EscolasP, with limit -1 keeping trailing empty fields.
					// As in EscolasP, a short line or a non-numeric number field is logged and
					// skipped.
					campos = linha.split(Pattern.quote("},{"), -1);
					recnum = Integer.parseInt(campos[0]);
					col_origem = Integer.parseInt(campos[1]);
					descricao = campos[2];
					cidade = campos[3];
					uf = campos[4];
					telefone = campos[5];
					contato = campos[6];
					referencias = Integer.parseInt(campos[7]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
					logger.error("Erro ao processar linha: {} - {}", linha, e); // Log de erro com a linha e a exceção
					continue; // Continue para a próxima linha
				}

				selectStmt.setInt(1, col_origem);

				try {
					// Inserts stay queued until a flush, so the lookup cannot see them. A
					// col_origem already queued for insert flushes both batches first.
					if (pendentes.contains(col_origem)) {
						try {
							updateStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx); // Log de erro
							falhou = true;
						}
						insertStmt.executeBatch();
						count = 0;
						pendentes.clear();
					}
					res = selectStmt.executeQuery();
					if (res.next()) {

						updateStmt.setInt(1, recnum);
						updateStmt.setInt(2, col_origem);
						updateStmt.setString(3, descricao);
						updateStmt.setString(4, cidade);
						updateStmt.setString(5, uf);
						updateStmt.setString(6, telefone);
						updateStmt.setString(7, contato);
						updateStmt.setInt(8, referencias);
						// The update targets the id found by the lookup, so recnum and col_origem
						// are both rewritten from the file.
						updateStmt.setInt(9, res.getInt(1));
						updateStmt.addBatch();
						// The counters grow when a row is queued, not when its batch is executed,
						// so the logged totals include rows whose batch later failed.
						atualizados++;

					} else {
						insertStmt.setInt(1, recnum);
						insertStmt.setInt(2, col_origem);
						insertStmt.setString(3, descricao);
						insertStmt.setString(4, cidade);
						insertStmt.setString(5, uf);
						insertStmt.setString(6, telefone);
						insertStmt.setString(7, contato);
						insertStmt.setInt(8, referencias);
						insertStmt.addBatch();
						pendentes.add(col_origem);
						novos++;
					}

					if (++count == batchsize) {
						try {
							// Updates are sent before inserts. Each batch has its own catch, so a
							// failed update batch does not skip the insert batch.
							updateStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx); // Log de erro
							falhou = true;
						}
						try {
							insertStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx); // Log de erro
							falhou = true;
						}

						count = 0; // Reset count after executing batch
						pendentes.clear();
						logger.info("Estabelc(s): {} atualizados, {} novos", atualizados, novos);
					}
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx); // Log de erro
					falhou = true;
				} finally {
					// res is closed after every line. The outer finally closes the last one again.
					if (res != null) {
						try {
							res.close();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao fechar ResultSet: ", sqlEx); // Log de erro
						}
					}
				}
			}

			// Execute any remaining records
			if (count > 0) {
				try {
					updateStmt.executeBatch();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx); // Log de erro
					falhou = true;
				}
				try {
					insertStmt.executeBatch();
					logger.info("Estabelc(s): {} atualizados, {} novos", atualizados, novos);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx); // Log de erro
					falhou = true;
				}
			}

		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de salvarEstabelc: ", ex); // Log de erro
			falhou = true;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao fechar res: ", sqlEx); // Log de erro
				}
			}
			// The file is deleted in finally, but kept after an IOException or SQLException
			// from the outer block or a failed lookup or batch.
			File fileTxt = new File(FILENAME);
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName()); // Log de sucesso
			}
			linha = null;
			campos = null;
			logger.info("{} Registro(s) cadastrado(s)", novos); // Log final
			logger.info("{} Registro(s) atualizado(s)", atualizados); // Log final
			logger.info("Finalizando salvarEstabelc"); // Log para verificar o fim do método
		}
	}

	// Deletar Estabelecimento
	public void deletarEstabelc(String FILENAME) throws IOException {
		int atualizados = 0;
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

				Statement stm = connection.createStatement();
				String linha;
				String[] campos = null;
				while ((linha = reader.readLine()) != null) {
					campos = linha.split(Pattern.quote("},{"), -1);
					try {
						recnum = Integer.parseInt(campos[0]);
						col_origem = Integer.parseInt(campos[1]);
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
						logger.error("Erro ao processar linha: {} - {}", linha, e);
						continue;
					}

					String cmd = "SELECT recnum from estabelc WHERE col_origem =" + col_origem;
					ResultSet res = stm.executeQuery(cmd);

					if (res.next()) {
						String queryDelete = "DELETE from estabelc WHERE col_origem =" + col_origem;

						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
							pstmt.execute();
							atualizados++;
							logger.info(" Definição:" + col_origem + " excluída");
							pstmt.close();
						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							falhou = true;
						}
					}
				}
				connection.close();
			} catch (SQLException ex) {
				logger.error("Erro: ", ex);
				return;
			}
		}
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}

	/**
	 * Holds no resources. Using this class in try-with-resources only writes a log line.
	 */
	@Override
	public void close() {
		// Nada a liberar; apenas registra o fechamento
		logger.info("Recursos liberados em Estabelc.");
	}
}
