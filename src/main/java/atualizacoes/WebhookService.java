package atualizacoes;

import java.util.List;
import java.util.Map;

/**
 * Registers the log of one update run at the analytics webhook, through alvevio.WebhookService.
 * Nothing is thrown.
 */
public class WebhookService {

    public void analytics(Integer numeroContrato, List<LogItem> logs) {
        alvevio.WebhookService.enviar(Map.of("contrato", numeroContrato, "atualizacoes", logs));
    }
}
