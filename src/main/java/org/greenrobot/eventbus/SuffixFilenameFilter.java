/*
 * Filters file names by suffix, and groups two tables of resource id constants that also act as
 * EventBus delivery runnables. LayoutIds.post queues a PendingPost and starts one worker on the
 * bus's executor service; run drains the queue until it stays empty, then clears started so the
 * next post restarts it. ViewIds.run takes exactly one queued post per call. Both copy event and
 * subscription out of the post, release it, and invoke the subscriber only while the subscription
 * is active. NotifyFlags reads the recycler layout and view ids defined here.
 */
package org.greenrobot.eventbus;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts a file when its name ends with the stored suffix; the directory argument is ignored.
 */
public final class SuffixFilenameFilter implements FilenameFilter {
    private String suffix;

    /**
     * Leaves suffix null, and String.endsWith throws NullPointerException for a null argument, so
     * accept works only after the one-argument constructor has set a suffix.
     */
    public SuffixFilenameFilter() {
    }

    /**
     * Stores the suffix as given; a null here fails later in accept, not at construction.
     */
    public SuffixFilenameFilter(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Matching is case-sensitive on the exact tail of the name: suffix ".log" accepts "a.log" but
     * not "a.LOG" or "a.log.bak".
     */
    public final boolean accept(File dir, String name) {
        return name.endsWith(this.suffix);
    }


    /**
     * Holds layout resource ids and also runs as a background poster: posts from any thread are
     * queued, and post schedules a new run only while started is false, so deliveries happen in
     * queue order on that worker.
     */
    public static final class LayoutIds implements Runnable {
        /**
         * Most ids are copied from other packages' R.layout classes; a few are written as literal
         * integers instead.
         */
        public static final int abc_action_bar_title_item = uk.co.chrisjenx.calligraphy.R.layout.abc_action_bar_title_item;
        public static final int abc_action_bar_up_container = uk.co.chrisjenx.calligraphy.R.layout.abc_action_bar_up_container;
        public static final int abc_action_menu_item_layout = uk.co.chrisjenx.calligraphy.R.layout.abc_action_menu_item_layout;
        public static final int abc_action_menu_layout = uk.co.chrisjenx.calligraphy.R.layout.abc_action_menu_layout;
        public static final int abc_action_mode_bar = uk.co.chrisjenx.calligraphy.R.layout.abc_action_mode_bar;
        public static final int abc_action_mode_close_item_material = uk.co.chrisjenx.calligraphy.R.layout.abc_action_mode_close_item_material;
        public static final int abc_activity_chooser_view = uk.co.chrisjenx.calligraphy.R.layout.abc_activity_chooser_view;
        public static final int abc_activity_chooser_view_list_item = uk.co.chrisjenx.calligraphy.R.layout.abc_activity_chooser_view_list_item;
        public static final int abc_alert_dialog_button_bar_material = uk.co.chrisjenx.calligraphy.R.layout.abc_alert_dialog_button_bar_material;
        public static final int abc_alert_dialog_material = uk.co.chrisjenx.calligraphy.R.layout.abc_alert_dialog_material;
        /**
         * Literal ids like this one are fixed in the source rather than read from an R class.
         */
        public static final int abc_alert_dialog_title_material = 2131427338;
        public static final int abc_dialog_title_material = uk.co.chrisjenx.calligraphy.R.layout.abc_dialog_title_material;
        public static final int abc_expanded_menu_layout = uk.co.chrisjenx.calligraphy.R.layout.abc_expanded_menu_layout;
        public static final int abc_list_menu_item_checkbox = uk.co.chrisjenx.calligraphy.R.layout.abc_list_menu_item_checkbox;
        public static final int abc_list_menu_item_icon = uk.co.chrisjenx.calligraphy.R.layout.abc_list_menu_item_icon;
        public static final int abc_list_menu_item_layout = uk.co.chrisjenx.calligraphy.R.layout.abc_list_menu_item_layout;
        public static final int abc_list_menu_item_radio = uk.co.chrisjenx.calligraphy.R.layout.abc_list_menu_item_radio;
        public static final int abc_popup_menu_header_item_layout = 2131427345;
        public static final int abc_popup_menu_item_layout = uk.co.chrisjenx.calligraphy.R.layout.abc_popup_menu_item_layout;
        public static final int abc_screen_content_include = uk.co.chrisjenx.calligraphy.R.layout.abc_screen_content_include;
        public static final int abc_screen_simple = uk.co.chrisjenx.calligraphy.R.layout.abc_screen_simple;
        public static final int abc_screen_simple_overlay_action_mode = uk.co.chrisjenx.calligraphy.R.layout.abc_screen_simple_overlay_action_mode;
        public static final int abc_screen_toolbar = uk.co.chrisjenx.calligraphy.R.layout.abc_screen_toolbar;
        public static final int abc_search_dropdown_item_icons_2line = uk.co.chrisjenx.calligraphy.R.layout.abc_search_dropdown_item_icons_2line;
        public static final int abc_search_view = uk.co.chrisjenx.calligraphy.R.layout.abc_search_view;
        public static final int abc_select_dialog_material = uk.co.chrisjenx.calligraphy.R.layout.abc_select_dialog_material;
        /**
         * These entries read from a different package's R.layout class than the surrounding ones.
         */
        public static final int notification_action = no.nordicsemi.android.dfu.R.layout.notification_action;
        public static final int notification_action_tombstone = no.nordicsemi.android.dfu.R.layout.notification_action_tombstone;
        public static final int notification_media_action = uk.co.chrisjenx.calligraphy.R.layout.notification_media_action;
        public static final int notification_media_cancel_action = uk.co.chrisjenx.calligraphy.R.layout.notification_media_cancel_action;
        public static final int notification_template_big_media = uk.co.chrisjenx.calligraphy.R.layout.notification_template_big_media;
        public static final int notification_template_big_media_custom = 2131427455;
        public static final int notification_template_big_media_narrow = uk.co.chrisjenx.calligraphy.R.layout.notification_template_big_media_narrow;
        public static final int notification_template_big_media_narrow_custom = 2131427457;
        public static final int notification_template_custom_big = no.nordicsemi.android.dfu.R.layout.notification_template_custom_big;
        public static final int notification_template_icon_group = no.nordicsemi.android.dfu.R.layout.notification_template_icon_group;
        public static final int notification_template_lines_media = 2131427460;
        public static final int notification_template_media = uk.co.chrisjenx.calligraphy.R.layout.notification_template_media;
        public static final int notification_template_media_custom = 2131427462;
        public static final int notification_template_part_chronometer = no.nordicsemi.android.dfu.R.layout.notification_template_part_chronometer;
        public static final int notification_template_part_time = no.nordicsemi.android.dfu.R.layout.notification_template_part_time;
        public static final int select_dialog_item_material = uk.co.chrisjenx.calligraphy.R.layout.select_dialog_item_material;
        public static final int select_dialog_multichoice_material = uk.co.chrisjenx.calligraphy.R.layout.select_dialog_multichoice_material;
        public static final int select_dialog_singlechoice_material = uk.co.chrisjenx.calligraphy.R.layout.select_dialog_singlechoice_material;
        public static final int support_simple_spinner_dropdown_item = uk.co.chrisjenx.calligraphy.R.layout.support_simple_spinner_dropdown_item;
        /**
         * Declared blank final and assigned in the static block below; without a constant
         * initializer it is not a compile-time constant, so other classes read it at run time
         * instead of inlining it. NotifyFlags inflates this layout for its extra rows.
         */
        public static final int view_recyclerviewlayout_default;
        public static final int view_recyclerviewlayout_default_horizontal = 2131427478;
        /**
         * Set only by the EventBus constructor; the no-argument constructor leaves it and queue
         * null, so post and run then fail with NullPointerException.
         */
        private EventBus eventBus;
        /**
         * Shared between posting threads and the worker; every enqueue and the final empty check
         * happen while holding this object's lock.
         */
        private PendingPostQueue queue;
        /**
         * Volatile so the worker's reset in finally is seen by threads calling post; true while a
         * run is scheduled or active.
         */
        private volatile boolean started;

        static {
            // Runs once at class initialization, before any code can read the field.
            view_recyclerviewlayout_default = 2131427477;
        }

        /**
         * The only LayoutIds constructor that makes the poster usable; each instance gets its own
         * queue.
         */
        public LayoutIds(EventBus eventBus) {
            this.eventBus = eventBus;
            this.queue = new PendingPostQueue();
        }

        public LayoutIds() {
        }

        /**
         * Example: three quick posts on an idle poster enqueue three items but execute run once;
         * the first sets started and the other two see it true and only enqueue.
         */
        public final void post(Subscription subscription, Object event) {
            PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
            // Enqueue and the started check share one lock with run's empty check, so a post
            // cannot land after the worker has decided to stop yet before started is cleared.
            synchronized(this) {
                this.queue.enqueue(pendingPost);
                if(!this.started) {
                    this.started = true;
                    // Hands this runnable to the bus's executor service, so delivery happens on a
                    // thread the executor picks, not on the posting thread.
                    this.eventBus.getExecutorService().execute(this);
                }

            }
        }

        /**
         * Loops until the queue stays empty; each pass delivers one post, so events reach
         * subscribers in enqueue order on this one thread.
         */
        public final void run() {
            try {
                // The loop exits only through the empty-queue return or a thrown exception.
                while(true) {
                    PendingPost pendingPost;
                    // Waits up to 1000 ms for a post so a burst of events reuses the same worker
                    // instead of rescheduling it.
                    if((pendingPost = this.queue.poll(1000)) == null) {
                        // A second, non-blocking poll under the lock catches any post enqueued
                        // after the timed wait expired; only when that is also empty does the
                        // worker stop.
                        synchronized(this) {
                            if((pendingPost = this.queue.poll()) == null) {
                                // Cleared under the same lock post uses, so the next post sees
                                // false and schedules a fresh run.
                                this.started = false;
                                return;
                            }
                        }
                    }

                    EventBus eventBus = this.eventBus;
                    Object event = pendingPost.event;
                    Subscription subscription = pendingPost.subscription;
                    // Event and subscription are read before the post is handed to
                    // releasePendingPost, so nothing here touches it after release.
                    PendingPost.releasePendingPost(pendingPost);
                    // A post whose subscription's active flag is false at delivery time is dropped
                    // without invoking the subscriber.
                    if(subscription.active) {
                        eventBus.invokeSubscriber(subscription, event);
                    }
                }
            } catch (InterruptedException e) {
                // Interruption ends the loop with a warning; any posts still queued wait until the
                // next post schedules a new run.
                Log.w("Event", Thread.currentThread().getName() + " was interruppted", e);
            } finally {
                // Resets started on every exit, including an interrupt or an exception thrown by a
                // subscriber, so a later post can start the worker again.
                this.started = false;
            }

        }
    }

    /**
     * Holds view resource ids and also runs as a one-shot poster: each run delivers exactly one
     * queued post, so whoever schedules it must enqueue one post per execution.
     */
    public static final class ViewIds implements Runnable {
        /**
         * Ids come from other packages' R.id classes or literal integers, as in LayoutIds.
         */
        public static final int action0 = uk.co.chrisjenx.calligraphy.R.id.action0;
        public static final int action_bar = uk.co.chrisjenx.calligraphy.R.id.action_bar;
        public static final int action_bar_activity_content = uk.co.chrisjenx.calligraphy.R.id.action_bar_activity_content;
        public static final int action_bar_container = uk.co.chrisjenx.calligraphy.R.id.action_bar_container;
        public static final int action_bar_root = uk.co.chrisjenx.calligraphy.R.id.action_bar_root;
        public static final int action_bar_spinner = uk.co.chrisjenx.calligraphy.R.id.action_bar_spinner;
        public static final int action_bar_subtitle = uk.co.chrisjenx.calligraphy.R.id.action_bar_subtitle;
        public static final int action_bar_title = uk.co.chrisjenx.calligraphy.R.id.action_bar_title;
        public static final int action_container = no.nordicsemi.android.dfu.R.id.action_container;
        public static final int action_context_bar = uk.co.chrisjenx.calligraphy.R.id.action_context_bar;
        public static final int action_divider = no.nordicsemi.android.dfu.R.id.action_divider;
        public static final int action_image = no.nordicsemi.android.dfu.R.id.action_image;
        public static final int action_menu_divider = uk.co.chrisjenx.calligraphy.R.id.action_menu_divider;
        public static final int action_menu_presenter = uk.co.chrisjenx.calligraphy.R.id.action_menu_presenter;
        public static final int action_mode_bar = uk.co.chrisjenx.calligraphy.R.id.action_mode_bar;
        public static final int action_mode_bar_stub = uk.co.chrisjenx.calligraphy.R.id.action_mode_bar_stub;
        public static final int action_mode_close_button = uk.co.chrisjenx.calligraphy.R.id.action_mode_close_button;
        public static final int action_text = no.nordicsemi.android.dfu.R.id.action_text;
        public static final int actions = no.nordicsemi.android.dfu.R.id.actions;
        public static final int activity_chooser_view_content = uk.co.chrisjenx.calligraphy.R.id.activity_chooser_view_content;
        public static final int add = 2131296318;
        public static final int alertTitle = uk.co.chrisjenx.calligraphy.R.id.alertTitle;
        public static final int always = uk.co.chrisjenx.calligraphy.R.id.always;
        public static final int beginning = uk.co.chrisjenx.calligraphy.R.id.beginning;
        public static final int bottom = 2131296337;
        public static final int buttonPanel = uk.co.chrisjenx.calligraphy.R.id.buttonPanel;
        public static final int cancel_action = uk.co.chrisjenx.calligraphy.R.id.cancel_action;
        public static final int checkbox = uk.co.chrisjenx.calligraphy.R.id.checkbox;
        public static final int chronometer = no.nordicsemi.android.dfu.R.id.chronometer;
        public static final int collapseActionView = uk.co.chrisjenx.calligraphy.R.id.collapseActionView;
        public static final int contentPanel = uk.co.chrisjenx.calligraphy.R.id.contentPanel;
        public static final int custom = uk.co.chrisjenx.calligraphy.R.id.custom;
        public static final int customPanel = uk.co.chrisjenx.calligraphy.R.id.customPanel;
        public static final int decor_content_parent = uk.co.chrisjenx.calligraphy.R.id.decor_content_parent;
        public static final int default_activity_button = uk.co.chrisjenx.calligraphy.R.id.default_activity_button;
        public static final int disableHome = uk.co.chrisjenx.calligraphy.R.id.disableHome;
        public static final int edit_query = uk.co.chrisjenx.calligraphy.R.id.edit_query;
        public static final int end = uk.co.chrisjenx.calligraphy.R.id.end;
        public static final int end_padder = uk.co.chrisjenx.calligraphy.R.id.end_padder;
        public static final int expand_activities_button = uk.co.chrisjenx.calligraphy.R.id.expand_activities_button;
        public static final int expanded_menu = uk.co.chrisjenx.calligraphy.R.id.expanded_menu;
        /**
         * Assigned in the static block; HoldViewHolder in NotifyFlags looks this id up inside each
         * extra row, and findViewById gives null when the view lacks it.
         */
        public static final int hold_view;
        public static final int home = uk.co.chrisjenx.calligraphy.R.id.home;
        public static final int homeAsUp = uk.co.chrisjenx.calligraphy.R.id.homeAsUp;
        public static final int icon = no.nordicsemi.android.dfu.R.id.icon;
        public static final int icon_group = no.nordicsemi.android.dfu.R.id.icon_group;
        public static final int ifRoom = uk.co.chrisjenx.calligraphy.R.id.ifRoom;
        public static final int image = uk.co.chrisjenx.calligraphy.R.id.image;
        public static final int info = no.nordicsemi.android.dfu.R.id.info;
        public static final int item_touch_helper_previous_elevation = 2131296544;
        public static final int line1 = no.nordicsemi.android.dfu.R.id.line1;
        public static final int line3 = no.nordicsemi.android.dfu.R.id.line3;
        public static final int listMode = uk.co.chrisjenx.calligraphy.R.id.listMode;
        public static final int list_item = uk.co.chrisjenx.calligraphy.R.id.list_item;
        public static final int media_actions = uk.co.chrisjenx.calligraphy.R.id.media_actions;
        public static final int middle = uk.co.chrisjenx.calligraphy.R.id.middle;
        public static final int multiply = uk.co.chrisjenx.calligraphy.R.id.multiply;
        public static final int never = uk.co.chrisjenx.calligraphy.R.id.never;
        public static final int none = uk.co.chrisjenx.calligraphy.R.id.none;
        public static final int normal = no.nordicsemi.android.dfu.R.id.normal;
        public static final int notification_background = no.nordicsemi.android.dfu.R.id.notification_background;
        public static final int notification_main_column = no.nordicsemi.android.dfu.R.id.notification_main_column;
        public static final int notification_main_column_container = no.nordicsemi.android.dfu.R.id.notification_main_column_container;
        public static final int parentPanel = uk.co.chrisjenx.calligraphy.R.id.parentPanel;
        public static final int progress_circular = uk.co.chrisjenx.calligraphy.R.id.progress_circular;
        public static final int progress_horizontal = uk.co.chrisjenx.calligraphy.R.id.progress_horizontal;
        public static final int radio = uk.co.chrisjenx.calligraphy.R.id.radio;
        /**
         * Assigned in the static block; NotifyFlags.ContainerViewHolder casts the view found under
         * this id to ViewGroup.
         */
        public static final int recyclerviewlayout_default;
        public static final int right_icon = no.nordicsemi.android.dfu.R.id.right_icon;
        public static final int right_side = no.nordicsemi.android.dfu.R.id.right_side;
        public static final int screen = uk.co.chrisjenx.calligraphy.R.id.screen;
        public static final int scrollIndicatorDown = uk.co.chrisjenx.calligraphy.R.id.scrollIndicatorDown;
        public static final int scrollIndicatorUp = uk.co.chrisjenx.calligraphy.R.id.scrollIndicatorUp;
        public static final int scrollView = uk.co.chrisjenx.calligraphy.R.id.scrollView;
        public static final int search_badge = uk.co.chrisjenx.calligraphy.R.id.search_badge;
        public static final int search_bar = uk.co.chrisjenx.calligraphy.R.id.search_bar;
        public static final int search_button = uk.co.chrisjenx.calligraphy.R.id.search_button;
        public static final int search_close_btn = uk.co.chrisjenx.calligraphy.R.id.search_close_btn;
        public static final int search_edit_frame = uk.co.chrisjenx.calligraphy.R.id.search_edit_frame;
        public static final int search_go_btn = uk.co.chrisjenx.calligraphy.R.id.search_go_btn;
        public static final int search_mag_icon = uk.co.chrisjenx.calligraphy.R.id.search_mag_icon;
        public static final int search_plate = uk.co.chrisjenx.calligraphy.R.id.search_plate;
        public static final int search_src_text = uk.co.chrisjenx.calligraphy.R.id.search_src_text;
        public static final int search_voice_btn = uk.co.chrisjenx.calligraphy.R.id.search_voice_btn;
        public static final int select_dialog_listview = uk.co.chrisjenx.calligraphy.R.id.select_dialog_listview;
        public static final int shortcut = uk.co.chrisjenx.calligraphy.R.id.shortcut;
        public static final int showCustom = uk.co.chrisjenx.calligraphy.R.id.showCustom;
        public static final int showHome = uk.co.chrisjenx.calligraphy.R.id.showHome;
        public static final int showTitle = uk.co.chrisjenx.calligraphy.R.id.showTitle;
        public static final int spacer = uk.co.chrisjenx.calligraphy.R.id.spacer;
        public static final int split_action_bar = uk.co.chrisjenx.calligraphy.R.id.split_action_bar;
        public static final int src_atop = uk.co.chrisjenx.calligraphy.R.id.src_atop;
        public static final int src_in = uk.co.chrisjenx.calligraphy.R.id.src_in;
        public static final int src_over = uk.co.chrisjenx.calligraphy.R.id.src_over;
        public static final int status_bar_latest_event_content = uk.co.chrisjenx.calligraphy.R.id.status_bar_latest_event_content;
        public static final int submenuarrow = 2131296813;
        public static final int submit_area = uk.co.chrisjenx.calligraphy.R.id.submit_area;
        public static final int tabMode = uk.co.chrisjenx.calligraphy.R.id.tabMode;
        public static final int text = no.nordicsemi.android.dfu.R.id.text;
        public static final int text2 = no.nordicsemi.android.dfu.R.id.text2;
        public static final int textSpacerNoButtons = uk.co.chrisjenx.calligraphy.R.id.textSpacerNoButtons;
        public static final int textSpacerNoTitle = 2131296821;
        public static final int time = no.nordicsemi.android.dfu.R.id.time;
        public static final int title = no.nordicsemi.android.dfu.R.id.title;
        public static final int titleDividerNoCustom = 2131296827;
        public static final int title_template = uk.co.chrisjenx.calligraphy.R.id.title_template;
        public static final int top = 2131296833;
        public static final int topPanel = uk.co.chrisjenx.calligraphy.R.id.topPanel;
        public static final int up = uk.co.chrisjenx.calligraphy.R.id.up;
        public static final int useLogo = uk.co.chrisjenx.calligraphy.R.id.useLogo;
        public static final int withText = uk.co.chrisjenx.calligraphy.R.id.withText;
        public static final int wrap_content = uk.co.chrisjenx.calligraphy.R.id.wrap_content;
        /**
         * Public, so posts can be enqueued directly; the no-argument constructor leaves this and
         * queue null, and run then throws NullPointerException.
         */
        public EventBus eventBus;
        public PendingPostQueue queue;

        static {
            // Both ids are set at class initialization, which makes them non-constant fields read
            // at run time.
            hold_view = 2131296532;
            recyclerviewlayout_default = 2131296649;
        }

        public ViewIds(EventBus eventBus) {
            this.eventBus = eventBus;
            this.queue = new PendingPostQueue();
        }

        /**
         * Leaves eventBus and queue null for later assignment through the public fields.
         */
        public ViewIds() {
        }

        /**
         * Unlike LayoutIds.run, this never waits and never loops: one call handles one post.
         */
        public final void run() {
            PendingPost pendingPost;
            // An empty queue means run was scheduled more times than posts were enqueued, which
            // raises IllegalStateException.
            if((pendingPost = this.queue.poll()) == null) {
                throw new IllegalStateException("No pending post available");
            } else {
                EventBus eventBus = this.eventBus;
                Object event = pendingPost.event;
                Subscription subscription = pendingPost.subscription;
                // Fields are read before releasePendingPost, as in LayoutIds.
                PendingPost.releasePendingPost(pendingPost);
                // Inactive subscriptions are skipped; the post is still consumed and released.
                if(subscription.active) {
                    eventBus.invokeSubscriber(subscription, event);
                }

            }
        }
    }
}
