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
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * Loads, removes and clears selmatrs rows from text files whose fields are separated by the
 * literal "},{". Every method opens and closes its own reader and connection.
 */
public class SelMatrs implements AutoCloseable {

	static final Logger logger = LoggerFactory.getLogger(SelMatrs.class);

	static final int BATCH_SIZE = 118;

	/**
	 * Upserts one row per line, keyed by codigo_usuario, matricula, codigo_escola and ano. IO and
	 * connection errors are logged, not thrown, and the input file is then kept.
	 */
	public void salvarSelMatrs(String FILENAME) throws IOException {
		logger.info("Iniciando salvarSelMatrs");

		int atualizados = 0;
		int novos = 0;
		int count = 0;
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean falhou = true;
		Set<String> pendentes = new HashSet<>();

		int iVez = 0;

		String linha = null;
		String[] campos = null;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement deleteStmt = connection
						.prepareStatement("DELETE FROM selmatrs WHERE codigo_usuario=?");
				PreparedStatement selectStmt = connection.prepareStatement(
						"SELECT * FROM selmatrs WHERE codigo_usuario=? AND matricula=? AND codigo_escola=? AND ano=?");
				PreparedStatement updateStmt = connection.prepareStatement(
						"UPDATE selmatrs SET recnum=?, texto=? WHERE id=?");
				PreparedStatement insertStmt = connection.prepareStatement(
						"INSERT INTO selmatrs (recnum, matricula, codigo_escola, ano, codigo_usuario, texto) "
								+ " VALUES (?,?,?,?,?,?)")) {
			falhou = false;

			while ((linha = reader.readLine()) != null) {
				// try-catch para capturar exceções durante a divisão e conversão
				int recnum;
				int matricula;
				int codigo_escola;
				int ano;
				int codigo_usuario;
				String texto;
				try {
					// Pattern.quote makes the braces literal, and the -1 limit keeps trailing
					// empty fields. For example, "7},{120},{3},{2024},{15},{" gives six fields
					// with an empty texto.
					campos = linha.split(Pattern.quote("},{"), -1);
					recnum = Integer.parseInt(campos[0]);
					matricula = Integer.parseInt(campos[1]);
					codigo_escola = Integer.parseInt(campos[2]);
					ano = Integer.parseInt(campos[3]);
					codigo_usuario = Integer.parseInt(campos[4]);
					texto = campos[5];

				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue; // Ignora a linha e continua com a próxima
				}

				// Deletando os dados uma única vez
				if (iVez == 0) {
					// This is set before the delete runs, so only the first parsed line's
					// codigo_usuario is cleared and a failed delete is not tried again. Once that
					// delete succeeds, that user's lines go to the insert branch.
					iVez = 1;
					deleteStmt.setInt(1, codigo_usuario);

					try {
						int rowsAffected = deleteStmt.executeUpdate();
						logger.info("Número de linhas deletadas: " + rowsAffected);
					} catch (SQLException  sqlEx) {
						logger.error("Erro ao executar SQL para deleteStmt: {}",  sqlEx);
						falhou = true;
					}
				}

				// Verificando se o registro existe
				selectStmt.setInt(1, codigo_usuario);
				selectStmt.setInt(2, matricula);
				selectStmt.setInt(3, codigo_escola);
				selectStmt.setInt(4, ano);

				// A key still queued for insert is not seen by the select, so the queued inserts
				// run first.
				String chave = codigo_usuario + "|" + matricula + "|" + codigo_escola + "|" + ano;
				if (pendentes.contains(chave)) {
					try {
						insertStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
						falhou = true;
					}
					pendentes.clear();
				}

				// An SQLException here is logged, skips only this line and keeps the file.
				try (ResultSet res = selectStmt.executeQuery()) {
					if (res.next()) {
						// Cria uma String com os dados da query
						ResultSetMetaData metaData = res.getMetaData();
						StringBuilder result = new StringBuilder();
						// Rebuilds the stored row from column 2 onward, with each value followed
						// by "},{", so it can be compared with the raw line.
						for (int i = 2; i <= metaData.getColumnCount(); i++) {
							result.append(res.getString(i)).append("},{");
						}

						// Compara atualizacoes com o registro do banco
						if (StringUtils.mesmaLinha(result.toString(), linha)) {
							// Se forem iguais, pula para o próximo registro
							continue;
						} else {
							// Faz um Update caso sejam diferentes
							updateStmt.setInt(1, recnum);
							updateStmt.setString(2, texto);
							// Column 1 of SELECT * is taken as the row id for the update.
							updateStmt.setInt(3, res.getInt(1));

							updateStmt.addBatch();
							atualizados++;
						}
					} else {
						// Se não existir, faz um Insert
						insertStmt.setInt(1, recnum);
						insertStmt.setInt(2, matricula);
						insertStmt.setInt(3, codigo_escola);
						insertStmt.setInt(4, ano);
						insertStmt.setInt(5, codigo_usuario);
						insertStmt.setString(6, texto);

						insertStmt.addBatch();
						pendentes.add(chave);
						novos++;
					}

					// Updates and inserts share one counter, so 118 queued statements of either
					// kind trigger a flush. Lines equal to the stored row skip this point. A
					// failed batch is logged, keeps the file and the counter is still reset, so
					// atualizados and novos count queued rows.
					if (++count == BATCH_SIZE) {
						try {
							updateStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							falhou = true;
						}
						try {
							insertStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							falhou = true;
						}
						count = 0;
						pendentes.clear();
						logger.info("SelMatrs(s): {} atualizados, {} novos", atualizados, novos);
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
					falhou = true;
				}
				try {
					insertStmt.executeBatch();
					logger.info("SelMatrs(s): {} atualizados, {} novos", atualizados, novos);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					falhou = true;
				}
			}
		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de salvarSelMatrs: ", ex);
			falhou = true;
		} finally {
			File fileTxt = new File(FILENAME);
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
			linha = null; // Limpa linha
			campos = null; // Limpa o array campos

			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);
			logger.info("Finalizando salvarSelMatrs");
		}
	}

	/**
	 * The field order is matricula, codigo_escola, ano, codigo_usuario, with no recnum. A line
	 * that fails to parse is logged and skipped. An IOException, or an SQLException that ends the
	 * loop, leaves the method before the file delete is reached.
	 */
	public void deletarSelMatrs(String FILENAME) throws IOException {
		int atualizados = 0;
		String[] campos = null;
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				Statement stm = connection.createStatement()) {

			String linha;
			while ((linha = reader.readLine()) != null) {
				// Divide a linha em partes
				campos = linha.split(Pattern.quote("},{"), -1);
				int matricula, codigo_escola, ano, codigo_usuario;
				try {
					matricula = Integer.parseInt(campos[0]);
					codigo_escola = Integer.parseInt(campos[1]);
					ano = Integer.parseInt(campos[2]);
					codigo_usuario = Integer.parseInt(campos[3]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue; // Ignora a linha e continua com a próxima
				}

				// Verifica se o registro existe
				try (ResultSet res = stm.executeQuery("SELECT recnum FROM selmatrs WHERE codigo_usuario="
						+ codigo_usuario + " AND matricula=" + matricula + " AND codigo_escola=" + codigo_escola
						+ " AND ano=" + ano)) {
					// The delete runs only when the select found a row, so atualizados counts only
					// matched lines.
					if (res.next()) {
						String queryDelete = "DELETE FROM selmatrs WHERE codigo_usuario=" + codigo_usuario
								+ " AND matricula=" + matricula + " AND codigo_escola=" + codigo_escola + " AND ano="
								+ ano;
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
							pstmt.executeUpdate();
							atualizados++;
							logger.info("SelMatrs  Matrícula:" + matricula + " Escola:" + codigo_escola + " Ano:" + ano
									+ " Usuário:" + codigo_usuario + " excluído: {}", atualizados);
							// Fecha o PreparedStatement
							pstmt.close();
						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							falhou = true;
						}
					}
				}
			}
			// Fecha a conexão apenas após o loop ser completamente processado
			connection.close();
		} catch (SQLException ex) {
			logger.error("Erro: ", ex);
			return;
		}
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}

	/**
	 * Each line starts with codigo_usuario and removes every row of that user. A failed delete or a
	 * malformed line is logged and the next line follows.
	 */
	public void limparSelMatrs(String FILENAME) throws IOException {

		String[] campos = null;
		boolean falhou = false;
		int codigo_usuario;
		String queryDelete;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

				String linha;
				while ((linha = reader.readLine()) != null) {
					// Divide a linha em partes
					campos = linha.split(Pattern.quote("},{"), -1);
					try {
						codigo_usuario = Integer.parseInt(campos[0]);
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.error("Erro ao processar linha: {} - {}", linha, exception);
						continue; // Ignora a linha e continua com a próxima
					}
					queryDelete = "DELETE from selmatrs WHERE  codigo_usuario=" + codigo_usuario;
					// Deleta o registro
					try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
						pstmt.executeUpdate();
						logger.info("SelMatrs codigo_usuario:" + codigo_usuario);
						// Fecha o PreparedStatement
						pstmt.close();
					} catch (SQLException e) {
						logger.error("Erro durante a operação: ", e);
						falhou = true;
					}
				}
				// Fecha a conexão apenas após o loop ser completamente processado
				connection.close();
			} catch (SQLException ex) {
				logger.error("Erro: ", ex);
				return;
			}
		}

		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}

	}

	@Override
	public void close() {
		logger.info("Recursos liberados em SelMatrs.");
	}

}
