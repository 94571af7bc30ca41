/*
 * Reads an ISO-8859-1 text file of "},{"-separated rows and forwards each row.
 * salvarAnalyticsGestor queues an INSERT into analytics_gestor in batches of 118 and also POSTs
 * the row as a one-element JSON array to a webhook, while salvarAnalyticsFinanceiro only POSTs.
 * Both methods parse each line into the same instance fields, which then feed the insert and the
 * JSON payload, so those values come from the line just parsed. The input file is handled in a
 * finally block at the end of each call.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class AnalyticsGestor {
    
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AnalyticsGestor.class);
    /**
     * Per-line scratch values, overwritten as each line is parsed: contrato is written by both
     * methods, usuario and programa only by salvarAnalyticsGestor, and alunos and valor only by
     * salvarAnalyticsFinanceiro.
     */
    private int contrato;
    private int usuario;
    private String programa;
    private int alunos;
    private String valor;
    
    private static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Expects lines shaped "contrato},{usuario},{programa". For example, "12},{34},{ABC" gives
     * contrato 12, usuario 34, programa "ABC" and the body [{"contrato": 12, "usuario": 34,
     * "programa": "ABC"}]. Each line costs one blocking POST of up to 15 seconds.
     */
    public void salvarAnalyticsGestor(String FILENAME) {
        int novos = 0;
        int count = 0;
        // With 250 valid lines, executeBatch runs after rows 118 and 236, and the last 14 rows are
        // sent after the loop.
        int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        
        // The resources close in reverse order (statement, connection, reader) before the catch
        // and finally run. An IOException or SQLException while opening them leaves falhou true,
        // so the file is kept.
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement insertStmt = connection.prepareStatement(
                    "INSERT INTO analytics_gestor (contrato, usuario, programa) VALUES (?, ?, ?)")
        ) {
            falhou = false;
            // One client is built per call and reused for every line's POST.
            HttpClient httpClient = HttpClient.newHttpClient();
            String linha;
            while ((linha = reader.readLine()) != null) {
                // Processa a linha do arquivo para extrair os dados
                try {
                    // Pattern.quote makes "},{" a literal separator, since braces have regex
                    // meaning. The limit -1 keeps trailing empty fields, so "1},{2},{" gives an
                    // empty programa. Fewer than three fields throws
                    // ArrayIndexOutOfBoundsException, and any fields after the third are ignored.
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    // Trimming lets " 12 " parse. Non-numeric text, or a value outside the int
                    // range, throws NumberFormatException.
                    contrato = Integer.parseInt(campos[0].trim());
                    usuario = Integer.parseInt(campos[1].trim());
                    programa = campos[2].trim();
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A skipped line is neither inserted nor posted and does not set falhou, so a
                    // file whose only problems are bad lines is still deleted.
                    logger.warn("Erro ao processar linha: {}. Erro: {}", linha, exception.getMessage());
                    continue; // Pula para a próxima iteração, evitando crash
                }
                // Operação no banco de dados (Bloco 1)
                try {
                    insertStmt.setInt(1, contrato);
                    insertStmt.setInt(2, usuario);
                    insertStmt.setString(3, programa);
                    insertStmt.addBatch();
                    // novos counts rows added to a batch; count is the number queued since the
                    // last executeBatch.
                    novos++;
                    count++;
                    if (count == batchsize) {
                        count = 0;
                        insertStmt.executeBatch();
                        logger.info("Analytics_Gestor(s): {}", novos);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação no banco de dados: ", e);
                    falhou = true;
                }
                // Operação Web Service (Bloco 2)
                String jsonInputString = String.format("[{\"contrato\": %d, \"usuario\": %d, \"programa\": \"%s\"}]",
                                                        contrato, usuario, escapeJson(programa));
                // The ints go in through %d and programa through escapeJson. A timeout raises
                // HttpTimeoutException, which is an IOException and is only logged.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create("https://www.webhook-analytics.example/webhook/analytics/index.php"))
                        .timeout(Duration.ofSeconds(15)) 
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonInputString))
                        .build();
                try {
                    // The status code is only logged; a non-2xx answer affects neither falhou nor
                    // the file.
                    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                    logger.info("Response Code: {}. Dados enviados: {}", response.statusCode(), jsonInputString);
                } catch (IOException e) {
                    // A failed POST is logged and does not keep the file.
                    logger.error("Erro ao enviar dados para o endpoint: ", e);
                } catch (InterruptedException e) {
                    logger.error("Erro ao enviar dados para o endpoint: ", e);
                    // This restores the interrupt flag and stops reading. The queued rows are
                    // still sent after the loop, and if falhou is false the file is deleted even
                    // though later lines were never read.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Executa o restante do batch após o loop
            if (count > 0) {
                // This sends the rows queued since the last full batch; a SQLException here is
                // caught below and keeps the file.
                insertStmt.executeBatch();
                logger.info("Analytics_Gestor(s): {}", novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro geral: ", ex);
            falhou = true;
        } finally {
            // Runs on success and on failure alike, but the input file is kept when the connection,
            // the read or a database step failed.
            File fileTxt = new File(FILENAME);
            // When falhou is true, delete is not attempted, and the same warning is logged as for
            // a failed delete.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            } else {
                logger.warn("Falha ao deletar o arquivo {}", fileTxt.getName());
            }
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
    }
    
    /**
     * Expects lines shaped "contrato},{alunos},{valor" and POSTs each one to a second webhook,
     * with no database use. For example, "7},{30},{1500,00" gives [{"contrato": 7, "alunos": 30,
     * "valor": "1500,00"}]. The parsing rules match salvarAnalyticsGestor.
     */
    public void salvarAnalyticsFinanceiro(String FILENAME) {
        int novos = 0;
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            HttpClient httpClient = HttpClient.newHttpClient();
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    contrato = Integer.parseInt(campos[0].trim());
                    alunos = Integer.parseInt(campos[1].trim());
                    valor = campos[2].trim();
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.warn("Erro ao processar linha: {}. Erro: {}", linha, exception.getMessage());
                    continue;
                }
                String jsonInputString = String.format("[{\"contrato\": %d, \"alunos\": %d, \"valor\": \"%s\"}]",
                                                        contrato, alunos, escapeJson(valor));
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create("https://www.webhook-analytics.example/webhook/analytics/financeiro.php"))
                        .timeout(Duration.ofSeconds(15)) 
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonInputString))
                        .build();
                try {
                    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                    logger.info("Response Code: {}. Dados enviados: {}", response.statusCode(), jsonInputString);
                    // novos counts requests that got any HTTP response, whatever its status.
                    novos++;
                } catch (IOException e) {
                    logger.error("Erro ao enviar dados para o endpoint: ", e);
                } catch (InterruptedException e) {
                    logger.error("Erro ao enviar dados para o endpoint: ", e);
                    Thread.currentThread().interrupt();
                    // Reading stops here, but the finally block still deletes the file.
                    break;
                }
            }
        } catch (IOException ex) {
            logger.error("Erro geral: ", ex);
        } finally {
            File fileTxt = new File(FILENAME);
            // There is no failure flag, so deletion is attempted after any outcome, read errors
            // and interruption included.
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            } else {
                logger.warn("Falha ao deletar o arquivo {}", fileTxt.getName());
            }
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
    }
    
}
