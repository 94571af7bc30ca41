package kedusftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import alvevio.Ambiente;

import com.jcraft.jsch.JSchException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServidorSftp;
import util.CryptoUtil;

class KeduSftpTest {
    private static final Path LOCAL = Ambiente.DATA.resolve("kedu");
    private static final Path KNOWN_HOSTS = Paths.get("kedu_known_hosts").toAbsolutePath();

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
        Path props = Paths.get("alvevio.properties");
        String texto = Files.readString(props, StandardCharsets.ISO_8859_1);
        if (!texto.matches("(?s).*(^|\\n)kedu\\.host=.*")) {
            // A senha do stand-in criptografada como o comando crypto faz.
            Path senha = Files.createTempFile("kedu", ".properties");
            Files.writeString(senha, "key=" + ServidorSftp.SENHA + "\n");
            CryptoUtil.gerar(senha.toString());
            String key = Files.readString(senha).trim().substring("key=".length());
            Files.delete(senha);
            Files.writeString(props, texto + "\nkedu.host=127.0.0.1\nkedu.porta=2222\nkedu.user=" + ServidorSftp.USUARIO
                    + "\nkedu.key=" + key + "\nkedu.remoto=/\nkedu.local=" + LOCAL + "\nkedu.knownhosts=" + KNOWN_HOSTS + "\n", StandardCharsets.ISO_8859_1);
        }
    }

    private static void limpar(Path pasta) throws Exception {
        Files.createDirectories(pasta);
        try (var arquivos = Files.list(pasta)) {
            for (Path p : arquivos.toList()) {
                Files.delete(p);
            }
        }
    }

    @Test
    void baixaSoArquivosNovosOuAlterados() throws Exception {
        limpar(ServidorSftp.PASTA);
        limpar(LOCAL);
        Files.writeString(ServidorSftp.PASTA.resolve("kedu_1.ret"), "um");
        Files.writeString(ServidorSftp.PASTA.resolve("kedu_2.ret"), "dois");

        // A chave do servidor fora do known_hosts: recusa a conexão e não baixa nada.
        Files.writeString(KNOWN_HOSTS, "");
        assertThrows(JSchException.class, () -> new KeduSftp().downloadFiles());
        assertEquals(List.of(), Files.list(LOCAL).toList());
        KeyPair chave = new SimpleGeneratorHostKeyProvider(Paths.get("stubs-sftp-hostkey.ser")).loadKeys(null).iterator().next();
        Files.writeString(KNOWN_HOSTS, "[127.0.0.1]:2222 " + PublicKeyEntry.toString(chave.getPublic()) + "\n");

        new KeduSftp().downloadFiles();
        assertEquals("um", Files.readString(LOCAL.resolve("kedu_1.ret")));
        assertEquals("dois", Files.readString(LOCAL.resolve("kedu_2.ret")));

        // Mesmo nome e tamanho: não baixa de novo (a cópia local alterada fica como está).
        Files.writeString(LOCAL.resolve("kedu_1.ret"), "UM");
        new KeduSftp().downloadFiles();
        assertEquals("UM", Files.readString(LOCAL.resolve("kedu_1.ret")));

        // Arquivo remoto alterado (outro tamanho): baixa de novo, sem deixar temporários.
        Files.writeString(ServidorSftp.PASTA.resolve("kedu_2.ret"), "dois alterado");
        new KeduSftp().downloadFiles();
        assertEquals("dois alterado", Files.readString(LOCAL.resolve("kedu_2.ret")));
        assertEquals("UM", Files.readString(LOCAL.resolve("kedu_1.ret")));
        try (var arquivos = Files.list(LOCAL)) {
            assertEquals(List.of("kedu_1.ret", "kedu_2.ret"), arquivos.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }
}
