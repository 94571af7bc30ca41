/*
 * Loads access records from a text file into the esacesso table, or removes them. Each line holds
 * fields separated by "},{". salvarESAcesso parses seventeen fields and looks the record up by
 * codigo_local, data, hora, entrada_saida and matricula. It then updates the matching row or
 * inserts a new one. deletarESAcesso parses six fields and deletes the matching row. Both methods
 * keep the current line's values in the shared instance fields and work one line at a time on one
 * pooled connection. The input file is removed only when no update, insert or delete failed.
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

import org.slf4j.LoggerFactory;

/***
 * Arquivo para processar ESacesso
 */
public class ESacesso_old {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ESacesso_old.class);
    /**
     * These fields hold the values of the line being processed. In salvarESAcesso each parsed line
     * overwrites all seventeen; deletarESAcesso overwrites only recnum through matricula, so both
     * methods share and overwrite the same state.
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

    /***
     * Salvar ESacesso
     * @param FILENAME Nome do arquivo de processamento
     * @throws IOException
     */
    public void salvarESAcesso(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        // Set only when an update or insert throws. It decides whether the input file is deleted
        // at the end.
        boolean falhou = false;
        String linha;
        String[] campos = null;
        String queryUpdate;
        String queryInsert;

        // The file is read as ISO-8859-1, so each byte becomes one character. A missing file
        // throws FileNotFoundException out of the method before any connection is taken.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // This is a null-aware key match. Parameter 2 compares data directly, and
                // parameter 3 is bound to NULL for an empty date, so the second branch matches
                // rows whose data is NULL. The statement is prepared once and rebound for every
                // line.
                String cmd = "SELECT matricula from esacesso WHERE  codigo_local = ? and (data= ? or (data is null and ? is null)) and hora= ? and entrada_saida = ? and matricula = ?";
                PreparedStatement selectStmt = connection.prepareStatement(cmd);
                while ((linha = reader.readLine()) != null) {

                    try {
                        // The -1 limit keeps trailing empty fields in their positions. A line with
                        // fewer than 17 parts throws ArrayIndexOutOfBoundsException at the first
                        // missing index and is skipped.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        codigo_local = campos[1];
                        data = campos[2];
                        hora = campos[3];
                        entrada_saida = campos[4];
                        matricula = Integer.parseInt(campos[5]);
                        usuario_faltas = Integer.parseInt(campos[6]);
                        faltas_lancadas = campos[7];
                        data_faltas = campos[8];
                        afinidade = campos[9];
                        nome = campos[10];
                        usuario = Integer.parseInt(campos[11]);
                        aluno_escola = Integer.parseInt(campos[12]);
                        aluno_ano = Integer.parseInt(campos[13]);
                        aluno_grauserie = Integer.parseInt(campos[14]);
                        aluno_turno = campos[15];
                        aluno_turma = Integer.parseInt(campos[16]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // split always returns at least one element, so campos[0] exists here and
                        // the raw first field is logged even when it is the field that failed. A
                        // skipped line does not set falhou, so it does not keep the file.
                        logger.error("Erro ao processar recnum: {} - {}", campos[0], exception.getMessage(), exception);
                        continue;
                    }

                    selectStmt.setString(1, codigo_local);
                    selectStmt.setString(2, data);
                    // A date counts as empty when it is ten spaces, the text null or the empty
                    // string, and then parameter 3 is NULL. For example, "          " binds NULL
                    // and matches a stored NULL date, while a real date binds itself to both
                    // parameters.
                    if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                        selectStmt.setString(3, data);
                    } else {
                        selectStmt.setNull(3, java.sql.Types.DATE);
                    }
                    selectStmt.setString(4, hora);
                    selectStmt.setString(5, entrada_saida);
                    selectStmt.setInt(6, matricula);
                    // Only whether a row exists matters: the first row sends the line to the
                    // update, and no row sends it to the insert.
                    ResultSet res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Every column is rewritten, including the key columns with their same
                        // values, in all rows matching the same null-aware key as the select.
                        queryUpdate = "UPDATE esacesso SET recnum=?, codigo_local=?, data=?, hora=?, entrada_saida=?, matricula=?, usuario_faltas=?, faltas_lancadas=?, data_faltas=?, afinidade=?, nome=?, usuario=?, aluno_escola=?, aluno_ano=?, aluno_grauserie=?, aluno_turno=?, aluno_turma=? WHERE  codigo_local = ? and (data= ? or (data is null and ? is null)) and hora= ? and entrada_saida = ? and matricula = ?";

                        try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                            pstmt.setInt(1, recnum);
                            pstmt.setString(2, codigo_local);
                            // The stored date uses the same empty-date rule as the select, so a
                            // blank date is saved as NULL.
                            if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                                pstmt.setString(3, data);
                            } else {
                                pstmt.setNull(3, java.sql.Types.DATE);
                            }
                            pstmt.setString(4, hora);
                            pstmt.setString(5, entrada_saida);
                            pstmt.setInt(6, matricula);
                            pstmt.setInt(7, usuario_faltas);
                            pstmt.setString(8, faltas_lancadas);
                            // data_faltas follows the same empty rule on its own; it is not part
                            // of the key.
                            if (!data_faltas.equals("          ") && !data_faltas.equals("null") && !data_faltas.isEmpty()) {
                                pstmt.setString(9, data_faltas);
                            } else {
                                pstmt.setNull(9, java.sql.Types.DATE);
                            }
                            pstmt.setString(10, afinidade);
                            pstmt.setString(11, nome);
                            pstmt.setInt(12, usuario);
                            pstmt.setInt(13, aluno_escola);
                            pstmt.setInt(14, aluno_ano);
                            pstmt.setInt(15, aluno_grauserie);
                            pstmt.setString(16, aluno_turno);
                            pstmt.setInt(17, aluno_turma);
                            pstmt.setString(18, codigo_local);
                            // Key parameters are bound exactly as the select bound them, so a row
                            // whose date was stored as NULL is matched too.
                            pstmt.setString(19, data);
                            if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                                pstmt.setString(20, data);
                            } else {
                                pstmt.setNull(20, java.sql.Types.DATE);
                            }
                            pstmt.setString(21, hora);
                            pstmt.setString(22, entrada_saida);
                            pstmt.setInt(23, matricula);

                            pstmt.executeUpdate();
                            // This counts one per line updated, not the number of rows the
                            // statement changed.
                            atualizados++;
                            logger.info("ESacesso(s) atualizada(s): {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    } else {
                        res.close();
                        // All seventeen columns are inserted, with the same NULL rules for data
                        // and data_faltas as the update.
                        queryInsert = "INSERT INTO esacesso (recnum, codigo_local, data, hora, entrada_saida, matricula, usuario_faltas, faltas_lancadas, data_faltas, afinidade, nome, usuario, aluno_escola, aluno_ano, aluno_grauserie, aluno_turno, aluno_turma ) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)";

                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            pstmt.setInt(1, recnum);
                            pstmt.setString(2, codigo_local);
                            if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                                pstmt.setString(3, data);
                            } else {
                                pstmt.setNull(3, java.sql.Types.DATE);
                            }
                            pstmt.setString(4, hora);
                            pstmt.setString(5, entrada_saida);
                            pstmt.setInt(6, matricula);
                            pstmt.setInt(7, usuario_faltas);
                            pstmt.setString(8, faltas_lancadas);
                            if (!data_faltas.equals("          ") && !data_faltas.equals("null") && !data_faltas.isEmpty()) {
                                pstmt.setString(9, data_faltas);
                            } else {
                                pstmt.setNull(9, java.sql.Types.DATE);
                            }
                            pstmt.setString(10, afinidade);
                            pstmt.setString(11, nome);
                            pstmt.setInt(12, usuario);
                            pstmt.setInt(13, aluno_escola);
                            pstmt.setInt(14, aluno_ano);
                            pstmt.setInt(15, aluno_grauserie);
                            pstmt.setString(16, aluno_turno);
                            pstmt.setInt(17, aluno_turma);

                            pstmt.execute();
                            novos++;
                            logger.info("ESacesso(s) cadastrada(s): {}", novos);
                            pstmt.close();
                        } catch (SQLException e) {
                            // An insert failure also marks falhou and keeps the file, but the
                            // remaining lines are still processed.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }

                }
                connection.close();

            } catch (SQLException ex) {
                // Rethrowing as IOException leaves the method here, so the file deletion and the
                // final totals below are skipped.
                logger.error("Erro: ", ex);
                throw new IOException(ex);
            }
        }
        //Deletar o Arquivo do Servidor
        File fileTxt = new File(FILENAME);
        // The input is deleted only when no update or insert failed; lines skipped for a bad
        // format do not prevent it.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /***
     * Excluir ESacesso
     * @param FILENAME Nome do arquivo de processado
     * @throws IOException
     */
    public void deletarESAcesso(String FILENAME) throws IOException {
        // Counts lines whose delete ran, logged after each one.
        int atualizados = 0;
        boolean falhou = false;
        String linha;
        String[] campos = null;
        String queryDelete;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // <=> is MySQL's null-safe equality: a null data parameter matches rows whose data
                // is NULL, and a non-null one matches only equal dates.
                String cmd = "SELECT matricula from esacesso WHERE  codigo_local = ? and data<=> ? and hora= ? and entrada_saida = ? and matricula = ?";
                PreparedStatement selectStmt = connection.prepareStatement(cmd);
                while ((linha = reader.readLine()) != null) {
                    // Only the first six fields are read. A malformed line is logged and
                    // skipped; it does not keep the file.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        codigo_local = campos[1];
                        data = campos[2];
                        hora = campos[3];
                        entrada_saida = campos[4];
                        matricula = Integer.parseInt(campos[5]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    // Blank dates (ten spaces, the text null or empty) become Java null so that
                    // <=> finds the stored NULL.
                    if (data.equals("          ") || data.equals("null") || data.isEmpty()) {
                        data = null;
                    }

                    selectStmt.setString(1, codigo_local);
                    selectStmt.setString(2, data);
                    selectStmt.setString(3, hora);
                    selectStmt.setString(4, entrada_saida);
                    selectStmt.setInt(5, matricula);
                    // The delete runs only when the select finds a match; a line with no match is
                    // neither counted nor treated as an error.
                    ResultSet res = selectStmt.executeQuery();
                    if (res.next()) {
                        // The delete uses the same five conditions, so it removes every row
                        // matching them, while atualizados grows by one per line.
                        queryDelete = "DELETE from esacesso WHERE  codigo_local = ? and data<=> ? and hora= ? and entrada_saida = ? and matricula = ?";

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, codigo_local);
                            pstmt.setString(2, data);
                            pstmt.setString(3, hora);
                            pstmt.setString(4, entrada_saida);
                            pstmt.setInt(5, matricula);

                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("ESacesso excluída: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed delete marks falhou, which keeps the file, and the loop
                            // continues.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();

            } catch (SQLException ex) {
                // As in salvarESAcesso, the error is rethrown, so the file stays and no total is
                // printed.
                logger.error("Erro: ", ex);
                throw new IOException(ex);
            }
        }

        //Deletar o Arquivo do Servidor
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // The total goes to standard output rather than the logger.
        System.out.println(atualizados + " Registro excluído");
    }
}
