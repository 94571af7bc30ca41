package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for Kedu's SFTP server (kedusftp.KeduSftp): Apache MINA sshd with its SFTP subsystem
 * on 127.0.0.1:2222, password login for one user (USUARIO / SENHA), serving the folder
 * ../Data/kedu-remoto (beside the working directory Programs) as "/". The host key is kept in
 * stubs-sftp-hostkey.ser in the working directory.
 */
public class ServidorSftp {
    public static final String USUARIO = "kedu";
    public static final String SENHA = "kedu123";
    public static final Path PASTA = Paths.get("../Data/kedu-remoto").toAbsolutePath().normalize();

    static void iniciar(int porta) throws IOException {
        Files.createDirectories(PASTA);
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(porta);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("stubs-sftp-hostkey.ser")));
        sshd.setPasswordAuthenticator((usuario, senha, sessao) -> {
            Servidores.registrar("sftp login " + usuario);
            return USUARIO.equals(usuario) && SENHA.equals(senha);
        });
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(PASTA));
        sshd.start();
    }
}
