package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the HTTP servers that cannot be had here: the school's PHP web system (served
 * under /<pasta>/) and the vendor's fixed hosts, which stubs/hosts points at this machine. It
 * listens on http port 80 and https port 443 (a self-signed certificate in the key store named by
 * javax.net.ssl.trustStore, made with keytool when missing), treats "//" as "/", and records every
 * request so that runs and tests can read what arrived (also appended to stubs.log). The answers
 * are in RotasHttp.
 */
public class ServidorHttp {

    /** One request as it arrived; https tells which of the two servers took it. */
    public record Requisicao(String metodo, String host, String caminho, String query, String corpo, boolean https) {
    }

    /** An answer: status, content type and body. */
    public record Resposta(int status, String tipo, byte[] corpo) {
        public static Resposta texto(int status, String texto) {
            return new Resposta(status, "text/plain; charset=UTF-8", texto.getBytes(StandardCharsets.UTF_8));
        }

        public static Resposta json(String json) {
            return new Resposta(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers one request; the path has "//" collapsed. */
    public interface Rota {
        Resposta responder(Requisicao r) throws IOException;
    }

    private static final List<Requisicao> requisicoes = new ArrayList<>();
    // Routes by the end of the path (the part after /<pasta>/ or the host's own path).
    private static final Map<String, Rota> rotas = new LinkedHashMap<>();

    static {
        rotas.put("/webhook/analytics/", r -> Resposta.texto(200, "ok"));
        RotasHttp.registrar();
    }

    /** Registers the answer for the paths that contain fimDoCaminho (first registered wins). */
    public static synchronized void rota(String fimDoCaminho, Rota rota) {
        rotas.put(fimDoCaminho, rota);
    }

    public static synchronized List<Requisicao> requisicoes() {
        return new ArrayList<>(requisicoes);
    }

    public static synchronized void limpar() {
        requisicoes.clear();
    }

    public static void iniciar(int porta, int portaHttps) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(porta), 50);
        http.createContext("/", ServidorHttp::tratar);
        http.setExecutor(Executors.newCachedThreadPool(Servidores::daemon));
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(portaHttps), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(contextoSsl()));
        https.createContext("/", ServidorHttp::tratar);
        https.setExecutor(Executors.newCachedThreadPool(Servidores::daemon));
        https.start();
    }

    private static SSLContext contextoSsl() throws Exception {
        String arquivo = System.getProperty("javax.net.ssl.trustStore", "stubs.jks");
        char[] senha = System.getProperty("javax.net.ssl.trustStorePassword", "stubs123").toCharArray();
        if (!new File(arquivo).exists()) {
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=stubs", "-ext",
                    "SAN=dns:localhost,dns:vendor.example,dns:urls.example,dns:www.webhook-analytics.example,"
                            + "dns:updates.example,dns:viacep.com.br,dns:fcm.googleapis.com,"
                            + "dns:oauth2.googleapis.com,ip:127.0.0.1",
                    "-keystore", arquivo, "-storepass", new String(senha), "-keypass", new String(senha))
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool falhou");
            }
        }
        KeyStore ks = KeyStore.getInstance(new File(arquivo), senha);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void tratar(HttpExchange ex) throws IOException {
        try (ex) {
            String corpo;
            try (InputStream in = ex.getRequestBody()) {
                corpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String caminho = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            Requisicao r = new Requisicao(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Host"), caminho,
                    ex.getRequestURI().getRawQuery(), corpo, ex instanceof HttpsExchange);
            synchronized (ServidorHttp.class) {
                requisicoes.add(r);
            }
            Servidores.registrar("http " + r);
            Rota escolhida = RotasHttp::livre;
            synchronized (ServidorHttp.class) {
                for (Map.Entry<String, Rota> rota : rotas.entrySet()) {
                    if (caminho.contains(rota.getKey())) {
                        escolhida = rota.getValue();
                        break;
                    }
                }
            }
            Resposta resposta = escolhida.responder(r);
            ex.getResponseHeaders().set("Content-Type", resposta.tipo());
            ex.sendResponseHeaders(resposta.status(), resposta.corpo().length == 0 ? -1 : resposta.corpo().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resposta.corpo());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
