/*
 * Converts images to BMP and builds QR code images from text lines. ConverterJPEG sweeps a whole
 * folder, while the single-file methods each handle one path. All of them copy the decoded image
 * onto an opaque RGB canvas over white and write it as BMP. ConverterFromTxtToBmpDestino writes a
 * JPG QR code for each text line and then hands that file to ConverterIndividualJpgToBmp, which
 * deletes the JPG once the BMP is written. Destination paths are built by plain string
 * concatenation, so destino must end with a separator.
 */
package qrcode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Converter implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Converter.class);

    /**
     * Converts each folder entry whose name ends in "jpg" (case-sensitive, no dot needed) into a
     * BMP of the same name in destino and deletes the original after a successful write; other
     * files are left alone. A failure on one file is logged and the sweep moves on to the next.
     */
    public void ConverterJPEG(String diretorio, String destino) throws IOException {
        logger.info("Origem:{} Destino:{}", diretorio, destino);
        File file = new File(diretorio);
        File[] afile = file.listFiles();
        // listFiles returns null when the path is not a readable directory, so the method logs it
        // and returns without touching anything.
        if (afile == null) {
            logger.error("Diretório inválido: {}", diretorio);
            return;
        }
        for (int i = 0, j = afile.length; i < j; i++) {
            File arquivo = afile[i];
            String sName = arquivo.getName();
            if (arquivo.getName().endsWith("jpg")) {

                // Only the trailing "jpg" is swapped, so "GAB12.jpg" becomes "GAB12.bmp".
                sName = sName.replaceAll("jpg$", "bmp");
                logger.info("Nome: {}", sName);
                BufferedImage bufferedImage;
                try {
                    bufferedImage = ImageIO.read(new File(arquivo.getPath()));
                    bufferedImage.getColorModel();
                    // create a blank, RGB, same width and height
                    BufferedImage newBufferedImage = new BufferedImage(bufferedImage.getWidth(),
                            bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
                    // draw a white background and puts the originalImage on it.
                    newBufferedImage.createGraphics().drawImage(bufferedImage, 0, 0, java.awt.Color.WHITE, null);
                    // save a image using newBufferedImage
                    ImageIO.write(newBufferedImage, "bmp", new File(destino + sName));
                    // Deletion comes only after ImageIO.write has returned, so a failed write
                    // leaves the JPG in place for a later run.
                    if (arquivo.delete()) {
                        logger.info("{} foi deletado!", arquivo.getName());
                    }
                } catch (IOException erro) {
                    logger.error("Erro durante a operação: {} - {} ", sName, erro);
                }

            }
        }
    }

    /**
     * Reads the text file as ISO-8859-1 and makes one 300x300 QR code per line. The code holds the
     * line with every "GAB" removed and is saved as destino + line + ".jpg", then converted in the
     * same folder. For example, the line "GAB77" gives a code holding "77" that ends as destino +
     * "GAB77.bmp".
     */
    public void ConverterFromTxtToBmpDestino(String FILENAME, String destino) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                StandardCharsets.ISO_8859_1))) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                // salvar em jpg
                int size = 300;
                String nomeArquivo = linha + ".jpg";
                logger.info("Arquivo Origem:{} Destino:{}", FILENAME, destino + nomeArquivo);
                try (FileOutputStream f = new FileOutputStream(destino + nomeArquivo)) {
                    ByteArrayOutputStream out = QRCode.from(linha.replace("GAB", "")).to(ImageType.JPG)
                            .withSize(size, size).stream();
                    f.write(out.toByteArray());
                } catch (FileNotFoundException ex) {
                    logger.error("Erro: ", ex);
                    // A failed write skips the conversion for this line, since there is no JPG to
                    // read.
                    continue;
                } catch (IOException ex) {
                    logger.error("Erro: ", ex);
                    continue;
                }
                // converte o jpg gerado para bmp no destino
                ConverterIndividualJpgToBmp(destino + nomeArquivo, destino);

            }
            System.err.println("Fim");
        }
    } // ConverterFromTxtToBmpDestino

    /**
     * Converts one JPG into destino, with the name's trailing "jpg" changed to "bmp", and deletes
     * the source after the write. Read and write errors are logged, not rethrown.
     */
    public void ConverterIndividualJpgToBmp(String FILENAME, String destino) throws IOException {
        File file = new File(FILENAME);
        String sName = file.getName();
        sName = sName.replaceAll("jpg$", "bmp");
        logger.info("Arquivo Origem:{} Destino:{}", FILENAME, destino + sName);
        BufferedImage bufferedImage;
        try {
            bufferedImage = ImageIO.read(new File(file.getPath()));
            bufferedImage.getColorModel();
            // create a blank, RGB, same width and height
            BufferedImage newBufferedImage = new BufferedImage(bufferedImage.getWidth(),
                    bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            // draw a white background and puts the originalImage on it.
            newBufferedImage.createGraphics().drawImage(bufferedImage, 0, 0, java.awt.Color.WHITE, null);
            // save a image using newBufferedImage
            ImageIO.write(newBufferedImage, "bmp", new File(destino + sName));
            if (file.delete()) {
                logger.info("{} foi deletado!", file.getName());
            }            
        } catch (IOException erro) {
            logger.error("Erro durante a operação: {} - {} ", sName, erro);
        }
    }
        
    /**
     * Does the same conversion as ConverterIndividualJpgToBmp but keeps the source JPG, so the
     * caller can still use it after the call.
     */
    public void ConverterQRcodeIndividualJpgToBmp(String FILENAME, String destino) throws IOException {
        File file = new File(FILENAME);
        String sName = file.getName();
        sName = sName.replaceAll("jpg$", "bmp");
        logger.info("Arquivo Origem:{} Destino:{}", FILENAME, destino + sName);
        BufferedImage bufferedImage;
        try {
            bufferedImage = ImageIO.read(new File(file.getPath()));
            bufferedImage.getColorModel();
            // create a blank, RGB, same width and height
            BufferedImage newBufferedImage = new BufferedImage(bufferedImage.getWidth(),
                    bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            // draw a white background and puts the originalImage on it.
            newBufferedImage.createGraphics().drawImage(bufferedImage, 0, 0, java.awt.Color.WHITE, null);
            // save a image using newBufferedImage
            ImageIO.write(newBufferedImage, "bmp", new File(destino + sName));
        } catch (IOException erro) {
            logger.error("Erro durante a operação: {} - {} ", sName, erro);
        }
    }    
    
    /**
     * No resources are held, so closing only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em converter.");
    }
}
