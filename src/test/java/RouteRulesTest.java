/*
 * Tests GridPathFinder on area 0, with visit marks standing for tiles the finder must leave or
 * avoid. finder builds a fresh round, clears the marks and shares the round and map through
 * statics with the helpers at and end. The tests cover escape paths with goal reservation in
 * blockedCells, the two-by-two free area that findPathAvoiding looks for, the in-line targets of
 * findPathInArea and the cost of one-way tiles. They also cover push and teleport tiles when
 * considerSpecials is set, and a match in which a rival bombs and survives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** GridPathFinder on area 0 (see RoundRulesTest), and the rivals that play through it. */
public class RouteRulesTest {
    /**
     * Set by finder and read by at, end and the tests.
     */
    static GameScene round;
    static AreaMap map;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startToMenus();
        Emulator.pickLanguageAndSound(0, false);
    }

    @After
    public void clear() {
        GameData.stopGame();
    }

    static GridPathFinder finder() {
        round = RoundRulesTest.round(0, 0, 0);
        map = round.map;
        // Marks from earlier rounds are cleared before a finder reads the map.
        map.resetVisits();
        return new GridPathFinder(map);
    }

    static int at(int x, int y) {
        // Row-major cell index, the same layout as the finder's path entries.
        return y * map.width + x;
    }

    static int end(GridPathFinder finder) {
        // The last path entry is the goal; this needs a path length of at least 1.
        return finder.path[finder.getPathLength() - 1];
    }

    @Test
    public void dangerSendsToTheNearestSafeTileUnlessReservedOrNoneIsLeft() {
        GridPathFinder finder = finder();
        map.markVisit(1, 1);
        map.markVisit(2, 1);
        map.markVisit(3, 1);
        finder.blockedCells = new int[]{-1, -1};
        finder.ignoredUnit = 0;
        // With (1,1), (2,1) and (3,1) marked, the nearest unmarked tile is (1,2), so the path is
        // start plus goal.
        assertTrue(finder.findPath(1, 1));
        assertEquals(2, finder.getPathLength());
        assertEquals(at(1, 1), finder.path[0]);
        assertEquals(at(1, 2), end(finder));
        // The goal is written into blockedCells[0] as a reservation for unit 0.
        assertEquals("the goal is reserved for this unit", at(1, 2), finder.blockedCells[0]);
        finder.ignoredUnit = 1;
        assertFalse("the only way out is reserved by another unit", finder.findPath(1, 1));
        finder.ignoredUnit = 0;
        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                map.markVisit(x, y);
            }
        }
        // With every tile marked there is no goal, and the path length is reset to 0.
        assertFalse(finder.findPath(1, 1));
        assertEquals(0, finder.getPathLength());
    }

    @Test
    public void avoidingNeedsAFreeTwoByTwoArea() {
        GridPathFinder finder = finder();
        // From (1,1) on the open map the start already meets the test, so the path has one entry.
        assertTrue(finder.findPathAvoiding(1, 1, 1, 1));
        assertEquals(1, finder.getPathLength());
        map.markVisit(2, 2);
        assertFalse("pillars leave no two-by-two way out", finder.findPathAvoiding(1, 1, 1, 1));
    }

    @Test
    public void inAreaFindsATileInLineWithinReachWithFreeTilesBetween() {
        GridPathFinder finder = finder();
        Cell other = new Cell();
        other.active = true;
        other.posX = (1 << 12) | 0x800;
        other.posY = (3 << 12) | 0x800;
        finder.units = new Cell[]{round.units[0], other};
        // The other unit stands at (1,3); with reach 1 the goal is (1,2), in line with it.
        assertTrue(finder.findPathInArea(1, 1, 0, 1));
        assertEquals(at(1, 2), end(finder));
        // With reach 2, (1,1) is already in line two tiles away across the free (1,2).
        assertTrue(finder.findPathInArea(1, 1, 0, 2));
        assertEquals("already in line", 1, finder.getPathLength());
        other.active = false;
        // With the other unit inactive, no tile qualifies.
        assertFalse(finder.findPathInArea(1, 1, 0, 2));
    }

    @Test
    public void oneWayTilesCostMoreThanADetour() {
        GridPathFinder finder = finder();
        map.markVisit(5, 7);
        map.markVisit(5, 8);
        // From (5,7), (5,8) is marked, so the path goes round it to (5,9) rather than into the
        // one-way tile at (6,7).
        assertTrue(finder.findPath(5, 7));
        assertEquals("round by (5,8) rather than into the one-way tile", at(5, 9), end(finder));
    }

    @Test
    public void specialsLetPathsUsePushAndTeleportTiles() {
        GridPathFinder finder = finder();
        map.markVisit(2, 5);
        finder.considerSpecials = true;
        // With specials, stepping onto the push tile counts as reaching (7,5), so the path has two
        // entries.
        assertTrue(finder.findPath(2, 5));
        assertEquals(at(7, 5), end(finder));
        assertEquals(2, finder.getPathLength());
        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                if (x != 7 || y != 3) {
                    map.markVisit(x, y);
                }
            }
        }
        // With everything but (7,3) marked, the path from (5,8) enters the teleport at (5,7) and
        // ends at (7,3).
        assertTrue(finder.findPath(5, 8));
        assertEquals(3, finder.getPathLength());
        assertEquals(at(5, 7), finder.path[1]);
        assertEquals(at(7, 3), end(finder));
        finder.considerSpecials = false;
        assertTrue(finder.findPath(5, 8));
        assertTrue("walking is longer", finder.getPathLength() > 3);
    }

    @Test
    public void aPushTileThatPointsOffTheMapIsWalkedLikeFloor() {
        GridPathFinder finder = finder();
        // Tile type 12 at (1,1) is the push tile of the test's name; with specials on, it is left
        // in one step as if it were floor.
        map.tileTypes[at(1, 1)] = 12;
        map.markVisit(1, 1);
        finder.considerSpecials = true;
        assertTrue(finder.findPath(1, 1));
        assertEquals(2, finder.getPathLength());
    }

    @Test
    public void aRivalBombsWhereItReachesAnotherBomberAndOutlivesItsBomb() {
        GameScene.playerCount = 2;
        // These statics stay set after the test; difficulty 2 and two players make unit 1 a rival
        // in the match.
        GameScene.difficulty = 2;
        GameScene.timeLimitMs = 0;
        GameScene match = RoundRulesTest.round(3, 0, 0);
        boolean bombed = false;
        // Up to 30 s of 20 ms steps, stopping once any live bomb has owner 1.
        for (int ms = 0; ms < 30000 && !bombed; ms += 20) {
            match.step(20);
            for (int b = 0; b < match.bombCount; b++) {
                bombed |= match.bombOwner[b] == 1;
            }
        }
        assertTrue("the rival dropped a bomb", bombed);
        // Runs for at most fuse plus flame time, or until the rival dies; it must still be active.
        for (int ms = 0; ms < GameScene.FUSE_MS + GameScene.FLAME_MS && match.units[1].active; ms += 20) {
            match.step(20);
        }
        assertTrue("and ran from it", match.units[1].active);
    }
}
