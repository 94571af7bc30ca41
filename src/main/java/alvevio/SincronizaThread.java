/*
 * Maps one command word in sArg0 to one case of a large switch and runs it synchronously on the
 * calling thread. Most cases build a handler object and hand it the path in sCaminho: the bare
 * word calls a salvar method and the word with a Delete suffix calls a deletar method. Handlers
 * opened in try-with-resources are closed after their call, and any exception is caught and logged
 * inside that case. Handlers made with plain new let IOException and SQLException climb to the one
 * outer catch, which logs them through handleException; unchecked exceptions from them leave run.
 * A few cases ignore sCaminho, two read sArg1 and sArg2 instead, one parses sCaminho as an
 * integer, and four delete the sCaminho file themselves.
 */
package alvevio;

import compara.CompareTableStructure;
import compara.GenerateSQLScript;

import gestorpush.FirebaseNotificationSender;

import image.ImageCompressor3x4;
import image.ImageProcessor;

import itext.MergePDFs;
import itext.Split;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import libre2pdfs.LibrePdf;

import org.slf4j.LoggerFactory;

import qrcode.MasAcessQRcode;
import qrcode.QRcodeMatricula;
import qrcode.RegPagQRcode;

import sendgrid.EnviarEmail;

import util.ChangeCollation;
import util.JarRunner;
import util.WindowsServiceStarter;

/**
 * Extends Thread, but the four-argument run below overloads Thread's no-argument run rather than
 * overriding it, so start() does not call it. The dispatcher runs on whichever thread calls it
 * directly, and it finishes its one case before returning.
 */
public class SincronizaThread extends Thread {
  /**
   * One static SLF4J logger named after this class, shared by every instance. Every case and all
   * three private helpers write through it, so the logging level configured for this class name
   * decides which of the dispatcher's messages appear.
   */
  private static final org.slf4j.Logger logger = LoggerFactory.getLogger(SincronizaThread.class);

