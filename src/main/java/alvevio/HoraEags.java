/*
 * Loads and removes horaeags rows from text files whose lines hold fields separated by "},{",
 * keyed by ano, codigo_escola, grau_serie and horario. salvarHoraEags reuses three prepared
 * statements on one connection. It looks up each line by its key, then queues the line either as
 * an update by id or as an insert. Both batches run every 118 queued rows and once more after the
 * last line, and the insert batch also runs early when a key already queued comes up again.
 * deletarHoraEags looks up each key with a plain query and deletes the matches one statement at a
 * time. Both methods parse into the shared instance fields and try to delete the input file only
 * when nothing failed.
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
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class HoraEags {
    
    private static final Logger logger = LoggerFactory.getLogger(HoraEags.class);
    
    /**
     * Values of the current line, shared by both methods and kept between lines and calls.
     */
    private int recnum;
    private int ano;
    private int codigo_escola;
    private int grau_serie;
    private int horario;
    private String hora_inicial;
    private String hora_final;
                

    public void salvarHoraEags(String FILENAME) throws IOException {
        logger.info("Iniciando salvarHoraEags");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Rows queued in each batch since its last flush, taken off the counters when it fails.
        int pendentesAtualizados = 0;
        int pendentesNovos = 0;
        // With 250 valid lines and no repeated key, the batches run after the 118th and 236th
        // queued rows, and the last 14 go in the final flush after the loop.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Keys in the pending insert batch. chave joins the four integers with the same separator,
        // so two different keys cannot give the same string.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        String querySelect = "SELECT id FROM horaeags WHERE ano=? AND codigo_escola=? AND grau_serie=? AND horario=?";
        String queryUpdate = "UPDATE horaeags SET recnum=?, hora_inicial=?, hora_final=? WHERE id=?";
        String queryInsert = "INSERT INTO horaeags (recnum, ano, codigo_escola, grau_serie, horario, hora_inicial, hora_final) VALUES (?,?,?,?,?,?,?)";

        // The three statements are prepared once for the whole file and closed along with the
        // connection and reader when the block ends.
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
             Connection conecta = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = conecta.prepareStatement(querySelect);
             PreparedStatement updateStmt = conecta.prepareStatement(queryUpdate);
             PreparedStatement insertStmt = conecta.prepareStatement(queryInsert)) {
            manterArquivo = false;

            while ((linha = buffer.readLine()) != null) {
                try {
                    // Seven fields are needed. "1},{3},{101},{5},{2},{07:00},{07:50" gives recnum
                    // 1, ano 3, codigo_escola 101, grau_serie 5 and horario 2, and the two hour
                    // strings are kept as written, unchecked. Fewer fields or a non-integer in the
                    // first five skips the line, and extra fields are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    ano = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    grau_serie = Integer.parseInt(campos[3]);
                    horario = Integer.parseInt(campos[4]);
                    hora_inicial = campos[5];
                    hora_final = campos[6];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                String chave = ano + "},{" + codigo_escola + "},{" + grau_serie + "},{" + horario;
                // Only the insert batch runs here, and count is left alone, so these rows still
                // count toward the next flush at 118. The update batch waits for that flush.
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                        manterArquivo = true;
                    }
                    pendentesNovos = 0;
                    // Cleared with its counter because the flushed batch no longer holds these
                    // keys, so the current key is now looked up against written rows.
                    pendentes.clear();
                }
                // Parameters on a reused PreparedStatement stay until they are replaced, so all
                // four are set again for each line.
                selectStmt.setInt(1, ano);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setInt(4, horario);

                try {
                    res = selectStmt.executeQuery();
                    // The lookup only sees rows already written, so the insert batch is run above
                    // before a key already queued for insert is looked up again.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, hora_inicial);
                        updateStmt.setString(3, hora_final);
                        // Only the id of the first matching row is queued. The update changes
                        // recnum and the hour strings but not the key columns.
                        updateStmt.setInt(4, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, ano);
                        insertStmt.setInt(3, codigo_escola);
                        insertStmt.setInt(4, grau_serie);
                        insertStmt.setInt(5, horario);
                        insertStmt.setString(6, hora_inicial);
                        insertStmt.setString(7, hora_final);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                        pendentesNovos++;
                    }

                    // The update batch runs before the insert batch. Rows of a batch that fails are
                    // taken back off atualizados and novos.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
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
                        // Pending counts restart here whether or not the batches succeeded, so a
                        // later failure only subtracts rows queued after this point.
                        pendentesAtualizados = 0;
                        pendentesNovos = 0;
                        count = 0;
                        pendentes.clear();
                        logger.info("HoraEags(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup or addBatch loses only this line. The loop goes on, and the
                    // file is kept.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                } finally {
                    // Fechar o ResultSet independentemente
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // count is nonzero only when rows were queued since the last full flush, so an empty
            // file, or a file whose row count is an exact multiple of 118, skips this step.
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
                    // Logged only when the final insert batch succeeds. The totals are logged
                    // again in the finally block.
                    logger.info("HoraEags(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                    manterArquivo = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Also reached when the file cannot be opened, the connection or statements cannot be
            // set up, or reading fails partway through.
            logger.error("Erro durante a operação de salvarHoraEags: ", ex);
            manterArquivo = true;
        } finally {
            // Fechar ResultSet em caso de exceção em qualquer parte
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // This is inside finally, but the file is removed only when opening, reading and every
            // batch succeeded.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            
            linha = null;
            campos = null;
            // The counts are queued rows minus the numbers JdbcUtil.naoGravadas returned for
            // failed batches. They are logged whether or not the file was deleted.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            
            logger.info("Finalizando salvarHoraEags");
        }
    }

    
    
    /**
     * Needs at least five integer fields per line. The two hour fields are not read, so lines
     * without them are accepted.
     */
    public void deletarHoraEags(String FILENAME) throws IOException {

        String linha;

        int atualizados = 0;       
        String[] campos = null;
        String cmd;
        ResultSet res;
        String queryDelete;
        boolean manterArquivo = false;


        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (Connection conecta = ConexaoPropertiesHikari.getConnection()) {
                Statement stm;
                stm = conecta.createStatement();

                while ((linha = buffer.readLine()) != null) {
                    
                    // A malformed line is logged and skipped. An IOException from reading leaves
                    // the method, skipping the file deletion.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        ano = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]);
                        grau_serie = Integer.parseInt(campos[3]);
                        horario = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    

                    cmd = "SELECT ano from horaeags WHERE  ano=" + ano + " AND codigo_escola=" + codigo_escola + " AND grau_serie=" + grau_serie + " AND horario=" + horario ;
                    // A failing lookup is not caught in the loop. It reaches the catch below,
                    // which returns and keeps the file.
                    res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // Every row with the four-part key is removed, and atualizados counts the
                        // line once however many rows that is.
                        queryDelete = "DELETE from horaeags WHERE  ano=" + ano + " AND codigo_escola=" + codigo_escola + " AND grau_serie=" + grau_serie + " AND horario=" + horario;
                        try (PreparedStatement stmt = conecta.prepareStatement(queryDelete)) {

                            stmt.execute();
                            atualizados++;
                            // Only ano is logged, so lines that differ in the other key parts give
                            // the same message.
                            logger.info(" HoraEags:" + ano + " excluída");
                            stmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    }

                }//Fecha o laço principal

                // Try-with-resources closes the connection again, which JDBC defines as a no-op
                // for an already closed connection.
                conecta.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Returning skips the file deletion below.
                return;
            }
        }

        // Reached only when the loop finished. manterArquivo is true if any delete failed.
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

    }
    
    
}
