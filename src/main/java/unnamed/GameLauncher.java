/*
 * Turns each game request into a query url and queues it, and a single worker thread fetches the
 * queued requests in order, alternating between the base and backup addresses until one answers.
 * Each reply is parsed into tags: player and exchange tags replace the data in core and notify the
 * owner with types 7 and 8, rank tags collect the rank list, and r tags are passed on as result
 * entries. A reply to op=2005 then makes this canvas current with a three-column ListMenu, drawn
 * through paintCell, until the right soft key brings back the previous displayable.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The online SDK's canvas: sends the game's requests over HTTP to the game server (the base url,
 * else Settings.urlBackup), parses the tml replies (data in attributes), keeps their data in core
 * and hands each result entry to the owner. Screen 2005 is the rank list, shown over the game until
 * the right soft key leaves it.
 */
public final class GameLauncher extends Canvas implements HttpCallback, CellPainter, Runnable {

    /**
     * Holds the most recently parsed player, exchange data and rank list; paintCell reads the
     * ranks from here.
     */
    public NetConfig core = new NetConfig();

    private Display display;
    private Displayable back;
    private ResponseListener owner;
    private int width;
    private int height;
    /**
     * Key code that leaves the rank screen from any state.
     */
    private int rightSoft;
    private int gameId;
    private int channelId;
    /**
     * Base address; its length is also used to cut the query off the url when a retry switches to
     * the backup address.
     */
    private String url;

    /**
     * Pending requests; the lock on this vector also guards worker, so starting and ending the
     * thread cannot race with adding a request.
     */
    private final Vector queue = new Vector();
    private Thread worker;

    private ListMenu rankMenu;
    private TextBlock footer;
    private ListPainter painter = new ListPainter();

    public GameLauncher(MIDlet midlet, Display display, Displayable back, ResponseListener owner, int width, int height,
            int leftSoft, int rightSoft, int gameId, int channelId, String url) {
        this.display = display;
        this.back = back;
        this.owner = owner;
        this.width = width;
        this.height = height;
        this.rightSoft = rightSoft;
        this.gameId = gameId;
        this.channelId = channelId;
        this.url = url;
        setFullScreenMode(true);
    }

    /** Request code 10 asks for the forum line, 12 for the exchange data. */
    public final void sendValue(int value, int code) {
        // Code 10 fails as type 1 and every other code fails as its own type, e.g. sendValue(5,
        // 12) sends op=12&a=5 and a failure answers type 12.
        send("op=" + code + "&a=" + value, code == 10 ? 1 : code);
    }

    public final void sendRecord(int score, String challengeId, int challengeScore, int zero, String uid, String key,
            String nick) {
        // failType -1, so a failed record upload reports nothing to the owner.
        send("op=rec&score=" + score + "&cid=" + encode(challengeId) + "&cs=" + challengeScore + "&z=" + zero
                + "&uid=" + encode(uid) + "&key=" + encode(key) + "&nick=" + encode(nick), -1);
    }

    /** Screen 2005: fetches the rank list and shows it. */
    public final void showScreen(int id) {
        // The literal op=2005 in this query is what onHttpResult checks to recognise the rank
        // page.
        send("op=" + id, -1);
    }

