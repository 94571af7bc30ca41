/*
 * Reads a text file line by line and either upserts or deletes vtbenqit rows, each found by its
 * enquete, questao and item together. Each line is parsed into the instance fields, and the key
 * goes to a select for the row id. The method then queues an update, insert or delete and sends
 * the batches every 118 queued rows and once more at the end. A falhou flag, set by an open, read
 * or SQL failure, decides in the finally block whether the input file is deleted. close only logs.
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

/**
 * Loads vtbenqit rows from a text file, or removes them. A row is identified by enquete, questao
 * and item together. The file has one record per line, with fields separated by "},{", and it is
 * deleted when processing ends, unless the connection, a read or a database step failed.
 */
public class VtbEnqIt implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(VtbEnqIt.class);

    /**
     * Scratch values for the current line. Each parsed line overwrites them and both methods share
     * them, so concurrent calls on one instance would mix their values.
     */
    private int recnum;
    private int enquete;
    private int questao;
    private int item;
    private String texto_do_item;
    private String resp_do_item;
    private int qtd_respostas;

    /**
     * Upserts one row per valid line, using the three-part key to choose between update and
     * insert, and queues the rows in JDBC batches. Errors are logged rather than rethrown, so the
     * result shows only in the logs and in whether FILENAME is still present.
     */
    public void salvarVtbEnqIt(String FILENAME) throws IOException {
        logger.info("Iniciando salvarVtbEnqIt");
        // These counters track queued rows, not confirmed ones, so rows in a batch that later
        // fails are still counted.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Shared threshold: count rises for every queued update or insert, so any mix of the two
        // totalling 118 triggers a flush.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        // Kept outside the loop so both finally blocks see it. After the loop it still references
        // a result set that is already closed, and closing it again is a no-op under JDBC.
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of rows whose inserts are queued but not yet sent, stored as
        // "enquete,questao,item". The commas keep the keys distinct: 1,23,4 becomes "1,23,4" and
        // 12,3,4 becomes "12,3,4", which plain concatenation would merge into "1234".
        Set<String> pendentes = new HashSet<>();

        // The resources close in reverse order, statements, then connection, then reader, on both
        // normal and exceptional exit.
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                        java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM vtbenqit WHERE enquete=? AND questao=? AND item=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE vtbenqit SET recnum=?, texto_do_item=?, resp_do_item=?, qtd_respostas=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO vtbenqit (recnum, enquete, questao, item, texto_do_item, resp_do_item, qtd_respostas) VALUES (?,?,?,?,?,?,?)")) {
            falhou = false;

            // ISO-8859-1 decodes every byte to one char, so reading never fails on byte content,
            // and readLine drops the line terminator.
            while ((linha = reader.readLine()) != null) {
                try {
                    // The quoted separator is matched literally, and the limit of -1 keeps
                    // trailing empty fields. Example: "1},{7},{2},{3},{Sim},{},{40" yields seven
                    // fields with an empty resp_do_item. Extra fields are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    enquete = Integer.parseInt(campos[i++]);
                    questao = Integer.parseInt(campos[i++]);
                    item = Integer.parseInt(campos[i++]);
                    texto_do_item = campos[i++];
                    resp_do_item = campos[i++];
                    qtd_respostas = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // These binds are outside the per-line SQL try, so an SQLException from them goes
                // to the outer catch and ends the whole run.
                selectStmt.setInt(1, enquete);
                selectStmt.setInt(2, questao);
                selectStmt.setInt(3, item);

                try {
                    // Example: a line queues an insert for key 7,2,3, and a later line repeats
                    // 7,2,3. The insert batch is sent first, so the select finds the new row and
                    // the repeat becomes an update. The set is cleared even if the send fails,
                    // count is not reset, and queued updates wait for the next flush.
                    if (pendentes.contains(enquete + "," + questao + "," + item)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // Only the first matching id is used. The select sees only rows already
                    // written, so a key repeated within the same unsent batch has the queued
                    // inserts sent above first.
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, texto_do_item);
                        updateStmt.setString(i++, resp_do_item);
                        updateStmt.setInt(i++, qtd_respostas);
                        // The id from the select picks the row, so the three key columns are never
                        // rewritten by the update.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, enquete);
                        insertStmt.setInt(i++, questao);
                        insertStmt.setInt(i++, item);
                        insertStmt.setString(i++, texto_do_item);
                        insertStmt.setString(i++, resp_do_item);
                        insertStmt.setInt(i++, qtd_respostas);
                        insertStmt.addBatch();
                        pendentes.add(enquete + "," + questao + "," + item);
                        novos++;
                    }

                    count++;
                    if (count == batchsize) {
                        try {
                            // Updates are sent before inserts, each batch even if the other fails.
                            // A failed batch is logged and keeps the file, and the counter is
                            // still reset, so the loop goes on.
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
                        logger.info("VtbEnqIt(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // The result set is closed after each line, so open result sets do not build
                    // up over a long file.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Sends the remainder after the last full batch. Example: 130 queued rows flush at 118
            // and leave count at 12 for this step. A count of 0 means nothing is still queued.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only when the final insert batch succeeds.
                    logger.info("VtbEnqIt(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // This only logs, so the caller gets no exception; the file is kept below.
            logger.error("Erro durante a operação de salvarVtbEnqIt: ", ex);
            falhou = true;
        } finally {
            // The finally block runs on every exit, so the file decision and the summaries happen
            // even when opening the file or connection failed.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Deletar o arquivo
            File fileTxt = new File(FILENAME);
            // The input is kept when the file could not be opened or read or a database step
            // failed; lines skipped for parse errors do not keep it. A failed delete is silent.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // Logged on every exit. After a failed run the totals still include rows from rejected
            // batches.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbEnqIt");
        }
    }

    /**
     * For each valid line, deletes the first vtbenqit row matching enquete, questao and item, with
     * deletes by id sent in batches of 118. recnum is parsed and must be a valid integer, even
     * though the delete never uses it.
     */
    public void deletarVtbEnqIt(String FILENAME) throws IOException{
        int excluido = 0;
        int count = 0;
        int batchsize = 118;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                        java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM vtbenqit WHERE enquete=? AND questao=? AND item=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbenqit WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Only the first four fields are read, so "1},{7},{2},{3" is enough, and a
                    // line with three fields is skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    enquete = Integer.parseInt(campos[i++]);
                    questao = Integer.parseInt(campos[i++]);
                    item = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, enquete);
                selectStmt.setInt(2, questao);
                selectStmt.setInt(3, item);

                try {
                    res = selectStmt.executeQuery();
                    // A key with no row is passed over quietly and not counted. Queued deletes are
                    // invisible to the select, so a key repeated within one batch queues the same
                    // id twice and excluido counts it twice.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }

                    // count rises only for queued deletes, so the flush comes after 118 deletes,
                    // however many lines matched nothing.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbEnqIt(s): {} excluídos", excluido);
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

            // Sends the remaining deletes, and logs the running total only if that send succeeds.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbEnqIt(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // An IOException from opening or reading the file is caught here too, and keeps the
            // file.
            logger.error("Erro durante a operação de deleteVtbEnqIt: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Deletar o arquivo
            File fileTxt = new File(FILENAME);
            // The file is removed only when falhou stayed false after the resources opened, and a
            // delete that fails is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbEnqIt");
        }
    }

    /**
     * Only logs. The class owns no resources beyond what each method opens and closes itself, and
     * this method lets it be used in try-with-resources.
     */
    @Override
    public void close() {
        // Recursos são gerenciados dentro do método, logo não há necessidade de liberação
        // aqui
        logger.info("Recursos liberados em VtbEnqIt.");
    }
}
