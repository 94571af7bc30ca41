import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunTime {
    private static final Logger logger = LoggerFactory.getLogger(RunTime.class);

    public static void main(String[] args) {
        try {
            // Comando para iniciar o JAR no Windows
            ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c", "start", "/B",
                    "C:\\Sietex\\Programs\\jvm.jar");
            /*
             * O comando cmd é usado para executar comandos no prompt de comando do Windows.
             * O parâmetro /c instrui o cmd a executar o comando e então fechar a janela do
             * prompt de comando.
             * /B executa o comando em segundo plano, sem abrir uma nova janela de comando
             * visível.
             * Por fim, especificamos o caminho para o arquivo jvm.jar que será executado.
             * A saída padrão (stdout) e a saída de erro são redirecionadas para o mesmo
             * arquivo de log.
             */
            File logFile = new File("jvm.log");
            processBuilder.redirectOutput(logFile);
            processBuilder.redirectError(logFile);

            // Executar o comando
            Process process = processBuilder.start();

            // Obter o PID do processo em execução
            long pid = process.pid();
            logger.info("Processo iniciado com PID: " + pid);

        } catch (IOException e) {
            logger.error("Erro durante a operação: ", e);
        }
    }

}
