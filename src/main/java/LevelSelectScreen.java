/*
 * Runs the game's front end around play: the splash loader, the main, pause, settings, about,
 * score and result menus, the scrolling level map, and saving of campaign progress. Menu choices
 * arrive in onPanelAction, which compares the chosen item with the fields built in
 * createMainPanel. It either switches panel or sets gamePhase, GameData.levelIndex and
 * GameData.stageIndex and calls startGame. When a round ends, onLevelFinished records campaign
 * progress and restartGame uses GameData.nextAction and gamePhase to pick the result panel.
 * Progress sits in static fields that writeState and readState stream in one fixed order, and
 * readExtra reloads the text arrays and rebuilds the panels labelled from them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSelectScreen extends GameView {
    private MenuItem playItem;
    private MenuItem exitItem;
    private MenuItem aboutItem;
    private MenuItem helpItem;
    private MenuItem highScoreItem;
    private MenuList aboutMenu;
    private MenuItem aboutFirstItem;
    private MenuItem aboutSecondItem;
    private MenuItem aboutBackSlot;
    private MenuItem aboutBackItem;
    private MenuItem restartLevelItem;
    private MenuItem mainBackSlot;
    private MenuItem pauseBackSlot;
    private MenuItem levelMenuBackSlot;
    private MenuItem levelSelectItem;
    private MenuItem restartItem;
    private MenuItem customGameItem;
    private MenuItem stageOkItem;
    private MenuItem levelPickerOkItem;
    private MenuItem startItem;
    private MenuList levelMenu;
    private MenuItem newGameItem;
    private MenuItem confirmNewGameItem;
    private MenuItem continueItem;
    private MenuList retryPanel;
    private MenuItem retryItem;
    private MenuItem retryBackItem;
    private MenuList nextLevelPanel;
    private MenuItem nextLevelItem;
    private MenuList levelDonePanel;
    private MenuItem levelDoneItem;
    private MenuList levelStatsPanel;
    private MenuItem levelStatsOkItem;
    private MenuList gameCompletePanel;
    private MenuItem gameCompleteItem;
    private MenuList totalStatsPanel;
    private MenuItem totalStatsOkItem;
    private MenuList customMenu;
    private MenuItem customStartItem;
    private MenuItem customBackItem;
    private MenuItem winsChoice;
    private MenuItem difficultyChoice;
    private MenuItem playersChoice;
    private MenuItem timeLimitChoice;
    /**
     * Counts how many times the standings panel of a custom match was confirmed; the custom start
     * item resets it to zero.
     */
    private int roundsPlayed;
    /**
     * Indexed by player number; only the first GameScene.playerCount slots are cleared and read,
     * and the custom menu yields 2 to 4 players, so eight slots are enough.
     */
    private int[] winsByPlayer = new int[8];
    private int[] scoreByPlayer = new int[8];
    /**
     * Set by restartGame to the lowest player index whose wins reached GameScene.winsRequired, or
     * -1 while the match goes on; the standings item branches on -1, 0 and any other value.
     */
    private int finishedIndex;
    private MenuList firstWinMenu;
    private MenuItem firstWinItem;
    private MenuList nextWinMenu;
    private MenuItem nextWinItem;
    private MenuList gameOverMenu;
    private MenuItem gameOverItem;
    private MenuList standingsMenu;
    private MenuItem standingsItem;
    private Image starImage;
    private MapSprite playerIconSprite;
    private MenuList firstChampionMenu;
    private MenuItem firstChampionItem;
    private MenuList championMenu;
    private MenuItem championItem;
    /**
     * Horizontal camera shift in pixels applied to the map sprites; while the move animation runs
     * it is kept at zero or below.
     */
    private int scrollOffset = 0;
    /**
     * Zero-based level under the player marker on the map; startScroll clamps it to the last
     * level, and browsing wraps it within the unlocked range.
     */
    private int mapLevel = 1;
    /**
     * True while the marker animates from the previous level to the next, false while the player
     * browses; it decides which keys act on the map and whether softkeys are drawn.
     */
    private boolean isAutoScroll = true;
    private int scrollStartTime;
    /**
     * Start and end points of the moving sprite, in map coordinates; startScroll sets them only
     * for the animated case.
     */
    private short startX;
    private short startY;
    private short targetX;
    private short targetY;
    private MenuList mapPanel;
    private MenuItem mapOkItem;
    private MenuItem mapBackItem;
    /**
     * Becomes true once the 1.5 second move has finished, which makes drawLevelMap blink the hint
     * text.
     */
    private boolean showHint = false;
    private MapSprite[] levelSprites;
    private MapSprite[] decorSprites;
    private MapSprite playerSprite;
    private MapSprite movingSprite;
    /**
     * Best campaign total; it is saved with the progress sections, and a value above zero offers
     * the score submit item on the score screen.
     */
    private static int highestScore = 0;
    private MenuList scoreScreen;
    private MenuItem quitToMenuItem;
    private MenuItem resumeItem;
    private MenuItem confirmQuitItem;
    private MenuItem confirmExitItem;
    private MenuItem settingsItem;
    private MenuList settingsMenu;
    private MenuList ingameSettingsMenu;
    private MenuItem settingsBackItem;
    private MenuItem vibrationSetting;
    private MenuItem soundSetting;
    private MenuItem languageSetting;
    private MenuItem mapIntroOkItem;
    private MenuItem portalItem;
    private MenuList linkPanel;
    private MenuItem submitScoreItem;
    private MenuItem hintOkItem;
    /**
     * Set by any settings change so leaving the settings menu writes section 0 only when something
     * changed.
     */
    private boolean settingsDirty;
    private static String[] menuStrings;
    public static String[] helpStrings;
    public static String[] scoreLabels;
    private static String[] levelLabels;
    public static String[] messageStrings;
    private static String[] customLabels;
    private static String[] titleStrings;
    private static int playState = 0;
    /**
     * Set to 0 when a game starts from the level or stage picker or from map browsing, 1 while the
     * level picker is shown, 2 for the campaign and 3 for a custom match; restartGame,
     * buildPauseMenu and the stats panel read it.
     */
    static int gamePhase;
    /**
     * Bumped on every drawPanel call, including calls with no panel; its bit 4 drives the blink of
     * the focused language entry.
     */
    private static int drawTicks;
    private String pendingUrl;
    private MenuList returnPanel;
    private MenuList fullScreenPanel;
    private MenuList levelPicker;
    private MenuList stagePicker;
    private MenuList mapIntroPanel;
    /**
     * Zero-based indexes chosen in the level and stage pickers; they become GameData.levelIndex
     * and stageIndex when the stage is confirmed.
     */
    private int selectedLevel;
    private int selectedStage;
    /**
     * Zero until the first campaign level is finished; a nonzero value offers Continue and makes
     * starting play the map animation.
     */
    private static int unlockFlags;
    /**
     * Campaign level index the next campaign game starts at; it can reach GameData.levels.length
     * once every level is done, which restartGame treats as the end of the campaign.
     */
    static int maxLevel;
    /**
     * Highest level ever reached; it bounds map browsing and is not cleared by resetProgress.
     */
    private static int maxUnlockedLevel;
    private static int currentScore;
    private static int scoreCounter;
    /**
     * Score of the last finished campaign level, set by onLevelFinished and added to the session
     * score by accumulateStats.
     */
    private static int scoreDelta;
    static int savedScoreTotal;
    /**
     * Campaign-wide sums shown on the total stats panel and saved with progress; the session
     * fields below hold the same figures for one run and feed the level stats panel.
     */
    private static int bonusTotal;
    private static int hitsTotal;
    private static int missesTotal;
    private static int sessionHits;
    private static int sessionMisses;
    private static int sessionScore;
    private static int sessionBonus;
    public static LevelSelectScreen instance;
    /**
     * State of the bouncing loader image: time of the last step, current offset, signed step and
     * the largest offset before the step reverses.
     */
    private long lastFrameTime;
    private int bobOffset;
    private int bobStep;
    private int bobMax;
    private Image bobImage;
    private int imageWidth;
    private int imageHeight;
    /**
     * Loader state machine used by tick and drawSplash: the phase number and the time its phase
     * began.
     */
    private int loadStartTick;
    private int loaderPhase;
    private Image splashImage;
    private Image splashBorder;
    private Image splashLogo;
    /**
     * One color per row of the four-row progress bar; the shadow array colors the unfilled part of
     * each row.
     */
    private static final int[] barColors = {12565441, 12565441, 12565441, 12565441};
    private static final int[] barShadowColors = {0, 0, 0, 0};

    public LevelSelectScreen() {
        new MenuList(0, 0);
        returnPanel = new MenuList(0, 0);
        // The static instance lets static code such as onLevelFinished call saveState on this
        // screen.
        instance = this;
    }

    protected final void onInit() {
        // Progress is zeroed first so that whatever loadState(1) restores replaces the defaults,
        // and nothing stale is left when nothing is restored.
        resetProgress();
        loadState(1);
        Renderer.beginFrame(screenWidth, screenHeight);
        Renderer.resetLights();
        ShaderBase.initStates();
    }

    /**
     * code packs digits four-bit digits, highest first. The method returns true when it consumes
     * the code; every two-digit code counts as consumed even when no case matches, and other
     * lengths are consumed only by the leading-9 branch.
     */
    protected final boolean onCommand(int code, int digits) {
        // a code whose leading digit is 9 selects a level by its remaining two digits
        if ((code >>> (digits * 4 - 4)) == 9) {
            // The mask keeps the digits below the leading 9: with digits 3 and code 0x912 the
            // shift gives 9 and the mask (1 << 8) - 1 leaves 0x12.
            int levelDigits = code & ((1 << (digits * 4 - 4)) - 1);
            // The two low digits are read as a decimal number and made zero-based: 0x12 becomes
            // 1*10+2-1 = 11. The result is clamped to the level count, taken as areaTable.length
            // / 58, minus one.
            maxLevel = Draw.clamp((levelDigits >> 4 & 0xf) * 10 + (levelDigits & 0xf) - 1, 0,
                    GameDefs.areaTable.length / 58 - 1);
            // Raising the unlocked bound lets map browsing reach the level forced above.
            maxUnlockedLevel = Math.max(maxUnlockedLevel, maxLevel);
            return true;
        }
        if (digits != 2) {
            return false;
        }
        switch (code) {
            case 17:
                // Wipes stored data and beeps to confirm; the in-memory progress fields are left
                // as they are.
                clearStorage();
                GMIDlet.playBeep();
                break;
            case 34:
            case 68:
            case 69:
            case 84:
            case 85:
            case 86:
            case 112:
            case 113:
                // These codes are handed to the scene only while state is 3; in any other state
                // they are swallowed.
                if (state == 3) {
                    scene.handleKey(code);
                }
                break;
            case 121:
                // Moves campaign progress to the last level and unlocks everything up to it on the
                // map.
                maxLevel = GameData.levels.length - 1;
                maxUnlockedLevel = Math.max(maxUnlockedLevel, maxLevel);
                break;
            default:
                break;
        }
        return true;
    }

    protected final MenuList createLanguagePanel() {
        MenuList panel = super.createLanguagePanel();
        // Flag 1 makes onPanelShown draw the title image over the panel frame, so the panel is
        // pushed 10 pixels lower.
        panel.flags |= 1;
        panel.top += 10;
        return panel;
    }

    /**
     * The checks run in a fixed order and several rewrite item and fall through to a later check:
     * a picker entry becomes the picker's confirm item, restartItem and an unconfirmed new game
     * become confirmNewGameItem, and that in turn becomes startItem. Moving a check can break
     * these chains.
     */
    public final void onPanelAction(MenuItem item, MenuList panel) {
        if (item == null) {
            return;
        }
        // Language prompt: the chosen index is stored and saved in section 0 before the strings
        // and font reload, and the sound prompt follows.
        if ((panel.flags & 0x1000) != 0) {
            langIndex = item.index;
            saveState(0);
            reloadMessages();
            loadFont();
            setPanel(getSoundPrompt());
            return;
        }
        // Sound prompt: entry 0 leaves sound as it is; any other entry restores the previously
        // saved sound level, or 1 when none was saved, and raises a negative vibration state to 0.
        if ((panel.flags & 0x2000) != 0) {
            if (item.index > 0) {
                if (savedSoundState > 0) {
                    GMIDlet.setState(1, savedSoundState);
                } else {
                    GMIDlet.setState(1, 1);
                }
                if (GMIDlet.getState(2) < 0) {
                    GMIDlet.setState(2, 0);
                }
            }
            return;
        }
        if (item == portalItem) {
            // The URL is kept in pendingUrl because the confirm panel only reports which item was
            // chosen; the linkPanel branch below opens it.
            pendingUrl = portalUrl;
            linkPanel = createConfirmPanel(stageOkItem, defaultPanel, messages[26]);
            setPanel(linkPanel);
            return;
        }
        if (item == submitScoreItem) {
            // Section 0 holds startTime, firstInputTime and inputRandom, which the URL builder
            // reads; writeState clears justStarted, so this save happens at most once.
            if (justStarted) {
                saveState(0);
            }
            int best = highestScore;
            String langCode = langCodes[langIndex];
            // The builder reads these static fields, so they must be assigned before build is
            // called.
            ScoreUrlBuilder.baseUrl = communityUrl;
            ScoreUrlBuilder.startTime = startTime;
            ScoreUrlBuilder.firstInputTime = firstInputTime;
            ScoreUrlBuilder.inputRandom = inputRandom;
            pendingUrl = ScoreUrlBuilder.build(best, langCode);
            linkPanel = createConfirmPanel(stageOkItem, defaultPanel, messages[56]);
            setPanel(linkPanel);
            return;
        }
        // Confirming the link panel opens the last stored URL, whether it came from the portal
        // item, score submission or the demo hint dialog.
        if (panel == linkPanel && item == linkPanel.confirmItem) {
            openUrl(pendingUrl);
            return;
        }
        if (item == resumeItem) {
            resumeGame();
            return;
        }
        if (item == helpItem) {
            // Help opened from the pause menu returns to the pause menu through pauseBackSlot;
            // from anywhere else it returns to the main panel.
            showHelp(panel != menuPanel ? mainBackSlot : pauseBackSlot);
            return;
        }
        if (item == aboutItem) {
            setPanel(aboutMenu);
            return;
        }
        if (item == aboutBackItem) {
            // With a scene running the about menu leads back to the pause menu, otherwise to the
            // main panel.
            setPanel(scene != null ? menuPanel : defaultPanel);
            return;
        }
        if (item == aboutFirstItem) {
            showTextPanel(aboutBackSlot, 0);
            return;
        }
        if (item == aboutSecondItem) {
            showTextPanel(aboutBackSlot, 1);
            return;
        }
        if (item == exitItem) {
            setPanel(createConfirmPanel(confirmExitItem, defaultPanel, messages[34]));
            return;
        }
        if (item == confirmExitItem) {
            requestExit();
            return;
        }
        if (item == quitToMenuItem) {
            setPanel(createConfirmPanel(confirmQuitItem, menuPanel, messages[11]));
            return;
        }
        if (item == confirmQuitItem) {
            // Action 3 matches none of the result cases in restartGame, so after the scene ends a
            // campaign or level-select game lands on the default panel.
            GameData.nextAction = 3;
            if (scene != null) {
                restartGame();
            }
            return;
        }
        if (item == settingsItem) {
            // The controls are loaded from the live state each time the menu opens, so earlier
            // unsaved edits are never shown.
            if (languageSetting != null) {
                languageSetting.setValue(langIndex);
            }
            soundSetting.setValue(GMIDlet.getState(1));
            vibrationSetting.setValue(GMIDlet.getState(2));
            settingsDirty = false;
            // Outside a game the full menu with the language choice is shown; in game the variant
            // without it is used.
            if (scene == null) {
                setPanel(settingsMenu);
                return;
            }
            setPanel(ingameSettingsMenu);
            return;
        }
        if (item == soundSetting) {
            settingsDirty = true;
            GMIDlet.setState(1, soundSetting.getValue());
            return;
        }
        if (item == vibrationSetting) {
            settingsDirty = true;
            GMIDlet.setState(2, vibrationSetting.getValue());
            return;
        }
        if (item == languageSetting) {
            settingsDirty = true;
            // A language change takes effect at once by reloading messages and the font; it is
            // saved only when the menu is left.
            langIndex = (byte) languageSetting.getValue();
            reloadMessages();
            loadFont();
            return;
        }
        if (item == null) {
            settingsDirty = true;
            GMIDlet.setState(5, ((MenuItem) null).getValue());
            return;
        }
        if (item == settingsBackItem) {
            // Section 0 is written only when a control changed since the menu opened.
            if (settingsDirty) {
                saveState(0);
            }
            if (languageSetting != null) {
                languageSetting.textY = 0;
            }
            if (scene == null) {
                setPanel(defaultPanel);
                return;
            }
            setPanel(menuPanel);
            return;
        }
        if (item == highScoreItem) {
            // Score submission is offered only once a score exists; when no community URL was
            // configured submitScoreItem is null and no confirm item is shown either.
            scoreScreen.confirmItem = highestScore > 0 ? submitScoreItem : null;
            setPanel(scoreScreen);
            return;
        }
        if (item == restartLevelItem) {
            startGame();
            return;
        }
        if (item == playItem) {
            playState = 0;
            // The level menu is rebuilt each time so Continue appears only when there is
            // unfinished campaign progress.
            buildLevelMenu();
            setPanel(levelMenu);
            return;
        }
        // Choosing an entry in the level picker stores its index and continues as if the picker's
        // confirm item had been chosen; the back item and index -1 end here.
        if (panel == levelPicker) {
            if (item == levelPicker.backItem) {
                return;
            }
            this.selectedLevel = item.index;
            if (this.selectedLevel == -1) {
                return;
            }
            item = levelPicker.confirmItem;
        }
        // Stage entries are rebuilt for the chosen level, one per element of its GameData.levels
        // row, labelled level-stage starting at 1, so level index 2 with three stages gives 3-1,
        // 3-2 and 3-3.
        if (item == levelPickerOkItem) {
            int length = GameData.levels[this.selectedLevel].length;
            stagePicker.items.removeAllElements();
            String levelNumber = String.valueOf(this.selectedLevel + 1);
            for (int i = 0; i < length; i++) {
                String stageNumber = String.valueOf(i + 1);
                MenuItem stageItem = createLabelItem(
                        new StringBuffer().append(levelNumber).append("-").append(stageNumber).toString());
                stageItem.index = (byte) i;
                stagePicker.items.addElement(stageItem);
            }
            stagePicker.layout();
            setPanel(stagePicker);
            return;
        }
        if (item == levelSelectItem || item == mapIntroOkItem) {
            gamePhase = 0;
            // The upper clamp bound is levels.length itself; startScroll lowers it to the last
            // level index.
            int level = Draw.clamp(GameData.levelIndex, 0, GameData.levels.length);
            startScroll(level, level, false);
            setPanel(mapPanel);
            return;
        }
        if (item == null) {
            gamePhase = 1;
            updateLevelPicker();
            setPanel(levelPicker);
        }
        if (panel == stagePicker) {
            if (item == stagePicker.backItem) {
                return;
            }
            selectedStage = item.index;
            if (selectedStage == -1) {
                return;
            }
            item = stagePicker.confirmItem;
        }
        // A picked stage starts outside the campaign, so onLevelFinished records nothing for it.
        if (item == stageOkItem) {
            playState = 0;
            gamePhase = 0;
            GameData.levelIndex = this.selectedLevel;
            GameData.stageIndex = selectedStage;
            startGame();
            return;
        }
        if (item == customGameItem) {
            setPanel(customMenu);
            return;
        }
        if (item == customBackItem) {
            setPanel(defaultPanel);
            return;
        }
        if (item == customStartItem) {
            // Choice indexes map to game settings: players index 0 to 2 gives 2 to 4 players, wins
            // index 0 gives one required win, and time index 3 gives 3 * 60 * 1000 = 180000 ms
            // while index 0 gives 0.
            playState = 0;
            gamePhase = 3;
            GameScene.difficulty = difficultyChoice.value;
            GameScene.playerCount = playersChoice.value + 2;
            GameScene.winsRequired = winsChoice.value + 1;
            GameScene.timeLimitMs = timeLimitChoice.value * 60 * 1000;
            roundsPlayed = 0;
            // Only the slots of players in this match are cleared, which matches how restartGame
            // and drawStandings read them.
            for (int i = 0; i < GameScene.playerCount; i++) {
                winsByPlayer[i] = 0;
                scoreByPlayer[i] = 0;
            }
            setPanel(null);
            startGame();
            return;
        }
        // Restart runs the same path as a confirmed new game, without asking.
        if (item == restartItem) {
            item = confirmNewGameItem;
        }
        // Without a Continue entry there is no progress to lose, so New Game skips the
        // confirmation.
        if (item == newGameItem && !levelMenu.items.contains(continueItem)) {
            item = confirmNewGameItem;
        }
        if (item == confirmNewGameItem) {
            // Progress is zeroed and the level menu rebuilt, then the flow carries on as a plain
            // start.
            resetProgress();
            buildLevelMenu();
            item = this.startItem;
        }
        if (item == this.startItem || item == continueItem) {
            // In demo mode starting past the third campaign level shows the demo dialog instead.
            if (demoMode && maxLevel > 2) {
                showHintDialog();
                return;
            }
            resetSessionStats();
            // With earlier progress the map animates from the previous level to the current one
            // and the game starts from the map; a first start goes straight into level maxLevel.
            if (unlockFlags != 0 && maxLevel > 0) {
                startScroll(maxLevel - 1, maxLevel, true);
                setPanel(mapPanel);
                return;
            }
            playState = 0;
            gamePhase = 2;
            GameData.levelIndex = maxLevel;
            GameData.stageIndex = 0;
            startGame();
            return;
        }
        if (item == newGameItem) {
            setPanel(createConfirmPanel(confirmNewGameItem, levelMenu, messages[40]));
            return;
        }
        if (item == retryItem) {
            startGame();
            return;
        }
        if (item == retryBackItem) {
            setPanel(defaultPanel);
            return;
        }
        // In animated mode this item matches nothing below and is ignored; keys on the map are
        // handled by onPanelEvent.
        if (item == mapOkItem && !isAutoScroll) {
            if (demoMode && maxLevel > 2) {
                showHintDialog();
                return;
            }
            playState = 0;
            gamePhase = 2;
            GameData.levelIndex = maxLevel;
            GameData.stageIndex = 0;
            // scoreCounter restarts from zero only on this path into the campaign.
            scoreCounter = 0;
            startGame();
            return;
        }
        if (item == mapBackItem) {
            setPanel(levelMenu);
            return;
        }
        if (item == levelDoneItem) {
            // The finished level's deltas are added to the session sums before the stats panel
            // shows them.
            accumulateStats();
            setPanel(levelStatsPanel);
            return;
        }
        if (item == levelStatsOkItem) {
            // A level started from the pickers returns to the level menu; campaign levels go on to
            // the map of the next level.
            if (gamePhase == 0) {
                setPanel(levelMenu);
                return;
            }
            resetSessionStats();
            // When no campaign level remains the current panel is left in place.
            if (maxLevel < GameData.levels.length) {
                startScroll(maxLevel - 1, maxLevel, true);
                setPanel(mapPanel);
            }
            return;
        }
        if (item == nextLevelItem) {
            accumulateStats();
            startGame();
            return;
        }
        if (item == firstWinItem || item == nextWinItem || item == gameOverItem) {
            // The star image and player icon are loaded on first use, before the standings panel
            // draws them.
            if (starImage == null) {
                starImage = GMIDlet.images[15];
            }
            if (playerIconSprite == null) {
                playerIconSprite = new MapSprite(9);
            }
            setPanel(standingsMenu);
            return;
        }
        if (item == standingsItem) {
            // finishedIndex -1 starts the next round; player 0 as winner gets the first-player
            // panel and any other winner the panel that names the winner.
            roundsPlayed++;
            if (finishedIndex == -1) {
                startGame();
                return;
            }
            if (finishedIndex == 0) {
                setPanel(firstChampionMenu);
                return;
            }
            setPanel(championMenu);
            return;
        }
        if (item == firstChampionItem || item == championItem) {
            setPanel(levelMenu);
            return;
        }
        if (item == gameCompleteItem) {
            setPanel(totalStatsPanel);
            return;
        }
        if (item == totalStatsOkItem) {
            setPanel(defaultPanel);
        }
    }

    protected final void drawItem(MenuList panel, MenuItem item, int offset) {
        Graphics graphics = GMIDlet.graphics;
        // Focus is drawn only on panels with flag 0x20.
        boolean focused = (panel.flags & 0x20) != 0 && panel.focusedItem == item;
        if ((panel.flags & 0x1000) != 0) {
            // the focused language entry blinks
            if (focused && (drawTicks & 4) == 0) {
                return;
            }
            item.draw(graphics, offset);
            return;
        }
        if (panel == levelStatsPanel) {
            // On the level stats panel each label is drawn and then a value chosen by item.value:
            // 0 level number, 1 session bonus, 2 session hits and misses as "hits-misses", 3
            // session score, 4 campaign score.
            item.height = (short) item.height;
            item.draw(graphics, offset);
            item.height = (short) item.height;
            switch (item.value) {
                case 0:
                    // Values are right-anchored 50 pixels from the right edge.
                    TextRenderer.drawText(item.style, Integer.toString(GameData.levelIndex + 1), screenWidth - 50,
                            item.textY, Graphics.TOP | Graphics.RIGHT);
                    return;
                case 1:
                    TextRenderer.drawText(item.style, Integer.toString(sessionBonus), screenWidth - 50, item.textY,
                            Graphics.TOP | Graphics.RIGHT);
                    return;
                case 2:
                    TextRenderer.drawText(item.style,
                            new StringBuffer().append(Integer.toString(sessionHits)).append("-")
                                    .append(Integer.toString(sessionMisses)).toString(),
                            screenWidth - 50, item.textY, Graphics.TOP | Graphics.RIGHT);
                    return;
                case 3:
                    TextRenderer.drawText(item.style, Integer.toString(sessionScore), screenWidth - 50, item.textY,
                            Graphics.TOP | Graphics.RIGHT);
                    return;
                case 4:
                    TextRenderer.drawText(item.style, Integer.toString(currentScore), screenWidth - 50, item.textY,
                            Graphics.TOP | Graphics.RIGHT);
                    break;
                default:
                    break;
            }
            return;
        }
        if (panel == totalStatsPanel) {
            item.height = (short) item.height;
            item.draw(graphics, offset);
            item.height = (short) item.height;
            // Total stats rows: 0 bonus total, 1 hits and misses totals as "hits-misses", 2
            // campaign score.
            switch (item.value) {
                case 0:
                    TextRenderer.drawText(item.style, Integer.toString(bonusTotal), screenWidth - 50, item.textY, Graphics.TOP | Graphics.RIGHT);
                    return;
                case 1:
                    TextRenderer.drawText(item.style,
                            new StringBuffer().append(Integer.toString(hitsTotal)).append("-")
                                    .append(Integer.toString(missesTotal)).toString(),
                            screenWidth - 50, item.textY, Graphics.TOP | Graphics.RIGHT);
                    return;
                case 2:
                    TextRenderer.drawText(item.style, Integer.toString(currentScore), screenWidth - 50, item.textY,
                            Graphics.TOP | Graphics.RIGHT);
                    break;
                default:
                    break;
            }
            return;
        }
        item.height = (short) item.height;
        item.draw(graphics, offset);
        item.height = (short) item.height;
    }

    /**
     * Nothing is drawn when no direction is asked for. The arrow image holds four frames of equal
     * width side by side; the up arrow is taken from the third frame and the down arrow from the
     * fourth.
     */
    public static void drawScrollArrows(MenuList panel, boolean down, boolean up, boolean left, boolean right) {
        if (!down && !up && !left && !right) {
            return;
        }
        Image image = GMIDlet.images[0];
        int arrowWidth = image.getWidth() / 4;
        int height = image.getHeight();
        Graphics graphics = GMIDlet.graphics;
        // Both arrows are right-aligned one pixel inside the right edge of the panel, which is
        // centred on the screen; the down arrow sits on the panel's bottom edge.
        int arrowX = screenWidth / 2 + panel.width / 2;
        int top = panel.top;
        if (up) {
            Draw.drawRegion(graphics, image, arrowWidth * 2, 0, arrowWidth, height, arrowX - 1, top, Graphics.TOP | Graphics.RIGHT);
        }
        if (down) {
            Draw.drawRegion(graphics, image, arrowWidth * 3, 0, arrowWidth, height, arrowX - 1,
                    panel.height + panel.top - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Clears campaign progress and totals; maxUnlockedLevel, highestScore and savedScoreTotal are
     * kept, so map browsing and the best score survive a new game.
     */
    private static void resetProgress() {
        maxLevel = 0;
        currentScore = 0;
        unlockFlags = 0;
        bonusTotal = 0;
        hitsTotal = 0;
        missesTotal = 0;
    }

    /**
     * Continue is listed only while some progress exists and the campaign is not finished, and
     * level selection is hidden in demo mode.
     */
    private void buildLevelMenu() {
        levelMenu.items.removeAllElements();
        if (unlockFlags != 0 && maxLevel < GameData.levels.length) {
            levelMenu.addItem(continueItem);
        }
        levelMenu.addItem(newGameItem);
        if (!demoMode) {
            levelMenu.addItem(levelSelectItem);
        }
        levelMenu.addItem(customGameItem);
        levelMenu.layout();
    }

    /**
     * Restarting a level is not offered during a custom match.
     */
    public final void buildPauseMenu() {
        menuPanel.items.removeAllElements();
        menuPanel.addItem(resumeItem);
        if (gamePhase != 3) {
            menuPanel.addItem(restartLevelItem);
        }
        menuPanel.addItem(settingsItem);
        menuPanel.addItem(aboutItem);
        menuPanel.addItem(quitToMenuItem);
    }

    /**
     * Left-side label rows for the stats panels; the values are drawn beside them by drawItem.
     */
    private static MenuItem createStatLabel(String text) {
        MenuItem label = new MenuItem(1, text);
        label.style = 1;
        label.align = 2;
        label.kind = 1;
        return label;
    }

    /**
     * Builds every panel and item this screen uses and returns the main panel. The fields set here
     * are what onPanelAction compares items against, so each must be created before that panel can
     * be shown.
     */
    protected final MenuList createMainPanel() {
        MenuList panel = createMenuPanel();
        panel.flags |= 0x201;
        playItem = createButton(42, messages);
        highScoreItem = createButton(33, messages);
        settingsItem = createButton(18, messages);
        aboutItem = createButton(2, messages);
        helpItem = createButton(3, messages);
        exitItem = createButton(1, messages);
        // The exit item is also the back action of the main panel, so Back asks for exit
        // confirmation.
        panel.backItem = exitItem;
        panel.addItem(playItem);
        panel.addItem(highScoreItem);
        // The portal entry exists only when a portal URL is configured; the submit item is not
        // placed here but offered on the score screen.
        if (portalUrl != null) {
            portalItem = createButton(25, messages);
            panel.addItem(portalItem);
        }
        if (communityUrl != null) {
            submitScoreItem = createButton(55, messages);
        }
        panel.addItem(settingsItem);
        panel.addItem(aboutItem);
        panel.addItem(helpItem);
        // Sound and vibration controls are single instances shared by both settings menus, so a
        // value shown in one is shown in the other.
        soundSetting = new MenuItem(0, new int[]{8, 61, 62, 63}, null);
        soundSetting.labelId = 59;
        soundSetting.style = 1;
        soundSetting.align = 2;
        vibrationSetting = new MenuItem(0, new int[]{7}, null);
        vibrationSetting.labelId = 22;
        vibrationSetting.style = 1;
        vibrationSetting.align = 2;
        // The language control exists only when more than one language is available; onPanelAction
        // and createSettingsMenu check it for null.
        if (langCount > 1) {
            int[] values = new int[langCount];
            for (int i = 0; i < langCount; i++) {
                values[i] = 0;
            }
            languageSetting = new MenuItem(0, values, null);
            languageSetting.labelId = 19;
            languageSetting.style = 1;
            languageSetting.align = 2;
        }
        resumeItem = createButton(14, messages);
        restartLevelItem = createButton(36, messages);
        quitToMenuItem = createButton(4, messages);
        confirmQuitItem = new MenuItem(0, 9, panel);
        confirmExitItem = new MenuItem(0, 9, panel);
        new MenuItem(0, 9, panel);
        new MenuItem(3, 17, panel);
        mainBackSlot = new MenuItem(3, 5, panel);
        new MenuItem(3, 32, panel);
        // The pause menu starts empty; buildPauseMenu fills it.
        menuPanel = createMenuPanel();
        menuPanel.flags |= 0x201;
        menuPanel.layout();
        MenuList about = createMenuPanel();
        about.flags |= 1;
        aboutBackItem = createButton(5, messages);
        about.backItem = aboutBackItem;
        aboutFirstItem = createLabelItem(titleStrings[0]);
        aboutSecondItem = createTextItem(2, titleStrings);
        about.addItem(aboutFirstItem);
        about.addItem(aboutSecondItem);
        about.layout();
        aboutBackSlot = new MenuItem(3, 5, about);
        aboutMenu = about;
        pauseBackSlot = new MenuItem(3, 5, menuPanel);
        levelSelectItem = createButton(27, messages);
        createButton(30, messages);
        restartItem = createButton(31, messages);
        customGameItem = createButton(0, levelLabels);
        // The level menu is filled by buildLevelMenu, and its back action returns to the main
        // panel.
        levelMenu = createMenuPanel();
        levelMenu.flags |= 0x201;
        levelMenu.backItem = mainBackSlot;
        levelMenu.listener = this;
        levelMenuBackSlot = new MenuItem(3, 5, levelMenu);
        continueItem = createTextItem(2, levelLabels);
        newGameItem = createButton(1, levelLabels);
        confirmNewGameItem = createButton(9, messages);
        mapOkItem = createButton(32, messages);
        mapBackItem = createButton(5, messages);
        // The map panel lists no items; drawPanel draws it through drawLevelMap and onPanelEvent
        // handles its keys.
        mapPanel = createMenuPanel();
        mapPanel.flags |= 0x201;
        mapPanel.confirmItem = mapOkItem;
        mapPanel.backItem = mapBackItem;
        // Sprite kinds 4 and 3 are the player marker and the moving marker; decorations and level
        // markers are picked from the two arrays by kind and slot read from GameData.
        playerSprite = new MapSprite(4);
        playerSprite.setFrame(0);
        movingSprite = new MapSprite(3);
        movingSprite.setFrame(0);
        decorSprites = new MapSprite[3];
        decorSprites[0] = new MapSprite(0);
        decorSprites[1] = new MapSprite(1);
        decorSprites[2] = new MapSprite(2);
        levelSprites = new MapSprite[4];
        levelSprites[0] = new MapSprite(5);
        levelSprites[1] = new MapSprite(6);
        levelSprites[2] = new MapSprite(7);
        levelSprites[3] = new MapSprite(8);
        // The confirm item of the score screen is set each time it opens, depending on whether a
        // score exists.
        scoreScreen = createMenuPanel();
        scoreScreen.flags |= 1;
        scoreScreen.backItem = mainBackSlot;
        scoreScreen.confirmItem = null;
        scoreScreen.listener = this;
        scoreScreen.layout();
        new MenuItem(0, 20);
        levelPickerOkItem = createButton(32, messages);
        stageOkItem = createButton(32, messages);
        startItem = createButton(32, messages);
        // The same method builds the out-of-game and in-game variants; they differ only in the
        // language control.
        settingsMenu = createSettingsMenu(false);
        ingameSettingsMenu = createSettingsMenu(true);
        fullScreenPanel = new MenuList(screenWidth, screenHeight);
        fullScreenPanel.listener = this;
        // Both pickers return through the level-menu back slot; the stage picker is refilled
        // whenever a level is confirmed.
        levelPicker = createMenuPanel();
        levelPicker.flags |= 1;
        levelPicker.backItem = levelMenuBackSlot;
        levelPicker.confirmItem = levelPickerOkItem;
        levelPicker.listener = this;
        stagePicker = createMenuPanel();
        stagePicker.flags |= 1;
        stagePicker.backItem = levelMenuBackSlot;
        stagePicker.confirmItem = stageOkItem;
        stagePicker.listener = this;
        mapIntroOkItem = createButton(32, messages);
        mapIntroPanel = createMenuPanel();
        // Assigning 9 replaces whatever flags createMenuPanel set, unlike the other panels which
        // add bits with or.
        mapIntroPanel.flags = 9;
        mapIntroPanel.confirmItem = mapIntroOkItem;
        mapIntroPanel.layout();
        retryPanel = createMenuPanel();
        retryPanel.flags = 9;
        retryPanel.addLabel(2, levelLabels[3]);
        retryItem = createButton(9, messages);
        retryBackItem = createButton(10, messages);
        retryPanel.confirmItem = retryItem;
        retryPanel.backItem = retryBackItem;
        retryPanel.listener = this;
        // returnPanel was created in the constructor and only gets its confirm item here.
        returnPanel.confirmItem = mainBackSlot;
        nextLevelPanel = createMenuPanel();
        nextLevelItem = createButton(32, messages);
        nextLevelPanel.confirmItem = nextLevelItem;
        levelDonePanel = createMenuPanel();
        levelDoneItem = createButton(32, messages);
        levelDonePanel.confirmItem = levelDoneItem;
        levelStatsPanel = createMenuPanel();
        levelStatsPanel.labelWidth = 25;
        levelStatsPanel.top = 30;
        levelStatsPanel.itemGap = 20;
        levelStatsOkItem = createButton(32, messages);
        levelStatsPanel.confirmItem = levelStatsOkItem;
        levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[13]).append(":").toString()));
        levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[5]).append(":").toString()));
        levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[7]).append(":").toString()));
        levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messages[35]).append(":").toString()));
        levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messages[39]).append(":").toString()));
        // Height fits all rows: five labels with a font height of 12 give 5 * 12 + 6 = 66 pixels.
        levelStatsPanel.height = levelStatsPanel.items.size() * TextRenderer.fontHeight(2) + 6;
        levelStatsPanel.layout();
        gameCompletePanel = createMenuPanel();
        gameCompleteItem = createButton(32, messages);
        gameCompletePanel.confirmItem = gameCompleteItem;
        totalStatsPanel = createMenuPanel();
        totalStatsPanel.labelWidth = 25;
        totalStatsOkItem = createButton(32, messages);
        totalStatsPanel.confirmItem = totalStatsOkItem;
        totalStatsPanel.itemGap = 20;
        totalStatsPanel.listener = this;
        totalStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[5]).append(":").toString()));
        totalStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[7]).append(":").toString()));
        totalStatsPanel.addItem(createStatLabel(new StringBuffer().append(messages[67]).append(":").toString()));
        totalStatsPanel.layout();
        // The custom and result panels are built by helpers that readExtra calls again after text
        // reloads.
        customMenu = createCustomPanel();
        createStatsMenus();
        panel.layout();
        return panel;
    }

    private MenuList createCustomPanel() {
        MenuList panel = createMenuPanel();
        panel.flags |= 0x201;
        customStartItem = createButton(32, messages);
        customBackItem = createButton(5, messages);
        panel.confirmItem = customStartItem;
        panel.backItem = customBackItem;
        panel.addItem(new MenuItem(1, customLabels[0]));
        String[] winOptions;
        // In demo mode the wins and player choices offer one option each, so the match is fixed at
        // one win and two players.
        if (demoMode) {
            winOptions = new String[]{"1"};
        } else {
            winOptions = new String[]{"1", "2", "3"};
        }
        // Each choice starts at index 0, and onPanelAction converts indexes into game settings
        // when the match starts.
        MenuItem winsItem = new MenuItem(0, null, winOptions);
        winsItem.style = 1;
        winsItem.align = 2;
        panel.addItem(winsItem);
        winsItem.value = 0;
        winsChoice = winsItem;
        MenuItem playersLabel = new MenuItem(1, customLabels[2]);
        playersLabel.textY = 10;
        panel.addItem(playersLabel);
        String[] playerOptions;
        if (demoMode) {
            playerOptions = new String[]{"1"};
        } else {
            playerOptions = new String[]{"1", "2", "3"};
        }
        MenuItem playersItem = new MenuItem(0, null, playerOptions);
        playersItem.style = 1;
        playersItem.align = 2;
        panel.addItem(playersItem);
        playersItem.value = 0;
        playersChoice = playersItem;
        MenuItem difficultyLabel = new MenuItem(1, customLabels[3]);
        difficultyLabel.textY = 10;
        panel.addItem(difficultyLabel);
        MenuItem difficultyItem = new MenuItem(0, null,
                new String[]{customLabels[4], customLabels[5], customLabels[6]});
        difficultyItem.style = 1;
        difficultyItem.align = 2;
        panel.addItem(difficultyItem);
        difficultyItem.value = 0;
        difficultyChoice = difficultyItem;
        MenuItem timeLimitLabel = new MenuItem(1, customLabels[1]);
        timeLimitLabel.textY = 10;
        panel.addItem(timeLimitLabel);
        MenuItem timeLimitItem = new MenuItem(0, null,
                new String[]{messages[10], "1:00", "2:00", "3:00", "4:00", "5:00"});
        timeLimitItem.style = 1;
        timeLimitItem.align = 2;
        panel.addItem(timeLimitItem);
        timeLimitItem.value = 0;
        timeLimitChoice = timeLimitItem;
        customStartItem.textY = 10;
        panel.addItem(customStartItem);
        panel.layout();
        return panel;
    }

    /**
     * Result and standings panels of the custom match; each is dismissed by its confirm item,
     * handled in onPanelAction.
     */
    private void createStatsMenus() {
        firstWinMenu = createMenuPanel();
        firstWinItem = createButton(32, messages);
        firstWinMenu.confirmItem = firstWinItem;
        nextWinMenu = createMenuPanel();
        nextWinItem = createButton(32, messages);
        nextWinMenu.confirmItem = nextWinItem;
        gameOverMenu = createMenuPanel();
        gameOverItem = createButton(32, messages);
        gameOverMenu.confirmItem = gameOverItem;
        standingsMenu = createSmallPanel();
        standingsItem = createButton(32, messages);
        standingsMenu.confirmItem = standingsItem;
        firstChampionMenu = createMenuPanel();
        firstChampionItem = createButton(32, messages);
        firstChampionMenu.confirmItem = firstChampionItem;
        championMenu = createMenuPanel();
        championItem = createButton(32, messages);
        championMenu.confirmItem = championItem;
    }

    private MenuList createSettingsMenu(boolean inGame) {
        MenuList panel = createMenuPanel();
        // The language entry and flag 0x40 are added only to the out-of-game variant.
        panel.flags |= 0x10001;
        panel.addItem(soundSetting);
        panel.addItem(vibrationSetting);
        if (!inGame && langCount > 1) {
            panel.addItem(languageSetting);
            panel.flags |= 0x40;
        }
        // One back item is shared by both variants, so it is created only on the first call.
        if (settingsBackItem == null) {
            settingsBackItem = new MenuItem(0, 5);
        }
        panel.backItem = settingsBackItem;
        panel.listener = this;
        panel.layout();
        return panel;
    }

    /**
     * Reads one saved section. Section 0 holds preferences and sections 1 to 3 share one progress
     * layout; the field order must match writeState exactly. A null stream leaves every field
     * unchanged, and any exception is rethrown unchecked.
     */
    protected final void readState(int section, DataInputStream stream) {
        try {
            if (stream == null) {
                return;
            }
            switch (section) {
                case 0:
                    stream.readFully(GMIDlet.states);
                    langIndex = stream.readByte();
                    startTime = stream.readLong();
                    firstInputTime = stream.readInt();
                    inputRandom = stream.readInt();
                    return;
                case 1:
                case 2:
                case 3:
                    // maxLevel is stored as a 16-bit value and read back unsigned, so it covers 0
                    // to 65535.
                    maxLevel = stream.readUnsignedShort();
                    currentScore = stream.readInt();
                    maxUnlockedLevel = stream.readInt();
                    unlockFlags = stream.readInt();
                    highestScore = stream.readInt();
                    savedScoreTotal = stream.readInt();
                    bonusTotal = stream.readInt();
                    hitsTotal = stream.readInt();
                    missesTotal = stream.readInt();
                    break;
                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the same fields in the same order that readState reads, so adding a field means
     * adding it at the same place in both methods.
     */
    protected final void writeState(int section, DataOutputStream stream) {
        try {
            switch (section) {
                case 0:
                    stream.write(GMIDlet.states);
                    stream.writeByte(langIndex);
                    // Clearing justStarted marks the session data as saved, which stops the submit
                    // path from saving it again.
                    justStarted = false;
                    stream.writeLong(startTime);
                    stream.writeInt(firstInputTime);
                    stream.writeInt(inputRandom);
                    return;
                case 1:
                case 2:
                case 3:
                    stream.writeShort(maxLevel);
                    stream.writeInt(currentScore);
                    stream.writeInt(maxUnlockedLevel);
                    stream.writeInt(unlockFlags);
                    stream.writeInt(highestScore);
                    stream.writeInt(savedScoreTotal);
                    stream.writeInt(bonusTotal);
                    stream.writeInt(hitsTotal);
                    stream.writeInt(missesTotal);
                    break;
                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The string arrays are merged from the stream in this fixed order, which has to match the
     * order in which the data was written. Items and panels labelled from them are then rebuilt so
     * they show the new text.
     */
    protected final void readExtra(DataInputStream stream) {
        menuStrings = mergeMessages(menuStrings, stream);
        helpStrings = mergeMessages(helpStrings, stream);
        scoreLabels = mergeMessages(scoreLabels, stream);
        levelLabels = mergeMessages(levelLabels, stream);
        messageStrings = mergeMessages(messageStrings, stream);
        customLabels = mergeMessages(customLabels, stream);
        titleStrings = mergeMessages(titleStrings, stream);
        // continueItem is replaced by a new instance while the level menu may still hold the old
        // one; buildLevelMenu adds the current one the next time it runs.
        continueItem = createTextItem(2, levelLabels);
        customMenu = createCustomPanel();
        createStatsMenus();
        // The null checks let this run before createMainPanel has built these panels.
        if (levelStatsPanel != null) {
            levelStatsPanel.items.removeAllElements();
            levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[13]).append(":").toString()));
            levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[5]).append(":").toString()));
            levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[7]).append(":").toString()));
            levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messages[35]).append(":").toString()));
            levelStatsPanel.addItem(createStatLabel(new StringBuffer().append(messages[39]).append(":").toString()));
            levelStatsPanel.layout();
        }
        if (totalStatsPanel != null) {
            totalStatsPanel.items.removeAllElements();
            totalStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[5]).append(":").toString()));
            totalStatsPanel.addItem(createStatLabel(new StringBuffer().append(messageStrings[7]).append(":").toString()));
            totalStatsPanel.addItem(createStatLabel(new StringBuffer().append(messages[67]).append(":").toString()));
            totalStatsPanel.layout();
        }
        if (retryPanel != null) {
            retryPanel.items.removeAllElements();
            retryPanel.addLabel(2, levelLabels[3]);
            retryPanel.layout();
        }
        if (aboutMenu != null) {
            aboutMenu.items.removeAllElements();
            aboutFirstItem = createLabelItem(titleStrings[0]);
            aboutSecondItem = createTextItem(2, titleStrings);
            aboutMenu.addItem(aboutFirstItem);
            aboutMenu.addItem(aboutSecondItem);
            aboutMenu.layout();
        }
        // Dropping the link panel means a confirm on the old one no longer matches the linkPanel
        // branch of onPanelAction.
        linkPanel = null;
    }

    protected final void readMoreData(DataInputStream stream) {
        GameData.loadLevels(stream);
    }

    /**
     * Draws the background and frame behind a panel, and only for panels whose flags include a bit
     * of 0x38. The retry panel's frame is 60 pixels shorter; the result panels, the next-win panel
     * and the champion panel show a full background image with no frame.
     */
    protected final void onPanelShown(MenuList panel) {
        int frameOffset = 0;
        boolean drawFrame = true;
        int flags = panel.flags;
        if ((flags & 0x38) != 0) {
            if (scene != null) {
                // An active scene is reset and refreshed before the panel is drawn over it.
                scene.reset();
                scene.refresh();
            }
            if (panel == retryPanel || panel == nextWinMenu || panel == championMenu) {
                drawBackgroundImage(11);
                if (panel != championMenu && panel != nextWinMenu) {
                    frameOffset = -60;
                } else {
                    drawFrame = false;
                }
            } else if (panel == levelDonePanel || panel == nextLevelPanel || panel == firstWinMenu
                    || panel == firstChampionMenu || panel == gameCompletePanel || panel == totalStatsPanel) {
                drawBackgroundImage(12);
                drawFrame = false;
            } else if (panel == gameOverMenu) {
                drawBackgroundImage(13);
                drawFrame = false;
            } else {
                drawBackground();
            }
            // The frame extends 3 pixels above and beside the panel and is centred horizontally.
            if (drawFrame) {
                int top = panel.top - 3;
                int frameHeight = panel.frameHeight + 3 + frameOffset;
                int frameWidth = panel.width + 3;
                int left = (screenWidth - frameWidth) / 2;
                // Panels with bit 0x18 use their own frame image and return before the title image
                // is drawn.
                if ((flags & 0x18) != 0) {
                    GameData.drawFrame(GMIDlet.images[6], left, top, frameWidth, frameHeight);
                    return;
                }
                GameData.drawFrame(GMIDlet.images[panel == menuPanel ? 7 : 5], left, top, frameWidth, frameHeight);
                Graphics graphics = GMIDlet.graphics;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Flag 1 adds the title image at the top left, and in demo mode a marker image at
                // the top right.
                if ((flags & 1) != 0) {
                    graphics.drawImage(GMIDlet.images[1], 0, -1, Graphics.TOP | Graphics.LEFT);
                    if (demoMode) {
                        graphics.drawImage(GMIDlet.images[17], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }
    }

    private static void drawBackground() {
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(GMIDlet.images[10], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawBackgroundImage(int index) {
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Background images may be missing, in which case only the clip is reset.
        if (GMIDlet.images[index] != null) {
            graphics.drawImage(GMIDlet.images[index], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Places the map on toLevel, clamped to the last level. Level positions are stored as x,y
     * pairs, so level n is read at index 2n. In animated mode the moving marker runs from 40
     * pixels right of fromLevel to 40 pixels left of toLevel, and the player marker waits 30
     * pixels above toLevel.
     */
    private void startScroll(int fromLevel, int toLevel, boolean isAutoScroll) {
        int level = Math.min(GameData.levels.length - 1, toLevel);
        mapLevel = level;
        this.isAutoScroll = isAutoScroll;
        int index = level << 1;
        short posX = GameData.levelPositions[index];
        short posY = GameData.levelPositions[index + 1];
        if (isAutoScroll) {
            int fromIndex = fromLevel << 1;
            startX = (short) (GameData.levelPositions[fromIndex] + 40);
            startY = GameData.levelPositions[fromIndex + 1];
            targetX = (short) (posX - 40);
            targetY = posY;
            playerSprite.x = posX;
            playerSprite.y = (short) (posY - 30);
        }
        Math.min(0, (screenWidth >> 1) - posX);
        // The animation clock starts now; updateScroll measures elapsed time from this point.
        scrollStartTime = currentTimeInt();
        updateScroll();
        drawLevelMap();
    }

    /**
     * Works out the camera and marker positions for the current frame. In animated mode the moving
     * marker is interpolated in time; in browse mode the camera eases toward centring mapLevel.
     */
    private void updateScroll() {
        int elapsed = currentTimeInt() - scrollStartTime;
        showHint = false;
        if (isAutoScroll) {
            // move from the previous level to the next one over 1.5 seconds
            if (elapsed > 1500) {
                movingSprite.x = targetX;
                movingSprite.y = targetY;
                showHint = true;
                return;
            }
            // Linear interpolation: from startX 100 to targetX 300, after 750 ms the marker sits
            // at 100 + 200 * 750 / 1500 = 200.
            movingSprite.x = (short) (startX + (targetX - startX) * elapsed / 1500);
            movingSprite.y = (short) (startY + (targetY - startY) * elapsed / 1500);
            // The camera keeps the marker centred but never goes above zero: on a 240-pixel
            // screen, x 200 gives min(0, 120 - 200) = -80.
            scrollOffset = Math.min(0, (screenWidth >> 1) - movingSprite.x);
            return;
        }
        short posX = GameData.levelPositions[mapLevel << 1];
        short posY = GameData.levelPositions[(mapLevel << 1) + 1];
        int target = (screenWidth >> 1) - posX;
        // Each call closes a tenth of the remaining distance: from 0 toward -200 the offset moves
        // to -20, then -38. Once the gap drops below 10 the integer step becomes 0 and the offset
        // stays where it is.
        int step = Math.abs(scrollOffset - target) / 10;
        if (scrollOffset < target) {
            scrollOffset = Math.min(scrollOffset + step, target);
        } else if (scrollOffset > target) {
            scrollOffset = Math.max(scrollOffset - step, target);
        }
        playerSprite.x = posX;
        playerSprite.y = (short) (posY - 30);
    }

    /**
     * Draws the map in three layers with parallax. The tiled background moves at a quarter of the
     * camera shift, decorations at half, and level markers at full, followed by the markers, hint
     * and level caption. It updates the scroll itself, so every draw also advances the animation.
     */
    private void drawLevelMap() {
        updateScroll();
        Graphics graphics = GMIDlet.graphics;
        // Any translation left on the Graphics is undone so the map draws in screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Image image = GMIDlet.images[9];
        int width = image.getWidth();
        int height = image.getHeight();
        // Tiling starts one tile left of the wrapped offset so the screen is covered whatever the
        // sign of the remainder: offset -200 with 64-pixel tiles gives -50 % 64 = -50, so tiles
        // start at -114.
        int firstTileX = (scrollOffset >> 2) % width;
        for (int tileX = firstTileX - width; tileX < screenWidth; tileX += width) {
            for (int tileY = 0; tileY < screenHeight; tileY += height) {
                graphics.drawImage(image, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Decorations are stored as x, y, kind triples and culled against a window 120 pixels
        // wider than the screen on each side, measured at half the camera shift.
        int decorLeft = -120 - (scrollOffset >> 1);
        int decorRight = decorLeft + screenWidth + 240;
        for (int i = 0; i < GameData.decorPositions.length; i += 3) {
            short posX = GameData.decorPositions[i];
            short posY = GameData.decorPositions[i + 1];
            short kind = GameData.decorPositions[i + 2];
            if (decorLeft <= posX && posX <= decorRight) {
                decorSprites[kind].x = posX;
                decorSprites[kind].y = posY;
                decorSprites[kind].draw(scrollOffset >> 1, 0);
            }
        }
        int levelLeft = -120 - scrollOffset;
        int levelRight = 120 - scrollOffset + screenWidth;
        // Each level's marker sprite is chosen by its slot byte; markers more than 120 pixels off
        // screen are skipped.
        for (int i = 0; i < GameData.levels.length; i++) {
            short posX = GameData.levelPositions[i << 1];
            short posY = GameData.levelPositions[(i << 1) + 1];
            byte slot = GameData.levelSlots[i];
            if (levelLeft <= posX && posX <= levelRight) {
                levelSprites[slot].x = posX;
                levelSprites[slot].y = posY;
                levelSprites[slot].draw(scrollOffset, 0);
            }
        }
        playerSprite.draw(scrollOffset, 0);
        playerSprite.update();
        if (isAutoScroll) {
            movingSprite.draw(scrollOffset, 0);
            movingSprite.update();
        }
        // Once the move has finished the hint blinks, switching every 512 ms on bit 0x200 of the
        // clock; its lines are stacked up from the bottom edge, each lineHeight + 2 above the
        // next.
        if (showHint && (System.currentTimeMillis() & 0x200L) != 0L) {
            String[] lines = MenuList.wrapText(messages[28], screenWidth - 40, 4);
            int lineHeight = TextRenderer.fontHeight(4);
            for (int i = 0; i < lines.length; i++) {
                TextRenderer.drawText(4, lines[i], screenWidth >> 1,
                        screenHeight - 2 - (lines.length - i - 1) * (lineHeight + 2), Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The caption shows the one-based level number under the marker.
        TextRenderer.drawText(1, new StringBuffer().append(messageStrings[13]).append(" ").append(mapLevel + 1).toString(),
                screenWidth / 2, screenHeight - TextRenderer.fontHeight(2) - 16, Graphics.BOTTOM | Graphics.HCENTER);
        // Softkey labels appear only in browse mode, where select and back act.
        if (!isAutoScroll) {
            Draw.showSoftkeys(messages[12], messages[5]);
        }
    }

    /**
     * Clears the per-run sums shown on the level stats panel; run before a campaign start or after
     * the stats were viewed.
     */
    private static void resetSessionStats() {
        sessionScore = 0;
        sessionMisses = 0;
        sessionHits = 0;
        sessionBonus = 0;
    }

    /**
     * Adds the last level's deltas from GameScene and scoreDelta to the session sums; it must run
     * after onLevelFinished has set scoreDelta.
     */
    private static void accumulateStats() {
        sessionBonus += GameScene.bonusDelta;
        sessionHits += GameScene.hitsDelta;
        sessionMisses += GameScene.missesDelta;
        sessionScore += scoreDelta;
    }

    /**
     * Wraps text to the screen width less 20 pixels and draws it centred, starting 50 pixels from
     * the top with lines lineHeight + 5 apart.
     */
    private static void drawWrappedText(String text) {
        String[] lines = MenuList.wrapText(text, screenWidth - 20, 3);
        int lineHeight = TextRenderer.fontHeight(3);
        for (int i = 0; i < lines.length; i++) {
            TextRenderer.drawText(3, lines[i], screenWidth >> 1, 50 + i * (lineHeight + 5), 5);
        }
    }

    /**
     * Draws one row per player, 47 pixels apart starting 47 pixels below the frame top: the player
     * icon at the left and one star per win after it, each star its own width plus 4 pixels from
     * the last.
     */
    private void drawStandings() {
        Graphics graphics = GMIDlet.graphics;
        int rowY = currentPanel.top - 3;
        int frameWidth = currentPanel.width + 3;
        int left = (screenWidth - frameWidth) / 2;
        rowY += 47;
        for (int player = 0; player < GameScene.playerCount; player++) {
            playerIconSprite.x = (short) (left + 12);
            playerIconSprite.y = (short) rowY;
            int frame = player;
            // Icon frames repeat beyond the cycle length: with cycleLength 4, player 5 gets (5 -
            // 1) % 4 + 1 = 1 and player 6 gets 2, while player 4 keeps frame 4.
            if (player > GameData.cycleLength) {
                frame = (frame - 1) % GameData.cycleLength + 1;
            }
            playerIconSprite.setFrame(frame);
            playerIconSprite.update();
            playerIconSprite.draw(0, 0);
            for (int star = 0; star < winsByPlayer[player]; star++) {
                graphics.drawImage(starImage, left + 40 + star * (4 + starImage.getWidth()), rowY - 8, Graphics.BOTTOM | Graphics.LEFT);
            }
            rowY += 47;
        }
    }

    protected final void drawPanel(MenuList panel) {
        // The counter advances before the null check, so the blink timing keeps running with no
        // panel shown.
        drawTicks++;
        if (panel == null) {
            return;
        }
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        // The map panel skips the base drawing and is drawn entirely by drawLevelMap.
        if (panel == mapPanel) {
            drawLevelMap();
            return;
        }
        // After the base panel is drawn, result panels get their message text on top, and the win
        // and champion texts insert a one-based player number.
        super.drawPanel(panel);
        if (panel == levelDonePanel) {
            drawWrappedText(messageStrings[8]);
        } else if (panel == nextLevelPanel) {
            drawWrappedText(messageStrings[12]);
        } else if (panel == gameCompletePanel) {
            drawWrappedText(messageStrings[9]);
        } else if (panel == firstWinMenu) {
            drawWrappedText(new StringBuffer().append(messageStrings[1]).append(" ").append(1).append(" ")
                    .append(messageStrings[2]).toString());
        } else if (panel == nextWinMenu) {
            drawWrappedText(new StringBuffer().append(messageStrings[1]).append(" ").append(GameScene.winnerIndex + 1)
                    .append(" ").append(messageStrings[2]).toString());
        } else if (panel == gameOverMenu) {
            drawWrappedText(messageStrings[3]);
        } else if (panel == championMenu) {
            drawWrappedText(new StringBuffer().append(messageStrings[1]).append(" ").append(finishedIndex + 1)
                    .append(" ").append(messageStrings[4]).toString());
        } else if (panel == firstChampionMenu) {
            drawWrappedText(new StringBuffer().append(messageStrings[1]).append(" ").append(1).append(" ")
                    .append(messageStrings[4]).toString());
        } else if (panel == standingsMenu) {
            drawStandings();
        }
        if (panel == scoreScreen) {
            GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
            int top = currentPanel.top - 3;
            int frameHeight = currentPanel.frameHeight + 3;
            // The best score is centred vertically in the frame and drawn with a wave effect timed
            // by the clock; when submission is offered its prompt is drawn one line below.
            int textY = top + (frameHeight - TextRenderer.fontHeight(4) >> 1);
            String text = new StringBuffer().append(messages[67]).append(" ").append(Integer.toString(highestScore))
                    .toString();
            int centerX = screenWidth >> 1;
            TextRenderer.drawWaveText(4, text, centerX - (TextRenderer.textWidth(4, text) >> 1), textY,
                    (int) System.currentTimeMillis(), 10, 3.14F);
            if (scoreScreen.confirmItem != null) {
                textY += TextRenderer.fontHeight(4) + 2;
                TextRenderer.drawText(4, messages[64], centerX, textY, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
    }

    /**
     * Sets up the bouncing loader image before the base first-show runs. With a 240-pixel screen
     * and a 16-pixel image the offset bounces between 0 and 240 - (44 + 16) = 180.
     */
    protected final void onFirstShow() {
        drawSplash();
        lastFrameTime = System.currentTimeMillis();
        bobOffset = 0;
        bobStep = 10;
        bobImage = GMIDlet.images[16];
        imageWidth = bobImage.getWidth();
        imageHeight = bobImage.getHeight();
        bobMax = screenWidth - (44 + imageWidth);
        super.onFirstShow();
    }

    protected final void onPaintExtra() {
        long currentTimeMillis = System.currentTimeMillis();
        // The offset moves by one step only when more than 10 ms have passed, and the step flips
        // sign at either bound.
        if (currentTimeMillis - lastFrameTime > 10L) {
            bobOffset += bobStep;
            if (bobOffset < 0) {
                bobOffset = 0;
                bobStep = -bobStep;
            } else if (bobOffset > bobMax) {
                bobOffset = bobMax;
                bobStep = -bobStep;
            }
            lastFrameTime = currentTimeMillis;
        }
        Graphics graphics = GMIDlet.graphics;
        Draw.tileImage(0, 0, screenWidth, screenHeight, GMIDlet.images[14]);
        int barY = screenHeight - 10;
        graphics.setColor(0);
        // A black bar 20 pixels from the left edge and 10 pixels from the bottom holds the image,
        // drawn 2 pixels inside it.
        graphics.fillRect(20, barY, screenWidth - 44, imageHeight + 4);
        graphics.drawImage(bobImage, 22 + bobOffset, barY + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Handles keys on the map panel and returns; every other panel goes to the base handling. Left
     * and right also accept the 4 and 6 number keys, and fire also accepts 5.
     */
    protected final void onPanelEvent(MenuList panel, int keyCode) {
        if (panel == mapPanel) {
            boolean left = keyCode == GMIDlet.keyCodes[9] || keyCode == Canvas.KEY_NUM4;
            boolean right = keyCode == GMIDlet.keyCodes[10] || keyCode == Canvas.KEY_NUM6;
            boolean fire = keyCode == GMIDlet.keyCodes[3] || keyCode == Canvas.KEY_NUM5;
            boolean select = keyCode == GMIDlet.keyCodes[0];
            boolean back = keyCode == GMIDlet.keyCodes[1];
            // During the animation only fire acts, starting the campaign at maxLevel.
            if (isAutoScroll) {
                if (fire) {
                    playState = 0;
                    gamePhase = 2;
                    GameData.levelIndex = maxLevel;
                    GameData.stageIndex = 0;
                    startGame();
                }
            } else if (right) {
                // Browsing right wraps to the first level past the last level or past the highest
                // unlocked one: with maxUnlockedLevel 3, moving right from 3 returns to 0.
                mapLevel++;
                if (mapLevel > GameData.levels.length - 1 || mapLevel > maxUnlockedLevel) {
                    mapLevel = 0;
                }
                // Restarting the clock is the only timing change; the camera eases toward the new
                // level in updateScroll.
                scrollStartTime = currentTimeInt();
            } else if (left) {
                // Browsing left from the first level wraps to the lower of the highest unlocked
                // level and the last level.
                mapLevel--;
                if (mapLevel < 0) {
                    mapLevel = maxUnlockedLevel < GameData.levels.length - 1 ? maxUnlockedLevel
                            : GameData.levels.length - 1;
                }
                scrollStartTime = currentTimeInt();
            } else if (!fire && !select) {
                // Back returns to the level menu; any other key does nothing.
                if (back) {
                    setPanel(levelMenu);
                }
            } else {
                // Select or fire starts the level under the marker at stage 0; in browse mode
                // gamePhase is 0, so the game does not count as campaign progress.
                playState = 0;
                gamePhase = isAutoScroll ? 2 : 0;
                GameData.levelIndex = mapLevel;
                GameData.stageIndex = 0;
                startGame();
            }
            return;
        }
        super.onPanelEvent(panel, keyCode);
    }

    /**
     * The picker is rebuilt only when the level count changed. Focus is restored to selectedLevel,
     * which must be a valid index into the list, since elementAt rejects anything out of range.
     */
    private void updateLevelPicker() {
        int length = GameData.levels.length;
        if (levelPicker.items.size() != length) {
            levelPicker.items.removeAllElements();
            for (int i = 0; i < length; i++) {
                String levelNumber = String.valueOf(i + 1);
                MenuItem levelItem = createLabelItem(
                        new StringBuffer().append(messages[52]).append(" ").append(levelNumber).toString());
                levelItem.index = (byte) i;
                levelPicker.items.addElement(levelItem);
            }
        }
        levelPicker.selectedIndex = selectedLevel;
        levelPicker.focusedItem = (MenuItem) levelPicker.items.elementAt(selectedLevel);
        levelPicker.layout();
    }

    protected final GameData createScene() {
        // roundOver is cleared before the new scene is built.
        GameData.roundOver = false;
        return new GameScene();
    }

    /**
     * Picks the panel shown after a game ends. GameData.nextAction is read before the base restart
     * runs, and that value, together with gamePhase, selects the panel. Any phase other than 0, 2
     * or 3 sets no panel here.
     */
    protected final void restartGame() {
        int action = GameData.nextAction;
        super.restartGame();
        // In demo mode the dialog replaces every result after two plays.
        if (demoMode && GameData.playsCount >= 2) {
            showHintDialog();
            return;
        }
        // A campaign finished past the last level goes straight to the score screen.
        if (gamePhase == 2 && maxLevel >= GameData.levels.length) {
            onPanelAction(highScoreItem, defaultPanel);
            return;
        }
        if (gamePhase != 2 && gamePhase != 0) {
            if (gamePhase == 3) {
                // A winner index of -1 or below gives no win; the round scores are still added for
                // every player.
                if (GameScene.winnerIndex >= 0) {
                    winsByPlayer[GameScene.winnerIndex]++;
                }
                for (int i = 0; i < GameScene.playerCount; i++) {
                    scoreByPlayer[i] += GameScene.roundScores[i];
                }
                finishedIndex = -1;
                // The first player in index order to reach the required wins finishes the match,
                // so a tie goes to the lower index: with two wins required and both players 0 and
                // 2 on two, player 0 is taken.
                for (int i = 0; i < GameScene.playerCount; i++) {
                    if (winsByPlayer[i] >= GameScene.winsRequired) {
                        finishedIndex = i;
                        break;
                    }
                }
                // Custom match actions: 2 shows the next-win panel, 1 the first-player win panel,
                // 6 game over, and anything else the default panel.
                if (action == 2) {
                    setPanel(nextWinMenu);
                    return;
                }
                if (action == 1) {
                    setPanel(firstWinMenu);
                    return;
                }
                if (action == 6) {
                    setPanel(gameOverMenu);
                    return;
                }
                setPanel(defaultPanel);
                return;
            }
            return;
        }
        // Campaign and level-select actions: 2 offers a retry, 5 shows the level-done panel, 4 the
        // next-level panel, and anything else the default panel.
        if (action == 2) {
            setPanel(retryPanel);
            return;
        }
        if (action == 5) {
            setPanel(levelDonePanel);
            return;
        }
        if (action == 4) {
            setPanel(nextLevelPanel);
            return;
        }
        setPanel(defaultPanel);
    }

    /**
     * Records a finished level, and only during the campaign: progress moves to the given level,
     * the totals and scores grow, and the best score is raised. Every campaign call saves section
     * 1 through the static instance; other phases neither count nor save.
     */
    public static void onLevelFinished(int level, int score) {
        boolean newRecord = false;
        boolean progressed = false;
        if (gamePhase == 2) {
            scoreDelta = score;
            // The first finished campaign level sets bit 1, which is what enables Continue and the
            // map animation.
            if (unlockFlags == 0) {
                unlockFlags |= 1;
            }
            progressed = true;
            maxLevel = level;
            maxUnlockedLevel = Math.max(maxUnlockedLevel, maxLevel);
            bonusTotal += GameScene.bonusDelta;
            hitsTotal += GameScene.hitsDelta;
            missesTotal += GameScene.missesDelta;
            currentScore += score;
            scoreCounter += score;
            if (currentScore > highestScore) {
                highestScore = currentScore;
                newRecord = true;
            }
        }
        if (newRecord || progressed) {
            instance.saveState(1);
        }
    }

    /**
     * Shows the demo message for the current language. When that language has a URL, the message
     * panel becomes linkPanel with an ok item and the URL is stored, so confirming opens it
     * through onPanelAction.
     */
    private void showHintDialog() {
        String url = demoUrls[langIndex];
        String text = demoMessages[langIndex];
        if (url != null) {
            if (hintOkItem == null) {
                hintOkItem = createButton(32, messages);
            }
            pendingUrl = url;
            linkPanel = createMessagePanel(text, hintOkItem, mainBackSlot);
            setPanel(linkPanel);
            return;
        }
        setPanel(createMessagePanel(text, null, mainBackSlot));
    }

    protected final void onLoad() {
        splashImage = null;
        splashBorder = null;
    }

    /**
     * Advances the loader one step per call and returns true once loading is done. Phase 0 reads
     * three images, phases 1 and 2 each last more than 4 seconds, and phase 3 counts ticks for the
     * progress bar for another 4 seconds.
     */
    protected final boolean tick() {
        int elapsed = currentTimeInt() - loadStartTick;
        switch (loaderPhase) {
            case 0: {
                loaderPhase = 1;
                // Any failure while reading leaves the remaining images null, and drawSplash skips
                // whatever is missing; the stream is closed whether or not reading succeeded.
                InputStream resourceAsStream = getClass().getResourceAsStream("/lm");
                try {
                    DataInputStream stream = new DataInputStream(resourceAsStream);
                    splashImage = GMIDlet.readImage(stream, -1);
                    splashBorder = GMIDlet.readImage(stream, -1);
                    splashLogo = GMIDlet.readImage(stream, -1);
                } catch (Exception e) {
                } finally {
                    try {
                        resourceAsStream.close();
                    } catch (Exception e) {
                    }
                }
                repaintNow();
                loadStartTick = currentTimeInt();
                return false;
            }
            case 1:
                if (elapsed > 4000) {
                    // The splash images are released only when langIndex is a valid language
                    // index.
                    if (langCodes != null && langIndex >= 0 && langIndex < langCodes.length) {
                        splashImage = null;
                        splashBorder = null;
                    }
                    loaderPhase = 2;
                    repaintNow();
                    loadStartTick = currentTimeInt();
                }
                return false;
            case 2:
                if (elapsed > 4000) {
                    if (langCodes != null && langIndex >= 0 && langIndex < langCodes.length) {
                        splashLogo = null;
                        // The last phase swaps the logo for the image drawn above the progress
                        // bar.
                        splashImage = Draw.loadImage("/splash");
                    }
                    loaderPhase = 3;
                    repaintNow();
                    loadStartTick = currentTimeInt();
                }
                return false;
            case 3:
                // Each tick in the last phase fills the bar further and repaints.
                tickCount++;
                repaintNow();
                if (elapsed > 4000) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the screen for the current loader phase and does nothing when neither image is loaded.
     * Phase 1 shows the first image on a filled background between border strips along the top and
     * bottom edges, phase 2 the centred logo, and phase 3 an image with the progress bar.
     */
    protected final void drawSplash() {
        if (splashImage == null && splashLogo == null) {
            return;
        }
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (loaderPhase) {
            case 1:
                if (splashImage != null && splashBorder != null) {
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    int borderHeight = splashBorder.getHeight();
                    Draw.tileImage(0, 0, screenWidth, borderHeight, splashBorder);
                    Draw.tileImage(0, screenHeight - borderHeight, screenWidth, borderHeight, splashBorder);
                    return;
                }
                break;
            case 2:
                if (splashLogo != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashLogo, screenWidth - splashLogo.getWidth() >> 1,
                            screenHeight - splashLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                return;
            case 3: {
                if (splashImage != null) {
                    graphics.setColor(3682192);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                }
                // progress bar along the bottom edge
                int barWidth = 80 * screenWidth / 100;
                // The bar spans 80 percent of the screen and fills in 20 ticks: on a 240-pixel
                // screen it is 192 pixels wide, and after 5 ticks 192 * 5 / 20 = 48 pixels are
                // filled.
                int filled = Math.min(barWidth, barWidth * tickCount / 20);
                int centerX = screenWidth / 2;
                int barY = screenHeight - 4;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int barX = centerX - (barWidth + 2) / 2;
                barY -= 6;
                graphics.setColor(0);
                graphics.fillRect(barX - 1, barY - 1, barWidth + 2, 6);
                // Four one-pixel rows inside a black outline; each row draws the filled part in
                // barColors and the rest in barShadowColors.
                for (int row = 0; row < 4; row++) {
                    if (filled > 1) {
                        graphics.setColor(barColors[row]);
                        graphics.drawLine(barX, barY, barX + filled - 1, barY);
                    }
                    if (filled < barWidth) {
                        graphics.setColor(barShadowColors[row]);
                        graphics.drawLine(barX + filled, barY, barX + barWidth - 1, barY);
                    }
                    barY++;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The panel is narrowed by one arrow frame plus 2 pixels while the base wraps its text, so
     * lines leave room for the scroll arrows, and it is widened again afterwards: a 48-pixel arrow
     * image reserves 12 + 2 = 14 pixels.
     */
    protected final MenuList readPanelText(MenuList panel, DataInputStream stream, int start, int end) {
        int arrowSpace = GMIDlet.images[0].getWidth() / 4 + 2;
        panel.width -= arrowSpace;
        MenuList result = super.readPanelText(panel, stream, start, end);
        result.width += arrowSpace;
        return result;
    }

    protected final void resumeGame() {
        // The scene overlay is reset before the base resume runs.
        GameScene.overlay.reset();
        super.resumeGame();
    }

    /**
     * The unchecked cast to T lets a checked exception leave a method that does not declare it.
     * The RuntimeException return type only lets callers write throw sneakyThrow(t); the method
     * always throws and never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
