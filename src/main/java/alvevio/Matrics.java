/*
 * Keeps the matrics table in step with a text file whose records use "},{" to separate fields and
 * are decoded as ISO-8859-1. salvarMatrics parses each record into 56 values and looks up the row
 * by matricula, codigo_escola and ano. It queues an UPDATE when the stored text differs, or an
 * INSERT when no row exists, and runs both batches every BATCH_SIZE queued statements and once
 * more at the end. deletarMatrics reads three-field keys from a file in the same format and
 * deletes the matching rows one at a time. Each call opens and closes its own reader and
 * connection, and the input file is deleted only when its run recorded no failure, so it stays in
 * place for a retry.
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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Implements AutoCloseable so an instance can sit in a try-with-resources block, but close has
 * nothing to release, since every reader, connection and statement is opened and closed inside the
 * method that uses it.
 */
public class Matrics implements AutoCloseable {

    final static Logger logger = LoggerFactory.getLogger(Matrics.class);
    /**
     * Counts queued updates and inserts together, not lines read; for example 100 updates and 18
     * inserts queued since the last flush reach 118 and trigger both executeBatch calls.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Reads a file of "},{"-separated records and, for each one, updates the row matching
     * (matricula, codigo_escola, ano) when its text differs, or inserts it when no row matches.
     * The input file is deleted in the finally block unless reading it, the connection or a
     * statement failed, so a failed run can be repeated from the same file. Errors opening the file
     * or connection are logged, not thrown.
     */
    public void salvarMatrics(String FILENAME) throws IOException {

        logger.info("Iniciando salvarMatrics");

        // atualizados and novos grow when a statement is queued, before it reaches the database,
        // and drop later by what JdbcUtil.naoGravadas returns when a batch fails; count tracks
        // statements queued toward the next size-triggered flush.
        int atualizados = 0, novos = 0, count = 0;
        // Rows queued since the last flush, taken back off the totals when their batch fails.
        int pendentesAtualizados = 0, pendentesNovos = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        // Holds the keys, in matricula|codigo_escola|ano form, of inserts queued but not yet
        // executed; the SELECT cannot see those rows, so a second line with the same key must
        // force a flush first.
        Set<String> pendentes = new HashSet<>();

        String linha;

        String[] campos = null;

        // The resources open in declaration order and close in reverse, so the statements close
        // before the connection and the connection before the reader. ISO-8859-1 maps every byte
        // to one character, so no input byte causes a decoding error.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));

             Connection connection = ConexaoPropertiesHikari.getConnection();

             PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM matrics WHERE matricula=? AND codigo_escola=? AND ano=?");

             PreparedStatement updateStmt = connection.prepareStatement("UPDATE matrics SET recnum=?, matricula=?, codigo_escola=?, ano=?, grau_serie=?, turno=?, turma=?, seq=?, status=?, data_matricula=?, data_saida=?, novo_turno=?, nova_turma=?, nova_seq=?, tipo_admissao=?, novato_veterano=?, col_origem=?, etapa_aprv_repr=?, disp_ed_fis_et1=?, disp_ed_fis_et2=?, disp_ed_fis_et3=?, disp_ed_fis_et4=?, disp_ed_fis_et5=?, disp_ed_fis_et6=?, disp_ed_fis_et7=?, disp_ed_fis_et8=?, disp_ed_fis_rec=?, alterou_nota=?, total_de_faltas=?, pct_frequencia=?, qtd_aprovacoes=?, qtd_reprovacoes=?, qtd_dependencia=?, qtd_recuperacao=?, qtd_sem_avaliac=?, qtd_nota_baixa=?, qtd_paralela=?, texto_status=?, aprov_conselho=?, rsp_cpf=?, rsp_nome=?, rsp_telefone=?, rsp_celular=?, status_pp=?, texto_status_pp=?, valor_coletivo=?, equipe=?, faltas_da_etapa=?, rsp_parentesco=?, usr_matricula=?, caracteristica1=?, caracteristica2=?, sti=?, api_parceiro=?, agradeceu_matr=?, sala_da_prova=? WHERE id=?");

             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO matrics (recnum, matricula, codigo_escola, ano, grau_serie, turno, turma, seq, status, data_matricula, data_saida, novo_turno, nova_turma, nova_seq, tipo_admissao, novato_veterano, col_origem, etapa_aprv_repr, disp_ed_fis_et1, disp_ed_fis_et2, disp_ed_fis_et3, disp_ed_fis_et4, disp_ed_fis_et5, disp_ed_fis_et6, disp_ed_fis_et7, disp_ed_fis_et8, disp_ed_fis_rec, alterou_nota, total_de_faltas, pct_frequencia, qtd_aprovacoes, qtd_reprovacoes, qtd_dependencia, qtd_recuperacao, qtd_sem_avaliac, qtd_nota_baixa, qtd_paralela, texto_status, aprov_conselho, rsp_cpf, rsp_nome, rsp_telefone, rsp_celular, status_pp, texto_status_pp, valor_coletivo, equipe, faltas_da_etapa, rsp_parentesco, usr_matricula, caracteristica1, caracteristica2, sti, api_parceiro, agradeceu_matr, sala_da_prova) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            // Reached only after the file, the connection and all three statements have opened;
            // from here the file is deleted unless a later failure sets the flag again.
            manterArquivo = false;

            while ((linha = reader.readLine()) != null) {

                // Declared inside the loop with no initial values, so the compiler requires the
                // parse block to assign each one before use; the catch leaves the iteration, which
                // keeps that guarantee.
                int recnum, matricula, codigo_escola, ano, grau_serie, turma, seq, col_origem,
                        total_de_faltas, qtd_aprovacoes, qtd_reprovacoes, qtd_dependencia, qtd_recuperacao,
                        qtd_sem_avaliac, qtd_nota_baixa, qtd_paralela, faltas_da_etapa, usr_matricula, sti, api_parceiro;

                // Variáveis Strings
                String turno, status, data_matricula, data_saida, novo_turno, nova_turma, nova_seq, tipo_admissao,
                        novato_veterano, etapa_aprv_repr, disp_ed_fis_et1, disp_ed_fis_et2, disp_ed_fis_et3, disp_ed_fis_et4,
                        disp_ed_fis_et5, disp_ed_fis_et6, disp_ed_fis_et7, disp_ed_fis_et8, disp_ed_fis_rec, alterou_nota,
                        pct_frequencia, texto_status, aprov_conselho, rsp_cpf, rsp_nome, rsp_telefone, rsp_celular,
                        status_pp, texto_status_pp, valor_coletivo, equipe, rsp_parentesco, caracteristica1, caracteristica2, agradeceu_matr, sala_da_prova;

                try {

                    // Pattern.quote is needed because braces are regex metacharacters. The limit
                    // of -1 keeps trailing empty fields: "7},{8},{" splits into "7", "8" and "",
                    // so a record whose last fields are empty still reaches index 55. Fields after
                    // index 55 are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Index 0 is recnum and indexes 1 to 3 form the key; each field at index i is
                    // bound to parameter i+1 in both the update and the insert.
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    grau_serie = Integer.parseInt(campos[4]);
                    turno = campos[5];
                    turma = Integer.parseInt(campos[6]);
                    seq = Integer.parseInt(campos[7]);
                    status = campos[8];
                    data_matricula = campos[9];
                    data_saida = campos[10];
                    novo_turno = campos[11];
                    nova_turma = campos[12];
                    nova_seq = campos[13];
                    tipo_admissao = campos[14];
                    novato_veterano = campos[15];
                    col_origem = Integer.parseInt(campos[16]);
                    etapa_aprv_repr = campos[17];
                    disp_ed_fis_et1 = campos[18];
                    disp_ed_fis_et2 = campos[19];
                    disp_ed_fis_et3 = campos[20];
                    disp_ed_fis_et4 = campos[21];
                    disp_ed_fis_et5 = campos[22];
                    disp_ed_fis_et6 = campos[23];
                    disp_ed_fis_et7 = campos[24];
                    disp_ed_fis_et8 = campos[25];
                    disp_ed_fis_rec = campos[26];
                    alterou_nota = campos[27];
                    total_de_faltas = Integer.parseInt(campos[28]);
                    pct_frequencia = campos[29];
                    qtd_aprovacoes = Integer.parseInt(campos[30]);
                    qtd_reprovacoes = Integer.parseInt(campos[31]);
                    qtd_dependencia = Integer.parseInt(campos[32]);
                    qtd_recuperacao = Integer.parseInt(campos[33]);
                    qtd_sem_avaliac = Integer.parseInt(campos[34]);
                    qtd_nota_baixa = Integer.parseInt(campos[35]);
                    qtd_paralela = Integer.parseInt(campos[36]);
                    texto_status = campos[37];
                    aprov_conselho = campos[38];
                    rsp_cpf = campos[39];
                    rsp_nome = campos[40];
                    rsp_telefone = campos[41];
                    rsp_celular = campos[42];
                    status_pp = campos[43];
                    texto_status_pp = campos[44];
                    valor_coletivo = campos[45];
                    equipe = campos[46];
                    faltas_da_etapa = Integer.parseInt(campos[47]);
                    rsp_parentesco = campos[48];
                    usr_matricula = Integer.parseInt(campos[49]);
                    caracteristica1 = campos[50];
                    caracteristica2 = campos[51];
                    sti = Integer.parseInt(campos[52]);
                    api_parceiro = Integer.parseInt(campos[53]);
                    agradeceu_matr = campos[54];
                    sala_da_prova = campos[55];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // For matricula 12, codigo_escola 3 and ano 5 the key is "12|3|5"; the separator
                // keeps matricula 1 with codigo_escola 23 apart from 12 with 3.
                String chave = matricula + "|" + codigo_escola + "|" + ano;
                // Running the pending inserts makes the earlier row visible to the SELECT below,
                // so the repeated key is compared and, if its text differs, queued as an update
                // instead of a second insert. The update batch and count are left as they are, so
                // the next size-triggered flush comes after fewer newly queued statements.
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        // Subtracts from novos the value JdbcUtil.naoGravadas returns for this
                        // exception and the pendentesNovos inserts that were queued.
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                        manterArquivo = true;
                    }
                    pendentesNovos = 0;
                    pendentes.clear();
                }
                // The one prepared SELECT is reused for every line; all three parameters are
                // overwritten each time, so no value carries over from the previous record.
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);

