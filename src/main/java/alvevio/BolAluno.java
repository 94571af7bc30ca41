/*
 * Loads and deletes bolaluno rows from text files whose lines hold fields separated by the literal
 * "},{". salvarBolAluno reads 55 fields per line, clears the rows of each new matricula, then
 * batch-inserts the line. deletarBolAluno reads the first seven fields of each line and deletes
 * the matching rows. Both methods parse each line into the instance fields below and then bind
 * those fields to prepared statements, so concurrent calls on one instance would overwrite each
 * other's values. Each method removes its input file only when it ends without a recorded failure
 * and the removal succeeds.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class BolAluno {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(BolAluno.class);
    /**
     * The fields recnum through atualizado_app mirror the 55 bolaluno columns in insert order, and
     * each parse step overwrites them. A line that fails part way can leave them mixed with the
     * previous line's values, which is why such a line is skipped before any binding.
     */
    private int recnum;
    private String modelo;
    private int ano;
    private String etapa_boletim;
    private int matricula;
    private String tipo_registro;
    private int ordem;
    private int grupo_titulo;
    private int grupo_area;
    private int colunas_notas;
    private int codigo_escola;
    private int grau_serie;
    private String turno;
    private int turma;
    private String nome_a_z;
    private String cor_de_fundo;
    private String cor_titulo;
    private String cor_area;
    private String cor_disciplina;
    private String texto_titulo;
    private String texto_area;
    private String texto_disciplin;
    private String texto_grande;
    private String cod_disciplina;
    private String aval1;
    private String aval2;
    private String aval3;
    private String aval4;
    private String aval5;
    private String aval6;
    private String aval7;
    private String aval8;
    private String aval9;
    private String aval10;
    private String aval11;
    private String aval12;
    private String aval13;
    private String aval14;
    private String aval15;
    private String aval16;
    private String aval17;
    private String aval18;
    private String aval19;
    private String aval20;
    private String aval21;
    private String aval22;
    private String aval23;
    private String aval24;
    private String aval25;
    private String aval26;
    private String aval27;
    private String aval28;
    private String data_informacao;
    private String hora_informacao;
    private int atualizado_app;
    /**
     * Holds the matricula of the last run whose rows were cleared. It starts at 0, so a first line
     * with matricula 0 triggers no delete. It also keeps its value between calls on the same
     * instance.
     */
    private int MatriculaAtual = 0;

    /**
     * Loads a file of 55-field lines into bolaluno. Before the first row of each matricula it
     * deletes the existing rows for that modelo, ano, etapa_boletim and matricula, then inserts in
     * batches. The input file is deleted only when the load completes; on a read or database error
     * it is kept and an IOException is thrown.
     */
    public void salvarBolAluno(String FILENAME) throws IOException {
        logger.info("Iniciando salvarBolAluno");
        // A marker file bolaluno.wait containing "Aguarde.." is created in the working directory
        // before the load. If writing it fails, the IOException leaves the method before the main
        // try, so no reading, database work or cleanup happens.
        File fWait = new File("bolaluno.wait");
        try (FileWriter fwWait = new FileWriter(fWait)) {
            fwWait.write("Aguarde..");
        }
        int novos = 0;
        int count = 0;
        // Rows are sent in groups of 118. For 250 parsed lines, executeBatch runs after rows 118
        // and 236, and the last 14 rows go out after the loop.
        final int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        boolean concluido = false;
        // concluido is set only after the final batch succeeds. falhou records a failed delete,
        // which does not stop the load but still keeps the input file.
        boolean falhou = false;
        // The file is read as ISO-8859-1. The reader, the connection and both statements are
        // closed by the try-with-resources, and the two statements are prepared once and reused
        // for every line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));

                Connection connection = ConexaoPropertiesHikari.getConnection();

                PreparedStatement deleteStmt = connection
                        .prepareStatement("DELETE FROM bolaluno WHERE modelo=? AND ano=? AND etapa_boletim=? AND matricula=?");

                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO bolaluno ("
                        + "recnum,modelo,ano,etapa_boletim,matricula,tipo_registro,ordem,grupo_titulo,grupo_area,colunas_notas,"
                        + "codigo_escola,grau_serie,turno,turma,nome_a_z,cor_de_fundo,cor_titulo,cor_area,cor_disciplina,texto_titulo,"
                        + "texto_area,texto_disciplin,texto_grande,cod_disciplina,"
                        + "aval1,aval2,aval3,aval4,aval5,aval6,aval7,aval8,aval9,aval10,aval11,aval12,"
                        + "aval13,aval14,aval15,aval16,aval17,aval18,aval19,aval20,aval21,aval22,aval23,"
                        + "aval24,aval25,aval26,aval27,aval28,data_informacao, hora_informacao, atualizado_app) VALUES ( "
                        + "?,?,?,?,?,?,?,?,?,?, "
                        + "?,?,?,?,?,?,?,?,?,?, "
                        + "?,?,?,?,?,?,?,?,?,?, "
                        + "?,?,?,?,?,?,?,?,?,?, "
                        + "?,?,?,?,?,?,?,?,?,?, "
                        + "?,?,?,?,?)")) {

            // For each line, parsing, the optional delete and the queued insert all happen in that
            // order and share the same instance fields.
            while ((linha = reader.readLine()) != null) {

                try {
                    // Quoting "},{" keeps the braces and comma from being read as regex syntax.
                    // The -1 limit keeps trailing empty fields, so a line ending in blanks still
                    // yields 55 entries. Entries beyond index 54 are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    modelo = campos[1];
                    ano = Integer.parseInt(campos[2]);
                    etapa_boletim = campos[3];
                    matricula = Integer.parseInt(campos[4]);
                    tipo_registro = campos[5];
                    ordem = Integer.parseInt(campos[6]);
                    grupo_titulo = Integer.parseInt(campos[7]);
                    grupo_area = Integer.parseInt(campos[8]);
                    colunas_notas = Integer.parseInt(campos[9]);
                    codigo_escola = Integer.parseInt(campos[10]);
                    grau_serie = Integer.parseInt(campos[11]);
                    turno = campos[12];
                    turma = Integer.parseInt(campos[13]);
                    nome_a_z = campos[14];
                    cor_de_fundo = campos[15];
                    cor_titulo = campos[16];
                    cor_area = campos[17];
                    cor_disciplina = campos[18];
                    texto_titulo = campos[19];
                    texto_area = campos[20];
                    texto_disciplin = campos[21];
                    texto_grande = campos[22];
                    cod_disciplina = campos[23];
                    aval1 = campos[24];
                    aval2 = campos[25];
                    aval3 = campos[26];
                    aval4 = campos[27];
                    aval5 = campos[28];
                    aval6 = campos[29];
                    aval7 = campos[30];
                    aval8 = campos[31];
                    aval9 = campos[32];
                    aval10 = campos[33];
                    aval11 = campos[34];
                    aval12 = campos[35];
                    aval13 = campos[36];
                    aval14 = campos[37];
                    aval15 = campos[38];
                    aval16 = campos[39];
                    aval17 = campos[40];
                    aval18 = campos[41];
                    aval19 = campos[42];
                    aval20 = campos[43];
                    aval21 = campos[44];
                    aval22 = campos[45];
                    aval23 = campos[46];
                    aval24 = campos[47];
                    aval25 = campos[48];
                    aval26 = campos[49];
                    aval27 = campos[50];
                    aval28 = campos[51];
                    data_informacao = campos[52];
                    hora_informacao = campos[53];
                    atualizado_app = Integer.parseInt(campos[54]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Such a line is logged and skipped. This covers a line with fewer than 55
                    // fields or a non-integer in a numeric position, such as " 12" with a leading
                    // space, since parseInt does not trim.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // The delete runs only when matricula differs from the previous parsed line's.
                // Lines with matriculas 5, 5, 7 trigger deletes on the first and third lines only.
                // The delete key takes modelo, ano and etapa_boletim from the first line of each
                // consecutive run.
                if (matricula != MatriculaAtual) {
                    try {
                        deleteStmt.setString(1, modelo);
                        deleteStmt.setInt(2, ano);
                        deleteStmt.setString(3, etapa_boletim);
                        deleteStmt.setInt(4, matricula);
                        deleteStmt.executeUpdate();
                        // MatriculaAtual advances only after a successful delete. After a failure,
                        // the next line with the same matricula retries the delete.
                        MatriculaAtual = matricula;

                    } catch (SQLException sqlEx) {
                        // A failed delete is logged, the row is still queued for insert and the
                        // file is kept.
                        logger.error("Erro ao executar SQL para linha: {} - {}", deleteStmt, sqlEx);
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

                // These parameter positions follow the column list of insertStmt. Adding or moving
                // a column means changing the SQL list and these indexes together.
                insertStmt.setInt(1, recnum);
                insertStmt.setString(2, modelo);
                insertStmt.setInt(3, ano);
                insertStmt.setString(4, etapa_boletim);
                insertStmt.setInt(5, matricula);
                insertStmt.setString(6, tipo_registro);
                insertStmt.setInt(7, ordem);
                insertStmt.setInt(8, grupo_titulo);
                insertStmt.setInt(9, grupo_area);
                insertStmt.setInt(10, colunas_notas);
                insertStmt.setInt(11, codigo_escola);
                insertStmt.setInt(12, grau_serie);
                insertStmt.setString(13, turno);
                insertStmt.setInt(14, turma);
                insertStmt.setString(15, nome_a_z);
                insertStmt.setString(16, cor_de_fundo);
                insertStmt.setString(17, cor_titulo);
                insertStmt.setString(18, cor_area);
                insertStmt.setString(19, cor_disciplina);
                insertStmt.setString(20, texto_titulo);
                insertStmt.setString(21, texto_area);
                insertStmt.setString(22, texto_disciplin);
                insertStmt.setString(23, texto_grande);
                insertStmt.setString(24, cod_disciplina);
                insertStmt.setString(25, aval1);
                insertStmt.setString(26, aval2);
                insertStmt.setString(27, aval3);
                insertStmt.setString(28, aval4);
                insertStmt.setString(29, aval5);
                insertStmt.setString(30, aval6);
                insertStmt.setString(31, aval7);
                insertStmt.setString(32, aval8);
                insertStmt.setString(33, aval9);
                insertStmt.setString(34, aval10);
                insertStmt.setString(35, aval11);
                insertStmt.setString(36, aval12);
                insertStmt.setString(37, aval13);
                insertStmt.setString(38, aval14);
                insertStmt.setString(39, aval15);
                insertStmt.setString(40, aval16);
                insertStmt.setString(41, aval17);
                insertStmt.setString(42, aval18);
                insertStmt.setString(43, aval19);
                insertStmt.setString(44, aval20);
                insertStmt.setString(45, aval21);
                insertStmt.setString(46, aval22);
                insertStmt.setString(47, aval23);
                insertStmt.setString(48, aval24);
                insertStmt.setString(49, aval25);
                insertStmt.setString(50, aval26);
                insertStmt.setString(51, aval27);
                insertStmt.setString(52, aval28);

                // A date of ten spaces, the text "null" or an empty field is bound as SQL NULL
                // typed DATE. Any other value is passed as a string and left to the database to
                // convert.
                if (data_informacao.equals("          ") || data_informacao.equals("null") || data_informacao.isEmpty()) {
                    insertStmt.setNull(53, Types.DATE);
                } else {
                    insertStmt.setString(53, data_informacao);
                }

                insertStmt.setString(54, hora_informacao);
                insertStmt.setInt(55, atualizado_app);

                // Queueing a row increments novos, which counts all queued rows for logging, and
                // count, which counts rows since the last executeBatch.
                insertStmt.addBatch();
                novos++;
                count++;

                // A failed batch is logged and ends the load with an error. novos counts rows
                // queued, not rows confirmed by the database.
                if (count == batchsize) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        throw sqlEx;
                    }
                    count = 0;
                    logger.info("BolAluno(s): {} novos", novos);
                }
            }

            // This sends the rows left over from the last partial group. When the row total is an
            // exact multiple of 118, count is 0 and this step is skipped.
            if (count > 0) {
                try {
                    insertStmt.executeBatch();
                    logger.info("BolAluno(s): {} novos", novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    throw sqlEx;
                }
            }
            concluido = true;
        } catch (IOException | SQLException ex) {
            // Read and database errors, including the rethrown batch failures, are wrapped in an
            // IOException. concluido stays false, so the finally block keeps the input file.
            logger.error("Erro durante a operação de salvarBolAluno: ", ex);
            throw new IOException("Erro durante a operação de salvarBolAluno", ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The input file is removed only after a completed load; after a database error or a
            // read error it is kept.
            File fileTxt = new File(FILENAME);
            // The input file's removal is attempted only when both flags allow it. A failed
            // File.delete returns false and is not logged.
            if (concluido && !falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            // The marker is removed after success and after failure alike, once the main try has
            // started.
            if (fWait.exists()) {
                logger.info("{} foi deletado!", fWait.getName());
                fWait.delete();
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("Finalizando salvarBolAluno");
        }

    }

    /**
     * Deletes the rows whose modelo, ano, etapa_boletim, matricula, tipo_registro and ordem match
     * each line. Only the first seven fields of a line are read. A malformed line is logged and
     * skipped. After a database error the input file is kept.
     */
    public void deletarBolAluno(String FILENAME) throws IOException {
        // atualizados counts lines whose delete ran after the select found a match, not the number
        // of rows removed.
        int atualizados = 0;
        boolean falhou = false;
        String linha;
        String[] campos = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

            // A SQLException from the connection or a select ends the loop. Later lines are not
            // processed, and the file is kept.
            try (Connection connection = ConexaoPropertiesHikari.getConnection();) {

                while ((linha = reader.readLine()) != null) {
                    // This uses the same literal separator and -1 limit as salvarBolAluno, so
                    // trailing empty fields are kept.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                        // recnum must still parse as an integer even though it is not part of the
                        // match, so a line with a non-numeric first field is skipped.
                        recnum = Integer.parseInt(campos[0]);
                        modelo = campos[1];
                        ano = Integer.parseInt(campos[2]);
                        etapa_boletim = campos[3];
                        matricula = Integer.parseInt(campos[4]);
                        tipo_registro = campos[5];
                        ordem = Integer.parseInt(campos[6]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // The select and the delete use the same six-column key, bound in the same
                    // order. Both are prepared again for every line.
                    String cmd = "SELECT modelo from bolaluno WHERE "
                            + " modelo=?"
                            + " AND ano = ?"
                            + " AND etapa_boletim=?"
                            + " AND matricula=?"
                            + " AND tipo_registro=?"
                            + " AND ordem=?";

                    try (PreparedStatement selectStmt = connection.prepareStatement(cmd)) {
                        selectStmt.setString(1, modelo);
                        selectStmt.setInt(2, ano);
                        selectStmt.setString(3, etapa_boletim);
                        selectStmt.setInt(4, matricula);
                        selectStmt.setString(5, tipo_registro);
                        selectStmt.setInt(6, ordem);
                        ResultSet res = selectStmt.executeQuery();

                        // Check if the ResultSet is not empty
                        if (res.next()) {
                            // The delete is issued only when the select returns a row, so a key
                            // with no rows is passed over without logging or counting.
                            String queryDelete = "DELETE from bolaluno WHERE "
                                + " modelo=?"
                                + " AND ano = ?"
                                + " AND etapa_boletim=?"
                                + " AND matricula=?"
                                + " AND tipo_registro=?"
                                + " AND ordem=?";
                            try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                                pstmt.setString(1, modelo);
                                pstmt.setInt(2, ano);
                                pstmt.setString(3, etapa_boletim);
                                pstmt.setInt(4, matricula);
                                pstmt.setString(5, tipo_registro);
                                pstmt.setInt(6, ordem);
                                pstmt.execute();
                                atualizados++;
                                logger.info(" Modelo:" + modelo + " Ano:" + ano + " Etapa:" + etapa_boletim + " Matrícula:" + matricula + " Tipo:" + tipo_registro + " Ordem:" + ordem);
                                pstmt.close();
                            } catch (SQLException e) {
                                logger.error("Erro durante a operação: ", e);
                                // A failed delete keeps the input file, but the loop goes on to
                                // the next line.
                                falhou = true;
                            }
                        }
                    }

                }
                connection.close();
            } catch (SQLException ex) {
                // The method issues no rollback, so deletes that already ran before the error stay
                // as the database left them.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        // Reached after the loop ends or after a caught SQLException, which keeps the file. An
        // error opening the file propagates before this point.
        File fileTxt = new File(FILENAME);
        // When removal fails, File.delete returns false without logging, and the method still
        // returns normally.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

    }
}
