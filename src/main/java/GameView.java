import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

abstract class GameView extends Canvas implements Runnable {

    /** Singleton instance for cross-part operations. */
    private static GameView instance = null;

    /**
     * Navigation state:
     *   0 (0x00) — Not started.
     *   1 (0x01) — Loading assets (levels, sprites, language).
     *   2 (0x02) — Menu / UI screens.
     *   3 (0x03) — In-game.
     *   4 (0x04) — Exit requested; run() leaves its loop.
     *   5 (0x05) — Slide-open message shown.
     */
    public static int state;

    /**
     * Rendering phase, read by paint():
     *   1 (0x01) — Loading (onFirstShow).
     *   2 (0x02) — Menu / panel rendering.
     *   3 (0x03) — In-game rendering.
     *   4 (0x04) — Pause frame (onPaintExtra).
     *   5 (0x05) — Slide-open message overlay.
     */
    private static volatile int phase;

    /** The game loop thread. */
    private static Thread thread;

    /** Current game scene, null when no game is running. */
    public static GameData scene;
    /** Canvas width in pixels, cached from getWidth(). */
    public static int screenWidth;
    /** Canvas height in pixels, cached from getHeight(). */
    public static int screenHeight;

    /** Last key pressed by the player, consumed each frame. */
    public static int pendingKey;
    /** True when no record stores exist yet (first launch). */
    private static boolean firstLaunch;

    /** Number of available languages (-1 until loaded). */
    public static int langCount = -1;
    /** Index of the selected language (-1 until chosen). */
    public static int langIndex = -1;
    /** Codes of the available languages, read from /lang. */
    public static String[] langCodes;
    /** Localized message catalogue. */
    public static String[] messages;

    /** Portal URL from /lang, resolved through the JAD properties. */
    public static String portalUrl;
    /** Community URL from /lang, resolved through the JAD properties. */
    public static String communityUrl;

    // Demo build settings from /lang.

    public static boolean demoMode;
    /** Per-language demo messages and URLs (keys ending in "__" plus the 2-char language code). */
    public static String[] demoMessages;
    public static String[] demoUrls;

    // Debug code input state.

    private int keyBuffer;
    private int keyDigits;
    private boolean debugVisible = false;
    private boolean inputActive;
    private boolean pendingInput;

    /** Panel shown in the menu phase. */
    protected MenuList currentPanel;
    /** Panel created by createMainPanel(). */
    protected MenuList defaultPanel;
    /** Panel shown when leaving a running game. */
    protected MenuList menuPanel;

    /** Guards message reloading against panel painting. */
    private final Object paintLock = new Object();

    // Show/hide tracking — set by showNotify/hideNotify, consumed in run() loop.

    /** Set by showNotify(), cleared by hideNotify(). */
    private volatile boolean shown;
    /** Set by hideNotify(), cleared in handlePauseResume(). */
    private volatile boolean hidden;

    // Timing and state tracking.

    /** Number of loading ticks so far. */
    static int tickCount;
    /** Set after a suspend while a menu was shown; the next key press restarts the menu sound. */
    private static boolean pauseFlag;
    /** Set on the first key press. */
    static boolean justStarted;
    /** Time the canvas was created. */
    static long startTime;

    /** Time of the first key press, 0 until then. */
    static int firstInputTime;
    /** Random value taken at the first key press. */
    static int inputRandom;
    /** GMIDlet state 1 saved before createSoundPrompt() clears it (-1 until then). */
    protected static byte savedSoundState = -1;

    /** Set by repaintNow(), cleared by paint(). */
    private static volatile boolean repaintPending;
    /** Pre-wrapped lines for the "slide closed" modal overlay. */
    private static String[] overlayLines;
    /** Saved state/phase from before a resize modal was entered. */
    private static int savedState;
    private static int savedPhase;

    public GameView() {
        super();
        instance = this;
        new Random(System.currentTimeMillis());
        startTime = System.currentTimeMillis();
        GMIDlet.setState(5, 1);
        GMIDlet.setState(6, 1);
    }

    /**
     * Truncates to int. Only differences between two recent values are meaningful.
     */
    static int currentTimeInt() {
        return (int) System.currentTimeMillis();
    }

    // ---- Canvas lifecycle ----

    /**
     * Starts the game loop thread.
     */
    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Exit game immediately, let the thread shut down at the end of the current iteration.
     */
    public static void requestExit() {
        state = 4;
        SoundPlayer.stopAndWait();
    }

    public void showNotify() {
        shown = true;
    }

    public void hideNotify() {
        hidden = true;
        shown = false;
        SoundPlayer.stopAndWait();
        GameData gd = scene;
        if (gd != null) {
            gd.pause();
        }
    }

    // ---- Input handling ----

    /**
     * Pauses the frame loop after the user suspended the application.
     *
     * @return {@code true} if the application was hidden and is shown again,
     *         {@code false} when it was not hidden.
     */
    private boolean handlePauseResume() {
        // Outer loop: a hideNotify() that arrives while this method waits for showNotify() sets
        // hidden again and restarts the wait. It only returns once the canvas is shown with no
        // newer hide pending.
        if (hidden) {
            do {
                hidden = false;
                // Records that a menu other than menuPanel was up during the suspend, so the first
                // key after resuming restarts the menu sound instead of playing it right away.
                if (phase != 3 && currentPanel != menuPanel) {
                    pauseFlag = true;
                }
                // Poll for showNotify()
                do {
                    Draw.sleep(100);
                } while (!shown);
            } while (hidden);
            return true;
        }
        return false;
    }

