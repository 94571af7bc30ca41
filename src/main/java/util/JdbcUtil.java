package util;

import alvevio.WebhookService;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcUtil {
    private static final Logger logger = LoggerFactory.getLogger(JdbcUtil.class);
    /**
     * Binds values to consecutive placeholders starting at startIndex. JDBC indexes are 1-based,
     * so startIndex 3 with three values fills 3, 4 and 5.
     */
    public static void preencherParametros(PreparedStatement stmt, int startIndex, Object... valores) throws SQLException {
        for (int i = 0; i < valores.length; i++) {
            Object val = valores[i];
            int index = startIndex + i;

            if (val == null) {
                stmt.setObject(index, null);
            } else if (val instanceof Integer) {
                stmt.setInt(index, (Integer) val);
            } else if (val instanceof String) {
                stmt.setString(index, (String) val);
            } else if (val instanceof Double) {
                stmt.setDouble(index, (Double) val);
            } else if (val instanceof Float) {
                stmt.setFloat(index, (Float) val);
            } else if (val instanceof Boolean) {
                stmt.setBoolean(index, (Boolean) val);
            } else if (val instanceof java.sql.Date) {
                stmt.setDate(index, (java.sql.Date) val);
            } else if (val instanceof java.util.Date) {
                stmt.setTimestamp(index, new java.sql.Timestamp(((java.util.Date) val).getTime()));
            } else if (val instanceof Long) {
                stmt.setLong(index, (Long) val);
            } else if (val instanceof Enum<?> e) {
                stmt.setString(index, e.name());
            } else if (val instanceof java.math.BigDecimal) {
                stmt.setBigDecimal(index, (java.math.BigDecimal) val);
            } else {
                System.err.println("Tipo não tratado diretamente: " + val.getClass().getName() + ". Usando setObject.");
                stmt.setObject(index, val);
            }
        }
    }
    /**
     * On failure the batch is cleared and the error is sent to the webhook. Nothing is rethrown,
     * so callers carry on; false tells them the batch failed. The info line is logged only after
     * success.
     */
    public static boolean executeBatch(PreparedStatement stmt, String tipo, String comando, int lote) {
        try {
            stmt.executeBatch();
            logger.info("Processando batch do tipo '{}' com comando '{}' lote '{}' ", tipo, comando, lote);
            return true;
        } catch (SQLException ex) {
            logger.error("Erro ao executar batch de {}: ", tipo, ex);
            try {
                stmt.clearBatch();
                WebhookService webhook = new WebhookService();
                webhook.analytics(comando, ex.getMessage());
            } catch (SQLException clearEx) {
                logger.warn("Erro ao limpar batch de {}: ", tipo, clearEx);
            }
            return false;
        }
    }
    /**
     * Rows of a failed batch that were not written. The driver goes on past a failing row and
     * marks only that one EXECUTE_FAILED; rows missing from getUpdateCounts() never ran.
     */
    public static int naoGravadas(SQLException ex, int lote) {
        if (!(ex instanceof BatchUpdateException b)) {
            return lote;
        }
        int falhas = lote - b.getUpdateCounts().length;
        for (int n : b.getUpdateCounts()) {
            if (n == Statement.EXECUTE_FAILED) {
                falhas++;
            }
        }
        return falhas;
    }
    /**
     * Removes from lote, the rows of a failed batch in the order they were queued, those that
     * naoGravadas counts as not written, and keeps the rest.
     */
    public static void descartarNaoGravadas(List<?> lote, SQLException ex) {
        int[] feitos = ex instanceof BatchUpdateException b ? b.getUpdateCounts() : new int[0];
        for (int k = lote.size() - 1; k >= 0; k--) {
            if (k >= feitos.length || feitos[k] == Statement.EXECUTE_FAILED) {
                lote.remove(k);
            }
        }
    }
    /**
     * " 42 " gives 42. Non-numeric text gives 0, which cannot be told apart from a real 0. A null
     * value throws NullPointerException.
     */
    public static int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static java.sql.Date parseDateSafe(String value, String formato) {
        if (value == null || value.trim().isEmpty() || value.trim().equals("null") || value.trim().equals("          ")) {
            return null;
        }

        try {
            // A new formatter is created per call because SimpleDateFormat is not thread-safe.
            // Non-lenient parsing rejects day 31 of February instead of rolling it over. parse
            // reads only a leading match, so trailing text is ignored. An invalid pattern throws
            // IllegalArgumentException, which is not caught.
            SimpleDateFormat sdf = new SimpleDateFormat(formato);
            sdf.setLenient(false);
            java.util.Date utilDate = sdf.parse(value.trim());
            return new java.sql.Date(utilDate.getTime());
        } catch (ParseException e) {
            // Data inválida: ignora e retorna null
            return null;
        }
    }
}
