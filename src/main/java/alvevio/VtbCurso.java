/*
 * Loads the vtbcurso table from a text file in which each ISO-8859-1 line holds one course record
 * as fields joined by "},{". salvarVtbCurso turns each line into an update of the row already
 * keyed by (ies_codigo, cod_curso) or into an insert. It queues both kinds in JDBC batches sent
 * every 118 lines and once more at the end. deletarVtbCurso queues deletes found by the same key.
 * Each call opens and closes its own pooled connection and statements, and the current line's
 * values pass through the instance fields from parsing to binding. The input file is deleted only
 * when no error set the failure flag.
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

public class VtbCurso implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(VtbCurso.class);

    /**
     * Holds the current line's values between parsing and parameter binding; every line overwrites
     * them. A line rejected midway leaves only some of them changed, which does no harm because
     * binding happens only after a full parse.
     */
    private int recnum;
    private int ies_codigo;
    private int cod_curso;
    private String descricao;
    private int oferta_padrao;
    private int usado_padrao;
    private int vagas_padrao;
    private int oferta_quota;
    private int usado_quota;
    private int vagas_quota;
    /**
     * The BigDecimal fields come from new BigDecimal on the raw text, so "7.50" keeps its scale of
     * two, while "7,5" throws NumberFormatException and the line is skipped.
     */
    private BigDecimal nota_min_the;
    private BigDecimal taxa_inscricao;
    private int cod_area;
    private int prox_inscricao;
    private String turno;
    private BigDecimal idade_minima;
    private BigDecimal idade_maxima;
    private int apontador_prova;

    // Salvar dados na tabela vtbcurso
    public void salvarVtbCurso(String FILENAME) throws IOException {
        // A line with fewer than 18 fields, or a bad number in a numeric field, is logged and
        // skipped without setting falhou, so such lines alone never keep the file. Fields past the
        // eighteenth are ignored.
        logger.info("Iniciando salvarVtbCurso");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;

        String linha = null;

        String[] campos = null;

        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the "ies_codigo,cod_curso" text of each insert queued but not yet executed; ies 12
        // with course 305 is stored as "12,305". It is cleared after every insert flush, whether
        // or not that batch succeeded.
        Set<String> pendentes = new HashSet<>();

        // Resources close in reverse order: the statements, then the connection, then the reader.
        // A failure while opening any of them, such as a missing file raising
        // FileNotFoundException, reaches the outer catch with falhou still true.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbcurso WHERE ies_codigo=? AND cod_curso=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbcurso SET recnum=?, descricao=?, oferta_padrao=?, usado_padrao=?, vagas_padrao=?, oferta_quota=?, usado_quota=?, vagas_quota=?, nota_min_the=?, taxa_inscricao=?, cod_area=?, prox_inscricao=?, turno=?, idade_minima=?, idade_maxima=?, apontador_prova=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbcurso (recnum, ies_codigo, cod_curso, descricao, oferta_padrao, usado_padrao, vagas_padrao, oferta_quota, usado_quota, vagas_quota, nota_min_the, taxa_inscricao, cod_area, prox_inscricao, turno, idade_minima, idade_maxima, apontador_prova) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                try {
                    // Pattern.quote makes the separator match literally, not as a regex with
                    // braces. Limit -1 keeps empty fields at the end of the array, so the field
                    // count follows the line as written.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    ies_codigo = Integer.parseInt(campos[i++]);
                    cod_curso = Integer.parseInt(campos[i++]);
                    // descricao and turno are taken as raw text with no trimming, so surrounding
                    // spaces reach the table as written, and an empty field is stored as an empty
                    // string.
                    descricao = campos[i++];
                    oferta_padrao = Integer.parseInt(campos[i++]);
                    usado_padrao = Integer.parseInt(campos[i++]);
                    vagas_padrao = Integer.parseInt(campos[i++]);
                    oferta_quota = Integer.parseInt(campos[i++]);
                    usado_quota = Integer.parseInt(campos[i++]);
                    vagas_quota = Integer.parseInt(campos[i++]);
                    nota_min_the = new BigDecimal(campos[i++]);
                    taxa_inscricao = new BigDecimal(campos[i++]);
                    cod_area = Integer.parseInt(campos[i++]);
                    prox_inscricao = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    idade_minima = new BigDecimal(campos[i++]);
                    idade_maxima = new BigDecimal(campos[i++]);
                    apontador_prova = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima linha se houver erro na linha atual
                }

                // The select sees only statements already executed, so a key repeated before the
                // next flush has the queued inserts sent first.
                selectStmt.setInt(1, ies_codigo);
                selectStmt.setInt(2, cod_curso);

                // Only SQL errors raised from here on stay confined to one line. An SQLException
                // from the two selectStmt.setInt calls above falls to the outer catch and stops
                // reading the file.
                try {
                    // The early flush also sends every other pending insert. count is not reset
                    // here, so the next full flush can carry fewer than 118 statements.
                    if (pendentes.contains(ies_codigo + "," + cod_curso)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // A failed early flush only marks the run as failed. pendentes is
                            // still cleared, so if the row is absent the repeated key is queued
                            // for insert again.
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    // Each query returns a new ResultSet into the shared res. If several rows
                    // share the key, only the first id returned is used.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Atualiza o registro existente
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, descricao);
                        updateStmt.setInt(i++, oferta_padrao);
                        updateStmt.setInt(i++, usado_padrao);
                        updateStmt.setInt(i++, vagas_padrao);
                        updateStmt.setInt(i++, oferta_quota);
                        updateStmt.setInt(i++, usado_quota);
                        updateStmt.setInt(i++, vagas_quota);
                        updateStmt.setBigDecimal(i++, nota_min_the);
                        updateStmt.setBigDecimal(i++, taxa_inscricao);
                        updateStmt.setInt(i++, cod_area);
                        updateStmt.setInt(i++, prox_inscricao);
                        updateStmt.setString(i++, turno);
                        updateStmt.setBigDecimal(i++, idade_minima);
                        updateStmt.setBigDecimal(i++, idade_maxima);
                        updateStmt.setInt(i++, apontador_prova);
                        // Updates match by id. A key repeated in the file while its row exists
                        // queues two updates for the same id, and the batch runs them in the order
                        // added, so the later line's values remain.
                        updateStmt.setInt(i++, res.getInt(1)); // Adiciona o ID ao WHERE
                        updateStmt.addBatch();
                        // atualizados and novos grow as statements are queued, before any batch
                        // runs, so the logged totals count queued statements.
                        atualizados++;
                    } else {
                        // Insere um novo registro
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, ies_codigo);
                        insertStmt.setInt(i++, cod_curso);
                        insertStmt.setString(i++, descricao);
                        insertStmt.setInt(i++, oferta_padrao);
                        insertStmt.setInt(i++, usado_padrao);
                        insertStmt.setInt(i++, vagas_padrao);
                        insertStmt.setInt(i++, oferta_quota);
                        insertStmt.setInt(i++, usado_quota);
                        insertStmt.setInt(i++, vagas_quota);
                        insertStmt.setBigDecimal(i++, nota_min_the);
                        insertStmt.setBigDecimal(i++, taxa_inscricao);
                        insertStmt.setInt(i++, cod_area);
                        insertStmt.setInt(i++, prox_inscricao);
                        insertStmt.setString(i++, turno);
                        insertStmt.setBigDecimal(i++, idade_minima);
                        insertStmt.setBigDecimal(i++, idade_maxima);
                        insertStmt.setInt(i++, apontador_prova);
                        insertStmt.addBatch();
                        pendentes.add(ies_codigo + "," + cod_curso);
                        novos++;
                    }

                    count++;
                    if (count == batchsize) {
                        try {
                            // Updates go out before inserts. Each batch has its own catch, so a
                            // failed update batch still lets the insert batch run, and either
                            // failure only sets falhou.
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
                        // count returns to zero even after a failed batch.
                        count = 0;
                        pendentes.clear();
                        logger.info("VtbCurso(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // Logs the line and keeps the file, but reading continues. Statements already
                    // queued stay in their batches for the next flush.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closing here covers lines whose binding throws as well as successful ones.
                    // res keeps pointing at the closed set, and closing it again is a no-op in
                    // JDBC.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executar o batch final
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // The progress line is logged only when the insert batch succeeds, whatever
                    // happened to the update batch.
                    logger.info("VtbCurso(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbCurso: ", ex);
            falhou = true;
        } finally {
            // Fechar recursos globais
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deleta o arquivo txt utilizado para carregar os dados
            File fileTxt = new File(FILENAME);
            // File.delete signals failure only through its false return, which is not logged, so a
            // file that could not be removed stays without any message.
            if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbCurso");
        }
    }

    // Apaga (deleta irreversivelmente) o registro(s) no banco de dados
    public void deletarVtbCurso(String FILENAME) throws IOException {

        // Deletes the row matched by (ies_codigo, cod_curso) for each line. Only the first three
        // fields are read; recnum must still parse as an integer or the line is skipped. Lines
        // with no matching row are passed over. As in salvarVtbCurso, an IOException, including a
        // missing file, is logged and keeps the file.
        int excluido = 0;
        int count = 0;
        // Here count rises only on a match, so a flush follows every 118 matched lines, however
        // many unmatched lines lie between them.
        int batchsize = 118;

        String linha;

        String[] campos = null;

        ResultSet res = null;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbcurso WHERE ies_codigo=? AND cod_curso=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbcurso WHERE id=?")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                try {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    recnum = Integer.parseInt(campos[0]);
                    ies_codigo = Integer.parseInt(campos[1]);
                    cod_curso = Integer.parseInt(campos[2]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, ies_codigo);
                selectStmt.setInt(2, cod_curso);

                // As in salvarVtbCurso, an SQLException from the selectStmt.setInt calls above
                // ends the run through the outer catch; only errors from the query and from
                // queuing stay per line.
                try {
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // The select still sees rows whose delete is queued but not yet sent, so a
                        // key repeated within one batch matches the same id again. It is queued
                        // twice, excluido counts it twice, and the second delete affects no row.
                        // After a flush, the repeat matches nothing and is passed over.
                        deleteStmt.setInt(1, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                        count++;
                    }

                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("VtbCurso(s): {} excluídos", excluido);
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

            // Executar o batch final
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbCurso(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteVtbCurso: ", ex);
            falhou = true;
        } finally {
            // Fechar recursos globais
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deleta o arquivo txt utilizado para carregar os dados
            File fileTxt = new File(FILENAME);
            // As in salvarVtbCurso, any SQL error on a line or a batch keeps the file on disk.
            if (!falhou && fileTxt.delete()) logger.info("{} foi deletado!", fileTxt.getName());
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbCurso");
        }
    }

    /**
     * Each method opens and closes its own reader, connection and statements, so close has nothing
     * to release; using the class in try-with-resources only adds this log line.
     */
    @Override
    public void close() {
        // Método para liberar recursos, se necessário
        logger.info("Recursos liberados em VtbCurso.");
    }
}
