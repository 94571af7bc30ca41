/*
 * Synchronizes the eventvag table with text files whose lines hold fields separated by "},{".
 * salvarEventVag matches each line to a row by codigo_escola, ano, codigo_evento, turno and turma,
 * queues an UPDATE when the stored row differs or an INSERT when none exists, and runs both
 * batches every BATCH_SIZE operations and at end of file. deletarEventVag looks up the same key
 * and deletes the matching rows line by line. Each method opens its own reader and pooled
 * connection, and deletes its input file only when no error was recorded.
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

import util.StringUtils;

public class EventVag implements AutoCloseable {

    final static org.slf4j.Logger logger = LoggerFactory.getLogger(EventVag.class);
    /**
     * Number of queued updates and inserts, counted together, after which both batches run; lines
     * that are skipped as unparseable or unchanged do not count.
     */
    final static int BATCH_SIZE = 118;

    /**
     * Reads FILENAME as ISO-8859-1, one record per line. A parse error skips only that line; SQL
     * errors are logged, set falhou and processing goes on with the next line. atualizados and
     * novos count queued statements, not rows the database confirmed.
     */
    public void salvarEventVag(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventVag");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int recnum, codigo_escola, ano, codigo_evento, capacidade, matriculados, vagas, ultimo_da_turma, usa_agenda_edu;
        String turno, turma, carga_horaria, professor_prime;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Keys of rows queued in insertStmt but not yet executed, built the same way as chave
        // below; cleared after each mid-file insert flush.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        // The three statements are prepared once and reused for every line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT * FROM eventvag WHERE codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE eventvag SET recnum=?, codigo_escola=?, ano=?, codigo_evento=?, turno=?, turma=?, capacidade=?, matriculados=?, vagas=?, ultimo_da_turma=?, carga_horaria=?, professor_prime=?, usa_agenda_edu=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO  eventvag (recnum, codigo_escola, ano, codigo_evento, turno, turma, capacidade, matriculados, vagas, ultimo_da_turma, carga_horaria, professor_prime,usa_agenda_edu) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                try {
                    // Limit -1 keeps empty fields at the end of the line in the array. Fields are
                    // read by position in the order of the variables below, e.g.
                    // "7},{12},{5},{3},{M},{A},{30},{28},{2},{0},{40},{X},{1" gives thirteen
                    // values; a line with twelve fields throws ArrayIndexOutOfBoundsException and
                    // is skipped, while fields past the thirteenth are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    codigo_evento = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = campos[i++];
                    capacidade = Integer.parseInt(campos[i++]);
                    matriculados = Integer.parseInt(campos[i++]);
                    vagas = Integer.parseInt(campos[i++]);
                    ultimo_da_turma = Integer.parseInt(campos[i++]);
                    carga_horaria = campos[i++];
                    professor_prime = campos[i++];
                    usa_agenda_edu = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    // Continuar para a próxima linha
                    continue;
                }

                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, codigo_evento);
                selectStmt.setString(4, turno);
                selectStmt.setString(5, turma);
                try {
                    // Queued inserts are not seen by the SELECT, so a key already queued for
                    // insert flushes the pending inserts first.
                    String chave = codigo_escola + "," + ano + "," + codigo_evento + "," + turno + "," + turma;
                    // Example: two lines with the same key in one file; the first queues an INSERT
                    // and records its key, the second finds it here, runs the insert batch, and
                    // the SELECT then finds the new row, so the line is compared and updated
                    // instead of inserted twice. A failed flush is logged and the set is still
                    // cleared.
                    if (pendentes.contains(chave)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    // Re-executing selectStmt closes the previous line's ResultSet under JDBC
                    // rules, so only the last one is left for the finally block.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();

                        // Column 1 is used as the row id below; columns 2 onward are joined, each
                        // followed by "},{", so they must come back in the file's field order for
                        // the comparison to match.
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // An unchanged row leaves through continue before count is incremented, so
                        // it queues nothing and does not advance the batch counter.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue;
                        }
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ano);
                        updateStmt.setInt(i++, codigo_evento);
                        updateStmt.setString(i++, turno);
                        updateStmt.setString(i++, turma);
                        updateStmt.setInt(i++, capacidade);
                        updateStmt.setInt(i++, matriculados);
                        updateStmt.setInt(i++, vagas);
                        updateStmt.setInt(i++, ultimo_da_turma);
                        updateStmt.setString(i++, carga_horaria);
                        updateStmt.setString(i++, professor_prime);
                        updateStmt.setInt(i++, usa_agenda_edu);
                        // The WHERE id takes the first column of the first returned row, so only
                        // that row is updated if several share the key.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;

                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, codigo_evento);
                        insertStmt.setString(i++, turno);
                        insertStmt.setString(i++, turma);
                        insertStmt.setInt(i++, capacidade);
                        insertStmt.setInt(i++, matriculados);
                        insertStmt.setInt(i++, vagas);
                        insertStmt.setInt(i++, ultimo_da_turma);
                        insertStmt.setString(i++, carga_horaria);
                        insertStmt.setString(i++, professor_prime);
                        insertStmt.setInt(i++, usa_agenda_edu);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // Example: 100 updates and 18 inserts together reach 118 and trigger one
                    // flush. count resets before executing, so a failing batch is not retried on
                    // each following line.
                    if (++count == BATCH_SIZE) {
                        count = 0;
                        try {
                            // Updates run before inserts. An update failure is caught here so the
                            // inserts still run; an insert failure reaches the outer catch
                            // instead, leaving pendentes uncleared.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        insertStmt.executeBatch();
                        pendentes.clear();
                        logger.info("EventVag(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // Se ocorrer uma exceção SQL, registra o erro e continua
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }

            }

            // Runs the last partial batch; as mid-file, an insert failure falls to the catch
            // below.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                insertStmt.executeBatch();
                logger.info("EventVag(s): {} atualizados, {} novos", atualizados, novos);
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
            File fileTxt = new File(FILENAME);
            // A delete that returns false is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventVag");
        }
    }

    /**
     * Reads FILENAME as ISO-8859-1 and deletes, for each line, every eventvag row with the key in
     * its second to sixth fields. A DELETE failure is logged and the loop continues, but a failing
     * SELECT ends the loop through the connection-level catch. An IOException leaves the method
     * before the file-deletion step.
     */
    public void deletarEventVag(String FILENAME) throws IOException {
        int atualizados = 0;
        String linha;
        int recnum, codigo_escola, ano, codigo_evento;
        String turno, turma;
        // Set only by caught SQLExceptions; an exception that escapes the method never reaches the
        // deletion anyway.
        boolean falhou = false;

        // Utiliza try-with-resources para garantir que o arquivo seja fechado automaticamente
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // Utiliza try-with-resources para garantir que a conexão seja fechada automaticamente
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String[] campos = null;
                while ((linha = reader.readLine()) != null) {
                    // Only the first six fields are read; lines with fewer or with non-integer
                    // numeric fields are logged and skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        codigo_evento = Integer.parseInt(campos[3]);
                        turno = campos[4];
                        turma = campos[5];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    String cmd = "SELECT recnum from eventvag WHERE "
                            + " codigo_escola =?"
                            + " AND ano=?"
                            + " AND codigo_evento=?"
                            + " AND turno=?"
                            + " AND turma=?";
                    // A statement is prepared per line and closed with its ResultSet by
                    // try-with-resources; this try has no catch, so SELECT errors end the loop.
                    try (PreparedStatement selectStmt = connection.prepareStatement(cmd)) {
                        selectStmt.setInt(1, codigo_escola);
                        selectStmt.setInt(2, ano);
                        selectStmt.setInt(3, codigo_evento);
                        selectStmt.setString(4, turno);
                        selectStmt.setString(5, turma);
                        ResultSet res = selectStmt.executeQuery();

                        // The DELETE uses the same key, so all rows sharing it go at once and
                        // atualizados grows by one per key, not per row.
                        if (res.next()) {
                            String queryDelete = "DELETE from eventvag WHERE "
                                    + " codigo_escola =?"
                                    + " AND ano=?"
                                    + " AND codigo_evento=?"
                                    + " AND turno=?"
                                    + " AND turma=?";
                            try (PreparedStatement deleteStmt = connection.prepareStatement(queryDelete)) {
                                deleteStmt.setInt(1, codigo_escola);
                                deleteStmt.setInt(2, ano);
                                deleteStmt.setInt(3, codigo_evento);
                                deleteStmt.setString(4, turno);
                                deleteStmt.setString(5, turma);
                                deleteStmt.execute();
                                atualizados++;
                                logger.info(" Escola:" + codigo_escola + " Ano:" + ano + " Evento:" + codigo_evento + " Turno:" + turno + " Turma:" + turma + " excluída");
                                deleteStmt.close();
                            } catch (SQLException e) {
                                // Se ocorrer uma exceção SQL, registra o erro e continua
                                logger.error("Erro durante a operação: ", e);
                                falhou = true;
                            }
                        }
                    }
                }
                // Fecha a conexão explicitamente mesmo com try-with-resources
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }

        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Only logs; each method manages its own reader and connection, and this lets callers hold
     * EventVag in try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventVag.");
    }

}
