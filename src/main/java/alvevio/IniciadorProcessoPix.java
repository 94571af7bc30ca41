/*
 * Starts pix.jar as a separate background process through the Windows command interpreter; the >>
 * pixws.log tokens are passed to cmd as arguments, not interpreted by Java, and launch failures
 * are only logged.
 */
package alvevio;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class IniciadorProcessoPix {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(IniciadorProcessoPix.class);

    public static void startPixJar() {
        try {
            logger.info("Iniciando Pix.jar");

            ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c", "start", "/B", "java", "-jar", "pix.jar", ">>", "pixws.log");
            processBuilder.redirectErrorStream(true);  // Redireciona o erro padrão para a saída padrão

            // start returns without waiting, and the Process handle is dropped.
            processBuilder.start();
            logger.info("Pix.jar iniciado com sucesso.");
        } catch (IOException e) {
            logger.error("Erro ao iniciar Pix.jar: ", e);
        }
    }

    public static void startPixJarOld() {
        try {
            logger.info("Iniciando Pix.jar");
            // The single command string is split on whitespace into the same tokens as the list
            // above.
            Runtime.getRuntime().exec("cmd /c start /B java -jar pix.jar >> pixws.log");
            logger.info("Finalizando Pix.jar");
        } catch (IOException e) {
            logger.error("Erro ao iniciar Pix.jar: ", e);
        }
    }

}
