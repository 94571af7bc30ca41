/*
 * Loads delimited text files into the raaluno table and removes rows listed in delete files.
 * salvarRaAluno splits each ISO-8859-1 line on "},{" and looks the row up by matricula,
 * codigo_escola, ano and grau_serie. It queues an update by row id when the row is found and an
 * insert otherwise. Both batches run every BATCH_SIZE lines and once after the last line.
 * deletarRaAluno reads the same four key values from each line and deletes matching rows one line
 * at a time. Each method deletes its input file only when no failure was recorded.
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

import org.slf4j.LoggerFactory;

/**
 * Holds no instance state. Each method opens and closes its own reader and connection, so one
 * instance can run both methods.
 */
public class RaAluno implements AutoCloseable {

    static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(RaAluno.class);
    /**
     * Number of queued lines between flushes of the update and insert batches. Unparsable lines do
     * not count toward it.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Every line whose key exists is rewritten, without first comparing it to the stored row. Each
     * line needs at least 14 fields. recnum and the four key values must be integers, and the rest
     * are stored as text.
     */
    public void salvarRaAluno(String FILENAME) throws IOException {
        logger.info("Iniciando salvarRaAluno");

        // atualizados and novos grow when a row is queued, and no failure path lowers them again.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of rows queued in insertStmt but not yet executed. It is cleared whenever the
        // insert batch runs.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id from raaluno WHERE matricula=? AND codigo_escola=? AND ano=? AND grau_serie=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE raaluno SET recnum=? , matricula=? , codigo_escola=? , ano=?, grau_serie=?, conclusao=?, texto_etapa1=?, texto_etapa2=?, texto_etapa3=?, texto_etapa4=?, texto_etapa5=?, texto_etapa6=?, texto_etapa7=?, texto_etapa8=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO raaluno (recnum , matricula , codigo_escola , ano, grau_serie, conclusao, texto_etapa1, texto_etapa2, texto_etapa3, texto_etapa4, texto_etapa5, texto_etapa6, texto_etapa7, texto_etapa8) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            // Set only after the reader, connection and all three statements opened.
            falhou = false;

            String linha;
            String[] campos = null;

            while ((linha = reader.readLine()) != null) {

                try {
                    // Divide a linha nos campos separados por "},{"
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // The -1 limit keeps trailing empty fields, so "5},{7},{" gives "5", "7" and
                    // "". A line with fewer than 14 fields or a bad integer throws and is logged
                    // at the bottom of the loop.
                    int recnum = Integer.parseInt(campos[0]);
                    int matricula = Integer.parseInt(campos[1]);
                    int codigo_escola = Integer.parseInt(campos[2]);
                    int ano = Integer.parseInt(campos[3]);
                    int grau_serie = Integer.parseInt(campos[4]);
                    String conclusao = campos[5];
                    String texto_etapa1 = campos[6];
                    String texto_etapa2 = campos[7];
                    String texto_etapa3 = campos[8];
                    String texto_etapa4 = campos[9];
                    String texto_etapa5 = campos[10];
                    String texto_etapa6 = campos[11];
                    String texto_etapa7 = campos[12];
                    String texto_etapa8 = campos[13];

                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    selectStmt.setInt(3, ano);
                    selectStmt.setInt(4, grau_serie);
                    // Joins the four SELECT values with "|". For example, matricula 12,
                    // codigo_escola 3, ano 5 and grau_serie 1 give "12|3|5|1".
                    String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + grau_serie;

                    try {
                        // A key already queued for insert is flushed first, so the lookup sees it.
                        if (pendentes.contains(chave)) {
                            try {
                                // Without this flush, a second line for a key queued earlier in
                                // the batch would not find the row and would queue another insert.
                                // With it, the second line becomes an update of the row just
                                // inserted.
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            // Cleared even after a failure, so the same keys are not flushed
                            // again.
                            pendentes.clear();
                        }
                        ResultSet res = selectStmt.executeQuery();
                        if (res.next()) {
                            updateStmt.setInt(1, recnum);
                            updateStmt.setInt(2, matricula);
                            updateStmt.setInt(3, codigo_escola);
                            updateStmt.setInt(4, ano);
                            updateStmt.setInt(5, grau_serie);
                            updateStmt.setString(6, conclusao);
                            updateStmt.setString(7, texto_etapa1);
                            updateStmt.setString(8, texto_etapa2);
                            updateStmt.setString(9, texto_etapa3);
                            updateStmt.setString(10, texto_etapa4);
                            updateStmt.setString(11, texto_etapa5);
                            updateStmt.setString(12, texto_etapa6);
                            updateStmt.setString(13, texto_etapa7);
                            updateStmt.setString(14, texto_etapa8);
                            // Only id is selected, so column 1 is the row id. When several rows
                            // share the key, only the first one returned is updated.
                            updateStmt.setInt(15, res.getInt(1));
                            updateStmt.addBatch();
                            atualizados++;
                        } else {
                            insertStmt.setInt(1, recnum);
                            insertStmt.setInt(2, matricula);
                            insertStmt.setInt(3, codigo_escola);
                            insertStmt.setInt(4, ano);
                            insertStmt.setInt(5, grau_serie);
                            insertStmt.setString(6, conclusao);
                            insertStmt.setString(7, texto_etapa1);
                            insertStmt.setString(8, texto_etapa2);
                            insertStmt.setString(9, texto_etapa3);
                            insertStmt.setString(10, texto_etapa4);
                            insertStmt.setString(11, texto_etapa5);
                            insertStmt.setString(12, texto_etapa6);
                            insertStmt.setString(13, texto_etapa7);
                            insertStmt.setString(14, texto_etapa8);
                            insertStmt.addBatch();
                            pendentes.add(chave);
                            novos++;
                        }
                        
                        // Counts updates and inserts together toward the batch size.
                        count++;

                        // Executa o batch quando atingir o tamanho definido
                        if (count == BATCH_SIZE) {
                            try {
                                // Updates run before inserts. Each batch has its own catch, so one
                                // failing does not stop the other.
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
                            // Reset after both batches ran, whether or not they failed, so failed
                            // rows are not retried.
                            count = 0;
                            pendentes.clear();
                            logger.info("RaAluno(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    }
                    
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Parse errors leave falhou unchanged, so malformed lines alone do not keep
                    // the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                }                

            }

            // Executa o batch remanescente se houver
            if (count > 0) {
                try {
                    // Runs whatever was queued since the last size-triggered flush.
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only when the final insert batch succeeds.
                    logger.info("RaAluno(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarRaAluno: ", ex);
            falhou = true;
        } finally {
            // The file is deleted only when processing succeeded.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarRaAluno");            
        }
        
    }

    /**
     * Fields 1 to 4 are read in the same positions as in salvarRaAluno's lines, and field 0 is not
     * used. The file is deleted in finally, but it is kept after a read or database error.
     */
    public void deletarRaAluno(String FILENAME) throws IOException {
        logger.info("Iniciando deletarRaAluno");
        int excluido = 0;
        // Stays true until the connection is in use, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

            String linha;
            String[] campos = null;
            // Declared outside the loop so the error messages below can print them. After a failed
            // parse, they hold this line's values up to the failing field and the previous line's
            // values (or 0) after it.
            int matricula = 0, codigo_escola = 0, ano = 0, grau_serie = 0;
                      
            try (Connection connection = ConexaoPropertiesHikari.getConnection();) {

                
                // One Statement runs every existence query, and each DELETE gets its own
                // PreparedStatement.
                Statement stm = connection.createStatement();
                // Set only once the connection and statement exist.
                falhou = false;
                while ((linha = reader.readLine()) != null) {

                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);

                        // Fields after index 4 are ignored, so a line needs only five fields.
                        matricula = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]);
                        ano = Integer.parseInt(campos[3]);
                        grau_serie = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception
                                + "matricula:" + matricula
                                + " codigo_escola:" + codigo_escola
                                + " ano:" + ano
                                + " grau_serie:" + grau_serie);
                        // A parse failure is logged at info level, does not set falhou, and moves
                        // on to the next line.
                        continue;
                    }

                    // All four values passed Integer.parseInt, so they are written into the SQL
                    // text directly.
                    String cmd = "SELECT matricula from raaluno WHERE "
                            + " matricula = " + matricula
                            + " and codigo_escola=" + codigo_escola
                            + " and ano=" + ano
                            + " and grau_serie = " + grau_serie;
                    ResultSet res = stm.executeQuery(cmd);

                    // A key with no row is skipped without being counted or marked as a failure.
                    if (res.next()) {
                        String queryDelete = "DELETE from raaluno WHERE "
                                + " matricula = " + matricula
                                + " and codigo_escola=" + codigo_escola
                                + " and ano=" + ano
                                + " and grau_serie = " + grau_serie;
                        System.out.println(queryDelete);                   
                        // The DELETE has no placeholders, so the prepared statement runs the
                        // concatenated text as it is.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {    
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            // Counts lines whose DELETE ran, so a key matching several rows adds
                            // one.
                            excluido++;
                            logger.info("RaAluno excluído: {}", excluido);
                            pstmt.close();
                        } catch (SQLException e) {
                            System.out.println(e
                                + "matricula:" + matricula
                                + " codigo_escola:" + codigo_escola
                                + " ano:" + ano
                                + " grau_serie:" + grau_serie);
                            // A failed delete keeps the file, but the loop goes on with the next
                            // line.
                            falhou = true;
                        }
                    }                            
                }
                connection.close();
            } catch (IOException | SQLException ex) {
                System.out.println(ex
                    + "matricula:" + matricula
                    + " codigo_escola:" + codigo_escola
                    + " ano:" + ano
                    + " grau_serie:" + grau_serie);
                // Reached on a read error or a failed existence query, and it ends the loop, so
                // the remaining lines are not processed.
                falhou = true;
            }
        }
        finally {

            File fileTxt = new File(FILENAME);
            // If the file cannot be opened, its exception leaves the method after this block runs
            // with falhou still true.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluido(s)", excluido);
            logger.info("Finalizando deletarRaAluno");

        }

        
    }

    @Override
    public void close() {
        // Only logs, because the class holds no resources of its own.
        logger.info("Recursos liberados em RaAluno.");
    }
}
