/*
 * Plays two custom matches from the level menu: one win against one rival with a one-minute limit,
 * then two wins against three rivals with no limit. The first is won with #22* and its panels walk
 * back to the level menu. In the second, two rounds end with #44* and must go to the same winner
 * before the standings and champion panels follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Custom matches run their rounds to a champion. */
public class CustomMatchTest {
    /**
     * Kept between helpers so startMatch can wait for the custom game panel to replace it.
     */
    static MenuList levelMenu;

    /** From the level menu: sets wins, opponents and time (steps right from the first value). */
    static void startMatch(int wins, int opponents, int minutes) throws InterruptedException {
        Emulator.choose(2);
        Emulator.until("custom game", () -> Emulator.panel() != levelMenu);
        // Each field is reset to 0 and raised by right presses; the fields sit at items 1, 3, 5
        // and 7. Wins 2 and opponents 3 give 1 and 2 presses, the third field stays 0, and minutes
        // 1 gives timeLimitMs 60000 while 0 gives 0.
        int[] steps = {wins - 1, opponents - 1, 0, minutes};
        for (int i = 0; i < steps.length; i++) {
            Emulator.focus(1 + 2 * i);
            Emulator.panel().focusedItem.setValue(0);
            for (int s = 0; s < steps[i]; s++) {
                Emulator.key(Emulator.RIGHT);
            }
        }
        // Item 8 starts the match; round waits until it runs.
        Emulator.choose(8);
        Emulator.round();
    }

    /**
     * Presses the left soft key and returns whichever panel replaces current.
     */
    static MenuList next(final MenuList current) throws InterruptedException {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.until("next panel", () -> Emulator.panel() != current);
        return Emulator.panel();
    }

    @Test
    public void oneWinAgainstOneRivalThenTwoWinsAgainstThree() throws Exception {
        levelMenu = Emulator.startToLevelMenu();

        startMatch(1, 1, 1);
        assertEquals(3, LevelSelectScreen.gamePhase);
        assertEquals(60000, GameScene.timeLimitMs);
        // bomberCount is the opponents plus one: 2 here and 4 for three opponents.
        assertEquals(2, ((GameScene) GameView.scene).bomberCount);
        Emulator.keys("#22*");
        MenuList won = Emulator.afterRound();
        assertEquals(1, GameData.nextAction);
        assertEquals(0, GameScene.winnerIndex);
        MenuList standings = next(won);
        MenuList champion = next(standings);
        assertNotSame(levelMenu, champion);
        next(champion);
        Emulator.shows(levelMenu);

        startMatch(2, 3, 0);
        GameScene first = (GameScene) GameView.scene;
        assertEquals(4, first.bomberCount);
        assertEquals(0, GameScene.timeLimitMs);
        Emulator.keys("#44*");
        MenuList lost = Emulator.afterRound();
        assertEquals(2, GameData.nextAction);
        int winner = GameScene.winnerIndex;
        standings = next(lost);
        next(standings);
        Emulator.round();
        assertNotSame("another round", first, GameView.scene);
        Emulator.keys("#44*");
        Emulator.afterRound();
        assertEquals(winner, GameScene.winnerIndex);
        standings = next(Emulator.panel());
        champion = next(standings);
        next(champion);
        Emulator.shows(levelMenu);
    }
}
