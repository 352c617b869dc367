/*
 * Builds and caches ModelData meshes for aircraft parts out of lists of Box and Quad primitives.
 * Each public method first checks its own field or array slot. Only when that slot is empty does
 * it assemble primitives, pass them to buildModel or createMesh, store the result and return it,
 * so later calls with the same arguments get the same instance. Ring-shaped parts come from point
 * rings made by makePolygonRing or makeCirclePoints3: point p and its wrapped successor on two
 * neighbouring rings become one quad. Some frame and wing variants move their vertices after
 * creation and call computeBounds before the result is cached.
 */
package app.model;

import app.journal.ModelData;
import java.util.ArrayList;

public final class AircraftModels
{
	public ModelData capstanMesh;
	public ModelData wheelMesh;
	public ModelData roofMesh;
	public ModelData cockpitModel;
	public ModelData bowMesh;
	public ModelData hullMesh;
	/**
	 * Fixed-size slot array; nothing shown here reads or writes it.
	 */
	public final ModelData[] cache = new ModelData[8];
	public final ModelData[][] detailCache;
	public final ModelData[] frameCache;
	public final ModelData[] bodyCache;
	public final ModelData[][] arcMeshes;
	public final ModelData[] deckMeshes;
	public final ModelData[] frameModels;
	
