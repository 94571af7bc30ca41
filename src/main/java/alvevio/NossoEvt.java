/*
 * Loads and removes nossoevt table rows from text files read as ISO-8859-1, with one record per
 * line and fields separated by "},{". salvarNossoEvt looks up each line by a seven-column key. It
 * queues either an update of recnum and entrada_confirm or a full insert, and sends both batches
 * together every BATCH_SIZE queued operations and once more after the last line. deletarNossoEvt
 * reads seven-field keys and deletes the matching row at once, without batching. Each method opens
 * and closes its own reader, connection and statements, and deletes the input file only when no
 * failure set its keep flag.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * Holds no per-call state in fields, so one instance can process several files in turn; close only
 * writes a log line.
 */
public class NossoEvt implements AutoCloseable{

    private static final Logger logger = LoggerFactory.getLogger(NossoEvt.class);

    /**
     * Threshold for queued updates plus inserts together; lines whose stored row already matches
     * are not counted toward it.
     */
    private static final int BATCH_SIZE = 118; // Ajuste conforme necessário

    /**
     * Expects each line as recnum, codigo_banco, nosso_numero, codigo_escola, ano, codigo_evento,
     * prestacao, matricula, entrada_confirm. A malformed line is logged and skipped, while an SQL
     * failure is logged and marks the file to be kept.
     */
    public void salvarNossoEvt(String FILENAME) throws IOException {
        logger.info("Iniciando salvarNossoEvt");
        int atualizados = 0;
        int novos = 0;
        int recnum = 0;
        int codigo_banco = 0;
        String nosso_numero = null;
        int codigo_escola = 0;
        int ano = 0;
        int codigo_evento = 0;
        int prestacao = 0;
        int matricula = 0;
        String entrada_confirm = null;
        String linha;
        String[] campos = null;
        // Operations queued since the last full flush; set back to zero once it reaches
        // BATCH_SIZE.
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        // Keys of rows sitting in the insert batch that have not been sent yet, in the same
        // "|"-joined form as chave.
        Set<String> pendentes = new HashSet<>();

        // Definição de variáveis
        String selectQuery = "SELECT * FROM nossoevt WHERE codigo_banco=? AND nosso_numero=? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=? AND matricula=?";
        // Only recnum and entrada_confirm are rewritten; the seven lookup columns keep their
        // stored values.
        String updateQuery = "UPDATE nossoevt SET recnum=?, entrada_confirm=? WHERE id=?";
        String insertQuery = "INSERT INTO nossoevt (recnum, codigo_banco, nosso_numero, codigo_escola, ano, codigo_evento, prestacao, matricula, entrada_confirm) VALUES (?,?,?,?,?,?,?,?,?)";

        // Resources close in reverse order of opening: statements first, then the connection, then
        // the reader.
        try (
                // Abertura do arquivo e da conexão com o banco de dados
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(selectQuery);
                PreparedStatement updateStmt = connection.prepareStatement(updateQuery);
                PreparedStatement insertStmt = connection.prepareStatement(insertQuery)) {
            manterArquivo = false;

            // Processo de leitura e atualização
            while ((linha = reader.readLine()) != null) {
                try {
                    // Extração de dados
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // A split limit of -1 keeps trailing empty strings, so a line ending in "},{"
                    // still yields nine elements. For example, "1},{2},{A},{3},{4},{5},{6},{7},{"
                    // gives campos[8] = "" rather than throwing.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_banco = Integer.parseInt(campos[1]);
                    nosso_numero = campos[2];
                    codigo_escola = Integer.parseInt(campos[3]);
                    ano = Integer.parseInt(campos[4]);
                    codigo_evento = Integer.parseInt(campos[5]);
                    prestacao = Integer.parseInt(campos[6]);
                    matricula = Integer.parseInt(campos[7]);
                    // Fields after the ninth are ignored. A line with fewer than nine fields
                    // throws ArrayIndexOutOfBoundsException, which the handler below turns into a
                    // skip.
                    entrada_confirm = campos[8];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A parse failure skips only this line and leaves manterArquivo unchanged, so
                    // the file can still be deleted at the end.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima iteração do loop
                }

                try {
                    // Joins the seven lookup values with "|". For example, banco 1, numero "A",
                    // escola 3, ano 4, evento 5, prestacao 6 and matricula 7 give "1|A|3|4|5|6|7".
                    String chave = codigo_banco + "|" + nosso_numero + "|" + codigo_escola + "|" + ano + "|" + codigo_evento + "|" + prestacao + "|" + matricula;
                    // A row still waiting in the insert batch is invisible to the select, which
                    // would then queue a second insert for the same key. The pending inserts are
                    // therefore sent before the lookup. The update batch is left queued here.
                    if (pendentes.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        pendentes.clear();
                    }
                    // Execução no banco de dados
                    selectStmt.setInt(1, codigo_banco);
                    selectStmt.setString(2, nosso_numero);
                    selectStmt.setInt(3, codigo_escola);
                    selectStmt.setInt(4, ano);
                    selectStmt.setInt(5, codigo_evento);
                    selectStmt.setInt(6, prestacao);
                    selectStmt.setInt(7, matricula);

                    // Only the first returned row is used, even if several rows share the key.
                    ResultSet res = selectStmt.executeQuery();

                    // Verificação e seleção do registro
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        // Rebuilds a line from column 2 onward, each value followed by "},{",
                        // because column 1 is used below as the row id. An SQL NULL comes back
                        // from getString as null and is appended as the text "null".
                        StringBuilder result = new StringBuilder();

                        // Itera sobre todas as colunas
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // The update is queued only when StringUtils.mesmaLinha returns false for
                        // the rebuilt text and the raw input line.
                        if (!StringUtils.mesmaLinha(result.toString(), linha)) {

                            updateStmt.setInt(1, recnum);
                            updateStmt.setString(2, entrada_confirm);
                            // Points the update at the found row through the value of its first
                            // column.
                            updateStmt.setInt(3, res.getInt(1));
                            updateStmt.addBatch(); // Adicionar ao batch para atualização

                            atualizados++;
                        } else {
                            // Skips the counter increment below, so unchanged lines never trigger
                            // a flush.
                            continue;
                        }

                    } else {

                        // Adicionando a operação de inserção ao batch
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_banco);
                        insertStmt.setString(3, nosso_numero);
                        insertStmt.setInt(4, codigo_escola);
                        insertStmt.setInt(5, ano);
                        insertStmt.setInt(6, codigo_evento);
                        insertStmt.setInt(7, prestacao);
                        insertStmt.setInt(8, matricula);
                        insertStmt.setString(9, entrada_confirm);
                        insertStmt.addBatch();
                        // Lets a later line with the same key send this insert before it is looked
                        // up.
                        pendentes.add(chave);

                        novos++;
                    }

                    // Execução do lote de atualização
                    if (++count == BATCH_SIZE) {
                        // Updates are sent before inserts in every flush. count is reset first, so
                        // a failed flush does not stop the later ones.
                        count = 0;
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        // Unlike the update batch, this call has no try of its own. A failure here
                        // goes to the per-line handler below, which skips the pendentes clear and
                        // the progress log.
                        insertStmt.executeBatch();
                        pendentes.clear();
                        logger.info("{}: {} atualizados, {} novos", "NossoEvt(s)", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // A failing line or flush is logged, the file is kept, and the loop moves on
                    // to the next line.
                    logger.error("Erro durante a operação: ", e);
                    manterArquivo = true;
                }
            }

            // Garante que o último lote seja executado
            if (count > 0) {
                // Runs only when something was queued since the last flush. Each batch has its own
                // try, so a failing update batch still lets the inserts be sent.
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
                logger.info("{}: {} atualizados, {} novos", "NossoEvt(s)", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            // Catches a missing or unreadable file, a failure to prepare a statement, read errors
            // during the loop, and errors raised while closing the resources.
            manterArquivo = true;
        } finally {
            // Exclusão do arquivo
            File fileTxt = new File(FILENAME);
            // Runs after success or failure alike, but the input file is kept after a read or
            // database failure.
            if (!manterArquivo && fileTxt.delete())
                logger.info("{} foi deletado!", fileTxt.getName());

            // These are counts of queued operations, logged whether or not their batches
            // succeeded.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);

            logger.info("Finalizando salvarNossoEvt");

        }
    }

    /**
     * Expects lines of seven fields starting with codigo_banco, with no recnum column. Each line
     * deletes at most one row, by the first id its lookup returns.
     */
    public void deletarNossoEvt(String FILENAME) throws IOException {
        logger.info("Iniciando deletarNossoEvt");

        int excluido = 0;
        int recnum = 0;
        int codigo_banco = 0;
        String nosso_numero = null;
        int codigo_escola = 0;
        int ano = 0;
        int codigo_evento = 0;
        int prestacao = 0;
        int matricula = 0;

        String linha;
        String[] campos = null;
        ResultSet res = null;
        int count = 0;
        // Starts false, unlike in salvarNossoEvt. If opening fails, the method returns or throws
        // before the file step, which leaves the file in place.
        boolean manterArquivo = false;

        // Definição de variáveis
        String selectQuery = "SELECT id FROM nossoevt WHERE codigo_banco=? AND nosso_numero=? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=? AND matricula=?";
        String deleteQuery = "DELETE FROM nossoevt WHERE id=?";

        try (
                // Abertura do arquivo e da conexão com o banco de dados
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(selectQuery);
                PreparedStatement deleteStmt = connection.prepareStatement(deleteQuery)) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // Any exception while splitting or parsing, including a missing field, skips
                    // the line without marking the file to be kept.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    codigo_banco = Integer.parseInt(campos[0]);
                    nosso_numero = campos[1];
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    codigo_evento = Integer.parseInt(campos[4]);
                    prestacao = Integer.parseInt(campos[5]);
                    matricula = Integer.parseInt(campos[6]);
                } catch (Exception e) {
                    logger.error("Erro ao processar recnum: {} - {}", recnum, e);
                    continue; // Pula para a próxima iteração do loop
                }

                try {
                    // Execução da consulta e exclusão
                    selectStmt.setInt(1, codigo_banco);
                    selectStmt.setString(2, nosso_numero);
                    selectStmt.setInt(3, codigo_escola);
                    selectStmt.setInt(4, ano);
                    selectStmt.setInt(5, codigo_evento);
                    selectStmt.setInt(6, prestacao);
                    selectStmt.setInt(7, matricula);

                    res = selectStmt.executeQuery();

                    // Verificação e exclusão
                    if (res.next()) {
                        // Only the first matching id is deleted, even when several rows share the
                        // seven values.
                        deleteStmt.setInt(1, res.getInt(1));
                        // Executed at once for each line rather than batched.
                        deleteStmt.execute();
                        excluido++;

                        logger.info(
                                "Banco:" + codigo_banco + " " +
                                        "NossoNumero:" + nosso_numero + " " +
                                        "excluída.");
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    manterArquivo = true;
                }
            }
            connection.close();
            selectStmt.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            // Returning here skips the file step and the final messages, so the input file is
            // kept.
            return;
        }
        // Tenta deletar o arquivo
        File fileTxt = new File(FILENAME);
        // The file is removed only if no line's lookup or delete raised an SQLException.
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        // This count goes to standard output rather than to the logger.
        System.out.println(excluido + " Registro(s) excluido(s)");
        logger.info("Finalizando deletarNossoEvt");
    }

    /**
     * Only logs, because each method already closes everything it opened.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em NossoEvt.");
    }
}
