/*
 * Copies EduPay payment data from JSON logs in the edupaylog table, read through one connection,
 * into the edupay table through another, and writes a return file. Log rows are read in id order.
 * JSON attributes are extracted in the query, then stripped of quotes, reformatted and re-decoded
 * in Java. Rows with a bill legacy id also become a line of ../Data/edupay.ret. Each row is
 * inserted into edupay, or updated when its id_edupay already exists. FILENAME is used only to
 * delete that file after the database work, even when the work stopped on an SQL or number error.
 */
package alvevio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.LoggerFactory;

/***
 * Classe dedicada as operações relacionadas ao EduPay
 */
public class EduPay {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(EduPay.class);
    /**
     * These fields hold the values of the log row being processed and are overwritten on every
     * iteration.
     */
    private String amount_cents;
    private String paid_at;
    private String matricula;
    private String idUnico;
    private String due_date;
    private String release_day;
    private int id_edupay;
    private String bill_id;
    private String bill_title;
    private String student_profile_id;
    private String student_profile_name;
    private int student_profile_legacy_id;


    /***
     *
     * @param FILENAME Nome do arquivo de processamento
     * @throws IOException
     */
    public void getDadosEduPay(String FILENAME) throws IOException {

        int novos = 0;
        int atualizados = 0;
        String queryInsert;
        String queryUpdate;

        // connTex supplies edupaylog and connection holds the edupay table; both close when the
        // method leaves this block.
        try ( Connection connTex = ConexaoMySQLComputex.getConnection();
              Connection connection = ConexaoPropertiesHikari.getConnection()) {
            Statement stmTex = connTex.createStatement();
            Statement stm = connection.createStatement();

            //Recriando o arquivo edupay.ret
            File fArqEx = new File("../Data/edupay.ret");
            // The return file is rebuilt from scratch on every run, so it lists only the rows of
            // this run.
            if (fArqEx.exists()) {
                fArqEx.delete();
            }
            try (FileWriter fwArq = new FileWriter(fArqEx)) {
            // The -> operator extracts JSON values, so strings come back wrapped in double quotes.
            // The code below strips those quotes and treats the text null as no value.
            String cmd = "SELECT log->'$.data.attributes.amount_cents' AS amount_cents, log->'$.data.attributes.paid_at' AS paid_at, log->'$.data.attributes.student_profile.data.attributes.legacy_id' AS matricula, log->'$.data.attributes.recurrent_bill.data.attributes.legacy_id' AS idUnico,log->'$.data.attributes.recurrent_bill.data.attributes.due_date' AS due_date, log->'$.data.attributes.recurrent_bill.data.attributes.release_day' AS release_day,log->'$.data.attributes.id' AS id_edupay,log->'$.data.attributes.recurrent_bill.data.id' AS bill_id,log->'$.data.attributes.recurrent_bill.data.attributes.title' AS bill_title,log->'$.data.attributes.student_profile.data.id' AS student_profile_id, log->'$.data.attributes.student_profile.data.attributes.name' AS student_profile_name FROM edupaylog ORDER BY id";
            ResultSet resTex = stmTex.executeQuery(cmd);

            while (resTex.next()) {

                try {
                    amount_cents = resTex.getString(1);
                    // Puts a decimal point before the last two digits, so "12345" becomes
                    // "123.45". A one-digit value is first padded with a leading zero.
                    if (amount_cents.length() < 2) amount_cents = "0" + amount_cents;
                    int position = amount_cents.length() - 2;
                    amount_cents = amount_cents.substring(0, position) + "." + amount_cents.substring(position);
                    // paid_at keeps its first ten characters, the date part of a timestamp. A
                    // non-empty value shorter than ten throws StringIndexOutOfBoundsException and
                    // the row is skipped.
                    paid_at = resTex.getString(2).replace("\"", "");
                    if (!paid_at.equalsIgnoreCase("") && !paid_at.equals("null")) {
                        paid_at = paid_at.substring(0, 10);
                    }
                    matricula = resTex.getString(3).replace("\"", "");
                    idUnico = resTex.getString(4).replace("\"", "");
                    due_date = resTex.getString(5).replace("\"", "");
                    // Reorders "dd/mm/yyyy" into "yyyy-mm-dd". A value without two slashes, such
                    // as null, is left as read.
                    String[] data = due_date.split("/");
                    if (data.length == 3) due_date = data[2] + "-" + data[1] + "-" + data[0];
                    release_day = resTex.getString(6).replace("\"", "");
                    data = release_day.split("/");
                    if (data.length == 3) release_day = data[2] + "-" + data[1] + "-" + data[0];
                    id_edupay = (resTex.getInt(7));
                    bill_id = resTex.getString(8).replace("\"", "");
                    bill_title = resTex.getString(9).replace("\"", "");
                    student_profile_id = resTex.getString(10).replace("\"", "");
                    student_profile_name = resTex.getString(11).replace("\"", "");
                    // An empty or null legacy id becomes 0; a non-numeric one throws
                    // NumberFormatException and skips the row.
                    if (!matricula.equalsIgnoreCase("") && !matricula.equals("null")) {
                        student_profile_legacy_id = Integer.parseInt(matricula);
                    } else {
                        student_profile_legacy_id = 0;
                    }
                    // Each character is turned back into its single ISO-8859-1 byte and the bytes
                    // are decoded as UTF-8. This restores text whose UTF-8 bytes had been read as
                    // one character per byte.
                    byte[] utf8Bytes = bill_title.getBytes("ISO-8859-1");
                    bill_title = new String(utf8Bytes, "UTF-8");
                    utf8Bytes = student_profile_name.getBytes("ISO-8859-1");
                    student_profile_name = new String(utf8Bytes, "UTF-8");

                } catch (IndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro durante a operação: ", exception);
                    continue;
                }

                // Rows whose bill legacy id is null are left out of the file but still stored.
                // Each line is idUnico;paid_at;amount with a comma decimal, so 123.45 is written
                // as 123,45.
                if (!"null".equals(idUnico)) {
                    //Escrevendo os dados no arquivo edupay.ret
                    fwArq.write(idUnico + ";" + paid_at + ";" + amount_cents.replace(".", ",") + "\r\n");
                }

                // id_edupay is the key. A new one inserts the full row; a known one refreshes only
                // id_unico and student_profile_legacy_id.
                cmd = "SELECT id FROM edupay WHERE id_edupay=" + id_edupay;
                ResultSet res = stm.executeQuery(cmd);
                if (!res.next()) {
                    queryInsert = "INSERT INTO `edupay`(`id_unico`, `id_edupay`, `data_vencimento`, `data_pagamento`, `valor_pago`, `bill_id`, `bill_title`, `student_profile_id`, `student_profile_name`, `student_profile_legacy_id`) VALUES (?,?,?,?,?,?,?,?,?,?)";

                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setString(1, idUnico);
                        pstmt.setInt(2, id_edupay);
                        // The text null for either date is stored as SQL NULL; any other value is
                        // passed as text.
                        if (due_date.equals("null")) {
                            pstmt.setNull(3, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(3, due_date);
                        }
                        if (paid_at.equals("null")) {
                            pstmt.setNull(4, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(4, paid_at);
                        }
                        pstmt.setString(5, amount_cents);
                        pstmt.setString(6, bill_id);
                        pstmt.setString(7, bill_title);
                        pstmt.setString(8, student_profile_id);
                        pstmt.setString(9, student_profile_name);
                        pstmt.setInt(10, student_profile_legacy_id);
                        // An SQL error in the insert or update is not caught inside the loop. It
                        // ends the whole run at the outer catch, and the totals are not logged.
                        pstmt.execute();
                        novos++;
                    }

                } else {
                    queryUpdate = "UPDATE edupay SET id_unico=?, student_profile_legacy_id=? WHERE id_edupay=?";

                    try (PreparedStatement updateStmt = connection.prepareStatement(queryUpdate)) {
                        updateStmt.setString(1, idUnico);
                        updateStmt.setInt(2, student_profile_legacy_id);
                        updateStmt.setInt(3, id_edupay);
                        updateStmt.executeUpdate();
                        atualizados++;
                    }
                }
            }
            }

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);

        } catch (NumberFormatException | SQLException ex) {
            logger.error("Erro: ", ex);
        }
        //Deletar o Arquivo do Servidor
        File fileTxt = new File(FILENAME);
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
