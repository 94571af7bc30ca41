/*
 * Imports user records from delimited text files into the usuarios table and deletes users named
 * in another file. salvarUsuarios parses each line into the instance fields. It then looks the
 * user up by codigo_usuario and queues either an UPDATE by the row id or an INSERT. Both batches
 * are sent every 118 lines and once more after the last line. deletarUsuarios looks up each code
 * from a file's first field and deletes the matching row. Both methods read the file as
 * ISO-8859-1, get connections from ConexaoPropertiesHikari, and delete the input file only when no
 * error was flagged. The parsed values live in fields shared by every line, so one instance should
 * run one import at a time.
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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AutoCloseable only lets callers use try-with-resources: connections and statements are opened
 * and closed inside each method, and close just logs.
 */
public class Usuarios implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Usuarios.class);
    /**
     * These fields hold the current line's values in file order and are overwritten by each line
     * that parses. A line that fails partway leaves a mix of old and new values, but that line is
     * skipped before anything is bound.
     */
    private int recnum;
    private int codigo_usuario;
    private String nome;
    private String apelido;
    private String senha;
    private String lembranca;
    private String data_validade;
    private String e_mail;
    private String setor;
    private String data_ult_login;
    private int hora_ult_login;
    private String fotografia;
    private int escola_default;
    private int ano_default;
    private String ocor_outr_setor;
    private String etapa_default;
    private String consulta_notas;
    private String consulta_financ;
    private String consulta_geral;
    private String reducao_financ;
    private String quitacao_financ;
    private String remove_financ;
    private String remove_notas;
    private String atrib_salario;
    private String atrib_senha;
    private String cpf_informante;
    private String nome_informante;
    private int lotacao;
    private String cargo;
    private int estilo_visual;
    private int advogado_escola;
    private String grupo_da_serie;
    private int usa_agenda_edu;
    private String segs_agenda_edu;

    /**
     * Upserts users from a file with one user per line and 34 fields separated by "},{". A row is
     * matched on codigo_usuario: an existing row is updated by its id, otherwise a new row is
     * inserted. I/O and SQL errors are logged, never thrown, and keep the file; otherwise it is
     * deleted at the end.
     */
    public void salvarUsuarios(String FILENAME) throws IOException {
        logger.info("Iniciando salvarUsuarios");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // A single counter covers both batches, since count grows once per line whatever branch it
        // took; for example, 100 updates plus 18 inserts reach 118 and trigger one flush of each
        // batch.
        int batchsize = 118;

        String linha = null;
        String[] campos = null;
        // Declared outside the loop so the per-line finally and the method's finally can both
        // reach the last ResultSet opened.
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the codes queued in insertStmt's batch since its last flush, so a code repeated
        // within the file is caught before its first insert has run.
        Set<Integer> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM usuarios WHERE codigo_usuario=?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE usuarios SET recnum=?, nome=?, apelido=?, senha=?, lembranca=?, data_validade=?, e_mail=?, setor=?, data_ult_login=?, hora_ult_login=?, fotografia=?, escola_default=?, ano_default=?, ocor_outr_setor=?, etapa_default=?, consulta_notas=?, consulta_financ=?, consulta_geral=?, reducao_financ=?, quitacao_financ=?, remove_financ=?, remove_notas=?, atrib_salario=?, atrib_senha=?, cpf_informante=?, nome_informante=?, lotacao=?, cargo=?, estilo_visual=?, advogado_escola=?, grupo_da_serie=?, usa_agenda_edu=?, segs_agenda_edu=? WHERE id=?"); PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO usuarios (recnum, codigo_usuario, nome, apelido, senha, lembranca, data_validade, e_mail, setor, data_ult_login, hora_ult_login, fotografia, escola_default, ano_default, ocor_outr_setor, etapa_default, consulta_notas, consulta_financ, consulta_geral, reducao_financ, quitacao_financ, remove_financ, remove_notas, atrib_salario, atrib_senha, cpf_informante, nome_informante, lotacao, cargo, estilo_visual, advogado_escola, grupo_da_serie, usa_agenda_edu, segs_agenda_edu) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?, "
                + "?,?,?,?,?,?,?,?,?,?, "
                + "?,?,?,?,?,?,?,?,?,?, "
                + "?,?,?,?)")) {
            falhou = false;
            // Each line passes through parse, lookup, bind and batch; a bad line is skipped and
            // the loop goes on to the next one.
            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit of -1 keeps trailing empty fields, so "a},{b},{" gives three
                    // fields, "a", "b" and "", instead of two. Fields after the 34th are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // Integer.parseInt rejects blanks and padded numbers, so an empty or
                    // space-filled numeric field throws NumberFormatException. A line with fewer
                    // than 34 fields throws ArrayIndexOutOfBoundsException.
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_usuario = Integer.parseInt(campos[i++]);
                    nome = campos[i++];
                    apelido = campos[i++];
                    senha = campos[i++];
                    lembranca = campos[i++];
                    data_validade = campos[i++];
                    e_mail = campos[i++];
                    setor = campos[i++];
                    data_ult_login = campos[i++];
                    hora_ult_login = Integer.parseInt(campos[i++]);
                    fotografia = campos[i++];
                    escola_default = Integer.parseInt(campos[i++]);
                    ano_default = Integer.parseInt(campos[i++]);
                    ocor_outr_setor = campos[i++];

                    etapa_default = campos[i++];
                    consulta_notas = campos[i++];
                    consulta_financ = campos[i++];
                    consulta_geral = campos[i++];
                    reducao_financ = campos[i++];
                    quitacao_financ = campos[i++];
                    remove_financ = campos[i++];
                    remove_notas = campos[i++];
                    atrib_salario = campos[i++];
                    atrib_senha = campos[i++];

                    cpf_informante = campos[i++];
                    nome_informante = campos[i++];
                    lotacao = Integer.parseInt(campos[i++]);
                    cargo = campos[i++];
                    estilo_visual = Integer.parseInt(campos[i++]);
                    advogado_escola = Integer.parseInt(campos[i++]);
                    grupo_da_serie = campos[i++];

                    usa_agenda_edu = Integer.parseInt(campos[i++]);
                    segs_agenda_edu = campos[i++];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: ", exception);
                    continue;
                }

                // Only nome has its apostrophes swapped for the typographic right quote; every
                // other text field is bound as read.
                nome = nome.replaceAll("'", "’");

                // The code is bound before the possible flush, and that flush does not clear the
                // select's parameter.
                selectStmt.setInt(1, codigo_usuario);
                try {
                    // Queued inserts are not seen by the lookup, so a code already queued for
                    // insert has them sent first.
                    if (pendentes.contains(codigo_usuario)) {
                        try {
                            // Only the insert batch is sent here, and count is not reset. Queued
                            // updates stay pending, and the periodic flush still fires after 118
                            // lines in total.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, nome);
                        updateStmt.setString(i++, apelido);
                        updateStmt.setString(i++, senha);
                        updateStmt.setString(i++, lembranca);
                        // Ten spaces, the text "null" or an empty field become SQL NULL typed as
                        // DATE. Any other value goes through setString as is, so the driver or the
                        // database must turn the text into a date.
                        if (data_validade.equals("          ") || data_validade.equals("null") || data_validade.isEmpty()) {
                            updateStmt.setNull(i++, Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_validade);
                        }
                        updateStmt.setString(i++, e_mail);
                        updateStmt.setString(i++, setor);
                        if (data_ult_login.equals("          ") || data_ult_login.equals("null") || data_ult_login.isEmpty()) {
                            updateStmt.setNull(i++, Types.DATE);
                        } else {
                            updateStmt.setString(i++, data_ult_login);
                        }
                        updateStmt.setInt(i++, hora_ult_login);
                        updateStmt.setString(i++, fotografia);
                        updateStmt.setInt(i++, escola_default);
                        updateStmt.setInt(i++, ano_default);
                        updateStmt.setString(i++, ocor_outr_setor);
                        updateStmt.setString(i++, etapa_default);
                        updateStmt.setString(i++, consulta_notas);
                        updateStmt.setString(i++, consulta_financ);
                        updateStmt.setString(i++, consulta_geral);
                        updateStmt.setString(i++, reducao_financ);
                        updateStmt.setString(i++, quitacao_financ);

                        updateStmt.setString(i++, remove_financ);
                        updateStmt.setString(i++, remove_notas);
                        updateStmt.setString(i++, atrib_salario);
                        updateStmt.setString(i++, atrib_senha);
                        updateStmt.setString(i++, cpf_informante);
                        updateStmt.setString(i++, nome_informante);
                        updateStmt.setInt(i++, lotacao);
                        updateStmt.setString(i++, cargo);

                        updateStmt.setInt(i++, estilo_visual);
                        updateStmt.setInt(i++, advogado_escola);
                        updateStmt.setString(i++, grupo_da_serie);
                        updateStmt.setInt(i++, usa_agenda_edu);
                        updateStmt.setString(i++, segs_agenda_edu);
                        // Binding the id found by the lookup makes the update hit exactly that
                        // row, and codigo_usuario itself is never rewritten.
                        updateStmt.setInt(i++, res.getInt(1)); // WHERE id

                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        // Unlike the update, the insert binds codigo_usuario as its second
                        // parameter, matching the column list and its 34 placeholders.
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_usuario);
                        insertStmt.setString(i++, nome);
                        insertStmt.setString(i++, apelido);
                        insertStmt.setString(i++, senha);
                        insertStmt.setString(i++, lembranca);
                        if (data_validade.equals("          ") || data_validade.equals("null") || data_validade.isEmpty()) {
                            insertStmt.setNull(i++, Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_validade);
                        }
                        insertStmt.setString(i++, e_mail);
                        insertStmt.setString(i++, setor);
                        if (data_ult_login.equals("          ") || data_ult_login.equals("null") || data_ult_login.isEmpty()) {
                            insertStmt.setNull(i++, Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_ult_login);
                        }
                        insertStmt.setInt(i++, hora_ult_login);
                        insertStmt.setString(i++, fotografia);
                        insertStmt.setInt(i++, escola_default);
                        insertStmt.setInt(i++, ano_default);
                        insertStmt.setString(i++, ocor_outr_setor);
                        insertStmt.setString(i++, etapa_default);
                        insertStmt.setString(i++, consulta_notas);
                        insertStmt.setString(i++, consulta_financ);
                        insertStmt.setString(i++, consulta_geral);
                        insertStmt.setString(i++, reducao_financ);
                        insertStmt.setString(i++, quitacao_financ);

                        insertStmt.setString(i++, remove_financ);
                        insertStmt.setString(i++, remove_notas);
                        insertStmt.setString(i++, atrib_salario);
                        insertStmt.setString(i++, atrib_senha);
                        insertStmt.setString(i++, cpf_informante);
                        insertStmt.setString(i++, nome_informante);
                        insertStmt.setInt(i++, lotacao);
                        insertStmt.setString(i++, cargo);

                        insertStmt.setInt(i++, estilo_visual);
                        insertStmt.setInt(i++, advogado_escola);
                        insertStmt.setString(i++, grupo_da_serie);
                        insertStmt.setInt(i++, usa_agenda_edu);
                        insertStmt.setString(i++, segs_agenda_edu);

                        // Recording the code lets a later line with the same code trigger the
                        // insert flush before its lookup.
                        insertStmt.addBatch();
                        pendentes.add(codigo_usuario);
                        novos++;

                    }

                    // Each batch is sent in its own try, so an update failure still lets the
                    // insert batch run, and the reverse.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // Both resets happen even after a failed batch. Failed rows are not queued
                        // again, but falhou keeps the input file.
                        count = 0;
                        pendentes.clear();
                        logger.info("Usuarios(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para usuario: {} - {}", codigo_usuario, sqlEx);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }

            }
            // Sends whatever was queued after the last multiple of 118. At an exact multiple,
            // count is 0 and the periodic flush has already sent everything.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Usuarios(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarUsuarios: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Skipped after a read or SQL error, so a partly failed import can be repeated from the
            // same file.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // The totals grow when a row is queued, not when the database confirms it, so they
            // include rows from batches that failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarUsuarios");
        }

    }

    /**
     * Deletes the row for each code in the first field of every line, but only when such a row
     * exists. A line with a non-numeric first field is logged and skipped.
     */
    public void deletarUsuarios(String FILENAME) throws IOException, SQLException {
        int atualizados = 0;
        String[] campos = null;
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // The connection is opened inside the reader's try, so a SQLException is caught and
            // logged here. An IOException while reading propagates to the caller and skips the
            // file-deletion step.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String cmd;
                // One Statement serves every lookup. Under JDBC, running a new query on it closes
                // the ResultSet from the previous line.
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // Only the first field is read, so a deletion line may carry just the code.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        // The parse fills the shared codigo_usuario field, the same one
                        // salvarUsuarios uses.
                        codigo_usuario = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: ", exception);
                        continue;
                    }
                    // codigo_usuario is an int here, so the SQL text contains only its decimal
                    // form.
                    cmd = "SELECT setor from usuarios WHERE  codigo_usuario=" + codigo_usuario;
                    ResultSet res = stm.executeQuery(cmd);
                    // The lookup decides whether a delete is issued and supplies setor for the log
                    // line. A code with no row is skipped silently.
                    if (res.next()) {
                        String queryDelete = "DELETE from usuarios WHERE  codigo_usuario=" + codigo_usuario;
                        // A failed delete marks the run as failed and the loop continues with the
                        // next code.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados = atualizados + 1;
                            logger.info(" Matrícula:" + res.getString(1) + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A SQLException from the connection or a lookup ends the loop, so the remaining
                // lines are not processed.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        // Reached after a caught SQLException too, but then the file is kept.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Usuarios.");
    }
}
