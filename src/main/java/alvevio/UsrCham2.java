/*
 * Loads a delimited text export into the usrcham2 table: salvarUsrCham2 inserts or updates one row
 * per line keyed by codigo_usuario, and deletarUsrCham2 removes the rows whose codigo_usuario
 * appears in a file. Both methods read the file as ISO-8859-1, split each line on "},{" and run
 * one SELECT per parsed line to find the row id. They then queue UPDATE, INSERT or DELETE
 * statements into JDBC batches, flushed every 118 processed lines and once more after the last
 * line. Parsed values travel from the split to the parameter binding through the instance fields.
 * A failure flag set by connection, read, lookup or batch errors decides, in each finally block,
 * whether the input file is removed.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * The fields hold the values of the line currently being processed and are overwritten line by
 * line, so two concurrent calls on one instance would overwrite each other's values.
 */
public class UsrCham2 {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(UsrCham2.class);

    /**
     * recnum and codigo_usuario are the two integer columns; codigo_usuario is also the lookup key
     * that decides between update, insert and delete.
     */
    private int recnum;
    private int codigo_usuario;
    /**
     * The 31 string fields are bound exactly as split from the line, so an empty field is written
     * as an empty string rather than as SQL NULL.
     */
    private String programa1;
    private String programa2;
    private String programa3;
    private String programa4;
    private String programa5;
    private String programa6;
    private String programa7;
    private String programa8;
    private String programa9;
    private String programa10;
    private String programa11;
    private String programa12;
    private String programa13;
    private String s11;
    private String s12;
    private String s13;
    private String s14;
    private String s15;
    private String s16;
    private String s17;
    private String s18;
    private String s19;
    private String s20;
    private String s21;
    private String s22;
    private String s23;
    private String remove_atestado;
    private String mexe_situacao;
    private String da_desconto;
    private String gera_evento;
    private String remove_evento;

