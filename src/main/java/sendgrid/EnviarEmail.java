/*
 * Sends a GET request to a caller-supplied base URL with "/email.php" appended and logs the HTTP
 * status and body. enviar runs its whole sequence under one static lock: it stores the base URL,
 * reloads alvevio.properties, builds the URI and the request, sends it through the instance's
 * HttpClient, and logs the reply. The static fields are shared by all instances, and the lock
 * keeps one call from overwriting another's values mid-request. close only logs.
 */
package sendgrid;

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

public class EnviarEmail implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(EnviarEmail.class);
    /**
     * Because the lock is static, calls on different instances also wait for each other, and this
     * is what guards the static fields below.
     */
    private static final Object lock = new Object(); // Lock específico para evitar execuções simultâneas
    /**
     * Filled by loadParams on every enviar call; they are private, so nothing else assigns them.
     */
    private static String porta;
    private static String pasta;
    private static String db;
    /**
     * Set at the start of each enviar call and read by buildUri inside the same locked block.
     */
    private static String BASE_URI;
    private static final String EMAIL_ENDPOINT = "/email.php";

    /**
     * Used by sendRequest for every call made on this instance.
     */
    private final HttpClient httpClient = HttpClientFactory.get(); // Usando o HttpClientFactory

    // Método principal
    public void enviar(String URL_LOCAL) {
        // A second caller blocks here until the current request, including its 15-second timeout,
        // has finished.
        synchronized (lock) {
            BASE_URI = URL_LOCAL;
            logger.info("Iniciando envio de email");

            // alvevio.properties is reread from the working directory on every call. A missing
            // file or a missing db, porta or pasta key ends the call before any request is made.
            if (!loadParams()) {
                logger.error("Erro ao carregar os parâmetros. Abandonando execução.");
                return;
            }

            // The base is used as given, so a base "X" yields "X/email.php" and a base ending in
            // "/" yields a doubled slash.
            String uri = buildUri();

            try {
                HttpRequest request = createHttpRequest(uri);
                // Null means the URI or request was rejected and already logged; the finally block
                // still logs the closing line.
                if (request == null) {
                    return;
                }

                logger.info("Enviando requisição para URI: {}", uri);
                // A timeout surfaces as HttpTimeoutException, which is an IOException, so it
                // reaches the catch below.
                HttpResponse<String> response = sendRequest(request);

                handleResponse(response);

            } catch (IOException | InterruptedException e) {
                logger.error("Erro durante o envio do email: ", e);
                // Restores the interrupt flag that the catch cleared, so code above this call can
                // still see the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            } finally {
                logger.info("Finalizando envio de email.");
            }
        }
    }

    private String buildUri() {
        return BASE_URI + EMAIL_ENDPOINT;
    }

    /**
     * Any exception from URI.create or the builder, such as a malformed or non-http URI, becomes
     * null so that enviar stops without sending.
     */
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

    /**
     * Only 200 counts as success; any other code, including other 2xx codes such as 204, is logged
     * as a failure. The body is logged in both cases.
     */
    private void handleResponse(HttpResponse<String> response) {
        if (response.statusCode() == 200) {
            logger.info("Requisição bem-sucedida. Resposta: {}", response.body());
        } else {
            logger.error("Falha no envio do email. Código HTTP: {}, Resposta: {}", response.statusCode(), response.body());
        }
    }

    /**
     * The file path is relative to the working directory. requireNonNull turns a missing key into
     * a NullPointerException, which is caught together with IOException and returns false. Keys
     * assigned before the missing one keep their newly read values.
     */
    private static boolean loadParams()  {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            prop.load(input);

            db = Objects.requireNonNull(prop.getProperty("db"), "Propriedade 'db' não encontrada no arquivo de configuração.");
            porta = Objects.requireNonNull(prop.getProperty("porta"), "Propriedade 'porta' não encontrada no arquivo de configuração.");
            pasta = Objects.requireNonNull(prop.getProperty("pasta"), "Propriedade 'pasta' não encontrada no arquivo de configuração.");

            logger.info("Parâmetros carregados: db={}, porta={}, pasta={}", db, porta, pasta);

        } catch (IOException | NullPointerException ex) {
            logger.error("Erro ao carregar o arquivo de propriedades: ", ex);
            return false;  // Retorna false se houver erro
        }
        return true;  // Retorna true se os parâmetros forem carregados com sucesso
    }

    // Método close para liberar recursos
    @Override
    public void close() {
        // close holds no resource, so using this class in try-with-resources only adds this log
        // line.
        logger.info("Recursos liberados em EnviarEmail.");
    }
}
