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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JdbcUtil;
import util.StringUtils;

/**
 * Classe responsável por gerenciar o horário de aulas no banco de dados.
 * Fornece métodos para salvar e deletar registros de horário de aulas com base em informações fornecidas em um arquivo.
 */

public class HorarioA implements AutoCloseable{

    static final Logger logger = LoggerFactory.getLogger(HorarioA.class);    

    /** Tamanho do lote para operações em batch */
    private static final int BATCH_SIZE = 118;  // Tamanho do lote para operações em batch

    /**
    * Salva as informações do horário de aulas no banco de dados.
    * O método lê um arquivo de texto e insere ou atualiza os registros no banco de dados com base em informações existentes.
    * 
    * @param FILENAME O nome do arquivo que contém os dados do horário de aulas.
    */
    public void salvarHorarioA(String FILENAME) throws IOException {
        // Each line of the file is one record whose fields are separated by "},{". A line is
        // matched on school, year, grade, shift, class, weekday and start time. A match is updated
        // and anything else is inserted. Errors are logged and never rethrown, so a missing file
        // or a failed connection still ends in the finally block.
        logger.info("Iniciando salvarHorarioA");
        int atualizados = 0;
        int novos = 0;
        // Counts update and insert statements queued together since the last flush. Skipped and
        // unchanged lines do not add to it.
        int count = 0;
        int pendentesAtualizados = 0;
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement(
                "SELECT * FROM horarioa WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND dia_semana=? AND hora_inicial=?");
            PreparedStatement updateStmt = connection.prepareStatement(
                "UPDATE horarioa SET recnum=?, hora_final=?, horario=?, disciplina=?, professor1=?, professor2=?, cod_disciplina=?, cod_professor1=?, cod_professor2=?, disc_Itinerario=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement(
                "INSERT INTO horarioa (recnum, codigo_escola, ano, grau_Serie, turno, turma, dia_semana, hora_inicial, hora_final, horario, disciplina, professor1, professor2, cod_disciplina, cod_professor1, cod_professor2, disc_Itinerario) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )")) {
            manterArquivo = false;

            String linha = null;
            String[] campos = null;

            while ((linha = reader.readLine()) != null) {
                int recnum, codigo_escola, ano, grau_serie, turma, dia_semana, cod_disciplina, cod_professor1, cod_professor2, disc_itinerario;
                String turno, hora_inicial, hora_final, horario, disciplina, professor1, professor2;

                try {
                    int i = 0;
                    // Pattern.quote is needed because "{" and "}" are regex metacharacters. The
                    // limit of -1 keeps trailing empty fields, so "1},{2},{" yields three fields,
                    // the last one empty.
                    campos = linha.split(Pattern.quote("},{"),-1);

                    // Fields must come in this order. A line with fewer than 17 fields, or with a
                    // non-numeric integer field, is logged and skipped. Fields past the 17th are
                    // ignored.
                    recnum = Integer.parseInt(campos[i++]);
                    codigo_escola = Integer.parseInt(campos[i++]);
                    ano = Integer.parseInt(campos[i++]);
                    grau_serie = Integer.parseInt(campos[i++]);
                    turno = campos[i++];
                    turma = Integer.parseInt(campos[i++]);
                    dia_semana = Integer.parseInt(campos[i++]);
                    hora_inicial = campos[i++];
                    hora_final = campos[i++];
                    horario = campos[i++];
                    disciplina = campos[i++];
                    professor1 = campos[i++];
                    professor2 = campos[i++];
                    cod_disciplina = Integer.parseInt(campos[i++]);
                    cod_professor1 = Integer.parseInt(campos[i++]);
                    cod_professor2 = Integer.parseInt(campos[i++]);
                    disc_itinerario = Integer.parseInt(campos[i++]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pular esta linha e continuar o loop
                }  

                // Queued inserts are not seen by the lookup, so the insert batch is run before a
                // key already queued for insert is looked up again.
                String chave = codigo_escola + "},{" + ano + "},{" + grau_serie + "},{" + turno + "},{" + turma + "},{" + dia_semana + "},{" + hora_inicial;
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                        manterArquivo = true;
                    }
                    pendentes.clear();
                }

                // These seven values are the lookup key and must follow the order of the WHERE
                // clause. Only the first matching row is used.
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, grau_serie);
                selectStmt.setString(4, turno);
                selectStmt.setInt(5, turma);
                selectStmt.setInt(6, dia_semana);
                selectStmt.setString(7, hora_inicial);

