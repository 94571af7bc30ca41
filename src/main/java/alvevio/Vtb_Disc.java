/*
 * Reads a text file of vtb_disc records, thirteen "},{"-separated fields per line, and mirrors
 * them into the vtb_disc table using a connection from ConexaoPropertiesHikari. salvarVtb_Disc
 * parses each line into the instance fields and selects the row's id by cod_vtb, fase, prova and
 * questao. It queues an UPDATE for a found id or an INSERT otherwise, and sends both batches every
 * 118 queued rows, on a repeated pending key and at end of file. deletarVtb_Disc looks up the same
 * key and queues a DELETE by id. Each method deletes the input file at its end only when its
 * falhou flag stayed false.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Loads and removes rows of vtb_disc from files in the "},{" format, identifying a row by cod_vtb,
 * fase, prova and questao. Parsed values live in instance fields, so an instance must run only
 * one of these methods at a time.
 */
public class Vtb_Disc implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Vtb_Disc.class);
    /**
     * Values of the current line, overwritten on every line; cod_vtb, fase, prova and questao form
     * the lookup key, and the remaining fields are stored as read.
     */
    private int recnum;
    private BigDecimal cod_vtb;
    private String fase;
    private int prova;
    private int questao;
    private String assunto;
    private int codigo_escola;
    private int ano;
    private int cod_disciplina;
    private String etapa;
    private int coluna_sge;
    private int qst_disciplina;
    private int qst_assunto;

    /**
     * Upserts one vtb_disc row per line of thirteen fields. IO errors, including a missing file,
     * are logged here and not rethrown, and the file is deleted unless the connection, a read, a
     * lookup or a batch failed.
     */
    public void salvarVtb_Disc(String FILENAME) throws IOException {

        logger.info("Iniciando salvarVtb_Disc");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // A send happens whenever count reaches this, counting updates and inserts together; 300
        // lines with no repeated key are sent as 118, 118 and 64.
        int batchsize = 118; // Tamanho do lote
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys queued for insert since the last send. Only inserts are tracked, because rows that
        // an update targets already exist and the select below can see them.
        Set<String> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(FILENAME),
                        java.nio.charset.StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtb_disc WHERE cod_vtb=? AND fase=? AND prova=? AND questao=?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtb_disc SET recnum=?, fase=?, prova=?, questao=?, assunto=?, codigo_escola=?, ano=?, cod_disciplina=?, etapa=?, coluna_sge=?, qst_disciplina=?, qst_assunto=? WHERE id=?"); PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtb_disc (recnum, cod_vtb, fase, prova, questao, assunto, codigo_escola, ano, cod_disciplina, etapa, coluna_sge, qst_disciplina, qst_assunto) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?)")) {
            // falhou becomes false only once the file, the connection and the three statements are
            // open. A line skipped for bad format never sets it back to true, so such a line does
            // not keep the file.
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote takes "},{" literally, and limit -1 keeps empty trailing
                    // fields, so a line needs at least thirteen fields.
                    // "1},{500},{A},{2},{15},{Geo},{10},{9},{4},{E},{3},{1},{1" gives thirteen
                    // fields; without the last "},{1", reading qst_assunto throws
                    // ArrayIndexOutOfBoundsException and the line is skipped. Extra fields are
                    // ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // Nine numeric fields go through Integer.parseInt, which rejects surrounding
                    // spaces and values beyond int range, and cod_vtb goes through new BigDecimal;
                    // any NumberFormatException causes the line to be skipped.
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = campos[i++];
                    prova = Integer.parseInt(campos[i++]);
                    questao = Integer.parseInt(campos[i++]);
                    assunto = campos[i++];
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    etapa = campos[i++];
                    coluna_sge = Integer.parseInt(campos[i++]);
                    qst_disciplina = Integer.parseInt(campos[i++]);
                    qst_assunto = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima linha
                }

                // A row is one question: cod_vtb, fase, prova and questao. Within one unflushed
                // batch the select cannot see pending inserts, so a key already queued for insert
                // sends the pending batches first.
                String chave = cod_vtb + "|" + fase + "|" + prova + "|" + questao;
                if (pendentes.contains(chave)) {
                    try {
                        // Failures here only log and set falhou; atualizados and novos stay as
                        // they were, still counting the rows that had been queued.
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
                    // count restarts at 0, so the next size-triggered send comes 118 queued rows
                    // later. The select then sees the freshly inserted row and this line becomes
                    // an update, so two lines with the same new key yield one insert and one
                    // update.
                    count = 0;
                }
                // These setters sit outside the per-line try, so a SQLException from them goes to
                // the outer catch and stops processing of the whole file.
                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setString(2, fase); selectStmt.setInt(3, prova); selectStmt.setInt(4, questao);

                try {
                    // res is replaced for each line and closed in the finally below before the
                    // next query runs.
                    res = selectStmt.executeQuery();
                    // Only the first row returned for this key is updated.
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        // fase, prova and questao are written back with the same values the row
                        // was just found by, so they do not change; cod_vtb is not in the SET
                        // list.
                        updateStmt.setString(i++, fase);
                        updateStmt.setInt(i++, prova);
                        updateStmt.setInt(i++, questao);
                        updateStmt.setString(i++, assunto);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ano);
                        updateStmt.setInt(i++, cod_disciplina);
                        updateStmt.setString(i++, etapa);
                        updateStmt.setInt(i++, coluna_sge);
                        updateStmt.setInt(i++, qst_disciplina);
                        updateStmt.setInt(i++, qst_assunto);
                        // The id is read with getInt and bound to the thirteenth parameter, WHERE
                        // id=?.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setBigDecimal(i++, cod_vtb);
                        insertStmt.setString(i++, fase);
                        insertStmt.setInt(i++, prova);
                        insertStmt.setInt(i++, questao);
                        insertStmt.setString(i++, assunto);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setString(i++, etapa);
                        insertStmt.setInt(i++, coluna_sge);
                        insertStmt.setInt(i++, qst_disciplina);
                        insertStmt.setInt(i++, qst_assunto);
                        insertStmt.addBatch();
                        // A key is added only here, and never one already present, because a
                        // repeated key has already triggered a send and a clear above; so the size
                        // matches the number of queued inserts.
                        pendentes.add(chave);
                        novos++;
                    }
                    // Counts both update and insert lines; a line whose query throws never reaches
                    // this point.
                    count++;

                    // Updates are sent before inserts, then the key set is cleared because no
                    // insert is pending any more.
                    if (count == batchsize) {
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
                        logger.info("Vtb_Disc(s): {} atualizados, {} novos", atualizados, novos);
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

            // Executar quaisquer comandos em lote restantes após o final da leitura do arquivo
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only when the final insert batch succeeds; the totals are also logged
                    // in the finally.
                    logger.info("Vtb_Disc(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtb_Disc: ", ex);
            falhou = true;
            return;
        } finally {
            // Normally already closed at the end of its line; closing a closed ResultSet again is
            // a no-op under JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Runs after the return in the catch too, but the file is removed only when no
            // connection, read, lookup or batch failed; a failed deletion is not logged.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // Logged on every exit through the finally, including after a failure.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtb_Disc");
        }
    }

    /**
     * Deletes the first row matching each line's cod_vtb, fase, prova and questao, read after
     * recnum; the numbers must parse. The file is kept when the connection, a read, a lookup or a
     * batch fails.
     */
    public void deletarVtb_Disc(String FILENAME) throws IOException {

        // Number of deletes queued; it is not reduced when a delete batch fails.
        int excluido = 0;
        // Advances only when a delete is queued, so lines without a matching row do not count
        // toward the 118.
        int count = 0;
        int batchsize = 118; // Tamanho do lote
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtb_disc WHERE cod_vtb=? AND fase=? AND prova=? AND questao=?"); PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtb_disc WHERE id=?")) {
            falhou = false;

            // Declared inside the try, so the outer catch cannot refer to the line being
            // processed.
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    // Only these five fields are read, so a line needs at least five of them; the
                    // rest of a longer line is ignored.
                    fase = campos[i++]; prova = Integer.parseInt(campos[i++]); questao = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima linha
                }

                // Outside the per-line try; a failure while binding these ends processing of the
                // file.
                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setString(2, fase); selectStmt.setInt(3, prova); selectStmt.setInt(4, questao);

                try {
                    res = selectStmt.executeQuery();
                    // A key with no stored row queues nothing.
                    if (res.next()) {
                        int i = 1;
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }

                    // Runs on every line, but is true only right after the 118th queued delete,
                    // because count does not change on lines that queue nothing.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("Vtb_Disc(s): {} excluídos", excluido);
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

            // Executar quaisquer comandos em lote restantes após o final da leitura do arquivo
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    // Logged only when this final send succeeds.
                    logger.info("Vtb_Disc(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // The return still runs the finally below, where falhou, now true, keeps the file.
            logger.error("Erro durante a operação de deleteVtb_Disc: ", ex);
            falhou = true;
            return;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            File fileTxt = new File(FILENAME);
            // The file is removed only when falhou stayed false, and a failed File.delete is not
            // logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtb_Disc");
        }
    }

    @Override
    public void close() {
        // Only logs: each method opens and closes its own JDBC resources, so there is nothing else
        // to release.
        logger.info("Recursos liberados em Vtb_Disc.");
    }

}
