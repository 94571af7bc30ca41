package alvevio;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CryptoUtil;

public class FlywayMigration {
	// Log
	private static final Logger logger = LoggerFactory.getLogger(FlywayMigration.class);

	/**
	 * Reads alvevio.properties from the working directory and applies the migrations found under
	 * db/migration on the filesystem. Every failure is logged and not thrown.
	 */
	public static void migrateDatabase() {
		Properties prop = new Properties();

		try (InputStream input = new FileInputStream("alvevio.properties")) {
			prop.load(input);

			String host = prop.getProperty("host");
			String user = prop.getProperty("user");
			String key = prop.getProperty("key");
			// The stored key is encrypted and is decrypted here before it is used as the password.
			key = CryptoUtil.decrypt(key);
			String db = prop.getProperty("db");

			// Verificar se as propriedades necessárias estão presentes
			if (host == null || user == null || db == null) {
				throw new IllegalArgumentException(
						"Uma ou mais propriedades obrigatórias estão faltando no arquivo de configuração.");
			}

			// Configurando o HikariCP
			HikariConfig config = new HikariConfig();
			String url = "jdbc:mysql://" + host + "/" + db;
			config.setDriverClassName("com.mysql.cj.jdbc.Driver");
			config.setJdbcUrl(url);
			config.setUsername(user);
			config.setPassword(key);
			// With baselineOnMigrate, migrate can run against a schema that already has tables but
			// no history table. Repair runs first so that failed entries and checksum mismatches
			// in the history do not stop migrate.
			HikariDataSource dataSource = new HikariDataSource(config);
			try {

			// Configurar Flyway para usar o HikariDataSource
			Flyway flyway = Flyway.configure()
					.dataSource(dataSource)
					.locations("filesystem:db/migration")
					.baselineOnMigrate(true)
					.load();

			// Executar o repair para corrigir o histórico de migração
			flyway.repair();

			// Aplicar as migrações
			flyway.migrate();
			} catch (RuntimeException e) {
				dataSource.close();
				throw e;
			}

			logger.info("Migrações aplicadas com sucesso!");
			logger.info("Migrações aplicadas com sucesso!");

			// Fechar a conexão com o banco de dados
			dataSource.close();
			logger.info("Conexão com o banco de dados fechada.");
			
			// Metricas flyway
			MetricsFlyway metrics = new MetricsFlyway();
			// Metrics run only after a successful migration, because any exception above jumps
			// past this call.
			metrics.processarMetrics();
		} catch (IOException ex) {
			logger.error("Erro ao carregar o arquivo de configuração.", ex);
		} catch (IllegalArgumentException ex) {
			logger.error("Erro na configuração: " + ex.getMessage());
		} catch (Exception ex) {
			logger.error("Erro na migração do banco de dados: ", ex);
		}
	}
}
