/*
 * Tests WebSocketClient against the local socket server stub. The first test opens a raw WebSocket
 * as the desk "CX123", waits for the stub to log its registration, then starts the client with
 * monitmen's socket addresses and runs caixaComprovante through SincronizaThread. Both receipt
 * lines must then reach the desk in file order. The second test aims the client at ports with no
 * server and expects no connection and a failing send.
 */
package alvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServidorWebSocket;

class WebSocketClientTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    /** caixaComprovante reaches the desk "CX123" through the socket server (socket_interno is dead). */
    @Test
    void caixaComprovanteChegaAoCaixa() throws Exception {
        Ambiente.executar("DELETE FROM caixa_comprovante");
        BlockingQueue<String> recebidas = new LinkedBlockingQueue<>();
        WebSocket caixa = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8025"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence dados, boolean ultimo) {
                        recebidas.add(dados.toString());
                        // Asks for the next message; without it the listener would get no text
                        // after the first.
                        ws.request(1);
                        return null;
                    }
                }).join();
        String registro = "{\"comando\":\"registrar\",\"codigo\":\"CX123\"}";
        caixa.sendText(registro, true).join();
        // Polls up to 50 × 100 ms = 5 s, so the desk is registered before any receipt is sent.
        for (int i = 0; i < 50 && !ServidorWebSocket.mensagens().contains(registro); i++) {
            Thread.sleep(100);
        }

        // consulta joins columns with "|": socket[0] is socket_interno, socket[1] socket_externo.
        String[] socket = Ambiente.consulta("SELECT socket_interno, socket_externo FROM monitmen").split("\\|");
        WebSocketClient cliente = new WebSocketClient();
        cliente.iniciarWebSocket(Ambiente.CONTRATO, socket[0], socket[1]);
        assertTrue(cliente.isConectado());
        // CaixaComprovante takes the client from the holder, so it must be set before the run
        // below.
        WebSocketClientHolder.setInstance(cliente);

        String arquivo = Ambiente.arquivo("caixaComprovante_ws.sql",
                "3},{2025-03-10},{1},{2025-03-10 08:00:00},{Abertura},{12},{imprimir",
                "3},{2025-03-10},{2},{2025-03-10 08:05:00},{Venda},{12},{imprimir");
        new SincronizaThread().run(arquivo, "caixaComprovante", "", "");

        for (String texto : List.of("Abertura", "Venda")) {
            // poll gives null after 5 s without a message, and the test then fails here.
            JSONObject m = new JSONObject(recebidas.poll(5, TimeUnit.SECONDS));
            assertEquals(texto, m.getString("mensagem"));
            assertEquals("imprimir", m.getString("comando"));
        }
        // The client's own registration must also have reached the stub.
        assertTrue(ServidorWebSocket.mensagens().contains("{\"comando\":\"registrar\",\"codigo\":7}"));
        cliente.fecharWebSocket(Ambiente.CONTRATO);
        assertFalse(cliente.isConectado());
        caixa.abort();
    }

    /** Nothing answers: iniciar returns, the client stays disconnected and a send fails. */
    @Test
    void semServidorNaoConecta() {
        WebSocketClient cliente = new WebSocketClient();
        cliente.iniciarWebSocket(Ambiente.CONTRATO, "127.0.0.1:8026", "ws://127.0.0.1:8027");
        assertFalse(cliente.isConectado());
        assertThrows(IllegalStateException.class, () -> cliente.enviarMensagem("{}"));
    }
}
