/*
 * Runs export and PDF commands through SincronizaThread.run on command files from Ambiente.arquivo
 * and checks the files, table updates and log lines they produce. Text exports are read back as
 * UTF-8 lines whose fields each end in a semicolon, and the log helper captures Exportar's logback
 * output around one command. The PDF tests build their inputs with iText, run merge or split, and
 * read each output page's text back to compare.
 */
package alvevio;

import static alvevio.Ambiente.DATA;
import static alvevio.Ambiente.arquivo;
import static alvevio.Ambiente.consulta;
import static alvevio.Ambiente.executar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/** The exports (a query to a text file, or to the log) and the PDF commands merge and split. */
class ExportarTest {

    /**
     * Folder the exports write into, inside the test data directory.
     */
    private static final Path TRANSF = DATA.resolve("transf");

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so a rodar call fits in a lambda.
     */
    interface Comando {
        void rodar() throws Exception;
    }

    /** Runs the command and gives what Exportar logged meanwhile, as "LEVEL message". */
    private static List<String> log(Comando comando) throws Exception {
        // The cast needs logback as the SLF4J backend; the appender sees events sent to Exportar's
        // logger.
        Logger logger = (Logger) LoggerFactory.getLogger(Exportar.class);
        ListAppender<ILoggingEvent> lista = new ListAppender<>();
        // A ListAppender records nothing until started.
        lista.start();
        logger.addAppender(lista);
        try {
            comando.rodar();
        } finally {
            // Detached in finally so a failing command does not leave the appender collecting
            // during later tests.
            logger.detachAppender(lista);
        }
        // Example: an INFO event whose message is [cep=1001000, uf=SP] becomes INFO [cep=1001000,
        // uf=SP].
        return lista.list.stream().map(e -> e.getLevel() + " " + e.getFormattedMessage()).toList();
    }

    private static void rodar(String caminho, String comando) throws Exception {
        // The two trailing arguments are passed empty in every test here.
        new SincronizaThread().run(caminho, comando, "", "");
    }

    private static List<String> linhas(Path arquivo) throws Exception {
        return Files.readAllLines(arquivo, StandardCharsets.UTF_8);
    }

    private static void ceps() throws Exception {
        // Two CEPs; the second street holds a CRLF, which the aulaprof export is expected to turn
        // into |.
        executar("DELETE FROM cep", "INSERT INTO cep (cep, logradouro, uf) VALUES"
                + " (1001000, 'Praça da Sé', 'SP'), (20040002, 'Rua da Assembleia\r\nCentro', 'RJ')");
    }

