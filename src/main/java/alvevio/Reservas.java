/*
 * Keeps the reservas table in step with a text file of "},{"-separated lines keyed by cod_reserva.
 * salvarReservas looks up each reservation code, queues an UPDATE of the found id or an INSERT,
 * sends the queues every 118 lines and at the end, and deletes the file only if nothing failed.
 * deletarReservas reads only the code from each line and removes matching rows one statement at a
 * time, without batching. Parsed values live in instance fields written by both methods, so
 * overlapping calls on one instance would overwrite each other's values.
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
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Implements AutoCloseable so it can sit in try-with-resources; close has nothing to release.
 */
public class Reservas implements AutoCloseable{

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Reservas.class);

    
    /**
     * Per-line values written by each parse. They keep their values between lines and calls, which
     * is why a failed parse in deletarReservas still sees the previous cod_reserva.
     */
    private int recnum,cod_reserva, cod_livro,  matricula;
    private String data_da_reserva,hora_da_reserva, data_previsao, data_aviso, status, data_conclusao;


    /**
     * Expects at least 10 fields per line: four integers (recnum, cod_reserva, cod_livro,
     * matricula) and then six strings. Unlike RegPagEv the lookup uses cod_reserva alone, and the
     * UPDATE targets the id that the SELECT returned. Lines that fail to parse are logged and
     * skipped without keeping the file.
     */
    public void salvarReservas(String FILENAME) throws IOException {
    logger.info("Iniciando salvarReservas");

    int atualizados = 0, novos = 0;
    int count = 0;
    // Rows queued since the last flush, taken back off the totals when their batch fails.
    int pendentesAtualizados = 0, pendentesNovos = 0;
    // Stays true until the resources are open, so a null connection (NullPointerException
    // below) also keeps the file.
    boolean falhou = true;
    // Codes queued for insert since the last flush; the code alone is enough because it is the
    // whole lookup key.
    Set<Integer> pendentes = new HashSet<>();
    // Same flush size as RegPagEv.BATCH_SIZE, held as a local value here.
    int batchsize = 118;
    String linha = null;
    String[] campos = null;
    // Declared outside the loop so both the per-line finally and the method's finally can close
    // it; under JDBC, closing an already closed ResultSet does nothing.
    ResultSet res = null;

    try (
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
        Connection connection = ConexaoPropertiesHikari.getConnection();
        PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM reservas WHERE cod_reserva=?");
        PreparedStatement updateStmt = connection.prepareStatement("UPDATE reservas SET recnum=? , cod_reserva=?, cod_livro=?, matricula=?, data_da_reserva=?, hora_da_reserva=?, data_previsao=?,  data_aviso=?, status=?, data_conclusao=? WHERE id=?");
        PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO reservas (recnum , cod_reserva, cod_livro , matricula , data_da_reserva, hora_da_reserva, data_previsao,  data_aviso, status, data_conclusao) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
    ) {
        falhou = false;
        while ((linha = reader.readLine()) != null) {
            try {
                // Literal separator, with trailing empty fields kept by the -1 limit.
                campos = linha.split(Pattern.quote("},{"), -1);

                 recnum = Integer.parseInt(campos[0]);
                 cod_reserva = Integer.parseInt(campos[1]);
                 cod_livro = Integer.parseInt(campos[2]);
                 matricula = Integer.parseInt(campos[3]);
                 data_da_reserva = campos[4];
                 hora_da_reserva = campos[5];
                 data_previsao = campos[6];
                 data_aviso = campos[7];
                 status = campos[8];
                 data_conclusao = campos[9];

            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                logger.error("Erro ao processar linha: {} - {}", linha, exception);
                continue;
            }

            // This bind is outside the per-line try, so a failure here ends the loop through the
            // outer catch rather than skipping the line.
            selectStmt.setInt(1, cod_reserva);

            try {
                // Reservations queued for insert in the current batch are not visible to this
                // SELECT until the batch is sent, so a repeated one sends the queued inserts first.
                if (pendentes.contains(cod_reserva)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                        falhou = true;
                    }
                    pendentesNovos = 0;
                    pendentes.clear();
                }
                // Reuses res; the previous line's result set was closed in the finally below.
                res = selectStmt.executeQuery();
                if (res.next()) {
                    updateStmt.setInt(1, recnum);
                    updateStmt.setInt(2, cod_reserva);
                    updateStmt.setInt(3, cod_livro);
                    updateStmt.setInt(4, matricula);
                    // Each of the four date fields becomes NULL when it is the fixed run of
                    // spaces, the text null or empty; hora_da_reserva and status are bound as
                    // read, blanks included.
                    if (data_da_reserva.equals("          ") || data_da_reserva.equals("null") || data_da_reserva.isEmpty()) {
                        updateStmt.setNull(5, java.sql.Types.DATE);
                    } else {
                        updateStmt.setString(5, data_da_reserva);
                    }
                    updateStmt.setString(6, hora_da_reserva);
                    if (data_previsao.equals("          ") || data_previsao.equals("null") || data_previsao.isEmpty()) {
                        updateStmt.setNull(7, java.sql.Types.DATE);
                    } else {
                        updateStmt.setString(7, data_previsao);
                    }
                    if (data_aviso.equals("          ") || data_aviso.equals("null") || data_aviso.isEmpty()) {
                        updateStmt.setNull(8, java.sql.Types.DATE);
                    } else {
                        updateStmt.setString(8, data_aviso);
                    }
                    updateStmt.setString(9, status);
                    if (data_conclusao.equals("          ") || data_conclusao.equals("null") || data_conclusao.isEmpty()) {
                        updateStmt.setNull(10, java.sql.Types.DATE);
                    } else {
                        updateStmt.setString(10, data_conclusao);
                    }

                    // The id from the lookup selects the row, so only that one row changes even if
                    // several rows share the code.
                    updateStmt.setInt(11, res.getInt(1));
                    updateStmt.addBatch();
                    atualizados++;
                    pendentesAtualizados++;
                } else {
                    insertStmt.setInt(1, recnum);
                    insertStmt.setInt(2, cod_reserva);
                    insertStmt.setInt(3, cod_livro);
                    insertStmt.setInt(4, matricula);
                    if (data_da_reserva.equals("          ") || data_da_reserva.equals("null") || data_da_reserva.isEmpty()) {
                        insertStmt.setNull(5, java.sql.Types.DATE);
                    } else {
                        insertStmt.setString(5, data_da_reserva);
                    }
                    insertStmt.setString(6, hora_da_reserva);
                    if (data_previsao.equals("          ") || data_previsao.equals("null") || data_previsao.isEmpty()) {
                        insertStmt.setNull(7, java.sql.Types.DATE);
                    } else {
                        insertStmt.setString(7, data_previsao);
                    }
                    if (data_aviso.equals("          ") || data_aviso.equals("null") || data_aviso.isEmpty()) {
                        insertStmt.setNull(8, java.sql.Types.DATE);
                    } else {
                        insertStmt.setString(8, data_aviso);
                    }
                    insertStmt.setString(9, status);
                    if (data_conclusao.equals("          ") || data_conclusao.equals("null") || data_conclusao.isEmpty()) {
                        insertStmt.setNull(10, java.sql.Types.DATE);
                    } else {
                        insertStmt.setString(10, data_conclusao);
                    }
                    
                    insertStmt.addBatch();
                    // Recorded so that a later line with the same code triggers the early insert
                    // flush above.
                    pendentes.add(cod_reserva);
                    novos++;
                    pendentesNovos++;
                }

                // A failed batch is logged, keeps the input file and is taken off the counters.
                if (++count == batchsize) {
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
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                        falhou = true;
                    }
                    // All trackers restart together, so a later failure is adjusted only against
                    // statements queued after this point.
                    pendentesAtualizados = 0;
                    pendentesNovos = 0;
                    count = 0;
                    pendentes.clear();
                    logger.info("Reservas(s): {} atualizados, {} novos", atualizados, novos);
                }
            } catch (SQLException sqlEx) {
                // A failed lookup, bind or early flush inside this try skips the line and sets
                // falhou, so the file is kept.
                logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                falhou = true;
            } finally {
                // Closes this line's result set before the next query runs.
                if (res != null) {
                    try {
                        res.close();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao fechar ResultSet: ", sqlEx);
                    }
                }
            }
        }

        // Sends the statements left after the last full batch; a zero count means none are queued.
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
                logger.info("Reservas(s): {} atualizados, {} novos", atualizados, novos);
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar lotes finais: ", sqlEx);
                novos -= JdbcUtil.naoGravadas(sqlEx, pendentesNovos);
                falhou = true;
            }
        }
    } catch (IOException | SQLException ex) {
        // Reached when the file or connection cannot be opened, a statement cannot be prepared,
        // readLine fails or the cod_reserva bind fails; still-queued statements are not sent.
        logger.error("Erro durante a operação de salvarReservas: ", ex);
        falhou = true;
    } finally {
        // res may still refer to the last line's result set, already closed once, so this second
        // close does nothing.
        if (res != null) {
            try {
                res.close();
            } catch (SQLException sqlEx) {
                logger.error("Erro ao fechar res: ", sqlEx);
            }
        }
        // Deleted unless a read, connection or database step failed.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());
        linha = null;
        campos = null;
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
        logger.info("Finalizando salvarReservas");
    }
}

    /**
     * Deletes every row whose cod_reserva equals field 1 of a line; a line needs at least two
     * fields, and only field 1 must parse as an integer. Each delete runs at once, not in a batch.
     * Progress and errors go partly to the logger and partly to standard output.
     */
    public void deletarReservas(String FILENAME) throws IOException {
      // Esta funcaoNAO esta preparada para inserir os dados no  banco de dados  e sim remover do banco de dados
      int atualizados = 0;
      String linha = null;
      String[] campos = null;
      boolean falhou = false;
      // FileNotFoundException and IOException from readLine leave the method through its throws
      // clause; SQL errors are caught inside.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),java.nio.charset.StandardCharsets.ISO_8859_1));){
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
               // One Statement serves every lookup; under JDBC, each executeQuery on it closes the
               // ResultSet from the previous line.
               Statement stm = connection.createStatement();
    
       
                while ((linha = reader.readLine()) != null) {
                  try {
                       campos = linha.split(Pattern.quote("},{"), -1);
                       // Only field 1 is read, so a line with a single field throws and is
                       // skipped.
                       cod_reserva  = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Because the assignment failed, the logged code is the value left from an
                        // earlier line, or 0 if none has parsed yet.
                        logger.info(exception + " cod_reserva:"+ cod_reserva);
                        continue;
                  }
                  
                    // Checks that the code exists before deleting; any match is enough, and the
                    // DELETE then removes every row with that code.
                    String cmd = "SELECT cod_reserva from reservas WHERE  cod_reserva = "+cod_reserva;
                  ResultSet res = stm.executeQuery(cmd);

                  
                    if (res.next()) {                                     
                    String queryDelete = "DELETE from reservas WHERE  cod_reserva = "+cod_reserva;
                    // Prints the SQL text, and below it the prepared statement, to standard
                    // output, not to the logger.
                    System.out.println(queryDelete);
                    try (PreparedStatement pstmt = connection.prepareStatement(queryDelete);) {
                               System.out.println(pstmt);
                              pstmt.executeUpdate();      
                              // atualizados grows once per line, even when the DELETE removed
                              // several rows sharing the code.
                              atualizados++;
                              logger.info("Reservas excluído: {}", atualizados);           
                              pstmt.close();
                    } catch (SQLException e) {System.out.println(e + " cod_reserva:"+ cod_reserva); falhou = true;}
                  }// if 1
                } //while
                connection.close();
            } catch ( SQLException ex) {System.out.println(ex + " cod_reserva:"+ cod_reserva); return;}
        }
        // This is outside any finally block. The file stays after SQL errors, which return
        // above or mark a failed delete, and if reading throws an IOException.
        File fileTxt = new File(FILENAME);
          if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!",  fileTxt.getName());
        System.out.println(atualizados + " Registro excluído");
    }

    @Override
    public void close(){
        logger.info("Recursos liberados em Reservas.");
    }

        
    

    

   
}
