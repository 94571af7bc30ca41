/*
 * Loads rows of ocorr_texto_padrao, keyed by setor and ordem, from a "},{"-separated file, and
 * deletes the keys listed in another such file. salvarOcorr_Texto_Padrao parses each line into the
 * instance fields, looks the key up, and queues an update or an insert. Both batches are flushed
 * every 118 counted lines and at the end, and a repeated insert key forces an early insert flush.
 * Failed batches reduce the counters through JdbcUtil.naoGravadas and keep the file.
 * deletarOcorr_Texto_Padrao looks up and deletes each key, one line at a time.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Both methods keep the current line's values in instance fields, so calls on one instance share
 * that state.
 */
public class Ocorr_Texto_Padrao {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Ocorr_Texto_Padrao.class);

    /**
     * Setor, Ordem, Proposito and Texto are overwritten for each parsed line and keep the last
     * line's values after a call returns.
     */
    private int Setor;
    private int Ordem;
    private String Proposito;
    private String Texto;

    /**
     * Each valid line is queued as an update when (setor, ordem) exists and as an insert
     * otherwise. There is no unchanged check, so every existing row is rewritten. Errors are
     * logged, not rethrown, and the file is kept after a read or database failure.
     */
    public void salvarOcorr_Texto_Padrao(String FILENAME) throws IOException {
        logger.info("Iniciando salvarOcorr_Texto_Padrao");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Every line that reaches the lookup counts toward this size, because no line is skipped
        // as unchanged.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys in the form setor|ordem queued on insertStmt since the set was last cleared, for
        // example "2|7" for setor 2 and ordem 7.
        Set<String> pendentes = new HashSet<>();
        // Rows queued since the last flush of each batch, taken off the counters if it fails.
        int loteAtualizados = 0;
        int loteNovos = 0;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT setor FROM ocorr_texto_padrao WHERE setor=? AND ordem=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE ocorr_texto_padrao SET Proposito=?, Texto=? WHERE setor=? AND ordem=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO ocorr_texto_padrao (Setor, Ordem, Proposito, Texto) VALUES (?, ?, ?, ? )")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // A line with fewer than four fields or a non-numeric setor or ordem is logged
                    // and skipped. Fields after the fourth are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    Setor = Integer.parseInt(campos[0]);
                    Ordem = Integer.parseInt(campos[1]);
                    Proposito = campos[2];
                    // A literal "/r/n" in the text becomes a CR LF pair.
                    Texto = campos[3].replaceAll("/r/n", "\r\n");
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, Setor);
                selectStmt.setInt(2, Ordem);
                String chave = Setor + "|" + Ordem;

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    if (pendentes.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // loteNovos is reset below whether or not this flush failed, so a
                            // later failure accounts only for inserts queued after this point.
                            novos -= JdbcUtil.naoGravadas(sqlEx, loteNovos);
                            falhou = true;
                        }
                        loteNovos = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    // Only the existence of the row is checked. The selected setor value is not
                    // read.
                    if (res.next()) {
                        updateStmt.setString(1, Proposito);
                        updateStmt.setString(2, Texto);
                        updateStmt.setInt(3, Setor);
                        updateStmt.setInt(4, Ordem);
                        updateStmt.addBatch();
                        atualizados++;
                        loteAtualizados++;
                    } else {
                        insertStmt.setInt(1, Setor);
                        insertStmt.setInt(2, Ordem);
                        insertStmt.setString(3, Proposito);
                        insertStmt.setString(4, Texto);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                        loteNovos++;
                    }

                    // A failed flush is logged and count is still reset, so those rows are not
                    // queued again. Its rows that were not written are taken off the counters.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, loteNovos);
                            falhou = true;
                        }
                        // The per-batch counters restart with the next batch, so naoGravadas is
                        // only given the rows of the batch that failed.
                        loteAtualizados = 0;
                        loteNovos = 0;
                        count = 0;
                        pendentes.clear();
                        logger.info("Ocorr_Texto_Padrao(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup leaves the line unqueued and does not advance count.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closes each line's result set. The outer finally may close the last one
                    // again.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // The per-batch counters hold only the rows queued since the last periodic flush,
            // which is what the corrections below subtract from.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The progress log is written only when the final insert flush succeeds.
                    logger.info("Ocorr_Texto_Padrao(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, loteNovos);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Also reached when opening the file or connection, preparing a statement or reading a
            // line fails.
            logger.error("Erro durante a operação de salvarOcorr_Texto_Padrao: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    logger.error("Erro ao fechar res: ", e);
                }
            }

            // Runs after the reader is closed. The file is kept when a read or database step
            // failed.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarOcorr_Texto_Padrao");
        }
    }

    /**
     * Deletes rows matching setor and ordem from each line and reports the count on standard
     * output. A line with a missing second field or a non-numeric key is logged and skipped. After
     * a database error the file is kept.
     */
    public void deletarOcorr_Texto_Padrao(String FILENAME) throws IOException {
        // Unlike the save method, nothing is logged at start or finish, and the final count goes
        // to standard output.
        int atualizados = 0;
        boolean falhou = false;

        String linha;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        // Parsing writes the shared instance fields.
                        Setor = Integer.parseInt(campos[0]);
                        Ordem = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    String cmd = "SELECT Setor from ocorr_texto_padrao WHERE  setor = " + Setor + "  AND ordem = "
                            + Ordem;
                    System.out.println(cmd);
                    // A SQLException from this lookup leaves the loop and stops the remaining
                    // lines, while a failed delete only skips its own line.
                    ResultSet res = stm.executeQuery(cmd);
                    System.out.println("Entrou:" + res);
                    if (res.next() == true) {
                        String queryDelete = "DELETE from ocorr_texto_padrao WHERE  setor = " + Setor
                                + "  AND ordem = " + Ordem;
                        System.out.println(queryDelete);
                        // Deletes every row with this setor and ordem, but the count rises by one
                        // per statement.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("Registro excluído: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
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

        // This point is reached only if the file could be opened. After an SQL error the file is
        // kept.
        File fileTxt = new File(FILENAME);

        // A missing file or a null connection throws before this point, so the file is kept.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        // The total counts delete statements that succeeded, one for each key that was found.
        System.out.println(atualizados + " Registro excluído");
    }

}
