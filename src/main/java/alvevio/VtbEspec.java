/*
 * Loads a text file of "},{"-separated records into the vtbespec table, either upserting each
 * record or deleting the row it names, with each record located by (ies_codigo, cod_area,
 * especifica_num). Each method opens the file and one pooled connection, parses a line into the
 * instance fields, looks up the row id with a SELECT, and queues UPDATE, INSERT or DELETE
 * statements that are sent in batches of 118. The upsert tracks queued insert keys and the number
 * of queued updates, so that it can send inserts before a repeated key's lookup and can lower its
 * counters through JdbcUtil.naoGravadas when a batch fails. Errors are logged rather than thrown,
 * and a flag decides whether the input file is deleted at the end.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class VtbEspec implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(VtbEspec.class);
    /**
     * Values of the line being processed, overwritten for every line, so one instance should serve
     * only one load at a time.
     */
    private int recnum;
    private int ies_codigo;
    private int cod_area;
    private int especifica_num;
    private int cod_disciplina;
    private String nome_disciplina;
    private int cod_disc_sge;

    /**
     * Upserts each line of FILENAME keyed on (ies_codigo, cod_area, especifica_num). A matching
     * row gets recnum, cod_disciplina, nome_disciplina and cod_disc_sge updated by id; otherwise
     * all seven values are inserted. Errors are logged, not thrown, and the file is deleted
     * afterwards unless a read or SQL error occurred.
     */
    public void salvarVtbEspec(String FILENAME) throws IOException {
        logger.info("Iniciando salvarVtbEspec");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Updates queued since the last flush of updateStmt; it is passed to JdbcUtil.naoGravadas
        // when that batch fails and is reset only at the 118-statement flush, because the early
        // insert flush leaves updates queued.
        int pendentesAtualizados = 0;
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys "ies_codigo,cod_area,especifica_num" of queued inserts; a key already present
        // forces a flush and clear before it is added again, so its size always equals the number
        // of queued inserts.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbespec WHERE ies_codigo=? AND cod_area=? AND especifica_num=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbespec SET recnum=?, cod_disciplina=?, nome_disciplina=?, cod_disc_sge=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbespec (recnum, ies_codigo, cod_area, especifica_num, cod_disciplina, nome_disciplina, cod_disc_sge) VALUES (?,?,?,?,?,?,?)")
        ) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // The separator is quoted because braces are regex metacharacters, and limit
                    // -1 keeps trailing empty fields; a valid line needs seven fields, such as
                    // "9},{1},{20},{3},{45},{Calculo},{77".
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.ies_codigo = Integer.parseInt(campos[i++]);
                    this.cod_area = Integer.parseInt(campos[i++]);
                    this.especifica_num = Integer.parseInt(campos[i++]);
                    this.cod_disciplina = Integer.parseInt(campos[i++]);
                    // nome_disciplina is the only text field and sits between two numeric ones, so
                    // a name containing "},{" moves cod_disc_sge onto part of the name, which then
                    // usually fails parseInt and skips the line.
                    this.nome_disciplina = campos[i++];
                    this.cod_disc_sge = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Binding sits outside the per-line try, so an SQLException here ends the loop
                // through the outer catch and the final batches are not sent.
                selectStmt.setInt(1, this.ies_codigo);
                selectStmt.setInt(2, this.cod_area);
                selectStmt.setInt(3, this.especifica_num);

                // Rows still waiting in a batch are not visible to this SELECT. A key repeated
                // before the next flush therefore has the queued inserts sent first.
                try {
                    // For ies_codigo 1, cod_area 20 and especifica_num 3 the key is "1,20,3"; the
                    // parts are integers, so keys cannot collide across the commas.
                    if (pendentes.contains(this.ies_codigo + "," + this.cod_area + "," + this.especifica_num)) {
                        try {
                            // Only inserts are flushed; queued updates act on rows by id and do
                            // not change what the SELECT finds.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // The new-row counter is lowered by what JdbcUtil.naoGravadas derives
                            // from the exception and the number of queued inserts.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // Cleared even after a failure, so the keys of a failed batch are no
                        // longer tracked.
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // Only the first id returned is updated if several rows share the same key.
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, this.recnum);
                        updateStmt.setInt(i++, this.cod_disciplina);
                        updateStmt.setString(i++, this.nome_disciplina);
                        updateStmt.setInt(i++, this.cod_disc_sge);
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, this.recnum);
                        insertStmt.setInt(i++, this.ies_codigo);
                        insertStmt.setInt(i++, this.cod_area);
                        insertStmt.setInt(i++, this.especifica_num);
                        insertStmt.setInt(i++, this.cod_disciplina);
                        insertStmt.setString(i++, this.nome_disciplina);
                        insertStmt.setInt(i++, this.cod_disc_sge);
                        insertStmt.addBatch();
                        pendentes.add(this.ies_codigo + "," + this.cod_area + "," + this.especifica_num);
                        novos++;
                    }
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // The updated counter is lowered by what JdbcUtil.naoGravadas derives
                            // from the exception and pendentesAtualizados; the insert batch below
                            // is still sent.
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // The three counters of queued work are reset together, so after this
                        // flush nothing is counted as queued.
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("VtbEspec(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup marks the run as failed, but the loop goes on with the next
                    // line.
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

            // Sends the last partial batch; when count is 0 both statements are empty and nothing
            // is sent.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    // pendentesAtualizados here also includes updates that stayed queued across
                    // early insert flushes.
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The progress line is logged only when the final insert batch succeeds; the
                    // finally block logs the totals in any case.
                    logger.info("VtbEspec(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbEspec: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The input file is kept when the connection, a read, a lookup or a batch failed, so
            // the load can be rerun from it. A failed delete is not logged.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbEspec");
        }
    }

    /**
     * Deletes the row found for each line's (ies_codigo, cod_area, especifica_num), queuing the
     * deletes by id in batches of 118; lines without a matching row change nothing.
     */
    public void deletarVtbEspec(String FILENAME) throws IOException {
        int excluido = 0;
        int count = 0;
        int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbespec WHERE ies_codigo=? AND cod_area=? AND especifica_num=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbespec WHERE id=?")
        ) {
            falhou = false;
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // recnum is parsed but never bound, so a non-numeric first field still makes
                    // the line skipped; fields after the fourth are not read.
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.ies_codigo = Integer.parseInt(campos[i++]);
                    this.cod_area = Integer.parseInt(campos[i++]);
                    this.especifica_num = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, this.ies_codigo);
                selectStmt.setInt(2, this.cod_area);
                selectStmt.setInt(3, this.especifica_num);

                try {
                    res = selectStmt.executeQuery();
                    // When no row matches, nothing is queued and count stays the same, so only
                    // matched lines move toward a flush.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }
                    // Tested on every line, but count changes only on a match; 130 matched lines
                    // flush once at 118 and send the last 12 after the loop.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbEspec(s): {} excluídos", excluido);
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

            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbEspec(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteVtbEspec: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Runs after any outcome, but the file is kept when reading, the connection, a lookup or
            // a batch failed. When the file never existed, delete simply returns false.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbEspec");
        }
    }

    /**
     * Only logs; every method already closed its reader, connection and statements.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em VtbEspec.");
    }
}
