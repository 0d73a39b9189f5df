/*
 * Holds a list of frame images plus byte sequences of frame indexes, and steps through and draws
 * them. loadSpriteSheet builds the frames, the sequences and optional per-frame data from a .png
 * and an optional .sprite descriptor. setSequence picks a sequence and repeat count, nextFrame
 * advances it, and draw or drawAt paints the current frame at posX/posY. Instances built with the
 * five-int constructor switch to mode 1, where nextFrame and drawAt move and paint a set of
 * particles instead.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {
	public PixelImage[] frames;
	public byte frameData[][];
	public byte[][] sequences;
	public int sequenceStep;
	public int currentSequence;
	/**
	 * Counts the passes left through the current sequence: 0 loops forever, 1 plays once and holds
	 * the last frame, and n plays n times.
	 */
	public int repeatCount = 1;
	public int mode;
	public int frameStep = 1;

	public boolean visible = true;
	public boolean finished;
	public boolean paused;

	public int deltaX;
	public int deltaY;

	public int posX;
	public int posY;

	public short[][] particlePositions;
	public byte[][] particleVelocities;

	public Animation(String name, int flags) throws Exception {
		frames = loadSpriteSheet(name, this, flags);
		if (frames == null) {
			throw new Exception();
		}
		this.mode = 0;
	}

	public Animation(String name) throws Exception {
		frames = loadSpriteSheet(name, this, 0);
		if (frames == null) {
			throw new Exception();
		}
		this.mode = 0;
	}

	/**
	 * Shares the frame, sequence and frame-data arrays with the original. The sequence position,
	 * repeat count and motion deltas start fresh, so copies animate independently.
	 */
	public Animation(Animation original) {
		mode = original.mode;
		frameStep = original.frameStep;
		frames = original.frames;

		sequences = original.sequences;
		paused = original.paused;
		posX = original.posX;
		posY = original.posY;
		visible = original.visible;
		frameData = original.frameData;
	}

	/**
	 * With no Animation target, only the frames are built, and the descriptor's sequence and frame
	 * data are not read.
	 */
	public static PixelImage[] loadFrames(String name) {
		return Animation.loadSpriteSheet(name, null, 0);
	}

	private static PixelImage[] loadSpriteSheet(String baseName, Animation animation, int flags) {
		try {
			InputStream spriteStream = null;
			try {
				spriteStream = MainGame.openResourceStream(baseName + ".sprite");
			} catch (Exception e) {}

			// in case we have animation without stream info, it is only one frame so we just load the png from filename
			if (spriteStream == null) {
				if (animation != null) {
					animation.sequences = new byte[][] {{0}};
				}
				return new PixelImage[] {new PixelImage(baseName + ".png", flags)};
			}

			// The .sprite descriptor is a byte stream: frame count, width and height; then a cell
			// index and transform for each frame; then a sequence count with each sequence's
			// length and steps; then a per-frame data count followed by its bytes.
			int frameCount = spriteStream.read();
			int frameWidth = spriteStream.read();
			int frameHeight = spriteStream.read();
			PixelImage[] result = new PixelImage[frameCount];
			PixelImage[] cells = null;

			try {
				PixelImage spriteSheet = new PixelImage(baseName + ".png", flags);

				// only one frame, so set the frame dimensions
				if (frameCount == 1) {
					if (frameWidth != spriteSheet.width) frameWidth = spriteSheet.width;
					if (frameHeight != spriteSheet.height) frameHeight = spriteSheet.height;
				}

				// Cells are numbered row by row. A 64x32 sheet cut into 16x16 frames gives 4
				// columns, 2 rows and 8 cells, and cell 5 is row 1, column 1.
				int numCols = spriteSheet.width/frameWidth;

				// split the single loaded image into smaller frames and store them
				cells = new PixelImage[numCols*(spriteSheet.height/frameHeight)];
				int cellIdx = 0;
				for (int row = 0; row < spriteSheet.height/frameHeight; row++) {
					for (int col = 0; col < numCols; col++) {
						cells[cellIdx] = new PixelImage(spriteSheet, col*frameWidth, row*frameHeight, frameWidth, frameHeight);
						cellIdx++;
					}
				}
			} catch (Exception e) {
				// If we got here, try to load single pngs
				try {
					// If the sheet cannot be loaded or cut, each frame is loaded from its own
					// file, named baseName_0.png, baseName_1.png and so on.
					cells = new PixelImage[frameCount];
					for (int i = 0; i < frameCount; i++) {
						cells[i] = new PixelImage(baseName + "_" + i + ".png", flags);
					}
				} catch (Exception ex) {}
			}

			for (int f = 0; f < frameCount; f++) {
				// select frame
				int cell = spriteStream.read();

				// transform type
				int trans = spriteStream.read();

				// Several frames can reuse one cell with different transforms, and each
				// transformed image shares the cell's pixels.
				result[f] = new PixelImage(cells[cell], trans);
			}

			if (animation != null) {
				int numSequences;
				if ((numSequences = spriteStream.read()) > 0) {
					animation.sequences = new byte[numSequences][];
					for (int seq = 0; seq < numSequences; seq++) {
						int seqSteps = spriteStream.read();

						animation.sequences[seq] = new byte[seqSteps];
						for (int step = 0; step < seqSteps; step++) {
							animation.sequences[seq][step] = (byte)spriteStream.read();
						}
					}
				} else {
					// When no sequences are listed, one default sequence plays every frame in
					// order.
					animation.sequences = new byte[1][result.length];
					for (byte f = 0; f < result.length; f++) {
						animation.sequences[0][f] = f;
					}
				}

				// frame metainformation
				int numFrameData;
				if ((numFrameData = spriteStream.read()) > 0) {
					animation.frameData = new byte[frameCount][numFrameData];
					for (int f = 0; f < frameCount; f++) {
						for (int data = 0; data < numFrameData; data++) {
							animation.frameData[f][data] = (byte)spriteStream.read();
						}
					}
				}
			}
			spriteStream.close();
			return result;
		} catch (Exception e) {
			// Any failure, including a missing cell, ends here and returns null, which the named
			// constructors turn into an exception.
			System.out.println("loadSprite :: Error loading " + baseName);
			e.printStackTrace();
			return null;
		}
	}

	public final int frameCount() {
		return this.frames.length;
	}

	public final int currentFrame() {
		return this.sequences[this.currentSequence][this.sequenceStep];
	}

	public final byte[] getFrameData(int frame) {
		if (this.frameData == null) {
			return null;
		}
		return this.frameData[frame];
	}

	public final int getWidth() {
		return this.frames[0].width;
	}

	public final int getHeight() {
		return this.frames[0].height;
	}

	public final void setPosition(int x, int y, int anchor) {
		this.posX = x;
		this.posY = y;

		if ((anchor & Graphics.RIGHT) != 0) {
			this.posX -= this.getWidth();
		} else if ((anchor & Graphics.HCENTER) != 0) {
			this.posX -= this.getWidth()>>1;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			this.posY -= this.getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			this.posY -= this.getHeight()>>1;
		}
	}

	/**
	 * Ignores a step outside the current sequence, but always clears finished.
	 */
	public final void setFrame(int frame) {
		if (frame < this.sequences[this.currentSequence].length) {
			this.sequenceStep = frame;
		}
		this.finished = false;
	}

	public final void setSequence(int sequence, int timesRedrawn) {
		this.sequenceStep = 0;
		this.currentSequence = sequence;
		this.repeatCount = timesRedrawn;
		this.finished = false;
	}

	public final void nextFrame() {
		if (this.mode == 1) {
			this.updateParticles();
		} else {
			// With repeatCount 2 and a 3-step sequence, the steps run 0, 1, 2, then wrap to 0 with
			// the count reduced to 1. They then run 1, 2 and hold at step 2 with finished set.
			if (++this.sequenceStep >= this.sequences[this.currentSequence].length) {
				// more repetitions left
				if (this.repeatCount > 1) {
					this.sequenceStep = 0;
					this.repeatCount--;
				} else if (this.repeatCount == 0) { // indefinite loop.
					this.sequenceStep = 0;
				} else {
					this.sequenceStep = this.sequences[this.currentSequence].length-1;
					this.finished = true;
				}
			}
			this.posX += this.deltaX;
			this.posY += this.deltaY;
		}
	}

	public final void drawFrame(Graphics g, int frameIdx, int xoffset, int yoffset, int anchor) {
		if (!this.visible) {
			return;
		}
		this.frames[frameIdx].drawAnchored(g, this.posX+xoffset, this.posY+yoffset, anchor);
	}

	public final void draw(Graphics g, int xoffset, int yoffset) {
		if (!this.visible) {
			return;
		}
		this.frames[this.sequences[this.currentSequence][this.sequenceStep]].draw(g, this.posX+xoffset, this.posY+yoffset);
	}

	public final void drawAt(Graphics g) {
		if (!this.visible) {
			return;
		}
		if (this.mode == 1) {
			this.drawParticles(g);
		} else {
			this.frames[this.sequences[this.currentSequence][this.sequenceStep]].draw(g, this.posX, this.posY);
		}
	}




	/**
	 * Builds a particle burst at (x, y). Wind 0 gives a leftward horizontal velocity, wind 1 a
	 * rightward one, wind 2 a random one, and any other value leaves it 0. Each particle starts
	 * one velocity step away from the origin, with its y shifted further by a random amount scaled
	 * by blizzard.
	 */
	public Animation(int x, int y, int size, int wind, int blizzard) {
		mode = 1;
		particlePositions = new short[size][2];
		particleVelocities = new byte[size][2];

		for (int p = 0; p < size; p++) {
			if (wind == 0) {
				particleVelocities[p][0] = (byte)(-3-MainGame.randomPositive(6));
			} else if (wind == 1) {
				particleVelocities[p][0] = (byte)(3+MainGame.randomPositive(6));
			} else if (wind == 2) {
				particleVelocities[p][0] = (byte)(MainGame.randomInt(9));
			}

			particleVelocities[p][1] = (byte)-MainGame.randomPositive(6);

			particlePositions[p][0] = (short)(x+particleVelocities[p][0]);
			particlePositions[p][1] = (short)(y+particleVelocities[p][1]+(MainGame.randomInt(3)-1-MainGame.randomPositive(blizzard)));
		}
	}

	private void updateParticles() {
		// Each step moves both velocity components one unit toward zero, then moves any particle
		// that is still in motion. finished stays true once every particle is still. A velocity of
		// (-5,-2) moves the particle by (-4,-1), then (-3,0), (-2,0) and (-1,0), then stops, for a
		// total of -10 and -1.
		this.finished = true;
		for (int p = 0; p < this.particlePositions.length; p++) {
			if (this.particleVelocities[p][0] > 0) {
				this.particleVelocities[p][0]--;
			} else if (this.particleVelocities[p][0] < 0) {
				this.particleVelocities[p][0]++;
			}
			if (this.particleVelocities[p][1] > 0) {
				this.particleVelocities[p][1]--;
			} else if (this.particleVelocities[p][1] < 0) {
				this.particleVelocities[p][1]++;
			}

			if (this.particleVelocities[p][0] != 0 || this.particleVelocities[p][1] != 0) {
				this.particlePositions[p][0] += this.particleVelocities[p][0];
				this.particlePositions[p][1] += this.particleVelocities[p][1];

				this.finished = false;
			}
		}
	}

	// particle graphics
	private void drawParticles(Graphics g) {
		// Only moving particles are drawn. Each one is a white streak back along one velocity
		// step, plus a second streak starting one pixel lower in the 255/204/102 colour.
		for (int p = 0; p < this.particlePositions.length; p++)  {
			if (this.particleVelocities[p][0] != 0 || this.particleVelocities[p][1] != 0) {
				g.setColor(((255<<8 | 255)<<8) | 255);
				g.drawLine(this.particlePositions[p][0], this.particlePositions[p][1], this.particlePositions[p][0]-this.particleVelocities[p][0], this.particlePositions[p][1]-this.particleVelocities[p][1]);
				g.setColor(((255<<8 | 204)<<8) | 102);
				g.drawLine(this.particlePositions[p][0], this.particlePositions[p][1]+1, this.particlePositions[p][0]-this.particleVelocities[p][0], this.particlePositions[p][1]-this.particleVelocities[p][1]);
			}
		}
	}
}