	/**
	 * Builds the model once from seven- and ten-argument Box entries only, with no Quad list, and
	 * caches it in cockpitModel.
	 */
	public final ModelData buildCockpitModel()
	{
		if (cockpitModel == null)
		{
			ArrayList<Box> colored = new ArrayList<Box>();
			colored.add(new Box(0, 0, 0.012F, 0.71F, 0.455F, 0.04F, 27039));
			
			colored.add(new Box(0.022F, 0, 0.052F, 0.654F, 0.407F, 0.105F, 10454));
			colored.add(new Box(0, 0, 0.157F, 0.71F, 0.455F, 0.045F, 27039));
			colored.add(new Box(-0.328F, 0, 0.018F, 0.089F, 0.463F, 0.197F, 27027));
			
			// side takes only -1 and 1, so each box in the loop is added twice, once per mirrored
			// offset.
			for (int side = -1; side <= 1; side += 2)
			{
				float s = side;
				colored.add(new Box(-0.276F, 0.164F * s, 0.199F, 0.142F, 0.107F, 0.025F, 8636));
				colored.add(new Box(0.309F, 0.146F * s, 0.199F, 0.094F, 0.067F, 0.031F, 11214));
				colored.add(new Box(0.349F, 0.146F * s, 0.066F, 0.042F, 0.067F, 0.153F, 8636));
			}
			
			// These two boxes pass three extra arguments, 0.785 in the first; the boxes after them
			// use the plain seven-argument form again.
			colored.add(new Box(-0.035F, 0, 0.201F, 0.188F, 0.188F, 0.021F, 11214, 0.785F, 0, 0));
			colored.add(new Box(-0.035F, 0, 0.221F, 0.147F, 0.147F, 0.012F, 27039, 0.785F, 0, 0));
			colored.add(new Box(-0.035F, 0, 0.233F, 0.042F, 0.183F, 0.011F, 10464));
			colored.add(new Box(-0.035F, 0, 0.234F, 0.139F, 0.034F, 0.011F, 11214));
			
			cockpitModel = buildModel(colored);
		}
		
		return cockpitModel;
	}
	
	
	/**
	 * Caches in capstanMesh, not in a field named after the method; callers of buildCanopyModel
	 * and any direct reader of capstanMesh share the one instance.
	 */
	public final ModelData buildCanopyModel()
	{
		if (capstanMesh == null)
		{
			ArrayList<Box> colored = new ArrayList<Box>();
			colored.add(new Box(0, 0, 0.03F, 0.215F, 0.12F, 0.06F, 91));
			colored.add(new Box(0, 0, 0.129F, 0.088F, 0.078F, 0.2F, 11214));
			colored.add(new Box(0, 0, 0.225F, 0.256F, 0.072F, 0.052F, 91));
			capstanMesh = buildModel(colored);
		}
		return capstanMesh;
	}
	
	
	/**
	 * Valid indices run from 1 to bodyCache.length and map to slot index - 1; anything outside
	 * returns null without building. Index 1, 2 and 3 pick the colors 27039, 35896 and 10945; any
	 * other valid index, 4 included, gets 2474. Index 4 alone adds the extra spoilers, and indices
	 * above 4 get none of the optional parts.
	 */
	public final ModelData getIndexedModel(int index)
	{
		if (index < 1 || index > bodyCache.length)
			return null;
		
		int cacheIndex = index - 1;
		ModelData frameModel = bodyCache[cacheIndex];
		
		if (frameModel != null)
			return frameModel;
		
		boolean coil = index == 1;
		boolean mandala = index == 2;
		boolean orb = index == 3;
		boolean strider = index == 4;
		int aircraft = coil ? 27039 : mandala ? 35896 : orb ? 10945 : 2474;
		ArrayList<Box> aircraftColored = new ArrayList<Box>();
		ArrayList<Quad> aircraftTriangle = new ArrayList<Quad>();
		aircraftColored.add(new Box(0, 0, 0.012F, 0.51F, 0.365F, 0.048F, 8353));
		for (int side = -1; side <= 1; side += 2)
		{
			float s = side;
			for (int i = 0; i < 3; i++)
			{
				// the top row takes the model's own color
				int color = i * 3 + (i == 2 ? aircraft : 9373);
				
				aircraftColored.add(new Box(0, 0.165F * s, 0.063F + i * 0.082F, 0.492F, 0.035F, 0.077F, color));
				aircraftColored.add(new Box(0.235F * s, 0, 0.063F + i * 0.082F, 0.04F, 0.337F, 0.077F, color - 4));
			}
			
			aircraftColored.add(new Box(0.246F * s, 0, 0.284F, 0.034F, 0.366F, 0.036F, aircraft));
			aircraftColored.add(new Box(0, 0.174F * s, 0.284F, 0.511F, 0.036F, 0.036F, aircraft));
			
			for (int end = -1; end <= 1; end += 2)
			{
				float y = end * 0.17F;
				float x = s * 0.208F;
				aircraftColored.add(new Box(x, y, 0.035F, 0.068F, 0.057F, 0.29F, 7600));
				// Pushes the small box outward to 1.18 times the post's y, so ±0.17 becomes about
				// ±0.2006; index 2 uses color 91 here, the others 11214.
				aircraftColored.add(new Box(x, y * 1.18F, 0.231F, 0.032F, 0.014F, 0.032F, mandala ? 91 : 11214));
			}
			
			
			float tipX = s * 0.264F;
			float tipY = 0.095F;
			float tipSpread = 0.068F;
			float tipThickness = 0.029F;
			// These three calls chain end to end (-tipY to -tipSpread, across to +tipSpread, then
			// to +tipY) to form one bent strip at each side's tipX.
			addQuad(aircraftColored, tipX, -tipY, 0.25F, tipX, -tipSpread, 0.152F, tipThickness, 8375);
			addQuad(aircraftColored, tipX, -tipSpread, 0.152F, tipX, tipSpread, 0.152F, tipThickness, 8375);
			addQuad(aircraftColored, tipX, tipSpread, 0.152F, tipX, tipY, 0.25F, tipThickness, 8375);
		}
		
		if (coil || mandala)
		{
			addWheelArches(aircraftTriangle, -0.127F, 0.027F, 0.277F, 0.08F);
			if (mandala)
			{
				addWheelArches(aircraftTriangle, 0.044F, -0.062F, 0.264F, 0.084F);
				addWheelArches(aircraftTriangle, 0.112F, 0.085F, 0.295F, 0.079F);
			}
			
		}
		
		if (coil || orb)
		{
			// Index 1 gets 2 boxes and index 3 gets 5. Colors cycle through 7609, 7615 and 7621
			// via i % 3 * 6, so i = 3 repeats 7609. Only index 3 passes the 0.24 rotation
			// argument.
			int mandalaCount = coil ? 2 : 5;
			for (int i = 0; i < mandalaCount; i++)
				aircraftColored.add(new Box(0.111F - i * 0.043F, (i % 2) * 0.03F - 0.02F, 0.247F + i * 0.023F, 0.08F, 0.335F, 0.04F, i % 3 * 6 + 7609, orb ? 0.24F : 0.0F, 0, 0));
		}
		
		if (coil || strider)
		{
			addSpoiler(aircraftColored, aircraftTriangle, 0.033F, -0.076F, 0.233F, 0.95F);
			if (strider)
			{
				addSpoiler(aircraftColored, aircraftTriangle, -0.13F, -0.05F, 0.239F, 1);
				addSpoiler(aircraftColored, aircraftTriangle, 0.128F, 0.068F, 0.23F, 1.03F);
				addSpoiler(aircraftColored, aircraftTriangle, -0.045F, 0.091F, 0.27F, 0.91F);
			}
		}
		
		
		// createMesh receives both the box list and the quad list, even when no arches or spoilers
		// added any quads.
		frameModel = createMesh(aircraftColored, aircraftTriangle);
		bodyCache[cacheIndex] = frameModel;
		return frameModel;
	}
	
	
	/**
	 * Two mirrored side boxes, three slats at y = -0.145, 0 and 0.145 colored 7596, 7600 and 7604,
	 * and one edge box, built once into wheelMesh.
	 */
	public final ModelData buildTailModel()
	{
		if (wheelMesh != null)
			return wheelMesh;
		
		ArrayList<Box> colored = new ArrayList<Box>();
		
		for (int side = -1; side <= 1; side += 2)
			colored.add(new Box(0.205F * side, 0, 0, 0.093F, 0.51F, 0.055F, 8353));
		for (int i = -1; i <= 1; i++)
			colored.add(new Box(0, i * 0.145F, 0.055F, 0.651F, 0.139F, 0.047F, i * 4 + 7600));
		
		colored.add(new Box(0, -0.226F, 0.027F, 0.647F, 0.034F, 0.046F, 27039));
		wheelMesh = buildModel(colored);
		return wheelMesh;
	}
	

