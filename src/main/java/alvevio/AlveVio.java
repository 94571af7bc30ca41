/*
 * Reads a file of "},{"-separated lines and writes each line to table alvevio, either updating the
 * row whose codigo matches or inserting a new one; deletarAlveVio instead deletes the row named by
 * each line's first field. Both methods read the file as ISO-8859-1 and use one pooled connection
 * from ConexaoPropertiesHikari for the whole file. Each runs a SELECT on codigo before any write.
 * Each line is parsed into the instance fields, and the write step then reads them. The file is
 * removed only when the loop reached the end and no single write failed.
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

/**
 * Loads text files whose fields are separated by "},{" into table alvevio, with codigo as the
 * key. The file is deleted after each run.
 */
public class AlveVio {

    private static final Logger logger = LoggerFactory.getLogger(AlveVio.class);
    /**
     * Hold the current line between parsing and writing. Nothing resets them per line, so they
     * start at 0 and otherwise keep the values of earlier lines.
     */
    private int recnum, codigo, ativo, exportar, registros, manual, logtxt;
    private String nome;

    public void salvarAlveVio(String FILENAME) throws IOException {
        int atualizados = 0,
                novos = 0;
        String campos[] = null;
        boolean falhou = false;

        // Opening the file is inside this try, so a missing file is caught below as an
        // IOException. It is logged, and the method ends with no rows written.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection()) {
            Statement stm = connection.createStatement();
            String linha;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes the braces literal, and the -1 limit keeps trailing
                    // empty fields. For example, "5},{12},{Nome},{1},{0},{3},{0},{" gives eight
                    // fields ending in "", which fails parseInt. Fields past the eighth are
                    // ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    recnum = Integer.parseInt(campos[0]);
                    codigo = Integer.parseInt(campos[1]);
                    nome = campos[2];
                    ativo = Integer.parseInt(campos[3]);
                    exportar = Integer.parseInt(campos[4]);
                    registros = Integer.parseInt(campos[5]);
                    manual = Integer.parseInt(campos[6]);
                    logtxt = Integer.parseInt(campos[7]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A malformed line is logged and skipped.
                    logger.info(exception + " Código:" + codigo);
                    // The codigo logged above belongs to this line only if campos[1] parsed;
                    // otherwise it is left over from an earlier line.
                    continue;
                }
                // The SELECT runs outside the per-line catch. If it throws, the outer catch
                // returns early, so the file stays and no totals are logged.
                String cmd = "SELECT codigo from alvevio WHERE  codigo = " + codigo;
                ResultSet res = stm.executeQuery(cmd);
                if (res.next()) {
                    // codigo is set to the same value it is matched on, so the key stays the same
                    // while the other seven columns take this line's values.
                    String queryUpdate = "UPDATE alvevio SET recnum=?, codigo=?, nome=?, ativo=?, exportar=?, registros=?, manual=?, logtxt=? WHERE  codigo = " + codigo;
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, codigo);
                        pstmt.setString(3, nome);
                        pstmt.setInt(4, ativo);
                        pstmt.setInt(5, exportar);
                        pstmt.setInt(6, registros);
                        pstmt.setInt(7, manual);
                        pstmt.setInt(8, logtxt);

                        pstmt.executeUpdate();
                        atualizados += 1;
                        logger.info("AlveVio(s) atualizado(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // A failed write does not stop the loop. Later lines are still applied,
                        // but the flag keeps the file.
                        falhou = true;
                    }
                } else {
                    res.close();
                    // Reached only when no row has this codigo, so a codigo repeated later in the
                    // same file updates the row inserted here.
                    String queryInsert = "INSERT INTO alvevio (recnum,codigo,nome,ativo,exportar,registros,manual,logtxt) VALUES (?,?,?,?,?,?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, codigo);
                        pstmt.setString(3, nome);
                        pstmt.setInt(4, ativo);
                        pstmt.setInt(5, exportar);
                        pstmt.setInt(6, registros);
                        pstmt.setInt(7, manual);
                        pstmt.setInt(8, logtxt);

                        pstmt.execute();
                        novos += 1;
                        logger.info("AlveVio(s) cadastrado(s): {}", novos);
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

        // Runs unless a database or read error was logged above, and a failed row keeps the file
        // too. If the delete fails, only the log message is skipped.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Only the first field, codigo, is read, and a row is deleted only if it exists. A line with a
     * non-numeric codigo is logged and skipped; it does not keep the file. A failed DELETE keeps
     * the file.
     */
    public void deletarAlveVio(String FILENAME) throws IOException {
        int atualizados = 0;
        String campos[] = null;
        boolean falhou = false;

        // Unlike salvarAlveVio, there is no IOException catch here. A missing file or a read error
        // goes to the caller, and the file is not deleted.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;

                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                        // A line without the separator, such as "12", still gives codigo 12.
                        codigo = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    String cmd = "SELECT codigo from alvevio WHERE  codigo = " + codigo;
                    ResultSet res = stm.executeQuery(cmd);
                    // With no matching row the line does nothing, and it counts neither as a
                    // deletion nor as a failure.
                    if (res.next()) {
                        String queryDelete = "DELETE from alvevio WHERE  codigo = " + codigo;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados += 1;
                            logger.info(" Código:" + codigo);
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
                // Returning skips the file deletion below, so an SQL error that ends the loop
                // keeps the file.
                return;
            }

        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
