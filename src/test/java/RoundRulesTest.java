/*
 * Builds rounds straight from the shipped areas and drives them with step, tryMove, dropBomb,
 * explode, kill and handleKey, checking positions, bombs, flames, pickups and the GameData
 * outcome. The helpers place units at tile centres in the 12-bit fixed-point coordinates and read
 * their tiles back. Many values are static (GameData indexes, LevelSelectScreen.maxLevel and the
 * GameScene match settings), so the tests reset what they change and stopGame runs after each
 * test. Phases 0, 2 and 3 are used here for practice, campaign and match rounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a round, on rounds set up from the shipped areas inside the started program (area
 * 0 is level 1 stage 1: the player at (1,1), a bomb bonus under the block at (4,1), a push tile
 * +x at (2,5), a one-way tile 1 at (6,7), teleports at (5,7) and (7,3)). Up is +y.
 */
public class RoundRulesTest {
    /**
     * Direction indexes passed to tryMove; DOWN goes toward row 0, since up is +y.
     */
    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToMenus();
        Emulator.pickLanguageAndSound(0, false);
    }

    /**
     * stopGame runs after each test so that no round state is left for the next one.
     */
    @After
    public void clear() {
        GameData.stopGame();
    }

    static GameScene round(int phase, int level, int stage) {
        // These statics must be set before init, which builds the round for that phase, level and
        // stage.
        LevelSelectScreen.gamePhase = phase;
        GameData.levelIndex = level;
        GameData.stageIndex = stage;
        GameScene round = new GameScene();
        round.init();
        return round;
    }

    static void put(GameScene round, int unit, int x, int y) {
        // Coordinates hold 12 fraction bits, and 0x800 is half a tile: tile (2,5) gives posX
        // 0x2800 and posY 0x5800, the tile's centre.
        round.units[unit].posX = (x << 12) | 0x800;
        round.units[unit].posY = (y << 12) | 0x800;
    }

    static int x(GameScene round, int unit) {
        return round.units[unit].posX >> 12;
    }

    static int y(GameScene round, int unit) {
        return round.units[unit].posY >> 12;
    }

    /** Runs frames until the unit stands still. */
    static void settle(GameScene round, int unit) {
        // At most 100 steps of 20 ms, so a unit that never stops cannot hang the test.
        for (int i = 0; i < 100 && round.moving[unit]; i++) {
            round.step(20);
        }
    }

    /** Only the player moves: the others stand walled in at (0,0), so the round goes on. */
    static GameScene alone() {
        GameScene round = round(0, 0, 0);
        for (int u = 1; u < round.units.length; u++) {
            put(round, u, 0, 0);
        }
        return round;
    }

    @Test
    public void wallsBombsAndOneWayTilesBlockMoves() {
        GameScene round = alone();
        // The player starts at (1,1) with walls at (0,1) and (1,0).
        assertFalse("wall", round.tryMove(0, LEFT));
        assertFalse("wall", round.tryMove(0, DOWN));
        assertTrue(round.tryMove(0, RIGHT));
        settle(round, 0);
        assertEquals(2, x(round, 0));
        assertTrue(round.dropBomb(0));
        // The bomb limit starts at 1.
        assertFalse("one bomb at a time", round.dropBomb(0));
        round.tryMove(0, LEFT);
        settle(round, 0);
        // Back on (1,1), the bomb left at (2,1) blocks the way right.
        assertFalse("a bomb blocks", round.tryMove(0, RIGHT));
        put(round, 0, 5, 7);
        // From (5,7), moving right would enter the one-way tile at (6,7); from (7,7), moving left
        // enters it.
        assertFalse("tile 1 is not entered moving +x", round.tryMove(0, RIGHT));
        put(round, 0, 7, 7);
        assertTrue("but moving -x", round.tryMove(0, LEFT));
    }

    @Test
    public void pushTilesSlideFiveAndTeleportsJump() {
        GameScene round = alone();
        put(round, 0, 1, 5);
        // Stepping from (1,5) onto the push tile at (2,5) slides five more tiles to (7,5).
        assertTrue(round.tryMove(0, RIGHT));
        settle(round, 0);
        assertEquals(7, x(round, 0));
        assertEquals(5, y(round, 0));
        put(round, 0, 7, 2);
        // Moving up from (7,2) enters the teleport at (7,3) and lands on the other one at (5,7).
        assertTrue(round.tryMove(0, UP));
        settle(round, 0);
        assertEquals(5, x(round, 0));
        assertEquals(7, y(round, 0));
    }

    @Test
    public void flamesReachTheRangeStopAtWallsBreakBlocksAndChain() {
        GameScene round = alone();
        int width = round.map.width;
        put(round, 0, 2, 1);
        // applyBonus(0, 0) raises the bomb limit from 1 to 2, so that bombs can lie at both (2,1)
        // and (3,1); the player then stands clear at (3,3).
        round.applyBonus(0, 0);
        round.dropBomb(0);
        put(round, 0, 3, 1);
        round.dropBomb(0);
        put(round, 0, 3, 3);
        round.explode(0);
        round.step(1);
        assertEquals("the second bomb went off with the first", 0, round.bombCount);
        // Cells are indexed y * width + x, so width + 1 is (1,1) and width is the wall at (0,1).
        assertTrue(round.flameLeft[width + 1] > 0);
        assertEquals("walls stop flames", 0, round.flameLeft[width]);
        assertEquals(0, round.map.getFlags(4, 1));
        assertNull(round.map.cells[width + 4]);
        assertEquals("the block's bomb bonus lies there", 1, round.pickup[width + 4]);
        assertEquals("a broken block stops the flame", 0, round.flameLeft[width + 5]);
        assertEquals(0, round.map.getFlags(3, 2));
        assertTrue(round.units[0].active);
        assertTrue(GameScene.hitsDelta > 0);
        // After 40 steps of 20 ms the flames are gone, and walking left onto (4,1) picks up the
        // bonus, raising the limit from 2 to 3.
        put(round, 0, 5, 1);
        for (int i = 0; i < 40; i++) {
            round.step(20);
        }
        assertTrue(round.tryMove(0, LEFT));
        settle(round, 0);
        assertEquals("picked up", 3, round.bombLimit[0]);
        assertEquals(0, round.pickup[width + 4]);
    }

    @Test
    public void flameFramesStepByWholeDurationsAndKeepTheTimeLeftOver() {
        SpriteAnimationShader sprite = new SpriteAnimationShader();
        sprite.setTextureId(2);
        sprite.setSourceRegion(0, 0, 32, 32);
        AnimatedTextureShader flame = new AnimatedTextureShader(sprite);
        // setFrames takes the frame table; the test relies only on the frame steps it causes.
        flame.setFrames(new short[]{32, 32, 100, 4, 0, 0, 32, 0, 64, 0, 96, 0}, false);
        Scene3D node = new Scene3D();
        node.setRoot(flame);
        GameData.frameTime = 200;
        node.render();
        // Rendering advances by whole frame durations from GameData.frameTime and keeps any
        // remainder.
        assertEquals("two whole durations, two frames", 2, flame.currentFrame());
        GameData.frameTime = 60;
        node.render();
        node.render();
        GameData.frameTime = 80;
        node.render();
        // Renders of 60, 60 and 80 ms follow; finishing relies on the 20 ms carried over.
        assertTrue("the 20 ms left over count towards the last step", flame.isFinished());
    }

    @Test
    public void flamesAndEnemiesEndCharacters() {
        GameScene round = round(0, 0, 0);
        // Units from index bomberCount on are the enemies.
        int enemy = round.bomberCount;
        put(round, enemy, 5, 3);
        put(round, 0, 5, 2);
        round.dropBomb(0);
        put(round, 0, 1, 1);
        // The bomb at (5,2) is next to the enemy at (5,3), and the player has left for (1,1)
        // before it goes off.
        round.explode(0);
        assertFalse(round.units[enemy].active);
        // The next enemy placed on the player's tile ends the player after one step.
        put(round, enemy + 1, 1, 1);
        round.step(1);
        assertFalse("touching an enemy ends the player", round.units[0].active);
    }

    @Test
    public void stageEndsSetTheNextActionAndProgress() {
        // Phase 2 on level 0 stage 0: with every other unit killed, one step sets nextAction 4 and
        // moves to stage 1, while maxLevel stays 0.
        GameScene round = round(2, 0, 0);
        for (int u = 1; u < round.units.length; u++) {
            round.kill(u);
        }
        round.step(20);
        assertEquals(4, GameData.nextAction);
        assertEquals(1, GameData.stageIndex);
        assertEquals(0, LevelSelectScreen.maxLevel);
        for (int i = 0; i < 100 && !GameData.roundOver; i++) {
            round.step(20);
        }
        assertTrue("the result shows, then the round is over", GameData.roundOver);
        GameData.stopGame();
        round = round(2, 0, 1);
        // After handleKey(0x22) on stage 1 of level 0, nextAction is 5 and maxLevel rises to 1;
        // the same call in phase 0 leaves maxLevel alone.
        round.handleKey(0x22);
        assertEquals(5, GameData.nextAction);
        assertEquals(1, LevelSelectScreen.maxLevel);
        GameData.stopGame();
        round = round(0, 1, 1);
        round.handleKey(0x22);
        assertEquals("practice leaves the progress", 1, LevelSelectScreen.maxLevel);
        GameData.stopGame();
        round = round(2, 1, 0);
        // Killing the player gives nextAction 2.
        round.kill(0);
        round.step(20);
        assertEquals(2, GameData.nextAction);
        // Reset for the tests that follow, since maxLevel is static.
        LevelSelectScreen.maxLevel = 0;
    }

    @Test
    public void aCampaignStageWithARivalIsClearedOnlyWhenTheRivalIsGone() {
        GameScene round = round(2, 0, 1);
        // Area 1 has two bombers, and unit 1 has role 105.
        assertEquals("area 1 holds a rival", 2, round.bomberCount);
        assertEquals(105, round.units[1].role);
        for (int u = 2; u < round.units.length; u++) {
            round.kill(u);
        }
        put(round, 1, 0, 0);
        // While the rival lives, walled in at (0,0), nextAction stays 0; killing it gives 5.
        round.step(20);
        assertEquals(0, GameData.nextAction);
        round.kill(1);
        round.step(20);
        assertEquals(5, GameData.nextAction);
        LevelSelectScreen.maxLevel = 0;
    }

    @Test
    public void matchRoundsEndWithTheirWinner() {
        // Match settings are static; timeLimitMs 0 is set here and at the end so that no time
        // limit applies unless set.
        GameScene.playerCount = 2;
        GameScene.timeLimitMs = 0;
        GameScene round = round(3, 0, 0);
        assertEquals(2, round.bomberCount);
        assertEquals(1, x(round, 0));
        // Killing unit 1 gives nextAction 1 with winner 0 scoring above unit 1; killing unit 0
        // gives nextAction 2 with winner 1.
        round.kill(1);
        round.step(20);
        assertEquals(1, GameData.nextAction);
        assertEquals(0, GameScene.winnerIndex);
        assertTrue(GameScene.roundScores[0] > GameScene.roundScores[1]);
        GameData.stopGame();
        round = round(3, 0, 0);
        round.kill(0);
        round.step(20);
        assertEquals(2, GameData.nextAction);
        assertEquals(1, GameScene.winnerIndex);
        GameData.stopGame();
        GameScene.timeLimitMs = 1000;
        round = round(3, 0, 0);
        round.units[1].active = false;
        round.units[1].active = true;
        // With a 1000 ms limit, 600 ms leaves the round going; the next 600 ms passes the limit,
        // giving nextAction 6 and winner -1.
        round.step(600);
        assertEquals(0, GameData.nextAction);
        round.step(600);
        assertEquals("time is up", 6, GameData.nextAction);
        assertEquals(-1, GameScene.winnerIndex);
        GameScene.timeLimitMs = 0;
    }
}
