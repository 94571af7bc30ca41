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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * Importa e remove registros da tabela boldiscs a partir de um arquivo de dump.
 *
 */
public class BolDiscs {

    // Instância de Logger para registrar mensagens de erro e informação
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(BolDiscs.class);

    private int recnum;
    private String boletim_ficha;
    private int ano;
    private int codigo_escola;
    private int grau_serie;
    private int ordem;
    private String texto_titulo;
    private String cor_do_titulo;
    private String texto_area;
    private String cor_da_area;
    private int cod_disciplina;
    private int com_cor_fundo;
    private int grupo_titulo;
    private int grupo_area;

    /**
     * Imports a dump file into boldiscs. Each line is inserted, or updates the row with the same
     * key when its text differs. SQL and I/O failures are logged, not rethrown, and the file is
     * deleted at the end unless one of them occurred.
     */
    public void salvarBolDiscs(String FILENAME) throws IOException {
        logger.info("Iniciando salvarBolDiscs");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        Set<String> pendentes = new HashSet<>();
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        // ISO-8859-1 maps every byte to a character, so reading never fails on encoding, but text
        // is stored correctly only if the dump uses that encoding.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection()) {

            // Preparando as queries SQL fora do loop
            PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM boldiscs WHERE boletim_ficha=? AND ano=?  AND codigo_escola=? AND grau_serie=? AND ordem=?");
            PreparedStatement updateStmt = connection.prepareStatement("UPDATE boldiscs SET recnum=?, boletim_ficha=?, ano=?, codigo_escola=?, grau_serie=?, ordem=?, texto_titulo=?, cor_do_titulo=?, texto_area=?, cor_da_area=?, cod_disciplina=?, com_cor_fundo=?, grupo_titulo=?, grupo_area=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO boldiscs (recnum,boletim_ficha,ano,codigo_escola,grau_serie,ordem,texto_titulo,cor_do_titulo,texto_area,cor_da_area,cod_disciplina,com_cor_fundo,grupo_titulo,grupo_area) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?)");
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote is needed because braces are regex metacharacters. The limit
                    // of -1 keeps trailing empty fields, so a line ending in empty text columns
                    // still yields all 14 entries.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Parsed values go into instance fields, each line overwriting the last.
                    // Integer.parseInt rejects surrounding spaces and empty text, so such a field
                    // drops the whole line.
                    recnum = Integer.parseInt(campos[0]);
                    boletim_ficha = campos[1];
                    ano = Integer.parseInt(campos[2]);
                    codigo_escola = Integer.parseInt(campos[3]);
                    grau_serie = Integer.parseInt(campos[4]);
                    ordem = Integer.parseInt(campos[5]);
                    texto_titulo = campos[6];
                    cor_do_titulo = campos[7];
                    texto_area = campos[8];
                    cor_da_area = campos[9];
                    cod_disciplina = Integer.parseInt(campos[10]);
                    com_cor_fundo = Integer.parseInt(campos[11]);
                    grupo_titulo = Integer.parseInt(campos[12]);
                    grupo_area = Integer.parseInt(campos[13]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Lines with fewer than 14 fields or a non-integer in a numeric column are
                    // skipped. Fields past the 14th are ignored.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Set parameters for SELECT statement
                selectStmt.setString(1, boletim_ficha);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, codigo_escola);
                selectStmt.setInt(4, grau_serie);
                selectStmt.setInt(5, ordem);
                String chave = boletim_ficha + "|" + ano + "|" + codigo_escola + "|" + grau_serie + "|" + ordem;

                // Executa a consulta e processa o ResultSet
                try {
                    // Queued inserts are not seen by the lookup, so a key already queued for
                    // insert flushes both batches first.
                    if (pendentes.contains(chave)) {
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    // The key is boletim_ficha, ano, codigo_escola, grau_serie and ordem. If
                    // several rows share it, only the first one returned is compared and updated.
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();

                        // Column 1 is treated as the id and left out, so the remaining columns
                        // must follow the dump's field order. Each value is followed by the
                        // separator, and a NULL column appends the text "null".
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // Only a textual match with the raw line, with or without a trailing
                        // separator, skips the update.
                        if (!StringUtils.mesmaLinha(result.toString(), linha)) {
                            updateStmt.setInt(1, recnum);
                            // Set parameters for UPDATE statement
                            updateStmt.setString(2, boletim_ficha);
                            updateStmt.setInt(3, ano);
                            updateStmt.setInt(4, codigo_escola);
                            updateStmt.setInt(5, grau_serie);
                            updateStmt.setInt(6, ordem);
                            updateStmt.setString(7, texto_titulo);
                            updateStmt.setString(8, cor_do_titulo);
                            updateStmt.setString(9, texto_area);
                            updateStmt.setString(10, cor_da_area);
                            updateStmt.setInt(11, cod_disciplina);
                            updateStmt.setInt(12, com_cor_fundo);
                            updateStmt.setInt(13, grupo_titulo);
                            updateStmt.setInt(14, grupo_area);

                            // This relies on id being the table's first column, since the row came
                            // from SELECT *.
                            updateStmt.setInt(15, res.getInt(1)); // Indice do registro a ser atualizado
                            updateStmt.addBatch();
                            atualizados++;
                        } else {
                            // Skipped lines do not advance count, so a batch runs after 118 queued
                            // statements, not after 118 lines read.
                            continue;
                        }
                    } else {
                        // Set parameters for INSERT statement
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, boletim_ficha);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, codigo_escola);
                        insertStmt.setInt(5, grau_serie);
                        insertStmt.setInt(6, ordem);
                        insertStmt.setString(7, texto_titulo);
                        insertStmt.setString(8, cor_do_titulo);
                        insertStmt.setString(9, texto_area);
                        insertStmt.setString(10, cor_da_area);
                        insertStmt.setInt(11, cod_disciplina);
                        insertStmt.setInt(12, com_cor_fundo);
                        insertStmt.setInt(13, grupo_titulo);
                        insertStmt.setInt(14, grupo_area);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // Executa batch periodicamente
                    if (++count == batchsize) {
                        // Updates run before inserts in each batch. A failed batch is logged and
                        // keeps the file, and count still resets, so atualizados and novos count
                        // queued statements, not confirmed writes.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0; // Reseta o contador
                        pendentes.clear();
                        logger.info("BolDiscs(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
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

            // Executa qualquer lote restante no final do parsing
            if (count > 0) {
                // Flushes the last partial batch. For example, 300 queued statements leave 64 here
                // after two full batches of 118.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("BolDiscs(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarBolDiscs: ", ex);
            falhou = true;
        } finally {
            // Closing a ResultSet that the loop already closed is a no-op under JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The dump is kept after a failed import, so it can be retried. A failed deletion is
            // silent.
            File fileTxt = new File(FILENAME);

            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // Exibe o número total de registros atualizados e cadastrados.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarBolDiscs");
        }
    }

    /**
     * Removes from boldiscs every row whose key matches a line of the dump. Only the first six
     * fields are read, and recnum must still be an integer although no query uses it.
     */
    public void deletarBolDiscs(String FILENAME) throws IOException {
        int atualizados = 0;// Variável para contar quantos registros foram removidos
        String linha;// Variável para armazenar cada linha lida do arquivo
        String[] campos = null;// Array para armazenar as informações das colunas extraídas do dump.
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                PreparedStatement stm = connection.prepareStatement("SELECT boletim_ficha from boldiscs WHERE  boletim_ficha=? AND ano = ? AND codigo_escola=? AND grau_serie=? AND ordem=?");
                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        boletim_ficha = campos[1];
                        ano = Integer.parseInt(campos[2]);
                        codigo_escola = Integer.parseInt(campos[3]);
                        grau_serie = Integer.parseInt(campos[4]);
                        ordem = Integer.parseInt(campos[5]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    //Seleciona o boletim para verificar se ele existe
                    stm.setString(1, boletim_ficha);
                    stm.setInt(2, ano);
                    stm.setInt(3, codigo_escola);
                    stm.setInt(4, grau_serie);
                    stm.setInt(5, ordem);
                    // An SQLException from this SELECT ends the whole loop through the outer
                    // catch, and the file is then kept.
                    ResultSet res = stm.executeQuery();

                    if (res.next()) {

                        String queryDelete = "DELETE from boldiscs WHERE  boletim_ficha=? AND ano = ? AND codigo_escola=? AND grau_serie=? AND ordem=?";

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, boletim_ficha);
                            pstmt.setInt(2, ano);
                            pstmt.setInt(3, codigo_escola);
                            pstmt.setInt(4, grau_serie);
                            pstmt.setInt(5, ordem);
                            // All rows sharing the key are removed, but atualizados grows by one
                            // per line.
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Modelo:" + boletim_ficha + " Ano:" + ano + " Escola:" + codigo_escola + " GS:" + grau_serie + " Ordem:" + ordem);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            }
        }

        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
