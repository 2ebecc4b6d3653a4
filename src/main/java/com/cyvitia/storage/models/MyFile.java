/*
 * Describes one file found on storage: its File handle, path, size, extension, optional thumbnail,
 * display name and a selection flag. It can be parcelled, copied with clone and sorted largest
 * first. The name is derived lazily from the File when none was set.
 */
package com.cyvitia.storage.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class MyFile implements Parcelable, Cloneable, Comparable {

    private File file;
    private String path;
    private long size;
    private String extension;
    private android.graphics.Bitmap thumbnail;
    private String name;
    private boolean selected;

    @Override
    public int compareTo(Object o) {
        // Casts without a check, so comparing with an object that is not a MyFile throws
        // ClassCastException.
        return compareSize((MyFile) o);
    }

    @Override
    public Object clone() {
        // Shallow copy: the new object shares the same File and Bitmap instances.
        return new MyFile(file, path, size, extension, thumbnail, name, selected);
    }

    public MyFile() {
    }

    public MyFile(File file, String path, long size, String extension, Bitmap thumbnail, String name, boolean selected) {
        this.file = file;
        this.path = path;
        this.size = size;
        this.extension = extension;
        this.thumbnail = thumbnail;
        this.name = name;
        this.selected = selected;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. The File itself is not
     * parcelled, so an unparcelled copy has a null file.
     */
    protected MyFile(Parcel in) {
        path = in.readString();
        size = in.readLong();
        extension = in.readString();
        thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        name = in.readString();
        selected = in.readByte() != 0;
    }

    public static final Creator<MyFile> CREATOR = new Creator<MyFile>() {
        @Override
        public MyFile createFromParcel(Parcel in) {
            return new MyFile(in);
        }

        @Override
        public MyFile[] newArray(int size) {
            return new MyFile[size];
        }
    };

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // Larger files first
    public int compareSize(MyFile f) {
        // The arguments are swapped to sort largest first. For sizes 10 and 20, the 10-byte file
        // gives Long.compare(20, 10) = 1, so it sorts after the larger one.
        return Long.compare(f.getSize(), getSize());
    }

    public String getName() {
        // A null or empty name is replaced by the derived one and kept, so later calls reuse it.
        if (name == null || name.isEmpty()) {
            name = deriveName(file);
        }
        return name;
    }

    public void setNameFromFile(File file) {
        this.name = deriveName(file);
    }

    private String deriveName(File file) {
        String fileName = lastPathSegment(file.getAbsolutePath());
        // An empty last segment, as for a path ending in "/", falls back to File.getName.
        if (fileName == null || fileName.isEmpty()) return file.getName();
        return fileName;
    }

    private String lastPathSegment(String path) {
        // With no "/", lastIndexOf gives -1 and the whole path is returned; "/sdcard/a/b.txt"
        // gives "b.txt".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeString(extension);
        dest.writeParcelable(thumbnail, flags);
        dest.writeString(name);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

}
