/*
 * Reads text files whose lines hold fields separated by "},{" and uses them to insert, update or
 * delete rows of the alimprec table, matched by grau_serie. salvarAlimPrec parses each line into
 * the instance fields, asks with a SELECT whether the key already exists, and then binds those
 * fields to an UPDATE or an INSERT. deletarAlimPrec parses only the first two fields and deletes
 * any matching row. Connections come from ConexaoPropertiesHikari.getConnection(). Both methods
 * delete the input file only after a pass in which no row failed.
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

public class AlimPrec {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AlimPrec.class);

    /**
     * The parsed values of the current line live in these fields and are overwritten line by line.
     * When a parse fails partway, some fields still hold the previous line's values.
     */
    private int recnum;
    /**
     * grau_serie is the only key used: the SELECT, the UPDATE's WHERE and the DELETE all match on
     * it.
     */
    private int grau_serie;
    /**
     * The vlr_ fields are kept as the raw text of the line and bound with setString without
     * conversion.
     */
    private String vlr_lanche_man;
    private String vlr_almoco;
    private String vlr_integr_man;

    private String vlr_lanche_tar;
    private String vlr_jantar;
    private String vlr_integr_tar;

    /**
     * The cod_ fields go through Integer.parseInt, so a non-numeric code makes the whole line be
     * skipped.
     */
    private int cod_lanche_man;
    private int cod_almoco;
    private int cod_integr_man;

    private int cod_lanche_tar;
    private int cod_jantar;
    private int cod_integr_tar;

    /**
     * Upserts each line by grau_serie: an existing row is updated, otherwise a row is inserted.
     * When the file cannot be opened or read, or a connection or a row's write fails, the file is
     * kept.
     */
    public void salvarAlimPrec(final String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String linha;
        String[] campos = null;
        // Set when a single row's write fails. The loop goes on, but the file is kept.
        boolean falhou = false;

        // Resources close in reverse order: statement, then connection, then reader. A failure to
        // open any of them is handled by the outer catches, so the method returns without deleting
        // the file.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             Statement stm = connection.createStatement();) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote is needed because "{" and "}" are regex metacharacters. The
                    // limit of -1 keeps trailing empty fields, so "1},{5},{" splits into
                    // ["1","5",""]. A line needs at least 14 fields; any extra fields are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);

                    grau_serie = Integer.parseInt(campos[1]);

                    vlr_lanche_man = campos[2];
                    vlr_almoco = campos[3];
                    vlr_integr_man = campos[4];

                    vlr_lanche_tar = campos[5];
                    vlr_jantar = campos[6];
                    vlr_integr_tar = campos[7];

                    cod_lanche_man = Integer.parseInt(campos[8]);
                    cod_almoco = Integer.parseInt(campos[9]);
                    cod_integr_man = Integer.parseInt(campos[10]);

                    cod_lanche_tar = Integer.parseInt(campos[11]);
                    cod_jantar = Integer.parseInt(campos[12]);
                    cod_integr_tar = Integer.parseInt(campos[13]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The logged grau_serie and value fields may belong to the previous line,
                    // because this line's assignments stopped at the failing index.
                    logger.info(exception + " Código:" + grau_serie + " Data:" + vlr_lanche_man + " Tipo:" + vlr_almoco);
                    continue;
                }

                // grau_serie is an int, so the concatenated text is only digits. The result only
                // decides whether this line becomes an UPDATE or an INSERT.
                String cmd = "SELECT grau_serie from alimprec WHERE  grau_serie=" + grau_serie;
                ResultSet res = stm.executeQuery(cmd);

                if (res.next()) {

                    // grau_serie is part of the WHERE text, so the 13 placeholders run from recnum
                    // to cod_integr_tar. The key itself is not rewritten.
                    String queryUpdate = "UPDATE alimprec " +
                            "SET recnum=?, vlr_lanche_man=?, vlr_almoco=?, vlr_integr_man=?, vlr_lanche_tar=?, vlr_jantar=?, vlr_integr_tar=?, cod_lanche_man=?, cod_almoco=?, cod_integr_man=?, cod_lanche_tar=?, cod_jantar=?, cod_integr_tar=? " +
                            "WHERE  grau_serie=" + grau_serie;

                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setString(2, vlr_lanche_man);

                        pstmt.setString(3, vlr_almoco);
                        pstmt.setString(4, vlr_integr_man);
                        pstmt.setString(5, vlr_lanche_tar);

                        pstmt.setString(6, vlr_jantar);
                        pstmt.setString(7, vlr_integr_tar);
                        pstmt.setInt(8, cod_lanche_man);

                        pstmt.setInt(9, cod_almoco);
                        pstmt.setInt(10, cod_integr_man);
                        pstmt.setInt(11, cod_lanche_tar);

                        pstmt.setInt(12, cod_jantar);
                        pstmt.setInt(13, cod_integr_tar);


                        pstmt.executeUpdate();
                        // The count rises whenever executeUpdate returns, whatever number of rows
                        // it reports.
                        ++atualizados;
                        logger.info("AlimPrec(s) atualizado(s): {}", atualizados);
                        pstmt.close();

                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;

                    }
                } else {
                    // The lookup result is closed before the INSERT runs on the same connection.
                    res.close();
                    String queryInsert = "INSERT INTO alimprec (recnum,grau_serie,vlr_lanche_man,vlr_almoco,vlr_integr_man,vlr_lanche_tar," +
                            "vlr_jantar, vlr_integr_tar, cod_lanche_man, cod_almoco, cod_integr_man, cod_lanche_tar, cod_jantar, cod_integr_tar )" +
                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                    // Here all 14 columns, including grau_serie, are bound in the order of the
                    // column list.
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, grau_serie);
                        pstmt.setString(3, vlr_lanche_man);

                        pstmt.setString(4, vlr_almoco);
                        pstmt.setString(5, vlr_integr_man);
                        pstmt.setString(6, vlr_lanche_tar);

                        pstmt.setString(7, vlr_jantar);
                        pstmt.setString(8, vlr_integr_tar);
                        pstmt.setInt(9, cod_lanche_man);

                        pstmt.setInt(10, cod_almoco);
                        pstmt.setInt(11, cod_integr_man);
                        pstmt.setInt(12, cod_lanche_tar);

                        pstmt.setInt(13, cod_jantar);
                        pstmt.setInt(14, cod_integr_tar);


                        pstmt.execute();
                        ++novos;
                        logger.info("AlimPrec(s) cadastrado(s): {}", novos);
                        pstmt.close();

                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            return;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }
        File fileTxt = new File(FILENAME);
        // delete() returning false is not logged, so a file that could not be removed goes
        // unreported.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Reads the same "},{" format and requires at least two numeric leading fields; any later
     * fields are ignored. The row whose grau_serie equals the second field is deleted when the
     * SELECT finds it.
     */
    public void deletarAlimPrec(final String FILENAME) throws IOException {
        int atualizados = 0;
        String linha;
        String[] campos = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // Unlike salvarAlimPrec, an IOException thrown while reading is not caught here and
            // leaves the method.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                // This one Statement runs every lookup. It is not in the resource list and is left
                // for the connection's close to release.
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // An unparsable number or a short line is logged and skipped.
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        grau_serie = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Código:" + grau_serie + " Data:" + vlr_lanche_man + " Tipo:" + vlr_almoco);
                        continue;
                    }

                    String cmd = "SELECT grau_serie from alimprec WHERE  grau_serie=" + grau_serie;
                    ResultSet res = stm.executeQuery(cmd);

                    if (res.next()) {
                        String queryDelete = "DELETE from alimprec WHERE  grau_serie=" + grau_serie;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            // atualizados counts deletions that ran; it is never logged as a
                            // total.
                            ++atualizados;
                            logger.info(" AlimPrec:" + grau_serie + " excluída");
                            pstmt.close();

                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                // The try-with-resources also closes the connection; the explicit call comes
                // first.
                connection.close();
            } catch (SQLException ex) {
                // A failed connection or lookup ends the loop, and the flag keeps the file for a
                // later run.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        // Reached only when no exception escaped. A file that cannot be opened makes the
        // IOException propagate, so it is not deleted; after an SQL error the file is kept too.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
