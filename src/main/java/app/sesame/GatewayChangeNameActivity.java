/*
 * Lets the user rename one gateway, chosen by the id passed in the launching intent. The name is
 * checked on every edit and again on save: it must be non-empty and at most 31 bytes, and the save
 * button is enabled only then. Saving checks connectivity, shows the progress view and asks
 * GatewayManager to rename. A procedure event with code 1296 arriving on the EventBus then either
 * closes the screen with RESULT_OK or shows an error dialog. start() launches the screen for
 * result with request code 201.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.support.design.widget.TextInputLayout;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GatewayChangeNameActivity extends BaseActivity implements LayoutProvider
{
   private String gatewayId;
   private ContentView progressView;
   private EditText nameEditText;
   private TextInputLayout nameInputLayout;
   private TextView saveButton;

   @Override
   public final int getLayoutResId()
   {
      return R.layout.activity_ets_gateway_rename;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);


      this.setTitle("");

      // Without extras there is no gateway to rename, so the screen closes and the return skips
      // the rest of the view setup.
      Bundle bundle = this.getIntent().getExtras();
      if(bundle == null) {
         finish();
         return;
      }

      this.gatewayId = bundle.getString("gatewayId");

      if(this.gatewayId == null || this.gatewayId.isEmpty())
      {
         finish();
         return;
      }


      // Tapping anywhere on the content root dismisses the soft keyboard.
      View root = findViewById(android.R.id.content);
      if (root != null) {
         final Activity context = this;
         root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               DialogFactory.hideKeyboard(context);
            }
         });
      }
      this.progressView = (ContentView) this.findViewById(R.id.progressView);
      this.nameInputLayout = (TextInputLayout)this.findViewById(R.id.nameInputLayout);
      this.nameEditText = (EditText)this.findViewById(R.id.nameEditText);
      final GatewayChangeNameActivity activity = this;
      // Each edit re-runs updateSaveState, so the error text and the save button follow the
      // current name.
      this.nameEditText.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
         {

         }

         @Override
         public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
         {

         }

         @Override
         public void afterTextChanged(Editable editable)
         {
            activity.updateSaveState();
         }
      });


      this.saveButton = (TextView)this.findViewById(R.id.positiveButton);
      this.saveButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            DialogFactory.hideKeyboard(activity);



            // passed stays true only if neither the empty check nor the length check fails.
            boolean passed = true;
            String name = activity.nameEditText.getText().toString();

            if(name.isEmpty())
            {
               passed = false;
               nameInputLayout.setError(getString(R.string.auth_lock_message_name_not_entered));
            }
            else
            {
               nameInputLayout.setError(null);
            }

            // The limit counts encoded bytes, not characters, because getBytes() uses the platform
            // default charset; under UTF-8, eleven three-byte characters make 33 bytes and fail
            // even though they are only 11 characters.
            if(name.getBytes().length > 31)
            {
               passed = false;
               nameInputLayout.setError(getString(R.string.auth_lock_message_name_is_too_long));
            }
            else
            {
               nameInputLayout.setError(null);
            }

            if(passed)
            {
               // Without a network the rename is not attempted and the progress view is never
               // shown.
               if(!NetUtilities.isNetworkAvailable(activity))
               {
                  DialogFactory.showAlertDialog(activity,
                        getString(R.string.dialog_btconnection_title_no_internet),
                        getString(R.string.dialog_btconnection_error), getString(R.string.yes), null, null);
                  return;
               }

               // Posting queues the show on the view's UI queue; the spinner stays up until
               // onMessageEvent posts hideRunnable.
               activity.progressView.post(activity.progressView.showRunnable);

               // The shared GatewayManager is created lazily if no instance exists yet.
               if (GatewayManager.instance == null) {
                  GatewayManager.instance = new GatewayManager();
               }

               DeviceState deviceBase = GatewayManager.instance.getGateway(activity.gatewayId);

               if (GatewayManager.instance == null) {
                  GatewayManager.instance = new GatewayManager();
               }

               // No result is read from this call; the screen stays in its progress state until
               // onMessageEvent handles the outcome.
               GatewayManager.instance.renameGateway(deviceBase.deviceId, name);
            }
         }
      });

      // Sets the button and error state once before any edit happens.
      this.updateSaveState();


      this.nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            // The Done key takes the same path as tapping save, but only while the button is
            // enabled; returning false leaves the action unconsumed.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
               if(activity.saveButton.isEnabled())
                  activity.saveButton.performClick();
            }
            return false;
         }
      });
   }


   @Override
   public void onResume() {
      super.onResume();

      Logger.log("GatewayChangeNameActivity", "onResume[+]");

      // The guard matters because EventBus throws on a second registration of the same subscriber.
      // Events posted while this screen is paused are still received.
      if(!EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().register(this);
      }
   }


   @Override
   public void onPause() {
      super.onPause();

      Logger.log("GatewayChangeNameActivity", "onPause[+]");
   }


   @Override
   public void onDestroy() {
      super.onDestroy();

      // The check is needed because finish() inside onCreate leads to onDestroy without onResume
      // ever registering this subscriber.
      if(EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().unregister(this);
      }
   }


   /**
    * Runs on the main thread, so it can touch views directly; only code 1296 is handled and every
    * other code is ignored.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessageEvent(Procedure.ProcedureEvent event) {
      switch (event.code) {
         case 1296:
            ConnectResultEvent e = (ConnectResultEvent) event;
            if(e.success) {
               progressView.post(progressView.hideRunnable);

               setResult(Activity.RESULT_OK);
               finish();
            } else {
               // On failure the spinner is hidden but the screen stays open, so the user can try
               // again.
               progressView.post(progressView.hideRunnable);
               DialogFactory.showAlertDialog(this, this.getString(R.string.bluetooth_activity_title_cancel_pairing),
                     e.errorCode, e.errorMessage, this.getString(R.string.bluetooth_button_close));
            }
            break;
      }
   }


   /**
    * Uses the same 31-byte limit as the save handler. For example, a 32-byte name shows the
    * too-long error and disables the button, while an empty name clears the error and also
    * disables the button.
    */
   private void updateSaveState()
   {
      int textLength = this.nameEditText.getText().toString().getBytes().length;
      boolean superLength = textLength > 31;
      boolean isEnabled = this.nameEditText.getText().length() > 0  && !superLength;

      if(superLength)
         nameInputLayout.setError(getString(R.string.auth_lock_message_name_is_too_long));
      else
         nameInputLayout.setError(null);


      this.saveButton.setClickable(isEnabled);
      this.saveButton.setEnabled(isEnabled);
   }



   /**
    * Every finish, including the early exits in onCreate, plays the matching closing animation.
    */
   @Override
   public void finish()
   {
      super.finish();
      this.overridePendingTransition(R.anim.activity_disappear,R.anim.activity_resume_disappear);
   }


   /**
    * The caller gets RESULT_OK under request code 201 when the rename succeeds.
    */
   public static void start(Activity activity, String gatewayId)
   {
      Intent intent = new Intent(activity, GatewayChangeNameActivity.class);
      intent.putExtra("gatewayId", gatewayId);
      activity.startActivityForResult(intent, 201);
      activity.overridePendingTransition(R.anim.activity_appear_from_bottom, R.anim.activity_pause_appear_from_bottom);
   }
}
