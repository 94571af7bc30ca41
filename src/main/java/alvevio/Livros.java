/*
 * Loads a text export into the livros table and removes rows listed in another export, with one
 * record per line and fields separated by "},{". salvarLivros parses each line into the instance
 * fields and looks its cod_livro up. It then queues either an update by id or an insert, running
 * both batches every 118 queued rows and once more after the last line. deletarLivros looks each
 * cod_livro up and deletes its rows one statement at a time. Both methods overwrite the shared
 * record fields line by line, so calls on one instance must not overlap, and each deletes its
 * input file at the end unless an error was flagged.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class Livros implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Livros.class);

    /**
     * Hold the record of the line being processed. salvarLivros refills all of them for each line,
     * while deletarLivros sets only cod_livro. A line that fails to parse can leave them partly
     * holding its own values and partly the previous line's.
     */
    private int recnum;
    private int cod_livro;
    private int cod_secao;
    private int cod_categoria;
    private String isbn;
    private String issn;
    private String titulo;
    private String autor;
    private String co_autor;
    private String tipo;
    private String editora;
    private String cidade;
    private String uf;
    private String ano_da_edicao;
    private String volume;
    private int paginas;
    private String status;
    private int qtd_de_copias;
    private String data_da_compra;
    private String valor_de_compra;
    private String anexos;
    private String palavras_chave;
    private String foto;
    private String alterado;
    private String cutter;
    private String cdd;
    private String edicao;
    private String nota;
    private String outros;


    /**
     * Upserts every line of FILENAME into livros, keyed by cod_livro. A row that already exists is
     * updated by its id; otherwise a new row is inserted. Lines are read as ISO-8859-1 and need at
     * least 29 fields separated by "},{", and any extra fields are ignored. Errors are logged
     * rather than thrown. The file is deleted when the method ends, unless a connection, read or
     * database error occurred.
     */
    public void salvarLivros(String FILENAME) throws IOException {
        logger.info("Iniciando salvarLivros");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count is the number of rows queued since the last full flush, updates and inserts
        // together, and reaching batchsize runs both batches. For example, 250 queued rows flush
        // at 118 and at 236, and the last 14 go in the final flush after the loop.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Holds the cod_livro values sitting in insertStmt's unexecuted batch, so a repeat inside
        // the same batch can be spotted. It is cleared whenever that batch runs.
        Set<Integer> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        // Resources close in reverse order of opening before the catch and finally blocks run: the
        // three statements, then the connection, then the reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();

             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT id FROM livros WHERE cod_livro=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                     "UPDATE livros SET recnum=?, cod_livro=?, cod_secao=?, cod_categoria=?, isbn=?, issn=?," +
                             " titulo=?, autor=?, co_autor=?, tipo=?, editora=?, cidade=?, uf=?, ano_da_edicao=?," +
                             " volume=?, paginas=?, status=?, qtd_de_copias=?, data_da_compra=?, valor_de_compra=?, " +
                             "anexos=?, palavras_chave=?, foto=?, alterado=?, cutter=?, cdd=?, edicao=?, nota=?, " +
                             "outros=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                     "INSERT INTO livros (recnum, cod_livro, cod_secao, cod_categoria, isbn, issn, titulo, autor," +
                             " co_autor, tipo, editora, cidade, uf, ano_da_edicao, volume, paginas, status, " +
                             "qtd_de_copias, data_da_compra, valor_de_compra, anexos, palavras_chave, foto, alterado, " +
                             "cutter, cdd, edicao, nota, outros ) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?," +
                             " ?,?,?,?,?,?,?,?,?)")) {
            // From here on only a read or SQL error sets the flag back to true. A line that fails
            // to parse is skipped without keeping the file.
            manterArquivo = false;

            while ((linha = reader.readLine()) != null) {

                try {

                    // The limit -1 keeps trailing empty fields, so "a},{b},{" gives three fields
                    // rather than two, and a record whose last field is empty still has all 29.
                    // Pattern.quote makes the braces literal instead of regex syntax.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Fields 0, 1, 2, 3, 15 and 17 are parsed as int. Integer.parseInt does not
                    // trim, so a padded value such as " 12" throws NumberFormatException and the
                    // whole line is skipped.
                    recnum = Integer.parseInt(campos[0]);
                    cod_livro = Integer.parseInt(campos[1]);
                    cod_secao = Integer.parseInt(campos[2]);
                    cod_categoria = Integer.parseInt(campos[3]);
                    isbn = campos[4];
                    issn = campos[5];
                    titulo = campos[6];
                    autor = campos[7];
                    co_autor = campos[8];
                    tipo = campos[9];
                    editora = campos[10];
                    cidade = campos[11];
                    uf = campos[12];
                    ano_da_edicao = campos[13];
                    volume = campos[14];
                    paginas = Integer.parseInt(campos[15]);
                    status = campos[16];
                    qtd_de_copias = Integer.parseInt(campos[17]);
                    data_da_compra = campos[18];
                    valor_de_compra = campos[19];
                    anexos = campos[20];
                    palavras_chave = campos[21];
                    foto = campos[22];
                    alterado = campos[23];
                    cutter = campos[24];
                    cdd = campos[25];
                    edicao = campos[26];
                    nota = campos[27];
                    outros = campos[28];


                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Fewer than 29 fields raises ArrayIndexOutOfBoundsException. Either error
                    // skips only this line and leaves the counters, the batches and the keep-file
                    // flag unchanged.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // The lookup sees only rows already written to the table, so the insert batch is
                // run before a cod_livro already queued for insert is looked up again.
                if (pendentes.contains(cod_livro)) {
                    try {
                        // Example: two lines with cod_livro 7 fall in one batch. The first queues
                        // an insert and records 7. The second runs the insert batch here, the
                        // select then finds the new row, and that line is queued as an update.
                        // count is not reset, so the next full flush still comes after 118 queued
                        // rows in total.
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        manterArquivo = true;
                    }
                    // Cleared even when the batch failed.
                    pendentes.clear();
                }
                // This call sits outside the inner try, so an SQLException here ends the whole
                // loop through the outer catch instead of skipping one line.
                selectStmt.setInt(1, cod_livro);

                try {
                    res = selectStmt.executeQuery();

                    // Only the first returned id is used, so if several rows share this cod_livro,
                    // just one of them is updated.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, cod_livro);
                        updateStmt.setInt(3, cod_secao);
                        updateStmt.setInt(4, cod_categoria);
                        updateStmt.setString(5, isbn);
                        updateStmt.setString(6, issn);
                        updateStmt.setString(7, titulo);
                        updateStmt.setString(8, autor);
                        updateStmt.setString(9, co_autor);
                        updateStmt.setString(10, tipo);
                        updateStmt.setString(11, editora);
                        updateStmt.setString(12, cidade);
                        updateStmt.setString(13, uf);
                        updateStmt.setString(14, ano_da_edicao);
                        updateStmt.setString(15, volume);
                        updateStmt.setInt(16, paginas);
                        updateStmt.setString(17, status);
                        updateStmt.setInt(18, qtd_de_copias);
                        // A date of ten spaces, the text "null" or an empty string is stored as
                        // SQL NULL of type java.sql.Types.DATE. Any other text is passed as a
                        // string for the database to convert.
                        if (data_da_compra.equals("          ") ||
                                data_da_compra.equals("null") ||
                                data_da_compra.isEmpty()) {
                            updateStmt.setNull(19, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(19, data_da_compra);
                        }
                        updateStmt.setString(20, valor_de_compra);
                        updateStmt.setString(21, anexos);
                        updateStmt.setString(22, palavras_chave);
                        updateStmt.setString(23, foto);
                        updateStmt.setString(24, alterado);
                        updateStmt.setString(25, cutter);
                        updateStmt.setString(26, cdd);
                        updateStmt.setString(27, edicao);
                        updateStmt.setString(28, nota);
                        updateStmt.setString(29, outros);

                        updateStmt.setInt(30, res.getInt(1)); // Obtém o ID do registro existente para atualização

                        updateStmt.addBatch(); // Adiciona ao lote para atualização
                        // atualizados and novos count rows queued, not rows confirmed written. A
                        // later batch failure does not lower them.
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, cod_livro);
                        insertStmt.setInt(3, cod_secao);
                        insertStmt.setInt(4, cod_categoria);
                        insertStmt.setString(5, isbn);
                        insertStmt.setString(6, issn);
                        insertStmt.setString(7, titulo);
                        insertStmt.setString(8, autor);
                        insertStmt.setString(9, co_autor);
                        insertStmt.setString(10, tipo);
                        insertStmt.setString(11, editora);
                        insertStmt.setString(12, cidade);
                        insertStmt.setString(13, uf);
                        insertStmt.setString(14, ano_da_edicao);
                        insertStmt.setString(15, volume);
                        insertStmt.setInt(16, paginas);
                        insertStmt.setString(17, status);
                        insertStmt.setInt(18, qtd_de_copias);
                        if (data_da_compra.equals("          ") ||
                                data_da_compra.equals("null") ||
                                data_da_compra.isEmpty()) {
                            insertStmt.setNull(19, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(19, data_da_compra);
                        }
                        insertStmt.setString(20, valor_de_compra);
                        insertStmt.setString(21, anexos);
                        insertStmt.setString(22, palavras_chave);
                        insertStmt.setString(23, foto);
                        insertStmt.setString(24, alterado);
                        insertStmt.setString(25, cutter);
                        insertStmt.setString(26, cdd);
                        insertStmt.setString(27, edicao);
                        insertStmt.setString(28, nota);
                        insertStmt.setString(29, outros);

                        insertStmt.addBatch();
                        // Recorded so that a later line with the same cod_livro flushes this
                        // insert before its lookup.
                        pendentes.add(cod_livro);
                        novos++;
                    }

                    // Reached only when the lookup and parameter setting succeeded, so lines
                    // skipped for parse or SQL errors do not advance the batch counter.
                    count++;
                    if (count == batchsize) {
                        try {
                            // Updates run before inserts, each batch in its own try, and the count
                            // is reset either way.
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("Livros(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // The parameters already set for this line are overwritten by the next line,
                    // which sets all of them again. Processing continues with the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // The early insert flushes leave count alone, so count is zero only when nothing was
            // queued since the last full flush. For example, exactly 236 queued rows leave nothing
            // to do here.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only when the final insert batch succeeds.
                    logger.info("Livros(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarLivros: ", ex);
            manterArquivo = true;
        } finally {
            // res still refers to the last line's result set, which the loop already closed, and
            // closing a closed ResultSet is a no-op under JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // This runs in finally, but the input file is kept after a connection, read or
            // database failure.
            File fileTxt = new File(FILENAME);
            // File.delete returns false instead of throwing, so a failed delete is silent and the
            // method still ends normally.
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // These totals count queued rows and are logged even after an early failure.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarLivros");
        }
    }


    /**
     * Deletes from livros every row whose cod_livro matches field 1 of a line in FILENAME. A line
     * is used only if it has at least two fields and field 1 is numeric. An IOException propagates
     * and the file is then not deleted. An SQLException ends the loop, and the file is then kept
     * too. A failed delete is logged and also keeps the file.
     */
    public void deletarLivros(String FILENAME) throws IOException {

        int atualizados = 0;
        String linha;
        String[] campos = null;
        String queryDelete;
        String cmd;
        // Starts false, and only a failed DELETE sets it. A line that fails to parse leaves it
        // unchanged.
        boolean manterArquivo = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                // One Statement serves every lookup, and each executeQuery on it closes the
                // ResultSet from the previous one.
                Statement stm = connection.createStatement();

                while ((linha = reader.readLine()) != null) {

                    try {

                        // Only field 1 is read, so a line needs just two fields, split the same
                        // way as in salvarLivros.
                        campos = linha.split(Pattern.quote("},{"), -1);
                        cod_livro = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // cod_livro was not assigned for this line, so the logged value is the
                        // previous line's, or whatever the instance last held.
                        logger.info(exception + " cod_livro:" + cod_livro);
                        continue;
                    }

                    // Example: cod_livro 42 gives "SELECT cod_livro from livros WHERE  cod_livro =
                    // 42", with a doubled space from the concatenation.
                    cmd = "SELECT cod_livro from livros WHERE " +
                            " cod_livro = " + cod_livro;

                    ResultSet res = stm.executeQuery(cmd);
                    // The lookup only gates the delete. A code absent from the table is skipped
                    // without being counted or flagged.
                    if (res.next()) {

                        // The DELETE removes every row with this cod_livro, yet atualizados rises
                        // once per line, not once per row.
                        queryDelete = "DELETE from livros WHERE " +
                                " cod_livro = " + cod_livro;

                        // The text goes to standard output alongside the logger. What println
                        // shows for pstmt depends on the driver's toString.
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("Livros excluído: {}", atualizados);

                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed delete is printed rather than logged, and the loop moves on
                            // to the next line.
                            System.out.println(e + " cod_livro:" + cod_livro);
                            manterArquivo = true;
                        }
                    }
                }

                connection.close();

            } catch (SQLException ex) {
                // An SQLException from getConnection, the lookup or closing returns at once. The
                // file is then kept and the count is not printed, while the outer try still closes
                // the reader.
                System.out.println(ex + " cod_livro:" + cod_livro);
                return;
            }

        }

        File fileTxt = new File(FILENAME);

        // Reached only after the loop finished, so every line was read.
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Counts the lines whose delete succeeded.
        System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Only logs: each method opens its own reader and connection in try-with-resources, and the
     * fields hold no resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Livros.");
    }
}
