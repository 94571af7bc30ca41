/*
 * Loads text-file records into the resposta table, or removes matching rows, keyed on
 * numero_assunto, numero_sub_tit, numero_pergunta and matricula. Both methods read ISO-8859-1
 * lines split on "},{" and parse them into the shared instance fields. Each then looks the key up
 * with a SELECT built from those integers and runs one UPDATE, INSERT or DELETE per line on a
 * single pooled connection. A local flag records row failures, and the input file is deleted only
 * when the run reaches its end with no failed row.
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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class Resposta {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(
            Resposta.class);

    /**
     * Overwritten by each parsed line in either method. A line that fails partway keeps the fields
     * parsed before the failure, while the later ones still hold the previous line's values.
     */
    private int recnum;
    private int numero_assunto;
    private int numero_sub_tit;
    private int numero_pergunta;
    private int matricula;
    private String resposta;

    /**
     * Each line is
     * recnum},{numero_assunto},{numero_sub_tit},{numero_pergunta},{matricula},{resposta and is
     * written with its own statement, with no batching.
     */
    public void salvarResposta(String FILENAME) throws IOException {

        int atualizados = 0;
        int novos = 0;
        String linha;

        String[] campos = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {

                    try {
                        // The -1 limit keeps trailing empty pieces, so "1},{2},{3},{4},{5},{"
                        // gives six fields with resposta equal to "". Without it, only five pieces
                        // remain and campos[5] throws.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        numero_assunto = Integer.parseInt(campos[1]);
                        numero_sub_tit = Integer.parseInt(campos[2]);
                        numero_pergunta = Integer.parseInt(campos[3]);
                        matricula = Integer.parseInt(campos[4]);
                        // Only the sixth piece is kept, so any "},{" inside the answer text cuts
                        // it short.
                        resposta = campos[5];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Prints whatever numero_assunto holds. That is this line's value only if
                        // campos[1] parsed, otherwise the earlier line's value or 0.
                        logger.info(exception + " Matrícula:" + numero_assunto);
                        continue;
                    }

                    // Only parsed ints are concatenated, so the SQL text receives only digits and
                    // minus signs.
                    String cmd = "SELECT numero_assunto from resposta WHERE  numero_assunto=" + numero_assunto
                            + " AND numero_sub_tit=" + numero_sub_tit
                            + " AND numero_pergunta=" + numero_pergunta
                            + " AND matricula=" + matricula;

                    // A failing SELECT is caught outside the loop, which stops processing of the
                    // remaining lines. The file is then kept.
                    ResultSet res = stm.executeQuery(cmd);

                    // A match updates only recnum and resposta. Every row with these four keys is
                    // changed, but atualizados counts one per line.
                    if (res.next()) {

                        String queryUpdate = "UPDATE resposta SET recnum=?, resposta=? WHERE  numero_assunto=" + numero_assunto
                                + " AND numero_sub_tit=" + numero_sub_tit
                                + " AND numero_pergunta=" + numero_pergunta
                                + " AND matricula=" + matricula;

                        try ( PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {

                            pstmt.setInt(1, recnum);

                            pstmt.setString(2, resposta);

                            pstmt.executeUpdate();

                            atualizados++;
                            logger.info("Resposta(s) atualizado(s): {}", atualizados);

                            pstmt.close();

                        } catch (SQLException e) {

                            logger.error("Erro durante a operação: ", e);
                            // The failing line is logged and the loop continues, but the file will
                            // be kept.
                            falhou = true;
                        }
                    } else {

                        res.close();

                        String queryInsert = "INSERT INTO resposta (recnum,numero_assunto,numero_sub_tit,numero_pergunta,matricula,resposta ) VALUES (?,?,?,?,?,?)";

                        try ( PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {

                            pstmt.setInt(1, recnum);
                            pstmt.setInt(2, numero_assunto);
                            pstmt.setInt(3, numero_sub_tit);
                            pstmt.setInt(4, numero_pergunta);
                            pstmt.setInt(5, matricula);
                            pstmt.setString(6, resposta);

                            pstmt.execute();
                            novos++;
                            logger.info("Resposta(s) cadastrado(s): {}", novos);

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
                // Returning here also skips the file deletion and the summary counts.
                return;
            }
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }

        // A database or I/O failure returns before this point, and a failed row keeps the file too.
        // Any other exception skips the deletion.
        File fileTxt = new File(FILENAME);

        // delete() returns false when the file cannot be removed, and nothing is logged then.
        if (!falhou && fileTxt.delete()) { // returns Boolean value
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Reads five integers per line. A line that fails to parse is logged and skipped. An
     * IOException or an SQLException that ends the loop leaves the file in place.
     */
    public void deletarResposta(String FILENAME) throws IOException {

        // Counts lines whose DELETE ran without error, not rows removed.
        int atualizados = 0;
        String linha;

        String[] campos = null;
        boolean falhou = false;

        // An IOException here is not caught. It reaches the caller after the reader is closed,
        // whereas salvarResposta logs it and returns.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {

                    campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                        // recnum must still parse even though neither query uses it, so a
                        // four-field line is rejected.
                        recnum = Integer.parseInt(campos[0]);
                        numero_assunto = Integer.parseInt(campos[1]);
                        numero_sub_tit = Integer.parseInt(campos[2]);
                        numero_pergunta = Integer.parseInt(campos[3]);
                        matricula = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Matrícula:" + numero_assunto);
                        continue;
                    }

                    String cmd = "SELECT numero_assunto from resposta WHERE  numero_assunto=" + numero_assunto
                            + " AND numero_sub_tit=" + numero_sub_tit
                            + " AND numero_pergunta=" + numero_pergunta
                            + " AND matricula=" + matricula;

                    // An SQLException here is caught outside the loop, which ends processing of
                    // the remaining lines and keeps the file.
                    ResultSet res = stm.executeQuery(cmd);

                    // A key with no row is skipped silently, neither counted nor treated as a
                    // failure.
                    if (res.next()) {

                        String queryDelete = "DELETE from resposta WHERE  numero_assunto=" + numero_assunto
                                + " AND numero_sub_tit=" + numero_sub_tit
                                + " AND numero_pergunta=" + numero_pergunta
                                + " AND matricula=" + matricula;
                        try ( PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

                            pstmt.execute();

                            atualizados++;

                            logger.info(" Resposta:" + numero_assunto + " excluída");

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
                // Returning skips the deletion, so a partially processed file stays and is read
                // again from its first line on a later run.
                return;
            }
        }
        File fileTxt = new File(FILENAME);

        if (!falhou && fileTxt.delete()) { // returns Boolean value
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

}
