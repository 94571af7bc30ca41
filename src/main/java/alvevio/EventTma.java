/*
 * Keeps the eventtma table in step with text files whose fields are separated by "},{":
 * salvarEventTma inserts or updates the row for each line, and deletarEventTma removes the rows
 * whose key a line names. Both find a row by matricula, codigo_escola, ano, codigo_evento, turno
 * and turma. When saving, each parsed line is looked up with one reused SELECT and becomes a
 * queued UPDATE by id or a queued INSERT. Both batches are sent every BATCH_SIZE queued changes
 * and once more at the end. A database error or a failed read keeps the input file, while lines
 * that fail to parse are only logged and skipped.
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

import util.StringUtils;

/**
 * Loads eventtma rows from text files whose fields are separated by "},{", and removes rows listed
 * in a similar file. Both methods delete the input file when they finish without a read or
 * database error.
 */
public class EventTma implements AutoCloseable {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(EventTma.class);
    /**
     * Queued UPDATEs and INSERTs count together, and when the count reaches this value both
     * batches are sent; lines skipped because the stored row already matches do not count.
     */
    static final int BATCH_SIZE = 118;

    public void salvarEventTma(String FILENAME) throws IOException {

        logger.info("Iniciando salvarEventTma");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        String[] campos = null;
        ResultSet res = null;
        // Holds the keys of rows queued for insert since the last flush and is emptied whenever
        // the insert batch is sent.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        int recnum, matricula, codigo_escola, ano,
                turma, faltas, codigo_evento,
                seq;

        // nota1, nota2, nota3 and media stay text and are bound with setString, so they are not
        // checked as numbers the way the int fields are.
        String turno, situacao, texto_indice,
                linha, media, nota1, nota2, nota3;

        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                    Connection connection = ConexaoPropertiesHikari.getConnection();
                    PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM eventtma WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=?");
                    PreparedStatement updateStmt = connection.prepareStatement("UPDATE eventtma SET recnum=?, matricula=?, codigo_escola=?, ano=?, codigo_evento=?, turno=?, turma=?, seq=?, nota1=?, nota2=?, nota3=?, media=?, faltas=?, situacao=?, texto_indice=? WHERE id=?");
                    PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO eventtma (recnum, matricula, codigo_escola, ano, codigo_evento, turno, turma, seq, nota1, nota2, nota3, media, faltas, situacao, texto_indice) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)");) {
                falhou = false;

                while ((linha = reader.readLine()) != null) {
                    try {
                        // The limit of -1 keeps trailing empty fields. A line ending in "},{"
                        // after texto_indice splits into 16 parts, and the empty last part is
                        // ignored. A line with fewer than 15 parts fails at the first missing
                        // index and is skipped.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        recnum = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]);
                        ano = Integer.parseInt(campos[3]);
                        codigo_evento = Integer.parseInt(campos[4]);
                        turno = campos[5];
                        turma = Integer.parseInt(campos[6]);
                        seq = Integer.parseInt(campos[7]);
                        nota1 = campos[8];
                        nota2 = campos[9];
                        nota3 = campos[10];
                        media = campos[11];
                        faltas = Integer.parseInt(campos[12]);
                        situacao = campos[13];
                        texto_indice = campos[14];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    // Inserts queued in the current batch are not visible yet. A key already
                    // queued for insert therefore flushes the pending inserts first.
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    selectStmt.setInt(3, ano);
                    selectStmt.setInt(4, codigo_evento);
                    selectStmt.setString(5, turno);
                    selectStmt.setInt(6, turma);

                    try {
                        // The key joins the six lookup values with commas, in the SELECT's order,
                        // so values 10, 2, 7, 5, "M" and 3 give "10,2,7,5,M,3".
                        String chave = matricula + "," + codigo_escola + "," + ano + "," + codigo_evento + "," + turno + "," + turma;
                        if (pendentes.contains(chave)) {
                            try {
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            // This is cleared even when the flush failed, because falhou is
                            // already set and the file will be kept.
                            pendentes.clear();
                        }
                        // Executar a query SELECT
                        res = selectStmt.executeQuery();

                        // When there is no row, no stored record has this key yet, so the line is
                        // queued as an insert.
                        if (res.next()) {
                            ResultSetMetaData metaData = res.getMetaData();
                            StringBuilder result = new StringBuilder();
                            // Columns from 2 on, each followed by "},{", are compared with the raw
                            // line. Values 7, 3 and "M" give "7},{3},{M},{". Only a match, with
                            // or without the line's trailing separator, skips the line, and a SQL
                            // NULL appears as "null".
                            for (int i = 2; i <= metaData.getColumnCount(); i++) {
                                result.append(res.getString(i)).append("},{");
                            }

                            // Here continue also skips count++ below, so a line whose row already
                            // matches queues nothing and does not move the batch toward
                            // BATCH_SIZE.
                            if (StringUtils.mesmaLinha(result.toString(), linha)) {
                                continue;
                            }

                            updateStmt.setInt(1, recnum);
                            updateStmt.setInt(2, matricula);
                            updateStmt.setInt(3, codigo_escola);
                            updateStmt.setInt(4, ano);
                            updateStmt.setInt(5, codigo_evento);
                            updateStmt.setString(6, turno);
                            updateStmt.setInt(7, turma);
                            updateStmt.setInt(8, seq);
                            updateStmt.setString(9, nota1);
                            updateStmt.setString(10, nota2);
                            updateStmt.setString(11, nota3);
                            updateStmt.setString(12, media);
                            updateStmt.setInt(13, faltas);
                            updateStmt.setString(14, situacao);
                            updateStmt.setString(15, texto_indice);
                            // Column 1 of the SELECT * row is bound to WHERE id=?; it is the
                            // column left out of the comparison above. Only the first matching row
                            // is updated.
                            updateStmt.setInt(16, res.getInt(1));
                            updateStmt.addBatch();

                            atualizados++;

                        } else {
                            insertStmt.setInt(1, recnum);
                            insertStmt.setInt(2, matricula);
                            insertStmt.setInt(3, codigo_escola);
                            insertStmt.setInt(4, ano);
                            insertStmt.setInt(5, codigo_evento);
                            insertStmt.setString(6, turno);
                            insertStmt.setInt(7, turma);
                            insertStmt.setInt(8, seq);
                            insertStmt.setString(9, nota1);
                            insertStmt.setString(10, nota2);
                            insertStmt.setString(11, nota3);
                            insertStmt.setString(12, media);
                            insertStmt.setInt(13, faltas);
                            insertStmt.setString(14, situacao);
                            insertStmt.setString(15, texto_indice);
                            insertStmt.addBatch();
                            pendentes.add(chave);
                            novos++;
                        }
                        count++;
                        // Each batch is sent in its own try, so a failed update batch still lets
                        // the insert batch run. Either failure is logged and keeps the file, and
                        // the loop goes on with the next line.
                        if (count == BATCH_SIZE) {
                            // Executar os comandos em lote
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

                            // Preparar para o próximo lote
                            count = 0;
                            pendentes.clear();
                            logger.info("EventTma(s): {} atualizados, {} novos", atualizados, novos);
                        }

                    } catch (SQLException e) {
                        // A failure in the lookup drops only this line. falhou keeps the file, and
                        // the loop reads the next line.
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }

                }
                // count is 0 when the last line filled a batch exactly or when every line since
                // the last flush was skipped, and then nothing is left to send.
                if (count > 0) {
                    // Executar o restante dos comandos em lote
                    try {
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        falhou = true;
                    }
                    // This insert batch has no catch of its own, so its SQLException goes to the
                    // outer catch, which keeps the file. The statements and connection are closed
                    // on the way out, and the log line below is skipped.
                    insertStmt.executeBatch();

                    logger.info("EventTma(s): {} atualizados, {} novos", atualizados, novos);
                }

            }
        } catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // This runs after read and database errors too, but then the file is kept so its rows
            // can be stored later.
            File fileTxt = new File(FILENAME);
            // File.delete returns false when the file cannot be removed; then nothing is logged
            // and no error is raised.
            if (!falhou && fileTxt.delete()) {
                //deletar o arquivo, após basear a tabela
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);

