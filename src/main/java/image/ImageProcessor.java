package image;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sibling of ImageCompressor3x4 (command compressor): the same walk and BMP output, without
 * the 3x4 crop, so the image keeps its proportion within 159x213.
 */
public class ImageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ImageProcessor.class);

    /**
     * Only the first line of the file is used, as the root directory to scan. The file is kept,
     * as ImageCompressor3x4 keeps it.
     */
    public static void processarImagens(String caminhoArquivo) {
        String linha;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(caminhoArquivo), StandardCharsets.ISO_8859_1))) {
            linha = reader.readLine();
        } catch (IOException e) {
            logger.error("Erro ao ler o arquivo com o caminho do diretório", e);
            return;
        }

        if (linha == null || !new File(linha).isDirectory()) {
            logger.error("Diretório inválido: {}", linha);
            return;
        }

        processarDiretorio(new File(linha));
    }

    private static void processarDiretorio(File diretorio) {
        File[] arquivos = diretorio.listFiles();
        if (arquivos == null) {
            return;
        }

        for (File arquivo : arquivos) {
            if (arquivo.isDirectory()) {
                processarDiretorio(arquivo);
            } else if (ImageCompressor3x4.isImagem(arquivo)) {
                try {
                    BufferedImage img = ImageIO.read(arquivo);
                    if (img != null) {
                        logger.info("Convertendo para BMP: {}", arquivo.getAbsolutePath());
                        BufferedImage imgRedimensionada = Thumbnails.of(img).size(159, 213).asBufferedImage();
                        ImageCompressor3x4.salvarComoBMP(imgRedimensionada, arquivo);
                    }
                } catch (IOException e) {
                    logger.error("Erro ao processar: " + arquivo.getAbsolutePath(), e);
                }
            }
        }
    }
}
