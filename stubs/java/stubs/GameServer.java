package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * STAND-IN for the game server of the online SDK (the real one cannot be had): a small HTTP server
 * on loopback. It keeps the scores it receives (in memory) and answers each request in the tml
 * markup GameLauncher parses: op=rec stores a score (player info + result), op=10 the forum line,
 * op=12 the exchange info, op=2005 the rank list built from the stored scores.
 * Start: java -cp target/classes stubs.GameServer [port]   (default 18080)
 */
public final class GameServer implements Runnable {
    private final ServerSocket socket;
    private final Vector scores = new Vector();
    private volatile boolean running = true;
    private Thread thread;

    public GameServer(int port) throws Exception {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        GameServer s = new GameServer(port);
        System.out.println("game server stand-in on http://127.0.0.1:" + s.getPort() + "/net");
        s.run();
    }

    /** Starts a server on its own thread (port 0 = any free port). */
    public static GameServer start(int port) throws Exception {
        GameServer s = new GameServer(port);
        s.thread = new Thread(s);
        s.thread.setDaemon(true);
        s.thread.start();
        return s;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Closes the port; returns once the server thread has ended. */
    public void stop() throws Exception {
        running = false;
        socket.close();
        if (thread != null) {
            thread.join(2000);
        }
    }

    public void run() {
        while (running) {
            try {
                Socket c = socket.accept();
                try {
                    serve(c);
                } finally {
                    c.close();
                }
            } catch (Exception e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket c) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        String line = in.readLine();
        if (line == null) {
            return;
        }
        String target = line.split(" ")[1];
        while ((line = in.readLine()) != null && line.length() > 0) {
            // headers are not needed
        }
        Hashtable q = new Hashtable();
        int at = target.indexOf('?');
        if (at >= 0) {
            String[] pairs = target.substring(at + 1).split("&");
            for (int i = 0; i < pairs.length; i++) {
                String kv = pairs[i];
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tml>" + answer(q) + "</tml>").getBytes("UTF-8");
        OutputStream out = c.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    private synchronized String answer(Hashtable q) {
        String op = get(q, "op", "");
        if (op.equals("rec")) {
            String uid = get(q, "uid", "");
            String name = get(q, "nick", "");
            if (name.length() == 0) {
                name = "\u73a9\u5bb6" + (scores.size() + 1);
            }
            String score = String.valueOf(Integer.parseInt(get(q, "score", "0")));
            scores.addElement(new String[] {name, score});
            return "<player uid=\"" + attr(uid) + "\" name=\"" + attr(name) + "\" points=\"" + score
                    + "\" coins=\"0\" gems=\"0\" mode=\"0\"/>"
                    + result(13, "\u4e0a\u4f20\u6210\u529f\uff0c\u79ef\u5206" + score);
        }
        if (op.equals("10")) {
            String text = "\u8bba\u575b\uff1a\u5df2\u6709" + scores.size() + "\u4f4d\u73a9\u5bb6\u4e0a\u4f20\u79ef\u5206";
            return "<forum text=\"" + text + "\"/>" + result(1, text);
        }
        if (op.equals("12")) {
            int best = 0;
            for (int i = 0; i < scores.size(); i++) {
                best = Math.max(best, Integer.parseInt(((String[]) scores.elementAt(i))[1]));
            }
            return "<exchange cid=\"c" + scores.size() + "\" cscore=\"" + best + "\"/>"
                    + result(12, "\u5151\u6362\uff1a\u6311\u6218\u5206\u6570" + best);
        }
        if (op.equals("2005")) {
            Vector sorted = new Vector();
            for (int i = 0; i < scores.size(); i++) {
                String[] s = (String[]) scores.elementAt(i);
                int j = 0;
                while (j < sorted.size() && Integer.parseInt(((String[]) sorted.elementAt(j))[1]) >= Integer.parseInt(s[1])) {
                    j++;
                }
                sorted.insertElementAt(s, j);
            }
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < sorted.size() && i < 20; i++) {
                String[] s = (String[]) sorted.elementAt(i);
                b.append("<rank no=\"").append(i + 1).append("\" name=\"").append(attr(s[0]))
                        .append("\" score=\"").append(s[1]).append("\"/>");
            }
            return b + result(3, "\u5171" + scores.size() + "\u6761\u8bb0\u5f55");
        }
        return result(1, "\u672a\u77e5\u8bf7\u6c42").replace("id=\"0\"", "id=\"1\"");
    }

    private static String result(int type, String text) {
        return "<r type=\"" + type + "\" id=\"0\" pic=\"0\" text=\"" + attr(text) + "\"/>";
    }

    private static String get(Hashtable q, String k, String def) {
        String v = (String) q.get(k);
        return v == null ? def : v;
    }

    /** The client decodes no entities, so quotes and brackets are dropped from values. */
    private static String attr(String s) {
        return s.replace("\"", "").replace("'", "").replace("<", "").replace(">", "");
    }
}
