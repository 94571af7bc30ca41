/*
 * Keeps the avaliar table in step with text files of five integers per line, keyed by school, year
 * and series range. salvarAvaliar looks up each key and queues an update of the found row or an
 * insert, while deletarAvaliar looks up the same key and queues a delete of the found row. Each
 * method opens its own reader, connection and prepared statements and keeps a line counter; saving
 * also keeps a set of keys queued for insert. Queued commands run in groups of BATCH_SIZE, and
 * either method removes the input file only if no failure was flagged; close() holds nothing.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Loads and removes avaliar rows (series ranges of a school and year) from text files of
 * "},{"-separated fields read as ISO-8859-1, keyed by codigo_escola, ano, serie_inicial,
 * serie_final. Each call opens and closes its own connection, so close() only logs.
 */
public class Avaliar implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Avaliar.class);
    /**
     * In salvarAvaliar it counts lines queued on both statements together; in deletarAvaliar it
     * counts only lines that found a row.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Line: recnum},{codigo_escola},{ano},{serie_inicial},{serie_final. The row of the key is
     * updated by id, or the line is inserted, in batches of BATCH_SIZE. The file is deleted at the
     * end unless a lookup, a batch, the connection or the read failed.
     */
    public void salvarAvaliar(String FILENAME) {
        logger.info("Iniciando salvarAvaliar");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Composite keys of the rows queued for insert since the last flush, cleared after each
        // flush.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM avaliar WHERE codigo_escola=? AND ano=? AND serie_inicial=? AND serie_final=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE avaliar SET recnum=?, codigo_escola=?, ano=?, serie_inicial=?, serie_final=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO avaliar (recnum, codigo_escola, ano, serie_inicial, serie_final) VALUES (?,?,?,?,?)")) {
            // From here only a thrown exception or a false return from JdbcUtil.executeBatch sets
            // the flag, and |= keeps it set once raised.
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, codigo_escola, ano, serie_inicial, serie_final;
                try {
                    // Pattern.quote makes the braces literal; a line with fewer than five fields
                    // throws here, and fields past the fifth are ignored.
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    serie_inicial = Integer.parseInt(campos[i++]);
                    serie_final = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The line is logged and skipped without flagging failure, so malformed lines
                    // do not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    // Example: school 12, year 3, series 1 to 5 give "12,3,1,5"; ints contain no
                    // comma, so distinct keys give distinct strings.
                    String chave = codigo_escola + "," + ano + "," + serie_inicial + "," + serie_final;
                    // Example: two lines with key 12,3,1,5 absent from the table: the first queues
                    // an insert, and the second flushes with count 1 and, after the clear, its
                    // lookup returns the new id and it queues an update.
                    if (pendentes.contains(chave)) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "avaliar", "avaliar", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "avaliar", "avaliar", count);
                        count = 0;
                        pendentes.clear();
                    }
                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setInt(2, ano);
                    selectStmt.setInt(3, serie_inicial);
                    selectStmt.setInt(4, serie_final);
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // The update sets the insert's columns in the same order, then WHERE id=?.
                        PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                        int i = 1;
                        stmt.setInt(i++, recnum);
                        stmt.setInt(i++, codigo_escola);
                        stmt.setInt(i++, ano);
                        stmt.setInt(i++, serie_inicial);
                        stmt.setInt(i++, serie_final);
                        if (stmt == updateStmt) {
                            // Only the first row returned by the lookup is updated when several
                            // rows share the key.
                            stmt.setInt(i, res.getInt(1));
                            atualizados++;
                        } else {
                            pendentes.add(chave);
                            novos++;
                        }
                        stmt.addBatch();
                    }
                    // Queued inserts are not seen by the lookup, so a key already queued for insert
                    // flushes the batches before its lookup.
                    if (++count == BATCH_SIZE) {
                        // count is the total number of lines queued, not the size of either batch;
                        // for example, 300 lines flush at 118 and 236 and leave 64 for the final
                        // flush.
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "avaliar", "avaliar", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "avaliar", "avaliar", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("Avaliar(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // An error here loses only this line; if raised before addBatch, it leaves the
                    // line unqueued and uncounted.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // The remainder must run before the try block closes the statements, since closing
            // does not execute queued commands.
            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(updateStmt, "avaliar", "avaliar", count);
                falhou |= !JdbcUtil.executeBatch(insertStmt, "avaliar", "avaliar", count);
                logger.info("Avaliar(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarAvaliar: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            // File.delete returning false leaves the file in place without any log line.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // Totals are lines queued, logged even when a batch failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAvaliar");
        }
    }

    /**
     * Line: recnum},{codigo_escola},{ano},{serie_inicial},{serie_final. recnum is only validated;
     * the first row of the key is deleted by id, in batches. The file is deleted at the end
     * unless a lookup, a batch, the connection or the read failed.
     */
    public void deletarAvaliar(String FILENAME) {
        logger.info("Iniciando deletarAvaliar");
        int excluido = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM avaliar WHERE codigo_escola=? AND ano=? AND serie_inicial=? AND serie_final=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM avaliar WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int codigo_escola, ano, serie_inicial, serie_final;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    // A non-numeric recnum still rejects the line, though its value is never used.
                    Integer.parseInt(campos[0]); // recnum: apenas validado
                    int i = 1;
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    serie_inicial = Integer.parseInt(campos[i++]);
                    serie_final = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setInt(2, ano);
                    selectStmt.setInt(3, serie_inicial);
                    selectStmt.setInt(4, serie_final);
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // Only the first matching row is deleted per line, and a key with no row
                        // is neither counted nor logged. Two identical lines in one batch both
                        // find the same id, since the delete has not run yet.
                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1));
                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }
                    }
                    // Example: 300 lines of which 200 match flush once at the 118th match and
                    // leave 82 for the final flush; count grows by at most one per line, so
                    // equality is enough.
                    if (count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(deleteStmt, "avaliar", "avaliar", count);
                        count = 0;
                        logger.info("Avaliar(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    // The line is dropped and the flag keeps the input file on disk.
                    falhou = true;
                }
            }

            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(deleteStmt, "avaliar", "avaliar", count);
                logger.info("Avaliar(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deletarAvaliar: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // Counts deletes queued, not rows the batches reported removed.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarAvaliar");
        }
    }

    @Override
    public void close() {
        // No field holds a resource; every connection closes within its own method.
        logger.info("Recursos liberados em Avaliar.");
    }
}
