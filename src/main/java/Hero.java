/*
 * Runs the player-controlled hero sprite each frame. update takes one of three paths: a running
 * scene script, flight mode while flag 0x20 is set (updateFlight, then updateFlightState), or
 * on-foot play. On foot it runs physics, platform following and animation transitions
 * (onStateEntered when an animation ends, onStateUpdate every frame), then key handling chosen by
 * the current animation id. Almost every state is an animation id, with nextAnim queuing the next
 * one and -1 meaning nothing is queued. Weapon counts, the active slot, the hang spot, rope nodes
 * and bolt points are static and shared with HUD drawing, and doAttack, onStateUpdate and draw all
 * write Sprite's shared ray-hit fields. Positions are kept twice, as fixedX/fixedY in 1/256 pixel
 * units and as posX/posY in pixels, on a 20 px tile grid; writeState and readState move a
 * checkpoint through checkpointState.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Throughout, a tile counts as blocking when its value has any bit of 0xFFFFFF80 set, which holds
 * for every value below 0 or above 127. Velocities are added to fixedX/fixedY, so 256 means one
 * pixel per frame.
 */
public final class Hero extends Sprite {
	/**
	 * Hit points. onHit floors them at 0, and applyPhysics, checkLanding and the -29 drop set them
	 * straight to 0.
	 */
	public int health;
	/**
	 * saveState refills health to this value, and the HUD health gauge is drawn as health out of
	 * maxHealth.
	 */
	public int maxHealth;
	/**
	 * Ranges from 0 to 100. update drains 2 per frame while the head is in tile 6 or under
	 * risingWater and refills 20 per frame otherwise, so a full breath lasts 50 frames.
	 */
	public int breath;
	/**
	 * The one sprite the hero is tied to, with its role set by its type: 7 and 56 are platforms
	 * from findTarget, 33 is a held sprite, and 25, 28, 30, 39, 41, 55, 68 and 71 come from
	 * interactions. Animations 22, 37, 38, -33, 40, 59, 93, 102 and 121 read it without a check,
	 * so it must be set while they play.
	 */
	public Sprite target;
	/**
	 * Progress value from 0 to 100 shared by animations 59 and 102. Interactions start it at 0 or
	 * 50, and onStateUpdate and handleActions move it.
	 */
	public static int actionMeter;
	/**
	 * hangSpotX and hangSpotY hold the position that onStateEntered applies when animation 10
	 * ends. findLedge, the traces in handleGroundInput or the row search in onStateUpdate case 10
	 * must set them first.
	 */
	public static int hangSpotX;
	public static int hangSpotY;
	/**
	 * The posY where the current fall or drop began. checkLanding treats a landing in 72 that is
	 * 100 px or more below it as fatal, and the 72 ledge search in onStateUpdate runs only within
	 * 80 px of it.
	 */
	public int groundY;
	/**
	 * Seven rows of four columns. Column 0 is the count, with -1 meaning the slot is absent.
	 * Column 1 is the trace length in pixels for shots and the aim line: 540, or 100 for rows 2
	 * and 6. Column 2 is 9, or 3 for row 3. Key 2048 spends row 3's count and event 43 raises it.
	 */
	public static int[][] weaponSlots;
	/**
	 * Row of weaponSlots in use. Slots 2 and 6 never lose count when firing, slot 4 has its own
	 * shot animations and refill to 9, and slot 6 charges through animation -32 before it fires.
	 */
	public static int activeSlot;
	/**
	 * Frames until the next shot. doAttack sets it to 10 (0 for slots 4 and 6) and update counts
	 * it down to -1. Slot 6 is not counted down: charging adds 5 per frame, update caps it at 13,
	 * and a release at 10 or more fires.
	 */
	public int cooldown;
	/**
	 * Action that handleActions passes to doAttack when a slot 6 charge in -32 is released: 0, 48,
	 * 38, or one of the aiming ids 2, 43, 132 and 136.
	 */
	public static int pendingAction;
	/**
	 * Base for phase, to which the 0-or-1 terrain term is added. saveState sets it to 2 when
	 * levelIndex is below 3 outside specialLevel, and to 0 otherwise.
	 */
	public int restState;
	/**
	 * Flipped by each tap of key 1024 at the end of update.
	 */
	public static boolean showOverlay;
	public static int defaultHealth;
	/**
	 * hitIndex, hitX and hitY keep a private copy of a weapon trace: the sprite index (below 0 for
	 * no sprite) and the end point in 1/256 px.
	 */
	private int hitIndex;
	private int hitX;
	private int hitY;
	/**
	 * Counts frames in animation 5, or in 17 while velY is positive, and resets to 0 in any other
	 * state. More than 7 allows running; more than 5 in -8 lets a held 32896 play 53.
	 */
	public int climbTicks;
	/**
	 * Counts frames in 0, or in -5 away from frame 3. Past 32, handleActions plays 6 once.
	 */
	public int idleTicks;
	/**
	 * update sets this each frame from tile 6 at the hero's origin, or from being below
	 * risingWater. It blocks running, sideways rolls and most jumps.
	 */
	public boolean inWater;
	/**
	 * Readiness to fire in flight. A shot clears it, and the timer at the end of updateFlightState
	 * sets it again when tick reaches 30.
	 */
	public boolean canAct;
	/**
	 * Steering angle in degrees for flight. At 0 the axis inputs apply; above 0, applyThrust and
	 * updateFlight move along this angle instead.
	 */
	public int forceAngle;
	/**
	 * Distance from leftBound or rightBound within which steered flight zeroes velY; 0 turns the
	 * check off. updateFlight reads it from Sprite.player, not from this.
	 */
	public int forceEdgeRange;
	public int leftBound;
	public int rightBound;
	/**
	 * Speed in steered flight, in 1/256 px per frame. updateFlight computes it with isqrt and caps
	 * it at three quarters of the flight limit.
	 */
	public int speed;
	/**
	 * holdingX and holdingY record whether the last event 37 had a nonzero dx or dy. While one is
	 * set, applyFriction does not snap a small speed on that axis to 0.
	 */
	public boolean holdingX;
	public boolean holdingY;
	/**
	 * The last nonzero dx or dy from event 37. Its sign decides whether flight speed keeps
	 * building past the ±64 floor.
	 */
	public int inputAxis;
	public int currentZoneIndex;
	/**
	 * True while flying at and holding a type 33 target. handleHold drops it after 20 frames
	 * without contact, and any wall, ceiling or floor contact in updateFlight also clears it.
	 */
	public boolean grabbing;
	/**
	 * Set by a wall bounce in flight. For the next two frames updateFlight applies horizontal
	 * friction instead of acceleration, counting in stateValue.
	 */
	public boolean bouncing;
	public int objectiveCount;
	public int forceZoneIndex;
	/**
	 * While set in flight mode, update returns before any movement. readState clears it.
	 */
	public boolean suspended;
	/**
	 * Dash mode, set by event 45 and kept in checkpoints. knockBack clears it when the hero
	 * survives. In flight it forces animation 32 and changes the speed limits and probe distances.
	 */
	public boolean dashing;
	/**
	 * While dashing without forceAngle, accelX is added only once every dashDelay frames, counted
	 * in stateAux. A value of 0 never adds it.
	 */
	public int dashDelay;
	/**
	 * walkSpeed, runSpeed and maxSpeed are whole pixels per frame and are shifted left by 8 to
	 * become velocities. For example, walkSpeed 6 gives 1536 and maxSpeed 8 gives 2048.
	 */
	public int walkSpeed;
	public int runSpeed;
	public int maxSpeed;
	/**
	 * updateFlightState sets aimedLeft and aimedUp from keys and the next updateFlight reads them,
	 * then clears both at its end, so they hold for one frame. aimedLeft picks the horizontal wall
	 * probes and aimedUp the vertical slides.
	 */
	public boolean aimedLeft;
	public boolean aimedUp;
	public boolean lockedFlag;
	/**
	 * Probe distance in pixels for flight collisions when not dashing (dashing uses 32). It is
	 * also the offset at which knockBack sets a dashing target down.
	 */
	public static int reach;
	public boolean flipped;
	public boolean charging;
	/**
	 * posY at the last 5 px sideways nudge in steered flight, so the nudge happens once per
	 * distinct posY.
	 */
	public static int lastNudgeY;
	/**
	 * Aim angle in degrees, held within 30 to 150 while aiming. (angle - 30 + 10) / 20 gives aim
	 * frames 0 to 6: 90 gives frame 3, 45 gives 1 and 150 gives 6.
	 */
	public int angle;
	/**
	 * Per-frame change to angle while an aim key is held. It starts at ±2 on the tap and grows by
	 * one each frame up to ±6.
	 */
	public int angleStep;
	/**
	 * Eight rope nodes. Columns 0 and 1 are x and y in 1/256 px, and columns 2 and 3 are their
	 * per-step velocities.
	 */
	public static int[][] ropeNodes;
	/**
	 * Layout for drawBolt. Row 0 is each of the 40 points' distance along the line and row 1 its
	 * sideways offset.
	 */
	public static int[][] sparkPos;
	/**
	 * Checkpoint snapshot. writeState fills indices 0 to 6.
	 */
	public int[] checkpointState;

	/**
	 * runSpeed is not assigned here, so it stays at Java's default 0 until something sets it.
	 */
	public Hero() {
		this.health = Hero.defaultHealth;
		this.maxHealth = Hero.defaultHealth;
		this.breath = 100;
		this.cooldown = 0;
		this.inWater = false;
		this.canAct = true;
		this.walkSpeed = 6;
		this.maxSpeed = 8;
		this.angle = 90;
		this.angleStep = 2;
		this.checkpointState = new int[14];
	}
	static {
		// saveState's loop writes rows 1 to 6 only, so row 0 of weaponSlots keeps its zeros.
		Hero.weaponSlots = new int[7][4];
		Hero.showOverlay = false;
		Hero.defaultHealth = 140;
		Hero.reach = 16;
		Hero.ropeNodes = new int[8][6];
		Hero.sparkPos = new int[2][40];
	}

	/**
	 * Resets the hero for a spawn: full health and breath, weapon slots reloaded from params,
	 * camera centred and sprite registered. readState calls this first and then overwrites
	 * health and slots, so state that must survive a load has to be restored there.
	 */
	public final void saveState() {
		// In flight mode the sprite takes animation set 1 and animation 1 before the forced
		// replay.
		if ((this.flags & 0x20) != 0x0) {
			this.animation = Animation.anims[1];
			this.animId = 1;
		}
		this.playAnimForced(this.animId, true);
		this.health = this.maxHealth;
		this.breath = 100;
		this.cooldown = 0;
		this.playAnimForced(this.animId, true);
		// In specialLevel only the flight input state is cleared. Otherwise the hero is put into a
		// pose that matches its current animation.
		if (MainCanvas.specialLevel) {
			this.resetInput();
		} else {
			// A reset in 17 is sent on to -8.
			if (this.animId == 17) {
				this.playAnim(-8);
			}
			if (this.type == 1) {
				// For 93 and 121, target is rebound to a type 30 sprite with flag 0x20. The loop
				// keeps scanning after a match, so the last such sprite in Sprite.sprites wins.
				if (this.animId == 93 || this.animId == 121) {
					for (int idx = 0; idx < Sprite.sprites.length; ++idx) {
						final Sprite sprite = Sprite.sprites[idx];
						if (sprite.type == 30 && (sprite.flags & 0x20) != 0x0) {
							this.target = sprite;
						}
					}
				} else {
					int grounded;
					// Ground poses 0, 4, 5, 9, 45, 48 and 49 are snapped down onto the floor.
					if (this.animId == 5 || this.animId == 0 || this.animId == 4 || this.animId == 9 || this.animId == 45 || this.animId == 48 || this.animId == 49) {
						grounded = 1;
					} else {
						grounded = 0;
					}
					if (grounded != 0) {
						this.snapToGround();
					}
				}
			}
		}
		// The sprite is registered and the camera is placed on the hero, then set to follow it.
		this.activate();
		MainCanvas.setCameraPos(this.posX, this.posY);
		MainCanvas.setCameraFocus(this, 0, true);
		if (!MainCanvas.specialLevel) {
			Hero.activeSlot = 0;
			// Row idx+1 takes params[idx]. activeSlot ends on the highest slot whose count is
			// not -1, or 0 when every slot is absent.
			for (int idx = 0; idx < Hero.weaponSlots.length - 1; ++idx) {
				Hero.weaponSlots[idx + 1][1] = 540;
				Hero.weaponSlots[idx + 1][2] = 9;
				if (idx + 1 == 3) {
					Hero.weaponSlots[idx + 1][2] = 3;
				}
				if (idx + 1 == 2 || idx + 1 == 6) {
					Hero.weaponSlots[idx + 1][1] = 100;
				}
				if (Hero.weaponSlots[idx + 1][0] != this.params[idx]) {
					Hero.weaponSlots[idx + 1][0] = this.params[idx];
				}
				if (Hero.weaponSlots[idx + 1][0] != -1) {
					Hero.activeSlot = idx + 1;
				}
			}
		}
		// restState 2 applies only on levels below index 3 outside specialLevel; every other case
		// uses 0.
		if (MainCanvas.specialLevel) {
			this.restState = 0;
		} else if (MainCanvas.levelIndex < 3) {
			this.restState = 2;
		} else {
			this.restState = 0;
		}
	}

	/**
	 * Redraws every HUD element from Sprite.player: phase, health out of maxHealth, the weapon
	 * gauges (fixed values in specialLevel) and the remaining fixed elements. readState calls it
	 * after a restore.
	 */
	public static void refreshHud() {
		MainCanvas.drawHudAnim(1, Sprite.player.phase, 0);
		MainCanvas.drawHudAnim(2, Sprite.player.health, Sprite.player.maxHealth);
		if (MainCanvas.specialLevel) {
			MainCanvas.drawHudAnim(10, 0, 0);
			MainCanvas.drawHudAnim(11, 10, 10);
		} else {
			updateWeaponHud();
		}
		MainCanvas.drawHudAnim(100, 0, 0);
		MainCanvas.drawHudAnim(3, 0, 4);
		MainCanvas.drawHudAnim(8, 0, 0);
	}

	/**
	 * Returns 1 in animations -16 and 25, 6 when the tile at head height is 6, and 0 otherwise.
	 * The phase calculations only compare the result with 1.
	 */
	public final int getTerrainCode() {
		int code;
		if (this.animId == -16 || this.animId == 25) {
			code = 1;
		} else {
			code = 0;
		}
		if (code == 0 && this.tileAt(0, this.hitBox[1]) == 6) {
			code = 6;
		}
		return code;
	}

	/**
	 * Covers animations 41, -3, 45, 46 and 48. onHit plays 60 and then 48 when a survivable hit
	 * lands in one of these, and tryUseItem lets them reach nearby objects.
	 */
	public final boolean isAttackState() {
		return this.animId == 41 || this.animId == -3 || this.animId == 45 || this.animId == 46 || this.animId == 48;
	}

	/**
	 * Handles numbered events from other sprites or the game. dx and dy are a position or an input
	 * direction and value is an amount, depending on the event. Nothing is done once health is 0.
	 */
	public final void onEvent(final int event, final int dx, final int dy, final int value) {
		if (this.health <= 0) {
			return;
		}
		switch (event) {
			case 7: {
				// While holding a type 33 sprite, event 7 lets it go with hit type 18 and plays 86
				// followed by 103. Otherwise the hero goes through 0 to 103.
				if (this.target != null && this.target.type == 33) {
					this.playAnim(86);
					this.nextAnim = 103;
					this.target.onHit(this, 18, 100);
					this.target = null;
				} else {
					this.playAnim(0);
					this.playAnim(103);
				}
				break;
			}
			case 51: {
				this.target = null;
				this.turnAround();
				this.playAnim(0);
				break;
			}
			case 43: {
				// Event 43 adds value to slot 3's count. If the hero is in 11, 12 or 13, that
				// animation is ended on the floor first.
				MainCanvas.setGameState((byte)13, 20);
				if (this.animId == 11 || this.animId == 12 || this.animId == 13) {
					this.playAnim(0);
					this.snapToGround();
				}
				MainCanvas.pauseTicks = 0;
				Hero.weaponSlots[3][0] += value;
				MainCanvas.playSound(5);
				break;
			}
			case 48: {
				// Event 48 switches to slot 2, adds value to its count and sets cooldown to 10, so
				// slot 2's gauge (10 - cooldown) restarts at 0.
				MainCanvas.setGameState((byte)13, 15);
				MainCanvas.pauseTicks = 0;
				Hero.activeSlot = 2;
				Hero.weaponSlots[Hero.activeSlot][0] += value;
				this.cooldown = 10;
				MainCanvas.playSound(5);
				MainCanvas.clearKeys();
				MainCanvas.blockAdvance = false;
				updateWeaponHud();
				MainCanvas.drawHudAnim(100, 0, 0);
				break;
			}
			case 8: {
				this.playAnim(0);
				break;
			}
			case 52: {
				// Event 52 walks the hero toward x = dx with 144, facing that way. Once within 5
				// px it stops and plays 103.
				if (Math.abs(this.posX - dx) < 5) {
					this.velX = 0;
					this.playAnim(0);
					this.playAnim(103);
				} else {
					this.facingLeft = (dx < this.posX);
					this.playAnim(144);
				}
				break;
			}
			case 45: {
				this.dashing = true;
				break;
			}
			case 38: {
				// Event 38 sets the hero at (dx, dy) and plays 81, which ends in 10 and moves the
				// hero to the hang spot. It is ignored while the hero is already in 10.
				if (this.animId != 10) {
					this.setPosition(dx, dy);
					this.playAnim(81);
					this.snapToGround();
					this.nextAnim = 10;
					break;
				}
				break;
			}
			case 33: {
				// Event 33 puts ground poses down on the floor outside specialLevel and releases a
				// type 39 target.
				if (!MainCanvas.specialLevel && (this.animId == 5 || this.animId == 4 || this.animId == 48 || this.animId == 45 || this.animId == 0)) {
					this.snapToGround();
				}
				if (this.target != null && this.target.type == 39) {
					this.target = null;
				}
				// In 93 above y 300, message 1029 is shown through counter 5.
				if (this.animId == 93 && this.posY < 300) {
					MainCanvas.messageId = 1029;
					MainCanvas.setCounter(5, 40);
					break;
				}
				break;
			}
			case 37: {
				// Event 37 is axis input for flight. A direction opposite to the current velocity
				// brakes that axis with applyFriction; otherwise dx or dy, in 1/256 px, is added
				// to it.
				if (dx != 0) {
					this.inputAxis = dx;
					if (this.velX * dx < 0) {
						this.applyFriction(true);
					} else {
						this.velX += dx;
					}
					this.holdingX = true;
				} else {
					this.holdingX = false;
				}
				if (dy != 0) {
					this.inputAxis = dy;
					if (this.velY * dy < 0) {
						this.applyFriction(false);
					} else {
						this.velY += dy;
					}
					this.holdingY = true;
					break;
				}
				this.holdingY = false;
				break;
			}
		}
	}

	/**
	 * Fires the active weapon for action 0, 48 or 38 (38 fires backwards past the held sprite) or
	 * for an aiming animation id. It traces from the attack box centre along angle and spends one
	 * count, except in slots 2 and 6, which also apply their hit at once. Other slots store the
	 * hit for onStateEntered. The hero is left in a follow-up animation, with nextAnim queued and
	 * the slot 4 reload queued once the count reaches 0.
	 */
	private void doAttack(int action) {
		// Slot 6 ignores cooldown. Every slot needs a count above 0, so an absent slot (-1) or an
		// empty one does nothing.
		if ((Hero.activeSlot == 6 || this.cooldown <= 0) && Hero.weaponSlots[Hero.activeSlot][0] > 0) {
			if (Hero.activeSlot == 2 || Hero.activeSlot == 6) {
				MainCanvas.playSound(8);
			} else if (Hero.activeSlot == 4) {
				MainCanvas.playSound(11);
			} else {
				MainCanvas.playSound(3);
			}
			this.cooldown = 10;
			if (Hero.activeSlot == 4 || Hero.activeSlot == 6) {
				this.cooldown = 0;
			}
			boolean chargeShot = false;
			// chargeShot is set when the previous animation was 1, 54 or 130 (for action 0 or 38)
			// or 42, 55 or 134 (for action 48). It selects frame 1 of the follow-up animation and
			// passes 0 instead of -1 to the draw commands.
			if (action == 0 || action == 38) {
				if (this.lastAnim == 1 || this.lastAnim == 54 || this.lastAnim == 130) {
					chargeShot = true;
				}
				this.playAnim(2);
			} else if (action == 48) {
				if (this.lastAnim == 42 || this.lastAnim == 55 || this.lastAnim == 134) {
					chargeShot = true;
				}
				if (Hero.activeSlot == 4) {
					this.playAnim(136);
				} else {
					this.playAnim(43);
				}
			}
			// For action 38, facing is flipped only while the attack box and the reach are
			// computed, so the trace heads backwards. It is flipped back before castRay, which
			// takes plain coordinates.
			if (action == 38) {
				this.facingLeft = !this.facingLeft;
			}
			// For example, angle 90 gives (90 - 30 + 10) / 20 = 3, the frame whose attack box
			// matches that aim.
			this.frameIndex = (this.angle - 30 + 10) / 20;
			this.frame = this.animation.frameAt(this.animId, this.frameIndex);
			this.loadAttackBox();
			final int projX = this.posX + this.directed((Sprite.attackBox[0] + Sprite.attackBox[2]) / 2);
			final int projY = this.posY + (Sprite.attackBox[1] + Sprite.attackBox[3]) / 2;
			// The trace runs along the aim angle for the slot's range column. Both ends go to
			// castRay in 8.8 fixed point.
			final int fixedReachX = this.directed(MainCanvas.trig(this.angle, true)) * Hero.weaponSlots[Hero.activeSlot][1];
			final int fixedReachY = -MainCanvas.trig(this.angle, false) * Hero.weaponSlots[Hero.activeSlot][1];
			final int reachX = fixedReachX >> 8;
			final int reachY = fixedReachY >> 8;
			if (action == 38) {
				this.facingLeft = !this.facingLeft;
			}
			this.castRay(projX << 8, projY << 8, projX + reachX << 8, projY + reachY << 8);
			// Slots 2 and 6 are charged one count and refunded at once, so their count never
			// drops. Only these two add draw command 8 at the shot's origin.
			--Hero.weaponSlots[Hero.activeSlot][0];
			if (Hero.activeSlot == 2 || Hero.activeSlot == 6) {
				++Hero.weaponSlots[Hero.activeSlot][0];
				MainCanvas.addDrawCommand(1, 8, 1, chargeShot ? 0 : -1, projX, projY);
			}
			updateWeaponHud();
			// Aiming actions (2, 43, 132 and 136) stay in 3, 44, 133 or 137, whose frames are laid
			// out per aim angle: two per angle, or six for 133 and 137. Angle 90 therefore starts
			// at frame 6, or at 18. For actions 0, 48 and 38 these animations are replaced further
			// down.
			if (Hero.activeSlot == 4) {
				if (action == 132 || action == 0) {
					this.playAnim(133);
				} else if (action == 136 || action == 48) {
					this.playAnim(137);
				}
			} else if (action == 2 || action == 0) {
				this.playAnim(3);
			} else if (action == 43 || action == 48) {
				this.playAnim(44);
			}
			// The trace result is copied because Sprite.rayHitIndex, rayHitX and rayHitY are shared
			// and overwritten by the next trace, including the one in draw. For slots other than 2
			// and 6, onStateEntered applies the hit from these copies when the recovery animation
			// ends.
			this.hitIndex = Sprite.rayHitIndex;
			this.hitX = Sprite.rayHitX;
			this.hitY = Sprite.rayHitY;
			if (Hero.activeSlot == 2 || Hero.activeSlot == 6) {
				// The spark type is 1 by default, 0 when a type 33 sprite is hit and 2 for type
				// 40.
				int sparkType = 1;
				if (this.hitIndex >= 0) {
					// In this branch slot 6 hits with type 30 and slot 2 with type 28.
					int hitType = 28;
					if (Hero.activeSlot == 6) {
						hitType = 30;
					} else if (Hero.activeSlot == 4) {
						hitType = 5;
					}
					Sprite.sprites[this.hitIndex].onHit(this, hitType, 100);
					if (Sprite.sprites[this.hitIndex].type == 33) {
						sparkType = 0;
					} else if (Sprite.sprites[this.hitIndex].type == 40) {
						sparkType = 2;
					}
				}
				// The impact spark is shown only when the hit point's screenCellIndex equals the
				// hero's.
				if (MainCanvas.screenCellIndex(this.hitX >> 8, this.hitY >> 8) == MainCanvas.screenCellIndex(this.posX, this.posY)) {
					MainCanvas.addDrawCommand(1, 9, sparkType, chargeShot ? 0 : -1, this.hitX >> 8, this.hitY >> 8);
				}
				// broadcastEvent(1) follows every shot of slots 2 and 6, whether it hit or not.
				this.broadcastEvent(1);
			}
			this.frameIndex = (this.angle - 30 + 10) / 20 * 2;
			if (this.animId == 133 || this.animId == 137) {
				this.frameIndex = (this.angle - 30 + 10) / 20 * 6;
			}
			this.frame = this.animation.frameAt(this.animId, this.frameIndex);
			// For actions 0 and 48 the hero is put into 130 or 134 (slot 4), or into 1 or 42
			// (other slots), at frame 1 after a charge and frame 0 otherwise. action becomes -5 or
			// -3, the pose the hero returns to.
			if (Hero.activeSlot == 4) {
				if (action == 0) {
					this.playAnim(130);
					this.frameIndex = chargeShot ? 1 : 0;
					this.frame = this.animation.frameAt(this.animId, this.frameIndex);
					action = -5;
				} else if (action == 48) {
					this.playAnim(134);
					this.frameIndex = chargeShot ? 1 : 0;
					this.frame = this.animation.frameAt(this.animId, this.frameIndex);
					action = -3;
				} else if (action == 38) {
					this.playAnim(140);
				}
			} else if (action == 0) {
				this.playAnim(1);
				this.frameIndex = chargeShot ? 1 : 0;
				this.frame = this.animation.frameAt(this.animId, this.frameIndex);
				action = -5;
			} else if (action == 48) {
				this.playAnim(42);
				this.frameIndex = chargeShot ? 1 : 0;
				this.frame = this.animation.frameAt(this.animId, this.frameIndex);
				action = -3;
			} else if (action == 38) {
				if (Hero.activeSlot == 6) {
					this.playAnim(143);
				} else {
					this.playAnim(124);
				}
			}
			// If the count is now 0, slot 4 queues 131 or 135, and onStateEntered refills it to 9
			// when that animation ends; a backwards slot 4 shot refills at once. Other slots fall
			// back to 0 or 48. If count remains, nextAnim is the updated action, or -33 after a
			// backwards shot.
			if (Hero.weaponSlots[Hero.activeSlot][0] == 0) {
				if (Hero.activeSlot == 4) {
					if (action == 132 || action == 0 || action == -5) {
						this.nextAnim = 131;
					} else if (action == 136 || action == 48 || action == -3) {
						this.nextAnim = 135;
					} else if (action == 38) {
						Hero.weaponSlots[Hero.activeSlot][0] = 9;
						updateWeaponHud();
						this.nextAnim = action;
					}
				} else if (action == 2 || action == 0 || action == -5) {
					this.nextAnim = 0;
				} else if (action == 43 || action == 48 || action == -3) {
					this.nextAnim = 48;
				} else if (action == 38) {
					this.nextAnim = action;
				}
			} else {
				this.nextAnim = action;
				if (action == 38) {
					this.nextAnim = -33;
				}
			}
		}
	}

