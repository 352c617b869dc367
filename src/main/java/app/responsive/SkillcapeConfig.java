/*
 * The skillcape settings the post-link overlay seeds: the four generated swatch colors and the
 * four config-seed intents that PostLinkRuntime expands over config ids 2100..2143.
 */
package app.responsive;

public final class SkillcapeConfig {
    public static final int[] colors = { 14831963, 12731982, 10303807, 6959168 };
    public static final int[] seedIntents = { 65214, 65200, 65186, 62995 };
}
