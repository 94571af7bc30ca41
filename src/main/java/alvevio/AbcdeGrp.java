/*
 * Loads a '},{'-delimited ISO-8859-1 text file into the abcdegrp table, keyed on grupo_gabarito,
 * either upserting or deleting. salvarAbcdeGrp parses recnum, grupo_gabarito and texto from each
 * line into instance fields and looks the key up. It skips unchanged rows and queues updates by id
 * and inserts in two batches, which run every 118 queued changes and once more after the loop. A
 * key already queued for insert forces an early insert flush. deletarAbcdeGrp reads the key from
 * each line and deletes the matching rows.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.StringUtils;

public class AbcdeGrp implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(AbcdeGrp.class);

    /**
     * These fields hold the values of the line being processed. Both methods overwrite them on
     * every line, so concurrent calls on one instance would mix their values.
     */
    private int recnum;
    private int grupo_gabarito;
    private String texto;

    /**
     * Inserts or updates one row per line, matched on grupo_gabarito. Lines equal to the stored
     * row are skipped. The file is kept when a lookup or a batch fails, or when the load fails with
     * an I/O or connection error, which is rethrown as an IOException.
     */
    public void salvarAbcdeGrp(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAbcdeGrp");

        int atualizados = 0, novos = 0;
        int count = 0;
        // Counts queued updates and inserts together. With 250 changed lines, both batches run at
        // the 118th and the 236th change, and the last 14 go out after the loop.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys queued in insertStmt but not yet executed, emptied whenever the insert batch runs
        // or is dropped.
        Set<Integer> chavesNovas = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM abcdegrp WHERE grupo_gabarito=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE abcdegrp SET recnum=?, grupo_gabarito=?, texto=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO abcdegrp (recnum, grupo_gabarito, texto) VALUES (?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Limit -1 keeps a trailing empty field, so '3},{7},{' gives an empty texto
                    // instead of an index error.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    grupo_gabarito = Integer.parseInt(campos[i++]);
                    // Only the third field is stored as texto. Text after a further separator is
                    // not written, though the whole line is still what gets compared with the
                    // stored row.
                    texto = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A parse failure skips the line without setting falhou, so bad lines alone do
                    // not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Use selectStmt para verificar se o registro existe
                selectStmt.setInt(1, grupo_gabarito);

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    if (chavesNovas.contains(grupo_gabarito)) {
                        try {
                            // As in the periodic flush, the set is emptied even when this batch
                            // fails and is cleared. The lookup then finds no row, and the line is
                            // queued again for insert.
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            falhou = true;
                            try {
                                insertStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdegrp",ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        chavesNovas.clear();
                    }
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        // Skips column 1, whose value becomes the UPDATE's id. A stored row with
                        // recnum 3, grupo_gabarito 7 and texto 'abc' becomes '3},{7},{abc},{',
                        // which mesmaLinha then compares with the raw line.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue;
                        }

                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, grupo_gabarito);
                        updateStmt.setString(i++, texto);
                        // Column 1 of the matched row fills the WHERE id parameter, so only that
                        // row is rewritten.
                        updateStmt.setInt(i++, res.getInt(1));

                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, grupo_gabarito);
                        insertStmt.setString(i++, texto);

                        insertStmt.addBatch();
                        // Lets a later line with the same grupo_gabarito in this batch force the
                        // early insert flush above.
                        chavesNovas.add(grupo_gabarito);
                        novos++;
                    }

                    // Fires on the 118th queued change. Updates run before inserts, and each batch
                    // has its own try.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            falhou = true;
                            try {
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdegrp",ex.getMessage());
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
                                webhook.analytics("abcdegrp",ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        // Reset after both attempts, whether they succeeded or not.
                        count = 0;
                        chavesNovas.clear();
                        logger.info("AbcdeGrp(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A per-line SQL error is logged with its line and keeps the file, and the
                    // loop goes on.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closes this line's result even after continue or an error. res still points
                    // to it, and the outer finally closes it again, which is a no-op for a closed
                    // ResultSet under JDBC.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Skipped when nothing was queued since the last periodic flush.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    falhou = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("abcdegrp",ex.getMessage());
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
                        webhook.analytics("abcdegrp",ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("AbcdeGrp(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarAbcdeGrp: ", ex);
            falhou = true;
            // The finally block still runs before the exception leaves: it logs the totals and
            // keeps the file, because falhou is true.
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Runs on every path, including the rethrow above, and deletes the file only when no
            // failure was recorded.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAbcdeGrp");
        }
    }

    /**
     * Removes all rows whose grupo_gabarito equals the second field of each line. The first two
     * fields must parse as integers. A bad line is logged and skipped, and a database error is
     * logged and keeps the file.
     */
    public void deletarAbcdeGrp(String FILENAME) throws IOException {
        logger.info("Iniciando deletarAbcdeGrp");
        String linha;
        int atualizados = 0;
        // Set only by a failed DELETE. A read error propagates as IOException and skips the
        // deletion at the end.
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // A plain Statement reused for every lookup; the query text is rebuilt on each
                // line from the parsed int.
                Statement stm = connection.createStatement();
                String[] campos = null;

                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                        // Writes the instance fields. recnum must parse, but only grupo_gabarito
                        // is used in the queries.
                        recnum = Integer.parseInt(campos[0]);
                        grupo_gabarito = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", exception.getMessage(), linha, exception);
                        continue;
                    }

                    // Because grupo_gabarito is an int, only its decimal digits are appended; 7
                    // gives 'SELECT recnum from abcdegrp WHERE grupo_gabarito =7'.
                    String cmd = "SELECT recnum from abcdegrp WHERE grupo_gabarito =" + grupo_gabarito;

                    ResultSet res = stm.executeQuery(cmd);
                    // Only the existence of a row matters. The DELETE then removes every row with
                    // that grupo_gabarito.
                    if (res.next()) {
                        String queryDelete = "DELETE from abcdegrp WHERE grupo_gabarito =" + grupo_gabarito;
                        // Has no parameters because the value is already in the text. The
                        // try-with-resources closes it after each line.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Definição:" + grupo_gabarito + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed DELETE keeps the file, and the loop continues with the next
                            // line.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }

                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Returning here skips the deletion step below without touching falhou. The reader
                // is still closed by its try-with-resources.
                return;
            }
        }

        // Reached only when the connection block ended normally and no IOException escaped.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
    
    
    @Override
    public void close() {
        // Only logs. Each method closes its own reader and connection, so close has nothing else
        // to release.
        logger.info("Recursos liberados em AbcdeGrp.");
    }
}
