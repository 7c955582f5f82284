import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The round. Units are the bombers of DebugLayers.cellList (the player first, then the rivals)
 * followed by the enemies of DebugLayers.sceneCells; they move tile by tile on the area that
 * AreaMap loaded. Bombs burn in four directions, break blocks, reveal pickups and end every
 * character in their flames. Everything advances in step() on the frame loop's thread; keys
 * arriving on the event thread are only recorded.
 */
public final class GameScene extends GameData {
    /**
     * Indexes THINK_MS after clamping to 0..2. A higher value makes rivals think more often.
     */
    public static int difficulty = 1;
    public static int playerCount = 2;
    public static int winsRequired = 1;
    public static int timeLimitMs;
    public static int winnerIndex = -1;
    /**
     * endMatch fills at most the first 8 bombers.
     */
    public static int[] roundScores = new int[8];
    public static int bonusDelta;
    public static int hitsDelta;
    public static int missesDelta;
    /** Pulses the bombs; LevelSelectScreen.resumeGame resets it. */
    public static PingPongTween overlay;

    static final int FUSE_MS = 2500;
    static final int FLAME_MS = 500;
    static final int RESULT_MS = 1500;
    static final int PICKUP_POINTS = 100;
    /** A stage cleared within this time earns 10 points for each second left. */
    static final int PAR_MS = 120000;
    static final int MAX_BOMBS = 32;
    /**
     * Milliseconds between rival decisions at difficulty 0, 1 and 2.
     */
    private static final int[] THINK_MS = {900, 500, 250};

    /**
     * Directions 0 up, 1 down, 2 left, 3 right. The camera looks along +y (the backdrop stands
     * at y = height), so up on the screen is +y.
     */
    static final int[] DX = {0, 0, -1, 1};
    /**
     * Up is +y because the camera looks along +y.
     */
    static final int[] DY = {1, -1, 0, 0};

    /**
     * Texture 2 holds the effects in 32x32 cells: row 0 the bomb, row 1 four flame frames, row 2
     * the pickups in the column of their icon.
     */
    private static final short[] FLAME_FRAMES = {32, 32, FLAME_MS / 4, 4, 0, 32, 32, 32, 64, 32, 96, 32};

    AreaMap map;
    GridPathFinder finder;
    /** Bombers (bomberCount of them) followed by the enemies. */
    Cell[] units;
    int bomberCount;

    // per unit
    int[] dir;
    boolean[] moving;
    private int[] toX, toY, tileMs;
    /**
     * Set only by a walked step. A push slide or a teleport jump therefore never triggers a
     * teleport on landing.
     */
    private boolean[] walked;

    // per bomber
    int[] bombLimit, bombRange, speedLevel, bombsOut, hits;
    private int[][] paths;
    private int[] pathPos, pathLen, thinkLeft;
    private boolean[] bombAtEnd;

    int bombCount;
    /**
     * Parallel tables of which only the first bombCount entries are live. Removal moves the last
     * bomb into the gap, so indices change.
     */
    int[] bombX = new int[MAX_BOMBS], bombY = new int[MAX_BOMBS], bombOwner = new int[MAX_BOMBS];
    int[] bombFuse = new int[MAX_BOMBS], bombPower = new int[MAX_BOMBS];
    private Scene3D[] bombNode = new Scene3D[MAX_BOMBS];

    // per tile
    int[] flameLeft;
    private Scene3D[] flameNode;
    /**
     * 0 for no pickup, otherwise the icon plus 1.
     */
    byte[] pickup;
    private Scene3D[] pickupNode;

    int roundTime;
    boolean finished;
    private int resultLeft;
    boolean hudVisible = true;
    private String stageText;

    /**
     * Written by the event thread and read in step() on the loop thread.
     */
    private volatile int heldDir = -1;
    /**
     * Keeps a tap that was pressed and released between frames, so it still moves one tile.
     */
    private volatile int pendingDir = -1;
    private volatile boolean fireRequest;

    private final Vec3 eye = new Vec3();
    private final Vec3 target = new Vec3();

    public GameScene() {
        overlay = new PingPongTween(0.8f, 1.1f, 400, true);
    }

