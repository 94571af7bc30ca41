/*
 * Launches a jar as a separate java process and copies its stdout to info logs and its stderr to
 * error logs on two background threads. It can optionally wait for the process to exit. Afterwards
 * it deletes the given file in a finally block, so the file is removed whether the launch
 * succeeded, failed or was interrupted. When not waiting, the file may be removed while the child
 * process is still running.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarRunner {

    private static final Logger logger = LoggerFactory.getLogger(JarRunner.class);

    public void executeJar(String jarName, boolean waitForCompletion, String arquivo) {
        try {
            // "java" is resolved from the PATH, and jarName is resolved against the working
            // directory.
            ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar", jarName);
            Process process = processBuilder.start();  // Inicia o processo imediatamente

            logger.info("Processo {} iniciado.", jarName);

            // Redirecionando a saída e o erro do processo para log em tempo real
            new Thread(() -> {
                // Draining both streams keeps the child from blocking on a full pipe. Each thread
                // ends when the child closes its stream.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logger.info("[Saída do JAR] " + line);
                    }
                } catch (IOException e) {
                    logger.error("Erro ao ler a saída do processo {}", jarName, e);
                }
            }).start();

            new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logger.error("[Erro do JAR] " + line);
                    }
                } catch (IOException e) {
                    logger.error("Erro ao ler a saída de erro do processo {}", jarName, e);
                }
            }).start();

            // Espera o processo terminar ou não, conforme o parâmetro
            if (waitForCompletion) {
                // Blocks the caller until the child exits; an interrupt here lands in the catch
                // below.
                int exitCode = process.waitFor();
                logger.info("Processo {} finalizado com o código de saída: {}", jarName, exitCode);
            } else {
                logger.info("Processo {} iniciado sem aguardar término.", jarName);
            }

        } catch (IOException e) {
            logger.error("Erro ao executar o processo {}", jarName, e);
        } catch (InterruptedException e) {
            logger.error("O processo {} foi interrompido", jarName, e);
            Thread.currentThread().interrupt();
        } finally {
            // Deletando o arquivo recebido após a execução do programa
            File fileTxt = new File(arquivo);
            // delete returns false, with nothing logged, when the file is missing. A null arquivo
            // makes new File throw NullPointerException from this finally block.
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
        }
    }
}
