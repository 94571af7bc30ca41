package alvevio;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.util.StatusPrinter;

import gestorpush.FirebaseNotificationSender;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kedusftp.KeduSftp;

import org.quartz.SchedulerException;
import org.slf4j.LoggerFactory;

import remoteExecutor.Server;

import sendgrid.EnviarEmail;

import util.CryptoUtil;
import util.SenhaGestor;

public class Main {
  // Inicializa o logger
  private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Main.class);
  private static WebSocketClient webSocketClient;

  public static void main(String[] args) throws IOException {

    // Configura o logging
    LoggingConfiguration.configureLogging();
    // Logged after configureLogging so this line already uses the appenders from logback.xml when
    // that file is present. The boolean result is not checked.
    logger.info("Iniciando Aplicação");

    // Obtenha o LoggerContext do Logback
    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

    // Imprima erros e warnings do Logback
    StatusPrinter.printInCaseOfErrorsOrWarnings(lc);

    // Chama a migração do banco de dados
    FlywayMigration.migrateDatabase();

    // Inicializa o cliente WebSocket
    webSocketClient = new WebSocketClient();
    // The holder is filled before any task is scheduled, so code reaching it through the holder
    // finds this same client.
    WebSocketClientHolder.setInstance(webSocketClient);

    // Consulta à tabela computex para obter o numero_contrato
    try (Connection connection = ConexaoPropertiesHikari.getConnection();
         PreparedStatement selectComputexStmt = connection.prepareStatement("SELECT numero_contrato FROM `computex` WHERE 1");
         ResultSet rsComputex = selectComputexStmt.executeQuery()) {

      if (rsComputex.next()) {
        int contrato = rsComputex.getInt("numero_contrato");
        // The listening port is derived from the contract. For example, contract 123 gives port
        // 50123. Only the first computex row is read, and an empty table starts no server.
        int porta = 50000 + contrato; // Porta base + contrato

        // Inicia a aplicação principal utilizando o MainServer
        Server mainServer = new Server(porta);
        mainServer.start();

        logger.info("Aplicação principal rodando...");
      }
    } catch (Exception e) {
      logger.error("Erro ao iniciar o MainServer: " + e.getMessage());
    }

  // Bloco try-catch para captura de exceções
  try {
    // Verifica o limite da senha
    logger.info("Verificando Data Limite");
    SenhaGestor.verificarLimite(); // Chama o método para verificar a data limite

  } catch (Exception e) {
    logger.error("Erro ao verificar Data Limite: " + e.getMessage());
  }
    try {
      boolean ONLINE = consegueConectar("http://www.google.com.br"); // Verifica a conectividade
      LocalDateTime dataHoraAgora = LocalDateTime.now(); // Pega a data e hora atual

      // Instancia um objeto para a thread de sincronização
      SincronizaThread sincronizar = new SincronizaThread();
      // The "-version" command runs on every start, whatever the argument count, before the mode
      // is chosen.
      sincronizar.run("", "-version", "", ""); // Chama o método para sincronizar
      logger.info("OnLine: {} {}", ONLINE, dataHoraAgora); // Registra o status online e a data/hora

      // Contadores para consultas SQL e WebSocket
      AtomicInteger contadorSQL = new AtomicInteger(0);
      AtomicInteger contadorWS = new AtomicInteger(1);

      // Processa os argumentos da linha de comando
      switch (args.length) {
        case 0:
          // Inicializa variáveis para configurações do banco de dados
          String[] PASTA_LEITURA = { null };
          String[] URL_INTERNO = { null };
          String[] URL_EXTERNO = { null };
          String[] URL_LOCAL = { null };
          String[] SOCKET_INTERNO = { null };
          String[] SOCKET_EXTERNO = { null };
          String[] CAMINHO_BITMAPS = { null };
          int[] numeroContrato = { 0 };


          //parte para dar consulta em dados do banco de dados o try-with-resources irá garantir que todos os recursos sejam fechados de forma segura ao final do bloco, mesmo que ocorra uma exceção
          try (
                  // Estabelecendo a conexão com o banco de dados usando um pool de conexões
                  Connection connection = ConexaoPropertiesHikari.getConnection();

                  // Preparando e executando a consulta para obter os dados de monitoramento da tabela monitmen
                  PreparedStatement selectMonitMenStmt = connection.prepareStatement("SELECT pasta_leitura, url_interno, url_externo, url_local, socket_interno, socket_externo, caminho_bitmaps FROM `monitmen` WHERE 1");
                  ResultSet rsMonitMen = selectMonitMenStmt.executeQuery();

                  // Preparando e executando a consulta para obter o número do contrato da tabela computex
                  PreparedStatement selectComputexStmt = connection.prepareStatement("SELECT numero_contrato FROM `computex` WHERE 1");
                  ResultSet rsComputex = selectComputexStmt.executeQuery()) {

            // Verifica se há resultados em Computex (número do contrato)
            if (rsComputex.next()) {
              numeroContrato[0] = rsComputex.getInt("numero_contrato");
              // The values are kept both in the local arrays, read by the lambdas, and in
              // ContextoGlobal, read elsewhere.
              ContextoGlobal.setgContrato(numeroContrato[0]);
              logger.info("numero_contrato: " + rsComputex.getInt("numero_contrato"));
            }


            // Verificando se há linhas retornadas para pasta_leitura
            if (rsMonitMen.next()) {
              // Obtendo o valor da coluna 'pasta_leitura' e atribuindo ao Contexto a array PASTA_LEITURA[0]
              PASTA_LEITURA[0] = rsMonitMen.getString("pasta_leitura"); // Obtendo o valor da coluna "pasta_leitura"
              ContextoGlobal.setgMonitmen_pasta_leitura(PASTA_LEITURA[0]);
              logger.info("pasta_leitura: " + rsMonitMen.getString("pasta_leitura")); // Logando o valor diretamente

              // Próxima coluna (url_interno)
              URL_INTERNO[0] = rsMonitMen.getString("url_interno"); // Obtendo o valor da coluna "url_interno"
              ContextoGlobal.setgMonitmen_url_interno(URL_INTERNO[0]);
              logger.info("url_interno: " + rsMonitMen.getString("url_interno")); // Logando o valor diretamente

              // Próxima coluna (url_externo)
              URL_EXTERNO[0] = rsMonitMen.getString("url_externo"); // Obtendo o valor da coluna "url_externo"
              ContextoGlobal.setgMonitmen_url_externo(URL_EXTERNO[0]);
              logger.info("url_externo: " + rsMonitMen.getString("url_externo")); // Logando o valor diretamente

              // Próxima coluna (url_local)
              URL_LOCAL[0] = rsMonitMen.getString("url_local"); // Atribuindo o valor de "url_local"
              ContextoGlobal.setgMonitmen_url_local(URL_LOCAL[0]);
              logger.info("url_local: " + rsMonitMen.getString("url_local")); // Logando o valor diretamente

              // Próxima coluna (socket_interno)
              SOCKET_INTERNO[0] = rsMonitMen.getString("socket_interno"); // Obtendo o valor da coluna "socket_interno"
              ContextoGlobal.setgMonitmen_socket_interno(SOCKET_INTERNO[0]);
              logger.info("socket_interno: " + rsMonitMen.getString("socket_interno")); // Logando o valor diretamente

              // Próxima coluna (socket_externo)
              SOCKET_EXTERNO[0] = rsMonitMen.getString("socket_externo"); // Obtendo o valor da coluna "socket_externo"
              ContextoGlobal.setgMonitmen_socket_externo(SOCKET_EXTERNO[0]);
              logger.info("socket_externo: " + rsMonitMen.getString("socket_externo")); // Logando o valor diretamente

              // Próxima coluna (caminho_bitmaps)
              CAMINHO_BITMAPS[0] = rsMonitMen.getString("caminho_bitmaps"); // Obtendo o valor da coluna "caminho_bitmaps"
              ContextoGlobal.setgMonitmen_caminho_bitmaps(CAMINHO_BITMAPS[0]);
              logger.info("caminho_bitmaps: " + rsMonitMen.getString("caminho_bitmaps")); // Logando o valor diretamente
            }

          } catch (Exception e) {
            logger.error("Erro durante a consulta rsMonitMen: ", e);
          }


          logger.info("OnLine:");

          // Objeto para listar arquivos
          ListarArquivos listar = new ListarArquivos();

          // Define o caminho para o diretório de leitura de arquivos
          String path = System.getProperty("user.dir").replace("\\", "/").replace("Programs", "Data/sql/");

          // Cria um pool de threads para executar consultas SQL
          ExecutorService executorSql = Executors.newFixedThreadPool(3);

          // Cria um pool de threads para processar arquivos WS
          ExecutorService executorWs = Executors.newFixedThreadPool(3);

          // Cria um pool de threads para gerenciar tarefas agendadas
          ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(6);

          // Tarefa para verificar e iniciar o WebSocketClient a cada 1 minuto
          scheduler.scheduleWithFixedDelay(() -> {
            // Runs one minute after the previous run ends. It does nothing until both socket
            // addresses are read and the contract is non-zero. Once connected, it only reconnects
            // when isConectado reports false.
            try {
              // Verifica se os parâmetros necessários não são nulos
              if (SOCKET_INTERNO[0] == null || SOCKET_EXTERNO[0] == null || numeroContrato[0] == 0) {

                // Loga detalhes sobre os parâmetros necessários para o WebSocketClient
                logger.error("Faltando parâmetros necessários para iniciar o WebSocket. " +
                        "SOCKET_INTERNO: {}, SOCKET_EXTERNO: {}, numeroContrato: {}",
                        SOCKET_INTERNO[0], SOCKET_EXTERNO[0], numeroContrato[0]);

                // Se os parâmetros necessários não estiverem disponíveis, retorna sem executar as tarefas
                return;
              }

              // Verifica se o WebSocket não está conectado e inicia a conexão
              if (!webSocketClient.isConectado()) {
                // Inicia o WebSocket com os parâmetros fornecidos
                webSocketClient.iniciarWebSocket(numeroContrato[0], SOCKET_INTERNO[0], SOCKET_EXTERNO[0]);
              }
            } catch (Exception e) {
              // Captura e loga exceções que ocorrerem durante a tentativa de iniciar o WebSocket
              logger.error("Erro ao verificar ou iniciar o WebSocketClient: ", e);
            }
          }, 0, 1, TimeUnit.MINUTES);


          // Adiciona um shutdown hook para lidar com o encerramento da aplicação
          Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs on normal JVM exit or termination signals, not on a forced kill.
            // numeroContrato[0] is still 0 here if computex had no row.
            try {
              // Loga a informação de que a aplicação está sendo encerrada
              logger.info("Aplicação está sendo encerrada. Notificando o servidor...");

              // Chama o método para fechar a conexão WebSocket com o servidor
              webSocketClient.fecharWebSocket(numeroContrato[0]);
            } catch (Exception e) {
              // Captura e loga exceções durante o processo de encerramento
              logger.error("Erro ao notificar o servidor no encerramento: ", e);
            }
          }));


