/*
 * Checks the menu, storage, URL and data-format rules inside one running emulator session. The
 * @BeforeClass step starts the program once and passes the first-launch prompts. Every test then
 * drives MenuList panels, the shared LevelSelectScreen instance or GameView's statics directly.
 * Tests that change static state or the shown panel put it back at their end, because the whole
 * class shares one started program.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on, run inside the started program (fonts need the device). */
public class RulesTest {
    /**
     * Set once by start() and shared by every test; listener calls and panel switches go through
     * it.
     */
    static LevelSelectScreen game;

    @BeforeClass
    public static void start() throws Exception {
        // The first call starts the program as in StartTest. The second answers the language
        // prompt with index 0 and the sound prompt with off, which leaves the menu screen's
        // instance ready.
        Emulator.startToMenus();
        Emulator.pickLanguageAndSound(0, false);
        game = LevelSelectScreen.instance;
    }

    /**
     * Builds a 200 by 100 panel from the given items. layout() runs last because the tests read
     * focusedItem at once, and the first test shows that layout leaves focus on the first
     * focusable item.
     */
    static MenuList panelOf(MenuItem... items) {
        MenuList panel = new MenuList(200, 100);
        panel.defaultTop = 30;
        for (int i = 0; i < items.length; i++) {
            panel.addItem(items[i]);
        }
        panel.layout();
        return panel;
    }

    @Test
    public void focusSkipsLabelsAndTextAndWraps() {
        MenuItem first = new MenuItem(0, "a");
        MenuItem second = new MenuItem(3, "b");
        // Items of kinds 1 and 2 never take focus, so of these four items only first (list index
        // 1) and second (index 3) can be focused.
        MenuList panel = panelOf(new MenuItem(1, "label"), first, new MenuItem(2, "text"), second);
        assertSame(first, panel.focusedItem);
        panel.handleKey(Emulator.DOWN);
        assertSame(second, panel.focusedItem);
        // '8' acts like up, moving focus from second back to first.
        panel.handleKey('8');
        assertSame(first, panel.focusedItem);
        // Up from the first focusable item wraps round to the last one.
        panel.handleKey(Emulator.UP);
        assertSame(second, panel.focusedItem);
        // selectedIndex counts every item, skipped ones included, so second sits at 3.
        assertEquals(3, panel.selectedIndex);
    }

    @Test
    public void choicesCycleBothWaysAndShowTheirTexts() {
        MenuItem choice = new MenuItem(0, null, new String[]{"1", "2", "3"});
        MenuList panel = panelOf(choice);
        // Left from value 0 wraps to the last of three choices, 2; '6' then steps right and wraps
        // back to 0.
        panel.handleKey(Emulator.LEFT);
        assertEquals(2, choice.getValue());
        panel.handleKey('6');
        assertEquals(0, choice.getValue());
        assertEquals("< 1 >", choice.text());
        // The int array holds message ids. With labelId 59 and value 2, the text is messages[59]
        // followed by messages[62] (array element 2) in angle marks.
        MenuItem sound = new MenuItem(0, new int[]{8, 61, 62, 63}, null);
        sound.labelId = 59;
        sound.setValue(2);
        assertEquals(GameView.messages[59] + ": < " + GameView.messages[62] + " >", sound.text());
        MenuItem button = new MenuItem(0, 33);
        assertEquals(GameView.messages[33], button.text());
        panel.handleKey(Emulator.UP);
        assertEquals("up/down leave a choice's value alone", 0, choice.getValue());
    }

    @Test
    public void softKeysAndFireActivateTheRightItems() throws Exception {
        MenuList target = panelOf(new MenuItem(2, "target"));
        MenuList panel = panelOf(new MenuItem(2, "question"));
        // The third argument is the panel the item leads to; with the game as listener, activating
        // the item makes that panel current.
        panel.confirmItem = new MenuItem(3, 9, target);
        panel.listener = game;
        MenuList shown = game.currentPanel;
        // A panel holding only a kind-2 item has no focus, so fire does nothing, while the left
        // soft key falls back to confirmItem.
        panel.handleKey(Emulator.FIRE);
        assertSame("fire leaves a panel with nothing to focus alone", shown, game.currentPanel);
        panel.handleKey(Emulator.SOFT_LEFT);
        assertSame(target, game.currentPanel);
        MenuList back = panelOf(new MenuItem(2, "back"));
        panel.backItem = new MenuItem(3, 10, back);
        panel.handleKey(Emulator.SOFT_RIGHT);
        assertSame(back, game.currentPanel);
        // When an item has focus, the left soft key activates it rather than confirmItem, so
        // target is shown and back is not.
        MenuList focused = panelOf(new MenuItem(3, 5, target));
        focused.confirmItem = new MenuItem(3, 9, back);
        focused.handleKey(Emulator.SOFT_LEFT);
        assertSame("the left soft key takes the focused item first", target, game.currentPanel);
        // Restores the default panel so later tests start from it.
        game.setPanel(game.defaultPanel);
    }

