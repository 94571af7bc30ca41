/*
 * Loads access records from a text file into the esacesso table, or deletes them, one line at a
 * time. Each line is split on },{ and copied into the instance fields. insertEsacesso,
 * updateEsacesso and definirFiltro read those fields, so each of them runs only after a line has
 * been parsed. A row is identified by codigo_local, data, hora, entrada_saida and matricula, and
 * is looked up by that key before it is written, unless the table was empty at the start.
 * falhaGravacao is reset by each entry point, set by a failed write, and checked before the input
 * file is deleted.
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
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESacessoNovo {

    private final static Logger logger = LoggerFactory.getLogger(ESacessoNovo.class);

    /**
     * recnum is stored and overwritten on update, but it is not part of the key used to find a
     * row.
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
     * Set by insertEsacesso, updateEsacesso and the delete step when a statement fails. Each entry
     * point clears it at its start and reads it after the loop to decide whether the input file is
     * kept.
     */
    private boolean falhaGravacao;

    /**
     * For each line, either updates the row matching the five key columns or inserts a new one.
     * SQL errors end the loop and keep the file, as do an IOException or a failed write.
     */
    public void salvarESAcesso(String FILENAME) throws IOException {

        String linha;
        int atualizados = 0;
        int novos = 0;
        int iCount = 0;
        String[] campos = null;
        // Cleared here so that a failure from an earlier call on the same object does not keep
        // this file.
        falhaGravacao = false;

        // The file is read as ISO-8859-1, one record per line. An IOException from opening or
        // reading leaves the method before any deletion.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // This connection serves only the count and the existence lookups. insertEsacesso and
            // updateEsacesso each take their own connection from ConexaoPropertiesHikari, so two
            // pooled connections are held during a write.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                Statement stm = connection.createStatement();
                // The count is read once, from esacesso, before any line is read. When it is zero,
                // every line is inserted without the existence lookup.
                String queryCount = "SELECT COUNT(*) FROM esacesso";
                ResultSet resCount = stm.executeQuery(queryCount);

                // COUNT(*) yields a single row, so this loop runs once. iCount is not refreshed
                // later, so when the table started empty, a key that appears on two lines of the
                // file produces two inserts.
                while (resCount.next()) {
                    iCount = resCount.getInt(1);
                }

                while ((linha = reader.readLine()) != null) {
                    try {
                        // The separator is quoted so its braces and comma are matched literally.
                        // The limit of -1 keeps trailing empty fields, so a line ending in },{
                        // still yields an empty last field instead of one field fewer. A line
                        // needs 17 fields: with only 16, reading campos[16] throws and the line is
                        // skipped.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // Fields are assigned in order. If a parse fails, the fields before it
                        // hold this line's values and the rest keep the previous line's, so the
                        // line is skipped without an insert or update.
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
                        // A malformed line does not set falhaGravacao, so it is dropped while the
                        // file can still be deleted at the end.
                        logger.error("Erro ao processar recnum: {} - {}", new Object[]{exception.getMessage(), this.recnum, exception});
                        continue;
                    }

                    if (iCount == 0) {
                        insertEsacesso();
                        ++novos;
                        logger.info("ESacesso(s) cadastrada(s): {}", novos);
                        continue;
                    }
                    // The WHERE clause has six placeholders for five key columns, because data is
                    // compared twice. definirFiltro fills them in this order, starting at index 1.
                    String cmd = "SELECT matricula from esacesso WHERE "
                            + " codigo_local = ?"
                            + " and (data = ? or (data is null and ? is null))"
                            + " and hora= ?"
                            + " and entrada_saida = ?"
                            + " and matricula = ?";
                    boolean existe;
                    // An SQLException from this lookup has no catch inside the loop. It reaches
                    // the outer catch, which logs it and returns, so the remaining lines are not
                    // processed and the file is kept.
                    try (PreparedStatement select = connection.prepareStatement(cmd)) {
                        definirFiltro(select, 1);
                        ResultSet res = select.executeQuery();
                        // Only whether a matching row exists is used; the selected matricula is
                        // never read.
                        existe = res.next();
                        res.close();
                    }
                    if (existe) {
                        // Writes report failure only through falhaGravacao and never throw, so the
                        // loop continues after a failed write and the check after the loop decides
                        // whether the file survives.
                        updateEsacesso();
                        ++atualizados;
                        logger.info("ESacesso(s) atualizada(s): {}", atualizados);
                        continue;
                    }
                    insertEsacesso();
                    ++novos;
                    logger.info("ESacesso(s) cadastrada(s): {}", novos);
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            }
        }
        // After a failed write the method returns here, so neither the deletion nor the summary
        // counts happen.
        if (falhaGravacao) {
            return;
        }
        File fileTxt = new File(FILENAME);
        // delete() returns false instead of throwing when the file cannot be removed. In that case
        // nothing is logged about it, but the counts below are still reported.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

/**
 * Deletes the row matching each line's five key columns. Only the first six fields are read. A
 * malformed line is logged and skipped; it does not keep the file.
 */
