/*
 * Reads a text file whose lines hold fields separated by "},{" and applies them to the vtbnotav
 * table, either upserting each line or deleting the row that line keys. Both methods open the
 * file, a pooled connection and prepared statements together, then parse each line into the
 * instance fields. They look the row up by its five key columns and queue updates, inserts or
 * deletes into JDBC batches, which run every 118 queued rows and once more at the end. A falhou
 * flag collects connection, read, lookup and batch failures and decides in the finally block
 * whether the input file is deleted.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * No connection is held between calls: each public method opens and closes its own reader,
 * connection and statements through try-with-resources.
 */
public class VtbNotaV  implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(VtbNotaV.class);
    /**
     * Scratch state for one parsed line. Both methods overwrite these fields before using them,
     * but deletarVtbNotaV sets only the fields up to cod_disciplina and leaves the rest as an
     * earlier salvarVtbNotaV line left them.
     */
    private int recnum ;
    private int inscricao ;
    private BigDecimal cod_vtb;
    private int fase;
    private int prova ;
    private int codigo_escola ;
    private int ano ;
    private int fim;
    private int cod_disciplina;
    private int nota ;
    
    /**
     * Kept as raw text: etapa is bound unchanged, while the two date strings are bound either as
     * text or as SQL NULL, depending on the blank checks in salvarVtbNotaV.
     */
    private String etapa;
    private int coluna;
    private String data_correcao;
    private String data_lancamento;
    
    /**
     * Upserts one row per line, keyed by inscricao, cod_vtb, fase, prova and cod_disciplina.
     * Existing rows get the remaining columns updated and missing ones are inserted. Bad lines and
     * SQL errors are logged and skipped without stopping the run. The file is deleted at the end
     * unless the connection, a read, a lookup or a batch failed, so it can be imported again.
     */
    public void salvarVtbNotaV (String FILENAME) throws IOException {
                logger.info("Iniciando salvarVtbNotaV");
        int atualizados = 0;
        int novos = 0;
        // Rows queued of either kind since the last flush, so 100 updates plus 18 inserts already
        // reach the batch size.
        int count = 0 ;
        // Updates queued since the last flush, passed to JdbcUtil.naoGravadas as the size of the
        // update batch when that batch fails.
        int pendentesAtualizados = 0;
        int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys queued for insert since the last flush. A repeated key flushes both batches before
        // it is queued again, and the set is cleared at every flush, so its size matches the
        // inserts queued since then and is passed to JdbcUtil.naoGravadas as the insert batch
        // size.
        Set<String> pendentes = new HashSet<>();

        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        // ISO-8859-1 maps every byte to one char, so decoding never rejects input. A missing file
        // or a failed connection throws here and reaches the outer catch with falhou still true.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT id FROM vtbnotav WHERE inscricao=? AND cod_vtb=? AND fase=? AND prova=? AND cod_disciplina=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                     "UPDATE vtbnotav SET recnum=?, codigo_escola=?, ano=?, fim=?, nota=?, etapa=?, coluna=?, data_correcao=?, data_lancamento=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                     "INSERT INTO vtbnotav (recnum, inscricao, cod_vtb, fase, prova, codigo_escola, ano, fim, cod_disciplina, nota, etapa, coluna, data_correcao, data_lancamento) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Limit -1 keeps trailing empty fields, so "1},{2},{" yields three fields with
                    // an empty last one. Fields after the fourteenth are ignored, and fewer than
                    // fourteen throw ArrayIndexOutOfBoundsException, which skips the line.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.inscricao = Integer.parseInt(campos[i++]);
                    // Parsed as BigDecimal so decimal text is accepted; its toString form later
                    // becomes part of the pending key, so "5" and "5.0" produce different keys.
                    this.cod_vtb = new BigDecimal(campos[i++]);
                    this.fase = Integer.parseInt(campos[i++]);
                    this.prova = Integer.parseInt(campos[i++]);
                    this.codigo_escola = Integer.parseInt(campos[i++]);
                    this.ano = Integer.parseInt(campos[i++]);
                    this.fim = Integer.parseInt(campos[i++]);
                    this.cod_disciplina = Integer.parseInt(campos[i++]);
                    this.nota = Integer.parseInt(campos[i++]);
                    this.etapa = campos[i++];
                    this.coluna = Integer.parseInt(campos[i++]);
                    this.data_correcao = campos[i++];
                    // Text fields need no parsing, so empty values pass here and are only treated
                    // specially by the date checks below.
                    this.data_lancamento = campos[i++];
                    
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Parse failures leave falhou unchanged and queue nothing, so count stays as
                    // it was and the line does not move the batch toward a flush.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // These setters sit outside the per-line try, so an SQLException here reaches the
                // outer catch, ends the loop and skips the final flush, leaving any queued rows
                // unexecuted.
                selectStmt.setInt(1,this.inscricao);
                selectStmt.setBigDecimal(2,this.cod_vtb);
                selectStmt.setInt(3,this.fase);
                selectStmt.setInt(4,this.prova);
                selectStmt.setInt(5,this.cod_disciplina);

                // Joins the same five columns as the SELECT with "|"; for example inscricao 7,
                // cod_vtb 3, fase 1, prova 2 and cod_disciplina 4 give "7|3|1|2|4".
                String chave = inscricao + "|" + cod_vtb + "|" + fase + "|" + prova + "|" + cod_disciplina;
                // Only inserts are tracked. A key already queued for update is looked up again,
                // found, and queued as a second update in the same batch.
                if (pendentes.contains(chave)) {
                    try {
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        // The early flush reduces the totals in the same way as the regular one,
                        // but it logs no progress line.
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
                    // Resetting count together with the set places the next regular flush 118
                    // queued rows after this one.
                    pendentes.clear();
                    count = 0;
                    pendentesAtualizados = 0;
                }

                try {
                    // The lookup only sees rows that have already been executed, so the pending
                    // batches are sent first when the key is already queued for insert.
                    res = selectStmt.executeQuery();
                    // Only the first matching id is used; if several rows share the key, the
                    // others are left untouched.
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, this.recnum);
                        updateStmt.setInt(i++, this.codigo_escola);
                        updateStmt.setInt(i++, this.ano);
                        updateStmt.setInt(i++, this.fim);
                        updateStmt.setInt(i++, this.nota);
                        updateStmt.setString(i++, this.etapa);
                        updateStmt.setInt(i++, this.coluna);
                        // A field of exactly ten spaces, the text "null" or an empty string
                        // becomes SQL NULL. Any other text, including a shorter run of spaces, is
                        // sent as a string for the database to convert.
                        if (data_correcao.equals("          ") || data_correcao.equals("null") || data_correcao.isEmpty()) {
                            updateStmt.setNull(i++, Types.DATE); // Define como NULO para data_correcao
                        } else {
                            updateStmt.setString(i++, this.data_correcao); // Define a data de correção
                        }
                        if (data_lancamento.equals("          ") || data_lancamento.equals("null") || data_lancamento.isEmpty()) {
                            updateStmt.setNull(i++, Types.DATE); // Define como NULO para data de lançamento
                        } else {
                            updateStmt.setString(i++, this.data_lancamento); // Define a data de lançamento
                        }
                        // The update targets only the id found by the lookup and never rewrites
                        // the five key columns.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        // Counted when queued; if the update batch fails, this total is reduced by
                        // what JdbcUtil.naoGravadas returns for that batch.
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, this.recnum);
                        insertStmt.setInt(i++, this.inscricao);
                        insertStmt.setBigDecimal(i++, this.cod_vtb);
                        insertStmt.setInt(i++, this.fase);
                        insertStmt.setInt(i++, this.prova);
                        insertStmt.setInt(i++, this.codigo_escola);
                        insertStmt.setInt(i++, this.ano);
                        insertStmt.setInt(i++, this.fim);
                        insertStmt.setInt(i++, this.cod_disciplina);
                        insertStmt.setInt(i++, this.nota);
                        insertStmt.setString(i++, this.etapa);
                        insertStmt.setInt(i++, this.coluna);
                        // Same blank rule as the update branch, so both paths store blank dates
                        // the same way.
                        if (data_correcao.equals("          ") || data_correcao.equals("null") || data_correcao.isEmpty()) {
                            insertStmt.setNull(i++, Types.DATE); // Define como NULO para data_correcao
                        } else {
                            insertStmt.setString(i++, this.data_correcao); // Define a data de correção
                        }
                        if (data_lancamento.equals("          ") || data_lancamento.equals("null") || data_lancamento.isEmpty()) {
                            insertStmt.setNull(i++, Types.DATE); // Define como NULO para data de lançamento
                        } else {
                            insertStmt.setString(i++, this.data_lancamento); // Define a data de lançamento
                        }
                        insertStmt.addBatch();
                        // The key is added only after addBatch returns, which keeps the set size
                        // equal to the inserts actually queued.
                        pendentes.add(chave);
                        novos++;
                    }

                    count++;

                    // Equality suffices because count grows by one per queued row and is reset at
                    // every flush.
                    if (count == batchsize) {
                        try {
                            // Updates run before inserts. Each batch has its own catch, so a failed
                            // update batch does not skip the inserts. Either way count is reset, and
                            // the rows not written are taken off the counters.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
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
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("VtbNotaV(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // A lookup failure skips only this line and marks the run as failed so the
                    // file is kept; the loop continues with the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // res is declared outside the loop, so it is closed on every line. The outer
                    // finally closes it again, which JDBC treats as a no-op on a closed ResultSet.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Runs only when rows were queued after the last flush. With 250 queued rows, flushes
            // happen at 118 and 236, and the remaining 14 go here.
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
                    // The progress line is logged here only when the insert batch succeeds; the
                    // finally block reports the totals either way.
                    logger.info("VtbNotaV(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbNotaV: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // This runs on every exit path, but the input is deleted only when opening the file or
            // the connection, a read, a lookup and every batch succeeded.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbNotaV");
        }
    }

    /**
     * Deletes the vtbnotav row matching each line's key. Every field up to cod_disciplina must
     * parse even though only the key is used, so a bad recnum, codigo_escola, ano or fim skips the
     * line. Lines with no match are ignored. The file is kept when the connection, a read, a
     * lookup or a batch fails.
     */
    public void deletarVtbNotaV (String FILENAME) throws IOException {
       
        // Counts deletes as they are queued; a failed batch leaves it unchanged.
        int excluido = 0;
        int count = 0 ;
        int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT id FROM vtbnotav WHERE inscricao=? AND cod_vtb=? AND fase=? AND prova=? AND cod_disciplina=?");
             PreparedStatement deleteStmt = connection.prepareStatement(
                     "DELETE FROM vtbnotav WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
               try {
                    // Same split rule as salvarVtbNotaV. Fields after cod_disciplina are never
                    // read, so a line with nine fields is enough.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.inscricao = Integer.parseInt(campos[i++]);
                    this.cod_vtb = new BigDecimal(campos[i++]);
                    this.fase = Integer.parseInt(campos[i++]);
                    this.prova = Integer.parseInt(campos[i++]);
                    this.codigo_escola = Integer.parseInt(campos[i++]);
                    this.ano = Integer.parseInt(campos[i++]);
                    this.fim = Integer.parseInt(campos[i++]);
                    this.cod_disciplina = Integer.parseInt(campos[i++]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Also outside the per-line try, so a binding error ends the run and skips the
                // final delete batch.
                selectStmt.setInt(1, inscricao);
                selectStmt.setBigDecimal(2, cod_vtb);
                selectStmt.setInt(3, fase);
                selectStmt.setInt(4, prova);
                selectStmt.setInt(5, cod_disciplina);

                try {
                    res = selectStmt.executeQuery();
                    // A key with no row queues nothing and does not count toward the batch. A key
                    // repeated before the batch runs is found again, so its id is queued twice and
                    // excluido counts it twice.
                    if (res.next()) {
                        int i = 1;
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }
                    // Checked after every lookup, including ones without a match; count only
                    // changes when a delete was queued.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbNotaV(s): {} excluídos", excluido);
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

            // Sends the deletes queued after the last full batch, for example the last 14 of 250
            // matches.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbNotaV(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteVtbNotaV: ", ex);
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
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbNotaV");
        }
    }
    /**
     * Only logs, since each method already releases everything it opened; implementing
     * AutoCloseable lets callers use the class in try-with-resources.
     */
    @Override
    public void close() {
       logger.info("Recursos liberados em VtbNotaV.");
    }
}
