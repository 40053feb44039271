/*
 * Records a fragment as its class name, its saved instance state and its arguments. From that
 * record recreate can rebuild an equivalent fragment later, and the record can itself be written
 * to and read from a Parcel.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public final class FragmentStackEntry implements Parcelable {
    public final String fname;
    public final Fragment.SavedState state;
    public final Bundle arguments;

    public FragmentStackEntry(String fname, Fragment.SavedState state, Bundle arguments) {
        this.fname = fname;
        this.state = state;
        this.arguments = arguments;
    }

    protected FragmentStackEntry(Parcel in) {
        ClassLoader cl = this.getClass().getClassLoader();
        this.fname = in.readString();
        this.arguments = in.readBundle(cl);
        // The int marker written by writeToParcel picks how the state is read: -1 means null, 0
        // means a plain SavedState read through its CREATOR, and 1 means a subclass read with this
        // class loader. Any other value throws. Fields must be read in the order they were
        // written.
        switch (in.readInt()) {
            case -1:
                this.state = null;
                break;
            case 0:
                this.state = Fragment.SavedState.CREATOR.createFromParcel(in);
                break;
            case 1:
                this.state = in.readParcelable(cl);
                break;
            default:
                throw new IllegalStateException();
        }

    }

    public static FragmentStackEntry newEntry(FragmentManager fm, Fragment f) {
        Fragment.SavedState state;
        try {
            // If saving the state throws, the entry keeps only the class name and arguments, and
            // recreate builds a fresh fragment from those.
            state = fm.saveFragmentInstanceState(f);
        } catch (Exception e) {
            state = null;
        }
        String fname = f.getClass().getName();
        Bundle arguments = f.getArguments();
        return new FragmentStackEntry(fname, state, arguments);
    }

    public Fragment recreate(Context context) {
        // The initial saved state and arguments are applied before the new fragment is returned,
        // so it starts from them once it is added.
        Fragment f = Fragment.instantiate(context, fname);
        f.setInitialSavedState(state);
        f.setArguments(arguments);
        return f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fname);
        dest.writeBundle(arguments);
        if (state == null)
            dest.writeInt(-1);
        else if (state.getClass() == Fragment.SavedState.class) {
            dest.writeInt(0);
            state.writeToParcel(dest, flags);
        } else {
            dest.writeInt(1);
            dest.writeParcelable(state, flags);
        }
    }

    public static final Parcelable.Creator<FragmentStackEntry> CREATOR = new Parcelable.Creator<FragmentStackEntry>() {
        @Override
        public FragmentStackEntry createFromParcel(Parcel in) {
            return new FragmentStackEntry(in);
        }

        @Override
        public FragmentStackEntry[] newArray(int size) {
            return new FragmentStackEntry[size];
        }
    };


}
