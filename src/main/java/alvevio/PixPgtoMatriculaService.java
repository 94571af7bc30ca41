package alvevio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.HttpUtil;

/**
 * Serviço para processar o pagamento de uma matrícula via Pix.
 *
 * Esta classe é responsável por construir a URL necessária,
 * realizar a requisição POST e registrar os resultados.
 */
public class PixPgtoMatriculaService {
	private static final Logger logger = LoggerFactory.getLogger(PixPgtoMatriculaService.class);

	/**
	 * Método para processar o pagamento da matrícula via Pix.
	 *
	 * @param matricula O número da matrícula a ser processada.
	 */
	public void processarPagamento(int matricula) {
		// The endpoint starts with "/", so the configured URL must include scheme and host and
		// should not end with a slash.
		String urlLocal = ContextoGlobal.getgMonitmen_url_local(); // Obtém a URL local do contexto global
		// matricula is an int, so the query string needs no encoding.
		String endpoint = "/pix_pgto_matricula.php?matricula=" + matricula; // Endpoint da API
		String postUrl = urlLocal + endpoint; // Montando a URL

		// Logando a ação de acessar a URL
		logger.info("Acessando pix_pgto_matricula: {}", postUrl);

		// Tentando executar a requisição POST
		try {
			// Any failure is logged and swallowed, so the caller cannot tell success from failure.
			// The closing message is logged either way.
			String resultado = HttpUtil.executePostAndGetContent("pix_pgto_matricula", postUrl);
			logger.info("Status pix_pgto_matricula: {}", resultado); // Logando o resultado da requisição
		} catch (Exception ex) {
			// Capturando e logando exceções com a mensagem de erro e o stack trace
			logger.error("Erro ao executar executePostAndGetContent", ex);
		}

		// Finalizando a ação
		logger.info("Finalizando pix_pgto_matricula.");
	}
}
