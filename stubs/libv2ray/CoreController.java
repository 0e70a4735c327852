// Stand-in for the Xray core library (libv2ray), which no registry here serves. It serves the
// config's SOCKS inbound as a SOCKS5 server without authentication whose CONNECT goes straight to
// the address asked for; it never contacts the vless server and serves no tun inbound.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CoreController {
    private final CoreCallbackHandler handler;
    private volatile ServerSocket server;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configJson, int tunFd) throws Exception {
        JSONArray inbounds = new JSONObject(configJson).getJSONArray("inbounds");
        JSONObject socks = null;
        for (int i = 0; i < inbounds.length(); i++) {
            if ("socks".equals(inbounds.getJSONObject(i).optString("protocol"))) {
                socks = inbounds.getJSONObject(i);
            }
        }
        if (socks == null) {
            // This stub refuses a config without a socks inbound. The real core does not require
            // one and runs whatever inbounds the config lists.
            throw new IllegalArgumentException("config has no socks inbound");
        }
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(socks.optString("listen", "127.0.0.1"), socks.getInt("port")));
        server = listener;
        startDaemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    startDaemon(() -> serve(client));
                } catch (IOException closed) {
                    // stopLoop closed the listener.
                }
            }
        });
        handler.startup();
    }

    public void stopLoop() throws IOException {
        ServerSocket listener = server;
        server = null;
        if (listener != null) {
            listener.close();
            handler.shutdown();
        }
    }

    public boolean getIsRunning() {
        return server != null;
    }

    private static void startDaemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (in.readUnsignedByte() != 5) {
                return;
            }
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0}); // no authentication
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int addressType = in.readUnsignedByte();
            String host;
            if (addressType == 1) {
                byte[] address = new byte[4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else if (addressType == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                reply(out, 8); // address type not supported
                return;
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                reply(out, 7); // command not supported
                return;
            }
            Socket connected;
            try {
                connected = new Socket(host, port);
            } catch (IOException e) {
                reply(out, 5); // connection refused
                return;
            }
            try (Socket target = connected) {
                reply(out, 0);
                InputStream fromTarget = target.getInputStream();
                OutputStream toTarget = target.getOutputStream();
                startDaemon(() -> {
                    try {
                        in.transferTo(toTarget);
                        target.shutdownOutput();
                    } catch (IOException ignored) {
                        // Either side closed.
                    }
                });
                fromTarget.transferTo(out);
            }
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private static void reply(OutputStream out, int status) throws IOException {
        out.write(new byte[] {5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
    }
}
