package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: boots unnamed.GameMidlet inside MicroEmulator in the test JVM (as
 * org.microemu.app.Headless does with org.microemu.app.Common; the MIDlet's classes and resources
 * come through MicroEmulator's MIDlet class loader). After start-up the game's own loop thread is
 * stopped and the test runs the frames itself, so every run is deterministic and fast.
 *
 *   EmuHarness h = EmuHarness.launch();      // fresh in-memory RMS (launch(previous) keeps previous's RMS,
 *                                            // like restarting the emulator)
 *   h.toGame(true);                          // logo, loading, 是 (false: 否), title confirm -> state 0, floor 32,
 *                                            // map scene 1 with the hero placed
 *   h.frames(n);                             // run n game frames (60 ms each on a phone)
 *   h.until(cond, maxFrames)                 // run frames until cond.ok() (a Cond), fails after maxFrames
 *   h.until("Game", "state", 0, 500)         // run frames until a static equals a value
 *   h.press(k); h.release(k); h.tap(k)       // key events through MicroEmulator (tap = press, 1 frame, release, 1 frame)
 *   h.get("GameMain", "floor")               // static field (class name without package, or "a.b.C")
 *   h.get(obj, "field"), h.set("Game", "x", v), h.set(obj, "field", v)
 *   h.call("GameMain", "resetGame", args...) // static method; h.call(obj, "method", args...) instance method
 *   h.game()                                 // the Game canvas object
 *   h.pause(); h.resume()                    // MIDlet pauseApp / startApp, as the emulator does
 *   h.pixel(x, y)                            // 0xRRGGBB of the last frame
 *   h.close()                                // destroys the MIDlet
 * Values are boxed (Integer, Boolean, ...); call() matches methods by name and argument count.
 */
public class EmuHarness {
    public static final int NO_KEY = 0x0FFFFFFF;

    /** Condition checked between frames. */
    public interface Cond {
        boolean ok(EmuHarness h) throws Exception;
    }

    public Common emulator;
    public MIDlet midlet;
    public ClassLoader loader;
    public RecordStoreManager rms;
    private Object game;
    private MethodHandle frame;

    public static EmuHarness launch() throws Exception {
        return launch(null);
    }

    /** Starts the MIDlet; with previous != null the record stores of that run are kept. */
    public static EmuHarness launch(EmuHarness previous) throws Exception {
        final EmuHarness h = new EmuHarness();
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        h.emulator = new Common(context);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        params.add("unnamed.GameMidlet");
        DeviceEntry device = new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false);
        h.emulator.initParams(params, device, J2SEDevice.class);
        if (previous != null) {
            h.emulator.setRecordStoreManager(previous.rms);
        }
        h.rms = h.emulator.getRecordStoreManager();
        h.emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 20000;
        while (h.game == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MIDlet did not start");
            }
            Thread.sleep(10);
            h.midlet = MIDletBridge.getCurrentMIDlet();
            if (h.midlet != null) {
                h.loader = h.midlet.getClass().getClassLoader();
                h.game = h.get("Game", "canvas");
            }
        }
        h.stopLoop();
        return h;
    }

    /** Stops the game's own loop thread; frames are then run by frames()/until(). */
    private void stopLoop() throws Exception {
        set(game, "running", Boolean.FALSE);
        Thread t;
        long end = System.currentTimeMillis() + 5000;
        while ((t = (Thread) get(game, "thread")) == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        if (t != null) {
            set(game, "running", Boolean.FALSE);
            t.join(5000);
        }
        Method m = game.getClass().getDeclaredMethod("frame", new Class[0]);
        m.setAccessible(true);
        frame = MethodHandles.lookup().unreflect(m);
    }

    public Object game() {
        return game;
    }

    // ---- frames ----

    public void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            synchronized (game) {
                try {
                    frame.invoke(game);
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
    }

    /** Runs frames until c holds; the loader threads of the loading bar get a little time each frame. */
    public void until(Cond c, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (c.ok(this)) {
                return;
            }
            frames(1);
            if (((Integer) get("Game", "state")).intValue() == 5) {
                Thread.sleep(2);
            }
        }
        if (!c.ok(this)) {
            throw new AssertionError("condition not met after " + maxFrames + " frames");
        }
    }

    public void until(final String cls, final String field, final Object value, int maxFrames) throws Exception {
        until(new Cond() {
            public boolean ok(EmuHarness h) throws Exception {
                return value.equals(h.get(cls, field));
            }
        }, maxFrames);
    }

    // ---- keys ----

    private DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        return access.getDisplayAccess();
    }

    public void press(int key) throws Exception {
        display().keyPressed(key);
        waitField("pendingKey", key);
    }

    public void release(int key) throws Exception {
        display().keyReleased(key);
        long end = System.currentTimeMillis() + 5000;
        while (((Integer) get("Screen", "heldKey")).intValue() == key) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key release " + key + " not delivered");
            }
            Thread.sleep(1);
        }
    }

    public void tap(int key) throws Exception {
        press(key);
        frames(1);
        release(key);
        frames(1);
    }

    private void waitField(String field, int key) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (((Integer) get(game, field)).intValue() != key) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key event " + key + " not delivered");
            }
            Thread.sleep(1);
        }
    }

    // ---- start-up ----

    /** From launch to the map of floor 32: answers the sound question and confirms the title. */
    public void toGame(boolean soundOn) throws Exception {
        until("Game", "state", Integer.valueOf(4), 2000);
        tap(soundOn ? -6 : -7);
        until("Game", "state", Integer.valueOf(13), 50);
        tap(-5);
        until("Game", "state", Integer.valueOf(0), 200);
        until("GameMain", "scene", Integer.valueOf(1), 200);
    }

    public void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    public void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** Colour 0xRRGGBB of a pixel of the last frame. */
    public int pixel(int x, int y) throws Exception {
        Image img = (Image) get(game, "buffer");
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    public void close() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
        }
    }

    // ---- reflection ----

    public Class cls(String name) throws ClassNotFoundException {
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** Runs frames until the map of floor is shown (scene 1), at most max frames. */
    public void untilMapOf(final int floor, int max) throws Exception {
        until(new Cond() {
            public boolean ok(EmuHarness e) throws Exception {
                return getInt("GameMain", "floor") == floor && getInt("GameMain", "scene") == 1;
            }
        }, max);
    }

    /** An int static field. */
    public int getInt(String cls, String name) throws Exception {
        return ((Integer) get(cls, name)).intValue();
    }

    /** An int field of the hero GameMain holds now. */
    public int heroInt(String field) throws Exception {
        return ((Integer) get(get("GameMain", "hero"), field)).intValue();
    }

    /** Loads floor f as the stairs would and puts the hero on 1-based cell (x, y). */
    public void onFloor(int f, int x, int y) throws Exception {
        set("GameMain", "floor", Integer.valueOf(f));
        call(get("Game", "main"), "initFloor", Boolean.TRUE);
        call(get("GameMain", "hero"), "setPosition", Integer.valueOf(x), Integer.valueOf(y));
        frames(15);
    }

    /** The cell code at 1-based Hero cell (x, y). */
    public int tile(int x, int y) throws Exception {
        return ((Integer) call("Hero", "tileAt", Integer.valueOf(x), Integer.valueOf(y))).intValue();
    }

    /** The text of the message DialogPanel shows or showed last. */
    public String message() throws Exception {
        return (String) get(get("DialogPanel", "textStyle"), "text");
    }

    public Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    public Object get(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    public void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    public void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    public Object call(String cls, String name, Object... args) throws Exception {
        return invoke(cls(cls), null, name, args);
    }

    public Object call(Object obj, String name, Object... args) throws Exception {
        return invoke(obj.getClass(), obj, name, args);
    }

    private Object invoke(Class c, Object obj, String name, Object[] args) throws Exception {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            Method[] ms = k.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    // Method handles, not Method.invoke: the JDK's generated reflection accessors
                    // cannot be loaded through MicroEmulator's MIDlet class loader.
                    MethodHandle mh = MethodHandles.lookup().unreflect(ms[i]);
                    if (obj != null) {
                        mh = mh.bindTo(obj);
                    }
                    synchronized (game) {
                        try {
                            return mh.invokeWithArguments(args);
                        } catch (Throwable t) {
                            throw new RuntimeException(t);
                        }
                    }
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }
}