    public void init() {
        super.init();
        nextAction = 0;
        winnerIndex = -1;
        for (int i = 0; i < roundScores.length; i++) {
            roundScores[i] = 0;
        }
        bonusDelta = 0;
        hitsDelta = 0;
        missesDelta = 0;

        DebugLayers.reset();
        // gamePhase 3 is the custom match. Its player count is set before the area loads.
        if (LevelSelectScreen.gamePhase == 3) {
            DebugLayers.movingCount = playerCount;
        }
        // Level is clamped first, because the stage range depends on the level. Bad values then
        // cannot index out of range.
        levelIndex = Draw.clamp(levelIndex, 0, levels.length - 1);
        stageIndex = Draw.clamp(stageIndex, 0, levels[levelIndex].length - 1);
        // Shown as 1-based: level 0, stage 2 reads "1-3".
        stageText = new StringBuffer().append(levelIndex + 1).append('-').append(stageIndex + 1).toString();
        map = AreaMap.loadArea(levels[levelIndex][stageIndex]);

        Cell[] bombers = DebugLayers.cellList;
        bomberCount = bombers.length;
        Vector list = new Vector();
        for (int i = 0; i < bomberCount; i++) {
            list.addElement(bombers[i]);
        }
        // Null enemy slots are skipped, so units holds no nulls.
        for (int i = 0; DebugLayers.sceneCells != null && i < DebugLayers.sceneCells.length; i++) {
            if (DebugLayers.sceneCells[i] != null) {
                list.addElement(DebugLayers.sceneCells[i]);
            }
        }
        units = new Cell[list.size()];
        list.copyInto(units);

        dir = new int[units.length];
        moving = new boolean[units.length];
        toX = new int[units.length];
        toY = new int[units.length];
        tileMs = new int[units.length];
        walked = new boolean[units.length];
        // Enemies start facing a random way. Bombers start at 0, which is up.
        for (int u = bomberCount; u < units.length; u++) {
            dir[u] = Draw.randomRange(0, 3);
        }

        bombLimit = new int[bomberCount];
        bombRange = new int[bomberCount];
        speedLevel = new int[bomberCount];
        bombsOut = new int[bomberCount];
        hits = new int[bomberCount];
        paths = new int[bomberCount][100];
        pathPos = new int[bomberCount];
        pathLen = new int[bomberCount];
        thinkLeft = new int[bomberCount];
        bombAtEnd = new boolean[bomberCount];

        finder = new GridPathFinder(map);
        finder.units = bombers;
        finder.considerSpecials = true;
        // One tile per bomber for the finder. kill() sets it to -1.
        finder.blockedCells = new int[bomberCount];
        for (int b = 0; b < bomberCount; b++) {
            // Every bomber starts with 1 bomb and a flame range of 2.
            bombLimit[b] = 1;
            bombRange[b] = 2;
            finder.blockedCells[b] = tileOf(b);
        }

        int tiles = map.width * map.height;
        flameLeft = new int[tiles];
        flameNode = new Scene3D[tiles];
        pickup = new byte[tiles];
        pickupNode = new Scene3D[tiles];

        Renderer.instance.pushOverlay(overlay);
        Renderer.instance.setPerspective((float) (Math.PI / 3), 0.5f, 60f);
        updateCamera();
    }

    public void start() {
        super.start();
        // A round resumed after its result is in plays no start sound.
        if (!finished) {
            SoundPlayer.playSound(1);
        }
    }

    /** Input is dropped and the frozen frame animates no further (frameTime 0). */
    public void pause() {
        // With frameTime 0, redrawing the frozen frame animates nothing.
        frameTime = 0;
        heldDir = -1;
        pendingDir = -1;
        fireRequest = false;
    }

    public void onKey(int keyCode) {
        int action = actionOf(keyCode);
        if (action == 0 || action == 1) {
            pauseRequested = true;
        } else if (action == 3) {
            fireRequest = true;
        } else if (action >= 7 && action <= 10) {
            // Both are set. Release clears only heldDir, so a quick tap still leaves pendingDir
            // for the next resting frame.
            heldDir = action - 7;
            pendingDir = action - 7;
        }
    }

    public void onKeyReleased(int keyCode) {
        // Releasing a key other than the held direction leaves the held direction in place.
        if (actionOf(keyCode) - 7 == heldDir) {
            heldDir = -1;
        }
    }

    /** GameView.mapKeyCode, with the digits 2, 8, 4, 6 and 5 as the arrows and fire. */
    static int actionOf(int keyCode) {
        // The digit keys are checked before GameView.mapKeyCode, so they win over its mapping.
        switch (keyCode) {
            case '2':
                return 7;
            case '8':
                return 8;
            case '4':
                return 9;
            case '6':
                return 10;
            case '5':
                return 3;
            default:
                return GameView.mapKeyCode(keyCode);
        }
    }

