/*
 * Mutable holder for one log entry: a level, a message and a file name, plus optional local and
 * remote MD5 strings. Getters and setters read and replace each field independently, with no
 * validation or link between them.
 */
package atualizacoes;

public class LogItem {

    private String nivel;
    private String mensagem;
    private String arquivo;
    private String localMd5;
    private String remotoMd5;

    /**
     * Leaves localMd5 and remotoMd5 null until their setters are called.
     */
    public LogItem(String nivel, String mensagem, String arquivo) {
        this.nivel = nivel;
        this.mensagem = mensagem;
        this.arquivo = arquivo;
    }

    /**
     * Sets all five fields at once; any of them may be null.
     */
    public LogItem(String nivel, String mensagem, String arquivo, String localMd5, String remotoMd5) {
        this.nivel = nivel;
        this.mensagem = mensagem;
        this.arquivo = arquivo;
        this.localMd5 = localMd5;
        this.remotoMd5 = remotoMd5;
    }

    public String getNivel() {
        return nivel;
    }

    public void setNivel(String nivel) {
        this.nivel = nivel;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getArquivo() {
        return arquivo;
    }

    public void setArquivo(String arquivo) {
        this.arquivo = arquivo;
    }

    public String getLocalMd5() {
        return localMd5;
    }

    public void setLocalMd5(String localMd5) {
        this.localMd5 = localMd5;
    }

    public String getRemotoMd5() {
        return remotoMd5;
    }

    public void setRemotoMd5(String remotoMd5) {
        this.remotoMd5 = remotoMd5;
    }
}
