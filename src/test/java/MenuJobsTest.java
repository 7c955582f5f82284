import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu, its panels, the map, settings, About, Help, the codes and the slide screen; each
 * test ends there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Set once in the class setup and read by every test, since the tests share one program
     * instance.
     */
    static LevelSelectScreen game;

    @BeforeClass
    public static void startInEnglishWithSound() throws Exception {
        Emulator.startToMenus();
        Emulator.pickLanguageAndSound(0, true);
        game = LevelSelectScreen.instance;
    }

    /**
     * Fails with a ClassCastException if the item at index is not a MenuItem.
     */
    static String text(MenuList panel, int index) {
        return ((MenuItem) panel.items.elementAt(index)).text();
    }

    /**
     * listRecordStores gives null when no store exists, and the loop allows for that. The first
     * name with the suffix wins, and null means none matched.
     */
    static String storeEndingWith(String section) throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith(section)) {
                return names[i];
            }
        }
        return null;
    }

    @Test
    public void aboutShowsBothPagesAndHelpShowsTheVersion() throws Exception {
        // Item 4 of the main panel opens About, whose items 0 and 1 open its two pages; a page
        // counts as shown once a different panel with items is current.
        Emulator.choose(4);
        MenuList about = Emulator.panel();
        Emulator.choose(0);
        Emulator.until("page 1", () -> Emulator.panel() != about && Emulator.panel().items.size() > 0);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(about);
        Emulator.choose(1);
        Emulator.until("page 2", () -> Emulator.panel() != about && Emulator.panel().items.size() > 0);
        assertEquals(LevelSelectScreen.helpStrings[0], text(Emulator.panel(), 0));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(about);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
        Emulator.choose(5);
        Emulator.until("help", () -> Emulator.panel() != game.defaultPanel);
        MenuList help = Emulator.panel();
        assertTrue(help.items.size() > 2);
        // The last Help item reads message 15 followed by the version 1.0.0.
        assertEquals(GameView.messages[15] + ": 1.0.0", text(help, help.items.size() - 1));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
    }

    @Test
    public void highScoreScreenOffersNoSubmitWithoutAScore() throws Exception {
        Emulator.choose(1);
        Emulator.until("score screen", () -> Emulator.panel() != game.defaultPanel);
        // With no score recorded yet, the score panel has no confirm item, so nothing can be
        // submitted.
        assertNull(Emulator.panel().confirmItem);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
    }

    @Test
    public void playOpensTheLevelMenuCustomGameAndTheMap() throws Exception {
        MenuList levelMenu = Emulator.openLevelMenu();
        // The level menu has three items here; it has four when a Continue entry exists, as
        // RestartTest checks.
        assertEquals(3, levelMenu.items.size());
        Emulator.choose(2);
        Emulator.until("custom game", () -> Emulator.panel() != levelMenu);
        MenuList custom = Emulator.panel();
        MenuItem wins = custom.focusedItem;
        // Starting at 0, right gives 1, then left twice ends at 2, so the value wraps round at its
        // lower end.
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, wins.getValue());
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        assertEquals(2, wins.getValue());
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, custom.focusedItem.getValue());
        // The right soft key from custom game goes straight to the main panel, and choosing item 0
        // brings back the same level menu object.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
        Emulator.choose(0);
        Emulator.shows(levelMenu);
        Emulator.choose(1);
        Emulator.until("map", () -> Emulator.panel() != levelMenu);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(levelMenu);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
    }

    @Test
    public void settingsChangeSoundAndLanguageAndBackSavesOnlyChanges() throws Exception {
        Emulator.choose(3);
        Emulator.until("settings", () -> Emulator.panel() != game.defaultPanel);
        MenuList settings = Emulator.panel();
        // The value of settings item 0 mirrors GMIDlet state 1 and cycles through 0 to 3: starting
        // at 1, one right gives 2 and two more give 3 and then 0.
        assertEquals(1, settings.focusedItem.getValue());
        Emulator.key(Emulator.RIGHT);
        assertEquals(2, GMIDlet.getState(1));
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        assertEquals(0, GMIDlet.getState(1));
        assertEquals(GameView.messages[59] + ": < " + GameView.messages[8] + " >", settings.focusedItem.text());
        Emulator.focus(1);
        Emulator.key(Emulator.RIGHT);
        // Item 1 has one value, so right leaves GMIDlet state 2 at 0.
        assertEquals("the state-2 item has one value", 0, GMIDlet.getState(2));
        Emulator.focus(2);
        String englishPlay = text(game.defaultPanel, 0);
        Emulator.key(Emulator.RIGHT);
        // Item 2 is the language; switching it reloads the messages and rebuilds the main panel
        // text, which the comparison with the saved English label checks.
        Emulator.until("German", () -> "Deutsch".equals(GameView.messages[0]));
        assertFalse(englishPlay.equals(text(game.defaultPanel, 0)));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
        // The settings record sits in the store whose name ends in 0; the byte right after the
        // GMIDlet.states entries reads 1 after the switch to German.
        byte[] saved = Draw.readRecord(storeEndingWith("0"), 0);
        assertEquals(1, saved[GMIDlet.states.length]);
        // With the store deleted, opening and closing settings without a change must not create it
        // again.
        RecordStore.deleteRecordStore(storeEndingWith("0"));
        Emulator.choose(3);
        Emulator.shows(settings);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
        assertNull("unchanged settings are not saved", storeEndingWith("0"));
        Emulator.choose(3);
        // English and sound value 1 (from 0, one right) are restored so that later tests see the
        // starting settings.
        Emulator.focus(2);
        Emulator.key(Emulator.RIGHT);
        Emulator.until("English", () -> "English".equals(GameView.messages[0]));
        Emulator.focus(0);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
    }

    @Test
    public void slideOpenShowsTheMessageUntilTheSizeChangesAgain() throws Exception {
        // Two square size changes put GameView.state at 5, which a key press does not leave; only
        // a size change back to 240 by 320 returns to state 2 and the main panel.
        game.sizeChanged(240, 240);
        game.sizeChanged(240, 240);
        assertEquals(5, GameView.state);
        Emulator.key(Emulator.DOWN);
        game.sizeChanged(240, 320);
        Emulator.until("menus again", () -> GameView.state == 2);
        assertTrue(Emulator.panel() == game.defaultPanel);
        // Cleared so that a pause request raised by the size changes does not carry into later
        // tests.
        GameData.pauseRequested = false;
    }

    @Test
    public void zCodesUnlockLevelsAndClearStorage() throws Exception {
        // Codes are typed as # digits *; before #000* shows the code overlay, #912* changes
        // nothing.
        Emulator.keys("#912*");
        assertEquals("codes are ignored until the overlay shows", 0, LevelSelectScreen.maxLevel);
        Emulator.keys("#000*");
        Emulator.keys("#912*");
        // The level that #912* asks for lies past the last level, so maxLevel is clamped to the
        // last index.
        Emulator.until("level 12 clamped", () -> LevelSelectScreen.maxLevel == GameData.levels.length - 1);
        LevelSelectScreen.maxLevel = 0;
        Emulator.keys("#79*");
        Emulator.until("all levels", () -> LevelSelectScreen.maxLevel == GameData.levels.length - 1);
        // A store ending in 1 is written first so that #11* has something to delete.
        game.saveState(1);
        assertNotNull(storeEndingWith("1"));
        Emulator.keys("#11*");
        Emulator.until("storage cleared", () -> {
            try {
                // listRecordStores gives null once every store is gone; an exception counts as not
                // yet cleared.
                return RecordStore.listRecordStores() == null;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
