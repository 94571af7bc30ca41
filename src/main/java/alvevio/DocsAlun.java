/*
 * Applies text files whose lines hold fields separated by "},{" to the docsalun table:
 * salvarDocsAlun inserts or updates rows, and deletarDocsAlun removes them by key. Both methods
 * read the file as ISO-8859-1, take a connection from ConexaoPropertiesHikari, log and skip lines
 * that do not parse, and delete the input file only when their falhou flag ends false. In
 * salvarDocsAlun each line is looked up by its four key fields with a prepared SELECT. A found row
 * queues an UPDATE of entregou, and otherwise an INSERT is queued. Both batches run together every
 * 118 queued statements, before a repeated key, and at end of file. The class keeps no state
 * between calls.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

public class DocsAlun implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DocsAlun.class);
    /**
     * Counts updates and inserts together. For example, if the queued statements are 40 updates
     * and 78 inserts, the 118th one triggers one executeBatch on each statement, and count starts
     * again from 0.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Inserts or updates one docsalun row per line, keyed by matricula, codigo_escola, ano and
     * codigo_documento. Errors are logged, not thrown. The file is deleted at the end only when
     * the import worked.
     */
    public void salvarDocsAlun(String FILENAME) throws IOException {
        logger.info("Iniciando salvarDocsAlun");

        // count is the number of statements queued since the last flush. atualizados and novos are
        // totals for the whole file, reduced by JdbcUtil.naoGravadas after a failed batch.
        int atualizados = 0, novos = 0, count = 0;
        // Updates queued since the last flush, passed to JdbcUtil.naoGravadas when the update
        // batch fails. It is reset together with count and pendentes.
        int pendentesAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of inserts queued since the last flush. Its size equals the number of queued
        // inserts: a key is added once per insert, and a key already present forces a flush and
        // clear before it can be added again.
        Set<String> pendentes = new HashSet<>();
        String linha;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT * FROM docsalun WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_documento=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                     "UPDATE docsalun SET entregou=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                     "INSERT INTO docsalun (recnum, matricula, codigo_escola, ano, codigo_documento, entregou) VALUES (?,?,?,?,?,?)")) {
            falhou = false;

            // Values persist between lines: a malformed line is logged and skipped
            int recnum = 0, matricula = 0, codigo_escola = 0, ano = 0, codigo_documento = 0;
            String entregou = null;
            while ((linha = reader.readLine()) != null) {
                try {
                    // The separator is quoted because braces are regex metacharacters, and the
                    // limit -1 keeps trailing empty fields. For example,
                    // "7},{3},{1},{4},{9},{x},{y" gives seven fields: entregou is "x" and "y" is
                    // ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // If campos[0] itself fails to parse, recnum still holds the previous line's
                    // value, or 0 on the first line, and that is the RecNum written to the log.
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    codigo_documento = Integer.parseInt(campos[4]);
                    entregou = campos[5];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The line is skipped, so it never reaches the lookup with the values
                    // left over from an earlier line.
                    logger.info(exception + " RecNum:" + recnum);
                    continue;
                }
                // These binds sit outside the per-line try, so an SQLException from them ends the
                // whole loop through the outer catch instead of skipping one line.
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, codigo_documento);
                try {
                    // A key already queued for insert flushes the pending batches first, so the
                    // lookup sees it.
                    String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + codigo_documento;
                    // Without this flush, a key repeated within one batch would find no row both
                    // times and be queued for insert twice.
                    if (pendentes.contains(chave)) {
                        try {
                            // At every flush the update batch runs before the insert batch, and
                            // each has its own catch, so a failing update batch still lets the
                            // insert batch run.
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
                        // count, pendentesAtualizados and pendentes are reset whether or not
                        // either batch failed.
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                    }
                    // Only the first matching row is read, so when several rows share the key,
                    // only that row's id is updated.
                    ResultSet res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Column 1 is taken as the row id for the UPDATE. Columns 2 onward, in
                        // table order, form the compared text, and a SQL NULL appends the word
                        // null.
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                        // Rebuilds the stored row as text, with each value followed by "},{". The
                        // line is skipped when that text equals the input, with or without a
                        // trailing separator, and skipped lines do not advance count.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue;
                        }
                        // Only entregou changes. The recnum from the file is never written to an
                        // existing row.
                        updateStmt.setString(1, entregou);
                        updateStmt.setInt(2, res.getInt(1));
                        updateStmt.addBatch();
                        // Statements of a batch that fails and were not written are taken off the
                        // counters again.
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        // A new row takes recnum from the file along with the key and entregou.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, codigo_escola);
                        insertStmt.setInt(4, ano);
                        insertStmt.setInt(5, codigo_documento);
                        insertStmt.setString(6, entregou);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // The pre-increment counts this line's statement before the check, so the
                    // 118th queued statement triggers the flush. Lines skipped by mesmaLinha never
                    // reach here.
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
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("DocsAlun(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // This catch covers the lookup, the column reads and addBatch for this one
                    // line. The loop then moves on to the next line, and falhou keeps the file.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }


            }

            // Runs whatever was queued after the last flush. If that flush came exactly at the
            // last line, count is 0 and nothing runs.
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
                    // The totals are logged here only when the final insert batch succeeds.
                    logger.info("DocsAlun(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (SQLException | IOException ex) {
            // Reached when the file cannot be opened or read, or when the connection or a
            // statement cannot be prepared. By then, the try-with-resources has closed whatever
            // had been opened.
            logger.error("Erro durante a operação de salvarDocsAlun: ", ex);
            falhou = true;
        } finally {
            // After an error the file is kept, so a failed import can be repeated from the same
            // file.
            File fileTxt = new File(FILENAME);
            // If delete returns false, the file stays in place and nothing is logged.
            if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());

            linha = null;
            campos = null;
            // Logged even after a failure, so these figures show what was queued, minus what
            // naoGravadas returned.
            logger.info("{} Registro(s) cadastrado(s)",novos);
            logger.info("{} Registro(s) atualizado(s)",atualizados);
            logger.info("Finalizando salvarDocsAlun");
        }
    }


    /**
     * Deletes the rows matching each line's first four fields. A short or non-numeric line is
     * logged and skipped.
     */
    public void deletarDocsAlun(String FILENAME) throws IOException {

        // excluido counts lines whose DELETE ran, not rows removed: one DELETE removes every row
        // with the four key values but adds only 1.
        int matricula, codigo_escola, ano, codigo_documento, excluido = 0;
        // This starts false, unlike in salvarDocsAlun. An IOException from the reader is not
        // caught here and leaves the method before the file delete, so only a caught SQLException
        // needs to set it.
        boolean falhou = false;
        ResultSet res;
        Statement stm;
        String[] campos = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection();) {
                // One Statement serves every lookup. Under JDBC, each executeQuery closes the
                // ResultSet of the one before.
                stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    try {
                        // Only the first four fields are read, so a line needs at least four, and
                        // anything after them is ignored.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        matricula = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        codigo_documento = Integer.parseInt(campos[3]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    String cmd = "SELECT id from docsalun WHERE  matricula = " + matricula + " AND codigo_escola = " + codigo_escola + " and ano =" + ano + " and codigo_documento = " + codigo_documento;
                    System.out.println(cmd);
                    // An SQLException from this lookup is caught outside the loop, so it stops the
                    // remaining lines and keeps the file.
                    res = stm.executeQuery(cmd);
                    System.out.println("Entrou:" + res);
                    // The lookup only decides whether a DELETE is issued. The id it returns is not
                    // used.
                    if (res.next()) {
                        String queryDelete = "DELETE from docsalun WHERE  matricula = " + matricula + " AND codigo_escola = " + codigo_escola + " and ano =" + ano + " and codigo_documento = " + codigo_documento;
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            excluido++;
                            logger.info("DocsAlun excluída: {}", excluido);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed DELETE keeps the file, but processing goes on with the next
                            // line.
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
        logger.info("{} Registro(s) excluído(s)", excluido);
    }
    /**
     * Only logs. Each method opens and closes its own reader and connection, so this object holds
     * nothing to release.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em DocsAlun.");
    }
}
