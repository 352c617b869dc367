/*
 * Snapshot of an item's properties with final fields, copied field by field from a WidgetState.
 * sameAs compares two snapshots by content: scalars with ==, arrays through java.util.Arrays,
 * strings with null-aware equals, floats by raw bit pattern, and sprite descriptors by name and
 * size. The static helpers are the building blocks of that comparison, and copyArray returns a
 * shallow clone of an int array.
 */
package obmedex.widget;

import java.util.Arrays;

public final class ItemDefinition {
   public final int sizeX;
   public final int sizeY;
   public final int sizeZ;
   public final int rotationX;
   public final int rotationY;
   public final int rotationZ;
   public final int offsetX;
   public final int offsetY;
   public final int offsetZ;
   public final int ambient;
   public final int[] modelIds;
   public final int[] modelColors;
   /**
    * Nested arrays. sameAs compares them with deepEquals, so the inner contents count, not which
    * inner array objects are held.
    */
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
   public final int teamId;
   public final int lendId;
   public final String lendTemplate;
   public final int[] countObjects;
   public final int countContext;
   public final String recolorTo;
   public final boolean retextureTo;
   public final boolean dropOption;
   public final String tooltipText;
   public final int certificate;
   public final boolean placeholder;
   public final boolean placeholderTemplate;
   public final boolean wearPos;
   public final int[] wearModelIds;
   public final int[] wearColors;
   public final int[] wearTextures;
   public final int wearSize;
   public final boolean tradeable;
   public final int equipSlot;
   public final int equipType;
   public final boolean quest;
   public final boolean category;
   public final int[] hueSources;
   public final int[] hueTargets;
   public final boolean tintEnabled;
   public final boolean shadeEnabled;
   public final boolean blendEnabled;
   public final boolean hueFlag;
   public final int weight;
   public final int zoom;
   public final short[] shadowA;
   public final short[] shadowB;
   /**
    * Compared element by element with spritesEqual, not with equals.
    */
   public final SpriteDescriptor[] models;
   public final short[] vertexA;
   public final short[] vertexB;
   public final int cost;
   public final boolean isNoted;
   public final boolean isLinked;
   public final boolean isLent;
   public final int inventoryAnim;
   public final int wornAnim;
   public final int maleOffset;
   public final int femaleOffset;
   public final boolean maleHeadOffset;
   public final boolean femaleHeadOffset;
   public final boolean ambientSound;
   /**
    * Like every float field here, compared in sameAs by raw bits, so 0.0 and -0.0 count as
    * different.
    */
   public final float ambientSoundRange;
   public final String textContent2;
   public final boolean hasOptions;
   public final boolean hasActions;
   public final float resizeX;
   public final SpriteDescriptor spriteA;
   public final SpriteDescriptor spriteB;
   public final int bankOrder;
   public final int bankTab;
   public final int shiftOrder;
   public final int shiftTab;
   public final int scaleX;
   public final int scaleY;
   public final int scaleZ;
   public final int overlays;
   public final int examineText;
   public final int examineTextExtra;
   public final int lightLevel;
   public final float ambientVolume;
   public final int lightFlags;
   public final int lightRadius;
   public final float lightIntensity;
   public final int lightColor;
   public final boolean lightEnabled;
   public final int shadowLevel;
   public final int shadowColor;
   public final float shadowScale;
   public final int shadowOffset;
   public final String textA;
   public final String textB;
   public final int textIndex;

