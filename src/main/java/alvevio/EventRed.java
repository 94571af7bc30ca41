package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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
 * Loads eventred rows from text files whose fields are separated by "},{", and removes rows listed
 * in a similar file. Both methods delete the input file when they finish without a read or
 * database error.
 */
public class EventRed implements AutoCloseable {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(EventRed.class);
    static final int BATCH_SIZE = 118;

    /**
     * Upserts one eventred row per line, keyed by codigo_reducao (field 1). A line with fewer than
     * nine fields or a non-numeric recnum or code is logged and skipped. Fields after the ninth
     * are ignored.
     */
    public void salvarEventRed(String FILENAME) throws IOException {

        logger.info("Iniciando salvarEventRed");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Statements are flushed every 118 queued rows, with updates and inserts counted together.
        int batchsize = BATCH_SIZE;
        String[] campos = null;
        ResultSet res = null;
        Set<Integer> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        int recnum,
                codigo_reducao;
        String tipo,
                descricao,
                perde_abatiment,
                reducao_minima,
                reducao_maxima,
                permite_na_pr1,
                autorizacao,
                linha;

        try {
            // ISO-8859-1 maps every byte to a character, so decoding never fails on unexpected
            // bytes.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                    Connection connection = ConexaoPropertiesHikari.getConnection();
                    PreparedStatement selectStmt = connection.prepareStatement("SELECT * from eventred WHERE codigo_reducao=?");
                    PreparedStatement updateStmt = connection.prepareStatement("UPDATE eventred SET recnum=?, descricao=?, tipo=?, perde_abatiment=?, reducao_minima=?, reducao_maxima=?, permite_na_pr1=?, autorizacao=? WHERE id=?");
                    PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO eventred (recnum, codigo_reducao, descricao, tipo, perde_abatiment, reducao_minima, reducao_maxima, permite_na_pr1, autorizacao) VALUES (?,?,?,?,?,?,?,?,?)");) {
                falhou = false;

                while ((linha = reader.readLine()) != null) {
                    try {
                        // The -1 limit keeps trailing empty fields, so "1},{2},{},{" yields four
                        // fields, the last two empty.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        codigo_reducao = Integer.parseInt(campos[1]);
                        descricao = campos[2];
                        tipo = campos[3];
                        perde_abatiment = campos[4];
                        reducao_minima = campos[5];
                        reducao_maxima = campos[6];
                        permite_na_pr1 = campos[7];
                        autorizacao = campos[8];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // Queued inserts run only at the next flush. A code already queued for insert
                    // in the same batch therefore flushes the pending inserts first.
                    selectStmt.setInt(1, codigo_reducao);

                    try {
                        if (pendentes.contains(codigo_reducao)) {
                            try {
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            pendentes.clear();
                        }
                        // Executar a query SELECT
                        res = selectStmt.executeQuery();

                        if (res.next()) {
                            ResultSetMetaData metaData = res.getMetaData();
                            StringBuilder result = new StringBuilder();
                            // Columns from 2 on, each followed by "},{", are compared with the raw
                            // line. Values 5, 101 and "X" give "5},{101},{X},{". Only a match,
                            // with or without the line's trailing separator, skips the line, and a
                            // SQL NULL appears as "null".
                            for (int i = 2; i <= metaData.getColumnCount(); i++) {
                                result.append(res.getString(i)).append("},{");
                            }

                            if (StringUtils.mesmaLinha(result.toString(), linha)) {
                                continue;
                            }

                            updateStmt.setInt(1, recnum);
                            updateStmt.setString(2, descricao);
                            updateStmt.setString(3, tipo);
                            updateStmt.setString(4, perde_abatiment);
                            updateStmt.setString(5, reducao_minima);
                            updateStmt.setString(6, reducao_maxima);
                            updateStmt.setString(7, permite_na_pr1);
                            updateStmt.setString(8, autorizacao);
                            // Column 1 of SELECT * is bound to id in the WHERE clause, so the
                            // table's first column has to be that id.
                            updateStmt.setInt(9, res.getInt(1));
                            updateStmt.addBatch();
                            atualizados++;

                        } else {
                            insertStmt.setInt(1, recnum);
                            insertStmt.setInt(2, codigo_reducao);
                            insertStmt.setString(3, descricao);
                            insertStmt.setString(4, tipo);
                            insertStmt.setString(5, perde_abatiment);
                            insertStmt.setString(6, reducao_minima);
                            insertStmt.setString(7, reducao_maxima);
                            insertStmt.setString(8, permite_na_pr1);
                            insertStmt.setString(9, autorizacao);
                            insertStmt.addBatch();
                            pendentes.add(codigo_reducao);
                            novos++;
                        }
                        // Lines skipped as unchanged never reach this counter.
                        count++;

                        if (count == batchsize) {
                            // Preparar para o próximo lote, também se o lote falhar
                            count = 0;
                            // Executar os comandos em lote

                            try {
                                updateStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            insertStmt.executeBatch();

                            pendentes.clear();
                            logger.info("EventRed(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException e) {
                        // An error here drops this line, or at a flush the rows of the failed
                        // insert batch; the file is kept and the loop goes on with the next one.
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }

                // Executar o restante dos comandos em lote
                if (count > 0) {
                    try {
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        falhou = true;
                    }
                    insertStmt.executeBatch();
                    logger.info("EventRed(s): {} atualizados, {} novos", atualizados, novos);
                }

            }
        } catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // This runs after read and database errors too, but then the file is kept so its rows
            // can be stored later.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                //deletar o arquivo, após basear a tabela
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // These totals count rows queued, not rows confirmed by the database.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);

            logger.info("Finalizando salvarEventRed");
        }
    }

    /**
     * Deletes every eventred row whose codigo_reducao equals the first field of a line.
     */
    public void deletarEventRed(String FILENAME) throws IOException {

        int atualizados = 0;
        String[] campos = null;
        ResultSet res = null;

        int codigo_reducao;
        boolean falhou = false;

        String linha;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection();) {
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Unlike the import file, the code here is the first field. A non-numeric
                    // value, including an empty line, is logged and the line skipped.
                    try {
                        codigo_reducao = Integer.parseInt(campos[0]);
                    } catch (NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    String cmd = "SELECT id from eventred WHERE  codigo_reducao=" + codigo_reducao;
                    System.out.println(cmd);
                    res = stm.executeQuery(cmd);
                    System.out.println("Entrou:" + res);
                    if (res.next()) {
                        String queryDelete = "DELETE from eventred WHERE  codigo_reducao=" + codigo_reducao;
                        System.out.println(queryDelete);
                        try (PreparedStatement deleteStmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(deleteStmt);
                            deleteStmt.executeUpdate();
                            atualizados++;
                            logger.info("EventRed excluída: {}", atualizados);
                            deleteStmt.close();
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
            //deletar o arquivo, após basear a tabela
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Holds no resources, so close only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventRed.");
    }

}
