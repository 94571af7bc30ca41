/*
 * Imports rows of the vtbarea table from ISO-8859-1 text files whose lines hold fields separated
 * by },{, and removes rows listed in such files; rows are keyed by the pair ies_codigo and
 * cod_area. salvarVtbArea looks each pair up, then queues either an update of recnum and descricao
 * for the matched id or an insert of all four values. It sends both batches every 118 lines and
 * again at the end. deletarVtbArea batches deletes of the ids its lookups find. Values pass from
 * parsing to binding through the instance fields, so one instance should run one import at a time.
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

import util.JdbcUtil;

public class VtbArea implements AutoCloseable {

    /*
    Classe com atributos de VTB área e métodos para salvar, excluir vtb Área e liberar recursos.
    Parâmetros para salvar e deletar são nomes de arquivos TXT correspondentes.
    */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(VtbArea.class);
    private int recnum;
    private int ies_codigo;
    /**
     * Together with ies_codigo it forms the lookup key. Both selects match on the pair, never on
     * one column alone.
     */
    private int cod_area;
    private String descricao;

    // método para salvar áreas de vestibular no banco a partir do arquivo txt baixado
    public void salvarVtbArea(String FILENAME) throws IOException {

        logger.info("Iniciando salvarVtbArea");

        // variáveis
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // The batching step sends both batches when it sees this many lines, then resets count.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the pairs queued for insert since the last flush, as text such as 3,12 for
        // ies_codigo 3 and cod_area 12. Integers joined by a comma cannot collide, so each pair
        // has exactly one key.
        Set<String> pendentes = new HashSet<>();
        // Counts the updates queued since the last flush. When the update batch fails, this is the
        // size given to JdbcUtil.naoGravadas.
        int pendentesAtualizados = 0;

        // The reader, the connection and the statements close in reverse order after the final
        // batches run.
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbarea WHERE ies_codigo=? AND cod_area=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE vtbarea SET recnum=?, descricao=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO vtbarea (recnum, ies_codigo, cod_area, descricao) VALUES (?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // The pattern is quoted because braces are regex syntax. The limit -1 keeps
                    // trailing empty fields, so an empty descricao at the end is still index 3.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Mapear os campos para as variáveis do modelo
                    int i = 0;
                    // Four fields come in this order, and the first three must be integers. Extra
                    // fields are ignored, while fewer fields or a bad number skip the line without
                    // setting falhou.
                    recnum = Integer.parseInt(campos[i++]);
                    ies_codigo = Integer.parseInt(campos[i++]);
                    cod_area = Integer.parseInt(campos[i++]);
                    descricao = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, ies_codigo);
                selectStmt.setInt(2, cod_area);
                // A SQLException in this block affects only this line: it is logged, falhou is
                // set, and the loop continues.
                try {
                    // The key string is built the same way as in the insert branch, so a pair
                    // already queued in this window is found here.
                    if (pendentes.contains(ies_codigo + "," + cod_area)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // Only the insert batch is sent early. Queued updates wait for the
                            // next full flush, and count keeps growing.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // Cleared even when the batch failed, so the lookup below sees only the
                        // table.
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    // Only recnum and descricao change on update, because the key pair is what
                    // found the row. An insert still waiting in the batch is not seen here, so a
                    // repeated pair has the pending inserts sent above before its lookup.
                    if (res.next()) {
                        // Encontrou, preparar para atualizar
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, descricao);
                        // res.getInt(1) reads id, the only column selected, from the first
                        // matching row.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        int i = 1;
                        // Não encontrou, preparar para salvar
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, ies_codigo);
                        insertStmt.setInt(i++, cod_area);
                        insertStmt.setString(i++, descricao);
                        insertStmt.addBatch();
                        pendentes.add(ies_codigo + "," + cod_area);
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
                        // Reset after the update batch, whether it failed or not, so a failure is
                        // charged only once.
                        pendentesAtualizados = 0;
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("VtbArea(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    if (res != null) {
                        // res is closed after each line. The outer finally may close the last one
                        // again, which has no effect on an already closed ResultSet.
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
                    logger.info("VtbArea(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Failing to open the file or the connection, to prepare a statement, or to read a
            // line stops the whole run. The counters keep what had been reached.
            logger.error("Erro durante a operação de salvarVtbArea: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The file is kept when the connection, a read, a lookup or a batch failed, so the
            // import can be rerun from it. Lines skipped for parse errors do not keep it.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbArea");
        }
    }

    // método para deletar áreas de vestibular a partir do arquivo txt baixado
    public void deletarVtbArea(String FILENAME) throws IOException {

        // variáveis
        int excluido = 0;
        int count = 0;
        // count counts queued deletes only, so a batch is sent after 118 matches, not after 118
        // lines.
        int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbarea WHERE ies_codigo=? AND cod_area=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbarea WHERE id=?")) {
            falhou = false;
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Mapear os campos para as variáveis do modelo
                    int i = 0; // Índice inicial
                    // recnum must parse or the line is skipped, even though only the key pair is
                    // used for the delete. Any field after the third is ignored.
                    recnum = Integer.parseInt(campos[i++]);
                    ies_codigo = Integer.parseInt(campos[i++]);
                    cod_area = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Buscar pelo ies_codigo e cod_area
                selectStmt.setInt(1, ies_codigo);
                selectStmt.setInt(2, cod_area);

                try {
                    res = selectStmt.executeQuery();

                    // A pair not found in the table queues nothing and leaves falhou unchanged.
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
                            // count holds the number of deletes in the failed batch, which is the
                            // size JdbcUtil.naoGravadas gets for the amount taken off excluido.
                            excluido -= JdbcUtil.naoGravadas(sqlEx, count);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbArea(s): {} excluídos", excluido);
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
                // Sends the remaining fewer than 118 deletes. If none are pending, count is 0 and
                // this is skipped.
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbArea(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    excluido -= JdbcUtil.naoGravadas(sqlEx, count);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteVtbArea: ", ex);
            falhou = true;
    } finally {
        if (res != null) {
            try {
                res.close();
            } catch (SQLException sqlEx) {
                logger.error("Erro ao fechar res: ", sqlEx);
            }
            }
            File fileTxt = new File(FILENAME);
            // The file is deleted only when falhou stayed false. Lines that are unmatched or fail
            // to parse do not keep it.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbArea");
        }
    }

    /**
     * Only logs, because each method closes its own resources before it returns.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em VtbArea.");
    }
}
