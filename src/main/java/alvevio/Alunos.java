/*
 * Reads a text file line by line, splits each line into the alunos fields and, for each matricula,
 * looks up the existing row and queues either an update of that row or an insert. One call of
 * salvarAluno opens the reader, a connection and the select, update and insert statements
 * together. A line counter and a set of keys queued for insert, shared by all lines, decide when
 * both batches are run. The file is removed only when the run ended without a failure flag;
 * close() holds no resources.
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

import util.JdbcUtil;

/**
 * Loads alunos rows (due day and the CEPs of the student and relatives) from text files of
 * "},{"-separated fields read as ISO-8859-1, keyed by matricula. Each call opens and closes its own
 * connection, so close() only logs.
 */
public class Alunos implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Alunos.class);
    /**
     * Counts lines queued on the update and insert statements together: with 70 updates and 48
     * inserts queued, the 118th line triggers a flush of both.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Line:
     * recnum},{matricula},{dia_vencimento},{cep},{pai_cep},{mae_cep},{rsp_cep},{co_cep},{pai_emp_cep},{mae_emp_cep},{co_emp_cep.
     * The row of the key is updated by id, or the line is inserted, in batches of BATCH_SIZE. The
     * file is deleted at the end unless a lookup, a batch, the connection or the read failed.
     */
    public void salvarAluno(String FILENAME) {
        logger.info("Iniciando salvarAluno");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // Resources close in reverse order, statements before the connection and the reader last;
        // the leftover batches are flushed inside this block because closing a statement does not
        // run its queued commands.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM alunos WHERE matricula=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE alunos SET recnum=?, matricula=?, dia_vencimento=?, cep=?, pai_cep=?, mae_cep=?, rsp_cep=?, co_cep=?, pai_emp_cep=?, mae_emp_cep=?, co_emp_cep=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO alunos (recnum, matricula, dia_vencimento, cep, pai_cep, mae_cep, rsp_cep, co_cep, pai_emp_cep, mae_emp_cep, co_emp_cep) VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
            falhou = false;

            String linha;
            // Matriculas queued for insert since the last flush; updates are not tracked because
            // their row already exists, so a repeated update key just queues a second update.
            Set<Integer> pendentes = new HashSet<>();
            while ((linha = reader.readLine()) != null) {
                int recnum, matricula, dia_vencimento;
                String cep, pai_cep, mae_cep, rsp_cep, co_cep, pai_emp_cep, mae_emp_cep, co_emp_cep;
                try {
                    // Pattern.quote makes the braces literal, and the limit of -1 keeps trailing
                    // empty fields, so a line ending in an empty co_emp_cep still yields eleven
                    // fields; fields past the eleventh are ignored.
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    dia_vencimento = Integer.parseInt(campos[i++]);
                    cep = campos[i++];
                    pai_cep = campos[i++];
                    mae_cep = campos[i++];
                    rsp_cep = campos[i++];
                    co_cep = campos[i++];
                    pai_emp_cep = campos[i++];
                    mae_emp_cep = campos[i++];
                    co_emp_cep = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A short or non-numeric line is skipped without setting falhou, so it does
                    // not stop the file being deleted; Integer.parseInt does not trim, so a field
                    // such as " 5" also lands here.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    // Example: matricula 5 is new and queued for insert; when 5 appears again,
                    // both batches run first with count 1 and the set is cleared, so the lookup
                    // now finds the inserted row and queues an update.
                    if (pendentes.contains(matricula)) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "alunos", "alunos", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "alunos", "alunos", count);
                        count = 0;
                        pendentes.clear();
                    }
                    selectStmt.setInt(1, matricula);
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // The update sets the insert's columns in the same order, then WHERE id=?.
                        PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                        int i = 1;
                        stmt.setInt(i++, recnum);
                        stmt.setInt(i++, matricula);
                        stmt.setInt(i++, dia_vencimento);
                        stmt.setString(i++, cep);
                        stmt.setString(i++, pai_cep);
                        stmt.setString(i++, mae_cep);
                        stmt.setString(i++, rsp_cep);
                        stmt.setString(i++, co_cep);
                        stmt.setString(i++, pai_emp_cep);
                        stmt.setString(i++, mae_emp_cep);
                        stmt.setString(i++, co_emp_cep);
                        if (stmt == updateStmt) {
                            // The id comes from the first row the lookup returns, so only that row
                            // is updated when several share the matricula.
                            stmt.setInt(i, res.getInt(1));
                            atualizados++;
                        } else {
                            novos++;
                            pendentes.add(matricula);
                        }
                        stmt.addBatch();
                    }
                    // Queued inserts are not seen by the lookup, so a key already queued for
                    // insert flushes the batches before its lookup.
                    if (++count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "alunos", "alunos", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "alunos", "alunos", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("Alunos(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A lookup or binding error loses just this line and the loop goes on; if it
                    // is thrown before addBatch, the line is neither queued nor counted.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Example: with 250 valid lines, flushes ran at 118 and 236, and the last 14 are run
            // here.
            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(updateStmt, "alunos", "alunos", count);
                falhou |= !JdbcUtil.executeBatch(insertStmt, "alunos", "alunos", count);
                logger.info("Alunos(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarAluno: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            // A failed delete returns false and is left unlogged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // These totals count queued lines, not rows a batch confirmed, and are logged even
            // when the run failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAluno");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Alunos.");
    }
}
