package util;

import alvevio.ConexaoPropertiesHikari;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenhaGestor {
    private static final Logger logger = LoggerFactory.getLogger(SenhaGestor.class);

    /**
     * The limit date of the contract, which the vendor syncs into computex.data_limite. Logs the
     * days left; a missing or past date throws, and Main logs it.
     */
    public static void verificarLimite() throws SQLException {
        try (Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement stmt = connection.prepareStatement("SELECT data_limite FROM computex");
             ResultSet rs = stmt.executeQuery()) {
            Date limite = rs.next() ? rs.getDate("data_limite") : null;
            if (limite == null) {
                throw new IllegalStateException("Data limite não encontrada em computex");
            }
            long dias = ChronoUnit.DAYS.between(LocalDate.now(), limite.toLocalDate());
            if (dias < 0) {
                throw new IllegalStateException("Data limite vencida em " + limite);
            }
            logger.info("Data limite {}: {} dia(s) restante(s)", limite, dias);
        }
    }
}
