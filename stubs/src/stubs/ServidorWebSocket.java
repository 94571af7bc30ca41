package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the vendor's WebSocket server (monitmen.socket_interno / socket_externo), on
 * Java-WebSocket's WebSocketServer. A client names itself with {"comando":"registrar","codigo":X}
 * (the back end with its contract, a cash-register desktop with "CX..."), {"comando":"desconectar"}
 * drops the name, and a message with "clientIds" is relayed as it came to the connected clients
 * registered under one of those ids. Every message is recorded (mensagens(), stubs.log).
 */
public class ServidorWebSocket extends WebSocketServer {
    private static final ObjectMapper json = new ObjectMapper();
    private static final List<String> mensagens = new ArrayList<>();
    private final CountDownLatch iniciado = new CountDownLatch(1);

    private ServidorWebSocket(int porta) {
        super(new InetSocketAddress(porta));
    }

    public static void iniciar(int porta) throws Exception {
        ServidorWebSocket servidor = new ServidorWebSocket(porta);
        servidor.setDaemon(true);
        servidor.setReuseAddr(true);
        servidor.start();
        if (!servidor.iniciado.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("ServidorWebSocket não iniciou na porta " + porta);
        }
    }

    /** Every message received so far, as it came. */
    public static synchronized List<String> mensagens() {
        return new ArrayList<>(mensagens);
    }

    @Override
    public void onStart() {
        iniciado.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new HashSet<String>());
        Servidores.registrar("ws aberto " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String mensagem) {
        synchronized (ServidorWebSocket.class) {
            mensagens.add(mensagem);
        }
        Servidores.registrar("ws " + conn.getRemoteSocketAddress() + " " + mensagem);
        try {
            JsonNode no = json.readTree(mensagem);
            Set<String> ids = conn.getAttachment();
            String comando = no.path("comando").asText();
            if (comando.equals("registrar")) {
                ids.add(no.path("codigo").asText());
            } else if (comando.equals("desconectar")) {
                ids.remove(no.path("codigo").asText());
            }
            for (JsonNode id : no.path("clientIds")) {
                for (WebSocket destino : getConnections()) {
                    Set<String> idsDestino = destino.getAttachment();
                    if (idsDestino != null && idsDestino.contains(id.asText())) {
                        destino.send(mensagem);
                    }
                }
            }
        } catch (Exception e) {
            Servidores.registrar("ws mensagem não tratada: " + e.getMessage());
        }
    }

    @Override
    public void onClose(WebSocket conn, int codigo, String motivo, boolean remoto) {
        Servidores.registrar("ws fechado " + conn.getRemoteSocketAddress() + " " + codigo);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        Servidores.registrar("ws erro: " + e.getMessage());
    }
}