    public void handleKey(int code) {
        switch (code) {
            case 0x22:
                if (!finished) {
                    if (LevelSelectScreen.gamePhase == 3) {
                        endMatch(0);
                    } else {
                        endStage(true);
                    }
                }
                break;
            case 0x44:
                if (!finished) {
                    kill(0);
                    if (LevelSelectScreen.gamePhase == 3) {
                        int winner = -1;
                        // Counts down to 1, so the last assignment is the lowest live rival. The
                        // player, just killed, is never picked.
                        for (int b = bomberCount - 1; b > 0; b--) {
                            if (units[b].active) {
                                winner = b;
                            }
                        }
                        endMatch(winner);
                    } else {
                        endStage(false);
                    }
                }
                break;
            case 0x45:
                DebugLayers.paused = !DebugLayers.paused;
                break;
            case 0x54:
            case 0x55:
            case 0x56:
                // Codes 0x54, 0x55 and 0x56 give the player bonus 0, 1 and 2.
                applyBonus(0, code - 0x54);
                break;
            case 0x70:
                hudVisible = false;
                break;
            case 0x71:
                hudVisible = true;
                break;
            default:
                break;
        }
    }

    public void reset() {
        frameTime = 0;
        updateCamera();
    }

    /**
     * One frame of the round. Once the result is in, the round stands still for RESULT_MS and
     * then sets roundOver.
     */
    void step(int ms) {
        if (finished) {
            resultLeft -= ms;
            if (resultLeft <= 0) {
                roundOver = true;
            }
            return;
        }
        // Adds only clamped frame times, so pauses and stalls do not run the round clock.
        roundTime += ms;

        Cell player = units[0];
        if (player.active) {
            // Fire is handled before movement, so the bomb lands on the tile the player stands on
            // at the start of this frame.
            if (fireRequest) {
                fireRequest = false;
                dropBomb(0);
            }
            if (!moving[0]) {
                // A held key wins over a tap. The tap is used up either way.
                int d = heldDir >= 0 ? heldDir : pendingDir;
                pendingDir = -1;
                if (d >= 0) {
                    tryMove(0, d);
                }
            }
            finder.blockedCells[0] = tileOf(0);
        }

        // Rivals must see this frame's bombs and flames before they decide.
        markDanger();
        int interval = THINK_MS[Draw.clamp(difficulty, 0, 2)];
        for (int u = 1; u < bomberCount; u++) {
            if (!units[u].active) {
                continue;
            }
            // Counts down while moving too, so an overdue decision is made as soon as the rival
            // rests.
            thinkLeft[u] -= ms;
            if (moving[u]) {
                continue;
            }
            if (thinkLeft[u] <= 0) {
                thinkLeft[u] = interval;
                think(u);
            }
            if (!moving[u]) {
                followPath(u);
            }
        }
        for (int u = bomberCount; u < units.length; u++) {
            if (units[u].active && !moving[u]) {
                wander(u);
            }
        }

        // Movement runs after all decisions, so every unit moves on the same frame's input.
        for (int u = 0; u < units.length; u++) {
            if (units[u].active && moving[u]) {
                advance(u, ms);
            }
        }

        // Old flames expire before new ones start below. Fresh flames keep their full FLAME_MS and
        // are seen by the kill check.
        for (int t = 0; t < flameLeft.length; t++) {
            if (flameLeft[t] > 0) {
                flameLeft[t] -= ms;
                if (flameLeft[t] <= 0) {
                    flameLeft[t] = 0;
                    Renderer.instance.popLayerItem(flameNode[t]);
                    flameNode[t] = null;
                }
            }
        }
        for (int b = 0; b < bombCount; b++) {
            bombFuse[b] -= ms;
        }
        // a bomb set off by a flame explodes in the same frame, so chains go off together
        boolean again = true;
        while (again) {
            again = false;
            for (int b = 0; b < bombCount; b++) {
                if (bombFuse[b] <= 0) {
                    explode(b);
                    again = true;
                    // explode() swaps the last bomb into slot b, so the scan starts over rather
                    // than continue with shifted indices.
                    break;
                }
            }
        }

        for (int u = 0; u < units.length; u++) {
            if (units[u].active && flameLeft[tileOf(u)] > 0) {
                kill(u);
            }
        }
        if (player.active) {
            for (int u = bomberCount; u < units.length; u++) {
                // An enemy on the player's tile ends the player.
                if (units[u].active && tileOf(u) == tileOf(0)) {
                    kill(0);
                }
            }
        }
        checkEnd();
        updateCamera();
    }

