package alvevio;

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
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Imports alimoque rows keyed by codigo from text lines whose fields are separated by "},{".
 */
public class AlimOque {
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AlimOque.class);
	private int recnum, codigo;
	private String texto, tipo;

	/**
	 * Field order is recnum, codigo, texto, tipo. An existing codigo gets recnum, texto and tipo
	 * overwritten, otherwise a row is inserted. Each row runs its own statement and failures are
	 * logged per row. A failed row, an SQL error or an IO error keeps the file.
	 */
	public void salvarAlimOque(String FILENAME) throws IOException {
		String linha;
		int atualizados = 0;
		int novos = 0;
		String[] campos = null;
		boolean falhou = false;

		try (
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				Statement stm = connection.createStatement();
		) {
			while ((linha = reader.readLine()) != null) {
				try {
					campos = linha.split(Pattern.quote("},{"), -1);
					recnum = Integer.parseInt(campos[0]);
					codigo = Integer.parseInt(campos[1]);
					texto = campos[2];
					tipo = campos[3];
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.info(exception + " Código:" + codigo);
					continue;
				}
				// Codigo is a parsed int, so only digits reach the SQL text.
				String cmd = "SELECT codigo from alimoque WHERE  codigo=" + codigo;
				ResultSet res = stm.executeQuery(cmd);

				if (res.next()) {
					String queryUpdate = "UPDATE alimoque SET recnum=?, texto=?, tipo=? WHERE  codigo=" + codigo;
					try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
						pstmt.setInt(1, recnum);
						pstmt.setString(2, texto);
						pstmt.setString(3, tipo);
						pstmt.executeUpdate();
						atualizados++;
						logger.info("AlimOque(s) atualizado(s): {}", atualizados);
						pstmt.close();
					} catch (SQLException e) {
						logger.error("Erro durante a operação: ", e);
						falhou = true;
					}
				} else {
					res.close();
					String queryInsert = "INSERT INTO alimoque (recnum,codigo,texto,tipo) VALUES (?,?,?,?)";
					try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
						pstmt.setInt(1, recnum);
						pstmt.setInt(2, codigo);
						pstmt.setString(3, texto);
						pstmt.setString(4, tipo);

						pstmt.execute();
						novos++;
						logger.info("AlimOque(s) cadastrado(s): {}", novos);
						pstmt.close();
					} catch (SQLException e) {
						logger.error("Erro durante a operação: ", e);
						falhou = true;
					}
				}
			}
		} catch (SQLException ex) {
			logger.error("Erro: ", ex);
			falhou = true;
		} catch (IOException ex) {
			logger.error("Erro: ", ex);
			falhou = true;
		}
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
		logger.info("{} Registro(s) cadastrado(s)", novos);
		logger.info("{} Registro(s) atualizado(s)", atualizados);

	}

	/**
	 * Deletes the alimoque row for each line's codigo. A line with too few fields or a bad number
	 * is logged and skipped. An SQLException stops the remaining lines and keeps the file, and a
	 * failed delete keeps it too.
	 */
	public void deletarAlimOque(String FILENAME) throws IOException {
		String linha;
		int atualizados = 0;
		String[] campos = null;
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

				Statement stm = connection.createStatement();

				while ((linha = reader.readLine()) != null) {
					campos = linha.split(Pattern.quote("},{"), -1);
					// Recnum is only parsed, so a bad value skips the line. It does not take part
					// in the deletion.
					try {
						recnum = Integer.parseInt(campos[0]);
						codigo = Integer.parseInt(campos[1]);
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.info(exception + " Código:" + codigo);
						continue;
					}
					String cmd = "SELECT codigo from alimoque WHERE  codigo=" + codigo;

					ResultSet res = stm.executeQuery(cmd);

					if (res.next()) {
						String queryDelete = "DELETE from alimoque WHERE  codigo=" + codigo;
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
							pstmt.execute();
							atualizados += 1;
							logger.info(" AlimOque:" + codigo + " excluída");
							pstmt.close();
						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							falhou = true;
						}
					}
				}
				connection.close();
			} catch (SQLException ex) {
				logger.error("Erro: ", ex);
				falhou = true;
			}
		}
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}
}
