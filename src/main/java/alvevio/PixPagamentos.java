package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por consultar pagamentos Pix.
 * Implementa AutoCloseable para liberar recursos automaticamente.
 */
public class PixPagamentos implements AutoCloseable {

    /**
     * Shared by all instances; every method logs through it.
     */
    private static final Logger logger = LoggerFactory.getLogger(PixPagamentos.class); // SLF4J Logger instance

    /**
     * Consulta informações de pagamentos Pix no banco de dados e executa comandos
     * para cada código retornado.
     *
     * Este método realiza uma consulta no banco de dados para obter códigos
     * relacionados a pagamentos Pix. Para cada código obtido, executa um comando
     * externo, aguardando 1 segundo entre as execuções.
     *
     * @throws SQLException se houver um erro ao acessar o banco de dados.
     * @throws IOException  se houver um erro ao executar o comando.
     */
    public void consultarPagamentos() throws SQLException, IOException {
        String sLinha = ""; // Inicializa a string
        // Obtém a data atual e subtrai 3 dias
        LocalDate date1Obj = LocalDate.now().plusDays(-3L);
        // The window runs from three days before today to tomorrow. If today is day 10, pix.jar
        // receives day 7 and day 11.
        LocalDate date2Obj = LocalDate.now().plusDays(1L);

        // Define o formato desejado
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // Formata as datas no formato "yyyy-MM-dd"
        String date1 = date1Obj.format(formatter);
        // Each date is passed to pix.jar as its own argument, in yyyy-MM-dd form.
        String date2 = date2Obj.format(formatter);

        sLinha = date1 + " " + date2; // Atualiza sLinha com as datas formatadas

        // Tentativa de conexão com o banco de dados usando try-with-resources
        try (Connection connection = ConexaoPropertiesHikari.getConnection(); // Obtém conexão do Hikari
                Statement stm = connection.createStatement(); // Cria statement
                ResultSet res = stm.executeQuery("SELECT `codigo` FROM `confpix` WHERE 1");) { // Executa consulta

            // Processa o retorno da consulta
            while (res.next()) {
                // Inicia o pix.jar em segundo plano, anexando a saída em pixws.log
                List<String> command = Arrays.asList("java", "-jar", "pix.jar", date1, date2, res.getString(1));
                // One pix.jar process is started per code in confpix. start() does not wait for
                // it, so several children may append to pixws.log at once. Their stderr goes to
                // this JVM's stderr. Both relative paths resolve against the working directory.
                new ProcessBuilder(command)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("pixws.log")))
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start();

                // Log informativo sobre o comando executado
                System.out.println(String.join(" ", command) + " >> pixws.log");
                // The pause spaces out the launches. An interruption here ends the loop, so later
                // codes are not launched, and the method returns normally.
                Thread.sleep(1000); // Pausa por 1 segundo
            }
            // Tratamento de exceções específicas
        } catch (InterruptedException ex) {
            // Only interruption is caught. A SQLException or a failed start() propagates and stops
            // the remaining launches.
            logger.error("Erro: ", ex); // Registra o erro de interrupção
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Consulta informações de pagamentos Pix e executa comandos com base nos dados
     * obtidos de um banco de dados. O método também manipula um arquivo específico
     * para garantir que ele seja deletado após a execução.
     *
     * @param FILENAME O caminho do arquivo que será utilizado e
     *                 deletado após a execução.
     * @throws SQLException Se ocorrer um erro ao acessar o banco de dados.
     * @throws IOException  Se ocorrer um erro ao manipular arquivos.
     */
    public void consultarPagamentos(String FILENAME) throws SQLException, IOException {
        String sLinha = ""; // Inicializa a string
        // Obtém a data atual e subtrai 3 dias
        LocalDate date1Obj = LocalDate.now().plusDays(-3);
        // The window is the same as in the no-argument overload: three days back to tomorrow.
        LocalDate date2Obj = LocalDate.now().plusDays(1);

        // Define o formato desejado
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // Formata as datas no formato "yyyy-MM-dd"
        String date1 = date1Obj.format(formatter);
        String date2 = date2Obj.format(formatter);

        sLinha = date1 + " " + date2; // Atualiza sLinha com as datas formatadas
        // Tentativa de conexão com o banco de dados
        try {
            // This follows the same steps as the no-argument overload. The file named by FILENAME
            // is never read here; it is only deleted.
            try (Connection connection = ConexaoPropertiesHikari.getConnection(); // Obtém conexão do Hikari
                    Statement stm = connection.createStatement(); // Cria statement
                    ResultSet res = stm.executeQuery("SELECT `codigo` FROM `confpix` WHERE 1")) { // Executa consulta
                // Executa o comando para o retorno da consulta
                while (res.next()) {
                    // Inicia o pix.jar em segundo plano, anexando a saída em pixws.log
                    List<String> command = Arrays.asList("java", "-jar", "pix.jar", date1, date2,
                            res.getString(1));
                    new ProcessBuilder(command)
                            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("pixws.log")))
                            .redirectError(ProcessBuilder.Redirect.INHERIT)
                            .start();

                    // Log informativo sobre o comando executado
                    System.out.println(String.join(" ", command) + " >> pixws.log");
                    // An interruption here leaves the loop and goes to the catch below.
                    Thread.sleep(1000); // Pausa por 1 segundo

                }
            }
        } catch (InterruptedException ex) {
            logger.error("Erro: ", ex); // Registra o erro de interrupção
            Thread.currentThread().interrupt();
        } finally {
            // This runs on every exit path, including a propagated SQLException or IOException, so
            // the file is removed whatever happens. A failed delete is silent.
            File fileTxt = new File(FILENAME);

            // Exclui o arquivo recebido
            if (fileTxt.delete()) {
                logger.info(fileTxt.getName() + " foi deletado!"); // Mensagem de exclusão usando logger
            }
        }
    }

    /**
     * Consulta pagamentos Pix individuais a partir de um arquivo,
     * executa um comando externo para cada transação e registra informações
     * relevantes em um log.
     *
     * @param FILENAME O caminho do arquivo que contém a matrícula do usuário.
     * @throws SQLException se ocorrer um erro ao acessar o banco de dados.
     * @throws IOException  se ocorrer um erro ao ler o arquivo.
     */
    public void consultarPagamentosIndividual(String FILENAME) throws SQLException, IOException {
        String sMatricula = ""; // Inicializa a string para armazenar a matrícula
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd"); // Formato da data

        // The window here is wider than in the other methods: five days back to tomorrow. If today
        // is day 10, the range is day 5 to day 11.
        LocalDate hoje = LocalDate.now(); // Obter a data de hoje
        String dataInicial = hoje.minusDays(5).format(formatter); // 5 dias atrás
        String dataFinal = hoje.plusDays(1).format(formatter); // 1 dia à frente

        // Lê o arquivo para obter a matrícula
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            String linha; // Declara a variável linha
            // Only the last line is kept, because each line overwrites the previous one. An empty
            // file leaves sMatricula as "", and that is still passed to pix.jar as the last
            // argument.
            while ((linha = reader.readLine()) != null) {
                // Atribui o valor lido à matrícula
                sMatricula = linha.trim(); // Remove espaços em branco
            }
        } catch (IOException e) {
            // A read failure is rethrown before the database is touched. The file is not deleted
            // on this path, because the delete sits in the later finally.
            logger.error("Erro ao ler o arquivo: {}", FILENAME, e); // Registra o erro com o arquivo que falhou
            throw e; // Relança a exceção para que o chamador possa tratá-la
        }

        // Tentativa de conexão com o banco de dados usando try-with-resources
        try (Connection connection = ConexaoPropertiesHikari.getConnection(); // Obtém conexão do Hikari
                Statement stm = connection.createStatement(); // Cria o statement para a consulta
                ResultSet res = stm.executeQuery("SELECT `codigo` FROM `confpix` WHERE 1")) { // Executa consulta

            while (res.next()) {
                String codigo = res.getString(1); // Obtém o código da consulta

                // Constrói o comando como uma lista de argumentos
                List<String> command = Arrays.asList(
                        "java",
                        "-jar",
                        "pix.jar", // Nome do JAR
                        dataInicial, // Data inicial
                        dataFinal, // Data final
                        codigo, // Código do resultado da consulta
                        sMatricula // Matrícula do aluno
                );

                ProcessBuilder processBuilder = new ProcessBuilder(command) // Cria o ProcessBuilder
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("pixws.log"))) // Anexa a saída ao log
                        .redirectError(ProcessBuilder.Redirect.INHERIT);

                // A failed start() is caught per code, so the other codes are still launched. The
                // pause is skipped after a failed launch.
                try {
                    // Inicia o processo em segundo plano
                    processBuilder.start(); // Executa o comando
                    logger.info("Comando executado: {}", String.join(" ", command)); // Log informativo
                    // An interruption jumps to the outer catch and ends the loop for all remaining
                    // codes.
                    Thread.sleep(1000); // Pausa por 1 segundo
                } catch (IOException e) {
                    logger.error("Erro ao executar comando para código {}: ", codigo, e); // Registra o erro com
                                                                                          // contexto
                }
            }
            // Tratamento de exceções específicas
        } catch (SQLException e) {
            logger.error("Erro ao consultar o banco de dados: ", e); // Registra o erro
            // The SQL error is rethrown, but the finally below still deletes the file first.
            throw e; // Relança a exceção para que o chamador possa tratá-la
        } catch (InterruptedException e) {
            logger.error("Erro de interrupção: ", e); // Registra o erro de interrupção
            // The interrupt flag is restored so callers can see it, and the method then returns
            // normally.
            Thread.currentThread().interrupt(); // Restaura o status de interrupção
        } finally {
            // The file is deleted after any outcome of the database step, success or failure.
            File fileTxt = new File(FILENAME); // Cria um objeto File para o arquivo
            if (fileTxt.delete()) { // Deleta o arquivo
                logger.info("{} foi deletado!", fileTxt.getName()); // Log informativo sobre a exclusão
            } else {
                logger.warn("Não foi possível deletar o arquivo: {}", fileTxt.getName()); // Log de aviso se a exclusão
                                                                                          // falhar
            }
        }
    }

    /**
     * Nothing is held open, so closing only logs.
     */
    @Override
    public void close() {
        // Este método será chamado quando a instância de PixPagamentos sair do escopo
        // do try-with-resources.
        logger.info("Recursos liberados em PixPagamentos."); // Log informativo
    }
}
