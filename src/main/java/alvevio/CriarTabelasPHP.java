package alvevio;

import alvevio.http.HttpClientFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks a local PHP endpoint to create the tables, using settings from alvevio.properties.
 */
public class CriarTabelasPHP {

    private static final Logger logger = LoggerFactory.getLogger(CriarTabelasPHP.class);
    /**
     * These fields are static, so every instance shares the last values loaded.
     */
    private static String db, porta, pasta;

    public void criarPHP() {
        // Carrega os parâmetros de conexão do arquivo de configuração
        boolean parametrosCarregados = loadParams();
        if (!parametrosCarregados) {
            logger.error("Erro ao carregar parâmetros. Abandonando execução.");
            return;
        }

        // Monta a URL para a requisição ao servidor PHP
        String uri = "http://127.0.0.1:" + porta + "/" + pasta + "/criarTabelas.php";

        // Obtém o cliente HTTP
        HttpClient client = HttpClientFactory.get();

        try {
            // Cria a requisição HTTP com o método POST e tempo de timeout
            HttpRequest request = HttpRequest.newBuilder().timeout(Duration.ofSeconds(15)).uri(URI.create(uri))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .header("Content-Type", "application/x-www-form-urlencoded").build();

            // Log para depuração da URI
            logger.info("Enviando requisição para URI: {}", uri);

            // Envia a requisição e recebe a resposta
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Verifica a resposta e loga o resultado
            if (response.statusCode() == 200) {
                // Only status 200 counts as success; any other code, including other 2xx codes, is
                // logged as a failure.
                logger.info("Requisição bem-sucedida: {}", response.body());
            } else {
                logger.error("Falha na requisição. Código HTTP: {}, Resposta: {}", response.statusCode(), response.body());
            }
        } catch (Exception ex) {
            // Loga erros relacionados a execução da requisição
            logger.error("Erro ao executar requisição HTTP: ", ex);
        }

        logger.info("Finalizando criarTabelas");
    }

    /**
     * The file path is relative to the working directory. db is read but used only in the log
     * line.
     */
    private static boolean loadParams() {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            prop.load(input);
            db = prop.getProperty("db");
            porta = prop.getProperty("porta");
            pasta = prop.getProperty("pasta");
            logger.info("Parâmetros carregados: db={}, porta={}, pasta={}", db, porta, pasta);
            return true;
        } catch (IOException ex) {
            logger.error("Erro ao carregar arquivo alvevio.properties: ", ex);
            return false;
        }
    }

    public static void main(String[] args) {
        CriarTabelasPHP criarTabelas = new CriarTabelasPHP();
        criarTabelas.criarPHP();
    }
}
