/*
 * Loads anexorec the same way the anexonot loaders do, with the key id_anexo, the text codigo and
 * ordem. salvarAnexoRec reads "recnum},{id_anexo},{codigo},{ordem},{anexo" lines and runs a SELECT
 * on the key, then an UPDATE or an INSERT. deletarAnexoRec DELETEs keyed rows that the SELECT
 * finds. Values are parsed into instance fields per line, and a manterArquivo flag decides whether
 * the input file is removed. salvarAnexoRec catches its errors and decides in a finally block;
 * deletarAnexoRec returns early on a SQLException and lets read errors propagate.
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

public class AnexoRec {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AnexoRec.class);
    /**
     * Current-line values; codigo is text here and is bound with setString.
     */
    private int recnum;
    private int id_anexo;
    private String codigo;
    private int ordem;
    private String anexo;

    /**
     * For example, "9},{100},{B7},{2},{a.pdf" gives recnum 9 and the key (100, "B7", 2). Fields
     * are not trimmed; a line with fewer than five fields, or a non-numeric recnum, id_anexo or
     * ordem, is skipped without keeping the file.
     */
    public void salvarAnexoRec(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        String[] campos = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                PreparedStatement stm = connection.prepareStatement(
                        "SELECT id_anexo from anexorec WHERE  id_anexo = ? AND codigo = ? AND ordem = ?");
                manterArquivo = false;
                String linha;
                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        id_anexo = Integer.parseInt(campos[1]);
                        codigo = campos[2];
                        ordem = Integer.parseInt(campos[3]);
                        anexo = campos[4];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // id_anexo still holds the previous line's value when recnum or id_anexo
                        // failed to parse, as for "x},{100},{B7},{2},{a".
                        logger.info(exception + " id_Anexo:" + id_anexo);
                        continue;
                    }
                    stm.setInt(1, id_anexo);
                    stm.setString(2, codigo);
                    stm.setInt(3, ordem);
                    ResultSet res = stm.executeQuery();
                    if (res.next()) {
                        // The key columns are rewritten with their own WHERE values, so only
                        // recnum and anexo change, on every row with that key.
                        String queryUpdate = "UPDATE anexorec SET recnum=?, id_anexo=?, codigo=?, ordem=?, anexo=? WHERE  id_anexo = ? AND codigo = ? AND ordem = ?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                            pstmt.setInt(1, recnum);
                            pstmt.setInt(2, id_anexo);
                            pstmt.setString(3, codigo);
                            pstmt.setInt(4, ordem);
                            pstmt.setString(5, anexo);
                            pstmt.setInt(6, id_anexo);
                            pstmt.setString(7, codigo);
                            pstmt.setInt(8, ordem);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("AnexoRec(s) atualizado(s): {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed UPDATE or INSERT keeps the file, but the loop goes on.
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    } else {
                        res.close();
                        String queryInsert = "INSERT INTO anexorec (recnum,id_anexo,codigo,ordem,anexo) VALUES (?,?,?,?,?)";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            pstmt.setInt(1, recnum);
                            pstmt.setInt(2, id_anexo);
                            pstmt.setString(3, codigo);
                            pstmt.setInt(4, ordem);
                            pstmt.setString(5, anexo);
                            pstmt.execute();
                            novos++;
                            logger.info("AnexoRec(s) cadastrado(s): {}", novos);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            manterArquivo = true;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            manterArquivo = true;
        } finally {
            // The finally block deletes the file unless a database or read error stopped the load,
            // a row failed or the connection was null; the file is kept so its rows can be loaded
            // again.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
        }
        // Also logged after read and SQL errors, but not when an unchecked exception, such as the
        // null-connection case, escapes.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes anexorec rows matching "id_anexo},{codigo},{ordem". recnum and anexo are not part of
     * this format. A failed DELETE keeps the file.
     */
    public void deletarAnexoRec(String FILENAME) throws IOException {
        int atualizados = 0;
        String[] campos = null;
        boolean manterArquivo = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // Without an IOException catch, a read error propagates to the caller and skips the
            // file check. A SQLException outside the per-row try returns early, with the file
            // kept.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                PreparedStatement stm = connection.prepareStatement(
                        "SELECT id_anexo from anexorec WHERE  id_anexo = ? AND codigo = ? AND ordem = ?");
                String linha;
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        id_anexo = Integer.parseInt(campos[0]);
                        codigo = campos[1];
                        ordem = Integer.parseInt(campos[2]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // The whole raw line is logged, so the failing input is visible.
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    stm.setInt(1, id_anexo);
                    stm.setString(2, codigo);
                    stm.setInt(3, ordem);
                    ResultSet res = stm.executeQuery();
                    // A key with no row is skipped without keeping the file. The DELETE removes
                    // every row with that key, while atualizados counts lines, not rows.
                    if (res.next()) {
                        String queryDelete = "DELETE from anexorec WHERE  id_anexo = ? AND codigo = ? AND ordem = ?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setInt(1, id_anexo);
                            pstmt.setString(2, codigo);
                            pstmt.setInt(3, ordem);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Matrícula:" + id_anexo + " Ano:" + codigo + " Resp:" + ordem + " excluída");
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
                return;
            }
        }
        File fileTxt = new File(FILENAME);
        // A failed delete is not logged.
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

}
