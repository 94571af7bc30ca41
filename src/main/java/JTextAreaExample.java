import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JTextAreaExample extends JFrame {

    /**
     * Logger para registrar informações do programa.
     */

    private static final Logger logger = LoggerFactory.getLogger(JTextAreaExample.class);

    public JTextAreaExample() {

        JTextArea textArea = new JTextArea(40, 50);

        JPanel panel = new JPanel();

        // Cria um JScrollPane envolvendo o painel
        JScrollPane jsp = new JScrollPane(panel);

        add(jsp);
        setVisible(true);
        panel.add(textArea);

        textArea.setLineWrap(true);
        setTitle("JTextAreaExample Example");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();

        // Define algumas linhas de texto
        textArea.setText("This is a string of text.\n");

        // Adiciona múltiplas linhas ao JTextArea
        for (int i = 0; i < 110; i++) {
            textArea.append("Another line of text: " + i + "\n");
        }

        // Obtém o conteúdo do JTextArea
        textArea.getText();
    }

    public static void main(String[] args) {
        JFrame.setDefaultLookAndFeelDecorated(true);
        // Cria e exibe o frame
        JFrame frame = new JTextAreaExample();
        frame.setVisible(true);
    }
}
