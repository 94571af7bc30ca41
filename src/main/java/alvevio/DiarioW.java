/*
 * Imports a text file of class diary lines into the diariow table, or deletes the rows they name,
 * over a connection from ConexaoPropertiesHikari. Each line is split on the literal "},{" and
 * needs at least sixteen positional fields, parsed into instance fields shared by both methods, so
 * one instance should run one call at a time. Both methods find the row id with the same
 * eleven-column prepared select, binding SQL NULL for a blank date, and queue updates, inserts or
 * deletes in batches of up to 118 lines with a final flush. The input file is deleted only when no
 * failure was flagged.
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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class DiarioW implements AutoCloseable {

    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DiarioW.class);
    /**
     * Integer fields of the current line by position: 0 recnum, 1 codigo_escola, 2 ano, 4
     * grau_serie, 5 turma, 6 disciplina, 8 cod_professor, 12 seq and 13 matricula.
     */
    private int recnum, codigo_escola, ano, grau_serie, turma, disciplina, cod_professor, seq, matricula;
    /**
     * Text fields taken as read, untrimmed: 3 turno, 7 etapa, 9 data_da_aula, 10 hora_inicial, 11
     * hora_final, 14 nome and 15 presenca.
     */
    private String turno, etapa, hora_inicial, hora_final, nome, presenca, data_da_aula;

    /**
     * Upserts each line keyed on codigo_escola, ano, grau_serie, turno, turma, disciplina, etapa,
     * cod_professor, seq, data_da_aula and hora_inicial. An existing row gets recnum, hora_final,
     * seq, matricula, nome and presenca replaced. Errors are logged rather than thrown, and the
     * input file is deleted unless opening, reading or a database step failed.
     */
    public void salvarDiarioW(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        // Keys queued for insert since the last flush, so a repeated key can force a flush before
        // it is looked up.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM diariow WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND disciplina=? AND etapa=? AND cod_professor=? AND seq=? AND data_da_aula<=>? AND hora_inicial=?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE diariow SET recnum=?, hora_final=?, seq=?, matricula=?, nome=?, presenca=? WHERE id=?"); PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO diariow (recnum,codigo_escola,ano,turno,grau_serie,turma,disciplina,etapa,cod_professor,data_da_aula,hora_inicial,hora_final,seq,matricula,nome,presenca) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Limit -1 keeps trailing empty fields, so a line ending in "},{" still has an
                    // empty presenca at index 15; a line with fifteen fields throws
                    // ArrayIndexOutOfBoundsException and is skipped. Fields past the sixteenth are
                    // ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    turno = campos[3];
                    grau_serie = Integer.parseInt(campos[4]);
                    turma = Integer.parseInt(campos[5]);
                    disciplina = Integer.parseInt(campos[6]);
                    etapa = campos[7];
                    cod_professor = Integer.parseInt(campos[8]);
                    data_da_aula = campos[9];
                    hora_inicial = campos[10];
                    hora_final = campos[11];
                    seq = Integer.parseInt(campos[12]);
                    matricula = Integer.parseInt(campos[13]);
                    nome = campos[14];
                    presenca = campos[15];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Bad lines are only logged; they leave falhou unchanged, so they do not keep
                    // the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setString(4, turno);
                selectStmt.setInt(5, turma);
                selectStmt.setInt(6, disciplina);
                selectStmt.setString(7, etapa);
                selectStmt.setInt(8, cod_professor);
                selectStmt.setInt(9, seq);

                // Ten spaces, the text "null" or an empty string mean no date and bind SQL NULL.
                // The null-safe "data_da_aula <=> ?" matches such a line against the row stored
                // with a NULL date.
                if (!(data_da_aula.equals("          ")) && !(data_da_aula.equals("null")) && !data_da_aula.isEmpty()) {
                    selectStmt.setString(10, data_da_aula);
                } else {
                    // The check is literal: nine or eleven spaces, or "NULL" in capitals, are
                    // bound as text.
                    selectStmt.setNull(10, Types.DATE);
                }

                selectStmt.setString(11, hora_inicial);
                // Pipe-joined key in the select's order, with the date text as read, e.g.
                // "3|24|1|M|2|15|1|40|1|null|07:30".
                String chave = codigo_escola + "|" + ano + "|" + grau_serie + "|" + turno + "|" + turma + "|" + disciplina + "|" + etapa + "|" + cod_professor + "|" + seq + "|" + data_da_aula + "|" + hora_inicial;
                 
                try {
                    // Queued inserts are not seen by the lookup, so a key already queued for
                    // insert flushes both batches first.
                    if (pendentes.contains(chave)) {
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        // Both batches are empty after the flush, so the batch counter restarts;
                        // an SQLException here goes to the catch below and this line is skipped.
                        count = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // A match rewrites recnum, seq and the non-key columns from this line; the
                        // id from the select picks the row.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, hora_final);
                        updateStmt.setInt(3, seq);
                        updateStmt.setInt(4, matricula);
                        updateStmt.setString(5, nome);
                        updateStmt.setString(6, presenca);
                        updateStmt.setInt(7, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // Parameter 4 is turno and 5 is grau_serie, following the insert's column
                        // list, the reverse of the select's order.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setInt(3, ano);
                        insertStmt.setString(4, turno);
                        insertStmt.setInt(5, grau_serie);
                        insertStmt.setInt(6, turma);
                        insertStmt.setInt(7, disciplina);
                        insertStmt.setString(8, etapa);
                        insertStmt.setInt(9, cod_professor);
                        
                        // Same blank-date rule as the select, so a later lookup of this line
                        // matches the stored NULL.
                        if (!(data_da_aula.equals("          ")) && !(data_da_aula.equals("null")) && !data_da_aula.isEmpty()) {
                            insertStmt.setString(10, data_da_aula);
                        } else {
                            insertStmt.setNull(10, Types.DATE); 
                        }
                                                                        
                        insertStmt.setString(11, hora_inicial);
                        insertStmt.setString(12, hora_final);
                        insertStmt.setInt(13, seq);
                        insertStmt.setInt(14, matricula);
                        insertStmt.setString(15, nome);
                        insertStmt.setString(16, presenca);                        
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // Counts updates and inserts together; with 250 valid lines and no repeated
                    // keys, the batches run at 118 and 236 and the final block sends 14.
                    count++;

                    if (count == batchsize) {
                        try {
                            // Separate tries let the insert batch run after a failed update batch;
                            // either failure keeps the file.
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
                        // Queued inserts are in the table now, so the repeated-key check starts
                        // over.
                        pendentes.clear();
                        logger.info("DiarioW(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Failures from the repeated-key flush or the select end here: the line is
                    // skipped, reading goes on and the file is kept.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Sends what is left since the last flush, at most 117 lines; the log line is written
            // only when the insert batch succeeds.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("DiarioW(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Catches failures opening the file or connection, preparing statements, reading and
            // closing; these also keep the file.
            logger.error("Erro durante a operação de salvarDiarioW: ", ex);
            falhou = true;
        } finally {
            // Only the last ResultSet can still be open here, since executing a statement again
            // closes its previous ResultSet under JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // This runs even after an error, but the file is kept when opening, reading or a
            // database step failed.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            // Totals count queued rows, including any whose batch later failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarDiarioW");
        }
    }

    /**
     * Deletes the row found by the same eleven-column key as salvarDiarioW. Lines need all sixteen
     * fields, with the same integer positions, even though only the key is used. A read or
     * database error is logged and keeps the file.
     */
    public void deletarDiarioW(String FILENAME) throws IOException {
        // Number of rows queued for delete, counted when the select finds a match.
        int excluido = 0;
        // Counts looked-up lines, not deletes, so the batch runs every 118 lines whether or not
        // they matched.
        int count = 0;
        int batchsize = 118;
        String linha;
        String[] campos = null;
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM diariow WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND disciplina=? AND etapa=? AND cod_professor=? AND seq=? AND data_da_aula<=>? AND hora_inicial=?"); PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM diariow WHERE id=?");) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // All sixteen fields are parsed as in the save, so a line the save rejects is
                    // skipped here too, although only the key is used.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    turno = campos[3];
                    grau_serie = Integer.parseInt(campos[4]);
                    turma = Integer.parseInt(campos[5]);
                    disciplina = Integer.parseInt(campos[6]);
                    etapa = campos[7];
                    cod_professor = Integer.parseInt(campos[8]);
                    data_da_aula = campos[9];
                    hora_inicial = campos[10];
                    hora_final = campos[11];
                    seq = Integer.parseInt(campos[12]);
                    matricula = Integer.parseInt(campos[13]);
                    nome = campos[14];
                    presenca = campos[15];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setString(4, turno);
                selectStmt.setInt(5, turma);
                selectStmt.setInt(6, disciplina);
                selectStmt.setString(7, etapa);
                selectStmt.setInt(8, cod_professor);
                selectStmt.setInt(9, seq);
                
                // Lines without a date bind NULL, which the null-safe comparison matches against
                // a row stored with a NULL date.
                if (!(data_da_aula.equals("          ")) && !(data_da_aula.equals("null")) && !data_da_aula.isEmpty()) {
                    selectStmt.setString(10, data_da_aula);
                } else {
                    selectStmt.setNull(10, Types.DATE); 
                }
                                
                selectStmt.setString(11, hora_inicial);
                ResultSet res = null;

                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // A key seen again before a flush queues the same id twice; the second
                        // delete finds no row.
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                    }

                    // With 300 looked-up lines and 10 matches, the batch runs at 118 and 236,
                    // perhaps with no deletes queued, and the last 64 lines reach the final block.
                    count++;

                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("DiarioW(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    // A failed select skips the line and keeps the file, but the loop continues.
                    falhou = true;
                }
            }

            // Without this block, deletes queued after the last full batch would be dropped.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("DiarioW(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteDiarioW: ", ex);
            falhou = true;
        } finally {
            // Try-with-resources has already closed the reader when this runs, so the file is no
            // longer held open by it.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            // Reports queued deletes, including any whose batch later failed.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteDiarioW");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em DiarioW.");
    }
}