                // The ResultSet is closed when this block ends, including through the continue
                // below, before the next line rebinds selectStmt.
                try (ResultSet res = selectStmt.executeQuery()) {
                    // Only the first matching row is read; any further rows with the same key are
                    // neither compared nor updated.
                    if (res.next()) {

                        ResultSetMetaData metaData = res.getMetaData();

                        // Monta o registro atual (sem o id) no formato da linha para detectar alterações
                        StringBuilder result = new StringBuilder();

                        // Column 1 is skipped because it is id, which the update reuses as its WHERE key.
                        // This rebuild can only equal the input line if the table columns after id
                        // follow the file's field order. It also appends "},{" after every column,
                        // including the last, and a SQL NULL prints as "null".
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // When StringUtils.mesmaLinha returns true, nothing is queued and the
                        // count increment is skipped, so lines that already match the table never
                        // bring a flush closer.
                        if (!StringUtils.mesmaLinha(result.toString(), linha)) {

                            // Configuração dos parâmetros da atualização
                            updateStmt.setInt(1, recnum);
                            // Parameters 1 to 56 follow the SET list and mirror the insert
                            // bindings; parameter 57 is the WHERE id.
                            updateStmt.setInt(2, matricula);
                            updateStmt.setInt(3, codigo_escola);
                            updateStmt.setInt(4, ano);
                            updateStmt.setInt(5, grau_serie);
                            updateStmt.setString(6, turno);
                            updateStmt.setInt(7, turma);
                            updateStmt.setInt(8, seq);
                            updateStmt.setString(9, status);
                            // Ten spaces, the literal "null", or an empty string become a
                            // DATE-typed NULL. Any other text is sent as a string for the database
                            // to convert. The same rule applies to data_saida and agradeceu_matr, here and on insert.
                            if (!data_matricula.equals("          ") && !data_matricula.equals("null") && !data_matricula.isEmpty()) {
                                updateStmt.setString(10, data_matricula);
                            } else {
                                updateStmt.setNull(10, Types.DATE);
                            }
                            if (!data_saida.equals("          ") && !data_saida.equals("null") && !data_saida.isEmpty()) {
                                updateStmt.setString(11, data_saida);
                            } else {
                                updateStmt.setNull(11, Types.DATE);
                            }
                            updateStmt.setString(12, novo_turno);
                            updateStmt.setString(13, nova_turma);
                            updateStmt.setString(14, nova_seq);
                            updateStmt.setString(15, tipo_admissao);
                            updateStmt.setString(16, novato_veterano);
                            updateStmt.setInt(17, col_origem);
                            updateStmt.setString(18, etapa_aprv_repr);
                            updateStmt.setString(19, disp_ed_fis_et1);
                            updateStmt.setString(20, disp_ed_fis_et2);
                            updateStmt.setString(21, disp_ed_fis_et3);
                            updateStmt.setString(22, disp_ed_fis_et4);
                            updateStmt.setString(23, disp_ed_fis_et5);
                            updateStmt.setString(24, disp_ed_fis_et6);
                            updateStmt.setString(25, disp_ed_fis_et7);
                            updateStmt.setString(26, disp_ed_fis_et8);
                            updateStmt.setString(27, disp_ed_fis_rec);
                            updateStmt.setString(28, alterou_nota);
                            updateStmt.setInt(29, total_de_faltas);
                            updateStmt.setString(30, pct_frequencia);
                            updateStmt.setInt(31, qtd_aprovacoes);
                            updateStmt.setInt(32, qtd_reprovacoes);
                            updateStmt.setInt(33, qtd_dependencia);
                            updateStmt.setInt(34, qtd_recuperacao);
                            updateStmt.setInt(35, qtd_sem_avaliac);
                            updateStmt.setInt(36, qtd_nota_baixa);
                            updateStmt.setInt(37, qtd_paralela);
                            updateStmt.setString(38, texto_status);
                            updateStmt.setString(39, aprov_conselho);
                            updateStmt.setString(40, rsp_cpf);
                            updateStmt.setString(41, rsp_nome);
                            updateStmt.setString(42, rsp_telefone);
                            updateStmt.setString(43, rsp_celular);
                            updateStmt.setString(44, status_pp);
                            updateStmt.setString(45, texto_status_pp);
                            updateStmt.setString(46, valor_coletivo);
                            updateStmt.setString(47, equipe);
                            updateStmt.setInt(48, faltas_da_etapa);
                            updateStmt.setString(49, rsp_parentesco);
                            updateStmt.setInt(50, usr_matricula);
                            updateStmt.setString(51, caracteristica1);
                            updateStmt.setString(52, caracteristica2);
                            updateStmt.setInt(53, sti);
                            updateStmt.setInt(54, api_parceiro);
                            if (!agradeceu_matr.equals("          ") && !agradeceu_matr.equals("null") && !agradeceu_matr.isEmpty()) {
                                updateStmt.setString(55, agradeceu_matr);
                            } else {
                                updateStmt.setNull(55, Types.DATE);
                            }
                            updateStmt.setString(56, sala_da_prova);
                            // The id is read from column 1 of the selected row while the ResultSet
                            // is still open, so the update targets that exact row even though
                            // matricula, codigo_escola and ano are rewritten too.
                            updateStmt.setInt(57, res.getInt(1));
                            updateStmt.addBatch();
                            // Counted as updated when queued; if its batch later fails, the total
                            // is reduced again.
                            atualizados++;
                            pendentesAtualizados++;
                        } else {
                            // Leaves the ResultSet block, closing it, and moves to the next line
                            // without reaching ++count.
                            continue;
                        }

                    } else {

                        // Configuração dos parâmetros da inserção
                        insertStmt.setInt(1, recnum);
                        // Same bindings as the update but with no id parameter, matching the 56
                        // placeholders in the VALUES list.
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, codigo_escola);
                        insertStmt.setInt(4, ano);
                        insertStmt.setInt(5, grau_serie);
                        insertStmt.setString(6, turno);
                        insertStmt.setInt(7, turma);
                        insertStmt.setInt(8, seq);
                        insertStmt.setString(9, status);
                        if (!data_matricula.equals("          ") && !data_matricula.equals("null") && !data_matricula.isEmpty()) {
                            insertStmt.setString(10, data_matricula);
                        } else {
                            insertStmt.setNull(10, Types.DATE);
                        }
                        if (!data_saida.equals("          ") && !data_saida.equals("null") && !data_saida.isEmpty()) {
                            insertStmt.setString(11, data_saida);
                        } else {
                            insertStmt.setNull(11, Types.DATE);
                        }
                        insertStmt.setString(12, novo_turno);
                        insertStmt.setString(13, nova_turma);
                        insertStmt.setString(14, nova_seq);
                        insertStmt.setString(15, tipo_admissao);
                        insertStmt.setString(16, novato_veterano);
                        insertStmt.setInt(17, col_origem);
                        insertStmt.setString(18, etapa_aprv_repr);
                        insertStmt.setString(19, disp_ed_fis_et1);
                        insertStmt.setString(20, disp_ed_fis_et2);
                        insertStmt.setString(21, disp_ed_fis_et3);
                        insertStmt.setString(22, disp_ed_fis_et4);
                        insertStmt.setString(23, disp_ed_fis_et5);
                        insertStmt.setString(24, disp_ed_fis_et6);
                        insertStmt.setString(25, disp_ed_fis_et7);
                        insertStmt.setString(26, disp_ed_fis_et8);
                        insertStmt.setString(27, disp_ed_fis_rec);
                        insertStmt.setString(28, alterou_nota);
                        insertStmt.setInt(29, total_de_faltas);
                        insertStmt.setString(30, pct_frequencia);
                        insertStmt.setInt(31, qtd_aprovacoes);
                        insertStmt.setInt(32, qtd_reprovacoes);
                        insertStmt.setInt(33, qtd_dependencia);
                        insertStmt.setInt(34, qtd_recuperacao);
                        insertStmt.setInt(35, qtd_sem_avaliac);
                        insertStmt.setInt(36, qtd_nota_baixa);
                        insertStmt.setInt(37, qtd_paralela);
                        insertStmt.setString(38, texto_status);
                        insertStmt.setString(39, aprov_conselho);
                        insertStmt.setString(40, rsp_cpf);
                        insertStmt.setString(41, rsp_nome);
                        insertStmt.setString(42, rsp_telefone);
                        insertStmt.setString(43, rsp_celular);
                        insertStmt.setString(44, status_pp);
                        insertStmt.setString(45, texto_status_pp);
                        insertStmt.setString(46, valor_coletivo);
                        insertStmt.setString(47, equipe);
                        insertStmt.setInt(48, faltas_da_etapa);
                        insertStmt.setString(49, rsp_parentesco);
                        insertStmt.setInt(50, usr_matricula);
                        insertStmt.setString(51, caracteristica1);
                        insertStmt.setString(52, caracteristica2);
                        insertStmt.setInt(53, sti);
                        insertStmt.setInt(54, api_parceiro);
                        if (!agradeceu_matr.equals("          ") && !agradeceu_matr.equals("null") && !agradeceu_matr.isEmpty()) {
                            insertStmt.setString(55, agradeceu_matr);
                        } else {
                            insertStmt.setNull(55, Types.DATE);
                        }
                        insertStmt.setString(56, sala_da_prova);
                        insertStmt.addBatch();
                        // The key is recorded only after addBatch, so a later line with this key
                        // in the same batch triggers the flush above.
                        pendentes.add(chave);
                        novos++;
                        pendentesNovos++;
                    }

