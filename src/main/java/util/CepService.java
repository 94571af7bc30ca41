/*
 * Looks up one CEP on the ViaCEP web service and upserts the returned address into the cep table.
 * processarCep sends the GET, drops non-200 replies and replies flagged with "erro", copies the
 * JSON fields into a map and hands it to salvarCep. salvarCep selects by the numeric CEP, then
 * updates or inserts. Errors along this path are logged rather than thrown to the caller.
 */
package util;

import alvevio.ConexaoPropertiesHikari;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CepService {

    private static final Logger logger = LoggerFactory.getLogger(CepService.class);

    public void processarCep(String cep) throws IOException, SQLException, InterruptedException {
        String requestUrl = "https://viacep.com.br/ws/" + cep + "/json/";
        // A new HttpClient is built for every CEP looked up.
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(requestUrl))
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Nothing is written for this CEP; only the warning remains.
            if (response.statusCode() != 200) {
                logger.warn("Erro na consulta ao ViaCEP. Código de resposta: {}", response.statusCode());
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(response.body());
                // An unknown CEP still comes back as 200 with an "erro" field. A missing field or
                // false means the address was found; getBoolean also accepts the string "true".
                if (!jsonObject.has("erro") || !jsonObject.getBoolean("erro")) {
                    Map<String, String> jsonMap = new HashMap<>();
                    // getString requires every field to be a JSON string. Any other type throws
                    // JSONException, which the catch below logs, and the CEP is skipped without
                    // being saved.
                    jsonObject.keys().forEachRemaining(key -> jsonMap.put(key, jsonObject.getString(key)));
                    salvarCep(jsonMap);
                } else {
                    logger.warn("CEP {} não encontrado no ViaCEP.", cep);
                }
            } catch (Exception e) {
                // This also catches failures from salvarCep other than SQLException, such as a
                // NumberFormatException while converting the cep field.
                logger.error("Erro ao processar o CEP: {}", cep, e);
            }
        } catch (ConnectException e) {
            // ConnectException is a subclass of IOException, so it has to be caught first; in the
            // other order the compiler rejects the unreachable clause.
            logger.error("Erro de conexão ao tentar acessar o ViaCEP. Verifique sua conexão de rede e a URL.", e);
        } catch (IOException e) {
            logger.error("Erro de IO ao tentar acessar o ViaCEP.", e);
        } catch (InterruptedException e) {
            logger.error("A requisição foi interrompida.", e);
            // Restores the interrupt flag so the caller's loop can notice the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The "cep" value is stored as an int after its hyphen is removed: "01001-000" becomes
     * 1001000, losing the leading zero. The same number is the key in the select, update and
     * insert. All three statements share one connection.
     */
    private void salvarCep(Map<String, String> dados) throws SQLException {
        String sqlSelect = "SELECT cep FROM cep WHERE cep = ?";
        String sqlInsert = "INSERT INTO cep (cep, logradouro, complemento, unidade, bairro, localidade, uf, ibge, gia, ddd, siafi) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String sqlUpdate = "UPDATE cep SET logradouro=?, complemento=?, unidade=?, bairro=?, localidade=?, uf=?, ibge=?, gia=?, ddd=?, siafi=? " +
                "WHERE cep=?";

        try (Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(sqlSelect);
             PreparedStatement insertStmt = connection.prepareStatement(sqlInsert);
             PreparedStatement updateStmt = connection.prepareStatement(sqlUpdate)) {

            // Verificar se o CEP já existe no banco
            selectStmt.setInt(1, Integer.parseInt(dados.get("cep").replace("-", "")));
            ResultSet rs = selectStmt.executeQuery();
            int cepEncontrado = 0;
            if (rs.next()) {
                // A stored CEP of 0 reads as absent.
                cepEncontrado = rs.getInt(1);  // Valor do CEP encontrado; maior que zero indica que já existe
            }

            // Chooses update when a row with that numeric key exists, otherwise insert.
            if (cepEncontrado > 0) {
                // Atualizar o registro existente
                updateStmt.setString(1, dados.get("logradouro"));
                updateStmt.setString(2, dados.get("complemento"));
                updateStmt.setString(3, dados.get("unidade"));
                updateStmt.setString(4, dados.get("bairro"));
                updateStmt.setString(5, dados.get("localidade"));
                updateStmt.setString(6, dados.get("uf"));
                updateStmt.setString(7, dados.get("ibge"));
                updateStmt.setString(8, dados.get("gia"));
                updateStmt.setString(9, dados.get("ddd"));
                updateStmt.setString(10, dados.get("siafi"));
                // The key is bound last here to match the WHERE placeholder, while the insert
                // binds it first.
                updateStmt.setInt(11, Integer.parseInt(dados.get("cep").replace("-", "")));
                updateStmt.executeUpdate();  // Atualiza o registro existente
            } else {
                // Inserir um novo CEP
                insertStmt.setInt(1, Integer.parseInt(dados.get("cep").replace("-", "")));
                insertStmt.setString(2, dados.get("logradouro"));
                insertStmt.setString(3, dados.get("complemento"));
                insertStmt.setString(4, dados.get("unidade"));
                insertStmt.setString(5, dados.get("bairro"));
                insertStmt.setString(6, dados.get("localidade"));
                insertStmt.setString(7, dados.get("uf"));
                insertStmt.setString(8, dados.get("ibge"));
                insertStmt.setString(9, dados.get("gia"));
                insertStmt.setString(10, dados.get("ddd"));
                insertStmt.setString(11, dados.get("siafi"));
                insertStmt.executeUpdate();  // Executa a inserção
            }

        } catch (SQLException sqlEx) {
            // SQL errors stop here: the row stays as it was and processarCep returns normally.
            logger.error("Erro ao executar SQL: {}", sqlEx.getMessage(), sqlEx);
        }
    }
}
