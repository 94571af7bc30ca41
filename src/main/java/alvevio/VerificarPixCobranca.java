/*
 * Triggers a remote PIX synchronisation by sending one GET to the given base URL plus a fixed
 * controller path, then logging the status and body. enviar stores the base and loads db, porta
 * and pasta from alvevio.properties, giving up if any is missing. It then builds a request with a
 * 15-second timeout, sends it through the client from HttpClientFactory and reports the outcome.
 * The loaded parameters are only logged and are never added to the request.
 */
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
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerificarPixCobranca implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(VerificarPixCobranca.class);
    /**
     * Static, so every instance shares them and each loadParams call overwrites them.
     */
    private static String porta;
    private static String pasta;
    private static String db;
    private String BASE_URI; // URI base do seu endpoint
    private static final String ENDPOINT = "/Controller/financeiro_pix_controller.php?action=sincAllPix";

    /**
     * Taken from HttpClientFactory when the object is built, so each call to enviar reuses it.
     */
    private final HttpClient httpClient = HttpClientFactory.get();

    public void enviar(String URL_LOCAL) {
        logger.info("Iniciando VerificarPixCobranca");
        // ENDPOINT begins with "/", so the base should not end with one.
        BASE_URI = URL_LOCAL; 
        
        // The parameters are checked before any request is built, so a missing key stops the
        // method before anything is sent.
        if (!loadParams()) {
            logger.error("Erro ao carregar os parâmetros. Abandonando execução.");
            return;
        }

        String uri = buildUri();
        try {
            HttpRequest request = createHttpRequest(uri);
            // createHttpRequest returns null when URI.create rejects the string, for example a
            // base URL with spaces. The error is already logged, so the method just returns.
            if (request == null) {
                return;
            }

            logger.info("Enviando requisição para URI: {}", uri);
            HttpResponse<String> response = sendRequest(request);
            handleResponse(response);

        } catch (IOException | InterruptedException e) {
            logger.error("Erro durante o VerificarPixCobranca: ", e);
            // Restores the interrupt flag that the caught InterruptedException cleared, so callers
            // up the stack still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            logger.info("Finalizando VerificarPixCobranca.");
        }
    }

    private String buildUri() {
        return BASE_URI + ENDPOINT;
    }

    private HttpRequest createHttpRequest(String uri) {
        try {
            return HttpRequest.newBuilder()
                    .uri(URI.create(uri))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept-Charset", "UTF-8")
                    .GET()
                    .build();
        } catch (Exception e) {
            logger.error("Erro ao criar o HttpRequest para a URI: {}", uri, e);
            return null;
        }
    }

    private HttpResponse<String> sendRequest(HttpRequest request) throws IOException, InterruptedException {
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private void handleResponse(HttpResponse<String> response) {
        // Only 200 counts as success; any other status, including other 2xx codes, is logged as an
        // error.
        if (response.statusCode() == 200) {
            logger.info("Requisição bem-sucedida. Resposta: {}", response.body());
        } else {
            logger.error("Falha no envio do email. Código HTTP: {}, Resposta: {}", response.statusCode(), response.body());
        }
    }

    private static boolean loadParams() {
        Properties prop = new Properties();
        // The path is relative, so the file is looked up in the process's working directory.
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            prop.load(input);
            // requireNonNull throws a NullPointerException carrying the message when a key is
            // absent. The catch below turns that into a false return.
            db = Objects.requireNonNull(prop.getProperty("db"), "Propriedade 'db' não encontrada no arquivo de configuração.");
            porta = Objects.requireNonNull(prop.getProperty("porta"), "Propriedade 'porta' não encontrada no arquivo de configuração.");
            pasta = Objects.requireNonNull(prop.getProperty("pasta"), "Propriedade 'pasta' não encontrada no arquivo de configuração.");
            logger.info("Parâmetros carregados: db={}, porta={}, pasta={}", db, porta, pasta);
            return true; // Retorna true se todos os parâmetros forem carregados corretamente
        } catch (IOException | NullPointerException ex) {
            logger.error("Erro ao carregar o arquivo de propriedades: ", ex);
            return false; // Retorna false em caso de erro
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em VerificarPixCobranca.");
    }

}
