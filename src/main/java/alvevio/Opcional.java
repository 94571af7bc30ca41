/*
 * Keeps the opcional table in line with text files whose lines carry recnum, matricula,
 * codigo_escola, ano and cod_disciplina separated by "},{". salvarOpcional updates the row
 * matching the four-field key or inserts a new one, and deletarOpcional removes rows matching the
 * key. Both methods check the key with a select and then run one statement per line on a single
 * connection. Parsed values live in instance fields used by both methods, so concurrent calls on
 * one instance would overwrite each other's values.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Opcional implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(Opcional.class);
	
	/**
	 * Hold the values of the line being processed; after a parse failure they keep whatever the
	 * earlier line or the fields already parsed put there.
	 */
	private int recnum;
	private int matricula;
	private int codigo_escola;
	private int ano;
	private int cod_disciplina;
	
	public void salvarOpcional(String FILENAME) throws IOException {
		int atualizados = 0, novos = 0;
		String[] campos = null;
		// Starts false, so the file is deleted unless a caught I/O or SQL error sets it.
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection()) {
			Statement stm = connection.createStatement();

			String linha;
			while ((linha = reader.readLine()) != null) {

				try {
					campos = linha.split(Pattern.quote("},{"), -1);

					/*
					 index           campo
					 [0]             recnum
					 [1]             matricula
					 [2]             codigo_escola
					 [3]             ano
					 [4]             cod_disciplina
					 */

					recnum = Integer.parseInt(campos[0]);
					matricula = Integer.parseInt(campos[1]);
					codigo_escola = Integer.parseInt(campos[2]);
					ano = Integer.parseInt(campos[3]);
					cod_disciplina = Integer.parseInt(campos[4]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					// matricula comes from this line only when index 1 parsed; otherwise it is the
					// previous line's value, or 0 before any line.
					logger.info(exception + " Grupo:" + matricula);
					continue;
				}

				// The integers are concatenated into the text, e.g. matricula 123, codigo_escola
				// 4, ano 2024, cod_disciplina 9 gives "... WHERE matricula =123 AND
				// codigo_escola=4 AND ano=2024 AND cod_disciplina=9".
				String cmd = "SELECT recnum FROM opcional WHERE matricula ="+matricula+" AND codigo_escola="+codigo_escola+" AND ano="+ano+" AND cod_disciplina="+cod_disciplina;
				// An SQLException here is not caught in the loop; it reaches the outer catch and
				// ends the whole run. Each new executeQuery on the shared Statement closes the
				// previous ResultSet.
				ResultSet res = stm.executeQuery(cmd);

				if (res.next()) {
					// All five columns are set, but the four key columns get the values the WHERE
					// already matched, so only recnum can change, on every row with that key.
					String queryUpdate = "UPDATE opcional SET recnum=?, matricula=?, codigo_escola=?, ano=?, cod_disciplina=? WHERE matricula ="+matricula+" AND codigo_escola="+codigo_escola+" AND ano="+ano+" AND cod_disciplina="+cod_disciplina;
					try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
						pstmt.setInt(1, recnum);
						pstmt.setInt(2, matricula);
						pstmt.setInt(3, codigo_escola);
						pstmt.setInt(4, ano);
						pstmt.setInt(5, cod_disciplina);						
						pstmt.executeUpdate();
						atualizados++;
						logger.info("Opcional(s) atualizado(s): {}",atualizados);
						pstmt.close();
					} catch (SQLException e) {
						logger.error("Erro durante a operação: ", e);
						falhou = true;
					}

				} else {
					res.close();

					String queryInsert = "INSERT INTO opcional (recnum,matricula,codigo_escola,ano,cod_disciplina) VALUES (?,?,?,?,?)";

					try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
						pstmt.setInt(1, recnum);
						pstmt.setInt(2, matricula);
						pstmt.setInt(3, codigo_escola);
						pstmt.setInt(4, ano);
						pstmt.setInt(5, cod_disciplina);
						pstmt.execute();
						novos++;
						logger.info("Opcional(s) cadastrado(s): {}",novos);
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
		} catch (IOException ex) {
			logger.error("Erro: ", ex);
			falhou = true;
		}
		// Reached after I/O and SQL errors too, because both are caught above, but the file is
		// then kept.
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info(fileTxt.getName() + " foi deletado!");
		}
		logger.info("{} Registro(s) cadastrado(s)",novos);
		logger.info("{} Registro(s) atualizado(s)",atualizados);
	}

	/**
	 * Each line carries the save layout up to the key: recnum, matricula, codigo_escola, ano and
	 * cod_disciplina.
	 */
	public void deletarOpcional(String FILENAME) throws IOException {
		// Counts delete statements that ran, one per line with a found key, not the number of rows
		// removed.
		int atualizados = 0;
		boolean falhou = false;

		// This try has no catch, so an IOException while opening or reading the file leaves the
		// method before the deletion below, and the file stays.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
				Statement stm = connection.createStatement();
				String[] campos = null;
				String linha;
				
				while ((linha = reader.readLine()) != null) {
					// A line with a missing or non-numeric field is logged and skipped.
					campos = linha.split(Pattern.quote("},{"), -1);

					/*
					 index           campo
					 [0]             recnum
					 [1]             matricula
					 [2..4]          codigo_escola, ano, cod_disciplina
					 */

					try {
						recnum = Integer.parseInt(campos[0]);
						matricula = Integer.parseInt(campos[1]);
						codigo_escola = Integer.parseInt(campos[2]); ano = Integer.parseInt(campos[3]); cod_disciplina = Integer.parseInt(campos[4]);
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.info(exception + " Grupo:" + matricula);
						continue;
					}

					// Lines whose key has no row are skipped without logging or counting; an
					// SQLException here ends the loop through the catch below.
					String cmd = "SELECT recnum from opcional WHERE matricula ="+matricula+" AND codigo_escola="+codigo_escola+" AND ano="+ano+" AND cod_disciplina="+cod_disciplina;
					ResultSet res = stm.executeQuery(cmd);
					if (res.next()) {
						// Removes every row with that key, however many there are.
						String queryDelete = "DELETE from opcional WHERE matricula ="+matricula+" AND codigo_escola="+codigo_escola+" AND ano="+ano+" AND cod_disciplina="+cod_disciplina;
						
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
							
							pstmt.execute();
							atualizados++;
							logger.info(" Definição:" + matricula + " excluída");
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
		// Only SQL errors set falhou here, because an I/O error never reaches this point.
		if (!falhou && fileTxt.delete()) {
			logger.info(fileTxt.getName() + " foi deletado!");
		}
	}

	@Override
	public void close() {
		logger.info("Recursos liberados em Opcional.");
	}

}
