/*
 * Selects student enrolments from matrics and, for each one, creates the event enrolment and its
 * installments through Financeiro, calling criaEventAln first and then criarEventFin.
 * inscricaoEventoBase covers every enrolment of a year, using the event named by the student's
 * series. inscricaoColetivaEvento narrows the selection by school, series, turno, class, sequence,
 * status and a single event. The instance fields hold the row being processed and are overwritten
 * on each pass. Query errors are logged, and the ResultSet is closed through closeResultSet once
 * the connection's try block ends.
 */
package financeiro;

import alvevio.ConexaoPropertiesHikari;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InscricaoEventos {
    private static final Logger logger = LoggerFactory.getLogger(InscricaoEventos.class);

    /**
     * Per-row state written by the processing loops. After a run these fields hold the values of
     * the last row.
     */
    private int matricula;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private String turno;
    private int dia_vencimento;
    private int evento_base;
    private String selectAtual;
    private String selectAnterior;
 
    /**
     * iPlano is applied to every row. Because of the inner joins, only enrolments with matching
     * series and alunos rows are processed.
     */
    public void inscricaoEventoBase(int iAno, int iPlano) {

        ResultSet resMatrics = null;
        try (Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmtMatrics = connection.prepareStatement(
              "select m.matricula, m.codigo_escola, m.ano, m.grau_serie, m.turno, a.dia_vencimento, s.evento_base FROM matrics m " +
              "INNER JOIN series s ON m.grau_serie=s.grau_serie INNER JOIN alunos a ON m.matricula=a.matricula " +
              "WHERE m.ano=? ORDER BY m.codigo_escola, m.ano, m.grau_serie, m.turno, m.turma, m.seq")) {

      
            selectStmtMatrics.setInt(1, iAno);
            resMatrics = selectStmtMatrics.executeQuery();           
            logger.info("Inscrição de eventos base concluída para o ano {} e plano {}", iAno, iPlano);
            // Rows are processed while the connection is still open. A SQLException while
            // iterating ends the loop and is logged by the catch below.
            processarResultadosMatricsEventalnEventoBase(resMatrics, iPlano);

        } catch (SQLException ex) {
            logger.error("Erro ao executar inscricaoEventoBase", ex);
            } finally {
                closeResultSet(resMatrics);
            }
    }
    /**
     * Each row gets data_inscricao 0000-00-00, so criaEventAln stores today's date, and
     * codigo_reducao 0. The student's own dia_vencimento is passed on, and a 0 there lets
     * criaEventAln take the plan's day.
     */
    private void processarResultadosMatricsEventalnEventoBase(ResultSet resMatrics, int iPlano) throws SQLException {
        Financeiro financeiro = new Financeiro();

        while (resMatrics.next()) {
            matricula = resMatrics.getInt(1);
            codigo_escola = resMatrics.getInt(2);
            ano = resMatrics.getInt(3);
            grau_serie = resMatrics.getInt(4);
            turno = resMatrics.getString(5);
            dia_vencimento = resMatrics.getInt(6);
            evento_base = resMatrics.getInt(7);
            logger.info("Matrícula:{}, Esc:{}, Ano:{}, GS{}, Turno:{}, Venc:{}, Evento:{}",
            matricula, codigo_escola, ano,  grau_serie, turno, dia_vencimento, evento_base);
            // criaEventAln runs first. criarEventFin never checks for the eventaln row, so
            // installments are inserted even when the first call skipped or failed.
            financeiro.criaEventAln(matricula, codigo_escola, ano, evento_base, iPlano, "0000-00-00", 0, dia_vencimento, "inscricaoEventoBase");
            financeiro.criarEventFin(matricula, codigo_escola, ano, evento_base, turno, dia_vencimento, iPlano, 0, 0, 1, 99, "0000-00-00", "N", "inscricaoEventoBase", "N");
        }
    }
    /**
     * Builds one filtered query over matrics, eventdef and alunos, binds its parameters in
     * placeholder order and hands the rows to processarResultadosEventoColetivo.
     */
    public void inscricaoColetivaEvento (       
                        int     codigo_escola,
                        int     ano,
                        int     codigo_evento,
                        int     plano,
                        int     dia_vencimento,
                        int    data_matricula,
                        String  data_inscricao,
                        int     serie_inicial,
                        int     serie_final,
                        String  turnos,
                        int     turma_inicial,
                        int     turma_final,
                        int     seq_inicial,
                        int     seq_final,
                        String  status,
                        String  seletor) {
    
        int index = 0;
        // The IN lists are built from these fixed strings, with one placeholder per character: MTN
        // yields ?,?,? and CARDTN yields six. Each processed row overwrites the turno field again.
        turno = "MTN";
        status = "CARDTN";
    // Converte as strings para arrays de caracteres
        char[] statusArray = status.toCharArray();
        char[] turnoArray = turno.toCharArray();

    // Gera string para status e turno
        StringBuilder statusPlaceholders = new StringBuilder();
        StringBuilder turnoPlaceholders = new StringBuilder();
        // Appends a comma after every character except the last, so three characters give ?,?,?
        // with no trailing comma.
        for (int i = 0; i < statusArray.length; i++) {
            statusPlaceholders.append("?");
            if (i < statusArray.length - 1) {
                statusPlaceholders.append(",");
            }
        }
        for (int i = 0; i < turnoArray.length; i++) {
            turnoPlaceholders.append("?");
            if (i < turnoArray.length - 1) {
                turnoPlaceholders.append(",");
            }
        }

        ResultSet resMatrics = null;
        // The join keeps only events whose series range covers the student's grau_serie, and
        // d.codigo_evento=? narrows the result to the requested event.
        try (Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmtMatrics = connection.prepareStatement(
              "SELECT m.matricula, m.codigo_escola, m.ano, m.grau_serie, m.turno, a.dia_vencimento, d.codigo_evento FROM matrics m " +
              "INNER JOIN eventdef d ON m.codigo_escola=d.codigo_escola AND m.ano=d.ano AND m.grau_serie>=d.serie_inicial ANd m.grau_serie<=d.serie_final " +
              "INNER JOIN alunos a ON m.matricula=a.matricula "+
              "WHERE m.ano=? AND m.codigo_escola=? AND m.grau_serie>=? AND m.grau_serie<=? " +
              "AND turno in (" + turnoPlaceholders.toString() + ") " +
              "AND m.turma>=? AND m.turma<=? AND m.seq>=? AND m.seq<=? " +
              "AND m.status IN(" + statusPlaceholders.toString() + ") AND d.codigo_evento=? " +
              "ORDER BY m.codigo_escola, m.ano, m.grau_serie, m.turno, m.turma, m.seq")) {

    // Define os valores para ano, codigo_escola e séries
            index++;
            // index starts at 0 and is incremented before each set, so parameters are numbered
            // from 1: ano 1, codigo_escola 2, series 3 and 4, turnos 5 to 7, turma 8 and 9, seq 10
            // and 11, status 12 to 17 and codigo_evento 18. This order must match the placeholders
            // in the SQL text.
            selectStmtMatrics.setInt(index, ano);
            index++;
            selectStmtMatrics.setInt(index, codigo_escola);
            index++;
            selectStmtMatrics.setInt(index, serie_inicial);
            index++;
            selectStmtMatrics.setInt(index, serie_final);
    // Define os valores para turno
            for (int i = 0; i < turnoArray.length; i++) {
                index++;
                selectStmtMatrics.setString(index, String.valueOf(turnoArray[i]));
            }

            index++;
            selectStmtMatrics.setInt(index, turma_inicial);
            index++;
            selectStmtMatrics.setInt(index, turma_final);
            index++;
            selectStmtMatrics.setInt(index, seq_inicial);
            index++;
            selectStmtMatrics.setInt(index, seq_final);

    // Define os valores para status
            for (int i = 0; i < statusArray.length; i++) {
                index++;
                selectStmtMatrics.setString(index, String.valueOf(statusArray[i]));
            } 

            index++;
            selectStmtMatrics.setInt(index, codigo_evento);

            resMatrics = selectStmtMatrics.executeQuery(); 
            System.out.println(selectStmtMatrics);          
            // codigo_escola, ano and dia_vencimento are passed here but replaced by each row's
            // values inside the loop. plano and data_inscricao are used unchanged.
            processarResultadosEventoColetivo(resMatrics, codigo_escola, ano, codigo_evento, plano, data_inscricao, dia_vencimento);
            logger.info("Inscrição coletva em eventos concluída para o ano {}, evento {},  plano {}, Data {} e vencimento {}", ano, codigo_evento, plano, data_inscricao, dia_vencimento);
        } catch (SQLException ex) {
            logger.error("Erro ao executar inscricaoColetivaEvento", ex);
        } finally {
                closeResultSet(resMatrics);
        }
    }
    private void processarResultadosEventoColetivo(ResultSet resMatrics, 
                                                   int codigo_escola,
                                                   int ano,
                                                   int codigo_evento,
                                                   int plano,
                                                   String data_inscricao,
                                                   int dia_vencimento) throws SQLException {
        Financeiro financeiro = new Financeiro();

        while (resMatrics.next()) {
            matricula = resMatrics.getInt(1);
            codigo_escola = resMatrics.getInt(2);
            ano = resMatrics.getInt(3);
            grau_serie = resMatrics.getInt(4);
            turno = resMatrics.getString(5);
            dia_vencimento = resMatrics.getInt(6);
            // evento_base receives d.codigo_evento, which the query's filter makes equal to the
            // requested codigo_evento.
            evento_base = resMatrics.getInt(7);
            logger.info("Matrícula:{}, Esc:{}, Ano:{}, GS{}, Turno:{}, Venc:{}, Evento:{}",
            matricula, codigo_escola, ano,  grau_serie, turno, dia_vencimento, evento_base);
            // Unlike inscricaoEventoBase, this stores the data_inscricao that was entered, with
            // 0000-00-00 still meaning today, and criarEventFin gets the same value as
            // dDataReferencia.
            financeiro.criaEventAln(matricula, codigo_escola, ano, evento_base, plano, data_inscricao, 0, dia_vencimento, "inscricaoEventoBase");
            financeiro.criarEventFin(matricula, codigo_escola, ano, evento_base, turno, dia_vencimento, plano, 0, 0, 1, 99, data_inscricao, "N", "inscricaoEventoBase", "N");
        }
    }
    /**
     * Accepts null. A close failure is logged and not rethrown, so the caller's finally block
     * always completes.
     */
    private void closeResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // Registra a falha ao fechar o ResultSet
                logger.error("Erro durante a operação: ", e);
            }
        }
    }
    
}
