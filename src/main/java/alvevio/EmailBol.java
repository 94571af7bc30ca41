/*
 * Brings the emailbol table in line with text files of email records, or deletes records listed in
 * a file. salvarEmailBol parses each "},{"-separated line and looks the record up by codigo_banco,
 * definicao, remessa, matricula and nosso_numero. It skips the line when the stored row already
 * matches; otherwise it queues an update by id or an insert, and queued rows are sent in batches.
 * deletarEmailBol deletes rows by codigo_banco, definicao, remessa and matricula. Both methods
 * keep the input file when opening it, the connection or a statement fails, or when any database
 * step fails.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/***
 * Classe dedicada as operações relacionadas ao envio de boletos por meio eletrônico
 */
public class EmailBol {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(EmailBol.class);

    /**
     * The number of queued rows, updates and inserts together, that triggers a flush of both
     * batches.
     */
    private static final int BATCH_SIZE = 118; // Tamanho do lote

    /*** Método para salvar registros de EmailBol
     * @param FILENAME Nome do arquivo de processamento
     * @throws IOException
     */
    public void salvarEmailBol(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEmailBol");
        int atualizados = 0;
        int novos = 0;
        // count holds the rows queued since the last flush; pendentes holds the key of each queued
        // insert.
        int count = 0;

        String linha;
        String[] campos = null;
        ResultSet res = null;
        Set<String> pendentes = new HashSet<>();
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM emailbol WHERE codigo_banco=? AND definicao=? AND remessa=? AND matricula=? AND nosso_numero=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE emailbol SET recnum=?, anexo=?, enviado=?, situacao=?, vencimento=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO emailbol (recnum, codigo_banco, definicao, remessa, matricula, nosso_numero, anexo, enviado, situacao, vencimento) VALUES (?,?,?,?,?,?,?,?,?,?)")) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                int recnum;
                int codigo_banco;
                int definicao;
                String remessa;
                int matricula;
                String nosso_numero;
                int anexo;
                int enviado;
                String situacao;
                String vencimento;

                // A line needs at least ten fields. A missing field or a non-numeric number field
                // skips the line without setting falhou.
                try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_banco = Integer.parseInt(campos[1]);
                    definicao = Integer.parseInt(campos[2]);
                    remessa = campos[3];
                    matricula = Integer.parseInt(campos[4]);
                    nosso_numero = campos[5];
                    anexo = Integer.parseInt(campos[6]);
                    enviado = Integer.parseInt(campos[7]);
                    situacao = campos[8];
                    vencimento = campos[9];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, codigo_banco);
                selectStmt.setInt(2, definicao);
                selectStmt.setString(3, remessa);
                selectStmt.setInt(4, matricula);
                selectStmt.setString(5, nosso_numero);
                // This key text detects repeats among the queued inserts. For example,
                // codigo_banco 1, definicao 2, remessa "A", matricula 3 and nosso_numero "9" give
                // "1|2|A|3|9".
                String chave = codigo_banco + "|" + definicao + "|" + remessa + "|" + matricula + "|" + nosso_numero;

