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
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns an HttpClient. The configuration lives in static fields that every instance
 * shares, and every loadParams call rewrites them.
 */
public class PixTransacoes implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(PixTransacoes.class); // SLF4J Logger instance
	/**
	 * These stay null until loadParams runs.
	 */
	private static String porta; // Porta do servidor
	private static String db; // Nome do banco de dados
	private static String pasta; // Pasta do projeto
	private final HttpClient httpClient;

	// Inicializa o HttpClient
	{
		// The instance initializer gives every constructor the same client, with a 10 s connect
		// timeout. HTTP/2 is preferred, but the server may answer with HTTP/1.1.
		this.httpClient = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10))
				.version(HttpClient.Version.HTTP_2)
				.build();
	}

	/**
	 * The configuration is reloaded on every call. A missing or invalid property throws before any
	 * request is sent, and the exception reaches the caller.
	 */
	public void sincronizaPixAll() {
		logger.info("Iniciando envio de transação Pix");
		// Carregar parâmetros
		loadParams(); // Chama um método para carregar parâmetros de configuração

		// Construindo a requisição GET
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(
						"http://127.0.0.1:" + porta + "/" + pasta
								+ "/Controller/financeiro_pix_controller.php?action=sincAllPix")) // URL
				.timeout(Duration.ofSeconds(15))
				.header("Accept-Charset", "UTF-8")
				.GET()
				.build();

		// The 15 s request timeout is separate from the connect timeout. A timeout arrives as an
		// IOException and is caught here. A non-200 status is only logged as a warning.
		try {
			// Realizar a requisição e obter a resposta
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

			// Verificar o código de status da resposta
			if (response.statusCode() == 200) {
				// Conteúdo da resposta em caso de sucesso
				logger.info("Resposta recebida com sucesso: {}", response.body());
			} else {
				// Tratar erros não esperados
				logger.warn("Resposta com falha: Código HTTP {} - {}", response.statusCode(), response.body());
			}
		} catch (IOException e) {
			logger.error("Erro de IO ao enviar requisição Pix: ", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); // Restaura o status de interrupção
			logger.error("Thread interrompida durante envio Pix: ", e);
		} finally {
			logger.info("Finalizando envio de transação Pix");
		}
	}

	/**
	 * If loadParams throws, the exception happens before the try, so the file is not deleted.
	 */
	public void sincronizaPixAll(String FILENAME) {
		logger.info("Iniciando envio de transação Pix");
		// Carregar parâmetros
		loadParams(); // Chama um método para carregar parâmetros de configuração

		// Construindo a requisição GET
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(
						"http://127.0.0.1:" + porta + "/" + pasta
								+ "/Controller/financeiro_pix_controller.php?action=sincAllPix")) // URL
				.timeout(Duration.ofSeconds(15))
				.header("Accept-Charset", "UTF-8")
				.GET()
				.build();

		try {
			// Realizar a requisição e obter a resposta
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

			// Verificar o código de status da resposta
			if (response.statusCode() == 200) {
				// Conteúdo da resposta em caso de sucesso
				logger.info("Resposta recebida com sucesso: {}", response.body());
			} else {
				// Tratar erros não esperados
				logger.warn("Resposta com falha: Código HTTP {} - {}", response.statusCode(), response.body());
			}
		} catch (IOException e) {
			logger.error("Erro de IO ao enviar requisição Pix: ", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); // Restaura o status de interrupção
			logger.error("Thread interrompida durante envio Pix: ", e);
		} finally {
			logger.info("Finalizando envio de transação Pix");
			// This is in the finally, so the file is removed after success, an HTTP error or an
			// interruption.
			File fileTxt = new File(FILENAME);

			// exclui o arquivo recebido
			if (fileTxt.delete()) {
				logger.info(fileTxt.getName() + " foi deletado!");
			}
		}
	}

	/**
	 * Sincroniza as transações Pix de uma matrícula.
	 *
	 * Este método lê a matrícula de um arquivo, faz uma requisição HTTP para
	 * sincronizar as transações Pix e registra a resposta recebida.
	 *
	 * @param FILENAME O caminho do arquivo que contém a matrícula.
	 */
	public void sincronizaPixIndividual(String FILENAME) {
		logger.info("Iniciando envio de transação Pix");

		// Carregar parâmetros de configuração
		loadParams(); // Chama um método para carregar parâmetros de configuração

		// This stays 0 if the file is empty or has no numeric line. The request is
		// still sent with matricula=0.
		int matricula = 0; // Inicializa a variável matrícula
		String linha = null; // Declara a variável linha
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

			// The last line that parses wins. Lines that do not parse are printed and skipped.
			while ((linha = reader.readLine()) != null) {
				// Tente converter a linha lida para um número e atribuí-lo à matrícula
				try {
					matricula = Integer.parseInt(linha.trim()); // Converte a linha para inteiro e remove espaços em
																// branco
				} catch (NumberFormatException e) {
					// Trate o erro se a linha não puder ser convertida em um número
					System.out.println("Erro ao converter a linha para um número: " + linha);
				}
			}
		} catch (IOException e) {
			// A read failure is printed, not thrown, and no request is sent.
			e.printStackTrace();
			return;
		}

		// Construindo a requisição GET
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(
						"http://127.0.0.1:" + porta + "/" + pasta
								+ "/Controller/financeiro_pix_controller.php?action=sincronizaPix&gestor=0&matricula="
								+ matricula)) // URL
				.timeout(Duration.ofSeconds(15)) // Tempo limite de 15 segundos
				.header("Accept-Charset", "UTF-8") // Define o cabeçalho de charset
				.GET() // Método GET
				.build(); // Constrói a requisição

		try {
			// Realizar a requisição e obter a resposta
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

			// Verificar o código de status da resposta
			if (response.statusCode() == 200) {
				// Conteúdo da resposta em caso de sucesso
				logger.info("Resposta recebida com sucesso: {}", response.body());
			} else {
				// Tratar erros não esperados
				logger.warn("Resposta com falha: Código HTTP {} - {}", response.statusCode(), response.body());
			}
		} catch (IOException e) {
			logger.error("Erro de IO ao enviar requisição Pix: ", e); // Log de erro de IO
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); // Restaura o status de interrupção
			logger.error("Thread interrompida durante envio Pix: ", e); // Log de erro de interrupção
		} finally {
			logger.info("Finalizando envio de transação Pix");

			// The file is deleted on every path once the request step is reached.
			File fileTxt = new File(FILENAME); // Cria um objeto File para o arquivo

			// Exclui o arquivo recebido
			if (fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName()); // Log informando que o arquivo foi deletado
			}
		}
	}

	/**
	 * Carrega parâmetros de configuração de um arquivo .properties.
	 * Este método lê os parâmetros necessários e os armazena como propriedades
	 * privadas da classe.
	 *
	 * @throws IllegalArgumentException Se alguma propriedade estiver ausente ou
	 *                                  inválida.
	 * @throws RuntimeException         Se ocorrer um erro ao carregar o arquivo.
	 */
	public static void loadParams() {
		// The file is read from the working directory. Files.newBufferedReader decodes it as
		// UTF-8.
		Properties properties = new Properties(); // Cria um objeto Properties para armazenar as propriedades

		try (BufferedReader reader = Files.newBufferedReader(Path.of("alvevio.properties"))) {
			// Lê o arquivo .properties
			properties.load(reader);

			// Carrega os valores das propriedades
			db = Optional.ofNullable(properties.getProperty("db"))
					.orElseThrow(() -> new IllegalArgumentException("Propriedade 'db' não encontrada."));

			// A missing key throws IllegalArgumentException. Fields assigned before a later
			// failure keep their new values.
			porta = Optional.ofNullable(properties.getProperty("porta"))
					.orElseThrow(() -> new IllegalArgumentException("Propriedade 'porta' não encontrada."));

			pasta = Optional.ofNullable(properties.getProperty("pasta"))
					.orElseThrow(() -> new IllegalArgumentException("Propriedade 'pasta' não encontrada."));

			// Valida a porta (exemplo simples de validação)
			if (porta != null && !porta.isBlank()) {
				// A non-numeric porta goes to the NumberFormatException catch and is rethrown as
				// IllegalArgumentException.
				int port = Integer.parseInt(porta);
				// Valid ports are 1 to 65535 inclusive.
				if (port < 1 || port > 65535) {
					throw new IllegalArgumentException("Porta inválida no arquivo de configuração: " + porta);
				}
			}

			// Logando os parâmetros carregados
			logger.info("Parâmetros carregados: db={}, porta={}, pasta={}", db, porta, pasta);

		} catch (IOException ex) {
			// Aqui, logamos o erro e lançamos uma exceção com contexto
			logger.error("Erro ao carregar o arquivo de configuração: ", ex);
			// I/O failures become unchecked, so callers are not forced to handle them.
			throw new RuntimeException("Erro ao carregar configurações", ex);
		} catch (NumberFormatException e) {
			// Captura e lança uma exceção personalizada caso a conversão falhe
			throw new IllegalArgumentException("Porta não é um número válido: " + porta, e);
		}
	}

	public static void main(String[] args) {
		// This only builds the client; no sync runs.
		new PixTransacoes();
	}

	@Override
	public void close() {
		// Este método será chamado quando a instância de PixTransacoes sair do escopo
		// do try-with-resources.
		logger.info("Recursos liberados em PixTransacoes."); // Mensagem informativa
	}
}
