/*
 * Runs one enemy sprite as a three-level phase machine (0 calm, 1 searching, 2 engaged) layered
 * over numeric states, and also handles its death animations, damage, drawing and save and load.
 * Each update lets an attached script run first. Otherwise pickTarget or findDownedAlly may raise
 * the phase and state. The phase then selects updateTimers (which also runs path commands and, for
 * state 70, the death handler handleState), updateTargetState or updateBehavior, and move runs
 * whenever waitTimer is zero. State 70 is sticky: setState ignores every request once it is set,
 * and onHit enters it when health drops to zero. The difficulty-indexed tables and activeChasers
 * are shared statics, and writeState and readState must keep health first in the same order.
 */
import javax.microedition.lcdui.Graphics;

public final class Chaser extends Sprite {

	/**
	 * Set to 100 by saveState and on revive; onHit subtracts 100 or 50, and isAlive only tests
	 * health > 0.
	 */
	public int health;
	/**
	 * canSee reassigns this on every call while the alarm is off: 100 on special levels, 42 when
	 * the hero's centre tile is empty, otherwise 310.
	 */
	public int sightRange;

	/**
	 * Indexed by MainCanvas.difficulty (0 to 3). canSee uses it as the detection radius while the
	 * alarm is on and the hero's centre tile is empty; for example, difficulty 2 gives 200.
	 */
	public static final int[] attackRanges = { 80, 100, 200, 200 };
	/**
	 * Number of ticks in state 220 before updateProgress starts being called on regular levels;
	 * for example, difficulty 0 calls it from the 16th tick on.
	 */
	public static final int[] waitLimits = { 15, 12, 8, 4 };
	/**
	 * Force passed to the target's onHit when a shot lands in state 90; difficulty 0 deals a
	 * quarter of Hero.defaultHealth and difficulties 2 and 3 deal the full amount.
	 */
	public static final int[] hitForces = { Hero.defaultHealth / 4, Hero.defaultHealth / 2, Hero.defaultHealth, Hero.defaultHealth };
	/**
	 * Ticks spent lying in animation 69 before animation 74 starts a revive; -1 disables reviving,
	 * because handleState requires a positive timeout.
	 */
	public static final int[] timeouts = { -1, -1, 150, 80 };

	/**
	 * saveState puts each chaser whose initial state is 3 into the first null slot; once all three
	 * slots are filled, later ones are not recorded.
	 */
	public static Chaser[] activeChasers = new Chaser[3];

	/**
	 * Reassigned on every update by pickTarget: it is Sprite.player when canSee passes, otherwise
	 * null.
	 */
	public Hero target;
	/**
	 * Latch that makes sound 14 play only once per entry into phase 1; entering phase 0 or phase 2
	 * sets it again.
	 */
	public boolean footstepReady = true;
	/**
	 * Latch that makes the alert sound 12 play only once while engaged; setPhase and draw clear
	 * it, and entering phase 0 or phase 1 sets it again.
	 */
	public boolean alertReady = true;
	/**
	 * Frame counter for the overlay drawn while animId is 66; draw wraps it by the overlay's frame
	 * count and resets it to 0 for any other animation.
	 */
	public int overlayFrame = 0;

	public final void saveState() {
		if (MainCanvas.specialLevel)
			super.saveState();
		else {
			snapToGround();
			super.saveState();
			snapToGround();
		}
		
		// setState applies the entry effects of the initial state (for example, state 3 sets flags
		// 0x10 and 0x40 and deactivates the sprite). savedState then remembers that state so
		// resetPatrol and readState can return to it.
		setState(params[4]);
		savedState = state;
		
		health = 100;
		sightRange = 310;

		// Only chasers that start in state 3 are registered.
		if (state == 3) {
			for (int i = 0; i < 3; i++) {
				if (activeChasers[i] == null) {
					activeChasers[i] = this;
					break;
				}
			}
		}
		// Palette by level: 1 on special levels, 2 on level 3, 3 on level 4 and 1 on level 5; any
		// other level keeps the palette it already had.
		if (MainCanvas.specialLevel)
			palette = 1;
		else if (MainCanvas.levelIndex == 3)
			palette = 2;
		else if (MainCanvas.levelIndex == 4)
			palette = 3;
		else if (MainCanvas.levelIndex == 5)
			palette = 1;
	}

	/**
	 * Throughout this class, a tile with any bit above the low seven set counts as blocking. Here
	 * the left edge is probed first, then the right edge, and the facing decides which align call
	 * moves the sprite off the wall.
	 */
	private void pushOutOfWall() {
		// Because + binds tighter than >>, the y coordinate is the midpoint of the hit box; for
		// hitBox[1] = -40 and hitBox[3] = 0 it probes -20.
		if ((tileAt(hitBox[0], hitBox[3] + hitBox[1] >> 1) & ~0x7f) != 0) {
			if (facingLeft)
				alignLeftOfWall();
			else
				alignRightOfWall();
		} else if ((tileAt(hitBox[2], hitBox[3] + hitBox[1] >> 1) & ~0x7f) != 0) {
			if (facingLeft)
				alignRightOfWall();
			else
				alignLeftOfWall();
		}
	}

	public final void update() {
		// While a script is attached and sceneTicks is non-negative, the script alone drives the
		// sprite, so no targeting, timers or move run.
		if (scriptIndex >= 0 && MainCanvas.sceneTicks >= 0) {
			updateScript();
			return;
		}

		// Non-null only when the downed-ally branch below finds one; it is handed to
		// updateTargetState so states 81 and 83 know whether the ally is still visible.
		Sprite downedAlly = null;

		// A dead chaser (state 70) skips all targeting but still reaches the phase switch, so its
		// phase 0 updateTimers call runs handleState.
		if (state != 70) {
			// State 180 (entered through event 7) freezes the chaser completely, without even
			// calling move.
			if (state == 180)
				return;
			
			// While the alarm is on, a chaser that is not in one of the excluded states is forced
			// into phase 2, state 90, with its target point set to its own position. A chaser in
			// state 11 keeps that state unless its phase is 0.
			if (state != 70 &&
				state != 230 && 
				(phase == 0 || state != 11) &&
				state != 81 &&
				state != 82 &&
				state != 83 &&
				MainCanvas.alarmOn) {
				targetX = (short) posX;
				targetY = (short) posY;
				// setPhase is only called on an actual change, so its sound latches are not
				// rearmed every frame.
				if (phase != 2)
					setPhase(2);
				// States 90 and 100 make up the shoot-and-pause cycle in updateBehavior; leaving
				// them untouched keeps that cycle running.
				if (state != 90 && state != 100)
					setState(90);
			}
			
			if (state != 70 && state != 8) {
				pickTarget();
				if (target != null) {
					// The hero's centre tile decides how hard the chaser reacts: when it is empty,
					// a calm chaser goes to phase 1, state 220; otherwise a chaser in phase 0 or 1
					// goes to phase 2, state 40.
					if (target.centerTileEmpty()) {
						if (phase == 0) {
							setPhase(1);
							setState(220);
						}
					} else if (phase < 2) {
						setPhase(2);
						setState(40);
					}
					
					targetX = (short) target.posX;
					targetY = (short) target.posY;
				} else if (isOnScreen(MainCanvas.camX, MainCanvas.camY) && (downedAlly = findDownedAlly()) != null && (phase == 0 || MainCanvas.alarmOn)) {
					// Flag 0x400000 is set by state 81 while the alarm was on. If it is set and
					// the alarm is now off, the chaser waits in state 83 with motion cleared;
					// otherwise it walks over in state 81.
					if ((flags & 0x400000) != 0 && !MainCanvas.alarmOn) {
						setPhase(1);
						setState(83);
						waitTimer = 0;
						velX = 0;
						velY = 0;
					} else {
						setPhase(1);
						setState(81);
					}
					
					targetX = (short) downedAlly.posX;
					targetY = (short) downedAlly.posY;
				}
			}
		}
		
		switch (phase) {
		case 0:
			updateTimers();
			// updateTimers can change the state or phase (through onPathCommand or resetPatrol),
			// so both are checked again before the path advances.
			if (state != 70 && phase == 0)
				updatePath();
			break;
		case 1:
			updateTargetState(downedAlly);
			break;
		case 2:
			// In state 90, updateBehavior sets the facing itself, because the close approach step
			// may need to turn away from the player.
			if (state != 90)
				faceToward(Sprite.player);
			updateBehavior();
			break;
		}

		// A non-zero waitTimer holds the sprite in place; updateTimers counts it down in state
		// 130.
		if (waitTimer == 0)
			move();
	}

