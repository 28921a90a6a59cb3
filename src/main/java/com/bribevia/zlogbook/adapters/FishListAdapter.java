/*
 * Shows the fish entries of one set in a RecyclerView and writes each edit to
 * MainActivity.messagesDb. Tapping a row opens a CapturePickerFragment whose result rewrites that
 * FishData, but only while the adapter is editable and has a FragmentManager. Swipe dismissal
 * deletes an entry and keeps it in latestDeletion for a one-step undo, and a drag move renumbers
 * and saves every position. Add, edit, dismiss and restore notify the shared static listener list,
 * while moves do not. Only the list and its set are carried through a Parcel.
 */
package com.bribevia.zlogbook.adapters;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.data.FishData;
import com.bribevia.zlogbook.data.SetData;
import com.bribevia.zlogbook.fragments.dialogs.CapturePickerFragment;
import com.bribevia.zlogbook.utils.ItemTouchHelperAdapter;
import com.bribevia.zlogbook.utils.TouchHelperViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FishListAdapter extends RecyclerView.Adapter<FishListAdapter.ViewHolder> implements Parcelable, ItemTouchHelperAdapter
{
    /**
     * The caller's list object itself, not a copy, so changes made to it from outside show here
     * without any notify call.
     */
    private final List<FishData> mDataset;
    /**
     * This list is static, so every instance shares the same listeners. They stay registered until
     * clearOnFishListAdapterChangeListeners is called.
     */
    private static List<OnFishListAdapterChangeEvent> fishListAdapterChangeEvents = new ArrayList<>();

    public static final Creator<FishListAdapter> CREATOR = new Creator<FishListAdapter>()
    {
        @Override
        public FishListAdapter createFromParcel(Parcel in) { return new FishListAdapter(in); }
        @Override public FishListAdapter[] newArray(int size) { return new FishListAdapter[size]; }
    };

    /**
     * Holds only the most recent dismissal: a second dismiss overwrites it, and
     * restoreLatestDeletion clears it, so each removal can be restored at most once.
     */
    private FishData latestDeletion = null;
    private int latestDeletionPosition = 0;
    private boolean editable = true;
    private SetData currentSet;
    private FragmentManager fragmentManager = null;

    public FishListAdapter(SetData currentSet, ArrayList<FishData> dataset)
    {
        this.currentSet = currentSet;
        this.mDataset = dataset;
    }

    /**
     * Uses the same list_item_set layout and the same two text views as SetListAdapter's holder,
     * filled here with fish name and weight.
     */
    public static class ViewHolder extends TouchHelperViewHolder
    {
        public TextView fish;
        public TextView weight;

        public ViewHolder(View itemView)
        {
            super(itemView);
            fish = itemView.findViewById(R.id.transaction_item_store);
            weight = itemView.findViewById(R.id.transaction_item_price);
        }
    }

    public static void handleItemClick(FishListAdapter adapter, ViewHolder holder, View view)
    {
        adapter.showCapturePicker(holder, view);
    }

    /**
     * The dialog needs a FragmentManager to show, so edits wait for setFragmentManager and a true
     * editable flag; a holder no longer tied to a position is ignored.
     */
    private void showCapturePicker(ViewHolder holder, View v)
    {
        if (!editable || fragmentManager == null)
        {
            return;
        }

        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION)
        {
            return;
        }
        FishData fishData = mDataset.get(pos);

        CapturePickerFragment cpf = new CapturePickerFragment();
        cpf.setDefaultFishType(fishData.getCode());
        cpf.setDefaultQuantity(fishData.getQuantity());
        cpf.show(fragmentManager, "dateTimeRequest");
        // The listener edits the FishData object taken at click time, saves it with updateFish,
        // and redraws the row at the position read before the dialog opened.
        cpf.setOnCaptureSetListener((fishType, quantity) ->
        {
            fishData.setCode(fishType);
            fishData.setQuantity(quantity);
            MainActivity.messagesDb.updateFish(fishData);
            notifyItemChanged(pos);
            triggerOnFishListAdapterChangeListeners(this);
        });
    }

    public interface OnFishListAdapterChangeEvent
    {
        void onFishListAdapterChangeEvent(FishListAdapter fla);
    }

    private static void triggerOnFishListAdapterChangeListeners(FishListAdapter fla)
    {
        // The list is static, so an edit in any instance reaches every registered listener, and
        // each one is told which adapter changed.
        for (OnFishListAdapterChangeEvent oflae : fishListAdapterChangeEvents)
        {
            oflae.onFishListAdapterChangeEvent(fla);
        }
    }

    public void add(FishData data)
    {
        // Appends at the end, so the new row's index is size - 1 after the add; with 3 entries
        // already present it lands at 3.
        mDataset.add(data);
        notifyItemInserted(mDataset.size() - 1);
        triggerOnFishListAdapterChangeListeners(this);
    }

    public void addOnFishListAdapterChangeListener(OnFishListAdapterChangeEvent oflae)
    {
        fishListAdapterChangeEvents.add(oflae);
    }

    public void clearOnFishListAdapterChangeListeners()
    {
        fishListAdapterChangeEvents.clear();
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
        // The entry is removed before deleteFish so that both the object and its index are kept
        // for restoreLatestDeletion.
        this.latestDeletion = this.mDataset.remove(position);
        this.latestDeletionPosition = position;
        MainActivity.messagesDb.deleteFish(this.latestDeletion);
        notifyItemRemoved(this.latestDeletionPosition);
        triggerOnFishListAdapterChangeListeners(this);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        // Moves the item one slot at a time by adjacent swaps, so the items between shift by one:
        // moving index 1 to 3 in [A,B,C,D] swaps (1,2) then (2,3), giving [A,C,D,B].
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

        // Renumber all entries starting at 0, as DbHelper.addFishToSet counts, and persist the new order
        int actualPos = 0;
        for (FishData fd : this.mDataset)
        {
            fd.setPosition(actualPos++);
        }

        // Every entry is written back, not just the moved one, because a move changes the
        // positions of all items between the two indexes.
        MainActivity.messagesDb.updatePositions(this.mDataset);

        return true;
    }

    @Override
    public void restoreLatestDeletion()
    {
        if (this.latestDeletion != null)
        {
            // Reinserts at the old index, which must still lie within 0..size; currentSet must be
            // non-null because its id is passed to restoreFish.
            this.mDataset.add(this.latestDeletionPosition, this.latestDeletion);
            MainActivity.messagesDb.restoreFish(this.currentSet.getId(), this.latestDeletion);
            notifyItemInserted(this.latestDeletionPosition);
            triggerOnFishListAdapterChangeListeners(this);
            this.latestDeletion = null;
        }
    }

    @Override
    public int getDeletionMessageId()
    {
        return R.string.remove_fish_capture;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public void setFragmentManager(FragmentManager fragmentManager)
    {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The fish list and currentSet are written. editable and fragmentManager are not
        // included.
        dest.writeTypedList(mDataset);
        dest.writeParcelable(currentSet, flags);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // A fresh listener is set on every bind and replaces the one set when this holder last
        // showed another row.
        holder.containerView.setOnClickListener(new MultiClickListener(0, this, holder));

        holder.fish.setText(MainActivity.getFishNameForCode(this.mDataset.get(position).getCode()));
        holder.weight.setText(holder.containerView.getContext().getResources().getString(R.string.weight_kg_value_fish, this.mDataset.get(position).getQuantity()));

        // A quantity of zero or less gets a red row and red text. Any other value resets all three
        // colors, so a recycled holder does not keep red from an earlier row.
        if (this.mDataset.get(position).getQuantity() <= 0)
        {
            holder.foregroundView.setBackgroundColor(Color.parseColor("#FFFFCCCC"));
            holder.fish.setTextColor(Color.RED);
            holder.weight.setTextColor(Color.RED);
        }
        else
        {
            holder.foregroundView.setBackgroundColor(Color.parseColor("#FFFAFAFA")); // #FFFAFAFA
            holder.fish.setTextColor(Color.DKGRAY); // DKGRAY
            holder.weight.setTextColor(Color.DKGRAY); // DKGRAY
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_set, parent, false);

        return new ViewHolder(holderView);
    }

    /**
     * Restores the list and currentSet written by writeToParcel. fragmentManager stays null, so the
     * capture picker does nothing until setFragmentManager is called.
     */
    public FishListAdapter(Parcel in)
    {
        // Reads in the order writeToParcel wrote: the typed list first, then currentSet.
        this.mDataset = in.createTypedArrayList(FishData.CREATOR);
        this.currentSet = in.readParcelable(SetData.class.getClassLoader());
    }
}
