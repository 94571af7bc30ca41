/*
 * Finds the contract documents (odt, fodt, docx, doc, rtf) in the contracts folder and turns them
 * to PDF, all of a call's documents in one soffice run. Libre2Pdfs picks those whose PDF is
 * missing or stale, while Libre2Pdf picks by a name read from a dropped file and then deletes that
 * file. Both list candidates through documentos and hand the chosen files to converter, which
 * builds the command line and runs it through ExecutarComandoPython.executar. pastaContratos and
 * converter read alvevio.properties again on each call, so a changed setting takes effect without
 * a restart.
 */
package libre2pdfs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the contract documents of the contracts folder (setting contratos.pasta, default
 * ../Data/contratos/, beside Data/sql/) to PDF with LibreOffice (setting soffice, default soffice
 * on PATH): "soffice --headless --convert-to pdf --outdir <pasta> <arquivos>".
 */
public class LibrePdf {

    private static final Logger logger = LoggerFactory.getLogger(LibrePdf.class);
    /**
     * The limit covers the whole batch, since every chosen document goes into the same soffice
     * process.
     */
    private static final long TEMPO_LIMITE = 300; // segundos

    /** Every document that has no .pdf, or an older one. */
    public void Libre2Pdfs() throws SQLException {
        File pasta = pastaContratos();
        List<File> pendentes = new ArrayList<>();
        for (File documento : documentos(pasta)) {
            // Only the last extension is swapped: "1001_contrato.docx" gives "1001_contrato.pdf".
            // documentos only returns names that end in an extension, so a replacement always
            // happens.
            File pdf = new File(pasta, documento.getName().replaceAll("\\.[^.]*$", ".pdf"));
            // A PDF whose time is older than the document is redone. An equal time counts as up to
            // date.
            if (!pdf.exists() || pdf.lastModified() < documento.lastModified()) {
                pendentes.add(documento);
            }
        }
        // An empty list is fine here: converter logs that there is nothing to convert and starts
        // no process.
        converter(pasta, pendentes);
    }

    /**
     * The first line of the dropped file names the document (its file name) or the matricula
     * (documents named "<matricula>_..."); those are converted and the file is deleted.
     */
    public void Libre2Pdf(String caminho) throws IOException, SQLException {
        String linha;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(caminho), ISO_8859_1))) {
            linha = reader.readLine();
        }
        // A blank first line still falls through to the deletion below, so the dropped file is
        // removed either way.
        if (linha == null || linha.isBlank()) {
            logger.error("Documento ou matrícula não informado em {}", caminho);
        } else {
            String nome = linha.trim();
            File pasta = pastaContratos();
            List<File> escolhidos = new ArrayList<>();
            for (File documento : documentos(pasta)) {
                // With nome "1001", both "1001_contrato.odt" and "1001_aditivo.docx" are chosen,
                // but "10010_contrato.odt" is not. An exact match compares the whole file name,
                // extension included.
                if (documento.getName().equals(nome) || documento.getName().startsWith(nome + "_")) {
                    escolhidos.add(documento);
                }
            }
            if (escolhidos.isEmpty()) {
                logger.info("Nenhum documento de {} em {}", nome, pasta);
            }
            converter(pasta, escolhidos);
        }
        // The file is removed whether or not anything was converted. It is only kept when reading
        // it threw, because that exception leaves the method before this point.
        File fileTxt = new File(caminho);
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /** The contracts folder; also the working directory of the contract script. */
    static File pastaContratos() {
        // The default is relative, so it resolves against the process's working directory.
        return new File(ExecutarComandoPython.propriedades().getProperty("contratos.pasta", "../Data/contratos/"));
    }

    private static List<File> documentos(File pasta) {
        List<File> documentos = new ArrayList<>();
        File[] arquivos = pasta.listFiles();
        // listFiles gives null for a missing folder or a plain file. The empty list then makes
        // converter log that there is nothing to convert.
        if (arquivos == null) {
            logger.error("Pasta de contratos inválida: {}", pasta.getAbsolutePath());
            return documentos;
        }
        for (File arquivo : arquivos) {
            // The name is lowercased, so "CONTRATO.DOCX" matches. The .pdf outputs never match, so
            // they are not fed back in.
            if (arquivo.isFile() && arquivo.getName().toLowerCase().matches(".*\\.(odt|fodt|docx|doc|rtf)$")) {
                documentos.add(arquivo);
            }
        }
        return documentos;
    }

    private static void converter(File pasta, List<File> documentos) {
        if (documentos.isEmpty()) {
            logger.info("Nenhum documento a converter em {}", pasta.getAbsolutePath());
            return;
        }
        // The List.of result is copied into an ArrayList because List.of cannot grow, and the
        // document paths are appended after the fixed options.
        List<String> comando = new ArrayList<>(List.of(
                ExecutarComandoPython.propriedades().getProperty("soffice", "soffice"),
                "--headless", "--convert-to", "pdf", "--outdir", pasta.getAbsolutePath()));
        for (File documento : documentos) {
            comando.add(documento.getAbsolutePath());
        }
        try {
            // executar gives false on a timeout or a nonzero exit code. Then only executar's own
            // log line records the outcome.
            if (ExecutarComandoPython.executar(new ProcessBuilder(comando), TEMPO_LIMITE, "soffice")) {
                logger.info("{} documento(s) convertido(s) para PDF em {}", documentos.size(), pasta.getAbsolutePath());
            }
        } catch (IOException e) {
            logger.error("Erro ao executar o LibreOffice", e);
        } catch (InterruptedException e) {
            logger.error("LibreOffice interrompido", e);
            // Restores the interrupt flag that InterruptedException cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }
}
