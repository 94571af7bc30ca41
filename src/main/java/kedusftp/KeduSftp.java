package kedusftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CryptoUtil;

/**
 * Downloads the files of the Kedu (payment partner) SFTP folder into a local folder. The settings
 * kedu.host, kedu.porta (22), kedu.user, kedu.key (encrypted), kedu.remoto and kedu.local come
 * from alvevio.properties; without them nothing is done. The server's host key must be in
 * kedu.knownhosts (default ~/.ssh/known_hosts). A file is fetched when the local folder
 * has no file of that name and size; remote files are left in place.
 */
public class KeduSftp {
    private static final Logger logger = LoggerFactory.getLogger(KeduSftp.class);
    private static final int TIMEOUT = 30000; // 30 s para conectar e para cada leitura

    public void downloadFiles() throws IOException, JSchException, SftpException {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            prop.load(input);
        }
        String host = prop.getProperty("kedu.host");
        String user = prop.getProperty("kedu.user");
        String key = prop.getProperty("kedu.key");
        String remoto = prop.getProperty("kedu.remoto");
        String local = prop.getProperty("kedu.local");
        if (vazio(host) || vazio(user) || vazio(key) || vazio(remoto) || vazio(local)) {
            logger.info("SFTP Kedu não configurado");
            return;
        }
        int porta = Integer.parseInt(prop.getProperty("kedu.porta", "22").trim());
        Path pastaLocal = Paths.get(local);
        Files.createDirectories(pastaLocal);

        Session session = null;
        ChannelSftp sftp = null;
        int baixados = 0;
        try {
            JSch jsch = new JSch();
            jsch.setKnownHosts(prop.getProperty("kedu.knownhosts",
                    Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts").toString()));
            session = jsch.getSession(user, host, porta);
            session.setPassword(CryptoUtil.decrypt(key));
            // A chave do servidor precisa constar no known_hosts (kedu.knownhosts ou ~/.ssh/known_hosts).
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setDaemonThread(true);
            session.setTimeout(TIMEOUT);
            session.connect(TIMEOUT);
            sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(TIMEOUT);
            sftp.cd(remoto);

            for (ChannelSftp.LsEntry entrada : sftp.ls(".")) {
                if (!entrada.getAttrs().isReg()) {
                    continue;
                }
                String nome = entrada.getFilename();
                Path destino = pastaLocal.resolve(nome);
                if (Files.exists(destino) && Files.size(destino) == entrada.getAttrs().getSize()) {
                    continue;
                }
                // Grava com nome temporário e renomeia no fim, para nunca deixar um arquivo pela metade.
                Path temporario = pastaLocal.resolve(nome + ".part");
                try (OutputStream out = Files.newOutputStream(temporario)) {
                    sftp.get(nome, out);
                }
                Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING);
                logger.info("Arquivo {} baixado do SFTP Kedu", nome);
                baixados++;
            }
        } finally {
            if (sftp != null) {
                sftp.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
            logger.info("{} arquivo(s) baixado(s) do SFTP Kedu", baixados);
        }
    }

    private static boolean vazio(String valor) {
        return valor == null || valor.isBlank();
    }
}