	/**
	 * Draws the gauges for activeSlot. Slots 2 and 6 show a bar out of 10 from cooldown, as 10 -
	 * cooldown for slot 2 and cooldown for slot 6. Other slots show their count out of 10, with
	 * icon 23 for slot 4 and icon 5 otherwise. An empty or absent slot sets the gauges to zero.
	 * The * 10 / 10 leaves each value unchanged.
	 */
	private static void updateWeaponHud() {
		if (Hero.weaponSlots[Hero.activeSlot][0] > 0) {
			if (Hero.activeSlot == 2 || Hero.activeSlot == 6) {
				MainCanvas.drawHudAnim(22, 0, 0);
				if (Hero.activeSlot == 2) {
					MainCanvas.drawHudAnim(11, (10 - Sprite.player.cooldown) * 10 / 10, 10);
				} else {
					MainCanvas.drawHudAnim(11, Sprite.player.cooldown * 10 / 10, 10);
				}
			} else {
				if (Hero.activeSlot == 4) {
					MainCanvas.drawHudAnim(23, 0, 0);
				} else {
					MainCanvas.drawHudAnim(5, 0, 0);
				}
				MainCanvas.drawHudAnim(4, Hero.weaponSlots[Hero.activeSlot][0], 10);
			}
		} else {
			MainCanvas.drawHudAnim(18, 0, 0);
			MainCanvas.drawHudAnim(4, 0, 10);
			MainCanvas.drawHudAnim(3, 0, 4);
			MainCanvas.drawHudAnim(11, 0, 10);
		}
	}

	/**
	 * Hits are ignored in 27 or 28 outside the menu, once health is zero, while bit 0x2 of
	 * MainCanvas.cheatFlags is set, and during scenes. The scene test matches the frozen branch at
	 * the top of update.
	 */
	public final void onHit(final Sprite attacker, final int hitType, final int damage) {
		if (!MainCanvas.specialLevel && (this.animId == 27 || this.animId == 28) || this.health <= 0) {
			return;
		}
		if ((MainCanvas.cheatFlags & 0x2) != 0x0) {
			return;
		}
		if (this.scriptIndex >= 0 && MainCanvas.activeScene >= 0) {
			return;
		}
		// For example, health 140 and damage 35 leaves 105; damage larger than health stops at 0.
		this.health -= damage;
		this.health = Math.max(0, this.health);
		MainCanvas.drawHudAnim(2, this.health, this.maxHealth);
		// This is the same head-in-tile-6 or below-risingWater test that drains breath in update;
		// the splash effect is shown only outside it.
		this.inWater = (this.tileAt(0, this.hitBox[1]) == 6 || (Sprite.risingWater != null && this.posY + this.hitBox[1] + 6 > Sprite.risingWater.posY));
		if (!this.inWater) {
			MainCanvas.addDrawCommand(1, 9, 0, 0, this.posX + (this.hitBox[0] + this.hitBox[2]) / 2, this.posY + (this.hitBox[1] + this.hitBox[3]) / 3);
		}
		// Type 22 knocks the hero back through knockBack and, if the hero survives, skips the
		// reactions below.
		if (hitType == 22) {
			this.knockBack(attacker);
			if (this.health > 0) {
				return;
			}
		}
		// On death, a held type 33 sprite is let go first. It gets the attacker's hit type only
		// when that type is 29, and type 18 from the hero otherwise.
		if (this.health <= 0) {
			MainCanvas.playSound(22);
			if (this.target != null && this.target.type == 33) {
				if (hitType == 29) {
					this.target.onHit(attacker, hitType, 100);
				} else {
					this.target.onHit(this, 18, 100);
				}
				this.target = null;
			}
			// In flight mode, death plays 34 with knockback for hit type 22 and 7 otherwise.
			// updateFlightState turns both into its end animations.
			if ((this.flags & 0x20) != 0x0) {
				if (hitType == 22) {
					this.playAnim(34);
					this.knockBack(attacker);
					return;
				}
				this.playAnim(7);
				return;
			}
			// Dying during 117 lowers layer by one.
			if (this.animId == 117) {
				--this.layer;
			}
			// If the hero is not in 103 or 144 and has no blocking tile underfoot, or is riding a
			// type 7 platform, it plays 29 with velY 2048 (8 px per frame) and facingLeft set when
			// the attacker is to the right. On a type 7 platform, a type 5 hit from the side the
			// platform faces, in a ground pose, plays 28 instead. Every other case plays 28 in
			// place.
			if (this.animId != 103 && this.animId != 144 && (this.tileAt(0, 1) & 0xFFFFFF80) == 0x0 && this.animId != 103 || this.target != null && this.target.type == 7) {
				final boolean faceLeft = attacker.posX - this.posX > 0;
				if (this.target != null && this.target.type == 7 && faceLeft == this.target.facingLeft && (this.animId == 0 || this.animId == 5 || this.animId == -5 || this.animId == 4 || this.animId == -6) && hitType == 5) {
					this.playAnim(28);
					this.nextAnim = -2;
				} else {
					this.facingLeft = faceLeft;
					MainCanvas.playSound(22);
					this.playAnim(29);
					this.velY = 2048;
				}
			} else {
				MainCanvas.playSound(22);
				this.playAnim(28);
				this.nextAnim = -2;
			}
			// pathFinished is set on every death path that gets this far.
			this.pathFinished = true;
			return;
		}
		// A survivor reacts visibly only to hit type 5 in the ground poses 0, 5, -5, 4 and -6,
		// playing 27 and then 0. Any other hit interrupts attack states alone, with 60 and then
		// 48.
		if (this.animId != 0 && this.animId != 5 && this.animId != -5 && this.animId != 4 && this.animId != -6 || hitType != 5) {
			if (this.isAttackState()) {
				this.playAnim(60);
				this.nextAnim = 48;
			}
			return;
		}
		this.playAnim(27);
		this.nextAnim = 0;
	}

	/**
	 * Free-movement physics used only in animation 93, after applyPhysics. Accelerations are in
	 * 1/256 px per frame per frame. For example, key 4104 gives accelX -128, and with no key and
	 * velX 1024 the drag is -1024 >> 3 = -128. With no key and |velX| at 256 or less, accelX keeps
	 * its previous value.
	 */
	private void updatePhysics() {
		if (MainCanvas.isKeyDown(4104)) {
			this.accelX = -128;
		} else if (MainCanvas.isKeyDown(8224)) {
			this.accelX = 128;
		} else if (this.velX < -256 || this.velX > 256) {
			this.accelX = -this.velX >> 3;
		}
		if (this.velX > 2048) {
			this.velX = 2048;
		}
		if (this.velX < -2048) {
			this.velX = -2048;
		}
		// Keys 65552 or 16386 push upward at 128. Without them, key 32896 or a vertical speed
		// within ±512 gives 128 downward, and a faster speed is damped by an eighth of itself.
		if (!MainCanvas.isKeyDown(65552) && !MainCanvas.isKeyDown(16386)) {
			if (MainCanvas.isKeyDown(32896)) {
				this.accelY = 128;
			} else if (this.velY >= -512 && this.velY <= 512) {
				this.accelY = 128;
			} else {
				this.accelY = -this.velY >> 3;
			}
		} else {
			this.accelY = -128;
		}
		if (this.velY > 2048) {
			this.velY = 2048;
		}
		if (this.velY < -2048) {
			this.velY = -2048;
		}
		boolean crashed = false;
		// Hitting a wall faster than 1024 (4 px per frame) sets crashed, which sends type 25 with
		// damage 10 to target. Slower contacts only push the hero back 4 pixels.
		if (this.velX < -256 && (MainCanvas.tileValueAt(this.posX + this.hitBox[0] - 1, this.posY + this.hitBox[1] + this.hitBox[3] / 2) & 0xFFFFFF80) != 0x0) {
			crashed = (this.velX < -1024);
			this.velX = 0;
			if (!crashed) {
				this.fixedX += 1024;
				this.posX = this.fixedX >> 8;
			}
		}
		if (this.velX > 256 && (MainCanvas.tileValueAt(this.posX + this.hitBox[2] + 1, this.posY + this.hitBox[1] + this.hitBox[3] / 2) & 0xFFFFFF80) != 0x0) {
			crashed = (this.velX > 1024);
			this.velX = 0;
			if (!crashed) {
				this.fixedX -= 1024;
				this.posX = this.fixedX >> 8;
			}
		}
		if (this.velY < 0 && (MainCanvas.tileValueAt(this.posX, this.posY + this.hitBox[1] - 1) & 0xFFFFFF80) != 0x0) {
			crashed = (-this.velY > 1024);
			this.velY = 0;
			if (!crashed) {
				this.fixedY += 1024;
				this.posY = this.fixedY >> 8;
			}
		}
		// Floor contact stops all velocity and acceleration but does not push the hero back.
		if (this.velY > 0 && (MainCanvas.tileValueAt(this.posX, this.posY + this.hitBox[3] + 1) & 0xFFFFFF80) != 0x0) {
			crashed = (this.velY > 1024);
			this.velY = 0;
			this.velX = 0;
			this.accelX = 0;
			this.accelY = 0;
		}
		// In 93, target is the sprite moved with the hero and must be set; it receives hit type 25
		// from itself.
		if (crashed) {
			this.target.onHit(this.target, 25, 10);
		}
	}

	/**
	 * Per-frame entry point, and its order matters. applyPhysics moves the hero before platform
	 * finding and animation stepping, and transitions run before onStateUpdate, which may end the
	 * frame. Key handling, a second wall check, counters, cooldown and breath come last, so they
	 * see the new state.
	 */
	public final void update() {
		// prevLayer lets the end of update mark the camera dirty when any step changed layer.
		final int prevLayer = this.layer;
		// While a scene is active the script drives the hero. Only phase is kept current here, and
		// it is forced to 2 during 104 to 106 outside flight.
		if (this.scriptIndex >= 0 && MainCanvas.activeScene >= 0) {
			this.updateScript();
			if (!MainCanvas.specialLevel) {
				this.phase = this.restState + (!this.centerTileEmpty() && this.getTerrainCode() != 1 ? 0 : 1);
				if (this.type == 1) {
					MainCanvas.drawHudAnim(1, this.phase, 0);
				}
			}
			if ((this.flags & 0x20) == 0x0 && this.type == 1 && (this.animId == 104 || this.animId == 105 || this.animId == 106)) {
				this.phase = 2;
			}
			return;
		}
		if ((this.flags & 0x20) != 0x0) {
			if (this.suspended) {
				return;
			}
			this.updateFlight();
			this.updateFlightState();
			return;
		}
		// inWater is tested at the hero's origin here, while breath and onHit test the head row.
		this.inWater = (this.tileAt(0, 0) == 6 || (Sprite.risingWater != null && this.posY > Sprite.risingWater.posY));
		// In 93, updatePhysics moves the hero and target is carried to its position; everything
		// else is skipped.
		if (this.animId == 93) {
			if (this.type == 1) {
				this.applyPhysics();
				this.updatePhysics();
				this.target.setPosition(this.posX, this.posY);
			}
			return;
		}
		// applyPhysics can set health to 0 through its tile 1 trace before the rest of the frame
		// runs.
		this.applyPhysics();
		// A type 56 platform is released every frame and kept only if findTarget finds it
		// overlapping again.
		if (this.target != null && this.target.type == 56) {
			this.target = null;
		}
		if (this.findTarget()) {
			this.followPlatform();
		}
		// A dead hero in -2 returns before stepAnimFrame, so its animation no longer advances.
		if (!this.isAlive() && this.animId == -2) {
			return;
		}
		this.stepAnimFrame();
		// Most animations change state on animFinished. These switch early at the listed frames (e.g.
		// 5 at frame 3) or at once (2, 43, 132, 136, 10). 3 and 44 switch on even frames and 133
		// and 137 every 6th frame, matching the per-angle frame layout set in doAttack. nextAnim
		// -1 means nothing is queued.
		if ((this.animFinished || (this.animId == 5 && this.frameIndex == 3) || (this.animId == 74 && this.frameIndex == 3) || (this.animId == 51 && this.frameIndex == 5) || (this.animId == 45 && this.frameIndex == 2) || (this.animId == 19 && this.frameIndex == 3) || this.animId == 2 || this.animId == 43 || (this.animId == 3 && this.frameIndex % 2 == 0) || (this.animId == 44 && this.frameIndex % 2 == 0) || this.animId == 132 || this.animId == 136 || (this.animId == 133 && this.frameIndex % 6 == 0) || (this.animId == 137 && this.frameIndex % 6 == 0) || this.animId == 10) && this.nextAnim != -1) {
			// The turn animations 8, 46 and 37 flip facing when they end. 8 falls back to 0 and 46
			// to 48 when the queued value is negative, and 37 turns target to match.
			if (this.animId == 8) {
				this.turnAround();
				if (this.nextAnim < 0) {
					this.nextAnim = 0;
				}
			} else if (this.animId == 46) {
				this.turnAround();
				if (this.nextAnim < 0) {
					this.nextAnim = 48;
				}
			} else if (this.animId == 37) {
				this.turnAround();
				this.target.facingLeft = this.facingLeft;
			}
			// onStateEntered may move posX and posY, so fixedX and fixedY are rebuilt from them
			// either way, which drops any sub-pixel fraction. A true result ends the frame before
			// nextAnim is played.
			if (this.onStateEntered()) {
				this.fixedX = this.posX << 8;
				this.fixedY = this.posY << 8;
				return;
			}
			this.fixedX = this.posX << 8;
			this.fixedY = this.posY << 8;
			// Playing the queued animation sets some follow-ups: 12 then 13, 15 then -29, 128 then
			// 64, 131 and 70 then 0, and 135 then 48. 96 and 25 change layer. 40 sets a velocity
			// that crosses target's hit box in 32 frames; for example, a box 64 px tall gives velY
			// 512, or 2 px per frame.
			if (this.nextAnim != -1) {
				this.playAnim(this.nextAnim);
				if (this.animId == 12) {
					this.nextAnim = 13;
				} else if (this.animId == 15) {
					this.nextAnim = -29;
				} else if (this.animId == 96) {
					this.layer = 4;
				} else if (this.animId == 40) {
					this.velY = (-(this.target.hitBox[1] - this.target.hitBox[3]) << 8) / 32;
					this.velX = (-this.directed(this.target.hitBox[0] - this.target.hitBox[2]) << 8) / 32;
				} else if (this.animId == 128) {
					this.nextAnim = 64;
				} else if (this.animId == 131) {
					this.nextAnim = 0;
				} else if (this.animId == 135) {
					this.nextAnim = 48;
				} else if (this.animId == 70) {
					this.nextAnim = 0;
				} else if (this.animId == 25) {
					this.nextAnim = -16;
					this.layer = 1;
				}
			}
		}
		// A true result from onStateUpdate skips key handling and every counter below for this
		// frame.
		if (this.onStateUpdate()) {
			return;
		}
		// Falling and dropping states look for a landing, unless the hero is riding a type 7
		// platform.
		if ((this.animId == 53 || this.animId == 72 || this.animId == 13 || this.animId == 63) && (this.target == null || this.target.type != 7)) {
			this.checkLanding();
		}
		// handleStep runs before and after handleActions, so a pose that key handling just chose
		// is checked against a wall ahead in the same frame.
		this.handleStep();
		if (this.type == 1) {
			this.handleActions();
		}
		int autoGrab;
		// The ground poses 5, 4, 9, 45 and 49 step off edges automatically through tryGrab(true).
		if (this.animId == 5 || this.animId == 4 || this.animId == 9 || this.animId == 45 || this.animId == 49) {
			autoGrab = 1;
		} else {
			autoGrab = 0;
		}
		if (autoGrab != 0) {
			this.tryGrab(true);
		}
		// In 22 the held target is sent event 31 and moved to the hero every frame.
		if (this.animId == 22 && this.target != null) {
			this.target.onEvent(31, this.posX, this.posY, 0);
			this.target.setPosition(this.posX, this.posY);
		}
		// In 87 the hero rides on top of target until it starts rising or key 32896 is tapped,
		// then drops into 72 with groundY reset.
		if (this.animId == 87 && this.target != null) {
			if (this.target.velY >= 0 && !MainCanvas.isKeyTapped(32896)) {
				this.setPosition(this.target.posX, this.target.posY - this.hitBox[1]);
			} else {
				this.playAnim(72);
				this.groundY = this.posY;
				this.target = null;
			}
		}
		if (this.target == null || this.target.type != 7) {
			this.handleStep();
		}
		if (this.animId == 5 || (this.animId == 17 && this.velY > 0)) {
			++this.climbTicks;
		} else {
			this.climbTicks = 0;
		}
		if (this.animId == 0 || (this.animId == -5 && this.frameIndex != 3)) {
			++this.idleTicks;
		} else {
			this.idleTicks = 0;
		}
		// Cooldown is handled only while it is 0 or more, so a counted-down cooldown stops at -1.
		if (this.cooldown >= 0) {
			if (Hero.activeSlot == 2) {
				MainCanvas.drawHudAnim(11, (10 - this.cooldown) * 10 / 10, 10);
				--this.cooldown;
			} else if (Hero.activeSlot == 6) {
				// Above 10, slot 6 shows icon 28 alternating between two frames by tick. The cap
				// of 13 keeps a held charge from growing further.
				if (this.cooldown > 10) {
					MainCanvas.drawHudAnim(28, this.tick++ % 2, 2);
				} else {
					MainCanvas.drawHudAnim(11, this.cooldown * 10 / 10, 10);
				}
				this.cooldown = Math.min(this.cooldown, 13);
			} else {
				--this.cooldown;
			}
		}
		// Breath refills by 20 per frame, so it goes from empty to full in 5 frames. The gauge is
		// hidden only on the frame breath reaches 100.
		if (this.tileAt(0, this.hitBox[1]) != 6 && (Sprite.risingWater == null || this.posY + this.hitBox[1] + 6 <= Sprite.risingWater.posY)) {
			if (this.breath < 100) {
				this.breath += 20;
				if (this.breath >= 100) {
					this.breath = 100;
					MainCanvas.showBreathGauge(this.breath, false);
				}
			}
		} else {
			this.breath -= 2;
			if (this.breath <= 0) {
				this.breath = 0;
				// At zero breath a 35-damage hit of type 26 lands whenever tick is a multiple of
				// 10. tick also advances on every such frame.
				if (this.tick % 10 == 0) {
					this.onHit(this, 26, 35);
				}
				++this.tick;
			}
		}
		if (this.breath < 100) {
			MainCanvas.showBreathGauge(this.breath, true);
		}
		// Slot 3's count is copied into counter 22 while it is above 0.
		if (Hero.weaponSlots[3][0] > 0) {
			MainCanvas.setCounter(22, Hero.weaponSlots[3][0]);
		}
		if (prevLayer != this.layer) {
			MainCanvas.cameraDirty = true;
		}
		if (MainCanvas.isKeyTapped(1024)) {
			Hero.showOverlay = !Hero.showOverlay;
		}
	}

	/**
	 * Keeps the hero on the platform that findTarget matched this frame. A type 7 target is a
	 * slope, whose surface height follows the hero's horizontal offset from it, clamped to the
	 * tile rows it spans. A type 56 target is a block whose top the hero stands on and whose edges
	 * it can hang from.
	 */
	private void followPlatform() {
		if (this.target.type == 7) {
			final int slopeH = this.target.hitBox[3] - this.target.hitBox[1] << 8;
			final int slopeW = this.target.hitBox[2] - this.target.hitBox[0] << 8;
			// For example, target posY 100 with hitBox[1] -40 and hitBox[3] 0 gives minY 79 and
			// maxY 99, the last pixel rows of the tiles it covers.
			final int minY = (this.target.posY + this.target.hitBox[1]) / 20 * 20 + 20 - 1;
			final int maxY = (this.target.posY + this.target.hitBox[3]) / 20 * 20 - 1;
			// The hero's horizontal offset from the target, in 1/256 px, is multiplied by the box
			// width and divided by its height, then added to target.fixedY.
			int platY = this.target.directed(this.target.fixedX - this.fixedX) * slopeW / slopeH + this.target.fixedY;
			if (platY >> 8 > maxY) {
				platY = maxY << 8;
			} else if (platY >> 8 < minY) {
				platY = minY << 8;
			}
			// Nothing changes unless the hero's feet are at most 40 px above the surface, or below
			// it.
			if (this.posY + this.hitBox[3] >= (platY >> 8) - 40) {
				// Falling and jumping poses land only when they are less than 48 px below the
				// surface, playing 34 and then 0 (29 keeps playing). If they are deeper, the
				// platform is released. Standing poses snap to the surface only while velY is 0.
				if (this.animId == 72 || this.animId == 11 || this.animId == 12 || this.animId == 13 || this.animId == 29) {
					if (this.fixedY > platY) {
						if (this.fixedY >> 8 < (platY >> 8) + 48) {
							this.fixedY = platY;
							this.posY = this.fixedY >> 8;
							if (this.animId != 29) {
								this.playAnim(34);
								this.nextAnim = 0;
							}
						} else {
							this.target = null;
						}
					}
				} else if (this.velY == 0) {
					if (this.fixedY >> 8 < (platY >> 8) + 48) {
						this.fixedY = platY;
						this.posY = this.fixedY >> 8;
					} else {
						this.target = null;
					}
				}
			}
		} else if (this.target.type == 56) {
			// ceilY is 20 px below the block's top. grabX is its left edge, or its right edge when
			// facing left.
			final int ceilY = this.target.posY + this.target.hitBox[1] + 20;
			int grabX = this.target.posX + this.target.hitBox[0];
			if (this.facingLeft) {
				grabX = this.target.posX + this.target.hitBox[2];
			}
			if (this.animId == 72 || this.animId == 11 || this.animId == 12 || this.animId == 13) {
				// A falling hero whose head is more than 20 px below ceilY is held against the
				// edge. One below ceilY but higher than that either hangs (16, 56 px below ceilY)
				// once its back edge has passed grabX, or is set on top with 34.
				if (this.posY + this.hitBox[1] > ceilY + 20) {
					this.posX = grabX - this.directed(this.hitBox[2]);
					this.fixedX = this.posX << 8;
				} else if (this.posY > ceilY) {
					if ((!this.facingLeft && this.posX + this.directed(this.hitBox[0]) < grabX) || (this.facingLeft && this.posX + this.directed(this.hitBox[0]) > grabX)) {
						this.playAnim(16);
						this.nextAnim = 0;
						this.posY = ceilY + 56;
						this.fixedY = this.posY << 8;
						this.posX = grabX - this.directed(this.hitBox[2]);
						this.fixedX = this.posX << 8;
					} else {
						this.posY = ceilY;
						this.fixedY = this.posY << 8;
						this.playAnim(34);
						this.nextAnim = 0;
					}
				}
			} else if (this.animId == 15 || this.animId == -29) {
				this.posX = grabX - this.directed(this.hitBox[2]);
				this.fixedX = this.posX << 8;
			} else if (this.animId == 16) {
				this.posY = ceilY + 56;
				this.fixedY = this.posY << 8;
			} else if (this.velY == 0) {
				this.posY = ceilY;
				this.fixedY = this.posY << 8;
			}
			// A blocking tile at head height plays 28 with -2 queued.
			if ((this.tileAt(0, this.hitBox[1]) & 0xFFFFFF80) != 0x0) {
				this.playAnim(28);
				this.nextAnim = -2;
			}
		}
	}

