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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Each method opens and closes its own connection. The fields only hold the line being parsed, so
 * one instance must not run two methods at the same time.
 */
public class SelFinan implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SelFinan.class);
    private int recnum;
    private int matricula;
    private int codigo_escola;
    private int ano;
    private int codigo_usuario;
    private String texto;
    private String logomarca;

    public void salvarSelFinan(String FILENAME) throws IOException {
        logger.info("Iniciando salvarSelFinan");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int pendentesAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        Set<String> pendentes = new HashSet<>();
        // Queued rows are sent after every 118 lines. The remainder is sent after the loop.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        // Errors while opening the file or getting a connection are logged, not thrown. The
        // finally block then keeps the file.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM selfinan WHERE codigo_usuario=? AND matricula=? AND codigo_escola=? AND ano=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE selfinan SET recnum=?, texto=?, logomarca=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO selfinan (recnum, matricula, codigo_escola, ano, codigo_usuario, texto, logomarca) VALUES (?,?,?,?,?,?,?)")) {
                falhou = false;

                while ((linha = reader.readLine()) != null) {
                    try {
                        // A save line has seven fields: recnum, matricula, codigo_escola, ano,
                        // codigo_usuario, texto, logomarca. The -1 limit keeps a trailing empty
                        // logomarca. For example, "7},{1001},{3},{9},{15},{Aviso},{" gives seven
                        // fields with logomarca = "".
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // A line that is short or has a non-numeric key field is logged and
                        // skipped.
                        recnum = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]);
                        ano = Integer.parseInt(campos[3]);
                        codigo_usuario = Integer.parseInt(campos[4]);
                        texto = campos[5];
                        logomarca = campos[6];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Log da exceção
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue; // Continua para a próxima linha
                    }

                    // The row is identified by codigo_usuario, matricula, codigo_escola and ano
                    // together. The order of these parameters differs from the insert column
                    // order.
                    selectStmt.setInt(1, codigo_usuario);
                    selectStmt.setInt(2, matricula);
                    selectStmt.setInt(3, codigo_escola);
                    selectStmt.setInt(4, ano);

                    try {
                        // Queued inserts only run at the flush, so the same key repeated within
                        // 118 lines sends the queued inserts before the query.
                        String chave = codigo_usuario + "|" + matricula + "|" + codigo_escola + "|" + ano;
                        if (pendentes.contains(chave)) {
                            try {
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                                falhou = true;
                            }
                            pendentes.clear();
                        }
                        // Execução da query
                        res = selectStmt.executeQuery();
                        if (res.next()) {
                            // Atualiza o registro existente
                            updateStmt.setInt(1, recnum);
                            updateStmt.setString(2, texto);
                            updateStmt.setString(3, logomarca);
                            updateStmt.setInt(4, res.getInt(1));
                            updateStmt.addBatch();
                            // The rows of a failed batch that were not written are taken off these
                            // counters again.
                            atualizados++;
                            pendentesAtualizados++;
                        } else {
                            // Insere um novo registro
                            insertStmt.setInt(1, recnum);
                            insertStmt.setInt(2, matricula);
                            insertStmt.setInt(3, codigo_escola);
                            insertStmt.setInt(4, ano);
                            insertStmt.setInt(5, codigo_usuario);
                            insertStmt.setString(6, texto);
                            insertStmt.setString(7, logomarca);
                            insertStmt.addBatch();
                            pendentes.add(chave);
                            novos++;
                        }
                        // Tentar executar o batch
                        if (++count == batchsize) {
                            try {
                                updateStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                // Log da exceção
                                logger.error("Erro ao executar batch: ", sqlEx);
                                atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                                falhou = true;
                            }
                            try {
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                // Log da exceção
                                logger.error("Erro ao executar batch: ", sqlEx);
                                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                                falhou = true;
                            }
                            // The count is reset even when the flush failed, so a failed batch is
                            // not sent again.
                            count = 0;
                            pendentesAtualizados = 0;
                            pendentes.clear();
                            logger.info("SelFinan(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException sqlEx) {
                        // Log da exceção
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    } finally {
                        // Fechar ResultSet
                        if (res != null) {
                            try {
                                res.close();
                            } catch (SQLException sqlEx) {
                                // Log do fechamento do ResultSet
                                logger.error("Erro ao fechar ResultSet: ", sqlEx);
                            }
                        }
                    }
                }

                // Executa os lotes restantes
            if (count > 0) {
                // This block runs only when the line total is not a multiple of 118.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    // Log da exceção
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("SelFinan(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    // Log da exceção
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Log da exceção
            logger.error("Erro durante a operação de salvarSelFinan: ", ex);
            falhou = true;
        } finally {

            // Fechar recursos e deletar o arquivo
            if (res != null) {
                try {
                    // The loop already closed this ResultSet. A second close has no effect in
                    // JDBC.
                    res.close();
                } catch (SQLException sqlEx) {
                    // Log do fechamento do ResultSet
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The input file is deleted only when no read, connection or database step failed.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);

            logger.info("Finalizando salvarSelFinan");
        }
    }

    /** 
     * Exclui os registros de selfinan listados no arquivo e remove o arquivo ao final.
     *
     * @param FILENAME Caminho para o arquivo de texto contendo os dados
     * @throws IOException Se ocorrer um erro ao ler o arquivo
     */
    public void deletarSelFinan(String FILENAME) throws IOException {

        int atualizados = 0;
        String[] campos = null;
        boolean falhou = false;

        // A read failure propagates as IOException and skips the file deletion. SQL failures that
        // end the loop are logged and return before it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {

                    // A delete line has four fields: matricula first and codigo_usuario last,
                    // which is not the save layout. A malformed line is logged and skipped.
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        matricula = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        codigo_usuario = Integer.parseInt(campos[3]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Log da exceção
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue; // Continua para a próxima linha
                    }

                    String cmd = "SELECT recnum FROM selfinan WHERE codigo_usuario=" + codigo_usuario + " AND matricula=" + matricula + " AND codigo_escola=" + codigo_escola + " AND ano=" + ano;
                    ResultSet res = stm.executeQuery(cmd);

                    // Only keys that still exist are deleted and counted in atualizados.
                    if (res.next()) {
                        String queryDelete = "DELETE FROM selfinan WHERE codigo_usuario=" + codigo_usuario + " AND matricula=" + matricula + " AND codigo_escola=" + codigo_escola + " AND ano=" + ano;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("SelFinan  Matrícula:" + matricula + " Escola:" + codigo_escola + " Ano:" + ano + " Usuário:" + codigo_usuario + " excluído: {}", atualizados);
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
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /** 
     * Exclui todos os registros de selfinan dos usuários listados no arquivo
     * e remove o arquivo ao final.
     *
     * @param FILENAME Caminho para o arquivo de texto contendo os dados
     * @throws IOException Se ocorrer um erro ao ler o arquivo
     */
    public void limparSelFinan(String FILENAME) throws IOException {

        String[] campos = null;
        boolean falhou = false;

        // Only the first field, codigo_usuario, is read. Every row of that user is deleted,
        // whatever its matricula, escola or ano. A user with no rows is still logged.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // A malformed line is logged and skipped.
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        codigo_usuario = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Log da exceção
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue; // Continua para a próxima linha
                    }
                    String queryDelete = "DELETE from selfinan WHERE  codigo_usuario=" + codigo_usuario;
                    try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                        pstmt.executeUpdate();
                        logger.info("SelFinan codigo_usuario:" + codigo_usuario);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            }
        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * No resource lives beyond a single method call, so close only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em SelFinan.");
    }


}
