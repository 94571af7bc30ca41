/*
 * Both public methods turn one text file into changes to the discs table and share only the static
 * logger and batch size, so they can be called in any order. Each opens the reader, a pooled
 * connection and its prepared statements together, parses each line into typed values and looks
 * the row up by its three-part key. It then queues the change on a batched statement that is sent
 * every BATCH_SIZE entries and once more after the loop. A single failure flag, raised by any SQL
 * error or failed batch, decides in the finally block whether the input file is removed.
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
 * Loads and removes discs rows (disciplines of a school and year) from text files of
 * "},{"-separated fields read as ISO-8859-1, keyed by codigo_escola, ano, cod_disciplina. Each call
 * opens and closes its own connection, so close() only logs.
 */
public class Discs implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Discs.class);
    /**
     * Upper bound on queued changes per flush; with 250 valid lines in the save, batches run after
     * the 118th and 236th lines and the last 14 go in the flush after the loop.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Line:
     * recnum},{codigo_escola},{ano},{cod_disciplina},{grau_serie},{ordem_avaliacao},{reprova},{peso_componente},{pertence_elenco},{base_componente},{tem_componentes.
     * The row of the key is updated by id, or the line is inserted, in batches of BATCH_SIZE. The
     * file is deleted at the end unless opening, reading, a lookup or a batch failed.
     */
    public void salvarDisciplinas(String FILENAME) {
        logger.info("Iniciando salvarDisciplinas");
        int atualizados = 0;
        int novos = 0;
        // Holds "codigo_escola|ano|cod_disciplina" for each row queued for insert since the last
        // flush; it is cleared every time count returns to zero.
        Set<String> pendentes = new HashSet<>();
        int count = 0;
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        // Resources close in reverse order, statements first and the reader last, even when the
        // body throws; an exception while any of them opens goes to the outer catch.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM discs WHERE codigo_escola=? AND ano=? AND cod_disciplina=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE discs SET recnum=?, codigo_escola=?, ano=?, cod_disciplina=?, grau_serie=?, ordem_avaliacao=?, reprova=?, peso_componente=?, pertence_elenco=?, base_componente=?, tem_componentes=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO discs (recnum, codigo_escola, ano, cod_disciplina, grau_serie, ordem_avaliacao, reprova, peso_componente, pertence_elenco, base_componente, tem_componentes) VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
            falhou = false;

            String linha;
            // Each line is handled on its own: a malformed line is skipped, and a failed SQL step
            // marks the run failed, but reading goes on to the end of the file either way.
            while ((linha = reader.readLine()) != null) {
                int recnum, codigo_escola, ano, cod_disciplina, grau_serie, ordem_avaliacao;
                String reprova, pertence_elenco, tem_componentes;
                BigDecimal peso_componente, base_componente;
                try {
                    // The limit of -1 keeps trailing empty fields, so
                    // "1},{2},{3},{4},{5},{6},{S},{1.0},{N},{2},{" yields 11 fields with an empty
                    // tem_componentes instead of 10; fields after the eleventh are ignored.
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    ordem_avaliacao = Integer.parseInt(campos[i++]);
                    // Text fields are kept exactly as read, padding included, and may be empty;
                    // only the numeric fields can reject a line.
                    reprova = campos[i++];
                    // BigDecimal throws NumberFormatException on an empty or malformed value such
                    // as "1,5", so the line is logged and skipped with nothing queued.
                    peso_componente = new BigDecimal(campos[i++]);
                    pertence_elenco = campos[i++];
                    base_componente = new BigDecimal(campos[i++]);
                    tem_componentes = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setInt(2, ano);
                    selectStmt.setInt(3, cod_disciplina);
                    // An int's text cannot contain "|", so distinct keys never collide; school 10,
                    // year 3, discipline 7 give "10|3|7".
                    String chave = codigo_escola + "|" + ano + "|" + cod_disciplina;
                    // Example: line A with key 10|3|7 has no row, so its insert is queued and the
                    // key recorded; when line B repeats 10|3|7 before a flush, both batches run
                    // here, the select then finds A's row and B becomes an update.
                    if (count > 0 && pendentes.contains(chave)) {
                        // Updates are sent before inserts on every flush, and both calls receive
                        // the same count, the total queued across both statements.
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "discs", "discs", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "discs", "discs", count);
                        count = 0;
                        pendentes.clear();
                    }
                    // The lookup runs only after any early flush above, so it sees rows that flush
                    // just inserted.
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // The update sets the insert's columns in the same order, then WHERE id=?.
                        PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                        int i = 1;
                        stmt.setInt(i++, recnum);
                        stmt.setInt(i++, codigo_escola);
                        stmt.setInt(i++, ano);
                        stmt.setInt(i++, cod_disciplina);
                        stmt.setInt(i++, grau_serie);
                        stmt.setInt(i++, ordem_avaliacao);
                        stmt.setString(i++, reprova);
                        stmt.setBigDecimal(i++, peso_componente);
                        stmt.setString(i++, pertence_elenco);
                        stmt.setBigDecimal(i++, base_componente);
                        stmt.setString(i++, tem_componentes);
                        if (stmt == updateStmt) {
                            // The id fills the twelfth placeholder; if the key matches several
                            // rows, only the first one returned is updated.
                            stmt.setInt(i, res.getInt(1));
                            atualizados++;
                        } else {
                            pendentes.add(chave);
                            novos++;
                        }
                        // Every placeholder is set again for each line before addBatch, so no
                        // value carries over from the previous line.
                        stmt.addBatch();
                    }
                    // Queued inserts are not seen by the lookup, so a key repeated before a flush
                    // flushes the pending batches first.
                    if (++count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "discs", "discs", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "discs", "discs", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("Discs(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // The flag is never cleared again, so a single failed line keeps the file for
                    // the whole run while later lines are still processed.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Entries queued since the last flush, fewer than BATCH_SIZE, are sent here; an empty
            // file leaves count at 0, sends nothing and is still deleted because nothing failed.
            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(updateStmt, "discs", "discs", count);
                falhou |= !JdbcUtil.executeBatch(insertStmt, "discs", "discs", count);
                logger.info("Discs(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarDisciplinas: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            // delete() is tried only when no step failed, and a false return is silent, leaving
            // the file in place; the counts below are logged in every case and count rows queued,
            // whether or not their batch later succeeded.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarDisciplinas");
        }
    }

    /**
     * Line: recnum},{codigo_escola},{ano},{cod_disciplina. recnum is only validated; the first row
     * of the key is deleted by id, in batches. The file is deleted at the end unless opening,
     * reading, a lookup or a batch failed.
     */
    public void deletarDisciplinas(String FILENAME) {
        logger.info("Iniciando deletarDisciplinas");
        int excluido = 0;
        int count = 0;
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM discs WHERE codigo_escola=? AND ano=? AND cod_disciplina=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM discs WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int codigo_escola, ano, cod_disciplina;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    // A non-numeric first field still throws and skips the line; fields after the
                    // fourth are ignored.
                    Integer.parseInt(campos[0]); // recnum: apenas validado
                    int i = 1;
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setInt(2, ano);
                    selectStmt.setInt(3, cod_disciplina);
                    // Deletes are queued by id, so each line needs its own lookup; a key with no
                    // row queues nothing and is not counted.
                    try (ResultSet res = selectStmt.executeQuery()) {
                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1));
                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }
                    }
                    // count grows only on a match and by at most one per line, so it measures
                    // queued deletes rather than lines read, and the equality test cannot pass
                    // BATCH_SIZE unnoticed.
                    if (count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(deleteStmt, "discs", "discs", count);
                        count = 0;
                        logger.info("Discs(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Deletes still queued after the last full batch are sent here; excluido includes rows
            // whose batch later failed.
            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(deleteStmt, "discs", "discs", count);
                logger.info("Discs(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deletarDisciplinas: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarDisciplinas");
        }
    }

    /**
     * No resource is held between calls, so closing only logs; implementing AutoCloseable lets
     * callers wrap the object in try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Discs.");
    }
}
