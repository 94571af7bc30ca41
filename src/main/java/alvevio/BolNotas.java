/*
 * Loads a bolnotas dump into the bolnotas table and removes the rows a dump lists, using a
 * connection from ConexaoPropertiesHikari. Each dump line is ISO-8859-1 text with its fields
 * separated by "},{". salvarBolNotas looks up each line by six key fields (boletim_ficha, ano,
 * codigo_escola, grau_serie, etapa_boletim, coluna). It queues an UPDATE when the stored row's
 * text differs or an INSERT when no row exists, and runs both batches every 118 queued statements
 * and once more at the end. deletarBolNotas uses the same key to find and delete rows one line at
 * a time. Both methods parse into the instance fields and delete the dump afterwards unless a read
 * or database error was recorded; malformed lines alone never keep it.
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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * Importa e remove registros da tabela bolnotas a partir de um arquivo de dump.
 *
 */
public class BolNotas {
// Instância de Logger para registrar mensagens de erro e informação

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(BolNotas.class);

    /**
     * These hold the fields of the line being processed and are shared by both methods. Each parse
     * overwrites them, so a line that fails partway leaves its earlier fields here alongside the
     * previous line's later ones.
     */
    private int recnum;
    private String boletim_ficha;
    private int ano;
    private int codigo_escola;
    private int grau_serie;
    private String etapa_boletim;
    private int coluna;
    private String avaliacao;
    private String etapa;
    private String texto_variavel;
    private int colunas;
    private String texto_superior;
    private String texto_inferior;
    private String formato;
    private String media_class_1;
    private String media_class_2;
    private String media_class_3;

    
    /**
     * Imports a dump file into bolnotas. Each line is inserted, or updates the row with the same
     * key when its text differs. Failures are logged, not rethrown, and the file is deleted at the
     * end unless the connection, a read, a lookup or a batch failed.
     */
    public void salvarBolNotas(String FILENAME) throws IOException {
        logger.info("Iniciando salvarBolNotas");
    
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Updates and inserts together count toward this limit, and unchanged lines queue nothing,
        // so they don't count. For example, 100 changed rows plus 18 new ones trigger one flush.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so that the outer finally can reach the last ResultSet opened.
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
    
        // Preparando as queries SQL fora do loop
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM bolnotas WHERE boletim_ficha=? AND ano=? AND codigo_escola=? AND grau_serie=? AND etapa_boletim=? AND coluna=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE bolnotas SET recnum=?, avaliacao=?, etapa=?, texto_variavel=?, colunas=?, texto_superior=?, texto_inferior=?, formato=?, media_class_1=?, media_class_2=?, media_class_3=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO bolnotas (recnum,boletim_ficha,ano,codigo_escola,grau_serie,etapa_boletim,coluna,avaliacao,etapa,texto_variavel,colunas,texto_superior,texto_inferior,formato,media_class_1,media_class_2,media_class_3) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)")) {
            falhou = false;
    
            while ((linha = reader.readLine()) != null) {
                try {
                    // The -1 limit keeps trailing empty fields, so "a},{b},{" gives three entries.
                    // Fewer than 17 entries throws ArrayIndexOutOfBoundsException below and skips
                    // the line, while any extra fields are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
    
                    recnum = Integer.parseInt(campos[0]);
                    boletim_ficha = campos[1];
                    ano = Integer.parseInt(campos[2]);
                    codigo_escola = Integer.parseInt(campos[3]);
                    grau_serie = Integer.parseInt(campos[4]);
                    etapa_boletim = campos[5];
                    coluna = Integer.parseInt(campos[6]);
                    avaliacao = campos[7];
                    etapa = campos[8];
                    texto_variavel = campos[9];
                    colunas = Integer.parseInt(campos[10]);
                    texto_superior = campos[11];
                    texto_inferior = campos[12];
                    formato = campos[13];
                    media_class_1 = campos[14];
                    media_class_2 = campos[15];
                    media_class_3 = campos[16];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Skipping a malformed line does not set falhou, so the dump can still be
                    // deleted at the end.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
    
                // Set parameters for SELECT statement
                selectStmt.setString(1, boletim_ficha);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, codigo_escola);
                selectStmt.setInt(4, grau_serie);
                selectStmt.setString(5, etapa_boletim);
                selectStmt.setInt(6, coluna);
    
                // Executa a consulta e processa o ResultSet
                try {
                    // A lookup error is caught below, sets falhou and moves on to the next line
                    // without queuing anything for this one.
                    res = selectStmt.executeQuery();
    
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
    
                        // Column 1 is the row id, which the update reuses. The remaining columns
                        // are joined in table order with a separator after each, so the comparison
                        // relies on SELECT * returning them in the dump's field order. A SQL NULL
                        // comes back from getString as null and is appended as the text "null".
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
    
                        // A line matches with or without the separator after its last field.
                        if (!StringUtils.mesmaLinha(result.toString(), linha)) {
                            // Key columns are left out because they already match the lookup, and
                            // the row is targeted by its id.
                            int i = 1;
                            updateStmt.setInt(i++, recnum);
                            updateStmt.setString(i++, avaliacao);
                            updateStmt.setString(i++, etapa);
                            updateStmt.setString(i++, texto_variavel);
                            updateStmt.setInt(i++, colunas);
                            updateStmt.setString(i++, texto_superior);
                            updateStmt.setString(i++, texto_inferior);
                            updateStmt.setString(i++, formato);
                            updateStmt.setString(i++, media_class_1);
                            updateStmt.setString(i++, media_class_2);
                            updateStmt.setString(i++, media_class_3);
                            updateStmt.setInt(i++, res.getInt(1)); // Indice do registro a ser atualizado
                            updateStmt.addBatch();
                            atualizados++;
                        } else {
                            // The continue skips the batch counter but still runs the finally
                            // below, which closes res.
                            continue;
                        }
                    } else {
                        // All 17 parsed fields are bound, in the column order the INSERT names.
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setString(i++, boletim_ficha);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setString(i++, etapa_boletim);
                        insertStmt.setInt(i++, coluna);
                        insertStmt.setString(i++, avaliacao);
                        insertStmt.setString(i++, etapa);
                        insertStmt.setString(i++, texto_variavel);
                        insertStmt.setInt(i++, colunas);
                        insertStmt.setString(i++, texto_superior);
                        insertStmt.setString(i++, texto_inferior);
                        insertStmt.setString(i++, formato);
                        insertStmt.setString(i++, media_class_1);
                        insertStmt.setString(i++, media_class_2);
                        insertStmt.setString(i++, media_class_3);
                        insertStmt.addBatch();
                        novos++;
                    }
    
                    // Executa batch periodicamente
                    if (++count == batchsize) {
                        // Updates run before inserts. A failure in one batch is logged and the
                        // other batch still runs. count resets either way, so atualizados and
                        // novos count queued statements rather than confirmed writes.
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
                        logger.info("BolNotas(s): {} atualizados, {} novos", atualizados, novos);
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
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Progress is logged here only when the final insert batch succeeds.
                    logger.info("BolNotas(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarBolNotas: ", ex);
            falhou = true;
        } finally {
            // res still holds the last ResultSet, which the loop has already closed; JDBC makes a
            // second close a no-op.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
    
            // The dump is kept when the import failed. A failed deletion is silent.
            File fileTxt = new File(FILENAME);
    
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
    
            linha = null;
            campos = null;
    
            // Exibe o número total de registros atualizados e cadastrados.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarBolNotas");
        }
    }
    

