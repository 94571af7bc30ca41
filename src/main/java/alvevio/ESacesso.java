/*
 * Imports esacesso rows from a text file with seventeen fields per line, and removes rows listed
 * in another file. Saving binds each line to one MySQL INSERT ... ON DUPLICATE KEY UPDATE
 * statement and queues it in a JDBC batch. The batch is sent every 118 lines and once at the end,
 * and a failed batch is cleared and reported through WebhookService. Deleting looks each row up by
 * five of its fields and removes the first id found. Values live in method locals, so the two
 * methods share no state. Each method deletes its input file only when nothing failed.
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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class ESacesso implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ESacesso.class);

    /**
     * Lines queued before each flush. The counter resets after every flush, whether or not the
     * flush succeeded.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * SQL and I/O errors are logged rather than rethrown and only keep the file. Callers see them
     * through the logs, and batch failures also through the webhook.
     */
    public void salvarESAcesso(String FILENAME) throws IOException {
        logger.info("Iniciando salvarESAcesso");

        int registros = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // When an insert collides with an existing key, every column except recnum is overwritten
        // with the line's values, so re-importing the same file rewrites rows instead of failing.
        // Which key collides depends on the table's unique indexes.
        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement insertStmt = connection.prepareStatement(
                    "INSERT INTO esacesso (recnum, codigo_local, data, hora, entrada_saida, matricula, usuario_faltas, faltas_lancadas, data_faltas, afinidade, nome, usuario, aluno_escola, aluno_ano, aluno_grauserie, aluno_turno, aluno_turma) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE " +
                            "codigo_local = VALUES(codigo_local), " +
                            "data = VALUES(data)," +
                            "hora = VALUES(hora)," +
                            "entrada_saida = VALUES(entrada_saida)," +
                            "matricula = VALUES(matricula)," +
                            "usuario_faltas = VALUES(usuario_faltas)," +
                            "faltas_lancadas = VALUES(faltas_lancadas)," +
                            "data_faltas = VALUES(data_faltas)," +
                            "afinidade = VALUES(afinidade)," +
                            "nome = VALUES(nome)," +
                            "usuario = VALUES(usuario)," +
                            "aluno_escola = VALUES(aluno_escola)," +
                            "aluno_ano = VALUES(aluno_ano)," +
                            "aluno_grauserie = VALUES(aluno_grauserie)," +
                            "aluno_turno = VALUES(aluno_turno), " +
                            "aluno_turma = VALUES(aluno_turma)")) {

            // The locals are reassigned on each line. A line that fails parsing may leave some of
            // them overwritten, but the continue skips binding, so those partial values are never
            // sent.
            int recnum = 0;
            String codigo_local = null;
            String data = null;
            String hora = null;
            String entrada_saida = null;
            int matricula = 0;
            int usuario_faltas = 0;
            String faltas_lancadas = null;
            String data_faltas = null;
            String afinidade = null;
            String nome = null;
            int usuario = 0;
            int aluno_escola = 0;
            int aluno_ano = 0;
            int aluno_grauserie = 0;
            String aluno_turno = null;
            int aluno_turma = 0;

            String linha;
            String[] campos = null;

            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Eight fields must parse as ints, and a blank one fails parseInt. A line also
                    // needs at least seventeen fields. Either failure skips the line without
                    // keeping the file.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_local = campos[1];
                    data = campos[2];
                    hora = campos[3];
                    entrada_saida = campos[4];
                    matricula = Integer.parseInt(campos[5]);
                    usuario_faltas = Integer.parseInt(campos[6]);
                    faltas_lancadas = campos[7];
                    data_faltas = campos[8];
                    afinidade = campos[9];
                    nome = campos[10];
                    usuario = Integer.parseInt(campos[11]);
                    aluno_escola = Integer.parseInt(campos[12]);
                    aluno_ano = Integer.parseInt(campos[13]);
                    aluno_grauserie = Integer.parseInt(campos[14]);
                    aluno_turno = campos[15];
                    aluno_turma = Integer.parseInt(campos[16]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    insertStmt.setInt(1, recnum);
                    insertStmt.setString(2, codigo_local);
                    // Ten spaces, the text "null" or an empty field become a NULL date. Anything
                    // else is passed unchanged as text for the database to convert.
                    if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
                        insertStmt.setNull(3, Types.DATE);
                    } else {
                        insertStmt.setString(3, data);
                    }
                    insertStmt.setString(4, hora);
                    insertStmt.setString(5, entrada_saida);
                    insertStmt.setInt(6, matricula);
                    insertStmt.setInt(7, usuario_faltas);
                    insertStmt.setString(8, faltas_lancadas);
                    // The same blank-date rule as for data, applied to data_faltas in position 9.
                    if (data_faltas.equals("          ") || data_faltas.equals("null") || data_faltas.isEmpty()) {
                        insertStmt.setNull(9, Types.DATE);
                    } else {
                        insertStmt.setString(9, data_faltas);
                    }
                    insertStmt.setString(10, afinidade);
                    insertStmt.setString(11, nome);
                    insertStmt.setInt(12, usuario);
                    insertStmt.setInt(13, aluno_escola);
                    insertStmt.setInt(14, aluno_ano);
                    insertStmt.setInt(15, aluno_grauserie);
                    insertStmt.setString(16, aluno_turno);
                    insertStmt.setInt(17, aluno_turma);
                    insertStmt.addBatch();
                    // registros counts queued rows and is never reduced when a batch fails, so the
                    // logged total can exceed the rows actually written.
                    registros++;
                    count++;

                    if (count == BATCH_SIZE) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch de INSERT: ", ex);
                            falhou = true;
                            // The failed batch is cleared so its rows are not sent again with the
                            // next batch, and only then is the error reported through the webhook.
                            // If clearing throws, the webhook is not called. The file is kept.
                            try {
                                insertStmt.clearBatch();
                                // A new WebhookService is created for each failed batch and given
                                // the table name and the exception message.
                                WebhookService webhook = new WebhookService();
                                webhook.analytics("esacesso", ex.getMessage());
                            } catch (SQLException clearEx) {
                                logger.warn("Erro ao limpar batch de INSERT: ", clearEx);
                            }
                        }
                        count = 0;
                        logger.info("ESacesso(s): {} registros(s)", registros);                       
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
            }

            if (count > 0) {
                try {
                    insertStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais INSERT: ", ex);
                    falhou = true;
                    // Handled like a full batch: the batch is cleared first, then the failure is
                    // reported through the webhook.
                    try {
                        insertStmt.clearBatch();
                        WebhookService webhook = new WebhookService();
                        webhook.analytics("esacesso", ex.getMessage());
                    } catch (SQLException clearEx) {
                        logger.warn("Erro ao limpar lotes finais INSERT: ", clearEx);
                    }
                }
                logger.info("ESacesso(s): {} registros(s)", registros);
            }   
        } catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // This runs on every outcome, so the total is always logged, but the file is kept when
            // the connection, a read, a statement or a batch fails.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", registros);
            logger.info("Finalizando salvarESAcesso");
        }
    }

    /**
     * Deletes at most one esacesso row per line, matching codigo_local, data, hora, entrada_saida
     * and matricula. Duplicate rows therefore need one line each. An IOException from reading
     * propagates and keeps the file.
     */
    public void deletarESAcesso(String FILENAME) throws IOException {
        logger.info("Iniciando deletarESAcesso");

        int excluido = 0;
        boolean falhou = false;
        ResultSet res = null;

        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM esacesso WHERE codigo_local=? AND data<=>? AND hora=? AND entrada_saida=? AND matricula=?");
            PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM esacesso WHERE id=?")) {

            int recnum = 0;
            String codigo_local = null;
            String data = null;
            String hora = null;
            String entrada_saida = null;
            int matricula = 0;

            String linha;
            String[] campos = null;

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // The first field must parse as an int or the line is skipped. The lookup uses
                    // only fields two to six.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_local = campos[1];
                    data = campos[2];
                    hora = campos[3];
                    entrada_saida = campos[4];
                    matricula = Integer.parseInt(campos[5]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setString(1, codigo_local);
                    // A blank date is bound as NULL, and the null-safe "data <=> ?" comparison
                    // matches it against rows stored with a NULL date.
                    if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
                        selectStmt.setNull(2, Types.DATE);
                    } else {
                        selectStmt.setString(2, data);
                    }
                    selectStmt.setString(3, hora);
                    selectStmt.setString(4, entrada_saida);
                    selectStmt.setInt(5, matricula);
                    res = selectStmt.executeQuery();

                    // The row is deleted by the id the lookup returned. A line with no match is
                    // neither counted nor treated as a failure.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.execute();
                        excluido++;
                        logger.info("ESacesso(s): {} excluído(s)", excluido);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    // If a setter throws before executeQuery, res still holds the previous line's
                    // ResultSet, which is already closed; closing it again is a no-op under JDBC.
                    // An SQLException from close escapes to the outer catch.
                    if (res != null) {
                        res.close();
                    }
                }
            }
            connection.close();
            deleteStmt.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            // Returning here skips both the file deletion and the totals. The file stays after any
            // SQL error from opening the resources or closing a ResultSet.
            return;
        }
        // The file is kept after a connection error, an IOException, or a failed lookup or DELETE.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) excluído(s)", excluido);
        logger.info("Finalizando deletarESAcesso");
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em ESacesso.");
    }
}