    private void checkEnd() {
        if (LevelSelectScreen.gamePhase == 3) {
            int alive = 0;
            int last = -1;
            for (int b = 0; b < bomberCount; b++) {
                if (units[b].active) {
                    alive++;
                    last = b;
                }
            }
            // Ends at one or no live bomber, or when a set time limit runs out. No survivor, or
            // time out with several alive, gives -1.
            if (alive <= 1 || (timeLimitMs > 0 && roundTime >= timeLimitMs)) {
                endMatch(alive == 1 ? last : -1);
            }
        } else if (!units[0].active) {
            endStage(false);
        } else {
            // A stage is cleared only when every rival and enemy is gone.
            for (int u = 1; u < units.length; u++) {
                if (units[u].active) {
                    return;
                }
            }
            endStage(true);
        }
    }

    /**
     * Campaign and practice: a cleared stage scores hits x 100 plus the bonus (pickups and time)
     * and leads to the next stage, or to the level's end after its last stage.
     */
    void endStage(boolean won) {
        finished = true;
        resultLeft = RESULT_MS;
        if (!won) {
            nextAction = 2;
            SoundPlayer.playSound(3);
            return;
        }
        if (roundTime < PAR_MS) {
            // Whole seconds left times 10. A 95.5 s clear leaves 24500 ms, which gives 24 s and
            // 240 points; the division truncates first.
            bonusDelta += (PAR_MS - roundTime) / 1000 * 10;
        }
        boolean last = stageIndex >= levels[levelIndex].length - 1;
        // After the last stage the next level index is reported.
        LevelSelectScreen.onLevelFinished(levelIndex + (last ? 1 : 0), hitsDelta * 100 + bonusDelta);
        if (last) {
            nextAction = 5;
        } else {
            stageIndex++;
            nextAction = 4;
        }
        SoundPlayer.playSound(2);
    }

    /** Custom match: winner is a bomber index, or -1 when nobody won. */
    void endMatch(int winner) {
        finished = true;
        resultLeft = RESULT_MS;
        winnerIndex = winner;
        for (int b = 0; b < bomberCount && b < roundScores.length; b++) {
            // 100 per hit, plus 500 for the winner.
            roundScores[b] = hits[b] * 100 + (b == winner ? 500 : 0);
        }
        // 1 when the player won, 2 when another bomber won, 6 when nobody did.
        nextAction = winner == 0 ? 1 : winner > 0 ? 2 : 6;
        SoundPlayer.playSound(winner == 0 ? 2 : 3);
    }

    // ---- moving ----

    int tileOf(int u) {
        // Positions have 12 fraction bits, so posX 0x2800 is tile 2. The tile changes at the
        // half-way point of a walk.
        return (units[u].posY >> 12) * map.width + (units[u].posX >> 12);
    }

    /** Inside the area and free of solid tiles (flags 0xF) and bombs (0x80000). */
    boolean isOpen(int x, int y) {
        // A bomb's flag closes its tile to others. Its owner can still leave, because only the
        // target tile is checked.
        return x >= 0 && y >= 0 && x < map.width && y < map.height && (map.getFlags(x, y) & 0x8000F) == 0;
    }

    private int walkMs(int u) {
        // Bombers take 280 ms per tile at speed 0, down to 120 at speed 4. Enemies always take
        // 450.
        return u < bomberCount ? Math.max(120, 280 - 40 * speedLevel[u]) : 450;
    }

    /**
     * Starts a one-tile walk of a resting unit; one-way tiles are checked by
     * AreaMap.isLineClear.
     */
    boolean tryMove(int u, int d) {
        Cell c = units[u];
        if (!c.active || moving[u]) {
            return false;
        }
        // Direction is kept even when the step fails. wander() tries it first again.
        dir[u] = d;
        int x = c.posX >> 12;
        int y = c.posY >> 12;
        int tx = x + DX[d];
        int ty = y + DY[d];
        if (!isOpen(tx, ty) || !map.isLineClear(x, y, tx, ty)) {
            return false;
        }
        startMove(u, tx, ty, walkMs(u));
        walked[u] = true;
        return true;
    }

    private void startMove(int u, int tx, int ty, int ms) {
        // 0x800 is half a tile, so units stop on tile centres.
        toX[u] = (tx << 12) | 0x800;
        toY[u] = (ty << 12) | 0x800;
        tileMs[u] = ms;
        moving[u] = true;
    }

    private void advance(int u, int ms) {
        Cell c = units[u];
        // Multiplies first to keep precision. Example: 60 ms at 280 ms per tile gives 877, about a
        // fifth of a tile.
        int dist = 4096 * ms / tileMs[u];
        // Each axis stops at the target, so a long frame never overshoots the tile.
        c.posX = toX[u] > c.posX ? Math.min(toX[u], c.posX + dist) : Math.max(toX[u], c.posX - dist);
        c.posY = toY[u] > c.posY ? Math.min(toY[u], c.posY + dist) : Math.max(toY[u], c.posY - dist);
        if (c.posX == toX[u] && c.posY == toY[u]) {
            moving[u] = false;
            arrive(u);
        }
        c.place();
    }

