package alvevio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the schema from SQL scripts. close() releases nothing and only logs.
 */
public class CriarTabelas implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(CriarTabelas.class);

    public void criar() throws IOException {
        logger.info("Iniciando criarTabelas");

        try (Connection connection = ConexaoPropertiesHikari.getConnection(); Statement stmt = connection.createStatement()) {

            // Carregar o conteúdo do arquivo SQL
            logger.info("Lendo o arquivo SQL...");
            // The path is relative to the working directory. The bytes are decoded as UTF-8, as
            // Flyway reads the same script.
            String sqlConteudo = new String(Files.readAllBytes(Paths.get("db/migration/V1.1__Criar_Tabelas.sql")), StandardCharsets.UTF_8);

            // Dividir o conteúdo por ';' para separar os comandos
            List<String> comandos = Arrays.stream(sqlConteudo.split(";")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());

            // Executar os comandos
            logger.info("Executando comandos SQL...");
            for (String comando : comandos) {
                try {
                    // A failing statement is logged and skipped, so the remaining statements still
                    // run.
                    stmt.execute(comando);
                } catch (SQLException e) {
                    logger.error("Erro ao executar comando SQL:\n" + comando, e);
                }
            }



            // Carregar o conteúdo do arquivo SQL
            String sqlHabilidades_BNCC = new String(Files.readAllBytes(Paths.get("db/migration/V1.2__Dados_Habilidades_BNCC.sql")), StandardCharsets.UTF_8);
            // Executar o script
            stmt.execute(sqlHabilidades_BNCC);

            // This is reached only if the V1.2 script, sent whole in a single execute call, did
            // not throw.
            logger.info("Script executado com sucesso!");
        } catch (SQLException e) {
            logger.error("Erro geral ao executar SQL: ", e);
        }

        logger.info("Finalizando criarTabelas");
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em CriarTabelas.");
    }

}
