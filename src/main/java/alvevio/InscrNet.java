/*
 * Copies rows of the inscricoes table from an ISO-8859-1 text file whose fields are separated by
 * "},{", keyed by inscricao. salvarInscrNet parses each line into the instance fields, looks the
 * key up with a plain Statement and then runs one UPDATE or INSERT per line at once, without
 * batching. deletarInscrNet looks each key up and deletes its rows. Because the parsed values live
 * in instance fields, calls on one instance share that state. Each method deletes the input file
 * only when it reached the end with no failed statement, and close only logs.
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

public class InscrNet implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(InscrNet.class);

    /**
     * Values of the line being processed, overwritten field by field; when a parse fails part way,
     * the earlier fields already hold the new line while the later ones keep the previous line's
     * values.
     */
    private int inscricao;
    private int controle;
    private int codigo_escola;
    private int grau_serieN;
    private String turnoN;
    private int ano_matricula;
    private int matricula;
    private int lib_agend_selec;
    private String senha;

    /**
     * Each line needs 9 fields, and every field except turnoN and senha must parse as int. The
     * file is deleted afterwards unless a read or database error ended the run or a statement
     * failed.
     */
    public void salvarInscrNet(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String linha;
        String[] campos = null;
        boolean manterArquivo = false;
        // The reader wraps the connection, so an IOException while opening or reading is caught at
        // the outer level below.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // The Statement runs only the lookups; updates and inserts get their own prepared
            // statements per line.
            try (Connection connection = ConexaoPropertiesHikari.getConnection(); Statement stm = connection.createStatement()) {
                while ((linha = reader.readLine()) != null) {
                    try {
                        // The -1 limit keeps trailing empty fields, so a blank senha at the end
                        // still counts as the ninth field.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        this.inscricao = Integer.parseInt(campos[0]);
                        this.controle = Integer.parseInt(campos[1]);
                        this.codigo_escola = Integer.parseInt(campos[2]);
                        this.grau_serieN = Integer.parseInt(campos[3]);
                        this.turnoN = campos[4];
                        this.ano_matricula = Integer.parseInt(campos[5]);
                        this.matricula = Integer.parseInt(campos[6]);
                        this.lib_agend_selec = Integer.parseInt(campos[7]);
                        this.senha = campos[8];

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Goes to standard output rather than the log. The inscricao shown is the
                        // new value when parsing failed after field 0, and otherwise the previous
                        // line's, or 0 before any line parsed.
                        System.out.println(exception + " Inscrição:" + inscricao);
                        continue;
                    }

                    String cmd = "SELECT inscricao from inscricoes WHERE "
                            + " inscricao = '" + inscricao + "'";
                    // Executing stm again closes the result set of the previous line, as JDBC does
                    // when a Statement is re-executed.
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // inscricao is set to the same value it is matched on, so the key does not
                        // change.
                        String queryUpdate = "UPDATE inscricoes SET inscricao=?, controle=?, codigo_escola=?, grau_serieN=?, turnoN=?, ano_matricula=?, matricula=?, lib_agend_selec=?, senha=? WHERE "
                                + " inscricao = '" + inscricao + "'";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                            pstmt.setInt(1, inscricao);
                            pstmt.setInt(2, controle);
                            pstmt.setInt(3, codigo_escola);
                            pstmt.setInt(4, grau_serieN);
                            pstmt.setString(5, turnoN);
                            pstmt.setInt(6, ano_matricula);
                            pstmt.setInt(7, matricula);
                            pstmt.setInt(8, lib_agend_selec);
                            // senha is stored as "" when empty or equal to the eight-space string
                            // checked here; a value of, say, four spaces is stored as read.
                            if (null == senha || senha.equals("        ") || senha.isEmpty()) {
                                pstmt.setString(9, "");
                            } else {
                                pstmt.setString(9, senha);
                            }
                            pstmt.executeUpdate();
                            atualizados++;
                            // Only statements that succeed are counted. A failed update or insert
                            // is logged and keeps the file, and the loop moves on to the next line.
                            logger.info("InscrNet(s) atualizado(s): {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    } else {
                        res.close();
                        String queryInsert = "INSERT INTO inscricoes (inscricao, controle, codigo_escola, grau_serieN, turnoN, ano_matricula, matricula, lib_agend_selec, senha)"
                                + " VALUES (?,?,?,?,?,?,?,?,?)";

                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            pstmt.setInt(1, inscricao);
                            pstmt.setInt(2, controle);
                            pstmt.setInt(3, codigo_escola);
                            pstmt.setInt(4, grau_serieN);
                            pstmt.setString(5, turnoN);
                            pstmt.setInt(6, ano_matricula);
                            pstmt.setInt(7, matricula);
                            pstmt.setInt(8, lib_agend_selec);
                            if (null == senha || senha.equals("        ") || senha.isEmpty()) {
                                pstmt.setString(9, "");
                            } else {
                                pstmt.setString(9, senha);
                            }
                            // execute is used here and its boolean result ignored; a failure
                            // surfaces as SQLException instead.
                            pstmt.execute();
                            novos++;
                            logger.info("InscrNet(s) cadastrado(s): {}", novos);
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
                // A SQLException from connecting, creating the Statement or a lookup ends the run
                // without deleting the file; failures of single updates and inserts are caught per
                // line above.
                return;
            }
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            // Every IOException from the reader is logged here and ends the run without the
            // deletion below, so it does not reach the caller.
            return;
        }
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        // Totals are logged only when the run reached this point.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Only the first two fields are parsed, and the second must be numeric even though only
     * inscricao is used in the match. A line that fails to parse is logged and skipped.
     */
    public void deletarInscrNet(String FILENAME) throws IOException {
        int atualizados = 0;
        String linha;
        String[] campos = null;
        // Unlike salvarInscrNet, IOExceptions from the reader are not caught and propagate to the
        // caller.
        boolean manterArquivo = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Used for the lookups; the delete itself is prepared per matching line.
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        this.inscricao = Integer.parseInt(campos[0]);
                        this.controle = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Same standard-output message as in salvarInscrNet; the line is skipped.
                        System.out.println(exception + " Inscrição:" + inscricao);
                        continue;
                    }
                    String cmd = "SELECT inscricao from inscricoes WHERE "
                            + " inscricao = '" + inscricao + "'";
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // The delete matches on inscricao only, so every row with that value is
                        // removed at once, and controle takes no part.
                        String queryDelete = "DELETE from inscricoes WHERE "
                                + " inscricao = '" + inscricao + "'";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            // The key is already in the SQL text, so no parameters are bound.
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Inscrição:" + inscricao + " excluída");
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
                // Returns without deleting the file when connecting or a lookup fails.
                return;
            }
        }
        File fileTxt = new File(FILENAME);
        // The file is deleted unless a single delete failed.
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Apart from the parsed fields nothing is held per instance, so closing only logs.
     */
    @Override
    public void close() {

        logger.info("Recursos liberados em {}.", InscrNet.class.getSimpleName());
    }

}
