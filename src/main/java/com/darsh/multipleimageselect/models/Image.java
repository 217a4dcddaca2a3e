/*
 * Holds one MediaStore image as a Parcelable: its id, display name, content Uri and a selected
 * flag that the picker toggles in place. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order: long, string, Uri, then one byte.
 */
package com.darsh.multipleimageselect.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked image: handed between screens in the "list_image" and "images" extras.
 */
public class Image implements Parcelable {
    public long id;
    public String name;
    public Uri uri;
    public boolean isSelected;

    public Image(long id, String name, Uri uri, boolean isSelected) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.isSelected = isSelected;
    }

    protected Image(Parcel in) {
        id = in.readLong();
        name = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        // Any non-zero byte reads as selected. writeToParcel writes only 1 or 0.
        isSelected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeParcelable(uri, flags);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
