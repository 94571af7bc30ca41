package alvevio;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies enrollment data for the current year from matrics into frequencia_web. close() only
 * writes a log line.
 */
public class FrequenciaWeb implements AutoCloseable {
	// Log
	private static final Logger logger = LoggerFactory.getLogger(FrequenciaWeb.class);

	private int ano;
	private int matricula;
	private int codigo_escola;
	private int grau_serie;
	private String turno;
	private int turma;
	private int seq;

	/**
	 * Sets frequencia_web.sequencia from matrics.seq for every enrollment whose year equals
	 * monitmen.ano_corrente. Updates are sent in batches of 118, and a failed batch is logged
	 * without stopping the rest.
	 */
	public void sequenciarFrequencia() throws IOException, SQLException {
		logger.info("Iniciando sequenciarFrequencia");
		int processados = 0;
		int novos = 0;
		int count = 0;
		int batchsize = 118;
		ResultSet res = null; // Inicializa resultSet

		try (Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement("SELECT ano, matricula, seq FROM matrics INNER JOIN monitmen as m on m.ano_corrente = matrics.ano");
				PreparedStatement updateStmt = connection.prepareStatement("UPDATE frequencia_web SET sequencia=? WHERE matricula=? AND ano=?")) {

			// Executa a consulta e processa os resultados
			res = selectStmt.executeQuery();
			while (res.next()) {

				// Atualiza Frequência Web
				updateStmt.setInt(1, res.getInt("seq")); // Define sequencia
				updateStmt.setInt(2, res.getInt("matricula")); // Define a matricula
				updateStmt.setInt(3, res.getInt("ano")); // Define o ano
				updateStmt.addBatch();
				processados++;

				// Executar lote de atualizações se atingir o tamanho do lote
				if (++count == batchsize) {
					try {
						updateStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
					}
					// The counter is reset even when the batch failed, so the next batch is
					// counted from zero.
					count = 0; // Reinicia o contador após execução do lote
					logger.info("sequenciarFrequencia: {} atualizados", processados);
				}
				System.out.println("frequencia_web(s) atualizada(s):" + processados);
			}

			// Executar atualizações pendentes após o fim do laço, se houver
			if (count > 0) {
				try {
					updateStmt.executeBatch();
					logger.info("sequenciarFrequencia: {} atualizados", processados);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
				}
			}

		} catch (SQLException sqlEx) {
			logger.error("Erro ao executar SQL: {} ", sqlEx);
			throw sqlEx;
		} finally {
			// Garantir que o ResultSet seja fechado
			if (res != null) {
				try {
					res.close();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao fechar ResultSet: ", sqlEx);
				}
			}
		}
	}

	/**
	 * Also copies escola, grau_serie, turno and turma. The file is never read here. It is only
	 * deleted in finally, so it is removed even after an SQL failure.
	 */
	public void atualizarLotacaoFrequencia(String FILENAME) throws IOException, SQLException {
		logger.info("Iniciando atualizarLotacaoFrequencia");
		int processados = 0;
		int novos = 0;
		int count = 0;
		int batchsize = 118;
		ResultSet res = null; // Inicializa resultSet

		try (Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement selectStmt = connection.prepareStatement("SELECT ano, matricula, codigo_escola, grau_serie, turno, turma, seq FROM matrics INNER JOIN monitmen as m on m.ano_corrente = matrics.ano");
				PreparedStatement updateStmt = connection.prepareStatement("UPDATE frequencia_web SET escola=?, grau_serie=?, turno=?, turma=?, sequencia=? WHERE matricula=? AND ano=?")) {

			// Executa a consulta e processa os resultados
			res = selectStmt.executeQuery();
			while (res.next()) {
				// The order matches the placeholders: five SET values, then matricula and ano for
				// the WHERE clause.
				int i = 1;

				// Atualiza Frequência Web
				updateStmt.setInt(i++, res.getInt("codigo_escola")); // Define a escola
				updateStmt.setInt(i++, res.getInt("grau_serie")); // Define o grau_serie
				updateStmt.setString(i++, res.getString("turno")); // Define o turno
				updateStmt.setInt(i++, res.getInt("turma")); // Define a turma
				updateStmt.setInt(i++, res.getInt("seq")); // Define a sequencia
				updateStmt.setInt(i++, res.getInt("matricula")); // Define a matricula
				updateStmt.setInt(i++, res.getInt("ano")); // Define o ano
				updateStmt.addBatch();
				processados++;

				// Executar lote de atualizações se atingir o tamanho do lote
				if (++count == batchsize) {
					try {
						updateStmt.executeBatch();
					} catch (SQLException sqlEx) {
						logger.error("Erro ao executar batch: ", sqlEx);
					}
					count = 0; // Reinicia o contador após execução do lote
					logger.info("atualizarLotacaoFrequencia: {} atualizados", processados);
				}
			}

			// Executar atualizações pendentes após o fim do laço, se houver
			if (count > 0) {
				try {
					updateStmt.executeBatch();
					logger.info("atualizarLotacaoFrequencia: {} atualizados", processados);
				} catch (SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
				}
			}

		} catch (SQLException sqlEx) {
			logger.error("Erro ao executar SQL: {} ", sqlEx);
			throw sqlEx;
		} finally {
			// Garantir que o ResultSet seja fechado
			if (res != null) {
				try {
					res.close();
				} catch (SQLException sqlEx) {
					logger.error("Erro ao fechar ResultSet: ", sqlEx);
				}
			}

			File fileTxt = new File(FILENAME);
			if (fileTxt.delete()) {
				logger.info(fileTxt.getName() + " foi deletado!");
			}
		}
		logger.info("Finalizando atualizarLotacaoFrequencia");
	}

	@Override
	public void close() {
		// Adicione qualquer método de fechar, caso necessário
		logger.info("Recursos liberados em FrequenciaWeb.");
	}
}
