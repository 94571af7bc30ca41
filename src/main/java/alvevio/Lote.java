/*
 * Runs SQL read line by line from a UTF-8 file through a ConexaoPropertiesHikari connection. Each
 * line is executed as a query until one returns at least one row; from then on every remaining
 * line is prepared and executed as a one-command batch. Any SQLException ends the run and is
 * rethrown wrapped in an IOException.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.LoggerFactory;

public class Lote{
    
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Lote.class);

    
    public void salvarLote(String FILENAME) throws IOException {
        
        int atualizados = 0;
        int novos = 0;
        String queryInsert = null;       
        

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.UTF_8))) {
            String linha;
          
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                while ((linha = reader.readLine()) != null) {

                try (Statement st = connection.createStatement(); ResultSet res = st.executeQuery(linha)) {
                
                    if (res.next()) {                       
                        // This inner loop reads from the same reader, so it consumes the rest of
                        // the file and the outer loop ends right after it.
                        while ((linha = reader.readLine()) !=null){
                                    try(PreparedStatement stm = connection.prepareStatement(linha)){
                                        stm.addBatch();
                                        // result holds one update count per batched command, so
                                        // with a single addBatch it has one element.
                                        int [] result = stm.executeBatch();
                                        System.out.println("The number of rows inserted: " + result.length);
                                    } 
                        }                        
                    }
                }
                }
                connection.close();
            } catch (SQLException e) {
                throw new IOException("Erro ao salvar lote", e);
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
        }   

    }
}
