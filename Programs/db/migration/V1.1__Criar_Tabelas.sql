CREATE TABLE IF NOT EXISTS computex (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  numero_contrato INT,
  versao VARCHAR(20),
  data_limite DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS monitmen (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  pasta_leitura VARCHAR(255),
  url_interno VARCHAR(255),
  url_externo VARCHAR(255),
  url_local VARCHAR(255),
  socket_interno VARCHAR(255),
  socket_externo VARCHAR(255),
  caminho_bitmaps VARCHAR(255),
  pasta_gravacao VARCHAR(255),
  ano_corrente INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS abcdealn (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  etapa VARCHAR(255),
  prova INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS abcdecab (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  definicao INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  tipo_de_prova VARCHAR(255),
  qtd_questoes INT,
  tipo_gabarito VARCHAR(255),
  coluna_sge VARCHAR(255),
  met_calc_media VARCHAR(255),
  texto TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS abcdedis (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  definicao INT,
  ord_disciplina INT,
  codigo_escola INT,
  ano INT,
  cod_disciplina INT,
  coluna_inicial INT,
  coluna_final INT,
  pct_dissertativ VARCHAR(255),
  disc_eh_lingua VARCHAR(255),
  nome_disciplina VARCHAR(255),
  nota_maxima INT,
  nao_visualizar INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS abcdeest (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  etapa VARCHAR(255),
  prova INT,
  gabarito VARCHAR(255),
  questao INT,
  resposta_certa VARCHAR(255),
  qtd_a INT,
  qtd_b INT,
  qtd_c INT,
  qtd_d INT,
  qtd_e INT,
  qtd_brancas INT,
  qtd_multiplas INT,
  qtd_total INT,
  pct_a VARCHAR(255),
  pct_b VARCHAR(255),
  pct_c VARCHAR(255),
  pct_d VARCHAR(255),
  pct_e VARCHAR(255),
  pct_brancas VARCHAR(255),
  pct_multiplas VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS abcdegab (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  etapa VARCHAR(255),
  prova INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS abcdegb2 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  etapa VARCHAR(255),
  prova INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS abcdegrp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  grupo_gabarito INT,
  texto TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS abcdenot (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  etapa VARCHAR(255),
  prova INT,
  ord_disciplina INT,
  coluna_inicial INT,
  coluna_final INT,
  cod_disciplina INT,
  nome_disciplina VARCHAR(255),
  nota_abcde INT,
  nota_dissert INT,
  nota_da_prova INT,
  lancado_abcde VARCHAR(255),
  lancado_dissert VARCHAR(255),
  lancado_sge VARCHAR(255),
  usr_not_dissert INT,
  certas INT,
  erradas INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS abcdeprv (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  etapa VARCHAR(255),
  prova INT,
  definicao INT,
  grupo_gabarito INT,
  qtd_gabarito_0 INT,
  qtd_gabarito_1 INT,
  qtd_gabarito_2 INT,
  qtd_gabarito_3 INT,
  qtd_gabarito_4 INT,
  qtd_gabarito_5 INT,
  qtd_gabarito_6 INT,
  qtd_gabarito_7 INT,
  qtd_gabarito_8 INT,
  qtd_gabarito_9 INT,
  simulado VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS acessos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_usuario INT,
  estrutura VARCHAR(255),
  nivel VARCHAR(255),
  permissao VARCHAR(255),
  seguranca VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS agenda_config (
  horario1 TIME,
  horario2 TIME,
  horario3 TIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alimdias (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  data DATE,
  tipo VARCHAR(255),
  ativo INT,
  data_lancamento DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alimoque (
  recnum INT,
  codigo INT,
  texto VARCHAR(255),
  tipo VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alimprec (
  recnum INT,
  grau_serie INT,
  vlr_lanche_man VARCHAR(255),
  vlr_almoco VARCHAR(255),
  vlr_integr_man VARCHAR(255),
  vlr_lanche_tar VARCHAR(255),
  vlr_jantar VARCHAR(255),
  vlr_integr_tar VARCHAR(255),
  cod_lanche_man INT,
  cod_almoco INT,
  cod_integr_man INT,
  cod_lanche_tar INT,
  cod_jantar INT,
  cod_integr_tar INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alunos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  dia_vencimento INT,
  cep VARCHAR(8),
  pai_cep VARCHAR(8),
  mae_cep VARCHAR(8),
  rsp_cep VARCHAR(8),
  co_cep VARCHAR(8),
  pai_emp_cep VARCHAR(8),
  mae_emp_cep VARCHAR(8),
  co_emp_cep VARCHAR(8)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alunos2 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  educacao_fisica VARCHAR(255),
  port_necess_esp VARCHAR(255),
  necessidade1 VARCHAR(255),
  necessidade2 VARCHAR(255),
  necessidade3 VARCHAR(255),
  data_alteracao DATE,
  alt_processada INT,
  api_parceiro INT,
  carne_ou_boleto VARCHAR(255),
  usa_nome_social INT,
  nome_civil VARCHAR(255),
  nome_social VARCHAR(255),
  transp_publico INT,
  transp_poder VARCHAR(255),
  transp_tipo VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alunosws (
  escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  sequencia INT,
  status VARCHAR(255),
  data_atualizacao VARCHAR(255),
  matricula INT,
  cpf VARCHAR(255),
  nome VARCHAR(255),
  sexo VARCHAR(255),
  senha VARCHAR(255),
  nascimento DATE,
  endereco VARCHAR(255),
  bairro VARCHAR(255),
  cep VARCHAR(255),
  cidade VARCHAR(255),
  uf VARCHAR(255),
  telefone VARCHAR(255),
  celular VARCHAR(255),
  aluno_e_mail VARCHAR(255),
  novato_veterano VARCHAR(255),
  data_matricula DATE,
  data_saida DATE,
  sti INT,
  pai_cpf VARCHAR(255),
  pai_nome VARCHAR(255),
  pai_senha VARCHAR(255),
  pai_endereco VARCHAR(255),
  pai_bairro VARCHAR(255),
  pai_cep VARCHAR(255),
  pai_cidade VARCHAR(255),
  pai_uf VARCHAR(255),
  pai_telefone VARCHAR(255),
  pai_celular VARCHAR(255),
  pai_e_mail VARCHAR(255),
  mae_cpf VARCHAR(255),
  mae_nome VARCHAR(255),
  mae_senha VARCHAR(255),
  mae_endereco VARCHAR(255),
  mae_bairro VARCHAR(255),
  mae_cep VARCHAR(255),
  mae_cidade VARCHAR(255),
  mae_uf VARCHAR(255),
  mae_telefone VARCHAR(255),
  mae_celular VARCHAR(255),
  mae_e_mail VARCHAR(255),
  rsp_cpf VARCHAR(255),
  rsp_nome VARCHAR(255),
  rsp_senha VARCHAR(255),
  rsp_endereco VARCHAR(255),
  rsp_bairro VARCHAR(255),
  rsp_cep VARCHAR(255),
  rsp_cidade VARCHAR(255),
  rsp_uf VARCHAR(255),
  rsp_telefone VARCHAR(255),
  rsp_celular VARCHAR(255),
  rsp_e_mail VARCHAR(255),
  recnum INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alvevio (
  recnum INT,
  codigo INT,
  nome VARCHAR(255),
  ativo INT,
  exportar INT,
  registros INT,
  manual INT,
  logtxt INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS analytics_gestor (
  contrato INT,
  usuario INT,
  programa VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS anexonot (
  recnum INT,
  codigo INT,
  ordem INT,
  anexo VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS anexorec (
  recnum INT,
  id_anexo INT,
  codigo VARCHAR(255),
  ordem INT,
  anexo VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS anoletiv (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  situacao VARCHAR(255),
  data_ref_matric DATE,
  etapa_1_inicio DATE,
  etapa_1_fim DATE,
  etapa_2_inicio DATE,
  etapa_2_fim DATE,
  etapa_3_inicio DATE,
  etapa_3_fim DATE,
  etapa_4_inicio DATE,
  etapa_4_fim DATE,
  etapa_5_inicio DATE,
  etapa_5_fim DATE,
  etapa_6_inicio DATE,
  etapa_6_fim DATE,
  etapa_7_inicio DATE,
  etapa_7_fim DATE,
  etapa_8_inicio DATE,
  etapa_8_fim DATE,
  etapa_a_inicio DATE,
  etapa_a_fim DATE,
  etapa_b_inicio DATE,
  etapa_b_fim DATE,
  etapa_c_inicio DATE,
  etapa_c_fim DATE,
  etapa_d_inicio DATE,
  etapa_d_fim DATE,
  etapa_f_inicio DATE,
  etapa_f_fim DATE,
  etapa_r_inicio DATE,
  etapa_r_fim DATE,
  ordem_periodo VARCHAR(255),
  ult_dia_matric DATE,
  ano_anterior INT,
  data_limite_seq DATE,
  dias_letivo INT,
  data_limite_iti DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS arredond (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano VARCHAR(255),
  etapa VARCHAR(255),
  valor INT,
  vlr_arredondado INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS assunto (
  recnum INT,
  numero_assunto INT,
  titulo VARCHAR(255),
  area VARCHAR(255),
  resumo TEXT,
  txt_resposta1 TEXT,
  txt_resposta2 TEXT,
  txt_resposta3 TEXT,
  txt_resposta4 TEXT,
  txt_resposta5 TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS atestado (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  data_inicial DATE,
  data_final DATE,
  imagem TEXT,
  data_cadastro DATE,
  usr_cadastro INT,
  observacao TEXT,
  lancou_gestor INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS aulaprof (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_professor INT,
  data_da_aula DATE,
  hora_inicial VARCHAR(255),
  hora_final VARCHAR(255),
  cod_disciplina INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  etapa VARCHAR(255),
  conteudo TEXT,
  agenda TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS avaliar (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  serie_inicial INT,
  serie_final INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS babycare (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  numero INT,
  aluno_style INT,
  afinidade VARCHAR(255),
  nome VARCHAR(255),
  telefone VARCHAR(255),
  identidade VARCHAR(255),
  foto TEXT,
  nome_style INT,
  cpf VARCHAR(255),
  mascara VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bcodefrm (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_banco INT,
  num_definicao INT,
  descricao VARCHAR(255),
  registro_tipo0 VARCHAR(255),
  registro_tipo1 VARCHAR(255),
  registro_tipo2 VARCHAR(255),
  registro_tipo3 VARCHAR(255),
  registro_tipo4 VARCHAR(255),
  registro_tipo5 VARCHAR(255),
  registro_tipo6 VARCHAR(255),
  registro_tipo7 VARCHAR(255),
  registro_tipo8 VARCHAR(255),
  registro_tipo9 VARCHAR(255),
  tam_reg_tipo0 INT,
  tam_reg_tipo1 INT,
  tam_reg_tipo2 INT,
  tam_reg_tipo3 INT,
  tam_reg_tipo4 INT,
  tam_reg_tipo5 INT,
  tam_reg_tipo6 INT,
  tam_reg_tipo7 INT,
  tam_reg_tipo8 INT,
  tam_reg_tipo9 INT,
  descr_reg_tipo0 VARCHAR(255),
  descr_reg_tipo1 VARCHAR(255),
  descr_reg_tipo2 VARCHAR(255),
  descr_reg_tipo3 VARCHAR(255),
  descr_reg_tipo4 VARCHAR(255),
  descr_reg_tipo5 VARCHAR(255),
  descr_reg_tipo6 VARCHAR(255),
  descr_reg_tipo7 VARCHAR(255),
  descr_reg_tipo8 VARCHAR(255),
  descr_reg_tipo9 VARCHAR(255),
  tipo_header VARCHAR(255),
  tipo_detalhe VARCHAR(255),
  tipo_trailler VARCHAR(255),
  nao_repetir_tip VARCHAR(255),
  fim_de_registro VARCHAR(255),
  arquivo_saida VARCHAR(255),
  programa_conv VARCHAR(255),
  arquivo_conv VARCHAR(255),
  desmembra_a VARCHAR(255),
  arquivo_a VARCHAR(255),
  desmembra_b VARCHAR(255),
  arquivo_b VARCHAR(255),
  lei_nossonumero VARCHAR(255),
  lim_nossonumero VARCHAR(255),
  vlr_nossonumero VARCHAR(255),
  pso_nossonumero VARCHAR(255),
  mod_nossonumero INT,
  opc_nossonumero VARCHAR(255),
  d10_nossonumero VARCHAR(255),
  d11_nossonumero VARCHAR(255),
  ha_uso_empresa VARCHAR(255),
  lei_seu_numero VARCHAR(255),
  lim_seu_numero VARCHAR(255),
  vlr_seu_numero VARCHAR(255),
  pso_seu_numero VARCHAR(255),
  mod_seu_numero INT,
  opc_seu_numero VARCHAR(255),
  d10_seu_numero VARCHAR(255),
  d11_seu_numero VARCHAR(255),
  seq_remessa INT,
  dat_ult_remessa DATE,
  seq_dat_remessa INT,
  filtro_antes VARCHAR(255),
  filtro_depois VARCHAR(255),
  mensagem1 VARCHAR(255),
  mensagem2 VARCHAR(255),
  t77_nossonumero VARCHAR(255),
  cedente_cnpj VARCHAR(255),
  cedente_end VARCHAR(255),
  bloqueado INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bibliot (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  nome_biblioteca VARCHAR(255),
  data_fim_period DATE,
  dias_p_dev_alun INT,
  dias_p_dev_prof INT,
  dias_p_dev_func INT,
  multa_alun_dia VARCHAR(255),
  multa_prof_dia VARCHAR(255),
  multa_func_dia VARCHAR(255),
  max_reserv_alun INT,
  max_reserv_prof INT,
  max_reserv_func INT,
  max_empres_alun INT,
  max_empres_prof INT,
  max_empres_func INT,
  max_renov_alun INT,
  max_renov_prof INT,
  max_renov_func INT,
  texto_local1 VARCHAR(255),
  texto_local2 VARCHAR(255),
  texto_local3 VARCHAR(255),
  texto_local4 VARCHAR(255),
  texto_local5 VARCHAR(255),
  func_hora_ini VARCHAR(255),
  func_hora_fim VARCHAR(255),
  telefones VARCHAR(255),
  tipo_multa VARCHAR(255),
  logo_etiqueta TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bolaluno (
  recnum INT,
  modelo VARCHAR(255),
  ano INT,
  etapa_boletim VARCHAR(255),
  matricula INT,
  tipo_registro VARCHAR(255),
  ordem INT,
  grupo_titulo INT,
  grupo_area INT,
  colunas_notas INT,
  codigo_escola INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  nome_a_z VARCHAR(255),
  cor_de_fundo VARCHAR(255),
  cor_titulo VARCHAR(255),
  cor_area VARCHAR(255),
  cor_disciplina VARCHAR(255),
  texto_titulo VARCHAR(255),
  texto_area VARCHAR(255),
  texto_disciplin VARCHAR(255),
  texto_grande TEXT,
  cod_disciplina VARCHAR(255),
  aval1 VARCHAR(255),
  aval2 VARCHAR(255),
  aval3 VARCHAR(255),
  aval4 VARCHAR(255),
  aval5 VARCHAR(255),
  aval6 VARCHAR(255),
  aval7 VARCHAR(255),
  aval8 VARCHAR(255),
  aval9 VARCHAR(255),
  aval10 VARCHAR(255),
  aval11 VARCHAR(255),
  aval12 VARCHAR(255),
  aval13 VARCHAR(255),
  aval14 VARCHAR(255),
  aval15 VARCHAR(255),
  aval16 VARCHAR(255),
  aval17 VARCHAR(255),
  aval18 VARCHAR(255),
  aval19 VARCHAR(255),
  aval20 VARCHAR(255),
  aval21 VARCHAR(255),
  aval22 VARCHAR(255),
  aval23 VARCHAR(255),
  aval24 VARCHAR(255),
  aval25 VARCHAR(255),
  aval26 VARCHAR(255),
  aval27 VARCHAR(255),
  aval28 VARCHAR(255),
  data_informacao DATE,
  hora_informacao VARCHAR(255),
  atualizado_app INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bolcabec (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  boletim_ficha VARCHAR(255),
  ano INT,
  codigo_escola INT,
  grau_serie INT,
  modelo VARCHAR(255),
  definic_avaliar VARCHAR(255),
  cor_de_fundo VARCHAR(255),
  texto_titulo VARCHAR(255),
  texto_area VARCHAR(255),
  texto_disciplin VARCHAR(255),
  colunas INT,
  qtd_letras INT,
  qtd_letras_res VARCHAR(255),
  texto_inferior1 VARCHAR(255),
  texto_inferior2 VARCHAR(255),
  texto_inferior3 VARCHAR(255),
  texto_inferior4 VARCHAR(255),
  texto_inferior5 VARCHAR(255),
  texto_inferior6 VARCHAR(255),
  texto1area VARCHAR(255),
  texto1disciplin VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bolcalc (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  calcular_medias INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS boldiscs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  boletim_ficha VARCHAR(255),
  ano INT,
  codigo_escola INT,
  grau_serie INT,
  ordem INT,
  texto_titulo VARCHAR(255),
  cor_do_titulo VARCHAR(255),
  texto_area VARCHAR(255),
  cor_da_area VARCHAR(255),
  cod_disciplina INT,
  com_cor_fundo INT,
  grupo_titulo INT,
  grupo_area INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS boletosi (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_usuario INT,
  codigo_banco INT,
  definicao INT,
  ordem VARCHAR(255),
  cedente VARCHAR(255),
  codigo_cedente VARCHAR(255),
  agencia VARCHAR(255),
  digito_agencia VARCHAR(255),
  data_documento VARCHAR(255),
  nosso_numero VARCHAR(255),
  dig_nos_numero VARCHAR(255),
  num_documento VARCHAR(255),
  especie_doc VARCHAR(255),
  carteira VARCHAR(255),
  aceite VARCHAR(255),
  moeda VARCHAR(255),
  sacado VARCHAR(255),
  endereco VARCHAR(255),
  bairro VARCHAR(255),
  cep VARCHAR(255),
  cidade VARCHAR(255),
  uf VARCHAR(255),
  vencimento DATE,
  valor_titulo VARCHAR(255),
  local_pagamento VARCHAR(255),
  data_impressao DATE,
  campo_qtd VARCHAR(255),
  campo_valor VARCHAR(255),
  responsavel VARCHAR(255),
  cpf_responsavel VARCHAR(255),
  mensagem1 VARCHAR(255),
  mensagem2 VARCHAR(255),
  mensagem3 VARCHAR(255),
  mensagem4 VARCHAR(255),
  mensagem5 VARCHAR(255),
  mensagem6 VARCHAR(255),
  mensagem7 VARCHAR(255),
  mensagem8 VARCHAR(255),
  mensagem9 VARCHAR(255),
  mensagem10 VARCHAR(255),
  mensagem11 VARCHAR(255),
  mensagem12 VARCHAR(255),
  mensagem13 VARCHAR(255),
  mensagem14 VARCHAR(255),
  mensagem15 VARCHAR(255),
  codigo_barras VARCHAR(255),
  linha_digitavel VARCHAR(255),
  txt_ag_cedente VARCHAR(255),
  txt_nos_numero VARCHAR(255),
  convenio VARCHAR(255),
  matricula INT,
  vencimento_ini DATE,
  texto_internet TEXT,
  logoboleto TEXT,
  prematricula VARCHAR(255),
  id_cobranca VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS bolnotas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  boletim_ficha VARCHAR(255),
  ano INT,
  codigo_escola INT,
  grau_serie INT,
  etapa_boletim VARCHAR(255),
  coluna INT,
  avaliacao VARCHAR(255),
  etapa VARCHAR(255),
  texto_variavel VARCHAR(255),
  colunas INT,
  texto_superior VARCHAR(255),
  texto_inferior VARCHAR(255),
  formato VARCHAR(255),
  media_class_1 VARCHAR(255),
  media_class_2 VARCHAR(255),
  media_class_3 VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS boltitul (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  boletim_ficha VARCHAR(255),
  ano INT,
  codigo_escola INT,
  grau_serie INT,
  etapa VARCHAR(255),
  texto_titulo VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS caixa_comprovante (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo_caixa INT,
  data_abertura DATE,
  sequencia INT,
  data_movimento DATETIME,
  texto TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS caixa_definicao_qrcode (
  codigo_banco INT,
  definicao INT,
  codigo_convenio INT,
  nome_razao_social VARCHAR(255),
  localidade VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS caixaitm (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_caixa INT,
  data_abertura DATE,
  sequencia INT,
  item INT,
  tipo_de_item VARCHAR(255),
  data_movimento DATE,
  contafin_codtit INT,
  contafin_codcta INT,
  contafin_prest INT,
  estoqmov_codest INT,
  estoqmov_sequen INT,
  estoqmov_hist VARCHAR(255),
  eventfin_matric INT,
  eventfin_codesc INT,
  eventfin_ano INT,
  eventfin_codevt INT,
  eventfin_prest INT,
  texto_cesta VARCHAR(255),
  qtd INT,
  valor_base VARCHAR(255),
  valor_juros VARCHAR(255),
  valor_multa VARCHAR(255),
  valor_desconto VARCHAR(255),
  valor_final VARCHAR(255),
  item_contabil VARCHAR(255),
  contafin_centro INT,
  estoqmov_centro INT,
  eventfin_centro INT,
  autenticacoes INT,
  valor_juros_fix VARCHAR(255),
  valor_multa_fix VARCHAR(255),
  rateio_dinheiro VARCHAR(255),
  rateio_document VARCHAR(255),
  estoqmov_matric INT,
  item_estornado INT,
  estoqmov_codesc INT,
  evento_escolar INT,
  ano_evt_escolar INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS caixamov (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_caixa INT,
  data_abertura DATE,
  sequencia INT,
  data_movimento DATE,
  hora_movimento VARCHAR(255),
  ptr_item INT,
  cod_documento VARCHAR(255),
  num_documento VARCHAR(255),
  data_pagamento DATE,
  vlr_dinheiro VARCHAR(255),
  vlr_documento VARCHAR(255),
  vlr_movimento VARCHAR(255),
  status_cheque VARCHAR(255),
  historico VARCHAR(255),
  mov_concluido VARCHAR(255),
  credito_debito VARCHAR(255),
  seguranca VARCHAR(255),
  banco_bandeira VARCHAR(255),
  agencia VARCHAR(255),
  conta VARCHAR(255),
  cpf VARCHAR(255),
  telefone VARCHAR(255),
  centro_de_custo INT,
  tramite VARCHAR(255),
  prop_banco INT,
  prop_agencia INT,
  prop_conta INT,
  prop_convenio VARCHAR(255),
  prop_definido VARCHAR(255),
  prop_marcar VARCHAR(255),
  mov_sangrado VARCHAR(255),
  din_sangrado VARCHAR(255),
  numero_unico INT,
  tipo_movimento VARCHAR(255),
  estorno_da_seq INT,
  mov_estornado INT,
  rpx_casa_mag INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS categ (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_categoria VARCHAR(255),
  descricao VARCHAR(255),
  codigo_grupo INT,
  ordem_saida VARCHAR(255),
  desativada INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS categsec (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_secao INT,
  cod_categoria INT,
  descricao VARCHAR(255),
  alterado VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cep (
  cep INT PRIMARY KEY,
  logradouro VARCHAR(255),
  complemento VARCHAR(255),
  unidade VARCHAR(255),
  bairro VARCHAR(255),
  localidade VARCHAR(255),
  uf VARCHAR(255),
  ibge VARCHAR(255),
  gia VARCHAR(255),
  ddd VARCHAR(255),
  siafi VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS chamadad (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  etapa VARCHAR(255),
  cod_disciplina INT,
  prova1 INT,
  situacao VARCHAR(255),
  prova2 INT,
  nome VARCHAR(255),
  nome_longo VARCHAR(255),
  valor_tabela DECIMAL(15,2),
  desconto DECIMAL(15,2),
  valor_a_pagar DECIMAL(15,2),
  data_da_prova DATE,
  event_2a_ou_rec INT,
  prest_2a_ou_rec INT,
  pagou_2a_ou_rec INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cid10 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_cid VARCHAR(255),
  descricao VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cidaluno (
  recnum INT,
  matricula INT,
  codigo_cid VARCHAR(255),
  observacoes TEXT,
  lotacao_ano INT,
  lotacao_escola INT,
  lotacao_serie INT,
  lotacao_turno VARCHAR(255),
  lotacao_turma INT,
  lotacao_seq INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS classif (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  ano INT,
  matricula INT,
  etapa VARCHAR(255),
  codigo_geral INT,
  codigo_escola INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  class_serie INT,
  class_turma INT,
  media_geral VARCHAR(255),
  desempate1 INT,
  desempate2 INT,
  desempate3 INT,
  desempate4 INT,
  desempate5 INT,
  desempate6 INT,
  desempate7 INT,
  desempate8 INT,
  desempate9 INT,
  d_nascimento BIGINT,
  media_turma VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS colaluno (
  num_colonia INT,
  matricula INT,
  fase INT,
  quer_participar INT,
  data VARCHAR(255),
  hora_min_seg VARCHAR(255),
  ordem_chegada INT,
  recebeu_boleto INT,
  data_pagamento VARCHAR(255),
  rejeitado INT,
  texto TEXT,
  recnum INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS colonia (
  num_colonia INT,
  descricao VARCHAR(255),
  fase INT,
  ano_evento INT,
  codigo_evento INT,
  data_ini_fase1 VARCHAR(255),
  hora_ini_fase1 VARCHAR(255),
  data_pag_fase1 VARCHAR(255),
  data_ini_fase2 VARCHAR(255),
  hora_ini_fase2 VARCHAR(255),
  data_pag_fase2 VARCHAR(255),
  texto_com_vaga TEXT,
  texto_sem_vaga TEXT,
  texto_erro TEXT,
  recnum INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS colvagas (
  num_colonia INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  vagas_ofertadas INT,
  vagas_usadas INT,
  ordem_de_uso INT,
  recnum INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS comandos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS comunicados_definicao (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS confapps (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  tipo VARCHAR(255),
  email VARCHAR(255),
  senha VARCHAR(255),
  nome VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS confch2 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  etapa INT,
  serie_inicial INT,
  serie_final INT,
  codigo_evento VARCHAR(255),
  prestacao INT,
  data_limite VARCHAR(255),
  status_da_etapa INT,
  todos_da_turma INT,
  tipo_falta VARCHAR(255),
  dados_gerados INT,
  nome_da_prova1 VARCHAR(255),
  nome_da_prova2 VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS configca (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo INT,
  codigo_escola INT,
  serie_inicial INT,
  serie_final INT,
  codigo_titular INT,
  regra INT,
  descricao VARCHAR(255),
  email VARCHAR(255),
  token TEXT,
  appid VARCHAR(255),
  appkey TEXT,
  cred_14dd_vista VARCHAR(255),
  cred_14dd_parc VARCHAR(255),
  cred_30dd_vista VARCHAR(255),
  cred_30dd_parc VARCHAR(255),
  opcao_credito VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS confpix (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo INT,
  codigo_escola INT,
  serie_inicial INT,
  serie_final INT,
  codigo_titular INT,
  regra INT,
  descricao VARCHAR(255),
  provedor VARCHAR(255),
  token_acesso TEXT,
  token_validade DATE,
  razao_social VARCHAR(255),
  chave VARCHAR(255),
  cidade VARCHAR(255),
  url VARCHAR(255),
  url_webhook VARCHAR(255),
  client_id VARCHAR(255),
  client_secret TEXT,
  certificado TEXT,
  certific_chave TEXT,
  id_cripted TEXT,
  pct_taxa VARCHAR(255),
  codigo_banco INT,
  numero_agencia INT,
  numero_conta INT,
  convenio VARCHAR(255),
  lancar VARCHAR(255),
  tipo_cobranca INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contdecl (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_usuario INT,
  ordem_de_saida INT,
  modelo VARCHAR(255),
  numero INT,
  cabecalho TEXT,
  pagina1 TEXT,
  pagina2 TEXT,
  pagina3 TEXT,
  pagina4 TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contrato (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  modelo VARCHAR(255),
  numero INT,
  documentacao TEXT,
  logomarca VARCHAR(255),
  qtd_paginas INT,
  cabecalho TEXT,
  pagina1 TEXT,
  pagina2 TEXT,
  pagina3 TEXT,
  pagina4 TEXT,
  inativo INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS contrato_dados (
  id INT AUTO_INCREMENT PRIMARY KEY,
  ano INT,
  matricula INT,
  modelo VARCHAR(255),
  numero INT,
  dados TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS coordapp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  aplicacao VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS credalun (
  recnum INT,
  matricula INT,
  saldo_credito VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS credmovs (
  recnum INT,
  matricula INT,
  movimento INT,
  data VARCHAR(255),
  hora VARCHAR(255),
  tipo VARCHAR(255),
  saldo_anterior VARCHAR(255),
  valor VARCHAR(255),
  saldo_atual VARCHAR(255),
  mov_estornado INT,
  usuario INT,
  obs TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dataprov (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  etapa VARCHAR(255),
  cod_disciplina INT,
  avaliacao1 INT,
  data_prova1 DATE,
  avaliacao2 INT,
  data_prova2 DATE,
  data_2a_chamada DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS defbolet (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_banco INT,
  definicao INT,
  nome_banco VARCHAR(255),
  digito_banco VARCHAR(255),
  tipo_registro VARCHAR(255),
  versao_do_banco VARCHAR(255),
  logomarca VARCHAR(255),
  cedente_ini INT,
  cedente_fim INT,
  agencia_ini INT,
  agencia_fim INT,
  cod_cedente_ini INT,
  cod_cedente_fim INT,
  data_doc_ini INT,
  data_doc_fim INT,
  nos_numero_ini INT,
  nos_numero_fim INT,
  dig_nos_num_ini INT,
  dig_nos_num_fim INT,
  num_doc_ini INT,
  num_doc_fim INT,
  especie_doc_ini INT,
  especie_doc_fim INT,
  carteira_ini INT,
  carteira_fim INT,
  aceite_ini INT,
  aceite_fim INT,
  moeda_ini INT,
  moeda_fim INT,
  sacado_ini INT,
  sacado_fim INT,
  endereco_ini INT,
  endereco_fim INT,
  bairro_ini INT,
  bairro_fim INT,
  cep_ini INT,
  cep_fim INT,
  cidade_ini INT,
  cidade_fim INT,
  uf_ini INT,
  uf_fim INT,
  vencimento_ini INT,
  vencimento_fim INT,
  valor_tit_ini INT,
  valor_tit_fim INT,
  loc_pagto_ini INT,
  loc_pagto_fim INT,
  data_impr_ini INT,
  data_impr_fim INT,
  campo_qtd_ini INT,
  campo_qtd_fim INT,
  campo_vlr_ini INT,
  campo_vlr_fim INT,
  responsavel_ini INT,
  responsavel_fim INT,
  cpf_resp_ini INT,
  cpf_resp_fim INT,
  mensagem1_ini INT,
  mensagem1_fim INT,
  mensagem2_ini INT,
  mensagem2_fim INT,
  mensagem3_ini INT,
  mensagem3_fim INT,
  mensagem4_ini INT,
  mensagem4_fim INT,
  mensagem5_ini INT,
  mensagem5_fim INT,
  mensagem6_ini INT,
  mensagem6_fim INT,
  mensagem7_ini INT,
  mensagem7_fim INT,
  mensagem8_ini INT,
  mensagem8_fim INT,
  mensagem9_ini INT,
  mensagem9_fim INT,
  mensagem10_ini INT,
  mensagem10_fim INT,
  mensagem11_ini INT,
  mensagem11_fim INT,
  mensagem12_ini INT,
  mensagem12_fim INT,
  mensagem13_ini INT,
  mensagem13_fim INT,
  mensagem14_ini INT,
  mensagem14_fim INT,
  mensagem15_ini INT,
  mensagem15_fim INT,
  convenio_ini INT,
  convenio_fim INT,
  matricula_ini INT,
  matricula_fim INT,
  logomarca_peq VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS depend (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  cod_disciplina INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS diariow (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  turno VARCHAR(255),
  grau_serie INT,
  turma INT,
  disciplina INT,
  etapa VARCHAR(255),
  cod_professor INT,
  data_da_aula DATE,
  hora_inicial VARCHAR(255),
  hora_final VARCHAR(255),
  seq INT,
  matricula INT,
  nome VARCHAR(255),
  presenca VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS discs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  cod_disciplina INT,
  grau_serie INT,
  ordem_avaliacao INT,
  reprova CHAR(1),
  peso_componente DECIMAL(15,2),
  pertence_elenco CHAR(1),
  base_componente DECIMAL(15,2),
  tem_componentes CHAR(1)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS docobrig (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  codigo_documento INT,
  descricao VARCHAR(255),
  novato VARCHAR(255),
  veterano VARCHAR(255),
  masculino VARCHAR(255),
  feminino VARCHAR(255),
  grau_serie_inicial INT,
  grau_serie_final INT,
  idade_inicial INT,
  idade_final INT,
  situacao_anterior VARCHAR(255),
  impresso_no_comprovante VARCHAR(255),
  sem_internet INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS docsalun (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  codigo_documento INT,
  entregou VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dynmenu (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  estrutura VARCHAR(255),
  nivel INT,
  descricao VARCHAR(255),
  tipo VARCHAR(255),
  `view` VARCHAR(255),
  opcao_inicial VARCHAR(255),
  tipo_gestor VARCHAR(255),
  visualizar VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS edupay (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_unico VARCHAR(255),
  id_edupay INT,
  data_vencimento DATE,
  data_pagamento DATE,
  valor_pago VARCHAR(255),
  bill_id VARCHAR(255),
  bill_title VARCHAR(255),
  student_profile_id VARCHAR(255),
  student_profile_name VARCHAR(255),
  student_profile_legacy_id INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS emailbol (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_banco INT,
  definicao INT,
  remessa VARCHAR(255),
  matricula INT,
  nosso_numero VARCHAR(255),
  anexo INT,
  enviado INT,
  situacao VARCHAR(255),
  vencimento DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS emailsg (
  tipo VARCHAR(255),
  origem VARCHAR(255),
  assunto VARCHAR(255),
  texto TEXT,
  destino_email VARCHAR(255),
  destino_nome VARCHAR(255),
  anexo VARCHAR(255),
  status VARCHAR(255),
  template VARCHAR(255),
  template_campos TEXT,
  matricula INT,
  id_origem VARCHAR(255),
  data_agendamento DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS emprests (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_emprestimo INT,
  matricula INT,
  data DATE,
  hora VARCHAR(255),
  cod_usuario INT,
  qtd_itens INT,
  status VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS entrdias (
  id INT AUTO_INCREMENT PRIMARY KEY,
  ano INT,
  codigo_usuario INT,
  data DATE,
  hora VARCHAR(255),
  vaga INT,
  matricula INT,
  nome_do_aluno VARCHAR(255),
  responsavel_cpf VARCHAR(255),
  turno_desejado VARCHAR(255),
  serie_desejada INT,
  usr_cadastrado INT,
  confirmou INT,
  usr_confirmou INT,
  data_confirmou DATE,
  observacao TEXT,
  resultado VARCHAR(255),
  turno_indicado VARCHAR(255),
  serie_indicada INT,
  usr_bloqueado INT,
  data_gravacao DATE,
  tipo VARCHAR(255),
  grupo_da_serie VARCHAR(255),
  recnum INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS esacesso (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_local VARCHAR(255),
  data DATE,
  hora VARCHAR(255),
  entrada_saida VARCHAR(255),
  matricula INT,
  usuario_faltas INT,
  faltas_lancadas VARCHAR(255),
  data_faltas DATE,
  afinidade VARCHAR(255),
  nome VARCHAR(255),
  usuario INT,
  aluno_escola INT,
  aluno_ano INT,
  aluno_grauserie INT,
  aluno_turno VARCHAR(255),
  aluno_turma INT,
  UNIQUE KEY (codigo_local, data, hora, entrada_saida, matricula)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS escolas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  razao_social VARCHAR(255),
  nome_fantasia VARCHAR(255),
  cgc VARCHAR(255),
  cgf VARCHAR(255),
  numero_serie INT,
  endereco VARCHAR(255),
  bairro VARCHAR(255),
  cep VARCHAR(255),
  cidade VARCHAR(255),
  uf VARCHAR(255),
  telefone1 VARCHAR(255),
  telefone2 VARCHAR(255),
  fax VARCHAR(255),
  e_mail VARCHAR(255),
  diretor VARCHAR(255),
  inscr_diretor VARCHAR(255),
  secretario VARCHAR(255),
  inscr_secret VARCHAR(255),
  menor_matricula INT,
  maior_matricula INT,
  ultim_matricula INT,
  logomarca VARCHAR(255),
  cred_cons_educ VARCHAR(255),
  codigo_inep VARCHAR(255),
  prim_serie_fund INT,
  ult_serie_fund INT,
  prim_serie_med INT,
  ult_serie_med INT,
  legenda_hist TEXT,
  logo_uf_pequeno VARCHAR(255),
  logo_uf_grande VARCHAR(255),
  logo_brasil VARCHAR(255),
  texto_hist TEXT,
  observacao_hist TEXT,
  tam_das_linhas INT,
  ajuste VARCHAR(255),
  certif_ass_dir VARCHAR(255),
  certif_ass_secr VARCHAR(255),
  certif_ass_alun VARCHAR(255),
  hist_ass_dir VARCHAR(255),
  hist_ass_secre VARCHAR(255),
  hist_com_foto VARCHAR(255),
  hist_format_ano VARCHAR(255),
  texto_hist2 TEXT,
  txt_aprovado VARCHAR(255),
  txt_cursando VARCHAR(255),
  txt_desistente VARCHAR(255),
  txt_dependencia VARCHAR(255),
  txt_reprovado VARCHAR(255),
  txt_transferido VARCHAR(255),
  txt_recuperacao VARCHAR(255),
  ident_migracao INT,
  cod_municip_mec VARCHAR(255),
  sigla_autentic VARCHAR(255),
  texto_certif_g1 TEXT,
  texto_certif_g2 TEXT,
  raz_soc_antiga VARCHAR(255),
  nom_fan_antigo VARCHAR(255),
  num_ser_antigo INT,
  raz_soc_nova VARCHAR(255),
  nom_fan_novo VARCHAR(255),
  num_ser_novo INT,
  coord_geral VARCHAR(255),
  cgc_antigo VARCHAR(255),
  cgc_novo VARCHAR(255),
  contab_cod_dest INT,
  contab_estabel INT,
  contab_mascara VARCHAR(255),
  contab_c_result VARCHAR(255),
  inscr_municipal VARCHAR(255),
  almoxarifado INT,
  email_diretor VARCHAR(255),
  email_secretari VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS estabelc (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  col_origem INT,
  descricao VARCHAR(255),
  cidade VARCHAR(255),
  uf VARCHAR(255),
  telefone VARCHAR(255),
  contato VARCHAR(255),
  referencias INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS estoqdef (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_estoque INT,
  descricao VARCHAR(255),
  especificacao1 VARCHAR(255),
  especificacao2 VARCHAR(255),
  codigo_escola INT,
  ptr_sequencia INT,
  produto_servico VARCHAR(255),
  caixa_x_saldo VARCHAR(255),
  usa_titular VARCHAR(255),
  usa_historico VARCHAR(255),
  valor_compra VARCHAR(255),
  qtd_minima INT,
  saldo INT,
  valor_unitario VARCHAR(255),
  valor_minimo VARCHAR(255),
  cod_categoria INT,
  cod_de_barras VARCHAR(255),
  qtd_p_impressao INT,
  centro_de_custo INT,
  entrega_depois VARCHAR(255),
  classificacao VARCHAR(255),
  cod_entradas VARCHAR(255),
  cod_saidas VARCHAR(255),
  unidade VARCHAR(255),
  contab_compra VARCHAR(255),
  contab_venda VARCHAR(255),
  descricao_longa TEXT,
  comerc_servico VARCHAR(255),
  exibe_no_app INT,
  confpix INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS etapas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  etapa VARCHAR(255),
  nome_longo VARCHAR(255),
  nome_curto VARCHAR(255),
  peso_da_etapa FLOAT,
  digita_avals VARCHAR(255),
  digita_faltas VARCHAR(255),
  digita_pextra VARCHAR(255),
  digita_rec_par VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventaln (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  numero_do_plano INT,
  data_inscricao DATE,
  situacao VARCHAR(255),
  data_saida DATE,
  codigo_reducao INT,
  dia_vencimento INT,
  total_do_debito VARCHAR(255),
  total_pago VARCHAR(255),
  prs_em_aberto VARCHAR(255),
  qtd_em_aberto INT,
  dat_atualizacao DATE,
  valor_anuidade VARCHAR(255),
  valor_tabela VARCHAR(255),
  valor_reducao VARCHAR(255),
  pct_reducao VARCHAR(255),
  usr_criador INT,
  data_criacao DATE,
  api_parceiro INT,
  inscrito_evento INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventdef (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  descricao VARCHAR(255),
  codigo_grupo INT,
  serie_inicial INT,
  serie_final INT,
  agrupamento INT,
  cobra_multa VARCHAR(255),
  cobra_juros VARCHAR(255),
  controla_acesso VARCHAR(255),
  comportamento VARCHAR(255),
  ind_col_rat_mat VARCHAR(255),
  decl_imp_renda VARCHAR(255),
  ha_turmas VARCHAR(255),
  ha_notas VARCHAR(255),
  ha_prestacoes VARCHAR(255),
  gera_apos_venc VARCHAR(255),
  permite_alt_prc VARCHAR(255),
  renegociacao VARCHAR(255),
  anuidade_manha VARCHAR(255),
  anuidade_tarde VARCHAR(255),
  anuidade_noite VARCHAR(255),
  anuidade_4 VARCHAR(255),
  anuidade_5 VARCHAR(255),
  anuidade_6 VARCHAR(255),
  anuidade_7 VARCHAR(255),
  anuidade_8 VARCHAR(255),
  cod_categoria INT,
  centro_de_custo INT,
  descricao_longa TEXT,
  lacre VARCHAR(255),
  ent_mes_exe_atu VARCHAR(255),
  ent_atr_exe_atu VARCHAR(255),
  ent_atr_exe_ant VARCHAR(255),
  ent_ant_exe_atu VARCHAR(255),
  ent_mes_mul_mor VARCHAR(255),
  sai_mes_des VARCHAR(255),
  pr1_data_tabela VARCHAR(255),
  pr2_mais_30dias VARCHAR(255),
  aliquota VARCHAR(255),
  item_servico VARCHAR(255),
  cod_tributacao VARCHAR(255),
  contab_codigo VARCHAR(255),
  mag_tributacao VARCHAR(255),
  mag_codigo_ncm VARCHAR(255),
  mag_aliquta_pis VARCHAR(255),
  mag_cst_pis INT,
  mag_aliq_cofins VARCHAR(255),
  mag_cst_cofins INT,
  mag_natureza INT,
  mag_cod_exc_ncm INT,
  mag_tabela_a INT,
  mag_tabela_b INT,
  mag_csosn INT,
  mag_cfop INT,
  tributo_aprox VARCHAR(255),
  marcar_para_uso INT,
  exibe_no_app INT,
  vagas INT,
  inscritos INT,
  cria_ao_pagar_1 INT,
  nbs VARCHAR(255),
  cst VARCHAR(255),
  classtrib VARCHAR(255),
  confpix INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventfin (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  prestacao INT,
  data_vencimento DATE,
  situacao CHAR(1),
  codigo_reducao INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventfnt (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_da_fonte INT,
  descricao VARCHAR(255),
  complemento VARCHAR(255),
  eh_banco VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventgrp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_grupo INT,
  descricao VARCHAR(255),
  anuidade VARCHAR(255),
  observacao TEXT,
  desativado INT,
  area_prime INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventhor (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  turno VARCHAR(255),
  turma INT,
  dia VARCHAR(255),
  hora_inicial VARCHAR(255),
  hora_final VARCHAR(255),
  codigo_sala VARCHAR(255),
  professor VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventpln (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  numero_do_plano INT,
  data_prestacao1 DATE,
  qtd_prestacoes INT,
  descricao VARCHAR(255),
  jan VARCHAR(255),
  fev VARCHAR(255),
  mar VARCHAR(255),
  abr VARCHAR(255),
  mai VARCHAR(255),
  jun VARCHAR(255),
  jul VARCHAR(255),
  ago VARCHAR(255),
  `set` VARCHAR(255),
  `out` VARCHAR(255),
  nov VARCHAR(255),
  dez VARCHAR(255),
  max_prestacoes INT,
  anuidade_manha VARCHAR(255),
  anuidade_tarde VARCHAR(255),
  anuidade_noite VARCHAR(255),
  anuidade_4 VARCHAR(255),
  anuidade_5 VARCHAR(255),
  anuidade_6 VARCHAR(255),
  anuidade_7 VARCHAR(255),
  anuidade_8 VARCHAR(255),
  data_validade DATE,
  dat_ins_evt_web DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventprc (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  numero_do_plano INT,
  prestacao INT,
  data_vencimento DATE,
  valor_manha VARCHAR(255),
  valor_tarde VARCHAR(255),
  valor_noite VARCHAR(255),
  valor_4 VARCHAR(255),
  valor_5 VARCHAR(255),
  valor_6 VARCHAR(255),
  valor_7 VARCHAR(255),
  valor_8 VARCHAR(255),
  vencimento_fixo INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventred (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_reducao INT,
  descricao VARCHAR(255),
  tipo VARCHAR(255),
  perde_abatiment VARCHAR(255),
  reducao_minima VARCHAR(255),
  reducao_maxima VARCHAR(255),
  permite_na_pr1 VARCHAR(255),
  autorizacao VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventtma (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  turno VARCHAR(255),
  turma INT,
  seq INT,
  nota1 VARCHAR(255),
  nota2 VARCHAR(255),
  nota3 VARCHAR(255),
  media VARCHAR(255),
  faltas INT,
  situacao VARCHAR(255),
  texto_indice VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventvag (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  turno VARCHAR(255),
  turma VARCHAR(255),
  capacidade INT,
  matriculados INT,
  vagas INT,
  ultimo_da_turma INT,
  carga_horaria VARCHAR(255),
  professor_prime VARCHAR(255),
  usa_agenda_edu INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS feriados (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  dia DATE,
  feriado_escolar VARCHAR(255),
  feriado_financ VARCHAR(255),
  feriado_profiss VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS frequencia_web (
  sequencia INT,
  matricula INT,
  ano INT,
  escola INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS funcionarios (
  matricula INT,
  tipo VARCHAR(255),
  nome VARCHAR(255),
  senha VARCHAR(255),
  CPF VARCHAR(255),
  Telefone VARCHAR(255),
  Celular VARCHAR(255),
  E_Mail VARCHAR(255),
  Rsp_Nome VARCHAR(255),
  Rsp_Endereco VARCHAR(255),
  Rsp_Bairro VARCHAR(255),
  Rsp_CEP VARCHAR(255),
  Rsp_Cidade VARCHAR(255),
  Rsp_Uf VARCHAR(255),
  Rsp_Telefone VARCHAR(255),
  Rsp_Celular VARCHAR(255),
  Rsp_CPF VARCHAR(255),
  Rsp_E_Mail VARCHAR(255),
  Rsp_Cargo VARCHAR(255),
  Pai_Nome VARCHAR(255),
  Pai_Endereco VARCHAR(255),
  Pai_Bairro VARCHAR(255),
  Pai_CEP VARCHAR(255),
  Pai_Cidade VARCHAR(255),
  Pai_Uf VARCHAR(255),
  Pai_Telefone VARCHAR(255),
  Pai_Celular VARCHAR(255),
  Pai_CPF VARCHAR(255),
  Pai_E_Mail VARCHAR(255),
  Mae_Nome VARCHAR(255),
  Mae_Endereco VARCHAR(255),
  Mae_Bairro VARCHAR(255),
  Mae_CEP VARCHAR(255),
  Mae_Cidade VARCHAR(255),
  Mae_Uf VARCHAR(255),
  Mae_Telefone VARCHAR(255),
  Mae_Celular VARCHAR(255),
  Mae_CPF VARCHAR(255),
  Mae_E_Mail VARCHAR(255),
  Data_Atualizacao DATE,
  Nascimento DATE,
  Nome_de_Guerra VARCHAR(255),
  Sexo VARCHAR(255),
  recnum INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS grafmats (
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  cod_disciplina INT,
  etapa VARCHAR(255),
  avaliacao VARCHAR(255),
  nota_aluno INT,
  media_turma INT,
  media_serie INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS grafser (
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  atualizado INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS horaeags (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  ano INT,
  codigo_escola INT,
  grau_serie INT,
  horario INT,
  hora_inicial VARCHAR(255),
  hora_final VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS horardia (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  dia DATE,
  hora_inicial1 VARCHAR(255),
  hora_inicial2 VARCHAR(255),
  hora_inicial3 VARCHAR(255),
  hora_inicial4 VARCHAR(255),
  hora_inicial5 VARCHAR(255),
  hora_inicial6 VARCHAR(255),
  hora_inicial7 VARCHAR(255),
  hora_inicial8 VARCHAR(255),
  hora_inicial9 VARCHAR(255),
  hora_inicial10 VARCHAR(255),
  hora_final1 VARCHAR(255),
  hora_final2 VARCHAR(255),
  hora_final3 VARCHAR(255),
  hora_final4 VARCHAR(255),
  hora_final5 VARCHAR(255),
  hora_final6 VARCHAR(255),
  hora_final7 VARCHAR(255),
  hora_final8 VARCHAR(255),
  hora_final9 VARCHAR(255),
  hora_final10 VARCHAR(255),
  disciplina1 INT,
  disciplina2 INT,
  disciplina3 INT,
  disciplina4 INT,
  disciplina5 INT,
  disciplina6 INT,
  disciplina7 INT,
  disciplina8 INT,
  disciplina9 INT,
  disciplina10 INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS horarioa (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  dia_semana INT,
  hora_inicial VARCHAR(255),
  hora_final VARCHAR(255),
  horario VARCHAR(255),
  disciplina VARCHAR(255),
  professor1 VARCHAR(255),
  professor2 VARCHAR(255),
  cod_disciplina INT,
  cod_professor1 INT,
  cod_professor2 INT,
  disc_Itinerario INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS horariop (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  dia_semana INT,
  hora_inicial VARCHAR(255),
  hora_final VARCHAR(255),
  horario VARCHAR(255),
  professor INT,
  sala VARCHAR(255),
  proposito VARCHAR(255),
  disciplina VARCHAR(255),
  professor1 VARCHAR(255),
  professor2 VARCHAR(255),
  cod_disciplina VARCHAR(255),
  disc_itinerario VARCHAR(255),
  super_turma VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS hstaluno (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  grau1_registro VARCHAR(255),
  grau1_livro INT,
  grau1_folha INT,
  grau2_registro VARCHAR(255),
  grau2_livro INT,
  grau2_folha INT,
  hist_via INT,
  hist_emissao DATE,
  hist_usuario INT,
  hist_inf_compl TEXT,
  cert_1g_via INT,
  cert_1g_emissao DATE,
  cert_1g_usuario INT,
  cert_2g_via INT,
  cert_2g_emissao DATE,
  cert_2g_usuario INT,
  impressao VARCHAR(255),
  c_autenticidade VARCHAR(255),
  grau1_ano_concl INT,
  grau1_ser_concl INT,
  grau1_tur_concl VARCHAR(255),
  grau1_tma_concl INT,
  grau2_ano_concl INT,
  grau2_ser_concl INT,
  grau2_tur_concl VARCHAR(255),
  grau2_tma_concl INT,
  texto_certif_g1 TEXT,
  texto_certif_g2 TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS imprenda (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  ano INT,
  cpf_cnpj_resp VARCHAR(255),
  razao_social VARCHAR(255),
  cnpj VARCHAR(255),
  endereco VARCHAR(255),
  bairro VARCHAR(255),
  cidade VARCHAR(255),
  uf VARCHAR(255),
  cep VARCHAR(255),
  telefones_empr VARCHAR(255),
  lotacao VARCHAR(255),
  nome_aluno VARCHAR(255),
  endereco_aluno VARCHAR(255),
  bairro_aluno VARCHAR(255),
  cidade_aluno VARCHAR(255),
  uf_aluno VARCHAR(255),
  cep_aluno VARCHAR(255),
  nome_resp VARCHAR(255),
  telefones VARCHAR(255),
  janeiro VARCHAR(255),
  fevereiro VARCHAR(255),
  marco VARCHAR(255),
  abril VARCHAR(255),
  maio VARCHAR(255),
  junho VARCHAR(255),
  julho VARCHAR(255),
  agosto VARCHAR(255),
  setembro VARCHAR(255),
  outubro VARCHAR(255),
  novembro VARCHAR(255),
  dezembro VARCHAR(255),
  total VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inscricoes (
  inscricao INT,
  controle INT,
  codigo_escola INT,
  grau_serieN INT,
  turnoN VARCHAR(255),
  ano_matricula INT,
  matricula INT,
  lib_agend_selec INT,
  senha VARCHAR(255),
  recnum INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS itemempr (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_emprestimo INT,
  cod_tombo INT,
  data_emprestimo DATE,
  data_limite DATE,
  renovacao INT,
  data_devolucao DATE,
  multa_aplicada VARCHAR(255),
  status VARCHAR(255),
  usr_devolucao INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS itialuno (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  ano INT,
  cod_itinerario INT,
  codigo_escola INT,
  disc_trilh1_sm1 INT,
  disc_trilh1_sm2 INT,
  disc_trilh2_sm1 INT,
  disc_trilh2_sm2 INT,
  cod_itinerario2 INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS itidiscs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_itinerario INT,
  grau_serie INT,
  codigo_escola INT,
  ano INT,
  cod_disciplina INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS itinerar (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_itinerario INT,
  descricao VARCHAR(255),
  area VARCHAR(255),
  desativado INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS kedu (
  recnum INT,
  codigo_escola INT,
  ano INT,
  matricula INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS keduret (
  recnum INT,
  sequencia INT,
  data_entrada DATE,
  hora_entrada VARCHAR(255),
  cnpj VARCHAR(255),
  ano_competencia INT,
  mes_competencia VARCHAR(255),
  data_vencimento DATE,
  matricula INT,
  codigo_escola INT,
  codigo_evento INT,
  prestacao INT,
  vencimento DATE,
  codigo_da_fonte INT,
  descricao VARCHAR(255),
  total VARCHAR(255),
  desconto VARCHAR(255),
  total_com_desc VARCHAR(255),
  total_pago VARCHAR(255),
  data_pagamento DATE,
  cpf_responsavel VARCHAR(255),
  cod_ocorrencia INT,
  id_cobranca VARCHAR(255),
  observacao TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS livros (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_livro INT,
  cod_secao INT,
  cod_categoria INT,
  isbn VARCHAR(255),
  issn VARCHAR(255),
  titulo VARCHAR(255),
  autor VARCHAR(255),
  co_autor VARCHAR(255),
  tipo VARCHAR(255),
  editora VARCHAR(255),
  cidade VARCHAR(255),
  uf VARCHAR(255),
  ano_da_edicao VARCHAR(255),
  volume VARCHAR(255),
  paginas INT,
  status VARCHAR(255),
  qtd_de_copias INT,
  data_da_compra DATE,
  valor_de_compra VARCHAR(255),
  anexos TEXT,
  palavras_chave TEXT,
  foto VARCHAR(255),
  alterado VARCHAR(255),
  cutter VARCHAR(255),
  cdd VARCHAR(255),
  edicao VARCHAR(255),
  nota TEXT,
  outros TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS locacess (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_local VARCHAR(255),
  descricao VARCHAR(255),
  senha VARCHAR(255),
  em_uso VARCHAR(255),
  tolerancia_ant INT,
  tolerancia_dep INT,
  rot_frequencia VARCHAR(255),
  interface1 VARCHAR(255),
  interface2 VARCHAR(255),
  max_atrasos INT,
  manha_ini_entrs VARCHAR(255),
  manha_ini_aulas VARCHAR(255),
  manha_fim_entrs VARCHAR(255),
  manha_fim_aulas VARCHAR(255),
  manha_fim_saids VARCHAR(255),
  tarde_ini_entrs VARCHAR(255),
  tarde_ini_aulas VARCHAR(255),
  tarde_fim_entrs VARCHAR(255),
  tarde_fim_aulas VARCHAR(255),
  tarde_fim_saids VARCHAR(255),
  noite_ini_entrs VARCHAR(255),
  noite_ini_aulas VARCHAR(255),
  noite_fim_entrs VARCHAR(255),
  noite_fim_aulas VARCHAR(255),
  noite_fim_saids VARCHAR(255),
  bloq_devedor VARCHAR(255),
  livre_acesso VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS logfile (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  data DATETIME,
  hora_min_seg VARCHAR(255),
  codigo_usuario INT,
  programa VARCHAR(255),
  matricula INT,
  texto TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS masacess (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  mascara VARCHAR(255),
  matricula INT,
  data_validade DATE,
  data_cartao DATE,
  entrada_status VARCHAR(255),
  entrada_msg VARCHAR(255),
  entrada_linf DATE,
  entrada_lsup DATE,
  saida_status VARCHAR(255),
  saida_msg VARCHAR(255),
  saida_linf DATE,
  saida_lsup DATE,
  grupo VARCHAR(255),
  manha_seg VARCHAR(255),
  manha_ter VARCHAR(255),
  manha_qua VARCHAR(255),
  manha_qui VARCHAR(255),
  manha_sex VARCHAR(255),
  manha_sab VARCHAR(255),
  manha_dom VARCHAR(255),
  tarde_seg VARCHAR(255),
  tarde_ter VARCHAR(255),
  tarde_qua VARCHAR(255),
  tarde_qui VARCHAR(255),
  tarde_sex VARCHAR(255),
  tarde_sab VARCHAR(255),
  tarde_dom VARCHAR(255),
  noite_seg VARCHAR(255),
  noite_ter VARCHAR(255),
  noite_qua VARCHAR(255),
  noite_qui VARCHAR(255),
  noite_sex VARCHAR(255),
  noite_sab VARCHAR(255),
  noite_dom VARCHAR(255),
  tipo VARCHAR(255),
  celular VARCHAR(255),
  afinidade INT,
  nome VARCHAR(255),
  cpf VARCHAR(255),
  foto VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS matdefin (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  almoxarifado INT,
  codigo INT,
  entrada INT,
  saida INT,
  saldo INT,
  a_movimentar INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS matdescr (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo INT,
  descricao VARCHAR(255),
  unidade VARCHAR(255),
  tipo VARCHAR(255),
  valor_unitario DECIMAL(15,2),
  codigo_estoque INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS matdoaln (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  codigo INT,
  reg_ou_sti VARCHAR(255),
  qtd_devida INT,
  entradas INT,
  qtd_paga INT,
  faltando INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS matescol (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  codigo INT,
  reg_qtd_devida INT,
  sti_qtd_devida INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS matrics (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  seq INT,
  status VARCHAR(255),
  data_matricula DATE,
  data_saida DATE,
  novo_turno VARCHAR(255),
  nova_turma VARCHAR(255),
  nova_seq VARCHAR(255),
  tipo_admissao VARCHAR(255),
  novato_veterano VARCHAR(255),
  col_origem INT,
  etapa_aprv_repr VARCHAR(255),
  disp_ed_fis_et1 VARCHAR(255),
  disp_ed_fis_et2 VARCHAR(255),
  disp_ed_fis_et3 VARCHAR(255),
  disp_ed_fis_et4 VARCHAR(255),
  disp_ed_fis_et5 VARCHAR(255),
  disp_ed_fis_et6 VARCHAR(255),
  disp_ed_fis_et7 VARCHAR(255),
  disp_ed_fis_et8 VARCHAR(255),
  disp_ed_fis_rec VARCHAR(255),
  alterou_nota VARCHAR(255),
  total_de_faltas INT,
  pct_frequencia VARCHAR(255),
  qtd_aprovacoes INT,
  qtd_reprovacoes INT,
  qtd_dependencia INT,
  qtd_recuperacao INT,
  qtd_sem_avaliac INT,
  qtd_nota_baixa INT,
  qtd_paralela INT,
  texto_status VARCHAR(255),
  aprov_conselho VARCHAR(255),
  rsp_cpf VARCHAR(255),
  rsp_nome VARCHAR(255),
  rsp_telefone VARCHAR(255),
  rsp_celular VARCHAR(255),
  status_pp VARCHAR(255),
  texto_status_pp VARCHAR(255),
  valor_coletivo VARCHAR(255),
  equipe VARCHAR(255),
  faltas_da_etapa INT,
  rsp_parentesco VARCHAR(255),
  usr_matricula INT,
  caracteristica1 VARCHAR(255),
  caracteristica2 VARCHAR(255),
  sti INT,
  api_parceiro INT,
  agradeceu_matr DATE,
  sala_da_prova VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS medias (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  etapa VARCHAR(255),
  turno VARCHAR(255),
  grau_serie INT,
  turma INT,
  cod_disciplina INT,
  qtd_alunos INT,
  soma INT,
  media INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS monititm (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  rotina INT,
  texto TEXT,
  ordem_saida INT,
  data_limite DATE,
  aluno_acessa VARCHAR(255),
  prof_acessa VARCHAR(255),
  resp_acessa VARCHAR(255),
  link VARCHAR(255),
  self_blank VARCHAR(255),
  func_acessa VARCHAR(255),
  tipo_sistema VARCHAR(255),
  hora_inicial VARCHAR(255),
  hora_final VARCHAR(255),
  observacao TEXT,
  enviar_notific INT,
  modelo_novo VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS nossoevt (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_banco INT,
  nosso_numero VARCHAR(255),
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  prestacao INT,
  matricula INT,
  entrada_confirm VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS nossonum (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_banco INT,
  nosso_numero VARCHAR(255),
  uso_empresa VARCHAR(255),
  data_remessa DATE,
  seq_remessa INT,
  usr_remessa INT,
  data_lancamento DATE,
  seq_lancamento INT,
  usr_lancamento INT,
  qrcode_pix TEXT,
  arquivo LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS notas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  cod_disciplina INT,
  etapa VARCHAR(255),
  aval1 INT,
  aval2 INT,
  aval3 INT,
  aval4 INT,
  aval5 INT,
  aval6 INT,
  aval7 INT,
  aval8 INT,
  aval9 INT,
  pontos_extras INT,
  med_avaliacoes INT,
  rec_paralela INT,
  media_interna INT,
  media_externa INT,
  media_da_etapa INT,
  faltas INT,
  faltas_acum INT,
  cls_disc_turma INT,
  cls_disc_serie INT,
  status VARCHAR(255),
  status_mensagem VARCHAR(255),
  normal_dependen VARCHAR(255),
  oculta_nota INT,
  cod_itinerario INT,
  em_1_itinerario INT,
  UNIQUE KEY (matricula, codigo_escola, ano, cod_disciplina, etapa)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS notes (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tipo VARCHAR(255),
  message VARCHAR(255),
  token VARCHAR(255),
  codigo_contrato INT,
  matricula INT,
  branco VARCHAR(255),
  sis_operacional VARCHAR(255),
  quantidade INT,
  link VARCHAR(255),
  recado_recnum INT,
  imagem VARCHAR(255),
  data_agendamento DATETIME,
  enviado TINYINT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS notifica (
  recnum INT,
  codigo INT,
  titulo INT,
  numero_menu VARCHAR(255),
  imagem VARCHAR(255),
  id_anexo INT,
  id_resprec INT,
  destino VARCHAR(255),
  ativo INT,
  cria_comunicado INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ocoralun (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  cod_ocorrencia INT,
  data DATE,
  hora VARCHAR(255),
  codigo_usuario INT,
  setor_usuario VARCHAR(255),
  status VARCHAR(255),
  data_Inicial DATE,
  hora_Inicial VARCHAR(255),
  data_Final DATE,
  hora_Final VARCHAR(255),
  data_Retorno DATE,
  retornou VARCHAR(255),
  texto TEXT,
  perm_internet VARCHAR(255),
  perm_outr_Setor VARCHAR(255),
  codig_professor INT,
  aluno_leu DATE,
  pai_leu DATE,
  mae_leu DATE,
  responsavel_leu DATE,
  cpf_responsavel VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ocorr_texto_padrao (
  Setor INT,
  Ordem INT,
  Proposito VARCHAR(255),
  Texto TEXT,
  recnum INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ocorrenc (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cod_ocorrencia INT,
  descricao VARCHAR(255),
  acao VARCHAR(255),
  pode_desativar VARCHAR(255),
  ptos_por_ocorr VARCHAR(255),
  acc_ocorrencias VARCHAR(255),
  requer_data_ini VARCHAR(255),
  requer_hora_ini VARCHAR(255),
  requer_data_fim VARCHAR(255),
  requer_hora_fim VARCHAR(255),
  requer_data_Ret VARCHAR(255),
  ptr_acesso INT,
  prt_mensagem INT,
  aparece_boletim VARCHAR(255),
  txt_padronizado TEXT,
  perm_internet VARCHAR(255),
  recnum INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS oftserie (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  evento1 INT,
  evento2 INT,
  evento3 INT,
  evento4 INT,
  evento5 INT,
  evento6 INT,
  evento7 INT,
  evento8 INT,
  evento9 INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS onlineru (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  ano INT,
  codigo_escola INT,
  grau_serie INT,
  ano_inicial INT,
  doc_obrigatorio INT,
  regra_anos_ant INT,
  regra_ano_matr INT,
  evento_extra INT,
  escola_matric INT,
  evento_matric INT,
  data_ult_venc DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS opcional (
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  cod_disciplina INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pergunta (
  recnum INT,
  numero_assunto INT,
  numero_sub_tit INT,
  numero_pergunta INT,
  texto_pergunta TEXT,
  resposta_texto TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pix_transacoes (
  id_cobranca VARCHAR(255),
  ordem INT,
  status VARCHAR(255),
  valor_pix DECIMAL(15,2),
  location VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pix_transacoes_anteriores (
  id_cobranca VARCHAR(255),
  ordem INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS portaria (
  id INT AUTO_INCREMENT PRIMARY KEY,
  data VARCHAR(255),
  mascara VARCHAR(255),
  matricula INT,
  afinidade VARCHAR(255),
  nome VARCHAR(255),
  id_inner VARCHAR(255),
  tipo_acesso VARCHAR(255),
  exportado INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS precoch2 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  cod_disciplina INT,
  grau_serie INT,
  vlr_2a_chamada DECIMAL(15,2),
  vlr_recuperacao DECIMAL(15,2)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS prefinan (
  recnum INT,
  ano INT,
  matricula INT,
  codigo_evento INT,
  prestacao INT,
  valor_tabela VARCHAR(255),
  valor_desconto VARCHAR(255),
  valor_a_pagar VARCHAR(255),
  liberado INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS prematr (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  ano INT,
  grau_serie INT,
  pode_matricular INT,
  status_boleto VARCHAR(255),
  data DATE,
  valor VARCHAR(255),
  ass_bloqueada INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS profetps (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  etapa VARCHAR(255),
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  cod_disciplina INT,
  descricao VARCHAR(255),
  entregou VARCHAR(255),
  data_entrega DATE,
  hora_entrega VARCHAR(255),
  usuario INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS raaluno (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  conclusao TEXT,
  texto_etapa1 TEXT,
  texto_etapa2 TEXT,
  texto_etapa3 TEXT,
  texto_etapa4 TEXT,
  texto_etapa5 TEXT,
  texto_etapa6 TEXT,
  texto_etapa7 TEXT,
  texto_etapa8 TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS raarea (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  area INT,
  fotografia VARCHAR(255),
  texto_da_area TEXT,
  texto_da_area2 TEXT,
  texto_da_area3 TEXT,
  texto_da_area4 TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ratopico (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  area INT,
  topico VARCHAR(255),
  aval_etapa1 VARCHAR(255),
  aval_etapa2 VARCHAR(255),
  aval_etapa3 VARCHAR(255),
  aval_etapa4 VARCHAR(255),
  aval_etapa5 VARCHAR(255),
  aval_etapa6 VARCHAR(255),
  aval_etapa7 VARCHAR(255),
  aval_etapa8 VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ravalare (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  area INT,
  fotografia VARCHAR(255),
  texto_area TEXT,
  salta_pagina VARCHAR(255),
  texto_etapa1 TEXT,
  texto_etapa2 TEXT,
  texto_etapa3 TEXT,
  texto_etapa4 TEXT,
  texto_etapa5 TEXT,
  texto_etapa6 TEXT,
  texto_etapa7 TEXT,
  texto_etapa8 TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ravalser (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  titulo VARCHAR(255),
  fotografia VARCHAR(255),
  texto_legenda1 TEXT,
  texto_legenda2 TEXT,
  texto_legenda3 TEXT,
  texto_legenda4 TEXT,
  texto_legenda5 TEXT,
  texto_legenda6 TEXT,
  texto_legenda7 TEXT,
  texto_legenda8 TEXT,
  texto_legenda9 TEXT,
  texto_legenda10 TEXT,
  texto_etapa1 TEXT,
  texto_etapa2 TEXT,
  texto_etapa3 TEXT,
  texto_etapa4 TEXT,
  texto_etapa5 TEXT,
  texto_etapa6 TEXT,
  texto_etapa7 TEXT,
  texto_etapa8 TEXT,
  legenda TEXT,
  texto_adicional TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ravaltop (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  area INT,
  topico VARCHAR(255),
  texto_do_topico TEXT,
  ha_avaliacao VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS recado (
  id INT AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS recadoid (
  recnum INT,
  codigo INT,
  data DATE,
  hora_min_seg VARCHAR(255),
  origem INT,
  titulo VARCHAR(255),
  texto TEXT,
  link_do_menu INT,
  imagem VARCHAR(255),
  id_anexo INT,
  id_resprec INT,
  avaliacao INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS regpag (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  id_cobranca VARCHAR(255),
  descricao VARCHAR(255),
  descr_completa TEXT,
  emissao DATE,
  valor_a_pagar VARCHAR(255),
  alter_apos_venc VARCHAR(255),
  vencimento DATE,
  data_valid_id DATE,
  responsavel VARCHAR(255),
  cpf_responsavel VARCHAR(255),
  situacao VARCHAR(255),
  data_baixa DATE,
  config_pix INT,
  config_cartao INT,
  semjuros_cartao INT,
  semjuros_vezes INT,
  maximo_vezes INT,
  tipo_evento VARCHAR(255),
  valor_pago VARCHAR(255),
  valor_taxa_pix VARCHAR(255),
  valor_liquido VARCHAR(255),
  data_pagamento DATE,
  qtd_parcelas INT,
  a_vista INT,
  pix TEXT,
  imagem_pix TEXT,
  valor_pix VARCHAR(255),
  local_pix VARCHAR(255),
  alterado VARCHAR(255),
  data_liquidacao DATE,
  liquidado INT,
  data_desconto1 DATE,
  pct_desconto1 INT,
  valor_desconto1 VARCHAR(255),
  data_desconto2 DATE,
  pct_desconto2 INT,
  valor_desconto2 VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS regpagev (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  data_vencimento DATE,
  id_cobranca VARCHAR(255),
  codigo_escola INT,
  ano INT,
  codigo_evento INT,
  prestacao INT,
  valor_tabela VARCHAR(255),
  valor_a_pagar VARCHAR(255),
  dat_atualizacao DATE,
  emissao DATE,
  config_pix INT,
  config_cartao INT,
  agrupamento INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS reservas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_reserva INT,
  cod_livro INT,
  matricula INT,
  data_da_reserva DATE,
  hora_da_reserva VARCHAR(255),
  data_previsao DATE,
  data_aviso DATE,
  status VARCHAR(255),
  data_conclusao DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS resposta (
  recnum INT,
  numero_assunto INT,
  numero_sub_tit INT,
  numero_pergunta INT,
  matricula INT,
  resposta TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS resprec (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  id_resprec INT,
  ordem INT,
  texto TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS saidas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  data_info DATE,
  data_prevista DATE,
  motivo VARCHAR(255),
  setor VARCHAR(255),
  observacao TEXT,
  mais_motivos TEXT,
  estudara_em VARCHAR(255),
  ano_letivo INT,
  falou_com VARCHAR(255),
  pendencia INT,
  alt_gestor INT,
  alt_agenda INT,
  alt_classroom INT,
  alt_outro VARCHAR(255),
  estudara_cod INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS salas (
  recnum INT,
  codigo_escola INT,
  ano INT,
  sala VARCHAR(255),
  dia_semana VARCHAR(255),
  horario VARCHAR(255),
  cod_disciplina INT,
  cod_professor INT,
  hora_inicial VARCHAR(255),
  hora_final VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS secao (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_secao INT,
  descricao VARCHAR(255),
  alterado VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS seletor (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  usuario INT,
  seletor VARCHAR(255),
  texto TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS selfinan (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  codigo_usuario INT,
  texto TEXT,
  logomarca TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS selmatrs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  codigo_escola INT,
  ano INT,
  codigo_usuario INT,
  texto TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS series (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  grau_serie INT,
  grau_longo VARCHAR(255),
  serie_longa VARCHAR(255),
  grau_curto VARCHAR(255),
  serie_curta VARCHAR(255),
  sub_divisao VARCHAR(255),
  grau_censo INT,
  serie_censo INT,
  prox_grau_serie INT,
  grau_serie_ant INT,
  carga_horaria INT,
  evento_total INT,
  evento_base INT,
  sem_nota_baixa TEXT,
  com_nota_baixa TEXT,
  falta_nota TEXT,
  rec_paralela TEXT,
  recuperacao TEXT,
  aprovado TEXT,
  reprovado TEXT,
  dependencia TEXT,
  msg_geral TEXT,
  prox_grau VARCHAR(255),
  prox_serie VARCHAR(255),
  nome_do_curso VARCHAR(255),
  turno VARCHAR(255),
  coordenador VARCHAR(255),
  idade_minima VARCHAR(255),
  idade_maxima VARCHAR(255),
  mantenedora INT,
  serie_longa9 VARCHAR(255),
  serie_curta9 VARCHAR(255),
  grau_academico VARCHAR(255),
  sub_divisao_txt VARCHAR(255),
  definter VARCHAR(255),
  modinter VARCHAR(255),
  dias_letivos INT,
  evento_total2 INT,
  evento_total3 INT,
  evento_total4 INT,
  etapa_bol_inter VARCHAR(255),
  etapa_dig_inter VARCHAR(255),
  mod_19_30_inter VARCHAR(255),
  mostr_cls_inter VARCHAR(255),
  mostr_msg_inter VARCHAR(255),
  carga_hora_etp1 INT,
  carga_hora_etp2 INT,
  carga_hora_etp3 INT,
  carga_hora_etp4 INT,
  carga_hora_etp5 INT,
  carga_hora_etp6 INT,
  carga_hora_etp7 INT,
  carga_hora_etp8 INT,
  alimento_integr INT,
  grupo_da_serie VARCHAR(255),
  etapa_frequenci VARCHAR(255),
  etapa_conteudo VARCHAR(255),
  escola_da_serie INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS siafi (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_municipio VARCHAR(255),
  nome_municipio VARCHAR(255),
  uf VARCHAR(255),
  cnpj VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tabelas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  tabela INT,
  item INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS termocon (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_usuario INT,
  data DATE,
  hora VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tokens (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  matricula INT,
  token VARCHAR(255),
  token_ativo VARCHAR(255),
  dono_do_token VARCHAR(255),
  sis_operacional VARCHAR(255),
  ultimo_acesso VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tombo (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_tombo INT,
  cod_livro INT,
  codigo_escola INT,
  localizacao1 VARCHAR(255),
  localizacao2 VARCHAR(255),
  localizacao3 VARCHAR(255),
  localizacao4 VARCHAR(255),
  localizacao5 VARCHAR(255),
  status VARCHAR(255),
  dias_p_dev_alun INT,
  dias_p_dev_prof INT,
  dias_p_dev_func INT,
  alun_reserva VARCHAR(255),
  prof_reserva VARCHAR(255),
  func_reserva VARCHAR(255),
  disponibilidade VARCHAR(255),
  exemplar VARCHAR(255),
  data_entrada DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS turmas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_escola INT,
  ano INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  tipo_de_turma VARCHAR(255),
  sala_manha VARCHAR(255),
  sala_tarde VARCHAR(255),
  sala_noite VARCHAR(255),
  capacidade INT,
  matriculados INT,
  vagas INT,
  ultimo_da_turma INT,
  modalidade VARCHAR(255),
  forma_atend_eja VARCHAR(255),
  etapa VARCHAR(255),
  tipo_multi VARCHAR(255),
  tipo_corr_fluxo VARCHAR(255),
  tipo_unificada VARCHAR(255),
  curso VARCHAR(255),
  serie_ano VARCHAR(255),
  hora_inicial VARCHAR(255),
  minuto_inicial VARCHAR(255),
  hora_final VARCHAR(255),
  minuto_final VARCHAR(255),
  codigo_turma VARCHAR(255),
  etapa_1_ini_dig DATE,
  etapa_1_fim_dig DATE,
  etapa_2_ini_dig DATE,
  etapa_2_fim_dig DATE,
  etapa_3_ini_dig DATE,
  etapa_3_fim_dig DATE,
  etapa_4_ini_dig DATE,
  etapa_4_fim_dig DATE,
  etapa_5_ini_dig DATE,
  etapa_5_fim_dig DATE,
  etapa_6_ini_dig DATE,
  etapa_6_fim_dig DATE,
  etapa_7_ini_dig DATE,
  etapa_7_fim_dig DATE,
  etapa_8_ini_dig DATE,
  etapa_8_fim_dig DATE,
  etapa_a_ini_dig DATE,
  etapa_a_fim_dig DATE,
  etapa_b_ini_dig DATE,
  etapa_b_fim_dig DATE,
  etapa_c_ini_dig DATE,
  etapa_c_fim_dig DATE,
  etapa_d_ini_dig DATE,
  vetapa_d_fim_dig DATE,
  etapa_r_ini_dig DATE,
  etapa_r_fim_dig DATE,
  texto TEXT,
  nome_da_turma VARCHAR(255),
  obedec_vag_matr INT,
  adicional1 VARCHAR(255),
  adicional2 VARCHAR(255),
  adicional3 VARCHAR(255),
  dimep_interface VARCHAR(255),
  dimep_aln_acess INT,
  sala1 VARCHAR(255),
  sala2 VARCHAR(255),
  sala3 VARCHAR(255),
  sala4 VARCHAR(255),
  qtd_sala1 INT,
  qtd_sala2 INT,
  qtd_sala3 INT,
  qtd_sala4 INT,
  usa_agenda_edu INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS usrcham2 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_usuario INT,
  programa1 VARCHAR(255),
  programa2 VARCHAR(255),
  programa3 VARCHAR(255),
  programa4 VARCHAR(255),
  programa5 VARCHAR(255),
  programa6 VARCHAR(255),
  programa7 VARCHAR(255),
  programa8 VARCHAR(255),
  programa9 VARCHAR(255),
  programa10 VARCHAR(255),
  programa11 VARCHAR(255),
  programa12 VARCHAR(255),
  programa13 VARCHAR(255),
  s11 VARCHAR(255),
  s12 VARCHAR(255),
  s13 VARCHAR(255),
  s14 VARCHAR(255),
  s15 VARCHAR(255),
  s16 VARCHAR(255),
  s17 VARCHAR(255),
  s18 VARCHAR(255),
  s19 VARCHAR(255),
  s20 VARCHAR(255),
  s21 VARCHAR(255),
  s22 VARCHAR(255),
  s23 VARCHAR(255),
  remove_atestado VARCHAR(255),
  mexe_situacao VARCHAR(255),
  da_desconto VARCHAR(255),
  gera_evento VARCHAR(255),
  remove_evento VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS usuarios (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  codigo_usuario INT,
  nome VARCHAR(255),
  apelido VARCHAR(255),
  senha VARCHAR(255),
  lembranca VARCHAR(255),
  data_validade DATE,
  e_mail VARCHAR(255),
  setor VARCHAR(255),
  data_ult_login DATE,
  hora_ult_login INT,
  fotografia TEXT,
  escola_default INT,
  ano_default INT,
  ocor_outr_setor VARCHAR(255),
  etapa_default VARCHAR(255),
  consulta_notas VARCHAR(255),
  consulta_financ VARCHAR(255),
  consulta_geral VARCHAR(255),
  reducao_financ VARCHAR(255),
  quitacao_financ VARCHAR(255),
  remove_financ VARCHAR(255),
  remove_notas VARCHAR(255),
  atrib_salario VARCHAR(255),
  atrib_senha VARCHAR(255),
  cpf_informante VARCHAR(255),
  nome_informante VARCHAR(255),
  lotacao INT,
  cargo VARCHAR(255),
  estilo_visual INT,
  advogado_escola INT,
  grupo_da_serie VARCHAR(255),
  usa_agenda_edu INT,
  segs_agenda_edu VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtb (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_vtb DECIMAL(15,2),
  descricao VARCHAR(255),
  ies_codigo INT,
  classificacao VARCHAR(255),
  sigilo VARCHAR(255),
  formula_bruto VARCHAR(255),
  formula_padr VARCHAR(255),
  formula_nota VARCHAR(255),
  arquivo_abcde VARCHAR(255),
  insc_automatic VARCHAR(255),
  prox_inscricao INT,
  simbolo_branco VARCHAR(255),
  simbolo_mult VARCHAR(255),
  data_referencia DATE,
  eh_quota VARCHAR(255),
  nao_eh_quota VARCHAR(255),
  enem VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtb_disc (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_vtb DECIMAL(15,2),
  fase VARCHAR(255),
  prova INT,
  questao INT,
  assunto VARCHAR(255),
  codigo_escola INT,
  ano INT,
  cod_disciplina INT,
  etapa VARCHAR(255),
  coluna_sge INT,
  qst_disciplina INT,
  qst_assunto INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbarea (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  ies_codigo INT,
  cod_area INT,
  descricao VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbcurso (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  ies_codigo INT,
  cod_curso INT,
  descricao VARCHAR(255),
  oferta_padrao INT,
  usado_padrao INT,
  vagas_padrao INT,
  oferta_quota INT,
  usado_quota INT,
  vagas_quota INT,
  nota_min_the DECIMAL(15,2),
  taxa_inscricao DECIMAL(15,2),
  cod_area INT,
  prox_inscricao INT,
  turno VARCHAR(255),
  idade_minima DECIMAL(15,2),
  idade_maxima DECIMAL(15,2),
  apontador_prova INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbdisc (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  ies_codigo INT,
  cod_disciplina INT,
  nome_disciplina VARCHAR(255),
  eh_lingua VARCHAR(255),
  especifica_num INT,
  ordem_saida_1 INT,
  ordem_saida_2 INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbenqdf (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  enquete INT,
  titulo VARCHAR(255),
  linhas_p_qst INT,
  adicional TEXT,
  texto TEXT,
  participantes INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbenqit (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  enquete INT,
  questao INT,
  item INT,
  texto_do_item VARCHAR(255),
  resp_do_item VARCHAR(255),
  qtd_respostas INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbenqqs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  enquete INT,
  questao INT,
  descricao TEXT,
  simples_multipl VARCHAR(255),
  qtd_de_digitos VARCHAR(255),
  limite_inferior INT,
  limite_superior INT,
  tabela INT,
  mover_p_questao INT,
  observacao TEXT,
  identificacao INT,
  arquivo VARCHAR(255),
  resposta1 VARCHAR(255),
  resposta2 VARCHAR(255),
  resposta3 VARCHAR(255),
  resposta4 VARCHAR(255),
  resposta5 VARCHAR(255),
  resposta6 VARCHAR(255),
  resposta7 VARCHAR(255),
  resposta8 VARCHAR(255),
  resposta9 VARCHAR(255),
  resposta10 VARCHAR(255),
  resposta11 VARCHAR(255),
  resposta12 VARCHAR(255),
  resposta13 VARCHAR(255),
  resposta14 VARCHAR(255),
  resposta15 VARCHAR(255),
  resposta16 VARCHAR(255),
  resposta17 VARCHAR(255),
  resposta18 VARCHAR(255),
  resposta19 VARCHAR(255),
  resposta20 VARCHAR(255),
  resposta21 VARCHAR(255),
  resposta22 VARCHAR(255),
  resposta23 VARCHAR(255),
  resposta24 VARCHAR(255),
  resposta25 VARCHAR(255),
  resposta26 VARCHAR(255),
  resposta27 VARCHAR(255),
  resposta28 VARCHAR(255),
  resposta29 VARCHAR(255),
  resposta30 VARCHAR(255),
  resposta31 VARCHAR(255),
  resposta32 VARCHAR(255),
  resposta33 VARCHAR(255),
  resposta34 VARCHAR(255),
  resposta35 VARCHAR(255),
  resposta36 VARCHAR(255),
  resposta37 VARCHAR(255),
  resposta38 VARCHAR(255),
  resposta39 VARCHAR(255),
  resposta40 VARCHAR(255),
  resposta41 VARCHAR(255),
  resposta42 VARCHAR(255),
  resposta43 VARCHAR(255),
  resposta44 VARCHAR(255),
  resposta45 VARCHAR(255),
  resposta46 VARCHAR(255),
  resposta47 VARCHAR(255),
  resposta48 VARCHAR(255),
  resposta49 VARCHAR(255),
  resposta50 VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbenqrs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  enquete INT,
  identificacao INT,
  arquivo VARCHAR(255),
  resposta1 VARCHAR(255),
  resposta2 VARCHAR(255),
  resposta3 VARCHAR(255),
  resposta4 VARCHAR(255),
  resposta5 VARCHAR(255),
  resposta6 VARCHAR(255),
  resposta7 VARCHAR(255),
  resposta8 VARCHAR(255),
  resposta9 VARCHAR(255),
  resposta10 VARCHAR(255),
  resposta11 VARCHAR(255),
  resposta12 VARCHAR(255),
  resposta13 VARCHAR(255),
  resposta14 VARCHAR(255),
  resposta15 VARCHAR(255),
  resposta16 VARCHAR(255),
  resposta17 VARCHAR(255),
  resposta18 VARCHAR(255),
  resposta19 VARCHAR(255),
  resposta20 VARCHAR(255),
  resposta21 VARCHAR(255),
  resposta22 VARCHAR(255),
  resposta23 VARCHAR(255),
  resposta24 VARCHAR(255),
  resposta25 VARCHAR(255),
  resposta26 VARCHAR(255),
  resposta27 VARCHAR(255),
  resposta28 VARCHAR(255),
  resposta29 VARCHAR(255),
  resposta30 VARCHAR(255),
  resposta31 VARCHAR(255),
  resposta32 VARCHAR(255),
  resposta33 VARCHAR(255),
  resposta34 VARCHAR(255),
  resposta35 VARCHAR(255),
  resposta36 VARCHAR(255),
  resposta37 VARCHAR(255),
  resposta38 VARCHAR(255),
  resposta39 VARCHAR(255),
  resposta40 VARCHAR(255),
  resposta41 VARCHAR(255),
  resposta42 VARCHAR(255),
  resposta43 VARCHAR(255),
  resposta44 VARCHAR(255),
  resposta45 VARCHAR(255),
  resposta46 VARCHAR(255),
  resposta47 VARCHAR(255),
  resposta48 VARCHAR(255),
  resposta49 VARCHAR(255),
  resposta50 VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbenqtb (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  tabela INT,
  item INT,
  descricao VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbespec (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  ies_codigo INT,
  cod_area INT,
  especifica_num INT,
  cod_disciplina INT,
  nome_disciplina VARCHAR(255),
  cod_disc_sge INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbfase (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_vtb DECIMAL(15,2),
  fase INT,
  prova INT,
  tipo_gabarito VARCHAR(255),
  certas_minimo INT,
  nota_minima DECIMAL(15,2),
  data_prova DATE,
  hora_prova VARCHAR(255),
  peso_da_prova DECIMAL(15,2),
  tipo_questoes VARCHAR(255),
  erro_anula_cert INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbgab (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_vtb DECIMAL(15,2),
  fase INT,
  prova INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbgbrsp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  inscricao INT,
  cod_vtb DECIMAL(15,2),
  fase INT,
  prova INT,
  ordem_da_disc INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbies (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  ies_codigo INT,
  ies_descricao VARCHAR(255),
  ies_observacao TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbinscr (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  inscricao INT,
  cod_vtb DECIMAL(15,2),
  nome VARCHAR(255),
  sexo VARCHAR(255),
  quota VARCHAR(255),
  endereco VARCHAR(255),
  bairro VARCHAR(255),
  cep VARCHAR(255),
  cidade VARCHAR(255),
  uf VARCHAR(255),
  telefone VARCHAR(255),
  celular VARCHAR(255),
  ident_numero VARCHAR(255),
  ident_orgao VARCHAR(255),
  ident_uf VARCHAR(255),
  ident_emissao DATE,
  cpf VARCHAR(255),
  pai VARCHAR(255),
  mae VARCHAR(255),
  rsp_nome VARCHAR(255),
  rsp_ident_numer VARCHAR(255),
  rsp_ident_orgao VARCHAR(255),
  rsp_ident_uf VARCHAR(255),
  rsp_ident_emiss DATE,
  rsp_cpf VARCHAR(255),
  rsp_emp_nome VARCHAR(255),
  rsp_profissao VARCHAR(255),
  rsp_telefone VARCHAR(255),
  rsp_celular VARCHAR(255),
  matricula INT,
  ano INT,
  codigo_escola INT,
  grau_serie INT,
  turno VARCHAR(255),
  turma INT,
  seq INT,
  tipo_de_turma VARCHAR(255),
  situacao VARCHAR(255),
  lingua VARCHAR(255),
  turno_concurso VARCHAR(255),
  ies_codigo INT,
  cod_curso INT,
  cod_local INT,
  cod_sala VARCHAR(255),
  total_bruto INT,
  total_padr DECIMAL(15,2),
  cls_curso_bruto INT,
  cls_curso_padr INT,
  cls_geral_bruto INT,
  cls_geral_padr INT,
  data_pagamento DATE,
  valor_pagamento DECIMAL(15,2),
  usr_pagamento INT,
  nota_the DECIMAL(15,2),
  usr_nota_the INT,
  data_inscricao DATE,
  lote INT,
  classificacao VARCHAR(255),
  ano_concluiu_em INT,
  deficiencia VARCHAR(255),
  isento VARCHAR(255),
  motivo_isencao VARCHAR(255),
  documento_rg VARCHAR(255),
  documento_cpf VARCHAR(255),
  documento_fotos VARCHAR(255),
  documento_grau2 VARCHAR(255),
  cod_curso2 INT,
  cod_curso3 INT,
  estado_civil VARCHAR(255),
  natural_cidade VARCHAR(255),
  e_mail VARCHAR(255),
  nascimento DATE,
  foto TEXT,
  gabarito TEXT,
  curso_aprovado INT,
  passo_aprovado INT,
  documento_bolet VARCHAR(255),
  documento_nasc VARCHAR(255),
  documento_crech VARCHAR(255),
  col_origem INT,
  ja_se_matric VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbnotas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  inscricao INT,
  cod_vtb DECIMAL(15,2),
  fase INT,
  prova INT,
  ordem_da_disc INT,
  inicio INT,
  fim INT,
  cod_disciplina INT,
  nome_disciplina VARCHAR(255),
  lingua VARCHAR(255),
  especifica_num INT,
  certas INT,
  bruto VARCHAR(255),
  padr DECIMAL(15,2),
  nota DECIMAL(15,2),
  status_nota VARCHAR(255),
  erradas INT,
  em_branco INT,
  nota1 DECIMAL(15,2),
  status_nota1 VARCHAR(255),
  nota2 DECIMAL(15,2),
  status_nota2 VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbnotav (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  inscricao INT,
  cod_vtb DECIMAL(15,2),
  fase INT,
  prova INT,
  codigo_escola INT,
  ano INT,
  fim INT,
  cod_disciplina INT,
  nota INT,
  etapa VARCHAR(255),
  coluna INT,
  data_correcao DATE,
  data_lancamento DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbpesos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_vtb DECIMAL(15,2),
  fase INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbprova (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_vtb DECIMAL(15,2),
  fase INT,
  prova INT,
  ordem_da_disc INT,
  posicao_inicial INT,
  posicao_final INT,
  qtd_questoes INT,
  cod_disciplina INT,
  nome_disciplina VARCHAR(255),
  peso DECIMAL(15,2),
  certas_minimo INT,
  nota_minima DECIMAL(15,2),
  ptos_p_questao DECIMAL(15,2),
  constante1 DECIMAL(15,2),
  constante2 DECIMAL(15,2),
  med_aritmetica DECIMAL(15,2),
  desvio_padrao DECIMAL(15,2),
  media_questoes DECIMAL(15,2),
  menor_nota DECIMAL(15,2),
  maior_nota DECIMAL(15,2),
  etapa_sge VARCHAR(255),
  cod_disc_sge INT,
  coluna_sge VARCHAR(255),
  regr_transf_sge INT,
  ord_desempate INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbptos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  inscricao INT,
  cod_vtb DECIMAL(15,2),
  fase INT,
  total_bruto INT,
  total_padr DECIMAL(15,2),
  cls_curso_bruto INT,
  cls_curso_padr INT,
  cls_geral_bruto INT,
  cls_geral_padr INT,
  classificacao VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbqdisc (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_vtb DECIMAL(15,2),
  fase INT,
  prova INT,
  ordem INT,
  codigo_escola INT,
  ano INT,
  cod_disciplina INT,
  descricao VARCHAR(255),
  coluna_inicial INT,
  coluna_final INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbqtdfs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_vtb DECIMAL(15,2),
  fase INT,
  peso_da_fase DECIMAL(15,2)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbsalas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  recnum INT,
  cod_vtb DECIMAL(15,2),
  cod_local INT,
  cod_sala VARCHAR(255),
  descricao_local VARCHAR(255),
  descricao_sala VARCHAR(255),
  capacidade INT,
  inscritos INT,
  vagas VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;
