import javax.microedition.lcdui.Graphics;

public class LaserBeam {
	public static MainGameCanvas game;
	public boolean alive;
	public byte direction, width, height, phase;
	public int x, y, startY, speed;
	public byte counter;

	public int color;
	public int[] bounds = new int[4];

	LaserBeam(MainGameCanvas g) {
		game = g;
	}

	public void onReset() {
	}

	public final int toScreenX(int a) {
		return a - game.cameraX;
	}

	public void deactivate() {
		alive = false;
	}

	/**
	 * Three one-pixel lines: colored edges with a white middle.
	 */
	public void draw(Graphics g) {
		if (alive == false)
			return;
		g.setColor(color);
		g.drawLine(toScreenX(x), y, toScreenX(x) + width, y);
		g.drawLine(toScreenX(x), y + 2, toScreenX(x) + width, y + 2);
		g.setColor(0xFFFFFF);
		g.drawLine(toScreenX(x), y + 1, toScreenX(x) + width, y + 1);
	}

	/**
	 * True when a corner of either box lies inside the other, edges included. The actor's hitbox
	 * is overwritten first; an actor at (100,200) covers x 85 to 115 and y 161 to 191.
	 */
	public final boolean collides(GameActor a) {
		/**
		 * checks bounding box for collision
		 */
		a.setHitbox(-15, -39, 30, 30);
		int tbs0 = x + bounds[0];
		int tbs1 = y + bounds[1];
		int tbs2 = tbs0 + bounds[2];
		int tbs3 = tbs1 + bounds[3];
		int obs0 = a.x + a.hitbox[0];
		int obs1 = a.y + a.hitbox[1];
		int obs2 = obs0 + a.hitbox[2];
		int obs3 = obs1 + a.hitbox[3];
		if (tbs0 >= obs0 && tbs0 <= obs2 && tbs1 >= obs1 && tbs1 <= obs3)
			return true;
		if (tbs0 >= obs0 && tbs0 <= obs2 && tbs3 >= obs1 && tbs3 <= obs3)
			return true;
		if (tbs2 >= obs0 && tbs2 <= obs2 && tbs1 >= obs1 && tbs1 <= obs3)
			return true;
		if (tbs2 >= obs0 && tbs2 <= obs2 && tbs3 >= obs1 && tbs3 <= obs3)
			return true;

		if (obs0 >= tbs0 && obs0 <= tbs2 && obs1 >= tbs1 && obs1 <= tbs3)
			return true;
		if (obs0 >= tbs0 && obs0 <= tbs2 && obs3 >= tbs1 && obs3 <= tbs3)
			return true;
		if (obs2 >= tbs0 && obs2 <= tbs2 && obs1 >= tbs1 && obs1 <= tbs3)
			return true;
		if (obs2 >= tbs0 && obs2 <= tbs2 && obs3 >= tbs1 && obs3 <= tbs3)
			return true;

		return false;
	}

	public static final byte DIR_UP = 0;
	public static final byte DIR_LEFT = 1;
	public static final byte DIR_RIGHT = 2;
	public static final byte DIR_DOWN = 3;
	public static final byte PHASE_IDLE = 0;
	public static final byte PHASE_MOVING = 1;
	public static final byte PHASE_HIT = 2;

	/**
	 * Only port 1 sets the beam up; startY is later used as damage.
	 */
	public void setType(byte port, GameActor a) {
		switch (port) {
		case 1:
			width = 10;
			height = 3;
			color = 0xFF0000;
			startY = a.attackReach;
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

		// Up and left move horizontally; down and right also rise each step. Leaving the 176-pixel
		// screen width deactivates the beam.
		if (direction == DIR_UP) {
			x += speed;
			if (toScreenX(x) + width > 176)
				deactivate();
		} else if (direction == DIR_LEFT) {
			x -= speed;
			if (toScreenX(x) < 0)
				deactivate();
		}
		if (direction == DIR_DOWN) {
			// Once started at 1, the counter reaches 5 after four updates and then marks
			// progress[3][1].
			if (counter > 0) {
				counter++;
				if (counter == 5) {
					MainGameCanvas.tutorialSteps[3][1] = 1;
					counter = 0;
				}
			}
			x += speed;
			y -= speed;
			if (toScreenX(x) + width > 176)
				deactivate();
		} else if (direction == DIR_RIGHT) {
			x -= speed;
			y -= speed;
			if (toScreenX(x) < 0)
				deactivate();
		}
		try {
			if (phase == PHASE_MOVING) {
				if (game.player.action == 5
						|| game.player.action == 4)
					return;
				if (collides(game.player) == true) {
					if (game.player.action == 3
							|| game.player.action == 2) {
						// Actions 3 and 2 block only when facing differs from the beam and stamina
						// is above 5: action 3 deflects the beam, action 2 destroys it.
						if (game.player.facing != direction
								&& game.player.stamina > 5) {
							if (game.player.action == 3) {
								color = 0xFF00ff;
								if (MainGameCanvas.level != 1) {
									game.player.stamina -= 5;
								}
								// Half the time the beam turns horizontal as PHASE_HIT with 20
								// damage and can strike players from index 1 on; otherwise it
								// flies off upward.
								if (GameResources.randomInt() % 2 == 0) {
									direction = (direction == DIR_UP) ? DIR_LEFT
											: DIR_UP;
									phase = PHASE_HIT;
									speed += 3;
									startY = 20;
								} else {
									direction = (direction == DIR_UP) ? DIR_DOWN
											: DIR_RIGHT;
									phase = PHASE_IDLE;
									speed += 4;
								}
								if (MainGameCanvas.level == 1) {
									if (MainGameCanvas.tutorialSteps[3][1] == 0
											&& game.tutorialStep == 3) {
										game.actors[1].action = 0;
										game.actors[1].actionTimer = 0;
										direction = DIR_DOWN;
										phase = PHASE_IDLE;
										speed += 4;
										counter = 1;

									}
								}
								return;
							} else {
								deactivate();

								if (MainGameCanvas.level == 1) {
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
					// Mode 1 stuns without taking health.
					if (MainGameCanvas.level == 1) {
						game.player.action = 5;
						game.player.animFrame = 0;
						game.player.flagHit = 1;
						alive = false;
						return;
					}
					if (game.player.action == 9
							|| game.player.action == 8
							|| game.player.action == 11) {
						return;
					}
					if (game.invincible == false) {
						game.player.health -= (startY -game.player.hitPenalty);
					}
					game.player.action = 5;
					game.player.animFrame = 0;
					game.player.flagHit = 1;
					alive = false;
					return;
				}
			}
			if (phase == PHASE_HIT) {
				for (int e = 1; e < game.actors.length; e++) {
					if (collides(game.actors[e]) == true) {
						if (game.actors[e].action == 9) {
							continue;
						}
						// Damage is startY minus hitPenalty, applied only when not negative: 20
						// against 5 takes 15.
						if (startY >= game.actors[e].hitPenalty)
							{
							game.actors[e].health -= (startY - game.actors[e].hitPenalty);
							}
						game.actors[e].action = 5;
						game.actors[e].animFrame = 0;
						game.actors[e].flagHit = 1;
						deactivate();
					}
				}
				return;
			}
			if (phase == PHASE_IDLE) {

			}
		} catch (Exception ex) {

		}
	}

}
