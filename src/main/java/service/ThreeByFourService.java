/*
 * Downloads an image from a URL into the configured bitmaps folder, runs the 3x4 compressor on the
 * downloaded file, then deletes the file whether processing succeeded or not. The file name is the
 * last segment of the URL, and it is checked so that it stays inside the folder. Any failure is
 * logged and rethrown to the caller.
 */
package service;

import alvevio.ContextoGlobal;

import image.ImageCompressor3x4;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreeByFourService {

    private static final Logger logger = LoggerFactory.getLogger(ThreeByFourService.class);

    public void processar(String urlImagem) throws Exception {
        var sDestino = ContextoGlobal.getgMonitmen_caminho_bitmaps();
        // Everything after the last "/" is taken, including any query string. A URL ending in
        // ".../fotos/a.jpg" gives "a.jpg", and one ending in "/" gives an empty name.
        var nomeArquivo = urlImagem.substring(urlImagem.lastIndexOf("/") + 1);
        Path destinoImagem = null;

        try {
            Path pastaDestino = Path.of(sDestino).toAbsolutePath().normalize();
            Path caminhoArquivo = Path.of(sDestino, nomeArquivo);
            Path caminhoResolvido = caminhoArquivo.toAbsolutePath().normalize();
            // Normalizing catches names like "..", which resolve outside the folder. The equals
            // test rejects an empty name, which resolves to the folder itself. The throw happens
            // before destinoImagem is set, so the finally block deletes nothing.
            if (!caminhoResolvido.startsWith(pastaDestino) || caminhoResolvido.equals(pastaDestino)) {
                throw new IllegalArgumentException("Nome de arquivo inválido: " + nomeArquivo);
            }
            destinoImagem = caminhoArquivo;

            logger.info("Destino imagens: {}", sDestino);
            logger.info("Nome arquivo: {}", nomeArquivo);
            logger.info("Caminho completo: {}", destinoImagem);

            // Baixar a imagem
            try (InputStream in = new URL(urlImagem).openStream()) {
                // An existing file with the same name, for example one left by an earlier call, is
                // overwritten.
                Files.copy(in, destinoImagem, StandardCopyOption.REPLACE_EXISTING);
                logger.info("Imagem baixada com sucesso: {}", destinoImagem);
            }

            // Processar imagem
            try (var compressor = new ImageCompressor3x4()) {
                logger.info("Iniciando processamento 3x4 da imagem: {}", destinoImagem);
                compressor.processarImagem(destinoImagem.toString());
                logger.info("Processamento 3x4 finalizado: {}", destinoImagem);
            }

        } catch (Exception e) {
            logger.error("Erro durante o processamento da imagem: {}", urlImagem, e);
            throw e;
        } finally {
            // This is null only when the name check failed. Otherwise the file is removed after
            // the compressor has already been closed.
            if (destinoImagem != null) {
                try {
                    if (Files.deleteIfExists(destinoImagem)) {
                        logger.info("Imagem temporaria removida: {}", destinoImagem);
                    } else {
                        logger.warn("Imagem nao encontrada para exclusao: {}", destinoImagem);
                    }
                } catch (Exception e) {
                    // Deletion errors are only logged, so they never replace the exception being
                    // rethrown above.
                    logger.error("Erro ao apagar imagem temporaria: {}", destinoImagem, e);
                }
            }
        }
    }
}
