/*
 * Loads student records from a text file into the alunosws table and removes records listed in
 * another file. salvarAluno reads one record per line, splits it on the "},{" separator into 59
 * fields and checks whether a row with that enrollment number and year exists. Existing rows are
 * queued as batched UPDATEs and new ones are INSERTed at once. Queued updates are flushed every
 * 118 lines and once more at the end. deletarAlunos reads enrollment number and year pairs and
 * deletes matching rows. Both methods keep per-line values in the instance fields and delete the
 * input file only when no step failed.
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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * AutoCloseable only so it can sit in try-with-resources; close holds no resources and just logs,
 * so the database and file handles are opened and closed inside each method.
 */
public class AlunosWS implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AlunosWS.class);

    /**
     * From here on, the fields are scratch state for the line being processed. Each parsed line
     * overwrites them, and deletarAlunos reuses matricula and ano, so their values are those of
     * the last line read.
     */
    private int escola;
    private int ano;
    private int grau_serie;
    private String turno;
    private int turma;
    private int sequencia;
    private String status;
    private String data_atualizacao;
    private int matricula;
    private String cpf;
    private String nome;
    private String sexo;
    private String senha;
    private String nascimento;
    private String endereco;
    private String bairro;
    private String cep;
    private String cidade;
    private String uf;
    private String telefone;
    private String celular;
    private String aluno_e_mail;
    private String novato_veterano;
    private String data_matricula;
    private String data_saida;
    private int sti;
    private String pai_cpf;
    private String pai_nome;
    private String pai_senha;
    private String pai_endereco;
    private String pai_bairro;
    private String pai_cep;
    private String pai_cidade;
    private String pai_uf;
    private String pai_telefone;
    private String pai_celular;
    private String pai_e_mail;
    private String mae_cpf;
    private String mae_nome;
    private String mae_senha;
    private String mae_endereco;
    private String mae_bairro;
    private String mae_cep;
    private String mae_cidade;
    private String mae_uf;
    private String mae_telefone;
    private String mae_celular;
    private String mae_e_mail;
    private String rsp_cpf;
    private String rsp_nome;
    private String rsp_senha;
    private String rsp_endereco;
    private String rsp_bairro;
    private String rsp_cep;
    private String rsp_cidade;
    private String rsp_uf;
    private String rsp_telefone;
    private String rsp_celular;
    private String rsp_e_mail;

    /**
     * Upserts every well-formed line of FILENAME. A line that fails to parse is logged and
     * skipped. A line whose SQL fails is logged, marks the run as failed and is skipped, and the
     * remaining lines are still processed. Opening or reading errors are logged, not thrown, and
     * in every case the final counts are logged and the file is kept unless the whole run
     * succeeded.
     */
    public void salvarAluno(final String FILENAME) throws IOException {
        logger.info("Iniciando salvarAlunoWS");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int pendentesAtualizados = 0;
        // Flush threshold counted over every line that reaches the SQL stage, inserts included.
        // With 100 updates and 18 inserts, the 118th line triggers one executeBatch of 100
        // updates.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

           // Resources open in the listed order and close in reverse, statements first and the
           // reader last. ISO-8859-1 maps each input byte to exactly one char, so no line fails on
           // decoding.
           try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
               Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT matricula, ano FROM alunosws WHERE matricula=? AND ano=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE alunosws SET escola=?, ano=?, grau_serie=?, turno=?, turma=?, sequencia=?, status=?, data_atualizacao=?, matricula=?, cpf=?, nome=?, sexo=?, senha=?, nascimento=?, endereco=?, bairro=?, cep=?, cidade=?, uf=?, telefone=?, celular=?, aluno_e_mail=?, novato_veterano=?, data_matricula=?, data_saida=?, sti=?, pai_cpf=?, pai_nome=?, pai_senha=?, pai_endereco=?, pai_bairro=?, pai_cep=?, pai_cidade=?, pai_uf=?, pai_telefone=?, pai_celular=?, pai_e_mail=?, mae_cpf=?, mae_nome=?, mae_senha=?, mae_endereco=?, mae_bairro=?, mae_cep=?, mae_cidade=?, mae_uf=?, mae_telefone=?, mae_celular=?, mae_e_mail=?, rsp_cpf=?, rsp_nome=?, rsp_senha=?, rsp_endereco=?, rsp_bairro=?, rsp_cep=?, rsp_cidade=?, rsp_uf=?, rsp_telefone=?, rsp_celular=?, rsp_e_mail=? WHERE matricula=? AND ano=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO alunosws (escola, ano, grau_serie, turno, turma, sequencia, status, data_atualizacao, matricula, cpf, nome, sexo, senha, nascimento, endereco, bairro, cep, cidade, uf, telefone, celular, aluno_e_mail, novato_veterano, data_matricula, data_saida, sti, pai_cpf, pai_nome, pai_senha, pai_endereco, pai_bairro, pai_cep, pai_cidade, pai_uf, pai_telefone, pai_celular, pai_e_mail, mae_cpf, mae_nome, mae_senha, mae_endereco, mae_bairro, mae_cep, mae_cidade, mae_uf, mae_telefone, mae_celular, mae_e_mail, rsp_cpf, rsp_nome, rsp_senha, rsp_endereco, rsp_bairro, rsp_cep, rsp_cidade, rsp_uf, rsp_telefone, rsp_celular, rsp_e_mail) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            // Only reached once the file, the connection and all three statements are open. Any
            // later error sets the flag back to true.
            falhou = false;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Pattern.quote is needed because "{" and "}" are regex metacharacters. The -1
                    // limit keeps trailing empty fields, so a line ending in an empty e-mail still
                    // yields 59 entries; for example "1},{2024" splits into "1" and "2024".
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Fields are parsed in index order. If a later parse fails, the earlier fields
                    // already hold this line's values, but the continue below keeps them from
                    // reaching the database.
                    escola = Integer.parseInt(campos[0]);
                    ano = Integer.parseInt(campos[1]);
                    grau_serie = Integer.parseInt(campos[2]);
                    turno = (campos[3]);
                    turma = Integer.parseInt(campos[4]);
                    sequencia = Integer.parseInt(campos[5]);
                    status = (campos[6]);
                    data_atualizacao = (campos[7]);
                    // matricula and ano together form the key used by the lookup and by the
                    // UPDATE's WHERE clause.
                    matricula = Integer.parseInt(campos[8]);
                    cpf = (campos[9]);
                    nome = (campos[10]);
                    sexo = (campos[11]);
                    senha = (campos[12]);
                    nascimento = (campos[13]);
                    endereco = (campos[14]);
                    bairro = (campos[15]);
                    cep = (campos[16]);
                    cidade = (campos[17]);
                    uf = (campos[18]);
                    telefone = (campos[19]);
                    celular = (campos[20]);
                    aluno_e_mail = (campos[21]);
                    novato_veterano = (campos[22]);
                    data_matricula = (campos[23]);
                    data_saida = (campos[24]);
                    sti = Integer.parseInt(campos[25]);
                    pai_cpf = (campos[26]);
                    pai_nome = (campos[27]);
                    pai_senha = (campos[28]);
                    pai_endereco = (campos[29]);
                    pai_bairro = (campos[30]);
                    pai_cep = (campos[31]);
                    pai_cidade = (campos[32]);
                    pai_uf = (campos[33]);
                    pai_telefone = (campos[34]);
                    pai_celular = (campos[35]);
                    pai_e_mail = (campos[36]);
                    mae_cpf = (campos[37]);
                    mae_nome = (campos[38]);
                    mae_senha = (campos[39]);
                    mae_endereco = (campos[40]);
                    mae_bairro = (campos[41]);
                    mae_cep = (campos[42]);
                    mae_cidade = (campos[43]);
                    mae_uf = (campos[44]);
                    mae_telefone = (campos[45]);
                    mae_celular = (campos[46]);
                    mae_e_mail = (campos[47]);
                    rsp_cpf = (campos[48]);
                    rsp_nome = (campos[49]);
                    rsp_senha = (campos[50]);
                    rsp_endereco = (campos[51]);
                    rsp_bairro = (campos[52]);
                    rsp_cep = (campos[53]);
                    rsp_cidade = (campos[54]);
                    rsp_uf = (campos[55]);
                    rsp_telefone = (campos[56]);
                    rsp_celular = (campos[57]);
                    // Index 58 is the last one read. A line needs at least 59 fields, and any
                    // extra fields are ignored.
                    rsp_e_mail = (campos[58]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // the raw line carries passwords, so it is not logged
                    logger.error("Erro ao processar linha: {}", exception.toString());
                    // A skipped line does not advance count, so it does not bring the next flush
                    // closer.
                    continue;
                }

                // Straight apostrophes in the name become the typographic right quote, so
                // "D'Avila" is stored as "D’Avila". Only nome gets this replacement; the parent
                // and guardian names do not.
                nome = nome.replaceAll("'","’");
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, ano);

                try {
                    // The select statement is reused for every line. Each execution returns a new
                    // ResultSet, and the finally block below closes it.
                    res = selectStmt.executeQuery();

                    // A row was found, so this line becomes a queued UPDATE. Without a row it is
                    // INSERTed.
                    if (res.next()) {
                        updateStmt.setInt(1, escola);
                        updateStmt.setInt(2, ano);
                        updateStmt.setInt(3, grau_serie);
                        updateStmt.setString(4, turno);
                        updateStmt.setInt(5, turma);
                        updateStmt.setInt(6, sequencia);
                        updateStmt.setString(7, status);
                        updateStmt.setString(8, data_atualizacao);
                        updateStmt.setInt(9, matricula);
                        updateStmt.setString(10, cpf);
                        updateStmt.setString(11, nome);
                        updateStmt.setString(12, sexo);
                        updateStmt.setString(13, senha);
                        // A date of exactly ten spaces or an empty string is stored as SQL NULL of
                        // type DATE. Any other text, including shorter runs of spaces, is sent as
                        // a string for the database to convert.
                        if(nascimento.equals("          ") || nascimento.isEmpty()){updateStmt.setNull(14, Types.DATE);} else { updateStmt.setString(14, nascimento);}
                        updateStmt.setString(15, endereco);
                        updateStmt.setString(16, bairro);
                        updateStmt.setString(17, cep);
                        updateStmt.setString(18, cidade);
                        updateStmt.setString(19, uf);
                        updateStmt.setString(20, telefone);
                        updateStmt.setString(21, celular);
                        updateStmt.setString(22, aluno_e_mail);
                        updateStmt.setString(23, novato_veterano);
                        if(data_matricula.equals("          ") || data_matricula.isEmpty()){updateStmt.setNull(24, Types.DATE);} else { updateStmt.setString(24, data_matricula);}
                        if(data_saida.equals("          ") || data_saida.isEmpty()){updateStmt.setNull(25, Types.DATE);} else { updateStmt.setString(25, data_saida);}
                        updateStmt.setInt(26, sti);
                        updateStmt.setString(27, pai_cpf);
                        updateStmt.setString(28, pai_nome);
                        updateStmt.setString(29, pai_senha);
                        updateStmt.setString(30, pai_endereco);
                        updateStmt.setString(31, pai_bairro);
                        updateStmt.setString(32, pai_cep);
                        updateStmt.setString(33, pai_cidade);
                        updateStmt.setString(34, pai_uf);
                        updateStmt.setString(35, pai_telefone);
                        updateStmt.setString(36, pai_celular);
                        updateStmt.setString(37, pai_e_mail);
                        updateStmt.setString(38, mae_cpf);
                        updateStmt.setString(39, mae_nome);
                        updateStmt.setString(40, mae_senha);
                        updateStmt.setString(41, mae_endereco);
                        updateStmt.setString(42, mae_bairro);
                        updateStmt.setString(43, mae_cep);
                        updateStmt.setString(44, mae_cidade);
                        updateStmt.setString(45, mae_uf);
                        updateStmt.setString(46, mae_telefone);
                        updateStmt.setString(47, mae_celular);
                        updateStmt.setString(48, mae_e_mail);
                        updateStmt.setString(49, rsp_cpf);
                        updateStmt.setString(50, rsp_nome);
                        updateStmt.setString(51, rsp_senha);
                        updateStmt.setString(52, rsp_endereco);
                        updateStmt.setString(53, rsp_bairro);
                        updateStmt.setString(54, rsp_cep);
                        updateStmt.setString(55, rsp_cidade);
                        updateStmt.setString(56, rsp_uf);
                        updateStmt.setString(57, rsp_telefone);
                        updateStmt.setString(58, rsp_celular);
                        updateStmt.setString(59, rsp_e_mail);
                        // The WHERE key is taken from the row just found. It has the same values
                        // as matricula and ano, since the lookup matched on them.
                        updateStmt.setInt(60, res.getInt(1));
                        updateStmt.setInt(61, res.getInt(2));
                        // Queued only; the row is not written until the next flush, so a failure
                        // there can still roll back what atualizados already counted.
                        updateStmt.addBatch();
                        atualizados++;
                        // Counts the updates in the current unflushed batch, so a failed flush
                        // knows how many of them were at stake.
                        pendentesAtualizados++;
                    } else {
                        insertStmt.setInt(1, escola);
                        insertStmt.setInt(2, ano);
                        insertStmt.setInt(3, grau_serie);
                        insertStmt.setString(4, turno);
                        insertStmt.setInt(5, turma);
                        insertStmt.setInt(6, sequencia);
                        insertStmt.setString(7, status);
                        insertStmt.setString(8, data_atualizacao);
                        insertStmt.setInt(9, matricula);
                        insertStmt.setString(10, cpf);
                        insertStmt.setString(11, nome);
                        insertStmt.setString(12, sexo);
                        insertStmt.setString(13, senha);
                        if(nascimento.equals("          ") || nascimento.isEmpty()){insertStmt.setNull(14, Types.DATE);} else { insertStmt.setString(14, nascimento);}
                        insertStmt.setString(15, endereco);
                        insertStmt.setString(16, bairro);
                        insertStmt.setString(17, cep);
                        insertStmt.setString(18, cidade);
                        insertStmt.setString(19, uf);
                        insertStmt.setString(20, telefone);
                        insertStmt.setString(21, celular);
                        insertStmt.setString(22, aluno_e_mail);
                        insertStmt.setString(23, novato_veterano);
                        if(data_matricula.equals("          ") || data_matricula.isEmpty()){insertStmt.setNull(24, Types.DATE);} else { insertStmt.setString(24, data_matricula);}
                        if(data_saida.equals("          ") || data_saida.isEmpty()){insertStmt.setNull(25, Types.DATE);} else { insertStmt.setString(25, data_saida);}
                        insertStmt.setInt(26, sti);
                        insertStmt.setString(27, pai_cpf);
                        insertStmt.setString(28, pai_nome);
                        insertStmt.setString(29, pai_senha);
                        insertStmt.setString(30, pai_endereco);
                        insertStmt.setString(31, pai_bairro);
                        insertStmt.setString(32, pai_cep);
                        insertStmt.setString(33, pai_cidade);
                        insertStmt.setString(34, pai_uf);
                        insertStmt.setString(35, pai_telefone);
                        insertStmt.setString(36, pai_celular);
                        insertStmt.setString(37, pai_e_mail);
                        insertStmt.setString(38, mae_cpf);
                        insertStmt.setString(39, mae_nome);
                        insertStmt.setString(40, mae_senha);
                        insertStmt.setString(41, mae_endereco);
                        insertStmt.setString(42, mae_bairro);
                        insertStmt.setString(43, mae_cep);
                        insertStmt.setString(44, mae_cidade);
                        insertStmt.setString(45, mae_uf);
                        insertStmt.setString(46, mae_telefone);
                        insertStmt.setString(47, mae_celular);
                        insertStmt.setString(48, mae_e_mail);
                        insertStmt.setString(49, rsp_cpf);
                        insertStmt.setString(50, rsp_nome);
                        insertStmt.setString(51, rsp_senha);
                        insertStmt.setString(52, rsp_endereco);
                        insertStmt.setString(53, rsp_bairro);
                        insertStmt.setString(54, rsp_cep);
                        insertStmt.setString(55, rsp_cidade);
                        insertStmt.setString(56, rsp_uf);
                        insertStmt.setString(57, rsp_telefone);
                        insertStmt.setString(58, rsp_celular);
                        insertStmt.setString(59, rsp_e_mail);
                        // Inserts are written immediately, one round trip per new record, so novos
                        // counts rows already sent.
                        insertStmt.execute();
                        novos++;
                    }

                    // The pre-increment counts this line before comparing. When the 118th line
                    // reaches the SQL stage, the flush runs and count restarts at 0.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // Takes off atualizados whatever JdbcUtil.naoGravadas returns for this
                            // exception and the number of updates in the batch, so the final log
                            // reflects the failed flush.
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // Both counters reset even after a failed flush, so the next batch is
                        // tracked on its own.
                        count = 0;
                        pendentesAtualizados = 0;
                        logger.info("AlunosWS(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // An error in the lookup or the insert lands here before count is incremented.
                    // The line is dropped and the loop continues with the next one.
                    logger.error("Erro ao executar SQL para matrícula: {} - {}", matricula, sqlEx);
                    falhou = true;
                } finally {
                    // Closing each line's result set keeps open cursors from piling up on the
                    // reused statement.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Flushes the remainder left after the last full batch. With 250 counted lines,
            // flushes run at 118 and 236, and this one sends the last 14.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("AlunosWS(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarAlunosWS: ", ex);
            falhou = true;
        } finally {
            // res still points to the last line's result set, if any line reached the lookup.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The file is removed only when falhou stayed false for the whole run. If delete
            // returns false, the file simply stays and nothing is logged.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            // The counts are logged on every exit path, including after an early failure, when
            // they may be zero.
            logger.info("{} Registro(s) cadastrado(s)",  novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarAlunoWS");
        }
    }

    /**
     * Deletes the rows keyed by the first two fields of each line, enrollment number then year,
     * and ignores any further fields. A line that fails to parse is skipped, and a pair with no
     * matching row is passed over silently.
     */
    public void deletarAlunos(final String FILENAME) throws IOException {
        int atualizados = 0;
        // Unlike salvarAluno, this starts false: a failure to open the file throws out of the
        // method, and an SQL error returns early, so neither path reaches the file deletion below.
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection()) {

            // One plain Statement serves every lookup. Only the reader and the connection are
            // managed by the try-with-resources.
            Statement stm = connection.createStatement();
            String linha;

            while ((linha = reader.readLine()) != null) {
                // Same separator and trailing-field rule as in salvarAluno.
                campos = linha.split(Pattern.quote("},{"), -1);
                try {
                    matricula = Integer.parseInt(campos[0]);
                    ano = Integer.parseInt(campos[1]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {}", exception.toString());
                    continue;
                }

                // Both values were just parsed as ints, so only digits and an optional sign end up
                // between the quotes.
                String cmd = "SELECT matricula from alunosws WHERE  matricula = '" + matricula + "' and ano = '" + ano + "'";
                ResultSet res = stm.executeQuery(cmd);

                // The row is deleted only when the lookup found it. atualizados counts only rows
                // actually deleted.
                if (res.next()) {
                    String queryDelete = "DELETE from alunosws WHERE  matricula = '" + matricula + "' and ano = '" + ano + "'";
                    // Each delete gets its own statement, closed by the try-with-resources when
                    // the delete finishes.
                    try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                        pstmt.execute();
                        atualizados++;
                        logger.info("Matrícula: {} excluída",  matricula);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // A failed delete is logged and the loop continues. The flag keeps the
                        // input file so the pairs can be processed again.
                        falhou = true;
                    }
                }
            }
            connection.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            return;
        }

        File fileTxt = new File(FILENAME);
        // Reached only when every line was read and no delete failed. The file then goes away, and
        // a failed delete of the file is not reported.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Nothing to release; it only logs, so try-with-resources around an instance adds a log line
     * and nothing more.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em AlunosWS.");
    }
}
