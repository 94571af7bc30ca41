/*
 * Mirrors text-file records into the chamadad table: one method upserts each record and the other
 * deletes it. Each method opens the file as ISO-8859-1, gets a connection from
 * ConexaoPropertiesHikari and prepares its statements in one try-with-resources. It then splits
 * each line on "},{", parses the typed fields, and looks up the row id by the eight-column key.
 * From that id it queues an UPDATE, INSERT or DELETE in a JDBC batch, which is sent every
 * BATCH_SIZE counted lines and once more after the last line. A local falhou flag gathers lookup,
 * batch, connection and read failures, and the finally block uses it to decide whether the input
 * file is deleted.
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
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Loads and removes rows of the chamadad table from text files that hold one record per line, with
 * fields separated by "},{". The input file is deleted at the end of each run, unless a lookup,
 * a batch, the connection or the read failed.
 */
public class ChamadaD {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(ChamadaD.class);
    /**
     * Counts looked-up lines per flush, not queued statements. In deletarChamadaD a line with no
     * matching row still advances count, so a flush can send fewer than 118 deletes.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Returns false if either executeBatch threw, and true otherwise. Callers fold the result into
     * falhou with |= !..., so one failing flush keeps the input file even when later flushes
     * succeed.
     */
    private static boolean executarLotes(PreparedStatement updateStmt, PreparedStatement insertStmt) {
        boolean sucesso = true;
        try {
            updateStmt.executeBatch();
        } catch (SQLException sqlEx) {
            logger.error("Erro ao executar batch: ", sqlEx);
            sucesso = false;
        }
        try {
            insertStmt.executeBatch();
        } catch (SQLException sqlEx) {
            logger.error("Erro ao executar batch: ", sqlEx);
            sucesso = false;
        }
        return sucesso;
    }

