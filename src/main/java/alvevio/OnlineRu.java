/*
 * Loads onlineru rows from a text file into the database, one record per line with fields
 * separated by the literal "},{". Each line is parsed into eleven integers and a date string, then
 * looked up by ano, grau_serie and codigo_escola. A found row is queued on the update batch,
 * matched by its id, and a missing one on the insert batch. Both batches share one connection and
 * are sent together every BATCH_SIZE queued rows and once more after the last line.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineRu implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(OnlineRu.class);

	/**
	 * Counts updates and inserts together before both batches are sent; e.g. 300 valid lines flush
	 * at 118 and 236 and leave 64 for the final flush.
	 */
	private static final int BATCH_SIZE = 118;

	public void salvarOnlineRu(String FILENAME) throws IOException {
		logger.info("Iniciando salvarOnlineRu");
		// atualizados and novos count rows queued, not rows confirmed by the database, so they
		// still grow when a later batch fails; count covers rows queued since the last flush.
		int atualizados = 0, novos = 0, count = 0;
		String linha = null;
		String[] campos = null;
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean falhou = true;
		// Keys (ano|grau_serie|codigo_escola) of rows waiting in the unsent insert batch, which
		// the select cannot see yet; emptied on every insert flush.
		Set<String> pendentes = new HashSet<>();

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection
						.prepareStatement("SELECT id FROM onlineru WHERE ano=? AND grau_serie=? AND codigo_escola=?");
				PreparedStatement updateStmt = connection.prepareStatement(
						"UPDATE onlineru SET recnum=?, ano_inicial=?, doc_obrigatorio=?, regra_anos_ant=?, "
								+ "regra_ano_matr=?, evento_extra=?, escola_matric=?, evento_matric=?, data_ult_venc=? "
								+ "WHERE id=?");
				PreparedStatement insertStmt = connection.prepareStatement(
						"INSERT INTO onlineru (recnum, ano, codigo_escola, grau_serie, ano_inicial, doc_obrigatorio, "
								+ "regra_anos_ant, regra_ano_matr, evento_extra, escola_matric, evento_matric, data_ult_venc) "
								+ "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?)")) {
			falhou = false;

			while ((linha = reader.readLine()) != null) {
				int recnum, ano, codigo_escola, grau_serie, ano_inicial, doc_obrigatorio, regra_anos_ant,
						regra_ano_matr, evento_extra, escola_matric, evento_matric;
				String data_ult_venc;

				try {
					int i = 0;
					// The -1 limit keeps trailing empty fields, so a line ending in "},{" gives an
					// empty data_ult_venc at index 11 instead of an out-of-bounds error; fields
					// beyond the twelfth are ignored.
					campos = linha.split(Pattern.quote("},{"), -1);
					recnum = Integer.parseInt(campos[i++]);
					ano = Integer.parseInt(campos[i++]);
					codigo_escola = Integer.parseInt(campos[i++]);
					grau_serie = Integer.parseInt(campos[i++]);
					ano_inicial = Integer.parseInt(campos[i++]);
					doc_obrigatorio = Integer.parseInt(campos[i++]);
					regra_anos_ant = Integer.parseInt(campos[i++]);
					regra_ano_matr = Integer.parseInt(campos[i++]);
					evento_extra = Integer.parseInt(campos[i++]);
					escola_matric = Integer.parseInt(campos[i++]);
					evento_matric = Integer.parseInt(campos[i++]);
					data_ult_venc = campos[i++];
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue;
				}

				// Verificar existência (Ano, Grau/Serie e Escola)
				int j = 1;
				selectStmt.setInt(j++, ano);
				selectStmt.setInt(j++, grau_serie);
				selectStmt.setInt(j++, codigo_escola);
				// Joins the same three values the select uses; e.g. ano 2024, grau_serie 5,
				// codigo_escola 101 gives "2024|5|101".
				String chave = ano + "|" + grau_serie + "|" + codigo_escola;
				// A key already queued for insert is flushed first, so the lookup sees it.
				if (pendentes.contains(chave)) {
					try {
						insertStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
						falhou = true;
					}
					// Cleared even when the flush failed, so those keys are not flushed again;
					// count is left as is, so queued updates still go out with the next size-based
					// flush.
					pendentes.clear();
				}

				// A failure here or in the binding below skips only this line and marks the run as
				// failed; count is then not advanced.
				try (ResultSet res = selectStmt.executeQuery()) {
					if (res.next()) {
						int i = 1;
						updateStmt.setInt(i++, recnum);
						updateStmt.setInt(i++, ano_inicial);
						updateStmt.setInt(i++, doc_obrigatorio);
						updateStmt.setInt(i++, regra_anos_ant);
						updateStmt.setInt(i++, regra_ano_matr);
						updateStmt.setInt(i++, evento_extra);
						updateStmt.setInt(i++, escola_matric);
						updateStmt.setInt(i++, evento_matric);
						// Ten spaces, the text "null" or an empty string store SQL NULL; any other
						// text is bound as a string and left to the database to convert to a date.
						if (!(data_ult_venc.equals("          ") || data_ult_venc.equals("null") || data_ult_venc.isEmpty())) {
							updateStmt.setString(i++, data_ult_venc);
						} else {
							updateStmt.setNull(i++, Types.DATE);
						}
						
						// The row is matched by the id just read, so an update never changes ano,
						// grau_serie or codigo_escola.
						updateStmt.setInt(i++, res.getInt(1));
						updateStmt.addBatch();
						atualizados++;
					} else {
						int i = 1;
						insertStmt.setInt(i++, recnum);
						insertStmt.setInt(i++, ano);
						insertStmt.setInt(i++, codigo_escola);
						insertStmt.setInt(i++, grau_serie);
						insertStmt.setInt(i++, ano_inicial);
						insertStmt.setInt(i++, doc_obrigatorio);
						insertStmt.setInt(i++, regra_anos_ant);
						insertStmt.setInt(i++, regra_ano_matr);
						insertStmt.setInt(i++, evento_extra);
						insertStmt.setInt(i++, escola_matric);
						insertStmt.setInt(i++, evento_matric);
						if (!(data_ult_venc.equals("          ") || data_ult_venc.equals("null") || data_ult_venc.isEmpty())) {
							insertStmt.setString(i++, data_ult_venc);
						} else {
							insertStmt.setNull(i++, Types.DATE);
						}
						insertStmt.addBatch();
						pendentes.add(chave);
						novos++;
					}

					// Updates are sent before inserts, each in its own try, so a failing update
					// batch still lets the inserts run.
					if (++count == BATCH_SIZE) {
						try {
							updateStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							falhou = true;
						}
						try {
							insertStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							falhou = true;
						}
						count = 0;
						pendentes.clear();
						logger.info("OnlineRu(s): {} atualizados, {} novos", atualizados, novos);
					}
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
					falhou = true;
				}
			}

			// Sends what is left after the last full batch; when count is 0 both batches were
			// already sent.
			if (count > 0) {
				try {
					updateStmt.executeBatch();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					falhou = true;
				}
				try {
					insertStmt.executeBatch();
					logger.info("OnlineRu(s): {} atualizados, {} novos", atualizados, novos);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					falhou = true;
				}
			}
		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de salvarOnlineRu: ", ex);
			falhou = true;
		} finally {
			// The input file is deleted in finally, unless reading or writing failed.
			File fileTxt = new File(FILENAME);
			// A false result from delete() is not logged, so a file that cannot be removed stays
			// without a message.
			if (!falhou && fileTxt.delete()) {
				logger.info(fileTxt.getName() + " foi deletado!");
			}
			linha = null;
			campos = null;
			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);
			logger.info("Finalizando salvarOnlineRu");
		}
	}

	@Override
	public void close() {
		logger.info("Recursos liberados em OnlineRu.");
	}

}
