/*
 * Starts the packaged jar as a separate process and checks what it leaves behind: rows in the
 * database, files in the SQL folder, output files, and requests recorded by the HTTP stub. It is
 * run in service mode with no arguments and in command mode with arguments. iniciar merges stdout
 * and stderr into one log file, and the assertions use that log as their failure message. The
 * service test polls until its conditions hold or 90 seconds pass, then stops the process in
 * finally. The command tests wait up to 60 seconds for each process to exit.
 */
package alvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServidorHttp;

/** The program's own start: java -jar ../alvevio.jar in a folder named Programs. */
class MainTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    /**
     * The jar path is relative to the working directory. Redirecting output to a file truncates
     * it, so each start overwrites the previous log.
     */
    private static Process iniciar(Path log, String... args) throws Exception {
        List<String> comando = new java.util.ArrayList<>(List.of("java", "-jar", "../alvevio.jar"));
        comando.addAll(List.of(args));
        return new ProcessBuilder(comando).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
    }

    /**
     * Joins every recorded request as path?query, one per line, so a single contains can look for
     * a path or an action; a request with no query shows "?null".
     */
    private static String requisicoes() {
        return ServidorHttp.requisicoes().stream().map(r -> r.caminho() + "?" + r.query())
                .collect(Collectors.joining("\n"));
    }

    @Test
    void modoServicoCarregaOsArquivosDeixadosEFazAsTarefasAgendadas() throws Exception {
        Ambiente.executar("TRUNCATE alunos2", "TRUNCATE notifica");
        ServidorHttp.limpar();
        // Both files are written before the process starts, so the service must load files already
        // in the folder, not only new ones.
        Ambiente.arquivo("alunos2_1.sql", "101},{11},{ef},{pne},{n1},{n2},{n3},{2024-03-15},{18},{19},{cb},{21},{civil},{social},{24},{tp},{tt");
        Ambiente.arquivo("notifica_1.ws", "1},{50},{3},{0101},{aviso.png},{0},{0},{T},{1},{0");
        Path log = Ambiente.DATA.resolve("servico.log");
        Process servico = iniciar(log);
        try {
            long fim = System.currentTimeMillis() + 90_000;
            // The loop ends early once both tables hold one row and both scheduled actions have
            // been requested. On timeout the assertions below fail and show the log.
            while (System.currentTimeMillis() < fim && !(Ambiente.consulta("SELECT COUNT(*) FROM alunos2").equals("1")
                    && Ambiente.consulta("SELECT COUNT(*) FROM notifica").equals("1")
                    && requisicoes().contains("getHorariosAuto") && requisicoes().contains("sincAllPix"))) {
                Thread.sleep(500);
            }
            String saida = Files.readString(log);
            assertEquals("11|social", Ambiente.consulta("SELECT matricula, nome_social FROM alunos2"), saida);
            assertEquals("50|T", Ambiente.consulta("SELECT codigo, destino FROM notifica"), saida);
            // No alunos2_ or notifica_ file may be left in the SQL folder after loading.
            try (var arquivos = Files.list(Ambiente.SQL)) {
                assertFalse(arquivos.anyMatch(p -> p.getFileName().toString().matches("(alunos2|notifica)_.*")), saida);
            }
            String pedidos = requisicoes();
            assertTrue(pedidos.contains("/escola/email.php"), pedidos);
            assertTrue(pedidos.contains("/escola/Controller/financeiro_pix_controller.php?action=sincAllPix"), pedidos);
            assertTrue(pedidos.contains("/escola/Controller/agenda_controller.php?action=getHorariosAuto"), pedidos);
            // The data-limit check runs and its error is logged, while the other work checked
            // above still completed.
            assertTrue(saida.contains("Verificando Data Limite") && saida.contains("Erro ao verificar Data Limite"), saida);
        } finally {
            // destroy asks the process to end, and waitFor caps the wait at 30 seconds so the test
            // run cannot hang here.
            servico.destroy();
            servico.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void umComandoFazSeuTrabalhoEOProcessoTermina() throws Exception {
        Path log = Ambiente.DATA.resolve("comando.log");
        // All three commands share comando.log; each start truncates it, so the log shows only the
        // latest run.
        Process versao = iniciar(log, "-version");
        assertTrue(versao.waitFor(60, TimeUnit.SECONDS));
        assertTrue(Files.readString(log).contains("Versão"), Files.readString(log));

        // Two rows, recnum 55 and 56. The file names table alunos2 and recnum 55, so only 56 may
        // remain.
        Ambiente.executar("TRUNCATE alunos2", "INSERT INTO alunos2 (recnum, matricula) VALUES (55, 1), (56, 2)");
        String arquivo = Ambiente.arquivo("DeleteSQLRecNum_1.sql", "alunos2},{55");
        Process delete = iniciar(log, "DeleteSQLRecNum", arquivo);
        assertTrue(delete.waitFor(60, TimeUnit.SECONDS));
        assertEquals("56", Ambiente.consulta("SELECT recnum FROM alunos2"));
        // The command also removes its input file.
        assertFalse(new File(arquivo).exists());

        // Four arguments: command, file, arg1, arg2 (ConverterFromTxtToBmpDestino reads arg1 and arg2).
        String txt = Ambiente.arquivo("gabaritos.txt", "GAB1001", "GAB1002");
        String destino = Ambiente.DATA.resolve("bitmaps") + "/";
        // One BMP is expected per line of the text file, named after that line.
        Process quatro = iniciar(log, "ConverterFromTxtToBmpDestino", "-", txt, destino);
        assertTrue(quatro.waitFor(60, TimeUnit.SECONDS));
        assertTrue(new File(destino + "GAB1001.bmp").exists() && new File(destino + "GAB1002.bmp").exists(),
                Files.readString(log));
    }
}
