/*
 * Maps the MIDlet lifecycle onto MainGame's static flags: the first startApp creates the game and
 * publishes this instance in app, later starts only clear suspended, and pausing also sets paused.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	public static GameMidlet app;

	private MainGame game;

	protected void startApp() {
		if (this.game == null) {
			GameMidlet.app = this;
			this.game = new MainGame(this);
		} else {
			MainGame.suspended = false;
		}
	}

	protected void pauseApp() {
		MainGame.suspended = true;
		MainGame.paused = true;
	}

	// ends the game loop; MainGame.run then calls notifyDestroyed
	protected void destroyApp(boolean unconditional) {
		MainGame.running = false;
	}
}
