/*
 * Loads and removes nossonum table rows from ISO-8859-1 text files with "},{"-separated fields,
 * keyed by codigo_banco and nosso_numero. salvarNossoNum looks up each line's key and queues
 * either an update of the other columns, when the stored row differs, or an insert, when none
 * exists. It sends both batches every BATCH_SIZE queued operations and once after the last line.
 * Date fields that are blank, "null" or empty are written as SQL NULL. deletarNossoNum deletes the
 * first match for each line at once. Both methods delete the input file only when no failure set
 * the keep flag.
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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state in fields; each method opens its own reader, connection and statements,
 * and close only logs.
 */
public class NossoNum implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(NossoNum.class);

    /**
     * Threshold for queued updates plus inserts together; lines that match their stored row
     * exactly are not counted.
     */
    private static final int BATCH_SIZE = 118; // Ajuste conforme necessário

    /**
     * Expects eleven fields per line: recnum, codigo_banco, nosso_numero, uso_empresa,
     * data_remessa, seq_remessa, usr_remessa, data_lancamento, seq_lancamento, usr_lancamento,
     * qrcode_pix. Malformed lines are skipped, and SQL failures mark the file to be kept.
     */
    public void salvarNossoNum(String FILENAME) throws IOException {
        logger.info("Iniciando salvarNossoNum");
        int atualizados = 0;
        int novos = 0;
        int recnum = 0;
        int codigo_banco = 0;
        String nosso_numero = null;
        String uso_empresa = null;
        String data_remessa = null;
        int seq_remessa = 0;
        int usr_remessa = 0;
        String data_lancamento = null;
        int seq_lancamento = 0;
        int usr_lancamento = 0;
        String qrcode_pix = null;

        String linha;
        String[] campos = null;
        // Operations queued since the last full flush.
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        // Keys of inserts queued but not yet sent, in the "banco|numero" form built below.
        Set<String> pendentes = new HashSet<>();

        // Definição de variáveis
        String selectQuery = "SELECT * FROM nossonum WHERE codigo_banco=? AND nosso_numero=?";
        // Rewrites every column except codigo_banco and nosso_numero, which form the lookup key,
        // and targets the row by its id.
        String updateQuery = "UPDATE nossonum SET recnum=?, uso_empresa=?, data_remessa=?, seq_remessa=?, usr_remessa=?, data_lancamento=?, seq_lancamento=?, usr_lancamento=?, qrcode_pix=? WHERE id=?";
        // Eleven placeholders, bound below in the same order as the column list.
        String insertQuery = "INSERT INTO nossonum (recnum, codigo_banco, nosso_numero, uso_empresa, data_remessa, seq_remessa, usr_remessa, data_lancamento, seq_lancamento, usr_lancamento, qrcode_pix) VALUES (?,?,?,?,?,?,?,?,?,?, ?)";

        // Closing runs in reverse order: the three statements, then the connection, then the
        // reader.
        try (
                // Abertura do arquivo e da conexão com o banco de dados
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(selectQuery);
                PreparedStatement updateStmt = connection.prepareStatement(updateQuery);
                PreparedStatement insertStmt = connection.prepareStatement(insertQuery);) {
            manterArquivo = false;

            // Processo de leitura e atualização
            while ((linha = reader.readLine()) != null) {
                try {
                    // Extração de dados
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // The -1 limit keeps trailing empty fields, so a line whose qrcode_pix is
                    // empty still has eleven elements. For example,
                    // "1},{2},{N},{U},{D},{3},{4},{E},{5},{6},{" gives campos[10] = "".
                    recnum = Integer.parseInt(campos[0]);
                    codigo_banco = Integer.parseInt(campos[1]);
                    nosso_numero = campos[2];
                    uso_empresa = campos[3];
                    // Date fields stay as text; apart from the blank forms checked below,
                    // conversion is left to the driver and the database.
                    data_remessa = campos[4];
                    seq_remessa = Integer.parseInt(campos[5]);
                    usr_remessa = Integer.parseInt(campos[6]);
                    data_lancamento = campos[7];
                    seq_lancamento = Integer.parseInt(campos[8]);
                    usr_lancamento = Integer.parseInt(campos[9]);
                    qrcode_pix = campos[10];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Skips only this line and leaves manterArquivo unchanged, so a file
                    // containing bad lines can still be deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima iteração do loop
                }

                try {
                    // Two-part key. For example, banco 1 and numero "N" give "1|N".
                    String chave = codigo_banco + "|" + nosso_numero;
                    // A row still in the insert batch cannot be found by the select, so it would
                    // be inserted twice. Pending inserts are sent first, and the set is emptied
                    // whether or not that succeeds.
                    if (pendentes.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        pendentes.clear();
                    }
                    selectStmt.setInt(1, codigo_banco);
                    selectStmt.setString(2, nosso_numero);

                    // Only the first returned row is read.
                    ResultSet res = selectStmt.executeQuery();

                    // Verificação e seleção do registro
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        // Builds the stored row as text from column 2 onward, each value followed
                        // by "},{", since column 1 is the id bound at position 10. SQL NULL values
                        // are appended as the text "null".
                        StringBuilder result = new StringBuilder();

                        // Itera sobre todas as colunas
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // A plain character-by-character comparison with the raw line; any
                        // difference, including spacing or case, queues the update.
                        if (!result.toString().equals(linha)) {

                            updateStmt.setInt(1, recnum);
                            updateStmt.setString(2, uso_empresa);
                            // Ten spaces, the text "null" or an empty string mean no date and are
                            // bound as a NULL of type DATE. Any other value is sent as text.
                            if (data_remessa.equals("          ") || data_remessa.equals("null")
                                    || data_remessa.isEmpty()) {
                                updateStmt.setNull(3, Types.DATE);
                            } else {
                                updateStmt.setString(3, data_remessa);
                            }
                            updateStmt.setInt(4, seq_remessa);
                            updateStmt.setInt(5, usr_remessa);
                            // The same three blank forms are treated as no date for
                            // data_lancamento, at position 6.
                            if (data_lancamento.equals("          ") || data_lancamento.equals("null")
                                    || data_lancamento.isEmpty()) {
                                updateStmt.setNull(6, Types.DATE);
                            } else {
                                updateStmt.setString(6, data_lancamento);
                            }
                            updateStmt.setInt(7, seq_lancamento);
                            updateStmt.setInt(8, usr_lancamento);
                            updateStmt.setString(9, qrcode_pix);
                            // The found row's first column identifies the row to update.
                            updateStmt.setInt(10, res.getInt(1));

                            updateStmt.addBatch(); // Adicionar ao batch para atualização

                            atualizados++;
                        } else {
                            // Skips the counter, so matching lines never cause a flush.
                            continue;
                        }

                    } else {
                        // Adicionando a operação de inserção ao batch
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_banco);
                        insertStmt.setString(3, nosso_numero);
                        insertStmt.setString(4, uso_empresa);
                        // Insert positions 5 and 8 get the same blank-date handling as the update.
                        if (data_remessa.equals("          ") || data_remessa.equals("null")
                                || data_remessa.isEmpty()) {
                            insertStmt.setNull(5, Types.DATE);
                        } else {
                            insertStmt.setString(5, data_remessa);
                        }
                        insertStmt.setInt(6, seq_remessa);
                        insertStmt.setInt(7, usr_remessa);
                        if (data_lancamento.equals("          ") || data_lancamento.equals("null")
                                || data_lancamento.isEmpty()) {
                            insertStmt.setNull(8, Types.DATE);
                        } else {
                            insertStmt.setString(8, data_lancamento);
                        }
                        insertStmt.setInt(9, seq_lancamento);
                        insertStmt.setInt(10, usr_lancamento);
                        insertStmt.setString(11, qrcode_pix);
                        insertStmt.addBatch();
                        // Lets a later line with this key send this insert before its lookup.
                        pendentes.add(chave);

                        novos++;
                    }

                    // Execução do lote de atualização
                    if (++count == BATCH_SIZE) {
                        // Updates are always sent before inserts, each batch in its own try, and
                        // the counter is reset even after a failed flush.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        count = 0;
                        // Every queued insert has now been sent or has failed, so no key is left
                        // waiting.
                        pendentes.clear();
                        logger.info("{}: {} atualizados, {} novos", "NossoNum(s)", atualizados, novos);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    manterArquivo = true;
                }
            }

            // Garante que o último lote seja executado
            if (count > 0) {
                // Sends what remains after the last line, if anything was queued since the last
                // flush. Each batch has its own try, so an update failure does not stop the
                // inserts.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                logger.info("{}: {} atualizados, {} novos", "NossoNum(s)", atualizados, novos);
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            // Catches a missing or unreadable file, connection or prepare failures, read errors,
            // and errors raised while closing the resources.
            manterArquivo = true;
        } finally {
            // Exclusão do arquivo
            File fileTxt = new File(FILENAME);
            // Runs after success or failure alike, but the input file is kept after a read or
            // database failure.
            if (!manterArquivo && fileTxt.delete())
                logger.info("{} foi deletado!", fileTxt.getName());

            // These are queued counts, logged even if a batch failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);

            logger.info("Finalizando salvarNossoNum");
        }

    }

    /**
     * Each line needs at least three fields. recnum must still parse as an integer, although only
     * codigo_banco and nosso_numero reach the query.
     */
    public void deletarNossoNum(String FILENAME) throws IOException {

        logger.info("Iniciando deletarNossoNum");

        int atualizados = 0;
        int recnum = 0;
        int codigo_banco = 0;
        String nosso_numero = null;

        String linha;
        String[] campos = null;

        int count = 0;
        ResultSet res = null;
        // Starts false. An opening failure returns before the file step, so the file stays in that
        // case.
        boolean manterArquivo = false;
        // Definição de variáveis
        String selectQuery = "SELECT id FROM nossonum WHERE codigo_banco=? AND nosso_numero=?";
        String deleteQuery = "DELETE FROM nossonum WHERE id=?";

        try (
                // Abertura do arquivo e da conexão com o banco de dados
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(selectQuery);
                PreparedStatement deleteStmt = connection.prepareStatement(deleteQuery)) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // Extração de dados
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_banco = Integer.parseInt(campos[1]);
                    nosso_numero = campos[2];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima iteração do loop
                }

                try {
                    // Execução da consulta e exclusão
                    selectStmt.setInt(1, codigo_banco);
                    selectStmt.setString(2, nosso_numero);

                    // Re-executing the statement replaces the previous result set held in res.
                    res = selectStmt.executeQuery();

                    // Verificação e exclusão
                    if (res.next()) {
                        // Deletes only the first id returned for the key.
                        deleteStmt.setInt(1, res.getInt(1));
                        // Runs immediately for each line, with no batching.
                        deleteStmt.execute();
                        atualizados++;

                        logger.info(
                                "Banco:" + codigo_banco + " " +
                                        "NossoNum:" + nosso_numero + " " +
                                        "excluído." + "\r");
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    manterArquivo = true;
                } finally {
                    // Runs whether the lookup succeeded or failed. After a failed executeQuery,
                    // res still holds the previous set, and closing a closed JDBC result set has
                    // no effect.
                    if (res != null) {
                        res.close();
                    }
                }
            }
            connection.close();
            selectStmt.close();
        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            // Unlike deletarNossoEvt, read errors are caught here too. Both paths return before
            // the file step, which keeps the file.
            return;
        }

        // Tenta deletar o arquivo
        File fileTxt = new File(FILENAME);
        // The file is removed only if no line's lookup or delete failed.
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        // Log final
        logger.info("Finalizando deletarNossoNum");

    }

    /**
     * Only logs, because each method closes what it opened.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em NossoNums.");
    }
}
