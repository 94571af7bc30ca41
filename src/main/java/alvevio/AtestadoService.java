/*
 * Sends GET requests that update (apagar=0) or delete (apagar=1) entries, each identified by a
 * number and two date strings, to a PHP controller. The server's base address is read once from
 * the database when the class loads. Both request methods build the same query and send it over
 * one shared HttpClient. They log the status and body, print any IO or interruption failure and
 * return nothing, so callers get no sign of success.
 */
package alvevio;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtestadoService implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(AtestadoService.class);
    /**
     * A single client serves every call of both methods; it is created at class load, before the
     * static block below runs.
     */
    private static final HttpClient client = HttpClient.newHttpClient(); // Inicializa o HttpClient
    /**
     * Set only by the static block below. It is the first row's url_local with
     * "/Controller/frequencia_controller.php" appended.
     */
    private static String BASE_URL;


    static {
        // Runs once, when the class is first used, and reads only the first row of monitmen even
        // if more exist. An empty table throws IllegalStateException, which the SQLException catch
        // does not handle, so the JVM wraps it in ExceptionInInitializerError. Either way the
        // class fails to initialize, and later uses of it throw NoClassDefFoundError.
        try (Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT url_local FROM monitmen");
             ResultSet res = selectStmt.executeQuery()) {

            if (res.next()) {
                BASE_URL = res.getString(1) + "/Controller/frequencia_controller.php";
            } else {
                throw new IllegalStateException("URL base não encontrada no banco de dados.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // The SQLException is printed here because the thrown error carries only a message,
            // not the exception as its cause.
            throw new ExceptionInInitializerError("Erro ao inicializar BASE_URL.");
        }
    }

    // Método para enviar uma requisição HTTP GET usando um HttpClient compartilhado
    public static void atualizarAtestadoService(int matricula, String data_inicial, String data_final) {
        logger.info("Iniciando atualizarAtestado");
        logger.info("Atestado(s): {} Data Inicial {} Data Final {}",matricula,data_inicial,data_final);
        // matricula goes in as plain decimal digits. The dates pass through String.valueOf, so a
        // null date becomes the text null, and then through URLEncoder, which turns a space into +
        // and a slash into %2F. With matricula 123 the query starts
        // ?action=updateAtestado&matricula=123 and ends &apagar=0.
        String url = BASE_URL + "?action=updateAtestado&matricula=" + matricula + "&data_inicial=" + URLEncoder.encode(String.valueOf(data_inicial), StandardCharsets.UTF_8) + "&data_final=" + URLEncoder.encode(String.valueOf(data_final), StandardCharsets.UTF_8) + "&apagar=" + 0;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .GET()
                .build();
        try {
            // send blocks until the response arrives or the 15-second timeout expires; a timeout
            // surfaces as HttpTimeoutException, an IOException, and is caught below. Any status
            // code, including errors, is only logged.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            logger.info("Status code: " + response.statusCode());
            logger.info("Resposta: " + response.body());
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            // The interruption is swallowed here, so the thread's interrupt flag is set again for
            // code further up the call chain.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        logger.info("Finalizando atualizarAtestadoService");
    }
    // Método para enviar uma requisição HTTP GET usando um HttpClient compartilhado
    public static void apagarAtestadoService(int matricula, String data_inicial, String data_final) {
        logger.info("Iniciando apagarAtestadoService");
        logger.info("Atestado(s): {} Data Inicial {} Data Final {}",matricula,data_inicial,data_final);
        // Same query as atualizarAtestadoService, still with action=updateAtestado; only apagar=1
        // tells the server to delete instead of update.
        String url = BASE_URL + "?action=updateAtestado&matricula=" + matricula + "&data_inicial=" + URLEncoder.encode(String.valueOf(data_inicial), StandardCharsets.UTF_8) + "&data_final=" + URLEncoder.encode(String.valueOf(data_final), StandardCharsets.UTF_8) + "&apagar=" + 1;
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .GET()
                .build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            logger.info("Status code: " + response.statusCode());
            logger.info("Resposta: " + response.body());
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        logger.info("Finalizando apagarAtestadoService");
    }
    /**
     * Holds nothing to release: the HttpClient is static and stays in use after close.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em AtestadoService.");
    }

}
