/*
 * Creates a JPG QR code for every student enrollment number and then converts the batch to BMP.
 * Both folders come from the first monitmen row. Images go to the reading folder with "TRANSF\"
 * replaced by "IMAGENS\QRCODE\", and BMPs go to the bitmap path with "FOTOS\" removed. Each file
 * is named "GAB" plus the number, while the code holds only the number.
 */
package qrcode;

import alvevio.ConexaoPropertiesHikari;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRcodeGabarito {
    
    private static final Logger logger = LoggerFactory.getLogger(QRcodeGabarito.class);
    
    public void criaQRcodeGabarito() throws IOException {
        int atualizados = 0;
        String sHtdoc = "";
        String sDestino = "";
        
        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            // Criar a declaração de consulta
            // Preparar a consulta SQL como uma string
            Statement stm = connection.createStatement();
            String qMonitmen = "SELECT pasta_leitura, caminho_bitmaps FROM monitmen WHERE 1";
            ResultSet res = stm.executeQuery(qMonitmen);
            // With no monitmen row, both paths stay empty and files are written relative to the
            // working directory.
            if (res.next()) {
                sHtdoc = res.getString("pasta_leitura").toUpperCase().replace("TRANSF\\", "IMAGENS\\QRCODE\\");
                sDestino = res.getString("caminho_bitmaps").toUpperCase().replace("FOTOS\\", "");
            }            
            
            String cmd = "SELECT `matricula` FROM `alunos`";
            // As JDBC specifies, running a second query on the same Statement closes the previous
            // ResultSet, so res can be reused.
            res = stm.executeQuery(cmd);
            while (res.next()) {
                String sTexto = res.getString("matricula");
                int size = 300;
                String nomeArquivo = sHtdoc + "GAB" + sTexto + ".jpg";
                System.out.println(nomeArquivo);
                try (FileOutputStream f = new FileOutputStream(nomeArquivo)) {
                    ByteArrayOutputStream out
                            = QRCode.from(sTexto
                            )
                            .to(ImageType.JPG).withSize(size, size).stream();
                    f.write(out.toByteArray());
                    atualizados++;
                } catch (FileNotFoundException ex) {
                    logger.error("Erro: ", ex);
                } catch (IOException ex) {
                    logger.error("Erro: ", ex);
                }
            }
            connection.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            // Returning here skips the BMP conversion when the database step failed.
            return;
        }
        logger.info("QRCode(s) Processado(s):"+ atualizados);
        
        // Depois criar no caminho definido em monitmen
        Converter converter = new Converter();
        // ConverterJPEG takes every JPG in the folder, not only the ones created above, and
        // deletes each one after writing its BMP.
        converter.ConverterJPEG(sHtdoc, sDestino);
    }    
}
