/*
 * A beam projectile that flies across a horizontally scrolled world and can hurt the player, or,
 * once the player's charge knocks it back, hurt the other actors. setType arms a beam from its
 * shooter, update moves it once per tick and then resolves hits, and draw renders it in screen
 * space by subtracting cameraX. All beams share one static game reference, which each new
 * LaserBeam overwrites. On level 1 the hit logic also drives the tutorial, through
 * MainGameCanvas.tutorialSteps and actors[1].
 */
import javax.microedition.lcdui.Graphics;

public class LaserBeam {
	public static MainGameCanvas game;
	public boolean alive;
	/**
	 * direction takes the DIR_ constants and phase the PHASE_ constants; counter is the tutorial
	 * timer that update advances.
	 */
	public byte direction, width, height, phase;
	public int x, y, damage, speed;
	public byte counter;

	public int color;
	/**
	 * Box offsets and size relative to x and y: left, top, width, height.
	 */
	public int[] bounds = new int[4];

	LaserBeam(MainGameCanvas g) {
		game = g;
	}

	public void onReset() {
	}

	/**
	 * Converts a world x to a screen x; y needs no conversion because the camera only scrolls
	 * horizontally.
	 */
	public final int toScreenX(int a) {
		return a - game.cameraX;
	}

	public void deactivate() {
		alive = false;
	}

	public void draw(Graphics g) {
		if (alive == false)
			return;
		// With x 300, cameraX 250 and width 10, the lines span screen x 50 to 60: colored at y and
		// y + 2, white at y + 1.
		g.setColor(color);
		g.drawLine(toScreenX(x), y, toScreenX(x) + width, y);
		g.drawLine(toScreenX(x), y + 2, toScreenX(x) + width, y + 2);
		g.setColor(0xFFFFFF);
		g.drawLine(toScreenX(x), y + 1, toScreenX(x) + width, y + 1);
	}

	public final boolean collides(GameActor a) {
		/**
		 * checks bounding box for collision
		 */
		a.setHitbox(-15, -39, 30, 30);
		int beamLeft = x + bounds[0];
		int beamTop = y + bounds[1];
		int beamRight = beamLeft + bounds[2];
		int beamBottom = beamTop + bounds[3];
		int actorLeft = a.x + a.hitbox[0];
		int actorTop = a.y + a.hitbox[1];
		int actorRight = actorLeft + a.hitbox[2];
		int actorBottom = actorTop + a.hitbox[3];
		if (beamLeft >= actorLeft && beamLeft <= actorRight && beamTop >= actorTop && beamTop <= actorBottom)
			return true;
		if (beamLeft >= actorLeft && beamLeft <= actorRight && beamBottom >= actorTop && beamBottom <= actorBottom)
			return true;
		if (beamRight >= actorLeft && beamRight <= actorRight && beamTop >= actorTop && beamTop <= actorBottom)
			return true;
		if (beamRight >= actorLeft && beamRight <= actorRight && beamBottom >= actorTop && beamBottom <= actorBottom)
			return true;

		if (actorLeft >= beamLeft && actorLeft <= beamRight && actorTop >= beamTop && actorTop <= beamBottom)
			return true;
		if (actorLeft >= beamLeft && actorLeft <= beamRight && actorBottom >= beamTop && actorBottom <= beamBottom)
			return true;
		if (actorRight >= beamLeft && actorRight <= beamRight && actorTop >= beamTop && actorTop <= beamBottom)
			return true;
		if (actorRight >= beamLeft && actorRight <= beamRight && actorBottom >= beamTop && actorBottom <= beamBottom)
			return true;

		return false;
	}

	public static final byte DIR_RIGHT = 0;
	public static final byte DIR_LEFT = 1;
	public static final byte DIR_UP_LEFT = 2;
	public static final byte DIR_UP_RIGHT = 3;
	public static final byte PHASE_HARMLESS = 0;
	public static final byte PHASE_HOSTILE = 1;
	public static final byte PHASE_TURNED = 2;

	/**
	 * Only type 1 sets the beam up; its damage is the shooter's attack power.
	 */
	public void setType(byte type, GameActor a) {
		switch (type) {
		case 1:
			width = 10;
			height = 3;
			color = 0xFF0000;
			damage = a.attackPower;
			speed = 8;
			setBounds(0, 0, width, height);
			alive = true;

			break;
		}
	}

	public final void setBounds(int a, int b, int c, int d) {
		bounds[0] = a;
		bounds[1] = b;
		bounds[2] = c;
		bounds[3] = d;

	}

