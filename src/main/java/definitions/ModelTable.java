/*
 * The loaded material table. While entries is null, material ids are not range-checked
 * (ModelData.resolveFace).
 */
package definitions;

public final class ModelTable {
    public static ModelTable[] entries;
}
