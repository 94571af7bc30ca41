package remoteExecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import alvevio.Ambiente;

class ServerTest {
    private static int porta;

    /** Started as Main starts it: port 50000 + computex.numero_contrato. */
    @BeforeAll
    static void iniciar() throws Exception {
        Ambiente.preparar();
        porta = 50000 + Integer.parseInt(Ambiente.consulta("SELECT numero_contrato FROM computex"));
        try {
            new Server(porta).start();
        } catch (BindException e) {
            // already started in this JVM (a test through Main)
        }
    }

    private static String pedir(String linha) throws Exception {
        try (Socket s = new Socket("127.0.0.1", porta);
             PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out.println(linha);
            return in.readLine();
        }
    }

    @Test
    void executaQueryAlteraALinha() throws Exception {
        assertEquals("OK", pedir("executaQuery;UPDATE monitmen SET ano_corrente=2031 WHERE recnum=1"));
        assertEquals("2031", Ambiente.consulta("SELECT ano_corrente FROM monitmen WHERE recnum=1"));
        Ambiente.executar("UPDATE monitmen SET ano_corrente=2025 WHERE recnum=1");
    }

    /** An unknown command answers and the server takes the next request. */
    @Test
    void comandoDesconhecidoNaoDerrubaOServidor() throws Exception {
        assertEquals("OK", pedir("naoExiste"));
        assertEquals("OK", pedir("executaQuery;UPDATE monitmen SET ano_corrente=2025 WHERE recnum=1"));
    }
}
