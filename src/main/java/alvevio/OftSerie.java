/*
 * Loads a text file into the oftserie table and removes rows listed in another such file,
 * splitting each line on the literal "},{" into integer fields. salvarOftSerie looks up each line
 * by codigo_escola, ano and grau_serie. If a row exists it queues an update of recnum and the nine
 * evento columns; otherwise it queues an insert. Both batches are sent every 118 queued lines and
 * once more at the end. deletarOftSerie runs a lookup per valid line and a DELETE when it finds a
 * match. Both methods delete their input file only when no failure was recorded, so a failed file
 * stays for another run.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class OftSerie implements AutoCloseable {

  static final Logger logger = LoggerFactory.getLogger(OftSerie.class);
  private static final int BATCH_SIZE = 118; // Número de registros a processar em cada lote

  public void salvarOftSerie(final String FILENAME) throws IOException {
    logger.info("Iniciando salvarOftSerie");

    int atualizados = 0;
    int novos = 0;
    int count = 0;
    ResultSet res = null;
    // Stays true until the resources are open, so a null connection (NullPointerException
    // below) also keeps the file.
    boolean falhou = true;
    // Keys of the inserts in the current insert batch, built the same way as chave below.
    Set<String> pendentes = new HashSet<>();
    // Updates queued since the last flush; pendentes holds one key per queued insert.
    int loteAtualizados = 0;

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1));
        Connection connection = ConexaoPropertiesHikari.getConnection();
        PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM oftserie WHERE codigo_escola=? AND ano=? AND grau_serie=?");
        PreparedStatement updateStmt = connection.prepareStatement("UPDATE oftserie SET recnum=?, evento1=?, evento2=?, evento3=?, evento4=?, evento5=?, evento6=?, evento7=?, evento8=?, evento9=? WHERE id=?");
        PreparedStatement insertStmt = connection.prepareStatement(
                "INSERT INTO oftserie (recnum, codigo_escola, ano, grau_serie, "
                        + "evento1, evento2, evento3, evento4, evento5, evento6, "
                        + "evento7, evento8, evento9) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
      falhou = false;

      String linha = null;
      String[] campos = null;

      while ((linha = reader.readLine()) != null) {
          // Declared per line; the catch always continues, so each variable is assigned before it
          // is used below.
          int recnum, codigo_escola, ano, grau_serie, evento1, evento2, evento3, evento4, evento5, evento6, evento7, evento8, evento9;

          try {
              // The limit -1 keeps trailing empty fields, so an empty field among the first 13
              // fails parseInt and the line is skipped; fields beyond the thirteenth are ignored.
              campos = linha.split(Pattern.quote("},{"), -1);
              int i = 0;

              recnum = Integer.parseInt(campos[i++]);
              codigo_escola = Integer.parseInt(campos[i++]);
              ano = Integer.parseInt(campos[i++]);
              grau_serie = Integer.parseInt(campos[i++]);

              evento1 = Integer.parseInt(campos[i++]);
              evento2 = Integer.parseInt(campos[i++]);
              evento3 = Integer.parseInt(campos[i++]);
              evento4 = Integer.parseInt(campos[i++]);
              evento5 = Integer.parseInt(campos[i++]);
              evento6 = Integer.parseInt(campos[i++]);
              evento7 = Integer.parseInt(campos[i++]);
              evento8 = Integer.parseInt(campos[i++]);
              evento9 = Integer.parseInt(campos[i++]);

          } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
              logger.error("Erro ao processar linha: {} - {}", linha, exception);
              continue;
          }

          // A SQLException from these setters is outside the per-line try, so it reaches the outer
          // catch, ends the loop and skips the final flush.
          selectStmt.setInt(1, codigo_escola);
          selectStmt.setInt(2, ano);
          selectStmt.setInt(3, grau_serie);
          // Joins the three lookup columns, so 12, 2020 and 3 give "12|2020|3". A later line with
          // the same key is then detected while its insert is still only batched and invisible to
          // the lookup.
          String chave = codigo_escola + "|" + ano + "|" + grau_serie;

          try {
              // A key already queued for insert is flushed first, so the lookup sees it.
              if (pendentes.contains(chave)) {
                  // Only the insert batch is sent here. Queued updates and count stay as they are,
                  // so the next full flush still comes after 118 queued lines in total.
                  try {
                    insertStmt.executeBatch();
                  } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar batch: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                  }
                  pendentes.clear();
              }
              // res is reassigned for each line and closed in the finally below. The outer finally
              // may close it again, which JDBC treats as a no-op for a closed ResultSet.
              res = selectStmt.executeQuery();
              if (res.next()) {
                  int i = 1;
                  updateStmt.setInt(i++, recnum);
                  updateStmt.setInt(i++, evento1);
                  updateStmt.setInt(i++, evento2);
                  updateStmt.setInt(i++, evento3);
                  updateStmt.setInt(i++, evento4);
                  updateStmt.setInt(i++, evento5);
                  updateStmt.setInt(i++, evento6);
                  updateStmt.setInt(i++, evento7);
                  updateStmt.setInt(i++, evento8);
                  updateStmt.setInt(i++, evento9);
                  // The update targets the id found, so the key columns are not rewritten; only
                  // recnum and the evento columns change.
                  updateStmt.setInt(i++, res.getInt(1)); // Define o id do registro a ser atualizado
                  updateStmt.addBatch();
                  atualizados++;
                  loteAtualizados++;

              } else {
                  int i = 1;
                  insertStmt.setInt(i++, recnum);
                  insertStmt.setInt(i++, codigo_escola);
                  insertStmt.setInt(i++, ano);
                  insertStmt.setInt(i++, grau_serie);

                  insertStmt.setInt(i++, evento1);
                  insertStmt.setInt(i++, evento2);
                  insertStmt.setInt(i++, evento3);
                  insertStmt.setInt(i++, evento4);
                  insertStmt.setInt(i++, evento5);
                  insertStmt.setInt(i++, evento6);
                  insertStmt.setInt(i++, evento7);
                  insertStmt.setInt(i++, evento8);
                  insertStmt.setInt(i++, evento9);

                  insertStmt.addBatch();
                  pendentes.add(chave);
                  novos++;
              }


              count++;
              if (count == BATCH_SIZE) {
                  try {
                    // Updates run before inserts. A failure keeps the file, the counter still
                    // resets, and the rows not written are taken off the totals.
                    updateStmt.executeBatch(); // Executa atualizações em lote
                  } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar batch: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
                    falhou = true;
                  }
                  try {
                    insertStmt.executeBatch(); // Executa inserções em lote
                  } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar batch: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                  }
                  count = 0; // Reseta o contador após executar o lote
                  loteAtualizados = 0;
                  pendentes.clear();
                  
                  logger.info("OftSerie(s): {} atualizados, {} novos", atualizados, novos);
              }
            } catch (SQLException sqlEx) {
              logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
              falhou = true;
            } finally {
              if (res != null) {
                  try {
                      res.close();
                  } catch (SQLException sqlEx) {
                      logger.error("Erro ao fechar ResultSet: ", sqlEx);
                  }
              }
            }
          }

          // Executa as instruções restantes
        if (count > 0) {
          // count is zero only right after a full flush, when both batches are empty, so an empty
          // final round is skipped. Updates go first, in the same order as the full flush.
          try {
              updateStmt.executeBatch();
          } catch (SQLException sqlEx) {
              logger.error("Erro ao executar lotes finais: ", sqlEx);
              atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
              falhou = true;
          }
          try {
              insertStmt.executeBatch();
              // Logged only when the insert batch succeeds; otherwise only the totals in the
              // finally block are logged.
              logger.info("OftSerie(s): {} atualizados, {} novos", atualizados, novos);
          } catch (SQLException sqlEx) {
              logger.error("Erro ao executar lotes finais: ", sqlEx);
              novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
              falhou = true;
          }
        }
    } catch (IOException | SQLException ex) {
      // Catches failures opening the file, connection or statements, readLine errors, and
      // SQLExceptions from the setters outside the per-line try.
      logger.error("Erro durante a operação de salvarOftSerie: ", ex);
      falhou = true;
    } finally {
      if (res != null) {
          try {
              res.close();
          } catch (SQLException sqlEx) {
              logger.error("Erro ao fechar res: ", sqlEx);
          }
      }
    
      // Keeps the file when opening it or the load failed.
      File fileTxt = new File(FILENAME);
      if (!falhou && fileTxt.delete()) {
          logger.info("{} foi deletado!", fileTxt.getName());
      }

      logger.info("{} Registro(s) cadastrado(s)", novos);
      logger.info("{} Registro(s) atualizado(s)", atualizados);
      logger.info("Finalizando salvarOftSerie");
    }
  }

  /**
   * Deletes the rows whose key matches fields 1 to 3 of each line. A line with a missing or
   * non-numeric field is logged and skipped. After a database error the file is not deleted.
   */
  public void deletarOftSerie(final String FILENAME) throws IOException {
    int atualizados = 0;
    boolean falhou = false;
    
    
    // A missing file throws FileNotFoundException out of the method before any row is touched, and
    // the file-deletion step is never reached.
    try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1)) ) {
      try (Connection connection = ConexaoPropertiesHikari.getConnection()) { // Obtenha a conexão com o banco de dados
          Statement stm = connection.createStatement();

                String[] campos = null;
          String linha;
          while ((linha = reader.readLine()) != null) {

                campos = linha.split(Pattern.quote("},{"), -1);
                
                
                int codigo_escola, ano, grau_serie;
                try {
                    // Field 0 is parsed only so that a non-numeric value skips the line; its value
                    // is not kept.
                    Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    grau_serie = Integer.parseInt(campos[3]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
            

                // Verificar se o registro já existe no banco de dados usando uma consulta
                String cmd = "SELECT codigo_escola from oftserie WHERE  codigo_escola=" + codigo_escola + " AND ano =" + ano +" AND grau_serie=" + grau_serie;
                // A SQLException from this lookup is not caught per line. It jumps to the outer
                // catch, stops the remaining lines and keeps the file.
                ResultSet res = stm.executeQuery(cmd);
                if (res.next()) {
                    // The parsed ints are joined into the SQL text with the same conditions as the
                    // lookup, so it deletes the rows the lookup matched.
                    String queryDelete = "DELETE FROM oftserie WHERE  codigo_escola=" + codigo_escola + " AND ano =" + ano +" AND grau_serie=" + grau_serie;
                    try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("OftSérie excluída: {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        // A failed DELETE is logged and keeps the file, but the loop goes on to
                        // the next line.
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                    
                }
            }
          connection.close();
          
        } catch (SQLException ex) {
          logger.error("Erro: ", ex);
          falhou = true;
        }
    }

    // Reached only when no exception escaped the read loop. SQL errors are caught above and
    // keep the file.
    File fileTxt = new File(FILENAME);
    if (!falhou && fileTxt.delete()) {
      logger.info("{} foi deletado!", fileTxt.getName());
    }

    // atualizados counts DELETEs that completed, not updates.
    System.out.println(atualizados + " Registro excluído");
  }

  /**
   * Holds no resources; closing only writes a log line.
   */
  @Override
    public void close() {
     
        logger.info("Recursos liberados em OftSerie.");
    }
}
