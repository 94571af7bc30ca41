/*
 * Lists the files of one directory whose names end with a given suffix, oldest modification first,
 * creating the directory when it is missing. When the counter is nonzero, each matching .sql or
 * .ws file is first renamed with an _ok marker and the renamed paths are returned instead; a file
 * that cannot be renamed, or has neither extension, is left out.
 */
package alvevio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListarArquivos {

    private static final Logger logger = LoggerFactory.getLogger(ListarArquivos.class);

    /**
     * contador is only read; zero selects plain listing and any other value selects
     * rename-then-list.
     */
    public File[] RetornaListaFilesTerminaLivres(String sCaminho, String sExtencao, AtomicInteger contador) throws IOException {
        // Verifica se o caminho é um diretório
        Path diretorio = Paths.get(sCaminho);
         // createDirectories also creates missing parents, and a newly created directory yields an
         // empty array.
         if (!Files.exists(diretorio)) {
        Files.createDirectories(diretorio);
        } else if (!Files.isDirectory(diretorio)) {
            throw new IllegalArgumentException("O caminho fornecido não é um diretório válido: " + sCaminho);
        }

        // Files.list does not descend into subdirectories, and try-with-resources closes the
        // directory stream.
        try (Stream<Path> pathStream = Files.list(diretorio)) {
            if (contador.get() == 0) {
                // Sorted by last-modified time ascending; a file whose time cannot be read sorts
                // last.
                return pathStream
                        .filter(path -> path.getFileName().toString().endsWith(sExtencao))
                        .sorted(Comparator.comparingLong(this::getLastModifiedTime))
                        .map(Path::toFile)
                        .toArray(File[]::new);
            } else {
                return pathStream
                        .filter(path -> path.getFileName().toString().endsWith(sExtencao))
                        .map(path -> {
                            // The rename runs as the stream is consumed; a file that fails to move
                            // maps to null and is filtered out.
                            if (marcarComoLiberado(path)) {
                                // Rebuilds the path of the renamed file, for example lote.ws
                                // becomes lote_ok.ws, so the sort and the result see the new name.
                                return path.resolveSibling(path.getFileName().toString()
                                        .replace(".sql", "_ok.sql")
                                        .replace(".ws", "_ok.ws"));
                            }
                            return null;
                        })
                        .filter(path -> path != null)
                        .sorted(Comparator.comparingLong(this::getLastModifiedTime))
                        .map(Path::toFile)
                        .toArray(File[]::new);
            }
        }
    }

    /**
     * Replaces every occurrence of the extension text with _ok plus it, for example carga.sql
     * becomes carga_ok.sql; names ending in neither extension return false and are not touched.
     */
    public static boolean marcarComoLiberado(Path path) {
        String fileName = path.getFileName().toString();
        if (fileName.endsWith(".sql")) {
            return renomearArquivo(path, fileName.replace(".sql", "_ok.sql"));
        } else if (fileName.endsWith(".ws")) {
            return renomearArquivo(path, fileName.replace(".ws", "_ok.ws"));
        }
        return false;
    }

    private static boolean renomearArquivo(Path origem, String novoNome) {
        Path destino = origem.resolveSibling(novoNome);
        try {
            // Without options, Files.move fails when the target already exists; that and any other
            // IOException become false rather than being thrown.
            Files.move(origem, destino);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private long getFileSize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            logger.error("Erro ao obter tamanho do arquivo: ", e);
            return -1;
        }
    }

    private long getLastModifiedTime(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            logger.error("Erro ao obter data de modificação: ", e);
            // Long.MAX_VALUE puts a file with an unreadable time at the end of the ascending sort.
            return Long.MAX_VALUE;
        }
    }
}
