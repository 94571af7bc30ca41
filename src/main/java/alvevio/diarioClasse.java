/*
 * Reads a semicolon-separated text file in which each line describes a class-diary report filter.
 * For every line it asks a web endpoint to build a PDF, downloads that PDF to a temporary file and
 * opens it with the desktop's default viewer. Each line first reads a base URL from the monitmen
 * table, then builds a query string from the line's fourteen fields and posts it through HttpUtil.
 * The reply must be a JSON array whose first element is the PDF address. The parsed values live in
 * instance fields that every line overwrites, and the input file is deleted once the whole file
 * has been read.
 */
package alvevio;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.slf4j.LoggerFactory;

import util.HttpUtil;

public class diarioClasse {
    
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(diarioClasse.class);
    
    private static String URL_LOCAL;
    /**
     * Hold the columns of the line being processed, in file order from column 0 (professor) to
     * column 13 (NaEtapa); they are replaced on every line.
     */
    int   professor;
    String etapa;
    int    ano;
    int    escola;    
    int    serieInicial;
    int    serieFinal;
    String turno;
    int    turmaInicial;
    int    turmaFinal;
    String status;    
    int    discIni;
    int    discFim;
    String StatusDisc; 
    String NaEtapa;
    
    String post;  
    String filepath;
 
    /**
     * The void return type makes this an ordinary method rather than a constructor, so callers
     * must invoke it explicitly after creating the object; the file is read as ISO-8859-1 and each
     * line needs at least fourteen fields.
     */
    public void diarioClasse(String FILENAME) throws IOException {

        String[] campos = null;  

        // Tenta ler o arquivo com todas as linhas e colunas         
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;

            // Ler todas as linhas do arquivo
           while ((linha = reader.readLine()) != null) {
                // Dividir a linha em colunas usando um delimitador ";"                
                campos = linha.split(";", -1);
                // Atribuir os campos da linha
                professor    = Integer.parseInt(campos[0]);                
                etapa        = campos[1];                
                ano          = Integer.parseInt(campos[2]);  
                escola       = Integer.parseInt(campos[3]);
                serieInicial = Integer.parseInt(campos[4]);
                serieFinal   = Integer.parseInt(campos[5]);
                turmaInicial = Integer.parseInt(campos[6]);
                turmaFinal   = Integer.parseInt(campos[7]);
                turno        = campos[8];
                status       = campos[9];
                discIni      = Integer.parseInt(campos[10]);
                discFim      = Integer.parseInt(campos[11]);
                StatusDisc   = campos[12];
                NaEtapa      = campos[13];
                            
                  // The URL is read again for every line, so each line borrows its own connection
                  // from the pool.
                  String URL_LOCAL = null;  // Definir o valor inicial da variável

                  try (Connection connection = ConexaoPropertiesHikari.getConnection();
                       PreparedStatement stmt = connection.prepareStatement("SELECT url_local FROM monitmen WHERE 1");
                       ResultSet rs = stmt.executeQuery()) {

                      if (rs.next()) {
                          URL_LOCAL = rs.getString("url_local");  // Obter o valor da URL                           
                      } else {
                          logger.warn("Nenhum resultado encontrado na consulta SQL para 'monitmen'.");
                          // With an empty table no request is made for this line and processing
                          // moves on to the next line.
                          continue;
                      }

                  } catch (Exception e) {
                      logger.error("Erro inesperado ao consultar URL_LOCAL: ", e);
                      // Any database failure aborts the remaining lines as an IOException, and the
                      // input file is then not deleted.
                      throw new IOException("Erro ao consultar URL_LOCAL", e);
                  }    
                        
                 String post;                
                post  = URL_LOCAL + "/create_diarioclasseController.php?action=newPdfFilter&matricula=" + professor + "&etapa=" + etapa + "&qtdlinhas=" + "0" + "&filtro=" + ano + "-" + escola + "-" + serieInicial + "-" + serieFinal + "-" + turmaInicial + "-" + turmaFinal + "-" + turno + "-" + status + "-" + discIni + "-" + discFim + "-" + professor + "-" + StatusDisc + "-" + NaEtapa + "&cor_linha=1";
                 
                 try {
                    logger.info("Acessando: " + post);
                    String resposta = HttpUtil.executePostAndGetContent("diarioClasse", post);

                    // Extrair a URL do array JSON                     
                    JSONArray array = new JSONArray(resposta);
                    // Turns any escaped "\/" still present in the first array element back into
                    // plain slashes before the string is used as a URL.
                    String urlStr = array.getString(0).replace("\\/", "/");

                    // Baixar o PDF           
                    URL url = new URL(urlStr);
                    File tempPdf;
                    try (InputStream in = url.openStream()) {
                        // createTempFile gives each line a distinct file name and creates the file
                        // empty, which is why the copy needs REPLACE_EXISTING to write over it.
                        tempPdf = File.createTempFile("diario_", ".pdf");
                        Files.copy(in, tempPdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }

                    // Abrir o PDF      
                    if (Desktop.isDesktopSupported()) {
                        logger.info("Abrindo o Arquivo temporário: " + tempPdf.getAbsolutePath());
                        Desktop.getDesktop().open(tempPdf);
                    } else {
                        logger.warn("Desktop não suportado.");
                    }
                 }catch (Exception ex) {                      
                     logger.error("Erro ao executar diarioClasse: ", ex);                     
                 }                
            }  
            
        }        
        // Reached only when every line was processed without an escaping exception; a failed
        // delete is not logged.
        File fileTxt = new File(FILENAME);
        boolean deleted = fileTxt.delete();
        if(deleted){
            logger.info("{} foi deletado!", fileTxt.getName());
        } 
    }    
}
