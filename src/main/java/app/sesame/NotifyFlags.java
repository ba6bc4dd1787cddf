/*
 * Builds a RecyclerView adapter base that shows a subclass's content rows and then two extra rows,
 * typed 12 at index getContentCount() and 13 at the end. getItemViewType routes each position, and
 * onCreateViewHolder and onBindViewHolder switch on that type, passing any other type to the
 * abstract item methods. The static expanded flag sizes the last row.
 */
package app.sesame;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.SuffixFilenameFilter.LayoutIds;
import org.greenrobot.eventbus.SuffixFilenameFilter.ViewIds;

public abstract class NotifyFlags<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared by all instances: true binds the last row at full width and wrapped height, false
     * binds it at zero size.
     */
    public static boolean expanded = false;
    public static boolean notified = false;
    public NotifyFlags.LayoutReadyListener listener;

    public NotifyFlags() {
    }

    public abstract int getContentCount();

    protected abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(VH viewHolder, int position);

    protected View createHeaderView(ViewGroup parent) {
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch(viewType) {
            case 11:
                // Type 11 builds a ContainerViewHolder only to reach its itemView, which is the
                // inflated view itself, and wraps that view in a HoldViewHolder.
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.view_recyclerviewlayout_default, parent, false);
                vh = new HoldViewHolder(new ContainerViewHolder(view).itemView);
                break;
            case 12:
                vh = new HoldViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.view_recyclerviewlayout_default, parent, false));
                break;
            case 13:
                // Subclasses may supply a header view; a null return falls back to the default
                // layout.
                View head = this.createHeaderView(parent);
                if(head != null) {
                    vh = new HoldViewHolder(head);
                } else {
                    vh = new HoldViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.view_recyclerviewlayout_default, parent, false));
                }
                break;
            default:
                vh = this.createItemViewHolder(parent, viewType);
        }

        return (RecyclerView.ViewHolder)vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch(this.getItemViewType(position)) {
            case 11:
            case 12:
                break;
            case 13:
                // Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT; 0 and 0 give the row
                // zero size while it stays in the adapter.
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                lp.width = expanded?-1:0;
                lp.height = expanded?-2:0;
                holder.itemView.setLayoutParams(lp);
                // Fires only for an expanded last row with a listener set while the static
                // notified is false; after that, later binds in any instance skip it until
                // something clears the flag.
                if(expanded && this.listener != null && !notified) {
                    this.listener.onLayoutReady();
                    notified = true;
                }
                break;
            default:
                // The unchecked cast holds only if createItemViewHolder built this holder for the
                // same view type.
                this.bindItemViewHolder((VH) holder, position);
        }

        // In a staggered grid the two extra rows span every column; content rows keep a
        // single-column span.
        if(holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams)holder.itemView.getLayoutParams()).setFullSpan(position == this.getContentCount() || position == this.getItemCount() - 1);
        }

    }

    // The two rows after the content use the reserved types 12 and 13.
    @Override
    public int getItemViewType(int position) {
        // Example: with 5 content rows, positions 0 to 4 use getItemType, 5 gives 12 and 6 gives
        // 13; with no content, 0 gives 12 and 1 gives 13.
        if(position == this.getContentCount()) {
            return 12;
        } else if(position == this.getItemCount() - 1) {
            return 13;
        } else {
            int itemType = this.getItemType(position);
            // Subclass types 11, 12 and 13 collide with the reserved ones and are rejected with
            // IllegalArgumentException.
            if(itemType != 12 && itemType != 11) {
                if(itemType == 13) {
                    throw new IllegalArgumentException("These viewTypes is for special case!");
                } else {
                    return itemType;
                }
            } else {
                throw new IllegalArgumentException("These viewTypes is for special case!");
            }
        }
    }

    protected int getItemType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Always two more than the content count, for the rows of types 12 and 13.
        return 0 + this.getContentCount() + 1 + 1;
    }


    public interface LayoutReadyListener {
        void onLayoutReady();
    }

    public static final class HoldViewHolder extends RecyclerView.ViewHolder {
        private View holdView;

        public HoldViewHolder(View itemView) {
            super(itemView);
            this.holdView = itemView.findViewById(ViewIds.hold_view);
        }
    }

    final class ContainerViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup container;

        public ContainerViewHolder(View itemView) {
            super(itemView);
            this.container = (ViewGroup)itemView.findViewById(ViewIds.recyclerviewlayout_default);
        }
    }
}