    /**
     * Upserts each line, keyed by matricula, codigo_escola, ano, grau_serie, turno, turma, etapa
     * and cod_disciplina. A line with too few fields or a bad number is logged and skipped, and
     * fields after the 21st are ignored. IO and SQL errors are logged, not thrown, and keep the
     * file.
     */
    public void salvarChamadaD(String FILENAME) throws IOException {
        logger.info("Iniciando salvarChamadaD");
        // count is the number of lines handled since the last regular flush. atualizados and novos
        // are running totals for the whole file and are used only in log messages.
        int atualizados = 0, novos = 0, count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // These are declared outside the parsing try so they stay in scope after it. The catch
        // ends in continue, which lets the compiler treat them as assigned in the SQL section.
        int recnum, matricula, codigo_escola, ano, grau_serie, turma, cod_disciplina, prova1, prova2,
                event_2a_ou_rec, prest_2a_ou_rec, pagou_2a_ou_rec;
        String linha = null, turno, etapa, situacao, nome, nome_longo, data_da_prova;
        BigDecimal valor_tabela, desconto, valor_a_pagar;
        String[] campos = null;
        // Declared outside the loop so the outer finally can also close the last ResultSet if an
        // exception leaves the loop.
        ResultSet res = null;
        // Keys of inserts queued since the last flush. List equality compares element by element,
        // so this mixed Integer/String list works as a composite key in the HashSet.
        Set<List<Object>> chavesPendentes = new HashSet<>();

        // Resources close in reverse order (statements, connection, reader) after the catch and
        // before the finally below.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM chamadad WHERE matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND cod_disciplina=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE chamadad SET recnum=?, prova1=?, situacao=?, prova2=?, nome=?, nome_longo=?, valor_tabela=?, desconto=?, valor_a_pagar=?, data_da_prova=?, event_2a_ou_rec=?, prest_2a_ou_rec=?, pagou_2a_ou_rec=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO chamadad (recnum, matricula, codigo_escola, ano, grau_serie, turno, turma, etapa, cod_disciplina, prova1, situacao, prova2, nome, nome_longo, valor_tabela, desconto, valor_a_pagar, data_da_prova, event_2a_ou_rec, prest_2a_ou_rec, pagou_2a_ou_rec) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?)")) {

            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote makes "},{" literal rather than a regex. Limit -1 keeps
                    // trailing empty fields: "1},{2},{" splits into ["1","2",""], so an empty last
                    // field is read as "" instead of raising an index error.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i=0;
                    // Fields are read by fixed position 0 to 20. A 20-field line fails with
                    // ArrayIndexOutOfBoundsException at campos[20] when reading pagou_2a_ou_rec.
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    // turno and etapa are used exactly as read, with no trimming, both in the key
                    // lookup and in the stored row.
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    etapa = campos[i++];
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    prova1 = Integer.parseInt(campos[i++]);
                    situacao = campos[i++];
                    prova2 = Integer.parseInt(campos[i++]);
                    nome = campos[i++];
                    nome_longo = campos[i++];
                    // new BigDecimal accepts "12.50" or "-3". A comma decimal such as "12,50"
                    // throws NumberFormatException, and the whole line is skipped.
                    valor_tabela = new BigDecimal(campos[i++]);
                    desconto = new BigDecimal(campos[i++]);
                    valor_a_pagar = new BigDecimal(campos[i++]);
                    data_da_prova = campos[i++];
                    event_2a_ou_rec = Integer.parseInt(campos[i++]);
                    prest_2a_ou_rec =  Integer.parseInt(campos[i++]);
                    pagou_2a_ou_rec =  Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha,exception );
                    // A skipped line does not advance count, so it does not bring the next flush
                    // closer.
                    continue;
                }

                // The lookup sees only rows already written. When the key matches an insert still
                // queued in this window, the pending batches are sent before the lookup.
                List<Object> chave = Arrays.asList(matricula, codigo_escola, ano, grau_serie, turno, turma, etapa, cod_disciplina);
                // The parameters are overwritten on every line, so no value carries over from the
                // previous record.
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, grau_serie);
                selectStmt.setString(5, turno);
                selectStmt.setInt(6, turma);
                selectStmt.setString(7, etapa);
                selectStmt.setInt(8, cod_disciplina);

                try {
                    if (chavesPendentes.contains(chave)) {
                        // count is not reset here, so the next regular flush still comes when
                        // count reaches 118 since the last regular flush.
                        falhou |= !executarLotes(updateStmt, insertStmt);
                        chavesPendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // Only the first row returned is used, so a single row id is updated per line.
                    if (res.next()) {
                        int i=1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, prova1);
                        updateStmt.setString(i++, situacao);
                        updateStmt.setInt(i++, prova2);
                        updateStmt.setString(i++, nome);
                        updateStmt.setString(i++, nome_longo);
                        updateStmt.setBigDecimal(i++, valor_tabela);
                        updateStmt.setBigDecimal(i++, desconto);
                        updateStmt.setBigDecimal(i++, valor_a_pagar);
                        // blank, "null" or empty date fields are stored as NULL
                        if (data_da_prova.equals("          ") || data_da_prova.equals("null") || data_da_prova.isEmpty()){
                            updateStmt.setNull(i++, Types.DATE);
                        } else {
                            // The date goes in as text, and its conversion to the DATE column is
                            // left to the driver and database.
                            updateStmt.setString(i++, data_da_prova);
                        }
                        updateStmt.setInt(i++, event_2a_ou_rec);
                        updateStmt.setInt(i++, prest_2a_ou_rec);
                        updateStmt.setInt(i++, pagou_2a_ou_rec);
                        // The id from the lookup binds the WHERE id=? placeholder, which comes
                        // last in the UPDATE.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i=1;
                        // The parameter order follows the INSERT column list: the eight key
                        // columns come after recnum, and the data fields follow in file order.
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, matricula);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setString(i++, turno);
                        insertStmt.setInt(i++, turma);
                        insertStmt.setString(i++, etapa);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setInt(i++, prova1);
                        insertStmt.setString(i++, situacao);
                        insertStmt.setInt(i++, prova2);
                        insertStmt.setString(i++, nome);
                        insertStmt.setString(i++, nome_longo);
                        insertStmt.setBigDecimal(i++, valor_tabela);
                        insertStmt.setBigDecimal(i++, desconto);
                        insertStmt.setBigDecimal(i++, valor_a_pagar);
                        if (data_da_prova.equals("          ") || data_da_prova.equals("null") || data_da_prova.isEmpty()){
                            insertStmt.setNull(i++, Types.DATE);
                        } else {
                            insertStmt.setString(i++, data_da_prova);
                        }
                        insertStmt.setInt(i++, event_2a_ou_rec);
                        insertStmt.setInt(i++, prest_2a_ou_rec);
                        insertStmt.setInt(i++, pagou_2a_ou_rec);
                        insertStmt.addBatch();
                        // Recording the key makes a later line with the same key in this window
                        // flush first, as handled above.
                        chavesPendentes.add(chave);
                        novos++;
                    }

                    // Both updates and inserts advance count. A line that hit a SQLException does
                    // not.
                    count++;
                    if (count == BATCH_SIZE) {
                        // Updates are sent before inserts. If the update batch throws, the
                        // insert batch of the same window is still executed.
                        falhou |= !executarLotes(updateStmt, insertStmt);
                        chavesPendentes.clear();
                        count = 0;
                        logger.info("ChamadaD(s): {} atualizados, {} novos", atualizados,  novos);
                    }
                } catch (SQLException sqlEx) {
                    // The line is dropped: nothing is queued for it and count is not advanced.
                    // The input file is kept.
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
            // Sends whatever remains after the last full window. For example, 300 lines give two
            // flushes of 118 and this final one of 64.
            if (count > 0) {
                falhou |= !executarLotes(updateStmt, insertStmt);
                logger.info("ChamadaD(s): {} atualizados, {} novos", atualizados,  novos);
            }
        } catch (IOException | SQLException ex) {
            // Reached when opening the file, getting the connection, preparing a statement or
            // reading a line fails. Statements still queued in the current window are then not
            // sent.
            logger.error("Erro durante a operação de salvarChamadaD: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // This runs after every outcome, but the input file is deleted only when no lookup,
            // batch, connection or read failed.
            File fileTxt = new File(FILENAME);
            // Because of the && short-circuit, deletion is attempted only when falhou is false. A
            // delete that returns false logs nothing.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // These totals count queued statements. A failed batch does not lower them.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarChamadaD");
        }
    }

    /**
     * Deletes the chamadad row matching each line's eight-column key, reading only the first nine
     * fields. SQL errors are logged, and an IOException from reading is thrown. A failed lookup,
     * batch, connection or read keeps the file.
     */
    public void deletarChamadaD(String FILENAME) throws IOException {
        // count advances for every looked-up line, matched or not, while excluido counts only
        // queued deletes.
        int  excluido = 0, count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        int  matricula, codigo_escola, ano, grau_serie, turma, cod_disciplina;
        String  turno, etapa;
        String[] campos = null;
        ResultSet res = null;

        // The same resource order as salvarChamadaD: reader, connection, then the lookup and
        // delete statements.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM chamadad WHERE matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND etapa=? AND cod_disciplina=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM chamadad WHERE id=?")) {

            String linha;
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i=0;
                    // recnum is only validated, not used
                    Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    etapa = campos[i++];
                    cod_disciplina = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha,exception );
                    continue;
                }

                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, grau_serie);
                selectStmt.setString(5, turno);
                selectStmt.setInt(6, turma);
                selectStmt.setString(7, etapa);
                selectStmt.setInt(8, cod_disciplina);

                try {
                    res = selectStmt.executeQuery();
                    // Only the first matching id is queued for deletion per line.
                    if (res.next()) {
                        int i=1;
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        excluido++;
                    }

                    count++;
                    if (count == BATCH_SIZE) {
                        try {
                            // The delete batch is sent directly here, without executarLotes, since
                            // there is no update or insert batch in this method.
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("ChamadaD(s): {} excluídos", excluido);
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
            // Flushes the last partial window. The log line runs only if that batch succeeds.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("ChamadaD(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException ex) {
            // The flag is set before rethrowing, so the finally block keeps the file and logs the
            // totals before the IOException leaves the method.
            falhou = true;
            throw ex;
        } catch (SQLException ex) {
            // A SQLException from getting the connection or preparing a statement is logged and
            // swallowed, so the caller sees a normal return.
            logger.error("Erro durante a operação de deleteChamadaD: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deletion is attempted only after a run with no failed lookup, batch, connection or
            // read.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteChamadaD");
        }
    }
}
