/*
 * Loads a gzip-compressed, tab-separated resource once, at class initialization, into static
 * tables indexed by id. L lines mark a source id as present and, when they have five fields, bind
 * it to a recipe, a material count and a first material index. T lines store a tree value from 1
 * to 5 at a menu index.
 */
package harvest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public abstract class TreeMenuLoader {

    /**
     * Zero means unset, which lets a second T line for the same index be rejected.
     */
    public static final byte[] treeMenus = new byte[131070];
    /**
     * Indexed by source id; the binding arrays stay zero for a two-field L line.
     */
    public static final boolean[] present = new boolean[65024];
    public static final int[] bindingIds = new int[65024];
    public static final int[] bindingOffsets = new int[65024];
    public static final int[] bindingIndices = new int[65024];

    // Reads the bundled gzip table: "L" lines describe timber entries, "T" lines tree menus.
    static {
        try (InputStream input = ShardFuture.class.getResourceAsStream("/obmedex-harvest-previews-v1.tsv.gz")) {
            if (input == null) throw new IOException("Missing tree menus");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(input), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("L\t")) {
                        String[] fields = line.split("\t");
                        if (fields.length != 2 && fields.length != 5) throw new IOException("Invalid timber appearance");
                        int sourceId = Integer.parseInt(fields[1]);
                        // Ids must lie in 0 to 65023, and each id may appear in only one L line.
                        if (sourceId < 0 || sourceId >= present.length || present[sourceId]) {
                            throw new IOException("Invalid timber menu");
                        }
                        present[sourceId] = true;
                        if (fields.length == 5) {
                            int recipeId = Integer.parseInt(fields[2]);
                            int materialCount = Integer.parseInt(fields[3]);
                            int firstMaterial = Integer.parseInt(fields[4]);
                            // The recipe id must be exactly 1511 and below the source id, so
                            // binding lines are accepted only for source ids above 1511; the
                            // material count must fit in 16 bits.
                            if (recipeId != 1511 || recipeId >= sourceId || materialCount < 0 || materialCount > 0xffff || firstMaterial < 0 || firstMaterial >= treeMenus.length) {
                                throw new IOException("Invalid native log binding");
                            }
                            bindingIds[sourceId] = recipeId;
                            bindingOffsets[sourceId] = materialCount;
                            bindingIndices[sourceId] = firstMaterial;
                        }
                    } else if (line.startsWith("T\t")) {
                        String[] fields = line.split("\t");
                        int index = Integer.parseInt(fields[1]);
                        int tree = Integer.parseInt(fields[2]);
                        if (index < 0 || index >= treeMenus.length || tree < 1 || tree > 5 || treeMenus[index] != 0) {
                            throw new IOException("Invalid tree menu");
                        }
                        treeMenus[index] = (byte) tree;
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Any bad line aborts loading; throwing an unchecked exception here makes class
            // initialization fail with ExceptionInInitializerError.
            throw new IllegalStateException("Cannot load tree menus", exception);
        }
    }
}