	/**
	 * archetype indexes frameModels directly, with no range check here. Archetypes 0 and 6 are
	 * cached as built; every other archetype is built the same way and then tilted before caching.
	 * Only 6 uses the wider tail ring and the two-tone nose cap.
	 */
	public final ModelData getFrameModel(int archetype)
	{
		if (frameModels[archetype] != null)
			return frameModels[archetype];
		
		float[][] frontRing5 = makePolygonRing(0, 0, 0.02F, 0.155F, 0.155F, 8);
		float[][] frontRing3 = makePolygonRing(0, 0, 0.057F, 0.171F, 0.171F, 8);
		float[][] midFrontRing = makePolygonRing(0, 0, 0.297F, 0.205F, 0.205F, 8);
		float[][] midRearRing = makePolygonRing(0, 0, 0.345F, 0.213F, 0.213F, 8);
		float[][] rearRing = makePolygonRing(0, 0, 0.345F, 0.177F, 0.177F, 8);
		boolean wide = archetype == 6;
		float tailX = wide ? 0.284F : 0.059F;
		float tailY = wide ? 0.168F : 0.128F;
		float[][] bowRing = makePolygonRing(0, 0, tailX, tailY, tailY, 8);
		ArrayList<Quad> aircraftTriangle = new ArrayList<Quad>();
		for (int i = 0; i < 8; i++)
		{
			// Wraps the last ring point back to the first, so 8 points give 8 quads per band and
			// the surface closes.
			int next = (i + 1) % 8;
			aircraftTriangle.add(new Quad(frontRing5[i], frontRing5[next], frontRing3[next], frontRing3[i], 91, true));
			int color = i % 2 == 0 ? 9373 : 8353;
			
			aircraftTriangle.add(new Quad(frontRing3[i], frontRing3[next], midFrontRing[next], midFrontRing[i], color, true));
			aircraftTriangle.add(new Quad(midFrontRing[i], midFrontRing[next], midRearRing[next], midRearRing[i], 11214, true));
			aircraftTriangle.add(new Quad(midRearRing[i], midRearRing[next], rearRing[next], rearRing[i], 11214, true));
			// The last band passes false where the other bands pass true, as do the tail cap quads
			// below.
			aircraftTriangle.add(new Quad(rearRing[i], rearRing[next], bowRing[next], bowRing[i], 8353, false));
		}
		
		// The nose point takes its z from bowRing and the tail point from frontRing5, and both sit
		// on the axis at x = y = 0.
		float[] nose = {0, 0, bowRing[0][2]};
		float[] tail = {0, 0, frontRing5[0][2]};
		// each cap quad spans three ring points, so step by two
		for (int i = 0; i < 8; i += 2)
		{
			// i = 0, 2, 4, 6 gives four fan quads that cover all 8 ring points; at i = 6 the third
			// point wraps to index 0. When wide, only the i = 2 quad gets 35793.
			aircraftTriangle.add(new Quad(nose, bowRing[i], bowRing[i + 1], bowRing[(i + 2) % 8], wide ? (i == 2 ? 35793 : 36146) : 8353, true));
			aircraftTriangle.add(new Quad(tail, frontRing5[i], frontRing5[i + 1], frontRing5[(i + 2) % 8], 8353, false));
		}
		
		ArrayList<Box> aircraftColored = new ArrayList<Box>();
		aircraftColored.add(new Box(-0.215F, 0, 0.257F, 0.05F, 0.074F, 0.059F, 91));
		aircraftColored.add(new Box(0.215F, 0, 0.257F, 0.05F, 0.074F, 0.059F, 91));
		addQuad(aircraftColored, -0.219F, 0, 0.29F, -0.134F, 0, 0.465F, 0.028F, 91);
		addQuad(aircraftColored, -0.134F, 0, 0.465F, 0.134F, 0, 0.465F, 0.03F, 91);
		addQuad(aircraftColored, 0.134F, 0, 0.465F, 0.219F, 0, 0.29F, 0.028F, 91);
		
		ModelData frameModel = createMesh(aircraftColored, aircraftTriangle);
		
		if (wide || archetype == 0)
		{
			frameModels[archetype] = frameModel;
			return frameModel;
		}
		
		// tilt the frame about a pivot at -61.44 by an angle that grows with the archetype
		double tilt = archetype * 1.68D / 5;
		double sin = Math.sin(tilt);
		double cos = Math.cos(tilt);
		for (int i = 0; i < frameModel.vertexCount; i++)
		{
			// Derivation check: at zero tilt, U = -61.44 - (-getY - 61.44) = getY and V = the
			// vertex scale, so the formula leaves vertices unchanged and only the sin and cos
			// terms move them.
			float y = -frameModel.getY(i) - 61.44F;
			float z = frameModel.getVertexScale(i);
			frameModel.setVertexU(i, (float) (-61.44F - y * cos + z * sin));
			frameModel.setVertexV(i, (float) (y * sin + z * cos));
		}
		
		// Called only after the vertex loop, so bounds are computed from the moved vertices and
		// not from the freshly built mesh.
		frameModel.computeBounds();
		frameModels[archetype] = frameModel;
		return frameModel;
	}
	
	
	/**
	 * Archetype 4 ignores flight and always returns the single roofMesh. Other archetypes use
	 * arcMeshes[archetype - 1][flight], so archetype 0 would index -1. Archetype 2 is wide,
	 * archetype 3 is strider, and archetype 1 takes the default branches.
	 */
	public final ModelData getWingModel(int archetype, int flight)
	{
		if (archetype == 4)
		{
			if (roofMesh != null)
				return roofMesh;
			
			ArrayList<Box> aircraftColored = new ArrayList<Box>();
			ArrayList<Quad> aircraftTriangle = new ArrayList<Quad>();
			
			int[] sideSigns = {-1, 1};
			for (int i = 0; i < 2; i++)
			{
				float x = sideSigns[i] * 0.53F;
				float[][] roofRing1 = makeCirclePoints3(x, -0.73F, -0.05F, 0.11F, 0.1F, 0.11F);
				float[][] roofRing2 = makeCirclePoints3(x, -0.55F, -0.05F, 0.2F, 0.18F, 0.2F);
				float[][] roofRing3 = makeCirclePoints3(x, -0.44F, -0.05F, 0.2F, 0.18F, 0.2F);
				float[][] roofRing4 = makeCirclePoints3(x, 0.44F, -0.05F, 0.2F, 0.18F, 0.2F);
				float[][] roofRing5 = makeCirclePoints3(x, 0.55F, -0.05F, 0.2F, 0.18F, 0.2F);
				float[][] roofRing6 = makeCirclePoints3(x, 0.73F, -0.05F, 0.11F, 0.1F, 0.11F);
				float[][][] ribs = {
						roofRing1, roofRing2, roofRing3, roofRing4, roofRing5, roofRing6
				};
				
				// Six ribs give five bands. Bands 1 and 3 use 9924 and the rest use 7591, each
				// shifted by 0, 3 or 6 as p cycles.
				for (int j = 0; j < ribs.length - 1; j++)
				{
					for (int p = 0; p < ribs[j].length; p++)
					{
						int index = (p + 1) % ribs[j].length;
						int color = j == 1 || j == 3 ? 9924 : 7591;
						
						color += p % 3 * 3;
						aircraftTriangle.add(new Quad(ribs[j][p], ribs[j][index], ribs[j + 1][index], ribs[j + 1][p], color, false));
					}
				}
				
				addSailPanels(aircraftTriangle, roofRing1, 8353, true);
				addSailPanels(aircraftTriangle, roofRing6, 8353, false);
				aircraftColored.add(new Box(sideSigns[i] * 0.37F, 0, 0.13F, 0.12F, 0.72F, 0.46F, 6855));
			}
			
			// Added after the side loop, so the center box and cockpit appear once rather than per
			// side.
			aircraftColored.add(new Box(0, 0, 0.03F, 1.13F, 0.86F, 0.13F, 91));
			addCockpit(aircraftColored, aircraftTriangle, 0, 0, 0.13F, 1);
			roofMesh = createMesh(aircraftColored, aircraftTriangle);
			return roofMesh;
		}
		
		if (arcMeshes[archetype - 1][flight] != null)
			return arcMeshes[archetype - 1][flight];
		
		boolean wide = archetype == 2;
		boolean strider = archetype == 3;
		// flight 3 gives angle 0, flight 0 gives -1 and flight 6 gives 1. For archetype 1 at
		// flight 6, sweep is 0.19 + 0.27 = 0.46; strider at flight 0 gives -0.08 - 0.51 = -0.59.
		float angle = (flight - 3) / 3.0F;
		float sweep = wide ? 0.57F + angle * 0.11F : strider ? -0.08F + angle * 0.51F : 0.19F + angle * 0.27F;
		ArrayList<Box> aircraftColored = new ArrayList<Box>();
		ArrayList<Quad> aircraftTriangle = new ArrayList<Quad>();
		
		// Only the first three rings use angle as their x, so flight bends just the thin end of
		// the body while the seven later rings stay centered.
		float[][][] arcRings = {
				makeCirclePoints3(angle * 0.76F, -2.98F, -0.04F, 0.032F, 0.032F, 0.027F), makeCirclePoints3(angle * 0.53F, -2.4F, -0.12F, 0.085F, 0.067F, 0.067F), makeCirclePoints3(angle * 0.27F, -1.77F, -0.1F, 0.16F, 0.14F, 0.12F),
				makeCirclePoints3(0, -1.08F, -0.1F, 0.34F, 0.27F, 0.2F), makeCirclePoints3(0, -0.38F, -0.08F, 0.62F, 0.47F, 0.27F), makeCirclePoints3(0, 0.35F, -0.02F, 0.78F, 0.55F, 0.32F), makeCirclePoints3(0, 0.97F, 0.02F, 0.76F, 0.49F, 0.32F),
				makeCirclePoints3(0, 1.48F, 0.06F, 0.61F, 0.35F, 0.24F), makeCirclePoints3(0, 1.8F, 0.08F, 0.42F, 0.19F, 0.14F),
				makeCirclePoints3(0, 1.93F, 0.08F, 0.23F, 0.095F, 0.07F)
		};
		
		for (int i = 0; i < arcRings.length - 1; i++)
		{
			for (int p = 0; p < arcRings[i].length; p++)
			{
				int index = (p + 1) % arcRings[i].length;
				// Points 0 to 4 of each ring use 34095 and later points use 35995; (i + p) % 3 * 5
				// adds 0, 5 or 10 and staggers the shade diagonally.
				int color = p < 5 ? 34095 : 35995;
				
				color += (i + p) % 3 * 5;
				aircraftTriangle.add(new Quad(arcRings[i][p], arcRings[i][index], arcRings[i + 1][index], arcRings[i + 1][p], color, false));
			}
		}
		
		addSailPanels(aircraftTriangle, arcRings[0], 34095, true);
		addSailPanels(aircraftTriangle, arcRings[arcRings.length - 1], 34095, false);
		
		int trimColor = wide ? 10222 : strider ? 6870 : 6855;
		
		for (int i = 0; i < 5; i++)
		{
			float t = i;
			// Five segments step 0.61 along y from -1.44. Their z rises by 0.17 for the first
			// three and then holds at 0.36. For wide models, segments 3 and 4 take trimColor
			// instead of 27336.
			addRingSegments(aircraftTriangle, 0, -1.44F + t * 0.61F, i < 3 ? -0.03F + t * 0.17F : 0.36F, 0.19F + t * 0.1F, 0.39F, 0.34F + t * 0.052F, i % 2 == 0 ? 38589 : 38577, wide && i > 2 ? trimColor : 27336,
					1);
		}
		
		for (int side = -1; side <= 1; side += 2)
		{
			// Strider lowers the outer four sail sections by 0.34 in y, and the last one in z as
			// well; dip is 0 otherwise.
			float dip = strider ? 0.34F : 0.0F;
			
			
			float[][][] sails = {
					sailCorners(side * 0.49F, 1.1F, -0.89F, 0.09F, 0.28F), sailCorners(side * 1.02F, 0.91F - dip, -1.03F, 0.14F + 0.28F * sweep, 0.18F), sailCorners(side * 1.58F, 0.42F - dip, -1.16F, 0.14F + 0.51F * sweep, 0.12F),
					sailCorners(side * 2.09F, -0.22F - dip, -1.36F, 0.13F + 0.82F * sweep, 0.074F), sailCorners(side * 2.54F, -1.43F - dip, -1.57F - dip, 0.12F + sweep, 0.031F)
			};
			
			for (int i = 0; i < sails.length - 1; i++)
			{
				for (int p = 0; p < 4; p++)
				{
					// Parsed as (p + 1) & 3, which wraps corner 3 back to 0 so each pair of sails
					// joins all four edges.
					int index = p + 1 & 0x3;
					int color = (p == 0 ? 27336 : p == 1 ? 34107 : 35995) + (i * 3);
					
					// side > 0 makes this flag true on the +1 side only, so the two mirrored
					// halves get opposite values.
					aircraftTriangle.add(new Quad(sails[i][p], sails[i][index], sails[i + 1][index], sails[i + 1][p], color, side > 0));
				}
			}
			
			// Closes the outermost sail with one quad across its four corners.
			aircraftTriangle.add(new Quad(sails[4][0], sails[4][1], sails[4][2], sails[4][3], 27336, side > 0));
			
			addRingSegments(aircraftTriangle, side * 0.43F, 0.07F, 0.18F, 0.28F, 0.48F, 0.34F, 38582, 27327, 1);
			addRingSegments(aircraftTriangle, side * 0.42F, 0.75F, 0.22F, 0.32F, 0.4F, 0.35F, 38589, 27336, 1);
			
			for (int i = 0; i < 3; i++)
			{
				float foldZ = 0.82F - i * 0.24F;
				// Three folds step down 0.24 in z each time and darken by 5 from trimColor: 6855,
				// 6850 and 6845 for archetype 1.
				addQuad(aircraftColored, side * 0.74F, foldZ, 0.04F, side * 0.68F, foldZ + 0.16F, 0.2F, 0.046F, trimColor - i * 5);
			}
			
			float hubX = side * 0.48F;
			float[][] hullRing = makePolygonRing(hubX, 1.48F, 0.25F, 0.122F, 0.163F, 8);
			float[][] trimRing = makePolygonRing(hubX - side * 0.011F, 1.5F, 0.333F, 0.078F, 0.104F, 8);
			float[][] deckRing = makePolygonRing(hubX - side * 0.015F, 1.512F, 0.345F, 0.033F, 0.054F, 8);
			float[] bracketTip = {
					hubX - side * 0.015F, 1.512F, 0.348F
			};
			
			for (int p = 0; p < 8; p++)
			{
				int next = (p + 1) % 8;
				aircraftTriangle.add(new Quad(hullRing[p], hullRing[next], trimRing[next], trimRing[p], 35995, true));
				aircraftTriangle.add(new Quad(trimRing[p], trimRing[next], deckRing[next], deckRing[p], p % 3 * 6 + 6855, true));
				// Caps are added only for even p, so four fan quads cover the deck ring's 8 points
				// as in getFrameModel.
				if ((p & 1) != 0)
					continue;
				
				int capColor = p == 2 ? 10222 : 35986;
				
				aircraftTriangle.add(new Quad(bracketTip, deckRing[p], deckRing[next], deckRing[(p + 2) % 8], capColor, true));
			}
		}
		
		
		aircraftColored.add(new Box(0, 1.81F, 0.035F, 0.4F, 0.18F, 0.067F, 35995));
		
		ModelData wingModel = createMesh(aircraftColored, aircraftTriangle);
		
		if (wide || strider)
		{
			// shear the wing along its length by its height
			float xOffset = wide ? 0.14F : 0.22F;
			for (int i = 0; i < wingModel.vertexCount; i++)
			{
				// The new U depends only on getY and the vertex scale; for wide, a vertex at scale
				// 1 moves by 0.14, and for strider by 0.22. Archetype 1 skips this step.
				float x = wingModel.getY(i);
				float scale = wingModel.getVertexScale(i);
				wingModel.setVertexU(i, x - scale * xOffset);
			}
			
			wingModel.computeBounds();
		}
		
		// Cached after any shear, so later calls return the already-sheared mesh and never shear
		// it twice.
		arcMeshes[archetype - 1][flight] = wingModel;
		return wingModel;
	}
}
