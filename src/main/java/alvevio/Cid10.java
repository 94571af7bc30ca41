/*
 * Loads and removes cid10 rows keyed by codigo_cid, reading text files whose lines hold fields
 * separated by "},{". salvarCid10 looks each code up and queues an insert only when no row exists.
 * It flushes every 118 queued inserts, and it also flushes early when a queued code repeats.
 * deletarCid10 looks each code up and deletes its rows immediately. Parsed values go into the
 * instance fields rather than locals, and they are read back within the same line's iteration.
 * Each method deletes the input file only when no tracked failure occurred.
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

import util.JdbcUtil;

/**
 * Implements AutoCloseable so it fits try-with-resources, but close releases nothing and only
 * logs.
 */
public class Cid10 implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Cid10.class);
    /**
     * Overwritten on every parsed line. Between lines they hold the last successfully parsed
     * record.
     */
    private int recnum;
    private String codigo_cid;
    private String descricao;

    /**
     * This method only inserts: a code already in the table is skipped and its row left unchanged,
     * so atualizados stays 0. Malformed lines are logged and skipped, and IO and SQL errors are
     * logged, not thrown; they keep the file.
     */
    public void salvarCid10(String FILENAME) throws IOException {
        logger.info("Iniciando salvarCid10");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Counts queued inserts only, so codes already in the table do not move the flush closer.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Codes of inserts queued but not yet sent. Cleared with count on every flush.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM cid10 WHERE codigo_cid=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO cid10 (recnum, codigo_cid, descricao ) VALUES (?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Only the first three fields are read, and extra fields are ignored. A
                    // two-field line fails at campos[2] and is skipped.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_cid = campos[1];
                    descricao = campos[2];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                if (pendentes.contains(codigo_cid)) {
                    try {
                        // count is reset after this early flush as well, so the regular flush
                        // waits for a fresh 118 inserts.
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                        // novos is lowered by the value JdbcUtil.naoGravadas derives from the
                        // exception and the number of inserts in this window. The logged total
                        // therefore reflects the failed batch.
                        novos -= JdbcUtil.naoGravadas(sqlEx, count);
                    }
                    count = 0;
                    pendentes.clear();
                }
                selectStmt.setString(1, codigo_cid);
                try {
                    res = selectStmt.executeQuery();
                    // When a code appears twice before a flush, the pending inserts are sent
                    // first, so the second lookup finds the first line's row.
                    if (!res.next()) {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, codigo_cid);
                        insertStmt.setString(3, descricao);
                        insertStmt.addBatch();
                        pendentes.add(codigo_cid);
                        novos++;
                        count++;
                    }

                    // Checked after every line, but only an insert changes count. The 118th queued
                    // insert triggers the flush.
                    if (count == batchsize) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                            novos -= JdbcUtil.naoGravadas(sqlEx, count);
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("Cid10(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    // The failing line is dropped and the loop goes on with the next one. The file
                    // is kept.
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
            // Sends the remaining partial window. novos is logged here only when this batch
            // succeeds.
            if (count > 0) {
                try {
                    insertStmt.executeBatch();
                    logger.info("Cid10(s): {} novos", novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                    novos -= JdbcUtil.naoGravadas(sqlEx, count);
                }
            }
        } catch (IOException | SQLException ex) {
            // Covers failures opening the file, getting the connection, preparing a statement or
            // reading a line. Queued inserts not yet sent are then lost.
            logger.error("Erro durante a operação de salvarCid10: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The input file is deleted only when no batch, lookup, connection or read error
            // occurred.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarCid10");
        }
    }

    /**
     * A line with too few fields or a non-numeric recnum is logged and skipped. Each match is
     * deleted at once, without batching.
     */
    public void deletarCid10(String FILENAME) throws IOException {
        int atualizados = 0;
        // Starts false, unlike salvarCid10, and is set only when a DELETE throws. A lookup error
        // leaves through the early return instead.
        boolean falhou = false;
        String linha = null;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String cmd = "SELECT codigo_cid from cid10 WHERE  codigo_cid=?";
                // One lookup statement is prepared once and reused for every line.
                PreparedStatement stm = connection.prepareStatement(cmd);
                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // recnum is parsed only to reject lines with a non-numeric first field.
                        // Its value is not used for the delete.
                        recnum = Integer.parseInt(campos[0]);
                        codigo_cid = campos[1];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    stm.setString(1, codigo_cid);
                    ResultSet res = stm.executeQuery();
                    // A match deletes every row with this codigo_cid in one statement, but
                    // atualizados grows by one per line.
                    if (res.next()) {
                        String queryDelete = "DELETE from cid10 WHERE  codigo_cid=?";
                        // A fresh delete statement is prepared for each matching line and closed
                        // by try-with-resources.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, codigo_cid);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Cid10:" + codigo_cid + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // The loop continues with the next line, but the file will be kept.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // After a SQL error on the lookup, the remaining lines are not processed, and the
                // file below is kept.
                logger.error("Erro: ", ex);
                return;
            }
        }
        // This is reached only when no exception left the method. An IOException skips the
        // deletion, and so does a failed delete.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Cid10.");
    }
}
