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

        try {
            // Abre o PDF original
            PdfReader reader = new PdfReader(src);
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));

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
            reader.close();

        } catch (IOException | DocumentException e) {
            e.printStackTrace();
        }
    }
}
