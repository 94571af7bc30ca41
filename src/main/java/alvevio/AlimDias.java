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

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Imports alimdias rows from text lines whose fields are separated by "},{" and read as
 * ISO-8859-1.
 */
public class AlimDias implements AutoCloseable {
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AlimDias.class);
	/**
	 * Counts lines queued in either batch. Both batches are flushed together once 118 lines are
	 * queued.
	 */
	private static final int BATCH_SIZE = 118;

	/**
	 * Field order is recnum, matricula, data, tipo, ativo, data_lancamento, and extra fields are
	 * ignored. Matricula, data and tipo form the key that picks update or insert. Lines with too
	 * few fields or bad numbers are logged and skipped. The file is deleted in the finally block
	 * unless opening, reading, a lookup or a batch failed.
	 */
	public void salvarAlimDias(String FILENAME) throws IOException {
		String linha;
		int atualizados = 0;
		int novos = 0;
		int count = 0;
		String[] campos = null;
		Set<String> chavesNovas = new HashSet<>();
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean falhou = true;

		ResultSet res = null;

		try (
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM alimdias WHERE matricula=? AND (data=? OR (data IS NULL AND ?=1)) AND tipo=?");
				PreparedStatement updateStmt = connection.prepareStatement("UPDATE alimdias SET recnum=?, ativo=?,data_lancamento=? WHERE id=?");
				PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO alimdias (recnum,matricula,data,tipo,ativo,data_lancamento) VALUES (?,?,?,?,?,?)");
				Statement stm = connection.createStatement();
		) {
			falhou = false;
			while ((linha = reader.readLine()) != null) {
				int recnum;
				int matricula;
				String data;
				String tipo;
				int ativo;
				String data_lancamento;

				try {
					int i = 0;
					// The -1 limit keeps trailing empty fields, so a line ending in "},{" yields
					// an empty data_lancamento instead of an index error.
					campos = linha.split(Pattern.quote("},{"), -1);
					recnum = Integer.parseInt(campos[i++]);
					matricula = Integer.parseInt(campos[i++]);
					data = campos[i++];
					tipo = campos[i++];
					ativo = Integer.parseInt(campos[i++]);
					data_lancamento = campos[i++];

				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue;
				}

				boolean dataVazia = data.equals("          ") || data.equals("null") || data.isEmpty();
				String chave = matricula + "|" + (dataVazia ? "" : data) + "|" + tipo;
				selectStmt.setInt(1, matricula);
				if (!dataVazia) {
					selectStmt.setString(2, data);
				} else {
					selectStmt.setNull(2, java.sql.Types.DATE);
				}
				selectStmt.setInt(3, dataVazia ? 1 : 0);
				selectStmt.setString(4, tipo);
				try {
					// A key already queued for insert in this batch is flushed first, so the
					// lookup sees it.
					if (chavesNovas.contains(chave)) {
						if (!JdbcUtil.executeBatch(insertStmt, "INSERT", "alimdias", count)) {
							falhou = true;
						}
						chavesNovas.clear();
					}
					res = selectStmt.executeQuery();

					// The lookup only sees committed rows, so keys queued for insert are
					// tracked until the batch is flushed.
					if (res.next()) {
						int i = 1;
						updateStmt.setInt(i++, recnum);
						updateStmt.setInt(i++, ativo);
						// datas em branco, "null" ou vazias são gravadas como NULL
						if (!data_lancamento.equals("          ") && !data_lancamento.equals("null") && !data_lancamento.isEmpty()) {
							updateStmt.setString(i++, data_lancamento);
						} else {
							updateStmt.setNull(i++, java.sql.Types.DATE);
						}
						updateStmt.setInt(i++, res.getInt(1));
						updateStmt.addBatch();
						atualizados++;

					} else {
						int i = 1;
						insertStmt.setInt(i++, recnum);
						insertStmt.setInt(i++, matricula);
						// On insert, data follows the same blank rule as data_lancamento. The
						// lookup above matches a blank date against NULL.
						if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
							insertStmt.setString(i++, data);
						} else {
							insertStmt.setNull(i++, java.sql.Types.DATE);
						}
						insertStmt.setString(i++, tipo);
						insertStmt.setInt(i++, ativo);
						if (!data_lancamento.equals("          ") && !data_lancamento.equals("null") && !data_lancamento.isEmpty()) {
							insertStmt.setString(i++, data_lancamento);
						} else {
							insertStmt.setNull(i++, java.sql.Types.DATE);
						}
						insertStmt.addBatch();
						chavesNovas.add(chave);
						novos++;
					}

					// Updates run before inserts. A failed batch is cleared and reported through
					// the webhook, and reading goes on with the next lines.
					if (++count == BATCH_SIZE) {
						try {
							updateStmt.executeBatch();
						} catch (SQLException ex) {
							logger.error("Erro ao executar batch de UPDATE: ", ex);
							falhou = true;
							try {
								updateStmt.clearBatch();
								WebhookService webhook = new WebhookService();
								webhook.analytics("alimdias",ex.getMessage());
							} catch (SQLException clearEx) {
								logger.warn("Erro ao limpar batch de UPDATE: ", clearEx);
							}
						}
						try {
							insertStmt.executeBatch();
						} catch (SQLException ex) {
							logger.error("Erro ao executar batch de INSERT: ", ex);
							falhou = true;
							try {
								insertStmt.clearBatch();
								WebhookService webhook = new WebhookService();
								webhook.analytics("alimdias",ex.getMessage());
							} catch (SQLException clearEx) {
								logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
							}
						}
						count = 0;
						chavesNovas.clear();
						logger.info("AlimDias(s): {} atualizados, {} novos", atualizados, novos);
					}
				} catch (SQLException e) {
					logger.error("Erro ao salvar: ", e);
					falhou = true;
				}
			}

			// Flushes the final batch of fewer than 118 lines.
			if (count > 0) {
				try {
					updateStmt.executeBatch();
				} catch (SQLException ex) {
					logger.error("Erro ao executar lotes finais UPDATE: ", ex);
					falhou = true;
					try {
						updateStmt.clearBatch();
						WebhookService webhook = new WebhookService();
						webhook.analytics("alimdias",ex.getMessage());
					} catch (SQLException clearEx) {
						logger.warn("Erro ao limpar lotes finais UPDATE: ", clearEx);
					}
				}
				try {
					insertStmt.executeBatch();
				} catch (SQLException ex) {
					logger.error("Erro ao executar lotes finais INSERT: ", ex);
					falhou = true;
					try {
						insertStmt.clearBatch();
						WebhookService webhook = new WebhookService();
						webhook.analytics("alimdias",ex.getMessage());
					} catch (SQLException clearEx) {
						logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
					}
				}
				logger.info("AlimDias(s): {} atualizados, {} novos", atualizados, novos);
			}
		} catch (IOException | SQLException ex) {
			logger.error("Erro: ", ex);
			falhou = true;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao fechar res: ", sqlEx);
				}
			}

			File fileTxt = new File(FILENAME);
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
			linha = null;
			campos = null;
			logger.info(novos + " Registro(s) cadastrado(s)");
			logger.info(atualizados + " Registro(s) atualizado(s)");
			logger.info("Finalizando AlimDias");
		}
	}

	/**
	 * Deletes every row matching matricula, data and tipo from each line; a blank data matches a
	 * NULL date. A line with too few fields or a bad number is logged and skipped. An SQLException
	 * from the lookup stops the remaining lines and is rethrown as an IOException, so the file is
	 * kept; a failed delete keeps it too.
	 */
	public void deletarAlimDias(String FILENAME) throws IOException {
		logger.info("Iniciando deletarAlimDias");
		String linha;
		int atualizados = 0;
		String[] campos = null;
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

				PreparedStatement selectStmt = connection.prepareStatement("SELECT matricula from alimdias WHERE  matricula=? AND data<=>? AND tipo=?");
				int matricula;
				String data;
				String tipo;
				ResultSet res;
				String queryDelete;

				while ((linha = reader.readLine()) != null) {
					campos = linha.split(Pattern.quote("},{"), -1);
					try {
						// o recnum só é validado, não entra na exclusão
						Integer.parseInt(campos[0]);
						matricula = Integer.parseInt(campos[1]);
						data = campos[2];
						tipo = campos[3];
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.error("Erro ao processar linha: {} - {}", linha, exception);
						continue;
					}
					// A blank date is stored as NULL, so it is bound as NULL and compared with <=>.
					boolean dataVazia = data.equals("          ") || data.equals("null") || data.isEmpty();
					selectStmt.setInt(1, matricula);
					if (!dataVazia) {
						selectStmt.setString(2, data);
					} else {
						selectStmt.setNull(2, java.sql.Types.DATE);
					}
					selectStmt.setString(3, tipo);

					res = selectStmt.executeQuery();

					// Deletes only when the lookup finds a row, so a missing key is not counted.
					if (res.next()) {
						queryDelete = "DELETE from alimdias WHERE  matricula=? AND data<=>? AND tipo=?";
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
							pstmt.setInt(1, matricula);
							if (!dataVazia) {
								pstmt.setString(2, data);
							} else {
								pstmt.setNull(2, java.sql.Types.DATE);
							}
							pstmt.setString(3, tipo);
							pstmt.execute();
							atualizados++;
							logger.info(" AlimDias:" + matricula + " excluída");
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
				throw new IOException(ex);
			}
		}
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}

	@Override
	public void close() {
		logger.info("Recursos liberados em AlimDias.");
	}
}
