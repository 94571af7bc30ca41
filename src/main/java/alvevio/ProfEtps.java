/*
 * Loads delimited text files into the profetps table and removes rows listed in delete files.
 * salvarProfEtps reads each ISO-8859-1 line, splits it on "},{", and looks the row up by an
 * eight-field key. It then skips the line, queues an update by row id, or queues an insert. Queued
 * statements run every BATCH_SIZE counted lines and once more after the last line. deletarProfEtps
 * reads the same key from each line of its own file and deletes matching rows one line at a time.
 * Both methods delete the input file only when no failure was recorded, so a failed file stays for
 * another run.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Holds no instance state. Each method opens and closes its own reader and database connection, so
 * one instance can run both methods in turn.
 */
public class ProfEtps implements AutoCloseable {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(ProfEtps.class);
    /**
     * Number of queued lines between flushes. When count reaches this value, the update batch runs
     * and then the insert batch. Lines skipped as unchanged or unparsable do not count toward it.
     */
    private static final int BATCH_SIZE = 118; // Definindo o tamanho do lote

    /**
     * Each line needs at least 14 fields. The first eight after recnum form the lookup key. A line
     * that matches its stored row is skipped, a changed line updates the row, and an unknown line
     * is inserted. The file is deleted in the finally block, except when reading or the database
     * fails.
     */
    public void salvarProfEtps(String FILENAME) throws IOException {
        logger.info("Iniciando salvarProfEtps");

        // atualizados and novos are totals for the whole file, reported at the end. count and
        // pendentesAtualizados cover only the current batch and are reset at each size-triggered
        // flush.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int pendentesAtualizados = 0;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of rows queued in insertStmt but not yet executed. It is cleared whenever the
        // insert batch runs, and its size is the row count passed to JdbcUtil.naoGravadas when
        // that batch fails.
        Set<String> pendentes = new HashSet<>();

        // Try-with-resources closes in reverse order of opening, so the statements close before
        // the connection and the reader closes last.
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                 "SELECT * from profetps WHERE matricula=? AND codigo_escola=? AND ano=? AND etapa=? AND grau_serie=? AND turno=? AND turma=? AND cod_disciplina=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                 "UPDATE profetps SET recnum=?, matricula=?, codigo_escola=?, ano=?, etapa=?, grau_serie=?, turno=?, turma=?, cod_disciplina=?, descricao=?, entregou=?, data_entrega=?, hora_entrega=?, usuario=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                 "INSERT INTO profetps (recnum,matricula,codigo_escola,ano,etapa,grau_serie,turno,turma,cod_disciplina,descricao,entregou,data_entrega,hora_entrega,usuario) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?)")) {
            falhou = false;

            String linha = null;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Divide a linha nos campos separados por "},{"
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // The -1 limit keeps trailing empty fields, so "5},{7},{" splits into "5", "7"
                    // and "", and a line with an empty last field keeps all its indexes. A line
                    // with fewer than 14 fields, or with a non-numeric integer field, throws here
                    // and is caught at the bottom of the loop.
                    int recnum = Integer.parseInt(campos[0]);
                    int matricula = Integer.parseInt(campos[1]);
                    int codigo_escola = Integer.parseInt(campos[2]);
                    int ano = Integer.parseInt(campos[3]);
                    String etapa = campos[4];
                    int grau_serie = Integer.parseInt(campos[5]);
                    String turno = campos[6];
                    int turma = Integer.parseInt(campos[7]);
                    int cod_disciplina = Integer.parseInt(campos[8]);
                    String descricao = campos[9];
                    String entregou = campos[10];
                    String data_entrega = campos[11];
                    String hora_entrega = campos[12];
                    int usuario = Integer.parseInt(campos[13]);

                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    selectStmt.setInt(3, ano);
                    selectStmt.setString(4, etapa);
                    selectStmt.setInt(5, grau_serie);
                    selectStmt.setString(6, turno);
                    selectStmt.setInt(7, turma);
                    selectStmt.setInt(8, cod_disciplina);
                    // Joins the same eight values the SELECT uses with "|", so two lines for the
                    // same row give equal keys; matricula 12 and codigo_escola 3 start the key as
                    // "12|3|".
                    String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + etapa + "|" + grau_serie + "|" + turno + "|" + turma + "|" + cod_disciplina;

                    try {
                        // A key already queued for insert is flushed first, so the lookup sees it.
                        if (pendentes.contains(chave)) {
                            try {
                                // Without this flush, a second line for a key inserted earlier in
                                // the same batch would find no row and queue a duplicate insert.
                                // Only the insert batch runs here, and queued updates and count
                                // are left as they are.
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                                falhou = true;
                            }
                            // Cleared even after a failure, so the failed keys are not flushed
                            // again for later lines.
                            pendentes.clear();
                        }
                        // res is kept in the method-level variable so the finally blocks can close
                        // it.
                        res = selectStmt.executeQuery();
                        if (res.next()) {
                            // Verifica se o resultado é igual, considerando a ordem original dos campos
                            ResultSetMetaData metaData = res.getMetaData();
                            StringBuilder result = new StringBuilder();

                            // Itera sobre as colunas retornadas pelo ResultSet e constrói o resultado
                            for (int i = 2; i <= metaData.getColumnCount(); i++) {
                                // Starts at column 2 because column 1 is the row id, which is read
                                // later as the update's WHERE id. Each value is followed by "},{",
                                // so a row with values 7 and "A" becomes "7},{A},{", and a SQL
                                // NULL is appended as the text "null".
                                result.append(res.getString(i)).append("},{");
                            }

                            // Compara o resultado da consulta com a linha original
                            if (StringUtils.mesmaLinha(result.toString(), linha)) {
                                // An unchanged line queues nothing and does not advance count. Its
                                // ResultSet is still closed by the finally below.
                                continue; // Já existe, pula para a próxima linha
                            }

                            // Atualiza o registro existente
                            updateStmt.setInt(1, recnum);
                            updateStmt.setInt(2, matricula);
                            updateStmt.setInt(3, codigo_escola);
                            updateStmt.setInt(4, ano);
                            updateStmt.setString(5, etapa);
                            updateStmt.setInt(6, grau_serie);
                            updateStmt.setString(7, turno);
                            updateStmt.setInt(8, turma);
                            updateStmt.setInt(9, cod_disciplina);
                            updateStmt.setString(10, descricao);
                            updateStmt.setString(11, entregou);

                            // A date of ten spaces, the text "null" or an empty string is stored
                            // as SQL NULL. Any other value is bound as a string, and the driver or
                            // database converts it.
                            if (data_entrega.equals("          ") || data_entrega.equals("null") || data_entrega.isEmpty()) {
                                updateStmt.setNull(12, java.sql.Types.DATE);
                            } else {
                                updateStmt.setString(12, data_entrega);
                            }

                            updateStmt.setString(13, hora_entrega);
                            updateStmt.setInt(14, usuario);
                            // The matched row is addressed by its id, so the update can also
                            // rewrite the key columns themselves.
                            updateStmt.setInt(15, res.getInt(1));
                            updateStmt.addBatch();
                            // The counters grow when a row is queued. A failed batch takes its
                            // rows not written off them again.
                            atualizados++;
                            pendentesAtualizados++;
                        } else {
                            // Insere um novo registro
                            insertStmt.setInt(1, recnum);
                            insertStmt.setInt(2, matricula);
                            insertStmt.setInt(3, codigo_escola);
                            insertStmt.setInt(4, ano);
                            insertStmt.setString(5, etapa);
                            insertStmt.setInt(6, grau_serie);
                            insertStmt.setString(7, turno);
                            insertStmt.setInt(8, turma);
                            insertStmt.setInt(9, cod_disciplina);
                            insertStmt.setString(10, descricao);
                            insertStmt.setString(11, entregou);

                            // Same date rule as the update branch, so both paths store a blank
                            // date the same way.
                            if (data_entrega.equals("          ") || data_entrega.equals("null") || data_entrega.isEmpty()) {
                                insertStmt.setNull(12, java.sql.Types.DATE);
                            } else {
                                insertStmt.setString(12, data_entrega);
                            }

                            insertStmt.setString(13, hora_entrega);
                            insertStmt.setInt(14, usuario);
                            insertStmt.addBatch();
                            // Recording the key lets a later line with the same key trigger the
                            // early flush above.
                            pendentes.add(chave);
                            novos++;
                        }

                        // Counts queued updates and inserts together, so a batch of 118 lines can
                        // be split between the two statements in any proportion.
                        count++;

                        // Executa o batch quando atingir o tamanho definido (BATCH_SIZE)
                        if (count == BATCH_SIZE) {
                            try {
                                // Updates run before inserts. Each batch has its own catch, so a
                                // failed update batch does not stop the insert batch.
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
                                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                                falhou = true;
                            }
                            // All batch state resets after both batches ran, whether or not they
                            // failed, so the rows of a failed batch are not retried.
                            count = 0;
                            pendentesAtualizados = 0;
                            pendentes.clear();
                            logger.info("ProfEtps(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException sqlEx) {
                        // A database error affects only the current line, and the loop goes on to
                        // the next one. The file is then kept.
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    } finally {
                        if (res != null) {
                            try {
                                // Closed on every line because the next executeQuery on selectStmt
                                // replaces it.
                                res.close();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao fechar ResultSet: ", sqlEx);
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Parse errors leave falhou unchanged, so a file whose only problems are
                    // malformed lines is still deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                }
            }

            // Executa o batch remanescente se houver
            if (count > 0) {
                try {
                    // count > 0 means at least one update or insert was queued since the last
                    // size-triggered flush.
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only when the final insert batch succeeds.
                    logger.info("ProfEtps(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarProfEtps: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The file is kept when reading or the database failed, so those lines can be read
            // from it again.
            File fileTxt = new File(FILENAME);
            // A false result from delete() is not logged, so a file that could not be removed
            // stays without a message.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            // Limpando variáveis
            campos = null;
            // Logged even after a failure, with the rows of failed batches already subtracted.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarProfEtps");
        }
    }

    /**
     * Delete lines have no recnum, so the key starts at field 0 and takes eight fields. A line
     * that fails to parse is logged and skipped. After a database error the file is kept.
     */
    public void deletarProfEtps(String FILENAME) throws IOException {

        int atualizados = 0;
        // Starts false here. An IOException while opening or reading the file propagates out of
        // the method before the deletion step, so the file stays in that case too.
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

            // One connection serves every line, and each line prepares and closes its own
            // statements.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                String linha;
                while ((linha = reader.readLine()) != null) {

                    // Only fields 0 to 7 are read, and any further fields are ignored.
                    campos = linha.split(Pattern.quote("},{"),-1);
                    int matricula, codigo_escola, ano, grau_serie, turma, cod_disciplina;
                    String etapa, turno;
                    try {
                        matricula = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        etapa = campos[3];
                        grau_serie = Integer.parseInt(campos[4]);
                        turno = campos[5];
                        turma = Integer.parseInt(campos[6]);
                        cod_disciplina = Integer.parseInt(campos[7]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // etapa e turno vêm do arquivo como texto e vão como parâmetros
                    String cmd = "SELECT matricula from profetps WHERE "
                            + " matricula=" + matricula
                            + " AND codigo_escola=" + codigo_escola 
                            + " AND ano=" + ano
                            + " AND etapa=?"
                            + " AND grau_serie=" + grau_serie
                            + " AND turno =?"
                            + " AND turma=" + turma
                            + " AND cod_disciplina=" + cod_disciplina;
                    // The integer key values are written into the SQL text, which holds only
                    // digits and a sign because they passed Integer.parseInt.
                    boolean existe;
                    try (PreparedStatement selectStmt = connection.prepareStatement(cmd)) {
                        selectStmt.setString(1, etapa);
                        selectStmt.setString(2, turno);
                        try (ResultSet res = selectStmt.executeQuery()) {
                            // existe only records whether at least one row matches. The DELETE
                            // below removes every row with the key.
                            existe = res.next();
                        }
                    }
                    // A line with no matching row is neither counted nor treated as an error.
                    if (existe) {  
                        String queryDelete = "DELETE from profetps WHERE "
                            + " matricula=" + matricula
                            + " AND codigo_escola=" + codigo_escola 
                            + " AND ano=" + ano
                            + " AND etapa=?"
                            + " AND grau_serie=" + grau_serie
                            + " AND turno =?"
                            + " AND turma=" + turma
                            + " AND cod_disciplina=" + cod_disciplina; 
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {             
                            pstmt.setString(1, etapa);
                            pstmt.setString(2, turno);
                            pstmt.execute();
                            // Counts lines whose DELETE ran, not rows removed, so a key that
                            // matches two rows adds one.
                            atualizados++;
                            logger.info(" ProfEtps:" + matricula + " "
                                + codigo_escola + " "
                                + ano + " "
                                + etapa + " "
                                + grau_serie + " "
                                + turno + " "
                                + turma + " "
                                + cod_disciplina
                                + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed delete marks the file to be kept, but the loop goes on with
                            // the next line.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // A connection error or a failed existence query lands here and ends the whole
                // loop, unlike a failed delete.
                falhou = true;
            }
        }

        File fileTxt = new File(FILENAME);
        // The file is removed only when no delete or query failed.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

    }

    @Override
    public void close() {
        // Only logs, because the class holds no resources: each method closes its own reader and
        // connection.
        logger.info("Recursos liberados em ProfEtps.");
    }
}
