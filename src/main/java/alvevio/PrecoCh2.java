/*
 * Reads an ISO-8859-1 file of lines split on the literal "},{" and applies them to the precoch2
 * table, keyed by codigo_escola, ano and cod_disciplina. salvarPrecoCh2 looks each key up and
 * queues an UPDATE by id or an INSERT, flushing both batches every 118 queued lines and once more
 * at the end. deletarPrecoCh2 looks up the id and queues a DELETE by id on the same schedule.
 * Parsed values pass through instance fields shared by both methods. Each method deletes the input
 * file only when no error was recorded.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class PrecoCh2 {

    private static final Logger logger = LoggerFactory.getLogger(PrecoCh2.class);

    /**
     * Overwritten by each parsed line. A line that fails partway leaves the later fields holding
     * earlier values.
     */
    private int recnum, codigo_escola, ano, cod_disciplina, grau_serie;
    private BigDecimal vlr_2a_chamada, vlr_recuperacao;

    /**
     * Needs seven fields per line. Open and read failures are logged and keep the file rather than
     * being thrown.
     */
    public void salvarPrecoCh2(String FILENAME) throws IOException {
        logger.info("Iniciando salvarPrecoCh2");
        int atualizados = 0, novos = 0, count = 0, i, batchsize = 118;
        // Rows queued in each batch since its last flush, taken off the counters when it fails.
        int pendentesAtualizados = 0, pendentesNovos = 0;
        String linha = null;
        String[] campos = null;
        ResultSet res = null; // Declare a ResultSet fora do try
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the keys of inserts queued since the last flush, so a repeated key can be detected
        // before it is inserted twice in one batch.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM precoch2 WHERE codigo_escola=? AND ano=? AND cod_disciplina=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE precoch2 SET recnum=?, grau_serie=?, vlr_2a_chamada=?, vlr_recuperacao=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO precoch2 (recnum, codigo_escola, ano, cod_disciplina, grau_serie, vlr_2a_chamada, vlr_recuperacao) VALUES (?,?,?,?,?,?,?)")
        ) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // i walks the fields in order, from index 0 to 6. A field is added by
                    // inserting one line at its position.
                    i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    // BigDecimal accepts text such as 12.50 or -3. Text such as 12,50 or an empty
                    // field throws NumberFormatException, and the line is skipped.
                    vlr_2a_chamada = new BigDecimal(campos[i++]);
                    vlr_recuperacao = new BigDecimal(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // These binds sit outside the inner try. An SQLException here goes to the outer
                // catch and ends the whole run.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, cod_disciplina);
                // For example, school 1, year 2024 and subject 7 give the key 1|2024|7.
                String chave = codigo_escola + "|" + ano + "|" + cod_disciplina;

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    if (pendentes.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                            falhou = true;
                        }
                        // pendentesAtualizados is left alone here because the update batch was not
                        // flushed.
                        pendentesNovos = 0;
                        pendentes.clear();
                    }
                    // Only the first returned id is used when several rows share the key.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, grau_serie);
                        updateStmt.setBigDecimal(i++, vlr_2a_chamada);
                        updateStmt.setBigDecimal(i++, vlr_recuperacao);
                        // The update targets the looked-up id, so the three key columns are never
                        // rewritten.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setBigDecimal(i++, vlr_2a_chamada);
                        insertStmt.setBigDecimal(i++, vlr_recuperacao);
                        insertStmt.addBatch();
                        // Recorded after addBatch, so the next line with this key forces a flush
                        // first.
                        pendentes.add(chave);
                        novos++;
                        // Tracked apart from pendentes.size() and passed to JdbcUtil.naoGravadas
                        // when the insert batch fails.
                        pendentesNovos++;
                    }

                    // Updates run before inserts in each flush. A failed flush is logged, its rows
                    // are taken off the counters and the file is kept, and counting goes on.
                    if (++count == batchsize) {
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
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                            falhou = true;
                        }
                        pendentesAtualizados = 0;
                        pendentesNovos = 0;
                        count = 0; // Resetar o contador após a execução do batch
                        pendentes.clear();
                        logger.info("PrecoCh2(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Skips this line without counting it, goes on with the next, and keeps the
                    // file.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closing on every line keeps at most one result set open at a time.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executar o lote final, se houver registros não processados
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
                    // This log appears only when the final insert batch succeeds. The totals are
                    // logged in finally regardless.
                    logger.info("PrecoCh2(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Covers failures to open a resource or read a line. No rollback is issued here.
            logger.error("Erro durante a operação de salvarPrecoCh2: ", ex);
            falhou = true;
        } finally {
            // The resources are already closed by try-with-resources. A second close of a
            // ResultSet is a no-op under JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // This runs in finally, but the file is kept after a read or database error.
            File fileTxt = new File(FILENAME);
            // A false result from delete() only skips the log line.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarPrecoCh2");
        }
    }

    /**
     * Needs four integer fields per line. recnum is parsed too, so a bad recnum also skips the
     * line.
     */
    public void deletarPrecoCh2(String FILENAME) throws IOException {
        int excluido = 0, count = 0, batchsize = 118;
        String[] campos = null;
        ResultSet res = null; // Declare a ResultSet fora do try
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM precoch2 WHERE codigo_escola=? AND ano=? AND cod_disciplina=?");
                PreparedStatement deleteStmt = connection.prepareStatement(
                        "DELETE FROM precoch2 WHERE id=?")
        ) {
            // From here, only a caught error sets the flag back to true.
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // These binds are outside the inner try. An SQLException here ends the run through
                // the outer catch.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, cod_disciplina);

                try {
                    res = selectStmt.executeQuery(); // Atribui o ResultSet

                    if (res.next()) {
                        int i = 1;
                        // Only the first matching id is queued. Any further rows with the same key
                        // stay in the table.
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                    }

                    // count grows for every line that reaches this point, matched or not. With
                    // 118, a flush follows 118 parsed lines even when only five of them matched.
                    if (++count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // excluido is not lowered on failure, so the logged total is the
                            // number of deletes queued.
                            falhou = true;
                        }
                        count = 0; // Resetar o contador após a execução do batch
                        logger.info("PrecoCh2(s): {} excluídos", excluido);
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

            // Executar o lote final, se houver registros não processados
            if (count > 0) {
                // Sends the deletes left from the last partial batch of lines.
                try {
                    deleteStmt.executeBatch();
                    logger.info("PrecoCh2(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Reached when opening a resource or reading a line fails.
            logger.error("Erro durante a operação de deletePrecoCh2: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close(); // Fecha o ResultSet
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // This is in finally, but the file is kept after a read or database error or a failed
            // open.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // Counts queued deletes, including any from batches that failed.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletePrecoCh2");
        }
    }

}
