package libre2pdfs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the vendor's contract script (settings python, default python3, and python.script of
 * alvevio.properties) with "<ano> <modelo> <numero>", in the contracts folder, and waits for it:
 * ContratoDados converts the documents it writes right after.
 */
public class ExecutarComandoPython {

    private static final Logger logger = LoggerFactory.getLogger(ExecutarComandoPython.class);
    private static final long TEMPO_LIMITE = 300; // segundos

    public void ComandoPython(String comando) throws SQLException {
        // "0 null 0" (or null) means ContratoDados loaded no line.
        if (comando == null || comando.equals("0 null 0")) {
            logger.info("Nenhum contrato carregado, script Python não executado: {}", comando);
            return;
        }
        Properties prop = propriedades();
        String script = prop.getProperty("python.script");
        if (script == null || script.isBlank()) {
            logger.info("python.script não configurado em alvevio.properties, script Python não executado.");
            return;
        }
        // modelo may hold spaces: ano is the first word and numero the last.
        int primeiro = comando.indexOf(' '), ultimo = comando.lastIndexOf(' ');
        File pasta = LibrePdf.pastaContratos();
        pasta.mkdirs();
        ProcessBuilder pb = new ProcessBuilder(prop.getProperty("python", "python3"), new File(script).getAbsolutePath(),
                comando.substring(0, primeiro), comando.substring(primeiro + 1, ultimo), comando.substring(ultimo + 1))
                .directory(pasta);
        try {
            executar(pb, TEMPO_LIMITE, "python");
        } catch (IOException e) {
            logger.error("Erro ao executar o script Python {}", script, e);
        } catch (InterruptedException e) {
            logger.error("Script Python interrompido", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts pb, logs each line it prints (output and error), and waits up to segundos for it to
     * end; past that it is killed. Gives true when it ended with exit code 0.
     */
    static boolean executar(ProcessBuilder pb, long segundos, String rotulo) throws IOException, InterruptedException {
        logger.info("Executando: {}", String.join(" ", pb.command()));
        Process process = pb.redirectErrorStream(true).start();
        Thread leitor = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.info("[{}] {}", rotulo, line);
                }
            } catch (IOException e) {
                logger.error("Erro ao ler a saída de {}", rotulo, e);
            }
        });
        leitor.setDaemon(true);
        leitor.start();
        if (!process.waitFor(segundos, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            logger.error("{} não terminou em {} s e foi encerrado.", rotulo, segundos);
            return false;
        }
        leitor.join(2000);
        logger.info("{} finalizado com o código de saída: {}", rotulo, process.exitValue());
        return process.exitValue() == 0;
    }

    static Properties propriedades() {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            prop.load(input);
        } catch (IOException e) {
            logger.warn("alvevio.properties não lido: {}", e.getMessage());
        }
        return prop;
    }
}
