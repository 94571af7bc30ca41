package gestorpush;

import static org.junit.jupiter.api.Assertions.assertEquals;

import alvevio.Ambiente;
import alvevio.SincronizaThread;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServidorFcm;

class FirebaseNotificationSenderTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
        // Conta de serviço de teste (chave RSA descartável); token_uri é o endpoint do Google, que stubs/hosts aponta para cá.
        KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
        gerador.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(gerador.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        Files.writeString(Paths.get("firebase.json"), new JSONObject().put("type", "service_account")
                .put("project_id", "escola-teste").put("private_key_id", "1").put("private_key", pem)
                .put("client_email", "gestor@escola-teste.iam.gserviceaccount.com").put("client_id", "1")
                .put("token_uri", "https://oauth2.googleapis.com/token").toString());
    }

    private static long enviadas(String token) {
        return ServidorFcm.mensagens().stream().filter(m -> m.getString("token").equals(token)).count();
    }

    @Test
    void notesEnviaCadaNotificacaoDevidaUmaVez() throws Exception {
        Ambiente.executar("DELETE FROM notes");
        String amanha = LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String arquivo = Ambiente.arquivo("notes_fb.sql",
                "Recado},{Prova amanhã},{fb-a},{7},{101},{},{android},{1},{5},{11},{https://127.0.0.1/escola/img.png},{",
                "Aviso},{Reunião},{fb-b},{7},{102},{},{ios},{2},{25},{12},{},{2025-01-01 08:00:00",
                "Agenda},{Passeio},{fb-c},{7},{103},{},{android},{},{5},{13},{},{" + amanha);

        new SincronizaThread().run(arquivo, "notes", "", "");

        assertEquals(1, enviadas("fb-a"));
        assertEquals(1, enviadas("fb-b"));
        assertEquals(0, enviadas("fb-c"));
        JSONObject a = ServidorFcm.mensagens().stream().filter(m -> m.getString("token").equals("fb-a")).findFirst().get();
        assertEquals(Map.of("title", "Recado", "body", "Prova amanhã", "image", "https://127.0.0.1/escola/img.png"),
                a.getJSONObject("notification").toMap());
        assertEquals(Map.of("link", "05", "recado_recnum", "11", "matricula", "101", "codigo_contrato", "7"),
                a.getJSONObject("data").toMap());
        assertEquals("1|1|0", Ambiente.consulta("SELECT GROUP_CONCAT(enviado ORDER BY matricula SEPARATOR '|') FROM notes"));

        // Um segundo envio (comando enviarNotes) não repete nada.
        new SincronizaThread().run(Ambiente.arquivo("enviarNotes_fb.sql", ""), "enviarNotes", "", "");
        assertEquals(1, enviadas("fb-a"));
        assertEquals(1, enviadas("fb-b"));

        // Quando a agendada vence, duas execuções ao mesmo tempo a enviam uma só vez, com as URLs nos dados.
        Ambiente.executar("UPDATE notes SET data_agendamento = NOW() WHERE token = 'fb-c'");
        List<Thread> threads = List.of(
                new Thread(() -> new FirebaseNotificationSender().enviarNotificacoes("http://interno/", "http://externo/")),
                new Thread(() -> new FirebaseNotificationSender().enviarNotificacoes("http://interno/", "http://externo/")));
        threads.forEach(Thread::start);
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(1, enviadas("fb-c"));
        JSONObject c = ServidorFcm.mensagens().stream().filter(m -> m.getString("token").equals("fb-c")).findFirst().get();
        assertEquals("http://interno/|http://externo/",
                c.getJSONObject("data").getString("url_interno") + "|" + c.getJSONObject("data").getString("url_externo"));
    }
}
