/*
 * Stand-in for androidx.appcompat's menu popup window, under the name the project's code gives it
 * (androidx.appcompat is not served by Maven Central as a jar); a shown menu's entry keeps it.
 */
package ui.widget;

public class DepthComparator {
}