    /**
     * Each line holds 33 fields separated by the literal "},{": two integers (recnum,
     * codigo_usuario) and then 31 strings, in the column order of the SQL below. The file is
     * deleted in the finally block unless the connection, a read, a lookup or a batch failed.
     */
    public void salvarUsrCham2(String FILENAME) throws IOException {
        logger.info("Iniciando salvarUsrCham2");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        final int batchsize = 118;
        String linha = null;
        String[] dadosLinha = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the codigo_usuario values whose INSERT is queued but not yet sent, so a repeated
        // key within one batch can be detected before its SELECT runs.
        Set<Integer> pendentes = new HashSet<>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection con = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = con.prepareStatement("SELECT id FROM usrcham2 WHERE codigo_usuario=?");
             PreparedStatement updateStmt = con.prepareStatement("UPDATE usrcham2 SET recnum=?, codigo_usuario=?, programa1=?, programa2=?, programa3=?, programa4=?, programa5=?, programa6=?, programa7=?, programa8=?, programa9=?, programa10=?, programa11=?, programa12=?, programa13=?, s11=?, s12=?, s13=?, s14=?, s15=?, s16=?, s17=?, s18=?, s19=?, s20=?, s21=?, s22=?, s23=?, remove_atestado=?, mexe_situacao=?, da_desconto=?, gera_evento=?, remove_evento=? WHERE id=?");
             PreparedStatement insertStmt = con.prepareStatement("INSERT INTO usrcham2 (recnum, codigo_usuario, programa1, programa2, programa3, programa4, programa5, programa6, programa7, programa8, programa9, programa10, programa11, programa12, programa13, s11, s12, s13, s14, s15, s16, s17, s18, s19, s20, s21, s22, s23, remove_atestado, mexe_situacao, da_desconto, gera_evento, remove_evento) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?)")) {
            // Reached only once the reader, connection and all three statements are open; from
            // here on only a caught SQL or IO failure sets the flag again.
            falhou = false;

            while ((linha = br.readLine()) != null) {
                try {
                    // The limit -1 keeps trailing empty fields, so a line ending in "},{" still
                    // yields its last, empty column instead of a shorter array.
                    dadosLinha = linha.split(Pattern.quote("},{"), -1);
                    int index = 0;
                    // A non-numeric first or second field throws NumberFormatException here, and a
                    // line with fewer than 33 fields throws ArrayIndexOutOfBoundsException further
                    // down; fields past the 33rd are ignored.
                    this.recnum = Integer.parseInt(dadosLinha[index++]);
                    this.codigo_usuario = Integer.parseInt(dadosLinha[index++]);
                    this.programa1 = dadosLinha[index++];
                    this.programa2 = dadosLinha[index++];
                    this.programa3 = dadosLinha[index++];
                    this.programa4 = dadosLinha[index++];
                    this.programa5 = dadosLinha[index++];
                    this.programa6 = dadosLinha[index++];
                    this.programa7 = dadosLinha[index++];
                    this.programa8 = dadosLinha[index++];
                    this.programa9 = dadosLinha[index++];
                    this.programa10 = dadosLinha[index++];
                    this.programa11 = dadosLinha[index++];
                    this.programa12 = dadosLinha[index++];
                    this.programa13 = dadosLinha[index++];
                    this.s11 = dadosLinha[index++];
                    this.s12 = dadosLinha[index++];
                    this.s13 = dadosLinha[index++];
                    this.s14 = dadosLinha[index++];
                    this.s15 = dadosLinha[index++];
                    this.s16 = dadosLinha[index++];
                    this.s17 = dadosLinha[index++];
                    this.s18 = dadosLinha[index++];
                    this.s19 = dadosLinha[index++];
                    this.s20 = dadosLinha[index++];
                    this.s21 = dadosLinha[index++];
                    this.s22 = dadosLinha[index++];
                    this.s23 = dadosLinha[index++];
                    this.remove_atestado = dadosLinha[index++];
                    this.mexe_situacao = dadosLinha[index++];
                    this.da_desconto = dadosLinha[index++];
                    this.gera_evento = dadosLinha[index++];
                    this.remove_evento = dadosLinha[index++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    // A malformed line is only logged and skipped; it does not set falhou, so the
                    // file can still be deleted after such lines.
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                    continue;
                }

                // This call sits outside the per-line SQL catch, so an SQLException here goes to
                // the outer catch, ends the loop and skips the final flush.
                selectStmt.setInt(1, this.codigo_usuario);
                try {
                    // Rows queued in a pending batch are not in the table yet. A codigo_usuario
                    // repeated within the same batch therefore has the queued INSERTs sent first.
                    if (pendentes.contains(this.codigo_usuario)) {
                        // Example: line A with codigo_usuario 7 queues an INSERT and adds 7 to
                        // pendentes; line B with 7 sends the insert batch here, so the SELECT
                        // below finds A's row and B becomes an UPDATE instead of a second INSERT.
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqle) {
                            logger.error("Erro ao executar batch: ", sqle);
                            falhou = true;
                        }
                        // Cleared even when the batch failed, in which case the SELECT finds no
                        // row and the line is queued as an INSERT again.
                        pendentes.clear();
                    }
                    // Each SELECT reuses selectStmt, which closes the ResultSet of the previous
                    // execution; the finally below closes it as well.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        int updateIndex = 1;
                        updateStmt.setInt(updateIndex++, this.recnum);
                        updateStmt.setInt(updateIndex++, this.codigo_usuario);
                        updateStmt.setString(updateIndex++, this.programa1);
                        updateStmt.setString(updateIndex++, this.programa2);
                        updateStmt.setString(updateIndex++, this.programa3);
                        updateStmt.setString(updateIndex++, this.programa4);
                        updateStmt.setString(updateIndex++, this.programa5);
                        updateStmt.setString(updateIndex++, this.programa6);
                        updateStmt.setString(updateIndex++, this.programa7);
                        updateStmt.setString(updateIndex++, this.programa8);
                        updateStmt.setString(updateIndex++, this.programa9);
                        updateStmt.setString(updateIndex++, this.programa10);
                        updateStmt.setString(updateIndex++, this.programa11);
                        updateStmt.setString(updateIndex++, this.programa12);
                        updateStmt.setString(updateIndex++, this.programa13);
                        updateStmt.setString(updateIndex++, this.s11);
                        updateStmt.setString(updateIndex++, this.s12);
                        updateStmt.setString(updateIndex++, this.s13);
                        updateStmt.setString(updateIndex++, this.s14);
                        updateStmt.setString(updateIndex++, this.s15);
                        updateStmt.setString(updateIndex++, this.s16);
                        updateStmt.setString(updateIndex++, this.s17);
                        updateStmt.setString(updateIndex++, this.s18);
                        updateStmt.setString(updateIndex++, this.s19);
                        updateStmt.setString(updateIndex++, this.s20);
                        updateStmt.setString(updateIndex++, this.s21);
                        updateStmt.setString(updateIndex++, this.s22);
                        updateStmt.setString(updateIndex++, this.s23);
                        updateStmt.setString(updateIndex++, this.remove_atestado);
                        updateStmt.setString(updateIndex++, this.mexe_situacao);
                        updateStmt.setString(updateIndex++, this.da_desconto);
                        updateStmt.setString(updateIndex++, this.gera_evento);
                        updateStmt.setString(updateIndex++, this.remove_evento);
                        // The id read from the SELECT fills the 34th parameter, the WHERE clause,
                        // so the update targets the existing row and may also rewrite
                        // codigo_usuario with the same value.
                        updateStmt.setInt(updateIndex++, res.getInt(1));
                        updateStmt.addBatch();
                        // atualizados and novos count rows queued with addBatch, not rows the
                        // database confirmed, so they include rows of a batch that later fails.
                        atualizados++;
                    } else {
                        int insertIndex = 1;
                        insertStmt.setInt(insertIndex++, this.recnum);
                        insertStmt.setInt(insertIndex++, this.codigo_usuario);
                        insertStmt.setString(insertIndex++, this.programa1);
                        insertStmt.setString(insertIndex++, this.programa2);
                        insertStmt.setString(insertIndex++, this.programa3);
                        insertStmt.setString(insertIndex++, this.programa4);
                        insertStmt.setString(insertIndex++, this.programa5);
                        insertStmt.setString(insertIndex++, this.programa6);
                        insertStmt.setString(insertIndex++, this.programa7);
                        insertStmt.setString(insertIndex++, this.programa8);
                        insertStmt.setString(insertIndex++, this.programa9);
                        insertStmt.setString(insertIndex++, this.programa10);
                        insertStmt.setString(insertIndex++, this.programa11);
                        insertStmt.setString(insertIndex++, this.programa12);
                        insertStmt.setString(insertIndex++, this.programa13);
                        insertStmt.setString(insertIndex++, this.s11);
                        insertStmt.setString(insertIndex++, this.s12);
                        insertStmt.setString(insertIndex++, this.s13);
                        insertStmt.setString(insertIndex++, this.s14);
                        insertStmt.setString(insertIndex++, this.s15);
                        insertStmt.setString(insertIndex++, this.s16);
                        insertStmt.setString(insertIndex++, this.s17);
                        insertStmt.setString(insertIndex++, this.s18);
                        insertStmt.setString(insertIndex++, this.s19);
                        insertStmt.setString(insertIndex++, this.s20);
                        insertStmt.setString(insertIndex++, this.s21);
                        insertStmt.setString(insertIndex++, this.s22);
                        insertStmt.setString(insertIndex++, this.s23);
                        insertStmt.setString(insertIndex++, this.remove_atestado);
                        insertStmt.setString(insertIndex++, this.mexe_situacao);
                        insertStmt.setString(insertIndex++, this.da_desconto);
                        insertStmt.setString(insertIndex++, this.gera_evento);
                        insertStmt.setString(insertIndex++, this.remove_evento);
                        insertStmt.addBatch();
                        // Recorded only for inserts, since an update targets a row that already
                        // exists and cannot collide with a later lookup.
                        pendentes.add(this.codigo_usuario);
                        novos++;
                    }
                    // Incremented only after a successful lookup, so skipped lines and lines whose
                    // SELECT failed do not advance the flush point.
                    count++;
                    if (count == batchsize) {
                        try {
                            // Updates run before inserts, each batch even if the other fails. A
                            // failure is logged and keeps the file, and loading continues.
                            updateStmt.executeBatch();
                        } catch (SQLException sqle) {
                            logger.error("Erro ao executar batch: ", sqle);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqle) {
                            logger.error("Erro ao executar batch: ", sqle);
                            falhou = true;
                        }
                        // Reset only here, not when the pendentes check sends the inserts early,
                        // so that early flush does not move the next regular flush.
                        count = 0;
                        pendentes.clear();
                        logger.info("UsrCham2(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // A failed lookup or queueing marks the run as failed but the loop continues
                    // with the next line, leaving the file in place for a later run.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, e);
                    falhou = true;
                } finally {
                    // res keeps its last value after closing, so the outer finally closes the same
                    // ResultSet again; closing an already closed ResultSet is a no-op under JDBC.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException e) {
                            logger.error("Erro ao fechar ResultSet: ", e);
                        }
                    }
                }
            }