	/**
	 * Called only from updateTimers while the state is 70. Each time the current animation
	 * finishes, it chains to the next death or knock-down animation, applies any landing or drop,
	 * and deactivates the sprite once a resting animation is reached.
	 */
	private void handleState() {
		if (MainCanvas.specialLevel) {
			if (animFinished) {
				if (animId == 23)
					playAnim(25);
				else if (animId == 22) {
					playAnim(3);
					velX = 0;
					velY = 0;
				} else
					playAnim(3);

				if (animId == 3 || animId == 25) {
					deactivate(true);
					return;
				}
			}
		} else {
			// Set by the branches where the body lands. After the switch, every type 9 sprite in
			// state 0 that overlaps the body is switched to state 1 and activated.
			boolean armMines = false;

			if (animFinished) {
				switch (animId) {
				case 13:
					playAnim(35);
					break;
				case 17:
					playAnim(8);
					velX = 0;
					break;
				// With a linked sprite in params[6], overlapping it hits that sprite with action
				// 16 and force 100. Without a link, a blocking tile 2 px left of the bottom-left
				// corner ends the animation instead. If neither happens, nothing changes and the
				// check repeats when the animation next finishes.
				case 26: {
					boolean struck;
					short linkIndex;
					if ((linkIndex = params[6]) != -1) {
						if (struck = overlaps(Sprite.sprites[linkIndex])) {
							Sprite.sprites[linkIndex].onHit(this, 16, 100);
							playAnim(35);
						}
					} else if (struck = ((tileAt(hitBox[0] - 2, hitBox[3])
							& ~0x7f) != 0))
						playAnim(27);
					
					if (struck) {
						velX = 0;
						velY = 0;
						snapToGround();
					}
					break;
				}
				case 27:
					playAnim(37);
					MainCanvas.addCameraBump(-5);
					break;
				case 16:
					flags |= 0x40;
					break;
				// targetX was set to the attacker's x in onHit for actions 12 and 31. fixedX is
				// rebuilt from the new position, with 8 fractional bits (posX 150 gives 38400), so
				// the sub-pixel position stays consistent.
				case 32:
					playAnim(33);
					collides = false;
					posX = targetX;
					fixedX = posX << 8;
					break;
				case 33:
					// A fall starts only if none is under way. 0x1000 is 16.0 in the same
					// 8-fractional-bit format; the landing probe then tests the hit-box centre 2
					// px below its bottom.
					if (velY == 0) {
						velX = 0;
						velY = 0x1000;
						accelX = 0;
						accelY = 0;
					}
					if ((tileAt(hitBox[2] + hitBox[0] >> 1, hitBox[3] + 2) & ~0x7f) != 0) {
						playAnim(34);
						collides = true;
						armMines = true;
						setPosition(posX, posY + 20);
						snapToGround();
						MainCanvas.addCameraBump(-5);
						accelY = 0;
						velX = 0;
						accelX = 0;
						velY = 0;
					}
					break;

				case 43:
					playAnim(46);
					MainCanvas.addCameraBump(-5);
					break;
				case 39:
					playAnim(69);
					velX = 0;
					pushOutOfWall();
					layer = 2;
					MainCanvas.cameraDirty = true;
					break;
				case 18:
					// stateExtra 2 comes from onHit action 32.
					if (savedState == 22 || stateExtra == 2)
						playAnim(48);
					else {
						playAnim(69);
						pushOutOfWall();
						layer = 2;
						MainCanvas.cameraDirty = true;
					}
					break;
				case 55:
					playAnim(37);
					break;
				case 54:
					playAnim(56);
					alignRightOfWall();
					break;
				case 56:
					// The slide runs against the facing at 12 px in fixed point (3072); it stops
					// when either the top or the bottom probe 8 px past hitBox[0] is blocked.
					velX = facingLeft ? 12 : -12;
					velX <<= 8;
					velY = 0;
					if ((tileAt(hitBox[0] - 8, hitBox[3]) & ~0x7f) != 0 || (tileAt(hitBox[0] - 8, hitBox[1]) & ~0x7f) != 0) {
						playAnim(37);
						if (velX < 0 && (tileAt(hitBox[0], hitBox[3]) & ~0x7f) == 0) {
							posX -= 20;
							alignRightOfWall();
						}
						velX = 0;
						playAnim(55);
					}
					break;
				case 59:
					playAnim(15);
					break;
				case 60:
					int y;
					// Keeps waiting while the ground 2 px beyond both sides is open, but for at
					// most three further finishes (ticks 0, 1 and 2); on the fourth it stops and
					// plays 61.
					if ((tileAt(hitBox[0] - 2, y = hitBox[3] + 2) & ~0x7f) == 0
							&& (tileAt(hitBox[2] + 2, y) & ~0x7f) == 0 &&
											tick++ <= 2) {
						break;
					}
					velY = 0;
					velX = 0;
					accelY = 0;
					accelX = 0;
					playAnim(61);
					break;
				case 61:
					boolean collapses = false;
					// stateExtra holds the onHit action (28 or 40) that led here; those two
					// collapse in place and arm landing triggers, while any other value turns
					// around and rests.
					if (collapses = stateExtra == 28 ||
						stateExtra == 40)
					{ 
						playAnim(68);
						pushOutOfWall();
						velY = 0;
						velX = 0;
						armMines = true;
					} else {
						velX = 0;
						facingLeft = !facingLeft;
						playAnim(8);
					}

					// The probes sit 18 px below the hit-box bottom, at the centre and 8 px to one
					// side: +8 when collapsing, -8 otherwise.
					int belowY = hitBox[3] + 20;
					int center = hitBox[0] + hitBox[2] >> 1;
					int sideTile = tileAt(center + (collapses ? 8 : -8), belowY - 2);
					int centerTile = tileAt(center, belowY - 2);

					boolean onLift = false;
					// Standing on an overlapping type 6 sprite prevents the drop.
					for (int k = 0; k < Sprite.activeList.size(); k++) {
						Sprite s;
						if ((s = (Sprite) Sprite.activeList.elementAt(k)).type == 6 && overlaps(s)) {
							onLift = true;
							break;
						}
					}
					// If the side probe is open and is not tile 2, the body switches to the
					// falling animation 64 and is nudged off the edge. When the centre probe is
					// blocked, it first shifts 8 px by facing XOR collapses, is pushed out of
					// walls, and then moves 8 px in its facing direction.
					if (!onLift && sideTile != 2 && (sideTile & ~0x7f) == 0) {
						playAnim(64);
						if ((centerTile & ~0x7f) != 0)
							setPosition(posX + ((facingLeft ^ collapses) ? 8 : -8), posY);
						
						pushOutOfWall();
						setPosition(facingLeft ? posX - 8 : posX + 8, posY);
					}
					break;
				case 66:
					playAnim(61);

					// Action 40 slides 4 px against the facing; the other actions slide away from
					// the player, with the 4 becoming 1024 after the shift.
					if (stateExtra == 40)
						velX = facingLeft ? 4 : -4;
					else
						velX = posX < Sprite.player.posX ? -4 : 4;
					velX <<= 8;
					break;
				case 63:
					playAnim(64);
					break;
				case 64:
					// The same fall start as animation 33. Every check while falling also strikes
					// each overlapping type 33 sprite with action 1 and force 100.
					if (velY == 0) {
						velX = 0;
						velY = 0x1000;
						accelX = 0;
						accelY = 0;
					}

					for (int k = 0; k < Sprite.activeList.size(); k++) {
						Sprite s;
						if ((s = (Sprite) Sprite.activeList.elementAt(k)).type == 33 && overlaps(s))
							s.onHit(this, 1, 100);
					}

					// The body lands when either bottom corner has a blocking tile 1 px below it;
					// the landing deactivates the sprite without the resting-pose handling below.
					if ((tileAt(hitBox[2], hitBox[3] + 1) & ~0x7f) != 0 || (tileAt(hitBox[0], hitBox[3] + 1) & ~0x7f) != 0) {
						playAnim(34);
						deactivate(false);
						armMines = true;
						snapToGround();
						accelY = 0;
						accelX = 0;
						velY = 0;
						velX = 0;
					}
					break;
				case 68:
					// The lying-down count restarts whenever onHit plays 68 again, and switches to
					// 69 after the 21st finish.
					if (++tick > 20) {
						playAnim(69);
						tick = 0;
						layer = 2;
						MainCanvas.cameraDirty = true;
					}
					break;
				case 69:
					// Flag 0x2000000 blocks reviving. At difficulty 2 the revive begins on the
					// 151st finish, at difficulty 3 on the 81st, and never at difficulties 0 and
					// 1.
					if ((flags & 0x2000000) == 0 && timeouts[MainCanvas.difficulty] > 0
							&& ++tick > timeouts[MainCanvas.difficulty]) {
						playAnim(74);
						layer = 3;
						MainCanvas.cameraDirty = true;
					}
					break;
				case 74: //Revive
					health = 100;
					// state is assigned directly because setState ignores every call while the
					// state is 70; without this, the revive could never leave the dead state.
					state = 0;
					setPhase(1);
					setState(240);
					break;
				case 15:
					playAnim(15);
					break;
				default:
					if (animId != 15)
						playAnim(8);
					break;
				}
				
				// Scans all of Sprite.sprites, not just activeList, so inactive type 9 sprites are
				// reached as well.
				if (armMines) {
					for (int k = 0; k < Sprite.sprites.length; k++) {
						Sprite s;
						if ((s = Sprite.sprites[k]).type == 9
								&& overlaps(s)
								&& s.state == 0) {
							s.setState(1);
							s.activate();
						}
					}
				}
				
				// Resting poses end the death sequence: the sprite is deactivated, moved to layer
				// 2 and marks the camera dirty, and every pose except 37 is pushed out of walls.
				if (animId == 8 ||
					animId == 16 ||
					animId == 47 ||
					animId == 34 ||
					animId == 28 ||
					animId == 46 ||
					animId == 35 ||
					animId == 8 ||
					animId == 48 ||
					animId == 37 ||
					animId == 49 ||
					animId == 67) {
					
					deactivate(true);
					layer = 2;
					MainCanvas.cameraDirty = true;
					if (animId != 37)
						pushOutOfWall();
					
					if (savedState == 22)
						Sprite.player.onEvent(48, posX, posX, 10);
				}
			}
		}
	}

