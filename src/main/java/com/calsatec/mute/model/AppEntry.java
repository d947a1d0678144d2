/*
 * Plain holder for an app's label, package name and title, sorted by title in case-sensitive
 * order, so "Zoom" precedes "alarm".
 */
package com.calsatec.mute.model;

public class AppEntry implements Comparable<AppEntry> {
    public String label;
    public String packageName;
    public String title;

    @Override
    public int compareTo(AppEntry other) {
        return title.compareTo(other.title);
    }

}
