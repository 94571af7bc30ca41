/*
 * Loads lines of a "},{"-separated text file into the saidas table. One method upserts each record
 * keyed by (ano_letivo, matricula); the other deletes records by matricula. Each method opens the
 * file, one connection from ConexaoPropertiesHikari and its prepared statements together. It looks
 * each line up with a SELECT and queues the resulting UPDATE, INSERT or DELETE in JDBC batches,
 * which are sent every BATCH_SIZE looked-up lines and once more at the end. A per-call falhou flag
 * decides in the finally block whether the input file is deleted. The class keeps no state between
 * calls, so the methods can be called in any order.
 */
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Saidas implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(Saidas.class);
	/**
	 * Number of looked-up lines, updates and inserts together, after which the queued batches are
	 * sent: 118 lines lead to one executeBatch for UPDATE and one for INSERT, or one DELETE batch.
	 */
	private static final int BATCH_SIZE = 118;

	/**
	 * Each line must hold at least 17 fields separated by the literal "},{". A row is matched by
	 * (ano_letivo, matricula) and is updated if found, otherwise inserted. The input file is
	 * deleted unless a read, connection or database step failed.
	 */
	public void salvarSaidas(String FILENAME) throws IOException {
		logger.info("Iniciando salvarSaidas");
		// Parsed values live in locals reused from line to line. After a failed parse the loop
		// continues before any of them is read, so partly overwritten values from a bad line never
		// reach a statement.
		int atualizados = 0, novos = 0, recnum =0, matricula =0, ano_letivo =0, pendencia =0, alt_gestor =0, alt_agenda =0, alt_classroom =0, estudara_cod =0, count =0;
		String data_info, data_prevista, motivo, setor, observacao, mais_motivos, estudara_em, falou_com, alt_outro,linha=null;
		String[] campos = null;
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean falhou = true;
		// Keys "ano_letivo|matricula" of lines queued in the INSERT batch but not yet executed.
		// The "|" keeps year 2024 with matricula 1 ("2024|1") apart from 202 with 41 ("202|41").
		Set<String> pendentes = new HashSet<>();

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM saidas WHERE ano_letivo=? AND matricula=?");
				PreparedStatement updateStmt = connection.prepareStatement("UPDATE saidas SET recnum=?, data_info=? ,data_prevista=? ,motivo=? ,setor=? ,observacao=? ,mais_motivos=? ,estudara_em=? ,ano_letivo=? ,falou_com=? ,pendencia=? ,alt_gestor=? ,alt_agenda=? ,alt_classroom=? ,alt_outro=?, estudara_cod=? WHERE id=?");
				PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO saidas (recnum ,matricula ,data_info ,data_prevista ,motivo ,setor ,observacao ,mais_motivos ,estudara_em ,ano_letivo ,falou_com ,pendencia ,alt_gestor ,alt_agenda ,alt_classroom ,alt_outro, estudara_cod ) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)")) {
			falhou = false;

			while ((linha = reader.readLine()) != null) {
				try {
					// The quoted delimiter is matched literally, and limit -1 keeps trailing empty
					// fields, so a line ending in "},{" still yields an empty last field. Fields
					// past the 17th are ignored, and fewer than 17 raise
					// ArrayIndexOutOfBoundsException.
					campos = linha.split(Pattern.quote("},{"), -1);
					int i = 0;
					recnum = Integer.parseInt(campos[i++]);
					matricula = Integer.parseInt(campos[i++]);
					data_info = campos[i++];
					data_prevista = campos[i++];
					motivo = campos[i++];
					setor = campos[i++];
					observacao = campos[i++];
					mais_motivos = campos[i++];
					estudara_em = campos[i++];
					ano_letivo = Integer.parseInt(campos[i++]);
					falou_com = campos[i++];
					pendencia = Integer.parseInt(campos[i++]);
					alt_gestor = Integer.parseInt(campos[i++]);
					alt_agenda = Integer.parseInt(campos[i++]);
					alt_classroom = Integer.parseInt(campos[i++]);
					alt_outro = campos[i++];
					estudara_cod = Integer.parseInt(campos[i++]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					// A bad line is only logged and skipped. It does not set falhou, so the file
					// can still be deleted with that line unapplied.
					logger.error("Erro ao processar linha: {} - {}",linha, exception);
					continue;
				}

				int j = 1;
				// These setInt calls sit outside the per-line try, so an SQLException here reaches
				// the outer catch and ends the whole run with the file kept.
				selectStmt.setInt(j++, ano_letivo);
				selectStmt.setInt(j++, matricula);

				// The SELECT only sees rows whose batches have already run, so a pair still queued
				// for insert sends the queued INSERTs first.
				String chave = ano_letivo + "|" + matricula;
				// Example: a line for (2024, 55) queues an INSERT. A later line for the same pair
				// in the same batch finds the key and sends the inserts, so its SELECT then finds
				// the new id and it becomes an UPDATE rather than a second INSERT.
				if (pendentes.contains(chave)) {
					try {
						insertStmt.executeBatch();
					} catch (SQLException ex) {
						logger.error("Erro ao executar batch de INSERT: ", ex);
						falhou = true;
					}
					// Every queued insert has just been sent, so no key is pending any more, even
					// when that batch failed.
					pendentes.clear();
				}
				try (ResultSet res = selectStmt.executeQuery()) {
					if (res.next()) {
						int i = 1;
						updateStmt.setInt(i++, recnum);
						// Ten spaces, the literal text null or an empty field become SQL NULL. Any
						// other text is bound as a string and left to the database to convert to a
						// date.
						if (data_info.equals("          ") || data_info.equals("null") || data_info.isEmpty()) {
							updateStmt.setNull(i++, java.sql.Types.DATE);
						} else {
							updateStmt.setString(i++, data_info);
						}
						if (data_prevista.equals("          ") || data_prevista.equals("null") || data_prevista.isEmpty()) {
							updateStmt.setNull(i++, java.sql.Types.DATE);
						} else {
							updateStmt.setString(i++, data_prevista);
						}
						updateStmt.setString(i++, motivo);
						updateStmt.setString(i++, setor);
						updateStmt.setString(i++, observacao);
						updateStmt.setString(i++, mais_motivos);
						updateStmt.setString(i++, estudara_em);
						updateStmt.setInt(i++, ano_letivo);
						updateStmt.setString(i++, falou_com);
						updateStmt.setInt(i++, pendencia);
						updateStmt.setInt(i++, alt_gestor);
						updateStmt.setInt(i++, alt_agenda);
						updateStmt.setInt(i++, alt_classroom);
						updateStmt.setString(i++, alt_outro);
						updateStmt.setInt(i++, estudara_cod);
						// The id from the SELECT, not matricula, picks the row. If several rows
						// share the pair, only the first one returned is updated.
						updateStmt.setInt(i++, res.getInt(1));
						updateStmt.addBatch();

						atualizados++;
					} else {
						int i = 1;
						insertStmt.setInt(i++, recnum);
						insertStmt.setInt(i++, matricula);
						if (data_info.equals("          ") || data_info.equals("null") || data_info.isEmpty()) {
							insertStmt.setNull(i++, java.sql.Types.DATE);
						} else {
							insertStmt.setString(i++, data_info);
						}
						if (data_prevista.equals("          ") || data_prevista.equals("null") || data_prevista.isEmpty()) {
							insertStmt.setNull(i++, java.sql.Types.DATE);
						} else {
							insertStmt.setString(i++, data_prevista);
						}
						insertStmt.setString(i++, motivo);
						insertStmt.setString(i++, setor);
						insertStmt.setString(i++, observacao);
						insertStmt.setString(i++, mais_motivos);
						insertStmt.setString(i++, estudara_em);
						insertStmt.setInt(i++, ano_letivo);
						insertStmt.setString(i++, falou_com);
						insertStmt.setInt(i++, pendencia);
						insertStmt.setInt(i++, alt_gestor);
						insertStmt.setInt(i++, alt_agenda);
						insertStmt.setInt(i++, alt_classroom);
						insertStmt.setString(i++, alt_outro);
						insertStmt.setInt(i++, estudara_cod);
						insertStmt.addBatch();
						pendentes.add(chave);
						novos++;
					}
					// Counts only lines whose SELECT ran, so lines skipped by a parse error do not
					// move a batch closer to sending.
					count++;

					if (count == BATCH_SIZE) {
						try {
							// On failure the batch is cleared so its rows are not sent again with
							// the next batch, and the exception message is passed to
							// WebhookService.analytics. If clearBatch itself throws, the webhook
							// call is skipped.
							updateStmt.executeBatch();
						} catch (SQLException ex) {
							logger.error("Erro ao executar batch de UPDATE: ", ex);
							falhou = true;
							try {
								updateStmt.clearBatch();
								WebhookService webhook = new WebhookService();
								webhook.analytics("defalt", ex.getMessage());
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
								webhook.analytics("defalt", ex.getMessage());
							} catch (SQLException clearEx) {
								logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
							}
						}

						// Both batches were just sent or cleared, so the count restarts and no
						// insert key is pending.
						count = 0;
						pendentes.clear();
						logger.info("Saidas(s): {} atualizados, {} novos", atualizados, novos);
					}
				} catch (SQLException sqlEx) {
					// A failed SELECT skips only this line, but it sets falhou so the file is
					// kept.
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
					falhou = true;
				}
			}

			// Sends whatever the loop left queued. Count is 0 only when the last line triggered a
			// send, in which case both batches were just sent.
			if (count > 0) {
				try {
					updateStmt.executeBatch();
				} catch (SQLException ex) {
					logger.error("Erro ao executar lotes finais UPDATE: ", ex);
					falhou = true;
					try {
						updateStmt.clearBatch();
						WebhookService webhook = new WebhookService();
						webhook.analytics("defalt", ex.getMessage());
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
						webhook.analytics("defalt", ex.getMessage());
					} catch (SQLException clearEx) {
						logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
					}
				}

				logger.info("Saidas(s): {} atualizados, {} novos", atualizados, novos);
			}
		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de salvarSaidas: ", ex);
			falhou = true;
			// The finally block still runs after this return and sees falhou as true, so the file
			// stays.
			return;
		} finally {
			// The input file is deleted only when no read, connection or database step failed,
			// so a failed run can be repeated from the same file.
			File fileTxt = new File(FILENAME);
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
			linha = null;
			campos = null;
			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);
			logger.info("Finalizando salvarSaidas");
		}
	}

	/**
	 * Reads the same file format but uses only the first two fields, and deletes by matricula
	 * alone, whatever ano_letivo the row has.
	 */
	public void deletarSaidas(String FILENAME) throws IOException {
		int matricula = 0, excluido = 0, count = 0;
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean falhou = true;
		String linha;
		String[] campos = null;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM saidas WHERE matricula=?");
				PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM saidas WHERE id=?")) {
			falhou = false;

			while ((linha = reader.readLine()) != null) {
				try {
					campos = linha.split(Pattern.quote("},{"), -1);
					int i = 0;
					// The first field must still parse as an int, or the line is skipped.
					int recnum = Integer.parseInt(campos[i++]);
					matricula = Integer.parseInt(campos[i++]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue;
				}

				selectStmt.setInt(1, matricula);

				try (ResultSet res = selectStmt.executeQuery()) {
					// Only the first id returned is deleted per line, so other rows with the same
					// matricula stay. Queued DELETEs have not run yet, so a matricula repeated
					// within one batch finds the same id again and excluido counts it twice.
					if (res.next()) {
						int i = 1;
						deleteStmt.setInt(i++, res.getInt(1));
						deleteStmt.addBatch();
						excluido++;
					}
					// Advances for every looked-up line, matched or not, so a batch of 118 lines
					// may hold fewer than 118 deletes.
					count++;

					if (count == BATCH_SIZE) {
						try {
							deleteStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							falhou = true;
						}
						count = 0;
						logger.info("Saidas(s): {} excluídos", excluido);
					}
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
					falhou = true;
				}
			}

			if (count > 0) {
				try {
					deleteStmt.executeBatch();
					logger.info("Saidas(s): {} excluídos", excluido);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					falhou = true;
				}
			}
		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de deleteSaidas: ", ex);
			falhou = true;
			return;
		} finally {
			File fileTxt = new File(FILENAME);
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
			logger.info("{} Registro(s) excluído(s)", excluido);
			logger.info("Finalizando deleteSaidas");
		}
	}

	@Override
	public void close(){
		logger.info("Recursos liberados em Saidas.");
	}


}
