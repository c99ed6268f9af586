package dating.messenger.lpd;

import io.socket.client.IO;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

public class ClientNode {
    /////////////////////////////////////////////
    // Pour pouvoir exploiter les resultats...
    private String id_session;
    private String monUrl;
    private volatile io.socket.client.Socket monsocket;
    private ClientCallback listener;

    /////////////////////////////////////////////
    // Les differentes possibles reponses du serveur socket IO
    public interface ClientCallback {
        void onConnectError(String data);

        void onConnect();

        void onDisconnect(String data);

        void onMessage(String data);

        void onPing();

        void onAlerte(String data);
    }

    /////////////////////////////////////////////
    // Initialise les donnees constantes du processus
    public void ClientNodeInit(String id_session, String monUrl) {
        this.id_session = id_session;
        this.monUrl = monUrl;
    }

    /////////////////////////////////////////////
    // Creation du socket en tache de fond.
    public void connect() {
        // connect returns at once, so monsocket stays null until this thread has run; send and
        // pong then report the failure through onDisconnect, and checkstate gives false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] transports = {"websocket", "flashsocket", "htmlfile", "xhr-multipart", "xhr-polling", "jsonp-polling", "polling"};
                    IO.Options options = new IO.Options();
                    // forceNew gives each call to connect its own connection, so calling it twice
                    // opens two sockets.
                    options.forceNew = true;
                    options.reconnection = true;
                    // Retries start 1000 ms after a drop, and a connection attempt fails after
                    // 60000 ms.
                    options.reconnectionDelay = 1000;
                    options.timeout = 60000;
                    options.transports = transports;
                    options.upgrade = true;
                    monsocket = IO.socket(monUrl, options);
                    monsocket.on("message", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            // The handlers call the listener without a null check, so
                            // setClientCallback must come before connect, and each event must
                            // carry at least one argument.
                            listener.onMessage(args[0].toString());
                        }
                    });
                    monsocket.on("tchat", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            listener.onAlerte(args[0].toString());
                        }
                    });
                    monsocket.on("connect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            listener.onConnect();
                        }
                    });
                    monsocket.on("alive", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            listener.onPing();
                        }
                    });
                    monsocket.on("connect_error", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            listener.onConnectError(args[0].toString());
                        }
                    });
                    monsocket.on("disconnect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            listener.onDisconnect("Client deconnecté");
                        }
                    });
                    monsocket.connect();
                    // The session id is the first message sent on every new socket.
                    monsocket.send("id_session:" + id_session);
                } catch (URISyntaxException e) {
                    // A malformed monUrl ends here, before any socket exists.
                    listener.onConnectError(e.getMessage());
                }
            }
        }).start();
    }

    /////////////////////////////////////////////
    // Envoie le message sur le socket
    public void send(String message) {
        try {
            if (monsocket.connected()) {
                monsocket.emit("message", message);
            } else {
                // When the socket is down the message is dropped, not queued, and the socket
                // connects again unless a reconnection is already under way.
                monsocket.connect();
            }
        } catch (Exception e) {
            if (null != listener) {
                listener.onDisconnect(e.getMessage());
            }
        }
    }

    /////////////////////////////////////////////
    //Renvoie un message de réception si vivant
    public void pong() {
        try {
            if (monsocket.connected()) {
                monsocket.emit("alive", "alive");
            } else {
                monsocket.connect();
            }
        } catch (Exception e) {
            if (null != listener) {
                listener.onDisconnect(e.getMessage());
            }
        }
    }

    /////////////////////////////////////////////
    // Ferme le socket, sans reconnexion
    public void disconnect() {
        if (monsocket != null) {
            monsocket.disconnect();
        }
    }

    /////////////////////////////////////////////
    // Indique si le socket est connecte
    public boolean checkstate() {
        return (monsocket != null && monsocket.connected());
    }

    /////////////////////////////////////////////
    // Pour recuperer les donnees du server
    public void setClientCallback(ClientCallback listener) {
        this.listener = listener;
    }
}
