/*
 * Loads lines of a text file, each holding fields separated by "},{", into the cidaluno table, or
 * removes the rows those lines name. Each line is split, and its parts are parsed into the
 * instance fields. The pair matricula and codigo_cid is then looked up with a prepared SELECT.
 * salvarCidAluno updates the row it finds or inserts a new one, while deletarCidAluno deletes the
 * rows it finds and skips the rest. Both methods read the file as ISO-8859-1, and they delete it
 * afterward only when no SQL error was recorded.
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

public class CidAluno {
    
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CidAluno.class); // criando um objeto logger
    
    /**
     * These ten fields mirror the parts of one file line in file order. Each parsed line
     * overwrites them, and the SQL steps that follow read them, so the instance holds only the
     * most recently parsed line.
     */
    private int recnum;
    private int matricula;
    private String codigo_cid;
    private String observacoes;
    private int lotacao_ano;
    private int lotacao_escola;
    private int lotacao_serie;
    private String lotacao_turno;
    private int lotacao_turma;
    private int lotacao_seq;
    
    /**
     * Reads FILENAME line by line and upserts each well-formed line. A failed update or insert is
     * logged and sets falhou, but the loop goes on, so later lines are still written. Opening the
     * file, getting the connection, preparing the lookup or running it can end the whole load
     * early.
     */
    public void salvarCidAluno(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        boolean falhou = false;

        String[] campos = null;
        // The try-with-resources closes the reader, the connection and the lookup statement in
        // reverse order on every exit path, including the early returns below.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                                Connection connection = ConexaoPropertiesHikari.getConnection();
                                PreparedStatement selectStmt = connection.prepareStatement("SELECT matricula from cidaluno WHERE  matricula=? AND codigo_cid=?");) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                 
                try {
                    // Pattern.quote makes the braces and the comma literal instead of regex
                    // syntax. The limit of -1 keeps trailing empty parts, so "12},{345},{F84},{"
                    // yields four parts with the last one empty, rather than three.
                    campos = linha.split(Pattern.quote("},{"), -1); 
                            
                    // Fewer than ten parts throws ArrayIndexOutOfBoundsException, and a
                    // non-numeric part in a numeric slot throws NumberFormatException. Either one
                    // skips the line, but any fields assigned before the failure keep their new
                    // values.
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_cid = campos[2];
                    observacoes = campos[3];
                    lotacao_ano = Integer.parseInt(campos[4]);
                    lotacao_escola = Integer.parseInt(campos[5]);
                    lotacao_serie = Integer.parseInt(campos[6]);
                    lotacao_turno = campos[7];
                    lotacao_turma = Integer.parseInt(campos[8]);
                    lotacao_seq = Integer.parseInt(campos[9]);
                                                
                }catch (ArrayIndexOutOfBoundsException | NumberFormatException exception){            
                    // The logged matricula is whatever the field holds. It is this line's value
                    // only if campos[1] parsed; otherwise it is the previous line's value, or 0
                    // before any line parsed.
                    logger.info(exception+" Matrícula:"+matricula);
                    continue;
                }       
                                
                // Any existing row with this matricula and codigo_cid pair sends the line to the
                // update branch; otherwise the line is inserted.
                selectStmt.setInt(1, matricula);
                selectStmt.setString(2, codigo_cid);
                ResultSet res = selectStmt.executeQuery();

                if (res.next()){
                    // atualiza o banco
                    String queryUpdate = "UPDATE cidaluno SET recnum=?, observacoes=?, lotacao_ano=?, lotacao_escola=?, "
                            + "lotacao_serie=?, lotacao_turno=?, lotacao_turma=?, lotacao_seq=? WHERE  matricula=?"
                            + " AND codigo_cid=?";
                    
                    // The update matches on the same pair, so every row sharing that pair receives
                    // this line's values.
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {                        
                        pstmt.setInt(1, recnum);
                        pstmt.setString(2, observacoes);
                        pstmt.setInt(3, lotacao_ano);
                        pstmt.setInt(4, lotacao_escola);
                        pstmt.setInt(5, lotacao_serie);                      
                        pstmt.setString(6, lotacao_turno);
                        pstmt.setInt(7, lotacao_turma);
                        pstmt.setInt(8, lotacao_seq);                        
                        pstmt.setInt(9, matricula);
                        pstmt.setString(10, codigo_cid);

                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("CidAluno(s) atualizado(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                    
                }else {
                    res.close();
                    // insere no banco
                    String queryInsert = "INSERT INTO cidaluno (recnum,matricula,codigo_cid,"
                            + " observacoes, lotacao_ano, lotacao_escola, lotacao_serie, "
                            + "lotacao_turno, lotacao_turma, lotacao_seq ) VALUES (?,?,?,?,?,?,?,?,?,?)";
                    
                    // Reached when the lookup finds no row for the pair. All ten columns are bound
                    // here in file order, so recnum comes first and matricula second, unlike the
                    // update, where matricula and codigo_cid are bound last as the key.
                    try (    PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                     
                        pstmt.setInt(1,recnum); 
                        pstmt.setInt(2,matricula); 
                        pstmt.setString(3, codigo_cid); 
                        pstmt.setString(4, observacoes); 
                        pstmt.setInt(5, lotacao_ano); 
                        pstmt.setInt(6, lotacao_escola); 
                        pstmt.setInt(7, lotacao_serie); 
                        pstmt.setString(8, lotacao_turno);
                        pstmt.setInt(9, lotacao_turma); 
                        pstmt.setInt(10, lotacao_seq);

                        pstmt.execute();
                        novos++;
                        logger.info("CidAluno(s) cadastrado(s): {}", novos);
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
            return;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }

        // Both catches return, so the input file is deleted only when the load completed without a
        // SQL or I/O error and no row failed. Its name is logged only if the deletion succeeded.
        File fileTxt = new File(FILENAME);

        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
                
        // Reached only after a full pass. The counts are of successful statements, not of lines
        // read, so skipped or failed lines appear in neither.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    } 
    
    /**
     * Needs only the first three parts of each line. campos[0] is still parsed, so a non-numeric
     * first part skips the line, even though recnum plays no part in the delete.
     */
    public void deletarCidAluno(String FILENAME) throws IOException {
        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null;
        // This try has no catch of its own. An IOException from opening or reading the file
        // therefore leaves through the throws clause, and the file is kept.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
           try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Prepared once and reused for every line with new parameters.
                PreparedStatement selectStmt = connection.prepareStatement("SELECT matricula from cidaluno WHERE  matricula=? AND codigo_cid=?");
                String linha;
                while ((linha = reader.readLine()) != null) {                  
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);

                        recnum = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        codigo_cid = campos[2];
                    }catch (ArrayIndexOutOfBoundsException | NumberFormatException exception){
                        logger.info(exception+" Matrícula:"+matricula);
                        continue;
                    }
                                                    
                    selectStmt.setInt(1, matricula);
                    selectStmt.setString(2, codigo_cid);
                    ResultSet res = selectStmt.executeQuery();

                    // A line whose pair has no row is skipped silently and is not counted.
                    if (res.next()){
                        // exclui do banco
                        String queryDelete = "DELETE from cidaluno WHERE  matricula=? AND codigo_cid=?";

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {  
                            pstmt.setInt(1, matricula);
                            pstmt.setString(2, codigo_cid);
                            pstmt.execute();
                            // atualizados counts successful deletes here. It is never logged as a
                            // total at the end, unlike in salvarCidAluno.
                            atualizados++;
                            logger.info(" CidAluno:" + matricula + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                    }
                }
                connection.close();
            }catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            }
        }

        // A SQL error returns above and a failed delete keeps the file too.
        File fileTxt = new File(FILENAME);

        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
        
}
