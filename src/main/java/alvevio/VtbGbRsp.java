/*
 * Mirrors text files into the vtbgbrsp table. salvarVtbGbRsp turns each record into an update or
 * an insert, and deletarVtbGbRsp turns it into a delete. Both parse a line, find the row id with a
 * prepared SELECT on the five key columns, and queue the write in a JDBC batch that
 * JdbcUtil.executeBatch runs. Each method tracks failure in its own falhou flag, and that flag
 * decides whether the input file is removed. The class keeps no state between calls other than the
 * logger and BATCH_SIZE.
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

/**
 * Loads and removes vtbgbrsp rows (per candidate) from text files of "},{"-separated fields read as
 * ISO-8859-1, keyed by inscricao, cod_vtb, fase, prova, ordem_da_disc. Each call opens and closes
 * its own connection, so close() only logs.
 */
public class VtbGbRsp implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(VtbGbRsp.class);
    /**
     * The limit applies to the combined number of queued statements, so 70 updates plus 48 inserts
     * trigger a flush of both batches.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Line: recnum},{inscricao},{cod_vtb},{fase},{prova},{ordem_da_disc. The row of the key is
     * updated by id, or the line is inserted, in batches of BATCH_SIZE. The file is deleted at the
     * end, unless the connection, a read, a lookup or a batch failed.
     */
    public void salvarVtbGbRsp(String FILENAME) {
        logger.info("Iniciando salvarVtbGbRsp");
        int atualizados = 0;
        int novos = 0;
        // Counts lines queued in the update and insert batches together, and is passed as the size
        // to both executeBatch calls.
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds only the keys of inserts queued since the last flush. Updates are not tracked
        // because their row already exists.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbgbrsp WHERE inscricao=? AND cod_vtb=? AND fase=? AND prova=? AND ordem_da_disc=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbgbrsp SET recnum=?, inscricao=?, cod_vtb=?, fase=?, prova=?, ordem_da_disc=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbgbrsp (recnum, inscricao, cod_vtb, fase, prova, ordem_da_disc) VALUES (?,?,?,?,?,?)")) {
            // Reached only after the reader, the connection and all three statements are open.
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, inscricao, fase, prova, ordem_da_disc;
                BigDecimal cod_vtb;
                try {
                    // The -1 limit keeps trailing empty fields, so "1},{2},{3},{4},{5},{" gives
                    // six fields with an empty last one. That line fails in parseInt rather than
                    // on the index. Fields beyond the sixth are ignored.
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    inscricao = Integer.parseInt(campos[i++]);
                    // BigDecimal keeps the scale of the text, so "12.5" and "12.50" produce
                    // different chave strings.
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                    ordem_da_disc = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A malformed line does not set falhou, so it alone does not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, inscricao);
                    selectStmt.setBigDecimal(2, cod_vtb);
                    selectStmt.setInt(3, fase);
                    selectStmt.setInt(4, prova);
                    selectStmt.setInt(5, ordem_da_disc);
                    // For example, inscricao 101, cod_vtb 7, fase 1, prova 2 and ordem_da_disc 3
                    // give "101|7|1|2|3".
                    String chave = inscricao + "|" + cod_vtb + "|" + fase + "|" + prova + "|" + ordem_da_disc;
                    if (count > 0 && pendentes.contains(chave)) {
                        // The update batch runs before the insert batch, and a false return from
                        // either one marks failure.
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "vtbgbrsp", "vtbgbrsp", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "vtbgbrsp", "vtbgbrsp", count);
                        // count is reset even when a batch reported failure; the failure survives
                        // only in falhou.
                        count = 0;
                        pendentes.clear();
                    }
                    // If several rows share the key, only the first id returned is used.
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // The update sets the insert's columns in the same order, then WHERE id=?.
                        PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                        int i = 1;
                        stmt.setInt(i++, recnum);
                        stmt.setInt(i++, inscricao);
                        stmt.setBigDecimal(i++, cod_vtb);
                        stmt.setInt(i++, fase);
                        stmt.setInt(i++, prova);
                        stmt.setInt(i++, ordem_da_disc);
                        if (stmt == updateStmt) {
                            // Here i is 7, the parameter for WHERE id.
                            stmt.setInt(i, res.getInt(1));
                            atualizados++;
                        } else {
                            pendentes.add(chave);
                            novos++;
                        }
                        // addBatch stores the current parameters, so the same statement can be
                        // filled again for the next line.
                        stmt.addBatch();
                    }
                    // Queued inserts are not seen by the lookup, so a key repeated before a flush
                    // flushes the pending batches first.
                    if (++count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "vtbgbrsp", "vtbgbrsp", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "vtbgbrsp", "vtbgbrsp", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("VtbGbRsp(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    // Only this line is abandoned, and reading goes on with the next one.
                    falhou = true;
                }
            }

            // Flushes what is left after the loop. With 300 lines and no early flushes, batches
            // run at 118 and 236, and the last 64 run here.
            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(updateStmt, "vtbgbrsp", "vtbgbrsp", count);
                falhou |= !JdbcUtil.executeBatch(insertStmt, "vtbgbrsp", "vtbgbrsp", count);
                logger.info("VtbGbRsp(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbGbRsp: ", ex);
            // Catches a read failure partway through the file or a failure to open the connection
            // or prepare a statement. The statements already queued but not flushed are not run.
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            // If delete returns false, nothing is logged and the file stays.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // These counts reflect queued statements, not rows that executeBatch confirmed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbGbRsp");
        }
    }

    /**
     * Line: recnum},{inscricao},{cod_vtb},{fase},{prova},{ordem_da_disc. recnum is only validated;
     * the first row of the key is deleted by id, in batches. The file is deleted at the end,
     * unless the connection, a read, a lookup or a batch failed.
     */
    public void deletarVtbGbRsp(String FILENAME) {
        logger.info("Iniciando deletarVtbGbRsp");
        int excluido = 0;
        // Rises only when a matching row is found, so lines with no match add nothing to the
        // batch.
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbgbrsp WHERE inscricao=? AND cod_vtb=? AND fase=? AND prova=? AND ordem_da_disc=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbgbrsp WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int inscricao, fase, prova, ordem_da_disc;
                BigDecimal cod_vtb;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    // The value is discarded; parsing it only rejects a line whose first field is
                    // not an integer.
                    Integer.parseInt(campos[0]); // recnum: apenas validado
                    int i = 1;
                    inscricao = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                    ordem_da_disc = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, inscricao);
                    selectStmt.setBigDecimal(2, cod_vtb);
                    selectStmt.setInt(3, fase);
                    selectStmt.setInt(4, prova);
                    selectStmt.setInt(5, ordem_da_disc);
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // A key with no row is ignored and is not treated as a failure.
                        if (res.next()) {
                            // A key repeated before a flush finds the same row again, so its id is
                            // queued and counted a second time.
                            deleteStmt.setInt(1, res.getInt(1));
                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }
                    }
                    // count grows by at most one per line, so it always stops at exactly
                    // BATCH_SIZE.
                    if (count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(deleteStmt, "vtbgbrsp", "vtbgbrsp", count);
                        count = 0;
                        logger.info("VtbGbRsp(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(deleteStmt, "vtbgbrsp", "vtbgbrsp", count);
                logger.info("VtbGbRsp(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deletarVtbGbRsp: ", ex);
            falhou = true;
        } finally {
            // The file is removed only if the connection opened and no read, lookup or batch
            // reported failure.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarVtbGbRsp");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em VtbGbRsp.");
    }
}
