/*
 * Loads atestado records from a "},{"-separated ISO-8859-1 text file into the atestado table,
 * matching each line on matricula and data_inicial. After loading, it hands each newly inserted
 * row's matricula and dates to AtestadoService; deleting sends each line's values to that service
 * alone, without touching the table here. Parsed values pass through the instance fields one line
 * at a time. Rows are queued into update and insert batches that are sent together every 118
 * lines, or earlier when a key repeats before being sent. AtestadoTemp entries record the inserts
 * so the service calls can follow the load, with confirmados marking how many of them belong to
 * batches that ran.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class Atestado implements AutoCloseable {

    /**
     * Keeps matricula and the raw date strings of one inserted row, blank or "null" text included,
     * for the AtestadoService call made after loading.
     */
    public record AtestadoTemp(int matricula, String dataInicial, String dataFinal) {

    }
    private static final Logger logger = LoggerFactory.getLogger(Atestado.class);
    /**
     * Hold the current line's parsed values; each line overwrites them, and the lookup, update and
     * insert of that iteration read them.
     */
    private int recnum;
    private int matricula;
    private String data_inicial;
    private String data_final;
    private String imagem;
    private String data_cadastro;
    private int usr_cadastro;
    private String observacao;
    private int lancou_gestor;

    public Atestado() {

    }

    /**
     * Expects nine fields per line. Matched rows are updated by id, and other rows are inserted.
     * Count logging sits in finally, so it also happens after a caught IO or SQL error. The file
     * is deleted only after a complete run, and AtestadoService is called only for rows that were
     * inserted.
     */
    public void salvarAtestado(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAtestado");
        // Grows by one per queued insert, in queue order; only its first confirmados entries are
        // passed to AtestadoService at the end.
        List<AtestadoTemp> atestadosParaAtualizar = new ArrayList<>();
        int atualizados = 0;
        int novos = 0;
        int count = 0; // Contador para rastrear o número de operações no batch
        // Worked case: with 40 entries confirmed and 10 more inserts queued, a failed insert batch
        // hands subList(40, 50) to descartarNaoGravadas, and confirmados is then set to the list
        // size left after that call, so whatever remains counts as confirmed.
        int confirmados = 0; // Inserções cujo batch já foi executado
        // Set by any failed batch or row-level SQL error; it does not stop reading, but it keeps
        // concluido false and with it the file.
        boolean falhaLote = false;
        boolean concluido = false;
        // Keys join matricula and the raw data_inicial text, so blank, empty and "null" dates give
        // different keys even though all three are looked up and stored as NULL.
        Set<String> chavesPendentes = new HashSet<>();
        final int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Statements are prepared once and reused for every line; updates address the row by the
        // id returned from the lookup, while the lookup and inserts use matricula and
        // data_inicial.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM atestado WHERE matricula=? AND data_inicial<=>?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE atestado SET recnum=?, data_final=?, imagem=?, data_cadastro=?, usr_cadastro=?, observacao=?, lancou_gestor=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO atestado (recnum, matricula, data_inicial, data_final, imagem, data_cadastro, usr_cadastro, observacao, lancou_gestor) VALUES (?,?,?,?,?,?,?,?,?)");) {
            while ((linha = reader.readLine()) != null) {
                try {
                    // Nine fields are needed; the limit -1 keeps trailing empties, so a line whose
                    // lancou_gestor field is empty reaches parseInt and fails with
                    // NumberFormatException rather than an index error.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    data_inicial = campos[i++];
                    data_final = campos[i++];
                    imagem = campos[i++];
                    data_cadastro = campos[i++];
                    usr_cadastro = Integer.parseInt(campos[i++]);
                    observacao = campos[i++];
                    lancou_gestor = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Malformed lines are skipped without setting falhaLote, so on their own they
                    // do not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pular para a próxima linha
                }

                // Verifica existência e atualiza ou insere conforme necessário
                selectStmt.setInt(1, matricula);
                // A blank data_inicial is stored as NULL, so it is looked up as NULL with the
                // null-safe <=>.
                if ((!data_inicial.equals("          ")) && (!data_inicial.equals("null")) && (!data_inicial.isEmpty())) {
                    selectStmt.setString(2, data_inicial);
                } else {
                    selectStmt.setNull(2, Types.DATE);
                }

                try {
                    // Uma inserção pendente com a mesma chave não é visível ao SELECT
                    if (chavesPendentes.contains(matricula + "|" + data_inicial)) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhaLote = true;
                            // Clearing after a failure stops the failed rows from being sent again
                            // with the next flush.
                            updateStmt.clearBatch();
                        }
                        try {
                            insertStmt.executeBatch();
                            // Every list entry now belongs to an executed insert batch.
                            confirmados = atestadosParaAtualizar.size();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhaLote = true;
                            JdbcUtil.descartarNaoGravadas(atestadosParaAtualizar.subList(confirmados, atestadosParaAtualizar.size()), sqlEx);
                            confirmados = atestadosParaAtualizar.size();
                            updateStmt.clearBatch();
                            insertStmt.clearBatch();
                        }
                        // Both batches were just sent or cleared, so the 118-row window restarts
                        // here.
                        count = 0;
                        chavesPendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Atualiza o registro
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        // Validação de data_final
                        if ((!data_final.equals("          ")) && (!data_final.equals("null")) && (!data_final.isEmpty())) {
                            updateStmt.setString(i++, data_final);
                        } else {
                            updateStmt.setNull(i++, Types.DATE);
                        }

                        updateStmt.setString(i++, imagem);

                        if ((!data_cadastro.equals("          ")) && (!data_cadastro.equals("null")) && (!data_cadastro.isEmpty())) {
                            updateStmt.setString(i++, data_cadastro);
                        } else {
                            updateStmt.setNull(i++, Types.DATE);
                        }

                        updateStmt.setInt(i++, usr_cadastro);
                        updateStmt.setString(i++, observacao);
                        updateStmt.setInt(i++, lancou_gestor);
                        // If several rows match matricula and data_inicial, only the id of the
                        // first row returned is updated.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        // atualizados and novos count queued rows, so they include rows of batches
                        // that later fail.
                        atualizados++;
                    } else {
                        // Insere um novo registro
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, matricula);

                        // Validação de data_inicial
                        if ((!data_inicial.equals("          ")) && (!data_inicial.equals("null")) && (!data_inicial.isEmpty())) {
                            insertStmt.setString(i++, data_inicial);
                        } else {
                            insertStmt.setNull(i++, Types.DATE);
                        }

                        // Validação de data_final
                        if ((!data_final.equals("          ")) && (!data_final.equals("null")) && (!data_final.isEmpty())) {
                            insertStmt.setString(i++, data_final);
                        } else {
                            insertStmt.setNull(i++, Types.DATE);
                        }

                        insertStmt.setString(i++, imagem);

                        // Validação de data_cadastro
                        if ((!data_cadastro.equals("          ")) && (!data_cadastro.equals("null")) && (!data_cadastro.isEmpty())) {
                            insertStmt.setString(i++, data_cadastro);
                        } else {
                            insertStmt.setNull(i++, Types.DATE);
                        }

                        insertStmt.setInt(i++, usr_cadastro);
                        insertStmt.setString(i++, observacao);
                        insertStmt.setInt(i++, lancou_gestor);

                        insertStmt.addBatch();
                        chavesPendentes.add(matricula + "|" + data_inicial);
                        novos++;

                        // Adicionar à lista para atualização posterior
                        atestadosParaAtualizar.add(new AtestadoTemp(matricula, data_inicial, data_final));
                    }

                    // Executa o batch a cada 118 registros
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhaLote = true;
                            updateStmt.clearBatch();
                        }
                        try {
                            insertStmt.executeBatch();
                            confirmados = atestadosParaAtualizar.size();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged, its rows not written leave the service list
                            // and the file is kept; the counter still resets, so reading continues
                            // with the next lines.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhaLote = true;
                            JdbcUtil.descartarNaoGravadas(atestadosParaAtualizar.subList(confirmados, atestadosParaAtualizar.size()), sqlEx);
                            confirmados = atestadosParaAtualizar.size();
                            // Both batches are cleared here; the update batch has already run or
                            // been cleared, so this only makes sure nothing stays queued.
                            updateStmt.clearBatch();
                            insertStmt.clearBatch();
                        }
                        count = 0; // Reseta o contador após a execução do batch
                        chavesPendentes.clear();
                        logger.info("Atestado(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // An error in the lookup or in queuing this line affects only this line; rows
                    // already queued stay and reading goes on.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhaLote = true;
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

            // Executa quaisquer operações restantes no batch
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhaLote = true;
                }
                try {
                    insertStmt.executeBatch();
                    confirmados = atestadosParaAtualizar.size();
                    logger.info("Atestado(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhaLote = true;
                    JdbcUtil.descartarNaoGravadas(atestadosParaAtualizar.subList(confirmados, atestadosParaAtualizar.size()), sqlEx);
                    confirmados = atestadosParaAtualizar.size();
                }
            }
            // Reached only when reading finished without an escaping exception; a single failed
            // batch or row error is enough to keep the file.
            concluido = !falhaLote;
        } catch (IOException | SQLException ex) {
            // Errors opening the file, getting the connection or preparing statements, and IO
            // errors while reading, end the run with concluido still false.
            logger.error("Erro durante a operação de salvarAtestado: ", ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deletion sits in finally so it is checked whatever happened, yet only a complete run
            // without any failure removes the file.
            File fileTxt = new File(FILENAME);
            if (concluido && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // Limpar estruturas de dados
            campos = null;
            linha = null;   // Libera a referência à linha lida

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);

            // The service calls below run from finally after the connection is closed, even after
            // a caught error, for the confirmed prefix only; an exception thrown by the service
            // ends the loop and leaves the method.
            logger.info("Finalizando salvarAtestado");

            // Atualizar atestados coletados em lote após a conclusão
            for (AtestadoTemp atestado : atestadosParaAtualizar.subList(0, confirmados)) {
                // Runs after this method's connection has been closed, in the order the rows were
                // inserted.
                AtestadoService.atualizarAtestadoService(atestado.matricula(), atestado.dataInicial(), atestado.dataFinal());
            }
        }
    }

    /**
     * Opens no connection: each line's matricula and raw dates go straight to
     * AtestadoService.apagarAtestadoService, and only the first four fields are needed. Anything
     * thrown by reading or by the service leaves the method before the file check, so the file is
     * kept then.
     */
    public void deletarAtestado(String FILENAME) throws IOException {
        logger.info("Iniciando deletarAtestado");
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Fields past the fourth are ignored, so a nine-field save-format line is
                    // accepted here too.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    data_inicial = campos[i++];
                    data_final = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pular para a próxima linha
                }

                // Dates are passed as read, so blank or "null" text reaches the service unchanged.
                AtestadoService.apagarAtestadoService(matricula, data_inicial, data_final);
            }
        }
        File fileTxt = new File(FILENAME);
        // Unlike salvarAtestado, the file is deleted after any run that gets here, even when lines
        // were skipped as malformed.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("Finalizando deletarAtestado");
    }


    /**
     * Only logs; no resource is held between calls, since each method opens and closes its own.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Atestado.");
    }
}
