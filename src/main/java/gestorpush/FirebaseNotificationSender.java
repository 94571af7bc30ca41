/*
 * Under a JVM-wide lock, each call reloads the properties, checks that the credentials file
 * exists, then walks the due rows in id order on one connection. The service-account credentials
 * are read on the first row only and reused, refreshed before each request when expired. Each row
 * becomes one FCM message, is POSTed, and is marked as sent unless the response status is other
 * than 200, 400 or 404; such a status stops the loop. The warning flag is static, so all instances
 * share it.
 */
package gestorpush;

import alvevio.ConexaoPropertiesHikari;
import alvevio.http.HttpClientFactory;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the due push notices of table notes (data_agendamento not after now, enviado = 0) through
 * Firebase Cloud Messaging HTTP v1 and marks each one as sent. The service-account file and the
 * FCM base URL come from alvevio.properties (firebase.credenciais, firebase.url). Nothing is
 * thrown to the caller: every outcome is only logged.
 */
public class FirebaseNotificationSender implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(FirebaseNotificationSender.class);
    /**
     * Because the lock is static, two calls in this JVM cannot both select the same unsent row
     * before either of them marks it.
     */
    private static final Object lock = new Object(); // Lock estático: um envio por vez em toda a JVM
    private static final String ESCOPO = "https://www.googleapis.com/auth/firebase.messaging";
    /**
     * Read and written only inside the lock and never reset, so the missing-file warning is logged
     * once per process, not once per call.
     */
    private static boolean semCredenciaisAvisado;

    private final HttpClient httpClient = HttpClientFactory.get();

    /**
     * urlInterno and urlExterno are added to each message's data only when they are not null.
     */
    public void enviarNotificacoes(String urlInterno, String urlExterno) {
        synchronized (lock) {
            Properties prop = new Properties();
            try (InputStream input = new FileInputStream("alvevio.properties")) {
                prop.load(input);
            } catch (IOException ex) {
                logger.error("Erro ao carregar o arquivo de propriedades: ", ex);
                // Nothing is sent, and no count is logged, because this return comes before the
                // try that holds the finally.
                return;
            }
            // A relative path, such as the default firebase.json, resolves against the working
            // directory, just as alvevio.properties does.
            File arquivo = new File(prop.getProperty("firebase.credenciais", "firebase.json"));
            String baseUrl = prop.getProperty("firebase.url", "https://fcm.googleapis.com");
            // isFile is also false for a directory, which is then treated as a missing file.
            if (!arquivo.isFile()) {
                if (!semCredenciaisAvisado) {
                    logger.warn("Credenciais do Firebase não encontradas ({}): notificações não enviadas", arquivo);
                    semCredenciaisAvisado = true;
                }
                return;
            }

            int enviados = 0;
            try (Connection connection = ConexaoPropertiesHikari.getConnection();
                    PreparedStatement selectStmt = connection.prepareStatement(
                            "SELECT id, tipo, message, token, codigo_contrato, matricula, link, recado_recnum, imagem "
                            + "FROM notes WHERE enviado = 0 AND data_agendamento <= NOW() ORDER BY id");
                    PreparedStatement updateStmt = connection.prepareStatement("UPDATE notes SET enviado = 1 WHERE id = ?");
                    ResultSet res = selectStmt.executeQuery()) {

                // Both stay null until the first due row, so an empty result never opens the
                // credentials file or asks for a token.
                GoogleCredentials credenciais = null;
                String url = null;
                while (res.next()) {
                    if (credenciais == null) {
                        // O token OAuth2 só é pedido quando há notificação a enviar.
                        try (InputStream in = new FileInputStream(arquivo)) {
                            ServiceAccountCredentials conta = ServiceAccountCredentials.fromStream(in);
                            credenciais = conta.createScoped(List.of(ESCOPO));
                            url = baseUrl + "/v1/projects/" + conta.getProjectId() + "/messages:send";
                        }
                    }
                    // A failed refresh throws IOException, which the catch below takes; that ends
                    // the whole run and leaves this row and the rest unsent.
                    credenciais.refreshIfExpired();

                    JSONObject notification = new JSONObject()
                            .put("title", res.getString("tipo"))
                            .put("body", res.getString("message"));
                    String imagem = res.getString("imagem");
                    // Only absolute http or https URLs are sent as the image; any other value is
                    // dropped and the notice goes out without an image.
                    if (imagem != null && (imagem.startsWith("http://") || imagem.startsWith("https://"))) {
                        notification.put("image", imagem);
                    }
                    // Every data value is turned into a string. A SQL NULL link becomes the text
                    // "null", and a NULL integer column is read by getInt as 0, so it is sent as
                    // "0".
                    JSONObject data = new JSONObject()
                            .put("link", String.valueOf(res.getString("link")))
                            .put("recado_recnum", String.valueOf(res.getInt("recado_recnum")))
                            .put("matricula", String.valueOf(res.getInt("matricula")))
                            .put("codigo_contrato", String.valueOf(res.getInt("codigo_contrato")));
                    if (urlInterno != null) {
                        data.put("url_interno", urlInterno);
                    }
                    if (urlExterno != null) {
                        data.put("url_externo", urlExterno);
                    }
                    JSONObject corpo = new JSONObject().put("message", new JSONObject()
                            .put("token", res.getString("token"))
                            .put("notification", notification)
                            .put("data", data));

                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(url))
                            .timeout(Duration.ofSeconds(15))
                            .header("Authorization", "Bearer " + credenciais.getAccessToken().getTokenValue())
                            .header("Content-Type", "application/json; charset=UTF-8")
                            .POST(HttpRequest.BodyPublishers.ofString(corpo.toString(), StandardCharsets.UTF_8))
                            .build();
                    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                    int status = response.statusCode();
                    // Statuses 400 and 404 fall through to the update, so such a row is marked as
                    // sent and never tried again. Any other non-200 status breaks out before the
                    // update, so that row is selected again on the next call.
                    if (status == 200) {
                        enviados++;
                    } else if (status == 400 || status == 404) {
                        // Token inválido ou não registrado: a FCM nunca aceitará esta notificação.
                        logger.warn("Notificação {} recusada pela FCM ({}): {}", res.getInt("id"), status, response.body());
                    } else {
                        logger.error("Falha no envio da notificação {}. Código HTTP: {}, Resposta: {}",
                                res.getInt("id"), status, response.body());
                        break; // as restantes ficam para o próximo envio
                    }
                    // Each row is marked right after its own response, so rows already handled
                    // stay marked even when a later row throws.
                    updateStmt.setInt(1, res.getInt("id"));
                    updateStmt.executeUpdate();
                }
            } catch (IOException | SQLException ex) {
                logger.error("Erro durante o envio de notificações: ", ex);
            } catch (InterruptedException ex) {
                logger.error("Envio de notificações interrompido: ", ex);
                // Restores the interrupt flag that the blocking send cleared, so the caller can
                // still see the interruption.
                Thread.currentThread().interrupt();
            } finally {
                // Counts only the 200 responses, and is logged even after an exception ends the
                // loop.
                logger.info("{} notificação(ões) enviada(s)", enviados);
            }
        }
    }

    // Método close para liberar recursos
    @Override
    public void close() {
        logger.info("Recursos liberados em FirebaseNotificationSender.");
    }
}
