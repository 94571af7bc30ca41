/*
 * Loads a text file of "},{"-separated records into the kedu table keyed by codigo_escola, ano and
 * matricula, or deletes the rows it names. Each line is parsed into the instance fields, looked up
 * with a plain Statement, and acted on at once with its own prepared statement, without batching.
 * The input file is removed only when the loop reached its end and no single statement failed.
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

public class Kedu {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Kedu.class);
    /**
     * Hold the current line's values; a line that fails to parse partway leaves the earlier fields
     * from this line and the later ones from the previous line.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private int matricula;

    /**
     * Each line is looked up, then updated or inserted at once, and counted only after its
     * statement succeeds. The file is deleted after the try; after an SQL or I/O error that ends
     * the loop the method returns, and a failed update or insert sets falhou, so the file is kept.
     */
    public void salvarKedu(final String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection()) {
            Statement stm = connection.createStatement();
            ResultSet res;
            String queryUpdate;
            String queryInsert;
            String linha;
            String cmd;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    matricula = Integer.parseInt(campos[3]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The logged values are whatever the fields hold: for a line whose third field
                    // is not numeric, Escola comes from this line while Ano and Matrícula are
                    // still the previous line's.
                    logger.info(exception + " Escola:" + codigo_escola + " Ano:" + ano + " Matrícula:" + matricula);
                    continue;
                }
                // Only the three key columns are matched; recnum from the line is not part of the
                // lookup.
                cmd = "SELECT recnum FROM kedu WHERE codigo_escola =" + codigo_escola + " AND ano=" + ano + " AND matricula=" + matricula;
                res = stm.executeQuery(cmd);
                if (res.next()) {
                    // The WHERE clause uses the same key the statement sets, so an existing row
                    // only takes the new recnum, and every row matching the key is updated.
                    queryUpdate = "UPDATE kedu SET recnum=?, codigo_escola=?, ano=?, matricula=? WHERE codigo_escola =" + codigo_escola + " AND ano=" + ano + " AND matricula=" + matricula;
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, codigo_escola);
                        pstmt.setInt(3, ano);
                        pstmt.setInt(4, matricula);
                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("Kedu(s) atualizado(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                } else {
                    // In the update branch the result set stays open until stm runs its next
                    // query, since JDBC closes a Statement's open ResultSet when the Statement is
                    // executed again.
                    res.close();
                    queryInsert = "INSERT INTO kedu (recnum,codigo_escola,ano,matricula) VALUES (?,?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, codigo_escola);
                        pstmt.setInt(3, ano);
                        pstmt.setInt(4, matricula);
                        pstmt.execute();
                        novos++;
                        logger.info("Kedu(s) cadastrado(s): {}", novos);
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
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }
        File fileTxt = new File(FILENAME);
        // falhou is set only by a failed update or insert; lines skipped for bad format do not
        // keep the file.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Field 0 is not read; rows are matched by fields 1 to 3. A malformed line is logged and
     * skipped.
     */
    public void deletarKedu(String FILENAME) throws IOException {
        int atualizados = 0;
        String linha;
        boolean falhou = false;
        // IOException is not caught, so a missing file is thrown to the caller.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String[] campos = null;
                String cmd;
                ResultSet res;
                String queryDelete;
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        // At least four fields are needed even though field 0 is not read:
                        // "1},{10},{3" fails on campos[3] and is skipped.
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        matricula = Integer.parseInt(campos[3]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Escola:" + codigo_escola + " Ano:" + ano + " Matrícula:" + matricula);
                        continue;
                    }
                    // A key that is not found is skipped without touching falhou.
                    cmd = "SELECT recnum from kedu WHERE codigo_escola =" + codigo_escola + " AND ano=" + ano + " AND matricula=" + matricula;
                    res = stm.executeQuery(cmd);
                    if (res.next()) {
                        queryDelete = "DELETE from kedu WHERE codigo_escola =" + codigo_escola + " AND ano=" + ano + " AND matricula=" + matricula;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            // One per line whose delete ran, however many rows matched the key.
                            atualizados++;
                            logger.info(" Escola:" + codigo_escola + " Ano:" + ano + " Matrícula:" + matricula + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // An SQLException from the connection or from a lookup returns here, so the file
                // stays.
                logger.error("Erro: ", ex);
                return;
            }
        }
        // Reached only when no SQLException escaped the connection block; a failed delete sets
        // falhou and keeps the file.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