            // Sends whatever the last partial batch holds; when the line count is an exact
            // multiple of 118 both batches were already sent inside the loop.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqle) {
                    logger.error("Erro ao executar lotes finais: ", sqle);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The totals are logged here only when the final insert batch succeeds; the
                    // finally block logs them in every case.
                    logger.info("UsrCham2(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqle) {
                    logger.error("Erro ao executar lotes finais: ", sqle);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException e) {
            logger.error("Erro durante a operação de salvarUsrCham2: ", e);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    logger.error("Erro ao fechar res: ", e);
                }
            }

            // Runs even when an exception escaped the try, but the file is removed only when
            // falhou is false; a false result from delete() is not logged, and the file just
            // stays.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            dadosLinha = null;
            // These totals are queued counts, so they can exceed what was written when a batch
            // failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarUsrCham2");
        }
    }

    /**
     * Removes the usrcham2 rows whose codigo_usuario is listed in the file, using the same line
     * format, batching and file removal rule as salvarUsrCham2.
     */
    public void deletarUsrCham2(String FILENAME) throws IOException {
        int excluido = 0;
        int count = 0;
        final int batchsize = 118;
        String linha;
        String[] dadosLinha = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // Failures while opening the reader, the connection or the statements are caught below, so
        // only a null connection's NullPointerException leaves the method.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection con = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = con.prepareStatement("SELECT id FROM usrcham2 WHERE codigo_usuario=?");
             PreparedStatement deleteStmt = con.prepareStatement("DELETE FROM usrcham2 WHERE id=?")) {
            // As in salvarUsrCham2, the flag turns false only once every resource in the header is
            // open.
            falhou = false;

            while ((linha = br.readLine()) != null) {
                try {
                    // Only the first two fields are read, so a line needs at least two fields and
                    // any further columns are ignored.
                    dadosLinha = linha.split(Pattern.quote("},{"), -1);
                    int index = 0;
                    // recnum is parsed, so a non-numeric first field also makes the line be
                    // skipped.
                    this.recnum = Integer.parseInt(dadosLinha[index++]);
                    this.codigo_usuario = Integer.parseInt(dadosLinha[index++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                    continue;
                }

                // As in salvarUsrCham2, an SQLException from this bind reaches the outer catch and
                // stops processing of the remaining lines.
                selectStmt.setInt(1, this.codigo_usuario);
                try {
                    res = selectStmt.executeQuery();
                    // When no row matches, nothing is queued but count still advances, so a
                    // flushed batch can hold fewer than 118 deletes.
                    if (res.next()) {
                        int deleteIndex = 1;
                        // The DELETE targets the id returned by the lookup rather than
                        // codigo_usuario, so only the first matching row per line is removed.
                        deleteStmt.setInt(deleteIndex++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                    }
                    count++;
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqle) {
                            logger.error("Erro ao executar batch: ", sqle);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("UsrCham2(s): {} excluídos", excluido);
                    }
                } catch (SQLException e) {
                    // A lookup failure for one line marks the run as failed and keeps the file,
                    // but the loop goes on with the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException e) {
                            logger.error("Erro ao fechar ResultSet: ", e);
                        }
                    }
                }
            }

            // count is zero here only when no line reached the lookup or the line total was an
            // exact multiple of 118.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("UsrCham2(s): {} excluídos", excluido);
                } catch (SQLException sqle) {
                    logger.error("Erro ao executar lotes finais: ", sqle);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException e) {
            logger.error("Erro durante a operação de deleteUsrCham2: ", e);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    logger.error("Erro ao fechar res: ", e);
                }
            }

            File fileTxt = new File(FILENAME);
            // A file is kept after any batch or lookup error, so it can be processed again; rows
            // already deleted are then simply not found by the SELECT.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            // excluido counts deletes queued, including those of a batch that failed.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteUsrCham2");
        }
    }

}
