/*
 * Loads masacess rows from text files read as ISO-8859-1, whose lines hold fields separated by
 * "},{". One method upserts full records by mascara in JDBC batches, one sets only data_validade,
 * and one deletes by mascara. Each method takes its own connection from ConexaoPropertiesHikari,
 * handles one line at a time, logs bad lines and goes on. Each deletes the input file at the end
 * unless opening it, reading it, the connection or a lookup or write failed; malformed lines never
 * keep it. After its writes, the upsert copies matricula from babycare for rows still at 0 and
 * then calls MasAcessQRcode.criaMasAcessQRcode.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import qrcode.MasAcessQRcode;

/**
 * Keeps no state between calls besides the shared static logger, so the three public methods are
 * independent and can be called on one instance in any order.
 */
public class MasAcess implements AutoCloseable{
    
    final static org.slf4j.Logger logger = LoggerFactory.getLogger(MasAcess.class);

    /**
     * Number of queued rows (updates and inserts together) after which both batches are sent. With
     * 250 valid lines, flushes happen after the 118th and 236th queued row, and the last 14 rows
     * go in the final flush after the loop.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Upserts one masacess row per line, matched by mascara. A line needs at least 41 fields, and
     * fields 0, 2 and 37 must parse as int. A line that does not meet this is logged and skipped,
     * and the next line is still read. The file is deleted at the end, unless reading it, the
     * connection or a statement failed.
     */
    public void salvarMasAcess(String FILENAME) throws IOException {
        logger.info("Iniciando salvarMasAcess");
        // atualizados and novos count rows queued for update or insert, not rows the database
        // accepted, so a failed batch still leaves them counted in the logs.
        int atualizados = 0;
        int novos = 0;
        // Rows queued since the last full flush; it returns to 0 only when BATCH_SIZE is reached.
        int count = 0;
        String linha = null;
        String campos[] = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        // mascara values sitting in insertStmt's batch, which the table does not yet contain;
        // cleared every time the insert batch is executed.
        Set<String> pendentes = new HashSet<>();

        // Resources open in this order and close in reverse. If the file is missing,
        // FileInputStream throws FileNotFoundException before any connection is taken, the outer
        // catch logs it and the file-keeping flag is still true.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new java.io.FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement dataStmt = connection.prepareStatement("UPDATE `masacess` INNER JOIN babycare ON babycare.mascara=masacess.mascara SET masacess.matricula= babycare.matricula WHERE masacess.matricula = 0");
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM masacess WHERE mascara=?");
            PreparedStatement updateStmt = connection.prepareStatement("UPDATE masacess SET recnum=?, mascara=?, matricula=?, data_validade=?, data_cartao=?, entrada_status=?, entrada_msg=?, entrada_linf=?, entrada_lsup=?, saida_status=?, saida_msg=?, saida_linf=?, saida_lsup=?, grupo=?, manha_seg=?, manha_ter=?, manha_qua=?, manha_qui=?, manha_sex=?, manha_sab=?, manha_dom=?, tarde_seg=?, tarde_ter=?, tarde_qua=?, tarde_qui=?, tarde_sex=?, tarde_sab=?, tarde_dom=?, noite_seg=?, noite_ter=?, noite_qua=?, noite_qui=?, noite_sex=?, noite_sab=?, noite_dom=?, tipo=?, celular=?, afinidade=?, nome=?, cpf=?, foto=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO masacess (recnum, mascara, matricula, data_validade, data_cartao, entrada_status, entrada_msg, entrada_linf, entrada_lsup, saida_status, saida_msg, saida_linf, saida_lsup, grupo, manha_seg, manha_ter, manha_qua, manha_qui, manha_sex, manha_sab, manha_dom, tarde_seg, tarde_ter, tarde_qua, tarde_qui, tarde_sex, tarde_sab, tarde_dom, noite_seg, noite_ter, noite_qua, noite_qui, noite_sex, noite_sab, noite_dom, tipo, celular, afinidade, nome, cpf, foto) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            // From here on, each failure that should keep the file sets the flag back to true
            // itself.
            manterArquivo = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Fields in each line are separated by "},{"
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // The -1 limit keeps trailing empty fields: "1},{X},{2" yields three entries,
                    // and a line whose foto is empty still reaches index 40. Fields past index 40
                    // are ignored.
                    int recnum = Integer.parseInt(campos[0]);
                    String mascara = campos[1];
                    int matricula = Integer.parseInt(campos[2]);
                    String data_validade = campos[3];
                    String data_cartao = campos[4];
                    String entrada_status = campos[5];
                    String entrada_msg = campos[6];
                    String entrada_linf = campos[7];
                    String entrada_lsup = campos[8];
                    String saida_status = campos[9];
                    String saida_msg = campos[10];
                    String saida_linf = campos[11];
                    String saida_lsup = campos[12];
                    String grupo = campos[13];
                    String manha_seg = campos[14];
                    String manha_ter = campos[15];
                    String manha_qua = campos[16];
                    String manha_qui = campos[17];
                    String manha_sex = campos[18];
                    String manha_sab = campos[19];
                    String manha_dom = campos[20];
                    String tarde_seg = campos[21];
                    String tarde_ter = campos[22];
                    String tarde_qua = campos[23];
                    String tarde_qui = campos[24];
                    String tarde_sex = campos[25];
                    String tarde_sab = campos[26];
                    String tarde_dom = campos[27];
                    String noite_seg = campos[28];
                    String noite_ter = campos[29];
                    String noite_qua = campos[30];
                    String noite_qui = campos[31];
                    String noite_sex = campos[32];
                    String noite_sab = campos[33];
                    String noite_dom = campos[34];
                    String tipo = campos[35];
                    String celular = campos[36];
                    int afinidade = Integer.parseInt(campos[37]);
                    String nome = campos[38];
                    String cpf = campos[39];
                    String foto = campos[40];

                    try {
                        // Example: mascara A appears on two lines of the same batch. The second
                        // one sends the queued inserts, the SELECT then returns A's new id, and
                        // that line becomes an update instead of a duplicate insert. count is not
                        // reset here, so the next full flush still comes after the same number of
                        // rows.
                        if (pendentes.contains(mascara)) {
                            try {
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                manterArquivo = true;
                            }
                            pendentes.clear();
                        }
                        // The statement object is reused; each executeQuery gives a new ResultSet,
                        // which the finally block of this line closes.
                        selectStmt.setString(1, mascara);
                        res = selectStmt.executeQuery();

                        // Only the first matching id is updated if several rows share this
                        // mascara. Inserts queued in the current batch are not yet in the table,
                        // so a mascara already queued for insert runs the insert batch first.
                        if (res.next()) {
                            // Parameters 1 to 41 follow the order of the SET list and the id goes
                            // in 42; the insert branch uses the same 41 positions, so both must
                            // change together when a column is added.
                            updateStmt.setInt(1, recnum);
                            updateStmt.setString(2, mascara);
                            updateStmt.setInt(3, matricula);
                            // A value of exactly ten spaces, the text "null" or an empty string
                            // becomes SQL NULL typed DATE; any other text is sent as a string for
                            // the database to convert. The same test guards data_cartao and the
                            // four entrada/saida limit fields.
                            if (!data_validade.equals("          ") && !data_validade.equals("null") && !data_validade.isEmpty()) {
                                updateStmt.setString(4, data_validade);
                            } else {
                                updateStmt.setNull(4, java.sql.Types.DATE);
                            }
                            if (!data_cartao.equals("          ") && !data_cartao.equals("null") && !data_cartao.isEmpty()) {
                                updateStmt.setString(5, data_cartao);
                            } else {
                                updateStmt.setNull(5, java.sql.Types.DATE);
                            }
                            updateStmt.setString(6, entrada_status);
                            updateStmt.setString(7, entrada_msg);
                            if (!entrada_linf.equals("          ") && !entrada_linf.equals("null") && !entrada_linf.isEmpty()) {
                                updateStmt.setString(8, entrada_linf);
                            } else {
                                updateStmt.setNull(8, java.sql.Types.DATE);
                            }
                            if (!entrada_lsup.equals("          ") && !entrada_lsup.equals("null") && !entrada_lsup.isEmpty()) {
                                updateStmt.setString(9, entrada_lsup);
                            } else {
                                updateStmt.setNull(9, java.sql.Types.DATE);
                            }
                            updateStmt.setString(10, saida_status);
                            updateStmt.setString(11, saida_msg);
                            if (!saida_linf.equals("          ") && !saida_linf.equals("null") && !saida_linf.isEmpty()) {
                                updateStmt.setString(12, saida_linf);
                            } else {
                                updateStmt.setNull(12, java.sql.Types.DATE);
                            }
                            if (!saida_lsup.equals("          ") && !saida_lsup.equals("null") && !saida_lsup.isEmpty()) {
                                updateStmt.setString(13, saida_lsup);
                            } else {
                                updateStmt.setNull(13, java.sql.Types.DATE);
                            }
                            updateStmt.setString(14, grupo);
                            updateStmt.setString(15, manha_seg);
                            updateStmt.setString(16, manha_ter);
                            updateStmt.setString(17, manha_qua);
                            updateStmt.setString(18, manha_qui);
                            updateStmt.setString(19, manha_sex);
                            updateStmt.setString(20, manha_sab);
                            updateStmt.setString(21, manha_dom);
                            updateStmt.setString(22, tarde_seg);
                            updateStmt.setString(23, tarde_ter);
                            updateStmt.setString(24, tarde_qua);
                            updateStmt.setString(25, tarde_qui);
                            updateStmt.setString(26, tarde_sex);
                            updateStmt.setString(27, tarde_sab);
                            updateStmt.setString(28, tarde_dom);
                            updateStmt.setString(29, noite_seg);
                            updateStmt.setString(30, noite_ter);
                            updateStmt.setString(31, noite_qua);
                            updateStmt.setString(32, noite_qui);
                            updateStmt.setString(33, noite_sex);
                            updateStmt.setString(34, noite_sab);
                            updateStmt.setString(35, noite_dom);
                            updateStmt.setString(36, tipo);
                            updateStmt.setString(37, celular);
                            updateStmt.setInt(38, afinidade);
                            updateStmt.setString(39, nome);
                            updateStmt.setString(40, cpf);
                            updateStmt.setString(41, foto);
                            updateStmt.setInt(42, res.getInt(1));
                            // Updates are only queued; they reach the table when count hits
                            // BATCH_SIZE or after the loop, never in the pendentes flush above.
                            updateStmt.addBatch();
                            atualizados++;
                        } else {
                            // Same 41 values and NULL rules as the update branch; id is left out
                            // of the column list.
                            insertStmt.setInt(1, recnum);
                            insertStmt.setString(2, mascara);
                            insertStmt.setInt(3, matricula);
                            if (!data_validade.equals("          ") && !data_validade.equals("null") && !data_validade.isEmpty()) {
                                insertStmt.setString(4, data_validade);
                            } else {
                                insertStmt.setNull(4, java.sql.Types.DATE);
                            }
                            if (!data_cartao.equals("          ") && !data_cartao.equals("null") && !data_cartao.isEmpty()) {
                                insertStmt.setString(5, data_cartao);
                            } else {
                                insertStmt.setNull(5, java.sql.Types.DATE);
                            }
                            insertStmt.setString(6, entrada_status);
                            insertStmt.setString(7, entrada_msg);
                            if (!entrada_linf.equals("          ") && !entrada_linf.equals("null") && !entrada_linf.isEmpty()) {
                                insertStmt.setString(8, entrada_linf);
                            } else {
                                insertStmt.setNull(8, java.sql.Types.DATE);
                            }
                            if (!entrada_lsup.equals("          ") && !entrada_lsup.equals("null") && !entrada_lsup.isEmpty()) {
                                insertStmt.setString(9, entrada_lsup);
                            } else {
                                insertStmt.setNull(9, java.sql.Types.DATE);
                            }
                            insertStmt.setString(10, saida_status);
                            insertStmt.setString(11, saida_msg);
                            if (!saida_linf.equals("          ") && !saida_linf.equals("null") && !saida_linf.isEmpty()) {
                                insertStmt.setString(12, saida_linf);
                            } else {
                                insertStmt.setNull(12, java.sql.Types.DATE);
                            }
                            if (!saida_lsup.equals("          ") && !saida_lsup.equals("null") && !saida_lsup.isEmpty()) {
                                insertStmt.setString(13, saida_lsup);
                            } else {
                                insertStmt.setNull(13, java.sql.Types.DATE);
                            }
                            insertStmt.setString(14, grupo);
                            insertStmt.setString(15, manha_seg);
                            insertStmt.setString(16, manha_ter);
                            insertStmt.setString(17, manha_qua);
                            insertStmt.setString(18, manha_qui);
                            insertStmt.setString(19, manha_sex);
                            insertStmt.setString(20, manha_sab);
                            insertStmt.setString(21, manha_dom);
                            insertStmt.setString(22, tarde_seg);
                            insertStmt.setString(23, tarde_ter);
                            insertStmt.setString(24, tarde_qua);
                            insertStmt.setString(25, tarde_qui);
                            insertStmt.setString(26, tarde_sex);
                            insertStmt.setString(27, tarde_sab);
                            insertStmt.setString(28, tarde_dom);
                            insertStmt.setString(29, noite_seg);
                            insertStmt.setString(30, noite_ter);
                            insertStmt.setString(31, noite_qua);
                            insertStmt.setString(32, noite_qui);
                            insertStmt.setString(33, noite_sex);
                            insertStmt.setString(34, noite_sab);
                            insertStmt.setString(35, noite_dom);
                            insertStmt.setString(36, tipo);
                            insertStmt.setString(37, celular);
                            insertStmt.setInt(38, afinidade);
                            insertStmt.setString(39, nome);
                            insertStmt.setString(40, cpf);
                            insertStmt.setString(41, foto);
                            insertStmt.addBatch();
                            // Recording the mascara lets a later line with the same mascara
                            // trigger the insert flush before its lookup.
                            pendentes.add(mascara);
                            novos++;
                        }

                        // count rises only after a row was queued, so lines skipped for bad fields
                        // or SQL errors do not advance it. Updates run before inserts; a failed
                        // batch is logged and keeps the file, but the other batch and the
                        // following lines still run.
                        if (++count == BATCH_SIZE) {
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
                            // Both batches are now empty, so no queued insert can be missed by the
                            // next lookups.
                            pendentes.clear();
                            count = 0;
                            logger.info("MasAcess(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException sqlEx) {
                        // Reached when the lookup or a parameter setter fails; this line is not
                        // queued, the file is kept and the loop goes on with the next line.
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        manterArquivo = true;
                    } finally {
                        // If this line failed before executeQuery, res still refers to the
                        // previous line's ResultSet; JDBC treats closing an already closed
                        // ResultSet as a no-op.
                        if (res != null) {
                            try {
                                res.close();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao fechar ResultSet: ", sqlEx);
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Short lines and non-integer numeric fields end here before any statement is
                    // touched, and they do not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                }
            }

            // Sends what remains after the last full flush, updates first as in the loop; with
            // count at 0 both batches are already empty.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The totals are logged here only when the final insert batch succeeds.
                    logger.info("MasAcess(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
            }
            // Runs after all rows of this file were written, so newly inserted rows with matricula
            // 0 also receive babycare's matricula for the same mascara. A failure here is logged
            // but, unlike the batch failures, does not keep the file.
            try {
                dataStmt.executeUpdate();
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar dataStmt: ", sqlEx);
            }

        } catch (IOException | SQLException ex) {
            // Covers failing to open or read the file, to get the connection or prepare a
            // statement, and a SQLException thrown while the resources are closed.
            logger.error("Erro durante a operação de salvarMasAcess: ", ex);
            manterArquivo = true;
        } finally {
            // Closes the last line's ResultSet, which the inner finally has normally closed
            // already.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The file is kept after IO or SQL errors, so a failed load can be repeated from the
            // same file. If the file never existed, delete returns false and nothing is logged.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // Totals are logged even after a failure and count queued rows, including those in a
            // batch that later failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarMasAcess");
        }
        // Runs whenever the try ends normally, including after a logged IO or SQL error; only an
        // unchecked exception, such as the NullPointerException from a null connection, skips it.
        var QRcode = new MasAcessQRcode();
        QRcode.criaMasAcessQRcode();
    }

    /**
     * Sets data_validade, with the same NULL rule, on every masacess row whose mascara equals
     * field 0 of a line, using field 1. Each update runs at once, without batching. A line with no
     * "},{" gives one element from split, so reading field 1 fails and the line is logged and
     * skipped.
     */
    public void atualizaValidadeMasAcess(String FILENAME) throws IOException {

        int atualizados = 0;
        String campos[] = null;
        String linha;
        ResultSet res = null;
        // Starts false, unlike in salvarMasAcess; a failure before the loop returns from the
        // method, which keeps the file anyway.
        boolean manterArquivo = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new java.io.FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT mascara FROM masacess WHERE mascara = ?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE masacess SET data_validade=? WHERE mascara=?")) {
            while ((linha = reader.readLine()) != null) {

                String mascara, data_validade;
                try {
                    // Example: "K1},{" followed by ten spaces gives mascara "K1" and a date that
                    // the update turns into NULL.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    mascara = campos[0];
                    data_validade = campos[1];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                try {
                    selectStmt.setString(1, mascara);
                    res = selectStmt.executeQuery();

                    // The lookup only tests that the mascara exists; the update's WHERE is by
                    // mascara, so all rows sharing it get the new date.
                    if (res.next()) {
                        if (!data_validade.equals("          ") && !data_validade.equals("null") && !data_validade.isEmpty()) {
                            updateStmt.setString(1, data_validade);
                        } else {
                            updateStmt.setNull(1, java.sql.Types.DATE);
                        }
                        updateStmt.setString(2, mascara);
                        updateStmt.executeUpdate();
                        // Counts one per line that found a match, not the number of rows the
                        // update changed.
                        atualizados++;
                        logger.info("MasAcess atualizada: {}", atualizados);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    // A failed lookup or update keeps the file, but the loop continues with the
                    // next line.
                    manterArquivo = true;
                } finally {
                    if (res != null) {
                        // A SQLException from this close leaves the loop for the outer catch,
                        // which returns and leaves the file in place.
                        res.close();
                    }
                }
            }
                connection.close();
                selectStmt.close();
                updateStmt.close();
            } catch (IOException | SQLException ex) {
                logger.error("Erro: ", ex);
                // Returning here also skips the count log below.
                return;
            }
        // Runs after the try block, which returns on an IO or SQL error, so the file is then
        // kept.
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes every masacess row whose mascara equals field 0 of each line; the other fields are
     * ignored. split always returns at least one element, so campos[0] never fails, and an empty
     * line looks up the empty mascara. The delete runs only when the lookup finds a row, and then
     * removes all rows with that mascara while excluido rises by one.
     */
    public void deletarMasAcess(String FILENAME) throws IOException {
        int excluido = 0;
        String campos[] = null;
        String linha;
        ResultSet res = null;
        boolean manterArquivo = false;

        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new java.io.FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT mascara FROM masacess WHERE mascara=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM masacess WHERE  mascara=?")) {
            while ((linha = reader.readLine()) != null) {

                campos = linha.split(Pattern.quote("},{"), -1);
                String mascara = campos[0];
                try {
                    selectStmt.setString(1, mascara);
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        deleteStmt.setString(1, mascara);
                        deleteStmt.executeUpdate();
                        excluido++;
                        logger.info("MasAcess excluída: {}", excluido);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    // The file is kept, but the remaining lines are still processed.
                    manterArquivo = true;
                } finally {
                    if (res != null) {
                        // A SQLException from this close ends the loop in the outer catch,
                        // skipping the file deletion and the count log.
                        res.close();
                    }
                }
            }
            // Unlike the other two methods, this is inside the try. If the file cannot be opened
            // or a connection cannot be obtained, the file is kept. A failed lookup or delete sets
            // manterArquivo, which keeps it too.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
        } catch (IOException | SQLException ex) {
            // Errors opening the file, getting a connection, preparing statements, reading a line
            // or closing a ResultSet end here; the file is kept and no count is logged.
            logger.error("Erro: ", ex);
        }
        
    }

    /**
     * Holds no resources, since each method opens and closes its own reader, connection and
     * statements, so close only logs and can be called any number of times.
     */
    @Override
    public void close(){
        logger.info("Recursos liberados em MasAcess.");
    }

}
