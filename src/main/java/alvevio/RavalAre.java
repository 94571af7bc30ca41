/*
 * Keeps the ravalare table in line with text files whose lines hold fields separated by "},{".
 * salvarRavalAre inserts a row for each new key or updates the stored row when its text differs,
 * and deletarRavalAre removes the rows whose key a line names. Both methods read the file as
 * ISO-8859-1, use one connection from ConexaoPropertiesHikari for the whole call, and delete the
 * input file only when their failure flag stayed false. Parsed values pass through the instance
 * fields, so each line overwrites what the previous one left, and one instance should not run two
 * calls at once.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

public class RavalAre implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RavalAre.class);

    /**
     * Values of the line being processed. The parse step writes them and the binding step reads
     * them, and they keep the last parsed values after a call returns. A failed parse can leave
     * some of them from an earlier line.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private int area;
    private String fotografia, texto_area, salta_pagina, texto_etapa1, texto_etapa2, texto_etapa3, texto_etapa4, texto_etapa5, texto_etapa6, texto_etapa7, texto_etapa8;

    /**
     * Does no setup: the fields start at zero or null until a method parses a line.
     */
    public RavalAre() {
    }

    /**
     * Upserts every line of FILENAME into ravalare, keyed by codigo_escola, ano, grau_serie and
     * area. The file is read as ISO-8859-1 and deleted in the finally block unless reading or the
     * database failed. IO and SQL errors are logged, not rethrown.
     */
    public void salvarRavalAre(String FILENAME) throws IOException {

        logger.info("Iniciando salvarRavalAre");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Number of queued updates plus inserts that triggers a flush of both batches. With 250
        // queued lines, the batches run after the 118th and the 236th, and the remaining 14 run
        // after the loop.
        int batchsize = 118;

        String linha = null;
        String campos[] = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of rows added to the insert batch but not yet executed. Emptied on every insert
        // flush.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM ravalare WHERE codigo_escola=? AND ano=? AND grau_serie=? AND area=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE ravalare SET recnum=? , fotografia=?, texto_area=?, salta_pagina=?, texto_etapa1=?, texto_etapa2=?, texto_etapa3=?, texto_etapa4=?, texto_etapa5=?, texto_etapa6=?, texto_etapa7=?, texto_etapa8=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO ravalare (recnum , codigo_escola , ano , grau_serie, area, fotografia, texto_area, salta_pagina, texto_etapa1, texto_etapa2, texto_etapa3, texto_etapa4, texto_etapa5, texto_etapa6, texto_etapa7, texto_etapa8) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)")) {
            // Reached only when the reader, the connection and all three statements opened. From
            // here each catch block must raise the flag itself.
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes the braces and the comma match as literal text rather
                    // than regex syntax. The -1 limit keeps trailing empty fields, so "a},{b},{"
                    // yields a, b and an empty string, and an empty last field still fills its
                    // slot. A line needs at least 16 fields, and any field past index 15 is
                    // ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    grau_serie = Integer.parseInt(campos[3]);
                    area = Integer.parseInt(campos[4]);
                    fotografia = campos[5];
                    texto_area = campos[6];
                    salta_pagina = campos[7];
                    texto_etapa1 = campos[8];
                    texto_etapa2 = campos[9];
                    texto_etapa3 = campos[10];
                    texto_etapa4 = campos[11];
                    texto_etapa5 = campos[12];
                    texto_etapa6 = campos[13];
                    texto_etapa7 = campos[14];
                    texto_etapa8 = campos[15];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A short or non-numeric line is logged and skipped. It leaves count and the
                    // failure flag alone, so on its own it does not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                

                // These binds sit outside the per-line try, so an SQLException here goes to the
                // outer catch and ends the whole loop.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setInt(4, area);
                // Built from the same four values as the lookup: codigo_escola 10, ano 3,
                // grau_serie 5 and area 2 give "10|3|5|2".
                String chave = codigo_escola + "|" + ano + "|" + grau_serie + "|" + area;

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    if (pendentes.contains(chave)) {
                        try {
                            // Flushes only the inserts. Queued updates stay in their batch and
                            // count keeps running, so the regular flush still happens at
                            // batchsize.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // Cleared whether or not the flush threw.
                        pendentes.clear();
                    }
                    ResultSet res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Columns 2 to the last are joined, each followed by "},{". Column 1 is
                        // skipped because it is read below as the row id. The text can match the
                        // line only if the table's remaining columns follow the file's field
                        // order. An SQL NULL comes back from getString as null and is appended as
                        // the text "null".
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();

                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // Registro salvo igual à linha: nada a atualizar. A line matches with or
                        // without the separator after its last field.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            // An unchanged line leaves before count++, so it does not move count
                            // toward a flush.
                            continue;
                        }
                        // Only recnum and the text columns are rewritten. The key columns already
                        // equal the line's values because the lookup matched on them.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, fotografia);
                        updateStmt.setString(3, texto_area);
                        updateStmt.setString(4, salta_pagina);
                        updateStmt.setString(5, texto_etapa1);
                        updateStmt.setString(6, texto_etapa2);
                        updateStmt.setString(7, texto_etapa3);
                        updateStmt.setString(8, texto_etapa4);
                        updateStmt.setString(9, texto_etapa5);
                        updateStmt.setString(10, texto_etapa6);
                        updateStmt.setString(11, texto_etapa7);

                        updateStmt.setString(12, texto_etapa8);

                        // Column 1 of SELECT * is taken as the id that the UPDATE targets.
                        updateStmt.setInt(13, res.getInt(1));

                        updateStmt.addBatch();
                        // atualizados and novos count queued rows, so they include rows whose
                        // batch later fails.
                        atualizados++;

                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, grau_serie);
                        insertStmt.setInt(5, area);
                        insertStmt.setString(6, fotografia);
                        insertStmt.setString(7, texto_area);
                        insertStmt.setString(8, salta_pagina);
                        insertStmt.setString(9, texto_etapa1);
                        insertStmt.setString(10, texto_etapa2);
                        insertStmt.setString(11, texto_etapa3);
                        insertStmt.setString(12, texto_etapa4);
                        insertStmt.setString(13, texto_etapa5);
                        insertStmt.setString(14, texto_etapa6);
                        insertStmt.setString(15, texto_etapa7);
                        insertStmt.setString(16, texto_etapa8);

                        insertStmt.addBatch();
                        // Recorded so that a later line with the same key flushes this insert
                        // before its own lookup. Without that, the SELECT could not see the queued
                        // row and a second insert would be queued.
                        pendentes.add(chave);
                        novos++;
                    }
                    // Counts updates and inserts together. When updates alone reach 118, the
                    // insert batch is still executed, even if it is empty.
                    count++;

                    // Updates run before inserts. If the update batch throws, the insert batch
                    // still runs. The error is logged and count is reset either way.
                    if (count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("RavalAre(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup or bind gives up only this line. The loop goes on, but the
                    // file will be kept.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Runs the last partial batch. count is zero only at the start or right after a full
            // flush, and in both cases both batches are empty.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The progress line is logged only when the final insert batch succeeds.
                    logger.info("RavalAre(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Catches a file that cannot be opened, read or closed, and an SQLException from the
            // connection, from preparing a statement or from the loop's key binds.
            logger.error("Erro durante a operação de salvarRavalAre: ", ex);
            falhou = true;
        } finally {
            // Runs after every outcome, but the input file is kept when opening or reading it, or
            // a database step, failed.
            File fileTxt = new File(FILENAME);
            // delete returns false when the file is missing or cannot be removed, and that case is
            // not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info(fileTxt.getName() + " foi deletado!");
            }
            linha = null;
            campos = null;
            // These totals are logged on every path, including after a failure.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarRavalAre");
        }
    }

    /**
     * Deletes the ravalare rows matching the keys read from each line of FILENAME, then deletes
     * the file. Only fields 1 to 4 of a line are parsed. Field 0 is not used.
     */
    public void deletarRavalAre(String FILENAME) throws IOException {

        int atualizados = 0;
        // Starts false because a file that cannot be opened or read throws out of this method. The
        // flag therefore tracks only SQL errors.
        boolean falhou = false;

        String linha;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // One Statement serves every existence check. Under JDBC, running a new query on
                // it closes the ResultSet from the previous line.
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        grau_serie = Integer.parseInt(campos[3]);
                        area = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // The logged key can mix values from this line with values left by an
                        // earlier line, because parsing stops at the first bad field.
                        logger.info(exception + "codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area);
                        continue;
                    }
                    // Verifica se o registro existe antes de apagá-lo
                    String cmd = "SELECT codigo_escola from ravalare WHERE  codigo_escola = " + codigo_escola + " and ano=" + ano + " and grau_serie=" + grau_serie + " and area = " + area;
                    // An SQLException from this query is not caught per line. It reaches the outer
                    // SQL catch, ends the loop and keeps the file.
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // The delete repeats the lookup's conditions, so it removes every row with
                        // this key, not just one.
                        String queryDelete = "DELETE from ravalare WHERE  codigo_escola = " + codigo_escola + " and ano=" + ano + " and grau_serie=" + grau_serie + " and area = " + area;
                        System.out.println(queryDelete);

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            // Counted only when the lookup found a row and the delete ran without
                            // error. The row count returned by executeUpdate is not used.
                            atualizados++;
                            logger.info("RavalAre excluído: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            System.out.println(e + "codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area);
                            // A failed delete is printed, and the loop goes on to the next line.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                System.out.println(ex + "codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area);
                falhou = true;
            }
        }
        // Reached only if no IOException escaped the reader. SQL errors are caught above and keep
        // the file.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info(fileTxt.getName() + " foi deletado!");
        }
        // Printed on every path that gets past the reader, including after SQL failures.
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Only logs. Each method opens its own connection for the call, and no field holds a resource.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em RavalAre.");
    }
}
