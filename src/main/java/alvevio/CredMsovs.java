/*
 * Loads credit movement records from a delimited text file into table credmovs, and deletes the
 * movements listed in another file. salvarCredMovs splits each line on the literal "},{" into
 * twelve values held in instance fields. It treats the pair matricula and movimento as the record
 * key and updates the matching row or inserts a new one. deletarCredMovs reads a matricula from
 * each line and removes every movement of that student. Both methods work over one connection from
 * ConexaoPropertiesHikari and delete the input file only when no write failed.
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

public class CredMsovs {

    private static final Logger logger = LoggerFactory.getLogger(CredMsovs.class);
    /**
     * These instance fields carry the values of the current line from parsing to the prepared
     * statement, so calls on the same object share them.
     */
    private int recnum;
    private int matricula;
    private int movimento;
    private String data;
    private String hora;
    private String tipo;
    private String saldo_anterior;
    private String valor;
    private String saldo_atual;
    private int mov_estornado;
    private int usuario;
    private String obs;

    /**
     * Connection and read errors are logged and end the method without deleting the file or
     * logging totals. A failed UPDATE or INSERT is logged and the loop continues.
     */
    public void salvarCredMovs(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection()) {

            Statement stm = connection.createStatement();
            String linha;

            while ((linha = reader.readLine()) != null) {

                try {
                    // A line must yield at least twelve parts. The -1 limit keeps empty trailing
                    // parts, so a line ending in "},{" after its eleventh value still yields an
                    // empty obs.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // recnum, matricula, movimento, mov_estornado and usuario must be plain
                    // integers, and any parse failure skips the line. data, hora and the money
                    // values are kept as text exactly as read, without trimming.
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    movimento = Integer.parseInt(campos[2]);
                    data = campos[3];
                    hora = campos[4];
                    tipo = campos[5];
                    saldo_anterior = campos[6];
                    valor = campos[7];
                    saldo_atual = campos[8];
                    mov_estornado = Integer.parseInt(campos[9]);
                    usuario = Integer.parseInt(campos[10]);
                    obs = campos[11];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar recnum: {} - {}", exception.getMessage(), recnum, exception);
                    continue;
                }

                // Unlike the balance import, a row matches only when both matricula and movimento
                // agree, so one student can hold several movement rows.
                String cmd = "SELECT recnum from credmovs WHERE  matricula = " + matricula + " AND movimento = " + movimento;
                ResultSet res = stm.executeQuery(cmd);

                if (res.next()) {
                    // The twelve placeholders follow the column order of the SET list, and the key
                    // values are written into the WHERE clause as text.
                    String queryUpdate = "UPDATE credmovs SET recnum=?, matricula=?, movimento=?, data=?, hora=?, tipo=?, saldo_anterior=?, valor=?, saldo_atual=?, mov_estornado=?, usuario=?, obs=? " +
                            "WHERE  matricula = " + matricula + " AND movimento = " + movimento;

                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setInt(3, movimento);
                        pstmt.setString(4, data);
                        pstmt.setString(5, hora);
                        pstmt.setString(6, tipo);
                        pstmt.setString(7, saldo_anterior);
                        pstmt.setString(8, valor);
                        pstmt.setString(9, saldo_atual);
                        pstmt.setInt(10, mov_estornado);
                        pstmt.setInt(11, usuario);
                        pstmt.setString(12, obs);

                        pstmt.executeUpdate();

                        atualizados++;
                        logger.info("CredMovs(s) atualizada(s): {}", atualizados);

                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ",e);
                        falhou = true;
                    }

                } else {
                    res.close();
                    // The VALUES list has twelve placeholders in the same order as the column
                    // list, matching the bindings below.
                    String queryInsert = "INSERT INTO credmovs (recnum,matricula,movimento, data, hora, tipo, saldo_anterior, valor, saldo_atual, mov_estornado, usuario, obs) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setInt(3, movimento);
                        pstmt.setString(4, data);
                        pstmt.setString(5, hora);
                        pstmt.setString(6, tipo);
                        pstmt.setString(7, saldo_anterior);
                        pstmt.setString(8, valor);
                        pstmt.setString(9, saldo_atual);
                        pstmt.setInt(10, mov_estornado);
                        pstmt.setInt(11, usuario);
                        pstmt.setString(12, obs);

                        pstmt.execute();

                        novos++;
                        logger.info("CredMovs(s) cadastrado(s): {}", novos);

                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ",e);
                        // Setting falhou keeps the input file on disk after the loop.
                        falhou = true;
                    }
                }
            }

            connection.close();

        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            return;
        } catch (IOException ex){
            logger.error("Erro: ", ex);
            return;
        }

        // This runs after the try block. After a database or read error the method has already
        // returned, so the input file is kept; a failed UPDATE or INSERT also keeps it.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        // Totals are logged only after a complete pass, because the error branches return earlier.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Each line needs only a matricula in its first part. An IOException while reading is not
     * caught and reaches the caller, while database errors are logged and keep the file.
     */
    public void deletarCredMovs(String FILENAME) throws IOException {
        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                Statement stm = connection.createStatement();
                String linha;

                while ((linha = reader.readLine()) != null) {

                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);

                        // A line without the delimiter is parsed whole, so "3021" alone is
                        // accepted as matricula 3021.
                        matricula = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // The lookup and the DELETE use matricula alone, so every movement of that
                    // student is removed, whatever its movimento.
                    String cmd = "SELECT recnum from credmovs WHERE  matricula = " + matricula;
                    ResultSet res = stm.executeQuery(cmd);

                    if (res.next()) {
                        String queryDelete = "DELETE from credmovs WHERE  matricula = " + matricula;

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();

                            // Counts executed DELETE statements, one per matching line, not the
                            // rows removed.
                            atualizados++;
                            logger.info(" RecNum:" + recnum + " excluído");
                            pstmt.close();

                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ",e);
                            falhou = true;
                        }
                    }
                }
                connection.close();

            } catch (SQLException ex) {
                // Returning here leaves the input file in place, and the outer try still closes
                // the reader.
                logger.error("Erro: ", ex);
                return;
            }
        }
        // The file is deleted only when the loop above finished without a read or database error
        // and no DELETE failed.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
