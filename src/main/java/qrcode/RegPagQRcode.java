/*
 * Builds payment QR codes from Pix payloads. Each code is written as a JPG under the reading
 * folder's "IMAGENS\PIX\" path, plus a BMP copy under the bitmap folder's "PIX\" path.
 * criaRegPagQRcode does this for every qualifying regpag row, criaQRcodePix does it for one charge
 * id and payload, and criarQRcodePix feeds criaQRcodePix from a text file of pairs. File names
 * come from the charge id, so each write is first checked with dentroDaPasta. Each conversion goes
 * through the shared Converter, which keeps the JPG.
 */
package qrcode;

import alvevio.ConexaoPropertiesHikari;
import alvevio.ContextoGlobal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegPagQRcode implements AutoCloseable{
    private static final Logger logger = LoggerFactory.getLogger(RegPagQRcode.class);
    /**
     * Converter keeps no fields, so one instance serves every call from both generators.
     */
    private final Converter converter = new Converter();
   
    
    // Criar o arquivo jpg
    public void criaRegPagQRcode() throws IOException {
        int atualizados = 0;
       
        try (Connection connection = ConexaoPropertiesHikari.getConnection(); 
                Statement stm = connection.createStatement()) {
                        
            String sXampp = "";
            String sDestino = "";
            sXampp = ContextoGlobal.getgMonitmen_pasta_leitura().toUpperCase().replace("TRANSF\\", "IMAGENS\\PIX\\");
            // Line breaks in the configured path would otherwise end up inside the file name.
            sXampp = sXampp.replaceAll("(\\r|\\n)", "");//Remove quebras de linha
            sDestino = ContextoGlobal.getgMonitmen_caminho_bitmaps().toUpperCase().replace("FOTOS\\", "PIX\\");

            // The query skips rows with an empty pix or imagem_pix. The file name comes from
            // id_cobranca and the QR content from pix.
            try ( ResultSet res = stm.executeQuery("SELECT `id_cobranca`, `pix`, `imagem_pix` FROM `regpag` WHERE `imagem_pix` <> ''  AND `pix` <> ''")) {
                while (res.next()) {
                    String sNome = res.getString("id_cobranca");
                    String sImagem = res.getString("pix");
                    int size = 300;
                    String nomeArquivo = sXampp + sNome + ".jpg";

                    logger.info("criaRegPagQRcode:" + nomeArquivo);
                    // id_cobranca becomes part of the path, so a value with separators or ".."
                    // that resolves outside sXampp is logged and skipped.
                    if (!dentroDaPasta(sXampp, nomeArquivo)) {
                        logger.error("Nome de arquivo fora da pasta de destino: {}", nomeArquivo);
                        continue;
                    }
                    try ( FileOutputStream f = new FileOutputStream(nomeArquivo)) {
                        ByteArrayOutputStream out
                                = QRCode.from(sImagem
                                )
                                        .to(ImageType.JPG).withSize(size, size).stream();
                        f.write(out.toByteArray());
                    } catch (FileNotFoundException ex) {
                        // Esta captura especificamente problemas na criação do arquivo
                        logger.error("Erro ao criar arquivo QR Code: ", ex);
                        continue;
                    } catch (IOException ex) {
                        // Captura outros problemas de I/O (como falha ao escrever)
                        logger.error("Erro de IO ao criar QR Code: ", ex);
                        continue;
                    }
                    // The count rises only after the JPG is written. The BMP conversion logs its
                    // own errors and does not affect the count.
                    atualizados++;
                    converter.ConverterQRcodeIndividualJpgToBmp(nomeArquivo, sDestino);
                }
            }

        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
        }
        logger.info("QRCode(s) Processado(s):" + atualizados);
    }
    
    // Criar o arquivo jpg
    public void criaQRcodePix(String id_cobranca, String pix) throws IOException {
        int atualizados = 0;
       
        try (Connection connection = ConexaoPropertiesHikari.getConnection(); 
                Statement stm = connection.createStatement()) {
                        
            String sXampp = "";
            String sDestino = "";
            sXampp = ContextoGlobal.getgMonitmen_pasta_leitura().toUpperCase().replace("TRANSF\\", "IMAGENS\\PIX\\");
            sXampp = sXampp.replaceAll("(\\r|\\n)", "");//Remove quebras de linha
            sDestino = ContextoGlobal.getgMonitmen_caminho_bitmaps().toUpperCase().replace("FOTOS\\", "PIX\\");
            sDestino = sDestino.replaceAll("(\\r|\\n)", "");

                    String sNome = id_cobranca;
                    String sImagem = pix;
                    int size = 300;
                    String nomeArquivo = sXampp + sNome + ".jpg";

                    logger.info("criaQRcodePix:" + nomeArquivo);
                    if (dentroDaPasta(sXampp, nomeArquivo)) {
                    try ( FileOutputStream f = new FileOutputStream(nomeArquivo)) {
                        ByteArrayOutputStream out
                                = QRCode.from(sImagem
                                )
                                        .to(ImageType.JPG).withSize(size, size).stream();
                        f.write(out.toByteArray());
                    } catch (FileNotFoundException ex) {
                        // Esta captura especificamente problemas na criação do arquivo
                        logger.error("Erro ao criar arquivo QR Code: ", ex);
                        // Rethrowing lets criarQRcodePix stop and keep its input file.
                        throw ex;
                    } catch (IOException ex) {
                        // Captura outros problemas de I/O (como falha ao escrever)
                        logger.error("Erro de IO ao criar QR Code: ", ex);
                        throw ex;
                    }
                    atualizados++;
                    converter.ConverterQRcodeIndividualJpgToBmp(nomeArquivo, sDestino);
                    } else {
                        logger.error("Nome de arquivo fora da pasta de destino: {}", nomeArquivo);
                    }

            connection.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
        }
        logger.info("QRCode(s) Processado(s):" + atualizados);
    }    
    
    /**
     * Each line holds a charge id and a payload separated by the literal "},{"; for example,
     * "42},{XYZ" gives id "42" and payload "XYZ". Fields after the second are ignored. The input
     * file is deleted only when every line was read without an exception escaping.
     */
    public void criarQRcodePix(String FILENAME) throws IOException {
        String[] campos = null;
        boolean concluido = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),
                StandardCharsets.ISO_8859_1))) {
            String linha = null;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote is needed because braces are regex metacharacters. The -1
                    // limit keeps trailing empty fields, so "42},{" yields an empty payload
                    // instead of a missing one.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    criaQRcodePix(campos[0], campos[1]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro durante a operação: ", exception);
                }
            } //while
            concluido = true;
        } finally {
            File fileTxt = new File(FILENAME);
            // An IOException from criaQRcodePix leaves concluido false, so the file is kept for
            // another run.
            if (concluido && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
        } //try
    }
    
    /**
     * Takes the folder as the parent of prefixo + ".jpg", which is prefixo itself when it ends
     * with a separator. It then compares canonical paths component by component, so "PIX2\a.jpg"
     * does not count as inside "PIX". Any resolution failure, or a missing parent, counts as
     * outside.
     */
    private static boolean dentroDaPasta(String prefixo, String nomeArquivo) {
        try {
            File pasta = new File(prefixo + ".jpg").getAbsoluteFile().getParentFile();
            if (pasta == null) {
                return false;
            }
            return new File(nomeArquivo).getCanonicalFile().toPath()
                    .startsWith(pasta.getCanonicalFile().toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Only logs; the Converter field holds nothing to release.
     */
    @Override
    public void close(){
        logger.info("Recursos liberados em RegPagQRcode.");
    }
}
