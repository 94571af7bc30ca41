/*
 * Reads an ISO-8859-1 text file whose lines hold fields separated by the literal "},{" and applies
 * them to the prematr table, keyed by matricula and ano. salvarPreMatr looks each key up and
 * queues an UPDATE by id or an INSERT, flushing both batches together. deletarPreMatr runs a
 * lookup and, on a match, an immediate DELETE for each line. Parsed values pass through instance
 * fields shared by both methods. Each method deletes the input file only when no error was
 * recorded, so a file that hit an error stays in place.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class PreMatr implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(PreMatr.class);

    /**
     * Each parsed line overwrites these fields before they are used. When parsing stops partway,
     * the later fields still hold the previous line's values.
     */
    private int recnum, matricula, ano, grau_serie, pode_matricular, ass_bloqueada;
    private String data, valor, status_boleto;

    /**
     * FILENAME is a path. ISO-8859-1 maps every byte to one char, so decoding itself never fails.
     * Open and read failures are caught below and logged rather than thrown.
     */
    public void salvarPreMatr(String FILENAME) throws IOException {
        logger.info("Iniciando salvarPreMatr");
        // count holds the rows queued since the last flush, and both batches are flushed every 118
        // rows. atualizados and novos leave out the rows of a failed batch that were not written.
        int atualizados = 0, novos = 0, count = 0, batchsize = 118;
        int pendentesAtualizados = 0;
        String linha = null;
        String[] campos = null;
        ResultSet res = null; // Declare a ResultSet fora do try
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the matricula|ano keys of inserts queued since the last flush. A repeated key
        // forces a flush before it is queued again, so each key appears once per batch and
        // pendentes.size() equals the number of queued inserts.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM prematr WHERE matricula=? AND ano=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE prematr SET recnum=?, grau_serie=?, pode_matricular=?, status_boleto=?, data=?, valor=?, ass_bloqueada=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO prematr (recnum, matricula, ano, grau_serie, pode_matricular, status_boleto, data, valor, ass_bloqueada) VALUES (?,?,?,?,?,?,?,?,?)")
        ) {
            // Reached only once every resource has opened. From here, only a caught error sets the
            // flag back to true.
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Limit -1 keeps trailing empty fields. For example,
                    // 1},{1234},{2024},{3},{1},{A},{          },{100.00},{0 gives nine fields, at
                    // indices 0 to 8.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    grau_serie = Integer.parseInt(campos[3]);
                    pode_matricular = Integer.parseInt(campos[4]);
                    status_boleto = campos[5];
                    data = campos[6];
                    valor = campos[7];
                    ass_bloqueada = Integer.parseInt(campos[8]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A line with fewer than nine fields, or with a non-numeric integer field, is
                    // skipped without being counted. matricula and ano in this log may still hold
                    // an earlier line's values.
                    logger.info(exception + " matricula:" + matricula + " Ano:" + ano);
                    continue;
                }

                // The | separator keeps keys apart that would otherwise collide: matricula 12 with
                // ano 345 gives 12|345, while 123 with 45 gives 123|45.
                String chave = matricula + "|" + ano;
                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    if (pendentes.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // Cleared even after a failure. The failed inserts are not retried, and
                        // the key can be queued again.
                        pendentes.clear();
                    }
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, ano);
                    // res is reassigned for each line and closed in the inner finally. If several
                    // rows share matricula and ano, only the first id is used.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, grau_serie);
                        updateStmt.setInt(3, pode_matricular);
                        updateStmt.setString(4, status_boleto);

                        // Ten spaces, the text "null" or an empty string mean no date and bind SQL
                        // NULL of type DATE. Any other text is bound as a string, leaving the
                        // conversion to the database.
                        if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                            updateStmt.setString(5, data);
                        } else {
                            updateStmt.setNull(5, Types.DATE);
                        }

                        updateStmt.setString(6, valor);
                        updateStmt.setInt(7, ass_bloqueada);
                        // The UPDATE targets the id from the lookup, so matricula and ano are
                        // never rewritten.
                        updateStmt.setInt(8, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, grau_serie);
                        insertStmt.setInt(5, pode_matricular);
                        insertStmt.setString(6, status_boleto);

                        // Same no-date rule as on the update path.
                        if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                            insertStmt.setString(7, data);
                        } else {
                            insertStmt.setNull(7, Types.DATE);
                        }

                        insertStmt.setString(8, valor);
                        insertStmt.setInt(9, ass_bloqueada);
                        insertStmt.addBatch();
                        // Recorded after addBatch, so the next line with this key flushes the
                        // queued inserts first.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Within each flush, updates run before inserts. A failed flush is logged, its
                    // rows not written leave the counters, and counting carries on, so the rows in
                    // that batch are not sent again.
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
                        count = 0; // Resetar o contador após a execução do batch
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("PreMatr(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup or bind for one line skips that line without counting it.
                    // The loop goes on, and the file is kept.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closing the result set on every line keeps at most one open at a time.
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
                    // This log is written only when the final insert batch succeeds. The totals
                    // are logged in finally either way.
                    logger.info("PreMatr(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Reached when opening a resource or reading a line fails. No rollback is issued here.
            logger.error("Erro durante a operação de salvarPreMatr: ", ex);
            falhou = true;
        } finally {
            // By now try-with-resources has closed the statements and the connection. A second
            // close is harmless because JDBC makes close on an already closed ResultSet a no-op.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // This runs in finally, but the file is kept after a read or database error.
            File fileTxt = new File(FILENAME);
            // A false result from delete() only skips the log line. It does not count as an error.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // Rows from failed batches have already been taken off these totals.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarPreMatr");
        }
    }

    /**
     * Each line needs at least two integer fields, matricula and ano. Each match is deleted at
     * once, without batching.
     */
    public void deletarPreMatr(String FILENAME) throws IOException {
        int excluido = 0;
        String[] campos = null;
        ResultSet res = null; // Declare a ResultSet outside of the try block
        // Starts false, unlike in salvarPreMatr. An SQLException while opening is caught below and
        // keeps the file. A FileNotFoundException from the open propagates out of the method
        // before the deletion check.
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT id FROM prematr WHERE matricula=? AND ano=?");
             PreparedStatement deleteStmt = connection.prepareStatement(
                     "DELETE FROM prematr WHERE matricula=? AND ano=?")) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    matricula = Integer.parseInt(campos[0]);
                    ano = Integer.parseInt(campos[1]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.info(exception + " Matricula:" + matricula + " Ano:" + ano);
                    continue;
                }
                try {
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, ano);
                    res = selectStmt.executeQuery(); // Assign to the outer variable

                    // The SELECT only tests whether a row exists. The DELETE then removes every
                    // row with this matricula and ano, while excluido goes up by one per line.
                    if (res.next()) {
                        deleteStmt.setInt(1, matricula);
                        deleteStmt.setInt(2, ano);
                        deleteStmt.execute();
                        excluido++;
                        logger.info("Matricula:" + matricula + " Ano:" + ano + " excluída.");
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        // A failure in this close is not caught inside the loop. It reaches the
                        // outer catch, which ends the run and keeps the file.
                        res.close(); // Close the result set after processing
                    }
                }
            }
            // Try-with-resources closes these again afterwards, and a second close is a no-op
            // under JDBC.
            connection.close();
            selectStmt.close();
            deleteStmt.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }

        // This is outside any finally, so an IOException while reading propagates and leaves the
        // file in place. After an SQL error the file is kept too.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // This count goes to standard output, not to the logger.
        System.out.println(excluido + " Registro(s) excluido(s)");
    }

    /**
     * Holds no resources. Using the class in try-with-resources only adds this log line.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em PreMatr.");
    }
}
