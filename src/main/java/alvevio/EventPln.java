/*
 * Synchronises the eventpln table with a text file whose fields are separated by the literal
 * "},{". salvarEventPln inserts new rows and updates changed ones, and deletarEventPln deletes the
 * rows whose keys the file lists. A row is identified by codigo_escola, ano, codigo_evento and
 * numero_do_plano, and a SELECT on that key runs before each write. Writes are queued in JDBC
 * batches and sent every BATCH_SIZE queued rows and once at the end; a set of pending insert keys
 * forces an early insert flush when a key repeats. Both methods read the file as ISO-8859-1, take
 * a connection from ConexaoPropertiesHikari, and remove the file only when no error was recorded.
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
 * There are no instance fields, so calls do not depend on each other. Each call opens its own
 * reader and connection.
 */
public class EventPln implements AutoCloseable {

    final static org.slf4j.Logger logger = LoggerFactory.getLogger(EventPln.class);
    /**
     * Queued updates and inserts count together toward this limit. For example, 250 queued rows
     * give full flushes at the 118th and 236th rows and leave 14 for the final block.
     */
    final static int BATCH_SIZE = 118;

    /**
     * For each line, parses 31 fields and looks up the key. It then skips the line as unchanged,
     * queues an UPDATE by id, or queues an INSERT. Errors opening, reading or closing the file are
     * caught below, so no IOException reaches the caller. Only SQL failures mark the run as
     * failed.
     */
    @SuppressWarnings({"CallToThreadDumpStack", "SleepWhileInLoop", "SleepWhileHoldingLock", "UseSpecificCatch", "BroadCatchBlock", "ConvertToTryWithResources", "TooBroadCatch"})
    public void salvarEventPln(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventPln");
        int atualizados = 0;
        int novos = 0;

        // Rows queued since the last full flush. Lines skipped as malformed or unchanged do not
        // add to it, and an early insert flush for a repeated key does not reset it.
        int count = 0;
        int batchsize = BATCH_SIZE;
        String[] campos = null;
        // Kept outside the loop so the finally block can close the last result. Running selectStmt
        // again on the next line replaces it.
        ResultSet res = null;
        // Keys of rows queued on insertStmt but not yet sent, in the form
        // "school,year,event,plan", for example "12,3,40,2". The set is cleared every time the
        // insert batch runs.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // Resources close in reverse order: the statements first, then the connection, then the
        // reader. The INSERT column list follows the order of the parsed fields, and the UPDATE
        // sets the same 31 columns and matches by id.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT * from eventpln WHERE codigo_escola=? AND ano=? AND codigo_evento=? AND numero_do_plano=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE eventpln SET recnum=?, codigo_escola=?, ano=?, codigo_evento=?, numero_do_plano=?, data_prestacao1=?, qtd_prestacoes=?, descricao=?, jan=?, fev=?, mar=?, abr=?, mai=?, jun=?, jul=?, ago=?, `set`=?, `out`=?, nov=?, dez=?, max_prestacoes=?, anuidade_manha=?, anuidade_tarde=?, anuidade_noite=?, anuidade_4=?, anuidade_5=?, anuidade_6=?, anuidade_7=?, anuidade_8=?, data_validade=?, dat_ins_evt_web=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO eventpln (recnum, codigo_escola, ano, codigo_evento, numero_do_plano, data_prestacao1, qtd_prestacoes, descricao, jan, fev, mar, abr, mai, jun, jul, ago, `set`, `out`, nov, dez, max_prestacoes, anuidade_manha, anuidade_tarde, anuidade_noite, anuidade_4, anuidade_5, anuidade_6, anuidade_7, anuidade_8, data_validade, dat_ins_evt_web) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?,?)")) {
            // From here on, falhou turns true only when an SQL step fails.
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum;
                int codigo_escola;
                int ano;
                int codigo_evento;
                int numero_do_plano;
                String data_prestacao1;
                int qtd_prestacoes;
                String descricao;
                String jan;
                String fev;
                String mar;
                String abr;
                String mai;
                String jun;
                String jul;
                String ago;
                String set;
                String out;
                String nov;
                String dez;
                int max_prestacoes;
                String anuidade_manha;
                String anuidade_tarde;
                String anuidade_noite;
                String anuidade_4;
                String anuidade_5;
                String anuidade_6;
                String anuidade_7;
                String anuidade_8;
                String data_validade;
                String dat_ins_evt_web;

                try {
                    // Pattern.quote makes the braces and the comma literal. The limit -1 keeps
                    // trailing empty strings, so a line that ends with the separator still yields
                    // an empty last field. Fields after the 31st are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // i walks the fields in file order. Fewer than 31 fields throw
                    // ArrayIndexOutOfBoundsException, and non-digits in any of the seven integer
                    // positions throw NumberFormatException.
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    codigo_evento = Integer.parseInt(campos[i++]);
                    numero_do_plano = Integer.parseInt(campos[i++]);
                    data_prestacao1 = campos[i++];
                    qtd_prestacoes = Integer.parseInt(campos[i++]);
                    descricao = campos[i++];
                    jan = campos[i++];
                    fev = campos[i++];
                    mar = campos[i++];
                    abr = campos[i++];
                    mai = campos[i++];
                    jun = campos[i++];
                    jul = campos[i++];
                    ago = campos[i++];
                    set = campos[i++];
                    out = campos[i++];
                    nov = campos[i++];
                    dez = campos[i++];
                    max_prestacoes = Integer.parseInt(campos[i++]);
                    anuidade_manha = campos[i++];
                    anuidade_tarde = campos[i++];
                    anuidade_noite = campos[i++];
                    anuidade_4 = campos[i++];
                    anuidade_5 = campos[i++];
                    anuidade_6 = campos[i++];
                    anuidade_7 = campos[i++];
                    anuidade_8 = campos[i++];
                    data_validade = campos[i++];
                    dat_ins_evt_web = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A bad line is only logged. It does not set falhou, so the file can still be
                    // deleted at the end.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Continua para a próxima iteração
                }

                // Only selectStmt is bound here, so running the insert batch just below leaves
                // these four parameters in place.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, codigo_evento);
                selectStmt.setInt(4, numero_do_plano);
                // Queued inserts are not seen by the SELECT, so a key already queued for insert
                // flushes the pending inserts first.
                String chave = codigo_escola + "," + ano + "," + codigo_evento + "," + numero_do_plano;
                if (pendentes.contains(chave)) {
                    try {
                        // If the early flush fails, the run is marked failed, but the keys are
                        // still cleared and this line still goes on to its SELECT.
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                    }
                    pendentes.clear();
                }

                try {
                    // Only the first matching row is used; any further rows with the same key are
                    // ignored.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();

                        // Columns from the second one on are joined, each followed by "},{", and
                        // compared with the raw line. The first column is left out of the string
                        // and is bound to WHERE id=? further down.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // When mesmaLinha returns true, nothing is queued and count does not
                        // advance.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue;
                        }

                        // The parameter order must match the SET list: the 31 data columns take
                        // positions 1 to 31, and the id takes position 32.
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ano);
                        updateStmt.setInt(i++, codigo_evento);
                        updateStmt.setInt(i++, numero_do_plano);
                        // A date field that is ten spaces, the text "null" or empty is bound as
                        // SQL NULL of type DATE. Any other text is bound unchanged as a string.
                        // The same rule is applied to data_validade and dat_ins_evt_web below.
                        if (data_prestacao1.equals("          ") || data_prestacao1.equals("null") || data_prestacao1.isEmpty()) {
                            updateStmt.setNull(i++, Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_prestacao1);
                        }
                        updateStmt.setInt(i++, qtd_prestacoes);
                        updateStmt.setString(i++, descricao);
                        updateStmt.setString(i++, jan);
                        updateStmt.setString(i++, fev);
                        updateStmt.setString(i++, mar);
                        updateStmt.setString(i++, abr);
                        updateStmt.setString(i++, mai);
                        updateStmt.setString(i++, jun);
                        updateStmt.setString(i++, jul);
                        updateStmt.setString(i++, ago);
                        updateStmt.setString(i++, set);
                        updateStmt.setString(i++, out);
                        updateStmt.setString(i++, nov);
                        updateStmt.setString(i++, dez);
                        updateStmt.setInt(i++, max_prestacoes);
                        updateStmt.setString(i++, anuidade_manha);
                        updateStmt.setString(i++, anuidade_tarde);
                        updateStmt.setString(i++, anuidade_noite);
                        updateStmt.setString(i++, anuidade_4);
                        updateStmt.setString(i++, anuidade_5);
                        updateStmt.setString(i++, anuidade_6);
                        updateStmt.setString(i++, anuidade_7);
                        updateStmt.setString(i++, anuidade_8);
                        if (data_validade.equals("          ") || data_validade.equals("null") || data_validade.isEmpty()) {
                            updateStmt.setNull(i++, Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_validade);
                        }
                        if (dat_ins_evt_web.equals("          ") || dat_ins_evt_web.equals("null") || dat_ins_evt_web.isEmpty()) {
                            updateStmt.setNull(i++, Types.DATE);
                        } else {
                            updateStmt.setString(i++, dat_ins_evt_web);
                        }
                        // The id is the value in column 1 of the row the SELECT found.
                        updateStmt.setInt(i++, res.getInt(1));

