/*
 * Runs commands through SincronizaThread.run against the ServidorHttp stub and the test database,
 * then checks the requests, rows, files and Quartz jobs each command leaves. Each test writes a
 * command file with Ambiente.arquivo, runs it, and usually expects that file to be gone
 * afterwards. Requests are read through pedidos, which filters the stub's shared record by path,
 * so tests that compare exact request lists first call ServidorHttp.limpar. Work that may finish
 * after run returns, such as the pixws.log lines or the update webhook, is polled for with esperar
 * before asserting.
 */
package alvevio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import remoteExecutor.Server;

import stubs.ServidorHttp;

/** The commands that call the school's PHP system or the vendor's hosts: PIX, e-mail, analytics, updates, agenda. */
class ComandosHttpTest {

    /**
     * Request line, in the form pedidos builds, expected whenever a command asks the PHP system to
     * sync all PIX payments.
     */
    private static final String SINC_ALL_PIX = "GET /escola/Controller/financeiro_pix_controller.php?action=sincAllPix";

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    void consultarPixPagamentosRodaOPixJarPorCodigoEPedeASincronizacao() throws Exception {
        // Clears the stub's recorded requests so the exact-list check below sees only this test's
        // calls.
        ServidorHttp.limpar();
        Ambiente.contextoServico();
        // Two confpix codes, so two pix.jar runs and two log lines are expected, one ending in
        // each code.
        Ambiente.executar("DELETE FROM confpix", "INSERT INTO confpix (codigo) VALUES (11), (12)");
        Path log = Paths.get("pixws.log");
        // Removes a log left by an earlier run; otherwise the wait below could end on stale lines.
        Files.deleteIfExists(log);
        String arquivo = Ambiente.arquivo("consultarPixPagamentos_ok.sql_1", "");
        new SincronizaThread().run(arquivo, "consultarPixPagamentos", "", "");

        // Expected date range: three days before today, then the day after today, separated by a
        // space.
        String datas = LocalDate.now().minusDays(3) + " " + LocalDate.now().plusDays(1);
        // The log lines may be written after run returns, so the test polls until there are
        // exactly two.
        esperar(() -> Files.exists(log) && Files.readAllLines(log).size() == 2);
        // Compared as sets because the two codes may be logged in either order.
        assertEquals(Set.of("pix.jar " + datas + " 11", "pix.jar " + datas + " 12"), Set.copyOf(Files.readAllLines(log)));
        assertEquals(List.of(SINC_ALL_PIX), pedidos("financeiro_pix_controller.php"));
        // The command file is expected to be deleted once processed.
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void consultarPixPagamentosIndividualPassaAMatriculaDaUltimaLinha() throws Exception {
        Ambiente.executar("DELETE FROM confpix", "INSERT INTO confpix (codigo) VALUES (11), (12)");
        Path log = Paths.get("pixws.log");
        Files.deleteIfExists(log);
        // Two data lines; only the last one, 4321, is expected on each logged call, and 9999 must
        // not appear.
        String arquivo = Ambiente.arquivo("consultarPixPagamentosIndividual_ok.sql_1", "9999", "4321");
        new SincronizaThread().run(arquivo, "consultarPixPagamentosIndividual", "", "");

        // The individual command looks back five days instead of three.
        String datas = LocalDate.now().minusDays(5) + " " + LocalDate.now().plusDays(1);
        esperar(() -> Files.exists(log) && Files.readAllLines(log).size() == 2);
        assertEquals(Set.of("pix.jar " + datas + " 11 4321", "pix.jar " + datas + " 12 4321"), Set.copyOf(Files.readAllLines(log)));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void pixTransacoesPedemASincronizacaoDeTodosEDaUltimaMatriculaNumerica() throws Exception {
        ServidorHttp.limpar();
        Ambiente.contextoServico();
        String todos = Ambiente.arquivo("pixTransacoesAll_ok.sql_1", "");
        new SincronizaThread().run(todos, "pixTransacoesAll", "", "");
        // PixTransacoes' client asks for HTTP/2 (h2c upgrade); the answer is HTTP/1.1.
        String individual = Ambiente.arquivo("pixTransacoesIndividual_ok.sql_1", "1001", "abc", "1002");
        // The lines are 1001, abc and 1002; the expected sincronizaPix request names 1002, the
        // last line.
        new SincronizaThread().run(individual, "pixTransacoesIndividual", "", "");

        // Expected in this order: the sync-all request first, then one sincronizaPix with gestor=0
        // for the single matricula.
        assertEquals(List.of(SINC_ALL_PIX,
                "GET /escola/Controller/financeiro_pix_controller.php?action=sincronizaPix&gestor=0&matricula=1002"),
                pedidos("financeiro_pix_controller.php"));
        assertFalse(Files.exists(Paths.get(todos)));
        assertFalse(Files.exists(Paths.get(individual)));
    }

    @Test
    void pixPgtoMatriculaPeloServidorRemotoAvisaOPhpDaMatricula() throws Exception {
        ServidorHttp.limpar();
        Ambiente.contextoServico();
        // A free port of its own, so that 50007 stays free for the program's own start.
        int porta;
        // Port 0 makes the OS pick a free port; the probe socket is closed by the try before
        // Server binds the same port.
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        new Server(porta).start();
        // Each line is answered OK, the invalid one below included.
        assertEquals("OK", remoto(porta, "pix_pgto_matricula;42"));
        // Not a number: logged, nothing sent.
        assertEquals("OK", remoto(porta, "pix_pgto_matricula;abc"));

        // Only matricula 42 reaches the PHP system, as a POST with the number in the query string.
        assertEquals(List.of("POST /escola/pix_pgto_matricula.php?matricula=42"), pedidos("pix_pgto_matricula.php"));
    }

    @Test
    void emailsgGravaCadaEmailEChamaOEmailPhpComoEnviarEmail() throws Exception {
        ServidorHttp.limpar();
        Ambiente.contextoServico();
        // Empties emailsg so the query below sees only the two rows this command writes.
        Ambiente.executar("DELETE FROM emailsg");
        // Fields are joined by },{. For the first line the expected row shows /r/n turned into
        // <br>, the accent dropped from the address and backslashes in the attachment path turned
        // into forward slashes; the second line's blank date is expected to become the current
        // time.
        String arquivo = Ambiente.arquivo("emailsg_ok.sql_1",
                "0},{1},{secretaria},{Boletim},{Linha 1/r/nLinha 2},{1001},{joão@escola.com.br},{João},{C:\\anexos\\b.pdf},{P},{boletim},{nome=João},{55},{2025-03-01 08:00:00",
                "0},{2},{financeiro},{Cobrança},{Pague},{1002},{ana@escola.com.br},{Ana},{},{P},{},{},{56},{          ");
        new SincronizaThread().run(arquivo, "emailsg", "", "");
        // For id_origem 56 the IF yields 1 when data_agendamento falls within the last minute, so
        // the check does not hang on the exact clock; row 55 keeps the date it was given.
        assertEquals("1|1001|Linha 1<br>Linha 2|joao@escola.com.br|C:/anexos/b.pdf|55|2025-03-01 08:00:00\n"
                + "2|1002|Pague|ana@escola.com.br||56|1",
                Ambiente.consulta("SELECT tipo, matricula, texto, destino_email, anexo, id_origem,"
                        + " IF(id_origem = '56', data_agendamento > NOW() - INTERVAL 1 MINUTE, data_agendamento) FROM emailsg ORDER BY id_origem"));
        assertFalse(Files.exists(Paths.get(arquivo)));
        // enviarEmail runs with an empty command file.
        new SincronizaThread().run(Ambiente.arquivo("enviarEmail_ok.sql_1", ""), "enviarEmail", "", "");

        // Two GETs of email.php are expected once both commands have run.
        assertEquals(List.of("GET /escola/email.php", "GET /escola/email.php"), pedidos("email.php"));
    }

    @Test
    void analyticsGravaEEnviaCadaLinhaValidaAoWebhook() throws Exception {
        ServidorHttp.limpar();
        Ambiente.executar("DELETE FROM analytics_gestor");
        // The middle line has the non-numeric contract x and is expected to be dropped from both
        // the table and the webhook calls.
        String gestor = Ambiente.arquivo("analyticsGestor_ok.sql_1", "7},{15},{Notas", "x},{16},{Erro", "7},{16},{Frequência");
        new SincronizaThread().run(gestor, "analyticsGestor", "", "");
        String financeiro = Ambiente.arquivo("analyticsGestorFinanceiro_ok.sql_1", "7},{350},{12500.50", "7},{351},{300");
        new SincronizaThread().run(financeiro, "analyticsGestorFinanceiro", "", "");

        // Rows come back ordered by usuario, 15 then 16, with columns joined by | and rows by
        // newlines.
        assertEquals("7|15|Notas\n7|16|Frequência", Ambiente.consulta("SELECT contrato, usuario, programa FROM analytics_gestor ORDER BY usuario"));
        // One POST per valid line, each body a JSON array with one object; valor is sent as text,
        // so 300 stays 300. Posts to webhook.php are filtered out so only analytics calls are
        // compared.
        assertEquals(List.of("index.php [{\"contrato\": 7, \"usuario\": 15, \"programa\": \"Notas\"}]",
                "index.php [{\"contrato\": 7, \"usuario\": 16, \"programa\": \"Frequência\"}]",
                "financeiro.php [{\"contrato\": 7, \"alunos\": 350, \"valor\": \"12500.50\"}]",
                "financeiro.php [{\"contrato\": 7, \"alunos\": 351, \"valor\": \"300\"}]"),
                ServidorHttp.requisicoes().stream()
                        .filter(r -> r.host().equals("www.webhook-analytics.example") && r.metodo().equals("POST")
                                && !r.caminho().endsWith("webhook.php"))
                        .map(r -> Paths.get(r.caminho()).getFileName() + " " + r.corpo()).toList());
        assertFalse(Files.exists(Paths.get(gestor)));
        assertFalse(Files.exists(Paths.get(financeiro)));
    }

    @Test
    void atualizaUrlEsistemaGravaEinternet499EAtualizaMonitmen() throws Exception {
        ServidorHttp.limpar();
        // Deleted first so the readString below reads only what this command writes.
        Path einternet = Ambiente.DATA.resolve("transf/einternet.499");
        Files.deleteIfExists(einternet);
        try {
            new SincronizaThread().run(Ambiente.arquivo("atualizaUrlEsistema_ok.sql_1", ""), "atualizaUrlEsistema", "", "");

            // Exactly one URL lookup is expected, carrying codigo=7.
            assertEquals(List.of("GET /urls/controller.php?action=getUrlsID&codigo=7"), pedidos("/urls/controller.php"));
            // get(0) is that lookup, since limpar emptied the record just before; it must go to
            // vendor.example over HTTPS.
            assertEquals("vendor.example", ServidorHttp.requisicoes().get(0).host());
            assertTrue(ServidorHttp.requisicoes().get(0).https());
            // Five CRLF-terminated lines; the same two URLs are also expected in monitmen below.
            assertEquals("0\r\n0\r\nATUALIZA_IP\r\nhttp://127.0.0.1/escola7/\r\nhttp://localhost/escola7/\r\n",
                    Files.readString(einternet));
            assertEquals("http://127.0.0.1/escola7/|http://localhost/escola7/", Ambiente.consulta("SELECT url_interno, url_externo FROM monitmen"));
        } finally {
            Ambiente.executar("UPDATE monitmen SET url_interno = 'http://127.0.0.1/escola/', url_externo = 'http://127.0.0.1/escola/'");
        }
    }

    @Test
    void atualizacoesJarBaixaSoOArquivoQueMudouEAvisaOWebhook() throws Exception {
        ServidorHttp.limpar();
        // The stub's files for version 2025007; normalize folds the .. segments into a plain path.
        Path origem = Ambiente.PROGRAMS.resolve("../../stubs/atualiza/2025007/atualizacoes").normalize();
        Path destino = Files.createDirectories(Paths.get("atualizacoes"));
        // novidades.txt is copied so it already matches the source; versao.txt gets older content,
        // so only it should be downloaded.
        Files.copy(origem.resolve("novidades.txt"), destino.resolve("novidades.txt"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(destino.resolve("versao.txt"), "2025.006\n");
        String arquivo = Ambiente.arquivo("AtualizacoesJar_ok.sql_1", "");
        new SincronizaThread().run(arquivo, "AtualizacoesJar", "", "");
        assertFalse(Files.exists(Paths.get(arquivo)));

        // The webhook notice may come after run returns; this waits up to 60 s for it.
        esperar(() -> !pedidos("webhook.php").isEmpty());
        // One listing request, then one download for versao.txt only, with the slash in its path
        // encoded as %2F.
        assertEquals(List.of("GET /arquivos/atualiza/listar_versao.php?versao=2025007",
                "GET /arquivos/atualiza/enviar_arquivo.php?versao=2025007&arquivo=atualizacoes%2Fversao.txt"),
                pedidos("/arquivos/atualiza/"));
        assertArrayEquals(Files.readAllBytes(origem.resolve("versao.txt")), Files.readAllBytes(destino.resolve("versao.txt")));
        // Compared in whole seconds: the downloaded file is expected to carry the source file's
        // modification time, not the time it was written.
        assertEquals(Files.getLastModifiedTime(origem.resolve("versao.txt")).toMillis() / 1000,
                Files.getLastModifiedTime(destino.resolve("versao.txt")).toMillis() / 1000);
        // The notice body must name contract 7, the updated file and the success message.
        String aviso = ServidorHttp.requisicoes().stream().filter(r -> r.caminho().endsWith("webhook.php")).findFirst().orElseThrow().corpo();
        assertTrue(aviso.contains("\"contrato\":7") && aviso.contains("Arquivo atualizado com sucesso")
                && aviso.contains("atualizacoes/versao.txt"), aviso);
    }

    @Test
    void atualizarAgendamentoAgendaOsHorariosDoSistemaWebEMantemOsAntigosSeEleFalha() throws Exception {
        ServidorHttp.limpar();
        Ambiente.contextoServico();
        // horarios.txt in the working directory holds the times; one job per line is expected,
        // named job_ plus the time.
        Path horarios = Files.write(Paths.get("horarios.txt"), List.of("07:30", "12:00"));
        // The default scheduler is shared across the JVM, which is why the finally block removes
        // this group's jobs.
        Scheduler agenda = StdSchedulerFactory.getDefaultScheduler();
        try {
            // url_local without the final "/"
            ContextoGlobal.setgMonitmen_url_local("http://127.0.0.1/escola");
            String arquivo = Ambiente.arquivo("atualizarAgendamento_ok.sql_1", "");
            new SincronizaThread().run(arquivo, "atualizarAgendamento", "", "");
            assertEquals(Set.of("job_07:30", "job_12:00"), jobs(agenda));
            assertFalse(Files.exists(Paths.get(arquivo)));
            // Fires the 07:30 job now instead of at its time; it is expected to call sendNotifs,
            // making two agenda_controller requests in total.
            agenda.triggerJob(new JobKey("job_07:30", "NotificacaoGroup"));
            esperar(() -> pedidos("agenda_controller.php").size() == 2);

            // The PHP system cannot be reached: the jobs stay.
            ContextoGlobal.setgMonitmen_url_local("http://127.0.0.1:8026/escola/");
            // getHorariosAuto gets no answer from this URL, so the schedule must stay job_07:30
            // and job_12:00.
            new SincronizaThread().run(Ambiente.arquivo("atualizarAgendamento_ok.sql_2", ""), "atualizarAgendamento", "", "");
            assertEquals(Set.of("job_07:30", "job_12:00"), jobs(agenda));

            ContextoGlobal.setgMonitmen_url_local("http://127.0.0.1/escola/");
            // The new file replaces the old set entirely: only job_18:45 is expected afterwards.
            Files.write(horarios, List.of("18:45"));
            new SincronizaThread().run(Ambiente.arquivo("atualizarAgendamento_ok.sql_3", ""), "atualizarAgendamento", "", "");
            assertEquals(Set.of("job_18:45"), jobs(agenda));

            // Three requests in all: the failed call to port 8026 is absent from the record.
            assertEquals(List.of("GET /escola/Controller/agenda_controller.php?action=getHorariosAuto",
                    "GET /escola/Controller/agenda_controller.php?action=sendNotifs&gestor=1",
                    "GET /escola/Controller/agenda_controller.php?action=getHorariosAuto"), pedidos("agenda_controller.php"));
        } finally {
            Files.delete(horarios);
            // Removes every job in NotificacaoGroup so no schedule leaks into later tests on the
            // shared scheduler.
            agenda.deleteJobs(List.copyOf(agenda.getJobKeys(GroupMatcher.jobGroupEquals("NotificacaoGroup"))));
            // Restores the service context changed by the setgMonitmen_url_local calls.
            Ambiente.contextoServico();
        }
    }

    /**
     * Collects the job names of NotificacaoGroup; Set equality ignores the implementation, so a
     * TreeSet compares equal to Set.of with the same names.
     */
    private static Set<String> jobs(Scheduler agenda) throws Exception {
        Set<String> nomes = new TreeSet<>();
        for (JobKey job : agenda.getJobKeys(GroupMatcher.jobGroupEquals("NotificacaoGroup"))) {
            nomes.add(job.getName());
        }
        return nomes;
    }

    /** The requests whose path contains caminho, as "METHOD path?query". */
    private static List<String> pedidos(String caminho) {
        // Matching is by substring, so /arquivos/atualiza/ selects every file under it. Example: a
        // GET of /escola/email.php with no query gives GET /escola/email.php.
        return ServidorHttp.requisicoes().stream().filter(r -> r.caminho().contains(caminho))
                .map(r -> r.metodo() + " " + r.caminho() + (r.query() == null ? "" : "?" + r.query())).toList();
    }

    /** Sends one line to the remote server (remoteExecutor.Server) and gives its answer. */
    private static String remoto(int porta, String linha) throws Exception {
        // One connection per line; socket and reader are closed on return.
        try (Socket socket = new Socket("127.0.0.1", porta);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            // The newline ends the line the server reads; its answer is then read as one UTF-8
            // line.
            socket.getOutputStream().write((linha + "\n").getBytes(StandardCharsets.UTF_8));
            return in.readLine();
        }
    }

    /** Waits up to 60 s for what a process or job started by the command does. */
    private static void esperar(Callable<Boolean> condicao) throws Exception {
        // Up to 300 tries 200 ms apart, 60 s in all. On timeout it returns without failing,
        // leaving the assertion that follows to report the problem.
        for (int i = 0; i < 300 && !condicao.call(); i++) {
            Thread.sleep(200);
        }
    }
}
