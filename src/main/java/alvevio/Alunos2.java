/*
 * Loads alunos2 rows from "},{"-separated text files and can also delete rows listed in such a
 * file; in both cases matricula is the key. salvarAluno opens a reader, a connection and three
 * prepared statements once. For each line it fetches the stored row, skips the line when
 * StringUtils.mesmaLinha reports it unchanged, and otherwise queues an UPDATE by the row's first
 * column or an INSERT. Both queues are executed every BATCH_SIZE queued lines and once more at the
 * end. A batch that fails is cleared and reported through WebhookService.analytics, and the file
 * is then kept. deletarAluno runs one SELECT and DELETE per line.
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

import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * AutoCloseable only so that callers can use try-with-resources. close() just logs, because each
 * method opens and closes its own resources.
 */
public class Alunos2 implements AutoCloseable{

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(Alunos2.class);

    /**
     * One counter covers both queues. For example, 100 queued updates and 18 queued inserts reach
     * 118 and flush both batches.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Each line holds 17 fields keyed by matricula. Malformed lines and lines equal to the stored
     * row are skipped. Other lines are queued as an UPDATE by id or as an INSERT. The finally
     * block deletes the file unless a lookup, a batch or the setup failed, and always logs the
     * totals.
     */
    public void salvarAluno(final String FILENAME) throws IOException {
        logger.info("Iniciando salvarAlunos2");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        // Holds the matriculas that sit in the insert batch but have not been executed yet.
        // Without it, a second line with the same matricula would find no stored row and queue a
        // duplicate INSERT.
        Set<Integer> chavesNovas = new HashSet<>();
        // Declared outside the loop so that both the per-line finally and the method's finally can
        // close it.
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM alunos2 WHERE matricula=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE alunos2 SET recnum=?, matricula=?, educacao_fisica=?, port_necess_esp=?, necessidade1=?, necessidade2=?, necessidade3=?, data_alteracao=?, alt_processada=?, api_parceiro=?, carne_ou_boleto=?, usa_nome_social=?, nome_civil=?, nome_social=?, transp_publico=?, transp_poder=?, transp_tipo=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO alunos2 (recnum, matricula, educacao_fisica, port_necess_esp, necessidade1, necessidade2, necessidade3, data_alteracao, alt_processada, api_parceiro, carne_ou_boleto, usa_nome_social, nome_civil, nome_social, transp_publico, transp_poder, transp_tipo) VALUES (?,?,?,?,?,?,?,?,?,?,  ?,?,?,?,?,?,?)")) {
            // Cleared only after all six resources opened. Failures after this point set it back
            // to true themselves.
            manterArquivo = false;

            String linha = null;
            String[] campos = null;
            // The locals are declared inside the loop without initial values, so every use below
            // sits after the try that assigns them all or continues.
            while ( (linha = reader.readLine()) != null) {
                int recnum;
                int matricula;
                String educacao_fisica;
                String port_necess_esp;
                String necessidade1;
                String necessidade2;
                String necessidade3;
                String data_alteracao;
                int alt_processada;
                int api_parceiro;
                String carne_ou_boleto;
                int usa_nome_social;
                String nome_civil;
                String nome_social;
                int transp_publico;
                String transp_poder;
                String transp_tipo;
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;

                    // Field order: 0 recnum, 1 matricula, 2 to 6 text fields, 7 data_alteracao, 8
                    // and 9 ints, 10 carne_ou_boleto, 11 usa_nome_social, 12 and 13 names, 14
                    // transp_publico, 15 and 16 transport texts. Fewer than 17 fields raises an
                    // index exception and the line is skipped.
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    educacao_fisica = campos[i++];
                    port_necess_esp = campos[i++];
                    necessidade1 = campos[i++];
                    necessidade2 = campos[i++];
                    necessidade3 = campos[i++];
                    data_alteracao = campos[i++];
                    alt_processada = Integer.parseInt(campos[i++]);
                    api_parceiro = Integer.parseInt(campos[i++]);
                    carne_ou_boleto = campos[i++];
                    usa_nome_social = Integer.parseInt(campos[i++]);
                    nome_civil = campos[i++];
                    nome_social = campos[i++];
                    transp_publico = Integer.parseInt(campos[i++]);
                    transp_poder = campos[i++];
                    transp_tipo = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    if (chavesNovas.contains(matricula)) {
                        try {
                            // Only the insert queue is run here. count is not reset, so the
                            // size-triggered flush still comes after 118 queued lines in total,
                            // counted from the last full flush.
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            manterArquivo = true;
                            try {
                                insertStmt.clearBatch();
                                // The webhook is only called if clearBatch succeeded, since both
                                // share the inner try.
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("alunos2", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        // The set is cleared even after a failed batch, because clearBatch has
                        // already dropped those rows.
                        chavesNovas.clear();
                    }
                    selectStmt.setInt(1, matricula);
                    // Each line's result set is closed by the finally below before the next query
                    // reassigns res.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();

                        // Column 1 is skipped here and later bound as the UPDATE's id. Every other
                        // column is appended followed by "},{", so the text ends with a separator,
                        // and a SQL NULL appears as "null".
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            // continue still runs the finally that closes res. count is not
                            // incremented, so unchanged lines do not move the batch toward its
                            // flush.
                            continue; // Linha já atualizada
                        }

                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, matricula);
                        updateStmt.setString(i++, educacao_fisica);
                        updateStmt.setString(i++, port_necess_esp);
                        updateStmt.setString(i++, necessidade1);
                        updateStmt.setString(i++, necessidade2);
                        updateStmt.setString(i++, necessidade3);

                        // Ten spaces, the text "null" or an empty field bind a SQL NULL of type
                        // DATE; any other text is bound unchanged as a string.
                        if (!data_alteracao.equals("          ") && !data_alteracao.equals("null") && !data_alteracao.isEmpty()) {
                            updateStmt.setString(i++, data_alteracao);
                        } else {
                            updateStmt.setNull(i++, java.sql.Types.DATE);
                        }

                        updateStmt.setInt(i++, alt_processada);
                        updateStmt.setInt(i++, api_parceiro);
                        updateStmt.setString(i++, carne_ou_boleto);
                        updateStmt.setInt(i++, usa_nome_social);
                        updateStmt.setString(i++, nome_civil);
                        updateStmt.setString(i++, nome_social);
                        updateStmt.setInt(i++, transp_publico);
                        updateStmt.setString(i++, transp_poder);
                        updateStmt.setString(i++, transp_tipo);
                        // The stored row's first column selects the row. matricula is rebound
                        // among the SET values with the same number.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        // Counts queued updates, not executed ones. The totals stay the same if
                        // the batch later fails.
                        ++atualizados;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, matricula);
                        insertStmt.setString(i++, educacao_fisica);
                        insertStmt.setString(i++, port_necess_esp);
                        insertStmt.setString(i++, necessidade1);
                        insertStmt.setString(i++, necessidade2);
                        insertStmt.setString(i++, necessidade3);

                        if (!data_alteracao.equals("          ") && !data_alteracao.equals("null") && !data_alteracao.isEmpty()) {
                            insertStmt.setString(i++, data_alteracao);
                        } else {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        }

                        insertStmt.setInt(i++, alt_processada);
                        insertStmt.setInt(i++, api_parceiro);
                        insertStmt.setString(i++, carne_ou_boleto);
                        insertStmt.setInt(i++, usa_nome_social);
                        insertStmt.setString(i++, nome_civil);
                        insertStmt.setString(i++, nome_social);
                        insertStmt.setInt(i++, transp_publico);
                        insertStmt.setString(i++, transp_poder);
                        insertStmt.setString(i++, transp_tipo);
                        insertStmt.addBatch();
                        chavesNovas.add(matricula);
                        ++novos;
                    }

                    // Pre-increment: the flush happens when this line is the 118th queued one, and
                    // then count drops back to 0.
                    if (++count == BATCH_SIZE) {
                        try {
                            // Updates run before inserts. Each batch has its own try, so a failing
                            // update batch does not stop the insert batch.
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            manterArquivo = true;
                            try {
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("alunos2", ex.getMessage());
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
                                webhook.analytics("alunos2", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        count = 0;
                        chavesNovas.clear();
                        logger.info("Alunos2(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                } finally {
                    if (res != null) {
                        try {
                            // The same result set may be closed again in the method's finally.
                            // JDBC defines close on an already closed ResultSet as a no-op.
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Every queued line increments count, so a count of 0 means both queues are already
            // empty.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    manterArquivo = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("alunos2", ex.getMessage());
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
                        webhook.analytics("alunos2", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("Alunos2(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarAlunos2: ", ex);
            // The finally still runs after this throw, so the totals are logged even when the
            // file or connection could not be opened; the file is kept.
            manterArquivo = true;
            throw new IOException("Erro durante a operação de salvarAlunos2", ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Runs on every path, including the rethrow above, so the file is deleted only when no
            // step set the flag.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAlunos2");
        }
    }

    /**
     * Uses only the first field, matricula, and deletes the matching alunos2 row if one exists. A
     * line with a non-numeric first field is logged and skipped. A database error keeps the file.
     */
    public void deletarAluno(final String FILENAME) throws IOException {
        // atualizados counts executed deletions. Only the per-row log reports them.
        int atualizados = 0;
        boolean manterArquivo = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            String linha;
            String[] campos = null;

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // One Statement serves every lookup. It is released with the connection.
                Statement stm = connection.createStatement();

                while ((linha = reader.readLine()) != null) {
                    // A line without "},{" splits into a single element, so a file of bare
                    // matricula numbers also works.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int matricula;
                    try {
                        matricula = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    String cmd = "SELECT matricula from alunos2 WHERE  matricula = " + matricula;
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {
                        String queryDelete = "DELETE from alunos2 WHERE  matricula = " + matricula;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            ++atualizados;
                            logger.info("Matrícula: {} excluída", matricula);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                manterArquivo = true;
            }
        }

        // Reached only when no exception escaped. A file that cannot be opened propagates
        // IOException and stays in place; after an SQL error the file is kept too.
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
    /**
     * Nothing is released here; the message is only logged.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Alunos2.");
    }
}