    /**
     * A push tile (9 -x, 10 +x, 11 +y, 12 -y) slides the unit five tiles on; a teleport tile
     * entered by walking puts it on the tile of the same type (GridPathFinder assumes both).
     */
    private void arrive(int u) {
        Cell c = units[u];
        int x = c.posX >> 12;
        int y = c.posY >> 12;
        boolean byWalk = walked[u];
        walked[u] = false;
        int type = map.getTileType(x, y);
        // Slides only when the landing tile is open, at three times walking speed. The unit keeps
        // moving, so it collects only after the slide.
        if (type >= 9 && type <= 12) {
            int tx = x + (type == 9 ? -5 : type == 10 ? 5 : 0);
            int ty = y + (type == 11 ? 5 : type == 12 ? -5 : 0);
            if (isOpen(tx, ty)) {
                startMove(u, tx, ty, walkMs(u) / 3);
            }
        } else if (type >= 25 && type <= 28 && byWalk) {
            int i = map.findSameTile(x, y);
            if (isOpen(i % map.width, i / map.width)) {
                // Jumps straight to the other tile without a walk, so it collects on arrival
                // there.
                c.posX = ((i % map.width) << 12) | 0x800;
                c.posY = ((i / map.width) << 12) | 0x800;
            }
        }
        // Only resting bombers collect. Enemies never do.
        if (u < bomberCount && !moving[u]) {
            collect(u, tileOf(u));
        }
    }

    private void wander(int u) {
        if (tryMove(u, dir[u])) {
            return;
        }
        int first = Draw.randomRange(0, 3);
        for (int i = 0; i < 4; i++) {
            // "& 3" wraps the rotation from the random start, so all four directions are tried.
            if (tryMove(u, (first + i) & 3)) {
                return;
            }
        }
    }

    // ---- bombs ----

    /** Drops a bomb on the bomber's tile, if it has one left and the tile holds none. */
    boolean dropBomb(int b) {
        Cell c = units[b];
        int x = c.posX >> 12;
        int y = c.posY >> 12;
        if (!c.active || bombsOut[b] >= bombLimit[b] || bombCount >= MAX_BOMBS
                || (map.getFlags(x, y) & 0x80000) != 0) {
            return false;
        }
        // The flag closes the tile to walking and to other bombs.
        map.addFlags(x, y, 0x80000);
        int i = bombCount++;
        bombX[i] = x;
        bombY[i] = y;
        bombOwner[i] = b;
        bombFuse[i] = FUSE_MS;
        bombPower[i] = bombRange[b];
        bombNode[i] = show(effect(0, 0, 0.4f), x, y, 2);
        overlay.addTarget(bombNode[i]);
        bombsOut[b]++;
        return true;
    }

    /**
     * The flame covers the bomb's tile and runs up to the bomb's range each way; it stops at a
     * solid tile (breaking it when it is breakable) and at another bomb, which it sets off.
     */
    void explode(int i) {
        int x = bombX[i];
        int y = bombY[i];
        int owner = bombOwner[i];
        int range = bombPower[i];
        // Fields are read first, because removeBomb moves another bomb into slot i. Removing
        // before burning keeps this bomb from being set off again.
        removeBomb(i);
        boolean hit = burn(x, y, owner);
        for (int d = 0; d < 4; d++) {
            for (int r = 1; r <= range; r++) {
                int tx = x + DX[d] * r;
                int ty = y + DY[d] * r;
                if (tx < 0 || ty < 0 || tx >= map.width || ty >= map.height) {
                    break;
                }
                int flags = map.getFlags(tx, ty);
                // Solid tiles stop the flame. Breakable ones (0x40) are broken and count as a hit.
                if ((flags & 0xF) != 0) {
                    if ((flags & 0x40) != 0) {
                        breakBlock(tx, ty);
                        hit = true;
                    }
                    break;
                }
                // The flame covers a bomb's tile and sets it off, then goes no further that way.
                hit |= burn(tx, ty, owner);
                if ((flags & 0x80000) != 0) {
                    break;
                }
            }
        }
        // One explosion counts one hit, however many things it ended or broke.
        if (hit) {
            hits[owner]++;
        }
        if (owner == 0) {
            if (hit) {
                hitsDelta++;
            } else {
                missesDelta++;
            }
        }
    }

