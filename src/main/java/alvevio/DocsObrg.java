/*
 * Applies text files of "},{"-separated lines to the docobrig table: salvarDocObrig inserts or
 * updates rows keyed by codigo_escola, ano and codigo_documento, and deletarDocObrig deletes rows
 * by that key. Each line is parsed into the instance fields, and the statements that follow in the
 * same call bind them from there. salvarDocObrig looks up each key with a prepared SELECT id. It
 * queues an UPDATE of every other column when a row is found, or an INSERT otherwise, and runs
 * both batches every 118 queued statements, before a repeated key, and at end of file. Both
 * methods keep the input file after a logged SQL failure and delete it otherwise.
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
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class DocsObrg implements AutoCloseable {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DocsObrg.class);
    /**
     * recnum through sem_internet hold one line, in field order 0 to 15. The int fields go through
     * Integer.parseInt, and the rest are kept as text.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private int codigo_documento;
    private String descricao;
    private String novato;
    private String veterano;
    private String masculino;
    private String feminino;
    private int gr_ser_inicial;
    private int gr_ser_final;
    private int idade_inicial;
    private int idade_final;
    private String sit_anterior;
    private String impr_no_comprov;
    private int sem_internet;

    /**
     * Inserts or updates one docobrig row per line. A line needs at least 16 fields, and anything
     * after the sixteenth is ignored. Errors are logged, not thrown, and the file is deleted at
     * the end unless a read or database step failed.
     */
    public void salvarDocObrig(String FILENAME) throws IOException {
        logger.info("Iniciando salvarDocObrig");
        // These count statements as they are queued. Unlike in DocsAlun, no failed batch reduces
        // them.
        int atualizados = 0, novos = 0;
        int count = 0;
        // Limit on statements queued between flushes, counting updates and inserts together.
        final int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds only the keys of queued inserts. Queued updates need no tracking, because their
        // rows already exist and a repeated key simply finds the row again and queues another
        // UPDATE.
        Set<String> pendentes = new HashSet<>();
        String linha = null;

        String[] campos = null;
        // Declared outside the loop so that both the per-line finally and the method's finally can
        // close it. Between lines, it still refers to the last query's ResultSet.
        ResultSet res = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT id FROM docobrig WHERE codigo_escola=? AND ano=? AND codigo_documento=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                     "UPDATE docobrig SET recnum=?, descricao=?, novato=?, veterano=?, masculino=?, feminino=?, grau_serie_inicial=?, grau_serie_final=?, idade_inicial=?, idade_final=?, situacao_anterior=?, impresso_no_comprovante=?, sem_internet=? WHERE id =?");
             PreparedStatement insertStmt = connection.prepareStatement(
                     "INSERT INTO docobrig (recnum, codigo_escola, ano, codigo_documento, descricao, novato, veterano, masculino, feminino, grau_serie_inicial, grau_serie_final, idade_inicial, idade_final, situacao_anterior, impresso_no_comprovante, sem_internet) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)")) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes the braces literal, and the limit -1 keeps a trailing
                    // empty field. A line with 17 fields parses and its seventeenth is ignored.
                    // One with 15 fails at campos[15] and is skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    codigo_documento = Integer.parseInt(campos[3]);
                    descricao = campos[4];
                    novato = campos[5];
                    veterano = campos[6];
                    masculino = campos[7];
                    feminino = campos[8];
                    // A non-numeric value in any of these int fields, including an empty one,
                    // makes the whole line skip.
                    gr_ser_inicial = Integer.parseInt(campos[9]);
                    gr_ser_final = Integer.parseInt(campos[10]);
                    idade_inicial = Integer.parseInt(campos[11]);
                    idade_final = Integer.parseInt(campos[12]);
                    sit_anterior = campos[13];
                    impr_no_comprov = campos[14];
                    sem_internet = Integer.parseInt(campos[15]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    // As in DocsAlun, a malformed line is skipped entirely, so values left from
                    // the previous line never reach the database.
                    continue;
                }

                // Binding sits outside the per-line try, so an SQLException here leaves the loop
                // through the outer catch instead of skipping one line.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, codigo_documento);

                try {
                    // A key already queued for insert flushes the pending batches first, so the
                    // lookup sees it.
                    String chave = codigo_escola + "|" + ano + "|" + codigo_documento;
                    // Without this flush, a key repeated inside one batch would find no row both
                    // times and be inserted twice.
                    if (pendentes.contains(chave)) {
                        // The update batch runs first. Each executeBatch has its own catch, so a
                        // failing update batch still lets the insert batch run.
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
                        // count and pendentes are cleared whether or not either batch failed.
                        count = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    // Only the first row found is used, and its id becomes the last UPDATE
                    // parameter.
                    if (res.next()) {
                        // Every non-key column, recnum included, is overwritten without any
                        // comparison with stored values, so each line with a found key queues an
                        // UPDATE.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, descricao);
                        updateStmt.setString(3, novato);
                        updateStmt.setString(4, veterano);
                        updateStmt.setString(5, masculino);
                        updateStmt.setString(6, feminino);
                        updateStmt.setInt(7, gr_ser_inicial);
                        updateStmt.setInt(8, gr_ser_final);
                        updateStmt.setInt(9, idade_inicial);
                        updateStmt.setInt(10, idade_final);
                        updateStmt.setString(11, sit_anterior);
                        updateStmt.setString(12, impr_no_comprov);
                        updateStmt.setInt(13, sem_internet);
                        updateStmt.setInt(14, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // The parameters follow the INSERT column list, which matches the file's
                        // field order 0 to 15.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, codigo_documento);
                        insertStmt.setString(5, descricao);
                        insertStmt.setString(6, novato);
                        insertStmt.setString(7, veterano);
                        insertStmt.setString(8, masculino);
                        insertStmt.setString(9, feminino);
                        insertStmt.setInt(10, gr_ser_inicial);
                        insertStmt.setInt(11, gr_ser_final);
                        insertStmt.setInt(12, idade_inicial);
                        insertStmt.setInt(13, idade_final);
                        insertStmt.setString(14, sit_anterior);
                        insertStmt.setString(15, impr_no_comprov);
                        insertStmt.setInt(16, sem_internet);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // The pre-increment counts this line's statement first, so the 118th queued
                    // statement triggers the flush.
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
                        logger.info("DocsObrg(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // Covers the lookup and addBatch for this line. The loop continues with the
                    // next line, and falhou keeps the file.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closes this line's ResultSet before the next lookup. If executeQuery failed,
                    // res still refers to the previous one, and closing a closed ResultSet has no
                    // effect under JDBC.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Runs the statements left after the last line. When the last flush came exactly at
            // the end, count is 0 and nothing runs.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Totals are logged here only when the final insert batch succeeds.
                    logger.info("DocsObrg(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Reached when the file cannot be opened or read, or when the connection or a
            // statement cannot be prepared.
            logger.error("Erro durante a operação de salvarDocsObrg: ", ex);
            falhou = true;
        } finally {
            // The try-with-resources has already closed the statements, and closing a statement
            // closes its ResultSet, so this close changes nothing further.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // After a failure the file is kept, so the source file can be used to repeat the
            // import.
            File fileTxt = new File(FILENAME);
            // If delete returns false, the file stays in place and no message is logged.
            if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());
            linha = null;
            campos = null;
            // Logged even after a failure, so these figures are queued totals, not confirmed
            // writes.
            logger.info("{} Registro(s) cadastrado(s)",novos);
            logger.info("{} Registro(s) atualizado(s)",atualizados);
            logger.info("Finalizando salvarDocsObrg");
        }
    }

    /**
     * Deletes by each line's codigo_escola, ano and codigo_documento. recnum and descricao are
     * parsed but not used in the query, yet a line still needs five fields. A line that does not
     * parse is logged and skipped.
     */
    public void deletarDocObrig(String FILENAME) throws IOException {

        // Counts lines whose DELETE ran: one DELETE removes every row with the three key values
        // but adds only 1.
        int atualizados = 0;
        // This starts false. An IOException from the reader is not caught and leaves before the
        // file delete, so only SQL failures need to set it.
        boolean falhou = false;
        ResultSet res;
        Statement stm;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection();) {
                // The same Statement runs every lookup. Under JDBC, each executeQuery closes the
                // ResultSet of the one before.
                stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // These write the instance fields, so a line that fails partway still
                        // overwrites the fields before the failing one.
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        codigo_documento = Integer.parseInt(campos[3]);
                        descricao = campos[4];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    String cmd = "SELECT id from docobrig WHERE  codigo_escola = " + codigo_escola + " and ano =" + ano + " and codigo_documento = " + codigo_documento;
                    System.out.println(cmd);
                    // An SQLException from the lookup is caught after the loop, so the remaining
                    // lines are not processed and the file is kept.
                    res = stm.executeQuery(cmd);
                    System.out.println("Entrou:" + res);
                    if (res.next()) {
                        String queryDelete = "DELETE from docobrig WHERE  codigo_escola = " + codigo_escola + " and ano =" + ano + " and codigo_documento = " + codigo_documento;
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            // The affected row count is not read. The counter goes up by one for
                            // any DELETE that does not throw.
                            pstmt.execute();
                            atualizados++;
                            logger.info("DocObrig excluída: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed DELETE keeps the file, and the next line is still
                            // processed.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());
        // The count goes to standard output, not the logger, and is printed even when the file was
        // kept.
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Only logs. Each method opens and closes its own reader and connection per call.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em DocsObrg.");
    }
}
