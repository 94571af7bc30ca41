/*
 * Imports a delimited text file into a table named by its first line, building SELECT, UPDATE and
 * INSERT statements from the table's JDBC column metadata. salvarDados reads the column list and
 * prepares the three statements. For each following line it binds the fields by column type
 * through setPreparedStatementValue, then queues either an update of the matching row or an
 * insert. Batches run every 118 processed lines and at the end, and a batch failure aborts the
 * import with an IOException. The file is deleted only when the whole run finishes and no line hit
 * an SQLException.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class GenericTableHandler {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(GenericTableHandler.class);

    /**
     * Throws IOException for an unreadable file, a batch failure, or a wrapped metadata or prepare
     * SQLException. The statements and connection are created after the reader, so they are closed
     * by hand in finally.
     */
    public void salvarDados(String FILENAME) throws IOException {
        logger.info("Iniciando salvarDados");
        int atualizados = 0, novos = 0, count = 0, batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        Connection connection = null;
        PreparedStatement selectStmt = null;
        PreparedStatement updateStmt = null;
        PreparedStatement insertStmt = null;
        // sucesso turns true only after the final batch, so any thrown exception leaves the file
        // in place.
        boolean sucesso = false;
        // Set when a line's lookup or statement failed, so the file is kept; a malformed line is not.
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            connection = ConexaoPropertiesHikari.getConnection();

            // The first line is the table name; surrounding blanks are trimmed before it is used
            // in the metadata lookup and in SQL.
            String nomeTabela = reader.readLine().trim();
            logger.info("Processando tabela: " + nomeTabela);

            // Recuperar os metadados da tabela
            DatabaseMetaData metaData = connection.getMetaData();
            // The lookup uses the connection's catalog and any schema, with the name escaped so
            // that _ or % in it match literally instead of as wildcards.
            res = metaData.getColumns(connection.getCatalog(), null,
                    escaparPadrao(nomeTabela, metaData.getSearchStringEscape()), null);

            // Nome da tabela entre aspas de identificador para nao ser interpretado como SQL
            String aspas = metaData.getIdentifierQuoteString().trim();
            // Embedded quote characters are doubled inside the quotes; with a double-quote
            // character, the name a"b becomes "a""b".
            String tabelaSQL = aspas.isEmpty() ? nomeTabela : aspas + nomeTabela.replace(aspas, aspas + aspas) + aspas;

            List<String> columnNames = new ArrayList<>();
            List<Integer> columnTypes = new ArrayList<>();
            Set<String> pendentes = new HashSet<>();
            StringBuilder selectSQL = new StringBuilder("SELECT id FROM " + tabelaSQL + " WHERE ");
            StringBuilder updateSQL = new StringBuilder("UPDATE " + tabelaSQL + " SET ");
            StringBuilder insertSQL = new StringBuilder("INSERT INTO " + tabelaSQL + " (");
            StringBuilder valuesSQL = new StringBuilder("VALUES (");

            String esquema = null;
            // Only columns from the first schema returned are kept, so a table with the same name
            // in another schema adds no columns.
            while (res.next()) {
                String esquemaColuna = res.getString("TABLE_SCHEM");
                if (columnNames.isEmpty()) {
                    esquema = esquemaColuna;
                } else if (!Objects.equals(esquema, esquemaColuna)) {
                    continue;
                }
                String columnName = res.getString("COLUMN_NAME");
                int columnType = res.getInt("DATA_TYPE");
                columnNames.add(columnName);
                // id stays in columnNames but not in columnTypes or the SQL, so columnNames.size()
                // - 1 is the number of bound fields and columnNames.size() is the UPDATE's id
                // parameter. Example: columns id, nome, idade give SELECT id FROM t WHERE nome=?
                // AND idade=?, UPDATE t SET nome=?, idade=? WHERE id=? with id at parameter 3, and
                // INSERT INTO t (nome, idade) VALUES (?, ?).
                if (!columnName.equalsIgnoreCase("id")) { // Ignora a coluna id
                    columnTypes.add(columnType);
                    selectSQL.append(columnName).append("=? AND ");
                    updateSQL.append(columnName).append("=?, ");
                    insertSQL.append(columnName).append(", ");
                    valuesSQL.append("?, ");
                }
            }

            res.close();

            // Remover a última cláusula "AND " do SELECT
            selectSQL.setLength(selectSQL.length() - 5);

            // Remover as últimas vírgulas e adicionar a cláusula WHERE id=? ao UPDATE
            updateSQL.setLength(updateSQL.length() - 2);
            insertSQL.setLength(insertSQL.length() - 2);
            valuesSQL.setLength(valuesSQL.length() - 2);

            updateSQL.append(" WHERE id=?");
            insertSQL.append(") ").append(valuesSQL).append(")");

            selectStmt = connection.prepareStatement(selectSQL.toString());
            updateStmt = connection.prepareStatement(updateSQL.toString());
            insertStmt = connection.prepareStatement(insertSQL.toString());

            while ((linha = reader.readLine()) != null) {
                try {
                    // Fields are matched by position to the non-id columns in the order the
                    // metadata returned them.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Configurar os valores para o SELECT
                    for (int i = 0; i < columnNames.size() - 1; i++) {
                        // The SELECT compares every non-id column, so a row counts as existing
                        // only when all of its non-id values equal the line's.
                        setPreparedStatementValue(selectStmt, i + 1, columnTypes.get(i), campos[i]);
                    }

                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Dados já existem, atualizar registro existente
                        for (int i = 0; i < columnNames.size() - 1; i++) {
                            setPreparedStatementValue(updateStmt, i + 1, columnTypes.get(i), campos[i]);
                        }
                        // The id is bound after the last column, so only the first matching row is
                        // updated.
                        updateStmt.setInt(columnNames.size(), res.getInt("id"));
                        updateStmt.addBatch();
                        atualizados++;
                    } else if (pendentes.add(linha)) {
                        // Dados não existem, inserir novo registro
                        for (int i = 0; i < columnNames.size() - 1; i++) {
                            setPreparedStatementValue(insertStmt, i + 1, columnTypes.get(i), campos[i]);
                        }
                        insertStmt.addBatch();
                        novos++;
                    }

                    // Executar o lote a cada 118 registros
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: " + sqlEx);
                            // Any batch failure aborts the whole import through the outer catch,
                            // which rethrows it.
                            throw new IOException("Erro ao executar batch", sqlEx);
                        }
                        count = 0;
                        // Once the inserts have run, the lookup finds those rows and sends repeats
                        // to update, so the duplicate set can start empty.
                        pendentes.clear();
                        logger.info("Registros: " + atualizados + " atualizados, " + novos + " novos");
                    }

                } catch (SQLException | NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    logger.error("Erro ao executar SQL para linha: " + linha + " - " + ex);
                    // Only SQL failures keep the file; a line with too few fields or an unparsable
                    // number is logged and skipped.
                    falhou |= ex instanceof SQLException;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: " + sqlEx);
                        }
                    }
                }
            }

            // Executar o lote restante
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("Registros: " + atualizados + " atualizados, " + novos + " novos");
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: " + sqlEx);
                    throw new IOException("Erro ao executar lotes finais", sqlEx);
                }
            }
            sucesso = !falhou;
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarDados: " + ex);
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            // A metadata or prepare failure is wrapped so that callers only deal with IOException.
            throw new IOException(ex);
        } finally {
            if (selectStmt != null) {
                try {
                    selectStmt.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar selectStmt: " + sqlEx);
                }
            }
            if (updateStmt != null) {
                try {
                    updateStmt.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar updateStmt: " + sqlEx);
                }
            }
            if (insertStmt != null) {
                try {
                    insertStmt.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar insertStmt: " + sqlEx);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar conexão: " + sqlEx);
                }
            }
            File fileTxt = new File(FILENAME);
            // Deletion needs a completed run with no SQL failure on any line.
            if (sucesso && fileTxt.delete()) {
                logger.info(fileTxt.getName() + " foi deletado!");
            }
            linha = null;
            campos = null;
            logger.info(novos + " Registro(s) cadastrado(s)");
            logger.info(atualizados + " Registro(s) atualizado(s)");
            logger.info("Finalizando salvarDados");
        }
    }

    /**
     * The escape is doubled first so that the escapes added for _ and % are not doubled again;
     * with escape \ the name a_b% becomes a\_b\%. A null or empty escape returns the name
     * unchanged.
     */
    private static String escaparPadrao(String padrao, String escape) {
        if (padrao == null || escape == null || escape.isEmpty()) {
            return padrao;
        }
        return padrao.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so "1" or "S" bind as false.
     * An empty or non-numeric field for INTEGER, FLOAT or DOUBLE throws NumberFormatException,
     * which skips the line. Any other type is passed as a String to setObject for the driver to
     * convert.
     */
    private void setPreparedStatementValue(PreparedStatement stmt, int index, int sqlType, String value) throws SQLException {
        switch (sqlType) {
            case java.sql.Types.INTEGER:
                stmt.setInt(index, Integer.parseInt(value));
                break;
            case java.sql.Types.VARCHAR:
            case java.sql.Types.CHAR:
                stmt.setString(index, value);
                break;
            case java.sql.Types.FLOAT:
                stmt.setFloat(index, Float.parseFloat(value));
                break;
            case java.sql.Types.DOUBLE:
                stmt.setDouble(index, Double.parseDouble(value));
                break;
            case java.sql.Types.BOOLEAN:
                stmt.setBoolean(index, Boolean.parseBoolean(value));
                break;
            default:
                stmt.setObject(index, value);
                break;
        }
    }
}
