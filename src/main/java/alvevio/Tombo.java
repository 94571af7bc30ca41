/*
 * Loads a text file of records whose fields are separated by "},{" into the tombo table, and
 * deletes tombo rows whose cod_tombo appears in such a file. salvarTombo parses each line into the
 * instance fields, looks up the row id by cod_tombo, and queues either an UPDATE or an INSERT in
 * JDBC batches that run every 118 queued lines and again at end of file. Both methods use the
 * instance fields as scratch space for the current line, so concurrent calls on one instance would
 * overwrite each other's values. Either method deletes the input file only when no database step
 * has flagged a failure.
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

public class Tombo implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Tombo.class);
    /**
     * Each of these fields mirrors one tombo column and is overwritten by every line being parsed,
     * so after a failed parse they can hold a mix of values from this line and the line before.
     */
    private int recnum;
    private int cod_tombo;
    private int cod_livro;
    private int codigo_escola;
    private String localizacao1;
    private String localizacao2;
    private String localizacao3;
    private String localizacao4;
    private String localizacao5;
    private String status;
    private int dias_p_dev_alun;
    private int dias_p_dev_prof;
    private int dias_p_dev_func;
    private String alun_reserva;
    private String prof_reserva;
    private String func_reserva;
    private String disponibilidade;
    private String exemplar;
    private String data_entrada;

    /**
     * Reads FILENAME as ISO-8859-1 and upserts each line keyed on cod_tombo. A line that cannot be
     * parsed is skipped without marking a failure, while any SQL error marks a failure and keeps
     * the file on disk.
     */
    public void salvarTombo(String FILENAME) throws IOException {
        logger.info("Iniciando salvarTombo");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count goes up once for each line queued as an update or an insert, and both batches run
        // when it reaches this size. For example, 250 valid lines run at 118 and 236, and the last
        // 14 run after the loop.
        final int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // cod_tombo values sitting in insertStmt's batch that have not been executed yet; the set
        // is cleared whenever that batch runs.
        Set<Integer> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so that both the per-line finally and the outer finally can
        // close it.
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));

                Connection connection = ConexaoPropertiesHikari.getConnection();

                //Prepare statements para pesquisa, update e insert
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id from tombo WHERE cod_tombo=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE tombo SET "
                        + "recnum=? , "
                        + "cod_tombo=? , "
                        + "cod_livro=? , "
                        + "codigo_escola=?, "
                        + "localizacao1=?, "
                        + "localizacao2=?, "
                        + "localizacao3=?, "
                        + "localizacao4=?, "
                        + "localizacao5=?, "
                        + "status=?, "
                        + "dias_p_dev_alun=?, "
                        + "dias_p_dev_prof=?, "
                        + "dias_p_dev_func=?, "
                        + "alun_reserva=?, "
                        + "prof_reserva=?, "
                        + "func_reserva=?, "
                        + "disponibilidade=?, "
                        + "exemplar=?, "
                        + "data_entrada=? "
                        + "WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO tombo ("
                        + "recnum , "
                        + "cod_tombo , "
                        + "cod_livro , "
                        + "codigo_escola, "
                        + "localizacao1, "
                        + "localizacao2, "
                        + "localizacao3, "
                        + "localizacao4, "
                        + "localizacao5, "
                        + "status, "
                        + "dias_p_dev_alun, "
                        + "dias_p_dev_prof, "
                        + "dias_p_dev_func, "
                        + "alun_reserva, "
                        + "prof_reserva, "
                        + "func_reserva, "
                        + "disponibilidade, "
                        + "exemplar, "
                        + "data_entrada) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // Reached only after the file, the connection and all three statements are open; from
            // here on, only a failing SQL step sets the flag again.
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                try {
                    // Pattern.quote is needed because braces are regex syntax, and the limit of -1
                    // keeps trailing empty fields, so a line ending in "},{" still yields an empty
                    // final field. A line needs at least 19 fields; any beyond the nineteenth are
                    // ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    this.recnum = Integer.parseInt(campos[0]);
                    this.cod_tombo = Integer.parseInt(campos[1]);
                    this.cod_livro = Integer.parseInt(campos[2]);
                    this.codigo_escola = Integer.parseInt(campos[3]);
                    this.localizacao1 = campos[4];
                    this.localizacao2 = campos[5];
                    this.localizacao3 = campos[6];
                    this.localizacao4 = campos[7];
                    this.localizacao5 = campos[8];
                    this.status = campos[9];
                    this.dias_p_dev_alun = Integer.parseInt(campos[10]);
                    this.dias_p_dev_prof = Integer.parseInt(campos[11]);
                    this.dias_p_dev_func = Integer.parseInt(campos[12]);
                    this.alun_reserva = campos[13];
                    this.prof_reserva = campos[14];
                    this.func_reserva = campos[15];
                    this.disponibilidade = campos[16];
                    this.exemplar = campos[17];
                    this.data_entrada = campos[18];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The line is dropped without setting falhou or advancing count, so parse
                    // errors alone never keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, this.cod_tombo);
                try {
                    // A cod_tombo still queued for insert is not seen by the select, so the
                    // queued inserts run first.
                    if (pendentes.contains(this.cod_tombo)) {
                        try {
                            // Only the insert batch runs here; the queued updates and count are
                            // left as they are. For example, if cod_tombo 5 is missing from the
                            // table and appears on two lines, the first line queues an insert and
                            // the second runs it, then finds the new row and queues an update.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // Cleared whether or not the batch succeeded.
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    // A row found means the record exists, and its id becomes the WHERE key at
                    // parameter 20. Only the first matching id is used if several rows share this
                    // cod_tombo.
                    if (res.next()) {
                        updateStmt.setInt(1, this.recnum);
                        updateStmt.setInt(2, this.cod_tombo);
                        updateStmt.setInt(3, this.cod_livro);
                        updateStmt.setInt(4, this.codigo_escola);
                        updateStmt.setString(5, this.localizacao1);
                        updateStmt.setString(6, this.localizacao2);
                        updateStmt.setString(7, this.localizacao3);
                        updateStmt.setString(8, this.localizacao4);
                        updateStmt.setString(9, this.localizacao5);
                        updateStmt.setString(10, this.status);
                        updateStmt.setInt(11, this.dias_p_dev_alun);
                        updateStmt.setInt(12, this.dias_p_dev_prof);
                        updateStmt.setInt(13, this.dias_p_dev_func);
                        updateStmt.setString(14, this.alun_reserva);
                        updateStmt.setString(15, this.prof_reserva);
                        updateStmt.setString(16, this.func_reserva);
                        updateStmt.setString(17, this.disponibilidade);
                        updateStmt.setString(18, this.exemplar);
                        // Exactly ten spaces, the literal text "null" or an empty field become SQL
                        // NULL; any other text is passed as a string for the database to convert
                        // to a date.
                        if (this.data_entrada.equals("          ") || this.data_entrada.equals("null") || this.data_entrada.isEmpty()) {
                            updateStmt.setNull(19, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(19, this.data_entrada);
                        }

                        updateStmt.setInt(20, res.getInt(1));

                        updateStmt.addBatch();
                        // Counts statements queued for update, not rows confirmed by executeBatch;
                        // novos below works the same way for inserts.
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, this.recnum);
                        insertStmt.setInt(2, this.cod_tombo);
                        insertStmt.setInt(3, this.cod_livro);
                        insertStmt.setInt(4, this.codigo_escola);
                        insertStmt.setString(5, this.localizacao1);
                        insertStmt.setString(6, this.localizacao2);
                        insertStmt.setString(7, this.localizacao3);
                        insertStmt.setString(8, this.localizacao4);
                        insertStmt.setString(9, this.localizacao5);
                        insertStmt.setString(10, this.status);
                        insertStmt.setInt(11, this.dias_p_dev_alun);
                        insertStmt.setInt(12, this.dias_p_dev_prof);
                        insertStmt.setInt(13, this.dias_p_dev_func);
                        insertStmt.setString(14, this.alun_reserva);
                        insertStmt.setString(15, this.prof_reserva);
                        insertStmt.setString(16, this.func_reserva);
                        insertStmt.setString(17, this.disponibilidade);
                        insertStmt.setString(18, this.exemplar);
                        if (this.data_entrada.equals("          ") || this.data_entrada.equals("null") || this.data_entrada.isEmpty()) {
                            insertStmt.setNull(19, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(19, this.data_entrada);
                        }

                        insertStmt.addBatch();
                        pendentes.add(this.cod_tombo);
                        novos++;
                    }

                    //Executar lote a cada 'batchsize' registros
                    if (++count == batchsize) {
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
                        logger.info("Tombo(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    //Fechar ResultSet em cada iteração
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // count is greater than 0 only if lines were queued after the last periodic flush.
            // With exactly 236 lines, for example, count is 0 here and nothing runs.
            if (count > 0) {  //Executa quaisquer instruções restantes de lote
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Tombo(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarTombo: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            File fileTxt = new File(FILENAME);
            // When delete returns false, the file simply stays and nothing is logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;

            // These totals count queued statements, including any whose batch later failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarTombo");
        }
    }

    /**
     * Only the second field of each line is read as cod_tombo. Each value is checked with a SELECT
     * and, if found, every tombo row with that cod_tombo is deleted, one statement per line. A
     * failed DELETE keeps the file but lets the loop go on, while any other SQLException returns
     * early. IOException from the file is thrown to the caller.
     */
    public void deletarTombo(String FILENAME) throws IOException {
        int atualizados = 0;
        String[] campos = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                Statement stm = connection.createStatement();
                String linha;

                while ((linha = reader.readLine()) != null) {

                    
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);

                        // A line needs only two fields here; the others are not checked.
                        this.cod_tombo = Integer.parseInt(campos[1]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // cod_tombo in this message is the value from the last line that parsed,
                        // because this line's parse failed.
                        logger.info(exception + " cod_tombo:" + cod_tombo);
                        continue;
                    }

                    String cmd = "SELECT cod_tombo from tombo WHERE "
                            + " cod_tombo = " + this.cod_tombo;

                    ResultSet res = stm.executeQuery(cmd);

                    // A cod_tombo with no row is skipped silently, so atualizados counts lines
                    // whose delete ran, not rows removed.
                    if (res.next()) {
                        
                        String queryDelete = "DELETE from tombo WHERE "
                                + " cod_tombo = " + this.cod_tombo;
                        System.out.println(queryDelete);

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("Tombo excluído: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            System.out.println(e + " cod_tombo:" + cod_tombo);
                            falhou = true;
                        }
                    } 
                }
                connection.close();
            } catch (SQLException ex) {
                System.out.println(ex + " cod_tombo:" + cod_tombo);
                // Returning here skips the file deletion and the final count message; the reader
                // is still closed by the outer try.
                return;
            }

        }
        
        // Reached only when the whole file has been read without an SQLException outside the
        // delete step.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Tombo holds no open resources between calls, because each method opens and closes its own,
     * so close only logs.
     */
    @Override
    public void close() {

        logger.info("Recursos liberados em Tombo.");
    }
}
