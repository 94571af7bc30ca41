/*
 * Loads access records from a text file into the esacesso table, or deletes them, one line at a
 * time. Each line is split on },{ into the instance fields, and the statement bindings and
 * definirFiltro then read those fields. A save is a single MySQL INSERT ... ON DUPLICATE KEY
 * UPDATE with no prior lookup. A delete first checks for the row by codigo_local, data, hora,
 * entrada_saida and matricula. A local falhou flag in each entry point decides whether the input
 * file is deleted after the loop.
 */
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

public class ESacessoV23_2 {

    private final static Logger logger = LoggerFactory.getLogger(ESacessoV23_2.class);

    /**
     * These fields carry one parsed line at a time from the parse step to the bindings, and they
     * are never cleared between lines.
     */
    private int recnum;
    private String codigo_local;
    private String data;
    private String hora;
    private String entrada_saida;
    private int matricula;
    private int usuario_faltas;
    private String faltas_lancadas;
    private String data_faltas;
    private String afinidade;
    private String nome;
    private int usuario;
    private int aluno_escola;
    private int aluno_ano;
    private int aluno_grauserie;
    private String aluno_turno;
    private int aluno_turma;

    /**
     * The file is deleted after the loop unless a single statement failed. A connection error or
     * an IOException also skips the deletion.
     */
    public void salvarESAcesso(String FILENAME) throws IOException {

        String linha;
        int registros = 0;
        // falhou is local to each call, so nothing carries over between calls. Only a failed
        // INSERT sets it; a malformed line does not.
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // Every statement in the loop runs on this one connection. A failure to obtain it goes
            // to the outer catch and returns before the file is touched.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                connection.createStatement();

                while ((linha = reader.readLine()) != null) {
                    try {
                        // A line needs 17 fields. The -1 limit keeps trailing empty fields, so a
                        // line ending in },{ still counts its empty last field. With 16 fields,
                        // reading campos[16] throws and the line is skipped.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // After a parse failure, the line is skipped and no statement runs for it.
                        this.recnum = Integer.parseInt(campos[0]);
                        this.codigo_local = campos[1];
                        this.data = campos[2];
                        this.hora = campos[3];
                        this.entrada_saida = campos[4];
                        this.matricula = Integer.parseInt(campos[5]);
                        this.usuario_faltas = Integer.parseInt(campos[6]);
                        this.faltas_lancadas = campos[7];
                        this.data_faltas = campos[8];
                        this.afinidade = campos[9];
                        this.nome = campos[10];
                        this.usuario = Integer.parseInt(campos[11]);
                        this.aluno_escola = Integer.parseInt(campos[12]);
                        this.aluno_ano = Integer.parseInt(campos[13]);
                        this.aluno_grauserie = Integer.parseInt(campos[14]);
                        this.aluno_turno = campos[15];
                        this.aluno_turma = Integer.parseInt(campos[16]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar recnum: {} - {}", new Object[]{this.recnum, exception.getMessage(), exception});
                        continue;
                    }

                    // Whether a line inserts or updates depends on the table's primary or unique
                    // keys, which this statement does not name. recnum is absent from the update
                    // list, so an existing row keeps its recnum while every other column takes the
                    // line's value.
                    String query = "INSERT INTO esacesso "
                            + "(recnum, codigo_local, data, hora, entrada_saida, matricula, usuario_faltas, faltas_lancadas, data_faltas, afinidade, "
                            + "nome, usuario, aluno_escola, aluno_ano, aluno_grauserie, aluno_turno, aluno_turma) "
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                            + "ON DUPLICATE KEY UPDATE codigo_local = VALUES(codigo_local), "
                            + "data = VALUES(data),"
                            + "hora = VALUES(hora),"
                            + "entrada_saida = VALUES(entrada_saida),"
                            + "matricula = VALUES(matricula),"
                            + "usuario_faltas = VALUES(usuario_faltas),"
                            + "faltas_lancadas = VALUES(faltas_lancadas),"
                            + "data_faltas = VALUES(data_faltas),"
                            + "afinidade = VALUES(afinidade),"
                            + "nome = VALUES(nome),"
                            + "usuario = VALUES(usuario),"
                            + "aluno_escola = VALUES(aluno_escola),"
                            + "aluno_ano = VALUES(aluno_ano),"
                            + "aluno_grauserie = VALUES(aluno_grauserie),"
                            + "aluno_turno = VALUES(aluno_turno),"
                            + "aluno_turma = VALUES(aluno_turma)";

                    // The statement is prepared again for each line. A failure is logged and
                    // recorded in falhou, and the loop goes on to the next line.
                    try (PreparedStatement pstmt = connection.prepareStatement(query)) {
                        pstmt.setInt(1, this.recnum);
                        pstmt.setString(2, this.codigo_local);
                        // Blank date text (ten spaces, the word null, or empty) is stored as NULL.
                        // definirFiltro applies the same rule, so a delete can still find these
                        // rows.
                        if ((this.data.equals("          ")) || (this.data.equals("null")) || (this.data.isEmpty())) {
                            pstmt.setNull(3, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(3, this.data);
                        }
                        pstmt.setString(4, this.hora);
                        pstmt.setString(5, this.entrada_saida);
                        pstmt.setInt(6, this.matricula);
                        pstmt.setInt(7, this.usuario_faltas);
                        pstmt.setString(8, this.faltas_lancadas);
                        // data_faltas is mapped to NULL by the same rule as data.
                        if ((this.data_faltas.equals("          ")) || (this.data_faltas.equals("null")) || (this.data_faltas.isEmpty())) {
                            pstmt.setNull(9, java.sql.Types.DATE);
                        } else {
                            pstmt.setString(9, this.data_faltas);
                        }
                        pstmt.setString(10, this.afinidade);
                        pstmt.setString(11, this.nome);
                        pstmt.setInt(12, this.usuario);
                        pstmt.setInt(13, this.aluno_escola);
                        pstmt.setInt(14, this.aluno_ano);
                        pstmt.setInt(15, this.aluno_grauserie);
                        pstmt.setString(16, this.aluno_turno);
                        pstmt.setInt(17, this.aluno_turma);
                        pstmt.executeUpdate();
                        // registros counts every statement that succeeded, whether it inserted or
                        // updated a row.
                        ++registros;
                        logger.info("ESacesso(s) registros(s):" + registros);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            }
        }
        File fileTxt = new File(FILENAME);
        // If any line failed to write, the file is kept. A connection error has already returned
        // above.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) cadastrado(s)", registros);

    }

    /**
     * A malformed line is logged and skipped; it does not keep the file.
     */
    public void deletarESAcesso(String FILENAME) throws IOException {

        String linha;
        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                while ((linha = reader.readLine()) != null) {

                    // Only the first six fields are read. A line with fewer than six fields throws
                    // inside the try below and is skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        this.recnum = Integer.parseInt(campos[0]);
                        this.codigo_local = campos[1];
                        this.data = campos[2];
                        this.hora = campos[3];
                        this.entrada_saida = campos[4];
                        this.matricula = Integer.parseInt(campos[5]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    // <=> is MySQL's null-safe equality and is true when both sides are NULL. One
                    // placeholder for data is therefore enough, and the clause has five parameters
                    // in all.
                    String cmd = "SELECT matricula from esacesso WHERE "
                            + " codigo_local = ?"
                            + " and data <=> ?"
                            + " and hora= ?"
                            + " and entrada_saida = ?"
                            + " and matricula = ?";
                    boolean existe;
                    // This lookup has no catch inside the loop, so its failure ends the method
                    // through the outer catch and the file is kept.
                    try (PreparedStatement select = connection.prepareStatement(cmd)) {
                        definirFiltro(select, 1);
                        ResultSet res = select.executeQuery();
                        existe = res.next();
                        res.close();
                    }
                    if (existe) {
                        String queryDelete = "DELETE FROM esacesso WHERE "
                                + " codigo_local = ?"
                                + " and data <=> ?"
                                + " and hora= ?"
                                + " and entrada_saida = ?"
                                + " and matricula = ?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            definirFiltro(pstmt, 1);
                            // The row count from executeUpdate is ignored. atualizados goes up
                            // once per line, even when the key matches several rows.
                            pstmt.executeUpdate();
                            ++atualizados;
                            logger.info("ESacesso excluída: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            }
        }
        File fileTxt = new File(FILENAME);
        // Only a failed delete keeps the file. A line whose key has no row is passed over without
        // setting falhou.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // The deletion count is printed to standard output even when the file is kept.
        System.out.println(atualizados + " Registro excluído");
    }

    // Binds the five columns that identify an access record, starting at the given parameter index
    private void definirFiltro(PreparedStatement pstmt, int inicio) throws SQLException {
        // Fills five parameters, from inicio to inicio+4, in the order codigo_local, data, hora,
        // entrada_saida, matricula, which matches both WHERE clauses above.
        pstmt.setString(inicio, this.codigo_local);
        // Blank dates are bound as NULL, as they are stored; the queries compare data with <=>.
        if ((this.data.equals("          ")) || (this.data.equals("null")) || (this.data.isEmpty())) {
            pstmt.setNull(inicio + 1, java.sql.Types.DATE);
        } else {
            pstmt.setString(inicio + 1, this.data);
        }
        pstmt.setString(inicio + 2, this.hora);
        pstmt.setString(inicio + 3, this.entrada_saida);
        pstmt.setInt(inicio + 4, this.matricula);
    }
}