                try {
                    // Queued inserts are not seen by the lookup, so a key already queued for
                    // insert flushes both batches first. pendentes holds one key per queued
                    // insert, so count - pendentes.size() updates are queued; the rows of a
                    // failed batch are taken off the counters.
                    if (pendentes.contains(chave)) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            atualizados -= JdbcUtil.naoGravadas(e, count - pendentes.size());
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            novos -= JdbcUtil.naoGravadas(e, pendentes.size());
                            falhou = true;
                        }
                        count = 0;
                        pendentes.clear();
                    }
                    // The lookup sees only rows already sent to the database, which is why the
                    // pending check above runs first.
                    res = selectStmt.executeQuery();

                    // Only the first matching row is compared and updated.
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        // Rebuilds the stored row from column 2 onward as "value},{" for each
                        // column, so columns "7" and "1" give "7},{1},{". This matches the line
                        // only when the table columns follow the file field order, whether or
                        // not the line also ends with "},{".
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue; // Sem alterações, não faz nada
                        }

                        // Only recnum, anexo, enviado, situacao and vencimento change; the key
                        // columns stay as stored.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, anexo);
                        updateStmt.setInt(3, enviado);
                        updateStmt.setString(4, situacao);

                        // A vencimento of ten spaces, the text null or an empty string is stored
                        // as NULL.
                        if (!vencimento.equals("          ") && !vencimento.equals("null") && !vencimento.isEmpty()) {
                            updateStmt.setString(5, vencimento);
                        } else {
                            updateStmt.setNull(5, java.sql.Types.DATE);
                        }

                        updateStmt.setInt(6, res.getInt(1)); // Assume que id é a primeira coluna
                        updateStmt.addBatch();
                        // Counted when queued; if its batch fails later, the unwritten rows are
                        // subtracted.
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_banco);
                        insertStmt.setInt(3, definicao);
                        insertStmt.setString(4, remessa);
                        insertStmt.setInt(5, matricula);
                        insertStmt.setString(6, nosso_numero);
                        insertStmt.setInt(7, anexo);
                        insertStmt.setInt(8, enviado);
                        insertStmt.setString(9, situacao);

                        if (!vencimento.equals("          ") && !vencimento.equals("null") && !vencimento.isEmpty()) {
                            insertStmt.setString(10, vencimento);
                        } else {
                            insertStmt.setNull(10, java.sql.Types.DATE);
                        }

                        insertStmt.addBatch();
                        // Recording the key makes a later line with the same key flush the batches
                        // before its lookup. That lookup then finds this row and updates it
                        // instead of inserting a duplicate.
                        pendentes.add(chave);
                        novos++;
                    }

                    // Executar o lote quando atingir o tamanho especificado
                    if (++count == BATCH_SIZE) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            atualizados -= JdbcUtil.naoGravadas(e, count - pendentes.size());
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            novos -= JdbcUtil.naoGravadas(e, pendentes.size());
                            falhou = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("EmailBol(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
            }

            // Executar o lote final se houver registros restantes
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    atualizados -= JdbcUtil.naoGravadas(e, count - pendentes.size());
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    novos -= JdbcUtil.naoGravadas(e, pendentes.size());
                    falhou = true;
                }
                logger.info("EmailBol(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (SQLException | IOException ex) {
            // Open, read and connection errors end up here. They are logged and not passed to the
            // caller, and falhou keeps the file.
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Deletar o arquivo do servidor
            File fileTxt = new File(FILENAME);
            // The file is removed only when nothing failed; malformed lines alone do not keep it.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            // Limpar variáveis locais
            linha = null;
            campos = null;

            // Totals are logged even after an error, already reduced by any failed batches.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEmailBol");
        }
    }

    /*** Método para deletar registros de EmailBol
     * @param FILENAME Nome do arquivo de processamento
     * @throws IOException Exceção gerada durante a operação
     */
    public void deletarEmailBol(String FILENAME) throws IOException {
        int atualizados = 0;
        String linha;
        String[] campos = null;
        String queryDelete;
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT definicao from emailbol WHERE  codigo_banco = ? AND definicao = ? AND remessa = ? AND matricula = ?")) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                // Four fields are parsed. A malformed line is logged and skipped.
                campos = linha.split(Pattern.quote("},{"), -1);
                int codigo_banco, definicao, matricula;
                String remessa;
                try {
                    codigo_banco = (Integer.parseInt(campos[0]));
                    definicao = (Integer.parseInt(campos[1]));
                    remessa = campos[2];
                    matricula = (Integer.parseInt(campos[3]));
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, codigo_banco);
                selectStmt.setInt(2, definicao);
                selectStmt.setString(3, remessa);
                selectStmt.setInt(4, matricula);
                // A key that is not found is skipped without counting or error. An SQLException
                // from this select ends the loop at the outer catch and keeps the file.
                ResultSet res = selectStmt.executeQuery();

                if (res.next()) {
                    // nosso_numero is not part of this key, so one line removes every row with
                    // these four values, such as all nosso_numero of one matricula in one remessa,
                    // while atualizados grows by one per line.
                    queryDelete = "DELETE from emailbol WHERE  codigo_banco = ? AND definicao = ? AND remessa = ? AND matricula = ?";

                    try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                        pstmt.setInt(1, codigo_banco);
                        pstmt.setInt(2, definicao);
                        pstmt.setString(3, remessa);
                        pstmt.setInt(4, matricula);

                        pstmt.execute();
                        atualizados++;
                        logger.info(" EmailBols(s):" + definicao + " excluído(s)");
                        pstmt.close();
                    } catch (SQLException e) {
                        // A failed delete marks falhou so the file is kept, and the remaining
                        // lines are still processed.
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }
            }
            connection.close();

        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            //Deletar o Arquivo do Servidor
            File fileTxt = new File(FILENAME);
            // The file is deleted in finally, only after a run without any failure.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
        }
    }
}
