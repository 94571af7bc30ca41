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
 * Imports a delimited text file into table matdoaln. Each line is upserted or deleted by the key
 * matricula, codigo_escola, ano, grau_serie and codigo. Parsed values are held in instance fields
 * between parsing and binding.
 */
public class MatDoAln {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(MatDoAln.class);

    private int recnum;
    private int matricula;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private int codigo;
    private String reg_ou_sti;
    private int qtd_devida;

    private int entradas;
    private int qtd_paga;
    private int faltando;

    /**
     * Reads FILENAME as ISO-8859-1. For each line it updates the row matching the key or inserts a
     * new one, and it deletes the file afterwards unless reading it, the connection or a statement
     * failed. Errors are logged, not thrown, so a bad line or a failed lookup skips only that line.
     */
    public void salvarMatDoAln(final String FILENAME) throws IOException {
        logger.info("Iniciando salvarMatDoAln");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int pendentesAtualizados = 0;
        int batchsize = 118;

        String linha = null;
        String[] campos = null;

        String sSelect = "SELECT id FROM matdoaln WHERE matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND codigo=?";
        String sUpdate = "UPDATE matdoaln SET recnum=?, reg_ou_sti=?, qtd_devida=?, entradas=?, qtd_paga=?, faltando=? WHERE id=?";
        String sInsert = "INSERT INTO matdoaln (recnum, matricula, codigo_escola, ano, grau_serie, codigo, reg_ou_sti, qtd_devida, entradas, qtd_paga, faltando) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        Set<String> pendentes = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(sSelect);
                PreparedStatement updateStmt = connection.prepareStatement(sUpdate);
                PreparedStatement insertStmt = connection.prepareStatement(sInsert)) {
            manterArquivo = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote is needed because braces are regex metacharacters. Limit -1
                    // keeps trailing empty fields, so "1},{2},{3},{4},{5},{6},{},{7},{8},{9},{10"
                    // still gives 11 fields with an empty reg_ou_sti. A line with fewer than 11
                    // fields throws and is skipped, and any extra fields are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    codigo = Integer.parseInt(campos[i++]);
                    // Kept verbatim, with no trimming or check.
                    reg_ou_sti = campos[i++];
                    qtd_devida = Integer.parseInt(campos[i++]);
                    entradas = Integer.parseInt(campos[i++]);
                    qtd_paga = Integer.parseInt(campos[i++]);
                    faltando = Integer.parseInt(campos[i++]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pular para a próxima linha em caso de erro
                }

                String chave = matricula + "|" + codigo_escola + "|" + ano + "|" + grau_serie + "|" + codigo;
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                        manterArquivo = true;
                    }
                    pendentes.clear();
                }
                int j = 1;
                // Busca o registro para atualização por exemplo: chave composta
                selectStmt.setInt(j++, matricula);
                selectStmt.setInt(j++, codigo_escola);
                selectStmt.setInt(j++, ano);
                selectStmt.setInt(j++, grau_serie);
                selectStmt.setInt(j++, codigo);

                try (ResultSet res = selectStmt.executeQuery()) {
                    // If the key matches several rows, only the first id is used. A key repeated
                    // in the file before its batch has run runs the insert batch first, so the
                    // copy finds the row.
                    if (res.next()) {
                        int i = 1; // Reinicializa o índice para updateStmt
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, reg_ou_sti);
                        updateStmt.setInt(i++, qtd_devida);
                        updateStmt.setInt(i++, entradas);
                        updateStmt.setInt(i++, qtd_paga);
                        updateStmt.setInt(i++, faltando);
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        int i = 1; // Reinicializa o índice para insertStmt
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, matricula);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setInt(i++, codigo);
                        insertStmt.setString(i++, reg_ou_sti);
                        insertStmt.setInt(i++, qtd_devida);
                        insertStmt.setInt(i++, entradas);
                        insertStmt.setInt(i++, qtd_paga);
                        insertStmt.setInt(i++, faltando);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }
                    // count covers updates and inserts together, so one flush holds any mix of the
                    // two adding up to 118.
                    count++;

                    // Updates run before inserts in each flush. A failed flush is logged, its rows
                    // not written are taken off atualizados and novos, and the loop goes on.
                    if (count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            manterArquivo = true;
                        }
                        pendentes.clear();
                        count = 0; // Reinicializa o contador após cada lote
                        pendentesAtualizados = 0;
                        logger.info("MatDoAln(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                }
            }

            // Sends what is left after the last full batch. For example, 300 lines leave 64 after
            // two flushes of 118.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("MatDoAln(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    manterArquivo = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarMatDoAln: ", ex);
            manterArquivo = true;
        } finally {
            // Runs on success and on failure, but after an SQL or read error the file is kept, so
            // the input can be processed again.
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarMatDoAln");
        }
    }

    /**
     * Deletes from matdoaln each row whose key matches a line in FILENAME, then deletes the file.
     * Only the first six fields are read, and recnum must still parse. An IOException while
     * opening or reading is logged and keeps the file.
     */
    public void deletarMatDoAln(final String FILENAME) throws IOException {

        int excluido = 0;
        int count = 0;
        int batchsize = 118;

        String[] campos = null;

        String sSelect = "SELECT id FROM matdoaln WHERE matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND codigo=?";
        String sDelete = "DELETE FROM matdoaln WHERE id=?";
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(sSelect);
                PreparedStatement deleteStmt = connection.prepareStatement(sDelete);) {
            manterArquivo = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    recnum = Integer.parseInt(campos[i++]);
                    matricula = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    codigo = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pular para a próxima linha em caso de erro
                }

                int j = 1;
                // Busca o registro pela chave composta
                selectStmt.setInt(j++, matricula);
                selectStmt.setInt(j++, codigo_escola);
                selectStmt.setInt(j++, ano);
                selectStmt.setInt(j++, grau_serie);
                selectStmt.setInt(j++, codigo);

                try (ResultSet res = selectStmt.executeQuery()) {
                    // A line with no matching row queues nothing but still counts toward the
                    // batch, so a flush may send fewer than 118 deletes.
                    while (res.next()) {
                        int i = 1; // Reinicializa o índice para deleteStmt
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        // Counts queued deletes, including any in a flush that later fails.
                        excluido++;
                    }
                    count++;

                    if (count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        count = 0; // Reinicializa o contador após cada lote
                        logger.info("MatDoAln(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                }
            }

            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("MatDoAln(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteMatDoAln: ", ex);
            manterArquivo = true;
        } finally {
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteMatDoAln");
        }
    }

}
