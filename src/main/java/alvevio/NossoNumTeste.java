/*
 * Loads records keyed by bank code and nosso_numero into the nossonum table, and removes such rows
 * again, one row per input line. Both methods read the file as ISO-8859-1, split each line on the
 * literal separator },{ and copy the fields into the instance fields, so those fields carry values
 * from one line to the next. Each method takes one pooled connection from ConexaoPropertiesHikari
 * for the whole file and logs and skips lines that fail to parse. The input file is deleted at the
 * end only when the run reached the end and no per-line statement failed.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NossoNumTeste {

    private static final Logger logger = LoggerFactory.getLogger(NossoNumTeste.class);

    /**
     * Per-line values shared by both methods; a line that fails to parse leaves the fields before
     * the failure holding its values and the rest holding the previous line's, which is what the
     * skip log prints.
     */
    private int recnum;

    private int codigo_banco;

    private String nosso_numero;

    private String uso_empresa;

    private String data_remessa;

    private int seq_remessa;

    private int usr_remessa;

    private String data_lancamento;

    private int seq_lancamento;

    private int usr_lancamento;

    private String qrcode_pix;

    /**
     * Writes each well-formed line with one statement that inserts it or, on a unique-key
     * collision, overwrites all eleven columns with the same values. A line needs at least eleven
     * fields with integers at positions 0, 1, 5, 6, 8 and 9; fields past the eleventh are ignored.
     */
    public void salvarNossoNum(String FILENAME) throws IOException {

        int atualizados = 0;
        int novos = 0;
        boolean falhou = false;

        // ISO-8859-1 maps every byte to a character, so reading never fails on undecodable bytes.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                connection.createStatement();

                String linha;
                String[] campos = null;

                while ((linha = reader.readLine()) != null) {
                    try {
                        // The separator is quoted so its braces match literally, and the -1 limit
                        // keeps trailing empty fields:
                        // 1},{237},{123},{x},{null},{1},{2},{null},{0},{0},{ still yields eleven
                        // fields, with an empty qrcode_pix.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        codigo_banco = Integer.parseInt(campos[1]);
                        nosso_numero = campos[2];
                        uso_empresa = campos[3];
                        data_remessa = campos[4];
                        seq_remessa = Integer.parseInt(campos[5]);
                        usr_remessa = Integer.parseInt(campos[6]);
                        data_lancamento = campos[7];
                        seq_lancamento = Integer.parseInt(campos[8]);
                        usr_lancamento = Integer.parseInt(campos[9]);
                        qrcode_pix = campos[10];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Banco:" + codigo_banco + " NossoNum:" + nosso_numero);
                        continue;
                    }

                    // Placeholders 1-11 feed the INSERT and 12-22 the ON DUPLICATE KEY UPDATE
                    // clause in the same column order, so a new column must be added and bound in
                    // both halves.
                    String queryInsert = "INSERT INTO nossonum (recnum,codigo_banco,nosso_numero,uso_empresa,data_remessa,seq_remessa,usr_remessa,data_lancamento,seq_lancamento,usr_lancamento,qrcode_pix) VALUES (?,?,?,?,?,?,?,?,?,?, ?) "
                            + "ON DUPLICATE KEY UPDATE recnum=?, codigo_banco=?, nosso_numero=?, uso_empresa=?, data_remessa=?, seq_remessa=?, usr_remessa=?, data_lancamento=?, seq_lancamento=?, usr_lancamento=?, qrcode_pix=? ";

                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {

                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, codigo_banco);
                        pstmt.setString(3, nosso_numero);
                        pstmt.setString(4, uso_empresa);
                        // Ten spaces, the text null or an empty string become SQL NULL, so both
                        // dates in the example above are stored as NULL; other text is sent as a
                        // string for the database to convert.
                        if (data_remessa.equals("          ") || data_remessa.equals("null") || data_remessa.isEmpty()) {
                            pstmt.setNull(5, Types.DATE);
                        } else {
                            pstmt.setString(5, data_remessa);
                        }
                        pstmt.setInt(6, seq_remessa);
                        pstmt.setInt(7, usr_remessa);
                        if (data_lancamento.equals("          ") || data_lancamento.equals("null") || data_lancamento.isEmpty()) {
                            pstmt.setNull(8, Types.DATE);
                        } else {
                            pstmt.setString(8, data_lancamento);
                        }
                        pstmt.setInt(9, seq_lancamento);
                        pstmt.setInt(10, usr_lancamento);
                        pstmt.setString(11, qrcode_pix);
                        // The update half repeats bindings 1-11 shifted by eleven, with the same
                        // NULL rule for both dates.
                        pstmt.setInt(12, recnum);
                        pstmt.setInt(13, codigo_banco);
                        pstmt.setString(14, nosso_numero);
                        pstmt.setString(15, uso_empresa);
                        if (data_remessa.equals("          ") || data_remessa.equals("null") || data_remessa.isEmpty()) {
                            pstmt.setNull(16, Types.DATE);
                        } else {
                            pstmt.setString(16, data_remessa);
                        }
                        pstmt.setInt(17, seq_remessa);
                        pstmt.setInt(18, usr_remessa);
                        if (data_lancamento.equals("          ") || data_lancamento.equals("null") || data_lancamento.isEmpty()) {
                            pstmt.setNull(19, Types.DATE);
                        } else {
                            pstmt.setString(19, data_lancamento);
                        }
                        pstmt.setInt(20, seq_lancamento);
                        pstmt.setInt(21, usr_lancamento);
                        pstmt.setString(22, qrcode_pix);
                        pstmt.executeUpdate();
                        // Counts every executeUpdate that returned, whether it inserted a row or
                        // overwrote one.
                        novos++;
                        logger.info("NossoNum(s) cadastrado(s): {}", novos);

                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // A failed statement affects only this line; later lines are still
                        // written, but the flag makes the method keep the file.
                        falhou = true;
                    }

                }
                connection.close();

            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // A connection failure, or an SQLException outside the per-line catch, ends the
                // run here, skipping deletion and the final counts.
                return;
            }
        }

        // A SQLException that ends the loop returns above, a failed line sets falhou and an
        // IOException leaves the method first, so in all these cases the file stays.
        File fileTxt = new File(FILENAME);
        //deleta arquivo
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        //finaliza metodo
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);

    }

    /**
     * Deletes the row named by each line's bank code and nosso_numero, running a SELECT first so
     * absent rows get no DELETE; only the first three fields are read.
     */
    public void deletarNossoNum(String FILENAME) throws IOException {

        int atualizados = 0;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Prepared once and re-bound per line; its executeQuery is outside any per-line
                // catch, so a failed lookup ends the whole run through the outer catch and keeps
                // the file.
                PreparedStatement stm = connection.prepareStatement("SELECT codigo_banco from nossonum WHERE codigo_banco =? AND nosso_numero=?");

                String linha;
                String[] campos = null;

                while ((linha = reader.readLine()) != null) {
                    // Each line needs at least three fields, with numeric first and second fields.
                    // Otherwise the line is logged and skipped.
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        codigo_banco = Integer.parseInt(campos[1]);
                        nosso_numero = campos[2];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Banco:" + codigo_banco + " NossoNum:" + nosso_numero);
                        continue;
                    }
                    stm.setInt(1, codigo_banco);
                    stm.setString(2, nosso_numero);
                    ResultSet res = stm.executeQuery();

                    if (res.next()) {
                        // Prepared anew for each matching line and closed by try-with-resources.
                        String queryDelete = "DELETE from nossonum WHERE codigo_banco =? AND nosso_numero=?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setInt(1, codigo_banco);
                            pstmt.setString(2, nosso_numero);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Banco:" + codigo_banco + " NossoNum:" + nosso_numero +" excluída");
                            pstmt.close();

                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ",e);
                            // As in salvarNossoNum, a failed DELETE keeps the file while the loop
                            // goes on.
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
        //deleta arquivo
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

    }
}
