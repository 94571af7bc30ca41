/*
 * Loads records from a text file into the vtbinscr table over JDBC, and can delete the rows that a
 * file lists. Both methods read the file as ISO-8859-1, split each line on "},{" and look up the
 * row by inscricao and cod_vtb. They queue statements into batches that are sent every BATCH_SIZE
 * rows and once more at the end. The save path updates a found row whose content differs from the
 * line and inserts a row when none is found. It also flushes early when a key already queued for
 * insert comes back. The delete path queues a delete by id, and in both paths a failure flag set
 * by I/O and SQL errors decides whether the input file is removed.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.StringUtils;

/**
 * Holds no per-call state: the only members are the static logger and the batch size, and each
 * method opens and closes its own reader, connection and statements, so one instance can run
 * several loads in sequence.
 */
public class VtbInscr implements AutoCloseable {
    static final Logger logger = LoggerFactory.getLogger(VtbInscr.class);
    /**
     * Rows per flush, counting updates and inserts together. deletarVtbInscr uses it too.
     */
    static final int BATCH_SIZE = 118;

    /**
     * Reads FILENAME one record per line, with fields separated by "},{". For each record it
     * updates the row with the same inscricao and cod_vtb, or inserts a new one if none exists.
     * Errors inside the method are logged rather than thrown, and the file is deleted at the end
     * unless the connection, a read, a lookup or a batch failed.
     */
    public void salvarVtbInscr(String FILENAME) throws IOException{
        logger.info("Iniciando salvarVtbInscr");
        // atualizados counts rows queued for update and novos counts rows queued for insert, both
        // over the whole file; count holds how many of either have been queued since the last
        // flush and is compared with BATCH_SIZE.
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Stays true until the resources are open, so a null connection (NullPointerException
        // below) also keeps the file.
        boolean falhou = true;
        // Keys of rows queued for insert since the last flush, in the form inscricao + "|" +
        // cod_vtb. cod_vtb is rendered by BigDecimal.toString, which keeps the scale, so the
        // fields "7" and "7.0" produce the distinct keys "10|7" and "10|7.0".
        Set<String> pendentes = new HashSet<>();
        String linha = null;
        String[] campos = null;
        // Declared outside the try so the outer finally can reach the last result set too; the
        // per-line finally already closes it after each lookup, and closing a closed ResultSet is
        // a no-op under JDBC.
        ResultSet res = null;
        
        // The header resources close in reverse order (statements, connection, reader) however the
        // block ends; a batch not executed by then is never sent.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM vtbinscr WHERE inscricao=? AND cod_vtb=?");

             PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbinscr SET recnum=?, nome=?, sexo=?, quota=?, endereco=?, bairro=?, cep=?, cidade=?, uf=?, telefone=?, celular=?, ident_numero=?, ident_orgao=?, ident_uf=?, ident_emissao=?, cpf=?, pai=?, mae=?, rsp_nome=?, rsp_ident_numer=?, rsp_ident_orgao=?, rsp_ident_uf=?, rsp_ident_emiss=?, rsp_cpf=?, rsp_emp_nome=?, rsp_profissao=?, rsp_telefone=?, rsp_celular=?, matricula=?, ano=?, codigo_escola=?, grau_serie=?, turno=?, turma=?, seq=?, tipo_de_turma=?, situacao=?, lingua=?, turno_concurso=?, ies_codigo=?, cod_curso=?, cod_local=?, cod_sala=?, total_bruto=?, total_padr=?, cls_curso_bruto=?, cls_curso_padr=?, cls_geral_bruto=?, cls_geral_padr=?, data_pagamento=?, valor_pagamento=?, usr_pagamento=?, nota_the=?, usr_nota_the=?, data_inscricao=?, lote=?, classificacao=?, ano_concluiu_em=?, deficiencia=?, isento=?, motivo_isencao=?, documento_rg=?, documento_cpf=?, documento_fotos=?, documento_grau2=?, cod_curso2=?, cod_curso3=?, estado_civil=?, natural_cidade=?, e_mail=?, nascimento=?, foto=?, gabarito=?, curso_aprovado=?, passo_aprovado=?, documento_bolet=?, documento_nasc=?, documento_crech=?, col_origem=?, ja_se_matric=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbinscr (recnum, inscricao, cod_vtb, nome, sexo, quota, endereco, bairro, cep, cidade, uf, telefone, celular, ident_numero, ident_orgao, ident_uf, ident_emissao, cpf, pai, mae, rsp_nome, rsp_ident_numer, rsp_ident_orgao, rsp_ident_uf, rsp_ident_emiss, rsp_cpf, rsp_emp_nome, rsp_profissao, rsp_telefone, rsp_celular, matricula, ano, codigo_escola, grau_serie, turno, turma, seq, tipo_de_turma, situacao, lingua, turno_concurso, ies_codigo, cod_curso, cod_local, cod_sala, total_bruto, total_padr, cls_curso_bruto, cls_curso_padr, cls_geral_bruto, cls_geral_padr, data_pagamento, valor_pagamento, usr_pagamento, nota_the, usr_nota_the, data_inscricao, lote, classificacao, ano_concluiu_em, deficiencia, isento, motivo_isencao, documento_rg, documento_cpf, documento_fotos, documento_grau2, cod_curso2, cod_curso3, estado_civil, natural_cidade, e_mail, nascimento, foto, gabarito, curso_aprovado, passo_aprovado, documento_bolet, documento_nasc, documento_crech, col_origem, ja_se_matric) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?)")) {
            falhou = false;
            // Declared outside the per-line try so the values parsed there can be used after it;
            // the catch ends with continue, which is what lets the compiler treat them as assigned
            // in the code that follows.
            int recnum;
            int inscricao;
            BigDecimal cod_vtb;
            int ano;
            String nome;
            String sexo;
            String quota;
            String endereco;
            String bairro;
            String cep;
            String cidade;
            String uf;
            String telefone;
            String celular;
            String ident_numero;
            String ident_orgao;
            String ident_uf;
            String ident_emissao;
            String cpf;
            String pai;
            String mae;
            String rsp_nome;
            String rsp_ident_numer;
            String rsp_ident_orgao;
            String rsp_ident_uf;
            String rsp_ident_emiss;
            String rsp_cpf;
            String rsp_emp_nome;
            String rsp_profissao;
            String rsp_telefone;
            String rsp_celular;
            int matricula;
            int codigo_escola;
            int grau_serie;
            String turno;
            int turma;
            int seq;
            String tipo_de_turma;
            String situacao;
            String lingua;
            String turno_concurso;
            int ies_codigo;
            int cod_curso;
            int cod_local;
            String cod_sala;
            int total_bruto;
            BigDecimal total_padr;
            int cls_curso_bruto;
            int cls_curso_padr;
            int cls_geral_bruto;
            int cls_geral_padr;
            String data_pagamento;
            BigDecimal valor_pagamento;
            int usr_pagamento;
            BigDecimal nota_the;
            int usr_nota_the;
            String data_inscricao;
            int lote;
            String classificacao;
            int ano_concluiu_em;
            String deficiencia;
            String isento;
            String motivo_isencao;
            String documento_rg;
            String documento_cpf;
            String documento_fotos;
            String documento_grau2;
            int cod_curso2;
            int cod_curso3;
            String estado_civil;
            String natural_cidade;
            String e_mail;
            String nascimento;
            String foto;
            String gabarito;
            int curso_aprovado;
            int passo_aprovado;
            String documento_bolet;
            String documento_nasc;
            String documento_crech;
            int col_origem;
            String ja_se_matric;


        // Each line is one record; readLine strips the line terminator, and a blank line splits to
        // a single empty field, fails to parse and is skipped.
        while ((linha = reader.readLine()) != null) {
           
            try {
                // Pattern.quote is needed because braces are regex syntax. The limit of -1 keeps
                // trailing empty strings, so "1},{2},{" gives three fields, the last empty,
                // instead of two. A record must supply at least 82 fields; any beyond the 82nd are
                // ignored.
                campos = linha.split(Pattern.quote("},{"), -1);
                int i = 0;

                // Integer.parseInt and new BigDecimal accept no surrounding spaces, so a padded
                // numeric field such as " 5" raises NumberFormatException and the whole line is
                // skipped.
                recnum = Integer.parseInt(campos[i++]);
                inscricao = Integer.parseInt(campos[i++]);
                cod_vtb = new BigDecimal(campos[i++]);
                nome = campos[i++];
                sexo = campos[i++];
                quota = campos[i++];
                endereco = campos[i++];
                bairro = campos[i++];
                cep = campos[i++];
                cidade = campos[i++];
                uf = campos[i++];
                telefone = campos[i++];
                celular = campos[i++];
                ident_numero = campos[i++];
                ident_orgao = campos[i++];
                ident_uf = campos[i++];
                ident_emissao = campos[i++];
                cpf = campos[i++];
                pai = campos[i++];
                mae = campos[i++];
                rsp_nome = campos[i++];
                rsp_ident_numer = campos[i++];
                rsp_ident_orgao = campos[i++];
                rsp_ident_uf = campos[i++];
                rsp_ident_emiss = campos[i++];
                rsp_cpf = campos[i++];
                rsp_emp_nome = campos[i++];
                rsp_profissao = campos[i++];
                rsp_telefone = campos[i++];
                rsp_celular = campos[i++];
                matricula = Integer.parseInt(campos[i++]);
                ano = Integer.parseInt(campos[i++]);
                codigo_escola = Integer.parseInt(campos[i++]);
                grau_serie = Integer.parseInt(campos[i++]);
                turno = campos[i++];
                turma = Integer.parseInt(campos[i++]);
                seq = Integer.parseInt(campos[i++]);
                tipo_de_turma = campos[i++];
                situacao = campos[i++];
                lingua = campos[i++];
                turno_concurso = campos[i++];
                ies_codigo = Integer.parseInt(campos[i++]);
                cod_curso = Integer.parseInt(campos[i++]);
                cod_local = Integer.parseInt(campos[i++]);
                cod_sala = campos[i++];
                total_bruto = Integer.parseInt(campos[i++]);
                total_padr = new BigDecimal(campos[i++]);
                cls_curso_bruto = Integer.parseInt(campos[i++]);
                cls_curso_padr = Integer.parseInt(campos[i++]);
                cls_geral_bruto = Integer.parseInt(campos[i++]);
                cls_geral_padr = Integer.parseInt(campos[i++]);
                data_pagamento = campos[i++];
                valor_pagamento = new BigDecimal(campos[i++]);
                usr_pagamento = Integer.parseInt(campos[i++]);
                nota_the = new BigDecimal(campos[i++]);
                usr_nota_the = Integer.parseInt(campos[i++]);
                data_inscricao = campos[i++];
                lote = Integer.parseInt(campos[i++]);
                classificacao = campos[i++];
                ano_concluiu_em = Integer.parseInt(campos[i++]);
                deficiencia = campos[i++];
                isento = campos[i++];
                motivo_isencao = campos[i++];
                documento_rg = campos[i++];
                documento_cpf = campos[i++];
                documento_fotos = campos[i++];
                documento_grau2 = campos[i++];
                cod_curso2 = Integer.parseInt(campos[i++]);
                cod_curso3 = Integer.parseInt(campos[i++]);
                estado_civil = campos[i++];
                natural_cidade = campos[i++];
                e_mail = campos[i++];
                nascimento = campos[i++];
                foto = campos[i++];
                gabarito = campos[i++];
                curso_aprovado = Integer.parseInt(campos[i++]);
                passo_aprovado = Integer.parseInt(campos[i++]);
                documento_bolet = campos[i++];
                documento_nasc = campos[i++];
                documento_crech = campos[i++];
                col_origem = Integer.parseInt(campos[i++]);
                ja_se_matric = campos[i++];
            
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                logger.error("Erro ao processar linha: {} - {}", linha, exception);
                continue;
            }
         
            // The lookup does not see queued inserts, so the pending batches are sent first when
            // the key is already queued for insert.
            String chave = inscricao + "|" + cod_vtb;
            // Example: a line with inscricao 10 and cod_vtb 7 finds no row and is queued for
            // insert. If a later line in the same batch has the same key, both batches are sent
            // first. The lookup below then finds the new row, and the second line becomes an
            // update of it instead of a second insert. Updates go first, as in the regular flush.
            if (pendentes.contains(chave)) {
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
                // Both batches are now empty, so the pending keys and the row count restart, while
                // atualizados and novos keep accumulating.
                pendentes.clear();
                count = 0;
            }
            // These bindings sit outside the inner try, so an SQLException here goes to the outer
            // catch and ends the loop; rows still queued are then not sent.
            selectStmt.setInt(1, inscricao);
            selectStmt.setBigDecimal(2, cod_vtb);
            
            try {
                res = selectStmt.executeQuery();

                // Only the first matching row is used; if several rows share the key, the others
                // are left untouched.
                if (res.next()) {
                    ResultSetMetaData metaData = res.getMetaData();
                    StringBuilder result = new StringBuilder();
                    
                    // Joins every column but the id, each value followed by the separator, so a
                    // row (id 5, recnum 1, inscricao 10) gives "1},{10},{". A SQL NULL is appended
                    // as the text "null".
                    for (int i = 2; i <= metaData.getColumnCount(); i++) {
                        result.append(res.getString(i)).append("},{");
                    }

                    // Registro já gravado com o mesmo conteúdo da linha: nada a atualizar
                    if (StringUtils.mesmaLinha(result.toString(), linha)) {
                        // continue still runs the finally below, closing the result set, and
                        // leaves count unchanged, so unchanged rows never fill a batch.
                        continue;
                    }

                    // Parameters are bound in the order of the SET list; a column added to the SQL
                    // must be bound here at the same position, or every later value shifts onto
                    // the wrong column.
                    int i = 1;
                    updateStmt.setInt(i++, recnum);
                    updateStmt.setString(i++, nome);
                    updateStmt.setString(i++, sexo);
                    updateStmt.setString(i++, quota);
                    updateStmt.setString(i++, endereco);
                    updateStmt.setString(i++, bairro);
                    updateStmt.setString(i++, cep);
                    updateStmt.setString(i++, cidade);
                    updateStmt.setString(i++, uf);
                    updateStmt.setString(i++, telefone);
                    updateStmt.setString(i++, celular);
                    updateStmt.setString(i++, ident_numero);
                    updateStmt.setString(i++, ident_orgao);
                    updateStmt.setString(i++, ident_uf);
                    // A date field becomes SQL NULL when it holds exactly ten spaces, the text
                    // "null" or nothing. Any other text, including a different run of spaces, is
                    // sent as a string for the database to convert. The same rule is applied to
                    // the five date fields in both the update and the insert.
                    if (ident_emissao.equals("          ") || ident_emissao.equals("null") || ident_emissao.isEmpty()) {
                        updateStmt.setNull(i++, Types.DATE);
                    } else {
                        updateStmt.setString(i++, ident_emissao);
                    }
                    updateStmt.setString(i++, cpf);
                    updateStmt.setString(i++, pai);
                    updateStmt.setString(i++, mae);
                    updateStmt.setString(i++, rsp_nome);
                    updateStmt.setString(i++, rsp_ident_numer);
                    updateStmt.setString(i++, rsp_ident_orgao);
                    updateStmt.setString(i++, rsp_ident_uf);
                    
                    if (rsp_ident_emiss.equals("          ") || rsp_ident_emiss.equals("null") || rsp_ident_emiss.isEmpty()) {
                        updateStmt.setNull(i++, Types.DATE);
                    } else {
                        updateStmt.setString(i++, rsp_ident_emiss);
                    }
                    
                    updateStmt.setString(i++, rsp_cpf);
                    updateStmt.setString(i++, rsp_emp_nome);
                    updateStmt.setString(i++, rsp_profissao);
                    updateStmt.setString(i++, rsp_telefone);
                    updateStmt.setString(i++, rsp_celular);
                    updateStmt.setInt(i++, matricula);
                    updateStmt.setInt(i++, ano);
                    updateStmt.setInt(i++, codigo_escola);
                    updateStmt.setInt(i++, grau_serie);
                    updateStmt.setString(i++, turno);
                    updateStmt.setInt(i++, turma);
                    updateStmt.setInt(i++, seq);
                    updateStmt.setString(i++, tipo_de_turma);
                    updateStmt.setString(i++, situacao);
                    updateStmt.setString(i++, lingua);
                    updateStmt.setString(i++, turno_concurso);
                    updateStmt.setInt(i++, ies_codigo);
                    updateStmt.setInt(i++, cod_curso);
                    updateStmt.setInt(i++, cod_local);
                    updateStmt.setString(i++, cod_sala);
                    updateStmt.setInt(i++, total_bruto);
                    updateStmt.setBigDecimal(i++, total_padr);
                    updateStmt.setInt(i++, cls_curso_bruto);
                    updateStmt.setInt(i++, cls_curso_padr);
                    updateStmt.setInt(i++, cls_geral_bruto);
                    updateStmt.setInt(i++, cls_geral_padr);
                    if (data_pagamento.equals("          ") || data_pagamento.equals("null") || data_pagamento.isEmpty()) {
                        updateStmt.setNull(i++, Types.DATE);
                    } else {
                        updateStmt.setString(i++, data_pagamento);
                    }
                    updateStmt.setBigDecimal(i++, valor_pagamento);
                    updateStmt.setInt(i++, usr_pagamento);
                    updateStmt.setBigDecimal(i++, nota_the);
                    updateStmt.setInt(i++, usr_nota_the);
                                        
                    if (data_inscricao.equals("          ") || data_inscricao.equals("null") || data_inscricao.isEmpty()) {
                        updateStmt.setNull(i++, Types.DATE);
                    } else {
                        updateStmt.setString(i++, data_inscricao);
                    }
                    
                    updateStmt.setInt(i++, lote);
                    updateStmt.setString(i++, classificacao);
                    updateStmt.setInt(i++, ano_concluiu_em);
                    updateStmt.setString(i++, deficiencia);
                    updateStmt.setString(i++, isento);
                    updateStmt.setString(i++, motivo_isencao);
                    updateStmt.setString(i++, documento_rg);
                    updateStmt.setString(i++, documento_cpf);
                    updateStmt.setString(i++, documento_fotos);
                    updateStmt.setString(i++, documento_grau2);

                    updateStmt.setInt(i++, cod_curso2);
                    updateStmt.setInt(i++, cod_curso3);

                    updateStmt.setString(i++, estado_civil);
                    updateStmt.setString(i++, natural_cidade);
                    updateStmt.setString(i++, e_mail);

                    if (nascimento.equals("          ") || nascimento.equals("null") || nascimento.isEmpty()) {
                        updateStmt.setNull(i++, Types.DATE);
                    } else {
                        updateStmt.setString(i++, nascimento);
                    }
                    updateStmt.setString(i++, foto);
                    updateStmt.setString(i++, gabarito);

                    updateStmt.setInt(i++, curso_aprovado);
                    updateStmt.setInt(i++, passo_aprovado);
                    updateStmt.setString(i++, documento_bolet);
                    updateStmt.setString(i++, documento_nasc);
                    updateStmt.setString(i++, documento_crech);
                    updateStmt.setInt(i++, col_origem);
                    updateStmt.setString(i++, ja_se_matric);

                    // Binds the WHERE id, the 81st parameter, from column 1 of the row found; it
                    // must be read before the finally closes the result set.
                    updateStmt.setInt(i++, res.getInt(1));
                    // The key is not added to pendentes, so a repeat of it before the next flush
                    // is compared with the stored row, not with this queued update.
                    updateStmt.addBatch();
                    atualizados++;
                } else {
                    // New row: all 82 fields are bound in column-list order, including the two key
                    // fields that the update leaves out.
                    int i = 1;

                    insertStmt.setInt(i++, recnum);
                    insertStmt.setInt(i++, inscricao);
                    insertStmt.setBigDecimal(i++, cod_vtb);
                    insertStmt.setString(i++, nome);
                    insertStmt.setString(i++, sexo);
                    insertStmt.setString(i++, quota);
                    insertStmt.setString(i++, endereco);
                    insertStmt.setString(i++, bairro);
                    insertStmt.setString(i++, cep);
                    insertStmt.setString(i++, cidade);
                    insertStmt.setString(i++, uf);
                    insertStmt.setString(i++, telefone);
                    insertStmt.setString(i++, celular);
                    insertStmt.setString(i++, ident_numero);
                    insertStmt.setString(i++, ident_orgao);
                    insertStmt.setString(i++, ident_uf);

                    if (ident_emissao.equals("          ") || ident_emissao.equals("null") || ident_emissao.isEmpty()) {
                        insertStmt.setNull(i++, Types.DATE);
                    } else {
                        insertStmt.setString(i++, ident_emissao);
                    }

                    insertStmt.setString(i++, cpf);
                    insertStmt.setString(i++, pai);
                    insertStmt.setString(i++, mae);
                    insertStmt.setString(i++, rsp_nome);
                    insertStmt.setString(i++, rsp_ident_numer);
                    insertStmt.setString(i++, rsp_ident_orgao);
                    insertStmt.setString(i++, rsp_ident_uf);

                    if (rsp_ident_emiss.equals("          ") || rsp_ident_emiss.equals("null") || rsp_ident_emiss.isEmpty()) {
                        insertStmt.setNull(i++, Types.DATE);
                    } else {
                        insertStmt.setString(i++, rsp_ident_emiss);
                    }
                    insertStmt.setString(i++, rsp_cpf);
                    insertStmt.setString(i++, rsp_emp_nome);
                    insertStmt.setString(i++, rsp_profissao);
                    insertStmt.setString(i++, rsp_telefone);
                    insertStmt.setString(i++, rsp_celular);
                    insertStmt.setInt(i++, matricula);
                    insertStmt.setInt(i++, ano);
                    insertStmt.setInt(i++, codigo_escola);
                    insertStmt.setInt(i++, grau_serie);
                    insertStmt.setString(i++, turno);
                    insertStmt.setInt(i++, turma);
                    insertStmt.setInt(i++, seq);
                    insertStmt.setString(i++, tipo_de_turma);
                    insertStmt.setString(i++, situacao);
                    insertStmt.setString(i++, lingua);
                    insertStmt.setString(i++, turno_concurso);
                    insertStmt.setInt(i++, ies_codigo);
                    insertStmt.setInt(i++, cod_curso);
                    insertStmt.setInt(i++, cod_local);
                    insertStmt.setString(i++, cod_sala);
                    insertStmt.setInt(i++, total_bruto);
                    insertStmt.setBigDecimal(i++, total_padr);
                    insertStmt.setInt(i++, cls_curso_bruto);
                    insertStmt.setInt(i++, cls_curso_padr);
                    insertStmt.setInt(i++, cls_geral_bruto);
                    insertStmt.setInt(i++, cls_geral_padr);

                    if (data_pagamento.equals("          ") || data_pagamento.equals("null") || data_pagamento.isEmpty()) {
                        insertStmt.setNull(i++, Types.DATE);
                    } else {
                        insertStmt.setString(i++, data_pagamento);
                    }
                    insertStmt.setBigDecimal(i++, valor_pagamento);

                    insertStmt.setInt(i++, usr_pagamento);
                    insertStmt.setBigDecimal(i++, nota_the);
                    insertStmt.setInt(i++, usr_nota_the);
                    
                    if (data_inscricao.equals("          ") || data_inscricao.equals("null") || data_inscricao.isEmpty()) {
                        insertStmt.setNull(i++, Types.DATE);
                    } else {
                        insertStmt.setString(i++, data_inscricao);
                    }
                    insertStmt.setInt(i++, lote);
                    insertStmt.setString(i++, classificacao);
                    insertStmt.setInt(i++, ano_concluiu_em);
                    insertStmt.setString(i++, deficiencia);
                    insertStmt.setString(i++, isento);
                    insertStmt.setString(i++, motivo_isencao);
                    insertStmt.setString(i++, documento_rg);
                    insertStmt.setString(i++, documento_cpf);
                    insertStmt.setString(i++, documento_fotos);
                    insertStmt.setString(i++, documento_grau2);
                    insertStmt.setInt(i++, cod_curso2);
                    insertStmt.setInt(i++, cod_curso3);
                    insertStmt.setString(i++, estado_civil);
                    insertStmt.setString(i++, natural_cidade);
                    insertStmt.setString(i++, e_mail);
                    
                    if (nascimento.equals("          ") || nascimento.equals("null") || nascimento.isEmpty()) {
                        insertStmt.setNull(i++, Types.DATE);
                    } else {
                        insertStmt.setString(i++, nascimento);
                    }
                    insertStmt.setString(i++, foto);
                    insertStmt.setString(i++, gabarito);
                    insertStmt.setInt(i++, curso_aprovado);
                    insertStmt.setInt(i++, passo_aprovado);
                    insertStmt.setString(i++, documento_bolet);
                    insertStmt.setString(i++, documento_nasc);
                    insertStmt.setString(i++, documento_crech);
                    insertStmt.setInt(i++, col_origem);
                    insertStmt.setString(i++, ja_se_matric);

                    insertStmt.addBatch();
                    // Recorded so that a repeat of this key before the next flush triggers the
                    // early flush above.
                    pendentes.add(chave);
                    novos++;
                }

                // count covers updates and inserts together: for example, 100 updates and 18
                // inserts reach 118 and trigger a flush.
                count++;
                // Equality is enough because count grows by one per queued row and is reset to 0
                // as soon as it reaches the limit.
                if (count == BATCH_SIZE) {
                        
                    try {
                        // Updates run before inserts. A failed batch is logged, keeps the file and
                        // the loop goes on. atualizados and novos still include the rows that were in it,
                        // so the logged totals count queued rows, not confirmed writes.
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
                    // Logs the running totals since the start of the file, not the size of this
                    // batch.
                    logger.info("VtbInscr(s): {} atualizados, {} novos", atualizados, novos);
                }
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                falhou = true;
            } finally {
                if (res != null) {
                    try {
                        res.close();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao fechar ResultSet: ", sqlEx);
                    }
                }
            }
        }

        // count is above 0 exactly when rows were queued since the last flush; both statements are
        // then executed, even if only one of them has queued rows.
        if (count > 0) {
        
            try {
                updateStmt.executeBatch();
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar lotes finais: ", sqlEx);
                falhou = true;
            }
            try {
                insertStmt.executeBatch();
                // The totals are logged here only when the insert batch succeeds.
                logger.info("VtbInscr(s): {} atualizados, {} novos", atualizados, novos);
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar lotes finais: ", sqlEx);
                falhou = true;
            }
        }
    
    } catch (IOException | SQLException ex) {
        logger.error("Erro durante a operação de salvarVtbInscr: ", ex);
        falhou = true;
    } finally {
        // The header resources are already closed at this point; this only closes the last result
        // set, which the per-line finally has normally closed already.
        if (res != null) {
            try {
                res.close();
            } catch (SQLException sqlEx) {
                logger.error("Erro ao fechar res: ", sqlEx);
            }
        }
        // The input file is deleted in the finally. It is removed even when bad lines were skipped,
        // but kept when the connection, a read, a lookup or a batch failed. A false return from
        // delete is not logged.
        File fileTxt = new File(FILENAME);

        if (!falhou && fileTxt.delete()) {
        logger.info("{} foi deletado!", fileTxt.getName());
        }
    
        campos = null;
        linha = null;
        
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
        
        logger.info("Finalizando salvarVtbInscr");
    }
    
} 

/**
 * Deletes the row matching each line's inscricao and cod_vtb. Only the first three fields are
 * parsed, but recnum is still parsed, so a line with a non-integer first field is skipped. The
 * file is kept when the connection, a read, a lookup or a batch fails.
 */
public void deletarVtbInscr(String FILENAME) throws IOException{
    
    // excluido counts deletes queued over the whole file and count those queued since the last
    // flush; batchsize copies BATCH_SIZE, so both methods flush after 118 queued rows.
    int excluido = 0;
    int count = 0;
    int batchsize = BATCH_SIZE;
    // Stays true until the resources are open, so a null connection (NullPointerException below)
    // also keeps the file.
    boolean falhou = true;

        String linha;
        String[] campos = null;
        // Kept outside the try so the outer finally can reach the last result set, as in the save
        // path.
        ResultSet res = null;
        
        // Only the id lookup and the delete by id are prepared; a delete batch not executed before
        // these close is dropped.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
              PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbinscr WHERE inscricao=? AND cod_vtb=?");
              PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbinscr WHERE id=?");) {
        falhou = false;

        int recnum;
        int inscricao;
        BigDecimal cod_vtb;
            
        // Same line format and split as the save path, but only the first three fields must be
        // present, so a line such as "1},{10},{7" is enough.
        while ((linha = reader.readLine()) != null) {

            try {
                campos = linha.split(Pattern.quote("},{"), -1);
                int i = 0;
                recnum = Integer.parseInt(campos[i++]);
                inscricao = Integer.parseInt(campos[i++]);
                cod_vtb = new BigDecimal(campos[i++]);
               
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                logger.error("Erro ao processar linha: {} - {}", linha, exception);
                continue;
            }
            // As in the save path, these bindings are outside the inner try, so an SQLException
            // here ends the whole loop through the outer catch.
            selectStmt.setInt(1, inscricao);
            selectStmt.setBigDecimal(2, cod_vtb);

            try {
                res = selectStmt.executeQuery();

                // A line whose key matches no row is passed over with no log and does not count
                // toward a batch; only the first matching row is deleted, so other rows sharing
                // the key remain.
                if (res.next()) {
                    int i = 1;

                    // Binds the id returned by the lookup to the DELETE's only parameter.
                    deleteStmt.setInt(i++, res.getInt(1));
                    deleteStmt.addBatch();

                    excluido++;
                    count++;
                }

                // Checked after every line, but count changes only when a delete is queued and is
                // reset on reaching batchsize, so it equals batchsize once per 118 deletes.
                if (count == batchsize) {
                        
                    try {    
                        // A failed batch is logged and keeps the file; excluido still includes its
                        // rows, so the logged totals count queued deletes, not confirmed ones.
                        deleteStmt.executeBatch();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar batch: ", sqlEx);
                        falhou = true;
                    }
                    count = 0;
                    // Logs the running total since the start of the file.
                    logger.info("VtbInscr(s): {} excluídos", excluido);
                }
            } catch (SQLException sqlEx) {
                // A failed lookup on one line is logged, keeps the file, and the loop continues
                // with the next line.
                logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                falhou = true;
            } finally {
                if (res != null) {
                    try {
                        res.close();
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao fechar ResultSet: ", sqlEx);
                    }
                }
            }
        }

        // Sends the remaining deletes; count is above 0 exactly when some were queued since the
        // last flush.
        if (count > 0) {
            try {
                deleteStmt.executeBatch();
                logger.info("VtbInscr(s): {} excluídos", excluido);
            } catch (SQLException sqlEx) {
                logger.error("Erro ao executar lotes finais: ", sqlEx);
                falhou = true;
            }
        }
    } catch (IOException | SQLException ex) {
        // Covers failures to open the file, connect, prepare a statement, read a line or bind the
        // lookup; deletes still queued at that point are not sent.
        logger.error("Erro durante a operação de deleteVtbInscr: ", ex);
        falhou = true;
    } finally {
        if (res != null) {
            try {
                res.close();
            } catch (SQLException sqlEx) {
                logger.error("Erro ao fechar res: ", sqlEx);
            }
        }
        // The file is removed only when falhou stayed false; lines skipped for bad format or for
        // having no matching row do not prevent it.
        File fileTxt = new File(FILENAME);

        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    
        // The final total counts deletes queued over the file, including any in a batch that
        // failed.
        logger.info("{} Registro(s) excluído(s)", excluido);
        logger.info("Finalizando deleteVtbInscr");    
    }
}


    @Override
    public void close(){
        logger.info("Recursos liberados em VtbInscr.");
    }
}
