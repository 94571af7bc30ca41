/*
 * Builds one shared HikariCP pool for the MySQL database named in alvevio.properties and hands out
 * connections from it. The static block runs loadParams once when the class is first used, so
 * getConnection relies on that load having set dataSource. Failures while loading or borrowing are
 * logged and written to the public status text rather than thrown. restartConnection closes the
 * pool, rebuilds it from the file and borrows a fresh connection, while dbname rereads the file
 * just for the db value.
 */
package alvevio;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CryptoUtil;

/**
 * One shared HikariCP pool built from alvevio.properties; the static block builds it once when
 * the class loads.
 */
public class ConexaoPropertiesHikari {
    private static final Logger logger = LoggerFactory.getLogger(ConexaoPropertiesHikari.class);
    /**
     * Null until loadParams succeeds; a failed reload keeps whatever pool was set before.
     */
    private static HikariDataSource dataSource;
    public static String status = "Não conectou...";

    static {
        loadParams();
    }

    //carrega o alvevio.properties 
    public static void loadParams() {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            logger.info("Carregando propriedades de conexão...");

            prop.load(input);

            // Configura o HikariConfig
            HikariConfig config = new HikariConfig();
            String host = prop.getProperty("host");
            String user = prop.getProperty("user");
            String key = prop.getProperty("key");
            // key is decrypted right after these reads, before the required-field check, and is
            // not itself one of the required fields.
            String db = prop.getProperty("db");
            
            //decriptografa a senha para conectar a base
            key = CryptoUtil.decrypt(key); 

            if (host == null || user == null || db == null) {
                logger.error("Propriedades obrigatórias estão faltando: host, user ou db.");
                throw new IllegalArgumentException("Uma ou mais propriedades obrigatórias estão faltando no arquivo de configuração.");
            }

            // Always a MySQL URL; the driver property that ConexaoProperties reads is not used
            // here.
            String url = "jdbc:mysql://" + host + "/" + db;

            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl(url);
            config.setUsername(user);
            config.setPassword(key);

            logger.info("Configurando HikariCP com URL: {}", url);

            // Configurações do HikariCP
            config.setMaximumPoolSize(40); // Número máximo de conexões
            config.setMinimumIdle(3); // Número mínimo de conexões inativas
            // 600000 ms is 10 minutes before an idle connection above the 3 kept idle may be
            // retired; the 60000 ms below lets a borrower wait up to one minute.
            config.setIdleTimeout(600000); // Tempo máximo inativo de conexão em milissegundos
            config.setConnectionTimeout(60000); // Tempo máximo de espera por uma conexão em milissegundos
            config.setConnectionTestQuery("SELECT 1"); // Teste de validação de conexão
            config.setAutoCommit(true); // Controla o commit automático de transações
            config.setPoolName("HikariPool-AlveVio"); // Nome do pool de conexões

            // Creating the data source starts the pool, so bad settings fail here and land in the
            // generic Exception catch below.
            dataSource = new HikariDataSource(config);

            status = "STATUS--->Conectado com sucesso!";
            logger.info("Conexão HikariCP estabelecida com sucesso.");

        } catch (IOException e) {
            logger.error("Erro durante a operação: ", e);
            status = "STATUS--->Não foi possível carregar as configurações.";
        } catch (IllegalArgumentException e) {
            logger.error("Erro durante a operação: ", e);
            status = "STATUS--->" + e.getMessage();
        } catch (Exception e) {
            logger.error("Erro na configuração do HikariCP: ", e);
            status = "STATUS--->Erro na configuração do HikariCP.";
        }
    }

    //conexão mysql
    public static Connection getConnection() {
        try {
            if (dataSource != null) {
                // When all 40 connections are in use this waits up to the 60 s connection timeout;
                // a timeout arrives as SQLException and becomes null here.
                return dataSource.getConnection();
            } else {
                logger.error("DataSource não foi inicializado.");
                throw new SQLException("DataSource não foi inicializado.");
            }
        } catch (SQLException e) {
            logger.error("Erro durante a obtenção da conexão: ", e);
            status = "STATUS--->Não foi possível obter a conexão.";
            return null;
        }
    }

    public static String statusConection() {
        return status;
    }

    public static boolean closeConnection() {
        if (dataSource != null) {
            // dataSource is not cleared here; only a later successful loadParams replaces it.
            dataSource.close();
            return true;
        }
        logger.warn("Tentativa de fechar uma conexão já fechada ou não inicializada.");
        return false;
    }
    
    //reinicia conexão
    public static Connection restartConnection() {
        logger.info("Reiniciando conexão...");
        closeConnection();
        // Rebuilds the pool from the current file, so edits to alvevio.properties take effect on
        // restart.
        loadParams();
        return getConnection();
    }
    
    public static String dbname(){
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            prop.load(input);
        } catch (IOException e) {
            logger.error("Erro durante a operação: ", e);
        }
        // Returns null when the file cannot be read or has no db entry.
        return prop.getProperty("db");
    }
}
