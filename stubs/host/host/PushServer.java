/*
 * Stand-in for the push server (not on these machines), on 127.0.0.1 through okhttp's
 * mockwebserver: it accepts WebSocket clients at /ws and pushes them the JSON text it is given.
 */
package host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class PushServer extends WebSocketListener {
    private final List<WebSocket> clients = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private int port;

    /** Starts on the given port, or on a free one for 0; a restart keeps the earlier port. */
    public PushServer start(int wantedPort) throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "/ws".equals(request.getPath())
                        ? new MockResponse().withWebSocketUpgrade(PushServer.this)
                        : new MockResponse().setResponseCode(404);
            }
        });
        if (wantedPort != 0) {
            port = wantedPort;
        } else if (port == 0) {
            // a port of its own, so that a restart can bind it again at once
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public String url() {
        return "ws://127.0.0.1:" + port;
    }

    /** The next connection request a client made, or null when none came in time. */
    public RecordedRequest takeConnection(long millis) throws InterruptedException {
        return server.takeRequest(millis, TimeUnit.MILLISECONDS);
    }

    public int clientCount() {
        return clients.size();
    }

    public void push(String json) {
        for (WebSocket client : clients) {
            client.send(json);
        }
    }

    /** Stops listening and drops every connection, as a server that goes away. */
    public void stop() throws IOException {
        server.shutdown();
        clients.clear();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        clients.add(webSocket);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(code, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        clients.remove(webSocket);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        clients.remove(webSocket);
    }
}
