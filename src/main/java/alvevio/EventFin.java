/*
 * Both public methods turn one text file into changes to the eventfin table and share only the
 * static logger and batch size. Each line is parsed into ints and strings, the row is looked up by
 * its five-part key, and the change is queued on a batched statement. Those statements are sent
 * every BATCH_SIZE entries and once more after the loop. Each method keeps a set of keys queued
 * since the last flush and sends its batches early when a key repeats, so that key's lookup runs
 * only after the earlier change has been sent. A single failure flag decides in the finally block
 * whether the input file is deleted.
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

/**
 * Loads and removes eventfin rows (the instalments of a student's event) from text files of
 * "},{"-separated fields read as ISO-8859-1, keyed by matricula, codigo_escola, ano, codigo_evento,
 * prestacao. Each call opens and closes its own connection, so close() only logs.
 */
public class EventFin implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(EventFin.class);
    /**
     * Limit on queued changes per flush; with 300 valid save lines, batches run after the 118th
     * and 236th lines and the last 64 go in the flush after the loop.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Line:
     * recnum},{matricula},{codigo_escola},{ano},{codigo_evento},{prestacao},{data_vencimento},{situacao},{codigo_reducao.
     * The row of the key is updated by id, or the line is inserted, in batches of BATCH_SIZE. The
     * file is deleted at the end unless the file, the connection, a line's SQL or a batch
     * failed.
     */
    public void salvarEventFin(String FILENAME) {
        logger.info("Iniciando salvarEventFin");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Holds "matricula|codigo_escola|ano|codigo_evento|prestacao" for each line queued for
        // insert since the last flush; it is emptied whenever count returns to zero.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // If any of these fails to open, the ones already opened are closed and the exception goes
        // to the outer catch with the flag still set.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM eventfin WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE eventfin SET recnum=?, matricula=?, codigo_escola=?, ano=?, codigo_evento=?, prestacao=?, data_vencimento=?, situacao=?, codigo_reducao=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO eventfin (recnum, matricula, codigo_escola, ano, codigo_evento, prestacao, data_vencimento, situacao, codigo_reducao) VALUES (?,?,?,?,?,?,?,?,?)")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, matricula, codigo_escola, ano, codigo_evento, prestacao, codigo_reducao;
                String data_vencimento, situacao;
                try {
                    // The limit of -1 keeps a trailing empty field as its own entry, and fields
                    // after the ninth are ignored.
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    codigo_evento = Integer.parseInt(campos[i++]);
                    prestacao = Integer.parseInt(campos[i++]);
                    // data_vencimento and situacao are kept as raw text, padding included; the
                    // date is checked for its empty forms only when it is bound below.
                    data_vencimento = campos[i++];
                    situacao = campos[i++];
                    // codigo_reducao must be numeric, so a line ending in "},{" has an empty last
                    // field, throws NumberFormatException here and is skipped.
                    codigo_reducao = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    selectStmt.setInt(3, ano);
                    selectStmt.setInt(4, codigo_evento);
                    selectStmt.setInt(5, prestacao);
                    // Matricula 42, school 10, year 3, event 5, instalment 2 give "42|10|3|5|2";
                    // an int's text cannot contain "|", so keys stay distinct.
                    String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + codigo_evento + "|" + prestacao;
                    // The set is emptied at every reset of count, so a hit means that key's insert
                    // is still queued; sending both batches lets the select below find the new
                    // row, and the repeated line becomes an update.
                    if (pendentes.contains(chave)) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "eventfin", "eventfin", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "eventfin", "eventfin", count);
                        count = 0;
                        pendentes.clear();
                    }
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // The update sets the insert's columns in the same order, then WHERE id=?.
                        PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                        int i = 1;
                        stmt.setInt(i++, recnum);
                        stmt.setInt(i++, matricula);
                        stmt.setInt(i++, codigo_escola);
                        stmt.setInt(i++, ano);
                        stmt.setInt(i++, codigo_evento);
                        stmt.setInt(i++, prestacao);
                        // Ten spaces, "null" or an empty field become SQL NULL; any other text goes
                        // as a string.
                        if (data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty()) {
                            stmt.setNull(i++, Types.DATE);
                        } else {
                            // The checks above are exact matches, so "NULL" in capitals or a
                            // shorter run of spaces is bound here as text.
                            stmt.setString(i++, data_vencimento);
                        }
                        stmt.setString(i++, situacao);
                        stmt.setInt(i++, codigo_reducao);
                        if (stmt == updateStmt) {
                            // The id fills the tenth placeholder after the nine shared columns; if
                            // the key matches several rows, only the first one returned is
                            // updated.
                            stmt.setInt(i, res.getInt(1));
                            atualizados++;
                        } else {
                            // Only inserts are recorded, since an update targets a row the lookup
                            // can already see.
                            pendentes.add(chave);
                            novos++;
                        }
                        stmt.addBatch();
                    }
                    // Queued inserts are not seen by the lookup, so a key repeated before a flush
                    // flushes the pending batches first.
                    if (++count == BATCH_SIZE) {
                        // Updates are sent before inserts on every flush, and both calls receive
                        // the total count queued across the two statements.
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "eventfin", "eventfin", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "eventfin", "eventfin", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("EventFin(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // The flag is never cleared again, so one failed line keeps the file even
                    // though later lines are still processed.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // An empty file leaves count at 0, so nothing is sent here and the file is deleted
            // because no step failed.
            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(updateStmt, "eventfin", "eventfin", count);
                falhou |= !JdbcUtil.executeBatch(insertStmt, "eventfin", "eventfin", count);
                logger.info("EventFin(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarEventFin: ", ex);
            falhou = true;
        } finally {
            // The file is removed only when no step failed and delete() returns true; the logged
            // counts are rows queued, including any in a batch that failed.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventFin");
        }
    }

    /**
     * Line: recnum},{matricula},{codigo_escola},{ano},{codigo_evento},{prestacao. recnum is only
     * validated; the first row of the key is deleted by id, in batches. The file is deleted at the
     * end unless the file, the connection, a line's SQL or a batch failed.
     */
    public void deletarEventFin(String FILENAME) {
        logger.info("Iniciando deletarEventFin");
        int excluido = 0;
        int count = 0;
        // Keys whose delete is queued since the last flush; emptied every time count returns to
        // zero.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM eventfin WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM eventfin WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int matricula, codigo_escola, ano, codigo_evento, prestacao;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    // The first field must still parse as an int or the line is skipped; fields
                    // after the sixth are ignored.
                    Integer.parseInt(campos[0]); // recnum: apenas validado
                    int i = 1;
                    matricula = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    codigo_evento = Integer.parseInt(campos[i++]);
                    prestacao = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    selectStmt.setInt(3, ano);
                    selectStmt.setInt(4, codigo_evento);
                    selectStmt.setInt(5, prestacao);
                    // Queued deletes are not seen by the lookup, so a key repeated before a flush
                    // flushes the pending deletes first.
                    String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + codigo_evento + "|" + prestacao;
                    // After this flush the select below no longer finds the deleted row, so the
                    // repeated key queues nothing and is not counted twice.
                    if (pendentes.contains(chave)) {
                        falhou |= !JdbcUtil.executeBatch(deleteStmt, "eventfin", "eventfin", count);
                        count = 0;
                        pendentes.clear();
                    }
                    try (ResultSet res = selectStmt.executeQuery()) {
                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1));
                            deleteStmt.addBatch();
                            // Only matched keys enter the set; a key with no row is looked up
                            // afresh each time it appears.
                            pendentes.add(chave);
                            excluido++;
                            count++;
                        }
                    }
                    // count grows only on a match, by at most one per line, so the limit counts
                    // queued deletes rather than lines read.
                    if (count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(deleteStmt, "eventfin", "eventfin", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("EventFin(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Deletes still queued after the last full batch are sent here; excluido counts every
            // queued delete, sent or not.
            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(deleteStmt, "eventfin", "eventfin", count);
                logger.info("EventFin(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deletarEventFin: ", ex);
            falhou = true;
        } finally {
            // A false return from delete() is silent and leaves the file in place.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarEventFin");
        }
    }

    /**
     * Nothing is held between calls, so closing only logs; implementing AutoCloseable lets callers
     * use the object in try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventFin.");
    }
}
