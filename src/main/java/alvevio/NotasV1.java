package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.JdbcUtil;

/**
 * Loads grade lines from a text file separated by "},{" into the notas table, and deletes matching
 * rows. Each input file is deleted once processing ends, unless reading it, the connection, a
 * statement or a batch failed. close only logs and holds no resources.
 */
public class NotasV1 implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(NotasV1.class);
    // Defina o tamanho do lote apropriado para o seu ambiente
    private static final int BATCH_SIZE = 118; // Ajuste conforme necessário

    public void salvarNotas(String FILENAME) throws IOException {
        logger.info("Iniciando salvarNotas");

        int registros = 0;
        int lote = 0; // Contador de lotes
        int count = 0; // Contador de linhas processadas
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;

        // Upsert: insere ou atualiza o registro existente
        String sql = "INSERT INTO notas (recnum, matricula, codigo_escola, ano, cod_disciplina, "
                + "etapa, aval1, aval2, aval3, aval4, aval5, aval6, aval7, aval8, aval9, "
                + "pontos_extras, med_avaliacoes, rec_paralela, media_interna, media_externa, "
                + "media_da_etapa, faltas,  faltas_acum, cls_disc_turma, "
                + "cls_disc_serie, status, status_mensagem, normal_dependen, oculta_nota, "
                + "cod_itinerario, em_1_itinerario ) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )"
                + "ON DUPLICATE KEY UPDATE "
                + "recnum=?, aval1=?, aval2=?, aval3=?, aval4=?, aval5=?, aval6=?, aval7=?, aval8=?, aval9=?, "
                + "pontos_extras=?, med_avaliacoes=?, rec_paralela=?, media_interna=?, media_externa=?, "
                + "media_da_etapa=?, faltas=?, faltas_acum=?, cls_disc_turma=?, "
                + "cls_disc_serie=?, status=?, status_mensagem=?, normal_dependen=?, oculta_nota=?, "
                + "cod_itinerario=?, em_1_itinerario=?";

        try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                var upsertStmt = connection.prepareStatement(sql)) {
            manterArquivo = false;

            String linha;
            String[] campos = null;

            while ((linha = reader.readLine()) != null) {

                // Declara as variáveis de controle
                int recnum, matricula, codigo_escola, ano, cod_disciplina, aval1, aval2, aval3, aval4, aval5, aval6, aval7,
                        aval8, aval9,
                        pontos_extras, med_avaliacoes, rec_paralela, media_interna, media_externa, media_da_etapa, faltas,
                        faltas_acum, cls_disc_turma, cls_disc_serie, oculta_nota,
                        cod_itinerario, em_1_itinerario;
                String etapa; // Declara a variável antes do try
                String status, status_mensagem, normal_dependen;

                try {
                    // Dividir a linha em partes usando Pattern.quote para evitar problemas com regex
                    campos = linha.split(Pattern.quote("},{"), -1); // -1 para incluir campos vazios, se houver

                    // Verificar se o número correto de campos foi obtido
                    final int EXPECTED_FIELDS = 32;
                    // split with limit -1 keeps trailing empty strings, so "1},{2},{" gives 3
                    // parts and empty fields at the end still count. A line must have exactly 32
                    // parts. Only the first 31 are read below and the last is ignored.
                    if (campos.length != EXPECTED_FIELDS) {
                        logger.warn("Linha ignorada: número incorreto de campos ({}) - {}", campos.length, linha);
                        continue; // Pula para a próxima linha
                    }

                    // Extrair os valores dos campos usando um índice
                    int i = 0;
                    recnum = JdbcUtil.parseIntSafe(campos[i++]);
                    matricula = JdbcUtil.parseIntSafe(campos[i++]);
                    codigo_escola = JdbcUtil.parseIntSafe(campos[i++]);
                    ano = JdbcUtil.parseIntSafe(campos[i++]);
                    cod_disciplina = JdbcUtil.parseIntSafe(campos[i++]);
                    // etapa and the three status strings are passed on exactly as read, with no
                    // trimming.
                    etapa = campos[i++]; // String
                    aval1 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval2 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval3 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval4 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval5 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval6 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval7 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval8 = JdbcUtil.parseIntSafe(campos[i++]);
                    aval9 = JdbcUtil.parseIntSafe(campos[i++]);
                    pontos_extras = JdbcUtil.parseIntSafe(campos[i++]);
                    med_avaliacoes = JdbcUtil.parseIntSafe(campos[i++]);
                    rec_paralela = JdbcUtil.parseIntSafe(campos[i++]);
                    media_interna = JdbcUtil.parseIntSafe(campos[i++]);
                    media_externa = JdbcUtil.parseIntSafe(campos[i++]);
                    media_da_etapa = JdbcUtil.parseIntSafe(campos[i++]);
                    faltas = JdbcUtil.parseIntSafe(campos[i++]);
                    faltas_acum = JdbcUtil.parseIntSafe(campos[i++]);
                    cls_disc_turma = JdbcUtil.parseIntSafe(campos[i++]);
                    cls_disc_serie = JdbcUtil.parseIntSafe(campos[i++]);
                    status = campos[i++]; // String
                    status_mensagem = campos[i++]; // String
                    normal_dependen = campos[i++]; // String
                    oculta_nota = JdbcUtil.parseIntSafe(campos[i++]);
                    cod_itinerario = JdbcUtil.parseIntSafe(campos[i++]);
                    em_1_itinerario = JdbcUtil.parseIntSafe(campos[i++]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Loga a exceção e a linha problemática
                    logger.error("Erro ao processar linha: {} - {}", exception, linha);
                    // A line that fails here is skipped and not counted, so it never reaches the
                    // statement.
                    continue; // Pula para a próxima linha
                }

                // These values must follow the INSERT column list exactly, because the parameters
                // are bound by position.
                try {
                    // Chama o método auxiliar para preencher os parâmetros na ordem correta
                    JdbcUtil.preencherParametros(upsertStmt, 1, // Começa no índice 1 para a primeira parte do INSERT
                            recnum, matricula, codigo_escola, ano, cod_disciplina, etapa, aval1, aval2, aval3, aval4, aval5, aval6,
                            aval7, aval8, aval9,
                            pontos_extras, med_avaliacoes, rec_paralela, media_interna, media_externa, media_da_etapa, faltas,
                            faltas_acum,
                            cls_disc_turma, cls_disc_serie, status, status_mensagem, normal_dependen, oculta_nota,
                            cod_itinerario, em_1_itinerario);

                    // Parameters are positional. The INSERT part has 31 placeholders (1 to 31), so
                    // the UPDATE part starts at 32 and takes 26 more, 57 in all. A new column must
                    // be added to both lists, and this start index shifted to match.
                    JdbcUtil.preencherParametros(upsertStmt, 32, // Começa no índice após os parâmetros do INSERT
                            recnum, aval1, aval2, aval3, aval4, aval5, aval6, aval7, aval8, aval9, pontos_extras, med_avaliacoes,
                            rec_paralela,
                            media_interna, media_externa, media_da_etapa, faltas, faltas_acum, cls_disc_turma, cls_disc_serie,
                            status, status_mensagem, normal_dependen, oculta_nota, cod_itinerario, em_1_itinerario);

                    upsertStmt.addBatch();
                    count++;
                    registros++;

                    // count holds the rows queued since the last flush. With BATCH_SIZE 118, 300
                    // good lines give batches 1 and 2 of 118 here and batch 3 of 64 after the
                    // loop.
                    if (count >= BATCH_SIZE) {
                        lote++;
                        manterArquivo |= !JdbcUtil.executeBatch(upsertStmt, "UPSERT", "notas", lote); // Usando o método auxiliar
                        count = 0; // Reseta o contador de linhas por lote
                    }
                } catch (SQLException e) {
                    // A row that fails to bind is logged and dropped, and the loop moves on to the
                    // next line.
                    logger.error("Erro durante a operação: ", e);
                    manterArquivo = true;
                }
            }

            // Executar os lotes finais se houver algum restante
            if (count > 0) {
                lote++;
                manterArquivo |= !JdbcUtil.executeBatch(upsertStmt, "UPSERT", "notas", lote); // Usando o método auxiliar
            }

        } catch (IOException | SQLException ex) {
            // A failure opening the file or getting a connection ends up here, and the finally
            // block then keeps the input file.
            logger.error("Erro durante a operação de salvarNotas: ", ex);
            manterArquivo = true;

        } finally {
            // Excluir o arquivo de texto
            File fileTxt = new File(FILENAME);
            // The file is kept when the import never started, a line failed to bind or a batch
            // failed.
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("Finalizando salvarNotas");
        }
    }

    /**
     * Reads the same line layout as salvarNotas but needs only the first six parts: recnum, four
     * numeric key fields and etapa. Any further parts are ignored.
     */
    public void deletarNotas(String FILENAME) throws IOException {
        logger.info("Iniciando deletarNotas");
        int excluido = 0;
        int pendentes = 0;
        int count = 0;
        int matricula, codigo_escola, ano, cod_disciplina;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean manterArquivo = true;
        String etapa;

        try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                var selectStmt = connection.prepareStatement(
                        "SELECT id FROM notas WHERE matricula=? AND codigo_escola=? AND ano=? AND cod_disciplina=? AND etapa=?"); var deleteStmt = connection.prepareStatement("DELETE FROM notas WHERE id=?")) {
            manterArquivo = false;
            String linha;
            String[] campos = null;

            while ((linha = reader.readLine()) != null) {
                try {
                    // Dividir a linha em partes usando "},{" como delimitador, tratando possíveis problemas
                    campos = linha.split(Pattern.quote("},{"), -1); // O -1 mantém os campos vazios, se houver

                    // Extrair os valores dos campos de interesse (matricula, codigo_escola, ano, cod_disciplina)
                    int recnum = Integer.parseInt(campos[0]); // Número do registro
                    // Integer.parseInt is called directly here, so an empty or non-numeric part
                    // among the first five, recnum included, rejects the line.
                    matricula = Integer.parseInt(campos[1]); // Matrícula
                    codigo_escola = Integer.parseInt(campos[2]); // Código da escola
                    ano = Integer.parseInt(campos[3]); // Ano
                    cod_disciplina = Integer.parseInt(campos[4]); // Código da disciplina
                    etapa = campos[5]; // Recupera a etapa da linha

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Loga a exceção e a linha problemática
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue; // Pula para a próxima linha
                }

                // Preenche os parâmetros na ordem correta
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, cod_disciplina);

                selectStmt.setString(5, etapa);

                ResultSet res = null;

                try {
                    res = selectStmt.executeQuery();

                    // Only the first matching id is queued for each line. Other rows with the same
                    // key remain.
                    if (res.next()) {
                        deleteStmt.setInt(1, res.getInt(1));
                        // Deletes run only when the batch is flushed, so a line repeated within
                        // one batch finds the same id again and queues it twice.
                        deleteStmt.addBatch();
                        excluido++;
                        pendentes++;
                    }

                    // count advances for every line whose lookup ran, found or not, so a flush may
                    // carry fewer than 118 deletes or none at all.
                    if (++count == BATCH_SIZE) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            excluido -= JdbcUtil.naoGravadas(sqlEx, pendentes);
                            manterArquivo = true;
                        }
                        pendentes = 0;
                        count = 0;
                        logger.info("Nota(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    manterArquivo = true;
                }
            }

            // Executa os lotes finais se houver algum restante
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    excluido -= JdbcUtil.naoGravadas(sqlEx, pendentes);
                    manterArquivo = true;
                }
                logger.info("Nota(s): {} excluídos", excluido);
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de deleteNotas: ", ex);
            manterArquivo = true;

        } finally {
            // Excluir o arquivo de texto
            File fileTxt = new File(FILENAME);
            if (!manterArquivo && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteNotas");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Notas.");
    }

}