    private void removeBomb(int i) {
        map.clearFlags(bombX[i], bombY[i], 0x80000);
        overlay.removeTarget(bombNode[i]);
        Renderer.instance.popLayerItem(bombNode[i]);
        bombsOut[bombOwner[i]]--;
        // Swap removal: order is not kept, and the moved bomb's index changes.
        int last = --bombCount;
        bombX[i] = bombX[last];
        bombY[i] = bombY[last];
        bombOwner[i] = bombOwner[last];
        bombFuse[i] = bombFuse[last];
        bombPower[i] = bombPower[last];
        bombNode[i] = bombNode[last];
        bombNode[last] = null;
    }

    /** Puts a flame on a tile; true when it ended a character other than the bomb's owner. */
    private boolean burn(int x, int y, int owner) {
        int t = y * map.width + x;
        // A tile keeps one flame node. A new blast restarts its animation instead of adding a
        // node.
        if (flameNode[t] == null) {
            AnimatedTextureShader flame = new AnimatedTextureShader(effect(0, 0, 0.5f));
            flame.setFrames(FLAME_FRAMES, false);
            flameNode[t] = show(flame, x, y, 3);
        } else {
            ((AnimatedTextureShader) flameNode[t].getRoot()).restart(0);
        }
        flameLeft[t] = FLAME_MS;
        for (int b = 0; b < bombCount; b++) {
            if (bombX[b] == x && bombY[b] == y) {
                // The chain loop in step() explodes it in this same frame.
                bombFuse[b] = 0;
            }
        }
        boolean hit = false;
        for (int u = 0; u < units.length; u++) {
            if (units[u].active && tileOf(u) == t) {
                kill(u);
                // Owners burnt by their own bomb still die, but do not count as a hit.
                hit |= u != owner;
            }
        }
        return hit;
    }

    /** The block's node leaves the renderer, its flags clear and its bonus becomes a pickup. */
    private void breakBlock(int x, int y) {
        int t = y * map.width + x;
        Cell block = map.cells[t];
        // -1 clears every flag of the tile.
        map.clearFlags(x, y, -1);
        map.cells[t] = null;
        if (block == null) {
            return;
        }
        if (block.node != null) {
            Renderer.instance.popLayerItem(block.node);
        }
        if (block.bonusValue >= 20) {
            int icon = block.bonusValue - 20;
            // Inclusive region in row 2. Icon 1 spans x 32..63, y 64..95.
            short[] region = {(short) (icon * 32), 64, (short) (icon * 32 + 31), 95};
            pickup[t] = (byte) (icon + 1);
            pickupNode[t] = show(new TextureRegionShader(effect(0, 0, 0.4f), region), x, y, 2);
        }
    }

    private void collect(int b, int t) {
        if (pickup[t] == 0) {
            return;
        }
        applyBonus(b, pickup[t] - 1);
        pickup[t] = 0;
        Renderer.instance.popLayerItem(pickupNode[t]);
        pickupNode[t] = null;
        // Only the player earns pickup points. Rivals get just the bonus.
        if (b == 0) {
            bonusDelta += PICKUP_POINTS;
        }
    }

    /** Bonus 0 one more bomb, 1 a longer flame, 2 faster. */
    void applyBonus(int b, int icon) {
        if (icon == 0) {
            // Caps are 8 bombs, range 8 and speed 4.
            bombLimit[b] = Math.min(8, bombLimit[b] + 1);
        } else if (icon == 1) {
            bombRange[b] = Math.min(8, bombRange[b] + 1);
        } else if (icon == 2) {
            speedLevel[b] = Math.min(4, speedLevel[b] + 1);
        }
    }

    void kill(int u) {
        Cell c = units[u];
        if (!c.active) {
            return;
        }
        c.active = false;
        // Stops any walk in progress, since advance() runs only for active units.
        moving[u] = false;
        if (c.node != null) {
            Renderer.instance.popLayerItem(c.node);
        }
        if (u < bomberCount) {
            // -1 stops the finder treating the dead bomber's tile as occupied.
            finder.blockedCells[u] = -1;
            pathLen[u] = 0;
        }
    }

    // ---- rivals ----

    /** Marks (AreaMap.markVisit) every tile a live bomb or a flame will reach. */
    void markDanger() {
        // The visit marks are rebuilt from scratch every frame as the danger map.
        map.resetVisits();
        for (int b = 0; b < bombCount; b++) {
            markBlast(bombX[b], bombY[b], bombPower[b]);
        }
        for (int t = 0; t < flameLeft.length; t++) {
            if (flameLeft[t] > 0) {
                map.markVisit(t % map.width, t / map.width);
            }
        }
    }

