/*
 * A set record made of an id, a start and an end PositionData, a list of FishData lines, a sender,
 * a message id and a state. Each PositionData holds a timestamp and coordinates, and each has its
 * own flags that say whether they were set. isValid must pass before the set is treated as
 * complete. It reports the first problem it finds through a GuiManager snackbar. compareTo puts
 * sets without an end timestamp first and then orders by end time, newest first. Parceling carries
 * id, both positions, fishes, sender and messageId. state is not parceled, so a rebuilt set is
 * OPEN.
 */
package com.bribevia.zlogbook.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class SetData implements Parcelable, Comparable<SetData> {
    public static enum SetState {
        OPEN, SENDING, SENT, CANCELLED;
    }

    /**
     * The same base instant as MessageData.EPOCH, given as Unix milliseconds. setBuoyTimestamp
     * adds buoy seconds to it.
     */
    private static final long                        BUOY_OFFSET    =
        LocalDateTime.of(1980, 1, 1, 0, 0, 0)
                     .toInstant(ZoneOffset.UTC)
                     .toEpochMilli();

    private final        int                         id;
    private final        PositionData                startPosition;
    private final        PositionData                endPosition;
    /**
     * getFishes returns this list itself, so changes made by callers affect the set and its equals
     * result.
     */
    private final        ArrayList<FishData>         fishes          = new ArrayList<>();
    private              String                      sender          = null;
    /**
     * -1 means no message id. setState(CANCELLED) puts it back to -1 and clears sender.
     */
    private              int                         messageId       = -1;
    private              SetState                    state           = SetState.OPEN;

    /**
     * Both positions start empty, with every flag false and all values 0.
     */
    public SetData(int id) {
        this.id = id;
        this.startPosition = new PositionData();
        this.endPosition = new PositionData();
    }
    private SetData(@NonNull Parcel in) {
        this.id = in.readInt();
        // PositionData does not parcel isAutomatic, so after this step both positions have it
        // false.
        this.startPosition = in.readParcelable(PositionData.class.getClassLoader());
        this.endPosition = in.readParcelable(PositionData.class.getClassLoader());
        in.readTypedList(this.fishes, FishData.CREATOR);
        this.sender = in.readString();
        this.messageId = in.readInt();
    }
    @Override
    public int compareTo(@NonNull SetData setData) {
        // Sets with no end timestamp sort first, and two such sets count as equal. Otherwise the
        // arguments to Long.compare are swapped to get newest first. Example: end times 2000 and
        // 1000 give Long.compare(1000, 2000) = -1, so the 2000 set comes first.
        if (!this.endPosition.isTimestampSet && !setData.endPosition.isTimestampSet) return 0;
        if (!this.endPosition.isTimestampSet && setData.endPosition.isTimestampSet) return -1;
        if (this.endPosition.isTimestampSet && !setData.endPosition.isTimestampSet) return 1;
        return Long.compare(setData.endPosition.timestamp, this.endPosition.timestamp);
    }
    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof SetData)) return false;

        SetData setData = (SetData) obj;
        // sender, messageId and state are ignored. The fish lists must hold equal FishData in the
        // same order.
        return id == setData.id &&
               Objects.equals(startPosition, setData.startPosition) &&
               Objects.equals(endPosition, setData.endPosition) &&
               Objects.deepEquals(fishes, setData.fishes);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public void addFish(FishData fishData) {
        fishes.add(fishData);
    }
    public PositionData getEndPosition() {
        return endPosition;
    }
    public ArrayList<FishData> getFishes() {
        return fishes;
    }
    public int getId() {
        return id;
    }
    public int getMessageId() {
        return messageId;
    }
    public String getSender() {
        return sender;
    }
    public PositionData getStartPosition() {
        return startPosition;
    }
    public SetState getState() {
        return state;
    }
    /**
     * Adds up the quantity of every fish line and returns it. Example: quantities 3 and 5 give 8,
     * and an empty list gives 0.
     */
    public int getTotalWeight() {
        int weight = 0;
        for (FishData fishData : fishes) weight += fishData.getQuantity();
        return weight;
    }
    public boolean isValid(GuiManager guiManager) {
        // "Now" is read once, so both future checks use the same device-clock value.
        long localTimestamp = Instant.now().toEpochMilli();

        // The checks run in a fixed order: start date, start in future, start coordinates, end
        // date, end in future, end before start, end coordinates, no fish, bad quantity. Only the
        // first failure is shown.
        if (!startPosition.isTimestampSet) {
            guiManager.showSnackBar(R.string.no_start_date);
            return false;
        }
        if (startPosition.getTimestamp() > localTimestamp) {
            guiManager.showSnackBar(R.string.future_start_date);
            return false;
        }
        if (!startPosition.areCoordinatesSet) {
            guiManager.showSnackBar(R.string.no_start_position);
            return false;
        }

        if (!endPosition.isTimestampSet) {
            guiManager.showSnackBar(R.string.no_end_date);
            return false;
        }
        if (endPosition.getTimestamp() > localTimestamp) {
            guiManager.showSnackBar(R.string.future_end_date);
            return false;
        }
        // An end equal to the start passes, and only a strictly earlier end fails.
        if (endPosition.getTimestamp() < startPosition.getTimestamp()) {
            guiManager.showSnackBar(R.string.end_date_before_start_date);
            return false;
        }
        if (!endPosition.areCoordinatesSet) {
            guiManager.showSnackBar(R.string.no_end_position);
            return false;
        }

        if (fishes.isEmpty()) {
            guiManager.showSnackBar(R.string.no_fishes);
            return false;
        }
        for (FishData fish : fishes) {
            // Every quantity must be at least 1. The message names the first line that fails,
            // using the name looked up for its code.
            if (fish.getQuantity() <= 0) {
                guiManager.showSnackBar(R.string.invalid_quantity, MainActivity.getFishNameForCode(fish.getCode()));
                return false;
            }
        }

        return true;
    }
    /**
     * Returns the formatted end time only when both positions have timestamp and coordinates set.
     * Otherwise it returns the fixed in-progress text.
     */
    public String parseEndDate() {
        if (startPosition.isTimestampSet && startPosition.areCoordinatesSet &&
            endPosition.isTimestampSet && endPosition.areCoordinatesSet) {
            return endPosition.formatTimestamp();
        } else {
            return "En curso...";
        }
    }
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }
    public void setSender(String sender) {
        this.sender = sender;
    }
    public void setState(SetState state) {
        // Cancelling clears the send link before the state changes. Other states keep sender and
        // messageId.
        if (state == SetState.CANCELLED) {
            sender = null;
            messageId = -1;
        }
        this.state = state;
    }
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order must match the private constructor: id, start, end, fishes, sender, messageId.
        dest.writeInt(this.id);
        dest.writeParcelable(this.startPosition, 0);
        dest.writeParcelable(this.endPosition, 0);
        dest.writeTypedList(fishes);
        dest.writeString(this.sender);
        dest.writeInt(this.messageId);
    }

    /**
     * One end of a set: a Unix-millisecond timestamp, latitude and longitude values, flags that
     * record which parts were set, and an automatic flag. The automatic flag is neither parceled
     * nor compared in equals.
     */
    public static class PositionData implements Parcelable {
        private long    timestamp;
        private double  latitude;
        private double  longitude;
        private boolean isTimestampSet;
        private boolean areCoordinatesSet;
        private boolean isAutomatic;

        public PositionData() {
            this.timestamp = 0;
            this.latitude = 0;
            this.longitude = 0;
            this.isTimestampSet = false;
            this.areCoordinatesSet = false;
            this.isAutomatic = false;
        }
        /**
         * Marks both timestamp and coordinates as set. isAutomatic stays false.
         */
        public PositionData(long timestamp, double latitude, double longitude) {
            this.timestamp = timestamp;
            this.latitude = latitude;
            this.longitude = longitude;
            this.isTimestampSet = true;
            this.areCoordinatesSet = true;
            this.isAutomatic = false;
        }
        /**
         * Reads timestamp, latitude, longitude and then the two-flag array. isAutomatic keeps its
         * default false.
         */
        public PositionData(Parcel in) {
            this.timestamp = in.readLong();
            this.latitude = in.readDouble();
            this.longitude = in.readDouble();
            boolean[] flags = new boolean[2];
            in.readBooleanArray(flags);
            this.isTimestampSet = flags[0];
            this.areCoordinatesSet = flags[1];
        }
        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof PositionData)) return false;

            PositionData positionData = (PositionData) obj;
            return timestamp == positionData.timestamp &&
                   latitude == positionData.latitude &&
                   longitude == positionData.longitude &&
                   isTimestampSet == positionData.isTimestampSet &&
                   areCoordinatesSet == positionData.areCoordinatesSet;
        }
        @Override
        public int describeContents() {
            return 0;
        }

        public boolean areCoordinatesSet() {
            return areCoordinatesSet;
        }
        public String formatCoordinates() {
            // The values are treated as seconds of arc. Example: latitude 45045.5 gives 12 degrees
            // (45045.5/3600 ≈ 12.51), then 750 − 720 = 30 minutes, then 45045.5 − 43200 − 1800 =
            // 45.5 seconds.
            int latitudeDegrees = (int)(Math.abs(latitude) / 3600.0);
            int latitudeMinutes = (int)(Math.abs(latitude) / 60.0) - latitudeDegrees * 60;
            double latitudeSeconds = Math.abs(latitude) - latitudeDegrees * 3600 - latitudeMinutes * 60;
            int longitudeDegrees = (int)(Math.abs(longitude) / 3600.0);
            int longitudeMinutes = (int)(Math.abs(longitude) / 60.0) - longitudeDegrees * 60;
            double longitudeSeconds = Math.abs(longitude) - longitudeDegrees * 3600 - longitudeMinutes * 60;
            StringBuilder text = new StringBuilder();
            // Every part uses the absolute value, so the hemisphere letter comes only from the
            // sign. Zero counts as N or E. The two coordinates go on separate lines.
            text.append(latitudeDegrees)
                .append("° ")
                .append(latitudeMinutes)
                .append("' ")
                .append(String.format(Locale.getDefault(), "%.2f", latitudeSeconds))
                .append("\" ")
                .append(latitude >= 0 ? "N " : "S ")
                .append(System.lineSeparator())
                .append(Math.abs(longitudeDegrees))
                .append("° ")
                .append(longitudeMinutes)
                .append("' ")
                .append(String.format(Locale.getDefault(), "%.2f", longitudeSeconds))
                .append("\" ")
                .append(longitude >= 0 ? "E " : "W");
            return text.toString();
        }
        public String formatTimestamp() {
            // Converts to the device's time zone and uses the yyyy/MM/dd - HH:mm:ss pattern.
            return Instant.ofEpochMilli(timestamp)
                          .atZone(ZoneId.systemDefault())
                          .format(DateTimeFormatter.ofPattern("yyyy/MM/dd - HH:mm:ss"));
        }
        public double getLatitude() {
            return latitude;
        }
        public double getLongitude() {
            return longitude;
        }
        public long getTimestamp() {
            return timestamp;
        }
        public boolean isAutomatic() {
            return isAutomatic;
        }
        public boolean isTimestampSet() {
            return isTimestampSet;
        }
        public void setAutomatic(boolean isAutomatic) {
            this.isAutomatic = isAutomatic;
        }
        /**
         * Turns seconds counted from BUOY_OFFSET into Unix milliseconds. Example: 60 becomes
         * BUOY_OFFSET + 60000. It also marks the timestamp as set.
         */
        public void setBuoyTimestamp(long timestamp) {
            timestamp = BUOY_OFFSET + timestamp * 1000;
            setTimestamp(timestamp);
        }
        /**
         * Setting coordinates, even zeros, marks them as set, and nothing clears that flag.
         */
        public void setCoordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.areCoordinatesSet = true;
        }
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            this.isTimestampSet = true;
        }
        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeLong(timestamp);
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
            // The reader in the Parcel constructor must allocate an array of this same length, 2,
            // for readBooleanArray to fill.
            dest.writeBooleanArray(new boolean[] { this.isTimestampSet, this.areCoordinatesSet });
        }

        public static final Creator<PositionData> CREATOR = new Creator<PositionData>() {
            @NonNull
            @Override
            public PositionData createFromParcel(Parcel in) {
                return new PositionData(in);
            }
            @Override
            public PositionData[] newArray(int size) {
                return new PositionData[size];
            }
        };
    }

    /**
     * Rebuilds a SetData through the private Parcel constructor. The state of a set made this way
     * is OPEN.
     */
    public static final Creator<SetData> CREATOR = new Creator<SetData>() {
        @NonNull
        @Override
        public SetData createFromParcel(Parcel in) {
            return new SetData(in);
        }
        @Override
        public SetData[] newArray(int size) {
            return new SetData[size];
        }
    };
}
