/*
 * Imports a text file into the dataprov table, or removes the rows it names. Both methods split
 * each line on "},{" and find a row by seven key fields: codigo_escola, ano, grau_serie, turno,
 * turma, etapa and cod_disciplina. salvarDataProv queues an UPDATE when the key lookup finds a row
 * and an INSERT when it does not, while deletarDataProv queues a DELETE by the id it finds. Values
 * pass from the line through the instance fields into the statement parameters, so the fields hold
 * only the current line. Queued statements run every batchsize lines and once more after the last
 * line, and the file is deleted only when no error was recorded.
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
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProv {

    private static final Logger logger = LoggerFactory.getLogger(DataProv.class);

    /**
     * These fields hold the state of one line. Each parsed line overwrites them before they are
     * bound, so two calls running at once on the same instance would overwrite each other's
     * values.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private String turno;
    private int turma;
    private String etapa;
    private int cod_disciplina;
    private int avaliacao1;
    private String data_prova1;
    private int avaliacao2;
    private String data_prova2;
    private String data_2a_chamada;


    /**
     * Reads FILENAME as ISO-8859-1. Each line carries 13 fields in the order recnum through
     * data_2a_chamada. A row that matches the seven key fields is updated; otherwise a new row is
     * inserted. SQL and I/O errors are logged rather than thrown, and the file is deleted at the
     * end unless one of them occurred.
     */
    public void salvarDataProv(String FILENAME) throws IOException {
        logger.info("Iniciando salvarDataProv");

        // atualizados and novos count queued statements, not confirmed rows, so they also include
        // statements from a batch that later fails.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count counts every line that reaches the key lookup, updates and inserts alike. When it
        // reaches batchsize, both batches are executed.
        int batchsize = 118;
        String linha = null;
        // Keys of rows queued for insert whose batch has not run yet. The SELECT cannot see those
        // rows, so without this set a repeat of such a key would queue a second INSERT instead of
        // an UPDATE.
        Set<List<Object>> chavesPendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM dataprov WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND cod_disciplina=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE dataprov SET recnum=?, avaliacao1=?, data_prova1=?, avaliacao2=?, data_prova2=?, data_2a_chamada=?  WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO dataprov (recnum, codigo_escola, ano, grau_serie, turno, turma, etapa, cod_disciplina, avaliacao1, data_prova1, avaliacao2, data_prova2, data_2a_chamada) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?) ")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line ending in an empty
                // data_2a_chamada still yields 13 entries. Any fields past the thirteenth are
                // ignored.
                try {
                    // Divide a linha em campos separados
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Associa os valores dos campos aos atributos
                    int i = 0;
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.codigo_escola = Integer.parseInt(campos[i++]);
                    this.ano = Integer.parseInt(campos[i++]);
                    this.grau_serie = Integer.parseInt(campos[i++]);
                    this.turno = campos[i++];
                    this.turma = Integer.parseInt(campos[i++]);
                    this.etapa = campos[i++];
                    this.cod_disciplina = Integer.parseInt(campos[i++]);
                    this.avaliacao1 = Integer.parseInt(campos[i++]);
                    this.data_prova1 = campos[i++];
                    this.avaliacao2 = Integer.parseInt(campos[i++]);
                    this.data_prova2 = campos[i++];
                    this.data_2a_chamada = campos[i++];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    // A line with fewer than 13 fields, or with a non-numeric integer field, is
                    // logged and skipped. It does not set falhou, so the file can still be deleted
                    // at the end.
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                    continue;
                }

                // These setters are outside the inner try. An SQLException here goes to the outer
                // catch, which ends the loop, skips the final batch runs and keeps the file.
                selectStmt.setInt(1, this.codigo_escola);
                selectStmt.setInt(2, this.ano);
                selectStmt.setInt(3, this.grau_serie);
                selectStmt.setString(4, this.turno);
                selectStmt.setInt(5, this.turma);
                selectStmt.setString(6, this.etapa);
                selectStmt.setInt(7, this.cod_disciplina);
                try {
                    List<Object> chave = Arrays.asList(this.codigo_escola, this.ano, this.grau_serie, this.turno, this.turma, this.etapa, this.cod_disciplina);
                    // Example: two lines share a key within one batch. The first finds no row,
                    // queues an INSERT and records the key. The second finds the key here, runs
                    // the insert batch so the row now exists, and the SELECT below then finds it
                    // and queues an UPDATE. The set is cleared because the batch that held all its
                    // keys has just run. count is not reset.
                    if (chavesPendentes.contains(chave)) {
                        chavesPendentes.clear();
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch: ", ex);
                            falhou = true;
                        }
                    }
                    // Only the first returned row is used, so when several rows share a key only
                    // that row's id is updated.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, this.recnum);
                        updateStmt.setInt(i++, this.avaliacao1);
                        // A date field that is the all-spaces filler, the text "null" or empty is
                        // bound as SQL NULL. Any other text is passed as a string for the database
                        // to convert. The same rule is applied to all three date fields in both
                        // statements.
                        if (!(this.data_prova1.equals("          ") || (this.data_prova1.equals("null") || this.data_prova1.isEmpty()))) {
                            updateStmt.setString(i++, this.data_prova1);
                        } else {
                            updateStmt.setNull(i++, Types.DATE);
                        }

                        updateStmt.setInt(i++, this.avaliacao2);
                        if (!(this.data_prova2.equals("          ") || (this.data_prova2.equals("null") || this.data_prova2.isEmpty()))) {
                            updateStmt.setString(i++, this.data_prova2);
                        } else {
                            updateStmt.setNull(i++, Types.DATE);
                        }

                        if (!(this.data_2a_chamada.equals("          ") || (this.data_2a_chamada.equals("null") || this.data_2a_chamada.isEmpty()))) {
                            updateStmt.setString(i++, this.data_2a_chamada);
                        } else {
                            updateStmt.setNull(i++, Types.DATE);
                        }

                        // The last parameter is the id from the SELECT, so the UPDATE changes only
                        // the matched row and leaves the key columns as they are.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, this.recnum);
                        insertStmt.setInt(i++, this.codigo_escola);
                        insertStmt.setInt(i++, this.ano);
                        insertStmt.setInt(i++, this.grau_serie);
                        insertStmt.setString(i++, this.turno);
                        insertStmt.setInt(i++, this.turma);
                        insertStmt.setString(i++, this.etapa);
                        insertStmt.setInt(i++, this.cod_disciplina);
                        insertStmt.setInt(i++, this.avaliacao1);

                        if (!(this.data_prova1.equals("          ") || (this.data_prova1.equals("null") || this.data_prova1.isEmpty()))) {
                            insertStmt.setString(i++, this.data_prova1);
                        } else {
                            insertStmt.setNull(i++, java.sql.Types.DATE);
                        }

                        insertStmt.setInt(i++, this.avaliacao2);

                        if (!(this.data_prova2.equals("          ") || (this.data_prova2.equals("null") || this.data_prova2.isEmpty()))) {
                            insertStmt.setString(i++, this.data_prova2);
                        } else {
                            insertStmt.setNull(i++, Types.DATE);
                        }

                        if (!(this.data_2a_chamada.equals("          ") || (this.data_2a_chamada.equals("null") || this.data_2a_chamada.isEmpty()))) {
                            insertStmt.setString(i++, this.data_2a_chamada);
                        } else {
                            insertStmt.setNull(i++, Types.DATE);
                        }

                        insertStmt.addBatch();
                        // The key is recorded only after addBatch, so the check above sees exactly
                        // the keys still waiting in insertStmt.
                        chavesPendentes.add(chave);
                        novos++;
                    }

                    count++;
                    // The update batch runs before the insert batch. Each has its own try, so a
                    // failure in one does not stop the other.
                    if (count == batchsize) {
                        try {
                            // A failed batch is logged and keeps the file. count still resets and
                            // the following lines go on, so the statements in that batch are not
                            // retried in this run.
                            updateStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch: ", ex);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch: ", ex);
                            falhou = true;
                        }
                        count = 0;
                        // The insert batch has just run, so no key is pending any more.
                        chavesPendentes.clear();
                        logger.info("DataProv(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // A failed lookup for this line is logged and marks the run as failed, but
                    // reading continues with the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, e);
                    falhou = true;
                } finally {
                    // Closes this line's result set. res still refers to it afterwards and the
                    // outer finally closes it again, which has no effect under JDBC on an already
                    // closed ResultSet.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException ex) {
                            logger.error("Erro ao fechar ResultSet: ", ex);
                        }
                    }
                }
            }

            // Runs what is left of the last partial batch. Each addBatch is followed by count++
            // and count resets only after both batches run, so when count is zero nothing is
            // queued.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais: ", ex);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The totals are logged here only if the insert batch succeeds.
                    logger.info("DataProv(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais: ", ex);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Reached when the file cannot be opened or read, or when the connection or a
            // statement cannot be obtained or closed. Try-with-resources has already closed the
            // open resources before this runs.
            logger.error("Erro durante a operação de salvarDataProv: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException ex) {
                    logger.error("Erro ao fechar res: ", ex);
                }
            }

            // The input file is kept after a failure, so a failed import can be repeated from the
            // same file.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            // These totals count queued statements, including any from batches that failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarDataProv");
        }
    }

    /**
     * Uses the same line format but reads only the first eight fields. It deletes the dataprov row
     * matching the seven key fields. An IOException while reading is logged and keeps the file.
     */
    public void deletarDataProv(String FILENAME) throws IOException {

        // excluido counts queued deletes. count counts every line that reached the lookup, matched
        // or not, so a batch run can hold fewer than batchsize deletes.
        int excluido = 0;
        int count = 0;
        int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String linha;
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();

             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM dataprov WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND cod_disciplina=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM dataprov WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Divide a linha em campos separados
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Associa os valores dos campos aos atributos
                    int i = 0;
                    // Only the first eight fields are read and later ones are ignored. recnum must
                    // still parse even though the delete does not use it.
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.codigo_escola = Integer.parseInt(campos[i++]);
                    this.ano = Integer.parseInt(campos[i++]);
                    this.grau_serie = Integer.parseInt(campos[i++]);
                    this.turno = campos[i++];
                    this.turma = Integer.parseInt(campos[i++]);
                    this.etapa = campos[i++];
                    this.cod_disciplina = Integer.parseInt(campos[i++]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                    continue;
                }

                // As in salvarDataProv, an SQLException from these setters ends the loop through
                // the outer catch.
                selectStmt.setInt(1, this.codigo_escola);
                selectStmt.setInt(2, this.ano);
                selectStmt.setInt(3, this.grau_serie);
                selectStmt.setString(4, this.turno);
                selectStmt.setInt(5, this.turma);
                selectStmt.setString(6, this.etapa);
                selectStmt.setInt(7, this.cod_disciplina);

                try {
                    res = selectStmt.executeQuery();

                    // A line whose key matches no row queues nothing. If the same key appears
                    // twice before the batch runs, the row is still visible to the SELECT, so its
                    // id is queued twice and the second DELETE removes nothing.
                    if (res.next()) {
                        int i = 1;
                        // Only the first matching id is deleted for each line.
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                    }

                    count++;
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch: ", ex);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("DataProv(s): {} excluídos", excluido);
                    }
                } catch (SQLException e) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException ex) {
                            logger.error("Erro ao fechar ResultSet: ", ex);
                        }
                    }
                }
            }

            // Flushes the deletes left from the last partial batch.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("DataProv(s): {} excluídos", excluido);
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais: ", ex);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteDataProv: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException ex) {
                    logger.error("Erro ao fechar res: ", ex);
                }
            }

            File fileTxt = new File(FILENAME);
            // Skipped malformed lines do not set falhou. Only an SQL or I/O failure keeps the
            // file.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteDataProv");
        }
    }
}