    private void markBlast(int x, int y, int range) {
        map.markVisit(x, y);
        for (int d = 0; d < 4; d++) {
            for (int r = 1; r <= range; r++) {
                int tx = x + DX[d] * r;
                int ty = y + DY[d] * r;
                if (tx < 0 || ty < 0 || tx >= map.width || ty >= map.height
                        || (map.getFlags(tx, ty) & 0xF) != 0) {
                    break;
                }
                map.markVisit(tx, ty);
            }
        }
    }

    /**
     * In danger a rival runs for the nearest tile no blast reaches; otherwise it walks to a tile
     * in line with another bomber within its flame's reach and bombs it there. With nobody in
     * reach it bombs a neighbouring block, else it takes a random safe step.
     */
    void think(int u) {
        Cell c = units[u];
        int x = c.posX >> 12;
        int y = c.posY >> 12;
        finder.ignoredUnit = u;
        if (map.isBlocked(x, y)) {
            if (!takePath(u, finder.findPath(x, y), false)) {
                randomStep(u, false);
            }
        } else if (takePath(u, finder.findPathInArea(x, y, u, bombRange[u]), true)) {
            // A path of length 1 means the rival already stands on the goal, so it bombs at once.
            if (pathLen[u] == 1) {
                endPath(u);
                dropAndRun(u);
            }
        } else if (!nextToBlock(x, y) || !dropAndRun(u)) {
            randomStep(u, true);
        }
    }

    private void randomStep(int u, boolean safeOnly) {
        int d = Draw.randomRange(0, 3);
        int tx = (units[u].posX >> 12) + DX[d];
        int ty = (units[u].posY >> 12) + DY[d];
        if (isOpen(tx, ty) && !(safeOnly && map.isBlocked(tx, ty))) {
            tryMove(u, d);
        }
    }