	/**
	 * Phase 2 behaviour: state 90 aims and fires (or shoots and flees on special levels), and
	 * state 100 is the pause between shots.
	 */
	private void updateBehavior() {
		switch (state) {
		case 40:
			MainCanvas.updateProgress();
			break;

		case 90:
			// On regular levels, state 90 acts only when the chaser is fully on screen; otherwise
			// the else branch walks it toward the view.
			if (MainCanvas.specialLevel || isFullyOnScreen(MainCanvas.camX, MainCanvas.camY)) {
				if (MainCanvas.specialLevel) {
					if (target != null && target.isAlive()) {
						MainCanvas.updateProgress();
						
						if (isClearOfTarget(target)) {
							velY = 0;
							velX = 0;

							faceToward(Sprite.player);
							
							// The firing cycle: at tick 0, animation 2 plays and a projectile is
							// fired once it finishes; ticks 1 to 49 play animation 1, and at 50
							// the cycle restarts.
							if (tick == 0) {
								playAnim(2);
								if (animFinished) {
									Sprite.fireProjectile(this, target);
									tick++;
								}
							} else {
								playAnim(1);
								
								if (++tick >= 50)
									tick = 0;
							}
						} else {
							// Out of the clear zone, a new flee direction is picked every fifth
							// frame (when tick reaches 4). It is also picked at once if the chaser
							// is moving with both corners past hitBox[2] blocked.
							if (tick++ > 3) {
								fleeFrom(target); 
								tick = 0;
							}
							if (velX != 0 && (tileAt(hitBox[2] + 2, hitBox[1]) & ~0x7f) != 0
									&& (tileAt(hitBox[2] + 2, hitBox[3]) & ~0x7f) != 0) {
								fleeFrom(target);
								break;
							}
						}
					} else {
						if (MainCanvas.alarmOn)
							setState(100);
						else
							resetPatrol();
					}
					
					break;
				}
				
				int angle = 0;
				// Within 10 px, the angle is 270 if the target is attacking and 0 otherwise.
				// Beyond that it is the bearing from target to self, which selects the aim
				// animation: 3 by default, 4 for angles 31 to 149, and 5 for angles 211 to 329.
				if (target != null)
					angle = isNear(target.posX, target.posY, 10)
							? (target.isAttackState()
								? 270 : 0) :
							MainCanvas.atan2Degrees(posX - target.posX, posY - target.posY);
				
				int anim = 3;
				if (angle > 30 && angle < 150)
					anim = 4;
				else if (angle > 210 && angle < 330)
					anim = 5;
				
				boolean advance = true;
				int hitForce = hitForces[MainCanvas.difficulty];
				if (target != null) {
					MainCanvas.updateProgress();
					
					if (target.health > 0) {
						velX = 0;
						velY = 0;

						// When the chaser is close (under 15 px), flag 0x20 is clear and the aim
						// animation is not mid-play, it backs off to a point 25 px beyond the
						// target on its facing side. approachX returns true only once it is within
						// 5 px or a wall stops it, and the shot is held until then.
						if ((flags & 0x20) == 0 &&
								(animId != anim ||
								animFinished) &&
							MainCanvas.approxHypot(posX - target.posX, posY - target.posY) < 15) {

							if (isWallAhead())
								facingLeft = !facingLeft;
							
							int targX = facingLeft
									? target.posX + 25
									: target.posX - 25;

							advance = approachX(targX);
						}
						
						if (advance) {
							faceToward(Sprite.player);
							Sprite s;
							// A linked type 52 sprite ahead, showing animation 7, is turned to the
							// same facing and played through 9 into 8.
							if (params[6] != -1 && (s = Sprite.sprites[params[6]]).type == 52 && isAhead(s) && s.animId == 7) {
								s.facingLeft = facingLeft;
								s.playAnim(9);
								s.nextAnim = 8;
							}
							// If the target is itself engaging a type 33 sprite and faces the same
							// way as this chaser, it goes to the pause state without firing.
							if (target.target != null &&
									target.target.type == 33 &&
									target.facingLeft == facingLeft) {
								setState(100);
								return;
							}
							
							playAnim(anim);
							if (MainCanvas.approxHypot(posX - target.posX, posY - target.posY) > 20)
								Sprite.drawRay(posX, posY + hitBox[1] + 10, target.posX, target.posY + target.hitBox[1] + 10, 10);
							
							// The shot lands on the last frame of the aim animation, then the
							// chaser pauses in state 100.
							if (frameIndex == animation.frameCount(anim) - 1) {
								MainCanvas.playSound(11);
								target.onHit(this, 5, hitForce);
								setState(100);
							}
						}
					} else
						setState(0);
					
					// Cleared on every frame with a target, so the edge-stop counter below only
					// accumulates when there is no target.
					tick = 0;
				} else if (MainCanvas.alarmOn) {
					setState(100);
				} else {
					resetPatrol();
				}
				
				// Stops only when moving in the direction it faces (facingLeft matches velX < 0)
				// and the ground ends or a blocker lies ahead.
				if (velX != 0 && facingLeft == velX < 0 && isEdgeAhead()) {
					velX = 0;
					playAnim(MainCanvas.alarmOn ? 11 : 0);
					tick++;
				}
			} else {
				// Off screen: faces and runs (1024) toward camX + 120, halting at edges; without
				// an alarm it falls back to patrol.
				facingLeft = posX > MainCanvas.camX + 120;
				playAnim(6);
				velX = facingLeft ? -1024 : 1024;
				if (isEdgeAhead()) {
					playAnim(11);
					velX = 0;
				}
				if (!MainCanvas.alarmOn)
					resetPatrol();
			}
			break;

		case 100:
			// The pause lasts 21 ticks, then it fires again if there is a target; otherwise it
			// searches in phase 1, state 230.
			tick++;

			if (target != null)
				MainCanvas.updateProgress();
			
			if (tick > (target != null ? 20 : 20)) {
				if (target != null)
					setState(90);
				else {
					setPhase(1);
					setState(230);
				}
			}
			break;
		}
	}

