/*
 * Drives the app under Robolectric as a simulated device. The private constructor resets
 * per-process state and installs hooks, and launch or open starts the first activity. Each input
 * method acts on the top activity or open dialog and then calls settle. settle and waitSeconds
 * both run pump, which pops finished activities, starts requested ones, delivers queued service
 * starts and stops, and destroys services that stopped themselves. Activities form a stack of
 * controllers, and services live in a map keyed by class name.
 */
package com.lorrerel.fahd_arif2020;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the app on Robolectric as a device would: launches activities (the manifest's launcher first),
 * creates each service the app starts or binds on first use and delivers its intents, lets time pass, and
 * takes a user's input. The start command (AppRunner) and the tests both drive the app through it.
 */
public final class AppHost {
    /**
     * Each waitSeconds step advances the main looper by 100 ms of simulated time and sleeps 25 ms
     * of real time, so 2 seconds run 20 steps.
     */
    private static final long STEP_MS = 100;

    /**
     * The back stack, with the visible activity last; startActivity pushes onto it and
     * pumpActivities pops finished activities from it.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Services keyed by class name in creation order; an entry exists from the first start or bind
     * until destroy removes it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The start id last given to each service, compared with the id passed to stopSelf so that an
     * older stopSelf does not end a service that has received a newer start.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One binder per service class, taken from the first onBind; later binds reuse it.
     */
    private final Map<String, IBinder> binders = new HashMap<>();
    /**
     * Nothing removes a name from this set, so a service that was ever bound is never destroyed.
     */
    private final Set<String> boundServices = new java.util.HashSet<>();
    /**
     * Bind intents, compared by identity; pump skips them in the started-service queue so that a
     * bind is not delivered as onStartCommand.
     */
    private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * While either of these holds a system dialog the app opened, dialogButton answers it instead
     * of an app dialog.
     */
    private Intent pendingPermissions;
    private Intent pendingSettings;
    private Intent lastStartedActivity;
    /**
     * A single counter for all services, so start ids rise across the whole host, and the first
     * start gets 1.
     */
    private int startId;

    private AppHost() {
        // LocalBroadcastManager keeps one instance a process: a new start of the app begins with no receivers.
        try {
            // Clearing the private static field through reflection makes the next getInstance
            // build a new manager, so receivers from an earlier host in the same JVM no longer
            // hear broadcasts.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Both hooks are installed before the first activity starts, so any bind or device call it
        // makes already goes through them.
        DeviceStandIns.install();
        interceptBindService();
    }

    /** Starts the app from the manifest's MAIN/LAUNCHER activity. */
    public static AppHost launch() {
        AppHost host = new AppHost();
        // The launcher activity is found by resolving MAIN/LAUNCHER in this package; get(0) throws
        // when the manifest has none, and the first match wins when several exist.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        host.startActivity(main.setClassName(RuntimeEnvironment.getApplication(), name));
        return host;
    }

    /** Starts one screen as the launcher's row does. */
    public static AppHost open(Class<? extends Activity> screen) {
        AppHost host = new AppHost();
        host.startActivity(new Intent(RuntimeEnvironment.getApplication(), screen));
        return host;
    }

    public Activity activity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // null until the service is first started or bound, and again after destroy.
        return controller == null ? null : (T) controller.get();
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last intent the app started that no activity of this app takes (a share chooser, a settings screen). */
    public Intent lastStartedActivity() {
        return lastStartedActivity;
    }

    // ---- input -------------------------------------------------------------------------------------

    public AppHost tapRow(int position) {
        rowView(position).performClick();
        return settle();
    }

    public AppHost click(String idName) {
        if ("home".equals(idName)) { // the action bar's Up arrow
            // The Up arrow has no view to click, so a menu item with android.R.id.home is handed
            // straight to onOptionsItemSelected.
            activity().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            return settle();
        }
        View view = findView(idName);
        // A click would not move a seek bar; seek sends the listener calls that a drag makes.
        if (view instanceof SeekBar) {
            throw new IllegalArgumentException("use seek() for " + idName);
        }
        view.performClick();
        return settle();
    }

    /** Drags a seek bar to progress, as the user's finger does. */
    public AppHost seek(String idName, int progress) {
        SeekBar bar = (SeekBar) findView(idName);
        // The listener gets start, change with fromUser true, and stop, in the order a touch drag
        // produces; the change reads getProgress back, so a value beyond the maximum arrives
        // clamped.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return settle();
    }

    public AppHost longPressRow(int position, String itemTitle) {
        View row = rowView(position);
        // The menu is built fresh on each long press through the row's own createContextMenu, so
        // the row's registered listener fills it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row.createContextMenu(menu);
        MenuItem item = findItem(menu, itemTitle);
        if (item == null) {
            throw new IllegalArgumentException("no context-menu item " + itemTitle + " in " + titles(menu));
        }
        // The activity's onContextItemSelected is called only when performItemAction reports the
        // item unhandled, so an item with its own click listener is not dispatched twice.
        if (!menu.performItemAction(item, 0) ) {
            activity().onContextItemSelected(item);
        }
        return settle();
    }

    /** The titles of a row's context menu, as a long press shows it. */
    public List<String> contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        rowView(position).createContextMenu(menu);
        return titles(menu);
    }

    public AppHost menu(String itemTitle) {
        Menu menu = optionsMenu();
        MenuItem item = findItem(menu, itemTitle);
        // Hidden or disabled items count as absent, since a user could not pick them.
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            throw new IllegalArgumentException("no options-menu item " + itemTitle + " in " + titles(menu));
        }
        // An item with a submenu is only opened, so nothing is dispatched; the caller then picks a
        // submenu item by title, which items finds.
        if (!item.hasSubMenu()) {
            activity().onOptionsItemSelected(item);
        }
        return settle();
    }

    /** The titles of the options menu (submenus included), as the overflow shows them. */
    public List<String> optionsMenuTitles() {
        List<String> out = new ArrayList<>();
        for (MenuItem item : items(optionsMenu())) {
            if (item.isVisible()) {
                // Checked items and items whose action view is a ProgressBar are marked, e.g.
                // "Refresh (spinning)".
                out.add(item.getTitle() + (item.isChecked() ? " (checked)" : "")
                        + (item.getActionView() instanceof ProgressBar ? " (spinning)" : ""));
            }
        }
        return out;
    }

    public AppHost dialogButton(String text) {
        // A pending system dialog sits above any app dialog, so it takes the answer first and
        // accepts only Allow or Deny.
        if (pendingPermissions != null || pendingSettings != null) {
            boolean allow = "Allow".equalsIgnoreCase(text);
            if (!allow && !"Deny".equalsIgnoreCase(text)) {
                throw new IllegalArgumentException("the permission dialog has Allow and Deny");
            }
            answerPermission(allow);
            return settle();
        }
        Dialog dialog = openDialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog is open");
        }
        // Buttons are searched through the dialog's whole view tree and matched by text, ignoring
        // case; only buttons that are shown count.
        for (Button button : viewsOf(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.isShown() && text.equalsIgnoreCase(String.valueOf(button.getText()))) {
                button.performClick();
                return settle();
            }
        }
        throw new IllegalArgumentException("no button " + text + " in the dialog");
    }

    public AppHost back() {
        Dialog dialog = openDialog();
        if (dialog != null) {
            // Back goes to the top dialog first; the activity gets it only when no dialog is
            // showing.
            dialog.onBackPressed();
        } else {
            activity().onBackPressed();
        }
        return settle();
    }

    public AppHost rotate() {
        Activity activity = activity();
        // Anything other than landscape counts as portrait, so the first rotate from the default
        // switches to landscape.
        boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        // The qualifiers must change before recreate, so the new activity instance loads the other
        // orientation's resources.
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        top().recreate();
        return settle();
    }

    /** Lets time pass: the main looper runs, services get their intents, and background work gets real time. */
    public AppHost waitSeconds(double seconds) {
        // The loop counts simulated milliseconds: 0.25 seconds runs three steps (0, 100, 200),
        // which is 300 ms of looper time.
        for (long t = 0; t < seconds * 1000; t += STEP_MS) {
            // The real sleep lets background threads progress between looper steps, since
            // simulated time alone does not run them.
            sleep(STEP_MS / 4);
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            pump();
        }
        return this;
    }

    /** Runs what is due now, without letting the clock move. */
    public AppHost settle() {
        // Three rounds let work posted during one round's pump, such as an activity started from a
        // service, run in the next round without advancing the clock.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pump();
        }
        return this;
    }

    // ---- what the screen shows ---------------------------------------------------------------------

    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        // After the last activity finishes, the stack is empty, and this is reported instead of
        // failing.
        if (activity == null) {
            return "(the app is closed)\n";
        }
        // The support action bar's title is preferred, since an AppCompat screen may set its title
        // there rather than on the activity.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        out.append("== ").append(title).append(" (").append(activity.getClass().getSimpleName()).append(")\n");
        describe(activity.getWindow().getDecorView(), out, "  ");
        List<String> menu = optionsMenuTitles();
        if (!menu.isEmpty()) {
            out.append("  menu: ").append(String.join(" | ", menu)).append('\n');
        }
        Dialog dialog = openDialog();
        // A pending system dialog is described instead of an app dialog, in the same order in
        // which dialogButton answers them.
        if (pendingPermissions != null) {
            out.append("  dialog: allow ").append(String.join(", ",
                    pendingPermissions.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)))
                    .append("? [Allow] [Deny]\n");
        } else if (pendingSettings != null) {
            out.append("  dialog (system settings): allow modifying system settings? [Allow] [Deny]\n");
        } else if (dialog != null) {
            out.append("  dialog:\n");
            describe(dialog.getWindow().getDecorView(), out, "    ");
        }
        if (lastToast() != null) {
            out.append("  last toast: ").append(lastToast()).append('\n');
        }
        if (lastStartedActivity != null) {
            out.append("  last intent to another app: ").append(describe(lastStartedActivity)).append('\n');
        }
        return out.toString();
    }

    /** The dialog on top: the last shown that is still showing. */
    public Dialog openDialog() {
        // The shown list can hold dismissed dialogs, so it is scanned from the end for the newest
        // dialog still showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Saves the screen (the activity's window, and an open dialog over it) as a PNG file. */
    public void screenshot(File file) throws IOException {
        View decor = activity().getWindow().getDecorView();
        // A decor view that was never laid out has size 0, which createBitmap rejects, hence the
        // minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            // The dim layer goes over the activity first, then the dialog is drawn centred on top,
            // as a modal dialog appears.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- activities --------------------------------------------------------------------------------

    private ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // With FLAG_ACTIVITY_CLEAR_TOP and an instance of the same class in the stack, every
        // activity above it is finished and destroyed, and the found one receives the intent
        // through onNewIntent and returns to the front.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().getClass() == type) {
                    while (activities.size() > i + 1) {
                        ActivityController<? extends Activity> gone = activities.remove(activities.size() - 1);
                        finish(gone);
                    }
                    activities.get(i).newIntent(intent).restart().resume().visible();
                                return;
                }
            }
        }
        // The order follows a device: the old top pauses, setup creates, starts and resumes the
        // new activity, and only then does the old top stop.
        if (!activities.isEmpty()) {
            top().pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (!activities.isEmpty()) {
            top().stop();
        }
        activities.add(controller);
    }

    private static void finish(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        // finish is called only if the activity has not called it already; the lifecycle then runs
        // down to destroy.
        if (!activity.isFinishing()) {
            activity.finish();
        }
        controller.pause().stop().destroy();
    }

    private void pumpActivities() {
        // A finishing top activity is popped and destroyed, and the one below is restarted and
        // resumed; the loop repeats so that several finishes in one turn unwind together.
        while (!activities.isEmpty() && top().get().isFinishing()) {
            ActivityController<? extends Activity> gone = activities.remove(activities.size() - 1);
            gone.pause().stop().destroy();
            if (!activities.isEmpty()) {
                top().restart().resume();
            }
            }
        Intent next;
        while ((next = application.getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            // Only explicit intents for this package are started here; implicit intents and other
            // apps' screens are recorded as lastStartedActivity.
            if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                startActivity(next);
            } else {
                lastStartedActivity = next;
                // The write-settings screen and the permission request are the two outside screens
                // the host answers itself, through dialogButton.
                if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(next.getAction())) {
                    pendingSettings = next;
                } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    pendingPermissions = next;
                }
            }
        }
    }

    private void answerPermission(boolean allow) {
        Activity activity = activity();
        if (pendingPermissions != null) {
            Intent request = pendingPermissions;
            pendingPermissions = null;
            String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // Every requested permission gets the same answer, and the results array lines up with
            // the names by index.
            int[] results = new int[names.length];
            for (int i = 0; i < results.length; i++) {
                if (allow) {
                    application.grantPermissions(names[i]);
                } else {
                    application.denyPermissions(names[i]);
                }
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // The permission screen's result, through the activity's own dispatch (which ends the request in progress).
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else {
            Intent request = pendingSettings;
            pendingSettings = null;
            // RESULT_CANCELED with no data is delivered for both answers, so the activity has to
            // read the settings permission state itself.
            DeviceStandIns.setCanWriteSettings(allow);
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        }
    }

    // ---- services ----------------------------------------------------------------------------------

    /** Robolectric connects a bindService call only to a binder registered in advance: this map creates it on first use. */
    private void interceptBindService() {
        try {
            // The private map is swapped for one whose getOrDefault creates the service and its
            // binder for any intent with a component; intents without a component fall back to the
            // normal lookup.
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            java.lang.reflect.Constructor<?> wrapper = Class.forName(ShadowInstrumentation.class.getName()
                    + "$ServiceConnectionDataWrapper").getConstructor(ComponentName.class, IBinder.class);
            field.set(instrumentation, new HashMap<Intent.FilterComparison, Object>() {
                @Override
                public Object getOrDefault(Object key, Object fallback) {
                    Intent intent = ((Intent.FilterComparison) key).getIntent();
                    ComponentName component = intent.getComponent();
                    if (component == null) {
                        return super.getOrDefault(key, fallback);
                    }
                    // The intent is recorded before the service is created, so pump can skip this
                    // same object when it appears in the started-service queue.
                    bindIntents.add(intent);
                    Service service = serviceFor(component, intent);
                    boundServices.add(component.getClassName());
                    IBinder binder = binders.get(component.getClassName());
                    // onBind runs once per service class; later binds get the same binder whatever
                    // their intent.
                    if (binder == null) {
                        binder = service.onBind(intent);
                        binders.put(component.getClassName(), binder);
                    }
                    try {
                        return wrapper.newInstance(component, binder);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Service serviceFor(ComponentName component, Intent intent) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                // A service is created with the intent of its first start or bind; later intents
                // never recreate it.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller.get();
    }

    private void pump() {
        // Activities go first, so a screen started or finished in this turn is in place before
        // services receive their intents.
        pumpActivities();
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            // Bind intents and starts without a component are skipped; every other start gets the
            // next start id and a direct onStartCommand call with flags 0.
            if (bindIntents.remove(intent) || intent.getComponent() == null) {
                continue;
            }
            Service service = serviceFor(intent.getComponent(), intent);
            lastStartIds.put(intent.getComponent().getClassName(), ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        // A stopService request destroys the service unless it is bound.
        while ((intent = application.getNextStoppedService()) != null) {
            if (intent.getComponent() != null) {
                destroy(intent.getComponent().getClassName());
            }
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(name).get());
            Integer last = lastStartIds.get(name);
            // A service that called stopSelf is destroyed if it never got a start id here, if it
            // passed no positive id, or if its id is at least the last one given; stopSelf(3)
            // after start 4, for example, keeps it running.
            if (shadow.isStoppedBySelf() && (last == null || shadow.getStopSelfId() <= 0 || shadow.getStopSelfId() >= last)) {
                destroy(name);
            }
        }
    }

    /** A service stops when asked to, unless a screen is bound to it (as on a device, it then lives on). */
    private void destroy(String name) {
        // A bound service is never removed; for the others, destroy runs onDestroy through the
        // controller and clears the stored start id.
        if (!boundServices.contains(name) && services.containsKey(name)) {
            services.remove(name).destroy();
            lastStartIds.remove(name);
        }
    }

    // ---- views and menus ---------------------------------------------------------------------------

    /** The activity's own options menu (the one its action bar built), or one built as a device does when it has none. */
    private Menu optionsMenu() {
        Activity activity = activity();
        // The activity's own menu is used when it built one, so changes it made to its items stay
        // visible; otherwise a new MenuBuilder is filled through onCreateOptionsMenu.
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
        }
        // onPrepareOptionsMenu runs on every read, so visibility and checked states reflect the
        // current state of the screen.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Runs the framework's own managed dialogs (showDialog, dismissDialog, removeDialog), as a device does. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(Direct.class, realActivity).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }

        /**
         * direct = true makes the reflector call Activity's own code rather than the shadowed
         * method, so the overrides above do not call back into themselves.
         */
        @ForType(value = Activity.class, direct = true)
        interface Direct {
            boolean showDialog(int id, Bundle args);

            void showDialog(int id);

            void dismissDialog(int id);

            void removeDialog(int id);
        }
    }

    private static List<MenuItem> items(Menu menu) {
        // Depth-first, with each item followed by its submenu's items, so titles and findItem see
        // nested items in display order.
        List<MenuItem> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            out.add(item);
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                out.addAll(items(sub));
            }
        }
        return out;
    }

    private static MenuItem findItem(Menu menu, String title) {
        for (MenuItem item : items(menu)) {
            // The first match wins, ignoring case, and String.valueOf turns a null title into
            // "null" instead of failing.
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
        }
        return null;
    }

    private static List<String> titles(Menu menu) {
        List<String> out = new ArrayList<>();
        for (MenuItem item : items(menu)) {
            out.add(String.valueOf(item.getTitle()));
        }
        return out;
    }

    private View rowView(int position) {
        ViewGroup list = list(activity().getWindow().getDecorView());
        if (list instanceof RecyclerView) {
            // A RecyclerView has holders only for laid-out rows, so an off-screen position is
            // scrolled to and settled before the second lookup.
            RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
            if (holder == null) {
                ((RecyclerView) list).scrollToPosition(position);
                settle();
                holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
            }
            if (holder == null) {
                throw new IllegalArgumentException("no row " + position);
            }
            return holder.itemView;
        }
        AbsListView listView = (AbsListView) list;
        // A list view's children cover only the visible rows, so the child index is the position
        // minus the first visible position; for example, position 12 with row 10 first is child 2.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null) {
            throw new IllegalArgumentException("no row " + position);
        }
        // The wrapper view maps performClick and createContextMenu onto the list's item click and
        // the real row's menu, so tapRow and longPressRow treat both kinds of list alike.
        return new View(activity()) {
            @Override
            public boolean performClick() {
                return listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
            }

            @Override
            public void createContextMenu(ContextMenu menu) {
                row.createContextMenu(menu);
            }
        };
    }

    private static ViewGroup list(View view) {
        // Depth-first search in which the first shown list wins, so on a screen with two lists
        // only the earlier one in view order is reachable.
        if ((view instanceof RecyclerView || view instanceof AbsListView) && view.isShown()) {
            return (ViewGroup) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findView(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        Dialog dialog = openDialog();
        // An open dialog is searched first, so an id present in both the dialog and the activity
        // finds the dialog's view; getIdentifier gives 0 for an unknown name, which skips both
        // lookups.
        View view = dialog != null && id != 0 ? dialog.findViewById(id) : null;
        if (view == null && id != 0) {
            view = activity().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName);
        }
        return view;
    }

    private static <T extends View> List<T> viewsOf(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(viewsOf(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }

    private static void describe(View view, StringBuilder out, String indent) {
        // Hidden views and their children are left out, so the output matches what the user sees.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            ViewGroup list = (ViewGroup) view;
            // A RecyclerView's children report their own adapter positions, while a list view's
            // children are counted from its first visible position.
            int first = view instanceof AbsListView ? ((AbsListView) view).getFirstVisiblePosition() : 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                int position = view instanceof RecyclerView
                        ? ((RecyclerView) view).getChildAdapterPosition(row) : first + i;
                StringBuilder text = new StringBuilder();
                for (View child : viewsOf(row, View.class)) {
                    // Each row is flattened to its shown, non-empty texts joined by " - ", with a
                    // shown image's mark in brackets, e.g. "row 0: Intro - Part one [mark:
                    // playing]".
                    if (child instanceof TextView && child.isShown() && ((TextView) child).getText().length() > 0) {
                        text.append(text.length() > 0 ? " - " : "").append(((TextView) child).getText());
                    } else if (child instanceof ImageView && child.isShown() && ((ImageView) child).getDrawable() != null) {
                        text.append(text.length() > 0 ? " " : "").append("[mark: ").append(markName(child)).append("]");
                    }
                }
                out.append(indent).append("row ").append(position).append(": ").append(text).append('\n');
            }
            return;
        }
        String id = idName(view);
        // SeekBar is tested before ProgressBar, and Button before TextView, because each of these
        // is a subclass of the one tested after it.
        if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append(indent).append("seek bar ").append(id).append(": ").append(bar.getProgress()).append('/')
                    .append(bar.getMax()).append(bar.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof ProgressBar) {
            out.append(indent).append("progress spinner").append(id.isEmpty() ? "" : " " + id).append('\n');
        } else if (view instanceof Button) {
            out.append(indent).append("[").append(((Button) view).getText()).append(']')
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(indent).append(id.isEmpty() ? "" : id + ": ").append(text).append('\n');
            }
        } else if (view instanceof ImageView && view.isClickable() && !id.isEmpty()) {
            // Only clickable image views with an id are listed, with a PorterDuff tint printed in
            // hex, e.g. "(play) tinted #ff000000".
            out.append(indent).append("(").append(id).append(")").append(view.isEnabled() ? "" : " (disabled)")
                    .append(((ImageView) view).getColorFilter() != null ? " tinted #"
                            + Integer.toHexString(tint((ImageView) view)) : "").append('\n');
        } else if (view instanceof ViewGroup) {
            // Other groups are walked in child order at the same indent, so nesting does not show
            // in the output.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    private static int tint(ImageView view) {
        // Any filter other than a PorterDuffColorFilter prints as 0.
        return view.getColorFilter() instanceof PorterDuffColorFilter
                ? ((PorterDuffColorFilter) view.getColorFilter()).getColor() : 0;
    }

    private static String markName(View view) {
        Object state = view.getContentDescription();
        // The content description names the mark when it is set; otherwise the id's entry name is
        // used, or an empty string when there is no id.
        return state != null ? state.toString() : idName(view);
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            // getResourceEntryName throws for ids created at run time, such as View.generateViewId
            // values, which then print as having no id.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String describe(Intent intent) {
        // A chooser is described through the intent it wraps, e.g. "android.intent.action.CHOOSER
        // of android.intent.action.SEND: text".
        Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (shown != null && shown != intent) {
            out.append(" of ").append(shown.getAction());
        }
        if (shown != null && shown.getStringExtra(Intent.EXTRA_TEXT) != null) {
            out.append(": ").append(shown.getStringExtra(Intent.EXTRA_TEXT));
        }
        if (intent.getData() != null) {
            out.append(" ").append(intent.getData());
        }
        return out.toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that a caller checking it still sees it; the step
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
