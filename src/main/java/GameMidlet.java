import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
extends MIDlet
{
  private MainGameCanvas game = null;
  
  public static MIDlet midlet;
  public static Display display = null;
  
  public static String message="";
  public static final int	screenWidth			= 176;
  public static final int	screenHeight		= 220;
  
  static final int initialStage = 1;
	
 
  public GameMidlet()
  {
  }
  protected void pauseApp()
  {

  	// Only state 5 reacts: subState 10 goes to 16 with the counter reset; subState 11 saves the
  	// step and switches to state 4.
  	if(game.state == 5) {
			if(game.subState == 10) {
				game.pauseCounter = 0;
				game.subState = 16;
			} else if(game.subState == 11) {
				game.paused = true;
				game.resumeMode = 1;
				game.resumeStep = game.stepCounter;
				game.setState((byte) 4);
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
		game.startGameThread();
		display.setCurrent(game);
	} catch(Exception ex) {
		
	}
  }
  
  protected void destroyApp(boolean art0) {
	  exitGame();
  }
  
  public void exitGame() {
	  notifyDestroyed();
  }
  
}
