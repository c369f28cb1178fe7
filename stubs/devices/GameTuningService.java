// Stands in for the phone makers' game-tuning system services, the device daemons the VMP SDK
// (com.tencent.vmp) talks to: vivo's monitor on the local socket "perfsdkmon", and the huawei,
// samsung, xiaomi and oppo services on the local socket named after the SDK's name for them
// ("huawei2", "huawei", "samsung2", "samsung", "xiaomi", "oppo"). One instance per maker's socket.
// It keeps each JSON object a game sends, answers a temperature request (key "10") with the phone's
// temperature (key "1", degrees as a string), and can ask the connected games for an effect level
// (key "mode").
package devices;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameTuningService implements Closeable {
    private final LocalServerSocket server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<LocalSocket> clients = new CopyOnWriteArrayList<>();
    private final int temperature;

    private GameTuningService(String socketName, int temperature) throws IOException {
        this.server = new LocalServerSocket(socketName);
        this.temperature = temperature;
        new Thread(this::acceptAll, "device-" + socketName).start();
    }

    /** Listens on the maker's socket; the phone's temperature is in degrees Celsius. */
    public static GameTuningService start(String socketName, int temperature) throws IOException {
        return new GameTuningService(socketName, temperature);
    }

    /** Each JSON object the games sent, in order, as text. */
    public List<String> received() {
        return received;
    }

    /** The games connected now. */
    public int connections() {
        return clients.size();
    }

    /** Asks every connected game for an effect level (HIGH, MIDDLE or LOW). */
    public void askEffects(String mode) throws IOException {
        for (LocalSocket client : clients) {
            reply(client, "mode", mode);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (LocalSocket client : clients) {
            client.close();
        }
    }

    private void acceptAll() {
        try {
            while (true) {
                LocalSocket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(LocalSocket client) {
        byte[] buffer = new byte[1024];
        try {
            InputStream input = client.getInputStream();
            for (int n; (n = input.read(buffer)) != -1; ) {
                JSONTokener tokener = new JSONTokener(new String(buffer, 0, n, "UTF-8"));
                for (char c = tokener.nextClean(); c != 0; c = tokener.nextClean()) {
                    tokener.back();
                    Object message = tokener.nextValue();
                    received.add(String.valueOf(message));
                    if (message instanceof JSONObject && ((JSONObject) message).has("10")) {
                        reply(client, "1", String.valueOf(temperature));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            // the game went away or sent no JSON
        } finally {
            clients.remove(client);
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void reply(LocalSocket client, String key, String value) throws IOException {
        try {
            OutputStream output = client.getOutputStream();
            synchronized (client) {
                output.write(new JSONObject().put(key, value).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
