package alvevio;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * The one client to the vendor's WebSocket server, reached at monitmen.socket_interno (the
 * school's LAN) or else socket_externo and identified by the contract number. Built on the JDK
 * java.net.http.WebSocket, whose threads are daemon threads, so one-command runs still end.
 */
public class WebSocketClient {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(WebSocketClient.class);
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private volatile WebSocket webSocket;
    private volatile boolean conectado;

    public boolean isConectado() {
        return conectado;
    }

    /**
     * Connects to socketInterno, else to socketExterno ("ws://" is added when there is no scheme),
     * and registers the contract. Does nothing while connected; a failed connect leaves
     * isConectado false.
     */
    public void iniciarWebSocket(int numeroContrato, String socketInterno, String socketExterno) {
        if (conectado) {
            return;
        }
        abortar();
        for (String endereco : new String[] {socketInterno, socketExterno}) {
            if (endereco == null || endereco.isBlank()) {
                continue;
            }
            String url = endereco.contains("://") ? endereco.trim() : "ws://" + endereco.trim();
            try {
                logger.info("Conectando WebSocket em {}", url);
                webSocket = httpClient.newWebSocketBuilder().connectTimeout(TIMEOUT)
                        .buildAsync(URI.create(url), new Ouvinte()).join();
                conectado = true;
                enviarMensagem("{\"comando\":\"registrar\",\"codigo\":" + numeroContrato + "}");
                logger.info("WebSocket conectado em {} (contrato {})", url, numeroContrato);
                return;
            } catch (Exception e) {
                conectado = false;
                abortar();
                logger.warn("Falha ao conectar WebSocket em {}: {}", url, e.getMessage());
            }
        }
        logger.error("WebSocket não conectado: nenhum endereço respondeu");
    }

    /** Drops the current socket, if any, without a closing handshake. */
    private void abortar() {
        if (webSocket != null) {
            webSocket.abort();
            webSocket = null;
        }
    }

    /** Tells the server that this contract leaves and closes with code 1000. */
    public synchronized void fecharWebSocket(int numeroContrato) {
        if (!conectado) {
            logger.info("WebSocket não conectado; nada a fechar");
            return;
        }
        try {
            enviarMensagem("{\"comando\":\"desconectar\",\"codigo\":" + numeroContrato + "}");
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "encerrando").orTimeout(5, TimeUnit.SECONDS).join();
            logger.info("WebSocket fechado (contrato {})", numeroContrato);
        } finally {
            conectado = false;
        }
    }

    /** Sends one text frame; throws IllegalStateException when not connected. */
    public synchronized void enviarMensagem(String json) {
        WebSocket ws = webSocket;
        if (!conectado || ws == null) {
            throw new IllegalStateException("WebSocket não conectado");
        }
        ws.sendText(json, true).join();
        logger.info("Mensagem enviada pelo WebSocket: {}", json);
    }

    /** Logs what the server sends and notes when the connection ends. */
    private class Ouvinte implements WebSocket.Listener {
        private final StringBuilder texto = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence dados, boolean ultimo) {
            texto.append(dados);
            if (ultimo) {
                logger.info("Mensagem recebida pelo WebSocket: {}", texto);
                texto.setLength(0);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int codigo, String motivo) {
            logger.info("WebSocket encerrado pelo servidor: {} {}", codigo, motivo);
            if (ws == webSocket) {
                conectado = false;
            }
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable erro) {
            logger.error("Erro no WebSocket: {}", erro.getMessage());
            if (ws == webSocket) {
                conectado = false;
            }
        }
    }
}