	/**
	 * Phase 1 search states; downedAlly is the sprite that update found this frame, or null.
	 */
	private void updateTargetState(Sprite downedAlly) {
		switch (state) {
		case 11:
			if (target == null) {
				// Special levels just turn around every 16 ticks; otherwise the look animation
				// (12, 19 or 20) follows the bearing to the player.
				if (MainCanvas.specialLevel) {
					if (++tick > 15) {
						facingLeft = !facingLeft;
						tick = 0;
					}
				} else {
					int angle;
					int anim = 12;
					
					if ((angle = MainCanvas.atan2Degrees(posX - Sprite.player.posX, posY
							- Sprite.player.posY)) > 30
							&& angle < 150)
						anim = 19;
					else if (angle > 210 && angle < 330)
						anim = 20;
					
					playAnim(anim);

					// More than 100 px of vertical separation makes the chaser scan back and
					// forth; closer, it faces the player directly.
					if (Math.abs(posY - Sprite.player.posY) > 100) {
						if (++tick > 15) {
							facingLeft = !facingLeft;
							tick = 0;
						}
					} else
						facingLeft = Sprite.player.posX < posX;
				}
				
				if (!MainCanvas.alarmOn)
					resetPatrol();
			} else {
				setPhase(2);
				setState(90);
			}
			break;
		case 40:
			if (target != null)
				setState(220);
			else {
				// Flips facing every 10 ticks and gives up after 40 (on the 41st tick).
				if (++tick % 10 == 0)
					facingLeft = !facingLeft;
				if (tick > 40)
					resetPatrol();
			}
			break;
		case 230:
			if (target != null) {
				setPhase(2);
				setState(90);
			} else {
				// Walks at 256 (1 px) toward the player's x until within 20 px, then watches in
				// state 11; the alarm going off sends it back to patrol on any frame.
				if (Math.abs(Sprite.player.posX - posX) > 20) {
					if (MainCanvas.specialLevel)
						playAnim(1);
					else
						playAnim(51);
					
					velX = Sprite.player.posX > posX ? 256 : -256;
					
					if (isEdgeAhead()) {
						if (MainCanvas.specialLevel)
							playAnim(13);
						else
							playAnim(11);
						
						velX = 0;
					}
				} else
					setState(11);

				if (!MainCanvas.alarmOn)
					resetPatrol();
			}
			break;
		case 220:
			if (target == null)
				resetPatrol();
			else {
				faceToward(target);

				if (!MainCanvas.specialLevel) {
					// Difficulty sets the delay before progress is reported (see waitLimits);
					// special levels report on every frame.
					if (++tick > waitLimits[MainCanvas.difficulty])
					{
						MainCanvas.updateProgress();
					}
				}
				else
					MainCanvas.updateProgress();
			}
			break;

		// Entered through event 49 with the point to investigate. For the first 20 ticks it faces
		// that point, then walks to it at 512 (2 px). Once within 5 px it records the spot and
		// flips every 15 counts of stateValue, returning to patrol after 45.
		case 80:
			if (target != null) {
				MainCanvas.updateProgress();
				playAnim(11);
				velX = 0;
			} else if (tick++ < 20) {
				playAnim(11);
				velX = 0;
				facingLeft = targetX < posX;
				stateValue = 0;
			} else if (isNear(targetX, targetY, 5)) {
				velX = 0;
				savedX = posX;
				savedY = posY;
				playAnim(11);
				
				if (++stateValue % 15 == 0)
					facingLeft = !facingLeft;

				if (stateValue >= 45)
					resetPatrol();
			} else {
				playAnim(51);
				velX = targetX > posX ? 512 : -512;
			}
			break;
			
		case 81:
			// Level 5 variant: with the alarm on, the chaser waits by the ally and sets flag
			// 0x400000; with the alarm off it returns to patrol.
			if (MainCanvas.levelIndex == 5) {
				if (Math.abs(targetX - posX) > 5 && !isEdgeAhead()) {
					playAnim(51);
					velX = targetX > posX ? 512 : -512;
				} else {
					velX = 0;

					if (!Sprite.player.centerTileEmpty() && MainCanvas.alarmOn) {
						playAnim(11);
						if (downedAlly != null) {
							if (!Sprite.player.centerTileEmpty() && !MainCanvas.alarmOn)
								MainCanvas.progressHeld = true;

							if (MainCanvas.alarmOn)
								flags |= 0x400000;
						}
					} else if (!MainCanvas.alarmOn)
						resetPatrol();
				}
				if (target != null) {
					setPhase(2);
					setState(90);
				}
				break;
			}
			
			// Walks to the ally until within 5 px or at an edge. While the ally stays visible,
			// progress is reported only if the player's centre tile is not empty, and flag
			// 0x400000 marks that the alarm was on; once the ally is no longer seen, the chaser
			// returns to patrol.
			if (Math.abs(targetX - posX) > 5 && !isEdgeAhead()) {
				playAnim(51);
				velX = targetX > posX ? 512 : -512;
			} else {
				velX = 0;
				playAnim(11);
				if (downedAlly != null) {
					if (!Sprite.player.centerTileEmpty())
						MainCanvas.updateProgress();

					if (MainCanvas.alarmOn)
						flags |= 0x400000;
				} else  {
					resetPatrol();
				}
			}
			if (target != null) {
				setPhase(2);
				setState(90);
			}
			break;

		case 83:
			if (target != null) {
				setState(220);
			} else {
				// Without a visible ally the chaser stays put, because stop defaults to true.
				boolean stop = true;
				// Checks for a ledge in the direction of downedAlly without keeping that facing.
				if (downedAlly != null) {
					boolean savedFacing = facingLeft;
					facingLeft = downedAlly.posX < posX;
					stop = isEdgeAhead();
					facingLeft = savedFacing;
				}
				if (Math.abs(targetX - posX) > 5 && !stop) {
					playAnim(51);
					velX = targetX > posX ? 512 : -512;
				} else {
					playAnim(11);
					velX = 0;

					if (++tick > 30) {
						facingLeft = !facingLeft;
						tick = 0;
					}
				}

				// Once the sprite linked in params[6] is alive again, the chaser stops guarding
				// and returns to patrol.
				if (params[6] != -1 && Sprite.sprites[params[6]].isAlive())
					resetPatrol();
			}
			break;
			
		case 240: //Revive
			// After a revive it looks around, flipping every 10 ticks, and returns to patrol after
			// 30 unless a target appears.
			playAnim(11);
			if (target != null)
				setState(220);
			else {
				tick++;
				if (tick % 10 == 0)
					facingLeft = !facingLeft;
				if (tick > 30)
					resetPatrol();
			}
			break;
		}
	}

	/**
	 * Per-state timers for phase 0 that run before path following; state 70 routes into the death
	 * handler here.
	 */
	private void updateTimers() {
		switch (state) {
		case 130:
			// Counts the deferred wait down; onPathCommand re-runs the same command once it
			// reaches exactly zero.
			waitTimer--;
			if (waitTimer == 0)
				onPathCommand();
			break;
		case 11:
			tick++;
			// Flips facing every params[3] + 1 ticks.
			if (tick > params[3]) {
				facingLeft = !facingLeft;
				tick = 0;
			}
			break;
		case 70:
			handleState();
			break;
		case 23:
			if (animFinished && animId == 57)
				playAnim(0);
			break;
		case 210:
			// While waiting, a draw command is queued on every tick using the low 7 bits of
			// pathParam; the timer is clamped at zero before the chaser goes idle.
			if (pathParam != -1)
				MainCanvas.addDrawCommand(4, pathParam
						& 0x7f, posX, posY
						+ hitBox[1],
					facingLeft ? 1 : 0, 0);

			if (--waitTimer <= 0) {
				waitTimer = 0;
				setState(0);
			}
			break;
		case 170:
			if (++tick > 20)
				resetPatrol();
			break;
		case 86:
			// The return walk ends within 2 px of the target or at an edge, restoring the state
			// and facing stored in stateAux and savedFlipX.
			if (isNear(targetX, targetY, 2) || isEdgeAhead()) {
				velY = 0;
				velX = 0;
				setState(stateAux);
				facingLeft = savedFlipX;
			}
			break;
		}
	}

