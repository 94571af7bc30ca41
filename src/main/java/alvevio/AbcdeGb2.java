/*
 * Loads and removes abcdegb2 rows from a text file whose lines carry eight fields separated by
 * "},{". Each method opens the file, a connection from ConexaoPropertiesHikari and its prepared
 * statements at once. It matches each line to a row by seven key fields, queues UPDATE, INSERT or
 * DELETE statements, and runs them through JdbcUtil.executeBatch whenever BATCH_SIZE statements
 * are waiting and again at the end. A local falhou flag, set by lookup, batch and I/O failures,
 * decides in the finally block whether the input file is removed. Calls share no state.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Loads and removes abcdegb2 rows from text files of "},{"-separated fields read as ISO-8859-1,
 * keyed by codigo_escola, ano, grau_serie, turno, turma, etapa, prova. Each call opens and closes
 * its own connection, so close() only logs.
 */
public class AbcdeGb2 implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(AbcdeGb2.class);
    /**
     * Number of queued statements after which a flush runs; updates and inserts count together in
     * salvarAbcdeGb2.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Line: recnum},{codigo_escola},{ano},{grau_serie},{turno},{turma},{etapa},{prova. The row of
     * the key is updated by id, or the line is inserted, in batches of BATCH_SIZE. The file is
     * deleted at the end unless a lookup, a batch, the connection or the read failed.
     */
    public void salvarAbcdeGb2(String FILENAME) {
        logger.info("Iniciando salvarAbcdeGb2");
        int atualizados = 0;
        int novos = 0;
        // Combined number of statements queued in updateStmt and insertStmt since the last flush,
        // passed to every executeBatch call.
        int count = 0;
        // Keys of lines queued for insert since the last flush; cleared whenever the batches run.
        Set<List<Object>> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // One statement of each kind is prepared and reused for every line, and all the resources
        // close in reverse order at the end of the block.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM abcdegb2 WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE abcdegb2 SET recnum=?, codigo_escola=?, ano=?, grau_serie=?, turno=?, turma=?, etapa=?, prova=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO abcdegb2 (recnum, codigo_escola, ano, grau_serie, turno, turma, etapa, prova) VALUES (?,?,?,?,?,?,?,?)")) {
            // falhou can only turn true again after this point, on a lookup, batch, read or
            // connection failure.
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, codigo_escola, ano, grau_serie, turma, prova;
                String turno, etapa;
                try {
                    // With the quoted literal separator, "7},{45},{1},{9},{M},{2},{A},{3" splits
                    // into the eight fields; anything after the eighth is ignored.
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // A non-integer or empty numeric field throws NumberFormatException, and too
                    // few fields throw ArrayIndexOutOfBoundsException; both are caught below.
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    etapa = campos[i++];
                    prova = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The line is skipped without setting falhou, so malformed lines do not keep
                    // the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    // These bindings stay valid across the possible flush below, which runs only
                    // the other two statements.
                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setInt(2, ano);
                    selectStmt.setInt(3, grau_serie);
                    selectStmt.setString(4, turno);
                    selectStmt.setInt(5, turma);
                    selectStmt.setString(6, etapa);
                    selectStmt.setInt(7, prova);
                    // Element-wise list equality makes two lines with the same seven values
                    // produce equal keys.
                    List<Object> chave = Arrays.asList(codigo_escola, ano, grau_serie, turno, turma, etapa, prova);
                    if (pendentes.contains(chave)) {
                        // A false result from JdbcUtil.executeBatch marks the run failed; each
                        // flush runs the updates before the inserts.
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "abcdegb2", "abcdegb2", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "abcdegb2", "abcdegb2", count);
                        count = 0;
                        pendentes.clear();
                    }
                    // Only the first matching id is used; any other rows with the key stay as they
                    // are.
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // The update sets the insert's columns in the same order, then WHERE id=?.
                        PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                        // Indexes 1 to 8 fill the shared columns, and the update's ninth parameter
                        // is the id.
                        int i = 1;
                        stmt.setInt(i++, recnum);
                        stmt.setInt(i++, codigo_escola);
                        stmt.setInt(i++, ano);
                        stmt.setInt(i++, grau_serie);
                        stmt.setString(i++, turno);
                        stmt.setInt(i++, turma);
                        stmt.setString(i++, etapa);
                        stmt.setInt(i++, prova);
                        // The id comes from the still-open ResultSet, so this binding must stay
                        // inside the try block.
                        if (stmt == updateStmt) {
                            stmt.setInt(i, res.getInt(1));
                            atualizados++;
                        } else {
                            // Only inserts are remembered, because updated rows are already
                            // visible to the lookup.
                            pendentes.add(chave);
                            novos++;
                        }
                        // One statement is queued per line, matching the single increment of count
                        // below.
                        stmt.addBatch();
                    }
                    // Queued inserts are not seen by the lookup, so the batches are flushed before a
                    // key already queued for insert is looked up again.
                    if (++count == BATCH_SIZE) {
                        // Flushes once 118 statements are queued and logs the running totals.
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "abcdegb2", "abcdegb2", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "abcdegb2", "abcdegb2", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("AbcdeGb2(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // The failing line is lost and the file is kept, but reading continues.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Runs the remainder, for example all 50 statements of a 50-line file that never
            // reached a full batch.
            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(updateStmt, "abcdegb2", "abcdegb2", count);
                falhou |= !JdbcUtil.executeBatch(insertStmt, "abcdegb2", "abcdegb2", count);
                logger.info("AbcdeGb2(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            // Covers failures to open or read the file, get the connection or prepare a statement.
            logger.error("Erro durante a operação de salvarAbcdeGb2: ", ex);
            falhou = true;
        } finally {
            // Executes after the resources close, whether the run succeeded or failed.
            File fileTxt = new File(FILENAME);
            // A false result from File.delete is not logged, so the file simply remains.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // The totals count queued statements, so they include any in a batch that reported
            // failure.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAbcdeGb2");
        }
    }

    /**
     * Line: recnum},{codigo_escola},{ano},{grau_serie},{turno},{turma},{etapa},{prova. recnum is
     * only validated; the first row of the key is deleted by id, in batches. The file is deleted at
     * the end unless a lookup, a batch, the connection or the read failed.
     */
    public void deletarAbcdeGb2(String FILENAME) {
        logger.info("Iniciando deletarAbcdeGb2");
        int excluido = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // Only a lookup and a DELETE by id are prepared for removal.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM abcdegb2 WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM abcdegb2 WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int codigo_escola, ano, grau_serie, turma, prova;
                String turno, etapa;
                try {
                    // Uses the same splitting and parsing rules as salvarAbcdeGb2.
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    // Parsing recnum makes a bad first field reject the line; the value itself is
                    // not used.
                    Integer.parseInt(campos[0]); // recnum: apenas validado
                    int i = 1;
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    etapa = campos[i++];
                    prova = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Skipped without setting falhou.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setInt(2, ano);
                    selectStmt.setInt(3, grau_serie);
                    selectStmt.setString(4, turno);
                    selectStmt.setInt(5, turma);
                    selectStmt.setString(6, etapa);
                    selectStmt.setInt(7, prova);
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // Rows are found one line at a time. A key that repeats before a flush
                        // yields the same id again, because the earlier delete is still only
                        // queued.
                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1));
                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }
                    }
                    // Because count grows by at most one per line, this test fires exactly when
                    // BATCH_SIZE is reached.
                    if (count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(deleteStmt, "abcdegb2", "abcdegb2", count);
                        count = 0;
                        logger.info("AbcdeGb2(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    // Only this line is dropped; the file will be kept, and reading continues.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Executes the deletes still queued after the last full batch.
            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(deleteStmt, "abcdegb2", "abcdegb2", count);
                logger.info("AbcdeGb2(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            // An open, read, connection or prepare failure ends the run and keeps the file.
            logger.error("Erro durante a operação de deletarAbcdeGb2: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            // The file is deleted only if nothing failed; a false result from File.delete goes
            // unreported.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // excluido is the number of queued deletes, not a count returned by the database.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarAbcdeGb2");
        }
    }

    /**
     * Each call manages its own resources, so close has nothing to release and only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em AbcdeGb2.");
    }
}
