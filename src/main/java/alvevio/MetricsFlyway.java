/*
 * Reads url_local from the row that the monitmen query returns first, appends a fixed metrics
 * endpoint and POSTs to it through HttpUtil, logging the response content. Failures in the query
 * or in the request are logged and not rethrown.
 */
package alvevio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.LoggerFactory;

import util.HttpUtil;

public class MetricsFlyway {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(MetricsFlyway.class);

	public void processarMetrics() {
		String urlLocal = null;
		String endpoint = "/Controller/metrics_controller.php?action=sendAllData";

		try (Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectMonitMenStmt = connection
						.prepareStatement("SELECT url_local FROM monitmen WHERE 1");) {

			try (ResultSet rsMonitMen = selectMonitMenStmt.executeQuery()) {
				if (rsMonitMen.next()) {
					urlLocal = rsMonitMen.getString("url_local");
				}
			}
		} catch (Exception e) {
			logger.error("Erro ao selecionar MonitMen em processarMetricsr: " + e.getMessage());
		}

		// When no row was read, urlLocal is still null and string concatenation produces "null"
		// followed by the endpoint.
		String postUrl = urlLocal + endpoint;

		logger.info("Acessando MetricsFlyway: {}", postUrl);

		try {
			String resultado = HttpUtil.executePostAndGetContent("MetricsFlyway", postUrl);
			logger.info("Status MetricsFlyway: {}", resultado);
		} catch (Exception ex) {
			logger.error("Erro ao executar executePostAndGetContent", ex);
		}

		logger.info("Finalizando MetricsFlyway.");
	}
}
