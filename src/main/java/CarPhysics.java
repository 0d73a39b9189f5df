/**
 * Simulates one car moving along a track made of segment points, in fixed point where 1024 is one
 * unit. Each tick takes the player's keys or synthesized AI keys, then updates steering, speed and
 * X/Y position. It then advances pathIndex, targetIndex and the lap count, pushes the car back
 * inside the interpolated track edges, and finally applies gravity against the interpolated road
 * elevation. Steering has two modes: a stepped offset driven by steerCounter, and a slide in which
 * steerTarget moves by steerRate while steerOffset chases it. The events and collisionFlags bit
 * sets are cleared at the start of each tick and collect what happened during that frame.
 */
public class CarPhysics extends Actor {
	public int lap;
	public int[] lapTimes;
	public int lapTime;
	public int racePosition;
	public int targetIndex;

	public int speed;
	public int verticalVelocity;
	public int targetElevation;
	public int prevSlope;
	public int slope;

	public int[] speedTable;
	public int baseGrip;
	public int steerThreshold;
	public int maxSteer;
	public int dragFactor;

	public boolean steering;
	public int steerCounter;
	public int steerOffset;
	public int steerTarget;
	public int steerRate;
	public int prevHeading;

	public Animation carData;
	public int lateralLoad;
	public int brakeForce;
	public int maxSpeed;
	public int engineForce;
	public int segmentHeading;
	public int collisionFlags;
	public int trackWidth;
	public int prevElevation;
	public boolean airborne;
	public int prevRefY;

	public static byte[] steerOffsets;

	public int lastAiKeys;
	public int lastLateral;
	public int events;

	public int impactX;
	public int impactY;

	public CarPhysics(Animation anim, int typeId) {
		super(anim);
		lap = 0;
		mass = 1;
		int top = GameData.speeds[typeId];
		int accel = GameData.powers[typeId];
		int handling = GameData.handlings[typeId];
		int braking = GameData.handlings[typeId];
		speedTable = GameData.speedTables[typeId];
		// Drag is tuned so that it cancels engine force at maxSpeed. For example, top 200 and
		// power 10 give maxSpeed 12288, engineForce 61 and dragFactor 2417, and at 12288 the
		// per-frame drag works out to 61.
		maxSpeed = top * 12288 / 200;
		engineForce = accel * maxSpeed / top / 10;
		dragFactor = maxSpeed * maxSpeed / engineForce >> 10;
		brakeForce = 512 * braking / 10;
		// With handling 10 this gives grip 20, threshold 12 and max steer 60. With handling 0 it
		// gives 10, 4 and 45.
		baseGrip = 10 + 10 * handling / 10;
		steerThreshold = 4 + 8 * handling / 10;
		maxSteer = 45 + 15 * handling / 10;
		if (anim != null)
			radius = (anim.getWidth() * 36 << 10) / 85 / 2;
	}

	public final void reset() {
		super.reset();
		// lapTimes is only reallocated when there is a lap limit. This does not matter, because
		// laps are stored only while lap is at most lapLimit.
		if (game.lapLimit > 0)
			lapTimes = new int[game.lapLimit];
		collisionFlags = 0;
		lap = 0;
		lapTime = 0;
		speed = 0;
		verticalVelocity = 0;
		steerOffset = 0;
		steerTarget = 0;
		racePosition = 1;
		steerCounter = 0;
		lateralLoad = 0;
		steering = false;
		steerRate = 0;
		carData = null;
	}