    @Test
    public void upAndDownScrollTextAndPagesTurnWithinTheirEnds() {
        // Sixty text lines in a 10-high panel overflow it, so up and down scroll the text instead
        // of moving focus.
        MenuList text = new MenuList(200, 10);
        text.defaultTop = 30;
        for (int i = 0; i < 60; i++) {
            text.addItem(2, "line " + i);
        }
        text.layout();
        text.handleKey(Emulator.DOWN);
        assertTrue(text.scrollY > 0);
        // Two ups after one down show that scrollY is held at 0 rather than going negative.
        text.handleKey(Emulator.UP);
        text.handleKey(Emulator.UP);
        assertEquals(0, text.scrollY);
        MenuList pages = panelOf(new MenuItem(2, "page 1"));
        Vector second = new Vector();
        second.addElement(new MenuItem(2, "page 2"));
        // Page 0 is the panel's own item vector; turning a page swaps pages[pageIndex] into items.
        pages.pages = new Vector[]{pages.items, second};
        pages.forward = true;
        // Page keys go through handlePanelKey on the game, not through the panel's own handleKey.
        game.handlePanelKey(pages, Emulator.RIGHT);
        assertEquals(1, pages.pageIndex);
        assertSame(second, pages.items);
        // '6' turns pages like right, but pageIndex stays at 1 because that is the last page.
        game.handlePanelKey(pages, '6');
        assertEquals("no page past the last", 1, pages.pageIndex);
        game.handlePanelKey(pages, Emulator.LEFT);
        assertEquals(0, pages.pageIndex);
    }

    @Test
    public void progressAndSettingsSectionsRoundTripThroughRecordStores() {
        // Section 1 holds maxLevel and savedScoreTotal. The values are zeroed between save and
        // load so the asserts see only what was read back.
        LevelSelectScreen.maxLevel = 2;
        LevelSelectScreen.savedScoreTotal = 1234;
        game.saveState(1);
        LevelSelectScreen.maxLevel = 0;
        LevelSelectScreen.savedScoreTotal = 0;
        game.loadState(1);
        assertEquals(2, LevelSelectScreen.maxLevel);
        assertEquals(1234, LevelSelectScreen.savedScoreTotal);
        // Section 0 holds langIndex and the state at GMIDlet.states[1].
        GameView.langIndex = 1;
        GMIDlet.states[1] = 3;
        game.saveState(0);
        GameView.langIndex = 0;
        GMIDlet.states[1] = 0;
        game.loadState(0);
        assertEquals(1, GameView.langIndex);
        assertEquals(3, GMIDlet.getState(1));
        // After clearStorage, loading section 1 finds nothing and leaves maxLevel at the 2 read
        // earlier.
        GameView.clearStorage();
        game.loadState(1);
        assertEquals("a missing section changes nothing", 2, LevelSelectScreen.maxLevel);
        // Resets the statics this test changed, since the other tests share them.
        GameView.langIndex = 0;
        GMIDlet.states[1] = 0;
        LevelSelectScreen.maxLevel = 0;
    }

    /**
     * Calls a private static GameView method that takes one String. getDeclaredMethod reaches
     * non-public methods, setAccessible allows the call, and the null receiver works because the
     * method is static.
     */
    static String call(String name, String argument) throws Exception {
        Method method = GameView.class.getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        return (String) method.invoke(null, argument);
    }

    @Test
    public void jadReferencesResolveAndEncode() throws Exception {
        // A jad: reference is replaced by the value stored under that key. Text after '|' becomes
        // a parameter string, with the value appended, url-encoded, as url=.
        assertEquals("http://localhost:8080/portal", call("resolveUrl", "jad:Portal-URL"));
        assertEquals("a=1&url=http%3A%2F%2Flocalhost%3A8080%2Fportal", call("resolveUrl", "jad:Portal-URL|a=1"));
        assertEquals("blank parameters give the plain value", "http://localhost:8080/portal",
                call("resolveUrl", "jad:Portal-URL|  "));
        // An unknown key gives null even when parameters are given, and a string without the jad:
        // prefix comes back unchanged.
        assertNull(call("resolveUrl", "jad:No-Such-Key|a=1"));
        assertEquals("http://plain", call("resolveUrl", "http://plain"));
        // 120 parameter characters are too many for the parameter form, so the plain value is
        // returned.
        StringBuffer longParams = new StringBuffer();
        for (int i = 0; i < 120; i++) {
            longParams.append('x');
        }
        assertEquals("too long for the parameter form", "http://localhost:8080/portal",
                call("resolveUrl", "jad:Portal-URL|" + longParams));
        // Spaces become '+', '-', '_' and '.' stay as they are, and '&' becomes %26.
        assertEquals("a+b-_.%26", call("urlEncode", "a b-_.&"));
    }

