/*
 * Loads a text file whose lines hold fields split by the literal "},{" into the regpagev table,
 * one row per line, either upserting or deleting. salvarRegPagEv looks each line up by a
 * seven-field key, queues an UPDATE when a row is found and an INSERT otherwise, and sends both
 * queues every BATCH_SIZE lines and once more after the loop. deletarRegPagEv looks up the same
 * key and queues DELETEs by the id found. Both methods share only the logger and BATCH_SIZE, keep
 * a falhou flag that decides in finally whether the input file is deleted, and log their totals
 * there.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Imports rows from a text file into regpagev or removes them, one file line per row. Each method
 * opens its own reader, connection and statements, and deletes the input file when done, unless
 * the connection, a database step or (on import) the read failed.
 */
public class RegPagEv implements AutoCloseable{
    
    static final org.slf4j.Logger logger = LoggerFactory.getLogger(RegPagEv.class);

    /**
     * Number of looked-up lines per flush, counting updates and inserts together: with 100 updates
     * and 18 inserts queued, the 118th line triggers both executeBatch calls.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Reads FILENAME as ISO-8859-1 with at least 15 fields per line; any extra fields are ignored.
     * A line with too few fields, or a non-integer in an int position, is logged and skipped
     * without setting falhou, so it alone does not keep the file. novos and atualizados count
     * queued statements and are lowered after a failed batch.
     */
    public void salvarRegPagEv(String FILENAME) throws IOException {
        logger.info("Iniciando salvarRegPagEv");
        int atualizados = 0, novos = 0, count = 0;
        int pendentesAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of rows queued for insert but not yet sent. List equality is element by element, so
        // two lines with equal key values match, including ones whose due date became null.
        Set<List<Object>> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;

        // These are assigned only after a full parse; the continue in the catch means every path
        // that reaches the binds below has set them.
        int recnum , matricula , codigo_escola , ano , codigo_evento, prestacao , config_pix , config_cartao, agrupamento;
        String data_vencimento , id_cobranca , valor_tabela, valor_a_pagar, dat_atualizacao, emissao;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM regpagev WHERE matricula=? AND data_vencimento<=>? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=? AND agrupamento=?");

                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE regpagev SET recnum=?,id_cobranca=?,valor_tabela=?,valor_a_pagar=?,dat_atualizacao=?,emissao=?,config_pix=?,config_cartao=? WHERE matricula=? AND data_vencimento<=>? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=? AND agrupamento=?");

                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO regpagev (recnum, matricula, data_vencimento, id_cobranca, codigo_escola, ano, codigo_evento, prestacao, valor_tabela, valor_a_pagar, dat_atualizacao, emissao, config_pix, config_cartao, agrupamento) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {

                    // The separator is quoted so its braces and comma match literally, and the
                    // limit -1 keeps trailing empty fields: "1},{2},{" splits into "1", "2" and ""
                    // rather than two elements.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Integer.parseInt does not trim, so a padded value such as " 5" throws
                    // NumberFormatException and the line is skipped.
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    // String fields are kept as read, padding included; only the three date fields
                    // are checked for blanks later.
                    data_vencimento = campos[2];
                    id_cobranca = campos[3];
                    codigo_escola = Integer.parseInt(campos[4]);
                    ano = Integer.parseInt(campos[5]);
                    codigo_evento = Integer.parseInt(campos[6]);
                    prestacao = Integer.parseInt(campos[7]);
                    valor_tabela = campos[8];
                    valor_a_pagar = campos[9];
                    dat_atualizacao = campos[10];
                    emissao = campos[11];
                    config_pix = Integer.parseInt(campos[12]);
                    config_cartao = Integer.parseInt(campos[13]);
                    agrupamento = Integer.parseInt(campos[14]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // These binds sit outside the per-line SQLException catch, so a failure here ends
                // the whole loop through the outer catch instead of skipping one line.
                selectStmt.setInt(1, matricula);
                // A due date that is the fixed run of spaces, the text null or empty is bound as
                // SQL NULL; the <=> operator (MySQL null-safe equality) lets that NULL match a
                // stored NULL, where = would match nothing.
                selectStmt.setString(2, data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty() ? null : data_vencimento);
                selectStmt.setInt(3, codigo_escola);
                selectStmt.setInt(4, ano);
                selectStmt.setInt(5, codigo_evento);
                selectStmt.setInt(6, prestacao);
                selectStmt.setInt(7, agrupamento);
                // Inserts queued in the current batch are not written yet, so a key still queued
                // for insert runs the queued inserts before this SELECT.
                List<Object> chave = Arrays.asList(matricula, data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty() ? null : data_vencimento, codigo_escola, ano, codigo_evento, prestacao, agrupamento);
                // Example: two lines share a key within one batch. The first queues an INSERT; the
                // second sends it here, its SELECT then finds the new row, and it queues an UPDATE
                // instead of a second INSERT.
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                        falhou = true;
                    }
                    // Cleared whether or not the batch succeeded. count is not reset here, so the
                    // regular flush still comes after BATCH_SIZE looked-up lines in total.
                    pendentes.clear();
                }
                // Only whether a row exists decides the branch; the returned id is not read,
                // because the UPDATE selects rows by the same key.
                try (ResultSet res = selectStmt.executeQuery()) {
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, id_cobranca);
                        updateStmt.setString(3, valor_tabela);
                        updateStmt.setString(4, valor_a_pagar);
                        // Blank dates become NULL by the same three-way test as the due date; any
                        // other text is passed unchanged as a string.
                        if (dat_atualizacao.equals("          ") || dat_atualizacao.equals("null") ||dat_atualizacao.isEmpty()) {
                            updateStmt.setNull(5, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(5, dat_atualizacao);
                        }
                        if (emissao.equals("          ") || emissao.equals("null") || emissao.isEmpty()) {
                            updateStmt.setNull(6, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(6, emissao);
                        }
                        updateStmt.setInt(7, config_pix);
                        updateStmt.setInt(8, config_cartao);
                        
                        
                        updateStmt.setInt(9, matricula);
                        // data_vencimento is bound as in the lookup because it is part of the key
                        // the SELECT just matched.
                        updateStmt.setString(10, data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty() ? null : data_vencimento);
                        updateStmt.setInt(11, codigo_escola);
                        updateStmt.setInt(12, ano);
                        updateStmt.setInt(13, codigo_evento);
                        updateStmt.setInt(14, prestacao);
                        updateStmt.setInt(15, agrupamento);

                        
                        // Only queued; the row changes when updateStmt.executeBatch runs at the
                        // next flush or after the loop.
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        // A blank due date becomes NULL, as in the lookup.
                        if (data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty()) {
                            insertStmt.setNull(3, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(3, data_vencimento);
                        } 
                        insertStmt.setString(4, id_cobranca);
                        insertStmt.setInt(5, codigo_escola);
                        insertStmt.setInt(6, ano);
                        insertStmt.setInt(7, codigo_evento);
                        insertStmt.setInt(8, prestacao);
                        insertStmt.setString(9, valor_tabela);
                        insertStmt.setString(10, valor_a_pagar);
                        if (dat_atualizacao.equals("          ") || dat_atualizacao.equals("null") ||dat_atualizacao.isEmpty()) {
                            insertStmt.setNull(11, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(11, dat_atualizacao);
                        }
                        if (emissao.equals("          ") || emissao.equals("null") || emissao.isEmpty()) {
                            insertStmt.setNull(12, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(12, emissao);
                        }

                        insertStmt.setInt(13, config_pix);
                        insertStmt.setInt(14, config_cartao);
                        insertStmt.setInt(15, agrupamento);
                        
                        insertStmt.addBatch();
                        // The key is recorded so that a later line with the same key triggers the
                        // early insert flush above.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Updates are sent before inserts. A failed batch is logged, keeps the input
                    // file, and its rows not written are taken off the counters.
                    if (++count == BATCH_SIZE) {
                        try {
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
                        // All three trackers restart together, so a later failure is adjusted only
                        // against the statements queued after this point.
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("RegPagEv(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed SELECT or bind inside this block skips only this line but sets
                    // falhou, so the input file is kept.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Sends what is left after the last full batch. When count is zero, nothing has been
            // queued since the last flush and no call is made.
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
                    // Logged only when the insert batch succeeds; the finally block logs the
                    // totals either way.
                    logger.info("RegPagEv(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Reached when the file cannot be opened, a statement cannot be prepared, readLine
            // fails or a bind outside the per-line catch fails; processing stops and still-queued
            // statements are not sent.
            logger.error("Erro durante a operação de RegPagEv: ", ex);
            falhou = true;
        }finally {
            // Runs even after an error, but the file is kept when a read, connection or database
            // step failed, so the load can be repeated. If the file is absent, delete returns
            // false and nothing is logged.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete())
                logger.info("{} foi deletado!", fileTxt.getName());
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarREGpAGeV");
        }
        
    }


    /**
     * Expects at least 9 fields per line, with the same leading key fields as the import but
     * agrupamento at index 8 instead of 14, so a line in import format would read its valor_tabela
     * field as agrupamento. Every int position, the first included, must parse or the line is
     * skipped.
     */
    public void deletarRegPagEv(String FILENAME) throws IOException {
        logger.info("Iniciando deletarRegPagEv");
        int excluido = 0,  count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String linha = null;
        String[] campos = null;

        int recnum , matricula , codigo_escola , ano , codigo_evento, prestacao , agrupamento;
        String data_vencimento , id_cobranca ;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM regpagev WHERE matricula=? AND data_vencimento<=>? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=? AND agrupamento=?");
                PreparedStatement deleteStmt = connection.prepareStatement(
                        "DELETE FROM regpagev WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {

                    // Same literal split with trailing empty fields kept as in the import.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    data_vencimento = campos[2];
                    id_cobranca = campos[3];
                    codigo_escola = Integer.parseInt(campos[4]);
                    ano = Integer.parseInt(campos[5]);
                    codigo_evento = Integer.parseInt(campos[6]);
                    prestacao = Integer.parseInt(campos[7]);
                    agrupamento = Integer.parseInt(campos[8]);


                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, matricula);
                // A blank due date is bound as NULL, as the import stores it.
                selectStmt.setString(2, data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty() ? null : data_vencimento);
                selectStmt.setInt(3, codigo_escola);
                selectStmt.setInt(4, ano);
                selectStmt.setInt(5, codigo_evento);
                selectStmt.setInt(6, prestacao);
                selectStmt.setInt(7, agrupamento);
                // The id is read because the DELETE matches by id alone; if several rows share the
                // key, only the first one returned is queued.
                try (ResultSet res = selectStmt.executeQuery()) {
                    if (res.next()) {
                        deleteStmt.setInt(1,res.getInt(1));          
                        deleteStmt.addBatch();
                        // excluido counts queued deletes; a failed batch leaves it unchanged.
                        excluido++;
                    } 

                    // count grows for every looked-up line, matched or not, so a flush runs every
                    // 118 lookups even when fewer deletes are queued.
                    if (++count == BATCH_SIZE) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("RegPagEv(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup or bind skips this line and sets falhou, which keeps the
                    // file.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Sends the deletes left after the last full batch; a zero count means none are
            // pending.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("RegPagEv(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteRegPagEv: ", ex);
            falhou = true;
        }finally {
            // Same rule as the import: the file is removed only when falhou stayed false.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete())
                logger.info("{} foi deletado!", fileTxt.getName());
            linha = null;
            campos = null;
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarRegPagEv");
        }
    }
    
    /**
     * Holds no resources, because each method closes what it opens in try-with-resources; this
     * only logs.
     */
    @Override
    public void close(){
        logger.info("Recursos liberados em RegPagEv.");

    }
}
