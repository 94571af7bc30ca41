/*
 * Synchronises the eventdef table with text files whose lines hold fields separated by the literal
 * "},{", read as ISO-8859-1. salvarEventDef parses each line into 67 typed values and looks the
 * row up by school, year and event code. It queues an UPDATE by id when the stored row differs, or
 * an INSERT when no row exists, and runs both batches every 118 queued changes and once more at
 * the end. deletarEventDef reads only the first three fields of each line and deletes the matching
 * rows. Both methods keep the input file when a read or database step fails.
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
 * Holds no fields: each method opens its own reader and its own connection from
 * ConexaoPropertiesHikari.getConnection and closes them before it returns, so an instance can run
 * either method any number of times.
 */
public class EventDef implements AutoCloseable {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(EventDef.class);
    /**
     * Counts queued changes (updates plus inserts, with unchanged rows left out) before both
     * batches run, e.g. 100 updates and 18 inserts trigger a flush on the 118th change.
     */
    static final int BATCH_SIZE = 118;

    /**
     * Inserts or updates one eventdef row per line of FILENAME, keyed by codigo_escola, ano and
     * codigo_evento. Invalid lines and per-line database errors are logged and skipped. The file
     * is deleted at the end unless a read or database step failed.
     */
    public void salvarEventDef(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventDef");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Holds the key text of every row queued for insert since the last insert flush, so a
        // second line with the same key can be detected before its SELECT.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // The resources are opened top to bottom and closed in reverse order, so the statements
        // close before the connection and the reader closes last. An exception while opening any
        // of them goes straight to the outer catch with falhou still true.
        try (
            // Leitura do arquivo TXT
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            // Conexão com o banco de dados
            Connection connection = ConexaoPropertiesHikari.getConnection();
            // Preparando statements
            PreparedStatement selectStmt = connection
                    .prepareStatement("SELECT * FROM eventdef WHERE codigo_escola=? AND ano=? AND codigo_evento=?");
            PreparedStatement updateStmt = connection
                    .prepareStatement(
                            "UPDATE eventdef SET " +
                                    "recnum=?, codigo_escola=?, ano=?, codigo_evento=?, descricao=?, codigo_grupo=?, " +
                                    "serie_inicial=?, serie_final=?, agrupamento=?, cobra_multa=?, cobra_juros=?, " +
                                    "controla_acesso=?, comportamento=?, ind_col_rat_mat=?, decl_imp_renda=?, " +
                                    "ha_turmas=?, ha_notas=?, ha_prestacoes=?, gera_apos_venc=?, permite_alt_prc=?, " +
                                    "renegociacao=?, anuidade_manha=?, anuidade_tarde=?, anuidade_noite=?, " +
                                    "anuidade_4=?, anuidade_5=?, anuidade_6=?, anuidade_7=?, anuidade_8=?, " +
                                    "cod_categoria=?, centro_de_custo=?, descricao_longa=?, lacre=?, " +
                                    "ent_mes_exe_atu=?, ent_atr_exe_atu=?, ent_atr_exe_ant=?, ent_ant_exe_atu=?, " +
                                    "ent_mes_mul_mor=?, sai_mes_des=?, pr1_data_tabela=?, pr2_mais_30dias=?, " +
                                    "aliquota=?, item_servico=?, cod_tributacao=?, contab_codigo=?, " +
                                    "mag_tributacao=?, mag_codigo_ncm=?, mag_aliquta_pis=?, mag_cst_pis=?, " +
                                    "mag_aliq_cofins=?, mag_cst_cofins=?, mag_natureza=?, mag_cod_exc_ncm=?, " +
                                    "mag_tabela_a=?, mag_tabela_b=?, mag_csosn=?, mag_cfop=?, tributo_aprox=?, " +
                                    "marcar_para_uso=?, exibe_no_app=?, vagas=?, inscritos=?, cria_ao_pagar_1=?, " +
                                    "nbs=?, cst=?, classtrib=?, confpix=? WHERE id=?");
            PreparedStatement insertStmt = connection
                    .prepareStatement(
                            "INSERT INTO eventdef (recnum, codigo_escola, ano, codigo_evento, descricao, " +
                                    "codigo_grupo, serie_inicial, serie_final, agrupamento, cobra_multa, " +
                                    "cobra_juros, controla_acesso, comportamento, ind_col_rat_mat, decl_imp_renda, " +
                                    "ha_turmas, ha_notas,ha_prestacoes, gera_apos_venc, permite_alt_prc, " +
                                    "renegociacao, anuidade_manha, anuidade_tarde, anuidade_noite, anuidade_4, " +
                                    "anuidade_5, anuidade_6, anuidade_7, anuidade_8, cod_categoria, " +
                                    "centro_de_custo, descricao_longa, lacre, ent_mes_exe_atu, ent_atr_exe_atu, " +
                                    "ent_atr_exe_ant, ent_ant_exe_atu, ent_mes_mul_mor, sai_mes_des, pr1_data_tabela, " +
                                    "pr2_mais_30dias, aliquota, item_servico, cod_tributacao, contab_codigo, " +
                                    "mag_tributacao, mag_codigo_ncm, mag_aliquta_pis, mag_cst_pis, mag_aliq_cofins, " +
                                    "mag_cst_cofins, mag_natureza, mag_cod_exc_ncm, mag_tabela_a, mag_tabela_b, " +
                                    "mag_csosn, mag_cfop, tributo_aprox, marcar_para_uso, exibe_no_app, " +
                                    "vagas, inscritos, cria_ao_pagar_1, nbs, cst, classtrib, confpix) " +
                                    "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, " +
                                    "?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)")
        ) {
            // From here on a read or database failure must set falhou explicitly; a line that
            // fails only in parsing leaves it false and the file can still be deleted.
            falhou = false;
            String linha;
            // Declared outside the loop and overwritten for each line; only the current line's
            // array is ever read.
            String[] campos = null;
            while ((linha = reader.readLine()) != null) {
                // Processando os dados da linha
                int recnum, codigo_escola, ano, codigo_evento, codigo_grupo, serie_inicial, serie_final, agrupamento,
                        cod_categoria, centro_de_custo, mag_cst_pis, mag_cst_cofins, mag_natureza, mag_cod_exc_ncm,
                        mag_tabela_a, mag_tabela_b, mag_csosn, mag_cfop, marcar_para_uso, exibe_no_app, vagas, inscritos,
                        cria_ao_pagar_1, confpix;
                // Declared without values so that every path past the parse block has assigned all
                // of them; the catch below always continues, which is what lets the compiler
                // accept their later use.
                String descricao, cobra_multa, cobra_juros, controla_acesso, comportamento, ind_col_rat_mat,
                        decl_imp_renda, ha_turmas, ha_notas,ha_prestacoes, gera_apos_venc, permite_alt_prc, renegociacao,
                        anuidade_manha, anuidade_tarde, anuidade_noite, anuidade_4, anuidade_5, anuidade_6, anuidade_7,
                        anuidade_8, descricao_longa, lacre, ent_mes_exe_atu, ent_atr_exe_atu, ent_atr_exe_ant,
                        ent_ant_exe_atu, ent_mes_mul_mor, sai_mes_des, pr1_data_tabela, pr2_mais_30dias, aliquota,
                        item_servico, cod_tributacao, contab_codigo, mag_tributacao, mag_codigo_ncm, mag_aliquta_pis,
                        mag_aliq_cofins, tributo_aprox, nbs, cst, classtrib;
                try {
                    // Pattern.quote is needed because "{" and "}" are regex metacharacters; the -1
                    // limit keeps trailing empty fields, e.g. "1},{2},{" splits into "1", "2" and
                    // "". A line needs at least 67 fields, and any beyond the 67th are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // Fields are read by position, from recnum at index 0 to confpix at index 66,
                    // in the same order as the columns in the UPDATE and INSERT lists. Changing
                    // the file layout means changing all three sequences together.
                    recnum = Integer.parseInt(campos[i++]);
                    // Integer.parseInt does not trim, so " 12" or an empty field throws
                    // NumberFormatException and the whole line is skipped.
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    codigo_evento = Integer.parseInt(campos[i++]);
                    descricao = campos[i++];
                    codigo_grupo = Integer.parseInt(campos[i++]);
                    serie_inicial = Integer.parseInt(campos[i++]);
                    serie_final = Integer.parseInt(campos[i++]);
                    agrupamento = Integer.parseInt(campos[i++]);
                    cobra_multa = campos[i++];
                    cobra_juros = campos[i++];
                    controla_acesso = campos[i++];
                    comportamento = campos[i++];
                    ind_col_rat_mat = campos[i++];
                    decl_imp_renda = campos[i++];
                    ha_turmas = campos[i++];
                    ha_notas = campos[i++];
                    ha_prestacoes = campos[i++];
                    gera_apos_venc = campos[i++];
                    permite_alt_prc = campos[i++];
                    renegociacao = campos[i++];
                    anuidade_manha = campos[i++];
                    anuidade_tarde = campos[i++];
                    anuidade_noite = campos[i++];
                    anuidade_4 = campos[i++];
                    anuidade_5 = campos[i++];
                    anuidade_6 = campos[i++];
                    anuidade_7 = campos[i++];
                    anuidade_8 = campos[i++];
                    cod_categoria = Integer.parseInt(campos[i++]);
                    centro_de_custo = Integer.parseInt(campos[i++]);
                    descricao_longa = campos[i++];
                    lacre = campos[i++];
                    ent_mes_exe_atu = campos[i++];
                    ent_atr_exe_atu = campos[i++];
                    ent_atr_exe_ant = campos[i++];
                    ent_ant_exe_atu = campos[i++];
                    ent_mes_mul_mor = campos[i++];
                    sai_mes_des = campos[i++];
                    pr1_data_tabela = campos[i++];
                    pr2_mais_30dias = campos[i++];
                    aliquota = campos[i++];
                    item_servico = campos[i++];
                    cod_tributacao = campos[i++];
                    contab_codigo = campos[i++];
                    mag_tributacao = campos[i++];
                    mag_codigo_ncm = campos[i++];
                    mag_aliquta_pis = campos[i++];
                    mag_cst_pis = Integer.parseInt(campos[i++]);
                    mag_aliq_cofins = campos[i++];
                    mag_cst_cofins = Integer.parseInt(campos[i++]);
                    mag_natureza = Integer.parseInt(campos[i++]);
                    mag_cod_exc_ncm = Integer.parseInt(campos[i++]);
                    mag_tabela_a = Integer.parseInt(campos[i++]);
                    mag_tabela_b = Integer.parseInt(campos[i++]);
                    mag_csosn = Integer.parseInt(campos[i++]);
                    mag_cfop = Integer.parseInt(campos[i++]);
                    tributo_aprox = campos[i++];
                    marcar_para_uso = Integer.parseInt(campos[i++]);
                    exibe_no_app = Integer.parseInt(campos[i++]);
                    vagas = Integer.parseInt(campos[i++]);
                    inscritos = Integer.parseInt(campos[i++]);
                    cria_ao_pagar_1 = Integer.parseInt(campos[i++]);
                    nbs = campos[i++];
                    cst = campos[i++];
                    classtrib = campos[i++];
                    // Index 66 is the last field read; a line with only 66 fields fails here with
                    // ArrayIndexOutOfBoundsException.
                    confpix = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A line that is too short or has a non-numeric value in an integer position
                    // ends up here. It is logged, nothing is queued for it, and falhou is not
                    // changed.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Ignorar linha inválida
                }

                // Configurar parâmetros para SELECT
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, codigo_evento);
                // Queued inserts are not seen by the SELECT, so a key already queued for insert
                // flushes the pending inserts first.
                String chave = codigo_escola + "," + ano + "," + codigo_evento;
                if (pendentes.contains(chave)) {
                    try {
                        // Only the insert batch runs here and count is not reset, so these rows
                        // still count toward the next 118-change flush. The set is cleared even
                        // when the flush fails.
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                    }
                    pendentes.clear();
                }

                // A SQLException from the SELECT or from any setter or addBatch call below drops
                // only this line: it is logged at the end of this block, falhou is set and the
                // loop goes on to the next line.
                try {
                    // Executar SELECT
                    ResultSet res = selectStmt.executeQuery();

                    // The key is expected to match at most one row, because only the first row
                    // returned is looked at.
                    if (res.next()) {
                        // Acessar metadados
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        // Column 1 is used as the row id in the UPDATE, so the rebuilt text starts
                        // at column 2. Each value is followed by "},{", so the text always ends
                        // with a separator, and a SQL NULL is appended as "null"; e.g. recnum 7
                        // and school 12 give "7},{12},{...".
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                        // The decision rests only on StringUtils.mesmaLinha: when it returns false
                        // for the rebuilt text and the raw line, the whole row is rewritten with
                        // all 67 file values.
                        if (!StringUtils.mesmaLinha(result.toString(), linha)) {
                            // Parameter indexes follow the SET list exactly. The 67 values occupy
                            // indexes 1 to 67, and index 68 is the id in the WHERE clause.
                            int i = 1;
                            updateStmt.setInt(i++, recnum);
                            updateStmt.setInt(i++, codigo_escola);
                            updateStmt.setInt(i++, ano);
                            updateStmt.setInt(i++, codigo_evento);
                            updateStmt.setString(i++, descricao);
                            updateStmt.setInt(i++, codigo_grupo);
                            updateStmt.setInt(i++, serie_inicial);
                            updateStmt.setInt(i++, serie_final);
                            updateStmt.setInt(i++, agrupamento);
                            updateStmt.setString(i++, cobra_multa);
                            updateStmt.setString(i++, cobra_juros);
                            updateStmt.setString(i++, controla_acesso);
                            updateStmt.setString(i++, comportamento);
                            updateStmt.setString(i++, ind_col_rat_mat);
                            updateStmt.setString(i++, decl_imp_renda);
                            updateStmt.setString(i++, ha_turmas);
                            updateStmt.setString(i++, ha_notas);
                            updateStmt.setString(i++, ha_prestacoes);
                            updateStmt.setString(i++, gera_apos_venc);
                            updateStmt.setString(i++, permite_alt_prc);
                            updateStmt.setString(i++, renegociacao);
                            updateStmt.setString(i++, anuidade_manha);
                            updateStmt.setString(i++, anuidade_tarde);
                            updateStmt.setString(i++, anuidade_noite);
                            updateStmt.setString(i++, anuidade_4);
                            updateStmt.setString(i++, anuidade_5);
                            updateStmt.setString(i++, anuidade_6);
                            updateStmt.setString(i++, anuidade_7);
                            updateStmt.setString(i++, anuidade_8);
                            updateStmt.setInt(i++, cod_categoria);
                            updateStmt.setInt(i++, centro_de_custo);
                            updateStmt.setString(i++, descricao_longa);
                            updateStmt.setString(i++, lacre);
                            updateStmt.setString(i++, ent_mes_exe_atu);
                            updateStmt.setString(i++, ent_atr_exe_atu);
                            updateStmt.setString(i++, ent_atr_exe_ant);
                            updateStmt.setString(i++, ent_ant_exe_atu);
                            updateStmt.setString(i++, ent_mes_mul_mor);
                            updateStmt.setString(i++, sai_mes_des);
                            updateStmt.setString(i++, pr1_data_tabela);
                            updateStmt.setString(i++, pr2_mais_30dias);
                            updateStmt.setString(i++, aliquota);
                            updateStmt.setString(i++, item_servico);
                            updateStmt.setString(i++, cod_tributacao);
                            updateStmt.setString(i++, contab_codigo);
                            updateStmt.setString(i++, mag_tributacao);
                            updateStmt.setString(i++, mag_codigo_ncm);
                            updateStmt.setString(i++, mag_aliquta_pis);
                            updateStmt.setInt(i++, mag_cst_pis);
                            updateStmt.setString(i++, mag_aliq_cofins);
                            updateStmt.setInt(i++, mag_cst_cofins);
                            updateStmt.setInt(i++, mag_natureza);
                            updateStmt.setInt(i++, mag_cod_exc_ncm);
                            updateStmt.setInt(i++, mag_tabela_a);
                            updateStmt.setInt(i++, mag_tabela_b);
                            updateStmt.setInt(i++, mag_csosn);
                            updateStmt.setInt(i++, mag_cfop);
                            updateStmt.setString(i++, tributo_aprox);
                            updateStmt.setInt(i++, marcar_para_uso);
                            updateStmt.setInt(i++, exibe_no_app);
                            updateStmt.setInt(i++, vagas);
                            updateStmt.setInt(i++, inscritos);
                            updateStmt.setInt(i++, cria_ao_pagar_1);
                            updateStmt.setString(i++, nbs);
                            updateStmt.setString(i++, cst);
                            updateStmt.setString(i++, classtrib);
                            updateStmt.setInt(i++, confpix);
                            // The id comes from column 1 of the row the SELECT found. addBatch
                            // keeps the current parameter values, so moving on to the next line
                            // does not change what is queued.
                            updateStmt.setInt(i++, res.getInt(1));
                            updateStmt.addBatch();
                            // Counted when queued, not when executed, so a later failing batch
                            // still leaves these rows in the totals logged at the end.
                            atualizados++;
                        } else {
                            // Registro inalterado: não conta para o lote
                            continue;
                        }

                    } else {
                        // The insert binds the same 67 values in the same order as the update but
                        // has no id parameter; the id column is not in the INSERT list.
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, codigo_evento);
                        insertStmt.setString(i++, descricao);
                        insertStmt.setInt(i++, codigo_grupo);
                        insertStmt.setInt(i++, serie_inicial);
                        insertStmt.setInt(i++, serie_final);
                        insertStmt.setInt(i++, agrupamento);
                        insertStmt.setString(i++, cobra_multa);
                        insertStmt.setString(i++, cobra_juros);
                        insertStmt.setString(i++, controla_acesso);
                        insertStmt.setString(i++, comportamento);
                        insertStmt.setString(i++, ind_col_rat_mat);
                        insertStmt.setString(i++, decl_imp_renda);
                        insertStmt.setString(i++, ha_turmas);
                        insertStmt.setString(i++, ha_notas);
                        insertStmt.setString(i++, ha_prestacoes);
                        insertStmt.setString(i++, gera_apos_venc);
                        insertStmt.setString(i++, permite_alt_prc);
                        insertStmt.setString(i++, renegociacao);
                        insertStmt.setString(i++, anuidade_manha);
                        insertStmt.setString(i++, anuidade_tarde);
                        insertStmt.setString(i++, anuidade_noite);
                        insertStmt.setString(i++, anuidade_4);
                        insertStmt.setString(i++, anuidade_5);
                        insertStmt.setString(i++, anuidade_6);
                        insertStmt.setString(i++, anuidade_7);
                        insertStmt.setString(i++, anuidade_8);
                        insertStmt.setInt(i++, cod_categoria);
                        insertStmt.setInt(i++, centro_de_custo);
                        insertStmt.setString(i++, descricao_longa);
                        insertStmt.setString(i++, lacre);
                        insertStmt.setString(i++, ent_mes_exe_atu);
                        insertStmt.setString(i++, ent_atr_exe_atu);
                        insertStmt.setString(i++, ent_atr_exe_ant);
                        insertStmt.setString(i++, ent_ant_exe_atu);
                        insertStmt.setString(i++, ent_mes_mul_mor);
                        insertStmt.setString(i++, sai_mes_des);
                        insertStmt.setString(i++, pr1_data_tabela);
                        insertStmt.setString(i++, pr2_mais_30dias);
                        insertStmt.setString(i++, aliquota);
                        insertStmt.setString(i++, item_servico);
                        insertStmt.setString(i++, cod_tributacao);
                        insertStmt.setString(i++, contab_codigo);
                        insertStmt.setString(i++, mag_tributacao);
                        insertStmt.setString(i++, mag_codigo_ncm);
                        insertStmt.setString(i++, mag_aliquta_pis);
                        insertStmt.setInt(i++, mag_cst_pis);
                        insertStmt.setString(i++, mag_aliq_cofins);
                        insertStmt.setInt(i++, mag_cst_cofins);
                        insertStmt.setInt(i++, mag_natureza);
                        insertStmt.setInt(i++, mag_cod_exc_ncm);
                        insertStmt.setInt(i++, mag_tabela_a);
                        insertStmt.setInt(i++, mag_tabela_b);
                        insertStmt.setInt(i++, mag_csosn);
                        insertStmt.setInt(i++, mag_cfop);
                        insertStmt.setString(i++, tributo_aprox);
                        insertStmt.setInt(i++, marcar_para_uso);
                        insertStmt.setInt(i++, exibe_no_app);
                        insertStmt.setInt(i++, vagas);
                        insertStmt.setInt(i++, inscritos);
                        insertStmt.setInt(i++, cria_ao_pagar_1);
                        insertStmt.setString(i++, nbs);
                        insertStmt.setString(i++, cst);
                        insertStmt.setString(i++, classtrib);
                        insertStmt.setInt(i++, confpix);
                        insertStmt.addBatch();
                        // Example: two lines with key 12,2024,5 and no stored row. The first
                        // queues an insert and records the key here. The second finds the key,
                        // flushes the inserts, and its SELECT then sees the new row, so it becomes
                        // an update or is skipped as unchanged.
                        pendentes.add(chave);
                        novos++;
                    }
                    // Executar batch periodicamente
                    if (++count == BATCH_SIZE) {
                        try {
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
                        // Both the counter and the key set are reset whether or not either batch
                        // succeeded; falhou is then the only record of a failed flush.
                        count = 0;
                        pendentes.clear();
                        logger.info("EventDef(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
            }

            // Executar lotes finais
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    // The progress line is logged only when the final insert batch succeeds,
                    // whatever happened to the final update batch.
                    insertStmt.executeBatch();
                    logger.info("EventDef(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // The input file is deleted only when the import succeeded. A failed delete is
            // silently ignored.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // These totals count queued changes, including rows in batches that later failed, and
            // also cover the lines processed before an IOException or SQLException ended the loop.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventDef");
        }
    }

    /**
     * Each line starts with codigo_escola, ano and codigo_evento; other fields are ignored. A row
     * is deleted only when the SELECT finds it, and a missing key is passed over without a log
     * entry. A short or non-numeric line is logged and skipped. After a database failure the file
     * is kept.
     */
    public void deletarEventDef(String FILENAME) throws IOException {
        // Counts DELETE statements that ran without error, once per statement, even if it removed
        // several rows with the same key.
        int atualizados = 0;
        // Starts false, unlike the import, because an IOException from opening or reading the file
        // is not caught here: it leaves the method and skips the file deletion below.
        boolean falhou = false;
        try (
                // Leitura do arquivo TXT
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            // Nested inside the reader's try so that a connection or SELECT failure is caught here
            // while the reader is still open; the outer try then closes the reader.
            try (
                    Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // One Statement is reused for every SELECT. Running a new query on it closes the
                // previous ResultSet, so only one result is open at a time.
                Statement stm = connection.createStatement();
                String linha = null;
                String[] campos = null;
                while ((linha = reader.readLine()) != null) {
                    // Processando os dados da linha
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int codigo_escola, ano, codigo_evento;
                    try {
                        codigo_escola = Integer.parseInt(campos[0]);
                        ano = Integer.parseInt(campos[1]);
                        codigo_evento = Integer.parseInt(campos[2]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // A short or non-numeric line is logged and skipped without setting
                        // falhou, so it does not stop the file from being deleted.
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // The key values are already parsed ints, so the SQL text holds only their
                    // decimal form, e.g. "... codigo_escola =12 AND ano=2024 AND codigo_evento=5".
                    String cmd = "SELECT recnum from eventdef WHERE  codigo_escola =" + codigo_escola + " AND ano=" + ano
                            + " AND codigo_evento=" + codigo_evento;
                    ResultSet res = stm.executeQuery(cmd);

                    // Only existence matters here: recnum is never read, and when no row matches
                    // the line is passed over silently.
                    if (res.next()) {
                        // The DELETE uses the same three conditions as the SELECT, so it removes
                        // every row with that key, not just the first one found.
                        String queryDelete = "DELETE from eventdef WHERE  codigo_escola =" + codigo_escola + " AND ano="
                                + ano + " AND codigo_evento=" + codigo_evento;
                        try (PreparedStatement pstmt = connection
                                .prepareStatement(queryDelete)) {
                            // A failing delete is logged, the next line is still processed and the
                            // file is kept.
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Escola:" + codigo_escola + " Ano:" + ano + " Evento:" + codigo_evento
                                    + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A connection failure or a failing SELECT ends here and stops the remaining
                // lines. The file is kept.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        // Reached only when no exception left the method. Read failures propagate before this
        // point, and database failures have set falhou, so in either case the file stays for
        // another run.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em EventDef.");
    }
}
