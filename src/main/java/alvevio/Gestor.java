/*
 * Copies every table of each schema whose name starts with "escola" into the table of the same
 * name in schema gestor. Each copied row is prefixed with a contract number parsed from the last
 * three characters of the schema name. salvarGestor lists the schemas, listarTabelasDoBanco lists
 * each schema's tables, processarDadosDaTabela builds a SELECT and an INSERT from the table's
 * columns other than id, and executarInsertGestor copies the rows in pages and batches. All of
 * them share one connection with autocommit off, so copied rows become permanent only at a commit.
 */
package alvevio;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que gerencia a migração de dados dos bancos 'escola???' para as
 * tabelas do banco 'gestor'.
 */
public class Gestor {

    private static final Logger logger = LoggerFactory.getLogger(Gestor.class);
    private static final int BATCH_SIZE = 100;

    public static void main(String[] args) {
        Gestor gestor = new Gestor();
        try {
            gestor.salvarGestor();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void salvarGestor() throws IOException {
        logger.info("Iniciando salvarGestor");

        int numero_contrato = 0;

        try (Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement databaseStmt = connection.prepareStatement(
                        "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME LIKE '%escola%';")) {
            // With autocommit off, the per-batch commits in executarInsertGestor and the final
            // commit below are what make copied rows permanent.
            connection.setAutoCommit(false); // Desativa autocommit

            try (ResultSet res = databaseStmt.executeQuery()) {
                while (res.next()) {
                    String schemaName = res.getString(1);
                    System.out.println("Banco de dados encontrado: " + schemaName);

                    // The LIKE also returns names that only contain "escola". Only names that
                    // start with it and have at least eight characters go on.
                    if (schemaName.startsWith("escola") && schemaName.length() >= 8) {
                        try {
                            // The last three characters become numero_contrato. "escola042" gives
                            // 42, while "escola12" yields "a12", which fails to parse and skips
                            // that schema.
                            numero_contrato = Integer.parseInt(schemaName.substring(schemaName.length() - 3));
                        } catch (NumberFormatException e) {
                            System.out.println("Nome de escola inválido: " + schemaName);
                            continue;
                        }
                        System.out.println("Número da escola: " + numero_contrato);

                        // Errors inside one schema's tables are caught and logged by the helper
                        // methods, so they do not stop the loop over later schemas.
                        listarTabelasDoBanco(connection, schemaName, numero_contrato);
                    } else {
                        System.out.println("Nome de escola inválido: " + schemaName);
                    }
                }
            }

            // Covers whatever the per-batch commits left pending.
            connection.commit(); // Confirma todas as transações

        } catch (SQLException ex) {
            // The error is only logged, so main returns normally.
            logger.error("Erro ao listar bancos de dados", ex);
        }
    }

    private void listarTabelasDoBanco(Connection connection, String schemaName, int numero_contrato) {
        String sql = "SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_SCHEMA = ?";

        try (PreparedStatement tableStmt = connection.prepareStatement(sql)) {
            tableStmt.setString(1, schemaName);
            try (ResultSet tableRes = tableStmt.executeQuery()) {
                System.out.println("Tabelas no banco de dados " + schemaName + ":");
                // Each table is copied before the next name is read. Failures while copying are
                // caught below this call, so one failing table does not stop the rest.
                while (tableRes.next()) {
                    String tableName = tableRes.getString(1);
                    System.out.println(" - " + tableName);

                    // Chama o método para processar os dados da tabela
                    processarDadosDaTabela(connection, schemaName, tableName, numero_contrato);
                }
            }
        } catch (SQLException e) {
            logger.error("Erro ao listar tabelas para o banco de dados: " + schemaName, e);
        }
    }

    private void processarDadosDaTabela(Connection connection, String schemaName, String tableName, int numero_contrato) {
        String sqlColunas = "SELECT COLUMN_NAME FROM information_schema.columns WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME != 'id'";
        StringBuilder selectSQL = new StringBuilder();
        StringBuilder insertSQL = new StringBuilder();

        try (PreparedStatement columnStmt = connection.prepareStatement(sqlColunas)) {
            columnStmt.setString(1, schemaName);
            columnStmt.setString(2, tableName);
            try (ResultSet columnRes = columnStmt.executeQuery()) {
                boolean first = true;
                StringBuilder colunas = new StringBuilder();
                StringBuilder valores = new StringBuilder();

                while (columnRes.next()) {
                    String columnName = columnRes.getString(1);
                    if (!first) {
                        colunas.append(", ");
                        valores.append(", ");
                    }
                    // The same colunas text is used for the SELECT list and the INSERT list, so
                    // the n-th selected value lands in the n-th inserted column.
                    colunas.append(columnName);
                    valores.append("?");
                    first = false;
                }

                // Conclui a construção dos SQLs
                // Ordered by every column it reads, so the pages of executarInsertGestor follow one
                // fixed order and no row is read twice or skipped.
                selectSQL.append("SELECT ").append(colunas.toString()).append(" FROM ").append(schemaName).append(".").append(tableName)
                        .append(" ORDER BY ").append(colunas.toString());
                // For source columns a and b this builds "INSERT INTO gestor.t (numero_contrato,
                // a, b) VALUES (?, ?, ?)".
                insertSQL.append("INSERT INTO gestor.").append(tableName)
                        .append(" (numero_contrato, ").append(colunas.toString())
                        .append(") VALUES (?, ").append(valores.toString()).append(")");

                // Executar a inserção na tabela gestor
                executarInsertGestor(connection, selectSQL.toString(), insertSQL.toString(), numero_contrato);
            }
        } catch (SQLException e) {
            logger.error("Erro ao processar colunas para a tabela: " + tableName + " no banco de dados: " + schemaName, e);
        }
    }

    private void executarInsertGestor(Connection connection, String selectSQL, String insertSQL, int numero_contrato) {
        // Pages are read at offsets 0, 1000, 2000 and so on until a page comes back empty. A table
        // of 2500 rows takes four queries, and the last one returns nothing.
        int offset = 0;
        int limit = 1000; // Tamanho de cada página lida

        // One INSERT is prepared per table and reused for every row. Each row rebinds all
        // parameters before addBatch.
        try (PreparedStatement insertStmt = connection.prepareStatement(insertSQL)) {
            boolean moreRecords = true;

            while (moreRecords) {
                String paginatedSelectSQL = selectSQL + " LIMIT " + limit + " OFFSET " + offset;

                try (PreparedStatement selectStmt = connection.prepareStatement(paginatedSelectSQL); ResultSet resultSet = selectStmt.executeQuery()) {

                    int batchCount = 0;
                    moreRecords = false; // Por padrão, não há mais registros

                    while (resultSet.next()) {
                        moreRecords = true; // Se encontrarmos registros, continue

                        // Preencher os parâmetros na instrução de inserção
                        insertStmt.setInt(1, numero_contrato);

                        // With three selected columns, result columns 1 to 3 fill insert
                        // parameters 2 to 4.
                        for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++) {
                            insertStmt.setObject(i + 2, resultSet.getObject(i + 1)); // O parâmetro 1 é o numero_contrato
                        }

                        insertStmt.addBatch();
                        batchCount++;

                        // A full 1000-row page sends ten batches here and leaves nothing for the
                        // flush below. A 250-row page sends two batches here and 50 rows below.
                        if (batchCount % BATCH_SIZE == 0) {
                            insertStmt.executeBatch(); // Executa em lotes
                            connection.commit(); // Comita a cada lote
                            batchCount = 0;
                        }
                    }

                    // Executar os últimos registros do lote
                    if (batchCount > 0) {
                        insertStmt.executeBatch();
                        connection.commit();
                    }

                    offset += limit; // Avança o offset para a próxima página
                } catch (SQLException e) {
                    logger.error("Erro ao inserir dados na tabela gestor", e);
                    // Rethrowing ends the paging loop. The outer catch logs again and rolls back,
                    // which undoes only the rows since the last commit; earlier batches stay in
                    // gestor.
                    connection.rollback(); // Rollback em caso de erro
                    throw e;
                }
            }

        } catch (SQLException e) {
            logger.error("Erro ao executar inserção para tabela gestor", e);
            try {
                // A rollback error is logged rather than thrown, so the caller goes on with the
                // next table.
                connection.rollback();
            } catch (SQLException ex) {
                logger.error("Erro ao fazer rollback", ex);
            }
        }
    }
}
