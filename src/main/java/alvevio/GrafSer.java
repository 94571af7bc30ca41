/*
 * Loads and removes grafser rows from text files whose lines hold integer fields separated by the
 * three characters "},{". salvarGrafSer looks up each line's key (codigo_escola, ano, grau_serie)
 * with a plain query, then updates the matching rows or inserts a new one. deletarGrafSer runs the
 * same lookup and deletes the matches. Both methods parse into the shared instance fields, take
 * one connection per call from ConexaoPropertiesHikari and skip lines that fail to parse. They try
 * to delete the input file only when the whole file was read and no update, insert or delete
 * failed.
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

public class GrafSer {
    
    private static final Logger logger = LoggerFactory.getLogger(GrafSer.class);    
        
    /**
     * Values of the line being handled. Both methods write them, and they keep their last values
     * between lines and calls, so the log for a skipped line shows whatever was parsed before.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private int atualizado;

    /**
     * Upserts each line keyed by codigo_escola, ano and grau_serie. The file is read as
     * ISO-8859-1, and the method tries to delete it once processing ends, unless reading or the
     * database failed.
     */
    public void salvarGrafSer(String FILENAME) throws IOException {

        String linha;

        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        String cmd;
        boolean falhou = false;
        
        
        // The reader and the connection are both closed when the block ends. A missing file raises
        // FileNotFoundException, which is an IOException, so the catch below returns and the file
        // stays.
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection conecta = ConexaoPropertiesHikari.getConnection()) {
                Statement stm;
                stm = conecta.createStatement();
                ResultSet res;
                String queryInsert;
                String queryUpdate;
    
                while ((linha = buffer.readLine()) != null) {
                    try {
                        // The limit -1 keeps trailing empty fields: "7},{101},{3},{5},{1" gives
                        // five fields, while "7},{101},{3},{5},{" gives an empty fifth field that
                        // fails parseInt and skips the line. Fields past the fifth are ignored.
                        campos = linha.split(Pattern.quote("},{"), -1);

                        recnum = Integer.parseInt(campos[0]);

                        codigo_escola = Integer.parseInt(campos[1]);

                        ano = Integer.parseInt(campos[2]);

                        grau_serie = Integer.parseInt(campos[3]);

                        atualizado = Integer.parseInt(campos[4]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Fields parsed before the failure already hold this line's values, and
                        // the rest still hold the previous line's.
                        logger.info(exception + " Matrícula:" + codigo_escola + 
                                " Escola:" + ano + " Ano:" + grau_serie + 
                                " Atualizado:" + atualizado);
                        continue;
                    }

                    cmd = "SELECT codigo_escola from grafser WHERE  codigo_escola = " + codigo_escola + " AND ano = " + ano + " AND grau_serie = " + grau_serie;
                    // An SQLException here is not caught inside the loop, so it ends the whole run
                    // through the outer catch and the file is kept. Running the same Statement
                    // again closes its previous ResultSet.
                    res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // Every row matching the three-part key is updated, so duplicate keys in
                        // the table all receive this line's recnum and atualizado.
                        queryUpdate = "UPDATE grafser SET recnum=?, codigo_escola=?, ano=?, grau_serie=?, atualizado=? WHERE  codigo_escola = " + codigo_escola + " AND ano = " + ano + " AND grau_serie = " + grau_serie;
                        try (PreparedStatement stmt = conecta.prepareStatement(queryUpdate)) {
                            stmt.setInt(1, recnum);
                            stmt.setInt(2, codigo_escola);
                            stmt.setInt(3, ano);
                            stmt.setInt(4, grau_serie);
                            stmt.setInt(5, atualizado);

                            stmt.executeUpdate();
                            // Counts update statements that ran without error, not rows changed,
                            // and a line repeated in the file is counted each time.
                            atualizados++;
                            
                            logger.info("Média(s) atualizado(s): {}", atualizados);
                            stmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);                            
                            // The loop goes on with the next line, and the flag only stops the
                            // file from being deleted.
                            falhou = true;
                        }
                    } else {
                        res.close();
                        // Each insert runs at once, so a key appearing twice in the file is
                        // inserted the first time and found and updated the second time.
                        queryInsert = "INSERT INTO grafser (recnum,codigo_escola,ano,grau_serie,atualizado) VALUES (?,?,?,?,?)";
                        try (PreparedStatement stmt = conecta.prepareStatement(queryInsert)) {

                            stmt.setInt(1, recnum);
                            stmt.setInt(2, codigo_escola);
                            stmt.setInt(3, ano);
                            stmt.setInt(4, grau_serie);
                            stmt.setInt(5, atualizado);

                            stmt.execute();
                            novos++;
                            
                            logger.info("Média(s) cadastrado(s): {}", novos);
                            
                            stmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);                            
                            falhou = true;
                        }
                    }
                    

                }//Fecha o laço principal

                // Try-with-resources closes the connection again, and JDBC defines closing an
                // already closed connection as a no-op.
                conecta.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            } catch (IOException ex) {
                logger.error("Erro: ", ex);
                return;
        }
        
        // Not reached after a read or database error that ends the loop, and a failed update or
        // insert sets falhou, so the file is then kept. delete() returns false, with no exception,
        // if removal is impossible.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // These counts are logged even when the file was kept.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
        
    }    
    
    
    /**
     * Deletes the rows for each line's key. The fifth field is not parsed, so four-field lines are
     * accepted. An IOException from reading is not caught, so it reaches the caller and the file
     * is not deleted.
     */
    public void deletarGrafSer(String FILENAME) throws IOException {

        String linha;

        int atualizados = 0;
        String[] campos = null;
        String cmd;
        ResultSet res;
        String queryDelete;
        boolean falhou = false;


        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (Connection conecta = ConexaoPropertiesHikari.getConnection()) {
                Statement stm;
                stm = conecta.createStatement();

                while ((linha = buffer.readLine()) != null) {
                    
                        // Same splitting as in salvarGrafSer, but only the first four fields are
                        // read.
                        campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                        recnum = Integer.parseInt(campos[0]);

                        codigo_escola = Integer.parseInt(campos[1]);

                        ano = Integer.parseInt(campos[2]);

                        grau_serie = Integer.parseInt(campos[3]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // This method does not set atualizado, so the logged value is the one left
                        // by an earlier salvarGrafSer call on this instance, or 0.
                        logger.info(exception + " Matrícula:" + codigo_escola + 
                                " Escola:" + ano + " Ano:" + grau_serie + 
                                " Atualizado:" + atualizado);
                        continue;
                    }

                    cmd = "SELECT codigo_escola from grafser WHERE  codigo_escola = " + codigo_escola + " AND ano = " + ano + " AND grau_serie = " + grau_serie;
                    // As in salvarGrafSer, a failing lookup ends the loop through the catch below,
                    // which returns and keeps the file.
                    res = stm.executeQuery(cmd);
                    if (res.next()) {
                        queryDelete = "DELETE from grafser WHERE  codigo_escola = " + codigo_escola + " AND ano = " + ano + " AND grau_serie = " + grau_serie;
                        try (PreparedStatement stmt = conecta.prepareStatement(queryDelete)) {

                            stmt.execute();
                            // Counts lines whose delete ran, however many rows each one removed.
                            atualizados++;
                            logger.info(" Matrícula:" + codigo_escola
                              + " Escola:" + ano
                              + " Ano:" + grau_serie
                              + " Atualizado:" + atualizado + " excluída");
                              
                            stmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);        
                            falhou = true;
                        }
                    }
                    
                }//Fecha o laço principal

                conecta.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Returning here skips the deletion below, so the file can be processed again.
                return;
            }
        }

        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

    }

}
