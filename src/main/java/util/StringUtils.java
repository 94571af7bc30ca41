package util;

import java.text.Normalizer;

public class StringUtils {

    // "joão@escola.com.br" gives "joao@escola.com.br"; null stays null.
    public static String removerAcentos(String s) {
        if (s == null) {
            return null;
        }
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    // A stored row rebuilt as "value},{" for each column matches its line with or without a
    // separator after the last field: "7},{1},{" matches "7},{1" and "7},{1},{".
    public static boolean mesmaLinha(String registro, String linha) {
        return registro.equals(linha) || registro.equals(linha + "},{");
    }
}
