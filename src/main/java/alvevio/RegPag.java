/*
 * Loads regpag charge records from a text file of "},{"-separated lines into the database, and
 * removes charges and their images again, keeping the pix_transacoes table and the QR code image
 * files in step. salvarRegPag looks up each line's id_cobranca in regpag. It queues an UPDATE when
 * the stored row differs or an INSERT when none exists, and sends both queues every 118 counted
 * lines and at the end. For lines with config_pix above zero it writes pix_transacoes at once,
 * then starts background tasks that create a QR code for charges in situacao N or delete the
 * images of all other charges. deletarRegPag deletes the rows and images for the ids listed in a
 * file, and deletarTodosQRcodesQuitados runs deletarQRcodePorId for every stored charge not in
 * situacao N.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import qrcode.RegPagQRcode;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Holds no instance state; each method opens and closes its own connections and files.
 */
public class RegPag implements AutoCloseable {

    /**
     * One logger shared by all instances and by the background QR code tasks started from
     * salvarRegPag.
     */
    static final org.slf4j.Logger logger = LoggerFactory.getLogger(RegPag.class);

    /**
     * Number of counted lines after which the queued updates and inserts are sent together;
     * skipped, unchanged or failed lines do not count toward it.
     */
    static final int BATCH_SIZE = 118;    

    /**
     * Each line must hold at least 39 fields in the order read below, and any extra fields are
     * ignored. Read, connection and SQL errors are logged rather than thrown, so the caller learns
     * of a failure only through the log and the kept input file.
     */
    public void salvarRegPag(String FILENAME)
            throws IOException {
        logger.info("Iniciando salvarDefalt");

        // Both counters are raised as each row is queued, so until a flush they count attempts;
        // failed batches later take their unwritten rows back off.
        int atualizados = 0;
        int novos = 0;
        // Declared outside the loop and reassigned per line; the try that fills them ends in
        // continue on failure, so every later use sees the current line's values.
        int recnum;
        int matricula;
        String id_cobranca;
        String descricao;
        String descr_completa;
        String emissao;
        String valor_a_pagar;
        String alter_apos_venc;
        String vencimento;
        String data_valid_id;
        String responsavel;
        String cpf_responsavel;
        String situacao;
        String data_baixa;
        int config_pix;
        int config_cartao;
        int semjuros_cartao;
        int semjuros_vezes;
        int maximo_vezes;
        String tipo_evento;
        String valor_pago;
        String valor_taxa_pix;
        String valor_liquido;
        String data_pagamento;
        int qtd_parcelas;
        int a_vista;
        String pix;
        String imagem_pix;
        String valor_pix;
        String local_pix;
        String alterado;
        String data_liquidacao;
        int liquidado;
        String data_desconto1;
        int pct_desconto1;
        String valor_desconto1;
        String data_desconto2;
        int pct_desconto2;
        String valor_desconto2;
        // Kept outside the try so the finally block can clear them.
        String linha = null;
        String[] campos = null;

        // Lines counted since the last 118-line flush; reset only there, not when the insert batch
        // is sent early for a repeated id.
        int count = 0;
        // Updates queued since the last flush, handed to JdbcUtil.naoGravadas when the update
        // batch fails.
        int pendentesAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Ids queued in the insert batch and not yet sent; its size is the insert count handed to
        // JdbcUtil.naoGravadas.
        Set<String> pendentes = new HashSet<>();

        // Set to 1 by both the update and the insert path, and back to 0 once a QR code task is
        // started.
        int criaImagem = 0;
        // Every statement is prepared once and reused for all lines; try-with-resources closes
        // them, then the connection, then the reader, in reverse order of opening. The file is
        // read as ISO-8859-1, so each byte becomes one character.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1));

                Connection connection = ConexaoPropertiesHikari.getConnection();

                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT * FROM regpag WHERE id_cobranca=?");

                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE regpag SET recnum=?, matricula=?, descricao=?, descr_completa=?, emissao=?, valor_a_pagar=?, alter_apos_venc=?, vencimento=?, data_valid_id=?, " +
                                "responsavel=?, cpf_responsavel=?, situacao=?, data_baixa=?, config_pix=?, config_cartao=?, semjuros_cartao=?, " +
                                "semjuros_vezes=?, maximo_vezes=?, tipo_evento=?, valor_pago=?, valor_taxa_pix=?, valor_liquido=?, " +
                                "data_pagamento=?, qtd_parcelas=?, a_vista=?, pix=?, imagem_pix=?, valor_pix=?, local_pix=?, alterado=?, " +
                                "data_liquidacao=?, liquidado=?, data_desconto1=?, pct_desconto1=?, valor_desconto1=?, data_desconto2=?, " +
                                "pct_desconto2=?, valor_desconto2=? WHERE id=?");

                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO regpag (recnum, matricula, id_cobranca, descricao, descr_completa, emissao, valor_a_pagar, alter_apos_venc, vencimento, data_valid_id, " +
                                "responsavel, cpf_responsavel, situacao, data_baixa, config_pix, config_cartao, semjuros_cartao, semjuros_vezes, " +
                                "maximo_vezes, tipo_evento, valor_pago, valor_taxa_pix, valor_liquido, data_pagamento, qtd_parcelas, a_vista, pix, " +
                                "imagem_pix, valor_pix, local_pix, alterado, data_liquidacao, liquidado, data_desconto1, pct_desconto1, valor_desconto1, " +
                                "data_desconto2, pct_desconto2, valor_desconto2) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?)");

