/*
 * salvarEventFnt reads each line, parses five fields and looks the row up by codigo_da_fonte. It
 * then skips the line when the stored row renders the same, queues an UPDATE by id when it
 * differs, or queues an INSERT when none exists. Both batches go out together every 118 queued
 * lines and once more after the loop. deletarEventFnt runs one existence query and one DELETE per
 * line. Each method gets its own connection from ConexaoPropertiesHikari.getConnection() and keeps
 * its state in locals; close() only logs.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * Imports and deletes eventfnt rows from "},{"-delimited text files read as ISO-8859-1. Each input
 * file is deleted once processed, unless a read or database step failed.
 */
public class EventFnt implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(EventFnt.class);
    
    /**
     * Number of queued lines per round. Only lines that reach a batch count, so 250 queued lines
     * are sent at 118 and 236, and the last 14 after the loop.
     */
    static final int BATCH_SIZE = 118;


    public void salvarEventFnt(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventFnt");
        // These count rows queued, not rows confirmed, so the closing logs include rows whose
        // batch later failed.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        String[] campos = null;
        String linha;
        // Codes sitting in the insert batch. It is emptied after each early send and after each
        // full-size round that completes.
        Set<Integer> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT * from eventfnt WHERE codigo_da_fonte=?");
                PreparedStatement updateStmt = connection
                        .prepareStatement("UPDATE eventfnt SET recnum=?, descricao=?, complemento=?, eh_banco=? WHERE id=?");
                PreparedStatement insertStmt = connection
                        .prepareStatement("INSERT INTO eventfnt (recnum, codigo_da_fonte, descricao, complemento, eh_banco) VALUES (?,?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                int recnum;
                int codigo_da_fonte;
                String descricao;
                String complemento;
                String eh_banco;
                try {
                    // Limit -1 keeps trailing empty fields, so a line whose last field is empty
                    // still yields five elements. Fewer than five fields, or a non-numeric recnum
                    // or code, skips the line before any query; fields past the fifth are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_da_fonte = Integer.parseInt(campos[1]);
                    descricao = campos[2];
                    complemento = campos[3];
                    eh_banco = campos[4];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Binding happens outside the per-line try, so an SQLException here ends the whole
                // run through the outer catch.
                selectStmt.setInt(1, codigo_da_fonte);


                try {
                        // Queued inserts are not seen by the lookup, so a code already queued for
                        // insert flushes the pending inserts first.
                        if (pendentes.contains(codigo_da_fonte)) {
                            try {
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            pendentes.clear();
                        }
                        // Only the first row returned for the code is compared and updated.
                        ResultSet res = selectStmt.executeQuery();
                    

                if (res.next()) {
                    // Monta o registro atual (sem o id) no formato da linha para comparar
                    ResultSetMetaData metaData = res.getMetaData();
                    StringBuilder result = new StringBuilder();
                    // Rebuilds the stored row from column 2 onward, with "},{" after every column.
                    // A match needs the table's column order to equal the line's field order,
                    // with or without a trailing separator. Null columns print as "null". A row
                    // 7, 12, "Caixa", "", "S" becomes "7},{12},{Caixa},{},{S},{".
                    for (int i = 2; i <= metaData.getColumnCount(); i++) {
                        result.append(res.getString(i)).append("},{");
                    }

                    // The continue also skips the counter below, so unchanged lines never count
                    // toward a round.
                    if (StringUtils.mesmaLinha(result.toString(), linha)){
                        continue;
                    }

                    updateStmt.setInt(1, recnum);
                    updateStmt.setString(2, descricao);
                    updateStmt.setString(3, complemento);
                    updateStmt.setString(4, eh_banco);
                    // Column 1 of SELECT * is taken as the row id; codigo_da_fonte is matched, not
                    // rewritten.
                    updateStmt.setInt(5, res.getInt(1));
                    updateStmt.addBatch();
                    atualizados++;
                } else {
                    insertStmt.setInt(1, recnum);
                    insertStmt.setInt(2, codigo_da_fonte);
                    insertStmt.setString(3, descricao);
                    insertStmt.setString(4, complemento);
                    insertStmt.setString(5, eh_banco);
                    insertStmt.addBatch();
                    pendentes.add(codigo_da_fonte);
                    novos++;
                }


                if (++count == BATCH_SIZE) {
                    count = 0;
                    // Executa batch quando atinge o tamanho
                    try {
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                    }
                    // An insert failure here is not caught locally: it reaches the per-line catch
                    // below, which logs it, sets falhou and skips the clear and log that follow.
                    insertStmt.executeBatch();
                    pendentes.clear();
                logger.info("eventFnt(s): {} atualizados, {} novos", atualizados, novos);
                }

            }

            catch (SQLException e) {
                // A failed lookup, row read or insert send abandons only the current line; the
                // loop continues with the next.
                logger.error("Erro durante a operação: ", e);
                falhou = true;
            }
        }
            // Executa o batch final se ainda houver itens
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                // A failure of this last insert batch goes to the outer catch and skips the log
                // below.
                insertStmt.executeBatch();
                logger.info("eventFnt(s): {} atualizados, {} novos", atualizados, novos);
            }

        

        } catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // After an error the file is kept, so a failed import can be retried from it.
            File fileTxt = new File(FILENAME);
            // A failed delete() is silent; only a removed file is logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventFnt");
        }
    }

    /**
     * The code is taken from the first field, and every row with that code is removed. A line
     * with a non-numeric first field is logged and skipped.
     */
    public void deletarEventFnt(String FILENAME) throws IOException {
        String linha;
        int atualizados = 0;
        String[] campos = null;
        boolean falhou = false;

        // The reader sits outside the database try, so an IOException from opening or reading
        // propagates to the caller and the file-removal step below never runs.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();

                while ((linha = reader.readLine()) != null) {
                    // split always returns at least one element, so campos[0] exists and only a
                    // number format error needs handling.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int codigo_da_fonte;
                    try {
                        codigo_da_fonte = Integer.parseInt(campos[0]);
                    } catch (NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    String cmd = "SELECT id from eventfnt WHERE  codigo_da_fonte=" +codigo_da_fonte;
                    System.out.println(cmd);
                    // The query only decides whether a DELETE is sent; the id it returns is not
                    // used.
                    ResultSet res = stm.executeQuery(cmd);
                    System.out.println("Entrou:" + res);

                    if (res.next()) {

                        // atualizados grows by one per line that issued a DELETE, whatever number
                        // of rows that DELETE removed.
                        String queryDelete = "DELETE from eventfnt WHERE  codigo_da_fonte=" +codigo_da_fonte;
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);

                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("EventFnt excluída: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed DELETE skips only this line, but falhou then keeps the
                            // file.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A connection, statement or lookup failure ends the loop here, so later lines are
                // not processed.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Releases nothing itself: each method opens its reader and connection in try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventFnt.");
    }
}
