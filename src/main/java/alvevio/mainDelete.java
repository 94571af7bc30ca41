/*
 * Command-line entry that asks ListarArquivos for the files ending in ".sql" in a fixed data
 * directory and prints each returned file's name, logging any IOException.
 */
package alvevio;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

public class mainDelete {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(mainDelete.class);
    public static void main(String[] args) {     
        ListarArquivos listar = new ListarArquivos();
        File[] listRetorno = null;
        // The AtomicInteger lets the called method update a count that the caller keeps.
        AtomicInteger contador = new AtomicInteger(0);
        try {
            File[] listFiles = listar.RetornaListaFilesTerminaLivres("C:/Sietex/data/",".sql",contador);
            // A null or empty result prints nothing.
            if (listFiles != null && listFiles.length > 0) {
                for (File f : listFiles) {
                    System.out.println(f.getName());
                }              
            }
        } catch (IOException e) {
            logger.error("Erro durante a operação: ", e);                
        }        
    }
}
