/*
 * Keeps the notifica table in step with text files whose lines hold fields separated by "},{".
 * salvarNotifica inserts a row for each codigo not yet present and updates the row that is, while
 * deletarNotifica removes rows by codigo. Both methods parse each line into the instance fields,
 * look the codigo up with a plain Statement, and then run one prepared statement per line, with no
 * batching. A line that fails to parse is logged and skipped. The input file is deleted only when
 * no single write failed and the method did not return early on an error.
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

import org.slf4j.LoggerFactory;

public class Notifica {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Notifica.class);
    /**
     * Parsed values live in instance fields rather than locals, so each line overwrites the
     * previous one and both methods of one instance share them; a field keeps whatever the last
     * line that reached it set.
     */
    private int recnum, codigo, titulo, id_anexo, id_resprec, ativo, cria_comunicado;
    private String numero_menu, imagem, destino;

    public void salvarNotifica(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        // Set only by a failed update or insert; skipped lines with parse errors do not set it, so
        // a file whose bad lines were only skipped is still deleted.
        boolean falhou = false;

        try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                var stm = connection.createStatement()) {

            String linha;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Dividir a linha em partes usando Pattern.quote para evitar problemas com regex
                    campos = linha.split(Pattern.quote("},{"), -1); // -1 para incluir campos vazios, se houver

                    // Extrair os valores dos campos
                    recnum = Integer.parseInt(campos[0]);
                    codigo = Integer.parseInt(campos[1]);
                    titulo = Integer.parseInt(campos[2]);
                    numero_menu = campos[3];
                    imagem = campos[4];
                    id_anexo = Integer.parseInt(campos[5]);
                    id_resprec = Integer.parseInt(campos[6]);
                    destino = campos[7];
                    ativo = Integer.parseInt(campos[8]);
                    cria_comunicado = Integer.parseInt(campos[9]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The line is skipped, so no lookup runs with values left from an earlier line.
                    logger.info(exception + " Código:" + codigo);
                    continue;
                }
                // codigo is an int, so the query text holds only its decimal value; for example,
                // codigo 12 gives "... WHERE  codigo = 12".
                String cmd = "SELECT codigo from notifica WHERE  codigo = " + codigo;

                // Running a new query on the same Statement closes the ResultSet left from the
                // previous line; a SQLException here is not caught per line and goes to the outer
                // catch, which returns and so keeps the file.
                ResultSet res = stm.executeQuery(cmd);
                if (res.next()) {

                    // codigo is both the filter and one of the set values, so the row keeps its
                    // key and only the other nine columns change.
                    String queryUpdate = "UPDATE notifica SET recnum=?, codigo=?, titulo=?, numero_menu=?, imagem=?, id_anexo=?, id_resprec=?, destino=?, ativo=?, cria_comunicado=? WHERE  codigo = " + codigo;

                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, codigo);
                        pstmt.setInt(3, titulo);
                        pstmt.setString(4, numero_menu);
                        pstmt.setString(5, imagem);
                        pstmt.setInt(6, id_anexo);
                        pstmt.setInt(7, id_resprec);
                        pstmt.setString(8, destino);
                        pstmt.setInt(9, ativo);
                        pstmt.setInt(10, cria_comunicado);

                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("Notifica(s) atualizado(s): {}", atualizados);
                        pstmt.close();

                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                } else {
                    // The lookup result is not needed on this branch, so it is closed before the
                    // insert is prepared.
                    res.close();
                    String queryInsert = "INSERT INTO notifica (recnum,codigo,titulo,numero_menu,imagem,id_anexo,id_resprec,destino,ativo,cria_comunicado) VALUES (?,?,?,?,?,?,?,?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, codigo);
                        pstmt.setInt(3, titulo);
                        pstmt.setString(4, numero_menu);
                        pstmt.setString(5, imagem);
                        pstmt.setInt(6, id_anexo);
                        pstmt.setInt(7, id_resprec);
                        pstmt.setString(8, destino);
                        pstmt.setInt(9, ativo);
                        pstmt.setInt(10, cria_comunicado);

                        pstmt.execute();
                        novos++;
                        logger.info("Notifica(s) cadastrado(s): {}", novos);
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
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }

        // Not reached after SQL or I/O errors, which return above, so the file is then kept.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Only parts 0 to 2 are read, and only codigo decides the delete. A line with fewer than three
     * parts, or a non-numeric value in either of the first two, is logged and skipped.
     */
    public void deletarNotifica(String FILENAME) throws IOException {
        int atualizados = 0;
        String[] campos = null;
        boolean falhou = false;

        // An IOException from opening or reading the file is not caught in this method; it reaches
        // the caller and leaves the file in place.
        try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;

                while ((linha = reader.readLine()) != null) {
                    try {
                        // Dividir a linha em partes
                        campos = linha.split(Pattern.quote("},{"), -1); // -1 para incluir campos vazios, se houver

                        // Extrair os valores dos campos
                        codigo = Integer.parseInt(campos[0]);
                        titulo = Integer.parseInt(campos[1]);
                        numero_menu = campos[2];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Código:" + codigo);
                        continue;
                    }

                    String cmd = "SELECT codigo from notifica WHERE  codigo = " + codigo;

                    ResultSet res = stm.executeQuery(cmd);
                    // A codigo with no matching row deletes nothing and does not count as a
                    // failure, so such lines still let the file be deleted.
                    if (res.next()) {

                        // The statement removes every row with that codigo, not only the row the
                        // lookup found.
                        String queryDelete = "DELETE from notifica WHERE  codigo = " + codigo;

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Código:" + codigo + " excluída");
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
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
