/*
 * Manages collectible pickups: fixed attack-up boxes placed when a level starts, and random items
 * dropped where an actor stands. initLanes clears the whole pool and fills the fixed slots;
 * spawnPickup fills the first free slot from index 1. draw chooses an image by state and then
 * type, and setBoundsByType sizes the hit rectangle. Slot 0 is never filled by either method, and
 * all pickups share one static game reference for cameraX.
 */
import javax.microedition.lcdui.Graphics;

public class Pickup
{
	public static MainGameCanvas game;
	public int[] rect = new int[4];
	public boolean active;
	
	/**
	 * initLanes reads only the first two values of each entry, as world x and y.
	 */
	public static int[][][] spawnTable = new int[][][] {	
					     {
							 {426,115,1,0},
							 {900,160,1,0},
							 },
						};
	Pickup(MainGameCanvas gc) { game = gc; }
	
    public final int toScreenX(int x) {
		return x - game.cameraX;
	}
  
  /**
   * Clears every slot, then fills slots from index 1 with the spawnTable[0] entries as attack-up
   * boxes; the array needs at least three slots for the two entries.
   */
  public static final void initLanes(Pickup[] pickups, int level) {
	
	for(int a=0;a<pickups.length;a++)
	{
		pickups[a].active = false;
	}
	int slot = 1;
	// the fixed pickups are only placed when level is not 1
	if(level != 1) {
			for(int a=0;a<spawnTable[0].length;a++)
			{
				pickups[slot].x = spawnTable[0][a][0];
				pickups[slot].y = spawnTable[0][a][1];
				pickups[slot].type = TYPE_ATTACK_UP;
				pickups[slot].state = STATE_BOX;
				pickups[slot].active = true;
				pickups[slot].setBounds(0,0,24,23);
				slot++;
			}
	}
}
	public static final void spawnPickup(Pickup[] pickups,GameActor dropper) {
		// A roll above 90 drops nothing; for a non-negative roll, 91 of 100 values go on to spawn.
		int chance = GameResources.randomInt()%100;
		if(chance > 90) return;
 		// Only the first inactive slot is used; if every slot from 1 on is active, nothing drops.
 		for(int a=1;a<pickups.length;a++)
		{
			if(pickups[a].active==false)
			{
				pickups[a].x = dropper.x;
				pickups[a].y = dropper.y-10;
				// For a non-negative roll this gives 1 to 3: heal, score or free mental, so
				// attack-up never drops here.
				pickups[a].type = (byte)((GameResources.randomInt()%3)+1);
				// A free mental attack is rerolled once, so with even rolls it comes up one time
				// in nine.
				if(pickups[a].type==TYPE_FREE_MENTAL) pickups[a].type = (byte)((GameResources.randomInt()%3)+1);
				pickups[a].state = STATE_ITEM;
				pickups[a].active = true;
				setBoundsByType(pickups[a]);
				break;
			}
		}
	}
	
	public static final byte TYPE_HEAL								= 1;
	public static final byte STATE_BOX 							= 1;
	public static final byte STATE_ITEM							= 2;
	
	public static final byte TYPE_SCORE 							= 2;
	public static final byte TYPE_FREE_MENTAL 						= 3;
	public static final byte TYPE_ATTACK_UP						  = 4;
	public byte state = STATE_BOX;
	public byte type;
	
	public int x,y;
	public int lane;
  
  public void draw(Graphics g) {
  	if(active==false) return;
  	// The clamp writes the field itself, so a pickup dropped below y 162 stays at 162 from then
  	// on.
  	if(y >= 162) y = 162;
  	// A box shows the box image whatever its type.
  	if(state == STATE_BOX) g.drawImage(MainGameCanvas.boxImage,toScreenX(x),y,Graphics.TOP | Graphics.LEFT); 
  	else if(type == TYPE_HEAL) g.drawImage(MainGameCanvas.hpImage,toScreenX(x),y,Graphics.TOP | Graphics.LEFT); 
  	else if(type == TYPE_SCORE) g.drawImage(MainGameCanvas.fImage,toScreenX(x),y,Graphics.TOP | Graphics.LEFT); 
  	else if(type == TYPE_ATTACK_UP) g.drawImage(MainGameCanvas.jImage,toScreenX(x),y,Graphics.TOP | Graphics.LEFT);
  	else if(type == TYPE_FREE_MENTAL) g.drawImage(MainGameCanvas.pImage,toScreenX(x),y,Graphics.TOP | Graphics.LEFT);
	}
  
    public final void setBounds(int a, int b, int c, int d)
  	{
  		rect[0] = a;
  		rect[1] = b;
  		rect[2] = c;
  		rect[3] = d;
 
 	}
	public static final void setBoundsByType(Pickup pickup)
 	{
		// Heal and score use 7 by 20, free mental 14 by 13 and attack-up 18 by 18; any other type
		// leaves rect unchanged.
		if(pickup.type==TYPE_HEAL) pickup.setBounds(0,0,7,20);
		else
 		if(pickup.type==TYPE_SCORE) pickup.setBounds(0,0,7,20);
		else
 		if(pickup.type==TYPE_FREE_MENTAL) pickup.setBounds(0,0,14,13);
		else
 		if(pickup.type==TYPE_ATTACK_UP) pickup.setBounds(0,0,18,18);
 	}


}
