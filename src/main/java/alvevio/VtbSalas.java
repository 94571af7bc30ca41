/*
 * Reads a text file of vtbsalas records, one per line with fields separated by the literal "},{",
 * and writes them to the vtbsalas table through a connection from ConexaoPropertiesHikari.
 * salvarVtbSalas parses each line into the instance fields and looks the row up by cod_vtb,
 * cod_local and cod_sala. It queues an UPDATE for a found id or an INSERT otherwise, and sends
 * both batches together. deletarVtbSalas looks rows up by the same key and queues a DELETE by id.
 * Both methods write the same parsed-value fields, so two calls running at once on one instance
 * would overwrite each other's values.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class VtbSalas implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(VtbSalas.class);
    /**
     * Parsed values of the current line, overwritten on every line. A line that fails part-way can
     * leave some of them from that line and the rest from the previous one, but it is skipped
     * before any of them is used.
     */
    private int recnum;
    private BigDecimal cod_vtb;
    private int cod_local;
    private String cod_sala;
    private String descricao_local;
    private String descricao_sala;
    private int capacidade;
    private int inscritos;
    private String vagas;

    /**
     * Inserts or updates one vtbsalas row per line, matched on cod_vtb, cod_local and cod_sala. IO
     * errors, including a missing file, are logged here and not rethrown. The file is kept when the
     * connection, a read, a lookup or a batch fails.
     */
    public void salvarVtbSalas(String FILENAME) throws IOException {

        logger.info("Iniciando salvarVtbSalas");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count is compared with this after every queued statement, counting updates and inserts
        // together, so one send holds at most 118 rows; 250 lines with distinct new keys are sent
        // as 118, 118 and a final 14.
        int batchsize = 118; // Tamanho do lote
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys queued for insert since the last send. A repeated key forces a send and a clear
        // before it can be added again, so the size always equals the number of queued inserts,
        // which is the figure the failure handlers pass to JdbcUtil.naoGravadas.
        Set<String> pendentes = new HashSet<>();
        // Number of updates queued since the last send; it plays for updates the part that
        // pendentes.size() plays for inserts.
        int pendentesAtualizados = 0;

        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(FILENAME),
                        java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbsalas WHERE cod_vtb=? AND cod_local=? AND cod_sala=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbsalas SET recnum=?, descricao_local=?, descricao_sala=?, capacidade=?, inscritos=?, vagas=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbsalas (recnum, cod_vtb, cod_local, cod_sala, descricao_local, descricao_sala, capacidade, inscritos, vagas) VALUES (?,?,?,?,?,?,?,?,?)")) {
            // Reached only after the file, the connection and all three statements have opened.
            // From here on, falhou turns true again only on a SQL or IO failure and not on a
            // malformed line, so a file with skipped lines can still be deleted.
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes "},{" a literal, since "{" is a regex metacharacter, and
                    // limit -1 keeps trailing empty fields.
                    // "7},{500},{3},{A1},{Bloco},{Sala},{40},{38},{" yields nine fields with vagas
                    // "", where the default limit would drop that field and the read of vagas
                    // would throw ArrayIndexOutOfBoundsException. Fields past the ninth are
                    // ignored, and Integer.parseInt does not trim, so " 40" or a leading "{"
                    // causes the line to be skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    cod_local = Integer.parseInt(campos[i++]);
                    cod_sala = campos[i++];
                    descricao_local = campos[i++];
                    descricao_sala = campos[i++];
                    capacidade = Integer.parseInt(campos[i++]);
                    inscritos = Integer.parseInt(campos[i++]);
                    vagas = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima linha
                }

                // These setters sit outside the per-line try, so a SQLException here reaches the
                // outer catch and ends processing of the whole file.
                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setInt(2, cod_local);
                selectStmt.setString(3, cod_sala);

                // The select only sees rows already written, not inserts still waiting in the
                // batch, so the pending batches are sent first when the key is already queued.
                String chave = cod_vtb + "|" + cod_local + "|" + cod_sala;
                if (pendentes.contains(chave)) {
                    // Updates are sent before inserts, and count restarts at 0, so the next
                    // size-triggered send comes 118 queued rows later. After the send, the select
                    // below finds the row just inserted and this line is queued as an update: two
                    // lines with key "500|3|A1" and no stored row give one insert, then one
                    // update.
                    try {
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                        falhou = true;
                    }
                    // Reset whether or not the send failed, so a later failure is measured only
                    // against updates queued after this point.
                    pendentesAtualizados = 0;
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                        falhou = true;
                    }
                    pendentes.clear();
                    count = 0;
                }
                try {
                    // res is reassigned for each line and closed in the finally below before the
                    // next query runs.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, descricao_local);
                        updateStmt.setString(i++, descricao_sala);
                        updateStmt.setInt(i++, capacidade);
                        updateStmt.setInt(i++, inscritos);
                        updateStmt.setString(i++, vagas);
                        // The found id is read with getInt and bound to the WHERE id=? parameter;
                        // when several rows match, only the first returned one is updated.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setBigDecimal(i++, cod_vtb);
                        insertStmt.setInt(i++, cod_local);
                        insertStmt.setString(i++, cod_sala);
                        insertStmt.setString(i++, descricao_local);
                        insertStmt.setString(i++, descricao_sala);
                        insertStmt.setInt(i++, capacidade);
                        insertStmt.setInt(i++, inscritos);
                        insertStmt.setString(i++, vagas);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }
                    // Counts both kinds of queued statement; lines that fail to parse, or whose
                    // query throws, never reach this point.
                    count++;

                    // A failed batch is logged and not retried, and its rows not written are taken
                    // off the counters.
                    if (count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        pendentesAtualizados = 0;
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("VtbSalas(s): {} atualizados, {} novos", atualizados, novos);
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

            // Executar quaisquer comandos em lote restantes após o final da leitura do arquivo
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
                    // The totals are logged here only when the insert batch succeeds; the finally
                    // logs them in every case.
                    logger.info("VtbSalas(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbSalas: ", ex);
            falhou = true;
            return;
        } finally {
            // res was normally closed already at the end of its line, and closing a closed
            // ResultSet again is a no-op under JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Also runs after the return in the catch, but the file is removed only when no
            // connection, read, lookup or batch failed.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // Logged on every exit, including after a failure, with the counters as adjusted so
            // far.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbSalas");
        }
    }

    /**
     * Deletes the first row matching each line's cod_vtb, cod_local and cod_sala. Only four fields
     * are read, but recnum must still parse or the line is skipped. The file is kept when the
     * connection, a read, a lookup or a batch fails.
     */
    public void deletarVtbSalas(String FILENAME) throws IOException {

        // Counts only lines whose key matched a row and whose delete was queued; unlike the save
        // counters, it is not reduced when a delete batch fails.
        int excluido = 0;
        // Advances only when a delete is queued, so lines with no matching row do not count toward
        // the 118-row send.
        int count = 0;
        int batchsize = 118; // Tamanho do lote
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        String linha;
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbsalas WHERE cod_vtb=? AND cod_local=? AND cod_sala=?"); PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbsalas WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Same quoted "},{" split as in the save method; a line with fewer than four
                    // fields throws and is skipped, and any fields after the fourth are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    cod_local = Integer.parseInt(campos[i++]);
                    cod_sala = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima linha
                }

                // Outside the per-line try, as in the save method, so a failure while binding here
                // ends processing of the file.
                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setInt(2, cod_local);
                selectStmt.setString(3, cod_sala);

                try {
                    res = selectStmt.executeQuery();
                    // A key with no stored row queues nothing and is not reported.
                    if (res.next()) {
                        int i = 1;
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }

                    // Checked on every line, but true only right after the 118th queued delete,
                    // since count changes only when a delete is queued.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbSalas(s): {} excluídos", excluido);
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

            // Executar quaisquer comandos em lote restantes após o final da leitura do arquivo
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    // Logged only when the final send succeeds; the finally logs the total in
                    // every case.
                    logger.info("VtbSalas(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Same catch rules as in the save method; the return still runs the finally below,
            // where falhou, now true, keeps the file.
            logger.error("Erro durante a operação de deleteVtbSalas: ", ex);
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
            // As in the save method, the file is removed only when falhou stayed false, and a
            // failed File.delete is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbSalas");
        }
    }

    @Override
    public void close() {
        // Only logs: each method opens and closes its own JDBC resources, so closing an instance
        // has nothing else to release.
        logger.info("Recursos liberados em VtbSalas.");
    }

}