	/**
	 * Key handling for animations -3, 45 and 48. Turning uses 46, and attacks use action 48.
	 */
	private void handleInput() {
		// A short tap of 4104 or 8224 outside tile 6 plays 49 and returns to 48. A longer press
		// plays 45 and returns to -3, unless stopAtEdge halts the hero at a drop first. When
		// facing the other way, 46 plays in either case.
		if (!MainCanvas.isKeyShortTap(4104) && !MainCanvas.isKeyShortTap(8224) || this.inWater) {
			if (!this.stopAtEdge(48)) {
				this.tryTurnOrAct(46, 45, -3);
			}
		} else {
			this.tryTurnOrAct(46, 49, 48);
		}
		// Keys 1 and 4 face left or right and try to stand. If a ledge is in reach the hero plays
		// 10 and then 15; otherwise it plays 0, with 11 queued outside tile 6.
		if (MainCanvas.isKeyTapped(1)) {
			final boolean prevFacing = this.facingLeft;
			this.facingLeft = true;
			// tryStandUp itself plays 0 or 48 depending on headroom, so the branches below start from
			// that animation.
			if (this.tryStandUp()) {
				if (this.findLedge()) {
					this.playAnim(10);
					this.nextAnim = 15;
					return;
				}
				if (prevFacing && this.animId == 48 && this.tileAt(0, 0) != 5) {
					this.playAnim(7);
					return;
				}
				this.playAnim(0);
				if (!this.inWater) {
					this.nextAnim = 11;
				}
			}
		} else if (MainCanvas.isKeyTapped(4)) {
			final boolean prevFacing = this.facingLeft;
			this.facingLeft = false;
			if (this.tryStandUp()) {
				if (this.findLedge()) {
					this.playAnim(10);
					this.nextAnim = 15;
					return;
				}
				if (!prevFacing && this.animId == 48 && this.tileAt(0, 0) != 5) {
					this.playAnim(7);
					return;
				}
				this.playAnim(0);
				if (!this.inWater) {
					this.nextAnim = 11;
				}
			}
		} else if (MainCanvas.isKeyTapped(64) && !this.inWater) {
			// Keys 64 and 256 outside tile 6 face left or right and play 49 toward -3. When the
			// hero already faces that way in 48 away from tile 5, only facing is set.
			boolean canTurn = true;
			if (this.facingLeft && this.animId == 48 && this.tileAt(0, 0) != 5) {
				canTurn = false;
			}
			this.facingLeft = true;
			if (canTurn) {
				this.playAnim(49);
				this.nextAnim = -3;
			}
		} else if (MainCanvas.isKeyTapped(256) && !this.inWater) {
			boolean canTurn = true;
			if (!this.facingLeft && this.animId == 48 && this.tileAt(0, 0) != 5) {
				canTurn = false;
			}
			this.facingLeft = false;
			if (canTurn) {
				this.playAnim(49);
				this.nextAnim = -3;
			}
		} else {
			// Key 16386 checks in order. Tile 3 at the hero aligns x to the tile column and queues
			// 25; for example, posX 47 with tile 3 at x 67 becomes 60. Next, a step ahead (open at
			// -40, blocking at -20 and 0, open behind, and neither blocking nor 4 at -60) is
			// climbed with 32. Otherwise the hero checks interactables and tries to stand.
			if (MainCanvas.isKeyTapped(16386)) {
				if (this.tileAt(0, 0) == 3) {
					if (MainCanvas.tileValueAt(this.posX + 20, this.posY) == 3) {
						this.posX = (this.posX / 20 + 1) * 20;
					} else if (MainCanvas.tileValueAt(this.posX - 20, this.posY) == 3) {
						this.posX = this.posX / 20 * 20;
					}
					this.fixedX = this.posX << 8;
					this.playAnim(0);
					this.nextAnim = 25;
					return;
				}
				if ((this.tileAt(this.hitBox[2] + 14, -40) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2] + 14, -20) & 0xFFFFFF80) != 0x0 && (this.tileAt(this.hitBox[2] + 14, 0) & 0xFFFFFF80) != 0x0 && (this.tileAt(this.hitBox[2] + 14 - 20, 0) & 0xFFFFFF80) == 0x0 && this.tileAt(this.hitBox[2] + 14, -60) != 4 && (this.tileAt(this.hitBox[2] + 14, -60) & 0xFFFFFF80) == 0x0) {
					this.setPosition(this.posX - this.directed(1), this.posY);
					this.alignToTile();
					this.playAnim(32);
					this.nextAnim = 0;
					return;
				}
				this.scanForInteractables();
				this.tryStandUp();
				return;
			}
			// Key 32896 first looks for tile 2 under the hero out to hitBox[2]. If found, the hero
			// plays 17 then -8, centred on that tile's column, so x 63 becomes 70. Next, -124
			// under both edges plays 113 and then 96. Otherwise tryGrab runs.
			if (MainCanvas.isKeyTapped(32896)) {
				final int tileX;
				if ((tileX = this.scanForTile(0, this.hitBox[2], 1, 2)) != -1) {
					this.playAnimDirection(17, true, true);
					this.nextAnim = -8;
					this.posX = tileX / 20 * 20 + 10;
					this.fixedX = this.posX << 8;
					return;
				}
				if (this.tileAt(this.hitBox[2], 1) == -124 && this.tileAt(this.hitBox[0], 1) == -124) {
					this.playAnim(113);
					this.nextAnim = 96;
					return;
				}
				this.tryGrab(false);
				return;
			}
			// Key 2048 spends one of slot 3's count only when heldItems[0] is set.
			if (MainCanvas.isKeyTapped(2048) && Hero.weaponSlots[3][0] > 0) {
				if (MainCanvas.heldItems[0] != null) {
					--Hero.weaponSlots[3][0];
					this.playAnim(47);
					this.nextAnim = 48;
				}
			} else if (MainCanvas.isKeyTapped(65552)) {
				// Nearby objects come first. Slot 6 starts a charge with pendingAction 48, through
				// 55 unless the previous animation was 42 or 55. Other slots fire action 48 at
				// angle 90.
				if (this.tryUseItem() || Sprite.hintActive) {
					return;
				}
				this.angle = 90;
				if (Hero.activeSlot == 6) {
					Hero.pendingAction = 48;
					if (this.lastAnim != 42 && this.lastAnim != 55) {
						this.playAnim(55);
						this.nextAnim = -32;
						return;
					}
					this.playAnim(-32);
					return;
				}
				this.doAttack(48);
			} else if (MainCanvas.isKeyTapped(512) && Hero.weaponSlots[Hero.activeSlot][0] > 0) {
				// With a count above 0, key 512 starts aiming: 139 then 136 for slot 4, and 55
				// then 43 otherwise.
				this.angle = 90;
				if (Hero.activeSlot == 4) {
					this.playAnim(139);
					this.nextAnim = 136;
					return;
				}
				this.playAnim(55);
				this.nextAnim = 43;
			}
		}
	}

	/**
	 * Runs when an animation ends, or reaches its early switch frame, while something is queued,
	 * before nextAnim is played. Most cases move the hero to where the finished animation left its
	 * body, or chain a follow-up. Returning true (16, 32, 34, 49 and 70) makes update skip playing
	 * nextAnim and end the frame.
	 */
	private boolean onStateEntered() {
		switch (this.animId) {
			case 1:
			case 3:
			case 42:
			case 44:
			case 124: {
				// Slots other than 2 and 6 apply the hit that doAttack stored, here and always as
				// type 5.
				if (Hero.activeSlot != 2 && Hero.activeSlot != 6) {
					int sparkType = 1;
					if (this.hitIndex >= 0) {
						Sprite.sprites[this.hitIndex].onHit(this, 5, 100);
						if (Sprite.sprites[this.hitIndex].type == 33) {
							sparkType = 0;
						} else if (Sprite.sprites[this.hitIndex].type == 40) {
							sparkType = 2;
						}
					}
					if (MainCanvas.screenCellIndex(this.hitX >> 8, this.hitY >> 8) == MainCanvas.screenCellIndex(this.posX, this.posY)) {
						MainCanvas.addDrawCommand(1, 9, sparkType, 0, this.hitX >> 8, this.hitY >> 8);
					}
					this.broadcastEvent(1);
				}
				break;
			}
			case 10: {
				this.setPosition(Hero.hangSpotX, Hero.hangSpotY);
				break;
			}
			case 14: {
				// 14 queued toward 0 steps 20 px forward onto the floor. Queued toward 15, it goes
				// straight into 15 and then -29.
				if (this.nextAnim == 0) {
					this.posX += this.directed(20);
					this.snapToGround();
					break;
				}
				if (this.nextAnim == 15) {
					this.playAnim(15);
					this.nextAnim = -29;
				}
				break;
			}
			case 16: {
				// 16 ending without -29 queued climbs up: 20 px forward and 56 px up, 1 px further
				// if the front is open. The hero then stands and snaps down when floor lies within
				// 20 px.
				if (this.nextAnim != -29) {
					this.posX += this.directed(20);
					this.posY -= 56;
					if ((this.tileAt(this.hitBox[2], 0) & 0xFFFFFF80) == 0x0) {
						this.posX += this.directed(1);
					}
					this.tryStandUp();
					if ((this.tileAt(0, 20) & 0xFFFFFF80) != 0x0) {
						this.snapToGround();
					}
				} else {
					this.playAnim(15);
					this.nextAnim = -29;
				}
				return true;
			}
			case 17: {
				// 17 continues into 19 (for -8) or 18 (for 96), shifting posY by -hitBox[1].
				// Anything else stands the hero up.
				if (this.nextAnim == -8) {
					this.playAnim(19);
					this.nextAnim = -8;
					this.posY -= this.hitBox[1];
					break;
				}
				if (this.nextAnim == 96) {
					this.playAnim(18);
					this.nextAnim = 96;
					this.posY -= this.hitBox[1];
					break;
				}
				this.tryStandUp();
				break;
			}
			case 20: {
				if (this.nextAnim == -8) {
					this.playAnim(84);
					this.nextAnim = -8;
					break;
				}
				this.playAnim(18);
				this.nextAnim = 96;
				break;
			}
			case 21: {
				this.playAnim(15);
				this.nextAnim = -29;
				break;
			}
			case 28:
			// 28 and 29 end in 95 with -2 queued, a 16 px shift back and screen 6.
			case 29: {
				this.playAnim(95);
				this.posX -= this.directed(16);
				this.nextAnim = -2;
				MainCanvas.setScreen(6);
				break;
			}
			case 30: {
				// 30 ends 23 px forward and 40 px down with groundY reset. Tile 1 there sets
				// health to 0 and plays 93.
				this.posX += this.directed(23);
				this.posY += 40;
				this.groundY = this.posY;
				if (this.tileAt(0, 0) == 1) {
					this.health = 0;
					this.playAnim(93);
					this.nextAnim = -2;
					MainCanvas.setScreen(6);
					break;
				}
				if ((this.tileAt(0, 1) & 0xFFFFFF80) != 0x0) {
					this.nextAnim = 0;
				}
				break;
			}
			case 32: {
				// 32 finishes a step up by moving 21 px forward and 40 px up, then stands and
				// snaps to the floor.
				this.posX += this.directed(21);
				this.posY -= 40;
				this.tryStandUp();
				this.snapToGround();
				return true;
			}
			case 34: {
				// 34 only hands over to the queued animation and ends the frame.
				this.playAnim(this.nextAnim);
				return true;
			}
			case 35: {
				if (this.nextAnim == -8) {
					this.playAnim(19);
					this.nextAnim = -8;
				}
				break;
			}
			case 39: {
				MainCanvas.addCameraBump(-5);
				this.broadcastEvent(50);
				break;
			}
			case 49: {
				// 49 settles into 48 unless stopAtEdge stopped the hero, and can then step off an
				// edge through tryGrab.
				if (!this.stopAtEdge(48)) {
					this.playAnim(48);
					this.nextAnim = -3;
				}
				this.tryGrab(true);
				return true;
			}
			case 50: {
				if (this.nextAnim == 58) {
					this.posX += this.directed(8);
					this.posY -= 60;
					break;
				}
				if (this.nextAnim == 72) {
					this.posY += 12;
					this.groundY = this.posY;
				}
				break;
			}
			case 57: {
				this.posX += this.directed(70);
				this.posY += 100;
				break;
			}
			case 61:
			case 145: {
				this.posX -= this.directed(30);
				this.turnAround();
				this.snapToGround();
				break;
			}
			case 62: {
				this.posY -= 75;
				break;
			}
			case 63: {
				this.playAnim(0);
				this.snapToGround();
				break;
			}
			case 65: {
				// For example, posX 55 with directed(40) giving 40 becomes (95 / 20) * 20 + 10 =
				// 90, the centre of that column.
				this.posX = (this.posX + this.directed(40)) / 20 * 20 + 10;
				this.posY += 46;
				this.playAnim(66);
				this.nextAnim = 83;
				break;
			}
			case 68: {
				this.posX += this.directed(20);
				// 68 moves 20 px forward and 103 px down, turns, and starts 69 with the rope laid
				// out by initRope.
				this.posY += 103;
				this.turnAround();
				this.playAnim(69);
				this.initRope();
				this.nextAnim = -28;
				break;
			}
			case 69: {
				// If 69 ends with a blocking tile 10 px past the front edge at mid height, the
				// hero moves 63 px down and replays 69. Otherwise it checks for sprites and queues
				// 70.
				if ((this.tileAt(this.hitBox[2] + 10, (this.hitBox[3] + this.hitBox[1]) / 2) & 0xFFFFFF80) != 0x0) {
					this.posY += 63;
					this.playAnim(68);
					this.playAnim(69);
					this.nextAnim = -28;
					break;
				}
				this.scanForInteractables();
				this.nextAnim = 70;
				break;
			}
			case 70: {
				// 70 ends 60 px forward and 20 px down, releases target and snaps to the floor.
				this.setPosition(this.posX + this.directed(60), this.posY + 20);
				this.playAnim(0);
				this.target = null;
				this.snapToGround();
				return true;
			}
			case 72: {
				this.groundY = this.posY;
				// 72 ending with -2 queued plays 93 and switches to screen 6.
				if (this.nextAnim == -2) {
					this.playAnim(93);
					this.nextAnim = -2;
					MainCanvas.setScreen(6);
				}
				break;
			}
			case 75: {
				this.posY += 30;
				this.playAnim(66);
				this.nextAnim = 83;
				break;
			}
			case 76: {
				this.posY -= 20;
				break;
			}
			case 77: {
				this.posX += this.directed(40);
				this.posY -= 43;
				this.tryStandUp();
				this.snapToGround();
				break;
			}
			case 81: {
				this.posY -= 43;
				this.playAnim(10);
				this.alignToTile();
				break;
			}
			case 111: {
				this.posY -= 35;
				break;
			}
			case 112: {
				this.turnAround();
				break;
			}
			case 113: {
				if (this.nextAnim != 0) {
					this.playAnim(18);
					this.nextAnim = 96;
					this.posY -= this.hitBox[1] - 4;
				}
				break;
			}
			case 117: {
				this.tryStandUp();
				break;
			}
			case 128: {
				this.posY += 10;
				break;
			}
			case 131:
			case 135: {
				// 131 and 135 make slot 4 active again with a count of 9.
				Hero.activeSlot = 4;
				Hero.weaponSlots[Hero.activeSlot][0] = 9;
				updateWeaponHud();
				break;
			}
			case 141: {
				this.posX += this.directed(20);
				this.posY += 20;
				break;
			}
			default:
				break;
		}
		return false;
	}

	/**
	 * Per-frame work for the current animation, run after transitions. Returning true (33 or 47
	 * throwing a type 25 target, and every frame of 59) ends update's frame before key handling.
	 */
	private boolean onStateUpdate() {
		switch (this.animId) {
			case 10: {
				if (this.nextAnim == -1) {
					// Finds which of three tile rows ahead holds a ledge: first the head row
					// (open, with blocking below), then the row above, else two rows up. hangSpotY
					// is that row's last pixel plus 56. For example, posY + hitBox[1] = 105 gives
					// 100 + 19 + 56 = 175.
					if ((this.tileAt(this.hitBox[2] + 1, this.hitBox[1]) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2] + 1, this.hitBox[1] + 20) & 0xFFFFFF80) != 0x0) {
						Hero.hangSpotY = (this.posY + this.hitBox[1]) / 20 * 20 + 20 - 1 + 56;
						Hero.hangSpotX = this.posX;
					} else if ((this.tileAt(this.hitBox[2] + 1, this.hitBox[1] - 20) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2] + 1, this.hitBox[1]) & 0xFFFFFF80) != 0x0) {
						Hero.hangSpotY = (this.posY + this.hitBox[1] - 20) / 20 * 20 + 20 - 1 + 56;
						Hero.hangSpotX = this.posX;
					} else {
						Hero.hangSpotY = (this.posY + this.hitBox[1] - 40) / 20 * 20 + 20 - 1 + 56;
						Hero.hangSpotX = this.posX;
					}
					this.setPosition(Hero.hangSpotX, Hero.hangSpotY);
					// After 81 the hero climbs up with 16; otherwise it hangs with 15.
					if (this.lastAnim == 81) {
						this.playAnim(16);
						this.nextAnim = 0;
						break;
					}
					this.playAnim(15);
					this.nextAnim = -29;
				}
				break;
			}
			case 11:
			case 12:
			case 13:
			case 72: {
				// 72 is handled only while moving forward and no more than 80 px below groundY.
				if (this.animId == 72 && (this.directed(this.velX) <= 0 || this.posY > this.groundY + 80)) {
					break;
				}
				if (this.animId != 13 && this.animId != 72) {
					// 11 queues 12 and 12 queues 13, chaining the phases.
					this.nextAnim = this.animId + 1;
				}
				if (this.animId == 12) {
					this.groundY = this.posY;
					// In 12, tile 5 at the hero with blocking ahead and up aligns the hero to that
					// tile column, snaps it down and plays 62 then 83.
					if (this.tileAt(0, 0) == 5 && (this.tileAt(20, -20) & 0xFFFFFF80) != 0x0) {
						this.setPosition((this.posX + this.directed(this.hitBox[2]) - this.directed(20)) / 20 * 20 + this.directed(10), this.posY);
						this.snapToGround();
						this.playAnim(62);
						this.nextAnim = 83;
						break;
					}
				}
				// When 13 finishes, the hero enters 72 with velY 5100, velX 2048 forward and a
				// braking accelX of 256.
				if (this.animId == 13 && this.animFinished) {
					this.playAnim(72);
					this.velY = 5100;
					this.velX = this.directed(2048);
					this.accelX = this.directed(-256);
				}
				if (this.animId != 72) {
					if (this.fixedY > (this.groundY + 4096 << 8) + 1536) {
						this.velY = 5376;
					}
					if (this.fixedY > (this.groundY + 4096 << 8) + 1536 + 4096) {
						this.playAnim(72);
						this.groundY = this.posY;
						this.velY = 3072;
						this.velX = this.directed(2048);
						this.accelX = this.directed(-256);
					}
				}
				// A ledge can be caught only with open tiles at the head's centre and back corner,
				// and not while facing the same way as a ridden type 7 platform.
				boolean canClimb = (this.tileAt(0, this.hitBox[1]) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[0], this.hitBox[1]) & 0xFFFFFF80) == 0x0;
				if (this.target != null && this.target.type == 7 && this.facingLeft == this.target.facingLeft) {
					canClimb = false;
				}
				int dy = 0;
				if (canClimb) {
					// Two ledge shapes are checked 14 px past the front edge. The first is a
					// blocking tile at head height with open space above. The second (dy 20) is a
					// blocking tile one row lower with open space at head height. In both, the
					// cell behind must be open and not 2, and a tile 4 above rules the catch out.
					if ((this.tileAt(this.hitBox[2] + 14, this.hitBox[1] - 20) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2] + 14, this.hitBox[1]) & 0xFFFFFF80) != 0x0 && (this.tileAt(this.hitBox[2] + 14 - 20, this.hitBox[1]) & 0xFFFFFF80) == 0x0 && this.tileAt(this.hitBox[2] + 14 - 20, this.hitBox[1]) != 2 && this.tileAt(this.hitBox[2] + 14, this.hitBox[1] - 40) != 4) {
						canClimb = true;
					} else if ((this.tileAt(this.hitBox[2] + 14, this.hitBox[1]) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2] + 14, this.hitBox[1] + 20) & 0xFFFFFF80) != 0x0 && (this.tileAt(this.hitBox[2] + 14 - 20, this.hitBox[1] + 20) & 0xFFFFFF80) == 0x0 && this.tileAt(this.hitBox[2] + 14 - 20, this.hitBox[1] + 20) != 2 && this.tileAt(this.hitBox[2] + 14, this.hitBox[1] - 20) != 4 && this.tileAt(this.hitBox[2] + 14, this.hitBox[1] - 20) == 0) {
						canClimb = true;
						dy = 20;
					} else {
						canClimb = false;
					}
				}
				// The hero is set against the ledge column, on the last pixel row above its top.
				// If the top is covered, it steps up with 32 when floor lies within 50 px, or
				// hangs in 15, 56 px lower. Otherwise it plays 14 and then 15.
				if (canClimb) {
					this.posY += dy;
					this.posX += this.directed(14);
					this.alignToTile();
					this.posX -= this.directed(20);
					this.posY = (this.posY + this.hitBox[1]) / 20 * 20 - 1;
					this.setPosition(this.posX, this.posY);
					if ((this.tileAt(this.hitBox[2] + 1, -this.hitBox[1]) & 0xFFFFFF80) != 0x0) {
						this.playAnim(10);
						if ((this.tileAt(0, 50) & 0xFFFFFF80) != 0x0) {
							this.snapToGround();
							this.playAnim(32);
							this.nextAnim = 0;
							break;
						}
						this.posY += 56;
						this.fixedY = this.posY << 8;
						this.playAnim(15);
						this.nextAnim = -29;
						break;
					}
					this.playAnim(14);
					this.nextAnim = 15;
					this.posY += 56;
					this.fixedY = this.posY << 8;
					break;
				}
				// With no ledge, a tile 2 crossing the body at posY catches the hero in 35,
				// centred on that tile's column and lifted 20 px when a blocking tile is
				// underfoot.
				if (Sprite.traceLine(this.posX - this.hitBox[2], this.posY, this.posX + this.hitBox[2], this.posY, 2) == 2) {
					this.playAnim(35);
					this.nextAnim = -8;
					this.posX = Sprite.rayHitX / 20 * 20 + 10;
					if ((this.tileAt(0, 1) & 0xFFFFFF80) != 0x0) {
						this.posY -= 20;
					}
					this.setPosition(this.posX, this.posY);
				}
				break;
			}
			case 14:
			case 21:
			case 67: {
				this.scanForInteractables();
				break;
			}
			case 23: {
				if (this.animFinished) {
					this.playAnim(0);
				}
				break;
			}
			case 28: {
				final int savedFrame = this.frameIndex;
				final int savedNext = this.nextAnim;
				// Mask 0xFFFFFF83 also counts tile values with bit 0 or 1 set. frameIndex and
				// nextAnim are saved because stopAtEdge may play another animation.
				if ((this.tileAt(0, 1) & 0xFFFFFF83) != 0x0) {
					this.stopAtEdge(28);
				}
				this.nextAnim = savedNext;
				this.frameIndex = savedFrame;
				break;
			}
			case 29: {
				// While nothing is queued, frame 0 is held as long as all three foot probes are
				// open or the hero rides a type 7 platform. Once supported past frame 0, motion
				// stops and -2 is queued.
				if (this.nextAnim == -1) {
					if (this.target != null && this.target.type == 7 || (this.tileAt(0, 1) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[0], 1) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2], 1) & 0xFFFFFF80) == 0x0) {
						this.frameIndex = 0;
						break;
					}
					if (this.frameIndex > 0) {
						this.accelY = 0;
						this.accelX = 0;
						this.nextAnim = -2;
					}
				}
				break;
			}
			case 33:
			case 47: {
				// The throw happens on the first frame whose attack box has a nonzero [1] or [2].
				this.loadAttackBox();
				if (Sprite.attackBox[2] == 0 && Sprite.attackBox[1] == 0) {
					break;
				}
				if (this.target != null && this.target.type == 25) {
					// A type 25 target is set down 20 px past the front edge and 50 px up, loses
					// flag 0x40 and leaves at 20 px per frame.
					this.target.setPosition(this.posX + this.directed(this.hitBox[2] + 20), this.posY - 50);
					this.target.velY = 0;
					this.target.flags &= 0xFFFFFFBF;
					this.target.velX = this.directed(20) << 8;
					this.target = null;
					return true;
				}
				Sprite.throwItem(this, this.posX + this.directed(Sprite.attackBox[2]), this.posY + Sprite.attackBox[1]);
				break;
			}
			case 40: {
				if (this.animFinished) {
					// When 40 ends, tile 2 at the head centres the hero on that tile, offset 4 px,
					// and plays 17 then -8. Floor below gives 0. Otherwise a type 33 sprite
					// touched 20 px ahead leads into 14 and then 0.
					if (this.tileAt(0, this.hitBox[1]) == 2) {
						this.posX = this.posX / 20 * 20 + 10 + this.directed(4) - this.directed(this.hitBox[2]);
						this.playAnim(17);
						this.playAnim(-8);
						break;
					}
					if ((this.tileAt(0, 1) & 0xFFFFFF80) != 0x0) {
						this.playAnim(0);
						break;
					}
					for (int idx = 0; idx < Sprite.activeList.size(); ++idx) {
						final Sprite other = (Sprite) Sprite.activeList.elementAt(idx);
						this.posX += this.directed(20);
						if (other.type == 33 && this.overlaps(other)) {
							this.playAnim(14);
							this.nextAnim = 0;
						}
						this.posX -= this.directed(20);
					}
				}
				break;
			}
			case 49: {
				this.nextAnim = 48;
				break;
			}
			case 52: {
				this.scanForInteractables();
				break;
			}
			case 59: {
				// Starting from 0, actionMeter passes 100 on the 21st frame; starting from 50, on
				// the 11th. The target is then sent event 12, 46 or 47 according to its type and
				// released.
				Hero.actionMeter += 5;
				this.setPosition(this.target.posX, this.posY);
				if (Hero.actionMeter > 100) {
					Hero.actionMeter = 0;
					this.nextAnim = 0;
					if (this.target.type == 28) {
						this.target.onEvent(12, this.posX, this.posY, 0);
					} else if (this.target.type == 68) {
						this.target.onEvent(46, this.posX, this.posY, 0);
					} else if (this.target.type == 71) {
						this.target.onEvent(47, this.posX, this.posY, 0);
					}
					this.target = null;
				} else {
					MainCanvas.setPopup(this.posX, this.posY - 63, Hero.actionMeter, -15598063);
				}
				return true;
			}
			case 61:
			case 145: {
				this.tryUseItem();
				break;
			}
			case 64: {
				if ((this.tileAt(0, 39) & 0xFFFFFF80) != 0x0) {
					this.snapToGround();
					this.setPosition(this.posX, this.posY - 39);
					this.playAnim(85);
					this.nextAnim = 129;
				}
				break;
			}
			case 66: {
				if ((this.tileAt(0, 65) & 0xFFFFFF80) != 0x0) {
					this.groundY = this.posY;
					this.playAnim(82);
					this.snapToGround();
					this.setPosition(this.posX, this.posY - 66);
				}
				break;
			}
			case 70: {
				this.scanForInteractables();
				break;
			}
			case 113: {
				if (this.frameIndex == 4) {
					this.layer = 4;
				}
				break;
			}
			case 117: {
				if (this.frameIndex == 7) {
					this.layer = 3;
				}
				break;
			}
			case 130:
			case 133:
			case 134:
			case 137:
			case 140: {
				// Repeated shots fire only on set frames: 140 on 3, 5 and 7; 133 and 137 on odd
				// frames; 130 and 134 on 2, 4 and 6. Each one is a new trace applied at once as
				// type 5, and none spends count.
				if (this.animId == 140 && this.frameIndex != 3 && this.frameIndex != 5 && this.frameIndex != 7 || (this.animId == 133 || this.animId == 137) && this.frameIndex % 2 == 0 || (this.animId == 130 || this.animId == 134) && this.frameIndex != 2 && this.frameIndex != 4 && this.frameIndex != 6) {
					break;
				}
				this.loadAttackBox();
				final int spawnX = this.posX + this.directed((Sprite.attackBox[0] + Sprite.attackBox[2]) / 2);
				final int spawnY = this.posY + (Sprite.attackBox[1] + Sprite.attackBox[3]) / 2;
				if (this.animId == 140) {
					this.facingLeft = !this.facingLeft;
				}
				final int fixedReachX = this.directed(MainCanvas.trig(this.angle, true)) * Hero.weaponSlots[Hero.activeSlot][1];
				final int fixedReachY = -MainCanvas.trig(this.angle, false) * Hero.weaponSlots[Hero.activeSlot][1];
				final int reachX = fixedReachX >> 8;
				final int reachY = fixedReachY >> 8;
				if (this.animId == 140) {
					this.facingLeft = !this.facingLeft;
				}
				this.castRay(spawnX << 8, spawnY << 8, spawnX + reachX << 8, spawnY + reachY << 8);
				this.hitIndex = Sprite.rayHitIndex;
				this.hitX = Sprite.rayHitX;
				this.hitY = Sprite.rayHitY;
				int sparkType = 1;
				if (this.hitIndex >= 0) {
					Sprite.sprites[this.hitIndex].onHit(this, 5, 100);
					if (Sprite.sprites[this.hitIndex].type == 33) {
						sparkType = 0;
					} else if (Sprite.sprites[this.hitIndex].type == 40) {
						sparkType = 2;
					}
				}
				if (MainCanvas.screenCellIndex(this.hitX >> 8, this.hitY >> 8) == MainCanvas.screenCellIndex(this.posX, this.posY)) {
					MainCanvas.addDrawCommand(1, 9, sparkType, 0, this.hitX >> 8, this.hitY >> 8);
				}
				this.broadcastEvent(1);
				break;
			}
			default:
				break;
		}
		return false;
	}

	/**
	 * Key handling for the standing poses 0, -5, 6 and 7. Attacks use action 0.
	 */
	private void handleGroundInput() {
		// Outside the tile 6 area canJump is always true. Inside it, a jump needs tile 5 at the
		// hero with a blocking tile at 20, or tile 5 at 20 with a blocking tile at 40.
		final boolean canJump = !(this.inWater && (this.tileAt(0, 0) != 5 || (this.tileAt(20, 0) & 0xFFFFFF80) == 0x0) && (this.tileAt(20, 0) != 5 || (this.tileAt(40, 0) & 0xFFFFFF80) == 0x0));
		// Movement keys are read only outside 0, or once 0 has finished.
		if (this.animId != 0 || this.animFinished) {
			// Running (4) is allowed only outside the tile 6 zone, and only after more than 7
			// frames in 5, when no live guard was on screen last frame (MainCanvas.guardsOnScreen),
			// or once the alarm is on. Otherwise the hero walks (5).
			if (!this.inWater && (this.climbTicks > 7 || MainCanvas.guardsOnScreen <= 0 || MainCanvas.alarmOn)) {
				this.tryTurnOrAct(8, 4, 0);
			} else if (!this.stopAtEdge(0)) {
				this.tryTurnOrAct(8, 5, -5);
			}
		}
		// Key 32896 tries tryGrab(false), and plays 41 toward -3 if it fails. The tile 2 and -124
		// checks that follow still run and can replace whatever the grab chose.
		if (MainCanvas.isKeyTapped(32896)) {
			if (!this.tryGrab(false)) {
				this.playAnim(41);
				this.nextAnim = -3;
			}
			final int tileX;
			if ((tileX = this.scanForTile(0, this.hitBox[2], 1, 2)) != -1) {
				this.playAnimDirection(17, true, true);
				this.nextAnim = -8;
				this.posX = tileX / 20 * 20 + 10;
				this.fixedX = this.posX << 8;
				return;
			}
			if (this.tileAt(this.hitBox[2], 1) == -124 && this.tileAt(this.hitBox[0], 1) == -124) {
				this.playAnim(113);
				this.nextAnim = 96;
				return;
			}
		} else {
			// Key 16386 checks in priority order: tile 3, tile 2 at head height, a step ahead,
			// tile 4 ahead, tile 4 above, -125 or -124 above, a ledge, then sprites. Only when all
			// of these fail does the hero jump.
			if (MainCanvas.isKeyTapped(16386)) {
				if (this.tileAt(0, 0) == 3) {
					if (MainCanvas.tileValueAt(this.posX + 20, this.posY) == 3) {
						this.posX = (this.posX / 20 + 1) * 20;
					} else if (MainCanvas.tileValueAt(this.posX - 20, this.posY) == 3) {
						this.posX = this.posX / 20 * 20;
					}
					this.fixedX = this.posX << 8;
					this.playAnim(25);
					this.nextAnim = -16;
					this.layer = 1;
					return;
				}
				final int tileX;
				if ((tileX = this.scanForTile(0, this.hitBox[2], this.hitBox[1], 2)) != -1) {
					this.playAnim(35);
					this.nextAnim = -8;
					this.posX = tileX / 20 * 20 + 10;
					this.fixedX = this.posX << 8;
					return;
				}
				if ((this.tileAt(this.hitBox[2] + 14, -40) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2] + 14, -20) & 0xFFFFFF80) != 0x0 && (this.tileAt(this.hitBox[2] + 14, 0) & 0xFFFFFF80) != 0x0 && (this.tileAt(this.hitBox[2] + 14 - 20, 0) & 0xFFFFFF80) == 0x0 && this.tileAt(this.hitBox[2] + 14, -60) != 4 && (this.tileAt(this.hitBox[2] + 14, -60) & 0xFFFFFF80) == 0x0) {
					this.setPosition(this.posX - this.directed(1), this.posY);
					this.alignToTile();
					this.playAnim(32);
					this.nextAnim = 0;
					return;
				}
				// Tile 4 at head height ahead plays 50 then 58 and puts posY at the middle of the
				// next tile row; for example, 95 becomes 110.
				if (this.tileAt(this.hitBox[2], this.hitBox[1]) == 4) {
					this.playAnim(50);
					this.nextAnim = 58;
					this.posY = (this.posY / 20 + 1) * 20 + 10;
					this.fixedY = this.posY << 8;
					return;
				}
				// When both edges meet tile 4 within 40 px above, the hero goes through 10 to 73.
				// hangSpotY is the middle of the row hit, less hitBox[1]; for example, rayHitY 63
				// gives 70 - hitBox[1].
				if (Sprite.traceLine(this.posX + this.hitBox[2], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[1] - 40, 4) == 4 && Sprite.traceLine(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[0], this.posY + this.hitBox[1] - 40, 4) == 4) {
					Hero.hangSpotX = this.posX;
					Hero.hangSpotY = Sprite.rayHitY / 20 * 20 + 10 - this.hitBox[1];
					this.playAnim(10);
					this.nextAnim = 73;
					return;
				}
				// -125 or -124 above both edges works the same way but queues 96.
				if ((Sprite.traceLine(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[0], this.posY + this.hitBox[1] - 40, -125) == -125 && Sprite.traceLine(this.posX + this.hitBox[2], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[1] - 40, -125) == -125) || (Sprite.traceLine(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[0], this.posY + this.hitBox[1] - 40, -124) == -124 && Sprite.traceLine(this.posX + this.hitBox[2], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[1] - 40, -124) == -124)) {
					Hero.hangSpotX = this.posX;
					Hero.hangSpotY = Sprite.rayHitY / 20 * 20 + 10 - this.hitBox[1];
					this.playAnim(10);
					this.nextAnim = 96;
					return;
				}
				if (this.findLedge()) {
					this.playAnim(10);
					this.nextAnim = 15;
					return;
				}
				boolean canInteract = false;
				// Type 39: a sprite facing the same way, on the side it faces, with a clear line
				// up to its top, is climbed through 10 to 40 if touched now or 14 px on; the first
				// such sprite ends the search either way. Type 55: one touched 45 px up, or 10 px
				// on, while not rising is ridden through 10 to 87.
				for (int idx = 0; idx < Sprite.activeList.size(); ++idx) {
					final Sprite other = (Sprite) Sprite.activeList.elementAt(idx);
					if (other.type == 39) {
						if (other.facingLeft == this.facingLeft && (other.facingLeft && other.posX - this.posX < 0 || !other.facingLeft && other.posX - this.posX > 0) && Sprite.traceLine(this.posX, this.posY, this.posX, other.posY + other.hitBox[1], -128) == 0) {
							boolean hit = this.overlaps(other);
							if (!hit) {
								this.posX += this.directed(14);
								if (this.overlaps(other)) {
									hit = true;
								}
								this.posX -= this.directed(14);
							}
							if (hit) {
								this.target = other;
								this.playAnim(10);
								this.nextAnim = 40;
								Hero.hangSpotX = other.posX + (other.facingLeft ? other.hitBox[2] : other.hitBox[0]);
								Hero.hangSpotY = other.posY + other.hitBox[1] - this.hitBox[1];
								canInteract = true;
							}
							break;
						}
					} else if (other.type == 55) {
						this.posY -= 45;
						boolean hit = this.overlaps(other) && other.velY >= 0;
						if (!hit) {
							this.posX += this.directed(10);
							hit = this.overlaps(other) && other.velY >= 0;
							this.posX -= this.directed(10);
						}
						this.posY += 45;
						if (hit) {
							this.playAnim(10);
							this.nextAnim = 87;
							this.target = other;
							this.facingLeft = this.target.facingLeft;
							Hero.hangSpotX = other.posX;
							Hero.hangSpotY = other.posY - this.hitBox[1];
							canInteract = true;
							break;
						}
					} else if (other.type == 30 && (other.flags & 0x20) != 0x0) {
						// Type 30 with flag 0x20 is probed 140 px ahead and 40 px up. On contact,
						// actionMeter starts at 50 and the sprite stops and loses flag 0x8.
						this.posX += this.directed(140);
						this.posY -= 40;
						if (this.overlaps(other)) {
							Hero.actionMeter = 50;
							this.posX -= this.directed(140);
							this.posY += 40;
							other.flags &= 0xFFFFFFF7;
							other.velX = 0;
							other.velY = 0;
							other.onEvent(41, this.posX, this.posY, this.index);
							this.target = other;
							break;
						}
						this.posX -= this.directed(140);
						this.posY += 40;
					}
				}
				// With no interaction, the hero jumps (11 then 12) unless canJump forbids it, or
				// it is in 7 away from tile 5.
				if (!canInteract && (this.animId != 7 || this.tileAt(0, 0) == 5) && canJump) {
					this.playAnim(11);
					this.nextAnim = 12;
					return;
				}
				return;
			}
			// Keys 1 and 4 face left or right, then take a ledge or jump. A jump in the direction
			// already faced from 7 away from tile 5 is refused.
			if (MainCanvas.isKeyTapped(1)) {
				final boolean jump = canJump && (!this.facingLeft || this.animId != 7 || this.tileAt(0, 0) == 5);
				this.facingLeft = true;
				if (this.findLedge()) {
					this.playAnim(10);
					this.nextAnim = 15;
					return;
				}
				if (jump) {
					this.playAnim(11);
					this.nextAnim = 12;
					return;
				}
			} else if (MainCanvas.isKeyTapped(4)) {
				final boolean jump = canJump && (this.facingLeft || this.animId != 7 || this.tileAt(0, 0) == 5);
				this.facingLeft = false;
				if (this.findLedge()) {
					this.playAnim(10);
					this.nextAnim = 15;
					return;
				}
				if (jump) {
					this.playAnim(11);
					this.nextAnim = 12;
					return;
				}
			} else {
				// Keys 64 and 256 outside tile 6 play 41, which continues into 49. If the hero
				// already faced that way in 7 away from tile 5, it goes to -3 instead.
				if (MainCanvas.isKeyTapped(64) && !this.inWater) {
					final boolean canRoll = !(this.facingLeft && this.animId == 7 && this.tileAt(0, 0) != 5);
					this.facingLeft = true;
					this.playAnim(41);
					if (canRoll) {
						this.nextAnim = 49;
						return;
					}
					this.nextAnim = -3;
					return;
				}
				if (MainCanvas.isKeyTapped(256) && !this.inWater) {
					final boolean canRoll = !(!this.facingLeft && this.animId == 7 && this.tileAt(0, 0) != 5);
					this.facingLeft = false;
					this.playAnim(41);
					if (canRoll) {
						this.nextAnim = 49;
						return;
					}
					this.nextAnim = -3;
					return;
				}
				// Key 2048 with a slot 3 count and heldItems[0] set spends one count and plays 33,
				// whose frames call throwItem.
				if (MainCanvas.isKeyTapped(2048) && Hero.weaponSlots[3][0] > 0) {
					if (MainCanvas.heldItems[0] != null) {
						--Hero.weaponSlots[3][0];
						this.playAnim(33);
						this.nextAnim = 0;
						return;
					}
				} else if (MainCanvas.isKeyTapped(65552)) {
					if (!this.tryUseItem() && !Sprite.hintActive) {
						this.angle = 90;
						if (Hero.activeSlot == 6) {
							Hero.pendingAction = 0;
							if (this.lastAnim != 1 && this.lastAnim != 54) {
								this.playAnim(54);
								this.nextAnim = -32;
								return;
							}
							this.playAnim(-32);
							return;
						}
						this.doAttack(0);
						return;
					}
				} else if (MainCanvas.isKeyDown(65552)) {
					// Holding 65552 after 130 keeps firing at angle 90 on every frame that
					// cooldown and count allow.
					if (this.lastAnim == 130 && !Sprite.hintActive) {
						this.angle = 90;
						this.doAttack(0);
						return;
					}
				} else if (MainCanvas.isKeyTapped(512) && Hero.weaponSlots[Hero.activeSlot][0] > 0) {
					// With a count above 0, key 512 starts aiming: 138 then 132 for slot 4, and 54
					// then 2 otherwise.
					this.angle = 90;
					if (Hero.activeSlot == 4) {
						this.playAnim(138);
						this.nextAnim = 132;
						return;
					}
					this.playAnim(54);
					this.nextAnim = 2;
				}
			}
		}
	}

	/**
	 * Key and state handling chosen by the current animation. It runs only for type 1, after
	 * onStateUpdate. Ground and low poses go to handleGroundInput and handleInput; the other cases
	 * here read their own keys.
	 */
	private void handleActions() {
		switch (this.animId) {
			case -33:
			// In -33 and 38 the hero holds a type 33 sprite, and moving carries it (22) or turns
			// (37). Key 65552 tries a backwards shot first. Otherwise the hero sets the sprite
			// down with 71 and hit type 14 when the tile behind at foot level has value 0, or
			// drops it with 86 and type 18. Key 32896 drops it the same way.
			case 38: {
				if (!this.stopAtEdge(38)) {
					this.tryTurnOrAct(37, 22, 38);
				}
				if (MainCanvas.isKeyTapped(65552)) {
					if (Hero.weaponSlots[Hero.activeSlot][0] > 0 && this.tryUseItem()) {
						break;
					}
					if (this.tileAt(this.hitBox[0] - 10, 1) == 0) {
						this.turnAround();
						this.target.turnAround();
						this.playAnim(71);
						this.nextAnim = 0;
						this.target.onHit(this, 14, 100);
						this.target = null;
						return;
					}
					this.turnAround();
					this.playAnim(86);
					this.nextAnim = 0;
					this.target.onHit(this, 18, 100);
					this.target = null;
					return;
				}
				if (MainCanvas.isKeyTapped(32896)) {
					this.turnAround();
					this.playAnim(86);
					this.nextAnim = 0;
					this.target.onHit(this, 18, 100);
					this.target = null;
					return;
				}
				break;
			}
			// Slot 6 charge. Each frame 65552 is held adds 5 to cooldown. On release, 10 or more
			// fires pendingAction and less returns to the pose without firing. If the key was
			// already up, the pose is restored the same way. cooldown always goes back to 0.
			case -32: {
				if (MainCanvas.isKeyDown(65552)) {
					this.cooldown += 5;
					return;
				}
				if (MainCanvas.isKeyReleased(65552)) {
					if (this.cooldown >= 10) {
						if (Hero.pendingAction == 2 || Hero.pendingAction == 43) {
							this.playAnim(Hero.pendingAction);
							this.frameIndex = (this.angle - 30 + 10) / 20;
							this.frame = this.animation.frameAt(this.animId, this.frameIndex);
						}
						this.doAttack(Hero.pendingAction);
					} else if (Hero.pendingAction == 0) {
						this.playAnim(-5);
					} else if (Hero.pendingAction == 48) {
						this.playAnim(-3);
					} else {
						this.playAnim(Hero.pendingAction);
						if (Hero.pendingAction == 2 || Hero.pendingAction == 43) {
							this.frameIndex = (this.angle - 30 + 10) / 20;
							this.frame = this.animation.frameAt(this.animId, this.frameIndex);
						}
					}
					this.cooldown = 0;
					return;
				}
				if (Hero.pendingAction == 0) {
					this.playAnim(-5);
				} else if (Hero.pendingAction == 48) {
					this.playAnim(-3);
				} else {
					this.playAnim(Hero.pendingAction);
					if (Hero.pendingAction == 2 || Hero.pendingAction == 43) {
						this.frameIndex = (this.angle - 30 + 10) / 20;
						this.frame = this.animation.frameAt(this.animId, this.frameIndex);
					}
				}
				this.cooldown = 0;
				break;
			}
			// Hanging in -29. Key 16386, or the direction faced (4105 or 8228), climbs with 16.
			// Key 32896, or the opposite direction, lets go into 72, and a tile 1 across the body
			// sets health to 0. Key 65552 tries an object.
			case -29: {
				if (!MainCanvas.isKeyTapped(16386) && (!MainCanvas.isKeyTapped(4105) || !this.facingLeft) && (!MainCanvas.isKeyTapped(8228) || this.facingLeft)) {
					if (!MainCanvas.isKeyTapped(32896) && (!MainCanvas.isKeyTapped(4104) || this.facingLeft) && (!MainCanvas.isKeyTapped(8224) || !this.facingLeft)) {
						if (MainCanvas.isKeyTapped(65552)) {
							this.tryUseItem();
							return;
						}
						break;
					}
					if (this.health > 0 && Sprite.traceLine(this.posX, this.posY + this.hitBox[1], this.posX, this.posY + this.hitBox[3], 1) == 1) {
						this.health = 0;
						MainCanvas.drawHudAnim(2, this.health, this.maxHealth);
					}
					this.playAnim(72);
					this.groundY = this.posY;
					return;
				}
				this.playAnim(16);
				this.nextAnim = 0;
				return;
			}
			case -28:
			// In -28 and 94, key 32896 or 65552 plays sound 1 and replays 69, then returns to -28.
			case 94: {
				if (!MainCanvas.isKeyTapped(32896) && !MainCanvas.isKeyTapped(65552)) {
					break;
				}
				MainCanvas.playSound(1);
				this.playAnim(69);
				this.nextAnim = -28;
				return;
			}
			case -22: {
				// In -22 a pressed direction sets facing and plays -19. Key 32896 queues -21,
				// which snaps to the floor and stands.
				boolean dirPressed = false;
				if (MainCanvas.isKeyPressed(4104)) {
					this.facingLeft = true;
					dirPressed = true;
				} else if (MainCanvas.isKeyPressed(8224)) {
					this.facingLeft = false;
					dirPressed = true;
				} else if (MainCanvas.isKeyPressed(32896)) {
					this.nextAnim = -21;
				}
				if (dirPressed) {
					this.playAnim(-19);
					return;
				}
				break;
			}
			case -21: {
				this.snapToGround();
				this.playAnim(0);
				return;
			}
			// In -16, sideways keys leave with 0 on layer 3. Key 32896 does the same only over
			// tile 3.
			case -16: {
				if (MainCanvas.isKeyTapped(4104)) {
					this.facingLeft = true;
					this.playAnim(0);
					this.layer = 3;
					return;
				}
				if (MainCanvas.isKeyTapped(8224)) {
					this.facingLeft = false;
					this.playAnim(0);
					this.layer = 3;
					return;
				}
				if (MainCanvas.isKeyTapped(32896)) {
					if (this.tileAt(0, 0) == 3) {
						this.playAnim(0);
						this.layer = 3;
						return;
					}
					break;
				}
				if (MainCanvas.isKeyTapped(65552)) {
					this.tryUseItem();
					return;
				}
				break;
			}
			case -9:
			// In 58 and -9, sideways moves over tile 4 go through 51. Key 32896 drops 60 px with
			// 50 then 72, but only when both 60 px probes of 72's hitbox are open; the normal
			// hitbox is restored afterwards.
			case 58: {
				this.tryDirectionalAction(51, -9, 4);
				if (MainCanvas.isKeyTapped(32896)) {
					this.loadHitBoxFor(72, 0);
					if ((this.tileAt(this.hitBox[2] - 6, 60) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[0] - 6, 60) & 0xFFFFFF80) == 0x0) {
						this.playAnimDirection(50, true, true);
						this.nextAnim = 72;
						this.posX -= this.directed(8);
						this.posY += 60;
						this.fixedX = this.posX << 8;
						this.fixedY = this.posY << 8;
					}
					this.loadHitBox();
					return;
				}
				if (MainCanvas.isKeyTapped(65552)) {
					this.tryUseItem();
					return;
				}
				break;
			}
			// In -8, key 16386 climbs up through tile 2 with 19, or leaves from the top with 17. A
			// short tap of 32896 plays 53; a longer hold climbs down and plays 53 after more than
			// 5 frames. Floor below ends in 35.
			case -8: {
				if (MainCanvas.isKeyPressed(16386)) {
					if (this.tileAt(0, this.hitBox[1]) == 2) {
						this.playAnim(19);
						this.velY = -Math.abs(this.velY);
						this.nextAnim = -8;
						return;
					}
					if ((this.tileAt(0, this.hitBox[1]) & 0xFFFFFF80) == 0x0) {
						this.posY += this.hitBox[1];
						this.playAnim(17);
						this.snapToGround();
						this.nextAnim = 0;
						return;
					}
					break;
				}
				if (MainCanvas.isKeyShortTap(32896)) {
					this.playAnim(53);
					return;
				}
				if (MainCanvas.isKeyPressed(32896)) {
					if (this.climbTicks > 5) {
						this.playAnim(53);
						return;
					}
					if (this.tileAt(0, 1) == 2) {
						this.playAnimDirection(19, true, true);
						this.velY = Math.abs(this.velY);
						this.nextAnim = -8;
					}
					if ((this.tileAt(0, 1) & 0xFFFFFF80) != 0x0) {
						this.playAnim(35);
						this.nextAnim = 0;
						return;
					}
					break;
				}
				if (MainCanvas.isKeyTapped(65552)) {
					this.tryUseItem();
					return;
				}
				break;
			}
			case -7:
			// In 73 and -7 the hero hangs under tile 4; moving along uses 74, and key 32896 drops
			// 2 px into 72. Tile 4 at the top of 58's hitbox pulls the hero up with 50 then 58.
			// That hitbox is loaded only for this test, and topY comes from the current one.
			case 73: {
				this.tryTurn(74, -7, 4);
				if (MainCanvas.isKeyTapped(32896)) {
					this.setPosition(this.posX, this.posY + 2);
					this.playAnim(72);
					this.groundY = this.posY;
				}
				final int topY = this.hitBox[1];
				this.loadHitBoxFor(58, 0);
				if (this.tileAt(this.hitBox[2], topY) == 4 && this.tileAt(this.hitBox[0], topY) == 4) {
					this.playAnim(50);
					this.nextAnim = 58;
					return;
				}
				this.loadHitBoxFor(this.animId, this.frameIndex);
				return;
			}
			case -5:
			case 0:
			case 6:
			case 7: {
				// More than 32 idle frames play 6 once, then return to 0.
				if (this.idleTicks > 32) {
					this.playAnim(6);
					this.nextAnim = 0;
				}
				this.handleGroundInput();
				return;
			}
			case -3:
			case 45:
			case 48: {
				this.handleInput();
				return;
			}
			case 2:
			case 43:
			case 132:
			case 136: {
				// Aiming. Keys 1 and 4 set angle to 45, and keys 64 and 256 set it to 135. Turning
				// keys play 8 or 46 and come back to aiming, and the forward keys or 512 leave it.
				// 16386 and 32896 lower or raise the angle.
				if (!MainCanvas.isKeyTapped(1) && !MainCanvas.isKeyTapped(4)) {
					if (!MainCanvas.isKeyTapped(64) && !MainCanvas.isKeyTapped(256)) {
						if ((MainCanvas.isKeyTapped(4104) || MainCanvas.isKeyTapped(1) || MainCanvas.isKeyTapped(64)) && !this.facingLeft || (MainCanvas.isKeyTapped(8224) || MainCanvas.isKeyTapped(4) || MainCanvas.isKeyTapped(256)) && this.facingLeft) {
							if (Hero.activeSlot == 4) {
								if (this.animId == 132) {
									this.playAnim(8);
									this.nextAnim = 132;
									return;
								}
								this.playAnim(46);
								this.nextAnim = 136;
								return;
							}
							if (this.animId == 2) {
								this.playAnim(8);
								this.nextAnim = 2;
								return;
							}
							this.playAnim(46);
							this.nextAnim = 43;
							return;
						}
						if (MainCanvas.isKeyTapped(4104) && this.facingLeft || MainCanvas.isKeyTapped(8224) && !this.facingLeft || MainCanvas.isKeyTapped(512)) {
							if (Hero.activeSlot == 4) {
								if (this.animId == 132) {
									this.playAnim(0);
									return;
								}
								this.playAnim(48);
								return;
							}
							if (this.animId == 2) {
								this.playAnim(0);
								return;
							}
							this.playAnim(48);
							return;
						}
						if (MainCanvas.isKeyTapped(16386)) {
							// For example, from 90, a tap of 16386 followed by three held frames
							// gives 88, 86, 83 and then 79. Releasing either key (49282 is 16386 |
							// 32896) resets angleStep.
							this.angle -= 2;
							this.angleStep = -2;
						} else if (MainCanvas.isKeyTapped(32896)) {
							this.angle += 2;
							this.angleStep = 2;
						} else if (MainCanvas.isKeyDown(16386)) {
							this.angle += this.angleStep;
							this.angleStep--;
							this.angleStep = Math.max(this.angleStep, -6);
						} else if (MainCanvas.isKeyDown(32896)) {
							this.angle += this.angleStep;
							this.angleStep++;
							this.angleStep = Math.min(this.angleStep, 6);
						} else if (MainCanvas.isKeyReleased(49282)) {
							this.angleStep = 0;
						}
					} else {
						this.angle = 135;
					}
				} else {
					this.angle = 45;
				}
				// The clamp keeps frameIndex within 0 to 6.
				if (this.angle < 30) {
					this.angle = 30;
				}
				if (this.angle > 150) {
					this.angle = 150;
				}
				this.frameIndex = (this.angle - 30 + 10) / 20;
				this.frame = this.animation.frameAt(this.animId, this.frameIndex);
				if (MainCanvas.isKeyTapped(65552)) {
					// Key 65552 first grabs a live type 33 sprite touched 13 px ahead within 5 px
					// vertically. Failing that, slot 6 charges with this animation as
					// pendingAction, and other slots fire at once.
					boolean grabbed = false;
					for (int idx = 0; idx < Sprite.activeList.size(); ++idx) {
						final Sprite other = (Sprite) Sprite.activeList.elementAt(idx);
						if (other.type == 33 && other.isAlive()) {
							boolean near = false;
							this.posX += this.directed(13);
							if (this.overlaps(other)) {
								near = true;
							}
							this.posX -= this.directed(13);
							if (near && Math.abs(other.posY - this.posY) <= 5) {
								this.playAnim(36);
								this.turnAround();
								this.nextAnim = 38;
								other.facingLeft = this.facingLeft;
								other.setPosition(this.posX, other.posY);
								other.onHit(this, 9, 100);
								this.target = other;
								grabbed = true;
								break;
							}
						}
					}
					if (!grabbed) {
						if (Hero.activeSlot == 6) {
							Hero.pendingAction = this.animId;
							this.playAnim(-32);
							return;
						}
						this.doAttack(this.animId);
						return;
					}
					break;
				}
				// Holding 65552 in 132 or 136 fires again every frame that doAttack allows.
				if (MainCanvas.isKeyDown(65552) && (this.animId == 132 || this.animId == 136)) {
					this.doAttack(this.animId);
					return;
				}
				break;
			}
			case 4: {
				// Running in 4. stopAtEdge switches to 9 at a drop; the key toward facing keeps
				// running, the opposite key plays 8, and release plays 9 at frame 3 or the end.
				if (!this.stopAtEdge(9)) {
					if (MainCanvas.isKeyDown(4104) && this.facingLeft || MainCanvas.isKeyDown(8224) && !this.facingLeft) {
						this.playAnim(4);
						return;
					}
					if (MainCanvas.isKeyDown(4104) && !this.facingLeft || MainCanvas.isKeyDown(8224) && this.facingLeft) {
						this.playAnim(8);
						this.nextAnim = 0;
						return;
					}
					if (!this.animFinished && this.frameIndex != 3) {
						break;
					}
					this.playAnim(9);
					this.nextAnim = 0;
					return;
				}
				this.playAnim(9);
				this.nextAnim = 0;
				return;
			}
			case 19: {
				// In 19 a short tap of 32896 plays 53. A descent onto a blocking tile ends in 35,
				// and a climb past the last tile 2 ends on the floor.
				if (MainCanvas.isKeyShortTap(32896)) {
					this.playAnim(53);
					return;
				}
				if (this.velY > 0 && (this.tileAt(0, 1) & 0xFFFFFF80) != 0x0) {
					this.playAnim(35);
					this.nextAnim = 0;
					return;
				}
				if (this.velY < 0 && this.tileAt(0, this.hitBox[1]) != 2) {
					this.posY += this.hitBox[1];
					this.playAnim(17);
					this.snapToGround();
					this.nextAnim = 0;
					return;
				}
				break;
			}
			// In 22, carrying stops at a drop and the target is set down with hit type 14.
			case 22: {
				if (this.stopAtEdge(38)) {
					this.playAnim(71);
					this.nextAnim = 0;
					this.target.onHit(this, 14, 100);
					this.target = null;
					return;
				}
				break;
			}
			case 82: {
				// In 82, key 32896 plays 63 and key 16386 climbs with 76 toward 83.
				if (MainCanvas.isKeyTapped(32896)) {
					this.playAnim(63);
					this.nextAnim = 0;
					return;
				}
				if (MainCanvas.isKeyPressed(16386)) {
					this.playAnim(76);
					this.nextAnim = 83;
					return;
				}
				break;
			}
			case 83: {
				if (MainCanvas.isKeyPressed(32896)) {
					if ((this.tileAt(0, 65) & 0xFFFFFF80) != 0x0) {
						this.playAnim(82);
						this.groundY = this.posY;
						this.snapToGround();
						this.setPosition(this.posX, this.posY - 66);
						this.playAnim(63);
						this.nextAnim = 0;
						return;
					}
					this.playAnim(66);
					this.nextAnim = 83;
					return;
				}
				if (MainCanvas.isKeyPressed(16386)) {
					if (this.tileAt(this.hitBox[2], this.hitBox[1]) == 5) {
						this.posY = (this.posY + this.hitBox[1]) / 20 * 20 + 40;
						this.fixedY = this.posY << 8;
						this.playAnim(77);
						this.nextAnim = 0;
						return;
					}
					if (this.tileAt(this.hitBox[0], this.hitBox[1]) == 5) {
						this.turnAround();
						this.posY = (this.posY + this.hitBox[1]) / 20 * 20 + 40;
						this.fixedY = this.posY << 8;
						this.playAnim(77);
						this.nextAnim = 0;
						return;
					}
					if ((this.tileAt(0, this.hitBox[1]) & 0xFFFFFF80) == 0x0) {
						this.playAnim(76);
						this.nextAnim = 83;
						return;
					}
				}
				break;
			}
			case 96: {
				// In 96, tryTurn moves along -125 and then -124 rows with 18. Key 32896 drops 2 px
				// into 72 on layer 3. Key 16386 climbs up through a -124 when no live type 33
				// sprite is in the space 40 px up, centring on the column when a -127 is beside
				// the head.
				this.tryTurn(18, 96, -125);
				if (this.animId == 96) {
					this.tryTurn(18, 96, -124);
				}
				if (MainCanvas.isKeyTapped(32896)) {
					this.setPosition(this.posX, this.posY + 2);
					this.playAnim(72);
					this.layer = 3;
					this.groundY = this.posY;
					return;
				}
				if (MainCanvas.isKeyTapped(16386)) {
					if (this.tileAt(0, this.hitBox[1] + 1) == -124 && this.tileAt(this.hitBox[0] + this.hitBox[2] >> 1, this.hitBox[1] - 20) != -127) {
						this.posY -= 40;
						boolean climbable = true;
						for (int idx = 0; idx < Sprite.activeList.size(); ++idx) {
							final Sprite other = (Sprite) Sprite.activeList.elementAt(idx);
							if (other.type == 33 && this.overlaps(other) && other.isAlive()) {
								climbable = false;
								break;
							}
						}
						this.posY += 40;
						if (climbable) {
							if (this.tileAt(this.hitBox[0], this.hitBox[1] - 20) == -127 || this.tileAt(this.hitBox[2], this.hitBox[1] - 20) == -127) {
								this.posX = this.posX / 20 * 20 + 10;
								this.fixedX = this.posX << 8;
							}
							this.posY += this.hitBox[1] - 20;
							this.snapToGround();
							this.playAnim(117);
							this.nextAnim = 0;
							return;
						}
					}
					break;
				}
				if (MainCanvas.isKeyTapped(65552)) {
					this.tryUseItem();
					return;
				}
				break;
			}
			case 102: {
				// In 102, each tap of 65552 adds 16 and each frame without one takes 1. For
				// example, from 50, four taps reach 114, which is capped to 100 and sends event 42
				// to target. At 0 the hero drops into 72.
				MainCanvas.setCounter(1, 50);
				this.setPosition(this.target.posX + this.target.hitBox[0], this.target.posY + 45);
				if (MainCanvas.isKeyTapped(65552)) {
					Hero.actionMeter += 16;
				} else {
					Hero.actionMeter--;
				}
				if (Hero.actionMeter >= 100) {
					Hero.actionMeter = 100;
					this.target.onEvent(42, this.posX, this.posY, this.index);
					return;
				}
				if (Hero.actionMeter <= 0) {
					Hero.actionMeter = 0;
					this.target = null;
					this.playAnim(72);
					this.groundY = this.posY;
					return;
				}
				break;
			}
			case 116: {
				// In 116, key 16386 over open space ahead moves 23 px forward and 40 px up, turns
				// and plays 112. Otherwise it plays 111 and repeats 116.
				if (MainCanvas.isKeyPressed(16386)) {
					if ((this.tileAt(this.hitBox[2] + 1, this.hitBox[1]) & 0xFFFFFF80) == 0x0) {
						this.setPosition(this.posX + this.directed(23), this.posY - 40);
						this.snapToGround();
						this.turnAround();
						this.playAnim(112);
						this.nextAnim = 0;
						return;
					}
					this.playAnim(111);
					this.nextAnim = 116;
					return;
				}
				break;
			}
			case 121: {
				// In 121 the hero is held at target's left edge, 45 px below its posY. Key 32896
				// lets go into 72 with velY 5100.
				this.setPosition(this.target.posX + this.target.hitBox[0], this.target.posY + 45);
				if (MainCanvas.isKeyTapped(32896)) {
					this.target = null;
					this.playAnim(72);
					this.groundY = this.posY;
					this.velY = 5100;
					return;
				}
				break;
			}
			case 129: {
				// In 129, key 65552 with nothing to use plays 145 and releases target.
				if (MainCanvas.isKeyTapped(65552) && !this.tryUseItem()) {
					this.playAnim(145);
					this.nextAnim = 0;
					this.target = null;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Landing checks for falling and dropping states. They hit sprites below first, catch tile 5
	 * or tile 4 on the way, then handle floor contact by fall height and speed.
	 */
	private void checkLanding() {
		this.scanForInteractables();
		if (this.animId == 72 && Math.abs(this.velX) < 256) {
			this.velX = 0;
			this.accelX = 0;
		}
		if (this.animId == 72 || this.animId == 13) {
			// A tile 5 crossing the body row with open cells below it and on both sides catches
			// the hero in 75 toward 83, centred on its column; for example, rayHitX 47 gives 50.
			if (Sprite.traceLine(this.posX + this.hitBox[0] - 20, this.posY, this.posX + this.hitBox[2] + 20, this.posY, 5) == 5 && (MainCanvas.tileValueAt(Sprite.rayHitX, this.posY + 20) & 0xFFFFFF80) == 0x0 && (MainCanvas.tileValueAt(Sprite.rayHitX + 20, this.posY + 20) & 0xFFFFFF80) == 0x0 && (MainCanvas.tileValueAt(Sprite.rayHitX - 20, this.posY + 20) & 0xFFFFFF80) == 0x0) {
				this.posX = Sprite.rayHitX / 20 * 20 + 10;
				this.setPosition(this.posX, this.posY - 8);
				this.playAnim(75);
				this.nextAnim = 83;
			} else if (this.tileAt(this.hitBox[2], this.hitBox[1]) == 4 && this.tileAt(this.hitBox[0], this.hitBox[1]) == 4) {
				// When tile 4 is at head height at both edges, the head is set at the middle of
				// that tile row and the hero plays 73.
				this.posY = (this.posY + this.hitBox[1]) / 20 * 20 + 10;
				this.playAnim(0);
				this.posY -= this.hitBox[1];
				this.fixedY = this.posY << 8;
				this.playAnim(73);
			}
		}
		if (this.animId != 88 && this.animId != 63 && this.animId != 75) {
			// Floor counts when any of three foot probes blocks, or when the hero stands over tile
			// 2 with tile value 0 at its origin.
			if ((this.tileAt(0, this.hitBox[3] + 1) & 0xFFFFFF80) != 0x0 || (this.tileAt(this.hitBox[0], this.hitBox[3] + 1) & 0xFFFFFF80) != 0x0 || (this.tileAt(this.hitBox[2], this.hitBox[3] + 1) & 0xFFFFFF80) != 0x0 || (this.tileAt(0, 1) == 2 && this.tileAt(0, 0) == 0)) {
				if (this.health > 0 && Sprite.traceLine(this.posX, this.posY + this.hitBox[1], this.posX, this.posY + this.hitBox[3], 1) == 1) {
					this.health = 0;
					MainCanvas.drawHudAnim(2, this.health, this.maxHealth);
				} else if (this.animId == 72 && (this.posY - this.groundY >= 100 || this.health <= 0)) {
					// In 72, a fall of 100 px or more from groundY is fatal: 28 with -2 queued, a
					// camera bump and event 50.
					this.health = 0;
					MainCanvas.playSound(22);
					this.playAnim(28);
					MainCanvas.drawHudAnim(2, this.health, this.maxHealth);
					this.nextAnim = -2;
					MainCanvas.addCameraBump(-5);
					this.broadcastEvent(50);
				} else {
					// Tile 2 below with open space above plays 34. If only the back foot is
					// supported, the hero is aligned and moved 1 px. If only the front foot is
					// supported, the hero shifts one column back, or steps down 40 px with 32 when
					// the next row down is open.
					if (this.tileAt(0, this.hitBox[3] + 1) == 2 && (this.tileAt(0, this.hitBox[3] + 1 - 20) & 0xFFFFFF80) == 0x0) {
						this.playAnim(34);
						this.nextAnim = 0;
					} else if ((this.tileAt(this.hitBox[0], this.hitBox[3] + 1) & 0xFFFFFF80) != 0x0 && (this.tileAt(0, this.hitBox[3] + 1) & 0xFFFFFF80) == 0x0) {
						this.alignToTile();
						this.setPosition(this.posX + this.directed(1), this.posY);
					} else if ((this.tileAt(this.hitBox[2], this.hitBox[3] + 1) & 0xFFFFFF80) != 0x0 && (this.tileAt(0, this.hitBox[3] + 1) & 0xFFFFFF80) == 0x0) {
						if ((this.tileAt(0, this.hitBox[3] + 1 + 20) & 0xFFFFFF80) != 0x0) {
							this.posX -= this.directed(20);
							this.alignToTile();
						} else {
							this.alignToTile();
							this.posX -= this.directed(20);
							this.posY += 40;
							this.setPosition(this.posX, this.posY);
							this.playAnim(32);
							this.nextAnim = 0;
						}
					} else if (this.animId != 30) {
						// 8860 is about 34.6 px per frame. Landing at that speed or faster plays
						// 39, and slower landings play 34.
						final boolean fast = this.velY >= 8860;
						if ((this.tileAt(this.hitBox[2], this.hitBox[3] + 1) & 0xFFFFFF80) == 0x0) {
							this.stopAtEdge(0);
						} else if ((this.tileAt(this.hitBox[0], this.hitBox[3] + 1) & 0xFFFFFF80) == 0x0) {
							this.alignToTile();
							this.setPosition(this.posX + this.directed(1), this.posY);
						}
						if (fast) {
							this.playAnim(39);
							this.nextAnim = 0;
						} else {
							this.playAnim(34);
							this.nextAnim = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Stops the hero at a drop and plays action. Returns true only when the position was changed.
	 */
	private boolean stopAtEdge(final int action) {
		// On a type 56 block the hero is clamped so its front edge stays within the block's
		// extent. The clamp is skipped when the previous frame's position (fixedX - velX) already
		// matched it.
		if (this.target != null && this.target.type == 56) {
			if (this.posX + this.directed(this.hitBox[2]) > this.target.posX + this.target.hitBox[2]) {
				if (this.fixedX - this.velX >> 8 != this.target.posX + this.target.hitBox[2] - this.directed(this.hitBox[2])) {
					this.posX = this.target.posX + this.target.hitBox[2] - this.directed(this.hitBox[2]);
					this.fixedX = this.posX << 8;
					this.playAnim(action);
					return true;
				}
			} else if (this.posX + this.directed(this.hitBox[2]) < this.target.posX + this.target.hitBox[0] && this.fixedX - this.velX >> 8 != this.target.posX + this.target.hitBox[0] - this.directed(this.hitBox[2])) {
				this.posX = this.target.posX + this.target.hitBox[0] - this.directed(this.hitBox[2]);
				this.fixedX = this.posX << 8;
				this.playAnim(action);
				return true;
			}
			return false;
		}
		if (this.target != null && this.target.type == 7) {
			return false;
		}
		// With no blocking tile underfoot there is no edge to stop at.
		if ((this.tileAt(0, 1) & 0xFFFFFF80) == 0x0) {
			return false;
		}
		// The tile under the front edge is open and not 2: the hero is aligned and pulled back 20
		// px. The pull-back is kept only if it differs from the previous frame's position
		// (savedFixed - velX); otherwise fixedX and posX are restored.
		if ((this.tileAt(this.hitBox[2], 1) & 0xFFFFFF80) == 0x0 && this.tileAt(this.hitBox[2], 1) != 2) {
			final int savedFixed = this.fixedX;
			this.alignToTile();
			this.setPosition(this.posX - this.directed(20), this.posY);
			if (savedFixed - this.velX != this.fixedX) {
				this.playAnim(action);
				return true;
			}
			this.fixedX = savedFixed;
			this.posX = savedFixed >> 8;
		}
		return false;
	}

	/**
	 * A wall ahead at head, mid and foot height, with no type 7 platform ridden, switches 5, 0 and
	 * 4 to 7, and 45 and -3 to 48. With no wall, 48 returns to -3.
	 */
	private void handleStep() {
		if (this.target != null && this.target.type == 7 || (this.tileAt(this.hitBox[2] + 1, this.hitBox[1]) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2] + 1, this.hitBox[1] + this.hitBox[3] / 2) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2] + 1, this.hitBox[3]) & 0xFFFFFF80) == 0x0) {
			if (this.animId == 48) {
				this.playAnim(-3);
			}
			return;
		}
		if (this.animId == 5 || this.animId == 0) {
			this.playAnim(7);
		} else if (this.animId == 4) {
			this.playAnim(7);
		} else if (this.animId == 45 || this.animId == -3) {
			this.playAnim(48);
		}
	}

	/**
	 * Plays 0 and tests the head row at both edges. If both are open the hero stays in 0 and this
	 * returns true; otherwise it plays 48 and returns false.
	 */
	private boolean tryStandUp() {
		this.playAnim(0);
		if ((this.tileAt(this.hitBox[2] - 1, this.hitBox[1]) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[0] + 1, this.hitBox[1]) & 0xFFFFFF80) == 0x0) {
			return true;
		}
		this.playAnim(48);
		return false;
	}

	private boolean tryGrab(final boolean autoGrab) {
		// canGrab starts true when the tile under the front edge is open and not 2.
		boolean canGrab = (this.tileAt(this.hitBox[2], 1) & 0xFFFFFF80) == 0x0 && this.tileAt(this.hitBox[2], 1) != 2;
		// set when the hero drops down and hangs from the edge
		boolean hangDown = false;
		// On a type 56 block, walking past either end plays 30 toward 72; a type 7 platform is
		// never left this way.
		if (this.target != null && this.target.type == 56) {
			if (this.posX + this.directed(this.hitBox[2]) > this.target.posX + this.target.hitBox[2]) {
				this.playAnim(30);
				this.nextAnim = 72;
				return true;
			}
			if (this.posX + this.directed(this.hitBox[2]) < this.target.posX + this.target.hitBox[0]) {
				this.playAnim(30);
				this.nextAnim = 72;
				return true;
			}
			return false;
		}
		if (this.target != null && (this.target.type == 7 || this.target.type == 56)) {
			return false;
		}
		// A manual grab first probes 14 px ahead: a trace from 10 px above to 60 px below that
		// returns 0, with a foot tile that is not 2, -125, -124 or -1. In -3, 48 or 45 it then
		// tries 14 px behind and turns around; failing both, it returns false.
		if (!autoGrab) {
			final boolean frontClear = Sprite.traceLine(this.posX + this.directed(this.hitBox[2] + 14), this.posY - 10, this.posX + this.directed(this.hitBox[2] + 14), this.posY + 60, -128) == 0;
			final int frontTile = this.tileAt(this.hitBox[2] + 14, 1);
			hangDown = frontClear && frontTile != 2 && frontTile != -125 && frontTile != -124 && frontTile != -1;
			if (hangDown) {
				this.posX += this.directed(14);
				canGrab = true;
			} else if (this.animId == -3 || this.animId == 48 || this.animId == 45) {
				final boolean backClear = Sprite.traceLine(this.posX + this.directed(this.hitBox[0] - 14), this.posY, this.posX + this.directed(this.hitBox[0] - 14), this.posY + 60, -128) == 0;
				final int backTile = this.tileAt(this.hitBox[0] - 14, 1);
				hangDown = backClear && backTile != 2 && backTile != -125 && backTile != -124 && backTile != -1;
				if (!hangDown) {
					return false;
				}
				this.posX -= this.directed(14);
				canGrab = true;
				this.turnAround();
			}
		}
		// An automatic grab works out whether to hang using a 100 px trace below the front edge
		// and the same tile tests.
		if (canGrab) {
			if (!hangDown) {
				final boolean belowClear = Sprite.traceLine(this.posX + this.directed(this.hitBox[2]), this.posY, this.posX + this.directed(this.hitBox[2]), this.posY + 100, -128) == 0;
				final int frontTile = this.tileAt(this.hitBox[2] + 14, 1);
				final boolean frontOpen = belowClear && frontTile != 2 && frontTile != -125 && frontTile != -124 && frontTile != -1;
				final int edgeTile = this.tileAt(this.hitBox[2], 1);
				hangDown = frontOpen && edgeTile != 2 && edgeTile != -125 && edgeTile != -124 && edgeTile != -1;
			}
			// The hero is aligned and pulled back 20 px. Tile 5 ahead then plays 65 toward 83.
			// Without hanging, floor within 21 px steps down with 141, else 30 drops into 72.
			// Hanging moves 20 px forward and 56 px down, turns around and plays 16 toward -29.
			this.alignToTile();
			this.setPosition(this.posX - this.directed(20), this.posY);
			if (this.tileAt(this.hitBox[2] + 1, 1) == 5) {
				this.playAnim(65);
				this.nextAnim = 83;
			} else if (!hangDown) {
				if ((this.tileAt(this.hitBox[2] + 1, 21) & 0xFFFFFF80) != 0x0) {
					this.playAnim(141);
					this.nextAnim = 0;
				} else {
					this.playAnim(30);
					this.nextAnim = 72;
				}
			} else {
				this.setPosition(this.posX + this.directed(20), this.posY + 56);
				this.turnAround();
				this.playAnimDirection(16, true, true);
				this.nextAnim = -29;
			}
			return true;
		}
		return false;
	}

	/**
	 * Attaches to the first type 7 or 56 sprite in trackedSprites that the hero is near, except while
	 * hanging (15, -29, 16); a held type 33 sprite is let go first. A type 7 target is dropped
	 * once it is no longer near. Type 56 targets are cleared each frame in update before this
	 * runs.
	 */
	private boolean findTarget() {
		if (this.animId != 15 && this.animId != -29 && this.animId != 16) {
			for (int idx = 0; idx < Sprite.trackedSprites.size(); ++idx) {
				final Sprite platform = (Sprite) Sprite.trackedSprites.elementAt(idx);
				if ((platform.type == 7 || platform.type == 56) && this.overlaps(platform)) {
					if (this.target != null && this.target.type == 33) {
						this.turnAround();
						this.playAnim(86);
						this.nextAnim = 0;
						this.target.onHit(this, 18, 100);
					}
					this.target = platform;
					return true;
				}
			}
		}
		if (this.target != null && this.target.type == 7) {
			this.target = null;
		}
		return false;
	}

	/**
	 * Walks offsets from `from` to `to` in 20 px steps, clamping the last to `to`. It returns the
	 * world x (posX + directed offset) of the first tile in `row` equal to `wanted`, or -1. For
	 * example, from 0 to 14 tests only offset 0, and from 0 to 30 tests 0 and then 30.
	 */
	private int scanForTile(final int from, final int to, final int row, final int wanted) {
		// The step count is (to - from) / 20 + 1; for example, 30 gives 2.
		for (int step = 0; step < (to - from) / 20 + 1; ++step) {
			int px = from + step * 20;
			if (px > to) {
				px = to;
			}
			if (this.tileAt(px, row) == wanted) {
				return this.posX + this.directed(px);
			}
		}
		return -1;
	}

	/**
	 * Searches the two tile rows above head level, in the columns behind, at and ahead of the
	 * hero. A ledge cell is open, with a blocking cell ahead, open space above that blocking cell
	 * and an open, non-2 cell two rows below. On success it sets the hang spot to that cell's
	 * centre column and row top, less hitBox[1].
	 */
	private boolean findLedge() {
		for (int row = 0; row < 2; ++row) {
			final int ty = (this.posY - 40) / 20 - row;
			for (int col = 0; col < 3; ++col) {
				final int tx = this.posX / 20 + this.directed(col - 1);
				if ((MainCanvas.tileValueAt(tx * 20, ty * 20) & 0xFFFFFF80) == 0x0 && (MainCanvas.tileValueAt((tx + this.directed(1)) * 20, ty * 20) & 0xFFFFFF80) != 0x0 && (MainCanvas.tileValueAt((tx + this.directed(1)) * 20, (ty - 1) * 20) & 0xFFFFFF80) == 0x0 && (MainCanvas.tileValueAt(tx * 20, (ty + 2) * 20) & 0xFFFFFF80) == 0x0 && MainCanvas.tileValueAt(tx * 20, (ty + 2) * 20) != 2) {
					Hero.hangSpotX = tx * 20 + 10;
					Hero.hangSpotY = ty * 20 - this.hitBox[1];
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks the other active sprites for contact during moves that strike. A type 52 touched in
	 * 69 is set to 5 then 4. A live type 33 on the same layer hit by the attack box gets an action
	 * type picked by animation: 1 for falls and 145, 16 for 67, 70 and 14, 31 for 21, and 2 for
	 * 52. Returns true after the first hit.
	 */
	private boolean scanForInteractables() {
		for (int idx = 0; idx < Sprite.activeList.size(); ++idx) {
			final Sprite other;
			if ((other = (Sprite) Sprite.activeList.elementAt(idx)) != this) {
				switch (other.type) {
					case 52: {
						if (this.animId == 69 && this.overlaps(other)) {
							other.playAnim(5);
							other.nextAnim = 4;
							MainCanvas.playSound(9);
							return true;
						}
						break;
					}
					case 33: {
						if (other.isAlive() && this.layer == other.layer) {
							int actionType = -1;
							if (this.animId == 53 || this.animId == 72 || this.animId == 13 || this.animId == 63 || this.animId == 145) {
								actionType = 1;
							} else if (this.animId == 67) {
								actionType = 16;
							} else if (this.animId == 70) {
								actionType = 16;
							} else if (this.animId == 14) {
								actionType = 16;
							} else if (this.animId == 21) {
								actionType = 31;
							} else if (this.animId == 52) {
								actionType = 2;
							}
							if (actionType != -1) {
								this.loadAttackBox();
								if (other.isHitBy(this)) {
									// In 63 and 72 the hit counts only if the fall began at or
									// above the sprite's top. With no horizontal speed and velY
									// under 9210 (about 36 px per frame), the hero bounces 40 px
									// up through 88; at 9210 or more the action type becomes 32.
									if (this.animId == 63 || this.animId == 72) {
										if (this.groundY > other.posY + other.hitBox[1]) {
											return false;
										}
										if (this.velX == 0 && this.velY < 9210) {
											this.playAnim(88);
											this.setPosition(this.posX, this.posY - 40);
											this.nextAnim = 0;
											this.snapToGround();
										} else if (this.velY >= 9210) {
											actionType = 32;
										}
									} else if (this.animId == 52) {
										other.facingLeft = this.facingLeft;
										other.setPosition(this.posX, other.posY);
										MainCanvas.playSound(4);
									}
									other.onHit(this, actionType, 100);
									return true;
								}
							}
						}
						break;
					}
					default:
						break;
				}
			}
		}
		return false;
	}

	/**
	 * Tries the context action of key 65552 against each other active sprite and returns true at
	 * the first one that applies. While a type 33 sprite is held, only the backwards shot at
	 * another type 33 is possible; otherwise the sprite's type picks the action.
	 */
	private boolean tryUseItem() {
		for (int idx = 0; idx < Sprite.activeList.size(); ++idx) {
			final Sprite other;
			if ((other = (Sprite) Sprite.activeList.elementAt(idx)) == this) {
				continue;
			}
			if (this.target != null && this.target.type == 33) {
				switch (other.type) {
					case 33: {
						// The other sprite must share the hero's screenCellIndex and be behind the
						// hero, more than 12 px away and closer than the slot range. The hero must
						// be no more than 10 px above it or 40 px below it, with no -128 tile on a
						// line 40 px up.
						if (this.animId == 38 && other != this.target && other.isAlive() && MainCanvas.screenCellIndex(this.posX, this.posY) == MainCanvas.screenCellIndex(other.posX, other.posY) && this.posY >= other.posY - 10 && this.posY - other.posY <= 40 && (this.facingLeft ? (other.posX - this.posX > 12 && other.posX - this.posX < Hero.weaponSlots[Hero.activeSlot][1]) : (other.posX - this.posX < -12 && other.posX - this.posX > -Hero.weaponSlots[Hero.activeSlot][1]))) {
							this.angle = 90;
							if (Sprite.traceLine(other.posX, this.posY - 40, this.posX, this.posY - 40, -128) == 0) {
								if (Hero.activeSlot == 6) {
									Hero.pendingAction = 38;
									this.playAnim(142);
									this.nextAnim = -32;
								} else {
									this.doAttack(38);
								}
								return true;
							}
						}
						break;
					}
					default:
						break;
				}
				continue;
			}
			switch (other.type) {
				// Type 41, from a standing or attack pose on contact: the hero takes its facing
				// and x, plays 68 toward -28 when it shows 4 and 57 toward 128 otherwise, then
				// deactivates it and flags it 0x40.
				case 41: {
					if (this.animId != 0 && this.animId != 7 && this.animId != -5 && this.animId != 6 && !this.isAttackState()) {
						break;
					}
					if (!this.overlaps(other)) {
						break;
					}
					this.facingLeft = other.facingLeft;
					this.setPosition(other.posX, this.posY);
					if (other.animId == 4) {
						this.playAnim(68);
						this.nextAnim = -28;
					} else {
						this.playAnim(57);
						this.nextAnim = 128;
					}
					this.target = other;
					other.deactivate(false);
					other.flags |= 0x40;
					return true;
				}
				case 30: {
					if ((other.flags & 0x20) != 0x0) {
						this.posX += this.directed(140);
						this.posY -= 40;
						if (this.overlaps(other)) {
							Hero.actionMeter = 50;
							this.posX -= this.directed(140);
							this.posY += 40;
							other.flags &= 0xFFFFFFF7;
							other.velX = 0;
							other.velY = 0;
							other.onEvent(41, this.posX, this.posY, this.index);
							this.target = other;
							return true;
						}
						this.posX -= this.directed(140);
						this.posY += 40;
					}
					break;
				}
				case 68:
				case 71:
				// Types 28, 68 and 71 (but not a type 28 in state 3) start the 59 loop with
				// actionMeter 0. From 10 px or more away, the hero first turns toward the sprite
				// and walks with 5.
				case 28: {
					if (!this.isAttackState() && this.animId != 0 && this.animId != 7 && this.animId != -5 && this.animId != 6) {
						break;
					}
					if (!this.overlaps(other)) {
						break;
					}
					if (other.type == 28 && other.state == 3) {
						break;
					}
					if (Math.abs(other.posX - this.posX) >= 10) {
						this.facingLeft = true;
						if (other.posX - this.posX > 0) {
							this.facingLeft = false;
						}
						this.playAnim(5);
						this.nextAnim = 59;
					} else {
						this.setPosition(other.posX, this.posY);
						this.playAnim(59);
					}
					Hero.actionMeter = 0;
					this.target = other;
					return true;
				}
				// A touched type 25 sprite that is not already the target is picked up: it gets
				// flag 0x40 and animation 3, and the hero plays 33.
				case 25: {
					if (this.overlaps(other) && this.target != other && other.animId != 3) {
						other.flags |= 0x40;
						other.playAnim(3);
						this.target = other;
						this.playAnim(33);
						this.nextAnim = 0;
						return true;
					}
					break;
				}
				case 33: {
					if (other.isAlive() && this.layer == other.layer) {
						// From 58 or -9, the hero probes 60 px lower with 0's hitbox. A sprite
						// more than 20 px below, with open tiles at both feet, is dropped onto
						// with 52.
						if (this.animId == 58 || this.animId == -9) {
							this.posY += 60;
							this.loadHitBoxFor(0, 0);
							if (this.overlaps(other) && this.posY + 20 < other.posY && (this.tileAt(this.hitBox[0], this.hitBox[3]) & 0xFFFFFF80) == 0x0 && (this.tileAt(this.hitBox[2], this.hitBox[3]) & 0xFFFFFF80) == 0x0) {
								this.playAnim(52);
								this.nextAnim = 58;
								this.posY -= 60;
								this.loadHitBox();
								return true;
							}
							this.posY -= 60;
							this.loadHitBox();
						} else if (this.animId == 129) {
							// From 129, contact 60 px lower plays 61 and releases target.
							this.posY += 60;
							if (this.overlaps(other)) {
								this.playAnim(61);
								this.nextAnim = 0;
								this.target = null;
								this.posY -= 60;
								return true;
							}
							this.posY -= 60;
						} else if (this.animId == 19 || this.animId == -8) {
							// From 19 or -8, a sprite touched 10 px up whose posY is more than 20
							// px above the hero's is hit with type 12 through 20.
							this.posY -= 10;
							if (this.overlaps(other) && this.posY - other.posY > 20) {
								this.playAnim(20);
								this.nextAnim = -8;
								other.onHit(this, 12, 100);
								this.posY += 10;
								return true;
							}
							this.posY += 10;
						} else if (this.animId == -29) {
							// From -29, contact at head offset and 10 px on plays 21.
							this.posY += this.hitBox[1];
							this.posX += this.directed(10);
							if (this.overlaps(other)) {
								this.posY -= this.hitBox[1];
								this.posX -= this.directed(10);
								this.playAnim(21);
								this.nextAnim = -29;
								return true;
							}
							this.posY -= this.hitBox[1];
							this.posX -= this.directed(10);
						} else if (this.animId == 145) {
							this.loadAttackBox();
							if (other.isHitBy(this)) {
								other.onHit(this, 1, 100);
								return true;
							}
						} else if (this.animId != 61 && this.animId != 145) {
							// Other states grab a sprite touched 13 px ahead within 5 px
							// vertically: 36 toward 38, both turned, with hit type 9. In 61 the
							// attack box strikes with type 2 before frame 6 and type 1 after.
							boolean near = false;
							this.posX += this.directed(13);
							if (this.overlaps(other)) {
								near = true;
							}
							this.posX -= this.directed(13);
							if (near && Math.abs(other.posY - this.posY) <= 5) {
								this.playAnim(36);
								this.turnAround();
								this.nextAnim = 38;
								other.facingLeft = this.facingLeft;
								other.setPosition(this.posX, other.posY);
								other.onHit(this, 9, 100);
								this.target = other;
								return true;
							}
						} else {
							this.loadAttackBox();
							if (other.isHitBy(this)) {
								if (this.frameIndex < 6 && this.animId == 61) {
									other.onHit(this, 2, 100);
									MainCanvas.playSound(4);
									return true;
								}
								other.onHit(this, 1, 100);
								return true;
							}
						}
					}
					// In 96, contact 40 px up hits with type 12 through 20 and then back to 96.
					if (other.isAlive() && this.animId == 96) {
						this.posY -= 40;
						if (this.overlaps(other)) {
							this.playAnim(20);
							this.nextAnim = 96;
							other.onHit(this, 12, 100);
							this.posY += 40;
							return true;
						}
						this.posY += 40;
						break;
					}
					// In -16, contact pulls the sprite to the hero's x, plays 26 and hits it with
					// type 8 for 35. The cast needs every type 33 sprite reaching this line to be
					// a Chaser.
					if (other.isAlive() && this.animId == -16 && this.overlaps(other)) {
						other.setPosition(this.posX, other.posY);
						this.playAnim(26);
						this.nextAnim = -16;
						((Chaser) other).onHit(this, 8, 35);
						return true;
					}
					break;
				}
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Starts `action` toward `nextState` when key 4104 or 8224 is pressed and the head-height tile
	 * on that side allows it. That tile must be open when tileValue is itself 0 to 127, or else
	 * equal tileValue. velX keeps its size and takes the key's sign.
	 */
	private void tryDirectionalAction(final int action, final int nextState, final int tileValue) {
		if (MainCanvas.isKeyPressed(4104)) {
			int probeX = this.hitBox[0] - 1;
			if (this.facingLeft) {
				probeX = this.hitBox[2] + 1;
			}
			if ((tileValue & 0xFFFFFF80) == 0x0 && (this.tileAt(probeX, this.hitBox[1]) & 0xFFFFFF80) == 0x0 || this.tileAt(probeX, this.hitBox[1]) == tileValue) {
				this.playAnim(action);
				this.velX = -Math.abs(this.velX);
				this.nextAnim = nextState;
			}
		} else if (MainCanvas.isKeyPressed(8224)) {
			int probeX = this.hitBox[2] + 1;
			if (this.facingLeft) {
				probeX = this.hitBox[0] - 1;
			}
			if ((tileValue & 0xFFFFFF80) == 0x0 && (this.tileAt(probeX, this.hitBox[1]) & 0xFFFFFF80) == 0x0 || this.tileAt(probeX, this.hitBox[1]) == tileValue) {
				this.playAnim(action);
				this.velX = Math.abs(this.velX);
				this.nextAnim = nextState;
			}
		}
	}

	/**
	 * Moves along a row of tileValue. It acts only while the head tile equals tileValue, faces the
	 * pressed direction (12328 is 4104 | 8224), and plays action toward nextState when the tile
	 * ahead matches too.
	 */
	private void tryTurn(final int action, final int nextState, final int tileValue) {
		if (this.tileAt(0, this.hitBox[1]) != tileValue) {
			return;
		}
		if (MainCanvas.isKeyPressed(12328)) {
			this.facingLeft = MainCanvas.isKeyPressed(4104);
			if (this.tileAt(this.hitBox[2] + 1, this.hitBox[1]) == tileValue) {
				this.playAnim(action);
				this.nextAnim = nextState;
			}
		}
	}

	/**
	 * If either side key is pressed, plays `action` when it points against facing and otherAction
	 * when it matches, then queues nextState.
	 */
	private void tryTurnOrAct(final int action, final int otherAction, final int nextState) {
		if (MainCanvas.isKeyPressed(12328)) {
			if (this.facingLeft != MainCanvas.isKeyPressed(4104)) {
				this.playAnim(action);
			} else {
				this.playAnim(otherAction);
			}
			this.nextAnim = nextState;
		}
	}

	public final void applyPhysics() {
		// collides is off in 18 and 113. It is also off when a tile 1 spans the body's centre
		// line, which sets health to 0 outside the hang states 15, -29 and 16.
		this.collides = true;
		if (this.animId == 18 || this.animId == 113) {
			this.collides = false;
		}
		if (Sprite.traceLine(this.posX + (this.hitBox[0] + this.hitBox[2]) / 2, this.posY + this.hitBox[1], this.posX + (this.hitBox[0] + this.hitBox[2]) / 2, this.posY + this.hitBox[3], 1) == 1 && this.animId != 15 && this.animId != -29 && this.animId != 16) {
			this.health = 0;
			this.collides = false;
		}
		// On a type 7 platform, collision is on only during 11 to 13 while facing against the
		// platform.
		if (this.target != null && this.target.type == 7) {
			if (this.facingLeft != this.target.facingLeft && (this.animId == 11 || this.animId == 12 || this.animId == 13)) {
				this.collides = true;
			} else {
				this.collides = false;
			}
		}
		// Only animations 0 and above, and 93, are moved by move; negative ids keep their
		// position.
		if (this.type == 1 && (this.animId >= 0 || this.animId == 93)) {
			super.move();
		}
		// Leaving a type 7 platform this frame undoes the move and repeats it with collision on.
		if (this.target != null && this.target.type == 7 && !this.findTarget()) {
			this.collides = true;
			this.fixedX -= this.velX;
			this.fixedY -= this.velY;
			super.move();
			if (this.animId == 49) {
				this.snapToGround();
			}
		}
		final int wallTile;
		// When 74 or 18 moves off tile 4, -125 and -124 at head height, the hero aligns to the
		// wall on the side of travel and goes to -7 or 96.
		if ((this.animId == 74 || this.animId == 18) && this.velX != 0 && (wallTile = this.tileAt(this.hitBox[2], this.hitBox[1])) != 4 && wallTile != -125 && wallTile != -124) {
			if (this.velX > 0) {
				this.alignLeftOfWall();
			} else {
				this.alignRightOfWall();
			}
			if (this.animId == 74) {
				this.playAnim(-7);
			} else if (this.animId == 18) {
				this.playAnim(96);
			}
		}
		// 51 stops moving sideways when the leading head tile is not 4, setting the edge just
		// short of the tile boundary, and plays 58. For example, an edge at x 127 moving right
		// gives 127 % 20 = 7, so posX drops by 8 and the edge sits at 119.
		if (this.animId == 51) {
			if (this.velX > 0) {
				int probeX = this.hitBox[2];
				if (this.facingLeft) {
					probeX = this.hitBox[0];
				}
				if (this.tileAt(probeX, this.hitBox[1]) != 4) {
					this.posX -= (this.directed(probeX) + this.posX) % 20 + 1;
					this.fixedX = this.posX << 8;
					this.playAnim(58);
				}
			} else if (this.velX < 0) {
				int probeX = this.hitBox[0];
				if (this.facingLeft) {
					probeX = this.hitBox[2];
				}
				if (this.tileAt(probeX, this.hitBox[1]) != 4) {
					if (probeX + this.posX > 0) {
						this.posX += 20 - (this.directed(probeX) + this.posX) % 20;
					} else {
						this.posX += Math.abs(probeX + this.posX) % 20;
					}
					this.fixedX = this.posX << 8;
					this.playAnim(58);
				}
			}
		}
		// phase is restState plus 0 when the centre tile is not empty and the terrain code is not
		// 1, else plus 1. For example, restState 2 over an empty centre gives 3. The HUD is
		// redrawn only when phase changes.
		final int mode = !this.centerTileEmpty() && this.getTerrainCode() != 1 ? 0 : 1;
		if (this.restState + mode != this.phase) {
			this.phase = this.restState + mode;
			if (this.type == 1) {
				MainCanvas.drawHudAnim(1, this.phase, 0);
			}
		}
	}

	public final boolean isAlive() {
		return this.health > 0;
	}

	/**
	 * Knocks the hero back at 2 px per frame away from the attacker on each axis, and resets
	 * counter for the 34/39 count in updateFlightState. When dashing with a target, the target is set
	 * down reach pixels ahead, given bounds of 3 × reach either side and 42 up and down, and value
	 * 5.
	 */
	private void knockBack(final Sprite attacker) {
		if (this.dashing && this.health <= 0) {
			this.playAnim(39);
		} else {
			this.playAnim(34);
			// On foot nothing else ends the knockback, so the hero stands up after it.
			if ((this.flags & 0x20) == 0x0) {
				this.nextAnim = 0;
			}
			if (this.dashing && this.target != null) {
				final int cx = this.posX + Hero.reach;
				final int cy = this.posY;
				this.target.setPosition(cx, cy);
				this.target.flags &= 0xFFFFFFBF;
				this.target.flags &= 0xFFFFFF7F;
				this.target.boundsLeft = cx - Hero.reach * 3;
				this.target.boundsTop = cy - 42;
				this.target.boundsRight = cx + Hero.reach * 3;
				this.target.boundsBottom = cy + 42;
				this.target.activate();
				this.target.stateValue = 5;
				this.target = null;
			}
			this.dashing = false;
		}
		// Each axis is set on its own, and an equal coordinate leaves that velocity unchanged.
		if (this.posX > attacker.posX) {
			this.velX = 512;
		} else if (this.posX < attacker.posX) {
			this.velX = -512;
		}
		if (this.posY > attacker.posY) {
			this.velY = 512;
		} else if (this.posY < attacker.posY) {
			this.velY = -512;
		}
		this.tick = 0;
	}

	/**
	 * Flight-mode state machine, run from update while flag 0x20 is set. Transitions happen on
	 * animFinished, and on every frame in 1, 11, 12, 13, 32 and 34.
	 */
	private void updateFlightState() {
		if (this.animFinished || this.animId == 1 || this.animId == 11 || this.animId == 12 || this.animId == 34 || this.animId == 13 || this.animId == 32 || this.animId == 32) {
			// Velocities are kept from before playAnim so that some branches below can put them
			// back.
			final int savedVelX = this.velX;
			final int savedVelY = this.velY;
			if (this.nextAnim != -1) {
				switch (this.animId) {
					// Ending 0 flips facing.
					case 0: {
						this.facingLeft = !this.facingLeft;
						break;
					}
					case 3:
					// Ending 3 or 36 clears input and switches to screen 6.
					case 36: {
						this.resetInput();
						MainCanvas.setScreen(6);
						break;
					}
					default:
						break;
				}
				this.playAnim(this.nextAnim);
				if (this.animId == 32) {
					this.velX = savedVelX;
				}
				// While grabbing, the hero flies at 3 px per frame toward target, with velY chosen
				// so both axes arrive together. For example, a target 30 px right and 12 px up
				// gives 10 steps and velY -(12 / 10 << 8) = -256.
				if (this.grabbing) {
					if (this.target.posX < this.posX) {
						this.velX = -768;
					} else if (this.target.posX > this.posX) {
						this.velX = 768;
					} else {
						this.velX = 0;
					}
					if (this.velX != 0) {
						final int steps = (this.target.posX - this.posX) / (this.velX >> 8);
						if (this.posY > this.target.posY && steps != 0) {
							this.velY = -((this.posY - this.target.posY) / steps << 8);
						} else if (this.posY < this.target.posY && steps != 0) {
							this.velY = (this.target.posY - this.posY) / steps << 8;
						} else {
							this.velY = 0;
						}
					}
					this.accelX = 0;
					this.accelY = 0;
				} else if (this.nextAnim == 1) {
					// Otherwise the queued animation sets a base speed: 767 or 769 on the matching
					// axis, or the saved velX for 32.
					this.velX = this.directed(767);
				} else if (this.nextAnim == 11) {
					this.velY = -769;
				} else if (this.nextAnim == 12) {
					this.velY = 769;
				} else if (this.nextAnim == 32) {
					this.velX = savedVelX;
				}
			}
			switch (this.animId) {
				case -10: {
					this.playAnim(18);
					break;
				}
				case 1:
				case 11:
				case 12: {
					// In 1, 11 and 12 nextAnim is cleared every frame, so only the branch taken
					// this frame queues anything.
					this.nextAnim = -1;
					if (this.grabbing) {
						this.handleHold();
						return;
					}
					if (this.dashing) {
						this.playAnim(32);
						this.velY = 0;
						this.velX = this.runSpeed << 8;
						return;
					}
					// Key 4104 keeps velX at least 769 leftward. When facing left it accelerates
					// by calcPushForce; otherwise the hero turns through 0 toward 1.
					if (MainCanvas.isKeyPressed(4104)) {
						this.aimedLeft = true;
						this.aimedUp = false;
						if (this.animId != 1) {
							this.playAnim(1);
						}
						if (this.velX <= 0 && this.velX > -769) {
							this.velX = -769;
						}
						// With forceAngle above 0, applyThrust steers along an angle instead of axis
						// input.
						if (this.forceAngle > 0) {
							this.applyThrust(true);
							break;
						}
						// Speed past the ±64 floor builds only when the last input axis had the
						// opposite sign, and it is capped at 685.
						if (this.facingLeft) {
							this.velY = savedVelY;
							this.accelX = -calcPushForce(this.velX);
							this.accelY = 0;
							if (this.holdingX && this.velX > -64) {
								this.velX = -64;
							} else if (this.holdingX && this.inputAxis > 0) {
								this.velX += this.accelX;
								if (this.velX < -685) {
									this.velX = -685;
								}
							}
						} else {
							this.playAnim(0);
							this.nextAnim = 1;
						}
						this.applyFriction(false);
						break;
					}
					if (MainCanvas.isKeyPressed(8224)) {
						this.aimedLeft = true;
						this.aimedUp = false;
						if (this.animId != 1) {
							this.playAnim(1);
						}
						if (this.velX >= 0 && this.velX < 769) {
							this.velX = 769;
						}
						if (this.forceAngle > 0) {
							this.applyThrust(false);
							break;
						}
						if (!this.facingLeft) {
							this.velY = savedVelY;
							this.accelY = 0;
							this.accelX = calcPushForce(this.velX);
							if (this.holdingX && this.velX < 64) {
								this.velX = 64;
							} else if (this.holdingX && this.inputAxis < 0) {
								this.velX += this.accelX;
								if (this.velX > 685) {
									this.velX = 685;
								}
							}
						} else {
							this.playAnim(0);
							this.nextAnim = 1;
						}
						this.applyFriction(false);
						break;
					}
					if (MainCanvas.isKeyPressed(16386)) {
						this.aimedUp = true;
						this.aimedLeft = false;
						if (this.animId != 11) {
							this.playAnim(11);
						}
						if (this.velY > -769) {
							this.velY = -769;
						}
						this.accelY = -calcPushForce(this.velY);
						this.velX = savedVelX;
						if (this.holdingY && this.velY > -64) {
							this.velY = -64;
						} else if (this.holdingY && this.inputAxis > 0) {
							this.velY += this.accelY;
							if (this.velY < -685) {
								this.velY = -685;
							}
						}
						this.applyFriction(true);
						break;
					}
					if (MainCanvas.isKeyPressed(32896)) {
						this.aimedUp = true;
						this.aimedLeft = false;
						if (this.animId != 12) {
							this.playAnim(12);
						}
						if (this.velY < 769) {
							this.velY = 769;
						}
						this.velX = savedVelX;
						this.accelY = calcPushForce(this.velY);
						if (this.holdingY && this.velY < 64) {
							this.velY = 64;
						} else if (this.holdingY && this.inputAxis < 0) {
							this.velY += this.accelY;
							if (this.velY > 685) {
								this.velY = 685;
							}
						}
						this.applyFriction(true);
						break;
					}
					if (MainCanvas.isKeyPressed(65552)) {
						boolean canFire = true;
						// canFire is false when the cell reach px ahead and 21 px up is open.
						// After a shot the hero returns to 13 only when that cell blocks, and to 1
						// otherwise.
						if ((this.tileAt(Hero.reach, -21) & 0xFFFFFF80) == 0x0) {
							canFire = false;
						}
						final Sprite candidate;
						if (this.target == null && (candidate = this.findNearbyTarget(80, 40, 50)) != null && candidate.type == 33) {
							this.target = candidate;
						}
						if (this.target != null && this.target.type == 33 && (this.facingLeft == this.target.facingLeft || (this.facingLeft && this.target.posX < this.posX) || (!this.facingLeft && this.target.posX > this.posX))) {
							this.grabbing = true;
							this.tick = 0;
							this.nextAnim = 1;
							return;
						}
						// A shot needs canAct and no ready scene; it aims at findAimTarget's
						// choice, or null.
						if (this.canAct && !MainCanvas.sceneReady) {
							this.canAct = false;
							this.playAnim(2);
							Sprite.fireProjectile(this, this.findAimTarget());
							MainCanvas.playSound(6);
						}
						if (canFire) {
							this.nextAnim = 13;
							break;
						}
						this.nextAnim = 1;
						break;
					}
					if (!this.holdingX) {
						this.applyFriction(true);
					}
					if (!this.holdingY) {
						this.applyFriction(false);
					}
					// With no motion, no input and an open cell 19 px below, the hero plays 20,
					// which leads to 13.
					if (this.velY == 0 && this.velX == 0 && this.accelX == 0 && this.accelY == 0 && !MainCanvas.sceneReady && !this.holdingX && !this.holdingY && (this.tileAt(0, 19) & 0xFFFFFF80) == 0x0) {
						this.playAnim(20);
					}
					break;
				}
				case 2: {
					this.playAnim(1);
					break;
				}
				case 7: {
					this.playAnim(3);
					this.nextAnim = -2;
					break;
				}
				case 13: {
					// 13 handles the same grab and dash cases as 1. Side keys call turnAim,
					// vertical keys call leapAway, and it stays in 13 while still or facing a
					// blocking cell.
					if (this.grabbing) {
						this.handleHold();
						return;
					}
					if (this.dashing) {
						this.playAnim(32);
						this.velY = 0;
						this.velX = this.runSpeed << 8;
						return;
					}
					if (MainCanvas.isKeyPressed(4104)) {
						this.turnAim(true);
						break;
					}
					if (MainCanvas.isKeyPressed(8224)) {
						this.turnAim(false);
						break;
					}
					if (MainCanvas.isKeyPressed(16386)) {
						this.leapAway(true);
						break;
					}
					if (MainCanvas.isKeyPressed(32896)) {
						this.leapAway(false);
						break;
					}
					if (MainCanvas.isKeyPressed(65552)) {
						final Sprite candidate;
						if (this.target == null && (candidate = this.findNearbyTarget(80, 40, 50)) != null && candidate.type == 33) {
							this.target = candidate;
						}
						if (this.target != null && this.target.type == 33 && (this.facingLeft == this.target.facingLeft || (this.facingLeft && this.target.posX < this.posX) || (!this.facingLeft && this.target.posX > this.posX))) {
							this.grabbing = true;
							this.tick = 0;
							if (Math.abs(this.target.posX - this.posX) > 8) {
								this.playAnim(21);
								this.nextAnim = 1;
								break;
							}
							this.nextAnim = 13;
							break;
						}
						if (this.canAct && !MainCanvas.sceneReady) {
							this.canAct = false;
							this.playAnim(14);
							MainCanvas.playSound(6);
							Sprite.fireProjectile(this, this.findAimTarget());
						}
						this.nextAnim = 13;
						break;
					}
					if ((this.velX == 0 && this.velY == 0 || (this.tileAt(Hero.reach, -21) & 0xFFFFFF80) != 0x0) && !MainCanvas.sceneReady) {
						break;
					}
					this.playAnim(1);
					break;
				}
				case 18:
				// 18 and 24 end a hold: target gets hit type 24 from itself and is released.
				case 24: {
					this.playAnim(13);
					this.target.onHit(this.target, 24, 100);
					this.target = null;
					this.grabbing = false;
					break;
				}
				case 20: {
					this.playAnim(13);
					break;
				}
				case 32: {
					// Dashing in 32 faces right only. Vertical keys steer at 256 per frame up to
					// 1370, and fire needs canAct.
					if (this.facingLeft) {
						this.facingLeft = false;
						return;
					}
					this.aimedUp = false;
					this.aimedLeft = false;
					if (MainCanvas.isKeyPressed(16386)) {
						this.aimedUp = true;
						if (this.velY > 0 && !this.holdingY) {
							this.velY = 0;
						}
						this.accelY = -256;
						if (this.holdingY) {
							if (this.velY > -64) {
								this.velY = -64;
							}
							if (this.inputAxis > 0) {
								this.velY += this.accelY;
								if (this.velY < -1370) {
									this.velY = -1370;
								}
							}
						}
					} else if (MainCanvas.isKeyPressed(32896)) {
						this.aimedUp = true;
						if (this.velY < 0 && !this.holdingY) {
							this.velY = 0;
						}
						this.accelY = 256;
						if (this.holdingY) {
							if (this.velY < 64) {
								this.velY = 64;
							}
							if (this.inputAxis < 0) {
								this.velY += this.accelY;
								if (this.velY > 1370) {
									this.velY = 1370;
								}
							}
						}
					} else if (MainCanvas.isKeyPressed(4104)) {
						if (this.velX > this.runSpeed << 8) {
							this.accelX = -256;
						} else {
							this.velX = this.runSpeed << 8;
							this.accelX = 0;
						}
						this.accelY = 0;
						this.applyFriction(false);
						this.aimedLeft = true;
					} else if (MainCanvas.isKeyPressed(8224)) {
						this.accelX = 256;
						this.accelY = 0;
						this.applyFriction(false);
						this.aimedLeft = true;
					} else if (MainCanvas.isKeyPressed(65552)) {
						if (this.canAct) {
							this.canAct = false;
							this.playAnim(33);
							this.nextAnim = 32;
							this.velX = savedVelX;
							MainCanvas.playSound(6);
							Sprite.fireProjectile(this, this.findAimTarget());
						}
					} else {
						this.applyFriction(false);
					}
					// With side input and no steering, velX is set outright: walkSpeed with key
					// 4104, maxSpeed otherwise, or runSpeed for a non-positive axis. Without side
					// input it eases toward walkSpeed.
					if (this.holdingX && this.forceAngle == 0) {
						this.accelX = 0;
						if (this.inputAxis > 0) {
							if (MainCanvas.isKeyPressed(4104)) {
								this.velX = this.walkSpeed << 8;
							} else {
								this.velX = this.maxSpeed << 8;
							}
						} else if (this.inputAxis <= 0) {
							this.velX = this.runSpeed << 8;
						}
					} else if (!this.aimedLeft) {
						if (this.velX > this.walkSpeed << 8) {
							this.accelX = -256;
						} else {
							this.accelX = 256;
						}
					}
					this.aimedLeft = true;
					break;
				}
				case 34:
				case 39: {
					// After 34 or 39, the hero gets 6 frames of friction on both axes, then dies
					// into 36 or 3 or recovers to 13.
					if (++this.tick < 6) {
						this.applyFriction(true);
						this.applyFriction(false);
						break;
					}
					this.tick = 0;
					if (this.health <= 0) {
						if (this.dashing) {
							this.playAnim(36);
						} else {
							this.playAnim(3);
						}
						this.nextAnim = -2;
						break;
					}
					this.playAnim(13);
					break;
				}
				default:
					break;
			}
		}
		// After a shot, gauge 11 stays at 0 for 10 ticks, fills as (tick - 8) >> 1 up to 10 at
		// tick 29, and canAct returns at 30. tick is also used by the knockback count and
		// handleHold, which move this timer as well.
		if (!this.canAct) {
			++this.tick;
			if (this.tick < 10) {
				MainCanvas.drawHudAnim(11, 0, 10);
				MainCanvas.drawHudAnim(3, 0, 4);
				return;
			}
			if (this.tick < 30) {
				MainCanvas.drawHudAnim(11, this.tick - 10 + 2 >> 1, 10);
				MainCanvas.drawHudAnim(3, 0, 4);
				return;
			}
			this.tick = 0;
			this.canAct = true;
			MainCanvas.drawHudAnim(11, 10, 10);
		}
	}

	/**
	 * A side key opposite the facing only turns. The key matching it plays 21 toward 1 with velX
	 * directed(768) + 1, about 3 px per frame.
	 */
	private void turnAim(final boolean left) {
		if (this.facingLeft != left) {
			this.facingLeft = !this.facingLeft;
			return;
		}
		this.playAnim(21);
		this.nextAnim = 1;
		this.velX = this.directed(768) + 1;
	}

	/**
	 * Plays 21 and queues 11 with velY -767 when toLeft, or 12 with velY 769 otherwise.
	 */
	private void leapAway(final boolean toLeft) {
		this.playAnim(21);
		if (toLeft) {
			this.nextAnim = 11;
			this.velY = -767;
			return;
		}
		this.nextAnim = 12;
		this.velY = 769;
	}

	/**
	 * Turns instead if facing differs. Otherwise acceleration follows forceAngle, each
	 * axis scaled by calcPushForce of its own speed.
	 */
	private void applyThrust(final boolean left) {
		if (this.facingLeft != left) {
			this.playAnim(0);
			this.nextAnim = 1;
			return;
		}
		// Thrust to the left adds 180° to forceAngle; for example, 30 becomes 210.
		final int thrustAngle = left ? this.forceAngle + 180 : this.forceAngle;
		final int sinA = MainCanvas.trig(thrustAngle, true);
		final int cosA = MainCanvas.trig(thrustAngle, false);
		// calcPushForce shrinks as speed grows, so thrust on an axis fades out near 5 px per
		// frame.
		this.accelX = calcPushForce(this.velX) * cosA >> 8;
		this.accelY = -(calcPushForce(this.velY) * sinA >> 8);
	}

	/**
	 * Brakes one axis by 64 per call and zeroes its acceleration. Under 64 the speed snaps to 0
	 * unless that axis is held; for example, velX 100 drops to 36 and then to 0.
	 */
	private void applyFriction(final boolean horizontal) {
		if (horizontal) {
			if (this.velX > 0) {
				this.accelX = 0;
				this.velX -= 64;
			} else if (this.velX < 0) {
				this.accelX = 0;
				this.velX += 64;
			}
			if (Math.abs(this.velX) < 64 && !this.holdingX) {
				this.velX = 0;
			}
		} else {
			if (this.velY > 0) {
				this.accelY = 0;
				this.velY -= 64;
			} else if (this.velY < 0) {
				this.accelY = 0;
				this.velY += 64;
			}
			if (Math.abs(this.velY) < 64 && !this.holdingY) {
				this.velY = 0;
			}
		}
	}

	/**
	 * Clears flight input, steering, bounds and grab state. saveState calls it in specialLevel,
	 * and updateFlightState calls it when 3 or 36 ends.
	 */
	private void resetInput() {
		this.canAct = true;
		this.forceAngle = 0;
		this.holdingX = false;
		this.holdingY = false;
		this.inputAxis = 0;
		this.currentZoneIndex = 0;
		this.grabbing = false;
		this.forceEdgeRange = 0;
		this.leftBound = 0;
		this.rightBound = 0;
		this.forceZoneIndex = 0;
	}

	/**
	 * Returns the first active type 33 sprite without flag 0x40 and not in 22 or 23 that lies
	 * within rangeX horizontally and on the facing side. The hero may be at most rangeUp above it
	 * and rangeDown below it. Returns null if there is none.
	 */
	private Sprite findNearbyTarget(final int rangeX, final int rangeUp, final int rangeDown) {
		for (int idx = 0; idx < Sprite.activeList.size(); ++idx) {
			final Sprite other;
			if ((other = (Sprite) Sprite.activeList.elementAt(idx)).type == 33 && (other.flags & 0x40) == 0x0) {
				final int ox = other.posX;
				final int oy = other.posY;
				if (this.posY <= oy + rangeDown && Math.abs(ox - this.posX) <= rangeX && this.posY >= oy - rangeUp && ((!this.facingLeft && this.posX <= other.posX) || (this.facingLeft && this.posX >= other.posX)) && other.animId != 23 && other.animId != 22) {
					return other;
				}
			}
		}
		return null;
	}

	/**
	 * While touching target, hits it with type 23 and pulls it 10 px ahead through 18 when facings
	 * differ, or carries it 20 px ahead through 24 otherwise. After more than 20 frames without
	 * contact, the hold is dropped.
	 */
	private void handleHold() {
		if (this.overlaps(this.target)) {
			if (this.facingLeft != this.target.facingLeft) {
				this.target.onHit(this.target, 23, 100);
				this.playAnim(18);
				this.target.setPosition(this.posX + this.directed(10), this.posY);
			} else {
				this.playAnim(24);
				this.target.setPosition(this.posX + this.directed(20), this.posY);
			}
			this.tick = 0;
			return;
		}
		++this.tick;
		if (this.tick > 20) {
			this.grabbing = false;
			this.target = null;
		}
	}

	/**
	 * Chooses a shot target among active sprites of types 33, 8 and 5, and type 10 in animation 4.
	 * They must be on the facing side, within 15° of straight right, or of straight left when
	 * facing left.
	 */
	private Sprite findAimTarget() {
		final int px = this.posX;
		final int py = this.posY;
		int bestIdx = -1;
		for (int idx = 0; idx < Sprite.activeList.size(); ++idx) {
			final Sprite other;
			// The aim point is the box's centre x, and its centre y in animation 1 or posY - 8
			// otherwise.
			if ((other = (Sprite) Sprite.activeList.elementAt(idx)).type == 33 || other.type == 8 || (other.type == 10 && other.animId == 4) || other.type == 5) {
				final int tx = other.posX + (other.hitBox[0] + other.hitBox[2]) / 2;
				final int ty;
				if (this.animId == 1) {
					ty = other.posY + (other.hitBox[1] + other.hitBox[3]) / 2;
				} else {
					ty = other.posY - 8;
				}
				final int angleTo;
				if (((angleTo = MainCanvas.atan2Degrees(tx - px, ty - py)) <= 15 || Math.abs(angleTo - 360) <= 15 || (this.facingLeft && Math.abs(angleTo - 180) <= 15)) && ((this.facingLeft && other.posX < this.posX) || (!this.facingLeft && other.posX > this.posX))) {
					// Type 5 and type 10 always take over. Type 8 takes over unless the current
					// pick is type 5, and type 33 unless it is type 8. Among equals, the later
					// sprite in activeList wins.
					if (other.type == 5) {
						bestIdx = other.index;
					} else if (other.type == 8) {
						if (bestIdx == -1) {
							bestIdx = other.index;
						} else if (Sprite.sprites[bestIdx].type != 5) {
							bestIdx = other.index;
						}
					} else if (other.type == 33) {
						if (bestIdx == -1) {
							bestIdx = other.index;
						} else if (Sprite.sprites[bestIdx].type != 8) {
							bestIdx = other.index;
						}
					} else {
						bestIdx = other.index;
					}
				}
			}
		}
		if (bestIdx != -1) {
			return Sprite.sprites[bestIdx];
		}
		return null;
	}

	/**
	 * Flight movement. Speed is capped first, then walls and steps are probed probeX ahead, then X and
	 * Y move separately, each only when its leading probes are open.
	 */
	private void updateFlight() {
		// While not bouncing, the speed limit maxV is 1370, or walkSpeed or maxSpeed shifted by 8
		// when dashing.
		if (!this.bouncing) {
			int maxV;
			if (this.dashing) {
				if (!MainCanvas.isKeyPressed(8224) && !this.holdingX && !this.lockedFlag) {
					maxV = this.walkSpeed << 8;
				} else {
					maxV = this.maxSpeed << 8;
				}
			} else {
				maxV = 1370;
			}
			// Steered flight adds acceleration, then rescales the total speed along forceAngle.
			if (this.forceAngle > 0) {
				this.velX += this.accelX;
				this.velY += this.accelY;
				boolean keepSpeed = true;
				if (!this.dashing) {
					// Moving along a bound toward its edge, within forceEdgeRange, zeroes velY and
					// skips the rescale.
					if (this.accelY != 0 && !this.facingLeft && this.aimedLeft) {
						if (Sprite.player.forceEdgeRange != 0 && Math.abs(this.posX - this.leftBound) < Sprite.player.forceEdgeRange) {
							this.velY = 0;
							keepSpeed = false;
						}
					} else if (this.accelY != 0 && this.facingLeft && this.aimedLeft) {
						if (Sprite.player.forceEdgeRange != 0 && Math.abs(this.posX - this.rightBound) < Sprite.player.forceEdgeRange) {
							this.velY = 0;
							keepSpeed = false;
						}
					}
				}
				if (keepSpeed) {
					// velX and velY stay small enough here for their squares to fit in an int.
					final int velXSq = this.velX * this.velX;
					final int velYSq = this.velY * this.velY;
					if (velXSq + velYSq > 0) {
						this.speed = MainCanvas.isqrt(velXSq + velYSq);
					} else {
						this.speed = 0;
					}
					// In steered flight speed is capped at three quarters of maxV (1027 when not
					// dashing) and shared out along forceAngle, keeping each axis's sign.
					if (this.speed >= maxV * 3 / 4) {
						this.speed = maxV * 3 / 4;
					}
					final int sinA = MainCanvas.trig(this.forceAngle, true);
					final int cosA = MainCanvas.trig(this.forceAngle, false);
					if (this.accelX > 0) {
						this.velX = Math.abs(cosA) * this.speed >> 8;
					} else if (this.accelX < 0) {
						this.velX = -(Math.abs(cosA) * this.speed >> 8);
					}
					if (this.accelY > 0) {
						this.velY = Math.abs(sinA) * this.speed >> 8;
					} else if (this.accelY < 0) {
						this.velY = -(Math.abs(sinA) * this.speed >> 8);
					}
				}
			} else {
				// Unsteered flight adds acceleration on each axis and clamps to ±maxV. A dash adds
				// accelX only every dashDelay frames.
				this.speed = 0;
				if (this.dashing) {
					this.stateAux++;
					if (this.dashDelay > 0 && this.stateAux % this.dashDelay == 0) {
						this.velX += this.accelX;
						this.stateAux = 0;
					}
				} else {
					this.velX += this.accelX;
				}
				if (this.velX > maxV) {
					this.velX = maxV;
				} else if (this.velX < -maxV) {
					this.velX = -maxV;
				}
				this.velY += this.accelY;
				if (this.velY > maxV) {
					this.velY = maxV;
				} else if (this.velY < -maxV) {
					this.velY = -maxV;
				}
			}
		} else {
			// A bounce lasts two frames of horizontal friction, counted in stateValue.
			++this.stateValue;
			this.applyFriction(true);
			if (this.stateValue >= 2) {
				this.bouncing = false;
				this.stateValue = 0;
			}
		}
		// Dashing probes 32 px ahead and slides 2 px per frame; otherwise the probe is reach and
		// the slide 3.
		final int probeX = this.dashing ? 32 : Hero.reach;
		boolean blocked = false;
		final int slideSpeed = this.dashing ? 2 : 3;
		// A wall ahead at head or foot height (-126 excepted) triggers the step search below.
		if (this.aimedLeft && (((this.tileAt(probeX, -21) & 0xFFFFFF80) != 0x0 && this.tileAt(probeX, -21) != -126) || ((this.tileAt(probeX, 0) & 0xFFFFFF80) != 0x0 && this.tileAt(probeX, 0) != -126))) {
			int stepDown = 0;
			if ((this.tileAt(probeX + 6, 0) & 0xFFFFFF80) != 0x0 || (this.tileAt(probeX + 6, -21) & 0xFFFFFF80) != 0x0) {
				// Searches downward in 4 px steps up to 40 px for an opening. A step of 20 px or
				// less is taken by moving down at slideSpeed px per frame.
				while (stepDown < 40) {
					stepDown += 4;
					if ((this.tileAt(probeX + 8, stepDown) & 0xFFFFFF80) == 0x0) {
						break;
					}
				}
				if (stepDown > 0 && stepDown <= 20 && ((this.tileAt(probeX + 8, -10 + stepDown) & 0xFFFFFF80) == 0x0 || (this.tileAt(probeX, 0) & 0xFFFFFF80) == 0x0)) {
					this.velY = slideSpeed << 8;
					this.velX = 0;
					blocked = true;
				}
			}
			// If no downward slide was taken, a search upward in 4 px steps to 40 px makes a rise
			// of 20 px or less into an upward slide.
			int stepUp = 0;
			if (!blocked && ((this.tileAt(probeX + 6, -21) & 0xFFFFFF80) != 0x0 || (this.tileAt(probeX + 6, 0) & 0xFFFFFF80) != 0x0)) {
				while (stepUp > -40) {
					stepUp -= 4;
					if ((this.tileAt(probeX + 8, -21 + stepUp) & 0xFFFFFF80) == 0x0) {
						break;
					}
				}
				if (stepUp < 0 && stepUp >= -20) {
					this.velY = -(slideSpeed << 8);
					this.velX = 0;
					blocked = true;
				}
			}
		} else if (this.aimedUp) {
			// Steered flight near side walls slides along the steering direction as the vertical
			// keys request.
			if (this.forceAngle > 0) {
				if ((this.tileAt(probeX - 4, 0) & 0xFFFFFF80) != 0x0 || (this.tileAt(-probeX + 4, 0) & 0xFFFFFF80) != 0x0 || (this.tileAt(probeX - 4, -21) & 0xFFFFFF80) != 0x0 || (this.tileAt(-probeX + 4, -21) & 0xFFFFFF80) != 0x0) {
					final int cosA = MainCanvas.trig(this.forceAngle, false);
					if (MainCanvas.isKeyPressed(32896)) {
						if (this.forceAngle < 90) {
							this.velX = -slideSpeed * cosA;
						} else {
							this.velX = slideSpeed * cosA;
						}
					} else if (MainCanvas.isKeyPressed(16386)) {
						if (this.forceAngle < 90) {
							this.velX = slideSpeed * cosA;
						} else {
							this.velX = -slideSpeed * cosA;
						}
					}
					// lastNudgeY holds a posY, so the 5 px sideways nudge happens once per
					// distinct posY.
					if (Hero.lastNudgeY != this.posY) {
						if (this.velX > 0) {
							this.setPosition(this.posX + 5, this.posY);
						} else if (this.velX < 0) {
							this.setPosition(this.posX - 5, this.posY);
						}
						Hero.lastNudgeY = this.posY;
					}
				}
			} else if (((this.tileAt(probeX, 4) & 0xFFFFFF80) != 0x0 && this.tileAt(probeX, 4) != -126) || ((this.tileAt(-probeX, 4) & 0xFFFFFF80) != 0x0 && this.tileAt(-probeX, 4) != -126)) {
				// Unsteered, a blocking tile by the feet or head on either side pushes the hero
				// forward at the slide speed when the cell far ahead is open.
				if ((this.tileAt(probeX << 2, -21) & 0xFFFFFF80) == 0x0) {
					this.velX = this.directed(slideSpeed << 8);
				}
			} else if ((((this.tileAt(probeX, -23) & 0xFFFFFF80) != 0x0 && this.tileAt(probeX, -23) != -126) || ((this.tileAt(-probeX, -23) & 0xFFFFFF80) != 0x0 && !this.flipped && this.tileAt(-probeX, -23) != -126)) && (this.tileAt(probeX << 2, 0) & 0xFFFFFF80) == 0x0) {
				this.velX = this.directed(slideSpeed << 8);
			}
			// A live dash never stalls: a stopped velX becomes runSpeed, and a slow forward one
			// becomes walkSpeed.
			if (this.dashing && this.health > 0 && this.forceAngle == 0) {
				if (this.velX == 0) {
					this.velX = this.runSpeed << 8;
				} else if (this.velX > 0 && this.velX < this.walkSpeed << 8) {
					this.velX = this.walkSpeed << 8;
				}
			}
		}
		// The horizontal move happens when the leading probe is open. A wall behind reverses
		// motion toward it and zeroes velY.
		if ((this.tileAt(probeX, -17) & 0xFFFFFF80) == 0x0 && this.velX >= 0 || (this.tileAt(probeX, -4) & 0xFFFFFF80) == 0x0 && this.velX <= 0) {
			if ((this.tileAt(-probeX, -17) & 0xFFFFFF80) != 0x0) {
				if (this.facingLeft) {
					if (this.velX > 0) {
						this.velX = -this.velX;
						this.velY = 0;
					}
				} else if (this.velX < 0) {
					this.velX = -this.velX;
					this.velY = 0;
				}
			}
			this.fixedX += this.velX;
			this.posX = this.fixedX >> 8;
		} else if ((this.tileAt(probeX, -17) & 0xFFFFFF80) != 0x0 && this.velX > 0 && (this.animId == 1 || this.animId == 33 || this.animId == 32) && !this.bouncing) {
			// Hitting a wall while moving right in 1, 33 or 32 starts a bounce. Unsteered, facing
			// right with space behind, the hero is pushed back 10 px (2 px when moving vertically)
			// and velX is halved and reversed. Steered, it is pushed back 10 px.
			this.bouncing = true;
			if (!this.charging && !this.flipped && this.forceAngle == 0 && !this.facingLeft) {
				if ((this.tileAt(-probeX, -17) & 0xFFFFFF80) == 0x0) {
					if (this.velY == 0) {
						this.setPosition(this.posX - 10, this.posY);
					} else {
						this.setPosition(this.posX - 2, this.posY);
					}
					if (!this.facingLeft) {
						this.velX = -(this.velX >> 1);
					}
				}
			} else if (this.forceAngle > 0) {
				this.setPosition(this.posX - 10, this.posY);
				if (this.dashing) {
					this.bouncing = false;
				}
			}
			if ((this.tileAt(0, -17) & 0xFFFFFF80) != 0x0) {
				this.setPosition(this.posX, this.posY + 2);
			}
			this.grabbing = false;
		} else if ((this.tileAt(probeX, -4) & 0xFFFFFF80) != 0x0 && this.velX < 0 && (this.animId == 1 || this.animId == 33 || this.animId == 32) && !this.bouncing) {
			// The same bounce applies when moving left, mirrored.
			this.bouncing = true;
			if (!this.charging && !this.flipped && this.forceAngle == 0 && this.facingLeft) {
				if ((this.tileAt(-probeX, -4) & 0xFFFFFF80) == 0x0) {
					if (this.velY == 0) {
						this.setPosition(this.posX + 10, this.posY);
					} else {
						this.setPosition(this.posX + 2, this.posY);
					}
					this.velX = -(this.velX >> 1);
				}
			} else if (this.forceAngle > 0) {
				this.setPosition(this.posX + 10, this.posY);
				if (this.dashing) {
					this.bouncing = false;
				}
			}
			if ((this.tileAt(0, -4) & 0xFFFFFF80) != 0x0) {
				this.setPosition(this.posX, this.posY - 2);
			}
			this.grabbing = false;
		}
		boolean vertBlock = false;
		// Vertical movement happens only when both probes on the leading side are open: head
		// probes while rising, foot probes while falling.
		if (((this.tileAt(probeX - 4, -21) & 0xFFFFFF80) == 0x0 && (this.tileAt(-probeX + 2, -21) & 0xFFFFFF80) == 0x0 && this.velY <= 0) || ((this.tileAt(probeX - 4, 0) & 0xFFFFFF80) == 0x0 && (this.tileAt(-probeX + 2, 0) & 0xFFFFFF80) == 0x0 && this.velY >= 0)) {
			this.fixedY += this.velY;
			this.posY = this.fixedY >> 8;
		}
		// Hitting a ceiling while rising pushes the hero 4 px down and stops it, unless a step
		// slide is in progress.
		if (((this.tileAt(probeX - 4, -21) & 0xFFFFFF80) != 0x0 || (this.tileAt(-probeX + 2, -21) & 0xFFFFFF80) != 0x0) && this.velY < 0 && !blocked) {
			if ((this.tileAt(0, 0) & 0xFFFFFF80) == 0x0) {
				this.setPosition(this.posX, this.posY + 4);
				if (!blocked) {
					this.velY = 0;
				}
				vertBlock = true;
			}
			this.grabbing = false;
		}
		// Hitting the floor pushes the hero 4 px up and stops it, under the same slide condition.
		if (((this.tileAt(probeX - 4, 0) & 0xFFFFFF80) != 0x0 || (this.tileAt(-probeX + 2, 0) & 0xFFFFFF80) != 0x0) && ((this.velY > 0 && !blocked) || (this.velY < 0 && !vertBlock))) {
			if ((this.tileAt(0, -21) & 0xFFFFFF80) == 0x0) {
				this.setPosition(this.posX, this.posY - 4);
				if (!blocked) {
					this.velY = 0;
				}
			}
			this.grabbing = false;
		}
		// The aim flags last one frame.
		this.aimedLeft = false;
		this.aimedUp = false;
	}

	/**
	 * Thrust scale from speed. It is 80 at rest, 32 at 769 (3 px per frame), 0 at 1280 to 1535,
	 * and negative from 1536 upward.
	 */
	private static int calcPushForce(final int v) {
		return 16 * (5 - (Math.abs(v) >> 8));
	}

	/**
	 * Hangs the eight nodes 20 px apart straight down from the attack box's lower corner, in 1/256
	 * px and with zero velocity.
	 */
	private void initRope() {
		this.loadAttackBox();
		for (int idx = 0; idx < 8; ++idx) {
			Hero.ropeNodes[idx][0] = this.posX + this.directed(Sprite.attackBox[0]) << 8;
			Hero.ropeNodes[idx][1] = this.posY + Sprite.attackBox[3] + idx * 20 << 8;
			Hero.ropeNodes[idx][2] = 0;
			Hero.ropeNodes[idx][3] = 0;
			Hero.ropeNodes[idx][4] = 0;
			Hero.ropeNodes[idx][5] = 0;
		}
	}

	// pulls each rope node towards the node above it
	private static void simulateRope(final int anchorX, final int anchorY) {
		Hero.ropeNodes[0][0] = anchorX << 8;
		Hero.ropeNodes[0][1] = anchorY << 8;
		// Relaxes nodes repeatedly from the top down, so node 1 is updated seven times per call
		// and node 7 once.
		for (int seg = 2; seg < 9; ++seg) {
			for (int node = 1; node < seg; ++node) {
				final int[] cur = Hero.ropeNodes[node];
				final int prevX = Hero.ropeNodes[node - 1][0];
				final int prevY = Hero.ropeNodes[node - 1][1];
				if (cur[0] != prevX) {
					int sgn;
					if ((sgn = cur[0] - prevX) > 0) {
						sgn = 1;
					} else if (sgn < 0) {
						sgn = -1;
					}
					cur[2] += sgn * 51;
				}
				// Each node stays within 24 px (6144) of the one above it horizontally. Its
				// velocity gains 51 toward that node each pass and is damped to 230/256, about
				// 90%.
				cur[0] = Math.min(cur[0], prevX + 6144);
				cur[0] = Math.max(cur[0], prevX - 6144);
				cur[0] -= cur[2];
				cur[2] = cur[2] * 230 >> 8;
				if (cur[1] != prevY - 20 * (1 << 8)) {
					int sgn;
					if ((sgn = cur[1] - prevY) > 0) {
						sgn = 1;
					} else if (sgn < 0) {
						sgn = -1;
					}
					cur[3] += sgn * 51;
				}
				cur[1] = Math.min(cur[1], prevY + 6144);
				cur[1] = Math.max(cur[1], prevY - 6144);
				cur[1] -= cur[3];
				cur[3] = cur[3] * 230 >> 8;
				cur[1] = prevY + 20 * (1 << 8);
			}
		}
	}

	/**
	 * Draws the seven rope segments as lines in grey. Wider horizontal spans are lighter, up to
	 * 128.
	 */
	private static void drawRope(final Graphics graphics, final int offX, final int offY) {
		for (int seg = 1; seg < 8; ++seg) {
			final int[] cur = Hero.ropeNodes[seg];
			final int[] prev = Hero.ropeNodes[seg - 1];
			final int x1 = cur[0] >> 8;
			final int y1 = cur[1] >> 8;
			final int x0 = prev[0] >> 8;
			final int y0 = prev[1] >> 8;
			// For example, a segment 5 px wide is drawn in grey 5,5,5.
			final int shade = Math.min(Math.abs(x1 - x0), 128);
			graphics.setColor(shade, shade, shade);
			graphics.drawLine(x1 - offX, y1 - offY, x0 - offX, y0 - offY);
		}
	}

	/**
	 * Draws tether lines to a type 41 target, the sprite itself with level-based mirroring, the
	 * meter for 102, tile 6 overlays and weapon aiming. Aiming states draw a line to the trace's
	 * hit point; shot animations of slots 2 and 6 queue draw command 3 instead.
	 */
	public final void draw(final Graphics graphics, final int offX, final int offY) {
		// The tether runs from the attack box to the target's tile row, except in 57 and 128. In
		// 69, -28 and 94 the rope is drawn too.
		if (this.target != null && this.target.type == 41 && this.isAlive()) {
			graphics.setColor(-15131892);
			this.loadAttackBox();
			if (this.animId == 70) {
				graphics.drawLine(this.posX + this.directed(Sprite.attackBox[0]) - offX, this.posY + Sprite.attackBox[1] - 300 - offY, this.posX + this.directed(Sprite.attackBox[0]) - offX, this.posY + Sprite.attackBox[1] - offY);
			} else if (this.animId != 68) {
				if (this.animId != 57 && this.animId != 128) {
					graphics.drawLine(this.posX + this.directed(Sprite.attackBox[2]) - offX, this.posY + Sprite.attackBox[1] - offY, this.posX - offX, this.target.posY / 20 * 20 + 20 - offY);
					if (this.animId != 64) {
						graphics.drawLine(this.posX - offX, this.target.posY / 20 * 20 + 20 - offY, this.target.posX - offX, this.target.posY / 20 * 20 + 20 - offY);
					}
				}
				if (this.animId == 69 || this.animId == -28 || this.animId == 94) {
					if (MainCanvas.screen != 7) {
						// In MainCanvas.screen 7 the rope is drawn without being simulated.
						simulateRope(this.posX + this.directed(Sprite.attackBox[0]), this.posY + Sprite.attackBox[3]);
					}
					drawRope(graphics, offX, offY);
				}
			} else {
				graphics.drawLine(this.posX + this.directed((Sprite.attackBox[2] + Sprite.attackBox[0]) / 2) - offX, this.posY + (Sprite.attackBox[1] + Sprite.attackBox[3]) / 2 - offY, this.posX - offX, this.target.posY / 20 * 20 + 20 - offY);
			}
		}
		// Levels 2, 4 and 6 mirror the hero, except in 65 and 77.
		this.animation.forceMirror = false;
		if ((MainCanvas.levelIndex == 2 || MainCanvas.levelIndex == 4 || MainCanvas.levelIndex == 6) && this.animId != 65 && this.animId != 77) {
			this.animation.forceMirror = true;
		}
		super.draw(graphics, offX, offY);
		graphics.setColor(16711680);
		if (this.animId == 102) {
			if (7 != MainCanvas.screen) {
				++this.tick;
			}
			// The meter is 40 px at actionMeter 100; 50 fills 20 px.
			graphics.fillRect(this.posX - 40 - offX, this.posY - Hero.actionMeter * 40 / 100 - offY, 6, Hero.actionMeter * 40 / 100);
			graphics.setColor(0);
			graphics.drawRect(this.posX - 40 - offX, this.posY - 40 - offY, 6, 40);
			Animation.anims[24].draw(graphics, this.posX - 40 + 3 - offX, this.posY - 50 - offY, 2, this.tick, false);
		}
		// Inside tile 6, an overlay is drawn 40 px up in 5 when the head is out of tile 6, or at
		// the top of the tile 6 column while falling or hanging.
		if (this.tileAt(0, 0) == 6) {
			if (this.animId == 5 && this.tileAt(0, this.hitBox[1]) != 6) {
				final Animation overlay = Animation.anims[23];
				overlay.drawFrame(graphics, this.posX - offX, this.posY - 40 - offY, this.facingLeft, this.facingUp, overlay.frameAt(6, (int)(MainCanvas.frameCounter % overlay.frameCount(6))), 0, false);
			} else if (this.animId == 72 || this.animId == 11 || this.animId == 12 || this.animId == 13 || this.animId == 10) {
				int tileRow;
				// The loop climbs rows while tile 6 continues; for example, rows 7, 6 and 5 being
				// 6 stop at 4, and the overlay is drawn at y 100.
				for (tileRow = this.posY / 20; MainCanvas.tileValueAt(this.posX, tileRow * 20) == 6; --tileRow) {
				}
				final Animation overlay = Animation.anims[23];
				overlay.drawFrame(graphics, this.posX - offX, tileRow * 20 + 20 - offY, this.facingLeft, this.facingUp, overlay.frameAt(5, (int)(MainCanvas.frameCounter % overlay.frameCount(6))), 0, false);
			}
		}
		graphics.setColor(65280);
		if (!MainCanvas.specialLevel) {
			// During a slot 6 charge, a glow is drawn at the attack box centre.
			if (this.animId == -32) {
				this.loadAttackBox();
				final int aimX = this.posX + this.directed((Sprite.attackBox[0] + Sprite.attackBox[2]) / 2);
				final int aimY = this.posY + (Sprite.attackBox[1] + Sprite.attackBox[3]) / 2;
				final Animation chargeGlow = Animation.anims[8];
				chargeGlow.drawFrame(graphics, aimX - offX, aimY - offY, this.facingLeft, this.facingUp, chargeGlow.frameAt(2, (int)(MainCanvas.frameCounter % chargeGlow.frameCount(2))), 1, false);
			}
			// showAim covers the aiming states; reload covers shot and follow-up animations, with
			// 1 and 42 only past frame 0.
			boolean showAim = false;
			if (this.animId == 2 || this.animId == 43 || this.animId == 132 || this.animId == 136) {
				showAim = true;
			}
			boolean reload = false;
			if (this.animId == 3 || this.animId == 44 || (this.animId == 1 && this.frameIndex != 0) || (this.animId == 42 && this.frameIndex != 0) || this.animId == 124 || this.animId == 143 || this.animId == 140 || this.animId == 134 || this.animId == 130 || this.animId == 137 || this.animId == 133) {
				reload = true;
			}
			if (showAim || reload) {
				if (this.animId == 124 || this.animId == 143 || this.animId == 140) {
					// frame (and facing, for backwards shots) is swapped only to read the
					// muzzle box, then the current frame is restored.
					this.frame = this.animation.frameAt(2, 3);
					this.facingLeft = !this.facingLeft;
				} else if (this.animId == 1 || this.animId == 130) {
					this.frame = this.animation.frameAt(2, 3);
				} else if (this.animId == 42 || this.animId == 134) {
					this.frame = this.animation.frameAt(43, 3);
				}
				this.loadAttackBox();
				this.frame = this.animation.frameAt(this.animId, this.frameIndex);
				final int muzzleX = this.posX + this.directed((Sprite.attackBox[0] + Sprite.attackBox[2]) / 2);
				final int muzzleY = this.posY + (Sprite.attackBox[1] + Sprite.attackBox[3]) / 2;
				final int fixedReachX = this.directed(MainCanvas.trig(this.angle, true)) * Hero.weaponSlots[Hero.activeSlot][1];
				final int fixedReachY = -MainCanvas.trig(this.angle, false) * Hero.weaponSlots[Hero.activeSlot][1];
				final int reachX = fixedReachX >> 8;
				final int reachY = fixedReachY >> 8;
				if (this.animId == 124 || this.animId == 143 || this.animId == 140) {
					this.facingLeft = !this.facingLeft;
				}
				// This trace overwrites Sprite.rayHitIndex, rayHitX and rayHitY during drawing, which
				// is why doAttack keeps its own copies.
				this.castRay(muzzleX << 8, muzzleY << 8, muzzleX + reachX << 8, muzzleY + reachY << 8);
				graphics.setColor(65280);
				if (Hero.activeSlot == 2) {
					graphics.setColor(65535);
				} else if (Hero.activeSlot == 6) {
					graphics.setColor(16720675);
				}
				// For other slots, shot animations draw nothing further.
				if (reload) {
					if (Hero.activeSlot == 2 || Hero.activeSlot == 6) {
						MainCanvas.addDrawCommand(3, graphics.getColor(), muzzleX, muzzleY, Sprite.rayHitX >> 8, Sprite.rayHitY >> 8);
						return;
					}
				} else if (showAim) {
					graphics.drawLine(muzzleX - offX, muzzleY - offY, (Sprite.rayHitX >> 8) - offX, (Sprite.rayHitY >> 8) - offY);
				}
			}
		}
	}

	// jagged line from the weapon to the hit point
	public final void drawBolt(final Graphics graphics, final int fromX, final int fromY, final int toX, final int toY) {
		int startX = 0;
		// baseAngle turns the aim angle into the line's direction, mirrored by facing and reversed
		// for the backwards shots 124, 143 and 140.
		int baseAngle = (this.facingLeft ? (-this.angle) : this.angle) - 90;
		if (this.animId == 124 || this.animId == 143 || this.animId == 140) {
			baseAngle = (this.facingLeft ? this.angle : (-this.angle)) - 90;
		}
		if (7 != MainCanvas.screen) {
			// 40 segments of 4..16 px along the line, with sideways offsets of 1..8 px on
			// alternating sides. Drawing cuts off once past toX and then joins to the end point;
			// in MainCanvas.screen 7 the previous layout is reused.
			int sign = MainCanvas.randomRange(0, 1) == 0 ? 1 : -1;
			for (int seg = 0; seg < 40; ++seg) {
				final int segLen = MainCanvas.randomRange(4, 16);
				final int segOff = MainCanvas.randomRange(1, 8) * sign;
				sign = -sign;
				Hero.sparkPos[0][seg] = startX + segLen;
				Hero.sparkPos[1][seg] = segOff;
				startX += segLen;
			}
		}
		int lastX = 0;
		int lastY = 0;
		for (int seg = 0; seg < 40; ++seg) {
			// Each point rotates (distance, offset) by baseAngle, in 1/256 px. The offset
			// direction uses baseAngle + 270 when the aim is 30° or more from 90.
			final int ax = Hero.sparkPos[0][seg] * MainCanvas.trig(baseAngle, false) - Hero.sparkPos[1][seg] * MainCanvas.trig((Math.abs(this.angle - 90) >= 30) ? (baseAngle + 270) : baseAngle, true);
			final int ay = Hero.sparkPos[0][seg] * MainCanvas.trig(baseAngle, true) - Hero.sparkPos[1][seg] * MainCanvas.trig((Math.abs(this.angle - 90) >= 30) ? (baseAngle + 270) : baseAngle, false);
			final int px = ax >> 8;
			final int py = ay >> 8;
			// Drawing stops at the first point past toX in the facing direction (reversed for
			// backwards shots).
			if ((this.animId != 124 && this.animId != 143 && this.animId != 140) ? (this.facingLeft ? (fromX + px <= toX) : (fromX + px >= toX)) : (!this.facingLeft ? (fromX + px <= toX) : (fromX + px >= toX))) {
				break;
			}
			graphics.drawLine(fromX + lastX, fromY + lastY, fromX + px, fromY + py);
			// Each segment is drawn twice, 1 px apart, to thicken it.
			graphics.drawLine(fromX + lastX, fromY + lastY + 1, fromX + px, fromY + py + 1);
			lastX = px;
			lastY = py;
		}
		// The bolt always ends exactly at the hit point.
		graphics.drawLine(fromX + lastX, fromY + lastY, toX, toY);
	}

	/**
	 * Slots 0 to 6 of checkpointState hold health, activeSlot, that slot's column 2, slot 3's
	 * column 2 (or -1 when absent), objectiveCount, dashing as 1 or 0, and the target's index.
	 */
	public final void writeState() {
		super.writeState();
		this.checkpointState[0] = this.health;
		this.checkpointState[1] = Hero.activeSlot;
		this.checkpointState[2] = Hero.weaponSlots[Hero.activeSlot][2];
		this.checkpointState[3] = ((Hero.weaponSlots[3][0] != -1) ? Hero.weaponSlots[3][2] : -1);
		this.checkpointState[4] = this.objectiveCount;
		this.checkpointState[5] = (this.dashing ? 1 : 0);
		// A held type 33 sprite, or no target, is saved as -1.
		this.checkpointState[6] = ((this.target != null && this.target.type != 33) ? this.target.index : -1);
	}

	/**
	 * Restores a checkpoint. Sprite's state comes first, then grounding outside specialLevel, then
	 * saveState's reset, then the saved values on top, and finally a full HUD redraw.
	 */
	public final void readState() {
		super.readState();
		if (!MainCanvas.specialLevel && this.type == 1) {
			this.snapToGround();
			Sprite.player.tryStandUp();
		}
		this.saveState();
		this.facingUp = false;
		this.health = this.checkpointState[0];
		Hero.activeSlot = this.checkpointState[1];
		Hero.weaponSlots[Hero.activeSlot][0] = this.checkpointState[2];
		Hero.weaponSlots[3][0] = this.checkpointState[3];
		this.objectiveCount = this.checkpointState[4];
		this.target = null;
		this.dashing = (this.checkpointState[5] == 1);
		// A saved target index of 0 or -1 leaves target null.
		if (this.checkpointState[6] > 0) {
			this.target = Sprite.sprites[this.checkpointState[6]];
		}
		// The HUD is redrawn last so it reflects the restored health and slot.
		refreshHud();
		this.suspended = false;
	}
}
