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

import util.JdbcUtil;

/**
 * Loads and removes tabelas rows from text files of "},{"-separated fields read as ISO-8859-1,
 * keyed by tabela, item. Each call opens and closes its own connection, so close() only logs.
 */
public class Tabelas implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Tabelas.class);
    private static final int BATCH_SIZE = 118;

    /**
     * Line: recnum},{tabela},{item. The row of the key is updated by id, or the line is inserted,
     * in batches of BATCH_SIZE. The file is deleted at the end unless a read, connection, lookup
     * or batch failed.
     */
    public void salvarTabelas(String FILENAME) {
        logger.info("Iniciando salvarTabelas");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM tabelas WHERE tabela=? AND item=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE tabelas SET recnum=?, tabela=?, item=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO tabelas (recnum, tabela, item) VALUES (?,?,?)")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, tabela, item;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    tabela = Integer.parseInt(campos[i++]);
                    item = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, tabela);
                    selectStmt.setInt(2, item);
                    String chave = tabela + "|" + item;
                    if (count > 0 && pendentes.contains(chave)) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "tabelas", "tabelas", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "tabelas", "tabelas", count);
                        count = 0;
                        pendentes.clear();
                    }
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // The update sets the insert's columns in the same order, then WHERE id=?.
                        PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                        int i = 1;
                        stmt.setInt(i++, recnum);
                        stmt.setInt(i++, tabela);
                        stmt.setInt(i++, item);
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
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "tabelas", "tabelas", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "tabelas", "tabelas", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("Tabelas(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(updateStmt, "tabelas", "tabelas", count);
                falhou |= !JdbcUtil.executeBatch(insertStmt, "tabelas", "tabelas", count);
                logger.info("Tabelas(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarTabelas: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarTabelas");
        }
    }

    /**
     * Line: recnum},{tabela},{item. recnum is only validated; the first row of the key is deleted
     * by id, in batches. The file is deleted at the end unless a read, connection, lookup or batch
     * failed.
     */
    public void deletarTabelas(String FILENAME) {
        logger.info("Iniciando deletarTabelas");
        int excluido = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM tabelas WHERE tabela=? AND item=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM tabelas WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int tabela, item;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    Integer.parseInt(campos[0]); // recnum: apenas validado
                    int i = 1;
                    tabela = Integer.parseInt(campos[i++]);
                    item = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, tabela);
                    selectStmt.setInt(2, item);
                    try (ResultSet res = selectStmt.executeQuery()) {
                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1));
                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }
                    }
                    if (count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(deleteStmt, "tabelas", "tabelas", count);
                        count = 0;
                        logger.info("Tabelas(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(deleteStmt, "tabelas", "tabelas", count);
                logger.info("Tabelas(s): {} excluídos", excluido);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deletarTabelas: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletarTabelas");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Tabelas.");
    }
}
