/*
 * Requests one PDF per line of a semicolon-separated file from a local HTTP controller and opens
 * each returned file on the desktop. boletimFicha first loads port and folder from
 * alvevio.properties, waits while "bolaluno.wait" exists, then builds a URL for each line and
 * treats the response as a local path. The input file is deleted once all lines are read.
 */
package alvevio;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.LoggerFactory;

import util.HttpUtil;

public class BoletimFicha {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(BoletimFicha.class);

    /**
     * Static, so every instance shares the values last set by loadParams.
     */
    private static String porta;
    private static String db;
    private static String pasta;

    int usuario;
    String etapa;
    String modelo;
    String post;
    String filepath;

    public void boletimFicha(String FILENAME) throws IOException {

        // Reloads the properties on each call, so edits to the file take effect on the next run.
        loadParams();
        int atualizados = 0;
        int novos = 0;
        String linha;

        String campos[] = null;

        // Waits while the lock file exists
        File fWait = new File("bolaluno.wait");
        // Polls once a second; an interrupt is logged and polling goes on, so only removing the
        // file ends the wait.
        while (fWait.exists()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("Erro durante a operação: ", e);
            }
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            while ((linha = reader.readLine()) != null) {
                // Each line needs at least three fields; a short line or a non-integer usuario
                // throws out of the method before the file is deleted.
                campos = linha.split(";", -1);
                this.usuario = Integer.parseInt(campos[0]);
                this.etapa = campos[1];
                this.modelo = campos[2];

                // modelo is appended directly after "newPdf": modelo "X", usuario 5 and etapa "B"
                // give "...action=newPdfX&usuario=5&etapa=B".
                this.post = "http://127.0.0.1:" + porta + "/" + pasta 
                    + "/create_boletimpdfclasseController.php?action=newPdf"
                    + this.modelo + "&usuario=" + usuario + "&etapa=" + etapa;

                try {
                    logger.info("Acessando:" + post);
                    // The returned content is used as a local file path.
                    this.filepath = HttpUtil.executePostAndGetContent("boletimFicha", post);
                    if (Desktop.isDesktopSupported()) {
                        try {
                            System.out.println("Abrindo o Arquivo:" + this.filepath);
                            // Waits two seconds before checking that the file exists.
                            Thread.sleep(2000);
                            File file = new File(this.filepath);
                            if (file.exists()) {
                                Desktop.getDesktop().open(file);
                            } else {
                                System.err.println("Arquivo não encontrato.");
                            }
                        } catch (IOException e) {
                            logger.error("Erro ao abrir o arquivo: ", e);
                        }
                    }
                } catch (Exception ex) {
                    // Any error for one line is logged and the next line is processed.
                    logger.error("Erro: ", ex);
                }
            }
        }

        File fileTxt = new File(FILENAME);
        // Deleted even when requests failed, since per-line errors are caught above.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * If alvevio.properties cannot be read, the static fields keep their previous values (null on
     * the first load) and URLs are built with them.
     */
    public static void loadParams() {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream("alvevio.properties");
            prop.load(input);

            db = prop.getProperty("db");
            porta = prop.getProperty("porta");
            pasta = prop.getProperty("pasta");
            System.out.println("Acessando na porta:" + porta);
        } catch (IOException e) {
            logger.error("Erro ao ler alvevio.properties: ", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
