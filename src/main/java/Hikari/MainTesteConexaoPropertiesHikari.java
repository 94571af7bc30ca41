package Hikari;

import alvevio.ConexaoPropertiesHikari;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTesteConexaoPropertiesHikari {
    /**
     * Logger para registrar informações do programa.
     */
    private static final Logger logger = LoggerFactory.getLogger(MainTesteConexaoPropertiesHikari.class);

    public static void main(String[] args) {
        // Carregar parâmetros de conexão
        ConexaoPropertiesHikari.loadParams();

        // Verificar o status da conexão
        logger.info(ConexaoPropertiesHikari.statusConection());

        // Obter uma conexão e verificar se está aberta
        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            if (connection != null && !connection.isClosed()) {
                logger.info("Conexão estabelecida com sucesso!");
            } else {
                logger.info("Falha ao estabelecer a conexão.");
            }
        } catch (SQLException e) {
            logger.error("Erro durante a operação: ", e);
        }

        // Tentar fechar a conexão
        if (ConexaoPropertiesHikari.closeConnection()) {
            logger.info("Conexão fechada com sucesso!");
        } else {
            logger.info("Falha ao fechar a conexão.");
        }
    }
}
