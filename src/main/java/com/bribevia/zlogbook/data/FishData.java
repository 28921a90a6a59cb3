/*
 * A mutable catch line made of a FishType code, a quantity, a storage id and a list position.
 * Parceling carries id, code and quantity only, so a rebuilt object has position 0. equals also
 * ignores position.
 */
package com.bribevia.zlogbook.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class FishData implements Parcelable {
    private int      id;
    private FishType code;
    private int      quantity;
    /**
     * Position is neither parceled nor compared in equals.
     */
    private int      position;

    public FishData(FishType code, int quantity) {
        // The id stays 0 until setId gives it another value, and position keeps its default 0.
        id = 0;
        this.code = code;
        this.quantity = quantity;
    }
    private FishData(@NonNull Parcel in) {
        this.id = in.readInt();
        // This reads the string that writeToParcel wrote with code.toString(). Enum.valueOf throws
        // IllegalArgumentException unless the string equals a FishType constant name.
        this.code = Enum.valueOf(FishType.class, in.readString());
        this.quantity = in.readInt();
    }
    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof FishData)) return false;

        FishData fishData = (FishData) obj;
        return id == fishData.id &&
               Objects.equals(code, fishData.code) &&
               quantity == fishData.quantity;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public FishType getCode() {
        return code;
    }
    public int getId() {
        return id;
    }
    public int getPosition() {
        return position;
    }
    public int getQuantity() {
        return quantity;
    }
    public void setCode(FishType code) {
        this.code = code;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        // code must be non-null here, or this throws NullPointerException. The read order in the
        // constructor must stay id, code, quantity.
        dest.writeString(code.toString());
        dest.writeInt(quantity);
    }

    public static final Creator<FishData> CREATOR = new Creator<FishData>() {
        @NonNull
        @Override
        public FishData createFromParcel(Parcel in) {
            return new FishData(in);
        }
        @Override
        public FishData[] newArray(int size) {
            return new FishData[size];
        }
    };
}
