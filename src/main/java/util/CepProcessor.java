/*
 * Collects the distinct CEP values from eight columns of the alunos table and passes each one in
 * turn to CepService for lookup and saving. Values that are not exactly eight digits are dropped
 * first, so hyphenated or padded entries are never looked up.
 */
package util;

import alvevio.ConexaoPropertiesHikari;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class CepProcessor {

    /**
     * matches() tests the whole string: "01001000" passes, while "01001-000" and " 01001000" fail.
     */
    private static final Pattern CEP_PATTERN = Pattern.compile("\\d{8}");

    public void processarTodosCeps() throws InterruptedException {
        Set<String> ceps = obterCepsDistintos();
        CepService cepService = new CepService();

        for (String cep : ceps) {
            try {
                // CEPs are processed one after another; an error for one CEP is printed and the
                // loop moves on to the next.
                cepService.processarCep(cep);
            } catch (IOException | SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private Set<String> obterCepsDistintos() {
        String sql = "SELECT DISTINCT cep FROM alunos " +
                "UNION SELECT DISTINCT pai_cep FROM alunos " +
                "UNION SELECT DISTINCT mae_cep FROM alunos " +
                "UNION SELECT DISTINCT rsp_cep FROM alunos " +
                "UNION SELECT DISTINCT co_cep FROM alunos " +
                "UNION SELECT DISTINCT pai_emp_cep FROM alunos " +
                "UNION SELECT DISTINCT mae_emp_cep FROM alunos " +
                "UNION SELECT DISTINCT co_emp_cep FROM alunos";

        Set<String> ceps = new HashSet<>();
        // UNION already removes duplicates across the columns. A SQL failure becomes an unchecked
        // IllegalStateException, which ends the run before any lookup. The HashSet gives no fixed
        // processing order.
        try (Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String cep = rs.getString(1);
                if (cep != null && CEP_PATTERN.matcher(cep).matches()) {
                    ceps.add(cep);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Falha ao obter CEPs distintos", e);
        }
        return ceps;
    }
}
