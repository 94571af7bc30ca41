/*
 * Loads an ISO-8859-1 text file whose fields are separated by "},{" into the imprenda table, and
 * removes rows listed in a second such file. salvarImpRenda looks each line up by matricula, ano
 * and cpf_cnpj_resp on one pooled connection and skips it when the stored row already matches.
 * Otherwise it queues an UPDATE by id or an INSERT, and both batches run together every BATCH_SIZE
 * queued rows and once more after the last line. deletarImpRenda checks each key triple and
 * deletes matching rows one statement at a time. Each method deletes its input file only when no
 * error was recorded.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

public class ImpRenda implements AutoCloseable {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(ImpRenda.class);

    /**
     * Counts updates and inserts together: with 70 updates and 48 inserts queued since the last
     * flush, the 118th row triggers both executeBatch calls and count returns to 0.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Upserts one row per line keyed by matricula, ano and cpf_cnpj_resp. Each line needs at least
     * 34 fields, and the first three must parse as int. IO and SQL errors are logged rather than
     * propagated, and the file is deleted in the finally block only when the load succeeded.
     */
    public void salvarImpRenda(String FILENAME) throws IOException {
        logger.info("Iniciando salvarImpRenda");
        // atualizados and novos are raised when a statement is queued, before its batch runs, so
        // the totals logged at the end count queued rows whatever the outcome of their batch.
        int atualizados = 0;
        int novos = 0;
        // Number of rows queued since the last full flush; unchanged rows and lines that fail to
        // parse leave it as it is.
        int count = 0;
        String linha;
        String[] campos = null;
        // Declared outside the loop so the outer finally can also close the result set of the last
        // line read.
        ResultSet res = null;
        // Keys of the rows in the current insert batch, in the same "},{" form as chave; cleared
        // whenever that batch is executed.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        // All three statements share one connection. The resources close in reverse order of
        // opening: statements, connection, then the reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM imprenda WHERE matricula=? AND ano=? AND cpf_cnpj_resp=?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE imprenda SET recnum=?, razao_social=?, cnpj=?, endereco=?, bairro=?, cidade=?, uf=? ,cep=?, telefones_empr=?, lotacao=?, nome_aluno=?, endereco_aluno=?, bairro_aluno=?, cidade_aluno=?, uf_aluno=?, cep_aluno=?, nome_resp=?, telefones=?, janeiro=?, fevereiro=?, marco=?, abril=?, maio=?, junho=?, julho=?, agosto=?, setembro=?, outubro=?, novembro=?, dezembro=?, total=? WHERE id=?"); PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO imprenda (recnum,matricula,ano,cpf_cnpj_resp,razao_social,cnpj,endereco,bairro,cidade,uf,cep,telefones_empr,lotacao,nome_aluno,endereco_aluno,bairro_aluno,cidade_aluno,uf_aluno,cep_aluno,nome_resp,telefones,janeiro,fevereiro,marco,abril,maio,junho,julho,agosto,setembro,outubro,novembro,dezembro,total) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?)")) {
            // All resources are open from here, so the file may be deleted unless a later error
            // sets the flag again.
            manterArquivo = false;

            while ((linha = reader.readLine()) != null) {
                int recnum, matricula, ano;
                String cpf_cnpj_resp, razao_social, cnpj, endereco, bairro, cidade, uf, cep, telefones_empr, lotacao;
                String nome_aluno, endereco_aluno, bairro_aluno, cidade_aluno, uf_aluno, cep_aluno;
                String nome_resp, telefones;

                String janeiro, fevereiro, marco, abril, maio, junho, julho, agosto, setembro, outubro, novembro, dezembro, total;

                try {
                    // Pattern.quote makes the braces literal, and the -1 limit keeps trailing
                    // empty fields: "1},{2},{3},{" splits into four fields, the last being "", so
                    // blank final fields still count toward the 34 required.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Fields after index 33 are not read, so a longer line is accepted.
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    cpf_cnpj_resp = campos[3];
                    razao_social = campos[4];
                    cnpj = campos[5];
                    endereco = campos[6];
                    bairro = campos[7];
                    cidade = campos[8];
                    uf = campos[9];
                    cep = campos[10];
                    telefones_empr = campos[11];
                    lotacao = campos[12];
                    nome_aluno = campos[13];
                    endereco_aluno = campos[14];
                    bairro_aluno = campos[15];
                    cidade_aluno = campos[16];
                    uf_aluno = campos[17];
                    cep_aluno = campos[18];
                    nome_resp = campos[19];
                    telefones = campos[20];

                    janeiro = campos[21];
                    fevereiro = campos[22];
                    marco = campos[23];
                    abril = campos[24];
                    maio = campos[25];
                    junho = campos[26];
                    julho = campos[27];
                    agosto = campos[28];
                    setembro = campos[29];
                    outubro = campos[30];
                    novembro = campos[31];
                    dezembro = campos[32];
                    total = campos[33];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The bad line is only logged: nothing is queued, count is unchanged and the
                    // file can still be deleted at the end.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Queued inserts are not seen by the lookup, so the insert batch is run before a
                // key already queued for insert is looked up again.
                String chave = matricula + "},{" + ano + "},{" + cpf_cnpj_resp;
                // Example with two lines sharing a key in one block: the first is queued for
                // insert and its key stored; at the second the insert batch runs first, so the
                // lookup below finds the new row and the second line becomes an update or is
                // skipped as unchanged.
                if (pendentes.contains(chave)) {
                    try {
                        // Only the insert batch runs here; queued updates wait for the next full
                        // or final flush.
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        manterArquivo = true;
                    }
                    // Cleared even when the batch failed; count is not reset here, so the next
                    // full flush still comes when count reaches BATCH_SIZE.
                    pendentes.clear();
                }

                // selectStmt is reused for every line; its three parameters are rebound each time.
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, ano);
                selectStmt.setString(3, cpf_cnpj_resp);

                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();

                        // Column 1 is skipped because it holds the id bound into the update below;
                        // columns 2 onward are joined with "},{" after each value, so they must
                        // come in the same order as the file's fields for an unchanged row to be
                        // recognised. A SQL NULL is appended as the text null.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // The row is skipped only when the rebuilt text equals the raw line,
                        // with or without a separator after its last field. The continue still runs
                        // the finally below, which closes res,
                        // but count is not incremented.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue;
                        }

                        // Parameters follow the SET list: every field except the three key fields,
                        // which already match through the lookup, with the row's id last.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, razao_social);
                        updateStmt.setString(3, cnpj);
                        updateStmt.setString(4, endereco);
                        updateStmt.setString(5, bairro);
                        updateStmt.setString(6, cidade);
                        updateStmt.setString(7, uf);
                        updateStmt.setString(8, cep);
                        updateStmt.setString(9, telefones_empr);
                        updateStmt.setString(10, lotacao);
                        updateStmt.setString(11, nome_aluno);
                        updateStmt.setString(12, endereco_aluno);
                        updateStmt.setString(13, bairro_aluno);
                        updateStmt.setString(14, cidade_aluno);
                        updateStmt.setString(15, uf_aluno);
                        updateStmt.setString(16, cep_aluno);
                        updateStmt.setString(17, nome_resp);
                        updateStmt.setString(18, telefones);
                        updateStmt.setString(19, janeiro);
                        updateStmt.setString(20, fevereiro);
                        updateStmt.setString(21, marco);
                        updateStmt.setString(22, abril);
                        updateStmt.setString(23, maio);
                        updateStmt.setString(24, junho);
                        updateStmt.setString(25, julho);
                        updateStmt.setString(26, agosto);
                        updateStmt.setString(27, setembro);
                        updateStmt.setString(28, outubro);
                        updateStmt.setString(29, novembro);
                        updateStmt.setString(30, dezembro);
                        updateStmt.setString(31, total);
                        // Read before the finally below closes res.
                        updateStmt.setInt(32, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // The insert binds all 34 fields in file order, the key columns included,
                        // as parameters 1 to 34.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, ano);
                        insertStmt.setString(4, cpf_cnpj_resp);
                        insertStmt.setString(5, razao_social);
                        insertStmt.setString(6, cnpj);
                        insertStmt.setString(7, endereco);
                        insertStmt.setString(8, bairro);
                        insertStmt.setString(9, cidade);
                        insertStmt.setString(10, uf);
                        insertStmt.setString(11, cep);
                        insertStmt.setString(12, telefones_empr);
                        insertStmt.setString(13, lotacao);
                        insertStmt.setString(14, nome_aluno);
                        insertStmt.setString(15, endereco_aluno);
                        insertStmt.setString(16, bairro_aluno);
                        insertStmt.setString(17, cidade_aluno);
                        insertStmt.setString(18, uf_aluno);
                        insertStmt.setString(19, cep_aluno);
                        insertStmt.setString(20, nome_resp);
                        insertStmt.setString(21, telefones);
                        insertStmt.setString(22, janeiro);
                        insertStmt.setString(23, fevereiro);
                        insertStmt.setString(24, marco);
                        insertStmt.setString(25, abril);
                        insertStmt.setString(26, maio);
                        insertStmt.setString(27, junho);
                        insertStmt.setString(28, julho);
                        insertStmt.setString(29, agosto);
                        insertStmt.setString(30, setembro);
                        insertStmt.setString(31, outubro);
                        insertStmt.setString(32, novembro);
                        insertStmt.setString(33, dezembro);
                        insertStmt.setString(34, total);
                        insertStmt.addBatch();
                        // Recorded so a later line with the same key flushes the insert batch
                        // before its lookup.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Counted for both updates and inserts, but not for lines skipped as
                    // unchanged.
                    count++;

                    // The update batch runs before the insert batch, each in its own try, so a
                    // failed update batch does not stop the insert batch.
                    if (count == BATCH_SIZE) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        // Both batches are empty from here; pendentes is cleared too since its
                        // inserts have been executed or have failed.
                        count = 0;
                        pendentes.clear();
                        // Logs running totals since the method started, not per batch.
                        logger.info("ImpRenda(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Raised by the lookup, a setter or addBatch for this line; the line is
                    // dropped, the file is kept and reading goes on with the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                } finally {
                    // Closes this line's result set. res keeps pointing at it afterwards, so the
                    // outer finally may call close again, which JDBC treats as a no-op.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Runs whatever is left after the last full flush; with count at 0 nothing was queued
            // since then, so both calls are skipped.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The totals are logged here only when the final insert batch succeeds; the
                    // finally logs them in every case.
                    logger.info("ImpRenda(s): {} atualizados, {} novos", atualizados, novos);

                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Covers opening or reading the file, getting the connection, preparing the statements
            // and closing them; FileNotFoundException is an IOException and so is logged here
            // rather than thrown.
            logger.error("Erro durante a operação de salvarImpRenda: ", ex);
            manterArquivo = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The input file is kept after a connection, read or database error, so a failed load
            // can be rerun from the same file.
            File fileTxt = new File(FILENAME);
            // Deletion is attempted only when no error was recorded; if delete returns false
            // nothing is logged.
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarImpRenda");
        }
    }

    /**
     * Each line holds matricula, ano and cpf_cnpj_resp in that order, and matching rows are
     * deleted. A line with a non-numeric key or too few fields is logged and skipped. After a
     * database error that ends the loop the method returns before the deletion below, and a
     * failed single delete sets manterArquivo, so the file is left in place.
     */
    public void deletarImpRenda(String FILENAME) throws IOException {
        int atualizados = 0;
        String linha;
        String[] campos = null;
        // Starts false: unlike salvarImpRenda, an IOException from opening or reading the file is
        // not caught and propagates to the caller, so the deletion below is never reached in that
        // case.
        boolean manterArquivo = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Prepared once and reused for every line to check that the key exists before
                // deleting.
                PreparedStatement stm = connection.prepareStatement("SELECT matricula from imprenda WHERE "
                        + " matricula = ? AND ano = ? AND cpf_cnpj_resp = ?");
                while ((linha = reader.readLine()) != null) {
                    // Same split as salvarImpRenda; fields after the first three are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int matricula, ano;
                    String cpf_cnpj_resp;
                    try {
                        matricula = Integer.parseInt(campos[0]);
                        ano = Integer.parseInt(campos[1]);
                        cpf_cnpj_resp = campos[2];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    stm.setInt(1, matricula);
                    stm.setInt(2, ano);
                    stm.setString(3, cpf_cnpj_resp);
                    // A key with no matching row is skipped without any log and does not keep the
                    // file.
                    ResultSet res = stm.executeQuery();
                    if (res.next()) {
                        String queryDelete = "DELETE from imprenda WHERE "
                                + " matricula = ? AND ano = ? AND cpf_cnpj_resp = ?";
                        // A new delete statement is prepared for each matching line and closed by
                        // the try-with-resources.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setInt(1, matricula);
                            pstmt.setInt(2, ano);
                            pstmt.setString(3, cpf_cnpj_resp);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Matrícula:" + matricula + " Ano:" + ano + " Resp:" + cpf_cnpj_resp + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Returns without deleting the file after a failure to connect, prepare or look
                // up; the reader is still closed by its try-with-resources.
                return;
            }
        }
        File fileTxt = new File(FILENAME);
        // Reached only when the loop finished; the file is deleted unless a single delete failed.
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Holds no resources of its own, so closing only logs; this lets the class be used in
     * try-with-resources.
     */
    @Override
    public void close() {

        logger.info("Recursos liberados em {}.", ImpRenda.class.getSimpleName());
    }

}
