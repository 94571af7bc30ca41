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

/**
 * Loads vtbies rows from a text file of "},{"-separated fields, matching existing rows on
 * ies_codigo alone. The fields hold the current line, so one instance must not run two imports at
 * once.
 */
public class VtbIes implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(VtbIes.class);

    private int recnum;
    private int ies_codigo;
    private String ies_descricao;
    private String ies_observacao;

    /**
     * Updates the row for each ies_codigo or inserts it, then deletes FILENAME unless the
     * connection, a read, a lookup or a batch failed. Line and batch errors are logged, not thrown.
     */
    public void salvarVtbIes(String FILENAME) throws IOException {
        logger.info("Iniciando salvarVtbIes");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118; // Tamanho do lote para executeBatch()
        String linha = null;
        String[] campos = null;
        ResultSet res = null; // Inicializar ResultSet fora do try
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        Set<Integer> pendentes = new HashSet<>();
        // ISO-8859-1 maps every byte to a character, so reading never fails on malformed bytes.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbies WHERE ies_codigo=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbies SET recnum=?, ies_descricao=?, ies_observacao=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbies (recnum, ies_codigo, ies_descricao, ies_observacao) VALUES (?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // The separator is matched literally through Pattern.quote. Limit -1 keeps an
                    // empty trailing ies_observacao as its own field instead of dropping it.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    ies_codigo = Integer.parseInt(campos[i++]);
                    ies_descricao = campos[i++];
                    ies_observacao = campos[i++];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pule pro próximo. Indica alguma corrupção. Deduza que não é uma leitura correta.
                }

                selectStmt.setInt(1, ies_codigo);

                try {
                    // Queued inserts are not seen by the lookup, so a key already queued for
                    // insert has them sent first.
                    if (pendentes.contains(ies_codigo)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // If several rows share ies_codigo, only the first one returned is updated.
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, ies_descricao);
                        updateStmt.setString(i++, ies_observacao);
                        // Fourth placeholder: the id from the lookup, matching WHERE id=?.
                        updateStmt.setInt(i++, res.getInt(1)); // ID da tabela
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1; 
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, ies_codigo);
                        insertStmt.setString(i++, ies_descricao);
                        insertStmt.setString(i++, ies_observacao);
                        insertStmt.addBatch();
                        pendentes.add(ies_codigo);
                        novos++;
                    }

                    // Incrementar o contador antes de verificar o tamanho do lote
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch(); // Não se esqueça dos inserts!
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0; // Resetar o contador após o executeBatch()
                        pendentes.clear();
                        logger.info("VtbIes(s): {} atualizados, {} novos", atualizados, novos);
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
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch(); // Não se esqueça dos inserts!
                    logger.info("VtbIes(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbIes: ", ex);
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
            // Kept after read or SQL errors. If the delete fails, nothing is logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbIes");
        }
    }

    /**
     * Removes the vtbies row for each ies_codigo read from FILENAME, then deletes the file.
     */
    public void deletarVtbIes(String FILENAME) throws IOException {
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
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbies WHERE ies_codigo=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbies WHERE id=?")) {
            falhou = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                // Processar linha e preparar consultas
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    ies_codigo = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue; // Pule pro próximo. Indica alguma corrupção. Deduza que não é uma leitura correta.
                }

                selectStmt.setInt(1, ies_codigo);
                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1)); // ID da tabela
                        deleteStmt.addBatch();
                        excluido++;
                        // Unmatched lines do not advance count, so each flush sends 118 deletions.
                        count++; // Incrementar o contador
                    }

                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0; // Resetar o contador após o executeBatch()
                        logger.info("VtbIes(s): {} excluídos", excluido);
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
                    logger.info("VtbIes(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteVtbIes: ", ex);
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
            logger.info("Finalizando deleteVtbIes");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em VtbIes.");
    }

}
