/*
 * Unlocks every level with codes, then sets maxLevel back to 0 and picks level index 1 on the map
 * to play as practice. After clearing it and passing the stats panel, the game returns to the
 * level menu. maxLevel must still be 0 and no store ending in 1 may exist, so practice neither
 * advances nor saves progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The map picks a level and plays it as practice, which changes no progress. */
public class PracticeTest {
    @Test
    public void mapPicksALevelToPlayAsPractice() throws Exception {
        Emulator.startToMenus();
        Emulator.pickLanguageAndSound(0, false);
        // #000* shows the code overlay so that #79* is accepted and unlocks all levels.
        Emulator.keys("#000*");
        Emulator.keys("#79*");
        LevelSelectScreen.maxLevel = 0;
        LevelSelectScreen game = LevelSelectScreen.instance;
        MenuList levelMenu = Emulator.openLevelMenu();
        Emulator.choose(1);
        Emulator.until("map", () -> Emulator.panel() != levelMenu);
        // Right twice and left once leave the map cursor on level index 1.
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);
        Emulator.round();
        // gamePhase 0 marks the round as practice.
        assertEquals(0, LevelSelectScreen.gamePhase);
        assertEquals(1, GameData.levelIndex);
        MenuList done = Emulator.clearLevel();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.until("stats", () -> Emulator.panel() != done);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.shows(levelMenu);
        assertEquals("practice keeps the progress", 0, LevelSelectScreen.maxLevel);
        assertNull("nor saves any", MenuJobsTest.storeEndingWith("1"));
    }
}
