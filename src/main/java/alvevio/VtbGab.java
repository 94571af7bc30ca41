package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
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

import util.JdbcUtil;

/**
 * Loads and removes vtbgab rows from text files of "},{"-separated fields read as ISO-8859-1, keyed
 * by cod_vtb, fase, prova. Each call opens and closes its own connection, so close() only logs.
 */
public class VtbGab implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(VtbGab.class);
    private static final int BATCH_SIZE = 118;

    /**
     * Line: recnum},{cod_vtb},{fase},{prova. The row of the key is updated by id, or the line is
     * inserted, in batches of BATCH_SIZE. The file is deleted at the end, unless the connection,
     * a read, a lookup or a batch failed.
     */
    public void salvarVtbGab(String FILENAME) {
        logger.info("Iniciando salvarVtbGab");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbgab WHERE cod_vtb=? AND fase=? AND prova=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbgab SET recnum=?, cod_vtb=?, fase=?, prova=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbgab (recnum, cod_vtb, fase, prova) VALUES (?,?,?,?)")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, fase, prova;
                BigDecimal cod_vtb;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setBigDecimal(1, cod_vtb);
                    selectStmt.setInt(2, fase);
                    selectStmt.setInt(3, prova);
                    String chave = cod_vtb + "|" + fase + "|" + prova;
                    if (count > 0 && pendentes.contains(chave)) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "vtbgab", "vtbgab", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "vtbgab", "vtbgab", count);
                        count = 0;
                        pendentes.clear();
                    }
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // The update sets the insert's columns in the same order, then WHERE id=?.
                        PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                        int i = 1;
                        stmt.setInt(i++, recnum);
                        stmt.setBigDecimal(i++, cod_vtb);
                        stmt.setInt(i++, fase);
                        stmt.setInt(i++, prova);
                        if (stmt == updateStmt) {
                            stmt.setInt(i, res.getInt(1));
                            atualizados++;
                        } else {
                            pendentes.add(chave);
                            novos++;
                        }
                        stmt.addBatch();
                    }
                    // Queued inserts are not seen by the lookup, so a key repeated before a flush
                    // flushes the pending batches first.
                    if (++count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "vtbgab", "vtbgab", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "vtbgab", "vtbgab", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("VtbGab(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(updateStmt, "vtbgab", "vtbgab", count);
                falhou |= !JdbcUtil.executeBatch(insertStmt, "vtbgab", "vtbgab", count);
                logger.info("VtbGab(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbGab: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbGab");
        }
    }

    /**
     * Line: recnum},{cod_vtb},{fase},{prova. recnum is only validated; the first row of the key is
     * deleted by id, in batches. The file is deleted at the end, unless the connection, a read,
     * a lookup or a batch failed.
     */
    public void deletarVtbGab(String FILENAME) {
        logger.info("Iniciando deletarVtbGab");
        int excluido = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbgab WHERE cod_vtb=? AND fase=? AND prova=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbgab WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                BigDecimal cod_vtb;
                int fase, prova;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    Integer.parseInt(campos[0]); // recnum: apenas validado
                    int i = 1;
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setBigDecimal(1, cod_vtb);
                    selectStmt.setInt(2, fase);
                    selectStmt.setInt(3, prova);
                    try (ResultSet res = selectStmt.executeQuery()) {
                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1));
                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }
                    }
                    if (count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(deleteStmt, "vtbgab", "vtbgab", count);
                        count = 0;
                        logger.info("VtbGab(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(deleteStmt, "vtbgab", "vtbgab", count);
                logger.info("VtbGab(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deletarVtbGab: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarVtbGab");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em VtbGab.");
    }
}
