/*
 * Loads a text file of "},{"-delimited 24-field records into the keduret table, and deletes
 * keduret rows listed by sequencia in a second kind of file. salvarKeduRet parses each line into
 * the instance fields, asks the table whether that sequencia exists, then runs an UPDATE or an
 * INSERT bound from those fields. deletarKeduRet reads only the first field of each line and
 * deletes the matching row. Both methods share the same instance fields, so concurrent calls on
 * one instance would overwrite each other's values. Each method deletes its input file only when
 * no statement failed and no connection error ended the run.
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
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance fields mirror the keduret columns in file order; they are overwritten line by line
 * while parsing and read back when the statement parameters are bound.
 */
public class KeduRet {

    private static final Logger logger = LoggerFactory.getLogger(KeduRet.class);
    private int recnum;
    private int sequencia;
    private String data_entrada;
    private String hora_entrada;
    private String cnpj;
    private int ano_competencia;
    private String mes_competencia;
    private String data_vencimento;
    private int matricula;
    private int codigo_escola;
    private int codigo_evento;
    private int prestacao;
    private String vencimento;
    private int codigo_da_fonte;
    private String descricao;
    /**
     * The money fields total, desconto, total_com_desc and total_pago stay as text and are bound
     * with setString, so the file's number format reaches the database unchanged.
     */
    private String total;
    private String desconto;
    private String total_com_desc;
    private String total_pago;
    private String data_pagamento;
    private String cpf_responsavel;
    private int cod_ocorrencia;
    private String id_cobranca;
    private String observacao;

