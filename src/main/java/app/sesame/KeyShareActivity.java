/*
 * Opens a host screen for one lock, then shows its managers followed by its guests in one list.
 * The fragment fills the list from local UserData at once, and again whenever the server's member
 * reload reports code 1306 or an invite or member screen returns. Tapping a row opens the manager
 * or guest screen for that email, and two buttons start the two invite flows. Positions in the
 * list and in members line up, because both are filled in the same order.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import co.elvotor.sesame.model.UserData;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sharing a lock's key: its managers and guests, each opening to be removed, and the ways to
 * invite a new guest or manager. The lock is the "deviceId" extra.
 */
public class KeyShareActivity extends BaseActivity implements DeviceAware {

    /**
     * Takes the lock id in the "deviceId" extra, which is the extra that the class comment names.
     */
    public static void start(Activity activity, String deviceId) {
        Intent intent = new Intent(activity, KeyShareActivity.class);
        intent.putExtra("deviceId", deviceId);
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_fragment_host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_key_share);
        // Adds the fragment only on a fresh create; after a recreate the system restores the
        // fragment it already had, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            showDeviceFragment(new KeyShareFragment());
        }
    }

    /** The member list; the invite and member screens report back to it. */
    public static final class KeyShareFragment extends Fragment implements AdapterView.OnItemClickListener {
        private String deviceId;
        /**
         * Backing list for onItemClick; index i here is the row i shown by the adapter.
         */
        private final List<UserData> members = new ArrayList<>();
        private ArrayAdapter<String> adapter;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reads the lock id from the fragment's arguments, which must be set before the view
            // is created.
            deviceId = getArguments().getString("deviceId");
            View view = inflater.inflate(R.layout.fragment_key_share, container, false);
            ListView listView = view.findViewById(R.id.key_share_list);
            // The adapter starts empty; reload fills it.
            adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            view.findViewById(R.id.key_share_invite_guest).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuestInviteActivity.launch(KeyShareFragment.this, deviceId);
                }
            });
            view.findViewById(R.id.key_share_invite_manager).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InviteGuestActivity.launch(KeyShareFragment.this, deviceId);
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Shows the locally stored members right away, before the server answers.
            reload();
            // the members as the server has them now (procedure 20 answers 1306)
            EventBus.getDefault().register(this);
            SesameManager.reloadSesame(deviceId);
        }

        @Override
        public void onPause() {
            // Pairs with the register in onResume; registering the same subscriber twice makes
            // EventBus throw.
            EventBus.getDefault().unregister(this);
            super.onPause();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(ConnectResultEvent event) {
            // Other result codes on the bus belong to other requests and are ignored.
            if (event.code == 1306) {
                reload();
            }
        }

        /** Managers first, then guests. */
        private void reload() {
            // Clears members before refilling it, so repeated reloads do not duplicate rows.
            members.clear();
            members.addAll(UserData.getManagerUserDataList(deviceId));
            members.addAll(UserData.getGuestUserDataList(deviceId));
            List<String> labels = new ArrayList<>();
            for (UserData member : members) {
                // Permission 1 is labelled manager; any other value is labelled guest.
                String role = getString(member.getPermission() == 1 ? R.string.role_manager : R.string.role_guest);
                labels.add(member.getDisplayName() + " (" + role + ")");
            }
            adapter.clear();
            adapter.addAll(labels);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserData member = members.get(position);
            // Uses the same permission rule as the labels to choose the screen. For example, a row
            // whose permission is 2 opens GuestUserActivity.
            if (member.getPermission() == 1) {
                ManagerUserActivity.start(this, deviceId, member.getEmail());
            } else {
                GuestUserActivity.launch(this, deviceId, member.getEmail());
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Reloads on any request or result code, so a cancelled screen also refreshes the
            // list.
            reload();
        }
    }
}
