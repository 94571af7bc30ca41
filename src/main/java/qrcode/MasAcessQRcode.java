/*
 * Generates a PNG QR code for each access mask in the masacess table that is still valid. It
 * selects the non-empty masks whose validity date is today or later and derives the image folder
 * from the global reading folder. It writes only the images that don't exist yet and counts how
 * many it created.
 */
package qrcode;

import alvevio.ConexaoPropertiesHikari;
import alvevio.ContextoGlobal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasAcessQRcode implements AutoCloseable{
    private static final Logger logger = LoggerFactory.getLogger(MasAcessQRcode.class);
    
    public void criaMasAcessQRcode() throws IOException {
        logger.info("Iniciando criaMasAcessQRcode");
        
        int atualizados = 0;
        String sHtdoc = "";
        LocalDate todaysDate = LocalDate.now();
        ResultSet res = null;
        
        try (Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement mascaraSelectStmt = connection.prepareStatement("SELECT `mascara` FROM `masacess` WHERE data_validade >= '" + todaysDate + "' AND mascara <> ''")) {

            // The whole path is upper-cased before the replacement, so a "transf\" segment in any
            // case becomes "IMAGENS\QRCODE\". FileOutputStream does not create folders, so that
            // folder must already exist.
            sHtdoc = ContextoGlobal.getgMonitmen_pasta_leitura().toUpperCase().replace("TRANSF\\", "IMAGENS\\QRCODE\\");
            
            try{
                res = mascaraSelectStmt.executeQuery();
                
                while ( res.next() ) {
                    String sTexto = res.getString("mascara");
                    int size = 300;
                    String nomeArquivo = sHtdoc + sTexto + ".png";
                    File arquivoImagem = new File(nomeArquivo);

                    // Existing files are kept, so a rerun only adds codes for new masks and
                    // atualizados counts just those.
                    if (!arquivoImagem.exists()) {// Se arquivo nao existe, cria novo
                        logger.info("criaMasAcessQRcode"+nomeArquivo);
                        try (FileOutputStream f = new FileOutputStream(nomeArquivo)) {
                            ByteArrayOutputStream out
                                    = QRCode.from(sTexto)
                                    .to(ImageType.PNG).withSize(size, size).stream();
                            f.write(out.toByteArray());
                            atualizados++;
                        } catch (FileNotFoundException ex) {
                            logger.error("Erro: ", ex);
                        } catch (IOException ex) {
                            logger.error("Erro: ", ex);
                        }
                    }
                }
            } catch (SQLException ex) {
                // A query or cursor failure ends the loop but still reaches the count log below.
                logger.error("Erro em mascaraSelectStmt: ", ex);
            }

            logger.info("{} QRCode(s) Processado(s)", atualizados);
        } catch (SQLException ex) {
            logger.error("Erro durante a operação de criaMasAcessQRcode: ", ex);
        } finally {
            // res is declared outside the try so it can be closed here. It stays null when the
            // connection or statement could not be obtained.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
        }

        logger.info("Finalizano criaMasAcessQRcode");
        
    }
    
    @Override
    public void close() {
        logger.info("Recursos liberados em MasAcessQRcode.");
    }        
}
