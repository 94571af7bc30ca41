package alvevio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CryptoUtil;

/**
 * A connection to the vendor's central MySQL database (escolasp, alunosp, financp, edupaylog,
 * kedudados), from the keys hostComputex, userComputex, keyComputex (encrypted) and dbComputex of
 * alvevio.properties. Callers open one connection per file and close it.
 */
public class ConexaoMySQLComputex {
    private static final Logger logger = LoggerFactory.getLogger(ConexaoMySQLComputex.class);

    public static Connection getConnection() throws SQLException {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            prop.load(input);
        } catch (IOException e) {
            throw new SQLException("ConexaoMySQLComputex não configurada: " + e.getMessage());
        }
        String host = prop.getProperty("hostComputex");
        String user = prop.getProperty("userComputex");
        String db = prop.getProperty("dbComputex");
        if (host == null || user == null || db == null) {
            throw new SQLException("ConexaoMySQLComputex não configurada");
        }
        String url = "jdbc:mysql://" + host + "/" + db;
        logger.info("Conectando à base Computex: {}", url);
        return DriverManager.getConnection(url, user, CryptoUtil.decrypt(prop.getProperty("keyComputex")));
    }
}
