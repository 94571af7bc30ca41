/*
 * Prompts through the logger for the parameters of a collective event enrolment, reads them from
 * standard input and passes them to InscricaoEventos.inscricaoColetivaEvento.
 */
package financeiro;

import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinanceiroMain {
    private static final Logger logger = LoggerFactory.getLogger(FinanceiroMain.class);

    /**
     * Reads sixteen whitespace-separated tokens in a fixed order. The prompts go through the
     * logger, so they appear only where INFO output is shown.
     */
    public static void main (String args[]) {

         // Declared outside the try so they stay in scope after the Scanner closes. Any read
         // failure throws out of main, so every variable is assigned before it is used below.
         int     codigo_escola; 
         int     ano;
         int     codigo_evento;
         int     plano;
         int     dia_vencimento;
         int    data_matricula;
         String  data_inscricao;
         int     serie_inicial;
         int     serie_final;
         String  turnos;
         int     turma_inicial;
         int     turma_final;
         int     seq_inicial;
         int     seq_final;
         String  status;   
         String  seletor; 
         
        // Closing this Scanner at the end of the block also closes System.in.
        try (Scanner scanner  = new Scanner(System.in)) {
            logger.info("código da escola:");
            // nextInt throws InputMismatchException on a non-integer token and
            // NoSuchElementException when input ends, which stops the program before any database
            // work.
            codigo_escola = scanner.nextInt();
            logger.info("código da ano:");
            ano = scanner.nextInt();
            logger.info("código da código evento:");
            codigo_evento = scanner.nextInt();
            logger.info("código da plano:");
            plano = scanner.nextInt();
            logger.info("dia vencimento:");
            dia_vencimento = scanner.nextInt();
            logger.info("Usa data da Matícula do Aluno:");
            data_matricula = scanner.nextInt();
            logger.info("data inscrição:");
            // next reads a single token, so the date cannot contain spaces. Entering 0000-00-00
            // makes criaEventAln store today's date.
            data_inscricao = scanner.next();
            logger.info("série inicial:");
            serie_inicial = scanner.nextInt();
            logger.info("série final:");
            serie_final = scanner.nextInt();
            logger.info("turnos:");
            turnos = scanner.next();
            logger.info("turma inicial:");
            turma_inicial = scanner.nextInt();
            logger.info("turma final:");
            turma_final = scanner.nextInt();
            logger.info("sequencia inicial:");
            seq_inicial = scanner.nextInt();
            logger.info("sequencia final:");
            seq_final = scanner.nextInt();
            logger.info("status:");
            status = scanner.next();
            logger.info("seletor:");
            seletor = scanner.next();
        }  
        logger.info("FinanceiroMain - Ano:" + ano + " Escola:" + codigo_escola);  
        // Processamento principal
        InscricaoEventos inscricao = new InscricaoEventos();
        inscricao.inscricaoColetivaEvento(codigo_escola, ano, codigo_evento, plano, 
        dia_vencimento, data_matricula,  data_inscricao,
        serie_inicial, serie_final, turnos, turma_inicial, turma_final, seq_inicial, seq_final, status, seletor);   
    }
}
