/*
 * Sends a text file of notas rows to the database in batches: enviarNotas upserts each line
 * through one INSERT ... ON DUPLICATE KEY UPDATE, and enviarDeletarNotas looks up each line's row
 * id by its key and queues a DELETE by id. In both, a line is split on the literal "},{", parsed
 * into local variables, bound to a prepared statement and added to a batch that is flushed every
 * BATCH_SIZE steps and once more after the last line. A flag that starts true and is cleared once
 * the resources are open decides, in the finally block, whether the input file is deleted; any
 * failure sets it again.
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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Implements AutoCloseable so it can sit in a try-with-resources block, though each method opens
 * and closes its own reader, connection and statements.
 */
public class NotasPost implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(NotasPost.class);
    /**
     * Flush interval: in enviarNotas it counts queued upserts, in enviarDeletarNotas it counts
     * lines read, matched or not, so a delete batch may hold fewer than 118 statements.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Upserts every line with one INSERT ... ON DUPLICATE KEY UPDATE, sent in batches. Malformed
     * lines are logged and skipped before anything is queued. The finally block deletes the input
     * file unless reading it, the connection, a statement or a batch fails.
     */
    public void enviarNotas(String FILENAME) throws IOException {
        // The start and end messages name salvarNotas, not this method.
        logger.info("Iniciando salvarNotas");
        // Counts lines added to a batch, whether or not their batch later succeeds.
        int registros = 0;
        // Batch number passed to executeBatch, 1 for the first flush.
        int lote = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(FILENAME),
                                StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement upsertStmt = connection.prepareStatement(
                        "INSERT INTO notas " +
                                "(recnum, matricula, codigo_escola, ano, cod_disciplina, etapa, " +
                                "aval1, aval2, aval3, aval4, aval5, aval6, aval7, aval8, aval9, " +
                                "pontos_extras, med_avaliacoes, rec_paralela, media_interna, media_externa, " +
                                "media_da_etapa, faltas,  faltas_acum, cls_disc_turma, cls_disc_serie, " +
                                "status, status_mensagem, normal_dependen, oculta_nota, cod_itinerario, em_1_itinerario " +
                                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" +
                                "ON DUPLICATE KEY UPDATE " +
                                "recnum=?, aval1=?, aval2=?, aval3=?, aval4=?, aval5=?, aval6=?, aval7=?, aval8=?, aval9=?, " +
                                "pontos_extras=?, med_avaliacoes=?, " +
                                "rec_paralela=?, media_interna=?, media_externa=?, media_da_etapa=?, " +
                                "faltas=?, faltas_acum=?, cls_disc_turma=?, cls_disc_serie=?, " +
                                "status=?, status_mensagem=?, normal_dependen=?, oculta_nota=?, cod_itinerario=?, em_1_itinerario=?")) {
            // From here only an error sets it back to true, and |= below keeps it true once any
            // batch has failed.
            manterArquivo = false;

            String linha;
            String[] campos = null;
            // Lines queued since the last flush; reset to 0 after each flush.
            int count = 0;
            while ((linha = reader.readLine()) != null) {
                // Declared per iteration, so nothing carries over from the previous line; the
                // catch below ends with continue, which is what lets them be read after the try.
                int recnum, matricula, codigo_escola, ano, cod_disciplina;
                String etapa;
                int aval1, aval2, aval3, aval4, aval5, aval6, aval7, aval8, aval9,
                        pontos_extras, med_avaliacoes, rec_paralela, media_interna, media_externa, media_da_etapa,
                        faltas, faltas_acum, cls_disc_turma, cls_disc_serie;
                String status, status_mensagem, normal_dependen;
                int oculta_nota, cod_itinerario, em_1_itinerario;
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Requires exactly 32 fields, checked before any parse: a line with 31 or 33
                    // fields is warned about and skipped, and because of this check the indexing
                    // below cannot run past the array.
                    if (campos.length != 32) {
                        logger.warn("Linha ignorada: número incorreto de campos ({}) - {}", campos.length, linha);
                        continue;
                    }
                    
                    // i walks the fields in order: recnum at 0, the key at 1 to 5, the values at 6
                    // to 30; index 31 is counted by the length check but never read.
                    int i = 0;
                    recnum = JdbcUtil.parseIntSafe(campos[i++]);
                    matricula = JdbcUtil.parseIntSafe(campos[i++]);
                    codigo_escola = JdbcUtil.parseIntSafe(campos[i++]);
                    ano = JdbcUtil.parseIntSafe(campos[i++]);
                    cod_disciplina = JdbcUtil.parseIntSafe(campos[i++]);
                    // etapa and the three status texts are used as read, without trimming.
                    etapa = campos[i++];
                    aval1 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval2 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval3 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval4 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval5 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval6 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval7 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval8 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval9 = JdbcUtil.parseIntSafe(campos[i++]);
                    pontos_extras = JdbcUtil.parseIntSafe(campos[i++]);
                    med_avaliacoes = JdbcUtil.parseIntSafe(campos[i++]);
                    rec_paralela = JdbcUtil.parseIntSafe(campos[i++]);
                    media_interna = JdbcUtil.parseIntSafe(campos[i++]);
                    media_externa = JdbcUtil.parseIntSafe(campos[i++]);
                    media_da_etapa = JdbcUtil.parseIntSafe(campos[i++]);
                    faltas = JdbcUtil.parseIntSafe(campos[i++]);
                    faltas_acum = JdbcUtil.parseIntSafe(campos[i++]);
                    cls_disc_turma = JdbcUtil.parseIntSafe(campos[i++]);
                    cls_disc_serie = JdbcUtil.parseIntSafe(campos[i++]);
                    status = campos[i++];
                    status_mensagem = campos[i++];
                    normal_dependen = campos[i++];
                    oculta_nota = JdbcUtil.parseIntSafe(campos[i++]);
                    cod_itinerario = JdbcUtil.parseIntSafe(campos[i++]);
                    em_1_itinerario = JdbcUtil.parseIntSafe(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", exception, linha);
                    continue;
                }

                try {
                    // Preenche parâmetros para INSERT
                    JdbcUtil.preencherParametros(upsertStmt,
                            1,
                            recnum, matricula, codigo_escola, ano, cod_disciplina, etapa,
                            aval1, aval2, aval3, aval4, aval5, aval6, aval7, aval8, aval9,
                            pontos_extras, med_avaliacoes,
                            rec_paralela, media_interna, media_externa, media_da_etapa,
                            faltas, faltas_acum, cls_disc_turma, cls_disc_serie,
                            status, status_mensagem, normal_dependen, oculta_nota, cod_itinerario, em_1_itinerario);

                    // Preenche parâmetros para UPDATE
                    JdbcUtil.preencherParametros(upsertStmt, 32, recnum,
                            aval1, aval2, aval3, aval4, aval5, aval6, aval7, aval8, aval9,
                            pontos_extras, med_avaliacoes,
                            rec_paralela, media_interna, media_externa, media_da_etapa,
                            faltas, faltas_acum, cls_disc_turma, cls_disc_serie,
                            status, status_mensagem, normal_dependen, oculta_nota, cod_itinerario, em_1_itinerario);

                    // Queues this parameter set; nothing reaches the database until the next
                    // flush.
                    upsertStmt.addBatch();
                    count++;
                    registros++;

                    // Flushes once 118 lines are queued; with 250 good lines the batches are lote
                    // 1 with 118, lote 2 with 118 and lote 3, sent after the loop, with 14.
                    if (count >= BATCH_SIZE) {
                        lote++;
                        // A false return from executeBatch sets manterArquivo, and |= keeps it set
                        // for the rest of the run.
                        manterArquivo |= !JdbcUtil.executeBatch(upsertStmt, "UPSERT", "notas", lote);
                        // The counter is reset even when the batch failed; those lines are not
                        // resent.
                        count = 0;
                    }
                } catch (SQLException e) {
                    // A binding or addBatch error costs only this line; the loop continues and the
                    // file is kept.
                    logger.error("Erro durante a operação: ", e);
                    manterArquivo = true;
                }
            }

            // Sends the last partial batch; when the number of queued lines is a multiple of 118
            // the count is 0 and nothing extra is sent.
            if (count > 0) {
                lote++;
                manterArquivo |= !JdbcUtil.executeBatch(upsertStmt, "UPSERT", "notas", lote);
            }
        } catch (IOException | SQLException ex) {
            // Covers opening or reading the file, getting the connection and preparing the
            // statement; the file is kept.
            logger.error("Erro durante a operação de salvarNotas: ", ex);
            manterArquivo = true;
        } finally {
            // Runs after success, a caught error or any other exception, deleting the file only
            // when manterArquivo stayed false.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("Finalizando salvarNotas");
        }
    }

    /**
     * Deletes, for each line, the first row whose key matches, by its id. Rows are looked up one
     * at a time while the deletes wait in a batch, so a key repeated before a flush finds the same
     * id again and queues a second delete of it.
     */
    public void enviarDeletarNotas(String FILENAME) throws IOException {
        logger.info("Iniciando deletarNotas");
        int excluido = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME),
                        StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM notas WHERE " +
                                "matricula=? AND codigo_escola=? AND ano=? AND cod_disciplina=? AND etapa=?");
                PreparedStatement deleteStmt = connection.prepareStatement(
                        "DELETE FROM notas WHERE id=?")) {
            // Cleared only once the reader, the connection and both statements are open.
            manterArquivo = false;

            String linha;
            String[] campos = null;
            int count = 0;
            while ((linha = reader.readLine()) != null) {
                int matricula, codigo_escola, ano, cod_disciplina;
                String etapa;

                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Field 0 is parsed only to check that it is an integer, and the value is
                    // dropped; the key sits at 1 to 5, the same layout as enviarNotas. Fields
                    // after index 5 are ignored and need not be present.
                    Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    cod_disciplina = Integer.parseInt(campos[4]);
                    etapa = campos[5];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // These bindings sit outside the try below, so a SQLException here is caught by
                // the outer handler and ends the whole run, not just this line.
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, cod_disciplina);
                selectStmt.setString(5, etapa);

                ResultSet res = null;
                try {
                    res = selectStmt.executeQuery();
                    // Only the first match is read; if more rows share this key, the others stay.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                    }

                    // Counts every line that reached the query, matched or not, so the flush
                    // interval is in lines: 118 lines with 10 matches flush a batch of 10 deletes,
                    // and a window with no match flushes an empty batch.
                    count++;

                    if (count == BATCH_SIZE) {
                        try {
                            // A failed batch is logged and the file kept; the loop still goes on.
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        count = 0;
                        // excluido counts queued deletes, so this running total includes any in a
                        // batch that just failed.
                        logger.info("Nota(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                }
            }

            // Sends the deletes queued since the last flush.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                logger.info("Nota(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteNotas: ", ex);
            manterArquivo = true;
        } finally {
            // Runs on every outcome, but the input file is kept when a read or delete failed.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // The total is logged on every path through the finally, including after an error.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteNotas");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Notas.");
    }
}
