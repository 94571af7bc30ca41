/*
 * Drops the tables ALUNOSWS and COLALUNO through a connection from ConexaoPropertiesHikari.
 * Progress and any error are printed to standard output instead of the logger.
 */
package alvevio;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CriarTabelas_Criar {

    
    private static final Logger logger = LoggerFactory.getLogger(CriarTabelas_Criar.class);

    public void criar() throws IOException, SQLException {

        System.out.println("criarTabelas");

        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

            System.out.println("Aguarde...");
            int res = 0;

            try (Statement statement = connection.createStatement()) {
                // If this DROP fails, the second one is skipped and the outer catch prints the
                // error.
                res = statement.executeUpdate("DROP TABLE ALUNOSWS");

                res = statement.executeUpdate("DROP TABLE COLALUNO");
            }

            connection.close();

        } catch (Exception e) {
            System.out.println("alvevio.criarTabelas.criar()" + e);

        }

    }

}
