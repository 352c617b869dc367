/*
 * Abstract AuthBase subtype with no members, passed as a class argument for two accessibility
 * actions.
 */
package accessibility;

import cache2.AuthBase;

public abstract class AccessibilityViewCommand extends AuthBase {}
