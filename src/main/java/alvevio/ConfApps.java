/*
 * Imports and removes rows of the confapps table from ISO-8859-1 text files whose lines hold
 * fields joined by },{. salvarConfApps parses recnum, tipo, email, senha and nome from each line,
 * looks up the (tipo, email) pair and queues an update or an insert, sending both batches every
 * 118 rows and again at the end. deletarConfApps parses the same layout and queues one delete per
 * pair. Both borrow a connection from ConexaoPropertiesHikari and delete the input file only when
 * no failure was recorded. The parsed fields are instance fields overwritten per line, so one
 * instance should run only one of these methods at a time.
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

public class ConfApps {

    private static final Logger logger = LoggerFactory.getLogger(ConfApps.class);

    /**
     * Scratch values for the line being handled; each parsed line overwrites them.
     */
    private int recnum;
    private String tipo, email, senha, nome;

    public void salvarConfApps(String FILENAME) throws IOException {
        logger.info("Iniciando salvarConfApps");
        // batchsize 118 caps the rows queued across both statements before a flush; count tracks
        // that combined total.
        int atualizados = 0, novos = 0, count = 0, batchsize = 118;
        // Number of updates queued since the last flush, passed to JdbcUtil.naoGravadas when the
        // update batch fails.
        int pendentesAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the tipo},{email key of each insert queued but not yet executed, so its size
        // equals the insert batch length.
        Set<String> pendentes = new HashSet<>();

        String linha, campos[] = null;
        ResultSet res = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             // Preparar statements
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM confapps WHERE tipo=? AND email=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE confapps SET recnum=?, senha=?, nome=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO confapps (recnum, tipo, email, senha, nome) VALUES (?,?,?,?,?)")) {
            // Once resources are open, each failure path below has to set falhou back to true
            // itself.
            falhou = false;
 
            // Ler o arquivo de texto linha a linha
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes },{ a literal separator, and limit -1 keeps trailing
                    // empty fields. Example: 7},{smtp},{a@x},{s},{ gives five fields with an empty
                    // nome; a line with only four fields throws ArrayIndexOutOfBoundsException and
                    // is skipped, as is a non-numeric recnum.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    tipo = campos[1];
                    email = campos[2];
                    senha = campos[3];
                    nome = campos[4];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    String chave = tipo + "},{" + email;
                    if (pendentes.contains(chave)) {
                        try {
                            // Only the insert batch is sent here, and count is not reset, so these
                            // rows still count toward the next 118.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // The number queued is the size of pendentes, since every queued
                            // insert added exactly one key.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    selectStmt.setString(1, tipo);
                    selectStmt.setString(2, email);
                    res = selectStmt.executeQuery();
                    // (tipo, email) is the lookup key, and the first matching id is updated.
                    // Queued inserts are flushed before a repeated pair is looked up, so the
                    // repeated pair is updated rather than inserted again.
                    if (res.next()) { // Atualizar se existir
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, senha);
                        updateStmt.setString(3, nome);
                        // Updates by the id that was found, so tipo and email stay as they are.
                        updateStmt.setInt(4, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else { // Inserir se não existir
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, tipo);
                        insertStmt.setString(3, email);
                        insertStmt.setString(4, senha);
                        insertStmt.setString(5, nome);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // count covers updates and inserts together; updates are flushed before
                    // inserts. A failed batch is logged and the file is kept.
                    if (++count == batchsize) {
                        try {
                            // Example: 250 input rows flush here at row 118 and row 236, leaving
                            // 14 rows for the tail after the loop.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // Reset after both batches ran, whether or not they failed, so the next
                        // round starts at zero.
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        // atualizados and novos leave out the rows of a failed batch that were
                        // not written.
                        logger.info("ConfApps(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup or addBatch skips only this line; the loop carries on with
                    // the next.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closed per line so each lookup releases its result before the next
                    // executeQuery.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executar lotes restantes
            if (count > 0) {
                // Sends whatever is left after the last full round, updates first as in the loop.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // This total is logged only when the final insert batch succeeds; the finally
                    // block logs the counts in every case.
                    logger.info("ConfApps(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Also catches failures to open the file or prepare a statement; then nothing is
            // written and the file stays.
            logger.error("Erro durante a operação de salvarConfApps: ", ex);
            falhou = true;
        } finally {
            // Fechar recursos
            if (res != null) {
                try {
                    // The last res was already closed in the loop; closing a closed ResultSet has
                    // no effect under JDBC.
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Runs in finally; the file is kept after a failed import so it can be retried.
            File fileTxt = new File(FILENAME);
            // If delete returns false the file stays and nothing is logged.
            if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());
            linha = null; campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarConfApps");
        }
    }

    // Deletar Configs Apps
    public void deletarConfApps(String FILENAME) throws IOException {
        // Counts queued deletes, not rows the database reports as removed.
        int deletados = 0;
        // Starts false, unlike in salvarConfApps. A null connection throws NullPointerException
        // from prepareStatement; the catch below does not handle it, so it leaves the method and
        // the file stays.
        boolean falhou = false;
        int count = 0;
        int batchsize = 118;  // Tamanho do lote

        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM confapps WHERE tipo=? AND email=?")) {

            // Ler o arquivo de texto linha a linha
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Dividir a linha em campos
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Requires at least four fields and a numeric recnum, even though only tipo
                    // and email go into the delete.
                    recnum = Integer.parseInt(campos[0]);
                    tipo = campos[1];
                    email = campos[2];
                    senha = campos[3];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.info(exception + " Tipo:" + tipo + " Email:" + email);
                    continue;
                }

                try {
                    deleteStmt.setString(1, tipo);
                    deleteStmt.setString(2, email);
                    deleteStmt.addBatch();  // Adiciona ao lote
                    deletados++;

                    // Executa o lote quando atinge o tamanho determinado
                    if (++count == batchsize) {
                        // count is reset before executeBatch, so a failed batch still starts a new
                        // round; its SQLException is caught per line below and sets falhou.
                        count = 0;
                        deleteStmt.executeBatch();
                        logger.info("ConfApp(s):" + deletados);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    // Fechar o ResultSet aqui
                    if (res != null) {
                        res.close();
                    }
                }
            }

            // Executar o lote restante se houver registros pendentes
            if (count > 0) {
                // A failure of this last batch goes to the outer catch and keeps the file.
                deleteStmt.executeBatch();
                logger.info("ConfApp(s):" + deletados);
            }

            // Fechar os recursos
            connection.close();
            deleteStmt.close();

        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }

        // Deletar o arquivo
        File fileTxt = new File(FILENAME);
        // The file is removed only when the attempt succeeded.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
