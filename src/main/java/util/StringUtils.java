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
}
