/*
 * Models one fighter and moves it forward one frame at a time: the hero is kind 1 and enemies are
 * kinds 2 to 7. Two per-frame methods share the actor's fields. updateAi picks enemy actions by
 * random rolls, moves enemies, and resolves attacks, pickups and damage by testing hitboxes.
 * render draws the current action and advances its frame counters, ending or chaining actions as
 * they run out. Hits in updateAi land only when attackStep, jumpSlashStep, mentalStep or
 * strikeStep reach set values. Actors start inactive and need reset to get a kind, position and
 * stats, while the camera, timers, actor and beam pools, pickups and score sit on the shared
 * canvas.
 */
import javax.microedition.lcdui.Graphics;

public class GameActor
{
    /**
     * Static, so every actor reads the same canvas, and each constructor call replaces it with the
     * canvas passed in.
     */
    public static MainGameCanvas canvas;
    /**
     * Many constants below share a value. STATE_HIT, STATE_PAUSE and STATE_STRIKE are all 5, so
     * any of those names matches the same action.
     */
    public static final byte STATE_NONE = 0;
    /**
     * Walking. For kind 1 it runs while canvas.walkTimer lasts, and for enemies while actionTimer
     * lasts.
     */
    public static final byte STATE_MOVE = 1;
    public static final byte STATE_RETREAT = 3;
    public static final byte STATE_FINISH = 4;
    public static final byte STATE_PAUSE = 5;
    /**
     * Shares 0 with STATE_NONE. Action 0 is the idle pose render draws, the state in which the
     * hero regains stamina, and the state the enemy movement step skips.
     */
    public static final byte STATE_STAND = 0;
    public static final byte STATE_ADVANCE = 2;
    public static final byte STATE_TURN = 3;
    public static final byte STATE_JUMP_SLASH = 4;
    public static final byte STATE_STRIKE = 5;
    /**
     * Shares 3 with STATE_RETREAT, STATE_TURN and STATE_FLEE. For kind 1 it is the melee combo
     * paced by canvas.comboTimer. For kinds 5 and 7 it is a six-frame charge whose frames 1, 3 and
     * 5 can hit the player.
     */
    public static final byte STATE_CHARGE = 3;
    public static final byte STATE_HIT = 5;
    public static final byte STATE_SHOOT = 7;
    public static final byte STATE_FLEE = 3;
    /**
     * Set after the hero loses a life while lives remain. render then blinks the hero, knocks down
     * every active actor and refills health and stamina.
     */
    public static final byte STATE_RESPAWN = 8;
    /**
     * Shares 9 with STATE_SPECIAL. It is the knockdown for every kind: a six-frame arc, then lying
     * down until the actor stands up or, at zero health, is removed.
     */
    public static final byte STATE_FALL = 9;
    public static final byte STATE_PATROL = 10;
    /**
     * Shares 2 with STATE_ADVANCE. It is the hero's guard, drawn while canvas.defendTimer is
     * positive and held until stamina runs out.
     */
    public static final byte STATE_GUARD_HOLD = 2;
    public static final byte STATE_CRAWL = 7;
    public static final byte STATE_BURST = 6;
    public static final byte STATE_SPECIAL = 9;
    /**
     * Shares 10 with STATE_PATROL. It is the wind-up and strike that kinds 4 and 6 choose when the
     * player is close.
     */
    public static final byte STATE_SPIN = 10;
    /**
     * Tested only on the player, in updateAi. Like STATE_FALL and STATE_RESPAWN, it stops every
     * enemy from acting and keeps the spin and charge from hitting.
     */
    public static final byte STATE_GRAB = 11;
    
    public boolean paused;
    /**
     * True from construction until reset. render skips inactive actors other than kind 1, so the
     * hero's fall and respawn frames still play. updateAi returns at once for an inactive actor.
     */
    public boolean inactive;
    /**
     * Set by the free-mental pickup. While it is true a burst costs no stamina, and it clears
     * itself after 50 ticks of powerUpTimer.
     */
    public boolean freeMental;
    /**
     * Set by the attack-up pickup. It adds 30 to each damage figure the hero's melee and dash
     * compute, which also raises the stamina a combo hit returns, and it lasts 125 ticks.
     */
    public boolean attackUp;
    /**
     * True while a hero attack cycle or the respawn runs. It is cleared when a cycle wraps or the
     * action ends.
     */
    public boolean busy;
    /**
     * The current state as one of the STATE_ values. Because several names share a number, a value
     * only has meaning together with kind.
     */
    public byte action;
    /**
     * The frame within the hero combo or an enemy charge, advanced by render. updateAi lands hero
     * hits at 1 and 3, and enemy charge hits at 1, 3 and 5.
     */
    public int attackStep;
    /**
     * For enemies, the pixels walked per updateAi tick, either across or up and down.
     */
    public int moveSpeed;
    /**
     * The burst frame, from 0 to 4. updateAi's screen-wide clear fires when it is 4.
     */
    public int mentalStep;
    /**
     * Counts fall frames: 0 to 5 are the arc, then the actor lies still. The fall ends after frame
     * 9 at zero health, or after frame 15 otherwise.
     */
    public int frameCounter;
    public int x;
    public int y;
    public int originX;
    public int originY;
    /**
     * The stagger frame: two frames for the hero and four for enemies.
     */
    public int animFrame;
    /**
     * The spin frame, from 0 to 7. updateAi tests the strike once it reaches 7.
     */
    public int strikeStep;
    public int spawnIndex;
    /**
     * Lowered directly by attackers in updateAi and render. At 0 or below, updateAi sets
     * STATE_FALL and the fall branch removes the actor.
     */
    public int health;
    public int maxHealth;
    /**
     * The stamina ceiling, which reset sets to 50 for every kind.
     */
    public int maxPower;
    /**
     * Spent by the burst (30), each jump-slash cycle (20) and each blocked charge hit (1).
     * Refilled by landed combo hits and by standing still.
     */
    public int stamina;
    /**
     * The base of every damage formula here. The target's defense is subtracted from it.
     */
    public int attackPower;
    public int defense;
    public int[] hitbox; // x, y, width, height
    /**
     * 0 faces and moves toward larger x, 1 toward smaller x, as the walk and arc code shows.
     */
    public byte facing;
    /**
     * The attacker's action value, written when a hero attack, burst or respawn touches this
     * actor. A strong enemy checks it when defeated to decide on a pickup drop.
     */
    public byte lastAction;
    public int animStep;
    /**
     * Picks hero combo variant 1 or 2; 0 ends the combo. Kind 7 gets a random 1 or 2 when it
     * stands up from a fall.
     */
    public byte attackKind;
    public int scoreValue;
    /**
     * Ticks since the current power-up began. freeMental and attackUp share it.
     */
    public int powerUpTimer;
    /**
     * Rolled by reset for kinds 2 to 4 and false for the others. It raises attack power and
     * scoreValue and allows a pickup drop.
     */
    public boolean strong;
    /**
     * How long an enemy action lasts, in ticks, held in a byte. render counts it down while
     * walking, shooting, spinning and idling. updateAi rolls a new action when it reaches 0 or
     * still equals the kind's reload value: 5, 10, 9, 5, 4 and 3 for kinds 2 to 7.
     */
    public byte actionTimer;
    /**
     * 1 is the hero and 2 to 7 are enemies. The enemy sprite row is kind - 2, except that kind 6
     * shares row 2 with kind 4 and kind 7 draws row 4 directly.
     */
    public byte kind;
    /**
     * Counts shoot frames; a beam fires on every second one.
     */
    public int shotCounter;
    /**
     * When true, a walk moves up or down toward the player's row instead of across.
     */
    public boolean chasing;
    /**
     * 2 walks toward smaller y and any other value toward larger y. It is set to 3 when the player
     * is lower and 2 when higher. Equal rows keep the old value.
     */
    public byte direction;
    /**
     * Counts updateAi calls since an enemy became active. reset zeroes it, and it is also zeroed
     * while inactive. The first 7 ticks (5 for kinds 5 and 7) force a walk toward the player.
     */
    public long tickCount;
    public int pathFlag;
    /**
     * The dash frame, from 0 to 3. updateAi staggers at 1, and knocks down and damages at 3.
     */
    public int jumpSlashStep;
    public byte flagHit;
    /**
     * The facing of the enemy that knocked the hero down. At the start of the fall the hero turns
     * to face that enemy and is carried the way the enemy faces.
     */
    public int lastFacing;
    /**
     * Counts respawn frames. The 5th clears the field and the 6th restores the hero.
     */
    public int transitionTimer;
    public int auxTimer;

    /**
     * Leaves the actor inactive, with zeroed counters and a four-slot hitbox. kind, x, y and the
     * stats keep the Java defaults of 0 and false until reset assigns them.
     */
    public GameActor(MainGameCanvas aCanvas)
    {
        inactive = true;
        attackKind = 0;
        powerUpTimer = 0;
        hitbox = new int[4];
        spawnIndex = 0;
        animStep = 0;
        attackStep = 0;
        animFrame = 0;
        shotCounter = 0;
        frameCounter = 0;
        strikeStep = 0;
        originY = 0;
        jumpSlashStep = 0;
        mentalStep = 0;
        pathFlag = 0;
        transitionTimer = 0;
        canvas = aCanvas;
    }
    
    /**
     * Subtracts the camera offset to turn a world x into a screen x: world 300 with cameraX 120
     * draws at 180. y has no camera term, so y values are used as drawn.
     */
    public final int toScreenX(int worldX)
    {
        return worldX - canvas.cameraX;
    }
    
