/*
 * Gets the internal and external URLs for this installation's contract number from an HTTP service
 * and records them in two places: a five-line file named einternet.499 in the folder stored in
 * monitmen, and the url_interno and url_externo columns of monitmen. The steps run in order: the
 * contract number from computex, the folder from monitmen, a GET request, JSON parsing, the file
 * write, then the table update. HTTP, file and SQL errors are logged rather than thrown, and each
 * one stops the steps after it.
 */
package alvevio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;

import org.json.JSONArray;
import org.slf4j.LoggerFactory;

public class Urls {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Urls.class);

    /**
     * Only the first computex row is read, and if that table is empty no request is sent.
     */
    public void AtualizarUrlEsistema() {
        int numero_contrato = 0;
        int atualizados = 0;
        String url_interno = "";
        String url_externo = "";
        String caminho = "";
        try (Connection connection = ConexaoPropertiesHikari.getConnection();
                Statement stm = connection.createStatement()) {

            ResultSet res = stm.executeQuery("SELECT numero_contrato FROM computex");
            if (res.next()) {

                numero_contrato = res.getInt(1);
                // Running a new query on the same Statement closes the previous ResultSet under
                // JDBC rules. If monitmen has no row, caminho stays empty and the file is written
                // relative to the working directory.
                res = stm.executeQuery("SELECT pasta_leitura FROM monitmen WHERE 1");
                if (res.next()) {

                    caminho = res.getString(1);

                }

                HttpClient client = HttpClient.newHttpClient();
                // The contract number is appended as a query parameter, and the 15-second timeout
                // applies to this single request.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create("https://vendor.example/urls/controller.php?action=getUrlsID&codigo=" + numero_contrato))
                        .timeout(Duration.ofSeconds(15))
                        .header("Content-Type", "application/json")
                        .build();

                try {
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    if (response.statusCode() == 200) {

                        // The body must be a JSON array. Only the first element's two string
                        // fields are used, and if either key is missing, getString throws a
                        // runtime JSONException that this method does not catch.
                        JSONArray ja = new JSONArray(response.body());

                        if (ja.length() > 0) {  // Verifica se o array não está vazio
                            url_interno = ja.getJSONObject(0).getString("url_interno");
                            url_externo = ja.getJSONObject(0).getString("url_externo");

                            // Lógica para criar e escrever no arquivo einternet.499
                            File fArqEx = new File(caminho + "einternet.499");
                            try (FileWriter fwArq = new FileWriter(fArqEx)) {
                                // The file has two lines of "0", the marker ATUALIZA_IP, then the
                                // internal and external URLs, each ending in CRLF. It is written
                                // before the table update, so a write IOException skips the
                                // update.
                                fwArq.write("0" + "\r\n");
                                fwArq.write("0" + "\r\n");
                                fwArq.write("ATUALIZA_IP" + "\r\n");
                                fwArq.write(url_interno + "\r\n");
                                fwArq.write(url_externo + "\r\n");
                            }
                             
                            // With no WHERE clause, every monitmen row gets the same URLs, and
                            // atualizados receives the number of rows changed.
                            String update = "UPDATE monitmen SET url_interno=?, url_externo=?";
                            try (PreparedStatement updateStmt = connection.prepareStatement(update)) {
                                updateStmt.setString(1, url_interno);
                                updateStmt.setString(2, url_externo);
                                atualizados = updateStmt.executeUpdate();
                            }
                            logger.info("AtualizarUrlEsistema {} ", update);
                        } else {
                            logger.warn("O array JSON retornou vazio para o contrato: " + numero_contrato);
                        }

                    } else {
                        logger.error("Erro: Resposta HTTP com status code: " + response.statusCode());
                    }

                } catch (IOException | InterruptedException e) {
                    // Restores the thread's interrupt flag, which catching InterruptedException
                    // clears.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    logger.error("Erro durante a operação: ", e);

                }
            }
            // Closes whichever result set was assigned last; it is skipped when the SQLException
            // path is taken.
            res.close();

        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
        }
    }

}
