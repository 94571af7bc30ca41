/*
 * Loads and deletes acessos rows from "},{"-delimited text files over a connection from
 * ConexaoPropertiesHikari. salvarAcessos looks up each user code and structure pair and either
 * queues an UPDATE of the changeable columns or queues an INSERT. It sends both batches every
 * BATCH_SIZE lines and at the end, and a set of keys waiting for insert forces an earlier insert
 * send when a key repeats. deletarAcessos queues a DELETE for each user code that has rows and
 * sends the batch at the same interval. Each method keeps the input file after a logged read or
 * SQL failure and deletes it in finally otherwise.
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
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Gerenciamento de acessos */
public class Acessos implements AutoCloseable {

    static final Logger logger = LoggerFactory.getLogger(Acessos.class);

    /**
     * Number of lines after which queued statements are sent in both methods.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Upserts access rows keyed on user code plus structure. On an existing row only recnum,
     * nivel, permissao and seguranca change. A line needs six "},{" fields, the first two parsed
     * as integers; bad lines are logged and skipped. The file is deleted in finally, except when it
     * could not be opened or read, a lookup failed or a batch failed, which keep it.
     */
    public void salvarAcessos(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAcessos");

        // These totals count rows queued, not rows the database confirmed, so rows from a failed
        // batch are still included.
        int atualizados = 0;
        int novos = 0;
        int count = 0;

        String[] campos = null;
        // Keys of the rows in the current insert batch. It is emptied whenever that batch is sent
        // or cleared.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT * FROM acessos WHERE  codigo_usuario=? AND estrutura=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE acessos SET recnum=?, nivel=?, permissao=?, seguranca=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO acessos (recnum, codigo_usuario, estrutura, nivel, permissao, seguranca) VALUES (?,?,?,?,?,?)")) {

            String linha;
            falhou = false;
            while ((linha = reader.readLine()) != null) {

                int recnum;
                int codigo_usuario;
                String estrutura;
                String nivel;
                String permissao;
                String seguranca;

                try {
                    // The literal separator "},{" is quoted with \Q and \E. The limit of -1 keeps
                    // a trailing empty field, so a line ending in "},{" still yields six fields.
                    campos = linha.split("\\Q},{\\E", -1);
                    int i = 0;

                    // recnum and codigo_usuario must be integers; the other four fields stay as
                    // raw text. Fields after the sixth are ignored.
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_usuario = Integer.parseInt(campos[i++]);
                    estrutura = campos[i++];
                    nivel = campos[i++];
                    permissao = campos[i++];
                    seguranca = campos[i++];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Bad lines do not set falhou, so a file in which every line fails to parse is
                    // still deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // estrutura comes from splitting on "},{", so it cannot contain that separator and
                // two different pairs never build the same key. Example: user 20 with structure
                // ABC gives "20},{ABC".
                String chave = codigo_usuario + "},{" + estrutura;
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException ex) {
                        logger.error("Erro ao executar batch de INSERT: ", ex);
                        // Unlike the flushes below, this path sends no webhook; it only clears the
                        // batch and keeps the file.
                        falhou = true;
                        try {
                            insertStmt.clearBatch();
                        } catch (SQLException clearEx) {
                            logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                        }
                    }
                    // Emptied even after a failure, because the cleared batch no longer holds
                    // those inserts.
                    pendentes.clear();
                }

                // These setters are outside the per-line try. A SQLException here goes to the
                // outer catch, which ends the whole method and keeps the file.
                selectStmt.setInt(1, codigo_usuario);
                selectStmt.setString(2, estrutura);

                try (ResultSet res = selectStmt.executeQuery()) {
                    // Queued inserts are flushed before a repeated user and structure is looked
                    // up, so this SELECT sees the earlier insert.
                    if (res.next()) {

                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, nivel);
                        updateStmt.setString(i++, permissao);
                        updateStmt.setString(i++, seguranca);
                        // The first column returned by SELECT * becomes the WHERE id=? value.
                        // codigo_usuario and estrutura are not rewritten, since they are the
                        // lookup key.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_usuario);
                        insertStmt.setString(i++, estrutura);
                        insertStmt.setString(i++, nivel);
                        insertStmt.setString(i++, permissao);
                        insertStmt.setString(i++, seguranca);
                        insertStmt.addBatch();
                        // Recording the key makes a later line with the same user and structure
                        // send these inserts before its own lookup.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Only lines that got an UPDATE or an INSERT queued advance count. A line
                    // whose lookup throws does not.
                    if (++count == BATCH_SIZE) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            falhou = true;
                            try {
                                updateStmt.clearBatch();
                                // Sent only if clearBatch succeeds, because both calls share the
                                // try. It reports the message under the table name.
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("acessos", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de UPDATE: ", clearEx);
                            }
                        }

                        // Runs even when the UPDATE batch failed; the two sends are independent.
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            falhou = true;
                            try {
                                insertStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("acessos", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        pendentes.clear();
                        count = 0;
                        logger.info("Acesso(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Only this line is lost; the loop continues, but the file is kept for another
                    // import.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // A nonzero count means lines were queued after the last full flush; this sends that
            // remainder.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    falhou = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("acessos", ex.getMessage());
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
                        webhook.analytics("acessos", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("Acesso(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (IOException | SQLException ex) {
            // Covers failures to open or read the file, get the connection, prepare the
            // statements, bind the lookup parameters, or close those resources.
            logger.error("Erro durante a operação de salvarAcessos: ", ex);
            falhou = true;
            return;
        } finally {
            // Runs after the return above too; falhou is set there, so the file stays.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete())
                logger.info("{} foi deletado!", fileTxt.getName());

            // Limpando variáveis
            String linha = null;
            campos = null;
            // Logged on every exit, early returns included.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAcessos");
        }
    }

    /**
     * Removes all access rows for the user code in the first field, whatever the structure; other
     * fields are ignored. A line without "},{" still works, because split returns the whole line
     * as its first element. The file is deleted in finally except when it could not be opened or
     * read, a lookup failed or a batch failed, which keep it.
     */
    public void deletarAcessos(String FILENAME) throws IOException {
        logger.info("Iniciando deletarAcessos");

        // Counts user codes queued for deletion; a user with several rows is counted once per
        // line.
        int excluido = 0;
        // Counts lines that were looked up, including users with no rows, so a send may carry
        // fewer than BATCH_SIZE deletes.
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        final int batchsize = BATCH_SIZE;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection
                        .prepareStatement("SELECT codigo_usuario FROM acessos WHERE  codigo_usuario=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM acessos  WHERE codigo_usuario=?")) {

            String linha;
            falhou = false;
            while ((linha = reader.readLine()) != null) {

                int codigo_usuario;

                try {
                    campos = linha.split("\\Q},{\\E", -1);
                    // Only the first field is read. For example, "20},{ABC},{N" and a bare "20"
                    // both give user 20.
                    codigo_usuario = Integer.parseInt(campos[0]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, codigo_usuario);

                try (ResultSet res = selectStmt.executeQuery()) {
                    // A user listed twice within one batch is queued twice, because the first
                    // DELETE has not run yet. The second DELETE then matches nothing.
                    if (res.next()) {

                        deleteStmt.setInt(1, codigo_usuario);
                        // The DELETE removes every row of this user, whatever its structure.
                        deleteStmt.addBatch();
                        excluido++;

                    }

                    if (++count == batchsize) {
                        try {
                            deleteStmt.executeBatch();

                        } catch (SQLException sqlEx) {
                            // The failure is logged, the batch is cleared and the file is kept; no
                            // webhook is sent.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                            try {
                                deleteStmt.clearBatch();
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch: ", clearEx);
                            }
                        }
                        // count restarts here even after a failed send; the cleared deletes are
                        // not retried in this run.
                        count = 0;
                        logger.info("Acesso(s): {} excluido.", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Sends the deletes queued after the last full send. A failure here only logs and
            // keeps the file.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("Acesso(s):  {} excluido", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Covers failures to open or read the file, get the connection, prepare the
            // statements, or close them. The finally then keeps the file.
            logger.error("Erro durante a operação de salvarAcesso: ", ex);
            falhou = true;
            return;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete())
                logger.info("{} foi deletado!", fileTxt.getName());

            // Limpando variáveis
            String linha = null;
            campos = null;
            logger.info("Finalizando deletarAcessos");
        }
    }

    @Override
    public void close() {
        // Only logs; each method opens and closes its own resources.
        logger.info("Recursos liberados em Acessos.");
    }
}
