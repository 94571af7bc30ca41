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

import util.StringUtils;

/**
 * Classe responsável por gerenciar o horário de professores no banco de dados.
 * Inclui métodos para salvar e deletar os horários.
 */
public class HorarioP implements AutoCloseable{

    static final Logger logger = LoggerFactory.getLogger(HorarioP.class);

    /** Tamanho do lote para operações em batch */
    private static final int BATCH_SIZE = 118;  // Tamanho do lote para operações em batch

    /**
    * Salva ou atualiza as informações de horário do professor a partir de um arquivo.
    * 
    * @param FILENAME O nome do arquivo que contém as informações de horário do professor.
    */
    public void salvarHorarioP(String FILENAME) throws IOException{
        // Lookup uses only year, weekday, horario and professor. A match has every column
        // overwritten, including school, shift and class, unless the line equals the stored row.
        logger.info("Iniciando salvarhorarioP");

        int atualizados = 0;
        int novos = 0;
        // Counts update and insert statements queued together since the last flush. Skipped and
        // unchanged lines do not add to it.
        int count = 0;
        Set<String> pendentes = new HashSet<>();
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                 "SELECT * FROM horariop WHERE ano=? AND dia_semana=? AND horario=? AND professor=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                 "UPDATE horariop SET recnum=?, codigo_escola=?, ano=?, grau_serie=?, turno=?, turma=?, dia_semana=?, hora_inicial=?, hora_final=?, horario=?, professor=?, sala=?, proposito=?, disciplina=?, professor1=?, professor2=?, cod_disciplina=?, disc_itinerario=?, super_turma=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                 "INSERT INTO horariop (recnum, codigo_escola, ano, grau_serie, turno, turma, dia_semana, hora_inicial, hora_final, horario, professor, sala, proposito, disciplina, professor1, professor2, cod_disciplina, disc_itinerario, super_turma ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )")) {
            manterArquivo = false;

            String linha = null;
            String[] campos = null;

            while ((linha = reader.readLine()) != null) {
                int recnum, codigo_escola, ano, grau_serie, turma, dia_semana, professor;
                String turno, horario, hora_inicial, hora_final, sala, proposito, cod_disciplina, disc_itinerario, super_turma, disciplina, professor1, professor2;

                // Pattern.quote is needed because "{" and "}" are regex metacharacters. The limit
                // of -1 keeps trailing empty fields, so "1},{2},{" gives three fields.
                campos = linha.split(Pattern.quote("},{"),-1);

                try{
                    int i = 0;
                    // Exactly this order is expected, and at least 19 fields are required. Only
                    // recnum, school, year, grade, class, weekday and professor must be integers.
                    // The last five fields are stored as text.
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
                    professor = Integer.parseInt(campos[i++]);
                    sala = campos[i++];
                    proposito = campos[i++];
                    disciplina = campos[i++];
                    professor1 = campos[i++];
                    professor2 = campos[i++];
                    cod_disciplina = campos[i++];
                    disc_itinerario = campos[i++];
                    super_turma = campos[i++];                    
    
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pular esta linha e continuar o loop
                }                 

                // Queued inserts are not seen by the lookup, so the insert batch is run before a
                // key already queued for insert is looked up again.
                String chave = ano + "},{" + dia_semana + "},{" + horario + "},{" + professor;
                if (pendentes.contains(chave)) {
                    try {
                        insertStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        manterArquivo = true;
                    }
                    pendentes.clear();
                }

                // The order must match the WHERE clause of selectStmt. If several rows match, only
                // the first is used.
                selectStmt.setInt(1, ano);
                selectStmt.setInt(2, dia_semana);
                selectStmt.setString(3, horario);
                selectStmt.setInt(4, professor);

                try(ResultSet res = selectStmt.executeQuery()){
                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        // The stored row is rebuilt from the second column onward, with each value
                        // followed by "},{". It must equal the raw line (with or without a
                        // separator after its last field), so the table's
                        // column order has to match the file's field order.
                        StringBuilder result = new StringBuilder();

                        // Começa a partir do índice 2 para ignorar a coluna de ID
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
    
                        // An unchanged line ends the iteration here and does not count toward the
                        // batch.
                        if (StringUtils.mesmaLinha(result.toString(), linha)) {
                            continue; //item está igual 
                        }
                        
                        // Parameters follow the SET list, with the row id last. The first column
                        // of SELECT * is read as that id.
                        int i = 1;
                        updateStmt.setInt(i++, recnum);
                        updateStmt.setInt(i++, codigo_escola);
                        updateStmt.setInt(i++, ano);
                        updateStmt.setInt(i++, grau_serie);
                        updateStmt.setString(i++, turno);
                        updateStmt.setInt(i++, turma);
                        updateStmt.setInt(i++, dia_semana);
                        updateStmt.setString(i++, hora_inicial);
                        updateStmt.setString(i++, hora_final);
                        updateStmt.setString(i++, horario);
                        updateStmt.setInt(i++, professor);
                        updateStmt.setString(i++, sala);
                        updateStmt.setString(i++, proposito);
                        updateStmt.setString(i++, disciplina);
                        updateStmt.setString(i++, professor1);
                        updateStmt.setString(i++, professor2);
                        updateStmt.setString(i++, cod_disciplina);
                        updateStmt.setString(i++, disc_itinerario);
                        updateStmt.setString(i++, super_turma);                        
                        updateStmt.setInt(i++, res.getInt(1)); // Usar o ID na cláusula WHERE
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        // Parameters follow the column list of the INSERT, which is the same order
                        // as the file fields.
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
                        insertStmt.setInt(i++, professor);
                        insertStmt.setString(i++, sala);
                        insertStmt.setString(i++, proposito);
                        insertStmt.setString(i++, disciplina);
                        insertStmt.setString(i++, professor1);
                        insertStmt.setString(i++, professor2);
                        insertStmt.setString(i++, cod_disciplina);
                        insertStmt.setString(i++, disc_itinerario);
                        insertStmt.setString(i++, super_turma);
                        insertStmt.addBatch();
                        pendentes.add(chave);
                        novos++;
                    }
                
                    // Totals grow when statements are queued, not when they succeed, so logged
                    // counts include rows from a batch that later fails.
                    count++;

                    // A cada BATCH_SIZE registros, executa o lote e reinicia a contagem
                    if (count == BATCH_SIZE) {

                        // Update and insert batches share one counter. For example, 60 updates
                        // plus 58 inserts reach 118 and flush both. The inserts run even when the
                        // update batch throws, and count is still reset.
                        try {
                            updateStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            manterArquivo = true;
                        }
                        count = 0;
                        pendentes.clear();
                        logger.info("horarioP(s): {} atualizados, {} novos",atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                        // A failed lookup affects only this line, and processing continues with
                        // the next one.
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
                    manterArquivo = true;
                }
                try {
                    insertStmt.executeBatch();
                    logger.info("horarioP(s): {} atualizados, {} novos",atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    manterArquivo = true;
                }
            }
    
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarhorarioP: ", ex);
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
            logger.info("Finalizando salvarhorarioP");
        }

    }

    /**
    * Deleta informações de horário de professores com base nos dados fornecidos no arquivo.
    * 
    * @param FILENAME O nome do arquivo que contém as informações de horário a serem deletadas.
    * @throws IOException Se ocorrer um erro de I/O ao ler o arquivo.
    */
    public void deletarHorarioP(String FILENAME) throws IOException {
        // Only fields 2, 6, 9 and 10 (year, weekday, horario, professor) drive the lookup, at the
        // same positions as in salvarHorarioP. The outer catch logs an IOException, including a
        // missing file, and the file is kept.
        logger.info("Inciciando deletarhorarioP");
    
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
            
            try (Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                    "SELECT id FROM horariop WHERE ano=? AND dia_semana=? AND horario=? AND professor=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM horariop WHERE id=?")

            ) {
                manterArquivo = false;

                while ((linha = reader.readLine()) != null) {
                    
                    int ano, dia_semana, professor;
                    String horario;


                    try{
                        campos = linha.split(Pattern.quote("},{"), -1);
                        // Every line still needs at least 19 fields, and fields 0, 1, 3 and 5 must
                        // parse as integers, or it is skipped. This holds even though those fields
                        // play no part in the lookup.
                        recnum = Integer.parseInt(campos[0]);
                        int codigo_escola = Integer.parseInt(campos[1]);
                        ano = Integer.parseInt(campos[2]);
                        int grau_serie = Integer.parseInt(campos[3]);
                        String turno = campos[4];
                        int turma = Integer.parseInt(campos[5]);
                        dia_semana = Integer.parseInt(campos[6]);
                        String hora_inicial = campos[7];
                        String hora_final = campos[8];
                        horario = campos[9];
                        professor = Integer.parseInt(campos[10]);
                        String sala = campos[11];
                        String proposito = campos[12];
                        String disciplina = campos[13];
                        String professor1 = campos[14];
                        String professor2 = campos[15];
                        String cod_disciplina = campos[16];
                        String disc_itinerario = campos[17];
                        String super_turma = campos[18];                       

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar linha: {} - {}", linha, exception);
                            continue; // Pular esta linha e continuar o loop
                     }

                    // The order must match the WHERE clause of selectStmt. Only the first matching
                    // row is queued.
                    selectStmt.setInt(1, ano);
                    selectStmt.setInt(2, dia_semana);
                    selectStmt.setString(3, horario);
                    selectStmt.setInt(4, professor);

                    ResultSet res = null;

                    try {
                        res = selectStmt.executeQuery();

                        if (res.next()) {
                            deleteStmt.setInt(1, res.getInt(1)); // Configura o parâmetro para o ID
                            deleteStmt.addBatch(); // Adiciona ao lote para exclusão
                            excluido++;
                        } 

                        count++;

                        // A cada BATCH_SIZE registros, executa o lote e reinicia a contagem
                        if (count == batchsize) {
                            // A failed flush is logged and the counter is reset, so later lines
                            // keep batching.
                            try {
                                deleteStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                manterArquivo = true;
                            }
                            count = 0;
                            logger.info("horarioP(s): {} excluídos", excluido);
                        }

                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        manterArquivo = true;
                    }                                
                }

                // Executa o lote final se houver registros restantes
                if (count > 0) {
                    try {
                        // Flushes the remaining deletes after the last line. A failure is logged
                        // and does not stop the finally block.
                        deleteStmt.executeBatch();
                        logger.info("horarioP(s): {} excluídos", excluido);
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar lotes finais: ", sqlEx);
                        manterArquivo = true;
                    }
                }    

            }

        } catch (IOException | SQLException ex) {
                logger.error("Erro durante a operação de deletehorarioP: ", ex);
                manterArquivo = true;
        } finally {
            // The input file is kept after a database failure, a read IOException or a null
            // connection.
            File fileTxt = new File(FILENAME);         

            if (!manterArquivo && fileTxt.delete()) {  
                logger.info("{} foi deletado!", fileTxt.getName());  
            }

            logger.info("{} Registro(s) excluído(s)", excluido);          
            logger.info("Finalizando deletehorarioP");
            logger.info("Finalizando deletarhorarioP");
        }

    }

    /**
     * Only logs. Each method opens and closes its own file, connection and statements.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em HorarioP.");
    }
}
