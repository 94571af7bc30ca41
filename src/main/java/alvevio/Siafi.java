/*
 * Loads municipality rows from a text file into the siafi table and deletes rows listed in another
 * file. Each input file is removed only when its run had no failure. salvarSiafi reads each
 * ISO-8859-1 line and splits it on "},{" into recnum, cod_municipio, nome_municipio, uf and cnpj.
 * It looks up the row by uf and name, then queues an update of the found id or an insert, and
 * flushes both JDBC batches every 118 queued lines and once more at the end. deletarSiafi reads uf
 * and name from each line and deletes the matching rows. Both methods parse into the shared
 * instance fields, which keep the values of the last line read.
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
 * Implements AutoCloseable so it fits try-with-resources, but close only writes a log line; every
 * connection and statement is opened and closed inside the methods themselves.
 */
public class Siafi implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Siafi.class);

    /**
     * These fields hold the current line's values. Each method overwrites them line by line and
     * never resets them.
     */
    private int recnum;
    private String cod_municipio;
    private String nome_municipio;
    private String uf;
    private String cnpj;

    public void salvarSiafi(String FILENAME) throws IOException {
        logger.info("Iniciando salvarSiafi");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Counts updates queued since the last threshold flush, so a failed update batch can be
        // taken off atualizados.
        int pendentesAtualizados = 0;
        int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the uf and name keys of the inserts queued since the last insert flush. Its size
        // is also the queued insert count used when an insert batch fails. A List key compares by
        // content, so ["MG", "Lagoa"] built on two different lines counts as the same key.
        Set<List<String>> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so both finally blocks can reach the latest ResultSet. JDBC
        // makes closing an already closed ResultSet a no-op, so the second close in the outer
        // finally has no effect.
        ResultSet res = null;

        // The resources open in the order written and close in reverse when the block ends:
        // statements first, then the connection, then the reader. Each statement is prepared once
        // and reused for every line.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM siafi WHERE uf=? AND nome_municipio=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE siafi SET recnum=?,cod_municipio=?, cnpj=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO siafi (recnum, cod_municipio, nome_municipio, uf, cnpj) VALUES (?,?,?,?,?)");
        ) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // The quoted pattern matches the separator literally, and the limit of -1
                    // keeps trailing empty fields. So "7},{100},{Lagoa},{MG},{" gives recnum 7,
                    // cod_municipio "100", nome_municipio "Lagoa", uf "MG" and an empty cnpj.
                    // Fields past the fifth are ignored. A line with fewer than five fields, or a
                    // non-numeric first field, is logged and skipped without setting falhou.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    cod_municipio = campos[1];
                    nome_municipio = campos[2];
                    uf = campos[3];
                    cnpj = campos[4];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Replaces every ASCII apostrophe with the right single quotation mark, so D'Oeste
                // is both searched and stored as D’Oeste. deletarSiafi applies the same
                // replacement, so both methods find the same rows.
                nome_municipio = nome_municipio.replaceAll("'", "\u2019");
                nome_municipio = nome_municipio.replaceAll("'", "'");

                selectStmt.setString(1, uf);
                selectStmt.setString(2, nome_municipio);

                try {
                    // A uf and name still queued for insert are not seen by the select, so the
                    // queued inserts run first.
                    List<String> chave = Arrays.asList(uf, nome_municipio);
                    if (pendentes.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // novos counted these inserts when they were queued. The figure
                            // JdbcUtil.naoGravadas derives from the exception and the queued count
                            // is therefore taken back off.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // Cleared even when the flush failed, so a later line with the same key
                        // goes straight to the select. count is not reset here, so queued updates
                        // still wait for the combined threshold.
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // A found row leads to an update keyed by its id. Only the first row returned
                    // is used, even if several share the same uf and name. No row leads to an
                    // insert, and its key is remembered in pendentes.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, cod_municipio);
                        updateStmt.setString(3, cnpj);
                        updateStmt.setInt(4, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, cod_municipio);
                        insertStmt.setString(3, nome_municipio);
                        insertStmt.setString(4, uf);
                        insertStmt.setString(5, cnpj);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // count covers updates and inserts together. For example, 100 updates and 18
                    // inserts trigger one flush of both batches. A failed flush is logged, keeps
                    // the file, takes its rows not written off the counters and the count still
                    // resets.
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
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("Siaf(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // Any SQL error for this line, whether from binding, the select or queuing, is
                    // logged and marks the run as failed. The loop then moves on to the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closes this line's ResultSet whether or not an exception occurred. If the
                    // next select fails, res still points to the old, already closed set.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // count is above zero when lines were queued after the last threshold flush. For
            // example, 266 queued lines leave 30 after two flushes of 118, and those 30 are sent
            // here.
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
                    // The running totals are logged here only when the final insert batch
                    // succeeds.
                    logger.info("Siaf(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Reached when the file cannot be read, or when opening the connection, preparing the
            // statements or closing the resources fails. The already opened resources are closed
            // before this runs, and the error does not leave the method.
            logger.error("Erro durante a operação de salvarSiaf: ", ex);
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
            logger.info("Finalizando salvarSiaf");
        }
    }


    /**
     * Each line holds uf and nome_municipio, and every row with both values is deleted. The name
     * gets the same apostrophe replacement as on import.
     */
    public void deletarSiafi(String FILENAME) throws IOException {
        // Counts lines whose lookup found a row and whose delete ran, not the number of rows
        // removed.
        int atualizados = 0;
        String[] campos = null;
        // Starts false, unlike the save methods, because a connection or select error returns
        // before the file check rather than relying on this flag.
        boolean falhou = false;

        // This try has no catch, so a missing or unreadable file throws IOException to the caller
        // and the file stays.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String cmd = "SELECT id from siafi WHERE  uf= ? AND nome_municipio = ?";
                // Prepared once and reused for every line.
                PreparedStatement stm = connection.prepareStatement(cmd);
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // A line with fewer than two fields is logged and skipped. An SQL error ends
                    // the loop and skips the file deletion below.
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        uf = campos[0];
                        nome_municipio = campos[1];
                    } catch (ArrayIndexOutOfBoundsException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    nome_municipio = nome_municipio.replaceAll("'", "\u2019");
                    System.out.println(cmd);
                    stm.setString(1, uf);
                    stm.setString(2, nome_municipio);
                    ResultSet res = stm.executeQuery();
                    System.out.println("Entrou:" + res);
                    // The select only checks whether a row exists. The delete then removes every
                    // row with that uf and name: two matching rows are both removed, while
                    // atualizados grows by one.
                    if (res.next()) {
                        String queryDelete = "DELETE from siafi WHERE  uf= ? AND nome_municipio = ?";
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, uf);
                            pstmt.setString(2, nome_municipio);
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("Siafi excluída: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed delete keeps the file, but the loop goes on with the next
                            // line.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Returning here skips both the file deletion and the final count output.
                return;
            }

        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        System.out.println(atualizados + " Registro excluído");
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Siafi.");
    }

}
