/*
 * Constructing it with a JTextArea always throws UnsupportedOperationException, so no instance can
 * be created.
 */
package alvevio;

import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomOutputStream {

    private static final Logger logger = LoggerFactory.getLogger(CustomOutputStream.class);
    
    CustomOutputStream(JTextArea textArea) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