	// Computes the key flags an AI-driven car would press this frame.
	public final int computeAiKeys() {
		int aggression;
		if (this == game.player)
			aggression = 4;
		else {
			aggression = RaceLevel.difficulty
					+ (racePosition - game.player.racePosition)
					- compareProgress(this, game.player) / 4;
			if (aggression < 0)
				aggression = 0;
			if (aggression >= 5)
				aggression = 4;
		}
		// Aggression runs from 0 to 4. At 4 the values are: 10 segments looked ahead, a bearing
		// deadband of 4, a drift step of 6 and a hard-turn bearing of 30. At 0 they are 2, 24, 2
		// and 0.
		int corneringAmount = 8 * aggression >> 2;
		corneringAmount += 2;
		int homeStraightDistance = 20 * aggression >> 2;
		homeStraightDistance = 24 - homeStraightDistance;
		int straightHomeMinimumDistance = aggression + 2;
		int segmentsAhead = 30 * aggression >> 2;
		short narrowestTrackWidth = game.segmentWidths[pathIndex];
		int segmentIndex1 = pathIndex;
		int segmentIndex2 = nextIndex(segmentIndex1);
		int segmentIndex3 = nextIndex(segmentIndex2);
		int straightAheadDirection = RaceLevel
				.angleBetween(game.segmentPositions[segmentIndex1][0],
						game.segmentPositions[segmentIndex1][1],
						game.segmentPositions[segmentIndex2][0],
						game.segmentPositions[segmentIndex2][1]);
		boolean maybeCorneringThisSection = true;
		// Advances segmentIndex1 by corneringAmount segments. The narrowest width is tracked only
		// while every segment stays within 4 degrees of the first segment's direction, and
		// tracking stops at the first bend.
		for (int corneringSection = 0; corneringSection < corneringAmount; corneringSection++) {
			int tmpSegmentIndex1 = segmentIndex1;
			segmentIndex1 = nextIndex(segmentIndex1);
			if (maybeCorneringThisSection) {
				int directionChange = RaceLevel
						.angleBetween(game.segmentPositions[tmpSegmentIndex1][0],
								game.segmentPositions[tmpSegmentIndex1][1],
								game.segmentPositions[segmentIndex1][0],
								game.segmentPositions[segmentIndex1][1]);
				directionChange = angleDiff(directionChange,
						straightAheadDirection);
				if (Math.abs(directionChange) <= 4) {
					short sectionWidth = game.segmentWidths[segmentIndex1];
					if (sectionWidth < narrowestTrackWidth)
						narrowestTrackWidth = sectionWidth;
				} else
					maybeCorneringThisSection = false;
			}
		}
		// The steering bias moves from a quarter width on one side to a quarter width on the other
		// as aggression grows. For a width of 8 units (8192) at aggression 4, leftOverHalf is 4096
		// and mapping is -2048 + 4096 = 2048.
		int narrowestPlayableWidth = narrowestTrackWidth << 10;
		int leftOverHalf = narrowestPlayableWidth >> 1;
		leftOverHalf = leftOverHalf * aggression >> 2;
		int mapping = -(narrowestPlayableWidth >> 2);
		mapping += leftOverHalf;
		int bestLineTowardsFuture = RaceLevel.angleBetween(worldX, worldY,
				game.segmentPositions[segmentIndex1][0],
				game.segmentPositions[segmentIndex1][1]);
		bestLineTowardsFuture = angleDiff(bestLineTowardsFuture, heading);
		int straightAheadPaceNotes = RaceLevel.angleBetween(
				game.segmentPositions[segmentIndex2][0],
				game.segmentPositions[segmentIndex2][1],
				game.segmentPositions[segmentIndex3][0],
				game.segmentPositions[segmentIndex3][1]);
		straightAheadPaceNotes = angleDiff(straightAheadPaceNotes,
				straightAheadDirection);
		int result = 0;
		// When not sliding, the car first steers away from an edge that is within two thirds of
		// its radius. Only after that does it steer toward the look-ahead point once its bearing
		// exceeds the deadband. Adding key bit 2 (results 10 and 6) brakes while turning.
		if (!steering) {
			if (lateralOffset > (narrowestPlayableWidth >> 1) - radius * 2 / 3)
				result = 4;
			else if (lateralOffset < (-narrowestPlayableWidth >> 1) + radius * 2 / 3)
				result = 8;
			else if (bestLineTowardsFuture > homeStraightDistance) {
				int lateralDifference = lateralOffset - lastLateral;
				if (straightAheadPaceNotes >= 10 || lateralDifference <= -2048) {
					result = 8;
					if ((bestLineTowardsFuture > segmentsAhead
							|| lateralOffset < -mapping)
							&& (lastAiKeys & 8) != 0
							&& lateralDifference <= -(straightHomeMinimumDistance << 10))
						result = 10;
				} else if (lateralOffset < (narrowestPlayableWidth >> 1) - radius
						* 4 / 3)
					result = 8;
			} else if (bestLineTowardsFuture < -homeStraightDistance) {
				int lateralDifference = lateralOffset - lastLateral;
				if (straightAheadPaceNotes <= -10 || lateralDifference >= 2048) {
					result = 4;
					if ((bestLineTowardsFuture < -segmentsAhead
							|| lateralOffset > mapping)
							&& (lastAiKeys & 4) != 0
							&& lateralDifference >= straightHomeMinimumDistance << 10)
						result = 6;
				} else if (lateralOffset > (-narrowestPlayableWidth >> 1) + radius
						* 4 / 3)
					result = 4;
			}
		} else if (steerTarget > 15)
			result = 4;
		else if (steerTarget < -15)
			result = 8;
		// These values are kept for the next frame, where the lateral change and the previous key
		// decide whether to add braking.
		lastAiKeys = result;
		lastLateral = lateralOffset;
		return result;
	}

