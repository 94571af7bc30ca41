package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * This class uses the same file format as SelMatrs for the seletor table, keyed by usuario,
 * matricula and the text seletor.
 */
public class Seletor implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(Seletor.class);
	private static final int BATCH_SIZE = 118;

	public void salvarSeletor(String FILENAME) throws IOException {

		logger.info("Iniciando salvarSeletor");

		int atualizados = 0;
		int novos = 0;
		int count = 0;
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean falhou = true;
		Set<List<Object>> pendentes = new HashSet<>();
		int pendentesAtualizados = 0;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();

				PreparedStatement selectStmt = connection
						.prepareStatement("SELECT * FROM seletor WHERE usuario=? AND matricula=? AND seletor=?");

				PreparedStatement updateStmt = connection
						.prepareStatement("UPDATE seletor SET recnum=?, texto=? WHERE id=?");

				PreparedStatement insertStmt = connection.prepareStatement(
						"INSERT INTO seletor (recnum, matricula, usuario, seletor, texto) VALUES (?,?,?,?,?)")) {
			falhou = false;

			String linha;
			while ((linha = reader.readLine()) != null) {
				// try-catch para capturar exceções durante a divisão e conversão
				int recnum;
				int matricula;
				int usuario;
				String seletor;
				String texto;
				try {
					// The expected order is recnum, matricula, usuario, seletor, texto. With fewer
					// than five fields or a non-numeric number, the line is skipped.
					String[] campos = linha.split(Pattern.quote("},{"), -1);
					int i = 0;
					recnum = Integer.parseInt(campos[i++]);
					matricula = Integer.parseInt(campos[i++]);
					usuario = Integer.parseInt(campos[i++]);
					seletor = campos[i++];
					texto = campos[i++];

				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue; // Ignora a linha e continua com a próxima
				}

				// Verificando se o registro existe no banco de dados
				try {
					int j = 1;
					selectStmt.setInt(j++, usuario);
					selectStmt.setInt(j++, matricula);
					selectStmt.setString(j++, seletor);

					// A key still queued for insert is not seen by the select, so the queued
					// inserts run first.
					List<Object> chave = Arrays.asList(usuario, matricula, seletor);
					if (pendentes.contains(chave)) {
						try {
							insertStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
							falhou = true;
						}
						pendentes.clear();
					}
					try (ResultSet res = selectStmt.executeQuery()) {
						if (res.next()) {
							// Cria uma String com os dados da query
							ResultSetMetaData metaData = res.getMetaData();
							StringBuilder result = new StringBuilder();
							// Rebuilds the stored row from column 2 on, each value followed by
							// "},{", to compare with the raw line. Column 1 is used below as the
							// update id.
							for (int i = 2; i <= metaData.getColumnCount(); i++) {
								result.append(res.getString(i)).append("},{");
							}

							// Compara atualizacoes com o registro do banco
							if (StringUtils.mesmaLinha(result.toString(), linha)) {
								// Se forem iguais, pula para o próximo registro
								continue;
							} else {
								// Faz um Update caso sejam diferentes
								int i = 1;
								updateStmt.setInt(i++, recnum);
								updateStmt.setString(i++, texto);
								updateStmt.setInt(i++, res.getInt(1));

								updateStmt.addBatch();
								atualizados++;
								pendentesAtualizados++;
							}
						} else {
							// Se não existir, faz um Insert
							int i = 1;
							insertStmt.setInt(i++, recnum);
							insertStmt.setInt(i++, matricula);
							insertStmt.setInt(i++, usuario);
							insertStmt.setString(i++, seletor);
							insertStmt.setString(i++, texto);

							insertStmt.addBatch();
							pendentes.add(chave);
							novos++;
						}

						// One counter covers updates and inserts, so 118 queued statements of
						// either kind trigger a flush, and unchanged lines skip this. A failed
						// batch is logged and keeps the file, and its rows not written are taken
						// off atualizados and novos.
						if (++count == BATCH_SIZE) {
							try {
								updateStmt.executeBatch();
							} catch (SQLException sqlEx) {
								logger.error("Erro ao executar batch: ", sqlEx);
								atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
								falhou = true;
							}
							pendentesAtualizados = 0;
							try {
								insertStmt.executeBatch();
							} catch (SQLException sqlEx) {
								logger.error("Erro ao executar batch: ", sqlEx);
								novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
								falhou = true;
							}
							count = 0;
							pendentes.clear();
							logger.info("Seletor(s): {} atualizados, {} novos", atualizados, novos);
						}
					} 

				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
					falhou = true;
				}
			}

			if (count > 0) {
				try {
					updateStmt.executeBatch();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
					falhou = true;
				}
				try {
					insertStmt.executeBatch();
					logger.info("Seletor(s): {} atualizados, {} novos", atualizados, novos);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
					falhou = true;
				}
			}
		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de salvarSeletor: ", ex);
			falhou = true;
		} finally {
			// The input file is kept when a read, connection or database step failed.
			File fileTxt = new File(FILENAME);
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}

			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);
			logger.info("Finalizando salvarSeletor");
		}
	}

	/**
	 * The field order here is usuario, matricula, seletor. A line that fails to parse is logged and
	 * skipped. The finally block deletes the file unless reading, the connection or a database step
	 * failed.
	 */
	public void deletarSeletor(String FILENAME) throws IOException {
		int atualizados = 0;
		int count = 0;
		int batchsize = BATCH_SIZE;
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean falhou = true;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection
						.prepareStatement("SELECT id FROM seletor WHERE usuario=? AND matricula=? AND seletor=?");
				PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM seletor WHERE id=?")) {
			falhou = false;

			String linha;
			while ((linha = reader.readLine()) != null) {

				int usuario;
				int matricula;
				String seletor;
				try {
					String[] campos = linha.split(Pattern.quote("},{"), -1);
					usuario = Integer.parseInt(campos[0]);
					matricula = Integer.parseInt(campos[1]);
					seletor = campos[2];
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue; // Ignora a linha e continua com a próxima
				}

				selectStmt.setInt(1, usuario);
				selectStmt.setInt(2, matricula);
				selectStmt.setString(3, seletor);

				// An SQLException from this select ends the whole loop, and deletes queued since
				// the last flush are not sent. Only the first matching id per line is deleted.
				ResultSet res = selectStmt.executeQuery();
				if (res.next()) {
					deleteStmt.setInt(1, res.getInt(1));
					deleteStmt.addBatch();
					atualizados++;

					// Flushes every 118 queued deletes. A failed batch is logged, its rows not
					// written are taken off the count, and the file is kept.
					if (++count == batchsize) {
						try {
							deleteStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							atualizados -= JdbcUtil.naoGravadas(sqlEx, count);
							falhou = true;
						}
						count = 0;
						logger.info("Seletor(s): {} excluido", atualizados);
					}
				}
			}

			if (count > 0) {
				try {
					deleteStmt.executeBatch();
					logger.info("Seletor(s): {} excluido", atualizados);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					atualizados -= JdbcUtil.naoGravadas(sqlEx, count);
					falhou = true;
				}
			}
		} catch (IOException | SQLException ex) {
			logger.error("Erro: ", ex);
			falhou = true;
		} finally {
			File fileTxt = new File(FILENAME);
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
		}
	}

	/**
	 * Each line is usuario then seletor, and it deletes all matching rows at once, without
	 * batching. A malformed line is skipped, and an SQLException or IOException stops the remaining
	 * lines and keeps the file.
	 */
	public void limparSeletor(String FILENAME) throws IOException {
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean falhou = true;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement deleteStmt = connection
						.prepareStatement("DELETE FROM seletor WHERE usuario=? AND seletor=?")) {
			falhou = false;
			String selet;
			int usuario;
			String linha;
			while ((linha = reader.readLine()) != null) {

				try {
					String[] campos = linha.split(Pattern.quote("},{"), -1);
					usuario = Integer.parseInt(campos[0]);
					selet = campos[1];
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue;
				}

				deleteStmt.setInt(1, usuario);
				deleteStmt.setString(2, selet);
				deleteStmt.executeUpdate();
			}
		} catch (IOException | SQLException ex) {
			logger.error("Erro: ", ex);
			falhou = true;
		} finally {
			File fileTxt = new File(FILENAME);
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
		}

	}

	@Override
	public void close() {
		logger.info("Recursos liberados em Seletor.");
	}
}
