/*
 * Loads student records from a text file into the alunosp table and removes them from it, one file
 * line per record, with fields separated by the literal text "},{". salvarAlunosP parses each line
 * into the instance fields and looks the row up by parceiro, cnpj and matricula. It then updates
 * the row if found or inserts it otherwise. deletarAlunosP uses the same lookup to delete matching
 * rows. Both read the file as ISO-8859-1 over one connection from ConexaoMySQLComputex, and both
 * delete the input file at the end only when no database write failed.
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
import java.sql.Types;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Holds one parsed line at a time in its fields, which carry the values from the parsing step to
 * the binding step. Each successfully parsed line overwrites every field its method uses before
 * anything is bound.
 */
public class AlunosP {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AlunosP.class);
    /**
     * Taken from column 0 and written to the table, but never part of the lookup key, so an update
     * can change it.
     */
    private int recnum;
    /**
     * parceiro, cnpj and matricula (columns 1 to 3) together form the key used by every SELECT,
     * UPDATE and DELETE here.
     */
    private int parceiro;
    private String cnpj;
    private int matricula;
    private int ano;
    private String nome;
    private String cpf;
    private String sexo;
    private int codigo_escola;
    private int grau_serie;
    private String grau_longo;
    private String serie_longa;
    private String turno;
    private String turma;
    private String rsp_cpf;
    private String rsp_nome;
    private String rsp_sexo;
    private String rsp_ident_numer;
    /**
     * Kept as text. It is bound as SQL NULL when it is ten spaces, the word null or empty, and
     * otherwise passed to the driver as a string.
     */
    private String rsp_nascimento;
    private String rsp_e_mail;
    private String rsp_endereco;
    private String rsp_bairro;
    private String rsp_cidade;
    private String rsp_uf;
    private String rsp_cep;
    private String rsp_telefone;
    private String rsp_celular;
    private String mae_cpf;
    private String mae_nome;
    private String mae_telefone;
    private String mae_celular;
    private String mae_e_mail;
    private String pai_cpf;
    private String pai_nome;
    private String pai_telefone;
    private String pai_celular;
    private String pai_e_mail;
    private int lancado;

    /**
     * Inserts or updates every parseable line of the file, counting the two outcomes separately.
     * It deletes the file afterwards when no insert or update raised SQLException. Lines that fail
     * parsing are skipped without marking failure, so the file can still be deleted with those
     * lines unapplied. IOException and SQLException from the file, the connection or the lookup
     * are logged rather than thrown, and end the method early with the file kept.
     */
    public void salvarAlunosP(String FILENAME) throws IOException {
        // Variáveis para contar os registros/atualizações realizadas
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        // Set by any failed insert or update. It only blocks the final file deletion and does not
        // stop the loop.
        boolean falhou = false;

        // declara BufferedReader para iniciar a leitura do arquivo
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                // Cria conexão com BD
                Connection connection = ConexaoMySQLComputex.getConnection();
                // Comando SQL
                PreparedStatement stm = connection.prepareStatement(
                        "SELECT recnum FROM alunosp WHERE parceiro=? AND cnpj=? AND matricula=?")) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                // Transforma String linha em String[] campos utilizando o separador de
                // campos:"},{"
                try {
                    // The quoted pattern matches "},{" literally, since braces are regex
                    // metacharacters. The limit -1 keeps trailing empty fields: for example
                    // "5},{2},{" splits into ["5", "2", ""], so an empty last column still counts
                    // toward the 38 columns required.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Integer.parseInt does not trim, so a numeric field such as " 12" throws
                    // NumberFormatException and the whole line is skipped.
                    recnum = Integer.parseInt(campos[0]);
                    parceiro = Integer.parseInt(campos[1]);
                    cnpj = campos[2];
                    matricula = Integer.parseInt(campos[3]);
                    ano = Integer.parseInt(campos[4]);
                    nome = campos[5];
                    cpf = campos[6];
                    sexo = campos[7];
                    codigo_escola = Integer.parseInt(campos[8]);
                    grau_serie = Integer.parseInt(campos[9]);
                    grau_longo = campos[10];
                    serie_longa = campos[11];
                    turno = campos[12];
                    turma = campos[13];
                    rsp_cpf = campos[14];
                    rsp_nome = campos[15];
                    rsp_sexo = campos[16];
                    rsp_ident_numer = campos[17];
                    rsp_nascimento = campos[18];
                    rsp_e_mail = campos[19];
                    rsp_endereco = campos[20];
                    rsp_bairro = campos[21];
                    rsp_cidade = campos[22];
                    rsp_uf = campos[23];
                    rsp_cep = campos[24];
                    rsp_telefone = campos[25];
                    rsp_celular = campos[26];
                    mae_cpf = campos[27];
                    mae_nome = campos[28];
                    mae_telefone = campos[29];
                    mae_celular = campos[30];
                    mae_e_mail = campos[31];
                    pai_cpf = campos[32];
                    pai_nome = campos[33];
                    pai_telefone = campos[34];
                    pai_celular = campos[35];
                    pai_e_mail = campos[36];
                    // Column 37 is the last one read, so a line needs at least 38 fields; a
                    // shorter one throws ArrayIndexOutOfBoundsException here or earlier and is
                    // skipped.
                    lancado = Integer.parseInt(campos[37]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Fields are assigned in column order. When parsing stops, those before the
                    // failing column hold this line's values, and the rest still hold the previous
                    // parsed line's values, or their defaults on the first line.
                    logger.info(exception + " Parceiro:" + parceiro +
                            " CNPJ:" + cnpj + " Matrícula:" + matricula);
                    continue;
                }
                // The lookup statement is prepared once for the whole file, and its three
                // parameters are rebound for each line.
                stm.setInt(1, parceiro);
                stm.setString(2, cnpj);
                stm.setInt(3, matricula);
                // claúsula condicional para realizar update
                ResultSet res = stm.executeQuery();
                // Any matching row switches to UPDATE; with no match the record is inserted. The
                // UPDATE writes to every row with the key, while atualizados grows by one per
                // line.
                if (res.next()) {
                    String queryUpdate = "UPDATE alunosp SET " +
                            "recnum=?,ano=?,nome=?,cpf=?,sexo=?,codigo_escola=?,grau_serie=?,grau_longo=?,serie_longa=?,turno=?,turma=?,"
                            +
                            "rsp_cpf=?,rsp_nome=?,rsp_sexo=?,rsp_ident_numer=?,rsp_nascimento=?,rsp_e_mail=?,"
                            +
                            "rsp_endereco=?,rsp_bairro=?,rsp_cidade=?,rsp_uf=?,rsp_cep=?,rsp_telefone=?,rsp_celular=?,"
                            +
                            "mae_cpf=?,mae_nome=?,mae_telefone=?,mae_celular=?,mae_e_mail=?,"
                            +
                            "pai_cpf=?,pai_nome=?,pai_telefone=?,pai_celular=?,pai_e_mail=?,lancado=?"
                            + " WHERE parceiro=? AND cnpj=? AND matricula=?";
                    // A new statement is prepared per line. Parameters 1 to 35 follow the SET list
                    // and 36 to 38 bind the key in the WHERE clause.
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate);) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, ano);
                        pstmt.setString(3, nome);
                        pstmt.setString(4, cpf);
                        pstmt.setString(5, sexo);
                        pstmt.setInt(6, codigo_escola);
                        pstmt.setInt(7, grau_serie);
                        pstmt.setString(8, grau_longo);
                        pstmt.setString(9, serie_longa);
                        pstmt.setString(10, turno);
                        pstmt.setString(11, turma);
                        pstmt.setString(12, rsp_cpf);
                        pstmt.setString(13, rsp_nome);
                        pstmt.setString(14, rsp_sexo);
                        pstmt.setString(15, rsp_ident_numer);
                        // The ten-space literal matches only a field of exactly ten spaces, so
                        // whitespace-only values of any other length are bound as text.
                        if (rsp_nascimento.equals("          ") || rsp_nascimento.equals("null")
                                || rsp_nascimento.isEmpty()) {
                            pstmt.setNull(16, Types.DATE);
                        } else {
                            pstmt.setString(16, rsp_nascimento);
                        }
                        pstmt.setString(17, rsp_e_mail);
                        pstmt.setString(18, rsp_endereco);
                        pstmt.setString(19, rsp_bairro);
                        pstmt.setString(20, rsp_cidade);
                        pstmt.setString(21, rsp_uf);
                        pstmt.setString(22, rsp_cep);
                        pstmt.setString(23, rsp_telefone);
                        pstmt.setString(24, rsp_celular);
                        pstmt.setString(25, mae_cpf);
                        pstmt.setString(26, mae_nome);
                        pstmt.setString(27, mae_telefone);
                        pstmt.setString(28, mae_celular);
                        pstmt.setString(29, mae_e_mail);
                        pstmt.setString(30, pai_cpf);
                        pstmt.setString(31, pai_nome);
                        pstmt.setString(32, pai_telefone);
                        pstmt.setString(33, pai_celular);
                        pstmt.setString(34, pai_e_mail);
                        pstmt.setInt(35, lancado);
                        pstmt.setInt(36, parceiro);
                        pstmt.setString(37, cnpj);
                        pstmt.setInt(38, matricula);
                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("AlunosP(s) atualizado(s): {}", atualizados);
                        // Closing here and again when try-with-resources ends is harmless, because
                        // closing an already closed JDBC statement has no effect.
                        pstmt.close();
                    } catch (SQLException e) {
                        // A failure on one record is logged, keeps the file and the loop moves on
                        // to the next line.
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                } else {
                    res.close();
                    // After recnum, every column index here is three higher than in the UPDATE,
                    // because the key columns sit at positions 2 to 4. For example, rsp_nascimento
                    // is 16 there and 19 here, so both bind lists must change together when a
                    // column is added.
                    String queryInsert = "INSERT INTO alunosp (" +
                            "recnum,parceiro,cnpj,matricula,ano,nome,cpf,sexo,codigo_escola,grau_serie,grau_longo,serie_longa,turno,turma,rsp_cpf,rsp_nome,rsp_sexo,"
                            +
                            "rsp_ident_numer,rsp_nascimento,rsp_e_mail,rsp_endereco,rsp_bairro,rsp_cidade,rsp_uf,rsp_cep,rsp_telefone,rsp_celular,"
                            +
                            "mae_cpf,mae_nome,mae_telefone,mae_celular,mae_e_mail,pai_cpf,pai_nome,pai_telefone,pai_celular,pai_e_mail,lancado) "
                            +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, parceiro);
                        pstmt.setString(3, cnpj);
                        pstmt.setInt(4, matricula);
                        pstmt.setInt(5, ano);
                        pstmt.setString(6, nome);
                        pstmt.setString(7, cpf);
                        pstmt.setString(8, sexo);
                        pstmt.setInt(9, codigo_escola);
                        pstmt.setInt(10, grau_serie);
                        pstmt.setString(11, grau_longo);
                        pstmt.setString(12, serie_longa);
                        pstmt.setString(13, turno);
                        pstmt.setString(14, turma);
                        pstmt.setString(15, rsp_cpf);
                        pstmt.setString(16, rsp_nome);
                        pstmt.setString(17, rsp_sexo);
                        pstmt.setString(18, rsp_ident_numer);
                        if (rsp_nascimento.equals("          ") || rsp_nascimento.equals("null")
                                || rsp_nascimento.isEmpty()) {
                            pstmt.setNull(19, Types.DATE);
                        } else {
                            pstmt.setString(19, rsp_nascimento);
                        }
                        pstmt.setString(20, rsp_e_mail);
                        pstmt.setString(21, rsp_endereco);
                        pstmt.setString(22, rsp_bairro);
                        pstmt.setString(23, rsp_cidade);
                        pstmt.setString(24, rsp_uf);
                        pstmt.setString(25, rsp_cep);
                        pstmt.setString(26, rsp_telefone);
                        pstmt.setString(27, rsp_celular);
                        pstmt.setString(28, mae_cpf);
                        pstmt.setString(29, mae_nome);
                        pstmt.setString(30, mae_telefone);
                        pstmt.setString(31, mae_celular);
                        pstmt.setString(32, mae_e_mail);
                        pstmt.setString(33, pai_cpf);
                        pstmt.setString(34, pai_nome);
                        pstmt.setString(35, pai_telefone);
                        pstmt.setString(36, pai_celular);
                        pstmt.setString(37, pai_e_mail);
                        pstmt.setInt(38, lancado);
                        // novos counts one per line that reached this point without SQLException.
                        pstmt.execute();
                        novos++;
                        logger.info("AlunosP(s) cadastrado(s): {}", novos);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }
            }
            // This explicit close runs before the automatic one; closing a JDBC connection a
            // second time does nothing.
            connection.close();
        } catch (SQLException ex) {
            // Reached for failures outside the per-record try blocks, such as getting the
            // connection or preparing and running the lookup. Returning skips both the file
            // deletion and the summary counts.
            logger.error("Erro: ", ex);
            return;
        } catch (IOException ex) {
            // Covers opening or reading the file, including a missing file. The method again
            // returns with nothing deleted and no totals logged.
            logger.error("Erro: ", ex);
            return;
        }
        // Criando o objeto para o arquivo
        File fileTxt = new File(FILENAME);
        // Exclui o arquivo e registra no log se a exclusão ocorreu
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Fim do código e saída no console da quantidade de registros/atualizações
        // realizados
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes from alunosp each key listed in the file and deletes the file afterwards when no
     * DELETE raised SQLException. Unlike salvarAlunosP, an IOException from opening or reading the
     * file is not caught here and reaches the caller.
     */
    public void deletarAlunosP(String FILENAME) throws IOException {
        // Variável para contar as exclusões realizadas
        int atualizados = 0;
        boolean falhou = false;

        String[] campos = null;

        // declara BufferedReader para iniciar a leitura do arquivo
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));) {
            // Cria conexão com BD
            try (Connection connection = ConexaoMySQLComputex.getConnection();) {
                // declarando comando para o BD
                PreparedStatement stm = connection.prepareStatement(
                        "SELECT cnpj FROM alunosp WHERE parceiro=? AND cnpj=? AND matricula=?");
                // A malformed line is logged and skipped, as in salvarAlunosP.
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // Transforma String linha em String[] campos utilizando o separador de
                    // campos:"},{"
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // recnum is not used for the delete, but it must still be numeric or the line
                    // is skipped.
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        parceiro = Integer.parseInt(campos[1]);
                        cnpj = campos[2];
                        // Only columns 0 to 3 are read, so a line needs at least four fields, and
                        // any further columns are ignored.
                        matricula = Integer.parseInt(campos[3]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Parceiro:" + parceiro +
                                " CNPJ:" + cnpj + " Matrícula:" + matricula);
                        continue;
                    }
                    stm.setInt(1, parceiro);
                    stm.setString(2, cnpj);
                    stm.setInt(3, matricula);
                    // claúsula condicional para realizar a exclusão
                    ResultSet res = stm.executeQuery();
                    // Keys with no row are passed over without a log entry and without counting as
                    // failure.
                    if (res.next()) {
                        String queryDelete = "DELETE FROM alunosp WHERE parceiro=? AND cnpj=? AND matricula=?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete);) {
                            pstmt.setInt(1, parceiro);
                            pstmt.setString(2, cnpj);
                            pstmt.setInt(3, matricula);
                            // DELETE removes every row with the key, while the counter grows by
                            // one per line.
                            pstmt.execute();
                            atualizados++;
                            logger.info(" Parceiro:" + parceiro + " CNPJ:" + cnpj + " Matrícula:" + matricula
                                    + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // Keeps the file on disk while the loop continues with the next line.
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // An SQLException here ends the loop and leaves the file in place.
                logger.error("Erro: ", ex);
                return;
            }
        }
        // Criando o objeto para o arquivo
        File fileTxt = new File(FILENAME);
        // Exclui o arquivo e registra no log se a exclusão ocorreu
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
