/*
 * Synchronizes the etapas table with text files: salvarEtapas inserts or updates rows keyed by
 * etapa, and deletarEtapas removes each etapa named in the first field of a line. Both read the
 * file as ISO-8859-1, split lines on the literal "},{", check whether the etapa exists with a
 * SELECT, queue the change in a JDBC batch, and flush every 118 queued rows and once after the
 * last line. The input file is deleted only if no read or database error was recorded. The line
 * being processed is held in instance fields shared by both methods, so each call overwrites them.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Keeps no connection between calls, so close only logs; it can still be used in
 * try-with-resources.
 */
public class Etapas implements AutoCloseable{

        private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Etapas.class);
        /**
         * Set from each parsed line and read while binding statement parameters; both salvarEtapas
         * and deletarEtapas overwrite them.
         */
        private int recnum;
        private String etapa;
        private String nome_longo;
        private String nome_curto;
        private Float peso_da_etapa;
        private String digita_avals;
        private String digita_faltas;
        private String digita_pextra;
        private String digita_rec_par;

        public void salvarEtapas(String FILENAME) throws IOException {
            logger.info("Iniciando salvarEtapas");
            // count is the number of rows queued since the last flush, updates and inserts
            // together; atualizados and novos are run totals, reduced after a failed batch.
            int atualizados=0, novos=0,count=0, batchsize=118;
            // Updates queued since the last flush; pendentes holds one etapa per queued insert.
            int loteAtualizados=0;
            String linha=null;
            String [] campos = null;
            ResultSet res =null;
            Set<String> pendentes = new HashSet<>();
            // Stays true until the resources are open, so a null connection (NullPointerException
            // below) also keeps the file.
            boolean falhou = true;
            
            // All four resources are opened here and closed automatically when the block ends,
            // before the catch and finally below.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));Connection connection = ConexaoPropertiesHikari.getConnection();
                    PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM etapas WHERE etapa=?");
                    PreparedStatement updateStmt = connection.prepareStatement("UPDATE etapas SET recnum=?, nome_longo=?, nome_curto=?, peso_da_etapa=?, digita_avals=?, digita_faltas=?, digita_pextra=?, digita_rec_par=? WHERE id=?");
                    PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO etapas (recnum, etapa, nome_longo, nome_curto, peso_da_etapa, digita_avals, digita_faltas, digita_pextra, digita_rec_par) VALUES (?, ?, ?, ?, ?, ?, ?, ?,?)")) {
                // From here on only read or database errors set falhou; a malformed line is
                // skipped without it.
                falhou = false;
 
                while ((linha = reader.readLine()) != null) {
                    try {
                        // Pattern.quote keeps the braces literal and -1 keeps trailing empty
                        // fields; nine fields are needed and extra ones are ignored.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        this.recnum = Integer.parseInt(campos[0]);
                        this.etapa=campos[1];
                        this.nome_longo=campos[2];
                        this.nome_curto=campos[3];
                        // Float.parseFloat accepts "2.5" or "2" but throws on a comma decimal such
                        // as "2,5", which skips the line.
                        this.peso_da_etapa=Float.parseFloat(campos[4]);
                        this.digita_avals = campos[5]; 
                        this.digita_faltas =campos[6];
                        this.digita_pextra=campos[7];
                        this.digita_rec_par = campos[8];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    try {
                        // Rows still waiting in a batch are not visible here, so an etapa already
                        // queued for insert flushes the pending inserts first.
                        if (pendentes.contains(this.etapa)) {
                            try{
                            // Only inserts are flushed here; queued updates target ids and wait
                            // for the next flush. count is not reset, so the next size-based flush
                            // comes sooner.
                            insertStmt.executeBatch();
                            }catch (SQLException sqlEx){
                                logger.error("Erro ao executar batch: ",sqlEx);
                                // The value JdbcUtil.naoGravadas returns for this exception and
                                // the number of queued inserts is taken off novos.
                                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                                falhou = true;
                            }
                            // Cleared even when the flush failed, so those etapas no longer force
                            // a flush.
                            pendentes.clear();
                        }
                        selectStmt.setString(1, this.etapa);
                        res = selectStmt.executeQuery();
                        if (res.next()) {
                            int i=1;
                            updateStmt.setInt(i++,this.recnum);
                            updateStmt.setString(i++,this.nome_longo);
                            updateStmt.setString(i++, this.nome_curto);
                            // setFloat unboxes peso_da_etapa, which parseFloat always set for a
                            // line that reached this point.
                            updateStmt.setFloat(i++,this.peso_da_etapa);
                            updateStmt.setString(i++,this.digita_avals);
                            updateStmt.setString(i++, this.digita_faltas);
                            updateStmt.setString(i++,this.digita_pextra);
                            updateStmt.setString(i++,this.digita_rec_par);
                            // The id found by the select is the final parameter, the WHERE clause
                            // of updateStmt.
                            updateStmt.setInt(i++, res.getInt(1));
                            updateStmt.addBatch();
                            atualizados++;
                            // Counts only this batch's updates, so a failed update flush can be
                            // subtracted from atualizados.
                            loteAtualizados++;
                            
                        } else {
                            int i=1;
                            insertStmt.setInt(i++, this.recnum);
                            insertStmt.setString(i++, this.etapa);
                            insertStmt.setString(i++, this.nome_longo);
                            insertStmt.setString(i++, this.nome_curto);
                            insertStmt.setFloat(i++, this.peso_da_etapa);
                            insertStmt.setString(i++,this.digita_avals);
                            insertStmt.setString(i++,this.digita_faltas);
                            insertStmt.setString(i++,this.digita_pextra);
                            insertStmt.setString(i++,this.digita_rec_par);
                            insertStmt.addBatch();
                            pendentes.add(this.etapa);
                            novos++;
                        }
                        count++;
                        // With batchsize 118, the 118th queued row flushes both batches and the
                        // leftover rows go out after the loop.
                        if (count == batchsize) {
                            try{
                            updateStmt.executeBatch();
                            }catch (SQLException sqlEx){
                                logger.error("Erro ao executar batch: ",sqlEx);
                                // Adjusts the total using only the updates of this batch.
                                atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
                                falhou = true;
                            }
                            try{
                            insertStmt.executeBatch();
                            }catch (SQLException sqlEx){
                                logger.error("Erro ao executar batch: ",sqlEx);
                                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                                falhou = true;
                            }
                            count = 0;
                            // All three batch counters restart together, so later adjustments
                            // refer only to the next batch.
                            loteAtualizados = 0;
                            pendentes.clear();
                            logger.info("Etapas(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException sqlEx) {
                        // A database error for one line marks the run failed, and the loop goes on
                        // with the next line.
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    } finally {
                        // Closing each line's ResultSet keeps at most one open at a time.
                        if (res != null) {
                            try {
                                res.close();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao fechar ResultSet: ", sqlEx);
                            }
                        }
                    }
                }
                if (count > 0) {
                    try {
                    updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
                        falhou = true;
                    }
                    try {
                    insertStmt.executeBatch();
                    // Logged only when the final insert flush succeeds.
                    logger.info("Etapas(s): {} atualizados, {} novos", atualizados, novos);
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                        falhou = true;
                    }
                }
            } catch (IOException | SQLException ex) {
                logger.error("Erro durante a operação de salvarEtapas: ", ex);
                falhou = true;
            } finally {

                // This closes the last ResultSet a second time; under JDBC, closing an already
                // closed ResultSet has no effect.
                if (res != null) {
                    try {
                        res.close();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao fechar res: ", sqlEx);
                    }
                }

                // Runs in finally, but the input file is removed only when the import finished
                // without a database or read error.
                File fileTxt = new File(FILENAME);
                // Deletes the file only if falhou is still false.
                if (!falhou && fileTxt.delete()) {
                    logger.info("{} foi deletado!", fileTxt.getName());
                }

                linha=null;
                campos=null;
                logger.info("{} Registro(s) cadastrado(s)", novos);
                logger.info("{} Registro(s) atualizado(s)", atualizados);
                logger.info("Finalizando salvarEtapas");
            }
        }

        /**
         * Queues a delete only for etapas that exist, flushing every 118 deletes. falhou starts
         * false here, and the file deletion runs after the try, not in a finally.
         */
        public void deletarEtapas(String FILENAME) throws IOException {
            int excluido = 0,count=0,batchsize=118;
                     
            ResultSet res = null;
            String [] campos = null;
            boolean falhou = false;

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));Connection connection = ConexaoPropertiesHikari.getConnection();
                    PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM etapas WHERE etapa=?");
                    PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM etapas WHERE etapa=?");
                    ) {
                
                String linha;
                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // split always returns at least one element, so campos[0] exists even when
                        // the line has no separator; the whole line is then taken as the etapa.
                        this.etapa=campos[0];

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception+" Etapa:"+this.etapa);
                    }

                    //verifica se a etapa existe antes de excluir
                    try {
                        selectStmt.setString(1, this.etapa);
                        res = selectStmt.executeQuery();
                        // Only existing etapas are queued and counted, so excluido counts queued
                        // deletes, not rows confirmed removed.
                        if (res.next()) {
                            deleteStmt.setString(1, this.etapa);
                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }
                        // Checked for every line, but count changes only when a delete is queued,
                        // so this fires once per 118 deletes.
                        if (count == batchsize) {
                            count = 0;
                            // A failure here reaches the handler below and the loop continues,
                            // while those deletes stay counted in excluido.
                            deleteStmt.executeBatch();
                            logger.info("Etapa(s):"+excluido);
                        }
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    } finally {
                        if (res != null) {
                            // An SQLException from this close is not handled by the catch above;
                            // it leaves the loop and goes to the outer catch.
                            res.close();
                        }
                    }
                }
                // A failure of this last flush goes to the outer catch and marks the run failed.
                if(count>0){
                    deleteStmt.executeBatch();
                    logger.info("etapa(s):"+excluido);
                }
                // Closed explicitly, the connection before its statements; try-with-resources
                // closes them again, which has no effect on closed JDBC objects.
                connection.close();
                selectStmt.close();
                deleteStmt.close();
            } catch (IOException | SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;

            }
            // Reached when the try completes or its catch handles the error; any other exception
            // skips the deletion.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // The count is printed to standard output, not to the logger.
            System.out.println(excluido+" Registro excluído");
        
         }
        @Override
        public void close() {
                // Only logs; deletarEtapas and salvarEtapas close their own resources.
                logger.info("Recursos liberados em Etapas.");
        }
}
