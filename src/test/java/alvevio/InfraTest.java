/*
 * Tests the small pieces the sync jobs rest on, each driven through the program's own calls. The
 * crypto case starts the packaged jar as a child process and then checks the properties file it
 * rewrote, using CryptoUtil. The other cases call SincronizaThread.run on input files from
 * Ambiente.arquivo. They then check whether the input file was kept, what the database holds, or
 * what the HTTP stub recorded. Ambiente.preparar runs once before all of them. Cases that change
 * shared state (the Hikari pool, ContextoGlobal, computex.data_limite) reset it in a finally
 * block, so later tests do not inherit the change.
 */
package alvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServidorHttp;
import util.CryptoUtil;
import util.SenhaGestor;

/** The small classes that the jobs rest on, through the program's own calls. */
class InfraTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    void cryptoCriptografaAKeyUmaVezSo() throws Exception {
        Path props = Ambiente.DATA.resolve("crypto.properties");
        Files.writeString(props, "host=127.0.0.1\nkey=segredo\ndb=escola\n");
        // The jar is looked for one folder above the working directory, and inheritIO sends its
        // output to the test console. Only exit within 60 seconds is checked, not the exit code.
        Process p = new ProcessBuilder("java", "-jar", "../alvevio.jar", "crypto", props.toString()).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // Index 1 is the key line because the file was written as host, key, db; substring(4)
        // drops "key=" so only the stored value remains.
        String key = Files.readAllLines(props).get(1).substring(4);
        assertEquals("segredo", CryptoUtil.decrypt(key));
        // The host line must come back unchanged, so the command rewrites the key line in place.
        assertTrue(Files.readString(props).startsWith("host=127.0.0.1\n"));
        // A second run on a key that is already encrypted must leave the key line exactly as it
        // was; that is what "only once" in the test name means.
        CryptoUtil.gerar(props.toString());
        assertEquals("key=" + key, Files.readAllLines(props).get(1));
        // A value that was never encrypted must be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CryptoUtil.decrypt("segredo"));
    }

    @Test
    void conexaoPropertiesConectaComAKeyCriptografada() throws Exception {
        // Only a non-null connection is checked; no query is run on it, and try-with-resources
        // closes it even if the assertion fails.
        try (Connection c = ConexaoProperties.getConnection()) {
            assertNotNull(c);
        }
    }

    @Test
    void semConexaoOArquivoFica() throws Exception {
        // With the pool closed, each job below runs without a database connection. The finally
        // block calls loadParams whatever happens, so later tests do not get the closed pool.
        ConexaoPropertiesHikari.closeConnection();
        try {
            for (String palavra : new String[] {"acessos", "acessosDelete", "abcdedis", "chamadad", "chamadadDelete", "esacesso"}) {
                // Each word gets its own file holding one line of two fields, split by the "},{"
                // delimiter.
                String arquivo = Ambiente.arquivo(palavra + "_semconexao.sql", "1},{2");
                try {
                    new SincronizaThread().run(arquivo, palavra, "", "");
                } catch (NullPointerException e) {
                    // run catches it for the other words, not for chamadad and chamadadDelete
                }
                // deleteIfExists returns true only if the file was still there, so one call both
                // checks that the failed job kept its input and cleans it up. The word is the
                // failure message.
                assertTrue(Files.deleteIfExists(Path.of(arquivo)), palavra);
            }
        } finally {
            ConexaoPropertiesHikari.loadParams();
        }
    }

    @Test
    void regpagDeleteSemAsPastasDoServicoMantemOArquivo() throws Exception {
        // from the command line the folders of monitmen are not read
        ContextoGlobal.setgMonitmen_pasta_leitura(null);
        String arquivo = Ambiente.arquivo("regpag_sempastas.sql", "COB0001");
        try {
            // contextoServico in finally sets the service context again even if run throws, since
            // other tests read ContextoGlobal.
            new SincronizaThread().run(arquivo, "regpagDelete", "", "");
        } finally {
            Ambiente.contextoServico();
        }
        assertTrue(Files.deleteIfExists(Path.of(arquivo)));
    }

    @Test
    void dataLimiteAusenteOuVencidaEhRecusada() throws Exception {
        // The first call expects a failure before any date is written. The test therefore relies
        // on data_limite starting as NULL, the same value the finally block writes back.
        assertThrows(IllegalStateException.class, SenhaGestor::verificarLimite);
        try {
            Ambiente.executar("UPDATE computex SET data_limite = '2020-01-31'");
            // A past date must fail too, and the message must contain the stored date.
            Exception e = assertThrows(IllegalStateException.class, SenhaGestor::verificarLimite);
            assertTrue(e.getMessage().contains("2020-01-31"));
        } finally {
            Ambiente.executar("UPDATE computex SET data_limite = NULL");
        }
    }

    @Test
    void loteQueFalhaEhInformadoAoWebhookEMantemOArquivo() throws Exception {
        Ambiente.executar("TRUNCATE alunos2");
        ServidorHttp.limpar();
        // The 300-character third field is what makes the batch fail; the webhook body is then
        // expected to name the educacao_fisica column.
        String longo = "x".repeat(300);
        String arquivo = Ambiente.arquivo("alunos2_webhook.sql",
                "101},{11},{" + longo + "},{p},{n1},{n2},{n3},{2024-03-15},{1},{1},{c},{1},{a},{b},{1},{t},{t");
        new SincronizaThread().run(arquivo, "alunos2", "", "");
        // Only the first request to a path ending in /webhook.php is read. If there was none, the
        // empty string fails the assertion and is shown as the message.
        String corpo = ServidorHttp.requisicoes().stream().filter(r -> r.caminho().endsWith("/webhook.php"))
                .map(ServidorHttp.Requisicao::corpo).findFirst().orElse("");
        assertTrue(corpo.contains("\"tabela\":\"alunos2\"") && corpo.contains("educacao_fisica"), corpo);
        // A count of 0 shows that no part of the batch was stored.
        assertEquals("0", Ambiente.consulta("SELECT COUNT(*) FROM alunos2"));
        // the rows were not stored, so the file stays to be loaded again
        assertTrue(Files.deleteIfExists(Path.of(arquivo)));
    }

    @Test
    void loteDeAtestadosQueFalhaAvisaOControladorDasLinhasGravadas() throws Exception {
        Ambiente.executar("TRUNCATE atestado");
        ServidorHttp.limpar();
        // 2024-02-30 is refused by the database; the driver still writes the other line
        String arquivo = Ambiente.arquivo("atestado_lote.sql", "1},{31},{2024-03-15},{2024-03-18},{i},{2024-03-15},{1},{o},{0",
                "2},{32},{2024-03-15},{2024-02-30},{i},{2024-03-15},{1},{o},{0");
        new SincronizaThread().run(arquivo, "atestado", "", "");
        // Clears the current thread's interrupt flag in case the job left it set, so later
        // blocking calls in this thread are not cut short.
        Thread.interrupted();
        // Only the line with the valid date, matricula 31, reached the table.
        assertEquals("31", Ambiente.consulta("SELECT matricula FROM atestado"));
        // The regex reduces each updateAtestado query to its matricula=N part. Exactly one call,
        // for 31, is expected, so the controller hears only about the stored line.
        assertEquals(List.of("matricula=31"), ServidorHttp.requisicoes().stream().map(ServidorHttp.Requisicao::query)
                .filter(q -> q != null && q.contains("action=updateAtestado")).map(q -> q.replaceAll(".*(matricula=\\d+).*", "$1")).toList());
        assertTrue(Files.deleteIfExists(Path.of(arquivo)));
    }
}
