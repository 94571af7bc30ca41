package alvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Every table word of SincronizaThread, as the folder watcher runs it, one case per family from
 * src/test/resources/tabelas.json. A case: "c" class, "t" tables emptied before each step, "a" and
 * "z" SQL run once before and after the case, "s" SQL run after emptying, "p" the sample, "u" the
 * update, "d" the delete, "x" further words. A step is [word, lines, check query, expected rows];
 * every step after "p" starts from the emptied tables loaded with "p"'s lines; a null query is
 * "p"'s; an update line [k, i, v, ...] is "p"'s line k with field i set to v. Each run must remove
 * its input file; the bad line "x" of a family must not stop the good ones.
 */
class SincronizaTabelasTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
        // regpagDelete and the QR step of masacess read ContextoGlobal, as in service mode
        Ambiente.contextoServico();
    }

    @TestFactory
    Stream<DynamicTest> tabelas() throws Exception {
        JSONArray casos;
        try (InputStream in = SincronizaTabelasTest.class.getResourceAsStream("/tabelas.json")) {
            casos = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return IntStream.range(0, casos.length()).mapToObj(casos::getJSONObject)
                .map(c -> DynamicTest.dynamicTest(c.getString("c"), () -> caso(c)));
    }

    private static void caso(JSONObject c) throws Exception {
        executar(c.optJSONArray("a"));
        try {
            for (String k : new String[] {"p", "u", "d"}) {
                if (c.has(k)) {
                    passo(c, c.getJSONArray(k));
                }
            }
            JSONArray x = c.optJSONArray("x");
            for (int i = 0; x != null && i < x.length(); i++) {
                passo(c, x.getJSONArray(i));
            }
        } finally {
            executar(c.optJSONArray("z"));
        }
    }

    private static void passo(JSONObject c, JSONArray passo) throws Exception {
        JSONArray p = c.getJSONArray("p");
        for (Object t : c.getJSONArray("t")) {
            Ambiente.executar("TRUNCATE " + t);
        }
        executar(c.optJSONArray("s"));
        if (passo != p) {
            rodar(p.getString(0), linhas(p, p.getJSONArray(1)));
        }
        rodar(passo.getString(0), linhas(p, passo.getJSONArray(1)));
        String sql = passo.isNull(2) ? p.getString(2) : passo.getString(2);
        assertEquals(passo.getString(3), Ambiente.consulta(sql), c.getString("c") + " " + passo.getString(0));
    }

    private static String[] linhas(JSONArray p, JSONArray lista) {
        List<String> linhas = new ArrayList<>();
        for (Object o : lista) {
            if (o instanceof JSONArray a) {
                String[] campos = p.getJSONArray(1).getString(a.getInt(0)).split(Pattern.quote("},{"), -1);
                for (int i = 1; i < a.length(); i += 2) {
                    campos[a.getInt(i)] = a.getString(i + 1);
                }
                o = String.join("},{", campos);
            }
            linhas.add((String) o);
        }
        return linhas.toArray(new String[0]);
    }

    private static void rodar(String palavra, String[] linhas) throws Exception {
        String arquivo = Ambiente.arquivo(palavra + "_teste.sql", linhas);
        new SincronizaThread().run(arquivo, palavra, "", "");
        // AtestadoService interrupts the calling thread after a failed HTTP call
        Thread.interrupted();
        assertFalse(Files.exists(Paths.get(arquivo)), palavra + ": o arquivo de entrada ficou");
    }

    private static void executar(JSONArray sqls) throws Exception {
        for (int i = 0; sqls != null && i < sqls.length(); i++) {
            Ambiente.executar(sqls.getString(i));
        }
    }
}
