/*
 * Shows a list that a subclass fills through collect. From onResume until onPause, run re-polls
 * every 2000 ms by posting itself on a Handler created with the fragment. ids is kept parallel to
 * the adapter's labels, so a tapped row maps back to its device id. A tap opens a dialog prefilled
 * with the label, and OK passes the id and the typed name to bind, showing the offline dialog when
 * bind returns false. The fragment is registered with the default EventBus only between onResume
 * and onPause.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of nearby devices that this account can take, refreshed every two seconds while shown;
 * picking one asks for its name and hands it to {@link #bind}. Subclasses receive their results
 * through EventBus while shown.
 */
public abstract class NearbyPickFragment extends Fragment implements AdapterView.OnItemClickListener, Runnable {
    /**
     * Index i here matches row i of the adapter; run rebuilds both together.
     */
    private final List<String> ids = new ArrayList<>();
    private final Handler handler = new Handler();
    private final int layoutId;
    private final int listId;
    private final int emptyId;
    private final int searchingText;
    private final int titleText;
    private ArrayAdapter<String> adapter;
    protected View emptyView;

    protected NearbyPickFragment(int layoutId, int listId, int emptyId, int searchingText, int titleText) {
        this.layoutId = layoutId;
        this.listId = listId;
        this.emptyId = emptyId;
        this.searchingText = searchingText;
        this.titleText = titleText;
    }

    /** Adds the id and the label of each device that can be taken now. */
    protected abstract void collect(List<String> ids, List<String> labels);

    /** Takes the device under the name given; false when the request could not be sent. */
    protected abstract boolean bind(String id, String name);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        ListView listView = view.findViewById(listId);
        emptyView = view.findViewById(emptyId);
        ((TextView) emptyView).setText(searchingText);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered check keeps a repeated onResume from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending run stops the polling loop; without it the callback would keep
        // posting itself while the fragment is hidden.
        handler.removeCallbacks(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void run() {
        // Both lists are replaced rather than merged, so a device that goes away disappears on the
        // next poll.
        ids.clear();
        List<String> labels = new ArrayList<>();
        collect(ids, labels);
        adapter.clear();
        adapter.addAll(labels);
        emptyView.setVisibility(labels.isEmpty() ? View.VISIBLE : View.GONE);
        // Each run posts the next one 2000 ms later, forming the loop that onPause breaks.
        handler.postDelayed(this, 2000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is read now, because a later poll may rebuild ids before the dialog is confirmed.
        final String pickedId = ids.get(position);
        final EditText nameField = new EditText(getContext());
        nameField.setText(adapter.getItem(position));
        new AlertDialog.Builder(getContext())
                .setTitle(titleText)
                .setView(nameField)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called on the OK press with whatever text the field holds, which may be
                        // empty.
                        if (!bind(pickedId, nameField.getText().toString())) {
                            DialogFactory.showOfflineDialog(getContext(), null);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }
}
