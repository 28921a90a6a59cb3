/*
 * Lists sets in a RecyclerView with the newest additions first, and mirrors deletions in
 * MainActivity.messagesDb. A set added while still SENDING with no sender is first saved as
 * CANCELLED. Swipe dismissal deletes a set and keeps a one-step undo in latestDeletion, while drag
 * moves reorder only the list and the view. A row click runs an ActionConsumer built with the
 * clicked set over each registered click listener. Add, dismiss and restore notify this instance's
 * change listeners. Only the set list is parcelled.
 */
package com.bribevia.zlogbook.adapters;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.ActionConsumer;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.data.SetData;
import com.bribevia.zlogbook.utils.ItemTouchHelperAdapter;
import com.bribevia.zlogbook.utils.TouchHelperViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetListAdapter extends RecyclerView.Adapter<SetListAdapter.ViewHolder> implements Parcelable, ItemTouchHelperAdapter
{
    private List<SetData> mDataset;
    /**
     * Click and change listeners belong to each instance, so they go with it.
     */
    private List<OnSetClickedEventListener> onSetClickedEvents;
    private final List<OnSetListAdapterChangeEvent> setListAdapterChangeEvents = new ArrayList<>();

    public static final Creator<SetListAdapter> CREATOR = new Creator<SetListAdapter>()
    {
        @Override
        public SetListAdapter createFromParcel(Parcel in) { return new SetListAdapter(in); }
        @Override public SetListAdapter[] newArray(int size) { return new SetListAdapter[size]; }
    };

    /**
     * Only the most recent dismissal is kept, and restoring clears it, so each removal can be
     * undone once.
     */
    private SetData latestDeletion = null;
    private int latestDeletionPosition = 0;

    public static class ViewHolder extends TouchHelperViewHolder
    {
        public TextView date;
        public TextView weight;

        public ViewHolder(View itemView)
        {
            super(itemView);
            date = itemView.findViewById(R.id.transaction_item_store);
            weight = itemView.findViewById(R.id.transaction_item_price);
        }
    }

    public SetListAdapter()
    {
        this.onSetClickedEvents = new ArrayList<>();
        this.mDataset = new ArrayList<>();
    }

    public static void notifySetClicked(SetData setData, OnSetClickedEventListener osce)
    {
        osce.onSetClickedEvent(setData);
    }

    public static void handleItemClick(SetListAdapter setListAdapter, ViewHolder viewHolder, View view)
    {
        setListAdapter.onItemClicked(viewHolder, view);
    }

    private void onItemClicked(ViewHolder viewHolder, View view)
    {
        // A holder that is no longer tied to a position is ignored, so such a click reaches no
        // listener.
        int position = viewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
        {
            return;
        }
        SetData setData = this.mDataset.get(position);

        this.onSetClickedEvents.forEach(new ActionConsumer(3, setData));
    }

    public interface OnSetClickedEventListener
    {
        void onSetClickedEvent(SetData setData);
    }

    public interface OnSetListAdapterChangeEvent
    {
        void onSetListAdapterChangeEvent(SetListAdapter sla);
    }

    private static void triggerOnSetListAdapterChangeListeners(SetListAdapter sla)
    {
        for (OnSetListAdapterChangeEvent oslae : sla.setListAdapterChangeEvents)
        {
            oslae.onSetListAdapterChangeEvent(sla);
        }
    }

    public void add(SetData data)
    {
        // Logs the state, the sender or the text null, and the message id of each set that is
        // added.
        Log.d("SET_LIST_ADAPTER_ADD", data.getState().toString() + " --> " + (data.getSender() == null ? "null" : data.getSender()) + " --> " + data.getMessageId());

        // A set still marked as sending but without a sender is treated as cancelled
        if (data.getState() == SetData.SetState.SENDING && data.getSender() == null)
        {
            // The CANCELLED state is saved before the set is inserted, so the new row is drawn
            // with the cancelled colors.
            data.setState(SetData.SetState.CANCELLED);
            MainActivity.messagesDb.updateSet(data);
        }

        // Inserts at the top, so the newest set appears first until sort() reorders the list by
        // SetData's own ordering.
        this.mDataset.add(0, data);
        notifyItemInserted(0);
        triggerOnSetListAdapterChangeListeners(this);
    }

    public void addOnSetClickedEventListener(OnSetClickedEventListener osce)
    {
        this.onSetClickedEvents.add(osce);
    }

    public void addOnSetListAdapterChangeListener(OnSetListAdapterChangeEvent oslae)
    {
        setListAdapterChangeEvents.add(oslae);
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
    public void onItemDismiss(int position)
    {
        // The set is removed before deleteSet so that both the object and its index stay available
        // to restoreLatestDeletion.
        this.latestDeletion = this.mDataset.remove(position);
        this.latestDeletionPosition = position;
        MainActivity.messagesDb.deleteSet(this.latestDeletion);
        notifyItemRemoved(this.latestDeletionPosition);
        triggerOnSetListAdapterChangeListeners(this);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        // Adjacent swaps shift the rows between the two indexes by one: moving 3 to 0 in [A,B,C,D]
        // gives [D,A,B,C]. Nothing is saved, so the new order exists only in memory.
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i < toPosition; i++)
            {
                Collections.swap(this.mDataset, i, i + 1);
            }
        }
        else
        {
            for (int i = fromPosition; i > toPosition; i--)
            {
                Collections.swap(this.mDataset, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void restoreLatestDeletion()
    {
        if (this.latestDeletion != null)
        {
            // The stored index must still lie within 0..size; restoreSet gets only the set, while
            // restoreFish also takes a set id.
            this.mDataset.add(this.latestDeletionPosition, this.latestDeletion);
            MainActivity.messagesDb.restoreSet(this.latestDeletion);
            notifyItemInserted(this.latestDeletionPosition);
            triggerOnSetListAdapterChangeListeners(this);
            this.latestDeletion = null;
        }
    }

    @Override
    public int getDeletionMessageId()
    {
        return R.string.remove_set;
    }

    public void sort()
    {
        // Sorts by SetData's natural ordering, then redraws every row, since any item may have
        // moved.
        Collections.sort(this.mDataset);

        notifyDataSetChanged();
    }

    public List<SetData> toList()
    {
        // A read-only view of the live list: callers cannot change it, but it reflects later adds,
        // moves and removals.
        return Collections.unmodifiableList(this.mDataset);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(this.mDataset);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // A new click listener is set on every bind and replaces this holder's previous one.
        holder.containerView.setOnClickListener(new MultiClickListener(2, this, holder));

        holder.date.setText(this.mDataset.get(position).parseEndDate());
        holder.weight.setText(holder.containerView.getContext().getResources().getString(R.string.weight_kg_value, this.mDataset.get(position).getTotalWeight()));

        // Each state sets all three colors, so recycled holders never keep another row's styling:
        // CANCELLED is red, SENT and SENDING have their own backgrounds, and any other state is
        // neutral.
        switch (this.mDataset.get(position).getState())
        {
            case CANCELLED:
                holder.foregroundView.setBackgroundColor(Color.parseColor("#FFFFCCCC"));
                holder.date.setTextColor(Color.RED);
                holder.weight.setTextColor(Color.RED);
                break;
            case SENT:
                holder.foregroundView.setBackgroundColor(Color.parseColor("#FFD5FDD5"));
                holder.date.setTextColor(Color.DKGRAY); // DKGRAY
                holder.weight.setTextColor(Color.DKGRAY); // DKGRAY
                break;
            case SENDING:
                holder.foregroundView.setBackgroundColor(Color.YELLOW);
                holder.date.setTextColor(Color.DKGRAY); // DKGRAY
                holder.weight.setTextColor(Color.DKGRAY); // DKGRAY
                break;
            default:
                holder.foregroundView.setBackgroundColor(Color.parseColor("#FFFAFAFA")); // #FFFAFAFA
                holder.date.setTextColor(Color.DKGRAY); // DKGRAY
                holder.weight.setTextColor(Color.DKGRAY); // DKGRAY
        }
    }

    @Override
    public SetListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_set, parent, false);

        return new ViewHolder(holderView);
    }

    public SetListAdapter(Parcel in)
    {
        // Click listeners start empty here and change listeners come from their field initializer,
        // so no listener registered before parcelling comes back.
        this.onSetClickedEvents = new ArrayList<>();
        this.mDataset = in.createTypedArrayList(SetData.CREATOR);
    }
}
