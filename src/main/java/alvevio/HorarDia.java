/*
 * Reads a text file of day-schedule lines and applies them to the horardia table: salvarHorarDia
 * updates the row matching each line's key or inserts a new one, and deletarHorarDia deletes the
 * matching row. Each line is split on the literal "},{" and looked up by school code, year, grade,
 * shift, class and day. The SELECT runs once per line, while writes are queued in JDBC batches and
 * sent every BATCH_SIZE lines and again at end of file. The input file is deleted afterwards only
 * when no connection, read or database failure was recorded; lines that fail to parse are logged
 * and skipped without keeping the file. Both methods open and close their own file, connection and
 * statements.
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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * HorarDia - HorarioDiario
 */
public class HorarDia implements AutoCloseable {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(HorarDia.class);
    /**
     * Number of lines that reach the SELECT before the queued batches are sent; in salvarHorarDia
     * one counter covers updates and inserts together.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Expects 37 fields per line, in this order: recnum, codigo_escola, ano, grau_serie, turno,
     * turma, dia, ten start times, ten end times and ten disciplina codes. Failures to open or
     * read the file are caught inside, so the declared IOException does not come from them.
     */
    public void salvarHorarDia(String FILENAME) throws IOException {
        logger.info("Iniciando salvarHorarDia");
        int atualizados = 0, novos = 0, count = 0;
        String linha = null;
        String[] campos = null;
        // Keys of lines queued in the insert batch but not yet sent; it is emptied whenever that
        // batch is executed, whether or not the execution succeeded.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        // Resources close in reverse order of opening, statements before the connection and the
        // connection before the reader; the three statements are prepared once and rebound for
        // every line.
        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement(
                    "SELECT id FROM horardia WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND dia<=>?");
            PreparedStatement updateStmt = connection.prepareStatement(
                    "UPDATE horardia SET hora_inicial1=?,hora_inicial2=?,hora_inicial3=?,hora_inicial4=?,hora_inicial5=?,hora_inicial6=?,hora_inicial7=?,hora_inicial8=?,hora_inicial9=?,hora_inicial10=?,hora_final1=?,hora_final2=?,hora_final3=?,hora_final4=?,hora_final5=?,hora_final6=?,hora_final7=?,hora_final8=?,hora_final9=?,hora_final10=?,disciplina1=?,disciplina2=?,disciplina3=?,disciplina4=?,disciplina5=?,disciplina6=?,disciplina7=?,disciplina8=?,disciplina9=?,disciplina10=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement(
                "INSERT INTO horardia (recnum ,codigo_escola ,ano ,grau_serie ,turno ,turma ,dia ,hora_inicial1 ,hora_inicial2 ,hora_inicial3 ,hora_inicial4 ,hora_inicial5 ,hora_inicial6 ,hora_inicial7 ,hora_inicial8 ,hora_inicial9 ,hora_inicial10 ,hora_final1 ,hora_final2 ,hora_final3 ,hora_final4 ,hora_final5 ,hora_final6 ,hora_final7 ,hora_final8 ,hora_final9 ,hora_final10 ,disciplina1 ,disciplina2 ,disciplina3 ,disciplina4 ,disciplina5 ,disciplina6 ,disciplina7 ,disciplina8 ,disciplina9 ,disciplina10 ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        ) {
            // From here on, the file is kept only if a later step sets this flag back to true.
            manterArquivo = false;
            while ((linha = reader.readLine()) != null) {
                int recnum, codigo_escola, ano, grau_serie, turma, disciplina1, disciplina2, disciplina3, disciplina4, disciplina5, disciplina6, disciplina7, disciplina8, disciplina9, disciplina10;
                String turno, dia, hora_inicial1, hora_inicial2, hora_inicial3, hora_inicial4, hora_inicial5, hora_inicial6, hora_inicial7, hora_inicial8, hora_inicial9, hora_inicial10, hora_final1, hora_final2, hora_final3, hora_final4, hora_final5, hora_final6, hora_final7, hora_final8, hora_final9, hora_final10;
                try {
                    // The separator is quoted so its braces are matched literally. Limit -1 keeps
                    // empty fields, so "5},{},{7" gives three fields with an empty middle one
                    // rather than dropping or merging it.
                    campos = linha.split(java.util.regex.Pattern.quote("},{"), -1);
                    int i = 0;
                    // No field is trimmed, so a numeric field such as " 12" fails parseInt and
                    // skips the line. A line with fewer than 37 fields throws
                    // ArrayIndexOutOfBoundsException; fields after the 37th are ignored.
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    // turno and dia are kept as raw text, including any padding spaces, and are
                    // bound that way in the SELECT key.
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    dia = campos[i++];
                    // Start and end times are passed to the database as text with no format check
                    // here.
                    hora_inicial1 = campos[i++];
                    hora_inicial2 = campos[i++];
                    hora_inicial3 = campos[i++];
                    hora_inicial4 = campos[i++];
                    hora_inicial5 = campos[i++];
                    hora_inicial6 = campos[i++];
                    hora_inicial7 = campos[i++];
                    hora_inicial8 = campos[i++];
                    hora_inicial9 = campos[i++];
                    hora_inicial10 = campos[i++];
                    hora_final1 = campos[i++];
                    hora_final2 = campos[i++];
                    hora_final3 = campos[i++];
                    hora_final4 = campos[i++];
                    hora_final5 = campos[i++];
                    hora_final6 = campos[i++];
                    hora_final7 = campos[i++];
                    hora_final8 = campos[i++];
                    hora_final9 = campos[i++];
                    hora_final10 = campos[i++];
                    // Every disciplina slot must hold an integer; an empty slot such as a line
                    // ending in "},{" makes parseInt throw, so the whole line is skipped.
                    disciplina1 = Integer.parseInt(campos[i++]);
                    disciplina2 = Integer.parseInt(campos[i++]);
                    disciplina3 = Integer.parseInt(campos[i++]);
                    disciplina4 = Integer.parseInt(campos[i++]);
                    disciplina5 = Integer.parseInt(campos[i++]);
                    disciplina6 = Integer.parseInt(campos[i++]);
                    disciplina7 = Integer.parseInt(campos[i++]);
                    disciplina8 = Integer.parseInt(campos[i++]);
                    disciplina9 = Integer.parseInt(campos[i++]);
                    disciplina10 = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A skipped line is only logged and does not set manterArquivo, so it does not
                    // by itself stop the file from being deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // Since no field can contain "},{" after the split, joining with it gives a key
                // that is unambiguous. For example, school 12, ano 3, grade 4, shift "M", class 1
                // and an empty dia give "12},{3},{4},{M},{1},{".
                String chave = codigo_escola + "},{" + ano + "},{" + grau_serie + "},{" + turno + "},{" + turma + "},{" + dia;
                // A repeated key whose first occurrence is still queued for insert would miss that
                // row in the SELECT and queue a second insert, so the pending inserts are sent
                // first.
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException ex) {
                        logger.error("Erro ao executar batch de INSERT: ", ex);
                        // A failed batch keeps the input file so it can be processed again.
                        manterArquivo = true;
                        try {
                            // Clearing stops the failed rows from being sent again with the next
                            // batch, and the error text is passed to WebhookService.analytics
                            // under "horardia".
                            insertStmt.clearBatch();
                            WebhookService webhook = new WebhookService();
                            webhook.analytics("horardia", ex.getMessage());
                        } catch (SQLException clearEx) {
                            logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                        }
                    }
                    // Cleared even after a failure, because the failed inserts were dropped with
                    // clearBatch and are no longer pending.
                    pendentes.clear();
                }
                int j = 1;
                // These setters are outside the ResultSet try below, so an SQLException here
                // reaches the outer catch and ends the whole run instead of just skipping the
                // line.
                selectStmt.setInt(j++, codigo_escola);
                selectStmt.setInt(j++, ano);
                selectStmt.setInt(j++, grau_serie);
                selectStmt.setString(j++, turno);
                selectStmt.setInt(j++, turma);
                // This blank test must match the one in the INSERT branch, so that a row stored
                // with a NULL day is found again by a later line with a blank dia.
                if (dia.equals("          ") || dia.equals("null") || dia.isEmpty()) {
                    selectStmt.setNull(j++, Types.DATE);
                } else {
                    selectStmt.setString(j++, dia);
                }
                // The ResultSet is closed after each line, before the next line rebinds the same
                // SELECT.
                try (ResultSet res = selectStmt.executeQuery()) {
                    // Only the first row returned is used; if several rows share the key, the
                    // others are left unchanged.
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setString(i++, hora_inicial1);
                        updateStmt.setString(i++, hora_inicial2);
                        updateStmt.setString(i++, hora_inicial3);
                        updateStmt.setString(i++, hora_inicial4);
                        updateStmt.setString(i++, hora_inicial5);
                        updateStmt.setString(i++, hora_inicial6);
                        updateStmt.setString(i++, hora_inicial7);
                        updateStmt.setString(i++, hora_inicial8);
                        updateStmt.setString(i++, hora_inicial9);
                        updateStmt.setString(i++, hora_inicial10);
                        updateStmt.setString(i++, hora_final1);
                        updateStmt.setString(i++, hora_final2);
                        updateStmt.setString(i++, hora_final3);
                        updateStmt.setString(i++, hora_final4);
                        updateStmt.setString(i++, hora_final5);
                        updateStmt.setString(i++, hora_final6);
                        updateStmt.setString(i++, hora_final7);
                        updateStmt.setString(i++, hora_final8);
                        updateStmt.setString(i++, hora_final9);
                        updateStmt.setString(i++, hora_final10);
                        updateStmt.setInt(i++, disciplina1);
                        updateStmt.setInt(i++, disciplina2);
                        updateStmt.setInt(i++, disciplina3);
                        updateStmt.setInt(i++, disciplina4);
                        updateStmt.setInt(i++, disciplina5);
                        updateStmt.setInt(i++, disciplina6);
                        updateStmt.setInt(i++, disciplina7);
                        updateStmt.setInt(i++, disciplina8);
                        updateStmt.setInt(i++, disciplina9);
                        updateStmt.setInt(i++, disciplina10);
                        // The row id found by the SELECT is the last parameter, matching "WHERE
                        // id=?"; the key columns themselves are not rewritten.
                        updateStmt.setInt(i++, res.getInt(1));
                        // atualizados counts updates when they are queued, so it still includes
                        // rows whose batch later fails.
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        // recnum comes from the line and is written only on insert; an existing
                        // row keeps its stored recnum.
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setString(i++, turno);
                        insertStmt.setInt(i++, turma);
                        // A dia of ten spaces, the text "null" or an empty string becomes a NULL
                        // typed as DATE, as in the SELECT, which compares it with "<=>". Any other
                        // value is sent as a string.
                        if (dia.equals("          ") || dia.equals("null") || dia.isEmpty()) {
                            insertStmt.setNull(i++, Types.DATE);
                        } else {
                            insertStmt.setString(i++, dia);
                        }
                        insertStmt.setString(i++, hora_inicial1);
                        insertStmt.setString(i++, hora_inicial2);
                        insertStmt.setString(i++, hora_inicial3);
                        insertStmt.setString(i++, hora_inicial4);
                        insertStmt.setString(i++, hora_inicial5);
                        insertStmt.setString(i++, hora_inicial6);
                        insertStmt.setString(i++, hora_inicial7);
                        insertStmt.setString(i++, hora_inicial8);
                        insertStmt.setString(i++, hora_inicial9);
                        insertStmt.setString(i++, hora_inicial10);
                        insertStmt.setString(i++, hora_final1);
                        insertStmt.setString(i++, hora_final2);
                        insertStmt.setString(i++, hora_final3);
                        insertStmt.setString(i++, hora_final4);
                        insertStmt.setString(i++, hora_final5);
                        insertStmt.setString(i++, hora_final6);
                        insertStmt.setString(i++, hora_final7);
                        insertStmt.setString(i++, hora_final8);
                        insertStmt.setString(i++, hora_final9);
                        insertStmt.setString(i++, hora_final10);
                        insertStmt.setInt(i++, disciplina1);
                        insertStmt.setInt(i++, disciplina2);
                        insertStmt.setInt(i++, disciplina3);
                        insertStmt.setInt(i++, disciplina4);
                        insertStmt.setInt(i++, disciplina5);
                        insertStmt.setInt(i++, disciplina6);
                        insertStmt.setInt(i++, disciplina7);
                        insertStmt.setInt(i++, disciplina8);
                        insertStmt.setInt(i++, disciplina9);
                        insertStmt.setInt(i++, disciplina10);
                        insertStmt.addBatch();
                        // Recording the key here is what lets a later line with the same key force
                        // the insert batch out before it runs its SELECT.
                        pendentes.add(chave);
                        novos++;
                    }
                    // count includes both updates and inserts, so one threshold flushes both
                    // batches. Updates always run before inserts. A line queued for insert is not
                    // visible to later SELECTs until its batch runs, so the insert batch is run
                    // above before a key already queued for insert is looked up again.
                    if (++count == BATCH_SIZE) {
                        // Each batch has its own try, so a failed update batch does not stop the
                        // insert batch from being sent.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            manterArquivo = true;
                            try {
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("horardia", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de UPDATE: ", clearEx);
                            }
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            manterArquivo = true;
                            try {
                                insertStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("horardia", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        // The counter restarts only at the threshold; the early insert flush for a
                        // repeated key leaves it unchanged.
                        count = 0;
                        pendentes.clear();
                        // Totals are cumulative for the run, not per batch.
                        logger.info("HorarDia(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A per-line SELECT failure keeps the file, but the loop moves on to the next
                    // line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                }
            }
            // count is nonzero exactly when lines reached the SELECT after the last threshold
            // flush, so updates or inserts may still be queued; when it is zero both batches are
            // already empty.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    manterArquivo = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("horardia", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais UPDATE: ", clearEx);
                    }
                }
                try {
                    insertStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais INSERT: ", ex);
                    manterArquivo = true;
                    try {
                        insertStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("horardia", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("HorarDia(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            // Catches failures to open the file, get the connection or prepare a statement, read
            // errors, and SQLExceptions from parameter binding, each of which ends the loop early.
            logger.error("Erro durante a operação de salvarHorarDia: ", ex);
            manterArquivo = true;
        } finally {
            // This runs whether or not the import succeeded, but the input file is kept after a
            // connection, read or database failure. A failed delete is not logged.
            File fileTxt = new File(FILENAME);
            // The delete is attempted only when no failure was recorded; when delete returns
            // false, nothing is logged and the file stays.
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // Both totals are counts of queued statements, not rows confirmed by the database.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarHorarDia");
        }
    }

    /**
     * Reads the same line format and deletes the row matching each line's key. Only the first
     * seven fields are parsed, so full 37-field lines and shorter seven-field lines are both
     * accepted.
     */
    public void deletarHorarDia(String FILENAME) throws IOException {
        int excluido = 0, count = 0;
        String[] campos = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement(
                    "SELECT id FROM horardia WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND dia<=>?");
            PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM horardia WHERE id=?");
        ){
            manterArquivo = false;
            for (String linha; (linha = reader.readLine()) != null;) {
                int codigo_escola, ano, grau_serie, turma;
                String turno, dia;
                try {
                    // With limit -1, a seven-field line ending in "},{" still yields an empty
                    // seventh field, so dia becomes "" and is looked up as NULL instead of the
                    // line failing.
                    campos = linha.split(java.util.regex.Pattern.quote("},{"), -1);
                    int i = 0;
                    @SuppressWarnings("unused")
                    int recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    dia = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // As in salvarHorarDia, an SQLException while binding here goes to the outer catch
                // and stops processing the rest of the file.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setString(4, turno);
                selectStmt.setInt(5, turma);
                // The same blank-dia rule as in salvarHorarDia, so keys written with a NULL day
                // can be matched for deletion.
                if (dia.equals("          ") || dia.equals("null") || dia.isEmpty()) {
                    selectStmt.setNull(6, Types.DATE);
                } else {
                    selectStmt.setString(6, dia);
                }
                try (ResultSet res = selectStmt.executeQuery()) {
                    // Only the first matching id is queued; a line with no matching row queues
                    // nothing and is not reported.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                    }
                    // count counts looked-up lines rather than queued deletes, so a flush may send
                    // fewer than BATCH_SIZE statements, or none at all.
                    if (++count == BATCH_SIZE) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        count = 0;
                        logger.info("HorarDia(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                }
            }
            // Sends the deletes queued after the last threshold flush; excluido is logged only
            // when this final batch succeeds.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("HorarDia(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteHorarDia: ", ex);
            // As in salvarHorarDia, a failure to open, read or prepare keeps the input file.
            manterArquivo = true;
        } finally {
            File fileTxt = new File(FILENAME);
            // The same rule as in salvarHorarDia: the file is removed only when no read or
            // database failure was recorded.
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // excluido counts deletes when they are queued, including those in a batch that later
            // failed.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteHorarDia");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em HorarDia.");
    }

}
