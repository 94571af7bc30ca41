/*
 * Loads delimited e-mail rows from a text file into the emailsg table as batched INSERTs. The file
 * is deleted when no database or read error was caught, and then EnviarEmail.enviar is called with
 * the given URL. Each line is parsed into the instance fields and bound straight after, so the
 * fields carry only one row at a time. Lines that cannot be parsed are logged and skipped. close
 * only logs.
 */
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sendgrid.EnviarEmail;

import util.JdbcUtil;
import util.StringUtils;

public class EmailSg implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(EmailSg.class);
	private static final EnviarEmail enviarEmail = new EnviarEmail();
	/**
	 * Values of the line being processed; a field not reached before a parse failure keeps the
	 * previous line's value.
	 */
	private String tipo, origem, assunto, texto, destino_email, destino_nome, anexo, status, template, template_campos;
	private int matricula;
	private String id_origem, data_agendamento;

	public void salvarEmailSg(String FILENAME, String URL_LOCAL) throws IOException {
		int atualizados = 0;
		int novos = 0;
		int count = 0; 
		// With 250 valid rows, batches run after rows 118 and 236, and the last 14 rows run after
		// the loop.
		int batchsize = 118; 
		String[] campos = null;
		ResultSet res = null;
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement insertStmt = connection.prepareStatement(
						"INSERT INTO emailsg (tipo, origem, assunto, texto, destino_email, destino_nome, anexo, status, template, template_campos, matricula, id_origem, data_agendamento) "
								+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"))

		 {

			String linha;
			while ((linha = reader.readLine()) != null) {
				try {
					// Campos da linha separados por "},{"
					campos = linha.split(Pattern.quote("},{"), -1);
					tipo = campos[1];
					origem = campos[2];
					assunto = campos[3];
					// Replaces the literal text "/r/n", written with forward slashes, by "<br>".
					texto = campos[4].replaceAll("/r/n", "<br>");
					destino_email = StringUtils.removerAcentos(campos[6]);
					destino_nome = campos[7];
					anexo = campos[8].replace("\\", "/");
					status = campos[9];
					template = campos[10];
					template_campos = campos[11];
					matricula = Integer.parseInt(campos[5]);
					id_origem = campos[12];
					data_agendamento = campos[13];
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					// tipo is this line's value unless the line has no "},{" at all, in which case
					// the previous line's tipo is logged.
					logger.info(exception + " Tipo:" + tipo);
					continue;
				}

				try {

					insertStmt.setString(1, tipo);
					insertStmt.setString(2, origem);
					insertStmt.setString(3, assunto);
					insertStmt.setString(4, texto);
					insertStmt.setString(5, destino_email);
					insertStmt.setString(6, destino_nome);
					insertStmt.setString(7, anexo);
					insertStmt.setString(8, status);
					insertStmt.setString(9, template);
					insertStmt.setString(10, template_campos);
					insertStmt.setInt(11, matricula);
					insertStmt.setString(12, id_origem);

					// Ten spaces, "null" or an empty field all get the current local time as text
					// in yyyy-MM-dd HH:mm:ss form.
					if (data_agendamento.equals("          ") || data_agendamento.equals("null")
							|| data_agendamento.isEmpty()) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String formattedDate = dateFormat.format(new Date());
						insertStmt.setString(13, formattedDate);
					} else {
						insertStmt.setString(13, data_agendamento);
					}

					insertStmt.addBatch();

					novos++;
					if (++count == batchsize) {
						// Reset before executing, so counting restarts at zero even when the batch
						// throws.
						count = 0;
						try {
							insertStmt.executeBatch();
						} catch (SQLException e) {
							// Subtracts the result of JdbcUtil.naoGravadas for this batch from
							// novos, then rethrows so the catch below marks the run failed while
							// reading goes on.
							novos -= JdbcUtil.naoGravadas(e, batchsize);
							throw e;
						}
						logger.info("EmailSg(s):" + (atualizados + novos));
					}
				} catch (SQLException e) {
					logger.error("Erro durante a operação: ", e);
					falhou = true;
				} finally {
					if (res != null) {
						res.close();
					}
				}

			}

			if (count > 0) {
				try {
					insertStmt.executeBatch();
				} catch (SQLException e) {
					novos -= JdbcUtil.naoGravadas(e, count);
					// Rethrown to the outer catch, which skips the count log below but still
					// reaches the file check and the final logs.
					throw e;
				}
				logger.info("EmailSg(s):" + (atualizados + novos));
				
			}
			connection.close();
			insertStmt.close();
		} catch (IOException | SQLException ex) {
			logger.error("Erro: ", ex);
			falhou = true;
		}
		// Skipped after a caught IO or SQL error, so the file is kept with the rows not stored.
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
		logger.info("{} Registro(s) cadastrado(s)", novos);
		logger.info("{} Registro(s) atualizado(s)", atualizados);
		// Called after the counts are logged, whether or not the load failed.
		enviarEmail.enviar(URL_LOCAL);	
	}

	@Override
	public void close() {
		logger.info("Recursos liberados em EmailSg.");
	}
}
