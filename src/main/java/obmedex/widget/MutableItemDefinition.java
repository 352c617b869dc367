/*
 * Working copy of an ItemDefinition that DefinitionLoader edits during loading. The loader
 * rewrites slotCount, replaces inner textureMaps arrays, sets hasContentArrays, and reads
 * recolorTo as definition ids. The constructor clones every array it takes, so those edits do not
 * reach the source ItemDefinition. Many fields are filled from a source field of another name, for
 * example value from members and slotCount from inventoryAnim. The assignments, not the names, say
 * what each field holds.
 */
package obmedex.widget;

public final class MutableItemDefinition {
   public int equipIndex;
   public int[] contentSlots;
   public int[] contentSlotsExtra;
   public final int sizeX;
   public final int sizeY;
   public final int sizeZ;
   public final int rotationX;
   public final int rotationY;
   public final int rotationZ;
   /**
    * Starts at -1, and cachedScale starts at NaN. Because NaN never equals itself, any test on
    * cachedScale needs Float.isNaN.
    */
   public int cachedIndex = -1;
   public float cachedScale = Float.NaN;
   public final int offsetX;
   public final int offsetY;
   public final int offsetZ;
   public final int ambient;
   public final int[] modelIds;
   public final int[] modelColors;
   public final int[][] textureMaps;
   public final boolean solid;
   public final String name;
   public final String action;
   public final String[] actions;
   public final boolean stackable;
   public final int value;
   public final int members;
   public final int noteId;
   public final int notedTemplate;
   public final String examineKey;
   public final int[] recolorSrc;
   public final String inventoryAnim;
   public final String wornAnim;
   public final int weight;
   public final int[] recolorTo;
   public final int[] retextureTo;
   public final int[] dropOption;
   public final int certificate;
   public final boolean placeholder;
   public int equipType;
   /**
    * False until DefinitionLoader rewrites at least one textureMaps entry. Once it is true, later
    * loads skip the expansion.
    */
   public boolean hasContentArrays;
   public final boolean wearColors;
   public final boolean wearTextures;
   public final int[] wearSize;
   public final int[] equipSlot;
   public final boolean tradeable;
   public final boolean quest;
   public final boolean category;
   public final boolean hueFlag;
   public final int teamId;
   public final int zoom;
   public final short[] models;
   public final short[] vertexA;
   public final SpriteDescriptor[] vertexB;
   public final int cost;
   public final boolean isNoted;
   public final boolean isLinked;
   /**
    * Not final because DefinitionLoader collapses some values onto one.
    */
   public int slotCount;
   public final int maleOffset;
   public final int femaleOffset;
   public final int maleHeadOffset;
   public final boolean femaleHeadOffset;
   public int loadOrder;
   public int loadFlags;
   public int loadState;
   public int loadCount;
   public int loadIndex;
   public boolean hasOptionsFlag;
   public final boolean hasOptions;
   public final String examineText;
   public final boolean hasActions;
   public boolean hasActionsFlag;
   public final boolean resizeX;
   public final float resizeZ;
   public final SpriteDescriptor inventorySprite;
   public final SpriteDescriptor wornSprite;
   public final int bankOrder;
   public final int bankTab;
   public final int shiftOrder;
   public final int shiftTab;
   public final int scaleX;
   public final int scaleY;
   public final int scaleZ;
   public final int overlayCount;
   public final int examineTextExtra;
   public final int lightLevel;
   public final int ambientSoundId;
   public final float ambientSoundRange;
   public final int spriteA;
   public final int spriteB;
   public final float spriteC;
   public final int spriteD;
   public final int spriteE;
   public final float spriteF;
   public final StringBuilder[] overlays;
   public final String examineNote;
   public final String examineExtra;
   public final int lightFlags;

