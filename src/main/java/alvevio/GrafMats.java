/*
 * Loads "},{"-separated lines into table grafmats. A line updates the row matching its six key
 * fields (matricula, codigo_escola, ano, cod_disciplina, etapa, avaliacao) or inserts a new one;
 * deletarGrafMats removes the rows whose key matches. Each line is parsed into the instance
 * fields. preencherChave then binds the six key fields into any statement from a given parameter
 * index, so the lookup, the UPDATE's WHERE and the DELETE all match on one key. A lookup per line
 * decides whether to update, insert, delete or do nothing. The file is deleted only when the run
 * reached its end and no single write failed.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Same file format and upsert flow as AlveVio, for table grafmats. Here a row is identified by
 * six key fields instead of one.
 */
public class GrafMats {

    private static final Logger logger = LoggerFactory.getLogger(GrafMats.class);

    /**
     * These hold the current line and are not cleared between lines. After a parse failure, the
     * logged values may therefore come from an earlier line, or be 0 or null before any line
     * parsed.
     */
    private int recnum, matricula, codigo_escola, ano, cod_disciplina, nota_aluno, media_turma, media_serie;
    private String etapa, avaliacao;

    // Preenche os campos que identificam a média a partir do parâmetro indicado
    private void preencherChave(PreparedStatement pstmt, int inicio) throws SQLException {
        // Fills parameters inicio to inicio+5 in the order the WHERE clauses of this class list
        // the key columns.
        pstmt.setInt(inicio, matricula);
        pstmt.setInt(inicio + 1, codigo_escola);
        pstmt.setInt(inicio + 2, ano);
        // For key matching, cod_disciplina is bound as text, so 7 becomes "7". The UPDATE and
        // INSERT below write it with setInt.
        pstmt.setString(inicio + 3, String.valueOf(cod_disciplina));
        pstmt.setString(inicio + 4, etapa);
        pstmt.setString(inicio + 5, avaliacao);
    }

