/*
 * Drives the emulated game through both stages of level one with the clear code, follows the stats
 * panel and the map into level two, then ends two rounds there with #44*. The first is continued
 * with the left soft key, the second left with the right soft key to the main menu. Every step
 * waits on the game's statics through Emulator, so the order of key presses matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A campaign level stage by stage, the map walk to the next level, and a lost stage. */
public class CampaignTest {
    @Test
    public void levelOneStageByStageThenTheMapLeadsToLevelTwo() throws Exception {
        MenuList levelMenu = Emulator.startToLevelMenu();
        LevelSelectScreen game = LevelSelectScreen.instance;
        Emulator.choose(0);
        GameScene stage = Emulator.round();
        assertEquals(0, GameData.levelIndex);
        // posX keeps 12 fraction bits, so shifting by 12 gives the tile column: posX 8192 is tile
        // 2, and after one step right the test waits for tile 3.
        int x = stage.units[0].posX >> 12;
        Emulator.key(Emulator.RIGHT);
        Emulator.until("one tile right", () -> !stage.moving[0] && (stage.units[0].posX >> 12) == x + 1);
        // The bomb is dropped on the new tile; the unit must still be active once bombCount is
        // back to 0.
        Emulator.key(Emulator.FIRE);
        assertEquals(1, stage.bombCount);
        Emulator.key(Emulator.LEFT);
        Emulator.until("back", () -> !stage.moving[0]);
        Emulator.key(Emulator.UP);
        Emulator.until("the bomb goes off", () -> stage.bombCount == 0);
        assertTrue(stage.units[0].active);

        // The left soft key on the after-round panel starts stage index 1 as a new GameScene.
        Emulator.clearStage();
        assertEquals(4, GameData.nextAction);
        Emulator.key(Emulator.SOFT_LEFT);
        GameScene second = Emulator.round();
        assertNotSame(stage, second);
        assertEquals(1, GameData.stageIndex);
        MenuList done = Emulator.clearStage();
        assertEquals(5, GameData.nextAction);
        assertEquals(1, LevelSelectScreen.maxLevel);
        // The level-done panel leads to a five-item stats panel, then to the map, an empty panel
        // with no scene; fire there starts level index 1 at stage 0.
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.until("stats", () -> Emulator.panel() != done);
        assertEquals(5, Emulator.panel().items.size());
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.until("map", () -> GameView.scene == null && Emulator.panel() != null
                && Emulator.panel().items.size() == 0);
        Emulator.key(Emulator.FIRE);
        Emulator.round();
        assertEquals(1, GameData.levelIndex);
        assertEquals(0, GameData.stageIndex);

        Emulator.keys("#44*");
        Emulator.afterRound();
        assertEquals(2, GameData.nextAction);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.round();
        assertEquals(1, GameData.levelIndex);
        Emulator.keys("#44*");
        Emulator.afterRound();
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(game.defaultPanel);
        assertFalse(levelMenu == Emulator.panel());
    }
}
