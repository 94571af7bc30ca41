/*
 * Mirrors text records into the abcdedis table, where a row is identified by the pair definicao
 * and ord_disciplina. salvarAbcdeDis parses thirteen fields per line, looks the pair up with a
 * prepared SELECT, and queues an UPDATE for a found id or an INSERT otherwise. Both batches are
 * sent once BATCH_SIZE lines are queued, and again after the last line. A repeated new pair forces
 * an earlier INSERT send through JdbcUtil.executeBatch. deletarAbcdeDis removes the rows whose
 * pair a line names. Each method opens its own reader and connection from ConexaoPropertiesHikari,
 * and its local falhou flag decides whether the input file is deleted.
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
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Loads and removes abcdedis rows, keyed by the pair definicao and ord_disciplina, from
 * "},{"-separated text files. Both methods delete their input file when they finish, and keep it
 * when opening, reading or a batch fails.
 */
public class AbcdeDis implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(AbcdeDis.class);
    /**
     * Counts queued lines, updates and inserts together, before both batches are sent.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Upserts one row per line by the pair definicao and ord_disciplina: a found id is updated,
     * otherwise a row is inserted. Lines that fail to parse are logged and skipped. IOException
     * and SQLException from opening or reading are logged, passed to the caller as IOException,
     * and the input file is kept, as it is after a failed batch.
     */
    public void salvarAbcdeDis(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAbcdeDis");
        // Incremented when a statement is queued, so the logged totals include rows from batches
        // that later failed and were cleared.
        int atualizados = 0;
        int novos = 0;

        String linha;
        // Lines queued since the last full send. The early INSERT send for a repeated pair does
        // not reset it.
        int count = 0;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // The comma keeps the pairs distinct: definicao 12 with ord_disciplina 3 gives "12,3",
        // while 1 with 23 gives "1,23".
        Set<String> chavesNovas = new HashSet<>();

        // Variáveis para os campos
        int recnum;
        int definicao;
        int ord_disciplina;
        int codigo_escola;
        int ano;
        int cod_disciplina;
        int coluna_inicial;
        int coluna_final;
        String pct_dissertativ;
        String disc_eh_lingua;
        String nome_disciplina;
        int nota_maxima;
        int nao_visualizar;

        // The reader is opened first, so a missing file fails before a connection is taken.
        // Resources close in reverse order when the try ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM abcdedis WHERE definicao=? AND ord_disciplina=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE abcdedis SET recnum=?, codigo_escola=?, ano=?, cod_disciplina=?, coluna_inicial=?, coluna_final=?, pct_dissertativ=?, disc_eh_lingua=?, nome_disciplina=?, nota_maxima=?, nao_visualizar=?  WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO abcdedis (recnum,definicao,ord_disciplina,codigo_escola,ano, cod_disciplina,coluna_inicial,coluna_final, pct_dissertativ, disc_eh_lingua, nome_disciplina, nota_maxima, nao_visualizar) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?)")
        ) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes "},{" literal. Limit -1 keeps a trailing empty field, so
                    // a line ending in the separator still yields thirteen pieces when
                    // nao_visualizar is present before it.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // Fields are read by position. A short line raises
                    // ArrayIndexOutOfBoundsException, and a non-numeric integer field raises
                    // NumberFormatException. Pieces after the thirteenth are ignored.
                    recnum = Integer.parseInt(campos[i++]);
                    definicao = Integer.parseInt(campos[i++]);
                    ord_disciplina = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    coluna_inicial = Integer.parseInt(campos[i++]);
                    coluna_final = Integer.parseInt(campos[i++]);
                    pct_dissertativ = campos[i++];
                    disc_eh_lingua = campos[i++];
                    nome_disciplina = campos[i++];
                    nota_maxima = Integer.parseInt(campos[i++]);
                    nao_visualizar = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Skipping does not set falhou, so malformed lines alone do not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Deve ser ignorado em caso de erro
                }

                // Only written rows are seen, so the queued inserts are sent first when a new key
                // pair repeats before a flush.
                String chave = definicao + "," + ord_disciplina;
                if (chavesNovas.contains(chave)) {
                    // JdbcUtil.executeBatch gets the running count. A false result sets falhou
                    // through |=, which never clears an earlier true. Only insertStmt is sent
                    // here, so queued updates wait for the next full or final send.
                    falhou |= !JdbcUtil.executeBatch(insertStmt, "INSERT", "abcdedis", count);
                    chavesNovas.clear();
                }
                // Parameters are bound after the early send, so the SELECT sees the row just
                // inserted and the repeated pair becomes an UPDATE.
                selectStmt.setInt(1, definicao);
                selectStmt.setInt(2, ord_disciplina);

                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        int i = 1;
                        // The key columns are not in the SET list because the matched id already
                        // has this pair. Eleven values fill slots 1 to 11.
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ano);
                        updateStmt.setInt(i++, cod_disciplina);
                        updateStmt.setInt(i++, coluna_inicial);
                        updateStmt.setInt(i++, coluna_final);
                        updateStmt.setString(i++, pct_dissertativ);
                        updateStmt.setString(i++, disc_eh_lingua);
                        updateStmt.setString(i++, nome_disciplina);
                        updateStmt.setInt(i++, nota_maxima);
                        updateStmt.setInt(i++, nao_visualizar);
                        // i is 12 here, the WHERE id placeholder.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, definicao);
                        insertStmt.setInt(i++, ord_disciplina);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setInt(i++, coluna_inicial);
                        insertStmt.setInt(i++, coluna_final);
                        insertStmt.setString(i++, pct_dissertativ);
                        insertStmt.setString(i++, disc_eh_lingua);
                        insertStmt.setString(i++, nome_disciplina);
                        insertStmt.setInt(i++, nota_maxima);
                        insertStmt.setInt(i++, nao_visualizar);
                        insertStmt.addBatch();
                        // Only inserts are tracked, because an UPDATE targets a row the SELECT can
                        // already see.
                        chavesNovas.add(chave);
                        novos++;
                    }

                    count++;
                    // Executa o batch para ambos os stmts ao atingir BATCH_SIZE
                    if (count == BATCH_SIZE) {
                        try {
                            // The update and insert batches fail independently: each failure is
                            // logged, reported and cleared, keeps the file, and the other batch is
                            // still sent.
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            // Log com stack trace; mensagem inclui a exceção
                            logger.error("Erro ao executar batch de UPDATE: ", ex);
                            falhou = true;
                            try {
                                // Clearing keeps failed statements out of the next send. Those
                                // lines are not retried in this run.
                                updateStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdedis", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de UPDATE: ", clearEx);
                            }
                        }

                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            falhou = true;
                            try {
                                insertStmt.clearBatch();
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("abcdedis", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }

                        // Both batches are empty now, so the counter and the key set restart
                        // together.
                        count = 0;
                        chavesNovas.clear();
                        logger.info("AbcdeDis(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // A lookup failure skips only this line; the file is kept.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closes this line's result set. The outer finally closes the same object
                    // again, which JDBC treats as a no-op once it is closed.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Sends what is left after the last full batch. For 250 queued lines, sends happen at
            // 118 and 236, and 14 remain for this step.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais UPDATE: ", ex);
                    falhou = true;
                    try {
                        updateStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("abcdedis", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais UPDATE: ", clearEx);
                    }
                }

                try {
                    insertStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais INSERT: ", ex);
                    falhou = true;
                    try {
                        insertStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("abcdedis", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("AbcdeDis(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (IOException | SQLException ex) {
            // Covers opening the file, the connection and the statements, reading lines, and
            // closing the resources. Per-line SQLExceptions are handled inside the loop.
            logger.error("Erro durante a operação de salvarAbcdeDis: ", ex);
            falhou = true;
            // An IOException is rethrown unchanged, and a SQLException is wrapped to fit the
            // throws clause. The finally below runs before the caller sees either one, so the file
            // is kept and the counts are logged.
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException(ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The file is kept after a failed connection, read, lookup or batch so its data can be
            // loaded again.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAbcdeDis");
        }
    }


    /**
     * Deletes rows matching the second and third fields of each line. A line without three leading
     * integer fields is logged and skipped. A failed DELETE keeps the file.
     */
    public void deletarAbcdeDis(String FILENAME) throws IOException {
        logger.info("Iniciando deletarAbcdeDis");
        int atualizados = 0;
        // Starts false because open failures leave the method before the deletion step. A
        // FileNotFoundException propagates, and a SQLException returns from the catch below.
        boolean falhou = false;
        String linha;
        String[] campos = null;

        // This try has no catch, so an IOException from opening or reading the file reaches the
        // caller.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                // One Statement is reused for the existence query of every line.
                Statement stm = connection.createStatement();
                String cmd;
                ResultSet res;

                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    int definicao, ord_disciplina;
                    try {
                        int recnum = Integer.parseInt(campos[0]);
                        definicao = Integer.parseInt(campos[1]);
                        // Only the first three fields must be integers. Later fields may be
                        // anything or absent.
                        ord_disciplina = Integer.parseInt(campos[2]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", exception.getMessage(), linha, exception);
                        continue;
                    }
                    // A pair with no rows is passed over without being counted or deleted.
                    cmd = "SELECT recnum from abcdedis WHERE definicao =" + definicao + " AND ord_disciplina=" + ord_disciplina;
                    res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // Removes every row with this pair, not only the one the SELECT found
                        // first.
                        String queryDelete = "DELETE from abcdedis WHERE definicao =" + definicao + " AND ord_disciplina=" + ord_disciplina;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Definição:" + definicao + " Ordem:" + ord_disciplina + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // The loop continues after a failed DELETE, but the file will be kept.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A SQLException from the connection or a SELECT ends the method here and skips
                // the deletion step, so the file is kept.
                logger.error("Erro: ", ex);
                return;
            }
        }

        // Reached only when every line was read without an uncaught SQLException.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    @Override
    public void close() {
        // Only logs, because each method opens and closes its own resources and nothing is held
        // between calls.
        logger.info("Recursos liberados em AbcdeDis.");
    }
}