    public void salvarGrafMats(String FILENAME) throws IOException {
        int atualizados = 0,
                novos = 0;
        String campos[] = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection()) {
            // Prepared once per file and reused for every line. preencherChave rebinds all six
            // parameters each time, so no key value carries over from the previous lookup.
            String cmd = "SELECT matricula from grafmats WHERE  matricula = ? AND codigo_escola = ? AND ano = ? AND cod_disciplina = ? AND etapa = ? AND avaliacao = ?";
            PreparedStatement stm = connection.prepareStatement(cmd);
            String linha;

            while ((linha = reader.readLine()) != null) {
                try {
                    // A line needs ten fields, at indices 0 to 9. etapa and avaliacao are taken as
                    // text and may be empty. A short line throws ArrayIndexOutOfBoundsException
                    // and is skipped, and fields past the tenth are ignored.
                    campos = linha.split(Pattern.quote("},{"), -1);

                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    cod_disciplina = Integer.parseInt(campos[4]);
                    etapa = campos[5];
                    avaliacao = campos[6];
                    nota_aluno = Integer.parseInt(campos[7]);
                    media_turma = Integer.parseInt(campos[8]);
                    media_serie = Integer.parseInt(campos[9]);

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.info(exception + " Matrícula:" + matricula + " Escola:" + codigo_escola + " Ano:" + ano + " Etapa:" + etapa + " Disc:" + cod_disciplina + " Avaliação:" + avaliacao);
                    continue;
                }
                preencherChave(stm, 1);
                // This lookup is outside the per-line catch. If it throws, the outer catch
                // returns, keeping the file and skipping the totals.
                ResultSet res = stm.executeQuery();
                if (res.next()) {
                    // The ten SET parameters come first, so preencherChave(pstmt, 11) fills
                    // parameters 11 to 16 for the WHERE clause. The key columns are written back
                    // with the values they matched on.
                    String queryUpdate = "UPDATE grafmats SET recnum=?, matricula=?, codigo_escola=?, ano=?, cod_disciplina=?, etapa=?, avaliacao=?, nota_aluno=?, media_turma=?, media_serie=? WHERE  matricula = ? AND codigo_escola = ? AND ano = ? AND cod_disciplina = ? AND etapa = ? AND avaliacao = ?";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setInt(3, codigo_escola);
                        pstmt.setInt(4, ano);
                        pstmt.setInt(5, cod_disciplina);
                        pstmt.setString(6, etapa);
                        pstmt.setString(7, avaliacao);
                        pstmt.setInt(8, nota_aluno);
                        pstmt.setInt(9, media_turma);
                        pstmt.setInt(10, media_serie);
                        preencherChave(pstmt, 11);
                        
                        pstmt.executeUpdate();
                        atualizados += 1;
                        logger.info("Média(s) atualizado(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        // A failed write does not stop the loop, but the flag keeps the file on
                        // disk.
                        falhou = true;
                    }
                } else {
                    res.close();
                    // Reached only when no row has this key, so a key repeated later in the same
                    // file updates the row inserted here.
                    String queryInsert = "INSERT INTO grafmats (recnum,matricula,codigo_escola,ano,cod_disciplina,etapa,avaliacao,nota_aluno,media_turma,media_serie) VALUES (?,?,?,?,?,?,?,?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setInt(3, codigo_escola);
                        pstmt.setInt(4, ano);
                        pstmt.setInt(5, cod_disciplina);
                        pstmt.setString(6, etapa);
                        pstmt.setString(7, avaliacao);
                        pstmt.setInt(8, nota_aluno);
                        pstmt.setInt(9, media_turma);
                        pstmt.setInt(10, media_serie);
                        
                        pstmt.execute();
                        novos += 1;
                        logger.info("Média(s) cadastrado(s): {}", novos);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }
            }
            connection.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            return;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            return;
        }

        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Totals are logged whether or not the file was deleted, but not after an early return.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Lines need at least seven fields, with the first five numeric. Only the six key fields
     * decide what is deleted. A malformed line is logged and skipped.
     */
    public void deletarGrafMats(String FILENAME) throws IOException {
        int atualizados = 0;
        String campos[] = null;
        boolean falhou = false;

        // There is no IOException catch here, so a missing file or a read error goes to the caller
        // and the file is not deleted.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String cmd = "SELECT matricula from grafmats WHERE  matricula = ? AND codigo_escola = ? AND ano = ? AND cod_disciplina = ? AND etapa = ? AND avaliacao = ?";
                PreparedStatement stm = connection.prepareStatement(cmd);
                String linha;

                while ((linha = reader.readLine()) != null) {
                    campos = linha.split(Pattern.quote("},{"), -1);

                    try {
                        // Fields past the seventh (the note and the averages) are not read, so a
                        // line written for salvarGrafMats works here too.
                        recnum = Integer.parseInt(campos[0]);
                        matricula = Integer.parseInt(campos[1]);
                        codigo_escola = Integer.parseInt(campos[2]);

                        ano = Integer.parseInt(campos[3]);
                        cod_disciplina = Integer.parseInt(campos[4]);
                        etapa = campos[5];
                        avaliacao = campos[6];
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " Matrícula:" + matricula + " Escola:" + codigo_escola + " Ano:" + ano + " Etapa:" + etapa + " Disc:" + cod_disciplina + " Avaliação:" + avaliacao);
                        continue;
                    }

                    preencherChave(stm, 1);
                    ResultSet res = stm.executeQuery();
                    // With no matching row the line does nothing, and it counts neither as a
                    // deletion nor as a failure.
                    if (res.next()) {
                        String queryDelete = "DELETE from grafmats WHERE  matricula = ? AND codigo_escola = ? AND ano = ? AND cod_disciplina = ? AND etapa = ? AND avaliacao = ?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            // The DELETE binds the same six key values as the lookup, so it
                            // removes every row with that key, not only the first one the SELECT
                            // returned.
                            preencherChave(pstmt, 1);
                            pstmt.execute();
                            atualizados += 1;
                            logger.info(" Matrícula:" + matricula + " Escola:" + codigo_escola + " Ano:" + ano + " Etapa:" + etapa + " Disc:" + cod_disciplina + " Avaliação:" + avaliacao + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                return;
            }

        }
        // Not reached after an SQL error that ends the loop, and a failed delete sets falhou, so the
        // file is kept when its lines were not all applied.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }
}
