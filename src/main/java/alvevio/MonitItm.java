/*
 * Upserts lines of a "},{"-separated text file into the monititm table, matching each line to a
 * row by rotina alone. For each line it runs a SELECT and then queues an UPDATE when the stored
 * row differs from the line (per StringUtils.mesmaLinha), or an INSERT when no row exists. Both
 * batches are flushed every 118 counted lines and once after the last line. The parsed values live
 * in instance fields shared by all calls on the object. A manterArquivo flag keeps the file after
 * any failure and otherwise deletes it in finally.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

public class MonitItm implements AutoCloseable {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(MonitItm.class);
	/**
	 * Overwritten by each line's parse and read when binding; a line that fails to parse leaves
	 * the previous line's values in place.
	 */
	private int recnum, rotina, ordem_saida, enviar_notific;
	private String texto, data_limite, aluno_acessa, prof_acessa, resp_acessa, link, self_blank, func_acessa,
			tipo_sistema, hora_inicial, hora_final, observacao, modelo_novo;

	/**
	 * Upserts each line keyed by rotina alone. The file is deleted in finally, but it is kept after
	 * an IO, connection or statement failure.
	 */
	public void salvarMonitItm(String FILENAME) throws IOException {
		logger.info("Iniciando salvarMonitItm");
		int atualizados = 0;
		int novos = 0;
		int count = 0;
		// Counts processed lines, updates and inserts together, between flushes of both batches.
		int batchsize = 118;
		String[] campos = null;
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean manterArquivo = true;
		// rotina values of inserts queued but not executed, which the SELECT cannot yet see.
		Set<Integer> pendentes = new HashSet<>();

		ResultSet res = null;

		try (BufferedReader buffer = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement stmt = connection.prepareStatement("SELECT * from monititm WHERE  rotina=?");
				PreparedStatement updateStmt = connection.prepareStatement(
						"UPDATE monititm SET recnum=?, rotina=?, texto=?, ordem_saida=?, data_limite=?, aluno_acessa=?, prof_acessa=?, resp_acessa=?, link=?, self_blank=?, func_acessa=?, tipo_sistema=?, hora_inicial=?, hora_final=?, observacao=?, enviar_notific=?, modelo_novo=? WHERE id=?");
				PreparedStatement insertStmt = connection.prepareStatement(
						"INSERT INTO monititm (recnum, rotina, texto, ordem_saida, data_limite, aluno_acessa, prof_acessa, resp_acessa, link, self_blank, func_acessa, tipo_sistema, hora_inicial, hora_final, observacao, enviar_notific, modelo_novo) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)");) {
			manterArquivo = false;

			String linha;
			while ((linha = buffer.readLine()) != null) {
				try {
					// The limit -1 keeps trailing empty fields, so an empty last field still fills
					// index 16 as "".
					campos = linha.split(Pattern.quote("},{"), -1);

					recnum = Integer.parseInt(campos[0]);
					rotina = Integer.parseInt(campos[1]);
					texto = campos[2];
					ordem_saida = Integer.parseInt(campos[3]);
					data_limite = campos[4];
					aluno_acessa = campos[5];
					prof_acessa = campos[6];
					resp_acessa = campos[7];
					link = campos[8];
					self_blank = campos[9];
					func_acessa = campos[10];
					tipo_sistema = campos[11];
					hora_inicial = campos[12];
					hora_final = campos[13];
					observacao = campos[14];
					enviar_notific = Integer.parseInt(campos[15]);
					modelo_novo = campos[16];

				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					// The line is logged at info level and skipped; rotina here may still hold an
					// earlier line's value if its own parse did not reach it.
					logger.info(exception + " Rotina:" + rotina);
					continue;
				}
				// Runs the pending inserts before a repeated rotina is looked up, so the lookup
				// finds the row and the line becomes an update.
				if (pendentes.contains(rotina)) {
					try {
						insertStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
						manterArquivo = true;
					}
					pendentes.clear();
				}
				stmt.setInt(1, rotina);

	            try {
	                res = stmt.executeQuery();
	                if (res.next()) {
	                    ResultSetMetaData metaData = res.getMetaData();
	                    StringBuilder result = new StringBuilder();
	                    // Skips column 1, the id used by the UPDATE, and rebuilds the row in the
	                    // line's "},{" format for the comparison.
	                    for (int i = 2; i <= metaData.getColumnCount(); i++) {
	                        result.append(res.getString(i)).append("},{");
	                    }
	                    // Registro igual ao da linha: nada a atualizar
	                    if (StringUtils.mesmaLinha(result.toString(), linha)) {
	                    	// An unchanged row is not counted, so it does not move the batch
	                    	// toward a flush; the finally still closes res.
	                    	continue;
	                    }

					updateStmt.setInt(1, recnum);
					updateStmt.setInt(2, rotina);
					updateStmt.setString(3, texto);
					updateStmt.setInt(4, ordem_saida);
					// An empty data_limite is bound as SQL NULL of type INTEGER; any other text is
					// bound as given.
					if (data_limite.isEmpty()) {
						updateStmt.setNull(5, java.sql.Types.INTEGER);
					} else {
						updateStmt.setString(5, data_limite);
					}
					updateStmt.setString(6, aluno_acessa);
					updateStmt.setString(7, prof_acessa);
					updateStmt.setString(8, resp_acessa);
					updateStmt.setString(9, link);
					updateStmt.setString(10, self_blank);
					updateStmt.setString(11, func_acessa);
					updateStmt.setString(12, tipo_sistema);
					updateStmt.setString(13, hora_inicial);
					updateStmt.setString(14, hora_final);
					updateStmt.setString(15, observacao);
					updateStmt.setInt(16, enviar_notific);
					updateStmt.setString(17, modelo_novo);
					// Column 1 of SELECT * supplies the id that the UPDATE matches on.
					updateStmt.setInt(18, res.getInt(1));
					updateStmt.addBatch();
					atualizados++;
	                } else {
	    				insertStmt.setInt(1, recnum);
	    				insertStmt.setInt(2, rotina);
	    				insertStmt.setString(3, texto);
	    				insertStmt.setInt(4, ordem_saida);
	    				if (data_limite.isEmpty()) {
	    					insertStmt.setNull(5, java.sql.Types.INTEGER);
	    				} else {
	    					insertStmt.setString(5, data_limite);
	    				}
	    				insertStmt.setString(6, aluno_acessa);
	    				insertStmt.setString(7, prof_acessa);
	    				insertStmt.setString(8, resp_acessa);
	    				insertStmt.setString(9, link);
	    				insertStmt.setString(10, self_blank);
	    				insertStmt.setString(11, func_acessa);
	    				insertStmt.setString(12, tipo_sistema);
	    				insertStmt.setString(13, hora_inicial);
	    				insertStmt.setString(14, hora_final);
	    				insertStmt.setString(15, observacao);
	    				insertStmt.setInt(16, enviar_notific);
	    				insertStmt.setString(17, modelo_novo);
	    				insertStmt.addBatch();
	    				pendentes.add(rotina);
	    				novos++;
	                }

				count++;
				if (count == batchsize) {
					// Each batch runs in its own try, so a failing update batch still lets the
					// inserts execute; the counters are not reduced on failure.
					try {
						updateStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
						manterArquivo = true;
					}
					try {
						insertStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
						manterArquivo = true;
					}
					pendentes.clear();
					count = 0;
                    logger.info("MonitItm(s): {} atualizados, {} novos", atualizados, novos);
				}
	            } catch (SQLException sqlEx) {
	                // A per-line SQL error is logged, the line is not counted, and the loop
	                // continues, but the file is kept.
	                logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
	                manterArquivo = true;
	            } finally {
	                if (res != null) {
	                    try {
	                        res.close();
	                    } catch (SQLException sqlEx) {
	                        logger.error("Erro ao fechar ResultSet: ", sqlEx);
	                    }
	                }
	            }
			}

			// count is zero only when nothing has been queued since the last flush.
			if (count > 0) {
				try {
					updateStmt.executeBatch();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					manterArquivo = true;
				}
				try {
					insertStmt.executeBatch();
                    logger.info("MonitItm(s): {} atualizados, {} novos", atualizados, novos);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					manterArquivo = true;
				}
			}

		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de salvarMonitItm: ", ex);
			manterArquivo = true;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao fechar res: ", sqlEx);
				}
			}

			File fileTxt = new File(FILENAME);
			// The file is deleted only when no failure set manterArquivo; a false result from
			// delete is not logged.
			if (!manterArquivo && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}

			String linha = null;
			campos = null;
			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);

			logger.info("Finalizando salvarMonitItm");
		}

	}

	@Override
	public void close() {
		logger.info("Recursos liberados em MonitItm.");
	}
}
