/*
 * Loads caixaitm rows from text files of "},{"-separated lines, or deletes the rows such a file
 * lists. salvarCaixaItm parses each line into the instance fields and looks up its key
 * (codigo_caixa, data_abertura, sequencia, item). When a row exists it queues an UPDATE by id, and
 * otherwise an INSERT. Both batches run after every 118 lines that reach the database, and once
 * more at the end. Queued inserts are flushed early when a later line repeats their key.
 * deletarCaixaItm parses the same key and deletes matching rows line by line, and both methods
 * delete the input file only when no read or database step failed.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Besides its two load methods, the class holds no resources of its own: statements and
 * connections are opened and closed inside each method.
 */
public class CaixaItm implements AutoCloseable {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CaixaItm.class);
    /**
     * These fields hold the values of the line being processed and are overwritten for each line
     * by both methods. Two calls running at once on one instance would therefore mix each other's
     * values.
     */
    private int recnum;
    private int codigo_caixa;
    private String data_abertura;
    private int sequencia;
    private int item;
    private String tipo_de_item;
    private String data_movimento;
    private int contafin_codtit;
    private int contafin_codcta;
    private int contafin_prest;
    private int estoqmov_codest;
    private int estoqmov_sequen;
    private String estoqmov_hist;
    private int eventfin_matric;
    private int eventfin_codesc;
    private int eventfin_ano;
    private int eventfin_codevt;
    private int eventfin_prest;
    private String texto_cesta;
    private int qtd;
    private String valor_base;
    private String valor_juros;
    private String valor_multa;
    private String valor_desconto;
    private String valor_final;
    private String item_contabil;
    private int contafin_centro;
    private int estoqmov_centro;
    private int eventfin_centro;
    private int autenticacoes;
    private String valor_juros_fix;
    private String valor_multa_fix;
    private String rateio_dinheiro;
    private String rateio_document;
    private int estoqmov_matric;
    private int item_estornado;
    private int estoqmov_codesc;
    private int evento_escolar;
    private int ano_evt_escolar;



    /**
     * Each line becomes one UPDATE or one INSERT in a JDBC batch. novos and atualizados are
     * counted when a row is queued, and lowered again when its batch fails.
     */
    public void salvarCaixaItm(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Number of updates queued since the last size-triggered flush, passed to
        // JdbcUtil.naoGravadas when the update batch fails.
        int pendentesAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of inserts that are queued but not yet executed. The SELECT cannot see these rows
        // until the insert batch runs.
        Set<String> pendentes = new HashSet<>();
        // One flush per 118 counted lines, whether those lines were updates or inserts.
        int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id from caixaitm WHERE codigo_caixa=? AND (data_abertura=? OR (? = 1 AND data_abertura IS NULL)) AND sequencia=? AND item=?");
            PreparedStatement updateStmt = connection.prepareStatement("UPDATE caixaitm SET "
                + "recnum=?, tipo_de_item=?, data_movimento=?, contafin_codtit=?, "
                + "contafin_codcta=?, contafin_prest=?, estoqmov_codest=?, "
                + "estoqmov_sequen=?, estoqmov_hist=?, eventfin_matric=?, "
                + "eventfin_codesc=?, eventfin_ano=?, eventfin_codevt=?, "
                + "eventfin_prest=?, texto_cesta=?, qtd=?, valor_base=?, "
                + "valor_juros=?, valor_multa=?, valor_desconto=?, valor_final=?, "
                + "item_contabil=?, contafin_centro=?, estoqmov_centro=?, "
                + "eventfin_centro=?, autenticacoes=?, valor_juros_fix=?, "
                + "valor_multa_fix=?, rateio_dinheiro=?, rateio_document=?, "
                + "estoqmov_matric=?, item_estornado=?, estoqmov_codesc=?, "
                + "evento_escolar=?, ano_evt_escolar=? "
                + "WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO caixaitm "
                + "(recnum, codigo_caixa, data_abertura, sequencia, item, tipo_de_item, "
                + "data_movimento, contafin_codtit, contafin_codcta, contafin_prest, "
                + "estoqmov_codest, estoqmov_sequen, estoqmov_hist, eventfin_matric, "
                + "eventfin_codesc, eventfin_ano, eventfin_codevt, eventfin_prest, "
                + "texto_cesta, qtd, valor_base, valor_juros, valor_multa, "
                + "valor_desconto, valor_final, item_contabil, contafin_centro, "
                + "estoqmov_centro, eventfin_centro, autenticacoes, valor_juros_fix, "
                + "valor_multa_fix, rateio_dinheiro, rateio_document, estoqmov_matric, "
                + "item_estornado, estoqmov_codesc, evento_escolar, ano_evt_escolar) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?)");) 
            {
            falhou = false;
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Divida a linha pelo delimitador "},{"
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Atribuindo cada campo às variáveis
                    recnum = Integer.parseInt(campos[0]);
                    // Fields are read by position from 0 to 38. Because split uses limit -1,
                    // trailing empty fields are kept, so a line ending in blanks still reaches
                    // index 38; fields after index 38 are ignored.
                    codigo_caixa = Integer.parseInt(campos[1]);
                    data_abertura = campos[2];
                    sequencia = Integer.parseInt(campos[3]);
                    item = Integer.parseInt(campos[4]);
                    tipo_de_item = campos[5];
                    data_movimento = campos[6];
                    contafin_codtit = Integer.parseInt(campos[7]);
                    contafin_codcta = Integer.parseInt(campos[8]);
                    contafin_prest = Integer.parseInt(campos[9]);
                    estoqmov_codest = Integer.parseInt(campos[10]);
                    estoqmov_sequen = Integer.parseInt(campos[11]);
                    estoqmov_hist = campos[12];
                    eventfin_matric = Integer.parseInt(campos[13]);
                    eventfin_codesc = Integer.parseInt(campos[14]);
                    eventfin_ano = Integer.parseInt(campos[15]);
                    eventfin_codevt = Integer.parseInt(campos[16]);
                    eventfin_prest = Integer.parseInt(campos[17]);
                    texto_cesta = campos[18];
                    qtd = Integer.parseInt(campos[19]);
                    // Money and other text values keep their raw strings, untrimmed, and are bound
                    // with setString without being parsed here.
                    valor_base = campos[20];
                    valor_juros = campos[21];
                    valor_multa = campos[22];
                    valor_desconto = campos[23];
                    valor_final = campos[24];
                    item_contabil = campos[25];
                    contafin_centro = Integer.parseInt(campos[26]);
                    estoqmov_centro = Integer.parseInt(campos[27]);
                    eventfin_centro = Integer.parseInt(campos[28]);
                    autenticacoes = Integer.parseInt(campos[29]);
                    valor_juros_fix = campos[30];
                    valor_multa_fix = campos[31];
                    rateio_dinheiro = campos[32];
                    rateio_document = campos[33];
                    estoqmov_matric = Integer.parseInt(campos[34]);
                    item_estornado = Integer.parseInt(campos[35]);
                    estoqmov_codesc = Integer.parseInt(campos[36]);
                    evento_escolar = Integer.parseInt(campos[37]);
                    ano_evt_escolar = Integer.parseInt(campos[38]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A short line or a non-integer in any integer field may leave some fields
                    // holding the new line's values. continue skips the line before anything is
                    // bound, queued or counted, and the skip does not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", exception.getMessage(), linha, exception);
                    continue;
                }

                selectStmt.setInt(1, codigo_caixa);
                // A blank date is ten spaces, the text null or an empty field. Any other text,
                // even other whitespace, is sent to the database as a date string.
                boolean aberturaVazia = data_abertura.equals("          ") || data_abertura.equals("null") || data_abertura.isEmpty();
                if (aberturaVazia) {
                    // Binding NULL alone would not match anything, because SQL's = with NULL is
                    // never true. The flag set as parameter 3 lets the IS NULL branch match
                    // instead.
                    selectStmt.setNull(2, java.sql.Types.DATE);
                } else {
                    selectStmt.setString(2, data_abertura);
                }
                selectStmt.setInt(3, aberturaVazia ? 1 : 0);
                selectStmt.setInt(4, sequencia);
                selectStmt.setInt(5, item);

                try {
                    // Queued inserts are not seen by the lookup, so a key already queued for
                    // insert flushes the pending inserts first.
                    String chave = codigo_caixa + "},{" + (aberturaVazia ? null : data_abertura) + "},{" + sequencia + "},{" + item;
                    // Example: codigo_caixa 5, a blank data_abertura, sequencia 2 and item 3 give
                    // the key "5},{null},{2},{3". Ten spaces, an empty field and the text null all
                    // give this same key, just as they all bind NULL.
                    if (pendentes.contains(chave)) {
                        try {
                            // Only the insert batch is flushed here. count is not reset, so the
                            // size-triggered flush still comes after 118 counted lines in total.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // The set is cleared even when the batch failed. naoGravadas already
                        // received its size, so those keys are not counted twice.
                        pendentes.clear();
                    }
                    // Executando o SELECT
                    res = selectStmt.executeQuery();

                    // Only the first matching row is used. If several rows share the key, only
                    // that row's id gets the UPDATE.
                    if (res.next()) {
                        // Configurando o UPDATE
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, tipo_de_item);
                        // data_movimento follows the same blank rules as data_abertura and is
                        // stored as a NULL DATE.
                        if (data_movimento.equals("          ") || data_movimento.equals("null") || data_movimento.isEmpty()) {
                            updateStmt.setNull(3, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(3, data_movimento);
                        }
                        updateStmt.setInt(4, contafin_codtit);
                        updateStmt.setInt(5, contafin_codcta);
                        updateStmt.setInt(6, contafin_prest);
                        updateStmt.setInt(7, estoqmov_codest);
                        updateStmt.setInt(8, estoqmov_sequen);
                        updateStmt.setString(9, estoqmov_hist);
                        updateStmt.setInt(10, eventfin_matric);
                        updateStmt.setInt(11, eventfin_codesc);
                        updateStmt.setInt(12, eventfin_ano);
                        updateStmt.setInt(13, eventfin_codevt);
                        updateStmt.setInt(14, eventfin_prest);
                        updateStmt.setString(15, texto_cesta);
                        updateStmt.setInt(16, qtd);
                        updateStmt.setString(17, valor_base);
                        updateStmt.setString(18, valor_juros);
                        updateStmt.setString(19, valor_multa);
                        updateStmt.setString(20, valor_desconto);
                        updateStmt.setString(21, valor_final);
                        updateStmt.setString(22, item_contabil);
                        updateStmt.setInt(23, contafin_centro);
                        updateStmt.setInt(24, estoqmov_centro);
                        updateStmt.setInt(25, eventfin_centro);
                        updateStmt.setInt(26, autenticacoes);
                        updateStmt.setString(27, valor_juros_fix);
                        updateStmt.setString(28, valor_multa_fix);
                        updateStmt.setString(29, rateio_dinheiro);
                        updateStmt.setString(30, rateio_document);
                        updateStmt.setInt(31, estoqmov_matric);
                        updateStmt.setInt(32, item_estornado);
                        updateStmt.setInt(33, estoqmov_codesc);
                        updateStmt.setInt(34, evento_escolar);
                        updateStmt.setInt(35, ano_evt_escolar);
                        // The id read by the lookup is the WHERE target. The key columns are not
                        // in SET because they already match the line.
                        updateStmt.setInt(36, res.getInt(1));
                        // The update stays queued until the next flush. Queued updates do not
                        // change key columns, so they need no early flush like inserts.
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        // Configurando o INSERT
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_caixa);
                        // The same blank rules apply to data_abertura on insert. The SELECT above
                        // applies these rules too and matches a NULL data_abertura.
                        if (data_abertura.equals("          ") || data_abertura.equals("null") || data_abertura.isEmpty()) {
                            insertStmt.setNull(3, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(3, data_abertura);
                        }
                        insertStmt.setInt(4, sequencia);
                        insertStmt.setInt(5, item);
                        insertStmt.setString(6, tipo_de_item);
                        if (data_movimento.equals("          ") || data_movimento.equals("null") || data_movimento.isEmpty()) {
                            insertStmt.setNull(7, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(7, data_movimento);
                        }
                        insertStmt.setInt(8, contafin_codtit);
                        insertStmt.setInt(9, contafin_codcta);
                        insertStmt.setInt(10, contafin_prest);
                        insertStmt.setInt(11, estoqmov_codest);
                        insertStmt.setInt(12, estoqmov_sequen);
                        insertStmt.setString(13, estoqmov_hist);
                        insertStmt.setInt(14, eventfin_matric);
                        insertStmt.setInt(15, eventfin_codesc);
                        insertStmt.setInt(16, eventfin_ano);
                        insertStmt.setInt(17, eventfin_codevt);
                        insertStmt.setInt(18, eventfin_prest);
                        insertStmt.setString(19, texto_cesta);
                        insertStmt.setInt(20, qtd);
                        insertStmt.setString(21, valor_base);
                        insertStmt.setString(22, valor_juros);
                        insertStmt.setString(23, valor_multa);
                        insertStmt.setString(24, valor_desconto);
                        insertStmt.setString(25, valor_final);
                        insertStmt.setString(26, item_contabil);
                        insertStmt.setInt(27, contafin_centro);
                        insertStmt.setInt(28, estoqmov_centro);
                        insertStmt.setInt(29, eventfin_centro);
                        insertStmt.setInt(30, autenticacoes);
                        insertStmt.setString(31, valor_juros_fix);
                        insertStmt.setString(32, valor_multa_fix);
                        insertStmt.setString(33, rateio_dinheiro);
                        insertStmt.setString(34, rateio_document);
                        insertStmt.setInt(35, estoqmov_matric);
                        insertStmt.setInt(36, item_estornado);
                        insertStmt.setInt(37, estoqmov_codesc);
                        insertStmt.setInt(38, evento_escolar);
                        insertStmt.setInt(39, ano_evt_escolar);
                        // The key is recorded together with the queued row, so a repeat of it
                        // later in the file triggers the early flush above.
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // Controle do tamanho do batch
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // The rows of a failed batch that were not written are taken off
                            // atualizados and novos.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // The counters and pending keys are reset even after a failed batch, so
                        // the next group starts from zero.
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("CaixaItm(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
            }

            // Executa os lotes restantes
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The progress line is logged only when the final insert batch succeeds. The
                    // totals logged in finally are written in every case.
                    logger.info("CaixaItm(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (SQLException | IOException ex) {
        logger.error("Erro: ", ex);
        falhou = true;
        } finally {
            // Fecha recursos e trata possíveis deleções
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            File fileTxt = new File(FILENAME);
            // The file is kept if a read or database step failed, so those rows can be retried
            // from it. A malformed line that was skipped does not keep it.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            String linha = null;
            campos = null;
            // These totals have failed batch rows taken off, but a line that failed before being
            // queued was never counted.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarCaixaitm");
        }  
    }

    /**
     * Reads the same line format and deletes every caixaitm row matching the key in fields 1 to 4.
     * recnum in field 0 is not part of the key but must still parse as an integer, or the line is
     * logged and skipped. A failed lookup or DELETE keeps the file.
     */
    public void deletarCaixaItm(String FILENAME)throws IOException
    {  
        // Counts lines whose DELETE ran, not rows removed. A DELETE that matches several rows
        // still adds one.
        int atualizados =0;
        // falhou starts false here. Errors from opening or reading the file, and any exception
        // other than SQLException, leave the method before the file check below, so the file is
        // kept then too.
        boolean falhou = false;
        String [] campos=null;
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1))){
            try (Connection connection = ConexaoPropertiesHikari.getConnection();) {
                // The SELECT only tests whether a row exists; the column it returns is never read.
                PreparedStatement stm = connection.prepareStatement("SELECT codigo_caixa from caixaitm WHERE  codigo_caixa =? AND data_abertura<=>? AND sequencia=? AND item=?");


                String linha;
                while ((linha = reader.readLine()) != null){

                    // A malformed line is logged and skipped; it does not keep the file.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                        recnum = Integer.parseInt(campos[0]);
                        codigo_caixa = Integer.parseInt(campos[1]);
                        // A blank data_abertura is stored as NULL, so it is bound as NULL and matched with <=>.
                        data_abertura = campos[2].equals("          ") || campos[2].equals("null") || campos[2].isEmpty() ? null : campos[2];
                        sequencia = Integer.parseInt(campos[3]);
                        item = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    
                    stm.setInt(1, codigo_caixa);
                    stm.setString(2, data_abertura);
                    stm.setInt(3, sequencia);
                    stm.setInt(4, item);
                    ResultSet res = stm.executeQuery();
                    // The DELETE runs only when the lookup found a row, so a line for a missing
                    // key changes nothing and is not counted.
                    if (res.next()) {
                        //Delete 
                        String queryDelete = "DELETE from caixaitm WHERE  codigo_caixa =? AND data_abertura<=>? AND sequencia=? AND item=?";
                        // The DELETE statement is prepared again for each matched line and closed
                        // by its try-with-resources.
                        try(PreparedStatement pstmt = connection.prepareStatement(queryDelete);){
                            pstmt.setInt(1, codigo_caixa);
                            pstmt.setString(2, data_abertura);
                            pstmt.setInt(3, sequencia);
                            pstmt.setInt(4, item);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Código Caixa:"+codigo_caixa+" Data Abertura:"+data_abertura+" Seq:"+sequencia+" excluída");
                            pstmt.close();
                        }
                        catch(SQLException e){
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                                    
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            }
        } 
        // If the lookup, a DELETE or the connection failed, the file stays in place. A skipped
        // malformed line does not keep it.
        File fileTxt = new File(FILENAME);
        // File.delete returns false when the file cannot be removed. The log line is then skipped
        // and the method still returns normally.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        } 
    } 
   
    @Override
    public void close() {
        // Only writes a log line. There is nothing for a caller's try-with-resources to release on
        // this object.
        logger.info("Recursos liberados em CaixaItm.");
    }

}
