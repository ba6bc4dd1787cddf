/*
 * Shows the user's owned gateways as a two-column grid of square tiles, followed by one extra tile
 * for adding a gateway, and reports taps to the hosting activity. gatewayIds is the ordered list
 * that adapter positions index into. The selection is kept by id, so the highlighted position can
 * be recomputed whenever reloadGateways rebuilds that list. Taps and setSelectedDeviceId redraw
 * only the old and new tiles through updateSelection. The adapter exists only after onCreateView,
 * so earlier reloads or selections change the id and the list but no view.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.elvotor.sesame.model.GatewayData;

import java.util.LinkedList;

public final class GatewayListFragment extends Fragment {

    /**
     * Set in onActivityCreated only when the activity implements the interface; while it is null,
     * taps still move the highlight but notify nobody.
     */
    GatewaySelectionListener listener;
    public GatewayAdapter adapter;
    /**
     * Position i of the adapter shows gatewayIds.get(i), and position size() is the add tile.
     * Writers here lock on the list itself.
     */
    public final LinkedList<String> gatewayIds = new LinkedList<>();

    /**
     * Kept by id rather than by position, so a reload that reorders or removes gateways still
     * highlights the right tile, or none.
     */
    private String selectedDeviceId;

    public interface GatewaySelectionListener {
        void onGatewaySelected(String deviceId);
        boolean canAddDevice();
        void onAddGatewayRequested();
    }

    @Override
    public final void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Reloads each time the fragment becomes visible to the user, as in a view pager.
        if (visible) {
            reloadGateways();
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.device_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        // Change animations are turned off so the notifyItemChanged calls made on every selection
        // change redraw tiles in place.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        adapter = new GatewayAdapter(getContext());
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putString("deviceId", selectedDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the list is still empty at this point, the position found is -1 and no tile is
        // highlighted until reloadGateways looks the saved id up again.
        if (savedInstanceState != null) {
            setSelectedDeviceId(savedInstanceState.getString("deviceId"));
        }

        if (getActivity() instanceof GatewaySelectionListener) {
            this.listener = (GatewaySelectionListener) getActivity();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The ids are dropped with the views, so reloadGateways must run again before the grid
        // shows gateways.
        synchronized (gatewayIds) {
            gatewayIds.clear();
        }
    }

    /**
     * Rebuilds the id list and recomputes the selection. If the saved id is null or no longer
     * owned, indexOf gives -1 and nothing is highlighted. The whole grid is rebound because every
     * position may have shifted.
     */
    public final void reloadGateways() {
        synchronized (gatewayIds) {
            gatewayIds.clear();
            for (GatewayData gatewayData : GatewayData.getOwnedGatewayDataList()) {
                gatewayIds.add(gatewayData.getGatewayId());
            }
        }
        if (adapter != null) {
            adapter.selectedPosition = gatewayIds.indexOf(selectedDeviceId);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the id and moves the highlight to that id's current position. An id that is not in
     * the list gives -1, which clears the old highlight without selecting another tile.
     */
    public final void setSelectedDeviceId(String id) {
        selectedDeviceId = id;
        int position;
        synchronized (gatewayIds) {
            position = gatewayIds.indexOf(id);
        }
        if (adapter != null) {
            adapter.updateSelection(position);
        }
    }

    /**
     * Positions 0 to size-1 are gateway tiles and the last position is the add tile. Both kinds
     * use the same view holder, and every bind resizes deviceContainer and device_selection, so
     * the add layout needs those views too.
     */
    public final class GatewayAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private final int TYPE_GATEWAY = 0;
        private final int TYPE_ADD = 1;

        private int itemSize;
        private int iconSize;

        /**
         * Adapter position of the highlighted tile, or -1 for none.
         */
        int selectedPosition;

        private Context context;

        GatewayAdapter(Context context) {
            this.context = context;
            Point size = DialogFactory.getScreenSize(this.context);
            // Tile side is half of 80% of the screen width after one horizontal margin, minus the
            // grid gap. For example, a 1080 px screen with a 48 px margin and a 24 px gap gives
            // (864 - 48) / 2 - 24 = 384 px tiles and 128 px icons.
            float noMarginSize = (size.x * 0.8F - context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)) / 2.0F;
            float noSpacingSize = noMarginSize - context.getResources().getDimensionPixelSize(R.dimen.grid_view_gap);
            itemSize = (int) noSpacingSize;
            iconSize = (int) (itemSize / 3.0f);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_GATEWAY:
                    return new GatewayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_sesame, null));
                default:
                    return new GatewayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_sesame_add, null));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GatewayViewHolder gatewayHolder = (GatewayViewHolder) holder;
            // Every tile, the add tile included, is forced to the square size computed in the
            // constructor.
            gatewayHolder.container.getLayoutParams().width = itemSize;
            gatewayHolder.container.getLayoutParams().height = itemSize;
            gatewayHolder.selectionView.getLayoutParams().width = iconSize;
            gatewayHolder.selectionView.getLayoutParams().height = iconSize;

            gatewayHolder.itemView.setSelected(selectedPosition == position);
            gatewayHolder.selectionView.setSelected(position == selectedPosition);
            // The position goes into the tag so the click listener can read which tile was tapped.
            gatewayHolder.itemView.setTag(position);

            if (getItemViewType(position) != GatewayAdapter.this.TYPE_ADD) {
                String gatewayId = gatewayIds.get(position);
                gatewayHolder.itemView.setTag(R.id.sesameName, gatewayId);
                GatewayData gatewayData = GatewayData.getGatewayData(gatewayId);
                // GatewayManager is created on first use if no instance exists yet.
                if (GatewayManager.instance == null) {
                    GatewayManager.instance = new GatewayManager();
                }
                DeviceState deviceState = GatewayManager.instance.getGateway(gatewayId);
                // The status icon is shown unless the gateway has a known state that reports
                // Bluetooth ready, so a gateway with no state shows it.
                gatewayHolder.statusIcon.setVisibility((deviceState != null && deviceState.isBtReady()) ? View.GONE : View.VISIBLE);
                gatewayHolder.nameView.setVisibility(View.VISIBLE);
                gatewayHolder.nameView.setText(gatewayData.getGatewayName());

                // Tapping the tile that is already selected goes to the adapter's own onClick,
                // which calls canAddDevice on the listener. Tapping any other gateway tile selects
                // it and reports its id.
                if (selectedPosition == position) {
                    gatewayHolder.itemView.setOnClickListener(this);
                } else {
                    gatewayHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            updateSelection(position);
                            if (listener != null) {
                                listener.onGatewaySelected((String) v.getTag(R.id.sesameName));
                            }
                        }
                    });
                }
            } else {
                gatewayHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The add tile clears any selection before asking the listener to add a
                        // gateway.
                        updateSelection(-1);
                        if (listener != null) {
                            listener.onAddGatewayRequested();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            // With no gateways the count is 1, so position 0 is the add tile.
            if (position == getItemCount() - 1) {
                viewType = TYPE_ADD;
            } else {
                viewType = TYPE_GATEWAY;
            }
            return viewType;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public int getItemCount() {
            // the last slot is the add item
            return gatewayIds.size() + 1;
        }

        /**
         * Rebinds only the tile losing the highlight and the tile gaining it, skipping -1 and
         * out-of-range values. Moving from 2 to 0 rebinds positions 2 and 0, while moving from -1
         * to 3 rebinds 3 alone.
         */
        final void updateSelection(int position) {
            int oldPosition = selectedPosition;
            selectedPosition = position;
            if (oldPosition >= 0 && oldPosition < getItemCount()) {
                notifyItemChanged(oldPosition);
            }
            if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
                notifyItemChanged(selectedPosition);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.canAddDevice();
            }
        }

        public final class GatewayViewHolder extends RecyclerView.ViewHolder {
            private ImageView photoView;
            ImageView selectionView;
            ImageView statusIcon;
            TextView nameView;
            ViewGroup container;

            public GatewayViewHolder(View itemView) {
                super(itemView);

                photoView = itemView.findViewById(R.id.device_photo);
                selectionView = itemView.findViewById(R.id.device_selection);
                statusIcon = itemView.findViewById(R.id.status_icon);
                nameView = itemView.findViewById(R.id.sesameName);
                container = itemView.findViewById(R.id.deviceContainer);
            }
        }
    }
}