                PreparedStatement selectPixTransacoesStmt = connection.prepareStatement(
                        "SELECT id_cobranca FROM pix_transacoes WHERE id_cobranca=?");

                PreparedStatement updatePixTransacoesVStmt = connection.prepareStatement(
                        "UPDATE pix_transacoes SET status='V' WHERE id_cobranca=?");

                PreparedStatement updatePixTransacoesMStmt = connection.prepareStatement(
                        "UPDATE pix_transacoes SET status='M', location='', valor_pix='0.00' WHERE id_cobranca=?");

                PreparedStatement insertPixTransacoesStmt = connection.prepareStatement(
                        "INSERT INTO pix_transacoes(id_cobranca, ordem, status, valor_pix) VALUES (?, '1', 'A', '0.00')");

                PreparedStatement insertPixTransacoes3Stmt = connection.prepareStatement(
                        "INSERT INTO pix_transacoes(id_cobranca, ordem, status, valor_pix) VALUES (?, '3', 'A', '0.00')");

                PreparedStatement insertPixTransacoesAnterioresStmt = connection.prepareStatement(
                        "INSERT INTO pix_transacoes_anteriores(id_cobranca,ordem) VALUES (?,'1')");

                PreparedStatement insertPixTransacoesAnteriores3Stmt = connection.prepareStatement(
                        "INSERT INTO pix_transacoes_anteriores(id_cobranca,ordem) VALUES (?,'3')");

                PreparedStatement updatePixTransacoesVInsertStmt = connection.prepareStatement(
                        "UPDATE pix_transacoes SET status='V', location='', valor_pix='0.00' WHERE id_cobranca=?");