public void deletarESAcesso(String FILENAME) throws IOException {

        String linha;
        int atualizados = 0;
        String[] campos = null;
        // Cleared so that a failure from an earlier call does not block this file's deletion.
        falhaGravacao = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                while ((linha = reader.readLine()) != null) {
                   
                    // Only the first six fields are read, so extra fields are ignored. A line with
                    // fewer than six fields throws inside the try below and is skipped.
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
                    // The lookup uses the same key and the same binding as the delete, so the
                    // delete runs only when at least one matching row was seen. A key with no row
                    // is passed over without counting or failing.
                    String cmd = "SELECT matricula from esacesso WHERE "
                            + " codigo_local = ?"
                            + " and (data = ? or (data is null and ? is null))"
                            + " and hora= ?"
                            + " and entrada_saida = ?"
                            + " and matricula = ?";
                    boolean existe;
                    // This lookup has no catch of its own; its failure ends the method through the
                    // outer catch and keeps the file.
                    try (PreparedStatement select = connection.prepareStatement(cmd)) {
                        definirFiltro(select, 1);
                        ResultSet res = select.executeQuery();
                        existe = res.next();
                        res.close();
                    }
                    if (existe) {
                        String queryDelete = "DELETE FROM esacesso WHERE "
                                + " codigo_local = ?"
                                + " and (data = ? or (data is null and ? is null))"
                                + " and hora= ?"
                                + " and entrada_saida = ?"
                                + " and matricula = ?";
                        // A failed delete is logged and recorded in falhaGravacao, and the loop
                        // moves on to the next line.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            definirFiltro(pstmt, 1);
                            pstmt.executeUpdate();
                            // atualizados counts delete statements that ran, not rows removed. The
                            // count from executeUpdate is ignored, so a key that matches two rows
                            // adds one.
                            ++atualizados;
                            logger.info("ESacesso excluída: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhaGravacao = true;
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
        // Unlike salvarESAcesso, the count below is printed even when the file is kept.
        if (!falhaGravacao && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // This summary goes to standard output, not to the logger.
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Overwrites every column of the rows matching the current key with the current field values,
     * using its own pooled connection. Errors are logged and recorded in falhaGravacao instead of
     * thrown.
     */
    public void updateEsacesso() {
        String queryUpdate = "UPDATE esacesso SET "
                + "recnum=?, "
                + "codigo_local=?, "
                + "data=?, "
                + "hora=?, "
                + "entrada_saida=?, "
                + "matricula=?, "
                + "usuario_faltas=?, "
                + "faltas_lancadas=?, "
                + "data_faltas=?, "
                + "afinidade=?, "
                + "nome=?, "
                + "usuario=?, "
                + "aluno_escola=?, "
                + "aluno_ano=?, "
                + "aluno_grauserie=?, "
                + "aluno_turno=?, "
                + "aluno_turma=? WHERE "
                + " codigo_local = ?"
                + " and (data = ? or (data is null and ? is null))"
                + " and hora= ?"
                + " and entrada_saida = ?"
                + " and matricula = ?";

        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

            try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                pstmt.setInt(1, this.recnum);
                pstmt.setString(2, this.codigo_local);
                // A blank placeholder of ten spaces, the text null or an empty string becomes SQL
                // NULL. Any other text is bound as a string.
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
                // data_faltas gets the same mapping to NULL as data.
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
                // The key columns go into parameters 18 to 23, right after the 17 SET values.
                // Their order must match the WHERE clause. data is bound twice, with the same
                // NULL mapping as above.
                definirFiltro(pstmt, 18);
                // The number of updated rows is not checked. If the key matches nothing, no row
                // changes and no failure is recorded.
                pstmt.executeUpdate();
                pstmt.close();
            } catch (SQLException e) {
                logger.error("Erro durante a operação: ", e);
                falhaGravacao = true;
            }
            connection.close();
        } catch (SQLException e) {
            logger.error("Erro: ", e);
            falhaGravacao = true;
        }
    }

    /**
     * Inserts one row from the current field values on its own pooled connection. The 17
     * placeholders follow the order of the column list, so adding a column means changing both the
     * list and every later binding index.
     */
    public void insertEsacesso() {
        String queryInsert = "INSERT INTO esacesso ("
                + "recnum, "
                + "codigo_local, "
                + "data, "
                + "hora, "
                + "entrada_saida, "
                + "matricula, "
                + "usuario_faltas, "
                + "faltas_lancadas, "
                + "data_faltas, "
                + "afinidade, "
                + "nome, "
                + "usuario, "
                + "aluno_escola, "
                + "aluno_ano, "
                + "aluno_grauserie, "
                + "aluno_turno, "
                + "aluno_turma "
                + ") VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)";

        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

            try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                pstmt.setInt(1, this.recnum);
                pstmt.setString(2, this.codigo_local);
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
                // No existence check is made here; salvarESAcesso decides beforehand whether to
                // insert or update.
                pstmt.execute();
                pstmt.close();
            } catch (SQLException e) {
                logger.error("Erro durante a operação: ", e);
                falhaGravacao = true;
            }
        } catch (SQLException e) {
            logger.error("Erro: ", e);
            falhaGravacao = true;
        }
    }

    // Binds the five columns that identify an access record, starting at the given parameter index
    private void definirFiltro(PreparedStatement pstmt, int inicio) throws SQLException {
        // inicio lets one binding serve the lookup and the delete, which start at 1, and the
        // update, which starts at 18. It always fills six parameters, from inicio to inicio+5.
        pstmt.setString(inicio, this.codigo_local);
        // data is bound twice with the same NULL mapping as on insert, so a row whose date was
        // stored as NULL is matched by the "is null" branch.
        if ((this.data.equals("          ")) || (this.data.equals("null")) || (this.data.isEmpty())) {
            pstmt.setNull(inicio + 1, java.sql.Types.DATE);
            pstmt.setNull(inicio + 2, java.sql.Types.DATE);
        } else {
            pstmt.setString(inicio + 1, this.data);
            pstmt.setString(inicio + 2, this.data);
        }
        pstmt.setString(inicio + 3, this.hora);
        pstmt.setString(inicio + 4, this.entrada_saida);
        pstmt.setInt(inicio + 5, this.matricula);
    }
}
