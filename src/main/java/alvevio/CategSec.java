/*
 * Loads categsec rows from a text file whose lines hold fields separated by the literal text
 * "},{", and deletes rows listed in a similar file. salvarCategSec looks up each line's
 * (cod_secao, cod_categoria) pair, queues either an update of the found id or an insert, and
 * flushes both JDBC batches together. deletarCategSec deletes each listed pair that exists. Both
 * methods parse into the same instance fields, so concurrent calls on one instance would mix
 * values. Each method keeps its input file unless its failure flag stays false.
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
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class CategSec implements AutoCloseable{
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CategSec.class);
    /**
     * Parse results of the current line, overwritten line by line in both methods.
     */
    private int recnum;
    private int cod_secao;
    private int cod_categoria;
    private String descricao;
    private String alterado;

    /**
     * Upserts one row per line, keyed by (cod_secao, cod_categoria). Queued writes are flushed
     * every 118 rows. The input file is deleted in the finally block only when no batch, lookup,
     * connection or read failed, so a failed load can be retried.
     */
    public void salvarCategSec(String FILENAME) throws IOException {
        logger.info("Iniciando salvarCateg");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count holds the rows queued since the last flush; at 118 both batches run. A flush
        // forced by a repeated key also resets count.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of inserts that are queued but not yet executed, cleared on every flush. Updates
        // are not tracked, since a queued update does not change whether the lookup finds the row.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id from categsec WHERE cod_secao=? AND cod_categoria=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE categsec SET recnum=? , cod_secao=?, cod_categoria=? , descricao=? , alterado=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO categsec (recnum, cod_secao, cod_categoria, descricao , alterado) VALUES (?, ?, ?, ?, ?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // The separator is quoted, so it is matched literally, and limit -1 keeps
                    // empty trailing fields: "1},{2},{3},{X},{S" gives [1, 2, 3, X, S]. Fewer than
                    // five parts throws ArrayIndexOutOfBoundsException; extra parts are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    cod_secao = Integer.parseInt(campos[1]);
                    cod_categoria = Integer.parseInt(campos[2]);
                    descricao = campos[3];
                    alterado = campos[4];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A malformed line is logged and skipped without setting falhou, so such a
                    // line alone does not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // cod_secao 2 and cod_categoria 3 give "2,3"; the comma keeps pairs such as 12/3
                // and 1/23 apart.
                String chave = cod_secao + "," + cod_categoria;
                if (pendentes.contains(chave)) {
                    try {
                        // Updates always run before inserts, here and in the other flushes. A
                        // batch failure sets falhou but the loop goes on, and pendentes is cleared
                        // either way.
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                    }
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                    }
                    pendentes.clear();
                    count = 0;
                }

                // Verifica se o registro existe
                selectStmt.setInt(1, cod_secao);
                // Both setInt calls sit outside the try below, so an SQLException from them
                // reaches the outer catch and ends the whole load.
                selectStmt.setInt(2, cod_categoria);
                try {
                    // The lookup only sees rows already written, so queued writes are flushed
                    // first whenever the same key is already pending an insert.
                    res = selectStmt.executeQuery(); // Executa a consulta
                    if (res.next()) {
                        // Atualiza o registro
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, cod_secao);
                        updateStmt.setInt(3, cod_categoria);
                        updateStmt.setString(4, descricao);
                        updateStmt.setString(5, alterado);
                        // Only the first row returned by the lookup is used, so if several rows
                        // share the pair, only that id is updated.
                        updateStmt.setInt(6, res.getInt(1));

                        updateStmt.addBatch();
                        // atualizados and novos count rows when they are queued, so the totals
                        // include rows of a batch that later fails.
                        atualizados++;
                    } else {
                        // Insere o novo registro
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, cod_secao);
                        insertStmt.setInt(3, cod_categoria);
                        insertStmt.setString(4, descricao);
                        insertStmt.setString(5, alterado);

                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }
                    count++;

                    if (count == batchsize) {
                        try {
                            // Executa os lotes acumulados
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        pendentes.clear();
                        count = 0;
                        logger.info("Categ(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup skips this line, marks the load failed and continues with
                    // the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executa os lotes finais, se houver
            if (count > 0) {
                // count is zero right after a flush, so this runs only if rows were queued since
                // then; the progress line is logged only when the insert batch succeeds.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Categ(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Covers failures to open the file or prepare the statements, and read errors; the
            // loop stops and the file is kept.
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
            // Deleta o arquivo processado
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            // Limpa variáveis
            linha = null;
            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarCateg");
        }
    }

    /**
     * Each line that parses has its key removed; a line that fails is skipped. If the file cannot
     * be opened, the IOException propagates and the file is not deleted; a failed database step
     * also keeps it.
     */
    public void deletarCategSec(String FILENAME) throws IOException {
        int atualizados = 0;
        String linha;
        String[] campos = null;
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    try {
                        // Only the first three fields are read, so a line such as "1},{2},{3" is
                        // enough here.
                        campos = linha.split(Pattern.quote("},{"), -1);

                        recnum = Integer.parseInt(campos[0]);
                        cod_secao = Integer.parseInt(campos[1]);
                        cod_categoria = Integer.parseInt(campos[2]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // The codes logged are whatever the fields hold at that point, possibly
                        // values from an earlier line; falhou is not set.
                        logger.info(exception + " cod_secao:" + cod_secao + " cod_categoria:" + cod_categoria);
                        continue;
                    }

                // Verifica se o registro existe
                String cmd = "SELECT cod_secao from categsec WHERE " +
                        " cod_secao = " + cod_secao + " AND cod_categoria=" + cod_categoria;
                // An SQLException from this lookup is not caught per line: it goes to the catch
                // below, ends the loop and keeps the file.
                ResultSet res = stm.executeQuery(cmd);
                // Existence is only tested; the DELETE removes every row with the pair, while
                // atualizados rises by one per statement.
                if (res.next()) {
                    String queryDelete = "DELETE from categsec WHERE " +
                            " cod_secao = " + cod_secao + " AND cod_categoria=" + cod_categoria;
                    System.out.println(queryDelete);
                    try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                        System.out.println(pstmt);

                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("CategSec excluído: {}", atualizados);
                        pstmt.close();

                    } catch (SQLException e) {
                        System.out.println(e + " cod_secao:" + cod_secao + " cod_categoria:" + cod_categoria);
                        // A failed delete marks the run failed, but later lines are still
                        // processed.
                        falhou = true;
                    }
                }
                }
                connection.close();
            } catch (SQLException ex) {
                System.out.println(ex + " cod_secao:" + cod_secao + " cod_categoria:" + cod_categoria);
                falhou = true;
            }
        }
        // The outer try has no catch, so a read error mid-file propagates before this point and
        // the file stays.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        System.out.println(atualizados + " Registro excluído");
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em CategSec.");
    }
}
