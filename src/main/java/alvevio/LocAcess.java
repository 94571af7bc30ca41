/*
 * Loads a text export into the locacess table and removes rows listed in another export, with one
 * record per line and fields separated by "},{". salvarLocAcess parses each line into the instance
 * fields and looks up codigo_local as text. It then queues either an update by id or an insert,
 * running both batches every 118 queued rows and once more after the last line. deletarLocAcess
 * takes the code from field 0 of each line and deletes the matching rows through parameterized
 * statements. Both methods overwrite the shared record fields line by line, so calls on one
 * instance must not overlap, and each deletes its input file at the end unless an error was
 * flagged.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class LocAcess implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(LocAcess.class);

    /**
     * Hold the record of the line being processed. Only recnum, tolerancia_ant, tolerancia_dep and
     * max_atrasos are parsed as numbers, and every other field, the time fields included, is
     * stored as the text read.
     */
    private int recnum;
    private String codigo_local;
    private String descricao;
    private String senha;
    private String em_uso;
    private int tolerancia_ant;
    private int tolerancia_dep;
    private String rot_frequencia;
    private String interface1;
    private String interface2;
    private int max_atrasos;
    private String manha_ini_entrs;
    private String manha_ini_aulas;
    private String manha_fim_entrs;
    private String manha_fim_aulas;
    private String manha_fim_saids;
    private String tarde_ini_entrs;
    private String tarde_ini_aulas;
    private String tarde_fim_entrs;
    private String tarde_fim_aulas;
    private String tarde_fim_saids;
    private String noite_ini_entrs;
    private String noite_ini_aulas;
    private String noite_fim_entrs;
    private String noite_fim_aulas;
    private String noite_fim_saids;
    private String bloq_devedor;
    private String livre_acesso;


    /**
     * Upserts every line of FILENAME into locacess, keyed by the text codigo_local in field 1. A
     * row that already exists is updated by its id; otherwise a new row is inserted. Lines are
     * read as ISO-8859-1 and need at least 28 fields separated by "},{", and any extra fields are
     * ignored. Errors are logged rather than thrown. The file is deleted when the method ends,
     * unless a connection, read or database error occurred.
     */
    public void salvarLocAcess(String FILENAME) throws IOException {
        logger.info("Iniciando salvarLocAcess");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count is the number of rows queued since the last full flush, updates and inserts
        // together. For example, with 130 valid lines, 118 rows go at the first full flush and the
        // remaining 12 in the final flush after the loop.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Holds the codes sitting in insertStmt's unexecuted batch. Matching uses String equality,
        // so case and spaces must agree exactly for a repeat to be detected.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();

             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT id FROM locacess WHERE codigo_local=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                     "UPDATE locacess SET recnum=?, codigo_local=?, descricao=?, senha=?, em_uso=?," +
                             " tolerancia_ant=?, tolerancia_dep=?, rot_frequencia=?, interface1=?," +
                             " interface2=?, max_atrasos=?, manha_ini_entrs=?, manha_ini_aulas=?," +
                             " manha_fim_entrs=?, manha_fim_aulas=?, manha_fim_saids=?, tarde_ini_entrs=?," +
                             " tarde_ini_aulas=?, tarde_fim_entrs=?, tarde_fim_aulas=?, tarde_fim_saids=?," +
                             " noite_ini_entrs=?, noite_ini_aulas=?, noite_fim_entrs=?, noite_fim_aulas=?," +
                             " noite_fim_saids=?, bloq_devedor=?, livre_acesso=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                     "INSERT INTO locacess (recnum, codigo_local, descricao, senha, em_uso, tolerancia_ant," +
                             " tolerancia_dep, rot_frequencia, interface1, interface2, max_atrasos, manha_ini_entrs," +
                             " manha_ini_aulas, manha_fim_entrs, manha_fim_aulas, manha_fim_saids, tarde_ini_entrs, " +
                             "tarde_ini_aulas, tarde_fim_entrs, tarde_fim_aulas, tarde_fim_saids, noite_ini_entrs, " +
                             "noite_ini_aulas, noite_fim_entrs, noite_fim_aulas, noite_fim_saids, bloq_devedor, " +
                             "livre_acesso ) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?," +
                             " ?,?,?,?,?,?,?,?)")) {
            // From here on only a read or SQL error sets the flag back to true. A line that fails
            // to parse is skipped without keeping the file.
            manterArquivo = false;

            while ((linha = reader.readLine()) != null) {

                try {

                    // The limit -1 keeps trailing empty fields, so a record whose last field,
                    // livre_acesso, is empty still yields 28 fields. Without it the array would be
                    // one short and the line would be skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Integer.parseInt does not trim, so a padded number such as "5 " in any
                    // parsed field throws NumberFormatException and skips the line.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_local = campos[1];
                    descricao = campos[2];
                    senha = campos[3];
                    em_uso = campos[4];
                    tolerancia_ant = Integer.parseInt(campos[5]);
                    tolerancia_dep = Integer.parseInt(campos[6]);
                    rot_frequencia = campos[7];
                    interface1 = campos[8];
                    interface2 = campos[9];
                    max_atrasos = Integer.parseInt(campos[10]);
                    manha_ini_entrs = campos[11];
                    manha_ini_aulas = campos[12];
                    manha_fim_entrs = campos[13];
                    manha_fim_aulas = campos[14];
                    manha_fim_saids = campos[15];
                    tarde_ini_entrs = campos[16];
                    tarde_ini_aulas = campos[17];
                    tarde_fim_entrs = campos[18];
                    tarde_fim_aulas = campos[19];
                    tarde_fim_saids = campos[20];
                    noite_ini_entrs = campos[21];
                    noite_ini_aulas = campos[22];
                    noite_fim_entrs = campos[23];
                    noite_fim_aulas = campos[24];
                    noite_fim_saids = campos[25];
                    bloq_devedor = campos[26];
                    livre_acesso = campos[27];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Fewer than 28 fields or a non-numeric number field skips only this line and
                    // leaves the counters, the batches and the keep-file flag unchanged.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // The key is compared as text, so surrounding spaces count. The lookup sees only
                // rows already written, so the insert batch is run before a code already queued
                // for insert is looked up again.
                if (pendentes.contains(codigo_local)) {
                    try {
                        // Example: two lines with code "L1" fall in one batch. The first queues an
                        // insert and records "L1". The second runs the insert batch here, the
                        // lookup then returns the new id, and that line is queued as an update.
                        // count is not reset, so the full flush still follows 118 queued rows.
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        manterArquivo = true;
                    }
                    pendentes.clear();
                }
                // This call sits outside the inner try, so an SQLException here ends the loop
                // through the outer catch.
                selectStmt.setString(1, codigo_local);

                try {
                    res = selectStmt.executeQuery();

                    // Only the first returned id is updated if several rows share the code.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, codigo_local);
                        updateStmt.setString(3, descricao);
                        updateStmt.setString(4, senha);
                        updateStmt.setString(5, em_uso);
                        updateStmt.setInt(6, tolerancia_ant);
                        updateStmt.setInt(7, tolerancia_dep);
                        updateStmt.setString(8, rot_frequencia);
                        updateStmt.setString(9, interface1);
                        updateStmt.setString(10, interface2);
                        updateStmt.setInt(11, max_atrasos);
                        updateStmt.setString(12, manha_ini_entrs);
                        updateStmt.setString(13, manha_ini_aulas);
                        updateStmt.setString(14, manha_fim_entrs);
                        updateStmt.setString(15, manha_fim_aulas);
                        updateStmt.setString(16, manha_fim_saids);
                        updateStmt.setString(17, tarde_ini_entrs);
                        updateStmt.setString(18, tarde_ini_aulas);
                        updateStmt.setString(19, tarde_fim_entrs);
                        updateStmt.setString(20, tarde_fim_aulas);
                        updateStmt.setString(21, tarde_fim_saids);
                        updateStmt.setString(22, noite_ini_entrs);
                        updateStmt.setString(23, noite_ini_aulas);
                        updateStmt.setString(24, noite_fim_entrs);
                        updateStmt.setString(25, noite_fim_aulas);
                        updateStmt.setString(26, noite_fim_saids);
                        updateStmt.setString(27, bloq_devedor);
                        updateStmt.setString(28, livre_acesso);

                        updateStmt.setInt(29, res.getInt(1)); // Obtém o ID do registro existente para atualização

                        updateStmt.addBatch(); // Adiciona ao lote para atualização
                        // atualizados and novos count queued rows, and a later batch failure does
                        // not lower them.
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, codigo_local);
                        insertStmt.setString(3, descricao);
                        insertStmt.setString(4, senha);
                        insertStmt.setString(5, em_uso);
                        insertStmt.setInt(6, tolerancia_ant);
                        insertStmt.setInt(7, tolerancia_dep);
                        insertStmt.setString(8, rot_frequencia);
                        insertStmt.setString(9, interface1);
                        insertStmt.setString(10, interface2);
                        insertStmt.setInt(11, max_atrasos);
                        insertStmt.setString(12, manha_ini_entrs);
                        insertStmt.setString(13, manha_ini_aulas);
                        insertStmt.setString(14, manha_fim_entrs);
                        insertStmt.setString(15, manha_fim_aulas);
                        insertStmt.setString(16, manha_fim_saids);
                        insertStmt.setString(17, tarde_ini_entrs);
                        insertStmt.setString(18, tarde_ini_aulas);
                        insertStmt.setString(19, tarde_fim_entrs);
                        insertStmt.setString(20, tarde_fim_aulas);
                        insertStmt.setString(21, tarde_fim_saids);
                        insertStmt.setString(22, noite_ini_entrs);
                        insertStmt.setString(23, noite_ini_aulas);
                        insertStmt.setString(24, noite_fim_entrs);
                        insertStmt.setString(25, noite_fim_aulas);
                        insertStmt.setString(26, noite_fim_saids);
                        insertStmt.setString(27, bloq_devedor);
                        insertStmt.setString(28, livre_acesso);

                        insertStmt.addBatch();
                        // Recorded so that a later line with the same code runs this insert before
                        // its lookup.
                        pendentes.add(codigo_local);
                        novos++;
                    }


                    // Reached only when the lookup and parameter setting succeeded, so skipped
                    // lines do not advance the batch counter.
                    count++;
                    if (count == batchsize) {
                        try {
                            // Updates run before inserts, each batch in its own try, and the count
                            // is reset either way.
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
                        logger.info("LocAcess(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // The next line sets every parameter again, so values left from this failed
                    // line are not reused. Processing continues with the next line.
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

            // count is zero only when nothing was queued since the last full flush, because the
            // early insert flushes leave it unchanged.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only when the final insert batch succeeds.
                    logger.info("LocAcess(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // A missing file, a read failure, a failure to prepare a statement or to close a
            // resource, and an SQLException from setting the lookup parameter end up here. They
            // are logged rather than thrown.
            logger.error("Erro durante a operação de salvarLocAcess: ", ex);
            manterArquivo = true;
        } finally {
            // res refers to the last line's result set, which the loop already closed, and closing
            // it again is a no-op under JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // This runs in finally, but the input file is kept after a connection, read or
            // database failure.
            File fileTxt = new File(FILENAME);
            // File.delete returns false instead of throwing, so a failed delete is silent.
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // These totals count queued rows and are logged even after an early failure.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarLocAcess");
        }
    }

    /**
     * Deletes from locacess every row whose codigo_local matches field 0 of a line in FILENAME. An
     * IOException propagates and the file is then not deleted. An SQLException from the lookup
     * ends the loop, and the file is then kept too. A failed delete is logged and also keeps the
     * file.
     */
    public void deletarLocAcess(String FILENAME) throws IOException {

        int atualizados = 0;
        String linha;
        String[] campos = null;
        String queryDelete;
        String cmd;
        // Starts false, and only a failed DELETE sets it.
        boolean manterArquivo = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                cmd = "SELECT codigo_local from locacess WHERE " +
                        " codigo_local = ?";

                // Prepared once and reused for every line. Each executeQuery on it closes the
                // ResultSet from the previous one.
                PreparedStatement stm = connection.prepareStatement(cmd);

                while ((linha = reader.readLine()) != null) {

                    // An empty line splits into a single empty field, so campos[0] always exists.
                    // A line without the separator uses the whole line as the code.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Field 0 is the key here, whereas salvarLocAcess reads recnum from field 0
                    // and codigo_local from field 1.
                    codigo_local = campos[0];

                    stm.setString(1, codigo_local);

                    ResultSet res = stm.executeQuery();
                    // The lookup only gates the delete. A code absent from the table is skipped
                    // without being counted or flagged.
                    if (res.next()) {

                        queryDelete = "DELETE FROM locacess WHERE " +
                                " codigo_local = ?";

                        // A new statement is prepared for each matched line and closed by
                        // try-with-resources. The delete removes every row with this code, yet
                        // atualizados rises once per line.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

                            pstmt.setString(1, codigo_local);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("LocAcess excluída: {}", atualizados);

                            pstmt.close();
                        } catch (SQLException | ArrayIndexOutOfBoundsException exception) {
                            // A failed delete is logged at info level, keeps the file, and the
                            // loop moves on to the next line.
                            logger.info(exception + " codigo_local:" + codigo_local);
                            manterArquivo = true;
                        }
                    }
                }

                connection.close();

            } catch (SQLException ex) {
                // An SQLException from getConnection, the lookup or closing returns at once. The
                // file is then kept and the count is not printed, while the outer try still closes
                // the reader.
                logger.error("Erro: ", ex);
                return;
            }

        }

        File fileTxt = new File(FILENAME);

        // Reached only after every line was read. File.delete returns false rather than throwing
        // when the file cannot be removed.
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Printed to standard output, counting the lines whose delete succeeded.
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Only logs: each method opens its own reader and connection in try-with-resources, and the
     * fields hold no resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em LocAcess.");
    }
}
