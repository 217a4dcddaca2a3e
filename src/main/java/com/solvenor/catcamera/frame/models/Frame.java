package com.solvenor.catcamera.frame.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A frame of the app's frame data file: its name and its image among the assets. */
public class Frame implements Parcelable {
    private String name;
    private String image;

    private Frame(Parcel in) {
        name = in.readString();
        image = in.readString();
    }

    public String getName() {
        return name;
    }

    /** The asset path of the frame's image (transparent where the photo shows). */
    public String getImage() {
        return image;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(image);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Frame> CREATOR = new Creator<Frame>() {
        @Override
        public Frame createFromParcel(Parcel in) {
            return new Frame(in);
        }

        @Override
        public Frame[] newArray(int size) {
            return new Frame[size];
        }
    };
}
