/*
 * Shows the user's devices as a two-column grid followed by one extra card for adding a device,
 * and reports taps to the hosting activity when it implements DeviceListListener. The fragment
 * owns the list of device ids and reloads it from SesameData whenever it becomes visible; the
 * inner adapter reads that same list to size and bind cards. The selected device id is kept across
 * state saves and turned back into a grid position each time the list is reloaded. The lock-all
 * button asks every listed device to lock and stays highlighted for three seconds when any of them
 * starts.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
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

import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.model.SesameNotification;

import java.util.LinkedList;

public final class DeviceListFragment extends Fragment implements View.OnClickListener, Runnable {

   /**
    * The adapter indexes cards by this list, so card i shows deviceIds.get(i).
    */
   public final LinkedList<String> deviceIds = new LinkedList<>();
   public DeviceAdapter adapter;
   DeviceListListener listener;
   /**
    * Kept apart from the adapter position so a selection survives reloads; null means nothing is
    * selected.
    */
   private String selectedDeviceId;
   private View allLockButton;

   @Override
   public final void setUserVisibleHint(boolean state) {
      super.setUserVisibleHint(state);

      // Reloads only when becoming visible, picking up devices added or removed elsewhere.
      if (state) {
         this.loadDeviceIds();
      }

   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_device_list, container, false);
      RecyclerView recyclerView = view.findViewById(R.id.deviceRecyclerView);
      recyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), 2));
      RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
      // Turning off change animations makes the notifyItemChanged calls from selection changes
      // redraw cards in place.
      if (itemAnimator instanceof SimpleItemAnimator) {
         ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
      }

      this.adapter = new DeviceAdapter(this.getContext());
      recyclerView.setAdapter(this.adapter);
      this.allLockButton = view.findViewById(R.id.allLockButton);
      this.allLockButton.setOnClickListener(this);
      return view;
   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      // Saves the id rather than the position, since positions can shift when the list is
      // reloaded.
      outState.putString("deviceId", this.selectedDeviceId);
      super.onSaveInstanceState(outState);
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // At this point the list may still be empty, so the position becomes -1, but the id is
      // stored and the next loadDeviceIds restores the highlight.
      if (savedInstanceState != null) {
         this.selectDevice(savedInstanceState.getString("deviceId"));
      }

      if (this.getActivity() instanceof DeviceListListener) {
         this.listener = (DeviceListListener)this.getActivity();
      }

   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      synchronized (this.deviceIds) {
         this.deviceIds.clear();
      }

   }

   public final void loadDeviceIds() {
      synchronized (this.deviceIds) {
         this.deviceIds.clear();
         this.deviceIds.addAll(SesameData.getSesameDataIdList());
      }

      if (this.adapter != null) {
         // indexOf gives -1 when nothing is selected or the selected device is no longer listed,
         // which leaves no card highlighted.
         this.adapter.selectedPosition = this.deviceIds.indexOf(this.selectedDeviceId);
         this.adapter.notifyDataSetChanged();
      }
   }

   public final void selectDevice(String deviceId) {
      this.selectedDeviceId = deviceId;
      int position;
      synchronized (this.deviceIds) {
         position = this.deviceIds.indexOf(deviceId);
      }

      if (this.adapter != null) {
         this.adapter.setSelectedPosition(position);
      }

   }

   @Override
   public final void onClick(View view) {
      // A tap on an already highlighted button only clears the highlight; it sends no commands.
      if (this.allLockButton.isSelected()) {
         this.allLockButton.setSelected(false);
      } else {
         this.allLockButton.setSelected(true);
         boolean started = false;

         // every device is asked to lock, even after one has already started
         for (String deviceId : this.deviceIds) {
            // Both singletons are created on demand before the registry is looked up.
            if (SesameManager.instance == null) {
               SesameManager.instance = new SesameManager();
            }
            if (DeviceRegistry.instance == null) {
               DeviceRegistry.instance = new DeviceRegistry();
            }
            SesameDevice2 device = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);
            // Ids with no registered device are skipped.
            started = device != null && device.connectAndLock() || started;
         }

         // The button stays highlighted for 3000 ms and run clears it; if no device started, it is
         // cleared at once.
         if (started) {
            this.allLockButton.postDelayed(this, 3000L);
         } else {
            this.allLockButton.setSelected(false);
         }

      }
   }

   @Override
   public final void run() {
      this.allLockButton.setSelected(false);
   }

   /**
    * Implemented by the hosting activity; when it is not, taps still change the selection but
    * nobody is told.
    */
   public interface DeviceListListener {
      void onDeviceSelected(String deviceId);
      void onAddDevice();
      boolean canAddDevice();
   }

   public final class DeviceAdapter extends RecyclerView.Adapter implements View.OnClickListener {

      private final int viewTypeDevice = 0;
      private final int viewTypeAdd = 1;
      private int iconSize;
      private int itemSize;
      private Context context;
      /**
       * -1 means no card is selected; a value outside 0 to itemCount-1 is never notified.
       */
      int selectedPosition = -1;

      @Override
      public final long getItemId(int position) {
         // Ids are positions, so an id follows the slot, not the device, when the list changes.
         return position;
      }

      @Override
      public final int getItemViewType(int position) {
         // The last position is always the add card: with three devices there are four items and
         // position 3 is the add card.
         return position == this.getItemCount() - 1 ? this.viewTypeAdd : this.viewTypeDevice;
      }

      @Override
      public final int getItemCount() {
         return DeviceListFragment.this.deviceIds.size() + 1;
      }

      @Override
      public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
         View view;
         switch(type) {
            case 0:
               view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_device_card, (ViewGroup)null);
               break;
            default:
               // Any type other than 0 gets the add card; both layouts use the same holder, and
               // binding sizes itemContainer and lockIcon for both, so each layout must contain
               // those views.
               view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_add_card, (ViewGroup)null);
         }

         return new DeviceViewHolder(view);
      }

      @Override
      public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         DeviceViewHolder holder1 = (DeviceViewHolder)holder;
         holder1.itemContainer.getLayoutParams().width = this.itemSize;
         holder1.itemContainer.getLayoutParams().height = this.itemSize;
         holder1.lockIcon.getLayoutParams().width = this.iconSize;
         holder1.lockIcon.getLayoutParams().height = this.iconSize;
         holder1.itemView.setSelected(this.selectedPosition == position);
         holder1.lockIcon.setSelected(position == this.selectedPosition);
         // The position tag lets the click handlers find which card was tapped; the device id is
         // stored under a second tag key.
         holder1.itemView.setTag(position);
         if (this.getItemViewType(position) == this.viewTypeDevice) {
            final String deviceId = DeviceListFragment.this.deviceIds.get(position);
            holder1.itemView.setTag(R.id.nameLabelView, deviceId);
            SesameData sesameData = SesameData.getSesameData(deviceId);
            if (SesameManager.instance == null) {
               SesameManager.instance = new SesameManager();
            }
            if (DeviceRegistry.instance == null) {
               DeviceRegistry.instance = new DeviceRegistry();
            }
            SesameDevice2 device = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);
            boolean locked;
            // A registered device reports its live state; otherwise the state saved in SesameData
            // is used.
            if (device != null) {
               locked = device.isLocked();
            } else {
               locked = sesameData.getLockState() == 3;
            }

            ImageView lockIcon = holder1.lockIcon;
            int imageResource;
            if (locked) {
               imageResource = R.drawable.sesame2_btn_lock_s;
            } else {
               imageResource = R.drawable.sesame2_btn_unlock_s;
            }

            lockIcon.setImageResource(imageResource);
            ImageView badgeIcon = holder1.badgeIcon;
            boolean hidden = device != null && device.hasKey2();
            int badgeVisibility;
            // 8 and 0 are View.GONE and View.VISIBLE: the badge is removed when the device has a
            // second key and shown otherwise.
            if (hidden) {
               badgeVisibility = 8;
            } else {
               badgeVisibility = 0;
            }

            badgeIcon.setVisibility(badgeVisibility);
            if (AppState.Holder.instance == null) {
               AppState.Holder.instance = new AppState.Holder();
            }
            if (MemberPreference.preferences == null) {
               throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            String userId = MemberPreference.preferences.getString("user_id", "");
            int badgeCount = SesameNotification.getSesameBadgeCount(userId, deviceId, 99);
            holder1.countView.setText(String.valueOf(badgeCount));
            holder1.nameView.setVisibility(0);
            holder1.nameView.setText(sesameData.getDeviceName());
            // A tap on the selected card goes to the adapter's onClick instead of reselecting it,
            // and its count is hidden while keeping its space.
            if (this.selectedPosition == position) {
               holder1.countView.setVisibility(4);
               holder1.itemView.setOnClickListener(this);
            } else {
               TextView countView = holder1.countView;
               int countViewVisibility;
               // Unselected cards show the count only when it is above zero; INVISIBLE keeps the
               // card's layout size fixed.
               if (badgeCount > 0) {
                  countViewVisibility = View.VISIBLE;
               } else {
                  countViewVisibility = View.INVISIBLE;
               }

               countView.setVisibility(countViewVisibility);
               holder1.itemView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public final void onClick(View view) {
                     int clickedPosition = ((Integer)view.getTag()).intValue();
                     DeviceAdapter.this.setSelectedPosition(clickedPosition);
                     if (DeviceListFragment.this.listener != null) {
                        DeviceListFragment.this.listener.onDeviceSelected((String)view.getTag(R.id.nameLabelView));
                     }

                  }
               });
            }
         } else {
            // The add card clears the device selection before asking the host to add a device.
            holder1.itemView.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View view) {
                  DeviceAdapter.this.setSelectedPosition(-1);
                  if (DeviceListFragment.this.listener != null) {
                     DeviceListFragment.this.listener.onAddDevice();
                  }

               }
            });
         }

      }

      DeviceAdapter(Context context) {
         this.context = context;
         // Each card is half of 80% of the screen size's x, minus margins. E.g. with x = 1080,
         // margin_16dp = 48 px and margin_4dp = 12 px: (864 - 48) / 2 - 12 = 396 px card and a 132
         // px icon.
         this.itemSize = (int)((DialogFactory.getScreenSize(this.context).x * 0.8F
               - context.getResources().getDimensionPixelSize(R.dimen.margin_16dp)) / 2.0F
               - context.getResources().getDimensionPixelSize(R.dimen.margin_4dp));
         this.iconSize = (int)((float)this.itemSize / 3.0F);
      }

      /**
       * Only the previous and the new positions rebind, so moving from 2 to -1 refreshes card 2
       * alone.
       */
      final void setSelectedPosition(int position) {
         int previous = this.selectedPosition;
         this.selectedPosition = position;
         boolean inRange = previous >= 0 && previous < this.getItemCount();
         if (inRange) {
            this.notifyItemChanged(previous);
         }

         inRange = this.selectedPosition >= 0 && this.selectedPosition < this.getItemCount();
         if (inRange) {
            this.notifyItemChanged(this.selectedPosition);
         }

      }

      @Override
      public final void onClick(View view) {
         // Reached only by tapping the already selected card; it calls canAddDevice on the host
         // and ignores the answer.
         if (DeviceListFragment.this.listener != null) {
            DeviceListFragment.this.listener.canAddDevice();
         }

      }

      /**
       * Caches the card's views once per holder; any view the inflated layout lacks stays null.
       */
      public final class DeviceViewHolder extends RecyclerView.ViewHolder {
         ViewGroup itemContainer;
         TextView countView;
         private ImageView avatarView;
         ImageView lockIcon;
         ImageView badgeIcon;
         TextView nameView;

         public DeviceViewHolder(View view) {
            super(view);
            this.avatarView = view.findViewById(R.id.avatarIconView);
            this.lockIcon = view.findViewById(R.id.lockIconView);
            this.badgeIcon = view.findViewById(R.id.badgeIconView);
            this.nameView = view.findViewById(R.id.nameLabelView);
            this.itemContainer = view.findViewById(R.id.itemContainer);
            this.countView = view.findViewById(R.id.countLabelView);
         }
      }
   }
}
