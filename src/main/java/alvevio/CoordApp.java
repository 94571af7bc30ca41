/*
 * Synchronises the coordapp table with a text file whose "},{"-separated lines hold recnum and
 * then seven key columns. salvarCoordApp looks up each line's key and skips lines whose stored row
 * already matches. Otherwise it queues an UPDATE of recnum by the row's first column or an INSERT,
 * sending both JDBC batches every 118 queued lines, before a key already waiting for insert and
 * after the last line. After a failed batch the counters are reduced by JdbcUtil.naoGravadas, and
 * a failed insert batch at a regular or final flush ends the run with an IOException.
 * deletarCoordApp deletes rows matching each line's key, and both methods delete the input file
 * only when nothing failed.
 */
package alvevio;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class CoordApp implements AutoCloseable {

    static final org.slf4j.Logger logger = LoggerFactory.getLogger(CoordApp.class);
    /**
     * Counts updates plus inserts queued since the last flush; lines skipped as unchanged do not
     * count toward it.
     */
    static final int BATCH_SIZE = 118;

    public void salvarCoordApp(String FILENAME) throws IOException {
        logger.info("Iniciando salvarCoordApp");

        // pendentesAtualizados counts updates queued since the last flush and is reset at every
        // flush. It is passed with a batch exception to JdbcUtil.naoGravadas, whose result is
        // subtracted from atualizados.
        int atualizados = 0, novos = 0, count = 0, pendentesAtualizados = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of inserts queued since the last flush. A key already present triggers a flush
        // before it can be queued again, and the set's size is passed to naoGravadas as the number
        // of queued inserts.
        Set<String> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;

        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection(); 
                PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM coordapp WHERE matricula=? AND codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND aplicacao=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE coordapp SET recnum=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO coordapp (recnum, matricula, codigo_escola, ano, grau_serie, turno, turma, aplicacao ) VALUES (?, ?, ?, ?, ?, ?, ?, ? )")
        ) {
            falhou = false;

            while ((linha = reader.readLine()) != null) {

                // Declared per line, so every value used below comes from this line and a parse
                // failure cannot carry earlier values forward.
                int recnum, matricula, codigo_escola, ano, grau_serie, turma;
                String turno, aplicacao;
                try {
                    // The limit -1 keeps trailing empty fields. Fewer than eight fields or a
                    // non-numeric numeric field skips the line, and fields after the eighth are
                    // ignored.
                    campos = linha.split(Pattern.quote("},{"), -1); /* aqui está sendo usado },{ como delimitador para garantir que a separação cuide dos campos em que o contéudo tem ; */ 
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    grau_serie = Integer.parseInt(campos[4]);
                    turno = campos[5];
                    turma = Integer.parseInt(campos[6]);
                    aplicacao = campos[7];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The whole line and the exception are logged, and continue moves to the next
                    // line without touching any counter.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Deve ser ignorado em caso de erro
                }


                // Verifica se a coordapp já existe na tabela
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, grau_serie);
                selectStmt.setString(5, turno);
                selectStmt.setInt(6, turma);
                selectStmt.setString(7, aplicacao);
                // A key still queued for insert is not seen by the lookup, so the pending batches
                // run first.
                String chave = matricula + "},{" + codigo_escola + "},{" + ano + "},{" + grau_serie + "},{" + turno + "},{" + turma + "},{" + aplicacao;
                // For example, when two lines in one chunk share a key, the second one flushes
                // first, finds the inserted row, and becomes an update or is skipped as unchanged.
                if (pendentes.contains(chave)) {
                    try {
                        updateStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                        falhou = true;
                    }
                    // Not caught locally: a failure here reaches the per-line catch, which logs
                    // it, marks the run failed and skips this line.
                    insertStmt.executeBatch();
                    count = 0;
                    pendentesAtualizados = 0;
                    pendentes.clear();
                }

                // try-with-resources closes the result set on every path, including the continue
                // for an unchanged row.
                try (ResultSet res = selectStmt.executeQuery()) {
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();

                        // Rebuilds a line from the stored row, starting at column 2 to skip the
                        // first column, with each value followed by "},{". It equals the input
                        // only when the table's remaining columns follow the line's field order,
                        // whether or not the line itself ends with "},{".
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                        
                        // Ignora a linha se o registro gravado já for igual
                        if(StringUtils.mesmaLinha(result.toString(), linha)) {
                            // On a match, continue skips the line without queueing it, so neither
                            // count nor atualizados changes.
                            continue;
                        }

                        updateStmt.setInt(1, recnum);
                        // The first column of SELECT * is bound as the id for the UPDATE. Only
                        // recnum changes, since the other columns are the lookup key.
                        updateStmt.setInt(2, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        // Caso a coordapp não exista no banco, inserir novo registro
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, codigo_escola);
                        insertStmt.setInt(4, ano);
                        insertStmt.setInt(5, grau_serie);
                        insertStmt.setString(6, turno);
                        insertStmt.setInt(7, turma);
                        insertStmt.setString(8, aplicacao);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }
                    count++;
                    // Executar o batch a cada BATCH_SIZE registros
                    if (count == BATCH_SIZE) {
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            falhou = true;
                        }
                        try {
                            // A failed insert batch is logged and novos is reduced. The
                            // IOException thrown next leaves the loop through the outer catch, so
                            // later lines are not read and the file is kept.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            throw new IOException("Erro ao executar batch", sqlEx);
                        }
                        count = 0;  // Reseta o contador
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        // Running totals after each full flush, already reduced for failed
                        // batches.
                        logger.info("CoordApp(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Executar o batch restante, se houver
            if (count > 0) {
                // Sends whatever was queued after the last full flush; with count 0 nothing is
                // queued.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    falhou = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("CoordApp(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    throw new IOException("Erro ao executar lotes finais", sqlEx);
                }
            }

        } catch (IOException | SQLException ex) {
            // The finally block still runs before the exception leaves the method, keeping the
            // file because falhou is true. An IOException is rethrown unchanged, and an
            // SQLException is wrapped.
            falhou = true;
            logger.error("Erro durante a operação de salvarCoordApp: ", ex);
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        } finally {
            File fileTxt = new File(FILENAME);
            // A delete that returns false is not logged; the file simply stays.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarCoordApp");
        }
    }



    /**
     * @param FILENAME É o caminho onde está o aquivo txt () *
     */
    public void deletarCoordApp (String FILENAME) throws IOException {
        // Counts DELETE statements that completed, one per matching key.
        int atualizados = 0;
        boolean falhou = false;
        String linha;
        String[] campos = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), ISO_8859_1))){
        // The reader is closed by the outer try and the connection by the inner one; only the
        // inner one catches SQLException.
        try (Connection connection = ConexaoPropertiesHikari.getConnection()){

        // The SELECT only decides whether to delete, and its recnum value is not read.
        String cmd = "SELECT recnum from coordapp WHERE  matricula = ? AND codigo_escola = ? AND ano = ? AND grau_serie = ? AND turno = ? AND turma = ? AND aplicacao = ?";
        PreparedStatement stm = connection.prepareStatement(cmd);
        while ((linha = reader.readLine()) != null) {
            int matricula, codigo_escola, ano, grau_serie, turma;
            String turno, aplicacao;
            try {
                campos = linha.split(Pattern.quote("},{"), -1); /* aqui está sendo usado },{ como delimitador para garantir que a separação cuide dos campos em que o contéudo tem ; */ 
                // o recnum não é usado, mas precisa ser numérico
                Integer.parseInt(campos[0]);
                matricula = Integer.parseInt(campos[1]);
                codigo_escola = Integer.parseInt(campos[2]);
                ano = Integer.parseInt(campos[3]);
                grau_serie = Integer.parseInt(campos[4]);
                turno = campos[5];
                turma = Integer.parseInt(campos[6]);
                aplicacao = campos[7];
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                logger.error("Erro ao processar linha: {} - {}", linha, exception);
                continue; // Deve ser ignorado em caso de erro
            }
            stm.setInt(1, matricula);
            stm.setInt(2, codigo_escola);
            stm.setInt(3, ano);
            stm.setInt(4, grau_serie);
            stm.setString(5, turno);
            stm.setInt(6, turma);
            stm.setString(7, aplicacao);
            
            try (ResultSet res = stm.executeQuery()) {
                if (res.next()) {
                    // A new statement is prepared for each matching line, and it removes every row
                    // with the key, not only the one the SELECT found.
                    String query_d = "DELETE from coordapp WHERE  matricula = ? AND codigo_escola = ? AND ano = ? AND grau_serie = ? AND turno = ? AND turma = ? AND aplicacao = ?";
                    try (PreparedStatement pstmt = connection.prepareStatement(query_d);) {
                        pstmt.setInt(1, matricula);
                        pstmt.setInt(2, codigo_escola);
                        pstmt.setInt(3, ano);
                        pstmt.setInt(4, grau_serie);
                        pstmt.setString(5, turno);
                        pstmt.setInt(6, turma);
                        pstmt.setString(7, aplicacao);
                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("CoordApp excluída: {}",atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        // A failed DELETE is logged, and the loop continues with the next line.
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }
            }
        }
        connection.close();
    } catch (SQLException ex) {
        logger.error("Erro: ", ex);
        throw new IOException(ex);
    }
    }

            // An IOException or an SQL error leaves the method before this point, so the file is
            // kept in those cases. A failed DELETE is logged and also keeps the file; a malformed
            // line is skipped.
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) { 
                logger.info("{} foi deletado!",fileTxt.getName());
            } 
            // Printed to standard output even when the file was kept, with the same wording for
            // any count.
            System.out.println(atualizados + " Registro excluído");
    }

    /**
     * Closing only logs; each method opens and closes its own reader and connection.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em CoordApp.");
    }
}
