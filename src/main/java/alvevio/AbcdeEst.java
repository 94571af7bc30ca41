/*
 * Loads a '},{'-delimited text file, read as ISO-8859-1, into the abcdeest table, either upserting
 * each line or deleting the rows each line names. salvarAbcdeEst parses 26 fields per line and
 * looks the row up by a nine-field key (codigo_escola through questao). It skips lines equal to
 * the stored row and queues the rest as updates by id or as inserts, in two JDBC batches that run
 * every BATCH_SIZE queued changes and once more after the loop. deletarAbcdeEst reads the same key
 * from each line and deletes the matching rows. Each method opens its own connection and removes
 * the input file only when it recorded no failure.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * The class has no instance fields, so each call stands alone and shares nothing with other calls.
 */
public class AbcdeEst implements AutoCloseable {

    static final Logger logger = LoggerFactory.getLogger(AbcdeEst.class);
    /**
     * Counts queued changes, updates and inserts together, not lines read; unchanged or unparsable
     * lines do not count. With 300 changed lines, both batches run at the 118th and the 236th
     * change, and the last 64 go out in the final flush after the loop.
     */
    static final int BATCH_SIZE = 118; // Tamanho do lote

    /**
     * Método para salvar os dados de AbcdeEst.
     *
     * @param FILENAME Nome do arquivo a ser lido.
     * @throws IOException em caso de erro de entrada/saída.
     */
    public void salvarAbcdeEst(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAbcdeEst");

        // These counters grow when a statement is queued, not when its batch succeeds, so the
        // totals logged at the end include rows whose batch later failed and was cleared.
        int atualizados = 0, novos = 0;
        // Holds the number of changes queued since the last periodic flush; it is set back to 0
        // only there.
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of rows queued in insertStmt but not yet executed; it is emptied every time the
        // insert batch is executed or dropped, so it mirrors the pending insert batch.
        Set<String> chavesNovas = new HashSet<>();
        String linha = null;
        String[] campos = null;
        // Holds only the latest lookup; under JDBC, executing selectStmt again closes its previous
        // ResultSet, and the finally block closes the last one.
        ResultSet res = null;

        // Resources close in reverse order: statements, then the connection, then the reader. If
        // the file cannot be opened, the FileNotFoundException lands in the IOException catch,
        // falhou stays true and nothing is written.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT * FROM abcdeest WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=? AND gabarito=? AND questao=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE abcdeest SET recnum=?, codigo_escola=?, ano=?, grau_serie=?, turno=?, turma=?, etapa=?, prova=?, gabarito=?, questao=?, resposta_certa=?, qtd_a=?, qtd_b=?, qtd_c=?, qtd_d=?, qtd_e=?, qtd_brancas=?, qtd_multiplas=?, qtd_total=?, pct_a=?, pct_b=?, pct_c=?, pct_d=?, pct_e=?, pct_brancas=?, pct_multiplas=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO abcdeest (recnum, codigo_escola, ano, grau_serie, turno, turma, etapa, prova, gabarito, questao, resposta_certa, qtd_a, qtd_b, qtd_c, qtd_d, qtd_e, qtd_brancas, qtd_multiplas, qtd_total, pct_a, pct_b, pct_c, pct_d, pct_e, pct_brancas, pct_multiplas) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                // Declared per line and assigned only inside the parse try, so the compiler
                // accepts their later use only because the catch ends with continue.
                int recnum, codigo_escola, ano, grau_serie, turma, prova, questao, qtd_a, qtd_b, qtd_c, qtd_d, qtd_e,
                        qtd_brancas, qtd_multiplas, qtd_total;
                String turno, etapa, gabarito, resposta_certa, pct_a, pct_b, pct_c, pct_d, pct_e, pct_brancas,
                        pct_multiplas;

                try {
                    // The separator is quoted because braces have quantifier meaning in a regex.
                    // Limit -1 keeps trailing empty fields, so 'a},{b},{' gives three fields, the
                    // last one empty.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Fields are read in file order at positions 0 to 25. A line with fewer fields
                    // throws ArrayIndexOutOfBoundsException, and fields past the 26th are not
                    // bound to any statement.
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    etapa = campos[i++];
                    prova = Integer.parseInt(campos[i++]);
                    gabarito = campos[i++];
                    questao = Integer.parseInt(campos[i++]);
                    resposta_certa = campos[i++];
                    qtd_a = Integer.parseInt(campos[i++]);
                    qtd_b = Integer.parseInt(campos[i++]);
                    qtd_c = Integer.parseInt(campos[i++]);
                    qtd_d = Integer.parseInt(campos[i++]);
                    qtd_e = Integer.parseInt(campos[i++]);
                    qtd_brancas = Integer.parseInt(campos[i++]);
                    qtd_multiplas = Integer.parseInt(campos[i++]);
                    qtd_total = Integer.parseInt(campos[i++]);
                    // The percentage fields stay as text and are bound with setString, so they
                    // reach the database exactly as written in the file.
                    pct_a = campos[i++];
                    pct_b = campos[i++];
                    pct_c = campos[i++];
                    pct_d = campos[i++];
                    pct_e = campos[i++];
                    pct_brancas = campos[i++];
                    pct_multiplas = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Only parse failures are caught here. The line is skipped without touching
                    // count or falhou, so malformed lines alone do not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", exception.getMessage(), linha, exception);
                    continue;
                }

                // The lookup binds only the nine key fields, in the WHERE order. recnum and the
                // answer and count fields are not part of the key.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setString(4, turno);
                selectStmt.setInt(5, turma);
                selectStmt.setString(6, etapa);
                selectStmt.setInt(7, prova);
                selectStmt.setString(8, gabarito);
                selectStmt.setInt(9, questao);

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    String chave = codigo_escola + "|" + ano + "|" + grau_serie + "|" + turno + "|" + turma + "|" + etapa + "|" + prova + "|" + gabarito + "|" + questao;
                    if (chavesNovas.contains(chave)) {
                        try {
                            // Only the insert batch runs here; queued updates stay pending and
                            // count is not reset. If this batch fails and is cleared, the set is
                            // still emptied, the lookup below finds no row and this line is queued
                            // again as an insert.
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            falhou = true;
                            try {
                                insertStmt.clearBatch();
                                // This is reached only if clearBatch returned normally. The table
                                // name and the driver's message are passed to analytics.
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdeest",ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        chavesNovas.clear();
                    }
                    res = selectStmt.executeQuery();
                    // Only the first matching row is read. Any further rows with the same key are
                    // neither compared nor updated.
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        // Starts at column 2 because column 1 is bound later as the UPDATE's id.
                        // Each value is followed by '},{', so stored values 5, 1001 and so on
                        // become '5},{1001},{...},{', and a SQL NULL appends the text 'null'. The
                        // comparison can succeed only when the table's column order after column 1
                        // follows the file's field order.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // A match, with or without a separator after the line's last field,
                        // means the stored row already equals the line. The continue skips the
                        // ++count below, so unchanged lines never count toward the batch.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue;
                        }

                        // Parameters 1 to 26 follow the file's field order. Parameter 27 is the id
                        // from the looked-up row, so the update rewrites that row, including a
                        // changed recnum.
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ano);
                        updateStmt.setInt(i++, grau_serie);
                        updateStmt.setString(i++, turno);
                        updateStmt.setInt(i++, turma);
                        updateStmt.setString(i++, etapa);
                        updateStmt.setInt(i++, prova);
                        updateStmt.setString(i++, gabarito);
                        updateStmt.setInt(i++, questao);
                        updateStmt.setString(i++, resposta_certa);
                        updateStmt.setInt(i++, qtd_a);
                        updateStmt.setInt(i++, qtd_b);
                        updateStmt.setInt(i++, qtd_c);
                        updateStmt.setInt(i++, qtd_d);
                        updateStmt.setInt(i++, qtd_e);
                        updateStmt.setInt(i++, qtd_brancas);
                        updateStmt.setInt(i++, qtd_multiplas);
                        updateStmt.setInt(i++, qtd_total);
                        updateStmt.setString(i++, pct_a);
                        updateStmt.setString(i++, pct_b);
                        updateStmt.setString(i++, pct_c);
                        updateStmt.setString(i++, pct_d);
                        updateStmt.setString(i++, pct_e);
                        updateStmt.setString(i++, pct_brancas);
                        updateStmt.setString(i++, pct_multiplas);
                        updateStmt.setInt(i++, res.getInt(1));

                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setString(i++, turno);
                        insertStmt.setInt(i++, turma);
                        insertStmt.setString(i++, etapa);
                        insertStmt.setInt(i++, prova);
                        insertStmt.setString(i++, gabarito);
                        insertStmt.setInt(i++, questao);
                        insertStmt.setString(i++, resposta_certa);
                        insertStmt.setInt(i++, qtd_a);
                        insertStmt.setInt(i++, qtd_b);
                        insertStmt.setInt(i++, qtd_c);
                        insertStmt.setInt(i++, qtd_d);
                        insertStmt.setInt(i++, qtd_e);
                        insertStmt.setInt(i++, qtd_brancas);
                        insertStmt.setInt(i++, qtd_multiplas);
                        insertStmt.setInt(i++, qtd_total);
                        insertStmt.setString(i++, pct_a);
                        insertStmt.setString(i++, pct_b);
                        insertStmt.setString(i++, pct_c);
                        insertStmt.setString(i++, pct_d);
                        insertStmt.setString(i++, pct_e);
                        insertStmt.setString(i++, pct_brancas);
                        insertStmt.setString(i++, pct_multiplas);

                        // Recording the key makes a later line with the same key in this batch
                        // trigger the early flush above, instead of queuing a second insert for
                        // it.
                        insertStmt.addBatch();
                        chavesNovas.add(chave);
                        novos++;
                    }

