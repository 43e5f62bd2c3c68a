import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
extends MIDlet
{
  private MainGameCanvas game = null;
  
  public static MIDlet midlet;
  public static Display display = null;
  
  public static String playerName="";
  public static final int	screenWidth			= 176;
  public static final int	screenHeight		= 220;
  
  static final int initialStage = 1;
	
 
  public GameMidlet()
  {
  }
  protected void pauseApp()
  {

  	// Only the game screen reacts: play (gameState 10) opens the pause menu (16) with its cursor
  	// reset; a dialog (11) keeps a story dialog's line and switches to the menu.
  	if(game.screenState == MainGameCanvas.STATE_GAME) {
			if(game.gameState == 10) {
				game.pauseIndex = 0;
				game.gameState = 16;
			} else if(game.gameState == 11) {
				game.returnToGame = true;
				game.menuIndex = 1;
				if (game.dialogType == 0) game.savedDialogLine = game.dialogLine;
				game.setScreenState(MainGameCanvas.STATE_MENU);
			}
		}
  }
  
  protected void startApp()
  {
	display = Display.getDisplay(this);
	midlet = this;
	try {
		// Created once, so a resume reuses the same game and only restarts its thread.
		if (game == null) {
			game = new MainGameCanvas(this);	
		}
		game.start();
		display.setCurrent(game);
	} catch(Exception ex) {
		
	}
  }
  
  protected void destroyApp(boolean unconditional) {
	  exitGame();
  }
  
  public void exitGame() {
	  notifyDestroyed();
  }
  
}
