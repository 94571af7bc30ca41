/*
 * Holds one generated entry's bank code, nosso_numero and copy-and-paste code, all set in the
 * constructor and read by gravarArquivo.
 */
package alvevio;

public class CefQrCodeDTO {
    private int codigoBanco;
    private String nossoNumero;
    private String copiaCola;

    public CefQrCodeDTO(int codigoBanco, String nossoNumero, String copiaCola) {
        this.codigoBanco = codigoBanco;
        this.nossoNumero = nossoNumero;
        this.copiaCola = copiaCola;
    }

    public int getCodigoBanco() {
        return codigoBanco;
    }

    public String getNossoNumero() {
        return nossoNumero;
    }

    public String getCopiaCola() {
        return copiaCola;
    }
}
