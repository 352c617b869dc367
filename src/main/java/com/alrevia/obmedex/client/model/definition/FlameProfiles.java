/*
 * Loads flame profiles once, at class initialisation, from a classpath TSV into a map of old model
 * id to new model id to a list of ChunkSource emitters. Any bad line stops loading, so the class
 * fails to initialise rather than holding a partial table.
 */
package com.alrevia.obmedex.client.model.definition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FlameProfiles {
	public static final HashMap flameProfiles = load();

	private static HashMap load() {
		try (InputStream in = LocDefinition.class.getResourceAsStream("/obmedex-scenery-flames.tsv")) {
			if (in == null) {
				throw new IllegalStateException("Missing /obmedex-scenery-flames.tsv");
			}
			HashMap profiles = new HashMap();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
			int line = 0;
			// line counts every line, skipped ones included, so errors cite the file line.
			for (String text; (text = reader.readLine()) != null;) {
				line++;
				text = text.trim();
				if (text.isEmpty() || text.startsWith("#")) {
					continue;
				}
				try {
					String[] f = text.split("\\s+");
					// Seven to nine whitespace-separated fields; the seventh must be exactly six
					// hex digits.
					if (f.length < 7 || f.length > 9 || !f[6].matches("[0-9a-fA-F]{6}")) {
						throw new IllegalArgumentException("Expected seven fields and optional replacement and anchor ranges");
					}
					int oldModel = Integer.parseInt(f[0]);
					int newModel = Integer.parseInt(f[1]);
					int anchor = Integer.parseInt(f[2]);
					float centreX = Float.parseFloat(f[3]);
					float centreY = Float.parseFloat(f[4]);
					float centreZ = Float.parseFloat(f[5]);
					int colour = Integer.parseInt(f[6], 16);
					// Both range fields are optional, but anchor faces are read only when
					// replacement faces are present too.
					int[] faces = f.length >= 8 ? parseFaceRanges(f[7]) : null;
					int[] anchorFaces = f.length == 9 ? parseFaceRanges(f[8]) : null;
					// The negated > tests also reject NaN centres; anchor -1 is allowed only with
					// face ranges.
					if (oldModel < 0 || newModel < 0 || anchor < -1 || anchor == -1 && faces == null
							|| !(centreX > 0F) || !(centreY > 0F)
							|| !Float.isFinite(centreX) || !Float.isFinite(centreY) || !Float.isFinite(centreZ)) {
						throw new IllegalArgumentException("Invalid flame profile dimensions or IDs");
					}
					ChunkSource source = new ChunkSource(anchor, colour, centreX, centreY, centreZ, faces, anchorFaces);
					List<ChunkSource> sources = ((Map<Integer, List<ChunkSource>>) profiles.computeIfAbsent(oldModel, x -> new HashMap()))
							.computeIfAbsent(newModel, x -> new ArrayList<>());
					// A second emitter on the same model pair is accepted only when it and the
					// first one both carry face ranges.
					if (!sources.isEmpty() && (faces == null || sources.get(0).faces == null)) {
						throw new IllegalArgumentException("Each emitter on a shared model needs face ranges");
					}
					sources.add(source);
				} catch (IllegalArgumentException ex) {
					throw new IllegalStateException("Invalid flame profile /obmedex-scenery-flames.tsv:" + line, ex);
				}
			}
			return profiles;
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot read /obmedex-scenery-flames.tsv", ex);
		}
	}

	/**
	 * Parses comma-separated inclusive start-end ranges into flat pairs, e.g. "0-3,5-9" gives {0,
	 * 3, 5, 9}. Ranges must rise strictly, so "0-3,3-5" fails, and an empty part or a minus sign
	 * gives a bound count other than two.
	 */
	public static int[] parseFaceRanges(String text) {
		String[] parts = text.split(",", -1);
		int[] ranges = new int[parts.length * 2];
		int previousEnd = -1;
		for (int i = 0; i < parts.length; i++) {
			String[] bounds = parts[i].split("-", -1);
			if (bounds.length != 2) {
				throw new IllegalArgumentException("Expected inclusive start-end range");
			}
			int start = Integer.parseInt(bounds[0]);
			int end = Integer.parseInt(bounds[1]);
			if (start <= previousEnd || end < start) {
				throw new IllegalArgumentException("Overlapping face ranges");
			}
			ranges[i * 2] = start;
			ranges[i * 2 + 1] = end;
			previousEnd = end;
		}
		return ranges;
	}
}
