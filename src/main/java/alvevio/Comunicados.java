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
 * Loads comunicados_definicao rows (the command word comunicado) from text files of "},{"-separated
 * fields read as ISO-8859-1, keyed by codigo. SincronizaThread calls it directly, without try, so
 * every IOException and SQLException is caught and logged here, as Notifica does.
 */
public class Comunicados {

    private static final Logger logger = LoggerFactory.getLogger(Comunicados.class);
    private static final int BATCH_SIZE = 118;

    /**
     * Line: recnum},{codigo. The row of the key is updated by id, or the line is inserted, in
     * batches of BATCH_SIZE. The file is deleted at the end unless opening, reading, a lookup or
     * a batch failed.
     */
    public void salvarComunicados(String FILENAME) {
        logger.info("Iniciando salvarComunicados");
        int atualizados = 0;
        int novos = 0;
        Set<Integer> pendentes = new HashSet<>();
        int count = 0;
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM comunicados_definicao WHERE codigo=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE comunicados_definicao SET recnum=?, codigo=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO comunicados_definicao (recnum, codigo) VALUES (?,?)")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, codigo;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    codigo = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setInt(1, codigo);
                    if (count > 0 && pendentes.contains(codigo)) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "comunicados_definicao", "comunicados_definicao", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "comunicados_definicao", "comunicados_definicao", count);
                        count = 0;
                        pendentes.clear();
                    }
                    try (ResultSet res = selectStmt.executeQuery()) {
                        // The update sets the insert's columns in the same order, then WHERE id=?.
                        PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                        int i = 1;
                        stmt.setInt(i++, recnum);
                        stmt.setInt(i++, codigo);
                        if (stmt == updateStmt) {
                            stmt.setInt(i, res.getInt(1));
                            atualizados++;
                        } else {
                            pendentes.add(codigo);
                            novos++;
                        }
                        stmt.addBatch();
                    }
                    // Queued inserts are not seen by the lookup, so a key repeated before a flush
                    // flushes the pending batches first.
                    if (++count == BATCH_SIZE) {
                        falhou |= !JdbcUtil.executeBatch(updateStmt, "comunicados_definicao", "comunicados_definicao", count);
                        falhou |= !JdbcUtil.executeBatch(insertStmt, "comunicados_definicao", "comunicados_definicao", count);
                        count = 0;
                        pendentes.clear();
                        logger.info("Comunicados(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            if (count > 0) {
                falhou |= !JdbcUtil.executeBatch(updateStmt, "comunicados_definicao", "comunicados_definicao", count);
                falhou |= !JdbcUtil.executeBatch(insertStmt, "comunicados_definicao", "comunicados_definicao", count);
                logger.info("Comunicados(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarComunicados: ", ex);
            falhou = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarComunicados");
        }
    }
}
