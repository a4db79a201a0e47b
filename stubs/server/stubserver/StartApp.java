/*
 * The start: runs the app on a Robolectric device against the stand-in alerts server.
 *   mvn -q test -Dtest=StartApp
 * It does the host's part only: starts the server (LocalUrls points UrlConfig at it) with a
 * news message in it, opens Main as the launcher icon does, brings up each activity and service
 * the app starts, allows the system prompts it asks for, taps what a user taps on the first run
 * (the tutorial's buttons, OK on the sign-up answer, the exact-alarm prompt), and puts an alert in
 * through the server once monitoring is connected. Each screen is saved as
 * target/screens/NN-name.png and the texts it shows are printed.
 * The class name does not end in Test, so a plain `mvn test` leaves it out.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.Tutorial;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final File screens = new File("target/screens");
    private Application app;
    private final List<ActivityController<?>> task = new ArrayList<>();
    private Activity current;
    private Intent started;
    private int shots = 0;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        screens.mkdirs();
        AlertsServer server = LocalUrls.startServer();
        try {
            server.putSystemMessage(new JSONObject().put("titleHe", "עדכון").put("bodyHe", "גוף")
                    .put("titleEn", "Service update").put("bodyEn", "Alerts now reach *all* regions."));

            // First run: Main opens the tutorial, whose last button sends Main on to sign-up.
            open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main.class));
            Tutorial tutorial = (Tutorial) openStarted();
            while (tutorial.prevButton.isEnabled()) {
                tutorial.nextButton.performClick();
                settle(1);
                show("tutorial");
            }
            tutorial.nextButton.performClick();
            openStarted();

            // OK on the sign-up answer opens Main on the registered path; its prompts are allowed.
            await("the sign-up answer", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            tap(DialogInterface.BUTTON_POSITIVE);
            Main main = (Main) openStarted();
            tap(DialogInterface.BUTTON_POSITIVE);

            // Monitoring connects; an alert put in then reaches the feed at Main's next poll.
            await("the monitoring socket", () -> server.clientCount() > 0);
            server.putAlert(Collections.singletonList("שדרות"), 0, false, 0, null);
            settle(15);
            await("the feed", () -> main.alertsAdapter.getItemCount() > 0);
            show("feed");
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        } finally {
            server.stop();
        }
    }

    /** Creates and shows the activity an intent names, and pauses or ends those under it, as the system does. */
    private Activity open(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<?> below : new ArrayList<>(task)) {
            if (below.get() == current) below.pause().stop();
            if (clearTask || below.get().isFinishing()) {
                below.destroy();
                task.remove(below);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
        task.add(controller);
        current = controller.get();
        show(cls.getSimpleName());
        run();
        return current;
    }

    /** Opens the app's activity started last. */
    private Activity openStarted() throws Exception {
        run();
        if (started == null) throw new AssertionError("no activity started");
        Intent intent = started;
        started = null;
        return open(intent);
    }

    /** Taps a button of the dialog showing, as the user does. */
    private void tap(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(button).performClick();
            run();
        }
    }

    /**
     * Runs the main looper; starts the services the app asked for, keeps the last activity it
     * started, and answers the system screens it asked for as a user allowing them.
     */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (SSEService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(SSEService.class, i).create().startCommand(0, 1);
            }
        }
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                if (last == null) last = i;
                continue;
            }
            System.out.println("(system screen " + i.getAction() + ": allowed)");
            String[] asked = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (asked != null) shadowOf(app).grantPermissions(asked);
            if (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(i.getAction())) {
                ShadowAlarmManager.setCanScheduleExactAlarms(true);
            }
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())) {
                shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            }
        }
        if (last != null) started = last;
    }

    /** Lets the device's time pass: animations end, timers and polls fire. */
    private void settle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        run();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            run();
            Thread.sleep(20);
        }
    }

    /** Saves the current screen, with a dialog showing over it, and prints its texts. */
    private void show(String name) throws Exception {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View screen = current.getWindow().getDecorView();
        draw(screen, canvas, width, height, View.MeasureSpec.EXACTLY);
        String file = String.format("%02d-%s.png", ++shots, name);
        System.out.println("== " + file + ": " + current.getClass().getSimpleName() + ", " + current.getTitle());
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            int w = width * 9 / 10;
            canvas.translate((width - w) / 2f, height / 3f);
            draw(window, canvas, w, height / 2, View.MeasureSpec.AT_MOST);
            canvas.restore();
            System.out.println("  dialog:");
            print(window);
        }
        try (FileOutputStream out = new FileOutputStream(new File(screens, file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void draw(View view, Canvas canvas, int width, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
    }

    private static void print(View view) {
        // Shown and on the screen: a pager's other pages and a hidden sheet are left out.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
