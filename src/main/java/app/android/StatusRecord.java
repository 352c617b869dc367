/*
 * Immutable status snapshot of six int values and a power source string.
 */
package app.android;

public final class StatusRecord {
	public final int rendererForegroundEvents, appSurfaceForegroundEvents, surfaceGenerationMax,
		surfaceWarmStarts, surfaceApiMin, surfaceApiMax;
	public final String surfaceSdks;

	public StatusRecord(int rendererForegroundEvents, int appSurfaceForegroundEvents, int surfaceGenerationMax,
													 int surfaceWarmStarts, int surfaceApiMin,
													 int surfaceApiMax, String surfaceSdks) {
		this.rendererForegroundEvents = rendererForegroundEvents;
		this.appSurfaceForegroundEvents = appSurfaceForegroundEvents;
		this.surfaceGenerationMax = surfaceGenerationMax;
		this.surfaceWarmStarts = surfaceWarmStarts;
		this.surfaceApiMin = surfaceApiMin;
		this.surfaceApiMax = surfaceApiMax;
		this.surfaceSdks = surfaceSdks;
	}
}
