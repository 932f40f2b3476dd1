import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable
{
    public static boolean introPlayed = false;
    public static boolean textCacheValid = true;
    public static boolean running = true;
    public static boolean paused;
    public static long frameCounter;
    private static long[] keyPressTimes = new long[19];
    private static long[] pressIntervals = new long[19];
    private static int pendingReleases;
    private static int delayedReleases;
    private static int keyState = 0;
    private static int prevKeyState = 0;
    private static int tappedKeys = 0;
    private static int releasedKeys = 0;
    public static boolean alarmOn;
    public static boolean progressHeld;
    public static int alarmCount;
    public static int progressStep;
    public static final int[] progressRates = { 8, 14, 24, 24 };
    public static int progress;
    public static boolean fanfareReady = true;
    public static int gameState;
    private static int stateArg;
    private static int stateTicks;
    public static int scrollPos;
    public static int scrollStep;
    public static int scrollDelay;
    public static int scrollSpeed;
    public static int guardsOnScreen;
    public static boolean cameraDirty;
    public static boolean cameraMoved;
    public static final int[] mainMenu = { 1024, 1025, 19, 1059, 96, 1028, 1026, 21 };
    public static final int[] difficultyMenu = { 1031, 1032, 1033, 1034 };
    public static final int[] levelMenu = { 1040, 1041, 1042, 1043, 1044, 1045, 1046 };
    public static final int[] confirmMenu = { 91, 92 };
    public static int subMenuId;
    public static int[] inputHistory = new int[6];
    public static int cheatFlags;
    public static final int[][] cheatPatterns = { { 64, 1, 4, 512, 32, 512 }, { 128, 1, 4, 512, 32, 512 }, { 256, 1, 4, 512, 32, 512 }, { 512, 1, 4, 512, 32, 512 } };
    public static final String[] cheatLabels = { "all levels enabled", "sam is a legend", "level pass", "fast speed" };
    public static int[] currentMenu = MainCanvas.mainMenu;
    public static int selected;
    public static Graphics gfx;
    public static int screen = 0;
    public static int menuMode;
    public static int screenTicks;
    public static boolean resultPending = true;
    public static int savedTicks = 0;
    public static Image endImage;
    public static boolean redrawMenu;
    public static int[] counters = new int[27];
    public static int maxDrawCommands = 20;
    public static int[][] drawCommands = new int[MainCanvas.maxDrawCommands][6];
    public static int drawCommandCount;
    public static int[] popupBox = new int[4];
    public static int weaponHint;
    public static int messageId;
    public static long elapsedTicks;
    public static int fadeStep;
    public static boolean blockAdvance = false;
    public static int starOffset;
    public static int listY;
    public static int[] pauseMenu = { 24, 25, 18, 20, 96, 21 };
    public static Image netImage;
    public static int menuSpeed = 1;
    public static boolean flashPending;
    public static boolean resumeMusic = false;
    public static int clearKeysCountdown;
    public static int savedSoundId = -1;
    private static boolean soundOn = true;
    private static Player[] players;
    private static Player currentPlayer;
    private static int currentSoundId = -1;
    public static Animation[] fonts;
    public static int letterSpacing = 1;
    public static String[] strings;
    public static String[] altStrings;
    public static int[] lineRanges = new int[250];
    public static int lineCount;
    public static final int[] lineHeights = { 13, 25, 9, 15 };
    public static int retriesUsed;
    public static byte[][] tileLayers;
    public static byte[] tileData;
    public static byte[] tileHalves;
    public static byte[] tileCols;
    public static Image[] tileImages;
    public static Animation[] animSets;
    public static byte[] tileSetLoaded;
    public static short[][][] scripts;
    public static byte[][] sceneData;
    public static int[][] tileSetIds;
    public static String[][] tileSetPaths;
    public static short[][] tileSetCoords;
    public static long mapKey;
    public static long animKey;
    public static int loadStep;
    public static InputStream loadStream;
    public static DataInputStream loadReader;
    public static int levelIndex;
    public static boolean specialLevel;
    public static boolean sceneReady;
    public static int sceneIndex;
    public static int activeScene;
    public static int sceneTicks;
    public static boolean sceneTriggered;
    public static boolean sceneWaiting;
    public static boolean skipScene;
    public static int mapWidth;
    public static int mapHeight;
    public static short[] undoCells;
    public static byte[] undoValues;
    public static int undoCount;
    public static Image scrollBuffer;
    public static Graphics scrollGfx;
    public static int bufferW;
    public static int bufferH;
    public static Image popupBuffer;
    public static Graphics popupGfx;
    private static Image hudBuffer;
    private static Graphics hudGfx;
    public static boolean needRefill;
    private static int viewX0;
    private static int viewY0;
    private static int viewX1;
    private static int viewY1;
    private static int viewBufX;
    private static int viewBufY;
    private static int viewW;
    private static int viewH;
    public static int camX;
    public static int camY;
    public static int camBump;
    public static int camVelX;
    public static int camVelY;
    public static int camMinX;
    public static int camMaxX;
    public static int camMinY;
    public static int camMaxY;
    public static int followMode;
    private static boolean cameraSnap;
    public static Sprite cameraTarget;
    public static Sprite focusSprite;
    public static int targetCamX;
    public static int targetCamY;
    private static Random rng;
    public static final int[] sinTable;
    public static final int[] tanTable;
    public static int difficulty;
    public static final int[] bossHealth;
    public static final int[] retryLimits;
    public static final int[] alarmLimits;
    public static final int[] scoreWeights;
    public static int[] stats;
    public static int[] scoreBreakdown;
    public static int[] savedStats;
    public static long stateStart;
    public static boolean hudInitialized;
    public static Sprite[] heldItems;
    public static boolean breathGaugeOn;
    public static int pauseTicks;
    public static int pendingPickup;
    public static byte[] decodeInput;
    public static int inputLength;
    public static long range;
    public static long code;
    public static byte[] outBuf;
    public static int inputPos;
    private static short[] probs;
    public static final String[] resourcePaths;
    public static int introTick;
    public static int[] bandColors;
    public static int[] bandPoints;
    public static byte[] saveBuffer;
    
    public MainCanvas() {
        loadSaveRecord();
        MainCanvas.difficulty = MainCanvas.saveBuffer[2];
        this.setFullScreenMode(true);
        Sprite.projectilePool[0] = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/tri.bin"));
            for (int i = 0; i < 91; ++i) {
                MainCanvas.sinTable[i] = dataInputStream.readInt();
            }
            for (int j = 0; j < 90; ++j) {
                MainCanvas.tanTable[j] = dataInputStream.readInt();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
        loadStrings(0);
        loadFonts();
        loadMenuAssets();
        loadStrings(1);
    }
    
    public final void run() {
        long nextFrame = System.currentTimeMillis() + 83L;
        while (MainCanvas.running) {
            if (MainCanvas.paused) {
                Thread.yield();
                System.gc();
            }
            else {
                try {
                    Thread.sleep(10L);
                }
                catch (Exception ex) {}
                this.repaint();
                this.serviceRepaints();
                ++MainCanvas.frameCounter;
                while (System.currentTimeMillis() < nextFrame && MainCanvas.loadStep == 0 && System.currentTimeMillis() >= nextFrame - 83L) {
                    Thread.yield();
                }
                nextFrame = System.currentTimeMillis() + 83L;
            }
        }
        GloftSCDA.midlet.destroyApp(true);
        GloftSCDA.midlet = null;
    }
    
    private static void stopGame() {
        writeSaveRecord();
        MainCanvas.running = false;
    }
    
    /**
     * Called once per painted frame. A release that arrived before its key was ever seen is
     * delayed two frames, so a quick tap still shows up as a tap.
     */
    private static void updateKeys() {
        MainCanvas.keyState &= ~MainCanvas.delayedReleases;
        MainCanvas.delayedReleases = MainCanvas.pendingReleases;
        MainCanvas.pendingReleases = 0;
        // Taps are keys down now but not last frame; releases are the reverse.
        MainCanvas.tappedKeys = ((~MainCanvas.prevKeyState) & MainCanvas.keyState);
        MainCanvas.releasedKeys = (MainCanvas.prevKeyState & ~MainCanvas.keyState);
        MainCanvas.prevKeyState = MainCanvas.keyState;
    }
    
    /**
     * Also fires on key repeat; hold time is measured in frames between successive presses of the
     * same key.
     */
    public final void keyPressed(final int keyCode) {
        final int key = keyCodeToMask(keyCode);
        MainCanvas.keyState |= key;
        // Pressing again cancels a pending delayed release of the same key.
        MainCanvas.delayedReleases &= ~key;
        final int bit = highestBitIndex(key);
        // pressIntervals stores the frames since the previous press of that key, which
        // isKeyShortTap compares with 5.
        MainCanvas.pressIntervals[bit] = MainCanvas.frameCounter - MainCanvas.keyPressTimes[bit];
        MainCanvas.keyPressTimes[bit] = MainCanvas.frameCounter;
    }
    
    public final void keyRepeated(final int keyCode) {
        this.keyPressed(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
        final int key;
        // If the press has not been seen by updateKeys yet, clearing now would lose the tap, so
        // the release is queued.
        if (((key = keyCodeToMask(keyCode)) & MainCanvas.prevKeyState) == 0x0) {
            MainCanvas.pendingReleases |= key;
        }
        else {
            MainCanvas.keyState &= ~key;
        }
    }
    
    public static boolean isKeyDown(final int keyMask) {
        if ((MainCanvas.keyState & keyMask) != 0x0) {
            return true;
        }
        return false;
    }
    
    public static boolean isKeyTapped(final int keyMask) {
        if ((MainCanvas.tappedKeys & keyMask) != 0x0) {
            return true;
        }
        return false;
    }
    
    public static boolean isKeyPressed(final int keyMask) {
        if (((MainCanvas.keyState | MainCanvas.tappedKeys) & keyMask) != 0x0) {
            return true;
        }
        return false;
    }
    
    public static boolean isKeyReleased(final int keyMask) {
        if ((MainCanvas.releasedKeys & keyMask) != 0x0) {
            return true;
        }
        return false;
    }
    
    /**
     * Only the lowest set key in the mask that was tapped decides the result.
     */
    public static boolean isKeyShortTap(final int keyMask) {
        for (int i = 0; i < 19; ++i) {
            final int bit;
            if (((bit = 1 << i) & keyMask) != 0x0 && isKeyTapped(bit)) {
                if (MainCanvas.pressIntervals[i] < 5L) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    private static boolean hasAnyKeyTapped() {
        if (MainCanvas.tappedKeys != 0) {
            return true;
        }
        return false;
    }
    
    public static void clearKeys() {
        MainCanvas.keyState = 0;
        MainCanvas.prevKeyState = 0;
        MainCanvas.tappedKeys = 0;
        MainCanvas.releasedKeys = 0;
        MainCanvas.delayedReleases = 0;
        MainCanvas.pendingReleases = 0;
    }
    
    public static void clearKeyBits(final int keyMask) {
        final int inverse = ~keyMask;
        MainCanvas.keyState &= inverse;
        MainCanvas.prevKeyState &= inverse;
        MainCanvas.tappedKeys &= inverse;
        MainCanvas.releasedKeys &= inverse;
        MainCanvas.delayedReleases &= inverse;
        MainCanvas.pendingReleases &= inverse;
    }
    
    /**
     * Maps device key codes to bit masks: digits 1 to 9 take bits 0 to 8, 0 is bit 9, # bit 10, *
     * bit 11, the directions bits 12 to 15, fire bit 16, softkeys bits 17 and 18; unknown codes
     * give 0.
     */
    private static int keyCodeToMask(final int keyCode) {
        switch (keyCode) {
            case -8: {
                return 131072;
            }
            case -7: {
                return 262144;
            }
            case -5: {
                return 65536;
            }
            case -4: {
                return 8192;
            }
            case -3: {
                return 4096;
            }
            case -2: {
                return 32768;
            }
            case -1: {
                return 16384;
            }
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            case 48: {
                return 512;
            }
            case 49: {
                return 1;
            }
            case 50: {
                return 2;
            }
            case 51: {
                return 4;
            }
            case 52: {
                return 8;
            }
            case 53: {
                return 16;
            }
            case 54: {
                return 32;
            }
            case 55: {
                return 64;
            }
            case 56: {
                return 128;
            }
            case 57: {
                return 256;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Bit 0x80 of cheatFlags marks a run that used a scoring cheat; addStat(6) zeroes the score
     * multiplier when it is set.
     */
    private static void initLevel() {
        MainCanvas.cheatFlags &= 0xFFFFFF7F;
        for (int i = 0; i < 4; ++i) {
            if (i != 0 && (MainCanvas.cheatFlags & 1 << i) != 0x0) {
                MainCanvas.cheatFlags |= 0x80;
                break;
            }
        }
        MainCanvas.pendingPickup = 0;
        // difficulty, 0 to 3, indexes every per-difficulty table.
        MainCanvas.progressStep = MainCanvas.progressRates[MainCanvas.difficulty];
        playSound(30 + MainCanvas.levelIndex);
        Sprite.activeList = new Vector<Sprite>(30);
        Sprite.trackedSprites = new Vector<Sprite>(4);
        // Map size is in 20-pixel tiles.
        setCameraBounds(0, 0, MainCanvas.mapWidth * 20, MainCanvas.mapHeight * 20);
        setGameState((byte)0, 0);
        for (int i = 0; i < Sprite.spriteCount; ++i) {
            Sprite.sprites[i].saveState();
        }
        Hero.refreshHud();
        resetActors();
        Sprite.sortVisible(MainCanvas.camX, MainCanvas.camY);
        // Two updates before the first paint let sprites and camera settle.
        updateGame();
        updateGame();
    }
    
    /**
     * Each call raises progress by progressStep, capped at 100; reaching 100 the first time counts
     * as a hit and may end the level.
     */
    public static void updateProgress() {
        MainCanvas.progressHeld = true;
        if (MainCanvas.progress < 100) {
            // Example: at difficulty 1 progress rises 14 per call, so 100 is reached on the eighth
            // call.
            MainCanvas.progress += MainCanvas.progressStep;
            if (MainCanvas.progress > 100) {
                MainCanvas.progress = 100;
            }
        }
        if (!MainCanvas.alarmOn && MainCanvas.progress >= 100) {
            MainCanvas.alarmOn = true;
            addStat(3);
            if (MainCanvas.fanfareReady) {
                playSound(12);
                MainCanvas.fanfareReady = false;
            }
        }
    }
    
    public static void finishProgress() {
        if (!MainCanvas.alarmOn) {
            MainCanvas.alarmOn = true;
            addStat(3);
        }
        if (MainCanvas.fanfareReady) {
            playSound(12);
            MainCanvas.fanfareReady = false;
        }
        MainCanvas.progress = 100;
    }
    
    /**
     * States 10, 11, 12, 14 and 15 show a scrolling message; arg is the string id and the text
     * restarts at line 1.
     */
    public static void setGameState(final byte newState, final int arg) {
        if (newState == 0) {
            MainCanvas.counters[4] = 0;
        }
        if (newState == 12 || newState == 10 || newState == 11 || newState == 14 || newState == 15) {
            MainCanvas.messageId = arg;
            MainCanvas.scrollPos = 1;
            MainCanvas.scrollStep = 2;
            MainCanvas.scrollDelay = 1000;
            setCounter(9, newState);
            setCounter(5, 0);
            if (newState == 15) {
                MainCanvas.stateStart = System.currentTimeMillis();
            }
        }
        else if (newState == 3) {
            MainCanvas.scrollDelay = 0;
            setCounter(5, 0);
        }
        else if (newState == 9) {
            MainCanvas.activeScene = -1;
            playSound(28);
        }
        MainCanvas.gameState = newState;
        MainCanvas.stateArg = arg;
        MainCanvas.stateTicks = 0;
    }
    
    /**
     * A right-softkey tap opens the pause screen unless a scene is being skipped or waits, or a
     * message state is up.
     */
    private static void updateGame() {
        if (isKeyTapped(131072) && !MainCanvas.skipScene && !MainCanvas.sceneWaiting && MainCanvas.gameState != 15 && MainCanvas.gameState != 3) {
            MainCanvas.selected = 0;
            setScreen(7);
            System.gc();
            return;
        }
        MainCanvas.progressHeld = false;
        ++MainCanvas.stateTicks;
        switch (MainCanvas.gameState) {
            default: {
                ++MainCanvas.elapsedTicks;
                // All animation frames advance before any sprite moves, so updates see the same
                // frame step.
                for (int i = 0; i < Sprite.activeList.size(); ++i) {
                    final Sprite sprite = (Sprite)Sprite.activeList.elementAt(i);
                    sprite.stepAnimFrame();
                }
                for (int i = 0; i < Sprite.activeList.size(); ++i) {
                    final Sprite sprite;
                    if ((sprite = (Sprite)Sprite.activeList.elementAt(i)).type != 1) {
                        sprite.update();
                    }
                }
                Sprite.player.update();
                MainCanvas.guardsOnScreen = 0;
                if (MainCanvas.activeScene >= 0) {
                    if (MainCanvas.gameState == 17) {
                        if (isKeyTapped(MainCanvas.stateArg)) {
                            setGameState((byte)0, 0);
                            ++MainCanvas.sceneTicks;
                        }
                    }
                    else {
                        MainCanvas.cameraMoved = true;
                        ++MainCanvas.sceneTicks;
                        final short[][] script = MainCanvas.scripts[MainCanvas.activeScene];
                        final Sprite sprite = Sprite.sprites[script[0][0]];
                        // Scene end: every scripted sprite is released and the camera goes back to
                        // the player.
                        if (MainCanvas.sceneTriggered) {
                            MainCanvas.sceneWaiting = false;
                            MainCanvas.needRefill = true;
                            setCameraFocus(Sprite.player, 0, false);
                            MainCanvas.activeScene = -1;
                            for (int i = 0; i < script.length; ++i) {
                                final Sprite scripted = Sprite.sprites[script[i][0]];
                                scripted.scriptIndex = -1;
                                scripted.flags &= 0xBFFFFFFF;
                                scripted.onEvent(33, 0, 0, 0);
                            }
                            // deactivate may clear skipScene, so the flag is kept across the call.
                            final boolean wasSkipping = MainCanvas.skipScene;
                            sprite.deactivate(true);
                            MainCanvas.skipScene = wasSkipping;
                            Sprite.sortVisible(MainCanvas.camX, MainCanvas.camY);
                            if ((sprite.flags & 0x20) != 0x0) {
                                MainCanvas.clearKeysCountdown = 2;
                                clearKeys();
                            }
                            // Runs one more step at once so the frame after a scene is not empty.
                            updateGame();
                        }
                        else if ((sprite.flags & 0x20) != 0x0) {
                            setCounter(1, 50);
                        }
                    }
                    if (MainCanvas.cameraTarget == Sprite.player) {
                        updateCamera();
                    }
                }
                else {
                    MainCanvas.weaponHint = 0;
                    updateCamera();
                }
                if ((MainCanvas.cameraDirty || MainCanvas.cameraMoved) && !MainCanvas.skipScene) {
                    MainCanvas.cameraDirty = false;
                    MainCanvas.cameraMoved = false;
                    Sprite.sortVisible(MainCanvas.camX, MainCanvas.camY);
                }
                // While the level is complete, progress drains by one per frame; at 0 it restarts
                // at 1 and the next hit can be counted.
                if (MainCanvas.alarmOn) {
                    drawHudAnim(9, (int)MainCanvas.frameCounter % 2, 0);
                    if (MainCanvas.progress > 0) {
                        --MainCanvas.progress;
                        if (MainCanvas.progress == 1) {
                            playSound(18);
                        }
                    }
                    else {
                        MainCanvas.alarmOn = false;
                        MainCanvas.fanfareReady = true;
                        ++MainCanvas.progress;
                        drawHudAnim(100, 8, 0);
                    }
                }
                else if (!MainCanvas.progressHeld && MainCanvas.progress > 0) {
                    // Without a hit this frame progress falls by 10.
                    MainCanvas.progress -= 10;
                    if (MainCanvas.progress <= 0) {
                        MainCanvas.progress = 0;
                        drawHudAnim(8, 0, 0);
                        drawHudAnim(100, MainCanvas.progress, 0);
                    }
                }
                if (MainCanvas.progress > 0) {
                    drawHudAnim(100, MainCanvas.progress, 0);
                    break;
                }
                break;
            }
            // State 3 shows a pickup message; counters 12 and 13 hold the text ids of two kinds of
            // notices.
            case 3: {
                setCounter(1, 50);
                MainCanvas.scrollDelay += 3;
                if (MainCanvas.counters[12] > 0) {
                    // 327696 is fire plus the left softkey plus key 5.
                    if (isKeyTapped(327696) && !MainCanvas.blockAdvance) {
                        MainCanvas.scrollDelay = 0;
                        MainCanvas.counters[12] = 0;
                        MainCanvas.counters[16] = 0;
                        MainCanvas.counters[14] = 0;
                        MainCanvas.counters[21] = 0;
                        updatePickup();
                        clearKeys();
                        break;
                    }
                    break;
                }
                else if (MainCanvas.counters[13] > 0) {
                    if (isKeyTapped(327696) && !MainCanvas.blockAdvance) {
                        MainCanvas.counters[13] = 0;
                        MainCanvas.counters[1] = 0;
                        setGameState((byte)0, 0);
                        clearKeys();
                        break;
                    }
                    break;
                }
                else {
                    setGameState((byte)0, 0);
                    break;
                }
            }
            case 13: {
                ++MainCanvas.pauseTicks;
                setCounter(17, MainCanvas.stateArg);
                if (isKeyTapped(327696) || MainCanvas.pauseTicks >= 40) {
                    // On difficulty 2 and up the follow-up notice of state 18 is skipped.
                    if (MainCanvas.difficulty >= 2) {
                        setGameState((byte)0, 0);
                    }
                    else {
                        setGameState((byte)18, MainCanvas.stateArg);
                    }
                    setCounter(17, 0);
                    MainCanvas.pauseTicks = 0;
                    clearKeys();
                    break;
                }
                break;
            }
            case 18: {
                ++MainCanvas.pauseTicks;
                setCounter(23, MainCanvas.stateArg);
                if (isKeyTapped(327696) || MainCanvas.pauseTicks >= 40) {
                    setGameState((byte)0, 0);
                    setCounter(23, 0);
                    MainCanvas.pauseTicks = 0;
                    clearKeys();
                    break;
                }
                break;
            }
            // Level end: waits for the closing curtain (counter 25 turns negative), then scores
            // and saves.
            case 9: {
                if (MainCanvas.stateTicks == 1) {
                    setCounter(25, 1);
                    break;
                }
                if (MainCanvas.counters[25] >= 0) {
                    break;
                }
                clearArea(0, false);
                drawSoftkeys(34, 34);
                unloadLevelData();
                addStat(6);
                setScreen(8);
                int totalScore = 0;
                for (int i = 0; i < 6; ++i) {
                    totalScore += MainCanvas.scoreBreakdown[i];
                }
                loadSaveRecord();
                int bestScore = readSaveScore(MainCanvas.levelIndex, MainCanvas.difficulty);
                if (totalScore > bestScore) {
                    bestScore = totalScore;
                }
                // best score per level and difficulty, three bytes each from offset 5
                final int saveOffset = (MainCanvas.levelIndex + 7 * MainCanvas.difficulty) * 3 + 5;
                MainCanvas.saveBuffer[saveOffset] = (byte)((bestScore & 0xFF0000) >> 16);
                MainCanvas.saveBuffer[saveOffset + 1] = (byte)((bestScore & 0xFF00) >> 8);
                MainCanvas.saveBuffer[saveOffset + 2] = (byte)(bestScore & 0xFF);
                // Save byte 1 is the count of unlocked levels, at most 7.
                if (MainCanvas.levelIndex + 2 > MainCanvas.saveBuffer[1]) {
                    MainCanvas.saveBuffer[1] = (byte)(MainCanvas.levelIndex + 2);
                }
                if (MainCanvas.saveBuffer[1] > 7) {
                    MainCanvas.saveBuffer[1] = 7;
                }
                // Beating the last level unlocks the next difficulty (save byte 3, at most 4) and
                // sets that difficulty's bit in byte 4.
                if (MainCanvas.levelIndex == MainCanvas.levelMenu.length - 1) {
                    if (MainCanvas.difficulty + 2 > MainCanvas.saveBuffer[3]) {
                        MainCanvas.saveBuffer[3] = (byte)(MainCanvas.difficulty + 2);
                        if (MainCanvas.saveBuffer[3] > 4) {
                            MainCanvas.saveBuffer[3] = 4;
                        }
                    }
                    MainCanvas.saveBuffer[4] |= (byte)(1 << MainCanvas.difficulty);
                }
                writeSaveRecord();
                break;
            }
            case 10:
            case 11:
            case 12:
            case 14:
            case 15: {
                setCounter(9, MainCanvas.gameState);
                MainCanvas.scrollDelay = 1000;
                if (MainCanvas.gameState == 15) {
                    if (MainCanvas.retryLimits[MainCanvas.difficulty] - MainCanvas.retriesUsed > 0 && isKeyTapped(262144)) {
                        setScreen(9);
                    }
                    if (isKeyTapped(131072)) {
                        setScreen(3);
                        findIndex(MainCanvas.mainMenu, 1025);
                        break;
                    }
                    break;
                }
                else if (MainCanvas.skipScene || isKeyTapped(327696)) {
                    // lineCount counts start and end entries plus one, so (lineCount - 1) >> 1 is
                    // the number of lines.
                    if (MainCanvas.scrollPos + MainCanvas.scrollStep > MainCanvas.lineCount - 1 >> 1) {
                        setGameState((byte)0, 0);
                        clearKeys();
                        break;
                    }
                    MainCanvas.scrollPos += MainCanvas.scrollStep;
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                break;
            }
            case 7: {
                if (isKeyTapped(65552) || MainCanvas.stateTicks > 85) {
                    setGameState((byte)0, 0);
                    break;
                }
                break;
            }
        }
    }
    
    private static void openSubMenu(final int id) {
        MainCanvas.currentMenu = MainCanvas.confirmMenu;
        MainCanvas.subMenuId = id;
        // The main menu shows only the question, so its OK answers yes; the pause list starts on no.
        MainCanvas.selected = (MainCanvas.screen == 3) ? 0 : 1;
        MainCanvas.redrawMenu = true;
    }
    
    /**
     * Compares only a.length items; b must be at least as long.
     */
    private static boolean arraysEqual(final int[] a, final int[] b) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
    
    private static void drawCheatLabels(final int x, final int y) {
        int rowY = y;
        for (int i = 0; i < 4; ++i) {
            if ((MainCanvas.cheatFlags & 1 << i) != 0x0) {
                drawString(MainCanvas.gfx, MainCanvas.cheatLabels[i], x, rowY, 20, 0, 0);
                rowY += 8;
            }
        }
    }
    
    /**
     * The level list shows save byte 1 entries and the difficulty list at least 2; cheat bit 0
     * shows all.
     */
    private static int getMenuItemCount() {
        if (MainCanvas.currentMenu == MainCanvas.mainMenu && MainCanvas.menuMode == 1028) {
            return 4;
        }
        int count = MainCanvas.currentMenu.length;
        if (MainCanvas.currentMenu == MainCanvas.levelMenu) {
            count = MainCanvas.saveBuffer[1];
        }
        else if (MainCanvas.currentMenu == MainCanvas.difficultyMenu && (count = MainCanvas.saveBuffer[3]) < 2) {
            count = 2;
        }
        if ((MainCanvas.cheatFlags & 0x1) != 0x0) {
            count = MainCanvas.currentMenu.length;
        }
        if (count > MainCanvas.currentMenu.length) {
            count = MainCanvas.currentMenu.length;
        }
        return count;
    }
    
    private static void restoreMenuSelection() {
        if (MainCanvas.currentMenu == MainCanvas.difficultyMenu) {
            findIndex(MainCanvas.mainMenu, 1024);
        }
        else if (MainCanvas.currentMenu == MainCanvas.levelMenu) {
            findIndex(MainCanvas.mainMenu, 1025);
        }
        else if (MainCanvas.currentMenu == MainCanvas.confirmMenu) {
            findIndex(MainCanvas.mainMenu, MainCanvas.subMenuId);
        }
        else if (MainCanvas.currentMenu == MainCanvas.mainMenu && MainCanvas.menuMode == 1028) {
            findIndex(MainCanvas.mainMenu, 1028);
        }
    }
    
    private static void findIndex(final int[] menu, final int target) {
        for (int i = 0; i < menu.length; ++i) {
            if (target == menu[i]) {
                MainCanvas.selected = i;
                return;
            }
        }
    }
    
    private static void handleMenuInput() {
        if (hasAnyKeyTapped()) {
            // recent key taps are matched against the cheat sequences
            for (int i = MainCanvas.inputHistory.length - 1; i > 0; --i) {
                MainCanvas.inputHistory[i] = MainCanvas.inputHistory[i - 1];
            }
            MainCanvas.inputHistory[0] = MainCanvas.tappedKeys;
            for (int j = 0; j < 4; ++j) {
                if (arraysEqual(MainCanvas.inputHistory, MainCanvas.cheatPatterns[j])) {
                    // Matching a sequence toggles the cheat; any but the first also marks the run
                    // as cheated.
                    MainCanvas.cheatFlags ^= 1 << j;
                    if (j != 0) {
                        MainCanvas.cheatFlags |= 0x80;
                    }
                    break;
                }
            }
        }
        // 20490 is keys 2, 4 and up.
        if (isKeyTapped(20490)) {
            if ((MainCanvas.menuMode == 0 || MainCanvas.menuMode == 1028) && (MainCanvas.currentMenu != MainCanvas.confirmMenu || MainCanvas.screen != 3)) {
                final int menuItemCount = getMenuItemCount();
                // With no progress the second entry is hidden, so moving past it skips two.
                if (MainCanvas.menuMode == 0 && (MainCanvas.currentMenu[MainCanvas.selected] == 19 || MainCanvas.currentMenu[MainCanvas.selected] == 20) && MainCanvas.saveBuffer[1] == 0 && (MainCanvas.cheatFlags & 0x1) == 0x0) {
                    MainCanvas.selected -= 2;
                }
                else {
                    --MainCanvas.selected;
                }
                if (MainCanvas.selected < 0) {
                    MainCanvas.selected = menuItemCount - 1;
                }
                playSound(16);
            }
            else if (MainCanvas.menuMode == 96) {
                MainCanvas.listY = 0;
            }
        }
        else if (isKeyTapped(41120)) {
            if ((MainCanvas.menuMode == 0 || MainCanvas.menuMode == 1028) && (MainCanvas.currentMenu != MainCanvas.confirmMenu || MainCanvas.screen != 3)) {
                final int menuItemCount = getMenuItemCount();
                if (MainCanvas.menuMode == 0 && MainCanvas.currentMenu[MainCanvas.selected] == 1024 && MainCanvas.saveBuffer[1] == 0 && (MainCanvas.cheatFlags & 0x1) == 0x0) {
                    MainCanvas.selected += 2;
                }
                else {
                    ++MainCanvas.selected;
                }
                MainCanvas.selected %= menuItemCount;
                playSound(16);
            }
            else if (MainCanvas.menuMode == 96) {
                MainCanvas.listY = 1;
            }
        }
        else if (MainCanvas.menuMode == 0 && isKeyTapped(327696)) {
            stopCurrentSound();
            // This test and the next are never true after the tapped check above.
            if ((MainCanvas.currentMenu[MainCanvas.selected] == 91 || MainCanvas.currentMenu[MainCanvas.selected] == 92) && !isKeyTapped(327696)) {
                return;
            }
            if ((MainCanvas.currentMenu[MainCanvas.selected] == 91 || MainCanvas.currentMenu[MainCanvas.selected] == 92) && (MainCanvas.subMenuId == 21 || MainCanvas.subMenuId == 1024) && !isKeyTapped(327696) && MainCanvas.screen == 3) {
                return;
            }
            if (MainCanvas.currentMenu[MainCanvas.selected] != 19) {
                playSound(17);
            }
            switch (MainCanvas.currentMenu[MainCanvas.selected]) {
                case 18: {
                    openSubMenu(18);
                    break;
                }
                case 19: {
                    // Toggles the sound item's label in place in the shared menu array.
                    MainCanvas.currentMenu[MainCanvas.selected] = 20;
                    MainCanvas.redrawMenu = true;
                    MainCanvas.soundOn = false;
                    break;
                }
                case 20: {
                    MainCanvas.currentMenu[MainCanvas.selected] = 19;
                    MainCanvas.redrawMenu = true;
                    MainCanvas.soundOn = true;
                    playSound(17);
                    break;
                }
                case 21: {
                    openSubMenu(21);
                    break;
                }
                case 24: {
                    setScreen(4);
                    if (MainCanvas.screen == 4) {
                        clearKeys();
                        updateGame();
                    }
                    if ((MainCanvas.cheatFlags & 0x4) != 0x0) {
                        setGameState((byte)9, 0);
                        MainCanvas.cheatFlags &= 0xFFFFFFFB;
                    }
                    break;
                }
                case 25: {
                    openSubMenu(25);
                    break;
                }
                case 91: {
                    if (MainCanvas.subMenuId == 21) {
                        stopGame();
                        break;
                    }
                    if (MainCanvas.subMenuId == 18) {
                        setScreen(3);
                        findIndex(MainCanvas.mainMenu, 1025);
                        break;
                    }
                    if (MainCanvas.subMenuId == 1024) {
                        MainCanvas.currentMenu = MainCanvas.difficultyMenu;
                        MainCanvas.selected = 0;
                        MainCanvas.saveBuffer[1] = 0;
                        writeSaveRecord();
                        break;
                    }
                    if (MainCanvas.subMenuId == 25) {
                        if (MainCanvas.retryLimits[MainCanvas.difficulty] - MainCanvas.retriesUsed <= 0) {
                            MainCanvas.selected = MainCanvas.levelIndex;
                            setScreen(5);
                            break;
                        }
                        setScreen(9);
                        break;
                    }
                    break;
                }
                case 92: {
                    if (MainCanvas.screen == 3) {
                        if (MainCanvas.subMenuId == 21) {
                            setScreen(3);
                            findIndex(MainCanvas.mainMenu, 21);
                            break;
                        }
                        setScreen(3);
                        findIndex(MainCanvas.mainMenu, 1024);
                        break;
                    }
                    else {
                        MainCanvas.currentMenu = MainCanvas.pauseMenu;
                        findIndex(MainCanvas.pauseMenu, MainCanvas.subMenuId);
                        MainCanvas.redrawMenu = true;
                        break;
                    }
                }
                case 96: {
                    MainCanvas.listY = 0;
                    MainCanvas.menuMode = 96;
                    break;
                }
                // A new game with saved progress first asks for confirmation because it wipes the
                // unlocked levels.
                case 1024: {
                    if (MainCanvas.saveBuffer[1] == 0 && MainCanvas.saveBuffer[3] == 0) {
                        MainCanvas.currentMenu = MainCanvas.difficultyMenu;
                    }
                    else {
                        openSubMenu(1024);
                    }
                    MainCanvas.selected = 0;
                    break;
                }
                case 1025: {
                    MainCanvas.difficulty = MainCanvas.saveBuffer[2];
                    MainCanvas.currentMenu = MainCanvas.levelMenu;
                    MainCanvas.selected = 0;
                    break;
                }
                case 1026: {
                    MainCanvas.listY = 260;
                    MainCanvas.menuMode = 1026;
                    break;
                }
                case 1028: {
                    MainCanvas.menuMode = 1028;
                    MainCanvas.selected = MainCanvas.difficulty;
                    loadSaveRecord();
                    break;
                }
                case 1031:
                case 1032:
                case 1033:
                case 1034: {
                    MainCanvas.difficulty = MainCanvas.selected;
                    MainCanvas.saveBuffer[2] = (byte)MainCanvas.selected;
                    MainCanvas.saveBuffer[1] = 1;
                    writeSaveRecord();
                    MainCanvas.selected = 0;
                    setScreen(5);
                    break;
                }
                case 1040:
                case 1041:
                case 1042:
                case 1043:
                case 1044:
                case 1045:
                case 1046: {
                    setScreen(5);
                    break;
                }
                case 1059: {
                    if (Language.langPath.equals("/string_en")) {
                        Language.langPath = "/string_fr";
                        // The last save byte holds the language: 1 for English, 0 for French.
                        MainCanvas.saveBuffer[MainCanvas.saveBuffer.length - 1] = 0;
                    }
                    else {
                        Language.langPath = "/string_en";
                        MainCanvas.saveBuffer[MainCanvas.saveBuffer.length - 1] = 1;
                    }
                    loadStrings(0);
                    loadStrings(1);
                    MainCanvas.textCacheValid = false;
                    writeSaveRecord();
                    break;
                }
            }
        }
        else if (isKeyTapped(131072)) {
            if (MainCanvas.screen != 3) {
                if (MainCanvas.menuMode == 96) {
                    MainCanvas.menuMode = 0;
                    MainCanvas.redrawMenu = true;
                }
                else if (MainCanvas.currentMenu == MainCanvas.confirmMenu) {
                    MainCanvas.currentMenu = MainCanvas.pauseMenu;
                    findIndex(MainCanvas.pauseMenu, MainCanvas.subMenuId);
                    MainCanvas.redrawMenu = true;
                }
                else {
                    setScreen(4);
                }
            }
            else {
                playSound(15);
                if (MainCanvas.menuMode == 89) {
                    MainCanvas.endImage = null;
                    MainCanvas.selected = 0;
                    stopCurrentSound();
                    playSound(29);
                }
                if (MainCanvas.currentMenu != MainCanvas.mainMenu || MainCanvas.menuMode != 0) {
                    restoreMenuSelection();
                    setScreen(3);
                }
            }
        }
        System.gc();
    }
    
    /**
     * Entering the menu from another screen drops level data and reloads menu assets.
     */
    public static void setScreen(final int newScreen) {
        if (MainCanvas.screen != newScreen && newScreen == 3) {
            unloadLevelData();
            loadStrings(1);
            loadMenuAssets();
            if (MainCanvas.soundOn) {
                playSound(29);
            }
        }
        if (newScreen == 7) {
            stopCurrentSound();
            if (MainCanvas.soundOn) {
                MainCanvas.pauseMenu[3] = 19;
            }
            else {
                MainCanvas.pauseMenu[3] = 20;
            }
            MainCanvas.currentMenu = MainCanvas.pauseMenu;
            MainCanvas.selected = 0;
            MainCanvas.redrawMenu = true;
            MainCanvas.stateStart = System.currentTimeMillis();
        }
        else if (newScreen == 4) {
            if (MainCanvas.screen == 7) {
                // Time spent paused is added to the level timer stat in seconds.
                MainCanvas.stateStart = System.currentTimeMillis() - MainCanvas.stateStart;
                MainCanvas.stats[5] += (int)(MainCanvas.stateStart / 1000L);
            }
        }
        else if (newScreen == 3) {
            if (MainCanvas.screen == 8 && MainCanvas.levelIndex + 1 < MainCanvas.levelMenu.length) {
                MainCanvas.currentMenu = MainCanvas.levelMenu;
                MainCanvas.selected = MainCanvas.levelIndex + 1;
            }
            else {
                if (MainCanvas.soundOn) {
                    MainCanvas.mainMenu[2] = 19;
                }
                else {
                    MainCanvas.mainMenu[2] = 20;
                }
                MainCanvas.currentMenu = MainCanvas.mainMenu;
                if (!MainCanvas.introPlayed && MainCanvas.soundOn) {
                    playSound(29);
                    MainCanvas.introPlayed = true;
                }
            }
            loadSaveRecord();
        }
        else if (newScreen == 6) {
            playSound(27);
            MainCanvas.stateStart = System.currentTimeMillis();
        }
        else if (newScreen == 5) {
            wrapText(58 + MainCanvas.selected, 212, 0);
            // Centers the briefing text vertically around y 150.
            MainCanvas.listY = 150 - MainCanvas.lineHeights[0] * (MainCanvas.lineCount / 2) / 2;
        }
        else if (newScreen == 1) {
            Animation.anims[33] = null;
            Animation.images[33] = null;
        }
        MainCanvas.screen = newScreen;
        MainCanvas.screenTicks = 0;
        MainCanvas.menuMode = 0;
    }
    
    /**
     * One frame: keys are sampled first, then the current screen is drawn and updated. Any
     * exception ends the frame silently.
     */
    public final void paint(final Graphics graphics) {
        MainCanvas.gfx = graphics;
        try {
            if (MainCanvas.clearKeysCountdown > 0) {
                clearKeys();
                --MainCanvas.clearKeysCountdown;
            }
            updateKeys();
            switch (MainCanvas.screen) {
                case 0: {
                    ++MainCanvas.introTick;
                    if (!drawIntro(MainCanvas.gfx)) {
                        final int introFrame;
                        if ((introFrame = MainCanvas.introTick - 10) < 15) {
                            Animation.anims[32].draw(MainCanvas.gfx, 120, 150, 2, 0, false);
                        }
                        else if (introFrame < 54) {
                            Animation.anims[32].draw(MainCanvas.gfx, 120, 150, 1, introFrame - 15, false);
                        }
                        else {
                            Animation.anims[32].draw(MainCanvas.gfx, 120, 150, 0, 0, false);
                        }
                    }
                    // After about 85 frames the intro ends; a missing save leads to the language
                    // choice.
                    if (MainCanvas.screenTicks > 84) {
                        if (!loadSaveRecord()) {
                            setScreen(18);
                            break;
                        }
                        if (MainCanvas.saveBuffer[MainCanvas.saveBuffer.length - 1] == 1) {
                            Language.langPath = "/string_en";
                            loadStrings(0);
                            loadStrings(1);
                        }
                        setScreen(10);
                        break;
                    }
                    break;
                }
                case 1: {
                    clearArea(-16777216, false);
                    drawWrappedText(MainCanvas.gfx, 1049, 120, 150, 240, 1, 1000, 1000, 0, 0, 17, 2);
                    drawSoftkeys(92, 91);
                    if (isKeyTapped(393216)) {
                        if (isKeyTapped(262144)) {
                            MainCanvas.soundOn = true;
                            playSound(29);
                        }
                        else {
                            MainCanvas.soundOn = false;
                        }
                        setScreen(2);
                        clearKeys();
                        break;
                    }
                    break;
                }
                case 2: {
                    clearArea(-16777216, false);
                    Animation.anims[31].draw(MainCanvas.gfx, 120, 128, 0, 0, false);
                    if (MainCanvas.frameCounter % 10L < 5L) {
                        drawTextId(MainCanvas.gfx, 1048, 120, 275, 17, 0, 0);
                    }
                    if (hasAnyKeyTapped()) {
                        // screen is set first so setScreen does not unload and reload menu data.
                        MainCanvas.screen = 3;
                        setScreen(3);
                        if (MainCanvas.saveBuffer[1] == 0 && (MainCanvas.cheatFlags & 0x1) == 0x0) {
                            MainCanvas.selected = 0;
                            break;
                        }
                        MainCanvas.selected = 1;
                    }
                    break;
                }
                case 3: {
                    drawMainMenu();
                    handleMenuInput();
                    break;
                }
                case 4: {
                    renderWorld();
                    updateGame();
                    if (MainCanvas.activeScene >= 0 && MainCanvas.sceneWaiting && isKeyTapped(131072)) {
                        MainCanvas.skipScene = true;
                        // Skipping runs game steps until the scene ends, reaches an end state, or
                        // waits for a key.
                        while (MainCanvas.activeScene >= 0 && MainCanvas.gameState != 15) {
                            updateGame();
                            if (MainCanvas.gameState == 17) {
                                break;
                            }
                        }
                        Sprite.sortVisible(MainCanvas.camX, MainCanvas.camY);
                        MainCanvas.skipScene = false;
                        MainCanvas.sceneWaiting = false;
                        break;
                    }
                    break;
                }
                case 5: {
                    clearArea(-16777216, false);
                    MainCanvas.gfx.setColor(64, 64, 64);
                    MainCanvas.gfx.drawLine(0, 22, 240, 22);
                    MainCanvas.gfx.drawLine(0, 40, 240, 40);
                    MainCanvas.gfx.drawLine(0, 280, 240, 280);
                    MainCanvas.gfx.drawLine(0, 286, 240, 286);
                    MainCanvas.gfx.fillRect(0, 24, 240, 15);
                    drawFadedLine(24, 120, true);
                    drawFadedLine(39, 120, true);
                    drawFadedLine(283, MainCanvas.loadStep * 240 / 100, true);
                    MainCanvas.gfx.drawRoundRect(8, 44, 224, 211, 6, 6);
                    drawTextId(MainCanvas.gfx, 53, 120, 27, 1, 0, 0);
                    drawString(MainCanvas.gfx, new StringBuffer().append("").append(Math.min(MainCanvas.loadStep, 100)).append("%").toString(), 120, 270, 1, 0, 0);
                    Animation.setClip(MainCanvas.gfx, 0, 0, 240, 300);
                    drawWrappedText(MainCanvas.gfx, 58 + MainCanvas.selected, 120, MainCanvas.listY, 212, 1, 1000, 1000, 0, 0, 1, 2);
                    // loadLevel runs one step per frame so the loading bar can advance.
                    if (MainCanvas.loadStep > 100) {
                        MainCanvas.loadStep = 0;
                        initLevel();
                        setScreen(4);
                        clearArea(-16777216, false);
                        addStat(5);
                        setCounter(25, 2);
                        break;
                    }
                    loadLevel(MainCanvas.selected);
                    break;
                }
                case 6: {
                    clearArea(0, false);
                    if (MainCanvas.screenTicks == 1) {
                        setCounter(25, 1);
                        renderWorld();
                        break;
                    }
                    if (MainCanvas.counters[25] > 0) {
                        renderWorld();
                        break;
                    }
                    final Animation hudAnim = Animation.anims[18];
                    final int lastFrame = hudAnim.frameCount(26) - 1;
                    final int gameOverFrame = Math.min(MainCanvas.screenTicks - 12, lastFrame);
                    hudAnim.draw(MainCanvas.gfx, 120, 150, 26, gameOverFrame, false);
                    if (gameOverFrame == lastFrame) {
                        if (MainCanvas.difficulty > 0) {
                            final int textEnd = drawTextId(MainCanvas.gfx, 99, 117, 185, 3, 0, 0);
                            drawString(MainCanvas.gfx, new StringBuffer().append(" ").append(MainCanvas.retryLimits[MainCanvas.difficulty] - MainCanvas.retriesUsed).toString(), textEnd, 185, 2, 0, 0);
                        }
                        if (MainCanvas.retryLimits[MainCanvas.difficulty] - MainCanvas.retriesUsed <= 0) {
                            drawSoftkeys(18, 34);
                        }
                        else {
                            drawSoftkeys(18, 25);
                            if (isKeyTapped(262144)) {
                                setScreen(9);
                            }
                        }
                        if (isKeyTapped(131072)) {
                            setScreen(3);
                            findIndex(MainCanvas.mainMenu, 1025);
                        }
                        break;
                    }
                    break;
                }
                case 7: {
                    if (MainCanvas.redrawMenu) {
                        renderWorld();
                        Animation.setClip(MainCanvas.gfx, 0, 0, 240, 300);
                        MainCanvas.gfx.setColor(-16777216);
                        MainCanvas.gfx.fillRect(0, 0, 240, 80);
                        MainCanvas.gfx.fillRect(0, 281, 240, 50);
                        MainCanvas.gfx.setColor(-9993830);
                        MainCanvas.gfx.drawLine(0, 79, 240, 79);
                        MainCanvas.gfx.drawLine(0, 281, 240, 281);
                        if (MainCanvas.netImage != null) {
                            MainCanvas.gfx.setClip(0, 50, 240, 200);
                            for (int y = 80; y <= 250; y += 10) {
                                MainCanvas.gfx.drawImage(MainCanvas.netImage, 0, y, 20);
                                MainCanvas.gfx.drawImage(MainCanvas.netImage, 240, y, 24);
                            }
                            MainCanvas.gfx.setClip(0, 0, 240, 300);
                        }
                        MainCanvas.redrawMenu = false;
                    }
                    if (MainCanvas.menuMode == 96) {
                        drawHelp();
                        drawSoftkeys(90, 34);
                    }
                    else {
                        drawPauseMenu();
                        drawSoftkeys(90, 87);
                    }
                    handleMenuInput();
                    break;
                }
                case 8: {
                    drawStats(MainCanvas.gfx);
                    if (hasAnyKeyTapped()) {
                        setScreen(3);
                        if (MainCanvas.levelIndex == 6) {
                            MainCanvas.menuMode = 89;
                            MainCanvas.listY = 265;
                            if (MainCanvas.endImage == null) {
                                try {
                                    MainCanvas.endImage = Image.createImage("/end.png");
                                }
                                catch (Exception ex) {}
                            }
                        }
                        for (int i = 0; i < MainCanvas.stats.length; ++i) {
                            MainCanvas.stats[i] = 0;
                        }
                        break;
                    }
                    break;
                }
                case 9: {
                    MainCanvas.counters[25] = 0;
                    clearArea(0, false);
                    Animation.anims[18].draw(MainCanvas.gfx, 120, 150, 25, 0, false);
                    if (MainCanvas.screenTicks > 9) {
                        ++MainCanvas.retriesUsed;
                        addStat(4);
                        // Retry restores the first three stats and resets twice so scripted state
                        // settles.
                        System.arraycopy(MainCanvas.savedStats, 0, MainCanvas.stats, 0, 3);
                        resetLevelState();
                        resetLevelState();
                    }
                    stopCurrentSound();
                    playSound(30 + MainCanvas.levelIndex);
                    break;
                }
                case 10: {
                    clearArea(-16777216, false);
                    if (MainCanvas.screenTicks < 25) {
                        drawWrappedText(MainCanvas.gfx, 1050, 120, 40, 240, 1, 1000, 1000, 0, 0, 17, 1);
                        if (MainCanvas.screenTicks == 7) {
                            Chaser.activeChasers[0] = null;
                        }
                    }
                    else {
                        drawWrappedText(MainCanvas.gfx, 1051, 120, 40, 240, 1, 1000, 1000, 0, 0, 17, 5);
                        Animation.anims[33].draw(MainCanvas.gfx, 120, 190, 0, 0, false);
                        drawTextId(MainCanvas.gfx, 1052, 120, 150, 17, 0, 0);
                        if (MainCanvas.screenTicks == 31) {
                            Sprite.rayHitIndex = -1;
                        }
                    }
                    if (MainCanvas.screenTicks > 50) {
                        setScreen(1);
                        break;
                    }
                    break;
                }
                case 18: {
                    if (MainCanvas.resultPending) {
                        MainCanvas.savedTicks = MainCanvas.screenTicks;
                        MainCanvas.resultPending = false;
                    }
                    clearArea(-16777216, false);
                    drawWrappedText(MainCanvas.gfx, 1056, 120, 150, 240, 1, 1000, 1000, 0, 0, 17, 2);
                    drawSoftkeys(1058, 1057);
                    if (isKeyTapped(262144)) {
                        Language.langPath = "/string_en";
                        loadStrings(0);
                        loadStrings(1);
                        setScreen(10);
                        clearKeys();
                        MainCanvas.screenTicks = MainCanvas.savedTicks;
                        MainCanvas.saveBuffer[MainCanvas.saveBuffer.length - 1] = 1;
                        writeSaveRecord();
                        break;
                    }
                    if (isKeyTapped(131072)) {
                        Language.langPath = "/string_fr";
                        setScreen(10);
                        clearKeys();
                        MainCanvas.screenTicks = MainCanvas.savedTicks;
                        MainCanvas.saveBuffer[MainCanvas.saveBuffer.length - 1] = 0;
                        writeSaveRecord();
                        break;
                    }
                    break;
                }
            }
            ++MainCanvas.screenTicks;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Each draw stage swallows its own exceptions so one failure does not hide the rest.
     */
    private static void renderWorld() {
        try {
            try {
                refreshView(MainCanvas.camX, MainCanvas.camY);
            }
            catch (Exception ex) {}
            try {
                Sprite.drawAll(MainCanvas.gfx, MainCanvas.camX, MainCanvas.camY);
            }
            catch (Exception ex) {}
            drawOverlays();
        }
        catch (Exception ex) {}
    }
    
    public static void setCounter(final int index, final int value) {
        MainCanvas.counters[index] = value;
    }
    
    public static void addDrawCommand(final int type, final int a, final int b, final int c, final int d, final int e) {
        if (MainCanvas.drawCommandCount < MainCanvas.maxDrawCommands) {
            MainCanvas.drawCommands[MainCanvas.drawCommandCount][0] = type;
            MainCanvas.drawCommands[MainCanvas.drawCommandCount][1] = a;
            MainCanvas.drawCommands[MainCanvas.drawCommandCount][2] = b;
            MainCanvas.drawCommands[MainCanvas.drawCommandCount][3] = c;
            MainCanvas.drawCommands[MainCanvas.drawCommandCount][4] = d;
            MainCanvas.drawCommands[MainCanvas.drawCommandCount][5] = e;
            ++MainCanvas.drawCommandCount;
        }
    }
    
    /**
     * Removal moves the last command into slot cmdIndex and returns cmdIndex - 1 so the caller's loop revisits
     * that slot.
     */
    private static int removeDrawCommand(int cmdIndex) {
        --MainCanvas.drawCommandCount;
        if (cmdIndex < MainCanvas.drawCommandCount) {
            System.arraycopy(MainCanvas.drawCommands[MainCanvas.drawCommandCount], 0, MainCanvas.drawCommands[cmdIndex], 0, MainCanvas.drawCommands[MainCanvas.drawCommandCount].length);
            --cmdIndex;
        }
        return cmdIndex;
    }
    
    private static int measureText(final String text, final int font) {
        int end;
        if ((end = text.indexOf(124)) == -1) {
            end = text.length();
        }
        return measureRange(text, 0, end, font);
    }
    
    public static void drawTextBox(final int textId, final int x, final int y, final int placeLeft) {
        final String text = getString(textId);
        wrapText(textId, 240, 2);
        final int lines = (MainCanvas.lineCount - 1) / 2;
        final int boxW = measureText(text, 2) + 10;
        // lineCount - 1 over two is the number of wrapped lines.
        final int boxH = lines * (MainCanvas.lineHeights[2] + 2) + 8;
        final int boxY = y - (boxH + MainCanvas.camY);
        int boxX;
        if (placeLeft == 1) {
            if ((boxX = x - (boxW + MainCanvas.camX)) + boxW < 0) {
                return;
            }
            if (boxX < 0) {
                boxX = 0;
            }
        }
        else {
            if ((boxX = x - MainCanvas.camX) > 240) {
                return;
            }
            if (boxX + boxW > 240) {
                boxX = 240 - boxW;
            }
        }
        MainCanvas.gfx.setColor(16777215);
        MainCanvas.gfx.fillRoundRect(boxX, boxY + 30, boxW, boxH, 5, 5);
        MainCanvas.gfx.setColor(0);
        MainCanvas.gfx.drawRoundRect(boxX, boxY + 30, boxW, boxH, 5, 5);
        drawWrappedText(MainCanvas.gfx, textId, boxX + 5, boxY + 4 + 30, 240, 1, 1000, 1000, 2, 0, 4, 3);
    }
    
    public static void setPopup(final int x, final int y, final int percent, final int extra) {
        MainCanvas.counters[6] = 1;
        MainCanvas.popupBox[0] = x - MainCanvas.camX;
        MainCanvas.popupBox[1] = y - MainCanvas.camY + 30;
        MainCanvas.popupBox[2] = percent;
        MainCanvas.popupBox[3] = extra;
    }
    
    public static void drawBar(final Graphics graphics, final int x, final int y, final int fullWidth, final int fillWidth) {
        Animation.setClip(graphics, 0, 30, 240, 300);
        // Bar color goes from red at empty to green at full; fullWidth must not be 0.
        final int green = 255 * fillWidth / fullWidth;
        graphics.setColor(255 - green, green, 0);
        graphics.fillRect(x, y, fillWidth, 6);
        graphics.setColor(-16777216);
        graphics.drawRect(x, y, fullWidth, 6);
    }
    
    private static void drawOverlays() {
        boolean showHud = true;
        boolean showStatus = true;
        boolean showWaitPrompt = true;
        boolean noLetterbox = true;
        if (MainCanvas.counters[0] > 0) {
            if (MainCanvas.screen != 7) {
                --MainCanvas.counters[0];
            }
            clearArea(-16777216, false);
            return;
        }
        if (MainCanvas.counters[6] > 0) {
            drawBar(MainCanvas.gfx, MainCanvas.popupBox[0] - 20, MainCanvas.popupBox[1], 40, 40 * MainCanvas.popupBox[2] / 100);
            if (MainCanvas.screen != 7) {
                MainCanvas.counters[6] = 0;
            }
        }
        if (MainCanvas.alarmOn && MainCanvas.screen != 7 && MainCanvas.frameCounter % 5L == 0L) {
            MainCanvas.gfx.setColor(16711680);
            MainCanvas.gfx.drawRect(0, 30, 239, 219);
            MainCanvas.gfx.drawRect(1, 31, 237, 217);
        }
        if (MainCanvas.drawCommandCount > 0) {
            for (int i = 0; i < MainCanvas.drawCommandCount; ++i) {
                switch (MainCanvas.drawCommands[i][0]) {
                    case 1: {
                        if (MainCanvas.drawCommands[i][3] < 0) {
                            ++MainCanvas.drawCommands[i][3];
                            break;
                        }
                        final int animIndex = MainCanvas.drawCommands[i][1];
                        final Animation animation = Animation.anims[animIndex];
                        int paletteIndex = 0;
                        if (MainCanvas.specialLevel && animIndex == 5) {
                            paletteIndex = 1;
                        }
                        else if (Hero.activeSlot == 6 && animIndex == 8) {
                            paletteIndex = 1;
                        }
                        animation.drawFrame(MainCanvas.gfx, MainCanvas.drawCommands[i][4] - MainCanvas.camX, MainCanvas.drawCommands[i][5] - MainCanvas.camY + 30, false, false, animation.frameAt(MainCanvas.drawCommands[i][2], MainCanvas.drawCommands[i][3]), paletteIndex, true);
                        if (7 != MainCanvas.screen) {
                            ++MainCanvas.drawCommands[i][3];
                        }
                        if (MainCanvas.drawCommands[i][3] >= animation.frameCount(MainCanvas.drawCommands[i][2])) {
                            i = removeDrawCommand(i);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        MainCanvas.gfx.setColor(MainCanvas.drawCommands[i][1]);
                        MainCanvas.gfx.drawLine(MainCanvas.drawCommands[i][2] - MainCanvas.camX, MainCanvas.drawCommands[i][3] - MainCanvas.camY + 30, MainCanvas.drawCommands[i][4] - MainCanvas.camX, MainCanvas.drawCommands[i][5] - MainCanvas.camY + 30);
                        if (7 != MainCanvas.screen) {
                            i = removeDrawCommand(i);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        MainCanvas.gfx.setColor(MainCanvas.drawCommands[i][1]);
                        Sprite.player.drawBolt(MainCanvas.gfx, MainCanvas.drawCommands[i][2] - MainCanvas.camX, MainCanvas.drawCommands[i][3] - MainCanvas.camY + 30, MainCanvas.drawCommands[i][4] - MainCanvas.camX, MainCanvas.drawCommands[i][5] - MainCanvas.camY + 30);
                        if (7 != MainCanvas.screen) {
                            i = removeDrawCommand(i);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        drawTextBox(MainCanvas.drawCommands[i][1], MainCanvas.drawCommands[i][2], MainCanvas.drawCommands[i][3], MainCanvas.drawCommands[i][4]);
                        if (7 != MainCanvas.screen) {
                            i = removeDrawCommand(i);
                            break;
                        }
                        break;
                    }
                }
            }
        }
        if (MainCanvas.counters[1] > 0) {
            noLetterbox = false;
            final int barHeight = MainCanvas.counters[1];
            MainCanvas.gfx.setColor(-16777216);
            Animation.setClip(MainCanvas.gfx, 0, 0, 240, 300);
            MainCanvas.gfx.fillRect(0, 0, 240, barHeight);
            MainCanvas.gfx.fillRect(0, 300 - barHeight, 240, barHeight);
            MainCanvas.gfx.setColor(-9993830);
            MainCanvas.gfx.drawLine(0, barHeight - 1, 240, barHeight - 1);
            MainCanvas.gfx.drawLine(0, 300 - (barHeight - 1), 240, 300 - (barHeight - 1));
            // Counters 1 and 9 are one-shot requests that must be set again each frame.
            MainCanvas.counters[1] = 0;
            showHud = false;
            if (MainCanvas.gameState == 0 && MainCanvas.activeScene == -1) {
                drawSoftkeys(100, 34);
            }
            else if (MainCanvas.counters[9] <= 0) {
                drawSoftkeys(34, 26);
            }
            MainCanvas.flashPending = false;
        }
        if (MainCanvas.counters[9] > 0) {
            final int messageState = MainCanvas.counters[9];
            Animation.setClip(MainCanvas.gfx, 0, 0, 240, 300);
            final Animation hudAnim = Animation.anims[18];
            MainCanvas.gfx.setColor(0);
            final int frameColor = -12566464;
            MainCanvas.gfx.fillRect(0, 245, 240, 61);
            MainCanvas.gfx.setColor(frameColor);
            drawFadedLine(246, 120, true);
            MainCanvas.gfx.drawLine(0, 287, 240, 287);
            final int barInset = (messageState == 15) ? 62 : 31;
            MainCanvas.gfx.drawRect(barInset, 287, 238 - (barInset << 1), 10);
            drawFadedLine(297, 120, true);
            MainCanvas.gfx.setColor(0);
            MainCanvas.gfx.drawLine(0, 297, barInset, 297);
            MainCanvas.gfx.drawLine(240 - barInset - 2, 297, 240, 297);
            MainCanvas.gfx.fillRect(barInset + 1, 287, 237 - (barInset << 1), 4);
            MainCanvas.gfx.setColor(frameColor);
            MainCanvas.gfx.drawRect(5, 249, 35, 36);
            hudAnim.draw(MainCanvas.gfx, 8, 251, 16, (messageState == 10) ? 1 : 0, true);
            MainCanvas.gfx.setColor(0);
            MainCanvas.gfx.fillRect(0, 0, 240, 49);
            drawFadedLine(0, 120, true);
            drawFadedLine(49, 120, true);
            if (messageState == 14 || messageState == 15 || MainCanvas.weaponHint == 14 || messageState == 11 || MainCanvas.weaponHint == 11) {
                int hintAnim = 19;
                if (messageState == 11 || MainCanvas.weaponHint == 11) {
                    MainCanvas.weaponHint = 11;
                    hintAnim = 17;
                }
                else {
                    MainCanvas.weaponHint = 14;
                }
                if (MainCanvas.counters[26] > 0 || messageState == 15) {
                    MainCanvas.gfx.setColor(frameColor);
                    MainCanvas.gfx.drawRect(202, 5, 35, 36);
                    hudAnim.draw(MainCanvas.gfx, 205, 7, hintAnim, 0, true);
                }
            }
            int textX;
            int textY;
            if (messageState == 10) {
                textX = 46;
                textY = 255;
                MainCanvas.gfx.setColor(2368548);
                MainCanvas.gfx.fillRoundRect(42, 253, 190, 32, 5, 5);
                MainCanvas.gfx.setColor(5526099);
                MainCanvas.gfx.drawRoundRect(42, 253, 190, 32, 5, 5);
            }
            else {
                textX = 8;
                textY = 10;
                MainCanvas.gfx.setColor(2368548);
                MainCanvas.gfx.fillRoundRect(4, 8, 190, 32, 5, 5);
                MainCanvas.gfx.setColor(5526099);
                MainCanvas.gfx.drawRoundRect(4, 8, 190, 32, 5, 5);
            }
            drawWrappedText(MainCanvas.gfx, MainCanvas.messageId, textX, textY + 1, 192, MainCanvas.scrollPos, MainCanvas.scrollDelay, MainCanvas.scrollStep, 0, 5, 4, 1);
            MainCanvas.counters[9] = 0;
            showHud = false;
            showStatus = false;
            if (messageState == 15) {
                if (MainCanvas.retryLimits[MainCanvas.difficulty] - MainCanvas.retriesUsed > 0) {
                    drawSoftkeys(18, 102);
                }
                else {
                    drawSoftkeys(18, 34);
                }
            }
            else if (MainCanvas.activeScene >= 0 && !MainCanvas.sceneWaiting) {
                drawSoftkeys(100, 28);
            }
            else {
                drawSoftkeys(28, 26);
            }
            showWaitPrompt = false;
            MainCanvas.flashPending = false;
        }
        if (showHud) {
            MainCanvas.gfx.setClip(0, 0, 240, 305);
            drawHudBuffers(MainCanvas.gfx);
        }
        if (MainCanvas.flashPending) {
            MainCanvas.gfx.setColor(0);
            MainCanvas.gfx.setClip(0, 0, 240, 300);
            MainCanvas.gfx.fillRect(0, 320, 8, 8);
            MainCanvas.flashPending = false;
        }
        if (MainCanvas.counters[10] > 0) {
            switch (MainCanvas.counters[10]) {
                case 1: {
                    Animation.anims[25].draw(MainCanvas.gfx, 120, 150, 11, MainCanvas.screenTicks, false);
                    break;
                }
            }
            MainCanvas.counters[10] = 0;
        }
        if (showStatus && (MainCanvas.counters[11] > 0 || MainCanvas.counters[20] > 0)) {
            int iconAnim = -1;
            Animation iconAnims = null;
            int blinkTicks = 0;
            int needed = 0;
            if (MainCanvas.counters[11] > 0) {
                if (MainCanvas.counters[11] > 1) {
                    blinkTicks = MainCanvas.counters[11]--;
                }
                iconAnim = 5;
                iconAnims = Animation.anims[27];
                needed = 5;
            }
            else if (MainCanvas.counters[20] > 0) {
                if (MainCanvas.counters[20] > 1) {
                    blinkTicks = MainCanvas.counters[20]--;
                }
                iconAnim = 11;
                iconAnims = Animation.anims[23];
                needed = 3;
            }
            if (Sprite.player.objectiveCount < needed || blinkTicks > 0) {
                iconAnims.draw(MainCanvas.gfx, 214, 58, iconAnim, blinkTicks % 2, true);
                drawString(MainCanvas.gfx, new StringBuffer().append(Sprite.player.objectiveCount).append("/").append(needed).toString(), 224, 50, 64, 0, 2);
            }
        }
        if (MainCanvas.counters[5] > 0) {
            wrapText(MainCanvas.messageId, 240, 0);
            final int bannerH = (MainCanvas.lineCount - 1) / 2 * (MainCanvas.lineHeights[0] + 3) + 2 + 30;
            MainCanvas.gfx.setColor(0);
            MainCanvas.gfx.fillRect(0, 0, 240, bannerH);
            MainCanvas.gfx.setColor(-1);
            MainCanvas.gfx.drawLine(0, bannerH - 1, 240, bannerH - 1);
            drawWrappedText(MainCanvas.gfx, MainCanvas.messageId, 120, (bannerH >> 1) - (MainCanvas.lineHeights[0] >> 1), 240, 1, 1000, 1000, 0, 0, 1, 3);
            --MainCanvas.counters[5];
            showStatus = false;
        }
        if (isKeyTapped(131072) && (MainCanvas.counters[12] > 0 || MainCanvas.counters[13] > 0)) {
            MainCanvas.counters[12] = 0;
            MainCanvas.counters[13] = 0;
            clearKeys();
            updatePickup();
        }
        else if (MainCanvas.counters[12] > 0) {
            int titleId = 38;
            if (MainCanvas.counters[21] > 0) {
                titleId = 56;
            }
            if (MainCanvas.counters[16] == 0) {
                drawTextId(MainCanvas.gfx, titleId, 120, 18, 3, 0, 0);
            }
            final int objectiveTextId = MainCanvas.counters[12];
            if (MainCanvas.counters[14] <= 0 && MainCanvas.counters[21] <= 0) {
                drawWrappedText(MainCanvas.gfx, objectiveTextId, 3, 254, 240, 1, MainCanvas.scrollDelay, 4, 0, 0, 4, 3);
            }
            else {
                int remaining = 0;
                int hintTextId = 0;
                if (MainCanvas.counters[14] > 0) {
                    remaining = 5 - Sprite.player.objectiveCount;
                    hintTextId = 42;
                    MainCanvas.blockAdvance = true;
                }
                else if (MainCanvas.counters[21] > 0) {
                    remaining = 3 - Sprite.player.objectiveCount;
                    hintTextId = 57;
                    MainCanvas.blockAdvance = true;
                }
                if (remaining > 0) {
                    drawString(MainCanvas.gfx, new StringBuffer().append(getString(36)).append(remaining).append(" ").append(getString(37)).toString(), 3, 254, 64, 0, 0);
                    MainCanvas.blockAdvance = true;
                }
                else {
                    drawWrappedText(MainCanvas.gfx, hintTextId, 3, 254, 240, 1, 1000, 4, 0, 0, 4, 3);
                }
                MainCanvas.blockAdvance = true;
            }
            if (MainCanvas.blockAdvance) {
                drawSoftkeys(34, 26);
            }
            else {
                drawSoftkeys(28, 26);
            }
            showWaitPrompt = false;
            MainCanvas.flashPending = false;
        }
        else if (MainCanvas.counters[13] > 0) {
            drawTextId(MainCanvas.gfx, 39, 120, 18, 3, 0, 0);
            drawWrappedText(MainCanvas.gfx, MainCanvas.counters[13], 3, 254, 240, 1, MainCanvas.scrollDelay, 4, 0, 0, 4, 3);
            drawSoftkeys(28, 26);
            showWaitPrompt = false;
            MainCanvas.flashPending = false;
        }
        if (MainCanvas.counters[23] > 0) {
            Animation.anims[18].draw(MainCanvas.gfx, 120, 140, 31, 0, true);
            int captionId = 34;
            if (MainCanvas.stateArg == 15) {
                captionId = 79;
            }
            else if (MainCanvas.stateArg == 20) {
                captionId = 83;
            }
            drawTextId(MainCanvas.gfx, captionId, 120, 115, 3, 0, 0);
        }
        if (MainCanvas.counters[17] > 0) {
            final Animation hudAnim = Animation.anims[18];
            if (MainCanvas.pauseTicks < 20) {
                hudAnim.draw(MainCanvas.gfx, 120, 140, MainCanvas.stateArg, MainCanvas.pauseTicks % 3, true);
            }
            else {
                hudAnim.draw(MainCanvas.gfx, 120, 140, MainCanvas.stateArg, 1, true);
            }
            int captionId = 34;
            if (MainCanvas.stateArg == 15) {
                captionId = 65;
            }
            else if (MainCanvas.stateArg == 20) {
                captionId = 66;
            }
            drawTextId(MainCanvas.gfx, captionId, 120, 115, 3, 0, 0);
        }
        if (showStatus && MainCanvas.counters[22] > 0 && MainCanvas.counters[17] == 0) {
            final Animation itemAnims = Animation.anims[28];
            final int itemCount;
            if ((itemCount = Hero.weaponSlots[3][0]) > 0) {
                final String countText = new StringBuffer().append("x").append(itemCount).toString();
                itemAnims.draw(MainCanvas.gfx, 10, 59, 5, 0, true);
                drawString(MainCanvas.gfx, countText, 18, 48, 64, 0, 2);
            }
            else {
                MainCanvas.counters[22] = 0;
            }
        }
        if (showWaitPrompt && MainCanvas.sceneWaiting) {
            Animation.anims[18].draw(MainCanvas.gfx, 120, 250, 32, 0, false);
            drawSoftkeys(34, 26);
        }
        // Counter 19 gives a countdown in seconds; level 6 keeps it, others clear it after
        // drawing.
        if (showStatus && MainCanvas.counters[19] > 0 && noLetterbox && MainCanvas.counters[24] >= -1) {
            final int minutes = MainCanvas.counters[19] / 60;
            final int seconds = MainCanvas.counters[19] % 60;
            String timeText = new StringBuffer().append("").append(minutes).append(":").append(seconds).toString();
            if (seconds < 10) {
                timeText = new StringBuffer().append("").append(minutes).append(":0").append(seconds).toString();
            }
            drawString(MainCanvas.gfx, timeText, 120, 9, 3, 3, 0);
            if (MainCanvas.levelIndex != 6) {
                MainCanvas.counters[19] = 0;
            }
        }
        else if (showStatus && MainCanvas.counters[19] <= 0 && MainCanvas.levelIndex != 6 && noLetterbox) {
            final long totalSeconds;
            // elapsedTicks counts game steps; ten per shown second.
            final int minutes = (int)(totalSeconds = MainCanvas.elapsedTicks / 10L) / 60;
            final int seconds = (int)totalSeconds % 60;
            String timeText = new StringBuffer().append("").append(minutes).append(":").append(seconds).toString();
            if (seconds < 10) {
                timeText = new StringBuffer().append("").append(minutes).append(":0").append(seconds).toString();
            }
            drawString(MainCanvas.gfx, timeText, 120, 9, 3, 3, 1);
        }
        if (showStatus && MainCanvas.counters[24] > 0) {
            final int barValue = MainCanvas.counters[24];
            drawString(MainCanvas.gfx, "Jamie", 120, 189, 3, 3, 0);
            MainCanvas.gfx.setColor(16711680);
            MainCanvas.gfx.fillRect(50, 204, barValue * 140 / MainCanvas.bossHealth[MainCanvas.difficulty] + 1, 7);
            MainCanvas.gfx.setColor(0);
            MainCanvas.gfx.drawRect(49, 203, 142, 8);
            MainCanvas.gfx.setColor(-7625282);
            MainCanvas.gfx.drawRect(48, 202, 144, 10);
            MainCanvas.gfx.drawRect(47, 201, 146, 12);
        }
        if (MainCanvas.counters[25] > 0) {
            // counter 25: 1 closes the screen with black bars, other values open it
            int fadeLevel;
            if (MainCanvas.counters[25] == 1) {
                fadeLevel = MainCanvas.fadeStep;
            }
            else {
                fadeLevel = 11 - MainCanvas.fadeStep;
            }
            // Example: fadeStep 3 closing gives bars 75 pixels high; from step 6 the screen is
            // shut and a white line shrinks.
            final int fadeBarH = 150 * fadeLevel / 6;
            MainCanvas.gfx.setColor(0);
            MainCanvas.gfx.fillRect(0, 0, 240, fadeBarH);
            MainCanvas.gfx.fillRect(0, 300 - fadeBarH, 240, 300);
            if (fadeLevel >= 6) {
                final int lineInset = 120 * (fadeLevel - 6) / 5;
                MainCanvas.gfx.setColor(16777215);
                MainCanvas.gfx.drawLine(lineInset, 150, 240 - lineInset, 150);
            }
            if (MainCanvas.screen != 7) {
                ++MainCanvas.fadeStep;
            }
            // After 11 steps the fade is done and counter 25 becomes -1, which state 9 waits for.
            if (MainCanvas.fadeStep >= 11) {
                MainCanvas.fadeStep = 0;
                MainCanvas.counters[25] = -1;
            }
            clearKeys();
        }
    }
    
    private static void drawHelp() {
        clearArea(-16777216, false);
        int textId = 97;
        MainCanvas.gfx.setColor(-1);
        drawTextId(MainCanvas.gfx, 96, 120, 6, 17, 0, 0);
        if (MainCanvas.listY == 0) {
            MainCanvas.gfx.fillTriangle(120, 297, 123, 294, 117, 294);
        }
        else {
            textId = 98;
            MainCanvas.gfx.fillTriangle(120, 25, 123, 30, 117, 30);
        }
        wrapText(textId, 240, 0);
        final int y = 150 - (MainCanvas.lineCount - 1) / 2 * (MainCanvas.lineHeights[0] + 2) / 2;
        drawWrappedText(MainCanvas.gfx, textId, 120, y, 240, 1, 1000, 1000, 0, 0, 17, 2);
    }
    
    private static void drawMainMenu() {
        Animation.setClip(MainCanvas.gfx, 0, 0, 240, 300);
        MainCanvas.gfx.setColor(0);
        MainCanvas.gfx.fillRect(0, 0, 240, 300);
        clearArea(-16777216, false);
        if (isKeyPressed(32896)) {
            MainCanvas.menuSpeed = 4;
        }
        if (isKeyReleased(32896)) {
            MainCanvas.menuSpeed = 1;
        }
        if (MainCanvas.currentMenu == MainCanvas.mainMenu) {
            if (MainCanvas.menuMode == 1026) {
                clearArea(-16777216, false);
                drawTextId(MainCanvas.gfx, 1026, 120, 6, 17, 0, 0);
                drawDialog(1047, 40, 260, MainCanvas.menuSpeed * 3);
                drawSoftkeys(90, 34);
            }
            else if (MainCanvas.menuMode == 96) {
                drawHelp();
                drawSoftkeys(90, 34);
            }
            else if (MainCanvas.menuMode == 89) {
                clearArea(-16777216, false);
                drawTextId(MainCanvas.gfx, 89, 120, 40, 17, 3, 0);
                MainCanvas.gfx.drawImage(MainCanvas.endImage, 120, 70, 17);
                drawDialog(1047, 190, 272, 4);
                drawSoftkeys(90, 34);
            }
            else if (MainCanvas.menuMode == 1028) {
                clearArea(-16777216, false);
                drawTextId(MainCanvas.gfx, 88, 120, 40, 17, 0, 0);
                drawTextId(MainCanvas.gfx, 1031 + MainCanvas.selected, 120, 53, 17, 0, 0);
                Animation.anims[31].draw(MainCanvas.gfx, 120, 59, 4, (int)MainCanvas.frameCounter, false);
                int rowY = 100;
                int totalScore = 0;
                for (int j = 0; j < MainCanvas.levelMenu.length; ++j) {
                    drawTextId(MainCanvas.gfx, MainCanvas.levelMenu[j], 5, rowY, 20, 0, 0);
                    final int score = readSaveScore(j, MainCanvas.selected);
                    drawString(MainCanvas.gfx, new StringBuffer().append("").append(score).toString(), 235, rowY, 24, 0, 0);
                    totalScore += score;
                    rowY += 15;
                }
                MainCanvas.gfx.setColor(16777215);
                MainCanvas.gfx.drawLine(5, rowY, 235, rowY);
                rowY += 15;
                drawTextId(MainCanvas.gfx, 50, 5, rowY, 20, 0, 0);
                drawString(MainCanvas.gfx, new StringBuffer().append("").append(totalScore).toString(), 235, rowY, 24, 0, 0);
                drawSoftkeys(90, 34);
            }
            else {
                final Animation titleAnims;
                (titleAnims = Animation.anims[31]).draw(MainCanvas.gfx, 120, 128, 0, 0, false);
                titleAnims.draw(MainCanvas.gfx, 120, 150, 2, (int)MainCanvas.frameCounter, false);
                drawTextId(MainCanvas.gfx, MainCanvas.currentMenu[MainCanvas.selected], 120, 275, 17, 0, 0);
                drawTextId(MainCanvas.gfx, 1069, 120, 288, 17, 0, 0);
                drawSoftkeys(34, 87);
            }
        }
        else {
            if (MainCanvas.currentMenu == MainCanvas.confirmMenu) {
                clearArea(-16777216, false);
            }
            else {
                Animation.anims[31].drawFrame(MainCanvas.gfx, 120, 128, false, false, 0, 1, false);
            }
            if (MainCanvas.currentMenu == MainCanvas.confirmMenu) {
                drawWrappedText(MainCanvas.gfx, (MainCanvas.subMenuId == 1024) ? 1070 : 22, 120, 120, 240, 1, 1000, 1000, 0, 0, 33, 6);
            }
            else {
                int titleId = 34;
                if (MainCanvas.currentMenu == MainCanvas.difficultyMenu) {
                    titleId = 1029;
                }
                else if (MainCanvas.currentMenu == MainCanvas.levelMenu) {
                    titleId = 1030;
                }
                drawTextId(MainCanvas.gfx, titleId, 120, 8, 17, 0, 0);
                int rowY = 170;
                for (int itemCount = getMenuItemCount(), l = 0; l < itemCount; ++l) {
                    int itemPalette = 1;
                    if (l == MainCanvas.selected) {
                        itemPalette = 5;
                    }
                    if (MainCanvas.currentMenu == MainCanvas.difficultyMenu) {
                        int descId;
                        if ((MainCanvas.saveBuffer[4] & 1 << l) != 0x0) {
                            descId = 1039;
                        }
                        else {
                            descId = 1035 + l;
                        }
                        drawTextId(MainCanvas.gfx, MainCanvas.currentMenu[l], 120, rowY, 17, 0, itemPalette);
                        rowY += 14;
                        drawTextId(MainCanvas.gfx, descId, 120, rowY, 17, 0, itemPalette);
                    }
                    else {
                        drawTextId(MainCanvas.gfx, MainCanvas.currentMenu[l], 120, rowY, 17, 0, itemPalette);
                    }
                    rowY += 15;
                }
            }
            drawSoftkeys(90, 87);
        }
        if (MainCanvas.menuMode == 0) {
            drawCheatLabels(5, 5);
        }
    }
    
    private static void drawFadedLine(final int pos, final int center, final boolean horizontal) {
        MainCanvas.starOffset += 3;
        if (MainCanvas.starOffset > 340) {
            MainCanvas.starOffset = -40;
        }
        MainCanvas.gfx.setColor(64, 64, 64);
        if (horizontal) {
            MainCanvas.gfx.drawLine(0, pos, 240, pos);
            int i = 0;
            for (int shade = 208; shade > 64; shade -= 4) {
                MainCanvas.gfx.setColor(shade, shade, shade);
                MainCanvas.gfx.drawLine(center - i, pos, center - i, pos);
                MainCanvas.gfx.drawLine(center + i, pos, center + i, pos);
                ++i;
            }
        }
        else {
            MainCanvas.gfx.drawLine(pos, 0, pos, 300);
            int k = 0;
            for (int shade = 208; shade > 64; shade -= 4) {
                MainCanvas.gfx.setColor(shade, shade, shade);
                MainCanvas.gfx.drawLine(pos, center - k, pos, center - k);
                MainCanvas.gfx.drawLine(pos, center + k, pos, center + k);
                ++k;
            }
        }
    }
    
    private static void drawPauseMenu() {
        Animation.setClip(MainCanvas.gfx, 0, 0, 240, 220);
        drawTextId(MainCanvas.gfx, 23, 120, 50, 17, 1, 0);
        MainCanvas.letterSpacing = 0;
        int listTop;
        if (MainCanvas.currentMenu == MainCanvas.pauseMenu) {
            listTop = 100;
        }
        else {
            int promptId;
            int promptY;
            if (MainCanvas.subMenuId == 25 && MainCanvas.retryLimits[MainCanvas.difficulty] - MainCanvas.retriesUsed <= 0) {
                promptId = 101;
                promptY = 100;
            }
            else if (MainCanvas.subMenuId == 25) {
                promptId = 94;
                promptY = 120;
            }
            else if (MainCanvas.subMenuId == 18) {
                promptId = 95;
                promptY = 120;
            }
            else {
                promptId = 22;
                promptY = 120;
            }
            listTop = 160;
            drawWrappedText(MainCanvas.gfx, promptId, 120, promptY, 240, 1, 1000, 1000, 3, 0, 17, 1);
        }
        for (int i = 0; i < MainCanvas.currentMenu.length; ++i) {
            int itemPalette = 0;
            if (i == MainCanvas.selected) {
                itemPalette = 1;
            }
            drawTextId(MainCanvas.gfx, MainCanvas.currentMenu[i], 120, listTop + 15 * i, 17, 3, itemPalette);
        }
        MainCanvas.letterSpacing = 1;
        if (MainCanvas.menuMode == 0) {
            drawCheatLabels(5, 5);
        }
    }
    
    private static void clearArea(final int color, final boolean playAreaOnly) {
        MainCanvas.gfx.setColor(color);
        if (playAreaOnly) {
            Animation.setClip(MainCanvas.gfx, 0, 30, 240, 220);
            MainCanvas.gfx.fillRect(0, 30, 240, 220);
        }
        else {
            Animation.setClip(MainCanvas.gfx, 0, 0, 240, 300);
            MainCanvas.gfx.fillRect(0, 0, 240, 300);
        }
    }
    
    /**
     * When the left label is 26 the two are swapped and flashPending is set; 18 with 34 is also
     * swapped.
     */
    private static void drawSoftkeys(int rightLabel, int leftLabel) {
        if (leftLabel == 26) {
            final int swap = rightLabel;
            rightLabel = leftLabel;
            leftLabel = swap;
            MainCanvas.flashPending = true;
        }
        if (leftLabel == 18 && rightLabel == 34) {
            final int swap = rightLabel;
            rightLabel = leftLabel;
            leftLabel = swap;
        }
        Animation.setClip(MainCanvas.gfx, 0, 0, 240, 300);
        drawTextId(MainCanvas.gfx, leftLabel, 2, 289, 20, 0, 0);
        drawTextId(MainCanvas.gfx, rightLabel, 240, 289, 24, 0, 0);
    }
    
    /**
     * Remembers whether the menu music was playing so showNotify can restart it.
     */
    public final void hideNotify() {
        try {
            MainCanvas.paused = true;
            if (MainCanvas.currentSoundId == 29) {
                MainCanvas.resumeMusic = true;
            }
            else {
                MainCanvas.resumeMusic = false;
            }
            stopCurrentSound();
        }
        catch (Exception ex) {}
    }
    
    public final void showNotify() {
        try {
            playSound(MainCanvas.savedSoundId);
            MainCanvas.paused = false;
            clearKeys();
            // Coming back during play opens the pause screen.
            if (MainCanvas.screen == 4 && MainCanvas.screenTicks > 1) {
                MainCanvas.selected = 0;
                setScreen(7);
            }
            else if (MainCanvas.screen == 7) {
                if (MainCanvas.menuMode != 96 && MainCanvas.currentMenu == MainCanvas.confirmMenu) {
                    MainCanvas.selected = 1;
                }
                if (MainCanvas.menuMode == 0 && MainCanvas.currentMenu != MainCanvas.confirmMenu) {
                    MainCanvas.selected = 0;
                }
                MainCanvas.redrawMenu = true;
            }
            if (MainCanvas.resumeMusic) {
                playSound(29);
            }
        }
        catch (Exception ex) {}
    }
    
    // each set bit of the mask selects a sound to load from the sound pack
    private static void loadSounds(final long mask) {
        try {
            closePlayers();
            final DataInputStream dataInputStream;
            final int count;
            MainCanvas.players = new Player[count = (dataInputStream = new DataInputStream(openResource("/sound"))).readUnsignedByte()];
            for (int i = 0; i < count; ++i) {
                final int size = dataInputStream.readUnsignedShort();
                // Sounds not in the mask are skipped, keeping only the chosen players in memory.
                if ((1L << i & mask) != 0x0L) {
                    final byte[] data = new byte[size];
                    dataInputStream.read(data, 0, size);
                    String mimeType;
                    if (i <= -1) {
                        mimeType = "audio/ott";
                    }
                    else if (i <= -1) {
                        mimeType = "audio/x-wav";
                    }
                    else if (i <= -1) {
                        mimeType = "audio/amr";
                    }
                    else if (i <= -1) {
                        mimeType = "audio/mmf";
                    }
                    else {
                        mimeType = "audio/midi";
                    }
                    final InputStream inputStream = new ByteArrayInputStream(data);
                    MainCanvas.players[i] = Manager.createPlayer(inputStream, mimeType);
                    MainCanvas.players[i].realize();
                    inputStream.close();
                }
                else {
                    dataInputStream.skip(size);
                }
            }
            dataInputStream.close();
            MainCanvas.currentSoundId = -1;
        }
        catch (Exception ex) {}
    }
    
    private static void closePlayers() {
        if (MainCanvas.players != null) {
            for (int i = MainCanvas.players.length - 1; i >= 0; --i) {
                try {
                    if (MainCanvas.players[i] != null) {
                        MainCanvas.players[i].close();
                    }
                }
                catch (Exception ex) {}
                MainCanvas.players[i] = null;
            }
            MainCanvas.players = null;
        }
        MainCanvas.currentPlayer = null;
    }
    
    public static void playSound(final int soundId) {
        if (MainCanvas.soundOn && soundId >= 0) {
            try {
                // A playing sound is not cut by one of a lower or equal id.
                if (MainCanvas.players[soundId] == null || (MainCanvas.currentPlayer != null && MainCanvas.currentPlayer.getState() == 400 && MainCanvas.currentSoundId >= soundId)) {
                    return;
                }
                stopCurrentSound();
                MainCanvas.currentPlayer = MainCanvas.players[soundId];
                MainCanvas.currentPlayer.start();
                MainCanvas.currentSoundId = soundId;
            }
            catch (Exception ex) {}
        }
    }
    
    private static void stopCurrentSound() {
        try {
            if (MainCanvas.currentSoundId >= 0 && MainCanvas.players[MainCanvas.currentSoundId] != null) {
                MainCanvas.players[MainCanvas.currentSoundId].stop();
                MainCanvas.players[MainCanvas.currentSoundId].setMediaTime(0L);
            }
        }
        catch (Exception ex) {}
    }
    
    private static void loadFonts() {
        try {
            MainCanvas.loadStream = openResource("/font");
            MainCanvas.loadReader = new DataInputStream(MainCanvas.loadStream);
            MainCanvas.fonts = new Animation[4];
            for (int i = 0; i < 4; ++i) {
                MainCanvas.fonts[i] = new Animation();
                MainCanvas.fonts[i].loadFont(MainCanvas.loadReader);
                MainCanvas.fonts[i].setGroup(2);
            }
            Animation.setBudget(2, 128);
            MainCanvas.loadReader = null;
            MainCanvas.loadStream = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Widths: printable ASCII from glyph 0, accented letters from glyph 94, everything else 4
     * pixels.
     */
    private static int charWidth(final int ch, final int font) {
        if (ch != 32) {
            if (ch >= 33 && ch < 127) {
                return MainCanvas.fonts[font].glyphWidth(ch - 33) + MainCanvas.letterSpacing;
            }
            final int index;
            if ((index = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00e3\u00c3\u00ef".indexOf(ch)) >= 0) {
                return MainCanvas.fonts[font].glyphWidth(index + 126 - 33 + 1) + MainCanvas.letterSpacing;
            }
        }
        return 4;
    }
    
    private static int measureRange(final String text, final int start, final int end, final int font) {
        int width = 0;
        for (int i = start; i < end && i < text.length(); ++i) {
            width += charWidth(text.charAt(i), font);
        }
        return width;
    }
    
    private static void loadStrings(final int sectionId) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(openResource(Language.langPath));
            // The language file is a list of sections, each an id byte and a length; section sectionId is
            // found by skipping the others.
            while (dataInputStream.readUnsignedByte() != sectionId) {
                dataInputStream.skip(dataInputStream.readUnsignedShort());
            }
            final String sectionText = dataInputStream.readUTF();
            if (sectionId == 0) {
                MainCanvas.strings = splitString(sectionText, 126);
            }
            else {
                MainCanvas.altStrings = splitString(sectionText, 126);
                if (sectionId == 1) {
                    final String version;
                    if ((version = GloftSCDA.midlet.getAppProperty("MIDlet-Version")) != null) {
                        // Replaces the first x.x.x in string 1047 with the version property when
                        // it exists.
                        final int index = getString(1047).indexOf("x.x.x");
                        MainCanvas.altStrings[23] = new StringBuffer().append(getString(1047).substring(0, index)).append(version).append(getString(1047).substring(index + 5)).toString();
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Splits on character separator; for spaces a space before '!', ':' or '?' stays inside the word.
     */
    public static String[] splitString(final String str, final int separator) {
        int count = 0;
        final int length = str.length();
        int index;
        for (int pos = 0; pos < length; pos = index + 1) {
            index = str.indexOf(separator, pos);
            if (separator == 32 && index >= 0 && index + 1 < length) {
                // a space before '!', ':' or '?' does not split
                switch (str.charAt(index + 1)) {
                    case '!':
                    case ':':
                    case '?': {
                        index = str.indexOf(separator, index + 1);
                        break;
                    }
                }
            }
            ++count;
            if (index == -1) {
                break;
            }
        }
        final String[] pieces = new String[count];
        int beginIndex = 0;
        int scanPos = 0;
        int pieceIndex = 0;
        while (scanPos < length) {
            int i = str.indexOf(separator, scanPos);
            if (separator == 32 && i >= 0 && i + 1 < length) {
                switch (str.charAt(i + 1)) {
                    case '!':
                    case ':':
                    case '?': {
                        i = str.indexOf(separator, i + 1);
                        break;
                    }
                }
            }
            // The last piece runs to the end of the string.
            if (i < beginIndex) {
                i = length;
            }
            pieces[pieceIndex] = str.substring(beginIndex, i);
            scanPos = (beginIndex = i + 1);
            ++pieceIndex;
        }
        return pieces;
    }
    
    /**
     * Fills lineRanges: slot 0 holds the text id, then pairs of start and end indices per line; -2
     * pairs mark empty paragraphs. A repeat call for the same id is cached.
     */
    private static void wrapText(final int textId, final int maxWidth, final int font) {
        if (textId == MainCanvas.lineRanges[0] && MainCanvas.textCacheValid) {
            MainCanvas.textCacheValid = true;
            return;
        }
        MainCanvas.lineRanges[0] = textId;
        final String[] paragraphs = splitString(getString(textId), 124);
        MainCanvas.lineCount = 1;
        int paragraphStart = 0;
        int slot = 1;
        for (int i = 0; i < paragraphs.length; ++i) {
            if (paragraphs[i].length() == 0) {
                MainCanvas.lineRanges[slot] = -2;
                MainCanvas.lineRanges[slot + 1] = -2;
                slot += 2;
            }
            else {
                int lineStart = 0;
                final String[] words = splitString(paragraphs[i], 32);
                int lineWidth = 0;
                int wordChars = 0;
                for (int j = 0; j < words.length; ++j) {
                    wordChars += words[j].length();
                    lineWidth += charWidth(32, font) + measureRange(words[j], 0, words[j].length(), font);
                    if (j <= words.length - 2) {
                        if (lineWidth + charWidth(32, font) + measureRange(words[j + 1], 0, words[j + 1].length(), font) > maxWidth) {
                            lineWidth = 0;
                            MainCanvas.lineRanges[slot] = paragraphStart + i + lineStart;
                            // Indices count the removed '|' separators as one character each.
                            MainCanvas.lineRanges[slot + 1] = paragraphStart + i + wordChars + j;
                            lineStart = wordChars + j + 1;
                            slot += 2;
                        }
                    }
                    else {
                        MainCanvas.lineRanges[slot] = paragraphStart + i + lineStart;
                        MainCanvas.lineRanges[slot + 1] = paragraphStart + i + wordChars + j;
                        slot += 2;
                    }
                }
                paragraphStart += paragraphs[i].length();
            }
        }
        MainCanvas.lineCount = slot;
    }
    
    public static boolean drawWrappedText(final Graphics graphics, final int id, final int x, int y, final int width, int startLine, int charLimit, final int maxLines, final int font, final int palette, final int anchor, final int lineGap) {
        if (id < 0) {
            return true;
        }
        wrapText(id, width, font);
        if (startLine > 1) {
            startLine = (startLine << 1) - 1;
        }
        // Each line uses two slots, so maxLines lines reach at most 2*maxLines slots.
        final int end = Math.min(startLine - 1 + (maxLines << 1), MainCanvas.lineCount);
        for (int i = startLine; i < end; i += 2) {
            // charLimit gives a typing effect: the line reaching the limit is cut and false is
            // returned.
            if (MainCanvas.lineRanges[i + 1] - MainCanvas.lineRanges[i] + 1 >= charLimit) {
                drawTextRange(graphics, id, MainCanvas.lineRanges[i], MainCanvas.lineRanges[i] + charLimit, x, y, anchor, font, palette);
                return false;
            }
            final int drawn = drawTextRange(graphics, id, MainCanvas.lineRanges[i], MainCanvas.lineRanges[i + 1], x, y, anchor, font, palette);
            charLimit -= MainCanvas.lineRanges[i + 1] - MainCanvas.lineRanges[i] + 1;
            if (drawn != -1) {
                y += MainCanvas.lineHeights[font] + lineGap;
            }
        }
        return true;
    }
    
    // scrolls a long text upward inside the band between top and bottom
    private static void drawDialog(final int id, final int top, final int bottom, final int speed) {
        wrapText(id, 240, 0);
        MainCanvas.gfx.setClip(0, top, 240, bottom - top);
        final int lineStep = MainCanvas.lineHeights[0] + 3;
        int firstLine;
        // Lines above the band are skipped; when the first visible line passes the last, the text
        // restarts at the bottom.
        if ((firstLine = (top - MainCanvas.listY) / lineStep) < 1) {
            firstLine = 1;
        }
        else if (firstLine > (MainCanvas.lineCount - 1) / 2) {
            MainCanvas.listY = bottom;
            return;
        }
        final int lastLine = firstLine + (bottom - top + lineStep) / lineStep;
        final int y = MainCanvas.listY + (firstLine - 1) * lineStep;
        drawWrappedText(MainCanvas.gfx, id, 120, y, 240, firstLine, 1000, lastLine, 0, 0, 17, 3);
        MainCanvas.listY -= speed;
    }
    
    public static int drawTextId(final Graphics graphics, final int id, final int x, final int y, final int anchor, final int font, final int palette) {
        return drawTextRange(graphics, id, 0, 1000, x, y, anchor, font, palette);
    }
    
    private static int drawString(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int font, final int palette) {
        // Slot 35 of the string table holds any runtime string to draw.
        MainCanvas.strings[35] = text;
        return drawTextRange(graphics, 35, 0, 1000, x, y, anchor, font, palette);
    }
    
    private static int drawTextRange(final Graphics graphics, final int id, final int start, final int end, int x, int y, final int anchor, final int font, final int palette) {
        final String text;
        if ((text = getString(id)) == null) {
            return x;
        }
        // Anchor bit 1 centers, bit 8 aligns right.
        if ((anchor & 0x9) != 0x0) {
            final int width = measureRange(text, start, end, font);
            if ((anchor & 0x1) != 0x0) {
                x -= width + 1 >> 1;
            }
            else {
                x -= width;
            }
        }
        final int lineStartX = x;
        for (int i = start; i < end && i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) == '|') {
                x = lineStartX;
                y = y + MainCanvas.lineHeights[font] + 5;
            }
            else {
                int glyph = -1;
                int flags = 0;
                // grave I is drawn as the mirrored acute glyph
                if (ch == '\u00cc') {
                    ch = '\u00cd';
                    flags = 2;
                }
                if (ch == '\u00ec') {
                    ch = '\u00ed';
                    flags = 2;
                }
                if (ch != ' ') {
                    if (ch >= '!' && ch < '\u007f') {
                        glyph = ch - 33;
                        MainCanvas.fonts[font].drawGlyph(graphics, glyph, palette, x, y, flags);
                    }
                    else if (ch == '\u00e3') {
                        glyph = 124;
                        MainCanvas.fonts[font].drawGlyph(graphics, 124, palette, x, y - 2, flags);
                    }
                    else if (ch == '\u00c3') {
                        glyph = 125;
                        MainCanvas.fonts[font].drawGlyph(graphics, 125, palette, x, y - 2, flags);
                    }
                    else if ((glyph = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00e3\u00c3\u00ef".indexOf(ch)) >= 0) {
                        glyph = glyph + 126 - 33 + 1;
                        MainCanvas.fonts[font].drawGlyph(graphics, glyph, palette, x, y - 2, flags);
                    }
                }
                if (glyph >= 0) {
                    x += MainCanvas.fonts[font].glyphWidth(glyph) + MainCanvas.letterSpacing;
                }
                else {
                    x += 4;
                }
            }
        }
        return x;
    }
    
    public static String getString(final int id) {
        if (id == -1) {
            return null;
        }
        String[] table;
        int tableIndex;
        // Ids of 1024 and up come from the second table.
        if (id >= 1024) {
            table = MainCanvas.altStrings;
            tableIndex = id % 1024;
        }
        else {
            table = MainCanvas.strings;
            tableIndex = id;
        }
        return table[tableIndex];
    }
    
    public static void resetActors() {
        Sprite.savePos = 0;
        for (int i = 0; i < Sprite.sprites.length; ++i) {
            Sprite.sprites[i].writeState();
        }
        System.arraycopy(MainCanvas.stats, 0, MainCanvas.savedStats, 0, 3);
        MainCanvas.undoCount = 0;
    }
    
    /**
     * Sound is off during the reset so the forced state changes and updates make no noise.
     */
    private static void resetLevelState() {
        final boolean wasSoundOn = MainCanvas.soundOn;
        MainCanvas.soundOn = false;
        MainCanvas.sceneWaiting = false;
        setCameraBounds(0, 0, MainCanvas.mapWidth * 20, MainCanvas.mapHeight * 20);
        clearKeys();
        setGameState((byte)0, 0);
        MainCanvas.activeScene = -1;
        Sprite.activeList.removeAllElements();
        Sprite.savePos = 0;
        restoreTiles();
        MainCanvas.alarmOn = false;
        MainCanvas.fanfareReady = true;
        MainCanvas.progress = 0;
        MainCanvas.alarmCount = 0;
        for (int i = 0; i < Sprite.sprites.length; ++i) {
            Sprite.sprites[i].readState();
        }
        setScreen(4);
        Sprite.hintActive = false;
        Sprite.risingWater = null;
        MainCanvas.sceneReady = false;
        MainCanvas.focusSprite = null;
        Sprite.sortVisible(MainCanvas.camX, MainCanvas.camY);
        updateGame();
        updateGame();
        updateGame();
        MainCanvas.needRefill = true;
        setCounter(5, 0);
        setCounter(17, 0);
        setCounter(23, 0);
        setCounter(26, 0);
        MainCanvas.counters[12] = 0;
        MainCanvas.counters[13] = 0;
        MainCanvas.counters[16] = 0;
        MainCanvas.counters[19] = 0;
        MainCanvas.counters[14] = 0;
        MainCanvas.counters[21] = 0;
        MainCanvas.drawCommandCount = 0;
        MainCanvas.targetCamX = 0;
        MainCanvas.soundOn = wasSoundOn;
    }
    
    private static void unloadLevelData() {
        for (int i = 0; i < Sprite.carriedIds.length; ++i) {
            Sprite.carriedIds[i] = -1;
        }
        MainCanvas.netImage = null;
        MainCanvas.progress = 0;
        MainCanvas.specialLevel = false;
        MainCanvas.sceneReady = false;
        MainCanvas.followMode = 0;
        for (int i = 0; i < 27; ++i) {
            MainCanvas.counters[i] = 0;
        }
        MainCanvas.cameraTarget = null;
        MainCanvas.focusSprite = null;
        MainCanvas.tileLayers = null;
        MainCanvas.frameCounter = 0L;
        MainCanvas.elapsedTicks = 0L;
        MainCanvas.tileHalves = null;
        MainCanvas.tileData = null;
        for (int i = 1; i >= 0; --i) {
            MainCanvas.tileSetIds[i] = null;
            MainCanvas.tileSetPaths[i] = null;
            MainCanvas.tileSetCoords[i] = null;
            MainCanvas.animSets[i] = null;
            MainCanvas.tileImages[i] = null;
            MainCanvas.tileSetLoaded[i] = 0;
        }
        MainCanvas.scrollGfx = null;
        MainCanvas.scrollBuffer = null;
        MainCanvas.hudInitialized = false;
        MainCanvas.popupBuffer = null;
        MainCanvas.popupGfx = null;
        MainCanvas.breathGaugeOn = false;
        MainCanvas.pauseTicks = 0;
        MainCanvas.lineRanges[0] = -1;
        MainCanvas.lineCount = 1;
        for (int i = 0; i < 8; ++i) {
            Sprite.projectilePool[i] = null;
        }
        MainCanvas.alarmOn = false;
        MainCanvas.fanfareReady = true;
        MainCanvas.alarmCount = 0;
        MainCanvas.retriesUsed = 0;
        MainCanvas.cameraTarget = null;
        Sprite.player = null;
        Sprite.activeList = null;
        Sprite.trackedSprites = null;
        Sprite.rayCandidates.removeAllElements();
        Sprite.layer1Sprites = null;
        Sprite.layer2Sprites = null;
        Sprite.layer3Sprites = null;
        Sprite.layer4Sprites = null;
        Sprite.hintActive = false;
        Sprite.risingWater = null;
        Sprite.sprites = null;
        Animation.anims = null;
        Animation.clearGroup(1);
        Animation.clearGroup(0);
        Animation.clearGroup(3);
        Animation.images = null;
        for (int i = Chaser.activeChasers.length - 1; i >= 0; --i) {
            Chaser.activeChasers[i] = null;
        }
        for (int i = 11; i >= 0; --i) {
            Sprite.reserveSprites[i] = null;
        }
        for (int i = 3; i >= 0; --i) {
            Sprite.fallingPool[i] = null;
        }
        MainCanvas.sceneData = null;
        MainCanvas.scripts = null;
        MainCanvas.altStrings = null;
        Sprite.saveBuffer = null;
        Sprite.savePos = 0;
        MainCanvas.activeScene = -1;
        MainCanvas.sceneWaiting = false;
    }
    
    // performs one loading step per call; loadStep above 100 means done
    private static void loadLevel(final int levelIndex) {
        MainCanvas.levelIndex = levelIndex;
        step: {
            try {
                System.gc();
                if (MainCanvas.loadStep < 2) {
                    ++MainCanvas.loadStep;
                }
                else if (MainCanvas.loadStep == 2) {
                    MainCanvas.stats = null;
                    MainCanvas.savedStats = null;
                    closePlayers();
                    ++MainCanvas.loadStep;
                }
                else if (MainCanvas.loadStep == 3) {
                    unloadLevelData();
                    MainCanvas.loadStep = 6;
                }
                else if (MainCanvas.loadStep == 6) {
                    MainCanvas.fonts = null;
                    Animation.clearGroup(2);
                    loadFonts();
                    MainCanvas.levelIndex = levelIndex;
                    if (MainCanvas.levelIndex == 2 || MainCanvas.levelIndex == 6) {
                        MainCanvas.specialLevel = true;
                    }
                    MainCanvas.loadStep = 7;
                }
                else if (MainCanvas.loadStep == 7) {
                    MainCanvas.loadStream = openResource("/maps");
                    MainCanvas.loadStep = 8;
                }
                else {
                    if (MainCanvas.loadStep < 10) {
                        MainCanvas.loadReader = new DataInputStream(MainCanvas.loadStream);
                        // The maps file is a list of levels, each an id byte and a length; others
                        // are skipped.
                        while (true) {
                            final int entryId = MainCanvas.loadReader.readUnsignedByte();
                            final int entryLength = MainCanvas.loadReader.readUnsignedShort();
                            if (entryId == levelIndex) {
                                MainCanvas.loadStep = 10;
                                break step;
                            }
                            MainCanvas.loadReader.skip(entryLength);
                        }
                    }
                    if (MainCanvas.loadStep < 14) {
                        final long mask = 1090781984L;
                        MainCanvas.mapKey = MainCanvas.loadReader.readLong() | mask;
                        MainCanvas.animKey = MainCanvas.loadReader.readLong() | mask;
                        // Both keys are read, but the animation key replaces the map key.
                        MainCanvas.mapKey = MainCanvas.animKey;
                        MainCanvas.mapWidth = MainCanvas.loadReader.readUnsignedShort();
                        MainCanvas.mapHeight = MainCanvas.loadReader.readUnsignedShort();
                        MainCanvas.loadReader.skip(4L);
                        MainCanvas.tileLayers = new byte[2][];
                        final int cellCount = MainCanvas.mapWidth * MainCanvas.mapHeight;
                        MainCanvas.tileLayers[1] = readBytes(MainCanvas.loadReader, cellCount);
                        MainCanvas.tileLayers[0] = readBytes(MainCanvas.loadReader, cellCount);
                        // Transform bits: two per layer for each cell, so half a byte per cell,
                        // rounded up.
                        MainCanvas.tileHalves = readBytes(MainCanvas.loadReader, (cellCount >> 1) + cellCount % 2);
                        MainCanvas.tileData = readBytes(MainCanvas.loadReader, cellCount);
                        MainCanvas.loadStep = 14;
                    }
                    else if (MainCanvas.loadStep < 15) {
                        for (int tileLayer = 1; tileLayer >= 0; --tileLayer) {
                            final int tileSetCount = MainCanvas.loadReader.readUnsignedByte();
                            MainCanvas.tileSetIds[tileLayer] = new int[tileSetCount];
                            MainCanvas.tileSetPaths[tileLayer] = new String[tileSetCount];
                            for (int i = 0; i < tileSetCount; ++i) {
                                MainCanvas.tileSetIds[tileLayer][i] = MainCanvas.loadReader.readUnsignedByte();
                                MainCanvas.tileSetPaths[tileLayer][i] = new StringBuffer().append("/").append(MainCanvas.loadReader.readUTF()).append(".png").toString();
                            }
                            final int coordCount = MainCanvas.loadReader.readUnsignedShort() >> 1;
                            MainCanvas.tileSetCoords[tileLayer] = new short[coordCount];
                            for (int j = 0; j < coordCount; ++j) {
                                MainCanvas.tileSetCoords[tileLayer][j] = MainCanvas.loadReader.readShort();
                            }
                        }
                        MainCanvas.loadStep = 15;
                    }
                    else if (MainCanvas.loadStep < 16) {
                        MainCanvas.loadReader.close();
                        MainCanvas.loadReader = null;
                        MainCanvas.loadStream = null;
                        MainCanvas.loadStep = 16;
                    }
                    else if (MainCanvas.loadStep < 17) {
                        MainCanvas.loadStep = 17;
                    }
                    else if (MainCanvas.loadStep < 25) {
                        // Step 17 loads tile set 1, step 21 tile set 0 and then the column counts
                        // of both.
                        final int tileSet = (MainCanvas.loadStep == 17) ? 1 : 0;
                        MainCanvas.tileImages[tileSet] = Image.createImage(MainCanvas.tileSetPaths[tileSet][0]);
                        if (MainCanvas.loadStep != 17) {
                            MainCanvas.tileCols[0] = (byte)(MainCanvas.tileImages[0].getWidth() / 20);
                            MainCanvas.tileCols[1] = (byte)(MainCanvas.tileImages[1].getWidth() / 20);
                        }
                        MainCanvas.loadStep += 4;
                    }
                    else if (MainCanvas.loadStep < 30) {
                        MainCanvas.loadStep = 30;
                    }
                    else if (MainCanvas.loadStep < 31) {
                        MainCanvas.loadStep = 31;
                    }
                    else if (MainCanvas.loadStep < 32) {
                        MainCanvas.loadStep = 32;
                    }
                    else if (MainCanvas.loadStep < 33) {
                        MainCanvas.loadStream = openResource("/image");
                        MainCanvas.loadReader = new DataInputStream(MainCanvas.loadStream);
                        MainCanvas.loadStep = 33;
                    }
                    else if (MainCanvas.loadStep < 34) {
                        final int imageCount = MainCanvas.loadReader.readUnsignedShort();
                        Animation.images = new Image[imageCount];
                        Animation.anims = new Animation[imageCount];
                        MainCanvas.loadStep = 34;
                    }
                    else if (MainCanvas.loadStep < 78) {
                        ++MainCanvas.loadStep;
                        // One image per frame until the stream reports no more.
                        if (!Animation.loadImage(MainCanvas.loadReader, MainCanvas.mapKey)) {
                            MainCanvas.loadStep = 78;
                        }
                    }
                    else if (MainCanvas.loadStep < 79) {
                        MainCanvas.loadReader.close();
                        MainCanvas.loadReader = null;
                        MainCanvas.loadStream = null;
                        MainCanvas.loadStep = 79;
                    }
                    else if (MainCanvas.loadStep < 80) {
                        MainCanvas.loadStream = openResource("/anim");
                        MainCanvas.loadReader = new DataInputStream(MainCanvas.loadStream);
                        MainCanvas.loadStep = 80;
                    }
                    else if (MainCanvas.loadStep < 88) {
                        Animation.loadAnim(MainCanvas.loadReader, MainCanvas.animKey);
                        MainCanvas.loadStep = 88;
                    }
                    else if (MainCanvas.loadStep < 89) {
                        MainCanvas.loadReader.close();
                        MainCanvas.loadReader = null;
                        MainCanvas.loadStream = null;
                        MainCanvas.loadStep = 89;
                    }
                    else if (MainCanvas.loadStep < 90) {
                        MainCanvas.loadStream = openResource("/actors");
                        MainCanvas.loadReader = new DataInputStream(MainCanvas.loadStream);
                        MainCanvas.loadStep = 90;
                    }
                    else {
                        if (MainCanvas.loadStep < 91) {
                            while (true) {
                                final int entryId = MainCanvas.loadReader.readUnsignedByte();
                                final int entryLength = MainCanvas.loadReader.readUnsignedShort();
                                if (entryId == levelIndex) {
                                    Sprite.loadAll(MainCanvas.loadReader);
                                    Sprite.saveBuffer = new int[Sprite.sprites.length * 12];
                                    MainCanvas.loadStep = 91;
                                    break step;
                                }
                                MainCanvas.loadReader.skip(entryLength);
                            }
                        }
                        if (MainCanvas.loadStep < 92) {
                            final int sceneCount = MainCanvas.loadReader.readUnsignedShort();
                            MainCanvas.sceneData = new byte[sceneCount][];
                            for (int k = 0; k < sceneCount; ++k) {
                                MainCanvas.sceneData[k] = readBytes(MainCanvas.loadReader, MainCanvas.loadReader.readUnsignedShort());
                            }
                            MainCanvas.loadStep = 92;
                        }
                        else if (MainCanvas.loadStep < 93) {
                            final int scriptCount = MainCanvas.loadReader.readUnsignedByte();
                            MainCanvas.scripts = new short[scriptCount][][];
                            for (int l = 0; l < scriptCount; ++l) {
                                final int rowCount = MainCanvas.loadReader.readUnsignedByte();
                                MainCanvas.scripts[l] = new short[rowCount][];
                                for (int row = 0; row < rowCount; ++row) {
                                    final int rowLength = MainCanvas.loadReader.readUnsignedShort() >> 1;
                                    MainCanvas.scripts[l][row] = new short[rowLength];
                                    for (int col = 0; col < rowLength; ++col) {
                                        MainCanvas.scripts[l][row][col] = MainCanvas.loadReader.readShort();
                                    }
                                }
                            }
                            MainCanvas.sceneIndex = MainCanvas.loadReader.readUnsignedByte();
                            MainCanvas.loadStep = 93;
                        }
                        else if (MainCanvas.loadStep < 94) {
                            MainCanvas.loadReader.close();
                            MainCanvas.loadReader = null;
                            MainCanvas.loadStream = null;
                            MainCanvas.loadStep = 94;
                        }
                        else if (MainCanvas.loadStep < 95) {
                            loadStrings(MainCanvas.sceneIndex);
                            MainCanvas.loadStep = 95;
                        }
                        else if (MainCanvas.loadStep < 96) {
                            createBuffers();
                            MainCanvas.stats = new int[6];
                            MainCanvas.savedStats = new int[6];
                            MainCanvas.loadStep = 96;
                        }
                        else if (MainCanvas.loadStep < 97) {
                            // Devices with more heap get bigger image caches.
                            if (Runtime.getRuntime().totalMemory() > 800000L) {
                                Animation.setBudget(1, 128);
                                Animation.setBudget(0, 512);
                                Animation.setBudget(3, 1024);
                            }
                            else {
                                Animation.setBudget(1, 85);
                                Animation.setBudget(0, 341);
                                Animation.setBudget(3, 682);
                            }
                            MainCanvas.loadStep = 97;
                        }
                        else if (MainCanvas.loadStep < 98) {
                            if (MainCanvas.specialLevel) {
                                // Bits 30 and up of the sound mask pick the level's music.
                                loadSounds(0x18C37044L | 1L << 30 + MainCanvas.levelIndex);
                            }
                            else {
                                loadSounds(0x1B537FBFL | 1L << 30 + MainCanvas.levelIndex);
                            }
                            MainCanvas.loadStep = 98;
                        }
                        else if (MainCanvas.loadStep < 99) {
                            MainCanvas.netImage = Image.createImage("/net.png");
                            MainCanvas.loadStep = 99;
                        }
                        else {
                            ++MainCanvas.loadStep;
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
        System.gc();
    }
    
    private static void loadMenuAssets() {
        try {
            final long imageKey = (MainCanvas.screen == 0) ? 15032385536L : 6442450944L;
            MainCanvas.loadStream = openResource("/menuimage");
            MainCanvas.loadReader = new DataInputStream(MainCanvas.loadStream);
            final int count = MainCanvas.loadReader.readUnsignedShort();
            Animation.images = new Image[count];
            Animation.anims = new Animation[count];
            while (Animation.loadImage(MainCanvas.loadReader, imageKey)) {}
            MainCanvas.loadReader.close();
            MainCanvas.loadReader = null;
            MainCanvas.loadStream = null;
            MainCanvas.loadStream = openResource("/menuanim");
            MainCanvas.loadReader = new DataInputStream(MainCanvas.loadStream);
            Animation.loadAnim(MainCanvas.loadReader, imageKey);
            MainCanvas.loadReader.close();
            MainCanvas.loadReader = null;
            MainCanvas.loadStream = null;
            Animation.setBudget(0, 512);
            loadSounds(604209152L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Starts a scripted scene. keepLeadPos keeps the lead sprite where it is; shiftWaypoints shifts all waypoints by how
     * far the second sprite is from its scripted place.
     */
    public static void setScene(final int sceneId, final boolean keepLeadPos, final boolean shiftWaypoints) {
        MainCanvas.activeScene = sceneId;
        MainCanvas.sceneTicks = -1;
        MainCanvas.sceneTriggered = false;
        MainCanvas.sceneWaiting = false;
        MainCanvas.skipScene = false;
        final short[][] script = MainCanvas.scripts[sceneId];
        int playerInScene = 0;
        int shiftX = 0;
        int shiftY = 0;
        for (int i = 0; i < script.length; ++i) {
            final short[] track = script[i];
            final Sprite sprite = Sprite.sprites[track[0]];
            sprite.scriptIndex = i;
            // Bit 0x40000000 marks a sprite as scripted; cleared when the scene ends.
            sprite.flags |= 0x40000000;
            if (i != 0) {
                sprite.activate();
            }
            if (sprite == Sprite.player) {
                playerInScene = 1;
                MainCanvas.sceneWaiting = true;
                if ((sprite.animId == 11 || sprite.animId == 12 || sprite.animId == 13) && !MainCanvas.specialLevel) {
                    sprite.playAnim(0);
                    sprite.snapToGround();
                }
            }
            else if (sprite.type == 42) {
                if (sprite.params[0] == 5) {
                    MainCanvas.weaponHint = 14;
                }
                else if (sprite.params[0] == 4) {
                    MainCanvas.weaponHint = 11;
                }
            }
            if (i == 1 && shiftWaypoints) {
                shiftX = sprite.posX - track[2];
                shiftY = sprite.posY - track[3];
            }
            if (!keepLeadPos && i == 0) {
                sprite.posX = track[2];
                sprite.posY = track[3];
            }
            else {
                track[2] = (short)sprite.posX;
                track[3] = (short)sprite.posY;
            }
        }
        if (playerInScene != 0) {
            setCameraFocus(Sprite.sprites[script[0][0]], 1, false);
        }
        if (shiftWaypoints) {
            for (int j = 0; j < script.length; ++j) {
                final short[] track = script[j];
                // Waypoints start at index 5, four shorts each, with x and y in the second and
                // third.
                for (int k = 5; k < track.length; k += 4) {
                    track[k + 1] += shiftX;
                    track[k + 2] += shiftY;
                }
            }
        }
        MainCanvas.counters[26] = 0;
    }
    
    /**
     * Returns bit 0x20 of a tile when set and bit 0x40 is not; outside the map returns 0.
     */
    public static int tileFlagAt(final int x, final int y) {
        final int tileCol = x / 20;
        final int tileRow = y / 20;
        if (tileCol < MainCanvas.mapWidth && x >= 0) {
            if (tileRow < MainCanvas.mapHeight && y >= 0) {
                final int tileFlags;
                // Tiles keep flag bits 0x20 and 0x40 above the value bits.
                if ((tileFlags = (MainCanvas.tileData[tileRow * MainCanvas.mapWidth + tileCol] & 0x60)) != 0 && (tileFlags & 0x40) == 0x0) {
                    return tileFlags;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }
    
    public static void setTileFlag(final int x, final int y, final int w, final int h, final boolean clearFlag) {
        final int tileCol = x / 20;
        final int tileRow = y / 20;
        int rowStart = tileRow * MainCanvas.mapWidth + tileCol;
        final int rows = h / 20;
        final int cols = w / 20;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                if (clearFlag) {
                    MainCanvas.tileData[rowStart + j] &= 0xFFFFFFBF;
                }
                else {
                    MainCanvas.tileData[rowStart + j] |= 0x40;
                }
            }
            rowStart += MainCanvas.mapWidth;
        }
    }
    
    /**
     * Outside the map returns -1.
     */
    public static byte tileValueAt(final int x, final int y) {
        final int tileCol = x / 20;
        final int tileRow = y / 20;
        if (tileCol < MainCanvas.mapWidth && x >= 0) {
            if (tileRow < MainCanvas.mapHeight && y >= 0) {
                return (byte)(MainCanvas.tileData[tileRow * MainCanvas.mapWidth + tileCol] & 0xFFFFFF9F);
            }
            return -1;
        }
        return -1;
    }
    
    // overwritten cells are recorded so restoreTiles can restore them
    public static void setTiles(final int x, final int y, final int rows, final int cols, final byte value) {
        int rowStart = (y / 20) * MainCanvas.mapWidth + x / 20;
        for (int i = 0; i < rows; ++i) {
            int cell = rowStart;
            for (int j = 0; j < cols; ++j) {
                final byte oldValue = MainCanvas.tileData[cell];
                // Tiles of value 16 are not recorded; restoreTiles sets every 16 to 0.
                if (value != 16 && oldValue != 16) {
                    MainCanvas.undoCells[MainCanvas.undoCount] = (short)cell;
                    MainCanvas.undoValues[MainCanvas.undoCount] = oldValue;
                    ++MainCanvas.undoCount;
                }
                MainCanvas.tileData[cell] = (byte)(value | MainCanvas.tileData[cell] & 0x60);
                ++cell;
            }
            rowStart += MainCanvas.mapWidth;
        }
    }
    
    /**
     * Undo runs newest first so a cell written twice ends up with its oldest value.
     */
    private static void restoreTiles() {
        while (MainCanvas.undoCount-- > 0) {
            try {
                MainCanvas.tileData[MainCanvas.undoCells[MainCanvas.undoCount]] = MainCanvas.undoValues[MainCanvas.undoCount];
            }
            catch (Exception ex) {}
        }
        MainCanvas.undoCount = 0;
        for (int i = MainCanvas.tileData.length - 1; i >= 0; --i) {
            if (MainCanvas.tileData[i] == 16) {
                MainCanvas.tileData[i] = 0;
            }
        }
    }
    
    private static void createBuffers() {
        MainCanvas.bufferW = 260;
        MainCanvas.bufferH = 240;
        MainCanvas.viewBufX = 0;
        MainCanvas.viewBufY = 30;
        MainCanvas.viewW = 240;
        MainCanvas.viewH = 220;
        MainCanvas.bufferW = 260;
        MainCanvas.bufferH = 240;
        MainCanvas.scrollBuffer = Image.createImage(MainCanvas.bufferW, MainCanvas.bufferH);
        MainCanvas.scrollGfx = MainCanvas.scrollBuffer.getGraphics();
        MainCanvas.popupBuffer = Image.createImage(240, 80);
        (MainCanvas.popupGfx = MainCanvas.popupBuffer.getGraphics()).setColor(0);
        MainCanvas.popupGfx.fillRect(0, 0, 240, 80);
        MainCanvas.hudBuffer = Image.createImage(240, 31);
        (MainCanvas.hudGfx = MainCanvas.hudBuffer.getGraphics()).setColor(0);
        // hudBuffer is 31 high; the rest of the fill is clipped.
        MainCanvas.hudGfx.fillRect(0, 0, 240, 80);
        MainCanvas.needRefill = true;
    }
    
    // the scroll buffer wraps around, so the view may be blitted in up to four parts
    private static void refreshView(final int x, final int y) {
        final int firstCol = x / 20;
        final int firstRow = y / 20;
        final int lastCol = (x + MainCanvas.viewW) / 20;
        final int lastRow = (y + MainCanvas.viewH) / 20;
        if (MainCanvas.needRefill) {
            MainCanvas.needRefill = false;
            redrawRegion(firstCol, firstRow, lastCol, lastRow);
            MainCanvas.viewX0 = firstCol;
            MainCanvas.viewY0 = firstRow;
            MainCanvas.viewX1 = lastCol;
            MainCanvas.viewY1 = lastRow;
        }
        else {
            if (MainCanvas.viewX0 != firstCol || MainCanvas.viewX1 != lastCol) {
                int fromCol;
                int toCol;
                // Moving left or up draws the new leading strip; moving right or down draws the
                // new trailing one.
                if (MainCanvas.viewX0 >= firstCol && MainCanvas.viewX1 >= lastCol) {
                    fromCol = firstCol;
                    toCol = MainCanvas.viewX0 - 1;
                }
                else {
                    fromCol = MainCanvas.viewX1 + 1;
                    toCol = lastCol;
                }
                redrawRegion(fromCol, firstRow, toCol, lastRow);
                MainCanvas.viewX0 = firstCol;
                MainCanvas.viewX1 = lastCol;
            }
            if (MainCanvas.viewY0 != firstRow || MainCanvas.viewY1 != lastRow) {
                int fromRow;
                int toRow;
                if (MainCanvas.viewY0 >= firstRow && MainCanvas.viewY1 >= lastRow) {
                    fromRow = firstRow;
                    toRow = MainCanvas.viewY0 - 1;
                }
                else {
                    fromRow = MainCanvas.viewY1 + 1;
                    toRow = lastRow;
                }
                redrawRegion(firstCol, fromRow, lastCol, toRow);
                MainCanvas.viewY0 = firstRow;
                MainCanvas.viewY1 = lastRow;
            }
        }
        // Example: camera x 250 with buffer width 260 starts at 250 and the view wraps after 10
        // pixels.
        final int srcX = (x + MainCanvas.bufferW) % MainCanvas.bufferW;
        final int srcY = (y + MainCanvas.bufferH) % MainCanvas.bufferH;
        final int endX = (x + MainCanvas.viewW) % MainCanvas.bufferW;
        final int endY = (y + MainCanvas.viewH) % MainCanvas.bufferH;
        if (endX > srcX) {
            if (endY > srcY) {
                Animation.drawImageRegion(MainCanvas.gfx, MainCanvas.scrollBuffer, srcX, srcY, MainCanvas.viewW, MainCanvas.viewH, 0, MainCanvas.viewBufX, MainCanvas.viewBufY);
                return;
            }
            Animation.drawImageRegion(MainCanvas.gfx, MainCanvas.scrollBuffer, srcX, srcY, MainCanvas.viewW, MainCanvas.viewH - endY, 0, MainCanvas.viewBufX, MainCanvas.viewBufY);
            Animation.drawImageRegion(MainCanvas.gfx, MainCanvas.scrollBuffer, srcX, 0, MainCanvas.viewW, endY, 0, MainCanvas.viewBufX, MainCanvas.viewBufY + MainCanvas.viewH - endY);
            return;
        }
        if (endY > srcY) {
            Animation.drawImageRegion(MainCanvas.gfx, MainCanvas.scrollBuffer, srcX, srcY, MainCanvas.viewW - endX, MainCanvas.viewH, 0, MainCanvas.viewBufX, MainCanvas.viewBufY);
            Animation.drawImageRegion(MainCanvas.gfx, MainCanvas.scrollBuffer, 0, srcY, endX, MainCanvas.viewH, 0, MainCanvas.viewBufX + MainCanvas.viewW - endX, MainCanvas.viewBufY);
            return;
        }
        Animation.drawImageRegion(MainCanvas.gfx, MainCanvas.scrollBuffer, srcX, srcY, MainCanvas.viewW - endX, MainCanvas.viewH - endY, 0, MainCanvas.viewBufX, MainCanvas.viewBufY);
        Animation.drawImageRegion(MainCanvas.gfx, MainCanvas.scrollBuffer, srcX, 0, MainCanvas.viewW - endX, endY, 0, MainCanvas.viewBufX, MainCanvas.viewBufY + MainCanvas.viewH - endY);
        Animation.drawImageRegion(MainCanvas.gfx, MainCanvas.scrollBuffer, 0, srcY, endX, MainCanvas.viewH - endY, 0, MainCanvas.viewBufX + MainCanvas.viewW - endX, MainCanvas.viewBufY);
        Animation.drawImageRegion(MainCanvas.gfx, MainCanvas.scrollBuffer, 0, 0, endX, endY, 0, MainCanvas.viewBufX + MainCanvas.viewW - endX, MainCanvas.viewBufY + MainCanvas.viewH - endY);
    }
    
    private static void redrawRegion(final int firstCol, final int firstRow, final int lastCol, final int lastRow) {
        final int startX = (firstCol * 20 + MainCanvas.bufferW) % MainCanvas.bufferW;
        int bufY = (firstRow * 20 + MainCanvas.bufferH) % MainCanvas.bufferH;
        final int mapW = MainCanvas.mapWidth;
        final int mapH = MainCanvas.mapHeight;
        for (int i = firstRow; i <= lastRow; ++i) {
            int bufX = startX;
            for (int j = firstCol; j <= lastCol; ++j) {
                int cell;
                if (j >= 0 && j < mapW && i >= 0 && i < mapH) {
                    cell = i * mapW + j;
                }
                else {
                    cell = -1;
                }
                Animation.setClip(MainCanvas.scrollGfx, bufX, bufY, 20, 20);
                if (cell >= 0) {
                    final byte transformBits = MainCanvas.tileHalves[cell >> 1];
                    final int tileFlag = MainCanvas.tileData[cell] & 0x60;
                    for (int k = 1; k >= 0; --k) {
                        final int tileId;
                        if ((tileId = (MainCanvas.tileLayers[k][cell] & 0xFF)) != 255) {
                            // two transform bits per layer, packed four per byte for two cells
                            int transform = 0;
                            // Example: odd cell, layer 1: 1 << (5 - 4 + 2) tests bit 3 and bit 2.
                            final int bitMask = 1 << 5 - ((cell & 0x1) << 2) + (k << 1);
                            if ((transformBits & bitMask) != 0x0) {
                                transform = 1;
                            }
                            if ((transformBits & bitMask >> 1) != 0x0) {
                                transform |= 0x2;
                            }
                            final int coord = MainCanvas.tileSetCoords[k][tileId] & 0xFF;
                            final byte setCols = MainCanvas.tileCols[k];
                            final int srcY = coord / setCols * 20;
                            final int srcX = coord % setCols * 20;
                            // Flag 0x40 hides layer 0 of a tile.
                            if (k != 0 || (tileFlag & 0x40) == 0x0) {
                                Animation.drawImageRegion(MainCanvas.scrollGfx, MainCanvas.tileImages[k], srcX, srcY, 20, 20, transform, bufX, bufY);
                            }
                        }
                        else if (k > 0) {
                            MainCanvas.scrollGfx.setColor(0);
                            MainCanvas.scrollGfx.fillRect(bufX, bufY, 20, 20);
                        }
                    }
                }
                else {
                    MainCanvas.scrollGfx.setColor(0);
                    MainCanvas.scrollGfx.fillRect(bufX, bufY, 20, 20);
                }
                bufX += 20;
                if (bufX >= MainCanvas.bufferW) {
                    bufX -= MainCanvas.bufferW;
                }
            }
            bufY += 20;
            if (bufY >= MainCanvas.bufferH) {
                bufY -= MainCanvas.bufferH;
            }
        }
    }
    
    public static void addCameraBump(final int offset) {
        MainCanvas.camBump += offset;
    }
    
    public static void setCameraFocus(final Sprite cameraTarget, final int followMode, final boolean cameraSnap) {
        MainCanvas.followMode = followMode;
        MainCanvas.cameraTarget = cameraTarget;
        MainCanvas.cameraSnap = (cameraSnap || MainCanvas.cameraSnap);
    }
    
    /**
     * Centers the view on the point, clamped; a negative coordinate leaves that axis.
     */
    public static void setCameraPos(final int centerX, final int centerY) {
        if (centerX >= 0) {
            MainCanvas.camX = centerX - 120;
            MainCanvas.camX = clampInt(MainCanvas.camX, MainCanvas.camMinX, MainCanvas.camMaxX);
        }
        if (centerY >= 0) {
            MainCanvas.camY = centerY - 110;
            MainCanvas.camY = clampInt(MainCanvas.camY, MainCanvas.camMinY, MainCanvas.camMaxY);
        }
    }
    
    private static boolean isPassable(final int tileValue) {
        if (tileValue != -127 && tileValue != -1 && tileValue != -125 && tileValue != -124 && tileValue != 2) {
            return false;
        }
        return true;
    }
    
    public static void focusCamera(final Sprite sprite) {
        final int animId = sprite.animId;
        if (MainCanvas.specialLevel) {
            MainCanvas.targetCamY = sprite.posY - 110;
            if (Sprite.player.dashing) {
                if (MainCanvas.activeScene < 0) {
                    MainCanvas.targetCamX = sprite.posX - 30;
                }
                else {
                    MainCanvas.targetCamX = MainCanvas.camX;
                }
            }
            else {
                MainCanvas.targetCamX = sprite.posX - 120;
            }
        }
        else if (animId == 17 || animId == 35 || animId == 19 || animId == -8 || animId == 66 || animId == 82 || animId == 83 || animId == 76 || animId == 77 || animId == 103 || animId == -20 || animId == 40) {
            MainCanvas.targetCamY = sprite.posY - 176;
            if (sprite.facingLeft) {
                MainCanvas.targetCamX = sprite.posX - 192;
            }
            else {
                MainCanvas.targetCamX = sprite.posX - 48;
            }
        }
        else if (animId == 68 || animId == 69 || animId == -28 || animId == 64) {
            MainCanvas.targetCamY = sprite.posY - 110 + 20;
            if (sprite.facingLeft) {
                MainCanvas.targetCamX = sprite.posX - 120;
            }
            else {
                MainCanvas.targetCamX = sprite.posX - 120;
            }
        }
        else if (animId == 128) {
            MainCanvas.targetCamY = sprite.posY - 88;
            if (sprite.facingLeft) {
                MainCanvas.targetCamX = sprite.posX - 120;
            }
            else {
                MainCanvas.targetCamX = sprite.posX - 120;
            }
        }
        else if (animId == 65 || animId == 66 || animId == 83) {
            MainCanvas.targetCamY = sprite.posY - 176;
            if (sprite.facingLeft) {
                MainCanvas.targetCamX = sprite.posX - 120;
            }
            else {
                MainCanvas.targetCamX = sprite.posX - 120;
            }
        }
        else if (animId != 16 && animId != -29 && animId != 15) {
            // look down for the floor below the sprite
            MainCanvas.targetCamY = (sprite.posY / 20 + 1) * 20;
            MainCanvas.targetCamX = sprite.posX;
            while (!isPassable(tileValueAt(MainCanvas.targetCamX, MainCanvas.targetCamY))) {
                MainCanvas.targetCamY += 20;
            }
            MainCanvas.targetCamY -= 180;
            if (sprite.facingLeft) {
                MainCanvas.targetCamX = sprite.posX - 192;
            }
            else {
                MainCanvas.targetCamX = sprite.posX - 48;
            }
        }
        MainCanvas.targetCamX = clampInt(MainCanvas.targetCamX, MainCanvas.camMinX, MainCanvas.camMaxX);
        MainCanvas.targetCamY = clampInt(MainCanvas.targetCamY, MainCanvas.camMinY, MainCanvas.camMaxY);
    }
    
    private static void updateCamera() {
        if (0 == MainCanvas.followMode) {
            if (MainCanvas.focusSprite != null) {
                final Sprite player = Sprite.player;
                if ((MainCanvas.focusSprite.flags & 0x20) != 0x0 && (player.isAlive() || (MainCanvas.camMinX == 0 && MainCanvas.camMinY == 0))) {
                    // With a focus sprite the camera is locked to the 240-pixel screen cell
                    // holding the player.
                    final int centerX = player.posX + player.directed((player.hitBox[0] + player.hitBox[2]) / 2);
                    final int left = centerX - centerX % 240;
                    int centerY = player.posY + (player.hitBox[1] + player.hitBox[3]) / 2;
                    if (player.animId == -29 || player.animId == 15 || player.animId == 16) {
                        centerY -= 20;
                    }
                    final int top = centerY - centerY % 240;
                    final int right = left + 240;
                    final int bottom = top + 240;
                    if (right - 240 != MainCanvas.camMaxX || bottom - 220 != MainCanvas.camMaxY) {
                        setCameraBounds(left, top, right, bottom);
                    }
                }
            }
            if (MainCanvas.camMaxY - MainCanvas.camMinY > 0 || MainCanvas.camMaxX - MainCanvas.camMinX > 0) {
                focusCamera(MainCanvas.cameraTarget);
                if (MainCanvas.cameraSnap) {
                    MainCanvas.cameraSnap = false;
                    MainCanvas.camX = MainCanvas.targetCamX;
                    MainCanvas.camY = MainCanvas.targetCamY;
                    MainCanvas.needRefill = true;
                }
                else {
                    final int gapX;
                    // Horizontal speed builds by 4 a frame to at most 16; close to the target it
                    // moves half the gap.
                    if (Math.abs(gapX = MainCanvas.targetCamX - MainCanvas.camX) > 16) {
                        final int stepX = 16 * gapX / Math.abs(gapX);
                        if (Math.abs(MainCanvas.camVelX) < Math.abs(stepX)) {
                            MainCanvas.camVelX += 4 * stepX / Math.abs(stepX);
                        }
                        else {
                            MainCanvas.camVelX = stepX;
                        }
                    }
                    else {
                        MainCanvas.camVelX = gapX / 2;
                    }
                    final int gapY;
                    // Vertical speed caps at 40; animation 128 jumps straight to the cap.
                    if (Math.abs(gapY = MainCanvas.targetCamY - MainCanvas.camY) > 40) {
                        final int stepY = 40 * gapY / Math.abs(gapY);
                        if (Math.abs(MainCanvas.camVelY) < Math.abs(stepY) && MainCanvas.cameraTarget.animId != 128) {
                            MainCanvas.camVelY += 4 * stepY / Math.abs(stepY);
                        }
                        else {
                            MainCanvas.camVelY = stepY;
                        }
                    }
                    else {
                        MainCanvas.camVelY = gapY / 2;
                    }
                    MainCanvas.camX += MainCanvas.camVelX;
                    MainCanvas.camY += MainCanvas.camVelY;
                }
                MainCanvas.cameraDirty = true;
                MainCanvas.cameraMoved = true;
            }
            MainCanvas.camX = clampInt(MainCanvas.camX, MainCanvas.camMinX, MainCanvas.camMaxX);
            MainCanvas.camY = clampInt(MainCanvas.camY, MainCanvas.camMinY, MainCanvas.camMaxY);
            // camBump is a shake offset applied once after clamping.
            MainCanvas.camY += MainCanvas.camBump;
            MainCanvas.camBump = 0;
        }
        else {
            MainCanvas.cameraDirty = true;
            MainCanvas.cameraMoved = true;
        }
    }
    
    /**
     * Moves up to maxStep pixels a step keeping direction; returns true once at the target.
     */
    public static boolean moveCameraToward(final int destX, final int destY, final int maxStep) {
        final int dx = destX - MainCanvas.camX;
        final int dy = destY - MainCanvas.camY;
        int stepX = Math.abs(dx);
        int stepY = Math.abs(dy);
        if (stepX >= stepY) {
            if (stepX > maxStep) {
                stepY = maxStep * stepY / stepX;
                stepX = maxStep;
            }
        }
        else if (stepY > maxStep) {
            stepX = maxStep * stepX / stepY;
            stepY = maxStep;
        }
        int moveX;
        if (dx < 0) {
            moveX = -stepX;
        }
        else {
            moveX = stepX;
        }
        int moveY;
        if (dy < 0) {
            moveY = -stepY;
        }
        else {
            moveY = stepY;
        }
        MainCanvas.camX += moveX;
        MainCanvas.camY += moveY;
        if (moveX == 0 && moveY == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Takes the world edges and stores camera limits for a 240 by 220 view, forcing a snap when
     * they change.
     */
    public static void setCameraBounds(final int minX, final int minY, final int right, final int bottom) {
        final int maxX = right - 240;
        final int maxY = bottom - 220;
        if (MainCanvas.camMinX != minX || MainCanvas.camMaxX != maxX || MainCanvas.camMinY != minY || MainCanvas.camMaxY != maxY) {
            MainCanvas.camMinX = minX;
            MainCanvas.camMaxX = maxX;
            MainCanvas.camMinY = minY;
            MainCanvas.camMaxY = maxY;
            MainCanvas.cameraSnap = true;
            if (MainCanvas.cameraTarget != null) {
                updateCamera();
            }
            MainCanvas.cameraDirty = true;
            MainCanvas.cameraMoved = true;
        }
    }
    
    public static int screenCellIndex(final int x, final int y) {
        return y / 240 * 100 + x / 240;
    }
    
    public static byte[] readBytes(final DataInputStream dataInputStream, final int length) throws Exception {
        final byte[] data = new byte[length];
        dataInputStream.read(data);
        return data;
    }
    
    public static int clampInt(final int value, final int low, final int high) {
        return Math.min(Math.max(value, low), high);
    }
    
    /**
     * Inclusive range; order of bounds does not matter.
     */
    public static int randomRange(int low, int high) {
        if (high == low) {
            return low;
        }
        if (high < low) {
            final int swap = low;
            low = high;
            high = swap;
        }
        int random;
        if ((random = MainCanvas.rng.nextInt()) < 0) {
            // Integer.MIN_VALUE stays negative here.
            random = -random;
        }
        return random % (high - low + 1) + low;
    }
    
    /**
     * Binary search for the highest set bit; valid for positive values below 2^25, and key masks
     * stay below 2^19.
     */
    private static int highestBitIndex(final int value) {
        int bit;
        int limit8;
        if (value >= 65536) {
            bit = 16;
            limit8 = 16777216;
        }
        else {
            bit = 0;
            limit8 = 256;
        }
        int limit4;
        if (value >= limit8) {
            bit += 8;
            limit4 = limit8 << 4;
        }
        else {
            limit4 = limit8 >> 4;
        }
        int limit2;
        if (value >= limit4) {
            bit += 4;
            limit2 = limit4 << 2;
        }
        else {
            limit2 = limit4 >> 2;
        }
        int limit1;
        if (value >= limit2) {
            bit += 2;
            limit1 = limit2 << 1;
        }
        else {
            limit1 = limit2 >> 1;
        }
        if (value >= limit1) {
            ++bit;
        }
        return bit;
    }
    
    // fixed-point square root by Newton iteration
    public static int isqrt(final int a) {
        int guess = a;
        while (true) {
            final int next = guess + a / guess * 256 >> 1;
            if (((guess >= next) ? (guess - next) : (next - guess)) < 256) {
                return guess;
            }
            guess = next;
        }
    }
    
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int minor;
        int major;
        if (dx < dy) {
            minor = dx;
            major = dy;
        }
        else {
            minor = dy;
            major = dx;
        }
        // About max*0.96 + min*0.4, a cheap distance.
        return (major << 8) - (major << 3) - (major << 1) + (minor << 6) + (minor << 5) + (minor << 2) + (minor << 1) >> 8;
    }
    
    public static int approxHypot(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        final int minor = (dx > dy) ? dy : dx;
        // Another cheap distance: a + b minus 5/8 of the smaller.
        return dx + dy - (minor >> 1) - (minor >> 2) + (minor >> 3);
    }
    
    /**
     * Degrees to fixed-point sine when sine is true, cosine when false, from a 0 to 90 table.
     */
    public static int trig(int degrees, final boolean sine) {
        int sign = 1;
        if (degrees > 360 || degrees < -360) {
            degrees %= 360;
        }
        if (degrees < 0) {
            degrees += 360;
        }
        if (sine) {
            if (degrees > 180) {
                degrees -= 180;
                sign = -1;
            }
            if (degrees > 90) {
                degrees = 180 - degrees;
            }
            return MainCanvas.sinTable[degrees] * sign;
        }
        if (degrees > 180) {
            degrees = 360 - degrees;
        }
        if (degrees > 90) {
            degrees = 180 - degrees;
            sign = -1;
        }
        return MainCanvas.sinTable[90 - degrees] * sign;
    }
    
    public static int atan2Degrees(int x, int y) {
        int negX = 0;
        int negY = 0;
        if (x < 0) {
            x = 0 - x;
            negX = 1;
        }
        if (y < 0) {
            y = 0 - y;
            negY = 1;
        }
        if (x == 0) {
            if (negY == 1) {
                return 270;
            }
            return 90;
        }
        if (y == 0) {
            if (negX == 1) {
                return 180;
            }
            return 0;
        }
        // Example: y equal to x gives 65536 and walks the tangent table to about 45.
        final int ratio = (y << 16) / x;
        int i;
        for (i = 1; i < 90 && ratio >= MainCanvas.tanTable[i]; ++i) {}
        if (negX == 0) {
            if (negY == 0) {
                return i;
            }
            return 360 - i;
        }
        if (negY == 0) {
            return 180 - i;
        }
        return 180 + i;
    }
    
    /**
     * Index 3 counts alarms and can end the level; 5 starts and 6 stops the timer and builds the
     * score.
     */
    public static void addStat(final int statId) {
        switch (statId) {
            case 3: {
                if (++MainCanvas.alarmCount > MainCanvas.alarmLimits[MainCanvas.difficulty]) {
                    setGameState((byte)15, 74);
                }
                break;
            }
            case 5: {
                MainCanvas.stats[5] = (int)(System.currentTimeMillis() / 1000L);
                return;
            }
            case 6: {
                MainCanvas.stats[5] = (int)(System.currentTimeMillis() / 1000L - MainCanvas.stats[5]);
                MainCanvas.stats[0] -= MainCanvas.stats[1];
                MainCanvas.scoreBreakdown = new int[6];
                int multiplier = 1;
                // The multiplier doubles per difficulty; example difficulty 3 gives 8.
                for (int i = 0; i < MainCanvas.difficulty; ++i) {
                    multiplier *= 2;
                }
                if ((MainCanvas.cheatFlags & 0x80) != 0x0) {
                    multiplier = 0;
                }
                MainCanvas.scoreBreakdown[0] = MainCanvas.stats[0] * MainCanvas.scoreWeights[0] * multiplier;
                MainCanvas.scoreBreakdown[1] = MainCanvas.stats[1] * MainCanvas.scoreWeights[1] * multiplier;
                MainCanvas.scoreBreakdown[2] = MainCanvas.stats[2] * MainCanvas.scoreWeights[2] * multiplier;
                int alarmPenalty;
                if ((alarmPenalty = MainCanvas.stats[3] * MainCanvas.scoreWeights[3]) < -1000) {
                    alarmPenalty = -1000;
                }
                MainCanvas.scoreBreakdown[3] = alarmPenalty * multiplier;
                int retryPenalty;
                if ((retryPenalty = MainCanvas.stats[4] * MainCanvas.scoreWeights[4]) < -1000) {
                    retryPenalty = -1000;
                }
                MainCanvas.scoreBreakdown[4] = retryPenalty * multiplier;
                int timeBonus = 2000;
                // Finishing in under 180 seconds doubles the time bonus.
                if (MainCanvas.stats[5] < 180) {
                    timeBonus = 4000;
                }
                MainCanvas.scoreBreakdown[5] = timeBonus * multiplier;
                return;
            }
        }
        ++MainCanvas.stats[statId];
    }
    
    private static void drawStats(final Graphics graphics) {
        Animation.setClip(graphics, 0, 0, 240, 300);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 300);
        drawTextId(graphics, 55, 120, 38, 1, 0, 0);
        Animation.setClip(graphics, 0, 0, 240, 300);
        graphics.setColor(-12303292);
        graphics.drawRoundRect(7, 58, 224, 224, 2, 2);
        drawTextId(graphics, 43, 120, 62, 17, 0, 0);
        int totalScore = 0;
        for (int i = 0; i < 6; ++i) {
            final int rowY = 46 + (i + 2) * 16;
            drawTextId(graphics, 44 + i, 15, rowY, 20, 0, 0);
            String valueText = new StringBuffer().append("").append(MainCanvas.stats[i]).toString();
            if (44 + i == 49) {
                if (MainCanvas.stats[i] >= 60) {
                    int seconds = MainCanvas.stats[i];
                    int minutes = 0;
                    while (seconds >= 60) {
                        seconds -= 60;
                        ++minutes;
                    }
                    valueText = new StringBuffer().append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                }
                else if (MainCanvas.stats[i] < 10) {
                    valueText = new StringBuffer().append("0:0").append(valueText).toString();
                }
                else {
                    valueText = new StringBuffer().append("0:").append(valueText).toString();
                }
            }
            drawString(graphics, valueText, 178, rowY, 24, 0, 0);
            final String scoreText = new StringBuffer().append("").append(MainCanvas.scoreBreakdown[i]).toString();
            totalScore += MainCanvas.scoreBreakdown[i];
            drawString(graphics, scoreText, 222, rowY, 24, 0, 0);
        }
        Animation.setClip(graphics, 0, 0, 240, 300);
        graphics.drawLine(7, 174, 231, 174);
        drawTextId(graphics, 50, 15, 182, 20, 0, 0);
        drawString(graphics, new StringBuffer().append("").append(totalScore).toString(), 222, 182, 24, 0, 0);
        if ((MainCanvas.frameCounter / 4L & 0x1L) == 0x0L) {
            drawWrappedText(graphics, 51, 120, 226, 240, 1, 1000, 1000, 0, 0, 17, 0);
        }
    }
    
    private static void drawHudBuffers(final Graphics graphics) {
        graphics.drawImage(MainCanvas.popupBuffer, 0, 250, 0);
        graphics.setClip(0, 0, 240, 300);
        graphics.drawImage(MainCanvas.hudBuffer, 0, 0, 0);
    }
    
    public static void drawHudAnim(final int anim, int value, final int maxValue) {
        if (!MainCanvas.hudInitialized) {
            MainCanvas.hudInitialized = !MainCanvas.hudInitialized;
            drawHudAnim(0, 0, 0);
            drawHudAnim(30, 0, 0);
        }
        final Animation hudAnim = Animation.anims[18];
        switch (anim) {
            case 2: {
                // Health gauge: frame picked from hit points over max; example 28 max on an
                // 8-frame row gives 4 per frame.
                final int perFrame = maxValue / (hudAnim.frameCount(anim) - 1);
                value = (value + perFrame - 1) / perFrame;
                break;
            }
            case 30: {
                hudAnim.draw(MainCanvas.hudGfx, 120, 0, anim, 0, true);
                return;
            }
            case 100: {
                MainCanvas.popupGfx.setColor(-16777216);
                MainCanvas.popupGfx.fillRect(187, 10, 48, 2);
                MainCanvas.popupGfx.setColor(16711680);
                MainCanvas.popupGfx.fillRect(187, 10, value * 48 / 100, 2);
                return;
            }
            default: {
                break;
            }
        }
        hudAnim.draw(MainCanvas.popupGfx, 120, 0, anim, (value >= 0) ? value : 0, false);
    }
    
    public static void showBreathGauge(final int breath, final boolean breathGaugeOn) {
        MainCanvas.breathGaugeOn = breathGaugeOn;
        if (MainCanvas.breathGaugeOn && Sprite.player.health > 0) {
            int gaugeFrame = breath / 8;
            if (breath > 0 && gaugeFrame == 0) {
                gaugeFrame = 1;
            }
            else if (breath < 0) {
                gaugeFrame = 0;
            }
            if (gaugeFrame > 0) {
                drawHudAnim(13, gaugeFrame, 28);
            }
            else {
                drawHudAnim(14, 0, 0);
                drawHudAnim(2, Sprite.player.health, Sprite.player.maxHealth);
            }
        }
        else {
            drawHudAnim(14, 0, 0);
            drawHudAnim(2, Sprite.player.health, Sprite.player.maxHealth);
        }
    }
    
    private static void updatePickup() {
        if (MainCanvas.pendingPickup != 0) {
            final Sprite sprite;
            if ((sprite = Sprite.sprites[MainCanvas.pendingPickup]).type == 24 && sprite.params[0] == 4) {
                setGameState((byte)9, 0);
                MainCanvas.pendingPickup = 0;
                return;
            }
            if (MainCanvas.counters[13] <= 0) {
                setGameState((byte)0, 0);
            }
        }
    }
    
    /**
     * Past the end of input the decoder reads 0xFF bytes rather than failing.
     */
    private static int readRangeByte() {
        if (MainCanvas.inputPos == MainCanvas.inputLength) {
            return 255;
        }
        return MainCanvas.decodeInput[MainCanvas.inputPos++] & 0xFF;
    }
    
    private static void initDecoder(final byte[] decodeInput, final int inputLength) {
        MainCanvas.decodeInput = decodeInput;
        MainCanvas.inputLength = inputLength;
        MainCanvas.inputPos = 0;
        MainCanvas.code = 0L;
        // Range starts at the full 32-bit span; five bytes fill code, the first of which is
        // usually zero.
        MainCanvas.range = 4294967295L;
        for (int i = 0; i < 5; ++i) {
            MainCanvas.code = (MainCanvas.code << 8 | (long)readRangeByte());
        }
    }
    
    private static int decodeBit(final int probIndex) {
        final long bound;
        // Probabilities are 11-bit; the bound splits range by the chance of a 0 bit.
        if (MainCanvas.code < (bound = (MainCanvas.range >> 11) * MainCanvas.probs[probIndex])) {
            MainCanvas.range = bound;
            // A 0 raises the probability by 1/32 of its distance to 2048; a 1 lowers it by 1/32.
            MainCanvas.probs[probIndex] += (short)(2048 - MainCanvas.probs[probIndex] >> 5);
            // Renormalise whenever range drops below 2^24 so precision is kept.
            if (MainCanvas.range < 16777216L) {
                MainCanvas.code = (MainCanvas.code << 8 | (long)readRangeByte());
                MainCanvas.range <<= 8;
            }
            return 0;
        }
        MainCanvas.range -= bound;
        MainCanvas.code -= bound;
        MainCanvas.probs[probIndex] -= (short)(MainCanvas.probs[probIndex] >> 5);
        if (MainCanvas.range < 16777216L) {
            MainCanvas.code = (MainCanvas.code << 8 | (long)readRangeByte());
            MainCanvas.range <<= 8;
        }
        return 1;
    }
    
    private static int decodeLiteral(final int base, byte matchByte) {
        int symbol = 1;
        do {
            final int matchBit = matchByte >> 7 & 0x1;
            matchByte <<= 1;
            // Matched-literal decoding: while the decoded bits agree with the match byte, a
            // separate set of slots is used; after the first mismatch it falls back to the plain
            // tree.
            final int bit = decodeBit(base + ((1 + matchBit << 8) + symbol));
            symbol = (symbol << 1 | bit);
            if (matchBit != bit) {
                while (symbol < 256) {
                    symbol = (symbol << 1 | decodeBit(base + symbol));
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }
    
    private static int decodeSymbol(final int base) {
        int symbol = 1;
        while ((symbol = (symbol << 1 | decodeBit(base + symbol))) < 256) {}
        return symbol;
    }
    
    private static int decodeBits(final int base, final int numBits) {
        int symbol = 1;
        for (int bitsLeft = numBits; bitsLeft > 0; --bitsLeft) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        // Bit tree of numBits levels; the leading marker bit is removed at the end, giving 0 to 2^numBits - 1.
        return symbol - (1 << numBits);
    }
    
    private static int decodeLength(final int base, final int posState) {
        // Length coder: 0 to 7 in a low tree per position state, 8 to 15 in a mid tree, 16 to 271
        // in a high tree.
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }
    
    /**
     * Reverse bit tree: the first decoded bit is the lowest bit of the result.
     */
    private static int decodeReverseBits(final int base, final int numBits) {
        int symbol = 1;
        int result = 0;
        for (int bitIndex = 0; bitIndex < numBits; ++bitIndex) {
            final int bit = decodeBit(base + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << bitIndex;
        }
        return result;
    }
    
    /**
     * Bits at fixed probability one half, working on local copies of range and code that are
     * stored back at the end.
     */
    private static int decodeDirectBits(final int numBits) {
        long range = MainCanvas.range;
        long code = MainCanvas.code;
        int result = 0;
        for (int i = numBits; i > 0; --i) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 0x1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | (long)readRangeByte();
            }
        }
        MainCanvas.range = range;
        MainCanvas.code = code;
        return result;
    }
    
    // LZMA decoder: lc, lp and pb are the literal context, literal position and position bits
    private static void decodeLzma(final int probBytes, final int lc, final int lp, final int pb, final byte[] buf, final int outSize) {
        final int length = buf.length;
        // Example: lc=3, lp=0 gives 1846 + 768*8 = 7990 probability slots.
        final int probCount = 1846 + (768 << lc + lp);
        final short[] probs = MainCanvas.probs;
        int state = 0;
        boolean prevWasMatch = false;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int pos = 0;
        final int posMask = (1 << pb) - 1;
        final int literalPosMask = (1 << lp) - 1;
        if (probBytes < probCount * 2) {
            return;
        }
        for (int i = 0; i < probCount; ++i) {
            probs[i] = 1024;
        }
        initDecoder(buf, length);
        while (pos < outSize) {
            final int posState = pos & posMask;
            // Bit 0 of the match flag means a literal byte follows; the flag is indexed by state
            // and position.
            if (decodeBit((state << 4) + posState) == 0) {
                // Literal context mixes the low position bits with the top lc bits of the previous
                // byte.
                final int literalBase = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                // State update after a literal: states below 4 reset to 0, 4 to 9 drop by 3, 10
                // and above drop by 6.
                if (state < 4) {
                    state = 0;
                }
                else if (state < 10) {
                    state -= 3;
                }
                else {
                    state -= 6;
                }
                // Right after a match the literal is coded against the byte at distance rep0,
                // which changes the probability slots used.
                if (prevWasMatch) {
                    prevByte = (decodeLiteral(literalBase, MainCanvas.outBuf[pos - rep0]) & 0xFF);
                    prevWasMatch = false;
                }
                else {
                    prevByte = (decodeSymbol(literalBase) & 0xFF);
                }
                MainCanvas.outBuf[pos++] = (byte)prevByte;
                continue;
            }
            prevWasMatch = true;
            int len;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // Short rep: copies one byte from rep0 and does not read a length.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = (state < 7) ? 9 : 11;
                        prevByte = (MainCanvas.outBuf[pos - rep0] & 0xFF);
                        MainCanvas.outBuf[pos++] = (byte)prevByte;
                        continue;
                    }
                }
                else {
                    int distance;
                    if (decodeBit(216 + state) == 0) {
                        distance = rep1;
                    }
                    else {
                        if (decodeBit(228 + state) == 0) {
                            distance = rep2;
                        }
                        else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                len = decodeLength(1332, posState);
                state = (state < 7) ? 8 : 11;
            }
            else {
                // A new match shifts the rep history; rep0 is replaced below from the decoded
                // slot.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = (state < 7) ? 7 : 10;
                len = decodeLength(818, posState);
                final int slot;
                // Distance slot context uses the length capped at 3, giving four slot trees of 64
                // entries.
                if ((slot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                    // Slots 4 and up carry extra bits; example slot 6 gives numBits 2 and base 8,
                    // so distances 8 to 11 before the final increment.
                    final int numBits = (slot >> 1) - 1;
                    final int base = (2 | slot & 1) << numBits;
                    if (slot < 14) {
                        rep0 = base + decodeReverseBits(688 + base - slot - 1, numBits);
                    }
                    else {
                        // Large distances take direct bits for the middle part and four coded
                        // alignment bits at the bottom.
                        rep0 = base + (decodeDirectBits(numBits - 4) << 4) + decodeReverseBits(802, 4);
                    }
                }
                else {
                    rep0 = slot;
                }
                // Distances are stored one less than their value, so a stored 0 copies the
                // previous byte.
                ++rep0;
            }
            // Match lengths start at 2.
            len += 2;
            // The copy stops at outSize even if len is not used up.
            do {
                prevByte = (MainCanvas.outBuf[pos - rep0] & 0xFF);
                MainCanvas.outBuf[pos++] = (byte)prevByte;
            } while (--len > 0 && pos < outSize);
        }
    }
    
    /**
     * Input layout: a 13-byte header, then the compressed stream; header byte 0 packs lc, lp and
     * pb, bytes 5 to 8 are the output size, little endian.
     */
    private static void decompress(final byte[] packed) throws Exception {
        final byte[] header = new byte[13];
        final byte[] compressed = new byte[packed.length - 13];
        System.arraycopy(packed, 0, header, 0, 13);
        System.arraycopy(packed, 13, compressed, 0, compressed.length);
        final int[] props = new int[5];
        for (int i = 0; i < 5; ++i) {
            props[i] = (header[i] & 0xFF);
        }
        int outSize = 0;
        for (int j = 0; j < 4; ++j) {
            // Only the low four of the eight size bytes are read, so sizes must fit an int.
            outSize += (header[j + 5] & 0xFF) << (j << 3);
        }
        int propByte = props[0];
        int pb = 0;
        // Header byte 0 is (pb*5 + lp)*9 + lc; example 93 gives pb 2, lp 0, lc 3.
        while (propByte >= 45) {
            ++pb;
            propByte -= 45;
        }
        int lp = 0;
        while (propByte >= 9) {
            ++lp;
            propByte -= 9;
        }
        final int lc = propByte;
        final int probCount = 1846 + (768 << lc + lp);
        MainCanvas.outBuf = new byte[outSize];
        MainCanvas.probs = new short[probCount];
        decodeLzma(probCount * 2, lc, lp, pb, compressed, outSize);
        // Probability table and input are dropped right after use to free heap.
        MainCanvas.probs = null;
        MainCanvas.decodeInput = null;
        System.gc();
    }
    
    /**
     * Every packed resource is a big-endian length, then that many compressed bytes; returns null
     * on any failure, which callers must handle.
     */
    private static InputStream openResource(final String path) {
        try {
            final DataInputStream dataInputStream;
            final byte[] packed = new byte[(dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path))).readInt()];
            dataInputStream.readFully(packed);
            dataInputStream.close();
            decompress(packed);
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(MainCanvas.outBuf);
            // outBuf is released here, so the returned stream is the only holder of the decoded
            // bytes.
            MainCanvas.outBuf = null;
            return inputStream;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    private static void initStarfield() {
        MainCanvas.bandPoints = new int[320];
        int pointIndex = 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 20; ++j) {
                int distFromCenter = j - 10;
                if (distFromCenter < 0) {
                    distFromCenter = -distFromCenter;
                }
                final int bend = distFromCenter * distFromCenter;
                MainCanvas.bandPoints[pointIndex++] = Math.abs(MainCanvas.rng.nextInt() % 50) + i * 20 + bend;
                MainCanvas.bandPoints[pointIndex++] = Math.abs(MainCanvas.rng.nextInt() % 50) + i * 20 + bend;
            }
        }
    }
    
    private static void drawStarfield(final Graphics graphics, final int bandCount, final int spread) {
        int pointIndex = 0;
        for (int i = 0; i < bandCount; ++i) {
            graphics.setColor(MainCanvas.bandColors[i]);
            for (int j = 0; j < 20; ++j) {
                final int left = MainCanvas.bandPoints[pointIndex++] - spread * 10;
                final int right = 240 - MainCanvas.bandPoints[pointIndex++] + spread * 10;
                if (left < right) {
                    graphics.drawLine(left, 140 + j, right, 140 + j);
                }
            }
        }
    }
    
    /**
     * Intro takes 10 frames and returns true while still drawing.
     */
    private static boolean drawIntro(final Graphics graphics) {
        if (MainCanvas.introTick == 0) {
            clearArea(0, false);
        }
        if (MainCanvas.introTick == 0) {
            initStarfield();
        }
        if (MainCanvas.introTick >= 1 && MainCanvas.introTick <= 9) {
            clearArea(0, false);
        }
        if (MainCanvas.introTick >= 1 && MainCanvas.introTick <= 4) {
            final int bandCount = MainCanvas.introTick * 2;
            drawStarfield(graphics, bandCount, 2 * (9 - bandCount));
        }
        if (MainCanvas.introTick >= 5 && MainCanvas.introTick <= 8) {
            final int bandCount = (MainCanvas.introTick - 4) * 2;
            drawStarfield(graphics, bandCount, bandCount);
        }
        if (MainCanvas.introTick <= 9) {
            return true;
        }
        MainCanvas.bandPoints = null;
        clearArea(0, false);
        return false;
    }
    
    private static boolean loadSaveRecord() {
        boolean loaded = false;
        try {
            final RecordStore store;
            // Save is one 90-byte record; reads fail quietly and return false.
            if ((store = RecordStore.openRecordStore("SC4", true)).getNumRecords() != 0) {
                store.getRecord(1, MainCanvas.saveBuffer, 0);
                loaded = true;
            }
            store.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {}
        return loaded;
    }
    
    private static void writeSaveRecord() {
        try {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore("SC4", true)).getNumRecords() == 0) {
                store.addRecord(MainCanvas.saveBuffer, 0, 90);
            }
            else {
                store.setRecord(1, MainCanvas.saveBuffer, 0, 90);
            }
            store.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    private static int readSaveScore(final int level, final int difficulty) {
        // Scores are 24-bit big endian in three bytes.
        final int saveOffset = (level + 7 * difficulty) * 3 + 5;
        return (MainCanvas.saveBuffer[saveOffset] << 16 & 0xFF0000 | MainCanvas.saveBuffer[saveOffset + 1] << 8 & 0xFF00 | (MainCanvas.saveBuffer[saveOffset + 2] & 0xFF)) & 0xFFFFFF;
    }
    
    static {
        final int[] trialSizes = { 4, 1, 8 };
        final int[] trialCounts = { 1, 5, 10, 15 };
        MainCanvas.tileCols = new byte[2];
        MainCanvas.tileImages = new Image[2];
        MainCanvas.animSets = new Animation[2];
        MainCanvas.tileSetLoaded = new byte[2];
        MainCanvas.tileSetIds = new int[2][];
        MainCanvas.tileSetPaths = new String[2][];
        MainCanvas.tileSetCoords = new short[2][];
        MainCanvas.activeScene = -1;
        MainCanvas.undoCells = new short[128];
        MainCanvas.undoValues = new byte[128];
        MainCanvas.undoCount = 0;
        MainCanvas.rng = new Random();
        sinTable = new int[91];
        tanTable = new int[90];
        bossHealth = new int[] { 210, 280, 350, 420 };
        retryLimits = new int[] { 10000, 5, 3, 1 };
        alarmLimits = new int[] { 10000, 3, 2, 0 };
        scoreWeights = new int[] { 200, -100, 1000, -200, -100 };
        resourcePaths = new String[] { Language.langPath, "/maps", "/font", "/actors", "/anim", "/image", "/menuimage", "/menuanim", "/sound" };
        MainCanvas.introTick = -1;
        MainCanvas.bandColors = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
        MainCanvas.saveBuffer = new byte[90];
    }
}
