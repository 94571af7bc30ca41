package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class CEP implements AutoCloseable {
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CEP.class);
	private static final int BATCH_SIZE = 118;

	/**
	 * Upserts one CEP row per line from a "},{"-separated file of at least six fields. The input
	 * file is deleted at the end once the import has completed and every batch succeeded.
	 */
	public void salvarCEP(String FILENAME) throws IOException {
		logger.info("Iniciando salvarCEP");
		int processados = 0;
		String linha = null;
		String[] campos = null;
		boolean concluido = false;
		boolean falhou = false;

		// SQL para UPSERT (INSERT + UPDATE em um comando só)
		String sql = "INSERT INTO cep (cep, logradouro, bairro, localidade, uf) " +
				"VALUES (?, ?, ?, ?, ?) " +
				"ON DUPLICATE KEY UPDATE " +
				"logradouro = VALUES(logradouro), " +
				"bairro = VALUES(bairro), " +
				"localidade = VALUES(localidade), " +
				"uf = VALUES(uf)";

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement upsertStmt = connection.prepareStatement(sql)) {
			// Desabilita autocommit; cada lote é confirmado explicitamente
			connection.setAutoCommit(false);
			// Rows added to the batch since the last commit.
			int count = 0;

			while ((linha = reader.readLine()) != null) {
				try {
					campos = linha.split(Pattern.quote("},{"), -1);

					int i = 0;

					// Primeiro campo (id) só é validado, não é gravado
					Integer.parseInt(campos[i++]);
					// Parsed as int, so leading zeros are not kept: "01001000" is stored as
					// 1001000. The text must fit in an int.
					int cep = Integer.parseInt(campos[i++]);
					String logradouro = campos[i++];
					String bairro = campos[i++];
					String localidade = campos[i++];
					String uf = campos[i++];

					// Preencher os parâmetros do UPSERT (5 parâmetros como no SQL)
					int j = 1;
					// Order must match the INSERT columns. On an existing key, the other four
					// fields are overwritten.
					upsertStmt.setInt(j++, cep);
					upsertStmt.setString(j++, logradouro);
					upsertStmt.setString(j++, bairro);
					upsertStmt.setString(j++, localidade);
					upsertStmt.setString(j++, uf);
					upsertStmt.addBatch();
					
					count++;
					processados++;
					
					// Executa batch quando atinge o tamanho definido
					if (count >= BATCH_SIZE) {
						falhou |= !executeBatch(upsertStmt, "UPSERT");
						// Commit runs even after executeBatch failed and cleared its batch, so the
						// remaining rows still go forward; the file is then kept.
						connection.commit();
						count = 0;
					}
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
					// Skipped lines are not counted in processados.
					logger.error("Erro ao processar linha: {} - {}", linha, ex.toString());
				}
			}
			
			// Executa os batches finais (se houver registros pendentes)
			if (count > 0) {
				falhou |= !executeBatch(upsertStmt, "UPSERT");
				connection.commit();
			}
			concluido = true;
		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de salvarCEP: ", ex);
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			throw new IOException(ex);
		} finally {
			File fileTxt = new File(FILENAME);
			if (concluido && !falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
			linha = null;
			campos = null;
			logger.info("{} Registro(s) processado(s)", processados);
			logger.info("Finalizando salvarCEP");
		}
	}
	
	/**
	 * Swallows batch errors so the caller's loop continues, and returns false so the caller keeps
	 * the file. The batch is cleared so failed rows are not resent with the next batch, and the
	 * error message is passed to WebhookService.analytics.
	 */
	private boolean executeBatch(PreparedStatement stmt, String tipo) {
		try {
			stmt.executeBatch();
			return true;
		} catch (SQLException ex) {
			logger.error("Erro ao executar batch de {}: ", tipo, ex);
			try {
				stmt.clearBatch();
				alvevio.WebhookService webhook = new alvevio.WebhookService();
				webhook.analytics("default", ex.getMessage());
			} catch (SQLException clearEx) {
				logger.warn("Erro ao limpar batch de {}: ", tipo, clearEx);
			}
			return false;
		}
	}

	@Override
	public void close() {
		// Recursos são gerenciados individualmente em cada método
		logger.info("Recursos liberados em CEP.");
	}
}
