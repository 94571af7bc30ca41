/*
 * Synchronizes table escolasp with a text file of "},{"-separated records, one per line, read as
 * ISO-8859-1 over a connection from ConexaoMySQLComputex. salvarEscolasP parses each line into the
 * instance fields and looks up the key (parceiro, cnpj, codigo_escola), then updates the row if
 * found or inserts it if not. deletarEscolasP parses only the key fields and deletes matching
 * rows. Both methods write the same instance fields as per-line scratch state, and both delete the
 * input file only when every statement succeeded.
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

public class EscolasP {
	
	private static final Logger logger = LoggerFactory.getLogger(EscolasP.class);
	
	/**
	 * Each line overwrites these fields; parceiro, cnpj and codigo_escola together form the lookup
	 * and WHERE key in both methods.
	 */
	private int recnum;
	private int parceiro;
	private String cnpj;
	private int codigo_escola;
	private String razao_social;
	private String nome_fantasia;
	private String endereco;
	private String bairro;
	private String cep;
	private String cidade;
	private String uf;
	private String telefone;
	private String email;
	private int lancado;
	
	// Salvar EscolasP
	public void salvarEscolasP(String FILENAME) throws IOException {
		
		int atualizados = 0;
		int novos = 0;
		String linha;
		String[] campos = null;
		// Set when a single update or insert throws. The loop keeps going with the next line, but
		// the file is then kept.
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				Connection connection = ConexaoMySQLComputex.getConnection()) {

			// Prepared once and reused for every line with new parameters.
			PreparedStatement stm = connection.prepareStatement(
					"SELECT codigo_escola FROM escolasp WHERE parceiro=? AND cnpj=? AND codigo_escola=?");
			while ((linha = reader.readLine()) != null) {
				// The separator is quoted because braces are regex metacharacters, and limit -1
				// keeps trailing empty fields. For example,
				// "5},{2},{X},{9},{a},{b},{c},{d},{e},{f},{g},{h},{},{0" yields 14 fields, with
				// campos[12] (email) empty.
				campos = linha.split(Pattern.quote("},{"), -1);
				// A line with fewer than 14 fields, or a non-numeric number field, is logged and
				// skipped.
				try {
					recnum = Integer.parseInt(campos[0]);
					parceiro = Integer.parseInt(campos[1]);
					cnpj = campos[2];
					codigo_escola = Integer.parseInt(campos[3]);
					razao_social = campos[4];
					nome_fantasia = campos[5];
					endereco = campos[6];
					bairro = campos[7];
					cep = campos[8];
					cidade = campos[9];
					uf = campos[10];
					telefone = campos[11];
					email = campos[12];
					lancado = Integer.parseInt(campos[13]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
					continue;
				}

				stm.setInt(1, parceiro);
				stm.setString(2, cnpj);
				stm.setInt(3, codigo_escola);
				ResultSet res = stm.executeQuery();
				
				// A found key updates every non-key column except recnum, so recnum is written
				// only when the row is first inserted.
				if  (res.next()) {
					String queryUpdate = "UPDATE escolasp SET razao_social=?, nome_fantasia=?, endereco=?, bairro=?, cep=?, cidade=?, uf=?, telefone=?, email=?, lancado=? WHERE parceiro=?" +
							" AND cnpj=?" +
							" AND codigo_escola=?";
					try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
						pstmt.setString(1, razao_social);
						pstmt.setString(2, nome_fantasia);
						pstmt.setString(3, endereco);
						pstmt.setString(4, bairro);
						pstmt.setString(5, cep);
						pstmt.setString(6, cidade);
						pstmt.setString(7, uf);
						pstmt.setString(8, telefone);
						pstmt.setString(9, email);
						pstmt.setInt(10, lancado);
						pstmt.setInt(11, parceiro);
						pstmt.setString(12, cnpj);
						pstmt.setInt(13, codigo_escola);
						pstmt.executeUpdate();
						// Incremented only after executeUpdate returns, so the counts report
						// statements that ran without an exception.
						atualizados++;
						logger.info("EscolasP(s) atualizado(s): {}", atualizados);					
						pstmt.close();
					} catch (SQLException e) {
						logger.error("Erro durante a operação: ", e);
						falhou = true;
					}
				} else {
				res.close();
				String queryInsert = "INSERT INTO escolasp (recnum,parceiro,cnpj,codigo_escola,razao_social,nome_fantasia,endereco,bairro,cep,cidade,uf,telefone,email,lancado) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
						pstmt.setInt(1, recnum);
						pstmt.setInt(2, parceiro);
						pstmt.setString(3, cnpj);
						pstmt.setInt(4, codigo_escola);
						pstmt.setString(5, razao_social);
						pstmt.setString(6, nome_fantasia);
						pstmt.setString(7, endereco);
						pstmt.setString(8, bairro);
						pstmt.setString(9, cep);
						pstmt.setString(10, cidade);
						pstmt.setString(11, uf);
						pstmt.setString(12, telefone);
						pstmt.setString(13, email);
						pstmt.setInt(14, lancado);
						pstmt.execute();
						novos++;
						logger.info("EscolasP(s) cadastrado(s): {}", novos);  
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
			// Returning here skips the file deletion and the final count logs. An IOException from
			// reading is not caught and reaches the caller.
			return;
		}
		// The file is deleted once reading stops; an SQLException that ended the loop early has
		// returned above and kept it.
		File fileTxt = new File(FILENAME);
		// When delete returns false, nothing is logged.
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
		logger.info("{} Registro(s) cadastrado(s)", novos);
		logger.info("{} Registro(s) atualizado(s)", atualizados);
	}
	
	// Deletar EscolasP
	public void deletarEscolasP(String FILENAME) throws IOException {
		int atualizados = 0;
		String linha;
		String[] campos = null;
		boolean falhou = false;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
			try (Connection connection = ConexaoMySQLComputex.getConnection()) {

				// Only the four key fields are parsed, so a line needs just four fields here, not
				// fourteen.
				PreparedStatement stm = connection.prepareStatement(
						"SELECT cnpj FROM escolasp WHERE parceiro=? AND cnpj=? AND codigo_escola=?");
				while ((linha = reader.readLine()) != null) {
					campos = linha.split(Pattern.quote("},{"), -1);
					try {
						recnum = Integer.parseInt(campos[0]);
						parceiro = Integer.parseInt(campos[1]);
						cnpj = campos[2];
						codigo_escola = Integer.parseInt(campos[3]);
					} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
						logger.error("Erro ao processar linha: {} - {}", linha, exception);
						continue;
					}
										
					stm.setInt(1, parceiro);
					stm.setString(2, cnpj);
					stm.setInt(3, codigo_escola);
					ResultSet res = stm.executeQuery();

					// A key with no matching row is skipped silently. It neither counts nor sets
					// falhou.
					if (res.next()) {
						String queryDelete = "DELETE FROM escolasp WHERE parceiro=?" +
								" AND cnpj=?" +
								" AND codigo_escola=?";
						
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
							pstmt.setInt(1, parceiro);
							pstmt.setString(2, cnpj);
							pstmt.setInt(3, codigo_escola);
							pstmt.execute();
							// Counts rows deleted, despite the name shared with the update counter
							// in salvarEscolasP.
							atualizados++;
							logger.info(" Parceiro:" + parceiro + 
							" CNPJ:" + cnpj + 
							" Escola:" + codigo_escola +" excluída");
							pstmt.close();
						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							falhou = true;
						}
					}
				}
				connection.close();
			} catch (SQLException ex) {
				// A connection-level SQLException returns before the deletion below, so the file
				// is kept; the reader is still closed by the outer try.
				logger.error("Erro: ", ex);
				return;
			}
		}
		// Reached after both try blocks have closed the reader and connection, so the file is no
		// longer open when it is deleted.
		File fileTxt = new File(FILENAME);
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}
}