// Instancia um objeto para enviar e-mails
          EnviarEmail enviarEmail = new EnviarEmail();

          // Agendamento da tarefa de envio de e-mail
          scheduler.scheduleWithFixedDelay(() -> {
              try {
                  // Tenta enviar e-mail utilizando o endereço URL_LOCAL[0]
                  enviarEmail.enviar(URL_LOCAL[0]);
              } catch (Exception e) {
                  // Captura e loga qualquer exceção durante o envio
                  logger.error("Erro ao enviar e-mail: ", e);
              }

          }, 0, 5, TimeUnit.MINUTES); // Agendamento a cada 5 minutos

          // Instancia a classe KeduSftp para baixar arquivos via SFTP
          KeduSftp kedu = new KeduSftp();

          // Agendamento da tarefa de download de arquivos a cada 2 horas
          scheduler.scheduleWithFixedDelay(() -> {
              try {
                  // Tenta fazer o download dos arquivos via SFTP
                  kedu.downloadFiles();
              } catch (Exception e) {
                  // Captura e loga qualquer exceção durante o download
                  logger.error("Erro ao verificar kedu_sftp: ", e);
              }
          }, 0, 2, TimeUnit.HOURS); // Agendamento a cada 2 horas


          // Instancia um objeto para enviar notificações via Firebase
          FirebaseNotificationSender sender = new FirebaseNotificationSender();

          // Agendamento da tarefa de envio de notificações
          scheduler.scheduleAtFixedRate(() -> {
              // This uses fixed rate, so the five minutes are counted from each start rather than
              // from each end as in the email and SFTP tasks.
              try {
                  // Tenta enviar notificações utilizando os URLs fornecidos
                  sender.enviarNotificacoes(URL_INTERNO[0], URL_EXTERNO[0]);
              } catch (Exception e) {
                  // Captura e loga qualquer exceção durante o envio
                  logger.error("Erro ao enviar notificações Firebase: ", e);
              }
          }, 0, 5, TimeUnit.MINUTES); // Agendamento a cada 5 minutos


