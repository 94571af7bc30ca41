/*
 * Fetches one record from a fixed remote endpoint, asking for code 5, through the shared client
 * from HttpClientFactory. It prints that record's url_interno and url_externo fields to standard
 * output.
 */
package alvevio;

import alvevio.http.HttpClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpGetUrlID {

   private static final Logger logger = LoggerFactory.getLogger(HttpGetUrlID.class);

    public static void main(String[] args) {
        HttpClient client = HttpClientFactory.getHttpClient();

        // With no method set the builder makes a GET. The 15-second timeout covers this request
        // only, and the Content-Type header is sent although there is no body.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://urls.example/urls/controller.php?action=getUrlsID&codigo=5"))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .build();

        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                String responseBody = response.body();

                // The body must be a JSON array. Bad JSON, an empty array or a missing key throws
                // org.json's runtime JSONException, which the catch below does not cover.
                JSONArray jsonArray = new JSONArray(responseBody);

                System.out.println(jsonArray.getJSONObject(0).getString("url_interno"));
                System.out.println(jsonArray.getJSONObject(0).getString("url_externo"));
            } else {
                logger.error("Erro: Resposta HTTP com status code: " + response.statusCode());
            }
        } catch (IOException | InterruptedException e) {
            // Restoring the interrupt flag keeps the interruption visible to code on this thread
            // after it is logged.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Erro durante a operação: ", e);
        }
    }
}
