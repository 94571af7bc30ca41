/*
 * Loads categ rows from text files into a database. One method inserts or updates rows keyed by
 * cod_categoria, and one deletes the rows whose cod_categoria each line gives. The save queues
 * statements in batches of 118 lines and flushes the pending inserts early when a key repeats, so
 * its lookup sees the row. It lowers its totals by what JdbcUtil.naoGravadas returns for a failed
 * batch. Both methods copy line values into the instance fields, and they delete the input file
 * only when no database step failed.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

//Classe que gerencia as informações de Categorias.
public class Categ implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Categ.class);

    /**
     * Save lines fill recnum, cod_categoria, descricao, codigo_grupo, ordem_saida and desativada
     * from campos[0] to campos[5]. Delete lines give only cod_categoria, in campos[0].
     */
    private int recnum;
    private String cod_categoria;
    private String descricao;
    private int codigo_grupo;
    private String ordem_saida;
    private int desativada;

    /**
     * Upserts categ rows keyed by cod_categoria from lines of six fields separated by "},{". The
     * input file is deleted in the finally block only when no read or database step failed.
     */
    public void salvarCateg(String FILENAME) throws IOException {
        logger.info("Iniciando salvarCateg");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Updates queued since the last size flush. It is passed with a failed update batch's
        // exception to JdbcUtil.naoGravadas, and reset only at size flushes.
        int pendentesAtualizados = 0;
        final int batchsize = 118;
        // Codes of inserts that are queued but not yet executed. A repeated code flushes and
        // clears the set before it is queued again, so no code appears twice and the set's size
        // equals the number of queued inserts.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        // Processa IOException
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                StandardCharsets.ISO_8859_1)); // Usar apenas try-with-resources

            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id from categ WHERE cod_categoria=?");
            PreparedStatement updateStmt = connection.prepareStatement(
                    "UPDATE categ SET recnum=?, descricao=?, codigo_grupo=?, ordem_saida=?, desativada=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement(
                    "INSERT INTO categ (recnum, cod_categoria, descricao, codigo_grupo, ordem_saida, desativada) VALUES (?,?,?,?,?,?)")) {
            falhou = false;
            // Processa IOException
            while ((linha = reader.readLine()) != null) {
                // Processa ArrayIndexOutOfBoundsException e NumberFormatException
                try {
                    // Pattern.quote treats the braces literally, and the limit -1 keeps empty
                    // trailing fields, so a line must still give six entries.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    recnum = Integer.parseInt(campos[0]);
                    cod_categoria = campos[1];
                    descricao = campos[2];
                    codigo_grupo = Integer.parseInt(campos[3]);
                    ordem_saida = campos[4];
                    desativada = Integer.parseInt(campos[5]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // Processa SQLException
                selectStmt.setString(1, cod_categoria); // cod_categoria
                try {
                    // Only the insert batch runs here. count and pendentesAtualizados are kept, so
                    // queued updates wait for the size flush, which still comes after 118 lines in
                    // total.
                    if (pendentes.contains(cod_categoria)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // pendentes.size() is read before the set is cleared below, since it
                            // is the number of inserts in the failed batch.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // A found code becomes an update by id, and cod_categoria itself is never
                    // rewritten.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, descricao);
                        updateStmt.setInt(3, codigo_grupo);
                        updateStmt.setString(4, ordem_saida);
                        updateStmt.setInt(5, desativada);
                        updateStmt.setInt(6, res.getInt(1)); // id for WHERE clause

                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, cod_categoria);
                        insertStmt.setString(3, descricao);
                        insertStmt.setInt(4, codigo_grupo);
                        insertStmt.setString(5, ordem_saida);
                        insertStmt.setInt(6, desativada);

                        insertStmt.addBatch();
                        pendentes.add(cod_categoria);
                        novos++;
                    }
                    // Updates and inserts share one counter, and both batches are flushed every
                    // 118 lines. A line repeating a key already queued as an insert flushes the
                    // pending inserts first, so the lookup finds the row.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // The count passed is the number of updates in this batch, so only
                            // this batch's result is subtracted from the running total.
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        count = 0; // Resetar o contador
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("Categ(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Only this line is affected. falhou keeps the file, and the loop goes on.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Each line's result is closed here, so at most one result set is open during
                    // the loop.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executar o restante dos batches se houver
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Categ(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    // Here pendentes still holds the inserts of the final batch, because nothing
                    // clears it after the loop.
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarCateg: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            File fileTxt = new File(FILENAME);
            // falhou is true if any batch, lookup or the setup failed. Lines skipped for bad
            // format do not set it.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarCateg");
        }
    }

    public void deletarCateg(String FILENAME) throws IOException {
        int atualizados = 0;
        // Set only by a failed delete. A lookup error leaves through the exception instead.
        boolean falhou = false;
        String[] campos = null;
        ResultSet res = null;

        // try-with-resources BufferedReader
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                StandardCharsets.ISO_8859_1))) {
            // try-with-resources Connection
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // SQLException
                String cmd = "SELECT id from categ WHERE  cod_categoria=?";
                PreparedStatement stm = connection.prepareStatement(cmd);
                String linha;
                String queryDelete;

                while ((linha = reader.readLine()) != null) {
                    // split always returns at least one element, so campos[0] exists for every
                    // line. A line cannot fail to parse, and fields after the first are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    cod_categoria = campos[0];

                    // These println calls write the SQL text and statement objects to standard
                    // output, besides the logger.
                    System.out.println(cmd);
                    stm.setString(1, cod_categoria);
                    res = stm.executeQuery();
                    System.out.println("Entrou:" + res);
                    if (res.next()) {
                        // Se existe uma linha, então deleta
                        queryDelete = "DELETE from categ WHERE  cod_categoria=?";
                        System.out.println(queryDelete);

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete);) {
                            pstmt.setString(1, cod_categoria);
                            System.out.println(pstmt);
                            // executeUpdate removes every row with this code, while atualizados
                            // goes up by one per line.
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("Categ excluída: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                // Final do While
                connection.close();
            } catch (SQLException ex) {
                // A database error stops processing the remaining lines and goes to the caller,
                // so the file is kept.
                logger.error("Erro: ", ex);
                // The try-with-resources closes the connection and then the reader before the
                // IOException reaches the caller, and the file check below is skipped.
                throw new IOException("Erro ao excluir categorias", ex);
            }
        } // End try-with-resources BufferedReader

        // A failed delete keeps the file.
        File fileTxt = new File(FILENAME);
        // Reached only when no lookup or read failed, and the file is kept if any delete failed.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Printed even when nothing was deleted.
        System.out.println(atualizados + " Registro excluído");

    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Categ.");
    }
}
