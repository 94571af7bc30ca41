/*
 * Imports and removes abcdeprv rows from "},{"-delimited text files over JDBC, using a connection
 * from ConexaoPropertiesHikari. Each line is split on that literal separator and its fields are
 * parsed by position. salvarAbcdePrv looks up each seven-column key with a SELECT, queues an
 * UPDATE or an INSERT, and sends both batches every BATCH_SIZE lines and once more at the end.
 * deletarAbcdePrv checks each key and runs a DELETE for it right away. Both methods remove the
 * input file at the end unless a logged read or SQL failure set the keep flag or ended the method
 * early.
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

/**
 * Holds no instance state: each call opens its own reader, connection and statements and closes
 * them itself.
 */
public class AbcdePrv implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(AbcdePrv.class);

    /**
     * Number of queued lines after which the UPDATE and INSERT batches are sent and chavesNovas is
     * emptied.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Upserts every line of FILENAME, keyed on school code, year, grade, shift, class, stage and
     * test. Lines that fail to parse are logged and skipped. The file is deleted afterwards,
     * except when reading it, the connection, the statements, a lookup or a batch fail, so it can
     * be imported again.
     */
    public void salvarAbcdePrv(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAbcdePrv");

        // Counted when a row is queued, not when its batch succeeds, so the totals logged at the
        // end include rows from a batch that failed.
        int atualizados = 0;
        int novos = 0;
        // Lines queued since the last full flush; it drives the BATCH_SIZE flush and the final
        // flush after the loop.
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        // Holds the keys queued in the current insert batch, so a second line with the same key
        // can be detected before its insert reaches the table.
        Set<String> chavesNovas = new HashSet<>();

        // Declared outside the loop so the method's finally can clear campos and close the last
        // ResultSet.
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection
                        .prepareStatement(
                                "SELECT id FROM abcdeprv WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE abcdeprv SET recnum=?, codigo_escola=?, ano=?, grau_serie=?, turno=?, turma=?, etapa=?, prova=?, definicao=?, grupo_gabarito=?, qtd_gabarito_0=?, qtd_gabarito_1=?, qtd_gabarito_2=?, qtd_gabarito_3=?, qtd_gabarito_4=?, qtd_gabarito_5=?, qtd_gabarito_6=?, qtd_gabarito_7=?, qtd_gabarito_8=?, qtd_gabarito_9=?, simulado=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO abcdeprv (recnum,codigo_escola,ano,grau_serie,turno, turma,etapa,prova, definicao, grupo_gabarito, qtd_gabarito_0, qtd_gabarito_1, qtd_gabarito_2, qtd_gabarito_3, qtd_gabarito_4, qtd_gabarito_5, qtd_gabarito_6, qtd_gabarito_7, qtd_gabarito_8, qtd_gabarito_9, simulado) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            manterArquivo = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, codigo_escola, ano, grau_serie, turma, prova, definicao, grupo_gabarito, qtd_gabarito_0,
                        qtd_gabarito_1, qtd_gabarito_2, qtd_gabarito_3, qtd_gabarito_4, qtd_gabarito_5, qtd_gabarito_6,
                        qtd_gabarito_7, qtd_gabarito_8, qtd_gabarito_9;
                String turno, etapa, simulado;

                try {
                    // \Q and \E make "},{" literal, since braces have meaning in a regex. The
                    // limit of -1 keeps trailing empty fields, so a line ending in "},{" still has
                    // its last field and is not rejected as too short.
                    campos = linha.split("\\Q},{\\E", -1);
                    int i = 0;

                    // Needs 21 fields in fixed order. A shorter line throws
                    // ArrayIndexOutOfBoundsException and is skipped, and any fields after the 21st
                    // are ignored.
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    // turno, etapa and simulado stay as raw text with no parsing, so any content
                    // is accepted for them.
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    etapa = campos[i++];
                    prova = Integer.parseInt(campos[i++]);
                    definicao = Integer.parseInt(campos[i++]);
                    grupo_gabarito = Integer.parseInt(campos[i++]);
                    qtd_gabarito_0 = Integer.parseInt(campos[i++]);
                    qtd_gabarito_1 = Integer.parseInt(campos[i++]);
                    qtd_gabarito_2 = Integer.parseInt(campos[i++]);
                    qtd_gabarito_3 = Integer.parseInt(campos[i++]);
                    qtd_gabarito_4 = Integer.parseInt(campos[i++]);
                    qtd_gabarito_5 = Integer.parseInt(campos[i++]);
                    qtd_gabarito_6 = Integer.parseInt(campos[i++]);
                    qtd_gabarito_7 = Integer.parseInt(campos[i++]);
                    qtd_gabarito_8 = Integer.parseInt(campos[i++]);
                    qtd_gabarito_9 = Integer.parseInt(campos[i++]);
                    simulado = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A skipped line does not set manterArquivo, so a file whose lines all fail to
                    // parse is still deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Binds in the same order as the WHERE clause; definirFiltro repeats that order
                // for deletarAbcdePrv.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setString(4, turno);
                selectStmt.setInt(5, turma);
                selectStmt.setString(6, etapa);
                selectStmt.setInt(7, prova);

                try {
                    // Queued inserts are not yet in the table, so a key already queued for insert
                    // sends the insert batch first.
                    String chave = codigo_escola + "|" + ano + "|" + grau_serie + "|" + turno + "|" + turma + "|" + etapa + "|" + prova;
                    // Example: two lines with school 10, year 1, grade 3, shift M, class 2, stage
                    // A and test 5 both give the key "10|1|3|M|2|A|5". The second line finds that
                    // key here, so the first insert is sent and the SELECT below then returns its
                    // row, which turns the second line into an UPDATE.
                    if (chavesNovas.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            // Keeping the file lets it be imported again; rows that were already
                            // written are then found by the SELECT and updated rather than
                            // inserted twice.
                            manterArquivo = true;
                            try {
                                insertStmt.clearBatch();
                                // The webhook shares a try with clearBatch, so it is sent only
                                // when clearBatch succeeds. It reports the error message under the
                                // table name.
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdeprv", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        // Emptied even after a failed send, because clearBatch has already dropped
                        // the queued inserts, so no pending key is left to protect.
                        chavesNovas.clear();
                    }
                    // Reassigned for every line; the inner finally closes it before the next line.
                    res = selectStmt.executeQuery();
                    // If the key is not unique, only the first matching id is updated.
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ano);
                        updateStmt.setInt(i++, grau_serie);
                        updateStmt.setString(i++, turno);
                        updateStmt.setInt(i++, turma);
                        updateStmt.setString(i++, etapa);
                        updateStmt.setInt(i++, prova);
                        updateStmt.setInt(i++, definicao);
                        updateStmt.setInt(i++, grupo_gabarito);
                        updateStmt.setInt(i++, qtd_gabarito_0);
                        updateStmt.setInt(i++, qtd_gabarito_1);
                        updateStmt.setInt(i++, qtd_gabarito_2);
                        updateStmt.setInt(i++, qtd_gabarito_3);
                        updateStmt.setInt(i++, qtd_gabarito_4);
                        updateStmt.setInt(i++, qtd_gabarito_5);
                        updateStmt.setInt(i++, qtd_gabarito_6);
                        updateStmt.setInt(i++, qtd_gabarito_7);
                        updateStmt.setInt(i++, qtd_gabarito_8);
                        updateStmt.setInt(i++, qtd_gabarito_9);
                        updateStmt.setString(i++, simulado);
                        // Fills the 22nd parameter, the WHERE id=?, with the single column the
                        // SELECT returns. All 21 data columns, the key columns included, are
                        // rewritten.
                        updateStmt.setInt(i++, res.getInt(1)); // id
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
                        insertStmt.setInt(i++, definicao);
                        insertStmt.setInt(i++, grupo_gabarito);
                        insertStmt.setInt(i++, qtd_gabarito_0);
                        insertStmt.setInt(i++, qtd_gabarito_1);
                        insertStmt.setInt(i++, qtd_gabarito_2);
                        insertStmt.setInt(i++, qtd_gabarito_3);
                        insertStmt.setInt(i++, qtd_gabarito_4);
                        insertStmt.setInt(i++, qtd_gabarito_5);
                        insertStmt.setInt(i++, qtd_gabarito_6);
                        insertStmt.setInt(i++, qtd_gabarito_7);
                        insertStmt.setInt(i++, qtd_gabarito_8);
                        insertStmt.setInt(i++, qtd_gabarito_9);
                        insertStmt.setString(i++, simulado);
                        insertStmt.addBatch();
                        // Remembering the key makes a later line with the same key in this batch
                        // send the inserts first.
                        chavesNovas.add(chave);
                        novos++;
                    }

                    // Only lines that reached an UPDATE or an INSERT advance count. Lines skipped
                    // for parse errors or failed lookups do not. With BATCH_SIZE 118, the 118th
                    // queued line sends both batches and count returns to 0.
                    if (++count == BATCH_SIZE) {
                        try {
                            // UPDATEs go first, then INSERTs. Each has its own try, so a failure
                            // in one still lets the other be sent.
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            manterArquivo = true;
                            try {
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdeprv", ex.getMessage());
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
                                webhook.analytics("abcdeprv", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        count = 0;
                        // After both sends, every queued key is either in the table or dropped, so
                        // the set starts empty for the next batch.
                        chavesNovas.clear();
                        logger.info("AbcdePrv(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                } finally {
                    // The method's finally closes res again; closing a ResultSet that is already
                    // closed has no effect under JDBC.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // count is zero only when nothing was queued since the last full flush, so skipping
            // this block loses no rows. Otherwise it sends the remainder that is smaller than
            // BATCH_SIZE.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    manterArquivo = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("abcdeprv", ex.getMessage());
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
                        webhook.analytics("abcdeprv", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("AbcdePrv(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (IOException | SQLException ex) {
            // Reached when opening the file, reading a line, getting the connection or preparing a
            // statement fails, and also when closing the statements or the connection throws.
            logger.error("Erro durante a operação de salvarAbcdePrv: ", ex);
            manterArquivo = true;
            // The return still runs the finally, where the flag that was just set keeps the file.
            return;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // When delete returns false nothing is logged, and the method ends normally.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete())
                logger.info("{} foi deletado!", fileTxt.getName());
            // Limpando variáveis
            String linha = null;
            campos = null;
            // Logged even after an early return. The numbers are rows queued, not rows confirmed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAbcdePrv");
        }
    }

    /**
     * Deletes every row matching the seven-column key of each line; only the first eight fields
     * are read. A malformed line is logged and skipped. The file is kept on an IOException, a
     * SQLException that ends the loop or a failed DELETE.
     */
    public void deletarAbcdePrv(String FILENAME) throws IOException {
        logger.info("Iniciando deletarAbcdePrv");

        int atualizados = 0;
        // Starts false because every early failure here leaves through an exception or a return,
        // and both skip the deletion code at the end.
        boolean manterArquivo = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                // Prepared once and reused for the existence check of every line.
                PreparedStatement stm = connection.prepareStatement("SELECT recnum from abcdeprv "
                        + "WHERE codigo_escola =? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=?");
                String[] campos = null;
                ResultSet res = null;
                int recnum;
                int codigo_escola;
                int ano;
                int grau_serie;
                String turno;
                int turma;
                String etapa;
                int prova;

                String linha;
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split("\\Q},{\\E", -1);
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        grau_serie = Integer.parseInt(campos[3]);
                        turno = campos[4];
                        turma = Integer.parseInt(campos[5]);
                        etapa = campos[6];
                        prova = Integer.parseInt(campos[7]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // The message fills the first placeholder and the line fills the second.
                        // The exception, passed as the last argument, has its stack trace logged
                        // by SLF4J.
                        logger.error("Erro ao processar linha: {} - {}", exception.getMessage(), linha, exception);
                        continue;
                    }

                    definirFiltro(stm, codigo_escola, ano, grau_serie, turno, turma, etapa, prova);
                    // A SQLException from this query ends the loop for the whole file. One from
                    // the DELETE keeps the file and the loop goes on.
                    res = stm.executeQuery();

                    // The DELETE runs only when the SELECT finds at least one row, so a key with
                    // no rows is skipped and not counted.
                    if (res.next()) {

                        String queryDelete = "DELETE from abcdeprv " +
                                "WHERE codigo_escola =? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=?";
                        // A new statement is prepared for each key that exists. It removes every
                        // row with that key, not only the row the SELECT returned.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            definirFiltro(pstmt, codigo_escola, ano, grau_serie, turno, turma, etapa, prova);
                            pstmt.execute();
                            // Counts keys, not rows: a key matching three rows adds one.
                            atualizados++;
                            logger.info(
                                    " Escola:" + codigo_escola + " Ano:" + ano + " GS:" + grau_serie + " Turno:" + turno
                                            + " Turma:" + turma + " Etapa:" + etapa + " Prova:" + prova + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // The loop goes on with the same connection after a failed DELETE.
                            manterArquivo = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            }
        }

        // Reached only after the whole file was read without an uncaught SQLException or
        // IOException.
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete())
            logger.info("{} foi deletado!", fileTxt.getName());
    }

    // Preenche, na ordem da cláusula WHERE, os parâmetros que identificam uma prova
    private static void definirFiltro(PreparedStatement stmt, int codigo_escola, int ano, int grau_serie,
            String turno, int turma, String etapa, int prova) throws SQLException {
        // The SELECT and the DELETE in deletarAbcdePrv share this seven-column WHERE, so one
        // binding serves both. Changing the column order in either query requires the same change
        // here.
        stmt.setInt(1, codigo_escola);
        stmt.setInt(2, ano);
        stmt.setInt(3, grau_serie);
        stmt.setString(4, turno);
        stmt.setInt(5, turma);
        stmt.setString(6, etapa);
        stmt.setInt(7, prova);
    }

    @Override
    public void close() {
        // Only logs. The methods release their own resources, so using this class in
        // try-with-resources just adds this log line.
        logger.info("Recursos liberados em AbcdePrv.");
    }
}
