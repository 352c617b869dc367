/*
 * Model ids whose definition loader must run before the raw loader (ModelData's constructor
 * tests the keys of definitionModels).
 */
package app.journal;

import java.util.HashMap;

public final class ModelRegistry {
    public static final HashMap definitionModels = new HashMap();

    private ModelRegistry() {
    }
}
