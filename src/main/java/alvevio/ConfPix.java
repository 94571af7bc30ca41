/*
 * Loads "},{"-separated lines from a text file into the confpix table. salvarConfPix parses 28
 * fields per line into the instance fields and looks the row up by codigo alone. It then queues a
 * full update of the first matching id or an insert. Both JDBC batches are flushed every 118
 * counted lines, whenever a codigo queued for insert appears again, and after the last line.
 * deletarConfPix reads only the first field of each line and runs an immediate DELETE for each
 * codigo found in the table. SQL errors are logged rather than thrown, and the input file is
 * deleted only when nothing failed.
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
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class ConfPix {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ConfPix.class);

    /**
     * One field per column of the current line, in file order, overwritten on each line. The
     * numeric ones come from Integer.parseInt and the rest keep their raw text.
     */
    private int recnum;
    private int codigo;
    private int codigo_escola;
    private int serie_inicial;
    private int serie_final;
    private int codigo_titular;
    private int regra;
    private String descricao;
    private String provedor;
    private String token_acesso;
    private String token_validade;
    private String razao_social;
    private String chave;
    private String cidade;
    private String url;
    private String url_webhook;
    private String client_id;
    private String client_secret;
    private String certificado;
    private String certific_chave;
    private String id_cripted;
    private String pct_taxa;
    private int codigo_banco;
    private int numero_agencia;
    private int numero_conta;
    private String convenio;
    private String lancar;
    private int tipo_cobranca;

    /**
     * Upserts by codigo: the row with the same codigo is updated in full, otherwise a new one is
     * inserted. The file is deleted at the end unless a read or database step failed, and checked
     * errors are logged rather than thrown.
     */
    public void salvarConfPix(final String FILENAME) throws IOException {
        logger.info("Iniciando salvarConfPix");
        // These count queued statements, so the totals include lines whose batch later failed.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count reaches this after 118 accepted lines. For example, 250 lines with no repeated
        // codigo flush at 118 and 236, and the last 14 go in the final flush.
        final int batchsize = 118;
        // codigos queued in insertStmt and not yet executed
        final Set<Integer> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM confpix WHERE codigo=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE confpix SET recnum=?, codigo=?, codigo_escola=?, serie_inicial=?, serie_final=?, codigo_titular=?, regra=?, descricao=?, provedor=?, token_acesso=?, token_validade=?, razao_social=?, chave=?, cidade=?, url=?, url_webhook=?, client_id=?, client_secret=?, certificado=?, certific_chave=?, id_cripted=?, pct_taxa=?, codigo_banco=?, numero_agencia=?, numero_conta=?, convenio=?, lancar=?, tipo_cobranca=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO confpix (recnum,codigo,codigo_escola,serie_inicial,serie_final,codigo_titular,regra,descricao,provedor,token_acesso,token_validade,razao_social,chave,cidade,url,url_webhook,client_id,client_secret,certificado,certific_chave,id_cripted,pct_taxa,codigo_banco,numero_agencia,numero_conta,convenio,lancar,tipo_cobranca)" + "values (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?)")) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit of -1 keeps trailing empty fields, so a line needs at least 28
                    // fields and any extra ones are ignored. A 27-field line fails at
                    // tipo_cobranca with the index exception and is skipped.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    int i = 0;
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.codigo = Integer.parseInt(campos[i++]);
                    this.codigo_escola = Integer.parseInt(campos[i++]);
                    this.serie_inicial = Integer.parseInt(campos[i++]);
                    this.serie_final = Integer.parseInt(campos[i++]);
                    this.codigo_titular = Integer.parseInt(campos[i++]);
                    this.regra = Integer.parseInt(campos[i++]);
                    this.descricao = campos[i++];
                    this.provedor = campos[i++];
                    this.token_acesso = campos[i++];
                    this.token_validade = campos[i++];
                    this.razao_social = campos[i++];
                    this.chave = campos[i++];
                    this.cidade = campos[i++];
                    this.url = campos[i++];
                    this.url_webhook = campos[i++];
                    this.client_id = campos[i++];
                    this.client_secret = campos[i++];
                    this.certificado = campos[i++];
                    this.certific_chave = campos[i++];
                    this.id_cripted = campos[i++];
                    this.pct_taxa = campos[i++];
                    // These must be plain integers. A field with leading zeros such as 0012 parses
                    // to 12, so the zeros are not stored.
                    this.codigo_banco = Integer.parseInt(campos[i++]);
                    this.numero_agencia = Integer.parseInt(campos[i++]);
                    this.numero_conta = Integer.parseInt(campos[i++]);
                    this.convenio = campos[i++];
                    this.lancar = campos[i++];
                    this.tipo_cobranca = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // A linha contém tokens e segredos; não é registrada no log
                    logger.error("Erro ao processar linha: {}", exception);
                    continue;
                }

                // Verifica se o registro existe
                selectStmt.setInt(1, this.codigo);

                // codigo was bound before this try, so a bind failure goes to the outer catch and
                // stops the run.
                try {
                    // A codigo still queued for insert is not visible to the SELECT, so the queued
                    // batches run first.
                    if (pendentes.contains(this.codigo)) {
                        // Each batch has its own try, so a failed flush is logged and marks the
                        // file to be kept, while the line still goes on to the lookup.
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
                    res = selectStmt.executeQuery();
                    // Only the first id is taken. The update rewrites every column, codigo
                    // included with its own value, so the row ends up exactly as this line
                    // describes.
                    if (res.next()) {

                        // Registro existe, atualiza usando PreparedStatement
                        int i = 1;
                        updateStmt.setInt(i++, this.recnum);
                        updateStmt.setInt(i++, this.codigo);
                        updateStmt.setInt(i++, this.codigo_escola);
                        updateStmt.setInt(i++, this.serie_inicial);
                        updateStmt.setInt(i++, this.serie_final);
                        updateStmt.setInt(i++, this.codigo_titular);
                        updateStmt.setInt(i++, this.regra);
                        updateStmt.setString(i++, this.descricao);
                        updateStmt.setString(i++, this.provedor);
                        updateStmt.setString(i++, this.token_acesso);
                        // Ten spaces, the text null or an empty field become a NULL typed as DATE,
                        // and any other text is sent with setString. The insert below applies the
                        // same rule.
                        if (this.token_validade.equals("          ") || this.token_validade.equals("null") || this.token_validade.isEmpty()) {
                            updateStmt.setNull(i++, Types.DATE);
                        } else {
                            updateStmt.setString(i++, this.token_validade);
                        }
                        updateStmt.setString(i++, this.razao_social);
                        updateStmt.setString(i++, this.chave);
                        updateStmt.setString(i++, this.cidade);
                        updateStmt.setString(i++, this.url);
                        updateStmt.setString(i++, this.url_webhook);
                        updateStmt.setString(i++, this.client_id);
                        updateStmt.setString(i++, this.client_secret);
                        updateStmt.setString(i++, this.certificado);
                        updateStmt.setString(i++, this.certific_chave);
                        updateStmt.setString(i++, this.id_cripted);
                        updateStmt.setString(i++, this.pct_taxa);
                        updateStmt.setInt(i++, this.codigo_banco);
                        updateStmt.setInt(i++, this.numero_agencia);
                        updateStmt.setInt(i++, this.numero_conta);
                        updateStmt.setString(i++, this.convenio);
                        updateStmt.setString(i++, this.lancar);
                        updateStmt.setInt(i++, this.tipo_cobranca);
                        // After 28 bindings i is 29, the id placeholder, and the id comes from the
                        // lookup row.
                        updateStmt.setInt(i, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;

                    } else {

                        // Registro não existe, cadastra usando PreparedStatement
                        int i = 1;
                        // Twenty-eight placeholders in column order, with i running from 1 to 28.
                        insertStmt.setInt(i++, this.recnum);
                        insertStmt.setInt(i++, this.codigo);
                        insertStmt.setInt(i++, this.codigo_escola);
                        insertStmt.setInt(i++, this.serie_inicial);
                        insertStmt.setInt(i++, this.serie_final);
                        insertStmt.setInt(i++, this.codigo_titular);
                        insertStmt.setInt(i++, this.regra);
                        insertStmt.setString(i++, this.descricao);
                        insertStmt.setString(i++, this.provedor);
                        insertStmt.setString(i++, this.token_acesso);
                        if (this.token_validade.equals("          ") || this.token_validade.equals("null") || this.token_validade.isEmpty()) {
                            insertStmt.setNull(i++, Types.DATE);
                        } else {
                            insertStmt.setString(i++, this.token_validade);
                        }
                        insertStmt.setString(i++, this.razao_social);
                        insertStmt.setString(i++, this.chave);
                        insertStmt.setString(i++, this.cidade);
                        insertStmt.setString(i++, this.url);
                        insertStmt.setString(i++, this.url_webhook);
                        insertStmt.setString(i++, this.client_id);
                        insertStmt.setString(i++, this.client_secret);
                        insertStmt.setString(i++, this.certificado);
                        insertStmt.setString(i++, this.certific_chave);
                        insertStmt.setString(i++, this.id_cripted);
                        insertStmt.setString(i++, this.pct_taxa);
                        insertStmt.setInt(i++, this.codigo_banco);
                        insertStmt.setInt(i++, this.numero_agencia);
                        insertStmt.setInt(i++, this.numero_conta);
                        insertStmt.setString(i++, this.convenio);
                        insertStmt.setString(i++, this.lancar);
                        insertStmt.setInt(i++, this.tipo_cobranca);
                        insertStmt.addBatch();
                        // Recorded so that a later line with this codigo triggers the flush above.
                        pendentes.add(this.codigo);
                        novos++;
                    }

                    // Updates and inserts are counted together. Skipped lines and lines that hit
                    // an SQLException never get here.
                    count++;
                    if (count == batchsize) {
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
                        count = 0;
                        pendentes.clear();
                        logger.info("ConfPix(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // Logs only the codigo, keeping the line text out of the log.
                    logger.error("Erro ao executar SQL para codigo: {} - {}", this.codigo, sqlEx);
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

            // Runs what was queued since the last flush. count is 0 only when nothing was queued.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("ConfPix(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarConfPix: ", ex);
            falhou = true;
        } finally {
            // res has already been closed per line or with its statement, and closing a closed
            // ResultSet is a no-op in JDBC.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // In finally; the file is kept after a read or database failure so its lines can be
            // retried.
            File fileTxt = new File(FILENAME);
            // delete returns false when the file cannot be removed, and that case is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarConfPix");
        }
    }

    /**
     * Deletes by codigo only: the first field of each line is parsed as an int and the other
     * fields are ignored, so a line "7},{x" removes every confpix row with codigo 7. This method
     * does not catch IOException, so a missing or unreadable file reaches the caller.
     */
    public void deletarConfPix(final String FILENAME) throws IOException {
        int atualizados = 0;
        // Starts false and only an SQLException sets it.
        boolean falhou = false;
        String[] campos = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // A plain Statement. Since codigo is a parsed int, the SQL text holds only its
                // decimal form, for example SELECT codigo from confpix WHERE  codigo = 42.
                Statement stm = connection.createStatement();
                String linha;

                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = linha.split(Pattern.quote("},{"), -1);
                        this.codigo = Integer.parseInt(campos[0]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {}", exception);
                        continue;
                    }

                    String cmd = "SELECT codigo from confpix WHERE  codigo = " + this.codigo;
                    // Executing stm again on the next line closes this ResultSet, as JDBC
                    // specifies.
                    ResultSet res = stm.executeQuery(cmd);
                    if (res.next()) {

                        // Removes all rows with this codigo at once rather than by id. atualizados
                        // counts lines whose DELETE ran, not rows removed.
                        String queryDelete = "DELETE from confpix WHERE  codigo = " + this.codigo;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

                            pstmt.execute();
                            atualizados++;
                            logger.info(" Código:" + this.codigo + " excluída");
                            pstmt.close();

                        } catch (SQLException e) {
                            // The loop continues with the next line, but falhou keeps the file.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }

                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            }
        }

        // This is not in a finally, so the file is removed only if no exception escapes the loop
        // above. After an SQLException (a failed DELETE, or the lookup, which ends the loop) the
        // file is kept.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