   /**
    * Assigns every field straight from state. The arrays are shared with state, not copied, so
    * later writes to their elements show through here.
    */
   public ItemDefinition(WidgetState state) {
      this.sizeX = state.sizeX;
      this.sizeY = state.sizeY;
      this.sizeZ = state.sizeZ;
      this.rotationX = state.rotationX;
      this.rotationY = state.rotationY;
      this.rotationZ = state.rotationZ;
      this.offsetX = state.offsetX;
      this.offsetY = state.offsetY;
      this.offsetZ = state.offsetZ;
      this.ambient = state.ambient;
      this.modelIds = state.modelIds;
      this.modelColors = state.modelColors;
      this.textureMaps = state.textureMaps;
      this.solid = state.solid;
      this.name = state.name;
      this.action = state.action;
      this.actions = state.actions;
      this.stackable = state.stackable;
      this.value = state.value;
      this.members = state.members;
      this.noteId = state.noteId;
      this.notedTemplate = state.notedTemplate;
      this.teamId = state.teamId;
      this.lendId = state.lendId;
      this.lendTemplate = state.lendTemplate;
      this.countObjects = state.countObjects;
      this.countContext = state.countContext;
      this.recolorTo = state.recolorTo;
      this.retextureTo = state.retextureTo;
      this.dropOption = state.dropOption;
      this.tooltipText = state.tooltipText;
      this.certificate = state.certificate;
      this.placeholder = state.placeholder;
      this.placeholderTemplate = state.placeholderTemplate;
      this.wearPos = state.wearPos;
      this.wearModelIds = state.wearModelIds;
      this.wearColors = state.wearColors;
      this.wearTextures = state.wearTextures;
      this.wearSize = state.wearSize;
      this.tradeable = state.tradeable;
      this.equipSlot = state.equipSlot;
      this.equipType = state.equipType;
      this.quest = state.quest;
      this.category = state.category;
      this.hueSources = state.hueSources;
      this.hueTargets = state.hueTargets;
      this.tintEnabled = state.tintEnabled;
      this.shadeEnabled = state.shadeEnabled;
      this.blendEnabled = state.blendEnabled;
      this.hueFlag = state.hueFlag;
      this.weight = state.weight;
      this.zoom = state.zoom;
      this.shadowA = state.shadowA;
      this.shadowB = state.shadowB;
      this.models = state.models;
      this.vertexA = state.vertexA;
      this.vertexB = state.vertexB;
      this.cost = state.cost;
      this.isNoted = state.isNoted;
      this.isLinked = state.isLinked;
      this.isLent = state.isLent;
      this.inventoryAnim = state.inventoryAnim;
      this.wornAnim = state.wornAnim;
      this.maleOffset = state.maleOffset;
      this.femaleOffset = state.femaleOffset;
      this.maleHeadOffset = state.maleHeadOffset;
      this.femaleHeadOffset = state.femaleHeadOffset;
      this.ambientSound = state.ambientSound;
      this.ambientSoundRange = state.ambientSoundRange;
      this.textContent2 = state.textContent2;
      this.hasOptions = state.hasOptions;
      this.hasActions = state.hasActions;
      this.resizeX = state.resizeX;
      this.spriteA = state.spriteA;
      this.spriteB = state.spriteB;
      this.bankOrder = state.bankOrder;
      this.bankTab = state.bankTab;
      this.shiftOrder = state.shiftOrder;
      this.shiftTab = state.shiftTab;
      this.scaleX = state.scaleX;
      this.scaleY = state.scaleY;
      this.scaleZ = state.scaleZ;
      this.overlays = state.overlays;
      this.examineText = state.examineText;
      this.examineTextExtra = state.examineTextExtra;
      this.lightLevel = state.lightLevel;
      this.ambientVolume = state.ambientVolume;
      this.lightFlags = state.lightFlags;
      this.lightRadius = state.lightRadius;
      this.lightIntensity = state.lightIntensity;
      this.lightColor = state.lightColor;
      this.lightEnabled = state.lightEnabled;
      this.shadowLevel = state.shadowLevel;
      this.shadowColor = state.shadowColor;
      this.shadowScale = state.shadowScale;
      this.shadowOffset = state.shadowOffset;
      this.textA = state.textA;
      this.textB = state.textB;
      this.textIndex = state.textIndex;
   }

   /**
    * A fresh array with the same elements; null stays null.
    */
   public static int[] copyArray(int[] values) {
      return values == null ? null : values.clone();
   }

   /**
    * Two nulls are equal, and a null never equals a non-null. Otherwise first.equals decides.
    */
   public static boolean equalOrNull(Object first, Object second) {
      return first == null ? second == null : first.equals(second);
   }

   /**
    * The same reference, including two nulls, is equal at once. Otherwise both must be non-null,
    * with equal names and bit-identical width and height.
    */
   public static boolean spritesEqual(SpriteDescriptor first, SpriteDescriptor second) {
      return first == second ||
         first != null
            && second != null
            && equalOrNull(first.name, second.name)
            && floatBitsEqual(first.width, second.width)
            && floatBitsEqual(first.height, second.height);
   }

   /**
    * Comparing raw bits makes a NaN equal to a NaN with the same bits, which == never does. It
    * also makes 0.0 differ from -0.0 and two NaNs with different payloads differ.
    */
   public static boolean floatBitsEqual(float first, float second) {
      return Float.floatToRawIntBits(first) == Float.floatToRawIntBits(second);
   }

