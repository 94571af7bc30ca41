/*
 * Reads the dropped file as ISO-8859-1 and runs one "sc start" per trimmed, non-blank line,
 * logging sc's combined output and exit code, then deletes the file. A service that fails to start
 * is logged and the next line is still tried. An interrupt stops the loop but still reaches the
 * deletion.
 */
package util;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the Windows services named in the dropped file, one name a line, with "sc start <nome>"
 * ("sc" through PATH), logging sc's answer and exit code; then deletes the file.
 */
public class WindowsServiceStarter {

    private static final Logger logger = LoggerFactory.getLogger(WindowsServiceStarter.class);

    public void startServicesFromFile(String caminho) throws IOException {
        String linha;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(caminho), ISO_8859_1))) {
            while ((linha = reader.readLine()) != null) {
                String nome = linha.trim();
                if (nome.isEmpty()) {
                    continue;
                }
                try {
                    Process process = new ProcessBuilder("sc", "start", nome).redirectErrorStream(true).start();
                    // All output is read before waitFor, so sc cannot stall on a full pipe. The
                    // bytes are decoded with the platform default charset.
                    String saida = new String(process.getInputStream().readAllBytes());
                    int exitCode = process.waitFor();
                    logger.info("sc start {} (código de saída {}): {}", nome, exitCode, saida.trim());
                } catch (IOException e) {
                    logger.error("Erro ao iniciar o serviço {}", nome, e);
                } catch (InterruptedException e) {
                    logger.error("Início do serviço {} interrompido", nome, e);
                    Thread.currentThread().interrupt();
                    // The remaining names are not started, yet the file is still deleted below.
                    break;
                }
            }
        }
        // This point is only reached when reading the file did not throw. A failed delete is not
        // logged.
        File fileTxt = new File(caminho);
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
