/*
 * Writes a 300x300 JPG QR code for every student enrollment number. The files go into the QR code
 * image folder derived from the global reading path. Each file is named "QR" plus the number, so
 * "QR1234.jpg" holds "1234"; files are left as JPG and any existing file with the same name is
 * overwritten. The count of written files is logged even after a database error.
 */
package qrcode;

import alvevio.ConexaoPropertiesHikari;
import alvevio.ContextoGlobal;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRcodeMatricula {

    private static final Logger logger = LoggerFactory.getLogger(QRcodeMatricula.class);

    public void criaQRcodeMatricula() throws IOException {
        int atualizados = 0;
        String sHtdoc = "";
        String sDestino = "";
        LocalDate todaysDate = LocalDate.now();
        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            // Criar a declaração de consulta
            Statement stm = connection.createStatement();
            // Upper-casing first lets the "TRANSF\" replacement match that segment whatever its
            // original case.
            sHtdoc = ContextoGlobal.getgMonitmen_pasta_leitura().toUpperCase().replace("TRANSF\\", "IMAGENS\\QRCODE\\");
            sDestino = ContextoGlobal.getgMonitmen_caminho_bitmaps().toUpperCase().replace("FOTOS\\", "");
            
            String cmd = "SELECT `matricula` FROM `alunos`";
            ResultSet res = stm.executeQuery(cmd);
            while (res.next()) {
                String sTexto = res.getString("matricula");
                int size = 300;
                String nomeArquivo = sHtdoc + "QR" + sTexto + ".jpg";
                System.out.println(nomeArquivo);
                try (FileOutputStream f = new FileOutputStream(nomeArquivo)) {
                    ByteArrayOutputStream out
                            = QRCode.from(sTexto
                            )
                            .to(ImageType.JPG).withSize(size, size).stream();
                    f.write(out.toByteArray());
                    // The count rises only after the bytes were written, so failed files are left
                    // out of the logged total.
                    atualizados++;
                } catch (FileNotFoundException ex) {
                    logger.error("Erro: ", ex);
                } catch (IOException ex) {
                    logger.error("Erro: ", ex);
                }
            }
            connection.close();
        } catch (SQLException ex) {
            // Database failures are logged here and not rethrown to the caller.
            logger.error("Erro: ", ex);
        }
        logger.info("QRCode(s) Processado(s):" + atualizados);
    }
}
