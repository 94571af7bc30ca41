/*
 * Keeps the ravalser table in line with text files whose lines hold 26 fields separated by "},{",
 * keyed by codigo_escola, ano and grau_serie. salvarRavalSer queues an update when the stored
 * row's text differs from the line, or an insert when the key is absent, and flushes both batches
 * every 118 queued rows and once more at the end. deletarRavalSer looks up each line's key and
 * deletes the matching rows. Each method deletes its input file only when its failure flag stayed
 * false. Parsed values travel between the parse step and the binding step through the instance
 * fields, which each line overwrites.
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

public class RavalSer implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RavalSer.class);

    /**
     * Fields of the line being handled. The parse step sets them and the binds read them. After a
     * partial parse failure, some can still hold values from an earlier line.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private String titulo, fotografia, texto_legenda1, texto_legenda2, texto_legenda3, texto_legenda4, texto_legenda5, texto_legenda6, texto_legenda7, texto_legenda8, texto_legenda9, texto_legenda10,
            texto_etapa1, texto_etapa2, texto_etapa3, texto_etapa4, texto_etapa5, texto_etapa6, texto_etapa7, texto_etapa8, legenda, texto_adicional;

    /**
     * Upserts every line of FILENAME into ravalser, keyed by codigo_escola, ano and grau_serie.
     * The file is read as ISO-8859-1 and deleted in the finally block unless reading or the
     * database failed. IO and SQL errors are logged, not rethrown.
     */
    public void salvarRavalSer(String FILENAME) throws IOException {

        logger.info("Iniciando salvarRavalSer");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Flush threshold for updates and inserts together. For 300 queued lines, both batches run
        // after the 118th and the 236th, and the last 64 run after the loop.
        int batchsize = 118;

        String linha = null;
        String campos[] = null;
        // Declared outside the loop so that both the per-line finally and the method's finally can
        // close it. It keeps pointing at the last result, and closing an already closed ResultSet
        // is a no-op under JDBC.
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys whose insert is queued but not yet executed. Any insert flush empties it.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM ravalser WHERE codigo_escola=? AND ano=? AND grau_serie=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE ravalser SET recnum=? , codigo_escola=? , ano=? , grau_serie=?, titulo=?, fotografia=?, texto_legenda1=?, texto_legenda2=?, texto_legenda3=?, texto_legenda4=?, texto_legenda5=?, texto_legenda6=?, texto_legenda7=?, texto_legenda8=?, texto_legenda9=?, texto_legenda10=?, texto_etapa1=?, texto_etapa2=?, texto_etapa3=?, texto_etapa4=?, texto_etapa5=?, texto_etapa6=?, texto_etapa7=?, texto_etapa8=?, legenda=?, texto_adicional=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO ravalser (recnum , codigo_escola , ano , grau_serie, titulo, fotografia, texto_legenda1, texto_legenda2, texto_legenda3, texto_legenda4, texto_legenda5, texto_legenda6, texto_legenda7, texto_legenda8, texto_legenda9, texto_legenda10, texto_etapa1, texto_etapa2, texto_etapa3, texto_etapa4, texto_etapa5, texto_etapa6, texto_etapa7, texto_etapa8, legenda, texto_adicional) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)")) {
            // From here, a failure counts only if a catch block sets the flag again.
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                try {
                    // The quoted pattern treats the braces and comma as plain text, and the -1
                    // limit keeps empty trailing fields. A line must split into at least 26 parts,
                    // indexes 0 to 25. Extra parts are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    grau_serie = Integer.parseInt(campos[3]);
                    titulo = campos[4];
                    fotografia = campos[5];
                    texto_legenda1 = campos[6];
                    texto_legenda2 = campos[7];
                    texto_legenda3 = campos[8];
                    texto_legenda4 = campos[9];
                    texto_legenda5 = campos[10];
                    texto_legenda6 = campos[11];
                    texto_legenda7 = campos[12];
                    texto_legenda8 = campos[13];
                    texto_legenda9 = campos[14];
                    texto_legenda10 = campos[15];
                    texto_etapa1 = campos[16];
                    texto_etapa2 = campos[17];
                    texto_etapa3 = campos[18];
                    texto_etapa4 = campos[19];
                    texto_etapa5 = campos[20];
                    texto_etapa6 = campos[21];
                    texto_etapa7 = campos[22];
                    texto_etapa8 = campos[23];
                    legenda = campos[24];
                    texto_adicional = campos[25];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The bad line is skipped without setting the failure flag or advancing count.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                

                // An SQLException from these binds escapes the per-line try. It goes to the outer
                // catch, which stops reading the rest of the file.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                // For codigo_escola 10, ano 3 and grau_serie 5, the key is "10|3|5".
                String chave = codigo_escola + "|" + ano + "|" + grau_serie;

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    if (pendentes.contains(chave)) {
                        try {
                            // Only the insert batch runs here. Pending updates and count are left
                            // as they are.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    // Reassigned on every line. The previous result was already closed by the
                    // previous iteration's finally.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();

                        // Rebuilds the stored row as file text from column 2 onward, with a
                        // separator after each value, leaving out column 1, the id. A NULL column
                        // is appended as "null", and a match needs the table's columns in the
                        // file's order.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // Registro salvo igual à linha: nada a atualizar
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            // The finally below still runs and closes res, and the skipped line
                            // does not count toward a flush.
                            continue;
                        }
                        // Writes the key columns as well. They hold the same values the lookup
                        // matched, so the row keeps its key.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, codigo_escola);
                        updateStmt.setInt(3, ano);
                        updateStmt.setInt(4, grau_serie);
                        updateStmt.setString(5, titulo);
                        updateStmt.setString(6, fotografia);
                        updateStmt.setString(7, texto_legenda1);
                        updateStmt.setString(8, texto_legenda2);
                        updateStmt.setString(9, texto_legenda3);
                        updateStmt.setString(10, texto_legenda4);
                        updateStmt.setString(11, texto_legenda5);
                        updateStmt.setString(12, texto_legenda6);
                        updateStmt.setString(13, texto_legenda7);
                        updateStmt.setString(14, texto_legenda8);
                        updateStmt.setString(15, texto_legenda9);
                        updateStmt.setString(16, texto_legenda10);
                        updateStmt.setString(17, texto_etapa1);
                        updateStmt.setString(18, texto_etapa2);
                        updateStmt.setString(19, texto_etapa3);
                        updateStmt.setString(20, texto_etapa4);
                        updateStmt.setString(21, texto_etapa5);
                        updateStmt.setString(22, texto_etapa6);
                        updateStmt.setString(23, texto_etapa7);
                        updateStmt.setString(24, texto_etapa8);
                        updateStmt.setString(25, legenda);
                        updateStmt.setString(26, texto_adicional);

                        // Column 1 of the SELECT * row is used as the id in the UPDATE's WHERE.
                        updateStmt.setInt(27, res.getInt(1));

                        updateStmt.addBatch();
                        // Incremented when the update is queued, not when it runs, so a failed
                        // batch still shows in the totals.
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, grau_serie);
                        insertStmt.setString(5, titulo);
                        insertStmt.setString(6, fotografia);
                        insertStmt.setString(7, texto_legenda1);
                        insertStmt.setString(8, texto_legenda2);
                        insertStmt.setString(9, texto_legenda3);
                        insertStmt.setString(10, texto_legenda4);
                        insertStmt.setString(11, texto_legenda5);
                        insertStmt.setString(12, texto_legenda6);
                        insertStmt.setString(13, texto_legenda7);
                        insertStmt.setString(14, texto_legenda8);
                        insertStmt.setString(15, texto_legenda9);
                        insertStmt.setString(16, texto_legenda10);
                        insertStmt.setString(17, texto_etapa1);
                        insertStmt.setString(18, texto_etapa2);
                        insertStmt.setString(19, texto_etapa3);
                        insertStmt.setString(20, texto_etapa4);
                        insertStmt.setString(21, texto_etapa5);
                        insertStmt.setString(22, texto_etapa6);
                        insertStmt.setString(23, texto_etapa7);
                        insertStmt.setString(24, texto_etapa8);
                        insertStmt.setString(25, legenda);
                        insertStmt.setString(26, texto_adicional);

                        insertStmt.addBatch();
                        // A second line with the same key in this batch will find the key here and
                        // flush the inserts before its lookup. It then finds the row and takes the
                        // update path instead of queueing a duplicate insert.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Skipped and unchanged lines never reach this point.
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
                        logger.info("RavalSer(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Only this line is lost. Reading continues, and the file will not be deleted.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Runs after a normal pass, after continue and after an SQLException, so each
                    // line's result is closed before the next lookup. A close error is logged but
                    // does not set the failure flag.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Zero means nothing is queued, either because no row was queued or because the last
            // full flush emptied both batches.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Skipped when the final insert batch throws.
                    logger.info("RavalSer(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Covers opening, reading and closing the file, getting the connection, preparing the
            // three statements and the binds outside the per-line try.
            logger.error("Erro durante a operação de salvarRavalSer: ", ex);
            falhou = true;
        } finally {
            // res still points at the last result, which the per-line finally normally closed
            // already.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Runs after every outcome, but the input file is kept when opening or reading it, or
            // a database step, failed.
            File fileTxt = new File(FILENAME);
            // A file that is missing or cannot be removed just makes delete return false, with no
            // log line.
            if (!falhou && fileTxt.delete()) {
                logger.info(fileTxt.getName() + " foi deletado!");
            }
            linha = null;
            campos = null;
            // Logged whatever happened, from counters that track queued rows.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarRavalSer");
        }
    }

    /**
     * Removes from ravalser the rows whose codigo_escola, ano and grau_serie equal fields 1 to 3
     * of each line. Field 0 and any later fields are ignored. The file is deleted afterwards only
     * if no SQL step failed. A file that cannot be opened or read throws IOException out of the
     * method before that point.
     */
    public void deletarRavalSer(String FILENAME) throws IOException {

        int atualizados = 0;
        // Only SQL errors can set this. File errors leave the method through the throws clause
        // instead.
        boolean falhou = false;
        String linha;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Reused for every existence query. Under JDBC, each new query on it closes the
                // previous line's ResultSet.
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        grau_serie = Integer.parseInt(campos[3]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // The printed key can hold values from an earlier line, since a field that
                        // failed to parse keeps its old value.
                        logger.info(exception + "codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie);
                        continue;
                    }
                    // Verifica se o registro existe antes de apagá-lo
                    String cmd = "SELECT codigo_escola from ravalser WHERE  codigo_escola=" + codigo_escola + " and ano=" + ano + " and grau_serie=" + grau_serie;
                    // An SQLException here skips the rest of the file: the outer catch handles it
                    // and the file is kept.
                    ResultSet res = stm.executeQuery(cmd);
                     
                    if (res.next()) {
                        // Uses the same conditions as the lookup, so every row with this key is
                        // removed.
                        String queryDelete = "DELETE from ravalser WHERE  codigo_escola=" + codigo_escola + " and ano=" + ano + " and grau_serie=" + grau_serie;
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            // Counts executed deletes whose lookup found a row, not the number of
                            // rows removed.
                            atualizados++;
                            logger.info("RavalSer excluído: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            System.out.println(e + "codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie);
                            // The failure is printed and flagged, and the loop continues with the
                            // next line.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                System.out.println(ex + "codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie);
                falhou = true;
            }
        }
        // Reached only if no IOException escaped the reader. SQL errors are caught above and keep
        // the file.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info(fileTxt.getName() + " foi deletado!");
        }
        // Printed even when an SQL error kept the file, as long as reading did not throw.
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Only writes a log line, since the methods hold no resource beyond their own call.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em RavalSer.");
    }
}
