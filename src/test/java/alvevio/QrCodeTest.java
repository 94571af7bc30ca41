/*
 * Runs the QR code and image commands of SincronizaThread against two folders under the working
 * directory, IMAGENS and BITMAPS. Before each test both folders are emptied and recreated.
 * ContextoGlobal is then set to the service context with those two folders as pasta_leitura and
 * caminho_bitmaps, and after each test the service context is set again. The tests check which
 * files appear in each folder, decode the QR content with ZXing, and read image sizes. Commands
 * driven by an input file must also delete that file when they succeed.
 */
package alvevio;

import static alvevio.Ambiente.DATA;
import static alvevio.Ambiente.arquivo;
import static alvevio.Ambiente.consulta;
import static alvevio.Ambiente.executar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** The QR code and image commands. */
class QrCodeTest {

    // These jobs upper-case monitmen.pasta_leitura and caminho_bitmaps (Windows paths) before use, so
    // here they are folders named in upper case, relative to the working directory.
    private static final Path IMAGENS = Paths.get("IMAGENS");
    private static final Path BITMAPS = Paths.get("BITMAPS");

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @BeforeEach
    void pastas() throws Exception {
        // Files.walk yields a folder before its contents, so reverse order deletes children first
        // and the folder last. File.delete returns false instead of throwing, and those results
        // are ignored.
        for (Path pasta : List.of(IMAGENS, BITMAPS)) {
            if (Files.exists(pasta)) {
                try (Stream<Path> arquivos = Files.walk(pasta)) {
                    arquivos.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            // Recreates the folder the walk just deleted, or creates it on the first run.
            Files.createDirectories(pasta);
        }
        // contextoServico runs first, so the two folder paths set next replace whatever it set.
        Ambiente.contextoServico();
        ContextoGlobal.setgMonitmen_pasta_leitura(IMAGENS + "/");
        ContextoGlobal.setgMonitmen_caminho_bitmaps(BITMAPS + "/");
    }

    @AfterEach
    void contexto() throws Exception {
        // Tests change ContextoGlobal, so the service context is set again after each one.
        Ambiente.contextoServico();
    }

    private static void rodar(String caminho, String comando) throws Exception {
        new SincronizaThread().run(caminho, comando, "", "");
    }

    /**
     * Decodes the QR code in an image file with ZXing; decode throws if no code is found, which
     * fails the test.
     */
    private static String qr(Path imagem) throws Exception {
        BufferedImage img = ImageIO.read(imagem.toFile());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)))).getText();
    }

    private static List<String> nomes(Path pasta) throws Exception {
        try (Stream<Path> arquivos = Files.list(pasta)) {
            // Sorting the file names makes the comparison independent of listing order.
            return arquivos.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void masAcessQRCodeCriaUmPngPorMascaraValida() throws Exception {
        LocalDate hoje = LocalDate.now();
        // Validity is compared with today's date: a mask valid until today still counts,
        // yesterday's does not, and an empty mask is skipped even though it is valid.
        executar("DELETE FROM masacess", "INSERT INTO masacess (mascara, data_validade) VALUES ('A1B2', '" + hoje.plusDays(1)
                + "'), ('C3D4', '" + hoje + "'), ('E5F6', '" + hoje.minusDays(1) + "'), ('', '" + hoje + "')");
        rodar("", "MasAcessQRCode");

        assertEquals(List.of("A1B2.png", "C3D4.png"), nomes(IMAGENS));
        assertEquals("A1B2", qr(IMAGENS.resolve("A1B2.png")));
        assertEquals("C3D4", qr(IMAGENS.resolve("C3D4.png")));
    }

    @Test
    void qrCodeMatriculaCriaUmJpgPorAluno() throws Exception {
        // Each student gets QR<matricula>.jpg, and its code holds just the matricula.
        executar("DELETE FROM alunos", "INSERT INTO alunos (matricula) VALUES (1001), (1002)");
        rodar("", "QRCodeMatricula");

        assertEquals(List.of("QR1001.jpg", "QR1002.jpg"), nomes(IMAGENS));
        assertEquals("1002", qr(IMAGENS.resolve("QR1002.jpg")));
    }

    @Test
    void regPagQRcodeEQrcodepixCriamJpgEBmpDoPix() throws Exception {
        // C3 has no pix text and C4 has no imagem_pix "S", so only C1 and C2 should get images.
        executar("DELETE FROM regpag", "INSERT INTO regpag (id_cobranca, pix, imagem_pix) VALUES"
                + " ('C1', 'pix-c1', 'S'), ('C2', 'pix-c2', 'S'), ('C3', '', 'S'), ('C4', 'pix-c4', '')");
        // Sem a pasta das imagens nada é gravado, e o arquivo fica para a próxima vez.
        Files.delete(IMAGENS);
        // Each line is id},{pix text and should give <id>.jpg in IMAGENS and <id>.bmp in BITMAPS.
        String arquivo = arquivo("qrcodepix_ok.sql_1", "Q1},{pix-q1", "Q2},{pix-q2");
        rodar(arquivo, "qrcodepix");
        assertTrue(Files.exists(Paths.get(arquivo)));
        Files.createDirectories(IMAGENS);
        // RegPagQRcode takes no file. The second qrcodepix run reuses the file the first run kept,
        // now that the folder exists.
        rodar("", "RegPagQRcode");
        rodar(arquivo, "qrcodepix");

        assertEquals(List.of("C1.jpg", "C2.jpg", "Q1.jpg", "Q2.jpg"), nomes(IMAGENS));
        assertEquals(List.of("C1.bmp", "C2.bmp", "Q1.bmp", "Q2.bmp"), nomes(BITMAPS));
        // The BMP holds the same pix text as a readable QR code.
        assertEquals("pix-c2", qr(BITMAPS.resolve("C2.bmp")));
        assertEquals("pix-q1", qr(IMAGENS.resolve("Q1.jpg")));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void deletarTodosQRcodesQuitadosApagaAsImagensDasCobrancasPagas() throws Exception {
        // P1 (situacao Q) and P2 (situacao B) count as paid and N1 (N) does not, so every
        // extension of P1 and P2 is removed from both folders while N1's files stay.
        executar("DELETE FROM regpag", "INSERT INTO regpag (id_cobranca, situacao) VALUES ('P1', 'Q'), ('P2', 'B'), ('N1', 'N')");
        // Empty files are enough, since only names are checked.
        for (Path p : List.of(IMAGENS.resolve("P1.png"), IMAGENS.resolve("P1.jpg"), BITMAPS.resolve("P1.bmp"),
                IMAGENS.resolve("P2.jpg"), IMAGENS.resolve("N1.jpg"), BITMAPS.resolve("N1.bmp"))) {
            Files.createFile(p);
        }
        rodar("", "deletarTodosQRcodesQuitados");

        assertEquals(List.of("N1.jpg"), nomes(IMAGENS));
        assertEquals(List.of("N1.bmp"), nomes(BITMAPS));
    }

    @Test
    void cefQrCodeGuardaOCopiaEColaComCrcEGravaOEinternet() throws Exception {
        Ambiente.contextoServico();
        // One QR definition for bank 104. nossonum has two bank 104 numbers and one for bank 1,
        // which must get no code.
        executar("DELETE FROM caixa_definicao_qrcode", "DELETE FROM nossonum",
                "INSERT INTO caixa_definicao_qrcode VALUES (104, 1, 1234, 'ESCOLA ALVEVIO DE ENSINO FUNDAMENTAL', 'SAO PAULO')",
                "INSERT INTO nossonum (codigo_banco, nosso_numero) VALUES (104, '12345678901234567'), (104, '12345678901234568'), (1, '12345678901234567')");
        // The file name ends in a dot; any earlier copy is removed so the whole contents can be
        // compared.
        Path einternet = DATA.resolve("transf/einternet.");
        Files.deleteIfExists(einternet);
        // The first line names bank 104 and 1; each later line is one nosso_numero.
        String arquivo = arquivo("CefQrCode_ok.sql_1", "104},{1", "12345678901234567", "12345678901234568");
        rodar(arquivo, "CefQrCode");

        // CRC16/CCITT-FALSE worked out apart (Python's binascii.crc_hqx(texto, 0xFFFF)).
        String inicio = "00020101021226860014br.gov.bcb.pix2564pix-qrcode.caixa.gov.br/api/v2/cobv/CO01101234012345678901234567";
        // The merchant name from the table is cut to its first 25 characters, trailing space
        // included: "ESCOLA ALVEVIO DE ENSINO ". The four characters after the final 6304 field
        // are the checksum.
        String fim = "5204000053039865802BR5925ESCOLA ALVEVIO DE ENSINO 6009SAO PAULO62070503***6304";
        String primeiro = inicio + fim + "FCA0";
        // The second number differs only in its last digit, 7 to 8, so the start is edited at its
        // end and the checksum changes.
        String segundo = inicio.replaceAll("7$", "8") + fim + "6B07";
        // Rows come back in id order; the bank 1 row keeps a null qrcode_pix.
        assertEquals("104|12345678901234567|" + primeiro + "\n104|12345678901234568|" + segundo + "\n1|12345678901234567|null",
                consulta("SELECT codigo_banco, nosso_numero, qrcode_pix FROM nossonum ORDER BY id"));
        // Three header lines come first, then one bank;number;text line per generated code.
        assertEquals(List.of("99999999", "99999999", "CEFQRCODE", "104;12345678901234567;" + primeiro, "104;12345678901234568;" + segundo),
                Files.readAllLines(einternet));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void converterJPEGtoBMPConverteCadaJpgDaPasta() throws Exception {
        // The source folder sits inside IMAGENS, so pastas() clears it before each test.
        Path origem = Files.createDirectories(IMAGENS.resolve("jpg"));
        for (String nome : List.of("GAB1001.jpg", "GAB1002.jpg")) {
            // Blank 40x30 images are enough; only names and width are checked.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", origem.resolve(nome).toFile());
        }
        // As the four-argument command line "ConverterJPEGtoBMP <arquivo> <pasta> <destino>" passes them.
        new SincronizaThread().run("", "ConverterJPEGtoBMP", origem.toString(), BITMAPS + "/");

        assertEquals(List.of("GAB1001.bmp", "GAB1002.bmp"), nomes(BITMAPS));
        // The source JPGs are gone after conversion.
        assertEquals(List.of(), nomes(origem));
        assertEquals(40, ImageIO.read(BITMAPS.resolve("GAB1002.bmp").toFile()).getWidth());
    }

    @Test
    void compressor3x4CortaEReduzCadaImagemDaArvoreParaBmp() throws Exception {
        Path fotos = Files.createDirectories(IMAGENS.resolve("fotos/turma1"));
        // A PNG with alpha, as phones send them, and a JPG in a subfolder.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB), "png", IMAGENS.resolve("fotos/ana.png").toFile());
        ImageIO.write(new BufferedImage(300, 500, BufferedImage.TYPE_INT_RGB), "jpg", fotos.resolve("bia.jpg").toFile());
        // The file's one line is the absolute root folder, and the job must also reach the turma1
        // subfolder.
        String arquivo = arquivo("compressor3x4_ok.sql_1", IMAGENS.resolve("fotos").toAbsolutePath().toString());
        rodar(arquivo, "compressor3x4");

        // Each BMP is written beside its source with the extension changed.
        for (Path bmp : List.of(IMAGENS.resolve("fotos/ana.bmp"), fotos.resolve("bia.bmp"))) {
            BufferedImage img = ImageIO.read(bmp.toFile());
            // Both inputs, landscape 800x600 and portrait 300x500, must come out at 159x212; 159 ×
            // 4 = 212 × 3 = 636, so that is exactly 3:4.
            assertTrue(img != null && img.getWidth() == 159 && img.getHeight() == 212, bmp.toString());
        }
    }
}
