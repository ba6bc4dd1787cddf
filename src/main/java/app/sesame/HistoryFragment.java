/*
 * Shows a lock's history. Stored DeviceActionLog records for the device's uppercased id are listed
 * as rows, followed by one footer row. loadHistory shows the stored rows and then asks the command
 * dispatcher for older records from the given offsets. Event 1307 marks the end of that fetch: the
 * fragment reloads the stored rows and, when a successful fetch added nothing, stops paging.
 * Binding the footer starts the next page through appliedoffset. The mode field makes sure only
 * one fetch runs at a time.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import co.elvotor.sesame.model.DeviceActionLog;

/**
 * The lock's history tab: the actions stored for the device, newest first, with a footer that
 * loads older records from the server when it comes into view.
 */
public class HistoryFragment extends Fragment {
    /**
     * Must be set before use; while it is null, loadHistory and event 1307 do nothing.
     */
    public String deviceId;
    /** The device's id as the history records store it. */
    String SS5ID = "";
    RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public boolean noMoreData = false;
    /**
     * Number of stored records currently shown, updated on every reload.
     */
    public int loadedCount = 0;
    public int historyBadgeCount = 0;
    /** 0 while no page is loading, 1 while older records are being fetched. */
    int mode = 0;
    private final List<DeviceActionLog> logs = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        recyclerView = view.findViewById(R.id.history_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Fetches the records older than the given offsets (0 for the newest page) for this device.
     */
    public void loadHistory(double lockOffset, double keychainOffset) {
        if (deviceId == null) {
            return;
        }
        // Every record lookup uses this copy in upper case.
        SS5ID = deviceId;
        // Stored records appear at once, before the server answers.
        reloadLogs();
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        // When the device isn't in the registry, only the stored rows are shown and mode stays as
        // it was.
        SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);
        if (sesame == null) {
            return;
        }
        // Stays 1 until a matching event 1307 sets it back to 0.
        mode = 1;
        // Command type 22 carries the device as its header and the two offsets as its payload, in
        // lock then keychain order.
        TypedMessage message = new TypedMessage<>(22);
        message.header = sesame;
        message.payload = new double[]{lockOffset, keychainOffset};
        if (CommandDispatcher.instance == null) {
            CommandDispatcher.instance = new CommandDispatcher();
        }
        CommandDispatcher.instance.submitProcedure(message);
    }

    /** Loads the next page from the offsets the stored records have reached. */
    void appliedoffset(double lockOffset, double keychainOffset) {
        // mode is 0 only when no fetch was started, so this runs only after the footer set mode to
        // 1 just before posting the call, or during a fetch already under way.
        if (noMoreData || mode == 0) {
            return;
        }
        loadHistory(lockOffset, keychainOffset);
    }

    private void reloadLogs() {
        logs.clear();
        // Records are always looked up by the uppercased id, so a lower-case deviceId still finds
        // them.
        logs.addAll(DeviceActionLog.getDeviceActionLogs(SS5ID.toUpperCase()));
        loadedCount = logs.size();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        // 1307 reports history records saved for a device.
        if (event.code != 1307 || deviceId == null) {
            return;
        }
        ConnectResultEvent result = (ConnectResultEvent) event;
        // Results for another device are ignored; a result with no sesameId is accepted.
        if (result.sesameId != null && !result.sesameId.equalsIgnoreCase(deviceId)) {
            return;
        }
        int before = logs.size();
        reloadLogs();
        mode = 0;
        // A successful fetch that adds no rows means the server has nothing older: 40 rows before
        // and 40 after sets noMoreData. A failed fetch leaves paging on, so the footer can try
        // again.
        if (result.success && logs.size() == before) {
            noMoreData = true;
            // These flags are static, so they are shared with every other history list.
            HistoryFooter.showNoMore = true;
            HistoryFooter.showLoading = false;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** One row per record, then the footer. */
    private final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_FOOTER = 1;

        @Override
        public int getItemCount() {
            // The extra item is the footer, so the list is never empty, even with no records.
            return logs.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == logs.size() ? TYPE_FOOTER : TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == TYPE_FOOTER ? R.layout.row_history_footer : R.layout.row_history;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_FOOTER) {
                holder.itemView.findViewById(R.id.history_footer_progress)
                        .setVisibility(HistoryFooter.showLoading && !noMoreData ? View.VISIBLE : View.GONE);
                TextView noMore = holder.itemView.findViewById(R.id.history_footer_no_more);
                noMore.setText(R.string.history_no_more);
                noMore.setVisibility(HistoryFooter.showNoMore ? View.VISIBLE : View.GONE);
                // Reaching the footer asks for the page after the stored records, once the list is laid out.
                if (!noMoreData && mode == 0 && !logs.isEmpty()) {
                    // Set before posting so that appliedoffset's mode check lets this call
                    // through, and so that a rebind of the footer doesn't post a second one.
                    mode = 1;
                    // The offsets are read from the stored records at the moment the posted call
                    // runs, after the current binding has finished.
                    recyclerView.post(() -> appliedoffset(DeviceActionLog.getDeviceActionLogLockOffset(SS5ID.toUpperCase()),
                            DeviceActionLog.getDeviceActionLogKeychainOffset(SS5ID.toUpperCase())));
                }
                return;
            }
            // position is below logs.size() here, because the footer case has already returned.
            DeviceActionLog log = logs.get(position);
            ((TextView) holder.itemView.findViewById(R.id.history_actor)).setText(log.getActorName());
            ((TextView) holder.itemView.findViewById(R.id.history_action))
                    .setText(DeviceActionLog.deviceAction2String(log.getAction()));
            ((TextView) holder.itemView.findViewById(R.id.history_time)).setText(
                    DateFormat.format("yyyy/MM/dd HH:mm", new Date(log.getTimestamp())));
        }
    }
}

