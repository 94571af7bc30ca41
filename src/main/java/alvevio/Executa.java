/*
 * Runs each non-blank line of a text file as one SQL statement or command over a single connection
 * with auto-commit off. Lines starting with select, in any case, execute at once and their results
 * are discarded; lines starting with criartabelas run CriarTabelas.criar(); all others are batched
 * and committed in groups of BATCH_SIZE. The file is deleted only when the loop and the final
 * commit complete.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.LoggerFactory;

public class Executa {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Executa.class);
    private static final int BATCH_SIZE = 100;

    public void executarComando(String FILENAME) {
        logger.info("Iniciando executarComando");

        int count = 0;
        int batchCount = 0;
        boolean concluido = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection()) {

            connection.setAutoCommit(false); // Disable auto-commit mode

            try (Statement stmt = connection.createStatement()) {
                String linha;
                while ((linha = reader.readLine()) != null) {
                    String query = linha.trim();
                    if (!query.isEmpty()) {
                        try {
                            if (query.toLowerCase().startsWith("select")) {
                                stmt.executeQuery(query);
                                logger.info("executaQuery: {} ", query);
                            } else if (query.toLowerCase().startsWith("criartabelas")) {
                                // Opened and closed per line; its errors are logged and do not
                                // stop the file.
                                try (CriarTabelas tabela = new CriarTabelas()) {
                                    tabela.criar();
                                } catch (Exception e) {
                                    // Se ocorrer uma exceção, registra o erro e continua
                                    logger.error("Erro durante a operação de criarTabelas: ", e);
                                }
                            } else {
                                stmt.addBatch(query);
                                batchCount++;
                                logger.info("executaQuery: {} ", query);
                                if (batchCount == BATCH_SIZE) {
                                    stmt.executeBatch();
                                    connection.commit();
                                    count += batchCount;
                                    batchCount = 0;
                                    logger.info("executarComando: {} Registro(s) executado(s)", count);
                                }
                            }
                        } catch (SQLException e) {
                            // Errors from one SELECT or addBatch are logged and the line skipped.
                            // batchCount resets only after a successful commit, so it still equals
                            // BATCH_SIZE when executeBatch or commit failed: e.g. the 100th
                            // statement is added, the batch is rejected, 100 == 100 rethrows, and
                            // the outer catch rolls back and ends the run.
                            logger.error("Erro ao processar linha: {} - {}", query, e);
                            if (batchCount == BATCH_SIZE) {
                                throw e;
                            }
                        }
                    }
                }

                if (batchCount > 0) {
                    stmt.executeBatch();
                    connection.commit();
                    count += batchCount;
                }
                concluido = true;

            } catch (SQLException e) {
                // Undoes only the uncommitted batch; earlier groups stay committed while the file
                // is kept because concluido is still false.
                connection.rollback();
                logger.error("Erro ao executar batch: ", e);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação: ", ex);

        } finally {
            File file = new File(FILENAME);
            if (concluido && file.delete()) {
                logger.info("{} foi deletado!", file.getName());
            }
            // count includes only statements whose batch was committed.
            logger.info("executarComando: {} Registro(s) executado(s)", count);
            logger.info("Finalizando executarComando");
        }
    }
}
