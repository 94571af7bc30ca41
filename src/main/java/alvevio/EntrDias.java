/*
 * Mirrors rows from a delimited text file into the entrdias table, keyed by ano, codigo_usuario,
 * data, hora and vaga together. salvarEntrDias parses 22 fields per line and looks the key up. It
 * then queues an UPDATE of the other 17 columns for the found id or an INSERT of all 22, running
 * both queues every 118 lines and once more at the end. deletarEntrDias parses only the key fields
 * and deletes every row matching them. Both methods delete the input file only when no database
 * error was caught.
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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntrDias implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(EntrDias.class);
	/**
	 * Hold the current line's parsed values between parsing and binding; shared by both methods
	 * and overwritten line by line.
	 */
	private int ano, codigo_usuario, vaga, matricula, serie_desejada, usr_cadastrado, confirmou, usr_confirmou,
			serie_indicada, usr_bloqueado;
	private String data, hora, nome_do_aluno, responsavel_cpf, turno_desejado, data_confirmou, observacao, resultado,
			turno_indicado, data_gravacao, tipo, grupo_da_serie;

	public void salvarEntrDias(String FILENAME) throws IOException {
	    logger.info("Iniciando salvarEntrDias");
	    int atualizados = 0;
	    int novos = 0;
	    int count = 0;
	    int batchsize = 118;

	    String linha = null;
	    String[] campos = null;
	    ResultSet res = null;
	    // Composite keys, built as in chave, of rows queued for insert since the last batch run.
	    Set<String> pendentes = new HashSet<>();
	    // Stays true until the file, connection and statements are open, so a null connection
	    // (NullPointerException) also keeps the file.
	    boolean falhou = true;

	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
	         Connection connection = ConexaoPropertiesHikari.getConnection();
	         PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM entrdias WHERE ano=? AND codigo_usuario=? AND data<=>? AND hora=? AND vaga=?");
	         PreparedStatement updateStmt = connection.prepareStatement("UPDATE entrdias SET matricula=?, nome_do_aluno=?, responsavel_cpf=?, turno_desejado=?, serie_desejada=?, usr_cadastrado=?, confirmou=?, usr_confirmou=?, data_confirmou=?, observacao=?, resultado=?, turno_indicado=?, serie_indicada=?, usr_bloqueado=?, data_gravacao=?, tipo=?, grupo_da_serie=? WHERE id=?");
	         PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO entrdias (ano, codigo_usuario, data, hora, vaga, matricula, nome_do_aluno, responsavel_cpf, turno_desejado, serie_desejada, usr_cadastrado, confirmou, usr_confirmou, data_confirmou, observacao, resultado, turno_indicado, serie_indicada, usr_bloqueado, data_gravacao, tipo, grupo_da_serie) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
	        falhou = false;

	        while ((linha = reader.readLine()) != null) {
	            try {
	                // Field order matches the INSERT column list, from ano at index 0 to
	                // grupo_da_serie at index 21, so a line needs at least 22 fields.
	                campos = linha.split(Pattern.quote("},{"), -1);
	                ano = Integer.parseInt(campos[0]);
	                codigo_usuario = Integer.parseInt(campos[1]);
	                data = campos[2];
	                hora = campos[3];
	                vaga = Integer.parseInt(campos[4]);
	                matricula = Integer.parseInt(campos[5]);
	                nome_do_aluno = campos[6];
	                responsavel_cpf = campos[7];
	                turno_desejado = campos[8];
	                // Every integer field must parse, so a line with an empty serie_desejada or
	                // usr_bloqueado is skipped as a whole.
	                serie_desejada = Integer.parseInt(campos[9]);
	                usr_cadastrado = Integer.parseInt(campos[10]);
	                confirmou = Integer.parseInt(campos[11]);
	                usr_confirmou = Integer.parseInt(campos[12]);
	                data_confirmou = campos[13];
	                // Turns the literal text "/r/n" into a real carriage return and line feed.
	                observacao = campos[14].replaceAll("/r/n", "\r\n");
	                resultado = campos[15];
	                turno_indicado = campos[16];
	                serie_indicada = Integer.parseInt(campos[17]);
	                usr_bloqueado = Integer.parseInt(campos[18]);
	                data_gravacao = campos[19];
	                tipo = campos[20];
	                grupo_da_serie = campos[21];
	            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
	                logger.error("Erro ao processar linha: {} - {}", linha, exception);
	                continue;
	            }

	            // Queued inserts are invisible to this lookup until their batch executes, so a key
	            // already queued for insert flushes both batches first.
	            selectStmt.setInt(1, ano);
	            selectStmt.setInt(2, codigo_usuario);
	            // A blank data binds NULL, as the insert stores it, and "data <=> ?" matches it.
	            if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
	                selectStmt.setNull(3, Types.DATE);
	            } else {
	                selectStmt.setString(3, data);
	            }
	            selectStmt.setString(4, hora);
	            selectStmt.setInt(5, vaga);
	            // Joins the raw field texts with "|". For example, ano 1, codigo_usuario 2, data
	            // "d", hora "h" and vaga 3 give "1|2|d|h|3". The key only has to match itself
	            // across the lines of this run.
	            String chave = ano + "|" + codigo_usuario + "|" + data + "|" + hora + "|" + vaga;

	            try {
	                // Example: a line whose key has no stored row queues an insert and records its
	                // key. A later line with the same key runs both batches first, so its lookup
	                // finds the new row and it becomes an update.
	                if (pendentes.contains(chave)) {
	                    updateStmt.executeBatch();
	                    insertStmt.executeBatch();
	                    count = 0;
	                    pendentes.clear();
	                }
	                res = selectStmt.executeQuery();

	                // If several rows share the key, only the first id returned is updated.
	                if (res.next()) {
	                    updateStmt.setInt(1, matricula);
	                    updateStmt.setString(2, nome_do_aluno);
	                    updateStmt.setString(3, responsavel_cpf);
	                    updateStmt.setString(4, turno_desejado);
	                    updateStmt.setInt(5, serie_desejada);
	                    updateStmt.setInt(6, usr_cadastrado);
	                    updateStmt.setInt(7, confirmou);
	                    updateStmt.setInt(8, usr_confirmou);

	                    // data_confirmou and data_gravacao accept the same three blank forms as
	                    // data and bind NULL for them; other text is passed unchanged.
	                    if (data_confirmou.equals("          ") || data_confirmou.equals("null") || data_confirmou.isEmpty()) {
	                        updateStmt.setNull(9, Types.DATE);
	                    } else {
	                        updateStmt.setString(9, data_confirmou);
	                    }

	                    updateStmt.setString(10, observacao);
	                    updateStmt.setString(11, resultado);
	                    updateStmt.setString(12, turno_indicado);
	                    updateStmt.setInt(13, serie_indicada);
	                    updateStmt.setInt(14, usr_bloqueado);

	                    if (data_gravacao.equals("          ") || data_gravacao.equals("null") || data_gravacao.isEmpty()) {
	                        updateStmt.setNull(15, Types.DATE);
	                    } else {
	                        updateStmt.setString(15, data_gravacao);
	                    }

	                    updateStmt.setString(16, tipo);
	                    updateStmt.setString(17, grupo_da_serie);
	                    // The id from the lookup is the WHERE target, while values 1 to 17 follow
	                    // the order of the SET list.
	                    updateStmt.setInt(18, res.getInt(1));
	                    updateStmt.addBatch();

	                    atualizados++;
	                } else {
	                    insertStmt.setInt(1, ano);
	                    insertStmt.setInt(2, codigo_usuario);

	                    // Only the insert can set data; it maps a blank data to NULL as the lookup
	                    // does. The update never touches key columns.
	                    if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
	                        insertStmt.setNull(3, Types.DATE);
	                    } else {
	                        insertStmt.setString(3, data);
	                    }

	                    insertStmt.setString(4, hora);
	                    insertStmt.setInt(5, vaga);
	                    insertStmt.setInt(6, matricula);
	                    insertStmt.setString(7, nome_do_aluno);
	                    insertStmt.setString(8, responsavel_cpf);
	                    insertStmt.setString(9, turno_desejado);
	                    insertStmt.setInt(10, serie_desejada);
	                    insertStmt.setInt(11, usr_cadastrado);
	                    insertStmt.setInt(12, confirmou);
	                    insertStmt.setInt(13, usr_confirmou);

	                    if (data_confirmou.equals("          ") || data_confirmou.equals("null") || data_confirmou.isEmpty()) {
	                        insertStmt.setNull(14, Types.DATE);
	                    } else {
	                        insertStmt.setString(14, data_confirmou);
	                    }

	                    insertStmt.setString(15, observacao);
	                    insertStmt.setString(16, resultado);
	                    insertStmt.setString(17, turno_indicado);
	                    insertStmt.setInt(18, serie_indicada);
	                    insertStmt.setInt(19, usr_bloqueado);

	                    if (data_gravacao.equals("          ") || data_gravacao.equals("null") || data_gravacao.isEmpty()) {
	                        insertStmt.setNull(20, Types.DATE);
	                    } else {
	                        insertStmt.setString(20, data_gravacao);
	                    }

	                    insertStmt.setString(21, tipo);
	                    insertStmt.setString(22, grupo_da_serie);
	                    insertStmt.addBatch();
	                    pendentes.add(chave);

	                    novos++;
	                }

	                // count includes both updates and inserts. Each batch has its own try, so a
	                // failed update batch still lets the inserts run, and count and pendentes
	                // reset either way.
	                if (++count == batchsize) {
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
	                    logger.info("EntrDias(s): {} atualizados, {} novos", atualizados, novos);
	                }
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
	                falhou = true;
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

	        // Runs what is left of the last partial batch; atualizados and novos count queued rows
	        // and are not reduced when a batch fails.
	        if (count > 0) {
	            try {
	                updateStmt.executeBatch();
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar lotes finais: ", sqlEx);
	                falhou = true;
	            }
	            try {
	                insertStmt.executeBatch();
	                logger.info("EntrDias(s): {} atualizados, {} novos", atualizados, novos);
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar lotes finais: ", sqlEx);
	                falhou = true;
	            }
	        }

	    } catch (IOException | SQLException ex) {
	        logger.error("Erro durante a operação de salvarEntrDias: ", ex);
	        falhou = true;
	    } finally {
	        // The last ResultSet was already closed in the loop; a second close is a no-op under
	        // JDBC.
	        if (res != null) {
	            try {
	                res.close();
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao fechar res: ", sqlEx);
	            }
	        }
	        // The file is kept after caught IO or SQL errors, so its rows can be loaded
	        // again.
	        File fileTxt = new File(FILENAME);
	        if (!falhou && fileTxt.delete()) {
	            logger.info("{} foi deletado!", fileTxt.getName());
	        }
	        linha = null;
	        campos = null;
	        logger.info("{} Registro(s) cadastrado(s)", novos);
	        logger.info("{} Registro(s) atualizado(s)", atualizados);
	        logger.info("Finalizando salvarEntrDias");
	    }
	}

	/**
	 * For each line, a SELECT first confirms that a row matches the five key fields, and then all
	 * entrdias rows matching them are deleted; the remaining fields are not read. atualizados
	 * counts DELETE statements run, not rows removed. A failed DELETE marks the run failed and the
	 * loop continues. A failed lookup or connection leaves through the catch below and keeps the
	 * file.
	 */
	public void deletarEntrDias(String FILENAME) throws IOException {
		int atualizados = 0;
		String linha;
		String[] campos = null;
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

				String cmd = "SELECT ano from entrdias WHERE  ano = ? and codigo_usuario = ? and data <=> ? and hora = ? and vaga = ?";
				PreparedStatement stm = connection.prepareStatement(cmd);

				while ((linha = reader.readLine()) != null) {

					// split itself does not throw; only the parsing below rejects a line, e.g. a
					// line of four fields fails at campos[4].
					campos = linha.split(Pattern.quote("},{"), -1);
					try {
						ano = Integer.parseInt(campos[0]);
						codigo_usuario = Integer.parseInt(campos[1]);
						data = campos[2];
						hora = campos[3];
						vaga = Integer.parseInt(campos[4]);
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.error("Erro ao processar linha: {} - {}", linha, exception);
						continue;
					}

					stm.setInt(1, ano);
					stm.setInt(2, codigo_usuario);
					// A blank data binds NULL, as the insert stores it, and "data <=> ?" matches it.
					if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
						stm.setNull(3, Types.DATE);
					} else {
						stm.setString(3, data);
					}
					stm.setString(4, hora);
					stm.setInt(5, vaga);

					// The SELECT only decides whether the DELETE runs; both statements bind the
					// same five values in the same way.
					ResultSet res = stm.executeQuery();

					if (res.next()) {

						// Prepared anew for each matching line and released by its
						// try-with-resources block.
						String queryDelete = "DELETE from entrdias WHERE  ano = ? and codigo_usuario = ? and data <=> ? and hora = ? and vaga = ?";

						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

							pstmt.setInt(1, ano);
							pstmt.setInt(2, codigo_usuario);
							if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
								pstmt.setNull(3, Types.DATE);
							} else {
								pstmt.setString(3, data);
							}
							pstmt.setString(4, hora);
							pstmt.setInt(5, vaga);
							pstmt.execute();
							atualizados++;
							// The log names only ano, so several deletions for one year produce
							// identical messages.
							logger.info(" EntrDias:" + ano + " excluída");
							pstmt.close();
						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							falhou = true;
						}

					}

				}
				connection.close();
			} catch (SQLException ex) {
				// A lookup or connection error ends the whole run here; later lines are not read.
				logger.error("Erro: ", ex);
				return;
			}
		}

		// Runs after the reader is closed; a SQL error that ended the loop has returned above.
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}

	}

	/**
	 * Only logs; each method opens and closes its own file and connection, so nothing is held
	 * between calls.
	 */
	@Override
	public void close() {
		logger.info("Recursos liberados em EntrDias.");
	}
}
