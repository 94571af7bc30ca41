/*
 * Keeps the feriados table in line with an instruction file of holiday records, and removes the
 * holidays listed in another file. salvarFeriados looks each day up with a null-safe comparison
 * and queues an update when the day exists or an insert when it does not. It runs both batches
 * every BATCH_SIZE queued statements and once more at the end. deletarFeriados looks days up the
 * same way and batches deletes by id. In both methods, the instruction file is deleted only when
 * no SQL, I/O or batch step failed; otherwise it is kept.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * close only logs, and instances hold no fields, so using the class in try-with-resources releases
 * nothing beyond that log line.
 */
public class Feriados implements AutoCloseable{
	
	final static Logger logger = LoggerFactory.getLogger(Feriados.class);
	
	/**
	 * Number of queued statements that triggers a batch execution in both methods; the 118th
	 * queued statement since the last execution runs the batches.
	 */
	final static int BATCH_SIZE = 118;
	
	public void salvarFeriados(String FILENAME) throws IOException {
	    logger.info("Iniciando salvarFeriados");
	    // atualizados and novos count queued rows and, when a batch fails, are reduced by the
	    // value JdbcUtil.naoGravadas computes from the exception and the number pending.
	    int atualizados = 0;
	    int novos = 0;
	    int count = 0;
	    // Updates queued since the last batch execution, passed to naoGravadas when the update
	    // batch fails.
	    int pendentesAtualizados = 0;
	    final int batchsize = BATCH_SIZE;
	    String linha = null;
	    String[] campos = null;
	    // Days queued for insert since the insert batch last ran, compared as raw text.
	    Set<String> pendentes = new HashSet<>();
	    // Stays true until the resources are open, so a null connection (NullPointerException
	    // below) also keeps the file.
	    boolean falhou = true;

	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
	         Connection connection = ConexaoPropertiesHikari.getConnection();
	         PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM feriados WHERE dia<=>?");
	         PreparedStatement updateStmt = connection.prepareStatement("UPDATE feriados SET recnum=?, feriado_escolar=?, feriado_financ=?, feriado_profiss=? WHERE id=?");
	         PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO feriados (recnum, dia, feriado_escolar, feriado_financ, feriado_profiss ) VALUES (?,?,?,?,?)")) {
	        // Reached only after the reader, the connection and all three statements have opened.
	        falhou = false;

	        while ((linha = reader.readLine()) != null) {
	            int recnum;
	            String dia;
	            String feriado_escolar;
	            String feriado_financ;
	            String feriado_profiss;

	            try {
	                // Expects recnum, the day, then feriado_escolar, feriado_financ and
	                // feriado_profiss; any further fields are ignored, and a short line or
	                // non-numeric recnum is logged and skipped without counting toward the batch.
	                campos = linha.split(Pattern.quote("},{"), -1);
	                recnum = Integer.parseInt(campos[0]);
	                dia = campos[1];
	                feriado_escolar = campos[2];
	                feriado_financ = campos[3];
	                feriado_profiss = campos[4];
	            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
	                logger.error("Erro ao processar linha: {} - {}", linha, exception);
	                continue;
	            }

	            // A blank day is stored as NULL, so it is looked up as NULL with the null-safe <=>.
	            if (dia.equals("          ") || dia.equals("null") || dia.isEmpty()) {
	                selectStmt.setNull(1, Types.DATE);
	            } else {
	                selectStmt.setString(1, dia);
	            }
	            // Queued inserts are not seen by the lookup, so a day already queued for insert
	            // flushes the pending inserts first.
	            if (pendentes.contains(dia)) {
	                try {
	                    // A failure here reduces novos and marks the run as failed; pendentes is
	                    // cleared whether or not the batch succeeded.
	                    insertStmt.executeBatch();
	                } catch (SQLException sqlEx) {
	                    logger.error("Erro ao executar batch: ", sqlEx);
	                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
	                    falhou = true;
	                }
	                pendentes.clear();
	            }

	            try (ResultSet res = selectStmt.executeQuery()) {
	                if (res.next()) {
	                    ResultSetMetaData metaData = res.getMetaData();
	                    StringBuilder result = new StringBuilder();
	                    for (int i = 2; i <= metaData.getColumnCount(); i++) {
	                        result.append(res.getString(i)).append("},{");
	                    }
	                    if (result.toString().equals(linha)) {
	                        continue;
	                    }
	                    updateStmt.setInt(1, recnum);
	                    updateStmt.setString(2, feriado_escolar);
	                    updateStmt.setString(3, feriado_financ);
	                    updateStmt.setString(4, feriado_profiss);
	                    // The update targets the id found by the lookup and leaves dia unchanged.
	                    updateStmt.setInt(5, res.getInt(1)); 
	                    updateStmt.addBatch(); 
	                    atualizados++;
	                    pendentesAtualizados++;
	                } else {
	                    insertStmt.setInt(1, recnum);
	                    if (dia.equals("          ") || dia.equals("null") || dia.isEmpty()) {
	                        insertStmt.setNull(2, Types.DATE);
	                    } else {
	                        insertStmt.setString(2, dia); 
	                    }
	                    insertStmt.setString(3, feriado_escolar); 
	                    insertStmt.setString(4, feriado_financ); 
	                    insertStmt.setString(5, feriado_profiss); 
	                    insertStmt.addBatch(); 
	                    // Recorded so that a later line with the same day runs this insert before
	                    // its own lookup.
	                    pendentes.add(dia);
	                    novos++;
	                }

	                // count includes both updates and inserts, e.g. 100 updates and 18 inserts
	                // together trigger execution of both batches.
	                if (++count == batchsize) {
	                    try {
	                        updateStmt.executeBatch();
	                    } catch (SQLException sqlEx) {
	                        logger.error("Erro ao executar batch: ", sqlEx);
	                        // Each batch runs in its own try, so a failed update batch still lets
	                        // the insert batch run.
	                        atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
	                        falhou = true;
	                    }
	                    try {
	                        insertStmt.executeBatch();
	                    } catch (SQLException sqlEx) {
	                        logger.error("Erro ao executar batch: ", sqlEx);
	                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
	                        falhou = true;
	                    }
	                    // Counters and pendentes are reset even after a failed batch, so the
	                    // failed rows are not queued again.
	                    count = 0;
	                    pendentesAtualizados = 0;
	                    pendentes.clear();
	                    logger.info("Feriados(s): {} atualizados, {} novos", atualizados, novos);
	                }
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
	                falhou = true;
	            }
	        }

	        // Runs whatever remains from the last partial batch; the progress log below appears
	        // only when the insert batch succeeds.
	        if (count > 0) {
	            try {
	                updateStmt.executeBatch();
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar lotes finais: ", sqlEx);
	                atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
	                falhou = true;
	            }
	            try {
	                insertStmt.executeBatch(); 
	                logger.info("Feriados(s): {} atualizados, {} novos", atualizados, novos);
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar lotes finais: ", sqlEx);
	                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
	                falhou = true;
	            }
	        }
	    } catch (IOException | SQLException ex) {
	        logger.error("Erro durante a operação de salvarFeriados: ", ex);
	        falhou = true;
	    } finally {
	        File fileTxt = new File(FILENAME);
	        // Any SQL or I/O error or failed batch keeps the instruction file; lines skipped for
	        // bad format do not.
	        if (!falhou && fileTxt.delete()) {
	            logger.info("{} foi deletado!", fileTxt.getName());
	        }
	        linha = null;
	        campos = null;
	        logger.info("{} Registro(s) cadastrado(s)", novos);
	        logger.info("{} Registro(s) atualizado(s)", atualizados);
	        logger.info("Finalizando salvarFeriados");
	    }
	}

	/**
	 * Deletes the feriados row matching the day in each line's first field; a day that finds no
	 * row is ignored.
	 */
	public void deletarFeriados(String FILENAME) throws IOException{
		int excluido = 0;
		int count = 0;
		final int batchsize = BATCH_SIZE;
	    String[] campos = null;
	    boolean falhou = false;
	    try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
			Connection connection = ConexaoPropertiesHikari.getConnection();
		    PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM feriados WHERE dia<=>?");
		    PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM feriados WHERE id=?")){
				String dia = null;
				String linha;
				while ((linha = reader.readLine()) != null) {
				    try {
						campos = linha.split(Pattern.quote("},{"), -1);
						// split always yields at least one field, so campos[0] is always present.
						dia = campos[0];
				    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
				    		logger.info(exception+" linha:"+linha);
				    }
				    // A blank day is stored as NULL, so it is looked up as NULL with the null-safe <=>.
				    if (dia.equals("          ") || dia.equals("null") || dia.isEmpty()) {
						selectStmt.setNull(1, Types.DATE);
				    } else {
						selectStmt.setString(1, dia);
				    }
				    try (ResultSet res = selectStmt.executeQuery()) {						
						if (res.next()) {
							// Only the first id returned for the day is queued for deletion.
							deleteStmt.setInt(1, res.getInt(1));
							deleteStmt.addBatch();
							excluido++;
							count++;
						}
						// A failure in this batch is caught per line and marks the run failed;
						// count is already reset, so the loop continues with a new batch.
						if (count == batchsize) {
							count=0;
							deleteStmt.executeBatch();
							logger.info("Feriado(s):"+excluido);
						}
					} catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
					}
				}
				if (count > 0) {
		            // An error in this final batch goes to the outer catch and also keeps the
		            // file.
		            deleteStmt.executeBatch();
		            logger.info("Feriado(s):"+excluido);
				}
				connection.close();
				selectStmt.close();
				deleteStmt.close();
		    } catch (IOException | SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
			}
		    // Reached on errors too, since it follows the try, but deletes the file only when
		    // falhou stayed false.
		    File fileTxt = new File(FILENAME);
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
		    }
    		// excluido counts queued deletes, and it goes to standard output rather than the
    		// logger.
    		System.out.println(excluido+" Registro excluído");
	}
	
	@Override
	public void close() {
	    logger.info("Recursos liberados em Feriados.");
	}
}
