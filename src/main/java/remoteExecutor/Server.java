package remoteExecutor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import alvevio.SincronizaThread;

/**
 * Runs this program's commands on request ("MainServer"). Each connection sends one UTF-8 line
 * "comando;caminho;arg1;arg2" (the last fields may be left out; arg2 takes the rest of the line),
 * which runs new SincronizaThread().run(caminho, comando, arg1, arg2); the answer is one line,
 * "OK" or "ERRO <mensagem>", and the connection is closed. It listens on remoto.bind of
 * alvevio.properties (default 127.0.0.1, loopback only). The accept loop and the workers are
 * daemon threads, so one-command runs still end.
 */
public class Server {
    private static final Logger logger = LoggerFactory.getLogger(Server.class);
    private final int porta;

    public Server(int porta) {
        this.porta = porta;
    }

    /** Binds the port (a port already taken throws here) and returns at once. */
    public void start() throws IOException {
        String endereco = enderecoBind();
        ServerSocket serverSocket = new ServerSocket(porta, 50, InetAddress.getByName(endereco));
        Thread aceitar = new Thread(() -> aceitar(serverSocket), "MainServer-" + porta);
        aceitar.setDaemon(true);
        aceitar.start();
        logger.info("MainServer escutando em {}:{}", endereco, porta);
    }

    private void aceitar(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> atender(socket));
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                logger.error("Erro ao aceitar conexão no MainServer: {}", e.getMessage());
            }
        }
    }

    private void atender(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            String linha = in.readLine();
            logger.info("MainServer recebeu: {}", linha);
            String resposta;
            if (linha == null || linha.isBlank()) {
                resposta = "ERRO linha vazia";
            } else {
                String[] campos = linha.split(";", 4);
                try {
                    new SincronizaThread().run(campo(campos, 1), campos[0], campo(campos, 2), campo(campos, 3));
                    resposta = "OK";
                } catch (Exception e) {
                    logger.error("Erro ao executar comando do MainServer: ", e);
                    resposta = "ERRO " + String.valueOf(e.getMessage() != null ? e.getMessage() : e).replace("\n", " ");
                }
            }
            out.write(resposta + "\n");
            out.flush();
        } catch (IOException e) {
            logger.error("Erro na conexão do MainServer: {}", e.getMessage());
        }
    }

    private static String campo(String[] campos, int i) {
        return i < campos.length ? campos[i] : "";
    }

    private static String enderecoBind() {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            prop.load(input);
        } catch (IOException e) {
            logger.warn("alvevio.properties não lido: {}", e.getMessage());
        }
        return prop.getProperty("remoto.bind", "127.0.0.1").trim();
    }
}
