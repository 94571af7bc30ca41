/*
 * Deletes rows by recnum from the tables named in the input file, with one table and one recnum
 * per line separated by "},{". One DELETE statement is prepared for each run of consecutive lines
 * that name the same table. When the table changes, the pending batch runs and the statement is
 * closed before a new one is prepared. The file is deleted in the finally block after any outcome.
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
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteSQLRecNum {

    private static final Logger logger = LoggerFactory.getLogger(DeleteSQLRecNum.class);

    // Nome de tabela simples, opcionalmente qualificado pelo schema
    private static final Pattern NOME_TABELA_VALIDO = Pattern.compile("\\w+(\\.\\w+)?");

    // Campos da classe
    private String tabela;
    private int recnum;

    public void SQLRecNum(String FILENAME) throws IOException {
        logger.info("Iniciando DeleteSQLRecNum");

        int deletados = 0;
        int count = 0;
        final int batchsize = 118;
        String linha;
        String[] campos = null;
        // Table of the current statement. It is compared with each line's table to decide when to
        // prepare a new statement.
        String tabelaAnterior = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection()) {

            PreparedStatement deleteStmt = null;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Divide a linha em campos separados
                    campos = linha.split(Pattern.quote("},{"), -1);

                    // Associa os valores dos campos aos atributos
                    this.tabela = campos[0];
                    // Fields past the second are ignored. A line with fewer than two fields or a
                    // non-numeric recnum is skipped.
                    this.recnum = Integer.parseInt(campos[1]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                    continue;
                }

                // O nome da tabela entra direto no SQL, então só nomes válidos são aceitos
                if (!NOME_TABELA_VALIDO.matcher(this.tabela).matches()) {
                    // Example: "escola.aluno" and "aluno" pass, while a name containing a space, a
                    // semicolon or a second dot is rejected and its line skipped.
                    logger.error("Nome de tabela inválido na linha: {}", linha);
                    continue;
                }

                // Reinicia o PreparedStatement se a tabela mudar
                if (deleteStmt == null || !this.tabela.equals(tabelaAnterior)) {
                    // Example: lines for tables A, A, B, A prepare three statements. The two A
                    // lines run as one batch when B arrives, so lines for the same table are not
                    // merged across a gap.
                    if (deleteStmt != null) {
                        try {
                            deleteStmt.executeBatch();
                            logger.info("DeleteSQLRecNum(s): {} deletados da tabela {}", deletados, tabelaAnterior);
                        } catch (SQLException ex) {
                            logger.error("Erro ao executar batch: ", ex);
                        }
                        // deletados restarts for each table, so each log line reports that table's
                        // count only.
                        deletados = 0;
                        deleteStmt.close();
                    }
                    String sql = "DELETE FROM " + this.tabela + " WHERE recnum=?";
                    deleteStmt = connection.prepareStatement(sql);
                    tabelaAnterior = this.tabela;
                    // count restarts with the new statement because the old batch has just run.
                    count = 0;
                }

                int i = 1;
                deleteStmt.setInt(i++, recnum);
                deleteStmt.addBatch();
                deletados++;

                count++;
                if (count == batchsize) {
                    try {
                        deleteStmt.executeBatch();
                    } catch (SQLException ex) {
                        logger.error("Erro ao executar batch: ", ex);
                    }
                    count = 0;
                    logger.info("DeleteSQLRecNum(s): {} deletados da tabela {}", deletados, tabela);
                }
            }

            // count can only become positive after a statement has been prepared, so deleteStmt is
            // not null here.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("DeleteSQLRecNum(s): {} deletados da tabela {}", deletados, tabela);
                } catch (SQLException ex) {
                    logger.error("Erro ao executar lotes finais: ", ex);
                }
            }
            if (deleteStmt != null) {
                deleteStmt.close();
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de DeleteSQLRecNum: ", ex);
        } finally {
            File fileTxt = new File(FILENAME);
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            //LIMPANDO O QUE NÃO PRECISA MAIS DE MEMÓRIA
            linha = null;
            campos = null;
            logger.info("Finalizando DeleteSQLRecNum");
        }
    }
}
