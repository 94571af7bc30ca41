/*
 * Reads a configuration file and, on each line, splits it into two input paths and one output
 * path; the last line with at least three parts wins. It then uses iText's PdfCopy to write every
 * page of the first input followed by every page of the second to the output. If the merge does
 * not finish, the partly written output stream is closed and the output file is removed.
 */
package itext;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Junta dois arquivos PDF em um terceiro, conforme os caminhos
 * lidos do arquivo de configuracao.
 */
public class MergePDFs {      
    private static final Logger logger = LoggerFactory.getLogger(MergePDFs.class);                
    
    public void agrupar(String FILENAME) {
                        
        String[] campos = null;
                             
        String input1 = null;
        String input2 = null;
        String output = null;

        // Tenta ler o arquivo com todas as linhas e colunas         
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;

            // Ler todas as linhas do arquivo
            while ((linha = reader.readLine()) != null) {   
                try{
                    // Pattern.quote makes "},{" a literal separator, so "a.pdf},{b.pdf},{c.pdf"
                    // yields a.pdf, b.pdf and c.pdf; parts after the third are ignored.
                    campos = linha.split(Pattern.quote("},{"),-1);
                    // The last part is read first, so a line with fewer than three parts
                    // changes none of the fields.
                    output = campos[2];                    
                    input1 = campos[0];
                    input2 = campos[1];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro durante a operação: ", exception);
                }            
            }            
        } catch (IOException ex) {
            // If reading fails after a valid line, the merge still goes ahead with the paths read
            // so far.
            logger.error("Erro: ", ex);
        }
                         
        // output stays null when the file could not be opened or no line had three parts.
        if (output == null) {
            logger.error("Erro: nenhum caminho lido de " + FILENAME);
            return;
        }

        FileOutputStream saida = null;
        boolean concluido = false;
        try {
        Document document = new Document();
        saida = new FileOutputStream(output);
        PdfCopy copy = new PdfCopy(document, saida);
        // The document must be opened before pages are added, and closing it finishes the output
        // file.
        document.open();
        PdfReader reader = new PdfReader(input1);
        copy.addDocument(reader);
        reader = new PdfReader(input2);
        copy.addDocument(reader);
        document.close();         

        // Set only after a successful close, so the cleanup below runs only when the merge failed.
        concluido = true;

        // Mensagem de teste no console
        System.out.println("Merge  1 PDF: " + input1);
        System.out.println("Merge  2 PDF: " + input2);
        System.out.println("Output 3 PDF: " + output);          

        } catch (IOException Excep) {
            logger.error("Erro durante a operação: ", Excep);
        } catch (DocumentException Excep) {
            logger.error("Erro durante a operação: ", Excep);
        } finally {
            // If creating the output stream itself failed, saida is null and nothing is deleted.
            if (!concluido && saida != null) {
                try {
                    saida.close();
                } catch (IOException e) {
                    logger.error("Erro: ", e);
                }
                new File(output).delete();
            }
        }                      
    }    
}
