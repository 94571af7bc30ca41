/*
 * Loads delimited text files into the vtbprova table over a connection from
 * ConexaoPropertiesHikari. salvarVtbProva updates or inserts one row per line, and deletarVtbProva
 * removes the row matching each line's key. Both read the file as ISO-8859-1 and split each line
 * on the literal "},{" into instance fields. They then look up the row id by cod_vtb, fase, prova
 * and ordem_da_disc and queue writes in JDBC batches of up to 118 rows. Errors are logged rather
 * than thrown, and a falhou flag decides at the end whether the input file is deleted.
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

import org.slf4j.LoggerFactory;

public class VtbProva implements AutoCloseable{
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(VtbProva.class);
	/**
	 * These fields hold the line being processed: each parse overwrites them and the bind steps
	 * read them back. Both methods share them, so one instance should run one call at a time.
	 */
	private int recnum;
	private BigDecimal cod_vtb;
	private int fase;
	private int prova;
	private int ordem_da_disc;
	private int posicao_inicial;
	private int posicao_final;
	private int qtd_questoes;
	private int cod_disciplina;
	private String nome_disciplina;
	private BigDecimal peso;
	private int certas_minimo;
	private BigDecimal nota_minima;
	private BigDecimal ptos_p_questao;
	private BigDecimal constante1;
	private BigDecimal constante2;
	private BigDecimal med_aritmetica;
	private BigDecimal desvio_padrao;
	private BigDecimal media_questoes;
	private BigDecimal menor_nota;
	private BigDecimal maior_nota;
	private String etapa_sge;
	private int cod_disc_sge;
	private String coluna_sge;
	private int regr_transf_sge;
	private int ord_desempate;

	
	/**
	 * Upserts each line of FILENAME by the key cod_vtb, fase, prova, ordem_da_disc, then deletes
	 * the file. A bad line is logged and skipped. Failures opening the file or preparing
	 * statements are logged here, not thrown. The file is kept when the connection, a read, a
	 * lookup or a batch fails.
	 */
	public void salvarVtbProva(String FILENAME) throws IOException {
		logger.info("Iniciando salvarVtbProva");
		// count holds the updates and inserts queued since the last flush. atualizados and novos
		// count rows queued, not rows confirmed written, so they still grow when a later batch
		// fails.
		int atualizados = 0, novos = 0, count = 0, batchsize = 118;
		// Stays true until the resources are open, so a null connection (NullPointerException
		// below) also keeps the file.
		boolean falhou = true;
		// Keys of inserts queued since the last flush. Updates are not recorded, because their row
		// already exists and a repeat lookup finds it.
		Set<String> pendentes = new HashSet<>();
		String linha = null;
	    String[] campos = null;
	    ResultSet res = null;
		
	    // Resources open in this order and close in reverse when the block ends, before the catch
	    // and finally run, so the reader is already closed when the file is deleted.
	    try (
	        BufferedReader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
	        Connection connection = ConexaoPropertiesHikari.getConnection();
	        PreparedStatement selectStmt = connection.prepareStatement(
					"SELECT id FROM vtbprova WHERE cod_vtb=? AND fase=? AND prova=? AND ordem_da_disc=?");
	        PreparedStatement updateStmt = connection.prepareStatement(
					"UPDATE vtbprova SET recnum=?, posicao_inicial=?, posicao_final=?, qtd_questoes=?, cod_disciplina=?, "
					+ "nome_disciplina=?, peso=?, certas_minimo=?, nota_minima=?, ptos_p_questao=?, constante1=?, constante2=?, "
					+ "med_aritmetica=?, desvio_padrao=?, media_questoes=?, menor_nota=?, maior_nota=?, etapa_sge=?, "
					+ "cod_disc_sge=?, coluna_sge=?, regr_transf_sge=?, ord_desempate=? WHERE id=?");
	        PreparedStatement insertStmt = connection.prepareStatement(
					"INSERT INTO vtbprova (recnum, cod_vtb, fase, prova, ordem_da_disc, posicao_inicial, "
					+ "posicao_final, qtd_questoes, cod_disciplina, nome_disciplina, peso, certas_minimo, nota_minima, "
					+ "ptos_p_questao, constante1, constante2, med_aritmetica, desvio_padrao, media_questoes, menor_nota, "
					+ "maior_nota, etapa_sge, cod_disc_sge, coluna_sge, regr_transf_sge, ord_desempate) VALUES "
					+ "(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)");
	    ) {
	        falhou = false;
	        // An empty file skips the loop, leaves count at 0, sends nothing and still lets the
	        // file be deleted.
	        while ((linha = reader.readLine()) != null) {
	            try {
	                // Pattern.quote makes the braces and comma match literally. Limit -1 keeps
	                // trailing empty fields, so "1},{2},{" gives ["1","2",""] instead of dropping
	                // the last one.
	                campos = linha.split(Pattern.quote("},{"), -1);
					int i = 0;
					// The 26 fields are read in fixed order. A line with fewer fails with
					// ArrayIndexOutOfBoundsException, and any fields past the 26th are ignored. An
					// empty numeric field throws NumberFormatException from both Integer.parseInt
					// and new BigDecimal.
					recnum = Integer.parseInt(campos[i++]);
					cod_vtb = new BigDecimal(campos[i++]);
					fase = Integer.parseInt(campos[i++]);
					prova = Integer.parseInt(campos[i++]);
					ordem_da_disc = Integer.parseInt(campos[i++]);
					posicao_inicial = Integer.parseInt(campos[i++]);
					posicao_final = Integer.parseInt(campos[i++]);
					qtd_questoes = Integer.parseInt(campos[i++]);
					cod_disciplina = Integer.parseInt(campos[i++]);
					// Text fields are taken verbatim, empty strings and spaces included.
					nome_disciplina = campos[i++];
					peso = new BigDecimal(campos[i++]);
					certas_minimo = Integer.parseInt(campos[i++]);
					nota_minima = new BigDecimal(campos[i++]);
					ptos_p_questao = new BigDecimal(campos[i++]);
					constante1 = new BigDecimal(campos[i++]);
					constante2 = new BigDecimal(campos[i++]);
					med_aritmetica = new BigDecimal(campos[i++]);
					desvio_padrao = new BigDecimal(campos[i++]);
					media_questoes = new BigDecimal(campos[i++]);
					menor_nota = new BigDecimal(campos[i++]);
					maior_nota = new BigDecimal(campos[i++]);
					etapa_sge = campos[i++];
					cod_disc_sge = Integer.parseInt(campos[i++]);
					coluna_sge = campos[i++];
					regr_transf_sge = Integer.parseInt(campos[i++]);
					ord_desempate = Integer.parseInt(campos[i++]);
	            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					// The line is skipped with nothing queued. Fields parsed before the failure
					// keep their new values until the next line overwrites them.
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
	                continue;
	            }


		// Inserts wait in the batch until a flush, so the pending batches are sent first when the
		// key is already queued for insert.
		String chave = cod_vtb + "|" + fase + "|" + prova + "|" + ordem_da_disc;
		if (pendentes.contains(chave)) {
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
			pendentes.clear();
			count = 0;
		}
		selectStmt.setBigDecimal(1, cod_vtb);
		selectStmt.setInt(2, fase);
		selectStmt.setInt(3, prova);
		selectStmt.setInt(4, ordem_da_disc);

		try {
			res = selectStmt.executeQuery();
			// Only the first returned row is used, so when several rows share the key, only that
			// id is updated.
			if (res.next()) {
				int i = 1;
				updateStmt.setInt(i++, recnum);
				updateStmt.setInt(i++, posicao_inicial);
				updateStmt.setInt(i++, posicao_final);
				updateStmt.setInt(i++, qtd_questoes);
				updateStmt.setInt(i++, cod_disciplina);
				updateStmt.setString(i++, nome_disciplina);
				updateStmt.setBigDecimal(i++, peso);
				updateStmt.setInt(i++, certas_minimo);
				updateStmt.setBigDecimal(i++, nota_minima);
				updateStmt.setBigDecimal(i++, ptos_p_questao);
				updateStmt.setBigDecimal(i++, constante1);
				updateStmt.setBigDecimal(i++, constante2);
				updateStmt.setBigDecimal(i++, med_aritmetica);
				updateStmt.setBigDecimal(i++, desvio_padrao);
				updateStmt.setBigDecimal(i++, media_questoes);
				updateStmt.setBigDecimal(i++, menor_nota);
				updateStmt.setBigDecimal(i++, maior_nota);
				updateStmt.setString(i++, etapa_sge);
				updateStmt.setInt(i++, cod_disc_sge);
				updateStmt.setString(i++, coluna_sge);
				updateStmt.setInt(i++, regr_transf_sge);
				updateStmt.setInt(i++, ord_desempate);
				// The 23rd parameter is the id found by the lookup. The key columns are not
				// rewritten because they matched.
				updateStmt.setInt(i++, res.getInt(1));
				updateStmt.addBatch();
				++atualizados;
			} else {
				int i = 1;
				// The 26 binds follow the column order of the INSERT, just as the 22 binds above
				// follow the SET list; the SQL and these sequences must change together.
				insertStmt.setInt(i++, recnum);
				insertStmt.setBigDecimal(i++, cod_vtb);
				insertStmt.setInt(i++, fase);
				insertStmt.setInt(i++, prova);
				insertStmt.setInt(i++, ordem_da_disc);
				insertStmt.setInt(i++, posicao_inicial);
				insertStmt.setInt(i++, posicao_final);
				insertStmt.setInt(i++, qtd_questoes);
				insertStmt.setInt(i++, cod_disciplina);
				insertStmt.setString(i++, nome_disciplina);
				insertStmt.setBigDecimal(i++, peso);
				insertStmt.setInt(i++, certas_minimo);
				insertStmt.setBigDecimal(i++, nota_minima);
				insertStmt.setBigDecimal(i++, ptos_p_questao);
				insertStmt.setBigDecimal(i++, constante1);
				insertStmt.setBigDecimal(i++, constante2);
				insertStmt.setBigDecimal(i++, med_aritmetica);
				insertStmt.setBigDecimal(i++, desvio_padrao);
				insertStmt.setBigDecimal(i++, media_questoes);
				insertStmt.setBigDecimal(i++, menor_nota);
				insertStmt.setBigDecimal(i++, maior_nota);
				insertStmt.setString(i++, etapa_sge);
				insertStmt.setInt(i++, cod_disc_sge);
				insertStmt.setString(i++, coluna_sge);
				insertStmt.setInt(i++, regr_transf_sge);
				insertStmt.setInt(i++, ord_desempate);
				insertStmt.addBatch();
				pendentes.add(chave);
				++novos;
			}

			// Updates and inserts share the count, so any mix of 118 queued rows triggers the
			// flush on the 118th.
			++count;
			if (count == batchsize) {
				try {
					// Updates are sent before inserts. A failed batch is logged and keeps the file,
					// and count is reset anyway, so those rows are not retried in this run.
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
				logger.info("VtbProva(s): {} atualizados, {} novos", atualizados, novos);
			}

		} catch (SQLException sqlEx) {
			// A failed lookup or bind affects only this line: the loop goes on with the next one,
			// and the file will be kept.
			logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
			falhou = true;
		} finally {
			// res still refers to this closed set afterwards. Closing an already closed ResultSet
			// has no effect under JDBC, so the outer finally closing it again changes nothing.
			if (res != null) {
				try {
					res.close();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao fechar ResultSet: ", sqlEx);
				}
			}
		}
	}

				// Executar os últimos registros no batch
				if (count > 0) {
					// Sends what is left after the last full batch. When count is 0 nothing is
					// queued, because every flush resets count and pendentes together.
					try {
						updateStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar lotes finais: ", sqlEx);
						falhou = true;
					}
					try {
						insertStmt.executeBatch();
						logger.info("VtbProva(s): {} atualizados, {} novos", atualizados, novos);
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar lotes finais: ", sqlEx);
						falhou = true;
					}
				}
			} catch (IOException | SQLException ex) {
				// Reached when the file cannot be opened or read, a statement cannot be prepared,
				// or a resource fails to close. Any rows already sent stay written.
				logger.error("Erro durante a operação de salvarVtbProva: ", ex);
				falhou = true;
			} finally {
				if (res != null) {
					try {
						res.close();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao fechar res: ", sqlEx);
					}
				}

				// The file is deleted unless the connection, a read, a lookup or a batch failed.
				File fileTxt = new File(FILENAME);
				// File.delete returns false when the file is missing or cannot be removed; nothing
				// is logged then and no exception is raised.
				if (!falhou && fileTxt.delete()) {
					logger.info("{} foi deletado!", fileTxt.getName());
				}

				linha = null;
				campos = null;

				// These totals are rows queued, including any in batches that failed.
				logger.info("{} Registro(s) cadastrado(s)", novos);
				logger.info("{} Registro(s) atualizado(s)", atualizados);

				logger.info("Finalizando salvarVtbProva");
			}
}

	
	
	/**
	 * Deletes the vtbprova row matching each line's key, then deletes the file. Only the first
	 * five fields are read. The file is kept when the connection, a read, a lookup or a batch
	 * fails.
	 */
	public void deletarVtbProva(String FILENAME) throws IOException {
		// excluido counts deletes queued over the whole run; count counts those since the last
		// flush.
		int excluido = 0;
	    int count = 0;
	    int batchsize = 118;
	    // Stays true until the resources are open, so a null connection (NullPointerException
	    // below) also keeps the file.
	    boolean falhou = true;
	    String[] campos = null;
	    ResultSet res = null;
		
	    try (
	    	BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
			Connection connection = ConexaoPropertiesHikari.getConnection();
			PreparedStatement selectStmt = connection
					.prepareStatement("SELECT id FROM vtbprova WHERE cod_vtb=? AND fase=? AND prova=? AND ordem_da_disc=?");
		    PreparedStatement deleteStmt = connection
					.prepareStatement("DELETE FROM vtbprova WHERE id=?");
	    ) {
			falhou = false;
			String linha;
			while ((linha = reader.readLine()) != null) {
	            try {
	                // Only the first five fields are read, so a line needs at least five; the rest
	                // are ignored.
	                campos = linha.split(Pattern.quote("},{"), -1);
					int i = 0;
					// recnum is still parsed, so a non-numeric first field skips the line.
					recnum = Integer.parseInt(campos[i++]);
					cod_vtb = new BigDecimal(campos[i++]);
					fase = Integer.parseInt(campos[i++]);
					prova = Integer.parseInt(campos[i++]);
					ordem_da_disc = Integer.parseInt(campos[i++]);
	            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
	                continue;
	            }
	            

			selectStmt.setBigDecimal(1, cod_vtb);
			selectStmt.setInt(2, fase);
			selectStmt.setInt(3, prova);
			selectStmt.setInt(4, ordem_da_disc);

			try {
			res = selectStmt.executeQuery();
				// Only the first returned id is deleted. A key with no row queues nothing and
				// leaves count unchanged.
				if (res.next()) {
					int i = 1;		
					deleteStmt.setInt(i++, res.getInt(1));
					deleteStmt.addBatch();
					// The delete only runs at flush time, so a key repeated before then finds the
					// same row again, is queued twice and counted twice.
					++excluido;
					++count;
				}

				// Checked on every line, but it can only turn true right after a match raises
				// count to 118. For example, 300 lines with 118 matches flush once in the loop and
				// leave the rest to the final flush.
				if (count == batchsize) {
						try {
							deleteStmt.executeBatch();
					} catch (SQLException sqlEx) {
								logger.error("Erro ao executar batch: ", sqlEx);
								falhou = true;
					}
						count = 0;
						logger.info("VtbProva(s): {} excluídos", excluido);
					}
	            } catch (SQLException sqlEx) {
					logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
					falhou = true;
	            } finally {
	                if (res != null) {
	                    try {
	                        res.close();
	                    } catch (SQLException sqlEx) {
								logger.error("Erro ao fechar ResultSet: ", sqlEx);
	                    }
	                }
	            }
	        }
			// Executar os últimos registros no batch
			if (count > 0) {
		                // A delete whose id no longer exists removes nothing and raises no error.
		                try {
		                	deleteStmt.executeBatch();
						logger.info("VtbProva(s): {} excluídos", excluido);
		                } catch (SQLException sqlEx) {
						logger.error("Erro ao executar lotes finais: ", sqlEx);
						falhou = true;
		                }
		            }
		        } catch (IOException | SQLException ex) {
				// Covers open, read, prepare and close failures. Deletes already sent stay
				// applied.
				logger.error("Erro durante a operação de deleteVtbProva: ", ex);
				falhou = true;
			} finally {
          if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
					logger.error("Erro ao fechar res: ", sqlEx);
              }
          }
		
				File fileTxt = new File(FILENAME);
				// Runs after the reader is closed and removes the file only when no lookup, batch
				// or resource step failed.
				if (!falhou && fileTxt.delete()) {
					logger.info("{} foi deletado!", fileTxt.getName());
				}

				logger.info("{} Registro(s) excluído(s)", excluido);
				logger.info("Finalizando deleteVtbProva");
            }
		    }



	/**
	 * Only logs: each method opens and closes its own reader, connection and statements, so
	 * nothing is held between calls.
	 */
	@Override
	public void close() {
		logger.info("Recursos liberados em VtbProva.");
	}



}
