package alvevio.http;

import java.net.http.HttpClient;
import java.time.Duration;

/**
 * The one java.net.http.HttpClient of the process. get() and getHttpClient() hand out the same
 * client; it is thread-safe and never closed.
 */
public class HttpClientFactory {

    private static class Holder {
        private static final HttpClient CLIENT = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public static HttpClient get() {
        return Holder.CLIENT;
    }

    public static HttpClient getHttpClient() {
        return Holder.CLIENT;
    }
}
