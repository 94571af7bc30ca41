/*
 * Synchronises the salas table with a "},{"-separated text file, running one statement per line
 * with no batching. salvarSalas parses each line into the instance fields and checks with a SELECT
 * on seven key columns whether a matching row exists. It then runs an UPDATE of all matching rows
 * or an INSERT. deletarSalas runs the same SELECT and deletes the matching rows. Both methods use
 * one connection from ConexaoPropertiesHikari and delete the input file only if no row failed and
 * the run was not cut short. The instance fields carry the current line from parsing to binding,
 * so two calls running at once on one instance would overwrite each other's values.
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

public class Salas {
    private final static Logger logger = LoggerFactory.getLogger(Salas.class);
    /**
     * Hold the values of the line being processed and keep the last line's values after the call.
     * deletarSalas leaves recnum, hora_inicial and hora_final untouched.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private String sala;
    private String dia_semana;
    private String horario;
    private int cod_disciplina;
    private int cod_professor;
    private String hora_inicial;
    private String hora_final;

    public void salvarSalas(String FILENAME) throws IOException {
	int atualizados = 0, novos = 0;
	String linha;
	String[] campos = null;
	// Starts false because a failure to open the file or the connection returns before the
	// deletion step, so the flag only has to track failed rows.
	boolean falhou = false;

	try (BufferedReader reader = new BufferedReader(
		new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
	    try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
		String cmd = "SELECT recnum from salas where " + "codigo_escola = ? AND ano = ? AND sala = ? AND dia_semana = ?"
			+ " AND horario = ? AND cod_disciplina = ? AND cod_professor = ?";
		PreparedStatement stm = connection.prepareStatement(cmd);
		while ((linha = reader.readLine()) != null){
		    try {
			// Needs at least 10 fields. recnum, hora_inicial and hora_final are stored but are not
			// part of the lookup key.
			campos = linha.split(Pattern.quote("},{"), -1);
			int i = 0;
			recnum = Integer.parseInt(campos[i++]);
			codigo_escola = Integer.parseInt(campos[i++]);
			ano = Integer.parseInt(campos[i++]);
			sala = campos[i++];
			dia_semana = campos[i++];
			horario = campos[i++];
			cod_disciplina = Integer.parseInt(campos[i++]);
			cod_professor = Integer.parseInt(campos[i++]);
			hora_inicial = campos[i++];
			hora_final = campos[i++];

		    }catch (java.lang.ArrayIndexOutOfBoundsException | java.lang.NumberFormatException exception) {
			// recnum is reassigned only when its own parse succeeds, so the logged value may be
			// the previous line's.
			logger.error("Erro ao processar recnum: {} - {}",exception.getMessage(), recnum, exception);
			continue;
		    }

		    stm.setInt(1, codigo_escola);
		    stm.setInt(2, ano);
		    stm.setString(3, sala);
		    stm.setString(4, dia_semana);
		    stm.setString(5, horario);
		    stm.setInt(6, cod_disciplina);
		    stm.setInt(7, cod_professor);

		    // Only the existence of a match is checked; the returned recnum is not read.
		    ResultSet res = stm.executeQuery();
		    if (res.next()){
			// Matches on the same seven columns as the SELECT, so every matching row is
			// overwritten, not just one. The key columns are set to the values they matched, so in
			// effect only recnum, hora_inicial and hora_final change; two rows sharing the seven
			// values both get the line's recnum.
			String queryUpdate = "UPDATE salas SET recnum=?, codigo_escola=?, ano=?, sala=?, dia_semana=?, horario=?, cod_disciplina=?, cod_professor=?, hora_inicial=?, hora_final=? "
				+ "where " + "codigo_escola = ? AND ano = ? AND sala = ? AND dia_semana = ? AND horario = ?"
				+ " AND cod_disciplina = ? AND cod_professor = ?";

			try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {

			    pstmt.setInt(1, recnum);
			    pstmt.setInt(2, codigo_escola);
			    pstmt.setInt(3, ano);
			    pstmt.setString(4, sala);
			    pstmt.setString(5, dia_semana);
			    pstmt.setString(6, horario);
			    pstmt.setInt(7, cod_disciplina);
			    pstmt.setInt(8, cod_professor);
			    pstmt.setString(9, hora_inicial);
			    pstmt.setString(10, hora_final);
			    pstmt.setInt(11, codigo_escola);
			    pstmt.setInt(12, ano);
			    pstmt.setString(13, sala);
			    pstmt.setString(14, dia_semana);
			    pstmt.setString(15, horario);
			    pstmt.setInt(16, cod_disciplina);
			    pstmt.setInt(17, cod_professor);

			    pstmt.executeUpdate();
			    atualizados++;
			    logger.info("Sala(s) atualizada(s): {}",atualizados);
			    pstmt.close();
			} catch (SQLException e) {
			    logger.error("Erro durante a operação: ", e);
			    // A failed row is logged and the loop goes on, but the file is kept.
			    falhou = true;
			}
		    } else {
			res.close();
			String queryInsert = "INSERT INTO salas"
				+ " (recnum,codigo_escola,ano,sala,dia_semana,horario,cod_disciplina,cod_professor,hora_inicial,hora_final) "
				+ "VALUES (?,?,?,?,?,?,?,?,?,?)";

			// Each statement runs at once, so a later line with the same seven key values finds
			// this row and becomes an UPDATE.
			try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {

			    pstmt.setInt(1, recnum);
			    pstmt.setInt(2, codigo_escola);
			    pstmt.setInt(3, ano);
			    pstmt.setString(4, sala);
			    pstmt.setString(5, dia_semana);
			    pstmt.setString(6, horario);
			    pstmt.setInt(7, cod_disciplina);
			    pstmt.setInt(8, cod_professor);
			    pstmt.setString(9, hora_inicial);
			    pstmt.setString(10, hora_final);

			    pstmt.execute();

			    novos++;
			    logger.info("Sala(s) cadastrada(s): {}",novos);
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
		return;
	    }
	} catch (IOException ex) {
	    // A read failure also returns before the deletion, leaving the file for another run.
	    logger.error("Erro: ", ex);
	    return;
	}

	// Deletion is outside any finally block, so it is skipped if an unchecked exception leaves the
	// method, and a database or read failure returns before it. A failed row keeps the file too.
	File fileTxt = new File(FILENAME);

	if (!falhou && fileTxt.delete()) {
	    logger.info("{} foi deletado!", fileTxt.getName());
	}

	logger.info("{} Registro(s) cadastrado(s)", novos);
	logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes the rows whose seven key columns match. All seven come from the line, in that order
     * (codigo_escola first).
     */
    public void deletarSalas(String FILENAME) throws IOException {
	int atualizados = 0;
	String[] campos = null;
	boolean falhou = false;
	// Only SQLException is caught in this method, so an IOException from opening or reading the
	// file passes to the caller and the deletion below is skipped.
	try (BufferedReader reader = new BufferedReader(
		new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
	    try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
		String cmd = "SELECT recnum from salas where " + "codigo_escola = ? AND ano = ? AND sala = ? AND dia_semana = ?"
			+ " AND horario = ? AND cod_disciplina = ? AND cod_professor = ?";
		PreparedStatement stm = connection.prepareStatement(cmd);
		String linha;
		while ((linha = reader.readLine()) != null){
		    try {
			campos = linha.split(Pattern.quote("},{"), -1);
			int i = 0;
			codigo_escola = Integer.parseInt(campos[i++]);
			ano = Integer.parseInt(campos[i++]); sala = campos[i++]; dia_semana = campos[i++]; horario = campos[i++]; cod_disciplina = Integer.parseInt(campos[i++]); cod_professor = Integer.parseInt(campos[i++]);
		    }catch (java.lang.ArrayIndexOutOfBoundsException | java.lang.NumberFormatException exception) {
			logger.error("Erro ao processar linha: {} - {}",exception.getMessage(), linha, exception);
			continue;
		    }

		    stm.setInt(1, codigo_escola);
		    stm.setInt(2, ano);
		    stm.setString(3, sala);
		    stm.setString(4, dia_semana);
		    stm.setString(5, horario);
		    stm.setInt(6, cod_disciplina);
		    stm.setInt(7, cod_professor);

		    ResultSet res = stm.executeQuery();
		    if (res.next()){
			// Removes every row matching the seven values, which may be more than one; atualizados
			// counts lines, not rows.
			String queryDelete = "DELETE from salas where " + "codigo_escola = ? AND ano = ? AND sala = ?"
				+ " AND dia_semana = ? AND horario = ? AND cod_disciplina = ? AND cod_professor = ?";
			try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

			    pstmt.setInt(1, codigo_escola);
			    pstmt.setInt(2, ano);
			    pstmt.setString(3, sala);
			    pstmt.setString(4, dia_semana);
			    pstmt.setString(5, horario);
			    pstmt.setInt(6, cod_disciplina);
			    pstmt.setInt(7, cod_professor);
			    pstmt.execute();
			    atualizados++;
			    logger.info(" RecNum:" + recnum + " excluído");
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
		return;
	    }
	}

	File fileTxt = new File(FILENAME);

	// Deleted only when no DELETE failed. Lines with no matching row, or with a bad parse, do not
	// count as failures.
	if (!falhou && fileTxt.delete()) {
	    logger.info("{} foi deletado!", fileTxt.getName());
	}
    }

}
