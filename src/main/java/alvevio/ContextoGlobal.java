/*
 * Keeps process-wide settings in static fields, one static getter and setter per value, so any
 * code in this class loader reads whatever was set last.
 */
package alvevio;

/**
 * Fields are plain statics without volatile or locking, so a value set on one thread is only sure
 * to be seen on another when the calls are otherwise ordered, such as setting before starting that
 * thread.
 */
public class ContextoGlobal {

    /**
     * Stays 0 until setgContrato runs; the String settings below start as null, so a getter called
     * before its setter returns null.
     */
    private static int gContrato;
    private static String gMonitmen_pasta_leitura;
    private static String gMonitmen_url_interno;
    private static String gMonitmen_url_externo;
    private static String gMonitmen_url_local;
    private static String gMonitmen_socket_interno;
    private static String gMonitmen_socket_externo;
    private static String gMonitmen_caminho_bitmaps;

    // Métodos getters e setters para cada configuração

    public static int getgContrato() {
        return gContrato;
    }

    /**
     * No range check: zero or negative numbers are stored as given.
     */
    public static void setgContrato(int numero) {
        gContrato = numero;
    }

    public static String getgMonitmen_pasta_leitura() {
        return gMonitmen_pasta_leitura;
    }

    /**
     * Stores the reference as given, null included, and the matching getter returns that same
     * String.
     */
    public static void setgMonitmen_pasta_leitura(String gMonitmen_pasta_leitura) {
        ContextoGlobal.gMonitmen_pasta_leitura = gMonitmen_pasta_leitura;
    }

    public static String getgMonitmen_url_interno() {
        return gMonitmen_url_interno;
    }

    public static void setgMonitmen_url_interno(String gMonitmen_url_interno) {
        ContextoGlobal.gMonitmen_url_interno = gMonitmen_url_interno;
    }

    public static String getgMonitmen_url_externo() {
        return gMonitmen_url_externo;
    }

    public static void setgMonitmen_url_externo(String gMonitmen_url_externo) {
        ContextoGlobal.gMonitmen_url_externo = gMonitmen_url_externo;
    }

    public static String getgMonitmen_url_local() {
        return gMonitmen_url_local;
    }

    public static void setgMonitmen_url_local(String gMonitmen_url_local) {
        ContextoGlobal.gMonitmen_url_local = gMonitmen_url_local;
    }

    public static String getgMonitmen_socket_interno() {
        return gMonitmen_socket_interno;
    }

    public static void setgMonitmen_socket_interno(String gMonitmen_socket_interno) {
        ContextoGlobal.gMonitmen_socket_interno = gMonitmen_socket_interno;
    }

    public static String getgMonitmen_socket_externo() {
        return gMonitmen_socket_externo;
    }

    public static void setgMonitmen_socket_externo(String gMonitmen_socket_externo) {
        ContextoGlobal.gMonitmen_socket_externo = gMonitmen_socket_externo;
    }

    public static String getgMonitmen_caminho_bitmaps() {
        return gMonitmen_caminho_bitmaps;
    }

    /**
     * Like the other setters, replaces the previous value, so the last call wins.
     */
    public static void setgMonitmen_caminho_bitmaps(String gMonitmen_caminho_bitmaps) {
        ContextoGlobal.gMonitmen_caminho_bitmaps = gMonitmen_caminho_bitmaps;
    }
}
