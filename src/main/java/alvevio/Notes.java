package alvevio;

import gestorpush.FirebaseNotificationSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Inserts message lines from a file separated by "},{" into the notes table in batches, then
 * triggers push notifications. close only logs.
 */
public class Notes implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Notes.class);
    // Defina o tamanho do lote apropriado para o seu ambiente
    private static final int BATCH_SIZE = 118; // Ajuste conforme necessário

    private final Object lock = new Object();

    public void salvarNotes(String FILENAME) throws IOException {
        // Calls on the same instance run one at a time. Separate instances do not share this lock.
        synchronized (lock) {
            logger.info("Iniciando salvarNotes");
            int atualizados = 0;
            int novos = 0;
            int count = 0;
            // Stays true until the resources are open, so a null connection (NullPointerException
            // below) also keeps the file.
            boolean manterArquivo = true;

            String linha = null;
            String[] campos = null;
            ResultSet res = null;

            try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                    Connection connection = ConexaoPropertiesHikari.getConnection();
                    var insertStmt = connection.prepareStatement(
                            "INSERT INTO notes (tipo, message, token, codigo_contrato, matricula, branco, sis_operacional, quantidade, link, recado_recnum, imagem, data_agendamento) "
                            + "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?)")) {
                manterArquivo = false;

                while ((linha = reader.readLine()) != null) {

                    int quantidade;
                    // Declara as variáveis
                    String tipo, message, token, branco, sis_operacional, link, data_agendamento, imagem;
                    int codigo_contrato, matricula, recado_recnum;

                    // A line needs at least 12 parts and any extra parts are ignored. A parse
                    // failure skips the line.
                    try {
                        // Dividir a linha em partes usando Pattern.quote para evitar problemas com regex
                        campos = linha.split(Pattern.quote("},{"), -1); // -1 para incluir campos vazios, se houver

                        // Extrair os valores dos campos usando um índice para evitar repetição de código
                        int i = 0;
                        tipo = campos[i++];
                        message = campos[i++];
                        token = campos[i++];
                        codigo_contrato = Integer.parseInt(campos[i++]);
                        matricula = Integer.parseInt(campos[i++]);
                        branco = campos[i++];
                        sis_operacional = campos[i++];

                        // Verificar se a quantidade não é vazia antes de tentar converter
                        if (!campos[7].isEmpty()) {
                            quantidade = Integer.parseInt(campos[i++]);
                        } else {
                            quantidade = 0; // Ou algum valor padrão se necessário
                            i++; // Avança para o próximo campo mesmo com a quantidade vazia
                        }

                        String valor = campos[i++];

                        // Verifica o tamanho do campo 'valor'
                        if (valor.length() == 1) {
                            link = "0" + valor;
                        } else {
                            link = valor;
                        }

                        recado_recnum = Integer.parseInt(campos[i++]);
                        imagem = campos[i++];
                        data_agendamento = campos[i++]; // Última parte do array

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Loga a exceção e a linha problemática
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue; // Pula para a próxima linha
                    }

                    try {
                        // Preenche os parâmetros na ordem correta
                        int i = 1; // Inicializa o índice do parâmetro
                        insertStmt.setString(i++, tipo);
                        insertStmt.setString(i++, message);
                        insertStmt.setString(i++, token);
                        insertStmt.setInt(i++, codigo_contrato);
                        insertStmt.setInt(i++, matricula);
                        insertStmt.setString(i++, branco);
                        insertStmt.setString(i++, sis_operacional);
                        insertStmt.setInt(i++, quantidade);
                        insertStmt.setString(i++, link);
                        insertStmt.setInt(i++, recado_recnum);
                        insertStmt.setString(i++, imagem);

                        // Verifica se data_agendamento é vazio, "null", ou se não está presente
                        if (data_agendamento.equals("          ") || data_agendamento.equals("null") || data_agendamento.isEmpty()) { // null ou vazio
                            // Obtém a data e hora atual
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String formattedDate = dateFormat.format(new Date());
                            insertStmt.setString(i++, formattedDate); // Insere a data atual

                        } else {
                            insertStmt.setString(i++, data_agendamento); // Insere o valor original
                        }

                        insertStmt.addBatch();
                        novos++;
                        count++;

                        if (count == BATCH_SIZE) {
                            try {
                                insertStmt.executeBatch();
                            } catch (SQLException ex) {
                                logger.error("Erro ao executar batch de INSERT: ", ex);
                                novos -= JdbcUtil.naoGravadas(ex, count);
                                manterArquivo = true;
                                try {
                                    // After a failed batch, the queued rows are discarded and the
                                    // error message goes to the "notes" analytics webhook.
                                    insertStmt.clearBatch();
                                    WebhookService webhook = new WebhookService();
                                    webhook.analytics("notes", ex.getMessage());
                                } catch (SQLException clearEx) {
                                    logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                                }
                            }
                            // count is reset even when the batch failed, so the next batch starts
                            // empty.
                            count = 0;
                            logger.info("Notes:" + novos);
                        }
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        manterArquivo = true;
                    } finally {
                        // Fechar o ResultSet para liberar recursos
                        if (res != null) {
                            res.close();
                        }
                    }
                }

                // Executar os lotes finais se houver algum restante
                if (count > 0) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException ex) {
                        logger.error("Erro ao executar lotes finais INSERT: ", ex);
                        novos -= JdbcUtil.naoGravadas(ex, count);
                        manterArquivo = true;
                        try {
                            insertStmt.clearBatch();
                            WebhookService webhook = new WebhookService();
                            webhook.analytics("notes", ex.getMessage());
                        } catch (SQLException clearEx) {
                            logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                        }
                    }
                    logger.info("Notes:" + novos);
                }
                // Fechar os Statements para liberar recursos
                insertStmt.close();

                insertStmt.close();
                // Fechar a conexão para liberar recursos
                connection.close();

            } catch (IOException | SQLException ex) {
                logger.error("Erro durante a operação de salvarNotes: ", ex);
                manterArquivo = true;

            } finally {
                // Fechar o ResultSet
                if (res != null) {
                    try {
                        res.close();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao fechar res: ", sqlEx);
                    }
                }

                // Excluir o arquivo de texto
                File fileTxt = new File(FILENAME);
                if (!manterArquivo && fileTxt.delete()) {
                    logger.info("{} foi deletado!", fileTxt.getName());
                }

                // Anular objetos
                linha = null;
                campos = null;

                logger.info("{} Registro(s) cadastrado(s)", novos);
                logger.info("{} Registro(s) atualizado(s)", atualizados);

                logger.info("Finalizando salvarNotes");
            }

            // Notifications are sent after the file is processed, even when the import failed and
            // the file was kept, and still while holding the lock.
            FirebaseNotificationSender sender = new FirebaseNotificationSender();
            sender.enviarNotificacoes(null, null);
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Notes.");
    }

}
