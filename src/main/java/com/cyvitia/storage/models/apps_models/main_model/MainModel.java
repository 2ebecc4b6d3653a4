/*
 * Named storage category holding a list of files and a byte size. Callers track the size
 * themselves through addSize and reduceSize; it is not summed from the files. It is Parcelable,
 * and subclasses extend the parcel by writing after its fields.
 */
package com.cyvitia.storage.models.apps_models.main_model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvitia.storage.models.MyFile;

import java.util.ArrayList;

public class MainModel implements Parcelable {
    private String name;
    private ArrayList<MyFile> files;
    /**
     * Starts at 0 and has no floor: reducing by more than was added leaves a negative size.
     */
    private long size;

    public MainModel(String name) {
        this.name = name;
        this.files = new ArrayList<>();
    }

    /**
     * The order name, size, files must match writeToParcel exactly, or every later field is read
     * wrong.
     */
    protected MainModel(Parcel in) {
        name = in.readString();
        size = in.readLong();
        files = in.createTypedArrayList(MyFile.CREATOR);
    }

    public static final Creator<MainModel> CREATOR = new Creator<MainModel>() {
        @Override
        public MainModel createFromParcel(Parcel in) {
            return new MainModel(in);
        }

        @Override
        public MainModel[] newArray(int size) {
            return new MainModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public ArrayList<MyFile> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<MyFile> files) {
        this.files = files;
    }

    public long getSize() {
        return size;
    }

    public void addSize(long size) {
        this.size += size;
    }

    public void reduceSize(long size) {
        this.size -= size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeTypedList(files);
    }
}