    @Test
    void exportarTelaMostraAsLinhasNoLog() throws Exception {
        ceps();
        String arquivo = arquivo("exportarTela_ok.sql_1", "SELECT cep, uf FROM cep ORDER BY cep");
        List<String> log = log(() -> rodar(arquivo, "exportarTela"));

        // containsAll, since the command may log other lines as well.
        assertTrue(log.containsAll(List.of("INFO [cep=1001000, uf=SP]", "INFO [cep=20040002, uf=RJ]")), log.toString());
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void exportarTextoGravaOArquivoESuaCopiaAnsiCompleta() throws Exception {
        ceps();
        Path destino = TRANSF.resolve("ceps.txt");
        // Each line is a query and its destination joined by },{; the first query keeps only cep
        // 1001000 through the cep < 2000000 filter.
        String arquivo = arquivo("exportarTexto_ok.sql_1", "SELECT cep, logradouro, uf FROM cep WHERE cep < 2000000},{" + destino,
                "SELECT cep, uf FROM cep ORDER BY cep},{" + TRANSF.resolve("ufs.txt"));
        rodar(arquivo, "exportarTexto");

        assertEquals(List.of("1001000;Praça da Sé;SP;"), linhas(destino));
        // The .ansi copy is read as windows-1252 and must decode to the same text, accents
        // included.
        assertEquals(List.of("1001000;Praça da Sé;SP;"), Files.readAllLines(Paths.get(destino + ".ansi"), Charset.forName("windows-1252")));
        List<String> ufs = List.of("1001000;SP;", "20040002;RJ;");
        assertEquals(ufs, linhas(TRANSF.resolve("ufs.txt")));
        assertEquals(ufs, linhas(TRANSF.resolve("ufs.txt.ansi")));
        // Neither the .wait marker nor the command file may remain.
        assertFalse(Files.exists(Paths.get(destino + ".wait")) || Files.exists(Paths.get(arquivo)));
    }

    @Test
    void exportarAulaProfTrocaAsQuebrasDeLinhaPorBarra() throws Exception {
        ceps();
        Path destino = TRANSF.resolve("aulaprof.txt");
        String arquivo = arquivo("exportarAulaProf_ok.sql_1", "SELECT cep, logradouro FROM cep ORDER BY cep},{" + destino);
        rodar(arquivo, "exportarAulaProf");

        assertEquals(List.of("1001000;Praça da Sé;", "20040002;Rua da Assembleia|Centro;"), linhas(destino));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void exportarKeduDadosAcrescentaAPrimeiraCobrancaDeCadaLinha() throws Exception {
        // Charge 10 points to first charge 5; charges 5 and 20 have first charge 0.
        executar("DELETE FROM computex_teste.kedudados",
                "INSERT INTO computex_teste.kedudados (CNPJEscola, MatriculaAluno, TotalPago, IdCobranca, IdPrimeiraCobranca) VALUES"
                        + " ('11', '1001', '100.00', 5, 0), ('11', '1001', '50.00', 10, 5), ('11', '1002', NULL, 20, 0)");
        Path destino = TRANSF.resolve("KeduDados.txt");
        // The query returns charges 10 and 20 only; charge 5 is left for the command to add.
        String arquivo = arquivo("exportarKeduDados_ok.sql_1",
                "SELECT MatriculaAluno, TotalPago, IdCobranca, IdPrimeiraCobranca FROM kedudados WHERE IdCobranca >= 10 ORDER BY IdCobranca},{" + destino);
        rodar(arquivo, "exportarKeduDados");

        // After the two query rows comes one extra line built from charge 5 (CNPJEscola 11, paid
        // 100.00, student 1001, ids 5 and 0); charge 20 adds nothing since its first charge is 0.
        assertEquals(List.of("1001;50.00;10;5;", "1002;null;20;0;",
                "11;null;null;null;null;null;null;null;100.00;null;null;null;1001;null;5;null;0;null;"), linhas(destino));
        // KeduDados.ws is expected to hold the single line Ok.
        assertEquals(List.of("Ok"), linhas(TRANSF.resolve("KeduDados.ws")));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void exportarPortariaGravaCadaDestinoEMarcaOsExportados() throws Exception {
        // Rows 1 and 2 are not yet exported; row 3 already is and must appear in no file.
        executar("DELETE FROM portaria", "INSERT INTO portaria (id, data, mascara, matricula, afinidade, nome, id_inner, tipo_acesso, exportado) VALUES"
                + " (1, '2025-03-10 07:01:00', 'A1', 1001, 'Aluno', 'Ana', '7', 'E', 0),"
                + " (2, '2025-03-10 07:02:00', 'B2', 1002, 'Aluno', 'Bia', '8', 'S', 0),"
                + " (3, '2025-03-09 12:00:00', 'C3', 1003, 'Aluno', 'Caio', '9', 'S', 1)");
        Path primeiro = TRANSF.resolve("portaria1.txt");
        Path segundo = TRANSF.resolve("portaria2.txt");
        // Two destination lines in one command file.
        String arquivo = arquivo("exportarPortaria_ok.sql_1", primeiro.toString(), segundo.toString());
        List<String> log = log(() -> rodar(arquivo, "exportarPortaria"));

        // The first destination takes both pending rows, in id order.
        assertEquals(List.of("1;2025-03-10 07:01:00;A1;1001;Aluno;Ana;7;E;", "2;2025-03-10 07:02:00;B2;1002;Aluno;Bia;8;S;"), linhas(primeiro));
        // The second destination finds nothing left to export; it must not fail on a closed connection.
        assertEquals(List.of(), linhas(segundo));
        // No ERROR may be logged across both destinations.
        assertTrue(log.stream().noneMatch(l -> l.startsWith("ERROR")), log.toString());
        // All three rows end with exportado 1.
        assertEquals("1\n1\n1", consulta("SELECT exportado FROM portaria ORDER BY id"));
        assertFalse(Files.exists(Paths.get(primeiro + ".wait")) || Files.exists(Paths.get(segundo + ".wait")));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void colalunoExportarGravaTodasAsLinhasNaPasta() throws Exception {
        // Both rows are expected in the file, whatever quer_participar holds.
        executar("DELETE FROM colaluno", "INSERT INTO colaluno (num_colonia, matricula, fase, quer_participar, data, hora_min_seg, ordem_chegada)"
                + " VALUES (3, 1001, 1, 1, '2025-01-10', '08:00:00', 1), (3, 1002, 1, 0, '2025-01-10', '08:05:00', 2)");
        // sCaminho is a folder, as "colalunoExportar <pasta>" on the command line gives it.
        rodar(TRANSF.toString(), "colalunoExportar");

        // Comma-separated, with CRLF after each line, the last included.
        assertEquals("3,1001,1,1,2025-01-10,08:00:00,1\r\n3,1002,1,0,2025-01-10,08:05:00,2\r\n",
                Files.readString(TRANSF.resolve("ColAluno.txt")));
    }

    private static void pdf(Path arquivo, String... paginas) throws Exception {
        Document documento = new Document();
        // PdfWriter listens to the document and writes to the stream; close below finishes the
        // file.
        PdfWriter.getInstance(documento, Files.newOutputStream(arquivo));
        documento.open();
        for (String pagina : paginas) {
            // iText ignores newPage on a still-empty page, so the first string lands on page 1
            // with no blank page before it and each string gets its own page.
            documento.newPage();
            documento.add(new Paragraph(pagina));
        }
        documento.close();
    }

    private static List<String> paginas(Path arquivo) throws Exception {
        // iText numbers pages from 1, hence the loop bounds.
        PdfReader leitor = new PdfReader(arquivo.toString());
        try {
            List<String> textos = new java.util.ArrayList<>();
            for (int i = 1; i <= leitor.getNumberOfPages(); i++) {
                textos.add(PdfTextExtractor.getTextFromPage(leitor, i));
            }
            return textos;
        } finally {
            // Closed in finally so the file is released even if extraction throws.
            leitor.close();
        }
    }

    @Test
    void mergeJuntaOsDoisPdfsEmOrdem() throws Exception {
        Path pasta = Files.createDirectories(TRANSF.resolve("pdf"));
        pdf(pasta.resolve("um.pdf"), "Boletim de Ana");
        pdf(pasta.resolve("dois.pdf"), "Boletim de Bia");
        // Fields: first input, second input, output, joined by },{.
        String arquivo = arquivo("merge_ok.sql_1", pasta.resolve("um.pdf") + "},{" + pasta.resolve("dois.pdf") + "},{" + pasta.resolve("juntos.pdf"));
        rodar(arquivo, "merge");

        // Pages must appear in input order, one per source.
        assertEquals(List.of("Boletim de Ana", "Boletim de Bia"), paginas(pasta.resolve("juntos.pdf")));
    }

    @Test
    void splitSeparaUmPdfPorMatriculaSemEncerrarOPrograma() throws Exception {
        Path pasta = Files.createDirectories(TRANSF.resolve("split"));
        pdf(pasta.resolve("fichas.pdf"), "Ficha do aluno\nMatrícula: 1001 - Ana", "Ficha do aluno\nMatrícula: 1002 - Bia");
        // Fields: source PDF, output folder ending in /, 1, and the model name, which prefixes
        // each output file.
        String arquivo = arquivo("split_ok.sql_1", pasta.resolve("fichas.pdf") + "},{" + pasta + "/},{1},{Ficha");
        // run returns normally: a headless JOptionPane would throw here, and System.exit would end
        // the test JVM.
        rodar(arquivo, "split");

        // One file per page, named model_matricula.pdf: Ficha with 1001 gives Ficha_1001.pdf.
        assertEquals(List.of("Ficha do aluno\nMatrícula: 1001 - Ana"), paginas(pasta.resolve("Ficha_1001.pdf")));
        assertEquals(List.of("Ficha do aluno\nMatrícula: 1002 - Bia"), paginas(pasta.resolve("Ficha_1002.pdf")));

        // Boleto: the name ends at the [FIM] marker; matr (as matricula and Dae) takes the models' shared name.
        pdf(pasta.resolve("boletos.pdf"), "Boleto\nMatrícula: 4568[FIM]10/04/2025");
        // The boleto file is named by the matricula alone, 4568.pdf; the text from [FIM] on is not
        // part of the name.
        rodar(arquivo("split_boleto.sql_1", pasta.resolve("boletos.pdf") + "},{" + pasta + "/},{1},{Boleto"), "split");
        assertEquals(List.of("Boleto\nMatrícula: 4568[FIM]10/04/2025"), paginas(pasta.resolve("4568.pdf")));
        pdf(pasta.resolve("matr.pdf"), "Carteirinha\nMatr: 2001 - Ana");
        // The label Matr: with model matr is expected to give matr_2001.pdf.
        rodar(arquivo("split_matr.sql_1", pasta.resolve("matr.pdf") + "},{" + pasta + "/},{1},{matr"), "split");
        assertEquals(List.of("Carteirinha\nMatr: 2001 - Ana"), paginas(pasta.resolve("matr_2001.pdf")));
    }
}
