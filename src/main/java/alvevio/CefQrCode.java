/*
 * Builds Pix copy-and-paste codes for nosso_numero values listed in a text file, stores each code
 * in the nossonum table and writes all of them to an output file. salvarCefQrCode first caches
 * every caixa_definicao_qrcode row by bank and definition, then reads lines in order. A line
 * containing "},{" selects the current bank and definition. Each other line is a nosso_numero:
 * montarPayload builds its payload, GeradorCRC16Caixa closes it with a CRC, and the result is
 * stored with an update. Generated entries collect in a list that gravarArquivo writes, even when
 * processing stops early.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class CefQrCode implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CefQrCode.class);

    public void salvarCefQrCode(String FILENAME) throws IOException {
        List<CefQrCodeDTO> lista = new ArrayList<>();
        logger.info("Iniciando salvarCefQrCode");

        int novos = 0;
        boolean leituraConcluida = false;
        boolean falhou = false;

        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(FILENAME),
                                StandardCharsets.ISO_8859_1));

                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE nossonum SET qrcode_pix=? WHERE codigo_banco=? AND nosso_numero=?")
        ) {

            // Keyed "codigo_banco-definicao", so bank 1 with definition 2 gives "1-2"; a repeated
            // key keeps the last row read.
            Map<String, DefinicaoQRCode> mapa = new HashMap<>();

            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT * FROM caixa_definicao_qrcode");
                 ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    DefinicaoQRCode d = new DefinicaoQRCode();
                    d.codigoBanco = rs.getInt("codigo_banco");
                    d.definicao = rs.getInt("definicao");
                    d.codigoConvenio = rs.getInt("codigo_convenio");
                    d.nome = rs.getString("nome_razao_social");
                    d.cidade = rs.getString("localidade");

                    String chave = d.codigoBanco + "-" + d.definicao;
                    mapa.put(chave, d);
                }
            }

            logger.info("Cache carregado com {} definicoes", mapa.size());

            String linha;
            // The current bank and definition carry over from the last header line; plain lines
            // before any header use 0 and 0 and are skipped unless a "0-0" definition exists.
            int codigo_banco = 0;
            int definicao = 0;

            while ((linha = reader.readLine()) != null) {

                linha = linha.trim();

                if (linha.isEmpty()) {
                    continue; // ignora linhas em branco
                }

                try {

                    if (linha.contains("},{")) {
                        // A header needs two numbers, as in "1},{2"; extra fields are ignored. If
                        // only the second number fails to parse, codigo_banco already holds the
                        // new value while definicao keeps the old one.
                        String[] campos = linha.split(Pattern.quote("},{"), -1);
                        codigo_banco = Integer.parseInt(campos[0]);
                        definicao = Integer.parseInt(campos[1]);
                        continue;
                    }

                    String nosso_numero = linha;

                    String chave = codigo_banco + "-" + definicao;
                    DefinicaoQRCode d = mapa.get(chave);

                    if (d == null) {
                        logger.warn("Nao encontrado: {}-{}", codigo_banco, definicao);
                        continue;
                    }

                    int codigoConvenio = d.codigoConvenio;
                    String nome = d.nome;
                    String cidade = d.cidade;

                    String payload = montarPayload(
                            codigoConvenio,
                            nome,
                            cidade,
                            nosso_numero
                    );

                    // "6304" opens the final field (ID 63, length 04) and is part of the CRC
                    // input; the returned CRC string is appended as that field's value.
                    String base = payload + "6304";
                    String crc = GeradorCRC16Caixa.gerarCrc16(base);
                    String copiaCola = base + crc;
                    logger.info(copiaCola);

                    updateStmt.setString(1, copiaCola);
                    updateStmt.setInt(2, codigo_banco);
                    updateStmt.setString(3, nosso_numero);

                    // Added before the update runs, so the output file also lists codes whose
                    // update failed or matched no row.
                    lista.add(new CefQrCodeDTO(codigo_banco, nosso_numero, copiaCola));

                    int linhas = updateStmt.executeUpdate();
                    // Zero or several matched rows are only logged and still counted in novos; an
                    // exception from executeUpdate skips the increment.
                    if (linhas != 1) {
                        logger.error("Problema ao atualizar: " + nosso_numero);
                    }

                    novos++;

                } catch (Exception e) {
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                    // A failed update keeps the input file; a malformed line does not.
                    falhou |= e instanceof SQLException;
                }
            }

            // Stays false when loading the definitions or reading a line fails, because those
            // exceptions leave the try before this point.
            leituraConcluida = true;

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operacao de salvarCefQrCode: ", ex);
        } finally {
            // Runs after failures too, so the output holds whatever was processed before them. The
            // input file is kept if reading it or an update failed, and is otherwise deleted even if
            // writing the output failed.
            if (!lista.isEmpty()){
                // Skipped when nothing was generated, so an earlier output file is not replaced.
                gravarArquivo(lista);
            }
            File fileTxt = new File(FILENAME);
            if (leituraConcluida && !falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) processado(s)", novos);
            logger.info("Finalizando salvarCefQrCode");
        }
    }


    /**
     * Each field is an ID, a two-digit length and a value. For convenio 123 and nossoNumero "456",
     * campo7 is "CO01101230456" (13 characters). The URL adds this to the 36-character base for 49
     * characters, so subcampoUrl starts "2549". campo3 starts "2671", because the 18-character GUI
     * plus the 53-character subcampoUrl give 71.
     */
    private String montarPayload(int convenio, String nome, String cidade, String nossoNumero) {

        String campo1 = "000201";
        String campo2 = "010212";

        String gui = "0014br.gov.bcb.pix";
        String urlBase = "pix-qrcode.caixa.gov.br/api/v2/cobv/";

        String campo7 = "CO0110" + convenio + "0" + nossoNumero;

        String urlCompleta = urlBase + campo7;

        String subcampoUrl =
                "25" + String.format("%02d", urlCompleta.length()) + urlCompleta;

        String campo3 =
                "26" + String.format("%02d", gui.length() + subcampoUrl.length())
                        + gui + subcampoUrl;

        // Three fixed fields: ID 52 with length 04, ID 53 with length 03, ID 58 with length 02.
        String campo8 = "5204000053039865802BR";

        // The name is cut to 25 characters; the city has no limit. A null name or city throws
        // NullPointerException, which the caller logs as a failed line without marking the run
        // failed.
        String nomeLimitado = nome.length() > 25 ? nome.substring(0, 25) : nome;
        String campo9 = "59" + String.format("%02d", nomeLimitado.length()) + nomeLimitado;

        String campo11 = "60" + String.format("%02d", cidade.length()) + cidade;

        // payload sem valor
        String campo13 = "62070503***";

        // campo13 is ID 62 with length 07, wrapping subfield 05 of length 03 that holds "***".
        return campo1 + campo2 + campo3 + campo8 + campo9 + campo11 + campo13;
    }

    /**
     * Every failure here, including a null folder from ContextoGlobal, is logged and not rethrown.
     */
    private void gravarArquivo(List<CefQrCodeDTO> lista) {
        try {

            String pastaGravacao = ContextoGlobal.getgMonitmen_pasta_leitura();

            if (!pastaGravacao.endsWith(File.separator)) {
                pastaGravacao = pastaGravacao + File.separator;
            }

            // nomes
            String nomeTemporario = "einternet.tmp";
            String nomeFinal = "einternet.";

            String caminhoTemporario = pastaGravacao + nomeTemporario;
            String caminhoFinal = pastaGravacao + nomeFinal;

            // garante que a pasta exista
            Files.createDirectories(Paths.get(pastaGravacao));

            // The file is written under a temporary name and then renamed, so the final name
            // appears only with a complete file. FileWriter uses the platform default charset, not
            // the ISO-8859-1 used for input.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(caminhoTemporario))) {

                // cabecalho
                writer.write("99999999");
                writer.newLine();
                writer.write("99999999");
                writer.newLine();
                writer.write("CEFQRCODE");
                writer.newLine();

                // detalhes
                for (CefQrCodeDTO dto : lista) {

                    // One line per entry after the three header lines, for example
                    // "1;456;000201...".
                    writer.write(
                            dto.getCodigoBanco() + ";" +
                                    dto.getNossoNumero() + ";" +
                                    dto.getCopiaCola()
                    );
                    writer.newLine();
                }
            }

            // renomeia o temporario para o nome final
            Files.move(
                    Paths.get(caminhoTemporario),
                    Paths.get(caminhoFinal),
                    StandardCopyOption.REPLACE_EXISTING
            );

            logger.info("Arquivo gerado com sucesso: {}", caminhoFinal);

        } catch (Exception e) {
            logger.error("Erro ao gravar arquivo", e);
        }
    }


    @Override
    public void close() {
        // nada a liberar
    }
}
