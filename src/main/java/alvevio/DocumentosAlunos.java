/*
 * Applies "},{"-separated lines to the docsalun table one statement at a time, without batching:
 * salvarDocsAlun updates or inserts by matricula, codigo_escola, ano and Codigo_Documento, and
 * deletarDocsAlun deletes by the same four values. Each line's fields are stored as raw text in
 * the instance fields and bound with setString, with no numeric parsing. A prepared SELECT, reused
 * for every line, decides which write runs, and each write uses a new PreparedStatement. The input
 * file is deleted only when the loop finishes and no write failed.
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

public class DocumentosAlunos {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DocumentosAlunos.class);
    /**
     * These hold the current line's first five fields as read and are overwritten line by line.
     * deletarDocsAlun sets the first four and leaves Entregou unchanged.
     */
    private String Matricula;
    private String Codigo_Escola;
    private String Ano;
    private String Codigo_Documeto;
    private String Entregou;

    /**
     * Sets entregou on every row matching the four keys, or inserts a row without recnum when none
     * exists. A line needs five fields; a shorter one is logged and skipped and does not keep the
     * file. A failing lookup ends the whole loop, because only the write statements catch their
     * own errors.
     */
    public void salvarDocsAlun(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        boolean falhou = false;
        ResultSet res;
        PreparedStatement stm;
        String[] campos = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection();) {
                // Prepared once and reused. Under JDBC, each new executeQuery closes the previous
                // ResultSet.
                stm = connection.prepareStatement("SELECT id from docsalun WHERE  matricula = ? AND codigo_escola = ? and ano = ? and Codigo_Documento = ?");
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // With limit -1, a line ending in the separator still yields its empty final
                    // field. A line with fewer than five fields is skipped, and extra fields are
                    // ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        Matricula = campos[0];
                        Codigo_Escola = campos[1];
                        Ano = campos[2];
                        Codigo_Documeto = campos[3];
                        Entregou = campos[4];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    stm.setString(1, Matricula);
                    stm.setString(2, Codigo_Escola);
                    stm.setString(3, Ano);
                    stm.setString(4, Codigo_Documeto);
                    res = stm.executeQuery();
                    // The lookup only chooses between update and insert. The id it returns is not
                    // used.
                    if (res.next()) {
                        String queryUpdate = "UPDATE docsalun SET entregou=? WHERE  matricula = ? AND codigo_escola = ? and ano = ? and Codigo_Documento = ?";
                        // A new PreparedStatement is prepared for each line and closed by the
                        // try-with-resources.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                            pstmt.setString(1, Entregou);
                            pstmt.setString(2, Matricula);
                            pstmt.setString(3, Codigo_Escola);
                            pstmt.setString(4, Ano);
                            pstmt.setString(5, Codigo_Documeto);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("DocsAlun(s) atualizada(s): {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed write is logged, keeps the file, and the next line is still
                            // processed.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    } else {
                        // Closed here only on the insert path. On the update path, the next
                        // executeQuery on stm, or the connection close, releases it.
                        res.close();
                        String queryInsert = "INSERT INTO docsalun (matricula, codigo_escola, ano, codigo_documento, entregou) VALUES (?, ?, ?, ?, ?)";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            pstmt.setString(1, Matricula);
                            pstmt.setString(2, Codigo_Escola);
                            pstmt.setString(3, Ano);
                            pstmt.setString(4, Codigo_Documeto);
                            pstmt.setString(5, Entregou);
                            pstmt.execute();
                            novos++;
                            logger.info("DocsAlun(s) cadastrado(s): {}", novos);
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
                // Returning here also skips the total logs below, not only the file delete.
                return;
            }
        }

        // Reached after normal completion only. A caught SQLException skips it, and a failed write
        // sets falhou, so the file is kept.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());

        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes every row matching each line's first four fields, bound as text. A line with fewer
     * than four fields is logged and skipped. A failed lookup or connection ends the method
     * through the return below, which keeps the file and prints no count.
     */
    public void deletarDocsAlun(String FILENAME) throws IOException {

        int atualizados = 0;
        boolean falhou = false;
        ResultSet res;
        PreparedStatement stm;
        String[] campos = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection();) {
                String cmd = "SELECT id from docsalun WHERE  matricula = ? and codigo_escola = ? and ano = ? and codigo_documento = ?";
                // Prepared once outside the loop. The cmd printed for each line shows the
                // placeholders, not the bound values.
                stm = connection.prepareStatement(cmd);
                String linha;
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        Matricula = campos[0];
                        Codigo_Escola = campos[1];
                        Ano = campos[2];
                        Codigo_Documeto = campos[3];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    System.out.println(cmd);
                    stm.setString(1, Matricula);
                    stm.setString(2, Codigo_Escola);
                    stm.setString(3, Ano);
                    stm.setString(4, Codigo_Documeto);
                    res = stm.executeQuery();
                    System.out.println("Entrou:" + res);
                    // atualizados counts lines whose DELETE ran, adding 1 however many rows the
                    // DELETE removed.
                    if (res.next()) {
                        String queryDelete = "DELETE from docsalun WHERE  matricula = ? and codigo_escola = ? and ano = ? and codigo_documento = ?";
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, Matricula);
                            pstmt.setString(2, Codigo_Escola);
                            pstmt.setString(3, Ano);
                            pstmt.setString(4, Codigo_Documeto);
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("DocsAlun excluída: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // The loop goes on after a failed DELETE, and falhou keeps the file.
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
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());
        // Printed only after a normal finish, through standard output instead of the logger.
        System.out.println(atualizados + " Registro excluído");
    }
}
