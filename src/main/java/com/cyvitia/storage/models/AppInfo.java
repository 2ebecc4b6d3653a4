/*
 * Mutable holder for one app's identity and display data, filled through setters.
 */
package com.cyvitia.storage.models;

import android.graphics.drawable.Drawable;

public class AppInfo {
    /**
     * Every string starts empty, so getters return "" rather than null until a setter assigns
     * another value.
     */
    private String packageName = "", label = "", path = "", name = "";
    private int count = 0;
    private Drawable icon;
    private String category = "";

    public AppInfo() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    /** The name the user sees; the label holds the package name (see StorageScanner). */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
