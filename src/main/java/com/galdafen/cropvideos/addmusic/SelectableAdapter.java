/*
 * Holds the data list and a list of selected items for a RecyclerView, and turns row taps and long
 * presses into select and deselect steps. Each bind sets click handlers that route through
 * internalListener, which changes selectedItems via updateSelection and then forwards the event to
 * the registered selectionListener. The flags multiSelect, singleMode, selectionActive and
 * selectionEnabled decide which taps act and whether a new pick replaces the old one. In replace
 * mode a switch to another row within 150 ms of the last selection is dropped.
 */
package com.galdafen.cropvideos.addmusic;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.droid.picker.provider.media.MediaFile;
import com.galdafen.droid.picker.provider.vendor.local.data.file.audio.LocalAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter basic implementation, provide support for multiple selection.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter {

    public interface SelectionListener {
        void onItemSelected(Object holder, int position);

        void onMaxReached();

        void onItemDeselected(Object holder, int position);

        void onActionModeStart();

        void onActionModeEnd();
    }

    public interface ActionStub {

    }

    public interface ActionHandler {

    }

    private SelectionListener selectionListener;
    private List items;
    /**
     * Items are kept by identity of the data objects, so isSelected and the click handlers use
     * list membership (equals) rather than positions.
     */
    private ArrayList selectedItems = new ArrayList<>();

    /**
     * True while an action mode started by a long press is running; plain taps select or deselect
     * only while this or singleMode is set.
     */
    private boolean selectionActive = false;
    /**
     * Gates all click and long-click handling; while false, taps on rows change nothing.
     */
    private boolean multiSelect = false;
    /**
     * Lets plain taps select and deselect without a long press first.
     */
    private boolean singleMode = false;
    /**
     * When true, selecting an item first removes the previously selected one, and the max-reached
     * and action-mode callbacks are not forwarded to selectionListener.
     */
    private boolean selectionEnabled = false;

    /**
     * Only values above zero cap the selection; -1 means no cap.
     */
    private int maxSelection = -1;
    /**
     * Count of rows ahead of the data; adapter positions minus this give indexes into items.
     */
    private int headerCount = 0;
    /**
     * Time of the last successful selection in milliseconds; -1 means none yet, which lets the
     * first switch through.
     */
    private long lastClickTime = -1;
    /**
     * Items whose duration is below this are never added to the selection.
     */
    private long minDuration;

    public void setMultiSelect(boolean multi) {
        this.multiSelect = multi;
    }

    public void setSingleMode(boolean single) {
        // Enabling single mode also forces multiSelect on, since the tap handler checks
        // multiSelect first; setSingleMode(true) then setSingleMode(false) leaves multiSelect true
        // and singleMode false.
        this.multiSelect = single || multiSelect;
        this.singleMode = single;
    }

    public SelectableAdapter(List data, long minDuration) {
        this.items = data;
        this.minDuration = minDuration;
    }

    public ArrayList getSelectedList() {
        return selectedItems;

    }

    /**
     * Converts a data index back to an adapter position by adding the header offset.
     */
    public void notifyItemChangedAt(int position) {
        notifyItemChanged(position + headerCount);
    }

    public boolean isSelected(MediaFile uri) {
        return selectedItems.contains(uri);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Receives the events from the row handlers, applies them to selectedItems and the flags, and
     * only then forwards them to selectionListener.
     */
    private SelectionListener internalListener = new SelectionListener() {

        @Override
        public void onItemSelected(Object holder, int position) {
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) holder;
            selectItem(viewHolder, position);
        }

        void selectItem(RecyclerView.ViewHolder holder, int position) {
            // The previous selection is replaced; switching to another item too soon after the last selection is ignored.
            if (selectionEnabled) {
                // Only the first selected item is looked up; with item B at data index 3 selected
                // and a tap on index 5, selpos is 3.
                int selpos = -1;
                if (selectedItems.size() > 0) {
                    selpos = items.indexOf(selectedItems.get(0));
                }
                if (selpos >= 0 && selpos != position) {
                    // A switch to a different row is dropped until 150 ms have passed since the
                    // last selection; a tap on the already selected row skips this check.
                    if (!isDebounceElapsed()) {

                        return;
                    }
                }
                // The old item is removed and its row rebound so it shows as unselected before the
                // new one is added.
                if (selpos >= 0) {
                    removeSelectedAt(selpos);
                    SelectableAdapter.this.notifyItemChangedAt(selpos);
                }
            }

            // With maxSelection 2 and two items already selected, the tap only reports
            // onMaxReached and nothing is added.
            if (maxSelection > 0 &&
                    selectedItems.size() >= maxSelection) {
                onMaxReached();
            } else {


                // The time is recorded before adding, so the debounce counts from this selection
                // even if updateSelection declines the item.
                recordClickTime();
                updateSelection(holder.itemView, position, true);
                if (selectionListener != null)
                    selectionListener.onItemSelected(holder, position);

            }

        }

        @Override
        public void onMaxReached() {
            // In replace mode the cap is not reported, since a new pick removes the old one.
            if (!selectionEnabled)
                if (selectionListener != null)
                    selectionListener.onMaxReached();
        }

        @Override
        public void onItemDeselected(Object holder, int position) {
            deselectItem((RecyclerView.ViewHolder) holder, position);
        }

        void deselectItem(RecyclerView.ViewHolder holder, int position) {
            updateSelection(holder.itemView, position, false);

            if (selectionListener != null)
                selectionListener.onItemDeselected(holder, position);

        }

        @Override
        public void onActionModeStart() {
            selectionActive = true;

            if (!selectionEnabled) {
                if (selectionListener != null)
                    selectionListener.onActionModeStart();
            }

        }

        @Override
        public void onActionModeEnd() {
            selectionActive = false;

            if (!selectionEnabled) {
                if (selectionListener != null)
                    selectionListener.onActionModeEnd();
            }

        }

    };

    private void recordClickTime() {
        lastClickTime = System.currentTimeMillis();
    }

    private boolean isDebounceElapsed() {
        // With the last selection at 1000 ms, a switch at 1100 ms gives 100, below 150, and is
        // ignored; at 1200 ms it proceeds.
        return (lastClickTime == -1
                || (System.currentTimeMillis() - lastClickTime >= 150)
        );
    }

    /**
     * Selecting adds the item only if it is at least minDuration long, has a URI and is not
     * already present; deselecting removes it and ends action mode once the list becomes empty.
     */
    private void updateSelection(View v, int position, boolean shouldSelected) {
        LocalAudio item = (LocalAudio) items.get(position);
        if (shouldSelected) {
            if (item.getDuration() < minDuration) {
                return;
            }
            if (item.getUri() != null && !selectedItems.contains(items.get(position))) {
                selectedItems.add((MediaFile) items.get(position));
            }
        } else {
            if (selectedItems.remove(items.get(position))
                    && selectedItems.isEmpty()) {
                internalListener.onActionModeEnd();
            }
        }
    }

    /**
     * Same removal rule as deselection, used when replace mode drops the previous item by its data
     * index.
     */
    private void removeSelectedAt(int position) {
        if (selectedItems.remove(items.get(position))
                && selectedItems.isEmpty()) {
            internalListener.onActionModeEnd();
        }
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        LocalAudio item = (LocalAudio) items.get(position);
        final View itemView = holder.itemView;
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from the bind, so rows that
                // moved since binding still map to the right data index.
                int adpos = holder.getAdapterPosition() - headerCount;


                if (multiSelect) {
                    if (selectionActive ||
                            singleMode) {

                        // A tap on a selected item deselects it, and the action mode ends once
                        // nothing is left; a tap on any other item goes through selection.
                        if (item.getUri() != null && selectedItems.contains(items.get(adpos))) {

                            internalListener.onItemDeselected(holder, adpos);

                            if (selectedItems.isEmpty()) {
                                internalListener.onActionModeEnd();

                            }

                        } else {
                            internalListener.onItemSelected(holder, adpos);
                        }


                    }
                }

            }


        });


        if (item.getUri() != null) {
            updateSelection(itemView, position, selectedItems.contains(items.get(position)));

        }

        // A long press starts action mode and selects the row; during action mode it ends the mode
        // only when this row is the sole selected item.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {


            @Override
            public boolean onLongClick(View v) {
                int adpos = holder.getAdapterPosition() - headerCount;
                if (multiSelect) {

                    if (!selectionActive) {
                        internalListener.onActionModeStart();
                        internalListener.onItemSelected(holder, adpos);
                    } else {
                        if (selectedItems.size() <= 1 && selectedItems.contains(items.get(adpos))) {
                            internalListener.onActionModeEnd();
                            internalListener.onItemDeselected(holder, adpos);

                        }
                    }

                }


                // Returning true consumes the long press, so the plain click handler does not also
                // run for the same touch.
                return true;

            }


        });

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // The default implementation calls the two-argument onBindViewHolder, so payloads are
        // ignored and each partial update rebinds the whole row through the subclass.
        super.onBindViewHolder(holder, position, payloads);
    }
}
