import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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
 * Starts the game the way MicroEmulator's headless mode does, in this JVM and with the system
 * class loader, so tests read the game's statics; platform requests are recorded instead of
 * opening a browser. The MIDlet can start once per JVM (each test class runs in its own).
 */
final class Emulator {
    /**
     * URLs passed to platformRequest, in order; returning false tells the MIDlet it need not exit
     * first.
     */
    static final Vector requests = new Vector();

    static void start() throws Exception {
        start("memory");
    }

    static void start(String rms) throws Exception {
        start(rms, "320");
    }

    /**
     * Starts the game with the record stores in memory or in files under user.home, on a device
     * 240 pixels wide and the given height.
     */
    static void start(String rms, String height) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Loaded through the MIDlet's class so resources come from the game's class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.addElement(url);
                return false;
            }
        };
        Common common = new Common(context);
        List params = new ArrayList();
        // The system class loader lets tests see the game's statics; target/game.jad must exist
        // before a test runs.
        String[] args = {"--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", height,
                "GMIDlet", "--propertiesjad", "target/game.jad"};
        for (int i = 0; i < args.length; i++) {
            params.add(args[i]);
        }
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Starts the game and waits for the first panel after loading. */
    static void startToMenus() throws Exception {
        startToMenus("memory");
    }

    static void startToMenus(String rms) throws Exception {
        start(rms);
        waitForMenus();
    }

    /** Waits for the first panel after loading. */
    static void waitForMenus() throws InterruptedException {
        waitFor("menus", new Condition() {
            public boolean holds() {
                // State 2 with a panel shown is the menu state the tests wait for; round() waits
                // for state 3.
                return GameView.state == 2 && LevelSelectScreen.instance.currentPanel != null;
            }
        }, 60000);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms; a timeout fails the test with the name of what it waited for.
     */
    static void waitFor(String what, Condition condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key on the display, then gives the menu loop time to act. */
    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // The pause gives the game's loop time to handle the key; tests rely on it between keys.
        Thread.sleep(250);
    }

    static void keys(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            // Each character is sent as its char code, which is the MIDP key code for digits, '#'
            // and '*'.
            key(digits.charAt(i));
        }
    }

    /** Waits up to ten seconds for the condition. */
    static void until(String what, Condition condition) throws InterruptedException {
        waitFor(what, condition, 10000);
    }

    /** Waits for a panel with all the given flags to be shown and returns it. */
    static MenuList panelWith(final int flags) throws InterruptedException {
        until("panel with flags " + Integer.toHexString(flags), new Condition() {
            public boolean holds() {
                // Every bit in flags must be set; other bits may be set too.
                return panel() != null && (panel().flags & flags) == flags;
            }
        });
        return panel();
    }

    /** Waits for the given panel to be shown. */
    static void shows(final MenuList expected) throws InterruptedException {
        until("panel", new Condition() {
            public boolean holds() {
                return panel() == expected;
            }
        });
    }

    /** First launch: picks the language at the index and answers the sound prompt. */
    static void pickLanguageAndSound(int language, boolean sound) throws InterruptedException {
        // Flag 0x1000 marks the language panel and 0x2000 the sound prompt.
        panelWith(0x1000);
        choose(language);
        panelWith(0x2000);
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        shows(LevelSelectScreen.instance.defaultPanel);
    }

    /** Opens Play on the main menu and returns the level menu. */
    static MenuList openLevelMenu() throws InterruptedException {
        choose(0);
        until("level menu", () -> panel() != LevelSelectScreen.instance.defaultPanel);
        return panel();
    }

    /** Starts the game in English without sound, turns the code overlay on and opens the level menu. */
    static MenuList startToLevelMenu() throws Exception {
        startToMenus();
        pickLanguageAndSound(0, false);
        // #000* turns on the code overlay that #22* needs.
        keys("#000*");
        return openLevelMenu();
    }

    /** Waits for a round to run and returns it. */
    static GameScene round() throws InterruptedException {
        // frameTime > 0 waits until the round has run a frame.
        until("a running round", () -> GameView.state == 3 && GameView.scene != null && GameData.frameTime > 0);
        return (GameScene) GameView.scene;
    }

    /** Waits for the panel that follows a round. */
    static MenuList afterRound() throws InterruptedException {
        until("round over", () -> GameView.state == 2 && panel() != null);
        return panel();
    }

    /** Clears the running stage with the code #22* (the code overlay must show). */
    static MenuList clearStage() throws InterruptedException {
        keys("#22*");
        return afterRound();
    }

    /** Clears both stages of the running level; returns the level-done panel. */
    static MenuList clearLevel() throws InterruptedException {
        clearStage();
        key(SOFT_LEFT);
        round();
        return clearStage();
    }

    /** Moves the focus of the current panel to the item at the index and fires it. */
    static void choose(final int index) throws InterruptedException {
        focus(index);
        key(FIRE);
    }

    static void focus(final int index) throws InterruptedException {
        // The focus wraps, so 20 presses reach any focusable item of a short panel; an item that
        // cannot take the focus fails.
        for (int i = 0; i < 20 && panel().selectedIndex != index; i++) {
            key(DOWN);
        }
        if (panel().selectedIndex != index) {
            throw new AssertionError("cannot focus item " + index);
        }
    }

    /** Whether the game's frame loop has ended. */
    static boolean loopEnded() {
        // The loop has ended when no thread has GameView.run on its stack.
        java.util.Iterator traces = Thread.getAllStackTraces().values().iterator();
        while (traces.hasNext()) {
            StackTraceElement[] trace = (StackTraceElement[]) traces.next();
            for (int i = 0; i < trace.length; i++) {
                if (trace[i].getClassName().equals("GameView") && trace[i].getMethodName().equals("run")) {
                    return false;
                }
            }
        }
        return true;
    }

    static MenuList panel() {
        return LevelSelectScreen.instance.currentPanel;
    }

    /**
     * Negative key codes for the arrows, fire and soft keys; digits and symbols are sent as
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
