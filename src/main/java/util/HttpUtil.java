package util;

import alvevio.http.HttpClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * POSTs an empty form to url (its query string already built) and returns the trimmed body.
     * origem only names the caller in the log. A status other than 2xx throws IOException.
     */
    public static String executePostAndGetContent(String origem, String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        logger.info("{}: POST {}", origem, url);
        HttpResponse<String> response = HttpClientFactory.get().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " em " + origem);
        }
        return response.body().trim();
    }
}
