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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports rounding rows from a text file whose fields are separated by "},{". Each row is
 * identified by codigo_escola, ano, etapa and valor. Parsed values are kept in instance fields, so
 * one instance should not run two imports at the same time.
 */
public class Arredond implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Arredond.class);
    private int recnum;
    private int codigo_escola;
    private String ano;
    private String etapa;
    private int valor;
    private int vlr_arredondado;

    public Arredond() {
    }

    /**
     * For each line, a row with an existing key gets its recnum and vlr_arredondado updated, and
     * any other line is inserted. Both IOException and SQLException are caught inside and keep the
     * file; the counts are still logged after such an error.
     */
    public void salvarArredond(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        int count = 0; // Contador para rastrear o número de operações no batch
        // The count covers updates and inserts together, so one flush may hold any mix of the two.
        // Both statements are executed on every flush.
        final int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;
        Set<String> chavesNovas = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM arredond WHERE codigo_escola=? AND ano=? AND etapa=? AND valor=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE arredond SET recnum=?, vlr_arredondado=? WHERE codigo_escola=? AND ano=? AND etapa=? AND valor=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO arredond (recnum, codigo_escola, ano, etapa, valor, vlr_arredondado) VALUES (?,?,?,?,?,?)");) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes the braces and comma match literally instead of as regex
                    // syntax. The -1 limit keeps trailing empty fields. For example,
                    // "7},{15},{2023},{EF},{6},{7" yields six parts: recnum 7, codigo_escola 15,
                    // ano "2023", etapa "EF", valor 6 and vlr_arredondado 7.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = campos[2];
                    etapa = campos[3];
                    valor = Integer.parseInt(campos[4]);
                    vlr_arredondado = Integer.parseInt(campos[5]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar recnum: {} - {}", exception.getMessage(), recnum, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setString(2, ano);
                    selectStmt.setString(3, etapa);
                    selectStmt.setInt(4, valor);
                    // Rows that are queued but not yet flushed are not visible to this lookup, so
                    // a key already queued for insert sends the insert batch first.
                    String chave = codigo_escola + "|" + ano + "|" + etapa + "|" + valor;
                    if (chavesNovas.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                        chavesNovas.clear();
                    }
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, vlr_arredondado);
                        updateStmt.setInt(3, codigo_escola);
                        updateStmt.setString(4, ano);
                        updateStmt.setString(5, etapa);
                        updateStmt.setInt(6, valor);
                        // Adiciona ao batch...
                        updateStmt.addBatch();
                        atualizados++;
                        count++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setString(3, ano);
                        insertStmt.setString(4, etapa);
                        insertStmt.setInt(5, valor);
                        insertStmt.setInt(6, vlr_arredondado);
                        // Adiciona ao batch...
                        insertStmt.addBatch();
                        chavesNovas.add(chave);
                        novos++;
                        count++;
                    }

                    // Executa o batch a cada 118 registros
                    if (count == batchsize) {
                        // Updates are sent before inserts in every flush. A failed update batch
                        // does not skip the inserts.
                        count = 0;  // Reseta o contador antes do batch, também se ele falhar
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                        insertStmt.executeBatch();
                        chavesNovas.clear();
                        logger.info("Arredond(s):" + (atualizados + novos));
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        // Closes this line's result before the next line runs the same select
                        // again.
                        res.close();
                    }
                }
            }

            // Executa quaisquer operações restantes no batch
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
                insertStmt.executeBatch();
                logger.info("Arredond(s):" + (atualizados + novos));
            }
            connection.close();
            selectStmt.close();
            updateStmt.close();
            insertStmt.close();
        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }
        // The input file is removed even when some lines failed to parse, but kept when a line or
        // a batch failed to save, so it can be loaded again.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Reads the same "},{" format and deletes matching arredond rows in batches of 118, then
     * deletes the file. Only the first five fields of each line are parsed here.
     */
    public void deletarArredond(String FILENAME) throws IOException {
        int excluido = 0;
        int count = 0; // Contador para rastrear o número de operações no batch
        final int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM arredond WHERE codigo_escola=? AND ano=? AND etapa=? AND valor=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM arredond WHERE codigo_escola=? AND ano=? AND etapa=? AND valor=?");) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = campos[2]; etapa = campos[3]; valor = Integer.parseInt(campos[4]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar recnum: {} - {}", exception.getMessage(), recnum, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setString(2, ano);
                    selectStmt.setString(3, etapa);
                    selectStmt.setInt(4, valor);
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Deletar registro
                        deleteStmt.setInt(1, codigo_escola);
                        deleteStmt.setString(2, ano);
                        deleteStmt.setString(3, etapa);
                        deleteStmt.setInt(4, valor);
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                        // This is logged when the delete is queued, before the batch actually
                        // runs.
                        logger.info("Escola:" + codigo_escola + " Ano:" + ano + " Etapa:" + etapa + " Valor:" + valor + " excluída.");
                    }

                    // Executa o batch a cada 118 registros
                    if (count == batchsize) {
                        // The count rises only for matched rows, so lines without a match never
                        // trigger a flush.
                        count = 0;  // Reseta o contador antes do batch, também se ele falhar
                        deleteStmt.executeBatch();
                        logger.info("Arredond(s): {}", excluido);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        res.close();
                    }
                }
            }
            // Executa quaisquer operações restantes no batch
            if (count > 0) {
                deleteStmt.executeBatch();
                logger.info("Arredond(s): {}", excluido);
            }
            connection.close();
            selectStmt.close();
            deleteStmt.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        logger.info("{} Registro(s) excluído(s)", excluido);

        logger.info("Finalizando deleteArredond");
    }

    /**
     * Only logs. Each method opens and closes its own connection, so nothing is held between
     * calls.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Arredond.");
    }
}