            logger.info("Finalizando salvarEventTma");
        }
    }

    /**
     * Removes the eventtma rows whose key a line names, reading the six key fields from positions
     * 1 to 6, as in the import file. falhou starts false here, so the file is deleted unless a
     * database error is caught. An IOException from opening or reading the file propagates and
     * leaves before the delete, so the file is kept then as well.
     */
    public void deletarEventTma(String FILENAME) throws IOException {

        int atualizados = 0;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection();) {
                // Only whether a row exists matters here; the recnum value it returns is not read.
                PreparedStatement selectStmt = connection.prepareStatement("SELECT recnum from eventtma WHERE "
                        + " matricula =? AND codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=?");
                String[] campos = null;
                ResultSet res;
                String linha;
                // Each line is looked up and deleted before the next one is read, with no
                // batching, so a later line sees the effect of earlier deletes.
                while ((linha = reader.readLine()) != null) {
                    // A missing or non-numeric field, including an empty line, is logged and the
                    // line skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int matricula, codigo_escola, ano, codigo_evento, turma;
                    String turno;
                    try {
                        // recnum: apenas validado, não usado na exclusão
                        Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]);
                        ano = Integer.parseInt(campos[3]);
                        codigo_evento = Integer.parseInt(campos[4]);
                        turno = campos[5];
                        turma = Integer.parseInt(campos[6]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, codigo_escola);
                    selectStmt.setInt(3, ano);
                    selectStmt.setInt(4, codigo_evento);
                    selectStmt.setString(5, turno);
                    selectStmt.setInt(6, turma);
                    res = selectStmt.executeQuery();
                    // The delete uses the same key, so every row matching it is removed, while
                    // atualizados grows by one per line, not per row.
                    if (res.next()) {
                        String queryDelete = "DELETE from eventtma WHERE "
                                + " matricula =? AND codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=?";
                        try (PreparedStatement deleteStmt = connection.prepareStatement(queryDelete)) {
                            deleteStmt.setInt(1, matricula);
                            deleteStmt.setInt(2, codigo_escola);
                            deleteStmt.setInt(3, ano);
                            deleteStmt.setInt(4, codigo_evento);
                            deleteStmt.setString(5, turno);
                            deleteStmt.setInt(6, turma);
                            deleteStmt.execute();
                            atualizados++;
                            logger.info(
                                    " Matricula:" + matricula +
                                    " Ano:" + codigo_escola +
                                    " Ano:" + ano +
                                    " Evento:" + codigo_evento +
                                    " Turno:" + turno +
                                    " Turma:" + turma +
                                    " excluída"
                            );
                            deleteStmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A database error outside the per-delete catch ends the loop. The remaining lines
                // are skipped, and the file is kept.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        // This is reached only after the try block has closed the reader, so this method no longer
        // holds the file open when it is removed.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            //deletar o arquivo, após basear a tabela
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Besides the logger and the batch size, the class has no fields. Each method opens its reader
     * and connection itself, so closing only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventTma.");
    }

}