                PreparedStatement updatePixTransacoesMInsertStmt = connection.prepareStatement(
                        "UPDATE pix_transacoes SET status='M', location='', valor_pix='0.00' WHERE id_cobranca=?")

        ) {
            // Any later failure sets falhou again, which keeps the input file.
            falhou = false;
            // Today is taken once, before the loop, and brought to midnight by formatting and
            // parsing it with the same yyyy-MM-dd pattern as the stored due date, so the two
            // compare by day; a run that passes midnight keeps its start date.
            java.text.SimpleDateFormat sdformat = new java.text.SimpleDateFormat("yyyy-MM-dd");
            Date dataHoraAtual = new Date();

            String sDataHoraAtual = new SimpleDateFormat("yyyy-MM-dd").format(dataHoraAtual);

            // A single generator instance is shared by every background QR code task started
            // below.
            RegPagQRcode regpagqrcode = new RegPagQRcode();

            // Lines are handled one at a time in file order; order matters because a repeated id
            // must see the row queued for its earlier line.
            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit of -1 keeps trailing empty fields; with the default limit they
                    // would be dropped and a line ending in empty fields would fail the reads
                    // below.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    int i = 0;
                    // Fields are read strictly by position; a missing field raises
                    // ArrayIndexOutOfBoundsException, and an integer field that is empty or not a
                    // number raises NumberFormatException, and both skip the line.
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    id_cobranca = campos[i++];
                    descricao = campos[i++];
                    descr_completa = campos[i++];
                    emissao = campos[i++];
                    valor_a_pagar = campos[i++];
                    alter_apos_venc = campos[i++];
                    vencimento = campos[i++];
                    data_valid_id = campos[i++];
                    responsavel = campos[i++];
                    cpf_responsavel = campos[i++];
                    situacao = campos[i++];
                    data_baixa = campos[i++];
                    config_pix = Integer.parseInt(campos[i++]);
                    config_cartao = Integer.parseInt(campos[i++]);
                    semjuros_cartao = Integer.parseInt(campos[i++]);
                    semjuros_vezes = Integer.parseInt(campos[i++]);
                    maximo_vezes = Integer.parseInt(campos[i++]);
                    tipo_evento = campos[i++];
                    valor_pago = campos[i++];
                    valor_taxa_pix = campos[i++];
                    valor_liquido = campos[i++];
                    data_pagamento = campos[i++];
                    qtd_parcelas = Integer.parseInt(campos[i++]);
                    a_vista = Integer.parseInt(campos[i++]);
                    pix = campos[i++];
                    imagem_pix = campos[i++];
                    valor_pix = campos[i++];
                    local_pix = campos[i++];
                    alterado = campos[i++];
                    data_liquidacao = campos[i++];
                    liquidado = Integer.parseInt(campos[i++]);
                    data_desconto1 = campos[i++];
                    pct_desconto1 = Integer.parseInt(campos[i++]);
                    valor_desconto1 = campos[i++];
                    data_desconto2 = campos[i++];
                    pct_desconto2 = Integer.parseInt(campos[i++]);
                    valor_desconto2 = campos[i++];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A skipped line does not set falhou, so a file whose lines are all malformed
                    // is still deleted at the end.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Pula o registro se valor a pagar eh zero
                if (valor_a_pagar.equals("0.00")) {
                    continue;
                }

                // A charge still queued for insert is not seen by the lookup, so the queued
                // inserts run first.
                if (pendentes.contains(id_cobranca)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                        falhou = true;
                    }
                    // Only the insert batch is sent here; queued updates wait for the next
                    // 118-line flush or the end, and count is left as it was.
                    pendentes.clear();
                }
                // The lookup reads the whole stored row, which is used for the unchanged test, the
                // old amount and due date, and the row id for the update.
                selectStmt.setString(1, id_cobranca);

                try (ResultSet res = selectStmt.executeQuery()) {

                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();

                        StringBuilder result = new StringBuilder();

                        // Columns from the second to the last are joined with },{ after each one,
                        // giving text in the file's shape for StringUtils.mesmaLinha to compare; a
                        // NULL column is appended as the word null.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                        // Caso o conteúdo seja igual não atualiza
 
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            // An unchanged row is left out entirely: nothing is queued, count does
                            // not advance, pix_transacoes is not touched and no QR code task is
                            // started.
                            continue;
                        }
                    
                        // The stored amount and due date are read before any binding, since the
                        // pix rules below compare the new amount with the old one and today with
                        // the old due date.
                        String valor_a_pagar_sql= res.getString("valor_a_pagar");
                        String vencimento_sql= res.getString("vencimento");
                        // A stored due date that does not parse as yyyy-MM-dd throws
                        // ParseException. Nothing inside the loop catches it, so the whole file
                        // stops and the batches not yet flushed are never executed. A NULL one
                        // counts as past due.
                        java.util.Date dVencimento_sql = vencimento_sql == null ? new java.util.Date(0) : sdformat.parse(vencimento_sql);
                        java.util.Date DateHoje = sdformat.parse(sDataHoraAtual);

                        // The update has 39 placeholders: 38 columns in SET order, then the row
                        // id.
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, matricula);
                        updateStmt.setString(i++, descricao);
                        updateStmt.setString(i++, descr_completa);
                        // A date field that is ten spaces, the word null or empty is stored as SQL
                        // NULL; any other text is sent as a string that the database must accept
                        // as a date. The same rule holds for every date column in both statements.
                        if (emissao.equals("          ") || emissao.equals("null") || emissao.isEmpty()) {
                            updateStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(i++, emissao);
                        }
                        // Amounts are bound as text exactly as read, for example 150.00, with no
                        // parsing here.
                        updateStmt.setString(i++, valor_a_pagar);
                        updateStmt.setString(i++, alter_apos_venc);

                        if (vencimento.equals("          ") || vencimento.equals("null")
                                || vencimento.isEmpty()) {
                            updateStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(i++, vencimento);
                        }
                        if (data_valid_id.equals("          ") || data_valid_id.equals("null")
                                || data_valid_id.isEmpty()) {
                                    updateStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_valid_id);
                        }
                            
                        updateStmt.setString(i++, responsavel);
                        updateStmt.setString(i++, cpf_responsavel);
                        updateStmt.setString(i++, situacao);
                        if (data_baixa.equals("          ") || data_baixa.equals("null")
                                || data_baixa.isEmpty()) {
                                    updateStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_baixa);
                        }
                        updateStmt.setInt(i++, config_pix);
                        updateStmt.setInt(i++, config_cartao);
                        updateStmt.setInt(i++, semjuros_cartao);
                        updateStmt.setInt(i++, semjuros_vezes);
                        updateStmt.setInt(i++, maximo_vezes);
                        updateStmt.setString(i++, tipo_evento);
                        updateStmt.setString(i++, valor_pago);
                        updateStmt.setString(i++, valor_taxa_pix);
                        updateStmt.setString(i++, valor_liquido);
                        if (data_pagamento.equals("          ") || data_pagamento.equals("null")
                                || data_pagamento.isEmpty()) {
                                    updateStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_pagamento);
                        }
                        updateStmt.setInt(i++, qtd_parcelas);
                        updateStmt.setInt(i++, a_vista);
                        updateStmt.setString(i++, pix);
                        updateStmt.setString(i++, imagem_pix);
                        updateStmt.setString(i++, valor_pix);
                        updateStmt.setString(i++, local_pix);
                        updateStmt.setString(i++, alterado);
                        if (data_liquidacao.equals("          ") || data_liquidacao.equals("null")
                            || data_liquidacao.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_liquidacao);
                        }
                        updateStmt.setInt(i++, liquidado);
                        if (data_desconto1.equals("          ") || data_desconto1.equals("null")
                            || data_desconto1.isEmpty()) {
                                updateStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_desconto1);
                        }
                        updateStmt.setInt(i++, pct_desconto1);
                        updateStmt.setString(i++, valor_desconto1);
                        if (data_desconto2.equals("          ") || data_desconto2.equals("null")
                                || data_desconto2.isEmpty()) {
                                    updateStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_desconto2);
                        }
                        updateStmt.setInt(i++, pct_desconto2);
                        updateStmt.setString(i++, valor_desconto2);
                        // The row is matched by the stored id from the lookup; id_cobranca is not
                        // in the SET list, so it never changes.
                        updateStmt.setInt(i++, res.getInt("id"));
                        // The update only joins the batch here and reaches the database at the
                        // next flush, while the pix_transacoes statements below run at once.
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                        // The labelled block lets each pix rule leave with break instead of
                        // nesting; charges with config_pix of zero or less skip pix_transacoes
                        // altogether.
                        pix_transacoes:
                        {
                            if (!(config_pix > 0)) {
                                break pix_transacoes;
                            }
                            
                            selectPixTransacoesStmt.setString(1, id_cobranca);
                            // The result matters only as present or absent: an existing row is
                            // updated, and a missing one is created.
                            try (ResultSet resPixTransacoesUpdate = selectPixTransacoesStmt.executeQuery()) {
                                if (resPixTransacoesUpdate.next()) {
                                    logger.info("id_cobranca:" + id_cobranca + " valor_a_pagar:" + valor_a_pagar + " valor_a_pagar_sql:" + valor_a_pagar_sql
                                    + " DateHoje:" + DateHoje + " dVencimento_sql:" + dVencimento_sql
                                    + " Before:" + DateHoje.before(dVencimento_sql) + " Equal:" + DateHoje.equals(dVencimento_sql));
                                    // Status V is set only when the amount changed and the stored
                                    // due date is today or later; every other case gets M with
                                    // location cleared and valor_pix 0.00. Example: stored 100.00
                                    // due tomorrow with new 120.00 gives V; new 100.00 gives M;
                                    // new 120.00 with the stored due date yesterday gives M.
                                    if (!(!valor_a_pagar.equals(valor_a_pagar_sql)
                                            && (DateHoje.before(dVencimento_sql) || DateHoje.equals(dVencimento_sql)))) {
                                        updatePixTransacoesMStmt.setString(1, id_cobranca);
                                        updatePixTransacoesMStmt.executeUpdate();
                                        logger.info("updatePixTransacoesMStmt: {} Status M", id_cobranca);
                                        break pix_transacoes; 
                                    }
                                    
                                    // Unlike the M update, this one changes only the status and
                                    // keeps location and valor_pix.
                                    updatePixTransacoesVStmt.setString(1, id_cobranca);
                                    updatePixTransacoesVStmt.executeUpdate();
                                    logger.info("updatePixTransacoesVStmt: {} Status V", id_cobranca);
                                } else {
                                    int rowsAffected = 0;
                                    // Ids that end in 310 and have 20251 at characters 13 to 17
                                    // get ordem 3 in both tables, and all others get ordem 1; new
                                    // rows start with status A and valor_pix 0.00. Because the two
                                    // tests cannot overlap, a matching id has at least 21
                                    // characters.
                                    if (id_cobranca.endsWith("310") && (id_cobranca.substring(13, 18)).equals("20251")) {
                                        insertPixTransacoes3Stmt.setString(1, id_cobranca);
                                        rowsAffected = insertPixTransacoes3Stmt.executeUpdate();
                                        logger.info("insertPixTransacoes3Stmt: {} Resultado:{}", id_cobranca,
                                                rowsAffected);

                                        // The pix_transacoes_anteriores row takes the same ordem
                                        // as the pix_transacoes row just created.
                                        insertPixTransacoesAnteriores3Stmt.setString(1, id_cobranca);
                                        rowsAffected = insertPixTransacoesAnteriores3Stmt.executeUpdate();
                                        logger.info("insertPixTransacoesAnterioresStmt: {} Resultado:{}", id_cobranca,
                                                rowsAffected);
                                    } else {
                                        insertPixTransacoesStmt.setString(1, id_cobranca);
                                        rowsAffected = insertPixTransacoesStmt.executeUpdate();
                                        logger.info("insertPixTransacoesStmt: {} Resultado:{}", id_cobranca,
                                                rowsAffected);

                                        insertPixTransacoesAnterioresStmt.setString(1, id_cobranca);
                                        rowsAffected = insertPixTransacoesAnterioresStmt.executeUpdate();
                                        logger.info("insertPixTransacoesAnterioresStmt: {} Resultado:{}", id_cobranca,
                                                rowsAffected);
                                    }

                                }
                            }catch (SQLException sqlEx) {
                                // A failure here skips only the rest of this line; its update
                                // stays in the batch and in atualizados, but count does not
                                // advance and no QR code task starts.
                                logger.error("Erro ao executar SQL para linha: {} - {}",
                                        selectPixTransacoesStmt, sqlEx);
                                falhou = true;
                                continue;
                            }
                        }                          
                        // Marks the line as stored, so the QR code step below may run.
                        criaImagem = 1;
                    } else {
                        // With no stored row, all 39 columns, id_cobranca included, are bound in
                        // the INSERT's column order, using the same date rule as the update.
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, matricula);
                        insertStmt.setString(i++, id_cobranca);
                        insertStmt.setString(i++, descricao);
                        insertStmt.setString(i++, descr_completa);
                        if (emissao.equals("          ") || emissao.equals("null") || emissao.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, emissao);
                        }
                        insertStmt.setString(i++, valor_a_pagar);
                        insertStmt.setString(i++, alter_apos_venc);
                        if (vencimento.equals("          ") || vencimento.equals("null")
                                || vencimento.isEmpty()) {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, vencimento);
                        }
                        if (data_valid_id.equals("          ") || data_valid_id.equals("null")
                                || data_valid_id.isEmpty()) {
                                    insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_valid_id);
                        }
                        insertStmt.setString(i++, responsavel);
                        insertStmt.setString(i++, cpf_responsavel);
                        insertStmt.setString(i++, situacao);
                        if (data_baixa.equals("          ") || data_baixa.equals("null")
                                || data_baixa.isEmpty()) {
                                    insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_baixa);
                        }
                        insertStmt.setInt(i++, config_pix);
                        insertStmt.setInt(i++, config_cartao);
                        insertStmt.setInt(i++, semjuros_cartao);
                        insertStmt.setInt(i++, semjuros_vezes);
                        insertStmt.setInt(i++, maximo_vezes);
                        insertStmt.setString(i++, tipo_evento);
                        insertStmt.setString(i++, valor_pago);
                        insertStmt.setString(i++, valor_taxa_pix);
                        insertStmt.setString(i++, valor_liquido);
                        if (data_pagamento.equals("          ") || data_pagamento.equals("null")
                                || data_pagamento.isEmpty()) {
                                    insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_pagamento);
                        }
                        insertStmt.setInt(i++, qtd_parcelas);
                        insertStmt.setInt(i++, a_vista);
                        insertStmt.setString(i++, pix);
                        insertStmt.setString(i++, imagem_pix);
                        insertStmt.setString(i++, valor_pix);
                        insertStmt.setString(i++, local_pix);
                        insertStmt.setString(i++, alterado);
                        if (data_liquidacao.equals("          ") || data_liquidacao.equals("null")
                                || data_liquidacao.isEmpty()) {
                                    insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_liquidacao);
                        }
                        insertStmt.setInt(i++, liquidado);
                        if (data_desconto1.equals("          ") || data_desconto1.equals("null")
                                || data_desconto1.isEmpty()) {
                                    insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_desconto1);
                        }
                        insertStmt.setInt(i++, pct_desconto1);
                        insertStmt.setString(i++, valor_desconto1);
                        if (data_desconto2.equals("          ") || data_desconto2.equals("null")
                                || data_desconto2.isEmpty()) {
                                    insertStmt.setNull(i++, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_desconto2);
                        }
                        insertStmt.setInt(i++, pct_desconto2);
                        insertStmt.setString(i++, valor_desconto2);

                        // The id is recorded as pending so that a later line with the same id
                        // sends this batch first; novos is raised now and lowered only if the
                        // batch fails.
                        insertStmt.addBatch();
                        pendentes.add(id_cobranca);
                        novos++;

                        pix_transacoes2:
                        {
                            if (!(config_pix > 0)) {
                                break pix_transacoes2;
                            }
                            selectPixTransacoesStmt.setString(1, id_cobranca);
                            try (ResultSet resPixTransacoesInsert = selectPixTransacoesStmt.executeQuery()) {
                                if (resPixTransacoesInsert.next()) {
                                    // For a new regpag row whose id already has a pix_transacoes
                                    // row, a non-empty pix text gives status M and an empty one
                                    // gives V; both clear location and set valor_pix to 0.00.
                                    if (!pix.isEmpty()) {
                                        updatePixTransacoesMInsertStmt.setString(1, id_cobranca);
                                        updatePixTransacoesMInsertStmt.executeUpdate();
                                        logger.info("Atualizado Pix Transacoes M: {}", id_cobranca);
                                        break pix_transacoes2;
                                    }
                                    updatePixTransacoesVInsertStmt.setString(1, id_cobranca);
                                    updatePixTransacoesVInsertStmt.executeUpdate();
                                    logger.info("Atualizado Pix Transacoes V: {}", id_cobranca);
                                } else {
                                    int rowsAffected = 0;
                                    // Same ordem choice as in the update path: ids ending in 310
                                    // with 20251 at characters 13 to 17 take ordem 3.
                                    if (id_cobranca.endsWith("310") && (id_cobranca.substring(13, 18)).equals("20251")) {
                                        insertPixTransacoes3Stmt.setString(1, id_cobranca);
                                        rowsAffected = insertPixTransacoes3Stmt.executeUpdate();
                                        logger.info("insertPixTransacoes3Stmt: {} Resultado:{}", id_cobranca,
                                                rowsAffected);
    
                                        insertPixTransacoesAnteriores3Stmt.setString(1, id_cobranca);
                                        rowsAffected = insertPixTransacoesAnteriores3Stmt.executeUpdate();
                                    } else {
                                        insertPixTransacoesStmt.setString(1, id_cobranca);
                                        rowsAffected = insertPixTransacoesStmt.executeUpdate();
                                        logger.info("insertPixTransacoesStmt: {} Resultado:{}", id_cobranca,
                                                rowsAffected);
    
                                        insertPixTransacoesAnterioresStmt.setString(1, id_cobranca);
                                        rowsAffected = insertPixTransacoesAnterioresStmt.executeUpdate();
                                        logger.info("insertPixTransacoesAnterioresStmt: {} Resultado:{}", id_cobranca,
                                                rowsAffected);
                                    }
                                }
                            } catch (SQLException sqlEx) {
                                // Handled as in the update path: the insert stays queued and
                                // counted, but count does not advance and no QR code task starts.
                                logger.error("Erro ao executar SQL para linha: {} - {}",
                                        selectPixTransacoesStmt, sqlEx);
                                falhou = true;
                                continue;
                            }
                        }                        
                        criaImagem = 1;
                    }

                    // Only lines that were queued and whose pix step did not fail reach this
                    // counter.
                    count++;
                    // The counter covers updates and inserts together, so both batches are flushed
                    // every 118 lines that reach this point. A failed flush is logged and keeps the
                    // input file, and its rows not written are taken off the counts.
                    if (count == BATCH_SIZE) {
                        // Updates are sent before inserts, and the insert batch is sent even when
                        // the update batch has failed.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("RegPag(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // If the lookup or an earlier SQL step fails, the line is logged and skipped,
                    // and the input file is kept. Nothing is counted and no QR code work is done
                    // for it.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                    continue;
                }

                // Gera o QRCode com o valor de pix para registros em aberto
                final String idCobrancaFinal = id_cobranca;
                final String pixFinal = pix;

                // A QR code is made only for charges in situacao N whose pix text is longer than
                // 60 characters; for example, an 80-character pix starts a task and a 40-character
                // one does not. The length test alone already rules out an empty pix.
                if (!pix.isEmpty() && pix.length() > 60 && situacao.equals("N") && criaImagem == 1) {
                    // Processa a criação do QR Code de forma assíncrona

                    CompletableFuture.runAsync(() -> {
                        // runAsync uses the common ForkJoinPool and the future is not kept, so the
                        // loop never waits for the image, an IOException is only logged, and tasks
                        // may still be running after the method returns.
                        try {
                            regpagqrcode.criaQRcodePix(idCobrancaFinal, pixFinal);
                        } catch (IOException e) {
                            logger.error("Erro ao gerar QRCode para id_cobranca {}: {}",
                                    new Object[] { idCobrancaFinal, e.getMessage(), e });
                        }
                    });
                    // Reset so that the next line must set it again.
                    criaImagem = 0;
                }

                // Remove o QR Code para registros que não estão em aberto
                if (!situacao.equals("N")) {
                    // Processa a remoção do QR Code de forma assíncrona
                    CompletableFuture.runAsync(() -> {
                        try {
                            // Any charge not in situacao N has its images removed in the
                            // background, whether its row was just updated or inserted; exceptions
                            // are only logged.
                            deletarQRcodePorId(idCobrancaFinal);
                        } catch (Exception e) {
                            logger.error("Erro ao deletar QR code de forma assíncrona para ID: {}",
                                    idCobrancaFinal, e);
                        }
                    });
                }
            }

            // Runs only when lines were counted since the last 118-line flush; updates are again
            // sent before inserts.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The totals are logged here only when the last insert batch succeeds; the
                    // finally block logs them in every case.
                    logger.info("RegPag(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (ParseException ex) {
            // A stored due date that cannot be parsed ends the whole run here; the return still
            // runs the finally block.
            logger.error("Erro: ", ex);
            falhou = true;
            return;
        } catch (IOException | SQLException ex) {
            // Covers a missing or unreadable input file, a failed connection, a failed prepare and
            // read errors; in each case the input file is kept.
            logger.error("Erro durante a operação de RegPag: ", ex);
            falhou = true;
            return;
        } finally {
            // The input file is deleted only when no read, connection or database step failed,
            // so a failed run can be repeated from the same file.
            File fileTxt = new File(FILENAME);

            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // The totals logged here already have the failed batch rows taken off.
            logger.info("{} Registro(s) cadastrado(s)", novos);

            logger.info("{} Registro(s) atualizado(s)", atualizados);

            // Runs on every exit of the method, including failures and the early returns above.
            IniciadorProcessoPix.startPixJarOld();

            logger.info("Finalizando salvarRegPag");
        }
    }

    /**
     * Reads a file whose first field on each line is an id_cobranca. It deletes the matching
     * regpag row and that id's PNG and BMP images. The input file is deleted at the end unless
     * reading, the connection, the folders or a database step failed.
     */
    public void deletarRegPag(String FILENAME)
            throws IOException {
        logger.info("Iniciando deletarRegPag");
        int atualizados = 0;
        String id_cobranca;
        String[] campos = null;
        String sHtdoc = null;
        String sGestor = null;
        // Stays true until the resources and the folders are set, so a null connection or a
        // folder not read at the start (NullPointerException below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();) {

            // Prepared once and reused for every line, while the DELETE is prepared anew for each
            // id found.
            PreparedStatement stm = connection.prepareStatement(
                    "SELECT id_cobranca from regpag WHERE  id_cobranca = ?");

            // The reading folder from ContextoGlobal is upper-cased and its TRANSF\ part becomes
            // IMAGENS\PIX\; for example, C:\App\Transf\ gives C:\APP\IMAGENS\PIX\. Upper-casing
            // first lets the case-sensitive replace match any spelling.
            sHtdoc = (ContextoGlobal.getgMonitmen_pasta_leitura().toUpperCase()).replace("TRANSF\\", "IMAGENS\\PIX\\");
            // Likewise, FOTOS\ in the bitmap path becomes PIX\, so D:\Gestor\Fotos\ gives
            // D:\GESTOR\PIX\; a path without that part is used only upper-cased.
            sGestor = (ContextoGlobal.getgMonitmen_caminho_bitmaps().toUpperCase()).replace("FOTOS\\", "PIX\\");
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                // Only the first field is used, and split always yields at least one element, so
                // an empty line gives an empty id rather than an exception.
                campos = linha.split(Pattern.quote("},{"), -1);
                id_cobranca = campos[0];

                stm.setString(1, id_cobranca);
                // A missing row is not a failure: nothing is deleted from regpag, but the id's
                // images are still removed.
                try (ResultSet res = stm.executeQuery()) {
                    if (res.next()) {
                        String queryDelete = "DELETE from regpag WHERE  id_cobranca = ?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, id_cobranca);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" ID Cobrança:" + id_cobranca
                                    + " excluída");

                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed DELETE keeps the input file, but the image files for that
                            // id are still removed.
                            falhou = true;
                        }
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    // A failed lookup also skips this id's image removal.
                    falhou = true;
                    continue;
                }

                // The results of both deletes are ignored, so a missing image is not an error and
                // does not keep the input file.
                File fileImagem = new File(sHtdoc + id_cobranca + ".png");

                if (fileImagem.delete()) {
                }

                fileImagem = new File(sGestor + id_cobranca + ".bmp");

                if (fileImagem.delete()) {
                }
            }
            connection.close();

        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);

            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            String linha = null;
            campos = null;
            logger.info("Finalizando deletarRegPag");
        }
    }   

    /**
     * Removes the PNG, JPG and BMP images of one charge, with folders rewritten as in
     * deletarRegPag. It is called from the background tasks of salvarRegPag and from
     * deletarTodosQRcodesQuitados, so it may run on several threads at once.
     */
    public void deletarQRcodePorId(String id_cobranca) {
        logger.info("Iniciando deletarQRcodePorId: {}", id_cobranca);

        // Without this guard an empty id would name files such as .png directly in the image
        // folders.
        if (id_cobranca == null || id_cobranca.isEmpty()) {
            logger.warn("ID de cobrança inválido: {}", id_cobranca);
            return;
        }

        // If either global folder is missing, both are read again from monitmen, replacing even
        // the one that was set.
        String sHtdoc = ContextoGlobal.getgMonitmen_pasta_leitura();
        String sGestor = ContextoGlobal.getgMonitmen_caminho_bitmaps();

        if (sHtdoc == null || sGestor == null) {
            // Recupera pasta_leitura e caminho_bitmaps da tabela monitmen
            try (Connection connection = ConexaoPropertiesHikari.getConnection();
                    PreparedStatement selectMonitMenStmt = connection.prepareStatement(
                            "SELECT pasta_leitura, caminho_bitmaps FROM monitmen LIMIT 1");
                    ResultSet rsMonitMen = selectMonitMenStmt.executeQuery()) {

                // LIMIT 1 takes whichever row the database returns first; with no row, both
                // folders keep their ContextoGlobal values without the folder rewrite.
                if (rsMonitMen.next()) {
                    sHtdoc = rsMonitMen.getString("pasta_leitura");
                    // Each column is rewritten only when it is not NULL.
                    if (sHtdoc != null) {
                        sHtdoc = sHtdoc.toUpperCase().replace("TRANSF\\", "IMAGENS\\PIX\\");
                    }
                    sGestor = rsMonitMen.getString("caminho_bitmaps");
                    if (sGestor != null) {
                        sGestor = sGestor.toUpperCase().replace("FOTOS\\", "PIX\\");
                    }
                }
            } catch (SQLException e) {
                // A failed query is only logged, and the deletes below still run with whatever
                // folders were found.
                logger.error("Erro ao recuperar valores do monitmen: ", e);
            }
        } else {
            sHtdoc = sHtdoc.toUpperCase().replace("TRANSF\\", "IMAGENS\\PIX\\");
            sGestor = sGestor.toUpperCase().replace("FOTOS\\", "PIX\\");
        }

        // Deleta os arquivos, independente de sucesso ou erro
        File filePng = new File(sHtdoc + id_cobranca + ".png");
        // Each file is checked first so that only actual deletions are logged; a file that exists
        // but cannot be deleted is passed over silently.
        if (filePng.exists() && filePng.delete()) {
            logger.info("Arquivo PNG deletado: {}", filePng.getAbsolutePath());
        }

        // The JPG is looked for in the same folder as the PNG.
        File fileJpg = new File(sHtdoc + id_cobranca + ".jpg");
        if (fileJpg.exists() && fileJpg.delete()) {
            logger.info("Arquivo JPG deletado: {}", fileJpg.getAbsolutePath());
        }

        File fileBmp = new File(sGestor + id_cobranca + ".bmp");
        if (fileBmp.exists() && fileBmp.delete()) {
            logger.info("Arquivo BMP deletado: {}", fileBmp.getAbsolutePath());
        }

        logger.info("Finalizado deletarQRcodePorId: {}", id_cobranca);
    }

    /**
     * Walks every regpag charge whose situacao is not N and removes its images one by one. In SQL,
     * <> is not true for a NULL situacao, so those rows are not selected.
     */
    public void deletarTodosQRcodesQuitados() {
        logger.info("Iniciando deletarTodosQRcodesQuitados");

        try (Connection connection = ConexaoPropertiesHikari.getConnection();
                Statement stm = connection.createStatement()) {

            String query = "SELECT id_cobranca FROM regpag WHERE situacao <> 'N'";
            try (ResultSet res = stm.executeQuery(query)) {
                while (res.next()) {
                    String id_cobranca = res.getString("id_cobranca");
                    // Runs synchronously while the result set is open; when the global folders are
                    // unset, each call opens its own connection to read monitmen.
                    deletarQRcodePorId(id_cobranca);
                }
            }
        } catch (SQLException e) {
            logger.error("Erro ao acessar o banco de dados: ", e);
        } catch (Exception e) {
            // A runtime error from any id ends the loop here, and the remaining ids are not
            // visited in this run.
            logger.error("Erro inesperado: ", e);
        } finally {
            logger.info("Finalizando deletarTodosQRcodesQuitados");
        }
    }


    /**
     * Nothing is released because the instance holds no connections or files between calls.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em RegPag.");
    }
}
