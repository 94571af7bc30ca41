/*
 * Imports vtbfase rows from a text file whose lines hold fields separated by "},{". salvarVtbFase
 * updates the row that matches cod_vtb, fase and prova, or inserts a new one, while deletarVtbFase
 * deletes the matching row. Both read the file as ISO-8859-1, look up each line's key with a
 * prepared SELECT, queue writes in JDBC batches sent every 118 counted lines and once more at the
 * end, and delete the file only when no failure was flagged. Each parsed line is kept in instance
 * fields between parsing and binding. Errors are logged rather than thrown, except runtime
 * exceptions that escape the handlers.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class VtbFase implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(VtbFase.class);
    
    /**
     * These fields hold the row of the line being handled, from parsing until its parameters are
     * bound, so two calls running at once on one instance would overwrite each other's values.
     */
    private int recnum;
    private BigDecimal cod_vtb;
    private int fase;
    private int prova;
    private String tipo_gabarito;
    private int certas_minimo;
    private BigDecimal nota_minima;
    private String data_prova;
    private String hora_prova;
    private BigDecimal peso_da_prova;
    private String tipo_questoes;
    private int erro_anula_cert;

    /**
     * Upserts every readable line of FILENAME, then deletes the file unless the connection, a read,
     * a lookup or a batch failed. Errors on a line or a batch are logged rather than thrown, so the
     * caller sees no failure even when nothing was written.
     */
    public void salvarVtbFase(String FILENAME) throws IOException {
        logger.info("Iniciando salvarVtbFase");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int pendentesAtualizados = 0;
        // count sums updates and inserts together, so both batches are sent once 118 lines have
        // been queued, for example 100 updates and 18 inserts.
        int batchsize = 118; // Tamanho do lote para executeBatch()
        String linha = null;
        String[] campos = null;
        // Declared here so the outer finally can still close the last ResultSet.
        ResultSet res = null; // Inicializar ResultSet fora do try
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Holds the "cod_vtb,fase,prova" keys of inserts queued since the last send. A repeated
        // key forces a send first, so the set never holds a key twice and its size equals the
        // number of queued inserts.
        Set<String> pendentes = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbfase WHERE cod_vtb=? AND fase=? AND prova=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbfase SET recnum=?, tipo_gabarito=?, certas_minimo=?, nota_minima=?, data_prova=?, hora_prova=?, peso_da_prova=?, tipo_questoes=?, erro_anula_cert=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbfase (recnum, cod_vtb, fase, prova, tipo_gabarito, certas_minimo, nota_minima, data_prova, hora_prova, peso_da_prova, tipo_questoes, erro_anula_cert) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?)")) {
            // Reached only when the reader, the connection and all three statements opened.
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Limit -1 keeps trailing empty fields, so a line ending in an empty field
                    // still yields 12 entries. Fields past the twelfth are ignored, and fewer than
                    // 12 throw ArrayIndexOutOfBoundsException, which skips the line.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                    tipo_gabarito = campos[i++];
                    certas_minimo = Integer.parseInt(campos[i++]);
                    nota_minima = new BigDecimal(campos[i++]);
                    data_prova = campos[i++];
                    hora_prova = campos[i++];
                    peso_da_prova = new BigDecimal(campos[i++]);
                    tipo_questoes = campos[i++];
                    erro_anula_cert = Integer.parseInt(campos[i++]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pule pro próximo. Indica alguma corrupção. Deduza que não é uma leitura correta.
                }

                // These binds sit outside the inner try, so an SQLException here ends the whole
                // loop through the outer catch, leaving queued batches unsent and the file kept.
                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setInt(2, fase);
                selectStmt.setInt(3, prova);

                try {
                    // Queued inserts are not seen by the lookup, so a key already queued for
                    // insert has them sent first.
                    if (pendentes.contains(cod_vtb + "," + fase + "," + prova)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // On failure the insert count is lowered by what JdbcUtil.naoGravadas
                            // returns for the exception and the number of queued inserts.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // count is not reset here, so the size-based send still falls on every
                        // 118th counted line.
                        pendentes.clear();
                    }
                    // The lookup reads only the first matching id, and res is also closed by both
                    // finally blocks below.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, tipo_gabarito);
                        updateStmt.setInt(i++, certas_minimo);
                        updateStmt.setBigDecimal(i++, nota_minima);

                        // Ten spaces, the text "null" or an empty string become SQL NULL typed as
                        // DATE. Any other value is sent as a string for the database to convert,
                        // and the insert branch applies the same rule.
                        if (!data_prova.equals("          ") && ! (data_prova.equals("null")) && !data_prova.isEmpty()) {
                            updateStmt.setString(i++, data_prova);
                        } else {
                            updateStmt.setNull(i++, (Types.DATE));
                        }

                        updateStmt.setString(i++, hora_prova);
                        updateStmt.setBigDecimal(i++, peso_da_prova);
                        updateStmt.setString(i++, tipo_questoes);
                        updateStmt.setInt(i++, erro_anula_cert);
                        // When several rows share the key, only the first id returned is updated.
                        updateStmt.setInt(i++, res.getInt(1)); // ID da tabela
                        updateStmt.addBatch();
                        // atualizados and novos count queued rows and are lowered only by the
                        // batch-failure handlers.
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        int i = 1; 
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setBigDecimal(i++, cod_vtb);
                        insertStmt.setInt(i++, fase);
                        insertStmt.setInt(i++, prova);
                        insertStmt.setString(i++, tipo_gabarito);
                        insertStmt.setInt(i++, certas_minimo);
                        insertStmt.setBigDecimal(i++, nota_minima);

                        if (!data_prova.equals("          ") && ! (data_prova.equals("null")) && !data_prova.isEmpty()) {
                            insertStmt.setString(i++, data_prova);
                        } else {
                            insertStmt.setNull(i++, (Types.DATE));
                        }

                        insertStmt.setString(i++, hora_prova);
                        insertStmt.setBigDecimal(i++, peso_da_prova);
                        insertStmt.setString(i++, tipo_questoes);
                        insertStmt.setInt(i++, erro_anula_cert);
                        insertStmt.addBatch();
                        pendentes.add(cod_vtb + "," + fase + "," + prova);
                        novos++;
                    }

                    // Incrementar o contador antes de verificar o tamanho do lote
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // pendentesAtualizados is the number of updates queued since the last
                            // send.
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch(); // Não se esqueça dos inserts!
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // All three trackers restart together, so the next send covers only lines
                        // queued after this point.
                        count = 0; // Resetar o contador após o executeBatch()
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("VtbFase(s): {} atualizados, {} novos", atualizados, novos);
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

            // Executar os batches restantes (se houver)
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch(); // Não se esqueça dos inserts!
                    // The totals are logged here only when the final insert batch succeeds.
                    logger.info("VtbFase(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbFase: ", ex);
            falhou = true;
        } finally {
                        // Fecha o ResultSet
                if (res != null) {
                    try {
                        res.close();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao fechar res: ", sqlEx);
                    }
                }
            // Deleta o arquivo TXT, exceto se a conexão, a leitura ou o banco de dados falhou
            File fileTxt = new File(FILENAME);
            // Skipped when the file could not be opened or the import failed. A false result is
            // not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbFase");
        }
    }

    /**
     * Deletes the vtbfase row found for each line's cod_vtb, fase and prova, queueing deletes by
     * id and sending them every 118 matches and once at the end. The file is removed under the
     * same failure rule as in salvarVtbFase.
     */
    public void deletarVtbFase(String FILENAME) throws IOException {
        int excluido = 0;
        int count = 0; // Inicialize o contador dentro do método
        int batchsize = 118; // Tamanho do lote para executeBatch()
        String[] campos = null;
        ResultSet res = null; // Inicialize o ResultSet fora do try
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbfase WHERE cod_vtb=? AND fase=? AND prova=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbfase WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                // Processar linha e preparar consultas
                try {
                    // Only the first four fields are read, so a line needs at least four, and
                    // recnum must still parse or the line is skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    cod_vtb = new BigDecimal(campos[i++]);
                    fase = Integer.parseInt(campos[i++]);
                    prova = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue; // Pule pro próximo. Indica alguma corrupção. Deduza que não é uma leitura correta.
                }

                selectStmt.setBigDecimal(1, cod_vtb);
                selectStmt.setInt(2, fase);
                selectStmt.setInt(3, prova);
                try {
                    res = selectStmt.executeQuery();
                    // Only the first matching id is deleted, and count grows only on a match, so
                    // lines without a row do not bring the send closer.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1)); // ID da tabela
                        deleteStmt.addBatch();
                        excluido++;
                        count++; // Incrementar o contador
                    }

                    // Checked after every line, and since count resets right after a send, it
                    // fires once per 118 matches.
                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // excluido is not lowered here, so it counts queued deletes rather
                            // than confirmed ones.
                            falhou = true;
                        }
                        count = 0; // Resetar o contador após o executeBatch()
                        logger.info("VtbFase(s): {} excluídos", excluido);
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

            // Executar os batches restantes (se houver)
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbFase(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteVtbFase: ", ex);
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
            logger.info("Finalizando deleteVtbFase");
        }
    }

    /**
     * Each method opens and closes its own reader, connection and statements, so close only logs
     * and there is nothing held to release.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em VtbFase.");
    }

}
