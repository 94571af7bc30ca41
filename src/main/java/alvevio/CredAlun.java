/*
 * Loads student credit balances from a delimited text file into table credalun, and removes the
 * balances listed in another file. salvarCredAlun splits each line on the literal "},{" and parses
 * it into the recnum, matricula and saldo_credito fields. It looks the student up by matricula,
 * then updates the existing row or inserts a new one. deletarCredAlun reads a matricula from each
 * line and deletes that student's rows. Both methods use one connection from
 * ConexaoPropertiesHikari for the whole file and delete the input file only when no statement
 * failed.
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

public class CredAlun {

    private static final Logger logger = LoggerFactory.getLogger(CredAlun.class);
    /**
     * These fields hold the line being processed and are shared by both methods of an instance.
     * When a line fails to parse partway, the fields read before the failure have already been
     * overwritten.
     */
    private int recnum;
    private int matricula;
    private String saldo_credito;

    /**
     * Any read or connection error is caught and logged, and the method returns early without
     * deleting the file or logging the totals.
     */
    public void salvarCredAlun(String FILENAME) throws IOException {

        int atualizados = 0;
        int novos = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection()) {

            Statement stm = connection.createStatement();
            String linha;

            while ((linha = reader.readLine()) != null) {

                try {
                    // The limit of -1 keeps trailing empty fields: "15},{3021},{" gives ["15",
                    // "3021", ""], so saldo_credito becomes an empty string rather than the line
                    // being skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Only the first three parts are used and any extra ones are ignored. Fewer
                    // than three parts, or a non-numeric recnum or matricula, skips the line;
                    // parseInt does not trim, so " 15" also fails.
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    saldo_credito = campos[2];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar recnum: {} - {}", exception.getMessage(), recnum, exception);
                    continue;
                }

                // Existence is checked by matricula alone, so any row for that student sends the
                // line to the UPDATE branch. Executing stm again closes the previous ResultSet
                // under JDBC rules.
                String cmd = "SELECT recnum from credalun WHERE  matricula = " + matricula;
                ResultSet res = stm.executeQuery(cmd);

                if (res.next()) {
                    // The UPDATE rewrites every row with this matricula, recnum included, to the
                    // values read from the file.
                    String queryUpdate = "UPDATE credalun SET recnum=?, matricula=?, saldo_credito=? WHERE  matricula = " + matricula;

                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setString(3, saldo_credito);

                        pstmt.executeUpdate();

                        atualizados++;
                        logger.info("CredAlun(s) atualizada(s): {}", atualizados);

                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ",e);
                        // A failed write only marks the run as failed, and the loop carries on
                        // with the next line.
                        falhou = true;
                    }

                } else {
                    res.close();
                    String queryInsert = "INSERT INTO credalun (recnum,matricula,saldo_credito) VALUES (?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setString(3, saldo_credito);

                        pstmt.execute();

                        novos++;
                        logger.info("CredAlun(s) cadastrado(s): {}", novos);


                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ",e);
                        falhou = true;
                    }
                }
            }

            connection.close();

        } catch (SQLException ex) {
            // Returning here skips both the file deletion and the summary log.
            logger.error("Erro: ", ex);
            return;
        } catch (IOException ex){
            logger.error("Erro: ", ex);
            return;
        }
        // Reached only when the whole file was read without a database error; a failed UPDATE or
        // INSERT also keeps the file. If deletion fails, nothing is logged.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);

    }

    /**
     * Each line needs only a matricula in its first part, and a line without the delimiter is read
     * whole. An IOException while reading is not caught here and reaches the caller.
     */
    public void deletarCredAlun(String FILENAME) throws IOException {

        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;

                while ((linha = reader.readLine()) != null) {

                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);

                        matricula = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    String cmd = "SELECT recnum from credalun WHERE  matricula = " + matricula;
                    ResultSet res = stm.executeQuery(cmd);

                    // The DELETE runs only when the SELECT finds a row, and it then removes every
                    // row for that matricula.
                    if (res.next()) {
                        String queryDelete = "DELETE from credalun WHERE  matricula = " + matricula;

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();

                            atualizados++;
                            logger.info(" RecNum:" + recnum + " excluído");
                            pstmt.close();

                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ",e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // Returning keeps the input file, and the outer try still closes the reader.
                logger.error("Erro: ", ex);
                return;
            }
        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

}
