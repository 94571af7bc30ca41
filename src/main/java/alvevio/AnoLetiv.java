/*
 * Loads school-year records from a text file into the anoletiv table, and deletes the rows that a
 * file of the same format lists. Each line holds fields separated by "},{". salvarAnoLetiv parses
 * a line into the instance fields and looks up the row by codigo_escola and ano. It then skips the
 * line when the stored row matches, or queues an update or an insert. Both batches are sent every
 * 118 queued statements and once more after the last line. deletarAnoLetiv parses only the first
 * three fields and deletes matching rows. Both methods delete the input file only when no database
 * or connection error was seen.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * Holds no connection or statement between calls: each method gets its own connection from
 * ConexaoPropertiesHikari and closes it before returning. The fields below are overwritten for
 * every parsed line, and both methods write recnum, codigo_escola and ano.
 */
public class AnoLetiv implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AnoLetiv.class);
    /**
     * The three numeric key fields are parsed with Integer.parseInt. codigo_escola and ano
     * together identify a row for the lookup, the update and the delete.
     */
    private int recnum, codigo_escola, ano;
    private String situacao;
    /**
     * The date-like String fields below are sent to the database as text. Ten blanks, the text
     * "null" or an empty string become SQL NULL of type DATE instead.
     */
    private String data_ref_matric;
    private String etapa_1_inicio;
    private String etapa_1_fim;
    private String etapa_2_inicio;
    private String etapa_2_fim;
    private String etapa_3_inicio;
    private String etapa_3_fim;
    private String etapa_4_inicio;
    private String etapa_4_fim;
    private String etapa_5_inicio;
    private String etapa_5_fim;
    private String etapa_6_inicio;
    private String etapa_6_fim;
    private String etapa_7_inicio;
    private String etapa_7_fim;
    private String etapa_8_inicio;
    private String etapa_8_fim;
    private String etapa_a_inicio;
    private String etapa_a_fim;
    private String etapa_b_inicio;
    private String etapa_b_fim;
    private String etapa_c_inicio;
    private String etapa_c_fim;
    private String etapa_d_inicio;
    private String etapa_d_fim;
    private String etapa_f_inicio;
    private String etapa_f_fim;
    private String etapa_r_inicio;
    private String etapa_r_fim;
    /**
     * Unlike the date-like fields, ordem_periodo is bound as text with no blank or "null" rule, so
     * an empty field is stored as an empty string.
     */
    private String ordem_periodo;
    private String ult_dia_matric;
    /**
     * Parsed from field 35. A non-numeric value makes the whole line be skipped, not just this
     * column.
     */
    private int ano_anterior;
    private String data_limite_seq;
    /**
     * Parsed from field 37 under the same rule as ano_anterior: a bad number skips the line.
     */
    private int dias_letivo;
    private String data_limite_iti;

    /**
     * Reads FILENAME line by line and brings anoletiv in line with it. Lines whose stored row
     * already matches are left alone, known keys are updated and unknown keys are inserted. Errors
     * are logged rather than thrown, so the caller learns of a failure only from the log and from
     * the file still existing afterwards.
     */
    public void salvarAnoLetiv(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAnoLetiv");

        // atualizados and novos count statements queued, not rows the database accepted, so a
        // failed batch still counts in them. count holds the statements queued since the last
        // regular flush.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys "codigo_escola|ano" of inserts added to the batch but not yet executed. For
        // example, school 10 and year 2024 give "10|2024".
        Set<String> chavesNovas = new HashSet<>();
        // Threshold for sending both batches. It counts updates and inserts together, so 100
        // updates plus 18 inserts trigger a flush.
        int batchsize = 118;
        // Declared outside the try blocks so the final cleanup can reach them. res always points
        // at the most recent lookup result.
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        // ISO-8859-1 maps every byte to one character, so any byte sequence in the file decodes
        // without a malformed-input error.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // The connection and all three statements are prepared once and reused for every line.
            // Try-with-resources closes them in reverse order when the loop ends or an exception
            // escapes.
            try (Connection connection = ConexaoPropertiesHikari.getConnection();
                 PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM anoletiv WHERE codigo_escola=? AND ano=?");
                 PreparedStatement updateStmt = connection.prepareStatement("UPDATE anoletiv SET recnum=?, codigo_escola=?, ano=?, situacao=?, data_ref_matric=?, etapa_1_inicio=?, etapa_1_fim=?, "
                         + "etapa_2_inicio=?, etapa_2_fim=?, etapa_3_inicio=?, etapa_3_fim=?, etapa_4_inicio=?, etapa_4_fim=?, etapa_5_inicio=?, etapa_5_fim=?, etapa_6_inicio=?, etapa_6_fim=?, "
                         + "etapa_7_inicio=?, etapa_7_fim=?, etapa_8_inicio=?, etapa_8_fim=?, etapa_a_inicio=?, etapa_a_fim=?, etapa_b_inicio=?, etapa_b_fim=?, etapa_c_inicio=?, etapa_c_fim=?, "
                         + "etapa_d_inicio=?, etapa_d_fim=?, etapa_f_inicio=?, etapa_f_fim=?, etapa_r_inicio=?, etapa_r_fim=?, ordem_periodo=?, ult_dia_matric=?, ano_anterior=?, "
                         + "data_limite_seq=?, dias_letivo=?, data_limite_iti=? WHERE id=?");
                 PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO anoletiv (recnum, codigo_escola, ano, situacao, data_ref_matric, etapa_1_inicio, etapa_1_fim, "
                         + "etapa_2_inicio, etapa_2_fim, etapa_3_inicio, etapa_3_fim, etapa_4_inicio, etapa_4_fim, etapa_5_inicio, etapa_5_fim, etapa_6_inicio, etapa_6_fim, "
                         + "etapa_7_inicio, etapa_7_fim, etapa_8_inicio, etapa_8_fim, etapa_a_inicio, etapa_a_fim, etapa_b_inicio, etapa_b_fim, etapa_c_inicio, etapa_c_fim, "
                         + "etapa_d_inicio, etapa_d_fim, etapa_f_inicio, etapa_f_fim, etapa_r_inicio, etapa_r_fim, ordem_periodo,\t "
                         + "ult_dia_matric, ano_anterior, data_limite_seq, dias_letivo, data_limite_iti) VALUES "
                         + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,? )")) {
                // Only now is the file eligible for deletion. From here on a failed batch, a
                // failed lookup or an error closing the statements sets the flag back.
                falhou = false;

                // Each line is handled on its own. A line that fails to parse or whose SQL fails
                // does not stop the loop.
                while ((linha = reader.readLine()) != null) {
                    try {
                        // The limit of -1 keeps trailing empty strings. For example "1},{10},{"
                        // gives ["1", "10", ""], so an empty last field is an empty string rather
                        // than a missing index.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // Integer.parseInt does not trim, so a value such as " 12" throws
                        // NumberFormatException and the line is skipped. A line with fewer than 39
                        // pieces fails at its first missing index, and pieces past index 38 are
                        // ignored.
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        situacao = campos[3];
                        data_ref_matric = campos[4];
                        etapa_1_inicio = campos[5];
                        etapa_1_fim = campos[6];
                        etapa_2_inicio = campos[7];
                        etapa_2_fim = campos[8];
                        etapa_3_inicio = campos[9];
                        etapa_3_fim = campos[10];
                        etapa_4_inicio = campos[11];
                        etapa_4_fim = campos[12];
                        etapa_5_inicio = campos[13];
                        etapa_5_fim = campos[14];
                        etapa_6_inicio = campos[15];
                        etapa_6_fim = campos[16];
                        etapa_7_inicio = campos[17];
                        etapa_7_fim = campos[18];
                        etapa_8_inicio = campos[19];
                        etapa_8_fim = campos[20];
                        etapa_a_inicio = campos[21];
                        etapa_a_fim = campos[22];
                        etapa_b_inicio = campos[23];
                        etapa_b_fim = campos[24];
                        etapa_c_inicio = campos[25];
                        etapa_c_fim = campos[26];
                        etapa_d_inicio = campos[27];
                        etapa_d_fim = campos[28];
                        etapa_f_inicio = campos[29];
                        etapa_f_fim = campos[30];
                        etapa_r_inicio = campos[31];
                        etapa_r_fim = campos[32];
                        ordem_periodo = campos[33];
                        ult_dia_matric = campos[34];
                        // A line is accepted only if all five numeric fields parse. Any failure
                        // skips it before any statement is touched.
                        ano_anterior = Integer.parseInt(campos[35]);
                        data_limite_seq = campos[36];
                        dias_letivo = Integer.parseInt(campos[37]);
                        data_limite_iti = campos[38];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // The same exception handling covers too few fields and non-numeric
                        // numbers. Both leave the fields half overwritten, but nothing is bound
                        // from them because of the continue below.
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        // A skipped line queues nothing, leaves count unchanged and does not keep
                        // the file.
                        continue;
                    }

                    // The lookup parameters are bound before the pending-insert check. That check
                    // uses only insertStmt, so these bindings stay valid for the query below.
                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setInt(2, ano);

                    // An SQLException from the lookup or the bindings is caught below for this
                    // line alone. It sets falhou and the loop moves on to the next line.
                    try {
                        // A key already queued for insert is flushed first, so the lookup sees it.
                        String chave = codigo_escola + "|" + ano;
                        // Example: line one has school 10, year 2024 and no stored row, so an
                        // insert is queued and "10|2024" is recorded. Line two has the same key,
                        // so the insert batch runs here. The lookup then finds the new row and
                        // line two becomes an update or is skipped.
                        if (chavesNovas.contains(chave)) {
                            try {
                                // Only the insert batch is sent here. Queued updates stay pending
                                // and count is not reset, so the regular flush still happens at
                                // the same point.
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            // Cleared whatever the outcome of the batch, since every queued insert
                            // has now been submitted.
                            chavesNovas.clear();
                        }
                        // The result is left in res so the finally block can close it, including
                        // when the line is skipped as unchanged.
                        res = selectStmt.executeQuery();

                        // Only the first matching row is used. If several rows share codigo_escola
                        // and ano, only that row's first column goes into the update's WHERE
                        // clause.
                        if (res.next()) {
                            ResultSetMetaData metaData = res.getMetaData();
                            StringBuilder result = new StringBuilder();
                            // The rebuild starts at column 2, so column 1 stays out of the
                            // comparison. That column is bound to the update's id parameter below.
                            // Each value is followed by "},{", so the built string ends with that
                            // separator.
                            for (int i = 2; i <= metaData.getColumnCount(); i++) {
                                // StringBuilder.append writes "null" for an SQL NULL returned by
                                // getString. This is also one of the texts the binding rules below
                                // turn into NULL.
                                result.append(res.getString(i)).append("},{");
                            }
                            // StringUtils.mesmaLinha decides whether the stored row equals the
                            // input line.
                            if (StringUtils.mesmaLinha(result.toString(), linha)) {
                                // An unchanged row queues nothing and is not counted toward the
                                // batch size. The inner finally still closes res.
                                continue;
                            }

                            // Positions 1 to 39 follow the SET list order, and position 40 is the
                            // WHERE id parameter. Adding or moving a column means changing the SQL
                            // and every index after it.
                            updateStmt.setInt(1, recnum);
                            updateStmt.setInt(2, codigo_escola);
                            updateStmt.setInt(3, ano);
                            // situacao is bound as is, with no blank or "null" rule.
                            updateStmt.setString(4, situacao);
                            // A date-like value becomes NULL when it is exactly ten blanks, the
                            // text "null", or empty. Any other text, nine blanks included, is sent
                            // as a string for the database to convert.
                            if (!data_ref_matric.equals("          ") && !data_ref_matric.equals("null") && !data_ref_matric.isEmpty()) {
                                updateStmt.setString(5, data_ref_matric);
                            } else {
                                updateStmt.setNull(5, java.sql.Types.DATE);
                            }
                            if (!etapa_1_inicio.equals("          ") && !etapa_1_inicio.equals("null") && !etapa_1_inicio.isEmpty()) {
                                updateStmt.setString(6, etapa_1_inicio);
                            } else {
                                updateStmt.setNull(6, java.sql.Types.DATE);
                            }
                            if (!etapa_1_fim.equals("          ") && !etapa_1_fim.equals("null") && !etapa_1_fim.isEmpty()) {
                                updateStmt.setString(7, etapa_1_fim);
                            } else {
                                updateStmt.setNull(7, java.sql.Types.DATE);
                            }
                            if (!etapa_2_inicio.equals("          ") && !etapa_2_inicio.equals("null") && !etapa_2_inicio.isEmpty()) {
                                updateStmt.setString(8, etapa_2_inicio);
                            } else {
                                updateStmt.setNull(8, java.sql.Types.DATE);
                            }
                            if (!etapa_2_fim.equals("          ") && !etapa_2_fim.equals("null") && !etapa_2_fim.isEmpty()) {
                                updateStmt.setString(9, etapa_2_fim);
                            } else {
                                updateStmt.setNull(9, java.sql.Types.DATE);
                            }
                            if (!etapa_3_inicio.equals("          ") && !etapa_3_inicio.equals("null") && !etapa_3_inicio.isEmpty()) {
                                updateStmt.setString(10, etapa_3_inicio);
                            } else {
                                updateStmt.setNull(10, java.sql.Types.DATE);
                            }
                            if (!etapa_3_fim.equals("          ") && !etapa_3_fim.equals("null") && !etapa_3_fim.isEmpty()) {
                                updateStmt.setString(11, etapa_3_fim);
                            } else {
                                updateStmt.setNull(11, java.sql.Types.DATE);
                            }
                            if (!etapa_4_inicio.equals("          ") && !etapa_4_inicio.equals("null") && !etapa_4_inicio.isEmpty()) {
                                updateStmt.setString(12, etapa_4_inicio);
                            } else {
                                updateStmt.setNull(12, java.sql.Types.DATE);
                            }
                            if (!etapa_4_fim.equals("          ") && !etapa_4_fim.equals("null") && !etapa_4_fim.isEmpty()) {
                                updateStmt.setString(13, etapa_4_fim);
                            } else {
                                updateStmt.setNull(13, java.sql.Types.DATE);
                            }
                            if (!etapa_5_inicio.equals("          ") && !etapa_5_inicio.equals("null") && !etapa_5_inicio.isEmpty()) {
                                updateStmt.setString(14, etapa_5_inicio);
                            } else {
                                updateStmt.setNull(14, java.sql.Types.DATE);
                            }
                            if (!etapa_5_fim.equals("          ") && !etapa_5_fim.equals("null") && !etapa_5_fim.isEmpty()) {
                                updateStmt.setString(15, etapa_5_fim);
                            } else {
                                updateStmt.setNull(15, java.sql.Types.DATE);
                            }
                            if (!etapa_6_inicio.equals("          ") && !etapa_6_inicio.equals("null") && !etapa_6_inicio.isEmpty()) {
                                updateStmt.setString(16, etapa_6_inicio);
                            } else {
                                updateStmt.setNull(16, java.sql.Types.DATE);
                            }
                            if (!etapa_6_fim.equals("          ") && !etapa_6_fim.equals("null") && !etapa_6_fim.isEmpty()) {
                                updateStmt.setString(17, etapa_6_fim);
                            } else {
                                updateStmt.setNull(17, java.sql.Types.DATE);
                            }
                            if (!etapa_7_inicio.equals("          ") && !etapa_7_inicio.equals("null") && !etapa_7_inicio.isEmpty()) {
                                updateStmt.setString(18, etapa_7_inicio);
                            } else {
                                updateStmt.setNull(18, java.sql.Types.DATE);
                            }
                            if (!etapa_7_fim.equals("          ") && !etapa_7_fim.equals("null") && !etapa_7_fim.isEmpty()) {
                                updateStmt.setString(19, etapa_7_fim);
                            } else {
                                updateStmt.setNull(19, java.sql.Types.DATE);
                            }
                            if (!etapa_8_inicio.equals("          ") && !etapa_8_inicio.equals("null") && !etapa_8_inicio.isEmpty()) {
                                updateStmt.setString(20, etapa_8_inicio);
                            } else {
                                updateStmt.setNull(20, java.sql.Types.DATE);
                            }
                            if (!etapa_8_fim.equals("          ") && !etapa_8_fim.equals("null") && !etapa_8_fim.isEmpty()) {
                                updateStmt.setString(21, etapa_8_fim);
                            } else {
                                updateStmt.setNull(21, java.sql.Types.DATE);
                            }
                            if (!etapa_a_inicio.equals("          ") && !etapa_a_inicio.equals("null") && !etapa_a_inicio.isEmpty()) {
                                updateStmt.setString(22, etapa_a_inicio);
                            } else {
                                updateStmt.setNull(22, java.sql.Types.DATE);
                            }
                            if (!etapa_a_fim.equals("          ") && !etapa_a_fim.equals("null") && !etapa_a_fim.isEmpty()) {
                                updateStmt.setString(23, etapa_a_fim);
                            } else {
                                updateStmt.setNull(23, java.sql.Types.DATE);
                            }
                            if (!etapa_b_inicio.equals("          ") && !etapa_b_inicio.equals("null") && !etapa_b_inicio.isEmpty()) {
                                updateStmt.setString(24, etapa_b_inicio);
                            } else {
                                updateStmt.setNull(24, java.sql.Types.DATE);
                            }
                            if (!etapa_b_fim.equals("          ") && !etapa_b_fim.equals("null") && !etapa_b_fim.isEmpty()) {
                                updateStmt.setString(25, etapa_b_fim);
                            } else {
                                updateStmt.setNull(25, java.sql.Types.DATE);
                            }
                            if (!etapa_c_inicio.equals("          ") && !etapa_c_inicio.equals("null") && !etapa_c_inicio.isEmpty()) {
                                updateStmt.setString(26, etapa_c_inicio);
                            } else {
                                updateStmt.setNull(26, java.sql.Types.DATE);
                            }
                            if (!etapa_c_fim.equals("          ") && !etapa_c_fim.equals("null") && !etapa_c_fim.isEmpty()) {
                                updateStmt.setString(27, etapa_c_fim);
                            } else {
                                updateStmt.setNull(27, java.sql.Types.DATE);
                            }
                            if (!etapa_d_inicio.equals("          ") && !etapa_d_inicio.equals("null") && !etapa_d_inicio.isEmpty()) {
                                updateStmt.setString(28, etapa_d_inicio);
                            } else {
                                updateStmt.setNull(28, java.sql.Types.DATE);
                            }
                            if (!etapa_d_fim.equals("          ") && !etapa_d_fim.equals("null") && !etapa_d_fim.isEmpty()) {
                                updateStmt.setString(29, etapa_d_fim);
                            } else {
                                updateStmt.setNull(29, java.sql.Types.DATE);
                            }
                            if (!etapa_f_inicio.equals("          ") && !etapa_f_inicio.equals("null") && !etapa_f_inicio.isEmpty()) {
                                updateStmt.setString(30, etapa_f_inicio);
                            } else {
                                updateStmt.setNull(30, java.sql.Types.DATE);
                            }
                            if (!etapa_f_fim.equals("          ") && !etapa_f_fim.equals("null") && !etapa_f_fim.isEmpty()) {
                                updateStmt.setString(31, etapa_f_fim);
                            } else {
                                updateStmt.setNull(31, java.sql.Types.DATE);
                            }
                            if (!etapa_r_inicio.equals("          ") && !etapa_r_inicio.equals("null") && !etapa_r_inicio.isEmpty()) {
                                updateStmt.setString(32, etapa_r_inicio);
                            } else {
                                updateStmt.setNull(32, java.sql.Types.DATE);
                            }
                            if (!etapa_r_fim.equals("          ") && !etapa_r_fim.equals("null") && !etapa_r_fim.isEmpty()) {
                                updateStmt.setString(33, etapa_r_fim);
                            } else {
                                updateStmt.setNull(33, java.sql.Types.DATE);
                            }
                            updateStmt.setString(34, ordem_periodo);
                            if (!ult_dia_matric.equals("          ") && !ult_dia_matric.equals("null") && !ult_dia_matric.isEmpty()) {
                                updateStmt.setString(35, ult_dia_matric);
                            } else {
                                updateStmt.setNull(35, java.sql.Types.DATE);
                            }
                            // ano_anterior and dias_letivo (position 38) are bound as ints,
                            // already validated when the line was parsed.
                            updateStmt.setInt(36, ano_anterior);
                            if (!data_limite_seq.equals("          ") && !data_limite_seq.equals("null") && !data_limite_seq.isEmpty()) {
                                updateStmt.setString(37, data_limite_seq);
                            } else {
                                updateStmt.setNull(37, java.sql.Types.DATE);
                            }
                            updateStmt.setInt(38, dias_letivo);
                            if (!data_limite_iti.equals("          ") && !data_limite_iti.equals("null") && !data_limite_iti.isEmpty()) {
                                updateStmt.setString(39, data_limite_iti);
                            } else {
                                updateStmt.setNull(39, java.sql.Types.DATE);
                            }
                            // The id comes from column 1 of the SELECT *, the column left out of
                            // the comparison above.
                            updateStmt.setInt(40, res.getInt(1));
                            // Queued only. The row changes when the batch runs at the next flush,
                            // and a failure there is logged for the whole batch.
                            updateStmt.addBatch();
                            atualizados++;
                        } else {
                            // No row for this codigo_escola and ano means insert. The select
                            // cannot see a queued insert, so a repeated key flushes it first.
                            insertStmt.setInt(1, recnum);
                            // Positions 1 to 39 match the update's, and the same null rules apply.
                            // There is no id parameter, so the database assigns one.
                            insertStmt.setInt(2, codigo_escola);
                            insertStmt.setInt(3, ano);
                            insertStmt.setString(4, situacao);
                            if (!data_ref_matric.equals("          ") && !data_ref_matric.equals("null") && !data_ref_matric.isEmpty()) {
                                insertStmt.setString(5, data_ref_matric);
                            } else {
                                insertStmt.setNull(5, java.sql.Types.DATE);
                            }
                            if (!etapa_1_inicio.equals("          ") && !etapa_1_inicio.equals("null") && !etapa_1_inicio.isEmpty()) {
                                insertStmt.setString(6, etapa_1_inicio);
                            } else {
                                insertStmt.setNull(6, java.sql.Types.DATE);
                            }
                            if (!etapa_1_fim.equals("          ") && !etapa_1_fim.equals("null") && !etapa_1_fim.isEmpty()) {
                                insertStmt.setString(7, etapa_1_fim);
                            } else {
                                insertStmt.setNull(7, java.sql.Types.DATE);
                            }
                            if (!etapa_2_inicio.equals("          ") && !etapa_2_inicio.equals("null") && !etapa_2_inicio.isEmpty()) {
                                insertStmt.setString(8, etapa_2_inicio);
                            } else {
                                insertStmt.setNull(8, java.sql.Types.DATE);
                            }
                            if (!etapa_2_fim.equals("          ") && !etapa_2_fim.equals("null") && !etapa_2_fim.isEmpty()) {
                                insertStmt.setString(9, etapa_2_fim);
                            } else {
                                insertStmt.setNull(9, java.sql.Types.DATE);
                            }
                            if (!etapa_3_inicio.equals("          ") && !etapa_3_inicio.equals("null") && !etapa_3_inicio.isEmpty()) {
                                insertStmt.setString(10, etapa_3_inicio);
                            } else {
                                insertStmt.setNull(10, java.sql.Types.DATE);
                            }
                            if (!etapa_3_fim.equals("          ") && !etapa_3_fim.equals("null") && !etapa_3_fim.isEmpty()) {
                                insertStmt.setString(11, etapa_3_fim);
                            } else {
                                insertStmt.setNull(11, java.sql.Types.DATE);
                            }
                            if (!etapa_4_inicio.equals("          ") && !etapa_4_inicio.equals("null") && !etapa_4_inicio.isEmpty()) {
                                insertStmt.setString(12, etapa_4_inicio);
                            } else {
                                insertStmt.setNull(12, java.sql.Types.DATE);
                            }
                            if (!etapa_4_fim.equals("          ") && !etapa_4_fim.equals("null") && !etapa_4_fim.isEmpty()) {
                                insertStmt.setString(13, etapa_4_fim);
                            } else {
                                insertStmt.setNull(13, java.sql.Types.DATE);
                            }
                            if (!etapa_5_inicio.equals("          ") && !etapa_5_inicio.equals("null") && !etapa_5_inicio.isEmpty()) {
                                insertStmt.setString(14, etapa_5_inicio);
                            } else {
                                insertStmt.setNull(14, java.sql.Types.DATE);
                            }
                            if (!etapa_5_fim.equals("          ") && !etapa_5_fim.equals("null") && !etapa_5_fim.isEmpty()) {
                                insertStmt.setString(15, etapa_5_fim);
                            } else {
                                insertStmt.setNull(15, java.sql.Types.DATE);
                            }
                            if (!etapa_6_inicio.equals("          ") && !etapa_6_inicio.equals("null") && !etapa_6_inicio.isEmpty()) {
                                insertStmt.setString(16, etapa_6_inicio);
                            } else {
                                insertStmt.setNull(16, java.sql.Types.DATE);
                            }
                            if (!etapa_6_fim.equals("          ") && !etapa_6_fim.equals("null") && !etapa_6_fim.isEmpty()) {
                                insertStmt.setString(17, etapa_6_fim);
                            } else {
                                insertStmt.setNull(17, java.sql.Types.DATE);
                            }
                            if (!etapa_7_inicio.equals("          ") && !etapa_7_inicio.equals("null") && !etapa_7_inicio.isEmpty()) {
                                insertStmt.setString(18, etapa_7_inicio);
                            } else {
                                insertStmt.setNull(18, java.sql.Types.DATE);
                            }
                            if (!etapa_7_fim.equals("          ") && !etapa_7_fim.equals("null") && !etapa_7_fim.isEmpty()) {
                                insertStmt.setString(19, etapa_7_fim);
                            } else {
                                insertStmt.setNull(19, java.sql.Types.DATE);
                            }
                            if (!etapa_8_inicio.equals("          ") && !etapa_8_inicio.equals("null") && !etapa_8_inicio.isEmpty()) {
                                insertStmt.setString(20, etapa_8_inicio);
                            } else {
                                insertStmt.setNull(20, java.sql.Types.DATE);
                            }
                            if (!etapa_8_fim.equals("          ") && !etapa_8_fim.equals("null") && !etapa_8_fim.isEmpty()) {
                                insertStmt.setString(21, etapa_8_fim);
                            } else {
                                insertStmt.setNull(21, java.sql.Types.DATE);
                            }
                            if (!etapa_a_inicio.equals("          ") && !etapa_a_inicio.equals("null") && !etapa_a_inicio.isEmpty()) {
                                insertStmt.setString(22, etapa_a_inicio);
                            } else {
                                insertStmt.setNull(22, java.sql.Types.DATE);
                            }
                            if (!etapa_a_fim.equals("          ") && !etapa_a_fim.equals("null") && !etapa_a_fim.isEmpty()) {
                                insertStmt.setString(23, etapa_a_fim);
                            } else {
                                insertStmt.setNull(23, java.sql.Types.DATE);
                            }
                            if (!etapa_b_inicio.equals("          ") && !etapa_b_inicio.equals("null") && !etapa_b_inicio.isEmpty()) {
                                insertStmt.setString(24, etapa_b_inicio);
                            } else {
                                insertStmt.setNull(24, java.sql.Types.DATE);
                            }
                            if (!etapa_b_fim.equals("          ") && !etapa_b_fim.equals("null") && !etapa_b_fim.isEmpty()) {
                                insertStmt.setString(25, etapa_b_fim);
                            } else {
                                insertStmt.setNull(25, java.sql.Types.DATE);
                            }
                            if (!etapa_c_inicio.equals("          ") && !etapa_c_inicio.equals("null") && !etapa_c_inicio.isEmpty()) {
                                insertStmt.setString(26, etapa_c_inicio);
                            } else {
                                insertStmt.setNull(26, java.sql.Types.DATE);
                            }
                            if (!etapa_c_fim.equals("          ") && !etapa_c_fim.equals("null") && !etapa_c_fim.isEmpty()) {
                                insertStmt.setString(27, etapa_c_fim);
                            } else {
                                insertStmt.setNull(27, java.sql.Types.DATE);
                            }
                            if (!etapa_d_inicio.equals("          ") && !etapa_d_inicio.equals("null") && !etapa_d_inicio.isEmpty()) {
                                insertStmt.setString(28, etapa_d_inicio);
                            } else {
                                insertStmt.setNull(28, java.sql.Types.DATE);
                            }
                            if (!etapa_d_fim.equals("          ") && !etapa_d_fim.equals("null") && !etapa_d_fim.isEmpty()) {
                                insertStmt.setString(29, etapa_d_fim);
                            } else {
                                insertStmt.setNull(29, java.sql.Types.DATE);
                            }
                            if (!etapa_f_inicio.equals("          ") && !etapa_f_inicio.equals("null") && !etapa_f_inicio.isEmpty()) {
                                insertStmt.setString(30, etapa_f_inicio);
                            } else {
                                insertStmt.setNull(30, java.sql.Types.DATE);
                            }
                            if (!etapa_f_fim.equals("          ") && !etapa_f_fim.equals("null") && !etapa_f_fim.isEmpty()) {
                                insertStmt.setString(31, etapa_f_fim);
                            } else {
                                insertStmt.setNull(31, java.sql.Types.DATE);
                            }
                            if (!etapa_r_inicio.equals("          ") && !etapa_r_inicio.equals("null") && !etapa_r_inicio.isEmpty()) {
                                insertStmt.setString(32, etapa_r_inicio);
                            } else {
                                insertStmt.setNull(32, java.sql.Types.DATE);
                            }
                            if (!etapa_r_fim.equals("          ") && !etapa_r_fim.equals("null") && !etapa_r_fim.isEmpty()) {
                                insertStmt.setString(33, etapa_r_fim);
                            } else {
                                insertStmt.setNull(33, java.sql.Types.DATE);
                            }
                            insertStmt.setString(34, ordem_periodo);
                            if (!ult_dia_matric.equals("          ") && !ult_dia_matric.equals("null") && !ult_dia_matric.isEmpty()) {
                                insertStmt.setString(35, ult_dia_matric);
                            } else {
                                insertStmt.setNull(35, java.sql.Types.DATE);
                            }
                            insertStmt.setInt(36, ano_anterior);
                            if (!data_limite_seq.equals("          ") && !data_limite_seq.equals("null") && !data_limite_seq.isEmpty()) {
                                insertStmt.setString(37, data_limite_seq);
                            } else {
                                insertStmt.setNull(37, java.sql.Types.DATE);
                            }
                            insertStmt.setInt(38, dias_letivo);
                            if (!data_limite_iti.equals("          ") && !data_limite_iti.equals("null") && !data_limite_iti.isEmpty()) {
                                insertStmt.setString(39, data_limite_iti);
                            } else {
                                insertStmt.setNull(39, java.sql.Types.DATE);
                            }
                            // The insert runs only at a flush, so the lookup for any later line
                            // does not see this row until then.
                            insertStmt.addBatch();
                            // Recorded so that a later line with the same key sends this batch
                            // before its own lookup.
                            chavesNovas.add(chave);
                            // Counted at queue time, like atualizados.
                            novos++;
                        }

                        // Incremented only for lines that queued an update or an insert. Parse
                        // failures and unchanged rows do not count.
                        count++;
                        // Equality suffices because count is reset to 0 on every regular flush, so
                        // it never passes 118.
                        if (count == batchsize) {
                            try {
                                // Updates run before inserts. Each batch has its own try, so a
                                // failed update batch does not skip the inserts.
                                updateStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            try {
                                // Inserts are sent after the updates. An update never targets a
                                // row still waiting in this batch, because a repeated key forces
                                // the inserts out before its lookup.
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            // Resetting count and the key set together keeps both in step with
                            // batches that are empty again.
                            count = 0;
                            chavesNovas.clear();
                            // The totals logged are cumulative since the start of the call, not
                            // per batch.
                            logger.info("AnoLetiv(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException sqlEx) {
                        // Reached when a lookup, binding or addBatch fails. Nothing for this line
                        // is queued unless addBatch had already succeeded.
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    } finally {
                        // Closes this line's result on every path, including the continue for
                        // unchanged rows.
                        if (res != null) {
                            try {
                                res.close();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao fechar ResultSet: ", sqlEx);
                            }
                        }
                    }
                }

                // Any queued statement was followed by count++, and count returns to 0 only right
                // after a flush, so count > 0 whenever a batch is still pending.
                if (count > 0) {
                    try {
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        falhou = true;
                    }
                    try {
                        insertStmt.executeBatch();
                        // Logged only when the final insert batch succeeds. A failure there leaves
                        // the last totals unlogged apart from the closing counts.
                        logger.info("AnoLetiv(s): {} atualizados, {} novos", atualizados, novos);
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        falhou = true;
                    }
                }
            }
        } catch (IOException | SQLException ex) {
            // Covers errors opening or reading the file, getting the connection, preparing the
            // statements and closing them. None of these reach the caller, despite the throws
            // clause.
            logger.error("Erro durante a operação de salvarAnoLetiv: ", ex);
            falhou = true;
        } finally {
            // Closes the last lookup result a second time. Under JDBC, closing an already closed
            // ResultSet has no effect.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The input file is kept when a batch, a lookup, the connection or the read failed, so
            // it can be loaded again. Lines skipped for parse errors do not keep it.
            // File.delete returns false rather than throwing when the file is gone.
            File fileTxt = new File(FILENAME);
            // For example, a run where one update batch failed keeps the file even though the
            // other batches succeeded.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // Clearing these has no effect on the result, since both are local to the method.
            linha = null;
            campos = null;
            // These totals count queued statements, so rows in batches that failed are included.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAnoLetiv");
        }
    }

    /**
     * Reads the same "},{" format as salvarAnoLetiv and deletes matching anoletiv rows. As in
     * salvarAnoLetiv, a line that fails to parse is logged and skipped. A database error keeps the
     * file.
     */
    public void deletarAnoLetiv(String FILENAME) throws IOException {
        // Counts lines whose delete ran, not the number of rows each DELETE removed.
        int excluidos = 0;
        String[] campos = null;
        // Starts false, unlike salvarAnoLetiv. A connection failure still sets it through the
        // catch below.
        boolean falhou = false;
        // An IOException from opening or reading the file is not caught, so it reaches the caller.
        // The file deletion after this block is then skipped.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // Uses the same split as salvarAnoLetiv, but only the first three pieces are
                    // read, so shorter delete files are accepted.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        // recnum is parsed though the SQL does not use it, so a line with a
                        // non-numeric recnum is skipped.
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]); ano = Integer.parseInt(campos[2]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    // Both values are ints, so the concatenated query text holds only digits at
                    // these positions.
                    String cmd = "SELECT recnum from anoletiv WHERE  codigo_escola=" + codigo_escola + " AND ano=" + ano;
                    // An SQLException here is not caught inside the loop. It ends the whole pass
                    // through the outer catch, and the file is kept.
                    ResultSet res = stm.executeQuery(cmd);
                    // The lookup only decides whether to run the delete. The delete itself removes
                    // every row with the pair, not just the first row found.
                    if (res.next()) {
                        String queryDelete = "DELETE FROM anoletiv WHERE  codigo_escola=" + codigo_escola + " AND ano=" + ano;
                        // Each deleted row is counted and logged one at a time. A failed delete is
                        // logged, keeps the file and the loop continues with the next line.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            // The affected-row count returned by executeUpdate is ignored, so a
                            // delete that removes two rows adds one to excluidos.
                            pstmt.executeUpdate();
                            excluidos++;
                            // Logs the running total after each delete.
                            logger.info("Ano Letivo excluído: {}", excluidos);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // Reached on a connection failure or a failed lookup. Lines after the failing one
                // are not processed.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        // Deleted only when no SQL error occurred. Lines skipped for parse errors do not keep the
        // file.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) excluído(s)", excluidos);
        logger.info("Finalizando deletarAnoLetiv");
    }

    /**
     * Only logs. Each method closes its own connection and statements, so using the class in
     * try-with-resources releases nothing further.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em AnoLetiv.");
    }
}
