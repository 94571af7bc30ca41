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
 * Each method opens and closes its own connection, so an instance keeps no database state between
 * calls. The fields below only hold the line being parsed, so one instance must not run two
 * methods at the same time.
 */
public class Secao implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Secao.class);
    private int recnum;
    private int cod_secao;
    private String descricao;
    private String alterado;
 
    /**
     * Processa um arquivo de texto, extraindo informações de cada linha
     * e inserindo-as ou atualizando-as em um banco de dados.
     *
     * @param FILENAME Caminho para o arquivo de texto contendo os dados
     */
    public void salvarSecao(String FILENAME) throws IOException {
        logger.info("Iniciando salvarSecao");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int pendentesAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        Set<Integer> pendentes = new HashSet<>();
        // Queued rows are sent after every 118 lines. Whatever is left is sent after the loop.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        // Errors while opening the file or getting a connection are caught below and logged, not
        // thrown. The finally block then keeps the file.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection(); 
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM secao WHERE cod_secao=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE secao SET recnum=?, descricao=?, alterado=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO secao (recnum, cod_secao, descricao, alterado) VALUES (?, ?, ?, ?)")) {
                falhou = false;
                while ((linha = reader.readLine()) != null) {
                    try {
                        // Pattern.quote is needed because braces are regex metacharacters. The -1
                        // limit keeps trailing empty fields. For example, "5},{12},{Caixa},{"
                        // gives four fields with alterado = "". Without -1 it gives three, and the
                        // line would be rejected.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // A line with fewer than four fields, or a non-numeric recnum or
                        // cod_secao, is logged and skipped. Fields after the fourth are ignored.
                        recnum = Integer.parseInt(campos[0]);
                        cod_secao = Integer.parseInt(campos[1]);
                        descricao = campos[2];
                        alterado = campos[3];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Log da exceção
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue; // Continua para a próxima linha
                    }

                    // cod_secao is the match key. An existing row keeps its id and cod_secao, and
                    // its other three columns are replaced.
                    selectStmt.setInt(1, cod_secao);

                    try {
                        // Queued inserts only run at the flush, so a cod_secao repeated within the
                        // same 118 lines sends the queued inserts before the query.
                        if (pendentes.contains(cod_secao)) {
                            try {
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                                falhou = true;
                            }
                            pendentes.clear();
                        }
                        // Execução da query
                        res = selectStmt.executeQuery();
                        if (res.next()) {
                            // Atualiza o registro existente
                            updateStmt.setInt(1, recnum);
                            updateStmt.setString(2, descricao);
                            updateStmt.setString(3, alterado);
                            updateStmt.setInt(4, res.getInt(1));
                            updateStmt.addBatch();
                            // A failed batch is logged, keeps the file and takes its rows not
                            // written off these counters.
                            atualizados++;
                            pendentesAtualizados++;
                        } else {
                            // Insere um novo registro
                            insertStmt.setInt(1, recnum);
                            insertStmt.setInt(2, cod_secao);
                            insertStmt.setString(3, descricao);
                            insertStmt.setString(4, alterado);
                            insertStmt.addBatch();
                            pendentes.add(cod_secao);
                            novos++;
                        }
                        // Tentar executar o batch
                        if (++count == batchsize) {
                            try {
                                updateStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                // Log da exceção
                                logger.error("Erro ao executar batch: ", sqlEx);
                                atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                                falhou = true;
                            }
                            try {
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                // Log da exceção
                                logger.error("Erro ao executar batch: ", sqlEx);
                                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                                falhou = true;
                            }
                            // The count is reset even when the flush failed, so a failed batch is
                            // not sent again.
                            count = 0;
                            pendentesAtualizados = 0;
                            pendentes.clear();
                            logger.info("Secao(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException sqlEx) {
                        // Log da exceção
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    } finally {
                        // Fechar ResultSet
                        if (res != null) {
                            try {
                                res.close();
                            } catch (SQLException sqlEx) {
                                // Log do fechamento do ResultSet
                                logger.error("Erro ao fechar ResultSet: ", sqlEx);
                            }
                        }
                    }
                }

                // Executa os lotes restantes
            if (count > 0) {
                // Only rows queued since the last full batch are sent here. If the line total is a
                // multiple of 118, count is 0 and this block is skipped.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    // Log da exceção
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Secao(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    // Log da exceção
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Log da exceção
            logger.error("Erro durante a operação de salvarSecao: ", ex);
            falhou = true;
        } finally {

            // Fechar recursos e deletar o arquivo
            if (res != null) {
                try {
                    // This is the last line's ResultSet, which the loop already closed. Closing a
                    // closed ResultSet again has no effect in JDBC.
                    res.close();
                } catch (SQLException sqlEx) {
                    // Log do fechamento do ResultSet
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The input file is deleted only when no read, connection or database step failed,
            // so a failed run can be repeated from the same file.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);

            logger.info("Finalizando salvarSecao");
        }
    }

    /** 
     * Exclui as seções listadas no arquivo e remove o arquivo ao final.
     *
     * @param FILENAME Caminho para o arquivo de texto contendo os dados
     * @throws IOException Se ocorrer um erro ao ler o arquivo
     */
    public void deletarSecao(String FILENAME) throws IOException {

        int atualizados = 0;
        String[] campos = null;
        boolean falhou = false;

        // A read failure propagates as IOException and skips the file deletion below. SQL failures
        // that end the loop are printed and return before it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    try {
                        // The line layout is the same as in salvarSecao, but only cod_secao is
                        // used here.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        cod_secao = Integer.parseInt(campos[1]);
                        descricao = campos[2];
                        alterado = campos[3];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " cod_secao:" + cod_secao);
                        continue;
                    }

                    String cmd = "SELECT cod_secao from secao WHERE  cod_secao = " + cod_secao;

                    ResultSet res = stm.executeQuery(cmd);

                    // Only codes that still exist are deleted and counted, so atualizados ends as
                    // the number of sections removed.
                    if (res.next()) {
                        String queryDelete = "DELETE from secao WHERE  cod_secao = " + cod_secao;
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("Secao excluído: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            System.out.println(e + " cod_secao:" + cod_secao);
                            falhou = true;
                        }
                    }
                }

                connection.close();
            } catch (SQLException ex) {
                System.out.println(ex + " cod_secao:" + cod_secao);
                return;
            }

        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * No resource lives beyond a single method call, so close only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Secao.");
    }


}
