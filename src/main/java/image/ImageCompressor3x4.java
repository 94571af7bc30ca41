/*
 * Turns photos into small 3:4 BMP images saved beside the originals, which are kept.
 * processarImagens reads a directory path from the first line of an ISO-8859-1 text file and walks
 * that tree recursively, while processarImagem handles a single file. Every file that isImagem
 * accepts is read, center-cropped to 3:4 by cortarParaProporcao, scaled to fit a 159x213 box with
 * Thumbnailator and written out by salvarComoBMP. close only logs, so instances can be used in
 * try-with-resources.
 */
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

public class ImageCompressor3x4 implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ImageCompressor3x4.class);    

    public void processarImagens(String arquivoComCaminho) {
        String linha;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arquivoComCaminho), StandardCharsets.ISO_8859_1))) {
            // Only the first line is used; any further lines are ignored.
            linha = reader.readLine();
        } catch (IOException e) {
            logger.error("Erro ao ler o arquivo com o caminho do diretório", e);
            return;
        }

        // readLine returns null when the file is empty, so there is no path to check.
        if (linha == null) {
            logger.error("Diretório inválido: {}", linha);
            return;
        }

        File diretorio = new File(linha);
        if (!diretorio.exists() || !diretorio.isDirectory()) {
            logger.error("Diretório inválido: {}", linha);
            return;
        }

        processarDiretorio(diretorio);
    }

    private void processarDiretorio(File diretorio) {
        // listFiles returns null on an I/O error, which simply ends this branch of the walk.
        File[] arquivos = diretorio.listFiles();
        if (arquivos == null) {
            return;
        }

        for (File arquivo : arquivos) {
            if (arquivo.isDirectory()) {
                processarDiretorio(arquivo);
            } else if (isImagem(arquivo)) {
                try {
                    // ImageIO.read returns null when no installed reader handles the format (for
                    // example .webp without a plugin), and such files are skipped here without a
                    // log entry.
                    BufferedImage img = ImageIO.read(arquivo);
                    if (img != null) {
                        logger.info("Convertendo para BMP (3x4): {}", arquivo.getAbsolutePath());
                        img = cortarParaProporcao(img, 3, 4); // Proporção 3:4
                        // Thumbnailator keeps the aspect ratio by default, and 159/213 is slightly
                        // narrower than 3:4, so the width is the limiting side: a 600x800 crop
                        // comes out at about 159x212.
                        BufferedImage imgRedimensionada = Thumbnails.of(img).size(159, 213).asBufferedImage();
                        salvarComoBMP(imgRedimensionada, arquivo);
                    }
                } catch (IOException e) {
                    // Only this file is abandoned; the walk goes on with the remaining entries.
                    logger.error("Erro ao processar: " + arquivo.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Cuts the widest centred region with the requested ratio and truncates fractional sizes. For
     * a 1000x1000 image and 3:4, 1.0 > 0.75 so the width becomes 750 and x = 125, giving 750x1000;
     * for 600x1000, 0.6 <= 0.75 so the height becomes 800 and y = 100. getSubimage shares pixel
     * data with the source image.
     */
    public static BufferedImage cortarParaProporcao(BufferedImage img, int larguraProporcional, int alturaProporcional) {
        int largura = img.getWidth();
        int altura = img.getHeight();

        float proporcaoDesejada = (float) larguraProporcional / alturaProporcional;
        float proporcaoAtual = (float) largura / altura;

        int novaLargura = largura, novaAltura = altura;
        if (proporcaoAtual > proporcaoDesejada) {
            novaLargura = (int) (altura * proporcaoDesejada);
        } else {
            novaAltura = (int) (largura / proporcaoDesejada);
        }

        int x = (largura - novaLargura) / 2;
        int y = (altura - novaAltura) / 2;

        return img.getSubimage(x, y, novaLargura, novaAltura);
    }

    public static void salvarComoBMP(BufferedImage imagem, File arquivoOriginal) throws IOException {
        // The case-insensitive pattern replaces only a trailing image extension, so "Foto.JPG"
        // becomes "Foto.bmp"; ImageIO.write overwrites any existing file of that name.
        String novoNome = arquivoOriginal.getAbsolutePath().replaceAll("(?i)\\.(jpg|jpeg|png|webp)$", ".bmp");
        File arquivoBMP = new File(novoNome);
        // BMP has no alpha channel: the image is drawn on white RGB first.
        BufferedImage rgb = new BufferedImage(imagem.getWidth(), imagem.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(imagem, 0, 0, java.awt.Color.WHITE, null);
        ImageIO.write(rgb, "bmp", arquivoBMP);
        logger.info("Salvo como: {}", arquivoBMP.getAbsolutePath());
    }

    public static boolean isImagem(File file) {
        // Lower-casing lets ".PNG" or ".Jpeg" match; only the name is checked, not the content.
        String nome = file.getName().toLowerCase();
        return nome.endsWith(".jpg") || nome.endsWith(".jpeg") || nome.endsWith(".png") || nome.endsWith(".webp");
    }

    public void processarImagem(String caminhoImagem) {
        File arquivo = new File(caminhoImagem);
        // The file must exist and carry one of the accepted extensions; otherwise it is logged and
        // skipped.
        if (!arquivo.exists() || !isImagem(arquivo)) {
            logger.error("Arquivo invalido: {}", caminhoImagem);
            return;
        }

        try {
            BufferedImage img = ImageIO.read(arquivo);
            if (img == null) {
                logger.error("Nao foi possivel ler a imagem: {}", caminhoImagem);
                return;
            }

            logger.info("Convertendo para BMP (3x4): {}", arquivo.getAbsolutePath());
            img = cortarParaProporcao(img, 3, 4); // Ajusta para proporção 3:4
            BufferedImage imgRedimensionada = Thumbnails.of(img).size(159, 213).asBufferedImage();
            salvarComoBMP(imgRedimensionada, arquivo);

        } catch (IOException e) {
            logger.error("Erro ao processar imagem: {}", caminhoImagem, e);
        }
    }

    @Override
    public void close() {
        // Aqui, qualquer recurso que precise ser liberado pode ser fechado.
        // Atualmente não há recursos que precisem de fechamento explícito.
        // Este método garante que a classe possa ser usada com try-with-resources.
        logger.info("Recursos liberados em ImageCompressor3x4.");
    }

}
