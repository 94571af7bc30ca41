/*
 * Loads library settings from a text file into the bibliot table and deletes rows listed in
 * another file, with "},{"-separated fields read as ISO-8859-1. salvarBibliot parses 29 fields
 * into the instance fields, looks up an existing id by codigo_escola alone, and queues an update
 * or insert in JDBC batches sent every 118 rows, when a code repeats among pending inserts, and at
 * end of file. Batch, connection and IO errors are logged and rethrown to the caller as
 * IOException, while a failed lookup only skips its line. deletarBibliot deletes by the code in
 * field index 1 and throws after the loop if any SQL error occurred. The input file is removed
 * only after a run without recorded errors.
 */
package alvevio;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bibliot implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(Bibliot.class);
    /**
     * The fields hold the values of the line being processed and are overwritten per line;
     * deletarBibliot sets only codigo_escola.
     */
    private int recnum;
    private int codigo_escola;
    private String nome_biblioteca;
    private String data_fim_period;
    private int dias_p_dev_alun;
    private int dias_p_dev_prof;
    private int dias_p_dev_func;
    private String multa_alun_dia;
    private String multa_prof_dia;
    private String multa_func_dia;
    private int max_reserv_alun;
    private int max_reserv_prof;
    private int max_reserv_func;
    private int max_empres_alun;
    private int max_empres_prof;
    private int max_empres_func;
    private int max_renov_alun;
    private int max_renov_prof;
    private int max_renov_func;
    private String texto_local1;
    private String texto_local2;
    private String texto_local3;
    private String texto_local4;
    private String texto_local5;
    private String func_hora_ini;
    private String func_hora_fim;
    private String telefones;
    private String tipo_multa;
    private String logo_etiqueta;

    /**
     * Inserts or updates one row per line, matched only on codigo_escola. A failed lookup for one
     * line is logged, the line skipped and the file kept. Other IO and SQL errors are logged and
     * rethrown as IOException, and the file is then kept.
     */
    public void salvarBibliot(String FILENAME)throws IOException{
        logger.info("Iniciando salvarBibliot");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Updates and inserts count together, so 118 queued statements of either kind trigger a
        // flush of both batches.
        int batchsize = 118;
        // Codes of inserts queued but not yet sent; a repeat forces a flush so the second line's
        // lookup finds the first row.
        Set<Integer> pendentes = new HashSet<>();
        // Set true only after every line was read and the final batches ran; any exception leaves
        // it false and keeps the file.
        boolean concluido = false;
        // Marks only per-line lookup or binding failures, which do not stop the load.
        boolean falhou = false;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;      
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1));
        Connection connection = ConexaoPropertiesHikari.getConnection();
        PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM bibliot WHERE codigo_escola=?");
        PreparedStatement updateStmt = connection.prepareStatement("UPDATE bibliot SET recnum=?, codigo_escola=?, nome_biblioteca=?, data_fim_period=?, dias_p_dev_alun=?, dias_p_dev_prof=?, dias_p_dev_func=?, multa_alun_dia=?, multa_prof_dia=?, multa_func_dia=?, max_reserv_alun=?, max_reserv_prof=?, max_reserv_func=?, max_empres_alun=?, max_empres_prof=?, max_empres_func=?, max_renov_alun=?, max_renov_prof=?, max_renov_func=?, texto_local1=?, texto_local2=?, texto_local3=?, texto_local4=?, texto_local5=?, func_hora_ini=?, func_hora_fim=?, telefones=?, tipo_multa=?, logo_etiqueta=? WHERE id=?");
        PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO bibliot (recnum, codigo_escola, nome_biblioteca, data_fim_period, dias_p_dev_alun, dias_p_dev_prof, dias_p_dev_func, multa_alun_dia, multa_prof_dia, multa_func_dia, max_reserv_alun, max_reserv_prof, max_reserv_func, max_empres_alun, max_empres_prof, max_empres_func, max_renov_alun, max_renov_prof, max_renov_func, texto_local1, texto_local2, texto_local3, texto_local4, texto_local5, func_hora_ini, func_hora_fim, telefones, tipo_multa, logo_etiqueta) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");){
            while ((linha = reader.readLine()) != null){
                try{
                    // Every line needs indices 0 to 28; a line with 28 fields fails at campos[28]
                    // and is skipped, and fields assigned before that stay changed but unused.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    nome_biblioteca = campos[2];
                    data_fim_period = campos[3];
                    dias_p_dev_alun = Integer.parseInt(campos[4]);
                    dias_p_dev_prof = Integer.parseInt(campos[5]);
                    dias_p_dev_func = Integer.parseInt(campos[6]);
                    multa_alun_dia = campos[7];
                    multa_prof_dia = campos[8];
                    multa_func_dia = campos[9];
                    max_reserv_alun = Integer.parseInt(campos[10]);
                    max_reserv_prof = Integer.parseInt(campos[11]);
                    max_reserv_func = Integer.parseInt(campos[12]);
                    max_empres_alun = Integer.parseInt(campos[13]);
                    max_empres_prof = Integer.parseInt(campos[14]);
                    max_empres_func = Integer.parseInt(campos[15]);
                    max_renov_alun = Integer.parseInt(campos[16]);
                    max_renov_prof = Integer.parseInt(campos[17]);
                    max_renov_func = Integer.parseInt(campos[18]);
                    texto_local1 = campos[19];
                    texto_local2 = campos[20];
                    texto_local3 = campos[21];
                    texto_local4 = campos[22];
                    texto_local5 = campos[23];
                    func_hora_ini = campos[24];
                    func_hora_fim = campos[25];
                    telefones = campos[26];
                    tipo_multa = campos[27];
                    logo_etiqueta = campos[28]; 
                }catch (ArrayIndexOutOfBoundsException | NumberFormatException exception){
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // Verifica se a entrada já existe
                if (pendentes.contains(codigo_escola)){
                    // These batch calls sit outside the per-line try, so an SQL error here goes to
                    // the outer catch, ends the load and reaches the caller as IOException.
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    pendentes.clear();
                    count = 0;
                }
                // A binding error here also escapes the per-line catch and ends the load.
                selectStmt.setInt(1, codigo_escola);
                try{
                    // The lookup sees only rows already written. Pending inserts for the same
                    // code are flushed above so that it finds them.
                    res = selectStmt.executeQuery();
                    if (res.next()){
                        // Atualiza a entrada se já existir
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, codigo_escola);
                        updateStmt.setString(3, nome_biblioteca);
                        // The run of spaces shown, the literal text "null" and an empty field are
                        // stored as SQL NULL of type DATE; any other text, including a different
                        // number of spaces, is passed as a string for the database to convert.
                        if (data_fim_period.equals("          ")||data_fim_period.equals("null")||data_fim_period.isEmpty()){
                            updateStmt.setNull(4, Types.DATE);
                        } else {
                            updateStmt.setString(4, data_fim_period);
                        }
                        updateStmt.setInt(5, dias_p_dev_alun);
                        updateStmt.setInt(6, dias_p_dev_prof);
                        updateStmt.setInt(7, dias_p_dev_func);
                        updateStmt.setString(8, multa_alun_dia);
                        updateStmt.setString(9, multa_prof_dia);
                        updateStmt.setString(10, multa_func_dia);
                        updateStmt.setInt(11, max_reserv_alun);
                        updateStmt.setInt(12, max_reserv_prof);
                        updateStmt.setInt(13, max_reserv_func);
                        updateStmt.setInt(14, max_empres_alun);
                        updateStmt.setInt(15, max_empres_prof);
                        updateStmt.setInt(16, max_empres_func);
                        updateStmt.setInt(17, max_renov_alun);
                        updateStmt.setInt(18, max_renov_prof);
                        updateStmt.setInt(19, max_renov_func);
                        updateStmt.setString(20, texto_local1);
                        updateStmt.setString(21, texto_local2);
                        updateStmt.setString(22, texto_local3);
                        updateStmt.setString(23, texto_local4);
                        updateStmt.setString(24, texto_local5);
                        updateStmt.setString(25, func_hora_ini);
                        updateStmt.setString(26, func_hora_fim);
                        updateStmt.setString(27, telefones);
                        updateStmt.setString(28, tipo_multa);
                        updateStmt.setString(29, logo_etiqueta);
                        updateStmt.setInt(30, res.getInt(1)); // id existente
                        // The counter rises when the row is queued, before the batch is sent.
                        updateStmt.addBatch();
                        atualizados++;
                    }else{
                        // Insere uma nova entrada se o id não existir
                        insertStmt.setInt(1, recnum);                                             
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setString(3, nome_biblioteca);
                        // The same blank-date rule as the update branch, so both paths store a
                        // missing date alike.
                        if (data_fim_period.equals("          ")||data_fim_period.equals("null")||data_fim_period.isEmpty()){
                            insertStmt.setNull(4, Types.DATE);
                        } else {
                            insertStmt.setString(4, data_fim_period);
                        }
                        insertStmt.setInt(5, dias_p_dev_alun);
                        insertStmt.setInt(6, dias_p_dev_prof);
                        insertStmt.setInt(7, dias_p_dev_func);
                        insertStmt.setString(8, multa_alun_dia);
                        insertStmt.setString(9, multa_prof_dia);
                        insertStmt.setString(10, multa_func_dia);
                        insertStmt.setInt(11, max_reserv_alun);
                        insertStmt.setInt(12, max_reserv_prof);
                        insertStmt.setInt(13, max_reserv_func);
                        insertStmt.setInt(14, max_empres_alun);
                        insertStmt.setInt(15, max_empres_prof);
                        insertStmt.setInt(16, max_empres_func);
                        insertStmt.setInt(17, max_renov_alun);
                        insertStmt.setInt(18, max_renov_prof);
                        insertStmt.setInt(19, max_renov_func);
                        insertStmt.setString(20, texto_local1);
                        insertStmt.setString(21, texto_local2);
                        insertStmt.setString(22, texto_local3);
                        insertStmt.setString(23, texto_local4);
                        insertStmt.setString(24, texto_local5);
                        insertStmt.setString(25, func_hora_ini);
                        insertStmt.setString(26, func_hora_fim);
                        insertStmt.setString(27, telefones);
                        insertStmt.setString(28, tipo_multa);
                        insertStmt.setString(29, logo_etiqueta);                        
                        insertStmt.addBatch();
                        // Only inserts are tracked, since an update does not change what a later
                        // lookup for the same code finds.
                        pendentes.add(codigo_escola);
                        novos++;
                    }
                    // Example: with count at 117, this line makes it 118 and both batches are sent
                    // below.
                    count++;
                    if (count== batchsize){
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged and stops the load, so the file is kept.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // The IOException is not an SQLException, so the per-line catch below
                            // does not take it; the outer catch logs it again and wraps it once
                            // more, and the insert batch is not run.
                            throw new IOException("Erro ao executar batch", sqlEx);
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged and stops the load, so the file is kept.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            throw new IOException("Erro ao executar batch", sqlEx);
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("Bibliot(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Covers a failed lookup or parameter binding for this line only: the line is
                    // skipped, the run is marked failed, and the loop continues.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Fecha o ResultSet
                    if (res != null){
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
            // Executa os últimos registros que não foram completados no lote
            if (count> 0){
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    throw new IOException("Erro ao executar lotes finais", sqlEx);
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Bibliot(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    throw new IOException("Erro ao executar lotes finais", sqlEx);
                }
            }
            concluido = true;
        }catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarBibliot: ", ex);
            // Every error that reaches here is passed on as IOException with the original as
            // cause; the finally block still runs first and logs the totals.
            throw new IOException("Erro durante a operação de salvarBibliot", ex);
        } finally {
            // Fecha o ResultSet
            if (res != null){
                try {
                    res.close();
                }catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deleta o arquivo
            File fileTxt = new File(FILENAME);     
            // The file is removed only when the whole load finished and no lookup failed; after
            // an error it is kept.
            if (concluido && !falhou && fileTxt.delete()){ 
                logger.info("{} foi deletado!", fileTxt.getName()); 
            }
            linha = null;
            campos = null;
            // The totals count rows queued, so after a failed batch they can exceed what the
            // database holds.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarBibliot");
        }
    }

    /**
     * One delete is issued per parseable line whose code is found. The code is read from field
     * index 1, not index 0.
     */
    public void deletarBibliot(String FILENAME)throws IOException{
        int atualizados = 0;
        // Keeps only the most recent SQL error; a later failure replaces an earlier one.
        SQLException erroConsulta = null;
        String linha;
        String[] campos = null;  
        // An IOException from opening or reading the file is not caught and reaches the caller
        // directly, skipping the deletion of the file.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();        
                while ((linha = reader.readLine()) != null){
                    try{
                       campos = linha.split(Pattern.quote("},{"), -1);
                       codigo_escola = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // A bad line is logged at info level and skipped.
                        logger.info(exception + " codigo_escola:" + codigo_escola);
                        continue;
                    }    
                String cmd = "SELECT codigo_escola from bibliot WHERE  codigo_escola = " + this.codigo_escola;                
                
                // Executa uma consulta
                ResultSet res = stm.executeQuery(cmd);                      
                    
                if (res.next()){
                  // The delete removes every row with this code, while atualizados rises once per
                  // line acted on.
                  String queryDelete = "DELETE from bibliot WHERE  codigo_escola = " + this.codigo_escola;
                  System.out.println(queryDelete);
                  try (PreparedStatement pstmt = connection.prepareStatement(queryDelete);) {
                    System.out.println(pstmt);
                    pstmt.executeUpdate();
                    atualizados++;
                    logger.info("Bibliot excluído: {}", atualizados);
                    pstmt.close();
                  } catch (SQLException e) {
                      // A failed delete is recorded and the loop moves on; the error is raised
                      // only after all lines are processed.
                      erroConsulta = e;
                      System.out.println(e + " codigo_escola:"+codigo_escola);
                  }
                }    
                }                    
                connection.close();   
            } catch (SQLException ex) {
                // A connection or lookup error stops reading the rest of the file and is raised
                // below.
                erroConsulta = ex;
                System.out.println(ex+" codigo_escola:"+codigo_escola);           
            }  
        }             
        if (erroConsulta != null) {
            // Raising here keeps the input file, so a later run processes every line again.
            throw new IOException("Erro durante a operação de deletarBibliot", erroConsulta);
        }
        // Reached only when no delete or lookup failed and the file could be read.
        File fileTxt = new File(FILENAME);    
        if( fileTxt.delete() ) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }   
        // Prints the number of lines whose delete ran, not the number of rows removed.
        System.out.println(atualizados + " Registro excluído");
    }                                                  
    
    @Override
    public void close(){
        logger.info("Recursos liberados em Bibliot.");
    }

}
