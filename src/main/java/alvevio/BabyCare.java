/*
 * Loads records from a text file into the babycare table and deletes rows listed in another file,
 * where each line holds fields separated by "},{" and is read as ISO-8859-1. salvarBabyCare parses
 * a line into the instance fields, looks up an existing id by matricula and numero, and queues
 * either an update or an insert in JDBC batches that are sent every 118 queued rows, when a key
 * repeats among pending inserts, and at end of file. deletarBabyCare looks up each listed pair and
 * deletes the matching rows. Both take connections from ConexaoPropertiesHikari and remove the
 * input file only when no failure was recorded.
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
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BabyCare implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(BabyCare.class);
    /**
     * The fields hold the values of the line being processed and are overwritten on each line, so
     * after a call they keep only the last parsed values; deletarBabyCare sets only matricula and
     * numero.
     */
    private int recnum;
    private int matricula;
    private int numero;
    private int aluno_style;        
    private String afinidade;       
    private String nome;      
    private String telefone;      
    private String identidade;        
    private String foto;
    private int nome_style;
    private String cpf;
    private String mascara; 
/**
 * Inserts or updates one row per line, matched on matricula and numero. IO and SQL errors are
 * logged, not rethrown, and keep the file.
 */
public void salvarBabyCare(String FILENAME)throws IOException{
        logger.info("Iniciando salvarBabyCare");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Updates and inserts count together toward this size, so 100 queued updates plus 18
        // queued inserts trigger a flush of both batches.
        int batchsize = 118;
        // Keys written as "matricula/numero" for inserts queued but not yet sent, so a later line
        // with the same key can force a flush before its lookup.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;      
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1));
        Connection connection = ConexaoPropertiesHikari.getConnection();
        PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM babycare WHERE matricula=? AND numero=?");
        PreparedStatement updateStmt = connection.prepareStatement("UPDATE babycare SET recnum=?, matricula=?, numero=?, aluno_style=?, afinidade=?, nome=?, telefone=?, identidade=?, foto=?, nome_style=?, cpf=?, mascara=? WHERE id=?");
        PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO babycare (recnum,matricula,numero,aluno_style,afinidade,nome,telefone,identidade,foto,nome_style,cpf,mascara) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?)");){
            falhou = false;
            while ((linha = reader.readLine()) != null){
                try{
                    // Pattern.quote makes the braces literal instead of regex syntax, and the
                    // limit of -1 keeps trailing empty fields, so a line ending in "},{" still
                    // yields an empty mascara as entry 11; fields past index 11 are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    numero = Integer.parseInt(campos[2]);
                    aluno_style = Integer.parseInt(campos[3]);
                    afinidade = campos[4];
                    nome = campos[5];
                    telefone = campos[6];
                    identidade = campos[7];
                    foto = campos[8];
                    nome_style = Integer.parseInt(campos[9]);
                    cpf = campos[10];
                    mascara = campos[11];                    
                    
                }catch (ArrayIndexOutOfBoundsException | NumberFormatException exception){
                    // Reached when a line has fewer than 12 fields or a numeric field is not an
                    // integer; fields assigned before the failure stay changed, but the line is
                    // skipped before any of them is used.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Grava os lotes pendentes quando a mesma chave aguarda inserção
                if (pendentes.contains(matricula + "/" + numero)){
                    try {
                        // Sending both batches here lets the lookup below see the row inserted for
                        // the same key earlier, so a repeated key in one batch window becomes an
                        // update instead of a second insert.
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
                    // Clearing the set and the counter starts a new batch window, so the next
                    // size-triggered flush comes after another 118 queued rows.
                    pendentes.clear();
                    count = 0;
                }

                // Verifica se a entrada já existe
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, numero);

                // An SQL error from the lookup or from binding parameters only skips this line and
                // marks the run as failed; the loop goes on with the next line.
                try{
                    res = selectStmt.executeQuery();
                    if (res.next()){
                        // Atualiza a entrada se já existir
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, matricula);
                        updateStmt.setInt(3, numero);
                        updateStmt.setInt(4, aluno_style);
                        updateStmt.setString(5, afinidade);
                        updateStmt.setString(6, nome);
                        updateStmt.setString(7, telefone);
                        updateStmt.setString(8, identidade);
                        updateStmt.setString(9, foto);
                        updateStmt.setInt(10, nome_style);
                        updateStmt.setString(11, cpf);
                        updateStmt.setString(12, mascara);                        
                        updateStmt.setInt(13, res.getInt(1)); // id existente
                        // The counter rises when the row is queued, before the batch is sent.
                        updateStmt.addBatch();
                        atualizados++;
                    }else{
                        // Insere uma nova entrada se o id não existir
                        insertStmt.setInt(1, recnum);                                             
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, numero);
                        insertStmt.setInt(4, aluno_style);
                        insertStmt.setString(5, afinidade);
                        insertStmt.setString(6, nome);
                        insertStmt.setString(7, telefone);
                        insertStmt.setString(8, identidade);
                        insertStmt.setString(9, foto);
                        insertStmt.setInt(10, nome_style);
                        insertStmt.setString(11, cpf);
                        insertStmt.setString(12, mascara);                        
                        insertStmt.addBatch();
                        // Only inserts are tracked, since an update for an existing id does not
                        // change what a later lookup for the same key finds.
                        pendentes.add(matricula + "/" + numero);
                        novos++;
                    }
                    // Example: with count at 117, this line makes it 118 and both batches are sent
                    // below.
                    count++;
                    if (count== batchsize){
                        try {
                            // The update batch runs before the insert batch, each in its own try.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged and keeps the file, and its lines are not
                            // retried. The counters already include them, so the totals count
                            // queued lines, not confirmed ones.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("BabyCare(s): {} atualizados, {} novos", atualizados, novos);                        
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Fecha o ResultSet
                    if (res != null){
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
            // Executa os últimos registros que não foram completados no lote
            if (count> 0){
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only when the insert batch succeeds; a failed update batch above does
                    // not stop the insert batch from running.
                    logger.info("BabyCare(s): {} atualizados, {} novos", atualizados, novos);
                    
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        }catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarBabyCare: ", ex);
            falhou = true;
        } finally {
            // Fecha o ResultSet
            if (res != null){
                try {
                    res.close();
                }catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deleta o arquivo
            File fileTxt = new File(FILENAME);     
            // Runs even after an error, but the input file is removed only when its rows were
            // saved. When delete returns false, nothing is logged.
            if (!falhou && fileTxt.delete()){ 
                logger.info("{} foi deletado!", fileTxt.getName()); 
            }
            linha = null;
            campos = null;
            // The totals count rows queued, so after a failed batch they can exceed what the
            // database holds.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarBabyCare");
        }
}
/**
 * Each line gives matricula in field 0 and numero in field 1, and matching rows are deleted. A
 * line that fails to parse is logged and skipped. An SQL error keeps the file.
 */
public void deletarBabyCare(String FILENAME)throws IOException{
    int atualizados = 0;
    String linha;
    String[] campos = null;  
    // Starts false, so an empty file or one with only unparseable lines is deleted.
    boolean falhou = false;
    // An IOException from opening or reading the file is not caught here; it reaches the caller
    // and skips the file deletion below.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1))) {
        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            Statement stm = connection.createStatement();
            while ((linha = reader.readLine()) != null){
                // Split uses the same separator and limit as salvarBabyCare, so the first two
                // fields sit at the same positions as matricula and numero in a save line only if
                // the delete file starts with them.
                campos = linha.split(Pattern.quote("},{"), -1);

                try{
                    // A line with fewer than two fields or a non-integer key is logged and skipped
                    // without marking the run as failed.
                    matricula = Integer.parseInt(campos[0]);
                    numero = Integer.parseInt(campos[1]);
                }catch (ArrayIndexOutOfBoundsException | NumberFormatException exception){
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                String cmd = "SELECT matricula from babycare WHERE  matricula = " + this.matricula + " AND numero = " + this.numero;

                // Executa uma consulta
                ResultSet res = stm.executeQuery(cmd);

                if (res.next()){
                    // The delete removes every row with this pair, while atualizados rises once
                    // per line, so it counts lines acted on rather than rows removed.
                    String queryDelete = "DELETE from babycare WHERE  matricula = " + this.matricula + " AND numero = " + this.numero;
                    try (PreparedStatement pstmt = connection.prepareStatement(queryDelete);) {
                        pstmt.execute();
                        atualizados++;
                        logger.info(" Matrícula:" + this.matricula + " Número:" + this.numero + " excluída");
                        pstmt.close();
                    } catch (SQLException e) {
                        // A failed delete marks the run as failed but processing continues with
                        // the next line.
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }
            }
            connection.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }
    }
    // Reached after SQL errors, which are caught above and keep the file, but not when an
    // IOException escapes.
    File fileTxt = new File(FILENAME);
    if( !falhou && fileTxt.delete() ) {
        logger.info("{} foi deletado!", fileTxt.getName());
    }
}    

    @Override
    public void close(){
        logger.info("Recursos liberados em BabyCare.");
    }
}
