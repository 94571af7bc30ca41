/*
 * Applies a text file to the notas table: salvarNotas updates the row that matches each line's key
 * or inserts it, and deletarNotas removes the rows that each line's key names. Both methods follow
 * the same path: open the reader, a connection and prepared statements, split a line, parse it
 * into the instance fields, then bind those fields to the statements. A line that fails to parse
 * is logged and skipped without touching the database, while a SQL error on one row is logged and
 * the loop goes on with the next line. The instance fields carry only the line being processed.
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

import org.slf4j.LoggerFactory;

/**
 * Loads a text file into the notas table, one line per row, with fields separated by the literal
 * "},{". A row is identified by matricula, codigo_escola, ano, cod_disciplina and etapa together.
 * Both methods delete the input file when they finish, unless reading or the database failed.
 */
public class NotasNovo {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(NotasNovo.class);

    /**
     * Each field holds a value of the line being processed; parsing overwrites them in file order
     * and the bindings below read them back. They are not cleared between lines, so after a parse
     * failure some fields hold the new line's values and the rest the previous line's, but the
     * continue that follows keeps them from being bound.
     */
    private int matricula;
    private int codigo_escola;
    private int ano;
    private int cod_disciplina;
    /**
     * Key part kept as text: it is bound with setString, so etapa is matched against the column as
     * the raw text between the delimiters, without trimming or parsing.
     */
    private String etapa;
    private int aval1;
    private int aval2;
    private int aval3;
    private int aval4;
    private int aval5;
    private int aval6;
    private int aval7;
    private int aval8;
    private int aval9;
    private int pontos_extras;
    private int med_avaliacoes;
    private int rec_paralela;
    private int media_interna;
    private int media_externa;
    private int media_da_etapa;
    private int faltas;
    private int faltas_ACUM;
    private int cls_disc_turma;
    private int cls_disc_serie;
    /**
     * The three text fields take the raw field text; two adjacent delimiters give an empty string
     * here, not null.
     */
    private String status;
    private String status_mensagem;
    private String normal_dependen;
    private int oculta_nota;
    private int cod_itinerario;
    private int em_1_itinerario;

