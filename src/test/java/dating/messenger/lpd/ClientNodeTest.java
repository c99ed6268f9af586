/*
 * Connects ClientNode to the socket.io server that Stub runs and records each callback as a line
 * of text in events, so tests can assert both which callbacks fired and in what order. A client is
 * initialised with a session id and a URL, given its callback, then connected. The server's log
 * shows what it received from the client.
 */
package dating.messenger.lpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** ClientNode against the stand-in socket.io server. */
public class ClientNodeTest {
    /**
     * Callbacks arrive on the client's own threads while the test thread reads, hence a
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private ClientNode client(String url) {
        ClientNode client = new ClientNode();
        // Session "s2" reaches the server once connected, logged there as "message id_session:s2".
        client.ClientNodeInit("s2", url);
        client.setClientCallback(new ClientNode.ClientCallback() {
            public void onConnectError(String data) { events.add("connect error"); }
            public void onConnect() { events.add("connect"); }
            public void onDisconnect(String data) { events.add("disconnect " + data); }
            public void onMessage(String data) { events.add("message " + data); }
            public void onPing() { events.add("ping"); }
            public void onAlerte(String data) { events.add("tchat " + data); }
        });
        client.connect();
        return client;
    }

    @Test
    public void talksToASocketIoServer() throws Exception {
        // A client that never connected reports false.
        assertFalse(new ClientNode().checkstate());
        // A URL containing a space ends in a connect-error callback rather than an exception.
        client("https://www.example.com:8333/a b");
        Stub.await(() -> events.contains("connect error"));
        events.clear();

        ClientNode client;
        try (Stub stub = new Stub()) {
            client = client("https://www.example.com:8333");
            Stub.await(() -> events.contains("connect") && stub.log.contains("message id_session:s2"));
            assertTrue(client.checkstate());

            stub.emit("message", "[{\"pseudo\":\"membre1\"}]");
            stub.emit("tchat", "{\"p\":\"membre1\"}");
            stub.emit("alive", "");
            Stub.await(() -> events.contains("ping"));
            // Server events come back in the order they were emitted; "tchat" is delivered to
            // onAlerte and "alive" to onPing.
            assertEquals(List.of("connect", "message [{\"pseudo\":\"membre1\"}]", "tchat {\"p\":\"membre1\"}", "ping"),
                    events);

            client.send("bonjour");
            client.pong();
            // send goes out as a "message" event and pong as "alive" with the text "alive".
            Stub.await(() -> stub.log.contains("message bonjour") && stub.log.contains("alive alive"));
        }
        // Closing the server ends in onDisconnect with the client's reason text.
        Stub.await(() -> events.contains("disconnect Client deconnecté"));
        assertFalse(client.checkstate());

        // while the server is unreachable a message is dropped, and the client keeps trying
        client.send("perdu");
        Stub.await(() -> events.contains("connect error"));
        try (Stub stub = new Stub()) {
            // Once a server is back, the client reconnects without being told to; disconnect then
            // drops the connection.
            Stub.await(client::checkstate);
            client.disconnect();
            Stub.await(() -> !client.checkstate());
        }
    }
}
