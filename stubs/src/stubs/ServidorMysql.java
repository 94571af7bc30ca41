package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's central MySQL server (alvevio.ConexaoMySQLComputex, hostComputex): a
 * TCP relay on 127.0.0.1:3307 that opens, for each client, a connection to MariaDB and copies the
 * bytes both ways. It changes two things: the server's greeting loses CLIENT_SSL, so that the
 * client stays in plain text, and in each query (COM_QUERY) MySQL's JSON operator
 * {@code column->'$...'}, which MariaDB lacks, becomes {@code JSON_EXTRACT(column, '$...')}.
 */
public class ServidorMysql {
    private static final Pattern SETA = Pattern.compile("(\\w+)->'(\\$[^']*)'");

    static void iniciar(int porta, int portaMariadb) throws IOException {
        ServerSocket servidor = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
        Servidores.daemon(() -> {
            while (true) {
                try {
                    Socket cliente = servidor.accept();
                    Socket mariadb = new Socket(InetAddress.getLoopbackAddress(), portaMariadb);
                    Servidores.daemon(() -> doServidor(mariadb, cliente)).start();
                    Servidores.daemon(() -> doCliente(cliente, mariadb)).start();
                } catch (IOException e) {
                    Servidores.registrar("mysql: " + e.getMessage());
                }
            }
        }).start();
    }

    /** The greeting without CLIENT_SSL (0x0800 of the capability flags), then the rest as it comes. */
    private static void doServidor(Socket mariadb, Socket cliente) {
        try (mariadb; cliente) {
            DataInputStream in = new DataInputStream(mariadb.getInputStream());
            byte[] saudacao = pacote(in);
            int i = 4 + 1;
            while (saudacao[i] != 0) {
                i++;
            }
            saudacao[i + 1 + 4 + 8 + 1 + 1] &= ~0x08;
            OutputStream out = cliente.getOutputStream();
            out.write(saudacao);
            out.flush();
            in.transferTo(out);
        } catch (IOException e) {
            // one side closed: both are closed
        }
    }

    /** Packet by packet; a query (sequence 0, COM_QUERY) goes with "->" rewritten. */
    private static void doCliente(Socket cliente, Socket mariadb) {
        try (cliente; mariadb) {
            DataInputStream in = new DataInputStream(cliente.getInputStream());
            OutputStream out = mariadb.getOutputStream();
            while (true) {
                byte[] p = pacote(in);
                if (p[3] == 0 && p.length > 4 && p[4] == 0x03) {
                    String sql = new String(p, 5, p.length - 5, StandardCharsets.UTF_8);
                    String novo = SETA.matcher(sql).replaceAll("JSON_EXTRACT($1, '$2')");
                    if (!novo.equals(sql)) {
                        Servidores.registrar("mysql -> reescrito: " + novo);
                        byte[] texto = novo.getBytes(StandardCharsets.UTF_8);
                        int tamanho = texto.length + 1;
                        p = new byte[4 + tamanho];
                        p[0] = (byte) tamanho;
                        p[1] = (byte) (tamanho >> 8);
                        p[2] = (byte) (tamanho >> 16);
                        p[4] = 0x03;
                        System.arraycopy(texto, 0, p, 5, texto.length);
                    }
                }
                out.write(p);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed: both are closed
        }
    }

    /** One packet, its 4-byte header (3-byte little-endian length, sequence number) included. */
    private static byte[] pacote(DataInputStream in) throws IOException {
        byte[] cabecalho = new byte[4];
        in.readFully(cabecalho);
        int tamanho = (cabecalho[0] & 0xff) | (cabecalho[1] & 0xff) << 8 | (cabecalho[2] & 0xff) << 16;
        byte[] p = new byte[4 + tamanho];
        System.arraycopy(cabecalho, 0, p, 0, 4);
        in.readFully(p, 4, tamanho);
        return p;
    }
}
