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
import java.sql.Types;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Loads computex rows (contract number, version, limit date) from text files of "},{"-separated
 * fields read as ISO-8859-1. The table holds one row, which every reader takes as the first row: a
 * line updates that row or inserts it when the table is empty. Each call opens and closes its own
 * connection, so close() only logs.
 */
public class Computex implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Computex.class);
    private static final int BATCH_SIZE = 118;

    /**
     * Line: recnum},{numero_contrato},{versao},{data_limite. Each line runs at once rather than in
     * a batch, so a second line finds the row that the first one inserted. The file is deleted at
     * the end unless opening, reading or a database step failed.
     */
    public void salvarComputex(String FILENAME) {
        logger.info("Iniciando salvarComputex");
        int atualizados = 0;
        int novos = 0;
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM computex LIMIT 1");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE computex SET recnum=?, numero_contrato=?, versao=?, data_limite=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO computex (recnum, numero_contrato, versao, data_limite) VALUES (?,?,?,?)")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, numero_contrato;
                String versao, data_limite;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    numero_contrato = Integer.parseInt(campos[i++]);
                    versao = campos[i++];
                    data_limite = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try (ResultSet res = selectStmt.executeQuery()) {
                    // The update sets the insert's columns in the same order, then WHERE id=?.
                    PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                    int i = 1;
                    stmt.setInt(i++, recnum);
                    stmt.setInt(i++, numero_contrato);
                    stmt.setString(i++, versao);
                    // Ten spaces, "null" or an empty field become SQL NULL; any other text goes as
                    // a string.
                    if (data_limite.equals("          ") || data_limite.equals("null") || data_limite.isEmpty()) {
                        stmt.setNull(i++, Types.DATE);
                    } else {
                        stmt.setString(i++, data_limite);
                    }
                    if (stmt == updateStmt) {
                        stmt.setInt(i, res.getInt(1));
                        stmt.executeUpdate();
                        atualizados++;
                    } else {
                        stmt.executeUpdate();
                        novos++;
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarComputex: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarComputex");
        }
    }

    /**
     * Line: recnum},{numero_contrato. recnum is only validated; the first row of the key is deleted
     * by id, in batches. The file is deleted at the end unless opening, reading, a lookup or a
     * batch failed.
     */
    public void deletarComputex(String FILENAME) {
        logger.info("Iniciando deletarComputex");
        int excluido = 0;
        int count = 0;
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM computex WHERE numero_contrato=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM computex WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int numero_contrato;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    Integer.parseInt(campos[0]); // recnum: apenas validado
                    int i = 1;
                    numero_contrato = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, numero_contrato);
                    try (ResultSet res = selectStmt.executeQuery()) {
                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1));
                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }
                    }
                    if (count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(deleteStmt, "computex", "computex", count);
                        count = 0;
                        logger.info("Computex(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(deleteStmt, "computex", "computex", count);
                logger.info("Computex(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deletarComputex: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarComputex");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Computex.");
    }
}
