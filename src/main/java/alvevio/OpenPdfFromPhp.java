package alvevio;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.HttpUtil;

/**
 * For each line of a file, posts a command to a base URL, reads a JSON array whose first element
 * is a file URL, downloads that file to a temporary PDF and can open it.
 */
public class OpenPdfFromPhp implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(OpenPdfFromPhp.class);
	private String post;
	private String resposta;
	private String comando;
	private String nomeArquivo;
	
	public void Processar(String FILENAME, int iOpen, String URL_LOCAL) throws IOException{
		
		String[] campos = null;
		
		// Falls back to url_local from monitmen; a failed lookup leaves the file in place. If the
		// lookup returns null, concatenation makes
		// post start with the text "null", and the request fails for each line.
		if (URL_LOCAL == null || URL_LOCAL.isBlank()) {
	        URL_LOCAL = buscarUrlLocalBanco();
		}

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
			
			String linha;
			while ((linha = reader.readLine()) != null) {

				// Only the first ";"-separated field is used, appended as-is to the base URL.
				campos = linha.split(";", -1);
				comando = campos[0];		     	// URL Atualizacao
				post = URL_LOCAL+comando;			
				
				try {
					logger.info("Acessando:"+post);
					resposta = HttpUtil.executePostAndGetContent("OpenPdfFromPhp",post);
					logger.info("DesktopSupported():" + Desktop.isDesktopSupported() + " Open:" + iOpen);
					JSONArray array = new JSONArray(resposta);
					String urlStr = array.getString(0).replace("\\/", "/");// Transforma de Json para string e elimina a barra de escape antes de /
					URL url = new URL(urlStr);
					String protocolo = url.getProtocol();
					// Only http and https URLs are downloaded; any other scheme skips the line.
					if (!"http".equalsIgnoreCase(protocolo) && !"https".equalsIgnoreCase(protocolo)) {
						logger.warn("Protocolo não suportado para o arquivo: " + urlStr);
						continue;
					}
					File tempPdf;
					try (InputStream in = url.openStream()) {
					// Each line gets a new temporary file. It is not removed here, so the viewer
					// can still read it after open returns.
					tempPdf = File.createTempFile("OpenPdf_", ".pdf");
	                Files.copy(in, tempPdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
	                
		            // The file is opened only when iOpen is exactly 1. Any other value only
		            // downloads it and logs the same warning as a machine without desktop support.
		            if (Desktop.isDesktopSupported() && iOpen == 1) {
		            	logger.info("Abrindo o Arquivo temporário: " + tempPdf.getAbsolutePath());
	                    Desktop.getDesktop().open(tempPdf);
	                    
	                } else {
	                    logger.warn("Desktop não suportado.");
	                }
				}catch(Exception ex){
					// Any failure on one line is logged, and processing moves on to the next line.
					logger.error("Erro: ",ex);
				}
			}			
		
		} 
		
        // An IOException while opening or reading the file propagates before this point and leaves
        // the file in place.
        File fileTxt = new File(FILENAME);
        if(fileTxt.delete()) {
        	logger.info(fileTxt.getName() + " foi deletado!");
        }
	}	
	
	/**
	 * Returns url_local from the first row returned, or null when there is no row. A failed query
	 * is logged and thrown as an IOException.
	 */
	private String buscarUrlLocalBanco() throws IOException {
	    String urlLocal = null;

	    try (Connection connection = ConexaoPropertiesHikari.getConnection();
	         PreparedStatement selectMonitMenStmt = connection.prepareStatement("SELECT url_local FROM `monitmen` WHERE 1");
	         ResultSet rsMonitMen = selectMonitMenStmt.executeQuery()) {

	        if (rsMonitMen.next()) {
	            urlLocal = rsMonitMen.getString("url_local");
	        }

	    } catch (Exception e) {
	        logger.error("Erro durante a consulta rsMonitMen: ", e);
	        throw new IOException("Erro ao consultar url_local", e);
	    }

	    return urlLocal;
	}
	
	@Override
	public void close() {
		logger.info("Recursos liberados em OpenPdfFromPhp.");
	}
	
}