	// Signed angle difference wrapped into (-180, 180).
	public static int angleDiff(int angle1, int angle2) {
		// Inputs are expected within one turn of each other. For example, angleDiff(10, 350) gives
		// -340 + 360 = 20.
		int diff = angle1 - angle2;
		if (diff >= 180)
			diff -= 360;
		else if (diff <= -180)
			diff += 360;
		return diff;
	}

	/**
	 * Returns a positive value when car1 is further along. Each lap difference counts as
	 * segmentPositions.length - 1 segments. With length 51, car1 at lap 2 index 3 and car2 at lap
	 * 1 index 40 gives 53 - 40 = 13.
	 */
	public static int compareProgress(CarPhysics car1, CarPhysics car2) {
		if (car1.lap == car2.lap)
			return car1.pathIndex - car2.pathIndex;
		int index1;
		int index2;
		if (car2.lap > car1.lap) {
			index1 = car1.pathIndex;
			index2 = car2.pathIndex + (car2.lap - car1.lap)
					* (game.segmentPositions.length - 1);
		} else {
			index1 = car1.pathIndex
					+ (car1.lap - car2.lap) * (game.segmentPositions.length - 1);
			index2 = car2.pathIndex;
		}
		return index1 - index2;
	}

	public final int computeGrip() {
		// Grip is baseGrip at maxSpeed and baseGrip + 40 at rest. With baseGrip 20 at half speed
		// it is 40.
		int g = baseGrip + 40 * (maxSpeed - speed) / maxSpeed;
		return g;
	}

