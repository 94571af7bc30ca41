package itext;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.IOException;

public class EditPdfItext5Dynamic {

    public static void main(String[] args) {

        // 1. Configura o nome dos PDFs
        String inputPath = "contrato.pdf";
        String outputPath = "Novocontrato.pdf";

        try {
            // 1. Cria o leitor do PDF-1
            PdfReader reader = new PdfReader(inputPath);
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
            // 2. Cria o stamper do PDF-1
            PdfStamper stamper = new PdfStamper(reader, out);

            // 3. Define as linhas de texto
            String[] linhas = {
                    "Nome: Seu Nome",
                    "Endereço: Rua Exemplo, 123",
                    "Cidade: Cidade Exemplo",
                    "UF: SP"
            };

            // 4. Define a posicao inicial (eixo x e y)
            int posX = 100;
            // PDF coordinates are in points from the bottom-left corner. The four lines land at
            // y=650, 630, 610 and 590.
            int posY = 650;
            int lineHeight = 20;

            // 5. Adiciona texto ao PDF
            PdfContentByte canvas = stamper.getOverContent(1); // Primeira pagina
            // 6. Define a fonte
            BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
            canvas.setFontAndSize(baseFont, 12); // Fonte e tamanho

            canvas.beginText();
            for (String linha : linhas) {
                canvas.setTextMatrix(posX, posY); // Define a posicao do texto atual
                canvas.showText(linha); // Adiciona o texto no PDF-1
                posY -= lineHeight; // Desce para a proxima linha
            }
            canvas.endText();
            // The stamper must be closed before the reader, because closing it is what writes the
            // output file.
            stamper.close();
            } finally {
                reader.close();
            }

            System.out.println("PDF atualizado com sucesso!");
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
        }
    }
}
