/*
 * Loads a text file of raarea records into the database, or deletes the rows it names, one record
 * per line with fields separated by "},{". salvarRaArea parses each line into the instance fields
 * and looks the row up by its five-column key. It skips the line when the stored columns already
 * equal it, and otherwise queues an update by id or an insert; both batches run after every 118
 * queued rows and once more at the end. deletarRaArea parses only the key fields and deletes
 * matching rows one line at a time. Both methods read the file as ISO-8859-1, take their
 * connection from ConexaoPropertiesHikari, and delete the input file only when no read or database
 * step was marked failed.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Holds no open resources between calls: each method opens and closes its own reader, connection
 * and statements, so close() only logs and using the class in try-with-resources releases nothing.
 */
public class RaArea implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RaArea.class);

    /**
     * These fields hold the values of the line being processed and are shared by both methods.
     * Each line overwrites them, so after a parse failure they still hold the values parsed so far
     * mixed with the previous line's, and that mix is what deletarRaArea logs.
     */
    private int recnum;
    private int matricula;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private int area;
    private String fotografia;
    private String texto_da_area;
    private String texto_da_area2;
    private String texto_da_area3;
    private String texto_da_area4;

    /**
     * Each valid line is matched on (matricula, codigo_escola, ano, grau_serie, area). A match is
     * updated by its id and a miss is inserted. Both kinds are queued in batches. The file is
     * deleted in the finally block, but it is kept when reading or the database failed.
     */
    public void salvarRaArea(String FILENAME) throws IOException {
        logger.info("Iniciando salvarRaArea");
        int atualizados = 0;
        int cadastrados = 0;
        int contador = 0;
        // Rows queued since the last flush, taken back off the totals when their batch fails.
        int pendentesAtualizados = 0, pendentesNovos = 0;
        // Compared with contador, which counts queued rows rather than lines read. Lines equal to
        // the stored row are skipped before contador grows, so the batches run after every 118th
        // queued update or insert.
        int tamanhoLote = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys whose inserts are queued but not yet executed; every insert flush clears it.
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader readerArea = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection conexao = ConexaoPropertiesHikari.getConnection(); PreparedStatement preparedStatement = conexao.prepareStatement(
                        "SELECT * FROM raarea WHERE "
                        + " matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND area=?"); PreparedStatement stUpdate = conexao.prepareStatement(
                        "UPDATE raarea "
                        + "SET recnum=? , matricula=? , codigo_escola=? , ano=?, grau_serie=?, area=?, "
                        + "fotografia=?, texto_da_area=?, texto_da_area2=?, texto_da_area3=?, texto_da_area4=? WHERE  id=?");) {

            try (PreparedStatement stInsert = conexao.prepareStatement(
                    "INSERT INTO raarea "
                    + "(recnum , matricula , codigo_escola , ano, grau_serie, area, "
                    + "fotografia, texto_da_area, texto_da_area2, texto_da_area3, texto_da_area4) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?)");) {
                // Reached only after the file, the connection and all four statements opened, so
                // any failure while opening leaves the file in place.
                falhou = false;

                String linha = null;
                String[] campos = null;

                while ((linha = readerArea.readLine()) != null) {
                    int i = 0;

                    try {

                        // The limit -1 keeps trailing empty strings, so empty text fields stay
                        // empty strings and a line ending in "},{" yields one extra empty part
                        // that is never read. Fewer than 11 parts, or a non-integer among the
                        // first six, throws and skips the line. Example:
                        // "1},{10},{1},{2},{3},{4},{f},{a},{b},{c},{d" splits into 11 parts,
                        // giving recnum 1, matricula 10, codigo_escola 1, ano 2, grau_serie 3 and
                        // area 4.
                        campos = linha.split(Pattern.quote("},{"), -1);

                        recnum = Integer.parseInt(campos[i++]);
                        matricula = Integer.parseInt(campos[i++]);
                        codigo_escola = Integer.parseInt(campos[i++]);
                        ano = Integer.parseInt(campos[i++]);
                        grau_serie = Integer.parseInt(campos[i++]);
                        area = Integer.parseInt(campos[i++]);
                        fotografia = (campos[i++]);
                        texto_da_area = (campos[i++]);
                        texto_da_area2 = (campos[i++]);
                        texto_da_area3 = (campos[i++]);
                        texto_da_area4 = (campos[i++]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException filt) {
                        logger.error("Erro ao processar linha: {} - {}", linha, filt);
                        continue;
                    }

                    // Configura os parâmetros do PreparedStatement
                    preparedStatement.setInt(1, matricula);
                    preparedStatement.setInt(2, codigo_escola);
                    preparedStatement.setInt(3, ano);
                    preparedStatement.setInt(4, grau_serie);
                    preparedStatement.setInt(5, area);
                    // Joins the same five values as the lookup with "|". For example, matricula
                    // 10, codigo_escola 1, ano 2, grau_serie 3 and area 4 give "10|1|2|3|4".
                    String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + grau_serie + "|" + area;

                    try {
                        // A key already queued for insert is flushed first, so the lookup sees it.
                        if (pendentes.contains(chave)) {
                            try {
                                stInsert.executeBatch();
                            } catch (SQLException se) {
                                logger.error("Erro ao executar batch: ", se);
                                cadastrados -= JdbcUtil.naoGravadas(se, pendentesNovos);
                                falhou = true;
                            }
                            // contador is left as it is, so the inserts run here still count
                            // toward the next full flush at 118.
                            pendentesNovos = 0;
                            pendentes.clear();
                        }
                        // Example: two lines share the key "10|1|2|3|4" and no stored row exists.
                        // The first misses and queues an insert. The second finds the key pending,
                        // so the insert runs first and this query then finds the new row. That row
                        // is then updated or skipped rather than inserted twice.
                        ResultSet res = preparedStatement.executeQuery();

                        if (res.next()) {
                            // Column 1 of this row also supplies the id that the update below
                            // targets.
                            ResultSetMetaData metaData = res.getMetaData();
                            int coluna = metaData.getColumnCount();
                            StringBuilder result = new StringBuilder();

                            // Column 1 is taken as the id, so it is left out. The text is rebuilt
                            // from column 2 onward, with "},{" after every value including the
                            // last, so a line matches with or without the separator after its last
                            // field. SQL NULL becomes "null". This only lines up with the file if
                            // the table's column order after id matches the file's field order.
                            // With id plus 11 columns, the loop reads columns 2 to 12.
                            for (int i2 = 2; i2 <= coluna; i2++) {
                                result.append(res.getString(i2)).append("},{");
                            }

                            // When StringUtils.mesmaLinha reports the rebuilt text equal to the
                            // line, nothing is queued and contador does not grow.
                            if (StringUtils.mesmaLinha(result.toString(), linha)) {
                                continue;
                            }

                            // Atualiza registro
                            int i1 = 1;
                            // Every column is rewritten, including the key. The key values equal
                            // the matched row's, so in effect only recnum and the text fields
                            // change.
                            stUpdate.setInt(i1++, recnum);
                            stUpdate.setInt(i1++, matricula);
                            stUpdate.setInt(i1++, codigo_escola);
                            stUpdate.setInt(i1++, ano);
                            stUpdate.setInt(i1++, grau_serie);
                            stUpdate.setInt(i1++, area);
                            stUpdate.setString(i1++, fotografia);
                            stUpdate.setString(i1++, texto_da_area);
                            stUpdate.setString(i1++, texto_da_area2);
                            stUpdate.setString(i1++, texto_da_area3);
                            stUpdate.setString(i1++, texto_da_area4);
                            stUpdate.setInt(i1++, res.getInt(1)); // id do registro a ser atualizado
                            stUpdate.addBatch();
                            atualizados++;
                            pendentesAtualizados++;
                        } else {
                            // Insere novo registro
                            int i1 = 1;
                            stInsert.setInt(i1++, recnum);
                            stInsert.setInt(i1++, matricula);
                            stInsert.setInt(i1++, codigo_escola);
                            stInsert.setInt(i1++, ano);
                            stInsert.setInt(i1++, grau_serie);
                            stInsert.setInt(i1++, area);
                            stInsert.setString(i1++, fotografia);
                            stInsert.setString(i1++, texto_da_area);
                            stInsert.setString(i1++, texto_da_area2);
                            stInsert.setString(i1++, texto_da_area3);
                            stInsert.setString(i1++, texto_da_area4);
                            stInsert.addBatch();
                            // Recording the key makes a later line with the same key run this
                            // insert before that line's lookup.
                            pendentes.add(chave);
                            cadastrados++;
                            pendentesNovos++;
                        }

                        contador++;

                        // Updates run before inserts. If the update batch throws, the insert batch
                        // still runs. The counters were raised when the rows were queued, and the
                        // rows of a failed batch are taken back off.
                        if (contador == tamanhoLote) {
                            try {
                                stUpdate.executeBatch();
                            } catch (SQLException se) {
                                logger.error("Erro ao executar batch: ", se);
                                atualizados -= JdbcUtil.naoGravadas(se, pendentesAtualizados);
                                falhou = true;
                            }
                            try {
                                stInsert.executeBatch();
                            } catch (SQLException se) {
                                logger.error("Erro ao executar batch: ", se);
                                cadastrados -= JdbcUtil.naoGravadas(se, pendentesNovos);
                                falhou = true;
                            }
                            // These resets happen whether or not either batch failed. The rows of
                            // a failed batch are taken off the totals and are not retried.
                            pendentesAtualizados = 0;
                            pendentesNovos = 0;
                            contador = 0;
                            pendentes.clear();
                            logger.info("RaArea(s): " + atualizados + " atualizados, " + cadastrados + " novos");
                        }

                    } catch (SQLException se) {
                        // A failure in the lookup or while queuing ends only this line. The loop
                        // moves on, and falhou keeps the file.
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, se);
                        falhou = true;
                    }
                }

                // Executa lotes restantes
                if (contador > 0) {
                    try {
                        stUpdate.executeBatch();
                    } catch (SQLException se) {
                        logger.error("Erro ao executar lotes finais: ", se);
                        atualizados -= JdbcUtil.naoGravadas(se, pendentesAtualizados);
                        falhou = true;
                    }
                    try {
                        stInsert.executeBatch();
                        // Logged only when the final insert batch succeeds.
                        logger.info("RaArea(s): " + atualizados + " atualizados, " + cadastrados + " novos");
                    } catch (SQLException se) {
                        logger.error("Erro ao executar lotes finais: ", se);
                        cadastrados -= JdbcUtil.naoGravadas(se, pendentesNovos);
                        falhou = true;
                    }
                }
            }
        } catch (IOException | SQLException e) {
            logger.error("Erro durante a operação de salvarRaArea: ", e);
            falhou = true;
            // The finally block still runs after this return, keeps the file because falhou is
            // true, and logs the totals.
            return;
        } finally {
            // Deleta o arquivo original
            File arquivoOriginal = new File(FILENAME);
            // When delete() returns false, only the log line is skipped.
            if (!falhou && arquivoOriginal.delete()) {
                logger.info(arquivoOriginal.getName() + " foi deletado!");
            }
            String linha = null;
            String campos[] = null;
            logger.info(cadastrados + " Registro(s) cadastrado(s)");
            logger.info(atualizados + " Registro(s) atualizado(s)");
            logger.info("Finalizando salvarRaArea");

        }
    }

    /**
     * Needs only the first six fields of each line. Each matching key is deleted immediately,
     * without batching. After a read or database error the file is kept.
     */
    public void deletarRaArea(String FILENAME) throws IOException {
        logger.info("Iniciando deletarRaArea");
        // Counts lines whose DELETE ran, not rows removed. One line can remove several rows that
        // share the key.
        int atualizados = 0;
        // Stays true until the connection is in use, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String[] campos = null;

        // A failure to open the file is not caught in this method. The IOException reaches the
        // caller after the finally block logs.
        try (BufferedReader readerArea = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));) {

            try (Connection conexao = ConexaoPropertiesHikari.getConnection();) {

                Statement stm = conexao.createStatement();
                falhou = false;

                String linha;

                while ((linha = readerArea.readLine()) != null) {

                    try {

                        campos = linha.split(Pattern.quote("},{"), -1);

                        // recnum must parse even though no query uses it. Parts after the sixth
                        // are never read, so six fields are enough.
                        recnum = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]);
                        ano = Integer.parseInt(campos[3]);
                        grau_serie = Integer.parseInt(campos[4]);
                        area = Integer.parseInt(campos[5]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException filt) {
                        logger.info(filt + "matricula:" + matricula + " codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area);
                        continue;
                    }
                    // Built by joining the parsed ints into the SQL text. A failure of this SELECT
                    // is not caught per line: it goes to the outer catch and stops reading the
                    // rest of the file.
                    String cmd = "SELECT matricula from raarea WHERE  matricula=" + matricula + " and codigo_escola=" + codigo_escola + " and ano=" + ano + " and grau_serie=" + grau_serie + " and area = " + area;
                    ResultSet res = stm.executeQuery(cmd);

                    if (res.next()) {
                        String queryDelete = ("DELETE from raarea WHERE  matricula=" + matricula + " and codigo_escola=" + codigo_escola + " and ano=" + ano + " and grau_serie=" + grau_serie + " and area = " + area);

                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = conexao.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);

                            // The affected-row count is not used, so atualizados grows by one per
                            // line.
                            pstmt.executeUpdate();
                            atualizados++;
                            logger.info("RaArea excluído: {}", atualizados);
                            pstmt.close();

                        } catch (SQLException e) {
                            // A DELETE failure ends only this line. The loop continues, and the
                            // file is kept.
                            System.out.println(e + "matricula:" + matricula + " codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area);
                            falhou = true;
                        }

                    }
                }

                conexao.close();

            } catch (IOException | SQLException ex) {
                // Catches read errors and lookup failures; either ends the loop with falhou set.
                System.out.println(ex + "matricula:" + matricula + " codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area);
                falhou = true;
            }
        } finally {
            // Deleta o arquivo original
            File arquivoOriginal = new File(FILENAME);
            if (!falhou && arquivoOriginal.delete()) {
                logger.info(arquivoOriginal.getName() + " foi deletado!");
            }

            String linha = null;
            campos = null;

            logger.info(atualizados + " Registro(s) excluido(s)");
            logger.info("Finalizando deletarRaArea");

        }

    }

    /**
     * Only logs; there is nothing held to release.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em RaArea.");
    }
}
