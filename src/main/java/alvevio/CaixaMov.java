/*
 * Loads caixamov rows from text files into a database: one method inserts or updates the record on
 * each line, and one deletes the rows whose keys the lines give. Both read the file as ISO-8859-1,
 * split each line on "},{" and copy the fields into the instance fields, which every line
 * overwrites, so after a call they hold the last parsed record. Each call opens its own reader and
 * connection from ConexaoPropertiesHikari inside try-with-resources. A call deletes its input file
 * only when the run met no read or database error. close() only writes a log line.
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

import org.slf4j.LoggerFactory;

//Classe que gerencia as informações de Caixa.
public class CaixaMov implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CaixaMov.class);

    /**
     * Fields for the line being processed, in file order: campos[0] to campos[37] fill recnum
     * through rpx_casa_mag. The int fields go through Integer.parseInt, while dates, times and
     * amounts stay as the raw text of the line.
     */
    private int recnum;
    private int codigo_caixa;
    private String data_abertura;
    private int sequencia;
    private String data_movimento;
    private String hora_movimento;
    private int ptr_item;
    private String cod_documento;
    private String num_documento;
    private String data_pagamento;
    /**
     * The amounts are bound with setString as they appear in the file; no number parsing happens
     * in Java.
     */
    private String vlr_dinheiro;
    private String vlr_documento;
    private String vlr_movimento;
    private String status_cheque;
    private String historico;
    private String mov_concluido;
    private String credito_debito;
    private String seguranca;
    private String banco_bandeira;
    private String agencia;
    private String conta;
    private String cpf;
    private String telefone;
    private int centro_de_custo;
    private String tramite;
    private int prop_banco;
    private int prop_agencia;
    private int prop_conta;
    private String prop_convenio;
    private String prop_definido;
    private String prop_marcar;
    private String mov_sangrado;
    private String din_sangrado;
    private int numero_unico;
    private String tipo_movimento;
    private int estorno_da_seq;
    private int mov_estornado;
    private int rpx_casa_mag;

    /**
     * Reads the file one record per line and inserts or updates caixamov rows keyed by
     * codigo_caixa, data_abertura and sequencia. The file is deleted in the finally block only
     * when no database or read error occurred, so a failed run can be rerun.
     */
    public void salvarCaixaMov(String FILENAME) throws IOException {
        logger.info("Iniciando salvarCaixaMov");
        // atualizados and novos count statements queued with addBatch. A failed batch does not
        // lower them, so the closing log reports queued rows, not rows written.
        int atualizados = 0;
        int novos = 0;
        // Number of lines queued, as update or insert, since the last flush. It is reset to 0 at
        // every flush, including the early flush for a repeated key.
        int count = 0;
        // Stays false until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean sucesso = false;
        // Lookup keys of inserts queued but not yet executed. A key is added only after its insert
        // is queued, and the set is cleared at every flush.
        Set<String> pendentes = new HashSet<>();
        final int batchsize = 118;

        // Declared outside the try so the finally block can reset it.
        String[] campos = null;

        // Holds the latest lookup result so the finally block can close it.
        ResultSet res = null;

        //Processa IOException
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                StandardCharsets.ISO_8859_1)); // Usar apenas try-with-resources
            //Conecta com o banco de dados
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id from caixamov WHERE codigo_caixa=? AND data_abertura<=>? AND sequencia=?");
            PreparedStatement updateStmt = connection.prepareStatement(
                    "UPDATE caixamov SET recnum=?, data_movimento=?, hora_movimento=?, ptr_item=?, cod_documento=?, num_documento=?, data_pagamento=?, vlr_dinheiro=?, vlr_documento=?, vlr_movimento=?,"
                            + " status_cheque=?, historico=?, mov_concluido=?, credito_debito=?, seguranca=?, banco_bandeira=?, agencia=?, conta=?, cpf=?, telefone=?, centro_de_custo=?, tramite=?,"
                            + " prop_banco=?, prop_agencia=?, prop_conta=?, prop_convenio=?, prop_definido=?, prop_marcar=?, mov_sangrado=?, din_sangrado=?, numero_unico=?,"
                            + " tipo_movimento=?, estorno_da_seq=?, mov_estornado=?, rpx_casa_mag=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement(
                    "INSERT INTO caixamov (recnum, codigo_caixa, data_abertura, sequencia, data_movimento, hora_movimento, ptr_item, cod_documento, num_documento, data_pagamento, vlr_dinheiro,"
                            + " vlr_documento, vlr_movimento, status_cheque, historico, mov_concluido, credito_debito, seguranca, banco_bandeira, agencia, conta, cpf, telefone, centro_de_custo,"
                            + " tramite, prop_banco, prop_agencia, prop_conta, prop_convenio, prop_definido, prop_marcar, mov_sangrado, din_sangrado, numero_unico, tipo_movimento, estorno_da_seq, mov_estornado, rpx_casa_mag)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?)")) {
            sucesso = true;
            String linha;

            //Processa IOException
            while ((linha = reader.readLine()) != null) {
                //Processa ArrayIndexOutOfBoundsException e NumberFormatException
                try {
                    // Pattern.quote makes "},{" a literal separator, because braces have a meaning
                    // in a regex. The limit -1 keeps trailing empty fields, so "1},{2},{" splits
                    // into three entries, the last one empty, instead of two.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Fields are assigned in order. If a line fails part way, the earlier fields
                    // already hold this line's values and the later ones the previous line's.
                    // Nothing is bound before the catch skips the line.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_caixa = Integer.parseInt(campos[1]);
                    data_abertura = campos[2];
                    sequencia = Integer.parseInt(campos[3]);
                    data_movimento = campos[4];
                    hora_movimento = campos[5];
                    ptr_item = Integer.parseInt(campos[6]);
                    cod_documento = campos[7];
                    num_documento = campos[8];
                    data_pagamento = campos[9];
                    vlr_dinheiro = campos[10];
                    vlr_documento = campos[11];
                    vlr_movimento = campos[12];
                    status_cheque = campos[13];
                    historico = campos[14];
                    mov_concluido = campos[15];
                    credito_debito = campos[16];
                    seguranca = campos[17];
                    banco_bandeira = campos[18];
                    agencia = campos[19];
                    conta = campos[20];
                    cpf = campos[21];
                    telefone = campos[22];
                    centro_de_custo = Integer.parseInt(campos[23]);
                    tramite = campos[24];
                    prop_banco = Integer.parseInt(campos[25]);
                    prop_agencia = Integer.parseInt(campos[26]);
                    prop_conta = Integer.parseInt(campos[27]);
                    prop_convenio = campos[28];
                    prop_definido = campos[29];
                    prop_marcar = campos[30];
                    mov_sangrado = campos[31];
                    din_sangrado = campos[32];
                    numero_unico = Integer.parseInt(campos[33]);
                    tipo_movimento = campos[34];
                    estorno_da_seq = Integer.parseInt(campos[35]);
                    mov_estornado = Integer.parseInt(campos[36]);
                    rpx_casa_mag = Integer.parseInt(campos[37]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A skipped line does not change sucesso, so a file with bad lines can still
                    // be deleted at the end. SLF4J fills the two placeholders with the message and
                    // the line, and logs the trailing exception with its stack trace.
                    logger.error("Erro ao processar linha: {} - {}", exception.getMessage(), linha, exception);
                    continue; // Skip to the next line if there's an error
                }

                //Processa SQLException
                selectStmt.setInt(1, codigo_caixa); // codigo_caixa
                // A blank data_abertura is stored as NULL, so it is bound as NULL and matched with <=>.
                selectStmt.setString(2, data_abertura.equals("          ") || data_abertura.equals("null") || data_abertura.isEmpty() ? null : data_abertura); // data_abertura
                selectStmt.setInt(3, sequencia); // sequencia

                try {
                    // The key uses the same blank-to-null rule as the lookup. A blank date
                    // concatenates as the text null, so codigo_caixa 7, a blank data_abertura and
                    // sequencia 3 give "7|null|3", the same key as a line whose date field is the
                    // text null.
                    String chave = codigo_caixa + "|" + (data_abertura.equals("          ") || data_abertura.equals("null") || data_abertura.isEmpty() ? null : data_abertura) + "|" + sequencia;
                    // Both batches run here, and count and pendentes are reset, so the next size
                    // flush is counted from this line.
                    if (pendentes.contains(chave)) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // Clearing sucesso keeps the input file, but the loop goes on with the
                            // same line and the following ones.
                            sucesso = false;
                            logger.error("Erro ao executar batch: ", sqlEx);
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            sucesso = false;
                            logger.error("Erro ao executar batch: ", sqlEx);
                        }
                        count = 0;
                        pendentes.clear();
                    }
                    // Each line costs one lookup before it is queued. The lookup sees only
                    // statements that have already been executed.
                    res = selectStmt.executeQuery();
                    // A found row is updated by its id. The three key columns are not in the SET
                    // list, so an update never changes which key a row has.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        // Ten spaces, the text null or an empty field become SQL NULL of type
                        // DATE. Any other text is sent unchanged. data_pagamento below uses the
                        // same rule.
                        if (data_movimento.equals("          ") || data_movimento.equals("null") || data_movimento.isEmpty()) {
                            updateStmt.setNull(2, Types.DATE);
                        } else {
                            updateStmt.setString(2, data_movimento);
                        }
                        // hora_movimento has no blank rule and is sent as the raw text, spaces
                        // included.
                        updateStmt.setString(3, hora_movimento);
                        updateStmt.setInt(4, ptr_item);
                        updateStmt.setString(5, cod_documento);
                        updateStmt.setString(6, num_documento);
                        if (data_pagamento.equals("          ") || data_pagamento.equals("null") || data_pagamento.isEmpty()) {
                            updateStmt.setNull(7, Types.DATE);
                        } else {
                            updateStmt.setString(7, data_pagamento);
                        }
                        updateStmt.setString(8, vlr_dinheiro);
                        updateStmt.setString(9, vlr_documento);
                        updateStmt.setString(10, vlr_movimento);
                        updateStmt.setString(11, status_cheque);
                        updateStmt.setString(12, historico);
                        updateStmt.setString(13, mov_concluido);
                        updateStmt.setString(14, credito_debito);
                        updateStmt.setString(15, seguranca);
                        updateStmt.setString(16, banco_bandeira);
                        updateStmt.setString(17, agencia);
                        updateStmt.setString(18, conta);
                        updateStmt.setString(19, cpf);
                        updateStmt.setString(20, telefone);
                        updateStmt.setInt(21, centro_de_custo);
                        updateStmt.setString(22, tramite);
                        updateStmt.setInt(23, prop_banco);
                        updateStmt.setInt(24, prop_agencia);
                        updateStmt.setInt(25, prop_conta);
                        updateStmt.setString(26, prop_convenio);
                        updateStmt.setString(27, prop_definido);
                        updateStmt.setString(28, prop_marcar);
                        updateStmt.setString(29, mov_sangrado);
                        updateStmt.setString(30, din_sangrado);
                        updateStmt.setInt(31, numero_unico);
                        updateStmt.setString(32, tipo_movimento);
                        updateStmt.setInt(33, estorno_da_seq);
                        updateStmt.setInt(34, mov_estornado);
                        updateStmt.setInt(35, rpx_casa_mag);
                        // Only the first row of the lookup is read, so if several rows share the
                        // key, only that row's id is updated.
                        updateStmt.setInt(36, res.getInt(1)); // id for WHERE clause

                        // atualizados counts the queued update. The row changes only when the
                        // batch runs.
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // The 38 parameters follow the column order of the INSERT, so codigo_caixa
                        // and sequencia sit at 2 and 4, between recnum and the dates.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_caixa);
                        // The lookup and the insert bind data_abertura with the blank-date rule. The
                        // update leaves it out because it is part of the lookup key.
                        if (data_abertura.equals("          ") || data_abertura.equals("null") || data_abertura.isEmpty()) {
                            insertStmt.setNull(3, Types.DATE);
                        } else {
                            insertStmt.setString(3, data_abertura);
                        }
                        insertStmt.setInt(4, sequencia);
                        if (data_movimento.equals("          ") || data_movimento.equals("null") || data_movimento.isEmpty()) {
                            insertStmt.setNull(5, Types.DATE);
                        } else {
                            insertStmt.setString(5, data_movimento);
                        }
                        insertStmt.setString(6, hora_movimento);
                        insertStmt.setInt(7, ptr_item);
                        insertStmt.setString(8, cod_documento);
                        insertStmt.setString(9, num_documento);
                        if (data_pagamento.equals("          ") || data_pagamento.equals("null") || data_pagamento.isEmpty()) {
                            insertStmt.setNull(10, Types.DATE);
                        } else {
                            insertStmt.setString(10, data_pagamento);
                        }
                        insertStmt.setString(11, vlr_dinheiro);
                        insertStmt.setString(12, vlr_documento);
                        insertStmt.setString(13, vlr_movimento);
                        insertStmt.setString(14, status_cheque);
                        insertStmt.setString(15, historico);
                        insertStmt.setString(16, mov_concluido);
                        insertStmt.setString(17, credito_debito);
                        insertStmt.setString(18, seguranca);
                        insertStmt.setString(19, banco_bandeira);
                        insertStmt.setString(20, agencia);
                        insertStmt.setString(21, conta);
                        insertStmt.setString(22, cpf);
                        insertStmt.setString(23, telefone);
                        insertStmt.setInt(24, centro_de_custo);
                        insertStmt.setString(25, tramite);
                        insertStmt.setInt(26, prop_banco);
                        insertStmt.setInt(27, prop_agencia);
                        insertStmt.setInt(28, prop_conta);
                        insertStmt.setString(29, prop_convenio);
                        insertStmt.setString(30, prop_definido);
                        insertStmt.setString(31, prop_marcar);
                        insertStmt.setString(32, mov_sangrado);
                        insertStmt.setString(33, din_sangrado);
                        insertStmt.setInt(34, numero_unico);
                        insertStmt.setString(35, tipo_movimento);
                        insertStmt.setInt(36, estorno_da_seq);
                        insertStmt.setInt(37, mov_estornado);
                        insertStmt.setInt(38, rpx_casa_mag);

                        insertStmt.addBatch();
                        // The key is recorded after addBatch, so an exception while binding leaves
                        // pendentes without a key that was never queued.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Lookups only see rows already flushed to the database, so a key already
                    // queued for insert flushes the pending batches before its lookup.
                    if (++count == batchsize) {
                        // The updates run before the inserts, and each sits in its own try, so a
                        // failure in one still lets the other run.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            sucesso = false;
                            logger.error("Erro ao executar batch: ", sqlEx);
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            sucesso = false;
                            logger.error("Erro ao executar batch: ", sqlEx);
                        }
                        count = 0; // Resetar o contador
                        pendentes.clear();
                        // The log shows running totals since the start of the call, not per batch.
                        logger.info("CaixaMov(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // An error in the lookup or in binding affects only this line. The loop
                    // continues, and the file is kept.
                    sucesso = false;
                    logger.error("Erro durante a operação: ", e);
                }
            }

            // Executar o restante dos batches se houver
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    sucesso = false;
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                }
                try {
                    insertStmt.executeBatch();
                    // The summary is logged only when the final insert batch succeeds.
                    logger.info("CaixaMov(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    sucesso = false;
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                }
            }
        } catch (IOException | SQLException ex) {
            // An error from reading a line, opening the connection or preparing a statement ends
            // the whole run. The counters keep what was queued up to that point.
            sucesso = false;
            logger.error("Erro durante a operação de salvarCaixaMov: ", ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // delete() returns false without an exception when the file cannot be removed, so the
            // only trace is the missing log line.
            File fileTxt = new File(FILENAME);
            if (sucesso && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            String linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarCaixaMov");
        }
    }

    /**
     * Deletes the caixamov rows matching each line's key. As in the save, a short or non-numeric
     * line is logged and skipped.
     */
    public void deletarCaixaMov(String FILENAME) throws IOException {
        int atualizados = 0;
        // Unlike the save, this starts true. An IOException is not caught here, so it leaves the
        // method before the file check and the file stays.
        boolean sucesso = true;

        String[] campos = null;

        ResultSet res = null;

        //try-with-resources BufferedReader
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            //try-with-resources Connection
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                //SQLException
                PreparedStatement stm = connection.prepareStatement(
                        "SELECT codigo_caixa from caixamov WHERE  codigo_caixa =? AND data_abertura<=>? AND sequencia=?");
                String linha;
                String queryDelete;

                while ((linha = reader.readLine()) != null) {
                    try {
                        // Only the first four fields are read, and any further fields are ignored.
                        // recnum is not used in either query, but a non-numeric first field still
                        // makes the line be skipped.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        codigo_caixa = Integer.parseInt(campos[1]);
                        // A blank data_abertura is stored as NULL, so it is bound as NULL and matched with <=>.
                        data_abertura = campos[2].equals("          ") || campos[2].equals("null") || campos[2].isEmpty() ? null : campos[2];
                        sequencia = Integer.parseInt(campos[3]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", exception.getMessage(), linha, exception);
                        continue;
                    }

                    stm.setInt(1, codigo_caixa);
                    stm.setString(2, data_abertura);
                    stm.setInt(3, sequencia);
                    // A SQLException from the lookup is not caught inside the loop. It ends the
                    // loop and goes to the outer catch, which keeps the file.
                    res = stm.executeQuery();
                    // A key with no matching row is passed over without changing sucesso.
                    if (res.next()) {
                        //Se existe uma linha, então deleta
                        queryDelete = "DELETE from caixamov WHERE  codigo_caixa =? AND data_abertura<=>? AND sequencia=?";

                        // Each delete uses its own statement. A failing delete is logged, keeps the
                        // file and the loop goes on with the next line.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete);) {
                            pstmt.setInt(1, codigo_caixa);
                            pstmt.setString(2, data_abertura);
                            pstmt.setInt(3, sequencia);
                            // The DELETE removes every row that matches the key, while atualizados
                            // goes up by one per line.
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Código Caixa:" + codigo_caixa + " Data Abertura:" + data_abertura + " Seq:" + sequencia + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            sucesso = false;
                            logger.error("Erro durante a operação: ", e);
                        }
                    }
                }
                //Final do While
                connection.close();
            } catch (SQLException ex) {
                // Reached also when the connection cannot be opened. The reader is still closed by
                // the enclosing try.
                sucesso = false;
                logger.error("Erro: ", ex);
            }
        }
        //End try-with-resources BufferedReader

        File fileTxt = new File(FILENAME);
        if (sucesso && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

    }

    @Override
    public void close() {
        logger.info("Recursos liberados em CaixaMov.");
    }
}
