/*
 * Drives a scripted camera fly-through while nobody is logging in or logged in, and also has a
 * dump mode that steps the world generator across a grid of regions to collect collision flags.
 * setLocation picks one of three routes and stores its region and packed waypoint array through
 * cameraMapping. reset then places the target pose at the first waypoint. Each cycle call reads
 * the next waypoint, splits the distance into per-cycle rates and advances the target pose, and
 * update eases the client's own camera fields toward it. When a route finishes, stoppedAt starts
 * the timer that later triggers a new route and world.
 */
package com.taldafen.client.proc;

import com.taldafen.client.model.Client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ScriptManager {
	/**
	 * Milliseconds a finished route stays on screen before cycle picks a new one.
	 */
	public static int newMapTimeout = 15000;
	
	public static boolean dumping = false;
	private static boolean initialized = false;
	/**
	 * Set on the first call that sees loading stage 2, so the flags are read one call later.
	 */
	private static boolean takeNext = false;
	private int dumpX = 10;
	private int dumpY = 10;
	/**
	 * Region grid walked by the dump: x advances by dumpStep up to dumpXMax, then wraps to 10
	 * while y advances.
	 */
	private int dumpStep = 12;

	private static int dumpXMax = 800;
	private static int dumpYMax = 1400;

	private static byte[][][] clippings = null;

	/**
	 * Cycles left on the current waypoint leg; cycle reads a new waypoint whenever this drops
	 * below 1.
	 */
	private int cycles;
	/**
	 * Index of the next six-int waypoint to read from cameraIndex.
	 */
	private int pos;

	private double xCameraPos;
	private double yCameraPos;
	private double zCameraPos;
	private double xCameraCurve;
	private double yCameraCurve;

	/**
	 * Per-cycle increments for the target pose, each the leg's delta divided by its cycle count.
	 */
	private double xCameraPosRate;
	private double yCameraPosRate;
	private double zCameraPosRate;
	private double xCameraCurveRate;
	private double yCameraCurveRate;

	/**
	 * Accumulates cycleDelta so that a step is taken on a call only once the total is above zero.
	 */
	private double minusCycles = 0;

	int step = 0;

	private boolean loop;

	/**
	 * Time the current route ended, or 0 while it is still running.
	 */
	private long stoppedAt = 0;

	public int regionPlane;
	public int terrainRegionX;
	public int terrainRegionY;

	private int location = -1;

	public int[] cameraIndex;

	public void cameraMapping(int x, int y, int plane, boolean loop,
			int[] cameraIndex) {
		terrainRegionX = x;
		terrainRegionY = y;
		regionPlane = plane;
		this.loop = loop;
		this.cameraIndex = cameraIndex;
	}

	public void setLocation(int last) {
		// pick a route different from the last one
		location = last;
		// Math.random() * 10000 is truncated and taken mod 3, giving 0, 1 or 2; an initial last of
		// -1 therefore passes on the first try.
		while (location == last)
			location = (int) (Math.random() * 10000) % 3;
		// Clearing stoppedAt keeps the timeout from firing again until the new route finishes.
		stoppedAt = 0;
		switch (location) {
		case 0:
			cameraMapping(401, 424, 0, false, new int[] { 6711, 5920, -1901,
					2032, 383, -1, 6597, 7213, -665, 2034, 128, -1, 6454, 8791,
					-715, 1983, 133, -1, 6452, 9108, -1017, 1951, 208, -1,
					6131, 10220, -1420, 1794, 288, -1, 6135, 11541, -1420, 1277,
					288, -1, 7432, 11543, -1420, 772, 288, -1, 7440, 10224,
					-1420, 256, 288, -1 });
			break;

		case 1:
			cameraMapping(375, 422, 0, false, new int[] { 7963, 6612, -425,
					500, 128, -1, 6431, 6612, -1073, 500, 128, -1, 5792, 6612,
					-1145, 500, 128, -1, 5792, 6612, -1145, 500, 128, -1, 4500,
					6612, -950, 500, 128, -1, 2750, 6568, -1500, 556, 128, -1,
					2750, 6568, -1500, 2900, 150, warp(4), });
			break;

		case 2:
			cameraMapping(385, 427, 0, false, new int[] { 2750, 6568, -1200,
					2900, 150, -1, 2750, 6568, -1200, 556, 128, -1, 4500, 6612,
					-1250, 500, 128, -1, 5792, 6612, -1445, 500, 128, -1, 5792,
					6612, -1445, 500, 128, -1, 6431, 6612, -1273, 500, 128, -1,
					7963, 6612, -1225, 500, 128, -1, 8963, 6612, -1225, 500,
					128, -1, });
			break;
		}
		// Runs after cameraMapping so the pose starts from the new route's first waypoint.
		reset();
	}

	/**
	 * Encodes a speed multiplier in the cycles slot as 1 - speed, which cycle decodes with ~cycles
	 * + 2; warp(4) stores -3, which decodes back to 4.
	 */
	private static final int warp(int speed) {
		return ~speed + 2;
	}

	/**
	 * Returns the signed shortest step from src to dest on a 2048-unit circle; src 2000 and dest
	 * 100 give c1 -1900, c2 148 and c3 -3948, so 148 is returned. Ties fall back to the direct
	 * difference.
	 */
	private static double curve(double dest, double src) {
		double c1 = dest - src;
		double c2 = 2048 - src + dest;
		double c3 = dest - src - 2048;

		double abs1 = Math.abs(c1);
		double abs2 = Math.abs(c2);
		double abs3 = Math.abs(c3);

		if (abs1 < abs2 && abs1 < abs3)
			return c1;
		if (abs2 < abs1 && abs2 < abs3)
			return c2;
		if (abs3 < abs1 && abs3 < abs2)
			return c3;
		return c1;
	}

	/**
	 * Magnitude to the fifth power, used to build a 5-norm of a leg's deltas.
	 */
	private static double fifthPower(double in) {
		in = Math.abs(in);
		return in * in * in * in * in;// in ^ 5
	}

	/*
	 * Index map (6 ints per entry): 0 = x, 1 = y, 2 = z (plane for a jump
	 * entry), 3 = x curve, 4 = y curve, 5 = cycles; values below 1 derive the
	 * cycles from the distance, scaled by ~value + 2
	 */

	private Client instance;

	public ScriptManager(Client client) {
		this.instance = client;
		// Backdating by the timeout minus 500 ms makes the first route start about half a second
		// after construction.
		stoppedAt = System.currentTimeMillis() - newMapTimeout + 500;
	}

	public void cycle(double cycleDelta) {
		// Dump mode: load a region, wait for loading stage 2 plus one more call, record its flags,
		// then move on to the next region.
		if (ScriptManager.dumping) {
			if (!initialized) {
				initialized = true;
				instance.generateWorld(dumpX, dumpY);
				instance.resetWorld(1);
				return;
			}
			if (Client.loadingStage != 2) {
				takeNext = false;
				return;
			}
			if (!takeNext) {
				takeNext = true;
				return;
			}
			for (int h = 0; clippings != null && h < 4; h++) {
				int[][] flags = instance.clippings[h].collisionFlags;

				for (int x = 0; x < flags.length; x++) {
					for (int y = 0; y < flags[x].length; y++) {
						int cflag = flags[x][y];
						boolean s = (cflag & 0x1280120) != 0;
						boolean n = (cflag & 0x1280102) != 0;
						boolean e = (cflag & 0x1280108) != 0;
						boolean w = (cflag & 0x1280180) != 0;

						boolean nw = n && w;
						boolean ne = n && e;
						boolean sw = s && w;
						boolean se = s && e;

						byte flag = 0;
						if (n)
							flag |= 0x1;
						if (ne)
							flag |= 2;
						if (e)
							flag |= 3;
						if (se)
							flag |= 4;
						if (s)
							flag |= 5;
						if (sw)
							flag |= 6;
						if (w)
							flag |= 7;
						if (nw)
							flag |= 8;

						// Each tile's four side tests become one byte; tiles with no side set are
						// skipped, and tiles with all four set are stored as 0xFF.
						if (n && e && s && w)
							flag = (byte) 0xFF;
						else if (!n && !e && !s && !w)
							continue;
						// Flags are stored at absolute coordinates by adding the loaded area's
						// base.
						clippings[h][Client.baseX + x][Client.baseY + y] = flag;
					}
				}
			}
			dumpX += dumpStep;
			if (dumpX >= dumpXMax) {
				System.out.println("Loading: " + dumpX + ", " + dumpY);
				dumpX = 10;
				dumpY += dumpStep;
				takeNext = false;
			} else if (dumpY >= dumpYMax) {
				ScriptManager.dumping = false;
				if (clippings == null) {
					Client.saveDumps();
				} else {
					System.out.println("Collecting data finished... writing file");
					dumping = false;
					
					
					try {
						RandomAccessFile r = new RandomAccessFile(
								"C:/Users/user/Desktop/clippings.bin", "rw");
						// Each non-zero tile is written as short x, short y, byte level and byte
						// flag, six bytes per record.
						for (int level = 0; level < 4; level++) {
							for (int x = 0; x < clippings[level].length; x++) {
								for (int y = 0; y < clippings[level][x].length; y++) {
									byte flag = clippings[level][x][y];
									if (flag == 0x0)
										continue;
									r.writeShort(x);
									r.writeShort(y);
									r.writeByte(level);
									r.writeByte(flag);
								}
							}
						}
						r.close();
						System.out.println("File written.");
					} catch (FileNotFoundException ex) {
						ex.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				return;
			}
			instance.generateWorld(dumpX, dumpY);
			instance.resetWorld(1);
			return;
		}
		// A new route only starts while the client is neither logging in nor logged in.
		boolean control = !Client.isLoggingIn && !Client.loggedIn;
		if (stoppedAt != 0 && System.currentTimeMillis() - stoppedAt > ScriptManager.newMapTimeout && control) {
			setLocation(location);
			instance.generateWorld(terrainRegionX, terrainRegionY);
			instance.resetWorld(1);
			return;
		}
		if (cameraIndex == null) {
			return;
		}
		boolean initial = true;
		while (cycles < 1) {
			int sections = cameraIndex.length / 6;
			if (pos < 0 || pos >= sections) {
				if (loop && !initial) {
					pos = 0;
					cycles = 0;
					if (Client.plane != regionPlane)
						Client.plane = regionPlane;
					if (instance.terrainRegionX != terrainRegionX
							|| instance.terrainRegionY != terrainRegionY)
						instance.generateWorld(terrainRegionX, terrainRegionY);
					instance.resetWorld(1);
				}
				// Once pos reaches the end of the array the route is over, and stoppedAt starts
				// the new-route timer.
				if (pos == sections && stoppedAt == 0) {
					stoppedAt = System.currentTimeMillis();
				}
				return;
			}

			// pos * 6, computed as pos*4 + pos*2, is the start of this waypoint's six ints.
			int li = (pos << 2) + (pos << 1);
			pos++;
			// jump entry: move to the given plane and region
			if (cameraIndex[li + 5] == Integer.MIN_VALUE) {
				instance.setCameraNorth();
				if (Client.plane != cameraIndex[li + 2])
					Client.plane = cameraIndex[li + 2];
				if (instance.terrainRegionX != cameraIndex[li]
						|| instance.terrainRegionY != cameraIndex[li + 1])
					instance.generateWorld(cameraIndex[li], cameraIndex[li + 1]);
				instance.resetWorld(1);
				// Leaving the loop after a jump keeps cycles below 1, so the next call reads the
				// following waypoint.
				break;
			}
			double dXPos = cameraIndex[li] - xCameraPos;
			double dYPos = cameraIndex[li + 1] - yCameraPos;
			double dZPos = cameraIndex[li + 2] - zCameraPos;

			// Angles are masked to 0..2047, and curve makes the turn take the shorter way round.
			double dXCurve = curve(cameraIndex[li + 3] & 0x7ff, xCameraCurve);
			double dYCurve = curve(cameraIndex[li + 4] & 0x7ff, yCameraCurve);
			cycles = cameraIndex[li + 5];
			// A stored value below 1 derives the leg length: the 5-norm of all five deltas divided
			// by 7.5, at least 1, times the decoded multiplier. With only dX = 750 and a stored
			// -1, that gives 100 cycles times 2, so 200.
			if (cycles < 1) {
				int newCycles = ~cycles + 2;
				cycles = round(Math.pow(fifthPower(dXPos) + fifthPower(dYPos)
						+ fifthPower(dZPos) + fifthPower(dXCurve)
						+ fifthPower(dYCurve), 1d / 5d) / 7.5);
				if (cycles < 1)
					cycles = 1;
				cycles *= newCycles;
			}
			xCameraPosRate = dXPos / cycles;
			yCameraPosRate = dYPos / cycles;
			zCameraPosRate = dZPos / cycles;
			xCameraCurveRate = dXCurve / cycles;
			yCameraCurveRate = dYCurve / cycles;
		}
		// At most one step is taken per call; the curves are wrapped back into 0..2047.
		minusCycles += cycleDelta;
		if (minusCycles > 0) {
			cycles--;
			minusCycles--;

			xCameraPos += xCameraPosRate;
			yCameraPos += yCameraPosRate;
			zCameraPos += zCameraPosRate;
			xCameraCurve = wrap(xCameraCurve + xCameraCurveRate, 2048);
			yCameraCurve = wrap(yCameraCurve + yCameraCurveRate, 2048);
			update(cycleDelta);
		}
	}

	/**
	 * Java's % keeps the sign of the dividend, so negative results are shifted up; wrap(-10, 2048)
	 * gives 2038.
	 */
	private static double wrap(double in, double mod) {
		in = in % mod;
		if (in < 0)
			in += mod;
		return in;
	}

	private static int round(double in) {
		// Truncates toward zero rather than rounding to the nearest integer.
		return (int) in;
	}

	/**
	 * Step that moves value a toward target b: the full gap when it exceeds 1000, 0 within 0.75,
	 * otherwise the offset truncated and clamped to ±5. For example, a 3 and b 10.2 give 5.
	 */
	private static double diff(int a, double b) {
		double off = b - a;
		if (off > 1000 || off < -1000)
			return (int) (off);
		if (off < 0 && off >= -0.75)
			return 0;
		if (off >= 0 && off <= 0.75)
			return 0;
		if (off > 5) {
			off = 5;
		} else if (off < -5) {
			off = -5;
		}
		return (int) off;
	}

	public void update(double cycleDelta) {
		// The visible camera trails the script's target by at most 5 units per field per call,
		// unless the gap exceeds 1000.
		instance.xCameraPos += diff(instance.xCameraPos, xCameraPos);
		instance.yCameraPos += diff(instance.yCameraPos, yCameraPos);
		instance.zCameraPos += diff(instance.zCameraPos, zCameraPos);
		instance.xCameraCurve += diff(instance.xCameraCurve, xCameraCurve);
		instance.yCameraCurve += diff(instance.yCameraCurve, yCameraCurve);
	}

	public void stop() {}

	public void reset() {
		// pos starts at 1 because entry 0 is copied straight into the target pose below rather
		// than animated.
		pos = 1;
		cycles = 0;
		step = 0;

		if (cameraIndex == null) {
			return;
		}
		// An array shorter than one entry leaves the previous pose in place.
		if (cameraIndex.length < 6)
			return;
		xCameraPos = cameraIndex[0];
		yCameraPos = cameraIndex[1];
		zCameraPos = cameraIndex[2];
		xCameraCurve = cameraIndex[3] & 0x7ff;
		yCameraCurve = cameraIndex[4] & 0x7ff;
		update(1);
	}

}
