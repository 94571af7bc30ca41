/*
 * Updates a table from a text file of recnum, id and texto lines, and deletes rows named in a file
 * of recnum and id lines. salvarDefalt selects the row by recnum and id and skips the line when
 * the row's columns after the first, joined with "},{", equal the line. Otherwise it queues an
 * update for a found row or an insert for a new one. After a failed batch it logs the error,
 * clears the batch and sends the message through WebhookService.analytics under "defalt". Both
 * methods delete the input file in their finally block whatever happened, so a failed run leaves
 * no file to retry from.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Defalt implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Defalt.class);
    /**
     * Shared by both methods: the number of counted lines after which the queued statements are
     * executed.
     */
    private static final int BATCH_SIZE = 118;

    public void salvarDefalt(String FILENAME) throws IOException {
        logger.info("Iniciando salvarDefalt");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        String linha = null;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();

             PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM nome_tabela WHERE recnum=? AND id=?");
             PreparedStatement updateStmt = connection.prepareStatement("");
             PreparedStatement insertStmt = connection.prepareStatement("")) {

            while ((linha = reader.readLine()) != null) {
                int recnum;
                int id;
                String texto;
                try {
                    // Divide a linha em campos separados
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Associa os valores dos campos aos atributos
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    id = Integer.parseInt(campos[i++]);
                    // Only the first three fields are read. A line with fewer is logged and
                    // skipped, and any later fields are ignored.
                    texto = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                    continue;
                }

                // Prepara a consulta SELECT
                int j = 1;
                // Binding happens outside the inner try, so an SQLException here goes to the outer
                // catch and ends the whole read.
                selectStmt.setInt(j++, recnum);
                selectStmt.setInt(j++, id);

                try {
                    // Executa a consulta SELECT dentro de um try-with-resources
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // Only the first returned row is compared and updated.
                        if (res.next()) {
                            // Registro encontrado
                            ResultSetMetaData metaData = res.getMetaData();

                            // Verificando se o conteúdo da linha é igual ao que está no banco
                            StringBuilder result = new StringBuilder();
                            // Column 1 is left out because its value is bound separately as the
                            // update's last parameter. Each column is followed by the separator,
                            // and a NULL column appends the text "null". Example: if columns 2 and
                            // 3 hold 5 and abc, the result is "5},{abc},{".
                            for (int i = 2; i <= metaData.getColumnCount(); i++) {
                                result.append(res.getString(i)).append("},{");
                            }

                            // The line equals this only when it has the same values in the same
                            // order and also ends with the separator. The continue still closes
                            // the result set through try-with-resources, but it skips count++, so
                            // unchanged lines do not advance the batch counter.
                            if (result.toString().equals(linha)) {
                                // Não há necessidade de atualizar
                                continue;
                            }

                            // Prepara o statement UPDATE
                            int i = 1;
                            // The parameters in order are recnum, id, texto, id again, and then
                            // column 1 of the found row.
                            updateStmt.setInt(i++, recnum);
                            updateStmt.setInt(i++, id);
                            updateStmt.setString(i++, texto);
                            updateStmt.setInt(i++, id);
                            updateStmt.setInt(i++, res.getInt(1));
                            updateStmt.addBatch();
                            atualizados++;
                        } else {
                            // Prepara o statement INSERT
                            int i = 1;
                            // The insert takes three parameters: recnum, id and texto.
                            insertStmt.setInt(i++, recnum);
                            insertStmt.setInt(i++, id);
                            insertStmt.setString(i++, texto);
                            insertStmt.addBatch();
                            novos++;
                        }
                        // Each counted line queued exactly one statement, so the update and insert
                        // batches together hold BATCH_SIZE statements when they run.
                        count++;
                        if (count == BATCH_SIZE) {
                            try {
                                updateStmt.executeBatch();
                            } catch (SQLException ex) {
                                logger.error("Erro ao executar batch de UPDATE: ", ex);
                                try {
                                    // Discards the failed batch so its statements are not sent
                                    // again with the next batch. The webhook call follows in the
                                    // same try, so it is skipped if clearBatch itself throws.
                                    updateStmt.clearBatch();
                                    WebhookService webhookService = new WebhookService();
                                    webhookService.analytics("defalt", ex.getMessage());
                                } catch (SQLException clearEx) {
                                    logger.warn("Erro ao limpar batch de UPDATE: ", clearEx);
                                }
                            }
                            try {
                                // Runs whether or not the update batch failed.
                                insertStmt.executeBatch();
                            } catch (SQLException ex) {
                                logger.error("Erro ao executar batch de INSERT: ", ex);
                                try {
                                    insertStmt.clearBatch();
                                    WebhookService webhookService = new WebhookService();
                                    webhookService.analytics("defalt", ex.getMessage());
                                } catch (SQLException clearEx) {
                                    logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                                }
                            }
                            count = 0;
                            logger.info("Defalt(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    }
                } catch (SQLException sqlEx) {
                    // Errors from the SELECT or from queuing a statement are logged and the next
                    // line is read. They are not reported to the webhook.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                }
            }

            // Flushes the statements left after the last full batch, with the same
            // clear-and-report handling.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhookService = new WebhookService();
                        webhookService.analytics("defalt", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais UPDATE: ", clearEx);
                    }
                }
                try {
                    insertStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais INSERT: ", ex);
                    try {
                        insertStmt.clearBatch();
                        WebhookService webhookService = new WebhookService();
                        webhookService.analytics("defalt", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("Defalt(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (IOException | SQLException ex) {
            // Errors from opening the file or connection, preparing statements, binding the select
            // parameters or closing resources end up here. The file is still deleted below.
            logger.error("Erro durante a operação de salvarDefalt: ", ex);
        } finally {
            File fileTxt = new File(FILENAME);
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            // Limpar variáveis e liberar recursos
            linha = null;
            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarDefalt");
        }
    }

    /**
     * Reads recnum and id from each line, checks with a SELECT that a row exists, and queues a
     * DELETE by the same two values. Only SQLException is caught, so an IOException from reading
     * reaches the caller, after the finally block has already deleted the file.
     */
    public void deletarDefalt(String FILENAME) throws IOException {
        int excluido = 0;
        int count = 0;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();

             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM nome_tabela WHERE recnum=? AND id=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM nome_tabela WHERE recnum=? AND id=?")) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum;
                int id;
                try {
                    // Divide a linha em campos separados
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Associa os valores dos campos aos atributos
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    id = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                    continue;
                }

                selectStmt.setInt(1, recnum);
                selectStmt.setInt(2, id);

                // Executa a consulta SELECT dentro de um try-with-resources
                try (ResultSet res = selectStmt.executeQuery()) {
                    if (res.next()) {
                        // Registro encontrado
                        int i = 1;
                        // The delete matches on recnum and id directly rather than on a selected
                        // key, so it removes every row with that pair.
                        deleteStmt.setInt(i++, recnum);
                        deleteStmt.setInt(i++, id);
                        deleteStmt.addBatch();
                        excluido++;
                    }

                    // Lines with no matching row are counted too, so a batch may hold fewer than
                    // BATCH_SIZE deletes.
                    count++;
                    if (count == BATCH_SIZE) {
                        try {
                            // A failed delete batch is only logged. It is not cleared or reported
                            // to the webhook.
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                        }
                        count = 0;
                        logger.info("Defalt(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                }
            }

            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("Defalt(s): {} excluídos", excluido);
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais: ", ex);
                }
            }

        } catch (SQLException ex) {
            logger.error("Erro durante a operação de deleteDefalt: ", ex);
        } finally {
            File fileTxt = new File(FILENAME);
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteDefalt");
        }
    }

    /**
     * The class holds no resources of its own. Closing only writes a log entry, so using it in
     * try-with-resources releases nothing else.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Defalt.");
    }


}
