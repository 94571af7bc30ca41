/*
 * Each test sets up files or database rows under Ambiente.PROGRAMS, runs one program, and checks
 * what it printed, wrote or left in the database. Programs run through Ambiente.rodar, which takes
 * standard-input text, the class name and its arguments, or through processo for a command line of
 * its own. Ambiente.preparar runs once before every test. ServidorHttp keeps the requests it
 * received, and some tests empty that record first with limpar. Database tests create what they
 * need and remove it afterwards, and some drop a schema only when the test created it.
 */
import static alvevio.Ambiente.PROGRAMS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvevio.Ambiente;
import alvevio.IniciadorProcessoPix;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.Container;
import java.awt.Frame;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServidorHttp;

/**
 * The main methods besides alvevio.Main, each run as a user runs it: in a JVM of its own in the
 * working directory target/Programs, where the fixed Windows names (C:\SIETEX\...) are plain file
 * names.
 */
class MainsTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    void addTextToPdfCarimbaCadaPagina() throws Exception {
        // The old output is deleted first, so a file left by an earlier run cannot make the test
        // pass.
        Path saida = PROGRAMS.resolve("C:\\SIETEX\\DATA\\Financeiro_2023010_Output.pdf");
        Files.deleteIfExists(saida);
        // Two pages, so the stamp is checked on each page and not only on the first.
        pdf(PROGRAMS.resolve("C:\\SIETEX\\DATA\\Financeiro 2023010.pdf"), "Boleto 1", "Boleto 2");
        Ambiente.rodar("", "AddTextToPDF");
        PdfReader pdf = new PdfReader(saida.toString());
        assertEquals(2, pdf.getNumberOfPages());
        // PdfReader numbers pages from 1, so p runs 1 and 2.
        for (int p = 1; p <= 2; p++) {
            String texto = PdfTextExtractor.getTextFromPage(pdf, p);
            assertTrue(texto.contains("Boleto " + p) && texto.contains("Sua Chave de Assinatura Digital"), texto);
        }
    }

    @Test
    void editPdfItext5DynamicEscreveAsLinhasNoContrato() throws Exception {
        // The old output is deleted so that only this run's file is read below.
        Files.deleteIfExists(PROGRAMS.resolve("Novocontrato.pdf"));
        pdf(PROGRAMS.resolve("contrato.pdf"), "Contrato");
        assertTrue(Ambiente.rodar("", "itext.EditPdfItext5Dynamic").contains("PDF atualizado com sucesso!"));
        String texto = PdfTextExtractor.getTextFromPage(new PdfReader(PROGRAMS.resolve("Novocontrato.pdf").toString()), 1);
        assertTrue(texto.contains("Contrato") && texto.contains("Nome: Seu Nome\nEndereço: Rua Exemplo, 123\nCidade: Cidade Exemplo\nUF: SP"), texto);
    }

    @Test
    void pdfInserterGravaOPdfEmBase64NoNossoNumero() throws Exception {
        // The fixed URL names database escola (the real start's): only what is missing is created,
        // and only what the test made is removed.
        boolean criada = Ambiente.consulta("SHOW DATABASES LIKE 'escola'").isEmpty();
        // The nossonum table is copied from the migration script, so the test table has the real
        // columns. DOTALL lets .*? cross lines up to the first line that starts with ")", and
        // [^;]* takes the table options up to the semicolon.
        Matcher ddl = Pattern.compile("CREATE TABLE IF NOT EXISTS nossonum \\(.*?\n\\)[^;]*", Pattern.DOTALL)
                .matcher(Files.readString(PROGRAMS.resolve("db/migration/V1.1__Criar_Tabelas.sql")));
        assertTrue(ddl.find());
        // The DELETE before the INSERT keeps a rerun from adding a second row for the same
        // nosso_numero.
        Ambiente.executar("CREATE DATABASE IF NOT EXISTS escola", ddl.group().replace("nossonum", "escola.nossonum"),
                "DELETE FROM escola.nossonum WHERE nosso_numero = '90000000001'",
                "INSERT INTO escola.nossonum (codigo_banco, nosso_numero) VALUES (104, '90000000001')");
        try {
            Path pasta = Files.createDirectories(PROGRAMS.resolve("C:\\SIETEX\\boletospdf"));
            pdf(pasta.resolve("90000000001.pdf"), "Boleto 90000000001");
            // No row holds 90000000002, so the program must log that and carry on with the other
            // file.
            pdf(pasta.resolve("90000000002.pdf"), "Boleto sem registro");
            String saida = Ambiente.rodar("", "PdfInserter");
            assertTrue(saida.contains("Nenhum registro encontrado para o nome: 90000000002"), saida);
            // The column must hold exactly the Base64 of the PDF file's bytes.
            assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(pasta.resolve("90000000001.pdf"))),
                    Ambiente.consulta("SELECT arquivo FROM escola.nossonum WHERE nosso_numero = '90000000001'"));
        } finally {
            // The whole database is dropped only when this test created it. Otherwise only the
            // test row goes.
            Ambiente.executar(criada ? "DROP DATABASE escola" : "DELETE FROM escola.nossonum WHERE nosso_numero = '90000000001'");
        }
    }

    @Test
    void openCepServiceCarregaOsJsonDaPasta() throws Exception {
        Path pasta = Files.createDirectories(PROGRAMS.resolve("C:\\Users\\usuario\\Downloads\\v1\\v1"));
        // The JSON is written as ISO-8859-1, so the accents below only come out right if the
        // program reads that encoding.
        Files.writeString(pasta.resolve("01001000.json"), "{\"cep\": \"01001-000\", \"logradouro\": \"Praça da Sé\","
                + " \"complemento\": \"lado ímpar\", \"bairro\": \"Sé\", \"localidade\": \"São Paulo\", \"uf\": \"SP\","
                + " \"ibge\": \"3550308\"}", StandardCharsets.ISO_8859_1);
        Files.writeString(pasta.resolve("20040002.json"), "{\"cep\": \"20040-002\", \"logradouro\": \"Rua da Assembleia\","
                + " \"bairro\": \"Centro\", \"localidade\": \"Rio de Janeiro\", \"uf\": \"RJ\", \"ibge\": \"3304557\"}",
                StandardCharsets.ISO_8859_1);
        // A row for 1001000 already exists. The expected result shows that "01001-000" is stored
        // as 1001000, without its leading zero, and that the old logradouro "antigo" is replaced.
        Ambiente.executar("DELETE FROM cep", "INSERT INTO cep (cep, logradouro) VALUES (1001000, 'antigo')");
        Ambiente.rodar("", "OpenCEPService");
        // The second JSON has no complemento, so that column shows as an empty field between two
        // bars.
        assertEquals("1001000|Praça da Sé|lado ímpar|Sé|São Paulo|SP|3550308\n"
                + "20040002|Rua da Assembleia||Centro|Rio de Janeiro|RJ|3304557",
                Ambiente.consulta("SELECT cep, logradouro, complemento, bairro, localidade, uf, ibge FROM cep ORDER BY cep"));
    }

    @Test
    void qrCodeTxtFazUmPngPorLinha() throws Exception {
        String[] linhas = {"GAB1001", "GAB1002"};
        for (String linha : linhas) {
            Files.deleteIfExists(PROGRAMS.resolve(linha + ".png"));
        }
        // One code per line, so two lines must give two PNG files named after their text.
        Files.write(PROGRAMS.resolve("gabaritos.txt"), List.of(linhas), StandardCharsets.ISO_8859_1);
        Ambiente.rodar("", "qrcode.QRCodeTxt", "gabaritos.txt");
        for (String linha : linhas) {
            // Decoding the PNG with ZXing proves the image holds the line's text as a readable
            // code, and not just some file.
            BinaryBitmap imagem = new BinaryBitmap(new HybridBinarizer(
                    new BufferedImageLuminanceSource(ImageIO.read(PROGRAMS.resolve(linha + ".png").toFile()))));
            assertEquals(linha, new MultiFormatReader().decode(imagem).getText());
        }
    }

    @Test
    void converterPassaOArquivoParaUtf8() throws Exception {
        Path arquivo = PROGRAMS.resolve("converter.txt");
        // The input is ISO-8859-1 with a CRLF. The expected result is UTF-8 with plain LF line
        // ends and a closing newline.
        Files.write(arquivo, "Ação\r\nfim".getBytes(StandardCharsets.ISO_8859_1));
        Ambiente.rodar("", "alvevio.Converter", "converter.txt");
        assertEquals("Ação\nfim\n", Files.readString(arquivo, StandardCharsets.UTF_8));
    }

    @Test
    void mainDeleteListaOsSqlPelaData() throws Exception {
        // Written with forward slashes, this path becomes nested folders under PROGRAMS, not a
        // single file name.
        Path pasta = Files.createDirectories(PROGRAMS.resolve("C:/Sietex/data"));
        for (String nome : new String[] {"b.sql", "a.sql", "c.txt"}) {
            Files.writeString(pasta.resolve(nome), nome);
        }
        // b.sql gets a time long before the a.sql just written. So "b.sql" printed before "a.sql"
        // means oldest first, not alphabetical order.
        Files.setLastModifiedTime(pasta.resolve("b.sql"), FileTime.fromMillis(1_000_000_000_000L));
        String saida = Ambiente.rodar("", "alvevio.mainDelete");
        assertTrue(saida.contains("b.sql\na.sql\n") && !saida.contains("c.txt"), saida);
        // Both files still exist, so the program only lists them and does not delete them.
        assertTrue(Files.exists(pasta.resolve("b.sql")) && Files.exists(pasta.resolve("a.sql")));
    }

    @Test
    void flyMigraEEnviaAsMetricas() throws Exception {
        ServidorHttp.limpar();
        assertTrue(Ambiente.rodar("", "alvevio.Fly").contains("Migrações aplicadas com sucesso!"));
        // The metrics go as a POST with the query action=sendAllData.
        assertTrue(ServidorHttp.requisicoes().stream().anyMatch(r -> r.metodo().equals("POST")
                && r.caminho().equals("/escola/Controller/metrics_controller.php") && r.query().equals("action=sendAllData")));
    }

    @Test
    void executaSqlPassaOArquivoAoClienteMysql() throws Exception {
        // C:\xampp\mysql\bin\mysql.exe: an empty file here for exists(), and on PATH (stubs/) the
        // link to the MariaDB client that runs.
        Files.write(PROGRAMS.resolve("C:\\xampp\\mysql\\bin\\mysql.exe"), new byte[0]);
        Files.writeString(PROGRAMS.resolve("C:\\SIETEX\\tabelas_comunicados.sql"),
                "DROP TABLE IF EXISTS comunicados_teste;\n"
                        + "CREATE TABLE comunicados_teste (id INT PRIMARY KEY, titulo VARCHAR(60));\n"
                        + "INSERT INTO comunicados_teste VALUES (1, 'Reunião de pais');\n");
        String saida = Ambiente.rodar("", "alvevio.ExecutaSQL");
        assertTrue(saida.contains("Fim"), saida);
        // The accented title reads back intact, so the script's text reached the database without
        // losing its characters.
        assertEquals("1|Reunião de pais", Ambiente.consulta("SELECT id, titulo FROM comunicados_teste"));
        Ambiente.executar("DROP TABLE comunicados_teste");
    }

    @Test
    void criarTabelasPhpPedeAoSistemaWeb() throws Exception {
        ServidorHttp.limpar();
        // The output must report success, and the server must have received the POST to
        // criarTabelas.php.
        String saida = Ambiente.rodar("", "alvevio.CriarTabelasPHP");
        assertTrue(saida.contains("Requisição bem-sucedida"), saida);
        assertTrue(ServidorHttp.requisicoes().stream()
                .anyMatch(r -> r.metodo().equals("POST") && r.caminho().equals("/escola/criarTabelas.php")));
    }

    @Test
    void httpGetUrlIdMostraAsUrlsDoCodigo5() throws Exception {
        // The pair of codigo 5 in stubs/urls.txt, the stand-in's data.
        String saida = Ambiente.rodar("", "alvevio.HttpGetUrlID");
        assertTrue(saida.contains("http://127.0.0.1/escola5/\nhttp://localhost/escola5/\n"), saida);
        // The URL list must have been fetched over HTTPS from the host urls.example.
        assertTrue(ServidorHttp.requisicoes().stream().anyMatch(r -> r.host().equals("urls.example") && r.https()));
    }

    @Test
    void gestorCopiaAsTabelasDasEscolasComONumeroDoContrato() throws Exception {
        // Gestor copies every schema escolaNNN that its user sees: a user of its own sees only
        // escola901 and gestor (not escola_teste, whose name has no number).
        boolean criada = Ambiente.consulta("SHOW DATABASES LIKE 'gestor'").isEmpty();
        // The test user and schema are dropped first, so a run left unfinished earlier does not
        // break this one.
        Ambiente.executar("DROP DATABASE IF EXISTS escola901", "DROP USER IF EXISTS 'gestor_teste'@'%'",
                "CREATE DATABASE escola901", "CREATE DATABASE IF NOT EXISTS gestor",
                "CREATE TABLE escola901.escolas (id INT AUTO_INCREMENT PRIMARY KEY, codigo INT, nome VARCHAR(30))",
                "INSERT INTO escola901.escolas (codigo, nome) VALUES (1, 'Escola A'), (2, 'Escola B')",
                "DROP TABLE IF EXISTS gestor.escolas",
                "CREATE TABLE gestor.escolas (id INT AUTO_INCREMENT PRIMARY KEY, numero_contrato INT, codigo INT, nome VARCHAR(30))",
                "CREATE USER 'gestor_teste'@'%'", "GRANT ALL ON escola901.* TO 'gestor_teste'@'%'",
                "GRANT ALL ON gestor.* TO 'gestor_teste'@'%'");
        // Gestor runs in a sibling folder with its own alvevio.properties, so it connects as
        // gestor_teste and sees only the two schemas granted to that user.
        Path pasta = Files.createDirectories(PROGRAMS.resolveSibling("Gestor"));
        Files.writeString(pasta.resolve("alvevio.properties"), "host=127.0.0.1:3306\nuser=gestor_teste\nkey=\ndb=escola901\n");
        String saida = processo(pasta, "java", "-cp", System.getProperty("java.class.path"), "alvevio.Gestor");
        // The number 901 comes from the schema name escola901.
        assertTrue(saida.contains("Número da escola: 901"), saida);
        // Each copied row of escola901.escolas gets numero_contrato 901.
        assertEquals("901|1|Escola A\n901|2|Escola B",
                Ambiente.consulta("SELECT numero_contrato, codigo, nome FROM gestor.escolas ORDER BY codigo"));
        Ambiente.executar("DROP DATABASE escola901", criada ? "DROP DATABASE gestor" : "DROP TABLE gestor.escolas",
                "DROP USER 'gestor_teste'@'%'");
    }

    @Test
    void generateSqlScriptECompareTableStructureAcusamAColunaNova() throws Exception {
        // NOT NULL DEFAULT 'x' must show up in the snapshot line that the regex below checks.
        Ambiente.executar("DROP TABLE IF EXISTS compara_teste",
                "CREATE TABLE compara_teste (id INT AUTO_INCREMENT PRIMARY KEY, nome VARCHAR(30) NOT NULL DEFAULT 'x')");
        Ambiente.rodar("", "compara.GenerateSQLScript");
        // (?s) lets .* cross lines. The line for compara_teste must hold the table name, a bar,
        // and its CREATE TABLE statement.
        assertTrue(Files.readString(PROGRAMS.resolve("web2025.007.txt"))
                .matches("(?s).*\ncompara_teste\\|CREATE TABLE compara_teste \\([^\n]* nome varchar\\(30\\)\\(30\\) NOT NULL DEFAULT 'x' \\);\n.*"));
        // A column added after the snapshot leaves exactly one table that differs.
        Ambiente.executar("ALTER TABLE compara_teste ADD COLUMN novo INT");
        Ambiente.rodar("", "compara.CompareTableStructure");
        String diferencas = Files.readString(PROGRAMS.resolve("comparaweb.txt"));
        // A split length of 2 means "Diferença encontrada" occurs exactly once, so no other table
        // was reported.
        assertTrue(diferencas.startsWith("-------Diferença encontrada na tabela: compara_teste -------\n")
                && diferencas.contains(" novo int(11) );") && diferencas.split("Diferença encontrada").length == 2, diferencas);
        Ambiente.executar("DROP TABLE compara_teste");
    }

    @Test
    void cepConsultaOsCepsDistintosDosAlunos() throws Exception {
        // The CEPs of stubs/ceps.txt, the viacep stand-in's data; 99999999 is not there.
        Ambiente.executar("DELETE FROM alunos", "DELETE FROM cep",
                "INSERT INTO alunos (matricula, cep, pai_cep, mae_cep, rsp_cep, co_cep) VALUES"
                        + " (1, '01001000', '20040002', '01001000', '99999999', '0100100')");
        // 01001000 appears twice among the student's CEPs, yet it yields one row, and 99999999
        // yields none.
        Ambiente.rodar("", "util.CEP");
        assertEquals("1001000|Praça da Sé|Sé|São Paulo|SP|11\n20040002|Rua da Assembleia|Centro|Rio de Janeiro|RJ|21",
                Ambiente.consulta("SELECT cep, logradouro, bairro, localidade, uf, ddd FROM cep ORDER BY cep"));
    }

    @Test
    void atualizacoesBaixaOsArquivosDaVersao() throws Exception {
        // The files of stubs/atualiza/2025007/ (versao 2025.007), the updates stand-in's data.
        Path origem = PROGRAMS.resolve("../../stubs/atualiza/2025007/atualizacoes/novidades.txt");
        Path destino = PROGRAMS.resolve("atualizacoes/novidades.txt");
        // The destination is deleted, so the file must really be downloaded again.
        Files.deleteIfExists(destino);
        String saida = processo(PROGRAMS, "java", "-jar", "Atualizacoes.jar");
        assertTrue(saida.contains("Arquivo atualizado com sucesso"), saida);
        assertEquals(Files.readString(origem), Files.readString(destino));
        // The times are compared in whole seconds: the downloaded file must carry the source
        // file's modification time.
        assertEquals(Files.getLastModifiedTime(origem).toMillis() / 1000, Files.getLastModifiedTime(destino).toMillis() / 1000);
    }

    @Test
    void financeiroMainInscreveOsAlunosDasSeriesDoEvento() throws Exception {
        Ambiente.executar("DELETE FROM matrics", "DELETE FROM alunos", "DELETE FROM eventdef", "DELETE FROM eventpln",
                "DELETE FROM eventprc", "DELETE FROM eventaln", "DELETE FROM eventfin",
                "INSERT INTO alunos (matricula, dia_vencimento) VALUES (1001, 10), (1002, 10)",
                "INSERT INTO matrics (matricula, codigo_escola, ano, grau_serie, turno, turma, seq, status) VALUES"
                        + " (1001, 1, 2025, 3, 'M', 1, 1, 'A'), (1002, 1, 2025, 6, 'T', 1, 2, 'A')",
                "INSERT INTO eventdef (codigo_escola, ano, codigo_evento, serie_inicial, serie_final, centro_de_custo,"
                        + " gera_apos_venc) VALUES (1, 2025, 7, 1, 5, 0, 'N')",
                "INSERT INTO eventpln (codigo_escola, ano, codigo_evento, numero_do_plano, data_prestacao1, anuidade_manha,"
                        + " anuidade_tarde, anuidade_noite) VALUES (1, 2025, 7, 1, '2025-02-10', '1200', '1300', '1400')",
                "INSERT INTO eventprc (codigo_escola, ano, codigo_evento, numero_do_plano, prestacao, data_vencimento,"
                        + " valor_manha) VALUES (1, 2025, 7, 1, 1, '2025-02-10', '100'), (1, 2025, 7, 1, 2, '2025-03-10', '100')");
        // The date field 0000-00-00 makes data_inscricao equal to CURDATE(). Student 1001, in
        // turno M, gets valor_anuidade 1200.0, the plan's anuidade_manha.
        Ambiente.rodar("1 2025 7 1 10 0 0000-00-00 1 9 MTN 1 9 1 99 A S\n", "financeiro.FinanceiroMain");
        // Only 1001: series 6 is outside the event's series 1 to 5.
        assertEquals("1001|1|2025|7|1|1|C|10|1200.0|999", Ambiente.consulta("SELECT matricula, codigo_escola, ano,"
                + " codigo_evento, numero_do_plano, data_inscricao = CURDATE(), situacao, dia_vencimento, valor_anuidade,"
                + " usr_criador FROM eventaln"));
        // Each installment in eventprc becomes one eventfin row with its own due date and situacao
        // N.
        assertEquals("1001|1|2025-02-10|N\n1001|2|2025-03-10|N",
                Ambiente.consulta("SELECT matricula, prestacao, data_vencimento, situacao FROM eventfin ORDER BY prestacao"));
        // Uma data informada é a da inscrição.
        Ambiente.executar("DELETE FROM eventaln", "DELETE FROM eventfin");
        // Same input as before, except for the date field.
        Ambiente.rodar("1 2025 7 1 10 0 2025-01-20 1 9 MTN 1 9 1 99 A S\n", "financeiro.FinanceiroMain");
        assertEquals("1001|2025-01-20", Ambiente.consulta("SELECT matricula, data_inscricao FROM eventaln"));
    }

    @Test
    void jTextAreaExampleMostraAs111LinhasNumaTelaXvfb() throws Exception {
        // xvfb-run -a picks a free virtual display, so Swing can open a window with no screen.
        // MainsTest$Janela is the binary name of the nested class.
        String saida = processo(PROGRAMS, "xvfb-run", "-a", "java", "-cp", System.getProperty("java.class.path"),
                "MainsTest$Janela");
        // 111 lines are one "This is a string..." line plus 110 "Another line" lines numbered 0 to
        // 109.
        assertEquals(111, saida.lines().filter(l -> l.equals("This is a string of text.")
                || l.matches("Another line of text: \\d+")).count(), saida);
        assertTrue(saida.contains("Another line of text: 0\n") && saida.contains("Another line of text: 109\n"), saida);
        assertTrue(saida.contains("barra de rolagem: true"), saida);
    }

    /** Runs JTextAreaExample.main and prints the text of the window's text area and whether it scrolls. */
    static class Janela {
        public static void main(String[] args) throws Exception {
            try {
                JTextAreaExample.main(args);
                // The empty task waits until the tasks that JTextAreaExample.main queued on the
                // event thread have run, so the window is built before it is read.
                SwingUtilities.invokeAndWait(() -> { });
                SwingUtilities.invokeAndWait(() -> {
                    for (Frame janela : Frame.getFrames()) {
                        if (janela instanceof JTextAreaExample j) {
                            // The casts rely on the layout: the scroll pane is the first child of
                            // the content pane, and the text area is the first child of the
                            // viewport's view.
                            JScrollPane rolagem = (JScrollPane) j.getContentPane().getComponent(0);
                            System.out.print(((JTextArea) ((Container) rolagem.getViewport().getView()).getComponent(0)).getText());
                            // isShowing is true only while the bar is on screen, which here means
                            // the text is taller than the visible area.
                            System.out.println("barra de rolagem: " + rolagem.getVerticalScrollBar().isShowing());
                        }
                    }
                });
            } finally {
                // The JVM ends even while the window keeps the event thread alive, and also when
                // something above threw, so processo's waitFor returns.
                System.exit(0);
            }
        }
    }

    @Test
    void runTimeERegPagIniciamJarsPeloCmd() throws Exception {
        // The jar that RunTime starts: here the pix.jar stand-in, which prints its name.
        Files.copy(PROGRAMS.resolve("pix.jar"), PROGRAMS.resolve("C:\\Sietex\\Programs\\jvm.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(PROGRAMS.resolve("jvm.log"));
        // Old logs are removed, so esperar only finds text written by this run.
        Files.deleteIfExists(PROGRAMS.resolve("pixws.log"));
        Ambiente.rodar("", "RunTime");
        // This one is started from the test's own JVM, not through Ambiente.rodar.
        IniciadorProcessoPix.startPixJarOld();
        // The jars run in the background, so the test polls their logs instead of reading output.
        assertTrue(esperar(PROGRAMS.resolve("jvm.log"), "pix.jar"));
        assertTrue(esperar(PROGRAMS.resolve("pixws.log"), "pix.jar"));
    }

    /** Writes a PDF with one page per text. */
    private static void pdf(Path arquivo, String... paginas) throws Exception {
        // A relative path of one name has no parent. toAbsolutePath makes getParent return the
        // real folder.
        Files.createDirectories(arquivo.toAbsolutePath().getParent());
        Document documento = new Document();
        try (OutputStream out = Files.newOutputStream(arquivo)) {
            // The writer must be attached before open so that the pages go to out.
            PdfWriter.getInstance(documento, out);
            documento.open();
            for (String pagina : paginas) {
                // In iText 5, newPage on a still-empty document adds no page, so n texts give
                // exactly n pages.
                documento.newPage();
                documento.add(new Paragraph(pagina));
            }
            // The document is closed inside the try, so the PDF is complete before the stream
            // closes.
            documento.close();
        }
    }

    /** Runs a command in pasta and gives what it printed (standard output and error). */
    private static String processo(Path pasta, String... comando) throws Exception {
        Process p = new ProcessBuilder(comando).directory(pasta.toFile()).redirectErrorStream(true).start();
        // Closing standard input gives the program end of input at once, so a read from it does
        // not hang.
        p.getOutputStream().close();
        // Output is read to the end before waitFor, so a full pipe cannot block the child. The
        // exit code is not checked.
        String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return saida;
    }

    /** Waits up to 30 s for the file to hold texto (what a program started in the background writes). */
    private static boolean esperar(Path arquivo, String texto) throws Exception {
        // 300 tries, 100 ms apart, give the 30 s limit.
        for (int i = 0; i < 300; i++) {
            // ISO-8859-1 maps every byte, so a log that is only partly written cannot make
            // readString throw.
            if (Files.exists(arquivo) && Files.readString(arquivo, StandardCharsets.ISO_8859_1).contains(texto)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
