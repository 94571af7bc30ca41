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

/**
 * Applies a "},{"-separated ISO-8859-1 file to the resprec table, where a row is matched by
 * id_resprec and ordem. The fields hold the values of the line currently being processed.
 */
public class RespRec {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(
            RespRec.class);

    private int recnum;
    private int id_resprec;
    private int ordem;
    private String texto;

    /**
     * Each line is recnum},{id_resprec},{ordem},{texto. A matching row is updated through its id,
     * and any other line is inserted. Errors are logged rather than thrown, and the file is
     * deleted unless a read, connection or database step failed.
     */
    public void salvarRespRec(String FILENAME) throws IOException {
    logger.info("Iniciando salvarRespRec");

    int atualizados = 0;
    int novos = 0;
    int count = 0;
    // Stays true until the resources are open, so a null connection (NullPointerException
    // below) also keeps the file.
    boolean falhou = true;
    Set<String> pendentes = new HashSet<>();
    // Counts lines queued across both statements together. For example, 100 updates and 18 inserts
    // trigger one flush of both batches.
    int batchsize = 118;
    String linha = null;
    String[] campos = null;
    ResultSet res = null;

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
         Connection connection = ConexaoPropertiesHikari.getConnection();
         PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM resprec WHERE id_resprec=? AND ordem=?");
         PreparedStatement updateStmt = connection.prepareStatement("UPDATE resprec SET recnum=?, id_resprec=?, ordem=?, texto=? WHERE id=?");
         PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO resprec (recnum, id_resprec, ordem, texto) VALUES (?,?,?,?)")) {
        falhou = false;

        while ((linha = reader.readLine()) != null) {

            try {
                // The limit of -1 keeps trailing empty fields, so "1},{2},{3},{" gives an empty
                // texto. Text after a fourth separator is dropped.
                campos = linha.split(Pattern.quote("},{"), -1);
                recnum = Integer.parseInt(campos[0]);
                id_resprec = Integer.parseInt(campos[1]);
                ordem = Integer.parseInt(campos[2]);
                texto = campos[3];
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                logger.error("Erro ao processar linha: {} - {}", linha, exception);
                continue; // Pula para a próxima iteração
            }
            selectStmt.setInt(1, id_resprec);
            selectStmt.setInt(2, ordem);
            try {
                // Queued inserts have not run yet, so a second line with the same id_resprec and
                // ordem in one batch sends the queued inserts before the lookup.
                String chave = id_resprec + "|" + ordem;
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                    }
                    pendentes.clear();
                }
                res = selectStmt.executeQuery();

                if (res.next()) {
                    // Atualize o registro existente
                    updateStmt.setInt(1, recnum);
                    updateStmt.setInt(2, id_resprec);
                    updateStmt.setInt(3, ordem);
                    updateStmt.setString(4, texto);
                    updateStmt.setInt(5, res.getInt(1));
                    updateStmt.addBatch();
                    atualizados++;
                } else {
                    // Insira um novo registro
                    insertStmt.setInt(1, recnum);
                    insertStmt.setInt(2, id_resprec);
                    insertStmt.setInt(3, ordem);
                    insertStmt.setString(4, texto);
                    insertStmt.addBatch();
                    pendentes.add(chave);
                    novos++;
                }

                // The atualizados and novos counters count queued lines, not rows confirmed by the
                // database.
                count++;
                // Processar lote
                if (count == batchsize) {
                    try {
                        // Updates run before inserts. If the update batch throws, the insert batch
                        // still runs, and count is still reset.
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
                    count = 0;
                    pendentes.clear();
                    logger.info("RespRec(s): {} atualizados, {} novos", atualizados, novos);
                }
            } catch (SQLException sqlEx) {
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

       
        // Executar qualquer lote restante
        if (count > 0) {
            try {
                updateStmt.executeBatch();
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar lotes finais: ", sqlEx);
                falhou = true;
            }
            try {
                insertStmt.executeBatch();
                logger.info("RespRec(s): {} atualizados, {} novos", atualizados, novos);
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar lotes finais: ", sqlEx);
                falhou = true;
            }
        }
    } catch (IOException | SQLException ex) {
        logger.error("Erro durante a operação de salvarRespRec: ", ex);
        falhou = true;
    } finally {
        // Closing a ResultSet that is already closed is a no-op in JDBC, so repeating the close
        // from the loop is harmless.
        if (res != null) {
            try {
                res.close();  // Garante que o ResultSet será fechado
            } catch (SQLException sqlEx) {
                logger.error("Erro ao fechar res: ", sqlEx);
            }
        }
        // Remover o arquivo após processamento
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete())
            logger.info("{} foi deletado!", fileTxt.getName());
        
        linha = null;
        campos = null;
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
        logger.info("Finalizando salvarRespRec");
    }
}


    /**
     * Each line is id_resprec},{ordem. A line that fails to parse is logged and skipped. An
     * IOException or an SQLException that ends the loop leaves the file in place.
     */
    public void deletarRespRec(String FILENAME) throws IOException {

        int atualizados = 0;
        String linha;

        String[] campos = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {

                    campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                   id_resprec = Integer.parseInt(campos[0]);
                   ordem = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    String cmd = "SELECT id_resprec from resprec WHERE  id_resprec = " + id_resprec+ 
                            " AND ordem=" + ordem;

                    // An SQLException from this query is caught outside the loop, which stops
                    // processing of the remaining lines and keeps the file.
                    ResultSet res = stm.executeQuery(cmd);

                    // The DELETE removes every row matching the pair. atualizados counts lines
                    // whose pair existed.
                    if (res.next()) {

                        String queryDelete = "DELETE from resprec WHERE  id_resprec = " + id_resprec+ 
                                " AND ordem=" + ordem;
                        try ( PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

                            pstmt.execute();

                            atualizados++;

                            logger.info(" Código: " + id_resprec + " excluída");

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
                return;
            }
        }
        // Reached only after normal completion; a failed delete keeps the file.
        File fileTxt = new File(FILENAME);

        if (!falhou && fileTxt.delete()) { // returns Boolean value
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

}
