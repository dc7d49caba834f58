/*
 * Carries the outcome of an operation, made up of an optional State, an optional message and an
 * optional Bundle, and lets it cross process or component boundaries as a Parcel. writeToParcel
 * writes the state as an int, then the message, then the bundle. The Parcel constructor reads them
 * back in that same order, so the two methods must change together.
 */
package org.welnofen.lib.propeller;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * PropellerSDK operation result.
 *
 */
final class PropellerSDKResult implements Parcelable
{
    /**
     * Parcels store the ordinal, and reading indexes values(), so reordering these constants
     * changes how already-written parcels decode.
     */
    public static enum State
    {
        SUCCESS,
        FAILED
    }

    private State mState;
    private String mMessage;
    private Bundle mData;

    /**
     * Parcelable requires this static CREATOR; it rebuilds instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PropellerSDKResult> CREATOR =
                                              new Parcelable.Creator<PropellerSDKResult>()
    {

        @Override
        public PropellerSDKResult createFromParcel(Parcel in)
        {
            return new PropellerSDKResult(in);
        }

        @Override
        public PropellerSDKResult[] newArray(int size)
        {
            return new PropellerSDKResult[size];
        }
    };

    public PropellerSDKResult()
    {
        // The cast picks the State overload; a bare null would be ambiguous with the Parcel
        // constructor.
        this((State)null);
    }

    public PropellerSDKResult(State state)
    {
        this(state, null, null);
    }

    public PropellerSDKResult(State state, Bundle data)
    {
        this(state, null, data);
    }

    public PropellerSDKResult(State state, String message)
    {
        this(state, message, null);
    }

    public PropellerSDKResult(State state, String message, Bundle data)
    {
        mState = state;
        mMessage = message;
        mData = data;
    }

    public PropellerSDKResult(Parcel src)
    {
        int state = src.readInt();
        // -1 decodes back to null. Any other negative value also gives null, and a value at or
        // above the constant count throws ArrayIndexOutOfBoundsException.
        mState = (state < 0 ? null : State.values()[state]);
        mMessage = src.readString();
        mData =  src.readBundle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // -1 marks a null state so the reader can tell it apart from ordinal 0 (SUCCESS).
        dest.writeInt(mState == null ? -1: mState.ordinal());
        dest.writeString(mMessage);
        dest.writeBundle(mData);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public State getState()
    {
        return mState;
    }

    public  String getMessage()
    {
        return mMessage;
    }

    public Bundle getData()
    {
        return mData;
    }

    public void setState(State state)
    {
        mState = state;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public void setData(Bundle data)
    {
        mData = data;
    }
}
