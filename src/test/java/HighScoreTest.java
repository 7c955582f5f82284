/*
 * Plays the whole campaign from level 0 to the last level, clearing each one, and then checks the
 * high score panel that follows. Between levels, two left soft keys pass the clear panel and the
 * stats panel to reach the map, and fire starts the next level. On the score panel, the submit
 * question is answered No once and Yes once. Yes ends the loop and leaves one request: the
 * community URL carrying the best score and the language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The whole campaign ends on the high score screen, whose score can be sent. */
public class HighScoreTest {
    @Test
    public void lastLevelShowsTheHighScoreWhichIsSubmittedThroughTheCommunityUrl() throws Exception {
        Emulator.startToLevelMenu();
        LevelSelectScreen game = LevelSelectScreen.instance;
        Emulator.choose(0);
        for (int level = 0; level < GameData.levels.length; level++) {
            Emulator.round();
            assertEquals(level, GameData.levelIndex);
            MenuList done = Emulator.clearLevel();
            // The last level skips the way back to the map, so that the panel shown after the loop
            // is the score panel.
            if (level < GameData.levels.length - 1) {
                Emulator.key(Emulator.SOFT_LEFT);
                Emulator.until("stats", () -> Emulator.panel() != done);
                Emulator.key(Emulator.SOFT_LEFT);
                // The map is the only panel here with no items, and that is how it is recognised.
                Emulator.until("map", () -> Emulator.panel() != null && Emulator.panel().items.size() == 0);
                Emulator.key(Emulator.FIRE);
            }
        }
        MenuList scores = Emulator.panel();
        assertSame(game.defaultPanel, ((MenuItem) scores.backItem).target);
        assertTrue("submit is offered once a score exists", scores.confirmItem != null);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.until("submit question", () -> Emulator.panel() != scores);
        // The right soft key answers No; item 1 of the main panel then reopens the same score
        // panel object.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
        Emulator.choose(1);
        Emulator.shows(scores);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.until("submit question", () -> Emulator.panel() != scores);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("end", Emulator::loopEnded, 10000);
        String url = (String) Emulator.requests.elementAt(0);
        // highestScore is private, so it is read by reflection to build the expected URL prefix.
        java.lang.reflect.Field best = LevelSelectScreen.class.getDeclaredField("highestScore");
        best.setAccessible(true);
        assertTrue((Integer) best.get(null) > 0);
        assertTrue(url, url.startsWith("http://localhost:8080/community?score=" + best.get(null) + "&"));
        assertTrue(url, url.indexOf("&lang=en&") > 0);
    }
}