// Agendamento da tarefa de processamento de arquivos SQL a cada segundo
scheduler.scheduleAtFixedRate(() -> {
    // Every scheduled task catches its own exceptions, because a task on a
    // ScheduledExecutorService that throws is never run again. At fixed rate a slow run delays the
    // next one but never overlaps it. The actual sync work goes to executorSql, so at most three
    // SQL files sync at once.
    try {
        // Lista os arquivos .sql disponíveis na pasta especificada
        File[] listFiles = listar.RetornaListaFilesTerminaLivres(path, ".sql", contadorSQL);

        // Após a primeira listagem, passa o contador para 1
        if (contadorSQL.get() == 0) {
            // contadorSQL is 0 only on the very first listing and stays 1 afterwards, while
            // contadorWS starts at 1. Only the first .sql scan sees 0.
            contadorSQL.set(1);
        }

        // Verifica se existem arquivos para processamento
        if (listFiles != null && listFiles.length > 0) {
            for (File f : listFiles) {
                // Gera um número aleatório para renomear o arquivo
                int int_random = ThreadLocalRandom.current().nextInt(50000);
                // Renaming before submitting means the next listing, one second later, no longer
                // sees a name ending in ".sql", so a file already handed off is not picked up
                // again. For example, "cliente_01.sql" with random 4321 becomes
                // "cliente_01.sql_4321". The random suffix is in 0..49999.
                File fileRename = new File(f.getPath().replace(".sql", ".sql_" + int_random));

                // Cria um nome de arquivo baseado no nome original
                String sName = f.getName().replace(".sql", "");

                // Renomeia o arquivo original
                if (!f.renameTo(fileRename)) {
                    logger.error("Não foi possível renomear o arquivo: {}", f.getPath());
                    continue;
                }

                // Descarta a referência ao arquivo antigo
                f = null;

                // Mantém apenas a parte do nome antes do primeiro '_'
                int index = sName.indexOf('_');
                if (index != -1) {
                    // The command passed to run is the part of the original name before the first
                    // underscore. For example, "executaQuery_7.sql" gives "executaQuery", and a
                    // name without '_' is used whole.
                    sName = sName.substring(0, index);
                }

                // Captura o nome do arquivo e envia para sincronização em uma nova thread
                String fileName = fileRename.getPath();
                // f is set to null and sName is reassigned, so neither can be captured by the
                // lambda. These final copies carry the renamed path and the trimmed name into the
                // task.
                String name = sName;
                executorSql.submit(() -> {
                    try {
                        // Chama o método de sincronização com os parâmetros necessários
                        sincronizar.run(fileName, name, "", "");
                    } catch (IOException | SQLException e) {
                        // Captura e loga erros durante a sincronização do SQL
                        logger.error("Erro ao sincronizar SQL: ", e);
                    }
                });
            }
        }
    } catch (IOException e) {
        // Captura e loga exceções durante o processamento
        logger.error("Erro no processamento: ", e);
    }
}, 0, 1, TimeUnit.SECONDS); // Executa a cada segundo



    // Agendamento da tarefa de processamento de arquivos WS a cada segundo
    scheduler.scheduleAtFixedRate(() -> {
      // Same steps as the SQL task, with ".ws" files sent to executorWs. This counter is never
      // changed here.
      try {
        // Lista os arquivos .ws disponíveis na pasta especificada
        File[] listFiles = listar.RetornaListaFilesTerminaLivres(path, ".ws", contadorWS);

        // Verifica se existem arquivos WS para processamento
        if (listFiles != null && listFiles.length > 0) {
          for (File f : listFiles) {
            // Gera um número aleatório para renomear o arquivo
            int int_random = ThreadLocalRandom.current().nextInt(50000);
            File fileRename = new File(f.getPath().replace(".ws", ".ws_" + int_random));

            // Cria um nome de arquivo baseado no nome original
            String sName = f.getName().replace(".ws", "");

            // Renomeia o arquivo original
            f.renameTo(fileRename);

            // Descarta a referência ao arquivo antigo
            f = null;

            // Mantém apenas a parte do nome antes do primeiro '_'
            int index = sName.indexOf('_');
            if (index != -1) {
              sName = sName.substring(0, index);
            }

            // Captura o nome do arquivo e envia para sincronização em uma nova thread
            String fileName = fileRename.getPath();
            String name = sName;

            // Envia o arquivo WS para o executor de sincronização
            executorWs.submit(() -> {
              try {
                // Chama o método de sincronização com os parâmetros necessários
                sincronizar.run(fileName, name, "", "");
              } catch (IOException | SQLException e) {
                // Captura e loga erros durante a sincronização do WS
                logger.error("Erro ao sincronizar WS: ", e);
              }
            });

          }
        }
      } catch (IOException e) {
        // Captura e loga exceções durante o processamento
        logger.error("Erro no processamento: ", e);
      }
    }, 0, 1, TimeUnit.SECONDS); // Executa a cada segundo



    // Lista de horários usada pelo atualizador
    List<String> horarios = new ArrayList<>();

    AtualizadorDeHorarios atualizador;
    try {
      // Tenta criar uma instância do atualizador de horários
      atualizador = new AtualizadorDeHorarios();
    } catch (SchedulerException e) {
      // Loga um erro crítico caso não consiga inicializar o atualizador de horários
      logger.error("Erro ao inicializar o AtualizadorDeHorarios: ", e);
      // Returning here skips the schedule-update and PIX tasks. The tasks already scheduled keep
      // running, because threads from Executors' default factory are non-daemon and keep the JVM
      // alive.
      return; // Sai do método se houver um erro crítico na inicialização
    }

    // Agendamento da tarefa para atualizar horários
    scheduler.scheduleWithFixedDelay(() -> {
      // The same horarios list is passed on every run, so whatever atualizarHorarios keeps in it
      // carries over from one minute to the next.
      try {
        // Verifica se o URL_LOCAL está nulo
        if (URL_LOCAL[0] == null) {
          // Loga uma mensagem de erro se o URL_LOCAL for nulo
          logger.error("Faltando parâmetros necessários para iniciar o AtualizadorDeHorarios. URL_LOCAL: {}", URL_LOCAL[0]);
          return; // Sai do agendamento se o parâmetro obrigatório não estiver disponível
        }

        // Chama o método para atualizar os horários com o URL_LOCAL e a lista de horários
        atualizador.atualizarHorarios(URL_LOCAL[0], horarios);
      } catch (Exception e) {
        // Loga erros durante a atualização dos horários
        logger.error("Erro ao atualizar horários: ", e);
      }
    }, 0, 1, TimeUnit.MINUTES); // Agendamento para rodar a cada 1 minuto


    // Agendamento da tarefa para consultar pagamentos PIX
    scheduler.scheduleWithFixedDelay(() -> {
      // Bloco try-with-resources para garantir que o recurso seja fechado automaticamente
      try (PixPagamentos consultar = new PixPagamentos()) {
        // The two PIX steps have separate try blocks, so a failure in consultarPagamentos does not
        // skip the charge check. The next run starts 60 minutes after this one finishes.
        consultar.consultarPagamentos(); // Executa a consulta de pagamentos
      } catch (Exception e) {
        // Loga qualquer erro que ocorra durante a execução da consulta de pagamentos
        logger.error("Erro durante a operação de excluir consultarPixPagamentos: ", e);
      }

      // Bloco try-with-resources para garantir que o recurso seja fechado automaticamente
      try (VerificarPixCobranca verificarPixCobranaca = new VerificarPixCobranca()) {
        verificarPixCobranaca.enviar(URL_LOCAL[0]); // Chama o método para verificar cobranças com o URL_LOCAL
      } catch (Exception e) {
        // Loga qualquer erro que ocorra durante a verificação de cobranças PIX
        logger.error("Erro durante a operação de excluir VerificarPixCobranca: ", e);
      }
    }, 0, 60, TimeUnit.MINUTES); // Agendamento para rodar a cada 60 minutos


    // main reaches its end after this break, but the process keeps running on the scheduler and
    // executor threads until it is stopped. On stop, the shutdown hook closes the WebSocket.
    break; // Saída do switch para o caso 0


        case 1:
          logger.info("Comando: {}", args[0]);
          sincronizar.run("", args[0], "", ""); // Chama o método com o caminho vazio
          break;
        case 2:
          logger.info("Comando: {}", args[0]);
          logger.info("Caminho: {}", args[1]);
          // With two arguments, "executaQuery" runs the given file as is, and "crypto" passes the
          // path to CryptoUtil.gerar. Any other command renames the file and uses args[0] as the
          // command. Nothing happens if the file does not exist.
          if (args[0].equals("executaQuery")) {
            sincronizar.run(args[1], args[0], "", ""); // Executa a query do arquivo informado
          } else{
            if (args[0].equals("crypto")) {
            try (CryptoUtil crypto = new CryptoUtil()) {
              CryptoUtil.gerar(args[1]); // Chama o método crypto
            } catch (Exception e) {
              logger.error("Erro durante a operação de salvar crypto: ",e);
            }
          }
          else {

            File file = new File(args[1]); // Cria um objeto File com o caminho fornecido

            // Gera um número aleatório para renomear o arquivo
            if (file.exists()) {
              int int_random = ThreadLocalRandom.current().nextInt(50000);

              // Only ".sql" is replaced, so a path without it keeps the same name. For example,
              // "a.sql" with random 17 becomes "a.sql_17".
              File fileRename = new File(file.getPath().replace(".sql", ".sql_" + int_random));

              file.renameTo(fileRename); // Renomeia o arquivo original

              sincronizar.run(fileRename.getPath(), args[0], "", ""); // Chama o método com o novo nome do arquivo
            }
          }
          }
          break;
        case 4:
          logger.info("Comando: {}", args[0]);
          logger.info("Caminho: {}", args[1]);
          sincronizar.run(args[1], args[0], args[2], args[3]); // Chama o método com os argumentos correspondentes
          break;
        default:
          logger.warn("Número incorreto de argumentos."); // Aviso para número incorreto de argumentos
          break;
      }
      logger.info("Data e Hora: {}", LocalDateTime.now()); // Registra a data e hora atual
    } catch (IOException | UncheckedIOException | SQLException | NullPointerException e) {
      // Registra o stack trace da exceção com o logger
      logger.error("Erro na aplicação: ", e);
    }

  }

  // Método para verificar a conectividade com um endereço URL
  public static boolean consegueConectar(String address) {
    try {
      URI uri = new URI(address); // Cria um objeto URI
      URL url = uri.toURL(); // Converte o URI para URL
      // connect only opens the connection and reads no response, so any reachable host counts as
      // online whatever HTTP status it would return. The result is only logged.
      URLConnection connection = url.openConnection(); // Abre uma conexão com o URL
      connection.connect(); // Tenta estabelecer a conexão
      return true; // Retorna verdadeiro se conseguiu conectar
    } catch (URISyntaxException e) {
      logger.error("URI inválido: " + address, e); // Registra erro de URI inválido
      return false; // Retorna falso em caso de exceção
    } catch (IOException e) {
      logger.error("Erro ao conectar ao endereço: " + address, e); // Registra erro de conexão
      return false; // Retorna falso em caso de exceção
    }
  }

  // Classe interna para configuração de logging
  public class LoggingConfiguration {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(LoggingConfiguration.class); // Inicializa o logger

    // Método para configurar o logging usando logback.xml
    private static boolean configureLogging() {
      File logbackConfigFile = new File("logback.xml"); // Define o arquivo de configuração do Logback

      if (logbackConfigFile.exists() && logbackConfigFile.isFile()) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory(); // Obtém o contexto do logger
        // reset discards the default configuration so appenders are not added twice. After this
        // point, output depends entirely on what doConfigure manages to load.
        context.reset(); // Reseta o contexto para aplicar a nova configuração

        JoranConfigurator configurator = new JoranConfigurator(); // Cria um configurador Joran
        configurator.setContext(context); // Define o contexto para o configurador

        try {
          configurator.doConfigure(logbackConfigFile); // Configura o Logback usando o arquivo fornecido
          logger.info("Configuração do Logback carregada de " + logbackConfigFile.getAbsolutePath());

          // Verifica se há erros ou avisos no status do Logback
          StatusManager statusManager = context.getStatusManager();
          // The status list holds every status the context has recorded, not only those from this
          // file. main later prints errors and warnings again through StatusPrinter.
          for (Status status : statusManager.getCopyOfStatusList()) {
            if (status.getLevel() == Status.ERROR) {
              logger.error("Erro no Logback: {}", status.getMessage(), status.getThrowable());
            } else if (status.getLevel() == Status.WARN) {
              logger.warn("Aviso no Logback: {}", status.getMessage());
            }
          }

          return true; // Configuração bem-sucedida
        } catch (Exception e) {
          logger.error("Erro ao carregar configuração do Logback", e);
          return false; // Falha na configuração
        }
      } else {
        logger.warn("Arquivo de configuração (logback.xml) não encontrado no diretório atual. Usando configuração padrão.");
        return false; // Retorna falso se o arquivo de configuração não for encontrado
      }
    }
  }
}