    /**
     * Handles key presses: debug code input, game keys and menu keys.
     */
    public void keyPressed(int keyCode) {
        // keyCodes comes from the /l file, so this key remap only works after loadLevelData().
        // Before that both entries hold their initial values.
        if (keyCode == GMIDlet.keyCodes[13]) {
            keyCode = GMIDlet.keyCodes[12];
        }
        if (state == 5) {
            // Keys are ignored while the slide message is shown.
            return;
        }
        // Capture time and seed on the first interaction.
        if (firstInputTime == 0) {
            justStarted = true;
            firstInputTime = currentTimeInt();
            inputRandom = Draw.nextRandom(32);
        }
        // Debug code input mode — accumulates nibble digits into keyBuffer.
        if (inputActive) {
            if (keyCode == '*') {
                // keyBuffer==0 with three digits means the code "000" followed by '*', which
                // toggles the overlay. Any other code is queued for onCommand() only while the
                // overlay is visible.
                if (keyBuffer == 0 && keyDigits == 3) {
                    debugVisible = !debugVisible;
                } else {
                    pendingInput = debugVisible;
                }
                inputActive = false;
            } else if (keyDigits != 4 && keyCode >= '0' && keyCode <= '9') {
                keyBuffer = (keyBuffer << 4) | (keyCode - '0');
                keyDigits++;
            } else {
                // Other keys cancel input without toggling debug overlay.
                inputActive = false;
            }
            return;
        }
        if (keyCode == '#') {
            // '#' starts code input when the debug overlay is on or no game is running.
            if (debugVisible || scene == null) {
                keyBuffer = 0;
                keyDigits = 0;
                inputActive = true;
            }
            return;
        }

        // In-game keys go straight to the scene on the event thread. Other keys are stored in
        // pendingKey for the menu loop, and only the last press per frame is kept.
        if (phase == 3) {
            scene.onKey(keyCode);
        } else {
            pendingKey = keyCode;
        }
    }

    /**
     * Handles key release events.
     */
    public void keyReleased(int keyCode) {
        if (phase == 3) {
            scene.onKeyReleased(keyCode);
        }
    }