    private boolean nextToBlock(int x, int y) {
        for (int d = 0; d < 4; d++) {
            int tx = x + DX[d];
            int ty = y + DY[d];
            if (tx >= 0 && ty >= 0 && tx < map.width && ty < map.height
                    && (map.getFlags(tx, ty) & 0x40) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Drops a bomb only when a safe tile can still be reached from it, and heads there. */
    boolean dropAndRun(int u) {
        Cell c = units[u];
        int x = c.posX >> 12;
        int y = c.posY >> 12;
        if (bombsOut[u] >= bombLimit[u] || (map.getFlags(x, y) & 0x80000) != 0) {
            return false;
        }
        // The would-be blast is marked before the search, so the escape path avoids it. markDanger
        // below rebuilds the real marks.
        markBlast(x, y, bombRange[u]);
        finder.ignoredUnit = u;
        // Length above 1 means the rival must actually leave its tile, which is itself in the
        // blast.
        boolean safe = finder.findPath(x, y) && finder.getPathLength() > 1 && isWalkable();
        if (safe && dropBomb(u)) {
            // Reuses the path just found, which is still in the finder.
            takePath(u, true, false);
        } else {
            endPath(u);
        }
        markDanger();
        return safe;
    }

    /** Takes the finder's path when one was found and every step of it can be walked. */
    private boolean takePath(int u, boolean found, boolean bomb) {
        if (!found || !isWalkable()) {
            endPath(u);
            return false;
        }
        pathLen[u] = finder.getPathLength();
        // Copied because the finder's path is overwritten by the next search.
        System.arraycopy(finder.path, 0, paths[u], 0, pathLen[u]);
        pathPos[u] = 0;
        bombAtEnd[u] = bomb;
        return true;
    }

    /**
     * GridPathFinder only prices one-way tiles higher, and its path may cross tiles that bombs
     * have closed since; so each one-tile step of the path is checked with isOpen and
     * AreaMap.isLineClear, which decide where units can walk (push and teleport jumps are
     * left to their tiles).
     */
    private boolean isWalkable() {
        int[] path = finder.path;
        for (int i = 1; i < finder.getPathLength(); i++) {
            int x0 = path[i - 1] % map.width;
            int y0 = path[i - 1] / map.width;
            int x1 = path[i] % map.width;
            int y1 = path[i] / map.width;
            // Only one-tile steps are checked. Longer jumps along the path are push or teleport
            // moves.
            if (Math.abs(x1 - x0) + Math.abs(y1 - y0) == 1
                    && (!isOpen(x1, y1) || !map.isLineClear(x0, y0, x1, y1))) {
                return false;
            }
        }
        return true;
    }

    private void endPath(int u) {
        pathLen[u] = 0;
        // A resting rival's tile becomes a blocked cell for the finder.
        finder.blockedCells[u] = tileOf(u);
    }

    /**
     * Path entries run from the rival's tile to the goal; push and teleport tiles move it past
     * entries by themselves, so it looks for its tile further on. It waits rather than step into
     * a flame, or from a safe tile into a blast.
     */
    private void followPath(int u) {
        if (pathLen[u] == 0) {
            return;
        }
        int here = tileOf(u);
        int k = pathPos[u];
        // Searches on from the last position only, so a tile revisited earlier in the path is not
        // matched.
        while (k < pathLen[u] && paths[u][k] != here) {
            k++;
        }
        if (k >= pathLen[u]) {
            endPath(u);
            return;
        }
        pathPos[u] = k;
        if (k == pathLen[u] - 1) {
            boolean bomb = bombAtEnd[u];
            endPath(u);
            if (bomb) {
                dropAndRun(u);
            }
            return;
        }
        int x = here % map.width;
        int y = here / map.width;
        int next = paths[u][k + 1];
        int nx = next % map.width;
        int ny = next / map.width;
        // Waits, keeping the path, rather than step into fire or from a safe tile into danger.
        if (flameLeft[next] > 0 || (!map.isBlocked(x, y) && map.isBlocked(nx, ny))) {
            return;
        }
        for (int d = 0; d < 4; d++) {
            if (nx - x == DX[d] && ny - y == DY[d]) {
                if (!tryMove(u, d)) {
                    endPath(u);
                }
                return;
            }
        }
        endPath(u);
    }

    // ---- drawing ----

    private static SpriteAnimationShader effect(int column, int row, float size) {
        SpriteAnimationShader sprite = new SpriteAnimationShader();
        sprite.setTextureId(2);
        sprite.setSourceRegion(column * 32, row * 32, 32, 32);
        sprite.setScale(size, size);
        return sprite;
    }

    /** A billboard on a tile, pushed to the renderer's layer. */
    private static Scene3D show(ShaderBase root, int x, int y, int layer) {
        Scene3D scene = new Scene3D();
        scene.setRoot(root);
        scene.setMode(8);
        scene.setLayer(layer);
        // Adds 0.5 to centre the billboard on the tile.
        scene.setTranslation(x + 0.5f, y + 0.5f, 0f);
        Renderer.instance.pushLayerItem(scene);
        return scene;
    }

    /** Eye above and behind the player, looking ahead along +y. */
    private void updateCamera() {
        Cell player = units[0];
        float px = player.posX / 4096f;
        float py = player.posY / 4096f;
        // Eye 4.5 tiles behind and 7 above the player.
        eye.set(px, py - 4.5f, 7f);
        target.set(px, py + 1f, 0f);
        Renderer.instance.lookAt(eye, target, Vec3.UP);
    }

    /**
     * The 3D scene, then the HUD: score and time in a strip at the top (with the stage below in
     * campaign and practice), bombs, flame and speed in a strip at the bottom.
     */
    public void render() {
        Renderer.instance.renderScene();
        if (!hudVisible) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        int w = GameView.screenWidth;
        int h = GameView.screenHeight;
        int line = TextRenderer.fontHeight(1) + 2;
        boolean match = LevelSelectScreen.gamePhase == 3;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        // The top strip is one line high in a match and two elsewhere, to fit the stage.
        g.fillRect(0, 0, w, (match ? 1 : 2) * line + 2);
        g.fillRect(0, h - line - 2, w, line + 2);

        // A timed match counts down, anything else counts up. 65000 ms reads "1:05".
        int seconds = (match && timeLimitMs > 0 ? Math.max(0, timeLimitMs - roundTime) : roundTime) / 1000;
        StringBuffer text = new StringBuffer(label(4)).append(' ').append(seconds / 60).append(':');
        if (seconds % 60 < 10) {
            text.append('0');
        }
        text.append(seconds % 60);
        TextRenderer.drawText(1, text.toString(), w - 2, 1, Graphics.TOP | Graphics.RIGHT);
        text = new StringBuffer(label(0)).append(' ').append(hitsDelta * 100 + bonusDelta);
        TextRenderer.drawText(1, text.toString(), 2, 1, Graphics.TOP | Graphics.LEFT);
        if (!match) {
            text = new StringBuffer(label(5)).append(' ').append(stageText);
            TextRenderer.drawText(1, text.toString(), 2, 1 + line, Graphics.TOP | Graphics.LEFT);
        }
        text = new StringBuffer(label(1)).append(' ').append(bombLimit[0]).append("  ").append(label(2))
                .append(' ').append(bombRange[0]).append("  ").append(label(3)).append(' ')
                .append(speedLevel[0] + 1);
        TextRenderer.drawText(1, text.toString(), w / 2, h - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static String label(int i) {
        String[] labels = LevelSelectScreen.scoreLabels;
        // A missing label table or entry shows as nothing.
        return labels != null && i < labels.length && labels[i] != null ? labels[i] : "";
    }
}
