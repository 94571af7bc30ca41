/*
 * Loads delimited text files into the vtbptos table over a connection from
 * ConexaoPropertiesHikari. salvarVtbPtos updates or inserts a row per line, and deletarVtbPtos
 * removes the row matching each line's key. Both read ISO-8859-1 text split on the literal "},{"
 * into instance fields, then look up the row id by inscricao, cod_vtb and fase. Writes are queued
 * in JDBC batches flushed every 118 rows and at the end. Failures are logged, and a falhou flag
 * decides whether the input file is deleted afterwards.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class VtbPtos implements AutoCloseable{
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(VtbPtos.class);
	/**
	 * The current line's values: parsing writes them and binding reads them, and both methods
	 * share them, so one instance should run one call at a time.
	 */
	private int recnum;
	private int inscricao;
	private BigDecimal cod_vtb;
	private int fase;
	private int total_bruto;
	private BigDecimal total_padr;
	private int cls_curso_bruto;
	private int cls_curso_padr;
	private int cls_geral_bruto;
	private int cls_geral_padr;
	private String classificacao;

	/**
	 * Upserts each line by the key inscricao, cod_vtb, fase, then deletes the file. A bad line is
	 * logged and skipped, and file or statement failures are logged, not thrown. The file is kept
	 * when the connection, a read, a lookup or a batch fails.
	 */
	public void salvarVtbPtos(String FILENAME) throws IOException {
	    logger.info("Iniciando salvarVtbPtos");
	    // count covers updates and inserts together since the last flush. atualizados and novos
	    // count queued rows, so a failed batch does not lower them.
	    int atualizados = 0, novos = 0, count = 0, batchsize = 118;
	    // Stays true until the resources are open, so a null connection (NullPointerException
	    // below) also keeps the file.
	    boolean falhou = true;
	    // Keys of inserts queued since the last flush, kept so a repeat key can force a flush
	    // before its lookup.
	    Set<String> pendentes = new HashSet<>();
	    String linha = null;
	    String[] campos = null;
	    ResultSet res = null;

	    // The reader, connection and statements close in reverse order before the catch and
	    // finally run.
	    try (
	        BufferedReader reader = new BufferedReader(
	            new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
	        Connection connection = ConexaoPropertiesHikari.getConnection();
	        PreparedStatement selectStmt = connection.prepareStatement(
	            "SELECT id FROM vtbptos WHERE inscricao=? AND cod_vtb=? AND fase=?");
	        PreparedStatement updateStmt = connection.prepareStatement(
	            "UPDATE vtbptos SET recnum=?, total_bruto=?, total_padr=?, cls_curso_bruto=?, " +
	            "cls_curso_padr=?, cls_geral_bruto=?, cls_geral_padr=?, classificacao=? WHERE id=?");
	        PreparedStatement insertStmt = connection.prepareStatement(
	            "INSERT INTO vtbptos (recnum, inscricao, cod_vtb, fase, total_bruto, total_padr, cls_curso_bruto, " +
	            "cls_curso_padr, cls_geral_bruto, cls_geral_padr, classificacao) VALUES " +
	            "(?,?,?,?,?,?,?,?,?,?, ?)")
	    ) {
	        falhou = false;
	        while ((linha = reader.readLine()) != null) {
	            try {
	                // The separator is matched literally, and limit -1 keeps trailing empty
	                // fields, so "a},{" gives ["a",""].
	                campos = linha.split(Pattern.quote("},{"), -1);
	                int i = 0;
	                // The 11 fields are read in fixed order; fewer throws
	                // ArrayIndexOutOfBoundsException and extras are ignored. An empty or
	                // non-numeric number field throws NumberFormatException, and the line is
	                // skipped.
	                recnum = Integer.parseInt(campos[i++]);
	                inscricao = Integer.parseInt(campos[i++]);
	                cod_vtb = new BigDecimal(campos[i++]);
	                fase = Integer.parseInt(campos[i++]);
	                total_bruto = Integer.parseInt(campos[i++]);
	                total_padr = new BigDecimal(campos[i++]);
	                cls_curso_bruto = Integer.parseInt(campos[i++]);
	                cls_curso_padr = Integer.parseInt(campos[i++]);
	                cls_geral_bruto = Integer.parseInt(campos[i++]);
	                cls_geral_padr = Integer.parseInt(campos[i++]);
	                // classificacao is taken verbatim, so an empty last field stores an empty
	                // string.
	                classificacao = campos[i++];
	            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
	                logger.error("Erro ao processar linha: {} - {}", linha, exception);
	                continue;
	            }

	            // A key repeated within one unsent batch finds no row while its insert is still
	            // queued, so the pending batches are sent first.
	            String chave = inscricao + "|" + cod_vtb + "|" + fase;
	            if (pendentes.contains(chave)) {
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
	                pendentes.clear();
	                count = 0;
	            }
	            // The binds follow the WHERE order inscricao, cod_vtb, fase, which differs from
	            // the delimited field order.
	            selectStmt.setInt(1, inscricao);
	            selectStmt.setBigDecimal(2, cod_vtb);
	            selectStmt.setInt(3, fase);

	            try {
	                res = selectStmt.executeQuery();
	                // Only the first returned id is used when several rows share the key.
	                if (res.next()) {
	                    int i = 1;
	                    updateStmt.setInt(i++, recnum);
	                    updateStmt.setInt(i++, total_bruto);
	                    updateStmt.setBigDecimal(i++, total_padr);
	                    updateStmt.setInt(i++, cls_curso_bruto);
	                    updateStmt.setInt(i++, cls_curso_padr);
	                    updateStmt.setInt(i++, cls_geral_bruto);
	                    updateStmt.setInt(i++, cls_geral_padr);
	                    updateStmt.setString(i++, classificacao);
	                    // The 9th parameter is the row id. The key columns stay as they matched.
	                    updateStmt.setInt(i++, res.getInt(1));
	                    updateStmt.addBatch();
	                    ++atualizados;
	                } else {
	                    int i = 1;
	                    // The 11 binds follow the INSERT column list, and the 8 update binds above
	                    // follow the SET list; the SQL and these sequences must change together.
	                    insertStmt.setInt(i++, recnum);
	                    insertStmt.setInt(i++, inscricao);
	                    insertStmt.setBigDecimal(i++, cod_vtb);
	                    insertStmt.setInt(i++, fase);
	                    insertStmt.setInt(i++, total_bruto);
	                    insertStmt.setBigDecimal(i++, total_padr);
	                    insertStmt.setInt(i++, cls_curso_bruto);
	                    insertStmt.setInt(i++, cls_curso_padr);
	                    insertStmt.setInt(i++, cls_geral_bruto);
	                    insertStmt.setInt(i++, cls_geral_padr);
	                    insertStmt.setString(i++, classificacao);
	                    insertStmt.addBatch();
	                    pendentes.add(chave);
	                    ++novos;
	                }

	                ++count;
	                // Flushes on the 118th queued row of any mix, updates before inserts, then
	                // resets the counters and the key set.
	                if (count == batchsize) {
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
	                    logger.info("VtbPtos(s): {} atualizados, {} novos", atualizados, novos);
	                }

	            } catch (SQLException sqlEx) {
	                // A lookup or bind failure affects only this line, and the loop continues with
	                // the next.
	                logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
	                falhou = true;
	            } finally {
	                // res is not reset to null, so the outer finally may close it again; closing
	                // an already closed ResultSet has no effect under JDBC.
	                if (res != null) {
	                    try {
	                        res.close();
	                    } catch (SQLException sqlEx) {
	                        logger.error("Erro ao fechar ResultSet: ", sqlEx);
	                    }
	                }
	            }
	        }

	        // Sends the rows left after the last full batch. count 0 means nothing is queued.
	        if (count > 0) {
	            try {
	                updateStmt.executeBatch();
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar lotes finais: ", sqlEx);
	                falhou = true;
	            }
	            try {
	                insertStmt.executeBatch();
	                logger.info("VtbPtos(s): {} atualizados, {} novos", atualizados, novos);
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar lotes finais: ", sqlEx);
	                falhou = true;
	            }
	        }

	    } catch (IOException | SQLException ex) {
	        // Reached on open, read, prepare or close failures. Batches already sent stay written.
	        logger.error("Erro durante a operação de salvarVtbPtos: ", ex);
	        falhou = true;
	    } finally {
	        if (res != null) {
	            try {
	                res.close();
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao fechar res: ", sqlEx);
	            }
	        }

	        // Runs after the reader is closed and deletes the file unless the connection, a read, a
	        // lookup or a batch failed.
	        File fileTxt = new File(FILENAME);
	        // File.delete returns false when the file is missing or locked; then nothing is logged
	        // and nothing is thrown.
	        if (!falhou && fileTxt.delete()) {
	            logger.info("{} foi deletado!", fileTxt.getName());
	        }

	        linha = null;
	        campos = null;

	        // Totals of queued rows, including any in batches that failed.
	        logger.info("{} Registro(s) cadastrado(s)", novos);
	        logger.info("{} Registro(s) atualizado(s)", atualizados);

	        logger.info("Finalizando salvarVtbPtos");
	    }
	}

	/**
	 * Deletes the vtbptos row matching each line's first four fields, then the file. The file is
	 * kept when the connection, a read, a lookup or a batch fails.
	 */
	public void deletarVtbPtos(String FILENAME) throws IOException {
		int excluido = 0;
	    int count = 0;
	    int batchsize = 118;
	    // Stays true until the resources are open, so a null connection (NullPointerException
	    // below) also keeps the file.
	    boolean falhou = true;
	    String[] campos = null;
	    ResultSet res = null;
		
	    try (
	    	BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
			Connection connection = ConexaoPropertiesHikari.getConnection();
			PreparedStatement selectStmt = connection
					.prepareStatement("SELECT id FROM vtbptos WHERE inscricao=? AND cod_vtb=? AND fase=?");
		    PreparedStatement deleteStmt = connection
					.prepareStatement("DELETE FROM vtbptos WHERE id=?");
	    ) {
			falhou = false;
			String linha;
			while ((linha = reader.readLine()) != null) {
	            try {
	                campos = linha.split(Pattern.quote("},{"), -1);
					int i = 0;
					// Only the first four fields are needed, so a four-field line is enough;
					// recnum is still parsed, so a non-numeric first field skips the line.
					recnum = Integer.parseInt(campos[i++]);
					inscricao = Integer.parseInt(campos[i++]);
					cod_vtb = new BigDecimal(campos[i++]);
					fase = Integer.parseInt(campos[i++]);
	            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
	                continue;
	            }
	            

			selectStmt.setInt(1, inscricao);
			selectStmt.setBigDecimal(2, cod_vtb);
			selectStmt.setInt(3, fase);

			try {
				res = selectStmt.executeQuery();
				// The first matching id is queued for deletion. A line with no match queues
				// nothing and leaves count unchanged.
				if (res.next()) {
					int i = 1;		
					deleteStmt.setInt(i++, res.getInt(1));
					deleteStmt.addBatch();
					// excluido counts queued deletes. A key repeated before a flush finds the same
					// row, is queued twice and counted twice.
					++excluido;
					++count;
								}

				// Can only turn true right after a match raises count to 118, since every flush
				// resets it.
				if (count == batchsize) {
						try {
							deleteStmt.executeBatch();
					} catch (SQLException sqlEx) {
								logger.error("Erro ao executar batch: ", sqlEx);
								falhou = true;
					}
						count = 0;
						logger.info("VtbPtos(s): {} excluídos", excluido);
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
			// Executar os últimos registros no batch
			if (count > 0) {
		                try {
		                	// Deletes whose id is already gone remove nothing and raise no error.
		                	deleteStmt.executeBatch();
						logger.info("VtbPtos(s): {} excluídos", excluido);
			                } catch (SQLException sqlEx) {
						logger.error("Erro ao executar lotes finais: ", sqlEx);
						falhou = true;
					            }
			}
		        } catch (IOException | SQLException ex) {
				// Covers open, read, prepare and close failures. Deletes already sent remain
				// applied.
				logger.error("Erro durante a operação de deleteVtbPtos: ", ex);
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
				// Runs after the reader is closed and deletes the input only when every step
				// succeeded.
				if (!falhou && fileTxt.delete()) {
					logger.info("{} foi deletado!", fileTxt.getName());
	}
					
				logger.info("{} Registro(s) excluído(s)", excluido);
				logger.info("Finalizando deleteVtbPtos");
            }
		}
	
	/**
	 * Only logs: the methods release their own resources before returning, so nothing stays open
	 * between calls.
	 */
	@Override
	public void close() {
	    logger.info("Recursos liberados em VtbPtos.");
	}
	
}
