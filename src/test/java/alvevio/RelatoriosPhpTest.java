/*
 * Runs the PDF report commands through SincronizaThread against the HTTP stub and checks two
 * things: the requests sent (method, path and query) and the PDFs saved in the system temp folder.
 * ServidorHttp.limpar clears the recorded requests first, so each test sees only its own. The temp
 * folder is shared, so a test lists the matching files before the run (temporarios) and afterwards
 * keeps only the new ones (novos). textos reads page 1 of each with iText and then deletes the
 * file.
 */
package alvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServidorHttp;
import stubs.ServidorHttp.Requisicao;

/** The PDFs that the school's PHP system makes: diarioClasse, boletimFicha, openpdffromphp, pdffromphp. */
class RelatoriosPhpTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    void diarioClassePedeOPdfDeCadaLinhaEBaixaOQueOPhpRespondeu() throws Exception {
        ServidorHttp.limpar();
        List<Path> antes = temporarios("diario_");
        // Each line has 14 ";"-separated fields. Fields 1 and 2 give matricula and etapa, and
        // filtro joins fields 3 to 12, then the matricula, then fields 13 and 14, with "-". For
        // example, 1234;1;2025;…;99;A;S gives 2025-…-99-1234-A-S.
        String arquivo = Ambiente.arquivo("diarioClasse_ok.sql_1", "1234;1;2025;1;1;9;1;9;M;A;1;99;A;S",
                "1235;2;2025;2;3;4;1;2;T;C;5;6;I;N");
        new SincronizaThread().run(arquivo, "diarioClasse", "", "");

