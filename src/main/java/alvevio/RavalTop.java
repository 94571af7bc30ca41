/*
 * Applies lines of a text file, read as ISO-8859-1 and split on "},{", to the ravaltop table.
 * salvarRavalTop upserts each line through three prepared statements that are reused for the whole
 * file, with updates and inserts sent in batches. deletarRavalTop checks each key with a SELECT
 * and then deletes the matching rows one line at a time. Both methods parse into the shared
 * instance fields, so each line overwrites the values of the line before it. The input file is
 * deleted only when no failure was recorded, and close just logs.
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
import java.util.HashSet;
import java.util.Set;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

public class RavalTop implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RavalTop.class);

    /**
     * These hold the line being handled. Parsing assigns them in field order, so a line that fails
     * partway leaves the earlier fields from itself and the later ones from the previous line.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private int area;
    private String topico;
    private String texto_do_topico;
    private String ha_avaliacao;
    
    /**
     * Upserts each line keyed on codigo_escola, ano, grau_serie, area and topico. Lines that fail
     * to parse are logged and skipped. The input file is deleted in the finally block, but it is
     * kept when reading or writing failed.
     */
    public void salvarRavalTop(String FILENAME) throws IOException {
        logger.info("Iniciando salvarRavalTop");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Rows queued in each batch since its last flush, taken off the counters when it fails.
        int pendentesAtualizados = 0;
        int pendentesNovos = 0;
        // Updates and inserts both advance count, so the two batches are sent together once 118
        // lines have been queued in total.
        int batchsize = 118;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of the rows queued in insertStmt's batch that have not yet been executed. Without
        // this set, a second line with the same key would miss the pending row in the SELECT and
        // queue a duplicate insert.
        Set<String> pendentes = new HashSet<>();
        // Try-with-resources closes these in reverse order: the statements, then the connection,
        // then the reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM ravaltop WHERE codigo_escola=? AND ano=? AND grau_serie=? AND area=? AND topico=?");
            PreparedStatement updateStmt = connection.prepareStatement("UPDATE ravaltop SET recnum=? , codigo_escola=? , ano=? , grau_serie=?, area=?, topico=?, texto_do_topico=?, ha_avaliacao=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO ravaltop (recnum , codigo_escola , ano , grau_serie, area, topico, texto_do_topico, ha_avaliacao) VALUES (?,?,?,?,?,?,?,?)");)
             {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit of -1 keeps trailing empty fields, so "a},{b},{" splits into "a",
                    // "b" and "". A line needs at least 8 fields, or the index error below skips
                    // it.
                    campos = linha.split(java.util.regex.Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    grau_serie = Integer.parseInt(campos[3]);
                    area = Integer.parseInt(campos[4]);
                    topico = campos[5];
                    texto_do_topico = campos[6];
                    ha_avaliacao = campos[7];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setInt(4, area);
                selectStmt.setString(5, topico);
                // The "|" separator keeps the parts apart. For example, grau_serie 1 with area 23
                // gives "...|1|23|..." and grau_serie 12 with area 3 gives "...|12|3|...", so
                // these two keys never collide.
                String chave = codigo_escola + "|" + ano + "|" + grau_serie + "|" + area + "|" + topico;

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    if (pendentes.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                            falhou = true;
                        }
                        // The counters are reset whether or not the flush succeeded, so a failed
                        // batch is never re-sent. count is left as it is, so the update batch
                        // keeps growing toward batchsize.
                        pendentesNovos = 0;
                        pendentes.clear();
                    }
                    // res is reassigned for every line and closed in this iteration's finally, so
                    // each line holds at most one open ResultSet.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Column 1 of SELECT * is taken as the row id for the update's WHERE
                        // clause. Columns 2 onward are rebuilt into one string, each followed by
                        // "},{", for comparison with the input line, with or without a separator
                        // after its last field.
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                            // A SQL NULL comes back from getString as null, and StringBuilder
                            // appends it as the text "null".
                            for (int i = 2; i <= metaData.getColumnCount(); i++) {
                                result.append(res.getString(i)).append("},{");
                            }
                        // When the rebuilt text matches the line, nothing is queued and
                        // count does not advance. The continue still runs the finally that closes
                        // res.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {continue;}
                        // Every column is rewritten, the key columns included, and the target row
                        // is picked by the id read from column 1.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, codigo_escola);
                        updateStmt.setInt(3, ano);
                        updateStmt.setInt(4, grau_serie);
                        updateStmt.setInt(5, area);
                        updateStmt.setString(6, topico);
                        updateStmt.setString(7, texto_do_topico);
                        updateStmt.setString(8, ha_avaliacao);
                        updateStmt.setInt(9, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, grau_serie);
                        insertStmt.setInt(5, area);
                        insertStmt.setString(6, topico);
                        insertStmt.setString(7, texto_do_topico);
                        insertStmt.setString(8, ha_avaliacao);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                        pendentesNovos++;
                    }

                    // Updates are sent before inserts. A failed batch is logged, its rows are taken
                    // off atualizados and novos, and the loop goes on.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                            falhou = true;
                        }
                        pendentesAtualizados = 0;
                        pendentesNovos = 0;
                        count = 0;
                        pendentes.clear();
                        logger.info("RavalTop(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
            // Execute any remaining batches
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The totals are logged here only when the final insert batch succeeds. The
                    // finally block below logs them in every case.
                    logger.info("RavalTop(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarRavalTop: ", ex);
            falhou = true;
        } finally {
            // This can repeat the close done inside the loop, and closing a ResultSet that is
            // already closed has no effect under JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            File fileTxt = new File(FILENAME);
            // A failed delete is silent: the file simply stays.
            if (!falhou && fileTxt.delete()) {logger.info(fileTxt.getName() + " foi deletado!");}
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarRavalTop");
        }
    }

 
    /**
     * Deletes rows whose key, fields 1 to 5 of each line, matches one in the file. The SELECT
     * first makes only rows that exist count toward atualizados. The file is deleted after the
     * reader has closed, unless a database error occurred.
     */
    public void deletarRavalTop(String FILENAME) throws IOException {
        // Counts one for each line whose key had at least one row, even when the DELETE removes
        // several rows with that key.
        int atualizados = 0;
        boolean falhou = false;
        String linha;
        String[] campos = null;
        // An IOException from opening or reading the file is not caught here. It leaves the
        // method, so the file-deletion step below never runs.
        try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));) {
            try ( Connection connection = ConexaoPropertiesHikari.getConnection();) {
                String cmd = "SELECT codigo_escola from ravaltop WHERE  codigo_escola=? and ano=? and grau_serie=? and area = ? AND topico=?";
                PreparedStatement stm = connection.prepareStatement(cmd);
                while ((linha = reader.readLine()) != null) {
                    try {
                        // Only fields 1 to 5 are read, so any line with at least 6 fields is
                        // accepted. Field 0 and any fields after field 5 are ignored.
                        campos = linha.split(java.util.regex.Pattern.quote("},{"), -1);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano =  Integer.parseInt(campos[2]);
                        grau_serie = Integer.parseInt(campos[3]);
                        area = Integer.parseInt(campos[4]);
                        topico = campos[5];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // The logged values can mix fields parsed from the bad line with those
                        // left over from the line before it.
                        logger.info(exception + "codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area + " topico:" + topico);
                        continue;
                    }
                    stm.setInt(1, codigo_escola);
                    stm.setInt(2, ano);
                    stm.setInt(3, grau_serie);
                    stm.setInt(4, area);
                    stm.setString(5, topico);
                    ResultSet res = stm.executeQuery();
                    // The DELETE is prepared afresh for every key that the SELECT finds.
                    if (res.next()) {
                        String queryDelete = "DELETE from ravaltop WHERE  codigo_escola=? and ano=? and grau_serie=? and area = ? AND topico=?";
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setInt(1, codigo_escola);
                            pstmt.setInt(2, ano);
                            pstmt.setInt(3, grau_serie);
                            pstmt.setInt(4, area);
                            pstmt.setString(5, topico);
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            atualizados += 1;
                            logger.info("RavalTop excluído: " + atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            System.out.println(e + "codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area + " topico:" + topico);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                System.out.println(ex + "codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area + " topico:" + topico);
                falhou = true;
            }
        }
        // This runs after the reader has closed, so the file is no longer open when it is deleted.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {logger.info(fileTxt.getName() + " foi deletado!");}
        System.out.println(atualizados + " Registro excluído");
    }

    @Override
    public void close() {
        // Each method opens and closes its own reader and connection, so nothing is held between
        // calls.
        logger.info("Recursos liberados em RavalTop."); 
    }

}
