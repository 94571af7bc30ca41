/*
 * Keeps a Quartz scheduler's daily notification jobs in step with a list of times served as JSON
 * by a PHP endpoint. atualizarHorarios fetches the times and deletes every job in the
 * NotificacaoGroup group. It then schedules one EnviarNotificacaoJob per time, with a cron trigger
 * that fires daily at that hour and minute and carries the base URL in its job data. The scheduler
 * is started in the constructor and stopped only by shutdown; close merely logs.
 * listarAgendamentos logs each trigger in every group with its next fire time.
 */
package alvevio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import alvevio.http.HttpClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtualizadorDeHorarios implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(AtualizadorDeHorarios.class);
    /**
     * Obtained from StdSchedulerFactory's default configuration; jobs and triggers live in this
     * scheduler and persist across atualizarHorarios calls until deleted.
     */
    private final Scheduler scheduler;

    /**
     * Starts the scheduler at once, so any trigger scheduled later can fire immediately; a
     * SchedulerException from creation or start reaches the caller.
     */
    public AtualizadorDeHorarios() throws SchedulerException {
        this.scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.start();
        logger.info("Scheduler inicializado com sucesso.");
    }

    /**
     * Inicia a atualização dos horários, removendo jobs antigos e agendando novos.
     */
    public synchronized void atualizarHorarios(String URL_LOCAL, List<String> horarios) {
        // synchronized so that two updates on one instance cannot interleave their delete and
        // schedule phases.
        long startTime = System.currentTimeMillis();
        logger.info("Iniciando atualização de horários...");

        // The horarios argument is overwritten by the fetched list, so its passed value is never
        // read. Fetching comes first so that an HTTP or parse failure jumps to the catch before
        // any existing job is deleted, leaving the old schedule running.
        try {
            // Obter os horários conforme retorno do backend
            horarios = obterHorarios(URL_LOCAL);

            // Remover jobs antigos
            for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals("NotificacaoGroup"))) {
                // deleteJob also removes the job's triggers, so afterwards the group is empty and
                // the trigger names can be reused below.
                logger.info("Removendo job antigo: {}", jobKey.getName());
                scheduler.deleteJob(jobKey);
            }

            // Agendar os novos horários
            for (String horario : horarios) {
                JobKey jobKey = new JobKey("job_" + horario, "NotificacaoGroup");
                // Since the group was just emptied, this only catches a time repeated in the
                // fetched list: ["08:00","08:00"] schedules one job.
                if (scheduler.checkExists(jobKey)) {
                    logger.info("Job já existente para horário: {}, não será recriado.", horario);
                    continue;
                }
                // Names come from the time text: 07:30 yields job_07:30 and trigger_07:30, so 7:30
                // and 07:30 count as different jobs.
                JobDetail job = criarJob(horario, URL_LOCAL);
                Trigger trigger = criarTrigger(horario);
                scheduler.scheduleJob(job, trigger);
                logger.info("Agendado novo job para horário: {}", horario);
            }

            long endTime = System.currentTimeMillis();
            logger.info("Atualização de horários concluída em {} ms.", (endTime - startTime));
        } catch (Exception e) {
            // Any failure, including a malformed time thrown from criarTrigger, stops the loop.
            // Jobs scheduled before it stay and the old ones are already gone, so the remaining
            // times stay unscheduled until the next call.
            logger.error("Erro ao atualizar os horários.", e);
        }
    }

    /**
     * Obtém os horários a partir de um serviço externo.
     */
    private List<String> obterHorarios(String URL_LOCAL) throws IOException, InterruptedException {
        // The path starts with "/", as in the other calls on URL_LOCAL.
        String URL_HORARIOS = URL_LOCAL+"/Controller/agenda_controller.php?action=getHorariosAuto";
        logger.info("Obtendo horários do URL: {}", URL_HORARIOS);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(URL_HORARIOS))
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();
        HttpResponse<String> response = HttpClientFactory.getHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

        // Only status 200 counts as success; any other code becomes an IOException, so the caller
        // keeps its current jobs.
        if (response.statusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            // Desserializa o JSON para um objeto JsonNode
            JsonNode rootNode = mapper.readTree(response.body());
            // Extrai o array "horarios"
            JsonNode horariosNode = rootNode.get("horarios");
            List<String> horarios = new ArrayList<>();
            // A body without a horarios array yields an empty list, which leads atualizarHorarios
            // to delete every job and schedule none. For {"horarios":["07:30","13:00"]} the list
            // is [07:30, 13:00]; asText turns a number element into its text.
            if (horariosNode != null && horariosNode.isArray()) {
                for (JsonNode horario : horariosNode) {
                    horarios.add(horario.asText());
                }
            }
            logger.info("Horários obtidos com sucesso: {}", horarios);
            return horarios;
        } else {
            logger.error("Falha ao obter os horários. Código HTTP: {}", response.statusCode());
            throw new IOException("Erro ao obter os horários. Código HTTP: " + response.statusCode());
        }
    }

    /**
     * Cria um JobDetail para um horário específico.
     */
    private JobDetail criarJob(String horario, String urlBase) {
        // The base URL travels to the job through its JobDataMap under the key urlBase.
        return JobBuilder.newJob(EnviarNotificacaoJob.class)
                .withIdentity("job_" + horario, "NotificacaoGroup")
                .usingJobData("urlBase", urlBase)
                .build();
    }

    /**
     * Cria um Trigger para um horário específico.
     */
    private Trigger criarTrigger(String horario) {
        // The time must be hour:minute. 07:30 gives hour 7 and minute 30, and extra parts such as
        // seconds are ignored. A value without a colon throws ArrayIndexOutOfBoundsException, and
        // non-digits throw NumberFormatException.
        String[] timeParts = horario.split(":");
        int hour = Integer.parseInt(timeParts[0]);
        int minute = Integer.parseInt(timeParts[1]);

        // With fire-and-proceed, a firing missed while the scheduler could not run it is executed
        // once as soon as possible, and then the daily schedule continues.
        return TriggerBuilder.newTrigger()
                .withIdentity("trigger_" + horario, "NotificacaoGroup")
                .withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(hour, minute)
                        .withMisfireHandlingInstructionFireAndProceed())
                .build();
    }

    /**
     * Lista os agendamentos ativos.
     */
    public void listarAgendamentos() {
        try {
            logger.info("Listando agendamentos...");
            // Walks every trigger group, not only NotificacaoGroup, so triggers scheduled by other
            // code on the same scheduler are listed too.
            for (String groupName : scheduler.getTriggerGroupNames()) {
                for (TriggerKey triggerKey : scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(groupName))) {
                    Trigger trigger = scheduler.getTrigger(triggerKey);
                    JobKey jobKey = trigger.getJobKey();
                    logger.info("Job: {} - Trigger: {} - Próxima execução: {}",
                            jobKey.getName(), triggerKey.getName(), trigger.getNextFireTime());
                }
            }
        } catch (SchedulerException e) {
            logger.error("Erro ao listar agendamentos.", e);
        }
    }

    /**
     * Interrompe o scheduler.
     */
    public void shutdown() {
        try {
            // shutdown() does not wait for running jobs to finish, and a shut-down Quartz
            // scheduler cannot be started again, so this instance cannot schedule anything
            // afterwards.
            scheduler.shutdown();
            logger.info("Scheduler encerrado.");
        } catch (SchedulerException e) {
            logger.error("Erro ao encerrar o scheduler.", e);
        }
    }
    /**
     * Does not stop the scheduler; callers that want it stopped must call shutdown.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em AtualizadorDeHorarios.");
    }

}
