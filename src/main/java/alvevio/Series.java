/*
 * Applies a text file of series records to the series table, one record per line with fields
 * separated by "},{": salvarSeries inserts or updates rows, and deletarSeries removes them. Each
 * method opens its own reader and connection, parses each line into the instance fields, and reads
 * those fields back to bind parameters or build SQL, so calls that share one instance must not
 * overlap. salvarSeries looks up each key, then queues an update or an insert in one of two JDBC
 * batches, and runs both batches together once enough statements are queued. deletarSeries runs
 * one SELECT and at most one DELETE per line. A line that fails to parse is only logged and
 * skipped; it does not stop the input file from being deleted.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Implements AutoCloseable for use in try-with-resources, but holds no open resource between
 * calls: every reader, connection and statement exists only inside the method that opened it.
 */
public class Series implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Series.class);
    /**
     * The fields from here through escola_da_serie hold the values of the line being processed.
     * Both methods overwrite them line by line and read them back for the database step of the
     * same line, so their values mean nothing between calls.
     */
    private int recnum;
    private int grau_serie;
    private String grau_longo;
    private String serie_longa;
    private String grau_curto;
    private String serie_curta;
    private String sub_divisao;
    private int grau_censo;
    private int serie_censo;
    private int prox_grau_serie;
    private int grau_serie_ant;
    private int carga_horaria;
    private int evento_total;
    private int evento_base;
    private String sem_nota_baixa;
    private String com_nota_baixa;
    private String falta_nota;
    private String rec_paralela;
    private String recuperacao;
    private String aprovado;
    private String reprovado;
    private String dependencia;
    private String msg_geral;
    private String prox_grau;
    private String prox_serie;
    private String nome_do_curso;
    private String turno;
    private String coordenador;
    private String idade_minima;
    private String idade_maxima;
    private int mantenedora;
    private String serie_longa9;
    private String serie_curta9;
    private String grau_academico;
    private String sub_divisao_txt;
    private String definter;
    private String modinter;
    private int dias_letivos;
    private int evento_total2;
    private int evento_total3;
    private int evento_total4;
    private String etapa_bol_inter;
    private String etapa_dig_inter;
    private String mod_19_30_inter;
    private String mostr_cls_inter;
    private String mostr_msg_inter;
    private int carga_hora_etp1;
    private int carga_hora_etp2;
    private int carga_hora_etp3;
    private int carga_hora_etp4;
    private int carga_hora_etp5;
    private int carga_hora_etp6;
    private int carga_hora_etp7;
    private int carga_hora_etp8;
    private int alimento_integr;
    private String grupo_da_serie;
    /**
     * Bound to the etapa_frequenci column, at parameter 57 of both the UPDATE and the INSERT,
     * despite the different spelling.
     */
    private String etapa_freqeunci;
    private String etapa_conteudo;
    private int escola_da_serie;

    /**
     * Inserts or updates one series row per line, keyed by grau_serie. Each line must hold 59
     * fields in the column order of the INSERT below. The file is deleted afterwards, unless a
     * read, connection or database step failed.
     */
    public void salvarSeries(String FILENAME) throws IOException {
        logger.info("Iniciando salvarSeries");
        int atualizados = 0;
        int novos = 0;
        // Counts statements queued since the last regular flush, updates and inserts together;
        // skipped, unchanged or failed lines do not add to it.
        int count = 0;
        // Flush threshold for count. For example, 250 lines that each need an update or insert
        // flush after the 118th and the 236th, and the remaining 14 run in the final flush after
        // the loop.
        int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of inserts queued but not yet executed. A key is added only when absent, because a
        // repeated key triggers the early flush below, which clears the set; so its size equals
        // the number of queued inserts and is passed to naoGravadas as that number.
        Set<Integer> pendentes = new HashSet<>();
        // Updates queued since the last update flush. It is reset only when the update batch runs,
        // because the early insert flush leaves the update batch untouched.
        int pendentesAtualizados = 0;
        String[] campos = null;

        // ISO-8859-1 maps every byte to one char, so decoding the file cannot fail. Resources
        // close in reverse order (statements, connection, reader), and an IOException or
        // SQLException from opening or closing any of them reaches the catch at the end of the
        // method.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();

                // Prepared statements fora do loop
                PreparedStatement selectStmt = connection
                        .prepareStatement("SELECT * FROM series WHERE grau_serie=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE series SET recnum=?, grau_serie=?, grau_longo=?, serie_longa=?, grau_curto=?, serie_curta=?, "
                                + "sub_divisao=?, grau_censo=?, serie_censo=?, prox_grau_serie=?, grau_serie_ant=?, carga_horaria=?, "
                                + "evento_total=?, evento_base=?, sem_nota_baixa=?, com_nota_baixa=?, falta_nota=?, rec_paralela=?, "
                                + "recuperacao=?, aprovado=?, reprovado=?, dependencia=?, msg_geral=?, prox_grau=?, prox_serie=?, "
                                + "nome_do_curso=?, turno=?, coordenador=?, idade_minima=?, idade_maxima=?, mantenedora=?, serie_longa9=?, "
                                + "serie_curta9=?, grau_academico=?, sub_divisao_txt=?, definter=?, modinter =?, dias_letivos=?, "
                                + "evento_total2=?, evento_total3=?, evento_total4=?, etapa_bol_inter=?, etapa_dig_inter=?, "
                                + "mod_19_30_inter=?, mostr_cls_inter=?, mostr_msg_inter=?, carga_hora_etp1=?, carga_hora_etp2=?, "
                                + "carga_hora_etp3=?, carga_hora_etp4=?, carga_hora_etp5=?, carga_hora_etp6=?, carga_hora_etp7=?, "
                                + "carga_hora_etp8=?, alimento_integr=?, grupo_da_serie=?, etapa_frequenci=?, etapa_conteudo=?, "
                                + "escola_da_serie=? WHERE grau_serie=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO series (recnum, grau_serie, grau_longo, serie_longa, grau_curto, serie_curta, "
                                + "sub_divisao, grau_censo, serie_censo, prox_grau_serie, grau_serie_ant, carga_horaria, "
                                + "evento_total, evento_base, sem_nota_baixa, com_nota_baixa, falta_nota, rec_paralela, "
                                + "recuperacao, aprovado, reprovado, dependencia, msg_geral, prox_grau, prox_serie, "
                                + "nome_do_curso, turno, coordenador, idade_minima, idade_maxima, mantenedora, serie_longa9, "
                                + "serie_curta9, grau_academico, sub_divisao_txt, definter, modinter , dias_letivos, "
                                + "evento_total2, evento_total3, evento_total4, etapa_bol_inter, etapa_dig_inter, "
                                + "mod_19_30_inter, mostr_cls_inter, mostr_msg_inter, carga_hora_etp1, carga_hora_etp2, "
                                + "carga_hora_etp3, carga_hora_etp4, carga_hora_etp5, carga_hora_etp6, carga_hora_etp7, "
                                + "carga_hora_etp8, alimento_integr, grupo_da_serie, etapa_frequenci, etapa_conteudo, "
                                + "escola_da_serie) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, "
                                + "?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?)")) {
            // Cleared only here, once every resource is open. Any later failure sets it back to
            // true, and nothing resets it after that.
            falhou = false;

            String linha;

            // Processar cada linha do arquivo
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote is needed because { and } are regex metacharacters. The limit
                    // -1 keeps trailing empty strings, so an empty last field still counts toward
                    // the 59. Fields past index 58 are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Atribuições de campos
                    recnum = Integer.parseInt(campos[0]);
                    // Integer columns go through parseInt, so a blank, padded or non-numeric field
                    // throws NumberFormatException and drops the whole line. Text fields are kept
                    // exactly as read, untrimmed.
                    grau_serie = Integer.parseInt(campos[1]);
                    grau_longo = campos[2];
                    serie_longa = campos[3];
                    grau_curto = campos[4];
                    serie_curta = campos[5];
                    sub_divisao = campos[6];
                    grau_censo = Integer.parseInt(campos[7]);
                    serie_censo = Integer.parseInt(campos[8]);
                    prox_grau_serie = Integer.parseInt(campos[9]);
                    grau_serie_ant = Integer.parseInt(campos[10]);
                    carga_horaria = Integer.parseInt(campos[11]);
                    evento_total = Integer.parseInt(campos[12]);
                    evento_base = Integer.parseInt(campos[13]);
                    sem_nota_baixa = campos[14];
                    com_nota_baixa = campos[15];
                    falta_nota = campos[16];
                    rec_paralela = campos[17];
                    recuperacao = campos[18];
                    aprovado = campos[19];
                    reprovado = campos[20];
                    dependencia = campos[21];
                    msg_geral = campos[22];
                    prox_grau = campos[23];
                    prox_serie = campos[24];
                    nome_do_curso = campos[25];
                    turno = campos[26];
                    coordenador = campos[27];
                    idade_minima = campos[28];
                    idade_maxima = campos[29];
                    mantenedora = Integer.parseInt(campos[30]);
                    serie_longa9 = campos[31];
                    serie_curta9 = campos[32];
                    grau_academico = campos[33];
                    sub_divisao_txt = campos[34];
                    definter = campos[35];
                    modinter = campos[36];
                    dias_letivos = Integer.parseInt(campos[37]);
                    evento_total2 = Integer.parseInt(campos[38]);
                    evento_total3 = Integer.parseInt(campos[39]);
                    evento_total4 = Integer.parseInt(campos[40]);
                    etapa_bol_inter = campos[41];
                    etapa_dig_inter = campos[42];
                    mod_19_30_inter = campos[43];
                    mostr_cls_inter = campos[44];
                    mostr_msg_inter = campos[45];
                    carga_hora_etp1 = Integer.parseInt(campos[46]);
                    carga_hora_etp2 = Integer.parseInt(campos[47]);
                    carga_hora_etp3 = Integer.parseInt(campos[48]);
                    carga_hora_etp4 = Integer.parseInt(campos[49]);
                    carga_hora_etp5 = Integer.parseInt(campos[50]);
                    carga_hora_etp6 = Integer.parseInt(campos[51]);
                    carga_hora_etp7 = Integer.parseInt(campos[52]);
                    carga_hora_etp8 = Integer.parseInt(campos[53]);
                    alimento_integr = Integer.parseInt(campos[54]);
                    grupo_da_serie = campos[55];
                    etapa_freqeunci = campos[56];
                    etapa_conteudo = campos[57];
                    // Index 58 is the last field read. A line that ends earlier throws
                    // ArrayIndexOutOfBoundsException somewhere in this block and is skipped as a
                    // whole.
                    escola_da_serie = Integer.parseInt(campos[58]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    // A failure here can leave the instance fields partly overwritten with this
                    // line's values, but continue keeps them from being bound. count and both
                    // batches stay as they were.
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                    continue;
                }

                // Verificar se a série já existe no banco de dados
                selectStmt.setInt(1, grau_serie);
                ResultSet res = null;

                try {
                    // A grau_serie still queued for insert is not seen by the SELECT, so the
                    // queued inserts run first.
                    if (pendentes.contains(grau_serie)) {
                        try {
                            // Running the insert batch early keeps the same key from being queued
                            // twice. If the batch succeeds, the SELECT below finds the row and
                            // this line becomes an update. count is not reset here, so it still
                            // includes the inserts just executed, and the next regular flush comes
                            // sooner.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // Cleared even when the batch failed. A later line with the same key is
                        // looked up again and, if the row is still missing, queued as a new
                        // insert.
                        pendentes.clear();
                    }
                    // Runs per line, after any early flush, so it sees rows written by earlier
                    // batches but not updates still queued. A second line for a key already queued
                    // as an update is compared with the database row, not with the queued values.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Construir a string de resultado para comparação
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        // Column 1 is left out, and every other column's string form is followed
                        // by "},{", including the last. For columns "a" and "b" this gives
                        // "a},{b},{". The line is skipped only if it matches this text,
                        // with or without that trailing separator. A NULL column contributes the
                        // text
                        // "null". Skipped lines never reach the batch counter.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) { // Começar do índice 2
                            result.append(res.getString(i)).append("},{");
                        }

                        // Comparar string construída com a linha atual
                        if (StringUtils.mesmaLinha(result.toString(), linha))
                            continue; // Se os dados forem iguais, pular para o próximo

                        // Caso contrário, atualizar
                        updateStmt.setInt(1, recnum);
                        // Parameters 1 to 59 follow the SET list and parameter 60 fills the WHERE
                        // clause. grau_serie is bound at both 2 and 60, so the key column is
                        // rewritten with the value it already has.
                        updateStmt.setInt(2, grau_serie);
                        updateStmt.setString(3, grau_longo);
                        updateStmt.setString(4, serie_longa);
                        updateStmt.setString(5, grau_curto);
                        updateStmt.setString(6, serie_curta);
                        updateStmt.setString(7, sub_divisao);
                        updateStmt.setInt(8, grau_censo);
                        updateStmt.setInt(9, serie_censo);
                        updateStmt.setInt(10, prox_grau_serie);
                        updateStmt.setInt(11, grau_serie_ant);
                        updateStmt.setInt(12, carga_horaria);
                        updateStmt.setInt(13, evento_total);
                        updateStmt.setInt(14, evento_base);
                        updateStmt.setString(15, sem_nota_baixa);
                        updateStmt.setString(16, com_nota_baixa);
                        updateStmt.setString(17, falta_nota);
                        updateStmt.setString(18, rec_paralela);
                        updateStmt.setString(19, recuperacao);
                        updateStmt.setString(20, aprovado);
                        updateStmt.setString(21, reprovado);
                        updateStmt.setString(22, dependencia);
                        updateStmt.setString(23, msg_geral);
                        updateStmt.setString(24, prox_grau);
                        updateStmt.setString(25, prox_serie);
                        updateStmt.setString(26, nome_do_curso);
                        updateStmt.setString(27, turno);
                        updateStmt.setString(28, coordenador);
                        updateStmt.setString(29, idade_minima);
                        updateStmt.setString(30, idade_maxima);
                        updateStmt.setInt(31, mantenedora);
                        updateStmt.setString(32, serie_longa9);
                        updateStmt.setString(33, serie_curta9);
                        updateStmt.setString(34, grau_academico);
                        updateStmt.setString(35, sub_divisao_txt);
                        updateStmt.setString(36, definter);
                        updateStmt.setString(37, modinter);
                        updateStmt.setInt(38, dias_letivos);
                        updateStmt.setInt(39, evento_total2);
                        updateStmt.setInt(40, evento_total3);
                        updateStmt.setInt(41, evento_total4);
                        updateStmt.setString(42, etapa_bol_inter);
                        updateStmt.setString(43, etapa_dig_inter);
                        updateStmt.setString(44, mod_19_30_inter);
                        updateStmt.setString(45, mostr_cls_inter);
                        updateStmt.setString(46, mostr_msg_inter);
                        updateStmt.setInt(47, carga_hora_etp1);
                        updateStmt.setInt(48, carga_hora_etp2);
                        updateStmt.setInt(49, carga_hora_etp3);
                        updateStmt.setInt(50, carga_hora_etp4);
                        updateStmt.setInt(51, carga_hora_etp5);
                        updateStmt.setInt(52, carga_hora_etp6);
                        updateStmt.setInt(53, carga_hora_etp7);
                        updateStmt.setInt(54, carga_hora_etp8);
                        updateStmt.setInt(55, alimento_integr);
                        updateStmt.setString(56, grupo_da_serie);
                        updateStmt.setString(57, etapa_freqeunci);
                        updateStmt.setString(58, etapa_conteudo);
                        updateStmt.setInt(59, escola_da_serie);
                        updateStmt.setInt(60, grau_serie);
                        // Only queued here; the row changes when the batch runs. atualizados
                        // counts queued updates, which is why it is corrected after a failed
                        // flush.
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        // Se a série não existe, inserir uma nova
                        insertStmt.setInt(1, recnum);
                        // The same 59 values in the same order as the INSERT column list. These
                        // setter calls, the column list and the UPDATE setters must stay aligned,
                        // because position alone ties each file field to its column.
                        insertStmt.setInt(2, grau_serie);
                        insertStmt.setString(3, grau_longo);
                        insertStmt.setString(4, serie_longa);
                        insertStmt.setString(5, grau_curto);
                        insertStmt.setString(6, serie_curta);
                        insertStmt.setString(7, sub_divisao);
                        insertStmt.setInt(8, grau_censo);
                        insertStmt.setInt(9, serie_censo);
                        insertStmt.setInt(10, prox_grau_serie);
                        insertStmt.setInt(11, grau_serie_ant);
                        insertStmt.setInt(12, carga_horaria);
                        insertStmt.setInt(13, evento_total);
                        insertStmt.setInt(14, evento_base);
                        insertStmt.setString(15, sem_nota_baixa);
                        insertStmt.setString(16, com_nota_baixa);
                        insertStmt.setString(17, falta_nota);
                        insertStmt.setString(18, rec_paralela);
                        insertStmt.setString(19, recuperacao);
                        insertStmt.setString(20, aprovado);
                        insertStmt.setString(21, reprovado);
                        insertStmt.setString(22, dependencia);
                        insertStmt.setString(23, msg_geral);
                        insertStmt.setString(24, prox_grau);
                        insertStmt.setString(25, prox_serie);
                        insertStmt.setString(26, nome_do_curso);
                        insertStmt.setString(27, turno);
                        insertStmt.setString(28, coordenador);
                        insertStmt.setString(29, idade_minima);
                        insertStmt.setString(30, idade_maxima);
                        insertStmt.setInt(31, mantenedora);
                        insertStmt.setString(32, serie_longa9);
                        insertStmt.setString(33, serie_curta9);
                        insertStmt.setString(34, grau_academico);
                        insertStmt.setString(35, sub_divisao_txt);
                        insertStmt.setString(36, definter);
                        insertStmt.setString(37, modinter);
                        insertStmt.setInt(38, dias_letivos);
                        insertStmt.setInt(39, evento_total2);
                        insertStmt.setInt(40, evento_total3);
                        insertStmt.setInt(41, evento_total4);
                        insertStmt.setString(42, etapa_bol_inter);
                        insertStmt.setString(43, etapa_dig_inter);
                        insertStmt.setString(44, mod_19_30_inter);
                        insertStmt.setString(45, mostr_cls_inter);
                        insertStmt.setString(46, mostr_msg_inter);
                        insertStmt.setInt(47, carga_hora_etp1);
                        insertStmt.setInt(48, carga_hora_etp2);
                        insertStmt.setInt(49, carga_hora_etp3);
                        insertStmt.setInt(50, carga_hora_etp4);
                        insertStmt.setInt(51, carga_hora_etp5);
                        insertStmt.setInt(52, carga_hora_etp6);
                        insertStmt.setInt(53, carga_hora_etp7);
                        insertStmt.setInt(54, carga_hora_etp8);
                        insertStmt.setInt(55, alimento_integr);
                        insertStmt.setString(56, grupo_da_serie);
                        insertStmt.setString(57, etapa_freqeunci);
                        insertStmt.setString(58, etapa_conteudo);
                        insertStmt.setInt(59, escola_da_serie);
                        // Queued inserts are not visible to the SELECT, so the key is remembered
                        // until they run.
                        insertStmt.addBatch();
                        pendentes.add(grau_serie);
                        novos++;
                    }

                    // Executar lote se o tamanho definido for alcançado
                    if (++count == batchsize) {
                        try {
                            // The two batches run independently. A failure in the update batch is
                            // caught, and the insert batch still runs after it.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged and keeps the file. Its rows not written are
                            // taken off atualizados and novos.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        // Reset whether or not the batch failed, because any shortfall has already
                        // been taken off atualizados.
                        pendentesAtualizados = 0;
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // count and pendentes restart together, so the statements queued from here
                        // on form the next flush.
                        count = 0;
                        pendentes.clear();
                        // Reports running totals after each regular flush; they include the
                        // corrections made for failed batches.
                        logger.info("Series(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // A query or binding error affects only this line, and the loop continues with
                    // the next one; the file is kept.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    // Statements queued before this line stay in their batches and run at the next
                    // flush.
                    falhou = true;
                }
            }

            // Executar os lotes finais
            if (count > 0) {
                // Runs the leftovers when the number of queued statements is not a multiple of
                // 118, or when no regular flush happened at all. count is 0 when every line since
                // the last flush was skipped, unchanged or failed.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only when the final insert batch succeeds. The totals are logged
                    // again in the finally block in every case.
                    logger.info("Series(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Reached when the file cannot be opened or read, when the connection or a statement
            // cannot be created, or when a resource fails to close. Batches that ran earlier stay
            // executed.
            logger.error("Erro durante a operação de salvarSeries: ", ex);
            falhou = true;
        } finally {
            // Limpeza de recursos
            File fileTxt = new File(FILENAME);
            // The input file is kept after a read, connection or database failure. A false return
            // from delete is ignored.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            String linha = null;
            campos = null;
            // Rows of a failed batch that were not written are taken off these totals.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarSeries");
        }
    }

    /**
     * Processes one line per series to remove. The file is deleted at the end, unless reading, the
     * connection or a database step failed.
     */
    public void deletarSeries(String FILENAME) throws IOException {
        logger.info("Iniciando deletarSeries");
        int excluido = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Unlike in salvarSeries, the reader is opened by a try that has only a finally block. If
        // the file cannot be opened, the IOException goes to the caller after the finally block
        // logs zero deletions and keeps the file.
        String[] campos = null;

        // Ler arquivo com charset ISO_8859_1
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));) {
            // A SQLException or IOException is caught here, and the finally block then keeps the
            // file.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // One plain Statement serves every SELECT. In JDBC, running a new query on it
                // closes the previous ResultSet, so only the current line's result is open at any
                // time.
                Statement stm = connection.createStatement();
                // Set once the connection and the statement exist. Later failures can only set it
                // back to true.
                falhou = false;

                String linha;
                while ((linha = reader.readLine()) != null) {
                    // Separar os campos da linha
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // A line with fewer than two fields or a non-numeric one is logged and skipped.
                    try {
                        // Only the first two fields are used, and the rest of the line is ignored
                        // however many fields it has. recnum is parsed, so a bad first field still
                        // skips the line, but it plays no part in the delete.
                        recnum = Integer.parseInt(campos[0]);
                        grau_serie = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        logger.error("Erro ao processar linha: {} - {}", linha, e);
                        continue;
                    }

                    // Verificar se a série existe na tabela series
                    String cmd = "SELECT grau_serie FROM series WHERE grau_serie=" + grau_serie;
                    // grau_serie is an int, so the SQL text holds only its decimal form; for
                    // example, 105 gives WHERE grau_serie=105. An error here is not caught per
                    // line: it leaves the loop for the catch below, the remaining lines are not
                    // processed and the file is kept.
                    ResultSet res = stm.executeQuery(cmd);

                    // The SELECT only decides whether to run the DELETE. A key that is not in the
                    // table is passed over without a log line and is not counted.
                    if (res.next()) {
                        String queryDelete = "DELETE FROM series WHERE grau_serie=" + grau_serie;
                        // Each delete uses its own statement, closed after use. A failure is
                        // logged, keeps the file and the loop moves on to the next line.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.executeUpdate();
                            // Counts successful executeUpdate calls, not affected rows, so a
                            // DELETE that removes several rows with the same grau_serie still adds
                            // one.
                            excluido++;
                            logger.info("Série excluída: {}", excluido);
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                // The try-with-resources closes the connection again afterwards; in JDBC, calling
                // close on a connection that is already closed has no effect.
                connection.close();

            } catch (IOException | SQLException ex) {
                // Also catches a failed readLine, so a read error partway through stops the loop
                // and keeps the file.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        } finally {
            // Limpeza de recursos
            File fileTxt = new File(FILENAME);
            // Runs after both normal completion and exceptions; the file is kept after a read,
            // database or connection failure.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // Reports only the deletions completed before the loop ended, whether it finished
            // normally or left early on an exception.
            logger.info("{} Registro(s) excluido(s)", excluido);
            logger.info("Finalizando deletarSeries");
        }
    }

    /**
     * Only writes a log line. No instance resource stays open, so calling close any number of
     * times has the same effect.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Series.");
    }
}
