/*
 * Loads rows of the financp table from a text file whose fields are separated by "},{" and read as
 * ISO-8859-1, either upserting them or deleting them by a seven-column key. Both methods parse
 * each line into the instance fields, bind those fields to one prepared SELECT on the key, and
 * then prepare an UPDATE, INSERT or DELETE for that line. The fields are shared state that each
 * line overwrites, so one instance holds only the last parsed line. The file is deleted at the end
 * only when no database or read failure was flagged.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance field holds the value of the current line and is overwritten by the next one.
 */
public class FinancP {
	// Log
	private static final Logger logger = LoggerFactory.getLogger(FinancP.class);
	// params
	private int recnum; // numero do registro
	/**
	 * Together with cnpj, matricula, codigo_escola, ano, codigo_evento and prestacao, this forms
	 * the key that both the lookup and the write use.
	 */
	private int parceiro; // parceiro
	private String cnpj; // CNPJ
	private int matricula; // matricula
	private int codigo_escola; // codigo escola
	private int ano; // ano do financeiro
	private int codigo_evento; // codigo do evento
	private String descricao; // descricao
	private int prestacao; // prestacao
	/**
	 * The dates are kept as text. Ten spaces, "null" or an empty string become SQL NULL, and any
	 * other text is handed to the database as it stands.
	 */
	private String data_vencimento; // data vencimento
	/**
	 * The amounts are passed as strings, so the database converts them.
	 */
	private String valor_tabela; // valor tabela
	private String pct_reducao; // pct reducao
	private String valor_reducao; // valor reducao
	private String valor_reduzido; // valor reduzido
	private int perde_abatiment; // perde abatiment
	private String id_unico;
	private String atualizado_data;
	private String atualizado_hora;
	private String valor_pago;
	private String data_pagamento;
	private String situacao;
	private int lancado;

