/*
 * salvarEventHor upserts schedule rows keyed by seven columns. Each line's eleven fields are
 * parsed and the key is looked up; a match is queued as an UPDATE of the four non-key columns by
 * id, and a miss as an INSERT. Both batches go out every 118 queued lines and once after the loop.
 * deletarEventHor uses the same key lookup and queues a DELETE by id for each match. A failed
 * import batch is logged, cleared and reported through WebhookService.analytics, and any SQL or
 * read failure leaves the input file in place. All state is local to each call; close() only logs.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class EventHor implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(EventHor.class);
    /**
     * The import counts queued rows against it: 250 of them are sent at 118 and 236, then 14 after
     * the loop.
     */
    private static final int BATCH_SIZE = 118;

    public void salvarEventHor(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventHor");
        int atualizados = 0, novos = 0, count = 0;
        String linha = null;
        String[] campos = null;
        // Keys already in the insert batch. Arrays.asList lists compare element by element, so two
        // lines with equal key values give equal keys even though the lists are distinct objects.
        Set<List<Object>> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM eventhor WHERE codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=? AND dia=? AND hora_inicial=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE eventhor SET recnum=?, hora_final=?, codigo_sala=?, professor=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO eventhor (recnum, codigo_escola, ano, codigo_evento, turno, turma, dia, hora_inicial, hora_final, codigo_sala, professor) VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                // Fields are declared per line, so a rejected line cannot leave values for the
                // next one.
                int recnum;
                int codigo_escola;
                int ano;
                int codigo_evento;
                String turno;
                int turma;
                String dia;
                String hora_inicial;
                String hora_final;
                String codigo_sala;
                String professor;
                try {
                    // Limit -1 keeps trailing empty fields, so a line whose professor is empty
                    // still has eleven elements. Fewer fields, or a non-numeric recnum,
                    // codigo_escola, ano, codigo_evento or turma, skip the line.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    codigo_evento = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    dia = campos[i++];
                    hora_inicial = campos[i++];
                    hora_final = campos[i++];
                    codigo_sala = campos[i++];
                    professor = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Binding sits outside the per-line try, so an SQLException here reaches the outer
                // catch and ends the run.
                int j = 1;
                selectStmt.setInt(j++, codigo_escola);
                selectStmt.setInt(j++, ano);
                selectStmt.setInt(j++, codigo_evento);
                selectStmt.setString(j++, turno);
                selectStmt.setInt(j++, turma);
                selectStmt.setString(j++, dia);
                selectStmt.setString(j++, hora_inicial);
                // Queued inserts are not seen by the lookup, so a key already queued for insert
                // flushes the pending inserts first.
                List<Object> chave = Arrays.asList(codigo_escola, ano, codigo_evento, turno, turma, dia, hora_inicial);
                // The check runs before the SELECT; flushing afterward would be too late for this
                // line's lookup.
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException ex) {
                        logger.error("Erro ao executar batch de INSERT: ", ex);
                        falhou = true;
                    }
                    // The flush only sends inserts; queued updates stay in their batch until the
                    // next round.
                    pendentes.clear();
                }

                // Only the first matching row is used, so duplicates of a key in the table leave
                // all but one untouched.
                try (ResultSet res = selectStmt.executeQuery()) {
                    if (res.next()) {
                        int i = 1;
                        // No comparison with the stored row is made here: every match is queued
                        // for update, and the seven key columns are never rewritten.
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, hora_final);
                        updateStmt.setString(i++, codigo_sala);
                        updateStmt.setString(i++, professor);
                        // res.getInt(1) is the id, the only column the SELECT returns.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, codigo_evento);
                        insertStmt.setString(i++, turno);
                        insertStmt.setInt(i++, turma);
                        insertStmt.setString(i++, dia);
                        insertStmt.setString(i++, hora_inicial);
                        insertStmt.setString(i++, hora_final);
                        insertStmt.setString(i++, codigo_sala);
                        insertStmt.setString(i++, professor);
                        insertStmt.addBatch();
                        // Recording the key here is what lets a later line with the same key force
                        // the early flush above. For example, two lines sharing all seven key
                        // values but differing in hora_final give equal lists, so the second line
                        // sends the first one's insert; when that send succeeds, the second finds
                        // the new row and becomes an update.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Each batch has its own catch, so an update failure still lets the insert
                    // batch be sent in the same round.
                    if (++count == BATCH_SIZE) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            falhou = true;
                            try {
                                // clearBatch empties the queue so the failed commands do not ride
                                // along with the next round; if clearBatch itself throws, the
                                // webhook call after it is skipped.
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                // The webhook receives only the table name and the driver message,
                                // not the failed rows.
                                webhook.analytics("eventhor", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de UPDATE: ", clearEx);
                            }
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            falhou = true;
                            try {
                                insertStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("eventhor", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }

                        // count and pendentes are reset whatever the outcome of the two sends.
                        count = 0;
                        pendentes.clear();
                        logger.info("EventHor(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Catches failures of the lookup, the row read and the binding inside this
                    // block; the line is dropped, falhou is set, and the loop goes on.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Same handling as a full round, for the up to 117 lines counted since the last round.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    falhou = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("eventhor", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais UPDATE: ", clearEx);
                    }
                }
                try {
                    insertStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais INSERT: ", ex);
                    falhou = true;
                    try {
                        insertStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("eventhor", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                // Logged even when a send failed, since the counters count queued rows.
                logger.info("EventHor(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (IOException | SQLException ex) {
            // Reached by an open, read, connection, prepare or bind failure; the finally block
            // still runs and keeps the file.
            logger.error("Erro durante a operação de salvarEventHor: ", ex);
            falhou = true;
        } finally {

            // Runs on success or failure, but after a failure the file is left for a retry.
            File fileTxt = new File(FILENAME);
            // A false result from delete() is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventHor");
        }
    }

    /**
     * Same line layout as the import, but only the first eight fields are read. Lines without a
     * match also advance count, so deletes are sent every 118 lines read, not every 118 deletes.
     * An IOException is logged and keeps the file.
     */
    public void deletarEventHor(String FILENAME) throws IOException {
        String linha;
        // excluido counts queued deletes, so it includes rows whose batch later failed.
        int excluido = 0;
        int count = 0;
        String[] campos = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM eventhor WHERE codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=? AND dia=? AND hora_inicial=?");
                PreparedStatement deleteStmt = connection.prepareStatement(
                        "DELETE FROM eventhor WHERE  id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                int codigo_escola;
                int ano;
                int codigo_evento;
                String turno;
                int turma;
                String dia;
                String hora_inicial;
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // Parsed though its value is dropped, so a non-numeric first field still
                    // rejects the line.
                    Integer.parseInt(campos[i++]); // skip recnum field
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    codigo_evento = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    dia = campos[i++];
                    hora_inicial = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Binding is outside the per-line try; an SQLException here goes to the outer
                // catch and stops the run.
                int j = 1;
                selectStmt.setInt(j++, codigo_escola);
                selectStmt.setInt(j++, ano);
                selectStmt.setInt(j++, codigo_evento);
                selectStmt.setString(j++, turno);
                selectStmt.setInt(j++, turma);
                selectStmt.setString(j++, dia);
                selectStmt.setString(j++, hora_inicial);

                try (ResultSet res = selectStmt.executeQuery()) {
                    if (res.next()) {
                        int i = 1;
                        // Only the first matching id is deleted per line; a second row with the
                        // same key needs another line.
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                    }
                    if (++count == BATCH_SIZE) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged and the file kept; excluido still counts its
                            // rows.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("EventHor(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup drops only this line; reading continues.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Sends the deletes queued since the last round; unlike the import, a failure here is
            // not cleared or reported through the webhook.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    // Logged only when the final send succeeds, unlike the full rounds, which log
                    // either way.
                    logger.info("EventHor(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteEventHor: ", ex);
            falhou = true;
        } finally {

            File fileTxt = new File(FILENAME);
            // delete() returning false is not logged, and the file stays.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteEventHor");
        }
    }

    /**
     * Holds nothing to release: each method opens its reader, connection and statements in
     * try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventHor.");
    }
}
