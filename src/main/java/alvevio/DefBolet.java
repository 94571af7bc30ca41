/*
 * Loads rows of the defbolet table from a text file, and removes rows listed in another file. Each
 * input line is split on the literal separator "},{". salvarDefBolet parses 93 fields per line
 * into the instance fields and looks the row up by codigo_banco and definicao. It then queues
 * either an UPDATE by id or an INSERT, and sends both batches every 118 queued lines and at end of
 * file. deletarDefBolet reads only the first two fields of each line and deletes the matching rows
 * one line at a time. Both methods take a connection from ConexaoPropertiesHikari on each call,
 * reuse codigo_banco and definicao as scratch fields, and delete their input file only when no
 * step failed.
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
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Instances hold no connection, reader or statement between calls. The fields only carry the
 * values of the line being processed, so one instance can handle several files one after another.
 */
public class DefBolet implements AutoCloseable {

   private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DefBolet.class);

   /**
    * Integer values of the current line. salvarDefBolet fills all of them from fields 0 to 2 and 8
    * to 91, in declaration order, and binds them right after parsing. deletarDefBolet fills only
    * codigo_banco and definicao. A line that fails parsing can leave a mix of its own values and
    * the previous line's values here, but those are never bound because the line is skipped.
    */
   private int recnum, codigo_banco, definicao, cedente_ini, cedente_fim, agencia_ini, agencia_fim,
      cod_cedente_ini, cod_cedente_fim, data_doc_ini, data_doc_fim, nos_numero_ini, nos_numero_fim, dig_nos_num_ini, dig_nos_num_fim,
      num_doc_ini, num_doc_fim, especie_doc_ini, especie_doc_fim, carteira_ini, carteira_fim, aceite_ini, aceite_fim, moeda_ini,
      moeda_fim, sacado_ini, sacado_fim, endereco_ini, endereco_fim, bairro_ini, bairro_fim, cep_ini, cep_fim, cidade_ini, cidade_fim,
      uf_ini, uf_fim, vencimento_ini, vencimento_fim, valor_tit_ini, valor_tit_fim, loc_pagto_ini, loc_pagto_fim, data_impr_ini, data_impr_fim,
      campo_qtd_ini, campo_qtd_fim, campo_vlr_ini, campo_vlr_fim, responsavel_ini, responsavel_fim, cpf_resp_ini, cpf_resp_fim,
      mensagem1_ini, mensagem1_fim, mensagem2_ini, mensagem2_fim, mensagem3_ini, mensagem3_fim, mensagem4_ini, mensagem4_fim,
      mensagem5_ini, mensagem5_fim, mensagem6_ini, mensagem6_fim, mensagem7_ini, mensagem7_fim, mensagem8_ini, mensagem8_fim,
      mensagem9_ini, mensagem9_fim, mensagem10_ini, mensagem10_fim, mensagem11_ini, mensagem11_fim, mensagem12_ini, mensagem12_fim,
      mensagem13_ini, mensagem13_fim, mensagem14_ini, mensagem14_fim, mensagem15_ini, mensagem15_fim, convenio_ini, convenio_fim,
      matricula_ini, matricula_fim;

   /**
    * Text values copied from fields 3 to 7 and 92 without trimming or parsing. An empty field
    * gives an empty string, not null.
    */
   private String nome_banco, digito_banco, tipo_registro, versao_do_banco, logomarca, logomarca_peq;

   /**
    * Upserts every well-formed line of FILENAME into defbolet. Malformed lines and per-line SQL
    * errors are logged and skipped, so they do not stop the import, but a SQL error marks the run
    * as failed and the file is kept. An IOException from opening or reading the file is caught and
    * logged here and does not reach the caller.
    */
   public void salvarDefBolet(String FILENAME) throws IOException {
      logger.info("Iniciando salvarDefBolet");
      // atualizados and novos count statements queued, not rows the database confirmed. They are
      // not reduced when a batch later fails.
      int atualizados = 0;
      int novos = 0;
      int count = 0;
      // Number of queued lines, updates and inserts together, that triggers a flush of both
      // batches. For example, 250 queued lines flush at 118 and at 236, and the last 14 are sent
      // after the loop.
      int batchsize = 118;
      String linha = null;
      String[] campos = null;
      // Declared outside the loop so the finally blocks can close it. Between lines it still
      // refers to the last, already closed ResultSet. Closing it again in the outer finally has no
      // effect, because JDBC makes close on a closed ResultSet a no-op.
      ResultSet res = null;
      // Keys of the form "codigo_banco,definicao" for rows queued in the insert batch but not yet
      // sent. The comma keeps bank 1 with definicao 23 ("1,23") apart from bank 12 with definicao
      // 3 ("12,3").
      Set<String> pendentes = new HashSet<>();
      // Stays true until the resources are open, so a null connection (NullPointerException
      // below) also keeps the file.
      boolean falhou = true;

      // The reader, the connection and the three statements close when this block ends, so every
      // batch must be executed inside it. ISO-8859-1 maps every byte to a character, so reading
      // never fails on encoding.
      try (BufferedReader reader = new BufferedReader(
         new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
         Connection connection = ConexaoPropertiesHikari.getConnection();
         PreparedStatement selectStmt = connection
            .prepareStatement("SELECT id FROM defbolet WHERE codigo_banco=? AND definicao=?");
         PreparedStatement updateStmt = connection.prepareStatement(
            "UPDATE defbolet SET recnum=?, codigo_banco=?, definicao=?, nome_banco=?, digito_banco=?, tipo_registro=?, versao_do_banco=?, logomarca=?, cedente_ini=?, cedente_fim=?, agencia_ini=?, agencia_fim=?, cod_cedente_ini=?, cod_cedente_fim=?, data_doc_ini=?, data_doc_fim=?, nos_numero_ini=?, nos_numero_fim=?, dig_nos_num_ini=?, dig_nos_num_fim=?, num_doc_ini=?, num_doc_fim=?, especie_doc_ini=?, especie_doc_fim=?, carteira_ini=?, carteira_fim=?, aceite_ini=?, aceite_fim=?, moeda_ini=?, moeda_fim=?, sacado_ini=?, sacado_fim=?, endereco_ini=?, endereco_fim=?, bairro_ini=?, bairro_fim=?, cep_ini=?, cep_fim=?, cidade_ini=?, cidade_fim=?, uf_ini=?, uf_fim=?, vencimento_ini=?, vencimento_fim=?, valor_tit_ini=?, valor_tit_fim=?, loc_pagto_ini=?, loc_pagto_fim=?, data_impr_ini=?, data_impr_fim=?, campo_qtd_ini=?, campo_qtd_fim=?, campo_vlr_ini=?, campo_vlr_fim=?, responsavel_ini=?, responsavel_fim=?, cpf_resp_ini=?, cpf_resp_fim=?, mensagem1_ini=?, mensagem1_fim=?, mensagem2_ini=?, mensagem2_fim=?, mensagem3_ini=?, mensagem3_fim=?, mensagem4_ini=?, mensagem4_fim=?, mensagem5_ini=?, mensagem5_fim=?, mensagem6_ini=?, mensagem6_fim=?, mensagem7_ini=?, mensagem7_fim=?, mensagem8_ini=?, mensagem8_fim=?, mensagem9_ini=?, mensagem9_fim=?, mensagem10_ini=?, mensagem10_fim=?, mensagem11_ini=?, mensagem11_fim=?, mensagem12_ini=?, mensagem12_fim=?, mensagem13_ini=?, mensagem13_fim=?, mensagem14_ini=?, mensagem14_fim=?, mensagem15_ini=?, mensagem15_fim=?, convenio_ini=?, convenio_fim=?, matricula_ini=?, matricula_fim=?, logomarca_peq=? WHERE id=?");
         PreparedStatement insertStmt = connection.prepareStatement(
            "INSERT INTO defbolet (recnum,codigo_banco,definicao,nome_banco,digito_banco,tipo_registro,versao_do_banco,logomarca,cedente_ini,cedente_fim,agencia_ini,agencia_fim,cod_cedente_ini,cod_cedente_fim,data_doc_ini,data_doc_fim,nos_numero_ini,nos_numero_fim,dig_nos_num_ini,dig_nos_num_fim,num_doc_ini,num_doc_fim,especie_doc_ini,especie_doc_fim,carteira_ini,carteira_fim,aceite_ini,aceite_fim,moeda_ini,moeda_fim,sacado_ini,sacado_fim,endereco_ini,endereco_fim,bairro_ini,bairro_fim,cep_ini,cep_fim,cidade_ini,cidade_fim,uf_ini,uf_fim,vencimento_ini,vencimento_fim,valor_tit_ini,valor_tit_fim,loc_pagto_ini,loc_pagto_fim,data_impr_ini,data_impr_fim,campo_qtd_ini,campo_qtd_fim,campo_vlr_ini,campo_vlr_fim,responsavel_ini,responsavel_fim,cpf_resp_ini,cpf_resp_fim,mensagem1_ini,mensagem1_fim,mensagem2_ini,mensagem2_fim,mensagem3_ini,mensagem3_fim,mensagem4_ini,mensagem4_fim,mensagem5_ini,mensagem5_fim,mensagem6_ini,mensagem6_fim,mensagem7_ini,mensagem7_fim,mensagem8_ini,mensagem8_fim,mensagem9_ini,mensagem9_fim,mensagem10_ini,mensagem10_fim,mensagem11_ini,mensagem11_fim,mensagem12_ini,mensagem12_fim,mensagem13_ini,mensagem13_fim,mensagem14_ini,mensagem14_fim,mensagem15_ini,mensagem15_fim,convenio_ini,convenio_fim,matricula_ini,matricula_fim,logomarca_peq) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?)")) {
         falhou = false;
         while ((linha = reader.readLine()) != null) {
            try {
               // Pattern.quote makes "},{" literal, since braces are regex metacharacters. The -1
               // limit keeps trailing empty fields: a line ending in "},{" still yields 93 fields,
               // with logomarca_peq set to "". Without it, that trailing empty field would be
               // dropped and the line rejected as too short.
               campos = linha.split(Pattern.quote("},{"), -1);
               // Integer.parseInt rejects blanks, spaces, decimals and values outside int range
               // with NumberFormatException, and the whole line is then skipped. A leading sign is
               // accepted.
               recnum = Integer.parseInt(campos[0]);
               codigo_banco = Integer.parseInt(campos[1]);
               definicao = Integer.parseInt(campos[2]);
               nome_banco = campos[3];
               digito_banco = campos[4];
               tipo_registro = campos[5];
               versao_do_banco = campos[6];
               logomarca = campos[7];
               cedente_ini = Integer.parseInt(campos[8]);
               cedente_fim = Integer.parseInt(campos[9]);
               agencia_ini = Integer.parseInt(campos[10]);
               agencia_fim = Integer.parseInt(campos[11]);
               cod_cedente_ini = Integer.parseInt(campos[12]);
               cod_cedente_fim = Integer.parseInt(campos[13]);
               data_doc_ini = Integer.parseInt(campos[14]);
               data_doc_fim = Integer.parseInt(campos[15]);
               nos_numero_ini = Integer.parseInt(campos[16]);
               nos_numero_fim = Integer.parseInt(campos[17]);
               dig_nos_num_ini = Integer.parseInt(campos[18]);
               dig_nos_num_fim = Integer.parseInt(campos[19]);
               num_doc_ini = Integer.parseInt(campos[20]);
               num_doc_fim = Integer.parseInt(campos[21]);
               especie_doc_ini = Integer.parseInt(campos[22]);
               especie_doc_fim = Integer.parseInt(campos[23]);
               carteira_ini = Integer.parseInt(campos[24]);
               carteira_fim = Integer.parseInt(campos[25]);
               aceite_ini = Integer.parseInt(campos[26]);
               aceite_fim = Integer.parseInt(campos[27]);
               moeda_ini = Integer.parseInt(campos[28]);
               moeda_fim = Integer.parseInt(campos[29]);
               sacado_ini = Integer.parseInt(campos[30]);
               sacado_fim = Integer.parseInt(campos[31]);
               endereco_ini = Integer.parseInt(campos[32]);
               endereco_fim = Integer.parseInt(campos[33]);
               bairro_ini = Integer.parseInt(campos[34]);
               bairro_fim = Integer.parseInt(campos[35]);
               cep_ini = Integer.parseInt(campos[36]);
               cep_fim = Integer.parseInt(campos[37]);
               cidade_ini = Integer.parseInt(campos[38]);
               cidade_fim = Integer.parseInt(campos[39]);
               uf_ini = Integer.parseInt(campos[40]);
               uf_fim = Integer.parseInt(campos[41]);
               vencimento_ini = Integer.parseInt(campos[42]);
               vencimento_fim = Integer.parseInt(campos[43]);
               valor_tit_ini = Integer.parseInt(campos[44]);
               valor_tit_fim = Integer.parseInt(campos[45]);
               loc_pagto_ini = Integer.parseInt(campos[46]);
               loc_pagto_fim = Integer.parseInt(campos[47]);
               data_impr_ini = Integer.parseInt(campos[48]);
               data_impr_fim = Integer.parseInt(campos[49]);
               campo_qtd_ini = Integer.parseInt(campos[50]);
               campo_qtd_fim = Integer.parseInt(campos[51]);
               campo_vlr_ini = Integer.parseInt(campos[52]);
               campo_vlr_fim = Integer.parseInt(campos[53]);
               responsavel_ini = Integer.parseInt(campos[54]);
               responsavel_fim = Integer.parseInt(campos[55]);
               cpf_resp_ini = Integer.parseInt(campos[56]);
               cpf_resp_fim = Integer.parseInt(campos[57]);
               mensagem1_ini = Integer.parseInt(campos[58]);
               mensagem1_fim = Integer.parseInt(campos[59]);
               mensagem2_ini = Integer.parseInt(campos[60]);
               mensagem2_fim = Integer.parseInt(campos[61]);
               mensagem3_ini = Integer.parseInt(campos[62]);
               mensagem3_fim = Integer.parseInt(campos[63]);
               mensagem4_ini = Integer.parseInt(campos[64]);
               mensagem4_fim = Integer.parseInt(campos[65]);
               mensagem5_ini = Integer.parseInt(campos[66]);
               mensagem5_fim = Integer.parseInt(campos[67]);
               mensagem6_ini = Integer.parseInt(campos[68]);
               mensagem6_fim = Integer.parseInt(campos[69]);
               mensagem7_ini = Integer.parseInt(campos[70]);
               mensagem7_fim = Integer.parseInt(campos[71]);
               mensagem8_ini = Integer.parseInt(campos[72]);
               mensagem8_fim = Integer.parseInt(campos[73]);
               mensagem9_ini = Integer.parseInt(campos[74]);
               mensagem9_fim = Integer.parseInt(campos[75]);
               mensagem10_ini = Integer.parseInt(campos[76]);
               mensagem10_fim = Integer.parseInt(campos[77]);
               mensagem11_ini = Integer.parseInt(campos[78]);
               mensagem11_fim = Integer.parseInt(campos[79]);
               mensagem12_ini = Integer.parseInt(campos[80]);
               mensagem12_fim = Integer.parseInt(campos[81]);
               mensagem13_ini = Integer.parseInt(campos[82]);
               mensagem13_fim = Integer.parseInt(campos[83]);
               mensagem14_ini = Integer.parseInt(campos[84]);
               mensagem14_fim = Integer.parseInt(campos[85]);
               mensagem15_ini = Integer.parseInt(campos[86]);
               mensagem15_fim = Integer.parseInt(campos[87]);
               convenio_ini = Integer.parseInt(campos[88]);
               convenio_fim = Integer.parseInt(campos[89]);
               matricula_ini = Integer.parseInt(campos[90]);
               matricula_fim = Integer.parseInt(campos[91]);
               // Index 92 is the last field read. A line with fewer than 93 fields throws
               // ArrayIndexOutOfBoundsException, and any extra fields are ignored.
               logomarca_peq = campos[92];
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
               // A skipped line changes neither count, the batches nor falhou, so malformed lines
               // alone never keep the file.
               logger.error("Erro ao processar linha: {} - {}", linha, exception);
               continue;
            }

            // The lookup cannot see queued inserts. If the same codigo_banco and definicao are
            // already queued as an insert, the insert batch is flushed first so the lookup finds
            // that row.
            selectStmt.setInt(1, codigo_banco);
            selectStmt.setInt(2, definicao);
            try {
               // Only the insert batch is sent here, and count is not reset. Queued updates wait
               // for the next regular flush, which may then carry fewer than 118 statements. For
               // example, if two lines share bank 1 and definicao 2 in one window, the first is
               // queued as an insert. The second sends it, then queries, and becomes an update.
               // The key set is cleared even if this flush fails.
               if (pendentes.contains(codigo_banco + "," + definicao)) {
                  try {
                     insertStmt.executeBatch();
                  } catch (SQLException sqlEx) {
                     logger.error("Erro ao executar batch: ", sqlEx);
                     falhou = true;
                  }
                  pendentes.clear();
               }
               // If this query or any parameter binding throws, control jumps to the catch below
               // before count is incremented, so the line is neither queued nor counted.
               res = selectStmt.executeQuery();
               if (res.next()) {
                  // Parameters 1 to 93 are in the same order as the INSERT columns. Parameter 94
                  // is the id from the lookup and selects the row to overwrite.
                  updateStmt.setInt(1, recnum);
                  updateStmt.setInt(2, codigo_banco);
                  updateStmt.setInt(3, definicao);
                  updateStmt.setString(4, nome_banco);
                  updateStmt.setString(5, digito_banco);
                  updateStmt.setString(6, tipo_registro);
                  updateStmt.setString(7, versao_do_banco);
                  updateStmt.setString(8, logomarca);
                  updateStmt.setInt(9, cedente_ini);
                  updateStmt.setInt(10, cedente_fim);
                  updateStmt.setInt(11, agencia_ini);
                  updateStmt.setInt(12, agencia_fim);
                  updateStmt.setInt(13, cod_cedente_ini);
                  updateStmt.setInt(14, cod_cedente_fim);
                  updateStmt.setInt(15, data_doc_ini);
                  updateStmt.setInt(16, data_doc_fim);
                  updateStmt.setInt(17, nos_numero_ini);
                  updateStmt.setInt(18, nos_numero_fim);
                  updateStmt.setInt(19, dig_nos_num_ini);
                  updateStmt.setInt(20, dig_nos_num_fim);
                  updateStmt.setInt(21, num_doc_ini);
                  updateStmt.setInt(22, num_doc_fim);
                  updateStmt.setInt(23, especie_doc_ini);
                  updateStmt.setInt(24, especie_doc_fim);
                  updateStmt.setInt(25, carteira_ini);
                  updateStmt.setInt(26, carteira_fim);
                  updateStmt.setInt(27, aceite_ini);
                  updateStmt.setInt(28, aceite_fim);
                  updateStmt.setInt(29, moeda_ini);
                  updateStmt.setInt(30, moeda_fim);
                  updateStmt.setInt(31, sacado_ini);
                  updateStmt.setInt(32, sacado_fim);
                  updateStmt.setInt(33, endereco_ini);
                  updateStmt.setInt(34, endereco_fim);
                  updateStmt.setInt(35, bairro_ini);
                  updateStmt.setInt(36, bairro_fim);
                  updateStmt.setInt(37, cep_ini);
                  updateStmt.setInt(38, cep_fim);
                  updateStmt.setInt(39, cidade_ini);
                  updateStmt.setInt(40, cidade_fim);
                  updateStmt.setInt(41, uf_ini);
                  updateStmt.setInt(42, uf_fim);
                  updateStmt.setInt(43, vencimento_ini);
                  updateStmt.setInt(44, vencimento_fim);
                  updateStmt.setInt(45, valor_tit_ini);
                  updateStmt.setInt(46, valor_tit_fim);
                  updateStmt.setInt(47, loc_pagto_ini);
                  updateStmt.setInt(48, loc_pagto_fim);
                  updateStmt.setInt(49, data_impr_ini);
                  updateStmt.setInt(50, data_impr_fim);
                  updateStmt.setInt(51, campo_qtd_ini);
                  updateStmt.setInt(52, campo_qtd_fim);
                  updateStmt.setInt(53, campo_vlr_ini);
                  updateStmt.setInt(54, campo_vlr_fim);
                  updateStmt.setInt(55, responsavel_ini);
                  updateStmt.setInt(56, responsavel_fim);
                  updateStmt.setInt(57, cpf_resp_ini);
                  updateStmt.setInt(58, cpf_resp_fim);
                  updateStmt.setInt(59, mensagem1_ini);
                  updateStmt.setInt(60, mensagem1_fim);
                  updateStmt.setInt(61, mensagem2_ini);
                  updateStmt.setInt(62, mensagem2_fim);
                  updateStmt.setInt(63, mensagem3_ini);
                  updateStmt.setInt(64, mensagem3_fim);
                  updateStmt.setInt(65, mensagem4_ini);
                  updateStmt.setInt(66, mensagem4_fim);
                  updateStmt.setInt(67, mensagem5_ini);
                  updateStmt.setInt(68, mensagem5_fim);
                  updateStmt.setInt(69, mensagem6_ini);
                  updateStmt.setInt(70, mensagem6_fim);
                  updateStmt.setInt(71, mensagem7_ini);
                  updateStmt.setInt(72, mensagem7_fim);
                  updateStmt.setInt(73, mensagem8_ini);
                  updateStmt.setInt(74, mensagem8_fim);
                  updateStmt.setInt(75, mensagem9_ini);
                  updateStmt.setInt(76, mensagem9_fim);
                  updateStmt.setInt(77, mensagem10_ini);
                  updateStmt.setInt(78, mensagem10_fim);
                  updateStmt.setInt(79, mensagem11_ini);
                  updateStmt.setInt(80, mensagem11_fim);
                  updateStmt.setInt(81, mensagem12_ini);
                  updateStmt.setInt(82, mensagem12_fim);
                  updateStmt.setInt(83, mensagem13_ini);
                  updateStmt.setInt(84, mensagem13_fim);
                  updateStmt.setInt(85, mensagem14_ini);
                  updateStmt.setInt(86, mensagem14_fim);
                  updateStmt.setInt(87, mensagem15_ini);
                  updateStmt.setInt(88, mensagem15_fim);
                  updateStmt.setInt(89, convenio_ini);
                  updateStmt.setInt(90, convenio_fim);
                  updateStmt.setInt(91, matricula_ini);
                  updateStmt.setInt(92, matricula_fim);
                  updateStmt.setString(93, logomarca_peq);
                  // Only the first row returned is used. If several rows share the key, only that
                  // one id is updated.
                  updateStmt.setInt(94, res.getInt(1));
                  updateStmt.addBatch();
                  atualizados++;
               } else {
                  insertStmt.setInt(1, recnum);
                  insertStmt.setInt(2, codigo_banco);
                  insertStmt.setInt(3, definicao);
                  insertStmt.setString(4, nome_banco);
                  insertStmt.setString(5, digito_banco);
                  insertStmt.setString(6, tipo_registro);
                  insertStmt.setString(7, versao_do_banco);
                  insertStmt.setString(8, logomarca);
                  insertStmt.setInt(9, cedente_ini);
                  insertStmt.setInt(10, cedente_fim);
                  insertStmt.setInt(11, agencia_ini);
                  insertStmt.setInt(12, agencia_fim);
                  insertStmt.setInt(13, cod_cedente_ini);
                  insertStmt.setInt(14, cod_cedente_fim);
                  insertStmt.setInt(15, data_doc_ini);
                  insertStmt.setInt(16, data_doc_fim);
                  insertStmt.setInt(17, nos_numero_ini);
                  insertStmt.setInt(18, nos_numero_fim);
                  insertStmt.setInt(19, dig_nos_num_ini);
                  insertStmt.setInt(20, dig_nos_num_fim);
                  insertStmt.setInt(21, num_doc_ini);
                  insertStmt.setInt(22, num_doc_fim);
                  insertStmt.setInt(23, especie_doc_ini);
                  insertStmt.setInt(24, especie_doc_fim);
                  insertStmt.setInt(25, carteira_ini);
                  insertStmt.setInt(26, carteira_fim);
                  insertStmt.setInt(27, aceite_ini);
                  insertStmt.setInt(28, aceite_fim);
                  insertStmt.setInt(29, moeda_ini);
                  insertStmt.setInt(30, moeda_fim);
                  insertStmt.setInt(31, sacado_ini);
                  insertStmt.setInt(32, sacado_fim);
                  insertStmt.setInt(33, endereco_ini);
                  insertStmt.setInt(34, endereco_fim);
                  insertStmt.setInt(35, bairro_ini);
                  insertStmt.setInt(36, bairro_fim);
                  insertStmt.setInt(37, cep_ini);
                  insertStmt.setInt(38, cep_fim);
                  insertStmt.setInt(39, cidade_ini);
                  insertStmt.setInt(40, cidade_fim);
                  insertStmt.setInt(41, uf_ini);
                  insertStmt.setInt(42, uf_fim);
                  insertStmt.setInt(43, vencimento_ini);
                  insertStmt.setInt(44, vencimento_fim);
                  insertStmt.setInt(45, valor_tit_ini);
                  insertStmt.setInt(46, valor_tit_fim);
                  insertStmt.setInt(47, loc_pagto_ini);
                  insertStmt.setInt(48, loc_pagto_fim);
                  insertStmt.setInt(49, data_impr_ini);
                  insertStmt.setInt(50, data_impr_fim);
                  insertStmt.setInt(51, campo_qtd_ini);
                  insertStmt.setInt(52, campo_qtd_fim);
                  insertStmt.setInt(53, campo_vlr_ini);
                  insertStmt.setInt(54, campo_vlr_fim);
                  insertStmt.setInt(55, responsavel_ini);
                  insertStmt.setInt(56, responsavel_fim);
                  insertStmt.setInt(57, cpf_resp_ini);
                  insertStmt.setInt(58, cpf_resp_fim);
                  insertStmt.setInt(59, mensagem1_ini);
                  insertStmt.setInt(60, mensagem1_fim);
                  insertStmt.setInt(61, mensagem2_ini);
                  insertStmt.setInt(62, mensagem2_fim);
                  insertStmt.setInt(63, mensagem3_ini);
                  insertStmt.setInt(64, mensagem3_fim);
                  insertStmt.setInt(65, mensagem4_ini);
                  insertStmt.setInt(66, mensagem4_fim);
                  insertStmt.setInt(67, mensagem5_ini);
                  insertStmt.setInt(68, mensagem5_fim);
                  insertStmt.setInt(69, mensagem6_ini);
                  insertStmt.setInt(70, mensagem6_fim);
                  insertStmt.setInt(71, mensagem7_ini);
                  insertStmt.setInt(72, mensagem7_fim);
                  insertStmt.setInt(73, mensagem8_ini);
                  insertStmt.setInt(74, mensagem8_fim);
                  insertStmt.setInt(75, mensagem9_ini);
                  insertStmt.setInt(76, mensagem9_fim);
                  insertStmt.setInt(77, mensagem10_ini);
                  insertStmt.setInt(78, mensagem10_fim);
                  insertStmt.setInt(79, mensagem11_ini);
                  insertStmt.setInt(80, mensagem11_fim);
                  insertStmt.setInt(81, mensagem12_ini);
                  insertStmt.setInt(82, mensagem12_fim);
                  insertStmt.setInt(83, mensagem13_ini);
                  insertStmt.setInt(84, mensagem13_fim);
                  insertStmt.setInt(85, mensagem14_ini);
                  insertStmt.setInt(86, mensagem14_fim);
                  insertStmt.setInt(87, mensagem15_ini);
                  insertStmt.setInt(88, mensagem15_fim);
                  insertStmt.setInt(89, convenio_ini);
                  insertStmt.setInt(90, convenio_fim);
                  insertStmt.setInt(91, matricula_ini);
                  insertStmt.setInt(92, matricula_fim);
                  insertStmt.setString(93, logomarca_peq);
                  insertStmt.addBatch();
                  // The key is recorded after addBatch, so it always names a row that exists only
                  // in the pending insert batch.
                  pendentes.add(codigo_banco + "," + definicao);
                  novos++;
               }

               // count covers lines queued in either statement, so one flush sends both batches.
               // The update batch always runs before the insert batch. If the update batch throws,
               // the insert batch still runs in its own try. count is reset and processing
               // continues either way.
               if (++count == batchsize) {
                  try {
                     updateStmt.executeBatch();
                  } catch (SQLException sqlEx) {
                     logger.error("Erro ao executar batch: ", sqlEx);
                     falhou = true;
                  }
                  try {
                     insertStmt.executeBatch();
                  } catch (SQLException sqlEx) {
                     logger.error("Erro ao executar batch: ", sqlEx);
                     falhou = true;
                  }
                  count = 0;
                  pendentes.clear();
                  logger.info("DefBolet(s): {} atualizados, {} novos", atualizados, novos);
               }
            } catch (SQLException sqlEx) {
               // Errors from the lookup, from binding or from addBatch for this line land here.
               // The loop continues with the next line, but the file will be kept.
               logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
               falhou = true;
            } finally {
               // Closes this line's ResultSet before selectStmt runs again for the next line.
               if (res != null) {
                  try {
                     res.close();
                  } catch (SQLException sqlEx) {
                     logger.error("Erro ao fechar ResultSet: ", sqlEx);
                  }
               }
            }
         }

         // Sends whatever followed the last full flush. When the queued count was an exact
         // multiple of 118, count is 0 and nothing is left. The summary is logged only if the
         // insert batch succeeds.
         if (count > 0) {
            try {
               updateStmt.executeBatch();
            } catch (SQLException sqlEx) {
               logger.error("Erro ao executar lotes finais: ", sqlEx);
               falhou = true;
            }
            try {
               insertStmt.executeBatch();
               logger.info("DefBolet(s): {} atualizados, {} novos", atualizados, novos);
            } catch (SQLException sqlEx) {
               logger.error("Erro ao executar lotes finais: ", sqlEx);
               falhou = true;
            }
         }
      } catch (IOException | SQLException ex) {
         logger.error("Erro durante a operação de salvarDefBolet: ", ex);
         falhou = true;
      } finally {
         if (res != null) {
            try {
               res.close();
            } catch (SQLException sqlEx) {
               logger.error("Erro ao fechar res: ", sqlEx);
            }
         }
         // The input file is deleted only when opening, reading and every SQL step succeeded, so
         // a failed import can be rerun from the same file. If the deletion fails, nothing is
         // logged.
         File fileTxt = new File(FILENAME);
         if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
         }
         linha = null;
         campos = null;
         // These totals are logged even after a failure and count queued statements, like the
         // progress lines.
         logger.info("{} Registro(s) cadastrado(s)", novos);
         logger.info("{} Registro(s) atualizado(s)", atualizados);
         logger.info("Finalizando salvarDefBolet");
      }
   }

   /**
    * Deletes from defbolet every row whose codigo_banco and definicao match the first two fields
    * of a line; further fields are ignored. Unlike salvarDefBolet, falhou starts false here. An
    * IOException from opening or reading the file is not caught and reaches the caller.
    */
   public void deletarDefBolet(String FILENAME) throws IOException {
      int atualizados = 0;
      boolean falhou = false;
      String[] campos = null;
      String linha;

      try (BufferedReader reader = new BufferedReader(
         new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
         try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            // One Statement serves every lookup. Both values are concatenated into the SQL text,
            // and each is an int parsed below, so only digits and an optional minus sign reach the
            // query.
            Statement stm = connection.createStatement();
            while ((linha = reader.readLine()) != null) {
               try {
                  campos = linha.split(Pattern.quote("},{"), -1);

                  // Only two fields are needed. A line without the separator yields a single
                  // field, so reading index 1 fails and the line is skipped.
                  codigo_banco = Integer.parseInt(campos[0]);
                  definicao = Integer.parseInt(campos[1]);
               } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                  logger.error("Erro ao processar linha: {} - {}", linha, exception);
                  continue;
               }

               String cmd = "SELECT codigo_banco from defbolet WHERE  codigo_banco = " + codigo_banco
                  + " AND definicao=" + definicao;
               // A SQLException from this lookup is not caught per line. It leaves the loop for
               // the outer catch, so the remaining lines are not processed and the file is kept.
               ResultSet res = stm.executeQuery(cmd);
               // A key with no matching row is not an error. The line is skipped without touching
               // falhou.
               if (res.next()) {
                  String queryDelete = "DELETE from defbolet WHERE  codigo_banco = " + codigo_banco
                     + " AND definicao=" + definicao;
                  // The key values are already in the SQL text, so the prepared statement takes no
                  // parameters. The single DELETE removes every row with that key at once.
                  try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                     pstmt.execute();
                     // atualizados counts lines whose delete succeeded, not the number of rows
                     // removed.
                     atualizados++;
                     logger.info(" Banco:" + codigo_banco + " Definição:" + definicao + " excluída");
                     pstmt.close();

                  } catch (SQLException e) {
                     // A failed delete is logged and the loop moves on to the next line, but the
                     // file will be kept.
                     logger.error("Erro durante a operação: ", e);
                     falhou = true;
                  }
               }
            }
            connection.close();
         } catch (SQLException ex) {
            // Covers failure to get the connection and any lookup error. The reader is still
            // closed by the enclosing try.
            logger.error("Erro: ", ex);
            falhou = true;
         }
      }

      // This is reached after normal completion or a caught SQLException, which keeps the file. It
      // is not reached after an IOException, which propagates to the caller.
      File fileTxt = new File(FILENAME);
      if (!falhou && fileTxt.delete()) {
         logger.info("{} foi deletado!", fileTxt.getName());
      }

   }

   /**
    * Has nothing to release, because each method opens and closes its own reader and connection.
    * It only logs, so it can be called more than once.
    */
   @Override
   public void close() {
      logger.info("Recursos liberados em DefBolet.");
   }

}
