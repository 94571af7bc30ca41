/*
 * Reads a configuration file whose lines hold input PDF, destination prefix, pages per output file
 * and model, separated by "},{"; the last complete line wins. For the Contrato and Aditivo models
 * the names come from the Aluno.Matricula column of a companion TXT file, and for the other listed
 * models from text found on each page. The input is then cut into consecutive chunks of iQtdPage
 * pages. Each chunk is written with PdfCopy and named from the next unused list entry, or with a
 * numbered fallback name once the list is used up.
 */
package itext;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Separa um PDF em varios arquivos, nomeados pela matricula
 * conforme o modelo informado no arquivo de configuracao.
 */
public class Split {      
    private static final Logger logger = LoggerFactory.getLogger(Split.class);                
    
    public void separar(String FILENAME) {                     

        String[] campos = null;         
           
        FileInputStream file = null;
        int posicaoMatricula = 0;
        String arquivoMala = null;
        String inFile = null;
        // The destination is a plain prefix placed directly before the file name, so it has to end
        // with a path separator.
        String destinoArquivo = "\\";
        int iQtdPage = 0; 
        String modeloSplit = null;
        
        // Tenta ler o arquivo com todas as linhas e colunas         
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;

            // Ler todas as linhas do arquivo
            while ((linha = reader.readLine()) != null) {   
                try{
                    campos = linha.split(Pattern.quote("},{"),-1);
                    // The count and model are read before any field is assigned, so a line with
                    // fewer than four parts or a non-numeric count changes nothing. For example,
                    // "in.pdf},{out/},{2},{Ficha" gives input in.pdf, prefix out/, 2 pages per
                    // file and model Ficha.
                    int qtdLinha = Integer.parseInt(campos[2]);
                    String modeloLinha = campos[3];
                    arquivoMala = campos[0];
                    inFile = campos[0];
                    destinoArquivo = campos[1];
                    iQtdPage = qtdLinha;                    
                    modeloSplit = modeloLinha; 
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro durante a operação: ", exception);
                }            
            }            
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            // Unlike a bad line, a read failure stops the split here.
            return;
        }        
        try {
            PdfReader reader = new PdfReader(inFile);
            try {
            int n = reader.getNumberOfPages();   
                       
            System.out.println("Versão 2023.002 18/09/2023");              
            System.out.println("Split..: " + modeloSplit +" Qtd:" + iQtdPage );
            System.out.println("Lendo..: " + inFile);             
            System.out.println("Páginas: " + n);
            System.out.println("Destino: " + destinoArquivo);          
                                      
            // Names are stored in the order the output chunks will use them.
            ArrayList listaMatriculas = new ArrayList();
            try {
                if ("Contrato".equals(modeloSplit) || "Aditivo".equals(modeloSplit)) {
                    // Lê as matrículas do arquivo de mala-direta (TXT)
                    arquivoMala = arquivoMala.replaceAll("pdf$", "txt");
                    System.out.println("Modelo:" + modeloSplit);            
                    // A missing TXT raises FileNotFoundException, which is caught below, shows a
                    // dialog and writes no output.
                    file = new FileInputStream(arquivoMala);
                    try (Scanner arq = new Scanner(file, "ISO-8859-1")) {
                        int j = 0, r = 0;
                        String matricula = null; 
                        while (arq.hasNextLine()) {
                            j++;                                                           
                            String linhaJ = arq.nextLine();
                            String[] coluna = linhaJ.split(";"); 
                            // The header row gives the column position; if "Aluno.Matricula" is
                            // absent, achar returns -1 and indexing a data row with it throws
                            // ArrayIndexOutOfBoundsException, which none of the catches here
                            // handle.
                            if (j == 1){
                               posicaoMatricula = achar(coluna, "Aluno.Matricula");
                            }else {                            
                                listaMatriculas.add( coluna[posicaoMatricula] );
                            }
                        }
                    }                       
                }                   
                try{
                    if ("Ficha".equals(modeloSplit) || "matricula".equals(modeloSplit) 
                      || "matr".equals(modeloSplit) || "RA050".equals(modeloSplit)
                      || "PRFS12".equals(modeloSplit)|| "RF010".equals(modeloSplit)
                      || "RF040".equals(modeloSplit)|| "RF239".equals(modeloSplit)
                      || "Boleto".equals(modeloSplit)|| "Dae".equals(modeloSplit)
                      || "Boletim".equals(modeloSplit)){
                        System.out.println("Modelo:" + modeloSplit);                
                        
                        // One name is collected per page while the writing loop takes one name per
                        // chunk, so for these models names match chunks only when iQtdPage is 1
                        // and every page yields a name.
                        for (int page = 1; page <= reader.getNumberOfPages(); page++){    
                            String pageMatricula = PdfTextExtractor.getTextFromPage(reader, page);                      
                            String procurada = "";
                            if ("Ficha".equals(modeloSplit) ||  "matricula".equals(modeloSplit) || "PRFS12".equals(modeloSplit)
                                    || "Boleto".equals(modeloSplit)|| "RF010".equals(modeloSplit)
                                    || "RF040".equals(modeloSplit)|| "RF239".equals(modeloSplit)
                                    || "Boletim".equals(modeloSplit)){
                             // Most models use the "Matrícula:" label, matr and RA050 use "Matr:",
                             // and Dae replaces the label below.
                             procurada = "Matrícula:";                                                                          
                            }else {
                             procurada = "Matr:";
                            }
                            int pos=0;
                            String matricula = "";
                            if ("Boleto".equals(modeloSplit)){
                              // Encontrar a posição da string[FIM]
                              pos = pageMatricula.indexOf(procurada)+procurada.length();                                                                                     
                              int iFim = pageMatricula.indexOf("[FIM]");
                              matricula = pageMatricula.substring(pos, iFim );
                            } else if ("Dae".equals(modeloSplit)){
                              // Procurando a data 
                              procurada = "11 - I";                                
                              pos = pageMatricula.indexOf(procurada);
                              // The date is the 10 characters starting 22 characters before "11 -
                              // I" (6 - 28), with line breaks and slashes removed. The matricula
                              // is the 8 characters starting 20 characters after the start of "8 -
                              // JUROS" (9 + 11), and the name is the matricula followed by the
                              // date.
                              pos += procurada.length() - 28;
                              String sData = pageMatricula.substring( pos, pos+10);
                              sData = sData.replace("\n", ""); 
                              sData = sData.replace("/", "");                                  
                              // Procurando pela matricula
                              procurada = "8 - JUROS";                                
                              pos = pageMatricula.indexOf(procurada);
                              pos += procurada.length() +11;
                              matricula = pageMatricula.substring(pos, pos+ 8);  
                              matricula = matricula + sData;
                            } else {
                              pos = pageMatricula.indexOf(procurada)+procurada.length();   
                              // The name is taken from the 8 characters after the label; a page
                              // too short for that throws, and the catch below ends collection.
                              matricula = pageMatricula.substring(pos, pos+ 8);                              
                            }

                              // Mantém somente os dígitos
                              matricula = somenteDigitos(matricula);

                            // Pages whose text yields no digits add no entry, which shifts later
                            // names to earlier chunks.
                            if (!matricula.isEmpty()){                                
                              System.out.println("Lendo:" + matricula);           
                              listaMatriculas.add( matricula ); 
                            } 
                        }   
                    }
                }catch( Exception ex ){
                     // Any failure stops extraction for the remaining pages; names already
                     // collected are kept, and the split still runs.
                     System.out.println( ex );
                }
                    // i counts pages already written and r counts names used. Each pass writes
                    // pages i+1 to i+iQtdPage, so iQtdPage must be at least 1 for i to reach n.
                    // When n is not a multiple of iQtdPage, the last chunk asks for page numbers
                    // past n.
                    int i = 0, r = 0;
                    while (i < n) {  
                        String outFile = "";
                        try{                      
                            if ("Ficha".equals(modeloSplit) || "RA050".equals(modeloSplit)){
                                // RA050 is rewritten to Ficha, so from the first pass on its files
                                // are named like out/Ficha_123456.pdf.
                                modeloSplit = "Ficha";
                                outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) +  ".pdf";
                            }
                            if ("Contrato".equals(modeloSplit) || "Aditivo".equals(modeloSplit)){
                                outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) +  ".pdf";
                            } 
                            if ("RF010".equals(modeloSplit)){
                                outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) +  ".pdf";
                            }
                            if ("RF040".equals(modeloSplit)){
                                outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) +  ".pdf";
                            }
                            if ("RF239".equals(modeloSplit)){
                                outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) +  ".pdf";
                            }                            
                            if ("PRFS12".equals(modeloSplit)){
                                outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) +  ".pdf";
                            }
                            if ("matricula".equals(modeloSplit) || "matr".equals(modeloSplit) || "Dae".equals(modeloSplit)){
                                outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) +  ".pdf";
                            }
                            if ("Boletim".equals(modeloSplit)){
                                // Boletim has no underscore (out/Boletim123456.pdf), and Boleto
                                // uses the bare name (out/123456.pdf).
                                outFile = destinoArquivo + modeloSplit +  listaMatriculas.get(r++) +  ".pdf";
                            }                            
                            if ("Boleto".equals(modeloSplit)){
                                outFile = destinoArquivo + listaMatriculas.get(r++) +  ".pdf";
                            }
                        }catch (java.lang.IndexOutOfBoundsException ex2 ) {
                            // Once the names run out, the name is built from the input path with
                            // ".pdf" and anything after it removed, plus the chunk number in three
                            // digits: with input lote.pdf and i = 4 this gives the prefix followed
                            // by lote-005.pdf.
                            outFile = destinoArquivo + inFile.replaceFirst("(?i)\\.pdf.*", "") + "-" + String.format("%03d", i + 1) + ".pdf";
                        }
                        System.out.println("Gravando:" + outFile); 
                        // Every chunk document is created with the size of the input's first page.
                        Document document = new Document(reader.getPageSizeWithRotation(1));
                        PdfCopy writer = new PdfCopy(document, new FileOutputStream(outFile));
                        document.open();
                        int p = 0;   
                        while (p < iQtdPage) {                             
                            p++;
                            i++;
                            PdfImportedPage page = writer.getImportedPage(reader, i); 
                            writer.addPage(page);                            
                        }
                        document.close();
                        writer.close();                                                 
                    }         
                    // r counts names taken from the list, so fallback-named files are not counted.
                    logger.info(r + " PDFs gerados com sucesso.");
            }  catch (FileNotFoundException ex) {                        
                // Any FileNotFoundException in this block, including one from creating an output
                // file, ends the split and shows this message.
                JOptionPane.showMessageDialog( null,"Arquivo de Mala-direta(TXT) não encontrado.\r\n"+ex);   
            }
            } finally {
                // The reader is closed whether or not the split succeeded.
                reader.close();
            }
        }catch (IOException Excep) {
            logger.error("Erro durante a operação: ", Excep);         
        } catch (DocumentException Excep) {
            logger.error("Erro durante a operação: ", Excep);
        }    
    } 
  /**
   * Linear search with exact, case-sensitive comparison that returns the first match: for ["Nome",
   * "Aluno.Matricula"] and "Aluno.Matricula" it returns 1, and for a missing header it returns -1.
   */
  public static int achar(String[] array, String objetivo) {
      for (int i = 0; i < array.length; i++) {
          if (array[i].equals(objetivo)) {
              return i; // Retorna a posição se o objetivo for encontrado
          }
      }
      return -1; // Retorna -1 se o objetivo não for encontrado
  }      
  /**
   * Character.isDigit also accepts non-ASCII Unicode digits, and an input with no digits gives an
   * empty string.
   */
  public static String somenteDigitos(String texto) {
    // Mantém apenas os caracteres que são dígitos
    StringBuilder sb = new StringBuilder();
    for (char c : texto.toCharArray()) {
        if (Character.isDigit(c)) {
            sb.append(c);
        }
    }
    return sb.toString();
  }
}
