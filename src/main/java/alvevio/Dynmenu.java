/*
 * Loads menu entries from a text file into the dynmenu table, keyed by estrutura, and deletes
 * entries listed in another file. The save path looks up each estrutura, then queues either an
 * UPDATE by id or an INSERT in JDBC batches. It sends both batches together every 118 queued lines
 * and once more at the end. Parsed values live in instance fields shared by both methods. The
 * input file is deleted only when no batch, lookup or connection failed; malformed lines are
 * logged and skipped. close() only logs, which lets the class sit in a try-with-resources block.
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

public class Dynmenu implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Dynmenu.class);

    /**
     * Fields hold the current line. recnum and nivel are parsed as ints and the rest are kept as
     * text. deletarDynmenu sets only estrutura.
     */
    private int recnum;
    private String estrutura;
    private int nivel;
    private String descricao;
    private String tipo;
    private String view;
    private String opcao_inicial;
    private String tipo_gestor;
    private String visualizar;

    /**
     * The reader, connection and three statements open in one try, so they close in reverse order
     * after the final flush. An SQLException or IOException escaping them is logged rather than
     * rethrown, so this method returns normally after such failures.
     */
    public void salvarDynmenu(String FILENAME) throws IOException {
        logger.info("Iniciando salvarDynmenu");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count covers lines queued in either batch together. With 100 updates and 18 inserts, the
        // 118th queued line triggers a flush of both.
        final int batchsize = 118;
        // Rows queued since the last flush of each batch. When that batch fails, this count is
        // passed to JdbcUtil.naoGravadas, and the number it returns is taken off the matching
        // total.
        int pendentesAtualizados = 0;
        int pendentesNovos = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // estrutura values queued for insert but not yet written. The set is cleared on every
        // insert flush, so it never holds more than one batch's worth.
        Set<String> insercoesPendentes = new HashSet<>();

        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM dynmenu WHERE estrutura=?");
            PreparedStatement updateStmt = connection.prepareStatement("UPDATE dynmenu SET recnum=?, nivel=?, descricao=?, tipo=?, view=?, opcao_inicial=?, tipo_gestor=?, visualizar=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO dynmenu (recnum, estrutura, nivel, descricao, tipo, view, opcao_inicial, tipo_gestor, visualizar)" +
                                                                         "VALUES (?,?,?,?,?,?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // A line needs at least nine fields, and recnum and nivel must parse as ints;
                    // otherwise it is skipped without marking a failure.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    estrutura = campos[1];
                    nivel = Integer.parseInt(campos[2]);
                    descricao = campos[3];
                    tipo = campos[4];
                    view = campos[5];
                    opcao_inicial = campos[6];
                    tipo_gestor = campos[7];
                    visualizar = campos[8];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Queued inserts are written first when this estrutura is already among them.
                if (insercoesPendentes.contains(estrutura)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                        falhou = true;
                    }
                    // Only the insert batch is flushed here, so count and the update batch carry
                    // on. The next full flush still comes when count reaches batchsize.
                    pendentesNovos = 0;
                    insercoesPendentes.clear();
                }

                // Verifica se o dynmenu já existe
                selectStmt.setString(1, estrutura);
                // The lookup sees only rows already written, so a repeated new estrutura has its
                // queued insert written above before this lookup.
                try {
                // A failure in this lookup, a setter or addBatch is caught at the end of this try.
                // It marks the file as kept and moves on to the next line without queueing it.
                res = selectStmt.executeQuery();

                    if (res.next()) {
                        // UPDATE
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, nivel);
                        updateStmt.setString(3, descricao);
                        updateStmt.setString(4, tipo);
                        updateStmt.setString(5, view);
                        updateStmt.setString(6, opcao_inicial);
                        updateStmt.setString(7, tipo_gestor);
                        updateStmt.setString(8, visualizar);
                        // The update targets the single id returned first by the lookup, so only
                        // that row changes even if several rows share the estrutura.
                        updateStmt.setInt(9, res.getInt(1));
                        updateStmt.addBatch();
                        // atualizados and novos count queued rows. Rows of a batch that later
                        // fails are taken back off.
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        // INSERT
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, estrutura);
                        insertStmt.setInt(3, nivel);
                        insertStmt.setString(4, descricao);
                        insertStmt.setString(5, tipo);
                        insertStmt.setString(6, view);
                        insertStmt.setString(7, opcao_inicial);
                        insertStmt.setString(8, tipo_gestor);
                        insertStmt.setString(9, visualizar);
                        insertStmt.addBatch();
                        novos++;
                        pendentesNovos++;
                        insercoesPendentes.add(estrutura);
                    }

                    count++;

                    if (count == batchsize) {
                        // Updates run before inserts, and each batch runs even if the other
                        // fails. count is reset either way.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                            falhou = true;
                        }
                        // The pending counters and the set are reset after both attempts, so each
                        // failed batch is subtracted from the totals exactly once.
                        pendentesAtualizados = 0;
                        pendentesNovos = 0;
                        insercoesPendentes.clear();
                        count = 0;
                        logger.info("Dynmenu(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                        // res is closed after every line but stays non-null, so the outer finally
                        // closes the last one again. That is a no-op for a closed ResultSet under
                        // JDBC.
                        if (res != null) {
                            try {
                                res.close();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao fechar ResultSet: ", sqlEx);
                            }
                        }
                }
            }

            // count is positive only when lines were queued since the last full flush. One of the
            // two batches may still be empty at this point.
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
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                    falhou = true;
                }
                logger.info("Dynmenu(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarDynmenu: ", ex);
            falhou = true;
        } finally {
            // This runs on every outcome, so the file is deleted unless a batch, a line's SQL, the
            // connection or reading failed, and the totals are always logged.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            File fileTxt = new File(FILENAME);
            if (falhou) {
                logger.error("{} mantido: falha ao executar lote", fileTxt.getName());
            } else if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;            
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarDynmenu");
        }
    }

    /**
     * Deletes dynmenu rows whose estrutura equals the first field of each line; in this format the
     * first field is estrutura, not recnum as in the save format. A blank line still yields one
     * empty field, so it is looked up as an empty estrutura rather than skipped.
     */
    public void deletarDynmenu(String FILENAME) throws IOException {
        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                PreparedStatement stm = connection.prepareStatement("SELECT estrutura from dynmenu WHERE  estrutura=?");

                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    estrutura = campos[0];

                    stm.setString(1, estrutura);
                    ResultSet res = stm.executeQuery();

                    // The lookup only gates the DELETE, which removes every row with that
                    // estrutura. atualizados counts lines that matched, not rows.
                    if (res.next()) {
                        String queryDelete = "DELETE from dynmenu WHERE  estrutura=?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, estrutura);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Matrícula:" + estrutura + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
    
    @Override
    public void close() {
        logger.info("Recursos liberados em Dynmenu.");
    }
}
