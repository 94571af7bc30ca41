/*
 * Imports and removes itemempr rows from text files in which each line holds fields separated by
 * "},{" and is read as ISO-8859-1. The import looks each line up by cod_emprestimo and cod_tombo.
 * It queues an update when a row matches and an insert when none does, and runs both batches every
 * 118 queued lines and once more at the end. The removal reads the same two codes from each line
 * and deletes matching rows one line at a time. Each method opens its own reader, pooled
 * connection and statements per call, and deletes the input file only when no error flagged it to
 * be kept.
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

import org.slf4j.LoggerFactory;

/**
 * Holds no connection or stream between calls, since each method opens and closes its own
 * resources; the static logger is its only field.
 */
public class ItemEmpr implements AutoCloseable {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(ItemEmpr.class);
    private static final int BATCH_SIZE = 118;

    /**
     * Each line holds ten fields separated by "},{". A line that matches an existing row becomes
     * an update; any other line becomes an insert. Errors are logged, not thrown. The input file
     * is deleted at the end only when no connection, read or database error occurred.
     */
    public void salvarItemEmpr(String FILENAME) throws IOException {

        logger.info("Iniciando salvarItemEmpr");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Keys of rows queued in insertStmt since it last ran. A repeated key forces a flush and a
        // clear before it is added again, so the set holds one entry per queued insert.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM itemempr WHERE cod_emprestimo=? AND cod_tombo=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE itemempr SET recnum=?, cod_emprestimo=?, cod_tombo=?, data_emprestimo=?, data_limite=?, renovacao=?, data_devolucao=?,  multa_aplicada=?, status=?, usr_devolucao=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO itemempr (recnum, cod_emprestimo, cod_tombo, data_emprestimo, data_limite, renovacao, data_devolucao,  multa_aplicada, status, usr_devolucao) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
        ) {
            manterArquivo = false;
            while ((linha = reader.readLine()) != null) {
                int recnum, cod_emprestimo, cod_tombo, renovacao, usr_devolucao;
                String data_emprestimo, data_limite, data_devolucao, multa_aplicada, status;

                try {
                    // A line with fewer than ten fields throws ArrayIndexOutOfBoundsException and
                    // is skipped, and fields past the tenth are ignored. Integer.parseInt accepts
                    // no padding, so a numeric field of " 12" throws NumberFormatException and
                    // also skips the line.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    cod_emprestimo = Integer.parseInt(campos[1]);
                    cod_tombo = Integer.parseInt(campos[2]);
                    data_emprestimo = campos[3];
                    data_limite = campos[4];
                    renovacao = Integer.parseInt(campos[5]);
                    data_devolucao = campos[6];
                    multa_aplicada = campos[7];
                    status = campos[8];
                    usr_devolucao = Integer.parseInt(campos[9]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;  // Pula para a próxima linha se houver um erro na linha atual
                }

                // For example, cod_emprestimo 15 and cod_tombo 302 give "15},{302". The separator
                // keeps the pair 1 and 23 distinct from 12 and 3.
                String chave = cod_emprestimo + "},{" + cod_tombo;
                // Only the insert batch runs here, while count and the update batch carry on. A
                // failure is logged and flags the file to be kept, and the set is still cleared.
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        manterArquivo = true;
                    }
                    pendentes.clear();
                }

                selectStmt.setInt(1, cod_emprestimo);
                selectStmt.setInt(2, cod_tombo);

                try {
                    // Only rows already sent to the database are found here, so the insert batch
                    // is run above before a key already queued for insert is looked up again.
                    res = selectStmt.executeQuery();

                    // Only the first matching row is used. res.getInt(1) below takes the first
                    // column of SELECT * as the id the update targets, so other rows with the same
                    // pair are left unchanged.
                    if (res.next()) {

                        // Construindo o comando de UPDATE
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, cod_emprestimo);
                        updateStmt.setInt(3, cod_tombo);

                        // A date field of exactly ten spaces, the text "null" or an empty string
                        // is sent as SQL NULL. Anything else, including nine spaces, is passed as
                        // a string for the database to convert.
                        if (!data_emprestimo.equals("          ") && !data_emprestimo.equals("null") && !data_emprestimo.isEmpty()) {
                            updateStmt.setString(4, data_emprestimo);
                        } else {
                            updateStmt.setNull(4, java.sql.Types.DATE); // Define como NULL se estiver vazio
                        }

                        if (!data_limite.equals("          ") && !data_limite.equals("null") && !data_limite.isEmpty()) {
                            updateStmt.setString(5, data_limite);
                        } else {
                            updateStmt.setNull(5, java.sql.Types.DATE);
                        }

                        updateStmt.setInt(6, renovacao);
                        if (!data_devolucao.equals("          ") && !data_devolucao.equals("null") && !data_devolucao.isEmpty()) {
                            updateStmt.setString(7, data_devolucao);
                        } else {
                            updateStmt.setNull(7, java.sql.Types.DATE); // Define como NULL se estiver vazio
                        }
                        // multa_aplicada and status get no blank check, so a blank field is stored
                        // as the blank string itself.
                        updateStmt.setString(8, multa_aplicada);
                        updateStmt.setString(9, status);
                        updateStmt.setInt(10, usr_devolucao);
                        // The id from the matched row, not any field of the line, picks the row to
                        // overwrite. cod_emprestimo and cod_tombo are rewritten with the values
                        // they were matched on.
                        updateStmt.setInt(11, res.getInt(1));

                        updateStmt.addBatch();
                        // atualizados and novos count lines when they are queued. A batch that
                        // later fails does not lower them.
                        atualizados++;
                    } else {
                        // Construindo o comando de INSERT
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, cod_emprestimo);
                        insertStmt.setInt(3, cod_tombo);
                        // Uses the same blank-to-NULL rule as the update branch, and both
                        // statements use the same positions for the first ten parameters.
                        if (!data_emprestimo.equals("          ") && !data_emprestimo.equals("null") && !data_emprestimo.isEmpty()) {
                            insertStmt.setString(4, data_emprestimo);
                        } else {
                            insertStmt.setNull(4, java.sql.Types.DATE); // Define como NULL se estiver vazio
                        }

                        if (!data_limite.equals("          ") && !data_limite.equals("null") && !data_limite.isEmpty()) {
                            insertStmt.setString(5, data_limite);
                        } else {
                            insertStmt.setNull(5, java.sql.Types.DATE);
                        }
                        insertStmt.setInt(6, renovacao);
                        if (!data_devolucao.equals("          ") && !data_devolucao.equals("null") && !data_devolucao.isEmpty()) {
                            insertStmt.setString(7, data_devolucao);
                        } else {
                            insertStmt.setNull(7, java.sql.Types.DATE); // Define como NULL se estiver vazio
                        }
                        insertStmt.setString(8, multa_aplicada);
                        insertStmt.setString(9, status);
                        insertStmt.setInt(10, usr_devolucao);

                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;

                    }


