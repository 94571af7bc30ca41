/*
 * Loads and removes matdescr rows from a text file whose lines hold fields separated by "},{":
 * integers, three text fields and a decimal price. Each parsed line fills the instance fields, a
 * prepared SELECT by codigo alone finds an existing row, and the result chooses a batched UPDATE
 * by id, a batched INSERT, or, in the delete method, a batched DELETE. Batches run every 118
 * looked-up lines and after the loop on one connection from ConexaoPropertiesHikari, and a flag
 * decides in finally whether the file is removed.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatDescr {

	private static final Logger logger = LoggerFactory.getLogger(MatDescr.class);
	
	/**
	 * These fields carry the parsed line to the parameter binding and are overwritten on each
	 * line.
	 */
	private int recnum;
	
	private int codigo;
	
	private String descricao;

	private String unidade;

	private String tipo;

	/**
	 * Parsed with new BigDecimal, so 12.50 keeps its scale of two; a comma decimal such as 12,50
	 * throws NumberFormatException and the line is skipped.
	 */
	private BigDecimal valor_unitario;
	
	private int codigo_estoque;
	
	/**
	 * Updates the row with the same codigo or inserts a new one. Errors are logged per line, and
	 * the input file is deleted at the end unless reading it, the connection or a statement failed.
	 */
	public void salvarMatDescr(String FILENAME) throws IOException {
		logger.info("Iniciando salvarMatDescr");

		int atualizados = 0;
		int novos = 0;
		int count = 0;
		int batchsize = 118;
		String linha = null;
		String[] campos = null;
		String sSelect = "SELECT id FROM matdescr WHERE codigo=?";
		String sUpdate = "UPDATE matdescr SET recnum=?, descricao=?, unidade=?, tipo=?, valor_unitario=?, codigo_estoque=? WHERE id=?";
		String sInsert = "INSERT INTO matdescr (recnum, codigo, descricao, unidade, tipo, valor_unitario, codigo_estoque) VALUES (?,?,?,?,?,?,?)";
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean manterArquivo = true;
		// Codigos with a queued, not yet executed INSERT, which the SELECT cannot see yet.
		Set<Integer> pendentes = new HashSet<>();

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement(sSelect);
				PreparedStatement updateStmt = connection.prepareStatement(sUpdate);
				PreparedStatement insertStmt = connection.prepareStatement(sInsert)) {
			manterArquivo = false;

			while ((linha = reader.readLine()) != null) {

				try {
					// Literal "},{" separator; the -1 limit keeps empty trailing fields, and fewer
					// than seven fields throw ArrayIndexOutOfBoundsException.
					campos = linha.split(Pattern.quote("},{"), -1);

					int i = 0;
					this.recnum = Integer.parseInt(campos[i++]);
					this.codigo = Integer.parseInt(campos[i++]);
					// Text fields are taken as they are, spaces included, and bound with
					// setString.
					this.descricao = (campos[i++]);
					this.unidade = campos[i++];
					this.tipo = campos[i++];
					this.valor_unitario = new BigDecimal(campos[i++]);
					this.codigo_estoque = Integer.parseInt(campos[i++]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);

					continue;
				}

				// A repeated codigo runs the queued inserts first, so the SELECT finds the new row
				// and the repeat becomes an UPDATE, not a second INSERT.
				if (pendentes.contains(this.codigo)) {
					try {
						insertStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
						manterArquivo = true;
					}
					pendentes.clear();
				}
				int j = 1;
				// Bound outside the inner try, so an SQLException here stops the loop through the
				// outer catch.
				selectStmt.setInt(j++, this.codigo);

				try (ResultSet res = selectStmt.executeQuery()) {
					// Only the first row with this codigo is updated if several exist.
					if (res.next()) {
						int i = 1;
						updateStmt.setInt(i++, this.recnum);
						updateStmt.setString(i++, this.descricao);
						updateStmt.setString(i++, this.unidade);
						updateStmt.setString(i++, this.tipo);
						updateStmt.setBigDecimal(i++, this.valor_unitario);
						updateStmt.setInt(i++, this.codigo_estoque);
						updateStmt.setInt(i++, res.getInt(1));  // Atualiza usando o id do registro existente
						updateStmt.addBatch();
						// Counts are of queued rows, not rows confirmed by a batch.
						atualizados++;
					} else {
						int i = 1;
						insertStmt.setInt(i++, this.recnum);
						insertStmt.setInt(i++, this.codigo);
						insertStmt.setString(i++, this.descricao);
						insertStmt.setString(i++, this.unidade);
						insertStmt.setString(i++, this.tipo);
						insertStmt.setBigDecimal(i++, this.valor_unitario);
						insertStmt.setInt(i++, this.codigo_estoque);
						insertStmt.addBatch();
						pendentes.add(this.codigo);
						novos++;
					}
					
					// Only lines whose SELECT succeeded advance count.
					count++;
					
					if (count == batchsize) {
						try {
							updateStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							manterArquivo = true;
						}
						// Separate try blocks let the INSERT batch run even if the UPDATE batch
						// failed.
						try {
							insertStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							manterArquivo = true;
						}
						// Executed inserts are now visible to the SELECT, so tracking restarts.
						pendentes.clear();
						count = 0;
						logger.info("MatDescr(s): {} atualizados, {} novos", atualizados, novos);
					}
				} catch (SQLException sqlEx) {
					// Only this line is skipped; reading continues.
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
					manterArquivo = true;
				}
			}

			// Executar o restante dos lotes
			if (count > 0) {
				// Runs the partial batch left after the loop, for example 14 rows after 250 lines.
				try {
					updateStmt.executeBatch();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					manterArquivo = true;
				}
				try {
					insertStmt.executeBatch();
					
					logger.info("MatDescr(s): {} atualizados, {} novos", atualizados, novos);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					manterArquivo = true;
				}
			}
			
		} catch (IOException | SQLException ex) {
			// Open, read and binding failures end here and keep the file; other runtime exceptions
			// propagate after finally.
			logger.error("Erro durante a operação de salvarMatDescr: ", ex);
			manterArquivo = true;
		} finally {
			// The file is kept when the import failed on SQL or read errors.
			File fileTxt = new File(FILENAME);
			if (!manterArquivo && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}

			// Limpeza das variáveis
			linha = null;
			campos = null;
			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);
			logger.info("Finalizando salvarMatDescr");
		}
		
	}

	/**
	 * Deletes the matdescr row found by codigo for each line, batching DELETEs by id, and removes
	 * the file under the same rules as salvarMatDescr.
	 */
	public void deletarMatDescr(String FILENAME) throws IOException {
		// Lógica para deletar registros de MatDescr

		int excluido = 0;
		int count = 0;
		int batchsize = 118;
		String[] campos = null;
		String sSelect = "SELECT id FROM matdescr WHERE codigo=?";
		String sDelete = "DELETE FROM matdescr WHERE id=?";
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean manterArquivo = true;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement(sSelect);
				PreparedStatement deleteStmt = connection.prepareStatement(sDelete)) {
			manterArquivo = false;

			String linha;
			while ((linha = reader.readLine()) != null) {

				try {
					campos = linha.split(Pattern.quote("},{"), -1);

					int i = 0;
					// recnum is parsed only so a non-numeric first field makes the line be
					// skipped; it is not used in the query.
					this.recnum = Integer.parseInt(campos[i++]);
					this.codigo = Integer.parseInt(campos[i++]);

				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue;
				}

				selectStmt.setInt(1, this.codigo);

				try (ResultSet res = selectStmt.executeQuery()) {
					// Only the first returned row is deleted; other rows sharing the codigo stay.
					if (res.next()) {
						int i = 1;
						deleteStmt.setInt(i++, res.getInt(1));  // Deleta usando o id do registro existente
						deleteStmt.addBatch();
						excluido++;
					}
					// Matched or not, each looked-up line counts toward the 118-line batch.
					count++;
					
					if (count == batchsize) {
						try {
							deleteStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							manterArquivo = true;
						}
						count = 0;
						logger.info("MatDescr(s): {} excluídos", excluido);
					}
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
					manterArquivo = true;
				}
			}

			// Executar o restante dos lotes
			if (count > 0) {
				try {
					deleteStmt.executeBatch();
					logger.info("MatDescr(s): {} excluídos", excluido);					
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					manterArquivo = true;
				}
			}
			
		} catch (IOException | SQLException ex) {
			// Failures here keep the file for another run.
			logger.error("Erro durante a operação de deleteMatDescr: ", ex);
			manterArquivo = true;
		} finally {
			File fileTxt = new File(FILENAME);
			if (!manterArquivo && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
			// Counts deletes queued, even those in a batch that later failed.
			logger.info("{} Registro(s) excluído(s)", excluido);
			logger.info("Finalizando deleteMatDescr");
		}
	}	
}
