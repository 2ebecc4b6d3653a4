package com.cyvitia.storage.models.apps_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvitia.storage.models.apps_models.main_model.MainModel;

import java.util.ArrayList;

public class DirModel extends MainModel implements Parcelable {

    private ArrayList<MainModel> children;

    public DirModel(String name) {
        super(name);
        this.children = new ArrayList<>();
    }

    public ArrayList<MainModel> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<MainModel> children) {
        this.children = children;
    }

    /**
     * Appends children after the parent's name, size and files, so a reader must consume those
     * three fields first, then the children list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(children);
    }
}
