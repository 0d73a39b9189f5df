import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class CarManager {
	public Animation[] cars;
	
	public final void initCars(int laps, int seed) throws Exception {
		cars = new Animation[GameData.carIds.length];
		RaceLevel.carSystem.init();
	}

	public static void loadState(DataInputStream in) throws Exception {
		RaceLevel.carSystem.load(in);
	}

	public final Car createCar(int type, boolean autoRace) {
		return new Car((Animation) loadCarModel(type, autoRace), type);
	}

	public final Object loadCarModel(int type, boolean autoRace) {
		if (autoRace)
			return RaceLevel.loadAnimation(
					new StringBuffer().append("car").append(type).toString(), 0);
		if (cars[type] == null)
			cars[type] = RaceLevel.loadAnimation(
					new StringBuffer().append("ai_car").append(type).toString(),
					2);
		return cars[type];
	}

	public static void advanceFrame() {
		RaceLevel.carSystem.advance();
	}

	public static void flushBuffers() {
		RaceLevel.carSystem.flush();
	}

	public static void suspendGame() {
		RaceLevel.carSystem.suspend();
	}

	public static void releaseAi() {
		if (--RaceLevel.carSystem.aiCount <= 0)
			RaceLevel.carSystem.aiEnabled = false;
	}

	public static void render(Graphics g) {
		RaceLevel.carSystem.drawCars(g);
		RaceLevel.carSystem.drawShadows(g);
		RaceLevel.carSystem.drawEffects(g);
	}

	public final void unload() {
		cars = null;
	}
}
