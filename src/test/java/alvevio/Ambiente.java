/*
 * Prepares the shared test setup and offers helpers for the tests. preparar runs at most once
 * successfully: it points alvevio.properties at the test databases, recreates them, loads the
 * computex script, copies the jars, creates the Data folders, starts Servidores, runs the Flyway
 * migrations and seeds one computex row and one monitmen row. The later helpers rely on that
 * setup: executar and consulta run SQL through ConexaoPropertiesHikari, contextoServico loads
 * ContextoGlobal from the seeded row, rodar runs a main class in a child JVM, and arquivo writes
 * input files for the commands.
 */
package alvevio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import stubs.Servidores;

/**
 * What every test needs, made once per JVM: the tests run in target/Programs (a copy of
 * Programs/), against databases of their own (escola_teste and computex_teste), with the
 * stand-ins of stubs/ started and the computex and monitmen rows that a school has.
 */
public final class Ambiente {
    /**
     * PROGRAMS is the absolute working directory, and DATA is its sibling folder "Data", so
     * Data/sql resolves next to the Programs copy the tests run in.
     */
    public static final Path PROGRAMS = Paths.get("").toAbsolutePath();
    public static final Path DATA = PROGRAMS.resolveSibling("Data");
    public static final Path SQL = DATA.resolve("sql");
    /**
     * The same contract number goes into the computex row and into ContextoGlobal, so both sources
     * agree.
     */
    public static final int CONTRATO = 7;
    /**
     * Set only at the end of preparar, so a call that throws partway leaves it false and the next
     * call repeats every step.
     */
    private static boolean pronto;

    public static synchronized void preparar() throws Exception {
        if (pronto) {
            return;
        }
        Path props = Paths.get("alvevio.properties");
        // Rewrites the properties file in place in ISO-8859-1, so any code that later reads it
        // from the working directory, including child JVMs started by rodar, connects to the test
        // databases.
        Files.writeString(props, Files.readString(props, StandardCharsets.ISO_8859_1)
                .replace("db=escola", "db=escola_teste").replace("dbComputex=computex", "dbComputex=computex_teste"),
                StandardCharsets.ISO_8859_1);
        // Connects as root to the server with no default database, because databases are dropped
        // and created here.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement st = c.createStatement()) {
            for (String db : new String[] {"escola_teste", "computex_teste"}) {
                // Dropping and then creating gives each run empty databases, with no rows left
                // from an earlier run.
                st.execute("DROP DATABASE IF EXISTS " + db);
                st.execute("CREATE DATABASE " + db + " CHARACTER SET utf8mb4");
            }
            Path computex = PROGRAMS.resolve("../../stubs/computex.sql");
            if (Files.exists(computex)) {
                st.execute("USE computex_teste");
                // The script is split on ";" and each piece runs as its own statement. Blank
                // pieces, such as the text after a final semicolon, are skipped.
                for (String sql : Files.readString(computex).split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        }
        // Each jar is copied from the folder above Programs only when it exists there, and it
        // replaces any older copy.
        for (String jar : new String[] {"pix.jar", "Atualizacoes.jar"}) {
            Path origem = PROGRAMS.resolveSibling(jar);
            if (Files.exists(origem)) {
                Files.copy(origem, PROGRAMS.resolve(jar), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.createDirectories(SQL);
        Files.createDirectories(DATA.resolve("transf"));
        Files.createDirectories(DATA.resolve("bitmaps"));
        // The order matters: migrateDatabase creates the tables that the two INSERTs below fill.
        Servidores.iniciar();
        FlywayMigration.migrateDatabase();
        // The monitmen paths end in "/" and point at the Data/transf and Data/bitmaps folders
        // created above.
        executar("INSERT INTO computex (recnum, numero_contrato, versao) VALUES (1, " + CONTRATO + ", '2025.007')",
                "INSERT INTO monitmen (recnum, pasta_leitura, url_interno, url_externo, url_local, socket_interno,"
                        + " socket_externo, caminho_bitmaps, pasta_gravacao, ano_corrente) VALUES (1, '"
                        + DATA.resolve("transf") + "/', 'http://127.0.0.1/escola/', 'http://127.0.0.1/escola/',"
                        + " 'http://127.0.0.1/escola/', 'ws://127.0.0.1:8026', 'ws://127.0.0.1:8025', '"
                        + DATA.resolve("bitmaps") + "/', '" + DATA.resolve("transf") + "/', 2025)");
        pronto = true;
    }

    /** Fills ContextoGlobal from computex and monitmen, as service mode does at its start. */
    public static void contextoServico() throws Exception {
        try (Connection c = ConexaoPropertiesHikari.getConnection(); Statement st = c.createStatement();
             ResultSet m = st.executeQuery("SELECT pasta_leitura, url_interno, url_externo, url_local,"
                     + " socket_interno, socket_externo, caminho_bitmaps FROM monitmen")) {
            // Only the first row is read, which is the single row that preparar seeds with recnum
            // 1.
            m.next();
            ContextoGlobal.setgContrato(CONTRATO);
            ContextoGlobal.setgMonitmen_pasta_leitura(m.getString(1));
            ContextoGlobal.setgMonitmen_url_interno(m.getString(2));
            ContextoGlobal.setgMonitmen_url_externo(m.getString(3));
            ContextoGlobal.setgMonitmen_url_local(m.getString(4));
            ContextoGlobal.setgMonitmen_socket_interno(m.getString(5));
            ContextoGlobal.setgMonitmen_socket_externo(m.getString(6));
            ContextoGlobal.setgMonitmen_caminho_bitmaps(m.getString(7));
        }
    }

    /**
     * Statements run in the given order on one connection. The first one that fails throws, and
     * the statements after it do not run.
     */
    public static void executar(String... sqls) throws Exception {
        try (Connection c = ConexaoPropertiesHikari.getConnection(); Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** The rows of sql, columns joined by "|" and rows by "\n" (NULL as "null"). */
    public static String consulta(String sql) throws Exception {
        try (Connection c = ConexaoPropertiesHikari.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            List<String> linhas = new ArrayList<>();
            // For example, rows (1,'SP') and (2,NULL) give "1|SP\n2|null". A query with no rows
            // gives "".
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> campos = new ArrayList<>();
                for (int i = 1; i <= n; i++) {
                    campos.add(rs.getString(i));
                }
                linhas.add(String.join("|", campos));
            }
            return String.join("\n", linhas);
        }
    }

    /**
     * Runs the main of classe in a JVM of its own, in the working directory, and gives what it
     * printed (standard output and error); entrada goes to its standard input.
     */
    public static String rodar(String entrada, String classe, String... args) throws Exception {
        // The child JVM gets this JVM's class path, so it can load both the test classes and the
        // main classes.
        List<String> comando = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), classe));
        comando.addAll(List.of(args));
        Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
        // Closing the stream after writing sends end-of-input, so a child that reads standard
        // input to its end can finish.
        try (var in = p.getOutputStream()) {
            in.write(entrada.getBytes(StandardCharsets.UTF_8));
        }
        // The output is read fully before waitFor, so a child that prints a lot cannot block on a
        // full pipe. The exit code is not returned.
        String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return saida;
    }

    /** Writes a dropped file into Data/sql/ (ISO-8859-1, one line each) and gives its path. */
    public static String arquivo(String nome, String... linhas) throws Exception {
        Path p = SQL.resolve(nome);
        // Each string becomes one line, and an existing file with the same name is replaced.
        Files.write(p, List.of(linhas), StandardCharsets.ISO_8859_1);
        return p.toString();
    }
}