        List<Requisicao> pedidos = pedidos("/escola/create_diarioclasseController.php");
        // qtdlinhas=0 and cor_linha=1 are the same for both lines, so no field feeds them.
        assertEquals(List.of("POST action=newPdfFilter&matricula=1234&etapa=1&qtdlinhas=0&filtro=2025-1-1-9-1-9-M-A-1-99-1234-A-S&cor_linha=1",
                "POST action=newPdfFilter&matricula=1235&etapa=2&qtdlinhas=0&filtro=2025-2-3-4-1-2-T-C-5-6-1235-I-N&cor_linha=1"),
                pedidos.stream().map(r -> r.metodo() + " " + r.query()).toList());
        String pdfs = textos(novos(antes, "diario_"));
        // Each saved PDF must contain the filtro of its own request, which ties the file to the
        // server's reply.
        assertTrue(pdfs.contains("filtro: 2025-1-1-9-1-9-M-A-1-99-1234-A-S"), pdfs);
        assertTrue(pdfs.contains("filtro: 2025-2-3-4-1-2-T-C-5-6-1235-I-N"), pdfs);
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void boletimFichaEsperaOBolalunoWaitEPedeCadaModelo() throws Exception {
        ServidorHttp.limpar();
        Path espera = Files.writeString(Paths.get("bolaluno.wait"), "");
        // The job runs on its own thread so the test can watch it wait while bolaluno.wait exists
        // in the working directory.
        String arquivo = Ambiente.arquivo("boletimFicha_ok.sql_1", "3;1;Ficha", "4;2;Boletim");
        Thread job = new Thread(() -> {
            try {
                new SincronizaThread().run(arquivo, "boletimFicha", "", "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            job.start();
            // After 1.5 seconds no boletim request may have been made. finally deletes the flag
            // file even if this check fails, so the job is not left waiting.
            Thread.sleep(1500);
            assertTrue(pedidos("/create_boletimpdfclasseController.php").isEmpty());
        } finally {
            Files.delete(espera);
        }
        // join waits up to 30 seconds and does not fail on timeout, and an exception inside the
        // job thread does not reach the test; the assertions below catch both cases.
        job.join(30000);

        // The third field picks the action (newPdfFicha or newPdfBoletim), and the first two give
        // usuario and etapa.
        assertEquals(List.of("/escola/create_boletimpdfclasseController.php?action=newPdfFicha&usuario=3&etapa=1",
                "/escola/create_boletimpdfclasseController.php?action=newPdfBoletim&usuario=4&etapa=2"),
                pedidos("/create_boletimpdfclasseController.php").stream().map(r -> r.caminho() + "?" + r.query()).toList());
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void openpdffromphpEPdffromphpBaixamOPdfDeCadaLinhaEPulamAQueFalha() throws Exception {
        ServidorHttp.limpar();
        List<Path> antes = temporarios("OpenPdf_");
        Ambiente.contextoServico();
        // As in command mode: url_local is taken from monitmen.
        ContextoGlobal.setgMonitmen_url_local(null);
        // Paths with or without a leading "/" both end up under /escola, and text after ";" is not
        // part of the path. The /nada.html line is the one whose download fails.
        String arquivo = Ambiente.arquivo("openpdffromphp_ok.sql_1", "/Controller/boleto_controller.php?action=pdf&id=5;Boleto",
                "/nada.html;x", "Controller/carne_controller.php?action=pdf&id=6");
        new SincronizaThread().run(arquivo, "openpdffromphp", "", "");
        // pdffromphp runs with the full service context, url_local included.
        Ambiente.contextoServico();
        String outro = Ambiente.arquivo("pdffromphp_ok.sql_1", "/Controller/recibo_controller.php?action=pdf&id=7");
        new SincronizaThread().run(outro, "pdffromphp", "", "");

        // Requests with /pdf/ in the path are filtered out; only the controller calls are
        // compared, in order.
        assertEquals(List.of("POST /escola/Controller/boleto_controller.php", "POST /escola/nada.html",
                "POST /escola/Controller/carne_controller.php", "POST /escola/Controller/recibo_controller.php"),
                ServidorHttp.requisicoes().stream().filter(r -> !r.caminho().contains("/pdf/"))
                        .map(r -> r.metodo() + " " + r.caminho()).toList());
        List<Path> baixados = novos(antes, "OpenPdf_");
        // Three PDFs, for ids 5, 6 and 7. The failed line saves none and the job moves on to the
        // next line.
        assertEquals(3, baixados.size());
        String pdfs = textos(baixados);
        assertTrue(pdfs.contains("id: 5") && pdfs.contains("id: 6") && pdfs.contains("id: 7"), pdfs);
        assertFalse(Files.exists(Paths.get(arquivo)));
        assertFalse(Files.exists(Paths.get(outro)));
    }

    private static List<Requisicao> pedidos(String caminho) {
        // Matches on the path's ending, so a caller can pass it with or without the /escola
        // prefix.
        return ServidorHttp.requisicoes().stream().filter(r -> r.caminho().endsWith(caminho)).toList();
    }

    private static List<Path> temporarios(String prefixo) throws Exception {
        // Lists only the top level of java.io.tmpdir and matches by file name prefix.
        try (Stream<Path> arquivos = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            return arquivos.filter(p -> p.getFileName().toString().startsWith(prefixo)).toList();
        }
    }

    /** The PDFs that the job downloaded since antes (they are removed here). */
    private static List<Path> novos(List<Path> antes, String prefixo) throws Exception {
        List<Path> novos = new ArrayList<>(temporarios(prefixo));
        // removeAll drops the files that existed before the run; both lists come from Files.list
        // of the same folder, so equal paths compare equal.
        novos.removeAll(antes);
        return novos;
    }

    private static String textos(List<Path> pdfs) throws Exception {
        StringBuilder texto = new StringBuilder();
        for (Path pdf : pdfs) {
            // Only page 1 is read, and the reader is closed before the file is deleted.
            PdfReader leitor = new PdfReader(pdf.toString());
            texto.append(PdfTextExtractor.getTextFromPage(leitor, 1)).append('\n');
            leitor.close();
            Files.delete(pdf);
        }
        return texto.toString();
    }
}