   // tooltipText and textContent2 take no part in the comparison
   public final boolean sameAs(ItemDefinition other) {
      // Arrays.equals treats two null arrays as equal and a null against a non-null as unequal.
      // The chain stops at the first mismatch.
      if (other == null) {
         return false;
      } else if (this.sizeX == other.sizeX
         && this.sizeY == other.sizeY
         && this.sizeZ == other.sizeZ
         && this.rotationX == other.rotationX
         && this.rotationY == other.rotationY
         && this.rotationZ == other.rotationZ
         && this.offsetX == other.offsetX
         && this.offsetY == other.offsetY
         && this.offsetZ == other.offsetZ
         && this.ambient == other.ambient
         && Arrays.equals(this.modelIds, other.modelIds)
         && Arrays.equals(this.modelColors, other.modelColors)
         && Arrays.deepEquals(this.textureMaps, other.textureMaps)
         && this.solid == other.solid
         && equalOrNull(this.name, other.name)
         && equalOrNull(this.action, other.action)
         && Arrays.equals(this.actions, other.actions)
         && this.stackable == other.stackable
         && this.value == other.value
         && this.members == other.members
         && this.noteId == other.noteId
         && this.notedTemplate == other.notedTemplate
         && this.teamId == other.teamId
         && this.lendId == other.lendId
         && equalOrNull(this.lendTemplate, other.lendTemplate)
         && Arrays.equals(this.countObjects, other.countObjects)
         && this.countContext == other.countContext
         && equalOrNull(this.recolorTo, other.recolorTo)
         && this.retextureTo == other.retextureTo
         && this.dropOption == other.dropOption
         && this.certificate == other.certificate
         && this.placeholder == other.placeholder
         && this.placeholderTemplate == other.placeholderTemplate
         && this.wearPos == other.wearPos
         && Arrays.equals(this.wearModelIds, other.wearModelIds)
         && Arrays.equals(this.wearColors, other.wearColors)
         && Arrays.equals(this.wearTextures, other.wearTextures)
         && this.wearSize == other.wearSize
         && this.tradeable == other.tradeable
         && this.equipSlot == other.equipSlot
         && this.equipType == other.equipType
         && this.quest == other.quest
         && this.category == other.category
         && Arrays.equals(this.hueSources, other.hueSources)
         && Arrays.equals(this.hueTargets, other.hueTargets)
         && this.tintEnabled == other.tintEnabled
         && this.shadeEnabled == other.shadeEnabled
         && this.blendEnabled == other.blendEnabled
         && this.hueFlag == other.hueFlag
         && this.weight == other.weight
         && this.zoom == other.zoom
         && Arrays.equals(this.shadowA, other.shadowA)
         && Arrays.equals(this.shadowB, other.shadowB)) {
         SpriteDescriptor[] ownModels = this.models;
         SpriteDescriptor[] otherModels = other.models;
         // A plain Arrays.equals cannot be used because elements must match through spritesEqual.
         // The same array, or two nulls, skips the loop.
         if (ownModels != otherModels) {
            if (ownModels == null || otherModels == null || ownModels.length != otherModels.length) {
               return false;
            }

            int index = 0;

            while (true) {
               if (index >= ownModels.length) {
                  break;
               }

               // A null element matches only a null element, through spritesEqual's reference
               // check.
               if (!spritesEqual(ownModels[index], otherModels[index])) {
                  return false;
               }

               index++;
            }
         }

         // Float fields go through floatBitsEqual and the two sprite fields through spritesEqual.
         return Arrays.equals(this.vertexA, other.vertexA)
            && Arrays.equals(this.vertexB, other.vertexB)
            && this.cost == other.cost
            && this.isNoted == other.isNoted
            && this.isLinked == other.isLinked
            && this.isLent == other.isLent
            && this.inventoryAnim == other.inventoryAnim
            && this.wornAnim == other.wornAnim
            && this.maleOffset == other.maleOffset
            && this.femaleOffset == other.femaleOffset
            && this.maleHeadOffset == other.maleHeadOffset
            && this.femaleHeadOffset == other.femaleHeadOffset
            && this.ambientSound == other.ambientSound
            && floatBitsEqual(this.ambientSoundRange, other.ambientSoundRange)
            && this.hasOptions == other.hasOptions
            && this.hasActions == other.hasActions
            && floatBitsEqual(this.resizeX, other.resizeX)
            && spritesEqual(this.spriteA, other.spriteA)
            && spritesEqual(this.spriteB, other.spriteB)
            && this.bankOrder == other.bankOrder
            && this.bankTab == other.bankTab
            && this.shiftOrder == other.shiftOrder
            && this.shiftTab == other.shiftTab
            && this.scaleX == other.scaleX
            && this.scaleY == other.scaleY
            && this.scaleZ == other.scaleZ
            && this.overlays == other.overlays
            && this.examineText == other.examineText
            && this.examineTextExtra == other.examineTextExtra
            && this.lightLevel == other.lightLevel
            && floatBitsEqual(this.ambientVolume, other.ambientVolume)
            && this.lightFlags == other.lightFlags
            && this.lightRadius == other.lightRadius
            && floatBitsEqual(this.lightIntensity, other.lightIntensity)
            && this.lightColor == other.lightColor
            && this.lightEnabled == other.lightEnabled
            && this.shadowLevel == other.shadowLevel
            && this.shadowColor == other.shadowColor
            && floatBitsEqual(this.shadowScale, other.shadowScale)
            && this.shadowOffset == other.shadowOffset
            && equalOrNull(this.textA, other.textA)
            && equalOrNull(this.textB, other.textB)
            && this.textIndex == other.textIndex;
      } else {
         return false;
      }
   }
}
