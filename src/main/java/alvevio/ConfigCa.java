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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A classe ConfigCa interage com um banco de dados.
 * 1. Processa e persiste dados de um arquivo TXT delimitado por "},{".
 * 2. Cada linha do TXT representa um registro que deve ser validado e armazenado.
 * 3. A classe atualiza registros existentes ou insere novos, conforme necessário.
 * 4. Realiza exclusões no banco de dados com base em registros específicos de ConfigCa.
 * 5. Para operações de exclusão, os registros correspondentes são removidos.
 * 6. O nome do arquivo de entrada é especificado como um parâmetro para os métodos.
 */
public class ConfigCa {

    private static final Logger logger = LoggerFactory.getLogger(ConfigCa.class);

    private int recnum;
    private int codigo;
    private int codigo_escola;
    private int serie_inicial;
    private int serie_final;
    private int codigo_titular;
    private int regra;
    private String descricao;
    private String email;
    private String token;
    private String appid;
    private String appkey;
    private String cred_14dd_vista;
    private String cred_14dd_parc;
    private String cred_30dd_vista;
    private String cred_30dd_parc;
    private String opcao_credito;

   // Constructor
    public ConfigCa() {
    }

    /**
     * Imports every line of FILENAME into configca, matching on codigo: an existing row is updated
     * by its id, a new codigo is inserted. Each line needs at least 17 fields separated by "},{";
     * extra fields are ignored. Failures to open the file or reach the database are logged, not
     * thrown, and deleting the file is attempted unless the setup, a lookup or a batch execution
     * failed.
     */
    public void salvarConfigCa(String FILENAME) throws IOException {
        logger.info("Iniciando salvarConfigCa");
        //inicialização de variaveis
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        Set<Integer> pendentes = new HashSet<>();

        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); // Define encoding para processar o arquivo TXT
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM configca WHERE codigo=?");
            PreparedStatement updateStmt = connection.prepareStatement("UPDATE configca SET recnum=?, codigo=?, codigo_escola=?, serie_inicial=?, serie_final=?, codigo_titular=?, regra=?, descricao=?, email=?, token=?, appid=?, appkey=?, cred_14dd_vista=?, cred_14dd_parc=?, cred_30dd_vista=?, cred_30dd_parc=?, opcao_credito=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO configca (recnum, codigo, codigo_escola, serie_inicial, serie_final, codigo_titular, regra, descricao, email, token, appid, appkey, cred_14dd_vista, cred_14dd_parc, cred_30dd_vista, cred_30dd_parc, opcao_credito) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)")) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // The -1 limit keeps trailing empty fields: "1},{2},{" gives ["1", "2", ""],
                    // not ["1", "2"], so a line whose last field (opcao_credito) is empty still
                    // has index 16 instead of being skipped.
                    campos = linha.split(Pattern.quote("},{"),-1);  // Captura campos vazios
                    // Parsed values live in instance fields, so one ConfigCa must not run two
                    // imports at the same time. Integer.parseInt does not trim, so a number with
                    // surrounding spaces makes the whole line fail.
                    this.recnum = Integer.parseInt(campos[0]);
                    this.codigo = Integer.parseInt(campos[1]);
                    this.codigo_escola = Integer.parseInt(campos[2]);
                    this.serie_inicial = Integer.parseInt(campos[3]);
                    this.serie_final = Integer.parseInt(campos[4]);
                    this.codigo_titular = Integer.parseInt(campos[5]);
                    this.regra = Integer.parseInt(campos[6]);
                    this.descricao = campos[7];
                    this.email = campos[8];
                    this.token = campos[9];
                    this.appid = campos[10];
                    this.appkey = campos[11];
                    this.cred_14dd_vista = campos[12];
                    this.cred_14dd_parc = campos[13];
                    this.cred_30dd_vista = campos[14];
                    this.cred_30dd_parc = campos[15];
                    this.opcao_credito = campos[16];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;  // Pula para a próxima linha
                }

                selectStmt.setInt(1, this.codigo);
                try {
                    // The lookup runs at once while inserts wait in the batch, so a codigo that
                    // appears twice before a flush makes the pending batches run first.
                    if (pendentes.contains(this.codigo)) {
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    // Only the first matching row is used; if several rows share this codigo, the
                    // others are left unchanged.
                    if (res.next()) {
                        updateStmt.setInt(1, this.recnum);
                        updateStmt.setInt(2, this.codigo);
                        updateStmt.setInt(3, this.codigo_escola);
                        updateStmt.setInt(4, this.serie_inicial);
                        updateStmt.setInt(5, this.serie_final);
                        updateStmt.setInt(6, this.codigo_titular);
                        updateStmt.setInt(7, this.regra);
                        updateStmt.setString(8, this.descricao);
                        updateStmt.setString(9, this.email);
                        updateStmt.setString(10, this.token);
                        updateStmt.setString(11, this.appid);
                        updateStmt.setString(12, this.appkey);
                        updateStmt.setString(13, this.cred_14dd_vista);
                        updateStmt.setString(14, this.cred_14dd_parc);
                        updateStmt.setString(15, this.cred_30dd_vista);
                        updateStmt.setString(16, this.cred_30dd_parc);
                        updateStmt.setString(17, this.opcao_credito);
                        updateStmt.setInt(18, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, this.recnum);
                        insertStmt.setInt(2, this.codigo);
                        insertStmt.setInt(3, this.codigo_escola);
                        insertStmt.setInt(4, this.serie_inicial);
                        insertStmt.setInt(5, this.serie_final);
                        insertStmt.setInt(6, this.codigo_titular);
                        insertStmt.setInt(7, this.regra);
                        insertStmt.setString(8, this.descricao);
                        insertStmt.setString(9, this.email);
                        insertStmt.setString(10, this.token);
                        insertStmt.setString(11, this.appid);
                        insertStmt.setString(12, this.appkey);
                        insertStmt.setString(13, this.cred_14dd_vista);
                        insertStmt.setString(14, this.cred_14dd_parc);
                        insertStmt.setString(15, this.cred_30dd_vista);
                        insertStmt.setString(16, this.cred_30dd_parc);
                        insertStmt.setString(17, this.opcao_credito);
                        insertStmt.addBatch();
                        pendentes.add(this.codigo);
                        novos++;
                    }

                    // count covers updates and inserts together, so 100 updates plus 18 inserts
                    // reach 118 and flush both. Updates always execute before inserts, so the
                    // file's order across the two kinds is not kept.
                    if (++count == batchsize) {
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
                        count = 0;  // Reset counter after executing batch
                        pendentes.clear();
                        logger.info("ConfigCa(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close(); // Certifique-se de fechar o ResultSet se necessário
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
            // Executar qualquer batch restante
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("ConfigCa(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarConfigCa: ", ex);
            falhou = true;
        } finally {
            // The ResultSet was already closed per line; JDBC treats a second close as a no-op.
            if (res != null) {
                try {
                    res.close(); // Fechar o ResultSet se necessário
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The input file is removed even after line errors, so skipped lines remain only in the
            // log; it is kept when the setup, a lookup or a batch execution failed.
            File fileTxt = new File(FILENAME);           // Tente deletar o arquivo original
            if (falhou) {
                logger.error("{} mantido: falha ao gravar lote(s)", fileTxt.getName());
            } else if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarConfigCa");
        }
    }

    /**
     * Deletes every configca row whose codigo equals the first field of each line. A line with an
     * empty or non-numeric first field is logged and skipped. A file that cannot be opened ends the
     * method with an IOException before any deletion.
     */
    public void deletarConfigCa(String FILENAME) throws IOException {
        //inicialização de variaveis
        int atualizados = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // Processo para excluir do banco de dados
                try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                    Statement stm = connection.createStatement();  // Criar uma nova declaração
                    String linha;
                    while ((linha = reader.readLine()) != null) {
                        try {
                            campos = linha.split(Pattern.quote("},{"),-1);// Dividir a linha usando Pattern.quote para evitar problemas com expressões regulares
                            this.codigo = Integer.parseInt(campos[0]);
                        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                            logger.error("Erro ao processar linha: {} - {}", linha, exception);
                            continue;  // Pula para a próxima linha
                        }

                        String cmd = "SELECT codigo from configca WHERE  codigo = " + this.codigo;
                        // Executar a consulta SQL para verificar se o código indicado existe
                        ResultSet res = stm.executeQuery(cmd);
                        if (res.next()) {
                            // Se o código existir, executar o comando DELETE
                            String queryDelete = "DELETE from configca WHERE  codigo = " + this.codigo;
                            try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                                pstmt.execute();
                                // atualizados counts codigos deleted, not rows; one DELETE removes
                                // every row with that codigo.
                                atualizados++;
                                logger.info(" Código:" + this.codigo  + " excluída");
                                pstmt.close();
                            } catch (SQLException e) {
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

        File fileTxt = new File(FILENAME);           // Tente deletar o arquivo original
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