	/**
	 * Interprets the low 8 bits of pathCommand. A pending waitTimer defers every code except 2
	 * into state 130, where updateTimers calls back here once it expires; unknown codes leave the
	 * state unchanged.
	 */
	public final void onPathCommand() {
		int behavior = pathCommand & 0xff;
		
		if (waitTimer != 0 && behavior != 2) {
			setState(130);
			return;
		}
		
		switch (behavior) {
		case 0:
			setState(0);
			break;
		case 1:
		case 12:
		case 14:
		case 13:
		case 18:
			setState(1);
			break;
		case 23:
		case 24:
		case 25:
			if (behavior == 24)
				facingLeft = false;
			else if (behavior == 23)
				facingLeft = true;
			setState(6);
			break;
		case 20:
			// Faces right and then falls through, so codes 20 and 21 share state 7.
			facingLeft = false;
		case 21:
			setState(7);
			break;
		case 17:
			setState(11);
			break;
		case 26:
			setState(12);
			break;
		case 191:
			setState(15);
			break;
		case 192:
			setState(23);
			break;
		case 190:
			velY = 0;
			velX = 0;
			setState(21);
			break;
		case 4:
			velY = 0;
			velX = 0;
			// A type 21 sprite showing animation 0 receives event 25 with this chaser's index, and
			// pathParam is then cleared so it fires only once.
			if (pathParam != -1) {
				Sprite s = Sprite.sprites[pathParam];
				if (s.type == 21 && s.animId == 0) {
					s.onEvent(25, posX, posY, index);
					pathParam = -1;
				}
			}
			break;
		case 2:
			setState(210);
			break;
		}
	}

	/**
	 * Returns to calm patrol. phase is assigned directly, so setPhase's sound latches keep their
	 * values. Chasers that started in state 3 just watch in state 11. The others either walk back
	 * to their current path step or to their saved position, and in both cases end in state 86.
	 */
	private void resetPatrol() {
		if (MainCanvas.tileValueAt(posX, posY - 2) == 16)
			MainCanvas.setTiles(posX, posY - 2, 1, 1, (byte) 0);
		phase = 0;
		if (savedState == 3)
			setState(11);
		else {
			// Flag 0x10 is cleared unless it was set originally.
			if ((savedFlags & 0x10) == 0)
				flags &= ~0x10;
			if (params[0] != -1) {
				pathIndex = 0;
				flags |= 8;

				// Reloads the current path step, which supplies the target point walked to below.
				loadPathStep(pathStep);
				waitTimer = 0;
				pathFinished = false;
				if (isNear(targetX, targetY, 6))
					velX = 0;
				else
					velX = targetX > posX ? 512 : -512;
				
				if (MainCanvas.specialLevel)
					playAnim(1);
				else if (velX != 0)
					playAnim(1);
				else
					playAnim(0);
			} else {
				// With no path, the chaser walks back to the saved spot; stateAux makes state 86
				// end in the original state.
				targetX = (short) savedX;
				targetY = (short) savedY;
				stateAux = savedState;
			}
			setState(86);
		}
	}

	public final boolean isAlive() {
		if (health > 0)
			return true;
		return false;
	}

	private boolean canSee(Hero hero) {
		// On regular levels with the alarm off, the chaser can only see the hero when both are in
		// the same screen cell, using the vertical middle of the hero's hit box.
		if (!MainCanvas.specialLevel && !MainCanvas.alarmOn && MainCanvas.screenCellIndex(posX, posY) != MainCanvas
			.screenCellIndex(hero.posX, hero.posY
				+ (hero.hitBox[1] + hero.hitBox[3] >> 1)))
			return false;
		int terrain = hero.getTerrainCode();
		boolean grounded = hero.centerTileEmpty();

		if (terrain == 0 && hero.health > 0) {
			boolean near;
			
			if (!MainCanvas.alarmOn) {
				// On regular levels, animation 38 counts as always facing the hero.
				boolean inFront = !MainCanvas.specialLevel && animId == 38
						? true : isAhead(hero);
				
				// Beyond 40 px, a view cone applies. On special levels it is a facing-dependent
				// window of bearings; on regular levels only the bearings within 15 degrees of 90
				// or 270 are blind.
				if (!isNear(hero.posX, hero.posY + hero.hitBox[3], 40)) {
					int relAngle = MainCanvas.atan2Degrees(hero.posX
							- posX, hero.posY + hero.hitBox[3] - posY);
					
					if (MainCanvas.specialLevel) {
						if (animId == 13) {
							if (!inFront)
								return false;
						}
						
						if (facingLeft) {
							if (relAngle > 230 || relAngle < 40)
								return false;
						} else {
							if (relAngle > 140 && relAngle < 310)
								return false;
						}
					} else {
						if (Math.abs(relAngle - 90) < 15 || Math.abs(relAngle - 270) < 15)
							return false;
					}
				} else {
					if (MainCanvas.specialLevel) {
						if (!inFront)
							return false;
					}
				}
				
				if (MainCanvas.specialLevel) {
					sightRange = 100;
				} else if (grounded) {
					if (phase == 0)
						sightRange = 42;
					else
						sightRange = 42;
				} else {
					if (phase == 0)
						sightRange = 310;
					else
						sightRange = 310;
				}
				
				if (!MainCanvas.specialLevel)
					near = isNear(hero.posX, hero.posY + hero.hitBox[3], sightRange) && inFront;
				else
					near = isNear(hero.posX, hero.posY, sightRange);
			} else {
				// With the alarm on, the radius is attackRanges when the hero's centre tile is
				// empty, and otherwise any distance passes.
				if (grounded)
					near = isNear(hero.posX, hero.posY + hero.hitBox[3], attackRanges[MainCanvas.difficulty]);
				else
					near = true;
			}
			
			int lowAimY, highAimY;
			// While the hero shows one of these animations, its attack box replaces the hit box as
			// the aim target.
			if (!MainCanvas.specialLevel && !MainCanvas.alarmOn && (hero.animId == 15 || hero.animId == -29 || hero.animId == 10 || hero.animId == 72)) {
				hero.loadAttackBox();
				lowAimY = hero.posY + Sprite.attackBox[3];
				highAimY = hero.posY + Sprite.attackBox[1] + 20;
			} else {
				lowAimY = hero.posY + hero.hitBox[3];
				highAimY = hero.posY + hero.hitBox[1] + (MainCanvas.specialLevel ? 0 : 20);
			}
			
			// Sight needs a clear traceLine from this chaser's head to either aim point; a result
			// of 0 is treated as clear.
			if (near && (Sprite.traceLine(posX, posY + hitBox[1], hero.posX, lowAimY, 100) == 0
					|| Sprite.traceLine(posX, posY + hitBox[1], hero.posX, highAimY, 100) == 0))
				return true;
		}
		return false;
	}

