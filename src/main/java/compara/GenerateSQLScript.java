package compara;

import alvevio.ConexaoPropertiesHikari;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one line per table, "name|script", to web<versao>.txt. This is the format
 * CompareTableStructure.loadTableStructuresFromFile reads.
 */
public class GenerateSQLScript {

    private static final Logger logger = LoggerFactory.getLogger(GenerateSQLScript.class);

    public static void main(String[] args) {
        try {
            GenerateSQLScript criarScript = new GenerateSQLScript();
            criarScript.generateSQLScript();
        } catch (SQLException e) {
            logger.error("Erro ao processar generateSQLScript: {}", e);
        }
    }

    /**
     * Gera scripts SQL de criação das tabelas e índices do banco de dados e os salva em arquivo.
     *
     * @throws SQLException se ocorrer um erro ao acessar o banco de dados.
     */
    public void generateSQLScript() throws SQLException {
        // Fills createTableScripts per table first, then appends indexes and writes each table in
        // a second pass.
        logger.info("Iniciando generateSQLScript");
        String versaoAtual = null;
        String dbname = null;
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {

            // Carrega o arquivo de propriedades
            prop.load(input);

            // Obtém o valor da propriedade 'db'
            dbname = prop.getProperty("db");
        } catch (FileNotFoundException ex) {
            java.util.logging.Logger.getLogger(GenerateSQLScript.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(GenerateSQLScript.class.getName()).log(Level.SEVERE, null, ex);
        }
        try (Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement stmtSelect = connection.prepareStatement("SELECT versao FROM computex WHERE 1");) {
            DatabaseMetaData metaData = connection.getMetaData();
            Map<String, StringBuilder> createTableScripts = new HashMap<>();

            // Obtém a versão atual das tabelas
            try (ResultSet res = stmtSelect.executeQuery()) {
                if (res.next()) {
                    versaoAtual = res.getString(1);
                }
            }

            // If computex returns no row, versaoAtual is null and the name becomes "webnull.txt".
            String FILENAME = "web" + versaoAtual + ".txt";
            // Remove o arquivo anterior, se existir
            File fileTxt = new File(FILENAME);

            // Needed because saveTableToFile appends. Without the delete, a rerun would repeat
            // every table's line. delete returns false when the file does not exist.
            if (fileTxt.delete()) {
            }

            // Obtém todas as tabelas do banco de dados
            ResultSet tables = metaData.getTables(dbname, null, "%", new String[]{"TABLE"});

            // Itera sobre cada tabela no banco de dados
            while (tables.next()) {
                String tableName = tables.getString("TABLE_NAME");
                StringBuilder createTableScript = new StringBuilder();
                // No line breaks are added, so each table's script stays on a single line of the
                // output file.
                createTableScript.append("CREATE TABLE ").append(tableName).append(" (");

                try (Statement stmt = connection.createStatement(); ResultSet columns = stmt.executeQuery("SHOW COLUMNS FROM " + tableName);) {

                    // Itera sobre as colunas da tabela atual
                    while (columns.next()) {
                        String columnName = columns.getString("Field");
                        String columnType = columns.getString("Type");
                        String isNullable = columns.getString("Null");
                        String defaultValue = columns.getString("Default");

                        createTableScript.append("  ").append(columnName).append(" ");
                        if (columnType.startsWith("varchar") || columnType.startsWith("char")) {
                            String size = columnType.replaceAll("[^0-9]", "");
                            createTableScript.append(columnType).append("(").append(size).append(")");
                        } else {
                            createTableScript.append(columnType);
                        }

                        if ("NO".equals(isNullable)) {
                            createTableScript.append(" NOT NULL");
                        }
                        // Adiciona DEFAULT se houver um valor padrão
                        if (defaultValue != null) {
                            createTableScript.append(" DEFAULT '").append(defaultValue).append("'");
                        }
                        // The comma after the last column is removed below before " );" is
                        // appended.
                        createTableScript.append(",");
                    }
                    createTableScript.setLength(createTableScript.length() - 1);

                    createTableScript.append(" );");

                    // Armazena o script de criação da tabela
                    createTableScripts.put(tableName, createTableScript);

                } catch (SQLException e) {
                    // The table is not written, so a later comparison reports it as not found in
                    // the stored version.
                    System.err.println("Erro ao obter colunas para a tabela " + tableName + ": " + e.getMessage());
                }
            }
            tables.close();

            // Obtém informações sobre índices
            for (String tableName : createTableScripts.keySet()) {
                StringBuilder createTableScript = createTableScripts.get(tableName);

                // Metadados sobre índices para a tabela
                ResultSet indexes = metaData.getIndexInfo(dbname, null, tableName, false, false);

                // Adiciona índices ao script de criação
                while (indexes.next()) {
                    String indexName = indexes.getString("INDEX_NAME");
                    String columnName = indexes.getString("COLUMN_NAME");
                    // In JDBC, NON_UNIQUE false means the index is unique.
                    boolean isUnique = !indexes.getBoolean("NON_UNIQUE");

                    if (!indexName.equals("PRIMARY")) { // Ignora índices primários
                        String indexType = isUnique ? "UNIQUE" : ""; // Definir se o índice é único

                        createTableScript.append("CREATE ") // Adiciona 'CREATE'
                                .append(indexType).append(" INDEX ").append(indexName).append(" ON ").append(tableName).append(" (").append(columnName).append(");");
                    }
                }
                indexes.close();

                // Salva o script da tabela no arquivo da versão
                saveTableToFile(tableName, createTableScript.toString(), versaoAtual);
            }

        } catch (SQLException ex) {
            System.err.println(ex);
            throw ex;
        }

    }

    /**
     * Salva o script de criação de uma tabela em um arquivo.
     *
     * @param tableName o nome da tabela.
     * @param estrutura o script de criação da tabela.
     * @param versao a versão do script a ser salva.
     */
    private static void saveTableToFile(String tableName, String estrutura, String versao) {
        // Must build the same name as FILENAME in generateSQLScript, so the earlier delete clears
        // the file being appended to.
        String fileName = "web" + versao + ".txt";

        // The file is reopened in append mode for each table, so every table adds one line.
        try (PrintWriter writer = new PrintWriter(new FileWriter(fileName, true))) { // Modo append
            writer.println(tableName + "|" + estrutura);

        } catch (IOException e) {
            System.err.println("Erro ao salvar a tabela " + tableName + ": " + e.getMessage());
        }
    }
}
