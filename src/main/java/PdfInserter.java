/*
 * Attaches PDF files to matching rows of a MySQL `nossonum` table. Each `.pdf` in a fixed folder
 * is matched by its file name, minus the extension, against `nosso_numero`. When a row exists, the
 * file is converted to base64 by PdfToBase64Converter and written into the row's `arquivo` column.
 * Files without a matching row are only reported on the console.
 */
import base64.PdfToBase64Converter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PdfInserter {
    public static void main(String[] args) {
        String directoryPath = "C:\\SIETEX\\boletospdf";
        String url = "jdbc:mysql://localhost:3306/escola";
        String user = "root";
        String password = "";

        File directory = new File(directoryPath);
        // The filter lowercases the name, so ".PDF" files are included too.
        File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));

        // listFiles returns null only when the folder is missing or unreadable. An empty folder
        // gives an empty array and prints nothing.
        if (files != null) {
            // All files share one connection. An SQLException or IOException on any file ends the
            // whole loop, and later files are not processed.
            try (Connection conn = DriverManager.getConnection(url, user, password)) {
                for (File file : files) {
                    // The replace is case-sensitive and removes every occurrence, so "123.PDF"
                    // stays "123.PDF" and "a.pdf.pdf" becomes "a".
                    String pdfName = file.getName().replace(".pdf", "");

                    // Exibir o nome sendo buscado
                    System.out.println("Processando arquivo: " + file.getName());

                    String selectSql = "SELECT nosso_numero FROM nossonum WHERE nosso_numero = ?";
                    try (PreparedStatement selectStmt = conn.prepareStatement(selectSql)) {
                        selectStmt.setString(1, pdfName);
                        ResultSet rs = selectStmt.executeQuery();

                        if (rs.next()) {
                            String nossoNumero = rs.getString("nosso_numero");
                            System.out.println("Encontrado nosso_numero: " + nossoNumero);

                            String base64Pdf = PdfToBase64Converter.convertPdfToBase64(file.getAbsolutePath());
                            System.out.println("PDF convertido para base64.");

                            String updateSql = "UPDATE nossonum SET arquivo = ? WHERE nosso_numero = ?";
                            try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                                updateStmt.setString(1, base64Pdf);
                                updateStmt.setString(2, nossoNumero);
                                updateStmt.executeUpdate();
                                System.out.println("Coluna 'arquivo' atualizada para nosso_numero: " + nossoNumero);
                            }
                        } else {
                            System.out.println("Nenhum registro encontrado para o nome: " + pdfName);
                        }
                    }
                }
            } catch (SQLException | IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Nenhum arquivo PDF encontrado no diretório: " + directoryPath);
        }
    }
}
