/*
 * Synchronises the assunto table with a text file of "},{"-separated lines read as ISO-8859-1.
 * salvarAssunto updates the row whose numero_assunto matches each line or inserts a new one, and
 * deletarAssunto removes the matching rows. Both methods parse each line into the instance fields,
 * look the number up with a plain Statement, then run one PreparedStatement per row, so every row
 * is written on its own rather than in batches. Failures are logged and set falhou, and the input
 * file is deleted only when falhou stayed false.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Assunto {

    private static final Logger logger = LoggerFactory.getLogger(Assunto.class);
    /**
     * Hold the current line's parsed values; each line overwrites them, and only the SQL steps of
     * that same iteration read them.
     */
    private int recnum;
    private int numero_assunto;
    private String titulo;
    private String area;
    private String resumo;
    private String txt_resposta1;
    private String txt_resposta2;
    private String txt_resposta3;
    private String txt_resposta4;
    private String txt_resposta5;

    public Assunto() {

    }

    public void salvarAssunto(String FILENAME) throws IOException {

        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                Statement stm = connection.createStatement();) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit -1 keeps trailing empty fields, so a line ending in "},{" still
                    // yields ten elements; e.g. "1},{7},{T},{A},{R},{a},{b},{c},{d},{" gives
                    // txt_resposta5 = "" instead of failing at campos[9].
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    numero_assunto = Integer.parseInt(campos[1]);
                    titulo = campos[2];
                    area = campos[3];
                    resumo = campos[4];
                    txt_resposta1 = campos[5];
                    txt_resposta2 = campos[6];
                    txt_resposta3 = campos[7];
                    txt_resposta4 = campos[8];
                    txt_resposta5 = campos[9];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A short or non-numeric line is logged at info and skipped without setting
                    // falhou, so it does not keep the file; the logged code is whatever
                    // numero_assunto holds then, which is the previous line's number when this
                    // line failed before field 1 was parsed.
                    logger.info(exception + " Código:" + numero_assunto);
                    continue;
                }

                // numero_assunto is an int, so only digits are joined into the query; any row
                // found means the line updates, none means it inserts.
                String cmd = "SELECT numero_assunto from assunto WHERE  numero_assunto=" + numero_assunto;
                // The same Statement is reused for every line; under JDBC, running a new query on
                // it closes the ResultSet left from the previous line.
                ResultSet res = stm.executeQuery(cmd);

                if (res.next()) {
                    // The key column is not in the SET list, so the row keeps its numero_assunto
                    // while every other column is overwritten from the line, empty strings
                    // included.
                    String queryUpdate = "UPDATE assunto SET recnum=?, titulo=?, area=?, "
                            + "resumo=?, txt_resposta1=?, txt_resposta2=?, txt_resposta3=?, "
                            + "txt_resposta4=?, txt_resposta5=? "
                            + "WHERE  numero_assunto=" + numero_assunto;
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setString(2, titulo);
                        pstmt.setString(3, area);
                        pstmt.setString(4, resumo);
                        pstmt.setString(5, txt_resposta1);
                        pstmt.setString(6, txt_resposta2);
                        pstmt.setString(7, txt_resposta3);
                        pstmt.setString(8, txt_resposta4);
                        pstmt.setString(9, txt_resposta5);
                        // Each row runs on its own. An SQLException is logged for that row, keeps
                        // the file, and the loop continues with the next line.
                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("Assunto(s) atualizado(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                } else {
                    // Only this branch closes the lookup result before writing; in the update
                    // branch it stays open until stm runs its next query.
                    res.close();
                    String queryInsert = "INSERT INTO assunto (recnum,numero_assunto,titulo, area, "
                            + "resumo, txt_resposta1, txt_resposta2, txt_resposta3, txt_resposta4, txt_resposta5 ) "
                            + "VALUES (?,?,?,?,?,?,?,?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, numero_assunto);
                        pstmt.setString(3, titulo);
                        pstmt.setString(4, area);
                        pstmt.setString(5, resumo);
                        pstmt.setString(6, txt_resposta1);
                        pstmt.setString(7, txt_resposta2);
                        pstmt.setString(8, txt_resposta3);
                        pstmt.setString(9, txt_resposta4);
                        pstmt.setString(10, txt_resposta5);
                        pstmt.execute();
                        novos++;
                        logger.info("Assunto(s) cadastrado(s): {}", novos);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }
            }
            connection.close();
        } catch (SQLException ex) {
            // An SQLException raised outside the per-row try, such as from the lookup query, ends
            // the whole loop, so later lines are not processed.
            logger.error("Erro: ", ex);
            falhou = true;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }
        // The file is kept after an I/O or SQL error.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // The counts are logged even after an error and cover only rows whose statement returned
        // without an exception.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes the subjects listed by numero_assunto, reading only the first two fields. A
     * malformed line is logged and skipped. An SQL error keeps the file.
     */
    public void deletarAssunto(String FILENAME) throws IOException {
        // atualizados counts the rows deleted here and is not logged at the end.
        int atualizados = 0;
        boolean falhou = false;

        String[] campos = null;

        // Only the connection has a catch; an IOException from opening or reading the file leaves
        // the method before the deletion check, so the file stays.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            ) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        numero_assunto = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Código:" + numero_assunto);
                        continue;
                    }

                    String cmd = "SELECT numero_assunto from assunto WHERE  numero_assunto=" + numero_assunto;
                    ResultSet res = stm.executeQuery(cmd);
                    // A number with no row is skipped silently and counted nowhere.
                    if (res.next()) {
                        // The delete matches on numero_assunto alone, so one statement removes
                        // every row with that number.
                        String queryDelete = "DELETE from assunto WHERE  numero_assunto=" + numero_assunto;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Assunto:" + numero_assunto + " excluída");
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
        // A failed single delete sets falhou and keeps the file, while malformed lines and numbers
        // without rows do not.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

}
