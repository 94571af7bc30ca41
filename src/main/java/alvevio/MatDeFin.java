/*
 * Imports and removes matdefin rows from a text file whose lines carry integer fields separated by
 * "},{". Each line is parsed into the instance fields, then looked up by almoxarifado and codigo
 * with a prepared SELECT, and the result decides whether an UPDATE, INSERT or DELETE is added to a
 * JDBC batch. Batches run every 118 looked-up lines and once more after the last line, all on one
 * connection from ConexaoPropertiesHikari. A local flag decides in the finally block whether the
 * input file is deleted or kept for another run.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatDeFin {
	
	private static final Logger logger = LoggerFactory.getLogger(MatDeFin.class);
	
	/**
	 * These fields carry the current line from parsing to parameter binding and are overwritten on
	 * each line, so both methods share them through the instance.
	 */
	private int recnum;
	
	/**
	 * Bound as the first SELECT parameter in both methods but not assigned by either, so the
	 * lookup uses whatever value the object already holds.
	 */
	private int almoxarifado;
	
	private int codigo;
	
	private int entrada;

	private int saida;

	private int saldo;
	
	private int a_movimentar;

	/**
	 * Updates the row found by almoxarifado and codigo, or inserts it when none exists. Errors are
	 * logged rather than thrown, and the input file is deleted unless reading it, the connection or
	 * a statement failed.
	 */
	public void salvarMatDeFin(String FILENAME) throws IOException {
		logger.info("Iniciando salvarMatDeFin");
		
		int atualizados = 0;
		int novos = 0;
		int count = 0;
		int batchsize = 118;
		String linha = null;
		String[] campos = null;
		String sSelect = "SELECT id FROM matdefin WHERE almoxarifado=? AND codigo=?";
		String sUpdate = "UPDATE matdefin SET recnum=?, entrada=?, saida=?, saldo=?, a_movimentar=? WHERE id=?";
		String sInsert = "INSERT INTO matdefin (recnum, almoxarifado, codigo, entrada, saida, saldo, a_movimentar) VALUES (?,?,?,?,?,?,?)";
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean manterArquivo = true;
		// Codigos whose INSERT is queued but not yet executed; the SELECT cannot find those rows
		// until the insert batch runs.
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
					// Quoting makes "},{" match literally instead of as regex syntax, and the -1
					// limit keeps empty trailing fields. A line with fewer than six fields throws
					// ArrayIndexOutOfBoundsException, and extra fields are ignored.
					campos = linha.split(Pattern.quote("},{"), -1);

					int i = 0;
					this.recnum = Integer.parseInt(campos[i++]);
					this.codigo = Integer.parseInt(campos[i++]);
					this.entrada = Integer.parseInt(campos[i++]);
					this.saida = Integer.parseInt(campos[i++]);
					this.saldo = Integer.parseInt(campos[i++]);
					this.a_movimentar = Integer.parseInt(campos[i++]);

				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					// A bad line is only logged and skipped; it does not set manterArquivo, so the
					// file can still be deleted after the run.
					logger.error("Erro ao processar linha: {} - {}", linha, exception);

					continue;
				}

				// Example: lines with codigo 7, 9, 7 in one batch. The third line first runs the
				// two queued inserts, so the SELECT below finds the new row for 7 and queues an
				// UPDATE instead of a second INSERT.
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
				// These setInt calls sit outside the inner try, so an SQLException here goes to
				// the outer catch and stops reading the rest of the file.
				selectStmt.setInt(j++, this.almoxarifado);
				selectStmt.setInt(j++, this.codigo); // Código é o identificador comum entre MatDeFin e MatDescr

				try (ResultSet res = selectStmt.executeQuery()) {
					// Only the first row returned is used; if several rows share almoxarifado and
					// codigo, only that one is updated.
					if (res.next()) {
						int i = 1;
						updateStmt.setInt(i++, this.recnum);
						updateStmt.setInt(i++, this.entrada);
						updateStmt.setInt(i++, this.saida);
						updateStmt.setInt(i++, this.saldo);
						updateStmt.setInt(i++, this.a_movimentar);
						updateStmt.setInt(i++, res.getInt(1));  // Atualiza usando o id do registro existente
						updateStmt.addBatch();
						// atualizados and novos count rows queued, so they also include rows whose
						// batch later failed.
						atualizados++;
					} else {
						int i = 1;
						insertStmt.setInt(i++, this.recnum);
						insertStmt.setInt(i++, this.almoxarifado);
						insertStmt.setInt(i++, this.codigo);
						insertStmt.setInt(i++, this.entrada);
						insertStmt.setInt(i++, this.saida);
						insertStmt.setInt(i++, this.saldo);
						insertStmt.setInt(i++, this.a_movimentar);
						insertStmt.addBatch();
						pendentes.add(this.codigo);
						novos++;
					}
					
					// Only lines whose SELECT succeeded advance the counter; lines that failed
					// parsing or SQL do not.
					count++;

					if (count == batchsize) {
						try {
							// Each batch has its own try, so a failed UPDATE batch still lets the
							// INSERT batch run, and either failure keeps the file.
							updateStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							manterArquivo = true;
						}
						try {
							insertStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							manterArquivo = true;
						}
						// After the inserts run, their rows are visible to the SELECT, so the
						// pending set starts empty again.
						pendentes.clear();
						count = 0;
						logger.info("MatDeFin(s): {} atualizados, {} novos", atualizados, novos);
					}
				} catch (SQLException sqlEx) {
					// The failing line is skipped and the loop continues with the next one.
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
					manterArquivo = true;
				}
			}

			// Executar o restante dos lotes
			if (count > 0) {
				// count is 0 when no line was looked up since the last full batch, for example
				// after exactly 236 lines, and then nothing is run here.
				try {
					updateStmt.executeBatch();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					manterArquivo = true;
				}
				try {
					insertStmt.executeBatch();
					
					logger.info("MatDeFin(s): {} atualizados, {} novos", atualizados, novos);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					manterArquivo = true;
				}
			}
			
		} catch (IOException | SQLException ex) {
			// Reached when the file, connection or statements cannot be opened, on a read error,
			// or on an SQLException from parameter binding. Other runtime exceptions are not
			// caught and propagate after the finally block.
			logger.error("Erro durante a operação de salvarMatDeFin: ", ex);
			manterArquivo = true;
		} finally {
			// Runs even after parse errors, but the file is kept after SQL or read errors, so a
			// failed import can be repeated. If it never existed, delete returns false and nothing
			// is logged.
			File fileTxt = new File(FILENAME);
			if (!manterArquivo && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}

			// Limpeza das variáveis
			linha = null;
			campos = null;
			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);
			logger.info("Finalizando salvarMatDeFin");
		}
		
	}

	/**
	 * Deletes the matdefin row matched by almoxarifado and codigo for each line, batching DELETEs
	 * by id, with the same file-keeping rules as salvarMatDeFin.
	 */
	public void deletarMatDeFin(String FILENAME) throws IOException {
		// Lógica para deletar registros de MatDeFin

		int excluido = 0;
		int count = 0;
		// Every looked-up line counts, matched or not, so 118 lines with 10 matches run a batch of
		// 10 deletes.
		int batchsize = 118;
		String[] campos = null;
		String sSelect = "SELECT id FROM matdefin WHERE almoxarifado=? AND codigo=?";
		String sDelete = "DELETE FROM matdefin WHERE id=?";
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
					// Only the first two fields are read; recnum is not used in the query, but a
					// non-numeric first field still makes the line be skipped.
					this.recnum = Integer.parseInt(campos[i++]);
					this.codigo = Integer.parseInt(campos[i++]);

				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue;
				}

				// Bound outside the inner try, so an SQLException here ends the loop through the
				// outer catch.
				selectStmt.setInt(1, this.almoxarifado);
				selectStmt.setInt(2, this.codigo);

				try (ResultSet res = selectStmt.executeQuery()) {
					// A codigo with no row adds nothing to the batch and is not counted in
					// excluido, but still advances count.
					if (res.next()) {
						int i = 1;
						deleteStmt.setInt(i++, res.getInt(1));  // Deleta usando o id do registro existente
						deleteStmt.addBatch();
						excluido++;
					}
					count++;
					if (count == batchsize) {
						try {
							deleteStmt.executeBatch();
						} catch (SQLException sqlEx) {
							logger.error("Erro ao executar batch: ", sqlEx);
							manterArquivo = true;
						}
						count = 0;
						logger.info("MatDeFin(s): {} excluídos", excluido);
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
					logger.info("MatDeFin(s): {} excluídos", excluido);					
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					manterArquivo = true;
				}
			}
			
		} catch (IOException | SQLException ex) {
			// Covers open, read and binding failures; the finally block then keeps the file.
			logger.error("Erro durante a operação de deleteMatDeFin: ", ex);
			manterArquivo = true;
		} finally {
			File fileTxt = new File(FILENAME);
			if (!manterArquivo && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
			// excluido counts deletes queued, including any in a batch that later failed.
			logger.info("{} Registro(s) excluído(s)", excluido);
			logger.info("Finalizando deleteMatDeFin");
		}
		
	}
}
