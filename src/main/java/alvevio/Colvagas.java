/*
 * Maintains colvagas rows keyed by num_colonia, grau_serie, turno and turma from ISO-8859-1 text
 * files whose fields are separated by the literal },{. One method inserts or updates, one only
 * updates existing rows and also sets ordem_de_uso, and one deletes. Each method parses a line
 * into the instance fields, runs a SELECT on the four-part key with turno bound as a parameter and
 * the numbers placed in the SQL text, then issues the write on the same pooled connection. Any
 * SQLException, even from a single row, ends the run as an IOException and leaves the input file
 * in place. Lines that do not parse are only logged.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Colvagas {
    
     private static final Logger logger = LoggerFactory.getLogger(Colvagas.class);
    
    /**
     * Per-line values, overwritten for each parsed line; ordem_de_uso is the one field read by a
     * method that never sets it.
     */
    private int num_colonia;
    private int grau_serie;
    private String turno;
    private int turma;
    private int vagas_ofertadas;
    private int vagas_usadas ;
    /**
     * ordem_de_uso is set only by ColVagasUpdate, so salvarColVagas inserts whatever the field
     * holds: 0 on a new instance, or the last value parsed by an earlier ColVagasUpdate on the
     * same instance.
     */
    private int ordem_de_uso ;
    
    public void salvarColVagas(String FILENAME) throws IOException {
        // Upserts one row per line. Each line needs at least six fields, and any extras are
        // ignored. A malformed line is logged and skipped; it does not keep the file.
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;

        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();) {

            String linha;

            while ((linha = reader.readLine()) != null) {
                // The quoted pattern matches },{ literally, and the limit -1 keeps trailing empty
                // fields, so 1},{2},{M},{3},{40},{5 yields the six fields read below.
                campos = linha.split(Pattern.quote("},{"), -1);

                try {
                    num_colonia = Integer.parseInt(campos[0]);
                    grau_serie = Integer.parseInt(campos[1]);
                    turno = campos[2];
                    turma = Integer.parseInt(campos[3]);
                    vagas_ofertadas = Integer.parseInt(campos[4]);
                    // A seventh field, when present, is ignored here; the INSERT below takes
                    // ordem_de_uso from the field instead.
                    vagas_usadas = Integer.parseInt(campos[5]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                
                // turno vem do arquivo e é passado como parâmetro
                String cmd = "SELECT num_colonia from colvagas WHERE  num_colonia = '" + num_colonia + "' and grau_serie = '" + grau_serie + "' and turno = ? and turma = '" + turma + "'";
                // A new PreparedStatement is made for each line and closed at the end of the
                // iteration; turno is its only placeholder.
                PreparedStatement stmSelect = connection.prepareStatement(cmd);
                stmSelect.setString(1, turno);
                ResultSet res = stmSelect.executeQuery();
               

                if (res.next()) {
                    // The SET list has six placeholders and the WHERE turno is the seventh, which
                    // is why turno is bound twice, as 3 and as 7.
                    String queryUpdate = "UPDATE colvagas SET num_colonia=?, grau_serie=?, turno=?, turma=?, vagas_ofertadas=?, vagas_usadas=? WHERE  num_colonia = '" + num_colonia + "' and grau_serie = '" + grau_serie + "' and turno = ? and turma = '" + turma + "'";

                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, num_colonia);
                        pstmt.setInt(2, grau_serie);
                        pstmt.setString(3, turno);
                        pstmt.setInt(4, turma);
                        pstmt.setInt(5, vagas_ofertadas);
                        pstmt.setInt(6, vagas_usadas);
                        pstmt.setString(7, turno);
                        

                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("ColVagas(s) atualizado(s): {}", atualizados);

                        // Fechando o statement
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // Rethrowing leaves the loop at once, so the remaining lines are not
                        // processed; the outer catch turns the error into IOException and the file
                        // is kept.
                        throw e;
                    }
                } else {
                    // The empty ResultSet is closed before the INSERT.
                    res.close();
                    String queryInsert = "INSERT INTO colvagas (num_colonia, grau_serie, turno, turma, vagas_ofertadas, vagas_usadas, ordem_de_uso ) VALUES (?, ?, ?, ?, ?, ?, ?)";

                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, num_colonia);
                        pstmt.setInt(2, grau_serie);
                        pstmt.setString(3, turno);
                        pstmt.setInt(4, turma);
                        pstmt.setInt(5, vagas_ofertadas);
                        pstmt.setInt(6, vagas_usadas);
                        // Bound from the field rather than from the line, as described at the
                        // field.
                        pstmt.setInt(7, ordem_de_uso);

                        pstmt.execute();
                        novos++;
                        logger.info("ColVaga(s) cadastrado(s): {}", novos);

                        // Fechando o statement
                        pstmt.close();
                        
                    } catch (SQLException e) {
                            // Tratamento de exceção de SQL
                            logger.error("Erro durante a operação: ", e);
                            throw e;
                    }
                }
                // Reached after either branch, but not when a write threw.
                stmSelect.close();
            }
            connection.close();
            
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            // The cause is kept, so the caller can reach the original SQLException.
            throw new IOException("Erro ao acessar o banco de dados", ex);
        }
        
        File fileTxt = new File(FILENAME);
        
        // Deleted only after every line was processed; an SQLException keeps the input for another run.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
     
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);


    }
    
    /**
     * Like salvarColVagas but needs a seventh field, ordem_de_uso, and only updates: a line whose
     * key has no row is skipped without logging, and since nothing is inserted novos stays 0 in
     * the final log.
     */
    public void ColVagasUpdate (String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        
        
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1)); 
                Connection connection = ConexaoPropertiesHikari.getConnection() ) {
            
            String linha;
            
            while ((linha = reader.readLine()) != null) {
                campos = linha.split(Pattern.quote("},{"), -1);
                
                
                
                try {
                    num_colonia = Integer.parseInt(campos[0]);
                    grau_serie = Integer.parseInt(campos[1]);
                    turno = campos[2];
                    turma = Integer.parseInt(campos[3]);
                    vagas_ofertadas = Integer.parseInt(campos[4]);
                    vagas_usadas = Integer.parseInt(campos[5]);
                    ordem_de_uso = Integer.parseInt(campos[6]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                
                
                
                String cmd = "SELECT num_colonia from colvagas WHERE  num_colonia = '" + num_colonia + "' and grau_serie = '" + grau_serie + "' and turno = ? and turma = '" + turma + "'";
                PreparedStatement stmSelect = connection.prepareStatement(cmd);
                stmSelect.setString(1, turno);
                ResultSet res = stmSelect.executeQuery();
                
                
                if (res.next()) {
                    // Placeholders 1 to 7 fill the SET list and 8 is the WHERE turno, so turno is
                    // bound as both 3 and 8.
                    String queryUpdate = "UPDATE colvagas SET num_colonia=?, grau_serie=?, turno=?, turma=?, vagas_ofertadas=?, vagas_usadas=?, ordem_de_uso=? WHERE  num_colonia = '" + num_colonia + "' and grau_serie = '" + grau_serie + "' and turno = ? and turma = '" + turma + "'";
                    
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, num_colonia);
                        pstmt.setInt(2, grau_serie);
                        pstmt.setString(3, turno);
                        pstmt.setInt(4, turma);
                        pstmt.setInt(5, vagas_ofertadas);
                        pstmt.setInt(6, vagas_usadas);
                        pstmt.setInt(7, ordem_de_uso );
                        pstmt.setString(8, turno);
                        
                        
                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("ColVagas(s) atualizado(s): {}", atualizados);
                        
                        // Fechando o statement
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // One failed UPDATE ends the run; the outer catch wraps it and the input
                        // file stays.
                        throw e;
                    }
                }
                stmSelect.close();
                
            }
            connection.close();
            
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            throw new IOException("Erro ao acessar o banco de dados", ex);
        }
        
        File fileTxt = new File(FILENAME);
        
        // Not removed after an SQLException.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
        
        
    }
    
    /**
     * Deletes the row matching each line's four-part key; a line needs six fields, and
     * vagas_ofertadas and vagas_usadas are parsed only to reject malformed lines.
     */
    public void deletarColVagas(String FILENAME) throws IOException {
        int atualizados = 0;
        String[] campos = null;
        
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
                
                
                try  (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                
                
                String linha;
                
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    
                    try {
                        num_colonia = Integer.parseInt(campos[0]);
                        grau_serie = Integer.parseInt(campos[1]);
                        turno = campos[2];
                        turma = Integer.parseInt(campos[3]);
                        vagas_ofertadas = Integer.parseInt(campos[4]);
                        vagas_usadas = Integer.parseInt(campos[5]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    
                    
                    
                    String cmd = "SELECT num_colonia from colvagas WHERE  num_colonia = '" + num_colonia + "' and grau_serie = '" + grau_serie + "' and turno = ? and turma = '" + turma + "'";
                    // The existence check decides whether the DELETE and the counter run; a key
                    // with no row is passed over without logging.
                    PreparedStatement stmSelect = connection.prepareStatement(cmd);
                    stmSelect.setString(1, turno);
                    ResultSet res = stmSelect.executeQuery();
                    
                    
                    
                    if (res.next()) {
                        // The same four-part key as the SELECT, with turno again the only
                        // placeholder.
                        String queryDelete = "DELETE FROM colvagas WHERE  num_colonia = '" + num_colonia + "' and grau_serie = '" + grau_serie + "' and turno = ? and turma = '" + turma + "'";
                        
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, turno);
                            
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("ColAluno excluída: {}", atualizados);
                            
                            //Fechando o statement
                            pstmt.close(); }catch (SQLException e) {
                            // Tratamento de exceção de SQL
                                logger.error("Erro durante a operação: ", e);
                                // A failed DELETE ends the run; the outer catch wraps it as
                                // IOException and the file is kept.
                                throw e;
                                }
                        }
                    stmSelect.close();
                    }
                connection.close();
                
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                throw new IOException("Erro ao acessar o banco de dados", ex);
            }}
            // Excluindo o txt do sistema
        
            
            File fileTxt = new File(FILENAME);
        // As in the other methods, the file is kept after an SQLException.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

            
            // The count goes to standard output, not to the logger.
            System.out.println(atualizados + " Registro excluído");
        
    }
    
}
