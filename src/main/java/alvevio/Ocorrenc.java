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

/**
 * Loads and removes rows of table ocorrenc from text files whose fields are separated by "},{".
 * The fields below hold only the line being read and are overwritten on each line. close() only
 * logs.
 */
public class Ocorrenc implements AutoCloseable{

  private static final Logger logger = LoggerFactory.getLogger(Ocorrenc.class);
  private int cod_ocorrencia;
  private String descricao;
  private String acao;
  private String pode_desativar;
  private String ptos_por_ocorr;
  private String acc_ocorrencias;
  private String requer_data_ini;
  private String requer_hora_ini;
  private String requer_data_fim;
  private String requer_hora_fim;
  private String requer_data_Ret;
  private int ptr_acesso;
  private int prt_mensagem;
  private String aparece_boletim;
  private String txt_padronizado;
  private String perm_internet;

  
  /**
   * Upserts one row per line, keyed by cod_ocorrencia. An existing row is updated through its id,
   * and a missing one is inserted. IOException and SQLException from opening the file or
   * connection are logged, not thrown, and the file is then kept.
   */
  public void salvarOcorrenc(final String FILENAME)
  throws IOException {
    logger.info("Iniciando salvarOcorrenc");
    int atualizados = 0;
    int novos = 0;
    int count = 0;
    int pendentesAtualizados = 0;
    // Counts lines, not statements. After every 118 lines, both the update batch and the insert
    // batch are sent, however the lines split between them.
    final int batchsize = 118; // Número de registros a processar em cada lote
    String linha = null;
    String[] campos = null;
    ResultSet res = null;
    // Stays true until the resources are open, so a null connection (NullPointerException
    // below) also keeps the file.
    boolean falhou = true;
    Set<Integer> pendentes = new HashSet<>();

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
        Connection connection = ConexaoPropertiesHikari.getConnection();
        PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM ocorrenc WHERE cod_ocorrencia=?");
        PreparedStatement updateStmt = connection.prepareStatement("UPDATE ocorrenc SET cod_ocorrencia=?, descricao=?, acao=?, pode_desativar=?, ptos_por_ocorr=?, acc_ocorrencias=?, requer_data_ini=?, requer_hora_ini=?, requer_data_fim=?, requer_hora_fim=?, requer_data_Ret=?, ptr_acesso=?, prt_mensagem=?, aparece_boletim=?, txt_padronizado=?, perm_internet=? WHERE id=?");
        PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO ocorrenc (cod_ocorrencia, descricao, acao, pode_desativar, ptos_por_ocorr, acc_ocorrencias, requer_data_ini, requer_hora_ini, requer_data_fim, requer_hora_fim, requer_data_Ret, ptr_acesso, prt_mensagem, aparece_boletim, txt_padronizado, perm_internet ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )")) {
        falhou = false;

        while ((linha = reader.readLine()) != null) {

            // Pattern.quote makes "{" and "}" literal rather than regex syntax. Limit -1 keeps
            // trailing empty fields, so "7},{a},{" gives three fields with the last one empty.
            campos = linha.split(Pattern.quote("},{"), -1);
            
            // A line with fewer than 16 fields, or a non-numeric code, is logged and skipped.
            try {
              cod_ocorrencia        = Integer.parseInt(campos[0]);
              descricao             = campos[1];
              acao                  = campos[2];
              pode_desativar        = campos[3];
              ptos_por_ocorr        = campos[4];
              acc_ocorrencias       = campos[5];
              requer_data_ini       = campos[6];
              requer_hora_ini       = campos[7];
              requer_data_fim       = campos[8];
              requer_hora_fim       = campos[9];
              requer_data_Ret       = campos[10];
              ptr_acesso            = Integer.parseInt(campos[11]);
              prt_mensagem          = Integer.parseInt(campos[12]);
              aparece_boletim       = campos[13];
              txt_padronizado       = campos[14];
              perm_internet         = campos[15];
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
              logger.error("Erro ao processar linha: {} - {}", linha, exception);
              continue;
            }
                            
            // The lookup result decides whether this line goes to the update batch or the insert
            // batch.
            selectStmt.setInt(1,cod_ocorrencia);
           
            try {
              // A code already queued for insert is flushed first, so the lookup sees it.
              if (pendentes.contains(cod_ocorrencia)) {
                  try {
                    insertStmt.executeBatch();
                  } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar batch: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                  }
                  pendentes.clear();
              }
              res = selectStmt.executeQuery();
              if (res.next()) {
                  updateStmt.setInt(1,cod_ocorrencia);
                  updateStmt.setString(2, descricao);
                  updateStmt.setString(3, acao);
                  updateStmt.setString(4, pode_desativar);
                  updateStmt.setString(5, ptos_por_ocorr);
                  updateStmt.setString(6, acc_ocorrencias);
                  updateStmt.setString(7, requer_data_ini);
                  updateStmt.setString(8, requer_hora_ini);
                  updateStmt.setString(9, requer_data_fim);
                  updateStmt.setString(10, requer_hora_fim);
                  updateStmt.setString(11, requer_data_Ret);
                  updateStmt.setInt(12, ptr_acesso);
                  updateStmt.setInt(13, prt_mensagem);
                  updateStmt.setString(14, aparece_boletim);
                  updateStmt.setString(15, txt_padronizado);
                  updateStmt.setString(16, perm_internet);
                  // The row is matched by the id found above. cod_ocorrencia in parameter 1 is
                  // rewritten with the same value.
                  updateStmt.setInt(17, res.getInt(1)); // Define o id do registro a ser atualizado
                  updateStmt.addBatch();
                  atualizados++;
                  pendentesAtualizados++;
              } else {
                  insertStmt.setInt(1,cod_ocorrencia);
                  insertStmt.setString(2, descricao);
                  insertStmt.setString(3, acao);
                  insertStmt.setString(4, pode_desativar);
                  insertStmt.setString(5, ptos_por_ocorr);
                  insertStmt.setString(6, acc_ocorrencias);
                  insertStmt.setString(7, requer_data_ini);
                  insertStmt.setString(8, requer_hora_ini);
                  insertStmt.setString(9, requer_data_fim);
                  insertStmt.setString(10, requer_hora_fim);
                  insertStmt.setString(11, requer_data_Ret);
                  insertStmt.setInt(12, ptr_acesso);
                  insertStmt.setInt(13, prt_mensagem);
                  insertStmt.setString(14, aparece_boletim);
                  insertStmt.setString(15, txt_padronizado);
                  insertStmt.setString(16, perm_internet);
                  insertStmt.addBatch();
                  pendentes.add(cod_ocorrencia);
                  novos++;
              }
  
              
              count++;
              if (count == batchsize) {
                  try {
                    // Updates run before inserts. A failure is logged, the counter still resets,
                    // and the rows not written are taken off atualizados and novos.
                    updateStmt.executeBatch(); // Executa atualizações em lote
                  } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar batch: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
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
                  pendentesAtualizados = 0;
                  pendentes.clear();
                  
                  logger.info("Ocorrenc(s): {} atualizados, {} novos", atualizados, novos);
              }
            } catch (SQLException sqlEx) {
              // If the lookup fails, nothing is queued for this line and the loop continues with
              // the next one. The file is then kept.
              logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
              falhou = true;
            } finally {
              // res is reused on every line, so it is closed here each time.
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
            // Sends what is left after the last full batch. For example, 300 lines give two sends
            // of 118 in the loop and 64 here.
            try {
                updateStmt.executeBatch();
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar lotes finais: ", sqlEx);
                atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                falhou = true;
            }
            try {
                insertStmt.executeBatch();
              
                logger.info("Ocorrenc(s): {} atualizados, {} novos", atualizados, novos);
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar lotes finais: ", sqlEx);
                novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                falhou = true;
            }
        }
        
        
        
    } catch (IOException | SQLException ex) {
      logger.error("Erro durante a operação de salvarOcorrenc: ", ex);
      falhou = true;
    } finally {
      
      // Under JDBC, closing a ResultSet that is already closed has no effect.
      if (res != null) {
          try {
              res.close();
          } catch (SQLException sqlEx) {
              logger.error("Erro ao fechar res: ", sqlEx);
          }
      }
    
      // The file is kept when it could not be read or the database failed, so it can be retried.
      File fileTxt = new File(FILENAME);
      if (!falhou && fileTxt.delete()) {
          logger.info("{} foi deletado!", fileTxt.getName());
      }

      linha = null;
      campos = null;

      logger.info("{} Registro(s) cadastrado(s)", novos);
      logger.info("{} Registro(s) atualizado(s)", atualizados);
      logger.info("Finalizando salvarOcorrenc");
    }
  }

  
  /**
   * Uses only the first field of each line. A row is deleted only after a lookup finds its code,
   * so the count reflects codes that existed. A bad line is logged and skipped. An unreadable file
   * throws out of the method, and after a database error the file is kept.
   */
  public void deletarOcorrenc(final String FILENAME) throws IOException {

    int atualizados = 0;
    String[] campos = null;
    boolean falhou = false;
    
    try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1)) ) {
      try (Connection connection = ConexaoPropertiesHikari.getConnection()) { // Obtenha a conexão com o banco de dados
          Statement stm = connection.createStatement();

                
          String linha;
          while ((linha = reader.readLine()) != null) {

                campos = linha.split(Pattern.quote("},{"), -1);

                try {
                  cod_ocorrencia  = Integer.parseInt(campos[0]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                  logger.error("Erro ao processar linha: {} - {}", linha, exception);
                  continue;
                }

                // Verificar se o registro já existe no banco de dados usando uma consulta
                String cmd = "SELECT cod_ocorrencia FROM ocorrenc WHERE cod_ocorrencia = '"+cod_ocorrencia + "'";
                ResultSet res = stm.executeQuery(cmd);
                if (res.next()) {
                  // Se o registro existe, delete-o
                  String queryDelete = "DELETE FROM ocorrenc WHERE cod_ocorrencia = '"+cod_ocorrencia + "'";
                  try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                    pstmt.executeUpdate();
                    atualizados++;
                    // Logs the running total, not the code removed.
                    logger.info("Aluno(a) excluído(a): {}", atualizados);
                    pstmt.close();
                  } catch (SQLException e) {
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

    File fileTxt = new File(FILENAME);
    if (!falhou && fileTxt.delete()) {
      logger.info("{} foi deletado!", fileTxt.getName());
    }

    // Written to standard output, apart from the logger.
    System.out.println(atualizados + " Registro excluído");
  
  }

  @Override
    public void close() {
     
        logger.info("Recursos liberados em Ocorrenc.");
    }

}
