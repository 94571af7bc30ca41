/*
 * Imports stock definition rows from a text file into the estoqdef table. Rows whose
 * codigo_estoque already exists are updated and the rest are inserted. salvarEstoqDef reads the
 * file as ISO-8859-1 and splits each line on the literal "},{" into 31 fields. It looks up the
 * code with a SELECT and queues the values in either an UPDATE or an INSERT batch. Both batches
 * are sent together every BATCH_SIZE queued rows and once more after the last line, and the file
 * is deleted only when no read or database step failed.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Opens and closes its connection and statements inside each salvarEstoqDef call, so close only
 * logs; implementing AutoCloseable lets callers use it in try-with-resources.
 */
public class EstoqDef implements AutoCloseable {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(EstoqDef.class);

    /**
     * Counts updates and inserts together: with 100 updates and 18 inserts queued, the 118th row
     * triggers a flush of both batches.
     */
    static final int BATCH_SIZE = 118;
    //PreparedStatement chamado apenas uma vez.
    public void salvarEstoqDef(String FILENAME) throws IOException {

        logger.info("Iniciando salvarEstoqDef");
        // count is the number of rows queued since the last flush; atualizados and novos are
        // totals for the whole run and are logged even when it fails.
        int count = 0;
        int atualizados = 0;
        int novos = 0;
        // Holds the codigo_estoque of each insert queued since the last flush, so a repeated code
        // inside one batch can be detected.
        Set<Integer> pendentes = new HashSet<>();
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;
        
        // The select, update and insert statements are prepared once and reused for every line;
        // all resources here close in reverse order before the catch and finally below run.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),java.nio.charset.StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM estoqdef WHERE codigo_estoque=?");
            PreparedStatement updateStmt = connection.prepareStatement("UPDATE estoqdef SET recnum=?, codigo_estoque=?, descricao=?, especificacao1=?, " + "especificacao2=?, codigo_escola=?, ptr_sequencia=?,produto_servico=?, caixa_x_saldo=?, usa_titular=?, usa_historico=?," + "valor_compra=?,qtd_minima=?, saldo=?, valor_unitario=?, valor_minimo=?, cod_categoria=?, cod_de_barras=?, qtd_p_impressao=?, centro_de_custo=?," + "entrega_depois=?,classificacao=?, cod_entradas=?, cod_saidas=?, unidade=?, contab_compra=?, contab_venda=?, descricao_longa=?, comerc_servico=?, exibe_no_app=?, confpix=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO estoqdef (recnum, codigo_estoque, descricao, especificacao1, "
                    + "especificacao2, codigo_escola, ptr_sequencia, produto_servico, caixa_x_saldo, usa_titular, usa_historico,"
                    + "valor_compra,qtd_minima, saldo, valor_unitario, valor_minimo, cod_categoria, cod_de_barras, qtd_p_impressao, centro_de_custo,"
                    + "entrega_depois,classificacao, cod_entradas, cod_saidas, unidade, contab_compra, contab_venda, descricao_longa, comerc_servico, exibe_no_app, confpix)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,"
                    + " ?,?,?,?,?,?,?,?,?,?,"
                    + " ?,?,?,?,?,?,?,?,?,?,"
                    + " ?  )")) {
            // From here on only a read or database error sets falhou; a malformed line is skipped
            // without it, so the file can still be deleted.
            falhou = false;

            String linha;
            String[] campos = null;
            // Declared outside the loop and all assigned in the parse block; the continue in its
            // catch means they are never bound after a failed parse.
            int recnum, codigo_estoque,  codigo_escola, ptr_sequencia, qtd_minima, saldo, cod_categoria, qtd_p_impressao, centro_de_custo, exibe_no_app, confpix;
            String descricao, especificacao1, especificacao2, produto_servico,caixa_x_saldo, usa_titular, usa_historico, valor_compra, valor_unitario, valor_minimo, cod_de_barras, 
              descricao_longa, comerc_servico, contab_compra, contab_venda, entrega_depois, classificacao, cod_entradas,cod_saidas, unidade;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes the braces literal; the limit -1 keeps trailing empty
                    // fields, so a line ending in an empty value still yields all 31 fields. Fewer
                    // than 31 raises ArrayIndexOutOfBoundsException, and extra fields are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // i walks the fields in file order, which must match the order the parameters
                    // are bound below: campos[0] is recnum and campos[30] is confpix.
                    int i=0;
                    // Integer fields must be plain decimal text; a value such as " 5" or "5.0"
                    // throws NumberFormatException and skips the line.
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_estoque = Integer.parseInt(campos[i++]);
                    descricao = campos[i++];
                    especificacao1 = campos[i++];
                    especificacao2 = campos[i++];
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ptr_sequencia = Integer.parseInt(campos[i++]);
                    produto_servico = campos[i++];
                    caixa_x_saldo = campos[i++];
                    usa_titular = campos[i++];
                    usa_historico = campos[i++];
                    // The valor_ values are not parsed here; they are bound with setString, so
                    // converting them is left to the database column.
                    valor_compra = campos[i++];
                    qtd_minima = Integer.parseInt(campos[i++]);
                    saldo = Integer.parseInt(campos[i++]);
                    valor_unitario = campos[i++];
                    valor_minimo = campos[i++];
                    cod_categoria =Integer.parseInt(campos[i++]);
                    cod_de_barras = campos[i++];
                    qtd_p_impressao = Integer.parseInt(campos[i++]);
                    centro_de_custo =Integer.parseInt(campos[i++]);
                    entrega_depois = campos[i++];
                    classificacao = campos[i++];
                    cod_entradas = campos[i++];
                    cod_saidas = campos[i++];
                    unidade = campos[i++];
                    contab_compra = campos[i++];
                    contab_venda = campos[i++];
                    descricao_longa = campos[i++];
                    comerc_servico = campos[i++];
                    exibe_no_app = Integer.parseInt(campos[i++]);
                    confpix = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // The existence check sees only rows already sent to the database, so a
                // codigo_estoque already queued for insert flushes both batches first.
                selectStmt.setInt(1, codigo_estoque);
                try {
                    if (pendentes.contains(codigo_estoque)) {
                        try {
                            // An update failure here is logged and the insert flush still runs; an
                            // exception from insertStmt.executeBatch() reaches the handler for the
                            // whole line, which marks the run failed and moves on without queuing
                            // this line.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        insertStmt.executeBatch();
                        // Both batches were just sent, so the combined counter and the pending
                        // codes restart.
                        count = 0;
                        pendentes.clear();
                    }
                    // res.getInt(1) below is the id of the matching row; if several rows share
                    // this codigo_estoque, only the first one returned is updated.
                    ResultSet res = selectStmt.executeQuery();
                    if (res.next()) {
                        int i=1;
                        // Parameters 1 to 31 follow the SET order of updateStmt, and parameter 32
                        // is the id in the WHERE clause.
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, codigo_estoque);
                        updateStmt.setString(i++, descricao);
                        updateStmt.setString(i++, especificacao1);
                        updateStmt.setString(i++, especificacao2);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ptr_sequencia);
                        updateStmt.setString(i++, produto_servico);
                        updateStmt.setString(i++, caixa_x_saldo);
                        updateStmt.setString(i++, usa_titular);
                        updateStmt.setString(i++, usa_historico);
                        updateStmt.setString(i++, valor_compra);
                        updateStmt.setInt(i++,qtd_minima);
                        updateStmt.setInt(i++, saldo);
                        updateStmt.setString(i++, valor_unitario);
                        updateStmt.setString(i++, valor_minimo);
                        updateStmt.setInt(i++, cod_categoria);
                        updateStmt.setString(i++, cod_de_barras);
                        updateStmt.setInt(i++,qtd_p_impressao);
                        updateStmt.setInt(i++, centro_de_custo);
                        updateStmt.setString(i++, entrega_depois);
                        updateStmt.setString(i++, classificacao);
                        updateStmt.setString(i++, cod_entradas);
                        updateStmt.setString(i++, cod_saidas);
                        updateStmt.setString(i++, unidade);
                        updateStmt.setString(i++, contab_compra);
                        updateStmt.setString(i++, contab_venda);
                        updateStmt.setString(i++, descricao_longa);
                        updateStmt.setString(i++, comerc_servico);
                        updateStmt.setInt(i++,exibe_no_app);
                        updateStmt.setInt(i++,confpix);
                        updateStmt.setInt(i++, res.getInt(1));
                        
                        updateStmt.addBatch();
                        atualizados++;
                        
                    } else {
                        int i=1;
                        // Same 31 values in the INSERT column order, with no id, since the row
                        // does not exist yet.
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_estoque);
                        insertStmt.setString(i++, descricao);
                        insertStmt.setString(i++, especificacao1);
                        insertStmt.setString(i++, especificacao2);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ptr_sequencia);
                        insertStmt.setString(i++, produto_servico);
                        insertStmt.setString(i++, caixa_x_saldo);
                        insertStmt.setString(i++, usa_titular);
                        insertStmt.setString(i++, usa_historico);
                        insertStmt.setString(i++, valor_compra);
                        insertStmt.setInt(i++, qtd_minima);
                        insertStmt.setInt(i++, saldo);
                        insertStmt.setString(i++, valor_unitario);
                        insertStmt.setString(i++, valor_minimo);
                        insertStmt.setInt(i++, cod_categoria);
                        insertStmt.setString(i++, cod_de_barras);
                        insertStmt.setInt(i++, qtd_p_impressao);
                        insertStmt.setInt(i++, centro_de_custo);
                        insertStmt.setString(i++, entrega_depois);
                        insertStmt.setString(i++, classificacao);
                        insertStmt.setString(i++, cod_entradas);
                        insertStmt.setString(i++, cod_saidas);
                        insertStmt.setString(i++, unidade);
                        insertStmt.setString(i++, contab_compra);
                        insertStmt.setString(i++, contab_venda);
                        insertStmt.setString(i++, descricao_longa);
                        insertStmt.setString(i++, comerc_servico);
                        insertStmt.setInt(i++, exibe_no_app);
                        insertStmt.setInt(i++, confpix);
                        insertStmt.addBatch();
                        // Recorded so that a later line with the same codigo_estoque flushes this
                        // insert before its lookup.
                        pendentes.add(codigo_estoque);
                        novos++;
                    }
                    count++;
                    // With BATCH_SIZE 118, a file of 300 valid lines flushes after rows 118 and
                    // 236, and the last 64 are sent after the loop.
                    if (count == BATCH_SIZE) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged and keeps the file. count is still reset
                            // and later lines are processed, while atualizados and novos keep
                            // counting the rows that were queued, not the rows confirmed.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // Runs even if the update batch failed, so queued inserts are still
                        // attempted.
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("EstoqDef(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // A database error for one line marks the run failed, but the loop continues
                    // with the next line.
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
            }
            // Sends whatever is left after the last full batch; when count is 0 both batches are
            // already empty.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("EstoqDef(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (SQLException | IOException ex) {
            // Covers failures to open the file, get the connection, prepare the statements, read a
            // line or close these resources.
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // This runs in finally, but the input file is kept when opening, reading or a
            // database step failed. A failed delete logs nothing.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // Logged even after a failure; the numbers count queued rows.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEstoqDef");
        }
    }
    @Override
    public void close() {
        // Only logs; every JDBC resource was already closed by the try-with-resources in
        // salvarEstoqDef.
        logger.info("Recursos liberados em EstoqDef.");
    }
}