    @Test
    public void scoreUrlCarriesTheScoreLanguageAndInputValues() {
        ScoreUrlBuilder.baseUrl = "http://localhost:8080/community";
        ScoreUrlBuilder.startTime = 42L;
        ScoreUrlBuilder.firstInputTime = 7;
        ScoreUrlBuilder.inputRandom = -3;
        // Parameters follow in the order score, lang, start, input, rnd, taken from the build
        // arguments and the three static values.
        assertEquals("http://localhost:8080/community?score=500&lang=de&start=42&input=7&rnd=-3",
                ScoreUrlBuilder.build(500, "de"));
        // A base that already holds '?' gets the parameters joined with '&'; a null base gives a
        // null URL.
        ScoreUrlBuilder.baseUrl = "http://h/c?x=1";
        assertTrue(ScoreUrlBuilder.build(1, "en").startsWith("http://h/c?x=1&score=1&"));
        ScoreUrlBuilder.baseUrl = null;
        assertNull(ScoreUrlBuilder.build(1, "en"));
    }

    @Test
    public void languageFilesHoldTheBlocksBothReadersWalk() throws Exception {
        String[] codes = {"en", "de"};
        for (int c = 0; c < codes.length; c++) {
            // Both language files written by MakeResources must parse, and each of their five
            // blocks is a u16 length followed by its body.
            DataInputStream in = new DataInputStream(GameView.class.getResourceAsStream("/l18n__" + codes[c]));
            // Block 1's length is 2, the single u16 that counts secondary images; block 2, the
            // image set, is skipped whole.
            assertEquals(2, in.readUnsignedShort());
            int images = in.readUnsignedShort();
            int imageBlock = in.readUnsignedShort();
            assertEquals(imageBlock, in.skipBytes(imageBlock));
            assertTrue(images >= 1);
            // Block 3 is the message table, and it must reach index 68, the highest message read.
            int messagesLength = in.readUnsignedShort();
            in.mark(1 << 16);
            String[] messages = Draw.readStrings(in);
            assertTrue("messages[68] is read", messages.length >= 69);
            int groupsLength = in.readUnsignedShort();
            int read = 0;
            // Each string costs a 2-byte length plus its UTF-8 bytes, and each group a 2-byte
            // count. A group of "a" and "bc" adds 3 + 4 + 2 = 9, and the sum over all seven groups
            // must equal block 4's length.
            for (int g = 0; g < 7; g++) {
                String[] group = Draw.readStrings(in);
                assertTrue(group.length > 0);
                for (int i = 0; i < group.length; i++) {
                    read += 2 + group[i].getBytes("UTF-8").length;
                }
                read += 2;
            }
            assertEquals("block 4 is exactly seven groups", groupsLength, read);
            // Skips block 5's length; its strings are the help text, and the -1 after them shows
            // that nothing follows.
            in.readUnsignedShort();
            assertTrue("block 5 holds the help text", Draw.readStrings(in).length > 0);
            assertEquals(-1, in.read());
            assertTrue(messagesLength > 0);
        }
    }

    @Test
    public void byteReadersAreBigEndianAndArraysCarryTheirCount() {
        byte[] data = {(byte) 0xFF, (byte) 0xFE, 0x3F, (byte) 0x80, 0, 0, 0, 2, 0, 5, (byte) 0xFF, (byte) 0xFF};
        // Reads are big-endian: 0xFF 0xFE is -2 signed and 0xFFFE unsigned, and bytes 2 to 5 give
        // the int 0x3F800000, which as a float is 1.0.
        assertEquals(-2, ByteUtil.readShort(data, 0));
        assertEquals(0xFFFE, ByteUtil.readUnsignedShort(data, 0));
        assertEquals(255, ByteUtil.readUnsignedByte(data, 0));
        assertEquals(-1, ByteUtil.readByte(data, 0));
        assertEquals(1.0f, ByteUtil.readFloat(data, 2), 0f);
        assertEquals(0x3F800000, ByteUtil.readInt(data, 2));
        // A short array is a u16 count followed by the shorts; at offset 6 the count is 2, giving
        // 5 and -1.
        assertArrayEquals(new short[]{5, -1}, ByteUtil.readShortArray(data, 6));
        Object[] list = new Object[1];
        // addElement takes the array, the count in use and the element, and returns the array to
        // use next. Starting from length one, that array ends up holding all three elements.
        list = ByteUtil.addElement(list, 0, "a");
        list = ByteUtil.addElement(list, 1, "b");
        list = ByteUtil.addElement(list, 2, "c");
        // removeElement with count 3 drops "a", shifts the rest down and clears the freed slot,
        // and the array stays at least three long.
        list = ByteUtil.removeElement(list, 3, "a");
        assertEquals("b", list[0]);
        assertEquals("c", list[1]);
        assertNull(list[2]);
        assertFalse(list.length < 3);
    }
}
