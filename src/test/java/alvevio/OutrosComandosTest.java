/*
 * Runs three less common SincronizaThread commands and compares whole tables against exact
 * strings, with rows joined by newlines and fields by "|". cep inserts or updates addresses keyed
 * by postal code. sequenciarFrequencia and atualizarLotacaoFrequencia copy fields from matrics
 * into frequencia_web for the 2025 rows but leave the 2024 row alone. getDadosEdupay parses JSON
 * log rows from the computex_teste schema into the edupay table and a return file. Each test
 * empties its tables first, and each file-driven command must delete its input file.
 */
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

    /**
     * The last two arguments are left as empty strings.
     */
    private static void rodar(String caminho, String comando) throws Exception {
        new SincronizaThread().run(caminho, comando, "", "");
    }

    @Test
    void cepInsereOuAtualizaPeloCep() throws Exception {
        // Postal code 1001000 already exists with other values, so the first line must update it
        // and the second must insert a new row.
        executar("DELETE FROM cep", "INSERT INTO cep (cep, logradouro, uf) VALUES (1001000, 'velho', 'XX')");
        // After a leading field that is not checked, the fields are cep, street, district, city
        // and state, in the order of the columns queried below.
        String arquivo = arquivo("cep_ok.sql_1", "1},{1001000},{Praça da Sé},{Sé},{São Paulo},{SP",
                "2},{20040002},{Rua da Assembleia},{Centro},{Rio de Janeiro},{RJ");
        rodar(arquivo, "cep");

        // The old values "velho" and "XX" are replaced, and there is still just one row for
        // 1001000.
        assertEquals("1001000|Praça da Sé|Sé|São Paulo|SP\n20040002|Rua da Assembleia|Centro|Rio de Janeiro|RJ",
                consulta("SELECT cep, logradouro, bairro, localidade, uf FROM cep ORDER BY cep"));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void sequenciarEAtualizarLotacaoCopiamAMatriculaDoAnoCorrente() throws Exception {
        // matrics holds matricula 1001 twice, for 2025 and 2024 with different data, so the
        // results show whether the match uses the year as well as matricula.
        executar("DELETE FROM matrics", "DELETE FROM frequencia_web",
                "INSERT INTO matrics (matricula, ano, codigo_escola, grau_serie, turno, turma, seq) VALUES"
                        + " (1001, 2025, 1, 5, 'M', 2, 3), (1002, 2025, 1, 6, 'T', 1, 4), (1001, 2024, 9, 4, 'N', 9, 9)",
                "INSERT INTO frequencia_web (matricula, ano, sequencia) VALUES (1001, 2025, 0), (1002, 2025, 0), (1001, 2024, 0)");
        // Takes no input file, so the path is empty.
        rodar("", "sequenciarFrequencia");
        String linhas = "SELECT matricula, ano, sequencia, escola, grau_serie, turno, turma FROM frequencia_web ORDER BY ano DESC, matricula";
        // Only sequencia changes: 1001 in 2025 gets seq 3 and 1002 gets 4. The 2024 row keeps 0
        // although matrics has seq 9 for it, and the placement columns stay null.
        assertEquals("1001|2025|3|null|null|null|null\n1002|2025|4|null|null|null|null\n1001|2024|0|null|null|null|null", consulta(linhas));

        // Raising every seq by 10 shows whether atualizarLotacaoFrequencia rewrites sequencia as
        // well as the placement columns.
        executar("UPDATE matrics SET seq = seq + 10");
        // The file holds a single empty line; the expected values all come from matrics.
        String arquivo = arquivo("atualizarLotacaoFrequencia_ok.sql_1", "");
        rodar(arquivo, "atualizarLotacaoFrequencia");
        // The 2025 rows now carry seq 13 and 14, plus codigo_escola, grau_serie, turno and turma
        // from matrics in the escola to turma columns. The 2024 row is unchanged.
        assertEquals("1001|2025|13|1|5|M|2\n1002|2025|14|1|6|T|1\n1001|2024|0|null|null|null|null", consulta(linhas));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    /** EduPay reads edupaylog with MySQL's "->" through the vendor's MySQL stand-in (stubs.ServidorMysql). */
    @Test
    void getDadosEdupayGravaEdupayERetornoEAtualizaPeloIdEdupay() throws Exception {
        // printf template for one log row. The first %d is the id, which %1$d reuses for the
        // profile id, name and bill id. Then come amount_cents, paid_at, the student legacy_id,
        // the bill legacy_id and due_date. String arguments carry their own quotes, so a bare null
        // becomes JSON null.
        String log = "('{\"data\": {\"attributes\": {\"id\": %d, \"amount_cents\": %d, \"paid_at\": %s, \"student_profile\":"
                + " {\"data\": {\"id\": \"sp%1$d\", \"attributes\": {\"legacy_id\": %s, \"name\": \"Aluno %1$d\"}}}, \"recurrent_bill\":"
                + " {\"data\": {\"id\": \"b%1$d\", \"attributes\": {\"legacy_id\": %s, \"due_date\": %s, \"release_day\": \"01/03/2025\","
                + " \"title\": \"Mensalidade\"}}}}}}')";
        // Row 6 has a null paid_at, and row 7 has null legacy ids and a null due date, so the
        // parser's null cases are exercised.
        executar("DELETE FROM computex_teste.edupaylog", "DELETE FROM edupay",
                "INSERT INTO computex_teste.edupaylog (log) VALUES "
                        + String.format(log, 5, 12345, "\"2025-03-20T10:15:00.000-03:00\"", "101", "\"9001\"", "\"15/03/2025\"") + ", "
                        + String.format(log, 6, 5000, "null", "102", "\"9002\"", "\"15/04/2025\"") + ", "
                        + String.format(log, 7, 5, "\"2025-03-21T08:00:00Z\"", "null", "null", "null"));
        Path retorno = DATA.resolve("edupay.ret");
        String linhas = "SELECT id_unico, id_edupay, data_vencimento, data_pagamento, valor_pago, bill_id, bill_title,"
                + " student_profile_id, student_profile_name, student_profile_legacy_id FROM edupay ORDER BY id_edupay";
        String arquivo = arquivo("getDadosEdupay_ok.sql_1", "");
        rodar(arquivo, "getDadosEdupay");

        // id_unico is the bill legacy_id, and valor_pago is amount_cents / 100 (12345 → 123.45, 5
        // → .05). due_date dd/MM/yyyy becomes ISO, paid_at keeps only its date, and a null student
        // legacy_id is stored as 0.
        assertEquals("9001|5|2025-03-15|2025-03-20|123.45|b5|Mensalidade|sp5|Aluno 5|101\n"
                + "9002|6|2025-04-15|null|50.00|b6|Mensalidade|sp6|Aluno 6|102\n"
                + "null|7|null|2025-03-21|.05|b7|Mensalidade|sp7|Aluno 7|0", consulta(linhas));
        // The return file has one line per bill with an id_unico: id;payment date;value, with a
        // decimal comma and CRLF endings. Row 7 has no id_unico and is left out.
        assertEquals("9001;2025-03-20;123,45\r\n9002;null;50,00\r\n", Files.readString(retorno));
        assertFalse(Files.exists(Paths.get(arquivo)));

        // Bill legacy id 9002 becomes 9102 and student 102 becomes 112 while id 6 stays, so a
        // rerun must update the row with that id_edupay rather than add one.
        executar("UPDATE computex_teste.edupaylog SET log = REPLACE(REPLACE(log, '9002', '9102'), 'legacy_id\": 102', 'legacy_id\": 112')");
        rodar(arquivo("getDadosEdupay_ok.sql_2", ""), "getDadosEdupay");
        assertEquals("9001|5|2025-03-15|2025-03-20|123.45|b5|Mensalidade|sp5|Aluno 5|101\n"
                + "9102|6|2025-04-15|null|50.00|b6|Mensalidade|sp6|Aluno 6|112\n"
                + "null|7|null|2025-03-21|.05|b7|Mensalidade|sp7|Aluno 7|0", consulta(linhas));
        // The return file is rewritten, not appended to, so it holds only the current values.
        assertEquals("9001;2025-03-20;123,45\r\n9102;null;50,00\r\n", Files.readString(retorno));
    }
}
