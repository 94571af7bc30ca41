/*
 * Loads a text file of eventaln records, one per line with fields separated by "},{", into the
 * eventaln table over a pooled JDBC connection. salvarEventAln looks up each record by matricula,
 * codigo_escola, ano and codigo_evento, then queues an UPDATE when the stored row differs from the
 * line and an INSERT when no row exists. Both batches run together every BATCH_SIZE queued rows
 * and once more at the end. deletarEventAln reads the same format, finds the id for each key and
 * queues DELETE by id. In both methods a local falhou flag decides, in the finally block, whether
 * the input file is deleted; close() only logs, because each method opens and closes its own
 * connection and statements.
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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

public class EventAln implements AutoCloseable {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(EventAln.class);
    /**
     * Counts queued statements, not lines read: in salvarEventAln updates and inserts share one
     * counter, so both batches are executed together once their combined size reaches 118.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Upserts eventaln rows from a file with one record per line and 24 fields split by "},{".
     * Rows are matched on matricula, codigo_escola, ano and codigo_evento. Errors are logged and
     * never rethrown, and the file is deleted at the end unless a read or database step failed.
     */
    public void salvarEventAln(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventAln");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        String linha;
        String[] campos = null;
        // Keys of inserts queued since the last insert flush; it is cleared whenever the insert
        // batch is executed, so it never holds keys that are already in the table.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // Declared outside the loop and assigned only inside the parsing try; the catch always
        // ends with continue, which lets Java treat them as definitely assigned in the code after
        // it.
        int recnum;
        int matricula;
        int codigo_escola;
        int ano;
        int codigo_evento;
        int numero_do_plano;
        String data_inscricao;
        String situacao;
        String data_saida;
        int codigo_reducao;
        int dia_vencimento;
        String total_do_debito;
        String total_pago;
        String prs_em_aberto;
        int qtd_em_aberto;
        String dat_atualizacao;
        String valor_anuidade;
        String valor_tabela;
        String valor_reducao;
        String pct_reducao;
        int usr_criador;
        String data_criacao;
        int api_parceiro;
        int inscrito_evento;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT * FROM eventaln WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                     "UPDATE eventaln SET recnum=?, matricula=?, codigo_escola=?, ano=?, codigo_evento=?, numero_do_plano=?, " +
                             "data_inscricao=?, situacao=?, data_saida=?, codigo_reducao=?, dia_vencimento=?, total_do_debito=?, total_pago=?, " +
                             "prs_em_aberto=?, qtd_em_aberto=?, dat_atualizacao=?, valor_anuidade=?, valor_tabela=?, valor_reducao=?, " +
                             "pct_reducao=?, usr_criador=?, data_criacao=?, api_parceiro=?, inscrito_evento=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                     "INSERT INTO eventaln (recnum, matricula, codigo_escola, ano, codigo_evento, numero_do_plano, " +
                             "data_inscricao, situacao, data_saida, codigo_reducao, dia_vencimento, total_do_debito, total_pago, " +
                             "prs_em_aberto, qtd_em_aberto, dat_atualizacao, valor_anuidade, valor_tabela, valor_reducao, " +
                             "pct_reducao, usr_criador, data_criacao, api_parceiro, inscrito_evento) VALUES " +
                             "(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // A limit of -1 keeps trailing empty fields, so a line ending in "},{" still
                    // yields an empty last field instead of a shorter array. A line with only 23
                    // fields fails at campos[23] with ArrayIndexOutOfBoundsException, and fields
                    // past the 24th are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    codigo_evento = Integer.parseInt(campos[4]);
                    numero_do_plano = Integer.parseInt(campos[5]);
                    data_inscricao = campos[6];
                    situacao = campos[7];
                    data_saida = campos[8];
                    codigo_reducao = Integer.parseInt(campos[9]);
                    dia_vencimento = Integer.parseInt(campos[10]);
                    total_do_debito = campos[11];
                    total_pago = campos[12];
                    prs_em_aberto = campos[13];
                    qtd_em_aberto = Integer.parseInt(campos[14]);
                    dat_atualizacao = campos[15];
                    valor_anuidade = campos[16];
                    valor_tabela = campos[17];
                    valor_reducao = campos[18];
                    pct_reducao = campos[19];
                    usr_criador = Integer.parseInt(campos[20]);
                    data_criacao = campos[21];
                    api_parceiro = Integer.parseInt(campos[22]);
                    inscrito_evento = Integer.parseInt(campos[23]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // The lookup parameters are bound before a possible insert flush; the query itself
                // runs only after it.
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, codigo_evento);
                // Queued inserts are not seen by the lookup, so a key already queued for insert
                // flushes the pending inserts first.
                String chave = matricula + "," + codigo_escola + "," + ano + "," + codigo_evento;
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException ex) {
                        logger.error("Erro ao executar batch de INSERT: ", ex);
                        falhou = true;
                    }
                    // Cleared even when the flush threw, so a failed insert batch does not trigger
                    // another flush for the same key.
                    pendentes.clear();
                }
                // Because any pending insert for this key has just been executed, a repeated key
                // in the file now finds the row and takes the update path instead of queuing a
                // second insert.
                try (ResultSet res = selectStmt.executeQuery()) {
                    if (res.next()) {
                        // SELECT * is read by position: column 1 is used as the id for the
                        // UPDATE's WHERE, and columns 2 onward are compared with the line, so the
                        // table's column order must match the field order of the file.
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        // Columns after id, joined with the same separator as the input line
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                        // The rebuilt string ends with "},{" after the last column, and a SQL NULL
                        // becomes "null". For example, columns 7 and NULL give "7},{null},{". A
                        // line is skipped only if it matches that text, with or without the
                        // trailing separator. Skipped lines do not advance count.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            // An unchanged row queues nothing and is counted in neither
                            // atualizados nor novos.
                            continue;
                        }

                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, matricula);
                        updateStmt.setInt(3, codigo_escola);
                        updateStmt.setInt(4, ano);
                        updateStmt.setInt(5, codigo_evento);
                        updateStmt.setInt(6, numero_do_plano);

                        // An empty value, ten spaces or the text "null" becomes SQL NULL typed as
                        // DATE; any other text is sent as a string and converted by the driver or
                        // database. The same rule is applied to each of the four date fields in
                        // both branches.
                        if (data_inscricao.equals("          ") || data_inscricao.equals("null") || data_inscricao.isEmpty()) {
                            updateStmt.setNull(7, Types.DATE);
                        } else {
                            updateStmt.setString(7, data_inscricao);
                        }

                        // Non-date text fields are sent unchanged, so a value of "null" here is
                        // stored as those four characters.
                        updateStmt.setString(8, situacao);

                        if (data_saida.equals("          ") || data_saida.equals("null") || data_saida.isEmpty()) {
                            updateStmt.setNull(9, Types.DATE);
                        } else {
                            updateStmt.setString(9, data_saida);
                        }

                        updateStmt.setInt(10, codigo_reducao);
                        updateStmt.setInt(11, dia_vencimento);
                        updateStmt.setString(12, total_do_debito);
                        updateStmt.setString(13, total_pago);
                        updateStmt.setString(14, prs_em_aberto);
                        updateStmt.setInt(15, qtd_em_aberto);

                        if (dat_atualizacao.equals("          ") || dat_atualizacao.equals("null") || dat_atualizacao.isEmpty()) {
                            updateStmt.setNull(16, Types.DATE);
                        } else {
                            updateStmt.setString(16, dat_atualizacao);
                        }

                        updateStmt.setString(17, valor_anuidade);
                        updateStmt.setString(18, valor_tabela);
                        updateStmt.setString(19, valor_reducao);
                        updateStmt.setString(20, pct_reducao);
                        updateStmt.setInt(21, usr_criador);

                        if (data_criacao.equals("          ") || data_criacao.equals("null") || data_criacao.isEmpty()) {
                            updateStmt.setNull(22, Types.DATE);
                        } else {
                            updateStmt.setString(22, data_criacao);
                        }

                        updateStmt.setInt(23, api_parceiro);
                        updateStmt.setInt(24, inscrito_evento);
                        // The id comes from the first row the lookup returns; if several rows
                        // share the key, only that one is updated.
                        updateStmt.setInt(25, res.getInt(1));
                        updateStmt.addBatch();
                        // Counts queued updates; they reach the database only when the batch is
                        // executed, and a failing batch does not lower this number.
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, codigo_escola);
                        insertStmt.setInt(4, ano);
                        insertStmt.setInt(5, codigo_evento);
                        insertStmt.setInt(6, numero_do_plano);

                        if (data_inscricao.equals("          ") || data_inscricao.equals("null") || data_inscricao.isEmpty()) {
                            insertStmt.setNull(7, Types.DATE);
                        } else {
                            insertStmt.setString(7, data_inscricao);
                        }

                        insertStmt.setString(8, situacao);

                        if (data_saida.equals("          ") || data_saida.equals("null") || data_saida.isEmpty()) {
                            insertStmt.setNull(9, Types.DATE);
                        } else {
                            insertStmt.setString(9, data_saida);
                        }

                        insertStmt.setInt(10, codigo_reducao);
                        insertStmt.setInt(11, dia_vencimento);
                        insertStmt.setString(12, total_do_debito);
                        insertStmt.setString(13, total_pago);
                        insertStmt.setString(14, prs_em_aberto);
                        insertStmt.setInt(15, qtd_em_aberto);

                        if (dat_atualizacao.equals("          ") || dat_atualizacao.equals("null") || dat_atualizacao.isEmpty()) {
                            insertStmt.setNull(16, Types.DATE);
                        } else {
                            insertStmt.setString(16, dat_atualizacao);
                        }

                        insertStmt.setString(17, valor_anuidade);
                        insertStmt.setString(18, valor_tabela);
                        insertStmt.setString(19, valor_reducao);
                        insertStmt.setString(20, pct_reducao);
                        insertStmt.setInt(21, usr_criador);

                        if (data_criacao.equals("          ") || data_criacao.equals("null") || data_criacao.isEmpty()) {
                            insertStmt.setNull(22, Types.DATE);
                        } else {
                            insertStmt.setString(22, data_criacao);
                        }

                        insertStmt.setInt(23, api_parceiro);
                        insertStmt.setInt(24, inscrito_evento);
                        insertStmt.addBatch();
                        // Recorded so that a later line with the same key forces the insert batch
                        // to run before its lookup.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Reached only for lines that queued an update or an insert.
                    count++;
                    if (count == BATCH_SIZE) {
                        try {
                            // Within each flush the update batch runs before the insert batch,
                            // each in its own try, so a failure in one does not stop the other.
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            falhou = true;
                            try {
                                // After a failed batch the queued statements are discarded and the
                                // exception message is sent to WebhookService.analytics under the
                                // label "eventaln"; falhou is already set, so the input file is
                                // kept.
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("eventaln", ex.getMessage());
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
                                webhook.analytics("eventaln", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        count = 0;
                        // Both batches have been executed or cleared at this point, so no queued
                        // insert remains to be found by a lookup.
                        pendentes.clear();
                        logger.info("EventAln(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;

                }
            }

            // Executes what is left after the last full batch. For example, 250 queued rows flush
            // at 118 and at 236 inside the loop, leaving 14 for this step.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    falhou = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("eventaln", ex.getMessage());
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
                        webhook.analytics("eventaln", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("EventAln(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // The input file is deleted only when no read or database step failed, so a run that
            // fails midway can be repeated from the same file.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventAln");
        }
    }

    /**
     * Deletes the eventaln rows whose keys appear in a file of the same format. Only the first
     * five fields are parsed, and recnum is parsed even though it is not used after parsing, so a
     * line with fewer than five fields or a non-numeric value among them is logged and skipped.
     */
    public void deletarEventAln(String FILENAME) throws IOException {
        logger.info("Iniciando deletarEventAln");
        int excluido = 0;
        int count = 0;
        int batchsize = BATCH_SIZE;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        int recnum;
        int matricula;
        int codigo_escola;
        int ano;
        int codigo_evento;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT id FROM eventaln WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=?");
             PreparedStatement deleteStmt = connection.prepareStatement(
                     "DELETE FROM eventaln WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    codigo_evento = Integer.parseInt(campos[4]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    selectStmt.setInt(3, ano);
                    selectStmt.setInt(4, codigo_evento);
                    // res is reassigned for each line and closed in this iteration's finally
                    // block, so only one result set is open at a time.
                    res = selectStmt.executeQuery();

                    // Only the first matching id is queued per line; a key with no row in the
                    // table adds nothing and does not advance count.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }

                    // count is reset before the batch runs, so if executeBatch throws, the
                    // SQLException is handled by the catch below, the run is marked as failed and
                    // the loop continues with an empty counter.
                    if (count == batchsize) {
                        count = 0;
                        deleteStmt.executeBatch();

                        logger.info("EventAln(s): {} excluídos", excluido);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;

                } finally {
                    // close() on ResultSet can throw SQLException, which goes to the outer catch
                    // and ends the loop.
                    if (res != null) res.close();
                }
            }

            // A failure in this final batch goes to the outer catch, after which the file is kept.
            if (count > 0) {
                deleteStmt.executeBatch();
                logger.info("EventAln(s): {} excluídos", excluido);
            }

            connection.close();
            selectStmt.close();
            deleteStmt.close();
            if (res != null) res.close();
        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // As in salvarEventAln, the file is removed only when the deletes succeeded.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) excluido(s)", excluido);
            logger.info("Finalizando deletarEventAln");
        }
    }

    /**
     * Holds no resources of its own; connections and statements are opened and closed inside each
     * method call, so this only logs.
     */
    @Override
    public void close() {

        logger.info("Recursos liberados em EventAln.");
    }
}
