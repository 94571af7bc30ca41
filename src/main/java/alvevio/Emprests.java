/*
 * Mirrors rows from a delimited text file into the emprests table. salvarEmprests upserts by
 * cod_emprestimo: each parsed line is looked up, then queued either as an UPDATE of the found id
 * or as an INSERT. Both queues are executed together every 118 lines and once more at the end.
 * deletarEmprests reads the same line format and deletes every row whose cod_emprestimo matches
 * the line's second field. Both methods parse into the shared instance fields and delete the input
 * file only when no database error was caught; close just logs.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Emprests implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(Emprests.class);
	/**
	 * Parsed values of the current line, rebound on every line; deletarEmprests reuses
	 * cod_emprestimo, so its parse-failure log shows the last value set by either method on this
	 * instance.
	 */
	private int recnum, cod_emprestimo, matricula, cod_usuario, qtd_itens;
	private String data, hora, status;

	public void salvarEmprests(String FILENAME) throws IOException {
	    logger.info("Iniciando salvarEmprests");
	    int atualizados = 0;
	    int novos = 0;
	    int count = 0;
	    int batchsize = 118;

	    String linha = null;
	    String[] campos = null;
	    ResultSet res = null;
	    // cod_emprestimo values queued for insert since the last batch run; cleared whenever both
	    // batches run together.
	    Set<Integer> pendentes = new HashSet<>();
	    // Stays true until the file, connection and statements are open, so a null connection
	    // (NullPointerException) also keeps the file.
	    boolean falhou = true;

	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
	         Connection connection = ConexaoPropertiesHikari.getConnection();
	         PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM emprests WHERE cod_emprestimo=?");
	         PreparedStatement updateStmt = connection.prepareStatement("UPDATE emprests SET recnum=? , cod_emprestimo=? , matricula=? , data=?, hora=?, cod_usuario=?, qtd_itens=?, status=? WHERE id=?");
	         PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO emprests (recnum , cod_emprestimo , matricula , data, hora, cod_usuario, qtd_itens, status) "
	                 + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
	        falhou = false;

	        while ((linha = reader.readLine()) != null) {
	            try {
	                // Eight fields in order: recnum, cod_emprestimo, matricula, data, hora,
	                // cod_usuario, qtd_itens, status. Extra fields are ignored, and an empty
	                // numeric field raises NumberFormatException, which skips the line.
	                campos = linha.split(Pattern.quote("},{"), -1);
	                recnum = Integer.parseInt(campos[0]);
	                cod_emprestimo = Integer.parseInt(campos[1]);
	                matricula = Integer.parseInt(campos[2]);
	                data = campos[3];
	                hora = campos[4];
	                cod_usuario = Integer.parseInt(campos[5]);
	                qtd_itens = Integer.parseInt(campos[6]);
	                status = campos[7];
	            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
	                logger.error("Erro ao processar linha: {} - {}", linha, exception);
	                continue;
	            }

	            // Queued inserts do not run until their batch executes, so this lookup cannot see
	            // them. A cod_emprestimo already queued for insert flushes both batches first.
	            selectStmt.setInt(1, cod_emprestimo);
	            try {
	                // Example: two lines carry cod_emprestimo 5 and no row for it is stored. The
	                // first line queues an insert and adds 5 here. The second line finds 5, runs
	                // both batches so that insert executes, and the SELECT below then finds the
	                // row and queues an update instead.
	                if (pendentes.contains(cod_emprestimo)) {
	                    updateStmt.executeBatch();
	                    insertStmt.executeBatch();
	                    count = 0;
	                    pendentes.clear();
	                }
	                res = selectStmt.executeQuery();

	                // Only the first matching id is used; repeated updates to one stored row are
	                // not flushed early and stay in file order in the update batch.
	                if (res.next()) {
	                    updateStmt.setInt(1, recnum);
	                    updateStmt.setInt(2, cod_emprestimo);
	                    updateStmt.setInt(3, matricula);

	                    // Ten spaces, "null" or an empty field store NULL; any other text is
	                    // passed to the database as is, and hora is never mapped to NULL.
	                    if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
	                        updateStmt.setNull(4, Types.DATE);
	                    } else {
	                        updateStmt.setString(4, data);
	                    }

	                    updateStmt.setString(5, hora);
	                    updateStmt.setInt(6, cod_usuario);
	                    updateStmt.setInt(7, qtd_itens);
	                    updateStmt.setString(8, status);
	                    updateStmt.setInt(9, res.getInt(1));
	                    updateStmt.addBatch();
	                    atualizados++;
	                } else {
	                    insertStmt.setInt(1, recnum);
	                    insertStmt.setInt(2, cod_emprestimo);
	                    insertStmt.setInt(3, matricula);

	                    if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
	                        insertStmt.setNull(4, Types.DATE);
	                    } else {
	                        insertStmt.setString(4, data);
	                    }

	                    insertStmt.setString(5, hora);
	                    insertStmt.setInt(6, cod_usuario);
	                    insertStmt.setInt(7, qtd_itens);
	                    insertStmt.setString(8, status);
	                    insertStmt.addBatch();
	                    pendentes.add(cod_emprestimo);

	                    novos++;
	                }

	                // count covers updates and inserts together, so any 118 queued lines trigger a
	                // run. The two batches are tried separately, so an update failure does not
	                // stop the insert batch, and count and pendentes reset either way.
	                if (++count == batchsize) {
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
	                    count = 0;
	                    pendentes.clear();
	                    logger.info("Emprests(s): {} atualizados, {} novos", atualizados, novos);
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

	        // Runs the partial last batch; atualizados and novos count queued rows, so they are
	        // logged unchanged even when these batches fail.
	        if (count > 0) {
	            try {
	                updateStmt.executeBatch();
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar lotes finais: ", sqlEx);
	                falhou = true;
	            }
	            try {
	                insertStmt.executeBatch();
	                logger.info("Emprests(s): {} atualizados, {} novos", atualizados, novos);
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao executar lotes finais: ", sqlEx);
	                falhou = true;
	            }
	        }

	    } catch (IOException | SQLException ex) {
	        logger.error("Erro durante a operação de salvarEmprests: ", ex);
	        falhou = true;
	    } finally {
	        // res still refers to the last line's ResultSet, which the loop already closed;
	        // closing it again is a no-op under JDBC.
	        if (res != null) {
	            try {
	                res.close();
	            } catch (SQLException sqlEx) {
	                logger.error("Erro ao fechar res: ", sqlEx);
	            }
	        }
	        // The file is kept after a caught connection, read or database error, so its rows
	        // can be loaded again.
	        File fileTxt = new File(FILENAME);
	        if (!falhou && fileTxt.delete()) {
	            logger.info("{} foi deletado!", fileTxt.getName());
	        }
	        linha = null;
	        campos = null;
	        logger.info("{} Registro(s) cadastrado(s)", novos);
	        logger.info("{} Registro(s) atualizado(s)", atualizados);
	        logger.info("Finalizando salvarEmprests");
	    }
	}

	/**
	 * For each parseable line, a SELECT first confirms that at least one row has the line's
	 * cod_emprestimo, and then all such rows are deleted. atualizados counts DELETE statements
	 * run, not rows removed. A failed DELETE marks the run failed and the loop continues. A failed
	 * lookup or connection ends the method through the catch below without touching the file.
	 */
	public void deletarEmprests(String FILENAME) throws IOException {
	    int atualizados = 0;
	    String linha;
	    String[] campos = null;
	    boolean falhou = false;

	    try (BufferedReader reader = new BufferedReader(
	            new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
	        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

	            Statement stm = connection.createStatement();

	            while ((linha = reader.readLine()) != null) {
	                try {
	                    campos = linha.split(Pattern.quote("},{"), -1);
	                    // Only the second field is read; a line with no separator or with a
	                    // non-integer second field is skipped.
	                    cod_emprestimo = Integer.parseInt(campos[1]);
	                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
	                    logger.info(exception + " cod_emprestimo:" + cod_emprestimo);
	                    continue;
	                }

	                String cmd = "SELECT cod_emprestimo from emprests WHERE  cod_emprestimo = " + cod_emprestimo;

	                ResultSet res = stm.executeQuery(cmd);
	                if (res.next()) {
	                    String queryDelete = "DELETE from emprests WHERE  cod_emprestimo = " + cod_emprestimo;
	                    System.out.println(queryDelete);
	                    try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
	                        System.out.println(pstmt);
	                        pstmt.executeUpdate();
	                        atualizados++;
	                        logger.info("Emprests excluído: {}", atualizados);
	                        pstmt.close();
	                    } catch (SQLException e) {
	                        System.out.println(e + " cod_emprestimo:" + cod_emprestimo);
	                        falhou = true;
	                    }
	                }

	            }
	            connection.close();
	        } catch (SQLException ex) {
	            // A SQLException from the lookup leaves the while loop, so the lines after it are
	            // not processed.
	            System.out.println(ex + " cod_emprestimo:" + cod_emprestimo);
	            return;
	        }
	    }
	    // Runs once the reader is closed; a SQL error that ended the loop has returned above.
	    File fileTxt = new File(FILENAME);
	    if (!falhou && fileTxt.delete()) {
	        logger.info("{} foi deletado!", fileTxt.getName());
	    }

	    System.out.println(atualizados + " Registro excluído");
	}

	/**
	 * Only logs; each method opens and closes its own file and connection, so nothing is held
	 * between calls.
	 */
	@Override
	public void close() {
		logger.info("Recursos liberados em Emprests.");
	}
}
