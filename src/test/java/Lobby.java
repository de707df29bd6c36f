import java.net.ServerSocket;

/** Points the MIDlet's http:// requests at this machine, as the README's start command does. */
final class Lobby {

    private Lobby() {
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /** A loopback port that nothing listens on: every request fails at once. */
    static void noServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        proxy(socket.getLocalPort());
    }
}