	public void update() {
		if (alive == false)
			return;

		// Right and left move horizontally; the two upward directions also rise each step. Leaving
		// the 176-pixel screen width deactivates the beam.
		if (direction == DIR_RIGHT) {
			x += speed;
			// Moving right, the beam ends once its far end passes x 176: screen x 170 plus width
			// 10 gives 180.
			if (toScreenX(x) + width > GameMidlet.screenWidth)
				deactivate();
		} else if (direction == DIR_LEFT) {
			x -= speed;
			if (toScreenX(x) < 0)
				deactivate();
		}
		if (direction == DIR_UP_RIGHT) {
			// Once started at 1, the counter reaches 5 after four updates and then marks
			// tutorialSteps[3][1].
			if (counter > 0) {
				counter++;
				if (counter == 5) {
					MainGameCanvas.tutorialSteps[3][1] = 1;
					counter = 0;
				}
			}
			x += speed;
			y -= speed;
			if (toScreenX(x) + width > GameMidlet.screenWidth)
				deactivate();
		} else if (direction == DIR_UP_LEFT) {
			x -= speed;
			y -= speed;
			if (toScreenX(x) < 0)
				deactivate();
		}
		try {
			if (phase == PHASE_HOSTILE) {
				// The beam passes through a player who is already hit or is jump-slashing, and it
				// keeps flying.
				if (game.player.action == GameActor.STATE_HIT
						|| game.player.action == GameActor.STATE_JUMP_SLASH)
					return;
				if (collides(game.player) == true) {
					if (game.player.action == GameActor.STATE_CHARGE
							|| game.player.action == GameActor.STATE_GUARD_HOLD) {
						// Blocking needs a facing value that differs from the beam's direction and
						// more than 5 stamina. A charge deflects the beam; a guard hold absorbs
						// it.
						if (game.player.facing != direction
								&& game.player.stamina > 5) {
							if (game.player.action == GameActor.STATE_CHARGE) {
								color = 0xFF00ff;
								if (MainGameCanvas.level != 1) {
									game.player.stamina -= 5;
								}
								// Half the time the beam turns horizontal as PHASE_TURNED with 20
								// damage and can strike actors from index 1 on; otherwise it
								// flies off upward.
								if (GameResources.randomInt() % 2 == 0) {
									direction = (direction == DIR_RIGHT) ? DIR_LEFT
											: DIR_RIGHT;
									phase = PHASE_TURNED;
									speed += 3;
									damage = 20;
								} else {
									direction = (direction == DIR_RIGHT) ? DIR_UP_RIGHT
											: DIR_UP_LEFT;
									phase = PHASE_HARMLESS;
									speed += 4;
								}
								if (MainGameCanvas.level == 1) {
									// In tutorial step 3, before that step is marked, the random
									// outcome is overridden: the beam always flies up-right and
									// harmless, picking up 4 more speed on top of the 3 or 4 just
									// added. It starts the counter that marks the step four
									// updates later.
									if (MainGameCanvas.tutorialSteps[3][1] == 0
											&& game.tutorialStep == 3) {
										game.actors[1].action = 0;
										game.actors[1].actionTimer = 0;
										direction = DIR_UP_RIGHT;
										phase = PHASE_HARMLESS;
										speed += 4;
										counter = 1;

									}
								}
								return;
							} else {
								deactivate();

								if (MainGameCanvas.level == 1) {
									// The first absorbed beam on level 1 marks tutorial step 2 and
									// resets actors[1]'s action and timer.
									if (MainGameCanvas.tutorialSteps[2][1] == 0) {
										MainGameCanvas.tutorialSteps[2][1] = 1;
										game.actors[1].action = 0;
										game.actors[1].actionTimer = 0;
										return;
									}
								}
								return;
							}
						}
					}
					// Level 1 stuns without taking health.
					if (MainGameCanvas.level == 1) {
						game.player.action = GameActor.STATE_HIT;
						game.player.animFrame = 0;
						game.player.flagHit = 1;
						alive = false;
						return;
					}
					// Falling, respawning or grabbing players take no damage, and the beam stays
					// alive.
					if (game.player.action == GameActor.STATE_FALL
							|| game.player.action == GameActor.STATE_RESPAWN
							|| game.player.action == GameActor.STATE_GRAB) {
						return;
					}
					if (game.invincible == false) {
						game.player.health -= (damage -game.player.defense);
					}
					game.player.action = GameActor.STATE_HIT;
					game.player.animFrame = 0;
					game.player.flagHit = 1;
					alive = false;
					return;
				}
			}
			if (phase == PHASE_TURNED) {
				// Index 0 is skipped. Deactivating does not end the loop, so every overlapping
				// actor is struck in the same update.
				for (int e = 1; e < game.actors.length; e++) {
					if (collides(game.actors[e]) == true) {
						if (game.actors[e].action == GameActor.STATE_FALL) {
							continue;
						}
						// The damage less the target's defense is taken only when not negative: 20
						// against 5 takes 15.
						if (damage >= game.actors[e].defense)
							{
							game.actors[e].health -= (damage - game.actors[e].defense);
							}
						game.actors[e].action = GameActor.STATE_HIT;
						game.actors[e].animFrame = 0;
						game.actors[e].flagHit = 1;
						deactivate();
					}
				}
				return;
			}
		} catch (Exception ex) {

		}
	}

}