    /**
     * Inserts or updates every line of the file in keduret, keyed by sequencia, then deletes the
     * file. A failing statement is logged and the next line is read. SQL and IO errors on the file
     * or connection are logged, not thrown; after any such error or a failing statement the file
     * is kept.
     */
    public void salvarKeduRet(String FILENAME) throws IOException {
        // atualizados and novos count successful updates and inserts and are logged both per row
        // and as totals at the end; falhou records whether any single statement failed.
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        boolean falhou = false;

        // ISO-8859-1 maps every byte to one character, so no input byte causes a decoding error; a
        // missing file lands in the IOException handler below, and try-with-resources closes both
        // reader and connection on every exit.
        try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));  Connection connection = ConexaoPropertiesHikari.getConnection()) {
            // One Statement serves every existence query; under JDBC, running a new query on it
            // closes the ResultSet of the previous one.
            Statement stm = connection.createStatement();
            String linha;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Quoting makes "},{" a literal separator, and limit -1 keeps trailing empty
                    // fields, so "1},{2},{" gives three fields, the last one empty; a line needs
                    // at least 24 fields to get past campos[23].
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Fields are assigned in order, so when a later parse fails the earlier fields
                    // already hold this line's values while the rest still hold the previous
                    // line's.
                    recnum = Integer.parseInt(campos[0]);
                    sequencia = Integer.parseInt(campos[1]);
                    data_entrada = campos[2];
                    hora_entrada = campos[3];
                    cnpj = campos[4];
                    ano_competencia = Integer.parseInt(campos[5]);
                    mes_competencia = campos[6];
                    data_vencimento = campos[7];
                    matricula = Integer.parseInt(campos[8]);
                    codigo_escola = Integer.parseInt(campos[9]);
                    codigo_evento = Integer.parseInt(campos[10]);
                    prestacao = Integer.parseInt(campos[11]);
                    vencimento = campos[12];
                    codigo_da_fonte = Integer.parseInt(campos[13]);
                    descricao = campos[14];
                    total = campos[15];
                    desconto = campos[16];
                    total_com_desc = campos[17];
                    total_pago = campos[18];
                    data_pagamento = campos[19];
                    cpf_responsavel = campos[20];
                    cod_ocorrencia = Integer.parseInt(campos[21]);
                    id_cobranca = campos[22];
                    observacao = campos[23];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A short line, such as one with 23 fields failing at campos[23], or a
                    // non-numeric integer field skips only this line without setting falhou, so
                    // the file can still be deleted; data_entrada here is whatever the last
                    // successful assignment left, or null before any.
                    logger.info(exception + " Matricula:" + data_entrada);
                    continue;
                }

                // Existence is decided by sequencia alone.
                String cmd = "SELECT sequencia FROM keduret WHERE sequencia=" + sequencia;
                // An SQLException from this query is not caught per line; it ends the whole run
                // through the outer handler, and the file is then kept.
                ResultSet res = stm.executeQuery(cmd);

                // A matching row is overwritten column by column; with no match the record is
                // inserted as new.
                if (res.next()) {
                    // The 25 placeholders are the 24 SET columns in file order, followed by the
                    // WHERE key.
                    String queryUpdate = "UPDATE keduret SET recnum=?, sequencia=?, data_entrada=?, hora_entrada=?, cnpj=?, ano_competencia=?, mes_competencia=?, data_vencimento=?, matricula=?, codigo_escola=?, codigo_evento=?, prestacao=?, vencimento=?, codigo_da_fonte=?, descricao=?, total=?, desconto=?, total_com_desc=?, total_pago=?, data_pagamento=?, cpf_responsavel=?, cod_ocorrencia=?, id_cobranca=?, observacao=? WHERE  sequencia=?";

                    try ( PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {

                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, sequencia);

                        // A date field that is ten spaces, the text null or empty is bound as SQL
                        // NULL of type DATE; any other text is bound as a string and its
                        // conversion is left to the driver and database. The same test repeats for
                        // data_vencimento, vencimento and data_pagamento in both statements.
                        if (data_entrada.equals("          ") || data_entrada.equals("null") || data_entrada.isEmpty()) {
                            pstmt.setNull(3, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(3, data_entrada);
                        }
                        pstmt.setString(4, hora_entrada);
                        pstmt.setString(5, cnpj);

                        pstmt.setInt(6, ano_competencia);
                        pstmt.setString(7, mes_competencia);

                        if (data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty()) {
                            pstmt.setNull(8, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(8, data_vencimento);
                        }

                        pstmt.setInt(9, matricula);
                        pstmt.setInt(10, codigo_escola);
                        pstmt.setInt(11, codigo_evento);
                        pstmt.setInt(12, prestacao);

                        if (vencimento.equals("          ") || vencimento.equals("null") || vencimento.isEmpty()) {
                            pstmt.setNull(13, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(13, vencimento);
                        }

                        pstmt.setInt(14, codigo_da_fonte);
                        pstmt.setString(15, descricao);
                        pstmt.setString(16, total);
                        pstmt.setString(17, desconto);
                        pstmt.setString(18, total_com_desc);
                        pstmt.setString(19, total_pago);

                        if (data_pagamento.equals("          ") || data_pagamento.equals("null") || data_pagamento.isEmpty()) {
                            pstmt.setNull(20, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(20, data_pagamento);
                        }
                        pstmt.setString(21, cpf_responsavel);
                        pstmt.setInt(22, cod_ocorrencia);
                        pstmt.setString(23, id_cobranca);
                        pstmt.setString(24, observacao);
                        // Parameter 25 repeats sequencia, which parameter 2 also writes back, so
                        // the row's key value does not change.
                        pstmt.setInt(25, sequencia);
                        pstmt.executeUpdate();
                        // Counted once executeUpdate returns without error, whatever number of
                        // rows it reports.
                        atualizados++;
                        logger.info("Alunos(s) atualizado(s): {}", atualizados);
                        pstmt.close();

                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // A failed update keeps the input file but does not stop the loop; the
                        // remaining lines are still processed.
                        falhou = true;
                    }
                } else {
                    // Closed before the insert; in the update branch the next executeQuery on stm
                    // closes it instead.
                    res.close();
                    // Same 24 columns and the same binding order as the update, without the WHERE
                    // key.
                    String queryInsert = "INSERT INTO keduret (recnum,sequencia,data_entrada,hora_entrada,cnpj,ano_competencia,mes_competencia,data_vencimento,matricula,codigo_escola,codigo_evento,prestacao,vencimento,codigo_da_fonte,descricao,total,desconto,total_com_desc,total_pago,data_pagamento,cpf_responsavel,cod_ocorrencia,id_cobranca,observacao) VALUES (?,?,?,?,?,?,?,?,?,?,  ?,?,?,?,?,?,?,?,?,?,  ?,?,?,?)";

                    try ( PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {

                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, sequencia);

                        if (data_entrada.equals("          ") || data_entrada.equals("null") || data_entrada.isEmpty()) {
                            pstmt.setNull(3, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(3, data_entrada);
                        }
                        pstmt.setString(4, hora_entrada);
                        pstmt.setString(5, cnpj);

                        pstmt.setInt(6, ano_competencia);
                        pstmt.setString(7, mes_competencia);

                        if (data_vencimento.equals("          ") || data_vencimento.equals("null") || data_vencimento.isEmpty()) {
                            pstmt.setNull(8, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(8, data_vencimento);
                        }

                        pstmt.setInt(9, matricula);
                        pstmt.setInt(10, codigo_escola);
                        pstmt.setInt(11, codigo_evento);
                        pstmt.setInt(12, prestacao);

                        if (vencimento.equals("          ") || vencimento.equals("null") || vencimento.isEmpty()) {
                            pstmt.setNull(13, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(13, vencimento);
                        }

                        pstmt.setInt(14, codigo_da_fonte);
                        pstmt.setString(15, descricao);
                        pstmt.setString(16, total);
                        pstmt.setString(17, desconto);
                        pstmt.setString(18, total_com_desc);
                        pstmt.setString(19, total_pago);

                        if (data_pagamento.equals("          ") || data_pagamento.equals("null") || data_pagamento.isEmpty()) {
                            pstmt.setNull(20, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(20, data_pagamento);
                        }

                        pstmt.setString(21, cpf_responsavel);
                        pstmt.setInt(22, cod_ocorrencia);
                        pstmt.setString(23, id_cobranca);
                        pstmt.setString(24, observacao);
                        pstmt.execute();
                        // Incremented only after execute returns without an SQLException.
                        novos++;
                        logger.info("Alunos(s) cadastrado(s): {}", novos);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // As with the update, an insert failure keeps the file and the loop goes
                        // on with the next line.
                        falhou = true;
                    }
                }
            }
            connection.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            // Returning here also skips the summary totals logged at the end.
            return;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }
        // Not reached after a caught SQL or IO error, and a failed statement sets falhou, so the
        // file is then kept.
        File fileTxt = new File(FILENAME);
        // A false result from delete, for example when the file cannot be removed, only suppresses
        // the log line; it is not reported otherwise.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Totals are logged whether or not the file was deleted.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes keduret rows whose sequencia is the first field of each line; the rest of the line
     * is ignored. An empty or non-numeric first field is logged and the line skipped.
     */
    public void deletarKeduRet(String FILENAME) throws IOException {

        // Counts rows actually deleted; it is not logged as a total.
        int atualizados = 0;
        String[] campos = null;
        boolean falhou = false;

        // Only SQLException is caught below, so failing to open the file throws the IOException to
        // the caller, unlike salvarKeduRet, which logs it.
        try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try ( Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Criando a consulta
                Statement stm = connection.createStatement();
                String linha;// reading lines until the end of the file

                while ((linha = reader.readLine()) != null) {
                    // split line string into an array
                    // using "},{" as a separator
                    campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                        // An empty or non-numeric first field raises NumberFormatException and
                        // skips the line; split with limit -1 always returns at least one element,
                        // so campos[0] exists.
                        sequencia = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Matricula:" + data_entrada);
                        continue;
                    }
                    // The SELECT makes a sequencia missing from the table a silent no-op, neither
                    // counted nor logged; a failure of this query reaches the outer handler and
                    // keeps the file.
                    String cmd = "SELECT sequencia FROM keduret WHERE sequencia=" + sequencia;
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // sequencia is a parsed int, so the concatenated text is only digits with
                        // an optional minus sign.
                        String queryDelete = "DELETE FROM keduret WHERE sequencia=" + sequencia;
                        try ( PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

                            pstmt.execute();

                            atualizados++;
                            // This method does not assign data_entrada; the log shows the value an
                            // earlier salvarKeduRet left on this instance, or null.
                            logger.info(" Matrícula:" + data_entrada + " excluída");
                            pstmt.close();

                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed DELETE keeps the file and the loop continues with the next
                            // line.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Returning skips the file deletion below.
                return;
            }
        }

        File fileTxt = new File(FILENAME);
        // The file is removed only when every DELETE that ran succeeded.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
