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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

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
	 * even when the import fails.
	 */
	public void salvarAlimDias(String FILENAME) throws IOException {
		String linha;
		int atualizados = 0;
		int novos = 0;
		int count = 0;
		String[] campos = null;

		ResultSet res = null;

		try (
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM alimdias WHERE matricula=? AND data=? AND tipo=?");
				PreparedStatement updateStmt = connection.prepareStatement("UPDATE alimdias SET recnum=?, ativo=?,data_lancamento=? WHERE id=?");
				PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO alimdias (recnum,matricula,data,tipo,ativo,data_lancamento) VALUES (?,?,?,?,?,?)");
				Statement stm = connection.createStatement();
		) {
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

				selectStmt.setInt(1, matricula);
				selectStmt.setString(2, data);
				selectStmt.setString(3, tipo);
				try {
					res = selectStmt.executeQuery();

					// The lookup only sees committed rows. Two lines with the same key in one
					// batch are both queued as inserts.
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
						// lookup above matches the raw string.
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
						novos++;
					}

					// Updates run before inserts. A failed batch is cleared and reported through
					// the webhook, and reading goes on with the next lines.
					if (++count == BATCH_SIZE) {
						try {
							updateStmt.executeBatch();
						} catch (SQLException ex) {
							logger.error("Erro ao executar batch de UPDATE: ", ex);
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
							try {
								insertStmt.clearBatch();
								WebhookService webhook = new WebhookService();
								webhook.analytics("alimdias",ex.getMessage());
							} catch (SQLException clearEx) {
								logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
							}
						}
						count = 0;
						logger.info("AlimDias(s): {} atualizados, {} novos", atualizados, novos);
					}
				} catch (SQLException e) {
					logger.error("Erro ao salvar: ", e);
				}
			}

			// Flushes the final batch of fewer than 118 lines.
			if (count > 0) {
				try {
					updateStmt.executeBatch();
				} catch (SQLException ex) {
					logger.error("Erro ao executar lotes finais UPDATE: ", ex);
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
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao fechar res: ", sqlEx);
				}
			}

			File fileTxt = new File(FILENAME);
			if (fileTxt.delete()) {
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
	 * Deletes every row matching matricula, data and tipo from each line. A line with too few
	 * fields or a bad number throws out of the loop. The file is then kept, because deletion only
	 * follows a normal exit. An SQLException from the lookup stops the remaining lines, but the
	 * file is still deleted.
	 */
	public void deletarAlimDias(String FILENAME) throws IOException {
		logger.info("Iniciando deletarAlimDias");
		String linha;
		int atualizados = 0;
		String[] campos = null;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

				PreparedStatement selectStmt = connection.prepareStatement("SELECT matricula from alimdias WHERE  matricula=? AND data=? AND tipo=?");
				int matricula;
				String data;
				String tipo;
				ResultSet res;
				String queryDelete;

				while ((linha = reader.readLine()) != null) {
					campos = linha.split(Pattern.quote("},{"), -1);
					// o recnum só é validado, não entra na exclusão
					Integer.parseInt(campos[0]);
					matricula = Integer.parseInt(campos[1]);
					data = campos[2];
					tipo = campos[3];
					selectStmt.setInt(1, matricula);
					selectStmt.setString(2, data);
					selectStmt.setString(3, tipo);

					res = selectStmt.executeQuery();

					// Deletes only when the lookup finds a row, so a missing key is not counted.
					if (res.next()) {
						queryDelete = "DELETE from alimdias WHERE  matricula=? AND data=? AND tipo=?";
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
							pstmt.setInt(1, matricula);
							pstmt.setString(2, data);
							pstmt.setString(3, tipo);
							pstmt.execute();
							atualizados++;
							logger.info(" AlimDias:" + matricula + " excluída");
							pstmt.close();
						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
						}
					}
				}
				connection.close();
			} catch (SQLException ex) {
				logger.error("Erro: ", ex);
			}
		}
		File fileTxt = new File(FILENAME);
		if (fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}

	@Override
	public void close() {
		logger.info("Recursos liberados em AlimDias.");
	}
}
