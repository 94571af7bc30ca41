package compara;

import alvevio.ConexaoPropertiesHikari;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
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
 * Rebuilds each table's CREATE script from the live database and compares it with the copy stored
 * in web<versao>.txt by GenerateSQLScript. Differences go to compareweb.txt.
 */
public class CompareTableStructure {

    private static final Logger logger = LoggerFactory.getLogger(CompareTableStructure.class);

    public static void main(String[] args) {
        try {
            CompareTableStructure compareTableStructure = new CompareTableStructure();
            compareTableStructure.compareTableStructure();
        } catch (SQLException | IOException e) {
            logger.error("Erro ao processar compareTableStructure: {}", e);
        }
    }

    /**
     * If alvevio.properties cannot be read, dbname stays null. A null catalog in getTables does
     * not narrow the search.
     */
    public void compareTableStructure() throws SQLException, IOException {
        logger.info("Iniciando compareTableStructure");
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
        try (
            Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement stmtSelect = connection.prepareStatement("SELECT versao FROM computex WHERE 1");) {

            // Obtém a versão atual das tabelas no banco de dados
            try (
                ResultSet res = stmtSelect.executeQuery()) {
                // Only the first row's versao is used.
                if (res.next()) {
                    versaoAtual = res.getString(1);
                }
            }

            // Stops before any file is read or written when no version is stored.
            if (versaoAtual == null || versaoAtual.isEmpty()) {
                throw new SQLException("Versão não encontrada no banco de dados."); // Lançar exceção se a versão não for encontrada
            }

            // For example, versao "12" reads web12.txt.
            String fileName = "web" + versaoAtual + ".txt";

            logger.info("Lendo o arquivo: {}", fileName);
            Map<String, String> storedTableStructures = loadTableStructuresFromFile(fileName);

            // Caminho do arquivo para armazenar os resultados da comparação
            File outputFile = new File("compara" + "web" + ".txt");

            // Usar BufferedWriter para otimizar a escrita no arquivo
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {

                DatabaseMetaData metaData = connection.getMetaData();
                Map<String, StringBuilder> currentTableStructures = new HashMap<>();

                // Obtém todas as tabelas do banco de dados
                try (ResultSet tables = metaData.getTables(dbname, null, "%", new String[]{"TABLE"})) {

                // Itera sobre cada tabela no banco de dados
                while (tables.next()) {
                    String tableName = tables.getString("TABLE_NAME");
                    StringBuilder tableStructure = new StringBuilder();
                    // The "\n" and indentation here differ from GenerateSQLScript's text. Both
                    // sides have whitespace collapsed before comparing, so they still match.
                    tableStructure.append("CREATE TABLE ").append(tableName).append(" (\n");

                    // Usando try-with-resources para garantir que o Statement seja fechado automaticamente
                    try (
                        Statement stmt = connection.createStatement(); ResultSet columns = stmt.executeQuery("SHOW COLUMNS FROM " + tableName);) {

                        // Itera sobre as colunas da tabela atual
                        while (columns.next()) {
                            String columnName = columns.getString("Field");
                            String columnType = columns.getString("Type");
                            String isNullable = columns.getString("Null");
                            String defaultValue = columns.getString("Default");

                            tableStructure.append("  ").append(columnName).append(" ");

                            if (columnType.startsWith("varchar") || columnType.startsWith("char")) {
                                // Extrai os dígitos do tipo para o tamanho
                                String size = columnType.replaceAll("[^0-9]", "");
                                tableStructure.append(columnType).append("(").append(size).append(")");
                            } else if (columnType.startsWith("int") || columnType.startsWith("bigint") || columnType.startsWith("smallint") || columnType.startsWith("tinyint")) {
                                tableStructure.append(columnType); // Tipos inteiros
                            } else {
                                tableStructure.append(columnType); // Mantendo outros tipos de forma genérica
                            }

                            // Adiciona NOT NULL quando necessário
                            if ("NO".equals(isNullable)) {
                                tableStructure.append(" NOT NULL");
                            }

                            // Adiciona DEFAULT se houver um valor padrão
                            if (defaultValue != null) {
                                tableStructure.append(" DEFAULT '").append(defaultValue).append("'");
                            }

                            // After collapsing, ",\n  " becomes ", ", the same as the generator's
                            // ",  ".
                            tableStructure.append(",\n"); // Adiciona vírgula após cada coluna
                        }

                        // Remove a última vírgula antes de adicionar o ')'
                        tableStructure.setLength(tableStructure.length() - 2);
                        tableStructure.append(" );");

                        // Obter informações de índices
                        try (ResultSet indexes = metaData.getIndexInfo(dbname, null, tableName, false, false)) {
                        while (indexes.next()) {
                            String indexName = indexes.getString("INDEX_NAME");
                            String columnName = indexes.getString("COLUMN_NAME");
                            // In JDBC, NON_UNIQUE false means the index is unique.
                            boolean isUnique = !indexes.getBoolean("NON_UNIQUE");

                            // getIndexInfo returns one row per indexed column, so a multi-column
                            // index yields one CREATE INDEX per column, as in the generator. A
                            // non-unique index gives "CREATE  INDEX" with two spaces, which the
                            // collapse reduces to one.
                            if (!indexName.equals("PRIMARY")) { // Ignora índices primários
                                String indexType = isUnique ? "UNIQUE" : ""; // Definir se o índice é único
                                tableStructure.append("CREATE ") // Adiciona 'CREATE'
                                        .append(indexType).append(" INDEX ").append(indexName).append(" ON ").append(tableName).append(" (").append(columnName).append(");");
                            }
                        }
                        }

                        // Only tables whose columns were read without error are compared.
                        currentTableStructures.put(tableName, tableStructure);

                    } catch (SQLException e) {
                        // The table is left out of the comparison and gets no entry in the output
                        // file.
                        logger.error("Erro ao obter colunas para a tabela {}: {}", tableName, e.getMessage());
                    }
                }
                }

                // Comparar estruturas de tabela
                for (String tableName : currentTableStructures.keySet()) {
                    // Trimming and collapsing whitespace on both sides makes the comparison ignore
                    // layout.
                    String currentStructure = currentTableStructures.get(tableName).toString().trim().replaceAll("\\s+", " "); // Remove espaços extras

                    // Verifica se a tabela está presente na versão armazenada
                    if (storedTableStructures.containsKey(tableName)) {
                        String storedStructure = storedTableStructures.get(tableName).trim().replaceAll("\\s+", " "); // Remove espaços extras

                        // Verifica se houve diferenças
                        if (!storedStructure.equals(currentStructure)) {
                            logger.info("-------Diferença encontrada na tabela: {} -------", tableName);
                            logger.info("Versao:\n{}", storedStructure);
                            logger.error("Erro:\n{}", currentStructure);

                            // Escreve as diferenças no arquivo
                            writer.write("-------Diferença encontrada na tabela: " + tableName + " -------\n");
                            writer.write("Versao:\n" + storedStructure + "\n");
                            writer.write("Erro:\n" + currentStructure + "\n");
                            writer.write("---------------------------------------------------------------------------\n");
                        }
                    } else {
                        // Tabela nova
                        writer.write("Tabela " + tableName + " não encontrada no controle de versão.\n");
                    }
                }
            } catch (SQLException ex) {
                logger.error("Erro no banco de dados: {}", ex.getMessage());
            }
        }
    }

// Método auxiliar para carregar a estrutura das tabelas do arquivo
    private Map<String, String> loadTableStructuresFromFile(String fileName) throws IOException {

        // Expects one line per table as "name|script". Splitting with limit 2 keeps any later "|"
        // inside the script. Lines without "|" are ignored. A repeated table name keeps the last
        // line.
        Map<String, String> tableStructures = new HashMap<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            StringBuilder tableStructure = null;
            String tableName = null;

            while ((line = reader.readLine()) != null) {
                if (line.contains("|")) {
                    // Se encontrarmos o separador "|", dividimos a linha
                    String[] parts = line.split("\\|", 2);
                    if (parts.length == 2) {
                        tableName = parts[0]; // A parte antes do "|" é o nome da tabela
                        tableStructure = new StringBuilder(parts[1]); // A parte depois do "|" é o script da tabela

                        // Armazenar a estrutura da tabela
                        tableStructures.put(tableName, tableStructure.toString());
                    }
                }
            }
        }

        return tableStructures;
    }
}
