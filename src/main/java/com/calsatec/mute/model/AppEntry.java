package com.calsatec.mute.model;

public class AppEntry implements Comparable {
    public String label;
    public String packageName;
    public String title;

    /**
     * Orders by title. A null title on either entry throws NullPointerException.
     */
    @Override
    public int compareTo(Object o) {
        AppEntry ae1 = (AppEntry) o;   // ae1 is the other instance
        return title.compareTo(ae1.title);
    }

}
