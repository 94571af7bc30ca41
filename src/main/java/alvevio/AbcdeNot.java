/*
 * Loads rows from a text export into the abcdenot table and removes rows named in another export,
 * using JDBC batches on a connection from ConexaoPropertiesHikari. Each input line holds fields
 * separated by "},{". salvarAbcdeNot parses 23 fields and looks up the row by nine key columns. It
 * then queues an UPDATE when the stored values differ, or an INSERT when no row exists.
 * deletarAbcdeNot reads the first ten fields and queues a DELETE by id. Both methods flush every
 * BATCH_SIZE queued lines, log running totals, and delete the input file only when their falhou
 * flag stayed false.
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

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Instances have no fields. Each call opens its own reader, connection and statements in
 * try-with-resources and closes them before returning, so one instance can run both methods in
 * turn.
 */
public class AbcdeNot implements AutoCloseable {
    // Configuração do Logger
    static final org.slf4j.Logger logger = LoggerFactory.getLogger(AbcdeNot.class);

    // Tamanho do lote para inserções em batch
    private static final int BATCH_SIZE = 118;

    /**
     * Reads FILENAME as ISO-8859-1 and upserts each well-formed line. A failed batch is logged and
     * reported to WebhookService rather than thrown. Only a failure to open the file or the
     * connection, or an error outside the per-line handling, ends the run with an IOException.
     */
    public void salvarAbcdeNot(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAbcdeNot");
        // atualizados and novos are running totals that are reduced after a failed batch.
        // loteAtualizados and loteNovos count only what was queued since the last flush of that
        // batch, so the reduction is based on the batch that failed. count is the number of
        // UPDATEs and INSERTs queued together.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int loteAtualizados = 0;
        int loteNovos = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the keys of rows queued for INSERT but not yet executed. The SELECT cannot see
        // those rows, so without this set a second line with the same key before the flush would
        // queue a second INSERT instead of an UPDATE.
        Set<String> chavesNovas = new HashSet<>();
        // Declared outside the try so that finally can close the ResultSet from the last lookup.
        ResultSet res = null;

        // SQL statements
         String selectSql = "SELECT * FROM abcdenot WHERE matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=? AND ord_disciplina=?";
         // The WHERE id comes from column 1 of the SELECT * row, so the table's first column must
         // be the id. The nine key columns are written back with the same values they were looked
         // up by.
         String updateSql = "UPDATE abcdenot SET recnum=?, matricula=?, codigo_escola=?, ano=?, grau_serie=?, turno=?, turma=?, etapa=?, prova=?, ord_disciplina=?, coluna_inicial=?, coluna_final=?, cod_disciplina=?, nome_disciplina=?, nota_abcde=?, nota_dissert=?, nota_da_prova=?, lancado_abcde=?, lancado_dissert=?, lancado_sge=?, usr_not_dissert=?, certas=?, erradas=? WHERE id=?";
        // The 23 placeholders follow the file's field order and the SET list of updateSql, so both
        // binding blocks below advance one running index in the same order.
        String insertSql = "INSERT INTO abcdenot (recnum, matricula, codigo_escola, ano, grau_serie, turno, turma, etapa, prova, ord_disciplina, coluna_inicial, coluna_final, cod_disciplina, nome_disciplina, nota_abcde, nota_dissert, nota_da_prova, lancado_abcde, lancado_dissert, lancado_sge, usr_not_dissert, certas, erradas) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?)";

        try (
            // Abertura do arquivo e conexões
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(selectSql);
             PreparedStatement updateStmt = connection.prepareStatement(updateSql);
             PreparedStatement insertStmt = connection.prepareStatement(insertSql);
        ) {
            falhou = false;
            String linha;
            String[] campos = null;
            connection.createStatement();

            // Processamento de cada linha do arquivo
            while ((linha = reader.readLine()) != null) {
                // These locals are assigned only inside the try. The compiler accepts their use
                // after it only because the catch always ends in continue.
                int recnum, matricula, codigo_escola, ano, grau_serie, turma, prova, ord_disciplina, coluna_inicial, coluna_final, cod_disciplina, nota_abcde, nota_dissert, nota_da_prova, usr_not_dissert, certas, erradas;
                String nome_disciplina, turno, etapa, lancado_abcde, lancado_dissert, lancado_sge;

                try {
                    // Divisão da linha em campos
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Fields are read in order from index 0, so a line needs at least 23 fields,
                    // and any past the 23rd are ignored. With limit -1, empty fields are kept. For
                    // example, "1},{2},{" splits into "1", "2" and "". An empty text field such as
                    // turno stays an empty string, while an empty numeric field throws
                    // NumberFormatException.
                    int i = 0;

                    // Parsing dos campos
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    etapa = campos[i++];
                    prova = Integer.parseInt(campos[i++]);
                    ord_disciplina = Integer.parseInt(campos[i++]);
                    coluna_inicial = Integer.parseInt(campos[i++]);
                    coluna_final = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    nome_disciplina = campos[i++];
                    nota_abcde = Integer.parseInt(campos[i++]);
                    nota_dissert = Integer.parseInt(campos[i++]);
                    nota_da_prova = Integer.parseInt(campos[i++]);
                    lancado_abcde = campos[i++];
                    lancado_dissert = campos[i++];
                    lancado_sge = campos[i++];
                    usr_not_dissert = Integer.parseInt(campos[i++]);
                    certas = Integer.parseInt(campos[i++]);
                    erradas = Integer.parseInt(campos[i++]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A short or non-numeric line loses only itself. falhou is not set here, so
                    // the input file can still be deleted at the end.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Definição dos parâmetros da query de seleção
                selectStmt.setInt(1, matricula);
                // These binds sit outside the per-line SQLException handler. An error here leaves
                // the loop and reaches the outer catch, which ends the whole run.
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, grau_serie);
                selectStmt.setString(5, turno);
                selectStmt.setInt(6, turma);
                selectStmt.setString(7, etapa);
                selectStmt.setInt(8, prova);
                selectStmt.setInt(9, ord_disciplina);

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + grau_serie + "|" + turno + "|" + turma + "|" + etapa + "|" + prova + "|" + ord_disciplina;
                    if (chavesNovas.contains(chave)) {
                        try {
                            // Only the insert batch is flushed here, and queued UPDATEs stay
                            // pending. loteNovos and chavesNovas reset afterwards but count does
                            // not, so the size-based flush still comes BATCH_SIZE queued lines
                            // after the previous one.
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            falhou = true;
                            // naoGravadas receives the exception and the size of the failed insert
                            // batch, and its result is subtracted from the new-row total.
                            novos -= JdbcUtil.naoGravadas(ex, loteNovos);
                            try {
                                insertStmt.clearBatch();
                                 WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdenot", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        loteNovos = 0;
                        chavesNovas.clear();
                    }
                    // Only the first matching row is used. The row is read as stored, so an UPDATE
                    // already queued for the same key is not reflected in this comparison.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Comparação com os dados do banco de dados
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        // Starting at column 2 leaves out the id. The resulting text lines up with
                        // an input line only when the columns after id follow the file's field
                        // order.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // Columns from the second onward (skipping id) are joined, each followed
                        // by "},{", and the line is skipped only when it equals this text, with
                        // or without that trailing separator. Any null column becomes the text
                        // "null" here.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            // An unchanged line continues before the counter below. It neither
                            // queues a statement nor moves count toward a flush.
                            continue; // Não há mudanças
                        }

                        // Atualização do registro
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, matricula);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ano);
                        updateStmt.setInt(i++, grau_serie);
                        updateStmt.setString(i++, turno);
                        updateStmt.setInt(i++, turma);
                        updateStmt.setString(i++, etapa);
                        updateStmt.setInt(i++, prova);
                        updateStmt.setInt(i++, ord_disciplina);
                        updateStmt.setInt(i++, coluna_inicial);
                        updateStmt.setInt(i++, coluna_final);
                        updateStmt.setInt(i++, cod_disciplina);
                        updateStmt.setString(i++, nome_disciplina);
                        updateStmt.setInt(i++, nota_abcde);
                        updateStmt.setInt(i++, nota_dissert);
                        updateStmt.setInt(i++, nota_da_prova);
                        updateStmt.setString(i++, lancado_abcde);
                        updateStmt.setString(i++, lancado_dissert);
                        updateStmt.setString(i++, lancado_sge);
                        updateStmt.setInt(i++, usr_not_dissert);
                        updateStmt.setInt(i++, certas);
                        updateStmt.setInt(i++, erradas);
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        // This counts the UPDATE as done now, and the total is reduced later if
                        // its batch fails.
                        atualizados++;
                        loteAtualizados++;

                    } else {
                        // Inserção de novo registro
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, matricula);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setString(i++, turno);
                        insertStmt.setInt(i++, turma);
                        insertStmt.setString(i++, etapa);
                        insertStmt.setInt(i++, prova);
                        insertStmt.setInt(i++, ord_disciplina);
                        insertStmt.setInt(i++, coluna_inicial);
                        insertStmt.setInt(i++, coluna_final);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setString(i++, nome_disciplina);
                        insertStmt.setInt(i++, nota_abcde);
                        insertStmt.setInt(i++, nota_dissert);
                        insertStmt.setInt(i++, nota_da_prova);
                        insertStmt.setString(i++, lancado_abcde);
                        insertStmt.setString(i++, lancado_dissert);
                        insertStmt.setString(i++, lancado_sge);
                        insertStmt.setInt(i++, usr_not_dissert);
                        insertStmt.setInt(i++, certas);
                        insertStmt.setInt(i++, erradas);
                        insertStmt.addBatch();
                        // Remembering the key makes a later line with the same key trigger the
                        // insert flush above before its lookup.
                        chavesNovas.add(chave);
                        novos++;
                        loteNovos++;
                    }

                    // Execução em lote após atingir o tamanho do lote
                    if (++count == BATCH_SIZE) {
                     // count covers both statement kinds. With BATCH_SIZE 118, for example, 100
                     // updates and 18 inserts trigger this flush on the 118th queued line. Updates
                     // run first, then inserts.
                     try {
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            // A failed batch sets falhou so the input file is kept, and the
                            // webhook receives the table name and the driver's message. The insert
                            // batch below still runs.
                            falhou = true;
                            atualizados -= JdbcUtil.naoGravadas(ex, loteAtualizados);
                            try {
                                updateStmt.clearBatch();
                                 WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdenot", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de UPDATE: ", clearEx);
                            }
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            falhou = true;
                            novos -= JdbcUtil.naoGravadas(ex, loteNovos);
                            try {
                                insertStmt.clearBatch();
                                 WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdenot", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        // These reset after both flushes whether they failed or not, so the lote
                        // counters only ever describe statements queued after this point.
                        count = 0;
                        loteAtualizados = 0;
                        loteNovos = 0;
                        chavesNovas.clear();
                        logger.info("AbcdeNot(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // A lookup or bind failure ends only this line. The loop continues, but falhou
                    // keeps the file.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Execução final dos lotes restantes
            if (count > 0) {
                // This runs only when statements remain queued after the last size-based flush. If
                // exactly 118 lines changed, count is 0 here and this block is skipped.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    falhou = true;
                    atualizados -= JdbcUtil.naoGravadas(ex, loteAtualizados);
                    try {
                        updateStmt.clearBatch();
                         WebhookService webhook = new WebhookService();
                            webhook.analytics("abcdenot", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais UPDATE: ", clearEx);
                    }
                }
                try {
                    insertStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais INSERT: ", ex);
                    falhou = true;
                    novos -= JdbcUtil.naoGravadas(ex, loteNovos);
                    try {
                        insertStmt.clearBatch();
                         WebhookService webhook = new WebhookService();
                            webhook.analytics("abcdenot", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("AbcdeNot(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (IOException | SQLException ex) {
            // I/O and connection errors are logged here and rethrown as IOException, and the
            // input file is kept.
            logger.error("Erro durante a operação de salvarAbcdeNot: ", ex);
            falhou = true;
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        } finally {
            // Fechamento do ResultSet
            if (res != null) {
                // The statements and connection were already closed by try-with-resources before
                // this finally runs. Only the last ResultSet is still referenced.
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Exclusão do arquivo após o processamento
            File fileTxt = new File(FILENAME);

            // This runs in finally, so the input file is removed when processing succeeded, but
            // kept when a lookup or batch failed or it stopped on an error.
            if (!falhou && fileTxt.delete()){
                logger.info( "{} foi deletado!",fileTxt.getName());
            }

            // Totals are logged even after an exception, so they show how much had been written
            // before the failure.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAbcdeNot");
        }
    }

    /**
     * Removes, for each line of FILENAME, the first row whose nine key fields match. Field 0 must
     * still be numeric even though its value is unused. After a read, connection, lookup or batch
     * error the file is kept.
     */
    public void deletarAbcdeNot(String FILENAME) throws IOException {
        logger.info("Iniciando deletarAbcdeNot");
        int excluido = 0;
        int count = 0;
        // This local copy of BATCH_SIZE sets how many parsed lines pass between flushes of the
        // delete batch.
        int batchsize = BATCH_SIZE;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // SQL statements
        String selectSql = "SELECT id FROM abcdenot WHERE matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND prova=? AND ord_disciplina=?";
        // The SELECT returns the id, and this DELETE removes that single row for the line.
        String deleteSql = "DELETE FROM abcdenot WHERE id=?";

        try (
            // Abertura do arquivo e conexões
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(selectSql);
             PreparedStatement deleteStmt = connection.prepareStatement(deleteSql);
        ) {
            falhou = false;
            String linha;
            String[] campos = null;

            // Processamento de cada linha do arquivo
            while ((linha = reader.readLine()) != null) {
                int matricula, codigo_escola, ano, grau_serie, turma, prova, ord_disciplina;
                String turno, etapa;

                try {
                    // Divisão da linha em campos
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Parsing dos campos (recnum só é validado)
                    Integer.parseInt(campos[0]);
                    // Fields 1 to 9 form the same nine-column key, in the same positions, as in
                    // the lines read by salvarAbcdeNot. Fields after index 9 are neither parsed
                    // nor checked.
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    grau_serie = Integer.parseInt(campos[4]);
                    turno = campos[5];
                    turma = Integer.parseInt(campos[6]);
                    etapa = campos[7];
                    prova = Integer.parseInt(campos[8]);
                    ord_disciplina = Integer.parseInt(campos[9]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // As in salvarAbcdeNot, a malformed line is skipped without setting falhou.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Definição dos parâmetros da query de seleção
                selectStmt.setInt(1, matricula);
                // These binds are outside the per-line handler. An SQLException here goes to the
                // outer catch, which stops reading and keeps the file.
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, grau_serie);
                selectStmt.setString(5, turno);
                selectStmt.setInt(6, turma);
                selectStmt.setString(7, etapa);
                selectStmt.setInt(8, prova);
                selectStmt.setInt(9, ord_disciplina);
                ResultSet res = null;

                try {
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Exclusão do registro
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        // excluido counts queued deletes, not rows the database confirmed. A
                        // failed batch does not reduce it.
                        excluido++;
                    }

                    // Execução em lote após atingir o tamanho do lote
                    if (++count == batchsize) {
                        // count also advances for lines with no matching row, so a flush may send
                        // an empty or partial batch. A failed delete batch is logged and keeps the
                        // file, and is not cleared.
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // count resets even when the batch failed, so flushes stay evenly spaced.
                        count = 0;
                        logger.info("AbcdeNot(s): {} excluídos", excluido);
                    }

                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Execução final dos lotes restantes
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar batch: ", sqlEx);
                    falhou = true;
                }
                logger.info("AbcdeNot(s): {} excluídos", excluido);
            }

        } catch (IOException | SQLException ex) {
            // Unlike salvarAbcdeNot, the error is not rethrown. The caller returns normally and
            // can tell only from the logs and the kept file.
            logger.error("Erro durante a operação de deletarAbcdeNot: ", ex);
            falhou = true;
        } finally {
            // Exclusão do arquivo após o processamento
            File fileTxt = new File(FILENAME);
            // The file is removed only when every lookup and batch succeeded. A failed delete also
            // leaves it in place, which is only logged.
            if(!falhou && fileTxt.delete()){
                logger.info( "{} foi deletado!",fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarAbcdeNot");
        }
    }

    @Override
    public void close() {
        // No resources are held between calls, so closing only logs, and the instance remains
        // usable.
        logger.info("Recursos liberados em AbcdeNot.");
    }
}
