/*
 * Brings local program files up to date from an update server. atualizar reads the contract number
 * and version from `computex` and two local base folders from `monitmen`. It then fetches a JSON
 * list of files (path, MD5, modification time) for that version and maps each path to a local path
 * confined to its base folder. A file is downloaded only when it is missing or its MD5 differs,
 * and each download gets up to three attempts that are checked against the MD5. Results are
 * gathered as LogItem entries and passed to WebhookService at the end.
 */
package atualizacoes;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.util.StatusPrinter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import alvevio.ConexaoPropertiesHikari;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Atualizacoes {

    private static final Logger logger = LoggerFactory.getLogger(Atualizacoes.class);

    public static void main(String[] args) {

        configureLogging();

        try {
            logger.info("Compilado: 28/05/2025 10:36 Iniciando...");

            Atualizacoes executar = new Atualizacoes();
            executar.atualizar();
            logger.info("Finalizando...");

        } catch (Exception e) {
            logger.error("Erro na execução do programa", e);
        }
    }

    public void atualizar() throws SQLException, NoSuchAlgorithmException, IOException {

        logger.info("Iniciando processo de atualização...");

        // Instancia o WebhookService
        WebhookService webhook = new WebhookService();

        // Lista para armazenar os logs
        List<LogItem> logs = new ArrayList<>();

        // These defaults stay in effect when a query returns no row. The contract number stays 0,
        // and empty base paths resolve against the working directory.
        Integer numero_contrato = 0;
        String versao = "";
        String gestorLocal = "";
        String webLocal = "";
        // Never assigned here, so paths outside /gestor/ and /web/ are placed under the working
        // directory.
        String localPath = "";
        String Url = "";

        String SERVER_URL = "https://updates.example/arquivos/atualiza/";
        String LISTAR_VERSAO_ENDPOINT = "listar_versao.php?versao=";
        String RECEBER_ARQUIVO_ENDPOINT1 = "enviar_arquivo.php?versao=";
        String RECEBER_ARQUIVO_ENDPOINT2 = "arquivo=";

        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

            // An early return here, or after a failed SELECT, skips the webhook call at the end,
            // so no log list is sent.
            if (connection == null) {
                logger.error("A conexão com o banco de dados não pôde ser estabelecida.");
                return;
            }
            logger.debug("Conexão com o banco de dados estabelecida.");

            try (PreparedStatement selectComputexStmt = connection
                    .prepareStatement("SELECT numero_contrato, versao FROM computex WHERE 1");
                    PreparedStatement selectMonitMenStmt = connection
                            .prepareStatement("SELECT pasta_leitura, caminho_bitmaps FROM monitmen WHERE 1")) {

                // Ler número do contrato e versão da tabela computex
                try (ResultSet res = selectComputexStmt.executeQuery()) {
                    if (res.next()) {
                        numero_contrato = res.getInt("numero_contrato");
                        // Dots are removed so the version fits the query string, e.g. "3.2.1"
                        // becomes "321".
                        versao = res.getString("versao").replace(".", "");
                        logger.debug("Dados do contrato: numero_contrato={}, versao={}", numero_contrato, versao);
                    }
                } catch (SQLException e) {
                    logger.error("Erro ao executar a consulta SELECT em 'computex'", e);
                    return;
                }

                // Ler caminhos locais da tabela monitmen
                try (ResultSet res = selectMonitMenStmt.executeQuery()) {
                    if (res.next()) {
                        // The stored paths are normalized to the install root. For example,
                        // "d:\app\bitmaps\fotos\" becomes "D:\APP\", and "d:\app\transf\" likewise
                        // becomes "D:\APP\" for webLocal. Doubled backslashes are collapsed first,
                        // so the suffix removal still matches them.
                        gestorLocal = res.getString("caminho_bitmaps").toUpperCase()
                                .replace("\\\\", "\\")
                                .replace("BITMAPS\\FOTOS\\", "");
                        webLocal = res.getString("pasta_leitura").toUpperCase()
                                .replace("\\\\", "\\")
                                .replace("TRANSF\\", "");
                        logger.debug("Caminhos locais: gestorLocal={}, webLocal={}", gestorLocal, webLocal);
                    }
                } catch (SQLException e) {
                    logger.error("Erro ao executar a consulta SELECT em 'monitmen'", e);
                    return;
                }
            }

            // The listing URL takes the dotless version as its only parameter.
            Url = SERVER_URL + LISTAR_VERSAO_ENDPOINT + versao;
            logger.info("URL de atualização gerada: {}", Url);

            try {
                List<FileInfo> filesInfo = readURL(Url);
                logger.debug("Arquivos a serem processados: {}", filesInfo);

                for (FileInfo fileInfo : filesInfo) {
                    String filePath = fileInfo.getPath();
                    String remoteMD5 = fileInfo.getMd5();
                    long serverModifiedTime = fileInfo.getModified();
                    logger.debug("Processando arquivo: path={}, md5={}, modified={}", filePath, remoteMD5,
                            serverModifiedTime);

                    Path localFilePath;
                    try {
                        localFilePath = determineLocalFilePath(filePath, gestorLocal, webLocal, localPath);
                    } catch (IllegalArgumentException e) {
                        logger.error("Caminho de arquivo inválido: {}", filePath, e);
                        logs.add(new LogItem("WARN", "Caminho de arquivo inválido", filePath));
                        continue;
                    }

                    boolean shouldDownload = true;

                    if (Files.exists(localFilePath)) {
                        String localMD5 = calculateMD5(localFilePath);
                        // equals is case-sensitive and calculateMD5 yields lowercase hex, so the
                        // server's hash must also be lowercase to be recognized as matching.
                        if (remoteMD5.equals(localMD5)) {
                            shouldDownload = false;
                            logger.info("Arquivo já está atualizado: {}", localFilePath);

                            logs.add(new LogItem("INFO", "Arquivo baixado",
                                    localFilePath.toString()));
                        } else {
                            logger.warn("MD5 mismatch para o arquivo {}: Local={}, Remoto={}", localFilePath, localMD5,
                                    remoteMD5);
                        }
                    }

                    if (shouldDownload) {
                        logger.debug("Iniciando download do arquivo: {}", filePath);
                        try {
                            // Encoding turns "/" into %2F and spaces into "+", e.g. "/web/a b.js"
                            // becomes "%2Fweb%2Fa+b.js". The full path then travels as a single
                            // query value.
                            String encodedArquivo = URLEncoder.encode(filePath, StandardCharsets.UTF_8);
                            downloadFile(SERVER_URL + RECEBER_ARQUIVO_ENDPOINT1 + versao + "&"
                                    + RECEBER_ARQUIVO_ENDPOINT2 + encodedArquivo, localFilePath, serverModifiedTime,
                                    remoteMD5);
                            logger.info("Arquivo atualizado com sucesso: {}", localFilePath);
                            logs.add(new LogItem("INFO", "Arquivo atualizado com sucesso",
                                    localFilePath.toString()));
                        } catch (IOException e) {
                            logger.error("Erro ao baixar o arquivo: {}", fileInfo.getPath(), e);
                            logs.add(new LogItem("WARN", "Erro ao baixar o arquivo", fileInfo.getPath()));
                        }
                    }
                }
            } catch (IOException e) {
                // Failure to fetch or read the listing ends processing for the whole run, but it
                // is still recorded in the logs that are sent.
                logger.error("Erro ao ler a URL: {}", Url, e);
                logs.add(new LogItem("WARN", "Erro ao ler a URL", Url));
            }

        } // Conexão fecha automaticamente com try-with-resources

        webhook.analytics(numero_contrato, logs);// Registrar logs
    }

    /**
     * Saves the response to a temporary file and then parses it with Gson as a list of FileInfo.
     * The temporary file is deleted whether the download or the parse fails or succeeds.
     */
    private static List<FileInfo> readURL(String urlString) throws IOException {
        URL url = URI.create(urlString).toURL();
        Path tempFile = Files.createTempFile("fileinfo_", ".json");

        // Baixar o conteúdo da URL para o arquivo temporário
        try (InputStream in = url.openStream()) {
            Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.deleteIfExists(tempFile);
            throw e;
        }

        // Ler o conteúdo do arquivo temporário usando BufferedReader
        try (BufferedReader reader = Files.newBufferedReader(tempFile)) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass carries the generic List<FileInfo> type, which a
            // plain class literal cannot express.
            return gson.fromJson(reader, new TypeToken<List<FileInfo>>() {
            }.getType());
        } finally {
            // Excluir o arquivo temporário após a leitura
            Files.deleteIfExists(tempFile);
        }
    }

    /**
     * Retries up to three times with no pause between attempts. An attempt counts as successful
     * only when the written file's MD5 matches remoteMD5. After three failures it throws
     * IOException naming the URL, and the last downloaded content is left on disk.
     */
    private static void downloadFile(String url, Path localFilePath, long serverModifiedTime, String remoteMD5)
            throws IOException, NoSuchAlgorithmException {
        int maxAttempts = 3;
        int attempt = 0;
        boolean success = false;

        while (attempt < maxAttempts && !success) {
            attempt++;
            try {
                logger.info("Tentativa {} de baixar o arquivo: {}", attempt, url);

                // Ensure parent directories exist
                if (localFilePath.getParent() != null && !Files.exists(localFilePath.getParent())) {
                    Files.createDirectories(localFilePath.getParent());
                }

                // Download the file
                try (InputStream in = URI.create(url).toURL().openStream()) {
                    // REPLACE_EXISTING overwrites any stale local copy in place.
                    Files.copy(in, localFilePath, StandardCopyOption.REPLACE_EXISTING);
                    logger.info("Arquivo baixado: {}", localFilePath);
                }

                // Set last modified timestamp
                FileTime fileTime = FileTime.fromMillis(serverModifiedTime * 1000L); // Converting seconds to
                                                                                     // milliseconds
                Files.setLastModifiedTime(localFilePath, fileTime);

                // Verificar MD5
                String localMD5 = calculateMD5(localFilePath);
                // The timestamp is already set before this check, so a file that fails the check
                // still carries the server's time, which is in seconds and multiplied by 1000
                // (1000 becomes 1000000 ms).
                if (remoteMD5.equals(localMD5)) {
                    success = true;
                    logger.info("Arquivo verificado com sucesso: {}", localFilePath);
                } else {
                    logger.warn("MD5 não corresponde: Local={}, Remoto={}", localMD5, remoteMD5);
                }
            } catch (IOException | NoSuchAlgorithmException e) {
                // Errors from a single attempt are swallowed here so the loop can try again.
                logger.error("Erro ao baixar ou verificar o arquivo na tentativa {}: {}", attempt, url, e);
            }

            if (!success && attempt < maxAttempts) {
                logger.info("Tentativa de baixar novamente: {}", url);
            }
        }

        if (!success) {
            throw new IOException("Falha ao baixar o arquivo após " + maxAttempts + " tentativas: " + url);
        }
    }

    /**
     * Streams the file in 8 KB chunks, so large files are never held in memory. It returns 32
     * lowercase hex characters, one pair for each of the 16 digest bytes.
     */
    private static String calculateMD5(Path filePath) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream is = Files.newInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Formatting a byte with %02x gives its unsigned value, so the byte -1 prints as "ff"
            // and not as a sign-extended value.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * A JSON entry from the listing, filled in by Gson. The field names must match the JSON keys
     * path, modified and md5.
     */
    public static class FileInfo {
        private String path;
        /**
         * Seconds since the epoch, as downloadFile multiplies it by 1000 to get milliseconds.
         */
        private long modified;
        private String md5;

        public FileInfo() {
        }

        public FileInfo(String path, long modified, String md5) {
            this.path = path;
            this.modified = modified;
            this.md5 = md5;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getModified() {
            return modified;
        }

        public void setModified(long modified) {
            this.modified = modified;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        @Override
        public String toString() {
            return "FileInfo{path='" + path + "', modified=" + modified + ", md5='" + md5 + "'}";
        }
    }

    /**
     * Replaces the logging configuration with a logback.xml from the working directory when one
     * exists. Otherwise the current configuration stays. main ignores the returned flag.
     */
    private static boolean configureLogging() {
        File logbackConfigFile = new File("logback.xml");
        if (logbackConfigFile.exists() && logbackConfigFile.isFile()) {
            // The cast assumes Logback is the SLF4J implementation in use. reset clears the
            // existing appenders before the file is applied.
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            context.reset();

            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);

            try {
                configurator.doConfigure(logbackConfigFile);
                System.out.println("Configuração do Logback carregada de " + logbackConfigFile.getAbsolutePath());
                StatusPrinter.printInCaseOfErrorsOrWarnings(context);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            System.out.println("Arquivo de configuração (logback.xml) não encontrado no diretório atual, vai usar Defalt.");
            return false;
        }
    }

    /**
     * Routes a server path to a local base by its prefix and converts backslashes to slashes. For
     * example, "/gestor/bin/app.jar" with gestorLocal "D:\APP\" resolves to D:\APP\bin\app.jar.
     */
    private static Path determineLocalFilePath(String filePath, String gestorLocal, String webLocal,
            String localPath) {
        if (filePath.startsWith("/gestor/")) {
            return resolveInside(gestorLocal, filePath.substring("/gestor/".length()).replace("\\", "/"));
        } else if (filePath.startsWith("/web/")) {
            return resolveInside(webLocal, filePath.substring("/web/".length()).replace("\\", "/"));
        } else {
            return resolveInside(localPath, filePath.replace("\\", "/"));
        }
    }

    /**
     * Rejects any relative path that, once normalized, lies outside base. With base D:\APP, "../x"
     * normalizes to D:\x and throws. Path.startsWith compares whole name elements, so D:\APP2 does
     * not count as inside D:\APP. The returned path is the joined one, not the normalized one.
     */
    private static Path resolveInside(String base, String relative) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = Paths.get(base, relative);
        if (!target.toAbsolutePath().normalize().startsWith(basePath)) {
            throw new IllegalArgumentException("Caminho fora da pasta de destino: " + relative);
        }
        return target;
    }

}
