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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A classe ContDecl interage com um banco de dados.
 * 1. Processa e persiste dados de um arquivo TXT delimitado por "},{".
 * 2. Cada linha do TXT representa um registro que deve ser validado e armazenado.
 * 3. A classe atualiza registros existentes ou insere novos, conforme necessário.
 * 4. Realiza exclusões no banco de dados com base em registros específicos de ContDecl.
 * 5. Para operações de exclusão, os registros correspondentes são removidos.
 * 6. O nome do arquivo de entrada é especificado como um parâmetro para os métodos.
 */
public class ContDecl implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(ContDecl.class);
    private int recnum;
    private int codigo_usuario;
    private int ordem_de_saida ;
    private String modelo;
    private int numero;
    private String cabecalho;

    private String pagina1;
    private String pagina2;
    private String pagina3;
    private String pagina4;

    /**
     * Imports every line into contdecl keyed by the pair (codigo_usuario, ordem_de_saida): a match
     * is updated by id, otherwise a row is inserted. The update leaves both key columns unchanged.
     * Each line needs at least 10 fields, with integers in fields 0, 1, 2 and 4. Errors are
     * logged, not thrown, and the file is then deleted unless opening, reading or a database step
     * failed.
     */
    public void salvarContDecl(String FILENAME) throws IOException {
        //inicialização de variaveis
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;

        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        Set<String> pendentes = new HashSet<>();
        // Stays true until the file, connection and statements are open, so a null connection
        // (NullPointerException) also keeps the file.
        boolean falhou = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); // Define encoding para processar o arquivo TXT
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM contdecl WHERE codigo_usuario=? AND ordem_de_saida=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE contdecl SET recnum=?, modelo=?, numero=?, cabecalho=?, pagina1=?, pagina2=?, pagina3=?, pagina4=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO contdecl (recnum, codigo_usuario, ordem_de_saida, modelo, numero, cabecalho, pagina1, pagina2, pagina3, pagina4) VALUES (?,?,?,?,?,?,?,?,?,?)")) {
            falhou = false;
            while ((linha = reader.readLine()) != null) {
                try {
                    // With -1 a line ending in "},{" keeps an empty last field, so an empty
                    // pagina4 is stored as "" instead of making campos[9] out of range.
                    campos = linha.split(Pattern.quote("},{"),-1);  // Captura campos vazios
                    this.recnum = Integer.parseInt(campos[0]);
                    this.codigo_usuario = Integer.parseInt(campos[1]);
                    this.ordem_de_saida = Integer.parseInt(campos[2]);
                    this.modelo = campos[3];
                    this.numero = Integer.parseInt(campos[4]);
                    this.cabecalho = campos[5];
                    this.pagina1 = campos[6];
                    this.pagina2 = campos[7];
                    this.pagina3 = campos[8];
                    this.pagina4 = campos[9];                    
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;  // Pula para a próxima linha
                }

                // The pair is looked up before queued inserts are executed, so a pair already
                // queued for insert flushes both batches first.
                try {
                    selectStmt.setInt(1, this.codigo_usuario);
                    selectStmt.setInt(2, this.ordem_de_saida);
                    if (pendentes.contains(this.codigo_usuario + "," + this.ordem_de_saida)) {
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        pendentes.clear();
                    }
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        updateStmt.setInt(1, this.recnum);
                        updateStmt.setString(2, this.modelo);
                        updateStmt.setInt(3, this.numero);
                        updateStmt.setString(4, this.cabecalho);
                        
                        updateStmt.setString(5, this.pagina1);
                        updateStmt.setString(6, this.pagina2);
                        updateStmt.setString(7, this.pagina3);
                        updateStmt.setString(8, this.pagina4);
                        updateStmt.setInt(9, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, this.recnum);
                        insertStmt.setInt(2, this.codigo_usuario);
                        insertStmt.setInt(3, this.ordem_de_saida);
                        insertStmt.setString(4, this.modelo);
                        insertStmt.setInt(5, this.numero);
                        insertStmt.setString(6, this.cabecalho);
                        insertStmt.setString(7, this.pagina1);
                        insertStmt.setString(8, this.pagina2);
                        insertStmt.setString(9, this.pagina3);
                        insertStmt.setString(10, this.pagina4);
                        insertStmt.addBatch();
                        pendentes.add(this.codigo_usuario + "," + this.ordem_de_saida);
                        novos++;
                    }

                    // Flushes after 118 lines, counting updates and inserts together. Updates run
                    // before inserts in each flush, and a failed update batch does not skip that
                    // flush's inserts.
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
                        logger.info("ContDecl(s): {} atualizados, {} novos", atualizados, novos);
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
                    logger.info("ContDecl(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarContDecl: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close(); // Fechar o ResultSet se necessário
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Kept after a connection, read or database error; skipped lines survive only in the
            // log.
            File fileTxt = new File(FILENAME);           // Tente deletar o arquivo original
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarContDecl");
        }
    }

    /**
     * Deletes all contdecl rows for each (codigo_usuario, ordem_de_saida) pair read from the first
     * two fields. Lines that fail to parse are skipped; a file that cannot be opened ends the
     * method with an IOException before the file is deleted, and a database error that ends the
     * loop keeps the file.
     */
    public void deletarContDecl(String FILENAME) throws IOException {
        int excluido = 0;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); // Define encoding para processar o arquivo TXT
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM contdecl WHERE codigo_usuario=? AND ordem_de_saida=?");
             PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM contdecl WHERE codigo_usuario=? AND ordem_de_saida=?")) {

            String linha;

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = linha.split(Pattern.quote("},{"),-1);  // Captura campos vazios
                    this.codigo_usuario = Integer.parseInt(campos[0]);
                    this.ordem_de_saida = Integer.parseInt(campos[1]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // On failure the fields may still hold the previous line's values (0 before
                    // the first line), so the logged pair is not necessarily this line's.
                    logger.info(exception + " Usuario:" + this.codigo_usuario +  " Ordem_Saida:" + this.ordem_de_saida);
                    continue;  // Pula para a próxima linha
                }

                try {
                    selectStmt.setInt(1, this.codigo_usuario);
                    selectStmt.setInt(2, this.ordem_de_saida);
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        deleteStmt.setInt(1, this.codigo_usuario);
                        deleteStmt.setInt(2, this.ordem_de_saida);
                        // excluido counts pairs deleted, not rows removed.
                        deleteStmt.execute();
                        excluido++;
                        logger.info("Usuario:" + this.codigo_usuario + " Ordem_Saida:" + this.ordem_de_saida + " excluída.");
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        // A failure closing here is not caught by the catch above; it ends the
                        // loop through the outer catch, and the file is kept.
                        res.close();
                    }
                }
            }
            connection.close();
            selectStmt.close();
            deleteStmt.close();

        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            return;
        }

        File fileTxt = new File(FILENAME);           // Tente deletar o arquivo original
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        System.out.println(excluido + " Registro(s) excluido(s)");
    }

    /**
     * Only logs: each method opens and closes its own reader, connection and statements, so
     * closing a ContDecl releases nothing else.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em ContDecl.");
    }
}
