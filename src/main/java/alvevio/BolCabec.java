/*
 * Loads and removes bolcabec rows from a text file whose lines hold fields separated by "},{" and
 * are read as ISO-8859-1. salvarBolCabec parses each line into 22 fields and looks the row up by
 * its four key fields. It skips the line when the stored row already matches; otherwise it queues
 * an UPDATE or an INSERT in two JDBC batches. Both batches are flushed together every BATCH_SIZE
 * lines, whenever a key repeats within the pending batch, and once at end of file. deletarBolCabec
 * reads the same kind of file and deletes by the same four key fields, and both methods delete the
 * input file only when no failure was recorded.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Holds no instance state; each call opens its own reader, connection from ConexaoPropertiesHikari
 * and statements, all closed by try-with-resources.
 */
public class BolCabec {

    final static org.slf4j.Logger logger = LoggerFactory.getLogger(BolCabec.class);

    /**
     * Counts lines queued in either batch, so one flush sends at most 118 statements split between
     * the UPDATE and INSERT batches; a repeated key can flush earlier.
     */
    static final int BATCH_SIZE = 118;

    /**
     * Each line updates the first row matching (boletim_ficha, ano, codigo_escola, grau_serie), or
     * else inserts a new row. Errors are logged and not rethrown. The finally block deletes the
     * file unless the connection, a read, a lookup or a batch failed.
     */
    public void salvarBolCabec(String FILENAME) throws IOException {
        logger.info("Iniciando salvarBolCabec");

        // Running totals over the whole file; after a failed batch each is reduced by the value
        // JdbcUtil.naoGravadas returns for it.
        int atualizados = 0;
        int novos = 0;
        // count is the number of lines queued since the last flush and pendentesAtualizados how
        // many of those are updates, so count - pendentesAtualizados is the number of queued
        // inserts; with 10 queued and 4 updates, 6 is passed for the INSERT batch.
        int count = 0;
        int pendentesAtualizados = 0;

        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Keys of the lines queued since the last flush, in the "},{" form built below.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT * FROM bolcabec WHERE boletim_ficha=? AND ano=?  AND codigo_escola=? AND grau_serie=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE bolcabec SET recnum=?, boletim_ficha=?, ano=?, codigo_escola=?, grau_serie=?, modelo=?, definic_avaliar=?, cor_de_fundo=?, texto_titulo=?, texto_area=?, texto_disciplin=?, colunas=?, qtd_letras=?, qtd_letras_res=?, texto_inferior1=?, texto_inferior2=?, texto_inferior3=?, texto_inferior4=?, texto_inferior5=?, texto_inferior6=?, texto1area=?, texto1disciplin=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO bolcabec (recnum,boletim_ficha,ano,codigo_escola,grau_serie,modelo,definic_avaliar,cor_de_fundo,texto_titulo,texto_area,texto_disciplin,colunas,qtd_letras,qtd_letras_res,texto_inferior1,texto_inferior2,texto_inferior3,texto_inferior4,texto_inferior5,texto_inferior6,texto1area,texto1disciplin) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?)");) {
            // Reached only after the file, the connection and all three statements opened; from
            // here falhou is set again only by a failed SQL step.
            falhou = false;