    /**
     * Places up to count beams from the beams pool beside owner. Offsets come from frame 0 of
     * owner's sprite row, and facing 1 takes the first formula and DIR_LEFT.
     */
    public void fireBeams(GameActor owner, LaserBeam[] beams, int count, byte state, byte phase)
    {
        int remaining = count;
        // Picks the owner's sprite row with the same mapping as render: kind 2 to row 0, 3 to 1, 4
        // and 6 to 2, 5 to 3. The offsets below come from frame 0 of row 0.
        int spriteType = owner.kind == 6 ? 2 : owner.kind - 2;
        // Starts at index 1, so pool slot 0 never receives a beam here. Dead slots are reused in
        // index order.
        for (int a = 1; a < beams.length; ++a)
        {
            if (!beams[a].alive)
            {
                // The position below is set after setType and reads the beam's width and height.
                beams[a].setType((byte)1, owner);
                beams[a].phase = phase;
                
                if (owner.facing == 1)
                {
                    // For facing 1, owner.x - offsetX is the sprite's left edge, so the beam ends
                    // 3 pixels inside it. For example, x 200, offsetX 20 and width 30 give a beam
                    // x of 153. The y is the sprite top plus the beam's height plus 17.
                    beams[a].x = owner.x - MainGameCanvas.enemySprites[spriteType][0][0].offsetX - beams[a].width + 3;
                    beams[a].y = owner.y - MainGameCanvas.enemySprites[spriteType][0][0].offsetY + beams[a].height + 17;
                    beams[a].direction = LaserBeam.DIR_LEFT;
                }
                else
                {
                    // For facing 0, the sprite's right edge is x - offsetX + image width, and the
                    // beam starts 2 pixels past it. With x 200, offsetX 20 and an image 40 wide,
                    // the beam x is 222.
                    beams[a].x = owner.x + (MainGameCanvas.enemySprites[spriteType][0][0].image.getWidth() - MainGameCanvas.enemySprites[spriteType][0][0].offsetX) + 2;
                    beams[a].y = owner.y - MainGameCanvas.enemySprites[spriteType][0][0].offsetY + beams[a].height + 17;
                    beams[a].direction = LaserBeam.DIR_RIGHT;
                }

                // The budget drops on each beam placed, so busy slots are passed over.
                if (--remaining <= 0)
                {
                    break;
                }
            }
        }
    }
    