                try(ResultSet res = selectStmt.executeQuery()){
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        // The stored row is rebuilt from the second column onward, with each value
                        // followed by "},{". The line counts as unchanged only if this text equals
                        // the raw line, with or without a separator after its last field, including
                        // column order and formatting.
                        StringBuilder result = new StringBuilder();
                        // Começa a partir do índice 2 para ignorar a coluna de ID
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }

                        // An unchanged line ends the iteration here, so it never counts toward the
                        // batch.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue; //item está igual   
                        }

                        // The key columns are left as they are and only the rest are overwritten.
                        // The first column of SELECT * is read as the row id.
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setString(i++, hora_final);
                        updateStmt.setString(i++, horario);
                        updateStmt.setString(i++, disciplina);
                        updateStmt.setString(i++, professor1);
                        updateStmt.setString(i++, professor2);
                        updateStmt.setInt(i++, cod_disciplina);
                        updateStmt.setInt(i++, cod_professor1);
                        updateStmt.setInt(i++, cod_professor2);
                        updateStmt.setInt(i++, disc_itinerario);
                        updateStmt.setInt(i++, res.getInt(1)); // Usar o ID na cláusula WHERE
                        updateStmt.addBatch();
                        atualizados++;
                        pendentesAtualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, recnum);
                        insertStmt.setInt(i++, codigo_escola);
                        insertStmt.setInt(i++, ano);
                        insertStmt.setInt(i++, grau_serie);
                        insertStmt.setString(i++, turno);
                        insertStmt.setInt(i++, turma);
                        insertStmt.setInt(i++, dia_semana);
                        insertStmt.setString(i++, hora_inicial);
                        insertStmt.setString(i++, hora_final);
                        insertStmt.setString(i++, horario);
                        insertStmt.setString(i++, disciplina);
                        insertStmt.setString(i++, professor1);
                        insertStmt.setString(i++, professor2);
                        insertStmt.setInt(i++, cod_disciplina);
                        insertStmt.setInt(i++, cod_professor1);
                        insertStmt.setInt(i++, cod_professor2);
                        insertStmt.setInt(i++, disc_itinerario);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }
                
                    count++;

                    // A cada BATCH_SIZE registros, executa o lote e reinicia a contagem
                    if (count == BATCH_SIZE) {
                        // The update batch runs before the insert batch, each in its own try, so a
                        // failed update batch does not skip the inserts. Either way the error is
                        // logged and count is reset. For example, 100 updates plus 18 inserts
                        // reach 118 and flush both.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                            manterArquivo = true;
                            //A lógica continua sem parar o processo
                        }
                        count = 0;
                        pendentesAtualizados = 0;
                        pendentes.clear();
                        logger.info("HorarioA(s): {} atualizados, {} novos",atualizados, novos);
                    }
                    
                } catch (SQLException sqlEx) {
                    // A failed lookup affects only this line, and the loop moves on to the next
                    // one.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                }    
            }

            // Executa o lote final se houver registros restantes
            if (count > 0) {
                // Flushes whatever is left, always fewer than BATCH_SIZE statements.
                try {
                    updateStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    atualizados -= JdbcUtil.naoGravadas(sqlEx, pendentesAtualizados);
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("HorarioA(s): {} atualizados, {} novos",atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    novos -= JdbcUtil.naoGravadas(sqlEx, pendentes.size());
                    manterArquivo = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarHorarioA: ", ex);
            manterArquivo = true;
        } finally {
            // The input file is deleted only when no connection, read or database error occurred,
            // so a failed run can be repeated from the same file.
            File fileTxt = new File(FILENAME);         
            if (!manterArquivo && fileTxt.delete()) {  
                logger.info("{} foi deletado!", fileTxt.getName());  
            }

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);          
            logger.info("Finalizando salvarHorarioA");
        }
    }


    /**
    * Deleta os registros de horário de aulas do banco de dados com base em informações fornecidas em um arquivo.
    * O método lê um arquivo de texto e deleta os registros correspondentes do banco de dados.
    * 
    * @param FILENAME O nome do arquivo que contém os dados dos registros a serem deletados.
    */
    public void deletarHorarioA(String FILENAME) throws IOException {
        // Lines use the same layout as the save file. Fields 1 to 7 form the lookup key, and each
        // match is queued for deletion by its row id.
        logger.info("Iniciando deletarHorarioA");
  
        int excluido = 0;
        // Counts every line that reached the lookup, matched or not, so a flush may carry fewer
        // deletes than BATCH_SIZE.
        int count = 0;
        int batchsize =BATCH_SIZE;
        int recnum;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))){
            String linha = null;
            String[] campos = null;  

            try(Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement(
                "SELECT id FROM horarioa WHERE codigo_escola=? AND ano=? AND grau_serie=? AND turno=? AND turma=? AND dia_semana=? AND hora_inicial=?");
            PreparedStatement deleteStmt = connection.prepareStatement(
                "DELETE FROM horarioa WHERE id=?")) {
                manterArquivo = false;
            
                while ((linha = reader.readLine()) != null) {

                    int codigo_escola, ano, grau_serie,  turma, dia_semana;
                    String turno, hora_inicial;

                    try {
                        
                        campos = linha.split(Pattern.quote("},{"),-1);
                        // Field 0 must still parse as an integer. A line with fewer than eight
                        // fields, or with a bad number, is skipped.
                        recnum = Integer.parseInt(campos[0]);
                        codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        grau_serie = Integer.parseInt(campos[3]);
                        turno = campos[4];
                        turma = Integer.parseInt(campos[5]);
                        dia_semana = Integer.parseInt(campos[6]);
                        hora_inicial = campos[7];

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                        continue; // Pular esta linha e continuar o loop
                    }                 

                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setInt(2, ano);
                    selectStmt.setInt(3, grau_serie);
                    selectStmt.setString(4, turno);
                    selectStmt.setInt(5, turma);
                    selectStmt.setInt(6, dia_semana);
                    selectStmt.setString(7, hora_inicial);

                    ResultSet res = null; 
  
                    try {
                        res = selectStmt.executeQuery();
                            
                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1));
                            // Adiciona ao lote para exclusão
                            deleteStmt.addBatch();
                            excluido++;
                        }
                        count++;

                        // A cada BATCH_SIZE registros, executa o lote e reinicia a contagem
                        if (count == batchsize) {
                            // A failure here is caught by the per-line handler below and logged
                            // against the current line.
                            count = 0;
                            deleteStmt.executeBatch();
                            logger.info("HorarioA(s): {}",excluido);
                        }

                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        manterArquivo = true;
                    }                    

                }

                // Executa o lote final se houver registros restantes
                if (count > 0) {
                    // A failure here goes to the outer catch, so the final progress log is
                    // skipped.
                    deleteStmt.executeBatch(); // Executa o lote final
                    logger.info("HorarioA(s):" + excluido);
                }

            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            manterArquivo = true;
        } finally {  

            File fileTxt = new File(FILENAME);            
            
            if (!manterArquivo && fileTxt.delete()) {  
                logger.info("{} foi deletado!", fileTxt.getName());  
            }

            logger.info("{} Registro(s) excluído(s)", excluido);          
            logger.info("Finalizando deletarHorarioA");

        }
    }
    
    /**
     * Only logs. Each method opens and closes its own file, connection and statements.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em HorarioA.");
    }

}
