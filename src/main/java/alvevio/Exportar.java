/*
 * Runs SQL read from instruction files and exports the results, either to the log or to
 * semicolon-delimited text files. Each public method reads its instruction file as ISO-8859-1 and
 * splits every line on the literal separator "},{". It takes a query and/or destination path from
 * the fields and runs the query on a connection from ConexaoPropertiesHikari or
 * ConexaoMySQLComputex. It writes one output line per result row and then deletes the instruction
 * file. Some exports also create marker files: a ".wait" file holding the query while the export
 * runs, or a ".ws" file written with "Ok" after the data file is complete.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class Exportar {
	
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Exportar.class);
	
	/**
	 * Overwritten by each line the export methods process, so it holds only the query of the most
	 * recent line; exportarPortaria stores its fixed SELECT here.
	 */
	private String query;
    /**
     * Destination path of the most recent line; exportarPortaria also reads it in its finally
     * block to remove the matching ".wait" marker.
     */
    private String sArquivoDestino;
    
	/**
	 * Executes the query in the first field of each line and logs every row as "[col=value, ...]"
	 * without writing any output file; any further fields on the line are ignored.
	 */
	public void exportarTelaComando(String FILENAME) throws IOException {
		logger.info("Iniciando exportarTelaComando");
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
	         Connection connection = ConexaoPropertiesHikari.getConnection()) {
	        Statement stm = connection.createStatement();
	        String linha;
	        String[] campos = null;
	        while ((linha = reader.readLine()) != null) {
	            try {
	            	// The -1 limit keeps trailing empty fields, so "SELECT 1},{" yields two
	            	// fields, the second empty; a line without the separator yields one field
	            	// holding the whole line.
	            	campos = linha.split(Pattern.quote("},{"), -1 );
	                query = campos[0];
	                // Only index and number-format errors are caught per line; an SQLException
	                // here leaves the read loop for the outer catch, so the remaining lines are
	                // not run.
	                ResultSet res = stm.executeQuery(query);
	                ResultSetMetaData metaData = res.getMetaData();
	                int numeroDeColunas = metaData.getColumnCount();
	                while (res.next()) {
	                	StringJoiner joiner = new StringJoiner(", ", "[", "]");
	                    for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
	                        String nomeDaColuna = metaData.getColumnName(coluna);
	                        // An SQL NULL becomes the text "null" through string concatenation.
	                        joiner.add(nomeDaColuna + "=" + res.getObject(coluna));
	                    }
	                    logger.info(joiner.toString().trim());
	                }
	            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
	                logger.error("Erro durante a operação: ", exception);
	            }
	        }
	        connection.close();
	    } catch (SQLException throwables) {
	        logger.error("Erro: ", throwables);
	    } catch (IOException ex) {
	        logger.error("Erro: ", ex);
	    }
	    // Deletion happens after the try whether or not the export succeeded, so the instruction
	    // file is removed after a failure too; only a successful delete is logged.
	    File file = new File(FILENAME);
        if (file.delete()) {
            logger.info("{} foi deletado!", file.getName());
        }
        logger.info("Finalizando exportarTelaComando");
	}
	
	/**
	 * For each line, exports the query in field one to the file named in field two, then appends
	 * the kedudados rows whose IdCobranca matches a positive IdPrimeiraCobranca seen in that
	 * result, and finally writes the ".ws" confirmation file. A line with one field throws at
	 * campos[1], which is caught, logged and the line skipped.
	 */
	public void exportarKeduDados(String FILENAME) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
		         Connection connection = ConexaoMySQLComputex.getConnection()) {
		        Statement stm = connection.createStatement();
		        String linha;
		        String[] campos = null;
		        while ((linha = reader.readLine()) != null) {
		            try {
		            	campos = linha.split(Pattern.quote("},{"), -1 );
		            	// Collected per line, so each destination gets only the extra rows
		            	// referenced by its own result; a repeated id is kept and its rows are
		            	// fetched and written once per occurrence.
		            	ArrayList<Integer> IdPrimeiraCobranca = new ArrayList<Integer>();
		            	query = campos[0];
		            	sArquivoDestino = campos[1];
		            	logger.info("Query:" + query);
		            	logger.info("Destino:" + sArquivoDestino);
		            	File fArqEx = new File(sArquivoDestino); // Arquivo a ser exportado
		            	// Derived by replacing ".txt" in the path, e.g. "saida/KeduDados.txt"
		            	// gives "saida/KeduDados.ws"; both files are removed before writing so an
		            	// old confirmation does not sit beside a new partial export.
		            	File fArqOk = new File(sArquivoDestino.replace(".txt", ".ws")); //Arquivo a ser exportado junto com KeduDados.txt para confirmar sua exportação
		            	if (fArqEx.exists()) { // se o arquivo existir, excluí-lo e recria-lo
		            		fArqEx.delete();
		            	}
		            	if (fArqOk.exists()) { // se o arquivo existir, excluí-lo e recria-lo
		            		fArqOk.delete();
		            	}
		            	// FileWriter truncates the file and uses the platform default charset; the
		            	// data file is finished and closed before the confirmation file is
		            	// created.
		            	try (FileWriter fwArq = new FileWriter(fArqEx)){
			                ResultSet res = stm.executeQuery(query);
			                ResultSetMetaData metaData = res.getMetaData();
			                int numeroDeColunas = metaData.getColumnCount();
			                while (res.next()) {
			                	StringJoiner joiner = new StringJoiner(";", "", ";");
			                    for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
			                        String nomeDaColuna = metaData.getColumnName(coluna);
			                        joiner.add(res.getObject(coluna)+"");
			                        // The column is matched by exact, case-sensitive name, and its
			                        // value must be an Integer greater than zero to be collected.
			                        if (nomeDaColuna.equals("IdPrimeiraCobranca")) {
			                        	try {
			                        		// A NULL value throws NullPointerException when
			                        		// unboxed for the comparison, and a non-Integer value
			                        		// throws ClassCastException; both are swallowed, so
			                        		// the row is still written but contributes no id.
			                        		Integer iIdPrimeiraCobranca = (Integer) res.getObject(coluna);
			                        		if (iIdPrimeiraCobranca > 0) {
				                        		IdPrimeiraCobranca.add(iIdPrimeiraCobranca);
			                        		}
				                        }catch(Exception e) {}
			                        }
			                    }
		            			// CRLF pairs inside values become spaces so each record stays on
		            			// one CRLF-terminated line, while a lone LF is left as is; the
		            			// joiner suffix ends every record with ";", e.g. values 5 and
		            			// "abc" give "5;abc;".
		            			fwArq.write(joiner.toString().replaceAll("\r\n", " ").trim()+"\r\n");
			                }
			                logger.info("Pegando ID Cobrança Origem");
			                //select para pegar o registro cujo IdCobranca é cada valor guardado em IdPrimeiraCobranca
			                String SelectIdPrimeiraCobranca = "SELECT CNPJEscola, DataVencimento, MesCompetencia, AnoCompetencia, Descricao, Total, Desconto, TotalComDesconto, TotalPago, DiaPagamento, Responsavel, ResponsavelDocumento, MatriculaAluno, CodigoUnico, IdCobranca, IdCobrancaOrigem, IdPrimeiraCobranca, CodigoExterno FROM kedudados WHERE IdCobranca=";
			                // These lookups run only after the main result set is fully read,
			                // because executing on the same Statement closes its current
			                // ResultSet.
			                for(int i=0;i<IdPrimeiraCobranca.size();i++) {
			                	// The id is appended as a number, e.g. 42 gives "... WHERE
			                	// IdCobranca=42".
			                	String sQueryIdPrimeiraCobranca = SelectIdPrimeiraCobranca + String.valueOf(IdPrimeiraCobranca.get(i));
				                ResultSet res2 = stm.executeQuery(sQueryIdPrimeiraCobranca);
				                ResultSetMetaData metaData2 = res2.getMetaData();
				                int numeroDeColunas2 = metaData2.getColumnCount();
				                while (res2.next()) {
				                	StringJoiner joiner = new StringJoiner(";", "", ";");
				                    for (int coluna = 1; coluna <= numeroDeColunas2; coluna++) {
				                        metaData2.getColumnName(coluna);
				                        joiner.add(res2.getObject(coluna)+"");
				                    }
				                    // Related rows go into the same file, after all rows of the
				                    // main query.
				                    fwArq.write(joiner.toString().replaceAll("\r\n", " ").trim()+"\r\n");
				                }
			                }
			                fwArq.close();
		            	}
		            	// Reached only when the data file's block finished without an exception,
		            	// since any error above skips this step.
		            	try (FileWriter fwArqOk = new FileWriter(fArqOk)){
			            	fwArqOk.write("Ok");
			            	fwArqOk.close();
		            	}
		            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
		                logger.error("Erro durante a operação: ", exception);
		            }
		        }
		        connection.close();
		    } catch (SQLException throwables) {
		        logger.error("Erro: ", throwables);
		    } catch (IOException ex) {
		        logger.error("Erro: ", ex);
		    }
		    // deletarArquivo logs an error when the instruction file cannot be removed.
		    deletarArquivo(FILENAME);
		    logger.info("KeduDados: Registro(s) Exportados(s)");
	}
	
	/**
	 * Writes each line's query result to the destination in field two, one ";"-terminated record
	 * per row, and logs each record.
	 */
	public void exportarAulaProf(String FILENAME) throws IOException {
		logger.info("Iniciando exportarAulaProf");
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
	         Connection connection = ConexaoPropertiesHikari.getConnection()) {
	        Statement stm = connection.createStatement();
	    	String linha;
	    	String[] campos = null;
	        while ((linha = reader.readLine()) != null) {
	            try {
	            	campos = linha.split(Pattern.quote("},{"), -1 );
	            	query = campos[0];
	            	sArquivoDestino = campos[1];
	            	logger.info("Query:" + query);
	            	logger.info("Destino:" + sArquivoDestino);
		            File fArqEx = new File(sArquivoDestino); // Arquivo a ser exportado
		            if (fArqEx.exists()) { // se o arquivo existir, excluí-lo e recria-lo
		            	fArqEx.delete();
		            }
	            	try (FileWriter fwArq = new FileWriter(fArqEx)){
		                ResultSet res = stm.executeQuery(query);
		                ResultSetMetaData metaData = res.getMetaData();
		                int numeroDeColunas = metaData.getColumnCount();
		                while (res.next()) {
		                	StringJoiner joiner = new StringJoiner(";", "", ";");
		                    for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
		                        metaData.getColumnName(coluna);
		                        joiner.add(res.getObject(coluna)+"");
		                    }
		                    logger.info(joiner.toString());
		            		// Trimmed first, then CRLF and bare LF inside values each turn into
		            		// "|", so "a\r\nb" becomes "a|b" rather than "a||b".
		            		fwArq.write(joiner.toString().trim().replaceAll("\r\n", "|").replaceAll("\n", "|")+"\r\n");
		                }
	            	}
	            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
	                logger.error("Erro durante a operação: ", exception);
	            }
	        }
	        connection.close();
	    } catch (SQLException throwables) {
	    	logger.error("Erro: ", throwables);
	    } catch (IOException ex) {
	    	logger.error("Erro: ", ex);
	    }
	    deletarArquivo(FILENAME);
	    logger.info("Finalizando exportarAulaProf");
	}
	
	/**
	 * Exports portaria rows with exportado = 0 to the path in each line's first field and sets
	 * exportado=1 on every row written. The query is fixed, so the line supplies only the
	 * destination.
	 */
	public void exportarPortaria(String FILENAME) throws IOException {
		logger.info("Iniciando exportarPortaria");
	    try {
	    	try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
			         Connection connection = ConexaoPropertiesHikari.getConnection()) {
		        Statement stm = connection.createStatement();
		        String linha;
		        String[] campos = null;
	            // Prepared once and reused for every row across all lines.
	            PreparedStatement updateStmt = connection.prepareStatement("UPDATE portaria SET exportado=1 WHERE id=?");
	    		while ((linha = reader.readLine()) != null) {
			        try {
			        	campos = linha.split(Pattern.quote("},{"), -1 );
			        	query = "SELECT `id`, `data`, `mascara`, `matricula`, `afinidade`, `nome`, `id_inner`, `tipo_acesso` FROM `portaria` WHERE `exportado` = 0;";
			        	sArquivoDestino = campos[0];
			        	logger.info("Query:" + query);
			        	logger.info("Destino:" + sArquivoDestino);
			        	File fArqEx = new File(sArquivoDestino); // Arquivo a ser exportado
			        	if (fArqEx.exists()) { // se o arquivo existir, excluí-lo e recria-lo
			        		fArqEx.delete();
			        	}
		        		// The ".wait" marker holding the query exists for the whole export and is
		        		// removed in the finally block, even when this line fails.
		        		try (FileWriter fwWait = new FileWriter(new File(sArquivoDestino+".wait"))){
			        		fwWait.write(query);
			        	}
			        	try (FileWriter fwArq = new FileWriter(fArqEx)){
				            ResultSet res = stm.executeQuery(query);
				            ResultSetMetaData metaData = res.getMetaData();
				            int numeroDeColunas = metaData.getColumnCount();
				            while (res.next()) {
				            	StringJoiner joiner = new StringJoiner(";", "", ";");
				                for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
				                    metaData.getColumnName(coluna);
				                    joiner.add(res.getObject(coluna)+"");
				                }
				                logger.info(joiner.toString());
			            		fwArq.write(joiner.toString().trim().replaceAll("\r\n", "|").replaceAll("\n", "|")+"\r\n");
			                    // Each row is flagged as soon as its record is written, by the id
			                    // in the first selected column.
			                    updateStmt.setInt(1, res.getInt(1));
			                    updateStmt.execute();
				            }
			        	}
			        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
			            logger.error("Erro durante a operação: ", exception);
			        } finally {
			            deletarArquivo(sArquivoDestino+".wait");
			        }
	    		}
			            // Failures while closing are logged and not propagated.
			            if (updateStmt != null) {
			                try {
			                	updateStmt.close();
			                } catch (SQLException sqlEx) {
			                    logger.error("Erro ao fechar updateStmt: ", sqlEx);
			                }
			            }
			            if (connection != null) {
			                try {
			                    connection.close();
			                } catch (SQLException sqlEx) {
			                    logger.error("Erro ao fechar conexão: ", sqlEx);
			                }
			            }
	    	}
			  } catch (SQLException | IOException ex) {
		      logger.error("Erro durante a operação: ", ex);
		    } finally {
			    // Runs even on failure, so the instruction file is removed whether or not the
			    // export completed.
			    deletarArquivo(FILENAME);
		    }
	    logger.info("Finalizando exportarPortaria");
	}
	
	/**
	 * A missing instruction file is logged and the method returns without opening a connection or
	 * deleting anything; otherwise each line goes to executarConsulta and the file is deleted in
	 * the finally block.
	 */
	public void exportarTextoComando(String FILENAME) {
	    logger.info("Iniciando exportarTextoComando");
	    if (!Files.exists(Paths.get(FILENAME))) {
	        logger.error("Arquivo não encontrado: " + FILENAME);
	        return;
	    }
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
	         Connection connection = ConexaoPropertiesHikari.getConnection()) {
	        String linha;
	        while ((linha = reader.readLine()) != null) {
	            // executarConsulta catches its own SQL, I/O, index and number-format errors, so
	            // such a failure on one line does not stop the following lines.
	            executarConsulta(connection, linha);
	        }
	        logger.info("Registro(s) Executado(s)");
	    } catch (IOException e) {
	        logger.error(FILENAME + "Erro ao ler o arquivo: ", e);
	    } catch (SQLException e) {
	        logger.error("Erro ao obter conexão: ", e);
	    } finally {
	        deletarArquivo(FILENAME);
	    }
	    logger.info("Finalizando exportarTextoComando");
	}

	/**
	 * Runs one line's query, writes the result to its destination and then makes a windows-1252
	 * copy with the ".ansi" suffix. Lines with fewer than two fields are logged and skipped.
	 */
	private void executarConsulta(Connection connection, String linha) {
	    try {
	        String[] campos = linha.split(Pattern.quote("},{"), -1);
	        if (campos.length < 2) {
	            logger.error("Formato de linha inválido: " + linha);
	            return;
	        }
	        String query = campos[0];
	        String sArquivoDestino = campos[1];

	        // Opening the destination FileWriter truncates any previous export; the resources
	        // close in reverse order before the catch and finally blocks run, so both writers are
	        // closed when the ".wait" file is deleted.
	        try (Statement stm = connection.createStatement();
	        
	        		//Criação do sinalizador wait
	        		FileWriter fwWait = new FileWriter(new File(sArquivoDestino + ".wait"));
	        		
	        		//Criação do arquivo de destino
	                FileWriter fwArq = new FileWriter(new File(sArquivoDestino))) {

	        	//Gravação inicial do sinalizador wait
	        	fwWait.write(query);
	        	
	        	//Execução da query
	            ResultSet res = stm.executeQuery(query);
	            
	            ResultSetMetaData metaData = res.getMetaData();
	            int numeroDeColunas = metaData.getColumnCount();
	            while (res.next()) {
	                StringJoiner joiner = new StringJoiner(";", "", ";");
	                for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
	                    joiner.add(res.getObject(coluna) + "");
	                }
	                logger.info(joiner.toString());
	                // No newline replacement is done here, so a value containing a line break
	                // spans several output lines.
	                fwArq.write(joiner.toString().trim() + "\r\n");
	            }
	            
	            //Gerando uma cópia do arquivo em ANSI
	            fwArq.flush();
	            // The flush is needed because the converter reopens the file from disk while fwArq
	            // is still open; without it, buffered rows could be missing from the copy.
	            converterParaANSI(sArquivoDestino, sArquivoDestino + ".ansi");
	        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
	            logger.error("Erro durante a operação: ", exception);
	        } finally {
	            deletarArquivo(sArquivoDestino + ".wait");
	        }
	    } catch (IOException | SQLException ex) {
	        logger.error("Erro: ", ex);
	    }
	}
	
	//Método auxiliar para converter o arquivo para ANSI
	private void converterParaANSI(String arquivoOrigem, String arquivoDestino) {
	    // Decodes the source as UTF-8 and re-encodes it as windows-1252; characters windows-1252
	    // cannot represent are written as the encoder's replacement, and line endings become the
	    // platform separator from newLine.
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arquivoOrigem), StandardCharsets.UTF_8));
	         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(arquivoDestino), Charset.forName("windows-1252")))) {
	        String linha;
	        while ((linha = reader.readLine()) != null) {
	            writer.write(linha);
	            writer.newLine();
	        }
	    } catch (IOException e) {
	        logger.error("Erro ao converter o arquivo para ANSI: ", e);
	    }
	}

	//Método auxiliar para deletar o arquivo
	private void deletarArquivo(String FILENAME) {
	    File file = new File(FILENAME);
	    // File.delete returns false both for a missing file and for a failed delete, so both log
	    // the same error.
	    if (file.delete()) {
	        logger.info("{} foi deletado!", file.getName());
	    } else {
	        logger.error("Erro ao deletar o arquivo {}", file.getName());
	    }
	}
}