    /**
     * Removes every bolnotas row whose six key fields match a dump line. It checks for the row
     * with a SELECT first and runs a separate DELETE for each hit. A missing file or a read error
     * propagates as IOException and leaves the file in place. A database error is logged and also
     * keeps the file.
     */
    public void deletarBolNotas(String FILENAME) throws IOException {
        int atualizados = 0;// Variável para contar quantos registros foram removidos
        String[] campos = null;// Array para armazenar as informações das colunas extraídas do dump.
        // Set by a failed DELETE or by a lookup or connection error; parse errors leave it false.
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // This SELECT is prepared once and reused for every line, while the DELETE below
                // is prepared anew for each matching line.
                PreparedStatement stm = connection.prepareStatement("SELECT boletim_ficha from bolnotas WHERE  boletim_ficha=? AND ano = ? AND codigo_escola=? AND grau_serie=? AND etapa_boletim=? AND coluna=?");
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // A malformed line is logged and skipped, as in salvarBolNotas.
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // Only the first seven fields are read, so lines that carry the full
                        // record still parse. recnum must be numeric for the line to be accepted,
                        // but no query here uses it.
                        recnum = Integer.parseInt(campos[0]);
                        boletim_ficha = campos[1];
                        ano = Integer.parseInt(campos[2]);
                        codigo_escola = Integer.parseInt(campos[3]);
                        grau_serie = Integer.parseInt(campos[4]);
                        etapa_boletim = campos[5];
                        coluna = Integer.parseInt(campos[6]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }

                    //Seleciona o boletim para verificar se ele existe
                    stm.setString(1, boletim_ficha);
                    stm.setInt(2, ano);
                    stm.setInt(3, codigo_escola);
                    stm.setInt(4, grau_serie);
                    stm.setString(5, etapa_boletim);
                    stm.setInt(6, coluna);
                    // An SQLException from this SELECT ends the loop through the outer catch,
                    // after which the file is kept.
                    ResultSet res = stm.executeQuery();

                    if (res.next()) {

                        String queryDelete = "DELETE from bolnotas WHERE  boletim_ficha=? AND ano = ? AND codigo_escola=? AND grau_serie=? AND etapa_boletim=? AND coluna=?";

                        // The DELETE removes all rows with this key, while atualizados grows by
                        // only one per line.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, boletim_ficha);
                            pstmt.setInt(2, ano);
                            pstmt.setInt(3, codigo_escola);
                            pstmt.setInt(4, grau_serie);
                            pstmt.setString(5, etapa_boletim);
                            pstmt.setInt(6, coluna);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Modelo:" + boletim_ficha + " Ano:" + ano + " Escola:" + codigo_escola + " GS:" + grau_serie + " Etapa:" + etapa_boletim + " Coluna:" + coluna);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed DELETE is logged and the loop goes on with the next line,
                            // but the dump is then kept.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // Unlike a parse error, this stops processing of all remaining lines.
                falhou = true;
            }
        }

        // This is reached only when no IOException escaped the read loop, and the deletion is
        // attempted only if falhou stayed false.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
