/*
 * Reads a text file whose lines hold fields separated by "},{" and either upserts them into the
 * medias table or deletes the rows they match, using a connection from ConexaoPropertiesHikari.
 * salvarMedias looks up each line's seven-field key with a SELECT. When a stored row exists and
 * differs from the line (checked by StringUtils.mesmaLinha), it queues an UPDATE; when none
 * exists, it queues an INSERT. Both batches are flushed every BATCH_SIZE counted lines and once
 * more after the last line. A single manterArquivo flag gathers every failure and decides in
 * finally whether the file is deleted. deletarMedias runs a SELECT and then a DELETE for each
 * line.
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

import util.JdbcUtil;
import util.StringUtils;

/**
 * Loads and removes "medias" rows from a text file with one record per line and fields separated
 * by the literal "},{". Both methods consume their file and delete it once processing ends,
 * unless reading or the database failed.
 */
public class Medias implements AutoCloseable {

	final static org.slf4j.Logger logger = LoggerFactory.getLogger(Medias.class);

	/**
	 * Counts processed lines, not statements of one kind: updates and inserts advance the same
	 * counter, so one flush can send up to 118 statements split between the two batches.
	 */
	private static final int BATCH_SIZE = 118; // Tamanho do lote para execução

	/**
	 * Upserts each line, keyed by codigo_escola, ano, etapa, turno, grau_serie, turma and
	 * cod_disciplina. The file is deleted in finally, but it is kept when reading, the connection
	 * or a statement fails.
	 */
	public void salvarMedias(String FILENAME) throws IOException {
		logger.info("Iniciando salvarMedias");
		int atualizados = 0;
		int novos = 0;
		int count = 0;
		int loteAtualizados = 0;
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean manterArquivo = true;
		// Keys of inserts queued but not yet executed; the SELECT cannot see these rows, so a
		// repeated key must be flushed before it is looked up.
		Set<String> pendentes = new HashSet<>();

		ResultSet res = null;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement(
						"SELECT * FROM medias WHERE codigo_escola=? AND ano=? AND etapa=? AND turno=? AND grau_serie=? AND turma=? AND cod_disciplina=?");
				PreparedStatement updateStmt = connection.prepareStatement(
						"UPDATE medias SET recnum=?, qtd_alunos=?, soma=?, media=? WHERE id=?");
				PreparedStatement insertStmt = connection.prepareStatement(
						"INSERT INTO medias (recnum,codigo_escola,ano,etapa,turno,grau_serie,turma,cod_disciplina,qtd_alunos,soma,media) VALUES (?,?,?,?,?,?,?,?,?,?, ?)")) {
			manterArquivo = false;

			String linha = null;
			String[] campos = null;

			while ((linha = reader.readLine()) != null) {
				int recnum, codigo_escola, ano, grau_serie, turma, cod_disciplina, qtd_alunos, soma, media;
				String etapa, turno;

				try {
					// The limit -1 keeps trailing empty fields, so "1},{2},{" splits into three
					// parts with the last one empty rather than two.
					campos = linha.split(Pattern.quote("},{"), -1);

					recnum = Integer.parseInt(campos[0]);
					codigo_escola = Integer.parseInt(campos[1]);
					ano = Integer.parseInt(campos[2]);
					etapa = campos[3];
					turno = campos[4];
					grau_serie = Integer.parseInt(campos[5]);
					turma = Integer.parseInt(campos[6]);
					cod_disciplina = Integer.parseInt(campos[7]);
					qtd_alunos = Integer.parseInt(campos[8]);
					soma = Integer.parseInt(campos[9]);
					media = Integer.parseInt(campos[10]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue;
				}

				// Joins the same seven values the SELECT filters on, e.g. "10|5|A|M|3|2|7", so two
				// lines collide here exactly when they would hit the same row.
				String chave = codigo_escola + "|" + ano + "|" + etapa + "|" + turno + "|" + grau_serie + "|" + turma + "|" + cod_disciplina;
				if (pendentes.contains(chave)) {
					try {
						// Executes the queued inserts first so the lookup below finds the
						// just-inserted row and queues an update instead of a second insert for
						// the same key.
						insertStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
						novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
						manterArquivo = true;
					}
					// Cleared even when the batch failed, since a failed batch leaves nothing
					// pending to watch for.
					pendentes.clear();
				}
	            selectStmt.setInt(1, codigo_escola);
	            selectStmt.setInt(2, ano);
	            selectStmt.setString(3, etapa);
	            selectStmt.setString(4, turno);
	            selectStmt.setInt(5, grau_serie);
	            selectStmt.setInt(6, turma);
	            selectStmt.setInt(7, cod_disciplina);

	            try {
	                // res is declared outside the loop so the outer finally can also close it if
	                // the loop is left by an exception.
	                res = selectStmt.executeQuery();
	                if (res.next()) {
	                    ResultSetMetaData metaData = res.getMetaData();
	                    StringBuilder result = new StringBuilder();
	                    // Starts at column 2 to skip column 1, which is read below as the row id,
	                    // and ends each value with "},{" so the result has the same shape as a raw
	                    // line.
	                    for (int i = 2; i <= metaData.getColumnCount(); i++) {
	                        result.append(res.getString(i)).append("},{");
	                    }
	                    // Registro igual ao da linha: nada a atualizar
	                    if (StringUtils.mesmaLinha(result.toString(), linha)) {
	                    	// Because of continue, an unchanged row does not increment count and
	                    	// does not move the batch toward a flush, but the finally below still
	                    	// closes res.
	                    	continue;
	                    }
					updateStmt.setInt(1, recnum);
					updateStmt.setInt(2, qtd_alunos);
					updateStmt.setInt(3, soma);
					updateStmt.setInt(4, media);
					// Column 1 of SELECT * supplies the id that the UPDATE matches on.
					updateStmt.setInt(5, res.getInt(1));
					updateStmt.addBatch();
					// The counters count queued statements; rows of a batch that fails are taken
					// back off.
					atualizados++;
					// loteAtualizados holds only the updates queued since the last flush and is
					// reset after each flush.
					loteAtualizados++;
	                } else {
	    				insertStmt.setInt(1, recnum);
	    				insertStmt.setInt(2, codigo_escola);
	    				insertStmt.setInt(3, ano);
	    				insertStmt.setString(4, etapa);
	    				insertStmt.setString(5, turno);
	    				insertStmt.setInt(6, grau_serie);
	    				insertStmt.setInt(7, turma);
	    				insertStmt.setInt(8, cod_disciplina);
	    				insertStmt.setInt(9, qtd_alunos);
	    				insertStmt.setInt(10, soma);
	    				insertStmt.setInt(11, media);
	    				insertStmt.addBatch();
	    				pendentes.add(chave);
	    				novos++;
	                }

				count++;
				// Updates run before inserts, each in its own try, so a failure in one batch still
				// lets the other execute.
				if (count == BATCH_SIZE) {
					try {
						updateStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
						atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
						manterArquivo = true;
					}
					try {
						insertStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
						novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
						manterArquivo = true;
					}
					pendentes.clear();
					loteAtualizados = 0;
					count = 0;
                    logger.info("Medias(s): {} atualizados, {} novos", atualizados, novos);
				}
	            } catch (SQLException sqlEx) {
	                // An SQL error on one line is logged and the loop continues with the next
	                // line; the line is not counted, and the file is kept.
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

			// count is zero only when nothing has been queued since the last flush, so this final
			// flush sends any leftover statements.
			if (count > 0) {
				try {
					updateStmt.executeBatch();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
					manterArquivo = true;
				}
				try {
					insertStmt.executeBatch();
                    logger.info("Medias(s): {} atualizados, {} novos", atualizados, novos);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
					manterArquivo = true;
				}
			}

		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de salvarMedias: ", ex);
			manterArquivo = true;
		} finally {
			// Under JDBC, closing an already closed ResultSet has no effect, so closing it again
			// here is harmless.
			if (res != null) {
				try {
					res.close();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao fechar res: ", sqlEx);
				}
			}

			// The file is deleted only if nothing failed; a delete that returns false is not
			// logged.
			File fileTxt = new File(FILENAME);
			if (!manterArquivo && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}

			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);

			logger.info("Finalizando salvarMedias");
		}
	}

	/**
	 * Deletes every row matching the key of each line. A line with too few fields or a non-numeric
	 * integer field is logged and skipped. An SQLException from the lookup ends the loop and the
	 * file is kept.
	 */
	public void deletarMedias(String FILENAME) throws IOException {
		int atualizados = 0;
		// Starts false because an IOException while opening the file propagates to the caller
		// before the deletion is ever reached.
		boolean manterArquivo = false;
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

			String linha = null;
			String[] campos = null;
			try (Connection connection = ConexaoPropertiesHikari.getConnection();) {
				String cmd = "SELECT codigo_escola from medias WHERE  codigo_escola = ? AND ano = ? AND etapa = ? AND turno = ? AND grau_serie = ? AND turma = ? AND cod_disciplina = ?";
				PreparedStatement stm = connection.prepareStatement(cmd);
				while ((linha = reader.readLine()) != null) {
					int codigo_escola, ano, grau_serie, turma, cod_disciplina;
					String etapa, turno;
					try {
						campos = linha.split(Pattern.quote("},{"), -1);

						// Parsed only to reject lines whose first field is not numeric; the value
						// is discarded.
						Integer.parseInt(campos[0]);
						codigo_escola = Integer.parseInt(campos[1]);
						ano = Integer.parseInt(campos[2]);
						etapa = campos[3];
						turno = campos[4];
						grau_serie = Integer.parseInt(campos[5]);
						turma = Integer.parseInt(campos[6]);
						cod_disciplina = Integer.parseInt(campos[7]);
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.error("Erro ao processar linha: {} - {}", linha, exception);
						continue;
					}

					stm.setInt(1, codigo_escola);
					stm.setInt(2, ano);
					stm.setString(3, etapa);
					stm.setString(4, turno);
					stm.setInt(5, grau_serie);
					stm.setInt(6, turma);
					stm.setInt(7, cod_disciplina);

					ResultSet res = stm.executeQuery();
					// The DELETE removes every row with this key; atualizados counts executed
					// deletes, not rows.
					if (res.next()) {
						String queryDelete = "DELETE from medias WHERE  codigo_escola = ? AND ano = ? AND etapa = ? AND turno = ? AND grau_serie = ? AND turma = ? AND cod_disciplina = ?";

						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete);) {

							pstmt.setInt(1, codigo_escola);
							pstmt.setInt(2, ano);
							pstmt.setString(3, etapa);
							pstmt.setString(4, turno);
							pstmt.setInt(5, grau_serie);
							pstmt.setInt(6, turma);
							pstmt.setInt(7, cod_disciplina);
							pstmt.execute();
							atualizados++;
							logger.info(" Escola:" + codigo_escola + " Ano:" + ano + " Etapa:" + etapa + " Turno:"
									+ turno + " GS:" + grau_serie + " Turma:" + turma + " Disc:" + cod_disciplina
									+ " excluída");
							pstmt.close();

						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							manterArquivo = true;
						}
					}
				}
				connection.close();
			} catch (SQLException ex) {
				logger.error("Erro: ", ex);
				// Returning here skips the deletion below, so an SQL error during the lookup keeps
				// the file.
				return;
			}
		}
		File fileTxt = new File(FILENAME);
		if (!manterArquivo && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}

	@Override
	public void close() {
		logger.info("Recursos liberados em Medias.");
	}
}
