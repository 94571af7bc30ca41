/*
 * Reads a text file of required-document records and mirrors it into the docobrig table, one row
 * per line keyed by school code, year and document code. Each line is split on the literal "},{"
 * separator and its fields are copied into the instance fields. A lookup on the three-part key
 * then decides the statement: update or insert when saving, delete when removing. Both methods
 * share those fields, so each line overwrites what the previous line or call left there. The input
 * file is deleted at the end only when no write failed, and lines too short to parse do not block
 * that.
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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class DocumentosObrigatorios {
    
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DocumentosObrigatorios.class);
        
    /**
     * Fields hold the line being processed, in file order from the first to the fourteenth field.
     * salvarDocObrig sets all of them, but deletarDocObrig sets only the first three and leaves
     * the rest as an earlier line set them.
     */
    private String Codigo_Escola;
    private String Ano;
    private String Codigo_Documento;
    private String Descricao;
    private String Novato;
    private String Veterano;
    private String Masculino;
    private String Feminino;
    private String Grau_Serie_Inicial;
    private String Grau_Serie_Final;
    private String Idade_Inicial;
    private String Idade_Final;
    private String Situacao_Anterior;
    private String Impresso_No_Comprovate;   
    
    
    /**
     * Lines are handled one at a time in file order, each with its own lookup and write. A key
     * already present takes the update path, so a second run of the same file updates rather than
     * inserts those keys. The counters are local and start at zero on each call.
     */
    public void salvarDocObrig (String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        boolean falhou = false;
        String[] campos = null;
        
        // ISO-8859-1 maps every byte to one character, so decoding never fails on any byte
        // sequence the file holds.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;
            
            // An SQLException from the connection or the lookup ends the loop, is logged and is
            // rethrown as an IOException, so the file is kept.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // The lookup is prepared once and rebound for every line. Only whether it returns
                // a row matters; the id column itself is never read.
                String cmd = "SELECT id from docobrig WHERE  codigo_escola = ? and ano = ? and Codigo_Documento = ?";
                PreparedStatement stm = connection.prepareStatement(cmd);
                
                while ((linha = reader.readLine()) != null) {
                    // The separator is quoted so the braces and comma match literally. The -1
                    // limit keeps trailing empty fields, so "1},{2024},{" yields three fields, the
                    // last one empty, instead of two.
                    campos = linha.split(Pattern.quote("},{"),-1);
                    
                    // A line needs at least 14 fields, and any past the fourteenth are ignored. A
                    // shorter line is logged and skipped; it does not keep the file.
                    try {
                        Codigo_Escola = campos[0];
                        Ano = campos[1];
                        Codigo_Documento = campos[2];
                        Descricao = campos[3];
                        Novato = campos[4];
                        Veterano = campos[5];
                        Masculino = campos[6];
                        Feminino = campos[7];
                        Grau_Serie_Inicial = campos[8];
                        Grau_Serie_Final = campos[9];
                        Idade_Inicial = campos[10];
                        Idade_Final = campos[11];
                        Situacao_Anterior = campos[12];
                        Impresso_No_Comprovate = campos[13];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                         
                    // Only the three key fields go into the lookup, so the descriptive fields
                    // never affect whether a line updates or inserts.
                    stm.setString(1, Codigo_Escola);
                    stm.setString(2, Ano);
                    stm.setString(3, Codigo_Documento);
                        
                    ResultSet res = stm.executeQuery();

                    // Any match leads to an UPDATE with the same three-part WHERE clause. If
                    // several rows share the key, every one of them receives the new values.
                    if (res.next()) {
                        String queryUpdate = "UPDATE docobrig SET "
                                + "descricao=?, novato=?, veterano=?, masculino=?, feminino=?, grau_serie_inicial=?, grau_serie_final=?, idade_inicial=?, idade_final=?, situacao_anterior=?, impresso_no_comprovante=? "
                                + "WHERE  codigo_escola = ? and ano = ? and Codigo_Documento = ?";
                                
                        try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                            pstmt.setString(1, Descricao);
                            pstmt.setString(2, Novato);
                            pstmt.setString(3, Veterano);
                            pstmt.setString(4, Masculino);
                            pstmt.setString(5, Feminino);
                            pstmt.setString(6, Grau_Serie_Inicial);
                            pstmt.setString(7, Grau_Serie_Final);
                            pstmt.setString(8, Idade_Inicial);
                            pstmt.setString(9, Idade_Final);
                            pstmt.setString(10, Situacao_Anterior);
                            pstmt.setString(11, Impresso_No_Comprovate);
                            pstmt.setString(12, Codigo_Escola);
                            pstmt.setString(13, Ano);
                            pstmt.setString(14, Codigo_Documento);
                            

                            pstmt.executeUpdate();
                            // A failed update is logged, the line is skipped and the file kept.
                            // The counter counts only updates that did not throw, even if they
                            // matched no row.
                            atualizados++;
                            logger.info("DocObrig(s) atualizada(s):"+ atualizados + "\r");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    } else {            
                        // The ResultSet is closed here before the insert. On the update path it
                        // stays open until the next executeQuery on stm, which closes a
                        // statement's previous ResultSet under JDBC.
                        res.close();
                        String queryInsert = "INSERT INTO docobrig (codigo_escola, ano, codigo_documento, descricao, novato, veterano, masculino, feminino, grau_serie_inicial, grau_serie_final, idade_inicial, idade_final, situacao_anterior, impresso_no_comprovante) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            
                            // Here the key comes first and the eleven descriptive fields follow.
                            // The UPDATE above binds the descriptive fields first and the key in
                            // positions 12 to 14, so the two parameter orders must not be swapped.
                            pstmt.setString(1, Codigo_Escola);
                            pstmt.setString(2, Ano);
                            pstmt.setString(3, Codigo_Documento);
                            pstmt.setString(4, Descricao);
                            pstmt.setString(5, Novato);
                            pstmt.setString(6, Veterano);
                            pstmt.setString(7, Masculino);
                            pstmt.setString(8, Feminino);
                            pstmt.setString(9, Grau_Serie_Inicial);
                            pstmt.setString(10, Grau_Serie_Final);
                            pstmt.setString(11, Idade_Inicial);
                            pstmt.setString(12, Idade_Final);
                            pstmt.setString(13, Situacao_Anterior);
                            pstmt.setString(14, Impresso_No_Comprovate);

                            // novos counts only inserts that returned without an exception. A
                            // constraint violation lands in the catch below, leaves novos
                            // unchanged and keeps the file.
                            pstmt.execute();
                            novos++;
                            logger.info("DocObrig(s) cadastrado(s):"+ novos + "\r");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                throw new IOException(ex);
            }
        }
        // The input file is kept when a line could not be stored, so it can be read again. This
        // point is reached only if reading, splitting and the lookup did not throw.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!",fileTxt.getName());
        }
        // These totals are logged only when the method completes. When an SQL failure is rethrown
        // above, neither the file deletion nor these lines run.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }
    
 
    /**
     * Deletes the docobrig rows whose school code, year and document code match the first three
     * fields of each line. Fields after the third are never read, so lines in the save format are
     * accepted too. A line with fewer than three fields is logged and skipped without keeping the
     * file.
     */
    public void deletarDocObrig (String FILENAME) throws IOException {
        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null; 
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;
            
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String cmd = "SELECT id from docobrig WHERE  codigo_escola = ? and ano = ? and Codigo_Documento = ?";
                PreparedStatement stm = connection.prepareStatement(cmd);
                
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"),-1);
                    
                    try {
                        Codigo_Escola = campos[0];
                        Ano = campos[1];
                        Codigo_Documento = campos[2];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                                                
                    stm.setString(1, Codigo_Escola);
                    stm.setString(2, Ano);
                    stm.setString(3, Codigo_Documento);
                    System.out.println(cmd);

                        
                    ResultSet res = stm.executeQuery();
                    System.out.println("Entrou:" + res);
                    
                    // The existence check only gates the DELETE, which then removes every row with
                    // that key. atualizados therefore counts lines that found a match, not rows
                    // removed.
                    if (res.next()) {
                        String queryDelete = "DELETE from docobrig WHERE  codigo_escola = ? and ano = ? and Codigo_Documento = ?"; 
                        System.out.println(queryDelete);
                                
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, Codigo_Escola);
                            pstmt.setString(2, Ano);
                            pstmt.setString(3, Codigo_Documento);
                            System.out.println(pstmt);
                            pstmt.execute();
                            atualizados++;
                            System.out.println("DocObrig excluída:"+ atualizados + "\r");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }      
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                throw new IOException(ex);
            }
        }
        // A line whose key was not found does not count as a failure; only a DELETE that threw
        // keeps the file.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!",fileTxt.getName());
        }
        System.out.println( atualizados + " Registro excluído");
    }
    
}