	/**
	 * A candidate ally counts only if it is not more than 40 px above, not animation 16, not
	 * alive, does not have an empty centre tile, is ahead or overlapping, is on screen, and has a
	 * clear line to either hit-box edge.
	 */
	private boolean isDownedInSight(Sprite t) {
		if (t.posY < posY - 40)
			return false;

		if (t.animId != 16 && !t.isAlive() && !t.centerTileEmpty()) {
			if (isAhead(t) || overlaps(t)) {
				if (t.isOnScreen(MainCanvas.camX, MainCanvas.camY)) {
					int seen = 0;
					if ((Sprite.traceLine(posX, posY + hitBox[1], t.posX + t.hitBox[0], t.posY, -128) == 0
							 || Sprite.traceLine(posX, posY + hitBox[1], t.posX + t.hitBox[2], t.posY, -128) == 0))
						seen = 1;
					if (seen != 0)
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks params[6] first and then params[1]; each must name a type 33 sprite before the cast.
	 * If params[6] is -1 or not type 33, params[1] is never consulted.
	 */
	private Sprite findDownedAlly() {
		if (params[6] == -1)
			return null;
		if (Sprite.sprites[params[6]].type != 33)
			return null;
		
		Chaser c = (Chaser) Sprite.sprites[params[6]];
		if (isDownedInSight(c))
			return c;
		if (params[1] == -1)
			return null;
		if (Sprite.sprites[params[1]].type != 33)
			return null;
		
		c = (Chaser) Sprite.sprites[params[1]];
		if (isDownedInSight(c))
			return c;
		
		return null;
	}

	private void pickTarget() {
		if (canSee(Sprite.player))
			target = Sprite.player;
		else
			target = null;
	}

	public final void onEvent(int event, int x, int y, int extra) {
		// Events are ignored while a scene script runs. A dead chaser accepts only event 30,
		// unless it is in animation 15.
		if (scriptIndex < 0 || MainCanvas.activeScene < 0) {
			if (event != 30 && state == 70 && animId != 15)
				return;
			
			switch (event) {
			case 1:
				if (!isAlive() || phase == 2 || state == 80) break;
				setPhase(1);
				setState(40);
				break;
			case 7:
				setState(180);
				break;
			case 8: 
				setPhase(0);
				setState(0);
				break;
			case 13:
				if (state == 8 || animId == 38)
					break;
				// Event 13 alerts only when its point lies on the side the chaser faces and within
				// 50 px.
				if (!(!facingLeft && x > posX) && 
						!(facingLeft && x < posX)) 
					break;
				if (!isNear(x, y, 50))
					break;
				setPhase(2);
				setState(40);
				break;
			case 15:
				if (phase == 2)
					break;
				setPhase(2);
				facingLeft = x < posX;
				setState(40);
				break;
			case 30:
				playAnim(9);
				break;
			case 31:
				playAnim(59);
				facingLeft = Sprite.player.facingLeft;
				break;
			case 2:
			case 10:
				facingLeft = x < posX;
				break;
			case 49:
				setPhase(1);
				setState(80);
				this.targetX = (short) x;
				this.targetY = (short) y;
				break;
			case 50:
				if (!isNear(x, y, 60))
					break;
				// Event 50 alerts chasers within 60 px, but leaves dead, engaged and investigating
				// (state 80) ones alone.
				if (isAlive() && phase != 2 && state != 80) {
					setPhase(1);
					setState(40);
				}
			}
		}
	}

	/**
	 * Sets the state, resets tick and applies the entry effects of the new state; states without a
	 * case keep their motion and animation.
	 */
	public final void setState(int state) {
		// Death is final here: only the direct assignment in handleState's revive can leave state
		// 70.
		if (this.state == 70)
			return;
		this.state = state;
		tick = 0;
		switch (state) {
		case 6:
			velY = 0;
			velX = 0;
			playAnim(36);
			break;
		case 7:
			velY = 0;
			velX = 0;
			playAnim(42);
			break;
		case 0:
		case 180:
			velX = 0;
			velY = 0;
			if (MainCanvas.specialLevel)
				playAnim(13);
			else
				playAnim(0);
			break;
		case 11:
			velX = 0;
			velY = 0;
			if (MainCanvas.specialLevel)
				playAnim(13);
			else
				playAnim(0);
			break;

		case 21:
			playAnim(41);
			break;
		case 17:
			playAnim(22);
			break;
		case 18:
			playAnim(0);
			break;
		case 3:
			flags |= 0x10;
			flags |= 0x40;
			deactivate(false);
			break;
		case 1:
			if (MainCanvas.specialLevel) {
				playAnim(1);
				break;
			}
			// The new speed keeps only the direction of the current velX, and zero counts as
			// leftward; for example, velX 0 on a normal walk becomes -512. The magnitude is 256
			// when searching, 1024 for path code 1 and 512 otherwise.
			if (phase == 1) {
				playAnim(9);
				velX = velX > 0 ? 256 : -256;
			} else if ((pathCommand & 0xff) == 1) {
				playAnim(6);
				velX = velX > 0 ? 1024 : -1024;
			} else {
				playAnim(1);
				velX = velX > 0 ? 512 : -512;
			}
			velY = 0;
			break;
		case 8: 
			playAnim(40);
			break;
		case 81: 
			waitTimer = 0;
			velY = 0;
			velX = 0;
			break;
		case 23:
			savedState = 0;
			velY = 0;
			velX = 0;
			playAnim(57);
			break;
		case 86:
			if (MainCanvas.specialLevel) {
				// On special levels the velocity covers a tenth of the offset per step; a 50 px
				// offset gives (50 << 8) / 10 = 1280.
				velX = ((targetX - posX << 8)) / 10;
				velY = ((targetY - posY << 8)) / 10;
				playAnim(1);
				break;
			} else {
				if (isNear(targetX, targetY, 2)) {
					velY = 0;
					velX = 0;
				} else {
					velX = targetX > posX ? 512 : -512;
					facingLeft = velX < 0;
					playAnim(1);
				}
			}
			break;
		case 40:
			velY = 0;
			velX = 0;
			if (MainCanvas.specialLevel)
				playAnim(26);
			else
				playAnim(11);
			break;
		case 130: {
			// The wait animation mirrors the command that onPathCommand deferred; code 20 also
			// forces a right facing and then falls through to 21.
			if (MainCanvas.specialLevel) {
				playAnim(13);
				break;
			}
			int behavior;
			switch (behavior = pathCommand & 0xff) {
			case 26:
				playAnim(38);
				break;
			case 25:
			case 24:
			case 23:
				if (behavior == 24)
					facingLeft = false;
				else if (behavior == 23)
					facingLeft = true;
				playAnim(36);
				break;
			case 20:
				facingLeft = false;
			case 21:
				playAnim(42);
				break;
			case 190:
				playAnim(41);
				break;
			case 22:
				playAnim(9);
				break;
			default:
				playAnim(0);
				break;
			}
			break;
		}
		case 12:
			// Snaps onto the sprite that pathParam names before starting animation 38.
			if (pathParam != -1)
				setPosition(Sprite.sprites[pathParam].posX,
						Sprite.sprites[pathParam].posY);
			velY = 0;
			velX = 0;
			playAnim(38);
			break;
		case 210:
			velY = 0;
			velX = 0;
			playAnim(53);
			break;
		case 100:
			velY = 0;
			velX = 0;
			// The aim animations 4 and 5 map to the matching look animations 19 and 20.
			if (animId == 4)
				playAnim(19);
			else if (animId == 5)
				playAnim(20);
			else
				playAnim(12);
			break;
		case 220:
			velY = 0;
			velX = 0;
			if (MainCanvas.specialLevel)
				playAnim(26);
			else
				playAnim(11);
			break;
		case 170:
			playAnim(22);
			velY = 0;
			velX = 0;
			break;
			
		case 240: //Revive
			playAnim(11);
			break;

		case 70:
			// phase is assigned directly, and flag 0x10 is cleared unless it was originally set.
			phase = 0;
			if ((savedFlags & 0x10) == 0)
				flags &= ~0x10;
			break;
		case 90: 
			velY = 0;
			velX = 0;
			waitTimer = 0;
			break;
		}
	}

	/**
	 * Applies damage and picks a reaction animation from action, but that animation is played only
	 * when the hit kills. A kill enters state 70, counts stats and may probe the landing position;
	 * every accepted hit raises event 13.
	 */
	public final void onHit(Sprite source, int action, int force) {
		// A body lying in 68 or 69 takes no damage: actions 29, 5 and 30 finish it into resting
		// pose 8, and other hits restart the 68 countdown.
		if (animId == 69 || animId == 68) {
			if (action == 29 || action == 5 || action == 30)
				playAnim(8);
			else {
				playAnim(68);
				tick = 0;
			}
			return;
		}
		// Damage applies while alive, and also in the downed animations 15, 59 and 74.
		if (animId == 15 || animId == 59 || animId == 74 || health > 0) {
			if (action == 5) {
				// rayHitY has 8 fractional bits. A hit within 10 px of the hit-box top always
				// removes 100; a body shot removes 100 when calm and 50 when alerted, so an
				// alerted chaser takes two body shots.
				boolean headShot = Sprite.rayHitY >> 8 < posY
						+ hitBox[1] + 10 ? true
						: false;
				if (headShot)
					health -= 100;
				else if (phase == 0)
					health -= 100;
				else
					health -= 50;
			} else
				health -= 100;
			waitTimer = 0;
			velY = 0;
			velX = 0;
			int anim = MainCanvas.specialLevel ? 3 : 2;
			switch (action) {
			case 11:
				anim = 2;
				break;
			case 7:
				anim = 15;
				MainCanvas.playSound(10);
				break;
			case 9:
				MainCanvas.playSound(10);
				anim = 15;
				break;
			case 8:
				anim = 16;
				break;
			case 31:
				// Turns around if the attacker is ahead, then shares action 12's handling.
				if (isAhead(source))
					facingLeft = !facingLeft;
			case 12:
				anim = 32;
				targetX = (short) source.posX;
				MainCanvas.playSound(2);
				break;
			case 14:
				anim = 63;
				if (health <= 0) {
					int d;
					// The step d starts at 5 and grows by 5 while tileAt(d, 4) is non-zero, capped
					// at 25 (ending at 30 if all of them are non-zero); the body then moves d px
					// in its facing direction and turns around.
					for (d = 5; d <= 25 && tileAt(d, 4) != 0; d += 5)
						;
					
					setPosition(posX + (facingLeft ? -d : d), posY);
					velX = 0;
					facingLeft = !facingLeft;
				}
				
				MainCanvas.playSound(2);
				break;
			case 19:
				// A killing blow with action 19 adds stat 1 and then shares action 23's handling.
				if (health <= 0)
					MainCanvas.addStat(1);
			case 23:
				MainCanvas.playSound(2);
				anim = 22;
				velY = -512;
				break;
			case 16: 
				if (savedState == 18) { 
					anim = 26;
					facingLeft = source.posX < posX;
				} else {
					if (!isAhead(source))
						facingLeft = !facingLeft;
					
					anim = 13;
				}
				MainCanvas.playSound(24);
				MainCanvas.playSound(2);
				break;
			case 18: 
				anim = 39;
				MainCanvas.playSound(25);
				break;
			case 2: 
				anim = 17;
				break;
			case 20: 
				if (health <= 0)
					MainCanvas.addStat(1);
				anim = 19;
				MainCanvas.playSound(2);
				break;
			case 4:
				MainCanvas.playSound(25);

				anim = 54;
				facingLeft = source.velX > 0;
				break;
				
			case 24: 
				anim = 23;
				velY = -512;
				MainCanvas.playSound(2);
				break;
			case 29:
				// In animation 15, action 29 also sends event 51 to the player before sharing
				// action 5's handling.
				if (animId == 15)
					Sprite.player.onEvent(51, posX, posY, 0);
			case 5:
				// A kill gives 4 px of knockback away from the source (1024 after the shift); a
				// survivor is alerted into phase 2, state 40.
				if (health <= 0 && (flags & 0x100000) == 0)
					MainCanvas.addStat(1);
				if (health <= 0) {
					anim = 61;
					velX = posX < source.posX ? -4 : 4;
					velX <<= 8;
					break;
				}
				setPhase(2);
				setState(40);
				break;
			case 32: 
				// The stateExtra of 2 makes handleState's animation 18 branch play 48.
				stateExtra = 2;
			case 1:
				anim = 18;
				MainCanvas.playSound(24);
				MainCanvas.playSound(2);
				break;
			case 30:
			case 40:
			case 28: 
				// handleState's animations 61 and 66 read stateExtra to decide between collapsing
				// in place and sliding.
				stateExtra = action;
				if (action != 40) {
					if (health <= 0 && (flags & 0x100000) == 0)
						MainCanvas.addStat(1);
				}
				anim = 66;
				MainCanvas.playSound(2);
				break;
			case 22:
				int dist;
				// The divisor is the distance between the two sprites, so velocity points away
				// from source with magnitude about 1024; if both share a position it counts as 1 and
				// the chaser is not pushed.
				velX = 1024 * (posX - source.posX) / (dist = Math.max(1, MainCanvas
						.approxHypot(posX - source.posX, posY - source.posY)));
				velY = 1024 * (posY - source.posY) / dist;
				anim = 34;
				break;
			}
			
			if (health <= 0) {
				// Flag 0x100000 is set on the first death below, so a revived chaser killed again
				// does not add to the stats.
				if ((flags & 0x100000) == 0)
					MainCanvas.addStat(0);

				playAnim(anim);
				if (animId == 26) {
					velX = facingLeft ? 8 : -8;
					velX <<= 8;
					velY = 0;
				}
				
				// Probes the landing spot: it moves temporarily to the attacker's x with animation
				// 33's hit box and flips facing if the tile under the centre of the bottom is
				// blocking, then restores the position and animation.
				if (action == 12) {
					targetX = (short) source.posX;
					if (isAhead(source))
						facingLeft = !facingLeft;
					
					int oldX = posX;
					int oldAnim = animId;
					setPosition(targetX, posY);
					playAnim(33);
					if ((tileAt(hitBox[0] + hitBox[2] >> 1, hitBox[3]) & ~0x7f) != 0)
						facingLeft = !facingLeft;
					
					setPosition(oldX, posY);
					playAnim(oldAnim);
				}
				
				// setState(70) must be the last state change, since setState ignores every request
				// afterwards.
				setPhase(0);
				setState(70);
				flags |= 0x10;
				flags |= 0x100000;
				// Probes the final pose's footing. If ground is missing under either bottom
				// corner, it aligns against the wall and turns the displacement into a velocity
				// over 8 steps (16 px gives 512), then restores the position so move slides the
				// body there.
				if (action == 18 || action == 2) {
					int oldX = posX;
					int oldAnim = animId;
					if (action == 18)
						playAnim(69);
					else if (action == 2)
						playAnim(8);

					int nudged = 0;
					if (tileAt(hitBox[2], hitBox[3] + 2) == 0) {
						nudged = 1;
						if (facingLeft)
							alignRightOfWall();
						else
							alignLeftOfWall();
					} else if (tileAt(hitBox[0], hitBox[3] + 2) == 0) {
						nudged = 1;
						if (facingLeft)
							alignLeftOfWall();
						else
							alignRightOfWall();
					}
					
					if (nudged != 0)
						velX = ((posX - oldX) << 8) / 8;
					
					setPosition(oldX, posY);
					playAnim(oldAnim);
				}
			}
			// In this class's onEvent, event 13 alerts chasers that face its point within 50 px.
			broadcastEvent(13);
		}
	}

	private boolean isEdgeAhead() {
		// While searching or engaged, a living, overlapping type 33 sprite on the facing side also
		// counts as an obstacle.
		if (phase != 0) {
			for (int i = 0; i < Sprite.activeList.size(); i++) {
				Sprite other;
				if ((other = (Sprite) Sprite.activeList.elementAt(i)).type == 33
						&& other != this && other.isAlive()) {
					if (overlaps(other))
						if (!facingLeft && other.posX > posX
								|| facingLeft && other.posX < posX)
							return true;
				}
			}
		}
		
		int tileBottomFront = tileAt(hitBox[2] + 8, hitBox[3] - 2);
		int tileTopFront = tileAt(hitBox[2] + 8, hitBox[1]);
		int tileFront = tileAt(hitBox[2] + 8, hitBox[3]);
		// The probes sit 8 px past hitBox[2]. The way ahead is open only if the tile 2 px above
		// the bottom is not 16 and the top and bottom probes do not block; tile 2 or open space 8
		// px below also stops the chaser.
		boolean blocked = (tileBottomFront != 16)
				&& ((tileTopFront & ~0x7f) == 0)
				&& ((tileFront & ~0x7f) == 0)
				? false : true;
		int tileBelowFront = tileAt(hitBox[2] + 8, hitBox[3] + 8);
		
		return blocked
				|| (tileBelowFront & ~0x7f) == 0
				|| (tileBelowFront == 2)
				? true : false;
	}

	/**
	 * Probes 8 px past hitBox[0]. It reports true when a blocking tile or tile 16 is there, when
	 * that probe point is outside the 240 px window starting at camX, or when the tile 8 px below
	 * is open and is not 2.
	 */
	private boolean isWallAhead() {
		int tileBottomFront = tileAt(hitBox[0] - 8, hitBox[3]);
		int tileTopFront = tileAt(hitBox[0] - 8, hitBox[1]);
		int horiz = facingLeft ? posX - hitBox[0] + 4 : posX
				+ hitBox[0] - 4;
		boolean wall = ((tileTopFront & ~0x7f) == 0)
				&& ((tileBottomFront & ~0x7f) == 0)
				&& (tileBottomFront != 16)
				&& horiz >= MainCanvas.camX
				&& horiz <= MainCanvas.camX + 240 ? false : true;
		
		int tileBelowFront = tileAt(hitBox[0] - 8, hitBox[3] + 8);
		return wall
				|| ((tileBelowFront & ~0x7f) == 0
				&& tileBelowFront != 2) ? true : false;
	}

	/**
	 * Manages the sound latches: entering phase 2 plays 12 once (only after 80 screen ticks),
	 * entering phase 1 plays 14 once, and phase 0 rearms both.
	 */
	public final void setPhase(int newPhase) {
		phase = newPhase;
		switch (phase) {
		case 2: 
			if (MainCanvas.screenTicks > 80 && alertReady) {
				MainCanvas.playSound(12);
				alertReady = false;
			}
			footstepReady = true;
			break;
		case 1: 
			if (footstepReady) {
				MainCanvas.playSound(14);
				footstepReady = false;
			}
			alertReady = true;
			break;
		case 0: 
			footstepReady = true;
			alertReady = true;
			break;
		}
	}

	/**
	 * Runs at 1024 with animation 7 until within 5 px or blocked, returning true only when it has
	 * stopped.
	 */
	private boolean approachX(int tx) {
		boolean done = false;
		if (Math.abs(posX - tx) < 5 || isWallAhead()) {
			done = true;
			velX = 0;
		} else {
			playAnim(7);
			velX = tx > posX ? 1024 : -1024;
		}
		return done;
	}

	public final boolean reachedTarget() {
		// A frozen chaser (state 180) never reports its target as reached.
		return state != 180 ? super.reachedTarget() : false;
	}

	/**
	 * Clear means more than 30 px away and at least 30 degrees off straight up or down.
	 */
	private boolean isClearOfTarget(Sprite t) {
		if (isNear(t.posX, t.posY, 30))
			return false;
		
		int angle = MainCanvas.atan2Degrees(t.posX - posX, t.posY + t.hitBox[3] - posY);
		if (Math.abs(angle - 90) < 30 || Math.abs(angle - 270) < 30)
			return false;
		
		return true;
	}

	/**
	 * Picks a spot 40 px from the target in up to eight 45-degree steps, skipping vertical
	 * directions, blocking tiles and spots that lack a clear trace from both hit-box sides. If no
	 * spot passes, the last computed candidate is used.
	 */
	private void fleeFrom(Sprite t) {
		int angle;
		if (!isNear(t.posX, t.posY, 30))
			angle = MainCanvas.atan2Degrees(t.posX - posX, t.posY - posY) / 45 * 45;
		else
			angle = t.velX > 0 ? 180 : 0;
		
		int outsideX = t.posX;
		int outsideY = t.posY;
		for (int dir = angle; dir < angle + 360; dir += 45) {
			if (dir % 360 == 90 || dir % 360 == 270)
				continue;
			outsideX = t.posX
					+ (40 * MainCanvas.trig(
							dir, false) >> 8);
			outsideY = t.posY
					+ (40 * MainCanvas.trig(
							dir, true) >> 8);
			if ((MainCanvas.tileValueAt(
					outsideX,
					outsideY) & ~0x7f) != 0)
				continue;
			
			if (Sprite.traceLine(posX + directed(hitBox[0]), posY
					+ (hitBox[1] + hitBox[3]) / 2,
					outsideX, outsideY, -128) != 0)
				continue;
			
			if (Sprite.traceLine(posX + directed(hitBox[2]), posY
					+ (hitBox[1] + hitBox[3]) / 2,
					outsideX, outsideY, -128) != 0)
				continue;

			break;
		}
		
		// This is a distance, used to scale the retreat vector to about 1024 in
		// fixed point; it counts as 1 if the chosen point equals the current position.
		int retreatDist = Math.max(1, MainCanvas.approxDistance(posX
			- outsideX, posY - outsideY));
		velX = 1024 * (outsideX - posX) / retreatDist;
		velY = 1024 * (outsideY - posY) / retreatDist;
		playAnim(1);
	}

	private void faceToward(Sprite other) {
		facingLeft = other.posX < posX;
	}

	public final void draw(Graphics g, int offsetX, int offsetY) {
		// Flag 0x40 hides the sprite entirely.
		if ((flags & 0x40) != 0)
			return;
		super.draw(g, offsetX, offsetY);
		
		if (animId == 66) {
			Animation blink = Animation.anims[8];
			overlayFrame %= blink.frameCount(0);
			int blinkFrame = blink.frameAt(0, overlayFrame);
			blink.drawFrame(MainCanvas.gfx,
					posX - MainCanvas.camX,
					posY - offsetY, facingLeft, facingUp,
					blinkFrame, 0, false);
			overlayFrame++;
		} else
			overlayFrame = 0;
		
		// Each living chaser that is on screen adds one to guardsOnScreen per draw.
		if (isAlive() && isOnScreen(MainCanvas.camX, MainCanvas.camY))
			MainCanvas.guardsOnScreen++;
		
		if (scriptIndex >= 0 && MainCanvas.activeScene >= 0) return;

		// A marker is drawn above the head while the chaser is alive and alerted. Phase 1 uses
		// sequence 8 or 9; phase 2 uses 9 while searching without a target and 10 otherwise.
		if (phase == 1 && health > 0)
			drawFrame(g, posX - offsetX - 1, posY - offsetY + hitBox[1] - 3,
					false, facingUp,
				animation.frameAt(MainCanvas.specialLevel ? 8 : 9, 0), 0);
		else if (phase == 2 && health > 0) {
			int alertFrame = 9;
			if (MainCanvas.specialLevel) {
				if (MainCanvas.screenTicks > 80 && alertReady) {
					MainCanvas.playSound(12);
					alertReady = false;
				}
			} else {
				if (state == 230 || state == 100 && target == null)
					alertFrame = 9;
				else
					alertFrame = 10;
			}
			if (animId == 11 && MainCanvas.screenTicks == 0)
				MainCanvas.playSound(12);
			else if (animId == 2)
				MainCanvas.playSound(6);
			
			drawFrame(g, posX - offsetX - 1, posY - offsetY
					+ hitBox[1] - 3, false, facingUp,
					animation.frameAt(alertFrame, 0), 0);
		}
		
		if (MainCanvas.levelIndex == 3) {
			// On level 3, while the chaser shows animation 64 or 33 under a column of tile 6, it
			// scans 20 px rows upward from its head while tile 6 continues, then draws the
			// animated light from that top row.
			if (tileAt((hitBox[0] + hitBox[2]) / 2, 0) == 6
					&& (animId == 64 || animId == 33)) {
				int lightHeight;
				for (lightHeight = (posY + hitBox[1]) / 20; MainCanvas
						.tileValueAt(posX, lightHeight * 20) == 6; lightHeight--)
					;
				Animation lightAnim = Animation.anims[23];
				lightAnim.drawFrame(g, posX + ((hitBox[0] + hitBox[2]) / 2)
						- offsetX, (lightHeight * 20) + 20 - offsetY,
						facingLeft, facingUp, 
				lightAnim.frameAt(5, ((int) (MainCanvas.frameCounter % lightAnim
						.frameCount(6)))), 0, false);
			}
		}
	}

	public final void writeState() {
		int healthSlot;
		// Health is written before the base data and its slot index kept, so it can be overwritten
		// once the base state is known; readState reads health first in the same order.
		Sprite.saveBuffer[healthSlot = Sprite.savePos++] = health;
		super.writeState();
		// Dead chasers are saved with health 0, and the value right after health (the first one
		// the base wrote) is replaced: 3 on special levels, 69 after animation 15 or 59, 8
		// otherwise. Resting poses keep whatever was written.
		if (!isAlive()) {
			if (MainCanvas.specialLevel)
				Sprite.saveBuffer[healthSlot + 1] = 3;
			else if (animId == 34 || animId == 35 || animId == 37
			|| animId == 69 || animId == 68)
			;
			else if (animId == 15 || animId == 59)
				Sprite.saveBuffer[healthSlot + 1] = 69;
			else
				Sprite.saveBuffer[healthSlot + 1] = 8;
			
			Sprite.saveBuffer[healthSlot] = 0;
		}
	}

	/**
	 * Restores savedState before the base read, reads health in the order writeState used, then
	 * calls resetPatrol if the loaded phase is not calm, restarts the path for living chasers and
	 * snaps them to the ground.
	 */
	public final void readState() {
		if (MainCanvas.tileValueAt(posX, posY - 2) == 16)
			MainCanvas.setTiles(posX, posY - 2, 1, 1, (byte) 0);
		state = savedState;
		health = Sprite.saveBuffer[Sprite.savePos++];
		super.readState();
		boolean patrolReset = false;
		if (phase != 0) {
			resetPatrol();
			patrolReset = true;
		}
		if (isAlive())
			initPath();
		if (!MainCanvas.specialLevel)
			snapToGround();
		// Without a patrol reset or path flag 8, horizontal motion is stopped.
		if (!patrolReset && (flags & 8) == 0)
			velX = 0;
	}
}