   public MutableItemDefinition(ItemDefinition source) {
      this.sizeX = source.sizeX;
      this.sizeY = source.sizeY;
      this.sizeZ = source.sizeZ;
      this.rotationX = source.rotationX;
      this.rotationY = source.rotationY;
      this.rotationZ = source.rotationZ;
      this.offsetX = source.offsetX;
      this.offsetY = source.offsetY;
      this.offsetZ = source.offsetZ;
      this.ambient = source.ambient;
      this.modelIds = copyArray(source.modelIds);
      this.modelColors = copyArray(source.modelColors);
      if (source.textureMaps == null) {
         this.textureMaps = null;
      } else {
         // Each inner array is cloned one by one, since cloning only the outer array would still
         // share the inner ones with source.
         this.textureMaps = new int[source.textureMaps.length][];
         int index = 0;

         while (index < source.textureMaps.length) {
            this.textureMaps[index] = copyArray(source.textureMaps[index]);
            index++;
         }
      }

      this.solid = source.solid;
      this.name = source.name;
      this.action = source.action;
      // Shallow clone: the String elements themselves are shared.
      this.actions = source.actions == null ? null : (String[])source.actions.clone();
      this.stackable = source.stackable;
      this.value = source.members;
      this.members = source.noteId;
      this.noteId = source.notedTemplate;
      this.notedTemplate = source.teamId;
      this.examineKey = source.lendTemplate;
      this.recolorSrc = copyArray(source.countObjects);
      this.inventoryAnim = source.recolorTo;
      this.wornAnim = source.tooltipText;
      this.weight = source.certificate;
      this.recolorTo = copyArray(source.wearModelIds);
      this.retextureTo = copyArray(source.wearColors);
      this.dropOption = copyArray(source.wearTextures);
      this.certificate = source.wearSize;
      this.placeholder = source.tradeable;
      this.equipIndex = source.equipSlot;
      // rotationX was assigned above from source, so this picks source.equipType when rotationX is
      // 0 and source.countContext otherwise. Placed before that assignment, this line would always
      // read 0.
      this.equipType = this.rotationX == 0 ? source.equipType : source.countContext;
      this.wearColors = source.quest;
      this.wearTextures = source.category;
      this.wearSize = copyArray(source.hueSources);
      this.equipSlot = copyArray(source.hueTargets);
      this.tradeable = source.tintEnabled;
      this.quest = source.shadeEnabled;
      this.category = source.blendEnabled;
      this.hueFlag = source.hueFlag;
      this.teamId = source.weight;
      this.zoom = source.zoom;
      this.models = source.shadowA == null ? null : (short[])source.shadowA.clone();
      this.vertexA = source.shadowB == null ? null : (short[])source.shadowB.clone();
      // Only the array is cloned; the SpriteDescriptor objects are shared with source.
      this.vertexB = source.models == null ? null : (SpriteDescriptor[])source.models.clone();
      this.cost = source.cost;
      this.isNoted = source.isNoted;
      this.isLinked = source.isLinked;
      this.slotCount = source.inventoryAnim;
      this.maleOffset = source.wornAnim;
      this.femaleOffset = source.maleOffset;
      this.maleHeadOffset = source.femaleOffset;
      this.femaleHeadOffset = source.maleHeadOffset;
      this.hasOptions = source.femaleHeadOffset;
      this.examineText = source.textContent2;
      this.hasActions = source.hasOptions;
      this.resizeX = source.hasActions;
      this.resizeZ = source.resizeX;
      this.inventorySprite = source.spriteA;
      this.wornSprite = source.spriteB;
      this.bankOrder = source.bankOrder;
      this.bankTab = source.bankTab;
      this.shiftOrder = source.shiftOrder;
      this.shiftTab = source.shiftTab;
      this.scaleX = source.scaleX;
      this.scaleY = source.scaleY;
      this.scaleZ = source.scaleZ;
      this.overlayCount = source.overlays;
      this.examineTextExtra = source.examineText;
      this.lightLevel = source.examineTextExtra;
      this.ambientSoundId = source.lightLevel;
      this.ambientSoundRange = source.ambientVolume;
      this.spriteA = source.lightFlags;
      this.spriteB = source.lightRadius;
      this.spriteC = source.lightIntensity;
      this.spriteD = source.lightColor;
      this.spriteE = source.shadowColor;
      this.spriteF = source.shadowScale;
      // One empty slot per unit of source.shadowOffset, or null when it is 0. A negative count
      // throws NegativeArraySizeException.
      this.overlays = source.shadowOffset != 0 ? new StringBuilder[source.shadowOffset] : null;
      this.examineNote = source.textA;
      this.examineExtra = source.textB;
      this.lightFlags = source.textIndex;
   }

   /**
    * Same as ItemDefinition.copyArray: a shallow clone, with null kept as null.
    */
   public static int[] copyArray(int[] values) {
      return values == null ? null : values.clone();
   }
}
