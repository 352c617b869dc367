/*
 * Holds a types value, light attachments and particle tables exactly as passed; the lights list is
 * not copied.
 */
package com.alrevia.obmedex.client.model.definition;

import app.lighting.ModelAttachment;
import java.util.List;

public final class ModelEffects {
	final int types;
	final List<ModelAttachment> lights;
	final short[][] particles;

	public ModelEffects(int types, List lights, short[][] particles) {
		this.types = types;
		this.lights = lights;
		this.particles = particles;
	}
}
