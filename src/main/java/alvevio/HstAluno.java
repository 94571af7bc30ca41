/*
 * Loads student history records from a delimited text file into the hstaluno table, and removes
 * the rows named in another file. Both tasks find the target row by matricula plus codigo_escola.
 * salvarHstAluno parses each line into the instance fields, looks up the key, and queues either an
 * UPDATE or an INSERT. Those batches run every 118 rows, when a key with a queued insert appears
 * again, and at end of file. deletarHstAluno looks up each key and deletes the first matching row
 * at once. Each method deletes its input file only when it recorded no error.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Holds no open resource between calls: each method opens and closes its own reader, connection
 * and statements, and only the parsed values of the latest line remain in the fields.
 */
public class HstAluno implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(HstAluno.class);

    /**
     * Each field mirrors one hstaluno column and holds the value parsed from the line being
     * processed. Parsing assigns them in file order, so a line that fails partway leaves a mix of
     * its own and earlier values. Those values are not bound, because that line is skipped.
     */
    private int recnum;
    private int matricula;
    private int codigo_escola;

    private String grau1_registro;
    private int grau1_livro;
    private int grau1_folha;
    private String grau2_registro;
    private int grau2_livro;
    private int grau2_folha;
    private int hist_via;
    private String hist_emissao;
    private int hist_usuario;
    private String hist_inf_compl;
    private int cert_1g_via;
    private String cert_1g_emissao;
    private int cert_1g_usuario;
    private int cert_2g_via;
    private String cert_2g_emissao;
    private int cert_2g_usuario;
    private String impressao;
    private String c_autenticidade;
    private int grau1_ano_concl;
    private int grau1_ser_concl;
    private String grau1_tur_concl;
    private int grau1_tma_concl;
    private int grau2_ano_concl;
    private int grau2_ser_concl;
    private String grau2_tur_concl;
    private int grau2_tma_concl;
    private String texto_certif_g1;
    private String texto_certif_g2;

    /**
     * Each line must hold at least 31 fields separated by the literal text "},{", in the column
     * order used below. Failures to open or read the file are caught and logged below rather than
     * thrown to the caller.
     */
    public void salvarHstAluno(String FILENAME) throws IOException {
        logger.info("Iniciando salvarHstAluno");

        int atualizados = 0, novos = 0;
        // batchsize is how many rows, updates and inserts together, are queued before both batches
        // run. count is the number of rows queued since the last such run.
        int count = 0, batchsize = 118;
        // Counts the updates queued since the last regular run, so a failed update batch can be
        // charged against atualizados.
        int pendentesAtualizados = 0;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        // Keys of inserts queued but not yet executed. A repeated key forces a flush before it
        // could be added twice, so its size equals the number of rows in the insert batch.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        // ISO-8859-1 maps every byte to one char, so no input byte fails to decode. Resources
        // close in reverse order after the final flushes: statements first, then the connection,
        // then the reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM hstaluno WHERE matricula=? AND codigo_escola=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE hstaluno SET recnum=?, grau1_registro=?, grau1_livro=?, grau1_folha=?, grau2_registro=?, grau2_livro=?, grau2_folha=?, hist_via=?, hist_emissao=?, hist_usuario=?, hist_inf_compl=?, cert_1g_via=?, cert_1g_emissao=?, cert_1g_usuario=?, cert_2g_via=?, cert_2g_emissao=?, cert_2g_usuario=?, impressao=?, c_autenticidade=?, grau1_ano_concl=?, grau1_ser_concl=?, grau1_tur_concl=?, grau1_tma_concl=?, grau2_ano_concl=?, grau2_ser_concl=?, grau2_tur_concl=?, grau2_tma_concl=?, texto_certif_g1=?, texto_certif_g2=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO hstaluno (recnum, matricula, codigo_escola, grau1_registro, grau1_livro, grau1_folha, grau2_registro, grau2_livro, grau2_folha, hist_via, hist_emissao, hist_usuario, hist_inf_compl, cert_1g_via, cert_1g_emissao, cert_1g_usuario, cert_2g_via, cert_2g_emissao, cert_2g_usuario, impressao, c_autenticidade, grau1_ano_concl, grau1_ser_concl, grau1_tur_concl, grau1_tma_concl, grau2_ano_concl, grau2_ser_concl, grau2_tur_concl, grau2_tma_concl, texto_certif_g1, texto_certif_g2) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?)")) {
            // From here on only a recorded error keeps the file. Lines skipped as malformed do
            // not.
            manterArquivo = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes the braces literal, and limit -1 keeps trailing empty
                    // fields, so "1},{2},{" yields three fields with the last one empty. Fewer
                    // than 31 fields throws ArrayIndexOutOfBoundsException, and fields past the
                    // 31st are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Integer.parseInt does not trim, so an empty or space-padded numeric field
                    // throws NumberFormatException and the whole line is skipped.
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    grau1_registro = campos[3];
                    grau1_livro = Integer.parseInt(campos[4]);
                    grau1_folha = Integer.parseInt(campos[5]);
                    grau2_registro = campos[6];
                    grau2_livro = Integer.parseInt(campos[7]);
                    grau2_folha = Integer.parseInt(campos[8]);
                    hist_via = Integer.parseInt(campos[9]);
                    hist_emissao = campos[10];
                    hist_usuario = Integer.parseInt(campos[11]);
                    hist_inf_compl = campos[12];
                    cert_1g_via = Integer.parseInt(campos[13]);
                    cert_1g_emissao = campos[14];
                    cert_1g_usuario = Integer.parseInt(campos[15]);
                    cert_2g_via = Integer.parseInt(campos[16]);
                    cert_2g_emissao = campos[17];
                    cert_2g_usuario = Integer.parseInt(campos[18]);
                    impressao = campos[19];
                    c_autenticidade = campos[20];
                    grau1_ano_concl = Integer.parseInt(campos[21]);
                    grau1_ser_concl = Integer.parseInt(campos[22]);
                    grau1_tur_concl = campos[23];
                    grau1_tma_concl = Integer.parseInt(campos[24]);
                    grau2_ano_concl = Integer.parseInt(campos[25]);
                    grau2_ser_concl = Integer.parseInt(campos[26]);
                    grau2_tur_concl = campos[27];
                    grau2_tma_concl = Integer.parseInt(campos[28]);
                    texto_certif_g1 = campos[29];
                    texto_certif_g2 = campos[30];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The skipped line is only logged; it changes no counter and does not keep the
                    // file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // Uses the same separator as the file, so matricula 123 and escola 4 give
                // "123},{4".
                String chave = matricula + "},{" + codigo_escola;
                // Only the insert batch is run here. The update batch and count are left alone, so
                // count still includes these flushed inserts. If the flush fails and the row was
                // not written, the lookup below finds nothing and the line is queued as an insert
                // again.
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                        manterArquivo = true;
                    }
                    // Emptied after the attempt whether or not it succeeded, so pendentes tracks
                    // only inserts queued from here on.
                    pendentes.clear();
                }
                try {
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    res = selectStmt.executeQuery();

                    // The key is matricula plus codigo_escola, and only the first matching id is
                    // used. Queued rows are not visible to this SELECT until their batch runs, so
                    // the insert batch is run above before a key queued for insert is looked up.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, grau1_registro);
                        updateStmt.setInt(3, grau1_livro);
                        updateStmt.setInt(4, grau1_folha);
                        updateStmt.setString(5, grau2_registro);
                        updateStmt.setInt(6, grau2_livro);
                        updateStmt.setInt(7, grau2_folha);
                        updateStmt.setInt(8, hist_via);
                        // A date that is ten spaces, the text "null" or empty is stored as SQL
                        // NULL typed DATE. Any other text is passed unchanged as a string, for the
                        // database to convert when the batch runs.
                        if (hist_emissao.equals("          ") || hist_emissao.equals("null") || hist_emissao.isEmpty()) {
                            updateStmt.setNull(9, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(9, hist_emissao);
                        }
                        updateStmt.setInt(10, hist_usuario);
                        updateStmt.setString(11, hist_inf_compl);
                        updateStmt.setInt(12, cert_1g_via);
                        if (cert_1g_emissao.equals("          ") || cert_1g_emissao.equals("null") || cert_1g_emissao.isEmpty()) {
                            updateStmt.setNull(13, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(13, cert_1g_emissao);
                        }
                        updateStmt.setInt(14, cert_1g_usuario);
                        updateStmt.setInt(15, cert_2g_via);
                        if (cert_2g_emissao.equals("          ") || cert_2g_emissao.equals("null") || cert_2g_emissao.isEmpty()) {
                            updateStmt.setNull(16, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(16, cert_2g_emissao);
                        }
                        updateStmt.setInt(17, cert_2g_usuario);
                        updateStmt.setString(18, impressao);
                        updateStmt.setString(19, c_autenticidade);
                        updateStmt.setInt(20, grau1_ano_concl);
                        updateStmt.setInt(21, grau1_ser_concl);
                        updateStmt.setString(22, grau1_tur_concl);
                        updateStmt.setInt(23, grau1_tma_concl);
                        updateStmt.setInt(24, grau2_ano_concl);
                        updateStmt.setInt(25, grau2_ser_concl);
                        updateStmt.setString(26, grau2_tur_concl);
                        updateStmt.setInt(27, grau2_tma_concl);
                        updateStmt.setString(28, texto_certif_g1);
                        updateStmt.setString(29, texto_certif_g2);
                        // Binds the id found by the SELECT, so the update targets exactly that
                        // row. matricula and codigo_escola are not in the SET list and stay
                        // unchanged.
                        updateStmt.setInt(30, res.getInt(1));
                        updateStmt.addBatch();
                        // Rows of a batch that later fails are taken off this total again.
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, codigo_escola);
                        insertStmt.setString(4, grau1_registro);
                        insertStmt.setInt(5, grau1_livro);
                        insertStmt.setInt(6, grau1_folha);
                        insertStmt.setString(7, grau2_registro);
                        insertStmt.setInt(8, grau2_livro);
                        insertStmt.setInt(9, grau2_folha);
                        insertStmt.setInt(10, hist_via);
                        if (hist_emissao.equals("          ") || hist_emissao.equals("null") || hist_emissao.isEmpty()) {
                            insertStmt.setNull(11, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(11, hist_emissao);                    
                        }
                        insertStmt.setInt(12, hist_usuario);
                        insertStmt.setString(13, hist_inf_compl);
                        insertStmt.setInt(14, cert_1g_via);
                        if (cert_1g_emissao.equals("          ") || cert_1g_emissao.equals("null") || cert_1g_emissao.isEmpty()) {
                            insertStmt.setNull(15, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(15, cert_1g_emissao);
                        }
                        insertStmt.setInt(16, cert_1g_usuario);
                        insertStmt.setInt(17, cert_2g_via);
                        if (cert_2g_emissao.equals("          ") || cert_2g_emissao.equals("null") || cert_2g_emissao.isEmpty()) {
                            insertStmt.setNull(18, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(18, cert_2g_emissao);                    
                        }
                        insertStmt.setInt(19, cert_2g_usuario);
                        insertStmt.setString(20, impressao);
                        insertStmt.setString(21, c_autenticidade);
                        insertStmt.setInt(22, grau1_ano_concl);
                        insertStmt.setInt(23, grau1_ser_concl);
                        insertStmt.setString(24, grau1_tur_concl);
                        insertStmt.setInt(25, grau1_tma_concl);
                        insertStmt.setInt(26, grau2_ano_concl);
                        insertStmt.setInt(27, grau2_ser_concl);
                        insertStmt.setString(28, grau2_tur_concl);
                        insertStmt.setInt(29, grau2_tma_concl);
                        insertStmt.setString(30, texto_certif_g1);
                        insertStmt.setString(31, texto_certif_g2);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // Because count also includes inserts already run early for a repeated key,
                    // the batches can hold fewer than 118 rows at this point. Updates run before
                    // inserts, and each batch's failure is handled on its own, so one failing does
                    // not stop the other.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // JdbcUtil.naoGravadas receives the exception and the number of queued
                            // updates, and its result is taken off atualizados; the file is then
                            // kept.
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            manterArquivo = true;
                        }
                        // Reset even after a failure, so the next batch is counted from zero and a
                        // failed one is not charged again.
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("HstAluno(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                } finally {
                    // res is not set back to null, so the outer finally closes the last ResultSet
                    // a second time, which JDBC defines as a no-op.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
            // count > 0 means rows were queued since the last regular run; with count 0 both
            // batches and pendentes are already empty. The progress log below runs only when the
            // insert batch succeeds.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("HstAluno(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    manterArquivo = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarHstAluno: ", ex);
            manterArquivo = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The input file is deleted here only when the connection opened and no read or
            // database error occurred.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            // These leave out the rows of a failed batch that were not written.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarHstAluno");
        }
    }

    /**
     * Each line needs matricula and codigo_escola as its first two "},{"-separated fields; later
     * fields are ignored. Each DELETE runs as soon as its row is found, without batching.
     */
    public void deletarHstAluno(String FILENAME) throws IOException {

        String linha;
        int excluido = 0;
        String[] campos = null;
        ResultSet res = null;
        // Starts false, unlike salvarHstAluno, because a failure to open the file or connection
        // leaves through the return below before the file is touched.
        boolean manterArquivo = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM hstaluno WHERE matricula=? AND codigo_escola=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM hstaluno WHERE id=?")) {

            while ((linha = reader.readLine()) != null) {

                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    matricula = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Logged at info level. The matricula and escola shown may be values left from
                    // an earlier line, or 0 on a fresh instance, because the failing field was
                    // never assigned.
                    logger.info(exception + " Matricula:" + matricula + " Escola:" + codigo_escola);
                    continue;
                }

                try {
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    
                    res = selectStmt.executeQuery();
                    // Only the first matching id is deleted, so other rows with the same key
                    // remain. A key with no row is passed over without a log entry and does not
                    // keep the file.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.execute();
                        excluido++;
                        logger.info(" Matricula:" + matricula + " Escola:" + codigo_escola + " excluída");
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    manterArquivo = true;
                } finally {
                    if (res != null) {
                        // A SQLException from this close is not caught here. It ends the whole run
                        // through the outer catch, which keeps the file and skips the count.
                        res.close();
                    }
                }
            }
            // try-with-resources closes these again on exit; JDBC defines closing an already
            // closed Connection or Statement as a no-op.
            connection.close();
            selectStmt.close();
        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            // Returning here skips both deleting the file and printing the count below.
            return;
        }
        // Not reached when reading or the connection failed, and a failed lookup or delete of one
        // line sets manterArquivo, so in both cases the file is then kept.
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Goes to standard output, not the logger, and counts only rows actually deleted.
        System.out.println(excluido + " Registro(s) excluido(s)");

    }

    /**
     * Only writes a log line; files and connections are opened and closed inside each method, so
     * closing an instance releases nothing else.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em HstAluno.");
    }

}