	/**
	 * For each line, looks up the row by its seven key columns and updates it when found,
	 * otherwise inserts it. A row that fails in SQL is logged and the loop goes on. The file is
	 * deleted at the end, unless reading, the connection or an SQL step failed.
	 */
	public void salvarFinancP(String FILENAME) throws IOException {

		int atualizados = 0;
		int novos = 0;
		String[] campos = null;
		// This is set by an SQLException or IOException and blocks the deletion of the file. A
		// line that fails to parse does not set it.
		boolean falhou = false;

		// Use try-with-resources para garantir que o BufferedReader seja fechado
		// automaticamente
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
				StandardCharsets.ISO_8859_1)); Connection connection = ConexaoMySQLComputex.getConnection()) {

			String cmd = "SELECT recnum FROM financp WHERE parceiro=? AND cnpj=? AND matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=?";
			// This statement is prepared once and reused for every line, with all seven parameters
			// bound again on each pass.
			PreparedStatement stm = connection.prepareStatement(cmd);
			String linha;

			while ((linha = reader.readLine()) != null) {

				try {
					// Tratar a vírgula como string verificando o padrão
					// Os campos são separados por "},{"
					campos = linha.split(Pattern.quote("},{"), -1);

					// Mapear os dados para as variáveis
					recnum = Integer.parseInt(campos[0]);
					// In this format prestacao sits at campos[8], after descricao, so the order of
					// the file is not the order of the key.
					parceiro = Integer.parseInt(campos[1]);
					cnpj = campos[2];
					matricula = Integer.parseInt(campos[3]);
					codigo_escola = Integer.parseInt(campos[4]);
					ano = Integer.parseInt(campos[5]);
					codigo_evento = Integer.parseInt(campos[6]);
					descricao = campos[7];
					prestacao = Integer.parseInt(campos[8]);
					data_vencimento = campos[9];
					valor_tabela = campos[10];
					pct_reducao = campos[11];
					valor_reducao = campos[12];
					valor_reduzido = campos[13];
					perde_abatiment = Integer.parseInt(campos[14]);
					id_unico = campos[15];
					atualizado_data = campos[16];
					atualizado_hora = campos[17];
					valor_pago = campos[18];
					data_pagamento = campos[19];
					situacao = campos[20];
					lancado = Integer.parseInt(campos[21]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					// The logged key values are whatever the fields hold when parsing fails.
					// Fields before the bad index come from this line, and the rest are left over
					// from the previous line.
					logger.info(
						exception + " Parceiro:" + parceiro + " CNPJ:" + cnpj + " Matrícula:" + matricula);
					// A skipped line is not counted and does not stop the file from being deleted.
					continue;
				}

				stm.setInt(1, parceiro);
				stm.setString(2, cnpj);
				stm.setInt(3, matricula);
				stm.setInt(4, codigo_escola);
				stm.setInt(5, ano);
				stm.setInt(6, codigo_evento);
				stm.setInt(7, prestacao);

				ResultSet res = stm.executeQuery();

				// Only whether a row exists matters here, and the recnum that the SELECT returns
				// is not read.
				if (res.next()) {
					// Atualizar
					String queryUpdate = "UPDATE financp SET recnum=?,descricao=?,data_vencimento=?,valor_tabela=?,pct_reducao=?,valor_reducao=?,valor_reduzido=?,perde_abatiment=?,id_unico=?,atualizado_data=?,atualizado_hora=?,valor_pago=?,data_pagamento=?,situacao=?,lancado=? WHERE parceiro="
							+ parceiro + " AND cnpj=? AND matricula=" + matricula + " AND codigo_escola="
							+ codigo_escola + " AND ano=" + ano + " AND codigo_evento=" + codigo_evento
							+ " AND prestacao=" + prestacao;

					// The integer key columns are concatenated into the SQL text, and only cnpj is
					// a parameter, so a new statement is prepared for every line that is updated.
					try (PreparedStatement updateStmt = connection.prepareStatement(queryUpdate)) {

						// The setter calls must follow the order of the placeholders: fifteen SET
						// values, then cnpj as parameter 16.
						int index = 1;
						updateStmt.setInt(index++, recnum);
						updateStmt.setString(index++, descricao);

						// For example, "          " (ten spaces) binds NULL of type DATE, while
						// "2024-01-31" is bound as a string.
						if ((data_vencimento.equals("          ")) || data_vencimento.equals("null") || data_vencimento.isEmpty()) {
							updateStmt.setNull(index++, java.sql.Types.DATE);
						} else {
							updateStmt.setString(index++, data_vencimento);
						}

						updateStmt.setString(index++, valor_tabela);
						updateStmt.setString(index++, pct_reducao);
						updateStmt.setString(index++, valor_reducao);
						updateStmt.setString(index++, valor_reduzido);
						updateStmt.setInt(index++, perde_abatiment);
						updateStmt.setString(index++, id_unico);

						if ((atualizado_data.equals("          ")) || atualizado_data.equals("null") || atualizado_data.isEmpty()) {
							updateStmt.setNull(index++, java.sql.Types.DATE);
						} else {
							updateStmt.setString(index++, atualizado_data);
						}
						// Unlike the date columns, atualizado_hora is sent as it stands, even when
						// it is blank.
						updateStmt.setString(index++, atualizado_hora);
						updateStmt.setString(index++, valor_pago);

						if ((data_pagamento.equals("          ")) || data_pagamento.equals("null") || data_pagamento.isEmpty()) {
							updateStmt.setNull(index++, java.sql.Types.DATE);
						} else {
							updateStmt.setString(index++, data_pagamento);
						}
						updateStmt.setString(index++, situacao);
						updateStmt.setInt(index++, lancado);
						// Parâmetro do filtro WHERE
						updateStmt.setString(index++, cnpj);

						// The returned row count is not read, so atualizados counts the updates
						// that were run.
						updateStmt.executeUpdate();

						atualizados++;
						logger.info("FinancP(s) atualizado(s): {}", atualizados);
						updateStmt.close();
					} catch (SQLException e) {
						// A failure on one row is logged and flags the file to be kept, and the
						// loop moves on to the next line.
						logger.error("Erro durante a operação: ", e);
						falhou = true;
					}

				} else {
					// Inserir
					res.close();
					// All 22 columns are written in the same order as the fields of the line.
					String queryInsert = "INSERT INTO financp (recnum,parceiro,cnpj,matricula,codigo_escola,ano,codigo_evento,descricao,prestacao,data_vencimento,valor_tabela,pct_reducao,valor_reducao,valor_reduzido,perde_abatiment,id_unico,atualizado_data,atualizado_hora,valor_pago,data_pagamento,situacao,lancado) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {

						// The parameters run from 1 to 22, and each setter must follow the column
						// list above.
						int index = 1;
						pstmt.setInt(index++, recnum);
						pstmt.setInt(index++, parceiro);
						pstmt.setString(index++, cnpj);
						pstmt.setInt(index++, matricula);
						pstmt.setInt(index++, codigo_escola);
						pstmt.setInt(index++, ano);
						pstmt.setInt(index++, codigo_evento);
						pstmt.setString(index++, descricao);
						pstmt.setInt(index++, prestacao);

						if ((data_vencimento.equals("          ")) || data_vencimento.equals("null")|| data_vencimento.isEmpty()) {
							pstmt.setNull(index++, java.sql.Types.DATE);
						} else {
							pstmt.setString(index++, data_vencimento);
						}

						pstmt.setString(index++, valor_tabela);
						pstmt.setString(index++, pct_reducao);
						pstmt.setString(index++, valor_reducao);
						pstmt.setString(index++, valor_reduzido);
						pstmt.setInt(index++, perde_abatiment);
						pstmt.setString(index++, id_unico);

						// This uses the same blank-date rule as the UPDATE branch.
						if (atualizado_data.equals("          ") || (atualizado_data.equals("null") || atualizado_data.isEmpty())) {
							pstmt.setNull(index++, java.sql.Types.DATE);
						} else {
							pstmt.setString(index++, atualizado_data);
						}

						pstmt.setString(index++, atualizado_hora);
						pstmt.setString(index++, valor_pago);

						if ((data_pagamento.equals("          ") || data_pagamento.equals("null")|| data_pagamento.isEmpty())) {
							pstmt.setNull(index++, java.sql.Types.DATE);
						} else {
							pstmt.setString(index++, data_pagamento);
						}
						pstmt.setString(index++, situacao);
						pstmt.setInt(index++, lancado);

						// novos counts only the inserts that finished without an exception.
						pstmt.execute();
						novos++;
						logger.info("FinancP(s) cadastrado(s): {}", novos);
						pstmt.close();

					} catch (SQLException e) {
						logger.error("Erro durante a operação: ", e);
						falhou = true;
					}
				}
			}
			connection.close();
		} catch (SQLException ex) {
			// An SQLException here comes from getting the connection, preparing the SELECT or
			// running it, and it ends the whole loop, so the remaining lines are not processed.
			logger.error("Erro: ", ex);
			falhou = true;
		} catch (IOException ex) {
			// A file that cannot be opened or read also lands here, so the method logs the error
			// instead of throwing it.
			logger.error("Erro: ", ex);
			falhou = true;
		}

		// After a database or read failure the file is kept, so a partly failed import can be run
		// again from the same file.
		File fileTxt = new File(FILENAME);
		// A failed delete is not logged. The two counts below are logged in every case.
		if (!falhou && fileTxt.delete()) {
			logger.info(fileTxt.getName() + " foi deletado!");
		}
		logger.info(novos + " Registro(s) cadastrado(s)");
		logger.info(atualizados + " Registro(s) atualizado(s)");
	}

	/**
	 * Deletes the financp rows named in the file. Each line needs only eight fields: recnum and
	 * then the seven key columns. A line that cannot be parsed is logged and skipped. After a
	 * database failure the file is not deleted.
	 */
	public void deletarFinancP(String FILENAME) throws IOException {

		// Counts the rows that were deleted.
		int atualizados = 0;
		String[] campos = null;
		boolean falhou = false;

		// Only SQLException is caught inside, so an IOException from opening or reading leaves the
		// method before the deletion step and the file stays.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
				StandardCharsets.ISO_8859_1))) {
			try (Connection connection = ConexaoMySQLComputex.getConnection()) {

				// Only whether a row matches matters, and the selected cnpj is not read.
				String cmd = "SELECT cnpj FROM financp WHERE parceiro=? AND cnpj=? AND matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=?";
				PreparedStatement stm = connection.prepareStatement(cmd);
				String linha;
				while ((linha = reader.readLine()) != null) {
					// Tratar a vírgula como string verificando o padrão
					// Os campos são separados por "},{"
					campos = linha.split(Pattern.quote("},{"), -1);

					// Mapear os dados para as variáveis
					try {
						recnum = Integer.parseInt(campos[0]);
						parceiro = Integer.parseInt(campos[1]);
						cnpj = campos[2];
						matricula = Integer.parseInt(campos[3]);
						codigo_escola = Integer.parseInt(campos[4]);
						ano = Integer.parseInt(campos[5]);
						codigo_evento = Integer.parseInt(campos[6]);
						// Here prestacao is campos[7], because the lines of a delete file carry no
						// descricao.
						prestacao = Integer.parseInt(campos[7]);
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.info(
							exception + " Parceiro:" + parceiro + " CNPJ:" + cnpj + " Matrícula:" + matricula);
						continue;
					}

					stm.setInt(1, parceiro);
					stm.setString(2, cnpj);
					stm.setInt(3, matricula);
					stm.setInt(4, codigo_escola);
					stm.setInt(5, ano);
					stm.setInt(6, codigo_evento);
					stm.setInt(7, prestacao);

					ResultSet res = stm.executeQuery();

					// A key with no matching row is skipped without a log or a count.
					if (res.next()) {
						// Deletar
						String queryDelete = "DELETE FROM financp WHERE parceiro=" + parceiro + " AND cnpj=?"
								+ " AND matricula=" + matricula + " AND codigo_escola=" + codigo_escola + " AND ano="
								+ ano + " AND codigo_evento=" + codigo_evento + " AND prestacao=" + prestacao;
						// As in the update, only cnpj is bound, and the integer key columns are
						// part of the SQL text.
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

							pstmt.setString(1, cnpj);
							pstmt.execute();
							atualizados++;
							logger.info(" Parceiro:" + parceiro + " CNPJ:" + cnpj + " Matrícula:" + matricula
									+ " Esc:" + codigo_escola + " Ano:" + ano + " Evt:" + codigo_evento + " Pr:" + prestacao
									+ "excluída");
							pstmt.close();

						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							falhou = true;
						}
					}
				}
				connection.close();

			} catch (SQLException ex) {
				// A connection or query failure stops the loop and keeps the file.
				logger.error("Erro: ", ex);
				falhou = true;
			}

		}
		File fileTxt = new File(FILENAME);
		// The file is deleted only after a run with no SQL failure.
		if (!falhou && fileTxt.delete()) {
			logger.info(fileTxt.getName() + " foi deletado!");
		}
	}
}
