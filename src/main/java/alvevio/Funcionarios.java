/*
 * Loads employee records from a text file into the funcionarios table, updating rows whose
 * matricula already exists and inserting the rest. salvarFuncionario reads each ISO-8859-1 line
 * and splits it on "},{" into 43 fields held in the instance fields. It then looks up the
 * matricula and queues an update or an insert in JDBC batches, which run every 118 looked-up lines
 * and at end of file. When a batch fails, the updated and new counts are reduced by what
 * JdbcUtil.naoGravadas returns, and the input file is deleted only when no SQL or I/O failure was
 * recorded. The fields are per-line scratch shared by the loop, so one instance should run one
 * call at a time.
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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

public class Funcionarios implements AutoCloseable {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Funcionarios.class);
    /**
     * Each field below holds the current line's value for the column of the same name and is
     * overwritten on every line; matricula is also the lookup and WHERE key.
     */
    private int matricula;
    private String tipo;
    private String nome;
    private String senha;
    private String CPF;
    private String Telefone;
    private String Celular;
    private String E_Mail;
    private String Rsp_Nome;
    private String Rsp_Endereco;
    private String Rsp_Bairro;
    private String Rsp_CEP;
    private String Rsp_Cidade;
    private String Rsp_Uf;
    private String Rsp_Telefone;
    private String Rsp_Celular;
    private String Rsp_CPF;
    private String Rsp_E_Mail;
    private String Rsp_Cargo;
    private String Pai_Nome;
    private String Pai_Endereco;
    private String Pai_Bairro;
    private String Pai_CEP;
    private String Pai_Cidade;
    private String Pai_Uf;
    private String Pai_Telefone;
    private String Pai_Celular;
    private String Pai_CPF;
    private String Pai_E_Mail;
    private String Mae_Nome;
    private String Mae_Endereco;
    private String Mae_Bairro;
    private String Mae_CEP;
    private String Mae_Cidade;
    private String Mae_Uf;
    private String Mae_Telefone;
    private String Mae_Celular;
    private String Mae_CPF;
    private String Mae_E_Mail;
    private String Data_Atualizacao;
    private String Nascimento;
    private String Nome_de_Guerra;
    private String Sexo;

    /**
     * The reader, the connection and the three statements open together, so a failure opening any
     * of them skips the loop, is logged by the outer catch and leaves the file in place.
     */
    public void salvarFuncionario(String FILENAME) throws IOException {
        logger.info("Iniciando salvarFuncionario");
        // count counts lookups since the last flush, loteAtualizados counts updates queued in the
        // current batch and pendentes holds the matriculas queued for insert; a failed batch is
        // charged against atualizados or novos using these per-batch sizes.
        int atualizados = 0, novos = 0, count = 0, batchsize=118, loteAtualizados = 0;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        Set<Integer> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT matricula from funcionarios WHERE  matricula=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE funcionarios SET matricula=?, tipo=?, nome=?, senha=?, CPF=?, Telefone=?, Celular=?, E_Mail=?, Rsp_Nome=?, Rsp_Endereco=?, Rsp_Bairro=?, Rsp_CEP=?, Rsp_Cidade=?, Rsp_Uf=?, Rsp_Telefone=?, Rsp_Celular=?, Rsp_CPF=?, Rsp_E_Mail=?, Rsp_Cargo=?, Pai_Nome=?, Pai_Endereco=?, Pai_Bairro=?, Pai_CEP=?, Pai_Cidade=?, Pai_Uf=?, Pai_Telefone=?, Pai_Celular=?, Pai_CPF=?, Pai_E_Mail=?, Mae_Nome=?, Mae_Endereco=?, Mae_Bairro=?, Mae_CEP=?, Mae_Cidade=?, Mae_Uf=?, Mae_Telefone=?, Mae_Celular=?, Mae_CPF=?, Mae_E_Mail=?, Data_Atualizacao=?, Nascimento=?, Nome_de_Guerra=?, Sexo=? WHERE matricula=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO funcionarios (matricula, tipo , nome, senha, CPF, Telefone, Celular, E_Mail, Rsp_Nome, Rsp_Endereco, Rsp_Bairro, Rsp_CEP, Rsp_Cidade, Rsp_Uf, Rsp_Telefone, Rsp_Celular, Rsp_CPF, Rsp_E_Mail,Rsp_Cargo, Pai_Nome, Pai_Endereco, Pai_Bairro, Pai_CEP, Pai_Cidade, Pai_Uf, Pai_Telefone, Pai_Celular, Pai_CPF, Pai_E_Mail, Mae_Nome, Mae_Endereco, Mae_Bairro, Mae_CEP, Mae_Cidade, Mae_Uf, Mae_Telefone, Mae_Celular, Mae_CPF, Mae_E_Mail, Data_Atualizacao, Nascimento, Nome_de_Guerra, Sexo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");) {
            // From here on only a recorded SQL or I/O failure keeps the file; skipped malformed
            // lines do not set falhou.
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Limit -1 keeps trailing empty fields, so a line ending in an empty Sexo
                    // still yields 43 entries. A line with fewer fields, such as "a},{b" with 2,
                    // throws ArrayIndexOutOfBoundsException and is skipped, while fields past
                    // index 42 are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // A non-numeric matricula throws NumberFormatException and skips the line
                    // before any statement is touched.
                    matricula = Integer.parseInt(campos[0]);
                    tipo = campos[1];
                    nome = campos[2];
                    senha = campos[3];
                    CPF = campos[4];
                    Telefone = campos[5];
                    Celular = campos[6];
                    E_Mail = campos[7];
                    Rsp_Nome = campos[8];
                    Rsp_Endereco = campos[9];
                    Rsp_Bairro = campos[10];
                    Rsp_CEP = campos[11];
                    Rsp_Cidade = campos[12];
                    Rsp_Uf = campos[13];
                    Rsp_Telefone = campos[14];
                    Rsp_Celular = campos[15];
                    Rsp_CPF = campos[16];
                    Rsp_E_Mail = campos[17];
                    Rsp_Cargo = campos[18];
                    Pai_Nome = campos[19];
                    Pai_Endereco = campos[20];
                    Pai_Bairro = campos[21];
                    Pai_CEP = campos[22];
                    Pai_Cidade = campos[23];
                    Pai_Uf = campos[24];
                    Pai_Telefone = campos[25];
                    Pai_Celular = campos[26];
                    Pai_CPF = campos[27];
                    Pai_E_Mail = campos[28];
                    Mae_Nome = campos[29];
                    Mae_Endereco = campos[30];
                    Mae_Bairro = campos[31];
                    Mae_CEP = campos[32];
                    Mae_Cidade = campos[33];
                    Mae_Uf = campos[34];
                    Mae_Telefone = campos[35];
                    Mae_Celular = campos[36];
                    Mae_CPF = campos[37];
                    Mae_E_Mail = campos[38];
                    Data_Atualizacao = campos[39];
                    Nascimento = campos[40];
                    Nome_de_Guerra = campos[41];
                    Sexo = campos[42];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Registra so o primeiro campo para nao expor a senha da linha no log
                    logger.error("Erro ao processar linha: {} - {}", campos[0], exception);
                    // A skipped line does not advance count and does not mark the run as failed.
                    continue;
                }

                // Substituir aspas simples nos nomes
                nome = nome.replaceAll("'", "’");
                
                // Selecionar o registro existente
                selectStmt.setInt(1, matricula);
                // An SQLException from the lookup or from binding and queuing below marks the run
                // as failed and keeps the file, but the loop goes on with the next line.
                try {
                    // Queued inserts are not seen by the lookup, so a matricula already queued for
                    // insert flushes the pending inserts first.
                    if (pendentes.contains(matricula)) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // pendentes.size() is the number of inserts in the failed batch, and
                            // novos loses what naoGravadas returns for it.
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();
                    // A returned row means update, otherwise insert; the update's WHERE key is
                    // read back from column 1 of the lookup.
                    if (res.next()) {
                        // Dados já existem, atualizar registro existente usando PreparedStatement
                        updateStmt.setInt(1, matricula);
                        updateStmt.setString(2, tipo);
                        updateStmt.setString(3, nome);
                        updateStmt.setString(4, senha);
                        updateStmt.setString(5, CPF);
                        updateStmt.setString(6, Telefone);
                        updateStmt.setString(7, Celular);
                        updateStmt.setString(8, E_Mail);
                        updateStmt.setString(9, Rsp_Nome);
                        updateStmt.setString(10, Rsp_Endereco);
                        updateStmt.setString(11, Rsp_Bairro);
                        updateStmt.setString(12, Rsp_CEP);
                        updateStmt.setString(13, Rsp_Cidade);
                        updateStmt.setString(14, Rsp_Uf);
                        updateStmt.setString(15, Rsp_Telefone);
                        updateStmt.setString(16, Rsp_Celular);
                        updateStmt.setString(17, Rsp_CPF);
                        updateStmt.setString(18, Rsp_E_Mail);
                        updateStmt.setString(19, Rsp_Cargo);
                        updateStmt.setString(20, Pai_Nome);
                        updateStmt.setString(21, Pai_Endereco);
                        updateStmt.setString(22, Pai_Bairro);
                        updateStmt.setString(23, Pai_CEP);
                        updateStmt.setString(24, Pai_Cidade);
                        updateStmt.setString(25, Pai_Uf);
                        updateStmt.setString(26, Pai_Telefone);
                        updateStmt.setString(27, Pai_Celular);
                        updateStmt.setString(28, Pai_CPF);
                        updateStmt.setString(29, Pai_E_Mail);
                        updateStmt.setString(30, Mae_Nome);
                        updateStmt.setString(31, Mae_Endereco);
                        updateStmt.setString(32, Mae_Bairro);
                        updateStmt.setString(33, Mae_CEP);
                        updateStmt.setString(34, Mae_Cidade);
                        updateStmt.setString(35, Mae_Uf);
                        updateStmt.setString(36, Mae_Telefone);
                        updateStmt.setString(37, Mae_Celular);
                        updateStmt.setString(38, Mae_CPF);
                        updateStmt.setString(39, Mae_E_Mail);
                        
                        // Exactly ten blanks, the literal text null or an empty field become SQL
                        // NULL of type DATE; any other text is sent as a string and left to the
                        // driver or database to convert, so a field of nine spaces is sent as
                        // text.
                        if(!Data_Atualizacao.equals("          ") && !Data_Atualizacao.equals("null") && !Data_Atualizacao.isEmpty()) {
                            updateStmt.setString(40, Data_Atualizacao);
                        }else {
                            updateStmt.setNull(40, java.sql.Types.DATE);
                        }
                        if(!Nascimento.equals("          ") && !Nascimento.equals("null") && !Nascimento.isEmpty()) {
                            updateStmt.setString(41, Nascimento);
                        }else {
                            updateStmt.setNull(41, java.sql.Types.DATE);
                        }
                        updateStmt.setString(42, Nome_de_Guerra);
                        updateStmt.setString(43, Sexo);
                        // Parameter 44 is the WHERE key and equals matricula, so parameter 1
                        // rewrites the key with its own value.
                        updateStmt.setInt(44, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        // loteAtualizados is the size used to correct atualizados if this batch
                        // fails and is reset with each flush.
                        loteAtualizados++;
                    } else {
                        // Dados não existem, inserir novo registro usando PreparedStatement
                        insertStmt.setInt(1, matricula);
                        insertStmt.setString(2, tipo);
                        insertStmt.setString(3, nome);
                        insertStmt.setString(4, senha);
                        insertStmt.setString(5, CPF);
                        insertStmt.setString(6, Telefone);
                        insertStmt.setString(7, Celular);
                        insertStmt.setString(8, E_Mail);
                        insertStmt.setString(9, Rsp_Nome);
                        insertStmt.setString(10, Rsp_Endereco);
                        insertStmt.setString(11, Rsp_Bairro);
                        insertStmt.setString(12, Rsp_CEP);
                        insertStmt.setString(13, Rsp_Cidade);
                        insertStmt.setString(14, Rsp_Uf);
                        insertStmt.setString(15, Rsp_Telefone);
                        insertStmt.setString(16, Rsp_Celular);
                        insertStmt.setString(17, Rsp_CPF);
                        insertStmt.setString(18, Rsp_E_Mail);
                        insertStmt.setString(19, Rsp_Cargo);
                        insertStmt.setString(20, Pai_Nome);
                        insertStmt.setString(21, Pai_Endereco);
                        insertStmt.setString(22, Pai_Bairro);
                        insertStmt.setString(23, Pai_CEP);
                        insertStmt.setString(24, Pai_Cidade);
                        insertStmt.setString(25, Pai_Uf);
                        insertStmt.setString(26, Pai_Telefone);
                        insertStmt.setString(27, Pai_Celular);
                        insertStmt.setString(28, Pai_CPF);
                        insertStmt.setString(29, Pai_E_Mail);
                        insertStmt.setString(30, Mae_Nome);
                        insertStmt.setString(31, Mae_Endereco);
                        insertStmt.setString(32, Mae_Bairro);
                        insertStmt.setString(33, Mae_CEP);
                        insertStmt.setString(34, Mae_Cidade);
                        insertStmt.setString(35, Mae_Uf);
                        insertStmt.setString(36, Mae_Telefone);
                        insertStmt.setString(37, Mae_Celular);
                        insertStmt.setString(38, Mae_CPF);
                        insertStmt.setString(39, Mae_E_Mail);
                        // The insert applies the same empty-date rule as the update, so both paths
                        // store NULL for the same inputs.
                        if(!Data_Atualizacao.equals("          ") && !Data_Atualizacao.equals("null") && !Data_Atualizacao.isEmpty()) {
                            insertStmt.setString(40, Data_Atualizacao);
                        }else {
                            insertStmt.setNull(40, java.sql.Types.DATE);
                        }
                        if(!Nascimento.equals("          ") && !Nascimento.equals("null") && !Nascimento.isEmpty()) {
                            insertStmt.setString(41, Nascimento);
                        }else {
                            insertStmt.setNull(41, java.sql.Types.DATE);
                        }
                        insertStmt.setString(42, Nome_de_Guerra);
                        insertStmt.setString(43, Sexo);
                        insertStmt.addBatch();
                        // Recording the matricula lets a later line with the same key in this
                        // batch flush the insert before its lookup, so that line becomes an update
                        // rather than a second insert.
                        pendentes.add(matricula);
                        novos++;
                    }
                    // Executar o lote a cada 118 registros
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            falhou = true;
                        }
                        // All per-batch trackers reset together even after a failure, so the next
                        // batch keeps its own accounting.
                        count = 0;
                        loteAtualizados = 0;
                        pendentes.clear();
                        logger.info("Funcionario(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", matricula, sqlEx);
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

            // Executar o lote restante
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, loteAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    // Progress is logged here only when the final insert batch succeeds.
                    logger.info("Funcionario(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarFuncionario: ", ex);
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
            // The file is deleted only while falhou is still false; a failed delete is not logged.
            if(!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            // These totals are net of the rows that failed batches were charged for.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarFuncionario");
        }
    }

    /**
     * Logs only: the instance holds just per-line strings, so try-with-resources callers have
     * nothing to release.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Funcionarios.");
    }
}
