/*
 * Imports rows of the bcodefrm table from a text file, and removes rows named by another such
 * file, with one line per row. Each line is split on the literal "},{" into positional fields that
 * fill the instance fields, which hold the line being handled and are shared by both methods.
 * salvarBcoDefRm looks each key up, queues an update or an insert, and flushes both batches every
 * 118 queued rows. deletarBcoDefRm queues a delete only for keys it finds. Both take a connection
 * from ConexaoPropertiesHikari.getConnection() and delete the input file only when no error was
 * recorded, while lines that fail to parse are skipped without keeping the file.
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
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * AutoCloseable lets callers hold an instance in try-with-resources; each method opens and closes
 * its own reader, connection and statements, so close has nothing to release.
 */
public class BcoDefRm implements AutoCloseable{

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(BcoDefRm.class);

    /**
     * These fields mirror bcodefrm columns and are overwritten from each line's fields, so after a
     * call they hold the last line read. recnum, codigo_banco and num_definicao come from
     * positions 0, 1 and 2 and must parse as int, and descricao comes from position 3.
     * codigo_banco and num_definicao together form the lookup key in both methods.
     */
    private int recnum;
    private int codigo_banco;
    private int num_definicao;
    private String descricao;

    /**
     * Taken from positions 4 to 13 in order: registro_tipo0 is campos[4] and registro_tipo9 is
     * campos[13].
     */
    private String registro_tipo0;
    private String registro_tipo1;
    private String registro_tipo2;
    private String registro_tipo3;
    private String registro_tipo4;
    private String registro_tipo5;
    private String registro_tipo6;
    private String registro_tipo7;
    private String registro_tipo8;
    private String registro_tipo9;

    /**
     * Positions 14 to 23, each parsed with Integer.parseInt, so one non-numeric entry makes the
     * whole line skipped.
     */
    private int tam_reg_tipo0;
    private int tam_reg_tipo1;
    private int tam_reg_tipo2;
    private int tam_reg_tipo3;
    private int tam_reg_tipo4;
    private int tam_reg_tipo5;
    private int tam_reg_tipo6;
    private int tam_reg_tipo7;
    private int tam_reg_tipo8;
    private int tam_reg_tipo9;

    /**
     * Positions 24 to 33, stored as given.
     */
    private String descr_reg_tipo0;
    private String descr_reg_tipo1;
    private String descr_reg_tipo2;
    private String descr_reg_tipo3;
    private String descr_reg_tipo4;
    private String descr_reg_tipo5;
    private String descr_reg_tipo6;
    private String descr_reg_tipo7;
    private String descr_reg_tipo8;
    private String descr_reg_tipo9;

    /**
     * Positions 34, 35 and 36.
     */
    private String tipo_header;
    private String tipo_detalhe;
    private String tipo_trailler;

    /**
     * Positions 37 and 38.
     */
    private String nao_repetir_tip;
    private String fim_de_registro;

    /**
     * Positions 39 to 41.
     */
    private String arquivo_saida;
    private String programa_conv;
    private String arquivo_conv;

    /**
     * Positions 42 and 43.
     */
    private String desmembra_a;
    private String arquivo_a;

    /**
     * Positions 44 and 45.
     */
    private String desmembra_b;
    private String arquivo_b;

    /**
     * Positions 46 to 51; mod_nossonumero at position 50 is the only one parsed as int, and the
     * rest are stored as text.
     */
    private String lei_nossonumero;
    private String lim_nossonumero;
    private String vlr_nossonumero;
    private String pso_nossonumero;
    private int mod_nossonumero;
    private String opc_nossonumero;

    /**
     * Positions 52 and 53.
     */
    private String d10_nossonumero;
    private String d11_nossonumero;

    /**
     * Positions 54 to 60; mod_seu_numero at position 59 is parsed as int.
     */
    private String ha_uso_empresa;
    private String lei_seu_numero;
    private String lim_seu_numero;
    private String vlr_seu_numero;
    private String pso_seu_numero;
    private int mod_seu_numero;
    private String opc_seu_numero;

