/*
 * Synchronises the eventprc table with a text file whose fields are separated by the literal
 * "},{". salvarEventPrc inserts new rows and updates changed ones, and deletarEventPrc deletes the
 * rows whose keys the file lists. The key is codigo_escola, ano, codigo_evento, numero_do_plano
 * and prestacao, and a SELECT on it runs before each write. Writes are queued in JDBC batches and
 * sent every BATCH_SIZE queued rows and once at the end; a set of pending insert keys forces an
 * early insert flush when a key repeats. The file is read as ISO-8859-1 and removed only when no
 * error was recorded.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * There are no instance fields; each call opens its own reader and connection, so calls are
 * independent.
 */
public class EventPrc implements AutoCloseable {

    final static org.slf4j.Logger logger = LoggerFactory.getLogger(EventPrc.class);
    /**
     * Updates and inserts together count toward this limit. For example, 118 queued rows made of
     * 100 updates and 18 inserts send both batches at once.
     */
    final static int BATCH_SIZE = 118;

    /**
     * For each line, parses 16 fields and looks up the key. It then skips the line as unchanged,
     * queues an UPDATE by id, or queues an INSERT. A short line or a non-integer in one of the
     * seven integer fields is logged and skipped without marking failure. Errors opening, reading
     * or closing the file are caught below, so no IOException reaches the caller.
     */
    @SuppressWarnings({"CallToThreadDumpStack", "SleepWhileInLoop", "SleepWhileHoldingLock", "UseSpecificCatch", "TooBroadCatch", "ConvertToTryWithResources", "CallToPrintStackTrace"})
    public void salvarEventPrc(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventPrc");
        int atualizados = 0;
        int novos = 0;

        // Rows queued since the last full flush. It is reset before the batches run, so it is 0
        // even when that flush fails.
        int count = 0;
        String[] campos = null;
        // Keys of rows queued on insertStmt but not yet sent, as
        // "school,year,event,plan,installment", for example "12,3,40,2,5".
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // The INSERT columns follow the order of the parsed fields. The UPDATE sets the same 16
        // columns at positions 1 to 16 and matches the id at position 17.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM eventprc WHERE  codigo_escola=? AND ano=? AND codigo_evento=? AND numero_do_plano=? AND prestacao=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE eventprc SET recnum=?, codigo_escola=?, ano=?, codigo_evento=?, numero_do_plano=?, prestacao=?, data_vencimento=?, valor_manha=?, valor_tarde=?, valor_noite=?, valor_4=?, valor_5=?, valor_6=?, valor_7=?, valor_8=?, vencimento_fixo=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO eventprc (recnum, codigo_escola, ano, codigo_evento, numero_do_plano, prestacao, data_vencimento, valor_manha, valor_tarde, valor_noite, valor_4, valor_5, valor_6, valor_7, valor_8, vencimento_fixo) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)")) {
            // From here on, falhou turns true only when an SQL step fails.
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum;
                int codigo_escola;
                int ano;
                int codigo_evento;
                int numero_do_plano;
                int prestacao;
                String data_vencimento;
                String valor_manha;
                String valor_tarde;
                String valor_noite;
                String valor_4;
                String valor_5;
                String valor_6;
                String valor_7;
                String valor_8;
                int vencimento_fixo;

                try {
                    // Pattern.quote makes the separator literal, and the limit -1 keeps trailing
                    // empty fields. Fields after the 16th are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    codigo_evento = Integer.parseInt(campos[3]);
                    numero_do_plano = Integer.parseInt(campos[4]);
                    prestacao = Integer.parseInt(campos[5]);
                    data_vencimento = campos[6];
                    valor_manha = campos[7];
                    valor_tarde = campos[8];
                    valor_noite = campos[9];
                    valor_4 = campos[10];
                    valor_5 = campos[11];
                    valor_6 = campos[12];
                    valor_7 = campos[13];
                    valor_8 = campos[14];
                    vencimento_fixo = Integer.parseInt(campos[15]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The line is only logged; falhou is left as it was, so the file can still be
                    // deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Continua para a próxima iteração
                }

                // The five key parameters are bound on selectStmt only, so flushing insertStmt
                // just below does not disturb them.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, codigo_evento);
                selectStmt.setInt(4, numero_do_plano);
                selectStmt.setInt(5, prestacao);
                try {
                    // Queued inserts are not seen by the SELECT, so a key already queued for
                    // insert flushes the pending inserts first.
                    String chave = codigo_escola + "," + ano + "," + codigo_evento + "," + numero_do_plano + "," + prestacao;
                    if (pendentes.contains(chave)) {
                        try {
                            // A failed early flush marks the run failed; the keys are still
                            // cleared and the line still goes on to the SELECT.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        pendentes.clear();
                    }

                    // Only the first matching row is used. The ResultSet is local to this line and
                    // is replaced the next time selectStmt runs.
                    ResultSet res = selectStmt.executeQuery();
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();

                        StringBuilder result = new StringBuilder();

                        // Columns from the second one on are joined with a trailing "},{" each and
                        // compared with the raw line. The first column is kept out of the string
                        // and later used as the id.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                        // When mesmaLinha returns true, nothing is queued and count does not
                        // advance.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue;
                        }
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, codigo_escola);
                        updateStmt.setInt(3, ano);
                        updateStmt.setInt(4, codigo_evento);
                        updateStmt.setInt(5, numero_do_plano);
                        updateStmt.setInt(6, prestacao);
                        // Ten spaces, the text "null" or an empty field become SQL NULL of type
                        // DATE. Any other text is bound unchanged as a string.
                        if (data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty()) {
                            updateStmt.setNull(7, Types.DATE);
                        } else {
                            updateStmt.setString(7, data_vencimento);
                        }
                        updateStmt.setString(8, valor_manha);
                        updateStmt.setString(9, valor_tarde);
                        updateStmt.setString(10, valor_noite);
                        updateStmt.setString(11, valor_4);
                        updateStmt.setString(12, valor_5);
                        updateStmt.setString(13, valor_6);
                        updateStmt.setString(14, valor_7);
                        updateStmt.setString(15, valor_8);
                        updateStmt.setInt(16, vencimento_fixo);
                        // The id is the value in column 1 of the row the SELECT found.
                        updateStmt.setInt(17, res.getInt(1));

                        updateStmt.addBatch();
                        atualizados++;
                    } else {

                        // The same 16 fixed positions are used as in the UPDATE, without the id.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, codigo_evento);
                        insertStmt.setInt(5, numero_do_plano);
                        insertStmt.setInt(6, prestacao);
                        if (data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty()) {
                            insertStmt.setNull(7, Types.DATE);
                        } else {
                            insertStmt.setString(7, data_vencimento);
                        }
                        insertStmt.setString(8, valor_manha);
                        insertStmt.setString(9, valor_tarde);
                        insertStmt.setString(10, valor_noite);
                        insertStmt.setString(11, valor_4);
                        insertStmt.setString(12, valor_5);
                        insertStmt.setString(13, valor_6);
                        insertStmt.setString(14, valor_7);
                        insertStmt.setString(15, valor_8);
                        insertStmt.setInt(16, vencimento_fixo);
                        insertStmt.addBatch();
                        // Recording the key lets a later line with the same key trigger the early
                        // insert flush.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Executar o batch a cada BATCH_SIZE registros
                    if (++count == BATCH_SIZE) {
                        // Updates are sent before inserts at each flush. With 200 queued rows, one
                        // flush happens here and 82 remain for the final block. An update error is
                        // logged here so the inserts still run; an insert error goes to the
                        // per-line catch below, after count was reset.
                        count = 0;  // Reseta o contador
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        insertStmt.executeBatch();
                        pendentes.clear();
                        logger.info("EventPrc(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException e) {
                    // The run is marked failed and the loop goes on. An error raised before
                    // addBatch leaves this line unqueued and uncounted, while an error from the
                    // insert flush comes after the line was already queued.
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
            }
            // Flushes the remainder. An update error is logged here and the inserts still run;
            // an insert error is handled by the outer catch. Either way the file is kept.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                insertStmt.executeBatch();
                // This progress line is logged only when the final insert batch succeeds.
                logger.info("EventPrc(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (SQLException | IOException ex) {
            // Catches failures to open the file, to get the connection or statements, to read
            // lines, to run the last insert batch, and to close any resource.
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // Runs on every path out of the try. A delete that fails leaves no log line.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            String linha = null;
            campos = null;

            // Both counts rise when a row is queued, so they include rows in batches that later
            // failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventPrc");
        }
    }

    /**
     * Each listed key that the SELECT finds is removed with a DELETE. Only the first six fields
     * are parsed; a bad line is logged and skipped without marking failure. An IOException opening
     * or reading the file reaches the caller.
     */
    @SuppressWarnings({"CallToThreadDumpStack", "SleepWhileInLoop", "SleepWhileHoldingLock", "UseSpecificCatch", "TooBroadCatch", "ConvertToTryWithResources"})
    public void deletarEventPrc(String FILENAME) throws IOException {

        // Counts DELETE statements that ran, not rows removed.
        int atualizados = 0;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // One plain Statement is reused for every SELECT; running a new query on it closes
                // the previous ResultSet.
                Statement stm = connection.createStatement();
                String[] campos = null;
                String linha;
                while ((linha = reader.readLine()) != null) {

                    // Uses the same separator and split rule as salvarEventPrc; fields after the
                    // sixth are not read.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int recnum, codigo_escola, ano, codigo_evento, numero_do_plano, prestacao;
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        codigo_evento = Integer.parseInt(campos[3]);
                        numero_do_plano = Integer.parseInt(campos[4]);
                        prestacao = Integer.parseInt(campos[5]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // The parsed integers are joined into the SQL text. For example, fields 1, 12,
                    // 3, 40, 2, 5 end the query with "numero_do_plano=2 AND prestacao=5".
                    String cmd = "SELECT recnum from eventprc WHERE  codigo_escola =" + codigo_escola
                            + " AND ano=" + ano
                            + " AND codigo_evento=" + codigo_evento
                            + " AND numero_do_plano=" + numero_do_plano
                            + " AND prestacao=" + prestacao;

                    // An SQLException here ends the whole loop through the catch below, so the
                    // remaining lines are skipped and the file is kept.
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {

                        // This deletes every row with the five-part key, not only the one the
                        // SELECT returned.
                        String queryDelete = "DELETE from eventprc WHERE  codigo_escola =" + codigo_escola
                                + " AND ano=" + ano
                                + " AND codigo_evento=" + codigo_evento
                                + " AND numero_do_plano=" + numero_do_plano
                                + " AND prestacao=" + prestacao;

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

                            pstmt.execute();
                            atualizados++;

                            logger.info(" Escola:" + codigo_escola + " Ano:" + ano
                                    + " Evento:" + codigo_evento + " Plano:" + numero_do_plano
                                    + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed DELETE keeps the file, but the next line is still
                            // processed.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        // Reached after SQL errors, which are caught above, but then the file is kept. An
        // IOException skips it.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Only writes a log line; there is no state to release.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventPrc.");
    }

}
