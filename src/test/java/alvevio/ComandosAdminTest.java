/*
 * Checks the admin commands against the test database. Most tests write an input file into
 * Data/sql with Ambiente.arquivo, run the command in-process through SincronizaThread.run, then
 * check table contents or information_schema and whether the file was removed. The tests share one
 * database, so each test first clears or drops what it checks, and tables created only for the
 * test are dropped at its end. Gestor is the exception and runs in a child JVM as a restricted
 * database user.
 */
package alvevio;

import static alvevio.Ambiente.arquivo;
import static alvevio.Ambiente.consulta;
import static alvevio.Ambiente.executar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The schema and admin commands: limpar, excluir, criarTabelas, executa, SQL files, collation, definitions, gestor. */
class ComandosAdminTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    /**
     * Runs in this JVM, unlike Ambiente.rodar, with the file path and command name and empty
     * strings as the last two arguments.
     */
    private static void rodar(String caminho, String comando) throws Exception {
        new SincronizaThread().run(caminho, comando, "", "");
    }

    /**
     * Gives the listed names that exist in the current database, sorted and joined by "\n". If
     * both tables exist, ("ocorr_texto_padrao", "inscricoes") gives
     * "inscricoes\nocorr_texto_padrao", and "" when neither exists.
     */
    private static String tabelas(String... nomes) throws Exception {
        return consulta("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()"
                + " AND table_name IN ('" + String.join("','", nomes) + "') ORDER BY table_name");
    }

    @Test
    void limparEsvaziaAsTabelasPelosApelidos() throws Exception {
        // ocorr_texto_padrao goes by both ocorr_text and ocorrtext.
        for (String apelido : new String[] {"ocorr_text", "ocorrtext"}) {
            // The rows are reset on every pass, so each name is checked starting from one row in
            // each table.
            executar("DELETE FROM ocorr_texto_padrao", "DELETE FROM funcionarios",
                    "INSERT INTO ocorr_texto_padrao (Setor, Ordem, Texto) VALUES (1, 1, 'a')",
                    "INSERT INTO funcionarios (matricula, nome) VALUES (7, 'Ana')");
            // The names on one line are separated by "},{". The second name is shorter than
            // funcionarios, yet the check below expects that table to be emptied.
            String arquivo = arquivo("limpar_ok.sql_1", apelido + "},{funcionari");
            rodar(arquivo, "limpar");

            // Passing the name as the message shows which one failed.
            assertEquals("0|0", consulta("SELECT (SELECT COUNT(*) FROM ocorr_texto_padrao), (SELECT COUNT(*) FROM funcionarios)"), apelido);
            assertFalse(Files.exists(Paths.get(arquivo)));
        }
    }

    @Test
    void excluirApagaAsTabelasQueCriarTabelasRecria() throws Exception {
        // The names ocorr_text and inscrnet are expected to drop ocorr_texto_padrao and
        // inscricoes.
        String excluir = arquivo("excluir_ok.sql_1", "ocorr_text},{inscrnet");
        rodar(excluir, "excluir");
        assertEquals("", tabelas("ocorr_texto_padrao", "inscricoes"));

        String criar = arquivo("criarTabelas_ok.sql_1", "");
        // This must run after excluir, because the assertion below needs both dropped tables to
        // come back.
        rodar(criar, "criarTabelas");
        assertEquals("inscricoes\nocorr_texto_padrao", tabelas("ocorr_texto_padrao", "inscricoes"));
        assertFalse(Files.exists(Paths.get(excluir)) || Files.exists(Paths.get(criar)));
    }

    @Test
    void deleteSQLRecNumApagaPorTabelaERecnum() throws Exception {
        executar("DELETE FROM ocorr_texto_padrao", "DELETE FROM funcionarios",
                "INSERT INTO ocorr_texto_padrao (Setor, recnum) VALUES (1, 1), (2, 2)",
                "INSERT INTO funcionarios (matricula, recnum) VALUES (10, 1), (20, 2)");
        // Each line is "table},{recnum". Removing recnum 1 from ocorr_texto_padrao and recnum 2
        // from funcionarios leaves 2 and 1.
        String arquivo = arquivo("DeleteSQLRecNum_ok.sql_1", "ocorr_texto_padrao},{1", "funcionarios},{2");
        rodar(arquivo, "DeleteSQLRecNum");

        assertEquals("2", consulta("SELECT recnum FROM ocorr_texto_padrao"));
        assertEquals("1", consulta("SELECT recnum FROM funcionarios"));
        assertFalse(Files.exists(Paths.get(arquivo)));
    }

    @Test
    void executaRodaAsLinhasECriarTabelasSemPerderOLote() throws Exception {
        // inscricoes is dropped so that only the criarTabelas line inside the file can bring it
        // back.
        executar("DELETE FROM cep", "DROP TABLE IF EXISTS inscricoes");
        // The file mixes two INSERTs, a bare command name and a SELECT. The checks below expect
        // both INSERTs applied and the table created, so a command line does not cut off the lines
        // after it.
        String arquivo = arquivo("executa_ok.sql_1",
                "INSERT INTO cep (cep, uf) VALUES (1001000, 'SP')",
                "criarTabelas",
                "select count(*) from cep",
                "INSERT INTO cep (cep, uf) VALUES (20040002, 'RJ')");
        rodar(arquivo, "executa");

        // The rows come back ordered by cep, and 1001000 sorts before 20040002.
        assertEquals("1001000|SP\n20040002|RJ", consulta("SELECT cep, uf FROM cep ORDER BY cep"));
        assertEquals("inscricoes", tabelas("inscricoes"));
        assertFalse(Files.exists(Paths.get(arquivo)));

        // A failing batch is rolled back and its file kept, to be run again
        arquivo = arquivo("executa_ok.sql_2", "INSERT INTO cep (cep, uf) VALUES (30000000, 'MG')",
                "INSERT INTO tabela_inexistente VALUES (1)");
        rodar(arquivo, "executa");
        // The MG row is absent, so the INSERT that succeeded was undone together with the one that
        // failed.
        assertEquals("1001000|SP\n20040002|RJ", consulta("SELECT cep, uf FROM cep ORDER BY cep"));
        assertTrue(Files.exists(Paths.get(arquivo)));
        // Removes the kept file so it is not picked up again later.
        Files.delete(Paths.get(arquivo));
    }

    @Test
    void executaQueryRodaOTextoSql() throws Exception {
        executar("DELETE FROM cep");
        // As "executaQuery <sql>" on the command line and the remote server pass it: the SQL itself.
        rodar("INSERT INTO cep (cep, uf) VALUES (1001000, 'SP'), (20040002, 'RJ')", "executaQuery");

        assertEquals("1001000|SP\n20040002|RJ", consulta("SELECT cep, uf FROM cep ORDER BY cep"));
    }

    @Test
    void executarFilePassaOArquivoAoClienteMysql() throws Exception {
        // The code checks that C:\xampp\mysql\bin\mysql.exe exists (here a relative name in the working
        // directory) and runs it from PATH, where stubs/ holds that name for Debian's mariadb client.
        Path mysqlExe = Paths.get("C:\\xampp\\mysql\\bin\\mysql.exe");
        if (!Files.exists(mysqlExe)) {
            // An empty file is enough, because only its existence is checked.
            Files.createFile(mysqlExe);
        }
        // The 'XX' row is there so the result shows that the file's DELETE ran.
        executar("DELETE FROM cep", "INSERT INTO cep (cep, uf) VALUES (1, 'XX')");
        // Each statement ends with ";" because the whole file is handed to the client program.
        String arquivo = arquivo("executarFile_ok.sql_1", "DELETE FROM cep;",
                "INSERT INTO cep (cep, uf) VALUES (1001000, 'SP'), (20040002, 'RJ');");
        rodar(arquivo, "executarFile");

        assertEquals("1001000|SP\n20040002|RJ", consulta("SELECT cep, uf FROM cep ORDER BY cep"));
    }

    @Test
    void mudarCollationConverteAsTabelasQueDiferem() throws Exception {
        // The two tables differ in different ways, one in character set and one only in collation.
        // Both must end up as utf8mb4_general_ci.
        executar("DROP TABLE IF EXISTS colacao_a", "DROP TABLE IF EXISTS colacao_b",
                "CREATE TABLE colacao_a (nome VARCHAR(10)) CHARACTER SET latin1",
                "CREATE TABLE colacao_b (nome VARCHAR(10)) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
        // An empty path is passed because this command reads no file.
        rodar("", "mudarCollation");

        assertEquals("utf8mb4_general_ci\nutf8mb4_general_ci", consulta("SELECT table_collation FROM information_schema.tables"
                + " WHERE table_schema = DATABASE() AND table_name IN ('colacao_a', 'colacao_b')"));
        executar("DROP TABLE colacao_a", "DROP TABLE colacao_b");
    }

    @Test
    void criadefGravaAsDefinicoesEComparadefsApontaATabelaAlterada() throws Exception {
        // defs_teste has a primary key, a NOT NULL column with a default and a unique index, to
        // check how each appears in the saved definition.
        executar("DROP TABLE IF EXISTS defs_teste", "DROP TABLE IF EXISTS defs_outra",
                "CREATE TABLE defs_teste (id INT PRIMARY KEY, nome VARCHAR(30) NOT NULL DEFAULT 'x', UNIQUE KEY ix_nome (nome))",
                "CREATE TABLE defs_outra (codigo INT)",
                // A same-named table in another database: its index is not this database's.
                "CREATE DATABASE IF NOT EXISTS defs_outro_banco",
                "CREATE TABLE IF NOT EXISTS defs_outro_banco.defs_teste (id INT, KEY ix_outro (id))");
        // The file name contains the versao '2025.007' seeded by Ambiente.
        rodar("", "criadef");
        String definicoes = Files.readString(Paths.get("web2025.007.txt"));
        // Each line is "table|definition", with the unique index written as a separate CREATE
        // UNIQUE INDEX. ix_outro must not appear, because it belongs to the other database.
        assertTrue(definicoes.contains("\ndefs_teste|CREATE TABLE defs_teste (  id int(11) NOT NULL,"
                + "  nome varchar(30)(30) NOT NULL DEFAULT 'x' );CREATE UNIQUE INDEX ix_nome ON defs_teste (nome);\n"), definicoes);
        assertTrue(definicoes.contains("\ndefs_outra|CREATE TABLE defs_outra (  codigo int(11) );\n"), definicoes);

        // Only defs_teste changes, so comparadefs must report that table alone.
        executar("ALTER TABLE defs_teste ADD COLUMN idade INT");
        rodar("", "comparadefs");
        assertEquals("""
                -------Diferença encontrada na tabela: defs_teste -------
                Versao:
                CREATE TABLE defs_teste ( id int(11) NOT NULL, nome varchar(30)(30) NOT NULL DEFAULT 'x' );CREATE UNIQUE INDEX ix_nome ON defs_teste (nome);
                Erro:
                CREATE TABLE defs_teste ( id int(11) NOT NULL, nome varchar(30)(30) NOT NULL DEFAULT 'x', idade int(11) );CREATE UNIQUE INDEX ix_nome ON defs_teste (nome);
                ---------------------------------------------------------------------------
                """, Files.readString(Paths.get("comparaweb.txt")));
        // Drops the tables and the extra database so later tests and runs start clean.
        executar("DROP TABLE defs_teste", "DROP TABLE defs_outra", "DROP DATABASE defs_outro_banco");
    }

    /**
     * Gestor copies every schema named escola + 3 digits into gestor.*. It would also read escola_teste
     * (whose "ste" is no number and ends it with a NumberFormatException) and any other escola* schema of
     * this server, so it runs here as alvevio.Gestor (the same salvarGestor as the command) in a JVM of its
     * own, as a database user that sees only escola907 and gestor.
     */
    @Test
    void gestorCopiaCadaEscolaComONumeroDoContrato() throws Exception {
        // Records whether gestor existed, so the finally block removes only what this test made.
        boolean tinhaGestor = !consulta("SHOW DATABASES LIKE 'gestor'").isEmpty();
        // The user and escola907 are dropped first, so a run after a failed one starts clean.
        executar("DROP USER IF EXISTS gestor_teste@'127.0.0.1'", "DROP DATABASE IF EXISTS escola907",
                "CREATE DATABASE escola907", "CREATE DATABASE IF NOT EXISTS gestor", "DROP TABLE IF EXISTS gestor.gestor_teste",
                "CREATE TABLE escola907.gestor_teste (id INT AUTO_INCREMENT PRIMARY KEY, nome VARCHAR(20), nota INT)",
                "INSERT INTO escola907.gestor_teste (nome, nota) VALUES ('Ana', 8), ('Bia', 9)",
                "CREATE TABLE gestor.gestor_teste (id INT AUTO_INCREMENT PRIMARY KEY, numero_contrato INT, nome VARCHAR(20), nota INT)",
                "CREATE USER gestor_teste@'127.0.0.1'",
                "GRANT ALL ON escola907.* TO gestor_teste@'127.0.0.1'", "GRANT ALL ON gestor.* TO gestor_teste@'127.0.0.1'");
        try {
            // The child JVM runs in ../gestor and reads the properties file written there, not the
            // one in the working directory.
            Path pasta = Files.createDirectories(Paths.get("../gestor"));
            Files.writeString(pasta.resolve("alvevio.properties"), "host=127.0.0.1:3306\nuser=gestor_teste\nkey=\ndb=escola907\n",
                    StandardCharsets.ISO_8859_1);
            // inheritIO sends the child's output to the test's own console.
            Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "alvevio.Gestor")
                    .directory(pasta.toFile()).inheritIO().start();
            // An exit code of 0 means Gestor finished without an uncaught exception.
            assertEquals(0, p.waitFor());

            // 907 comes from the schema name escola907 and is written into numero_contrato on each
            // copied row.
            assertEquals("907|Ana|8\n907|Bia|9", consulta("SELECT numero_contrato, nome, nota FROM gestor.gestor_teste ORDER BY id"));
        } finally {
            // Runs even when an assertion fails. It drops only the table when gestor existed
            // before the test, and the whole database otherwise.
            executar("DROP USER gestor_teste@'127.0.0.1'", "DROP DATABASE escola907",
                    tinhaGestor ? "DROP TABLE gestor.gestor_teste" : "DROP DATABASE gestor");
        }
    }
}
