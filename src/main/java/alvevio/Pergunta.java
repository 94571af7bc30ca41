/*
 * Keeps the pergunta table in line with text files of question records whose fields are separated
 * by "},{" and keyed by numero_assunto, numero_sub_tit and numero_pergunta. salvarPergunta updates
 * recnum and both texts of the matching row or inserts a new one, and deletarPergunta removes the
 * matching rows. Both check the key with a select built from the parsed integers, then run one
 * statement per line on a single connection. Parsed values are kept in instance fields.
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

public class Pergunta {
	
	private static final Logger logger = LoggerFactory.getLogger(Pergunta.class);
	
	/**
	 * Hold the values of the line being processed; after a parse failure they keep whatever the
	 * earlier line or the fields already parsed put there.
	 */
	private int recnum;
	private int numero_assunto;
	private int numero_sub_tit;
	private int numero_pergunta;
	private String texto_pergunta;
	private String resposta_texto;
	
	public void salvarPergunta(String FILENAME) throws IOException {
		int atualizados = 0, novos = 0;
		String[] campos = null;
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection()) {
			Statement stm = connection.createStatement();

			String linha;
			while ((linha = reader.readLine()) != null) {

				try {
					// Indexes 4 and 5 are free text, so a "},{" inside texto_pergunta splits it,
					// puts its second part into resposta_texto and drops the rest.
					campos = linha.split(Pattern.quote("},{"), -1);

					/*
					 index           campo
					 [0]             recnum
					 [1]             numero_assunto  
					 [2]             numero_sub_tit
					 [3]             numero_pergunta
					 [4]             texto_pergunta
					 [5]             resposta_texto 
					 */

					recnum = Integer.parseInt(campos[0]);
					numero_assunto = Integer.parseInt(campos[1]);
					numero_sub_tit = Integer.parseInt(campos[2]);
					numero_pergunta = Integer.parseInt(campos[3]);
					texto_pergunta = campos[4];
					resposta_texto = campos[5];
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					// numero_assunto comes from this line only when index 1 parsed; otherwise it
					// carries the previous line's value, or 0 before any line.
					logger.info(exception + " Matrícula:" + numero_assunto);
					continue;
				}

				// E.g. key 1, 2, 3 gives "... WHERE  numero_assunto=1 AND numero_sub_tit=2 AND
				// numero_pergunta=3"; an SQLException from this select reaches the outer catch and
				// ends the whole run.
				String cmd = "SELECT numero_assunto from pergunta WHERE  numero_assunto="+numero_assunto+" AND numero_sub_tit="+numero_sub_tit+" AND numero_pergunta="+numero_pergunta;
				ResultSet res = stm.executeQuery(cmd);

				if (res.next()) {
					// The key columns stay out of SET, so an update changes only recnum and the
					// two texts, on every row with that key.
					String queryUpdate = "UPDATE pergunta SET recnum=?, texto_pergunta=?, resposta_texto=? WHERE  numero_assunto="+numero_assunto+" AND numero_sub_tit="+numero_sub_tit+" AND numero_pergunta="+numero_pergunta;
					try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
						pstmt.setInt(1, recnum);
						pstmt.setString(2, texto_pergunta);
						pstmt.setString(3,  resposta_texto);											
						pstmt.executeUpdate();
						atualizados++;
						logger.info("Pergunta(s) atualizado(s): {}",atualizados);
						pstmt.close();
					} catch (SQLException e) {
						logger.error("Erro durante a operação: ", e);
						falhou = true;
					}

				} else {
					res.close();

					String queryInsert = "INSERT INTO pergunta (recnum,numero_assunto,numero_sub_tit,numero_pergunta,texto_pergunta,resposta_texto ) VALUES (?,?,?,?,?,?)";

					try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
						pstmt.setInt(1, recnum);
						pstmt.setInt(2,  numero_assunto);
						pstmt.setInt(3,  numero_sub_tit);
						pstmt.setInt(4, numero_pergunta);
						// Texts are bound as parameters, so quotes inside them need no escaping.
						pstmt.setString(5, texto_pergunta);
						pstmt.setString(6, resposta_texto);
						pstmt.execute();
						novos++;
						logger.info("Pergunta(s) cadastrado(s): {}",novos);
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
	 * Only the first four fields are read, so a line like "7},{1},{2},{3" is enough to delete the
	 * rows keyed 1, 2, 3; the text fields may be absent.
	 */
	public void deletarPergunta(String FILENAME) throws IOException {
		
		int atualizados = 0;
		String[] campos = null;
		boolean falhou = false;

		// This try has no catch, so an IOException while opening or reading the file leaves the
		// method before the deletion below, and the file stays.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
				Statement stm = connection.createStatement();
				
				String linha;
				while ((linha = reader.readLine()) != null) {
					// A line with a missing or non-numeric field is logged and skipped.
					campos = linha.split(Pattern.quote("},{"), -1);

					/*
					 index           campo
					 [0]             recnum
					 [1]             numero_assunto	
					 [2]             numero_sub_tit
					 [3]             numero_pergunta
					 [4]             texto_pergunta
					 [5]             resposta_texto 
					 */

					try {
						recnum = Integer.parseInt(campos[0]);
						numero_assunto = Integer.parseInt(campos[1]);
						numero_sub_tit = Integer.parseInt(campos[2]);
						numero_pergunta = Integer.parseInt(campos[3]);
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.info(exception + " Matrícula:" + numero_assunto);
						continue;
					}

					// Lines whose key has no row are skipped without logging; an SQLException here
					// ends the loop through the catch below and keeps the file.
					String cmd = "SELECT numero_assunto from pergunta WHERE  numero_assunto="+numero_assunto+" AND numero_sub_tit="+numero_sub_tit+" AND numero_pergunta="+numero_pergunta;
					ResultSet res = stm.executeQuery(cmd);
					if (res.next()) {
						String queryDelete = "DELETE from pergunta WHERE  numero_assunto="+numero_assunto+" AND numero_sub_tit="+numero_sub_tit+" AND numero_pergunta="+numero_pergunta;
						
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
							
							pstmt.execute();
							atualizados++;
							logger.info(" Pergunta:" + numero_assunto + " excluída");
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
			logger.info(fileTxt.getName() + " foi deletado!");
		}
	}
}