	public void updateSteering() {
		int input;
		// The AI routine also drives the player during the intro.
		if (this == game.player && !game.introActive)
			input = MainGame.keysHeld;
		else
			input = computeAiKeys();
		if (!(game.countdownActive || airborne)) {
			// Bits 0x400 and 0x100 act like bit 4, and 0x800 and 0x200 act like bit 8. A slide
			// only starts above speed 5120 when the alternate bits are held without the plain bit.
			// Otherwise steerCounter steps within -2..2.
			if ((input & 4) != 0 || (input & 0x400) != 0 || (input & 0x100) != 0) {
				if (steering) {
					if (steerRate > -steerThreshold)
						steerRate = -steerThreshold;
				} else if (speed >= 5120 && (input & 4) == 0) {
					steerRate = -steerThreshold;
					steering = true;
				} else if (steerCounter > -2)
					steerCounter--;
			} else if ((input & 8) != 0 || (input & 0x800) != 0
					|| (input & 0x200) != 0) {
				if (steering) {
					if (steerRate < steerThreshold)
						steerRate = steerThreshold;
				} else if (speed >= 5120 && (input & 8) == 0) {
					steerRate = steerThreshold;
					steering = true;
				} else if (steerCounter < 2)
					steerCounter++;
			} else if (steering) {
				// With no key held, the slide rate decays by 2 per frame down to a magnitude of 2
				// but not to zero. The stepped counter instead returns toward 0 by one per frame.
				if (steerRate > 2) {
					steerRate -= 2;
					if (steerRate < 2)
						steerRate = 2;
				} else if (steerRate < -2) {
					steerRate += 2;
					if (steerRate > -2)
						steerRate = -2;
				}
			} else if (!steering) {
				if (steerCounter > 0) {
					steerCounter--;
				} else if (steerCounter < 0)
					steerCounter++;
			}
			if (!steering) {
				// steerCounter + 2 indexes steerOffsets (0..4), so a counter of -2 gives a target
				// of -15. With grip 30 and a counter of 2, steerOffset is 30.
				steerOffset = computeGrip() * steerCounter / 2;
				steerTarget = steerOffsets[(steerOffsets.length >> 1)
						+ steerCounter];
			}
		}
		// Drag is quadratic in speed. lateralLoad holds braking plus any wall penalty that
		// clampToTrackEdges added last frame.
		int decel = speed * speed / dragFactor >> 10;
		int spdBefore = speed;
		if (game.countdownActive || (input & 2) != 0) {
			if (spdBefore > 0)
				events |= 0x1000;
			lateralLoad += brakeForce;
		} else {
			// Thrust shrinks with the slide angle, so at 60 degrees only half of engineForce is
			// applied.
			int accel = RaceLevel.cosDegrees(Math.abs(steerTarget));
			accel = accel * engineForce >> 10;
			speed += accel;
		}
		speed += -decel - lateralLoad;
		if (speed < 0)
			speed = 0;
		if (spdBefore == 0 && speed > 0)
			events |= 0x800;
		if (speed > 0) {
			// The segment's turn since the last point is removed from heading so the car moves
			// along its own path. Moving at heading 0 decreases worldY.
			int moveRotation = heading - (segmentHeading - prevHeading)
					+ steerOffset;
			int moveZ = -speed * RaceLevel.cosDegrees(moveRotation) >> 10;
			worldY += moveZ;
			int moveX = speed * RaceLevel.sinDegrees(moveRotation) >> 10;
			worldX += moveX;
		}
		// The slide ends when target, offset and rate are all small, or when speed drops below
		// 5120. When it ends, the offset snaps to the target.
		if (steering && !airborne)
			if ((Math.abs(steerTarget) <= 15 && Math.abs(steerOffset) <= 15 && Math
					.abs(steerRate) < steerThreshold)
					|| speed < 5120) {
				steering = false;
				steerOffset = steerTarget;
			} else {
				steerTarget += steerRate;
				if (steerTarget > maxSteer)
					steerTarget = maxSteer;
				else if (steerTarget < -maxSteer)
					steerTarget = -maxSteer;
				// Catch-up is 4 at speed 5120, falling to 0 at maxSpeed (forced up to 1), plus 4
				// per 120 degrees of error. With maxSpeed 12288 and speed 8704, 4 - 2 = 2, and an
				// error of 60 adds 2 more, giving 4. maxSpeed must not equal 5120.
				int corr = 4 - 4 * (speed - 5120) / (maxSpeed - 5120);
				if (corr == 0)
					corr = 1;
				int offsetError = Math.abs(steerTarget - steerOffset);
				corr += 4 * offsetError / 120;
				if (steerTarget > steerOffset)
					steerOffset += corr;
				else if (steerTarget < steerOffset)
					steerOffset -= corr;
			}
	}

