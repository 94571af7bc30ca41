/*
 * Reads a text file line by line and either upserts or deletes vtbenqdf rows, sending the SQL in
 * batches over one pooled connection. Both public methods parse each line into the instance fields
 * and look up the row id by enquete with a select. They then queue an update, insert or delete,
 * send the batches every 118 queued rows and once more after the last line. A falhou flag, set by
 * an open, read or SQL failure, decides in the finally block whether the input file is deleted.
 * close only logs, so the class can sit in a try-with-resources block.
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
 * Loads vtbenqdf rows from a text file, or removes them. The file has one record per line, with
 * fields separated by "},{". The input file is deleted when processing ends, unless the connection,
 * a read or a database step failed.
 */
public class VtbEnqDf implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(VtbEnqDf.class);

    /**
     * Scratch values for the line being processed. Each parsed line overwrites them and both
     * methods share them, so two calls running at once on one instance would mix their values.
     */
    private int recnum;
    private int enquete;
    private String titulo;
    private int linhas_p_qst;
    private String adicional;
    private String texto;
    private int participantes;

    /**
     * Upserts one row per valid line: a select on enquete chooses between update and insert, and
     * the rows are queued in JDBC batches. SQL and I/O errors are not rethrown, so the outcome
     * shows only in the logs and in whether FILENAME still exists afterwards.
     */
    public void salvarVtbEnqDf(String FILENAME) throws IOException {
        logger.info("Iniciando salvarVtbEnqDf");
        // These counters track queued rows, not rows the database confirmed, so a batch that later
        // fails is still counted.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Flush threshold for updates and inserts together. count rises once per queued row of
        // either kind, so 70 updates plus 48 inserts also trigger a flush at 118.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so both finally blocks can reach it. It keeps pointing at the
        // last result set, which is already closed, and closing a closed ResultSet is a no-op
        // under JDBC.
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Enquete values whose inserts are queued but not yet executed. It lets a later line with
        // the same enquete notice that its row exists only in the batch.
        Set<Integer> pendentes = new HashSet<>();

        // The resources close in reverse order of opening, statements first, then the connection,
        // then the reader, whether the block ends normally or by exception.
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                        java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbenqdf WHERE enquete=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE vtbenqdf SET recnum=?, titulo=?, linhas_p_qst=?, adicional=?, texto=?, participantes=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO vtbenqdf (recnum, enquete, titulo, linhas_p_qst, adicional, texto, participantes) VALUES (?,?,?,?,?,?,?)")) {
            falhou = false;

            // readLine strips the line terminator. ISO-8859-1 maps every byte to one char, so
            // decoding never fails on unusual bytes.
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes "},{" a literal separator rather than a regex, and the
                    // limit of -1 keeps trailing empty fields. Example:
                    // "3},{10},{T},{2},{},{x},{5" gives seven fields with an empty adicional.
                    // Fields past the seventh are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    enquete = Integer.parseInt(campos[i++]);
                    titulo = campos[i++];
                    linhas_p_qst = Integer.parseInt(campos[i++]);
                    adicional = campos[i++];
                    texto = campos[i++];
                    participantes = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // This call is outside the per-line SQL try, so an SQLException here reaches the
                // outer catch and ends the whole run, not just this line.
                selectStmt.setInt(1, enquete);

                try {
                    if (pendentes.contains(enquete)) {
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
                    // written, so an enquete repeated within the same unsent batch has the queued
                    // inserts sent above first.
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, titulo);
                        updateStmt.setInt(i++, linhas_p_qst);
                        updateStmt.setString(i++, adicional);
                        updateStmt.setString(i++, texto);
                        updateStmt.setInt(i++, participantes);
                        // The update targets the id returned by the select, so enquete itself is
                        // never changed.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, enquete);
                        insertStmt.setString(i++, titulo);
                        insertStmt.setInt(i++, linhas_p_qst);
                        insertStmt.setString(i++, adicional);
                        insertStmt.setString(i++, texto);
                        insertStmt.setInt(i++, participantes);
                        insertStmt.addBatch();
                        pendentes.add(enquete);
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
                        logger.info("VtbEnqDf(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // The result set is closed on each line, so open result sets do not pile up
                    // over a long file.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Sends whatever is left after the last full batch. Example: 250 queued rows give
            // flushes at 118 and 236, leaving count at 14 for this step. With exactly 236 queued
            // rows count is 0 and nothing is left.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // This progress line is logged only when the final insert batch succeeds.
                    logger.info("VtbEnqDf(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // This only logs, so the caller gets no exception; the file is kept below.
            logger.error("Erro durante a operação de salvarVtbEnqDf: ", ex);
            falhou = true;
        } finally {
            // Runs on every exit, including an early failure before the loop, so the file decision
            // and the summary logs always happen.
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

            // These totals are logged on every exit, and after a failed run they still include
            // rows from rejected batches.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbEnqDf");
        }
    }

    /**
     * For each valid line, deletes the first vtbenqdf row whose enquete matches, with deletes by
     * id sent in batches of 118. Only the first two fields are read, but both must parse as
     * integers or the line is skipped.
     */
    public void deletarVtbEnqDf(String FILENAME) throws IOException{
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
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbenqdf WHERE enquete=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbenqdf WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // The separator is handled as in the save path. Only two fields are needed
                    // here, so "3},{10" is enough.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    enquete = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, enquete);

                try {
                    res = selectStmt.executeQuery();
                    // A line whose enquete has no row is passed over without a log and is not
                    // counted. The select does not see queued deletes, so an enquete repeated
                    // within one batch queues the same id twice and excluido counts it twice.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }

                    // count rises only when a delete is queued, so this flush fires after 118
                    // queued deletes, not after 118 lines.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbEnqDf(s): {} excluídos", excluido);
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

            // Sends the deletes left after the last full batch, and logs the running total only if
            // that send succeeds.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbEnqDf(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // An IOException from opening or reading the file is caught here too, and keeps the
            // file.
            logger.error("Erro durante a operação de deleteVtbEnqDf: ", ex);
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
            // As in the save path, the file is removed only when nothing set falhou after the
            // resources opened, and a failed delete is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbEnqDf");
        }
    }

    /**
     * Only logs. The class holds no resources of its own, and this method lets it be used in
     * try-with-resources.
     */
    @Override
    public void close() {
        // Recursos são gerenciados dentro do método, logo não há necessidade de liberação
        // aqui
        logger.info("Recursos liberados em VtbEnqDf.");
    }
}
