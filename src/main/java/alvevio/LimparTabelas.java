/*
 * Reads a file of table names separated by "},{" and either empties each named table with TRUNCATE
 * (apagar) or removes it with DROP (excluir), then deletes the file. Four short names are mapped
 * to full table names; every other name is used as written. A failing statement is logged and the
 * next name is tried, and the file is deleted whether or not the statements succeeded.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimparTabelas {
    private final static Logger logger = LoggerFactory.getLogger(LimparTabelas.class);
 
    public void apagar(String FILENAME) throws IOException {

        int res=0;
        String sTable=" ";
        String[] campos = null;
        
        // A missing or unreadable file throws IOException to the caller before any connection is
        // opened, and the file is then not deleted.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String linha;//reading lines until the end of the file
                while ((linha = reader.readLine()) != null) {
                    // Limit -1 keeps trailing empty fields, so "alunos},{turmas},{" gives alunos,
                    // turmas and an empty name.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    for (int i = 0; i < campos.length; i++) {
                        sTable = campos[i];

                        // An empty name ends only the current line: in "a},{},{b" table a is
                        // processed and b is not, and an empty line processes nothing.
                        if (sTable.isEmpty()) {
                            break;
                        }
                        // Maps abbreviated names to the table names; for example both "ocorrtext"
                        // and "ocorr_text" become ocorr_texto_padrao.
                        switch (sTable) {
                            case "funcionari":
                                sTable="funcionarios";                            
                                break;
                            case "ocorr_text": case "ocorrtext":
                                sTable="ocorr_texto_padrao";                               
                                break;                        
                            case "comunicado":   
                                sTable="comunicados_definicao";                               
                                break;    
                            case "inscrnet":   
                                sTable="inscricoes";                               
                                break;    
                            default:
                                break;
                        }
                        
                        // Each name gets its own Statement and its own catch, so one failure does
                        // not stop the following names.
                        try (Statement stm = connection.createStatement()) {
                            // With alwaysQuote false, a simple name such as funcionarios is sent
                            // unquoted; other names are quoted by the driver's enquoteIdentifier
                            // rules.
                            stm.executeUpdate("TRUNCATE TABLE " + stm.enquoteIdentifier(sTable, false));
                            // The printed name is the one read from the file, before mapping.
                            System.out.println(campos[i] + " apagado");
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                        }                      
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A connection error goes to standard error, not the logger, and the file is still
                // deleted below.
                System.err.println(ex);
            }

        }
        File fileTxt = new File(FILENAME);
        // Deletion does not depend on whether any TRUNCATE succeeded.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }     
    }
    
    /**
     * Same parsing, name mapping and error handling as apagar, but each table is removed with DROP
     * TABLE instead of being emptied.
     */
    public void excluir(String FILENAME) throws IOException {
    
        int res=0;
        String sTable=" ";
        String[] campos = null;
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String linha;//reading lines until the end of the file
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    for (int i = 0; i < campos.length; i++) {
                        sTable = campos[i];

                        if (sTable.isEmpty()) {
                            break;
                        }
                        switch (sTable) {
                            case "funcionari":
                                sTable="funcionarios";                            
                                break;
                            case "ocorr_text": case "ocorrtext":
                                sTable="ocorr_texto_padrao";                               
                                break;                        
                            case "comunicado":   
                                sTable="comunicados_definicao";                               
                                break;    
                            case "inscrnet":   
                                sTable="inscricoes";                               
                                break;    
                            default:
                                break;
                        }
                        
                        try (Statement stm = connection.createStatement()) {
                            stm.executeUpdate("DROP TABLE " + stm.enquoteIdentifier(sTable, false));
                            System.out.println(campos[i] + " excluído");
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                        }                      
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                System.err.println(ex);
            }

        }
        File fileTxt = new File(FILENAME);
        // As in apagar, the file is deleted whether or not any DROP succeeded.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }     
    }
    
    
}
