/*
 * Loads address records from a folder of JSON files into the `cep` table. processarArquivosCep
 * lists the folder's `.json` files and hands each to processarArquivoCep, which reads the file as
 * ISO-8859-1 text, parses it, and copies seven fields into a map. salvarCep then upserts that map:
 * it looks up the numeric postal code and either updates the existing row or inserts a new one.
 * Each file takes its own pooled connection from ConexaoPropertiesHikari. A failure in one file is
 * logged and the loop moves on to the next file.
 */
import alvevio.ConexaoPropertiesHikari;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenCEPService {
    private static final Logger logger = LoggerFactory.getLogger(OpenCEPService.class);

    public void processarArquivosCep(String pasta) {
        int quantidade = 0;
        File pastaCep = new File(pasta);
        if (pastaCep.isDirectory()) {
            // The suffix test is case-sensitive, so "a.JSON" is skipped. listFiles returns null if
            // the folder cannot be read, and that case is silently ignored.
            File[] arquivos = pastaCep.listFiles((dir, name) -> name.endsWith(".json"));
            if (arquivos != null) {
                for (File arquivo : arquivos) {
                    try {
                        // The counter goes up before processing, so it also counts failed files.
                        // If the second file fails, the third one still logs 3.
                        quantidade++;
                        processarArquivoCep(arquivo);
                        logger.info("processarArquivoCep: {} ", quantidade);

                    } catch (IOException | SQLException | JSONException | NumberFormatException e) {
                        // NumberFormatException comes from a missing or non-numeric cep, and
                        // JSONException from malformed JSON. Catching them here keeps one bad file
                        // from stopping the batch.
                        logger.error("Erro ao processar o arquivo {}: {}", arquivo.getName(), e.getMessage());
                    }
                }
            }
        } else {
            logger.error("O caminho especificado não é uma pasta: {}", pasta);
        }
    }

    private void processarArquivoCep(File FILENAME) throws IOException, SQLException {
        // The bytes are decoded as ISO-8859-1, so files written in UTF-8 would have their accented
        // letters misread.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            StringBuilder jsonString = new StringBuilder();
            String linha;
            // readLine drops line terminators and the lines are joined directly. This is harmless
            // for JSON, because raw newlines are not allowed inside JSON strings.
            while ((linha = reader.readLine()) != null) {
                jsonString.append(linha);
            }

            JSONObject jsonObject = new JSONObject(jsonString.toString());

            Map<String, String> jsonMap = new HashMap<>();
            // optString yields an empty string for an absent key, so every map entry is non-null.
            jsonMap.put("cep", jsonObject.optString("cep"));
            jsonMap.put("logradouro", jsonObject.optString("logradouro"));
            jsonMap.put("complemento", jsonObject.optString("complemento"));
            jsonMap.put("bairro", jsonObject.optString("bairro"));
            jsonMap.put("localidade", jsonObject.optString("localidade"));
            jsonMap.put("uf", jsonObject.optString("uf"));
            jsonMap.put("ibge", jsonObject.optString("ibge"));

            salvarCep(jsonMap);
        }
    }

    /**
     * Upserts by SELECT followed by UPDATE or INSERT. The key is the postal code with dashes
     * removed, parsed as an int, so "01001-000" becomes 1001000 and its leading zero is lost.
     */
    private void salvarCep(Map<String, String> dados) throws SQLException {
        String sqlSelect = "SELECT cep FROM cep WHERE cep = ?";
        String sqlInsert = "INSERT INTO cep (cep, logradouro, complemento, bairro, localidade, uf, ibge) VALUES (?, ?, ?, ?, ?, ?, ?)";
        String sqlUpdate = "UPDATE cep SET logradouro=?, complemento=?, bairro=?, localidade=?, uf=?, ibge=? WHERE cep=?";

        try (Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(sqlSelect);
                PreparedStatement insertStmt = connection.prepareStatement(sqlInsert);
                PreparedStatement updateStmt = connection.prepareStatement(sqlUpdate)) {

            // Define o parâmetro no PreparedStatement para SELECT
            selectStmt.setInt(1, Integer.parseInt(dados.get("cep").replace("-", "")));
            // The ResultSet is closed along with its statement at the end of the try block.
            ResultSet rs = selectStmt.executeQuery();

            if (rs.next()) {
                // Atualiza os dados do CEP existente
                updateStmt.setString(1, dados.get("logradouro"));
                updateStmt.setString(2, dados.get("complemento"));
                updateStmt.setString(3, dados.get("bairro"));
                updateStmt.setString(4, dados.get("localidade"));
                updateStmt.setString(5, dados.get("uf"));
                updateStmt.setString(6, dados.get("ibge"));
                updateStmt.setInt(7, Integer.parseInt(dados.get("cep").replace("-", "")));
                updateStmt.executeUpdate();
            } else {
                // Insere um novo CEP
                insertStmt.setInt(1, Integer.parseInt(dados.get("cep").replace("-", "")));
                insertStmt.setString(2, dados.get("logradouro"));
                insertStmt.setString(3, dados.get("complemento"));
                insertStmt.setString(4, dados.get("bairro"));
                insertStmt.setString(5, dados.get("localidade"));
                insertStmt.setString(6, dados.get("uf"));
                insertStmt.setString(7, dados.get("ibge"));
                insertStmt.executeUpdate();
            }
        } catch (SQLException sqlEx) {
            // Logs here and rethrows, so the caller logs the same failure again with the file
            // name.
            logger.error("Erro ao executar SQL: {}", sqlEx.getMessage(), sqlEx);
            throw sqlEx;
        }
    }

    public static void main(String[] args) {
        OpenCEPService openCEPService = new OpenCEPService();
        openCEPService.processarArquivosCep("C:\\Users\\usuario\\Downloads\\v1\\v1");

    }

}
