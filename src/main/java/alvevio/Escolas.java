/*
 * Imports school records from a text file into the escolas table, and removes schools listed in
 * another file from it. Both methods read their file line by line as ISO-8859-1 and split each
 * line on the literal separator "},{". They use a pooled connection from ConexaoPropertiesHikari
 * and prepared statements sent in JDBC batches. salvarEscola parses each line's 75 fields into the
 * instance fields, looks the school up by codigo_escola and queues either an UPDATE by id or an
 * INSERT. deletarEscolas reads only the first field and queues a DELETE when that code exists.
 * Each method deletes its input file at the end unless it recorded a read or database error.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AutoCloseable so it can sit in a try-with-resources block, but the connection and
 * statements are opened and closed inside each method call, so the object holds nothing open
 * between calls.
 */
public class Escolas implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(Escolas.class);

    /**
     * The fields below are working storage for the line being handled: salvarEscola overwrites all
     * of them for every line it parses and then binds them into the statements, and deletarEscolas
     * overwrites codigo_escola. Two calls running at the same time on one instance would therefore
     * overwrite each other's values.
     */
    private int recnum;
    private int codigo_escola;
    private String razao_social;
    private String nome_fantasia;
    private String cgc;
    private String cgf;
    private int numero_serie;
    private String endereco;
    private String bairro;
    private String cep;
    private String cidade;
    private String uf;
    private String telefone1;
    private String telefone2;
    private String fax;
    private String e_mail;
    private String diretor;
    private String inscr_diretor;
    private String secretario;
    private String inscr_secret;
    private int menor_matricula;
    private int maior_matricula;
    private int ultim_matricula;
    private String logomarca;
    private String cred_cons_educ;
    private String codigo_inep;
    private int prim_serie_fund;
    private int ult_serie_fund;
    private int prim_serie_med;
    private int ult_serie_med;
    private String legenda_hist;
    private String logo_uf_pequeno;
    private String logo_uf_grande;
    private String logo_brasil;
    private String texto_hist;
    private String observacao_hist;
    private int tam_das_linhas;
    private String ajuste;
    private String certif_ass_dir;
    private String certif_ass_secr;
    private String certif_ass_alun;
    private String hist_ass_dir;
    private String hist_ass_secre;
    private String hist_com_foto;
    private String hist_format_ano;
    private String texto_hist2;
    private String txt_aprovado;
    private String txt_cursando;
    private String txt_desistente;
    private String txt_dependencia;
    private String txt_reprovado;
    private String txt_transferido;
    private String txt_recuperacao;
    private int ident_migracao;
    private String cod_municip_mec;
    private String sigla_autentic;
    private String texto_certif_g1;
    private String texto_certif_g2;
    private String raz_soc_antiga;
    private String nom_fan_antigo;
    private int num_ser_antigo;
    private String raz_soc_nova;
    private String nom_fan_novo;
    private int num_ser_novo;
    private String coord_geral;
    private String cgc_antigo;
    private String cgc_novo;
    private int contab_cod_dest;
    private int contab_estabel;
    private String contab_mascara;
    private String contab_c_result;
    private String inscr_municipal;
    private int almoxarifado;
    private String email_diretor;
    private String email_secretari;

    /**
     * Upserts every well-formed line of FILENAME by codigo_escola. Lines that fail to parse are
     * logged and skipped. Database errors are logged and mark the run as failed, but the loop
     * still goes on to the next line. Updates and inserts are collected in separate batches and
     * sent together whenever batchsize rows have been queued, and again after the last line.
     */
    public void salvarEscola(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEscolas");
        // atualizados and novos are running totals for the whole file. count is the number of rows
        // queued since the last flush and is reset to zero on every flush.
        int atualizados = 0, novos = 0, count = 0, batchsize = 118;
        String linha = null;
        String[] campos;
        ResultSet res = null;
        // Holds the codigo_escola values added to the current insert batch and not yet sent. The
        // lookup step checks this set to decide whether it must flush before querying.
        Set<Integer> pendentes = new HashSet<>();
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)
            );
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement(
                "SELECT id FROM escolas WHERE codigo_escola=?"
            );
            PreparedStatement updateStmt = connection.prepareStatement(
                "UPDATE escolas SET recnum=?, razao_social=?, nome_fantasia=?, cgc=?, cgf=?, numero_serie=?, endereco=?, " +
                "bairro=?, cep=?, cidade=?, uf=?, telefone1=?, telefone2=?, fax=?, e_mail=?, diretor=?, inscr_diretor=?, " +
                "secretario=?, inscr_secret=?, menor_matricula=?, maior_matricula=?, ultim_matricula=?, logomarca=?, " +
                "cred_cons_educ=?, codigo_inep=?, prim_serie_fund=?, ult_serie_fund=?, prim_serie_med=?, ult_serie_med=?, " +
                "legenda_hist=?, logo_uf_pequeno=?, logo_uf_grande=?, logo_brasil=?, texto_hist=?, observacao_hist=?, " +
                "tam_das_linhas=?, ajuste=?, certif_ass_dir=?, certif_ass_secr=?, certif_ass_alun=?, hist_ass_dir=?, " +
                "hist_ass_secre=?, hist_com_foto=?, hist_format_ano=?, texto_hist2=?, txt_aprovado=?, txt_cursando=?, " +
                "txt_desistente=?, txt_dependencia=?, txt_reprovado=?, txt_transferido=?, txt_recuperacao=?, ident_migracao=?, " +
                "cod_municip_mec=?, sigla_autentic=?, texto_certif_g1=?, texto_certif_g2=?, raz_soc_antiga=?, nom_fan_antigo=?, " +
                "num_ser_antigo=?, raz_soc_nova=?, nom_fan_novo=?, num_ser_novo=?, coord_geral=?, cgc_antigo=?, cgc_novo=?, " +
                "contab_cod_dest=?, contab_estabel=?, contab_mascara=?, contab_c_result=?, inscr_municipal=?, almoxarifado=?, " +
                "email_diretor=?, email_secretari=? WHERE id=?"
            );
            PreparedStatement insertStmt = connection.prepareStatement(
                "INSERT INTO escolas (recnum, codigo_escola, razao_social, nome_fantasia, cgc, cgf, numero_serie, endereco, " +
                "bairro, cep, cidade, uf, telefone1, telefone2, fax, e_mail, diretor, inscr_diretor, secretario, inscr_secret, " +
                "menor_matricula, maior_matricula, ultim_matricula, logomarca, cred_cons_educ, codigo_inep, prim_serie_fund, " +
                "ult_serie_fund, prim_serie_med, ult_serie_med, legenda_hist, logo_uf_pequeno, logo_uf_grande, logo_brasil, " +
                "texto_hist, observacao_hist, tam_das_linhas, ajuste, certif_ass_dir, certif_ass_secr, certif_ass_alun, " +
                "hist_ass_dir, hist_ass_secre, hist_com_foto, hist_format_ano, texto_hist2, txt_aprovado, txt_cursando, " +
                "txt_desistente, txt_dependencia, txt_reprovado, txt_transferido, txt_recuperacao, ident_migracao, " +
                "cod_municip_mec, sigla_autentic, texto_certif_g1, texto_certif_g2, raz_soc_antiga, nom_fan_antigo, " +
                "num_ser_antigo, raz_soc_nova, nom_fan_novo, num_ser_novo, coord_geral, cgc_antigo, cgc_novo, contab_cod_dest, " +
                "contab_estabel, contab_mascara, contab_c_result, inscr_municipal, almoxarifado, email_diretor, email_secretari) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, " +
                "?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)"
            )
        ) {
            // Reached only after the reader, connection and all three statements were opened. From
            // here on, only a caught read, lookup or batch error sets the flag back to true.
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes "},{" match literally, and the limit -1 keeps trailing
                    // empty fields. For example, "1},{2},{" splits into "1", "2" and "". A line
                    // with fewer than 75 pieces fails on the first missing index and is skipped.
                    // Pieces after index 74 are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Each int column goes through Integer.parseInt, which accepts no surrounding
                    // spaces, so a value such as "" or " 12" throws NumberFormatException and the
                    // whole line is skipped. The fields parsed before the failure keep their new
                    // values, but they are overwritten by the next line that parses.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    razao_social = campos[2];
                    nome_fantasia = campos[3];
                    cgc = campos[4];
                    cgf = campos[5];
                    numero_serie = Integer.parseInt(campos[6]);
                    endereco = campos[7];
                    bairro = campos[8];
                    cep = campos[9];
                    cidade = campos[10];
                    uf = campos[11];
                    telefone1 = campos[12];
                    telefone2 = campos[13];
                    fax = campos[14];
                    e_mail = campos[15];
                    diretor = campos[16];
                    inscr_diretor = campos[17];
                    secretario = campos[18];
                    inscr_secret = campos[19];
                    menor_matricula = Integer.parseInt(campos[20]);
                    maior_matricula = Integer.parseInt(campos[21]);
                    ultim_matricula = Integer.parseInt(campos[22]);
                    // The whole path is lower-cased before the replacement, so
                    // "C:\Logos\Escola.BMP" becomes "c:\logos\escola.jpg". Every occurrence of
                    // ".bmp" is replaced, not only the suffix.
                    logomarca = campos[23].toLowerCase().replace(".bmp", ".jpg"); // ajusta para .jpg se houver .bmp no caminho
                    cred_cons_educ = campos[24];
                    codigo_inep = campos[25];
                    prim_serie_fund = Integer.parseInt(campos[26]);
                    ult_serie_fund = Integer.parseInt(campos[27]);
                    prim_serie_med = Integer.parseInt(campos[28]);
                    ult_serie_med = Integer.parseInt(campos[29]);
                    legenda_hist = campos[30];
                    // The three logo paths get the same lower-casing and ".bmp" to ".jpg" rewrite
                    // as logomarca.
                    logo_uf_pequeno = campos[31].toLowerCase().replace(".bmp", ".jpg");
                    logo_uf_grande = campos[32].toLowerCase().replace(".bmp", ".jpg");
                    logo_brasil = campos[33].toLowerCase().replace(".bmp", ".jpg");
                    texto_hist = campos[34];
                    observacao_hist = campos[35];
                    tam_das_linhas = Integer.parseInt(campos[36]);
                    ajuste = campos[37];
                    certif_ass_dir = campos[38];
                    certif_ass_secr = campos[39];
                    certif_ass_alun = campos[40];
                    hist_ass_dir = campos[41];
                    hist_ass_secre = campos[42];
                    hist_com_foto = campos[43];
                    hist_format_ano = campos[44];
                    texto_hist2 = campos[45];
                    txt_aprovado = campos[46];
                    txt_cursando = campos[47];
                    txt_desistente = campos[48];
                    txt_dependencia = campos[49];
                    txt_reprovado = campos[50];
                    txt_transferido = campos[51];
                    txt_recuperacao = campos[52];
                    ident_migracao = Integer.parseInt(campos[53]);
                    cod_municip_mec = campos[54];
                    sigla_autentic = campos[55];
                    texto_certif_g1 = campos[56];
                    texto_certif_g2 = campos[57];
                    raz_soc_antiga = campos[58];
                    nom_fan_antigo = campos[59];
                    num_ser_antigo = Integer.parseInt(campos[60]);
                    raz_soc_nova = campos[61];
                    nom_fan_novo = campos[62];
                    num_ser_novo = Integer.parseInt(campos[63]);
                    coord_geral = campos[64];
                    cgc_antigo = campos[65];
                    cgc_novo = campos[66];
                    contab_cod_dest = Integer.parseInt(campos[67]);
                    contab_estabel = Integer.parseInt(campos[68]);
                    contab_mascara = campos[69];
                    contab_c_result = campos[70];
                    inscr_municipal = campos[71];
                    almoxarifado = Integer.parseInt(campos[72]);
                    email_diretor = campos[73];
                    email_secretari = campos[74];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Only parse failures reach this handler. The line is logged as read and never
                    // reaches the database, and falhou is left unchanged, so skipped lines alone
                    // do not stop the file from being deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima linha
                }

                try {
                    // The lookup only sees rows already sent to the database, not rows still
                    // waiting in insertStmt's batch, so a codigo_escola already queued for insert
                    // flushes both batches first. If several rows match, only the first returned
                    // id is updated.
                    selectStmt.setInt(1, codigo_escola);
                    // Worked case: line A has codigo 5, which is absent from the table, so it is
                    // queued as an insert and pendentes becomes {5}. When line B also has codigo
                    // 5, both batches are sent here, the query then finds A's row, and B becomes
                    // an update. Without the flush, B would be queued as a second insert. If this
                    // flush throws, the handler at the end of the loop body logs it and this line
                    // is dropped.
                    if (pendentes.contains(codigo_escola)) {
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // The update branch takes the id from the first column of the first result row
                    // and uses it as the WHERE key. The insert branch runs only when no row has
                    // this code.
                    if (res.next()) {
                        // Atualiza o registro existente
                        updateStmt.setInt(1, recnum);
                        // Update parameters follow the SET list: 74 columns numbered 1 to 74, then
                        // the id at 75. codigo_escola is not among them because it is the lookup
                        // key and stays the same.
                        updateStmt.setString(2, razao_social);
                        updateStmt.setString(3, nome_fantasia);
                        updateStmt.setString(4, cgc);
                        updateStmt.setString(5, cgf);
                        updateStmt.setInt(6, numero_serie);
                        updateStmt.setString(7, endereco);
                        updateStmt.setString(8, bairro);
                        updateStmt.setString(9, cep);
                        updateStmt.setString(10, cidade);
                        updateStmt.setString(11, uf);
                        updateStmt.setString(12, telefone1);
                        updateStmt.setString(13, telefone2);
                        updateStmt.setString(14, fax);
                        updateStmt.setString(15, e_mail);
                        updateStmt.setString(16, diretor);
                        updateStmt.setString(17, inscr_diretor);
                        updateStmt.setString(18, secretario);
                        updateStmt.setString(19, inscr_secret);
                        updateStmt.setInt(20, menor_matricula);
                        updateStmt.setInt(21, maior_matricula);
                        updateStmt.setInt(22, ultim_matricula);
                        updateStmt.setString(23, logomarca);
                        updateStmt.setString(24, cred_cons_educ);
                        updateStmt.setString(25, codigo_inep);
                        updateStmt.setInt(26, prim_serie_fund);
                        updateStmt.setInt(27, ult_serie_fund);
                        updateStmt.setInt(28, prim_serie_med);
                        updateStmt.setInt(29, ult_serie_med);
                        updateStmt.setString(30, legenda_hist);
                        updateStmt.setString(31, logo_uf_pequeno);
                        updateStmt.setString(32, logo_uf_grande);
                        updateStmt.setString(33, logo_brasil);
                        updateStmt.setString(34, texto_hist);
                        updateStmt.setString(35, observacao_hist);
                        updateStmt.setInt(36, tam_das_linhas);
                        updateStmt.setString(37, ajuste);
                        updateStmt.setString(38, certif_ass_dir);
                        updateStmt.setString(39, certif_ass_secr);
                        updateStmt.setString(40, certif_ass_alun);
                        updateStmt.setString(41, hist_ass_dir);
                        updateStmt.setString(42, hist_ass_secre);
                        updateStmt.setString(43, hist_com_foto);
                        updateStmt.setString(44, hist_format_ano);
                        updateStmt.setString(45, texto_hist2);
                        updateStmt.setString(46, txt_aprovado);
                        updateStmt.setString(47, txt_cursando);
                        updateStmt.setString(48, txt_desistente);
                        updateStmt.setString(49, txt_dependencia);
                        updateStmt.setString(50, txt_reprovado);
                        updateStmt.setString(51, txt_transferido);
                        updateStmt.setString(52, txt_recuperacao);
                        updateStmt.setInt(53, ident_migracao);
                        updateStmt.setString(54, cod_municip_mec);
                        updateStmt.setString(55, sigla_autentic);
                        updateStmt.setString(56, texto_certif_g1);
                        updateStmt.setString(57, texto_certif_g2);
                        updateStmt.setString(58, raz_soc_antiga);
                        updateStmt.setString(59, nom_fan_antigo);
                        updateStmt.setInt(60, num_ser_antigo);
                        updateStmt.setString(61, raz_soc_nova);
                        updateStmt.setString(62, nom_fan_novo);
                        updateStmt.setInt(63, num_ser_novo);
                        updateStmt.setString(64, coord_geral);
                        updateStmt.setString(65, cgc_antigo);
                        updateStmt.setString(66, cgc_novo);
                        updateStmt.setInt(67, contab_cod_dest);
                        updateStmt.setInt(68, contab_estabel);
                        updateStmt.setString(69, contab_mascara);
                        updateStmt.setString(70, contab_c_result);
                        updateStmt.setString(71, inscr_municipal);
                        updateStmt.setInt(72, almoxarifado);
                        updateStmt.setString(73, email_diretor);
                        updateStmt.setString(74, email_secretari);
                        // The id is read before the ResultSet is closed in the finally below.
                        // After that close, res can no longer be read.
                        updateStmt.setInt(75, res.getInt(1));
                        // Rows are counted as updated when they are queued, not when the batch
                        // succeeds. atualizados and novos therefore include rows whose batch later
                        // throws.
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // Insere um novo registro
                        insertStmt.setInt(1, recnum);
                        // The insert lists codigo_escola at position 2, so every later column is
                        // one index higher than in the update. For example, razao_social is 2 in
                        // the update and 3 here, and email_secretari is 74 there and 75 here.
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setString(3, razao_social);
                        insertStmt.setString(4, nome_fantasia);
                        insertStmt.setString(5, cgc);
                        insertStmt.setString(6, cgf);
                        insertStmt.setInt(7, numero_serie);
                        insertStmt.setString(8, endereco);
                        insertStmt.setString(9, bairro);
                        insertStmt.setString(10, cep);
                        insertStmt.setString(11, cidade);
                        insertStmt.setString(12, uf);
                        insertStmt.setString(13, telefone1);
                        insertStmt.setString(14, telefone2);
                        insertStmt.setString(15, fax);
                        insertStmt.setString(16, e_mail);
                        insertStmt.setString(17, diretor);
                        insertStmt.setString(18, inscr_diretor);
                        insertStmt.setString(19, secretario);
                        insertStmt.setString(20, inscr_secret);
                        insertStmt.setInt(21, menor_matricula);
                        insertStmt.setInt(22, maior_matricula);
                        insertStmt.setInt(23, ultim_matricula);
                        insertStmt.setString(24, logomarca);
                        insertStmt.setString(25, cred_cons_educ);
                        insertStmt.setString(26, codigo_inep);
                        insertStmt.setInt(27, prim_serie_fund);
                        insertStmt.setInt(28, ult_serie_fund);
                        insertStmt.setInt(29, prim_serie_med);
                        insertStmt.setInt(30, ult_serie_med);
                        insertStmt.setString(31, legenda_hist);
                        insertStmt.setString(32, logo_uf_pequeno);
                        insertStmt.setString(33, logo_uf_grande);
                        insertStmt.setString(34, logo_brasil);
                        insertStmt.setString(35, texto_hist);
                        insertStmt.setString(36, observacao_hist);
                        insertStmt.setInt(37, tam_das_linhas);
                        insertStmt.setString(38, ajuste);
                        insertStmt.setString(39, certif_ass_dir);
                        insertStmt.setString(40, certif_ass_secr);
                        insertStmt.setString(41, certif_ass_alun);
                        insertStmt.setString(42, hist_ass_dir);
                        insertStmt.setString(43, hist_ass_secre);
                        insertStmt.setString(44, hist_com_foto);
                        insertStmt.setString(45, hist_format_ano);
                        insertStmt.setString(46, texto_hist2);
                        insertStmt.setString(47, txt_aprovado);
                        insertStmt.setString(48, txt_cursando);
                        insertStmt.setString(49, txt_desistente);
                        insertStmt.setString(50, txt_dependencia);
                        insertStmt.setString(51, txt_reprovado);
                        insertStmt.setString(52, txt_transferido);
                        insertStmt.setString(53, txt_recuperacao);
                        insertStmt.setInt(54, ident_migracao);
                        insertStmt.setString(55, cod_municip_mec);
                        insertStmt.setString(56, sigla_autentic);
                        insertStmt.setString(57, texto_certif_g1);
                        insertStmt.setString(58, texto_certif_g2);
                        insertStmt.setString(59, raz_soc_antiga);
                        insertStmt.setString(60, nom_fan_antigo);
                        insertStmt.setInt(61, num_ser_antigo);
                        insertStmt.setString(62, raz_soc_nova);
                        insertStmt.setString(63, nom_fan_novo);
                        insertStmt.setInt(64, num_ser_novo);
                        insertStmt.setString(65, coord_geral);
                        insertStmt.setString(66, cgc_antigo);
                        insertStmt.setString(67, cgc_novo);
                        insertStmt.setInt(68, contab_cod_dest);
                        insertStmt.setInt(69, contab_estabel);
                        insertStmt.setString(70, contab_mascara);
                        insertStmt.setString(71, contab_c_result);
                        insertStmt.setString(72, inscr_municipal);
                        insertStmt.setInt(73, almoxarifado);
                        insertStmt.setString(74, email_diretor);
                        insertStmt.setString(75, email_secretari);
                        insertStmt.addBatch();
                        // Recording the code is what lets a later line with the same codigo_escola
                        // trigger the flush before its lookup.
                        pendentes.add(codigo_escola);
                        novos++;
                    }

                    // count covers updates and inserts together. A flush at 118 rows might send,
                    // for example, 100 updates and 18 inserts.
                    count++;

                    // The update batch runs before the insert batch. If it throws, the insert
                    // batch still runs in its own try, and count is still reset below.
                    if (count == batchsize) {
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
                        // count and pendentes are reset whether or not either batch threw, so the
                        // next line starts a fresh batch either way.
                        count = 0;
                        pendentes.clear();
                        // Logs the cumulative totals for the file so far, not just the rows in the
                        // batch just sent.
                        logger.info("Escolas(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Each line's ResultSet is closed here, but res keeps pointing at it. The
                    // outer finally closes the last one again, and JDBC treats closing an already
                    // closed ResultSet as having no effect.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Sends whatever the last partial batch holds. With 250 well-formed lines, full
            // batches go out at rows 118 and 236, and the remaining 14 are sent here. Skipped
            // lines never increase count.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                // The totals are logged only when the final insert batch succeeds. A failure in
                // the final update batch does not prevent the insert batch from running.
                try {
                    insertStmt.executeBatch();
                    logger.info("Escolas(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Catches IOException from readLine and SQLException from opening the connection or
            // statements or from closing the resources. Unchecked exceptions are not caught here
            // and leave the method, but the finally block still runs.
            logger.error("Erro durante a operação de salvarEscolas: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The input file is deleted in finally, including when lines were skipped, but kept
            // when opening, reading, a lookup or a batch failed. A false return from delete (e.g.
            // file already gone) is not logged.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // These totals are logged on every exit path, including failures, and count queued
            // rows rather than confirmed ones.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEscolas");
        }
    }

    /**
     * Removes from escolas every school whose codigo_escola appears as the first field of a line
     * in FILENAME. Each code is checked with a SELECT first, and only codes that exist are queued
     * for the batched DELETE. Unlike salvarEscola, falhou starts as false and becomes true only in
     * the catch blocks.
     */
    public void deletarEscolas(String FILENAME) throws IOException {
        int excluido = 0;
        int count = 0;
        int batchsize = 118;
        boolean falhou = false;

        String[] campos;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM escolas WHERE codigo_escola=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM escolas WHERE codigo_escola=?")) {

            String linha;

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Only the first piece is used. A line such as "7" or "7},{x" yields code 7,
                    // while an empty line gives "" and a NumberFormatException.
                    codigo_escola = Integer.parseInt(campos[0]); 
                   } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // When parsing fails, codigo_escola still holds the value from the last line
                    // that parsed, or whatever an earlier call on this instance left there. The
                    // logged code therefore does not come from the skipped line.
                    logger.info(exception + " Escola:" + codigo_escola);
                    continue;
                }

                try {
                    selectStmt.setInt(1, codigo_escola);
                    res = selectStmt.executeQuery();
                    // count rises only when a delete is queued, so each batch holds batchsize real
                    // deletes. The DELETE matches on codigo_escola rather than id, so it removes
                    // every row with that code, unlike salvarEscola's update, which targets one
                    // id.
                    if (res.next()) {
                        deleteStmt.setInt(1, codigo_escola);
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }
                    if (count == batchsize) {
                        // count is reset before the batch runs. If executeBatch throws, the
                        // handler below logs it and the loop goes on, and those rows are not part
                        // of the final flush.
                        count = 0;
                        deleteStmt.executeBatch();
                        logger.info("Escola(s):" + excluido);
                    }

                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    // res.close() here is not wrapped in its own try. A SQLException it throws
                    // leaves the loop and is caught by the outer catch, which stops processing the
                    // remaining lines.
                    if (res != null)
                        res.close();
                }
            }

            // A failure in this final batch also goes to the outer catch and sets falhou, so the
            // file is kept.
            if (count > 0) {
                deleteStmt.executeBatch();
                logger.info("Escola(s):" + excluido);
            }

            // The try-with-resources closes these three objects again on exit. Calling close on an
            // already closed JDBC Connection or Statement has no effect.
            connection.close();
            selectStmt.close();
            deleteStmt.close();

        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }
        // The input file is deleted after the try rather than in a finally, so it is kept when
        // an unchecked exception escapes or a read or database error was caught.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // excluido counts deletes queued, including any in a batch that later threw.
        logger.info("{} Registro(s) excluído(s)", excluido);
    }

    /**
     * Only logs. Neither method leaves a connection, statement or reader open after it returns, so
     * there is nothing here to release.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Escolas.");
    }
}
