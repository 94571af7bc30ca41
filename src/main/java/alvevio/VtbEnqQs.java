/*
 * Loads lines from an ISO-8859-1 text file into the vtbenqqs table, keyed by the pair enquete and
 * questao. One method inserts or updates a row per line and the other deletes the matching row.
 * Each method opens its own reader, connection and prepared statements in a try-with-resources
 * block. It parses each line into the instance fields, looks the key up with a SELECT, and queues
 * an UPDATE, INSERT or DELETE into JDBC batches. These batches are sent every 118 queued rows and
 * once more at end of file. The input file is deleted afterwards only if falhou stayed false.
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

public class VtbEnqQs implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(VtbEnqQs.class);

    /**
     * These hold the record parsed from the current line and are overwritten before each bind.
     * deletarVtbEnqQs sets only recnum, enquete and questao, so the rest keep whatever an earlier
     * salvarVtbEnqQs line left.
     */
    private int recnum;
    private int enquete;
    private int questao;
    private String descricao;
    private String simples_multipl;
    private String qtd_de_digitos;
    private int limite_inferior;
    private int limite_superior;
    private int tabela;
    private int mover_p_questao;
    private String observacao;

    /**
     * Each line needs at least eleven fields in the order recnum, enquete, questao, descricao,
     * simples_multipl, qtd_de_digitos, limite_inferior, limite_superior, tabela, mover_p_questao,
     * observacao. Any fields past the eleventh are ignored. Errors are logged rather than thrown.
     */
    public void salvarVtbEnqQs(String FILENAME) throws IOException {

        logger.info("Iniciando salvarVtbEnqQs");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;

        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the keys of inserts queued but not yet executed, written as "enquete,questao". For
        // example, enquete 12 with questao 3 gives "12,3". Both parts are integers, so the comma
        // keeps keys distinct.
        Set<String> pendentes = new HashSet<>();

        // Resources close in reverse order of declaration: the statements first, then the
        // connection, then the reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbenqqs WHERE enquete=? AND questao=?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbenqqs SET recnum=?, simples_multipl=?, qtd_de_digitos=?, limite_inferior=?, limite_superior=?, tabela=?, mover_p_questao=?, observacao=? WHERE id=?"); PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbenqqs (recnum, enquete, questao, descricao, simples_multipl, qtd_de_digitos, limite_inferior, limite_superior, tabela, mover_p_questao, observacao) VALUES (?,?,?,?,?,?,?,?,?,?, ?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                try {
                    // Campos da linha separados por "},{"
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // The limit of -1 keeps trailing empty strings, so an empty observacao at the
                    // end of a line still fills the eleventh slot. A line with fewer fields throws
                    // ArrayIndexOutOfBoundsException.
                    int i = 0;
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.enquete = Integer.parseInt(campos[i++]);
                    this.questao = Integer.parseInt(campos[i++]);
                    this.descricao = campos[i++];
                    this.simples_multipl = campos[i++];
                    this.qtd_de_digitos = campos[i++];
                    this.limite_inferior = Integer.parseInt(campos[i++]);
                    this.limite_superior = Integer.parseInt(campos[i++]);
                    this.tabela = Integer.parseInt(campos[i++]);
                    this.mover_p_questao = Integer.parseInt(campos[i++]);
                    this.observacao = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A malformed line is logged and skipped without setting falhou, so bad lines
                    // alone never keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, this.enquete);
                selectStmt.setInt(2, this.questao);

                try {
                    // The lookup sees only rows already written. If the same (enquete, questao)
                    // appears twice before the pending batch runs, the queued inserts are sent
                    // first.
                    if (pendentes.contains(this.enquete + "," + this.questao)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    // Only the first returned row is used, so if several rows share the key, only
                    // that row's id is updated.
                    res = selectStmt.executeQuery();

                    if (res.next()) {

                        int i = 1;

                        // The SET list leaves out enquete, questao and descricao, so an existing
                        // row keeps its stored descricao even when the line carries a new one.
                        updateStmt.setInt(i++, this.recnum);
                        updateStmt.setString(i++, this.simples_multipl);
                        updateStmt.setString(i++, this.qtd_de_digitos);
                        updateStmt.setInt(i++, this.limite_inferior);
                        updateStmt.setInt(i++, this.limite_superior);
                        updateStmt.setInt(i++, this.tabela);
                        updateStmt.setInt(i++, this.mover_p_questao);
                        updateStmt.setString(i++, this.observacao);
                        // The id found by the lookup fills the ninth placeholder, the WHERE
                        // clause, so it must be bound last.
                        updateStmt.setInt(i++, res.getInt(1));

                        updateStmt.addBatch();
                        atualizados++;
                    } else {

                        int i = 1;

                        insertStmt.setInt(i++, this.recnum);
                        insertStmt.setInt(i++, this.enquete);
                        insertStmt.setInt(i++, this.questao);
                        insertStmt.setString(i++, this.descricao);
                        insertStmt.setString(i++, this.simples_multipl);
                        insertStmt.setString(i++, this.qtd_de_digitos);
                        insertStmt.setInt(i++, this.limite_inferior);
                        insertStmt.setInt(i++, this.limite_superior);
                        insertStmt.setInt(i++, this.tabela);
                        insertStmt.setInt(i++, this.mover_p_questao);
                        insertStmt.setString(i++, this.observacao);

                        insertStmt.addBatch();
                        // A later line with the same key first sends this insert and then finds
                        // the row, so it becomes an update instead of a second insert.
                        pendentes.add(this.enquete + "," + this.questao);
                        novos++;
                    }

                    // The early insert flush above does not reset count, so the next regular flush
                    // still comes at 118 queued rows in total.
                    count++;
                    // Count covers lines queued in either batch. Updates run before inserts. A
                    // failed batch is logged and keeps the file, and atualizados/novos are not
                    // rolled back, so they count queued rows, not confirmed ones.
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
                        logger.info("VtbEnqQs(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // A failed lookup or bind loses only this line. The loop goes on with the next
                    // one, and falhou keeps the file.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // res is closed here but not set to null, so the outer finally closes it
                    // again. JDBC treats closing an already closed ResultSet as a no-op.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // This sends the remainder when the line count is not a multiple of 118, again updates
            // before inserts. The summary is logged only if the insert batch succeeds.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("VtbEnqQs(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // This catches failures opening the file or statements and read errors mid-file. The
            // return still lets the finally block run, and falhou is already true there.
            logger.error("Erro durante a operação de salvarVtbEnqQs: ", ex);
            falhou = true;
            return;
        } finally {

            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // This runs on every exit path, including the early return after an error. The input
            // file is kept when the connection, a read, a lookup or a batch failed.
            File fileTxt = new File(FILENAME);
            // If delete() returns false, nothing is logged and the file simply remains.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // These totals count queued rows and include rows from batches that failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbEnqQs");

        }

    }

    /**
     * Only the first three fields are parsed, so descricao and everything after may be absent or
     * malformed. Keys with no matching row are skipped silently.
     */
    public void deletarVtbEnqQs(String FILENAME) throws IOException {

        int excluido = 0;
        int count = 0;
        int batchsize = 118;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbenqqs WHERE enquete=? AND questao=?"); PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbenqqs WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.enquete = Integer.parseInt(campos[i++]);
                    this.questao = Integer.parseInt(campos[i++]);                   
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, this.enquete);
                selectStmt.setInt(2, this.questao);

                try {
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Only the id of the first matching row is deleted, once per line.
                        // Duplicate lines for the same key each run their own lookup.
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        // count moves only on a match. A file where no key matches keeps count at
                        // 0 and never executes a batch.
                        count++;
                    }

                    // This is checked on every line, but count can reach 118 only right after a
                    // match increments it.
                    if (count == batchsize) {

                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }

                        count = 0;
                        // excluido counts queued deletes, not rows confirmed as removed, and is
                        // not reduced when a batch fails.
                        logger.info("VtbEnqQs(s): {} excluídos", excluido);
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

            // This sends the deletes left over after the last full batch of 118. Nothing is sent
            // if the total was an exact multiple.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbEnqQs(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // The return here does not skip the finally block. Because falhou is true, the input
            // file stays in place.
            logger.error("Erro durante a operação de deleteVtbEnqQs: ", ex);
            falhou = true;
            return;
        } finally {

            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            File fileTxt = new File(FILENAME);
            // The same rule as in salvarVtbEnqQs applies: connection, read, lookup or batch
            // failures keep the file, while skipped malformed lines do not.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbEnqQs");

        }

    }

    @Override
    public void close() {
        // This only logs, since each method closes everything it opens before returning.
        // Implementing AutoCloseable just lets callers wrap an instance in try-with-resources.
        logger.info("Recursos liberados em VtbEnqQs.");
    }
}
