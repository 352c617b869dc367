/*
 * Empty Component subtype with no members of its own.
 */
package com.alrevia.obmedex.client.render.terrain;

import core.Component;

public final class TerrainComponent extends Component {}
