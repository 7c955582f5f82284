/*
 * Loads one level from the resource "/a" plus the area number and turns it into scene items and
 * query tables. loadArea reads the data in a fixed order: the tile grid, the entry point, the unit
 * definitions, the bonuses and the static decorations. It then reads a 58-byte row of
 * GameDefs.areaTable for this area and uses it to build the ground, warp and backdrop scenes and
 * the per-tile geometry. Every piece is pushed to Renderer.instance, and units and shared shapes
 * are also published through static fields of DebugLayers. After loading, the flag, line-of-sight
 * and visit-count methods answer gameplay queries on the row-major grid, whose index is y * width
 * + x.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class AreaMap {
    public int width, height; // level width and height (columns and rows)
    public byte[] tileTypes; // id of each tile on the level
    /**
     * One int per tile. readTiles, buildGeometry and isLineClear treat any bit of the low nibble
     * 0xF as solid, readTiles uses 0x40 to pick the cell kind, and isFreeCell also tests 0x80000.
     */
    int[] tileFlags; // various properties
    /**
     * Same indexing as tileTypes; an entry is null unless its tile type is positive as a signed
     * byte and its flags have a bit of 0xF set.
     */
    public Cell[] cells; // cells of tiles that carry collision flags
    /**
     * Allocated by loadArea only after the geometry is built, so markVisit and isBlocked must not
     * run before loadArea returns.
     */
    private byte[] visitCounts; // tile visit counters

    /**
     * Holds room for 8 entries of 3 bytes, and startCount indexes the next free entry.
     */
    byte[] startPositions; // saved start positions: x, y, variant
    private byte startCount; // count of above

    public byte entryX, entryY; // default player entry coord
    /**
     * Set only when a unit of kind 5 is read in readTileDefs.
     */
    private boolean hasMovers;

    /**
     * Size of the grid of 4 x 6 tile chunks into which solid cubes of kind 10 are merged.
     */
    private int chunkCols, chunkRows;
    private AnimatedSprite[] chunks;
    public static AnimatedSprite groundChunk;
    /**
     * Set when groundChunk is first created: texelU is 1/512 and texelV is 1/textureWidth;
     * addGroundTile divides by both.
     */
    private float texelU, texelV;
    private int textureWidth;
    /**
     * Inclusive pixel rectangle of the first oneWayFrames entry, starting at 0,0.
     */
    private int clipX0, clipY0, clipX1, clipY1;

    /**
     * Backdrop height derived in loadArea from the source rectangle's aspect ratio.
     */
    public float scale;

    /**
     * Reads width and height as shorts, then width*height type bytes, then width*height flag ints,
     * in that order.
     */
    private void readTiles(DataInputStream is) throws IOException {
        width = is.readShort();
        height = is.readShort();
        int count = width * height;
        tileTypes = new byte[count];
        cells = new Cell[count];

        is.readFully(tileTypes);
        tileFlags = new int[count];
        for (int i = 0; i < count; i++) {
            tileFlags[i] = is.readInt();

            // A cell is made only for a positive signed type with a solid flag bit, so types read
            // as 128..255 get none.
            if (tileTypes[i] > 0 && (tileFlags[i] & 0xF) != 0) {
                Cell cell = new Cell();
                // Row-major index to grid, e.g. width 10, i 23 gives x 3, y 2.
                int x = i % width;
                // Positions are tile coordinates shifted left by 12, so one tile spans 4096 units;
                // x 3 gives 12288, the tile's corner.
                cell.posX = x << 12;
                int y = i / width;
                cell.posY = y << 12;

                // Flag bit 0x40 makes kind 11, which buildGeometry gives its own scene; otherwise
                // kind 10, which is merged into a chunk.
                cell.kind = (tileFlags[i] & 0x40) != 0 ? (byte) 11 : (byte) 10;
                cells[i] = cell;
            }
        }

    }

    /**
     * No bounds check; the caller must pass 0 <= x < width and 0 <= y < height.
     */
    public final int getFlags(int x, int y) {
        return tileFlags[width * y + x];
    }

    public final int getTileType(int x, int y) {
        int i = x + y * width;
        // Masking returns 0..255, while tileTypes itself holds signed bytes.
        return tileTypes[i] & 0xFF;
    }

    public static AreaMap loadArea(int areaNo) {
        // Cleared so that buildGeometry creates a new shared ground chunk for this area instead of
        // reusing the previous one.
        groundChunk = null;
        AreaMap area = new AreaMap();
        InputStream is = GMIDlet.midlet.getClass().getResourceAsStream("/a" + areaNo);
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(is);
            // readTiles must come first: readBonuses writes into its cells, and buildGeometry
            // needs width, tileTypes and cells.
            area.readTiles(dis);
            area.entryX = dis.readByte();
            area.entryY = dis.readByte();

            area.readTileDefs(dis);
            area.readBonuses(dis);
            readDecorations(dis);
        } catch (Exception e) {
            // a missing or truncated area keeps what was read so far
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }

        // Each area owns a 58-byte row; offset 0 is the texture set, 1 and 38 are the appearances,
        // and 39 to 46 hold four shorts forming the backdrop source rectangle.
        int tableOfs = areaNo * 58;

        byte groundAppearance = GameDefs.areaTable[tableOfs + 1];
        byte warpAppearance = GameDefs.areaTable[tableOfs + 38];

        byte textureSet = GameDefs.areaTable[tableOfs];
        float halfW = area.width / 2f;
        float halfH = area.height / 2f;

        // create ground and background
        short viewX0 = DebugLayers.readShortAt(GameDefs.areaTable, tableOfs, 39);
        short viewY0 = DebugLayers.readShortAt(GameDefs.areaTable, tableOfs, 41);
        short viewX1 = DebugLayers.readShortAt(GameDefs.areaTable, tableOfs, 43);
        short viewY1 = DebugLayers.readShortAt(GameDefs.areaTable, tableOfs, 45);
        Ground ground = Ground.createSimple(
                halfW, halfH, new Vec3(halfW, halfH, 0f), groundAppearance, halfW, halfH);

        Scene3D sceneGround = new Scene3D();
        sceneGround.setRoot(ground);
        sceneGround.setLayer(0);

        // The warp plane extends 3 tiles wider and 1 taller than the half-extents, sits 0.2 below
        // and is shifted 1 tile down.
        float warpW = halfW + 3f;
        float warpH = halfH + 1f;
        Ground warpGround = Ground.createSimple(
                warpW,
                warpH,
                new Vec3(halfW, halfH - 1f, -0.2f),
                warpAppearance,
                warpW, warpH);
        Scene3D sceneWarp = new Scene3D();
        sceneWarp.setRoot(warpGround);
        sceneWarp.setLayer(0);

        SpriteAnimationShader backdrop = new SpriteAnimationShader();
        // Keeps the source rectangle's aspect ratio, e.g. a rectangle 128 wide and 64 high with
        // warpW 13 gives scale 64*13/128 = 6.5.
        area.scale = (viewY1 - viewY0 + 1) * warpW / (viewX1 - viewX0 + 1);
        backdrop.setScale(warpW, area.scale);
        backdrop.setTextureId(textureSet);
        backdrop.setSourceRegion(viewX0, viewY0, viewX1 - viewX0 + 1, viewY1 - viewY0 + 1);

        Scene3D sceneBackdrop = new Scene3D();
        sceneBackdrop.setRoot(backdrop);
        sceneBackdrop.setLayer(0);
        // Stands the backdrop at the far row of the grid, centred horizontally, lifted to just
        // below its own height.
        sceneBackdrop.setTranslation(
                halfW,
                area.height,
                area.scale - 0.3f);
        sceneBackdrop.applyRotation(Vec3.AXIS_Y, (float) (Math.PI / 2f));
        // These three scenes are pushed before any tile geometry, because buildGeometry runs
        // afterwards.
        Renderer.instance.pushLayerItem(sceneBackdrop);
        Renderer.instance.pushLayerItem(sceneGround);
        Renderer.instance.pushLayerItem(sceneWarp);

        area.buildGeometry(areaNo);
        // One counter per tile, allocated after the geometry is built; resetVisits then zeroes it.
        area.visitCounts = new byte[area.width * area.height];
        area.resetVisits();
        return area;
    }

    /**
     * Each definition is 4 bytes: x, y, role, variant; roles become unit kinds by adding 1.
     */
    private void readTileDefs(DataInputStream dis) throws IOException {
        hasMovers = false;
        startPositions = new byte[3 * 8]; // x, y, variant
        startCount = 0;
        int npcIndex = 0;
        Vector movers = new Vector();

        int defCount = dis.readShort();
        byte kind;
        byte x, y;
        byte var;
        // Sized for one fewer entry than there are definitions; only units that are neither player
        // nor movers go here.
        DebugLayers.sceneCells = new Cell[defCount - 1];

        int charaIndex = 0;
        for (int i = 0; i < defCount; i++) {
            x = dis.readByte(); // x
            y = dis.readByte(); // y
            kind = dis.readByte(); // role
            var = dis.readByte(); // variant (sprite/model id)

            // In this phase movers are not built from the file; they are rebuilt from
            // startPositions after the loop.
            if (LevelSelectScreen.gamePhase == 3) {
                // only the start positions are kept in this phase
                if (kind == 9) {
                    startPositions[3 * startCount] = x;
                    startPositions[3 * startCount + 1] = y;
                    startPositions[3 * startCount + 2] = var;
                    startCount++;
                }
            } else if (kind != 9) {
                Cell unit = new Cell();
                // OR-ing 0x800 adds half a tile, so units sit at tile centres, e.g. x 3 gives
                // 0x3800.
                unit.posX = (x << 12) | 0x800;
                unit.posY = (y << 12) | 0x800;
                unit.kind = (byte) (kind + 1);
                unit.active = true;

                // Role 0 becomes the player: it goes to index 0 of movers, so cellList[0] is the
                // player, and its start is recorded.
                if (unit.kind == 1) {
                    unit.variant = var;
                    DebugLayers.playerCell = unit;
                    movers.insertElementAt(unit, 0);

                    startPositions[3 * startCount] = x;
                    startPositions[3 * startCount + 1] = y;
                    startPositions[3 * startCount + 2] = var;
                    startCount++;
                } else if (unit.kind == 5) {
                    hasMovers = true;
                    movers.addElement(unit);
                    unit.setVariant(var);
                    unit.role = 105;
                    // Colours cycle through the palette, e.g. with paletteCount 4 the movers get
                    // 0, 1, 2, 3, 0.
                    unit.paletteIndex = charaIndex++ % GameDefs.paletteCount;
                } else {
                    DebugLayers.sceneCells[npcIndex++] = unit;
                    unit.setVariant(var);
                    unit.role = 1;
                }

                // The unit's node is pushed before place() is called on it.
                Renderer.instance.pushLayerItem(unit.createNode());
                unit.place();
            }

        }
        // recreate the movers from the saved start positions
        if (LevelSelectScreen.gamePhase == 3) {
            charaIndex = 0;
            // Rebuilds movingCount units from the saved triples; only the first becomes the
            // player, and since it is added first it stays at index 0.
            for (int i = 0; i < DebugLayers.movingCount; i++) {
                int offset = i * 3;
                Cell unit = new Cell();
                unit.kind = i == 0 ? (byte) 1 : (byte) 5;
                unit.active = true;
                unit.posX = (startPositions[offset] << 12) | 0x800;
                unit.posY = (startPositions[offset + 1] << 12) | 0x800;

                if (unit.kind == 1) {
                    unit.variant = startPositions[offset + 2];
                    DebugLayers.playerCell = unit;
                    movers.addElement(unit);
                } else {
                    movers.addElement(unit);
                    unit.setVariant(startPositions[offset + 2]);
                    unit.role = 105;
                    unit.paletteIndex = charaIndex++ % GameDefs.paletteCount;
                }
                Renderer.instance.pushLayerItem(unit.createNode());
                unit.place();

            }
        }

        // Publishes the player and movers as an array; cellCount is cast to a byte.
        DebugLayers.cellList = new Cell[movers.size()];
        movers.copyInto(DebugLayers.cellList);
        DebugLayers.cellCount = (byte) movers.size();
    }

    /**
     * Each entry is 3 bytes: x, y, icon. The bonus value is the icon plus 20, e.g. icon 2 gives
     * 22.
     */
    private void readBonuses(DataInputStream dis) throws IOException {
        int count = dis.readShort();
        System.out.println("bonus count = " + count);
        for (int i = 0; i < count; i++) {
            byte x = dis.readByte();
            byte y = dis.readByte();
            byte icon = dis.readByte();
            // Writes into the cell that readTiles made for that tile.
            this.cells[y * width + x].bonusValue = (short) (icon + 20);
        }
    }

    /**
     * Each entry is 7 bytes: x, y, model id as a short, and a rotation in quarter turns about Z.
     */
    private static void readDecorations(DataInputStream dis) throws IOException {
        Renderer rend = Renderer.instance;

        // static objects
        for (int i = 0, count = dis.readShort(); i < count; i++) {
            byte x = dis.readByte();
            byte y = dis.readByte();
            short modelId = dis.readShort();
            byte rotate = dis.readByte();
            ModelShader deco = (ModelShader) ShaderBase.getShader(modelId);
            Scene3D scene = new Scene3D();
            scene.visible = true;
            scene.setRoot(deco);
            Vec3 center = deco.getCenter();
            scene.applyRotation(Vec3.AXIS_Z, (float) (rotate * Math.PI / 2));
            // An odd rotation swaps the model's centre offsets because its footprint is turned 90
            // degrees, e.g. rotate 1, centre (1, 0.5), tile (4, 2) gives (4.5, 3).
            scene.translate(((rotate & 1) == 0 ? center.x : center.y) + x,
                    ((rotate & 1) == 0 ? center.y : center.x) + y, 0);
            scene.setLayer(0);
            rend.pushLayerItem(scene);
        }
    }

    private void buildGeometry(int areaNo) {
        // Rounds up, e.g. width 10 gives 3 chunk columns and height 12 gives 2 chunk rows.
        chunkCols = width / 4;
        if (width % 4 > 0)
            chunkCols++;
        chunkRows = height / 6;
        if (height % 6 > 0)
            chunkRows++;

        Texture2D texture = ShaderBase.getTexture(GameDefs.areaTable[areaNo * 58]);
        float texWidth = texture.getImage().getWidth();
        chunks = new AnimatedSprite[chunkCols * chunkRows];
        for (int i = 0; i < chunks.length; i++) {
            // One empty mesh per chunk; solid cubes of kind 10 append their vertices later through
            // cube.merge().
            chunks[i] = new AnimatedSprite(
                    0.1f,
                    1f / texWidth, texture);
        }
        for (int i = 0; i < tileTypes.length; i++) {
            int x = i % width;
            int y = i / width;

            byte type = tileTypes[i];
            // empty tiles and negative tiles are invalid.
            if (type == 0 || type < 0)
                continue;

            boolean handled = false;
            // Types 1 to 28 are special tiles: 1 to 4 are direction tiles, 5 to 12 and 25 to 28
            // use shared animated shapes.
            if (type > 0 && type <= 28) {

                System.out.println("----> SPECIAL TILE PHOUND (" + type + ") <----");
                // Maps a type to quarter turns: types 1, 2, 3, 4 give directions 0, 2, 3, 1; for 5
                // to 8, type 6 gives rotation pi.
                byte[] rotTile = new byte[] { 0, 2, 3, 1 };

                float quarterTurn = (float) (Math.PI / 2);
                float[] rot = new float[] { rotTile[0] * quarterTurn, rotTile[1] * quarterTurn,
                        rotTile[2] * quarterTurn, rotTile[3] * quarterTurn };

                float rotation = 0;
                byte dir = 0;

                short[] frames = null;
                int layer = 0;
                Ground singleMovingTile = null;

                // 1 - 4 => ground tile with direction
                if (type >= 1 && type <= 4) {
                    layer = 1;
                    dir = rotTile[type - 1];
                }
                // 5 - 8 => first shared animated shape
                if (type >= 5 && type <= 8) {
                    rotation = rot[type - 5];
                    frames = GameDefs.spriteFrames1;
                    // Created once and frozen, then shared by every tile of this range through its
                    // own Scene3D.
                    if (DebugLayers.shapeA == null) {
                        DebugLayers.shapeA = Ground.createAnimated(
                                0.5f, 0.5f,
                                new Vec3(0, 0, 0.1f),
                                GameDefs.areaTable[areaNo * 58],
                                frames,
                                true);
                        DebugLayers.shapeA.setAnimationFrozen(true);
                    }

                    singleMovingTile = DebugLayers.shapeA;
                    layer = 2;
                }
                // 9 - 12 => second shared animated shape
                if (type >= 9 && type <= 12) {
                    rotation = rot[type - 9];
                    frames = GameDefs.spriteFrames2;
                    if (DebugLayers.shapeB == null) {
                        DebugLayers.shapeB = Ground.createAnimated(
                                0.5f, 0.5f,
                                new Vec3(0, 0, 0.1f),
                                GameDefs.areaTable[areaNo * 58],
                                frames,
                                true);
                        DebugLayers.shapeB.setAnimationFrozen(true);
                    }

                    singleMovingTile = DebugLayers.shapeB;
                    layer = 3;
                }
                // 25 - 28 => third shared animated shape, not rotated
                if (type >= 25 && type <= 28) {
                    frames = GameDefs.spriteFrames3;
                    if (DebugLayers.shapeC == null) {
                        DebugLayers.shapeC = Ground.createAnimated(
                                0.5f, 0.5f,
                                new Vec3(0, 0, 0.1f),
                                GameDefs.areaTable[areaNo * 58],
                                frames,
                                true);
                        DebugLayers.shapeC.setAnimationFrozen(true);
                    }

                    singleMovingTile = DebugLayers.shapeC;
                    layer = 4;
                }
                if (type >= 1 && type <= 4) {
                    // The direction tiles' shared chunk is created by the first direction tile and
                    // fills texelU, texelV and the clip rectangle that addGroundTile reads.
                    if (groundChunk == null) {
                        this.texelU = 1f / 512f;
                        Texture2D texInfo = ShaderBase
                                .getTexture(GameDefs.areaTable[areaNo * 58]);
                        Image2D texImage = texInfo.getImage();
                        this.textureWidth = texImage.getWidth();
                        texImage.getHeight();
                        this.texelV = 1f / this.textureWidth;

                        groundChunk = new AnimatedSprite(
                                this.texelU, this.texelV,
                                texInfo);
                        groundChunk.setPaused(true);

                        groundChunk.setAnimation(GameDefs.oneWayFrames, true);
                        short w = GameDefs.oneWayFrames[0];
                        short h = GameDefs.oneWayFrames[1];
                        this.clipX0 = 0;
                        this.clipY0 = 0;
                        // Inclusive edge of the first frame, e.g. a 32 by 32 frame gives clipX1 =
                        // clipY1 = 31.
                        this.clipX1 = w + 0 - 1;
                        this.clipY1 = h + 0 - 1;
                    }
                    addGroundTile(x, y, dir);
                } else {
                    if (singleMovingTile == null) {
                        singleMovingTile = Ground.createAnimated(
                                0.5f, 0.5f,
                                new Vec3(0, 0, 0.1f),
                                GameDefs.areaTable[areaNo * 58],
                                frames,
                                true);
                        singleMovingTile.setFrames(frames, true);
                    }

                    // Each tile gets its own scene around the shared shape, placed at the tile
                    // centre on the layer chosen above.
                    Scene3D sb = new Scene3D();
                    sb.setRoot(singleMovingTile);
                    sb.setLayer(layer);
                    sb.pose.translate(x + 0.5f, y + 0.5f, 0);
                    sb.translation.set(x + 0.5f, y + 0.5f, 0);
                    if (rotation != 0) {
                        sb.pose.rotate(rotation);
                    }
                    Renderer.instance.pushLayerItem(sb);
                }
                handled = true;

            } else if ((tileFlags[i] & 0xF) != 0) {
                // solid tile: build a cube from its definition
                for (int t = 0; t < GameDefs.cubeDefs.length; t += 11) {
                    // Records are 11 bytes: a 2-byte id (high byte shifted by 8 OR'd with the next
                    // byte), four 2-byte region corners, and a style byte.
                    if (type == (GameDefs.cubeDefs[t] << 8 | GameDefs.cubeDefs[t + 1])) {
                        int o = t + 2;
                        int x0 = GameDefs.cubeDefs[o++] << 8 | GameDefs.cubeDefs[o++];
                        int y0 = GameDefs.cubeDefs[o++] << 8 | GameDefs.cubeDefs[o++];
                        int x1 = GameDefs.cubeDefs[o++] << 8 | GameDefs.cubeDefs[o++];
                        int y1 = GameDefs.cubeDefs[o++] << 8 | GameDefs.cubeDefs[o++];
                        byte style = GameDefs.cubeDefs[o];
                        CubeMesh cube = new CubeMesh();
                        cube.setTexture(GameDefs.areaTable[areaNo * 58]);
                        // Corners are inclusive, so x0 64 and x1 95 give a width of 32.
                        cube.setRegion(x0, y0, x1 - x0 + 1, y1 - y0 + 1, style);
                        if (cells[y * width + x].kind == 10) {
                            // merged into the chunk covering this tile
                            int cx = x * chunkCols / width;
                            int cy = y * chunkRows / height;
                            cube.chunk = chunks[cy * chunkCols + cx];
                            cube.position.set(x, y, 0f);
                            cube.merge();
                        } else {
                            // A kind 11 cube keeps its own scene, stored in the cell's node so it
                            // can be reached per tile.
                            Scene3D scene = new Scene3D();
                            scene.setRoot(cube);
                            scene.setLayer(0);
                            scene.translate(x + 0.5f, y + 0.5f, 0.35f);
                            cells[y * width + x].node = scene;
                            Renderer.instance.pushLayerItem(scene);
                        }
                        handled = true;
                        break;
                    }
                }
            } else {
                // Records are 10 bytes: a 2-byte id and four 2-byte corners; the pre-increments
                // read bytes t+2 to t+9.
                for (int t = 0; t < GameDefs.tileDefs.length; t += 10) {
                    if (type == (GameDefs.tileDefs[t] << 8 | GameDefs.tileDefs[t + 1])) {
                        // texture region layout: x0, y0, x1, y1
                        int x0, y0, x1, y1;
                        int o = t + 1;
                        x0 = GameDefs.tileDefs[++o] << 8 | GameDefs.tileDefs[++o];
                        y0 = GameDefs.tileDefs[++o] << 8 | GameDefs.tileDefs[++o];
                        x1 = GameDefs.tileDefs[++o] << 8 | GameDefs.tileDefs[++o];
                        y1 = GameDefs.tileDefs[++o] << 8 | GameDefs.tileDefs[++o];
                        Ground mesh = Ground.createTiled(
                                0.5f, 0.5f,
                                new Vec3(x + 0.5f, y + 0.5f, 0f),
                                GameDefs.areaTable[areaNo * 58], // textureBank
                                x0,
                                y0,
                                x1 - x0 + 1,
                                y1 - y0 + 1);
                        Scene3D sm = new Scene3D();
                        sm.setRoot(mesh);
                        sm.setLayer(0);
                        Renderer.instance.pushLayerItem(sm);
                        handled = true;
                        break;
                    }
                }
            }

            // Used only when no branch above matched: modelDefs records are 3 bytes, a 2-byte id
            // and a model id.
            if (!handled) {
                for (int t = 0; t < GameDefs.modelDefs.length; t += 3) {
                    if (type == (GameDefs.modelDefs[t] << 8 | GameDefs.modelDefs[t + 1])) {
                        byte modelId = GameDefs.modelDefs[t + 2];
                        System.out.println("Background.buildModel() modelId = " + modelId);
                        ModelShader deco = (ModelShader) ShaderBase.getShader(modelId);
                        Scene3D scene = new Scene3D();
                        scene.setRoot(deco);
                        scene.setLayer(0);
                        // The model is raised by its own centre's z so it rests on the ground
                        // plane.
                        scene.translate(x + 0.5f, y + 0.5f, deco.getCenter().z);
                        Renderer.instance.pushLayerItem(scene);
                        break;
                    }
                }
            }
        }

        // build all accumulated meshes
        System.out.println("Background.buildTileGeometry()");
        // Chunks that received no cube are set to null and never pushed; the others are pushed
        // after every per-tile scene.
        for (int i = 0; i < chunks.length; i++) {
            if (chunks[i].hasVertices()) {
                Scene3D chunk = new Scene3D();
                chunk.visible = true;
                chunk.setRoot(chunks[i]);
                chunk.setLayer(0);
                Renderer.instance.pushLayerItem(chunk);
            } else {
                chunks[i] = null;
            }
        }

        // Only present when the area has at least one direction tile; it is drawn on layer 1.
        if (groundChunk != null) {
            final Scene3D groundCh = new Scene3D();
            groundCh.setRoot(groundChunk);
            groundCh.visible = true;
            groundCh.setLayer(1);
            Renderer.instance.pushLayerItem(groundCh);
        }

    }

    /**
     * Appends one quad to the shared ground chunk at the tile centre, passing the direction as the
     * last argument.
     */
    private void addGroundTile(int px, int py, byte alpha) {
        // quad corners around the tile center
        short[] verts = new short[] {
                (short) ((-0.5f) / texelU), (short) ((-0.5f) / texelU), (short) ((0f + 0.01f) / texelU),
                (short) ((-0.5f) / texelU), (short) ((0.5f) / texelU), (short) ((0f + 0.01f) / texelU),
                (short) ((0.5f) / texelU),
                (short) ((-0.5f) / texelU), (short) ((0f + 0.01f) / texelU),
                (short) ((0.5f) / texelU), (short) ((0.5f) / texelU), (short) ((0f + 0.01f) / texelU) };
        // Because texelV is 1/textureWidth, texelW is about 1, so the texture coordinates below
        // are raw pixel values, 0 to clipX1 and 0 to clipY1.
        float texelW = (textureWidth * texelV);
        short[] texs = new short[] { (short) (((0f)) / texelW), (short) ((clipY1) / texelW),
                (short) ((0f) / texelW), (short) ((0f) / texelW),
                (short) ((clipX1) / texelW), (short) ((clipY1) / texelW),
                (short) ((clipX1) / texelW), (short) ((0f) / texelW) };
        // Corner order of the quad for appendMesh.
        int[] idx = new int[] { 1, 0, 3, 2 };
        try {
            groundChunk.appendMesh(verts, texs, idx,
                    new Vec3(-0.5f, -0.5f, 0), new Vec3(0.5f, 0.5f, 0),
                    px + 0.5f, py + 0.5f, alpha);
        } catch (Exception e) {
            // A failed append is only printed; that tile then has no quad, and loading continues.
            e.printStackTrace();
        }
    }

    // tile flags management & helpers
    public final void addFlags(int x, int y, int flags) {
        // Sets bits, e.g. 0x5 with flags 0x3 becomes 0x7; clearFlags with 0x4 then leaves 0x3.
        tileFlags[y * width + x] |= flags;
    }

    public final void clearFlags(int x, int y, int flags) {
        tileFlags[y * width + x] &= ~flags;
    }

    /**
     * Accepts only a straight row or column, endpoints included; a diagonal gives false at once,
     * and a single point is checked by the vertical branch.
     */
    public final boolean isLineClear(int gx0, int gy0, int gx1, int gy1) {
        if (gx0 != gx1 && gy0 != gy1)
            return false;
        if (gx0 == gx1) {
            // vertical
            int y0 = Math.min(gy0, gy1);
            int y1 = Math.max(gy0, gy1);
            int idx = y0 * width + gx0;
            // A direction tile facing against the travel direction blocks: type 4 blocks moving
            // down the grid and type 3 blocks moving up.
            byte type = (byte) (gy0 < gy1 ? 4 : 3);
            for (int y = y0; y <= y1; y++) {
                if ((tileFlags[idx] & 0xF) != 0 || tileTypes[idx] == type)
                    return false;
                idx += width;
            }
            return true;
        } else {
            // horizontal
            int x0 = Math.min(gx0, gx1);
            int x1 = Math.max(gx0, gx1);
            int idx = x0 + gy0 * width;
            // Likewise type 1 blocks moving toward larger x and type 2 blocks moving toward
            // smaller x.
            byte type = (byte) (gx0 < gx1 ? 1 : 2);
            for (int x = x0; x <= x1; x++) {
                if ((tileFlags[idx] & 0xF) != 0 || tileTypes[idx] == type)
                    return false;
                idx++;
            }
            return true;
        }
    }

    /**
     * Tiles outside the grid count as occupied; a tile is free only when none of the bits 0x8000F
     * are set.
     */
    private boolean isFreeCell(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return false;
        int flags = tileFlags[y * width + x];
        return (flags & 0x8000F) == 0;
    }

    /*
     * True if another active cell stands in line with the tile within the given
     * distance and every tile between them is free.
     */
    public final boolean isInLineWithUnit(int gx, int gy, int self, Cell[] units, int range) {
        // A tile of types 9 to 12 or 25 to 28 never counts as in line.
        int type = getTileType(gx, gy);
        if ((type >= 25 && type <= 28) ||
                (type >= 9 && type <= 12))
            return false;

        for (int i = 0; i < units.length; i++) {
            // Skips the caller's own index, inactive units and units whose role is 5.
            if (i == self || !units[i].active || units[i].role == 5)
                continue;
            // Shifting right by 12 turns a position back into its tile, e.g. 0x3800 gives 3.
            int cx = units[i].posX >> 12;
            int cy = units[i].posY >> 12;
            boolean inReach = false;
            if (gx == cx) {
                // The range is inclusive, and every tile from the query tile to the unit's tile,
                // both ends included, must be free, e.g. (2,5) with a unit at (2,8) and range 3
                // checks y 5 to 8.
                if ((Math.abs(gy - cy)) <= range) {
                    // check for blocks in between
                    int y1 = Math.min(gy, cy), y2 = Math.max(gy, cy);
                    inReach = true;
                    for (int y = y1; y <= y2; y++) {
                        if (!isFreeCell(gx, y)) {
                            inReach = false;
                            break;
                        }
                    }
                }
            } else if (gy == cy && (Math.abs(gx - cx)) <= range) {
                int x1 = Math.min(gx, cx), x2 = Math.max(gx, cx);
                inReach = true;
                for (int x = x1; x <= x2; x++) {
                    if (!isFreeCell(x, gy)) {
                        inReach = false;
                        break;
                    }
                }
            }
            if (inReach)
                return true;
        }
        return false;
    }

    public final void markVisit(int gx, int gy) {
        // A byte counter: the 128th visit wraps it to -128, which isBlocked reads as unvisited.
        visitCounts[gy * width + gx]++;
    }

    public final void resetVisits() {
        for (int i = 0; i < visitCounts.length; i++) {
            visitCounts[i] = 0;
        }
    }

    /**
     * Outside the grid counts as blocked; inside, any positive visit count blocks.
     */
    public final boolean isBlocked(int gx, int gy) {
        if (!inBounds(gx, gy))
            return true;
        return (visitCounts[gy * width + gx] > 0);
    }

    /**
     * Tests the 2 x 2 tiles from (gx, gy) to (gx+1, gy+1) and returns true as soon as one is
     * blocked.
     */
    public final boolean isAreaBlocked(int gx, int gy, int w, int h) {
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                if (isBlocked(gx + x, gy + y))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the first other index in row-major order with the same type, e.g. a type at 7 that
     * also occurs at 3 and 12 gives 3; with no match it returns the tile's own index.
     */
    public final int findSameTile(int gx, int gy) {
        int idx = gy * width + gx;
        byte type = tileTypes[idx];
        for (int i = 0; i < tileTypes.length; i++) {
            if (i != idx && type == tileTypes[i]) {
                return i;
            }
        }
        return idx;
    }

    private boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < width & y < height;
    }

}
