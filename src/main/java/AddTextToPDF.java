import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.IOException;

public class AddTextToPDF {

    public static void main(String[] args) {
        String src = "C:\\SIETEX\\DATA\\Financeiro 2023010.pdf"; // Caminho para o PDF de entrada
        String dest = "C:\\SIETEX\\DATA\\Financeiro_2023010_Output.pdf"; // Caminho para o PDF de saída

        PdfReader reader = null;
        FileOutputStream os = null;
        try {
            // Abre o PDF original
            reader = new PdfReader(src);
            os = new FileOutputStream(dest);
            PdfStamper stamper = new PdfStamper(reader, os);

            // Define a fonte e tamanho
            Font font = new Font(Font.FontFamily.HELVETICA, 12);

            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                PdfContentByte cb = stamper.getOverContent(i);

                // Texto a ser adicionado
                Phrase footer = new Phrase("Sua Chave de Assinatura Digital", font);

                // Posição centralizada na parte inferior da página
                ColumnText.showTextAligned(cb,
                        Element.ALIGN_CENTER,
                        footer,
                        (reader.getPageSize(i).getWidth() / 2),
                        30, // Posição Y (ajuste conforme necessário)
                        0);
            }

            // Fecha os recursos
            stamper.close();

        } catch (IOException | DocumentException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