    /**
     * Queues a request. A request whose caller waits with a timer (score, rank: failType -1) fails
     * silently; the others answer a failure entry of failType so that the caller shows its error.
     */
    private void send(String query, int failType) {
        // The query joins with '?' or, if the base already holds one, with '&'; game and channel
        // ids always go last.
        HttpRequest r = new HttpRequest(url + (url.indexOf('?') < 0 ? "?" : "&") + query + "&g=" + gameId + "&c="
                + channelId, null, this);
        // The fail type travels as a string and is parsed back in onHttpResult.
        r.setExtra(String.valueOf(failType));
        synchronized (queue) {
            queue.addElement(r);
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    public void run() {
        while (true) {
            HttpRequest r;
            synchronized (queue) {
                if (queue.size() == 0) {
                    // Cleared inside the lock before the thread ends, so a later send sees null
                    // and starts a new worker.
                    worker = null;
                    return;
                }
                r = (HttpRequest) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            byte[] data = null;
            String main = r.getUrl();
            // Stops at the first non-null reply; with a retry count of 0 data stays null and the
            // failure path runs.
            for (int i = 0; i < r.getRetryCount() && data == null; i++) {
                // Every second try goes to the backup address.
                r.setUrl((i & 1) == 0 ? main : Settings.urlBackup + main.substring(url.length()));
                // Tries 0, 2, 4 use the base url and tries 1, 3 use the backup address followed by
                // the same query.
                data = fetch(r);
            }
            // Puts the base url back so the op=2005 check in onHttpResult sees the original
            // request.
            r.setUrl(main);
            r.getCallback().onHttpResult(r, data);
        }
    }

    private static byte[] fetch(HttpRequest r) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(r.getUrl());
            c.setRequestMethod(r.getMethod());
            byte[] body = r.getBody();
            if (body != null) {
                OutputStream out = c.openOutputStream();
                out.write(body);
                out.close();
            }
            // Any status other than 200 counts as a failure, so the retry loop goes on.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            return buf.toByteArray();
        } catch (Exception e) {
            // Every exception also means failure and another try.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public void onHttpResult(HttpRequest r, byte[] data) {
        if (data == null) {
            // A null reply reaches here only after all retries failed.
            int failType = Integer.parseInt(r.getExtra());
            if (failType >= 0) {
                owner.onResponse(failType, new TextEntry(-1, 0, ""));
            }
            return;
        }
        XmlParser parser = new XmlParser();
        try {
            // The reply is decoded as UTF-8; if parsing throws, the reply is dropped and no
            // failure entry is sent, not even for requests with a fail type.
            parser.parse(new String(data, "UTF-8"));
        } catch (Exception e) {
            return;
        }
        Vector results = new Vector();
        Vector ranks = new Vector();
        for (int i = 0; i < parser.tags.size(); i++) {
            XmlTag t = (XmlTag) parser.tags.elementAt(i);
            // Closing tags come back as tags without attributes.
            if (t.getAttributeCount() == 0) {
                continue;
            }
            if (t.name.equals("player")) {
                PlayerInfo p = new PlayerInfo();
                p.userId = t.get("uid", "");
                p.userName = t.get("name", "");
                p.points = t.getInt("points", 0);
                p.coins = t.getInt("coins", 0);
                p.gems = t.getInt("gems", 0);
                p.challengeMode = t.getInt("mode", 0);
                // A later player tag in the same reply replaces the earlier one, and each one
                // notifies the owner.
                core.player = p;
                owner.onResponse(7, new TextEntry(0, 0, ""));
            } else if (t.name.equals("exchange")) {
                ExchangeInfo x = new ExchangeInfo();
                x.challengeId = t.get("cid", "");
                x.challengeScore = t.getInt("cscore", 0);
                core.exchange = x;
                owner.onResponse(8, new TextEntry(0, 0, ""));
            } else if (t.name.equals("forum")) {
                NetConfig.forumInfo = t.get("text", "");
            } else if (t.name.equals("rank")) {
                RankEntry e = new RankEntry();
                // Without a no attribute the place is the tag's position, so the third rank tag
                // gets 3.
                e.rank = t.getInt("no", ranks.size() + 1);
                e.name = t.get("name", "");
                e.score = t.getInt("score", 0);
                ranks.addElement(e);
            } else if (t.name.equals("r")) {
                results.addElement(t);
            }
        }
        boolean rankPage = r.getUrl().indexOf("op=2005") >= 0;
        if (rankPage) {
            RankEntry[] list = new RankEntry[ranks.size()];
            ranks.copyInto(list);
            core.ranks = list;
            owner.onResponse(9, new TextEntry(0, 0, ""));
        }
        // Ends up as the text of the last r tag, or empty if there is none; the rank footer shows
        // it.
        String title = "";
        for (int i = 0; i < results.size(); i++) {
            XmlTag t = (XmlTag) results.elementAt(i);
            title = t.get("text", "");
            // Default result type 1, id -1 and picture 0.
            owner.onResponse(t.getInt("type", 1), new TextEntry(t.getInt("id", -1), t.getInt("pic", 0), title));
        }
        if (rankPage) {
            openRankList(title);
        }
    }

    private void openRankList(String title) {
        rankMenu = new ListMenu(0, 0, width, this);
        rankMenu.setGrid(core.ranks.length, 3);
        // Leaves 40 pixels at the top for the heading and 50 at the bottom for the footer and soft
        // key label.
        rankMenu.setOrigin(0, 40, width, height - 90);
        rankMenu.setColumnWeight(0, 20);
        rankMenu.setColumnWeight(1, 50);
        rankMenu.setColumnWeight(2, 30);
        // Whole rows only, e.g. height 320 gives 230 divided by the row height.
        rankMenu.setVisibleCount((height - 90) / ListMenu.defaultRowHeight);
        footer = new TextBlock();
        footer.setText(title);
        footer.setSize(width - 10, 40);
        footer.defaultColor = Widget.COLOR_WHITE;
        // Shown only after core.ranks was set, so the grid rows match the array paintCell indexes.
        display.setCurrent(this);
        repaint();
    }

    protected void paint(Graphics g) {
        // paintCell draws through Screen.graphics, so this canvas's graphics is put there and the
        // game's is restored at the end.
        Graphics old = Screen.graphics;
        Screen.graphics = g;
        g.setClip(0, 0, width, height);
        g.setColor(Widget.COLOR_SHADOW);
        g.fillRect(0, 0, width, height);
        g.setColor(Widget.COLOR_TITLE);
        g.drawString("\u6392\u884c\u699c", width / 2, 10, Graphics.TOP | Graphics.HCENTER);
        if (rankMenu != null) {
            rankMenu.paint();
            painter.paintItems(footer, 5, height - 50, 0);
        }
        g.setColor(Widget.COLOR_WHITE);
        g.drawString("\u8fd4\u56de", width - 3, height, Graphics.RIGHT | Graphics.BOTTOM);
        Screen.graphics = old;
    }

    /** One cell of the rank list: column 0 the place, 1 the name, 2 the score. */
    public void paintCell(int x, int y, int w, int h, int row, int col, boolean selected, int cursor, int value) {
        Graphics g = Screen.graphics;
        // row stays within core.ranks because the grid was sized to its length.
        RankEntry e = core.ranks[row];
        if (selected) {
            g.setColor(Widget.COLOR_SELECTED);
            g.fillRect(x, y, w, h);
        }
        g.setColor(selected ? Widget.COLOR_LIGHT : Widget.COLOR_WHITE);
        String s = col == 0 ? String.valueOf(e.rank) : col == 1 ? e.name : String.valueOf(e.score);
        g.drawString(s, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int key) {
        if (key == rightSoft) {
            display.setCurrent(back);
            return;
        }
        if (rankMenu != null && rankMenu.getItemCount() > 0) {
            int action = getGameAction(key);
            // Key codes 50 and 56 are the 2 and 8 number keys, used as up and down.
            if (action == UP || key == 50) {
                rankMenu.movePrevious(false);
            } else if (action == DOWN || key == 56) {
                rankMenu.moveNext(false);
            }
        }
        repaint();
    }

    /** Percent-encodes a query value in UTF-8. */
    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int c = bytes[i] & 0xff;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                        || c == '.') {
                    b.append((char) c);
                } else {
                    // OR-ing 0x100 keeps a leading zero, e.g. a newline 0x0A gives 10a, then %0A;
                    // a space gives %20.
                    b.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
                }
            }
        } catch (Exception e) {
        }
        // If UTF-8 encoding throws, only what was built so far is returned.
        return b.toString();
    }
}
