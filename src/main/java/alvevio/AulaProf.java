/*
 * Imports lesson records into the aulaprof table from a text file and deletes records listed in
 * another file. Each line holds fields separated by the literal text },{ and is read as
 * ISO-8859-1. salvarAulaProf parses fourteen fields, looks the row up by professor, date, start
 * time, shift and class, and batches an insert when it is absent. deletarAulaProf parses those
 * five key fields and deletes the matching row only if its conteudo is 'Sem Informação'. Both
 * methods keep parsed values in the shared instance fields and delete the input file only when the
 * run recorded no failure.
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

import util.JdbcUtil;

public class AulaProf implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(AulaProf.class);
    /**
     * Hold the values of the line being processed, overwritten per line by both methods. A line
     * that fails to parse is skipped before any of them is bound, so values partly left from the
     * previous line are never used for it.
     */
    private int recnum, cod_professor, cod_disciplina, codigo_escola, ano, grau_serie, turma;
    private String data_da_aula, hora_inicial, hora_final, turno, etapa, conteudo, agenda;

    public void salvarAulaProf(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAulaProf");
        // count is the number of inserts queued since the last executeBatch; novos is the running
        // total of queued inserts minus those reported as not written.
        int novos = 0, count = 0, batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of rows queued in this run. The database lookup cannot see them until their batch
        // runs, so this set stops a line repeated in the file from being queued twice.
        Set<String> chaves = new HashSet<>();
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so both finally blocks can close the latest result set.
        ResultSet res = null;

        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream(FILENAME),
                        StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM aulaprof WHERE cod_professor=? AND data_da_aula<=>? AND hora_inicial=? AND turno=? AND turma=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO aulaprof (recnum,cod_professor,data_da_aula,hora_inicial,hora_final,cod_disciplina,codigo_escola,ano,grau_serie,turno,turma,etapa,conteudo,agenda) VALUES (?,?,?,?,?,?,?,?,?,? ,?,?,?,?)")) {
            // From here on, failures set falhou explicitly.
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote is needed because { and } are regex metacharacters. Limit -1
                    // keeps trailing empty fields, so a line ending in },{ still gives an empty
                    // agenda instead of a shorter array. A line with fewer than fourteen fields
                    // throws ArrayIndexOutOfBoundsException.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    cod_professor = Integer.parseInt(campos[1]);
                    data_da_aula = campos[2];
                    hora_inicial = campos[3];
                    hora_final = campos[4];
                    cod_disciplina = Integer.parseInt(campos[5]);
                    codigo_escola = Integer.parseInt(campos[6]);
                    ano = Integer.parseInt(campos[7]);
                    grau_serie = Integer.parseInt(campos[8]);
                    turno = campos[9];
                    turma = Integer.parseInt(campos[10]);
                    etapa = campos[11];
                    conteudo = campos[12];
                    agenda = campos[13];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A malformed line is only logged and skipped; it does not set falhou, so the
                    // file can still be deleted at the end.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // Verificar duplicatas
                selectStmt.setInt(1, cod_professor);
                // Verificar se data_da_aula é vazia ou "null"
                if (data_da_aula.equals("          ") || data_da_aula.equals("null") || data_da_aula.isEmpty()) {
                    selectStmt.setNull(2, java.sql.Types.DATE);
                } else {
                    selectStmt.setString(2, data_da_aula);
                }
                selectStmt.setString(3, hora_inicial);
                selectStmt.setString(4, turno);
                selectStmt.setInt(5, turma);

                try {
                    // A line counts as a duplicate when professor, date, start time, shift and
                    // class match. A blank date (ten spaces, "null" or empty) is bound as SQL
                    // NULL, and the null-safe "data_da_aula<=>?" matches rows stored with a NULL
                    // date. A key already queued from this file is not inserted again.
                    res = selectStmt.executeQuery();
                    // res.next() is tested first, so a key enters chaves only when the table has
                    // no such row; a line already in the database adds nothing to the set.
                    if (!res.next() && chaves.add(cod_professor + "},{" + data_da_aula + "},{" + hora_inicial + "},{" + turno + "},{" + turma)) {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, cod_professor);
                        // Verificar se data_da_aula é vazia ou "null"
                        if (data_da_aula.equals("          ") || data_da_aula.equals("null") || data_da_aula.isEmpty()) {
                            insertStmt.setNull(3, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(3, data_da_aula);
                        }
                        insertStmt.setString(4, hora_inicial);
                        insertStmt.setString(5, hora_final);
                        insertStmt.setInt(6, cod_disciplina);
                        insertStmt.setInt(7, codigo_escola);
                        insertStmt.setInt(8, ano);
                        insertStmt.setInt(9, grau_serie);
                        insertStmt.setString(10, turno);
                        insertStmt.setInt(11, turma);
                        insertStmt.setString(12, etapa);
                        insertStmt.setString(13, conteudo);
                        insertStmt.setString(14, agenda);
                        insertStmt.addBatch();
                        novos++;
                        count++;
                    }
                    // Checked on every line, but count only grows by one at a time and resets to
                    // 0, so each batch flushed here has exactly 118 inserts.
                    if (count == batchsize) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // JdbcUtil.naoGravadas, given the exception and the batch size, yields
                            // the number of rows not written, which is taken off novos. The run is
                            // marked failed so the file is kept.
                            novos -= JdbcUtil.naoGravadas(sqlEx, count);
                            falhou = true;
                        }
                        // count resets even after a failed batch, so those rows are not retried in
                        // this run.
                        count = 0;
                        logger.info("AulaProf(s):  {} novos", novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup for one line marks the run failed, but the loop goes on with
                    // the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            // Closing per line releases the cursor before the next lookup; the
                            // outer finally closes it again, which JDBC treats as a no-op.
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
            // Flushes the last partial batch: 300 queued inserts give two batches of 118 in the
            // loop and this final one of 64.
            if (count > 0) {
                try {
                    insertStmt.executeBatch();
                    logger.info("AulaProf(s): {} novos", novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, count);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Reached when the file cannot be opened or read, or the connection or statements
            // cannot be set up; the counters keep whatever they had reached.
            logger.error("Erro durante a operação de salvarAulaProf: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The input file is removed in finally only when no error occurred, so a failed import
            // can be rerun from the same file.
            File fileTxt = new File(FILENAME);
            // A failed file delete is not logged; the file just stays.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // novos is logged even for a failed run and counts only the inserts not reported as
            // lost.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("Finalizando salvarAulaProf");
        }
    }

    // Método para deletar os dados
    public void deletarAulaProf(String FILENAME) throws IOException {
        // Unlike salvarAulaProf, falhou starts false here; errors while opening the resources
        // still set it in the catch below.
        int deletados = 0;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;
        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream(FILENAME),
                        StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT cod_professor FROM aulaprof WHERE cod_professor=? AND data_da_aula<=>? AND hora_inicial=? AND turno=? AND turma=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM aulaprof WHERE cod_professor=? AND data_da_aula<=>? AND hora_inicial=? AND turno=? AND turma=? AND conteudo='Sem Informação'")
        ){
            String linha;
            while ((linha = reader.readLine()) != null) {
                // Five fields in order: professor, date, start time, shift, class; extra fields
                // are ignored.
                campos = linha.split(Pattern.quote("},{"), -1);
                try {
                    cod_professor = Integer.parseInt(campos[0]);
                    data_da_aula = campos[1];
                    hora_inicial = campos[2];
                    turno = campos[3];
                    turma = Integer.parseInt(campos[4]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, cod_professor);
                    // Verificar se data_da_aula é vazia ou "null"
                    if (data_da_aula.equals("          ") || data_da_aula.equals("null") || data_da_aula.isEmpty()) {
                        selectStmt.setNull(2, java.sql.Types.DATE);
                    } else {
                        selectStmt.setString(2, data_da_aula);
                    }
                    selectStmt.setString(3, hora_inicial);
                    selectStmt.setString(4, turno);
                    selectStmt.setInt(5, turma);

                    res = selectStmt.executeQuery();

                    // The lookup only tests that a row with this key exists. The delete adds
                    // conteudo='Sem Informação', so a found row with any other content is left and
                    // nothing is counted.
                    if (res.next()) {
                        deleteStmt.setInt(1, cod_professor);
                        // Verificar se data_da_aula é vazia ou "null"
                        if (data_da_aula.equals("          ") || data_da_aula.equals("null") || data_da_aula.isEmpty()) {
                            deleteStmt.setNull(2, java.sql.Types.DATE);
                        } else {
                            deleteStmt.setString(2, data_da_aula);
                        }
                        deleteStmt.setString(3, hora_inicial);
                        deleteStmt.setString(4, turno);
                        deleteStmt.setInt(5, turma);

                        // deletados counts lines that removed at least one row, not rows; one line
                        // can remove several rows sharing the key.
                        if (deleteStmt.executeUpdate() > 0) {
                            deletados++;
                            logger.info("AulaProf(s) deletado(s):" + deletados);
                        }
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        // An SQLException from this close is not caught inside the loop; it ends
                        // the loop, reaches the outer catch and marks the run failed.
                        res.close();
                    }
                }
            }
            
            // try-with-resources closes these again on exit; a second close of a JDBC connection
            // or statement is a no-op.
            connection.close();
            selectStmt.close();
        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }
        // Runs after the try rather than in a finally, so an unchecked exception from the block
        // leaves the file in place.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        // The total goes to standard output, not to the logger.
        System.out.println(deletados + " Registro(s) apagado(s)");
    }

    /**
     * Holds nothing to release; each method closes its own connection and statements.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em AulaProf.");
    }

}
