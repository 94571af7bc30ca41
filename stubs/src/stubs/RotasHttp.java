package stubs;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.ServidorHttp.Requisicao;
import stubs.ServidorHttp.Resposta;

/**
 * Stand-in for what the HTTP servers that cannot be had here answer (routes of ServidorHttp):
 * - the school's PHP web system under /<pasta>/: email.php, pix_pgto_matricula.php, criarTabelas.php
 *   and the pix, metrics, agenda (sendNotifs) and frequencia controllers answer what they were
 *   asked; agenda getHorariosAuto answers the lines of horarios.txt in the working directory;
 *   create_diarioclasseController.php and any other .php make a PDF and answer ["<its URL>"] (as
 *   PHP's json_encode writes it), served under /<pasta>/pdf/; create_boletimpdfclasseController.php
 *   makes a PDF and answers its local path. The PDFs go to <java.io.tmpdir>/stubs-pdf.
 * - urls.example and vendor.example getUrlsID: the contract's pair from stubs/urls.txt;
 * - updates.example: the files of stubs/atualiza/<versao>/ with their md5 and mtime, and each file;
 * - viacep.com.br: the CEPs of stubs/ceps.txt, {"erro": true} for another.
 */
public class RotasHttp {

    /** stubs/ of the project: the classes are in target/test-classes. */
    static final Path STUBS = pastaStubs();
    static final Path PDFS = Paths.get(System.getProperty("java.io.tmpdir"), "stubs-pdf");
    private static final AtomicInteger numero = new AtomicInteger();

    static void registrar() {
        ServidorHttp.rota("/email.php", RotasHttp::eco);
        ServidorHttp.rota("/Controller/financeiro_pix_controller.php", RotasHttp::eco);
        ServidorHttp.rota("/Controller/metrics_controller.php", RotasHttp::eco);
        ServidorHttp.rota("/Controller/frequencia_controller.php", RotasHttp::eco);
        ServidorHttp.rota("/pix_pgto_matricula.php", RotasHttp::eco);
        ServidorHttp.rota("/criarTabelas.php", RotasHttp::eco);
        ServidorHttp.rota("/Controller/agenda_controller.php", r -> "getHorariosAuto".equals(parametros(r).get("action"))
                ? Resposta.json(new JSONObject().put("horarios", linhas(Paths.get("horarios.txt"))).toString())
                : eco(r));
        ServidorHttp.rota("/create_diarioclasseController.php", RotasHttp::pdfPorUrl);
        ServidorHttp.rota("/create_boletimpdfclasseController.php", r -> {
            Map<String, String> p = parametros(r);
            String nome = "boletim" + p.getOrDefault("action", "").replace("newPdf", "_") + "_" + p.get("usuario") + "_" + p.get("etapa") + ".pdf";
            return Resposta.texto(200, pdf(nome, r).toAbsolutePath().toString());
        });
        ServidorHttp.rota("/pdf/", r -> {
            Path arquivo = PDFS.resolve(Paths.get(r.caminho()).getFileName().toString());
            return Files.isRegularFile(arquivo) ? new Resposta(200, "application/pdf", Files.readAllBytes(arquivo))
                    : Resposta.texto(404, "não encontrado: " + r.caminho());
        });
        ServidorHttp.rota("/urls/controller.php", r -> {
            JSONArray urls = new JSONArray();
            for (String linha : linhas(STUBS.resolve("urls.txt"))) {
                String[] c = linha.split(";", -1);
                if (c[0].equals(parametros(r).get("codigo"))) {
                    urls.put(new JSONObject().put("url_interno", c[1]).put("url_externo", c[2]));
                }
            }
            return Resposta.json(urls.toString());
        });
        ServidorHttp.rota("/arquivos/atualiza/listar_versao.php", r -> {
            Path pasta = STUBS.resolve("atualiza").resolve(parametros(r).getOrDefault("versao", ""));
            JSONArray lista = new JSONArray();
            if (Files.isDirectory(pasta)) {
                try (Stream<Path> arquivos = Files.walk(pasta)) {
                    for (Path f : (Iterable<Path>) arquivos.filter(Files::isRegularFile).sorted()::iterator) {
                        String rel = pasta.relativize(f).toString().replace('\\', '/');
                        lista.put(new JSONObject()
                                .put("path", rel.startsWith("gestor/") || rel.startsWith("web/") ? "/" + rel : rel)
                                .put("modified", Files.getLastModifiedTime(f).toMillis() / 1000)
                                .put("md5", md5(f)));
                    }
                }
            }
            return Resposta.json(lista.toString());
        });
        ServidorHttp.rota("/arquivos/atualiza/enviar_arquivo.php", r -> {
            Map<String, String> p = parametros(r);
            Path pasta = STUBS.resolve("atualiza").resolve(p.getOrDefault("versao", "")).normalize();
            Path arquivo = pasta.resolve(p.getOrDefault("arquivo", "").replaceFirst("^/+", "")).normalize();
            return arquivo.startsWith(pasta) && Files.isRegularFile(arquivo)
                    ? new Resposta(200, "application/octet-stream", Files.readAllBytes(arquivo))
                    : Resposta.texto(404, "arquivo não encontrado");
        });
        ServidorHttp.rota("/ws/", r -> {
            String[] partes = r.caminho().split("/");
            if (partes.length != 4 || !partes[2].matches("\\d{8}") || !partes[3].equals("json")) {
                return Resposta.texto(400, "CEP inválido");
            }
            List<String> ceps = linhas(STUBS.resolve("ceps.txt"));
            String[] chaves = ceps.get(0).split(";", -1);
            for (String linha : ceps.subList(1, ceps.size())) {
                String[] c = linha.split(";", -1);
                if (c[0].replace("-", "").equals(partes[2])) {
                    JSONObject cep = new JSONObject();
                    for (int i = 0; i < chaves.length; i++) {
                        cep.put(chaves[i], c[i]);
                    }
                    return Resposta.json(cep.toString());
                }
            }
            return Resposta.json("{\"erro\": true}");
        });
    }

