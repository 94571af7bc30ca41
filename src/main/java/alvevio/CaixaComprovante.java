package alvevio;

import com.fasterxml.jackson.databind.ObjectMapper;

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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Loads a file of "},{"-separated lines into caixa_comprovante. A row is inserted only when its
 * key is not already stored. Every line that reaches the database also sends a WebSocket message,
 * whether or not it was inserted. The input file is deleted when the method ends, unless a read
 * or database step failed.
 */
public class CaixaComprovante implements AutoCloseable{
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CaixaComprovante.class);
    private static final int BATCH_SIZE = 118;
    

    public void salvarCaixaComprovante(String FILENAME) throws IOException {
        logger.info("Iniciando salvarCaixaComprovante");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // Lines are decoded as ISO-8859-1, so each byte maps to exactly one character and no input
        // byte causes a decoding error.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM caixa_comprovante WHERE codigo_caixa=? AND (data_abertura=? OR (data_abertura IS NULL AND ?=1)) AND sequencia=? AND (data_movimento=? OR (data_movimento IS NULL AND ?=1))");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO caixa_comprovante (codigo_caixa,data_abertura,sequencia,data_movimento,texto) VALUES (?,?,?,?,?)");) 
            {
            falhou = false;
            String linha;
            while ((linha = reader.readLine()) != null) {
                LocalDate dataAbertura = null;      
                LocalDateTime dataMovimento = null;
                String data_abertura;
                String data_movimento;
                String texto;
                int codigo_caixa;
                int sequencia;
                String codigo_escola;
                String comando;
                try {
                    // Divida a linha pelo delimitador "},{"
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Field order is codigo_caixa, data_abertura, sequencia, data_movimento,
                    // texto, codigo_escola, comando. Any fields after the seventh are ignored. The
                    // -1 split limit keeps trailing empty fields, so an empty comando still counts
                    // as a seventh field.
                    int i = 0;
                    codigo_caixa = Integer.parseInt(campos[i++]);
                    data_abertura = campos[i++];
                    sequencia = Integer.parseInt(campos[i++]);
                    data_movimento = campos[i++];
                    texto = campos[i++];
                    codigo_escola = campos[i++];
                    comando = campos[i++];

                    // 🔹 Conversão SEGURA para LocalDate
                    if (data_abertura != null) {
                        String v = data_abertura.trim();

                        // A blank value or the word "null" in any letter case leaves the date null
                        // instead of being parsed.
                        if (!v.isEmpty() && !"null".equalsIgnoreCase(v)) {
                            dataAbertura = LocalDate.parse(v);
                        }
                        // senão: fica null
                    }
                    // 🔹 Conversão SEGURA para LocalDateTime
                    if (data_movimento != null) {
                        String v = data_movimento.trim();
                        if (!v.isEmpty() && !"null".equalsIgnoreCase(v)) {
                            // The space becomes "T" so that a "yyyy-MM-dd HH:mm:ss" value matches
                            // the ISO form "yyyy-MM-ddTHH:mm:ss" that LocalDateTime.parse expects.
                            dataMovimento = LocalDateTime.parse(v.replace(" ", "T"));
                        }
                        // senão: fica null
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException | DateTimeParseException exception) {
                    // Lines with fewer than seven fields, with a non-integer codigo_caixa or
                    // sequencia, or with a malformed date, are logged and skipped. Nothing is
                    // written or sent for them.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // Configurando os parâmetros do SELECT
                selectStmt.setInt(1, codigo_caixa);
                // A null date matches a stored null date through the IS NULL flags, so a line
                // without dates finds its existing row like any other line.
                selectStmt.setObject(2, dataAbertura); // LocalDate
                selectStmt.setInt(3, dataAbertura == null ? 1 : 0);
                selectStmt.setInt(4, (sequencia));
                selectStmt.setObject(5, dataMovimento); // LocalDateTime
                selectStmt.setInt(6, dataMovimento == null ? 1 : 0);
                
                try {
                    // Fechando o ResultSet anterior, se houver
                    if (res != null) {
                        res.close();
                        res = null;
                    }

                    // Executando o SELECT
                    res = selectStmt.executeQuery();

                    // The key is codigo_caixa, data_abertura, sequencia and data_movimento. An
                    // existing row is left as it is; its texto is not updated.
                    if (!res.next()) {
                        int i = 1;
                        insertStmt.setInt(i++, codigo_caixa);
                        insertStmt.setObject(i++, dataAbertura);
                        insertStmt.setInt(i++, (sequencia));
                        insertStmt.setObject(i++, dataMovimento);
                        insertStmt.setString(i++, texto);
                        insertStmt.execute();
                        novos++;
                        /*-------------WebSocketClient para enviar mensagem----------------*/
                        try {
                            ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
                            // Map.of rejects null values. codigo_escola, comando and texto come
                            // from split and are never null. clientIds joins the two codes:
                            // codigo_escola "12" with codigo_caixa 3 gives "CX123".
                            Map<String, Object> payload = Map.of(
                                "codigo", codigo_escola,
                                "clientIds", List.of("CX"+codigo_escola+codigo_caixa),
                                "comando", comando,
                                "mensagem", texto
                            );
                            String json = objectMapper.writeValueAsString(payload);
                            // Envia o JSON via WebSocket através do holder
                            WebSocketClientHolder.getInstance().enviarMensagem(json);
                        } catch (Exception e) {
                            // A failed send is only logged. The inserted row stays and the loop
                            // moves on to the next line.
                            logger.error("Erro ao montar ou enviar JSON pelo WebSocket: ", e);
                        }
                    } else {
                        try {
                            ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
                            Map<String, Object> payload = Map.of(
                                "codigo", codigo_escola,
                                "clientIds", List.of("CX"+codigo_escola+codigo_caixa),
                                "comando", comando,
                                "mensagem", texto
                            );
                            String json = objectMapper.writeValueAsString(payload);
                            // Envia o JSON via WebSocket através do holder
                            WebSocketClientHolder.getInstance().enviarMensagem(json);
                        } catch (Exception e) {
                            logger.error("Erro ao montar ou enviar JSON pelo WebSocket: ", e);
                        }
                    }
                 
                    count++;
                } catch (SQLException sqlEx) {
                    // A database error on one line is logged, the file is kept and processing
                    // continues with the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarCaixaComprovante: ", ex);
            falhou = true;
        } finally {
            // Deleta o arquivo de dados ao final do processamento
            File fileTxt = new File(FILENAME);
            // The file is kept after a read or database error, so failed lines can be reprocessed
            // from it. A malformed line that was skipped does not keep it.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            
            String linha = null;
            campos = null;
            // novos counts inserts only; lines that matched an existing row are not included.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("Finalizando salvarCaixaComprovante");
        }
    }




        @Override
    public void close() {
        logger.info("Recursos liberados em CaixaComprovante.");
    }


}