	public final void clampToTrackEdges() {
		// Reset here, after updateSteering has used it, so that only this frame's wall penalty
		// reaches the next speed update.
		lateralLoad = 0;
		int y2 = game.segmentPositions[targetIndex][0] * RaceLevel.sinDegrees(heading)
				- game.segmentPositions[targetIndex][1]
				* RaceLevel.cosDegrees(heading);
		int y1 = game.segmentPositions[pathIndex][0] * RaceLevel.sinDegrees(heading)
				- game.segmentPositions[pathIndex][1]
				* RaceLevel.cosDegrees(heading);
		// y0 is the segment length measured along heading and must not be zero. x2 is how far the
		// target point still lies ahead.
		int y0 = (y2 - y1) >> 10;
		int x2 = distanceAlongHeading(game.segmentPositions[targetIndex][0],
				game.segmentPositions[targetIndex][1], heading);
		int offX2 = game.segmentPositions[targetIndex][0] - worldX;
		int offZ2 = worldY - game.segmentPositions[targetIndex][1];
		int offY2 = -(offX2 * RaceLevel.cosDegrees(heading) - offZ2
				* RaceLevel.sinDegrees(heading)) >> 10;
		int offX1 = game.segmentPositions[pathIndex][0] - worldX;
		int offZ1 = worldY - game.segmentPositions[pathIndex][1];
		int offY1 = -(offX1 * RaceLevel.cosDegrees(heading) - offZ1
				* RaceLevel.sinDegrees(heading)) >> 10;
		int y = offY2 - offY1;
		// Interpolates the sideways offset between the two segment points by the fraction
		// travelled, (y0 - x2) / y0.
		lateralOffset = offY1 + y * (y0 - x2) / y0;
		trackWidth = game.segmentWidths[pathIndex] << 10;
		int nextTrackWidth = game.segmentWidths[targetIndex] << 10;
		int limit;
		if (trackWidth == nextTrackWidth)
			limit = trackWidth >> 1;
		else {
			trackWidth -= nextTrackWidth;
			// The width blends from this point's width (when x2 equals y0) to the next point's
			// width (when x2 is 0).
			trackWidth = trackWidth * x2 / y0 + nextTrackWidth;
			limit = trackWidth >> 1;
		}
		int lowerLimit = -limit;
		int r1 = lateralOffset - (radius >> 1);
		int r2 = lateralOffset + (radius >> 1);
		if (r1 < -limit) {
			if (r1 < lowerLimit) {
				// Moves the car along the perpendicular (cos, sin) of heading until its half
				// radius just touches the edge.
				int pushBack = -(lateralOffset + (-lowerLimit - (radius >> 1)));
				worldX += pushBack * RaceLevel.cosDegrees(heading) >> 10;
				worldY += pushBack * RaceLevel.sinDegrees(heading) >> 10;
				// A hit counts as hard (flag 2) when the penetration scaled by speed / maxSpeed
				// reaches one unit. Otherwise it is a soft hit (flag 1).
				if ((lowerLimit - r1) * speed / maxSpeed >= 1024)
					collisionFlags |= 2;
				else
					collisionFlags |= 1;
			}
			if (speed != 0 && !airborne) {
				events |= 1;
				steering = false;
				// Scrubbing a wall ends any slide and adds up to 512 of drag at full speed, which
				// is applied in the next updateSteering.
				lateralLoad += 512 * speed / maxSpeed;
			}
		}
		if (r2 > limit) {
			if (r2 > limit) {
				int pushBack = -(lateralOffset - (limit - (radius >> 1)));
				worldX += pushBack * RaceLevel.cosDegrees(heading) >> 10;
				worldY += pushBack * RaceLevel.sinDegrees(heading) >> 10;
				if ((r2 - limit) * speed / maxSpeed >= 1024)
					collisionFlags |= 2;
				else
					collisionFlags |= 1;
			}
			if (speed != 0 && !airborne) {
				events |= 2;
				steering = false;
				lateralLoad += 512 * speed / maxSpeed;
			}
		}
	}

