/*
 * Loads the vtbnotas table from a text file of "},{"-separated lines, either upserting each line
 * or deleting the row that line keys. salvarVtbNotas parses 23 fields per line into locals, looks
 * the row up by inscricao, cod_vtb, fase, prova and ordem_da_disc, and queues an update or an
 * insert. deletarVtbNotas parses only the key and queues a delete by id. Batches run every 118
 * queued rows, early when a key already queued for insert reappears, and once at the end. A falhou
 * flag set on connection, read, lookup or batch errors keeps the input file; otherwise the file is
 * deleted.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No state is kept between calls: each method opens and closes its own reader, connection and
 * statements, and parsed values live in loop locals.
 */
public class VtbNotas implements AutoCloseable  {
    static final Logger logger = LoggerFactory.getLogger(VtbNotas.class);
    /**
     * Shared by both methods. salvarVtbNotas counts updates and inserts together against it, while
     * deletarVtbNotas counts only matched deletes.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Upserts one row per line, keyed by inscricao, cod_vtb, fase, prova and ordem_da_disc.
     * cod_disciplina is not part of the key, so an update can change it. Bad lines and SQL errors
     * are logged and skipped. The file is deleted at the end unless the connection, a read, a
     * lookup or a batch failed.
     */
    public void salvarVtbNotas(String FILENAME) throws IOException {
                logger.info("Iniciando salvarVtbNotas");
        int atualizados = 0;
        int novos = 0;
        int count = 0 ;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys queued for insert since the last flush, cleared at every flush. Only inserts are
        // tracked, so a key already queued for update is queued again as a second update.
        Set<String> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;
        
        
        // ISO-8859-1 maps each byte to one char. A missing file or a failed connection lands in
        // the outer catch with falhou still true.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             // Preparar as declarações SQL uma vez fora do loop
             PreparedStatement selectStmt = connection.prepareStatement(
                    "SELECT * FROM vtbnotas WHERE inscricao=? AND cod_vtb=? AND fase=? AND prova=? AND ordem_da_disc=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                    "UPDATE vtbnotas SET recnum=?, inicio=?, fim=?, cod_disciplina=?, nome_disciplina=?, lingua=?, especifica_num=?, certas=?, bruto=?, padr=?, nota=?, status_nota=?, erradas=?, em_branco=?, nota1=?, status_nota1=?, nota2=?, status_nota2=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                    "INSERT INTO vtbnotas (recnum, inscricao, cod_vtb, fase, prova, ordem_da_disc, inicio, fim, cod_disciplina, nome_disciplina, lingua, especifica_num, certas, bruto, padr, nota, status_nota, erradas ,em_branco, nota1, status_nota1, nota2, status_nota2) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                // Declared without initialisers inside the loop. The catch always ends in
                // continue, so the compiler knows every variable is assigned before the binding
                // code below.
                int recnum;
                int inscricao;
                BigDecimal cod_vtb;
                int fase;
                int prova;
                int ordem_da_disc;
                int inicio;
                int fim;
                int cod_disciplina;
                String nome_disciplina;
                String lingua;
                int especifica_num;
                int certas;
                String bruto;
                BigDecimal padr;
                BigDecimal nota;
                String status_nota;
                int erradas ;
                int em_branco ;
                BigDecimal nota1 ;
                String status_nota1 ;
                BigDecimal nota2 ;
                String status_nota2 ;
        
                try {
                    // Separar a linha em campos
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    inscricao = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                    ordem_da_disc = Integer.parseInt(campos[i++]);
                    inicio = Integer.parseInt(campos[i++]);
                    fim = Integer.parseInt(campos[i++]);
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    // nome_disciplina and lingua are bound as raw text, empty values included.
                    nome_disciplina = campos[i++];
                    lingua = campos[i++];
                    especifica_num = Integer.parseInt(campos[i++]);
                    certas = Integer.parseInt(campos[i++]);
                    // bruto stays text, while padr, nota, nota1 and nota2 must parse as
                    // BigDecimal, so an empty or blank numeric field rejects the whole line.
                    bruto = campos[i++];
                    padr = new BigDecimal(campos[i++]);
                    nota = new BigDecimal(campos[i++]);
                    status_nota = campos[i++];
                    erradas = Integer.parseInt(campos[i++]);
                    em_branco = Integer.parseInt(campos[i++]);
                    nota1 = new BigDecimal(campos[i++]);
                    status_nota1 = campos[i++];
                    nota2 = new BigDecimal(campos[i++]);
                    status_nota2 = campos[i++];
           
                    
                    
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The skipped line queues nothing and leaves count unchanged.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // These setters are outside the per-line try, so an SQLException escapes to the
                // outer catch, ends the loop and skips the final flush.
                selectStmt.setInt(1,inscricao);
                selectStmt.setBigDecimal(2,cod_vtb);
                selectStmt.setInt(3,fase);
                selectStmt.setInt(4,prova);
                selectStmt.setInt(5,ordem_da_disc);
                // Joins the five lookup columns with "|", for example "7|3|1|2|5". cod_vtb
                // contributes its BigDecimal toString, so "3" and "3.0" make different keys.
                String chave = inscricao + "|" + cod_vtb + "|" + fase + "|" + prova + "|" + ordem_da_disc;
                // Flushing both batches here lets the select below see the row just queued, which
                // turns the repeated line into an update. count is reset, so the next regular
                // flush comes 118 rows later.
                if (pendentes.contains(chave)) {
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
                    pendentes.clear();
                    count = 0;
                }
                try {
                    // This lookup only sees rows already executed, so the pending batches are sent
                    // above when the key is already queued for insert. The ResultSet is not closed
                    // here; JDBC closes it when selectStmt executes again or is closed.
                    ResultSet res = selectStmt.executeQuery();
                    // Para cada linha do arquivo, verifica se ja existe no banco vtbnotas
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, inicio);
                        updateStmt.setInt(i++, fim);
                        updateStmt.setInt(i++, cod_disciplina);
                        updateStmt.setString(i++, nome_disciplina);
                        updateStmt.setString(i++, lingua);
                        updateStmt.setInt(i++, especifica_num);
                        updateStmt.setInt(i++, certas);
                        updateStmt.setString(i++, bruto);
                        updateStmt.setBigDecimal(i++, padr);
                        updateStmt.setBigDecimal(i++, nota);
                        updateStmt.setString(i++, status_nota);
                        updateStmt.setInt(i++, erradas);
                        updateStmt.setInt(i++, em_branco);
                        updateStmt.setBigDecimal(i++, nota1);
                        updateStmt.setString(i++, status_nota1);
                        updateStmt.setBigDecimal(i++, nota2);
                        updateStmt.setString(i++, status_nota2);
                        // Takes column 1 of SELECT *, so the update hits the found row only while
                        // id is the first column of vtbnotas.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, inscricao);
                        insertStmt.setBigDecimal(i++, cod_vtb);
                        insertStmt.setInt(i++, fase);
                        insertStmt.setInt(i++, prova);
                        insertStmt.setInt(i++, ordem_da_disc);
                        insertStmt.setInt(i++, inicio);
                        insertStmt.setInt(i++, fim);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setString(i++, nome_disciplina);
                        insertStmt.setString(i++, lingua);
                        insertStmt.setInt(i++, especifica_num);
                        insertStmt.setInt(i++, certas);
                        insertStmt.setString(i++, bruto);
                        insertStmt.setBigDecimal(i++, padr);
                        insertStmt.setBigDecimal(i++, nota);
                        insertStmt.setString(i++, status_nota);
                        insertStmt.setInt(i++, erradas);
                        insertStmt.setInt(i++, em_branco);
                        insertStmt.setBigDecimal(i++, nota1);
                        insertStmt.setString(i++, status_nota1);
                        insertStmt.setBigDecimal(i++, nota2);
                        insertStmt.setString(i++, status_nota2);
                        // The key is recorded only after addBatch returns, so the set matches the
                        // inserts actually queued.
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // Incrementa o contador
                    count++;

                    // Executa o batch a cada BATCH_SIZE registros
                    if (count == BATCH_SIZE) {
                        try {
                            // Updates flush before inserts. An exception in the update batch does
                            // not skip the insert batch, and count resets regardless. The
                            // totals count queued lines, not rows written.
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
                        logger.info("VtbNotas(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // A failed lookup skips only this line and marks the run as failed so the file
                    // is kept.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Executa os batches restantes se houver
            if (count > 0) {
                // Sends what was queued after the last flush; with 300 queued rows, flushes happen
                // at 118 and 236, and the last 64 go here.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The progress line appears only when the insert batch succeeds; the finally
                    // block logs the totals in every case.
                    logger.info("VtbNotas(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Read errors and SQL errors from opening statements or binding keys end the run here
            // instead of propagating to the caller.
            logger.error("Erro durante a operação de salvarVtbNotas: ", ex);
            falhou = true;
        } finally {
            // Deletion is attempted only when no connection, read, lookup or batch failed, so
            // skipped bad lines remain only in the log.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbNotas");
        }
    }

    /**
     * Deletes the vtbnotas row matching each line's key. Only the first six fields must parse:
     * recnum is validated and discarded, and the rest of the line is never read. Lines without a
     * match are ignored. The file is kept when the connection, a read, a lookup or a batch
     * fails.
     */
    public void deletarVtbNotas(String FILENAME) throws IOException {
        // Counts deletes as they are queued; a failed batch does not reduce it.
        int excluido = 0;
        int count = 0 ;
        int batchsize  = BATCH_SIZE;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                    "SELECT id FROM vtbnotas WHERE inscricao=? AND cod_vtb=? AND fase=? AND prova=? AND ordem_da_disc=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbnotas WHERE id=?")) {
            falhou = false;

            String[] campos = null;
            String linha;

            while ((linha = reader.readLine()) != null) {
                int inscricao;
                BigDecimal cod_vtb;
                int fase;
                int prova;
                int ordem_da_disc;
               
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    // recnum: apenas validado
                    Integer.parseInt(campos[i++]);
                    inscricao = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                    // Fields after ordem_da_disc are never read, so a line with six fields is
                    // enough.
                    ordem_da_disc = Integer.parseInt(campos[i++]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Outside the per-line try, as in salvarVtbNotas, so a binding error ends the run
                // and skips the final delete batch.
                selectStmt.setInt(1, inscricao);
                selectStmt.setBigDecimal(2, cod_vtb);
                selectStmt.setInt(3, fase);
                selectStmt.setInt(4, prova);
                selectStmt.setInt(5, ordem_da_disc);
              

                try {
                    
                    res = selectStmt.executeQuery();
                    // A key repeated before the batch runs is found again, so its id is queued
                    // twice and excluido counts it twice.
                    if (res.next()) {
                        int i = 1;
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }


                    // Checked after every lookup, but count only moves when a delete was queued,
                    // so misses never trigger a flush.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbNotas(s): {} excluídos", excluido);
                    }

                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // res outlives the iteration, so it is closed on every line. The outer finally
                    // closes it again, which is a no-op on a closed ResultSet.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Sends the deletes left after the last full batch, for example 14 of 250 matches.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbNotas(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteVtbNotas: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbNotas");
        }
    }
    /**
     * Only logs, since each method already closes what it opened; this lets the class sit in a
     * try-with-resources block.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em VtbNotas.");
    }
}
