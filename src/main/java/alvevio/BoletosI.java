/*
 * Imports and removes rows of table boletosi using "},{"-delimited ISO-8859-1 text files, with
 * each method taking its own connection from ConexaoPropertiesHikari. salvarBoletosi parses 57
 * fields per line and looks up an existing row by matricula, nosso_numero and vencimento_ini. It
 * compares that row's stored columns with the raw line through StringUtils.mesmaLinha, then queues
 * an UPDATE keyed by the row's first column or an INSERT, and flushes both queues together.
 * deletarBoletosI reads the same three key fields per line and deletes matching rows. In both
 * methods a falhou flag records failures, and the input file is deleted only while it stays false.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * Holds no instance state: each method opens and closes its own reader, connection and statements,
 * so one instance can run several imports in a row and close has nothing to release.
 */
public class BoletosI implements AutoCloseable {

	final static org.slf4j.Logger logger = LoggerFactory.getLogger(BoletosI.class);
	/**
	 * Counts inserts and updates together: with 250 changed lines, both batches run after the
	 * 118th and 236th queued row, and the last 14 go in the final flush after the loop.
	 */
	private static final int BATCH_SIZE = 118;

	/**
	 * Reads a file of one record per line, with fields separated by "},{", and inserts or updates
	 * rows in boletosi keyed by matricula, nosso_numero and vencimento_ini. The input file is
	 * deleted at the end, but kept when reading, a lookup or a batch failed.
	 */
	public void salvarBoletosi(String FILENAME) throws IOException {
		logger.info("Iniciando salvarBoletosi");
		// atualizados and novos count rows queued with addBatch, not rows the database accepted,
		// so the final log still includes rows from a batch that failed.
		int atualizados = 0;
		int novos = 0;
		int count = 0;
		// Set by any lookup, binding or batch failure, and by an error opening or reading; only
		// when it stays false does finally delete the input file.
		boolean falhou = false;
		String linha = null;
		String[] campos = null;
		// Declared outside the loop so finally can close the last result set; under JDBC, each
		// earlier one is closed when selectStmt runs again.
		ResultSet res = null;

		// SQL para UPDATE
		String updateSQL = "UPDATE boletosi SET " +
				"recnum=?, codigo_usuario=?, codigo_banco=?, definicao=?, ordem=?, cedente=?, "
				+
				"codigo_cedente=?, agencia=?, digito_agencia=?, data_documento=?, nosso_numero=?, dig_nos_numero=?, "
				+
				"num_documento=?, especie_doc=?, carteira=?, aceite=?, moeda=?, " +
				"sacado=?, endereco=?, bairro=?, cep=?, cidade=?, uf=?, " +
				"vencimento=?, valor_titulo=?, local_pagamento=?, data_impressao=?, " +
				"campo_qtd=?, campo_valor=?, responsavel=?, cpf_responsavel=?, " +
				"mensagem1=?, mensagem2=?, mensagem3=?, mensagem4=?, mensagem5=?, mensagem6=?, mensagem7=?,"
				+
				"mensagem8=?, mensagem9=?, mensagem10=?, mensagem11=?, mensagem12=?, mensagem13=?, mensagem14=?, mensagem15=?, "
				+
				"codigo_barras=?, linha_digitavel=?, " +
				"txt_ag_cedente=?, txt_nos_numero=?, convenio=?,  matricula=?, vencimento_ini=?,  texto_internet=?, "
				+
				"logoboleto=?, prematricula=?,  id_cobranca=? " +
				"WHERE id=?";

		// SQL para INSERT
		String insertSQL = "INSERT INTO boletosi (recnum, codigo_usuario, codigo_banco, definicao, ordem, cedente,"
				+
				"codigo_cedente, agencia, digito_agencia, data_documento, nosso_numero, dig_nos_numero, "
				+
				"num_documento, especie_doc, carteira, aceite, moeda, sacado, endereco, bairro, cep, "
				+
				"cidade, uf, vencimento, valor_titulo, local_pagamento, data_impressao, campo_qtd, campo_valor, responsavel, cpf_responsavel, mensagem1, mensagem2, mensagem3, mensagem4, mensagem5, mensagem6, mensagem7,"
				+
				"mensagem8, mensagem9, mensagem10, mensagem11, mensagem12, mensagem13, mensagem14, mensagem15, "
				+
				"codigo_barras, linha_digitavel, txt_ag_cedente, txt_nos_numero, convenio,  matricula, vencimento_ini, texto_internet, "
				+
				"logoboleto, prematricula,  id_cobranca) VALUES (?,?,?,?,?,?,?,?,?,?,"
				+
				"?,?,?,?,?,?,?,?,?,?,"
				+
				"?,?,?,?,?,?,?,?,?,?,"
				+
				"?,?,?,?,?,?,?,?,?,?,"
				+
				"?,?,?,?,?,?,?,?,?,?,"
				+
				"?,?,?,?,?,?,?)";

		// No setAutoCommit or commit is called here, so when executed batches become permanent
		// depends on the connection's default mode. The statements, connection and reader are
		// closed in reverse order when the block ends.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement(
						"SELECT * FROM boletosi WHERE matricula=? AND nosso_numero=? AND vencimento_ini=?");
				PreparedStatement updateStmt = connection.prepareStatement(updateSQL);
				PreparedStatement insertStmt = connection.prepareStatement(insertSQL)) {

			while ((linha = reader.readLine()) != null) {
				// Declared before the parsing try so they are definitely assigned after it,
				// because the catch always leaves through continue.
				int recnum;
				int codigo_usuario;
				int codigo_banco;
				int definicao;
				String ordem;
				String cedente;
				String codigo_cedente;
				String agencia;
				String digito_agencia;
				String data_documento;
				String nosso_numero;
				String dig_nos_numero;
				String num_documento;
				String especie_doc;
				String carteira;
				String aceite;
				String moeda;
				String sacado;
				String endereco;
				String bairro;
				String cep;
				String cidade;
				String uf;
				String vencimento;
				String valor_titulo;
				String local_pagamento;
				String data_impressao;
				String campo_qtd;
				String campo_valor;
				String responsavel;
				String cpf_responsavel;
				String mensagem1;
				String mensagem2;
				String mensagem3;
				String mensagem4;
				String mensagem5;
				String mensagem6;
				String mensagem7;
				String mensagem8;
				String mensagem9;
				String mensagem10;
				String mensagem11;
				String mensagem12;
				String mensagem13;
				String mensagem14;
				String mensagem15;
				String codigo_barras;
				String linha_digitavel;
				String txt_ag_cedente;
				String txt_nos_numero;
				String convenio;
				int matricula;
				String vencimento_ini;
				String texto_internet;
				String logoboleto;
				String prematricula;
				String id_cobranca;

				try {
					// The -1 limit keeps trailing empty fields: "1},{2},{" splits into ["1", "2",
					// ""], so a line whose last field is empty still reaches index 56 instead of
					// failing.
					campos = linha.split(Pattern.quote("},{"), -1);

					// Fields 0 to 3 and field 51 must parse as int; any other field is taken as
					// text unchanged.
					recnum = Integer.parseInt(campos[0]);
					codigo_usuario = Integer.parseInt(campos[1]);
					codigo_banco = Integer.parseInt(campos[2]);
					definicao = Integer.parseInt(campos[3]);
					ordem = campos[4];
					cedente = campos[5];
					codigo_cedente = campos[6];
					agencia = campos[7];
					digito_agencia = campos[8];
					data_documento = campos[9];
					nosso_numero = campos[10];
					dig_nos_numero = campos[11];
					num_documento = campos[12];
					especie_doc = campos[13];
					carteira = campos[14];
					aceite = campos[15];
					moeda = campos[16];
					sacado = campos[17];
					endereco = campos[18];
					bairro = campos[19];
					cep = campos[20];
					cidade = campos[21];
					uf = campos[22];
					vencimento = campos[23];
					valor_titulo = campos[24];
					local_pagamento = campos[25];
					data_impressao = campos[26];
					campo_qtd = campos[27];
					campo_valor = campos[28];
					responsavel = campos[29];
					cpf_responsavel = campos[30];
					mensagem1 = campos[31];
					mensagem2 = campos[32];
					mensagem3 = campos[33];
					mensagem4 = campos[34];
					mensagem5 = campos[35];
					mensagem6 = campos[36];
					mensagem7 = campos[37];
					mensagem8 = campos[38];
					mensagem9 = campos[39];
					mensagem10 = campos[40];
					mensagem11 = campos[41];
					mensagem12 = campos[42];
					mensagem13 = campos[43];
					mensagem14 = campos[44];
					mensagem15 = campos[45];
					codigo_barras = campos[46];
					linha_digitavel = campos[47];
					txt_ag_cedente = campos[48];
					txt_nos_numero = campos[49];
					convenio = campos[50];
					// matricula is the only key field converted to int; nosso_numero and
					// vencimento_ini stay text for the lookup.
					matricula = Integer.parseInt(campos[51]);
					vencimento_ini = campos[52];
					texto_internet = campos[53];
					logoboleto = campos[54];
					prematricula = campos[55];
					id_cobranca = campos[56];
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue;
				}

				// The lookup binds vencimento_ini as raw text, while the INSERT and UPDATE bind
				// NULL for blank or "null" values, so lookup and writes may treat such a date
				// differently.
				selectStmt.setInt(1, matricula);
				selectStmt.setString(2, nosso_numero);
				selectStmt.setString(3, vencimento_ini);

				try {
					res = selectStmt.executeQuery();
					// Only the first matching row is used; its first column supplies the id for
					// the UPDATE.
					if (res.next()) {
						// Verificar se algum valor mudou para decidir se faz UPDATE ou ignora

						// Build the result string from ResultSet
						ResultSetMetaData metaData = res.getMetaData();
						StringBuilder result = new StringBuilder();
						// Starts at column 2 to leave out the first column, which is not part of
						// the input line. Each value is followed by "},{", and a SQL NULL appends
						// the text "null", so the string ends with a separator the raw line may
						// lack. How those differences compare is up to mesmaLinha.
						for (int i = 2; i <= metaData.getColumnCount(); i++) {
							result.append(res.getString(i)).append("},{");
						}

						// Compare the data
						if (!StringUtils.mesmaLinha(result.toString(), linha)) {
							// UPDATE - dados mudaram
							updateStmt.setInt(1, recnum);
							updateStmt.setInt(2, codigo_usuario);
							updateStmt.setInt(3, codigo_banco);
							updateStmt.setInt(4, definicao);
							updateStmt.setString(5, ordem);
							updateStmt.setString(6, cedente);
							updateStmt.setString(7, codigo_cedente);
							updateStmt.setString(8, agencia);
							updateStmt.setString(9, digito_agencia);
							updateStmt.setString(10, data_documento);
							updateStmt.setString(11, nosso_numero);
							updateStmt.setString(12, dig_nos_numero);
							updateStmt.setString(13, num_documento);
							updateStmt.setString(14, especie_doc);
							updateStmt.setString(15, carteira);
							updateStmt.setString(16, aceite);
							updateStmt.setString(17, moeda);
							updateStmt.setString(18, sacado);
							updateStmt.setString(19, endereco);
							updateStmt.setString(20, bairro);
							updateStmt.setString(21, cep);
							updateStmt.setString(22, cidade);
							updateStmt.setString(23, uf);
							// The date parameters 24, 27 and 53 bind SQL NULL typed DATE when the
							// text is ten spaces, the literal "null" or empty; any other text is
							// sent as a string for the database to convert.
							if (!vencimento.equals("          ") && !vencimento.equals("null")
									&& !vencimento.isEmpty()) {
								updateStmt.setString(24, vencimento);
							} else {
								updateStmt.setNull(24, java.sql.Types.DATE);
							}
							updateStmt.setString(25, valor_titulo);
							updateStmt.setString(26, local_pagamento);
							if (!data_impressao.equals("          ") && !data_impressao.equals("null")
									&& !data_impressao.isEmpty()) {
								updateStmt.setString(27, data_impressao);
							} else {
								updateStmt.setNull(27, java.sql.Types.DATE);
							}
							updateStmt.setString(28, campo_qtd);
							updateStmt.setString(29, campo_valor);
							updateStmt.setString(30, responsavel);
							updateStmt.setString(31, cpf_responsavel);
							updateStmt.setString(32, mensagem1);
							updateStmt.setString(33, mensagem2);
							updateStmt.setString(34, mensagem3);
							updateStmt.setString(35, mensagem4);
							updateStmt.setString(36, mensagem5);
							updateStmt.setString(37, mensagem6);
							updateStmt.setString(38, mensagem7);
							updateStmt.setString(39, mensagem8);
							updateStmt.setString(40, mensagem9);
							updateStmt.setString(41, mensagem10);
							updateStmt.setString(42, mensagem11);
							updateStmt.setString(43, mensagem12);
							updateStmt.setString(44, mensagem13);
							updateStmt.setString(45, mensagem14);
							updateStmt.setString(46, mensagem15);
							updateStmt.setString(47, codigo_barras);
							updateStmt.setString(48, linha_digitavel);
							updateStmt.setString(49, txt_ag_cedente);
							updateStmt.setString(50, txt_nos_numero);
							updateStmt.setString(51, convenio);
							updateStmt.setInt(52, matricula);
							if (!vencimento_ini.equals("          ") && !vencimento_ini.equals("null")
									&& !vencimento_ini.isEmpty()) {
								updateStmt.setString(53, vencimento_ini);
							} else {
								updateStmt.setNull(53, java.sql.Types.DATE);
							}
							updateStmt.setString(54, texto_internet);
							updateStmt.setString(55, logoboleto);
							updateStmt.setString(56, prematricula);
							updateStmt.setString(57, id_cobranca);
							// The WHERE id=? parameter takes the existing row's first column, so
							// the update always targets the row found by the lookup even if the
							// key fields in the line changed.
							updateStmt.setInt(58, res.getInt(1));

							// addBatch copies the current parameter values into the batch, so the
							// same statement can be rebound for the next line.
							updateStmt.addBatch();
							atualizados++;
						} else {
							// Se os dados não mudaram, ignora a linha sem contar no lote
							continue;
						}
					} else {
						// INSERT - não existe
						insertStmt.setInt(1, recnum);
						insertStmt.setInt(2, codigo_usuario);
						insertStmt.setInt(3, codigo_banco);
						insertStmt.setInt(4, definicao);
						insertStmt.setString(5, ordem);
						insertStmt.setString(6, cedente);
						insertStmt.setString(7, codigo_cedente);
						insertStmt.setString(8, agencia);
						insertStmt.setString(9, digito_agencia);
						insertStmt.setString(10, data_documento);
						insertStmt.setString(11, nosso_numero);
						insertStmt.setString(12, dig_nos_numero);
						insertStmt.setString(13, num_documento);
						insertStmt.setString(14, especie_doc);
						insertStmt.setString(15, carteira);
						insertStmt.setString(16, aceite);
						insertStmt.setString(17, moeda);
						insertStmt.setString(18, sacado);
						insertStmt.setString(19, endereco);
						insertStmt.setString(20, bairro);
						insertStmt.setString(21, cep);
						insertStmt.setString(22, cidade);
						insertStmt.setString(23, uf);
						if (!vencimento.equals("          ") && !vencimento.equals("null")
								&& !vencimento.isEmpty()) {
							insertStmt.setString(24, vencimento);
						} else {
							insertStmt.setNull(24, java.sql.Types.DATE);
						}
						insertStmt.setString(25, valor_titulo);
						insertStmt.setString(26, local_pagamento);
						if (!data_impressao.equals("          ") && !data_impressao.equals("null")
								&& !data_impressao.isEmpty()) {
							insertStmt.setString(27, data_impressao);
						} else {
							insertStmt.setNull(27, java.sql.Types.DATE);
						}
						insertStmt.setString(28, campo_qtd);
						insertStmt.setString(29, campo_valor);
						insertStmt.setString(30, responsavel);
						insertStmt.setString(31, cpf_responsavel);
						insertStmt.setString(32, mensagem1);
						insertStmt.setString(33, mensagem2);
						insertStmt.setString(34, mensagem3);
						insertStmt.setString(35, mensagem4);
						insertStmt.setString(36, mensagem5);
						insertStmt.setString(37, mensagem6);
						insertStmt.setString(38, mensagem7);
						insertStmt.setString(39, mensagem8);
						insertStmt.setString(40, mensagem9);
						insertStmt.setString(41, mensagem10);
						insertStmt.setString(42, mensagem11);
						insertStmt.setString(43, mensagem12);
						insertStmt.setString(44, mensagem13);
						insertStmt.setString(45, mensagem14);
						insertStmt.setString(46, mensagem15);
						insertStmt.setString(47, codigo_barras);
						insertStmt.setString(48, linha_digitavel);
						insertStmt.setString(49, txt_ag_cedente);
						insertStmt.setString(50, txt_nos_numero);
						insertStmt.setString(51, convenio);
						insertStmt.setInt(52, matricula);
						if (!vencimento_ini.equals("          ") && !vencimento_ini.equals("null")
								&& !vencimento_ini.isEmpty()) {
							insertStmt.setString(53, vencimento_ini);
						} else {
							insertStmt.setNull(53, java.sql.Types.DATE);
						}
						insertStmt.setString(54, texto_internet);
						insertStmt.setString(55, logoboleto);
						insertStmt.setString(56, prematricula);
						insertStmt.setString(57, id_cobranca);

						// INSERT binds the same 57 values in the same order as the UPDATE, minus
						// the id parameter.
						insertStmt.addBatch();
						novos++;
					}

					// count only grows for queued inserts and updates, because unchanged lines
					// leave through continue above. Both batches run together every 118 queued
					// rows, updates first. A failure is logged and keeps the file, and the loop goes
					// on with the next line.
					if (++count == BATCH_SIZE) {
						// Each batch has its own try, so a failed update batch still lets the
						// insert batch run.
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
						// Reset after both attempts whether they succeeded or not, so the next
						// flush again waits for 118 new queued rows.
						count = 0;
						logger.info("Boletosi(s): {} atualizados, {} novos", atualizados, novos);
					}
				} catch (SQLException sqlEx) {
					// An SQL error on the lookup or while binding skips this line and keeps the
					// file.
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
					// Reached on a failed executeQuery or setter. The line is dropped, but batches
					// already queued are kept and flushed later.
					falhou = true;
				}
			}

			// Flushes the remainder below 118; when count is zero there is nothing queued, so
			// nothing is executed.
			if (count > 0) {
				try {
					updateStmt.executeBatch();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					falhou = true;
				}
				try {
					insertStmt.executeBatch();
					// The summary is logged here only when the final insert batch succeeded.
					logger.info("Boletosi(s): {} atualizados, {} novos", atualizados, novos);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					falhou = true;
				}
			}
		} catch (IOException | SQLException ex) {
			logger.error("Erro durante a operação de salvarBoletosi: ", ex);
			falhou = true;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao fechar res: ", sqlEx);
				}
			}
			// The file is deleted only when reading, every lookup and every batch succeeded, so a
			// failed run can be retried from the same file.
			File fileTxt = new File(FILENAME);
			// A false return from delete only skips the log message; no failure is recorded.
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);
			logger.info("Finalizando salvarBoletosi");
		}
	}

	/**
	 * Reads lines whose first three fields are matricula, nosso_numero and vencimento_ini and
	 * ignores any others. It checks each key with a SELECT and deletes matching rows with a new
	 * statement per line. An IOException from opening or reading propagates, so the file is then
	 * kept.
	 */
	public void deletarBoletosI(String FILENAME) throws IOException {
		// Counts lines for which a DELETE ran, not the number of rows removed.
		int atualizados = 0;
		boolean falhou = false;
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
			String linha = null;
			String[] campos = null;
			// Declared outside the loop, so the parse-error log shows whatever these held from the
			// previous line or from the fields of the current line parsed before the error.
			int matricula = 0;
			String nosso_numero = null;
			String vencimento_ini = null;

			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
				String cmd = "SELECT matricula from boletosi WHERE  matricula=? and nosso_numero = ? and vencimento_ini = ?";
				PreparedStatement stm = connection.prepareStatement(cmd);
				while ((linha = reader.readLine()) != null) {
					try {
						campos = linha.split(Pattern.quote("},{"), -1);
						matricula = Integer.parseInt(campos[0]);
						nosso_numero = campos[1];
						vencimento_ini = campos[2];
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.info(exception + " Matricula:" + matricula + " nosso_numero:" + nosso_numero + " Vencimento:"
								+ vencimento_ini);
						continue;
					}
					stm.setInt(1, matricula);
					stm.setString(2, nosso_numero);
					stm.setString(3, vencimento_ini);

					// Only tells whether a match exists; the returned column is not read.
					ResultSet res = stm.executeQuery();

					// When no row matches, nothing is deleted and the line is not counted.
					if (res.next()) {
						// The DELETE filters on the same three keys, so it removes every row
						// sharing them, not only the one the SELECT found.
						String queryDelete = "DELETE from boletosi WHERE  matricula=? and nosso_numero = ? and vencimento_ini = ?";
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)){
							pstmt.setInt(1, matricula);
							pstmt.setString(2, nosso_numero);
							pstmt.setString(3, vencimento_ini);
							pstmt.execute();
							atualizados++;
							logger.info(" Matricula:" + matricula + " nosso_numero:" + nosso_numero + " Vencimento:"
									+ vencimento_ini);
							pstmt.close();
						} catch (SQLException ex) {
							// DELETE errors go to standard output instead of the logger, but still
							// set falhou so the file is kept and the loop moves on.
							System.out.println(ex);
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
		// Reached only when opening or reading the file threw no IOException. The file is then
		// deleted unless the lookup, a DELETE or the connection failed.
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}

	/**
	 * Only logs, because no resource outlives a method call.
	 */
	@Override
	public void close() {
		// Recursos são gerenciados individualmente em cada método
		logger.info("Recursos liberados em BoletosI.");
	}
}