	public final void updateTrackSegment() {
		distanceLeft = distanceAlongHeading(game.segmentPositions[targetIndex][0],
				game.segmentPositions[targetIndex][1], segmentHeading);
		// Can pass several segment points in one frame. Crossing index 0 increments lap, and the
		// finished lap's time is stored from lap 1 onward.
		while (distanceLeft <= 0) {
			pathIndex = targetIndex;
			if (pathIndex == 0) {
				if (lap >= 1 && lap <= game.lapLimit)
					lapTimes[lap - 1] = lapTime;
				lapTime = 0;
				lap++;
			}
			targetIndex = nextIndex(pathIndex);
			prevHeading = segmentHeading;
			segmentHeading = RaceLevel.angleBetween(game.segmentPositions[pathIndex][0],
					game.segmentPositions[pathIndex][1],
					game.segmentPositions[targetIndex][0],
					game.segmentPositions[targetIndex][1]);
			// Unwraps prevHeading to within 180 of segmentHeading so that the heading blend turns
			// the short way.
			if (segmentHeading - prevHeading >= 180)
				prevHeading += 360;
			else if (segmentHeading - prevHeading <= -180)
				prevHeading -= 360;
			heading = prevHeading;
			prevSlope = slope;
			short elev1 = game.segmentHeights[pathIndex];
			short elev2 = game.segmentHeights[targetIndex];
			if (elev1 == elev2)
				slope = 90;
			else
				slope = RaceLevel.angleBetween(0, elev2, 32, elev1);
			// When the car is on the road and the slope angle grows, it gets an upward velocity of
			// half its speed times cos(prevSlope). A flat previous slope (90) gives 0.
			if (refY <= targetElevation && slope > prevSlope) {
				int bounce = speed * RaceLevel.cosDegrees(prevSlope) >> 10;
				verticalVelocity = bounce >> 1;
			}
			distanceLeft = distanceAlongHeading(game.segmentPositions[targetIndex][0],
					game.segmentPositions[targetIndex][1], segmentHeading);
		}
		int offX = game.segmentPositions[targetIndex][0] - worldX;
		int offZ = worldY - game.segmentPositions[targetIndex][1];
		int offX2 = offX * RaceLevel.cosDegrees(segmentHeading) - offZ
				* RaceLevel.sinDegrees(segmentHeading);
		offX2 >>= 10;
		int divisor = RaceLevel.cosDegrees(segmentHeading - prevHeading);
		// Avoids a division by zero when the turn is 90 degrees.
		if (divisor == 0)
			divisor = 1;
		int dist = 32768 + offX2 * RaceLevel.sinDegrees(segmentHeading - prevHeading)
				/ divisor;
		if (distanceLeft > dist)
			distanceLeft = dist;
		// distanceLeft is capped at dist, so the fraction stays between 0 and 1. For example, a
		// turn from 0 to 30 at half distance gives a heading of 15.
		heading = prevHeading + (segmentHeading - prevHeading) * (dist - distanceLeft) / dist;
		prevElevation = targetElevation;
		int elev1 = game.segmentHeights[pathIndex] << 10;
		int elev2 = game.segmentHeights[targetIndex] << 10;
		if (elev1 == elev2)
			targetElevation = elev1;
		else {
			int elevDiff = elev2 - elev1;
			elevDiff = elevDiff * (dist - distanceLeft) / dist;
			targetElevation = elevDiff + elev1;
		}
	}

	public final void updateVertical() {
		prevRefY = refY;
		// A car resting at last frame's road height gets a strong downward pull so it follows a
		// falling road. Otherwise gravity is 256 per frame.
		if (verticalVelocity == 0 && prevRefY == prevElevation)
			verticalVelocity -= 4096;
		else
			verticalVelocity -= 256;
		refY += verticalVelocity;

		if (refY <= targetElevation) {
			refY = targetElevation;
			// Landing keeps any upward velocity from a bounce and clears only downward velocity.
			if (verticalVelocity <= 0)
				verticalVelocity = 0;
			airborne = false;
		} else {
			steerTarget = 0;
			airborne = true;
		}
	}

	public final void tick() {
		events = 0;
		collisionFlags = 0;

		if (!game.countdownActive)
			if (lap > 0)
				lapTime++;
		updateSteering();

		// targetIndex must be recomputed before updateTrackSegment, and clampToTrackEdges needs
		// the indices it leaves behind.
		targetIndex = nextIndex(pathIndex);
		updateTrackSegment();

		clampToTrackEdges();

		updateVertical();
	}

