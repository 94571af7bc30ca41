package alvevio;

import alvevio.http.HttpClientFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports to the analytics webhook (the host of AnalyticsGestor) as a JSON array of one object.
 * The URL is the key webhook.url of alvevio.properties, else the built-in one. Nothing is thrown:
 * a failure is only logged and the caller goes on.
 */
public class WebhookService {
    private static final Logger logger = LoggerFactory.getLogger(WebhookService.class);
    private static final String URL_PADRAO = "https://www.webhook-analytics.example/webhook/analytics/webhook.php";

    // A JDBC batch of the table tabela failed and was cleared; mensagem is the SQLException text.
    public void analytics(String tabela, String mensagem) {
        enviar(Map.of("contrato", ContextoGlobal.getgContrato(), "tabela", String.valueOf(tabela),
                "mensagem", String.valueOf(mensagem)));
    }

    public static void enviar(Object corpo) {
        try {
            String json = new ObjectMapper().writeValueAsString(List.of(corpo));
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url()))
                    .timeout(Duration.ofSeconds(5))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            HttpResponse<String> response = HttpClientFactory.get().send(request, HttpResponse.BodyHandlers.ofString());
            logger.info("Webhook Response Code: {}. Dados enviados: {}", response.statusCode(), json);
        } catch (Exception e) {
            logger.error("Erro ao enviar dados para o webhook: {}", e.toString());
        }
    }

    private static String url() {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            prop.load(input);
        } catch (Exception e) {
            logger.warn("alvevio.properties não lido: {}", e.getMessage());
        }
        return prop.getProperty("webhook.url", URL_PADRAO);
    }
}