    /** What no route answers: another .php of the PHP system makes a PDF; anything else is 404. */
    static Resposta livre(Requisicao r) throws IOException {
        return r.caminho().endsWith(".php") ? pdfPorUrl(r) : Resposta.texto(404, "não encontrado: " + r.caminho());
    }

    /** A PHP page that did its job: it answers the action and the values it was given. */
    private static Resposta eco(Requisicao r) {
        JSONObject resposta = new JSONObject(parametros(r)).put("status", "ok");
        return Resposta.json(resposta.toString());
    }

    /** Makes the PDF that the request asks for and answers ["<its URL>"], slashes escaped as by PHP. */
    private static Resposta pdfPorUrl(Requisicao r) throws IOException {
        String pagina = Paths.get(r.caminho()).getFileName().toString().replace(".php", "");
        String nome = pagina + "_" + numero.incrementAndGet() + ".pdf";
        pdf(nome, r);
        String url = "http://" + r.host() + "/" + r.caminho().split("/")[1] + "/pdf/" + nome;
        return Resposta.json(new JSONArray().put(url).toString().replace("/", "\\/"));
    }

    /** Writes a PDF holding the page asked for and its values. */
    private static Path pdf(String nome, Requisicao r) throws IOException {
        Files.createDirectories(PDFS);
        Path arquivo = PDFS.resolve(nome);
        Document documento = new Document();
        try (OutputStream out = Files.newOutputStream(arquivo)) {
            PdfWriter.getInstance(documento, out);
            documento.open();
            documento.add(new Paragraph(r.caminho()));
            for (Map.Entry<String, String> p : parametros(r).entrySet()) {
                documento.add(new Paragraph(p.getKey() + ": " + p.getValue()));
            }
            documento.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
        return arquivo;
    }

    static Map<String, String> parametros(Requisicao r) {
        Map<String, String> parametros = new LinkedHashMap<>();
        if (r.query() != null) {
            for (String par : r.query().split("&")) {
                int i = par.indexOf('=');
                parametros.put(decodificar(i < 0 ? par : par.substring(0, i)), decodificar(i < 0 ? "" : par.substring(i + 1)));
            }
        }
        return parametros;
    }

    private static String decodificar(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The lines of a small data file, without blank lines and "#" comments; none if it is missing. */
    private static List<String> linhas(Path arquivo) throws IOException {
        List<String> linhas = new ArrayList<>();
        if (Files.exists(arquivo)) {
            for (String linha : Files.readAllLines(arquivo, StandardCharsets.UTF_8)) {
                if (!linha.isBlank() && !linha.startsWith("#")) {
                    linhas.add(linha.trim());
                }
            }
        }
        return linhas;
    }

    private static String md5(Path arquivo) throws IOException {
        try (InputStream in = Files.newInputStream(arquivo)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(in.readAllBytes());
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Path pastaStubs() {
        try {
            return Paths.get(RotasHttp.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .resolve("../../stubs").normalize();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