                    // Reached for each line that queued an update or an insert. Both batches run
                    // even when one fails, and the pending counters, key set and count reset
                    // either way, so a later failure is charged only to statements queued after
                    // this point.
                    if (++count == BATCH_SIZE) {
                        try {
                            // Executa o lote no banco de dados
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // Same correction as for inserts, applied to the updates queued since
                            // the last flush.
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                            manterArquivo = true;
                        }
                        pendentesAtualizados = 0;
                        pendentesNovos = 0;
                        pendentes.clear();
                        count = 0;
                        // Logs the running totals after each size-triggered flush.
                        logger.info("Matrics(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // Catches a failure of the SELECT, of reading its columns, or of binding or
                    // queuing the update or insert for this line; the line is skipped, the file is
                    // kept, and reading continues with the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                }
            }
            // count is zero only when nothing has been queued since the last size-triggered flush,
            // because every addBatch is followed by ++count, so skipping both batches then loses
            // nothing.
            if (count > 0) {
                try {
                    // Executa o lote no banco de dados
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged here only when the final insert batch succeeds; the finally block
                    // logs the totals in every case.
                    logger.info("Matrics(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                    manterArquivo = true;
                }
            }
        } catch (SQLException | IOException ex) {
            // Catches failures opening the file, getting the connection, preparing a statement,
            // reading a line, binding the SELECT parameters or closing a resource; any of these
            // ends the run.
            logger.error("Erro durante a operação de salvarMatrics: ", ex);
            manterArquivo = true;
        } finally {

            // The file is kept when it could not be read or a statement or batch failed. delete
            // returns false when the file is absent, and nothing is logged in that case.
            File fileTxt = new File(FILENAME);
            // Verifica se o arquivo foi de fato deletado
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // These totals already exclude the amounts subtracted after failed batches, and they
            // are logged even when the run stopped early.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarMatrics");
        }
    }

