/*
 * A parcelable message that holds a content text, a buoy name, a sender, a buoy message id, a read
 * flag, a send state and a UI selection flag. The raw date is read in two ways. When sender is
 * non-null it counts milliseconds from the fixed EPOCH base, and otherwise it counts milliseconds
 * from the Unix epoch. getDateTime converts it lazily and caches the result, and compareTo,
 * getMessageEpoch and parseDate all build on it. setNew also writes the read flag through
 * MainActivity.messagesDb. Parceling leaves out state, selected and the cache, so a rebuilt
 * message starts PENDING and unselected.
 */
package com.bribevia.zlogbook.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bribevia.zlogbook.MainActivity;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

public class MessageData implements Parcelable, Comparable<MessageData> {
    /**
     * Base instant for dates of messages that carry a sender. It is midnight UTC at the start of
     * the stated day.
     */
    private static final Instant           EPOCH          =
        LocalDateTime.of(1980, 1, 1, 0, 0).toInstant(ZoneOffset.UTC);
    private static final DateTimeFormatter DATE_PATTERN   =
        DateTimeFormatter.ofPattern("yyyy/MM/dd - HH:mm:ss");
    private final static MessageState      DEFAULT_STATE  = MessageState.PENDING;

    public static enum MessageState {
        ERROR, PENDING, SENDING, SENT, RECEIVED;
    }

    /**
     * The id stays 0 until setId is called.
     */
    private         long                   id             = 0;
    private         long                   date;
    private         String                 buoy;
    private         String                 content;
    private         boolean                isNew;
    private         int                    buoyMessageId;
    private         String                 sender;
    private         MessageState           state          = DEFAULT_STATE;
    /**
     * Lazily computed by getDateTime. date and sender have no setters, so once it is cached it
     * never goes stale.
     */
    private         ZonedDateTime          dateTime       = null;
    private         boolean                selected       = false;

    public MessageData(String content, long date, String sender, int buoyMessageId) {
        this(content, date, sender, buoyMessageId, true);
    }
    /**
     * buoy starts null, and state starts at DEFAULT_STATE (PENDING).
     */
    public MessageData(String content, long date, String sender, int buoyMessageId, boolean isNew) {
        this.content = content;
        this.date = date;
        this.sender = sender;
        this.buoyMessageId = buoyMessageId;
        this.isNew = isNew;
    }
    /**
     * Fields are read in writeToParcel order. state, selected and dateTime fall back to their
     * initializers.
     */
    private MessageData(@NonNull Parcel in) {
        this.id = in.readLong();
        this.content = in.readString();
        this.date = in.readLong();
        this.buoy = in.readString();
        this.sender = in.readString();
        this.buoyMessageId = in.readInt();
        this.isNew = in.readInt() != 0;
    }
    @Override
    public int compareTo(@NonNull MessageData messageData) {
        // Sorts oldest first by the resolved instant, not by the raw date. The same raw date
        // orders differently depending on whether sender is null.
        return Long.compare(getMessageEpoch(), messageData.getMessageEpoch());
    }
    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof MessageData)) return false;

        MessageData messageData = (MessageData) obj;
        // Only id, content, buoy, date and isNew are compared. sender, buoyMessageId, state and
        // selection are ignored.
        return id == messageData.id &&
               Objects.equals(content, messageData.content) &&
               Objects.equals(buoy, messageData.buoy) &&
               Long.valueOf(date).equals(messageData.date) &&
               isNew == messageData.isNew;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public String getBuoy() {
        return buoy;
    }
    public int getBuoyMessageId() {
        return buoyMessageId;
    }
    public String getContent() {
        return content;
    }
    public long getDate() {
        return date;
    }
    public ZonedDateTime getDateTime() {
        if (!Objects.isNull(dateTime)) return dateTime;
        // Example: with date 1000, a message with a sender resolves to EPOCH plus one second, and
        // one without a sender resolves to one second after the Unix epoch. Both are shown in the
        // device's zone.
        if (!Objects.isNull(sender)) {
            dateTime = EPOCH.plusMillis(date).atZone(ZoneId.systemDefault());
        } else {
            dateTime = Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault());
        }
        return dateTime;
    }
    public long getId() {
        return id;
    }
    public long getMessageEpoch() {
        return getDateTime().toInstant().toEpochMilli();
    }
    public String getSender() {
        return sender;
    }
    public MessageState getState() {
        return state;
    }
    public boolean isNew() {
        return isNew;
    }
    public boolean isSelected() {
        return selected;
    }
    /**
     * Gives "buoy - yyyy/MM/dd - HH:mm:ss", or only the date part when buoy is null.
     */
    public String parseDate() {
        StringBuilder builder = new StringBuilder();
        if (!Objects.isNull(buoy)) {
            builder.append(buoy)
                   .append(" - ");
        }
        builder.append(getDateTime().format(DATE_PATTERN));
        return builder.toString();
    }
    public void setBuoy(String buoy) {
        this.buoy = buoy;
    }
    public void setBuoyMessageId(int buoyMessageId) {
        this.buoyMessageId = buoyMessageId;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setNew(boolean isNew) {
        this.isNew = isNew;
        // This persists the change right away, so MainActivity.messagesDb must be set before this
        // is called.
        MainActivity.messagesDb.updateReadState(this);
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    public void setState(MessageState state) {
        this.state = state;
    }
    /**
     * Flips the flag and returns its new value, so callers can update the view in one step.
     */
    public boolean toggleSelection() {
        selected = !selected;
        return selected;
    }
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order must match the private constructor: id, content, date, buoy, sender,
        // buoyMessageId, isNew. isNew travels as the int 1 or 0.
        dest.writeLong(id);
        dest.writeString(content);
        dest.writeLong(date);
        dest.writeString(buoy);
        dest.writeString(sender);
        dest.writeInt(buoyMessageId);
        dest.writeInt(isNew ? 1 : 0);
    }

    public static final Creator<MessageData> CREATOR = new Creator<MessageData>() {
        @NonNull
        @Override
        public MessageData createFromParcel(Parcel in) {
            return new MessageData(in);
        }
        @Override
        public MessageData[] newArray(int size) {
            return new MessageData[size];
        }
    };
}
