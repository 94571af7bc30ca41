/*
 * Keeps the vtbdisc table in step with a text file of subject records, one per ISO-8859-1 line,
 * with fields joined by "},{". salvarVtbDisc looks up each record by (ies_codigo, cod_disciplina)
 * and queues an update of the found id or an insert, sending both batches every 118 queued lines
 * and at the end. deletarVtbDisc queues a delete for each id found by the same key. The instance
 * fields carry one line's values from parsing to binding. The source file is removed only after a
 * run that set no failure flag.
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

public class VtbDisc implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(VtbDisc.class); // Criação do logger

    /**
     * Overwritten by every line. They are bound to statements only after all eight fields of a
     * line have parsed.
     */
    private int recnum;
    private int ies_codigo;
    private int cod_disciplina;
    private String nome_disciplina;
    private String eh_lingua;
    private int especifica_num;
    private int ordem_saida_1;
    private int ordem_saida_2;

    // Salvar dados na tabela vtbdisc
    public void salvarVtbDisc(String FILENAME) throws IOException {
        // A line needs at least eight fields: recnum, ies_codigo, cod_disciplina, nome_disciplina,
        // eh_lingua, especifica_num, ordem_saida_1, ordem_saida_2. A shorter line, or one with a
        // non-integer numeric field, is logged and skipped without marking the run failed.
        logger.info("Iniciando salvarVtbDisc");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;

        String linha = null;

        String[] campos = null;

        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of queued, unsent inserts in the form "ies_codigo,cod_disciplina", for example
        // "3,41". The set is emptied after each insert flush, even a failed one.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbdisc WHERE ies_codigo=? AND cod_disciplina=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbdisc SET recnum=?, nome_disciplina=?, eh_lingua=?, especifica_num=?, ordem_saida_1=?, ordem_saida_2=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbdisc (recnum, ies_codigo, cod_disciplina, nome_disciplina, eh_lingua, especifica_num, ordem_saida_1, ordem_saida_2) VALUES (?,?,?,?,?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                try {
                    // Braces are regex metacharacters, hence the quote. Limit -1 keeps trailing
                    // empty fields.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    ies_codigo = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    // nome_disciplina and eh_lingua are stored exactly as read, without trimming
                    // or any check on eh_lingua's value.
                    nome_disciplina = campos[i++];
                    eh_lingua = campos[i++];
                    especifica_num = Integer.parseInt(campos[i++]);
                    ordem_saida_1 = Integer.parseInt(campos[i++]);
                    ordem_saida_2 = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima linha se houver erro na linha atual
                }

                // A key repeated before the next flush is not found by this select yet, so the
                // queued inserts are sent first.
                selectStmt.setInt(1, ies_codigo);
                selectStmt.setInt(2, cod_disciplina);

                // SQL errors from here on affect only the current line. The selectStmt.setInt
                // calls above are outside this try, so an SQLException there leaves the loop
                // through the outer catch.
                try {
                    // Sending the insert batch here also executes every other pending insert.
                    // count keeps its value, so the next full flush may hold fewer than 118
                    // statements.
                    if (pendentes.contains(ies_codigo + "," + cod_disciplina)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // Even after a failure the pending keys are cleared; if the select
                            // then finds no row, the repeated key is queued as a new insert.
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // If the key matches more than one row, only the first id returned is updated.
                    if (res.next()) {
                        // Atualiza o registro existente
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, nome_disciplina);
                        updateStmt.setString(i++, eh_lingua);
                        updateStmt.setInt(i++, especifica_num);
                        updateStmt.setInt(i++, ordem_saida_1);
                        updateStmt.setInt(i++, ordem_saida_2);
                        // Two lines with the same existing key queue two updates of one id, and
                        // the batch applies them in the order added, so the values of the later
                        // line are kept.
                        updateStmt.setInt(i++, res.getInt(1)); // Adiciona o ID ao WHERE
                        updateStmt.addBatch();
                        // These counters track queued statements, not rows confirmed by the
                        // database.
                        atualizados++;
                    } else {
                        // Insere um novo registro
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, ies_codigo);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setString(i++, nome_disciplina);
                        insertStmt.setString(i++, eh_lingua);
                        insertStmt.setInt(i++, especifica_num);
                        insertStmt.setInt(i++, ordem_saida_1);
                        insertStmt.setInt(i++, ordem_saida_2);
                        insertStmt.addBatch();
                        pendentes.add(ies_codigo + "," + cod_disciplina);
                        novos++;
                    }

                    count++;
                    if (count == batchsize) {
                        try {
                            // The update batch is sent first and the insert batch second, each
                            // with its own catch, so one failing does not stop the other.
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
                        logger.info("VtbDisc(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // The error is logged with its line, the file will be kept, and the loop goes
                    // on to the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closing every line's ResultSet here keeps the one statement reusable. A
                    // later close of the same set does nothing in JDBC.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executar o batch final
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("VtbDisc(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbDisc: ", ex);
            falhou = true;
        } finally {
            // Fechar recursos globais
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deleta o arquivo txt utilizado para carregar os dados
            File fileTxt = new File(FILENAME);
            // Deletion depends only on falhou; a false return from File.delete is not reported.
            if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbDisc");
        }
    }

    // Apaga (deleta irreversivelmente) o registro(s) no banco de dados
    public void deletarVtbDisc(String FILENAME) throws IOException {

        // Deletes the row matched by (ies_codigo, cod_disciplina) for each line. Only the first
        // three fields are read, and unmatched lines are passed over. An IOException, including a
        // missing file, is logged and keeps the file.
        int excluido = 0;
        int count = 0;
        // count grows only when a row is found, so unmatched lines never bring a flush closer.
        int batchsize = 118;

        String linha;

        String[] campos = null;

        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbdisc WHERE ies_codigo=? AND cod_disciplina=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbdisc WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                try {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    int i = 0;
                    // recnum is parsed only so a line with a non-integer first field is skipped;
                    // its value is never bound to a statement.
                    recnum = Integer.parseInt(campos[i++]);
                    ies_codigo = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, ies_codigo);
                selectStmt.setInt(2, cod_disciplina);

                // Only errors from the query and from queuing the delete stay per line; an
                // SQLException from the setInt calls above ends the whole run.
                try {
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // The select still finds a row whose delete is queued but unsent, so a key
                        // repeated before the next flush is queued again and counted twice in
                        // excluido, and its second delete affects no row.
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }

                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbDisc(s): {} excluídos", excluido);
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

            // Executar o batch final
            if (count > 0) {
                try {
                    // The total is logged only when this last batch succeeds.
                    deleteStmt.executeBatch();
                    logger.info("VtbDisc(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteVtbDisc: ", ex);
            falhou = true;
        } finally {
            // Fechar recursos globais
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deleta o arquivo txt utilizado para carregar os dados
            File fileTxt = new File(FILENAME);
            // Any SQL failure on a line or a batch leaves the file in place.
            if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbDisc");
        }
    }

    /**
     * No resource is held between calls, so close only logs.
     */
    @Override
    public void close() {
        // Método para liberar recursos, se necessário
        logger.info("Recursos liberados em VtbDisc.");
    }
}
