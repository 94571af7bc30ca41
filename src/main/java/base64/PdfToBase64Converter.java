/*
 * Reads the whole file at the given path into memory and returns its bytes as one standard Base64
 * string, with no line breaks.
 */
package base64;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

// The inverse of Base64ToPdfConverter.
public class PdfToBase64Converter {

    public static String convertPdfToBase64(String caminho) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(caminho)));
    }
}
