package alvevio;

import static alvevio.Ambiente.DATA;
import static alvevio.Ambiente.arquivo;
import static alvevio.Ambiente.consulta;
import static alvevio.Ambiente.executar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** cep, the frequencia_web updates and getDadosEdupay. */
class OutrosComandosTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    private static void rodar(String caminho, String comando) throws Exception {
        new SincronizaThread().run(caminho, comando, "", "");
    }

    @Test
    void cepInsereOuAtualizaPeloCep() throws Exception {
        executar("DELETE FROM cep", "INSERT INTO cep (cep, logradouro, uf) VALUES (1001000, 'velho', 'XX')");
        String arquivo = arquivo("cep_ok.sql_1", "1},{1001000},{Praça da Sé},{Sé},{São Paulo},{SP",
                "2},{20040002},{Rua da Assembleia},{Centro},{Rio de Janeiro},{RJ");
        rodar(arquivo, "cep");

        assertEquals("1001000|Praça da Sé|Sé|São Paulo|SP\n20040002|Rua da Assembleia|Centro|Rio de Janeiro|RJ",
                consulta("SELECT cep, logradouro, bairro, localidade, uf FROM cep ORDER BY cep"));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void sequenciarEAtualizarLotacaoCopiamAMatriculaDoAnoCorrente() throws Exception {
        executar("DELETE FROM matrics", "DELETE FROM frequencia_web",
                "INSERT INTO matrics (matricula, ano, codigo_escola, grau_serie, turno, turma, seq) VALUES"
                        + " (1001, 2025, 1, 5, 'M', 2, 3), (1002, 2025, 1, 6, 'T', 1, 4), (1001, 2024, 9, 4, 'N', 9, 9)",
                "INSERT INTO frequencia_web (matricula, ano, sequencia) VALUES (1001, 2025, 0), (1002, 2025, 0), (1001, 2024, 0)");
        rodar("", "sequenciarFrequencia");
        String linhas = "SELECT matricula, ano, sequencia, escola, grau_serie, turno, turma FROM frequencia_web ORDER BY ano DESC, matricula";
        assertEquals("1001|2025|3|null|null|null|null\n1002|2025|4|null|null|null|null\n1001|2024|0|null|null|null|null", consulta(linhas));

        executar("UPDATE matrics SET seq = seq + 10");
        String arquivo = arquivo("atualizarLotacaoFrequencia_ok.sql_1", "");
        rodar(arquivo, "atualizarLotacaoFrequencia");
        assertEquals("1001|2025|13|1|5|M|2\n1002|2025|14|1|6|T|1\n1001|2024|0|null|null|null|null", consulta(linhas));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    /**
     * EduPay reads edupaylog on the vendor's MySQL with the JSON operator "->", which MariaDB does not
     * have: here the query fails, and the run shows what comes before it and what no failure may skip.
     */
    @Test
    void getDadosEdupayParaNaConsultaDoMysqlSemGravarNada() throws Exception {
        executar("DELETE FROM computex_teste.edupaylog", "DELETE FROM edupay",
                "INSERT INTO computex_teste.edupaylog (log) VALUES ('{\"data\": {\"attributes\": {\"id\": 5, \"amount_cents\": 12345}}}')");
        Path retorno = DATA.resolve("edupay.ret");
        Files.writeString(retorno, "antigo");
        String arquivo = arquivo("getDadosEdupay_ok.sql_1", "");
        rodar(arquivo, "getDadosEdupay");

        assertEquals("", Files.readString(retorno));
        assertEquals("0", consulta("SELECT COUNT(*) FROM edupay"));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }
}
