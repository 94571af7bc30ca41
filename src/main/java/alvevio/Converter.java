/*
 * Rewrites the file named by the first command-line argument in place, reading it as ISO-8859-1
 * and writing the same text back as UTF-8.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.slf4j.LoggerFactory;

public class Converter implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Converter.class);

    /**
     * @param args the command line arguments
     */

    public static void main(String[] args) throws FileNotFoundException, IOException {
        String arquivo = args[0];
        StringBuffer buffer = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(arquivo), "ISO-8859-1"));
        String line;
        while ((line = in.readLine()) != null) {
            // Each line is rewritten with "\n", so CRLF endings become LF and a last line without
            // a newline gains one.
            buffer.append(line + "\n");
        }
        in.close();
        // Opening the output truncates the same file, so the whole content is read into memory and
        // the input is closed first.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(arquivo), "UTF-8"));
        out.write(buffer.toString());
        out.close();

    }

    @Override
    public void close() {
        logger.info("Recursos liberados em converter.");
    }
}