    /**
     * Activates the actor and loads the stat block for kinds 1 to 7. Any other kind only clears
     * inactive and action. Counters such as attackStep, frameCounter, animStep and strikeStep keep
     * whatever values they had.
     */
    public final void reset(byte aKind, int aX, int aY)
    {
        inactive = false;
        if (aKind == 1)
        {
            maxPower = 50;
            // The hero gets 100 health. Its tickCount, actionTimer and scoreValue are not touched.
            health = maxHealth = 100;
            moveSpeed = 6;
            stamina = maxPower;
            defense = 10;
            attackPower = 50;
            x = aX;
            y = aY;
            kind = aKind;
            facing = 0;
        }
        else if (aKind == 2)
        {
            maxPower = 50;
            maxHealth = 150;
            actionTimer = 5;
            moveSpeed = 3;
            stamina = maxPower;
            health = maxHealth;
            defense = 30;
            x = aX;
            y = aY;
            kind = aKind;
            // An enemy at or left of the camera's left edge (x <= cameraX) faces 0, toward larger
            // x. One placed anywhere else faces 1.
            facing = x <= canvas.cameraX ? (byte)0 : (byte)1;
            tickCount = 0L;

            // Only a remainder of 9 passes, so for a non-negative roll one enemy in ten is a
            // strong variant. It gets more attack power, a larger scoreValue and a chance to drop
            // a pickup on defeat.
            strong = GameResources.randomInt() % 10 > 8;
            attackPower = strong ? 40 : 30;
            // scoreValue is the score gained when this enemy is defeated, so this one is worth 300,
            // or 600 as a strong variant.
            scoreValue = strong ? 600 : 300;
        }
        else if (aKind == 3)
        {
            maxPower = 50;
            maxHealth = 10;
            // Only 10 health, so one damaging hero combo hit (50 - 10 = 40) defeats it.
            actionTimer = 10;
            moveSpeed = 3;
            stamina = maxPower;
            health = maxHealth;
            defense = 10;
            x = aX;
            y = aY;
            kind = aKind;
            facing = x <= canvas.cameraX ? (byte)0 : (byte)1;
            tickCount = 0L;

            strong = GameResources.randomInt() % 10 > 8;
            attackPower = strong ? 25 : 15;
            scoreValue = strong ? 50 : 25;
        }
        else if (aKind == 4)
        {
            maxPower = 50;
            // Kind 4 both shoots and spins. 120 health against a hero combo hit of 50 - 10 = 40
            // takes three hits.
            maxHealth = 120;
            actionTimer = 9;
            moveSpeed = 3;
            stamina = maxPower;
            health = maxHealth;
            defense = 10;
            x = aX;
            y = aY;
            kind = aKind;
            facing = x <= canvas.cameraX ? (byte)0 : (byte)1;
            tickCount = 0L;

            strong = GameResources.randomInt() % 10 > 8;
            attackPower = strong ? 30 : 20;
            scoreValue = strong ? 100 : 50;
        }
        else if (aKind == 5)
        {
            maxPower = 50;
            // Defense 40 leaves a hero combo hit only 50 - 40 = 10, so 500 health takes 50 such
            // hits without attackUp.
            maxHealth = 500;
            actionTimer = 5;
            moveSpeed = 6;
            stamina = maxPower;
            health = maxHealth;
            defense = 40;
            attackPower = 50;
            x = aX;
            y = aY;
            kind = aKind;
            facing = x <= canvas.cameraX ? (byte)0 : (byte)1;
            tickCount = 0L;
            scoreValue = 350;
            strong = false;
        }
        else if (aKind == 6)
        {
            maxPower = 50;
            // Kind 6 shares kind 4's sprites and spin, with defense 40 and 350 health.
            maxHealth = 350;
            actionTimer = 4;
            moveSpeed = 6;
            stamina = maxPower;
            health = maxHealth;
            defense = 40;
            x = aX;
            y = aY;
            kind = aKind;
            facing = x <= canvas.cameraX ? (byte)0 : (byte)1;
            tickCount = 0L;

            strong = false;
            attackPower = 20;
            scoreValue = 500;
        }
        else if (aKind == 7)
        {
            maxPower = 50;
            // Kind 7 has its own render branch, 400 health and a fixed 1000 score.
            maxHealth = 400;
            actionTimer = 3;
            moveSpeed = 6;
            stamina = maxPower;
            health = maxHealth;
            defense = 40;
            attackPower = 40;
            x = aX;
            y = aY;
            kind = aKind;
            facing = x <= canvas.cameraX ? (byte)0 : (byte)1;
            tickCount = 0L;

            scoreValue = 1000;
            strong = false;
        }

        // Every reset actor starts idle. For enemies, updateAi then forces the opening walk while
        // tickCount is low.
        action = 0;
    }
    /**
     * Draws one frame of this actor's action and advances that action's counters, ending the
     * action or starting the next one when they run out. The hero's timers live on canvas
     * (walkTimer, comboTimer, jumpTimer, defendTimer), and enemies time their actions with
     * actionTimer.
     */
    public void render(Graphics aGraphics)
    {
        // Kind 1 passes even while inactive. That lets the fall branch finish a lost life and the
        // respawn branch bring the hero back.
        if (!inactive || kind == 1)
        {
            if (kind == 1)
            {
                // Loops four frames while canvas.walkTimer lasts, spending one per call. When
                // the count reaches 0 the action ends and animStep resets.
                if (action == STATE_MOVE)
                {
                    if (canvas.walkTimer > 0)
                    {
                        switch(animStep)
                        {
                        case 0:
                            MainGameCanvas.heroSprites[1][0].draw(aGraphics, toScreenX(x), y, this);
                            break;

                        case 1:
                            MainGameCanvas.heroSprites[1][1].draw(aGraphics, toScreenX(x), y, this);
                            break;

                        case 2:
                            MainGameCanvas.heroSprites[1][2].draw(aGraphics, toScreenX(x), y, this);
                            break;

                        case 3:
                            MainGameCanvas.heroSprites[1][3].draw(aGraphics, toScreenX(x), y, this);
                            break;
                        }
                        
                        ++animStep;
                        // walkTimer is tested before it is decremented. With walkTimer 6 the
                        // frames shown are 0, 1, 2, 3, 0 and 1, and then the timer reaches 0 and
                        // ends the walk.
                        if (animStep > 3 && canvas.walkTimer > 0)
                        {
                            animStep = 0;
                        }

                        --canvas.walkTimer;
                        if (canvas.walkTimer <= 0)
                        {
                            action = 0;
                            animStep = 0;
                        }
                    }
                }
                else if (action == STATE_CHARGE)
                {
                    // Runs while canvas.comboTimer lasts. busy is held during a cycle and cleared
                    // at each wrap.
                    if (canvas.comboTimer > 0)
                    {
                        busy = true;
                        if (attackKind == 1)
                        {
                            // The step wraps once it passes 1, so this combo alternates
                            // heroSprites[2][0] and [2][1]. updateAi staggers and damages the
                            // target when attackStep is 1.
                            switch(attackStep)
                            {
                            case 0:
                                MainGameCanvas.heroSprites[2][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 1:
                                MainGameCanvas.heroSprites[2][1].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 2:
                                MainGameCanvas.heroSprites[2][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 3:
                                MainGameCanvas.heroSprites[2][0].draw(aGraphics, toScreenX(x), y, this);
                                break;
                            }
                            ++attackStep;
                            if (attackStep > 1)
                            {
                                if (canvas.comboTimer > 0)
                                {
                                    attackStep = 0;
                                }

                                busy = false;
                            }

                            // One comboTimer unit is spent per frame, and the action ends when it
                            // runs out, whatever the step.
                            --canvas.comboTimer;
                            if (canvas.comboTimer <= 0)
                            {
                                action = 0;
                                attackStep = 0;
                                attackKind = 0;
                                busy = false;
                            }
                        }
                        else if (attackKind == 2)
                        {
                            // A four-frame swing. updateAi knocks down and damages the target when
                            // attackStep is 3.
                            switch(attackStep)
                            {
                            case 0:
                                MainGameCanvas.heroSprites[2][0].draw(aGraphics, toScreenX(x), y, this);
                                break;
                            case 1:
                                MainGameCanvas.heroSprites[2][1].draw(aGraphics, toScreenX(x), y, this);
                                break;
                            case 2:
                                MainGameCanvas.heroSprites[0][0].draw(aGraphics, toScreenX(x), y, this);
                                break;
                            case 3:
                                MainGameCanvas.heroSprites[2][2].draw(aGraphics, toScreenX(x), y, this);
                                break;
                            }
                            ++attackStep;
                            if (attackStep > 3)
                            {
                                // The wrap also zeroes attackKind, so the next call lands in the
                                // else branch below and ends the action. With comboTimer 10,
                                // frames 0 to 3 play and the fifth call shows the stand pose.
                                if (canvas.comboTimer > 0)
                                {
                                    attackStep = 0;
                                    attackKind = 0;
                                }

                                busy = false;
                            }

                            --canvas.comboTimer;
                            if (canvas.comboTimer <= 0)
                            {
                                action = 0;
                                attackStep = 0;
                                attackKind = 0;
                                busy = false;
                            }
                        }
                        else
                        {
                            // With no combo variant selected, the charge ends at once and the
                            // stand pose is drawn.
                            action = 0;
                            MainGameCanvas.heroSprites[0][0].draw(aGraphics, toScreenX(x), y, this);
                            attackStep = 0;
                            attackKind = 0;
                            busy = false;
                        }
                        
                    }
                }
                else if (action == STATE_BURST)
                {
                    // Held while canvas.mentalTipShown and stamina last. The flash plays from sheet
                    // x 78 down to 0 over mentalStep 0 to 2. At mentalStep 4, updateAi clears every
                    // beam and knocks the other actors down.
                    if (stamina > 0 && canvas.mentalTipShown)
                    {
                        busy = true;
                        MainGameCanvas.heroSprites[7][0].draw(aGraphics, toScreenX(x), y, this);
                        if (mentalStep == 0)
                        {
                            // Flash cells are 39 by 39 in flashSheet, stepping left from x 78 to
                            // 39 to 0. They are drawn 18 left of the actor's screen x and 50 above
                            // y. mentalStep 3 and 4 draw no flash.
                            GameResources.drawImageClipped(78, 0, 39, 39, toScreenX(x) - 18, y - 50, aGraphics, MainGameCanvas.flashSheet);
                        }
                        else if (mentalStep == 1)
                        {
                            GameResources.drawImageClipped(39, 0, 39, 39, toScreenX(x) - 18, y - 50, aGraphics, MainGameCanvas.flashSheet);
                        }
                        else if (mentalStep == 2)
                        {
                            GameResources.drawImageClipped(0, 0, 39, 39, toScreenX(x) - 18, y - 50, aGraphics, MainGameCanvas.flashSheet);
                        }

                        ++mentalStep;
                        // After the fifth call the move ends and costs 30 stamina, unless
                        // invincible or freeMental is set. From 50 that leaves 20, so a second burst
                        // can still start, and the else branch later clamps the negative result to
                        // 0.
                        if (mentalStep > 4)
                        {
                            if (!canvas.invincible && !freeMental)
                            {
                                stamina -= 30;
                            }

                            action = 0;
                            mentalStep = 0;
                            busy = false;
                            // fireHoldCount is cleared on each exit from this action here and also
                            // in the fall branch.
                            canvas.fireHoldCount = 0;
                        }
                    }
                    else
                    {
                        // Reached when stamina is gone or canvas.mentalTipShown is false. Either
                        // way the burst ends and the stand pose is drawn.
                        if (stamina <= 0)
                        {
                            stamina = 0;
                        }

                        action = 0;
                        MainGameCanvas.heroSprites[0][0].draw(aGraphics, toScreenX(x), y, this);
                        mentalStep = 0;
                        busy = false;
                        canvas.fireHoldCount = 0;
                    }
                }
                else if (action == STATE_GUARD_HOLD)
                {
                    // Only exhausted stamina ends this action; there is no frame limit. Nothing is
                    // drawn while canvas.defendTimer is 0.
                    if (stamina <= 0)
                    {
                        stamina = 0;
                        action = 0;
                        MainGameCanvas.heroSprites[0][0].draw(aGraphics, toScreenX(x), y, this);
                        canvas.defendTimer = 0;
                    }

                    // In updateAi, each enemy charge hit on a guarding hero takes 1 stamina
                    // instead of health, which is how the guard wears down.
                    if (canvas.defendTimer > 0)
                    {
                        MainGameCanvas.heroSprites[5][0].draw(aGraphics, toScreenX(x), y, this);
                    }
                }
                else if (action == STATE_JUMP_SLASH)
                {
                    // Ends once canvas.jumpSlashTipShown drops or stamina runs out. jumpTimer is
                    // zeroed so the dash block below is skipped in the same call.
                    if (stamina <= 0 || !canvas.jumpSlashTipShown)
                    {
                        if (stamina <= 0)
                        {
                            stamina = 0;
                        }

                        action = 0;
                        MainGameCanvas.heroSprites[0][0].draw(aGraphics, toScreenX(x), y, this);
                        jumpSlashStep = 0;
                        busy = false;
                        canvas.jumpTimer = 0;
                    }

                    if (canvas.jumpTimer > 0)
                    {
                        busy = true;
                        // One cycle moves 5, 5, 2 and 2 pixels, 14 in all, toward +x when facing
                        // 0. Step 3 costs 20 stamina unless invincible. updateAi hits at
                        // jumpSlashStep 1, then knocks down at jumpSlashStep 3.
                        switch(jumpSlashStep)
                        {
                        case 0:
                            if (facing == 0)
                            {
                                x += 5;
                            }
                            else
                            {
                                x -= 5;
                            }

                            MainGameCanvas.heroSprites[6][0].draw(aGraphics, toScreenX(x), y, this);
                            break;
                        case 1:
                            if (facing == 0)
                            {
                                x += 5;
                            }
                            else
                            {
                                x -= 5;
                            }

                            MainGameCanvas.heroSprites[6][0].draw(aGraphics, toScreenX(x), y, this);
                            break;
                        case 2:
                            if (facing == 0)
                            {
                                x += 2;
                            }
                            else
                            {
                                x -= 2;
                            }

                            MainGameCanvas.heroSprites[6][1].draw(aGraphics, toScreenX(x), y, this);
                            break;
                        case 3:
                            // Taking 20 per cycle from 50 leaves 30, then 10, then -10 after the
                            // third cycle. The next call then ends the slash and clamps stamina to
                            // 0.
                            if (!canvas.invincible)
                            {
                                stamina -= 20;
                            }

                            if (facing == 0)
                            {
                                x += 2;
                            }
                            else
                            {
                                x -= 2;
                            }

                            MainGameCanvas.heroSprites[6][2].draw(aGraphics, toScreenX(x), y, this);
                            break;
                        }
                        ++jumpSlashStep;
                        
                        if (jumpSlashStep > 3)
                        {
                            // The dash repeats only while jumpTimer lasts. The final step still
                            // clears busy.
                            if (canvas.jumpTimer > 0)
                            {
                                jumpSlashStep = 0;
                            }

                            busy = false;
                        }

                        --canvas.jumpTimer;
                        if (canvas.jumpTimer <= 0)
                        {
                            action = 0;
                            jumpSlashStep = 0;
                            busy = false;
                        }
                    }
                }
                else if (action == STATE_HIT)
                {
                    // The hero stagger lasts two calls, animFrame 0 then 1. Each call adds one 15
                    // by 15 spark cell, at sheet x 0 and then 15, drawn 7 left of the hero and 36
                    // above it. Both flagHit branches draw the same cells.
                    MainGameCanvas.heroSprites[3][0].draw(aGraphics, toScreenX(x), y, this);
                    if (flagHit == 0)
                    {
                        if (animFrame == 0)
                        {
                            GameResources.drawImageClipped(0, 0, 15, 15, toScreenX(x) - 7, y - 36, aGraphics, MainGameCanvas.sparkSheet);
                        }
                        else
                        {
                            GameResources.drawImageClipped(15, 0, 15, 15, toScreenX(x) - 7, y - 36, aGraphics, MainGameCanvas.sparkSheet);
                        }
                    }
                    else if (animFrame == 0)
                    {
                        GameResources.drawImageClipped(0, 0, 15, 15, toScreenX(x) - 7, y - 36, aGraphics, MainGameCanvas.sparkSheet);
                    }
                    else
                    {
                        GameResources.drawImageClipped(15, 0, 15, 15, toScreenX(x) - 7, y - 36, aGraphics, MainGameCanvas.sparkSheet);
                    }

                    ++animFrame;
                    if (animFrame > 1)
                    {
                        animFrame = 0;
                        action = 0;
                    }
                }
                else if (action == STATE_FALL)
                {
                    // A fall cancels any burst: fireHoldCount, mentalStep and busy are cleared on
                    // every frame of it.
                    canvas.fireHoldCount = 0;
                    mentalStep = 0;
                    busy = false;
                    // Frames 0 to 5 move x by 5, 5, 7, 7, 2 and 2, 28 pixels in all. They move y
                    // by -15, +15, -10, +10, -2 and +2, so y ends where it started.
                    if (frameCounter <= 5)
                    {
                        if (frameCounter == 0)
                        {
                            // Frame 0 turns the hero to face the opposite way to the enemy that
                            // hit it, while the arc carries the hero in the enemy's facing
                            // direction. A lastFacing other than 0 or 1 keeps the current facing.
                            if (lastFacing == 0)
                            {
                                facing = 1;
                            }
                            else if (lastFacing == 1)
                            {
                                facing = 0;
                            }
                        }

                        if (facing == 1)
                        {
                            if (frameCounter == 0)
                            {
                                x += 5;
                                y -= 15;
                            }
                            else if (frameCounter == 1)
                            {
                                x += 5;
                                y += 15;
                            }
                            else if (frameCounter == 2)
                            {
                                x += 7;
                                y -= 10;
                            }
                            else if (frameCounter == 3)
                            {
                                x += 7;
                                y += 10;
                            }
                            else if (frameCounter == 4)
                            {
                                x += 2;
                                y -= 2;
                            }
                            else if (frameCounter == 5)
                            {
                                x += 2;
                                y += 2;
                            }

                            // Keeps x at least 50 pixels inside the area bounds from segments.
                            // Index 1 is the right edge and index 0 the left.
                            if (x + 50 > MainGameCanvas.segments[MainGameCanvas.level][canvas.segment][1])
                            {
                                // For example, with a right edge of 800 and x at 760, x is put
                                // back to 750.
                                x = MainGameCanvas.segments[MainGameCanvas.level][canvas.segment][1] - 50;
                            }
                        }
                        else
                        {
                            if (frameCounter == 0)
                            {
                                x -= 5;
                                y -= 15;
                            }
                            else if (frameCounter == 1)
                            {
                                x -= 5;
                                y += 15;
                            }
                            else if (frameCounter == 2)
                            {
                                x -= 7;
                                y -= 10;
                            }
                            else if (frameCounter == 3)
                            {
                                x -= 7;
                                y += 10;
                            }
                            else if (frameCounter == 4)
                            {
                                x -= 2;
                                y -= 2;
                            }
                            else if (frameCounter == 5)
                            {
                                x -= 2;
                                y += 2;
                            }

                            // The mirror clamp on the left edge: with a left edge of 0 and x at
                            // 30, x becomes 50.
                            if (x - 50 < MainGameCanvas.segments[MainGameCanvas.level][canvas.segment][0])
                            {
                                x = MainGameCanvas.segments[MainGameCanvas.level][canvas.segment][0] + 50;
                            }
                        }

                        MainGameCanvas.heroSprites[4][0].draw(aGraphics, toScreenX(x), y, this);
                    }
                    else
                    {
                        // From frame 6 on the hero lies still. A dead hero is drawn only on even
                        // frames, so it blinks.
                        if (health <= 0)
                        {
                            if (frameCounter % 2 == 0)
                            {
                                MainGameCanvas.heroSprites[4][0].draw(aGraphics, toScreenX(x), y, this);
                            }
                        }
                        else
                        {
                            MainGameCanvas.heroSprites[4][0].draw(aGraphics, toScreenX(x), y, this);
                        }
                    }

                    ++frameCounter;
                    // A dead hero loses the life after frame 9. One with health left gets up after
                    // frame 15.
                    if (health <= 0)
                    {
                        if (frameCounter > 9)
                        {
                            inactive = true;
                            frameCounter = 0;
                            // lives is static and shared, and a life is taken here before the
                            // check below.
                            --MainGameCanvas.lives;

                            if (MainGameCanvas.lives > 0)
                            {
                                // With lives left, the hero goes straight into respawn while still
                                // inactive. The kind 1 exemption in the outer test keeps it drawn.
                                action = STATE_RESPAWN;
                                transitionTimer = 0;
                            }
                            else
                            {
                                // With no lives left, gameState becomes 15, fadeHeight resets, and
                                // the score is saved with GameMidlet.playerName through
                                // saveRanking.
                                canvas.gameState = 15;
                                canvas.fadeHeight = 0;
                                MainGameCanvas.saveRanking(canvas.score, GameMidlet.playerName);
                            }
                        }
                    }
                    else if (frameCounter > 15)
                    {
                        frameCounter = 0;
                        action = 0;
                    }
                }
                else if (action == STATE_RESPAWN)
                {
                    // busy covers the whole respawn, and the hero is drawn only on even
                    // transitionTimer values, so it blinks.
                    busy = true;
                    ++transitionTimer;
                    if (transitionTimer % 2 == 0)
                    {
                        MainGameCanvas.heroSprites[0][0].draw(aGraphics, toScreenX(x), y, this);
                    }

                    // transitionTimer is raised before this test. The 5th call knocks down every
                    // active actor in canvas.actors from index 1 with 40 damage. The 6th refills
                    // health and stamina and makes kind 1 active again.
                    if (transitionTimer == 5)
                    {
                        for (int a = 1; a < canvas.actors.length; ++a)
                        {
                            if (!canvas.actors[a].inactive)
                            {
                                if (canvas.actors[a].action != STATE_FALL)
                                {
                                    canvas.actors[a].action = STATE_FALL;
                                }

                                canvas.actors[a].health -= 40;
                                // lastAction becomes STATE_RESPAWN (8), which is neither 4 nor 6,
                                // so enemies defeated here never drop a strong enemy's pickup. The
                                // 40 damage also ignores defense.
                                canvas.actors[a].lastAction = action;
                            }
                        }
                    }
                    else if (transitionTimer >= 6)
                    {
                        // Health and stamina are restored to the ceilings reset gave.
                        health = maxHealth;
                        stamina = maxPower;
                        transitionTimer = 0;
                        action = 0;
                        busy = false;
                        inactive = false;
                    }
                }
                else if (action == 0)
                {
                    // The idle pose. An action value with no branch above draws nothing.
                    MainGameCanvas.heroSprites[0][0].draw(aGraphics, toScreenX(x), y, this);
                }

            }
            else if (kind != 2 && kind != 3 && kind != 4 && kind != 5 && kind != 6)
            {
                // Kinds 2 to 6 go to the else branch below, so only kind 7 is drawn here. Any
                // other kind draws nothing.
                if (kind == 7)
                {
                    // Keeps y in the walking band of 132 to 215, the same band updateAi enforces.
                    // The fall is skipped so its arc can leave the band.
                    if (action != STATE_FALL)
                    {
                        if (y <= 132)
                        {
                            y = 132;
                        }
                        else if (y >= 215)
                        {
                            y = 215;
                        }
                    }

                    if (action == STATE_CHARGE)
                    {
                        // The charge takes six calls, attackStep 0 to 5. updateAi staggers the
                        // hero at steps 1 and 3 and knocks it down at 5. Zeroing actionTimer at
                        // the end makes updateAi roll a new action on its next tick.
                        if (actionTimer > 0)
                        {
                            switch(attackStep)
                            {
                            case 0:
                                MainGameCanvas.enemySprites[4][0][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 1:
                                MainGameCanvas.enemySprites[4][2][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 2:
                                MainGameCanvas.enemySprites[4][0][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 3:
                                MainGameCanvas.enemySprites[4][2][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 4:
                                MainGameCanvas.enemySprites[4][0][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 5:
                                MainGameCanvas.enemySprites[4][2][1].draw(aGraphics, toScreenX(x), y, this);
                                break;
                            }

                            ++attackStep;
                            if (attackStep > 5)
                            {
                                action = 0;
                                attackStep = 0;
                                attackKind = 0;
                                actionTimer = 0;
                            }
                        }
                    }
                    else if (action == STATE_MOVE)
                    {
                        // A three-frame walk that loops while actionTimer lasts, one unit per
                        // call. With the reload value of 3, each frame shows once.
                        if (actionTimer > 0)
                        {
                            switch(animStep)
                            {
                            case 0:
                                MainGameCanvas.enemySprites[4][1][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 1:
                                MainGameCanvas.enemySprites[4][1][1].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 2:
                                MainGameCanvas.enemySprites[4][1][2].draw(aGraphics, toScreenX(x), y, this);
                                break;
                            }
                            
                            ++animStep;
                            if (animStep > 2 && actionTimer > 0)
                            {
                                animStep = 0;
                            }

                            --actionTimer;
                            if (actionTimer <= 0)
                            {
                                action = 0;
                                animStep = 0;
                            }
                        }
                    }
                    else if (action == STATE_HIT)
                    {
                        // Kind 7's stagger takes four calls and has no spark or push-back, unlike
                        // kinds 2 to 6.
                        MainGameCanvas.enemySprites[4][3][0].draw(aGraphics, toScreenX(x), y, this);
                        ++animFrame;
                        if (animFrame > 3)
                        {
                            animFrame = 0;
                            action = 0;
                        }
                    }
                    else if (action == STATE_FALL)
                    {
                        if (frameCounter <= 5)
                        {
                            if (frameCounter == 0)
                            {
                                // The enemy turns opposite to the hero, so the arc pushes it the
                                // way the hero faces. Hero facing 0 gives enemy facing 1, which
                                // moves toward larger x.
                                if (canvas.player.facing == 0)
                                {
                                    facing = 1;
                                }
                                else
                                {
                                    facing = 0;
                                }
                            }

                            if (facing == 1)
                            {
                                if (frameCounter == 0)
                                {
                                    x += 5;
                                    y -= 15;
                                }
                                else if (frameCounter == 1)
                                {
                                    x += 5;
                                    y += 15;
                                }
                                else if (frameCounter == 2)
                                {
                                    x += 7;
                                    y -= 10;
                                }
                                else if (frameCounter == 3)
                                {
                                    x += 7;
                                    y += 10;
                                }
                                else if (frameCounter == 4)
                                {
                                    x += 2;
                                    y -= 2;
                                }
                                else if (frameCounter == 5)
                                {
                                    x += 2;
                                    y += 2;
                                }

                                MainGameCanvas.enemySprites[4][4][0].draw(aGraphics, toScreenX(x), y, this);
                            }
                            else
                            {
                                if (frameCounter == 0)
                                {
                                    x -= 5;
                                    y -= 15;
                                }
                                else if (frameCounter == 1)
                                {
                                    x -= 5;
                                    y += 15;
                                }
                                else if (frameCounter == 2)
                                {
                                    x -= 7;
                                    y -= 10;
                                }
                                else if (frameCounter == 3)
                                {
                                    x -= 7;
                                    y += 10;
                                }
                                else if (frameCounter == 4)
                                {
                                    x -= 2;
                                    y -= 2;
                                }
                                else if (frameCounter == 5)
                                {
                                    x -= 2;
                                    y += 2;
                                }

                                MainGameCanvas.enemySprites[4][4][0].draw(aGraphics, toScreenX(x), y, this);
                            }
                        }
                        else
                        {
                            if (health <= 0)
                            {
                                if (frameCounter % 2 == 0)
                                {
                                    MainGameCanvas.enemySprites[4][4][0].draw(aGraphics, toScreenX(x), y, this);
                                }
                            }
                            else
                            {
                                MainGameCanvas.enemySprites[4][4][0].draw(aGraphics, toScreenX(x), y, this);
                            }
                        }

                        ++frameCounter;
                        if (health <= 0)
                        {
                            // After frame 9 the enemy deactivates, enemiesLeft drops and
                            // scoreValue is added to both score and levelScore.
                            if (frameCounter > 9)
                            {
                                inactive = true;
                                canvas.enemiesLeft--;
                                frameCounter = 0;
                                // The score award is scoreValue, so kind 7 is worth 1000.
                                canvas.score += scoreValue;
                                canvas.levelScore += scoreValue;
                            }

                        }
                        else if (frameCounter > 15)
                        {
                            // With health left, kind 7 gets up straight into a counter charge with
                            // attackKind 1 or 2 (for a non-negative roll) and actionTimer 5.
                            frameCounter = 0;
                            action = STATE_CHARGE;
                            attackKind = (byte)(GameResources.randomInt() % 2 + 1);
                            actionTimer = 5;
                        }
                    }
                    else if (action == 0)
                    {
                        // Idling spends one actionTimer unit per call, so updateAi rolls again
                        // once it reaches 0.
                        actionTimer--;
                        MainGameCanvas.enemySprites[4][0][0].draw(aGraphics, toScreenX(x), y, this);
                    }
                }
            }
            else
            {
                byte spriteType = 0;
                // Maps kind to sprite row: 2 to 0, 3 to 1, 4 and 6 to 2, 5 to 3.
                spriteType = kind == 6 ? 2 : (byte)(kind - 2);
                if (action != STATE_FALL)
                {
                    if (y <= 132)
                    {
                        y = 132;
                    }
                    else if (y >= 215)
                    {
                        y = 215;
                    }
                }

                if (action == STATE_MOVE)
                {
                    // With kind 3's reload value of 10, the walk shows frames 0, 1, 2 three times
                    // and then 0 once before actionTimer reaches 0.
                    if (actionTimer > 0)
                    {
                        switch(animStep)
                        {
                        case 0:
                            MainGameCanvas.enemySprites[spriteType][1][0].draw(aGraphics, toScreenX(x), y, this);
                            break;

                        case 1:
                            MainGameCanvas.enemySprites[spriteType][1][1].draw(aGraphics, toScreenX(x), y, this);
                            break;

                        case 2:
                            MainGameCanvas.enemySprites[spriteType][1][2].draw(aGraphics, toScreenX(x), y, this);
                            break;
                        }
                        ++animStep;
                        if (animStep > 2 && actionTimer > 0)
                        {
                            animStep = 0;
                        }

                        --actionTimer;
                        if (actionTimer <= 0)
                        {
                            action = 0;
                            animStep = 0;
                        }
                    }
                }
                else if (action == STATE_HIT)
                {
                    // Pushed 3 pixels per call for four calls, 12 in all. Facing 1 moves toward
                    // larger x. Sparks show only on animFrame 0 and 1, and frames 2 and 3 show the
                    // sprite alone.
                    if (facing == 1)
                    {
                        x += 3;
                    }
                    else
                    {
                        x -= 3;
                    }

                    MainGameCanvas.enemySprites[spriteType][3][0].draw(aGraphics, toScreenX(x), y, this);
                    if (flagHit == 0)
                    {
                        if (animFrame == 0)
                        {
                            GameResources.drawImageClipped(0, 0, 15, 15, toScreenX(x) - 7, y - 36, aGraphics, MainGameCanvas.sparkSheet);
                        }
                        else if (animFrame == 1)
                        {
                            GameResources.drawImageClipped(15, 0, 15, 15, toScreenX(x) - 7, y - 36, aGraphics, MainGameCanvas.sparkSheet);
                        }
                    }
                    else if (animFrame == 0)
                    {
                        GameResources.drawImageClipped(0, 0, 15, 15, toScreenX(x) - 7, y - 36, aGraphics, MainGameCanvas.sparkSheet);
                    }
                    else if (animFrame == 1)
                    {
                        GameResources.drawImageClipped(15, 0, 15, 15, toScreenX(x) - 7, y - 36, aGraphics, MainGameCanvas.sparkSheet);
                    }

                    ++animFrame;
                    if (animFrame > 3)
                    {
                        animFrame = 0;
                        action = 0;
                    }
                }
                else if (action == STATE_SHOOT)
                {
                    // The first call spends an actionTimer unit, and the second fires one hostile
                    // beam through fireBeams, alternating from then on.
                    MainGameCanvas.enemySprites[spriteType][2][0].draw(aGraphics, toScreenX(x), y, this);
                    ++shotCounter;
                    if (shotCounter > 1)
                    {
                        shotCounter = 0;
                        fireBeams(this, canvas.beams, 1, (byte)1, LaserBeam.PHASE_HOSTILE);
                        // Kind 2 stays in the shoot action unless the roll's remainder is 3 or
                        // more, so for non-negative rolls it keeps firing 3 times in 10. Other
                        // kinds end after one shot.
                        if (kind == 2)
                        {
                            if (GameResources.randomInt() % 10 > 2)
                            {
                                actionTimer = 0;
                                action = 0;
                            }
                        }
                        else
                        {
                            actionTimer = 0;
                            action = 0;
                        }
                    }
                    else
                    {
                        --actionTimer;
                    }
                }
                else if (action == STATE_FALL)
                {
                    if (frameCounter <= 5)
                    {
                        if (frameCounter == 0)
                        {
                            if (canvas.player.facing == 0)
                            {
                                facing = 1;
                            }
                            else
                            {
                                facing = 0;
                            }
                        }

                        if (facing == 1)
                        {
                            if (frameCounter == 0)
                            {
                                x += 5;
                                y -= 15;
                            }
                            else if (frameCounter == 1)
                            {
                                x += 5;
                                y += 15;
                            }
                            else if (frameCounter == 2)
                            {
                                x += 7;
                                y -= 10;
                            }
                            else if (frameCounter == 3)
                            {
                                x += 7;
                                y += 10;
                            }
                            else if (frameCounter == 4)
                            {
                                x += 2;
                                y -= 2;
                            }
                            else if (frameCounter == 5)
                            {
                                x += 2;
                                y += 2;
                            }

                            MainGameCanvas.enemySprites[spriteType][4][0].draw(aGraphics, toScreenX(x), y, this);
                        }
                        else
                        {
                            if (frameCounter == 0)
                            {
                                x -= 5;
                                y -= 15;
                            }
                            else if (frameCounter == 1)
                            {
                                x -= 5;
                                y += 15;
                            }
                            else if (frameCounter == 2)
                            {
                                x -= 7;
                                y -= 10;
                            }
                            else if (frameCounter == 3)
                            {
                                x -= 7;
                                y += 10;
                            }
                            else if (frameCounter == 4)
                            {
                                x -= 2;
                                y -= 2;
                            }
                            else if (frameCounter == 5)
                            {
                                x -= 2;
                                y += 2;
                            }

                            MainGameCanvas.enemySprites[spriteType][4][0].draw(aGraphics, toScreenX(x), y, this);
                        }
                    }
                    else
                    {
                        if (health <= 0)
                        {
                            if (frameCounter % 2 == 0)
                            {
                                MainGameCanvas.enemySprites[spriteType][4][0].draw(aGraphics, toScreenX(x), y, this);
                            }
                        }
                        else
                        {
                            MainGameCanvas.enemySprites[spriteType][4][0].draw(aGraphics, toScreenX(x), y, this);
                        }
                    }

                    ++frameCounter;
                    if (health <= 0)
                    {
                        // After frame 9 the enemy deactivates, enemiesLeft drops and scoreValue is
                        // added to both scores before the pickup check.
                        if (frameCounter > 9)
                        {
                            inactive = true;
                            canvas.enemiesLeft--;
                            frameCounter = 0;
                            canvas.score += scoreValue;
                            canvas.levelScore += scoreValue;
                            // A strong enemy drops a pickup only when kind 1's last contact
                            // on it was action 4 or 6. Kind 1 writes that value into lastAction
                            // whenever its attack touches.
                            if (strong)
                            {
                                if (lastAction == STATE_BURST || lastAction == STATE_JUMP_SLASH)
                                {
                                    Pickup.spawnPickup(canvas.pickups, this);
                                }
                            }
                        }
                    }
                    else if (frameCounter > 15)
                    {
                        // Getting up leaves the enemy idle with actionTimer 0, so updateAi rolls
                        // at once. Kind 5 instead counterattacks with a charge.
                        frameCounter = 0;
                        action = actionTimer = 0;
                        if (kind == 5)
                        {
                            action = STATE_CHARGE;
                            attackKind = (byte)(GameResources.randomInt() % 2 + 1);
                            actionTimer = 4;
                        }
                    }
                }
                else if (action == STATE_SPIN)
                {
                    // strikeStep 0 to 5 hold the stand pose, with the flash on steps 0 to 2, and
                    // steps 6 and 7 are strike frames. updateAi tests the hit at 7, and the spin
                    // lasts eight calls.
                    if (strikeStep <= 5)
                    {
                        MainGameCanvas.enemySprites[spriteType][0][0].draw(aGraphics, toScreenX(x), y, this);
                        if (strikeStep == 0)
                        {
                            GameResources.drawImageClipped(78, 0, 39, 39, toScreenX(x) - 18, y - 50, aGraphics, MainGameCanvas.flashSheet);
                        }
                        else if (strikeStep == 1)
                        {
                            GameResources.drawImageClipped(39, 0, 39, 39, toScreenX(x) - 18, y - 50, aGraphics, MainGameCanvas.flashSheet);
                        }
                        else if (strikeStep == 2)
                        {
                            GameResources.drawImageClipped(0, 0, 39, 39, toScreenX(x) - 18, y - 50, aGraphics, MainGameCanvas.flashSheet);
                        }
                    }
                    else if (strikeStep == 6)
                    {
                        MainGameCanvas.enemySprites[spriteType][2][2].draw(aGraphics, toScreenX(x), y, this);
                    }
                    else if (strikeStep == 7)
                    {
                        MainGameCanvas.enemySprites[spriteType][2][1].draw(aGraphics, toScreenX(x), y, this);
                    }

                    ++strikeStep;
                    if (strikeStep > 7)
                    {
                        action = 0;
                        strikeStep = 0;
                        actionTimer = 0;
                    }
                    else
                    {
                        // Kind 4 enters with actionTimer 9 and spends 7 units before the last call
                        // zeroes it.
                        --actionTimer;
                    }
                }
                else if (action == STATE_CHARGE)
                {
                    // The six-frame charge needs actionTimer above 0. Kind 5 enters with 4, either
                    // from its roll or from getting up. updateAi hits at steps 1, 3 and 5.
                    if (actionTimer > 0)
                    {
                        switch(attackStep)
                        {
                            case 0:
                                MainGameCanvas.enemySprites[spriteType][2][2].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 1:
                                MainGameCanvas.enemySprites[spriteType][2][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 2:
                                MainGameCanvas.enemySprites[spriteType][2][2].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 3:
                                MainGameCanvas.enemySprites[spriteType][2][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 4:
                                MainGameCanvas.enemySprites[spriteType][0][0].draw(aGraphics, toScreenX(x), y, this);
                                break;

                            case 5:
                                MainGameCanvas.enemySprites[spriteType][2][1].draw(aGraphics, toScreenX(x), y, this);
                                break;
                        }
                        ++attackStep;
                        
                        if (attackStep > 5)
                        {
                            actionTimer = 0;
                            action = 0;
                            attackStep = 0;
                        }
                    }
                }
                else if (action == 0)
                {
                    // Like kind 7's idle, this spends one actionTimer unit per call.
                    actionTimer--;
                    MainGameCanvas.enemySprites[spriteType][0][0].draw(aGraphics, toScreenX(x), y, this);
                }
            }
        }
    }
    
    public final boolean collidesWithPickup(Pickup aPickup)
    {
        // Boxes are offsets from each position; hRight and hBottom hold the right and bottom
        // edges. At x 100, y 150, a hitbox of (-15, -3, 30, 6) spans 85..115 across and 147..153
        // down.
        int hX = x + hitbox[0];
        int hY = y + hitbox[1];
        int hRight = hX + hitbox[2];
        int hBottom = hY + hitbox[3];
        int eX = aPickup.x + aPickup.rect[0];
        int eY = aPickup.y + aPickup.rect[1];
        int eRight = eX + aPickup.rect[2];
        int eBottom = eY + aPickup.rect[3];
        // True when any corner of either box lies inside or on the edge of the other. A box
        // spanning 85..115 across and 147..153 down meets a pickup spanning 110..130 and 140..160
        // at corner (115, 147).
        if (hX >= eX && hX <= eRight && hY >= eY && hY <= eBottom)
        {
            return true;
        }
        else if (hX >= eX && hX <= eRight && hBottom >= eY && hBottom <= eBottom)
        {
            return true;
        }
        else if (hRight >= eX && hRight <= eRight && hY >= eY && hY <= eBottom)
        {
            return true;
        }
        else if (hRight >= eX && hRight <= eRight && hBottom >= eY && hBottom <= eBottom)
        {
            return true;
        }
        else if (eX >= hX && eX <= hRight && eY >= hY && eY <= hBottom)
        {
            return true;
        }
        else if (eX >= hX && eX <= hRight && eBottom >= hY && eBottom <= hBottom)
        {
            return true;
        }
        else if (eRight >= hX && eRight <= hRight && eY >= hY && eY <= hBottom)
        {
            return true;
        }
        else if (eRight >= hX && eRight <= hRight && eBottom >= hY && eBottom <= hBottom)
        {
            return true;
        }
        return false;
    }
    
    public final boolean collidesWithActor(GameActor target)
    {
        // The same eight-corner test against the target's hitbox. Each actor reuses one array for
        // every test, so callers set both boxes with setHitbox first.
        int hX = x + hitbox[0];
        int hY = y + hitbox[1];
        int hRight = hX + hitbox[2];
        int hBottom = hY + hitbox[3];
        int eX = target.x + target.hitbox[0];
        int eY = target.y + target.hitbox[1];
        int eRight = eX + target.hitbox[2];
        int eBottom = eY + target.hitbox[3];

        if (hX >= eX && hX <= eRight && hY >= eY && hY <= eBottom)
        {
            return true;
        }
        else if (hX >= eX && hX <= eRight && hBottom >= eY && hBottom <= eBottom)
        {
            return true;
        }
        else if (hRight >= eX && hRight <= eRight && hY >= eY && hY <= eBottom)
        {
            return true;
        }
        else if (hRight >= eX && hRight <= eRight && hBottom >= eY && hBottom <= eBottom)
        {
            return true;
        }
        else if (eX >= hX && eX <= hRight && eY >= hY && eY <= hBottom)
        {
            return true;
        }
        else if (eX >= hX && eX <= hRight && eBottom >= hY && eBottom <= hBottom)
        {
            return true;
        }
        else if (eRight >= hX && eRight <= hRight && eY >= hY && eY <= hBottom)
        {
            return true;
        }
        else if (eRight >= hX && eRight <= hRight && eBottom >= hY && eBottom <= hBottom)
        {
            return true;
        }
        return false;
    }
    
    public final void setHitbox(int aX, int aY, int aWidth, int aHeight)
    {
        // Writes into the actor's one hitbox array in place.
        hitbox[0] = aX;
        hitbox[1] = aY;
        hitbox[2] = aWidth;
        hitbox[3] = aHeight;
    }
    
    /**
     * Changes only kind. Health, attack power and the other stats from reset stay as they were.
     */
    public void setKind(byte newKind)
    {
        kind = newKind;
    }
    
    /**
     * One logic tick. The hero branch resolves its attacks against actors from index 1, opens
     * pickup boxes, collects items and regains stamina. The enemy branch rolls an action when the
     * last one is used up, moves, and tests its spin or charge against canvas.player.
     */
    public void updateAi()
    {
        if (inactive)
        {
            // Zeroing tickCount while inactive means the opening walk plays again after the actor
            // is reactivated.
            tickCount = 0L;
            return;
        }
        if (kind != 1)
        {
            ++tickCount;
        }
        else
        {
            // freeMental and attackUp share powerUpTimer: freeMental lasts 50 ticks and attackUp
            // 125. Each pickup that sets one clears the other and restarts the timer.
            if (freeMental)
            {
                // Each pickup clears the other flag, so normally one flag holds and the timer
                // advances once per tick.
                ++powerUpTimer;
                if (powerUpTimer >= 50)
                {
                    freeMental = false;
                    powerUpTimer = 0;
                }
            }

            if (attackUp)
            {
                ++powerUpTimer;
                if (powerUpTimer >= 125)
                {
                    attackUp = false;
                    powerUpTimer = 0;
                }
            }

            if (health <= 0)
            {
                // A hero with no health is set to fall on every tick and returns before the clamp
                // and attacks. render plays out the death.
                action = STATE_FALL;
                return;
            }
        }

        if (action != STATE_FALL)
        {
            // For example, y 220 is clamped to 215 and y 100 to 132.
            if (y <= 132)
            {
                y = 132;
            }
            else if (y >= 215)
            {
                y = 215;
            }
        }

        if (kind == 1)
        {
            if (action == STATE_JUMP_SLASH || action == STATE_CHARGE)
            {
                // The attack box is 30 by 8, starting at x and reaching out on the facing side. At
                // x 100 with facing 1 it covers 70 to 100 across.
                if (facing == 0)
                {
                    setHitbox(0, -5, 30, 8);
                }
                else
                {
                    setHitbox(-30, -5, 30, 8);
                }

                // Index 0 of canvas.actors is skipped. Each target's hitbox is reset to 30 by 6
                // around its position before the test.
                for (int a = 1; a < canvas.actors.length; ++a)
                {
                    if (!canvas.actors[a].inactive)
                    {
                        if (canvas.actors[a].action != STATE_FALL)
                        {
                            canvas.actors[a].setHitbox(-15, -3, 30, 6);
                            if (collidesWithActor(canvas.actors[a]))
                            {
                                // A target already staggered only reacts to the knockdown frames:
                                // combo variant 2 at step 3, or the dash at step 3.
                                if (canvas.actors[a].action == STATE_HIT)
                                {
                                    if (attackKind == 2 && attackStep == 3 || action == STATE_JUMP_SLASH && jumpSlashStep == 3)
                                    {
                                        canvas.actors[a].action = STATE_FALL;
                                        canvas.actors[a].frameCounter = 0;
                                    }
                                }
                                else if (attackKind == 1 && attackStep == 1 || action == STATE_JUMP_SLASH && jumpSlashStep == 1)
                                {
                                    // Stagger comes from combo variant 1 at step 1 or the dash at
                                    // step 1. A target not staggered can also be knocked down
                                    // directly by the branch below.
                                    canvas.actors[a].action = STATE_HIT;
                                    canvas.actors[a].animFrame = 0;
                                    canvas.actors[a].flagHit = 0;
                                }
                                else if (attackKind == 2 && attackStep == 3 || action == STATE_JUMP_SLASH && jumpSlashStep == 3)
                                {
                                    canvas.actors[a].action = STATE_FALL;
                                    canvas.actors[a].frameCounter = 0;
                                }

                                // Any contact during the combo sets comboReady, whatever the step.
                                if (action == STATE_CHARGE)
                                {
                                    canvas.comboReady = true;
                                }

                                // Written on every contact, even on steps that deal no damage.
                                canvas.actors[a].lastAction = action;
                                // Damage is attackPower minus the target's defense, plus 30
                                // while attackUp, and half of it comes back as stamina. Against
                                // kind 2 (defense 30): 50 - 30 = 20 damage and 10 stamina.
                                if (action == STATE_CHARGE && (attackKind == 1 && attackStep == 1 || attackKind == 2 && attackStep == 3))
                                {
                                    // Integer halving means 25 damage returns 12 stamina. Against
                                    // defense 40 (kinds 5 to 7) a hit deals 10 and returns 5, or
                                    // 40 and 20 with attackUp.
                                    canvas.actors[a].health -= attackPower - canvas.actors[a].defense + (attackUp ? 30 : 0);
                                    stamina += (attackPower - canvas.actors[a].defense + (attackUp ? 30 : 0)) / 2;
                                    if (stamina > maxPower)
                                    {
                                        stamina = maxPower;
                                    }
                                }
                                else if (action == STATE_JUMP_SLASH && jumpSlashStep == 3)
                                {
                                    // The dash finisher adds 20. Against kind 3 (defense 10) that
                                    // is 50 + 20 - 10 = 60, far beyond its 10 health.
                                    canvas.actors[a].health -= attackPower + 20 - canvas.actors[a].defense + (attackUp ? 30 : 0);
                                }
                            }
                        }
                    }
                }

                for (int i = 1; i < canvas.pickups.length; ++i)
                {
                    // A closed box touched by an attack becomes an item and gets the bounds for
                    // its type. Pool slot 0 is skipped.
                    if (canvas.pickups[i].active && canvas.pickups[i].state == Pickup.STATE_BOX && collidesWithPickup(canvas.pickups[i]))
                    {
                        canvas.pickups[i].state = Pickup.STATE_ITEM;
                        Pickup.setBoundsByType(canvas.pickups[i]);
                    }
                }

                // Attack ticks return here and skip item collection and stamina regeneration.
                return;
            }
            if (action == STATE_MOVE || action == STATE_STAND)
            {
                // The hero's body box is 30 by 6, centred on its position, and is used to collect
                // items.
                setHitbox(-15, -3, 30, 6);
                for (int i = 1; i < canvas.pickups.length; ++i)
                {
                    if (canvas.pickups[i].active && canvas.pickups[i].state == Pickup.STATE_ITEM && collidesWithPickup(canvas.pickups[i]))
                    {
                        if (canvas.pickups[i].type == Pickup.TYPE_HEAL)
                        {
                            // Heals half of the current health, not of the maximum: 40 becomes 60,
                            // and 80 becomes 120, capped at 100.
                            health += health / 2;
                            if (health > maxHealth)
                            {
                                health = maxHealth;
                            }
                        }
                        else if (canvas.pickups[i].type == Pickup.TYPE_SCORE)
                        {
                            // A score pickup adds a fixed 500 to both the running and the level
                            // score.
                            canvas.score += 500;
                            canvas.levelScore += 500;
                        }
                        else if (canvas.pickups[i].type == Pickup.TYPE_FREE_MENTAL)
                        {
                            attackUp = false;
                            freeMental = true;
                            powerUpTimer = 0;
                        }
                        else if (canvas.pickups[i].type == Pickup.TYPE_ATTACK_UP)
                        {
                            freeMental = false;
                            attackUp = true;
                            powerUpTimer = 0;
                        }

                        // The item is used up, and the break limits collection to one item per
                        // tick.
                        canvas.pickups[i].active = false;
                        break;
                    }
                }

                // While standing, stamina rises by 2 on each frameCount that is a multiple of 5.
                // Going from empty to 50 takes 25 such frames, or 125 frames.
                if (action == STATE_STAND && canvas.frameCount % 5 == 0)
                {
                    stamina += 2;
                    if (stamina > maxPower)
                    {
                        stamina = maxPower;
                    }
                }
            }
            else if (action == STATE_BURST && mentalStep == 4)
            {
                // Clears every beam, slot 0 included. It also deals 40 to each active actor from
                // index 1 on every tick that mentalStep is 4.
                for (int i = 0; i < canvas.beams.length; ++i)
                {
                    canvas.beams[i].alive = false;
                }
                for (int a = 1; a < canvas.actors.length; ++a)
                {
                    if (!canvas.actors[a].inactive)
                    {
                        if (canvas.actors[a].action != STATE_FALL)
                        {
                            canvas.actors[a].action = STATE_FALL;
                        }

                        // The 40 damage ignores defense, so kind 3 is defeated outright and kind
                        // 5's 500 health needs 13 such hits.
                        canvas.actors[a].health -= 40;
                        canvas.actors[a].lastAction = action;
                    }
                }
            }
        }
        else
        {
            // While the player falls, respawns or is grabbed, every enemy skips its roll, its
            // movement, its attacks and the health check at the end.
            if (canvas.player.action == STATE_FALL || canvas.player.action == STATE_RESPAWN || canvas.player.action == STATE_GRAB)
            {
                return;
            }
            else if (kind == 2)
            {
                // During the opening ticks the enemy walks across toward the player. Keeping
                // actionTimer at 5 keeps the roll below waiting.
                if (tickCount < 7L)
                {
                    action = STATE_MOVE;
                    chasing = false;
                    // A 10-pixel dead zone: with the player at x 105 and the enemy at 100, neither
                    // test passes and facing is kept.
                    if (canvas.player.x - 10 > x)
                    {
                        facing = 0;
                    }
                    else if (canvas.player.x + 10 < x)
                    {
                        facing = 1;
                    }

                    actionTimer = 5;
                }
                else if (actionTimer <= 0 || actionTimer == 5)
                {
                    // A stagger or fall is never interrupted. Because the roll sets actionTimer to
                    // 5 itself, the next tick rolls again unless render has counted the timer down
                    // in between.
                    if (action != STATE_HIT && action != STATE_FALL)
                    {
                        // For non-negative rolls the decision is 1 to 11. 1 and 11 idle, 2 to 4
                        // walk (3 in 11), and 5 to 10 shoot (6 in 11).
                        int decision = GameResources.randomInt() % 11 + 1;
                        if (canvas.player.x - 10 > x)
                        {
                            facing = 0;
                        }
                        else if (canvas.player.x + 10 < x)
                        {
                            facing = 1;
                        }

                        if (decision < 2)
                        {
                            action = 0;
                        }
                        else if (decision < 5)
                        {
                            action = STATE_MOVE;
                            // walkRoll 0 to 2 (3 in 10) walks across toward the player. 3 to 9
                            // walks vertically toward the player's row.
                            byte walkRoll = (byte)(GameResources.randomInt() % 10);
                            if (walkRoll < 3)
                            {
                                chasing = false;
                                if (canvas.player.x - 10 > x)
                                {
                                    facing = 0;
                                }
                                else if (canvas.player.x + 10 < x)
                                {
                                    facing = 1;
                                }
                            }
                            else if (walkRoll >= 3)
                            {
                                chasing = true;
                                if (canvas.player.y > y)
                                {
                                    direction = 3;
                                }
                                else if (canvas.player.y < y)
                                {
                                    direction = 2;
                                }
                            }
                        }
                        else if (decision < 11)
                        {
                            action = STATE_SHOOT;
                        }
                        else
                        {
                            action = 0;
                        }

                        actionTimer = 5;
                    }
                }
            }
            else if (kind == 3)
            {
                // Kind 3 uses the same tables as kind 2, with a reload value of 10.
                if (tickCount < 7L)
                {
                    action = STATE_MOVE;
                    chasing = false;
                    if (canvas.player.x - 10 > x)
                    {
                        facing = 0;
                    }
                    else if (canvas.player.x + 10 < x)
                    {
                        facing = 1;
                    }

                    actionTimer = 10;
                }
                else if (actionTimer <= 0 || actionTimer == 10)
                {
                    if (action != STATE_HIT && action != STATE_FALL)
                    {
                        int decision = GameResources.randomInt() % 11 + 1;
                        if (canvas.player.x - 10 > x)
                        {
                            facing = 0;
                        }
                        else if (canvas.player.x + 10 < x)
                        {
                            facing = 1;
                        }

                        if (decision < 2)
                        {
                            action = 0;
                        }
                        else if (decision < 5)
                        {
                            action = STATE_MOVE;
                            byte walkRoll = (byte)(GameResources.randomInt() % 10);
                            if (walkRoll < 3)
                            {
                                chasing = false;
                                if (canvas.player.x - 10 > x)
                                {
                                    facing = 0;
                                }
                                else if (canvas.player.x + 10 < x)
                                {
                                    facing = 1;
                                }
                            }
                            else if (walkRoll >= 3)
                            {
                                chasing = true;
                                if (canvas.player.y > y)
                                {
                                    direction = 3;
                                }
                                else if (canvas.player.y < y)
                                {
                                    direction = 2;
                                }
                            }

                        }
                        else if (decision < 11)
                        {
                            action = STATE_SHOOT;
                        }
                        else
                        {
                            action = 0;
                        }

                        actionTimer = 10;
                    }
                }
            }
            else if (kind == 4)
            {
                if (tickCount < 7L)
                {
                    action = STATE_MOVE;
                    chasing = false;
                    if (canvas.player.x - 10 > x)
                    {
                        facing = 0;
                    }
                    else if (canvas.player.x + 10 < x)
                    {
                        facing = 1;
                    }

                    actionTimer = 9;
                }
                else if (actionTimer <= 0 || actionTimer == 9)
                {
                    if (action != STATE_HIT && action != STATE_FALL)
                    {
                        if (canvas.player.x - 10 > x)
                        {
                            facing = 0;
                        }
                        else if (canvas.player.x + 10 < x)
                        {
                            facing = 1;
                        }

                        // The spin needs a coin flip and the player within 35 pixels across and 3
                        // down. With the player at (200, 180), x must be 165 to 235 and y 177 to
                        // 183.
                        if (GameResources.randomInt() % 2 == 0 && (x >= canvas.player.x - 35 && x <= canvas.player.x + 35) && (y >= canvas.player.y - 3 && y <= canvas.player.y + 3))
                        {
                            action = STATE_SPIN;
                        }
                        else
                        {
                            int decision = GameResources.randomInt() % 11 + 1;

                            if (decision < 2)
                            {
                                action = 0;
                            }
                            else if (decision < 5)
                            {
                                action = STATE_MOVE;
                                // Kind 4 splits its walks evenly between across and vertical.
                                byte walkRoll = (byte)(GameResources.randomInt() % 2);
                                if (walkRoll == 0)
                                {
                                    chasing = false;
                                    if (canvas.player.x - 10 > x)
                                    {
                                        facing = 0;
                                    }
                                    else if (canvas.player.x + 10 < x)
                                    {
                                        facing = 1;
                                    }
                                }
                                else if (walkRoll == 1)
                                {
                                    chasing = true;
                                    if (canvas.player.y > y)
                                    {
                                        direction = 3;
                                    }
                                    else if (canvas.player.y < y)
                                    {
                                        direction = 2;
                                    }
                                }
                            }
                            else if (decision < 11)
                            {
                                action = STATE_SHOOT;
                            }
                            else
                            {
                                action = 0;
                            }
                        }

                        actionTimer = 9;
                    }
                }
            }
            else if (kind == 5)
            {
                if (tickCount < 5L)
                {
                    action = STATE_MOVE;
                    chasing = false;
                    if (canvas.player.x - 10 > x)
                    {
                        facing = 0;
                    }
                    else if (canvas.player.x + 10 < x)
                    {
                        facing = 1;
                    }

                    actionTimer = 5;
                }
                else if ((actionTimer <= 0 || actionTimer == 5) && action != STATE_FALL && action != STATE_HIT)
                {
                    // For non-negative rolls, 1 to 8 walk (8 in 11), 9 and 10 charge, and 11
                    // idles.
                    int decision = GameResources.randomInt() % 11 + 1;
                    if (canvas.player.x - 10 > x)
                    {
                        facing = 0;
                    }
                    else if (canvas.player.x + 10 < x)
                    {
                        facing = 1;
                    }

                    if (decision < 1)
                    {
                        action = 0;
                    }
                    else if (decision < 9)
                    {
                        action = STATE_MOVE;
                        byte walkRoll = (byte)(GameResources.randomInt() % 2);
                        if (walkRoll == 0)
                        {
                            chasing = false;
                            if (canvas.player.x - 10 > x)
                            {
                                facing = 0;
                            }
                            else if (canvas.player.x + 10 < x)
                            {
                                facing = 1;
                            }
                        }
                        else
                        {
                            chasing = true;
                            if (canvas.player.y > y)
                            {
                                direction = 3;
                            }
                            else if (canvas.player.y < y)
                            {
                                direction = 2;
                            }
                        }
                    }
                    else if (decision < 11)
                    {
                        action = STATE_CHARGE;
                    }
                    else
                    {
                        action = 0;
                    }

                    actionTimer = 5;
                    // Kind 5 starts its charge with actionTimer 4. render's charge needs only a
                    // positive timer and zeroes it after six frames.
                    if (action == STATE_CHARGE)
                    {
                        actionTimer--;
                    }
                }
            }
            else if (kind == 6)
            {
                if (tickCount < 7L)
                {
                    action = STATE_MOVE;
                    chasing = false;
                    if (canvas.player.x - 10 > x)
                    {
                        facing = 0;
                    }
                    else if (canvas.player.x + 10 < x)
                    {
                        facing = 1;
                    }

                    actionTimer = 4;
                }
                else if (actionTimer <= 0 || actionTimer == 4)
                {
                    if (action != STATE_HIT && action != STATE_FALL)
                    {
                        if (canvas.player.x - 10 > x)
                        {
                            facing = 0;
                        }
                        else if (canvas.player.x + 10 < x)
                        {
                            facing = 1;
                        }

                        // Kind 6 follows kind 4's rules, with a reload value of 4.
                        if (GameResources.randomInt() % 2 == 0 && (x >= canvas.player.x - 35 && x <= canvas.player.x + 35) && (y >= canvas.player.y - 3 && y <= canvas.player.y + 3))
                        {
                            action = STATE_SPIN;
                        }
                        else
                        {
                            int decision = GameResources.randomInt() % 11 + 1;
                            if (decision < 2)
                            {
                                action = 0;
                            }
                            else if (decision < 5)
                            {
                                action = STATE_MOVE;
                                byte walkRoll = (byte)(GameResources.randomInt() % 2);
                                if (walkRoll == 0)
                                {
                                    chasing = false;
                                    if (canvas.player.x - 10 > x)
                                    {
                                        facing = 0;
                                    }
                                    else if (canvas.player.x + 10 < x)
                                    {
                                        facing = 1;
                                    }
                                }
                                else if (walkRoll == 1)
                                {
                                    chasing = true;
                                    if (canvas.player.y > y)
                                    {
                                        direction = 3;
                                    }
                                    else if (canvas.player.y < y)
                                    {
                                        direction = 2;
                                    }
                                }
                            }
                            else if (decision < 11)
                            {
                                action = STATE_SHOOT;
                            }
                            else
                            {
                                action = 0;
                            }
                        }

                        actionTimer = 4;
                    }
                }
            }
            else if (kind == 7)
            {
                if (tickCount < 5L)
                {
                    action = STATE_MOVE;
                    chasing = false;
                    if (canvas.player.x - 10 > x)
                    {
                        facing = 0;
                    }
                    else if (canvas.player.x + 10 < x)
                    {
                        facing = 1;
                    }

                    actionTimer = 3;
                }
                else if ((actionTimer <= 0 || actionTimer == 3) && action != STATE_HIT && action != STATE_FALL)
                {
                    // The decision is 0 to 9 for non-negative rolls: 0 idles, 1 to 6 walk, and 7
                    // to 9 charge.
                    int decision = GameResources.randomInt() % 10;
                    if (canvas.player.x - 10 > x)
                    {
                        facing = 0;
                    }
                    else if (canvas.player.x + 10 < x)
                    {
                        facing = 1;
                    }

                    if (decision < 1)
                    {
                        action = 0;
                    }
                    else if (decision < 7)
                    {
                        action = STATE_MOVE;
                        byte walkRoll = (byte)(GameResources.randomInt() % 2);
                        if (walkRoll == 0)
                        {
                            chasing = false;
                            if (canvas.player.x - 10 > x)
                            {
                                facing = 0;
                            }
                            else if (canvas.player.x + 10 < x)
                            {
                                facing = 1;
                            }

                        }
                        else
                        {
                            chasing = true;
                            if (canvas.player.y > y)
                            {
                                direction = 3;
                            }
                            else if (canvas.player.y < y)
                            {
                                direction = 2;
                            }
                        }
                    }
                    else if (decision < 10)
                    {
                        action = STATE_CHARGE;
                    }
                    else
                    {
                        action = 0;
                    }

                    actionTimer = 3;
                    // As with kind 5, the charge never counts actionTimer down, so dropping it to
                    // 2 keeps the == 3 test from rolling over the charge on the next tick.
                    if (action == STATE_CHARGE)
                    {
                        actionTimer--;
                    }
                }
            }
            
            if (action != STATE_FALL && action != 0)
            {
                // A walk moves moveSpeed per tick. Kind 2 at speed 3 facing 1 loses 3 from x each
                // tick, and a chasing walk uses direction to move up or down.
                if (action == STATE_MOVE)
                {
                    if (!chasing)
                    {
                        if (facing == 1)
                        {
                            x -= moveSpeed;
                        }
                        else
                        {
                            x += moveSpeed;
                        }
                    }
                    else if (direction == 2)
                    {
                        y -= moveSpeed;
                    }
                    else
                    {
                        y += moveSpeed;
                    }
                }
                else if (action != STATE_SHOOT)
                {
                    // Spin strike from kinds 4 and 6 at strikeStep 7 uses a 30 by 8 box in front
                    // against the player's 30 by 12 box. Damage is attackPower + 10 minus
                    // defense, so kind 4 (attack power 20) on kind 1 (defense 10) deals 20.
                    if (action == STATE_SPIN && strikeStep >= 7)
                    {
                        // The spin can hit only when the player is not falling, respawning or
                        // grabbed. invincible blocks the damage but not the knockdown.
                        if ((kind == 4 || kind == 6) && canvas.player.action != STATE_FALL && canvas.player.action != STATE_RESPAWN && canvas.player.action != STATE_GRAB)
                        {
                            if (facing == 0)
                            {
                                setHitbox(0, -5, 30, 8);
                            }
                            else
                            {
                                setHitbox(-30, -5, 30, 8);
                            }

                            // The player's body box, 30 by 12 around its position, is rewritten
                            // before each enemy test.
                            canvas.player.setHitbox(-15, -6, 30, 12);
                            if (collidesWithActor(canvas.player))
                            {
                                if (!canvas.invincible)
                                {
                                    canvas.player.health -= attackPower + 10 - canvas.player.defense;
                                }

                                if (canvas.player.action != STATE_FALL)
                                {
                                    canvas.player.action = STATE_FALL;
                                    canvas.player.frameCounter = 0;
                                    canvas.player.flagHit = 0;
                                    // Passes this enemy's facing so the hero's fall turns toward
                                    // it and is carried away along that facing.
                                    canvas.player.lastFacing = facing;
                                }
                            }
                        }
                    }
                    else if (action == STATE_CHARGE && attackStep >= 1 && (kind == 5 || kind == 7) && canvas.player.action != STATE_FALL && canvas.player.action != STATE_RESPAWN && canvas.player.action != STATE_GRAB)
                    {
                        // Kind 5's charge reaches 50 pixels with a box 8 high. Kind 7's reaches 30
                        // pixels with a box 6 high.
                        if (kind == 5)
                        {
                            if (facing == 0)
                            {
                                setHitbox(0, -4, 50, 8);
                            }
                            else
                            {
                                setHitbox(-50, -4, 50, 8);
                            }

                        }
                        else if (facing == 0)
                        {
                            setHitbox(0, -4, 30, 6);
                        }
                        else
                        {
                            setHitbox(-30, -4, 30, 6);
                        }

                        canvas.player.setHitbox(-15, -6, 30, 12);
                        if (collidesWithActor(canvas.player))
                        {
                            // A guarding hero loses 1 stamina per tick of contact and no health.
                            // render ends the guard when stamina hits 0.
                            if (canvas.player.action == STATE_GUARD_HOLD)
                            {
                                --canvas.player.stamina;
                            }
                            else if (kind == 5 || kind == 7)
                            {
                                // Steps 1 and 3 stagger with damage, step 5 knocks down with
                                // damage, and steps 2 and 4 do nothing. Each hit from kind 5
                                // (attack power 50) on defense 10 deals 40.
                                if (attackStep != 1 && attackStep != 3)
                                {
                                    if (attackStep == 5)
                                    {
                                        if (!canvas.invincible)
                                        {
                                            canvas.player.health -= attackPower - canvas.player.defense;
                                        }

                                        if (canvas.player.action != STATE_FALL)
                                        {
                                            canvas.player.action = STATE_FALL;
                                            canvas.player.frameCounter = 0;
                                            canvas.player.flagHit = 0;
                                            canvas.player.lastFacing = facing;
                                        }
                                    }
                                }
                                else
                                {
                                    if (!canvas.invincible)
                                    {
                                        canvas.player.health -= attackPower - canvas.player.defense;
                                    }

                                    // A hero already staggered stays in that state but still takes
                                    // the damage above.
                                    if (canvas.player.action != STATE_HIT)
                                    {
                                        canvas.player.action = STATE_HIT;
                                        canvas.player.flagHit = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // An enemy out of health falls here. render's fall branch then counts down its removal
            // and score award.
            if (health <= 0)
            {
                action = STATE_FALL;
            }
        }
    }
}
