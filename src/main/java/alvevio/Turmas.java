/*
 * Synchronizes the turmas table with delimited text files read as ISO-8859-1, where each line
 * holds fields separated by "},{". salvarTurmas parses each line, looks the row up by five columns
 * (codigo_escola, ano, grau_serie, turno, turma), and then skips it if unchanged, queues an update
 * if changed, or queues an insert if absent. Both batches are flushed together at a fixed count
 * and once more at end of input. deletarTurma reads lines in the same format and deletes rows
 * matching the same five key columns. Each method deletes its input file only when its falhou flag
 * stays false, and both share the instance fields as scratch space for the current line.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Each public method opens and closes its own reader, connection and statements, so an instance
 * holds no open resource between calls. Implementing AutoCloseable only lets callers use
 * try-with-resources, and close adds a log line.
 */
public class Turmas implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Turmas.class);

    /**
     * Integer columns of the line being processed. They are overwritten field by field as each
     * line is parsed, so after a parse failure some hold the new line's values and the rest hold
     * the previous line's. The continue in the parse catch keeps such a mix from reaching the
     * statements.
     */
    private int recnum, codigo_escola, ano, grau_serie, turma, capacidade, matriculados, vagas, ultimo_da_turma, obedec_vag_matr, dimep_aln_acess,
            qtd_sala1, qtd_sala2, qtd_sala3, qtd_sala4, usa_agenda_edu;
    /**
     * Text columns of the line being processed, kept exactly as split from the line with no
     * trimming. The *_dig fields carry date text that is later sent either as SQL NULL or as the
     * raw string. Vetapa_D_fim_dig pairs with the vetapa_d_fim_dig column in both SQL statements.
     */
    private String turno, tipo_de_turma, sala_manha, sala_tarde, sala_noite, modalidade, forma_atend_eja, etapa, tipo_multi,
            tipo_corr_fluxo, tipo_unificada, curso, serie_ano, hora_inicial, minuto_inicial, hora_final, minuto_final,
            codigo_turma, etapa_1_ini_dig, etapa_1_fim_dig, etapa_2_ini_dig, etapa_2_fim_dig, etapa_3_ini_dig, etapa_3_fim_dig,
            etapa_4_ini_dig, etapa_4_fim_dig, etapa_5_ini_dig, etapa_5_fim_dig, etapa_6_ini_dig, etapa_6_fim_dig, etapa_7_ini_dig,
            etapa_7_fim_dig, etapa_8_ini_dig, etapa_8_fim_dig, etapa_A_ini_dig, etapa_A_fim_dig, etapa_B_ini_dig,
            etapa_B_fim_dig, etapa_C_ini_dig, etapa_C_fim_dig, etapa_D_ini_dig, Vetapa_D_fim_dig, etapa_R_ini_dig, etapa_R_fim_dig,
            texto, nome_da_turma, adicional1, adicional2, adicional3, dimep_interface, sala1, sala2, sala3, sala4;

    /**
     * Reads FILENAME line by line and brings the turmas table in line with it, batching updates
     * and inserts on one connection. The IOException in the signature is not thrown by the body,
     * because read and SQL errors are caught and logged. Problems are reported through the log and
     * by keeping the file, so a caller cannot tell from a normal return whether every line was
     * written.
     */
    public void salvarTurmas(String FILENAME) throws IOException {
        logger.info("Iniciando salvarTurmas");
        // atualizados and novos count statements queued, not rows confirmed, and are reduced after
        // a failed batch. count is the number of statements queued in both batches since the last
        // combined flush. batchsize is the value count must reach to trigger that flush.
        int atualizados = 0, novos = 0, count = 0, batchsize = 118;
        // Number of updates queued since the last combined flush. It is passed to
        // JdbcUtil.naoGravadas when the update batch fails, and the result is subtracted from
        // atualizados.
        int pendentesAtualizados = 0;
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so the per-line finally block can close it. It may still point
        // at an earlier line's ResultSet when the current line fails before its query runs.
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of inserts queued but not yet executed, built as
        // "codigo_escola,ano,grau_serie,turno,turma". Its size is the number of pending inserts
        // passed to JdbcUtil.naoGravadas, and a lookup in it decides when an early insert flush is
        // needed.
        Set<String> pendentes = new HashSet<>();

        // Resources open in the order reader, connection, select, update, insert, and close in
        // reverse order before either catch block runs. If the file cannot be opened, nothing else
        // opens and the FileNotFoundException reaches the IOException catch below. ISO-8859-1 maps
        // every byte to one character, so decoding never fails on unexpected bytes.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new java.io.FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT * FROM turmas WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE turmas SET recnum=?, codigo_escola=?, ano=?, grau_serie=?, turno=?, turma=?, tipo_de_turma=?, sala_manha=?, sala_tarde=?, sala_noite=?, capacidade=?, matriculados=?, vagas=?, ultimo_da_turma=?, modalidade=?, forma_atend_eja=?, etapa=?, tipo_multi=?, tipo_corr_fluxo=?, tipo_unificada=?, curso=?, serie_ano=?, hora_inicial=?, minuto_inicial=?, hora_final=?, minuto_final=?, codigo_turma=?, etapa_1_ini_dig=?, etapa_1_fim_dig=?, etapa_2_ini_dig=?, etapa_2_fim_dig=?, etapa_3_ini_dig=?, etapa_3_fim_dig=?, etapa_4_ini_dig=?, etapa_4_fim_dig=?, etapa_5_ini_dig=?, etapa_5_fim_dig=?, etapa_6_ini_dig=?, etapa_6_fim_dig=?, etapa_7_ini_dig=?, etapa_7_fim_dig=?, etapa_8_ini_dig=?, etapa_8_fim_dig=?, etapa_a_ini_dig=?, etapa_a_fim_dig=?, etapa_b_ini_dig=?, etapa_b_fim_dig=?, etapa_c_ini_dig=?, etapa_c_fim_dig=?, etapa_d_ini_dig=?, vetapa_d_fim_dig=?, etapa_r_ini_dig=?, etapa_r_fim_dig=?, texto=?, nome_da_turma=?, obedec_vag_matr=?, adicional1=?, adicional2=?, adicional3=?, dimep_interface=?, dimep_aln_acess=?, sala1=?, sala2=?, sala3=?, sala4=?, qtd_sala1=?, qtd_sala2=?, qtd_sala3=?, qtd_sala4=?, usa_agenda_edu=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO turmas (recnum, codigo_escola, ano, grau_serie, turno, turma, tipo_de_turma, sala_manha, sala_tarde, sala_noite, capacidade, matriculados, vagas, ultimo_da_turma, modalidade, forma_atend_eja, etapa, tipo_multi, tipo_corr_fluxo, tipo_unificada, curso, serie_ano, hora_inicial, minuto_inicial, hora_final, minuto_final, codigo_turma, etapa_1_ini_dig, etapa_1_fim_dig, etapa_2_ini_dig, etapa_2_fim_dig, etapa_3_ini_dig, etapa_3_fim_dig, etapa_4_ini_dig, etapa_4_fim_dig, etapa_5_ini_dig, etapa_5_fim_dig, etapa_6_ini_dig, etapa_6_fim_dig, etapa_7_ini_dig, etapa_7_fim_dig, etapa_8_ini_dig, etapa_8_fim_dig, etapa_a_ini_dig, etapa_a_fim_dig, etapa_b_ini_dig, etapa_b_fim_dig, etapa_c_ini_dig, etapa_c_fim_dig, etapa_d_ini_dig, vetapa_d_fim_dig, etapa_r_ini_dig, etapa_r_fim_dig, texto, nome_da_turma, obedec_vag_matr, adicional1, adicional2, adicional3, dimep_interface, dimep_aln_acess, sala1, sala2, sala3, sala4, qtd_sala1, qtd_sala2, qtd_sala3, qtd_sala4, usa_agenda_edu) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            // From here on, falhou becomes true again only through a caught SQL or read error.
            // Lines skipped for bad format never set it.
            falhou = false;

            // One pass per line. A line is either dropped for bad format, skipped as unchanged, or
            // queued as exactly one update or one insert.
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote treats "},{" as literal text rather than a regex. The limit -1
                    // keeps trailing empty fields, so "1},{2},{" splits into "1", "2" and "". An
                    // empty field therefore reaches the code as "" rather than being dropped, and
                    // a line that ends with the separator gains one extra element.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // Fields are read strictly by position, index 0 through 69, matching the 70
                    // columns of the INSERT. A line with fewer elements throws
                    // ArrayIndexOutOfBoundsException at the first missing index. Integer.parseInt
                    // accepts no surrounding spaces, so a numeric field such as " 5" throws
                    // NumberFormatException.
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    // turno is kept as raw text, including any padding, and is both a lookup key
                    // and part of the pending key. The same class written with different spacing
                    // is therefore treated as a different row.
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    tipo_de_turma = campos[i++];
                    sala_manha = campos[i++];
                    sala_tarde = campos[i++];
                    sala_noite = campos[i++];
                    capacidade = Integer.parseInt(campos[i++]);
                    matriculados = Integer.parseInt(campos[i++]);
                    vagas = Integer.parseInt(campos[i++]);
                    ultimo_da_turma = Integer.parseInt(campos[i++]);
                    modalidade = campos[i++];
                    forma_atend_eja = campos[i++];
                    etapa = campos[i++];
                    tipo_multi = campos[i++];
                    tipo_corr_fluxo = campos[i++];
                    tipo_unificada = campos[i++];
                    curso = campos[i++];
                    serie_ano = campos[i++];
                    hora_inicial = campos[i++];
                    minuto_inicial = campos[i++];
                    hora_final = campos[i++];
                    minuto_final = campos[i++];
                    codigo_turma = campos[i++];
                    // The 26 stage date fields from here to etapa_R_fim_dig are kept as text.
                    // Their blank forms are turned into SQL NULL only when the statements are
                    // bound.
                    etapa_1_ini_dig = campos[i++];
                    etapa_1_fim_dig = campos[i++];
                    etapa_2_ini_dig = campos[i++];
                    etapa_2_fim_dig = campos[i++];
                    etapa_3_ini_dig = campos[i++];
                    etapa_3_fim_dig = campos[i++];
                    etapa_4_ini_dig = campos[i++];
                    etapa_4_fim_dig = campos[i++];
                    etapa_5_ini_dig = campos[i++];
                    etapa_5_fim_dig = campos[i++];
                    etapa_6_ini_dig = campos[i++];
                    etapa_6_fim_dig = campos[i++];
                    etapa_7_ini_dig = campos[i++];
                    etapa_7_fim_dig = campos[i++];
                    etapa_8_ini_dig = campos[i++];
                    etapa_8_fim_dig = campos[i++];
                    etapa_A_ini_dig = campos[i++];
                    etapa_A_fim_dig = campos[i++];
                    etapa_B_ini_dig = campos[i++];
                    etapa_B_fim_dig = campos[i++];
                    etapa_C_ini_dig = campos[i++];
                    etapa_C_fim_dig = campos[i++];
                    etapa_D_ini_dig = campos[i++];
                    Vetapa_D_fim_dig = campos[i++];
                    etapa_R_ini_dig = campos[i++];
                    etapa_R_fim_dig = campos[i++];
                    texto = campos[i++];
                    nome_da_turma = campos[i++];
                    // obedec_vag_matr, dimep_aln_acess and the four qtd_sala counts are the only
                    // numeric fields after the long text run, so a blank value in any of them
                    // rejects the whole line.
                    obedec_vag_matr = Integer.parseInt(campos[i++]);
                    adicional1 = campos[i++];
                    adicional2 = campos[i++];
                    adicional3 = campos[i++];
                    dimep_interface = campos[i++];
                    dimep_aln_acess = Integer.parseInt(campos[i++]);
                    sala1 = campos[i++];
                    sala2 = campos[i++];
                    sala3 = campos[i++];
                    sala4 = campos[i++];
                    qtd_sala1 = Integer.parseInt(campos[i++]);
                    qtd_sala2 = Integer.parseInt(campos[i++]);
                    qtd_sala3 = Integer.parseInt(campos[i++]);
                    qtd_sala4 = Integer.parseInt(campos[i++]);
                    // Index 69 is the last field read. Any further elements, such as the empty one
                    // produced by a trailing separator, are ignored.
                    usa_agenda_edu = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Both arguments fill the two placeholders, so SLF4J prints the exception
                    // through its toString and no stack trace is logged. The continue bypasses the
                    // try/finally below, so no ResultSet is touched and count is unchanged.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // The lookup uses only the five key fields. recnum and the other columns take no
                // part in finding the row.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setString(4, turno);
                selectStmt.setInt(5, turma);

                try {
                    // Queued inserts are not seen by the lookup, so a key already queued for
                    // insert has them sent first.
                    if (pendentes.contains(codigo_escola + "," + ano + "," + grau_serie + "," + turno + "," + turma)) {
                        try {
                            // Only the insert batch is sent here. The update batch and count are
                            // left alone, so count keeps counting these already-sent inserts until
                            // the next combined flush.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // On failure, the number JdbcUtil.naoGravadas derives from the
                            // exception and the pending insert count is taken back off novos. If
                            // these inserts were not written, the following SELECT finds nothing
                            // and the current line is queued as a new insert.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // Cleared whether or not the flush succeeded, because the batch is spent
                        // either way and its keys no longer describe queued inserts.
                        pendentes.clear();
                    }
                    // Any SQLException from the query goes to the per-line catch, which drops this
                    // line and marks the run as failed.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Only the first matching row is used. If the key matches several rows,
                        // only the one returned first is compared and updated.
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        // The stored row is rebuilt as text from column 2 onward, with "},{"
                        // appended after every column, including the last. It equals the file line
                        // only if the table's column order after the first column matches the
                        // file's field order, with or without a separator after the line's last
                        // field. A SQL NULL is
                        // appended as the text "null". Any difference in how the driver renders a
                        // number or date from the file text counts as a change and causes an
                        // update.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // When the rebuilt row matches the line, nothing is queued. The
                        // continue still runs the finally block below, so the ResultSet is closed,
                        // but count is not increased.
                        if (!StringUtils.mesmaLinha(result.toString(), linha)) {
                            // Parameters are bound in the order of the UPDATE's SET list: the 70
                            // file values take positions 1 to 70, and the row id takes 71. Adding
                            // or moving a column means changing the SQL, the parse order and both
                            // binding blocks together.
                            int i = 1;
                            // Key columns are written back as well, with the same values that were
                            // used to find the row.
                            updateStmt.setInt(i++, recnum);
                            updateStmt.setInt(i++, codigo_escola);
                            updateStmt.setInt(i++, ano);
                            updateStmt.setInt(i++, grau_serie);
                            updateStmt.setString(i++, turno);
                            updateStmt.setInt(i++, turma);
                            updateStmt.setString(i++, tipo_de_turma);
                            updateStmt.setString(i++, sala_manha);
                            updateStmt.setString(i++, sala_tarde);
                            updateStmt.setString(i++, sala_noite);
                            updateStmt.setInt(i++, capacidade);
                            updateStmt.setInt(i++, matriculados);
                            updateStmt.setInt(i++, vagas);
                            updateStmt.setInt(i++, ultimo_da_turma);
                            updateStmt.setString(i++, modalidade);
                            updateStmt.setString(i++, forma_atend_eja);
                            updateStmt.setString(i++, etapa);
                            updateStmt.setString(i++, tipo_multi);
                            updateStmt.setString(i++, tipo_corr_fluxo);
                            updateStmt.setString(i++, tipo_unificada);
                            updateStmt.setString(i++, curso);
                            updateStmt.setString(i++, serie_ano);
                            updateStmt.setString(i++, hora_inicial);
                            updateStmt.setString(i++, minuto_inicial);
                            updateStmt.setString(i++, hora_final);
                            updateStmt.setString(i++, minuto_final);
                            updateStmt.setString(i++, codigo_turma);
                            // A date field counts as blank only if it is exactly ten spaces, the
                            // literal text "null", or empty. Blank values are bound as SQL NULL of
                            // type DATE. Anything else is sent as a string for the database to
                            // convert, so nine spaces or a padded date reach the database
                            // unchanged. Values from split are never null, so the equals calls
                            // cannot throw.
                            if (etapa_1_ini_dig.equals("          ") || etapa_1_ini_dig.equals("null") || etapa_1_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_1_ini_dig);
                            }
                            if (etapa_1_fim_dig.equals("          ") || etapa_1_fim_dig.equals("null") || etapa_1_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_1_fim_dig);
                            }
                            if (etapa_2_ini_dig.equals("          ") || etapa_2_ini_dig.equals("null") || etapa_2_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_2_ini_dig);
                            }
                            if (etapa_2_fim_dig.equals("          ") || etapa_2_fim_dig.equals("null") || etapa_2_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_2_fim_dig);
                            }
                            if (etapa_3_ini_dig.equals("          ") || etapa_3_ini_dig.equals("null") || etapa_3_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_3_ini_dig);
                            }
                            if (etapa_3_fim_dig.equals("          ") || etapa_3_fim_dig.equals("null") || etapa_3_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_3_fim_dig);
                            }
                            if (etapa_4_ini_dig.equals("          ") || etapa_4_ini_dig.equals("null") || etapa_4_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_4_ini_dig);
                            }
                            if (etapa_4_fim_dig.equals("          ") || etapa_4_fim_dig.equals("null") || etapa_4_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_4_fim_dig);
                            }
                            if (etapa_5_ini_dig.equals("          ") || etapa_5_ini_dig.equals("null") || etapa_5_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_5_ini_dig);
                            }
                            if (etapa_5_fim_dig.equals("          ") || etapa_5_fim_dig.equals("null") || etapa_5_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_5_fim_dig);
                            }
                            if (etapa_6_ini_dig.equals("          ") || etapa_6_ini_dig.equals("null") || etapa_6_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_6_ini_dig);
                            }
                            if (etapa_6_fim_dig.equals("          ") || etapa_6_fim_dig.equals("null") || etapa_6_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_6_fim_dig);
                            }
                            if (etapa_7_ini_dig.equals("          ") || etapa_7_ini_dig.equals("null") || etapa_7_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_7_ini_dig);
                            }
                            if (etapa_7_fim_dig.equals("          ") || etapa_7_fim_dig.equals("null") || etapa_7_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_7_fim_dig);
                            }
                            if (etapa_8_ini_dig.equals("          ") || etapa_8_ini_dig.equals("null") || etapa_8_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_8_ini_dig);
                            }
                            if (etapa_8_fim_dig.equals("          ") || etapa_8_fim_dig.equals("null") || etapa_8_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_8_fim_dig);
                            }
                            if (etapa_A_ini_dig.equals("          ") || etapa_A_ini_dig.equals("null") || etapa_A_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_A_ini_dig);
                            }
                            if (etapa_A_fim_dig.equals("          ") || etapa_A_fim_dig.equals("null") || etapa_A_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_A_fim_dig);
                            }
                            if (etapa_B_ini_dig.equals("          ") || etapa_B_ini_dig.equals("null") || etapa_B_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_B_ini_dig);
                            }
                            if (etapa_B_fim_dig.equals("          ") || etapa_B_fim_dig.equals("null") || etapa_B_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_B_fim_dig);
                            }
                            if (etapa_C_ini_dig.equals("          ") || etapa_C_ini_dig.equals("null") || etapa_C_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_C_ini_dig);
                            }
                            if (etapa_C_fim_dig.equals("          ") || etapa_C_fim_dig.equals("null") || etapa_C_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_C_fim_dig);
                            }
                            if (etapa_D_ini_dig.equals("          ") || etapa_D_ini_dig.equals("null") || etapa_D_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_D_ini_dig);
                            }
                            // Same blank-date rule. This field feeds the vetapa_d_fim_dig column,
                            // so its name must stay aligned with that column in both SQL
                            // statements.
                            if (Vetapa_D_fim_dig.equals("          ") || Vetapa_D_fim_dig.equals("null") || Vetapa_D_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, Vetapa_D_fim_dig);
                            }
                            if (etapa_R_ini_dig.equals("          ") || etapa_R_ini_dig.equals("null") || etapa_R_ini_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_R_ini_dig);
                            }
                            if (etapa_R_fim_dig.equals("          ") || etapa_R_fim_dig.equals("null") || etapa_R_fim_dig.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(i++, etapa_R_fim_dig);
                            }
                            // The remaining text and numeric fields are bound as parsed, with no
                            // blank handling. An empty text field is stored as an empty string,
                            // not NULL.
                            updateStmt.setString(i++, texto);
                            updateStmt.setString(i++, nome_da_turma);
                            updateStmt.setInt(i++, obedec_vag_matr);
                            updateStmt.setString(i++, adicional1);
                            updateStmt.setString(i++, adicional2);
                            updateStmt.setString(i++, adicional3);
                            updateStmt.setString(i++, dimep_interface);
                            updateStmt.setInt(i++, dimep_aln_acess);
                            updateStmt.setString(i++, sala1);
                            updateStmt.setString(i++, sala2);
                            updateStmt.setString(i++, sala3);
                            updateStmt.setString(i++, sala4);
                            updateStmt.setInt(i++, qtd_sala1);
                            updateStmt.setInt(i++, qtd_sala2);
                            updateStmt.setInt(i++, qtd_sala3);
                            updateStmt.setInt(i++, qtd_sala4);
                            updateStmt.setInt(i++, usa_agenda_edu);
                            // Column 1 of the SELECT * row, which the text rebuild skips, becomes
                            // the WHERE id value. The update therefore targets the row that was
                            // compared, relying on that column being the table's id.
                            updateStmt.setInt(i++, res.getInt(1)); // ID atual
                            // The update is only queued here. atualizados and pendentesAtualizados
                            // rise now and are corrected only if the batch later fails.
                            updateStmt.addBatch();
                            atualizados++;
                            pendentesAtualizados++;
                        } else {
                            // Registro inalterado: não entra no lote
                            continue;
                        }
                    } else {
                        // No row has this key, so the full line is queued as a new row. i restarts
                        // at 1, and the 70 positions follow the INSERT column list in the same
                        // order as the update's first 70.
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setString(i++, turno);
                        insertStmt.setInt(i++, turma);
                        insertStmt.setString(i++, tipo_de_turma);
                        insertStmt.setString(i++, sala_manha);
                        insertStmt.setString(i++, sala_tarde);
                        insertStmt.setString(i++, sala_noite);
                        insertStmt.setInt(i++, capacidade);
                        insertStmt.setInt(i++, matriculados);
                        insertStmt.setInt(i++, vagas);
                        insertStmt.setInt(i++, ultimo_da_turma);
                        insertStmt.setString(i++, modalidade);
                        insertStmt.setString(i++, forma_atend_eja);
                        insertStmt.setString(i++, etapa);
                        insertStmt.setString(i++, tipo_multi);
                        insertStmt.setString(i++, tipo_corr_fluxo);
                        insertStmt.setString(i++, tipo_unificada);
                        insertStmt.setString(i++, curso);
                        insertStmt.setString(i++, serie_ano);
                        insertStmt.setString(i++, hora_inicial);
                        insertStmt.setString(i++, minuto_inicial);
                        insertStmt.setString(i++, hora_final);
                        insertStmt.setString(i++, minuto_final);
                        insertStmt.setString(i++, codigo_turma);
                        // Same blank-date rule as in the update path: exactly ten spaces, "null"
                        // or empty becomes a DATE-typed NULL, and any other text is passed
                        // through.
                        if (etapa_1_ini_dig.equals("          ") || etapa_1_ini_dig.equals("null") || etapa_1_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_1_ini_dig);
                        }
                        if (etapa_1_fim_dig.equals("          ") || etapa_1_fim_dig.equals("null") || etapa_1_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_1_fim_dig);
                        }
                        if (etapa_2_ini_dig.equals("          ") || etapa_2_ini_dig.equals("null") || etapa_2_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_2_ini_dig);
                        }
                        if (etapa_2_fim_dig.equals("          ") || etapa_2_fim_dig.equals("null") || etapa_2_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_2_fim_dig);
                        }
                        if (etapa_3_ini_dig.equals("          ") || etapa_3_ini_dig.equals("null") || etapa_3_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_3_ini_dig);
                        }
                        if (etapa_3_fim_dig.equals("          ") || etapa_3_fim_dig.equals("null") || etapa_3_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_3_fim_dig);
                        }
                        if (etapa_4_ini_dig.equals("          ") || etapa_4_ini_dig.equals("null") || etapa_4_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_4_ini_dig);
                        }
                        if (etapa_4_fim_dig.equals("          ") || etapa_4_fim_dig.equals("null") || etapa_4_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_4_fim_dig);
                        }
                        if (etapa_5_ini_dig.equals("          ") || etapa_5_ini_dig.equals("null") || etapa_5_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_5_ini_dig);
                        }
                        if (etapa_5_fim_dig.equals("          ") || etapa_5_fim_dig.equals("null") || etapa_5_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_5_fim_dig);
                        }
                        if (etapa_6_ini_dig.equals("          ") || etapa_6_ini_dig.equals("null") || etapa_6_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_6_ini_dig);
                        }
                        if (etapa_6_fim_dig.equals("          ") || etapa_6_fim_dig.equals("null") || etapa_6_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_6_fim_dig);
                        }
                        if (etapa_7_ini_dig.equals("          ") || etapa_7_ini_dig.equals("null") || etapa_7_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_7_ini_dig);
                        }
                        if (etapa_7_fim_dig.equals("          ") || etapa_7_fim_dig.equals("null") || etapa_7_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_7_fim_dig);
                        }
                        if (etapa_8_ini_dig.equals("          ") || etapa_8_ini_dig.equals("null") || etapa_8_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_8_ini_dig);
                        }
                        if (etapa_8_fim_dig.equals("          ") || etapa_8_fim_dig.equals("null") || etapa_8_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_8_fim_dig);
                        }
                        if (etapa_A_ini_dig.equals("          ") || etapa_A_ini_dig.equals("null") || etapa_A_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_A_ini_dig);
                        }
                        if (etapa_A_fim_dig.equals("          ") || etapa_A_fim_dig.equals("null") || etapa_A_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_A_fim_dig);
                        }
                        if (etapa_B_ini_dig.equals("          ") || etapa_B_ini_dig.equals("null") || etapa_B_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_B_ini_dig);
                        }
                        if (etapa_B_fim_dig.equals("          ") || etapa_B_fim_dig.equals("null") || etapa_B_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_B_fim_dig);
                        }
                        if (etapa_C_ini_dig.equals("          ") || etapa_C_ini_dig.equals("null") || etapa_C_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_C_ini_dig);
                        }
                        if (etapa_C_fim_dig.equals("          ") || etapa_C_fim_dig.equals("null") || etapa_C_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_C_fim_dig);
                        }
                        if (etapa_D_ini_dig.equals("          ") || etapa_D_ini_dig.equals("null") || etapa_D_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_D_ini_dig);
                        }
                        if (Vetapa_D_fim_dig.equals("          ") || Vetapa_D_fim_dig.equals("null") || Vetapa_D_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, Vetapa_D_fim_dig);
                        }
                        if (etapa_R_ini_dig.equals("          ") || etapa_R_ini_dig.equals("null") || etapa_R_ini_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_R_ini_dig);
                        }
                        if (etapa_R_fim_dig.equals("          ") || etapa_R_fim_dig.equals("null") || etapa_R_fim_dig.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, etapa_R_fim_dig);
                        }
                        insertStmt.setString(i++, texto);
                        insertStmt.setString(i++, nome_da_turma);
                        insertStmt.setInt(i++, obedec_vag_matr);
                        insertStmt.setString(i++, adicional1);
                        insertStmt.setString(i++, adicional2);
                        insertStmt.setString(i++, adicional3);
                        insertStmt.setString(i++, dimep_interface);
                        insertStmt.setInt(i++, dimep_aln_acess);
                        insertStmt.setString(i++, sala1);
                        insertStmt.setString(i++, sala2);
                        insertStmt.setString(i++, sala3);
                        insertStmt.setString(i++, sala4);
                        insertStmt.setInt(i++, qtd_sala1);
                        insertStmt.setInt(i++, qtd_sala2);
                        insertStmt.setInt(i++, qtd_sala3);
                        insertStmt.setInt(i++, qtd_sala4);
                        insertStmt.setInt(i++, usa_agenda_edu);
                        // Once queued, the row is invisible to later SELECTs until the insert
                        // batch runs. The key is recorded next so that a repeat of this key
                        // triggers that run first.
                        insertStmt.addBatch();
                        // Built the same way as the lookup at the top of the try, so both sides
                        // produce identical strings for the same five values.
                        pendentes.add(codigo_escola + "," + ano + "," + grau_serie + "," + turno + "," + turma);
                        novos++;
                    }

                    // Reached only for lines that queued an update or an insert. Unchanged lines
                    // leave through the continue, and parse failures never enter this try.
                    count++;
                    // count covers rows queued in both batches together, so the flush happens when
                    // the combined total reaches 118. Updates are executed before inserts, and the
                    // insert batch runs even if the update batch throws.
                    if (count == batchsize) {
                        try {
                            // Each batch has its own try, so a failure in the update batch still
                            // lets the insert batch run, and the reverse.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // pendentesAtualizados is the number of updates in this batch, and the
                            // subtraction keeps atualizados near the count actually written.
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged and keeps the file. Processing continues
                            // and count is reset, so the next batch starts fresh. Rows it did not
                            // write are taken back off atualizados and novos.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // All per-batch state is reset even after a failure, so rows from a failed
                        // batch are not retried in this run. They are reflected only in the
                        // reduced counters and in falhou keeping the file.
                        pendentesAtualizados = 0;
                        count = 0;
                        pendentes.clear();
                        logger.info("Turmas(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Catches SQL errors from binding, querying or queuing this line, and from the
                    // early insert flush path. The line is lost for this run, falhou keeps the
                    // file, and the loop moves on to the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Runs for every line that reaches the database part, including the
                    // unchanged-row continue. When res still holds an earlier line's ResultSet,
                    // closing it again is a no-op under JDBC.
                    if (res != null) {
                        try {
                            res.close(); // Fechar o ResultSet
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executar qualquer batch restante
            if (count > 0) {
                try {

                    // Sends whatever is left after the last full batch, with the update batch
                    // first as in the loop. When count is 0, both batches are empty and nothing is
                    // sent.
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();

                    // The progress line is logged only when the final insert batch succeeds. The
                    // totals in the finally block are logged either way.
                    logger.info("Turmas(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Catches a missing or unreadable file, readLine failures, and SQL errors from
            // getConnection, prepareStatement or closing the resources. By the time this runs,
            // every resource opened so far has already been closed.
            logger.error("Erro durante a operação de salvarTurmas: ", ex);
            falhou = true;
        } finally {
            // The input file is kept after read and SQL errors, so a failed run can be repeated
            // from the same file. Lines skipped for parse errors do not keep it. A failed delete is
            // silent.
            File fileTxt = new File(FILENAME);
            // falhou stays false only if the resources opened, no batch, query or read failed, and
            // no uncaught exception left the try. File.delete returns false instead of throwing,
            // so a delete that fails leaves the file without any log line.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // These totals are the queued counts minus any reported as not written. They are
            // logged even after an early failure, when both may still be 0.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarTurmas");
        }
    }

    /**
     * Reads FILENAME in the same "},{" format and deletes the turmas rows whose five key columns
     * match each line. A line whose key is not found is silently ignored, and the file is deleted
     * afterwards only if no connection, read or SQL error occurred.
     */
    public void deletarTurma(String FILENAME) throws IOException {
        logger.info("Iniciando deletarTurma");
        int excluido = 0;
        String[] campos = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Unlike salvarTurmas, this outer try has no catch. If the file cannot be opened, the
        // IOException propagates to the caller after the finally block runs with falhou still
        // true.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // The SELECT only tests whether a matching row exists before the delete runs. The
                // RecNum value it returns is not read.
                PreparedStatement stm = connection.prepareStatement("SELECT RecNum FROM turmas WHERE codigo_escola=? AND ano =? AND grau_serie=? AND turno=? AND turma=?");
                // Set only after the connection and statement exist. A getConnection or
                // prepareStatement failure goes to the inner catch and leaves falhou true.
                falhou = false;
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // A malformed line is logged and skipped, as in salvarTurmas.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        // Only the first six fields are parsed, so a full salvarTurmas line works
                        // as well as a short one. recnum must still be a valid integer or the line
                        // is skipped, even though it takes no part in the lookup or the delete.
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        grau_serie = Integer.parseInt(campos[3]);
                        turno = campos[4];
                        turma = Integer.parseInt(campos[5]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    // Binds the same five key columns in the same order as the lookup in
                    // salvarTurmas. A row is found only if turno matches exactly, padding
                    // included.
                    stm.setInt(1, codigo_escola);
                    stm.setInt(2, ano);
                    stm.setInt(3, grau_serie);
                    stm.setString(4, turno);
                    stm.setInt(5, turma);
                    // An SQLException here is not inside the delete's try, so it ends the loop
                    // through the inner catch and the remaining lines are not processed.
                    ResultSet res = stm.executeQuery();
                    if (res.next()) {
                        // The DELETE repeats the lookup's WHERE clause, so it removes every row
                        // with this key, not just the first one the SELECT returned.
                        String queryDelete = "DELETE FROM turmas WHERE codigo_escola=? AND ano =? AND grau_serie=? AND turno=? AND turma=?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setInt(1, codigo_escola);
                            pstmt.setInt(2, ano);
                            pstmt.setInt(3, grau_serie);
                            pstmt.setString(4, turno);
                            pstmt.setInt(5, turma);
                            // The affected-row count returned here is not used. excluido grows by
                            // one per line that found a match, even if that line's delete removed
                            // several rows.
                            pstmt.executeUpdate();
                            excluido++;
                            logger.info("Turma excluída: {}", excluido);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed delete is logged and marks the run as failed so the file is
                            // kept, but the loop continues with the next line.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (IOException | SQLException ex) {
                // An SQLException outside the inner delete block, or a read IOException, ends
                // processing of the remaining lines. The file is then kept by the finally block.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        } finally {
            // As in salvarTurmas, the input file is kept after a connection, read or SQL error.
            File fileTxt = new File(FILENAME);
            // The file is removed only when falhou is still false; a failed File.delete is silent.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // The total counts lines whose delete succeeded, and it is logged even when processing
            // stopped early.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarTurma");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Turmas.");
    }
}