    /**
     * Reads the file line by line and, for each line that parses, runs the key SELECT and then
     * either an UPDATE of the 25 non-key columns or an INSERT of all 30 columns. Errors are logged
     * rather than thrown: the declared IOException does not escape from opening or reading the
     * file, since both happen inside the try that catches it.
     */
    public void salvarNotas(String FILENAME) throws IOException {
        // Counts of successful updates and inserts, logged after each statement and once more at
        // the end.
        int atualizados = 0;
        int novos = 0;
        // Set once before the loop from the probe query, so it tells whether the table had any row
        // when the load began, not whether this load has inserted rows since.
        boolean iTemRegistro = false;
        String[] campos = null;
        ResultSet res = null;
        // Never reset once set, so it records whether any row's SQL failed during the whole run,
        // not just the last one.
        boolean falhou = false;

        // Resources open in the order written and close in reverse; if the file is missing, the
        // connection cannot be obtained or a statement fails to prepare, the matching catch logs
        // it and returns before any line is read.
        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement temRegistroStmt = connection
                .prepareStatement("SELECT codigo_escola FROM notas LIMIT 1");
            PreparedStatement selectStmt = connection.prepareStatement(
                    "SELECT matricula FROM notas WHERE " +
                            "matricula=? AND codigo_escola=? AND ano=? AND cod_disciplina=? AND etapa=?");
            PreparedStatement updateStmt = connection
                    .prepareStatement("UPDATE notas SET aval1=?,aval2=?,aval3=?,aval4=?,aval5=?,aval6=?,aval7=?,aval8=?,aval9=?,pontos_extras=?,med_avaliacoes=?," +
                            "rec_paralela=?,media_interna=?,media_externa=?,media_da_etapa=?,faltas=?,faltas_ACUM=?,cls_disc_turma=?,cls_disc_serie=?,status=?,status_mensagem=?," +
                            "normal_dependen=?,oculta_nota=?,cod_itinerario=?,em_1_itinerario=? WHERE " +
                            "matricula=? AND codigo_escola=? AND ano=? AND cod_disciplina=? AND etapa=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO notas " +
                    "(matricula, codigo_escola, ano, cod_disciplina, etapa, aval1, aval2, aval3, aval4, aval5, aval6, aval7, aval8, aval9, " +
                    "pontos_extras, med_avaliacoes, rec_paralela, media_interna, media_externa, media_da_etapa, faltas, faltas_ACUM, " +
                    "cls_disc_turma, cls_disc_serie, status, status_mensagem, normal_dependen, oculta_nota, cod_itinerario, em_1_itinerario " +
                    ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            // Probe for any row at all; LIMIT 1 keeps it to one row whatever the table size. The
            // result set is closed right away because res is reused for the per-line SELECT.
            res = temRegistroStmt.executeQuery();
            if (res.next()) {
                iTemRegistro = true;
            }
            res.close();

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes the braces literal, since split takes a regular
                    // expression. The limit -1 keeps trailing empty fields: "7},{1},{" gives ["7",
                    // "1", ""] instead of dropping the last entry, so a line whose last fields are
                    // empty still has enough entries.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Fields are positional from index 0: matricula, codigo_escola, ano,
                    // cod_disciplina and etapa at 0 to 4, then the 25 values at 5 to 29. A line
                    // needs at least 30 fields; a shorter one raises
                    // ArrayIndexOutOfBoundsException, and extra fields are ignored. An empty or
                    // non-numeric field in an int position raises NumberFormatException, as does a
                    // value outside the int range.
                    matricula = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    cod_disciplina = Integer.parseInt(campos[3]);
                    etapa = campos[4];
                    aval1 = Integer.parseInt(campos[5]);
                    aval2 = Integer.parseInt(campos[6]);
                    aval3 = Integer.parseInt(campos[7]);
                    aval4 = Integer.parseInt(campos[8]);
                    aval5 = Integer.parseInt(campos[9]);
                    aval6 = Integer.parseInt(campos[10]);
                    aval7 = Integer.parseInt(campos[11]);
                    aval8 = Integer.parseInt(campos[12]);
                    aval9 = Integer.parseInt(campos[13]);
                    pontos_extras = Integer.parseInt(campos[14]);
                    med_avaliacoes = Integer.parseInt(campos[15]);
                    rec_paralela = Integer.parseInt(campos[16]);
                    media_interna = Integer.parseInt(campos[17]);
                    media_externa = Integer.parseInt(campos[18]);
                    media_da_etapa = Integer.parseInt(campos[19]);
                    faltas = Integer.parseInt(campos[20]);
                    faltas_ACUM = Integer.parseInt(campos[21]);
                    cls_disc_turma = Integer.parseInt(campos[22]);
                    cls_disc_serie = Integer.parseInt(campos[23]);
                    status = campos[24];
                    status_mensagem = campos[25];
                    normal_dependen = campos[26];
                    oculta_nota = Integer.parseInt(campos[27]);
                    cod_itinerario = Integer.parseInt(campos[28]);
                    em_1_itinerario = Integer.parseInt(campos[29]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Skips the whole line; the counters and falhou are untouched, so malformed
                    // lines alone never keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    selectStmt.setInt(3, ano);
                    selectStmt.setInt(4, cod_disciplina);
                    selectStmt.setString(5, etapa);
                    // The SELECT runs even when iTemRegistro is false; its result is then never
                    // read.
                    res = selectStmt.executeQuery();

                    // Chooses the branch: update only when the table had rows at the start and
                    // this key is found. Because of the short-circuit, when the table began empty
                    // every line goes to the insert, even a key that an earlier line of the same
                    // file has just inserted.
                    if (iTemRegistro && res.next()) {
                        // Parameters 1 to 25 are the SET values in column order; 26 to 30 repeat
                        // the key for the WHERE, in the same order as the SELECT.
                        updateStmt.setInt(1, aval1);
                        updateStmt.setInt(2, aval2);
                        updateStmt.setInt(3, aval3);
                        updateStmt.setInt(4, aval4);
                        updateStmt.setInt(5, aval5);
                        updateStmt.setInt(6, aval6);
                        updateStmt.setInt(7, aval7);
                        updateStmt.setInt(8, aval8);
                        updateStmt.setInt(9, aval9);
                        updateStmt.setInt(10, pontos_extras);
                        updateStmt.setInt(11, med_avaliacoes);
                        updateStmt.setInt(12, rec_paralela);
                        updateStmt.setInt(13, media_interna);
                        updateStmt.setInt(14, media_externa);
                        updateStmt.setInt(15, media_da_etapa);
                        updateStmt.setInt(16, faltas);
                        updateStmt.setInt(17, faltas_ACUM);
                        updateStmt.setInt(18, cls_disc_turma);
                        updateStmt.setInt(19, cls_disc_serie);
                        updateStmt.setString(20, status);
                        updateStmt.setString(21, status_mensagem);
                        updateStmt.setString(22, normal_dependen);
                        updateStmt.setInt(23, oculta_nota);
                        updateStmt.setInt(24, cod_itinerario);
                        updateStmt.setInt(25, em_1_itinerario);
                        updateStmt.setInt(26, matricula);
                        updateStmt.setInt(27, codigo_escola);
                        updateStmt.setInt(28, ano);
                        updateStmt.setInt(29, cod_disciplina);
                        updateStmt.setString(30, etapa);
                        // The affected-row count is not read; atualizados counts statements run,
                        // not rows changed.
                        updateStmt.executeUpdate();
                        atualizados++;
                        logger.info("Nota(s) atualizada(s): {}", atualizados);
                    } else {
                        if (iTemRegistro) {
                            res.close();
                        }
                        // Parameters follow the INSERT column list: the five key fields at 1 to 5,
                        // then the values at 6 to 30, so each value's index here is its UPDATE
                        // index plus five (aval1 is 1 there and 6 here).
                        insertStmt.setInt(1, matricula);
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, cod_disciplina);
                        insertStmt.setString(5, etapa);
                        insertStmt.setInt(6, aval1);
                        insertStmt.setInt(7, aval2);
                        insertStmt.setInt(8, aval3);
                        insertStmt.setInt(9, aval4);
                        insertStmt.setInt(10, aval5);
                        insertStmt.setInt(11, aval6);
                        insertStmt.setInt(12, aval7);
                        insertStmt.setInt(13, aval8);
                        insertStmt.setInt(14, aval9);
                        insertStmt.setInt(15, pontos_extras);
                        insertStmt.setInt(16, med_avaliacoes);
                        insertStmt.setInt(17, rec_paralela);
                        insertStmt.setInt(18, media_interna);
                        insertStmt.setInt(19, media_externa);
                        insertStmt.setInt(20, media_da_etapa);
                        insertStmt.setInt(21, faltas);
                        insertStmt.setInt(22, faltas_ACUM);
                        insertStmt.setInt(23, cls_disc_turma);
                        insertStmt.setInt(24, cls_disc_serie);
                        insertStmt.setString(25, status);
                        insertStmt.setString(26, status_mensagem);
                        insertStmt.setString(27, normal_dependen);
                        insertStmt.setInt(28, oculta_nota);
                        insertStmt.setInt(29, cod_itinerario);
                        insertStmt.setInt(30, em_1_itinerario);
                        // The result of execute() is ignored; novos counts every insert that did
                        // not throw.
                        insertStmt.execute();
                        novos++;
                        logger.info("Nota(s) cadastrada(s): {}", novos);
                    }
                } catch (SQLException e) {
                    // A failure here affects only this line: it is logged, falhou is set and the
                    // loop reads the next line.
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    // Closes the current result set whichever branch ran; a SQLException from this
                    // close is not caught here and ends the whole load through the outer catch.
                    if (res != null) {
                        res.close();
                    }
                }
            }
            connection.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            return;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }

        // Not reached after a SQL or IO error that ends the load, so the file is then kept; a row
        // whose own SQL failed sets falhou, which keeps it too.
        File fileTxt = new File(FILENAME);
        // A false return from delete(), for instance when the file is already gone, is silent;
        // only a successful delete is logged.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Totals are logged whether or not the file was deleted.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes, for each line, the rows that match its five key fields. It mirrors salvarNotas in
     * error handling but reads only the key and has no probe query.
     */
    public void deletarNotas(String FILENAME) throws IOException, SQLException {
        int atualizados = 0;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME),
                        StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT recnum FROM notas WHERE " +
                                "matricula=? AND codigo_escola=? AND ano=? AND cod_disciplina=? AND etapa=?");
                PreparedStatement deleteStmt = connection
                        .prepareStatement("DELETE FROM notas WHERE " +
                                "matricula=? AND codigo_escola=? AND ano=? AND cod_disciplina=? AND etapa=?")) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Only indexes 0 to 4 are read, in the same layout as salvarNotas with
                    // matricula first, so a line needs at least five fields and any value fields
                    // after them are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    matricula = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    cod_disciplina = Integer.parseInt(campos[3]);
                    etapa = campos[4];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                try {
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    selectStmt.setInt(3, ano);
                    selectStmt.setInt(4, cod_disciplina);
                    selectStmt.setString(5, etapa);
                    // Existence check: recnum is selected only to see whether a row exists; its
                    // value is not used.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // The DELETE uses the same five-column condition, so it removes every row
                        // with that key, and atualizados counts lines with a match, not rows
                        // removed.
                        deleteStmt.setInt(1, matricula);
                        deleteStmt.setInt(2, codigo_escola);
                        deleteStmt.setInt(3, ano);
                        deleteStmt.setInt(4, cod_disciplina);
                        deleteStmt.setString(5, etapa);
                        deleteStmt.executeUpdate();
                        atualizados++;
                        logger.info("Nota(s) excluída(s): {}", atualizados);
                    }

                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        // As in salvarNotas, a failure closing the result set reaches the outer
                        // catch and stops the loop.
                        res.close();
                    }
                }
            }
            connection.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            return;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }

        // As in salvarNotas, the file is kept after a SQL or IO error that ends the loop, or after a
        // failed row.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Unlike the rest of the class, this total goes to standard output, not to the logger, and
        // is printed even when falhou kept the file.
        System.out.println(atualizados + " Registro excluído");
    }
}
