/*
 * Imports and deletes colonia rows, keyed by num_colonia, from ISO-8859-1 text files whose fields
 * are separated by the literal },{. Both methods parse each line into the instance fields, probe
 * the table with a SELECT on one Statement, then run an UPDATE, INSERT or DELETE through a
 * PreparedStatement on the same pooled connection. A failed single write is logged and marks the
 * run as failed so the file is kept. An SQLException from the connection or a lookup is rethrown
 * as IOException and ends the method before the file step. The input file is deleted only after a
 * run with no failures.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Colonia {

    private static final Logger logger = LoggerFactory.getLogger(Colonia.class);
    /**
     * Per-line values, overwritten for each parsed line; both methods set what they use before
     * building SQL, so one instance should not run the two methods at once.
     */
    private int num_colonia;
    private String descricao;
    private int fase;
    private int ano_evento;
    private int codigo_evento;
    private String data_ini_fase1;
    private String hora_ini_fase1;
    private String data_pag_fase1;
    private String data_ini_fase2;
    private String hora_ini_fase2;
    private String data_pag_fase2;
    private String texto_com_vaga;
    private String texto_sem_vaga;
    private String texto_erro;
    
    public void salvarColonia(String FILENAME) throws IOException {
        // Upserts one colonia row per line, keyed by num_colonia. Each line needs at least 14
        // fields, and any extra fields are ignored. A line that does not parse is logged and
        // skipped.
        int atualizados = 0;
        int novos = 0;
        boolean falhou = false;
        String[] campos = null;

        // Reader, connection and Statement are all try-with-resources and are closed in reverse
        // order even when the loop throws.
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection(); 
                Statement stm = connection.createStatement();) {
            String linha;

            while ((linha = reader.readLine()) != null) {
                try {
                    // With limit -1 trailing empty fields survive, so a line of 13 separators
                    // whose last field texto_erro is empty still yields the 14 fields needed.
                    campos = linha.split(Pattern.quote("},{"), -1);
                

                
                    num_colonia = Integer.parseInt(campos[0]);
                    descricao = campos[1];
                    fase = Integer.parseInt(campos[2]);
                    ano_evento = Integer.parseInt(campos[3]);
                    codigo_evento = Integer.parseInt(campos[4]);
                    data_ini_fase1 = campos[5];
                    hora_ini_fase1 = campos[6];
                    data_pag_fase1 = campos[7];
                    data_ini_fase2 = campos[8];
                    hora_ini_fase2 = campos[9];
                    data_pag_fase2 = campos[10];
                    // The three texts are stored as read; unlike colaluno's texto, no /r/n
                    // conversion is applied.
                    texto_com_vaga = (campos[11]);
                
                    texto_sem_vaga = (campos[12]);
                
                    texto_erro = (campos[13]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                
                
                
                
                // SELECT * serves only as an existence test; no column of the result is read.
                String cmd = "SELECT * from colonia WHERE  num_colonia = '" + num_colonia + "'";
                ResultSet res = stm.executeQuery(cmd);
                

                if (res.next()) {
                    // The SET list rewrites every column, num_colonia included with the value it
                    // is matched on, so an update replaces the whole row with the line's contents.
                    String queryUpdate = "UPDATE colonia SET num_colonia=?, descricao=?, fase=?, ano_evento=?, codigo_evento=?, data_ini_fase1=?, hora_ini_fase1=?, data_pag_fase1=?, data_ini_fase2=?, hora_ini_fase2=?, data_pag_fase2=?, texto_com_vaga=?, texto_sem_vaga=?, texto_erro=? WHERE  num_colonia = '" + num_colonia + "'";

                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, num_colonia);
                        pstmt.setString(2, descricao);
                        pstmt.setInt(3, fase);
                        pstmt.setInt(4, ano_evento);
                        pstmt.setInt(5, codigo_evento);
                        pstmt.setString(6, data_ini_fase1);
                        pstmt.setString(7, hora_ini_fase1);
                        pstmt.setString(8, data_pag_fase1);
                        pstmt.setString(9, data_ini_fase2);
                        pstmt.setString(10, hora_ini_fase2);
                        pstmt.setString(11, data_pag_fase2);
                        pstmt.setString(12, texto_com_vaga);
                        pstmt.setString(13, texto_sem_vaga);
                        pstmt.setString(14, texto_erro);
                                                

                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("Colonia(s) atualizado(s): {}", atualizados);

                        // Fechando o statement
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // A failed UPDATE does not stop the loop; it only keeps the input file at
                        // the end.
                        falhou = true;
                    }
                } else {
                    // The empty ResultSet is closed before the INSERT.
                    res.close();
                    String queryInsert = "INSERT INTO colonia (num_colonia, descricao, fase, ano_evento, codigo_evento, data_ini_fase1, hora_ini_fase1, data_pag_fase1, data_ini_fase2, hora_ini_fase2, data_pag_fase2, texto_com_vaga, texto_sem_vaga, texto_erro) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, num_colonia);
                        pstmt.setString   (2, descricao);
                        pstmt.setInt(3, fase);
                        pstmt.setInt(4, ano_evento);
                        pstmt.setInt(5, codigo_evento);
                        pstmt.setString(6, data_ini_fase1);
                        pstmt.setString(7, hora_ini_fase1);
                        pstmt.setString(8, data_pag_fase1);
                        pstmt.setString(9, data_ini_fase2);
                        pstmt.setString(10, hora_ini_fase2);
                        pstmt.setString(11, data_pag_fase2);
                        pstmt.setString(12, texto_com_vaga);
                        
                        pstmt.setString(13, texto_sem_vaga);
                        pstmt.setString(14, texto_erro);
                        
                        
                        pstmt.execute();
                        novos++;
                        logger.info("Colonia(s) cadastrado(s): {}", novos);

                        // Fechando o statement
                        pstmt.close();
                        
                    } catch (SQLException e) {
                            // Tratamento de exceção de SQL
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                    }
                }
                
                
            }
            connection.close();
            
        } catch (SQLException ex) {
            logger.error("Erro: ", ex); 
            // Rethrowing makes the caller see the failure; the file step below is then never
            // reached, so the input remains for another run.
            throw new IOException(ex);
        }
        
        File fileTxt = new File(FILENAME);
        
        // Not reached after an SQLException from the connection or a lookup, and skipped after a
        // failed UPDATE or INSERT, so the file is kept.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }        
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);

    }


    public void deletarColonia(String FILENAME)  throws IOException {
        // Only the first field is used, so a line holding just "5" is enough. An empty line splits
        // to a single "" and parseInt throws NumberFormatException, so the line is logged and
        // skipped.
        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null;
        
        // The connection is opened inside the reader block, so it is closed first; the inner catch
        // handles only SQLException, and a read error propagates as it is.
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
                
                
                try  (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                
                Statement stm = connection.createStatement();
                String linha;
                
                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                    
                    
                        num_colonia = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    
                    
                    // The lookup only decides whether the delete and the counter run; a number
                    // with no row is passed over without logging.
                    String cmd = "SELECT num_colonia from colonia WHERE  num_colonia = '" + num_colonia + "'";
                    ResultSet res = stm.executeQuery(cmd);
                    
                
                   
                    if (res.next()) {                       
                        // Removes every colonia row with that number, since num_colonia is the
                        // whole key here.
                        String queryDelete = "DELETE FROM colonia WHERE  num_colonia = '" + num_colonia + "'";
                        
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("Colonia excluída: {}", atualizados);
                            
                           
                            
                            
                            //Fechando o statement
                            pstmt.close(); }catch (SQLException e) {
                            // Tratamento de exceção de SQL
                                logger.error("Erro durante a operação: ", e);
                                // A failed DELETE is logged and the loop continues, but the file
                                // is kept.
                                falhou = true;
                                }
                        }
                    }
                connection.close();
                
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Wrapped as IOException so the caller sees connection or lookup failures; the
                // file is then left in place.
                throw new IOException(ex);
                

            }}
            // Excluindo o txt do sistema
        
            
            File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

            
            // The count goes to standard output, not to the logger.
            System.out.println(atualizados + " Registro excluído");
        
    }

    
    
}
