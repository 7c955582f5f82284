/*
 * Plays one round of level 0, testing in-game codes, the pause menu, app suspend and resume,
 * restart and quit. pauseMenu waits for GameView.state 2 with the instance's menuPanel shown, and
 * it is called after each job that returns to the pause menu. The round object is kept so that
 * resume can be shown to continue the same scene with the same position and timer, while restart
 * builds a new one. Quit answered Yes returns to the main panel with no scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu, suspend and resume, and the in-game codes. */
public class PauseTest {
    static void pauseMenu() throws InterruptedException {
        Emulator.until("pause menu", () -> GameView.state == 2
                && Emulator.panel() == LevelSelectScreen.instance.menuPanel);
    }

    @Test
    public void pauseMenuResumesRestartsOpensSettingsAndQuits() throws Exception {
        Emulator.startToLevelMenu();
        LevelSelectScreen game = LevelSelectScreen.instance;
        Emulator.choose(0);
        GameScene round = Emulator.round();

        // #54*, #55* and #56* set the player's bomb limit, bomb range and speed level; #45*
        // toggles DebugLayers.paused; and #70* and #71* hide and show the HUD.
        Emulator.keys("#54*");
        assertEquals(2, round.bombLimit[0]);
        Emulator.keys("#55*");
        assertEquals(3, round.bombRange[0]);
        Emulator.keys("#56*");
        assertEquals(1, round.speedLevel[0]);
        Emulator.keys("#45*");
        assertTrue(DebugLayers.paused);
        Emulator.keys("#45*");
        assertFalse(DebugLayers.paused);
        Emulator.keys("#70*");
        assertFalse(round.hudVisible);
        Emulator.keys("#71*");
        assertTrue(round.hudVisible);

        Emulator.key(Emulator.RIGHT);
        // posX >> 12 is the tile column: one right moves the player from column 1 to 2, and the
        // loop waits until the move ends.
        Emulator.until("moved", () -> !round.moving[0] && (round.units[0].posX >> 12) == 2);
        Emulator.key(Emulator.SOFT_LEFT);
        pauseMenu();
        // The left soft key pauses the round, and the pause menu has five items.
        assertEquals(5, game.menuPanel.items.size());
        int time = round.roundTime;
        // roundTime must not advance during 500 ms of real time in the pause menu.
        Thread.sleep(500);
        assertEquals("the round stands still while paused", time, round.roundTime);
        Emulator.choose(0);
        Emulator.until("resumed", () -> GameView.state == 3 && round.roundTime > time);
        assertSame(round, GameView.scene);
        assertEquals(2, round.units[0].posX >> 12);

        // Suspending and resuming the app lands on the pause menu, not back in the running round.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        pauseMenu();
        Emulator.choose(2);
        Emulator.until("settings", () -> Emulator.panel() != game.menuPanel);
        // Settings opened in game have two items because the language item is left out.
        assertEquals("no language in game", 2, Emulator.panel().items.size());
        Emulator.key(Emulator.SOFT_RIGHT);
        pauseMenu();
        Emulator.choose(3);
        Emulator.until("about", () -> Emulator.panel() != game.menuPanel);
        Emulator.key(Emulator.SOFT_RIGHT);
        pauseMenu();

        Emulator.choose(1);
        // Item 1 restarts, giving a new scene with the player back on column 1.
        GameScene restarted = Emulator.round();
        assertNotSame(round, restarted);
        assertEquals(1, restarted.units[0].posX >> 12);
        // In a running round, the right soft key also opens the pause menu.
        Emulator.key(Emulator.SOFT_RIGHT);
        pauseMenu();
        Emulator.choose(4);
        Emulator.until("quit question", () -> Emulator.panel() != game.menuPanel);
        // Item 4 asks to quit, and the left soft key answers Yes.
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.shows(game.defaultPanel);
        assertTrue(GameView.scene == null);
    }
}
