/*
 * Opens a fixed PDF path with the system's default application when the AWT desktop API is
 * available, printing the path first and logging any IOException from the open call.
 */
package alvevio;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class DesktopFile {
    
    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DesktopFile.class);

     public static void main(String[] args){
        if (Desktop.isDesktopSupported()) {
            File myFile = new File("C:\\AppEscolar\\Diario_00020032.pdf");

            System.out.println(myFile);

            try {
                Desktop.getDesktop().open(myFile);
            } catch (IOException ex) {
                logger.error("Erro: ", ex);
            }
        }
    }

}
