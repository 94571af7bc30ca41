/*
 * Answers Google OAuth2 token requests and FCM v1 messages:send calls for ServidorHttp once
 * iniciar has registered both routes, keeping each accepted message in a shared list.
 */
package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.ServidorHttp.Requisicao;
import stubs.ServidorHttp.Resposta;

/**
 * Stand-in for Firebase Cloud Messaging HTTP v1 (fcm.googleapis.com) and Google's OAuth2 token
 * endpoint (oauth2.googleapis.com/token), served by ServidorHttp on 443 (stubs/hosts points both
 * names here). The token endpoint takes a service account's signed JWT (grant type jwt-bearer)
 * and hands out an access token as Google does; messages:send checks the message as FCM does
 * (a device token, string-only data), records it and answers its name.
 */
public class ServidorFcm {
    private static final List<JSONObject> mensagens = new ArrayList<>();

    static void iniciar() {
        ServidorHttp.rota("/token", ServidorFcm::token);
        ServidorHttp.rota("/messages:send", ServidorFcm::enviar);
    }

    /** The messages accepted so far (the "message" object of each request). */
    public static synchronized List<JSONObject> mensagens() {
        return new ArrayList<>(mensagens);
    }

    private static Resposta token(Requisicao r) {
        if (r.host() == null || !r.host().startsWith("oauth2.googleapis.com")) {
            return Resposta.texto(404, "não encontrado: " + r.caminho());
        }
        Map<String, String> form = new HashMap<>();
        for (String par : r.corpo().split("&")) {
            String[] kv = par.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || jwt.length != 3) {
            return erro(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid grant\"}");
        }
        JSONObject claims;
        try {
            // Only the claims part is decoded and the JWT signature is not checked, unlike
            // Google's token endpoint, which refuses an assertion it cannot verify.
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return erro(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid JWT\"}");
        }
        Servidores.registrar("oauth2 token para " + claims.optString("iss") + " escopo " + claims.optString("scope"));
        return Resposta.json(new JSONObject().put("access_token", "ya29." + UUID.randomUUID())
                .put("expires_in", 3600).put("token_type", "Bearer").toString());
    }

    private static Resposta enviar(Requisicao r) {
        // /v1/projects/<projeto>/messages:send
        String[] partes = r.caminho().split("/");
        if (partes.length != 5 || !"projects".equals(partes[2])) {
            return Resposta.texto(404, "não encontrado: " + r.caminho());
        }
        JSONObject mensagem;
        try {
            mensagem = new JSONObject(r.corpo()).getJSONObject("message");
            // Only a device token is accepted as the target, while FCM also takes a topic or a
            // condition.
            if (mensagem.optString("token").isEmpty()) {
                return invalido("Recipient of the message is not set.");
            }
            JSONObject data = mensagem.optJSONObject("data", new JSONObject());
            for (String chave : data.keySet()) {
                if (!(data.get(chave) instanceof String)) {
                    return invalido("Invalid value at 'message.data[" + chave + "].value' (TYPE_STRING)");
                }
            }
        } catch (JSONException e) {
            return invalido("Invalid JSON payload received. " + e.getMessage());
        }
        String nome;
        synchronized (ServidorFcm.class) {
            mensagens.add(mensagem);
            nome = "projects/" + partes[3] + "/messages/" + mensagens.size();
        }
        Servidores.registrar("fcm " + nome + " " + mensagem);
        return Resposta.json(new JSONObject().put("name", nome).toString());
    }

    private static Resposta invalido(String texto) {
        return erro(400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", texto)
                .put("status", "INVALID_ARGUMENT")).toString());
    }

    private static Resposta erro(int status, String json) {
        return new Resposta(status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