    /**
     * Reads the same "},{" format, using only the first three fields as the key, and deletes each
     * matching row. A line with a non-integer or a missing field is logged and skipped. After a
     * SQLException the method returns before the file deletion, so the file is kept.
     */
    public void deletarMatrics(String FILENAME) throws IOException {

        int atualizados = 0;
        // Starts false, unlike in salvarMatrics, because a failure to open the file throws out of
        // the method before the deletion step, and a connection or query failure returns early.
        boolean manterArquivo = false;

        String linha;

        // A missing or unreadable file is not caught here: FileNotFoundException, or an
        // IOException from readLine, propagates to the caller, and the file step below is skipped.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            String[] campos = null;

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                Statement stm;

                // One Statement serves every lookup; in JDBC, executing it again closes the
                // ResultSet of the previous query, so each res is released by the next
                // executeQuery.
                stm = connection.createStatement();

                while ((linha = reader.readLine()) != null) {

                    // The key here is fields 0 to 2, whereas salvarMatrics reads it from fields 1
                    // to 3 after recnum; fields after the third are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    int matricula, codigo_escola, ano;
                    try {
                        matricula = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // All three values were parsed as ints, so the concatenated SQL holds only
                    // digits and minus signs in these positions.
                    String cmd = "SELECT matricula from matrics WHERE  matricula = " + matricula + " AND codigo_escola = "
                            + codigo_escola + " AND ano = " + ano;

                    ResultSet res = stm.executeQuery(cmd);

                    // A row is deleted only when the SELECT finds its key, so a key absent from
                    // the table is passed over and does not affect the file.
                    if (res.next()) {

                        String queryDelete = "DELETE from matrics WHERE  matricula = " + matricula + " AND codigo_escola = "
                                + codigo_escola + " AND ano = " + ano;

                        // A failed DELETE is logged and keeps the file, but the loop goes on with
                        // the remaining lines.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info("Matrícula: {} excluída", matricula);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A failure creating the statement or running a lookup ends the run. Because the
                // return sits inside the reader's try, the reader is still closed.
                logger.error("Erro: ", ex);
                return;
            }
        }

        // Reached after normal completion; a SQLException returns before this point, so the file
        // is kept.
        File fileTxt = new File(FILENAME);
        // Verifica se o arquivo foi de fato deletado
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Only logs; no field of this class holds a resource to release.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Matrics.");
    }
}
