/*
 * Loads ocoralun rows from a text file whose fields are separated by "},{", and deletes the rows
 * listed in another such file. salvarOcoralun parses each line, looks the row up by its natural
 * key, and queues it on an update batch or an insert batch. Both batches are flushed every
 * BATCH_SIZE counted lines and once more at the end. A set of keys already queued for insert
 * forces an early insert flush, so a key repeated in one file is found by the later lookup.
 * deletarOcoralun deletes by recnum, one line at a time. Each method opens its own reader and
 * pooled connection, and deletes the input file only when no failure was flagged.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * Keeps no state between calls, because each method opens and closes its own reader, connection
 * and statements.
 */
public class OcorAlun implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(OcorAlun.class);
    /**
     * Only lines that are queued as an update or an insert advance the counter, so with unchanged
     * lines skipped a flush can come after more than 118 input lines.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Each line holds 23 fields. A row is matched on matricula, cod_ocorrencia, data and hora. An
     * identical row is skipped, a different one is updated by its id, and a missing one is
     * inserted. IOException and SQLException are logged, not rethrown, and the file is kept after
     * a read or database failure.
     */
    public void salvarOcoralun(String FILENAME) throws IOException {
        logger.info("Iniciando salvarOcoralun");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys in the form matricula|cod_ocorrencia|data|hora of rows queued on insertStmt since
        // that batch was last executed.
        Set<String> pendentes = new HashSet<>();

        String linha;
        String[] campos;
        // Declared outside the try so the finally block can close the last lookup's result set.
        ResultSet res = null;

        // try-with-resources closes these in reverse order: the statements first, then the
        // connection, and the reader last. A missing file throws FileNotFoundException, which is
        // caught below as an IOException while falhou is still true.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT * FROM ocoralun WHERE matricula=? AND cod_ocorrencia=? AND data<=>? AND hora=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE ocoralun SET " +
                                "recnum=?, codigo_usuario=?, setor_usuario=?, status=?, data_Inicial=?, hora_Inicial=?, "
                                +
                                "data_Final=?,hora_Final=?, data_Retorno=?, retornou=?, texto=?, perm_internet=?, perm_outr_Setor=?, "
                                +
                                "codig_professor=?, aluno_leu=?, pai_leu=?, mae_leu=?, responsavel_leu=?, cpf_responsavel=?  WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO ocoralun (recnum, matricula, cod_ocorrencia, data, hora, codigo_usuario, setor_usuario, " +
                                "status, data_Inicial, hora_Inicial, data_Final, hora_Final, data_Retorno, retornou, " +
                                "texto, perm_internet, perm_outr_Setor, codig_professor, aluno_leu, pai_leu, mae_leu, responsavel_leu, cpf_responsavel) "
                                +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )")) {
            // Reached only after every resource opened. From here on, each failure path has to set
            // falhou itself.
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                // Declared inside the loop so each line starts with fresh values. The catch below
                // continues the loop, so no field is read unassigned.
                int recnum, matricula, cod_ocorrencia, codigo_usuario, codig_professor;
                String data, hora, setor_usuario, status, data_Inicial, hora_Inicial, data_Final, hora_Final,
                        data_Retorno, retornou, texto, perm_internet, perm_outr_Setor, aluno_leu, pai_leu, mae_leu,
                        responsavel_leu,
                        cpf_responsavel;
                try {
                    // The -1 limit keeps trailing empty fields. A line with fewer than 23 fields
                    // fails when a missing index is read: "1},{2" splits into two fields, so
                    // campos[2] throws and the line is skipped. Fields after the 23rd are not
                    // parsed.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    cod_ocorrencia = Integer.parseInt(campos[2]);
                    data = campos[3];
                    hora = campos[4];
                    codigo_usuario = Integer.parseInt(campos[5]);
                    setor_usuario = campos[6];
                    status = campos[7];
                    data_Inicial = campos[8];
                    hora_Inicial = campos[9];
                    data_Final = campos[10];
                    hora_Final = campos[11];
                    data_Retorno = campos[12];
                    retornou = campos[13];
                    // Each literal "/r/n" in the text becomes a CR LF pair, so "a/r/nb" is stored
                    // as a, CR, LF, b. The pattern has no regex metacharacters and matches as
                    // plain text.
                    texto = campos[14].replaceAll("/r/n", "\r\n");
                    perm_internet = campos[15];
                    perm_outr_Setor = campos[16];
                    codig_professor = Integer.parseInt(campos[17]);
                    aluno_leu = campos[18];
                    pai_leu = campos[19];
                    mae_leu = campos[20];
                    responsavel_leu = campos[21];
                    cpf_responsavel = campos[22];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // A blank data is bound as NULL, as on insert, and <=> matches it.
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, cod_ocorrencia);
                selectStmt.setString(3, data.equals("          ") || data.equals("null") || data.isEmpty() ? null : data);
                selectStmt.setString(4, hora);
                // The key uses the same rule as the lookup: a blank, empty or "null" data all
                // become "null". For example, matricula 5, cod_ocorrencia 3, blank data and hora
                // 10:00 give "5|3|null|10:00".
                String chave = matricula + "|" + cod_ocorrencia + "|" + (data.equals("          ") || data.isEmpty() ? "null" : data) + "|" + hora;

                try {
                    // A key already queued for insert is flushed first, so the lookup sees it.
                    if (pendentes.contains(chave)) {
                        try {
                            // The keys are cleared and novos is not reduced even when this flush
                            // fails.
                            insertStmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error("Erro ao salvar: ", e);
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    // Re-executing selectStmt closes the previous line's result set under JDBC
                    // rules, so only the last one remains open for the finally block.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Rebuilds the stored row as file text from column 2 onward, each value
                        // followed by "},{". A NULL column is appended as "null", so it matches a
                        // file field written as "null" but not a blank one. The comparison depends
                        // on the table's columns after the first one being in the file's field
                        // order.
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // Only a byte-for-byte match with the rebuilt text, with or without a
                        // separator after the line's last field, counts as unchanged.
                        // Skipped lines do not advance count.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            // Nenhuma alteração, pular
                            continue;
                        } else {
                            // Only non-key columns are rebound. The row was found by matricula,
                            // cod_ocorrencia, data and hora, so these are left as they are.
                            updateStmt.setInt(1, recnum);
                            updateStmt.setInt(2, codigo_usuario);
                            updateStmt.setString(3, setor_usuario);
                            updateStmt.setString(4, status);
                            // For each date field, ten spaces, an empty string or "null" become
                            // SQL NULL of type DATE. Any other text is sent as a string for the
                            // database to convert.
                            if (data_Inicial.equals("          ") || data_Inicial.equals("null")
                                    || data_Inicial.isEmpty()) {
                                updateStmt.setNull(5, Types.DATE);
                            } else {
                                updateStmt.setString(5, data_Inicial);
                            }
                            updateStmt.setString(6, hora_Inicial);
                            if (data_Final.equals("          ") || data_Final.equals("null") || data_Final.isEmpty()) {
                                updateStmt.setNull(7, Types.DATE);
                            } else {
                                updateStmt.setString(7, data_Final);
                            }
                            updateStmt.setString(8, hora_Final);
                            if (data_Retorno.equals("          ") || data_Retorno.equals("null")
                                    || data_Retorno.isEmpty()) {
                                updateStmt.setNull(9, Types.DATE);
                            } else {
                                updateStmt.setString(9, data_Retorno);
                            }
                            updateStmt.setString(10, retornou);
                            updateStmt.setString(11, texto);
                            updateStmt.setString(12, perm_internet);
                            updateStmt.setString(13, perm_outr_Setor);
                            updateStmt.setInt(14, codig_professor);
                            if (aluno_leu.equals("          ") || aluno_leu.equals("null") || aluno_leu.isEmpty()) {
                                updateStmt.setNull(15, Types.DATE);
                            } else {
                                updateStmt.setString(15, aluno_leu);
                            }
                            if (pai_leu.equals("          ") || pai_leu.equals("null") || pai_leu.isEmpty()) {
                                updateStmt.setNull(16, Types.DATE);
                            } else {
                                updateStmt.setString(16, pai_leu);
                            }
                            if (mae_leu.equals("          ") || mae_leu.equals("null") || mae_leu.isEmpty()) {
                                updateStmt.setNull(17, Types.DATE);
                            } else {
                                updateStmt.setString(17, mae_leu);
                            }
                            if (responsavel_leu.equals("          ") || responsavel_leu.equals("null")
                                    || responsavel_leu.isEmpty()) {
                                updateStmt.setNull(18, Types.DATE);
                            } else {
                                updateStmt.setString(18, responsavel_leu);
                            }
                            updateStmt.setString(19, cpf_responsavel);
                            // Column 1 of the found row is used as the id that the update targets.
                            updateStmt.setInt(20, res.getInt(1));

                            updateStmt.addBatch();
                            // Counted when queued, not when written.
                            atualizados++;
                        }
                    } else {
                        // Binds all 23 fields in file order. The date fields, data included,
                        // follow the same rule: blank, empty or "null" become NULL.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, cod_ocorrencia);
                        if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
                            insertStmt.setNull(4, Types.DATE);
                        } else {
                            insertStmt.setString(4, data);
                        }
                        insertStmt.setString(5, hora);
                        insertStmt.setInt(6, codigo_usuario);
                        insertStmt.setString(7, setor_usuario);
                        insertStmt.setString(8, status);
                        if (data_Inicial.equals("          ") || data_Inicial.equals("null") || data_Inicial.isEmpty()) {
                            insertStmt.setNull(9, Types.DATE);
                        } else {
                            insertStmt.setString(9, data_Inicial);
                        }
                        insertStmt.setString(10, hora_Inicial);
                        if (data_Final.equals("          ") || data_Final.equals("null") || data_Final.isEmpty()) {
                            insertStmt.setNull(11, Types.DATE);
                        } else {
                            insertStmt.setString(11, data_Final);
                        }
                        insertStmt.setString(12, hora_Final);
                        if (data_Retorno.equals("          ") || data_Retorno.equals("null") || data_Retorno.isEmpty()) {
                            insertStmt.setNull(13, Types.DATE);
                        } else {
                            insertStmt.setString(13, data_Retorno);
                        }
                        insertStmt.setString(14, retornou);
                        insertStmt.setString(15, texto);
                        insertStmt.setString(16, perm_internet);
                        insertStmt.setString(17, perm_outr_Setor);
                        insertStmt.setInt(18, codig_professor);
                        if (aluno_leu.equals("          ") || aluno_leu.equals("null") || aluno_leu.isEmpty()) {
                            insertStmt.setNull(19, Types.DATE);
                        } else {
                            insertStmt.setString(19, aluno_leu);
                        }
                        if (pai_leu.equals("          ") || pai_leu.equals("null") || pai_leu.isEmpty()) {
                            insertStmt.setNull(20, Types.DATE);
                        } else {
                            insertStmt.setString(20, pai_leu);
                        }
                        if (mae_leu.equals("          ") || mae_leu.equals("null") || mae_leu.isEmpty()) {
                            insertStmt.setNull(21, Types.DATE);
                        } else {
                            insertStmt.setString(21, mae_leu);
                        }
                        if (responsavel_leu.equals("          ") || responsavel_leu.equals("null")
                                || responsavel_leu.isEmpty()) {
                            insertStmt.setNull(22, Types.DATE);
                        } else {
                            insertStmt.setString(22, responsavel_leu);
                        }
                        insertStmt.setString(23, cpf_responsavel);

                        insertStmt.addBatch();
                        // Recording the key makes a later line with the same key flush this batch
                        // before its lookup. That line then updates the row just inserted instead
                        // of queuing a second insert.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Updates are sent before inserts on every flush. The log shows the running
                    // total of both kinds. count is reset first, so a failed flush does not stop
                    // the later ones.
                    if (++count == BATCH_SIZE) {
                        count = 0;
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error("Erro ao salvar: ", e);
                            falhou = true;
                        }
                        // If this insert flush fails, control goes to the catch at the end of this
                        // line's block, which skips clearing pendentes and the progress log.
                        insertStmt.executeBatch();
                        pendentes.clear();
                        logger.info("OcorAlun(s): {}", atualizados + novos);
                    }
                } catch (SQLException e) {
                    // A failing lookup or flush is logged, the loop continues with the next line
                    // and the file is kept. The counters already include rows that were in a
                    // failed batch.
                    logger.error("Erro ao salvar: ", e);
                    falhou = true;
                }
            }

            // Flushes the remainder when the line count is not a multiple of BATCH_SIZE. A failed
            // update batch does not stop the inserts. An insert error goes to the outer catch.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException e) {
                    logger.error("Erro ao salvar: ", e);
                    falhou = true;
                }
                // An exception here skips the progress log and goes to the outer catch, which
                // keeps the file.
                insertStmt.executeBatch();
                logger.info("OcorAlun(s): {}", atualizados + novos);
            }
        } catch (IOException | SQLException ex) {
            // Also reached when opening the file or connection, preparing a statement or reading a
            // line fails.
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // Only the result set of the last lookup is still referenced here.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    logger.error("Erro ao fechar res: ", e);
                }
            }
            // Runs after the reader has been closed by try-with-resources. The file is kept when
            // loading failed.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // These totals are logged even when loading never started, and in that case both are
            // 0.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarOcoralun");
        }
    }

    /**
     * Only the first field, recnum, is read. Every row with that recnum is deleted. A line with a
     * non-numeric first field, including an empty line, is logged and skipped. After a database
     * error the file is kept.
     */
    public void deletarOcoralun(String FILENAME) throws IOException {
        logger.info("Iniciando deletarOcoralun");
        int atualizados = 0;
        // Starts false because the failures that happen before the loop are not caught here. An
        // IOException from opening or reading the file propagates to the caller and skips the file
        // deletion below.
        boolean falhou = false;

        String linha;
        String[] campos;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // One plain Statement serves every lookup. Its SQL is built from a parsed int, so
                // only an optional minus sign and digits reach the query text.
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int recnum;
                    try {
                        recnum = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    String cmd = "SELECT recnum FROM ocoralun WHERE recnum=" + recnum;
                    System.out.println(cmd);
                    // A SQLException from this lookup is not caught for the line alone. It leaves
                    // the loop, reaches the catch below and stops processing the remaining lines.
                    ResultSet res = stm.executeQuery(cmd);
                    // Prints the result set object's toString, not its contents.
                    System.out.println("Entrou:" + res);
                    if (res.next()) {
                        // The delete removes every row with this recnum, but atualizados rises by
                        // one per statement, not per row.
                        String queryDelete = "DELETE FROM ocoralun WHERE recnum=" + recnum;
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("Aluno(a) excluído(a): {}", atualizados);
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
                falhou = true;
            }
        }

        // This point is reached only if the file could be opened. After an SQL error the file is
        // kept.
        File fileTxt = new File(FILENAME);

        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        // The count is the number of successful delete statements, one for each recnum that was
        // found.
        logger.info("{} Registro excluído", atualizados);
        logger.info("Finalizando deletarOcoralun");
    }

    /**
     * No resources are held, so closing only writes a log line.
     */
    @Override
    public void close() {
        // Recursos gerenciados pelo try-with-resources não precisam de fechamento
        // manual
        logger.info("Recursos liberados em OcorAlun.");
    }
}
