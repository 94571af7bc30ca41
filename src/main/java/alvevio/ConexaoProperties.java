/*
 * Opens a direct JDBC connection to MySQL or PostgreSQL using settings from alvevio.properties in
 * the working directory, and restores a SQL file by feeding it to a local mysql client.
 * getConnection and executaFile both call loadParams first, which refills the shared static fields
 * host, user, key, db and driver that the rest of the code reads. The key is decrypted with
 * CryptoUtil only at connect time. closeConnection and restartConnection act on the pool in
 * ConexaoPropertiesHikari, not on connections made here.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import util.CryptoUtil;

/**
 * Opens a fresh JDBC connection per call using alvevio.properties from the working directory, and
 * restores a SQL file through the local mysql client.
 */
public class ConexaoProperties {

	/**
	 * Filled by loadParams on each call; a failed read keeps the previous values, or null before
	 * the first successful read.
	 */
	private static String host, user, key, db, driver;
	/**
	 * Written by getConnection once DriverManager returns; a failing attempt leaves the earlier
	 * text in place.
	 */
	public static String status = "Não conectou...";

	// conecta mysql/postgres
	public static Connection getConnection() {
		loadParams();
		Connection connection = null;
		try {
			String url = null;
			// Defaults to the PostgreSQL class so the postgres case can load it as is; the null
			// and mysql branches replace it.
			String driverName = "org.postgresql.Driver";
			
			if (null == driver) {
			driverName = "com.mysql.cj.jdbc.Driver"; // driver mysql padrão
			Class.forName(driverName);
			
			url = "jdbc:mysql://" + host + "/" + db;

			} else {
				// Matching is case sensitive; any value other than postgres or mysql matches no
				// case, and url stays null.
				switch (driver) {
				case "postgres":
					Class.forName(driverName);
					url = "jdbc:postgresql://" + host + "/" + db; 
					break;
				case"mysql":
					driverName = "com.mysql.cj.jdbc.Driver"; 
					Class.forName(driverName);
					url = "jdbc:mysql://" + host + "/" + db; 
					break;
				}
			}

			// The key is decrypted just before use, so the static field holds only the encrypted
			// form.
			connection = DriverManager.getConnection(url, user, CryptoUtil.decrypt(key));
			
			if (connection != null) {
				status = "STATUS--->Conectado com sucesso!";
			} else {
				status = "STATUS--->Não foi possivel realizar conexão";
			}
			return connection;

		} catch (ClassNotFoundException e) {
			System.out.println("O driver expecificado nao foi encontrado.");
			return null;
		} catch (SQLException ex) {
			System.out.println("Nao foi possivel conectar ao Banco de Dados.");
			System.out.println(ex);
			return null;
		}
	}

	public String getHost() {
		return host;
	}

	public static String statusConection() {
		return status;
	}

	public static boolean closeConnection() {
		try {
			// Borrows a connection from the Hikari pool and closes it; returns false when the pool
			// gives none or close throws.
			Connection c = ConexaoPropertiesHikari.getConnection();
			if (c == null) {
				return false;
			}
			c.close();
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	public static Connection restartConnection() {
		ConexaoProperties.closeConnection();
		// Returns a pool connection from ConexaoPropertiesHikari, not a direct one from
		// getConnection.
		return ConexaoPropertiesHikari.getConnection();
	}

	//carrega o alvevio.properties
	public static void loadParams() {
		Properties prop = new Properties();

		InputStream input = null;

		try {
			// A relative path, so the file is looked up in the process working directory.
			input = new FileInputStream("alvevio.properties");
			// carrega propriedades
			prop.load(input);
			host = prop.getProperty("host");
			user = prop.getProperty("user");
			key = prop.getProperty("key");
			db = prop.getProperty("db");
			driver = prop.getProperty("driver");

			// The key is printed masked; the other settings appear in full.
			System.out.println(host + "/" + db + " " + user + ":****" + " " + driver);

		} catch (IOException io) {

		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException io) {
				}
			}
		}
	}

	// restaurar backup via file
	public static void executaFile(String caminhoArquivo) throws IOException {
        // Carregar parâmetros de configuração
        loadParams();
        // Only the two fixed XAMPP locations are checked; without either, the restore is skipped
        // with a message and no exception.
        String caminhoMySQL = getMySQLPath();
        
        if (caminhoMySQL == null) {
            System.err.println("MySQL não encontrado em C:\\ ou D:\\");
            return;
        }

        // Usar ProcessBuilder para executar o mysql com o arquivo como entrada
        ProcessBuilder processBuilder = new ProcessBuilder(caminhoMySQL, "-v", "-u", String.valueOf(user), String.valueOf(db));
        // The client runs from its own bin folder with -v, the user and the database;
        // String.valueOf turns a missing value into the text null. The SQL file becomes its
        // standard input, and stderr is merged into stdout so one reader sees both.
        processBuilder.directory(new File(caminhoMySQL).getParentFile());
        processBuilder.redirectInput(new File(caminhoArquivo));
        processBuilder.redirectErrorStream(true);

        // Iniciar o processo
        Process process = processBuilder.start();

        // Ler a saída do processo
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // Draining the output before waitFor keeps the child from blocking on a full pipe.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
        }

        // Aguardar o término do processo
        try {
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                System.err.println("Erro ao executar o comando. Código de saída: " + exitCode);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing as IOException, so callers can still
            // detect the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Processo interrompido", e);
        }
    }
    //verifica se o MySQL está instalado
    private static String getMySQLPath(){
        // C: is tried before D:, so when both drives have an install, the one on C: is used.
        String caminhoC = "C:\\xampp\\mysql\\bin\\mysql.exe";
        String caminhoD = "D:\\xampp\\mysql\\bin\\mysql.exe";
    
        if (new File(caminhoC).exists()) {
            return caminhoC;
        } else if (new File(caminhoD).exists()) {
            return caminhoD;
        } else {
            return null;
        }

    }
}
