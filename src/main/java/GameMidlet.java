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

  	// Only state 5 reacts: subState 10 goes to 16 with the counter reset; subState 11 saves a story
  	// dialog's step and switches to state 4.
  	if(game.screenState == 5) {
			if(game.gameState == 10) {
				game.pauseIndex = 0;
				game.gameState = 16;
			} else if(game.gameState == 11) {
				game.returnToGame = true;
				game.menuIndex = 1;
				if (game.dialogType == 0) game.savedDialogLine = game.dialogLine;
				game.setScreenState((byte) 4);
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