    /**
     * Maps a device key code to an internal action index, or {@code -1} if not applicable.
     */
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 1;
            case -6:
                return 0;
            case -5:
                return 3;
            case -4:
                return 10;
            case -3:
                return 9;
            case -2:
                return 8;
            case -1:
                return 7;
            case Canvas.KEY_NUM0:
                return 14;
            default:
                return -1;
        }
    }

    // ---- Thread entry point and frame loop ----

    public void run() {
        try {
            GameView canvas = this;
            if (GMIDlet.display.getCurrent() != canvas) {
                GMIDlet.display.setCurrent(canvas);
            }
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            // No record stores at all means first launch. In that case, saved state is not read,
            // and the state is saved once after loading.
            firstLaunch = RecordStore.listRecordStores() == null;
            MenuList.canvas = canvas;
            while (state != 4) {
                switch (state) {
                    case 0: {
                        state = 1;
                        phase = 1;
                        canvas.sizeChanged(screenWidth, screenHeight);
                        // sizeChanged() above can switch straight into the slide modal when the
                        // start height is 240. The repaint shows the message before loading
                        // starts, and state 5 then defers loading until the slide closes.
                        if (phase == 5) {
                            // Show the slide message right away.
                            repaintNow();
                        }
                        break;
                    }
                    case 1: { // Asset loading pass.
                        if (!firstLaunch) {
                            canvas.loadState(0);
                        }
                        boolean hasMultipleLangs = canvas.loadLanguages();
                        canvas.tick();
                        canvas.loadLevelData();
                        canvas.tick();
                        canvas.loadSprites();
                        canvas.loadFont();
                        canvas.tick();

                        // Read localized images and messages.
                        canvas.reloadMessages();
                        canvas.tick();

                        // onLoad() — wrap up loading after the last tick.
                        while (!canvas.tick()) {
                            Draw.sleep(200);
                        }
                        canvas.onLoad();
                        // On first launch with several languages, the language choice comes first.
                        canvas.defaultPanel = canvas.createMainPanel();
                        if (firstLaunch) {
                            if (hasMultipleLangs) {
                                canvas.setPanel(canvas.createLanguagePanel());
                            } else {
                                canvas.setPanel(canvas.createSoundPrompt());
                            }
                        } else {
                            canvas.setPanel(canvas.createSoundPrompt());
                        }
                        canvas.onInit();
                        if (firstLaunch) {
                            canvas.saveState(0);
                        }
                        state = 2;
                        phase = 2;
                        pendingKey = 0;
                        break;
                    }
                    case 2: { // Menu / panel navigation.
                        while (state == 2) {
                            boolean wasPaused = canvas.handlePauseResume();
                            // Plays the menu sound on resume only with no scene and no pauseFlag.
                            // With pauseFlag set, the sound waits for the next key press.
                            if (wasPaused && scene == null && !pauseFlag) {
                                SoundPlayer.playSound(0);
                            }
                            if (canvas.pendingInput) {
                                canvas.pendingInput = false;
                                canvas.onCommand(canvas.keyBuffer, canvas.keyDigits);
                            }
                            int key = pendingKey;
                            pendingKey = 0;
                            if (key != 0) {
                                if (pauseFlag) {
                                    pauseFlag = false;
                                    if (scene == null) {
                                        SoundPlayer.playSound(0);
                                    }
                                }
                                canvas.handlePanelKey(canvas.currentPanel, key);
                                if (state != 2) {
                                    break;
                                }
                            }
                            int frameStart = currentTimeInt();
                            repaintNow();
                            // Targets about 83 ms per menu frame (roughly 12 fps). If painting
                            // took 20 ms, it sleeps 63 ms. The sleep is capped at 100 ms, which
                            // matters after a wrapped clock. Below 10 ms left it only yields.
                            int remainingMs = 83 - (currentTimeInt() - frameStart);
                            if (remainingMs > 10) {
                                Draw.sleep(Math.min(100, remainingMs));
                            } else {
                                Thread.yield();
                            }
                        }
                        break;
                    }
                    case 3: { // Active gameplay.
                        while (state == 3) {
                            pendingKey = 0;
                            boolean wasPaused = canvas.handlePauseResume();
                            boolean pauseRequested = GameData.pauseRequested;
                            // A resume after suspend, or a pause request, both drop back to the
                            // menu panel. The sound is stopped explicitly only for the pause
                            // case, because hideNotify() already stopped it on suspend.
                            if (wasPaused || pauseRequested) {
                                if (pauseRequested) {
                                    scene.pause();
                                }
                                state = 2;
                                // Leave the running game for the menu panel.
                                LevelSelectScreen.instance.buildPauseMenu();
                                canvas.menuPanel.layout();
                                canvas.setPanel(canvas.menuPanel);
                                if (!wasPaused) {
                                    SoundPlayer.stopAndWait();
                                }
                                break;
                            }
                            if (canvas.pendingInput) {
                                canvas.pendingInput = false;
                                canvas.onCommand(canvas.keyBuffer, canvas.keyDigits);
                            }
                            // The game loop does no drawing or timing of its own. It only polls
                            // for the end of the game, and rendering and keys run through the
                            // scene.
                            if (GameData.runFrame()) {
                                canvas.restartGame();
                            }
                        }
                        break;
                    }
                    case 5: { // Slide-closed modal.
                        repaintNow();
                        Draw.sleep(200);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any error ends the game loop.
        }
        // Runs after every exit from the loop, including one caused by an exception.
        new VSERV_BCI_CLASS_000(GMIDlet.midlet).showAtEnd();
    }

    /**
     * Called at the end of loading, after the first panel has been set.
     */
    protected void onInit() {
    }

    /**
     * Called from paint() while assets are loading.
     */
    protected void onFirstShow() {
    }

    /**
     * Called after the loading ticks, before the first panels are created.
     */
    protected void onLoad() {
    }

    /**
     * Advances the load progress counter.
     */
    protected boolean tick() {
        tickCount++;
        return true;
    }

    /**
     * Advances load progress while assets are loading; does nothing otherwise.
     */
    public static void tickIfLoading() {
        if (instance != null && state == 1) {
            instance.tick();
        }
    }

    /**
     * Loads the bitmap font, if the game has one.
     */
    protected final void loadFont() {
        if (!FontUtil.hasFontFile()) {
            return;
        }
        InputStream fontStream = getClass().getResourceAsStream(FontUtil.fontFile);
        new StringBuffer().append("missing font file: ").append(FontUtil.fontFile).toString();
        try {
            DataInputStream dis = new DataInputStream(fontStream);
            FontUtil.loadFont(dis);
        } catch (Exception e) {
        } finally {
            try {
                fontStream.close();
            } catch (Exception e) {
            }
        }
    }

    // ---- Language management ----

    /**
     * Loads the translations that are available for this game.
     */
    private boolean loadLanguages() {
        InputStream langStream = getClass().getResourceAsStream("/lang");
        if (langStream == null) {
            langCount = 0;
            langCodes = null;
            return false;
        }
        try {
            DataInputStream dis = new DataInputStream(langStream);
            langCodes = Draw.readStrings(dis);
            langCount = 0;
            // Compacts langCodes in place so the first langCount entries are codes with an /l18n__
            // file. Slots from langCount onward may still hold stale codes, while array length
            // stays the original count.
            for (int i = 0; i < langCodes.length; i++) {
                String locPath = "/l18n__".concat(langCodes[i]);
                InputStream testStream = getClass().getResourceAsStream(locPath);
                if (testStream == null) {
                    langCodes[i] = null;
                } else {
                    testStream.close();
                    langCodes[langCount] = langCodes[i];
                    langCount++;
                }
            }
            // Per-language demo tables are sized to the codes that remain. Keys are matched only
            // against those first langCount entries.
            demoUrls = new String[langCount];
            demoMessages = new String[langCount];
            // Reads key/value pairs until EOFException ends the loop through the catch. That is
            // the normal way out, not an error. "demo" is a flag key with no value.
            while (true) {
                String key = dis.readUTF();
                if ("demo".equals(key)) {
                    demoMode = true;
                    continue;
                }
                String value = dis.readUTF();
                int keyLen = key.length();
                if ("portalURL".equals(key)) {
                    GameView.portalUrl = resolveUrl(value);
                }
                if ("bonusURL".equals(key)) {
                    // bonusURL is resolved but not stored.
                    resolveUrl(value);
                }
                if ("communityURL".equals(key)) {
                    GameView.communityUrl = resolveUrl(value);
                }
                if (key.startsWith("demoURL__")) {
                    int prefixLen = "demoURL__".length();
                    // Only keys with exactly a 2-character language suffix count. For example,
                    // "demoURL__en" is 11 characters, 9 plus 2.
                    if (keyLen == prefixLen + 2) {
                        for (int ln = 0; ln < langCount; ln++) {
                            if (key.startsWith(langCodes[ln], keyLen - 2)) {
                                demoUrls[ln] = resolveUrl(value);
                            }
                        }
                    }
                }
                if (key.startsWith("demoMsg__")) {
                    int prefixLen = "demoMsg__".length();
                    if (keyLen == prefixLen + 2) {
                        for (int ln = 0; ln < langCount; ln++) {
                            if (key.startsWith(langCodes[ln], keyLen - 2)) {
                                demoMessages[ln] = value;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                langStream.close();
            } catch (Exception ex) {
            }
        }
        // A language index that was already valid is kept and the method returns false. Otherwise
        // the locale prefix chooses, with 0 as fallback. For example, locale "de-DE" matches code
        // "de". The return value is true only when there is a real choice of language.
        if (langIndex < 0 || langIndex >= langCount) {
            String locale = System.getProperty("microedition.locale");
            if (locale == null) {
                langIndex = 0;
            } else {
                langIndex = 0;
                while (langIndex < langCount && !locale.startsWith(langCodes[langIndex])) {
                    langIndex++;
                }
                if (langIndex >= langCount) {
                    langIndex = 0;
                }
            }
            return langCount > 1;
        }
        return false;
    }

    // ---- Data file I/O ----

    /**
     * Reads the /l data file: the key table, image sets and sounds, then subclass data.
     */
    private void loadLevelData() {
        InputStream dataStream = getClass().getResourceAsStream("/l");
        try {
            DataInputStream dis = new DataInputStream(dataStream);
            dis.readShort();
            dis.readFully(GMIDlet.keyCodes);
            tick();
            dis.readByte();
            int tileCount = dis.readByte() & 0xFF;
            GMIDlet.initImages(18);
            int tileIdx = 0;
            // Each image set may reserve several slots through its imageStates value. The extra
            // sets in the group are read into slot 0 only to move the stream forward. A value of 0
            // still moves on by one slot.
            while (tileIdx < tileCount) {
                GMIDlet.readImageSet(dis, GMIDlet.images, GMIDlet.imageStates, tileIdx, -1);
                int slotCount = GMIDlet.imageStates[tileIdx];
                tileIdx += Math.max(1, slotCount);
                while (slotCount > 1) {
                    GMIDlet.readImageSet(dis, GMIDlet.images, GMIDlet.imageStates, 0, -1);
                    slotCount--;
                }
                tick();
            }
            SoundPlayer.loadSounds(dis);
            readMoreData(dis);
        } catch (Exception e) {
        } finally {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Override to read additional data from the /l stream after loadLevelData().
     *
     * @param dis the data stream positioned right after the sounds
     */
    protected void readMoreData(DataInputStream dis) {
    }

    // ---- Sprite loading ----

    private void loadSprites() {
        InputStream spriteStream = getClass().getResourceAsStream("/spr");
        try {
            DataInputStream dis = new DataInputStream(spriteStream);
            int imageCount = dis.readShort();
            MapSprite.initSprites(imageCount);
            MapSprite.loadSpriteData(dis);
            int groupCount = dis.readShort();
            MapSprite.allocateTable(groupCount);
            MapSprite sharedDefault = null;
            for (int i = 0; i < groupCount; i++) {
                MapSprite groupSprite = new MapSprite();
                groupSprite.index = i;
                groupSprite.load(dis);
                MapSprite toStore;
                // Groups with no flags all share the first such sprite. linkSprite() then runs
                // over the final table.
                if (groupSprite.getFlags() == 0) {
                    if (sharedDefault == null) {
                        sharedDefault = groupSprite;
                        toStore = groupSprite;
                    } else {
                        toStore = sharedDefault;
                    }
                } else {
                    toStore = groupSprite;
                }
                MapSprite.sprites[i] = toStore;
            }
            for (int i = 0; i < groupCount; i++) {
                MapSprite.linkSprite(i);
            }
            MapSprite.finishLoading();
        } catch (Exception e) {
        } finally {
            try {
                spriteStream.close();
            } catch (Exception ex) {
            }
        }
    }

    // ---- Game lifecycle ----

    /**
     * Starts the game: creates, initializes and starts the scene.
     */
    protected final void startGame() {
        // Stops sound after the pause frame and before the scene is created, so no menu sound
        // overlaps the start of the game.
        setPanel(null);
        pauseGame();
        SoundPlayer.stopAndWait();
        scene = createScene();
        scene.init();
        scene.start();
        state = 3;
        phase = 3;
        pauseFlag = false;
    }

    /**
     * Creates the game scene; subclasses must override.
     */
    protected GameData createScene() {
        throw new IllegalArgumentException();
    }

    /**
     * Ends the running game and returns to the menus.
     */
    protected void restartGame() {
        SoundPlayer.stopAndWait();
        state = 2;
        phase = 2;
        GameData.stopGame();
        scene = null;
        SoundPlayer.playSound(0);
    }

    /**
     * Resumes the game after it was paused.
     */
    protected void resumeGame() {
        setPanel(null);
        pauseFlag = false;
        scene.start();
        state = 3;
        phase = 3;
    }

    // ---- Screen rendering ----

    /**
     * Render the current rendering phase. Runs only when the frame loop explicitly
     * requests it via {@link #repaintNow()}.
     */
    public synchronized void paint(Graphics canvasGraphics) {
        FontUtil.graphics = canvasGraphics;
        GMIDlet.graphics = canvasGraphics;
        // paint() draws only when repaintNow() asked for it. System repaints (expose, resize)
        // return early, so the last frame stays on screen and the game state is not touched from
        // the event thread.
        if (!repaintPending) {
            return;
        }
        try {
            Graphics gfx = GMIDlet.graphics;
            int tx = gfx.getTranslateX();
            int ty = gfx.getTranslateY();
            gfx.translate(-tx, -ty);
            switch (phase) {
                case 1:
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    onFirstShow();
                    break;
                case 2:
                    drawPanel(currentPanel);
                    break;
                case 3:
                    scene.render();
                    break;
                case 4:
                    onPaintExtra();
                    break;
                case 5: {
                    Graphics g = GMIDlet.graphics;
                    int cw = getWidth();
                    int ch = getHeight();
                    Font font = g.getFont();
                    g.setColor(0);
                    g.setClip(0, 0, cw, ch);
                    g.fillRect(0, 0, cw, ch);
                    g.setColor(16777215);
                    int lineH = font.getHeight();
                    int cx = cw / 2;
                    int cy = (ch - lineH * overlayLines.length) / 2;
                    for (int i = 0; i < overlayLines.length; i++) {
                        g.drawString(overlayLines[i], cx, cy, Graphics.TOP | Graphics.HCENTER);
                        cy += lineH;
                    }
                    break;
                }
            }
            if (debugVisible) {
                int len = 0;
                char[] buf = Draw.charBuffer;
                buf[len++] = 'C';
                if (inputActive) {
                    buf[len++] = '#';
                    int shift = (keyDigits << 2) - 4;
                    for (int i = 0; i < keyDigits; i++) {
                        int nib = (keyBuffer >> shift) & 0xF;
                        buf[len++] = (char) (nib + '0');
                        shift -= 4;
                    }
                }
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(65280);
                gfx.drawChars(buf, 0, len, 0, 0, 0);
            }
        } catch (Exception e) {
        }
        // The flag is cleared even after an exception, so repaintNow() never waits forever on a
        // frame that failed.
        repaintPending = false;
    }

    // ---- Panel management ----

    /**
     * Makes the given panel current. Null clears the current panel.
     */
    public final void setPanel(MenuList newPanel) {
        // Setting the same panel again does not refresh it. Setting a panel while in game switches
        // rendering to the menu phase.
        if (currentPanel == newPanel) {
            return;
        }
        currentPanel = null;
        if (newPanel != null) {
            currentPanel = newPanel;
            if (phase == 3) {
                phase = 2;
            }
            currentPanel.refresh();
        }
    }

    public static MenuList createMenuPanel() {
        int panelHeight = Draw.randomRange(100, 100);
        MenuList panel = new MenuList(screenWidth - 50, panelHeight);
        panel.centerX = screenWidth / 2;
        panel.defaultTop = 100;
        panel.anchor = Graphics.TOP | Graphics.HCENTER;
        panel.flags = 32;
        panel.listener = instance;
        return panel;
    }

    public static MenuList createSmallPanel() {
        int panelHeight = Draw.randomRange(30, 100);
        MenuList panel = new MenuList(screenWidth - 50, panelHeight);
        panel.centerX = screenWidth / 2;
        panel.defaultTop = 30;
        panel.anchor = Graphics.TOP | Graphics.HCENTER;
        panel.flags = 32;
        panel.listener = instance;
        return panel;
    }

    public static MenuItem createTextItem(int style, String[] options) {
        String text = options[2];
        String[] lines = MenuList.wrapText(text, screenWidth - 56, 2);
        MenuItem item = new MenuItem(8, 0, lines);
        item.kind = 1;
        item.align = 2;
        item.options = options;
        return item;
    }

    public static MenuItem createButton(int style, String[] options) {
        MenuItem item = new MenuItem(0, style);
        item.kind = 1;
        item.align = 2;
        item.options = options;
        return item;
    }

    public static MenuItem createLabelItem(String caption) {
        MenuItem item = new MenuItem(0, caption);
        item.kind = 1;
        item.align = 2;
        return item;
    }

    /**
     * Creates a message panel with the given text and softkey actions.
     */
    protected final MenuList createMessagePanel(String text, MenuItem leftAction, MenuItem rightAction) {
        int panelHeight = Draw.randomRange(30, 60);
        MenuList panel = new MenuList(screenWidth - 50, panelHeight);
        panel.flags |= 16;
        panel.centerX = (screenWidth >> 1);
        panel.defaultTop = 30;
        panel.anchor = Graphics.TOP | Graphics.HCENTER;
        panel.addItem(2, text);
        panel.confirmItem = leftAction;
        panel.backItem = rightAction;
        panel.layout();
        panel.listener = this;
        return panel;
    }

    protected final MenuList createConfirmPanel(MenuItem leftAction, MenuList backPanel, String text) {
        MenuItem rightSoftkey = null;
        if (backPanel != null) {
            rightSoftkey = new MenuItem(3, 10, backPanel);
        }
        return createMessagePanel(text, leftAction, rightSoftkey);
    }

    protected final MenuList createDialog(MenuItem leftAction, MenuList backPanel, String text) {
        MenuItem rightSoftkey = null;
        if (backPanel != null) {
            rightSoftkey = new MenuItem(3, 5, backPanel);
        }
        return createMessagePanel(text, leftAction, rightSoftkey);
    }

    private static MenuList createInfoPanel() {
        int panelHeight = Draw.randomRange(20, 40);
        MenuList panel = new MenuList(screenWidth - 40, panelHeight);
        panel.flags = 264;
        panel.anchor = Graphics.TOP | Graphics.LEFT;
        panel.centerX = 20;
        panel.defaultTop = 20;
        return panel;
    }

    /**
     * Loads text from the localization file into a display panel.
     */
    private MenuList loadPanelText(MenuList panel, int extraBlocks, int pageHint, int offset) {
        String locPath = "/l18n";
        if (langCodes != null) {
            locPath = "/l18n__".concat(langCodes[langIndex]);
        }
        InputStream locStream = getClass().getResourceAsStream(locPath);
        new StringBuffer().append("missing ").append(locPath).toString();
        try {
            DataInputStream dis = new DataInputStream(locStream);
            // Skips the three leading blocks of the /l18n file: a header, the images, and the
            // message table, each prefixed with its length. Then it skips extraBlocks more blocks
            // before reading the text groups.
            dis.skipBytes(dis.readUnsignedShort());
            dis.skipBytes(dis.readUnsignedShort());
            dis.skipBytes(dis.readUnsignedShort());
            for (int i = 0; i < extraBlocks; i++) {
                dis.skipBytes(dis.readUnsignedShort());
            }
            dis.readUnsignedShort();
            readPanelText(panel, dis, 1, offset);
        } catch (Exception e) {
        } finally {
            try {
                locStream.close();
            } catch (Exception ex) {
            }
        }
        return panel;
    }

    protected MenuList readPanelText(MenuList panel, DataInputStream dis, int count, int offset) {
        try {
            if (count == 1) {
                // The first offset groups are skipped, and only the group at offset is read. Each
                // group is a count followed by that many UTF strings.
                for (int j = 0; j < offset; j++) {
                    int n = dis.readShort();
                    while (n-- > 0) {
                        dis.readUTF();
                    }
                }
                int n = dis.readShort();
                while (n-- > 0) {
                    String text = dis.readUTF();
                    String line = "";
                    for (int i = 0; i < text.length(); i++) {
                        // A literal backslash-n pair in the text starts a new panel line. Empty
                        // segments between two breaks still add an empty line, but an empty tail
                        // does not.
                        if (i + 1 < text.length() && text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                            addTextLine(panel, line);
                            line = "";
                            i++;
                        } else {
                            line = new StringBuffer().append(line).append(text.charAt(i)).toString();
                        }
                    }
                    if (line.length() > 0) {
                        addTextLine(panel, line);
                    }
                }
            } else {
                // For multi-page text, each group becomes one page. The list filled last stays
                // current, and the panel then starts on page 0.
                Vector[] pageLists = new Vector[count];
                for (int pageIdx = 0; pageIdx < count; pageIdx++) {
                    int n = dis.readShort();
                    while (n-- > 0) {
                        addTextLine(panel, dis.readUTF());
                    }
                    pageLists[pageIdx] = panel.items;
                    if (pageIdx + 1 < count) {
                        panel.items = new Vector<MenuItem>();
                    }
                }
                panel.pages = pageLists;
                panel.pageIndex = 0;
                panel.reversed = false;
                panel.forward = true;
                panel.items = pageLists[0];
            }
        } catch (Exception e) {
        }
        panel.layout();
        return panel;
    }

    private void addTextLine(MenuList panel, String line) {
        // Lines starting with "@I" need a digit and one optional separator character. Well-formed
        // lines still end in IllegalArgumentException, which aborts the rest of the panel text in
        // readPanelText().
        if (line.startsWith("@I")) {
            int pos = 2;
            int len = line.length();
            if (pos >= len) {
                return;
            }
            int digit = line.charAt(pos) - '0';
            if (digit < 0 || digit > 9) {
                return;
            }
            pos++;
            if (pos < len) {
                char c = line.charAt(pos);
                if (c == ' ') {
                    pos++;
                } else if (c >= '0' && c <= '9') {
                    pos++;
                }
            }
            if (pos >= len) {
                throw new IllegalArgumentException();
            }
            String rest = line.substring(pos);
            MenuItem[] items = new MenuItem[2];
            throw new IllegalArgumentException();
        } else {
            panel.addItem(2, line);
        }
    }

    // ---- Language selection panel ----

    protected MenuList createLanguagePanel() {
        int panelHeight = Draw.randomRange(100, 100);
        MenuList panel = new MenuList(screenWidth - 20, panelHeight);
        panel.flags |= 4640;
        panel.anchor = Graphics.TOP | Graphics.LEFT;
        panel.centerX = screenWidth / 10;
        panel.defaultTop = 100;
        int maxImgHeight = 0;
        // Iterates over the first langCount codes, the ones with an /l18n__ file; item.index keeps
        // the array position.
        for (int i = 0; i < langCount; i++) {
            try {
                Image flagImg = Draw.loadImage("/lp__".concat(langCodes[i]));
                MenuItem item;
                if (flagImg != null) {
                    maxImgHeight = Math.max(maxImgHeight, flagImg.getHeight());
                    item = panel.addItem(0, flagImg);
                } else {
                    item = panel.addItem(0, langCodes[i]);
                }
                item.index = (byte) i;
            } catch (Exception e) {
            }
        }
        MenuItem okButton = new MenuItem(4, null, Draw.loadImage("lpok"));
        panel.confirmItem = okButton;
        panel.listener = this;
        panel.layout();
        return panel;
    }

    // ---- Info panels ----

    protected final MenuList getSoundPrompt() {
        return createSoundPrompt();
    }

    /**
     * Shows the info panel with localized text and the application version.
     */
    protected final void showHelp(MenuItem backAction) {
        MenuList panel = createInfoPanel();
        panel.backItem = backAction;
        if (demoMode) {
            panel.addItem(2, "DEMO");
        }
        loadPanelText(panel, 1, 1, 0);
        panel.addItem(2, "");
        String version = GMIDlet.midlet.getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "0.0.0";
        }
        panel.addItem(2, messages[15].concat(": ").concat(version));
        setPanel(panel);
    }

    /**
     * Shows a panel with the localized text group at the given index.
     */
    protected final MenuList showTextPanel(MenuItem backAction, int panelIndex) {
        MenuList panel = createInfoPanel();
        panel.backItem = backAction;
        loadPanelText(panel, 0, 1, panelIndex);
        setPanel(panel);
        return panel;
    }

    // ---- Panel rendering ----

    /**
     * Draw the current panel's text and other components.
     * */
    protected void drawPanel(MenuList panel) {
        if (panel == null) {
            return;
        }
        if (panel.scrollY < 0) {
            panel.scrollY = panel.defaultY;
            panel.layout();
        }
        onPanelShown(panel);
        Graphics gfx = GMIDlet.graphics;
        gfx.setClip(0, 0, screenWidth, screenHeight);
        // Panels with flag 64 are painted under paintLock, so they never draw while
        // reloadMessages() is replacing the message catalogue.
        if ((panel.flags & 64) != 0) {
            synchronized (paintLock) {
                panel.paint(gfx);
            }
        } else {
            panel.paint(gfx);
        }
        gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
    }

    protected void onPanelShown(MenuList panel) {
    }

    // ---- State persistence ----

    /**
     * Deletes the game's record store.
     */
    public static void clearStorage() {
        Draw.deleteStore("Bomberman3D");
    }

    /**
     * Loads saved state from the record store.
     */
    public final void loadState(int storeVersion) {
        byte[] data = Draw.readRecord(new StringBuffer().append("Bomberman3D").append(storeVersion).toString(), 0);
        DataInputStream dis = null;
        if (data != null) {
            dis = new DataInputStream(new ByteArrayInputStream(data));
        }
        try {
            readState(storeVersion, dis);
        } catch (Exception e) {
        }
    }

    public final void saveState(int storeVersion) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            writeState(storeVersion, dos);
            byte[] serialized = baos.toByteArray();
            Draw.writeRecord(new StringBuffer().append("Bomberman3D").append(storeVersion).toString(), serialized, 0);
        } catch (Exception e) {
        }
    }

    protected void readState(int version, DataInputStream dis) {
    }

    /** Override to persist additional fields. */
    protected void writeState(int version, DataOutputStream dos) {
    }

    // ---- Localized message loading ----

    protected final void reloadMessages() {
        String locPath = "/l18n";
        if (langCodes != null) {
            locPath = "/l18n__".concat(langCodes[langIndex]);
        }
        InputStream locStream = getClass().getResourceAsStream(locPath);
        new StringBuffer().append("missing ").append(locPath).toString();
        try {
            synchronized (paintLock) {
                DataInputStream dis = new DataInputStream(locStream);
                readMessages(dis);
            }
        } catch (Exception e) {
        } finally {
            try {
                locStream.close();
            } catch (Exception ex) {
            }
        }
        MenuList cp = currentPanel;
        if (cp != null) {
            cp.refresh();
        }
    }

    private void readMessages(DataInputStream dis) throws IOException {
        dis.readShort();
        int imageCount = dis.readUnsignedShort();
        // The arrays are allocated on the first load only. A later language switch reuses them and
        // clears entries, so the new file must not have more entries than the first.
        if (GMIDlet.secondaryImages == null) {
            GMIDlet.secondaryImages = new Image[imageCount];
            GMIDlet.secondaryImageStates = new byte[imageCount];
        }
        for (int i = 0; i < imageCount; i++) {
            GMIDlet.secondaryImages[i] = null;
            GMIDlet.secondaryImageStates[i] = 0;
        }
        Draw.readImages(dis, GMIDlet.secondaryImages, GMIDlet.secondaryImageStates, imageCount);
        dis.readShort();
        messages = mergeMessages(messages, dis);
        // Entries 60 to 63 are computed after the merge. The catalogue must have at least 64
        // slots, and entries 57 and 58 must be loaded first.
        messages[60] = new StringBuffer().append(messages[57]).append(" / ").append(messages[58]).toString();
        messages[61] = "//";
        messages[62] = "////";
        messages[63] = "//////";
        dis.readShort();
        readExtra(dis);
    }

    protected void readExtra(DataInputStream dis) {
    }

    /**
     * Reads a message array from the data stream and copies it into the existing array, if there is one.
     */
    public static String[] mergeMessages(String[] existing, DataInputStream dis) {
        String[] incoming = Draw.readStrings(dis);
        String[] result;
        if (existing == null) {
            result = incoming;
        } else {
            new StringBuffer().append("illegal messages: old=").append(existing.length).append(" new=").append(incoming.length).toString();
            // Copies the incoming messages over the existing ones by index and keeps the old
            // array. Entries beyond the incoming length keep their earlier text, and a longer
            // incoming table throws.
            for (int i = 0; i < incoming.length; i++) {
                existing[i] = incoming[i];
            }
            result = existing;
        }
        return result;
    }

    // ---- Repaint mechanism and panel interaction ----

    /** Requests a repaint and waits until paint() has run. */
    public static void repaintNow() {
        repaintPending = true;
        Canvas canvas = instance;
        canvas.repaint();
        canvas.serviceRepaints();
        // Blocks the calling thread until paint() has cleared the flag. If the canvas is hidden
        // and paint() is never called, this loop waits until it is shown again. It must not be
        // called from the event thread while paint() is pending, or both wait on each other.
        while (repaintPending) {
            Draw.sleep(10);
        }
    }

    /**
     * Handles a key for the given panel, turning pages of multi-page panels.
     */
    protected void handlePanelKey(MenuList panel, int key) {
        if (panel == null) {
            return;
        }
        if (panel.pages != null) {
            // Keys other than the two keyCodes codes and '4'/'6' go to the panel itself. Those
            // four keys only turn pages.
            if (key != GMIDlet.keyCodes[10] && key != GMIDlet.keyCodes[9] && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6) {
                panel.handleKey(key);
                return;
            }
            if (key == GMIDlet.keyCodes[10] || key == Canvas.KEY_NUM6) {
                // forward is true while there is a next page and reversed is true while there is a
                // previous one. At the last or first page, a key in that direction does nothing.
                if (panel.forward) {
                    panel.reversed = true;
                    int newIdx = panel.pageIndex + 1;
                    panel.pageIndex = newIdx;
                    if (newIdx == panel.pages.length - 1) {
                        panel.forward = false;
                    } else {
                        panel.forward = true;
                    }
                }
            } else if (panel.reversed) {
                panel.forward = true;
                int newIdx = panel.pageIndex - 1;
                panel.pageIndex = newIdx;
                if (newIdx == 0) {
                    panel.reversed = false;
                } else {
                    panel.reversed = true;
                }
            }
            panel.items = panel.pages[panel.pageIndex];
            panel.layout();
        } else {
            panel.handleKey(key);
        }
    }

    /**
     * Paints one frame in phase 4, then restores the previous phase.
     */
    protected void pauseGame() {
        // Used right before a scene is started so one phase-4 frame is drawn. The phase is
        // restored once the frame has been painted.
        int savedPhase = phase;
        phase = 4;
        repaintNow();
        phase = savedPhase;
    }

    /** Override to render graphics for phase 4. */
    protected void onPaintExtra() {
    }

    /**
     * Called with a debug code entered via '#'; override to handle it.
     */
    protected boolean onCommand(int value, int part) {
        return true;
    }

    // ---- Protected helpers for subclasses ----

    /**
     * Builds the first prompt shown after loading; its action leads to the default panel.
     */
    private MenuList createSoundPrompt() {
        MenuList nextPanel = defaultPanel;
        // Saves GMIDlet state 1 before clearing it, so it can be restored later through
        // savedSoundState.
        savedSoundState = GMIDlet.getState(1);
        GMIDlet.setState(1, 0);
        MenuItem soundOnItem = new MenuItem(3, 9, nextPanel);
        soundOnItem.index = 1;
        MenuList prompt = createConfirmPanel(soundOnItem, nextPanel, messages[37]);
        prompt.flags |= 8192;
        return prompt;
    }

    protected abstract MenuList createMainPanel();

    /**
     * Handles the action of a menu item.
     */
    protected abstract void onPanelAction(MenuItem item, MenuList panel);

    protected void onPanelEvent(MenuList panel, int keyCode) {
    }

    // ---- URL utilities ----

    /**
     * Opens a URL in an external browser and destroys the app.
     */
    protected static void openUrl(String url) {
        SoundPlayer.stopAndWait();
        try {
            GMIDlet.midlet.platformRequest(url);
        } catch (Exception e) {
        }
        // The app is destroyed even when the platform request failed.
        GMIDlet.midlet.destroyApp(true);
    }

    /**
     * Resolves "jad:KEY|params" references through the JAD properties, appending
     * the encoded property value as a url parameter.
     */
    private static String resolveUrl(String rawUrl) {
        if (!rawUrl.startsWith("jad:")) {
            return rawUrl;
        }
        String part = rawUrl.substring("jad:".length());
        // 124 is '|'. "jad:KEY|params" gives params plus "&url=" and the encoded property value.
        // If the params after '|' are blank, only the property value is returned. A missing
        // property returns null.
        int sep = part.lastIndexOf(124);
        if (sep != -1 && part.substring(sep + 1).trim().length() != 0) {
            String key = part.substring(0, sep);
            String params = part.substring(sep + 1);
            String resolved = GMIDlet.midlet.getAppProperty(key);
            if (resolved == null) {
                return null;
            }
            String encoded = new StringBuffer().append(params).append("&url=").append(urlEncode(resolved)).toString();
            // When the combined string would be longer than 128 characters, the plain property
            // value is used instead of the parameter form.
            if (encoded.length() > 128) {
                return resolved;
            }
            return encoded;
        }
        String key = sep == -1 ? part : part.substring(0, sep);
        return GMIDlet.midlet.getAppProperty(key);
    }

    /**
     * Performs simple URL encoding — spaces to '+' and special characters to '%XX'.
     */
    private static String urlEncode(String input) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ' ') {
                sb.append("+");
            } else if ((c < '0' || c > '9') && ((c < 'A' || c > 'Z') && ((c < 'a' || c > 'z') && c != '-' && c != '_' && c != '.'))) {
                sb.append("%");
                // Writes the character's hex value without zero padding. Characters below 0x10
                // give a single digit, and chars above 0xFF give more than two, so only characters
                // from 0x10 to 0xFF give proper %XX escapes.
                sb.append(Integer.toHexString(c).toUpperCase());
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Called when the canvas size changes. A height of 240 means the slide is open:
     * a message is shown until the size changes again, then the saved state returns.
     */
    protected void sizeChanged(int w, int h) {
        // Only a height of exactly 240 enters the modal. Any other size is taken as closed and
        // restores the saved state, but only while phase is 5.
        if (h == 240) {
            String msg = "Please close the slide to continue the game.";
            if (messages != null && messages[68] != null) {
                msg = messages[68];
            }
            // GMIDlet.graphics is set only by paint(). This runs from run() before any paint when
            // the first size is 240, and then splits with the default font.
            overlayLines = FontUtil.splitLines(msg, w, GMIDlet.graphics != null ? GMIDlet.graphics.getFont() : Font.getDefaultFont());
            if (phase != 5) {
                savedState = state;
                savedPhase = phase;
            }
            state = 5;
            // Keys are ignored in state 5, and run() only repaints the message until the size
            // changes.
            phase = 5;
            // Setting GameData.pauseRequested makes the in-game loop leave state 3 for the menu
            // panel after the modal closes, so play does not go on straight away.
            GameData.pauseRequested = true;
        } else if (phase == 5) {
            state = savedState;
            phase = savedPhase;
            screenWidth = w;
            screenHeight = h;
        }
    }
}
