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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A classe PreFinan é responsável por salvar e deletar registros de pré-finanças.
 * Ela gerencia a inserção e atualização de registros em
 * um banco de dados, além de tratar a leitura de dados de um arquivo.
 *
 */
public class PreFinan {

    /**
     * Each line's values are held in instance fields, so two calls on the same instance at once
     * would mix lines.
     */
    private static final Logger logger = LoggerFactory.getLogger(PreFinan.class);
    private int recnum;
    private int ano;
    private int matricula;
    private int codigo_evento;
    private int prestacao;
    private String valor_tabela;
    private String valor_desconto;
    private String valor_a_pagar;
    private int liberado;

    /**
     * Método principal para salvar ou atualizar registros de pré-finanças.
     * Este método lê dados de um arquivo, verifica se o registro já existe no banco
     * de dados e, com base nisso, decide se deve inserir um novo registro ou atualizar
     * um registro existente. Ele também deleta o arquivo TXT após o processamento.
     *
     * @throws IOException Se ocorrer um erro ao ler o arquivo
     */
    public void salvarPreFinan(String FILENAME) throws IOException {

        // These count statements that ran without a SQLException, not rows affected.
        int atualizados = 0; // Contador de registros atualizados
        int novos = 0; // Contador de registros novos
        String[] campos = null;
        boolean falhou = false;

        // Tentativa de conexão com o banco de dados
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection();) { // Obtém conexão do Hikari

            Statement stm = connection.createStatement(); // Cria o statement para a consulta
            String linha; // Declara a variável linha

            // Loop para ler o arquivo de dados
            while ((linha = reader.readLine()) != null) {

                // Tentativa de extrair os dados dos campos
                try {
                    // Fields are separated by the literal "},{", and Pattern.quote keeps the
                    // braces from being read as regex. A limit of -1 keeps trailing empty fields.
                    // For example, "12},{3},{45},{6},{1},{100.00},{0.00},{100.00},{1" gives 9
                    // fields.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    // Fields 0 to 4 and 8 must parse as int. Fields 5 to 7 are kept as text.
                    recnum = Integer.parseInt(campos[0]);
                    ano = Integer.parseInt(campos[1]);
                    matricula = Integer.parseInt(campos[2]);
                    codigo_evento = Integer.parseInt(campos[3]);
                    prestacao = Integer.parseInt(campos[4]);
                    valor_tabela = campos[5];
                    valor_desconto = campos[6];
                    valor_a_pagar = campos[7];
                    liberado = Integer.parseInt(campos[8]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Caso ocorra uma exceção durante a leitura dos campos
                    logger.info(exception + " Código:" + ano);
                    continue;
                }

                // Consulta SQL para verificar se o registro já existe
                String cmd = "SELECT ano from prefinan WHERE "
                        + " ano=" + ano
                        + " AND matricula=" + matricula
                        + " AND codigo_evento=" + codigo_evento
                        + " AND prestacao=" + prestacao;
                // The key is ano, matricula, codigo_evento and prestacao. A match means update;
                // otherwise the line is inserted.
                ResultSet res = stm.executeQuery(cmd); // Executa a consulta

                // Se o registro já existir, ele deve ser atualizado
                if (res.next()) {
                    // Consulta SQL para atualizar o registro existente
                    String queryUpdate = "UPDATE prefinan SET recnum=?, "
                            + "valor_tabela=?, valor_desconto=?, valor_a_pagar=?, "
                            + "liberado=? WHERE  ano=" + ano
                            + " AND matricula=" + matricula
                            + " AND codigo_evento=" + codigo_evento
                            + " AND prestacao=" + prestacao;

                    // Executa a atualização no banco de dados
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        // Define os parâmetros da consulta
                        pstmt.setInt(1, recnum);
                        pstmt.setString(2, valor_tabela);
                        pstmt.setString(3, valor_desconto);
                        pstmt.setString(4, valor_a_pagar);
                        pstmt.setInt(5, liberado);

                        pstmt.executeUpdate(); // Executa a atualização

                        // This counts even when the UPDATE touches no row.
                        atualizados++; // Incrementa o contador de registros atualizados
                        // Log informativo sobre a atualização
                        logger.info("PreFinan(s) atualizado(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e); // Registra o erro
                        falhou = true;
                    }
                } else {
                    res.close(); // Fecha o ResultSet

                    // Consulta SQL para inserir um novo registro
                    String queryInsert = "INSERT INTO prefinan "
                            + "(recnum,ano,matricula, codigo_evento, prestacao, "
                            + "valor_tabela, valor_desconto, valor_a_pagar, "
                            + "liberado) VALUES (?,?,?,?,?,?,?,?,?)";
                    // Executa a inserção no banco de dados
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        // Define os parâmetros da consulta
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, ano);
                        pstmt.setInt(3, matricula);
                        pstmt.setInt(4, codigo_evento);
                        pstmt.setInt(5, prestacao);
                        pstmt.setString(6, valor_tabela);
                        pstmt.setString(7, valor_desconto);
                        pstmt.setString(8, valor_a_pagar);
                        pstmt.setInt(9, liberado);
                        pstmt.execute(); // Executa a inserção

                        novos++; // Incrementa o contador de registros novos
                        // Log informativo sobre o cadastro
                        logger.info("PreFinan(s) cadastrado(s): {}", novos);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e); // Registra o erro
                        falhou = true;

                    }
                }
            }
            connection.close(); // Fecha a conexão com o banco de dados
        } catch (SQLException ex) {
            // SQL and I/O errors are logged, not rethrown, so the totals are logged but the file
            // is kept. Lines after the failure are not processed.
            logger.error("Erro: ", ex); // Registra o erro de SQL
            falhou = true;
        } catch (IOException ex) {
            logger.error("Erro: ", ex); // Registra o erro de IO
            falhou = true;
        }

        // The file is removed only when no read or database step failed.
        File fileTxt = new File(FILENAME); // Cria um objeto File para o arquivo

        // Exclui o arquivo recebido
        if (!falhou && fileTxt.delete()) {
            logger.info(fileTxt.getName() + " foi deletado!");
        }

        // Log informativo sobre os registros cadastrados e atualizados
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Método para deletar registros de pré-finanças do banco de dados.
     * Este método lê dados de um arquivo e, com base em campos específicos,
     * verifica se o registro existe no banco de dados e, se existir,
     * o deleta. Ele também deleta o arquivo TXT após o processamento.
     *
     * @param FILENAME O nome do arquivo que contém os dados a serem processados.
     * @throws IOException Se ocorrer um erro ao ler o arquivo.
     */
    public void deletarPreFinan(String FILENAME) throws IOException {
        // This counts only keys that were found and deleted without error.
        int atualizados = 0; // Contador de registros deletados
        String[] campos = null;
        boolean falhou = false;

        // Adicionando o BufferedReader ao try-with-resources
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            // Conexão com o banco de dados
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement(); // Cria o statement para a consulta
                String linha; // Declara a variável linha

                // Loop para ler o arquivo de dados
                while ((linha = reader.readLine()) != null) {
                    // This uses the same "},{" format as salvarPreFinan. Only the first five
                    // fields are read. recnum must still parse, even though the match uses only
                    // the four key fields.
                    campos = linha.split(Pattern.quote("},{"), -1);
                    try {
                        recnum = Integer.parseInt(campos[0]);
                        ano = Integer.parseInt(campos[1]);
                        matricula = Integer.parseInt(campos[2]);
                        codigo_evento = Integer.parseInt(campos[3]);
                        prestacao = Integer.parseInt(campos[4]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // Caso ocorra uma exceção durante a leitura dos campos
                        logger.info(exception + " Código:" + ano);
                        continue;
                    }

                    // Consulta SQL para verificar se o registro existe
                    String cmd = "SELECT ano from prefinan WHERE "
                            + " ano=" + ano
                            + " AND matricula=" + matricula
                            + " AND codigo_evento=" + codigo_evento
                            + " AND prestacao=" + prestacao;

                    // The existence check means the counter and the log only cover keys that were
                    // present.
                    ResultSet res = stm.executeQuery(cmd); // Executa a consulta

                    // Se o registro já existir, ele deve ser deletado
                    if (res.next()) {
                        // Consulta SQL para deletar o registro existente
                        String queryDelete = "DELETE from prefinan WHERE "
                                + " ano=" + ano
                                + " AND matricula=" + matricula
                                + " AND codigo_evento=" + codigo_evento
                                + " AND prestacao=" + prestacao;

                        // Executa a exclusão no banco de dados
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            // Define os parâmetros da consulta (neste caso, não há parâmetros)
                            pstmt.execute(); // Executa a exclusão

                            atualizados++; // Incrementa o contador de registros deletados
                            logger.info(" PreFinan:" + ano + " excluída"); // Log informativo sobre a exclusão
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e); // Registra o erro
                            falhou = true;
                        }
                    }
                }
                connection.close(); // Fecha a conexão com o banco de dados
            } catch (SQLException ex) {
                // Only SQL errors are caught here. An I/O error while reading propagates, and the
                // file is not deleted.
                logger.error("Erro: ", ex); // Registra o erro de SQL
                falhou = true;
            }
        }

        // This is reached after the whole file was read, or after a SQL error that was logged;
        // the file is then kept.
        File fileTxt = new File(FILENAME); // Cria um objeto File para o arquivo

        // Exclui o arquivo recebido
        if (!falhou && fileTxt.delete()) {
            logger.info(fileTxt.getName() + " foi deletado!");
        }
    }
}
