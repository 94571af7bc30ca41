/*
 * Command-line tool that turns each line of a text file into a 300x300 PNG QR code. Each file is
 * named after its line and written relative to the working directory.
 */
package qrcode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRCodeTxt {

    private static final Logger logger = LoggerFactory.getLogger(QRCodeTxt.class);

    public static void main(String[] args) throws IOException {
        String FILENAME = "";
        String[] campos = null;

        // Verificar se há pelo menos 1 parâmetro
        if (args.length > 0) {
            // Without an argument, FILENAME stays empty and opening it below throws, so main ends
            // with that exception.
            FILENAME = args[0];
            System.out.println("Caminho:" + args[0]);
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                StandardCharsets.ISO_8859_1))) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                // salvar em png
                int size = 300;
                // The file name is the raw line, so a line such as "A1" produces "A1.png" holding
                // "A1".
                String nomeArquivo = linha + ".png";

                System.out.println(nomeArquivo);
                try (FileOutputStream f = new FileOutputStream(nomeArquivo)) {
                    ByteArrayOutputStream out
                            = QRCode.from(linha)
                            .to(ImageType.PNG).withSize(size, size).stream();
                    f.write(out.toByteArray());
                } catch (FileNotFoundException ex) {
                    // A failed write is logged and the next line is processed.
                    logger.error("Erro: ", ex);
                } catch (IOException ex) {
                    logger.error("Erro: ", ex);
                }
            }
            // Goes to standard error, unlike the file names, which are printed to standard output.
            System.err.println("Fim");
        }
    }
}
