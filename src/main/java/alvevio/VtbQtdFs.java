/*
 * Keeps the vtbqtdfs table in step with text files whose lines carry fields separated by "},{",
 * keyed by cod_vtb and fase. Both methods read ISO-8859-1 lines into instance fields, look up the
 * matching row id, and queue JDBC batch statements that are sent at 118 and once more at the end.
 * salvarVtbQtdFs updates recnum and peso_da_fase on a found row or inserts a new one, sending
 * batches early when a key is already waiting for insert. deletarVtbQtdFs queues one delete per
 * found row. The input file is deleted only when no connection, read, lookup or batch failure was
 * flagged.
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

/**
 * No connection is held between calls: each method opens and closes its own reader, connection and
 * statements.
 */
public class VtbQtdFs implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(VtbQtdFs.class);

    /**
     * Scratch fields overwritten by every parsed line and shared by both methods, so their values
     * are only meaningful within one loop pass.
     */
    private int recnum;
    private BigDecimal cod_vtb;
    private int fase;
    /**
     * Kept as BigDecimal from the text through setBigDecimal, so a value such as 0.25 keeps its
     * exact digits and scale rather than passing through a double.
     */
    private BigDecimal peso_da_fase;

    /**
     * Each line needs four fields: recnum, cod_vtb, fase and peso_da_fase; extra fields are
     * ignored. Unparseable lines and per-line SQL errors are logged and skipped. The file is
     * deleted at the end unless the connection, a read, a lookup or a batch failed.
     */
    public void salvarVtbQtdFs(String FILENAME) throws IOException {
        logger.info("Iniciando salvarVtbQtdFs");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Both batches are sent once this many updates and inserts are queued together; a repeated
        // key can force an earlier flush.
        final int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys in the text form cod_vtb|fase, for example 12|3, queued for insert since the last
        // flush.
        Set<String> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbqtdfs WHERE cod_vtb=? AND fase=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbqtdfs SET recnum=?, peso_da_fase=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbqtdfs (recnum, cod_vtb, fase, peso_da_fase) VALUES (?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Example: "5},{12},{3},{0.25" gives recnum 5, cod_vtb 12, fase 3 and
                    // peso_da_fase 0.25; fewer than four pieces throws
                    // ArrayIndexOutOfBoundsException and the line is skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    peso_da_fase = new BigDecimal(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // The select sees only rows already written, so the pending batches are sent first
                // when the key is already queued for insert.
                String chave = cod_vtb + "|" + fase;
                // Example: two lines for 12|3 before any flush; the second sends the queued insert
                // first, so its select finds the row and it becomes an update.
                if (pendentes.contains(chave)) {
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
                    pendentes.clear();
                    // Both batches are empty after the flush, so the counter starts again.
                    count = 0;
                }
                // These setters are outside the inner try, so an error here ends the run through
                // the outer catch.
                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setInt(2, fase);

                try {
                    res = selectStmt.executeQuery();
                    // The first matching id, read as an int, is the only row updated.
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setBigDecimal(i++, peso_da_fase);
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setBigDecimal(i++, cod_vtb);
                        insertStmt.setInt(i++, fase);
                        insertStmt.setBigDecimal(i++, peso_da_fase);
                        insertStmt.addBatch();
                        // Only inserted keys need tracking, because an updated key already has a
                        // row the select can see.
                        pendentes.add(chave);
                        novos++;
                    }

                    // The prefix increment counts this line's statement before the comparison, so
                    // the flush fires on the 118th queued statement.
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
                        logger.info("VtbQtdFs(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A lookup or addBatch failure marks the run failed but does not stop the
                    // loop.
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

            // Executa qualquer batch remanescente
            if (count > 0) {
                // Remaining updates are sent before inserts, matching the order of the in-loop
                // flushes.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    // The summary is logged only when the final insert batch succeeds.
                    insertStmt.executeBatch();
                    logger.info("VtbQtdFs(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Reached on open or read failures and on setter errors; statements still queued are
            // discarded when the statements close.
            logger.error("Erro durante a operação de salvarVtbQtdFs: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The file is removed even when bad lines were skipped, but kept when the connection, a
            // read, a lookup or a batch failed. A failed delete is silent.
            File fileTxt = new File(FILENAME);
            // Only falhou decides whether the file is deleted; the counts of updated and inserted
            // rows play no part.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // These totals count queued statements, so they can include writes from a batch that
            // failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbQtdFs");
        }
    }

    /**
     * Removes the row matching cod_vtb and fase from each line. Only the first three fields are
     * read, and recnum must still parse as an integer. The file is kept when the connection, a
     * read, a lookup or a batch fails.
     */
    public void deletarVtbQtdFs(String FILENAME) throws IOException {
        // count here grows only when a row is found, so lines without a match never bring the
        // flush closer.
        final int batchsize = 118;
        int excluido = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbqtdfs WHERE cod_vtb=? AND fase=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbqtdfs WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;

                    // Parsing da linha de dados
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    // Parsing stops after fase, so later fields are ignored even when malformed.
                    fase = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Adiciona a consulta SQL para pegar o id para deletar
                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setInt(2, fase);

                try {
                    res = selectStmt.executeQuery();
                    // A key with no row is skipped silently; only the first matching id is queued
                    // for deletion.
                    if (res.next()) {
                        int i = 1;
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        // A key repeated before the next flush finds the same id again and is
                        // queued and counted twice.
                        count++;
                    }

                    // Checked on every line, but since count moves only on a match, the batch goes
                    // out at exactly 118 deletes.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbQtdFs(s): {} excluídos", excluido);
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

            // Executa qualquer batch remanescente
            if (count > 0) {
                try {
                    // The total is logged only when the final batch succeeds.
                    deleteStmt.executeBatch();
                    logger.info("VtbQtdFs(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // A read or SQL error lands here and keeps the file.
            logger.error("Erro durante a operação de deleteVtbQtdFs: ", ex);
            falhou = true;
        } finally {
            // Unparseable and unmatched lines do not keep the file; only a flagged failure does,
            // and a failed delete logs nothing.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbQtdFs");
        }
    }

    /**
     * Only logs, because each method already closes everything it opened.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em VtbQtdFs.");
    }
}
