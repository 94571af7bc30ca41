/*
 * Executes one SQL string as a PreparedStatement on its own pooled connection, with no parameters
 * bound. Any SQLException is printed to standard error and rethrown to the caller; the connection
 * closes either way.
 */
package alvevio;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

public class ExecutaQuery {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ExecutaQuery.class);

    public void executarComando(String query) throws IOException, SQLException {
        
        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            
            try (PreparedStatement pstmt = connection.prepareStatement(query)) {
                pstmt.execute();
                pstmt.close();
            } catch (SQLException e) {
                System.err.println(e);
                throw e;
            }
            connection.close();
        }
    }
}
