/*
 * Loads a text file of ratopico records, or deletes the rows it names, one record per line with
 * fields separated by "},{". salvarRaTopico parses 15 fields into the instance fields and looks
 * the row up by matricula, codigo_escola, ano, grau_serie, area and topico. It skips the line when
 * the stored columns already equal it, and otherwise queues an update by id or an insert; both
 * batches run after every 118 queued rows and once at the end. deletarRaTopico parses the first
 * seven fields and deletes matching rows line by line with prepared statements. Both read
 * ISO-8859-1, take their connection from ConexaoPropertiesHikari, and delete the input file only
 * when nothing was marked failed.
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
import java.util.HashSet;
import java.util.Set;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Each method opens and closes its own reader, connection and statements, so an instance holds
 * nothing between calls and close() only logs.
 */
public class RaTopico implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RaTopico.class);

    /**
     * Values of the line being processed, overwritten by each line. After a parse failure, topico
     * and the others still hold earlier values, and the catch blocks log those.
     */
    private int recnum;
    private int matricula;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private int area;
    private String topico;
    private String aval_etapa1;
    private String aval_etapa2;
    private String aval_etapa3;
    private String aval_etapa4;
    private String aval_etapa5;
    private String aval_etapa6;
    private String aval_etapa7;
    private String aval_etapa8;

    /**
     * Matches on the six-column key. A match gets recnum and the eight aval_etapa values updated,
     * and a miss is inserted with all 15 fields. Up to 118 rows are queued per flush. The file is
     * deleted after the try, unless reading or the database failed.
     */
    public void salvarRaTopico(String FILENAME) throws IOException {
        logger.info("Iniciando salvarRaTopico");

        int atualizados = 0;
        int cadastrados = 0;
        int contador = 0;
        // Counts updates queued since the last full flush, used to take failed ones off
        // atualizados. Inserts use pendentes.size() instead. Each queued insert adds its key, and
        // a repeated key forces a flush and clear first, so the set size always equals the inserts
        // still queued.
        int loteAtualizados = 0;
        int tamanhoLote = 118;
        // Starts false. An unchecked exception while opening, such as a null connection, escapes
        // the method, and the deletion code after the try never runs, so the file is kept in that
        // case too.
        boolean falhou = false;
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader readerTopico = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection conexao = ConexaoPropertiesHikari.getConnection(); 
                PreparedStatement preparedStatement = 
                        conexao.prepareStatement(
                        "SELECT * FROM ratopico WHERE "
                                + " matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND area=? AND topico=?");
                PreparedStatement stUpdate = 
                        conexao.prepareStatement(
                        "UPDATE ratopico "
                                + "SET recnum=?, aval_etapa1=?, aval_etapa2=?, aval_etapa3=?, aval_etapa4=?, aval_etapa5=?, "
                                + "aval_etapa6=?, aval_etapa7=?, aval_etapa8=? WHERE id=?")) {

            try (PreparedStatement stInsert = 
                    conexao.prepareStatement(
                    "INSERT INTO ratopico "
                    + "(recnum, matricula, codigo_escola, ano, grau_serie, area, topico, aval_etapa1, aval_etapa2, "
                    + "aval_etapa3, aval_etapa4, aval_etapa5, aval_etapa6, aval_etapa7, aval_etapa8) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)");) {

                String linha;
                String[] campos = null;

                while ((linha = readerTopico.readLine()) != null) {

                    try {
                        // The escaped braces make the separator a literal "},{". The limit -1
                        // keeps empty fields, and a trailing "},{" adds an empty part that is
                        // never read. Fewer than 15 parts, or a non-integer among the first six,
                        // skips the line.
                        campos = linha.split("\\},\\{", -1);

                        recnum = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]);
                        ano = Integer.parseInt(campos[3]);
                        grau_serie = Integer.parseInt(campos[4]);
                        area = Integer.parseInt(campos[5]);
                        topico = (campos[6]);
                        aval_etapa1 = (campos[7]);
                        aval_etapa2 = (campos[8]);
                        aval_etapa3 = (campos[9]);
                        aval_etapa4 = (campos[10]);
                        aval_etapa5 = (campos[11]);
                        aval_etapa6 = (campos[12]);
                        aval_etapa7 = (campos[13]);
                        aval_etapa8 = (campos[14]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException filt) {
                        logger.info(filt + "matricula:" + matricula + " codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area + " topico:" + topico);
                        continue;
                    }

                    try {
                        // Verifica se o registro já existe
                        preparedStatement.setInt(1, matricula);
                        preparedStatement.setInt(2, codigo_escola);
                        preparedStatement.setInt(3, ano);
                        preparedStatement.setInt(4, grau_serie);
                        preparedStatement.setInt(5, area);
                        preparedStatement.setString(6, topico);
                        // Joins the six lookup values with "|"; for example, matricula 10,
                        // codigo_escola 1, ano 2, grau_serie 3, area 4 and topico "T1" give
                        // "10|1|2|3|4|T1".
                        String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + grau_serie + "|" + area + "|" + topico;
                        // A key already queued for insert is flushed first, so the lookup sees it.
                        if (pendentes.contains(chave)) {
                            try {
                                stInsert.executeBatch();
                            } catch (SQLException se) {
                                logger.error("Erro ao executar batch: ", se);
                                cadastrados -= JdbcUtil.naoGravadas(se, pendentes.size());
                                falhou = true;
                            }
                            // contador is not reset here, so inserts run early still count toward
                            // the next full flush at 118.
                            pendentes.clear();
                        }

                        ResultSet res = preparedStatement.executeQuery();

                        if (res.next()) {
                            // Compara o registro atual com o novo
                            ResultSetMetaData metaData = res.getMetaData();
                            int coluna = metaData.getColumnCount();
                            StringBuilder result = new StringBuilder();

                            // Joins columns 2 onward with "},{" after each value, SQL NULL as
                            // "null", and compares the result with the whole line. A match needs
                            // the table's columns after id to be in the file's field order; with
                            // id plus 15 columns, columns 2 to 16 are read.
                            for (int i2 = 2; i2 <= coluna; i2++) {
                                result.append(res.getString(i2)).append("},{");
                            }

                            if (StringUtils.mesmaLinha(result.toString(), linha)) {
                                continue; // Não há mudanças, ignora
                            }

                            // Atualiza registro existente
                            stUpdate.setInt(1, recnum);
                            stUpdate.setString(2, aval_etapa1);
                            stUpdate.setString(3, aval_etapa2);
                            stUpdate.setString(4, aval_etapa3);
                            stUpdate.setString(5, aval_etapa4);
                            stUpdate.setString(6, aval_etapa5);
                            stUpdate.setString(7, aval_etapa6);
                            stUpdate.setString(8, aval_etapa7);
                            stUpdate.setString(9, aval_etapa8);
                            stUpdate.setInt(10, res.getInt(1));
                            stUpdate.addBatch();
                            atualizados++;
                            loteAtualizados++;
                        } else {
                            // Inserção de novo registro
                            stInsert.setInt(1, recnum);
                            stInsert.setInt(2, matricula);
                            stInsert.setInt(3, codigo_escola);
                            stInsert.setInt(4, ano);
                            stInsert.setInt(5, grau_serie);
                            stInsert.setInt(6, area);
                            stInsert.setString(7, topico);
                            stInsert.setString(8, aval_etapa1);
                            stInsert.setString(9, aval_etapa2);
                            stInsert.setString(10, aval_etapa3);
                            stInsert.setString(11, aval_etapa4);
                            stInsert.setString(12, aval_etapa5);
                            stInsert.setString(13, aval_etapa6);
                            stInsert.setString(14, aval_etapa7);
                            stInsert.setString(15, aval_etapa8);
                            stInsert.addBatch();
                            // Recording the key makes a later line with the same key run this
                            // insert before its lookup, so that line becomes an update or a skip.
                            pendentes.add(chave);
                            cadastrados++;
                        }

                        contador++;

                        // Executa batch a cada tamanhoLote
                        if (contador == tamanhoLote) {
                            try {
                                stUpdate.executeBatch();
                            } catch (SQLException se) {
                                logger.error("Erro ao executar batch: ", se);
                                atualizados -= JdbcUtil.naoGravadas(se, loteAtualizados);
                                falhou = true;
                            }
                            try {
                                stInsert.executeBatch();
                            } catch (SQLException se) {
                                logger.error("Erro ao executar batch: ", se);
                                cadastrados -= JdbcUtil.naoGravadas(se, pendentes.size());
                                falhou = true;
                            }
                            // These resets happen whether or not either batch failed. Failed rows
                            // are taken off the totals and are not retried.
                            contador = 0;
                            loteAtualizados = 0;
                            pendentes.clear();
                            logger.info("RaTopico(s): " + atualizados + " atualizados, " + cadastrados + " novos");
                        }

                    } catch (SQLException se) {
                        // A lookup or queuing failure ends only this line. The loop continues, and
                        // the file is kept.
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, se);
                        falhou = true;
                    }
                }

                // Executa batch restante (se houver)
                if (contador > 0) {
                    try {
                        stUpdate.executeBatch();
                    } catch (SQLException se) {
                        logger.error("Erro ao executar lotes finais: ", se);
                        atualizados -= JdbcUtil.naoGravadas(se, loteAtualizados);
                        falhou = true;
                    }
                    try {
                        stInsert.executeBatch();
                        // Logged only when the final insert batch succeeds.
                        logger.info("RaTopico(s): " + atualizados + " atualizados, " + cadastrados + " novos");
                    } catch (SQLException se) {
                        logger.error("Erro ao executar lotes finais: ", se);
                        cadastrados -= JdbcUtil.naoGravadas(se, pendentes.size());
                        falhou = true;
                    }
                }

            }
        } catch (IOException | SQLException e) {
            // There is no return here, so execution continues below, where the file is kept.
            logger.error("Erro durante a operação de salvarRaTopico: ", e);
            falhou = true;
        }

        // Finalização
        File arquivoOriginal = new File(FILENAME);
        // Reached on normal exit and after a caught IOException or SQLException. When delete()
        // returns false, only the log line is skipped.
        if (!falhou && arquivoOriginal.delete()) {
            logger.info(arquivoOriginal.getName() + " foi deletado!");
        }

        logger.info(cadastrados + " Registro(s) cadastrado(s)");
        logger.info(atualizados + " Registro(s) atualizado(s)");
        logger.info("Finalizando RaTopico");
    }

    /**
     * Needs the first seven fields, including topico, and deletes every row matching the
     * six-column key at once. A failure on one line is printed, and the loop continues with the
     * next line. After a database error the file is kept.
     */
    public void deletarRaTopico(String FILENAME) throws IOException {

        // Counts lines whose DELETE ran; one line can remove more than one row with the same key.
        int excluido = 0;
        // Every caught failure below sets this and keeps the file. Here opening the file is inside
        // the try, so a missing file is logged rather than thrown to the caller.
        boolean falhou = false;

        try (BufferedReader readerTopico = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));) {

            String linha;
            String[] campos = null;

            ResultSet res = null;
            try (Connection conexao = ConexaoPropertiesHikari.getConnection(); 
                    PreparedStatement preparedStatement = 
                            conexao.prepareStatement(
                            "SELECT matricula FROM ratopico WHERE "
                                    + " matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND area=? AND topico=?");

                    PreparedStatement deleteStatement = 
                 conexao.prepareStatement(
                            "DELETE FROM ratopico WHERE "
                                    + " matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND area=? AND topico=?");) {

                while ((linha = readerTopico.readLine()) != null) {

                    try {
                        campos = linha.split("\\},\\{", -1);

                        recnum = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]);
                        ano = Integer.parseInt(campos[3]);
                        grau_serie = Integer.parseInt(campos[4]);
                        area = Integer.parseInt(campos[5]);
                        // recnum must still parse although nothing uses it. The eight stage fields
                        // may be absent, since only seven parts are read.
                        topico = (campos[6]);

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException filt) {
                        logger.info(filt + "matricula:" + matricula + " codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area + " topico:" + topico);
                        continue;
                    }

                    try {
                        // Verifica se o registro existe
                        preparedStatement.setInt(1, matricula);
                        preparedStatement.setInt(2, codigo_escola);
                        preparedStatement.setInt(3, ano);
                        preparedStatement.setInt(4, grau_serie);
                        preparedStatement.setInt(5, area);
                        preparedStatement.setString(6, topico);

                        // A new result is taken for each line; it only decides whether the DELETE
                        // runs.
                        res = preparedStatement.executeQuery();

                        if (res.next()) {
                            // Prepara a exclusão
                            deleteStatement.setInt(1, matricula);
                            deleteStatement.setInt(2, codigo_escola);
                            deleteStatement.setInt(3, ano);
                            deleteStatement.setInt(4, grau_serie);
                            deleteStatement.setInt(5, area);
                            deleteStatement.setString(6, topico);

                            // Executa a exclusão
                            deleteStatement.executeUpdate();
                            excluido++;

                            logger.info("RaTopico excluído: {}", excluido);
                        }

                    } catch (SQLException e) {
                        // A SQL failure on one line is printed, and the loop moves on to the next
                        // line.
                        System.out.println(e + "matricula:" + matricula + " codigo_escola:" + codigo_escola + " ano:" + ano + " grau_serie:" + grau_serie + " area:" + area + " topico:" + topico);
                        falhou = true;
                    }
                }

                conexao.close();
                preparedStatement.close();
                deleteStatement.close();
            }
        } catch (IOException | SQLException ex) {
            // Catches failures to open or read the file and errors while opening the connection or
            // preparing the statements.
            logger.error("Erro: ", ex);
            falhou = true;
        }

        // Finalização
        File arquivoOriginal = new File(FILENAME);
        if (!falhou && arquivoOriginal.delete()) {
            logger.info(arquivoOriginal.getName() + " foi deletado!");
        }

        // Printed even after a failure, with the number of lines deleted up to that point.
        System.out.println(excluido + " Registro excluído");
    }

    /**
     * Only logs; there is nothing held to release.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em RaTopico.");
    }
}
