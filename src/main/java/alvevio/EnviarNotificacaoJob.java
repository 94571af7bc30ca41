/*
 * Quartz job that reads a base URL from its job data, appends a fixed notification path and sends
 * one GET request through a shared HTTP client. A 200 status is logged with the response body. Any
 * other status is only logged as an error, so the run still ends normally. Missing configuration
 * and any exception during the request end the run with a JobExecutionException.
 */
package alvevio;

import alvevio.http.HttpClientFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.LoggerFactory;

public class EnviarNotificacaoJob implements Job {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(EnviarNotificacaoJob.class);
    /**
     * Appended to urlBase, e.g. ".../app" gives ".../app/Controller/agenda_controller.php?...".
     */
    private static final String CAMINHO_COMPLEMENTAR = "/Controller/agenda_controller.php?action=sendNotifs&gestor=1";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            // 1. Obtém a urlBase do JobDataMap
            JobDataMap dataMap = context.getJobDetail().getJobDataMap();
            String urlBase = dataMap.getString("urlBase");

            // An absent key and an empty string are both rejected before any URL is built.
            if (urlBase == null || urlBase.isEmpty()) {
                throw new JobExecutionException("URL base não configurada no JobDataMap.");
            }

            // 2. Constrói a URL completa
            String urlNotificacao = urlBase + CAMINHO_COMPLEMENTAR;
            logger.info("Executando job de envio de notificação para URL: {}", urlNotificacao);

            // 3. Prepara e executa a requisição HTTP
            HttpClient client = HttpClientFactory.getHttpClient();

            // The later timeout call on the builder replaces the earlier one, so the request waits
            // at most five seconds for a response.
            HttpRequest request = HttpRequest.newBuilder().timeout(Duration.ofSeconds(15))
                    .uri(URI.create(urlNotificacao))
                    .GET()
                    .timeout(Duration.ofSeconds(5))
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // 4. Registra o resultado
            if (response.statusCode() == 200) {
                logger.info("Notificação enviada com sucesso: {}", response.body());
            } else {
                logger.error("Falha ao enviar notificação. Código HTTP: {}", response.statusCode());
            }

        } catch (Exception e) {
            // The configuration error thrown above is also caught here and wrapped once more.
            throw new JobExecutionException("Erro ao enviar notificação.", e);
        }
    }
}
