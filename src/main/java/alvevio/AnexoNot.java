/*
 * Applies text files of "},{"-separated rows to the anexonot table, using a connection from
 * ConexaoPropertiesHikari. salvarAnexoNot upserts: for each line, a SELECT on the key codigo,
 * ordem and anexo chooses between an UPDATE and an INSERT. deletarAnexoNot uses the same SELECT to
 * decide whether to DELETE. Parsed values live in instance fields overwritten per line. A file is
 * deleted only after every line was read and no per-row statement failed.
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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class AnexoNot {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AnexoNot.class);
    /**
     * Scratch values for the current line; a skipped line leaves them holding values from the
     * partial parse or from earlier lines.
     */
    private int recnum;
    private int codigo;
    private int ordem;
    private String anexo;

    /**
     * Expects "recnum},{codigo},{ordem},{anexo"; for example, "9},{100},{2},{a.pdf" gives recnum 9
     * and the key (100, 2, "a.pdf"). Fields are not trimmed, so " 5" fails to parse and the line
     * is skipped; the limit -1 lets anexo be empty.
     */
    public void salvarAnexoNot(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Prepared once and re-executed for each line. Each executeQuery on the same
                // statement closes its previous ResultSet, so a result left open on the UPDATE
                // branch is released on the next line.
                PreparedStatement stm = connection.prepareStatement(
                        "SELECT codigo from anexonot WHERE  codigo = ? AND ordem = ? AND anexo = ?");
                String linha;
                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        codigo = Integer.parseInt(campos[1]);
                        ordem = Integer.parseInt(campos[2]);
                        anexo = campos[3];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Prints the fields as they stand after the failure, so earlier values can
                        // appear: for "9},{x},{2},{a", only recnum is new, and codigo, ordem and
                        // anexo still hold the previous line's values.
                        logger.info(exception + " Código:" + codigo + " Ano:" + ordem + " Resp:" + anexo);
                        continue;
                    }
                    stm.setInt(1, codigo);
                    stm.setInt(2, ordem);
                    stm.setString(3, anexo);
                    ResultSet res = stm.executeQuery();
                    if (res.next()) {
                        // codigo, ordem and anexo are written back with the values from the WHERE
                        // clause, so only recnum changes, on every row sharing the key; the
                        // counter still rises by one.
                        String queryUpdate = "UPDATE anexonot SET recnum=?, codigo=?, ordem=?, anexo=? WHERE  codigo = ? AND ordem = ? AND anexo = ?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                            pstmt.setInt(1, recnum);
                            pstmt.setInt(2, codigo);
                            pstmt.setInt(3, ordem);
                            pstmt.setString(4, anexo);
                            pstmt.setInt(5, codigo);
                            pstmt.setInt(6, ordem);
                            pstmt.setString(7, anexo);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("AnexoNot(s) atualizado(s): {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed UPDATE or INSERT keeps the file, and the loop goes on to
                            // the next line.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    } else {
                        res.close();
                        String queryInsert = "INSERT INTO anexonot (recnum,codigo,ordem,anexo) VALUES (?,?,?,?)";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            pstmt.setInt(1, recnum);
                            pstmt.setInt(2, codigo);
                            pstmt.setInt(3, ordem);
                            pstmt.setString(4, anexo);
                            pstmt.execute();
                            novos++;
                            logger.info("AnexoNot(s) cadastrado(s): {}", novos);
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
                return;
            }
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }
        // A database or I/O failure returns before this point, so the file is kept, and a failed
        // row keeps it too.
        File fileTxt = new File(FILENAME);
        // A failed delete is not logged.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Expects "codigo},{ordem},{anexo", with no recnum. With no IOException handler, a read error
     * propagates to the caller before the file check, so the file stays; a SQLException returns
     * early with the file kept.
     */
    public void deletarAnexoNot(String FILENAME) throws IOException {
        int atualizados = 0;
        String[] campos = null;
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                PreparedStatement stm = connection.prepareStatement(
                        "SELECT codigo from anexonot WHERE  codigo = ? AND ordem = ? AND anexo = ?");
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // A line with too few fields or a non-numeric number is logged and skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        codigo = Integer.parseInt(campos[0]);
                        ordem = Integer.parseInt(campos[1]);
                        anexo = campos[2];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // As in salvarAnexoNot, the logged values can come from an earlier line.
                        logger.info(exception + " Código:" + codigo + " Ano:" + ordem + " Resp:" + anexo);
                        continue;
                    }

                    stm.setInt(1, codigo);
                    stm.setInt(2, ordem);
                    stm.setString(3, anexo);
                    ResultSet res = stm.executeQuery();
                    // A key with no row is skipped silently and does not keep the file. The DELETE
                    // removes every row with that key, while atualizados counts lines, not rows.
                    if (res.next()) {
                        String queryDelete = "DELETE from anexonot WHERE  codigo = ? AND ordem = ? AND anexo = ?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setInt(1, codigo);
                            pstmt.setInt(2, ordem);
                            pstmt.setString(3, anexo);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Código: " + codigo + " excluída");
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
                return;
            }
        }
        // Reached only after every line was handled; the file stays if any DELETE failed, and a
        // failed delete is not logged.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