                    // The pre-increment fires on the BATCH_SIZE-th queued change. Updates run
                    // before inserts, each in its own try, so a failed update batch does not stop
                    // the insert batch.
                    if (++count == BATCH_SIZE) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            falhou = true;
                            try {
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdeest",ex.getMessage());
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
                                webhook.analytics("abcdeest",ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        // Reset after both attempts whatever their outcome; a failure is kept only
                        // in falhou.
                        count = 0;
                        chavesNovas.clear();
                        logger.info("AbcdeEst(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // A lookup or binding error ends only this line. The loop goes on with the
                    // next one, but falhou now keeps the file.
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
            }

            // When count is 0, nothing was queued after the last periodic flush, so both batches
            // are empty and this step is skipped.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    falhou = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("abcdeest",ex.getMessage());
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
                        webhook.analytics("abcdeest",ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("AbcdeEst(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            // Reached when opening or reading the file fails, or when preparing statements or
            // closing resources raises SQLException; per-line SQL errors were already handled
            // inside the loop. Nothing is rethrown.
            logger.error("Erro durante a operação de salvarCaixaMov: ", ex);
            falhou = true;
        } finally {
            // Closes the last lookup result. The statements and the connection were closed when
            // the try block ended.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Runs on every path, but the input file is removed only when the load finished
            // without a database or read error.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAbcdeEst");
        }
    }

    /**
     * Método para deletar os dados de AbcdeEst.
     *
     * @param FILENAME Nome do arquivo a ser lido.
     * @throws IOException em caso de erro de entrada/saída.
     */
    public void deletarAbcdeEst(String FILENAME) throws IOException {
        logger.info("Iniciando deletarAbcdeEst");
        String linha;
        int atualizados = 0;
        // Starts false here. Only a failed DELETE or a database error sets it. A missing file or a
        // read error leaves the method as an IOException, which skips the deletion at the end.
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Prepared once and reused for every line; only its parameters change.
                PreparedStatement stm = connection.prepareStatement(
                        "SELECT recnum from abcdeest WHERE codigo_escola =? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=? AND gabarito=? AND questao=?");
                String[] campos = null;

                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    int recnum, codigo_escola, ano, grau_serie, turma, prova, questao;
                    String turno, etapa, gabarito;
                    try {
                        // Only the first ten fields are parsed, so the rest of a save-format line
                        // is ignored. recnum must still be numeric, or the line is skipped.
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        grau_serie = Integer.parseInt(campos[3]);
                        turno = campos[4];
                        turma = Integer.parseInt(campos[5]);
                        etapa = campos[6];
                        prova = Integer.parseInt(campos[7]);
                        gabarito = campos[8];
                        questao = Integer.parseInt(campos[9]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", exception.getMessage(), linha, exception);
                        continue;
                    }

                    stm.setInt(1, codigo_escola);
                    stm.setInt(2, ano);
                    stm.setInt(3, grau_serie);
                    stm.setString(4, turno);
                    stm.setInt(5, turma);
                    stm.setString(6, etapa);
                    stm.setInt(7, prova);
                    stm.setString(8, gabarito);
                    stm.setInt(9, questao);

                    // The SELECT only decides whether to run the DELETE; a line with no matching
                    // row is passed over and not counted. A SQLException here is not caught per
                    // line, so it ends the loop through the outer catch.
                    ResultSet res = stm.executeQuery();
                    if (res.next()) {
                        // Uses the same nine conditions, so it removes every row with that key,
                        // not only the first one the SELECT found.
                        String queryDelete = "DELETE from abcdeest WHERE codigo_escola =? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=? AND gabarito=? AND questao=?";

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setInt(1, codigo_escola);
                            pstmt.setInt(2, ano);
                            pstmt.setInt(3, grau_serie);
                            pstmt.setString(4, turno);
                            pstmt.setInt(5, turma);
                            pstmt.setString(6, etapa);
                            pstmt.setInt(7, prova);
                            pstmt.setString(8, gabarito);
                            pstmt.setInt(9, questao);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Matricula:" + codigo_escola + " Escola:" + ano + " Ano:" + grau_serie
                                    + " GS:" + turno + " Turno:" + turma + " Turma:" + etapa + " Etapa:" + prova + " Prova:" + gabarito + " Ord_Disc:" + questao + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed DELETE keeps the file, but the loop moves on to the next
                            // line.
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

        // Sits outside the try, so it runs only when no IOException escaped the reader block; a
        // SQLException was caught and recorded in falhou.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
    
    
    @Override
    public void close() {
        // Only logs. The class has no fields and each method closes what it opens, so there is
        // nothing more to release.
        logger.info("Recursos liberados em AbcdeEst.");
    }
}
