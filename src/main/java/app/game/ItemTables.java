/*
 * Loads per-id lookup tables once, when the class is initialized, from a gzipped tab-separated
 * resource, and exposes them as shared static arrays. Lines starting with L mark an id as known
 * and may bind it to a type, value and slot. Lines starting with T give an id a menu number from 1
 * to 5, and all other lines are skipped. Any malformed line, out-of-range number or repeated id
 * aborts the whole load, so no partial tables are ever exposed.
 */
package app.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public abstract class ItemTables {
   /**
    * The L-line arrays are indexed by id and share one length. The binding arrays stay 0 for ids
    * whose L line has only two fields.
    */
   public static final boolean[] knownIds = new boolean[65024];
   public static final int[] bindingTypes = new int[65024];
   public static final int[] bindingValues = new int[65024];
   public static final int[] bindingSlots = new int[65024];
   public static final byte[] treeMenus;

   static {
      try {
         // Filled locally and assigned to treeMenus only after every line is read.
         byte[] menus = new byte[131070];

         try (InputStream tsv = ItemDescriptionHandler.class.getResourceAsStream("/obmedex-harvest-previews-v1.tsv.gz")) {
            if (tsv == null) {
               throw new IOException("Missing tree menus");
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(tsv), StandardCharsets.UTF_8))) {
               String line;
               while((line = reader.readLine()) != null) {
                  if (line.startsWith("L\t")) {
                     String[] parts = line.split("\t");
                     if (parts.length == 2 || parts.length == 5) {
                        int id = Integer.parseInt(parts[1]);
                        if (id < 0 || id >= knownIds.length || knownIds[id]) {
                           throw new IOException("Invalid timber menu");
                        }

                        knownIds[id] = true;
                        if (parts.length == 5) {
                           int type = Integer.parseInt(parts[2]);
                           int value = Integer.parseInt(parts[3]);
                           int slot = Integer.parseInt(parts[4]);
                           // A binding is accepted only when its type is exactly 1511 and smaller
                           // than the line's id, its value is in 0..65535, and its slot is below
                           // 131070, the menu table's length.
                           if (type != 1511 || type >= id || value < 0 || value > 65535 || slot < 0 || slot >= 131070) {
                              throw new IOException("Invalid native log binding");
                           }

                           bindingTypes[id] = type;
                           bindingValues[id] = value;
                           bindingSlots[id] = slot;
                        }
                     } else {
                        throw new IOException("Invalid timber appearance");
                     }
                  } else if (line.startsWith("T\t")) {
                     String[] parts = line.split("\t");
                     int id = Integer.parseInt(parts[1]);
                     int menu = Integer.parseInt(parts[2]);
                     // Stored menus are always 1..5, so a nonzero entry means the id already had a
                     // T line. A T line with fewer than three fields throws at the index access
                     // and is wrapped below.
                     if (id < 0 || id >= menus.length || menu < 1 || menu > 5 || (menus[id] != 0)) {
                        throw new IOException("Invalid tree menu");
                     }

                     menus[id] = (byte)menu;
                  }
               }
            }
         }

         treeMenus = menus;
      } catch (IOException | RuntimeException e) {
         // Throwing from the static initializer makes the first use of the class fail with an
         // initialization error, and later uses fail as well.
         throw new IllegalStateException("Cannot load tree menus", e);
      }
   }
}
