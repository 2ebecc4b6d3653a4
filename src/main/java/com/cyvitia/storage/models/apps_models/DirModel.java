/*
 * A MainModel that also holds child models, forming a tree of named entries with their files and
 * sizes. It parcels its base fields first and then the children.
 */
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

    protected DirModel(Parcel in) {
        super(in);
        // Must read after super so the stream order matches writeToParcel. Each child is rebuilt
        // through MainModel.CREATOR, so restored children are MainModel instances.
        children = in.createTypedArrayList(MainModel.CREATOR);
    }

    public static final Creator<DirModel> CREATOR = new Creator<DirModel>() {
        @Override
        public DirModel createFromParcel(Parcel in) {
            return new DirModel(in);
        }

        @Override
        public DirModel[] newArray(int size) {
            return new DirModel[size];
        }
    };

    public ArrayList<MainModel> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<MainModel> children) {
        this.children = children;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(children);
    }
}
