/*
 * Converts a MySQL-style database and its tables to utf8mb4 with utf8mb4_general_ci collation. It
 * reads the database name from alvevio.properties, changes the database default, then lists the
 * tables in that schema with a different collation and converts each one. Each step catches its
 * own SQL errors, so a failed step is printed and the next one still runs.
 */
package util;

import alvevio.ConexaoPropertiesHikari;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ChangeCollation {

    public void AlterarCollation() {
        String db = null;

        // The connection is opened before the file is read; the early return below still closes it
        // through try-with-resources.
        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            Properties prop = new Properties();
            try (InputStream input = new FileInputStream("alvevio.properties")) {
                prop.load(input);
                // A missing key leaves db null, and string concatenation writes that as null into
                // both SQL statements.
                db = prop.getProperty("db");
            } catch (IOException ex) {
                System.err.println("Erro ao carregar arquivo de propriedades: " + ex.getMessage());
                return;  // Retorna antes de tentar usar 'db', caso a leitura do arquivo falhe
            }

            // Alterar a collation do banco de dados
            String alterDatabase = "ALTER DATABASE " + db + " CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci";
            // Changing the database default affects only tables created afterwards; the loop below
            // converts the existing ones.
            try (Statement statement = connection.createStatement()) {
                System.out.println(alterDatabase);
                statement.executeUpdate(alterDatabase);
                System.out.println("Collation do banco de dados alterada.");
            } catch (SQLException e) {
                System.err.println("Erro ao alterar collation do banco de dados: " + e.getMessage());
            }

            // Query para listar todas as tabelas que não têm a collation desejada
            String query = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '" + db + "' AND TABLE_COLLATION != 'utf8mb4_general_ci'";
            // The result set stays open while each ALTER TABLE runs on a separate Statement of the
            // same connection.
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(query)) {

                while (resultSet.next()) {
                    String tableName = resultSet.getString("TABLE_NAME");
                    String alterTable = "ALTER TABLE " + tableName + " CONVERT TO CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci";
                    // A failure on one table is printed and the loop continues with the next
                    // table.
                    try (Statement statement1 = connection.createStatement()) {
                        statement1.executeUpdate(alterTable);
                        System.out.println("Collation da tabela " + tableName + " alterada.");
                    } catch (SQLException e) {
                        System.err.println("Erro ao alterar collation da tabela " + tableName + ": " + e.getMessage());
                    }
                }
            } catch (SQLException e) {
                System.err.println("Erro ao executar consulta para listar tabelas: " + e.getMessage());
            }

        } catch (SQLException e) {
            System.err.println("Erro ao executar o SQL: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
