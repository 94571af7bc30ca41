/*
 * Loads records from text files into a logfile database table, and removes them again, using
 * connections from ConexaoPropertiesHikari; each record is a line of fields separated by },{.
 * salvarLogFile parses each line and looks up the row by date and recnum. It batches inserts for
 * rows not found and deletes the input file when no database or read error occurred. It then
 * writes the parsed recnums to einternet.500 in the folder read from monitmen. salvarLogFileBkp
 * inserts line by line with its own statement per line, deletarLogFile deletes rows matching each
 * line's date, time and recnum, and in all three a line that fails to parse is logged and skipped.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class LogFile implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(LogFile.class);
    /**
     * Number of queued inserts that triggers an executeBatch in salvarLogFile; whatever remains
     * below this count is flushed once after the read loop.
     */
    private static final int BATCH_SIZE = 118;

/**
 * Each parsed line's date is joined with its HHMMSS time, and a null-safe SELECT then decides
 * whether the line is queued for insertion or skipped as already present.
 */
public void salvarLogFile(String FILENAME) throws IOException {
    int atualizados = 0;
    int novos = 0;
    int count = 0;
    // Stays true until the resources are open, so a null connection (NullPointerException
    // below) also keeps the file.
    boolean manterArquivo = true;
    // Keys (date|recnum) of rows queued in the current unexecuted batch; the SELECT cannot see
    // batched rows, so a key repeated inside one batch would otherwise be queued twice.
    Set<String> pendentes = new HashSet<>();

    String sInsert = "INSERT INTO logfile (recnum, data, codigo_usuario, programa, matricula, texto) VALUES (?,?,?,?,?,?)";
    // <=> is MySQL's null-safe equality, so a NULL date parameter matches rows whose data is NULL,
    // which a plain = comparison never matches.
    String sSelect = "SELECT id FROM logfile WHERE data <=> ? AND recnum = ?";
    ResultSet res = null;
    // Receives the recnum of every line that parses, including lines whose row already existed and
    // was therefore not inserted.
    List<Integer> recnumsInseridos = new ArrayList<>(); // Lista para armazenar os recnums inseridos

    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)
    );
         Connection connection = ConexaoPropertiesHikari.getConnection();
         PreparedStatement insertStmt = connection.prepareStatement(sInsert);
         PreparedStatement selectStmt = connection.prepareStatement(sSelect)) {
        // From here on the finally block deletes the input file unless the catch below sets this
        // back to true.
        manterArquivo = false;

        String linha;
        String[] campos = null;
        int recnum = 0;
        String data = null;
        String hora_min_seg = null;
        int codigo_usuario = 0;
        String programa = null;
        int matricula = 0;
        String texto = null;

        while ((linha = reader.readLine()) != null) {
            try {
                // Quoting makes },{ a literal separator, and the -1 limit keeps trailing empty
                // fields, so a line ending in },{ still yields an empty texto; a line with fewer
                // than seven fields throws ArrayIndexOutOfBoundsException and is skipped.
                campos = linha.split(Pattern.quote("},{"), -1);
                recnum = Integer.parseInt(campos[0]);
                data = campos[1];
                hora_min_seg = campos[2];
                codigo_usuario = Integer.parseInt(campos[3]);
                programa = campos[4];
                matricula = Integer.parseInt(campos[5]);
                texto = campos[6];
                // A ten-space date, the text null or an empty date counts as no date; otherwise
                // the first six characters of hora_min_seg become a time, so 134501 turns data
                // into data + " 13:45:01", and a time shorter than six characters throws
                // StringIndexOutOfBoundsException.
                if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                    String hora = hora_min_seg.substring(0, 2);
                    String minuto = hora_min_seg.substring(2, 4);
                    String segundo = hora_min_seg.substring(4, 6);
                    data = data + " " + hora + ":" + minuto + ":" + segundo;
                }

                // Registra o recnum lido
                recnumsInseridos.add(recnum);

            } catch (ArrayIndexOutOfBoundsException | NumberFormatException | StringIndexOutOfBoundsException exception) {
                logger.info(exception + " linha :" + linha);
                continue;
            }

            // The same no-date test decides whether the SELECT compares against NULL or against
            // the joined date and time string.
            if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                selectStmt.setString(1, data);
            } else {
                selectStmt.setNull(1, java.sql.Types.DATE);
            }

            selectStmt.setInt(2, recnum);
            // The key uses the joined date and time string, so two lines differ in key whenever
            // their date, time or recnum differs.
            String chave = data + "|" + recnum;
            // Flushing before the lookup makes a row queued earlier in this batch visible to the
            // SELECT, so a repeated line finds it and is not queued again.
            if (pendentes.contains(chave)) {
                insertStmt.executeBatch();
                count = 0;
                pendentes.clear();
            }
            res = selectStmt.executeQuery();

            // Only lines with no matching row are inserted; existing rows are left unchanged.
            if (!res.next()) {
                // Set parameters for insert
                insertStmt.setInt(1, recnum);
                if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                    insertStmt.setString(2, data);
                } else {
                    insertStmt.setNull(2, java.sql.Types.DATE);
                }
                insertStmt.setInt(3, codigo_usuario);
                insertStmt.setString(4, programa);
                insertStmt.setInt(5, matricula);
                insertStmt.setString(6, texto);

                insertStmt.addBatch();
                pendentes.add(chave);
                novos++;
                count++;

                // Pending keys are cleared once their rows are executed, because the SELECT can
                // now find those rows itself.
                if (count == BATCH_SIZE) {
                    insertStmt.executeBatch();
                    count = 0;
                    pendentes.clear();
                    logger.info("LogFile(s) cadastrado(s): {}", novos);
                }
            }

        }

        // Flushes the last partial batch; for example, 250 new rows with a batch of 118 run two
        // full batches inside the loop and the remaining 14 here.
        if (count > 0) {
            insertStmt.executeBatch();
            logger.info("LogFile(s) cadastrado(s): {}", novos);
        }
    

    } catch (SQLException | IOException ex) {
        logger.error("Erro: ", ex);
        manterArquivo = true;
    } finally {
        if (res != null) {
            try {
                res.close();
            } catch (SQLException ex) {
                logger.error("Erro ao fechar res: ", ex);
            }
        }

        // Apaga o arquivo FILENAME
        File fileTxt = new File(FILENAME);
        // A failed delete produces no log line and no exception.
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        logger.info("{} Registro(s) cadastrado(s)", novos);

        // Escrever os recnums inseridos em um arquivo chamado "einternet.500" na pasta de gravação,
        // só quando as linhas foram gravadas (arquivo de entrada não mantido)
        try (Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT pasta_gravacao FROM monitmen WHERE 1")) {
            res = selectStmt.executeQuery();

            // The query runs even when the input file was kept, but nothing is written in that
            // case.
            if (!manterArquivo && res.next()) {
                String pastaGravacao = res.getString("pasta_gravacao");
                if (!pastaGravacao.endsWith(java.io.File.separator)) {
                    pastaGravacao += java.io.File.separator;
                }

                // Writing under a .tmp name and moving it afterwards means einternet.500 only
                // appears after the writer is closed; REPLACE_EXISTING overwrites an earlier
                // einternet.500.
                String nomeTemporario = "einternet.500.tmp";
                String nomeFinal = "einternet.500";
                String caminhoTemporario = pastaGravacao + nomeTemporario;
                String caminhoFinal = pastaGravacao + nomeFinal;

                // Criar diretório se não existir
                Files.createDirectories(Paths.get(pastaGravacao));

                // Escrever no arquivo temporário
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(caminhoTemporario))) {

                    // Output layout: two fixed lines, a LOGFILE marker line, then one recnum per
                    // line in input order.
                    writer.write("99999999");
                    writer.newLine();
                    writer.write("99999999");
                    writer.newLine();
                    writer.write("LOGFILE");
                    writer.newLine();

                    for (Integer r : recnumsInseridos) {
                        writer.write(r.toString());
                        writer.newLine();
                    }
                }
                // Renomear o arquivo para o nome final
                Files.move(Paths.get(caminhoTemporario), Paths.get(caminhoFinal), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Arquivo de recnums inseridos gerado com sucesso: {}", caminhoFinal);
            }
        } catch (IOException e) {
            logger.error("Erro ao escrever o arquivo de recnums inseridos: ", e);
        } catch (SQLException ex) {
            // SQL errors from reading monitmen go to java.util.logging rather than the slf4j
            // logger, so they appear wherever that framework is configured.
            java.util.logging.Logger.getLogger(LogFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}

    

    
    /**
     * Inserts each parsed line through its own prepared statement and keeps date and hora_min_seg
     * in separate columns; an insert failure marks the file to keep while the loop continues, and
     * a connection or read error returns before the deletion step.
     */
    public void salvarLogFileBkp(String FILENAME) throws IOException {
        
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        boolean manterArquivo = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;
            int recnum = 0;
            String data = null;
            String hora_min_seg = null;
            int codigo_usuario = 0;
            String programa = null;
            int matricula = 0;
            String texto = null;

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    
                    try{
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    data = campos[1];
                    hora_min_seg = campos[2];
                    codigo_usuario = Integer.parseInt(campos[3]);
                    programa = campos[4];
                    matricula = Integer.parseInt(campos[5]);
                    texto = campos[6];
                    }catch(ArrayIndexOutOfBoundsException | NumberFormatException exception){
                        logger.info(exception + " Linha :" + linha );
                        continue;
                    }

                    
                    String queryInsert = "INSERT INTO logfile (recnum,data,hora_min_seg,codigo_usuario,programa,matricula,texto) VALUES (?,?,?,?,?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        // The date is stored here without the time appended.
                        if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                            pstmt.setString(2, data);
                        } else {
                            pstmt.setNull(2, java.sql.Types.DATE);
                        }
                        pstmt.setString(3, hora_min_seg);
                        pstmt.setInt(4, codigo_usuario);
                        pstmt.setString(5, programa);
                        pstmt.setInt(6,matricula);
                        pstmt.setString(7,texto);
                        pstmt.execute();
                        novos++;
                        logger.info("LogFile(s) cadastrado(s): {}", novos);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        manterArquivo = true;
                    }
                }
                connection.close();
            }

        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            return;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }
        
        // Apaga o arquivo FILENAME
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    
    /**
     * For each parsed line, looks for a row with the same recnum whose data equals TIMESTAMP(date,
     * time) under null-safe comparison, and deletes the rows matching that condition; atualizados
     * counts lines that led to a delete. An IOException propagates to the caller, while an
     * SQLException from the connection or lookup returns without deleting the input file.
     */
    public void deletarLogFile(String FILENAME) throws IOException {

        int atualizados = 0;
        String[] campos = null;
        boolean manterArquivo = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;
            int recnum = 0;
            String data = null;
            String hora_min_seg = null;
            int codigo_usuario = 0;
            String programa = null;
            int matricula = 0;
            

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // TIMESTAMP(?, ?) combines date and time in the database, so the time is passed as
                // its own parameter instead of being joined in Java.
                String cmd = "SELECT id from logfile WHERE  data <=> TIMESTAMP(?, ?) AND recnum = ?";
                PreparedStatement stm = connection.prepareStatement(cmd);
                while ((linha = reader.readLine()) != null) {
                    try {
                    campos = linha.split(Pattern.quote("},{"), -1);
                    recnum = Integer.parseInt(campos[0]);
                    data = campos[1];
                    hora_min_seg = campos[2];
                    codigo_usuario = Integer.parseInt(campos[3]);
                    programa = campos[4];
                    matricula = Integer.parseInt(campos[5]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Linha :" + linha);
                        continue;
                    }

                    if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                        stm.setString(1, data);
                    } else {
                        stm.setNull(1, java.sql.Types.DATE);
                    }
                    stm.setString(2, hora_min_seg);
                    stm.setInt(3, recnum);
                    ResultSet res = stm.executeQuery();

                    // The lookup only gates the DELETE, which uses the same condition and removes
                    // every row that matches it.
                    if (res.next()) {
                        String queryDelete = "DELETE from logfile WHERE  data <=> TIMESTAMP(?, ?) AND recnum = ?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                                pstmt.setString(1, data);
                            } else {
                                pstmt.setNull(1, java.sql.Types.DATE);
                            }
                            pstmt.setString(2, hora_min_seg);
                            pstmt.setInt(3, recnum);
                            pstmt.execute();
                            atualizados++;
                            logger.info(" ID :" + hora_min_seg + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            manterArquivo = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            }
        }

        // Apaga o arquivo FILENAME
        File fileTxt = new File(FILENAME);
        if (!manterArquivo && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

    }

    /**
     * No resources are held in fields, so closing a LogFile only writes a log line; it exists so
     * callers can use try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em LogFile.");
    }

}