  /**
   * sArg0 picks the case; sCaminho goes to most handlers and must hold a decimal integer for
   * pix_pgto_matricula; sArg1 and sArg2 are read only by the two qrcode.Converter cases. Every
   * IOException and SQLException raised inside the switch is caught by the outer catch and logged,
   * so none of them reaches the caller through the throws clause.
   */
  public void run(String sCaminho, String sArg0, String sArg1, String sArg2) throws IOException, SQLException {
     // This single try wraps the whole switch and catches only IOException and SQLException. Those
     // can reach it only from cases that have no catch block of their own, for example the
     // plain-new handlers from colonia onward, or executarFile.
     try {
        // A String switch matches with equals, so it is exact and case-sensitive: "Alunos" falls
        // to default where "alunos" would match. A null sArg0 makes the switch throw
        // NullPointerException, which the outer catch does not handle. All labels share one block
        // scope, so every local declared directly under a case needs a name unique across the
        // whole switch.
        switch (sArg0) {
           // Logs the fixed build string and returns. sCaminho, sArg1 and sArg2 are not read, and
           // no file is touched.
           case "-version":
              printVersionInfo();
              break;
           // criar() receives nothing from the command, yet this case still owns the sCaminho
           // file: the finally block removes it whether criar succeeded, threw, or close threw.
           // The file seems to act only as the trigger for the call.
           case "criarTabelas":
              // try-with-resources calls close() after criar() returns or throws, and before the
              // catch runs. If only close throws, the catch logs that exception. If both throw,
              // close's exception is attached as suppressed to criar's, and the catch gets
              // criar's.
              try (CriarTabelas tabela = new CriarTabelas()) {
                 tabela.criar();
              } catch (Exception e) {
                 // Catching Exception covers IOException and SQLException as well. Failures in
                 // this case are therefore logged here and never reach handleException; the same
                 // holds for every case that has its own catch (Exception).
                 logger.error("Erro durante a operação de criarTabelas: ", e);
              } finally {
                 // Runs after the catch. File.delete returns false when the file is missing or
                 // cannot be removed, and in that case nothing is logged. A null sCaminho would
                 // make the File constructor throw NullPointerException out of the finally block,
                 // past the outer catch.
                 File fileTxt = new File(sCaminho);
                 if (fileTxt.delete()) {
                    logger.info("{} foi deletado!", fileTxt.getName());
                 }
              }
              // Every case ends in break, so none falls through. Dropping a break would also run
              // the next case's handler with the same sCaminho.
              break;
           // AlterarCollation takes no argument, so sCaminho is not used. There is no local catch:
           // a checked IOException or SQLException goes to the outer catch, and anything unchecked
           // leaves run.
           case "mudarCollation":
              ChangeCollation changeCollation = new ChangeCollation();
              changeCollation.AlterarCollation();
              changeCollation = null;
              break;
           // limpar and excluir both use a fresh LimparTabelas. They call different methods,
           // apagar and excluir, with the same sCaminho, and neither case closes the object or
           // guards the call locally.
           case "limpar":
              LimparTabelas limpar = new LimparTabelas();
              limpar.apagar(sCaminho);
              limpar = null;
              break;
           case "excluir":
              LimparTabelas excluir = new LimparTabelas();
              excluir.excluir(sCaminho);
              excluir = null;
              break;
           // The label starts with capitals, and matching is exact, so the caller must send
           // "DeleteSQLRecNum" in this casing. The SQLRecNum method receives sCaminho unguarded,
           // so its checked failures go to handleException.
           case "DeleteSQLRecNum":
              DeleteSQLRecNum delete = new DeleteSQLRecNum();
              delete.SQLRecNum(sCaminho);
              delete = null;
              break;
           // From here the table commands mostly share one shape: a fresh handler opened in
           // try-with-resources, one salvar or deletar call with sCaminho, and a catch (Exception)
           // whose log text names the case. The wording of each message is what identifies the
           // failed command in the log.
           case "computex":
              // A new Computex is built for every call of run, and nothing is kept in fields of
              // this class. Any state the handler holds therefore lasts for this one operation and
              // ends with its close().
              try (Computex computex = new Computex()) {
                 computex.salvarComputex(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar computex: ", e);
              }
              break;
           // This label is all lower case ("computexdelete"), while most pairs use a capital D
           // ("defboletDelete"). The caller must follow each spelling exactly.
           case "computexdelete":
              try (Computex computexDelete = new Computex()) {
                 computexDelete.deletarComputex(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir computexdelete: ", e);
              }
              break;
           // Trace: run(p, "defbolet", a, b) builds a DefBolet, calls salvarDefBolet(p), closes
           // the handler and breaks; a and b are never read. An exception in salvarDefBolet is
           // still followed by close() before it is logged.
           case "defbolet":
              try (DefBolet defbolet = new DefBolet()) {
                 defbolet.salvarDefBolet(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar defbolet: ", e);
              }
              break;
           // defboletDelete uses the same class with deletarDefBolet. The save and delete of one
           // table never share a handler instance, because each case opens its own.
           case "defboletDelete":
              try (DefBolet defboletDelete = new DefBolet()) {
                 defboletDelete.deletarDefBolet(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir defboletDelete: ", e);
              }
              break;
           // dynmenu and dynmenuDelete repeat the same pattern on Dynmenu. The resource variable
           // lives only inside its try header, so the same name could be reused in another case
           // without a scope clash.
           case "dynmenu":
              try (Dynmenu dynmenu = new Dynmenu()) {
                 dynmenu.salvarDynmenu(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar dynmenu: ", e);
              }
              break;
           case "dynmenuDelete":
              try (Dynmenu dynmenuDelete = new Dynmenu()) {
                 dynmenuDelete.deletarDynmenu(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir dynmenuDelete: ", e);
              }
              break;
           // Usuarios: salvarUsuarios for the bare word and deletarUsuarios for the Delete form,
           // each given the full sCaminho string unchanged.
           case "usuarios":
              try (Usuarios usuarios = new Usuarios()) {
                 usuarios.salvarUsuarios(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar usuarios: ", e);
              }
              break;
           case "usuariosDelete":
              try (Usuarios usuariosDelete = new Usuarios()) {
                 usuariosDelete.deletarUsuarios(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir usuariosDelete: ", e);
              }
              break;
           // Acessos follows the same pairing. The close() call happens even when salvarAcessos
           // returns early, because try-with-resources ties it to leaving the block by any route.
           case "acessos":
              try (Acessos acessos = new Acessos()) {
                 acessos.salvarAcessos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar acessos: ", e);
              }
              break;
           case "acessosDelete":
              try (Acessos acessosDelete = new Acessos()) {
                 acessosDelete.deletarAcessos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir acessosDelete: ", e);
              }
              break;
           // For contrato, both the save and the delete receive sCaminho unchanged. This case does
           // not read or delete the file itself.
           case "contrato":
              try (Contrato contrato = new Contrato()) {
                 contrato.salvarContrato(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar contrato: ", e);
              }
              break;
           case "contratoDelete":
              try (Contrato contratoDelete = new Contrato()) {
                 contratoDelete.deletarContrato(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir contratoDelete: ", e);
              }
              break;
           // Feriados pair. Failures in feriadosDelete are logged with their own label, so the log
           // line tells the two directions apart.
           case "feriados":
              try (Feriados feriados = new Feriados()) {
                 feriados.salvarFeriados(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar feriados: ", e);
              }
              break;
           case "feriadosDelete":
              try (Feriados feriadosDelete = new Feriados()) {
                 feriadosDelete.deletarFeriados(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar feriadosDelete: ", e);
              }
              break;
           // The class is Escolas and the save method is the singular salvarEscola, while the
           // delete is deletarEscolas. The label "escolas" is unrelated to the separate EscolasP
           // class used by "escolasp" further down.
           case "escolas":
              try (Escolas escolas = new Escolas()) {
                 escolas.salvarEscola(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar escolas: ", e);
              }
              break;
           case "escolasDelete":
              try (Escolas escolasDelete = new Escolas()) {
                 escolasDelete.deletarEscolas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar escolasDelete: ", e);
              }
              break;
           // AnoLetiv pair, mapped from the all-lower-case label "anoletiv". The capitalised class
           // name only affects Java code, not the command string the caller sends.
           case "anoletiv":
              try (AnoLetiv anoletiv = new AnoLetiv()) {
                 anoletiv.salvarAnoLetiv(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar anoletiv: ", e);
              }
              break;
           case "anoletivDelete":
              try (AnoLetiv anoletivDelete = new AnoLetiv()) {
                 anoletivDelete.deletarAnoLetiv(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir anoletivDelete: ", e);
              }
              break;
           // Etapas pair. Like the others, it creates one handler per command and does not batch
           // anything with other cases.
           case "etapas":
              try (Etapas etapa = new Etapas()) {
                 etapa.salvarEtapas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar etapas: ", e);
              }
              break;
           case "etapasDelete":
              try (Etapas etapaDelete = new Etapas()) {
                 etapaDelete.deletarEtapas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar etapasDelete: ", e);
              }
              break;
           // Arredond pair, with salvarArredond and deletarArredond each receiving sCaminho.
           case "arredond":
              try (Arredond arredond = new Arredond()) {
                 arredond.salvarArredond(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar arredond: ", e);
              }
              break;
           case "arredondDelete":
              try (Arredond arredondDelete = new Arredond()) {
                 arredondDelete.deletarArredond(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar arredondDelete: ", e);
              }
              break;
           // Avaliar pair. An exception raised by the Avaliar constructor is also caught by this
           // catch, because the resource initialisation belongs to the try.
           case "avaliar":
              try (Avaliar avaliar = new Avaliar()) {
                 avaliar.salvarAvaliar(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar avaliar: ", e);
              }
              break;
           case "avaliarDelete":
              try (Avaliar avaliarDelete = new Avaliar()) {
                 avaliarDelete.deletarAvaliar(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar avaliarDelete: ", e);
              }
              break;
           // Three commands save through different classes that share the method name salvarAluno:
           // "alunos" uses Alunos, "alunosws" uses AlunosWS, and "alunos2" uses Alunos2. Only
           // AlunosWS and Alunos2 have delete commands; a delete form for plain "alunos" would
           // fall to default.
           case "alunos":
              try (Alunos alunos = new Alunos()) {
                 alunos.salvarAluno(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar alunos: ", e);
              }
              break;
           // Same method name as the "alunos" case but a different class, AlunosWS. Changing one
           // class's salvarAluno does not affect the other.
           case "alunosws":
              try (AlunosWS alunosws = new AlunosWS()) {
                 alunosws.salvarAluno(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar alunosws: ", e);
              }
              break;
           // The delete for AlunosWS is deletarAlunos, plural, while its save is salvarAluno,
           // singular.
           case "alunoswsDelete":
              try (AlunosWS alunoswsDelete = new AlunosWS()) {
                 alunoswsDelete.deletarAlunos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de deletar alunoswsDelete: ", e);
              }
              break;
           // A save-only command: the label is the shortened "funcionari", it calls
           // salvarFuncionario, and the switch has no funcionari delete case.
           case "funcionari":
              try (Funcionarios funcionarios = new Funcionarios()) {
                 funcionarios.salvarFuncionario(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar funcionari: ", e);
              }
              break;
           // Seletor backs three commands: save, delete, and seletorLimpar, which calls
           // limparSeletor. Each opens its own Seletor with the same sCaminho.
           case "seletor":
              try (Seletor seletor = new Seletor()) {
                 seletor.salvarSeletor(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar seletor: ", e);
              }
              break;
           case "seletorDelete":
              try (Seletor deletarSeletor = new Seletor()) {
                 deletarSeletor.deletarSeletor(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir seletorDelete: ", e);
              }
              break;
           // The third Seletor operation. A Limpar suffix instead of Delete selects limparSeletor,
           // and the same suffix appears on selmatrsLimpar and selfinanLimpar.
           case "seletorLimpar":
              try (Seletor limparSeletor = new Seletor()) {
                 limparSeletor.limparSeletor(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de limpar seletorLimpar: ", e);
              }
              break;
           // Series pair. salvarSeries and deletarSeries both take sCaminho.
           case "series":
              try (Series series = new Series()) {
                 series.salvarSeries(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar series: ", e);
              }
              break;
           case "seriesDelete":
              try (Series seriesDelete = new Series()) {
                 seriesDelete.deletarSeries(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir seriesDelete: ", e);
              }
              break;
           // The label is "discs", but the methods are salvarDisciplinas and deletarDisciplinas on
           // Discs. Searching for "discs" alone will not find the method names.
           case "discs":
              try (Discs discs = new Discs()) {
                 discs.salvarDisciplinas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar discs: ", e);
              }
              break;
           case "discsDelete":
              try (Discs discsDeletar = new Discs()) {
                 discsDeletar.deletarDisciplinas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar discsDelete: ", e);
              }
              break;
           // Matrics pair. Each operation is closed before break, so the two commands never hold a
           // Matrics open at the same time within one run call.
           case "matrics":
              try (Matrics matrics = new Matrics()) {
                 matrics.salvarMatrics(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar matrics: ", e);
              }
              break;
           case "matricsDelete":
              try (Matrics matricsDeletar = new Matrics()) {
                 matricsDeletar.deletarMatrics(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir matricsDelete: ", e);
              }
              break;
           // Estabelc pair, mapped to salvarEstabelc and deletarEstabelc.
           case "estabelc":
              try (Estabelc estabelc = new Estabelc()) {
                 estabelc.salvarEstabelc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar estabelc: ", e);
              }
              break;
           case "estabelcDelete":
              try (Estabelc estabelcDeletar = new Estabelc()) {
                 estabelcDeletar.deletarEstabelc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir estabelcDelete: ", e);
              }
              break;
           // Notas pair, with salvarNotas and deletarNotas. It is separate from the vtbnotas,
           // vtbnotav and bolnotas commands, which use other classes.
           case "notas":
              try (Notas notas = new Notas()) {
                 notas.salvarNotas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar notas: ", e);
              }
              break;
           case "notasDelete":
              try (Notas notasDeletar = new Notas()) {
                 notasDeletar.deletarNotas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir notasDelete: ", e);
              }
              break;

           // Comandos pair. Note that "executa" further down uses a different class, Executa, with
           // its own executarComando.
           case "comandos":
              try (Comandos comando = new Comandos()) {
                 comando.salvarComandos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar comandos: ", e);
              }
              break;

           case "comandosDelete":
              try (Comandos comandosDeletar = new Comandos()) {
                 comandosDeletar.deletarComandos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de deletar comandosDelete: ", e);
              }
              break;

           // The label "docobrig" maps to the class DocsObrg, whose name is spelled differently
           // from the label. The methods are salvarDocObrig and deletarDocObrig.
           case "docobrig":
              try (DocsObrg docobrig = new DocsObrg()) {
                 docobrig.salvarDocObrig(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar docobrig: ", e);
              }
              break;
           case "docobrigDelete":
              try (DocsObrg docobrigDeletar = new DocsObrg()) {
                 docobrigDeletar.deletarDocObrig(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de deletar docobrigDelete: ", e);
              }
              break;
           // DocsAlun pair, salvarDocsAlun and deletarDocsAlun.
           case "docsalun":
              try (DocsAlun docsalun = new DocsAlun()) {
                 docsalun.salvarDocsAlun(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar docsalun: ", e);
              }
              break;
           case "docsalunDelete":
              try (DocsAlun docsalunDeletar = new DocsAlun()) {
                 docsalunDeletar.deletarDocsAlun(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de deletar docsalunDelete: ", e);
              }
              break;
           // Depend pair. The local is named depende, but the name has no effect outside the try
           // header.
           case "depend":
              try (Depend depende = new Depend()) {
                 depende.salvarDepend(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar depend: ", e);
              }
              break;
           case "dependDelete":
              try (Depend dependeDeletar = new Depend()) {
                 dependeDeletar.deletarDepend(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de deletar dependDelete: ", e);
              }
              break;
           // Opcional pair with salvarOpcional and deletarOpcional.
           case "opcional":
              try (Opcional opcional = new Opcional()) {
                 opcional.salvarOpcional(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar opcional: ", e);
              }
              break;
           case "opcionalDelete":
              try (Opcional opcionalDeletar = new Opcional()) {
                 opcionalDeletar.deletarOpcional(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de deletar opcionalDelete: ", e);
              }
              break;
           // Ocorrenc pair. It is separate from "ocoralun" (OcorAlun) and "ocorrtext"
           // (Ocorr_Texto_Padrao), which come later.
           case "ocorrenc":
              try (Ocorrenc ocorrenc = new Ocorrenc()) {
                 ocorrenc.salvarOcorrenc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar ocorrenc: ", e);
              }
              break;
           case "ocorrencDelete":
              try (Ocorrenc ocorrencDelete = new Ocorrenc()) {
                 ocorrencDelete.deletarOcorrenc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar ocorrencDelete: ", e);
              }
              break;
           // The OcorAlun methods use a lower-case a, as in salvarOcoralun and deletarOcoralun,
           // unlike the class name.
           case "ocoralun":
              try (OcorAlun ocoralun = new OcorAlun()) {
                 ocoralun.salvarOcoralun(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar ocoralun: ", e);
              }
              break;
           case "ocoralunDelete":
              try (OcorAlun ocoralunDelete = new OcorAlun()) {
                 ocoralunDelete.deletarOcoralun(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir ocoralunDelete: ", e);
              }
              break;
           // HorarioA pair. horariop and horardia use separate classes, HorarioP and HorarDia.
           case "horarioa":
              try (HorarioA horarioa = new HorarioA()) {
                 horarioa.salvarHorarioA(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar horarioa: ", e);
              }
              break;
           case "horarioaDelete":
              try (HorarioA horarioaDelete = new HorarioA()) {
                 horarioaDelete.deletarHorarioA(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir horarioaDelete: ", e);
              }
              break;
           // HorarioP pair with salvarHorarioP and deletarHorarioP.
           case "horariop":
              try (HorarioP horariop = new HorarioP()) {
                 horariop.salvarHorarioP(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar horariop: ", e);
              }
              break;
           case "horariopDelete":
              try (HorarioP horariopDelete = new HorarioP()) {
                 horariopDelete.deletarHorarioP(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir horariopDelete: ", e);
              }
              break;
           // SelMatrs backs three commands, save, delete and selmatrsLimpar, the same three-way
           // split as Seletor.
           case "selmatrs":
              try (SelMatrs selmatrs = new SelMatrs()) {
                 selmatrs.salvarSelMatrs(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar selmatrs: ", e);
              }
              break;
           case "selmatrsDelete":
              try (SelMatrs selmatrsDelete = new SelMatrs()) {
                 selmatrsDelete.deletarSelMatrs(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir selmatrsDelete: ", e);
              }
              break;
           // Limpar form for SelMatrs, calling limparSelMatrs with sCaminho.
           case "selmatrsLimpar":
              try (SelMatrs selmatrsLimpar = new SelMatrs()) {
                 selmatrsLimpar.limparSelMatrs(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de limpar selmatrsLimpar: ", e);
              }
              break;
           // Classif pair with salvarClassif and deletarClassif.
           case "classif":
              try (Classif classif = new Classif()) {
                 classif.salvarClassif(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar classif: ", e);
              }
              break;
           case "classifDelete":
              try (Classif classifDelete = new Classif()) {
                 classifDelete.deletarClassif(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir classifDelete: ", e);
              }
              break;
           // ContDecl pair with salvarContDecl and deletarContDecl.
           case "contdecl":
              try (ContDecl contdecl = new ContDecl()) {
                 contdecl.salvarContDecl(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar contdecl: ", e);
              }
              break;
           case "contdeclDelete":
              try (ContDecl contdeclDelete = new ContDecl()) {
                 contdeclDelete.deletarContDecl(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir contdeclDelete: ", e);
              }
              break;
           // RavalSer is the first of the raval and ra families: RavalSer, RavalAre, RavalTop,
           // RaAluno, RaArea and RaTopico. Each has its own save and delete pair.
           case "ravalser":
              try (RavalSer ravalser = new RavalSer()) {
                 ravalser.salvarRavalSer(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar ravalser: ", e);
              }
              break;
           case "ravalserDelete":
              try (RavalSer ravalserDelete = new RavalSer()) {
                 ravalserDelete.deletarRavalSer(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir ravalserDelete: ", e);
              }
              break;
           // RavalAre pair.
           case "ravalare":
              try (RavalAre ravalare = new RavalAre()) {
                 ravalare.salvarRavalAre(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar ravalare: ", e);
              }
              break;
           case "ravalareDelete":
              try (RavalAre ravalareDelete = new RavalAre()) {
                 ravalareDelete.deletarRavalAre(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir ravalareDelete: ", e);
              }
              break;
           // SelFinan backs three commands, save, delete and selfinanLimpar, the third Limpar
           // family.
           case "selfinan":
              try (SelFinan selfinan = new SelFinan()) {
                 selfinan.salvarSelFinan(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar selfinan: ", e);
              }
              break;
           case "selfinanDelete":
              try (SelFinan selfinanDelete = new SelFinan()) {
                 selfinanDelete.deletarSelFinan(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir selfinanDelete: ", e);
              }
              break;
           // Limpar form for SelFinan, calling limparSelFinan.
           case "selfinanLimpar":
              try (SelFinan selfinanLimpar = new SelFinan()) {
                 selfinanLimpar.limparSelFinan(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de limpar selfinanLimpar: ", e);
              }
              break;
           // RavalTop pair.
           case "ravaltop":
              try (RavalTop ravaltop = new RavalTop()) {
                 ravaltop.salvarRavalTop(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar ravaltop: ", e);
              }
              break;
           case "ravaltopDelete":
              try (RavalTop ravaltopDelete = new RavalTop()) {
                 ravaltopDelete.deletarRavalTop(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir ravaltopDelete: ", e);
              }
              break;
           // RaAluno save. The delete case below names its resource variable exactly like the
           // class.
           case "raaluno":
              try (RaAluno raaluno = new RaAluno()) {
                 raaluno.salvarRaAluno(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar raaluno: ", e);
              }
              break;
           // The resource variable is named RaAluno, the same as its type. Inside the block, Java
           // resolves the ambiguous simple name RaAluno to the variable, so RaAluno.deletarRaAluno
           // is an instance call on the resource, not a static call.
           case "raalunoDelete":
              try (RaAluno RaAluno = new RaAluno()) {
                 RaAluno.deletarRaAluno(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir raalunoDelete: ", e);
              }
              break;
           // RaArea pair with salvarRaArea and deletarRaArea.
           case "raarea":
              try (RaArea raarea = new RaArea()) {
                 raarea.salvarRaArea(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar raarea: ", e);
              }
              break;
           case "raareaDelete":
              try (RaArea raareaDelete = new RaArea()) {
                 raareaDelete.deletarRaArea(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir raareaDelete: ", e);
              }
              break;
           // RaTopico pair.
           case "ratopico":
              try (RaTopico ratopico = new RaTopico()) {
                 ratopico.salvarRaTopico(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar ratopico: ", e);
              }
              break;
           case "ratopicoDelete":
              try (RaTopico ratopicoDelete = new RaTopico()) {
                 ratopicoDelete.deletarRaTopico(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir ratopicoDelete: ", e);
              }
              break;
           // OftSerie pair, mapped from "oftserie" and "oftserieDelete".
           case "oftserie":
              try (OftSerie oftserie = new OftSerie()) {
                 oftserie.salvarOftSerie(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir oftserie: ", e);
              }
              break;
           case "oftserieDelete":
              try (OftSerie oftserieDelete = new OftSerie()) {
                 oftserieDelete.deletarOftSerie(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir oftserieDelete: ", e);
              }
              break;
           // LocAcess pair with salvarLocAcess and deletarLocAcess.
           case "locacess":
              try (LocAcess locacess = new LocAcess()) {
                 locacess.salvarLocAcess(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar locacess: ", e);
              }
              break;
           case "locacessDelete":
              try (LocAcess locacessDelete = new LocAcess()) {
                 locacessDelete.deletarLocAcess(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir locacessDelete: ", e);
              }
              break;
           // MasAcess backs three commands: save, delete and masacessAtualizaValidade. The
           // "MasAcessQRCode" command further down uses a different class from the qrcode package.
           case "masacess":
              try (MasAcess masacess = new MasAcess()) {
                 masacess.salvarMasAcess(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar masacess: ", e);
              }
              break;
           case "masacessDelete":
              try (MasAcess masacessDelete = new MasAcess()) {
                 masacessDelete.deletarMasAcess(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir masacessDelete: ", e);
              }
              break;
           // Third MasAcess operation, calling atualizaValidadeMasAcess with sCaminho. The command
           // name has a capital A and V in the middle, and matching is exact.
           case "masacessAtualizaValidade":
              try (MasAcess masacessAtualizaValidade = new MasAcess()) {
                 masacessAtualizaValidade.atualizaValidadeMasAcess(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir masacessAtualizaValidade: ", e);
              }
              break;
           // The ESacesso class has methods salvarESAcesso and deletarESAcesso, with a capital A
           // that the class name lacks.
           case "esacesso":
              try (ESacesso esacesso = new ESacesso()) {
                 esacesso.salvarESAcesso(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar esacesso: ", e);
              }
              break;
           case "esacessoDelete":
              try (ESacesso esacessoDelete = new ESacesso()) {
                 esacessoDelete.deletarESAcesso(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir esacessoDelete: ", e);
              }
              break;
           // Categ pair. It is separate from "categsec" (CategSec), which comes later.
           case "categ":
              try (Categ categ = new Categ()) {
                 categ.salvarCateg(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar categ: ", e);
              }
              break;
           case "categDelete":
              try (Categ categDelete = new Categ()) {
                 categDelete.deletarCateg(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir categDelete: ", e);
              }
              break;
           // Save-only: EstoqDef has no delete command in this switch.
           case "estoqdef":
              try (EstoqDef estoqdef = new EstoqDef()) {
                 estoqdef.salvarEstoqDef(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar estoqdef: ", e);
              }
              break;
           // CaixaMov pair. It is separate from caixaitm and caixaComprovante, each with its own
           // class.
           case "caixamov":
              try (CaixaMov caixamov = new CaixaMov()) {
                 caixamov.salvarCaixaMov(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar caixamov: ", e);
              }
              break;
           case "caixamovDelete":
              try (CaixaMov caixamovDelete = new CaixaMov()) {
                 caixamovDelete.deletarCaixaMov(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar caixamovDelete: ", e);
              }
              break;
           // CaixaItm pair with salvarCaixaItm and deletarCaixaItm.
           case "caixaitm":
              try (CaixaItm caixaitm = new CaixaItm()) {
                 caixaitm.salvarCaixaItm(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar caixaitm: ", e);
              }
              break;
           case "caixaitmDelete":
              try (CaixaItm caixaitmDelete = new CaixaItm()) {
                 caixaitmDelete.deletarCaixaItm(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar caixaitmDelete: ", e);
              }
              break;
           // First of the event families (EventGrp, EventRed, EventFnt, EventDef, EventPln,
           // EventPrc, EventAln, EventFin, EventVag, EventTma, and later EventHor). Each has its
           // own save and delete pair.
           case "eventgrp":
              try (EventGrp eventgrp = new EventGrp()) {
                 eventgrp.salvarEventGrp(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventgrp: ", e);
              }
              break;
           case "eventgrpDelete":
              try (EventGrp eventgrpDelete = new EventGrp()) {
                 eventgrpDelete.deletarEventGrp(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir eventgrpDelete: ", e);
              }
              break;
           // EventRed save, label "eventred" in lower case.
           case "eventred":
              try (EventRed eventred = new EventRed()) {
                 eventred.salvarEventRed(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventred: ", e);
              }
              break;
           // The delete label starts with a capital E, "EventRedDelete", unlike its save label. A
           // caller sending "eventredDelete" reaches default and only gets a warning.
           case "EventRedDelete":
              try (EventRed EventRedDelete = new EventRed()) {
                 EventRedDelete.deletarEventRed(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir EventRedDelete: ", e);
              }
              break;
           // EventFnt pair.
           case "eventfnt":
              try (EventFnt eventfnt = new EventFnt()) {
                 eventfnt.salvarEventFnt(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventfnt: ", e);
              }
              break;
           case "eventfntDelete":
              try (EventFnt eventfntDelete = new EventFnt()) {
                 eventfntDelete.deletarEventFnt(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir eventfntDelete: ", e);
              }
              break;
           // EventDef pair.
           case "eventdef":
              try (EventDef eventdef = new EventDef()) {
                 eventdef.salvarEventDef(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventdef: ", e);
              }
              break;
           case "eventdefDelete":
              try (EventDef eventdefDelete = new EventDef()) {
                 eventdefDelete.deletarEventDef(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir eventdefDelete: ", e);
              }
              break;
           // EventPln pair.
           case "eventpln":
              try (EventPln eventpln = new EventPln()) {
                 eventpln.salvarEventPln(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventpln: ", e);
              }
              break;
           case "eventplnDelete":
              try (EventPln eventplnDelete = new EventPln()) {
                 eventplnDelete.deletarEventPln(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir eventplnDelete: ", e);
              }
              break;
           // EventPrc pair.
           case "eventprc":
              try (EventPrc eventprc = new EventPrc()) {
                 eventprc.salvarEventPrc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventprc: ", e);
              }
              break;
           case "eventprcDelete":
              try (EventPrc eventprcDelete = new EventPrc()) {
                 eventprcDelete.deletarEventPrc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir eventprcDelete: ", e);
              }
              break;
           // EventAln pair.
           case "eventaln":
              try (EventAln eventaln = new EventAln()) {
                 eventaln.salvarEventAln(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventaln: ", e);
              }
              break;
           case "eventalnDelete":
              try (EventAln eventalnDelete = new EventAln()) {
                 eventalnDelete.deletarEventAln(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir eventalnDelete: ", e);
              }
              break;
           // EventFin pair.
           case "eventfin":
              try (EventFin eventfin = new EventFin()) {
                 eventfin.salvarEventFin(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventfin: ", e);
              }
              break;
           case "eventfinDelete":
              try (EventFin eventfinDelete = new EventFin()) {
                 eventfinDelete.deletarEventFin(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir eventfinDelete: ", e);
              }
              break;
           // EventVag pair.
           case "eventvag":
              try (EventVag eventvag = new EventVag()) {
                 eventvag.salvarEventVag(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventvag: ", e);
              }
              break;
           case "eventvagDelete":
              try (EventVag eventvagDelete = new EventVag()) {
                 eventvagDelete.deletarEventVag(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir eventvagDelete: ", e);
              }
              break;
           // EventTma pair.
           case "eventtma":
              try (EventTma eventtma = new EventTma()) {
                 eventtma.salvarEventTma(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventtma: ", e);
              }
              break;
           case "eventtmaDelete":
              try (EventTma eventtmaDelete = new EventTma()) {
                 eventtmaDelete.deletarEventTma(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir eventtmaDelete: ", e);
              }
              break;
           // BcoDefRm pair, label "bcodefrm".
           case "bcodefrm":
              try (BcoDefRm bcodefrm = new BcoDefRm()) {
                 bcodefrm.salvarBcoDefRm(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar bcodefrm: ", e);
              }
              break;
           case "bcodefrmDelete":
              try (BcoDefRm bcodefrmDelete = new BcoDefRm()) {
                 bcodefrmDelete.deletarBcoDefRm(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir bcodefrmDelete: ", e);
              }
              break;
           // NossoNum pair. NossoEvt follows with its own class.
           case "nossonum":
              try (NossoNum nossonum = new NossoNum()) {
                 nossonum.salvarNossoNum(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar nossonum: ", e);
              }
              break;
           case "nossonumDelete":
              try (NossoNum nossonumDelete = new NossoNum()) {
                 nossonumDelete.deletarNossoNum(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir nossonumDelete: ", e);
              }
              break;
           // NossoEvt pair with salvarNossoEvt and deletarNossoEvt.
           case "nossoevt":
              try (NossoEvt nossoevt = new NossoEvt()) {
                 nossoevt.salvarNossoEvt(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar nossoevt: ", e);
              }
              break;
           case "nossoevtDelete":
              try (NossoEvt nossoevtDelete = new NossoEvt()) {
                 nossoevtDelete.deletarNossoEvt(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir nossoevtDelete: ", e);
              }
              break;
           // LogFile backs three commands: logfile calls salvarLogFile, logfilebkp calls
           // salvarLogFileBkp, and logfileDelete deletes. Each opens its own LogFile.
           case "logfile":
              try (LogFile logfile = new LogFile()) {
                 logfile.salvarLogFile(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar logfile: ", e);
              }
              break;
           // Same class as "logfile" but a different save method, salvarLogFileBkp, with the same
           // sCaminho.
           case "logfilebkp":
              try (LogFile logfilebkp = new LogFile()) {
                 logfilebkp.salvarLogFileBkp(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar logfilebkp: ", e);
              }
              break;
           // Delete form for LogFile.
           case "logfileDelete":
              try (LogFile logfileDelete = new LogFile()) {
                 logfileDelete.deletarLogFile(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir logfileDelete: ", e);
              }
              break;
           // First of the Abcde families (Prv, Dis, Gab, Aln, Not, Est, Cab, Grp, and later Gb2).
           // Each has its own save and delete pair with matching method suffixes.
           case "abcdeprv":
              try (AbcdePrv abcdeprv = new AbcdePrv()) {
                 abcdeprv.salvarAbcdePrv(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar abcdeprv: ", e);
              }
              break;
           case "abcdeprvDelete":
              try (AbcdePrv abcdeprvDelete = new AbcdePrv()) {
                 abcdeprvDelete.deletarAbcdePrv(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir abcdeprvDelete: ", e);
              }
              break;
           // AbcdeDis pair.
           case "abcdedis":
              try (AbcdeDis abcdedis = new AbcdeDis()) {
                 abcdedis.salvarAbcdeDis(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar abcdedis: ", e);
              }
              break;
           case "abcdedisDelete":
              try (AbcdeDis abcdedisDelete = new AbcdeDis()) {
                 abcdedisDelete.deletarAbcdeDis(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir abcdedisDelete: ", e);
              }
              break;
           // AbcdeGab pair. AbcdeGb2, under "abcdegb2", is a separate class further down.
           case "abcdegab":
              try (AbcdeGab abcdegab = new AbcdeGab()) {
                 abcdegab.salvarAbcdeGab(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar abcdegab: ", e);
              }
              break;
           case "abcdegabDelete":
              try (AbcdeGab abcdegabDelete = new AbcdeGab()) {
                 abcdegabDelete.deletarAbcdeGab(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir abcdegabDelete: ", e);
              }
              break;
           // AbcdeAln pair.
           case "abcdealn":
              try (AbcdeAln abcdealn = new AbcdeAln()) {
                 abcdealn.salvarAbcdeAln(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar abcdealn: ", e);
              }
              break;
           case "abcdealnDelete":
              try (AbcdeAln abcdealnDelete = new AbcdeAln()) {
                 abcdealnDelete.deletarAbcdeAln(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir abcdealnDelete: ", e);
              }
              break;
           // AbcdeNot pair.
           case "abcdenot":
              try (AbcdeNot abcdenot = new AbcdeNot()) {
                 abcdenot.salvarAbcdeNot(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar abcdenot: ", e);
              }
              break;
           case "abcdenotDelete":
              try (AbcdeNot abcdenotDelete = new AbcdeNot()) {
                 abcdenotDelete.deletarAbcdeNot(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir abcdenotDelete: ", e);
              }
              break;
           // AbcdeEst pair.
           case "abcdeest":
              try (AbcdeEst abcdeest = new AbcdeEst()) {
                 abcdeest.salvarAbcdeEst(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar abcdeest: ", e);
              }
              break;
           case "abcdeestDelete":
              try (AbcdeEst abcdeestDelete = new AbcdeEst()) {
                 abcdeestDelete.deletarAbcdeEst(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir abcdeestDelete: ", e);
              }
              break;
           // AbcdeCab pair.
           case "abcdecab":
              try (AbcdeCab abcdecab = new AbcdeCab()) {
                 abcdecab.salvarAbcdeCab(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar abcdecab: ", e);
              }
              break;
           case "abcdecabDelete":
              try (AbcdeCab abcdecabDelete = new AbcdeCab()) {
                 abcdecabDelete.deletarAbcdeCab(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir abcdecabDelete: ", e);
              }
              break;
           // AbcdeGrp pair.
           case "abcdegrp":
              try (AbcdeGrp abcdegrp = new AbcdeGrp()) {
                 abcdegrp.salvarAbcdeGrp(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar abcdegrp: ", e);
              }
              break;
           case "abcdegrpDelete":
              try (AbcdeGrp abcdegrpDelete = new AbcdeGrp()) {
                 abcdegrpDelete.deletarAbcdeGrp(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir abcdegrpDelete: ", e);
              }
              break;
           // First of the Vtb families (Ies, Disc, Area, Espec, Curso, plain Vtb, Salas, Fase,
           // Gab, Prova, Inscr, Notas, GbRsp, Ptos, and later the Enq, Qtd, Pesos, QDisc, NotaV
           // and Vtb_Disc forms). Each has its own class and matching salvar and deletar methods.
           case "vtbies":
              try (VtbIes vtbies = new VtbIes()) {
                 vtbies.salvarVtbIes(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbies: ", e);
              }
              break;
           case "vtbiesDelete":
              try (VtbIes vtbiesDelete = new VtbIes()) {
                 vtbiesDelete.deletarVtbIes(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbiesDelete: ", e);
              }
              break;
           // VtbDisc pair. It is distinct from "vtb_disc", which uses the class Vtb_Disc with an
           // underscore.
           case "vtbdisc":
              try (VtbDisc vtbdisc = new VtbDisc()) {
                 vtbdisc.salvarVtbDisc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbdisc: ", e);
              }
              break;
           case "vtbdiscDelete":
              try (VtbDisc vtbdiscDelete = new VtbDisc()) {
                 vtbdiscDelete.deletarVtbDisc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de escluir vtbdiscDelete: ", e);
              }
              break;
           // VtbArea pair.
           case "vtbarea":
              try (VtbArea vtbarea = new VtbArea()) {
                 vtbarea.salvarVtbArea(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbarea: ", e);
              }
              break;
           case "vtbareaDelete":
              try (VtbArea vtbareaDelete = new VtbArea()) {
                 vtbareaDelete.deletarVtbArea(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de escluir vtbareaDelete: ", e);
              }
              break;
           // VtbEspec pair.
           case "vtbespec":
              try (VtbEspec vtbespec = new VtbEspec()) {
                 vtbespec.salvarVtbEspec(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbespec: ", e);
              }
              break;
           case "vtbespecDelete":
              try (VtbEspec vtbespecDelete = new VtbEspec()) {
                 vtbespecDelete.deletarVtbEspec(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de escluir vtbespecDelete: ", e);
              }
              break;
           // VtbCurso pair.
           case "vtbcurso":
              try (VtbCurso vtbcurso = new VtbCurso()) {
                 vtbcurso.salvarVtbCurso(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbcurso: ", e);
              }
              break;
           case "vtbcursoDelete":
              try (VtbCurso vtbcursoDelete = new VtbCurso()) {
                 vtbcursoDelete.deletarVtbCurso(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbcursoDelete: ", e);
              }
              break;
           // The plain Vtb class, label "vtb". Matching is exact, so "vtb" does not match the
           // longer vtb labels.
           case "vtb":
              try (Vtb vtb = new Vtb()) {
                 vtb.salvarVtb(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtb: ", e);
              }
              break;
           case "vtbDelete":
              try (Vtb vtbDelete = new Vtb()) {
                 vtbDelete.deletarVtb(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbDelete: ", e);
              }
              break;
           // VtbSalas pair. It is separate from "salas" (class Salas), which comes later.
           case "vtbsalas":
              try (VtbSalas vtbsalas = new VtbSalas()) {
                 vtbsalas.salvarVtbSalas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbsalas: ", e);
              }
              break;
           case "vtbsalasDelete":
              try (VtbSalas vtbsalasDelete = new VtbSalas()) {
                 vtbsalasDelete.deletarVtbSalas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbsalasDelete: ", e);
              }
              break;
           // VtbFase pair.
           case "vtbfase":
              try (VtbFase vtbfase = new VtbFase()) {
                 vtbfase.salvarVtbFase(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbfase: ", e);
              }
              break;
           case "vtbfaseDelete":
              try (VtbFase vtbfaseDelete = new VtbFase()) {
                 vtbfaseDelete.deletarVtbFase(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbfaseDelete: ", e);
              }
              break;
           // VtbGab pair.
           case "vtbgab":
              try (VtbGab vtbgab = new VtbGab()) {
                 vtbgab.salvarVtbGab(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbgab: ", e);
              }
              break;
           case "vtbgabDelete":
              try (VtbGab vtbgabDelete = new VtbGab()) {
                 vtbgabDelete.deletarVtbGab(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbgabDelete: ", e);
              }
              break;
           // VtbProva pair.
           case "vtbprova":
              try (VtbProva vtbprova = new VtbProva()) {
                 vtbprova.salvarVtbProva(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbprova: ", e);
              }
              break;
           case "vtbprovaDelete":
              try (VtbProva vtbprovaDelete = new VtbProva()) {
                 vtbprovaDelete.deletarVtbProva(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbprovaDelete: ", e);
              }
              break;
           // VtbInscr pair.
           case "vtbinscr":
              try (VtbInscr vtbinscr = new VtbInscr()) {
                 vtbinscr.salvarVtbInscr(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbinscr: ", e);
              }
              break;
           case "vtbinscrDelete":
              try (VtbInscr vtbinscrDelete = new VtbInscr()) {
                 vtbinscrDelete.deletarVtbInscr(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbinscrDelete: ", e);
              }
              break;
           // VtbNotas pair.
           case "vtbnotas":
              try (VtbNotas vtbnotas = new VtbNotas()) {
                 vtbnotas.salvarVtbNotas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbnotas: ", e);
              }
              break;
           case "vtbnotasDelete":
              try (VtbNotas vtbnotasDelete = new VtbNotas()) {
                 vtbnotasDelete.deletarVtbNotas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbnotasDelete: ", e);
              }
              break;
           // VtbGbRsp pair.
           case "vtbgbrsp":
              try (VtbGbRsp vtbgbrsp = new VtbGbRsp()) {
                 vtbgbrsp.salvarVtbGbRsp(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbgbrsp: ", e);
              }
              break;
           case "vtbgbrspDelete":
              try (VtbGbRsp vtbgbrspDelete = new VtbGbRsp()) {
                 vtbgbrspDelete.deletarVtbGbRsp(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbgbrspDelete: ", e);
              }
              break;
           // VtbPtos pair.
           case "vtbptos":
              try (VtbPtos vtbptos = new VtbPtos()) {
                 vtbptos.salvarVtbPtos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbptos: ", e);
              }
              break;
           case "vtbptosDelete":
              try (VtbPtos vtbptosDelete = new VtbPtos()) {
                 vtbptosDelete.deletarVtbPtos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbptosDelete: ", e);
              }
              break;
           // EventHor pair. The locals are named eventhot and eventhotDelete; only the method
           // calls on them matter.
           case "eventhor":
              try (EventHor eventhot = new EventHor()) {
                 eventhot.salvarEventHor(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventhot: ", e);
              }
              break;
           case "eventhorDelete":
              try (EventHor eventhotDelete = new EventHor()) {
                 eventhotDelete.deletarEventHor(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar eventhot: ", e);
              }
              break;
           // First of the VtbEnq group (Df, Qs, It, Rs, and later Tb). Each has its own save and
           // delete pair.
           case "vtbenqdf":
              try (VtbEnqDf vtbenqdf = new VtbEnqDf()) {
                 vtbenqdf.salvarVtbEnqDf(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbenqdf: ", e);
              }
              break;
           case "vtbenqdfDelete":
              try (VtbEnqDf vtbenqdfDelete = new VtbEnqDf()) {
                 vtbenqdfDelete.deletarVtbEnqDf(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbenqdfDelete: ", e);
              }
              break;
           // VtbEnqQs pair.
           case "vtbenqqs":
              try (VtbEnqQs vtbenqqs = new VtbEnqQs()) {
                 vtbenqqs.salvarVtbEnqQs(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbenqqs: ", e);
              }
              break;
           case "vtbenqqsDelete":
              try (VtbEnqQs vtbenqqsDelete = new VtbEnqQs()) {
                 vtbenqqsDelete.deletarVtbEnqQs(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbenqqsDelete: ", e);
              }
              break;
           // VtbEnqIt pair.
           case "vtbenqit":
              try (VtbEnqIt vtbenqit = new VtbEnqIt()) {
                 vtbenqit.salvarVtbEnqIt(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbenqit: ", e);
              }
              break;
           case "vtbenqitDelete":
              try (VtbEnqIt vtbenqitDelete = new VtbEnqIt()) {
                 vtbenqitDelete.deletarVtbEnqIt(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbenqitDelete: ", e);
              }
              break;
           // VtbEnqRs pair.
           case "vtbenqrs":
              try (VtbEnqRs vtbenqrs = new VtbEnqRs()) {
                 vtbenqrs.salvarVtbEnqRs(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbenqrs: ", e);
              }
              break;
           case "vtbenqrsDelete":
              try (VtbEnqRs vtbenqrsDelete = new VtbEnqRs()) {
                 vtbenqrsDelete.deletarVtbEnqRs(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbenqrs: ", e);
              }
              break;
           // Saidas pair with salvarSaidas and deletarSaidas.
           case "saidas":
              try (Saidas saidas = new Saidas()) {
                 saidas.salvarSaidas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar saidas: ", e);
              }
              break;
           case "saidasDelete":
              try (Saidas saidasDelete = new Saidas()) {
                 saidasDelete.deletarSaidas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar saidas: ", e);
              }
              break;
           // The Turmas delete method is the singular deletarTurma, while the save is the plural
           // salvarTurmas.
           case "turmas":
              try (Turmas turmas = new Turmas()) {
                 turmas.salvarTurmas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar turmas: ", e);
              }
              break;
           case "turmasDelete":
              try (Turmas turmasDelete = new Turmas()) {
                 turmasDelete.deletarTurma(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir turmasDelete: ", e);
              }
              break;
           // Tabelas pair. It is unrelated to "criarTabelas", which uses CriarTabelas, and to
           // "limpar" and "excluir", which use LimparTabelas.
           case "tabelas":
              try (Tabelas tabelas = new Tabelas()) {
                 tabelas.salvarTabelas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar tabelas: ", e);
              }
              break;
           case "tabelasDelete":
              try (Tabelas tabelasDelete = new Tabelas()) {
                 tabelasDelete.deletarTabelas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir tabelasDelete: ", e);
              }
              break;
           // VtbEnqTb pair.
           case "vtbenqtb":
              try (VtbEnqTb vtbenqtb = new VtbEnqTb()) {
                 vtbenqtb.salvarVtbEnqTb(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbenqtb: ", e);
              }
              break;
           case "vtbenqtbDelete":
              try (VtbEnqTb vtbenqtbDelete = new VtbEnqTb()) {
                 vtbenqtbDelete.deletarVtbEnqTb(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbenqtbDelete: ", e);
              }
              break;
           // VtbQtdFs pair.
           case "vtbqtdfs":
              try (VtbQtdFs vtbqtdfs = new VtbQtdFs()) {
                 vtbqtdfs.salvarVtbQtdFs(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbqtdfs: ", e);
              }
              break;
           case "vtbqtdfsDelete":
              try (VtbQtdFs vtbqtdfsDelete = new VtbQtdFs()) {
                 vtbqtdfsDelete.deletarVtbQtdFs(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbqtdfsDelete: ", e);
              }
              break;
           // HstAluno pair.
           case "hstaluno":
              try (HstAluno hstaluno = new HstAluno()) {
                 hstaluno.salvarHstAluno(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar hstaluno: ", e);
              }
              break;
           case "hstalunoDelete":
              try (HstAluno hstalunoDelete = new HstAluno()) {
                 hstalunoDelete.deletarHstAluno(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir hstalunoDelete: ", e);
              }
              break;
           // AbcdeGb2 pair, a separate class from AbcdeGab.
           case "abcdegb2":
              try (AbcdeGb2 abcdegb2 = new AbcdeGb2()) {
                 abcdegb2.salvarAbcdeGb2(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar abcdegb2: ", e);
              }
              break;
           case "abcdegb2Delete":
              try (AbcdeGb2 abcdegb2Delete = new AbcdeGb2()) {
                 abcdegb2Delete.deletarAbcdeGb2(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir abcdegb2Delete: ", e);
              }
              break;
           // Save-only: MonitMen has no delete command here. MonitItm below is likewise save-only.
           case "monitmen":
              try (MonitMen monitmen = new MonitMen()) {
                 monitmen.salvarMonitMen(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar monitmen: ", e);
              }
              break;
           // Save-only command on MonitItm.
           case "monititm":
              try (MonitItm monititm = new MonitItm()) {
                 monititm.salvarMonitItm(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar monititm: ", e);
              }
              break;
           // InscrNet pair.
           case "inscrnet":
              try (InscrNet inscrnet = new InscrNet()) {
                 inscrnet.salvarInscrNet(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar inscrnet: ", e);
              }
              break;
           case "inscrnetDelete":
              try (InscrNet inscrnetDelete = new InscrNet()) {
                 inscrnetDelete.deletarInscrNet(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir inscrnetDelete: ", e);
              }
              break;
           // BoletosI: the save method is salvarBoletosi with a lower-case i, and the delete is
           // deletarBoletosI with an upper-case I.
           case "boletosi":
              try (BoletosI boletosi = new BoletosI()) {
                 boletosi.salvarBoletosi(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar boletosi: ", e);
              }
              break;
           case "boletosiDelete":
              try (BoletosI boletosiDelete = new BoletosI()) {
                 boletosiDelete.deletarBoletosI(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir boletosiDelete: ", e);
              }
              break;
           // ProfEtps pair.
           case "profetps":
              try (ProfEtps profetps = new ProfEtps()) {
                 profetps.salvarProfEtps(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar profetps: ", e);
              }
              break;
           case "profetpsDelete":
              try (ProfEtps profetpsDelete = new ProfEtps()) {
                 profetpsDelete.deletarProfEtps(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir profetpsDelete: ", e);
              }
              break;
           // Secao pair; "categsec" for CategSec follows.
           case "secao":
              try (Secao secao = new Secao()) {
                 secao.salvarSecao(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar secao: ", e);
              }
              break;
           case "secaoDelete":
              try (Secao secaoDelete = new Secao()) {
                 secaoDelete.deletarSecao(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir secaoDelete: ", e);
              }
              break;
           // CategSec pair.
           case "categsec":
              try (CategSec categsec = new CategSec()) {
                 categsec.salvarCategSec(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar categsec: ", e);
              }
              break;
           case "categsecDelete":
              try (CategSec categsecDelete = new CategSec()) {
                 categsecDelete.deletarCategSec(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir categsecDelete: ", e);
              }
              break;
           // Start of the Livros, Bibliot, Tombo, Reservas, Emprests and ItemEmpr group. Each has
           // its own save and delete pair on its own class.
           case "livros":
              try (Livros livros = new Livros()) {
                 livros.salvarLivros(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar livros: ", e);
              }
              break;
           case "livrosDelete":
              try (Livros livrosDelete = new Livros()) {
                 livrosDelete.deletarLivros(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir livrosDelete: ", e);
              }
              break;
           // Bibliot pair.
           case "bibliot":
              try (Bibliot bibliot = new Bibliot()) {
                 bibliot.salvarBibliot(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar bibliot: ", e);
              }
              break;
           case "bibliotDelete":
              try (Bibliot bibliotDelete = new Bibliot()) {
                 bibliotDelete.deletarBibliot(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir bibliotDelete: ", e);
              }
              break;
           // Tombo pair.
           case "tombo":
              try (Tombo tombo = new Tombo()) {
                 tombo.salvarTombo(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar tombo: ", e);
              }
              break;
           case "tomboDelete":
              try (Tombo tomboDelete = new Tombo()) {
                 tomboDelete.deletarTombo(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir tomboDelete: ", e);
              }
              break;
           // Reservas pair.
           case "reservas":
              try (Reservas reservas = new Reservas()) {
                 reservas.salvarReservas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar reservas: ", e);
              }
              break;
           case "reservasDelete":
              try (Reservas reservasDelete = new Reservas()) {
                 reservasDelete.deletarReservas(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir reservasDelete: ", e);
              }
              break;
           // Emprests pair.
           case "emprests":
              try (Emprests emprests = new Emprests()) {
                 emprests.salvarEmprests(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar emprests: ", e);
              }
              break;
           case "emprestsDelete":
              try (Emprests emprestsDelete = new Emprests()) {
                 emprestsDelete.deletarEmprests(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir emprestsDelete: ", e);
              }
              break;
           // ItemEmpr pair.
           case "itemempr":
              try (ItemEmpr itemempr = new ItemEmpr()) {
                 itemempr.salvarItemEmpr(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar itemempr: ", e);
              }
              break;
           case "itememprDelete":
              try (ItemEmpr itememprDelete = new ItemEmpr()) {
                 itememprDelete.deletarItemEmpr(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir itememprDelete: ", e);
              }
              break;
           // Siafi pair.
           case "siafi":
              try (Siafi siafi = new Siafi()) {
                 siafi.salvarSiafi(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar siafi: ", e);
              }
              break;
           case "siafiDelete":
              try (Siafi siafiDelete = new Siafi()) {
                 siafiDelete.deletarSiafi(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar siafiDelete: ", e);
              }
              break;

           // VtbPesos pair.
           case "vtbpesos":
              try (VtbPesos vtbpesos = new VtbPesos()) {
                 vtbpesos.salvarVtbPesos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbpesos: ", e);
              }
              break;
           case "vtbpesosDelete":
              try (VtbPesos vtbpesosDelete = new VtbPesos()) {
                 vtbpesosDelete.deletarVtbPesos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbpesosDelete: ", e);
              }
              break;
           // BabyCare pair.
           case "babycare":
              try (BabyCare babycare = new BabyCare()) {
                 babycare.salvarBabyCare(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar babycare: ", e);
              }
              break;
           case "babycareDelete":
              try (BabyCare babycareDelete = new BabyCare()) {
                 babycareDelete.deletarBabyCare(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir babycareDelete: ", e);
              }
              break;
           // AulaProf pair. "exportarAulaProf" further down exports through the separate Exportar
           // class.
           case "aulaprof":
              try (AulaProf aulaprof = new AulaProf()) {
                 aulaprof.salvarAulaProf(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar aulaprof: ", e);
              }
              break;
           case "aulaprofDelete":
              try (AulaProf aulaprofDelete = new AulaProf()) {
                 aulaprofDelete.deletarAulaProf(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir aulaprofDelete: ", e);
              }
              break;
           // DiarioW pair. It is unrelated to "diarioClasse", which uses the lower-case class
           // diarioClasse.
           case "diariow":
              try (DiarioW diariow = new DiarioW()) {
                 diariow.salvarDiarioW(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar diariow: ", e);
              }
              break;
           case "diariowDelete":
              try (DiarioW diariowDelete = new DiarioW()) {
                 diariowDelete.deletarDiarioW(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar diariowDelete: ", e);
              }
              break;
           // VtbQDisc save. Its delete label below uses the suffix Deletar, not Delete.
           case "vtbqdisc":
              try (VtbQDisc vtbqdisc = new VtbQDisc()) {
                 vtbqdisc.salvarVtbQDisc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbqdisc: ", e);
              }
              break;
           // The label ends in "Deletar", so a caller sending "vtbqdiscDelete" reaches default.
           // The same suffix is used by "alunos2Deletar".
           case "vtbqdiscDeletar":
              try (VtbQDisc vtbqdiscDeletar = new VtbQDisc()) {
                 vtbqdiscDeletar.deletarVtbQDisc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbqdiscDeletar: ", e);
              }
              break;
           // Alunos2 save, through the shared method name salvarAluno.
           case "alunos2":
              try (Alunos2 alunos2 = new Alunos2()) {
                 alunos2.salvarAluno(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar alunos2: ", e);
              }
              break;
           // Delete for Alunos2 calls deletarAluno, singular, under the label ending "Deletar".
           case "alunos2Deletar":
              try (Alunos2 alunos2Deletar = new Alunos2()) {
                 alunos2Deletar.deletarAluno(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir alunos2Deletar: ", e);
              }
              break;
           // Save-only: Tokens has salvarToken, singular, and no delete command.
           case "tokens":
              try (Tokens tokens = new Tokens()) {
                 tokens.salvarToken(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar tokens: ", e);
              }
              break;
           // HorarDia pair.
           case "horardia":
              try (HorarDia horardia = new HorarDia()) {
                 horardia.salvarHorarDia(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar horardia: ", e);
              }
              break;
           case "horardiaDelete":
              try (HorarDia horardiaDelete = new HorarDia()) {
                 horardiaDelete.deletarHorarDia(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir horardiaDelete: ", e);
              }
              break;
           // ImpRenda pair.
           case "imprenda":
              try (ImpRenda imprenda = new ImpRenda()) {
                 imprenda.salvarImpRenda(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar imprenda: ", e);
              }
              break;
           case "imprendaDelete":
              try (ImpRenda imprendaDelete = new ImpRenda()) {
                 imprendaDelete.deletarImpRenda(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir imprendaDelete: ", e);
              }
              break;
           // CoordApp pair.
           case "coordapp":
              try (CoordApp coordapp = new CoordApp()) {
                 coordapp.salvarCoordApp(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar coordapp: ", e);
              }
              break;
           case "coordappDelete":
              try (CoordApp coordappDelete = new CoordApp()) {
                 coordappDelete.deletarCoordApp(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir coordappDelete: ", e);
              }
              break;
           // Medias pair.
           case "medias":
              try (Medias medias = new Medias()) {
                 medias.salvarMedias(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar medias: ", e);
              }
              break;
           case "mediasDelete":
              try (Medias mediasDelete = new Medias()) {
                 mediasDelete.deletarMedias(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir mediasDelete: ", e);
              }
              break;
           // VtbNotaV pair, distinct from VtbNotas.
           case "vtbnotav":
              try (VtbNotaV vtbnotav = new VtbNotaV()) {
                 vtbnotav.salvarVtbNotaV(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtbnotav: ", e);
              }
              break;
           case "vtbnotavDelete":
              try (VtbNotaV vtbnotavDelete = new VtbNotaV()) {
                 vtbnotavDelete.deletarVtbNotaV(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtbnotavDelete: ", e);
              }
              break;
           // Vtb_Disc pair. The underscore is part of both the label and the class name.
           case "vtb_disc":
              try (Vtb_Disc vtb_disc = new Vtb_Disc()) {
                 vtb_disc.salvarVtb_Disc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar vtb_disc: ", e);
              }
              break;
           case "vtb_discDelete":
              try (Vtb_Disc vtb_discDelete = new Vtb_Disc()) {
                 vtb_discDelete.deletarVtb_Disc(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir vtb_discDelete: ", e);
              }
              break;
           // PreMatr pair, the last try-with-resources block before the run of plain-new handlers
           // starting at colonia.
           case "prematr":
              try (PreMatr prematr = new PreMatr()) {
                 prematr.salvarPreMatr(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar prematr: ", e);
              }
              break;
           case "prematrDelete":
              try (PreMatr prematrDeletar = new PreMatr()) {
                 prematrDeletar.deletarPreMatr(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir prematrDelete: ", e);
              }
              break;
           // From here many handlers are made with plain new and no local catch. A checked
           // IOException or SQLException they throw goes to the outer catch and handleException,
           // while unchecked ones leave run. No close() is called on these objects.
           case "colonia":
              // A plain local declared in the shared switch scope, so its name must not repeat in
              // any other case. This is why the delete uses coloniaDelete.
              Colonia colonia = new Colonia();
              colonia.salvarColonia(sCaminho);
              colonia = null;
              break;
           case "coloniaDelete":
              Colonia coloniaDelete = new Colonia();
              coloniaDelete.deletarColonia(sCaminho);
              coloniaDelete = null;
              break;
           // Colvagas backs three commands: salvarColVagas, ColVagasUpdate, which starts with a
           // capital letter, and deletarColVagas.
           case "colvagas":
              Colvagas colVagas = new Colvagas();
              colVagas.salvarColVagas(sCaminho);
              colVagas = null;
              break;
           // Third Colvagas operation, given the same sCaminho as the save.
           case "colvagasUpdate":
              Colvagas colVagasUpdate = new Colvagas();
              colVagasUpdate.ColVagasUpdate(sCaminho);
              colVagasUpdate = null;
              break;
           case "colvagasDelete":
              Colvagas colvagasDelete = new Colvagas();
              colvagasDelete.deletarColVagas(sCaminho);
              colvagasDelete = null;
              break;
           // Colaluno backs three commands: colaluno, colalunoDelete, and colalunoExportar, which
           // sits much later in the switch and calls ExportarAluno.
           case "colaluno":
              Colaluno colaluno = new Colaluno();
              colaluno.salvarColAluno(sCaminho);
              colaluno = null;
              break;
           case "colalunoDelete":
              Colaluno colAlunoDelete = new Colaluno();
              colAlunoDelete.deletarColAluno(sCaminho);
              colAlunoDelete = null;
              break;
           // EntrDias goes back to try-with-resources, so its failures are caught and logged here
           // instead of reaching the outer catch.
           case "entrdias":
              try (EntrDias entrdias = new EntrDias()) {
                 entrdias.salvarEntrDias(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar entrdias: ", e);
              }
              break;
           case "entrdiasDelete":
              try (EntrDias entrdiasDelete = new EntrDias()) {
                 entrdiasDelete.deletarEntrDias(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de deletar entrdiasDelete: ", e);
              }
              break;
           // EmailBol is used with plain new. It is separate from "emailsg" and "enviarEmail",
           // which use EmailSg and EnviarEmail.
           case "emailbol":
              EmailBol emailbol = new EmailBol();
              emailbol.salvarEmailBol(sCaminho);
              emailbol = null;
              break;
           case "emailbolDelete":
              EmailBol emailbolDelete = new EmailBol();
              emailbolDelete.deletarEmailBol(sCaminho);
              emailbolDelete = null;
              break;
           // RegPag backs three commands: save, delete, and deletarTodosQRcodesQuitados.
           case "regpag":
              try (RegPag regpag = new RegPag()) {
                 regpag.salvarRegPag(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar regpag: ", e);
              }
              break;
           case "regpagDelete":
              try (RegPag regpagDelete = new RegPag()) {
                 regpagDelete.deletarRegPag(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir regpagDelete: ", e);
              }
              break;
           // deletarTodosQRcodesQuitados takes no argument, so sCaminho is ignored and the file
           // named by it is left as it is. The variable name regpag repeats the save case's, which
           // is allowed because each is scoped to its own try header.
           case "deletarTodosQRcodesQuitados":
              try (RegPag regpag = new RegPag()) {
                 regpag.deletarTodosQRcodesQuitados();
              } catch (Exception e) {
                 logger.error("Erro durante a operação deletarTodosQRcodesQuitados: ", e);
              }
              break;
           // The ConfPix, ConfigCa, Itinerar, ItiAluno and ItiDiscs pairs all use plain new with
           // sCaminho and no local catch.
           case "confpix":
              ConfPix confpix = new ConfPix();
              confpix.salvarConfPix(sCaminho);
              confpix = null;
              break;
           case "confpixDelete":
              ConfPix confpixDelete = new ConfPix();
              confpixDelete.deletarConfPix(sCaminho);
              confpixDelete = null;
              break;
           // ConfigCa pair.
           case "configca":
              ConfigCa configca = new ConfigCa();
              configca.salvarConfigCa(sCaminho);
              configca = null;
              break;
           case "configcaDelete":
              ConfigCa configcaDelete = new ConfigCa();
              configcaDelete.deletarConfigCa(sCaminho);
              configcaDelete = null;
              break;
           // Itinerar pair.
           case "itinerar":
              Itinerar itinerar = new Itinerar();
              itinerar.salvarItinerar(sCaminho);
              itinerar = null;
              break;
           case "itinerarDelete":
              Itinerar itinerarDelete = new Itinerar();
              itinerarDelete.deletarItinerar(sCaminho);
              itinerarDelete = null;
              break;
           // ItiAluno pair.
           case "itialuno":
              ItiAluno itialuno = new ItiAluno();
              itialuno.salvarItiAluno(sCaminho);
              itialuno = null;
              break;
           case "itialunoDelete":
              ItiAluno itialunoDelete = new ItiAluno();
              itialunoDelete.deletarItiAluno(sCaminho);
              itialunoDelete = null;
              break;
           // ItiDiscs pair.
           case "itidiscs":
              ItiDiscs itidiscs = new ItiDiscs();
              itidiscs.salvarItiDiscs(sCaminho);
              itidiscs = null;
              break;
           case "itidiscsDelete":
              ItiDiscs itidiscsDelete = new ItiDiscs();
              itidiscsDelete.deletarItiDiscs(sCaminho);
              itidiscsDelete = null;
              break;
           // RegPagEv is opened in try-with-resources, unlike its plain-new neighbours, so its
           // exceptions are logged here.
           case "regpagev":
              try (RegPagEv regpagev = new RegPagEv()) {
                 regpagev.salvarRegPagEv(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar regpagev: ", e);
              }
              break;
           case "regpagevDelete":
              try (RegPagEv regpagevDelete = new RegPagEv()) {
                 regpagevDelete.deletarRegPagEv(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir regpagevDelete: ", e);
              }
              break;
           // Salas pair with plain new, unguarded locally.
           case "salas":
              Salas salas = new Salas();
              salas.salvarSalas(sCaminho);
              salas = null;
              break;
           case "salasDelete":
              Salas salasDelete = new Salas();
              salasDelete.deletarSalas(sCaminho);
              salasDelete = null;
              break;
           // CredAlun pair.
           case "credalun":
              CredAlun credalun = new CredAlun();
              credalun.salvarCredAlun(sCaminho);
              credalun = null;
              break;
           case "credalunDelete":
              CredAlun credalunDelete = new CredAlun();
              credalunDelete.deletarCredAlun(sCaminho);
              credalunDelete = null;
              break;
           // The label "credmovs" uses the class CredMsovs, whose letters differ from the label,
           // with methods salvarCredMovs and deletarCredMovs.
           case "credmovs":
              CredMsovs credmovs = new CredMsovs();
              credmovs.salvarCredMovs(sCaminho);
              credmovs = null;
              break;
           case "credmovsDelete":
              CredMsovs credmovsDelete = new CredMsovs();
              credmovsDelete.deletarCredMovs(sCaminho);
              credmovsDelete = null;
              break;
           // Start of the Bol group: BolCabec, BolTitul, BolAluno, BolDiscs, BolNotas and BolCalc.
           // Each has a save and delete pair with plain new.
           case "bolcabec":
              BolCabec bolcabec = new BolCabec();
              bolcabec.salvarBolCabec(sCaminho);
              bolcabec = null;
              break;
           case "bolcabecDelete":
              BolCabec bolcabecDelete = new BolCabec();
              bolcabecDelete.deletarBolCabec(sCaminho);
              bolcabecDelete = null;
              break;
           // BolTitul pair.
           case "boltitul":
              BolTitul boltitul = new BolTitul();
              boltitul.salvarBolTitul(sCaminho);
              boltitul = null;
              break;
           case "boltitulDelete":
              BolTitul boltitulDelete = new BolTitul();
              boltitulDelete.deletarBolTitul(sCaminho);
              boltitulDelete = null;
              break;
           // BolAluno pair.
           case "bolaluno":
              BolAluno bolaluno = new BolAluno();
              bolaluno.salvarBolAluno(sCaminho);
              bolaluno = null;
              break;
           case "bolalunoDelete":
              BolAluno bolalunoDelete = new BolAluno();
              bolalunoDelete.deletarBolAluno(sCaminho);
              bolalunoDelete = null;
              break;
           // BolDiscs pair.
           case "boldiscs":
              BolDiscs boldiscs = new BolDiscs();
              boldiscs.salvarBolDiscs(sCaminho);
              boldiscs = null;
              break;
           case "boldiscsDelete":
              BolDiscs boldiscsDelete = new BolDiscs();
              boldiscsDelete.deletarBolDiscs(sCaminho);
              boldiscsDelete = null;
              break;
           // BolNotas pair.
           case "bolnotas":
              BolNotas bolnotas = new BolNotas();
              bolnotas.salvarBolNotas(sCaminho);
              bolnotas = null;
              break;
           case "bolnotasDelete":
              BolNotas bolnotasDelete = new BolNotas();
              bolnotasDelete.deletarBolNotas(sCaminho);
              bolnotasDelete = null;
              break;
           // BolCalc pair.
           case "bolcalc":
              BolCalc bolcalc = new BolCalc();
              bolcalc.salvarBolCalc(sCaminho);
              bolcalc = null;
              break;
           case "bolcalcDelete":
              BolCalc bolcalcDelete = new BolCalc();
              bolcalcDelete.deletarBolCalc(sCaminho);
              bolcalcDelete = null;
              break;
           // Kedu pair. "keduret" (KeduRet) and "exportarKeduDados" use other classes.
           case "kedu":
              Kedu kedu = new Kedu();
              kedu.salvarKedu(sCaminho);
              kedu = null;
              break;
           case "keduDelete":
              Kedu keduDelete = new Kedu();
              keduDelete.deletarKedu(sCaminho);
              keduDelete = null;
              break;
           // GrafMats pair.
           case "grafmats":
              GrafMats grafmats = new GrafMats();
              grafmats.salvarGrafMats(sCaminho);
              grafmats = null;
              break;
           case "grafmatsDelete":
              GrafMats grafmatsDelete = new GrafMats();
              grafmatsDelete.deletarGrafMats(sCaminho);
              grafmatsDelete = null;
              break;
           // GrafSer pair.
           case "grafser":
              GrafSer grafser = new GrafSer();
              grafser.salvarGrafSer(sCaminho);
              grafser = null;
              break;
           case "grafserDelete":
              GrafSer grafserDelete = new GrafSer();
              grafserDelete.deletarGrafSer(sCaminho);
              grafserDelete = null;
              break;
           // AlimDias pair. AlimPrec and AlimOque follow with their own classes.
           case "alimdias":
              AlimDias alimdias = new AlimDias();
              alimdias.salvarAlimDias(sCaminho);
              alimdias = null;
              break;
           case "alimdiasDelete":
              AlimDias alimdiasDelete = new AlimDias();
              alimdiasDelete.deletarAlimDias(sCaminho);
              alimdiasDelete = null;
              break;
           // AlimPrec pair.
           case "alimprec":
              AlimPrec alimprec = new AlimPrec();
              alimprec.salvarAlimPrec(sCaminho);
              alimprec = null;
              break;
           case "alimprecDelete":
              AlimPrec alimprecDelete = new AlimPrec();
              alimprecDelete.deletarAlimPrec(sCaminho);
              alimprecDelete = null;
              break;
           // TermoCon pair.
           case "termocon":
              TermoCon termocon = new TermoCon();
              termocon.salvarTermoCon(sCaminho);
              termocon = null;
              break;
           case "termoconDelete":
              TermoCon termoconDelete = new TermoCon();
              termoconDelete.deletarTermoCon(sCaminho);
              termoconDelete = null;
              break;
           // AlimOque pair.
           case "alimoque":
              AlimOque alimoque = new AlimOque();
              alimoque.salvarAlimOque(sCaminho);
              alimoque = null;
              break;
           case "alimoqueDelete":
              AlimOque alimoqueDelete = new AlimOque();
              alimoqueDelete.deletarAlimOque(sCaminho);
              alimoqueDelete = null;
              break;
           // Assunto pair.
           case "assunto":
              Assunto assunto = new Assunto();
              assunto.salvarAssunto(sCaminho);
              assunto = null;
              break;
           case "assuntoDelete":
              Assunto assuntoDelete = new Assunto();
              assuntoDelete.deletarAssunto(sCaminho);
              assuntoDelete = null;
              break;
           // CidAluno with plain new. It differs from "cid10" just below, whose Cid10 handler is
           // opened in try-with-resources.
           case "cidaluno":
              CidAluno cidaluno = new CidAluno();
              cidaluno.salvarCidAluno(sCaminho);
              cidaluno = null;
              break;
           case "cidalunoDelete":
              CidAluno cidalunoDelete = new CidAluno();
              cidalunoDelete.deletarCidAluno(sCaminho);
              cidalunoDelete = null;
              break;
           // Cid10 is guarded locally, so its exceptions are logged with the cid10 label.
           case "cid10":
              try (Cid10 cid10 = new Cid10()) {
                 cid10.salvarCid10(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar cid10: ", e);
              }
              break;
           case "cid10Delete":
              try (Cid10 cid10Delete = new Cid10()) {
                 cid10Delete.deletarCid10(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir cid10Delete: ", e);
              }
              break;
           // Pergunta pair; Resposta follows.
           case "pergunta":
              Pergunta pergunta = new Pergunta();
              pergunta.salvarPergunta(sCaminho);
              pergunta = null;
              break;
           case "perguntaDelete":
              Pergunta perguntaDelete = new Pergunta();
              perguntaDelete.deletarPergunta(sCaminho);
              perguntaDelete = null;
              break;
           // Resposta pair.
           case "resposta":
              Resposta resposta = new Resposta();
              resposta.salvarResposta(sCaminho);
              resposta = null;
              break;
           case "respostaDelete":
              Resposta respostaDelete = new Resposta();
              respostaDelete.deletarResposta(sCaminho);
              respostaDelete = null;
              break;
           // The label and class AlveVio share the package's name, but this is an ordinary save
           // and delete pair.
           case "alvevio":
              AlveVio alvevio = new AlveVio();
              alvevio.salvarAlveVio(sCaminho);
              alvevio = null;
              break;
           case "alvevioDelete":
              AlveVio alvevioDelete = new AlveVio();
              alvevioDelete.deletarAlveVio(sCaminho);
              alvevioDelete = null;
              break;
           // ConfApps pair.
           case "confapps":
              ConfApps confapps = new ConfApps();
              confapps.salvarConfApps(sCaminho);
              confapps = null;
              break;
           case "confappsDelete":
              ConfApps confappsDelete = new ConfApps();
              confappsDelete.deletarConfApps(sCaminho);
              confappsDelete = null;
              break;
           // Notifica pair. It is separate from "enviarNotes", which sends through
           // FirebaseNotificationSender.
           case "notifica":
              Notifica notifica = new Notifica();
              notifica.salvarNotifica(sCaminho);
              notifica = null;
              break;
           case "notificaDelete":
              Notifica notificaDelete = new Notifica();
              notificaDelete.deletarNotifica(sCaminho);
              notificaDelete = null;
              break;
           // AnexoNot pair.
           case "anexonot":
              AnexoNot anexonot = new AnexoNot();
              anexonot.salvarAnexoNot(sCaminho);
              anexonot = null;
              break;
           case "anexonotDelete":
              AnexoNot anexonotDelete = new AnexoNot();
              anexonotDelete.deletarAnexoNot(sCaminho);
              anexonotDelete = null;
              break;
           // AnexoRec pair.
           case "anexorec":
              AnexoRec anexorec = new AnexoRec();
              anexorec.salvarAnexoRec(sCaminho);
              anexorec = null;
              break;
           case "anexorecDelete":
              AnexoRec anexorecDelete = new AnexoRec();
              anexorecDelete.deletarAnexoRec(sCaminho);
              anexorecDelete = null;
              break;
           // RespRec pair.
           case "resprec":
              RespRec resprec = new RespRec();
              resprec.salvarRespRec(sCaminho);
              resprec = null;
              break;
           case "resprecDelete":
              RespRec resprecDelete = new RespRec();
              resprecDelete.deletarRespRec(sCaminho);
              resprecDelete = null;
              break;
           // RecadoID pair.
           case "recadoid":
              RecadoID recadoid = new RecadoID();
              recadoid.salvarRecadoID(sCaminho);
              recadoid = null;
              break;
           case "recadoidDelete":
              RecadoID recadoidDelete = new RecadoID();
              recadoidDelete.deletarRecadoID(sCaminho);
              recadoidDelete = null;
              break;
           // EscolasP pair. It is a different class from Escolas, used by "escolas".
           case "escolasp":
              EscolasP escolasp = new EscolasP();
              escolasp.salvarEscolasP(sCaminho);
              escolasp = null;
              break;
           case "escolaspDelete":
              EscolasP escolaspDelete = new EscolasP();
              escolaspDelete.deletarEscolasP(sCaminho);
              escolaspDelete = null;
              break;
           // AlunosP pair.
           case "alunosp":
              AlunosP alunosp = new AlunosP();
              alunosp.salvarAlunosP(sCaminho);
              alunosp = null;
              break;
           case "alunospDelete":
              AlunosP alunospDelete = new AlunosP();
              alunospDelete.deletarAlunosP(sCaminho);
              alunospDelete = null;
              break;
           // FinancP pair.
           case "financp":
              FinancP financp = new FinancP();
              financp.salvarFinancP(sCaminho);
              financp = null;
              break;
           case "financpDelete":
              FinancP financpDelete = new FinancP();
              financpDelete.deletarFinancP(sCaminho);
              financpDelete = null;
              break;
           // PreFinan pair.
           case "prefinan":
              PreFinan prefinan = new PreFinan();
              prefinan.salvarPreFinan(sCaminho);
              prefinan = null;
              break;
           case "prefinanDelete":
              PreFinan prefinanDelete = new PreFinan();
              prefinanDelete.deletarPreFinan(sCaminho);
              prefinanDelete = null;
              break;
           // HoraEags pair.
           case "horaeags":
              HoraEags horaeags = new HoraEags();
              horaeags.salvarHoraEags(sCaminho);
              horaeags = null;
              break;
           case "horaeagsDelete":
              HoraEags horaeagsDelete = new HoraEags();
              horaeagsDelete.deletarHoraEags(sCaminho);
              horaeagsDelete = null;
              break;
           // KeduRet pair.
           case "keduret":
              KeduRet keduret = new KeduRet();
              keduret.salvarKeduRet(sCaminho);
              keduret = null;
              break;
           case "keduretDelete":
              KeduRet keduretDelete = new KeduRet();
              keduretDelete.deletarKeduRet(sCaminho);
              keduretDelete = null;
              break;
           // Save-only: OnlineRu has no delete command.
           case "onlineru":
              OnlineRu onlineru = new OnlineRu();
              onlineru.salvarOnlineRu(sCaminho);
              onlineru = null;
              break;
           // DataProv pair.
           case "dataprov":
              DataProv dataprov = new DataProv();
              dataprov.salvarDataProv(sCaminho);
              dataprov = null;
              break;
           case "dataprovDelete":
              DataProv dataprovDelete = new DataProv();
              dataprovDelete.deletarDataProv(sCaminho);
              dataprovDelete = null;
              break;
           // Atestado is opened in try-with-resources, so its failures stay inside this case.
           case "atestado":
              try (Atestado atestado = new Atestado()) {
                 atestado.salvarAtestado(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar atestado: ", e);
              }
              break;
           case "atestadoDelete":
              try (Atestado atestadoDelete = new Atestado()) {
                 atestadoDelete.deletarAtestado(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de deletar atestadoDelete: ", e);
              }
              break;
           // ChamadaD pair; PrecoCh2, ConfCh2 and UsrCham2 follow with plain new.
           case "chamadad":
              ChamadaD chamadad = new ChamadaD();
              chamadad.salvarChamadaD(sCaminho);
              chamadad = null;
              break;
           case "chamadadDelete":
              ChamadaD chamadadDelete = new ChamadaD();
              chamadadDelete.deletarChamadaD(sCaminho);
              chamadadDelete = null;
              break;
           // PrecoCh2 pair.
           case "precoch2":
              PrecoCh2 precoch2 = new PrecoCh2();
              precoch2.salvarPrecoCh2(sCaminho);
              precoch2 = null;
              break;
           case "precoch2Delete":
              PrecoCh2 precoch2Delete = new PrecoCh2();
              precoch2Delete.deletarPrecoCh2(sCaminho);
              precoch2Delete = null;
              break;
           // ConfCh2 pair.
           case "confch2":
              ConfCh2 confch2 = new ConfCh2();
              confch2.salvarConfCh2(sCaminho);
              confch2 = null;
              break;
           case "confch2Delete":
              ConfCh2 confch2Delete = new ConfCh2();
              confch2Delete.deletarConfCh2(sCaminho);
              confch2Delete = null;
              break;
           // UsrCham2 pair.
           case "usrcham2":
              UsrCham2 usrcham2 = new UsrCham2();
              usrcham2.salvarUsrCham2(sCaminho);
              usrcham2 = null;
              break;
           case "usrcham2Delete":
              UsrCham2 usrcham2Delete = new UsrCham2();
              usrcham2Delete.deletarUsrCham2(sCaminho);
              usrcham2Delete = null;
              break;
           // The label "ocorrtext" maps to the class Ocorr_Texto_Padrao; the label and the class
           // name share little text.
           case "ocorrtext":
              Ocorr_Texto_Padrao ocorr_texto_padrao = new Ocorr_Texto_Padrao();
              ocorr_texto_padrao.salvarOcorr_Texto_Padrao(sCaminho);
              ocorr_texto_padrao = null;
              break;
           case "ocorrtextDelete":
              Ocorr_Texto_Padrao ocorr_texto_padraoDelete = new Ocorr_Texto_Padrao();
              ocorr_texto_padraoDelete.deletarOcorr_Texto_Padrao(sCaminho);
              ocorr_texto_padraoDelete = null;
              break;
           // The MatDeFin, MatDescr, MatDoAln and MatEscol pairs follow, all with plain new.
           case "matdefin":
              MatDeFin matdefin = new MatDeFin();
              matdefin.salvarMatDeFin(sCaminho);
              matdefin = null;
              break;
           case "matdefinDelete":
              MatDeFin matdefinDelete = new MatDeFin();
              matdefinDelete.deletarMatDeFin(sCaminho);
              matdefinDelete = null;
              break;
           // MatDescr pair.
           case "matdescr":
              MatDescr matdescr = new MatDescr();
              matdescr.salvarMatDescr(sCaminho);
              matdescr = null;
              break;
           case "matdescrDelete":
              MatDescr matdescrDelete = new MatDescr();
              matdescrDelete.deletarMatDescr(sCaminho);
              matdescrDelete = null;
              break;
           // MatDoAln pair.
           case "matdoaln":
              MatDoAln matdoaln = new MatDoAln();
              matdoaln.salvarMatDoAln(sCaminho);
              matdoaln = null;
              break;
           case "matdoalnDelete":
              MatDoAln matdoalnDelete = new MatDoAln();
              matdoalnDelete.deletarMatDoAln(sCaminho);
              matdoalnDelete = null;
              break;
           // MatEscol pair.
           case "matescol":
              MatEscol matescol = new MatEscol();
              matescol.salvarMatEscol(sCaminho);
              matescol = null;
              break;
           case "matescolDelete":
              MatEscol matescolDelete = new MatEscol();
              matescolDelete.deletarMatEscol(sCaminho);
              matescolDelete = null;
              break;
           // Third Colaluno operation, ExportarAluno with sCaminho. It is kept apart from the
           // other two Colaluno cases at colaluno.
           case "colalunoExportar":
              Colaluno colalunoExportar = new Colaluno();
              colalunoExportar.ExportarAluno(sCaminho);
              colalunoExportar = null;
              break;
           // Save-only: the label is singular, "comunicado", while the class is Comunicados.
           case "comunicado":
              Comunicados comunicados = new Comunicados();
              comunicados.salvarComunicados(sCaminho);
              comunicados = null;
              break;
           // Calls a static method on ConexaoProperties with sCaminho. No instance is created and
           // there is no local catch.
           case "executarFile":
              ConexaoProperties.executaFile(sCaminho);
              break;
           // Executa and, in the next case, ExecutaQuery are different classes that share the
           // method name executarComando. The label alone decides which one receives sCaminho.
           case "executa":
              Executa executa = new Executa();
              executa.executarComando(sCaminho);
              executa = null;
              break;
           case "executaQuery":
              ExecutaQuery executaQuery = new ExecutaQuery();
              executaQuery.executarComando(sCaminho);
              executaQuery = null;
              break;
           // Exportar backs five commands, exportarTela, exportarTexto, exportarKeduDados,
           // exportarAulaProf and exportarPortaria, each calling the same-named method on a fresh
           // instance with sCaminho.
           case "exportarTela":
              Exportar exportarTela = new Exportar();
              exportarTela.exportarTelaComando(sCaminho);
              break;
           case "exportarTexto":
              Exportar exportarTexto = new Exportar();
              exportarTexto.exportarTextoComando(sCaminho);
              exportarTexto = null;
              break;
           case "exportarKeduDados":
              Exportar exportarKeduDados = new Exportar();
              exportarKeduDados.exportarKeduDados(sCaminho);
              exportarKeduDados = null;
              break;
           case "exportarAulaProf":
              Exportar exportarAulaProf = new Exportar();
              exportarAulaProf.exportarAulaProf(sCaminho);
              exportarAulaProf = null;
              break;
           case "exportarPortaria":
              Exportar exportarPortaria = new Exportar();
              exportarPortaria.exportarPortaria(sCaminho);
              exportarPortaria = null;
              break;
           // The variable shares the name of its lower-case class and of the method it calls. In
           // diarioClasse.diarioClasse(sCaminho) the simple name resolves to the variable, so this
           // is an instance call. The name stays bound to the variable for the rest of the switch
           // scope.
           case "diarioClasse":
              diarioClasse diarioClasse = new diarioClasse();
              diarioClasse.diarioClasse(sCaminho);
              diarioClasse = null;
              break;
           // BoletimFicha with plain new and a method of the same name, given sCaminho.
           case "boletimFicha":
              BoletimFicha boletimFicha = new BoletimFicha();
              boletimFicha.boletimFicha(sCaminho);
              boletimFicha = null;
              break;
           // criaMasAcessQRcode takes no argument, so sCaminho is ignored. The QRcode resource is
           // closed before the catch logs any failure.
           case "MasAcessQRCode":
              try (MasAcessQRcode QRcode = new MasAcessQRcode()) {
                 QRcode.criaMasAcessQRcode();
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir MasAcessQRCode: ", e);
              }
              break;
           // The local is named exactly like its class, QRcodeMatricula, and is declared in the
           // shared switch scope. Later in the switch that simple name resolves to this variable
           // wherever a variable is allowed. criaQRcodeMatricula takes no argument.
           case "QRCodeMatricula":
              QRcodeMatricula QRcodeMatricula = new QRcodeMatricula();
              QRcodeMatricula.criaQRcodeMatricula();
              QRcodeMatricula = null;
              break;
           // One of the two cases that read sArg1 and sArg2 instead of sCaminho. Converter is
           // written fully qualified as qrcode.Converter because that package's class is not
           // imported.
           case "ConverterJPEGtoBMP":
              try (qrcode.Converter converterJPEGtoBMP = new qrcode.Converter()) {
                 converterJPEGtoBMP.ConverterJPEG(sArg1, sArg2);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir ConverterJPEGtoBMP: ", e);
              }
              break;
           // Same Converter class and argument order as the case above, calling
           // ConverterFromTxtToBmpDestino. sCaminho is unused here too.
           case "ConverterFromTxtToBmpDestino":
              try (qrcode.Converter ConverterFromTxtToBmpDestino = new qrcode.Converter()) {
                 ConverterFromTxtToBmpDestino.ConverterFromTxtToBmpDestino(sArg1, sArg2);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir ConverterFromTxtToBmpDestino: ", e);
              }
              break;
           // sCaminho must parse as a decimal int. "42" becomes 42, while " 42", "abc" or
           // "2147483648", which overflows int, throw NumberFormatException; the catch below logs
           // it like any other failure.
           case "pix_pgto_matricula":
              // A plain try with no resource clause, so no close call is made on the service
              // object.
              try {
                 PixPgtoMatriculaService service = new PixPgtoMatriculaService();
                 service.processarPagamento(Integer.parseInt(sCaminho));
              } catch (Exception e) {
                 logger.error("Erro durante a operação de processar pix_pgto_matricula: ", e);
              }
              break;
           // RegPagQRcode backs two commands: criaRegPagQRcode here, with no argument, and
           // criarQRcodePix under "qrcodepix", which takes sCaminho.
           case "RegPagQRcode":
              try (RegPagQRcode regpagqrcode = new RegPagQRcode()) {
                 regpagqrcode.criaRegPagQRcode();
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir RegPagQRcode: ", e);
              }
              break;
           // Same class as the case above, with the path passed to criarQRcodePix.
           case "qrcodepix":
              try (RegPagQRcode qrcodepix = new RegPagQRcode()) {
                 qrcodepix.criarQRcodePix(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir qrcodepix: ", e);
              }
              break;
           // FrequenciaWeb backs two commands. sequenciarFrequencia takes no argument;
           // atualizarLotacaoFrequencia below takes sCaminho.
           case "sequenciarFrequencia":
              try (FrequenciaWeb frequenciaWeb = new FrequenciaWeb()) {
                 frequenciaWeb.sequenciarFrequencia();
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar sequenciarFrequencia: ", e);
              }
              break;
           // Second FrequenciaWeb operation, given sCaminho.
           case "atualizarLotacaoFrequencia":
              try (FrequenciaWeb atualizarLotacao = new FrequenciaWeb()) {
                 atualizarLotacao.atualizarLotacaoFrequencia(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de deletar atualizarLotacaoFrequencia: ", e);
              }
              break;
           // This case runs two steps in order, each in its own try. The VerificarPixCobranca step
           // runs even when consultarPagamentos has failed, because the first catch logs the error
           // and lets control continue. Only the first step receives sCaminho.
           case "consultarPixPagamentos":
              try (PixPagamentos consultar = new PixPagamentos()) {
                 consultar.consultarPagamentos(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir consultarPixPagamentos: ", e);
              }
              // The second step does the same work as the "pixTransacoesAll" case, minus that
              // case's removal of the sCaminho file.
              try (VerificarPixCobranca verificarPixCobranaca = new VerificarPixCobranca()) {
                 // The URL is read inside the try, so an exception from getgMonitmen_url_local is
                 // caught and logged by this case as well.
                 String URL_LOCAL = ContextoGlobal.getgMonitmen_url_local();
                 verificarPixCobranaca.enviar(URL_LOCAL);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir VerificarPixCobranca: ", e);
              }
              break;
           // The single-item form on PixPagamentos, consultarPagamentosIndividual with sCaminho,
           // and no second verification step.
           case "consultarPixPagamentosIndividual":
              try (PixPagamentos consultarIndividual = new PixPagamentos()) {
                 consultarIndividual.consultarPagamentosIndividual(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de excluir consultarPixPagamentosIndividual: ", e);
              }
              break;
           // Only enviar, with the URL from ContextoGlobal, uses data here. sCaminho is just
           // removed in finally, whether enviar succeeds or fails.
           case "pixTransacoesAll":
              try (VerificarPixCobranca verificarPixCobranaca = new VerificarPixCobranca()) {
                 String URL_LOCAL = ContextoGlobal.getgMonitmen_url_local();
                 verificarPixCobranaca.enviar(URL_LOCAL);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de verificar VerificarPixCobranca em pixTransacoesAll: ", e);
              } finally {
                 // excluir o arquivo temporário
                 File fileTxt = new File(sCaminho);
                 // Without braces only the log call is conditional, so the name is logged only
                 // when delete returned true.
                 if (fileTxt.delete())
                    logger.info("{} foi deletado!", fileTxt.getName());
              }
              break;
           // PixTransacoes is a separate class from PixPagamentos and VerificarPixCobranca, and it
           // receives sCaminho directly.
           case "pixTransacoesIndividual":
              try (PixTransacoes pixTransacoesIndividual = new PixTransacoes()) {
                 pixTransacoesIndividual.sincronizaPixIndividual(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de verificar pixTransacoesIndividual: ", e);
              }
              break;
           // openpdffromphp and pdffromphp call the same Processar with the same path and URL.
           // They differ only in the middle argument, 1 here and 0 below.
           case "openpdffromphp":
              try (OpenPdfFromPhp openpdf = new OpenPdfFromPhp()) {
                 String URL_LOCAL = ContextoGlobal.getgMonitmen_url_local();
                 openpdf.Processar(sCaminho, 1, URL_LOCAL);
              } catch (Exception e) {
                 logger.error("Erro inesperado em openpdffromphp: ", e);
              }
              break;
           // Same call as above with 0 as the middle argument.
           case "pdffromphp":
              try (OpenPdfFromPhp pdffromphp = new OpenPdfFromPhp()) {
                 String URL_LOCAL = ContextoGlobal.getgMonitmen_url_local();
                 pdffromphp.Processar(sCaminho, 0, URL_LOCAL);
              } catch (Exception e) {
                 logger.error("Erro inesperado em pdffromphp: ", e);
              }
              break;
           // Save-only with plain new: Notes has no delete command.
           case "notes":        
              Notes notes = new Notes();
              notes.salvarNotes(sCaminho);
              notes = null;
              break;
           // ContratoDados pair with salvarContratoDado and deletarContratoDado, singular method
           // names on a plural class.
           case "contratodados":
              ContratoDados contratodados = new ContratoDados();
              contratodados.salvarContratoDado(sCaminho);
              contratodados = null;
              break;
           case "contratodadosDelete":
              ContratoDados contratodadosDelete = new ContratoDados();
              contratodadosDelete.deletarContratoDado(sCaminho);
              contratodadosDelete = null;
              break;
           // MergePDFs.agrupar and, in the next case, Split.separar both come from the itext
           // package and both receive sCaminho.
           case "merge":
              MergePDFs merge = new MergePDFs();
              merge.agrupar(sCaminho);
              merge = null;
              break;
           // Split counterpart to the merge case, also using plain new and no local catch.
           case "split":
              Split split = new Split();
              split.separar(sCaminho);
              split = null;
              break;
           // LibrePdf backs two commands: Libre2Pdf with sCaminho here, and Libre2Pdfs with no
           // argument under pdfContratoAll.
           case "pdfContratoMatricula":
              LibrePdf librePdfMatricula = new LibrePdf();
              librePdfMatricula.Libre2Pdf(sCaminho);
              librePdfMatricula = null;
              break;
           // Libre2Pdfs takes nothing from the command, so sCaminho is ignored.
           case "pdfContratoAll":
              LibrePdf librePdfAll = new LibrePdf();
              librePdfAll.Libre2Pdfs();
              librePdfAll = null;
              break;
           // EduPay.getDadosEduPay receives sCaminho, with no local catch.
           case "getDadosEdupay":
              EduPay edupay = new EduPay();
              edupay.getDadosEduPay(sCaminho);
              edupay = null;
              break;
           // AtualizarUrlEsistema takes no argument, so sCaminho plays no part.
           case "atualizaUrlEsistema":  // atualiza o esistema
              Urls url = new Urls();
              url.AtualizarUrlEsistema();
              url = null;
              break;

           // EmailSg receives both the path and the URL from ContextoGlobal, read at the moment
           // this case runs.
           case "emailsg":
              try (EmailSg emailsg = new EmailSg()) {  
                 String URL_LOCAL = ContextoGlobal.getgMonitmen_url_local();
                 emailsg.salvarEmailSg(sCaminho, URL_LOCAL);
               } catch (Exception e) {
                  logger.error("Erro inesperado em emailsg: ", e);
               }
            break;   

           // enviar takes only the URL, so sCaminho is not used and not deleted here. That differs
           // from enviarNotes below, which removes it.
           case "enviarEmail":
              try (EnviarEmail enviaremail = new EnviarEmail()) {  
                 String URL_LOCAL = ContextoGlobal.getgMonitmen_url_local();
                 enviaremail.enviar(URL_LOCAL); 
              } catch (Exception e) {
                 logger.error("Erro inesperado em enviarEmail: ", e);
              }
              break;
           // enviarNotificacoes is always called with two null arguments, so sCaminho is used only
           // by the finally block, which deletes it.
           case "enviarNotes": // envia as notificações pelo Firebase
              try (FirebaseNotificationSender sender = new FirebaseNotificationSender()) {
                 sender.enviarNotificacoes(null, null);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar alunos: ", e);
              } finally {
                 // excluir o arquivo temporário
                 File fileTxt = new File(sCaminho);
                 if (fileTxt.delete())
                    logger.info("{} foi deletado!", fileTxt.getName());
              }
              break;
           case "cep":
              try (CEP cep = new CEP()) {
                 // salvarCEP receives sCaminho and deletes the file itself, keeping it when the
                 // data could not be stored.
                 cep.salvarCEP(sCaminho);
              } catch (Exception e) {
                 // If salvarCEP throws, the file is left as salvarCEP left it; this case never
                 // touches the file itself.
                 logger.error("Erro durante a operação de salvar CEP: ", e);
              }
              break;
           // AnalyticsGestor backs two commands, salvarAnalyticsGestor here and
           // salvarAnalyticsFinanceiro below, each with sCaminho and plain new.
           case "analyticsGestor":
              AnalyticsGestor analyticsGestor = new AnalyticsGestor();
              analyticsGestor.salvarAnalyticsGestor(sCaminho);
              analyticsGestor = null;
              break;
           // Second AnalyticsGestor operation on a fresh instance.
           case "analyticsGestorFinanceiro":
              AnalyticsGestor analyticsGestorFinanceiro = new AnalyticsGestor();
              analyticsGestorFinanceiro.salvarAnalyticsFinanceiro(sCaminho);
              analyticsGestorFinanceiro = null;
              break;

           // GenerateSQLScript, from the compara package, takes no argument, so sCaminho is
           // ignored.
           case "criadef":
              GenerateSQLScript criadef = new GenerateSQLScript();
              criadef.generateSQLScript();
              criadef = null;
              break;
           // CaixaComprovante is opened in try-with-resources, so its failures are logged under
           // this case's label.
           case "caixaComprovante":
              try (CaixaComprovante caixaComprovante = new CaixaComprovante()) {
                 caixaComprovante.salvarCaixaComprovante(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de salvar caixaComprovante: ", e);
              }
              break;
           // CompareTableStructure, also from compara, takes no argument.
           case "comparadefs":
              CompareTableStructure comparadefs = new CompareTableStructure();
              comparadefs.compareTableStructure();
              comparadefs = null;
              break;
           // salvarGestor takes no argument; the Gestor is created with plain new.
           case "gestor":
              Gestor gestor = new Gestor();
              gestor.salvarGestor();
              gestor = null;
              break;
           case "AtualizacoesJar":
              JarRunner jarRunner = new JarRunner();
              // The jar name is a fixed literal and the second argument is always false. Only
              // sCaminho, deleted at the end, comes from the command.
              jarRunner.executeJar("Atualizacoes.jar", false, sCaminho);
              jarRunner = null;
              break;
           // The path goes to startServicesFromFile. There is no local catch, so checked
           // IOException and SQLException reach handleException.
           case "IniciarServico":
              WindowsServiceStarter servico = new WindowsServiceStarter();
              servico.startServicesFromFile(sCaminho);
              break;
           // A static call on ImageProcessor, so there is no instance to close. The plain
           // try/catch logs any failure under the compressor label.
           case "compressor":
              try {
                 ImageProcessor.processarImagens(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a operação de compressor: ", e);
              }
              break;
           // Unlike the compressor case, this uses an ImageCompressor3x4 instance in
           // try-with-resources, with the same sCaminho.
           case "compressor3x4":
              try (ImageCompressor3x4 compressor = new ImageCompressor3x4()) {
                 compressor.processarImagens(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a compressor3x4: ", e);
              }
              break;
           // The URL is logged at info level before the call, so the log shows the value that was
           // used even when atualizarHorarios fails.
           case "atualizarAgendamento":
              try (AtualizadorDeHorarios atualizador = new AtualizadorDeHorarios()) {
                 String URL_LOCAL = ContextoGlobal.getgMonitmen_url_local();
                 logger.info("URL_LOCAL obtido: {}", URL_LOCAL);

                 // A fresh, empty list is passed to atualizarHorarios, and this case does not read
                 // it after the call.
                 List<String> horarios = new ArrayList<>();
                 atualizador.atualizarHorarios(URL_LOCAL, horarios);
              } catch (Exception e) {
                 logger.error("Erro inesperado em atualizarAgendamento: ", e);
              }
              // excluir o arquivo temporário
              File fileTxt = new File(sCaminho);
              if (fileTxt.delete()) {
                 logger.info("{} foi deletado!", fileTxt.getName());
              }
              break;
           // CefQrCode, last of the named cases, passes sCaminho to salvarCefQrCode inside
           // try-with-resources.
           case "CefQrCode":
              try (CefQrCode cefqrcode = new CefQrCode()) {
                 cefqrcode.salvarCefQrCode(sCaminho);
              } catch (Exception e) {
                 logger.error("Erro durante a compressor3x4: ", e);
              }
              break;  
           // An unrecognised word, including any wrong casing or suffix, is logged at warn level
           // and run returns normally. sCaminho is neither read nor deleted.
           default:
              handleInvalidCommand(sArg0);
              break;
        }
     } catch (IOException | SQLException e) {
        // The multi-catch variable is passed on as an Exception. After logging, run returns
        // normally and does not rethrow.
        handleException(e);
     }
  }

  /**
   * Logs the build text at info level only. If info is disabled for this logger, "-version"
   * produces no visible output.
   */
  private void printVersionInfo() {
     logger.info("Versão: 2025.007 15/12/2025 Compilação: 23/03/2026 11:41");
  }

  /**
   * Logs the rejected word at warn level; no exception is raised, so the caller sees a normal
   * return.
   */
  private void handleInvalidCommand(String command) {
     logger.warn("Comando Inválido: {}", command);
  }

  /**
   * Logs the message with the exception's stack trace at error level and does not rethrow, so
   * failures routed here end inside run.
   */
  private void handleException(Exception e) {
     logger.error("Erro durante a operação: ", e);
  }
  
}
