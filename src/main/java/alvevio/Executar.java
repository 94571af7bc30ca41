/*
 * Runs a single-entry batch of one prepared statement inside a manual transaction.
 */
package alvevio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

public class Executar {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Executar.class);

    public static void main(String[] args)  {

    }

    /**
     * Disables auto-commit, adds one parameterless entry to the batch, executes it and commits;
     * commit is reached only when executeBatch succeeds. SQLExceptions are logged, their error
     * code printed and rethrown; any other exception is wrapped in a SQLException.
     */
    public void executaBatch() throws SQLException {
        String sql = "";
        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.clearBatch();
                pstmt.addBatch();
                pstmt.executeBatch();
                pstmt.close();
                connection.commit();
                connection.close();
                System.out.println(
                        "SQL " + sql + " executado com sucesso.");
            } catch (SQLException e) {
                logger.error("Erro durante a operação: ", e);
                System.out.println(e.getErrorCode());
                throw e;
            } catch (Exception e) {
                logger.error("Erro durante a operação: ", e);
                throw new SQLException(e);
            }
        }
    }
}
