/*
 * Loads and removes rows of the vtbqdisc table from text files whose lines hold fields separated
 * by the literal "},{". Both methods read the file as ISO-8859-1 and parse each line into the
 * instance fields. They then look up the row id by the seven-column key cod_vtb, fase, prova,
 * ordem, codigo_escola, ano and cod_disciplina, and queue writes in JDBC batches that are sent
 * every 118 statements and once more at the end. salvarVtbQDisc updates a found row or inserts a
 * new one, while deletarVtbQDisc deletes a found row. A flag records connection, read, lookup and
 * batch failures, and the input file is deleted only when none happened.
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

/**
 * Each method opens and closes its own reader, connection and statements, so the instance keeps
 * only the parsed fields between lines.
 */
public class VtbQDisc implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(VtbQDisc.class);

    /**
     * Scratch state for the line being processed: each loop pass overwrites these fields before
     * they are used, and both methods share them, so they carry no meaning between calls.
     */
    private int recnum;
    /**
     * Parsed with new BigDecimal, so decimal text such as 12.50 is accepted, and bad text throws
     * NumberFormatException, which the per-line catch treats like any other bad field.
     */
    private BigDecimal cod_vtb;
    private int fase;
    private int prova;
    private int ordem;
    private int codigo_escola;
    private int ano;
    private int cod_disciplina;
    /**
     * Taken as the raw text between two separators, with no trimming or parsing, so it can hold
     * anything except the separator itself.
     */
    private String descricao;
    private int coluna_inicial;
    private int coluna_final;

    /**
     * Each line needs at least eleven fields in the order parsed below; extra fields are ignored.
     * A line that fails to parse or to run its SQL is logged and skipped, and the rest of the file
     * still loads. The file is deleted at the end unless the connection, a read, a lookup or a
     * batch failed.
     */
    public void salvarVtbQDisc(String FILENAME) throws IOException {
        logger.info("Iniciando salvarVtbQDisc");

        // atualizados and novos count statements queued, not rows confirmed, so they also include
        // writes whose batch later failed.
        int atualizados = 0;
        int novos = 0;
        // Number of updates plus inserts added since the last flush; every addBatch is followed by
        // ++count, so zero means both batches are empty.
        int count = 0;
        final int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys queued for insert but not yet sent; cleared on every flush because each flush sends
        // or drops all of them.
        Set<String> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        // The resources close in reverse order when the try ends, statements first, then the
        // connection, then the reader, whatever happened inside.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbqdisc WHERE cod_vtb=? AND fase=? AND prova=? AND ordem=? AND codigo_escola=? AND ano=? AND cod_disciplina=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbqdisc SET recnum=?, descricao=?, coluna_inicial=?, coluna_final=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbqdisc (recnum, cod_vtb, fase, prova, ordem, codigo_escola, ano, cod_disciplina, descricao, coluna_inicial, coluna_final) VALUES (?,?,?,?,?,?,?,?,?,?, ?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Example: "7},{3.5},{1" splits into ["7","3.5","1"]; the -1 limit keeps
                    // trailing empty fields, so a line ending in "},{" still yields a last, empty
                    // field.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // A line with fewer than eleven pieces throws ArrayIndexOutOfBoundsException
                    // at the first missing index and is skipped by the catch below.
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                    ordem = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    descricao = campos[i++];
                    coluna_inicial = Integer.parseInt(campos[i++]);
                    coluna_final = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // The lookup runs at once while writes wait in the batch, so the pending batches are
                // sent first when the key is already queued for insert.
                String chave = cod_vtb + "|" + fase + "|" + prova + "|" + ordem + "|" + codigo_escola + "|" + ano + "|" + cod_disciplina;
                // Example: a line queues key K for insert at count 5; a later line with key K
                // first sends both batches, so the select finds the new row and queues an update
                // rather than a second insert.
                if (pendentes.contains(chave)) {
                    try {
                        // Updates are sent before inserts here and in every flush, each in its own
                        // try, so a failing update batch does not stop the insert batch from being
                        // sent.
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
                    pendentes.clear();
                    // Both batches are empty after the flush, so the counter restarts from zero.
                    count = 0;
                }
                // These setters sit outside the inner try, so an SQLException here reaches the
                // outer catch and ends the whole run, not just this line.
                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setInt(2, fase);
                selectStmt.setInt(3, prova);
                selectStmt.setInt(4, ordem);
                selectStmt.setInt(5, codigo_escola);
                selectStmt.setInt(6, ano);
                selectStmt.setInt(7, cod_disciplina);

                try {
                    res = selectStmt.executeQuery();
                    // Only the first matching row is used; its id, read as an int, is the update
                    // target.
                    if (res.next()) {
                        int i = 1;
                        // The key columns are not rewritten because they already match; only
                        // recnum, descricao and the two column bounds change.
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, descricao);
                        updateStmt.setInt(i++, coluna_inicial);
                        updateStmt.setInt(i++, coluna_final);
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setBigDecimal(i++, cod_vtb);
                        insertStmt.setInt(i++, fase);
                        insertStmt.setInt(i++, prova);
                        insertStmt.setInt(i++, ordem);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setString(i++, descricao);
                        insertStmt.setInt(i++, coluna_inicial);
                        insertStmt.setInt(i++, coluna_final);
                        insertStmt.addBatch();
                        // Only inserts are tracked, since a repeated key that took the update
                        // branch already has its row in the table.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Updates and inserts share one counter, so a flush happens after 118 queued
                    // statements of either kind, for example 100 updates and 18 inserts.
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
                        logger.info("VtbQDisc(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closed on every pass so cursors do not pile up across the loop.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executa qualquer batch remanescente
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The summary is logged only when the final insert batch succeeds.
                    logger.info("VtbQDisc(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Reached when opening fails, when readLine fails or when a parameter setter fails;
            // the loop stops and statements still queued are closed without being executed.
            logger.error("Erro durante a operação de salvarVtbQDisc: ", ex);
            falhou = true;
        } finally {
            // res was already closed inside the loop, and JDBC makes a second close a no-op.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Runs after every outcome, but the file is kept when the connection, a read, a lookup
            // or a batch failed, so it can be reprocessed. A failed delete logs nothing.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbQDisc");
        }
    }

    /**
     * Removes the row matching each line's key. Only the first eight fields are parsed, and recnum
     * must still be a valid integer even though the lookup does not use it. The file is kept when
     * the connection, a read, a lookup or a batch fails.
     */
    public void deletarVtbQDisc(String FILENAME) throws IOException {
        // Here count tracks queued deletes only, since a line with no matching row adds nothing.
        final int batchsize = 118;
        int excluido = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbqdisc WHERE cod_vtb=? AND fase=? AND prova=? AND ordem=? AND codigo_escola=? AND ano=? AND cod_disciplina=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbqdisc WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;

                    // Parsing da linha de dados
                    recnum = Integer.parseInt(campos[i++]);
                    // Parsing stops after cod_disciplina, so any later fields, even malformed
                    // ones, do not affect the line.
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                    ordem = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Preparar a consulta de seleção
                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setInt(2, fase);
                selectStmt.setInt(3, prova);
                selectStmt.setInt(4, ordem);
                selectStmt.setInt(5, codigo_escola);
                selectStmt.setInt(6, ano);
                selectStmt.setInt(7, cod_disciplina);

                try {
                    res = selectStmt.executeQuery();
                    // A line whose key matches no row is skipped without a log, and only the first
                    // matching id is deleted.
                    if (res.next()) {
                        int i = 1;
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        // A key repeated before the next flush selects the same id again, so it is
                        // queued and counted twice.
                        excluido++;
                        count++;
                    }

                    // Tested on every line, including misses, but count changes only on a match,
                    // so the batch is sent at exactly 118 queued deletes.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbQDisc(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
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

            // Executa qualquer batch remanescente
            if (count > 0) {
                // Sends the final batch of fewer than 118 deletes, and the total is logged only
                // when it succeeds.
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbQDisc(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // A read or SQL error lands here and keeps the file.
            logger.error("Erro durante a operação de deleteVtbQDisc: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Unparseable or unmatched lines do not block deletion; only connection, read, lookup
            // and batch failures keep the file.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            // Counts deletes that were queued, including any in a batch that later failed.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbQDisc");
        }
    }

    /**
     * Only logs; every reader, connection and statement is closed by the try-with-resources in the
     * method that opened it.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em VtbQDisc.");
    }
}
