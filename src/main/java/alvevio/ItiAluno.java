/*
 * Imports and removes itialuno rows keyed by matricula and ano from text files whose lines hold
 * integers separated by "},{" and are read as ISO-8859-1. The import parses each line into the
 * instance fields and looks the key up. It queues an update for the found id or an insert
 * otherwise, and runs both batches at fixed intervals and at the end. After a failed batch it
 * reduces its counters by the value JdbcUtil.naoGravadas returns. The removal deletes rows one
 * line at a time, and both methods delete the input file only when no error marked it to be kept.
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

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class ItiAluno {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ItiAluno.class);
    /**
     * Scratch values for the line being handled, shared by both methods and overwritten on every
     * line. deletarItiAluno sets only matricula and ano.
     */
    private int recnum, matricula, ano, cod_itinerario, codigo_escola, disc_trilh1_sm1, disc_trilh1_sm2, disc_trilh2_sm1, disc_trilh2_sm2, cod_itinerario2;

    /**
     * Same flow as the itemempr import: each line of ten integer fields becomes an update or an
     * insert. Lines are flushed in groups of 118 counted across both batches, and the file is
     * deleted at the end unless a connection, read or database error occurred.
     */
    public void salvarItiAluno(String FILENAME) throws IOException {
        logger.info("Iniciando salvarItiAluno");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;
        String[] campos = null;
        ResultSet res = null;
        // For example, matricula 5012 and ano 2023 give the key "5012},{2023". A repeated key runs
        // the insert batch and clears the set before being added again, so the set's size equals
        // the inserts queued since insertStmt last ran. That size is what is passed to
        // JdbcUtil.naoGravadas.
        Set<String> pendentes = new HashSet<>();
        // Updates queued since the last flush; pendentes holds one key per queued insert.
        int loteAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM itialuno WHERE matricula=? AND ano=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE itialuno SET recnum=?, matricula=?, ano=?, cod_itinerario=?, codigo_escola=?, disc_trilh1_sm1=?, disc_trilh1_sm2=?, disc_trilh2_sm1=?, disc_trilh2_sm2=?, cod_itinerario2=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO itialuno (recnum,matricula,ano,cod_itinerario,codigo_escola,disc_trilh1_sm1,disc_trilh1_sm2,disc_trilh2_sm1,disc_trilh2_sm2,cod_itinerario2) VALUES (?,?,?,?,?,?,?,?,?,?)")
        ) {
            manterArquivo = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // Every one of the ten fields must parse as an integer. A blank or padded
                    // field such as " 7" throws NumberFormatException, and a line with fewer than
                    // ten fields throws ArrayIndexOutOfBoundsException; either way the line is
                    // skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    cod_itinerario = Integer.parseInt(campos[3]);
                    codigo_escola = Integer.parseInt(campos[4]);
                    disc_trilh1_sm1 = Integer.parseInt(campos[5]);
                    disc_trilh1_sm2 = Integer.parseInt(campos[6]);
                    disc_trilh2_sm1 = Integer.parseInt(campos[7]);
                    disc_trilh2_sm2 = Integer.parseInt(campos[8]);
                    cod_itinerario2 = Integer.parseInt(campos[9]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                String chave = matricula + "},{" + ano;
                // Only the insert batch runs here. count and loteAtualizados are kept because the
                // queued updates have not been sent yet.
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        // pendentes.size() is read before the clear below, so it matches the
                        // inserts just attempted.
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                        manterArquivo = true;
                    }
                    pendentes.clear();
                }
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, ano);

                try {
                    // Rows still waiting in an unsent batch are not visible here, so the insert
                    // batch is run above before a matricula and ano queued for insert repeat.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Construindo o comando de UPDATE
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, matricula);
                        updateStmt.setInt(3, ano);
                        updateStmt.setInt(4, cod_itinerario);
                        updateStmt.setInt(5, codigo_escola);
                        updateStmt.setInt(6, disc_trilh1_sm1);
                        updateStmt.setInt(7, disc_trilh1_sm2);
                        updateStmt.setInt(8, disc_trilh2_sm1);
                        updateStmt.setInt(9, disc_trilh2_sm2);
                        updateStmt.setInt(10, cod_itinerario2);
                        // The id returned by the SELECT picks the row. When several rows share
                        // matricula and ano, only the first one returned is updated.
                        updateStmt.setInt(11, res.getInt(1));

                        updateStmt.addBatch();
                        atualizados++;
                        loteAtualizados++;
                    } else {
                        // Construindo o comando de INSERT
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, cod_itinerario);
                        insertStmt.setInt(5, codigo_escola);
                        insertStmt.setInt(6, disc_trilh1_sm1);
                        insertStmt.setInt(7, disc_trilh1_sm2);
                        insertStmt.setInt(8, disc_trilh2_sm1);
                        insertStmt.setInt(9, disc_trilh2_sm2);
                        insertStmt.setInt(10, cod_itinerario2);

                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }

                    // Batch processing
                    count++;
                    // For example, 70 updates and 48 inserts make 118, so both batches run and
                    // count, loteAtualizados and pendentes restart. Some of those inserts may
                    // already have gone out through the repeated-key flush above.
                    if (count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();

                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            manterArquivo = true;
                        }
                        count = 0;
                        loteAtualizados = 0;
                        pendentes.clear();
                        logger.info("ItiAluno(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // Drops only this line, and count is not advanced for it. The failure can come
                    // from executeQuery, next, setting a parameter or addBatch.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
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

            // Executa o lote final se houver registros restantes
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Logged only on success. After a failure, the totals logged in the finally
                    // block show the reduced counts instead.
                    logger.info("ItiAluno(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    manterArquivo = true;
                }
            }
        } catch (IOException | SQLException ex) {
            // Opening the file, connecting, preparing a statement, reading a line or closing these
            // resources ends up here, and batches still queued are not executed.
            logger.error("Erro durante a operação de salvarItiAluno: ", ex);
            manterArquivo = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Delete o arquivo de entrada após o processamento
            File fileTxt = new File(FILENAME);
            // Also skipped silently when delete returns false.
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            String linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarItiAluno");
        }
    }

    /**
     * matricula is field 0 and ano is field 1 here, while the import reads them from fields 1 and
     * 2. Each key found is deleted. A DELETE failure is logged and keeps the file, while any other
     * SQLException returns at once. An IOException from opening or reading the file is not caught,
     * so it reaches the caller and the file is not deleted.
     */
    public void deletarItiAluno(String FILENAME) throws IOException {

        int atualizados = 0;
        String[] campos = null;
        boolean manterArquivo = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // A malformed line is logged and skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        matricula = Integer.parseInt(campos[0]);
                        ano = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue;
                    }
                    String cmd = "SELECT matricula from itialuno WHERE  matricula = " + matricula + " AND ano = " + ano;
                    // stm is reused, and each executeQuery closes its previous ResultSet. An
                    // SQLException here leaves the loop through the catch below.
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {
                        // One DELETE per line removes every row with that matricula and ano, while
                        // atualizados grows by one.
                        String queryDelete = "DELETE from itialuno WHERE  matricula = " + matricula + " AND ano = " + ano;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Matrícula:" + matricula + " Ano:" + ano + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // The reader is still closed by the enclosing try-with-resources when this
                // returns.
                return;
            }
        }
        // Reached only after a normal finish; a caught SQLException returns above.
        File fileTxt = new File(FILENAME);
        // manterArquivo is set only by a failed DELETE, so lines skipped as malformed do not keep
        // the file.
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
