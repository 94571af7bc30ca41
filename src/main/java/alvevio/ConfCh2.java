/*
 * Loads lines from a text file whose fields are separated by "},{" and applies them to the confch2
 * table. salvarConfCh2 upserts each line by looking up the row that matches seven key columns, and
 * deletarConfCh2 removes the row that matches those same columns. Both parse each line into the
 * instance fields, which hold only the line being processed, bind them to prepared statements, and
 * queue updates, inserts or deletes in JDBC batches. The batches run every 118 counted lines and
 * once more after the last line. Errors are logged rather than thrown, and each method deletes its
 * input file only when no read or database step failed.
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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class ConfCh2 {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ConfCh2.class);

    /**
     * These hold the thirteen fields of the current line in file order and are overwritten on each
     * line. A line that fails to parse part way leaves some of them changed, but it is skipped, so
     * those values are never bound.
     */
    private int recnum;
    private int etapa;
    private int serie_inicial;
    private int serie_final;
    private String codigo_evento;
    private int prestacao;
    /**
     * Kept as the raw text of its field and bound with setString, in the lookup and in the insert
     * alike.
     */
    private String data_limite;
    private int status_da_etapa;
    private int todos_da_turma;
    private String tipo_falta;
    private int dados_gerados;
    private String nome_da_prova1;
    private String nome_da_prova2;


    /**
     * Reads every line and updates the row whose seven key columns match, or inserts a new one.
     * The file is deleted at the end unless a database step failed. Checked errors are logged here
     * and not passed to the caller, and a bad line is skipped without stopping the rest.
     */
    public void salvarConfCh2(final String FILENAME) throws IOException {
        logger.info("Iniciando salvarConfCh2");
        // Both counters count queued statements, not rows confirmed by the database, so the logged
        // totals include lines of a batch that later failed.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count reaches this after 118 accepted lines. For example, 250 good lines with no
        // repeated key flush at 118 and at 236, and the last 14 go in the final flush after the
        // loop.
        final int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the keys, in the chave form built below, of rows queued in insertStmt since the
        // last flush. Updates are not added because their rows already exist.
        Set<String> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // ISO-8859-1 maps every byte to one char, so no line fails to decode. The resources close
        // in reverse order after the loop and the final flush.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM confch2 WHERE etapa=? AND serie_inicial=? AND serie_final=? AND codigo_evento=? AND prestacao=? AND data_limite=? AND status_da_etapa=?");

             PreparedStatement updateStmt = connection.prepareStatement("UPDATE confch2 SET recnum=?, todos_da_turma=?, tipo_falta=?, dados_gerados=?, nome_da_prova1=?, nome_da_prova2=?  WHERE id=?");

             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO confch2 (recnum, etapa, serie_inicial, serie_final, codigo_evento, prestacao, data_limite, status_da_etapa, todos_da_turma, tipo_falta, dados_gerados, nome_da_prova1, nome_da_prova2) " + "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?) ")) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit of -1 keeps trailing empty fields: "1},{2},{" splits into "1", "2"
                    // and "". A line ending in the separator therefore gets an empty last field
                    // instead of a missing one. Only a line with fewer than 13 fields reaches the
                    // index exception, and fields past the thirteenth are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // Integer.parseInt accepts no surrounding spaces, so a padded numeric field
                    // such as " 5" makes the whole line skipped below.
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.etapa = Integer.parseInt(campos[i++]);
                    this.serie_inicial = Integer.parseInt(campos[i++]);
                    this.serie_final = Integer.parseInt(campos[i++]);
                    this.codigo_evento = campos[i++];
                    this.prestacao = Integer.parseInt(campos[i++]);
                    this.data_limite = campos[i++];
                    this.status_da_etapa = Integer.parseInt(campos[i++]);
                    this.todos_da_turma = Integer.parseInt(campos[i++]);
                    this.tipo_falta = campos[i++];
                    this.dados_gerados = Integer.parseInt(campos[i++]);
                    this.nome_da_prova1 = campos[i++];
                    this.nome_da_prova2 = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Verifica se o registro existe
                selectStmt.setInt(1, this.etapa);
                // Parameters are bound in the WHERE clause order, 1 to 7. This binding is outside
                // the inner try, so an SQLException here goes to the outer catch and ends the
                // whole run.
                selectStmt.setInt(2, this.serie_inicial);
                selectStmt.setInt(3, this.serie_final);
                selectStmt.setString(4, this.codigo_evento);
                selectStmt.setInt(5, this.prestacao);
                selectStmt.setString(6, this.data_limite);
                selectStmt.setInt(7, this.status_da_etapa);

                try {
                    // Joins the key fields with the file's own separator, for example
                    // 1},{2},{3},{A1},{4},{X},{5. Two lines therefore share a chave exactly when
                    // their seven parsed key fields are equal.
                    String chave = etapa + "},{" + serie_inicial + "},{" + serie_final + "},{" + codigo_evento + "},{" + prestacao + "},{" + data_limite + "},{" + status_da_etapa;
                    // A repeated key makes both queued batches run before the lookup. If either
                    // fails, the catch below skips this line.
                    if (pendentes.contains(chave)) {
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // Only the first matching id is used, so if several rows share the key only
                    // one is updated. Rows still waiting in an unexecuted insert batch are not
                    // seen here, so the pending batches are run first when a key repeats.
                    if (res.next()) {

                        // Registro existe, atualiza usando PreparedStatement
                        int i = 1;
                        updateStmt.setInt(i++, this.recnum);
                        updateStmt.setInt(i++, this.todos_da_turma);
                        // Exactly ten spaces, the text null or an empty field become SQL NULL,
                        // while any other blank, such as three spaces, is stored as given. The
                        // same rule applies to each optional text column in both statements.
                        if (this.tipo_falta.equals("          ") || this.tipo_falta.equals("null") || this.tipo_falta.isEmpty()) {
                            updateStmt.setNull(i++, Types.VARCHAR);
                        } else {
                            updateStmt.setString(i++, this.tipo_falta);
                        }
                        updateStmt.setInt(i++, this.dados_gerados);
                        if (this.nome_da_prova1.equals("          ") || this.nome_da_prova1.equals("null") || this.nome_da_prova1.isEmpty()) {
                            updateStmt.setNull(i++, Types.VARCHAR);
                        } else {
                            updateStmt.setString(i++, this.nome_da_prova1);
                        }
                        if (this.nome_da_prova2.equals("          ") || this.nome_da_prova2.equals("null") || this.nome_da_prova2.isEmpty()) {
                            updateStmt.setNull(i++, Types.VARCHAR);
                        } else {
                            updateStmt.setString(i++, this.nome_da_prova2);
                        }
                        // After six bindings i is 7, the id placeholder of the WHERE clause, and
                        // the id comes from the lookup row.
                        updateStmt.setInt(i,  res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;

                    } else {

                        // Registro não existe, cadastra usando PreparedStatement
                        int i = 1;
                        // Thirteen placeholders in column order, with i running from 1 to 13. The
                        // key values are stored exactly as they were bound to the lookup.
                        insertStmt.setInt(i++, this.recnum);
                        insertStmt.setInt(i++, this.etapa);
                        insertStmt.setInt(i++, this.serie_inicial);
                        insertStmt.setInt(i++, this.serie_final);
                        insertStmt.setString(i++, this.codigo_evento);
                        insertStmt.setInt(i++, this.prestacao);
                        insertStmt.setString(i++, this.data_limite);
                        insertStmt.setInt(i++, this.status_da_etapa);
                        insertStmt.setInt(i++, this.todos_da_turma);
                        if (this.tipo_falta.equals("          ") || this.tipo_falta.equals("null") || this.tipo_falta.isEmpty()) {
                            insertStmt.setNull(i++, Types.VARCHAR);
                        } else {
                            insertStmt.setString(i++, this.tipo_falta);
                        }
                        insertStmt.setInt(i++, this.dados_gerados);
                        if (this.nome_da_prova1.equals("          ") || this.nome_da_prova1.equals("null") || this.nome_da_prova1.isEmpty()) {
                            insertStmt.setNull(i++, Types.VARCHAR);
                        } else {
                            insertStmt.setString(i++, this.nome_da_prova1);
                        }
                        if (this.nome_da_prova2.equals("          ") || this.nome_da_prova2.equals("null") || this.nome_da_prova2.isEmpty()) {
                            insertStmt.setNull(i++, Types.VARCHAR);
                        } else {
                            insertStmt.setString(i++, this.nome_da_prova2);
                        }
                        insertStmt.addBatch();
                        // Recorded so that a later line with this key triggers the flush above.
                        pendentes.add(chave);
                        novos++;
                    }
                    // Updates and inserts are counted together. Skipped lines and lines that hit
                    // an SQLException never reach this point.
                    count++;
                    if (count == batchsize) {
                        try {
                            // Each batch has its own try, so a failed update batch still lets the
                            // insert batch run. pendentes and count are reset either way.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged and the file is kept; count still resets
                            // and the loop continues with the next line.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("ConfCh2(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Reached by a failed lookup, a failed repeat-key flush or a failed bind on
                    // the update or insert. The line is not counted and the loop moves on to the
                    // next one.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closed after every line, so at most one ResultSet from selectStmt is open at
                    // a time.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
            // Runs what is left after the last full batch. count is 0 only when nothing was queued
            // since the last flush.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("ConfCh2(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarConfCh2: ", ex);
            falhou = true;
        } finally {
            // res has already been closed by the per-line finally or with its statement, and
            // closing a closed ResultSet is a no-op in JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deleted in finally after success and after skipped lines; kept when reading or a
            // database step failed.
            File fileTxt = new File(FILENAME);
            // delete returns false when the file cannot be removed, and that case is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarConfCh2");
        }
    }


    /**
     * Uses only the first eight fields, so delete files work as long as they reach
     * status_da_etapa; extra fields are ignored. Each line removes at most one row, the first id
     * matching the seven key columns. An IOException while reading is logged and keeps the file.
     */
    public void deletarConfCh2(final String FILENAME) throws IOException {
        // Counts queued deletes, not rows the database confirmed as removed.
        int excluido = 0;
        int count = 0;
        final int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String[] campos = null;
        ResultSet res = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection
                     .prepareStatement("SELECT id FROM confch2 WHERE etapa=? AND serie_inicial=? AND serie_final=? AND codigo_evento=? AND prestacao=? AND data_limite=? AND status_da_etapa=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM confch2 " + "WHERE id=?")) {
            falhou = false;
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // recnum is parsed though the lookup does not use it, so a non-numeric first
                    // field still skips the line.
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.etapa = Integer.parseInt(campos[i++]);
                    this.serie_inicial = Integer.parseInt(campos[i++]);
                    this.serie_final = Integer.parseInt(campos[i++]);
                    this.codigo_evento = campos[i++];
                    this.prestacao = Integer.parseInt(campos[i++]);
                    this.data_limite = campos[i++];
                    this.status_da_etapa = Integer.parseInt(campos[i++]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Verifica se o registro existe
                selectStmt.setInt(1, this.etapa);
                // Bound in the WHERE clause order and outside the inner try, so a bind failure
                // ends the run through the outer catch.
                selectStmt.setInt(2, this.serie_inicial);
                selectStmt.setInt(3, this.serie_final);
                selectStmt.setString(4, this.codigo_evento);
                selectStmt.setInt(5, this.prestacao);
                selectStmt.setString(6, this.data_limite);
                selectStmt.setInt(7, this.status_da_etapa);

                try {
                    res = selectStmt.executeQuery();
                    // When nothing matches, nothing is queued and the line only counts toward the
                    // batch. A key repeated within one batch finds its row again because the
                    // queued delete has not run yet, so the same id is queued and counted a second
                    // time.
                    if (res.next()) {
                        int i = 1;
                        deleteStmt.setInt(i++, res.getInt(1) );
                        deleteStmt.addBatch();
                        excluido++;
                    }

                    // Every looked-up line is counted, matched or not, so a flush runs every 118
                    // lines even when few of them queued a delete.
                    count++;

                    if (count == batchsize) {
                        try {
                            // A failed batch is logged and the file kept, but count still resets
                            // and the loop continues.
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("ConfCh2(s): {} excluídos", excluido);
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

            // Runs the deletes queued since the last flush.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("ConfCh2(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteConfCh2: ", ex);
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
            // delete returns false when the file cannot be removed, and that case is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteConfCh2");
        }
    }

}
