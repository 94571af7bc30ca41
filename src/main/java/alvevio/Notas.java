/*
 * Synchronizes the notas table with text files: salvarNotas inserts or updates one row per line,
 * and deletarNotas removes the rows the lines name. Lines are read as ISO-8859-1 and split on the
 * literal },{, and a row is matched by matricula, codigo_escola, ano, cod_disciplina and etapa.
 * Each method opens its reader, one pooled connection and its prepared statements in one
 * try-with-resources. Writes are queued in JDBC batches, flushed every BATCH_SIZE counted lines
 * and once after the loop. In finally the input file is deleted unless a read or SQL failure set
 * manterArquivo; malformed lines are only logged and skipped.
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
 * Has no instance state, so one object can run both methods in turn; AutoCloseable lets callers
 * hold it in try-with-resources.
 */
public class Notas implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Notas.class);
    /**
     * Number of counted lines that triggers a flush in either method; for example, 250 queued
     * lines go out as 118, 118 and a final 14.
     */
    private static final int BATCH_SIZE = 118; // Tamanho do lote

    /**
     * Salva ou atualiza as notas no banco de dados a partir de um arquivo.
     *
     * @param FILENAME Caminho do arquivo com os dados das notas.
     */
    public void salvarNotas(String FILENAME) throws IOException {
        logger.info("Iniciando salvarNotas");

        // These count statements queued, not rows the database confirmed, so they include members
        // of a batch that later fails.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        // Keys of lines queued in the INSERT batch since the last flush. The SELECT cannot see
        // those rows yet, so without this check a repeated key would queue a second INSERT.
        Set<String> pendentes = new HashSet<>();

        // All five resources close in reverse order when the try ends, after the last batches have
        // run.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM notas WHERE matricula=? AND codigo_escola=? AND ano=? AND cod_disciplina=? AND etapa=?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE notas SET recnum=?, aval1=?, aval2=?, aval3=?, aval4=?, aval5=?, aval6=?, aval7=?, aval8=?, aval9=?, pontos_extras=?, med_avaliacoes=?, rec_paralela=?, media_interna=?, media_externa=?, media_da_etapa=?, faltas=?, faltas_acum=?, cls_disc_turma=?, cls_disc_serie=?, status=?, status_mensagem=?, normal_dependen=?, oculta_nota=?, cod_itinerario=?, em_1_itinerario=? WHERE id=?"); PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO notas (recnum, matricula, codigo_escola, ano, cod_disciplina, etapa, aval1, aval2, aval3, aval4, aval5, aval6, aval7, aval8, aval9, pontos_extras, med_avaliacoes, rec_paralela, media_interna, media_externa, media_da_etapa, faltas,  faltas_acum, cls_disc_turma, cls_disc_serie, status, status_mensagem, normal_dependen, oculta_nota, cod_itinerario, em_1_itinerario ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");) {
            manterArquivo = false;

            String linha;
            String[] campos = null;

            while ((linha = reader.readLine()) != null) {
                // Declared inside the loop and assigned only in the parse block, whose catch ends
                // with continue, so the compiler can prove them set before use and no value
                // carries into the next line.
                int recnum, matricula, codigo_escola, ano, cod_disciplina, aval1, aval2, aval3, aval4, aval5, aval6, aval7, aval8, aval9, pontos_extras, med_avaliacoes, rec_paralela, media_interna, media_externa, media_da_etapa, faltas, faltas_acum, cls_disc_turma, cls_disc_serie, oculta_nota, cod_itinerario, em_1_itinerario;
                String etapa, status, status_mensagem, normal_dependen;

                try {
                    // A line needs at least 31 fields in this fixed order, with an integer in
                    // every numeric position. Because -1 keeps trailing empty fields, a line
                    // ending in },{ fails on em_1_itinerario.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    etapa = campos[i++];
                    aval1 = Integer.parseInt(campos[i++]);
                    aval2 = Integer.parseInt(campos[i++]);
                    aval3 = Integer.parseInt(campos[i++]);
                    aval4 = Integer.parseInt(campos[i++]);
                    aval5 = Integer.parseInt(campos[i++]);
                    aval6 = Integer.parseInt(campos[i++]);
                    aval7 = Integer.parseInt(campos[i++]);
                    aval8 = Integer.parseInt(campos[i++]);
                    aval9 = Integer.parseInt(campos[i++]);
                    pontos_extras = Integer.parseInt(campos[i++]);
                    med_avaliacoes = Integer.parseInt(campos[i++]);
                    rec_paralela = Integer.parseInt(campos[i++]);
                    media_interna = Integer.parseInt(campos[i++]);
                    media_externa = Integer.parseInt(campos[i++]);
                    media_da_etapa = Integer.parseInt(campos[i++]);
                    faltas = Integer.parseInt(campos[i++]);
                    faltas_acum = Integer.parseInt(campos[i++]);
                    cls_disc_turma = Integer.parseInt(campos[i++]);
                    cls_disc_serie = Integer.parseInt(campos[i++]);
                    status = campos[i++];
                    status_mensagem = campos[i++];
                    normal_dependen = campos[i++];
                    oculta_nota = Integer.parseInt(campos[i++]);
                    cod_itinerario = Integer.parseInt(campos[i++]);
                    em_1_itinerario = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", exception, linha);
                    continue; // Continua para a próxima linha se houver erro de formato
                }

                // Query para verificar se a nota já existe
                selectStmt.setInt(1, matricula);
                // Like the first setter above, these bindings are outside the per-line try, so
                // their SQLException reaches only the outer catch, which ends the run and keeps
                // the file.
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, cod_disciplina);
                selectStmt.setString(5, etapa);
                try {
                    // Joins the five matching values with |; for example matricula 1001, escola 5,
                    // ano 9, disciplina 7 and etapa 1 give 1001|5|9|7|1.
                    String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + cod_disciplina + "|" + etapa;
                    if (pendentes.contains(chave)) {
                        try {
                            // Flushing the pending inserts lets the SELECT find the row, so two
                            // lines with the same key in one batch give one INSERT then one
                            // UPDATE. The set is cleared even when this batch fails, and the
                            // repeat then takes the insert path.
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            manterArquivo = true;
                        }
                        pendentes.clear();
                    }

                    // Only the first matching row is used.
                    ResultSet res = selectStmt.executeQuery();
                    // Verifica se a nota já existe, se não existir, faz um insert
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
// Monta a linha com os valores das colunas
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");

                        }
                        // When StringUtils.mesmaLinha reports a match, nothing is queued and the
                        // line does not count toward BATCH_SIZE.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {// verifica se resultado é igual a linha
                            continue;
                        }
                        // atualiza
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, aval1);
                        updateStmt.setInt(i++, aval2);
                        updateStmt.setInt(i++, aval3);
                        updateStmt.setInt(i++, aval4);
                        updateStmt.setInt(i++, aval5);
                        updateStmt.setInt(i++, aval6);
                        updateStmt.setInt(i++, aval7);
                        updateStmt.setInt(i++, aval8);
                        updateStmt.setInt(i++, aval9);
                        updateStmt.setInt(i++, pontos_extras);
                        updateStmt.setInt(i++, med_avaliacoes);
                        updateStmt.setInt(i++, rec_paralela);
                        updateStmt.setInt(i++, media_interna);
                        updateStmt.setInt(i++, media_externa);
                        updateStmt.setInt(i++, media_da_etapa);
                        updateStmt.setInt(i++, faltas);
                        updateStmt.setInt(i++, faltas_acum);
                        updateStmt.setInt(i++, cls_disc_turma);
                        updateStmt.setInt(i++, cls_disc_serie);
                        updateStmt.setString(i++, status);
                        updateStmt.setString(i++, status_mensagem);
                        updateStmt.setString(i++, normal_dependen);
                        updateStmt.setInt(i++, oculta_nota);
                        updateStmt.setInt(i++, cod_itinerario);
                        updateStmt.setInt(i++, em_1_itinerario);
                        // The first column of the SELECT * row fills WHERE id=?, the 27th
                        // placeholder; the five matching columns are not rewritten.
                        updateStmt.setInt(i++, res.getInt(1)); // ID da nota existente

                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, matricula);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setString(i++, etapa);
                        insertStmt.setInt(i++, aval1);
                        insertStmt.setInt(i++, aval2);
                        insertStmt.setInt(i++, aval3);
                        insertStmt.setInt(i++, aval4);
                        insertStmt.setInt(i++, aval5);
                        insertStmt.setInt(i++, aval6);
                        insertStmt.setInt(i++, aval7);
                        insertStmt.setInt(i++, aval8);
                        insertStmt.setInt(i++, aval9);
                        insertStmt.setInt(i++, pontos_extras);
                        insertStmt.setInt(i++, med_avaliacoes);
                        insertStmt.setInt(i++, rec_paralela);
                        insertStmt.setInt(i++, media_interna);
                        insertStmt.setInt(i++, media_externa);
                        insertStmt.setInt(i++, media_da_etapa);
                        insertStmt.setInt(i++, faltas);
                        insertStmt.setInt(i++, faltas_acum);
                        insertStmt.setInt(i++, cls_disc_turma);
                        insertStmt.setInt(i++, cls_disc_serie);
                        insertStmt.setString(i++, status);
                        insertStmt.setString(i++, status_mensagem);
                        // The fixed indexes 28 to 31 equal i after the 27 increments above, so a
                        // setter added or moved before them means changing these too.
                        insertStmt.setString(28, normal_dependen);
                        insertStmt.setInt(29, oculta_nota);
                        insertStmt.setInt(30, cod_itinerario);
                        insertStmt.setInt(31, em_1_itinerario);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // Counts queued updates and inserts together, so a flush follows 118 lines of
                    // either kind.
                    count++;
                    if (count == BATCH_SIZE) {
                        try {
                            // Updates go before inserts. A failed batch is cleared so the next
                            // flush starts empty, and the message goes to WebhookService.analytics
                            // under notas; if clearBatch throws, only a warning is logged and
                            // nothing is sent.
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            manterArquivo = true;
                            try {
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("notas", ex.getMessage());

                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de UPDATE: ", clearEx);
                            }
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            manterArquivo = true;
                            try {
                                insertStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("notas", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }

                        count = 0;
                        // After both batches ran, the queued inserts are stored or lost with a
                        // failed batch, so the pending keys are dropped with the count.
                        pendentes.clear();
                        logger.info("Nota(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // A failed SELECT or addBatch skips only this line; the loop continues, but
                    // the file is kept.
                    logger.error("Erro durante a operação: ", e);
                    manterArquivo = true;
                }
            }

            // Executa os lotes restantes, ignorando erros
            if (count > 0) {
                // Sends the last partial batches in the same update-then-insert order and with the
                // same failure handling, including keeping the file.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    manterArquivo = true;
                    try {
                        updateStmt.clearBatch();

                        WebhookService webhook = new WebhookService();
                        webhook.analytics("notas", ex.getMessage());

                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais UPDATE: ", clearEx);
                    }
                }
                try {
                    insertStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais INSERT: ", ex);
                    manterArquivo = true;
                    try {
                        insertStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("notas", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("Nota(s): {} atualizados, {} novos", atualizados, novos);

            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarNotas: ", ex);
            manterArquivo = true;
        } finally {
            // This runs in finally, so the input file is removed even when parsing failed, but it
            // is kept for another run when reading or SQL failed.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarNotas");
        }
    }

    /**
     * Deleta notas do banco de dados com base em um arquivo.
     *
     * @param FILENAME Caminho do arquivo com os dados das notas.
     * @throws IOException Se houver erro ao acessar o arquivo.
     */
    public void deletarNotas(String FILENAME) throws IOException {
        logger.info("Iniciando deletarNotas");

        // Counts queued deletes, including any in a batch that later fails.
        int excluido = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        // The SELECT returns only ids and just the first is used, so each line removes at most one
        // row even if several share the key.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM notas WHERE matricula=? AND codigo_escola=? AND ano=? AND cod_disciplina=? AND etapa=?"); PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM notas WHERE id=?");) {
            manterArquivo = false;

            String linha;
            String[] campos = null;

            while ((linha = reader.readLine()) != null) {
                int matricula, codigo_escola, ano, cod_disciplina;
                String etapa;

                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // The first field is parsed only to reject a line whose first field is not an
                    // integer; its value is discarded. A line needs at least six fields.
                    Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    cod_disciplina = Integer.parseInt(campos[4]);
                    etapa = campos[5];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Continua para a próxima linha se houver erro de formato
                }

                // Query para verificar se a nota existe
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, cod_disciplina);
                selectStmt.setString(5, etapa);
                ResultSet res = null;
                try {

                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Deleta a nota se ela existir
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                    }
                    // Grows for every line whose SELECT ran, found or not, so a flush follows 118
                    // looked-up lines rather than 118 queued deletes.
                    count++;

                    if (count == BATCH_SIZE) {
                        try {
                            // A failed batch keeps the file; count is reset either way.
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        count = 0;
                        logger.info("Nota(s): {} excluídos", excluido);
                    }

                } catch (SQLException sqlEx) {
                    // A failed lookup or addBatch skips only this line and keeps the file.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                }

            }
            // Executa os lotes restantes, ignorando erros
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                logger.info("Nota(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteNotas: ", ex);
            manterArquivo = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteNotas");
        }
    }


    @Override
    public void close() {
        // Only logs, since each method opens and closes its own reader, connection and statements.
        logger.info("Recursos liberados em Notas.");
    }
}