                    // Incrementando o contador de lotes
                    count++;
                    // count only advances for a line that was queued, so a line whose SELECT threw
                    // does not advance it. When the 118th queued line arrives, both batches run.
                    // count then restarts at 0, and pendentes is cleared because the insert batch
                    // is empty again.
                    if (count == BATCH_SIZE) {
                        try {
                            // Updates run before inserts, each batch in its own try.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("ItemEmpr(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // The line is dropped and the loop continues with the next one. The failure
                    // can come from setting a parameter, executeQuery, next or addBatch.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                } finally {
                    // res keeps its last value after the loop, so the outer finally closes it
                    // again, which JDBC treats as a no-op on a closed ResultSet.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executa o lote final se houver registros restantes
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    // This progress line is logged only when the final insert batch succeeds.
                    logger.info("ItemEmpr(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarItemEmpr: ", ex);
            manterArquivo = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Delete o arquivo de entrada após o processamento
            File fileTxt = new File(FILENAME);
            // A delete that returns false, for instance when the file is already gone, produces no
            // log line.
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarItemEmpr");
        }
    }


    /**
     * Takes cod_emprestimo from field 1 and cod_tombo from field 2, ignoring field 0. For each
     * pair found in itemempr it deletes every row with that pair. A failed DELETE is printed and
     * keeps the file, while a failed SELECT ends the whole loop through the outer catch.
     */
    public void deletarItemEmpr(String FILENAME) throws IOException {

        int atualizados = 0;
        String linha;
        String[] campos = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             Statement stm = connection.createStatement()) {
            manterArquivo = false;
            int cod_emprestimo = 0;
            int cod_tombo = 0;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    cod_emprestimo = Integer.parseInt(campos[1]);
                    cod_tombo = Integer.parseInt(campos[2]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                String cmd = "SELECT cod_emprestimo from itemempr WHERE  cod_emprestimo = " + cod_emprestimo + " and cod_tombo = " + cod_tombo;
                // Executing again on the same Statement closes its previous ResultSet, so one stm
                // serves every line.
                ResultSet res = stm.executeQuery(cmd);
                if (res.next()) {
                    // The SELECT only gates the DELETE. The DELETE removes all rows with the pair,
                    // but atualizados grows by one per line rather than per row removed.
                    String queryDelete = "DELETE from itemempr WHERE  cod_emprestimo = " + cod_emprestimo + " and cod_tombo = " + cod_tombo;
                    System.out.println(queryDelete);
                    try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                        System.out.println(pstmt);
                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("ItemEmpr excluído: {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        // Processing goes on with the next line; this error is printed to standard
                        // output instead of the logger.
                        System.out.println(e + " cod_emprestimo:" + cod_emprestimo);
                        manterArquivo = true;
                    }
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteDefalt: ", ex);
            manterArquivo = true;
        } finally {
            // The file is kept after a database error, a read IOException or a null connection.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            System.out.println(atualizados + " Registro excluído");
        }
    }

    /**
     * Only logs, since there is nothing to release. It lets callers create instances in
     * try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em itemEmpr.");
    }


}
