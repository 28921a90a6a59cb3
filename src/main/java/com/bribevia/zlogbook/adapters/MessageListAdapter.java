/*
 * Lists messages in a RecyclerView in ascending order of the long key given by
 * MessageEpochExtractor. Messages with a sender and messages without one use different layouts. A
 * long click marks a message and turns on selection mode; in that mode a plain click toggles a
 * message. The mode ends when no message stays selected, or after deleteSelectedMessages removes
 * the marked ones from the list and from MainActivity.messagesDb. Change listeners hear about
 * additions, and selection-mode listeners hear about entering and leaving the mode. Only the
 * message list goes through a Parcel.
 */
package com.bribevia.zlogbook.adapters;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.data.MessageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> implements Parcelable
{
    private List<MessageData> mDataset;
    /**
     * These listener lists belong to each instance. A screen removes its listeners when its view
     * goes.
     */
    private final List<OnMessageListAdapterChangeEvent> messageListAdapterChangeEvents = new ArrayList<>();
    private final List<OnSelectionModeChangedEvent> selectionModeChangedEvents = new ArrayList<>();

    /**
     * These view type ids are returned by getItemViewType and checked in onCreateViewHolder, which
     * throws for any other value.
     */
    private final int INBOX_MESSAGE = 0;
    private final int OWN_MESSAGE = 1;
    /**
     * True from the first long-click selection until the last selection is cleared or the
     * selection is deleted; plain clicks are ignored while it is false.
     */
    private boolean isSelectionEnabled = false;

    public static final Creator<MessageListAdapter> CREATOR = new Creator<MessageListAdapter>()
    {
        @Override
        public MessageListAdapter createFromParcel(Parcel in) { return new MessageListAdapter(in); }
        @Override public MessageListAdapter[] newArray(int size) { return new MessageListAdapter[size]; }
    };

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView mSnippet;
        private TextView mDate;
        private ImageView msgOutSentIndicator;
        private ImageView msgOutSendingIndicator;
        private ImageView msgOutErrorIndicator;

        private ViewHolder(View itemView)
        {
            super(itemView);
            mSnippet = itemView.findViewById(R.id.test_holder_snippet);
            mDate = itemView.findViewById(R.id.test_holder_date);
            msgOutErrorIndicator = itemView.findViewById(R.id.bubble_out_error_indicator);
            msgOutSendingIndicator = itemView.findViewById(R.id.bubble_out_sending_indicator);
            msgOutSentIndicator = itemView.findViewById(R.id.bubble_out_sent_indicator);
        }
    }

    public MessageListAdapter()
    {
        this.mDataset = new ArrayList<>();
    }

    public static void handleItemClick(MessageListAdapter messageListAdapter, ViewHolder viewHolder, View view)
    {
        messageListAdapter.onItemClicked(viewHolder, view);
    }

    private void onItemClicked(ViewHolder viewHolder, View view)
    {
        if (!this.isSelectionEnabled)
        {
            return;
        }

        int position = viewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
        {
            return;
        }
        this.mDataset.get(position).toggleSelection();
        notifyItemChanged(position);

        // The scan stops at the first message that is still selected, so the mode is left only
        // when a full pass finds none.
        for (MessageData md : this.mDataset)
        {
            if (md.isSelected())
            {
                return;
            }
        }

        // Nothing selected anymore: leave selection mode
        this.isSelectionEnabled = false;
        triggerOnSelectionModeChangeListener();
    }

    public interface OnMessageListAdapterChangeEvent
    {
        void onMessageListAdapterChangeEvent(MessageListAdapter mla);
    }

    public interface OnSelectionModeChangedEvent
    {
        void onSelectionModeChangedEvent(boolean
                                                 selectionMode);
    }

    private static void triggerOnMessageListAdapterChangeListeners(MessageListAdapter mla)
    {
        for (OnMessageListAdapterChangeEvent omlae : mla.messageListAdapterChangeEvents)
        {
            omlae.onMessageListAdapterChangeEvent(mla);
        }
    }

    private void triggerOnSelectionModeChangeListener()
    {
        for (OnSelectionModeChangedEvent osme : selectionModeChangedEvents)
        {
            osme.onSelectionModeChangedEvent(this.isSelectionEnabled);
        }
    }

    public void add(MessageData m)
    {
        // Skips a message that equals one already held. Every other message is inserted by binary
        // search, so the list stays sorted by epoch only while every insertion goes through this
        // method.
        if (this.mDataset.contains(m))
        {
            return;
        }

        int insertPosition = Collections.binarySearch(this.mDataset, m, Comparator.comparingLong(new MessageEpochExtractor()));
        // A missing key comes back as -(insertion point) - 1: with keys [10, 20, 30] and a new key
        // 25 the search returns -3, so the message goes to index 2. An equal key returns that
        // element's index, and the new message goes in front of it.
        if (insertPosition < 0)
        {
            insertPosition = -insertPosition - 1;
        }

        this.mDataset.add(insertPosition, m);
        notifyItemInserted(insertPosition);
        triggerOnMessageListAdapterChangeListeners(this);
    }

    public void addOnMessageListAdapterChangeListener(OnMessageListAdapterChangeEvent omlae)
    {
        messageListAdapterChangeEvents.add(omlae);
    }

    public void addOnSelectionModeChangeListener(OnSelectionModeChangedEvent osme)
    {
        selectionModeChangedEvents.add(osme);
    }

    public void removeOnMessageListAdapterChangeListener(OnMessageListAdapterChangeEvent omlae)
    {
        messageListAdapterChangeEvents.remove(omlae);
    }

    public void removeOnSelectionModeChangeListener(OnSelectionModeChangedEvent osme)
    {
        selectionModeChangedEvents.remove(osme);
    }

    public void deleteSelectedMessages()
    {
        // idx advances only when nothing is removed, because a removal shifts the next message
        // into the same slot: for [A*, B, C*], A goes at 0, B then sits at 0 and is kept, and C is
        // removed at 1.
        int idx = 0;
        while (idx < this.mDataset.size())
        {
            MessageData md = this.mDataset.get(idx);
            if (!md.isSelected() || !this.mDataset.remove(md))
            {
                ++idx;
                continue;
            }

            notifyItemRemoved(idx);
            MainActivity.messagesDb.deleteMessage(md);
        }

        // Leaves selection mode and notifies its listeners even when nothing was selected; change
        // listeners are not told of the removals.
        this.isSelectionEnabled = false;
        triggerOnSelectionModeChangeListener();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public int getItemCount()
    {
        return this.mDataset.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // A message with a sender gets the incoming layout, and one without a sender gets the
        // own-message layout.
        return this.mDataset.get(position).getSender() != null ? INBOX_MESSAGE : OWN_MESSAGE;
    }

    public int getUnreadItemCount()
    {
        int unreadItemCount = 0;

        for (MessageData md : this.mDataset)
        {
            if (md.isNew())
            {
                ++unreadItemCount;
            }
        }

        return unreadItemCount;
    }

    public boolean isInSelectMode()
    {
        return this.isSelectionEnabled;
    }

    /**
     * Clears the flags on the in-memory objects only; it neither redraws rows nor writes to
     * messagesDb.
     */
    public void markAllMessagesAsRead()
    {
        for (MessageData md : this.mDataset)
        {
            if (md.isNew())
            {
                md.setNew(false);
            }
        }
    }

    /**
     * Returns the live backing list, so changes made through it skip the adapter's notify calls
     * and its sorted insertion.
     */
    public List<MessageData> toList()
    {
        return this.mDataset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(this.mDataset);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        MessageData md = this.mDataset.get(position);

        // Every bind sets the background, so a recycled holder never keeps the selection color of
        // its previous row.
        holder.itemView.setBackgroundColor(md.isSelected() ? Color.CYAN : Color.TRANSPARENT);

        holder.mSnippet.setText(md.getContent());
        holder.mDate.setText(md.parseDate());
        MessageData.MessageState messageState = md.getState();

        // findViewById gives null when a layout lacks an id, so each indicator is touched only if
        // it exists. At most one shows, for SENT, SENDING or ERROR, and any other state hides all
        // three.
        if (holder.msgOutSentIndicator != null)
        {
            holder.msgOutSentIndicator.setVisibility(messageState == MessageData.MessageState.SENT ? View.VISIBLE : View.GONE);
        }
        if (holder.msgOutSendingIndicator != null)
        {
            holder.msgOutSendingIndicator.setVisibility(messageState == MessageData.MessageState.SENDING ? View.VISIBLE : View.GONE);
        }
        if (holder.msgOutErrorIndicator != null)
        {
            holder.msgOutErrorIndicator.setVisibility(messageState == MessageData.MessageState.ERROR ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View holderView;
        if(viewType == INBOX_MESSAGE)
        {
            holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_holder_in, parent, false);
        }
        else if(viewType == OWN_MESSAGE)
        {
            holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_holder_out, parent, false);
        }
        else
        {
            throw new IllegalArgumentException("Non valid item type selected");
        }

        // These listeners are set once per holder and look up the position when they fire, so they
        // stay correct as the holder is rebound.
        ViewHolder vh = new ViewHolder(holderView);

        // A long click selects the message and enters selection mode
        vh.itemView.setOnLongClickListener((lclick) ->
        {
            int position = vh.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                return false;
            }
            // A long click always selects and never toggles, and listeners are notified only on
            // the switch into selection mode; returning true consumes the long press.
            this.mDataset.get(position).setSelected(true);
            notifyItemChanged(position);

            if (!this.isSelectionEnabled)
            {
                this.isSelectionEnabled = true;
                triggerOnSelectionModeChangeListener();
            }
            return true;
        });

        vh.itemView.setOnClickListener(new MultiClickListener(1, this, vh));
        return vh;
    }

    public MessageListAdapter(Parcel in)
    {
        // Restores only the messages. The listener lists still start empty and selection mode
        // starts off, because field initializers also run for this constructor.
        this.mDataset = in.createTypedArrayList(MessageData.CREATOR);
    }
}
