package alvevio;

/** The one WebSocketClient, set by Main before any task starts and used by CaixaComprovante. */
public class WebSocketClientHolder {
    private static volatile WebSocketClient instance;

    public static void setInstance(WebSocketClient c) {
        instance = c;
    }

    public static WebSocketClient getInstance() {
        return instance;
    }
}
