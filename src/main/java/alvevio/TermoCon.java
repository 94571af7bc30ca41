/*
 * Loads records keyed by codigo_usuario from a text file into the termocon table and deletes
 * records listed in another file. Each input file is removed only when its run had no failure.
 * salvarTermoCon splits each ISO-8859-1 line on "},{" into recnum, codigo_usuario, data and hora.
 * It looks up the row by codigo_usuario alone, then queues an update of the found id or an insert,
 * and flushes both JDBC batches every 118 queued lines and once at the end. A blank data field is
 * stored as SQL NULL. deletarTermoCon parses the first two fields of each line and deletes every
 * row with that code.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class TermoCon {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(TermoCon.class);

    /**
     * These fields hold the current line's values. Both methods overwrite them line by line.
     */
    private int recnum;
    private int codigo_usuario;
    private String data;
    private String hora;

    public void salvarTermoCon(String FILENAME) throws IOException {
        logger.info("Iniciando salvarTermoCon");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the codes of inserts queued since the last insert flush. An Integer set compares
        // by value, so a code repeated within one batch is detected. Its size is the queued insert
        // count used when an insert batch fails.
        Set<Integer> pendentes = new HashSet<>();
        // Counts updates queued since the last threshold flush, so a failed update batch can be
        // taken off atualizados.
        int pendentesAtualizados = 0;
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so both finally blocks can close the latest ResultSet. A
        // repeated close of an already closed set is a no-op under JDBC.
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM termocon WHERE codigo_usuario=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE termocon SET recnum=?, data=?, hora=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO termocon (recnum,codigo_usuario,data,hora) VALUES (?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // The literal separator and the -1 limit keep trailing empty fields. So
                    // "3},{42},{null},{" gives recnum 3, codigo_usuario 42, data "null" and an
                    // empty hora. A line with fewer than four fields, or a non-numeric first or
                    // second field, is logged and skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_usuario = Integer.parseInt(campos[1]);

                    data = campos[2];
                    hora = campos[3];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, codigo_usuario);

                try {
                    // A codigo_usuario still queued for insert is not seen by the select, so the
                    // queued inserts run first.
                    if (pendentes.contains(codigo_usuario)) {
                        try {
                            // novos counted these inserts when they were queued, so the figure
                            // JdbcUtil.naoGravadas derives from the failure is subtracted. The set
                            // is cleared even after a failure.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // Only the first matching row's id is updated when several rows share the
                    // code.
                    if (res.next()) {

                        updateStmt.setInt(1, recnum);
                        if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
                            updateStmt.setNull(2, Types.DATE);
                        } else {
                            updateStmt.setString(2, data);
                        }
                        updateStmt.setString(3, hora);
                        updateStmt.setInt(4, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;

                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_usuario);
                        // The insert branch applies the same blank-date rule as the update branch.
                        if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
                            insertStmt.setNull(3, Types.DATE);
                        } else {
                            insertStmt.setString(3, data);
                        }
                        insertStmt.setString(4, hora);
                        insertStmt.addBatch();
                        // Remembers the code so that a later line with it in the same batch
                        // flushes the inserts before its select.
                        pendentes.add(codigo_usuario);
                        novos++;
                    }

                    // Flushes both batches once 118 lines have been queued in total.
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
                        logger.info("TermoCon(s): {} atualizados, {} novos", atualizados, novos);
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

            // Sends whatever was queued after the last threshold flush. For example, 130 queued
            // lines leave 12 after one flush of 118, and those 12 are sent here.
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
                    logger.info("TermoCon(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Covers a file that cannot be read, and failures to open, prepare or close the
            // resources. The error is not rethrown.
            logger.error("Erro durante a operação de salvarTermoCon: ", ex);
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

            // The totals logged below already exclude the rows that failed batches reported as not
            // written.
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarTermoCon");
        }
    }

    /**
     * Reads one code per line and removes every termocon row with it. The input file is deleted
     * afterwards only when no delete failed and no SQL error cut the run short. A missing or
     * unreadable file throws IOException to the caller.
     */
    public void deletarTermoCon(String FILENAME) throws IOException {
        int atualizados = 0;
        String[] campos = null;
        // Starts false because a connection or select error returns before the file check.
        boolean falhou = false;
        ResultSet res;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // One plain Statement is reused for every existence check.
                Statement stm = connection.createStatement();
                String linha;

                while ((linha = reader.readLine()) != null) {
                    // A short or non-numeric line is logged and skipped. An SQL error ends the
                    // loop and skips the file deletion.
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        codigo_usuario = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // codigo_usuario is an int parsed from the line, so the SQL holds its decimal
                    // form. For example, a field 0042 produces codigo_usuario=42.
                    String cmd = "SELECT codigo_usuario from termocon WHERE  codigo_usuario=" + codigo_usuario;
                    res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // Deletes every row with that code, but atualizados grows by one per line,
                        // whatever the number of rows removed.
                        String queryDelete = "DELETE from termocon WHERE  codigo_usuario=" + codigo_usuario;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" TermoCon:" + codigo_usuario + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed delete keeps the file, while the loop continues with the
                            // next line.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Returning here skips the file deletion.
                return;
            }
        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
