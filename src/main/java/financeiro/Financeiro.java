/*
 * Creates a student's enrolment in an event and then its installment rows, and each insert happens
 * only when that row is missing. criaEventAln first reads the student's turno from matrics. It
 * returns at once if eventaln already holds the student and event. Otherwise it inserts one
 * eventaln row priced from the plan's anuidade column for that turno. criarEventFin walks the
 * plan's installments from eventdef joined with eventprc in prestacao order and inserts an
 * eventfin row for each prestacao the student lacks. Both methods open their own pooled
 * connection, do nothing when a key argument is zero, and log SQLExceptions instead of throwing
 * them, so a caller cannot tell failure from success.
 */
package financeiro;

import alvevio.ConexaoPropertiesHikari;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only field is the static logger, so one instance can serve any number of calls.
 */
public class Financeiro {
    private static final Logger logger = LoggerFactory.getLogger(Financeiro.class);
       /**
        * Inserts at most one eventaln row per call. Its columns come from the arguments plus the
        * looked-up anuidade, while situacao, usr_criador and api_parceiro are written as fixed
        * values.
        */
       public void criaEventAln (       
                    int     matricula,
                    int     codigo_escola,
                    int     ano,
                    int     codigo_evento,
                    int     numero_do_plano,
                    String  data_inscricao,
                    int     codigo_reducao,
                    int     dia_vencimento,
                    String  sProgramName) {
           
       // dHoje is today's date in yyyy-MM-dd form, used only to replace a data_inscricao of
       // 0000-00-00 before the insert.
       LocalDate dataCorrente = LocalDate.now();
       DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
       String dHoje = dataCorrente.format(formatter);
       String            turno = "";
       float             anuidade = 0;
       logger.info("Matrícula:{}, Esc:{}, Ano:{}, Venc:{}, Evento:{}",
               matricula, codigo_escola, ano, dia_vencimento, codigo_evento);
       // A zero in any of these five keys skips all database work, and the log line above is the
       // only trace. codigo_reducao and dia_vencimento may be zero.
       if (matricula!=0 && codigo_escola!=0 && ano!=0 && codigo_evento!=0 && numero_do_plano!=0) {  

                ResultSet res = null;
                // Try-with-resources closes the statements and the connection in reverse order,
                // including on the early return when the enrolment already exists.
                try (Connection connection = ConexaoPropertiesHikari.getConnection();
                     PreparedStatement selectStmtMatrics = connection.
                             prepareStatement("SELECT turno FROM matrics WHERE matricula=? AND codigo_escola=? AND ano=? ");

                     PreparedStatement selectStmtEventAln = connection.
                             prepareStatement("SELECT id FROM eventaln WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=?");
                     
                     PreparedStatement selectStmtEventPln = connection.
                             prepareStatement("SELECT data_prestacao1, anuidade_manha, anuidade_tarde, anuidade_noite FROM eventpln WHERE codigo_escola=? AND ano=? AND codigo_evento=? AND numero_do_plano=?");
                     
                            PreparedStatement insertStmtEventAln = connection.
                            prepareStatement("INSERT INTO eventaln (matricula, codigo_escola, ano, codigo_evento, numero_do_plano, data_inscricao, situacao, codigo_reducao, dia_vencimento, valor_anuidade, usr_criador, api_parceiro) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    try {
                        selectStmtMatrics.setInt(1, matricula);
                        selectStmtMatrics.setInt(2, codigo_escola);
                        selectStmtMatrics.setInt(3, ano);
                        // Only the first matrics row is read. With no row, turno stays empty and
                        // the price falls to the default branch below.
                        res = selectStmtMatrics.executeQuery();
                        if (res.next()) {
                            turno = res.getString(1);
                        }
                        selectStmtEventAln.setInt(1, matricula);
                        selectStmtEventAln.setInt(2, codigo_escola);
                        selectStmtEventAln.setInt(3, ano);
                        selectStmtEventAln.setInt(4, codigo_evento);
                        // An existing row for the same student, school, year and event, whatever
                        // its plan, ends the call without changes, so repeating the call inserts
                        // nothing new.
                        res = selectStmtEventAln.executeQuery();
                        if (res.next()) {
                            return;
                        } else {
                            selectStmtEventPln.setInt(1, codigo_escola);
                            selectStmtEventPln.setInt(2, ano);
                            selectStmtEventPln.setInt(3, codigo_evento);
                            selectStmtEventPln.setInt(4, numero_do_plano);
                            System.out.println(selectStmtEventPln);
                            // If the plan has no row, anuidade stays 0 and dia_vencimento keeps
                            // its argument, yet the insert below still runs.
                            try (ResultSet resEventPln = selectStmtEventPln.executeQuery()) {
                                if (resEventPln.next()) {
                                    // M, T and N pick anuidade_manha, anuidade_tarde and
                                    // anuidade_noite. Any other value, including "" from a missing
                                    // matrics row or a null turno, leaves anuidade at 0 and the
                                    // insert still runs with that value.
                                    switch (turno == null ? "" : turno) {
                                        case "M":  anuidade = resEventPln.getFloat("anuidade_manha"); 
                                                  break;
                                        case "T":  anuidade = resEventPln.getFloat("anuidade_tarde"); 
                                                  break;
                                        case "N":  anuidade = resEventPln.getFloat("anuidade_noite"); 
                                                  break;
                                        default:  logger.warn("Turno inesperado:{} para Matrícula:{}", turno, matricula);
                                                  break;
                                    }
                                    // A zero due day is taken from the plan's data_prestacao1,
                                    // whose string form is expected as yyyy-MM-dd, so characters 8
                                    // and 9 are the day: a day part of 07 parses to 7. A null or
                                    // shorter value throws an unchecked exception here, which the
                                    // SQLException handlers below do not catch.
                                    if (dia_vencimento==0) {
                                        dia_vencimento = Integer.parseInt (resEventPln.getString(1).substring(8,10));
                                    }
                                }
                            }
                            insertStmtEventAln.setInt(1, matricula);
                            insertStmtEventAln.setInt(2, codigo_escola);
                            insertStmtEventAln.setInt(3, ano);
                            insertStmtEventAln.setInt(4, codigo_evento);
                            insertStmtEventAln.setInt(5, numero_do_plano);
                            // The literal 0000-00-00 means use today, and any other string goes to
                            // the database as given. data_inscricao must not be null, because
                            // equals is called on it.
                            if(data_inscricao.equals("0000-00-00")){
                                data_inscricao = dHoje;
                                insertStmtEventAln.setString(6, data_inscricao);
                            } else {
                                insertStmtEventAln.setString(6, data_inscricao);
                            }
                            // Every row this method creates gets situacao C, while criarEventFin
                            // writes N for installments.
                            insertStmtEventAln.setString(7, "C");
                            insertStmtEventAln.setInt(8, codigo_reducao);
                            insertStmtEventAln.setInt(9, dia_vencimento);
                            insertStmtEventAln.setFloat(10, anuidade);
                            insertStmtEventAln.setInt(11, 999);
                            insertStmtEventAln.setInt(12, 0);
                            insertStmtEventAln.execute();
                       }
                   } catch (SQLException e) {
                        // Errors from the queries or the insert are logged and swallowed. The
                        // finally block still closes res and the connection.
                        logger.error("Erro ao executar criaEventAln", e);
                   } finally {
                   // Feche o ResultSet se ele ainda estiver aberto
                        if (res != null) {
                           res.close();
                       }
                     // Feche a conexão
                      connection.close();
                   }
                } catch (SQLException ex) {
                    // Catches failures to obtain the connection or prepare the statements, plus
                    // any SQLException thrown by the close calls in the finally block.
                    logger.error("Erro ao executar criaEventAln", ex);
                }
        } 
    }
    /**
     * Inserts one eventfin row for each installment of the plan that the student does not yet
     * have. Each row's due date comes from eventprc.data_vencimento, situacao is always N, and
     * codigo_reducao is the argument as given.
     */
    public void criarEventFin (    
                            int     matricula,
                            int     codigo_escola,
                            int     ano,
                            int     codigo_evento,
                            String  turno,
                            int     dia_vencimento,
                            int     numero_do_plano,
                            int     codigo_reducao,
                            Number  nReducao,
                            int     iPrRedInicial,
                            int     iPrRedFinal,
                            String  dDataReferencia,
                            String  sArredondamento,
                            String  sProgramName,
                            String  sAltData1aPr) {
        
                               
        LocalDate dataCorrente = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String dHoje = dataCorrente.format(formatter);
        String            posse = "ES";
        String            flag_alteracao = "N";
        String            situacao = "N";
        int               cod_contrato = 0;
        double            pct_reducao = 0;
        double            valor_tabela = 0;
        double            valor_reducao = 0;
        double            valor_reduzido = 0;
        double            valor_base  = 0;
        int               centro_de_custo = 0;
        int               prestacao = 0;
        String            gera_apos_venc = "";

        // Same zero-key guard as criaEventAln: a zero among the five keys makes the call a no-op.
        if (matricula!=0 && codigo_escola!=0 && ano!=0 && codigo_evento!=0 && numero_do_plano!=0) {
                 
            ResultSet res = null;
            ResultSet resEventFin = null;

            try (Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmtComputex = connection.
                   prepareStatement("SELECT numero_contrato FROM computex");
                PreparedStatement selectStmtEventDefPrc = connection.
                   prepareStatement("SELECT d.centro_de_custo, d.gera_apos_venc, p.valor_manha, p.valor_tarde, p.valor_noite, p.prestacao, p.data_vencimento FROM eventdef d "+
                   "INNER jOIN eventprc p ON d.codigo_escola=p.codigo_escola AND d.ano=p.ano AND d.codigo_evento=p.codigo_evento "+
                   "WHERE d.codigo_escola=? AND d.ano=? AND d.codigo_evento=? AND p.numero_do_plano=? ORDER BY prestacao"); 
                PreparedStatement selectStmtEventFin = connection.
                   prepareStatement("SELECT id FROM eventfin WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=? AND prestacao=?");
                    
                PreparedStatement insertStmtEventFin = connection.
                   prepareStatement("INSERT INTO eventfin (matricula, codigo_escola, ano, codigo_evento, prestacao, data_vencimento, situacao, codigo_reducao) "+
                    "VALUES (?,?,?,?,?,?,?,?)"); 
            ) {                                    
                try {
                    // Only the first computex row is read into cod_contrato. With no row it stays
                    // 0.
                    res = selectStmtComputex.executeQuery();
                    if (res.next()){
                        cod_contrato = res.getInt(1);
                    }
                       
                        selectStmtEventDefPrc.setInt(1, codigo_escola);
                        selectStmtEventDefPrc.setInt(2, ano);
                        selectStmtEventDefPrc.setInt(3, codigo_evento);
                        selectStmtEventDefPrc.setInt(4, numero_do_plano);
                        // Yields one row per installment of the plan, in prestacao order. The
                        // eventdef columns repeat on every row because of the join.
                        res = selectStmtEventDefPrc.executeQuery();
                        // If the plan has no eventprc rows, the loop never runs and nothing is
                        // inserted.
                        while (res.next()){
                            centro_de_custo = res.getInt("centro_de_custo");
                            gera_apos_venc = res.getString("gera_apos_venc");
                            res.getDouble("valor_manha");
                            res.getDouble("valor_tarde");
                            res.getDouble("valor_noite");
                            prestacao = res.getInt("prestacao");
                            Date data_vencimento =  res.getDate("data_vencimento");
                            
                            selectStmtEventFin.setInt(1, matricula);
                            selectStmtEventFin.setInt(2, codigo_escola);
                            selectStmtEventFin.setInt(3, ano);
                            selectStmtEventFin.setInt(4, codigo_evento);
                            selectStmtEventFin.setInt(5, prestacao);
                            // Re-executing this statement on each pass closes the previous pass's
                            // ResultSet, as JDBC defines, and the last one closes with the
                            // statement.
                            resEventFin = selectStmtEventFin.executeQuery();
                            // The check is made per prestacao, so a partly created set gets only
                            // its missing installments. For example, with installments 1 to 3
                            // present in a plan of 10, rows 4 to 10 are inserted.
                            if (resEventFin.next()) {
                                // Prestação já existe: nada a inserir
                            } else {                    
                                insertStmtEventFin.setInt(1, matricula);
                                insertStmtEventFin.setInt(2, codigo_escola);
                                insertStmtEventFin.setInt(3, ano);
                                insertStmtEventFin.setInt(4, codigo_evento);
                                insertStmtEventFin.setInt(5, prestacao);
                                // ResultSet.getDate returns a java.sql.Date, held here as
                                // java.util.Date, so the cast restores the type that setDate
                                // needs.
                                insertStmtEventFin.setDate(6, (java.sql.Date) data_vencimento);
                                insertStmtEventFin.setString(7, situacao);
                                insertStmtEventFin.setInt(8, codigo_reducao);
                                insertStmtEventFin.execute();  
                                // The logged Venc is the dia_vencimento argument, not the due date
                                // just inserted.
                                logger.info("criaEventFin - Matrícula:{}, Esc:{}, Ano:{}, Venc:{}, Evento:{}, Plano:{}, Prestacao:{}",
                                matricula, codigo_escola, ano, dia_vencimento, codigo_evento, numero_do_plano, prestacao);

                            }
                        }
                   } catch (SQLException ex) {    
                       // An exception in the middle of the loop is logged and stops the remaining
                       // installments. Rows already inserted are not removed by this code.
                       logger.error("Erro ao executar criaEventFin", ex);    
                   }
            } catch (SQLException ex) {    
                // Catches failures to obtain the connection or prepare the four statements.
                logger.error("Erro ao executar criaEventFin", ex);    
            }                                
        } 
    }
 
}
