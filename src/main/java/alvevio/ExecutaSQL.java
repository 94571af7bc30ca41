/*
 * Command-line entry point that runs a fixed SQL script file through ConexaoProperties.executaFile
 * while a pooled connection is held open, then prints Fim.
 */
package alvevio;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

public class ExecutaSQL {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ExecutaSQL.class);

    public static void main(String[] args) throws SQLException, IOException {

        try (Connection connection = ConexaoPropertiesHikari.getConnection())
         {

            ConexaoProperties.executaFile("C:\\SIETEX\\tabelas_comunicados.sql");
            connection.close();
            System.out.println("Fim");
        }
    }
}
