/*
 * Imports rows of the vtb table from a text file and removes rows listed in another such file.
 * Each line holds fields separated by },{ and is read as ISO-8859-1. salvarVtb looks each line's
 * cod_vtb up with a select, then queues either an update of the matched id or an insert, and sends
 * both batches every 118 lines and once more at the end. deletarVtb looks rows up the same way and
 * batches deletes of the ids it finds. Parsed values reach the statements through the instance
 * fields, which each line overwrites, so two calls sharing one instance at the same time would
 * overwrite each other's values.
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

import util.JdbcUtil;

public class Vtb implements AutoCloseable {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(Vtb.class);

    /*
    Classe com atributos de VTB, métodos para salvar, excluir Vestibular e liberar recursos.
    Parâmetros para salvar e deletar são nomes de arquivos TXT correspondentes.
    */

    private int recnum;
    /**
     * Lookup key of a row, parsed with new BigDecimal, so it keeps the scale written in the file.
     */
    private BigDecimal cod_vtb;
    private String descricao;
    private int ies_codigo;
    private String classificacao;
    private String sigilo;
    private String formula_bruto;
    private String formula_padr;
    private String formula_nota;
    private String arquivo_abcde;
    private String insc_automatic;
    private int prox_inscricao;
    private String simbolo_branco;
    private String simbolo_mult;
    /**
     * Kept as text. Ten spaces, the word null or an empty value are bound as SQL NULL of type
     * DATE, and any other value is bound as a string.
     */
    private String data_referencia;
    private String eh_quota;
    private String nao_eh_quota;
    private String enem;

    // Método para salvar vestibulares a partir do arquivo txt baixado
    public void salvarVtb(String FILENAME) throws IOException {

        logger.info("Iniciando salvarVtb");

        // variáveis
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Lines per flush. On the 118th line that reaches the batching step, both batches are sent
        // and the counters behind them are reset.
        int batchsize = 118;
        // Counts the updates queued since the last flush. When the update batch fails, this count
        // is passed to JdbcUtil.naoGravadas, and its result is taken off atualizados.
        int pendentesAtualizados = 0;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the cod_vtb values queued for insert since the last flush. A repeated key sends
        // the batch before it is added again, so each key is held at most once and the size serves
        // as the count of queued inserts. BigDecimal.equals counts scale, so 7 and 7.0 are two
        // keys.
        Set<BigDecimal> pendentes = new HashSet<>();

        // The reader, the connection and the three statements close in reverse order when the
        // block ends, after the final batches.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtb WHERE cod_vtb=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE vtb SET recnum=?, descricao=?, ies_codigo=?, classificacao=?, sigilo=?, "
                        + "formula_bruto=?, formula_padr=?, formula_nota=?, arquivo_abcde=?, insc_automatic=?, prox_inscricao=?, simbolo_branco=?, "
                        + "simbolo_mult=?, data_referencia=?, eh_quota=?, nao_eh_quota=?, enem=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO vtb (recnum, cod_vtb, descricao, ies_codigo, classificacao, sigilo, "
                        + "formula_bruto, formula_padr, formula_nota, arquivo_abcde, insc_automatic, prox_inscricao, simbolo_branco, "
                        + "simbolo_mult, data_referencia, eh_quota, nao_eh_quota, enem) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?)")) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes },{ literal, since braces are regex syntax. The limit -1
                    // keeps trailing empty fields, so a line ending in empty values still yields
                    // index 17 instead of a shorter array. Because split never yields null
                    // entries, data_referencia is never null.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Mapear os campos para as variáveis do modelo
                    int i = 0;
                    // Fields come in this fixed order, 18 in all (indices 0 to 17), and extra
                    // fields are ignored. Too few fields raise ArrayIndexOutOfBoundsException, and
                    // a non-numeric recnum, cod_vtb, ies_codigo or prox_inscricao raises
                    // NumberFormatException; either one skips the line.
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    descricao = campos[i++];
                    ies_codigo = Integer.parseInt(campos[i++]);
                    classificacao = campos[i++];
                    sigilo = campos[i++];
                    formula_bruto = campos[i++];
                    formula_padr = campos[i++];
                    formula_nota = campos[i++];
                    arquivo_abcde = campos[i++];
                    insc_automatic = campos[i++];
                    prox_inscricao = Integer.parseInt(campos[i++]);
                    simbolo_branco = campos[i++];
                    simbolo_mult = campos[i++];
                    data_referencia = campos[i++];
                    eh_quota = campos[i++];
                    nao_eh_quota = campos[i++];
                    enem = campos[17];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Buscar pelo cod_vtb
                selectStmt.setBigDecimal(1, cod_vtb);
                // A SQLException from the early flush, the lookup or the binding is handled per
                // line: the line is logged, falhou is set, and the loop goes on with the next
                // line.
                try {
                    // Queued inserts are not seen by the lookup, so a cod_vtb already queued for
                    // insert has them sent first.
                    if (pendentes.contains(cod_vtb)) {
                        try {
                            // Example: cod_vtb 5 appears twice and is not in the table. The first
                            // line queues an insert. The second sends it here, so its lookup finds
                            // the new row and takes the update path, and the second line's values
                            // are written last.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // Only the insert batch is sent here. Queued updates stay queued, and
                            // count is not reset.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // The set is cleared whether the batch succeeded or not, so the lookup
                        // that follows sees only what is in the table.
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    // The select returns id. Only the first matching row is used, and its id
                    // becomes the last update parameter.
                    if (res.next()) {
                        int i = 1;
                        // Encontrou, preparar para atualizar
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, descricao);
                        updateStmt.setInt(i++, ies_codigo);
                        updateStmt.setString(i++, classificacao);
                        updateStmt.setString(i++, sigilo);
                        updateStmt.setString(i++, formula_bruto);
                        updateStmt.setString(i++, formula_padr);
                        updateStmt.setString(i++, formula_nota);
                        updateStmt.setString(i++, arquivo_abcde);
                        updateStmt.setString(i++, insc_automatic);
                        updateStmt.setInt(i++, prox_inscricao);
                        updateStmt.setString(i++, simbolo_branco);
                        updateStmt.setString(i++, simbolo_mult);
                        // Both the update branch and the insert branch apply the same blank-date
                        // test. A date such as 2020-01-31 is bound as text exactly as read.
                        if (data_referencia.equals("          ") || data_referencia.equals("null") || data_referencia.isEmpty()) {
                            updateStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_referencia);
                        }
                        updateStmt.setString(i++, eh_quota);
                        updateStmt.setString(i++, nao_eh_quota);
                        updateStmt.setString(i++, enem);
                        // The looked-up id goes in the WHERE clause, so only the matched row
                        // changes and cod_vtb itself is not rewritten.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        int i = 1;
                        // Não encontrou, preparar para salvar
                        insertStmt.setInt(i++, recnum);
                        // Only the insert carries cod_vtb, in second place, matching its column
                        // list.
                        insertStmt.setBigDecimal(i++, cod_vtb);
                        insertStmt.setString(i++, descricao);
                        insertStmt.setInt(i++, ies_codigo);
                        insertStmt.setString(i++, classificacao);
                        insertStmt.setString(i++, sigilo);
                        insertStmt.setString(i++, formula_bruto);
                        insertStmt.setString(i++, formula_padr);
                        insertStmt.setString(i++, formula_nota);
                        insertStmt.setString(i++, arquivo_abcde);
                        insertStmt.setString(i++, insc_automatic);
                        insertStmt.setInt(i++, prox_inscricao);
                        insertStmt.setString(i++, simbolo_branco);
                        insertStmt.setString(i++, simbolo_mult);
                        if (data_referencia.equals("          ") || data_referencia.equals("null") || data_referencia.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_referencia);
                        }
                        insertStmt.setString(i++, eh_quota);
                        insertStmt.setString(i++, nao_eh_quota);
                        insertStmt.setString(i++, enem);
                        insertStmt.addBatch();
                        pendentes.add(cod_vtb);
                        novos++;
                    }

                    // Executar em lotes para melhor desempenho
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // These resets run even after a failed batch, so a failure is charged only
                        // once and does not count again in the next flush.
                        pendentesAtualizados = 0;
                        count = 0;
                        pendentes.clear();
                        logger.info("Vtb(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // res is closed after every line but still refers to the last result set, so
                    // the outer finally closes it again. Closing an already closed ResultSet has
                    // no effect.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executar lotes restantes
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Vtb(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtb: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The text file is deleted after success and after skipped lines, but kept when the
            // connection, a read, a lookup or a batch failed. A failed delete is silent.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtb");
        }
    }

    // método para deletar vestibulares a partir do arquivo txt baixado
    public void deletarVtb(String FILENAME) throws IOException {

        // variáveis
        int excluido = 0;
        int count = 0;
        // Here count counts only queued deletes, so a batch is sent after 118 deletes, not after
        // 118 lines.
        int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtb WHERE cod_vtb=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtb WHERE id=?")) {
            falhou = false;
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Mapear os campos para as variáveis do modelo
                    int i = 0; // Índice inicial
                    // recnum must still parse as an integer or the line is skipped, though the
                    // delete uses only cod_vtb. Fields after the second are ignored.
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Buscar pelo cod_vtb
                selectStmt.setBigDecimal(1, cod_vtb);
                try {
                    res = selectStmt.executeQuery();

                    // A cod_vtb not found in the table is passed over: nothing is queued, count
                    // does not grow, and falhou is not set.
                    if (res.next()) {
                        int i = 1;
                        // Encontrou, preparar para deletar
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }

                    // Executar em lotes para melhor desempenho
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // count equals the number of deletes in the failed batch, so that is
                            // the size handed to JdbcUtil.naoGravadas for the amount taken off
                            // excluido.
                            excluido -= JdbcUtil.naoGravadas(sqlEx, count);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("Vtb(s): {} excluídos", excluido);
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

            // Executar lotes restantes
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("Vtb(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    excluido -= JdbcUtil.naoGravadas(sqlEx, count);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteVtb: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // As in salvarVtb, the file is deleted only when nothing set falhou. Unmatched or
            // unparsable lines do not keep it.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtb");
        }
    }

    /**
     * Only logs. No resource outlives a call, since each method opens and closes its own in
     * try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Vtb.");
    }
}
