/*
 * Loads and removes bolcalc rows keyed by matricula from a text file of "},{"-separated lines read
 * as ISO-8859-1. salvarBolCalc parses three integers per line, looks up the matricula, and queues
 * an UPDATE of the found id or an INSERT. It flushes both JDBC batches every 118 lines, when a
 * matricula inserted in the pending batch appears again, and at end of file. Here any SQL error
 * stops the load and is rethrown as an IOException, and the file is deleted only after a complete
 * run. Both methods write each line's values into the three instance fields, so calls on one
 * instance share them.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Classe que implementa o cadastro dos objetos - Bolcalc
 */
public class BolCalc {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(BolCalc.class);

    /**
     * Values of the line being handled, overwritten by every parse; on a parse error the log shows
     * whatever matricula holds then: the previous line's value, 0 before any line, or the new
     * value when only field 2 failed.
     */
    private int recnum;
    private int matricula;
    private int calcular_medias;

    /**
     * Upserts each line by matricula, using the id of the first matching row; lines with fewer
     * than three fields or non-integer fields are logged at info level and skipped.
     */
    public void salvarBolCalc(String FILENAME) throws IOException {
        logger.info("Iniciando salvarBolCalc");

        int atualizados = 0;
        int novos = 0;
        int count = 0; // Contador de registros processados
        // count counts every queued line, update or insert, so one flush sends at most 118
        // statements.
        int batchsize = 118; // Tamanho do lote para executar a inserção em lote

        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Holds only the matriculas queued for insert since the last flush.
        Set<Integer> pendentes = new HashSet<>();
        // Set only after the last batch runs; it alone allows the file to be deleted.
        boolean concluido = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM bolcalc WHERE matricula=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE bolcalc SET recnum=?, matricula=?, calcular_medias=? WHERE id=?");
                PreparedStatement insertStmt = connection
                        .prepareStatement("INSERT INTO bolcalc ( recnum, matricula, calcular_medias) VALUES (?,?,?)")) {

            while ((linha = reader.readLine()) != null) {

                try {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    this.recnum = Integer.parseInt(campos[0]);
                    this.matricula = Integer.parseInt(campos[1]);
                    this.calcular_medias = Integer.parseInt(campos[2]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.info(exception + " Matrícula:" + this.matricula);
                    continue;
                }

                selectStmt.setInt(1, this.matricula);

                try {
                    // A matricula inserted earlier in the pending batch is not yet in the table,
                    // so both batches are sent first and the lookup then finds that row and queues
                    // an update. Only inserts are recorded, so a repeated matricula whose first
                    // line was an update does not flush.
                    if (pendentes.contains(this.matricula)) {
                        // An SQLException here goes to the per-line catch below and ends the load.
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        pendentes.clear();
                        count = 0;
                    }
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, matricula);
                        updateStmt.setInt(3, calcular_medias);
                        updateStmt.setInt(4, res.getInt(1)); // ID para a cláusula WHERE
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, calcular_medias);

                        insertStmt.addBatch();
                        pendentes.add(matricula);
                        novos++;
                    }

                    // Executa em lotes de 118 registros
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // Rethrown to the per-line catch, which logs again and rethrows, so
                            // the load stops and the outer catch wraps the error.
                            throw sqlEx;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            throw sqlEx;
                        }
                        count = 0; // Resetar o contador após a execução do lote
                        pendentes.clear();
                        logger.info("BolCalc(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    // One failed line aborts the whole file; statements still queued are not sent.
                    throw sqlEx;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executar o lote restante se houver algum registro pendente
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    throw sqlEx;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("BolCalc(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    throw sqlEx;
                }
            }
            concluido = true;

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarBolCalc: ", ex);
            // An SQLException is wrapped so callers see only IOException; concluido stays false
            // and the file is kept.
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        } finally {
            // Fechar o ResultSet se estiver aberto
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Remover o arquivo processado
            File fileTxt = new File(FILENAME);
            // This runs in the finally block, but the file is removed only when the load
            // succeeded.
            if (concluido && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // Logged on success and on failure alike.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarBolCalc");
        }
    }

    /**
     * Deletes every bolcalc row with the matricula of each line. All three fields must parse as
     * integers. Otherwise the line is logged and skipped. A failed delete keeps the file.
     */
    public void deletarBolCalc(String FILENAME) throws IOException {
        // contadores e variáveis

        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                StandardCharsets.ISO_8859_1));) {
            // estabelecer conexão
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // The matricula put into these queries is an already parsed int, so the SQL text
                // gets only its decimal digits and an optional minus sign.
                Statement stm = connection.createStatement();

                String linha;
                while ((linha = reader.readLine()) != null) {

                    campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                        this.recnum = Integer.parseInt(campos[0]);
                        this.matricula = Integer.parseInt(campos[1]);
                        this.calcular_medias = Integer.parseInt(campos[2]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Matrícula:" + this.matricula);
                        continue;
                    }

                    String cmd = "SELECT matricula from bolcalc WHERE  matricula=" + matricula;

                    // Only decides whether to delete; an absent matricula changes nothing and is
                    // not counted.
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {

                        String queryDelete = "DELETE from bolcalc WHERE  matricula=" + matricula;

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Matrícula:" + this.matricula);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed DELETE is logged and the loop goes on; falhou then keeps
                            // the file.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                // fecha a conexão
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Any other SQL failure, including a lookup, ends the method as an IOException
                // before the file deletion.
                throw new IOException(ex);
            }
        }

        // remove o arquivo processado
        File fileTxt = new File(FILENAME);
        // Reached only after the whole file was read and every lookup succeeded.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

}
