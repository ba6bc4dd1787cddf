package app.sesame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * An adapter that binds its rows straight into a LinearLayout, for short lists inside a scrolling
 * screen. notifyDataSetChanged rebuilds every row.
 */
public abstract class RecyclerBase<VH extends RecyclerBase.ViewHolder> {

    private final LinearLayout container;

    public RecyclerBase(LinearLayout container) {
        this.container = container;
    }

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(ViewHolder holder, int position);

    public abstract int getItemCount();

    public void notifyDataSetChanged() {
        container.removeAllViews();
        for (int position = 0; position < getItemCount(); position++) {
            VH holder = onCreateViewHolder(container);
            onBindViewHolder(holder, position);
            container.addView(holder.itemView);
        }
    }

    /** Holds one row's view. */
    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** A row's click listener that knows the row's position. */
    public abstract class ClickHolder implements View.OnClickListener {
        private final int position;

        public ClickHolder(int position) {
            this.position = position;
        }

        @Override
        public final void onClick(View view) {
            onClick(position);
        }

        public abstract void onClick(int position);
    }
}
