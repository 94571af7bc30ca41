/*
 * Imports a text file of records into the depend table, or deletes the rows they name, over a
 * connection from ConexaoPropertiesHikari. Each line is split on the literal "},{" into five
 * integers, parsed into instance fields that both methods share, so one instance should run one
 * call at a time. salvarDepend looks up each key with a prepared select and queues an update or an
 * insert, running them in batches; deletarDepend checks and deletes row by row. Both methods
 * delete the input file only when no step was flagged as failed.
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

public class Depend implements AutoCloseable {

    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(Depend.class);
    /**
     * Hold the values of the line being processed; each parsed line overwrites them before they
     * are bound as parameters, so they mean nothing between calls.
     */
    private int recnum, matricula, codigo_escola, ano, cod_disciplina;
    
    /**
     * Upserts each line keyed on matricula, codigo_escola, ano and cod_disciplina. An existing row
     * only gets its recnum replaced; otherwise a new row is inserted. Errors are logged rather
     * than thrown, and the input file is deleted unless a read or database step failed.
     */
    public void salvarDepend(String FILENAME) throws IOException{        
         logger.info("Iniciando salvarDepend");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Number of counted lines, updates and inserts together, after which both batches run;
        // with 300 valid lines they run at 118 and 236, and the last 64 go to the final block.
        final int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Keys queued for insert since the last insert flush, in the same text form as chave, used
        // to spot a repeated key before its row is visible to the select.
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); 
                Connection connection = ConexaoPropertiesHikari.getConnection(); 
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM depend WHERE "
                        + "matricula=? AND codigo_escola=? AND ano=? AND cod_disciplina=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE depend SET recnum=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO depend"
                        + " (recnum, matricula, codigo_escola, ano, cod_disciplina) VALUES (?,?,?,?,?)"); 
                ) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Limit -1 keeps trailing empty fields, so "7},{101},{3},{24},{" gives an
                    // empty fifth field that fails parseInt, while "7},{101},{3},{24},{15" gives
                    // recnum 7, matricula 101, codigo_escola 3, ano 24, cod_disciplina 15. Fields
                    // after the fifth are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    cod_disciplina = Integer.parseInt(campos[4]);                    
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A short or non-numeric line is only logged and skipped; it leaves falhou
                    // unchanged, so it does not keep the file.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, cod_disciplina);
                // Text form of the lookup key, e.g. "101,3,24,15"; the commas keep 1,23 and 12,3
                // apart.
                String chave = matricula + "," + codigo_escola + "," + ano + "," + cod_disciplina;
                // A row queued for insert is not in the table yet, so a second line with the same
                // key would miss it in the select and be inserted again; running the pending
                // inserts first lets the select find it. Only the insert batch runs here, and
                // count is left as it was.
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                    }
                    pendentes.clear();
                }
                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Only recnum changes on a match, since the other columns already equal
                        // the key.
                        updateStmt.setInt(1, recnum);                        
                        updateStmt.setInt(2, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, codigo_escola);
                        insertStmt.setInt(4, ano);
                        insertStmt.setInt(5, cod_disciplina);
                        insertStmt.addBatch();
                        novos++;
                        pendentes.add(chave);
                    }

                    // Counts updates and inserts alike, so the flush below comes every 118
                    // looked-up lines whichever batch they joined.
                    count++;

                    // Processa o lote de atualizações e inserções
                    if (count == batchsize) {
                        try {
                            // Each batch has its own try, so a failed update batch still lets the
                            // insert batch run; either failure keeps the file.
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
                        count = 0;
                        pendentes.clear();
                        logger.info("Depend(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed select skips this line, but reading goes on and the flag keeps the
                    // file.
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

            // Processa qualquer resto do batch
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("Depend(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarDepend: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // After an error the file is kept, so it can be imported a second time.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarDepend");
        }
    }

    /**
     * Deletes from depend the rows matching each line. The key is read from the line in the save
     * layout: matricula, codigo_escola, ano and cod_disciplina.
     */
    public void deletarDepend(String FILENAME) throws IOException {
        int atualizados = 0;
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // The connection is opened only after the file, so a missing or unreadable file throws
            // IOException to the caller and the file-delete step below is not reached.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;
                String[] campos = null;
                while ((linha = reader.readLine()) != null) {
                    // Same layout as the save: field 0 must still be an integer even though only
                    // fields 1 to 4 form the key.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]); ano = Integer.parseInt(campos[3]); cod_disciplina = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    // The key values are ints parsed above, so the SQL text gets only digits and
                    // an optional minus sign from them.
                    String cmd = "SELECT recnum from depend WHERE matricula =" + matricula + " AND codigo_escola=" + codigo_escola + " AND ano=" + ano + " AND cod_disciplina=" + cod_disciplina ;
                    ResultSet res = stm.executeQuery(cmd);
                    // The existence check only decides whether the delete runs; the delete uses
                    // the same WHERE clause, so a key with several rows has all of them removed.
                    if (res.next()) {
                        String queryDelete = "DELETE from depend WHERE matricula =" + matricula + " AND codigo_escola=" + codigo_escola + " AND ano=" + ano + " AND cod_disciplina=" + cod_disciplina ;
                        try ( PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Definição:" + matricula + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed delete is logged and the loop moves to the next line, but
                            // the file is kept.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // Catches connection failures and failing selects; a failed select ends the loop,
                // so later lines are not processed.
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }
        // This is reached after the reader is closed. SQL errors are caught inside, and the file
        // is kept after one.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
    
    @Override
    public void close() {
        logger.info("Recursos liberados em Depend.");
    }

}
