/*
 * Places an object on the shared race level's segment path, projects its 22.10 fixed-point world
 * position to screen coordinates, registers it in a draw slot, draws its Animation copy there and
 * resolves collisions between pairs of actors. Every instance reads path, camera and slot data
 * through the static game field, so that field must be set before setPath, projectToScreen or
 * collideWith run. tick and onProjected are empty hooks, and collideWith hands each actor its
 * share of the push-apart vector through onCollided.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	public static RaceLevel game;
	public int mass = 0;

	public boolean active = true;

	public int worldX; // world-coords in 22.10 FP
	public int worldY;
	public int refY;

	public int heading;

	public int radius;
	public int lateralOffset;
	public int distanceLeft;
	public int pathIndex;

	public int depth;

	public int screenX;
	public int screenY;

	public Animation sprite;

	public Actor(Animation image) {
		if (image != null) {
			this.sprite = new Animation(image);
			// This is the world width the sprite covers at the player's depth of 36<<10 under
			// projection factor 85, times two thirds. A sprite 30 pixels wide gives 30*36<<10 =
			// 1105920, then /85 = 13010, then *2/3 = 8673.
			this.radius = ((image.getWidth()*36<<10)/85)*2/3;
		}
		this.reset();
	}

	public void reset() {
		if (this.sprite == null) {
			return;
		}
		this.sprite.setSequence(0, 1);
		this.active = true;
	}

	public void tick() {

	}

	// projection of 3D object in world-coords to 2D screen coords
	public final void projectToScreen() {

		// Culls actors outside the 8 path entries that start at game.prevSegment, counting the
		// distance across the wrap from the last entry back to 0.
		if (this.pathIndex+(game.segmentPositions.length-1-game.prevSegment) >= 8
				&& (this.pathIndex >= game.prevSegment+8 || this.pathIndex < game.prevSegment)) {
			return;
		}

		int xr = this.worldX-game.camX;
		int yr = game.camZ-this.worldY;

		// The >>10 removes the fixed-point scale of the sine and cosine factors, which leaves xx
		// and depth in 22.10.
		int xx = ((xr)*RaceLevel.cosDegrees(game.heading)-(yr)*RaceLevel.sinDegrees(game.heading))>>10;
		if (this == game.player) {
			this.depth = 36<<10;
		} else {
			this.depth = ((xr)*(RaceLevel.sinDegrees(game.heading))+(yr)*(RaceLevel.cosDegrees(game.heading)))>>10;
			// Clamping to 1.0 keeps the divisions below from dividing by zero or by a negative
			// depth.
			if (this.depth < 1024) {
				this.depth = 1024;
			}
		}

		int yy = game.camY-this.refY;

		// With xx = 10240 (10.0) and depth 40960 (40.0), 10240*85/40960 = 21, so the point lands
		// 21 pixels right of roadCenterX.
		this.screenX = xx*85/this.depth+RaceLevel.roadCenterX;
		this.screenY = yy*85/this.depth+RaceLevel.roadTopY;

		// The slot is the number of entries ahead of prevSegment minus one, floored at 0. With
		// segmentPositions.length 101 and prevSegment 98, pathIndex 2 gives 2-98+100-1 = 3.
		int projectedIndex = this.pathIndex-game.prevSegment;
		if (projectedIndex < 0) {
			projectedIndex += game.segmentPositions.length-1;
		}
		projectedIndex--;
		if (projectedIndex < 0) {
			projectedIndex = 0;
		}

		game.addActorToSlot(this, projectedIndex);
		this.onProjected();
	}

	public void onProjected() {

	}

	public void setPath(int trackIndex, int disp) {
		this.pathIndex = trackIndex;
		this.lateralOffset = disp<<10;
		this.refY = game.segmentHeights[this.pathIndex]<<10;

		int prevIdx = Actor.previousIndex(this.pathIndex);
		this.heading = RaceLevel.angleBetween(game.segmentPositions[prevIdx][0], game.segmentPositions[prevIdx][1], game.segmentPositions[this.pathIndex][0], game.segmentPositions[this.pathIndex][1]);

		this.worldX = game.segmentPositions[this.pathIndex][0]+disp*RaceLevel.cosDegrees(this.heading);
		this.worldY = game.segmentPositions[this.pathIndex][1]+disp*RaceLevel.sinDegrees(this.heading);
	}

	public void draw(Graphics g, int dispX, int dispY) {
		if (this.sprite == null) {
			return;
		}

		int xx = this.screenX+dispX;
		int yy = this.screenY+dispY;

		xx -= this.sprite.getWidth()>>1;
		yy -= this.sprite.getHeight();

		this.sprite.draw(g, xx, yy);
	}

	public final void drawActorScaled(Graphics g, int dispX, int dispY, int scale) {
		if (this.sprite == null) {
			return;
		}

		int xx = this.screenX+dispX;
		int yy = this.screenY+dispY;

		// Every Animation copied from the same source shares this frame image, so the scale set
		// here stays on it until the next setScale.
		PixelImage image = this.sprite.frames[this.sprite.currentFrame()];
		image.setScale(scale);
		image.drawScaledAnchored(g, xx, yy, Graphics.HCENTER|Graphics.BOTTOM);
	}

	// collision between two individual actors
	public final boolean collideWith(Actor actor) {

		// only actors on the same or neighbouring track entries (including the wrap-around) can collide
		int indexGap = Math.abs(this.pathIndex-actor.pathIndex);
		// Indexes run from 0 to length-2, so a gap of length-2 means the first and last entries,
		// which are neighbours across the wrap.
		if (indexGap > 1 && indexGap < game.segmentPositions.length-2) {
			return false;
		}

		// Each collision point sits one radius from the world position along (sin, -cos) of the
		// heading. That direction is perpendicular to the lateral axis that setPath uses.
		int selfX = this.worldX+(((this.radius)*RaceLevel.sinDegrees(this.heading))>>10);
		int selfY = this.worldY-(((this.radius)*RaceLevel.cosDegrees(this.heading))>>10);

		int otherX = actor.worldX+(((actor.radius)*RaceLevel.sinDegrees(actor.heading))>>10);
		int otherY = actor.worldY-(((actor.radius)*RaceLevel.cosDegrees(actor.heading))>>10);

		// angle between two actors in the world
		int coupledHeading = RaceLevel.angleBetween(selfX, selfY, otherX, otherY);

		int distance;

		int dx = otherX-selfX;
		int dy = selfY-otherY;

		// distance between the two actors along the line joining them
		if ((coupledHeading >= 45 && coupledHeading < 135) || (coupledHeading >= 225 && coupledHeading < 315)) {
			// Divides by whichever of sine or cosine has the larger magnitude at this angle, which
			// keeps the divisor well away from zero.
			distance = (dx<<10)/RaceLevel.sinDegrees(coupledHeading);
		} else {
			distance = (dy<<10)/RaceLevel.cosDegrees(coupledHeading);
		}

		int overlap;
		// the models just aren't overlapping in the track
		if ((overlap = distance-((this.radius>>1)+(actor.radius>>1))) > 0) {
			return false;
		}

		int halfDistanceX = ((distance/2)*RaceLevel.sinDegrees(coupledHeading))>>10;
		int halfDistanceY = ((distance/2)*RaceLevel.cosDegrees(coupledHeading))>>10;

		int dispX = (overlap*RaceLevel.sinDegrees(coupledHeading))>>10;
		int dispY = (-overlap*RaceLevel.cosDegrees(coupledHeading))>>10;

		// This actor's share is weighted by the other actor's mass, and the other actor gets the
		// negated remainder. With masses 1 and 3, this actor moves 3/4 of the overlap and the
		// other moves 1/4.
		int halfDispX = dispX*actor.mass/(this.mass+actor.mass);
		int halfDispY = dispY*actor.mass/(this.mass+actor.mass);

		selfX += halfDistanceX;
		selfY -= halfDistanceY;

		this.onCollided(selfX, selfY, halfDispX, halfDispY);
		actor.onCollided(selfX, selfY, -(dispX-halfDispX), -(dispY-halfDispY));
		return true;
	}
	
	public void onCollided(int worldX, int worldY, int distX, int distY) {
		this.sprite.setSequence(1, 1);
		this.active = false;
	}

	/**
	 * Index steps wrap over entries 0 to length-2, so the last element of segmentPositions is
	 * never used as an index. With length 101, previousIndex(0) = 99 and nextIndex(99) = 0.
	 */
	public static int previousIndex(int index) {
		if (--index < 0) {
			return game.segmentPositions.length-2;
		}
		return index;
	}

	public static int nextIndex(int index) {
		if (++index >= game.segmentPositions.length-1) {
			return 0;
		}
		return index;
	}
}
