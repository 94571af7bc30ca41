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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the monitmen row (folders, URLs, sockets and current year) from text files of
 * "},{"-separated fields read as ISO-8859-1. The table holds one row, which every reader takes as
 * the first row: a line updates that row or inserts it when the table is empty. Each call opens and
 * closes its own connection, so close() only logs.
 */
public class MonitMen implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(MonitMen.class);

    /**
     * Line:
     * recnum},{pasta_leitura},{url_interno},{url_externo},{url_local},{socket_interno},{socket_externo},{caminho_bitmaps},{pasta_gravacao},{ano_corrente.
     * Each line runs at once rather than in a batch, so a second line finds the row that the first
     * one inserted. The file is deleted at the end, unless reading it, the connection or a
     * statement failed.
     */
    public void salvarMonitMen(String FILENAME) {
        logger.info("Iniciando salvarMonitMen");
        int atualizados = 0;
        int novos = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM monitmen LIMIT 1");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE monitmen SET recnum=?, pasta_leitura=?, url_interno=?, url_externo=?, url_local=?, socket_interno=?, socket_externo=?, caminho_bitmaps=?, pasta_gravacao=?, ano_corrente=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO monitmen (recnum, pasta_leitura, url_interno, url_externo, url_local, socket_interno, socket_externo, caminho_bitmaps, pasta_gravacao, ano_corrente) VALUES (?,?,?,?,?,?,?,?,?,?)")) {
            manterArquivo = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum, ano_corrente;
                String pasta_leitura, url_interno, url_externo, url_local, socket_interno, socket_externo, caminho_bitmaps, pasta_gravacao;
                try {
                    String[] campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    pasta_leitura = campos[i++];
                    url_interno = campos[i++];
                    url_externo = campos[i++];
                    url_local = campos[i++];
                    socket_interno = campos[i++];
                    socket_externo = campos[i++];
                    caminho_bitmaps = campos[i++];
                    pasta_gravacao = campos[i++];
                    ano_corrente = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try (ResultSet res = selectStmt.executeQuery()) {
                    // The update sets the insert's columns in the same order, then WHERE id=?.
                    PreparedStatement stmt = res.next() ? updateStmt : insertStmt;
                    int i = 1;
                    stmt.setInt(i++, recnum);
                    stmt.setString(i++, pasta_leitura);
                    stmt.setString(i++, url_interno);
                    stmt.setString(i++, url_externo);
                    stmt.setString(i++, url_local);
                    stmt.setString(i++, socket_interno);
                    stmt.setString(i++, socket_externo);
                    stmt.setString(i++, caminho_bitmaps);
                    stmt.setString(i++, pasta_gravacao);
                    stmt.setInt(i++, ano_corrente);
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
                    manterArquivo = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarMonitMen: ", ex);
            manterArquivo = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarMonitMen");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em MonitMen.");
    }
}
