/*
 * Loads a text file of "},{"-separated records into the itinerar table keyed by cod_itinerario, or
 * deletes the codes it lists. salvarItinerar parses each line into the instance fields, looks the
 * code up, and queues an update by the found id or an insert. Both batches run every 118 looked-up
 * lines and once more after the loop, and the insert batch also runs early when a code repeats
 * before its insert executed. The counters count queued rows and are not reduced when a batch
 * fails. The input file is removed only when no error flagged it to be kept.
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

public class Itinerar {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Itinerar.class);
    /**
     * Hold the current line's values and are overwritten by every parsed line; descricao and area
     * are taken from the line as they are, empty fields included.
     */
    private int recnum;
    private int cod_itinerario;
    private String descricao;
    private String area;
    private int desativado;

    /**
     * A line whose cod_itinerario already exists is updated; otherwise it is inserted. The file is
     * deleted in finally unless a connection, read or database error occurred.
     */
    public void salvarItinerar(final String FILENAME) throws IOException {
        logger.info("Iniciando salvarItinerar");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count counts lines looked up and queued, so with 120 such lines both batches run after
        // the 118th and the last 2 run after the loop.
        int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;
        // Codes of the inserts queued since the insert batch last ran; a repeat of one of them
        // triggers the early run below.
        Set<Integer> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        
        // The update leaves cod_itinerario alone, since that is the value the row was found by,
        // and sets the other columns from the line.
        String selectSQL = "SELECT id from itinerar WHERE cod_itinerario=?";
        String updateSQL = "UPDATE itinerar SET recnum=?, descricao=?, area=?, desativado=? WHERE id=?";
        String insertSQL = "INSERT INTO itinerar (recnum,cod_itinerario,descricao,area,desativado) VALUES (?,?,?,?,?)";
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(selectSQL);
             PreparedStatement updateStmt = connection.prepareStatement(updateSQL);
             PreparedStatement insertStmt = connection.prepareStatement(insertSQL)) {
            // Set only once all five resources opened; later catches set it back to keep the file.
            manterArquivo = false;
            
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // With limit -1 trailing empty fields stay in the array, so
                    // "5},{12},{abc},{},{0" is accepted with an empty area. A line with fewer than
                    // five fields throws ArrayIndexOutOfBoundsException and is skipped, and only
                    // fields 0, 1 and 4 must be numeric.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    cod_itinerario = Integer.parseInt(campos[1]);
                    descricao = campos[2];
                    area = campos[3];
                    desativado = Integer.parseInt(campos[4]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Queued inserts are not seen by the lookup, so the insert batch is run before a
                // code already queued for insert is looked up again.
                if (pendentes.contains(cod_itinerario)) {
                    try {
                        // Only the insert batch runs here; queued updates and count stay as they
                        // are, and pendentes is cleared whether or not the run succeeded.
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        manterArquivo = true;
                    }
                    pendentes.clear();
                }
                // Set outside the per-line try, so an SQLException here ends the loop through the
                // outer catch and keeps the file.
                selectStmt.setInt(1, cod_itinerario);

                try {
                    res = selectStmt.executeQuery();
                    // Only the first matching row's id is used for the update.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, descricao);
                        updateStmt.setString(3, area);
                        updateStmt.setInt(4, desativado);
                        updateStmt.setInt(5, res.getInt(1));
                        updateStmt.addBatch();
                        // Counted when queued, not when executed, so a failed batch leaves these
                        // totals unchanged.
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, cod_itinerario);
                        insertStmt.setString(3, descricao);
                        insertStmt.setString(4, area);
                        insertStmt.setInt(5, desativado);
                        insertStmt.addBatch();
                        pendentes.add(cod_itinerario);
                        novos++;
                    }

                    // Reached only after a successful lookup and addBatch.
                    count++;

                    if (count == batchsize) {
                        // Updates run before inserts, each in its own try, so a failed update
                        // batch does not stop the insert batch; count and pendentes reset either
                        // way.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("Itinerar(s): {} atualizados, {} novos", atualizados, novos);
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

            // count is 0 only when nothing is queued, since each queued row raises count and each
            // reset of count runs both batches.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Itinerar(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarItinerar: ", ex);
            manterArquivo = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            File fileTxt = new File(FILENAME);
            // Deleted only when the flag is false; a false return from delete just skips the log
            // line.
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            String linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarItinerar");
        }
    }

    /**
     * Each line carries only the code, in field 0; the rest of the line is ignored. A non-numeric
     * code is logged and the line skipped.
     */
    public void deletarItinerar(String FILENAME) throws IOException {
        int atualizados = 0;
        String linha;
        String[] campos = null;
        String cmd;
        boolean manterArquivo = false;
        // IOException is not caught, so a missing file is thrown to the caller before any database
        // work.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // Here the Statement is closed together with the connection by try-with-resources.
            try (Connection connection = ConexaoPropertiesHikari.getConnection();
                 Statement stm = connection.createStatement()) {
                ResultSet res;
                String queryDelete;
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        // An empty line or an empty field 0 fails parseInt and is skipped.
                        cod_itinerario = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    // A code that is not present is passed over and does not affect the flag.
                    cmd = "SELECT cod_itinerario from itinerar WHERE  cod_itinerario = " + cod_itinerario;
                    res = stm.executeQuery(cmd);
                    if (res.next()) {
                        queryDelete = "DELETE from itinerar WHERE  cod_itinerario = " + cod_itinerario;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Código:" + cod_itinerario + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // An SQLException from the connection or from a lookup returns at once, so the
                // file stays.
                logger.error("Erro: ", ex);
                return;
            }
        }
        // Reached only when no SQLException escaped; a failed delete keeps the file.
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
