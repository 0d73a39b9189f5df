/*
 * Forwards loading, per-frame updates and drawing to the active RaceLevel, and builds cars from
 * loaded models. The player's car gets a freshly loaded model on every call, while AI models are
 * cached per car type in an array that initCars must allocate before any AI model is requested.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class CarManager {
	public Animation[] cars;
	
	public final void initCars(int track, int stageIndex) throws Exception {
		cars = new Animation[GameData.carIds.length];
		RaceLevel.current.loadTextures();
	}

	public static void loadState(DataInputStream in) throws Exception {
		RaceLevel.current.loadObjects(in);
	}

	public final Car createCar(int type, boolean player) {
		return new Car((Animation) loadCarModel(type, player), type);
	}

	public final Object loadCarModel(int type, boolean player) {
		if (player)
			return RaceLevel.loadAnimation(
					new StringBuffer().append("car").append(type).toString(), 0);
		// An AI model is loaded with argument 2 only the first time its type is requested. Later
		// calls for that type return the same cached Animation.
		if (cars[type] == null)
			cars[type] = RaceLevel.loadAnimation(
					new StringBuffer().append("ai_car").append(type).toString(),
					2);
		return cars[type];
	}

	public static void advanceFrame() {
		RaceLevel.current.updateAnimations();
	}

	public static void updateSpeed() {
		RaceLevel.current.updateSpeed();
	}

	public static void updateCamera() {
		RaceLevel.current.updateCamera();
	}

	public static void releaseAi() {
		if (--RaceLevel.current.countdown <= 0)
			RaceLevel.current.intro = false;
	}

	public static void render(Graphics g) {
		RaceLevel.current.renderBackground(g);
		RaceLevel.current.renderRoad(g);
		RaceLevel.current.renderHud(g);
	}

	public final void unload() {
		cars = null;
	}
}