	public final void setPosition(int x, int z) {
		worldX = x;
		worldY = z;
		targetIndex = nextIndex(pathIndex);
		updateTrackSegment();
		// Places the car on the road surface at its new spot.
		refY = targetElevation;
	}

	public final int distanceAlongHeading(int x, int z, int heading) {
		x -= worldX;
		z = worldY - z;
		// Projects the vector from the car to the point onto the heading direction (sin, -cos), so
		// the result is positive when the point is ahead. At heading 0 this is worldY - z.
		int d = x * RaceLevel.sinDegrees(heading) + z
				* RaceLevel.cosDegrees(heading);
		d >>= 10;
		return d;
	}

	public final void setPath(int pathIndex, int disp) {
		super.setPath(pathIndex, disp);

		// Starting with targetElevation at the current height keeps the first updateVertical from
		// snapping.
		targetElevation = refY;
		int prevIdx = previousIndex(this.pathIndex);
		int nextIdx = nextIndex(this.pathIndex);
		segmentHeading = RaceLevel.angleBetween(game.segmentPositions[this.pathIndex][0],
				game.segmentPositions[this.pathIndex][1],
				game.segmentPositions[nextIdx][0],
				game.segmentPositions[nextIdx][1]);
		prevHeading = heading;
		if (segmentHeading - prevHeading >= 180)
			prevHeading += 360;
		else if (segmentHeading - prevHeading <= -180)
			prevHeading -= 360;
		heading = prevHeading;
		short elev1 = game.segmentHeights[pathIndex];
		short elev2 = game.segmentHeights[nextIdx];
		if (elev1 == elev2)
			slope = 90;
		else
			slope = RaceLevel.angleBetween(0, elev2, 32, elev1);

		elev1 = game.segmentHeights[prevIdx];
		elev2 = game.segmentHeights[pathIndex];
		if (elev1 == elev2)
			prevSlope = 90;
		else
			prevSlope = RaceLevel.angleBetween(0, elev2, 32, elev1);
	}

	public final void onCollided(int hitx, int hitz, int bx, int bz) {
		impactX = hitx;
		impactY = hitz;
		// A zero push marks a hard hit and leaves the velocity unchanged.
		if (bx == 0 && bz == 0) {
			events |= 0x80;
			collisionFlags |= 2;
			return;
		}
		// A push whose summed size reaches one unit counts as hard.
		if (Math.abs(bx) + Math.abs(bz) >= 1024) {
			events |= 0x80;
			collisionFlags |= 2;
		} else {
			events |= 0x40;
			collisionFlags |= 1;
		}
		worldX += bx;
		worldY += bz;
		int carX = speed * RaceLevel.sinDegrees(heading + steerOffset) >> 10;
		int carZ = -speed * RaceLevel.cosDegrees(heading + steerOffset) >> 10;
		carX += bx;
		carZ += bz;
		// The push is added to the velocity vector. The new direction is then stored as
		// steerOffset relative to heading, and speed is rebuilt from the squared length.
		steerOffset = RaceLevel.angleBetween(0, 0, carX, carZ) - heading;
		if (steerOffset >= 180)
			steerOffset -= 360;
		else if (steerOffset <= -180)
			steerOffset += 360;
		speed = carX * carX + carZ * carZ >> 10;
		speed = RaceLevel.sqrt(speed);
		// Starts a slide toward the new direction at rate ±4 if no slide rate is already set.
		if (steerTarget != steerOffset) {
			steering = true;
			if (steerRate == 0)
				if (steerOffset > steerTarget)
					steerRate = 4;
				else if (steerOffset < steerTarget)
					steerRate = -4;
		}
	}

	static {
		// Stepped steering targets for steerCounter -2..2, read at index steerCounter + 2.
		steerOffsets = new byte[] { -15, -5, 0, 5, 15 };
	}
}