                        // The row is only queued here; it reaches the table at the next flush of
                        // updateStmt.
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // The same 31 parameters are bound in the same order as in the UPDATE,
                        // without the id.
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, codigo_evento);
                        insertStmt.setInt(i++, numero_do_plano);
                        if (data_prestacao1.equals("          ") || data_prestacao1.equals("null") || data_prestacao1.isEmpty()) {
                            insertStmt.setNull(i++, Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_prestacao1);
                        }
                        insertStmt.setInt(i++, qtd_prestacoes);
                        insertStmt.setString(i++, descricao);
                        insertStmt.setString(i++, jan);
                        insertStmt.setString(i++, fev);
                        insertStmt.setString(i++, mar);
                        insertStmt.setString(i++, abr);
                        insertStmt.setString(i++, mai);
                        insertStmt.setString(i++, jun);
                        insertStmt.setString(i++, jul);
                        insertStmt.setString(i++, ago);
                        insertStmt.setString(i++, set);
                        insertStmt.setString(i++, out);
                        insertStmt.setString(i++, nov);
                        insertStmt.setString(i++, dez);
                        insertStmt.setInt(i++, max_prestacoes);
                        insertStmt.setString(i++, anuidade_manha);
                        insertStmt.setString(i++, anuidade_tarde);
                        insertStmt.setString(i++, anuidade_noite);
                        insertStmt.setString(i++, anuidade_4);
                        insertStmt.setString(i++, anuidade_5);
                        insertStmt.setString(i++, anuidade_6);
                        insertStmt.setString(i++, anuidade_7);
                        insertStmt.setString(i++, anuidade_8);
                        if (data_validade.equals("          ") || data_validade.equals("null") || data_validade.isEmpty()) {
                            insertStmt.setNull(i++, Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_validade);
                        }
                        if (dat_ins_evt_web.equals("          ") || dat_ins_evt_web.equals("null") || dat_ins_evt_web.isEmpty()) {
                            insertStmt.setNull(i++, Types.DATE);
                        } else {
                            insertStmt.setString(i++, dat_ins_evt_web);
                        }

                        insertStmt.addBatch();
                        // Recording the key lets a later line with the same key trigger the early
                        // insert flush above.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Executar o batch a cada BATCH_SIZE registros
                    if (++count == batchsize) {
                        // Updates are sent before inserts. Each batch has its own catch, so a
                        // failed update batch still lets the inserts run, and count and pendentes
                        // are reset even after a failure.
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
                        count = 0;  // Reseta o contador
                        pendentes.clear();
                        logger.info("EventPln(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException e) {
                    // The run is marked failed and the loop moves on to the next line. Every SQL
                    // call that can land here comes before ++count, so this line is neither queued
                    // nor counted.
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                    System.err.println(updateStmt);
                }
            }

            // Sends whatever was queued after the last full flush. When count is 0, both batches
            // were just sent, so nothing is pending.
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
                    logger.info("EventPln(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (SQLException | IOException ex) {
            // Catches failures to open the file, to get the connection or statements, to read
            // lines, and to close any resource.
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // Only the last ResultSet is closed here. Each earlier one was replaced when
            // selectStmt ran again.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Runs even after an error, but the input file is removed only when nothing failed. A
            // failed delete is silent.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            String linha = null;

            campos = null;
            // Both counts rise as soon as a row is queued, so rows in a batch that later failed
            // are still counted.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventPln");
        }
    }

    /**
     * Each listed key that the SELECT finds is removed with a DELETE. Only the first five fields
     * are parsed; a short line or a non-integer in them is logged and skipped without marking
     * failure. atualizados counts the DELETE statements that ran.
     */
    @SuppressWarnings({"CallToThreadDumpStack", "SleepWhileInLoop", "SleepWhileHoldingLock", "UseSpecificCatch", "BroadCatchBlock", "ConvertToTryWithResources"})
    public void deletarEventPln(String FILENAME) throws IOException {

        int atualizados = 0;
        // This starts false, unlike the load method, because an SQL error in getting the
        // connection is caught below and sets it.
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // One plain Statement is reused for every SELECT. Running a new query on it closes
                // the previous ResultSet.
                Statement stm = connection.createStatement();
                String[] campos = null;
                String linha;
                while ((linha = reader.readLine()) != null) {

                    // Uses the same separator and the same split rule as salvarEventPln; fields
                    // after the fifth are not read.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int recnum, codigo_escola, ano, codigo_evento, numero_do_plano;
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        codigo_evento = Integer.parseInt(campos[3]);
                        numero_do_plano = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // The parsed integers are joined into the SQL text as decimal numbers. For
                    // example, fields 1, 12, 3, 40, 2 give "WHERE  codigo_escola =12 AND ano=3 AND
                    // codigo_evento=40 AND numero_do_plano=2".
                    String cmd = "SELECT recnum from eventpln WHERE  codigo_escola =" + codigo_escola
                            + " AND ano=" + ano
                            + " AND codigo_evento=" + codigo_evento
                            + " AND numero_do_plano=" + numero_do_plano;

                    // An SQLException here has no catch inside the loop. It leaves the loop
                    // through the catch below, so the remaining lines are not processed and the
                    // file is kept.
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {

                        // This deletes every row with the key, not only the one the SELECT
                        // returned.
                        String queryDelete = "DELETE from eventpln WHERE  codigo_escola =" + codigo_escola
                                + " AND ano=" + ano
                                + " AND codigo_evento=" + codigo_evento
                                + " AND numero_do_plano=" + numero_do_plano;

                        try (PreparedStatement deleteStmt = connection.prepareStatement(queryDelete)) {
                            deleteStmt.execute();

                            // Counts DELETE statements that ran, not rows removed.
                            atualizados++;

                            logger.info(" Escola:" + codigo_escola + " Ano:" + ano
                                    + " Evento:" + codigo_evento + " Plano:" + numero_do_plano
                                    + " excluída");

                            deleteStmt.close();
                        } catch (SQLException e) {
                            // A failed DELETE keeps the file, but the loop still goes on to the
                            // next line.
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
        // Reached after a connection or SQL error too, since those are caught above, but then the
        // file is kept. An error opening or reading the file propagates and skips this.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Only writes a log line. There is no state to release, so using this class in
     * try-with-resources adds just that message.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventPln.");
    }

}
