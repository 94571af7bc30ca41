/*
 * Loads and removes colaluno rows from text files whose fields are separated by the literal
 * sequence },{, and writes the table out to a comma-separated text file. The import and delete
 * methods read each line into the instance fields. They look the key up with a SELECT on one
 * Statement, then run an UPDATE, INSERT or DELETE through a PreparedStatement on the same pooled
 * connection from ConexaoPropertiesHikari. Because the parsed values live in fields rather than
 * locals, one instance should not run two of these methods at once. The import and delete methods
 * remove their input file only when no database step failed.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Colaluno {
    
    private static final Logger logger = LoggerFactory.getLogger(Colaluno.class);
    /**
     * Per-line values, overwritten for each parsed line and read by the SQL built right after it;
     * every method sets all the fields it uses before using them, so nothing carries over from one
     * line to the next.
     */
    private int num_colonia;
    private int matricula;
    private int fase;
    private int quer_participar;
    private String data;
    private String hora_min_seg;
    private int ordem_chegada;
    private int recebeu_boleto;
    private String data_pagamento;
    private int rejeitado;
    private String texto;

    //Salvando informações dos Alunos das Colonia
    public void salvarColAluno (String FILENAME) throws IOException {
        // Upserts one colaluno row per line, keyed by num_colonia, matricula and fase. Each line
        // needs at least 11 fields. A short line or a non-numeric integer field is logged and
        // skipped. A failed database step keeps the input file.
        int atualizados = 0;
        int novos = 0;
        // Set by any SQLException, whether from one row or from the connection, and checked at the
        // end to decide whether the input file may be deleted.
        boolean falhou = false;
        String[] campos = null;
        
        // The file is decoded as ISO-8859-1, and try-with-resources closes the reader and the
        // connection even when the loop ends by an exception.
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();) {
                // One Statement serves every lookup SELECT in the loop, while each write gets its
                // own PreparedStatement.
                Statement stm = connection.createStatement();
                String linha;
                
                while ((linha = reader.readLine()) != null) {
                    // The quoted pattern makes },{ match literally, and the limit -1 keeps
                    // trailing empty fields, so a line ending in },{ such as a},{ yields two
                    // fields, "a" and "", instead of one.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    
                    try {
                        num_colonia = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        fase = Integer.parseInt(campos[2]);
                        quer_participar = Integer.parseInt(campos[3]);
                        data = campos[4];
                        hora_min_seg = campos[5];
                        ordem_chegada = Integer.parseInt(campos[6]);
                        recebeu_boleto = Integer.parseInt(campos[7]);
                        data_pagamento = campos[8];
                        rejeitado = Integer.parseInt(campos[9]);
                        texto =(campos[10]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    // The file encodes line breaks in texto as the four characters /r/n, and each
                    // is turned into a real CRLF before storing; the pattern holds no regex
                    // metacharacters, so it matches literally.
                    texto = texto.replaceAll("/r/n", "\r\n");
                    
                    // The lookup only decides between UPDATE and INSERT; the three int keys are
                    // placed in the SQL text as quoted literals.
                    String cmd = "SELECT data_pagamento, rejeitado from colaluno WHERE  num_colonia = '" + num_colonia + "' and matricula = '" + matricula + "' and fase = '" + fase + "'";
                    ResultSet res = stm.executeQuery(cmd);
                    
                
                    
                    // For a row already present only data_pagamento and rejeitado change, so the
                    // other nine parsed fields, texto and the timestamps included, are used only
                    // when the row is new.
                    if (res.next()) {
                        String queryUpdate = "UPDATE colaluno SET data_pagamento=?, rejeitado=? WHERE  num_colonia = '" + num_colonia + "' and matricula = '" + matricula + "' and fase = '" + fase + "'";
                        try {
                            try ( // Atualiza os dados na tabela
                                    PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                                pstmt.setString(1, data_pagamento);
                                pstmt.setInt(2, rejeitado);                    
                                pstmt.executeUpdate();
                                atualizados++;
                                logger.info("ColAluno(s) atualizado(s): {}", atualizados);
                                
                               
                                
                                
                                //Fechando o statement
                                 pstmt.close(); }} catch (SQLException e) {
                                 // Tratamento de exceção de SQL
                                 logger.error("Erro durante a operação: ", e); 
                                 // A failed UPDATE is logged and the loop goes on with the next
                                 // line, but the input file will be kept.
                                 falhou = true;
                                 };
                    } else {
                        // The empty ResultSet is closed before the INSERT runs on the same
                        // connection.
                        res.close();
                        String queryInsert = "INSERT INTO colaluno (num_colonia, matricula, fase, quer_participar, data, hora_min_seg, ordem_chegada, recebeu_boleto, data_pagamento, rejeitado, texto) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            pstmt.setInt(1, num_colonia);
                            pstmt.setInt(2 , matricula);
                            pstmt.setInt(3, fase);
                            pstmt.setInt(4, quer_participar);
                            pstmt.setString(5, data);
                            pstmt.setString(6, hora_min_seg);
                            pstmt.setInt(7, ordem_chegada);
                            pstmt.setInt(8, recebeu_boleto);
                            pstmt.setString(9, data_pagamento);
                            pstmt.setInt(10, rejeitado);
                            pstmt.setString(11, texto);
                            
                            
                            pstmt.execute();
                            novos++;
                            logger.info("ColAluno(s) cadastrado(s): {}", novos);
                            
                            pstmt.close(); }catch (SQLException e) {
                            // Tratamento de exceção de SQL
                                logger.error("Erro durante a operação: ", e);
                                falhou = true;
                                }
                        }
                    }
                connection.close();
                
            } catch (SQLException ex) {
                // A connection or lookup failure ends the whole loop; it is logged rather than
                // thrown, so the caller learns of it only through the kept file and the logged
                // counts.
                logger.error("Erro: ", ex);
                falhou = true;
                

            }
            // Excluindo o txt do sistema
        File fileTxt = new File(FILENAME);
        // This is skipped after an SQLException or a failed row, so a run that failed on the
        // database keeps its input file.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

            
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
        
        }
    
    
    //Exportando  Alunos
    public void ExportarAluno(String FILENAME) throws IOException, SQLException {
        // Writes every colaluno row to ColAluno.txt inside the directory named by FILENAME,
        // replacing any earlier export.
        int exportados = 0;

        // Excluindo o txt do sistema
        File fArqEx = new File(FILENAME, "/ColAluno.txt");
        // The old export is removed before the connection is opened, so if getting the connection
        // fails the old file is gone and no new one is written.
        if (fArqEx.exists()) {
            fArqEx.delete();
        }

        try  (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            Statement stm = connection.createStatement();


            // Montando o arquivo txt
            try (FileWriter fwArq = new FileWriter(fArqEx)) {

            String cmd = "SELECT * from colaluno";
            ResultSet res = stm.executeQuery(cmd);


            while (res.next()) {
                
                // Only the first seven columns are written, joined by commas and ended with CRLF;
                // a NULL column appears as the text null through string concatenation.
                fwArq.write(res.getString("num_colonia") + "," + res.getString("matricula") + "," + res.getString("fase") + "," + res.getString("quer_participar") + "," + res.getString("data") + "," + res.getString("hora_min_seg") + "," + res.getString("ordem_chegada") + "\r\n");
                exportados++;
                // Progress goes to standard output here, not to the logger.
                System.out.println("ColAluno(s) exportado(s):" + exportados);


            }
            }
        }}

    public void deletarColAluno(String FILENAME) throws IOException {
        // Deletes by num_colonia and matricula only, so rows for every fase of that pair are
        // removed. Each line needs five fields, and fields 3 and 5 must parse as integers as well;
        // other lines are logged and skipped.
        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null;
        
        // The reader wraps the connection block, so the connection is closed before the reader,
        // and an SQLException from either is caught by the inner catch below.
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
                
                
                try  (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                
                Statement stm = connection.createStatement();
                String linha;
                
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    
                    try {
                        num_colonia = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        fase = Integer.parseInt(campos[2]);
                        // fase, data_pagamento and rejeitado are parsed only so that malformed
                        // lines are rejected; none of them reaches the SQL.
                        data_pagamento = campos[3];
                        rejeitado = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    
                    
                    
                    
                    
                    
                    String cmd = "SELECT num_colonia from colaluno WHERE  num_colonia = '" + num_colonia + "' and matricula = '" + matricula + "'";
                    ResultSet res = stm.executeQuery(cmd);
                    
                
                    
                    if (res.next()) {
                        String queryDelete = "DELETE FROM colaluno WHERE  num_colonia = '" + num_colonia + "' and matricula = '" + matricula + "'";
                        
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("ColAluno excluída: {}", atualizados);
                            
                           
                            
                            
                            //Fechando o statement
                            pstmt.close(); }catch (SQLException e) {
                            // Tratamento de exceção de SQL
                                logger.error("Erro durante a operação: ", e);
                                falhou = true;
                                }
                        }
                    }
                connection.close();
                
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Unlike in the Colonia and Colvagas methods, this SQLException is not rethrown;
                // the method returns normally and only the kept file shows the failure.
                falhou = true;
                

            }}
            // Excluindo o txt do sistema
        
            
            File fileTxt = new File(FILENAME);
        // As with the import, the file is kept after an SQLException or a failed delete.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

            
            // The count goes to standard output, not to the logger.
            System.out.println(atualizados + " Registro excluído");
        
                    }
    
    
}
