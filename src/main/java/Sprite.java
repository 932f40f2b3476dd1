/*
 * loadAll reads spawn records into the static sprites array, making a Hero for types 1 and 2, a
 * Chaser for 33 and 34 and a plain Sprite otherwise. Each frame, sortVisible activates or
 * deactivates sprites against the camera and fills four layer lists for drawAll. update() either
 * plays a scripted track or runs the path, the per-type behaviour and then move(), which applies
 * 8.8 fixed-point velocity against tiles. Sprites link through indices in params and signal each
 * other via onHit, onEvent, activate and deactivate. The static scratch fields are shared, so read
 * them right after the call that fills them; writeState and readState walk saveBuffer in matching
 * order.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Number of spawn records read by loadAll; sortVisible scans exactly this many entries of
     * sprites.
     */
    public static int spriteCount;
    /**
     * Indexed by spawn order, so every sprite index stored in params, stateValue or carriedIds
     * points into this array; -1 in a params link slot means no link.
     */
    public static Sprite[] sprites;
    /**
     * Set by activate for the type 69 sprite; the last one activated wins.
     */
    public static Sprite risingWater;
    /**
     * This sprite's slot in sprites, compared against stored indices such as a projectile's
     * shooter or the zone indices kept on the hero.
     */
    public int index;
    public int type;
    /**
     * World rectangle, made absolute by readSpawnData; containsPoint, containsBox and isVisibleIn
     * test against it, and several types stretch it to the camera range or to the screen.
     */
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    /**
     * Bit field: bits 1 and 2 seed the facing at load, 8 enables path following, 0x10 makes
     * sortVisible leave activity alone, 0x40 hides the sprite in draw, 0x80 marks it finished and
     * 0x20 is a per-type option; writeState packs facing, active and path direction into bits 29,
     * 28 and 27.
     */
    public int flags;
    /**
     * Per-type arguments from the spawn record; many are sprite indices, and the slot at pathIndex
     * holds a path id.
     */
    public short[] params;
    /**
     * Chooses which of the four draw lists sortVisible uses; any value outside 1 to 4 keeps the
     * sprite out of drawAll.
     */
    public int layer = 3;
    /**
     * Palette index handed to Animation.drawFrame.
     */
    public int palette;
    public Animation animation;
    /**
     * Per-type state; setState stores it and runs type side effects, whereas the plain assignments
     * used in several methods skip them.
     */
    public int state;
    /**
     * 1 when the searchlight's last ray caught the hero; draw picks the beam colour from it.
     */
    public int beamHit;
    /**
     * The saved fields are the spawn snapshot taken by saveState; savedAnim is also the base that
     * many types add 1, 2 or 3 to for their other animations.
     */
    public int savedState;
    public boolean savedFlipX;
    public int savedAnim;
    public int savedX;
    public int savedY;
    public int savedFlags;
    /**
     * The hero; each type 1 or 2 record read by loadAll replaces it.
     */
    public static Hero player;
    /**
     * Each layer list holds 40 entries and is refilled on every sortVisible call, so a layer can
     * take at most 40 visible sprites at once.
     */
    public static Sprite[] layer1Sprites;
    public static Sprite[] layer2Sprites;
    public static Sprite[] layer3Sprites;
    public static Sprite[] layer4Sprites;
    /**
     * Kept in step with membership of activeList by activate and deactivate.
     */
    public boolean active;
    /**
     * Candidate set scanned by the collision, ray and trigger loops below.
     */
    public static Vector activeList;
    /**
     * Gains types 3, 56 and 7 on activation and loses them on deactivation.
     */
    public static Vector trackedSprites;
    /**
     * Index of the current 8-byte record in the path; advancePath moves it before loading the new
     * target.
     */
    public int pathStep;
    /**
     * 0 walks the path forward, 1 backward.
     */
    public int pathDirection;
    /**
     * Which params slot holds the path id into MainCanvas.sceneData; that slot holding -1 disables
     * pathing.
     */
    public int pathIndex;
    /**
     * Current path target in pixels; the searchlight reuses the pair as its beam end and sets both
     * to -1 when no beam is shown.
     */
    public int targetX;
    public int targetY;
    /**
     * Ticks allotted to reach the target; advancePath divides the distance by it, so it must not
     * be zero.
     */
    public int stepDuration;
    /**
     * Ticks to pause at a path point; update() calls move() only while it is 0.
     */
    public int waitTimer;
    /**
     * Byte 4 of the reached path record, acted on by onPathCommand.
     */
    public int pathCommand = -1;
    public int pathParam = -1;
    /**
     * Set when stepPathIndex runs off either end without a reversing command; reachedTarget then
     * always reports false.
     */
    public boolean pathFinished;
    /**
     * Current animation id; a negative id means none, which also makes move() return at once.
     */
    public int animId;
    /**
     * The animation last started; playAnimDirection uses it to resume rather than restart, and
     * saveState sets it to -1 to force a fresh start.
     */
    public int lastAnim;
    /**
     * Animation that update() starts once the current one finishes: -1 for none, -2 to deactivate
     * as finished; any value below -1 also stops looping in stepAnimFrame.
     */
    public int nextAnim;
    /**
     * loopAnim wraps to the first frame at the end; otherwise the last frame is held. reverseAnim
     * runs frames from last to first.
     */
    public boolean loopAnim = true;
    public boolean reverseAnim = false;
    /**
     * Set when the animation passes its end, and cleared only when a new one starts.
     */
    public boolean animFinished;
    public int frameIndex;
    /**
     * Global frame number from Animation.frameAt; it indexes frameBoxes for the body and attack
     * boxes.
     */
    public int frame;
    public int frameTimer;
    /**
     * Mirrors hitbox X offsets and drawing; directed() applies the sign.
     */
    public boolean facingLeft;
    public boolean facingUp;
    /**
     * Pixel position; fixedX and fixedY hold the same point in 8.8 fixed point (pixel << 8).
     * setPosition updates both, and code that writes a pixel field directly must also update its
     * fixed copy, as the lift does.
     */
    public int posX;
    public int fixedX;
    public int posY;
    public int fixedY;
    /**
     * Cached result of the last isVisibleIn call.
     */
    public boolean onScreen;
    public static int layer1Count;
    public static int layer2Count;
    public static int layer3Count;
    public static int layer4Count;
    /**
     * Velocity and acceleration in 8.8 fixed point per tick, so 256 is one pixel per tick; move()
     * adds the acceleration after moving.
     */
    public int velX;
    public int accelX;
    public int velY;
    public int accelY;
    /**
     * Per-type scratch values such as health, meters, countdowns or linked indices; each update
     * method gives them its own meaning.
     */
    public int stateValue;
    public int stateAux;
    public int stateExtra;
    /**
     * Second state level, used by the chase (type 50) and by chasers and hunters.
     */
    public int phase;
    /**
     * When false, move() applies velocity without any tile collision.
     */
    public boolean collides = true;
    public int tick;
    /**
     * Result of the last castRay (in 8.8 fixed point) or traceLine (in pixels); rayHitIndex is the
     * sprite hit by castRay, or -1.
     */
    public static int rayHitX;
    public static int rayHitY;
    public static int rayHitIndex;
    /**
     * Scratch list reused by every castRay call, so results are only valid until the next ray
     * is cast.
     */
    public static Vector rayCandidates = new Vector<>(32);
    /**
     * Band size in pixels that scales the push strength in updateCurrent.
     */
    public static int segmentSize = 10;
    /**
     * promptKeys and promptIcons are parallel, so a promptSequence entry picks both the key to tap
     * and the icon drawn for it.
     */
    public static final int[] promptKeys = {2, 8, 32, 128, 16};
    public static final int[] promptIcons = {0, 1, 3, 4, 2};
    /**
     * Prompt count per difficulty, indexed by MainCanvas.difficulty.
     */
    public static final int[] promptLengths = {1, 2, 3, 4};
    /**
     * Sized for the longest prompt run.
     */
    public static byte[] promptSequence = new byte[Sprite.promptLengths[3]];
    /**
     * Shared by every lift: indices of sprites carried on the current ride, -1 for an empty slot.
     */
    public static int[] carriedIds = new int[10];
    /**
     * Beam muzzle offsets for type 57; updateLaser may overwrite laserOffsetX from params, and the
     * new value then applies to every laser.
     */
    public static int laserOffsetY = 15;
    public static int laserOffsetX = 16;
    /**
     * Computed once at class load from the starting laserOffsetY, so later changes to laserOffsetY
     * do not move it.
     */
    public static int laserDefaultOffsetY = Sprite.laserOffsetY + 4;
    /**
     * X and Y offset of a hint's speech text from the sprite.
     */
    public static final int[] talkOffset = {30, -12};
    /**
     * Set while a hint using key slot 0 runs; cleared when any type 46 sprite deactivates.
     */
    public static boolean hintActive;
    /**
     * Key masks a hint waits for, picked by params[0] or params[1] of type 46.
     */
    public static final int[] hintKeys = {65552, 16386, 512, 32896, 81938};
    /**
     * Up to four type 8 sprites with params[1] of 3, registered by saveState and reused by
     * spawnFalling.
     */
    public static Sprite[] fallingPool = new Sprite[4];
    /**
     * Beam origin (x, y) pairs for searchlight levels 0 to 3; x is mirrored when the light faces
     * left.
     */
    public static final int[] laserOrigins = {0, 6, 5, 6, 3, 6, 6, 6};
    /**
     * Type 35 sprites registered by saveState; projectileCursor rings through the filled slots.
     */
    public static Sprite[] projectilePool = new Sprite[8];
    public static int projectileCursor;
    public static Sprite[] reserveSprites = new Sprite[12];
    /**
     * Body box as left, top, right and bottom offsets from the position for a right-facing sprite,
     * copied from animation.boxes on each frame change.
     */
    public byte[] hitBox = new byte[4];
    /**
     * Shared by every sprite: loadAttackBox overwrites it, so load it immediately before each hit
     * test.
     */
    public static byte[] attackBox = new byte[4];
    /**
     * Tile values filled by updateCornerTiles: 0 front-top, 1 front-bottom, 2 back-top, 3
     * back-bottom and 4 the position itself, with front on the facing side.
     */
    public static byte[] cornerTiles = new byte[5];
    /**
     * Track number in MainCanvas.scripts for the active scene; while it is 0 or more, update()
     * plays the track instead of the behaviour.
     */
    public int scriptIndex = -1;
    /**
     * writeState and readState both advance savePos, so sprites must be written and read in the
     * same order and with the same types.
     */
    public static int[] saveBuffer;
    public static int savePos;

    /**
     * Reads a count and then that many records, each a type byte followed by readSpawnData; the
     * four layer lists are reallocated on every load.
     */
    public static void loadAll(DataInputStream stream) throws Exception {
        spriteCount = stream.readUnsignedShort();
        sprites = new Sprite[spriteCount];
        layer1Sprites = new Sprite[40];
        layer2Sprites = new Sprite[40];
        layer3Sprites = new Sprite[40];
        layer4Sprites = new Sprite[40];
        for (int i = 0; i < spriteCount; i++) {
            int spriteType;
            Sprite sprite;
            // Types 1 and 2 fold into 1, and 33 and 34 into 33, so the behaviour switches only
            // ever see the folded value.
            switch (spriteType = stream.readUnsignedByte()) {
                case 1:
                case 2:
                    spriteType = 1;
                    Sprite.player = new Hero();
                    sprite = Sprite.player;
                    break;
                case 33:
                case 34:
                    spriteType = 33;
                    sprite = new Chaser();
                    break;
                default:
                    sprite = new Sprite();
                    break;
            }
            // The index is set before the record body is read, so both refer to the same slot.
            sprites[i] = sprite;
            sprite.index = i;
            sprite.type = spriteType;
            sprite.readSpawnData(stream);
        }
    }

    /**
     * Record layout: animation byte (255 for none), animation id, flags, param count, x, y, four
     * bound offsets, then the params as shorts.
     */
    private void readSpawnData(DataInputStream dis) throws Exception {
        int animIndex = dis.readUnsignedByte();
        // On the special level the hero and the chasers use animation set 1, whatever the record
        // says.
        if (MainCanvas.specialLevel && (type == 1 || type == 33)) {
            animIndex = 1;
        }
        if (animIndex != 255) {
            animation = Animation.anims[animIndex];
        } else {
            animation = null;
        }
        animId = dis.readUnsignedByte();
        flags = dis.readUnsignedShort();
        facingLeft = (flags & 1) != 0;
        facingUp = (flags & 2) != 0;
        int paramCount = dis.readUnsignedByte();
        posX = dis.readShort();
        // The fixed-point copy starts at pixel << 8, so x 100 gives fixedX 25600.
        fixedX = posX << 8;
        posY = dis.readShort();
        fixedY = posY << 8;
        // Bound offsets are relative to the spawn point: x 100 with a left offset of -20 gives
        // boundsLeft 80.
        boundsLeft = posX + dis.readShort();
        boundsTop = posY + dis.readShort();
        boundsRight = posX + dis.readShort();
        boundsBottom = posY + dis.readShort();
        params = new short[paramCount];
        for (int i = 0; i < paramCount; i++) {
            params[i] = dis.readShort();
        }
    }

    /**
     * Rebuilds the four per-layer draw lists for a camera origin, activating sprites that came
     * into view and deactivating ones that left. Only the counts are reset; drawAll stops at them.
     */
    public static void sortVisible(int cameraX, int cameraY) {
        layer1Count = 0;
        layer2Count = 0;
        layer3Count = 0;
        layer4Count = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite;
            if ((sprite = sprites[i]).isVisibleIn(cameraX, cameraY)) {
                // A visible sprite is activated only while none of 0x10, 0x80 and 0x40000000 is
                // set, so finished sprites stay off.
                if (!sprite.active && (sprite.flags & 0x40000090) == 0) {
                    sprite.activate();
                }
                switch (sprite.layer) {
                    case 1:
                        // A type 30 on layer 1 without 0x20 is still activated but left out of the
                        // draw list.
                        if (sprite.type == 30 && (sprite.flags & 0x20) == 0) {
                            break;
                        }
                        layer1Sprites[layer1Count++] = sprite;
                        break;
                    case 2:
                        layer2Sprites[layer2Count++] = sprite;
                        break;
                    case 3:
                        layer3Sprites[layer3Count++] = sprite;
                        break;
                    case 4:
                        layer4Sprites[layer4Count++] = sprite;
                        break;
                    default:
                        break;
                }
            } else if (sprite.active && (sprite.flags & 0x40000010) == 0) {
                sprite.deactivate(false);
            }
        }
    }

    /**
     * All four edges are inclusive.
     */
    public final boolean containsPoint(int px, int py) {
        if (boundsRight >= px && boundsLeft <= px && boundsBottom >= py && boundsTop <= py) {
            return true;
        }
        return false;
    }

    /**
     * Wakes a sprite: first a type-specific wake-up step, then, only while it is inactive, it
     * joins activeList and runs per-type setup. The camera is flagged dirty on every call.
     */
    public final void activate() {
        // These types share a wake-up step that clears the hidden bit unless 0x40000000 is set.
        if (type == 33 || type == 30 || type == 50 || type == 43 || type == 61) {
            if (type == 33) {
                // A living chaser away from phase 0 returns to it, with saved state and facing
                // restored, when the alarm is off or when it is neither in state 70 nor flagged
                // 0x10 or 0x20.
                if ((state != 70 && (flags & 0x10) == 0 && (flags & 0x20) == 0 || !MainCanvas.alarmOn) && phase != 0
                        && isAlive()) {
                    ((Chaser) this).setPhase(0);
                    setState(savedState);
                    facingLeft = savedFlipX;
                    // Resumes the patrol; a path that had already ended restarts from step 0.
                    if ((flags & 8) != 0 && params[pathIndex] != -1) {
                        if (pathFinished) {
                            pathStep = 0;
                            pathFinished = false;
                        }
                        updatePath();
                    }
                }
            } else if (type == 30) {
                MainCanvas.playSound(7);
            }
            if ((flags & 0x40000000) == 0) {
                flags &= ~0x40;
            }
        }
        // A hint refuses activation once finished, or at difficulty 2 or more when it is passive
        // (params[0] below 0) and its saved animation is 8 or above.
        if (type == 46) {
            if ((flags & 0x80) != 0 || MainCanvas.difficulty >= 2 && savedAnim >= 8 && params[0] < 0) {
                return;
            }
            if (params[0] >= 0) {
                int keyMask = 393216;
                // While a key hint is shown, all keys except this mask are cleared.
                MainCanvas.clearKeyBits(~keyMask);
            }
            flags &= ~0x40;
        } else if (type == 50) {
            tick = 0;
            if (phase == 4) {
                phase = 3;
                state = 0;
            } else if (phase == 5) {
                phase = 1;
                state = 0;
            } else if ((flags & 8) == 0) {
                MainCanvas.playSound(23);
            }
        } else if (type == 24 && (params[0] == 9 || params[0] == 10) && active) {
            deactivate(true);
            return;
        }
        // The setup below runs once per activation, because deactivate is the only code here that
        // clears active.
        if (!active) {
            active = true;
            activeList.addElement(this);
            // Scene starter: the first activation marks it hidden and starts scene params[0];
            // later ones re-centre it on screen and pass true to setScene. params[1] of 1 asks for
            // the reversed form.
            if (type == 19) {
                boolean reversed = params[1] == 1;
                if ((flags & 0x40) == 0) {
                    flags |= 0x40;
                    MainCanvas.setScene(params[0], false, reversed);
                } else {
                    setPosition(MainCanvas.camX + 120, MainCanvas.camY + 110);
                    MainCanvas.setScene(params[0], true, reversed);
                }
            } else if (type == 28) {
                // Switches keep even animations for off and odd ones for on, so animId 5 plays 4
                // here and deactivate plays 5.
                if (state == 0) {
                    playAnim(animId / 2 * 2);
                }
            } else if (type == 57) {
                waitTimer = params[4];
                tick = 0;
                stateValue = 0;
                stateAux = 0;
                stateExtra = 0;
                playAnim(savedAnim);
                facingLeft = savedFlipX;
            } else if (type == 69) {
                boundsLeft = 0;
                boundsRight = MainCanvas.mapWidth * 20 + 240;
                boundsTop = 0;
                flags &= ~0x40;
                risingWater = this;
            } else if (type == 20) {
                waitTimer = params[1];
                if (params[0] != 2) {
                    flags |= 0x10;
                }
            } else if (type != 3 && type != 56 && type != 7) {
                if (type == 72) {
                    flags |= 0x10;
                } else if (type == 27) {
                    updateCameraZone();
                }
            } else {
                trackedSprites.addElement(this);
            }
            // Clearing the finished bit lets sortVisible treat the sprite as live again.
            flags &= ~0x80;
        }
        MainCanvas.cameraDirty = true;
    }

    /**
     * Takes the sprite out of play. With finished set, 0x80 stops sortVisible from reactivating
     * it; with false, it returns when back in view.
     */
    public final void deactivate(boolean finished) {
        active = false;
        activeList.removeElement(this);
        if (finished) {
            flags |= 0x80;
        }
        // Types 43, 61 and 60 are only hidden, and 30 and 50 get no extra handling here.
        if (type != 43 && type != 61 && type != 60) {
            if (type != 30 && type != 50) {
                if (type == 24) {
                    // A goal reports on any deactivation: mode 2 when its tick count in stateValue
                    // stays within params[1], and mode 1 only while stateValue is 0. Both pass
                    // params[2] and params[3] on.
                    if (params[0] == 2) {
                        if (stateValue <= params[1]) {
                            MainCanvas.setCounter(4, params[2]);
                            MainCanvas.setGameState((byte) 7, params[3]);
                        }
                    } else if (params[0] == 1 && stateValue == 0) {
                        MainCanvas.setCounter(4, params[2]);
                        MainCanvas.setGameState((byte) 7, params[3]);
                    }
                } else if (type == 46) {
                    flags |= 0x40;
                    hintActive = false;
                } else if (type == 35) {
                    setPosition(savedX, savedY);
                    boundsTop = boundsBottom = savedY;
                    boundsLeft = boundsRight = savedX;
                } else if (type != 3 && type != 56 && type != 7) {
                    if (type == 8) {
                        // A falling block is made visible and reset to its spawn point, state 0
                        // and spawn animation.
                        if (params[1] == 3) {
                            flags &= ~0x40;
                            setPosition(savedX, savedY);
                            setState(0);
                            playAnim(savedAnim);
                        }
                    } else if (type == 72) {
                        MainCanvas.setTiles(boundsLeft, boundsTop, (boundsBottom - boundsTop) / 20,
                                (boundsRight - boundsLeft) / 20, (byte) 0);
                    } else if (type == 28) {
                        playAnim(animId / 2 * 2 + 1);
                    } else if (type == 19 && params[2] > 0) {
                        Sprite linked;
                        if ((linked = sprites[params[2]]).type == 59) {
                            linked.update();
                        } else {
                            linked.activate();
                        }
                    }
                } else {
                    trackedSprites.removeElement(this);
                }
            }
        } else {
            flags |= 0x40;
        }
        // These extras run only for a finished deactivation.
        if (finished) {
            switch (type) {
                // Type 10 hides and hands its position to sprite params[1], which is unhidden and
                // activated there.
                case 10:
                    flags |= 0x40;
                    if (params[1] != -1) {
                        sprites[params[1]].setPosition(posX, posY);
                        sprites[params[1]].flags &= ~0x40;
                        sprites[params[1]].activate();
                    }
                    break;
                // Clears the tile strip 50 px above the sprite, which saveState and readState fill
                // for an unopened type 21.
                case 21:
                    MainCanvas.setTiles(posX, posY - 50, 3, 1, (byte) 0);
                    break;
                default:
                    break;
            }
        }
        MainCanvas.cameraDirty = true;
    }

    /**
     * Puts a path follower on step pathStep. Unless 0x10 is set, it also moves there (lifts
     * excepted) and runs that step's command.
     */
    public final void initPath() {
        if ((flags & 8) != 0 && params[pathIndex] != -1) {
            loadPathStep(pathStep);
            waitTimer = 0;
            pathFinished = false;
            if ((flags & 0x10) == 0) {
                if (type != 6) {
                    setPosition(targetX, targetY);
                }
                onPathCommand();
            }
        }
    }

    public final void loadPathStep(int step) {
        byte[] path = MainCanvas.sceneData[params[pathIndex]];
        // Each path record is 8 bytes: x and y as big-endian signed shorts, then command,
        // duration, signed param and wait.
        int offset = step << 3;
        stepDuration = (short) (path[offset + 5] & 0xff);
        waitTimer = (short) (path[offset + 7] & 0xff);
        pathParam = path[offset + 6];
        pathCommand = (short) (path[offset + 4] & 0xff);
        // The high byte keeps its sign, so the bytes 0xFF, 0xEC give -20.
        targetX = (short) (path[offset] << 8 | path[offset + 1] & 0xff);
        targetY = (short) (path[offset + 2] << 8 | path[offset + 3] & 0xff);
    }

    /**
     * Reports arrival only while not waiting and not finished, either by overshooting on an axis
     * or by coming within 6 px.
     */
    public boolean reachedTarget() {
        if (waitTimer == 0 && !pathFinished) {
            int tx = targetX;
            int ty = targetY;
            // An axis with no velocity uses the sprite's own coordinate, so a purely horizontal
            // mover only needs to match x.
            if (velX == 0) {
                tx = posX;
            }
            if (velY == 0) {
                ty = posY;
            }
            // A velocity opposite in sign to the remaining distance means the point was passed:
            // velX 512 with the target 3 px to the left gives a negative product.
            if (velX * (targetX - posX) < 0) {
                return true;
            }
            if (velY * (targetY - posY) < 0) {
                return true;
            }
            if (isNear(tx, ty, 6)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the reached record's wait, param and command, adjusts the direction, steps to the next
     * record and sets the velocity to arrive there in stepDuration ticks.
     */
    public final void advancePath() {
        byte[] path = MainCanvas.sceneData[params[pathIndex]];
        int offset = pathStep * 8;
        waitTimer = (short) (path[offset + 7] & 0xff);
        pathParam = path[offset + 6];
        pathCommand = (short) (path[offset + 4] & 0xff);
        // Command 13 turns the walk backwards and 18 forwards, while 12 bounces at either end.
        if (pathCommand == 13 && pathDirection == 0) {
            pathDirection = 1;
        }
        if (pathCommand == 18 && pathDirection == 1) {
            pathDirection = 0;
        }
        if (pathCommand == 12) {
            if (pathStep == 0) {
                pathDirection = 0;
            } else if (pathStep == (MainCanvas.sceneData[params[pathIndex]].length >> 3) - 1) {
                pathDirection = 1;
            }
        }
        stepPathIndex();
        int nextOffset = pathStep * 8;
        // A segment's duration is stored on its later record: forward from step 2 to 3 reads
        // record 3, and backward from 3 to 2 also reads record 3.
        if (pathDirection == 0) {
            stepDuration = (short) (path[nextOffset + 5] & 0xff);
        } else {
            stepDuration = (short) (path[nextOffset + 5 + 8] & 0xff);
        }
        targetX = (short) (path[nextOffset] << 8 | path[nextOffset + 1] & 0xff);
        targetY = (short) (path[nextOffset + 2] << 8 | path[nextOffset + 3] & 0xff);
        // Velocity is the distance << 8 divided by the ticks: 100 px in 50 ticks gives 512, two
        // pixels per tick.
        velX = (targetX - posX << 8) / stepDuration;
        velY = (targetY - posY << 8) / stepDuration;
    }

    /**
     * Chasers do not count down here.
     */
    public final void tickWait() {
        if (type != 33 && waitTimer > 0) {
            waitTimer--;
        }
    }

    /**
     * Acts only with the path flag and a valid path id; on arrival it advances and runs the new
     * command, otherwise it counts the wait down.
     */
    public final void updatePath() {
        if ((flags & 8) != 0 && params[pathIndex] != -1) {
            boolean arrived = reachedTarget();
            // The boss holds the hero's lockedFlag while pathing, and when more than 190 px ahead
            // of the hero it waits 2 ticks instead of moving on.
            if (type == 5) {
                player.lockedFlag = true;
                if (arrived) {
                    setPosition(targetX, targetY);
                    if (posX - player.posX > 190) {
                        waitTimer = 2;
                        arrived = false;
                    }
                }
            }
            if (arrived) {
                advancePath();
                onPathCommand();
                return;
            }
            tickWait();
        }
    }

    /**
     * Commands: 0 stops, 2 sets state 3, 3 drops a falling block at the front edge, 7 finishes, 8
     * restarts the path, 9 flips a hunter between states 2 and 0, and 13 puts a type 56 in state
     * 1.
     */
    public void onPathCommand() {
        switch (pathCommand) {
            case 0:
                velY = 0;
                velX = 0;
                return;
            case 2:
                setState(3);
                return;
            case 3:
                spawnFalling(posX + directed(hitBox[0]), posY);
                return;
            case 7:
                deactivate(true);
                return;
            case 8:
                pathStep = 0;
                pathFinished = false;
                return;
            case 9:
                if (type == 30) {
                    if (state != 2) {
                        setState(2);
                        return;
                    }
                    setState(0);
                    return;
                }
                break;
            case 13:
                if (type == 56) {
                    setState(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The step count is the record array length / 8; running past either end clamps the step to
     * it.
     */
    public final void stepPathIndex() {
        if (pathDirection == 0) {
            pathStep++;
        } else {
            pathStep--;
        }
        if (pathStep >= MainCanvas.sceneData[params[pathIndex]].length >> 3) {
            pathStep = (MainCanvas.sceneData[params[pathIndex]].length >> 3) - 1;
            // Reversing commands 12, 13 and 18 keep the path alive at its ends.
            if (pathCommand != 13 && pathCommand != 18 && pathCommand != 12) {
                pathFinished = true;
            }
        }
        if (pathStep < 0) {
            pathStep = 0;
            if (pathCommand != 13 && pathCommand != 18 && pathCommand != 12) {
                pathFinished = true;
            }
        }
    }

    /**
     * Uses MainCanvas.approxDistance, inclusive of the radius.
     */
    public final boolean isNear(int px, int py, int radius) {
        if (MainCanvas.approxDistance(posX - px, posY - py) <= radius) {
            return true;
        }
        return false;
    }

    public final void playAnim(int id) {
        playAnimDirection(id, false, false);
    }

    public final void playAnimForced(int id, boolean force) {
        playAnimDirection(id, force, false);
    }

    /**
     * With the same id and no force, it only refreshes the hitbox. A new id resets the frame and
     * timer, and for the hero it loads starting motion. With no animation object nothing happens.
     */
    public final void playAnimDirection(int id, boolean force, boolean reverse) {
        if (animation == null) {
            return;
        }
        this.reverseAnim = reverse;
        if (!force && animId == id) {
            loadHitBox();
            nextAnim = -1;
            return;
        }
        animId = id;
        if (animId >= 0) {
            // Returning to the animation that last ran to its end keeps the current frame,
            // applying one stepAnimFrame tick unless already on the starting frame.
            if (lastAnim == animId && animFinished) {
                if (this.reverseAnim) {
                    if (frameIndex != animation.frameCount(animId) - 1) {
                        stepAnimFrame();
                    }
                } else if (frameIndex != 0) {
                    stepAnimFrame();
                }
            } else {
                // Reverse playback starts on the last frame.
                if (this.reverseAnim) {
                    frameIndex = animation.frameCount(animId) - 1;
                } else {
                    frameIndex = 0;
                }
                frame = animation.frameAt(animId, frameIndex);
            }
            loadHitBox();
            int direction = 1;
            if (facingLeft) {
                direction = -1;
            }
            // The hero's four motion values per animation sit in velocityTable at animStart × 4: x
            // velocity, y velocity, x accel and y accel, with the x magnitudes signed by facing.
            if (type == 1) {
                int velocityIndex = Animation.animStart[animId] * 4;
                velX = Math.abs(Animation.velocityTable[velocityIndex]) * direction;
                velY = Animation.velocityTable[velocityIndex + 1];
                accelX = Math.abs(Animation.velocityTable[velocityIndex + 2]) * direction;
                accelY = Animation.velocityTable[velocityIndex + 3];
                // Bit 8 of cheatFlags triples the starting velocity of animations 4, 5, 22 and 45.
                if ((MainCanvas.cheatFlags & 8) != 0 && (animId == 5 || animId == 4 || animId == 45 || animId == 22)) {
                    velX *= 3;
                    velY *= 3;
                }
            }
            frameTimer = 0;
            lastAnim = animId;
            animFinished = false;
        } else {
            animFinished = true;
        }
        nextAnim = -1;
    }

    /**
     * Flips facing and re-signs x velocity and acceleration to match it.
     */
    public final void turnAround() {
        facingLeft = !facingLeft;
        velX = Math.abs(velX) * (facingLeft ? -1 : 1);
        accelX = Math.abs(accelX) * (facingLeft ? -1 : 1);
    }

    /**
     * Counts frameTimer up to the frame's delay, then advances one frame and reloads the hitbox.
     */
    public final void stepAnimFrame() {
        if (animId >= 0 && animation != null) {
            frameTimer++;
            if (frameTimer < animation.frameDelay(animId, frameIndex)) {
                return;
            }
            if (reverseAnim) {
                frameIndex--;
                if (frameIndex < 0) {
                    animFinished = true;
                    // Wraps only when looping and no deactivation (-2) is queued; otherwise the
                    // end frame is held.
                    if (loopAnim && nextAnim >= -1) {
                        frameIndex = animation.frameCount(animId) - 1;
                    } else {
                        frameIndex++;
                    }
                }
            } else {
                frameIndex++;
                if (frameIndex >= animation.frameCount(animId)) {
                    animFinished = true;
                    if (loopAnim && nextAnim >= -1) {
                        frameIndex = 0;
                    } else {
                        frameIndex--;
                    }
                }
            }
            frame = animation.frameAt(animId, frameIndex);
            // Once the hero's animation is finished, its hitbox stays as it was.
            if (type != 1 || !animFinished) {
                loadHitBox();
            }
            frameTimer = 0;
        }
    }

    /**
     * Also caches the answer in onScreen. The view is 240 wide; the bounds test uses 240 tall, the
     * hitbox test 220 plus 40 px above the box.
     */
    public final boolean isVisibleIn(int screenX, int screenY) {
        if (type == 1) {
            return true;
        }
        // Dead chasers and types 3 and 5 use their mirrored hitbox instead of the spawn bounds.
        if (type == 33 && !isAlive() || type == 3 || type == 5) {
            return onScreen = (facingLeft ? posX - hitBox[0] : posX + hitBox[2]) >= screenX
                    && (facingLeft ? posX - hitBox[2] : posX + hitBox[0]) <= screenX + 240
                    && posY + hitBox[3] >= screenY && posY + hitBox[1] - 40 <= screenY + 220;
        }
        return onScreen = boundsRight >= screenX && boundsLeft <= screenX + 240 && boundsBottom >= screenY
                && boundsTop <= screenY + 240;
    }

    /**
     * Point test against the 240 × 220 screen.
     */
    public final boolean isOnScreen(int screenX, int screenY) {
        if (posX >= screenX && posX <= screenX + 240 && posY >= screenY && posY <= screenY + 220) {
            return true;
        }
        return false;
    }

    /**
     * Uses the unmirrored hitbox, so a left-facing sprite's box is tested as if it faced right.
     */
    public final boolean isFullyOnScreen(int screenX, int screenY) {
        if (posX + hitBox[0] >= screenX && posX + hitBox[2] <= screenX + 240 && posY + hitBox[1] >= screenY
                && posY + hitBox[3] <= screenY + 220) {
            return true;
        }
        return false;
    }

    /**
     * Draws the frame, then type-specific overlays: searchlight beam, chase meters and effects,
     * text, water, laser, speech, noise or rope lines. Inactive sprites also advance their
     * animation here.
     */
    public void draw(Graphics graphics, int offsetX, int offsetY) {
        if ((flags & 0x40) != 0) {
            return;
        }
        // Types 61 and 69 are pinned to the view on every draw.
        if (type == 61) {
            posX = offsetX + 120;
            posY = offsetY + 110;
        } else if (type == 69) {
            posX = offsetX + 120;
        }
        // Drawing errors are swallowed, so one bad frame does not stop the rest.
        try {
            if (animation != null) {
                animation.drawFrame(graphics, posX - offsetX, posY - offsetY, facingLeft, facingUp, frame, palette, true);
            }
        } catch (Exception ignored) {}
        if (type == 40 && active) {
            // The beam shows only while both ends are positive, so the -1 reset in
            // updateSearchlight hides it.
            if (targetX > 0 && targetY > 0) {
                // The light level comes from the animation: 7 gives level 3 and 10 gives level 0,
                // matching updateSearchlight.
                int level = 3 - (animId - 7);
                int beamX = posX + (facingLeft ? -laserOrigins[level * 2] : laserOrigins[level * 2]);
                int beamY = posY + laserOrigins[level * 2 + 1];
                if (beamHit == 1) {
                    MainCanvas.gfx.setColor(-65536);
                } else {
                    MainCanvas.gfx.setColor(-16711936);
                }
                MainCanvas.gfx.drawLine(beamX - offsetX, beamY - offsetY, targetX - offsetX, targetY - offsetY);
            }
        } else if (type == 50) {
            if (phase == 2) {
                if (state == 1) {
                    Animation effects = Animation.anims[25];
                    if (facingLeft) {
                        effects.draw(graphics, 120, posY - MainCanvas.camY, 9, tick, false);
                    } else {
                        effects.draw(graphics, 120, posY - MainCanvas.camY, 10, tick, false);
                    }
                }
            } else if (phase == 1) {
                if (state == 7) {
                    if (tick > 15) {
                        Animation hud = Animation.anims[24];
                        hud.draw(graphics, 220, posY - MainCanvas.camY, 2, tick, false);
                    }
                } else if (state == 2) {
                    Animation.setClip(graphics, 0, 0, 240, 220);
                    graphics.setColor(-65536);
                    // Meter height is stateValue × 40 / 100, so 50 fills 20 px up from y 130
                    // inside a 40 px frame.
                    int barHeight = stateValue * 40 / 100;
                    graphics.fillRect(70, 130 - barHeight, 6, barHeight);
                    graphics.setColor(-16777216);
                    graphics.drawRect(70, 90, 6, 40);
                    Animation hud = Animation.anims[24];
                    hud.draw(graphics, 220, posY - MainCanvas.camY, 2, tick, false);
                    if (stateExtra > 0 && tick < 6) {
                        Animation effects = Animation.anims[25];
                        effects.draw(graphics, posX - MainCanvas.camX, posY - MainCanvas.camY, 14, tick / 2, false);
                    }
                } else if (state == 6) {
                    Animation effects = Animation.anims[25];
                    effects.draw(graphics, posX - MainCanvas.camX, posY - MainCanvas.camY, 20, tick / 2, false);
                }
            } else if (phase == 3) {
                if (state == 2) {
                    Animation hud = Animation.anims[24];
                    hud.draw(graphics, 220, posY - MainCanvas.camY, 3, tick, false);
                }
            } else if (phase == 7) {
                if (state == 2) {
                    // The time bar shrinks over 30 ticks: tick 15 shows 20 of 40.
                    MainCanvas.drawBar(graphics, 120, 140, 40, 40 - tick * 40 / 30);
                    Animation prompts = Animation.anims[24];
                    // Icons are centred: with three prompts startX is 140 - 15 = 125, and prompts
                    // already answered (below stateAux) are skipped.
                    int startX = 140 - promptLengths[MainCanvas.difficulty] / 2 * 15;
                    for (int i = stateAux; i < promptLengths[MainCanvas.difficulty]; i++) {
                        prompts.draw(graphics, startX + 15 * i, 140, promptIcons[promptSequence[i]], tick, false);
                    }
                }
            } else if (phase == 9) {
                Animation effects = Animation.anims[25];
                effects.draw(graphics, player.posX - MainCanvas.camX, player.posY - MainCanvas.camY, 15, tick / 3,
                        false);
            }
        } else if (type == 42) {
            // A negative stateValue means no text.
            if (stateValue >= 0) {
                if (params[0] == 1) {
                    MainCanvas.drawTextId(MainCanvas.gfx, stateValue, posX - MainCanvas.camX, posY - MainCanvas.camY, 17, 0,
                            0);
                } else if (params[0] == 2) {
                    MainCanvas.drawTextBox(stateValue, posX, posY, 1);
                }
            }
        } else if (type != 4 && type != 1) {
            // Types 4 and 1 skip this branch and go to the rope drawing below.
            if (type == 69) {
                // water surface drawn as alternating shaded lines
                graphics.setStrokeStyle(1);
                int lineY;
                if ((lineY = posY - offsetY) < 250) {
                    // The shade falls evenly to near 0 by y 250: a surface at 124 gives 252 / 126
                    // = 2 per line over 63 lines.
                    int shadeStep = 252 / (250 - lineY);
                    int shade = 126;
                    int startX = 0;
                    while (lineY < 250) {
                        if (lineY >= 0) {
                            graphics.setColor(0, shade, shade);
                            graphics.drawLine(startX, lineY, 240, lineY);
                        }
                        lineY += 2;
                        // Alternate lines start at x 0 and 1 for a dithered look.
                        startX = 1 - startX;
                        shade -= shadeStep;
                    }
                }
                graphics.setStrokeStyle(0);
            } else if (type == 57) {
                // The beam runs from the muzzle to the world x in stateAux while stateValue is 1
                // and animation 1 is not playing.
                if (stateValue == 1 && animId != 1) {
                    MainCanvas.gfx.setColor(-65536);
                    int beamX = facingLeft ? posX - offsetX - laserOffsetX : posX - offsetX + laserOffsetX;
                    int beamY = posY - offsetY - laserOffsetY;
                    MainCanvas.gfx.drawLine(beamX, beamY, stateAux - offsetX, beamY);
                }
            } else if (type == 46) {
                short textId;
                // Speech shows only during animation 9, with the text split at width 124 and its
                // height taken as lines × (line height + 1).
                if ((textId = params[2]) != -1 && animId == 9) {
                    String[] lines;
                    int textHeight = (lines = MainCanvas.splitString(MainCanvas.getString(textId), 124)).length
                            * (MainCanvas.lineHeights[0] + 1);
                    int textX = facingLeft ? posX - talkOffset[0] : posX + talkOffset[0];
                    // facingUp places the text lower than otherwise.
                    int lineOffset = lines.length == 1 ? 14 : 21;
                    int textY = facingUp ? posY - talkOffset[1] - textHeight / 2 + lineOffset
                            : posY + talkOffset[1] - textHeight / 2 - 20;
                    MainCanvas.drawWrappedText(MainCanvas.gfx, textId, textX - offsetX, textY - offsetY, 240, 1, 1000, 1000, 0, 3,
                            facingLeft ? 8 : 4, 5);
                }
            } else if (type == 64 && stateExtra % 2 == 0 && state == 2 && containsPoint(player.posX, player.posY)
                    && containsPoint(posX, posY)) {
                graphics.setColor(-3877396);
                for (int i = 0; i < 40; i++) {
                    int dotX = MainCanvas.randomRange(0, 240);
                    int dotY = MainCanvas.randomRange(0, 220);
                    graphics.drawLine(dotX, dotY, dotX, dotY);
                }
            }
        } else {
            int ropeOffset = 0;
            if (animId == 123) {
                int hangY = -100 + (Sprite.attackBox[1] + Sprite.attackBox[3]) / 2;
                loadAttackBox();
                MainCanvas.addDrawCommand(2, -15131892, posX + directed(Sprite.attackBox[0] + Sprite.attackBox[2]) / 2,
                        posY + (Sprite.attackBox[1] + Sprite.attackBox[3]) / 2, posX, (posY + hangY) / 20 * 20 + 20);
            } else if (animId == 116 || animId == 111 || animId == 116 || animId == 119 || animId == 120) {
                for (; tileAt(10, ropeOffset) != 0; ropeOffset -= 20) {}
                loadAttackBox();
                int anchorY;
                if ((anchorY = (posY + ropeOffset) / 20 * 20 + 20) < posY + Sprite.attackBox[1]) {
                    MainCanvas.addDrawCommand(2, -15131892, posX + directed(Sprite.attackBox[2]), posY + Sprite.attackBox[1], posX,
                            anchorY);
                    MainCanvas.addDrawCommand(2, -15131892, posX, anchorY, posX + directed(40), anchorY);
                } else {
                    MainCanvas.addDrawCommand(2, -15131892, posX + directed(Sprite.attackBox[2]), posY + Sprite.attackBox[1],
                            posX + directed(40), anchorY);
                }
                // The last line hangs 440 px down from the back of the attack box.
                MainCanvas.addDrawCommand(2, -15131892, posX + directed(Sprite.attackBox[0]), posY + Sprite.attackBox[3],
                        posX + directed(Sprite.attackBox[0]), posY + 440);
            }
        }
        // Outside game state 7, drawn sprites that are inactive still step their animation.
        if (!active && MainCanvas.gameState != 7) {
            stepAnimFrame();
        }
    }

    public final void drawFrame(Graphics graphics, int px, int py, boolean flipH, boolean flipV, int frameNo,
            int paletteNo) {
        animation.drawFrame(graphics, px, py, flipH, flipV, frameNo, paletteNo, false);
    }

    /**
     * Draws the four layers in order, each up to its current count.
     */
    public static void drawAll(Graphics graphics, int offsetX, int offsetY) {
        // Lowering the offset by 30 draws the world 30 px further down the screen.
        offsetY -= 30;
        for (int i = 0; i < layer1Count; i++) {
            try {
                Sprite sprite;
                // A type 32 is a clip window: when params[1] is 0 it draws sprite params[0]
                // clipped to its own bounds, then restores a 240 × 300 clip.
                if ((sprite = layer1Sprites[i]).type == 32) {
                    Animation.setClip(graphics, sprite.boundsLeft - offsetX, sprite.boundsTop - offsetY,
                            sprite.boundsRight - sprite.boundsLeft, sprite.boundsBottom - sprite.boundsTop);
                    if (sprite.params[1] == 0 && sprite.params[0] >= 0) {
                        sprites[sprite.params[0]].draw(graphics, offsetX, offsetY);
                    }
                    // Any failure in layer 1 is swallowed per sprite, so the remaining entries
                    // still draw.
                    Animation.setClip(graphics, 0, 0, 240, 300);
                } else if (sprite != null) {
                    sprite.draw(graphics, offsetX, offsetY);
                }
            } catch (Exception ignored) {}
        }
        for (int i = 0; i < layer2Count; i++) {
            if (layer2Sprites[i] != null) {
                layer2Sprites[i].draw(graphics, offsetX, offsetY);
            }
        }
        for (int i = 0; i < layer3Count; i++) {
            if (layer3Sprites[i] != null) {
                layer3Sprites[i].draw(graphics, offsetX, offsetY);
            }
        }
        for (int i = 0; i < layer4Count; i++) {
            if (layer4Sprites[i] != null) {
                layer4Sprites[i].draw(graphics, offsetX, offsetY);
            }
        }
    }

    /**
     * The state is stored first, so every handler below already sees it.
     */
    public void setState(int newState) {
        this.state = newState;
        switch (type) {
            // Lift states: 0 idle, 1 riding, 2 arrived.
            case 6:
                switch (newState) {
                    // Clears the rider and every shared carry slot.
                    case 0:
                        stateValue = -1;
                        for (int i = 0; i < carriedIds.length; i++) {
                            carriedIds[i] = -1;
                        }
                        break;
                    // Starting a ride takes the path step, clears the tiles around the lift and
                    // sends event 7 to the rider and carried sprites.
                    case 1:
                        updatePath();
                        MainCanvas.setTiles(posX - 20, posY - 20, 2, 3, (byte) 0);
                        if (stateValue != -1) {
                            Sprite rider = sprites[stateValue];
                            rider.onEvent(7, 0, 0, 0);
                        }
                        // Dead carried sprites move onto the lift's x; living ones more than 20 px
                        // off are pulled in to 20 px.
                        for (int i = 0; i < carriedIds.length; i++) {
                            if (carriedIds[i] != -1) {
                                Sprite carried;
                                if (!(carried = sprites[carriedIds[i]]).isAlive()) {
                                    carried.setPosition(posX, carried.posY);
                                } else {
                                    carried.onEvent(7, 0, 0, 0);
                                    if (Math.abs(carried.posX - posX) > 20) {
                                        carried.setPosition(carried.posX < posX ? posX - 20 : posX + 20, carried.posY);
                                    }
                                }
                                // Each carried sprite is marked with 0x2000000.
                                carried.flags |= 0x2000000;
                            }
                        }
                        if (animId == 6) {
                            MainCanvas.setTiles(posX - 40, posY, 1, 5, (byte) 0);
                        }
                        break;
                    // On arrival, tiles are written at the new spot, event 8 goes out, and riders
                    // are raised 16 px and dropped onto the floor.
                    case 2:
                        {
                            if (animId == 6) {
                                MainCanvas.setTiles(posX - 40, posY, 1, 5, (byte) -127);
                                MainCanvas.setTiles(posX - 40, posY - 20, 1, 5, (byte) 16);
                            } else {
                                MainCanvas.setTiles(posX - 20, posY, 1, 3, (byte) -127);
                                MainCanvas.setTiles(posX - 20, posY - 20, 1, 3, (byte) 16);
                            }
                            Sprite rider = null;
                            if (stateValue != -1) {
                                rider = sprites[stateValue];
                                rider.onEvent(8, 0, 0, 0);
                            }
                            if (rider != null) {
                                rider.posY -= 16;
                                rider.snapToGround();
                            }
                            for (int i = 0; i < carriedIds.length; i++) {
                                Sprite carried = null;
                                if (carriedIds[i] != -1 && (carried = sprites[carriedIds[i]]).isAlive()) {
                                    carried.onEvent(8, 0, 0, 0);
                                }
                                if (carried != null) {
                                    carried.posY -= 16;
                                    carried.snapToGround();
                                }
                            }
                            velX = 0;
                            velY = 0;
                            break;
                        }
                    default:
                        break;
                }
                return;
            // Mines in state 1 or above stay active off-screen.
            case 9:
                if (newState >= 1) {
                    flags |= 0x10;
                    return;
                }
                break;
            // A gate shows savedAnim in state 0, +2 in state 1 and +1 in state 2 (savedAnim 11
            // adds an effect instead), then passes whether it is in state 0 to setGateTiles.
            case 23:
                if (savedAnim == 11) {
                    MainCanvas.addDrawCommand(1, 18, 27, 0, posX, posY);
                } else if (this.state == 2) {
                    playAnim(savedAnim + 1);
                } else if (this.state == 1) {
                    playAnim(savedAnim + 2);
                } else {
                    playAnim(savedAnim);
                }
                setGateTiles(this.state == 0);
                break;
            // Hunter states: 0 idle, 1 leaves its path, 2 attacks with tick 10.
            case 30:
                switch (newState) {
                    case 0:
                        playAnim(0);
                        break;
                    case 1:
                        flags &= ~8;
                        break;
                    case 2:
                        playAnim(1);
                        tick = 10;
                        break;
                    default:
                        break;
                }
                return;
            // Entering state 1 activates an inactive linked sprite.
            case 56:
                {
                    Sprite linked;
                    if (newState == 1 && params[1] != -1 && !(linked = sprites[params[1]]).active) {
                        linked.activate();
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reads the tile flag at the hitbox centre, with the x offset mirrored by facing.
     */
    public final boolean centerTileEmpty() {
        if (MainCanvas.tileFlagAt(posX + directed(hitBox[0] + hitBox[2]) / 2, posY + (hitBox[1] + hitBox[3]) / 2) == 0) {
            return true;
        }
        return false;
    }

    /**
     * In this class only a finished type 30 counts as dead.
     */
    public boolean isAlive() {
        if (type == 30) {
            if ((flags & 0x80) == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies a hit by type; kind and damage matter only to the boss, and the other types react
     * the same to any hit.
     */
    public void onHit(Sprite source, int kind, int damage) {
        switch (type) {
            // Boss: damage plays hit animation 40 and queues a return to the previous one; at zero
            // health it plays its death, frees the hero and activates params[1].
            case 5:
                {
                    stateValue -= damage;
                    int previousAnim = animId;
                    playAnim(40);
                    nextAnim = previousAnim;
                    if (stateValue <= 0) {
                        stateValue = 0;
                        // MainCanvas.counters[24] holds the boss health for display; -2 marks it defeated.
                        MainCanvas.counters[24] = -2;
                        playAnim(36);
                        player.lockedFlag = false;
                        if (params[1] != -1) {
                            sprites[params[1]].activate();
                            return;
                        }
                    }
                    break;
                }
            // A mine hit by something goes straight to its blast state.
            case 9:
                tick = 0;
                setState(2);
                playAnim(1);
                return;
            // Stops, plays 21 and finishes when that ends.
            case 10:
                flags &= ~8;
                velX = 0;
                velY = 0;
                playAnim(21);
                nextAnim = -2;
                return;
            // Advances to its firing frame and hits every active chaser inside the new attack box
            // for 100.
            case 12:
                playAnim(animId + 1);
                loadAttackBox();
                for (int i = 0; i < activeList.size(); i++) {
                    Sprite other;
                    if ((other = (Sprite) activeList.elementAt(i)).type == 33 && other.isHitBy(this)) {
                        other.onHit(this, 40, 100);
                    }
                }
                break;
            // Only from an even animation: each link in params[0] to params[3] closes if it is a
            // hint, otherwise follows params[4]. Mode 0 activates it and starts a lift, 2 sets
            // state 2, and anything else plays 12, finishes it and clears the tile flags over its
            // bounds.
            case 13:
                if (animId % 2 == 0) {
                    for (int i = 0; i <= 3; i++) {
                        if (params[i] != -1) {
                            Sprite linked;
                            if ((linked = sprites[params[i]]).type == 46) {
                                linked.playAnim(10);
                                linked.nextAnim = -2;
                            } else if (params[4] == 0) {
                                linked.activate();
                                if (linked.type == 6) {
                                    linked.setState(1);
                                }
                            } else if (params[4] == 2) {
                                linked.setState(2);
                            } else {
                                linked.playAnim(12);
                                linked.nextAnim = -2;
                                MainCanvas.setTileFlag(linked.boundsLeft, linked.boundsTop,
                                        linked.boundsRight - linked.boundsLeft + 20,
                                        linked.boundsBottom - linked.boundsTop + 20, false);
                            }
                        }
                    }
                    playAnim(animId + 1);
                    return;
                }
                break;
            // A gate breaks once, with a sound.
            case 23:
                if (state != 2) {
                    setState(2);
                    MainCanvas.playSound(0);
                    return;
                }
                break;
            // Alerts linked active chasers with event 49, or opens linked type 36 sprites (their 1
            // × 2 tiles cleared, animation 8 then 13), then arms state 2 for updateExplosive.
            case 29:
                for (int i = 0; i <= 1; i++) {
                    if (params[i] != -1) {
                        Sprite linked;
                        if ((linked = sprites[params[i]]).type == 33 && linked.active) {
                            linked.onEvent(49, posX, posY, 0);
                        } else if (linked.type == 36) {
                            MainCanvas.setTiles(linked.boundsLeft, linked.boundsTop, 1, 2, (byte) 0);
                            linked.playAnim(8);
                            linked.nextAnim = 13;
                        }
                    }
                }
                setState(2);
                return;
            // Direct assignment skips setState's side effects.
            case 40:
                state = 4;
                return;
            // Phase 8 runs the chase outro in updateChase.
            case 50:
                playAnim(2);
                facingUp = true;
                phase = 8;
                MainCanvas.setCameraFocus(player, 0, false);
                return;
            case 52:
                playAnim(9);
                nextAnim = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Steps from start to end in 8.8 fixed point, testing tiles on entering each new 20 px tile
     * and testing hit candidates on every step; the point where it stops ends up in rayHitX and
     * rayHitY.
     */
    public final void castRay(int startX, int startY, int endX, int endY) {
        // A hero's ray can hit the listed object types; anyone else's ray can hit only the hero.
        int fromPlayer = type == 1 ? 1 : 0;
        int stepX = 0;
        int stepY = 0;
        int lastTileX = -1;
        int lastTileY = -1;
        rayHitIndex = -1;
        rayCandidates.removeAllElements();
        // Candidates are the active types that can be struck.
        for (int i = 0; i < activeList.size(); i++) {
            Sprite sprite;
            if ((sprite = (Sprite) activeList.elementAt(i)).type == 33 || sprite.type == 40 || sprite.type == 9
                    || sprite.type == 23 || sprite.type == 13 || sprite.type == 55 || sprite.type == 29 || sprite.type == 12
                    || sprite.type == 52 && sprite.animId == 7) {
                rayCandidates.addElement(sprite);
            }
        }
        int steps;
        // One sample per two pixels of the longer axis: 100 px is 25600, halved and shifted to 50
        // steps of 512 (2 px). Under two pixels gives no steps, and the hit point is the start.
        if ((steps = Math.max(Math.abs(endX - startX), Math.abs(endY - startY)) / 2 >> 8) > 0) {
            stepX = (endX - startX) / steps;
            stepY = (endY - startY) / steps;
        }
        Sprite.rayHitX = endX;
        Sprite.rayHitY = endY;
        for (int s = 0; s < steps; s++) {
            int tileX = (startX >> 8) / 20;
            int tileY = (startY >> 8) / 20;
            // Tiles are tested only on entering a new tile. A negative tile value counts as solid,
            // and leaving the screen also stops the ray.
            if (tileX != lastTileX || tileY != lastTileY) {
                // Hero rays also stop at a tile 2 with an empty tile above; searchlight rays stop
                // where the tile flag is 0.
                if (fromPlayer != 0
                        ? (MainCanvas.tileValueAt(startX >> 8, startY >> 8) & ~0x7f) != 0
                        || startX >> 8 <= MainCanvas.camX || startX >> 8 >= MainCanvas.camX + 240
                        || startY >> 8 <= MainCanvas.camY || startY >> 8 >= MainCanvas.camY + 220
                        || MainCanvas.tileValueAt(startX >> 8, startY >> 8) == 2
                        && MainCanvas.tileValueAt(startX >> 8, (startY >> 8) - 20) == 0
                        : (MainCanvas.tileValueAt(startX >> 8, startY >> 8) & ~0x7f) != 0
                        || startX >> 8 <= MainCanvas.camX || startX >> 8 >= MainCanvas.camX + 240
                        || startY >> 8 <= MainCanvas.camY || startY >> 8 >= MainCanvas.camY + 220
                        || type == 40 && MainCanvas.tileFlagAt(startX >> 8, startY >> 8) == 0) {
                    break;
                }
                lastTileX = tileX;
                lastTileY = tileY;
            }
            int size = rayCandidates.size();
            if (fromPlayer != 0) {
                for (int j = 0; j < size; j++) {
                    Sprite sprite;
                    if (((sprite = (Sprite) rayCandidates.elementAt(j)).facingLeft
                            ? startX >= sprite.fixedX - (sprite.hitBox[2] << 8) && startX <= sprite.fixedX - (sprite.hitBox[0] << 8)
                            : startX >= sprite.fixedX + (sprite.hitBox[0] << 8) && startX <= sprite.fixedX + (sprite.hitBox[2] << 8))
                            && startY >= sprite.fixedY + (sprite.hitBox[1] << 8)
                            && startY <= sprite.fixedY + (sprite.hitBox[3] + 1 << 8)) {
                        rayHitIndex = sprite.index;
                        Sprite.rayHitX = startX;
                        Sprite.rayHitY = startY;
                        return;
                    }
                }
            } else {
                // Terrain code 1 hides the hero from rays, and animation 12 moves its box 8 px
                // forward.
                Hero hero = Sprite.player;
                Sprite target = hero;
                if (hero.getTerrainCode() != 1) {
                    int targetFixedX = target.fixedX;
                    int targetFixedY = target.fixedY;
                    if (target.animId == 12) {
                        targetFixedX += target.directed(8) << 8;
                    }
                    if ((target.facingLeft
                            ? startX >= targetFixedX - (target.hitBox[2] << 8) && startX <= targetFixedX - (target.hitBox[0] << 8)
                            : startX >= targetFixedX + (target.hitBox[0] << 8) && startX <= targetFixedX + (target.hitBox[2] << 8))
                            && startY >= targetFixedY + (target.hitBox[1] << 8)
                            && startY <= targetFixedY + (target.hitBox[3] + 1 << 8)) {
                        rayHitIndex = target.index;
                        break;
                    }
                }
            }
            startX += stepX;
            startY += stepY;
        }
        // The stop sample becomes the hit point, whether the ray was blocked or reached the end.
        Sprite.rayHitX = startX;
        Sprite.rayHitY = startY;
    }

    /**
     * Adds one spark segment of the given length at a random distance (at least 15 px) along the
     * line from one point to the other. MainCanvas.trig returns 8.8 fixed values, so the products are
     * shifted back by 8.
     */
    public static void drawRay(int fromX, int fromY, int toX, int toY, int length) {
        int angle = MainCanvas.atan2Degrees(toX - fromX, toY - fromY);
        // The segment starts at least 15 px from the origin.
        int offset = MainCanvas.randomRange(15, MainCanvas.approxDistance(toX - fromX, toY - fromY) - length);
        int dirY = MainCanvas.trig(angle, true);
        int dirX = MainCanvas.trig(angle, false);
        // Offsets are multiplied by the 8.8 direction and shifted back: an offset of 20 along a
        // direction of 256 adds 20 px.
        int startX = (fromX << 8) + offset * dirX >> 8;
        int startY = (fromY << 8) + offset * dirY >> 8;
        MainCanvas.addDrawCommand(2, -1, startX, startY, startX + (length * dirX >> 8), startY + (length * dirY >> 8));
    }

    /**
     * Snapshots spawn values, applies per-type layer, palette, collision and pool setup, then
     * force-starts the animation and places the sprite on its path.
     */
    public void saveState() {
        savedState = state;
        savedFlipX = facingLeft;
        savedAnim = animId;
        savedX = posX;
        savedY = posY;
        savedFlags = flags;
        // With lastAnim at -1, the playAnimForced below restarts from frame 0.
        lastAnim = -1;
        switch (type) {
            // The palette for types 3 and 4 depends on whether the level index is below 3.
            case 3:
                if (MainCanvas.levelIndex < 3) {
                    palette = 4;
                    break;
                }
                palette = 0;
                break;
            case 4:
                layer = 2;
                if (MainCanvas.levelIndex < 3) {
                    palette = 4;
                    break;
                }
                palette = 6;
                break;
            // Boss health is taken by difficulty, and counter 24 stays at -1 until update()
            // mirrors the health.
            case 5:
                palette = 2;
                MainCanvas.counters[24] = -1;
                // Boss health comes from MainCanvas.bossHealth for the difficulty.
                stateValue = MainCanvas.bossHealth[MainCanvas.difficulty];
                break;
            // The lift's layer depends on its spawn animation; unless finished, it starts in state
            // params[4].
            case 6:
                if (savedAnim == 7) {
                    layer = 1;
                } else {
                    layer = 4;
                }
                stateValue = -1;
                stateAux = -1;
                collides = false;
                if ((flags & 0x80) == 0) {
                    setState(params[4]);
                }
                break;
            case 7:
                collides = false;
                break;
            // Mode 1 patrols horizontally and mode 2 vertically at params[3] px per tick; mode 3
            // joins fallingPool in the first free of its 4 slots, or in none if all are full.
            case 8:
                collides = false;
                if (params[1] == 1) {
                    velX = params[3] << 8;
                } else if (params[1] == 2) {
                    velY = params[3] << 8;
                }
                if (params[1] == 3) {
                    for (int i = 0; i < 4; i++) {
                        if (fallingPool[i] == null) {
                            fallingPool[i] = this;
                            break;
                        }
                    }
                }
                break;
            // A mine marks its tile with 16 when that tile is empty.
            case 9:
                animId = 2;
                if (MainCanvas.tileValueAt(posX, posY) == 0) {
                    MainCanvas.setTiles(posX, posY, 1, 1, (byte) 16);
                }
                break;
            // These types skip collision and draw on layer 2.
            case 10:
            case 12:
            case 28:
            case 31:
            case 39:
            case 43:
            case 49:
            case 53:
            case 62:
            case 66:
            case 71:
                collides = false;
                layer = 2;
                break;
            case 17:
                if (MainCanvas.specialLevel) {
                    palette = 1;
                }
                break;
            // stateValue gets a random value from 100 to 999; savedAnim 0 also fills the tile
            // strip 50 px above, which deactivate(true) clears.
            case 21:
                stateValue = MainCanvas.randomRange(100, 999);
                loopAnim = false;
                layer = 2;
                if (savedAnim == 0) {
                    MainCanvas.setTiles(posX, posY - 50, 3, 1, (byte) -127);
                }
                break;
            case 22:
                layer = 1;
                break;
            // Gates start in state 1 unless 0x20 is set, with params[3] as the first delay.
            case 23:
                if ((flags & 0x20) == 0) {
                    setState(1);
                }
                waitTimer = params[3];
                layer = 2;
                break;
            case 25:
            case 67:
                layer = 2;
                break;
            case 26:
                collides = false;
                break;
            // With 0x20 the bounds grow to the whole camera range, so the sprite is always in
            // view.
            case 27:
                if ((flags & 0x20) != 0) {
                    boundsLeft = 0;
                    boundsTop = 0;
                    boundsRight = MainCanvas.camMaxX + 240;
                    boundsBottom = MainCanvas.camMaxY + 300;
                }
                break;
            case 29:
                layer = 2;
                break;
            // A hunter starts in state params[1]; its palette depends on level 3 or 4.
            case 30:
                stateValue = -1;
                stateAux = -1;
                setState(params[1]);
                if ((flags & 0x20) != 0) {
                    boundsLeft = 0;
                    boundsTop = 0;
                    boundsRight = MainCanvas.camMaxX + 240;
                    boundsBottom = MainCanvas.camMaxY + 300;
                    layer = 2;
                } else {
                    collides = false;
                    layer = 1;
                }
                if (MainCanvas.levelIndex == 3) {
                    palette = 1;
                    break;
                }
                if (MainCanvas.levelIndex == 4) {
                    palette = 2;
                }
                break;
            case 32:
                layer = 1;
                collides = false;
                break;
            // Takes the first free slot of the 8-slot projectilePool.
            case 35:
                collides = false;
                for (int i = 0; i < 8; i++) {
                    if (projectilePool[i] == null) {
                        projectilePool[i] = this;
                        break;
                    }
                }
                break;
            case 36:
                layer = 2;
                break;
            // The sweep speed comes from params[3], and the light starts on level 0 (animation
            // 10).
            case 40:
                layer = 2;
                stateExtra = params[3];
                savedAnim = 10;
                animId = 10;
                break;
            // No animation, so type 42 only draws text.
            case 42:
                animId = -1;
                break;
            // Hint animations 5 to 7 draw on layer 1, all others on layer 4.
            case 46:
                if (savedAnim > 4 && savedAnim < 8) {
                    layer = 1;
                    break;
                }
                layer = 4;
                break;
            case 47:
            case 69:
                layer = 4;
                collides = false;
                break;
            case 48:
                layer = 1;
                break;
            // The chase spans the camera's width range and starts in phase 0, state 6.
            case 50:
                collides = false;
                boundsRight = MainCanvas.camMaxX + 240;
                phase = 0;
                state = 6;
                break;
            // Covers the whole camera range and first appears after 10 to 300 ticks.
            case 51:
                layer = 3;
                stateValue = MainCanvas.randomRange(10, 300);
                collides = false;
                boundsLeft = 0;
                boundsTop = 0;
                boundsRight = MainCanvas.camMaxX + 240;
                boundsBottom = MainCanvas.camMaxY + 300;
                break;
            case 52:
                collides = false;
                if (animId == 3) {
                    layer = 3;
                    break;
                }
                layer = 2;
                break;
            // A carrier starts with its path flag off; updateCarrier turns it on after params[1]
            // ticks.
            case 55:
                stateValue = params[1];
                collides = false;
                layer = 2;
                flags &= ~8;
                break;
            case 56:
                collides = false;
                layer = 2;
                break;
            case 57:
                layer = 3;
                break;
            case 58:
                MainCanvas.counters[11] = 1;
                break;
            // Replaces heldItems with a single empty slot.
            case 64:
                state = 0;
                MainCanvas.heldItems = new Sprite[1];
                break;
            case 68:
                MainCanvas.counters[20] = 1;
                state = 0;
                layer = 2;
                break;
            default:
                break;
        }
        // Force is needed because animId usually already equals the saved id.
        playAnimForced(animId, true);
        // Path placement comes last, after the animation has set the hitbox.
        initPath();
    }

    /**
     * Faces the way velX points, except for types and animations whose facing is set elsewhere;
     * zero velocity keeps the current facing.
     */
    public final void updateFacing() {
        if (type != 30 && type != 55 && type != 56 && type != 8) {
            if (type == 1 && animId == 51) {
                return;
            }
            if (type == 33 && (animId == 33 || animId == 26 || animId == 56 || animId == 55 || animId == 37 || animId == 2)) {
                return;
            }
            if (velX > 0) {
                facingLeft = false;
            } else if (velX < 0) {
                facingLeft = true;
            }
            // Chaser animation 7 faces away from its motion.
            if (type == 33 && animId == 7) {
                facingLeft = !facingLeft;
            }
        }
    }

    /**
     * True when the other sprite is in front, or less than 5 px behind.
     */
    public final boolean isAhead(Sprite other) {
        if (!facingLeft && other.posX > posX - 5 || facingLeft && other.posX < posX + 5) {
            return true;
        }
        return false;
    }

    /**
     * Per-tick driver: script playback takes over completely; otherwise it runs the queued
     * animation, the path, the type behaviour and finally movement.
     */
    public void update() {
        if (scriptIndex >= 0) {
            updateScript();
            return;
        }
        // A -2 queued by a one-shot animation finishes the sprite once that animation ends.
        if (animFinished && nextAnim != -1) {
            if (nextAnim == -2) {
                deactivate(true);
                return;
            }
            playAnim(nextAnim);
        }
        // Lifts run updatePath themselves, through setState(1).
        if (type != 6) {
            updatePath();
        }
        switch (type) {
            // When the hero is inside, the sprite finishes and actors are reset.
            case 0:
                if (containsPoint(player.posX, player.posY)) {
                    deactivate(true);
                    MainCanvas.resetActors();
                }
                break;
            // In animation 93 the sprite follows the hunter in stateValue; in 80 it reacts when
            // the hero faces the same way and touches it.
            case 3:
                if (animId == 93 && sprites[stateValue].type == 30) {
                    setPosition(sprites[stateValue].posX, sprites[stateValue].posY);
                    break;
                }
                if (animId == 80 && facingLeft == player.facingLeft && overlaps(player)) {
                    playAnim(78);
                    nextAnim = 80;
                    player.onEvent(38, posX, posY, 0);
                }
                break;
            // Mirrors boss health into counter 24 every tick.
            case 5:
                MainCanvas.counters[24] = stateValue;
                break;
            case 6:
                updateLift();
                break;
            case 8:
                updateMine();
                break;
            case 9:
                updateMine();
                break;
            // Returns to the idle animation after the firing one ends.
            case 12:
                if (animId == savedAnim + 1 && animFinished) {
                    playAnim(savedAnim);
                }
                break;
            case 20:
                updateTrigger();
                break;
            case 23:
                updateGate();
                break;
            case 24:
                updateGoal();
                break;
            case 25:
                updateRolling();
                break;
            case 26:
                updateCameraFocus();
                break;
            case 27:
                updateCameraZone();
                break;
            case 28:
                updateSwitch();
                break;
            case 29:
                updateExplosive();
                break;
            case 30:
                updateHunter();
                break;
            case 31:
                updateSensor();
                break;
            case 35:
                updateProjectile();
                break;
            // Plays 13, then 14, then finishes.
            case 36:
                if (animId == 13) {
                    nextAnim = 14;
                }
                if (animId == 14) {
                    deactivate(true);
                }
                break;
            case 40:
                updateSearchlight();
                break;
            case 46:
                updateHint();
                break;
            case 48:
                updateProximity();
                break;
            case 49:
                updateCurrent();
                break;
            case 50:
                updateChase();
                break;
            case 51:
                updateAmbient();
                break;
            case 54:
                updateForceZone();
                break;
            case 55:
                updateCarrier();
                break;
            case 56:
                if (state == 0 && params[1] != -1) {
                    sprites[params[1]].setPosition(posX, posY);
                }
                break;
            case 57:
                updateLaser();
                break;
            case 58:
                updateChargePoint();
                break;
            case 59:
                updateObjective();
                break;
            case 60:
                updateAutoScroll();
                break;
            case 62:
                updatePickup();
                break;
            case 64:
                updateThrowable();
                break;
            case 65:
                updatePowerUp();
                break;
            case 66:
                updateBreakable();
                break;
            case 69:
                updateWater();
                break;
            case 72:
                updateCueTrigger();
                break;
            default:
                break;
        }
        // A path wait freezes movement.
        if (waitTimer == 0) {
            move();
        }
    }

    /**
     * Pushes the hero inside a current; the first zone entered claims the hero's currentZoneIndex,
     * so overlapping zones do not stack.
     */
    public final void updateCurrent() {
        short pushX = params[0];
        short pushY = params[1];
        if (containsPoint(player.posX, player.posY)) {
            if (player.currentZoneIndex == 0) {
                player.currentZoneIndex = index;
            }
            if (index == player.currentZoneIndex) {
                if (animId == 17 || animId == 18) {
                    int height = boundsBottom - boundsTop;
                    // Strength per band is the param over the band count and grows by one band per
                    // segmentSize of depth: pushY 100 over a 100 px zone gives 10 per band, so 35
                    // px below the top pushes 40. The zone must be at least segmentSize tall or
                    // wide.
                    int speed = pushY / (height / segmentSize);
                    int push = facingUp ? speed * ((boundsBottom - player.posY) / segmentSize + 1)
                            : speed * ((player.posY - boundsTop) / segmentSize + 1);
                    player.onEvent(37, 0, facingUp ? push : -push, 0);
                    return;
                }
                if (animId == 19 || animId == 20) {
                    int width = boundsRight - boundsLeft;
                    int speed = pushX / (width / segmentSize);
                    int push = facingLeft ? speed * ((player.posX - boundsLeft) / segmentSize + 1)
                            : speed * ((boundsRight - player.posX) / segmentSize + 1);
                    player.onEvent(37, facingLeft ? -push : push, 0, 0);
                    return;
                }
            }
        } else if (index == player.currentZoneIndex) {
            player.onEvent(37, 0, 0, 0);
            player.currentZoneIndex = 0;
        }
    }

    /**
     * Shows message params[0] while the hero's box touches the zone.
     */
    public final void updateCueTrigger() {
        if (containsBox(player)) {
            MainCanvas.messageId = params[0];
            MainCanvas.setCounter(5, 10);
        }
    }

    /**
     * Runs the scripted chase (type 50): phases are stages, state steps within them and tick times
     * each step. Every tick it clamps the hero vertically, limits the usable keys, moves the
     * camera and hits the hero on contact.
     */
    public final void updateChase() {
        // With the path flag set, the chase only moves to layer 1.
        if ((flags & 8) != 0) {
            layer = 1;
            return;
        }
        if (player.health <= 0) {
            return;
        }
        // Only phases 0 and 3 leave sceneReady true.
        MainCanvas.sceneReady = false;
        tick++;
        // Outro: finishes after 120 ticks and lets go of the hero.
        if (phase == 8) {
            if (tick > 120) {
                deactivate(true);
            }
            if (player.target == this) {
                player.target = null;
                player.grabbing = false;
            }
            return;
        }
        if (phase != 5) {
            MainCanvas.setCameraFocus(this, 1, true);
        }
        // Keys allowed this tick; all others are cleared after the switch, so 0 blocks every key
        // and -1 allows all.
        int keyMask = 0;
        chase: switch (phase) {
            // Phase 0: the hero is pushed 5 px per tick while the chaser lunges in from the left
            // and retreats.
            case 0:
                MainCanvas.sceneReady = true;
                MainCanvas.setCounter(10, 1);
                keyMask = 49282;
                player.setPosition(player.posX + 5, player.posY);
                player.velX = 129;
                switch (state) {
                    case 0:
                        player.facingLeft = facingLeft;
                        playAnim(3);
                        setPosition(MainCanvas.camX - 50 + 30 + tick * 2, posY + (player.posY - posY) / 2);
                        // The first lunge lasts while tick is at most 6 and stateValue at most 2;
                        // then the chaser retreats in state 4.
                        if (tick <= 6 && stateValue <= 2) {
                            break chase;
                        }
                        state = 4;
                        tick = 0;
                        break chase;
                    case 1:
                        setPosition(MainCanvas.camX - 50 + tick * 30 / 4, posY + (player.posY - posY) / 4);
                        // x - -50 - MainCanvas.camX is the distance from 50 px off the left edge of the
                        // screen; the stages stop at 30, 95 and 130.
                        if (posX - -50 - MainCanvas.camX >= 30) {
                            setPosition(MainCanvas.camX - 50 + 30, posY);
                            playAnim(4);
                            if (animFinished) {
                                playAnim(3);
                                state = 2;
                                tick = 0;
                            }
                        }
                        break chase;
                    case 2:
                        setPosition(MainCanvas.camX - 50 + 30 + tick * 65 / 4, posY + (player.posY - posY) / 4);
                        if (posX - -50 - MainCanvas.camX >= 95) {
                            setPosition(MainCanvas.camX - 50 + 95, posY);
                            playAnim(4);
                            if (animFinished) {
                                playAnim(3);
                                state = 3;
                                tick = 0;
                            }
                        }
                        break chase;
                    case 3:
                        setPosition(MainCanvas.camX - 50 + 95 + tick * 35 / 4, posY);
                        if (posX - -50 - MainCanvas.camX >= 130) {
                            setPosition(MainCanvas.camX - 50 + 130, posY);
                            playAnim(4);
                            if (animFinished) {
                                playAnim(3);
                                state = 5;
                                tick = 0;
                            }
                        }
                        break chase;
                    // After 17 ticks of retreat it gives up (phase 4, hidden) once stateValue is
                    // above 3, or else approaches again.
                    case 4:
                        setPosition(MainCanvas.camX - 50 + 30 - tick * 30 / 5, posY + (player.posY - posY) / 2);
                        if (tick > 17) {
                            if (stateValue > 3) {
                                phase = 4;
                                flags |= 0x40;
                            } else {
                                state = 1;
                                tick = 0;
                            }
                        }
                        break chase;
                    // States 5 and 6 fall through to the attempt check below; the others skip it.
                    case 5:
                        setPosition(MainCanvas.camX - 50 + 130 - tick * 100 / 5, posY + (player.posY - posY) / 4);
                        break;
                    case 6:
                        break;
                    default:
                        break chase;
                }
                // Back within 30 px of the start line it counts an attempt and lunges again, or
                // gives up after the fourth.
                if (posX - -50 - MainCanvas.camX <= 30) {
                    playAnim(3);
                    state = 0;
                    tick = 0;
                    if (++stateValue > 3) {
                        phase = 4;
                        flags |= 0x40;
                    }
                }
                break;
            // Phase 1: the chaser grabs the hero and a tapping meter decides the struggle.
            case 1:
                switch (state) {
                    case 0:
                        player.target = this;
                        setPosition(player.posX - 120, player.posY);
                        state = 1;
                        tick = 0;
                        break;
                    // Runs in at 20 px per tick while the camera closes half the vertical gap.
                    case 1:
                        setPosition(posX + 20, player.posY);
                        MainCanvas.camY += (player.posY - 110 - MainCanvas.camY) / 2;
                        if (posX + 40 > player.posX) {
                            playAnim(21);
                            player.setPosition(posX + 40, player.posY);
                            player.playAnim(17);
                            player.facingLeft = true;
                            state = 7;
                            stateValue = 50;
                            stateAux = 0;
                            stateExtra = 0;
                            player.velX = 0;
                            tick = 0;
                        }
                        break;
                    // A tap sets stateAux to 3, giving +8 on that tick and the next, after which
                    // the meter drains 4 per tick.
                    case 2:
                        keyMask = 0x10010;
                        if (player.animFinished) {
                            player.playAnimForced(15, true);
                            playAnimForced(21, true);
                            frameIndex = 0;
                            player.frameIndex = 0;
                        }
                        if (MainCanvas.isKeyTapped(65552)) {
                            stateAux = 3;
                        }
                        if (--stateAux > 0) {
                            stateValue += 8;
                        } else {
                            stateValue -= 4;
                        }
                        // Above 97 with a tap wins the round; under 5 loses it.
                        if (stateValue > 97 && MainCanvas.isKeyTapped(65552)) {
                            state = 3;
                            break;
                        }
                        if (stateValue < 5) {
                            state = 4;
                        }
                        break;
                    case 3:
                        player.playAnim(16);
                        if (player.animFinished) {
                            // A third won round ends the struggle; otherwise the meter resets to
                            // 50.
                            if (++stateExtra > 2) {
                                state = 6;
                            } else {
                                player.playAnim(15);
                                playAnimForced(21, true);
                                state = 2;
                                stateValue = 50;
                            }
                            tick = 0;
                        }
                        break;
                    case 4:
                        playAnim(3);
                        player.onHit(this, 21, 500);
                        break;
                    // At tick 40 the chaser is thrown off upward; at 58 the outro starts.
                    case 6:
                        if (tick == 40) {
                            layer = 2;
                            velY = -256;
                            playAnim(13);
                            player.playAnim(1);
                            break;
                        }
                        if (tick == 58) {
                            tick = 0;
                            phase = 8;
                            MainCanvas.setCameraFocus(player, 0, false);
                        }
                        break;
                    // Grab intro: loops the hold animations for 20 ticks before the meter starts.
                    case 7:
                        if (player.animFinished) {
                            player.playAnimForced(15, true);
                            playAnimForced(21, true);
                            frameIndex = 0;
                            player.frameIndex = 0;
                        }
                        if (tick >= 20) {
                            state = 2;
                            tick = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Phase 2: charges across the screen and turns into phase 7 once 191 px past the far
            // edge.
            case 2:
                switch (state) {
                    // Eases the hero a tenth of the way to mid-screen each tick, then enters 20 px
                    // beyond the side margin.
                    case 0:
                        player.setPosition(player.posX, player.posY + (MainCanvas.camY + 110 - player.posY) / 10);
                        if (tick > 20) {
                            state = 2;
                            tick = 0;
                            if (facingLeft) {
                                setPosition(MainCanvas.camX + 240 - -50 + 20, player.posY);
                            } else {
                                setPosition(MainCanvas.camX - 50 - 20, player.posY);
                            }
                        }
                        break;
                    case 1:
                        if (tick > 15) {
                            state = 2;
                            tick = 0;
                        }
                        break;
                    case 2:
                    case 3:
                        if (state == 2) {
                            MainCanvas.setCounter(10, 1);
                            keyMask = 0xc082;
                        } else if (stateAux > 0) {
                            player.setPosition(player.posX + stateAux, player.posY);
                            if (tick % 4 == 0) {
                                stateAux--;
                            }
                        }
                        if (tick < 15) {
                            setPosition(facingLeft ? MainCanvas.camX + 240 - -50 - 15 : MainCanvas.camX - 50 + 15, posY);
                        } else {
                            setPosition(posX + (facingLeft ? -13 : 13), posY);
                        }
                        // The attack animation plays when the hero is less than 24 px in front.
                        if (!facingLeft && player.posX > posX - -50 && player.posX - (posX - -50) < 24
                                || facingLeft && player.posX < posX - 50 && posX - 50 - player.posX < 24) {
                            playAnim(4);
                        }
                        if (animId == 4 && animFinished) {
                            playAnim(3);
                        }
                        if (!facingLeft && posX > MainCanvas.camX + 240 - 50 + 191 || facingLeft && posX < MainCanvas.camX - -50 - 191) {
                            facingLeft = !facingLeft;
                            player.facingLeft = !facingLeft;
                            tick = 0;
                            phase = 7;
                            state = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Phase 3: a tapping race in which the hero is carried along and the camera creeps.
            case 3:
                MainCanvas.sceneReady = true;
                player.setPosition(player.posX + 5, player.posY);
                switch (state) {
                    case 0:
                        {
                            player.facingLeft = false;
                            int offset;
                            // Eases the hero 4 px per tick toward camY + 104.
                            if (Math.abs(offset = MainCanvas.camY + 150 - 16 - player.posY - 30) >= 4) {
                                int stepY = offset > 0 ? 4 : -4;
                                player.setPosition(player.posX, player.posY + stepY);
                            }
                            if (tick > 10) {
                                state = 1;
                                tick = 0;
                                setPosition(MainCanvas.camX - 50, player.posY);
                            }
                            break;
                        }
                    case 1:
                        setPosition(MainCanvas.camX - 50 + tick * 20 / 10, player.posY);
                        if (posX - -50 - MainCanvas.camX >= 20) {
                            setPosition(MainCanvas.camX - 50 + 20, posY);
                            state = 2;
                            tick = 0;
                            stateValue = 0;
                        }
                        break;
                    case 2:
                        keyMask = 73776;
                        if (MainCanvas.isKeyTapped(73776)) {
                            stateExtra = 3;
                        }
                        // A tap gives three ticks of +1 px; without taps the hero slips back 1 px
                        // per tick.
                        if (stateExtra-- > 0) {
                            player.setPosition(player.posX + 1, player.posY);
                        } else {
                            player.setPosition(player.posX - 1, player.posY);
                        }
                        playAnim(4);
                        // World x 3620 and 3680 end the race: the hero jumps, velY is set to 5 px
                        // per tick downward, and the chase moves to phase 2 state 3 with a 5 px
                        // push.
                        if (player.posX > 3620) {
                            if (stateValue++ == 0) {
                                player.playAnim(38);
                            }
                            if (player.posX > 3680) {
                                phase = 2;
                                state = 3;
                                stateValue = 0;
                                stateAux = 5;
                                stateExtra = 0;
                                player.playAnim(1);
                            }
                            player.velY = 1280;
                            playAnim(6);
                            setPosition(MainCanvas.camX - 50 + 20 + tick * 2 / 3, posY);
                            break;
                        }
                        setPosition(MainCanvas.camX - 50 + 20 + tick * 2 / 3, player.posY);
                        break;
                    default:
                        break;
                }
                player.velX = 129;
                break;
            // Phase 4: the hero is carried forward alone while easing to mid-screen.
            case 4:
                player.setPosition(player.posX + 5, player.posY + (MainCanvas.camY + 110 - player.posY) / 10);
                player.velX = 129;
                break;
            // Phase 5 frees all keys and stays until activate returns the chase to phase 1.
            case 5:
                keyMask = -1;
                break;
            // Phase 7: a random key sequence that the hero must tap in order to dodge.
            case 7:
                switch (state) {
                    case 0:
                        if (tick > 20) {
                            state = 1;
                            tick = 0;
                        }
                        break;
                    case 1:
                        setPosition(posX, player.posY);
                        playAnim(4);
                        if (animFinished) {
                            playAnim(3);
                            state = 2;
                            tick = 0;
                            stateAux = 0;
                            // One random entry per prompt, with the count set by difficulty.
                            for (int i = 0; i < promptLengths[MainCanvas.difficulty]; i++) {
                                promptSequence[i] = (byte) MainCanvas.randomRange(0, promptKeys.length - 1);
                            }
                            player.facingLeft = !facingLeft;
                        }
                        break;
                    // Only the expected key is tested; each correct tap gives 6 ticks back, and
                    // reaching 30 ticks first fails with stateExtra 0.
                    case 2:
                        if (MainCanvas.isKeyTapped(promptKeys[promptSequence[stateAux]])) {
                            if (++stateAux >= promptLengths[MainCanvas.difficulty]) {
                                state = 3;
                                tick = 0;
                                // A finished sequence dodges upward when the hero is low on screen
                                // (more than 140 below camY), and downward otherwise.
                                if (player.posY - MainCanvas.camY > 140) {
                                    stateExtra = -1280;
                                    break;
                                }
                                stateExtra = 1280;
                                break;
                            }
                            tick -= 6;
                        }
                        if (tick > 30) {
                            state = 3;
                            tick = 0;
                            stateExtra = 0;
                        }
                        break;
                    // Dashes in at 140/8 px per tick; after a successful dodge the hero's velY
                    // comes from stateExtra from tick 2.
                    case 3:
                        setPosition(facingLeft ? MainCanvas.camX + 240 - -50 - tick * 140 / 8
                                : MainCanvas.camX - 50 + tick * 140 / 8, posY);
                        if (player.isAlive() && stateExtra != 0) {
                            if (tick >= 2 && tick < 9) {
                                player.playAnim(38);
                            } else {
                                player.playAnim(1);
                            }
                            if (tick >= 2) {
                                player.velY = stateExtra << 9;
                            }
                        }
                        if (facingLeft ? MainCanvas.camX + 240 - (posX - 50) >= 140 : posX - -50 - MainCanvas.camX >= 140) {
                            setPosition(facingLeft ? MainCanvas.camX + 240 - -50 - 140 : MainCanvas.camX - 50 + 140, posY);
                            playAnim(4);
                            if (animFinished) {
                                player.playAnim(1);
                                playAnim(3);
                                state = 4;
                                tick = 0;
                                player.facingLeft = !facingLeft;
                            }
                        }
                        break;
                    case 4:
                        setPosition(posX + (facingLeft ? -13 : 13), posY);
                        if (!facingLeft && player.posX > posX - -50 && player.posX - (posX - -50) < 24
                                || facingLeft && player.posX < posX - 50 && posX - 50 - player.posX < 24) {
                            playAnim(4);
                        }
                        if (!facingLeft && posX > MainCanvas.camX + 240 - 50 + 191 || facingLeft && posX < MainCanvas.camX - -50 - 191) {
                            // Three passes end the chase in phase 5, with the camera back on the
                            // hero.
                            if (++stateValue >= 3) {
                                phase = 5;
                                flags |= 0x40;
                                MainCanvas.setCameraFocus(player, 0, false);
                            } else {
                                state = 0;
                            }
                            facingLeft = !facingLeft;
                            tick = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Phase 9 follows a hit in phase 3: the chaser reappears 50 px behind the hero.
            case 9:
                if (animFinished) {
                    playAnim(4);
                    setPosition(player.posX - 50, player.posY);
                    player.velX = 129;
                }
                break;
            default:
                break;
        }
        // Keeps the hero between 60 and 200 px below camY and stops vertical motion at either
        // edge.
        if (phase != 5) {
            if (player.posY < MainCanvas.camY + 60) {
                player.setPosition(player.posX, MainCanvas.camY + 60);
                player.velY = 0;
            } else if (player.posY > MainCanvas.camY + 200) {
                player.setPosition(player.posX, MainCanvas.camY + 200);
                player.velY = 0;
            }
        }
        // Counter 1 is held at 50 during the chase, except before the grab lands in phase 1.
        if (phase == 1) {
            if (state != 0 && state != 1 && (state != 7 || tick > 15)) {
                MainCanvas.setCounter(1, 50);
            }
        } else if (phase != 5 && MainCanvas.gameState == 0) {
            MainCanvas.setCounter(1, 50);
        }
        // Clears every key bit outside keyMask.
        MainCanvas.clearKeyBits(~keyMask);
        // In the race the camera creeps 5 px per tick but never leaves the hero more than 20 px
        // past the right edge. In phase 2 state 3 it creeps but keeps the hero at or right of
        // centre. Phase 0 keeps the hero 130 px in; other phases centre it.
        if (phase == 3 && state == 2) {
            MainCanvas.camX += 5;
            if (MainCanvas.camX < player.posX + 20 - 240) {
                MainCanvas.camX = player.posX + 20 - 240;
            }
        } else if (phase == 2 && state == 3) {
            MainCanvas.camX += 5;
            if (MainCanvas.camX > player.posX - 120) {
                MainCanvas.camX = player.posX - 120;
            }
        } else if (phase == 0) {
            MainCanvas.camX = player.posX - 120 - 10;
        } else if (phase != 1 || state != 0) {
            MainCanvas.camX = player.posX - 120;
        }
        // Contact uses this frame's attack box; a hit during the race switches to phase 9.
        loadAttackBox();
        if (player.isHitBy(this)) {
            if (phase == 3) {
                phase = 9;
                tick = 0;
            }
            player.onHit(this, 21, 70);
        }
    }

    /**
     * Camera cutaway (type 26): state 0 waits, 1 pans or frames a pair, 2 holds, 3 returns and 4
     * releases.
     */
    public final void updateCameraFocus() {
        switch (state) {
            case 0:
                // params[1] mode 0 starts at once and mode 2 when the hero is inside; any other
                // mode never starts from state 0 here.
                switch (params[1]) {
                    case 0:
                        state = 1;
                        break;
                    case 2:
                        if (containsPoint(player.posX, player.posY)) {
                            state = 1;
                        }
                        break;
                    default:
                        break;
                }
                if (state != 0) {
                    MainCanvas.setCameraFocus(this, 1, false);
                    flags |= 0x10;
                    tick = 0;
                    return;
                }
                break;
            case 1:
                {
                    // params[2] of 1 frames both the hero and sprite params[0], aiming 40 px above
                    // their midpoint within the camera limits.
                    if (params[2] == 1) {
                        short focusId;
                        if ((focusId = params[0]) >= 0) {
                            Sprite focus;
                            // A dead focus ends the cutaway and hands the camera back.
                            if (!(focus = sprites[focusId]).isAlive()) {
                                MainCanvas.setCameraFocus(player, 0, false);
                                deactivate(true);
                                return;
                            }
                            if (containsPoint(player.posX, player.posY) || player.animId == 93) {
                                int midX = (player.posX + focus.posX) / 2 - 120;
                                int midY = (player.posY + focus.posY) / 2 - 40 - 110;
                                int focusCamX = MainCanvas.clampInt(midX, MainCanvas.camMinX, MainCanvas.camMaxX);
                                int focusCamY = MainCanvas.clampInt(midY, MainCanvas.camMinY, MainCanvas.camMaxY);
                                // A hunter focus adds one pixel of jitter on even frames.
                                if (focus.type == 30 && MainCanvas.frameCounter % 2L == 0L) {
                                    focusCamY++;
                                }
                                MainCanvas.setCameraFocus(this, 1, false);
                                MainCanvas.moveCameraToward(focusCamX, focusCamY, 20);
                                return;
                            }
                        }
                        state = 4;
                        return;
                    }
                    // Otherwise pans to centre on this sprite at speed 20.
                    int camX = posX - 120;
                    int camY = posY - 110;
                    if (MainCanvas.moveCameraToward(MainCanvas.clampInt(camX, MainCanvas.camMinX, MainCanvas.camMaxX),
                            MainCanvas.clampInt(camY, MainCanvas.camMinY, MainCanvas.camMaxY), 20)) {
                        state = 2;
                        return;
                    }
                    break;
                }
            case 2:
                // Holds for 20 ticks.
                if (++tick > 20) {
                    state = 3;
                    return;
                }
                break;
            case 3:
                MainCanvas.focusCamera(player);
                if (MainCanvas.moveCameraToward(MainCanvas.targetCamX, MainCanvas.targetCamY, 20)) {
                    state = 4;
                    return;
                }
                break;
            case 4:
                MainCanvas.setCameraFocus(player, 0, false);
                // Mode 2 re-arms and lets sortVisible manage it again; other modes finish.
                if (params[1] == 2) {
                    state = 0;
                    flags &= ~0x10;
                    return;
                }
                deactivate(true);
                break;
            default:
                break;
        }
    }

    /**
     * Takes over the camera limits when the hero is inside and the current zone is absent,
     * inactive, flagged 0x20 or no longer holding the hero.
     */
    public final void updateCameraZone() {
        if (MainCanvas.activeScene < 0 && player.isAlive()) {
            if (MainCanvas.focusSprite != this && containsPoint(player.posX, player.posY)
                    && (MainCanvas.focusSprite == null || (MainCanvas.focusSprite.flags & 0x20) != 0
                    || !MainCanvas.focusSprite.containsPoint(player.posX, player.posY)
                    || !MainCanvas.focusSprite.active)) {
                MainCanvas.focusSprite = this;
                MainCanvas.setCameraBounds(boundsLeft, boundsTop, boundsRight, boundsBottom);
            }
            return;
        }
    }

    /**
     * A press (state 1) activates the linked sprites once, advances to the pressed animation and
     * locks the switch in state 3.
     */
    public final void updateSwitch() {
        switch (state) {
            case 0:
            case 3:
                return;
            case 1:
                MainCanvas.playSound(20);
                // Mode 2 opens a type 21 target or activates a type 66 on animation 5; params[1]
                // is activated only when params[2] is set.
                if (params[0] == 2) {
                    short targetId;
                    if ((targetId = params[2]) != -1) {
                        Sprite target;
                        if ((target = sprites[targetId]).type == 21 && target.animId == 0) {
                            target.onEvent(25, posX, posY, index);
                        } else if (target.type == 66) {
                            target.activate();
                            target.playAnim(5);
                        }
                        short linkedId;
                        if ((linkedId = params[1]) != -1) {
                            sprites[linkedId].activate();
                        }
                    }
                } else {
                    // Other modes activate params[2] to params[4] and then params[1].
                    for (int i = 0; i < 3; i++) {
                        if (params[2 + i] != -1) {
                            sprites[params[2 + i]].activate();
                        }
                    }
                    short linkedId;
                    if ((linkedId = params[1]) != -1) {
                        sprites[linkedId].activate();
                    }
                }
                playAnim(animId + 1);
                state = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Lift driver: state 0 loads riders and starts, 1 carries them, 2 waits for them to step off.
     */
    public final void updateLift() {
        if (params[0] == -1) {
            return;
        }
        // Spawn animation 2 shows 3 while moving vertically.
        if (savedAnim == 2) {
            if (velY != 0) {
                playAnim(3);
            } else {
                playAnim(2);
            }
        }
        switch (state) {
            case 0:
                {
                    // Wide lifts (animation 6) use 40 px ranges; others use 20 to find the hero
                    // and 24 to carry bodies.
                    int range = animId == 6 ? 40 : 20;
                    int carryRange = animId == 6 ? 40 : 24;
                    // stateValue takes the hero's index while the hero stands on the lift.
                    if (overlaps(player) && Math.abs(posX - player.posX) < range && player.health > 0) {
                        stateValue = player.index;
                    }
                    stateAux = 0;
                    int blocked = 0;
                    // A linked sprite within half the range is carried, and a living one blocks a
                    // hero-led start.
                    if (params[1] != -1) {
                        Sprite linked = sprites[params[1]];
                        if (overlaps(linked) && Math.abs(posX - linked.posX) < range / 2) {
                            carriedIds[stateAux++] = linked.index;
                            if (linked.isAlive()) {
                                blocked = 1;
                            }
                        }
                    }
                    // With a rider aboard, any living chaser within 1.5 ranges blocks the start;
                    // otherwise dead chasers close enough ride along and farther ones are pushed
                    // clear.
                    if (stateValue != -1) {
                        for (int i = 0; i < activeList.size(); i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) activeList.elementAt(i)).type == 33 && overlaps(sprite)
                                    && Math.abs(posX - sprite.posX) < range + range / 2 && sprite.isAlive()) {
                                blocked = 1;
                            }
                        }
                        if (blocked == 0) {
                            for (int i = 0; i < sprites.length; i++) {
                                Sprite sprite;
                                if ((sprite = sprites[i]).type == 33 && overlaps(sprite) && !sprite.isAlive()) {
                                    if (Math.abs(posX - sprite.posX) < carryRange) {
                                        carriedIds[stateAux++] = sprite.index;
                                    } else {
                                        sprite.setPosition(posX > sprite.posX ? posX - carryRange - 20 : posX + carryRange + 20, sprite.posY);
                                    }
                                    // Stops once all ten shared slots are full.
                                    if (stateAux == carriedIds.length) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Starts either for a living linked sprite alone or for the hero with nothing
                    // blocking, first setting riders 30 px above the lift and dropping them onto
                    // its floor.
                    if (stateValue == -1 && blocked != 0 || stateValue != -1 && blocked == 0) {
                        if (player.overlaps(this)) {
                            player.setPosition(posX, posY - 30);
                            player.snapToGround();
                        }
                        for (int i = 0; i < carriedIds.length; i++) {
                            Sprite sprite;
                            if (carriedIds[i] != -1 && (sprite = sprites[carriedIds[i]]).overlaps(this)) {
                                sprite.setPosition(posX, posY - 30);
                                sprite.snapToGround();
                            }
                        }
                        setState(1);
                        return;
                    }
                    break;
                }
            case 1:
                {
                    // Riders are held at the lift's next y minus 5, so they move with it; the hero
                    // also gets event 52 with the lift's x.
                    if (stateValue != -1) {
                        Sprite rider = sprites[stateValue];
                        rider.posY = posY + (velY >> 8) - 5;
                        rider.fixedY = rider.posY << 8;
                        player.onEvent(52, posX, 0, 0);
                    }
                    for (int i = 0; i < stateAux; i++) {
                        if (carriedIds[i] != -1) {
                            Sprite sprite = sprites[carriedIds[i]];
                            sprite.posY = posY + (velY >> 8) - 5;
                            sprite.fixedY = sprite.posY << 8;
                        }
                    }
                    // Within 5 px of the target it arrives and rereads the step; command 0 there
                    // ends the lift.
                    if (isNear(targetX, targetY, 5)) {
                        setState(2);
                        loadPathStep(pathStep);
                        if (pathCommand == 0) {
                            deactivate(true);
                            return;
                        }
                    }
                    break;
                }
            case 2:
                {
                    // Stays in state 2 while any living rider still overlaps.
                    if (stateValue != -1 && overlaps(sprites[stateValue]) && sprites[stateValue].isAlive()) {
                        return;
                    }
                    int occupied = 0;
                    for (int i = 0; i < carriedIds.length; i++) {
                        if (carriedIds[i] != -1 && overlaps(sprites[carriedIds[i]]) && sprites[carriedIds[i]].isAlive()) {
                            occupied = 1;
                            break;
                        }
                    }
                    if (occupied != 0) {
                        return;
                    }
                    setState(0);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Trigger zone (type 20) by params[0] mode; the linked sprites are params[2] to params[4] and
     * the watched sprite is params[5].
     */
    public final void updateTrigger() {
        if (!player.isAlive()) {
            return;
        }
        // A waitTimer of 1 fires this tick, since it is decremented before the test.
        if (--waitTimer > 0) {
            return;
        }
        switch (params[0]) {
            // Mode 2: once the alarm is on, it activates the first living chaser among the links
            // and finishes.
            case 2:
                if (MainCanvas.alarmOn) {
                    int found = 0;
                    short chaserId = -1;
                    for (int i = 0; i < 3; i++) {
                        if ((chaserId = params[2 + i]) != -1 && ((Chaser) sprites[chaserId]).isAlive()) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        ((Chaser) sprites[chaserId]).activate();
                    }
                    deactivate(true);
                    return;
                }
                break;
            case 3:
            case 5:
            case 6:
                {
                    // Modes 3, 5 and 6: the hero, or params[5] in mode 5, entering activates the
                    // links; leaving deactivates them without finishing, and mode 6 then finishes.
                    // A type 41 watched sprite counts by its hidden bit instead of its position.
                    Sprite watched = params[0] == 5 ? sprites[params[5]] : player;
                    switch (state) {
                        case 0:
                            if (watched.isAlive() && (containsPoint(watched.posX, watched.posY)
                                    || watched.type == 41 && (watched.flags & 0x40) != 0)) {
                                for (int i = 2; i <= 4; i++) {
                                    if (params[i] != -1) {
                                        sprites[params[i]].activate();
                                    }
                                }
                                state = 1;
                            }
                            break;
                        case 1:
                            {
                                int left = 0;
                                if (watched.type == 41) {
                                    if ((watched.flags & 0x40) == 0) {
                                        left = 1;
                                    }
                                } else {
                                    left = containsPoint(watched.posX, watched.posY) && watched.isAlive() ? 0 : 1;
                                }
                                if (left != 0) {
                                    for (int i = 2; i <= 4; i++) {
                                        if (params[i] != -1) {
                                            Sprite linked;
                                            // A linked camera cutaway hands the camera back to the
                                            // hero first.
                                            if ((linked = sprites[params[i]]).type == 26) {
                                                MainCanvas.setCameraFocus(player, 0, false);
                                            }
                                            linked.deactivate(false);
                                        }
                                    }
                                    state = 0;
                                    if (params[0] == 6) {
                                        deactivate(true);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 4:
                {
                    int occupied = 0;
                    // Mode 4 counts as occupied when, with params[5] at most 0, a living sprite of
                    // one of the listed types is inside; otherwise when params[5] is inside or is
                    // a type 29 that has finished. The links stay active only while it is occupied
                    // and the hero is inside.
                    if (params[5] <= 0) {
                        for (int i = 0; i < activeList.size(); i++) {
                            Sprite sprite;
                            if ((sprite = (Sprite) activeList.elementAt(i)).isAlive()
                                    && (sprite.type == 33 || sprite.type == 30 || sprite.type == 55 || sprite.type == 56)
                                    && containsPoint(sprite.posX, sprite.posY)) {
                                occupied = 1;
                                break;
                            }
                        }
                    } else {
                        Sprite watched = sprites[params[5]];
                        if (containsPoint(watched.posX, watched.posY) || watched.type == 29 && (watched.flags & 0x80) != 0) {
                            occupied = 1;
                        }
                    }
                    switch (state) {
                        case 0:
                            if (occupied != 0 && containsPoint(player.posX, player.posY)) {
                                for (int i = 2; i <= 4; i++) {
                                    if (params[i] != -1) {
                                        sprites[params[i]].activate();
                                    }
                                }
                                state = 1;
                            }
                            break;
                        case 1:
                            if (occupied != 0 && containsPoint(player.posX, player.posY)) {
                                break;
                            }
                            for (int i = 2; i <= 4; i++) {
                                if (params[i] != -1) {
                                    sprites[params[i]].deactivate(false);
                                }
                            }
                            state = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            default:
                {
                    // Other modes fire once, when the hero (or params[5] in mode 1) enters.
                    Sprite watched = params[0] == 1 ? sprites[params[5]] : player;
                    if (containsPoint(watched.posX, watched.posY)) {
                        for (int i = 2; i <= 4; i++) {
                            if (params[i] != -1) {
                                sprites[params[i]].activate();
                            }
                        }
                        deactivate(true);
                    }
                    break;
                }
        }
    }

    /**
     * Objective (type 59) checked by params[0]; on success it sets game state 3 with the next
     * objective params[3] and its messages.
     */
    public final void updateObjective() {
        // During a scene it only moves game state 3 back to 0.
        if (MainCanvas.activeScene >= 0) {
            if (3 == MainCanvas.gameState) {
                MainCanvas.setGameState((byte) 0, 0);
            }
            return;
        }
        short targetId = params[2];
        short nextId = params[3];
        short messageId = params[1];
        int done = 0;
        Sprite target = null;
        if (targetId != -1) {
            target = sprites[targetId];
        }
        // Success for mode 0 is a finished scene starter, 1 a pressed switch, 2 the hero inside, 3
        // a finished chaser and 5 a type 21 played through its +1 animation; mode 4 just finishes
        // once the hero's objectiveCount reaches 5.
        switch (params[0]) {
            case 0:
                {
                    if (targetId != -1 && target.type == 19 && (target.flags & 0x80) != 0) {
                        done = 1;
                    }
                    break;
                }
            case 1:
                if (targetId != -1 && target.type == 28 && target.state == 3) {
                    done = 1;
                }
                break;
            case 2:
                if (containsBox(player)) {
                    done = 1;
                }
                break;
            case 3:
                if (targetId != -1 && target.type == 33 && (((Chaser) target).flags & 0x80) != 0) {
                    done = 1;
                }
                break;
            case 4:
                MainCanvas.setCounter(14, 1);
                if (player.objectiveCount >= 5) {
                    deactivate(true);
                    MainCanvas.setCounter(16, 0);
                }
                break;
            // Mode 5 falls through to the mode 6 handover when not yet complete.
            case 5:
                if (targetId != -1 && target.type == 21 && target.animId == target.savedAnim + 1 && target.animFinished) {
                    done = 1;
                    break;
                }
                // falls through
            case 6:
                {
                    short linkedId;
                    if ((linkedId = params[4]) != -1 && containsBox(player) && player.objectiveCount >= 5) {
                        sprites[linkedId].activate();
                        deactivate(true);
                    }
                    return;
                }
            default:
                break;
        }
        // Clears the objective counters, sets state 3, queues the next objective's pickup and
        // finishes.
        if (done != 0) {
            MainCanvas.setCounter(13, 0);
            MainCanvas.setCounter(14, 0);
            MainCanvas.setCounter(16, 0);
            MainCanvas.setGameState((byte) 3, nextId);
            if (nextId != -1) {
                MainCanvas.pendingPickup = nextId;
                MainCanvas.resetActors();
            }
            deactivate(true);
            MainCanvas.setCounter(1, 50);
            // Without its own message, this objective uses the next one's params[1], and the next
            // objective is shown at once with state 3 and -3.
            if (messageId == -1 && nextId != -1) {
                messageId = sprites[nextId].params[1];
                MainCanvas.setGameState((byte) 3, -3);
                MainCanvas.setCounter(16, 1);
                nextId = -1;
            }
            MainCanvas.setCounter(12, messageId);
            if (nextId != -1) {
                MainCanvas.setCounter(13, sprites[nextId].params[1]);
            }
        }
    }

    /**
     * Charge point (type 58): touching it starts charging and counts one objective, up to 5; the
     * charge completes after 12 ticks.
     */
    public final void updateChargePoint() {
        if (overlaps(player) && !player.charging) {
            // While grabbing, tick is set to -12, so the next charge needs 24 ticks.
            if (player.grabbing) {
                player.charging = false;
                tick = -12;
                return;
            }
            player.charging = true;
            if (player.objectiveCount < 5) {
                player.objectiveCount++;
                return;
            }
        } else if (player.charging) {
            tick++;
            // Completion finishes linked params[0] and itself, then reports: a message while under
            // five objectives, otherwise state 3 when counter 14 is set.
            if (tick >= 12) {
                short linkedId;
                if ((linkedId = params[0]) >= 0) {
                    sprites[linkedId].deactivate(true);
                }
                deactivate(true);
                flags |= 0x40;
                tick = 0;
                if (5 > player.objectiveCount) {
                    MainCanvas.messageId = 16;
                    MainCanvas.setCounter(5, 40);
                } else if (MainCanvas.counters[14] > 0) {
                    MainCanvas.setGameState((byte) 3, 2);
                    MainCanvas.setCounter(12, 10);
                }
                player.charging = false;
                MainCanvas.counters[11] = 16;
                return;
            }
            // The popup shows progress as a percentage: tick 6 shows 50.
            MainCanvas.setPopup(posX, posY - 30, tick * 100 / 12, -15598063);
        }
    }

    /**
     * Wall laser (type 57): measures the beam to the first solid tile, casts a ray along it, hurts
     * the hero and sweeps or flips according to its params.
     */
    public final void updateLaser() {
        // During the wait the beam is off.
        if (--waitTimer > 0) {
            stateValue = 0;
            return;
        }
        // With the alarm on or progress held it turns toward the hero.
        if (MainCanvas.alarmOn || MainCanvas.progressHeld) {
            if (player.posX < posX) {
                facingLeft = true;
            } else if (player.posX > posX) {
                facingLeft = false;
            }
        }
        // params: 0 is the fire interval minus one, 1 the sweep interval, 2 the beam height (-1
        // for default), 3 the muzzle x offset.
        int fireInterval = params[0] + 1;
        short sweepInterval = params[1];
        short beamHeight = -1;
        if (params[2] != -1) {
            beamHeight = params[2];
        }
        if (params[3] != -1) {
            laserOffsetX = params[3];
        }
        // The reach limit is the screen distance on the facing side.
        int maxReach = facingLeft ? posX - MainCanvas.camX : 240 - Math.abs(posX - MainCanvas.camX) - laserOffsetX;
        int reach = 0;
        // Walks one pixel at a time from the muzzle until a solid tile or 20 px past the limit.
        while (reach <= maxReach + 20) {
            reach++;
            if ((tileAt(reach + laserOffsetX, -laserOffsetY) & ~0x7f) != 0) {
                break;
            }
        }
        int endX = facingLeft ? posX - reach : posX + reach;
        int beamY = posY - (beamHeight == -1 ? laserDefaultOffsetY : beamHeight);
        // stateAux is the beam end that draw uses.
        stateAux = facingLeft ? endX - laserOffsetX + 1 : endX + laserOffsetX - 1;
        // Beams outside the screen band from 30 to 250 are not drawn.
        int screenY = posY - MainCanvas.camY - laserOffsetY + 30;
        stateValue = 1;
        if (screenY >= 250 || screenY <= 30) {
            stateValue = 0;
        }
        int startX = facingLeft ? posX - laserOffsetX : posX + laserOffsetX;
        int rayEndX = facingLeft ? endX - 4 : endX;
        if (player.animId != 32 && player.animId != 16 && player.animId != 77) {
            player.loopAnim = true;
        } else {
            player.loopAnim = false;
        }
        // Horizontal ray at beam height; only the hero can be hit.
        castRay(startX << 8, beamY << 8, rayEndX << 8, beamY << 8);
        // First contact in animation 0 hits at once, then firing animation 1 holds while the ray
        // stays blocked; with the alarm off, progress finishes.
        if (rayHitIndex != -1) {
            if (animId == 0) {
                player.onHit(this, 5, 45);
                tick = 1;
            }
            playAnim(1);
            if (!MainCanvas.alarmOn) {
                MainCanvas.finishProgress();
            }
        } else if (animId == 1) {
            playAnim(0);
        }
        switch (animId) {
            case 0:
            case 7:
                if (!MainCanvas.alarmOn && !MainCanvas.progressHeld) {
                    // Without 0x20, every sweepInterval ticks the beam blinks for 11 ticks and
                    // then flips; with 0x20 it flips at once.
                    if ((flags & 0x20) == 0 && sweepInterval > 0 && (tick + 1) % sweepInterval == 0 && stateExtra == 0) {
                        stateExtra = 11;
                        playAnim(7);
                    } else if ((flags & 0x20) != 0 && sweepInterval > 0 && (tick + 1) % sweepInterval == 0) {
                        tick = 0;
                        facingLeft = !facingLeft;
                        stateValue = 0;
                        return;
                    }
                } else {
                    stateExtra = 0;
                }
                // stateExtra 0 means not turning, so the beam is on.
                if (stateExtra == 0) {
                    stateValue = 1;
                    break;
                }
                stateExtra--;
                if (stateExtra > 1) {
                    // beam blinks while turning
                    if (stateExtra % 2 == 0) {
                        stateValue = 1;
                        break;
                    }
                    stateValue = 0;
                    break;
                }
                facingLeft = !facingLeft;
                playAnim(0);
                stateExtra = 0;
                tick = 0;
                stateValue = 0;
                break;
            case 1:
                {
                    // rayHitIndex was set by castRay above while this animation was 1.
                    Sprite hit = sprites[rayHitIndex];
                    int hitEdge;
                    // The beam ends at the hit sprite's near box edge when within reach, else at
                    // the wall.
                    if (Math.abs((hitEdge = facingLeft ? hit.posX + hit.hitBox[2] : hit.posX + hit.hitBox[0]) - posX) <= reach) {
                        stateAux = hitEdge - MainCanvas.camX;
                    } else {
                        stateAux = endX - MainCanvas.camX;
                    }
                    // Damages with a spark every fireInterval ticks.
                    if (tick % fireInterval == 0 && hit.type == 1) {
                        drawRay(startX, posY - laserOffsetY, hitEdge, posY - laserOffsetY, 35);
                        player.onHit(this, 5, 45);
                        tick = 1;
                    }
                    break;
                }
            default:
                break;
        }
        tick++;
    }

    /**
     * Force zone (type 54): sets the hero's force angle while inside; the first zone entered
     * claims the edge range and side bounds, and leaving that zone clears them.
     */
    public final void updateForceZone() {
        if (containsBox(player)) {
            // Values from -2 to 0 leave the angle unchanged.
            if (params[0] > 0) {
                player.forceAngle = params[0];
            } else if (params[0] < -2) {
                player.forceAngle = 360 - params[0];
            }
            if (player.forceEdgeRange == 0) {
                player.forceEdgeRange = params[1];
                player.leftBound = boundsLeft;
                player.rightBound = boundsRight;
                player.forceZoneIndex = index;
                return;
            }
        } else if (index == player.forceZoneIndex) {
            player.forceAngle = 0;
            player.forceEdgeRange = 0;
            player.leftBound = 0;
            player.rightBound = 0;
            player.forceZoneIndex = 0;
        }
    }

    /**
     * Rolling object (type 25): while moving it rolls, is removed off-screen, hits the first
     * touching chaser for 100, and stops at a tile value of -127 20 px ahead.
     */
    public final void updateRolling() {
        if (velX != 0) {
            if (animId != 3) {
                playAnim(3);
            }
            if (!onScreen) {
                deactivate(true);
                flags |= 0x40;
            }
            for (int i = 0; i < activeList.size(); i++) {
                Sprite sprite;
                if ((sprite = (Sprite) activeList.elementAt(i)).type == 33 && overlaps(sprite)) {
                    sprite.onHit(this, 4, 100);
                    deactivate(true);
                    flags |= 0x40;
                    break;
                }
            }
            // Stopping there finishes it but keeps it visible.
            if (animId == 3 && tileAt(20, 0) == -127) {
                velX = 0;
                deactivate(true);
                flags &= ~0x40;
            }
            return;
        }
    }

    /**
     * Gate (type 23): a countdown or auto-cycle toggles it between states 0 and 1; touching its
     * attack box during animations 12 or 16 finishes progress.
     */
    public final void updateGate() {
        // A broken gate only moves from its +1 animation to +2.
        if (state == 2) {
            if (animId == savedAnim + 1 && animFinished) {
                playAnim(savedAnim + 2);
            }
            return;
        }
        int toggle = 0;
        if (waitTimer > 0) {
            waitTimer--;
            if (waitTimer == 0) {
                toggle = 1;
            }
        } else if (params[0] != 0) {
            tick++;
            if (state == 0 && tick == params[1] || state == 1 && tick == params[2]) {
                toggle = 1;
            }
        }
        if (animId == 12 || animId == 16) {
            loadAttackBox();
            if (player.isHitBy(this)) {
                MainCanvas.finishProgress();
            }
        }
        // When the +3 animation ends, the gate goes back to state 0.
        if (animId == savedAnim + 3 && animFinished) {
            playAnim(savedAnim);
            setState(0);
        }
        // From state 1 the toggle plays the +3 animation first; from 0 it goes straight to state
        // 1.
        if (toggle != 0) {
            if (state == 1) {
                playAnim(savedAnim + 3);
                return;
            }
            setState(1);
        }
    }

    /**
     * Sets the tile flags over the bounds, covering the last tile fully (right - left + 19).
     */
    public final void setGateTiles(boolean open) {
        MainCanvas.needRefill = true;
        MainCanvas.setTileFlag(boundsLeft, boundsTop, boundsRight - boundsLeft + 20 - 1, boundsBottom - boundsTop + 20 - 1,
                open);
        tick = 0;
    }

    /**
     * Sets MainCanvas.scrollSpeed every tick: 100 with 0x20, -100 otherwise.
     */
    public final void updateAutoScroll() {
        if ((flags & 0x20) != 0) {
            MainCanvas.scrollSpeed = 100;
            return;
        }
        MainCanvas.scrollSpeed = -100;
    }

    /**
     * Goal (type 24) by params[0]: 2 counts ticks for deactivate, 4 ends on entry, 5 ends when the
     * guarded chaser or boss has no health left, and 9 and 10 are timers.
     */
    public final void updateGoal() {
        switch (params[0]) {
            case 2:
                stateValue++;
                return;
            case 4:
                if (containsBox(player)) {
                    MainCanvas.setGameState((byte) 9, 0);
                    return;
                }
                break;
            case 5:
                {
                    short guardedId;
                    if ((guardedId = params[6]) != -1) {
                        Sprite guarded;
                        // Guarded sprites of any other type never complete the goal.
                        if ((guarded = sprites[guardedId]).type != 33 && guarded.type != 5) {
                            return;
                        }
                        if (guarded.type == 33 && ((Chaser) guarded).health > 0) {
                            return;
                        }
                        if (guarded.type == 5 && guarded.stateValue > 0) {
                            return;
                        }
                        MainCanvas.setGameState((byte) 9, 0);
                        return;
                    }
                    break;
                }
            case 9:
            case 10:
                {
                    short limit = params[1];
                    // Counter 19 shows the time left / 10: limit 600 at tick 100 shows 50.
                    if (MainCanvas.activeScene < 0 && limit > 0) {
                        if (++tick >= limit) {
                            // Mode 10 adds three effects at the limit and, 4 ticks later, hits the
                            // hero for 140 if within 190 px; mode 9 switches to screen 6.
                            if (params[0] == 10) {
                                if (tick == limit) {
                                    MainCanvas.addDrawCommand(1, 5, 5, 0, posX, posY);
                                    MainCanvas.addDrawCommand(1, 5, 5, 0, posX + 40, posY - 60);
                                    MainCanvas.addDrawCommand(1, 5, 5, 0, posX - 40, posY - 60);
                                    return;
                                }
                                if (tick == limit + 4 && MainCanvas.approxDistance(posX - player.posX, posY - player.posY) <= 190) {
                                    player.onHit(this, 29, 140);
                                    return;
                                }
                                break;
                            }
                            MainCanvas.setScreen(6);
                            return;
                        }
                        MainCanvas.setCounter(19, (limit - tick) / 10);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Hint (type 46): waits for a taught key, a passive key, a timeout or a linked event, then
     * closes.
     */
    public final void updateHint() {
        int done = 0;
        tick++;
        // A key hint lets only bits 0x60000 through while waiting; the taught key passes on the
        // tick it completes the hint, with the hero ready (animation 19 counts as ready).
        if (params[0] >= 0) {
            int keyMask = hintKeys[params[0]];
            if (player.animId == 19) {
                player.animFinished = true;
            }
            if (MainCanvas.isKeyTapped(keyMask) && (player.animFinished || player.animId == 6 || player.animId == 0)
                    && player.animId != 11 && player.animId != 12 && player.animId != 13 && player.animId != 34) {
                done = 1;
            } else {
                keyMask = 0;
            }
            MainCanvas.clearKeyBits(~(keyMask | 0x60000));
            if (params[0] == 0) {
                hintActive = true;
            }
        } else if (params[1] >= 0) {
            int keyMask = hintKeys[params[1]];
            if (params[1] == 0) {
                hintActive = true;
            }
            if (MainCanvas.isKeyTapped(keyMask)) {
                done = 1;
            }
        }
        // Passive hints without 0x20 time out after 180 ticks.
        if ((flags & 0x20) == 0 && tick > 180 && params[0] < 0) {
            done = 1;
        }
        Sprite linked;
        // params[3] ties the hint to an event: a pressed switch, an opened type 71, a hidden 41, a
        // finished 29, a changed 68, a dead chaser or a type 8 in state 2.
        if (params[3] > 0 && ((linked = sprites[params[3]]).type == 28 && (linked.state == 3 || player.animId == 59)
                || linked.type == 71 && linked.animId == linked.savedAnim + 1
                || linked.type == 41 && (linked.flags & 0x40) != 0 || linked.type == 29 && (linked.flags & 0x80) != 0
                || linked.type == 68 && linked.animId != linked.savedAnim || linked.type == 33 && !linked.isAlive()
                || linked.type == 8 && linked.state == 2)) {
            done = 1;
        }
        // Animation 8 leads into 9, the speech shown by draw.
        if (animId == 8 && animFinished) {
            playAnim(9);
        }
        // A hint showing speech plays 10 and finishes when that ends; others finish at once.
        if (done != 0) {
            if (animId == 9) {
                playAnim(10);
                nextAnim = -2;
                return;
            }
            deactivate(true);
        }
    }

    /**
     * Reuses the first inactive falling sprite, moving left at 1 px per tick; nothing spawns if
     * all registered ones are active.
     */
    public static void spawnFalling(int px, int py) {
        Sprite sprite = null;
        int i = 0;
        // Stops at the first empty or inactive slot, and only an inactive registered sprite is
        // reused.
        for (; i < 4 && (sprite = fallingPool[i]) != null && sprite.active; sprite = null, i++) {}
        if (sprite != null) {
            // Bounds follow the screen, so it stays in view.
            sprite.boundsLeft = MainCanvas.camX;
            sprite.boundsTop = MainCanvas.camY;
            sprite.boundsRight = MainCanvas.camX + 240;
            sprite.boundsBottom = MainCanvas.camY + 220;
            sprite.setPosition(px, py);
            sprite.velX = -256;
            sprite.velY = 0;
            sprite.activate();
        }
    }

    /**
     * Moving mines (type 8) and floor mines (type 9): they arm on contact, then blast everything
     * in the attack box and chain to other mines.
     */
    public final void updateMine() {
        if (type != 9) {
            // Falling mines leave play once off-screen.
            if (params[1] == 3 && !isOnScreen(MainCanvas.camX, MainCanvas.camY)) {
                deactivate(false);
            }
            // Patrols reverse once params[2] px from spawn.
            if (state != 3) {
                switch (params[1]) {
                    case 1:
                        if (Math.abs(posX - savedX) > params[2]) {
                            velX = -velX;
                        }
                        break;
                    case 2:
                        if (Math.abs(posY - savedY) > params[2]) {
                            velY = -velY;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (state == 0) {
            if (isNear(player.posX, player.posY, 50)) {
                if ((flags & 0x20) != 0) {
                    playAnim(4);
                } else {
                    playAnim(3);
                }
            } else {
                playAnim(2);
            }
        }
        switch (state) {
            case 0:
                {
                    int i = 0;
                    // The first active sprite of type 1, 50, 35, 33 or 8 (other than itself) that
                    // overlaps sets it off.
                    while (i < activeList.size()) {
                        Sprite sprite;
                        if ((sprite = (Sprite) activeList.elementAt(i)).index == index
                                || sprite.type != 1 && sprite.type != 50 && sprite.type != 35 && sprite.type != 33
                                && sprite.type != 8 || !overlaps(sprite)) {
                            i++;
                            continue;
                        }
                        tick = 0;
                        setState(2);
                        if (type == 9) {
                            playAnim(savedAnim);
                        }
                        // On the special level the hero also takes 70 on contact, or 35 for
                        // animation 16 at difficulty 1 or lower.
                        if (MainCanvas.specialLevel && sprite.type == 1) {
                            int damage = 70;
                            if (animId == 16 && MainCanvas.difficulty <= 1) {
                                damage = 35;
                            }
                            sprite.onHit(this, 22, damage);
                        }
                        // A projectile that sets it off is consumed.
                        if (sprite.type == 35) {
                            sprite.deactivate(false);
                        }
                        break;
                    }
                    // A moving mine on tile -127 blows at once.
                    if (tileAt(0, 0) == -127 && type != 9) {
                        setState(2);
                        return;
                    }
                    break;
                }
            // Mines set off by a chain wait 5 ticks.
            case 1:
                if (++tick > 5) {
                    tick = 0;
                    setState(2);
                    if (type == 9) {
                        playAnim(1);
                        return;
                    }
                }
                break;
            case 2:
                // The blast effect is added on the second-to-last frame.
                if (frameIndex == animation.frameCount(1) - 2) {
                    MainCanvas.addDrawCommand(1, 5, 0, 0, posX, posY);
                }
                if (type == 9 && !animFinished) {
                    return;
                }
                loadAttackBox();
                // Scans every sprite, not only active ones, and wakes inactive targets before
                // hitting them (dead chasers excepted).
                for (int i = 0; i < sprites.length; i++) {
                    Sprite sprite;
                    if (((sprite = sprites[i]).flags & 0x40) == 0
                            && (!MainCanvas.specialLevel && sprite.type == 1 || sprite.type == 50 || sprite.type == 33
                            || sprite.type == 5) && sprite.isHitBy(this)) {
                        if (!sprite.active && (sprite.type != 33 || sprite.isAlive())) {
                            sprite.activate();
                        }
                        if (type == 9) {
                            sprite.onHit(this, 29, 140);
                        } else {
                            sprite.onHit(this, 22, 70);
                        }
                    }
                    // Other unarmed mines inside the blast enter state 1.
                    if (sprite != this && (sprite.flags & 0x40) == 0 && (sprite.type == 8 || sprite.type == 9)
                            && sprite.isHitBy(this) && sprite.state == 0) {
                        sprite.tick = 0;
                        sprite.setState(1);
                        if (!sprite.active) {
                            sprite.activate();
                        }
                    }
                }
                explode();
                break;
            // When tick runs out, it turns back toward its spawn at params[3] px per tick and
            // patrols again.
            case 3:
                if (--tick <= 0) {
                    int speed = Math.abs(params[3]) << 8;
                    if (params[1] == 1) {
                        velX = posX > savedX ? -speed : speed;
                        setPosition(posX + (velX >> 8), posY);
                    } else {
                        velY = posY > savedY ? -speed : speed;
                        setPosition(posX, posY + (velY >> 8));
                    }
                    state = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides, removes a floor mine's marker tile or adds an effect, bumps the camera, stops,
     * finishes and plays a sound.
     */
    private void explode() {
        flags |= 0x40;
        if (type == 9) {
            if (MainCanvas.tileValueAt(posX, posY) == 16) {
                MainCanvas.setTiles(posX, posY, 1, 1, (byte) 0);
            }
        } else {
            MainCanvas.addDrawCommand(1, 5, 0, 0, posX, posY);
        }
        MainCanvas.addCameraBump(5);
        velY = 0;
        velX = 0;
        deactivate(true);
        MainCanvas.playSound(13);
    }

    /**
     * Explosive (type 29): once armed, blows and hits the hero and active chasers in its attack
     * box for 140.
     */
    public final void updateExplosive() {
        if (state == 2) {
            explode();
            loadAttackBox();
            for (int i = 0; i < activeList.size(); i++) {
                Sprite sprite;
                if (((sprite = (Sprite) activeList.elementAt(i)).type == 1 || sprite.type == 33) && sprite.isHitBy(this)) {
                    sprite.onHit(this, 29, 140);
                }
            }
        }
    }

    /**
     * Rises one pixel every second tick; setPosition syncs the fixed copy.
     */
    public final void updateWater() {
        if (++tick > 1) {
            posY--;
            tick = 0;
        }
        setPosition(posX, posY);
    }

    /**
     * Plays 4 then 3 while the hero is inside.
     */
    public final void updateProximity() {
        if (containsPoint(player.posX, player.posY)) {
            playAnim(4);
            nextAnim = 3;
        }
    }

    /**
     * Searchlight (type 40): sweeps an angle, casts a 440 px ray and finishes progress when the
     * hero is caught. States: 0 scanning, 1 cooldown, 2 alerted, 3 tracking, 4 hit.
     */
    public final void updateSearchlight() {
        // No beam is shown unless set below this tick.
        targetY = -1;
        targetX = -1;
        tick++;
        // Cooldown lasts params[5] ticks.
        if (state != 0 && state != 2 && state != 3) {
            if (state == 1 && tick > params[5]) {
                tick = 0;
                state = 0;
            }
        } else {
            int spotted = 0;
            // stateValue holds the angle × 16; mode 0 swings it by stateExtra within ±params[2],
            // mode 1 holds params[2].
            switch (params[1]) {
                case 0:
                    stateValue += stateExtra;
                    if (Math.abs(stateValue) > params[2] << 4) {
                        stateExtra = -stateExtra;
                    }
                    break;
                case 1:
                    stateValue = params[2] << 4;
                    break;
                default:
                    break;
            }
            int angle;
            int level;
            // The angle picks the beam level: 30 (stateValue 480) gives animation 8, level 2.
            if ((angle = Math.abs(stateValue >> 4)) >= 35) {
                playAnim(7);
                level = 3;
            } else if (angle >= 25 && angle < 35) {
                playAnim(8);
                level = 2;
            } else if (angle >= 15 && angle < 25) {
                playAnim(9);
                level = 1;
            } else {
                playAnim(10);
                level = 0;
            }
            // Negative angles face left.
            facingLeft = stateValue >> 4 < 0;
            if (state == 2 && tick > 100) {
                setState(0);
                tick = 0;
            }
            if (state == 0 || state == 3) {
                // Rays run only when the lamp's centre tile flag is set, and a catch also needs
                // the hero's centre tile flag set.
                if (!centerTileEmpty()) {
                    int endX = (440 * MainCanvas.trig(stateValue >> 4, true) >> 8) + posX;
                    int endY = (440 * MainCanvas.trig(stateValue >> 4, false) >> 8) + posY;
                    castRay(posX + (facingLeft ? -laserOrigins[level * 2] : laserOrigins[level * 2]) << 8,
                            posY + laserOrigins[level * 2 + 1] << 8, endX << 8, endY << 8);
                    if (rayHitIndex != -1 && !player.centerTileEmpty()) {
                        spotted = 1;
                    }
                    beamHit = spotted != 0 ? 1 : 0;
                    // Tracking moves the beam end every other tick and escalates to alerted after
                    // 10 ticks.
                    if (state == 3) {
                        if ((tick & 1) == 0) {
                            targetX = (short) (rayHitX >> 8);
                            targetY = (short) (rayHitY >> 8);
                        }
                        if (tick > 10) {
                            setState(2);
                            tick = 0;
                        }
                    } else {
                        targetX = (short) (rayHitX >> 8);
                        targetY = (short) (rayHitY >> 8);
                    }
                }
                // After params[4] ticks of scanning it cools down, if params[5] is non-zero.
                if (state == 0 && tick > params[4]) {
                    tick = 0;
                    if (params[5] != 0) {
                        state = 1;
                    }
                }
                // While the hero is caught, progress finishes on the first tick and every fifth
                // after.
                if (spotted != 0) {
                    if (stateAux == 0) {
                        MainCanvas.finishProgress();
                        stateAux = 5;
                    }
                    stateAux--;
                    return;
                }
                stateAux = 0;
                return;
            }
        }
    }

    /**
     * Hunter (type 30): state 3 waits with a marker, state 2 attacks, and with the alarm on it
     * flies to the post chosen by updateSensor.
     */
    public final void updateHunter() {
        if (state == 3) {
            if (pathParam != -1) {
                // The marker uses the low 7 bits of pathParam.
                MainCanvas.addDrawCommand(4, pathParam & 0x7f, posX, posY + hitBox[1], facingLeft ? 1 : 0, 0);
            }
            if (--waitTimer <= 0) {
                waitTimer = 0;
                setState(0);
                return;
            }
        } else if (state == 2) {
            if ((flags & 0x20) == 0 && MainCanvas.levelIndex != 0) {
                MainCanvas.finishProgress();
            }
            loadAttackBox();
            if (overlaps(player)) {
                player.onHit(this, 5, 140);
            }
            for (int i = 0; i < activeList.size(); i++) {
                Sprite sprite;
                if ((sprite = (Sprite) activeList.elementAt(i)).type == 52 && sprite.animId == 0 && sprite.isHitBy(this)) {
                    sprite.playAnim(1);
                    sprite.nextAnim = 2;
                    return;
                }
            }
        } else if (MainCanvas.alarmOn) {
            // stateValue is the sensor index set by updateSensor; a sensor at index 0 is never
            // used here.
            if (stateValue > 0) {
                Sprite post = sprites[stateValue];
                setState(1);
                // The post point is the sensor position plus its params[1] and params[2].
                int postX = post.posX + post.params[1];
                int postY = post.posY + post.params[2];
                // Speed caps are 1536 (6 px per tick) while the hero is in the sensor's zone and
                // 512 otherwise.
                int maxSpeed = 1536;
                if (post.containsPoint(player.posX, player.posY)) {
                    if (isNear(postX, postY, 6)) {
                        // At the post it strikes once tick passes 7, then every ninth tick.
                        if (tick++ > 7) {
                            playAnim(1);
                            player.onHit(this, 5, 70);
                            MainCanvas.addDrawCommand(1, 9, 1, 0, player.posX + player.hitBox[0], player.posY);
                            tick = 0;
                        }
                        velX = 0;
                        velY = 0;
                        setPosition(postX, postY);
                        return;
                    }
                } else {
                    maxSpeed = 512;
                    // Away from the hero it patrols 10 px either side of the post, turning within
                    // 2 px.
                    if (phase == 1) {
                        postX -= 10;
                        if (isNear(postX, postY, 2)) {
                            phase = 2;
                        }
                    } else {
                        postX += 10;
                        if (isNear(postX, postY, 2)) {
                            phase = 1;
                        }
                    }
                }
                // Velocity is the remaining distance in fixed point, clamped, so the hunter slows
                // into the post.
                velX = postX - posX << 8;
                velX = MainCanvas.clampInt(velX, -maxSpeed, maxSpeed);
                velY = postY - posY << 8;
                velY = MainCanvas.clampInt(velY, -maxSpeed, maxSpeed);
                // Clearing the wait lets move() run.
                waitTimer = 0;
                return;
            }
        } else if (state != 0) {
            playAnim(0);
            setState(0);
            flags |= 8;
        }
    }

    /**
     * Sensor (type 31): lights up while its watched sprite's attack box touches it and adds
     * progress while the hero is inside. Under the alarm it becomes that sprite's post if it is
     * the closest to the hero.
     */
    public final void updateSensor() {
        Sprite watched = sprites[params[0]];
        // Loads the watched sprite's attack box into the shared attackBox for the test below.
        watched.loadAttackBox();
        if (isHitBy(watched)) {
            if (state == 0) {
                state = 1;
                if (animId == savedAnim) {
                    playAnim(savedAnim + 1);
                }
            }
        } else if (state == 1) {
            state = 0;
            if (animId == savedAnim + 1) {
                playAnim(savedAnim);
            }
        }
        if (state == 1 && containsPoint(player.posX, player.posY) && !MainCanvas.alarmOn) {
            MainCanvas.updateProgress();
        }
        if (MainCanvas.alarmOn) {
            int distance = MainCanvas.approxDistance(player.posX - posX, player.posY - posY);
            // The chosen sensor only refreshes the distance; a negative stateAux means no post
            // yet.
            if (watched.stateValue == index) {
                watched.stateAux = distance;
                return;
            }
            if (distance < watched.stateAux || watched.stateAux < 0) {
                watched.stateAux = distance;
                watched.stateValue = index;
            }
        }
    }

    /**
     * Carrier (type 55): starts its path after params[1] ticks, picks up chaser params[2] on
     * contact and carries it until off-screen.
     */
    public final void updateCarrier() {
        if ((flags & 8) == 0 && --stateValue < 0) {
            flags |= 8;
            initPath();
        }
        Sprite passenger;
        if (params[2] != -1 && (passenger = sprites[params[2]]).type == 33) {
            // Pickup plays 72 and deactivates the passenger; the branch below then carries it.
            if (passenger.active) {
                if (overlaps(passenger)) {
                    passenger.playAnim(72);
                    passenger.deactivate(true);
                    return;
                }
            } else {
                if (passenger.animId == 72 && passenger.animFinished) {
                    passenger.playAnim(73);
                }
                if (passenger.animId == 73) {
                    // The passenger rides at the carrier's next position.
                    passenger.setPosition(posX + (velX >> 8), posY + (velY >> 8));
                }
                // Leaving view finishes the carrier and hides a passenger still aboard.
                if (!isVisibleIn(MainCanvas.camX, MainCanvas.camY)) {
                    deactivate(true);
                    flags |= 0x40;
                    if (overlaps(passenger)) {
                        passenger.flags |= 0x40;
                    }
                }
            }
        }
    }

    /**
     * Moves the ring cursor forward, wrapping to slot 0 after the last filled slot, and returns
     * that slot; null when the current slot is empty, which makes fireProjectile throw.
     */
    public static Sprite nextProjectile() {
        if (projectilePool[projectileCursor] != null) {
            projectileCursor = (projectileCursor + 1) % 8;
            if (projectilePool[projectileCursor] == null) {
                projectileCursor = 0;
            }
            return projectilePool[projectileCursor];
        }
        return null;
    }

    public static void fireProjectile(Sprite shooter, Sprite target) {
        nextProjectile().launch(shooter, target);
    }

    /**
     * Fires this projectile: activates it, gives it screen bounds, starts it 20 px ahead and 10
     * up, and stores the shooter's index so it cannot hit its owner.
     */
    public final void launch(Sprite shooter, Sprite target) {
        if (shooter == null) {
            return;
        }
        activate();
        boundsLeft = MainCanvas.camX;
        boundsTop = MainCanvas.camY;
        boundsRight = MainCanvas.camX + 240;
        boundsBottom = MainCanvas.camY + 220;
        int startX = shooter.posX + (shooter.facingLeft ? -20 : 20);
        int startY = shooter.posY - 10;
        setPosition(startX, startY);
        stateValue = shooter.index;
        if (target != null) {
            // A target at the exact launch point counts as distance 1: the shot starts on it, still.
            int distance = Math.max(1, MainCanvas.approxHypot(startX - target.posX, startY - target.posY));
            // Speed 3072 (12 px per tick) aimed at the target: straight 100 px to the right gives
            // about velX 3072 and velY 0.
            velX = 3072 * (target.posX - startX) / distance;
            velY = 3072 * (target.posY - startY) / distance;
        } else {
            velX = shooter.facingLeft ? -3072 : 3072;
            velY = 0;
        }
        // A dashing hero adds its own speed.
        if (shooter.type == 1 && player.dashing) {
            velX += shooter.velX;
        }
    }

    /**
     * Hits the first active sprite that is not the shooter: the hero, a chaser (only when the hero
     * fired), a type 10 in animation 4 or the boss, overlapping and unhidden, for 35. Otherwise it
     * ends on a solid tile or off-screen.
     */
    public final void updateProjectile() {
        for (int i = 0; i < activeList.size(); i++) {
            Sprite sprite;
            if ((sprite = (Sprite) activeList.elementAt(i)).index != stateValue
                    && (sprite.type == 1 || player.index == stateValue && sprite.type == 33
                    || sprite.type == 10 && sprite.animId == 4 || sprite.type == 5) && overlaps(sprite)
                    && (sprite.flags & 0x40) == 0 || sprite.isHitBy(this) && player.dashing && sprite.type == 5) {
                sprite.onHit(this, 19, 35);
                deactivate(false);
                return;
            }
        }
        if ((MainCanvas.tileValueAt(posX, posY) & ~0x7f) == 0 && isOnScreen(MainCanvas.camX, MainCanvas.camY)) {
            return;
        }
        deactivate(false);
    }

    /**
     * Breakable (type 66): after animation 5 it finishes and writes tile 2 over its height, so a
     * 30 px box writes (30 + 19) / 20 = 2 tiles.
     */
    public final void updateBreakable() {
        if (animFinished && animId == 5) {
            playAnim(0);
            deactivate(true);
            MainCanvas.setTiles(posX, posY + hitBox[1], (hitBox[3] - hitBox[1] + 20 - 1) / 20, 1, (byte) 2);
        }
    }

    /**
     * Ambient effect (type 51): waits stateValue ticks, spawns at the screen bottom or the right
     * edge, drifts at random speed, and rearms with a new delay once off-screen.
     */
    public final void updateAmbient() {
        switch (state) {
            case 0:
                if (++tick > stateValue) {
                    // When the hero is fast or the scene is ready it comes from the right moving
                    // left; otherwise it rises from below.
                    if (!MainCanvas.sceneReady && Math.abs(player.velX) < player.runSpeed << 8) {
                        setPosition(MainCanvas.camX + MainCanvas.randomRange(0, 240), MainCanvas.camY + 220);
                    } else {
                        setPosition(MainCanvas.camX + 240, MainCanvas.camY + MainCanvas.randomRange(0, 220));
                    }
                    playAnim(8 + MainCanvas.randomRange(0, 1));
                    state = 1;
                    return;
                }
                break;
            case 1:
                if (!MainCanvas.sceneReady && Math.abs(player.velX) < player.runSpeed << 8) {
                    velY = -(MainCanvas.randomRange(3, 6) << 8);
                    velX = MainCanvas.randomRange(-velY, velY);
                    if (posY < MainCanvas.camY) {
                        state = 0;
                        stateValue = MainCanvas.randomRange(150, 300);
                    }
                    break;
                }
                velX = -(MainCanvas.randomRange(6, 9) << 8);
                velY = MainCanvas.randomRange(-velY, velY);
                if (posX < MainCanvas.camX) {
                    state = 0;
                    stateValue = MainCanvas.randomRange(100, 200);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Samples the line in 4.12 fixed point, twice per 20 px of the longer axis plus one, starting
     * one step past the origin; on a match it returns tile and sets rayHitX and rayHitY in pixels,
     * otherwise 0.
     */
    public static int traceLine(int fromX, int fromY, int toX, int toY, int tile) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        // 100 px across gives 5 × 2 + 1 = 11 samples, the last on the end point.
        int steps = Math.max(Math.abs(dx) / 20, Math.abs(dy) / 20) << 1;
        steps++;
        int startX = fromX << 12;
        int startY = fromY << 12;
        int stepX = (dx << 12) / steps;
        int stepY = (dy << 12) / steps;
        int curX = startX + stepX;
        int curY = startY + stepY;
        // 100 searches for any solid tile or a tile 2 with 0 or 16 above, -128 matches any solid
        // tile, and other values must match exactly.
        if (tile == 100) {
            byte here = MainCanvas.tileValueAt(curX >> 12, curY >> 12);
            byte above = MainCanvas.tileValueAt(curX >> 12, (curY >> 12) - 20);
            if ((here & ~0x7f) != 0 || here == 2 && (above == 0 || above == 16)) {
                rayHitX = curX >> 12;
                rayHitY = curY >> 12;
                return tile;
            }
            for (int i = 0; i < steps - 1; i++) {
                curX += stepX;
                curY += stepY;
                byte next = MainCanvas.tileValueAt(curX >> 12, curY >> 12);
                byte nextAbove = MainCanvas.tileValueAt(curX >> 12, (curY >> 12) - 20);
                if ((next & ~0x7f) != 0 || next == 2 && (nextAbove == 0 || nextAbove == 16)) {
                    rayHitX = curX >> 12;
                    rayHitY = curY >> 12;
                    return tile;
                }
            }
        } else {
            if (MainCanvas.tileValueAt(curX >> 12, curY >> 12) == tile
                    || tile == -128 && (MainCanvas.tileValueAt(curX >> 12, curY >> 12) & ~0x7f) != 0) {
                rayHitX = curX >> 12;
                rayHitY = curY >> 12;
                return tile;
            }
            for (int i = 0; i < steps - 1; i++) {
                curX += stepX;
                curY += stepY;
                if (MainCanvas.tileValueAt(curX >> 12, curY >> 12) == tile
                        || tile == -128 && (MainCanvas.tileValueAt(curX >> 12, curY >> 12) & ~0x7f) != 0) {
                    rayHitX = curX >> 12;
                    rayHitY = curY >> 12;
                    return tile;
                }
            }
        }
        return 0;
    }

    /**
     * The x offset follows facing, so a positive dx is always ahead.
     */
    public final int tileAt(int dx, int dy) {
        int baseX = posX;
        int baseY = posY;
        int tileX;
        if (facingLeft) {
            tileX = baseX - dx;
        } else {
            tileX = baseX + dx;
        }
        return MainCanvas.tileValueAt(tileX, baseY + dy);
    }

    /**
     * Resyncs the pixel position from fixed point first, since move() steps the fixed values.
     */
    public final void updateCornerTiles() {
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        if (!facingLeft) {
            cornerTiles[0] = MainCanvas.tileValueAt(hitBox[2] + posX, hitBox[1] + posY);
            cornerTiles[1] = MainCanvas.tileValueAt(hitBox[2] + posX, hitBox[3] + posY);
            cornerTiles[2] = MainCanvas.tileValueAt(hitBox[0] + posX, hitBox[1] + posY);
            cornerTiles[3] = MainCanvas.tileValueAt(hitBox[0] + posX, hitBox[3] + posY);
        } else {
            cornerTiles[0] = MainCanvas.tileValueAt(-hitBox[2] + posX, hitBox[1] + posY);
            cornerTiles[1] = MainCanvas.tileValueAt(-hitBox[2] + posX, hitBox[3] + posY);
            cornerTiles[2] = MainCanvas.tileValueAt(-hitBox[0] + posX, hitBox[1] + posY);
            cornerTiles[3] = MainCanvas.tileValueAt(-hitBox[0] + posX, hitBox[3] + posY);
        }
        cornerTiles[4] = MainCanvas.tileValueAt(posX, posY);
    }

    /**
     * A negative anim uses lastAnim; each frame has two box indices, the first for the body, with
     * four bytes per box.
     */
    public final void loadHitBoxFor(int anim, int frameNo) {
        if (anim < 0) {
            anim = lastAnim;
        }
        System.arraycopy(animation.boxes, (animation.frameBoxes[animation.frameAt(anim, frameNo) * 2] & 0xff) * 4, hitBox,
                0, 4);
    }

    public final void loadHitBox() {
        System.arraycopy(animation.boxes, (animation.frameBoxes[frame * 2] & 0xff) * 4, hitBox, 0, 4);
    }

    /**
     * Fills the shared attackBox from the frame's second index; isHitBy calls read it afterwards.
     */
    public final void loadAttackBox() {
        System.arraycopy(animation.boxes, (animation.frameBoxes[frame * 2 + 1] & 0xff) * 4, attackBox, 0, 4);
    }

    /**
     * Mirroring is folded into dx: a left-facing box [l, r] becomes [-r, -l], the original shifted
     * by -(l + r). A box -10..20 facing left spans -20..10, so dx grows by 10.
     */
    public final boolean overlaps(Sprite other) {
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        if (facingLeft) {
            dx -= -(hitBox[2] + hitBox[0]);
        }
        if (other.facingLeft) {
            dx += -(other.hitBox[2] + other.hitBox[0]);
        }
        if (hitBox[2] < other.hitBox[0] + dx) {
            return false;
        }
        if (hitBox[0] > other.hitBox[2] + dx) {
            return false;
        }
        if (hitBox[3] < other.hitBox[1] + dy) {
            return false;
        }
        if (hitBox[1] > other.hitBox[3] + dy) {
            return false;
        }
        return true;
    }

    /**
     * Tests this sprite's hitbox against the shared attackBox, assumed loaded from attacker and
     * mirrored here for a flipped attacker without changing it.
     */
    public final boolean isHitBy(Sprite attacker) {
        int dx = posX - attacker.posX;
        int dy = posY - attacker.posY;
        // An all-zero attack box never hits.
        if (attackBox[2] == 0 && attackBox[0] == 0 && attackBox[3] == 0 && attackBox[1] == 0) {
            return false;
        }
        int left = attackBox[0];
        int right = attackBox[2];
        if (attacker.facingLeft) {
            right = -attackBox[0];
            left = -attackBox[2];
        }
        if (right < hitBox[0] + dx) {
            return false;
        }
        if (left > hitBox[2] + dx) {
            return false;
        }
        if (attackBox[3] < hitBox[1] + dy) {
            return false;
        }
        if (attackBox[1] > hitBox[3] + dy) {
            return false;
        }
        return true;
    }

    /**
     * Zone test against the other's mirrored box; edges are inclusive.
     */
    public final boolean containsBox(Sprite other) {
        int otherX = other.posX;
        int otherY = other.posY;
        if (other.facingLeft) {
            otherX += -other.hitBox[2] - other.hitBox[0];
        }
        if (boundsRight >= other.hitBox[0] + otherX && boundsLeft <= other.hitBox[2] + otherX
                && boundsBottom >= other.hitBox[1] + otherY && boundsTop <= other.hitBox[3] + otherY) {
            return true;
        }
        return false;
    }

    public void onEvent(int event, int px, int py, int extra) {
        switch (event) {
            // Event 3 knocks the sprite up: 4 px per tick to the right, 16 up, with gravity 128.
            case 3:
                state = 1;
                accelX = 0;
                accelY = 128;
                velX = 1024;
                velY = -4096;
                return;
            case 12:
                state = 1;
                return;
            // An animation-0 sprite plays 1 and finishes.
            case 25:
                if (animId == savedAnim && animId == 0) {
                    playAnim(savedAnim + 1);
                    nextAnim = -2;
                    return;
                }
                break;
            // A wide lift (animation 6) goes to state 2.
            case 33:
                if (type == 6 && animId == 6) {
                    setState(2);
                }
                // Grabs the hunter the hero is attached to; needs player.target set.
                if (type == 3 && animId == 93 && player.target.type == 30) {
                    stateValue = player.target.index;
                    flags |= 0x10;
                    return;
                }
                break;
            // Event 41 activates params[2] and resets the state; 42 activates params[3].
            case 41:
                sprites[params[2]].activate();
                setState(0);
                return;
            case 42:
                sprites[params[3]].activate();
                return;
            // Alerts a searchlight unless it has been hit.
            case 44:
                if (type == 40 && state != 4) {
                    setState(3);
                    return;
                }
                break;
            // Collectible: objectiveCount rises while below 3, linked sprites open or activate,
            // and it finishes with a state 3 message.
            case 46:
                if (player.objectiveCount < 3) {
                    player.objectiveCount++;
                }
                for (int i = 0; i <= 2; i++) {
                    if (params[i] != -1) {
                        Sprite linked;
                        if ((linked = sprites[params[i]]).type == 21) {
                            if (linked.animId == 0) {
                                linked.onEvent(25, posX, posY, index);
                            }
                        } else {
                            linked.activate();
                        }
                    }
                }
                playAnim(11);
                deactivate(true);
                MainCanvas.setGameState((byte) 3, 2);
                MainCanvas.setCounter(12, 10);
                MainCanvas.setCounter(20, 16);
                MainCanvas.setCounter(21, 1);
                return;
            // Activates params[0] and params[1], plays +1 and finishes.
            case 47:
                {
                    short firstId;
                    if ((firstId = params[0]) >= 0) {
                        sprites[firstId].activate();
                    }
                    short secondId;
                    if ((secondId = params[1]) >= 0) {
                        sprites[secondId].activate();
                    }
                    playAnim(savedAnim + 1);
                    deactivate(true);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sends the event to every other active chaser and to overlapping switches.
     */
    public final void broadcastEvent(int event) {
        for (int i = 0; i < activeList.size(); i++) {
            Sprite sprite;
            if ((sprite = (Sprite) activeList.elementAt(i)) != this) {
                if (sprite.type == 33) {
                    sprite.onEvent(event, posX, posY, 125);
                }
                if (sprite.type == 28 && overlaps(sprite)) {
                    sprite.onEvent(event, posX, posY, 125);
                }
            }
        }
    }

    /**
     * Drops one pixel at a time until the tile under the box centre is solid, or is a tile 2 with
     * 0 or 16 at the feet; there must be such ground below.
     */
    public final void snapToGround() {
        int centerX = hitBox[0] + hitBox[2] >> 1;
        while ((tileAt(centerX, 1) & ~0x7f) == 0
                && (tileAt(centerX, 1) != 2 || tileAt(centerX, 0) != 0 && tileAt(centerX, 0) != 16)) {
            posY++;
        }
        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    /**
     * Puts the front edge on the last pixel of its tile: facing right with hitBox[2] 10 at x 53,
     * the edge at 63 moves to 79 and x becomes 69.
     */
    public final void alignToTile() {
        posX = (directed(hitBox[2]) + posX) / 20 * 20 - directed(hitBox[2]);
        if (!facingLeft) {
            posX += 19;
        }
        fixedX = posX << 8;
    }

    /**
     * Moves the left front edge up to the next tile boundary: x 45 with hitBox[2] 10 becomes 50,
     * and an edge below 0 puts x at hitBox[2].
     */
    public final void alignRightOfWall() {
        if (-hitBox[2] + posX >= 0) {
            posX += 20 - (-hitBox[2] + posX) % 20;
        } else {
            posX = hitBox[2];
        }
        fixedX = posX << 8;
    }

    /**
     * Backs the right front edge onto the last pixel before its tile: x 55 with hitBox[2] 10
     * becomes 49.
     */
    public final void alignLeftOfWall() {
        posX -= (hitBox[2] + posX) % 20 + 1;
        fixedX = posX << 8;
    }

    /**
     * Negates the value for a left-facing sprite.
     */
    public final int directed(int value) {
        if (facingLeft) {
            return -value;
        }
        return value;
    }

    /**
     * Applies one tick of velocity. Colliding sprites move in 20 px slices per axis and stop or
     * snap at solid tiles; others just add velocity. Acceleration and facing update last.
     */
    public void move() {
        if (animId < 0 && animId != 93) {
            return;
        }
        if (collides) {
            int movedX = 0;
            // Slices keep a fast mover from skipping a tile: velX 6000 moves 5120 and then 880.
            while (velX > 0 ? movedX < velX : movedX > velX) {
                int step = 5120;
                if (velX < 0) {
                    step = -5120;
                }
                movedX += step;
                if (velX > 0 ? movedX > velX : movedX < velX) {
                    fixedX += velX - (movedX - step);
                    movedX = velX;
                } else {
                    fixedX += directed(5120);
                }
                posX = fixedX >> 8;
                updateCornerTiles();
                // The path is clear when the front top, middle and bottom tiles are all non-solid.
                if ((cornerTiles[0] & ~0x7f) == 0 && (tileAt(hitBox[2], hitBox[1] + hitBox[3] >> 1) & ~0x7f) == 0
                        && (cornerTiles[1] & ~0x7f) == 0) {
                    continue;
                }
                // A thrown item bounces instead of sticking to the wall.
                if (type == 64) {
                    if ((tileAt(hitBox[0], hitBox[1]) & ~0x7f) == 0 && (tileAt(hitBox[2], hitBox[1]) & ~0x7f) == 0) {
                        facingLeft = !facingLeft;
                        velX /= -2;
                    } else if (velY < 0) {
                        velY /= -2;
                        setPosition(posX, posY + 20);
                    } else if (velY > 0) {
                        facingLeft = !facingLeft;
                        velX = -velX;
                    }
                    break;
                }
                if (velX > 0) {
                    alignLeftOfWall();
                    break;
                }
                if (velX < 0) {
                    alignRightOfWall();
                    break;
                }
            }
            // A sprite at rest against a wall that blocks only its front top is pushed out.
            if (velX == 0) {
                updateCornerTiles();
                if ((cornerTiles[0] & ~0x7f) != 0 && (cornerTiles[2] & ~0x7f) == 0) {
                    if (!facingLeft) {
                        alignLeftOfWall();
                    } else {
                        alignRightOfWall();
                    }
                }
            }
            updateCornerTiles();
            int movedY = 0;
            while (velY > 0 ? movedY < velY : movedY > velY) {
                int step = 5120;
                if (velY < 0) {
                    step = -5120;
                }
                movedY += step;
                if (velY > 0 ? movedY > velY : movedY < velY) {
                    fixedY += velY - (movedY - step);
                    movedY = velY;
                } else {
                    fixedY += step;
                }
                updateCornerTiles();
                // Falling stops on a solid tile under either bottom corner, or on a tile 2 at the
                // feet with 0 above.
                if (velY > 0) {
                    if ((tileAt(hitBox[0], hitBox[3]) & ~0x7f) == 0 && (tileAt(hitBox[2], hitBox[3]) & ~0x7f) == 0
                            && (tileAt(0, hitBox[3]) != 2 || tileAt(0, hitBox[3] - 20) != 0)) {
                        continue;
                    }
                    // A thrown item lands: state 2, animation 4, a camera bump, raised 20 px and
                    // stopped.
                    if (type == 64) {
                        if (state == 1) {
                            setState(2);
                            playAnim(4);
                            MainCanvas.addCameraBump(5);
                            setPosition(posX, posY - 20);
                            velY = 0;
                            velX = 0;
                            accelY = 0;
                        }
                        break;
                    }
                    // Snaps the feet to the last pixel above the tile.
                    posY -= (hitBox[3] + posY) % 20 + 1;
                    fixedY = posY << 8;
                    break;
                }
                // Rising into a solid tile at either top corner moves it below the ceiling tile.
                if (velY < 0 && ((cornerTiles[0] & ~0x7f) != 0 || (cornerTiles[2] & ~0x7f) != 0)) {
                    if (hitBox[1] + posY > 0) {
                        posY += 20 - (hitBox[1] + posY) % 20 + 1;
                    } else {
                        posY = Math.abs(hitBox[1]);
                    }
                    fixedY = posY << 8;
                    break;
                }
            }
        } else {
            fixedX += velX;
            posX = fixedX >> 8;
            fixedY += velY;
            posY = fixedY >> 8;
        }
        velX += accelX;
        velY += accelY;
        updateFacing();
    }

    /**
     * Keeps the pixel and fixed-point positions in step.
     */
    public final void setPosition(int px, int py) {
        posX = px;
        posY = py;
        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    /**
     * Pickup (type 62): on touch shows message 67 (for longer without 0x20), plays a sound, adds a
     * stat and finishes.
     */
    public final void updatePickup() {
        if (player.health > 0 && overlaps(player) && params[0] > 0) {
            MainCanvas.messageId = 67;
            MainCanvas.setCounter(5, (flags & 0x20) == 0 ? 40 : 10);
            MainCanvas.playSound(21);
            MainCanvas.addStat(2);
            flags |= 0x40;
            deactivate(true);
        }
    }

    /**
     * Throwable (type 64): state 0 lies ready to be picked up, 1 is flying, and 2 has landed and
     * makes noise before returning to hand.
     */
    public final void updateThrowable() {
        switch (state) {
            case 0:
                if (overlaps(player)) {
                    if (MainCanvas.heldItems[0] == null) {
                        MainCanvas.heldItems[0] = this;
                    }
                    if (params[0] != -1) {
                        sprites[params[0]].activate();
                    }
                    player.onEvent(43, posX, posY, 4);
                    deactivate(true);
                    flags |= 0x40;
                    MainCanvas.setCounter(22, 16);
                    return;
                }
                break;
            case 1:
                playAnim(3);
                stateExtra = 0;
                return;
            // After 100 ticks on the ground it returns, hidden, to the held slot.
            case 2:
                if (stateExtra++ > 100) {
                    deactivate(true);
                    flags &= ~0x10;
                    setState(0);
                    playAnim(2);
                    stateExtra = 0;
                    flags |= 0x40;
                    MainCanvas.heldItems[0] = this;
                    return;
                }
                // Four ticks after landing it alerts nearby enemies, if it lies inside its bounds.
                if (stateExtra == 4) {
                    if (containsPoint(posX, posY)) {
                        alertNearby();
                    }
                    playAnim(8);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends event 44 to every active chaser, and to searchlights whose zone contains the item.
     */
    public final void alertNearby() {
        int size = activeList.size();
        for (int i = 0; i < size; i++) {
            Sprite sprite;
            if ((sprite = (Sprite) activeList.elementAt(i)).type == 33 || sprite.type == 40 && sprite.containsPoint(posX, posY)) {
                sprite.onEvent(44, posX, posY, 100);
            }
        }
    }

    /**
     * Throws the held item from a point; returns false when nothing is held.
     */
    public static boolean throwItem(Sprite thrower, int px, int py) {
        Sprite item;
        if ((item = MainCanvas.heldItems[0]) == null) {
            return false;
        }
        MainCanvas.heldItems[0] = null;
        item.boundsLeft = MainCanvas.camX;
        item.boundsTop = MainCanvas.camY;
        item.boundsRight = MainCanvas.camX + 240;
        item.boundsBottom = MainCanvas.camY + 220;
        item.setPosition(px, py);
        // The item is unhidden, unfinished and kept active off-screen.
        item.flags &= ~0x40;
        item.flags &= ~0x80;
        item.flags |= 0x10;
        item.activate();
        item.setState(1);
        item.playAnim(3);
        item.facingLeft = thrower.facingLeft;
        // In open space it flies 16 px per tick forward and 8 down with gravity 1024; starting in
        // a solid tile, it lands at once.
        if ((item.tileAt(0, 0) & ~0x7f) == 0) {
            item.velX = item.facingLeft ? -4096 : 4096;
            item.velY = 2048;
            item.accelY = 1024;
        } else {
            item.setState(2);
            item.playAnim(4);
            MainCanvas.addCameraBump(5);
        }
        // A non-zero stateValue marks a thrown item, so readState returns it to the held slot.
        item.stateValue = 75;
        item.stateAux = 1;
        return true;
    }

    /**
     * Power-up (type 65): only while the hero walks right without dashing or animation 34. A
     * positive stateValue is cleared by overlap first; once it is 0, touching the zone applies the
     * new speeds.
     */
    public final void updatePowerUp() {
        if (!player.dashing && player.animId != 34 && !player.facingLeft) {
            if (stateValue > 0) {
                if (overlaps(player)) {
                    stateValue = 0;
                    return;
                }
            } else if (containsBox(player) && stateValue == 0) {
                deactivate(true);
                flags |= 0x40;
                player.onEvent(45, params[1], params[0], params[2]);
                player.runSpeed = params[1];
                player.walkSpeed = params[0];
                player.dashDelay = params[2];
                player.target = this;
            }
            return;
        }
    }

    /**
     * Plays scripted key frames at MainCanvas.sceneTicks, jumping to a key on its exact tick and
     * easing toward the next key in between.
     */
    public final void updateScript() {
        // Playback pauses in game state 17 and outside scenes.
        if (MainCanvas.gameState != 17 && MainCanvas.activeScene >= 0) {
            int time;
            if ((time = MainCanvas.sceneTicks) < 0) {
                return;
            }
            short[] track;
            // Bit 0x8000 in the first word disables the track.
            if (((track = MainCanvas.scripts[MainCanvas.activeScene][scriptIndex])[0] & 0x8000) != 0) {
                return;
            }
            // each key is four shorts: time, x, y, flags and animation
            int current = -1;
            int next = -1;
            // current ends as the last key at or before now, so the first key must not be later
            // than the scene time.
            for (int k = 1; k < track.length; k += 4) {
                if (time < track[k]) {
                    next = k;
                    break;
                }
                current = k;
            }
            short keyFlags;
            // Key flags: 0x8000 hides, 0x4000 finishes, 0x2000 faces left, 0x1000 faces up; the
            // low byte is the animation.
            if (((keyFlags = track[current + 3]) & 0x8000) != 0) {
                flags |= 0x40;
            } else {
                flags &= ~0x40;
            }
            if ((keyFlags & 0x4000) != 0) {
                deactivate(true);
                return;
            }
            facingLeft = (keyFlags & 0x2000) != 0;
            facingUp = (keyFlags & 0x1000) != 0;
            int newX = posX;
            int newY = posY;
            int keyAnim = track[current + 3] & 0xff;
            // Text sprites: modes 1 and 2 show text id keyAnim (+1024 with 0x100, hidden for 255).
            // On a key's own tick, mode 4 sets game state 11, mode 5 sets 14, and mode 3 or flag
            // 0x20 sets 10.
            if (type == 42) {
                if (keyAnim != 255 && (keyFlags & 0x100) != 0) {
                    keyAnim += 1024;
                }
                switch (params[0]) {
                    case 1:
                    case 2:
                        if (keyAnim != 255) {
                            stateValue = keyAnim;
                            break;
                        }
                        stateValue = -1;
                        break;
                    default:
                        if (track[current] == time && keyAnim != 255) {
                            if ((flags & 0x20) == 0 && params[0] != 3) {
                                if (params[0] == 4) {
                                    MainCanvas.setGameState((byte) 11, keyAnim);
                                    if ((keyFlags & 0x8000) == 0) {
                                        MainCanvas.counters[26] = 1;
                                        break;
                                    }
                                    MainCanvas.counters[26] = 0;
                                    break;
                                }
                                if (params[0] == 5) {
                                    MainCanvas.setGameState((byte) 14, keyAnim);
                                    if ((keyFlags & 0x8000) == 0) {
                                        MainCanvas.counters[26] = 1;
                                        break;
                                    }
                                    MainCanvas.counters[26] = 0;
                                }
                                break;
                            }
                            MainCanvas.setGameState((byte) 10, keyAnim);
                        }
                        break;
                }
                setPosition(track[current + 1], track[current + 2]);
                return;
            }
            int elapsed;
            // On the key's tick it takes the position unless 0x200 is set, moves the layer down
            // with 0x800 and up with 0x400, and plays the animation; on the special level the hero
            // plays it only when the track has more than one key.
            if ((elapsed = time - track[current]) == 0) {
                if ((keyFlags & 0x200) == 0) {
                    newX = track[current + 1];
                    newY = track[current + 2];
                }
                if ((keyFlags & 0x800) != 0) {
                    layer--;
                }
                if ((keyFlags & 0x400) != 0) {
                    layer++;
                }
                if (!MainCanvas.skipScene && animation != null && animation.imageId == 16 && keyAnim == 8) {
                    MainCanvas.playSound(2);
                }
                if (type != 1 || type == 1 && !MainCanvas.specialLevel || type == 1 && track.length > 5 && MainCanvas.specialLevel) {
                    playAnim(keyAnim);
                }
            } else if (next > 0 && (keyFlags & 0x200) == 0) {
                newX += (track[next + 1] - newX) / (track[next] - time + 1);
                newY += (track[next + 2] - newY) / (track[next] - time + 1);
            }
            setPosition(newX, newY);
            // Chasers play sounds by animation; 45 and 71 sound only on their key's tick.
            if (type == 33) {
                switch (keyAnim) {
                    case 3:
                    case 4:
                    case 5:
                        MainCanvas.playSound(11);
                        break;
                    case 45:
                        if (elapsed == 0) {
                            MainCanvas.playSound(14);
                            return;
                        }
                        break;
                    case 71:
                        if (elapsed == 0) {
                            MainCanvas.playSound(12);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (type == 50) {
                return;
            }
            // Scene camera: 0x8000 sets counter 0, the camera centres on it when targeted, the
            // last key ends the scene, keys one tick apart request a refill, and animation 1
            // enters state 17.
            if (type == 19) {
                if ((keyFlags & 0x8000) != 0) {
                    MainCanvas.setCounter(0, 1);
                }
                if (MainCanvas.cameraTarget == this) {
                    MainCanvas.camX = posX - 120;
                    MainCanvas.camY = posY - 110;
                }
                if (next < 0) {
                    MainCanvas.sceneTriggered = true;
                    MainCanvas.sceneWaiting = false;
                    MainCanvas.setCounter(1, -1);
                }
                if (elapsed == 0 && current > 4 && track[current] - track[current - 4] <= 1) {
                    MainCanvas.needRefill = true;
                }
                if (keyAnim == 1) {
                    MainCanvas.setGameState((byte) 17, 8224);
                    MainCanvas.sceneWaiting = false;
                }
            }
            // Outside the special level, the hero in animation 0 is dropped onto the floor.
            if (type == 1 && player.animId == 0 && !MainCanvas.specialLevel) {
                player.snapToGround();
            }
            return;
        }
    }

    /**
     * Writes eleven ints, then extras: boss health, a goal's tick, or a gate's tick and wait.
     */
    public void writeState() {
        saveBuffer[savePos++] = animId;
        // Bits 29, 28 and 27 of flags must be free for facing, active and path direction.
        saveBuffer[savePos++] = flags | (facingLeft ? 1 : 0) << 29 | (active ? 1 : 0) << 28 | pathDirection << 27;
        saveBuffer[savePos++] = posX;
        saveBuffer[savePos++] = posY;
        saveBuffer[savePos++] = layer;
        saveBuffer[savePos++] = phase;
        saveBuffer[savePos++] = state;
        saveBuffer[savePos++] = pathIndex;
        // A chaser between points stores pathStep - 1.
        if (type == 33) {
            if (pathStep != 0 && !pathFinished && !reachedTarget()) {
                saveBuffer[savePos++] = pathStep - 1;
            } else {
                saveBuffer[savePos++] = pathStep;
            }
        } else {
            saveBuffer[savePos++] = pathStep;
        }
        saveBuffer[savePos++] = velX;
        saveBuffer[savePos++] = velY;
        if (type == 5) {
            saveBuffer[savePos++] = stateValue;
        } else if (type == 24) {
            saveBuffer[savePos++] = tick;
        }
        if (type == 23) {
            saveBuffer[savePos++] = tick;
            saveBuffer[savePos++] = waitTimer;
        }
        // Lifts forget their rider after saving.
        if (type == 6) {
            stateValue = -1;
        }
    }

    /**
     * Reads in writeState's order and replays side effects through playAnim, activate and
     * setState.
     */
    public void readState() {
        playAnim(saveBuffer[savePos++]);
        flags = saveBuffer[savePos++];
        facingLeft = (flags & 0x20000000) != 0;
        active = (flags & 0x10000000) != 0;
        // active is cleared first, so activate joins activeList and runs setup.
        if (active) {
            active = false;
            activate();
        }
        pathDirection = (flags & 0x8000000) != 0 ? 1 : 0;
        // Drops the packed bits 27 to 29 from flags.
        flags &= 0xc7ffffff;
        setPosition(saveBuffer[savePos++], saveBuffer[savePos++]);
        layer = saveBuffer[savePos++];
        phase = saveBuffer[savePos++];
        int restoredState = saveBuffer[savePos++];
        // Lifts and finished sprites take no setState call, so their side effects do not run.
        if (type != 6 && (flags & 0x80) == 0) {
            setState(restoredState);
        }
        pathIndex = saveBuffer[savePos++];
        pathStep = saveBuffer[savePos++];
        velX = saveBuffer[savePos++];
        velY = saveBuffer[savePos++];
        // Non-chasers are placed back on their path point.
        if (type != 33) {
            initPath();
        }
        scriptIndex = -1;
        tick = 0;
        switch (type) {
            case 5:
                stateValue = saveBuffer[savePos++];
                MainCanvas.counters[24] = -1;
                return;
            case 6:
                stateValue = -1;
                for (int i = 0; i < carriedIds.length; i++) {
                    carriedIds[i] = -1;
                }
                setState(2);
                return;
            case 9:
                if (state == 0 && MainCanvas.tileValueAt(posX, posY) == 0) {
                    MainCanvas.setTiles(posX, posY, 1, 1, (byte) 16);
                    return;
                }
                break;
            case 10:
                if (animId == 21) {
                    nextAnim = -2;
                    return;
                }
                break;
            case 20:
                return;
            case 21:
                if (animId == 0) {
                    MainCanvas.setTiles(posX, posY - 50, 3, 1, (byte) -127);
                    return;
                }
                break;
            case 23:
                tick = saveBuffer[savePos++];
                waitTimer = saveBuffer[savePos++];
                return;
            case 24:
                tick = saveBuffer[savePos++];
                // An active mode 9 timer with under 1200 ticks left resumes with exactly 1200
                // left: limit 6000 at tick 5500 restores tick 4800.
                if (params[0] == 9 && active && params[1] - tick < 1200 && params[1] - tick > 0) {
                    tick = params[1] - 1200;
                    return;
                }
                break;
            case 30:
                stateAux = -1;
                return;
            case 40:
                stateValue = 0;
                stateExtra = params[3];
                // Alerted or tracking searchlights resume scanning, and the beam is recomputed at
                // once.
                if (state == 2 || state == 3) {
                    setState(0);
                }
                updateSearchlight();
                return;
            case 46:
                if (animId == 10) {
                    flags |= 0x40;
                }
                break;
            case 50:
                stateValue = 0;
                stateAux = 0;
                stateExtra = 0;
                facingUp = false;
                return;
            case 55:
                stateValue = params[1];
                return;
            case 57:
                stateValue = 0;
                return;
            // A thrown item takes a 10 px zone around itself; if thrown it returns to the held
            // slot, and in animation 8 it is finished.
            case 64:
                boundsLeft = posX - 5;
                boundsRight = posX + 5;
                boundsTop = posY - 5;
                boundsBottom = posY + 5;
                accelY = 0;
                accelX = 0;
                stateExtra = 0;
                if (stateValue != 0) {
                    MainCanvas.heldItems[0] = this;
                    if (animId == 8) {
                        deactivate(true);
                        return;
                    }
                }
                break;
            // Power-ups take a zone the hero's reach wide on each side and 21 px above and below.
            case 65:
                boundsLeft = posX - Hero.reach;
                boundsRight = posX + Hero.reach;
                boundsTop = posY - 21;
                boundsBottom = posY + 21;
                return;
            default:
                break;
        }
    }
}
