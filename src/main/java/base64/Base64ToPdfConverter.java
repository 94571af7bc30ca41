/*
 * Decodes a Base64 string and writes the bytes to a file, replacing any existing content.
 */
package base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

public class Base64ToPdfConverter {

    public static void convertBase64ToPdf(String base64Pdf, String outputFilePath) throws IOException {
        // Invalid Base64 throws here, before the output file is opened or truncated.
        byte[] pdfBytes = Base64.getDecoder().decode(base64Pdf);
        FileOutputStream fos = new FileOutputStream(new File(outputFilePath));
        try {
            fos.write(pdfBytes);
        } finally {
            fos.close();
        }
    }
}
