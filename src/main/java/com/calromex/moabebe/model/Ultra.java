/*
 * Makes an ultrasound item passable as a Parcelable that carries no fields: writeToParcel writes
 * nothing and createFromParcel reads nothing, so both sides stay in step.
 */
package com.calromex.moabebe.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 초음파 영상 항목. UltraPlayerActivity 의 "ultra_list" extra 로만 전달된다.
 */
public class Ultra implements Parcelable {

    public static final Parcelable.Creator<Ultra> CREATOR = new Parcelable.Creator<Ultra>() {
        @Override
        public Ultra createFromParcel(Parcel in) {
            // Nothing is read from the parcel, so each unparcelled item is a new empty one.
            return new Ultra();
        }

        @Override
        public Ultra[] newArray(int size) {
            return new Ultra[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
