/*
 * Applies "},{"-separated lines of an ISO-8859-1 text file to the recadoid table, with codigo as
 * the key. salvarRecadoID looks up each codigo with a shared Statement and then runs a fresh
 * UPDATE or INSERT for that line, with no batching. deletarRecadoID deletes the rows whose codigo
 * matches a line. Parsed values live in the instance fields, which each line overwrites. The input
 * file is deleted only when no error set falhou.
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

import org.slf4j.LoggerFactory;

public class RecadoID {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RecadoID.class);

    /**
     * Parsing assigns these in order, so a line that fails partway leaves the earlier fields set
     * from itself and the later ones from the previous line.
     */
    private int recnum;
    private int codigo;
    private String data;
    private String hora_min_seg;
    private int origem;
    private String titulo;
    private String texto;
    private int link_do_menu;
    private String imagem;
    private int id_anexo;
    private int id_resprec;
    private int avaliacao;

    /** Salvar os registros dos RECADOS no formato texto.
     * Campos: recnum(int), codigo (int), data, hora_min_seg, origem(int),
     * titulo, texto, link_do_menu(int), imagem, id_anexo(int),
     * id_resprec(int), avaliacao(int).
     */
    public void salvarRecadoID(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String linha;
        String[] campos = null;
        boolean falhou = false;
        try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();) {
                String cmd;
                String queryUpdate;
                String queryInsert;
                // This Statement serves every SELECT. Running a new query on it closes the
                // ResultSet of the previous line, as JDBC requires.
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    try {
                        // Fields 0 to 11 must all be present, so a line needs at least 12 fields.
                        // The int fields must parse, or the line is skipped.
                        campos = linha.split(java.util.regex.Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        codigo = Integer.parseInt(campos[1]);
                        data = campos[2];
                        hora_min_seg = campos[3];
                        origem = Integer.parseInt(campos[4]);
                        titulo = campos[5];
                        texto = campos[6];
                        link_do_menu = Integer.parseInt(campos[7]);
                        imagem = campos[8];
                        id_anexo = Integer.parseInt(campos[9]);
                        id_resprec = Integer.parseInt(campos[10]);
                        avaliacao = Integer.parseInt(campos[11]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception){
                        // The logged codigo belongs to this line only if field 1 parsed before the
                        // failure. Otherwise it is the codigo of the previous line.
                        logger.info(exception + " Código:" + codigo);
                        continue;
                    }
                    // Only the parsed int is concatenated, so the SQL text carries only its digits
                    // and an optional minus sign.
                    cmd = "SELECT codigo from recadoid WHERE  codigo="+ codigo;
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()){
                        // codigo itself is not in the SET list. The WHERE clause on codigo changes
                        // every row that carries it.
                        queryUpdate = "UPDATE recadoid SET recnum=?, data=?, hora_min_seg=?, origem=?, titulo=?, texto=?, link_do_menu=?, imagem=?, id_anexo=?, id_resprec=?, avaliacao=? WHERE  codigo="+ codigo;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                            pstmt.setInt(1, recnum);
                            // data is sent as SQL NULL of type DATE when it is empty, the text
                            // "null" or exactly the blank literal shown. Any other blank length is
                            // sent as the string itself.
                            if (!(data.equals("          ") || data.equals("null") || data.isEmpty())) {
                                pstmt.setString(2, data);
                            } else {
                                pstmt.setNull(2, java.sql.Types.DATE);
                            }
                            pstmt.setString(3, hora_min_seg);
                            pstmt.setInt(4, origem);
                            pstmt.setString(5, titulo);
                            pstmt.setString(6, texto);
                            pstmt.setInt(7, link_do_menu);
                            pstmt.setString(8, imagem);
                            pstmt.setInt(9, id_anexo);
                            pstmt.setInt(10, id_resprec);
                            pstmt.setInt(11, avaliacao);
                            // atualizados rises only after executeUpdate returns without an
                            // SQLException. A failure logs, sets falhou and moves on to the next
                            // line.
                            pstmt.executeUpdate();
                            atualizados += 1;
                            logger.info("RecadoID(s) atualizado(s): {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e){
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }else{
                        // This branch closes its ResultSet before preparing the INSERT. In the
                        // update branch, the next executeQuery closes it instead.
                        res.close();
                        queryInsert = "INSERT INTO recadoid (recnum,codigo,data,hora_min_seg,origem,titulo,texto,link_do_menu,imagem,id_anexo,id_resprec,avaliacao) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            pstmt.setInt(1, recnum);
                            pstmt.setInt(2, codigo);
                            if (!(data.equals("          ") || data.equals("null") || data.isEmpty())) {
                                pstmt.setString(3, data);
                            } else {
                                pstmt.setNull(3, java.sql.Types.DATE);
                            }
                            pstmt.setString(4, hora_min_seg);
                            pstmt.setInt(5, origem);
                            pstmt.setString(6, titulo);
                            pstmt.setString(7, texto);
                            pstmt.setInt(8, link_do_menu);
                            pstmt.setString(9, imagem);
                            pstmt.setInt(10, id_anexo);
                            pstmt.setInt(11, id_resprec);
                            pstmt.setInt(12, avaliacao);
                            // A failed insert, such as one hitting a constraint, is logged and
                            // skipped, and novos is not counted for it.
                            pstmt.execute();
                            novos += 1;
                            logger.info("RecadoID(s) cadastrado(s): {}", novos);
                            pstmt.close();
                        } catch (SQLException e){
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            } catch (IOException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            }
        // The input file is deleted after the connection closes, unless a read or a statement
        // failed. The counters only include statements that ran without an SQLException.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {logger.info(fileTxt.getName() + " foi deletado!");}
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes the recadoid rows whose codigo appears in field 0 of each line, selecting first so
     * that only codes that exist are counted. The file is deleted afterward unless a database
     * error occurred.
     */
    public void deletarRecadoID(String FILENAME) throws IOException {
        int atualizados = 0;
        String linha;
        String[] campos = null;
        boolean falhou = false;
        try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();) {
                String cmd;
                String queryDelete;
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    // The split cannot fail here. An empty line yields one empty field, which
                    // fails to parse below and is skipped.
                    campos = linha.split(java.util.regex.Pattern.quote("},{"), -1);
                    try {
                        // Only field 0 is read, as codigo, so a line needs no other fields.
                        codigo = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception){
                        logger.info(exception + " Código:" + codigo);
                        continue;
                    }
                    cmd = "SELECT codigo from recadoid WHERE  codigo="+ codigo;
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()){
                        // The codigo is concatenated into the SQL text, so pstmt has no parameters
                        // to bind.
                        queryDelete = "DELETE from recadoid WHERE  codigo="+ codigo;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados += 1;
                            logger.info(" RecadoID:" + codigo + " excluída");
                            pstmt.close();
                        } catch (SQLException e){
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            }
        // This is reached after any database error too, but falhou then keeps the file.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {logger.info(fileTxt.getName() + " foi deletado!");}
    }
}
