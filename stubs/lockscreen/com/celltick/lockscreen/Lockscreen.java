/*
 * STAND-IN: not the lockscreen vendor's library. The SDK looks for this other vendor's lockscreen
 * library at run time; this small replacement, written from the SDK's calls, only keeps the state
 * those calls set (enabled, shortcuts, background) so the SDK's lockscreen paths can run. It is
 * compiled against but left out of the SDK jar.
 */
package com.celltick.lockscreen;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Lockscreen {

    /** Shortcut categories the settings answer may name. */
    public enum SettableCategory { APPS, GAMES, NEWS, WEB }

    private static Lockscreen instance;

    private boolean enabled;
    private boolean lockerAlreadyInstalled;
    private final List<String[]> shortcuts = new ArrayList<String[]>();
    private Bitmap background;

    public static synchronized void init(Application application) {
        if (instance == null) {
            instance = new Lockscreen();
        }
    }

    /** Null until init has run, as the SDK's check of it expects. */
    public static synchronized Lockscreen getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** True when another app's locker owns the lockscreen; this stand-in never has one. */
    public boolean isLockerAlreadyInstalled() {
        return lockerAlreadyInstalled;
    }

    public void setShortcut(String appName, String packageName, String imageUrl, SettableCategory category) {
        shortcuts.add(new String[] { appName, packageName, imageUrl, category.name() });
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }

    /** What was set, for a host to show: appName, packageName, imageUrl, category each. */
    public List<String[]> getShortcuts() {
        return shortcuts;
    }

    public Bitmap getBackground() {
        return background;
    }
}