            // Each iteration handles one line on its own; a bad line or a failed lookup is logged
            // and the loop goes on with the next line.
            while ((linha = reader.readLine()) != null) {
                // Declared without values inside the loop; the catch below ends in continue, so
                // every use further down follows a complete parse.
                int recnum, ano, codigo_escola, grau_serie, colunas, qtd_letras;
                String boletim_ficha, modelo, definic_avaliar, cor_de_fundo,
                        texto_titulo, texto_area, texto_disciplin, qtd_letras_res, texto_inferior1,
                        texto_inferior2, texto_inferior3, texto_inferior4, texto_inferior5, texto_inferior6,
                        texto1area, texto1disciplin;

                try {
                    // The limit -1 keeps trailing empty fields, so "1},{A},{" splits into "1", "A"
                    // and "". Fewer than 22 fields fails with ArrayIndexOutOfBoundsException and
                    // the line is skipped; fields past index 21 are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    boletim_ficha = campos[1];
                    ano = Integer.parseInt(campos[2]);
                    codigo_escola = Integer.parseInt(campos[3]);
                    grau_serie = Integer.parseInt(campos[4]);
                    modelo = campos[5];
                    definic_avaliar = campos[6];
                    cor_de_fundo = campos[7];
                    texto_titulo = campos[8];
                    texto_area = campos[9];
                    texto_disciplin = campos[10];
                    colunas = Integer.parseInt(campos[11]);
                    qtd_letras = Integer.parseInt(campos[12]);
                    qtd_letras_res = campos[13];
                    texto_inferior1 = campos[14];
                    texto_inferior2 = campos[15];
                    texto_inferior3 = campos[16];
                    texto_inferior4 = campos[17];
                    texto_inferior5 = campos[18];
                    texto_inferior6 = campos[19];
                    texto1area = campos[20];
                    texto1disciplin = campos[21];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Binding only sets parameters; the query runs after any flush below, so it sees
                // the rows sent by that flush.
                selectStmt.setString(1, boletim_ficha);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, codigo_escola);
                selectStmt.setInt(4, grau_serie);

                try {
                    // For example, boletim_ficha "B" with ano 1, codigo_escola 2 and grau_serie 3
                    // gives "B},{1},{2},{3"; the numbers are the parsed values, so "01" and "1"
                    // give the same key.
                    String chave = boletim_ficha + "},{" + ano + "},{" + codigo_escola + "},{" + grau_serie;
                    // A key already queued means an earlier line's INSERT or UPDATE has not
                    // reached the database yet; flushing first lets the lookup see that row, so
                    // the second line becomes an update of it instead of a second insert.
                    if (pendentes.contains(chave)) {
                        try {
                            // Each batch runs in its own try, so a failure in the UPDATE batch
                            // still lets the INSERT batch run.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // At this point pendentesAtualizados equals the number of statements
                            // in the UPDATE batch.
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, count - pendentesAtualizados);
                            falhou = true;
                        }
                        // Counters and keys are reset even after a failure, so failed statements
                        // are not retried.
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    // Only the first matching row is read; its id in column 1 becomes the target
                    // of the update.
                    if (res.next()) {
                        // obtem os metadados da tabela
                        ResultSetMetaData metaData = res.getMetaData();

                        // variável para armazenar o resultado
                        StringBuilder result = new StringBuilder();

                        // loop através das colunas do resultado, ignorando a primeira coluna (id)
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            // Rebuilds the stored row in the file's format, from column 2 onward,
                            // with each value followed by "},{". For example, values "5" and "X"
                            // become "5},{X},{". A SQL NULL is appended as "null". A match
                            // therefore requires the table's column order to follow the file's
                            // field order; the line may end with "},{" or not.
                            result.append(res.getString(i)).append("},{");
                        }

                        // An unchanged line is skipped before it is queued or counted; continue
                        // still runs the finally below that closes res.
                        if (StringUtils.mesmaLinha(result.toString(), linha))
                            continue;
                        // All 22 fields are written, including the four key fields, which equal
                        // the lookup values.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, boletim_ficha);
                        updateStmt.setInt(3, ano);
                        updateStmt.setInt(4, codigo_escola);
                        updateStmt.setInt(5, grau_serie);
                        updateStmt.setString(6, modelo);
                        updateStmt.setString(7, definic_avaliar);
                        updateStmt.setString(8, cor_de_fundo);
                        updateStmt.setString(9, texto_titulo);
                        updateStmt.setString(10, texto_area);
                        updateStmt.setString(11, texto_disciplin);
                        updateStmt.setInt(12, colunas);
                        updateStmt.setInt(13, qtd_letras);
                        updateStmt.setString(14, qtd_letras_res);
                        updateStmt.setString(15, texto_inferior1);
                        updateStmt.setString(16, texto_inferior2);
                        updateStmt.setString(17, texto_inferior3);
                        updateStmt.setString(18, texto_inferior4);
                        updateStmt.setString(19, texto_inferior5);
                        updateStmt.setString(20, texto_inferior6);
                        updateStmt.setString(21, texto1area);
                        updateStmt.setString(22, texto1disciplin);
                        updateStmt.setInt(23, res.getInt(1)); // atribui o id
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        // The INSERT lists no id column, so the id is left to the database.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, boletim_ficha);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, codigo_escola);
                        insertStmt.setInt(5, grau_serie);
                        insertStmt.setString(6, modelo);
                        insertStmt.setString(7, definic_avaliar);
                        insertStmt.setString(8, cor_de_fundo);
                        insertStmt.setString(9, texto_titulo);
                        insertStmt.setString(10, texto_area);
                        insertStmt.setString(11, texto_disciplin);
                        insertStmt.setInt(12, colunas);
                        insertStmt.setInt(13, qtd_letras);
                        insertStmt.setString(14, qtd_letras_res);
                        insertStmt.setString(15, texto_inferior1);
                        insertStmt.setString(16, texto_inferior2);
                        insertStmt.setString(17, texto_inferior3);
                        insertStmt.setString(18, texto_inferior4);
                        insertStmt.setString(19, texto_inferior5);
                        insertStmt.setString(20, texto_inferior6);
                        insertStmt.setString(21, texto1area);
                        insertStmt.setString(22, texto1disciplin);

                        insertStmt.addBatch();
                        novos++;
                    }

                    // Recorded for both branches, so a later line with the same key triggers the
                    // flush above.
                    pendentes.add(chave);
                    // executa a inserção em lote a cada BATCH_SIZE (118) registros
                    if (++count == BATCH_SIZE) {
                        // Same two-step flush as the one above, here run when count reaches
                        // BATCH_SIZE.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, count - pendentesAtualizados);
                            falhou = true;
                        }
                        count = 0; // reinicia o contador
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        // Logs the running totals after each full batch.
                        logger.info("BolCabec(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Only this line is lost; the loop continues and falhou keeps the input file.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closes this line's lookup; res keeps pointing at it and the outer finally
                    // closes it again, which JDBC treats as a no-op on a closed ResultSet.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // executa os lotes restantes, se houver registros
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
                    // The totals are logged here only when the final INSERT batch succeeds.
                    logger.info("BolCabec(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, count - pendentesAtualizados);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Reached when opening the file, connection or statements fails, or on a read error; a
            // read error skips the final flush, so statements still queued are not sent.
            logger.error("Erro durante a operação de salvarBolCabec: ", ex);
            falhou = true;
        } finally {
            // fecha o ResultSet, se estiver aberto
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // remove o arquivo processado
            File fileTxt = new File(FILENAME);
            // Kept after a connection, read or database failure. delete() returns false when the
            // file is absent, and in that case nothing is logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // exibe o total de registros cadastrados e atualizados
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarBolCabec");
        }
    }

    /**
     * For each line, deletes every row matching its fields 1 to 4 (field 0, recnum, is only
     * parsed). The counter counts matching lines, not deleted rows.
     */
    public void deletarBolCabec(String FILENAME) throws IOException {
        // contadores e variáveis

        int atualizados = 0;
        String[] campos = null;
        // Starts false here because an IOException from opening or reading the file leaves the
        // method before the deletion at the end.
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                StandardCharsets.ISO_8859_1));) {
            // estabelecer conexão
            try (Connection connection = ConexaoPropertiesHikari.getConnection();
                    PreparedStatement stm = connection.prepareStatement(
                            "SELECT boletim_ficha from bolcabec WHERE  boletim_ficha=? AND ano = ?"
                                    + " AND codigo_escola=? AND grau_serie=?")) {
                String linha;
                while ((linha = reader.readLine()) != null) {

                    // Same split as in salvarBolCabec; only the first five fields are read.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // A short line or a non-numeric field 0, 2, 3 or 4 is logged and skipped. An
                    // IOException from opening or reading the file skips the deletion below.
                    int recnum, ano, codigo_escola, grau_serie;
                    String boletim_ficha;
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        boletim_ficha = campos[1];
                        ano = Integer.parseInt(campos[2]);
                        codigo_escola = Integer.parseInt(campos[3]);
                        grau_serie = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    stm.setString(1, boletim_ficha);
                    stm.setInt(2, ano);
                    stm.setInt(3, codigo_escola);
                    stm.setInt(4, grau_serie);

                    // The lookup only decides whether to run the DELETE; a line whose key is
                    // absent changes nothing and is not counted.
                    ResultSet res = stm.executeQuery();
                    if (res.next()) {

                        // The DELETE is prepared anew for each matching line and closed by its
                        // try-with-resources.
                        String queryDelete = "DELETE from bolcabec WHERE  boletim_ficha=? AND ano = ?"
                                + " AND codigo_escola=? AND grau_serie=?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, boletim_ficha);
                            pstmt.setInt(2, ano);
                            pstmt.setInt(3, codigo_escola);
                            pstmt.setInt(4, grau_serie);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Modelo:" + boletim_ficha + " Ano:" + ano + " Escola:" + codigo_escola
                                    + " GS:" + grau_serie);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed DELETE is logged and the loop goes on with the next line,
                            // but the file is then kept.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                // fecha a conexão
                connection.close();
            } catch (SQLException ex) {
                // Only an SQLException is absorbed here; the file is kept after a database error.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }

        // remove o arquivo processado
        File fileTxt = new File(FILENAME);
        // Reached only after the whole file was read; the file is removed when no SQL step failed.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
