/*
 * Loads contract templates from a text file into the contrato table, and removes listed contracts
 * from it, with each line's fields separated by "},{". salvarContrato parses twelve fields per
 * line into the instance fields and looks up a row by modelo and numero. It then queues an UPDATE
 * by the found id or an INSERT, and sends both JDBC batches every 118 lines, before a repeated
 * pending key and after the last line. deletarContrato runs a SELECT and then an immediate DELETE
 * for each modelo and numero pair. Both methods delete the input file only when no failure was
 * recorded, and because parsed values live in fields, concurrent calls on one instance overwrite
 * each other's values.
 */
package alvevio;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class Contrato implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Contrato.class);
    /**
     * Each of these fields holds a value of the line being handled: the line is parsed into them
     * and they are then bound to the statements. A line that fails to parse leaves earlier values
     * in place, so its log entry may show the numero of a previous line, or of this line when
     * parsing got past the third field.
     */
    private int recnum;
    private String modelo;
    private int numero;
    private String documentacao;
    private String logomarca;
    private int qtd_paginas;
    private String cabecalho;
    private String pagina1;
    private String pagina2;
    private String pagina3;
    private String pagina4;
    private int inativo;

    /**
     * @param FILENAME É o caminho onde está o aquivo txt () *
     */
    public void salvarContrato (String FILENAME) throws IOException {
        logger.info("Iniciando salvarContrato");
        // atualizados and novos count rows queued in a batch, not rows the database confirmed;
        // count adds up updates plus inserts queued since the last flush.
        int atualizados = 0, novos = 0, count = 0;
        // Combined size of both batches: for example, 118 queued lines flush once whether they
        // were 118 updates, 118 inserts or any mix.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falha = true;
        // Keys of rows queued for insert but not yet sent, built as modelo + "},{" + numero, and
        // emptied at every flush.
        Set<String> pendentes = new HashSet<>();

        try (

                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection(); 
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM contrato WHERE modelo=? AND numero=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE contrato SET recnum=?, documentacao=?, logomarca=?, qtd_paginas=?, cabecalho=?, pagina1=?, pagina2=?, pagina3=?, pagina4=?, inativo=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO contrato (recnum, modelo, numero, documentacao, logomarca, qtd_paginas, cabecalho, pagina1, pagina2, pagina3, pagina4, inativo) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")
        ) {
            falha = false;

            // Processa cada linha do arquivo
            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit -1 keeps trailing empty fields, so an empty field stays "" instead
                    // of shortening the array. A line with fewer than 12 fields throws
                    // ArrayIndexOutOfBoundsException and is skipped, and fields beyond the twelfth
                    // are ignored; for example "1},{A},{2" splits into 3 elements and fails at
                    // campos[3].
                    campos = linha.split(Pattern.quote("},{"), -1); /* aqui está sendo usado },{ como delimitador para garantir que a separação cuide dos campos em que o contéudo tem ; */
                    recnum = Integer.parseInt(campos[0]);
                    modelo = campos[1];
                    numero = Integer.parseInt(campos[2]);
                    documentacao = campos[3];
                    logomarca = campos[4];
                    qtd_paginas = Integer.parseInt(campos[5]);
                    cabecalho = campos[6];
                    // Only pagina1 is rewritten: each "{" becomes "${", all periods are dropped, º
                    // becomes o and ª becomes a, then one trailing ";" is removed. For example "Nº
                    // {nome}.;" becomes "Nº ${nome}.;", then "Nº ${nome};", then "No ${nome};" and
                    // finally "No ${nome}".
                    pagina1 = removeUltimoPontoeVirgula(campos[7].replace("{", "${").replace(".", "").replace("º", "o").replace("ª", "a"));
                    pagina2 = campos[8];
                    pagina3 = campos[9];
                    pagina4 = campos[10];
                    inativo = Integer.parseInt(campos[11]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.info(exception + " Numero:" + numero);
                    continue;
                }

                try {
                    // Verifica se o contrato já existe no banco de dados
                    selectStmt.setString(1, modelo);
                    selectStmt.setInt(2, numero);
                    // A pair still queued for insert is not seen by the lookup, so the pending
                    // batches run first.
                    String chave = modelo + "},{" + numero;
                    if (pendentes.contains(chave)) {
                        // These flushes reset count and the key set, so the repeated pair then
                        // finds the freshly inserted row and is queued as an update. An
                        // SQLException from them reaches the per-line catch, which skips this line
                        // and keeps the file.
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        pendentes.clear();
                    }

                    res = selectStmt.executeQuery();

                    // Only the first matching row is used, so when several rows share modelo and
                    // numero just that one id is updated.
                    if (res.next()) {
                        // Configura e adiciona ao batch de update
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, documentacao);
                        updateStmt.setString(3, logomarca);
                        updateStmt.setInt(4, qtd_paginas);
                        updateStmt.setString(5, cabecalho);
                        updateStmt.setString(6, pagina1);
                        updateStmt.setString(7, pagina2);
                        updateStmt.setString(8, pagina3);
                        updateStmt.setString(9, pagina4);
                        updateStmt.setInt(10, inativo);
                        // Column 1 of the SELECT is the id. modelo and numero are not set because
                        // they are the lookup key and stay unchanged.
                        updateStmt.setInt(11, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // Configura e adiciona ao batch de insert
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, modelo);
                        insertStmt.setInt(3, numero);
                        insertStmt.setString(4, documentacao);
                        insertStmt.setString(5, logomarca);
                        insertStmt.setInt(6, qtd_paginas);
                        insertStmt.setString(7, cabecalho);
                        insertStmt.setString(8, pagina1);
                        insertStmt.setString(9, pagina2);
                        insertStmt.setString(10, pagina3);
                        insertStmt.setString(11, pagina4);
                        insertStmt.setInt(12, inativo);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }
                    count++;

                    // Executa o batch a cada 'batchsize' registros
                    if (count == batchsize) {
                        // A failed flush is logged, and the counter is reset anyway, so the rows of
                        // that batch are not sent again in this run; the input file is kept.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falha = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falha = true;
                        }
                        count = 0;  // Reseta o contador
                        pendentes.clear();
                        logger.info("Contrato(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falha = true;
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

            // Executa o batch para registros restantes
            if (count > 0) {
                // Sends what was queued after the last full flush, from 1 to 117 lines; with count
                // 0 nothing is queued and no call is made.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falha = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Contrato(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falha = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // IOException covers opening or reading the file, and SQLException covers getting the
            // connection or preparing a statement. Both are logged and keep the file instead of
            // leaving the method.
            logger.error("Erro durante a operação de salvarContrato: ", ex);
            falha = true;
        } finally {
            // res still refers to the last result set, already closed by the per-line finally;
            // JDBC treats closing a closed ResultSet as a no-op.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // The input file is deleted in finally, only if reading and the database work
            // succeeded.
            File fileTxt = new File(FILENAME);
            if (!falha && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // These totals are queued rows, so they include rows of any batch that failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarContrato");
        }
    }

    /**
     * @param FILENAME É o caminho onde está o aquivo txt () *
     */
    public void deletarContrato (String FILENAME) throws IOException {
        int excluido = 0;
        // Unlike salvarContrato, this starts false, and only a caught SQLException sets it.
        boolean falha = false;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        // Preparar as instruções SQL
        String selectSql = "SELECT id FROM contrato WHERE modelo=? AND numero=?";
        String deleteSql = "DELETE FROM contrato WHERE modelo=? AND numero=?";
        // Only SQLException is caught below, so an IOException from opening or reading the file
        // leaves the method without deleting the file or printing the count.
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(selectSql);
                PreparedStatement deleteStmt = connection.prepareStatement(deleteSql)) {
        
        // Processar cada linha do arquivo
        while ((linha = reader.readLine()) != null) {
            try {
            // Only the first two fields, modelo then numero, are read, and later fields are
            // ignored. A line with one field or a non-numeric numero is skipped.
            campos = linha.split(Pattern.quote("},{"), -1); /* aqui está sendo usado },{ como delimitador para garantir que a separação cuide dos campos em que o contéudo tem ; */ 
            modelo = campos[0];
            numero = Integer.parseInt(campos[1]);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
               logger.info (exception + " Modelo:" + modelo + " Numero:" + numero);
               continue;
            }
                
            try {
                // Verifica se o contrato já existe no banco de dados
                selectStmt.setString(1, modelo);
                selectStmt.setInt(2, numero);
                
                // The SELECT only decides whether to delete. The DELETE removes every row with the
                // pair, while excluido grows by one per pair found.
                res = selectStmt.executeQuery();
                if (res.next()) {
                    // Executar a exclusão se o registro existir
                    deleteStmt.setString(1, modelo);
                    deleteStmt.setInt(2, numero);
                    deleteStmt.execute();
                    excluido++;
                    logger.info("Modelo:" + modelo + " Numero:" + numero + " excluída.");
                }
            } catch (SQLException e) {
                logger.error("Erro durante a operação: ", e);
                falha = true;
            } finally {
                if (res != null) {
                    // An SQLException from closing is not handled by the catch above. It reaches
                    // the outer catch, ending the whole loop and keeping the file.
                    res.close();
                }
            }
        }
        
        connection.close();
        selectStmt.close();
        deleteStmt.close();
    } catch (SQLException ex) {
        logger.error("Erro: ", ex);
        falha = true;
    }
        
        File fileTxt = new File(FILENAME);
        if (!falha && fileTxt.delete()) { 
            logger.info("{} foi deletado!",fileTxt.getName());
        } 
        // The count goes to standard output, not the logger, and is printed even when the file was
        // kept.
        System.out.println(excluido + " Registro(s) excluido(s)");
    }
    
/**
 * Este método remove o último caractere de uma string se ele for um ponto e vírgula (';').
 */
    public static String removeUltimoPontoeVirgula(String input) {
        // One trailing ";" is removed per call: "a;;" becomes "a;", and "" or "a" come back
        // unchanged; a null input throws NullPointerException.
        if (input.length() > 0 && input.endsWith(";")) {
            input = input.substring(0, input.length() - 1);
        }
        return input;
    }

        /**
         * Closing only logs; the reader, connection and statements are opened and closed inside
         * each method call.
         */
        @Override
    public void close() {
        logger.info("Recursos liberados em Contrato.");
    }
}
