/*
 * Mirrors text records into the abcdecab table over JDBC: salvarAbcdeCab upserts each record by
 * definicao, and deletarAbcdeCab removes the rows a record names. Each method opens its own
 * reader, a connection from ConexaoPropertiesHikari and its statements, so the two share no state
 * and may be called in any order; close only logs. Saving parses a line into eleven fields, looks
 * the key up with a prepared SELECT, and queues an UPDATE or an INSERT. Both batches are sent once
 * BATCH_SIZE lines are queued since the last send, and again after the last line. A local falhou
 * flag in each method decides whether the input file is deleted.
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
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and removes abcdecab rows from text files whose lines hold fields separated by the literal
 * "},{". Both methods delete their input file when they finish, and keep it after a
 * connection, read or database failure.
 */
public class AbcdeCab implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(AbcdeCab.class);
    /**
     * Counts queued lines, updates and inserts together, so 100 updates plus 18 inserts trigger a
     * send at the 118th queued line.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Upserts one row per line, keyed on definicao: a found id is updated, otherwise a row is
     * inserted. Lines that fail to parse are logged and skipped. IOException and SQLException from
     * opening or reading are logged here and not passed to the caller; the file is then kept.
     */
    public void salvarAbcdeCab(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAbcdeCab");
        // These totals grow when a statement is queued, not when its batch succeeds. The logged
        // numbers therefore include rows from a batch that later failed and was cleared.
        int atualizados = 0;
        int novos = 0;

        String linha;
        // Lines queued since the last send. Every send resets it to zero, including the early one
        // for a repeated definicao.
        int count = 0;
        String[] campos = null;
        // Declared outside the loop so that both finally blocks can reach the current result set.
        ResultSet res = null;
        // Holds the definicao values queued for INSERT since the last send. It detects a key that
        // appears twice before its INSERT has reached the table.
        Set<Integer> pendentes = new HashSet<>();
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        // Variáveis para os campos
        int recnum;
        int definicao;
        int codigo_escola;
        int ano;
        int grau_serie;
        String tipo_de_prova;
        int qtd_questoes;
        String tipo_gabarito;
        String coluna_sge;
        String met_calc_media;
        String texto;

        // Resources close in reverse order: the three statements, then the connection, then the
        // reader. The reader is opened first, so a missing file fails before any connection is
        // taken.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM abcdecab WHERE definicao=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE abcdecab SET recnum=?, definicao=?, codigo_escola=?, ano=?, grau_serie=?, tipo_de_prova=?, qtd_questoes=?, tipo_gabarito=?, coluna_sge=?, met_calc_media=?, texto=? WHERE id=?");

             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO abcdecab (recnum,definicao,codigo_escola,ano,grau_serie, tipo_de_prova,qtd_questoes,tipo_gabarito, coluna_sge, met_calc_media, texto) VALUES (?,?,?,?,?,?,?,?,?,?, ?)")
        ) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes the braces and comma literal instead of regex syntax.
                    // Limit -1 keeps trailing empty fields:
                    // "7},{12},{3},{2024},{5},{A},{40},{B},{C},{D},{" yields eleven pieces with an
                    // empty texto, not a missing index.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // Fields are read by position. Fewer than eleven pieces raise
                    // ArrayIndexOutOfBoundsException, and a non-numeric integer field raises
                    // NumberFormatException; both are caught below. Pieces after the eleventh are
                    // ignored.
                    recnum = Integer.parseInt(campos[i++]);
                    definicao = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    tipo_de_prova = campos[i++];
                    qtd_questoes = Integer.parseInt(campos[i++]);
                    tipo_gabarito = campos[i++];
                    coluna_sge = campos[i++];
                    met_calc_media = campos[i++];
                    texto = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A skipped line does not set falhou, so a file whose only problems are
                    // malformed lines is still deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Deve ser ignorado em caso de erro
                }

                // The lookup sees only rows already written, not rows still queued, so a definicao
                // already queued for insert flushes both batches first.
                selectStmt.setInt(1, definicao);

                try {
                    // Sending both batches here lets the SELECT below find the row inserted
                    // earlier, so the repeated definicao becomes an UPDATE and not a second
                    // INSERT. If either executeBatch throws, control jumps to the per-line catch,
                    // which sets falhou and drops this line.
                    if (pendentes.contains(definicao)) {
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, definicao);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ano);
                        updateStmt.setInt(i++, grau_serie);
                        updateStmt.setString(i++, tipo_de_prova);
                        updateStmt.setInt(i++, qtd_questoes);
                        updateStmt.setString(i++, tipo_gabarito);
                        updateStmt.setString(i++, coluna_sge);
                        updateStmt.setString(i++, met_calc_media);
                        updateStmt.setString(i++, texto);
                        // Slot 12 is the WHERE id placeholder. After the eleven SET values, i
                        // already equals 12.
                        updateStmt.setInt(12, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, definicao);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setString(i++, tipo_de_prova);
                        insertStmt.setInt(i++, qtd_questoes);
                        insertStmt.setString(i++, tipo_gabarito);
                        insertStmt.setString(i++, coluna_sge);
                        insertStmt.setString(i++, met_calc_media);
                        insertStmt.setString(i++, texto);
                        insertStmt.addBatch();
                        // Only inserts are tracked, because a queued UPDATE targets an id that the
                        // SELECT can already see.
                        pendentes.add(definicao);
                        novos++;
                    }

                    count++;
                    // Executa o batch para ambos os stmts ao atingir BATCH_SIZE
                    if (count == BATCH_SIZE) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            // Log com stack trace; mensagem inclui a exceção
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            falhou = true;
                            try {
                                // Clearing stops the failed statements from being resent with the
                                // next send. Their lines are not retried in this run.
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdecab", ex.getMessage());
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
                                webhook.analytics("abcdecab", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }

                        // Both batches are empty now, whether they succeeded or were cleared, so
                        // the key set and counter start over together.
                        count = 0;
                        pendentes.clear();
                        logger.info("AbcdeCab(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // Reached when the SELECT, the early send or a parameter setter fails. Nothing
                    // from this line stays queued through that path, and the loop goes on with the
                    // next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closes this line's result set. res still points at it, so the outer finally
                    // closes it again; JDBC treats closing a closed ResultSet as a no-op.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Sends the remainder. For 300 queued lines, the loop sends at 118 and 236 and leaves
            // 64 for this step. When count is zero, both batches are already empty.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    falhou = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("abcdecab", ex.getMessage());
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
                        webhook.analytics("abcdecab", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("AbcdeCab(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (IOException | SQLException ex) {
            // Covers opening the file, the connection and the statements, reading each line, and
            // closing the resources at the end of the try. SQLExceptions inside the loop are
            // handled per line above.
            logger.error("Erro durante a operação de salvarAbcdeCab: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // This runs in finally, but the file is kept when the connection, reading or a
            // database step failed. A false result from delete is not logged.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAbcdeCab");
        }
    }

    /**
     * Deletes abcdecab rows whose definicao is in each line's second field. A line without two
     * leading integer fields is logged and skipped. A SQLException that ends the loop, or a failed
     * DELETE, keeps the file.
     */
    public void deletarAbcdeCab(String FILENAME) throws IOException {
        logger.info("Iniciando deletarAbcdeCab");
        int atualizados = 0;
        // Starts false, unlike in salvarAbcdeCab, because an open failure never reaches the
        // deletion step. A FileNotFoundException leaves the method, and a SQLException returns
        // from the catch below.
        boolean falhou = false;
        String linha;
        String[] campos = null;

        // This try has no catch, so an IOException from opening or reading the file propagates to
        // the caller. SQLExceptions are caught by the inner try.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                // One Statement is reused for the existence query of every line.
                Statement stm = connection.createStatement();
                String cmd;
                ResultSet res;

                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    int recnum, definicao;
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        definicao = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    // The SELECT only decides whether to issue the DELETE. A definicao with no
                    // rows is passed over without being counted.
                    cmd = "SELECT recnum from abcdecab WHERE definicao =" + definicao;
                    res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // Removes every row with this definicao, however many there are.
                        String queryDelete = "DELETE from abcdecab WHERE definicao =" + definicao;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Definição:" + definicao + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed DELETE keeps the file, but the loop still goes on to later
                            // lines.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A SQLException from the connection or from a SELECT ends the method here. This
                // skips the deletion step below, so the file is kept.
                logger.error("Erro: ", ex);
                return;
            }
        }

        // Reached only when every line was read without an uncaught SQLException.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    @Override
    public void close() {
        // Only logs, because each method opens and closes its own resources and nothing is held
        // between calls.
        logger.info("Recursos liberados em AbcdeCab.");
    }
}