    /**
     * Positions 61 and 62.
     */
    private String d10_seu_numero;
    private String d11_seu_numero;

    /**
     * seq_remessa and seq_dat_remessa, at positions 63 and 65, are ints; dat_ult_remessa at
     * position 64 stays text and is sent as NULL when blank, as handled where it is bound.
     */
    private int seq_remessa;
    private String dat_ult_remessa;
    private int seq_dat_remessa;

    /**
     * Positions 66 and 67.
     */
    private String filtro_antes;
    private String filtro_depois;

    /**
     * Positions 68 and 69.
     */
    private String mensagem1;
    private String mensagem2;

    /**
     * Positions 70 to 73; bloqueado at position 73 is the last field read and is parsed as int, so
     * a line needs at least 74 fields.
     */
    private String t77_nossonumero;
    private String cedente_cnpj;
    private String cedente_end;
    private int bloqueado;

    /**
     * Nothing to set up; the fields get values only while one of the two methods reads a line.
     */
    public BcoDefRm() {
    }

    /**
     * Reads the file line by line and writes each line as one bcodefrm row, keyed by codigo_banco
     * and num_definicao. An existing key is updated in place and a new key is inserted. Errors are
     * logged rather than thrown, and the input file is deleted at the end unless opening, reading
     * or a database step failed.
     */
    public void salvarBcoDefRm(String FILENAME) throws IOException {

        logger.info("Iniciando salvarBcoDefRm");
        // Both counters grow when a row is queued, not when its batch runs, so the logged totals
        // include rows whose batch later fails.
        int atualizados = 0;
        int novos = 0;
        // Rows queued since the last flush, updates and inserts together.
        int count = 0;
        // With no repeated keys, a file of 300 valid lines flushes after the 118th and 236th rows,
        // and the remaining 64 are flushed after the loop.
        int batchsize = 118;

        String linha = null;
        // Declared outside the try so the finally block can clear them.
        String[] campos = null;
        // Kept outside the try so the finally block can close the last ResultSet; running
        // selectStmt again closes the previous one, as JDBC does for a re-executed statement.
        ResultSet res = null;
        // Keys queued for insert but not yet flushed, written as codigo_banco, a comma, then
        // num_definicao, so 1 and 23 give "1,23"; the comma keeps that key apart from 12 and 3.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        // Resources are closed in reverse order (statements, connection, then reader) before the
        // finally block runs. ISO-8859-1 maps every byte to one character, so reading never fails
        // on an unexpected byte.
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM bcodefrm WHERE codigo_banco = ? AND num_definicao=?"
                );
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE bcodefrm SET "
                                + "recnum=?, descricao=?, registro_tipo0=?, "
                                + "registro_tipo1=?, registro_tipo2=?, "
                                + "registro_tipo3=?, registro_tipo4=?, "
                                + "registro_tipo5=?, registro_tipo6=?, "
                                + "registro_tipo7=?, registro_tipo8=?, "
                                + "registro_tipo9=?, "
                                + "tam_reg_tipo0=?, tam_reg_tipo1=?, "
                                + "tam_reg_tipo2=?, tam_reg_tipo3=?, "
                                + "tam_reg_tipo4=?, tam_reg_tipo5=?, "
                                + "tam_reg_tipo6=?, tam_reg_tipo7=?, "
                                + "tam_reg_tipo8=?, tam_reg_tipo9=?, "
                                + "descr_reg_tipo0=?, descr_reg_tipo1=?, descr_reg_tipo2=?, "
                                + "descr_reg_tipo3=?, descr_reg_tipo4=?, descr_reg_tipo5=?, "
                                + "descr_reg_tipo6=?, descr_reg_tipo7=?, descr_reg_tipo8=?, descr_reg_tipo9=?, "
                                + "tipo_header=?, tipo_detalhe=?, tipo_trailler=?, "
                                + "nao_repetir_tip=?, fim_de_registro=?, "
                                + "arquivo_saida=?, programa_conv=?, arquivo_conv=?, "
                                + "desmembra_a=?, arquivo_a=?, "
                                + "desmembra_b=?, arquivo_b=?, "
                                + "lei_nossonumero=?, lim_nossonumero=?, vlr_nossonumero=?, "
                                + "pso_nossonumero=?, mod_nossonumero=?, opc_nossonumero=?, "
                                + "d10_nossonumero=?, d11_nossonumero=?, "
                                + "ha_uso_empresa=?, lei_seu_numero=?, lim_seu_numero=?, vlr_seu_numero=?, "
                                + "pso_seu_numero=?, mod_seu_numero=?, opc_seu_numero=?, "
                                + "d10_seu_numero=?, d11_seu_numero=?, "
                                + "seq_remessa=?, dat_ult_remessa=?, seq_dat_remessa=?, "
                                + "filtro_antes=?, filtro_depois=?, "
                                + "mensagem1=?, mensagem2=?, "
                                + "t77_nossonumero=?, cedente_cnpj=?, cedente_end=?, bloqueado=? "
                                + "WHERE id=?"
                );
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO bcodefrm (recnum, codigo_banco, num_definicao, "
                                + "descricao, registro_tipo0, registro_tipo1, registro_tipo2, "
                                + "registro_tipo3, registro_tipo4, registro_tipo5, registro_tipo6, "
                                + "registro_tipo7, registro_tipo8, registro_tipo9, "
                                + "tam_reg_tipo0, tam_reg_tipo1, tam_reg_tipo2, tam_reg_tipo3, "
                                + "tam_reg_tipo4, tam_reg_tipo5, tam_reg_tipo6, tam_reg_tipo7, "
                                + "tam_reg_tipo8, tam_reg_tipo9, descr_reg_tipo0, descr_reg_tipo1, "
                                + "descr_reg_tipo2, descr_reg_tipo3, descr_reg_tipo4, descr_reg_tipo5, "
                                + "descr_reg_tipo6, descr_reg_tipo7, descr_reg_tipo8, descr_reg_tipo9, "
                                + "tipo_header, tipo_detalhe, tipo_trailler, "
                                + "nao_repetir_tip, fim_de_registro, arquivo_saida, programa_conv, arquivo_conv, "
                                + "desmembra_a, arquivo_a, desmembra_b, arquivo_b, lei_nossonumero, "
                                + "lim_nossonumero, vlr_nossonumero, pso_nossonumero, mod_nossonumero, "
                                + "opc_nossonumero, d10_nossonumero, d11_nossonumero, "
                                + "ha_uso_empresa, lei_seu_numero, lim_seu_numero, vlr_seu_numero, pso_seu_numero, "
                                + "mod_seu_numero, opc_seu_numero, d10_seu_numero, d11_seu_numero, "
                                + "seq_remessa, dat_ult_remessa, seq_dat_remessa, "
                                + "filtro_antes, filtro_depois, "
                                + "mensagem1, mensagem2, t77_nossonumero, cedente_cnpj, cedente_end, bloqueado) "
                                + "VALUES ("
                                + "?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, "
                                + "?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, "
                                + "?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, "
                                + "?,?,?,?,?,?,?,?,?,?, ?,?,?,?)"
                )
        ) {
            falhou = false;
            // Each line is one row; a bad line is skipped and the loop carries on with the next.
            while ((linha = reader.readLine()) != null) {
                try {
                    // The separator is quoted because braces are regex metacharacters, and limit
                    // -1 keeps trailing empty fields, so "5},{},{" yields "5", "" and "". Nothing
                    // trims the pieces, so spaces inside a text field are stored as they are.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Integer.parseInt rejects empty or padded text such as "" or " 7" with
                    // NumberFormatException, which skips the line. Fields set before the failing
                    // one keep their new values, but the skipped line is never written.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_banco = Integer.parseInt(campos[1]);
                    num_definicao = Integer.parseInt(campos[2]);
                    descricao = campos[3];
                    registro_tipo0 = campos[4];
                    registro_tipo1 = campos[5];
                    registro_tipo2 = campos[6];
                    registro_tipo3 = campos[7];
                    registro_tipo4 = campos[8];
                    registro_tipo5 = campos[9];
                    registro_tipo6 = campos[10];
                    registro_tipo7 = campos[11];
                    registro_tipo8 = campos[12];
                    registro_tipo9 = campos[13];
                    tam_reg_tipo0 = Integer.parseInt(campos[14]);
                    tam_reg_tipo1 = Integer.parseInt(campos[15]);
                    tam_reg_tipo2 = Integer.parseInt(campos[16]);
                    tam_reg_tipo3 = Integer.parseInt(campos[17]);
                    tam_reg_tipo4 = Integer.parseInt(campos[18]);
                    tam_reg_tipo5 = Integer.parseInt(campos[19]);
                    tam_reg_tipo6 = Integer.parseInt(campos[20]);
                    tam_reg_tipo7 = Integer.parseInt(campos[21]);
                    tam_reg_tipo8 = Integer.parseInt(campos[22]);
                    tam_reg_tipo9 = Integer.parseInt(campos[23]);
                    descr_reg_tipo0 = campos[24];
                    descr_reg_tipo1 = campos[25];
                    descr_reg_tipo2 = campos[26];
                    descr_reg_tipo3 = campos[27];
                    descr_reg_tipo4 = campos[28];
                    descr_reg_tipo5 = campos[29];
                    descr_reg_tipo6 = campos[30];
                    descr_reg_tipo7 = campos[31];
                    descr_reg_tipo8 = campos[32];
                    descr_reg_tipo9 = campos[33];
                    tipo_header = campos[34];
                    tipo_detalhe = campos[35];
                    tipo_trailler = campos[36];
                    nao_repetir_tip = campos[37];
                    fim_de_registro = campos[38];
                    arquivo_saida = campos[39];
                    programa_conv = campos[40];
                    arquivo_conv = campos[41];
                    desmembra_a = campos[42];
                    arquivo_a = campos[43];
                    desmembra_b = campos[44];
                    arquivo_b = campos[45];
                    lei_nossonumero = campos[46];
                    lim_nossonumero = campos[47];
                    vlr_nossonumero = campos[48];
                    pso_nossonumero = campos[49];
                    mod_nossonumero = Integer.parseInt(campos[50]);
                    opc_nossonumero = campos[51];
                    d10_nossonumero = campos[52];
                    d11_nossonumero = campos[53];
                    ha_uso_empresa = campos[54];
                    lei_seu_numero = campos[55];
                    lim_seu_numero = campos[56];
                    vlr_seu_numero = campos[57];
                    pso_seu_numero = campos[58];
                    mod_seu_numero = Integer.parseInt(campos[59]);
                    opc_seu_numero = campos[60];
                    d10_seu_numero = campos[61];
                    d11_seu_numero = campos[62];
                    seq_remessa = Integer.parseInt(campos[63]);
                    dat_ult_remessa = campos[64];
                    seq_dat_remessa = Integer.parseInt(campos[65]);
                    filtro_antes = campos[66];
                    filtro_depois = campos[67];
                    mensagem1 = campos[68];
                    mensagem2 = campos[69];
                    t77_nossonumero = campos[70];
                    cedente_cnpj = campos[71];
                    cedente_end = campos[72];
                    // Reading campos[73] throws ArrayIndexOutOfBoundsException when a line has
                    // fewer than 74 fields; fields beyond position 73 are ignored.
                    bloqueado = Integer.parseInt(campos[73]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A skipped line does not set falhou, so a run whose only problems were bad
                    // lines still deletes the file, leaving those lines only in this log entry.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                try {
                    // The key is bound before the possible flush below; running the batches does
                    // not change selectStmt's parameters.
                    selectStmt.setInt(1, codigo_banco);
                    selectStmt.setInt(2, num_definicao);
                    // The same connection runs the flush and the query, so the row inserted for
                    // the earlier line is found and the repeated key becomes an update. For keys
                    // (1,1), (1,2), (1,1), the third line flushes two inserts and count restarts
                    // at 0.
                    if (pendentes.contains(codigo_banco + "," + num_definicao)) {
                        // An SQLException from either batch goes to the catch after the
                        // row-building block, so this line is not queued and falhou is set.
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // Only the first id returned is used; the update targets that single row by
                    // id.
                    if (res.next()) {
                        // Parameters follow the SET list: 1 is recnum, 72 is bloqueado and 73 is
                        // the id in the WHERE clause. codigo_banco and num_definicao are not
                        // rewritten because they are the key.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, descricao);
                        updateStmt.setString(3, registro_tipo0);
                        updateStmt.setString(4, registro_tipo1);
                        updateStmt.setString(5, registro_tipo2);
                        updateStmt.setString(6, registro_tipo3);
                        updateStmt.setString(7, registro_tipo4);
                        updateStmt.setString(8, registro_tipo5);
                        updateStmt.setString(9, registro_tipo6);
                        updateStmt.setString(10, registro_tipo7);
                        updateStmt.setString(11, registro_tipo8);
                        updateStmt.setString(12, registro_tipo9);
                        updateStmt.setInt(13, tam_reg_tipo0);
                        updateStmt.setInt(14, tam_reg_tipo1);
                        updateStmt.setInt(15, tam_reg_tipo2);
                        updateStmt.setInt(16, tam_reg_tipo3);
                        updateStmt.setInt(17, tam_reg_tipo4);
                        updateStmt.setInt(18, tam_reg_tipo5);
                        updateStmt.setInt(19, tam_reg_tipo6);
                        updateStmt.setInt(20, tam_reg_tipo7);
                        updateStmt.setInt(21, tam_reg_tipo8);
                        updateStmt.setInt(22, tam_reg_tipo9);
                        updateStmt.setString(23, descr_reg_tipo0);
                        updateStmt.setString(24, descr_reg_tipo1);
                        updateStmt.setString(25, descr_reg_tipo2);
                        updateStmt.setString(26, descr_reg_tipo3);
                        updateStmt.setString(27, descr_reg_tipo4);
                        updateStmt.setString(28, descr_reg_tipo5);
                        updateStmt.setString(29, descr_reg_tipo6);
                        updateStmt.setString(30, descr_reg_tipo7);
                        updateStmt.setString(31, descr_reg_tipo8);
                        updateStmt.setString(32, descr_reg_tipo9);
                        updateStmt.setString(33, tipo_header);
                        updateStmt.setString(34, tipo_detalhe);
                        updateStmt.setString(35, tipo_trailler);
                        updateStmt.setString(36, nao_repetir_tip);
                        updateStmt.setString(37, fim_de_registro);
                        updateStmt.setString(38, arquivo_saida);
                        updateStmt.setString(39, programa_conv);
                        updateStmt.setString(40, arquivo_conv);
                        updateStmt.setString(41, desmembra_a);
                        updateStmt.setString(42, arquivo_a);
                        updateStmt.setString(43, desmembra_b);
                        updateStmt.setString(44, arquivo_b);
                        updateStmt.setString(45, lei_nossonumero);
                        updateStmt.setString(46, lim_nossonumero);
                        updateStmt.setString(47, vlr_nossonumero);
                        updateStmt.setString(48, pso_nossonumero);
                        updateStmt.setInt(49, mod_nossonumero);
                        updateStmt.setString(50, opc_nossonumero);
                        updateStmt.setString(51, d10_nossonumero);
                        updateStmt.setString(52, d11_nossonumero);
                        updateStmt.setString(53, ha_uso_empresa);
                        updateStmt.setString(54, lei_seu_numero);
                        updateStmt.setString(55, lim_seu_numero);
                        updateStmt.setString(56, vlr_seu_numero);
                        updateStmt.setString(57, pso_seu_numero);
                        updateStmt.setInt(58, mod_seu_numero);
                        updateStmt.setString(59, opc_seu_numero);
                        updateStmt.setString(60, d10_seu_numero);
                        updateStmt.setString(61, d11_seu_numero);
                        updateStmt.setInt(62, seq_remessa);
                        // Exactly ten spaces, the text "null" or an empty field become SQL NULL;
                        // anything else, even two spaces, is sent as a string for the database to
                        // handle.
                        if (dat_ult_remessa.equals("          ") || dat_ult_remessa.equals("null") || dat_ult_remessa.isEmpty()) {
                            updateStmt.setNull(63, Types.DATE);
                        } else {
                            updateStmt.setString(63, dat_ult_remessa);
                        }
                        updateStmt.setInt(64, seq_dat_remessa);
                        updateStmt.setString(65, filtro_antes);
                        updateStmt.setString(66, filtro_depois);
                        updateStmt.setString(67, mensagem1);
                        updateStmt.setString(68, mensagem2);
                        updateStmt.setString(69, t77_nossonumero);
                        updateStmt.setString(70, cedente_cnpj);
                        updateStmt.setString(71, cedente_end);
                        updateStmt.setInt(72, bloqueado);
                        // The id found by the lookup.
                        updateStmt.setInt(73, res.getInt(1));
                        // The row is only queued here and is written when the batch is flushed.
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // The insert list has codigo_banco and num_definicao at 2 and 3, so from
                        // descricao on each index is one higher than in the update:
                        // dat_ult_remessa is 65 here and 63 there, and bloqueado is 74 here and 72
                        // there.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_banco);
                        insertStmt.setInt(3, num_definicao);
                        insertStmt.setString(4, descricao);
                        insertStmt.setString(5, registro_tipo0);
                        insertStmt.setString(6, registro_tipo1);
                        insertStmt.setString(7, registro_tipo2);
                        insertStmt.setString(8, registro_tipo3);
                        insertStmt.setString(9, registro_tipo4);
                        insertStmt.setString(10, registro_tipo5);
                        insertStmt.setString(11, registro_tipo6);
                        insertStmt.setString(12, registro_tipo7);
                        insertStmt.setString(13, registro_tipo8);
                        insertStmt.setString(14, registro_tipo9);
                        insertStmt.setInt(15, tam_reg_tipo0);
                        insertStmt.setInt(16, tam_reg_tipo1);
                        insertStmt.setInt(17, tam_reg_tipo2);
                        insertStmt.setInt(18, tam_reg_tipo3);
                        insertStmt.setInt(19, tam_reg_tipo4);
                        insertStmt.setInt(20, tam_reg_tipo5);
                        insertStmt.setInt(21, tam_reg_tipo6);
                        insertStmt.setInt(22, tam_reg_tipo7);
                        insertStmt.setInt(23, tam_reg_tipo8);
                        insertStmt.setInt(24, tam_reg_tipo9);
                        insertStmt.setString(25, descr_reg_tipo0);
                        insertStmt.setString(26, descr_reg_tipo1);
                        insertStmt.setString(27, descr_reg_tipo2);
                        insertStmt.setString(28, descr_reg_tipo3);
                        insertStmt.setString(29, descr_reg_tipo4);
                        insertStmt.setString(30, descr_reg_tipo5);
                        insertStmt.setString(31, descr_reg_tipo6);
                        insertStmt.setString(32, descr_reg_tipo7);
                        insertStmt.setString(33, descr_reg_tipo8);
                        insertStmt.setString(34, descr_reg_tipo9);
                        insertStmt.setString(35, tipo_header);
                        insertStmt.setString(36, tipo_detalhe);
                        insertStmt.setString(37, tipo_trailler);
                        insertStmt.setString(38, nao_repetir_tip);
                        insertStmt.setString(39, fim_de_registro);
                        insertStmt.setString(40, arquivo_saida);
                        insertStmt.setString(41, programa_conv);
                        insertStmt.setString(42, arquivo_conv);
                        insertStmt.setString(43, desmembra_a);
                        insertStmt.setString(44, arquivo_a);
                        insertStmt.setString(45, desmembra_b);
                        insertStmt.setString(46, arquivo_b);
                        insertStmt.setString(47, lei_nossonumero);
                        insertStmt.setString(48, lim_nossonumero);
                        insertStmt.setString(49, vlr_nossonumero);
                        insertStmt.setString(50, pso_nossonumero);
                        insertStmt.setInt(51, mod_nossonumero);
                        insertStmt.setString(52, opc_nossonumero);
                        insertStmt.setString(53, d10_nossonumero);
                        insertStmt.setString(54, d11_nossonumero);
                        insertStmt.setString(55, ha_uso_empresa);
                        insertStmt.setString(56, lei_seu_numero);
                        insertStmt.setString(57, lim_seu_numero);
                        insertStmt.setString(58, vlr_seu_numero);
                        insertStmt.setString(59, pso_seu_numero);
                        insertStmt.setInt(60, mod_seu_numero);
                        insertStmt.setString(61, opc_seu_numero);
                        insertStmt.setString(62, d10_seu_numero);
                        insertStmt.setString(63, d11_seu_numero);
                        insertStmt.setInt(64, seq_remessa);
                        // Same blank rule as in the update branch.
                        if (dat_ult_remessa.equals("          ") || dat_ult_remessa.equals("null") || dat_ult_remessa.isEmpty()) {
                            insertStmt.setNull(65, Types.DATE);
                        } else {
                            insertStmt.setString(65, dat_ult_remessa);
                        }
                        insertStmt.setInt(66, seq_dat_remessa);
                        insertStmt.setString(67, filtro_antes);
                        insertStmt.setString(68, filtro_depois);
                        insertStmt.setString(69, mensagem1);
                        insertStmt.setString(70, mensagem2);
                        insertStmt.setString(71, t77_nossonumero);
                        insertStmt.setString(72, cedente_cnpj);
                        insertStmt.setString(73, cedente_end);
                        insertStmt.setInt(74, bloqueado);
                        insertStmt.addBatch();
                        // Lets a later line with this key flush the batches before its lookup.
                        pendentes.add(codigo_banco + "," + num_definicao);
                        novos++;
                    }

                    // Both batches are flushed together every 118 queued rows, counting updates
                    // and inserts alike. Lookups only see rows already flushed, so a key already
                    // queued for insert flushes both batches before its lookup.
                    if (++count == batchsize) {
                        // Within a flush all updates run before all inserts, regardless of their
                        // order in the file. count is reset first and a failed update batch does
                        // not skip the inserts, so a failed flush does not stop the later ones.
                        count = 0; // Reinicia o contador de batch
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // The failure is logged and marks the run as failed, which keeps the
                            // file.
                            falhou = true;
                        }
                        // This call is outside the inner try, so an SQLException here goes to the
                        // per-line catch and pendentes is not cleared.
                        insertStmt.executeBatch();
                        // Everything queued is now flushed, so lookups find these keys and need no
                        // early flush for them.
                        pendentes.clear();
                        logger.info("BcoDefRm(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // Logged and marked as failed so the file is kept; the loop goes on to the
                    // next line.
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
            }
            // Flushes whatever the loop left queued, updates before inserts as in the loop.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
                // An SQLException here is caught by the method-level catch, which marks the run as
                // failed.
                insertStmt.executeBatch();
                logger.info("BcoDefRm(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (SQLException | IOException ex) {
            // Also catches FileNotFoundException for a missing file and read errors from readLine.
            // falhou is still true in the first case and is set here for the others.
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // Runs after try-with-resources has closed the statements, which closes this ResultSet
            // along with its statement, so this call normally has no effect.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Runs even after an error, but the file is kept when a database or read step failed,
            // so a failed import can be repeated from the same file.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // Counts are of queued rows, so they can exceed the rows actually written when a batch
            // failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarBcoDefRm");
        }
    }

    /**
     * Removes bcodefrm rows for each line of the file, using each line's codigo_banco and
     * num_definicao values as the key. The file is deleted afterwards, unless a database error
     * occurred.
     */
    public void deletarBcoDefRm(String FILENAME) throws IOException {
        // Counts deletes when they are queued, before their batch runs.
        int excluido = 0;
        // Deletes queued since the last flush; keys not found do not add to it.
        int count = 0;
        int batchsize = 118;
        // Starts false, unlike salvarBcoDefRm, because an open or read failure throws IOException
        // out of the method before the file step is reached.
        boolean falhou = false;

        String[] campos = null;
        ResultSet res = null; // Definir res fora do try-with-resources

        // Same ISO-8859-1 reading as in salvarBcoDefRm; only the connection and two statements are
        // needed here.
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM bcodefrm WHERE codigo_banco=? AND num_definicao=?"
                );
                PreparedStatement deleteStmt = connection.prepareStatement(
                        "DELETE FROM bcodefrm WHERE codigo_banco=? AND num_definicao=?"
                )) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Only positions 1 and 2 are read, so a line needs at least three fields;
                    // "9},{10},{2" gives codigo_banco 10 and num_definicao 2.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    codigo_banco = Integer.parseInt(campos[1]); num_definicao = Integer.parseInt(campos[2]);
                    selectStmt.setInt(1, codigo_banco);
                    selectStmt.setInt(2, num_definicao);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Logged at info level with the fields' current values; if position 2 failed
                    // to parse, num_definicao still holds the value from the previous line.
                    logger.info(exception + " Banco:" + codigo_banco + " Definição:" + num_definicao);
                    continue;
                }

                try {
                    selectStmt.setInt(1, codigo_banco);
                    selectStmt.setInt(2, num_definicao);
                    // Checks that the key exists before queuing a delete, so absent keys are
                    // neither counted nor sent.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        deleteStmt.setInt(1, codigo_banco);
                        deleteStmt.setInt(2, num_definicao);
                        // The delete matches every row with this key, not only the id the lookup
                        // returned.
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                        logger.info(" Banco:" + codigo_banco + " Definição:" + num_definicao + " excluída.");
                    }

                    // With 300 existing keys, flushes happen after the 118th and 236th queued
                    // deletes, and the last 64 are flushed after the loop.
                    if (count == batchsize) {
                        count = 0;
                        // An SQLException here is caught below and marks the run as failed.
                        deleteStmt.executeBatch();
                        logger.info("BcoDefRm(s): {}", excluido);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        // An SQLException from close leaves this finally block, bypasses the
                        // per-line catch, and reaches the method-level catch, ending the loop.
                        res.close(); // Certifique-se de fechar o ResultSet
                    }
                }
            }

            // Flushes the deletes left over after the last full batch.
            if (count > 0) {
                // A failure here goes to the method-level catch and keeps the file.
                deleteStmt.executeBatch();
                logger.info("BcoDefRm(s): {}", excluido);
            }

            // Reached only when nothing was thrown; try-with-resources closes these again on exit,
            // and closing an already closed JDBC object has no effect.
            connection.close();
            selectStmt.close();
            deleteStmt.close();

        } catch (SQLException ex) {
            // Only SQLException is handled here; an IOException from reading leaves the method
            // before the file step.
            logger.error("Erro: ", ex);
            falhou = true;
        }

        // Reached after a normal run or a caught database error; the file is removed only after
        // a run without database errors.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        // Counts queued deletes, including any in a batch that failed.
        logger.info("{} Registro(s) excluído(s)", excluido);
        logger.info("Finalizando deleteBcoDefRm");
    }

    @Override
    public void close() {
        // Only logs, because no resources are held between calls.
        logger.info("Recursos liberados em BcoDefRm.");
    }
}
