import javax.microedition.lcdui.Graphics;

public final class Car extends CarPhysics {

	public Car(Animation anim, int type) {
		super(anim, type);
	}

	public final int speedScale() {
		return maxSpeed;
	}

	// flying start: the car crosses the line at full speed
	public final void initLapState() {
		speed = maxSpeed;
	}

	// the shadow stays on the road, the sprite frame follows the steering
	// (frames of the sequence run from hard left to hard right)
	public void draw(Graphics g, int dispX, int dispY) {
		if (this.sprite == null) {
			return;
		}
		int groundY = this.screenY+dispY+(this.refY-this.targetElevation)*85/this.depth;
		game.shadowImage.drawAnchored(g, this.screenX+dispX, groundY, Graphics.HCENTER|Graphics.BOTTOM);

		int last = this.sprite.sequences[this.sprite.currentSequence].length-1;
		int frame = (last>>1)+this.steerTarget*(last>>1)/15;
		this.sprite.setFrame(Math.max(0, Math.min(last, frame)));
		super.draw(g, dispX, dispY);
	}

	// sparks where the car scrapes a wall or hits something, smoke while it brakes, spins its wheels or slides
	public void onProjected() {
		int halfWidth = this.radius*85/this.depth;
		if ((this.events & 1) != 0) {
			this.spawnEffect(game.sparksAnim, this.screenX-halfWidth);
		}
		if ((this.events & 2) != 0) {
			this.spawnEffect(game.sparksAnim, this.screenX+halfWidth);
		}
		if ((this.events & 0xC0) != 0) {
			int xr = this.impactX-this.worldX;
			int yr = this.worldY-this.impactY;
			int xx = (xr*RaceLevel.cosDegrees(game.heading)-yr*RaceLevel.sinDegrees(game.heading))>>10;
			this.spawnEffect(game.sparksAnim, this.screenX+xx*85/this.depth);
		}
		if ((this.events & 0x1000) != 0 || this.steering) {
			this.spawnEffect(game.smokeAnim, this.screenX);
		}
	}

	// a one-shot copy of the effect on the road at x, removed once it has played
	private void spawnEffect(Animation effect, int x) {
		if (effect == null) {
			return;
		}
		Animation spawned = new Animation(effect);
		spawned.setPosition(x, this.screenY, Graphics.HCENTER|Graphics.BOTTOM);
		spawned.paused = true;
		game.addEffect(spawned);
	}
}
