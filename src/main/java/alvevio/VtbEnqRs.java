/*
 * Reads a text file whose lines hold fields split by the literal "},{" and applies them to table
 * vtbenqrs through JDBC, either upserting each line or deleting the matching row. Both public
 * methods take the same path: parse a line into the shared instance fields, look up the row id by
 * (enquete, identificacao), queue the matching statement in a batch, and run the batches every 118
 * queued statements and once more at the end. A flag set on any connection, read, lookup or batch
 * failure decides in a finally block whether the input file is deleted. After a failed batch, the
 * value JdbcUtil.naoGravadas returns is subtracted from the row counters, which are logged when
 * the method ends.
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

import util.JdbcUtil;

/**
 * Loads or removes rows of table vtbenqrs from a text file with one record per line, keyed by the
 * pair (enquete, identificacao). Each call opens and closes its own file, connection and
 * statements, so close() has nothing to release. The fields hold only the line currently being
 * processed.
 */
public class VtbEnqRs implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory
            .getLogger(VtbEnqRs.class);

    /**
     * The three int fields come from the first three fields of a line and must parse with
     * Integer.parseInt. enquete and identificacao form the lookup key in both methods, and recnum
     * is written only by salvarVtbEnqRs. Both methods write these same fields, so two calls on one
     * instance must not run at the same time.
     */
    private int recnum;
    private int enquete;
    private int identificacao;
    /**
     * Fourth field of a line (campos[3]), bound as a string to column arquivo in both the update
     * and the insert.
     */
    private String arquivo;
    /**
     * respostaN comes from campos[N + 3] and goes to column respostaN, so resposta1 is campos[4]
     * and resposta50 is campos[53]. A line therefore needs at least 54 fields. An empty field
     * stays an empty string, not null, because split keeps it.
     */
    private String resposta1;
    private String resposta2;
    private String resposta3;
    private String resposta4;
    private String resposta5;
    private String resposta6;
    private String resposta7;
    private String resposta8;
    private String resposta9;
    private String resposta10;
    private String resposta11;
    private String resposta12;
    private String resposta13;
    private String resposta14;
    private String resposta15;
    private String resposta16;
    private String resposta17;
    private String resposta18;
    private String resposta19;
    private String resposta20;
    private String resposta21;
    private String resposta22;
    private String resposta23;
    private String resposta24;
    private String resposta25;
    private String resposta26;
    private String resposta27;
    private String resposta28;
    private String resposta29;
    private String resposta30;
    private String resposta31;
    private String resposta32;
    private String resposta33;
    private String resposta34;
    private String resposta35;
    private String resposta36;
    private String resposta37;
    private String resposta38;
    private String resposta39;
    private String resposta40;
    private String resposta41;
    private String resposta42;
    private String resposta43;
    private String resposta44;
    private String resposta45;
    private String resposta46;
    private String resposta47;
    private String resposta48;
    private String resposta49;
    private String resposta50;

    /**
     * Upserts every line of the file. A line with a matching (enquete, identificacao) updates that
     * row, and any other line inserts a new one. The file is deleted afterwards, but kept when the
     * connection, a read, a lookup or a batch failed.
     */
    public void salvarVtbEnqRs(String filename) throws IOException {

        logger.info("Iniciando salvarVtbEnqRs");

        // atualizados and novos count updates and inserts when they are queued, not when they run.
        // count is the number of lines queued since the last full flush, across both batches
        // together.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        final String LOG_NAME = "VtbEnqRs(s)";
        // One limit covers updates and inserts together: after 118 queued lines of any mix, both
        // batches run.
        final int batchsize = 118;

        // Declared outside the loop so the catch blocks can log the line that failed.
        String linha = null;
        String[] campos = null;

        // Shared across iterations and closed in the per-line finally. The outer finally closes
        // the last one again, which JDBC treats as a no-op on a closed ResultSet.
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the key "enquete,identificacao" of each insert queued but not yet run. The comma
        // keeps pairs apart: (1, 23) gives "1,23" and (12, 3) gives "12,3". Its size equals the
        // number of queued inserts and is passed to JdbcUtil.naoGravadas when the insert batch
        // fails.
        Set<String> pendentes = new HashSet<>();
        // Number of updates queued since the last update flush. It is reset after every update
        // flush, whether or not that flush succeeded.
        int pendentesAtualizados = 0;

        // ISO-8859-1 maps every byte to one character, so decoding never fails on malformed input.
        // A FileNotFoundException, or an SQLException from prepareStatement, reaches the outer
        // catch with falhou still true. Resources close in reverse order: statements, connection,
        // then reader.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filename), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection
                        .prepareStatement(
                                "SELECT id FROM vtbenqrs WHERE enquete=? AND identificacao=?");
                PreparedStatement updateStmt = connection
                        .prepareStatement(
                                "UPDATE vtbenqrs SET recnum=?, arquivo=?, resposta1=?, resposta2=?, resposta3=?, resposta4=?, resposta5=?, resposta6=?, resposta7=?, resposta8=?, resposta9=?, resposta10=?, resposta11=?, resposta12=?, resposta13=?, resposta14=?, resposta15=?, resposta16=?, resposta17=?, resposta18=?, resposta19=?, resposta20=?, resposta21=?, resposta22=?, resposta23=?, resposta24=?, resposta25=?, resposta26=?, resposta27=?, resposta28=?, resposta29=?, resposta30=?, resposta31=?, resposta32=?, resposta33=?, resposta34=?, resposta35=?, resposta36=?, resposta37=?, resposta38=?, resposta39=?, resposta40=?, resposta41=?, resposta42=?, resposta43=?, resposta44=?, resposta45=?, resposta46=?, resposta47=?, resposta48=?, resposta49=?, resposta50=?  WHERE id=?");
                PreparedStatement insertStmt = connection
                        .prepareStatement(
                                "INSERT INTO vtbenqrs ("
                                        + "recnum, enquete, identificacao, arquivo, resposta1, resposta2, resposta3, resposta4, "
                                        + "resposta5, resposta6, resposta7, resposta8, resposta9, resposta10,"
                                        + "resposta11, resposta12, resposta13, resposta14, resposta15, "
                                        + "resposta16, resposta17, resposta18, resposta19, resposta20,"
                                        + "resposta21, resposta22, resposta23, resposta24, resposta25, "
                                        + "resposta26, resposta27, resposta28, resposta29, resposta30 ,"
                                        + "resposta31, resposta32, resposta33, resposta34, resposta35, "
                                        + "resposta36, resposta37, resposta38, resposta39, resposta40 ,"
                                        + "resposta41, resposta42, resposta43, resposta44, resposta45, "
                                        + "resposta46, resposta47, resposta48, resposta49, resposta50) "
                                        + "VALUES ("
                                        + "?,?,?,?,?,?,?,?,?,?,"
                                        + "?,?,?,?,?,?,?,?,?,?,"
                                        + "?,?,?,?,?,?,?,?,?,?,"
                                        + "?,?,?,?,?,?,?,?,?,?,"
                                        + "?,?,?,?,?,?,?,?,?,?,"
                                        + "?,?,?,?)")) {
            // From here on falhou can only turn true again. A single failed lookup or batch keeps
            // the file, even though later lines are still processed.
            falhou = false;

            // readLine strips the line terminator. An empty line splits into one empty field, and
            // parseInt("") rejects it, so that line is skipped.
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes "},{" a literal separator instead of a regex with
                    // braces. The limit -1 keeps trailing empty fields, so a line ending in "},{"
                    // still yields an empty last field. Example: "7},{3},{42},{x" gives four
                    // fields and fails at resposta1, which reads campos[4].
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;

                    // A line that fails part-way leaves some fields overwritten. This has no
                    // effect on the database because the line is skipped, and the next accepted
                    // line rewrites all 54 values before binding.
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.enquete = Integer.parseInt(campos[i++]);
                    this.identificacao = Integer.parseInt(campos[i++]);
                    arquivo = campos[i++];
                    resposta1 = campos[i++];
                    resposta2 = campos[i++];
                    resposta3 = campos[i++];
                    resposta4 = campos[i++];
                    resposta5 = campos[i++];
                    resposta6 = campos[i++];
                    resposta7 = campos[i++];
                    resposta8 = campos[i++];
                    resposta9 = campos[i++];
                    resposta10 = campos[i++];
                    resposta11 = campos[i++];
                    resposta12 = campos[i++];
                    resposta13 = campos[i++];
                    resposta14 = campos[i++];
                    resposta15 = campos[i++];
                    resposta16 = campos[i++];
                    resposta17 = campos[i++];
                    resposta18 = campos[i++];
                    resposta19 = campos[i++];
                    resposta20 = campos[i++];
                    resposta21 = campos[i++];
                    resposta22 = campos[i++];
                    resposta23 = campos[i++];
                    resposta24 = campos[i++];
                    resposta25 = campos[i++];
                    resposta26 = campos[i++];
                    resposta27 = campos[i++];
                    resposta28 = campos[i++];
                    resposta29 = campos[i++];
                    resposta30 = campos[i++];
                    resposta31 = campos[i++];
                    resposta32 = campos[i++];
                    resposta33 = campos[i++];
                    resposta34 = campos[i++];
                    resposta35 = campos[i++];
                    resposta36 = campos[i++];
                    resposta37 = campos[i++];
                    resposta38 = campos[i++];
                    resposta39 = campos[i++];
                    resposta40 = campos[i++];
                    resposta41 = campos[i++];
                    resposta42 = campos[i++];
                    resposta43 = campos[i++];
                    resposta44 = campos[i++];
                    resposta45 = campos[i++];
                    resposta46 = campos[i++];
                    resposta47 = campos[i++];
                    resposta48 = campos[i++];
                    resposta49 = campos[i++];
                    // Any fields after campos[53] are ignored.
                    resposta50 = campos[i++];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Only this line is dropped. falhou is left unchanged, so parse errors alone
                    // do not keep the file from being deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // The lookup sees only rows already in the database. If a key repeats within a
                // batch that has not run yet, the queued inserts are sent first.
                selectStmt.setInt(1, this.enquete);
                selectStmt.setInt(2, this.identificacao);

                try {
                    if (pendentes.contains(this.enquete + "," + this.identificacao)) {
                        try {
                            // Only the insert batch runs here. Queued updates and count are left
                            // as they are, so the next full flush may run an insert batch holding
                            // only lines queued after this point.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // If the row was not written, the lookup below finds nothing and this
                            // line is queued as a new insert.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // Cleared on success and on failure, so keys are tracked again from an
                        // empty set, matching the inserts queued from now on.
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    // Only the first id returned is used, so each line updates at most one row.
                    if (res.next()) {

                        // The update binds 52 parameters (recnum, arquivo, 50 answers, id) in the
                        // order of its SET list. The bind calls must stay in that order, because
                        // the index i alone decides which column gets each value.
                        int i = 1;
                        updateStmt.setInt(i++, this.recnum);
                        updateStmt.setString(i++, this.arquivo);
                        updateStmt.setString(i++, this.resposta1);
                        updateStmt.setString(i++, this.resposta2);
                        updateStmt.setString(i++, this.resposta3);
                        updateStmt.setString(i++, this.resposta4);
                        updateStmt.setString(i++, this.resposta5);
                        updateStmt.setString(i++, this.resposta6);
                        updateStmt.setString(i++, this.resposta7);
                        updateStmt.setString(i++, this.resposta8);
                        updateStmt.setString(i++, this.resposta9);
                        updateStmt.setString(i++, this.resposta10);
                        updateStmt.setString(i++, this.resposta11);
                        updateStmt.setString(i++, this.resposta12);
                        updateStmt.setString(i++, this.resposta13);
                        updateStmt.setString(i++, this.resposta14);
                        updateStmt.setString(i++, this.resposta15);
                        updateStmt.setString(i++, this.resposta16);
                        updateStmt.setString(i++, this.resposta17);
                        updateStmt.setString(i++, this.resposta18);
                        updateStmt.setString(i++, this.resposta19);
                        updateStmt.setString(i++, this.resposta20);
                        updateStmt.setString(i++, this.resposta21);
                        updateStmt.setString(i++, this.resposta22);
                        updateStmt.setString(i++, this.resposta23);
                        updateStmt.setString(i++, this.resposta24);
                        updateStmt.setString(i++, this.resposta25);
                        updateStmt.setString(i++, this.resposta26);
                        updateStmt.setString(i++, this.resposta27);
                        updateStmt.setString(i++, this.resposta28);
                        updateStmt.setString(i++, this.resposta29);
                        updateStmt.setString(i++, this.resposta30);
                        updateStmt.setString(i++, this.resposta31);
                        updateStmt.setString(i++, this.resposta32);
                        updateStmt.setString(i++, this.resposta33);
                        updateStmt.setString(i++, this.resposta34);
                        updateStmt.setString(i++, this.resposta35);
                        updateStmt.setString(i++, this.resposta36);
                        updateStmt.setString(i++, this.resposta37);
                        updateStmt.setString(i++, this.resposta38);
                        updateStmt.setString(i++, this.resposta39);
                        updateStmt.setString(i++, this.resposta40);
                        updateStmt.setString(i++, this.resposta41);
                        updateStmt.setString(i++, this.resposta42);
                        updateStmt.setString(i++, this.resposta43);
                        updateStmt.setString(i++, this.resposta44);
                        updateStmt.setString(i++, this.resposta45);
                        updateStmt.setString(i++, this.resposta46);
                        updateStmt.setString(i++, this.resposta47);
                        updateStmt.setString(i++, this.resposta48);
                        updateStmt.setString(i++, this.resposta49);
                        updateStmt.setString(i++, this.resposta50);
                        // The id from the lookup fills the final WHERE id=? parameter. enquete and
                        // identificacao are not rewritten by the update.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        // These increments record the update as queued. A failed update batch
                        // later lowers atualizados by the value JdbcUtil.naoGravadas returns for
                        // pendentesAtualizados.
                        atualizados++;
                        pendentesAtualizados++;

                    } else {

                        // The insert binds 54 parameters, starting with recnum, enquete and
                        // identificacao, in the order of its column list.
                        int i = 1;

                        insertStmt.setInt(i++, this.recnum);
                        insertStmt.setInt(i++, this.enquete);
                        insertStmt.setInt(i++, this.identificacao);
                        insertStmt.setString(i++, this.arquivo);
                        insertStmt.setString(i++, this.resposta1);
                        insertStmt.setString(i++, this.resposta2);
                        insertStmt.setString(i++, this.resposta3);
                        insertStmt.setString(i++, this.resposta4);
                        insertStmt.setString(i++, this.resposta5);
                        insertStmt.setString(i++, this.resposta6);
                        insertStmt.setString(i++, this.resposta7);
                        insertStmt.setString(i++, this.resposta8);
                        insertStmt.setString(i++, this.resposta9);
                        insertStmt.setString(i++, this.resposta10);
                        insertStmt.setString(i++, this.resposta11);
                        insertStmt.setString(i++, this.resposta12);
                        insertStmt.setString(i++, this.resposta13);
                        insertStmt.setString(i++, this.resposta14);
                        insertStmt.setString(i++, this.resposta15);
                        insertStmt.setString(i++, this.resposta16);
                        insertStmt.setString(i++, this.resposta17);
                        insertStmt.setString(i++, this.resposta18);
                        insertStmt.setString(i++, this.resposta19);
                        insertStmt.setString(i++, this.resposta20);
                        insertStmt.setString(i++, this.resposta21);
                        insertStmt.setString(i++, this.resposta22);
                        insertStmt.setString(i++, this.resposta23);
                        insertStmt.setString(i++, this.resposta24);
                        insertStmt.setString(i++, this.resposta25);
                        insertStmt.setString(i++, this.resposta26);
                        insertStmt.setString(i++, this.resposta27);
                        insertStmt.setString(i++, this.resposta28);
                        insertStmt.setString(i++, this.resposta29);
                        insertStmt.setString(i++, this.resposta30);
                        insertStmt.setString(i++, this.resposta31);
                        insertStmt.setString(i++, this.resposta32);
                        insertStmt.setString(i++, this.resposta33);
                        insertStmt.setString(i++, this.resposta34);
                        insertStmt.setString(i++, this.resposta35);
                        insertStmt.setString(i++, this.resposta36);
                        insertStmt.setString(i++, this.resposta37);
                        insertStmt.setString(i++, this.resposta38);
                        insertStmt.setString(i++, this.resposta39);
                        insertStmt.setString(i++, this.resposta40);
                        insertStmt.setString(i++, this.resposta41);
                        insertStmt.setString(i++, this.resposta42);
                        insertStmt.setString(i++, this.resposta43);
                        insertStmt.setString(i++, this.resposta44);
                        insertStmt.setString(i++, this.resposta45);
                        insertStmt.setString(i++, this.resposta46);
                        insertStmt.setString(i++, this.resposta47);
                        insertStmt.setString(i++, this.resposta48);
                        insertStmt.setString(i++, this.resposta49);
                        insertStmt.setString(i++, this.resposta50);
                        insertStmt.addBatch();
                        // Added after addBatch, so a later line with the same key triggers the
                        // early insert flush above.
                        pendentes.add(this.enquete + "," + this.identificacao);
                        novos++;
                    }
                    // Reached once per line whose lookup and binding succeeded, whether it became
                    // an update or an insert. Skipped and failed lines are not counted.
                    count++;
                    // count grows by one per line and returns to zero at each full flush, so it
                    // reaches 118 exactly and never passes it.
                    if (count == batchsize) {
                        try {
                            // Updates run before inserts. If the update batch throws, the insert
                            // batch still runs in its own try.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        // Reset here so a later update failure is sized only by the updates queued
                        // after this flush.
                        pendentesAtualizados = 0;
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // The counter resets even when the batch failed. Rows of a failed batch
                        // are taken off atualizados and novos.
                        count = 0;
                        pendentes.clear();
                        logger.info("{}: {} atualizados, {} novos", LOG_NAME, atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // The line is dropped and falhou keeps the file. Since salvarVtbEnqRs upserts
                    // by key, running the same file again updates the lines already written
                    // instead of adding them twice.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Frees the result set of this line before the next lookup reuses selectStmt.
                    // This runs also when the line failed.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // count is zero only right after a full flush, when neither batch holds anything.
            // Otherwise both batches run, updates first, even if one of them is empty.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only when the final insert batch succeeds. The totals are still
                    // logged in finally.
                    logger.info("{}: {} atualizados, {} novos", LOG_NAME, atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Reaching here ends the loop. Lines after the failure are not read, and statements
            // still queued are not executed before the statements close.
            logger.error("Erro durante a operação de salvarVtbEnqRs: ", ex);
            falhou = true;

        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The delete runs in finally, but the input file is kept when the connection, a read,
            // a lookup or a batch failed. A failed delete returns false and is not logged.
            File fileTxt = new File(filename);
            // && short-circuits, so no delete is attempted when falhou is true.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // Logged on success and on failure, after the subtractions made for failed batches.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbEnqRs");
        }
    }

    /**
     * Deletes the row matching each line's (enquete, identificacao). Only the first three fields
     * are read, and the file is deleted afterwards unless a delete failed.
     */
    public void deletarVtbEnqRs(String filename) throws IOException {

        // excluido counts deletes when they are queued and is lowered after a failed batch. Here
        // count counts queued deletes, not lines, so lines without a matching row never fill a
        // batch.
        int excluido = 0;
        int count = 0;
        final String LOG_NAME = "VtbEnqRs(s)";
        final int batchsize = 118;

        String linha;
        String[] campos = null;

        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // The reader and the connection sit in nested try blocks, so the connection closes before
        // the reader. An IOException or SQLException from either reaches the same outer catch.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filename),
                        StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection();
                    PreparedStatement selectStmt = connection
                            .prepareStatement(
                                    "SELECT id  FROM vtbenqrs WHERE enquete=? AND identificacao=?");
                    PreparedStatement deleteStmt = connection
                            .prepareStatement("DELETE FROM vtbenqrs WHERE id=?")) {
                // Same role as in salvarVtbEnqRs: once resources are open, the flag only turns
                // true on a failed lookup or batch.
                falhou = false;

                while ((linha = reader.readLine()) != null) {
                    try {
                        // Only campos[0] to campos[2] are read, so three fields are enough. For
                        // example, "7},{3},{42" is accepted, and any later fields are ignored.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        int i = 0;

                        // recnum must still parse as an int even though the delete never uses it.
                        // A bad first field skips the whole line.
                        this.recnum = Integer.parseInt(campos[i++]);
                        this.enquete = Integer.parseInt(campos[i++]);
                        this.identificacao = Integer.parseInt(campos[i++]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // As in salvarVtbEnqRs, a parse error drops only this line and leaves
                        // falhou unchanged.
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // Pega somente o ID

                    selectStmt.setInt(1, this.enquete);
                    selectStmt.setInt(2, this.identificacao);

                    try {
                        res = selectStmt.executeQuery();

                        // A key with no row is passed over without counting and without setting
                        // falhou. A key repeated before its batch runs finds the same id again, so
                        // the same DELETE is queued twice and excluido counts it twice.
                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1));

                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }

                        // Checked on every line, but count changes only on a match, so it still
                        // reaches 118 exactly.
                        if (count == batchsize) {
                            try {
                                deleteStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                // count here is the whole queued batch, 118 at this point.
                                excluido -= JdbcUtil.naoGravadas(sqlEx, count);
                                falhou = true;
                            }
                            // The counter resets even if the batch failed. Deletes of a failed
                            // batch are taken off excluido.
                            count = 0;
                            logger.info("{}: {} excluídos", LOG_NAME, excluido);
                        }
                    } catch (SQLException sqlEx) {
                        // The lookup failure drops this line and keeps the file. The remaining
                        // lines are still read and processed.
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    } finally {
                        // Closes the result set of this line before selectStmt runs again for the
                        // next one.
                        if (res != null) {
                            try {
                                res.close();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao fechar ResultSet: ", sqlEx);
                            }
                        }
                    }
                }

                // At this point count is between 1 and 117 when deletes are still queued, and 0
                // when the last full batch already ran.
                if (count > 0) {
                    try {
                        deleteStmt.executeBatch();
                        logger.info("{}: {} excluídos", LOG_NAME, excluido);
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        // count is the number of deletes queued since the last flush, so the
                        // correction covers only the final batch.
                        excluido -= JdbcUtil.naoGravadas(sqlEx, count);
                        falhou = true;
                    }
                }
            }
        } catch (IOException | SQLException ex) {
            // The message names deleteVtbEnqRs, matching the final log line, not the method name
            // deletarVtbEnqRs.
            logger.error("Erro durante a operação de deleteVtbEnqRs: ", ex);
            falhou = true;

        } finally {
            // Closes the last result set again. This is a no-op if the per-line finally already
            // closed it.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // As in salvarVtbEnqRs, the file is kept when reading, the connection, a lookup or a
            // batch failed.
            File fileTxt = new File(filename);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            // Logged on success and on failure, after subtracting the deletes of any failed batch.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbEnqRs");
        }
    }

    @Override
    public void close() {

        // Each call only writes this log line, so close can run any number of times, including
        // from try-with-resources.
        logger.info("Recursos liberados em VtbEnqRs.");
    }
}
