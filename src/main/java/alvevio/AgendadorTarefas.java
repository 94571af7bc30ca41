/*
 * Schedules up to three daily runs at times read from the first row of agenda_config. iniciar
 * cancels earlier tasks, loads the times, works out the seconds until each next occurrence and
 * schedules a task that repeats every 86400 seconds. The pool of five threads is static, so all
 * instances share it. tarefasAtuais keeps the futures so a later refresh can cancel them. encerrar
 * shuts down that shared pool, so no instance can schedule afterwards.
 */
package alvevio;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class AgendadorTarefas implements AutoCloseable {
	static final org.slf4j.Logger logger = LoggerFactory.getLogger(AgendadorTarefas.class);
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

	private final List<ScheduledFuture<?>> tarefasAtuais = new ArrayList<>();

	public void iniciar() {
		atualizarTarefasComNovosHorarios();
	}

	private void atualizarTarefasComNovosHorarios() {

		for (ScheduledFuture<?> tarefa : tarefasAtuais) {
			// With false, a run already in progress finishes and only future runs are dropped.
			tarefa.cancel(false);
		}
		tarefasAtuais.clear();

		List<LocalTime> novosHorarios = obterHorariosDoBanco();

		for (LocalTime horario : novosHorarios) {
			long delay = calcularDelay(horario);
			ScheduledFuture<?> tarefa = scheduler.scheduleAtFixedRate(() -> executarConsulta(horario), delay,
					TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
			tarefasAtuais.add(tarefa);
		}
	}

	private static List<LocalTime> obterHorariosDoBanco() {
		List<LocalTime> horarios = new ArrayList<>();

		try (Connection connection = ConexaoPropertiesHikari.getConnection(); Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT horario1, horario2, horario3 FROM agenda_config")) {

			// Only the first row counts, and null columns are skipped, so the list holds zero to
			// three times. An SQLException gives an empty list, and nothing is scheduled.
			if (rs.next()) {

				Time horarioSQL = rs.getTime("horario1");
				if (horarioSQL != null) {
					horarios.add(horarioSQL.toLocalTime());
				}
				horarioSQL = rs.getTime("horario2");
				if (horarioSQL != null) {
					horarios.add(horarioSQL.toLocalTime());
				}

				horarioSQL = rs.getTime("horario3");
				if (horarioSQL != null) {
					horarios.add(horarioSQL.toLocalTime());
				}
			}
		} catch (SQLException e) {
			System.err.println("Erro ao obter horários do banco de dados: " + e.getMessage());
		}

		return horarios;
	}

	private long calcularDelay(LocalTime horario) {
		LocalTime agora = LocalTime.now();

		// At 22:00 (79200) for 06:00 (21600), the difference is -57600; adding 86400 gives 28800
		// seconds, which is eight hours.
		long delay = horario.toSecondOfDay() - agora.toSecondOfDay();
		if (delay < 0) {
			delay += TimeUnit.DAYS.toSeconds(1);
		}
		return delay;
	}

	private void executarConsulta(LocalTime horario) {
		System.out.println("Executando consulta para o horário: " + horario);
	}

	public void encerrar() {
		scheduler.shutdown();
	}

	@Override
	public void close() {
		logger.info("Recursos liberados em AgendadorTarefas.");
	}

}
