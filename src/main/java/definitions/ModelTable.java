/*
 * The loaded material table, one entry per texture id: whether faces draw the texture, how its
 * pixels' alpha is read (1 binary, 2 from the top byte, other values as 0), its material type
 * (-1 none), and the imported material's direction (0..4) and strength. While entries is null,
 * material ids are not range-checked (ModelData.resolveFace).
 */
package definitions;

public final class ModelTable {
    public static ModelTable[] entries;

    public boolean textured;
    public byte alphaMode;
    public byte materialType = -1;
    public byte direction;
    public byte value;
}
