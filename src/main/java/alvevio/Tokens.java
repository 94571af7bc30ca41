/*
 * Loads token records from a text file into the tokens table and removes the file only when the
 * run had no failure. salvarToken splits each ISO-8859-1 line on "},{" into seven fields and looks
 * up the row by matricula and token. It skips the line when the rebuilt stored row matches it,
 * queues an update of the found id when it differs, and queues an insert when no row exists. Both
 * JDBC batches are flushed every 118 queued lines and once at the end, and rows that failed
 * batches report as not written are taken off the counters.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * close only writes a log line. The connection and statements are opened and closed inside
 * salvarToken.
 */
public class Tokens implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Tokens.class);

    /**
     * These fields hold the values of the line being processed and are overwritten on each line.
     */
    private int recnum;
    private int matricula;
    private String token;
    private String token_ativo;
    private String dono_do_token;
    private String sis_operacional;
    private String ultimo_acesso;

    public void salvarToken(String FILENAME) throws IOException {
        logger.info("Iniciando salvarToken");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Each key pairs the boxed matricula with the token. Arrays.asList lists compare element
        // by element, so 10 and "abc" read on two lines form equal keys.
        Set<List<Object>> pendentes = new HashSet<>();
        // Counts updates queued since the last threshold flush, so a failed update batch can be
        // taken off atualizados.
        int pendentesAtualizados = 0;
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so both finally blocks can close the latest ResultSet. Closing
        // a closed set again is a no-op under JDBC.
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                "SELECT * FROM tokens WHERE matricula=? AND token=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                "UPDATE tokens SET recnum=?, token_ativo=?, dono_do_token=?, sis_operacional=?, ultimo_acesso=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                "INSERT INTO tokens (recnum, matricula, token, token_ativo, dono_do_token, sis_operacional, ultimo_acesso) VALUES (?,?,?,?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // A line such as "5},{10},{abc},{S},{x},{y},{z" fills all seven fields, and
                    // any fields past the seventh are ignored. A line with fewer fields, or a
                    // non-numeric first or second field, is logged and skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    token = campos[2];
                    token_ativo = campos[3];
                    dono_do_token = campos[4];
                    sis_operacional = campos[5];
                    ultimo_acesso = campos[6];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Atribui os valores diretamente nos PreparedStatements
                selectStmt.setInt(1, matricula);
                selectStmt.setString(2, token);

                try {
                    // A matricula and token pair still queued for insert is not seen by the
                    // select, so the queued inserts run first.
                    List<Object> chave = Arrays.asList(matricula, token);
                    if (pendentes.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    // SELECT * returns every column, so the comparison below can rebuild the full
                    // stored row.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Rebuilds the stored row from the second column on, each value followed
                        // by "},{", and compares it with the raw line. It matches only when the
                        // table's columns after the first follow the file's field order, with or
                        // without a separator after the line's last field. A null column appears as
                        // "null". For
                        // example, recnum 5, matricula 10 and token abc start the text as
                        // 5},{10},{abc},{.
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();

                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            // An unchanged line queues nothing and does not advance count.
                            // continue still runs the finally below, so res is closed.
                            continue;
                        } else {

                            // Only recnum and the four trailing fields change. matricula and token
                            // form the lookup key and stay as stored.
                            updateStmt.setInt(1, recnum);
                            updateStmt.setString(2, token_ativo);
                            updateStmt.setString(3, dono_do_token);
                            updateStmt.setString(4, sis_operacional);
                            updateStmt.setString(5, ultimo_acesso);
                            // The first column of the SELECT * row is bound as id, so the table's
                            // first column must be its id.
                            updateStmt.setInt(6, res.getInt(1));
                            updateStmt.addBatch();
                            atualizados++;
                            pendentesAtualizados++;
                        }
                    } else {

                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setString(3, token);
                        insertStmt.setString(4, token_ativo);
                        insertStmt.setString(5, dono_do_token);
                        insertStmt.setString(6, sis_operacional);
                        insertStmt.setString(7, ultimo_acesso);
                        insertStmt.addBatch();
                        // Remembers the key so that a repeat within the same batch flushes the
                        // inserts before its select.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Flushes both batches after 118 queued updates and inserts in total.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        // Reset right after the update flush, whether or not it failed, so a later
                        // failure counts only newly queued updates.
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
                        logger.info("Tokens(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // An SQL error for one line is logged and marks the run as failed. The loop
                    // then continues with the next line.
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

            // Sends the lines queued after the last threshold flush. For example, 200 queued lines
            // leave 82 after one flush of 118.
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
                    logger.info("Tokens(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Covers a file that cannot be read, and failures to open, prepare or close the
            // resources. The error is not rethrown.
            logger.error("Erro durante a operação de salvarTokens: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The file is deleted only when no read, connection or database step failed.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            // These totals already exclude the rows that failed batches reported as not written.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarTokens");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Tokens.");
    }
}
