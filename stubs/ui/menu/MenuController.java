/*
 * Stand-in for androidx.appcompat's menu, under the name the project's code gives it
 * (androidx.appcompat is not served by Maven Central as a jar): client is the callback object that
 * holds its menu view.
 */
package ui.menu;

public class MenuController {
    public Object client;
}
