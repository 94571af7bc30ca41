/*
 * Reads a parameter file line by line and parses the first fourteen "},{"-separated fields of each
 * line into instance fields. It then queries the avaliar table for every school code from
 * escola_ini to escola_fim and every serie value from 15 to 23 except 20. One pooled connection
 * and its prepared statements stay open for the whole file. Parsing and querying share data only
 * through the instance fields, so the query loop always sees the values of the line just parsed.
 */
package comandos;

import alvevio.ConexaoPropertiesHikari;

import java.io.BufferedReader;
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

public class CalcularViaComandos {

    private static final Logger logger = LoggerFactory.getLogger(CalcularViaComandos.class);

    /**
     * Set from the current line; a successful parse overwrites every field from ano to
     * forca_calculos before the query loop reads them.
     */
    private int ano;
    private String etapa;
    private int escola_ini;
    private int escola_fim;
    private int serie_ini;
    private int serie_fim;
    private String turnos;
    private int turma_ini;
    private int turma_fim;
    private int seq_ini;
    private int seq_fim;
    private int ignorar_aprovados;
    private int somente_seletor_n;
    private int forca_calculos;
    private String calcularEtapa;

    public void calcular(String FILENAME) throws IOException, SQLException {

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;

        // ISO-8859-1 maps every byte to a character, so reading never fails on malformed bytes;
        // the resources close in reverse order when the file ends or an exception escapes.
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmtCapturar_Definicao = connection.prepareStatement("SELECT * FROM avaliar WHERE codigo_escola=? AND ano=? AND ? >= serie_inicial AND ? <= serie_final"); PreparedStatement selectStmtCarga_Horaria_das_Disciplinas_do_Aluno = connection.prepareStatement("SELECT d.grau_serie, d.ordem_avaliacao, d.cod_disciplina, d.reprova, d.peso_componente, d.pertence_elenco FROM notas n INNER JOIN discs d ON n.codigo_escola=d.codigo_escola AND n.ano=d.ano AND n.cod_disciplina=d.cod_disciplina  WHERE n.matricula=? AND n.codigo_escola=? AND n.ano=? AND n.etapa='F'"); PreparedStatement selectStmtAtualizar_Faltas_do_Aluno = connection.prepareStatement("SELECT d.reprova, d.base_componente, d.tem_componentes, n.faltas, n.faltas_acum FROM notas n INNER JOIN discs d ON n.codigo_escola=d.codigo_escola AND n.ano=d.ano AND n.cod_disciplina=d.cod_disciplina  WHERE n.matricula=? AND n.codigo_escola=? AND n.ano=? AND n.etapa=?"); PreparedStatement selectStmtNotasAlteradas = connection.prepareStatement("SELECT alterou_nota FROM matrics WHERE matricula=? AND ano=?"); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM tabela WHERE id = ?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE tabela SET recnum=?, id=?, texto=? WHERE id=?"); PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO tabela (recnum, id, texto) VALUES (?, ?, ?)");) {

            // Leitura do arquivo
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes the braces literal and limit -1 keeps trailing empty
                    // fields; "2024},{F},{1" gives ["2024","F","1"], while a leading "{" would
                    // stay in campos[0] and fail parseInt.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    this.ano = Integer.parseInt(campos[0]);
                    this.etapa = campos[1];
                    this.escola_ini = Integer.parseInt(campos[2]);
                    this.escola_fim = Integer.parseInt(campos[3]);
                    this.serie_ini = Integer.parseInt(campos[4]);
                    this.serie_fim = Integer.parseInt(campos[5]);
                    this.turnos = campos[6];
                    this.turma_ini = Integer.parseInt(campos[7]);
                    this.turma_fim = Integer.parseInt(campos[8]);
                    this.seq_ini = Integer.parseInt(campos[9]);
                    this.seq_fim = Integer.parseInt(campos[10]);
                    this.ignorar_aprovados = Integer.parseInt(campos[11]);
                    this.somente_seletor_n = Integer.parseInt(campos[12]);
                    this.forca_calculos = Integer.parseInt(campos[13]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Fewer than fourteen fields, or a non-numeric one, skips the line; fields
                    // parsed before the failure keep their new values until the next good line
                    // overwrites them.
                    logger.error("Erro durante a operação: ", exception);
                    continue;
                }
                try {
                    for (int i = escola_ini; i <= escola_fim; i++) {
                        // Eight serie values per school, so schools 1 to 3 give 24 queries; an
                        // escola_ini above escola_fim runs none.
                        for (int j = 15; j <= 23; j++) {
                            if (j == 20) {
                                continue;
                            }
                            // The same j fills both bounds, matching rows whose
                            // serie_inicial..serie_final range contains j.
                            selectStmtCapturar_Definicao.setInt(1, i);
                            selectStmtCapturar_Definicao.setInt(2, ano);
                            selectStmtCapturar_Definicao.setInt(3, j);
                            selectStmtCapturar_Definicao.setInt(4, j);
                            // Executing the statement again closes its previous ResultSet under
                            // JDBC, so only the last one needs the close in finally.
                            res = selectStmtCapturar_Definicao.executeQuery();
                            if (this.forca_calculos == 1) {
                            }

                        }
                    }
                } catch (SQLException e) {
                    // A query failure ends the loops for this line only; reading continues with
                    // the next line.
                    logger.error("Erro durante a operação: ", e);
                } finally {
                    // Fecha o ResultSet
                    if (res != null) {
                        // res keeps the last ResultSet across lines; closing an already closed
                        // ResultSet does nothing under JDBC.
                        res.close();
                    }
                }
            }

        }
    }
}
