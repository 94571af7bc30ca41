/*
 * Checks the local schema against the full list of tables the code uses, after the migration that
 * Ambiente.preparar runs. One test requires every listed table to exist, the history to hold the
 * V1.1 and V1.2 scripts, and a second FlywayMigration.migrateDatabase run to change neither the
 * history nor the table list. The other drops two tables and expects CriarTabelas to create them
 * again.
 */
package alvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The schema of Programs/db/migration, as the start (FlywayMigration) and criarTabelas create it. */
class FlywayMigrationTest {

    /** Every table of the local database that the code reads or writes. */
    private static final List<String> TABELAS = Arrays.asList(("""
            abcdealn abcdecab abcdedis abcdeest abcdegab abcdegb2 abcdegrp abcdenot abcdeprv acessos
            agenda_config alimdias alimoque alimprec alunos alunos2 alunosws alvevio analytics_gestor
            anexonot anexorec anoletiv arredond assunto atestado aulaprof avaliar babycare bcodefrm
            bibliot bolaluno bolcabec bolcalc boldiscs boletosi bolnotas boltitul caixa_comprovante
            caixa_definicao_qrcode caixaitm caixamov categ categsec cep chamadad cid10 cidaluno classif
            colaluno colonia colvagas comandos computex comunicados_definicao confapps confch2 configca
            confpix contdecl contrato contrato_dados coordapp credalun credmovs dataprov defbolet depend
            diariow discs docobrig docsalun dynmenu edupay emailbol emailsg emprests entrdias esacesso
            escolas estabelc estoqdef etapas eventaln eventdef eventfin eventfnt eventgrp eventhor
            eventpln eventprc eventred eventtma eventvag feriados frequencia_web funcionarios grafmats
            grafser horaeags horardia horarioa horariop hstaluno imprenda inscricoes itemempr itialuno
            itidiscs itinerar kedu keduret livros locacess logfile masacess matdefin matdescr matdoaln
            matescol matrics medias monititm monitmen nossoevt nossonum notas notes notifica ocoralun
            ocorr_texto_padrao ocorrenc oftserie onlineru opcional pergunta pix_transacoes
            pix_transacoes_anteriores portaria precoch2 prefinan prematr profetps raaluno raarea
            ratopico ravalare ravalser ravaltop recado recadoid regpag regpagev reservas resposta
            resprec saidas salas secao seletor selfinan selmatrs series siafi tabelas termocon tokens
            tombo turmas usrcham2 usuarios vtb vtb_disc vtbarea vtbcurso vtbdisc vtbenqdf vtbenqit
            vtbenqqs vtbenqtb vtbespec vtbfase vtbgab vtbgbrsp vtbies vtbinscr vtbnotas vtbnotav
            vtbpesos vtbprova vtbptos vtbqdisc vtbqtdfs vtbsalas
            """).trim().split("\\s+"));

    /**
     * consulta joins the names with newlines, so the result can be split on \n or compared whole.
     */
    private static final String EXISTENTES = "SELECT table_name FROM information_schema.tables"
            + " WHERE table_schema = DATABASE() ORDER BY table_name";

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    void migracaoCriaTodasAsTabelasESegundaNaoMudaNada() throws Exception {
        // Ambiente.preparar() already ran the start's migration once on a fresh database.
        String tabelas = Ambiente.consulta(EXISTENTES);
        // Starts from the expected names and removes those found; whatever remains is shown in the
        // failure message.
        TreeSet<String> faltando = new TreeSet<>(TABELAS);
        faltando.removeAll(Arrays.asList(tabelas.split("\n")));
        assertTrue(faltando.isEmpty(), "faltando: " + faltando);
        // Columns come back joined by |, so version and script appear side by side as
        // 1.1|V1.1__Criar_Tabelas.sql.
        String historico = "SELECT installed_rank, version, script, checksum, success FROM flyway_schema_history ORDER BY installed_rank";
        String antes = Ambiente.consulta(historico);
        assertTrue(antes.contains("1.1|V1.1__Criar_Tabelas.sql") && antes.contains("1.2|V1.2__Dados_Habilidades_BNCC.sql"), antes);

        // A second run on an up-to-date schema must apply nothing: same history rows and
        // checksums, same tables.
        FlywayMigration.migrateDatabase();
        assertEquals(antes, Ambiente.consulta(historico));
        assertEquals(tabelas, Ambiente.consulta(EXISTENTES));
    }

    @Test
    void criarTabelasRecriaAsQueFaltam() throws Exception {
        // IF EXISTS keeps the drop from failing when a table is already absent.
        Ambiente.executar("DROP TABLE IF EXISTS recado", "DROP TABLE IF EXISTS vtbpesos");
        // CriarTabelas is closed by try-with-resources once criar returns.
        try (CriarTabelas tabela = new CriarTabelas()) {
            tabela.criar();
        }
        // Both dropped tables are expected back, listed in name order.
        assertEquals("recado\nvtbpesos", Ambiente.consulta("SELECT table_name FROM information_schema.tables"
                + " WHERE table_schema = DATABASE() AND table_name IN ('recado', 'vtbpesos') ORDER BY table_name"));
    }
}
