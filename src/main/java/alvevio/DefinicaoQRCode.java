package alvevio;

/**
 * A classe DefinicaoQRCode representa uma definição de QR Code, armazenando
 * informações relacionadas a código do banco, definição, código de convênio, nome e cidade.
 */

public class DefinicaoQRCode {
    /**
     * These public fields carry no checks, so any value can be stored directly, null text
     * included.
     */
    public int codigoBanco;

    public int definicao;

    public int codigoConvenio;

    public String nome;

    public String cidade;
}
