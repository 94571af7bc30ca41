/*
 * Loads contract data from a semicolon-separated text file into contrato_dados and deletes listed
 * rows, keyed by ano, matricula, modelo and numero. salvarContratoDado skips the first line,
 * parses five fields per line into the instance fields, and runs a SELECT followed by an immediate
 * UPDATE or INSERT. It then passes the last parsed ano, modelo and numero to ExecutarComandoPython
 * and runs LibrePdf.Libre2Pdfs. deletarContratoDado reads "},{"-separated lines and deletes
 * matching rows one at a time, and each method deletes its input file only when no failure was
 * recorded.
 */
package alvevio;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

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

import libre2pdfs.ExecutarComandoPython;
import libre2pdfs.LibrePdf;

import org.slf4j.LoggerFactory;

public class ContratoDados {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ContratoDados.class);
    /**
     * These fields hold the values of the current line. A line that fails to parse keeps earlier
     * values, so its log entry may mix this line's and a previous line's fields.
     */
    private int ano;
    private int matricula;
    private String modelo;
    private int numero;
    private String dados;
    /**
     * Built from the last values after the read loop and kept across calls, so a failed load
     * passes whatever an earlier step or call left here.
     */
    private String comando;

    /**
     * @param FILENAME É o caminho onde está o aquivo txt () *
     */
    public void salvarContratoDado(String FILENAME) throws IOException {
        int atualizados = 0, novos = 0;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        boolean primeiralinha = true;
        // carregado becomes true only when the loop finished and all statements were closed
        // without an exception; falhou records a caught SQLException on any line.
        boolean carregado = false;
        boolean falhou = false;
        // Preparar as instruções SQL
        String selectSql = "SELECT id FROM contrato_dados WHERE ano=? AND matricula=? AND modelo=? AND numero=?";
        String updateSql = "UPDATE contrato_dados SET dados=? WHERE ano=? AND matricula=? AND modelo=? AND numero=?";
        String insertSql = "INSERT INTO contrato_dados (ano, matricula, modelo, numero, dados) VALUES (?,?,?,?,?)";
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(selectSql);
                PreparedStatement updateStmt = connection.prepareStatement(updateSql);
                PreparedStatement insertStmt = connection.prepareStatement(insertSql)) {
        
        // Processar cada linha do arquivo, ignorando a primeira (cabeçalho)
        while ((linha = reader.readLine()) != null) {
            // The first line is always dropped as a header, whatever it contains, and an empty
            // file leaves the loop at once.
            if (primeiralinha){ primeiralinha= false; }
            else {
            try {
            // The limit 5 leaves any later semicolons inside dados: "7;10;A;3;x;y" gives dados
            // "x;y", and "7;10;A;3;" gives dados "". Fewer than five parts throws
            // ArrayIndexOutOfBoundsException and the line is skipped.
            campos = linha.split(Pattern.quote(";"), 5);
            ano = Integer.parseInt(campos[0]);
            matricula = Integer.parseInt(campos[1]);
            modelo = campos[2];
            numero = Integer.parseInt(campos[3]);
            dados = campos[4];
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
               logger.info (exception + " Ano:" + ano + " Matricula:" + matricula + " Tipo:" + modelo + " Ordem:" + numero); 
               continue;
            }
                
            try {
                // Verifica se o contrato_dados já existe no banco de dados
                selectStmt.setInt(1, ano);
                selectStmt.setInt(2, matricula);
                selectStmt.setString(3, modelo);
                selectStmt.setInt(4, numero);
                
                res = selectStmt.executeQuery();
                // The UPDATE matches on all four key columns, so it changes every row with that
                // key, not only the one found.
                if (res.next()) {
                    // Se o registro existe, executa o update
                    updateStmt.setString(1, dados);
                    updateStmt.setInt(2, ano);
                    updateStmt.setInt(3, matricula);
                    updateStmt.setString(4, modelo);
                    updateStmt.setInt(5, numero);
                    // Each statement runs at once with no batching, so every counter increment
                    // follows a statement that returned without error.
                    updateStmt.executeUpdate();
                    atualizados++;
                    logger.info("ContratoDado(s) atualizado(s): {}",atualizados);
                } else {
                    // Se o registro não existe, executa o insert
                    insertStmt.setInt(1, ano);
                    insertStmt.setInt(2, matricula);
                    insertStmt.setString(3, modelo);
                    insertStmt.setInt(4, numero);
                    insertStmt.setString(5, dados);
                    insertStmt.execute();
                    novos++;
                    logger.info("ContratoDado(s) cadastrado(s): {}",novos);
                }
            } catch (SQLException e) {
                logger.error("Erro durante a operação: ", e);
                falhou = true;
            } finally {
                if (res != null) {
                    // An SQLException from closing escapes the per-line catch and ends the whole
                    // load in the outer catch, leaving carregado false.
                    res.close();
                }
            }
            }
        }
        // Uses the last values parsed; on a fresh instance where no line parsed, it is "0 null 0".
        comando = ano + " " + modelo + " " + numero; 
        connection.close();
        selectStmt.close();
        updateStmt.close();
        insertStmt.close();
        carregado = true;
    } catch (IOException | SQLException ex) {
        // IOException is caught here too, so read failures do not leave the method. They keep the
        // file and still let the Python and PDF steps run.
        logger.error("Erro: ", ex);
    }
        
        File fileTxt = new File(FILENAME);
        if (carregado && !falhou && fileTxt.delete()) { 
            logger.info("{} foi deletado!",fileTxt.getName());
        }  
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
          
        // Runs after the input file has been deleted (when loaded) and the counts logged, and runs even when
        // loading failed.
        ExecutarComandoPython executa = new ExecutarComandoPython();
        try {
            // An SQLException from this step is logged and does not stop the PDF step.
            executa.ComandoPython(comando);
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
        }
        LibrePdf pdf = new LibrePdf();
        try {
            pdf.Libre2Pdfs();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
        }
    }
    
    /**
     * @param FILENAME É o caminho onde está o aquivo txt () *
     */
    public void deletarContratoDado(String FILENAME) throws IOException {
        int excluido = 0;
        boolean falhou = false;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        // Preparar as instruções SQL
        String selectSql = "SELECT id FROM contrato_dados WHERE ano=? AND matricula=? AND modelo=? AND numero=?";
        // Same four-column key as salvarContratoDado, but these lines use "},{" as separator
        // rather than ";" and have no header line.
        String deleteSql = "DELETE FROM contrato_dados WHERE ano=? AND matricula=? AND modelo=? AND numero=?";
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(selectSql);
                PreparedStatement deleteStmt = connection.prepareStatement(deleteSql)) {
        
        // Processar cada linha do arquivo
        while ((linha = reader.readLine()) != null) {
            try {
            // Only four fields are read, and fields after the fourth are ignored.
            campos = linha.split(Pattern.quote("},{"), -1); /* aqui está sendo usado },{ como delimitador para garantir que a separação cuide dos campos em que o contéudo tem ; */ 
            ano = Integer.parseInt(campos[0]);
            matricula = Integer.parseInt(campos[1]);
            modelo = campos[2];
            numero = Integer.parseInt(campos[3]);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
               logger.info (exception + " Ano:" + ano + " Matricula:" + matricula + " Tipo:" + modelo + " Ordem:" + numero); 
               continue;
            }
                
            try {
                // Verifica se o contrato_dados já existe no banco de dados
                selectStmt.setInt(1, ano);
                selectStmt.setInt(2, matricula);
                selectStmt.setString(3, modelo);
                selectStmt.setInt(4, numero);
                res = selectStmt.executeQuery();
                // The DELETE removes every row with the key, while excluido grows by one per key
                // found.
                if (res.next()) {
                    // Executar a exclusão se o registro existir
                    deleteStmt.setInt(1, ano);
                    deleteStmt.setInt(2, matricula);
                    deleteStmt.setString(3, modelo);
                    deleteStmt.setInt(4, numero);
                    deleteStmt.execute();
                    excluido++;
                    logger.info("Ano:" + ano + " Matricula:" + matricula + " Tipo:" + modelo + " Ordem:" + numero + " excluída.");
                }
            } catch (SQLException e) {
                logger.error("Erro durante a operação: ", e);
                falhou = true;
            } finally {
                if (res != null) {
                    res.close();
                }
            }
        }
        
        connection.close();
        selectStmt.close();
        deleteStmt.close();
    } catch (SQLException ex) {
        logger.error("Erro: ", ex);
        // An SQLException from the connection, a statement or closing a result set returns here,
        // so the file is kept and the count is not printed. An IOException also leaves the method,
        // since it is not caught.
        return;
    }
        
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) { 
            logger.info("{} foi deletado!",fileTxt.getName());
        } 
        System.out.println(excluido + " Registro(s) excluido(s)");
    }   
}
