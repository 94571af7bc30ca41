/*
 * Loads a text file of records separated by "},{" into the itidiscs table, or deletes the rows the
 * file names. salvarItiDiscs parses each line into the instance fields and looks the five key
 * columns up with a prepared select. It then queues an update by the found id or an insert; both
 * batches run every 118 looked-up lines and once more after the loop. The insert batch also runs
 * early when a key repeats before its insert was executed. Both methods delete the input file only
 * when no error flagged it to be kept.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class ItiDiscs {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ItiDiscs.class);
    /**
     * Hold the values of the line being processed; every parsed line overwrites them, and both
     * methods read them right after parsing.
     */
    private int recnum;
    private int cod_itinerario;
    private int grau_serie;
    private int codigo_escola;
    private int ano;
    private int cod_disciplina;

    /**
     * Upserts each line keyed by cod_itinerario, grau_serie, codigo_escola, ano and
     * cod_disciplina. The file is deleted when the method ends, unless a connection, read or
     * database error occurred.
     */
    public void salvarItiDiscs(final String FILENAME) throws IOException {
        logger.info("Iniciando salvarItiDiscs");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count counts lines that reached the lookup and were queued, updates and inserts alike.
        // With 250 such lines the batches run after the 118th and the 236th, and the last 14 run
        // after the loop.
        int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;
        // Keys of the inserts queued since the insert batch last ran. A repeated key forces a run
        // first, so no key appears twice and the set's size equals the number of queued inserts,
        // which is the number passed to JdbcUtil.naoGravadas when the insert batch fails.
        Set<String> pendentes = new HashSet<>();
        // Updates queued since the update batch last ran; reset only where that batch runs, since
        // the early run for a repeated key executes inserts alone.
        int pendentesAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        
        // The select is keyed by all five columns, and the update then sets those same five to the
        // values they matched, so in effect only recnum changes on an existing row.
        String selectSQL = "SELECT id FROM itidiscs WHERE cod_itinerario=? AND grau_serie=? AND codigo_escola=? AND ano=? AND cod_disciplina=?";
        String updateSQL = "UPDATE itidiscs SET recnum=?, cod_itinerario=?, grau_serie=?, codigo_escola=?, ano=?, cod_disciplina=? WHERE id=?";
        String insertSQL = "INSERT INTO itidiscs (recnum,cod_itinerario,grau_serie,codigo_escola,ano,cod_disciplina) VALUES (?,?,?,?,?,?)";
        
        // A missing file is a FileNotFoundException and a prepare error is an SQLException, and
        // both reach the outer catch, so the method logs them instead of throwing.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(selectSQL);
             PreparedStatement updateStmt = connection.prepareStatement(updateSQL);
             PreparedStatement insertStmt = connection.prepareStatement(insertSQL)) {
            // Reached only after all five resources opened; from here on the file is kept only
            // when a later catch sets the flag back.
            manterArquivo = false;
            
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // A limit of -1 keeps trailing empty fields, so "7},{3},{2},{150},{9},{" gives
                    // an empty sixth field that fails parseInt. A line with fewer than six fields
                    // throws ArrayIndexOutOfBoundsException, and fields past the sixth are
                    // ignored. Either failure skips only this line and does not keep the file.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    cod_itinerario = Integer.parseInt(campos[1]);
                    grau_serie = Integer.parseInt(campos[2]);
                    codigo_escola = Integer.parseInt(campos[3]);
                    ano = Integer.parseInt(campos[4]);
                    cod_disciplina = Integer.parseInt(campos[5]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Built from ints joined by the same separator, which no int contains, so
                // different keys give different strings: 7, 3, 2, 150, 12 becomes
                // "7},{3},{2},{150},{12".
                String chave = cod_itinerario + "},{" + grau_serie + "},{" + codigo_escola + "},{" + ano + "},{" + cod_disciplina;
                if (pendentes.contains(chave)) {
                    try {
                        // Only the insert batch runs here; queued updates and count are left as
                        // they are. pendentes is cleared even when the run fails, because those
                        // rows have already been taken off novos.
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                        manterArquivo = true;
                    }
                    pendentes.clear();
                }
                // These setters sit outside the per-line try, so an SQLException here ends the
                // loop and reaches the outer catch, which keeps the file.
                selectStmt.setInt(1, cod_itinerario);
                selectStmt.setInt(2, grau_serie);
                selectStmt.setInt(3, codigo_escola);
                selectStmt.setInt(4, ano);
                selectStmt.setInt(5, cod_disciplina);

                try {
                    // The select only sees rows already executed, so the insert batch is run above
                    // before a key already queued for insert is looked up again.
                    res = selectStmt.executeQuery();
                    // If several rows match, only the first returned id is updated.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, cod_itinerario);
                        updateStmt.setInt(3, grau_serie);
                        updateStmt.setInt(4, codigo_escola);
                        updateStmt.setInt(5, ano);
                        updateStmt.setInt(6, cod_disciplina);
                        updateStmt.setInt(7, res.getInt(1));
                        updateStmt.addBatch();
                        // Rows of a failed batch are taken off these counters.
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, cod_itinerario);
                        insertStmt.setInt(3, grau_serie);
                        insertStmt.setInt(4, codigo_escola);
                        insertStmt.setInt(5, ano);
                        insertStmt.setInt(6, cod_disciplina);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // Reached only when the lookup and addBatch both succeeded, so a line that hit
                    // an SQL error does not count toward the batch size.
                    count++;

                    // Exact equality is enough because count is reset to 0 each time it reaches
                    // 118.
                    if (count == batchsize) {
                        try {
                            // Updates run before inserts, each batch in its own try, and count
                            // resets either way.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            manterArquivo = true;
                        }
                        // Reset whether or not the run failed, so the same queued updates are
                        // never subtracted twice.
                        pendentesAtualizados = 0;
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            manterArquivo = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("ItiDiscs(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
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

            // count is 0 only when both batches are empty, because every queued row also raises
            // count and every reset of count runs both batches and clears pendentes.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The progress line is logged only when the last insert batch succeeded; the
                    // totals in finally are logged either way.
                    logger.info("ItiDiscs(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    manterArquivo = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarItiDiscs: ", ex);
            manterArquivo = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Runs in finally, but the file is kept after a failed connection, read or batch. If
            // delete returns false, only the log line is skipped.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            String linha = null;
            campos = null;
            // These totals are logged after any subtractions made for failed batches.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarItiDiscs");
        }
    }

    /**
     * Deletes every row whose five key fields match a line. Field 0 is parsed but only logged. A
     * malformed line is logged and skipped.
     */
    public void deletarItiDiscs(String FILENAME) throws IOException {
        // Counts lines whose key was found and whose delete ran without error, one per line even
        // when the delete removes several rows.
        int atualizados = 0;
        String linha;
        String[] campos = null;
        String cmd;
        boolean manterArquivo = false;
        // There is no catch for IOException, so a missing or unreadable file is thrown to the
        // caller and nothing is deleted.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // An SQLException from the connection or from a lookup ends the whole run through the
            // return below and leaves the file; only a failed delete is handled line by line.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                ResultSet res;
                String queryDelete;
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        cod_itinerario = Integer.parseInt(campos[1]);
                        grau_serie = Integer.parseInt(campos[2]);
                        codigo_escola = Integer.parseInt(campos[3]);
                        ano = Integer.parseInt(campos[4]);
                        cod_disciplina = Integer.parseInt(campos[5]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    // The key values are parsed ints, so the text holds only digits and signs; the
                    // lookup only decides whether a delete is issued.
                    cmd = "SELECT cod_itinerario from itidiscs WHERE  cod_itinerario = " + cod_itinerario + " AND grau_serie = " + grau_serie
                            + " AND codigo_escola = " + codigo_escola + " AND ano= " + ano + " AND cod_disciplina= " + cod_disciplina;
                    res = stm.executeQuery(cmd);
                    if (res.next()) {
                        queryDelete = "DELETE from itidiscs WHERE  cod_itinerario = " + cod_itinerario + " AND grau_serie = " + grau_serie
                                + " AND codigo_escola = " + codigo_escola + " AND ano= " + ano + " AND cod_disciplina= " + cod_disciplina;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            // This log is the only use of recnum, yet field 0 must still parse for
                            // the line to be processed.
                            logger.info(" RecNum:" + recnum + " excluída");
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
                return;
            }
        }
        // Reached only when no SQLException escaped the connection block; a failed delete sets the
        // flag and keeps the file.
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
