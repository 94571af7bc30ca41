package libre2pdfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import alvevio.Ambiente;
import alvevio.SincronizaThread;

/** The jobs that hand on to outside programs: the contract script, LibreOffice, sc, and the images. */
class LibrePdfTest {
    static final Path CONTRATOS = Ambiente.DATA.resolve("contratos");

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
        // python.script=../stubs/contrato.py, as from Programs/ of the repository
        Files.createDirectories(Ambiente.PROGRAMS.resolveSibling("stubs"));
        Files.copy(Ambiente.PROGRAMS.resolve("../../stubs/contrato.py"), Ambiente.PROGRAMS.resolveSibling("stubs/contrato.py"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    static void limparContratos() throws Exception {
        Files.createDirectories(CONTRATOS);
        for (File f : CONTRATOS.toFile().listFiles()) {
            f.delete();
        }
    }

    @Test
    void contratodadosGeraUmPdfPorAluno() throws Exception {
        limparContratos();
        Ambiente.executar("DELETE FROM contrato_dados");
        String arquivo = Ambiente.arquivo("contratodados_1.sql", "ano;matricula;modelo;numero;dados",
                "2025;1001;CONTRATO;1;Nome=Ana;Resp=João", "2025;1002;CONTRATO;1;Nome=Caio");
        new SincronizaThread().run(arquivo, "contratodados", "", "");
        for (String m : new String[] {"1001", "1002"}) {
            Path pdf = CONTRATOS.resolve(m + "_2025_CONTRATO_1.pdf");
            assertTrue(Files.exists(pdf), pdf.toString());
            assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4));
        }
        assertFalse(new File(arquivo).exists());
    }

    @Test
    void pdfContratoMatriculaSoOAlunoIndicadoEAllSoOsPendentes() throws Exception {
        limparContratos();
        Files.writeString(CONTRATOS.resolve("1001_2025_CONTRATO_1.rtf"), "{\\rtf1 Ana}");
        Files.writeString(CONTRATOS.resolve("1002_2025_CONTRATO_1.rtf"), "{\\rtf1 Caio}");
        String arquivo = Ambiente.arquivo("pdfContratoMatricula_1.sql", "1002");
        new SincronizaThread().run(arquivo, "pdfContratoMatricula", "", "");
        Path pdf1001 = CONTRATOS.resolve("1001_2025_CONTRATO_1.pdf"), pdf1002 = CONTRATOS.resolve("1002_2025_CONTRATO_1.pdf");
        assertTrue(Files.exists(pdf1002));
        assertFalse(Files.exists(pdf1001));
        assertFalse(new File(arquivo).exists());

        // pdfContratoAll converts what has no up-to-date PDF: 1001 only, 1002's PDF stays as it is
        pdf1002.toFile().setLastModified(System.currentTimeMillis() + 60_000);
        long antes = pdf1002.toFile().lastModified();
        new SincronizaThread().run("", "pdfContratoAll", "", ""); // takes no file
        assertTrue(Files.exists(pdf1001));
        assertEquals(antes, pdf1002.toFile().lastModified());
    }

    @Test
    void iniciarServicoPedeCadaServicoAoSc() throws Exception {
        Path log = Ambiente.PROGRAMS.resolve("sc.log");
        Files.deleteIfExists(log);
        String arquivo = Ambiente.arquivo("IniciarServico_1.sql", "Spooler", "", "MariaDB");
        new SincronizaThread().run(arquivo, "IniciarServico", "", "");
        assertEquals("Spooler\nMariaDB\n", Files.readString(log));
        assertFalse(new File(arquivo).exists());
    }

    @Test
    void compressorGeraBmpSemCortar() throws Exception {
        Path fotos = Ambiente.DATA.resolve("fotos");
        Files.createDirectories(fotos.resolve("turma"));
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB), "png", fotos.resolve("a.png").toFile());
        ImageIO.write(new BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB), "jpg", fotos.resolve("turma/b.jpg").toFile());
        String arquivo = Ambiente.arquivo("compressor_1.sql", fotos.toString());
        new SincronizaThread().run(arquivo, "compressor", "", "");
        Files.delete(Path.of(arquivo)); // kept by the job, as compressor3x4 keeps it
        // the proportion is kept: 300x200 -> 159x106, 200x400 -> 107x213 (3x4 would crop to 159x212)
        BufferedImage a = ImageIO.read(fotos.resolve("a.bmp").toFile()), b = ImageIO.read(fotos.resolve("turma/b.bmp").toFile());
        assertEquals("159x106 107x213", a.getWidth() + "x" + a.getHeight() + " " + b.getWidth() + "x" + b.getHeight());
    }
}
