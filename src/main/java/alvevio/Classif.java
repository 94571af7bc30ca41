/*
 * Loads classification lines from a "},{"-separated text file into the classif table using JDBC
 * batches, or deletes the rows those lines name. Each line is keyed by ano, matricula, etapa and
 * codigo_geral. salvarClassif looks up the key and queues either an update by the found id or an
 * insert. It runs both batches every BATCH_SIZE lines, before a key already queued for insert, and
 * once at the end. deletarClassif looks up each key and deletes the first matching row
 * immediately. Both methods keep the file when anything fails and delete it otherwise.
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

import org.slf4j.LoggerFactory;

public class Classif implements AutoCloseable {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(Classif.class);
    /**
     * The number of lines queued, updates and inserts together, before both batches run. With 250
     * valid lines and no early flush, the batches run after the 118th and 236th lines, and the
     * final flush sends the remaining 14.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Statements are prepared once, and each line only adds to a batch. A database rejection of a
     * line's values therefore surfaces at the next flush, and the error cannot be traced back to
     * that single line.
     */
    public void salvarClassif(String FILENAME) throws IOException {
        logger.info("Iniciando salvarClassif");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys queued for insert since the last flush. The set is cleared whenever both batches
        // run.
        Set<String> pendentes = new HashSet<>();
        try {
            try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                                Connection connection = ConexaoPropertiesHikari.getConnection();
                                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM classif WHERE ano=? AND matricula=? AND etapa=? AND codigo_geral=?");
                                PreparedStatement updateStmt = connection.prepareStatement("UPDATE classif SET recnum=?, codigo_escola=?, grau_serie=?, turno=?, turma=?, class_serie=?, class_turma=?, media_geral=?, desempate1=?, desempate2=?, desempate3=?, desempate4=?, desempate5=?, desempate6=?, desempate7=?, desempate8=?, desempate9=?, d_nascimento=?, media_turma=? WHERE id=?");
                                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO classif (recnum, ano, matricula, etapa, codigo_geral, codigo_escola, grau_serie, turno, turma, class_serie, class_turma, media_geral, desempate1, desempate2, desempate3, desempate4, desempate5, desempate6, desempate7, desempate8, desempate9, d_nascimento, media_turma) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?)");) {
                // Set to false only after every resource in the header has opened. Any later
                // failure sets it back to true, and nothing resets it to false again.
                falhou = false;
                String[] campos = null;
                String linha;
                int recnum;
                int ano;
                int matricula;
                String etapa;
                int codigo_geral;
                int codigo_escola;
                int grau_serie;
                String turno;
                int turma;
                int class_serie;
                int class_turma;
                // media_geral and media_turma stay strings and are bound with setString, so no
                // numeric check happens before the database sees them.
                String media_geral;
                int desempate1;
                int desempate2;
                int desempate3;
                int desempate4;
                int desempate5;
                int desempate6;
                int desempate7;
                int desempate8;
                int desempate9;
                // Parsed with Long.parseLong and bound with setLong, so this field accepts values
                // outside the int range that the other numeric fields allow.
                long d_nascimento;
                String media_turma;
                while ((linha = reader.readLine()) != null) {
                    try {
                        // A line needs at least 23 parts. Any parts beyond the 23rd are ignored
                        // without a warning.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        ano = Integer.parseInt(campos[1]);
                        matricula = Integer.parseInt(campos[2]);
                        etapa = campos[3];
                        codigo_geral = Integer.parseInt(campos[4]);
                        codigo_escola = Integer.parseInt(campos[5]);
                        grau_serie = Integer.parseInt(campos[6]);
                        turno = campos[7];
                        turma = Integer.parseInt(campos[8]);
                        class_serie = Integer.parseInt(campos[9]);
                        class_turma = Integer.parseInt(campos[10]);
                        media_geral = campos[11];
                        desempate1 = Integer.parseInt(campos[12]);
                        desempate2 = Integer.parseInt(campos[13]);
                        desempate3 = Integer.parseInt(campos[14]);
                        desempate4 = Integer.parseInt(campos[15]);
                        desempate5 = Integer.parseInt(campos[16]);
                        desempate6 = Integer.parseInt(campos[17]);
                        desempate7 = Integer.parseInt(campos[18]);
                        desempate8 = Integer.parseInt(campos[19]);
                        desempate9 = Integer.parseInt(campos[20]);
                        d_nascimento = Long.parseLong(campos[21]);
                        media_turma = campos[22];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    selectStmt.setInt(1, ano);
                    selectStmt.setInt(2, matricula);
                    selectStmt.setString(3, etapa);
                    selectStmt.setInt(4, codigo_geral);
                    // The lookup only sees rows already written; inserts still waiting in the
                    // batch are invisible to it. A key already queued for insert therefore
                    // flushes the pending batches first.
                    String chave = ano + "},{" + matricula + "},{" + etapa + "},{" + codigo_geral;
                    // Suppose a line with key 5},{100},{A},{7 has been queued for insert. A second
                    // line with the same key triggers a flush first, so the SELECT below sees the
                    // inserted row. The second line then becomes an update instead of a duplicate
                    // insert.
                    if (pendentes.contains(chave)) {
                        try {
                            // Updates always run before inserts. Each executeBatch has its own
                            // catch, so a failed update batch still lets the insert batch run.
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
                        // Resetting count here restarts the BATCH_SIZE window from this line. The
                        // progress log is not written for early flushes.
                        count = 0;
                        pendentes.clear();
                    }
                    // The query runs after any flush above, so it can see the rows that flush just
                    // inserted. Only the first matching id is used, and the try closes the result
                    // set.
                    try (ResultSet res = selectStmt.executeQuery()) {
                        if (res.next()) {
                            updateStmt.setInt(1, recnum);
                            updateStmt.setInt(2, codigo_escola);
                            updateStmt.setInt(3, grau_serie);
                            updateStmt.setString(4, turno);
                            updateStmt.setInt(5, turma);
                            updateStmt.setInt(6, class_serie);
                            updateStmt.setInt(7, class_turma);
                            updateStmt.setString(8, media_geral);
                            updateStmt.setInt(9, desempate1);
                            updateStmt.setInt(10, desempate2);
                            updateStmt.setInt(11, desempate3);
                            updateStmt.setInt(12, desempate4);
                            updateStmt.setInt(13, desempate5);
                            updateStmt.setInt(14, desempate6);
                            updateStmt.setInt(15, desempate7);
                            updateStmt.setInt(16, desempate8);
                            updateStmt.setInt(17, desempate9);
                            updateStmt.setLong(18, d_nascimento);
                            updateStmt.setString(19, media_turma);
                            // The row is targeted by the id that the lookup returned, not by the
                            // four-part key.
                            updateStmt.setInt(20, res.getInt(1));
                            updateStmt.addBatch();
                            // Both counters count queued statements. They include rows whose batch
                            // later fails.
                            atualizados++;
                        } else {
                            insertStmt.setInt(1, recnum);
                            insertStmt.setInt(2, ano);
                            insertStmt.setInt(3, matricula);
                            insertStmt.setString(4, etapa);
                            insertStmt.setInt(5, codigo_geral);
                            insertStmt.setInt(6, codigo_escola);
                            insertStmt.setInt(7, grau_serie);
                            insertStmt.setString(8, turno);
                            insertStmt.setInt(9, turma);
                            insertStmt.setInt(10, class_serie);
                            insertStmt.setInt(11, class_turma);
                            insertStmt.setString(12, media_geral);
                            insertStmt.setInt(13, desempate1);
                            insertStmt.setInt(14, desempate2);
                            insertStmt.setInt(15, desempate3);
                            insertStmt.setInt(16, desempate4);
                            insertStmt.setInt(17, desempate5);
                            insertStmt.setInt(18, desempate6);
                            insertStmt.setInt(19, desempate7);
                            insertStmt.setInt(20, desempate8);
                            insertStmt.setInt(21, desempate9);
                            insertStmt.setLong(22, d_nascimento);
                            insertStmt.setString(23, media_turma);
                            insertStmt.addBatch();
                            pendentes.add(chave);
                            novos++;
                        }

                        // Execução em lotes ao atingir o tamanho do lote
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
                            count = 0;
                            pendentes.clear();
                            logger.info("Classif(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException sqlEx) {
                        // A failed lookup or parameter binding marks the run as failed and moves
                        // to the next line. Statements already queued stay in the batches.
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    }
                }

                // Execução final para registros restantes
                if (count > 0) {
                    try {
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        falhou = true;
                    }
                    try {
                        insertStmt.executeBatch();
                        logger.info("Classif(s): {} atualizados, {} novos", atualizados, novos);
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        falhou = true;
                    }
                }

            }
        } catch (SQLException | IOException ex) {
            // Covers opening the file, getting the connection, preparing the statements and
            // reading lines. Unchecked exceptions are not caught here; they reach the caller after
            // the finally block runs.
            logger.error("Erro durante a operação de salvarClassif: ", ex);
            falhou = true;
        } finally {
            // Exclui o arquivo após a conclusão
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarClassif");
        }
    }

    /**
     * Each line needs at least five parts, and campos[0] is neither parsed nor checked. Each line
     * deletes at most one row, the first one the lookup returns.
     */
    public void deletarClassif(String FILENAME) throws IOException {
        logger.info("Iniciando deletarClassif");
        int excluido = 0;
        // Reused across lines. Under JDBC, a new executeQuery on the same statement closes the
        // previous result set.
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        try {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                    Connection connection = ConexaoPropertiesHikari.getConnection();
                    PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM classif WHERE ano=? AND matricula=? AND etapa=? AND codigo_geral=?");
                    PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM classif  WHERE id=?");) {
                falhou = false;

                String[] campos = null;
                String linha;

                // variáveis declaradas fora do laço para serem usadas no catch
                int ano = 0;
                int matricula = 0;
                String etapa = null;
                int codigo_geral = 0;

                while ((linha = reader.readLine()) != null) {

                    try {
                        campos = linha.split(Pattern.quote("},{"), -1); // limite -1 para manter campos vazios
                        ano = Integer.parseInt(campos[1]);
                        matricula = Integer.parseInt(campos[2]);
                        etapa = campos[3];
                        codigo_geral = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // After a failure, the logged values can mix parts this line parsed with
                        // values left over from the previous line.
                        logger.info(exception + " Ano:" + ano + " Matrícula:" + matricula + " Etapa:" + etapa + " Geral:" + codigo_geral);
                        continue;
                    }

                    try {
                        selectStmt.setInt(1, ano);
                        selectStmt.setInt(2, matricula);
                        selectStmt.setString(3, etapa);
                        selectStmt.setInt(4, codigo_geral);

                        res = selectStmt.executeQuery();

                        if (res.next()){                      
                            // Deletes by the first column of the SELECT * result, so the right row
                            // is removed only if id is the table's first column.
                            deleteStmt.setInt(1, res.getInt(1));

                            // Runs immediately rather than in a batch, so the next line's lookup
                            // already sees the removal. Two identical lines remove two rows if two
                            // exist.
                            deleteStmt.execute(); 
                            excluido++;
                            logger.info("Ano:" + ano + " Matrícula:" + matricula + " Etapa:" + etapa + " Geral:" + codigo_geral + " excluída.");
                        }
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // The loop continues with the next line after this error, but the file
                        // will be kept.
                        falhou = true;
                    }
                }

                connection.close();
                selectStmt.close();
                deleteStmt.close();
            }
        } catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }finally {
            File fileTxt = new File(FILENAME);
            // The file goes only if all resources opened and no lookup, delete or read failed.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluido(s)", excluido);
            logger.info("Finalizando deletarClassif");
        }
    }
    /**
     * Releases nothing itself, because every connection and statement is opened and closed inside
     * the method that uses it. Using Classif in a try-with-resources only produces this log line.
     */
    @Override
    public void close(){
        logger.info("Recursos liberados em Classif.");
    }
}
