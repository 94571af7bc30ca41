/*
 * salvarEventGrp imports group rows from "},{"-delimited ISO-8859-1 lines. Each parsed line is
 * looked up by codigo_grupo, then skipped when the stored row renders the same, queued as an
 * UPDATE by id when it differs, or queued as an INSERT when absent. Both batches are sent every
 * 118 queued lines and once after the loop. deletarEventGrp removes rows by the code in each
 * line's first field. Either method removes its input file only when no read or database step
 * failed; unparseable lines alone do not keep it. The parsed values live in instance fields that
 * every line overwrites, and deletarEventGrp writes codigo_grupo too, so both methods share that
 * state on one object.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

public class EventGrp implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(EventGrp.class);

    /**
     * Parsing goes straight into these fields, so a line rejected halfway leaves a mix of its
     * values and the previous line's; the continue keeps that mix from reaching a statement.
     */
    private int recnum;
    private int codigo_grupo;
    private String descricao;
    private String anuidade;
    private String observacao;
    private int desativado;
    private int area_prime;

    public void salvarEventGrp(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventGrp");
        // atualizados and novos count queued rows, so they include rows whose batch later failed.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Queued lines per round: with 300 queued lines the batches are sent at 118 and 236, and
        // the final 64 after the loop.
        int batchsize = 118;
        String linha;
        String[] campos = null;
        // Declared here so finally can close the latest result; re-executing selectStmt closes the
        // previous one under JDBC rules.
        ResultSet res = null;
        // Codes now in the insert batch, emptied after each early send and after each full-size
        // round that completes.
        Set<Integer> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT * from eventgrp WHERE codigo_grupo=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE eventgrp SET recnum=?, descricao=?, anuidade=?, observacao=?, desativado=?, area_prime=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO eventgrp (recnum, codigo_grupo, descricao, anuidade, observacao, desativado, area_prime) VALUES (?,?,?,?,?,?,?)")) {
            falhou = false;


            while ((linha = reader.readLine()) != null) {
                try {
                    // Limit -1 keeps trailing empty fields, so seven fields are needed even when
                    // the last ones are empty. Missing fields, or a non-numeric recnum, code,
                    // desativado or area_prime, skip the line.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_grupo = Integer.parseInt(campos[1]);
                    descricao = campos[2];
                    anuidade = campos[3];
                    observacao = campos[4];
                    desativado = Integer.parseInt(campos[5]);
                    area_prime = Integer.parseInt(campos[6]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Bound outside the per-line try: an SQLException here goes to the outer catch and
                // ends the run.
                selectStmt.setInt(1, codigo_grupo);

                try {
                    // Queued inserts are not seen by the lookup, so a code already queued for
                    // insert flushes the pending inserts first.
                    if (pendentes.contains(codigo_grupo)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                     res = selectStmt.executeQuery();

                if (res.next()) {
                    // Monta o registro atual (sem o id) no formato da linha para comparar
                    ResultSetMetaData metaData = res.getMetaData();
                    StringBuilder result = new StringBuilder();
                    // Joins the stored row from column 2 onward with "},{" after every column. A
                    // match needs the table's column order to equal the file's field order,
                    // with or without a trailing separator, and null columns render as "null". A
                    // row 3, 40, "Geral", "S", "", 0, 1 becomes "3},{40},{Geral},{S},{},{0},{1},{".
                    for (int i = 2; i <= metaData.getColumnCount(); i++) {
                        result.append(res.getString(i)).append("},{");
                    }

                    // An unchanged row leaves through continue before the counter, so it never
                    // counts toward a round.
                    if (StringUtils.mesmaLinha(result.toString(), linha)){
                        continue;
                    }
                    updateStmt.setInt(1, recnum);
                    updateStmt.setString(2, descricao);
                    updateStmt.setString(3, anuidade);
                    updateStmt.setString(4, observacao);
                    updateStmt.setInt(5, desativado);
                    updateStmt.setInt(6, area_prime);
                    // Only the first row for the code is updated, located by column 1 of SELECT *;
                    // codigo_grupo is matched, not rewritten.
                    updateStmt.setInt(7, res.getInt(1));
                    updateStmt.addBatch();
                    atualizados++;
                } else {
                    insertStmt.setInt(1, recnum);
                    insertStmt.setInt(2, codigo_grupo);
                    insertStmt.setString(3, descricao);
                    insertStmt.setString(4, anuidade);
                    insertStmt.setString(5, observacao);
                    insertStmt.setInt(6, desativado);
                    insertStmt.setInt(7, area_prime);
                    insertStmt.addBatch();
                    pendentes.add(codigo_grupo);
                    novos++;
                }
                if (++count == batchsize) {
                    count = 0;
                    // Executa batch quando atinge o tamanho
                    try {
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                    }
                    // Unlike updates, an insert failure here falls to the per-line catch below,
                    // which logs it, sets falhou and skips the clear and log.
                    insertStmt.executeBatch();
                    pendentes.clear();
                    logger.info("EventGrp(s): {} atualizados, {} novos", atualizados, novos);
                }
            
            } catch (SQLException e) {
                // Any failure caught here drops only the current line; reading goes on.
                logger.error("Erro durante a operação: ", e);
                falhou = true;
            }

            


            }
            // Executa o batch final se ainda houver itens
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                // A failure of this final insert send reaches the outer catch, skipping the log
                // below.
                insertStmt.executeBatch();
                logger.info("EventGrp(s): {} atualizados, {} novos", atualizados, novos);
            }
        }catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {

            // res is null when no line reached a lookup.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Runs even when the import failed, but the source file is kept in that case.
            File fileTxt = new File(FILENAME);
            // delete() returning false is not reported.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventGrp");
        }
    }

    /**
     * The code is taken from the first field, and all rows with it are deleted. A line with a
     * non-numeric first field is logged and skipped.
     */
    public void deletarEventGrp(String FILENAME) throws IOException {
        String linha;
        int atualizados = 0;
        String[] campos = null;
        boolean falhou = false;

        // No catch covers the reader, so an IOException propagates and the file-removal step is
        // skipped.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();

                while ((linha = reader.readLine()) != null) {
                    // split always yields at least one element, so only a number format error on
                    // campos[0] can reject the line.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        // Writes the instance field, which the two SQL strings below read.
                        this.codigo_grupo = Integer.parseInt(campos[0]);
                    } catch (NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    String cmd = "SELECT id from eventgrp WHERE  codigo_grupo=" +codigo_grupo;
                    System.out.println(cmd);
                    // The result only decides whether to delete; the returned id is unused.
                    ResultSet res = stm.executeQuery(cmd);
                    System.out.println("Entrou:" + res);

                    if (res.next()) {

                        String queryDelete = "DELETE from eventgrp WHERE  codigo_grupo=" +codigo_grupo;
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);

                            pstmt.executeUpdate();
                            // Counts lines that issued a DELETE, not rows removed.
                            atualizados++;
                            logger.info("EventGrp excluída: {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // The line is dropped but the loop goes on; falhou keeps the file.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A connection or lookup failure ends the loop, leaving later lines unprocessed.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * The reader and connection are closed by try-with-resources in each method; this only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventGrp.");
    }
}
