package stubs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * Starts every stand-in of stubs/ in one JVM: the HTTP server (school PHP system, vendor hosts,
 * CEP and FCM) and the WebSocket, SFTP and MySQL servers. Tests call iniciar(); a run starts the main (see README) and leaves it running.
 * Each stand-in logs what it receives to stubs.log in the working directory.
 */
public class Servidores {
    private static boolean iniciados;

    public static void main(String[] args) throws Exception {
        iniciar();
        System.out.println("Stand-ins em execução (Ctrl+C encerra)");
        Thread.currentThread().join();
    }

    public static synchronized void iniciar() throws Exception {
        if (iniciados) {
            return;
        }
        ServidorHttp.iniciar(80, 443);
        ServidorWebSocket.iniciar(8025);
        ServidorFcm.iniciar();
        ServidorSftp.iniciar(2222);
        ServidorMysql.iniciar(3307, 3306);
        iniciados = true;
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }

    static synchronized void registrar(String linha) {
        try (PrintWriter out = new PrintWriter(new FileWriter("stubs.log", true))) {
            out.println(LocalDateTime.now() + " " + linha);
        } catch (IOException e) {
            System.err.println("stubs.log: " + e.getMessage());
        }
    }
}
