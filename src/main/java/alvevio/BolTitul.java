/*
 * Imports boltitul rows from a text file and deletes them again by key. Each line holds fields
 * separated by the literal "},{", read as ISO-8859-1. salvarBolTitul parses seven fields into the
 * instance fields and looks up a row by five of them (boletim_ficha, ano, codigo_escola,
 * grau_serie, etapa). It queues an update for a found row and inserts a missing one at once.
 * deletarBolTitul parses six fields the same way and deletes all rows with that key. Each method
 * deletes its input file only when no SQL or I/O error was recorded.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class BolTitul {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(BolTitul.class);

    /**
     * Holds the values of the line being handled; both methods overwrite these per line between
     * parsing and binding, so they carry no meaning after a call returns.
     */
    private int recnum;
    private String boletim_ficha;
    private int ano;
    private int codigo_escola;
    private int grau_serie;
    private String etapa;
    private String texto_titulo;

    public void salvarBolTitul(String FILENAME) throws IOException {
        logger.info("Iniciando salvarBolTitul");
        int atualizados = 0, novos = 0, count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        final int batchsize = 118;
        String linha = null;
        String campos[] = null;
        ResultSet res = null;

        // Resources open in this order and close in reverse when the block ends. recnum and
        // texto_titulo are not in the lookup key, so a line that differs only in them updates the
        // existing row instead of adding one.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM boltitul WHERE boletim_ficha=? AND ano=?  AND codigo_escola=? AND grau_serie=? AND etapa=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE boltitul SET recnum=?, boletim_ficha=?, ano=?, codigo_escola=?, grau_serie=?, etapa=?, texto_titulo=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO boltitul (recnum,boletim_ficha,ano,codigo_escola,grau_serie,etapa,texto_titulo) VALUES (?,?,?,?,?,?,?)");) {
            // From here on only SQL or I/O errors set the flag again; parse errors never do.
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes braces and comma literal, and limit -1 keeps trailing
                    // empty fields: "7},{M1},{24},{310},{2},{E},{" gives seven fields with
                    // texto_titulo "".
                    campos = linha.split(Pattern.quote("},{"), -1);
                    this.recnum = Integer.parseInt(campos[0]);
                    this.boletim_ficha = campos[1];
                    this.ano = Integer.parseInt(campos[2]);
                    this.codigo_escola = Integer.parseInt(campos[3]);
                    this.grau_serie = Integer.parseInt(campos[4]);
                    this.etapa = campos[5];
                    this.texto_titulo = campos[6];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setString(1, this.boletim_ficha);
                selectStmt.setInt(2, this.ano);
                selectStmt.setInt(3, this.codigo_escola);
                selectStmt.setInt(4, this.grau_serie);
                selectStmt.setString(5, this.etapa);

                try {
                    res = selectStmt.executeQuery();
                    // Only the first matching row is used; its id (column 1) becomes the WHERE
                    // value of the update, so other rows with the same key stay unchanged.
                    if (res.next()) {
                        updateStmt.setInt(1, this.recnum);
                        updateStmt.setString(2, this.boletim_ficha);
                        updateStmt.setInt(3, this.ano);
                        updateStmt.setInt(4, this.codigo_escola);
                        updateStmt.setInt(5, this.grau_serie);
                        updateStmt.setString(6, this.etapa);
                        updateStmt.setString(7, this.texto_titulo);
                        updateStmt.setInt(8, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, this.recnum);
                        insertStmt.setString(2, this.boletim_ficha);
                        insertStmt.setInt(3, this.ano);
                        insertStmt.setInt(4, this.codigo_escola);
                        insertStmt.setInt(5, this.grau_serie);
                        insertStmt.setString(6, this.etapa);
                        insertStmt.setString(7, this.texto_titulo);
                        // Runs the insert immediately instead of adding it to a batch.
                        insertStmt.executeUpdate();
                        novos++;
                    }

                    // count covers update and insert lines together. Every 118 lines the update
                    // batch runs. Inserts are sent at once, so a later line with the same key finds
                    // the new row and is queued as an update.
                    count++;
                    // count is reached only when the lookup and the update or insert step
                    // succeeded, since an SQLException jumps past it. A failed batch is logged and
                    // marks the run failed, but reading continues.
                    if (count == batchsize) {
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
                        // Resetting restarts the cycle, so the next flush happens after another
                        // 118 counted lines.
                        count = 0;
                        logger.info("BolTitul(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // A per-line SQL error is logged and the loop goes on with the next line; the
                    // file is then kept.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closes this line's ResultSet; res still refers to it, and closing an already
                    // closed ResultSet is a no-op in JDBC, so the outer finally can close it
                    // again.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Flushes what was queued since the last full batch; with 236 counted lines the loop
            // already flushed twice and count is 0, so this is skipped.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("BolTitul(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Catches read errors and SQL errors from opening or closing the connection and
            // statements; processing stops and the file is kept.
            logger.error("Erro durante a operação de salvarBolTitul: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The input file is deleted only when no SQL or I/O error occurred; lines skipped for
            // parse errors do not keep it.
            File fileTxt = new File(FILENAME);
            // A failed delete returns false and is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // These totals are logged even after a failure; atualizados counts queued updates, not
            // rows the batch confirmed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarBolTitul");
        }
    }

    /**
     * Reads the same line format, using only the first six fields. For each key found, it deletes
     * every row with that key. A malformed line is logged and skipped. A failed delete keeps the
     * file.
     */
    public void deletarBolTitul(String FILENAME) throws IOException {
        // Counts delete statements that ran without error, not rows removed.
        int atualizados = 0;
        // Starts false, unlike salvarBolTitul; a connection or lookup failure leaves through the
        // return below instead.
        boolean falhou = false;
        String linha;
        String campos[] = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                PreparedStatement stm;
                stm = connection.prepareStatement("SELECT boletim_ficha from boltitul WHERE "
                        + " boletim_ficha=? "
                        + "AND ano = ?"
                        + " AND codigo_escola=?"
                        + " AND grau_serie=?"
                        + " AND etapa=?");
                while ((linha = reader.readLine()) != null) {
                    try {
                        // Needs only six fields, so "7},{M1},{24},{310},{2},{E}" is accepted here
                        // although salvarBolTitul would skip it.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        this.recnum = Integer.parseInt(campos[0]);
                        this.boletim_ficha = campos[1];
                        this.ano = Integer.parseInt(campos[2]);
                        this.codigo_escola = Integer.parseInt(campos[3]);
                        this.grau_serie = Integer.parseInt(campos[4]);
                        this.etapa = campos[5];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    stm.setString(1, this.boletim_ficha);
                    stm.setInt(2, this.ano);
                    stm.setInt(3, this.codigo_escola);
                    stm.setInt(4, this.grau_serie);
                    stm.setString(5, this.etapa);

                    // An SQLException here goes to the outer catch, which ends the whole run and
                    // leaves the file in place.
                    ResultSet res = stm.executeQuery();
                    if (res.next()) {
                        String queryDelete = "DELETE from boltitul WHERE "
                                + " boletim_ficha=? "
                                + "AND ano = ?"
                                + " AND codigo_escola=?"
                                + " AND grau_serie=?"
                                + " AND etapa=?";
                        // The DELETE uses the full key, so every row with that key is removed, not
                        // only the first row the SELECT found.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, this.boletim_ficha);
                            pstmt.setInt(2, this.ano);
                            pstmt.setInt(3, this.codigo_escola);
                            pstmt.setInt(4, this.grau_serie);
                            pstmt.setString(5, this.etapa);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Modelo:" + this.boletim_ficha + " Ano:" + this.ano + " Escola:" + this.codigo_escola
                                + " GS:" + this.grau_serie + " Etapa:" + this.etapa);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed delete does not stop the loop; it only keeps the input
                            // file.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Returning skips the file deletion; an IOException from reading is not caught
                // here and reaches the caller.
                return;
            }
        }
        // Reached only when the reading loop finished without an exception or SQL error; a failed
        // delete keeps the file.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
