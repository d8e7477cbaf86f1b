package com.tallevex.carmen;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.tallevex.carmen.app.PhoneNumberActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.backend.BackendService;
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.data.ApplicationState;
import com.tallevex.carmen.data.UserProfileData;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.sms.UserPhoneNumberUtil;
import com.tallevex.carmen.sync.SyncAdapter;
import com.tallevex.carmen.sync.SyncUtils;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import server.Backend;

/**
 * The app's start, under Robolectric, its host here (the Maven profile "start" runs it; it is not
 * a test). It starts the replacement backend (stubs/server) beside the app, launches the
 * manifest's launcher once Robolectric has created CarmenApp, and opens each activity the app
 * starts, with the services it binds (BackendService, Paho's MqttService, the billing stand-in)
 * created and bound when the home screen opens and the contacts syncs it asks for run, as
 * Robolectric does neither itself. With the system properties
 * carmen.phone and carmen.username the device holds that registered account (and the server that
 * user); otherwise the user is new. The device's user is signed in to Firebase (the stand-in) as
 * the phone number's verification would, once the account's phone number is stored. Once the
 * screen settles (the backend's state machine is IDLE and nothing has changed for a while, or
 * carmen.wait seconds have passed) it prints the resumed activity, the texts visible on its screen
 * and the calls the server answered, and saves a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Time without a new screen or server call after which the screen counts as settled. */
    private static final long QUIET_MILLIS = 2000;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private boolean served;
    private int syncsRun;

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        try {
            String phone = System.getProperty("carmen.phone", "");
            String username = System.getProperty("carmen.username", "");
            if (!phone.isEmpty() && !username.isEmpty()) {
                storeAccount(backend, phone, username);
            }

            Activity screen = open(new Intent(app, PhoneNumberActivity.class));
            long end = System.currentTimeMillis() + Long.getLong("carmen.wait", 30) * 1000;
            long quietSince = System.currentTimeMillis();
            int calls = 0;
            while (System.currentTimeMillis() < end) {
                signIn();
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && Activity.class.isAssignableFrom(Class.forName(next.getComponent().getClassName()))) {
                    screen = open(next);
                    quietSince = System.currentTimeMillis();
                } else if (runRequestedSync()) {
                    quietSince = System.currentTimeMillis();
                } else if (backend.answered().size() != calls) {
                    calls = backend.answered().size();
                    quietSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - quietSince > QUIET_MILLIS && (StateManager.stateMachine == null
                        || StateManager.stateMachine.getCurrentState() == ApplicationState.IDLE)) {
                    break;
                }
                Thread.sleep(50);
            }

            System.out.println("Resumed activity: " + screen.getClass().getName());
            System.out.println("Visible texts:");
            for (String text : texts(screen.getWindow().getDecorView(), new ArrayList<>())) {
                System.out.println("  " + text);
            }
            System.out.println("Calls the server answered:");
            for (String call : backend.answered()) {
                System.out.println("  " + call);
            }
            System.out.println("Screen: " + screenshot(screen).getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    /**
     * What the sync framework does with a requested contacts sync (Robolectric only records the
     * request): runs the adapter that SyncService holds, on a thread of its own. Whether one was
     * started.
     */
    private boolean runRequestedSync() {
        String accountName = CarmenApp.loadAccountName();
        ShadowContentResolver.Status status = accountName.isEmpty() ? null
                : ShadowContentResolver.getStatus(new Account(accountName, "com.tallevex.account"), "com.tallevex.carmen", false);
        if (status == null || status.syncRequests == syncsRun) {
            return false;
        }
        syncsRun = status.syncRequests;
        Bundle extras = status.syncExtras;
        new Thread(() -> new SyncAdapter(app, true).onPerformSync(new Account(accountName, "com.tallevex.account"), extras,
                "com.tallevex.carmen", null, new SyncResult())).start();
        return true;
    }

    /**
     * The Firebase sign-in that came with the phone number's verification: the stand-in's user is
     * the stored account's phone number, which is also its ID token (the replacement backend takes
     * a token as the phone number of its user).
     */
    private static void signIn() {
        String phone = CarmenApp.loadAccountName();
        if (!phone.isEmpty() && System.getProperty(FirebaseAuth.UID_PROPERTY) == null) {
            System.setProperty(FirebaseAuth.UID_PROPERTY, phone);
            System.setProperty(FirebaseUser.ID_TOKEN_PROPERTY, phone);
        }
    }

    /** A user who registered before: the account on the device, as the launcher's registration leaves it, and on the server. */
    private void storeAccount(Backend backend, String phone, String username) {
        UserProfileData profile = new UserProfileData();
        profile.setPhoneNumber(phone);
        profile.setAccountName(phone);
        profile.setCountryCode(new UserPhoneNumberUtil(app).getCountryCodeFromVerifiedPhoneNumber(phone));
        profile.setUsername(username);
        LRProviderUtils.saveUserProfile(app, profile);
        SyncUtils.CreateSyncAccount(app, phone, null);
        synchronized (backend.store) {
            backend.store.accountForLogin(phone).username = username;
            backend.store.accountForLogin(phone).countryCode = profile.getCountryCode();
        }
    }

    /** Creates the service and hands its binder to whoever binds with the intent. */
    private void serve(Intent intent, Class<? extends android.app.Service> service) {
        IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Opens the activity. The services are created when the home screen, the first to bind them,
     * opens, as on a device.
     */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (activity == StartScreenActivity.class && !served) {
            served = true;
            serve(new Intent().setClassName(app.getPackageName(), MqttService.class.getName()), MqttService.class);
            serve(new Intent(InAppBillingService.ACTION_BIND).setClassName(app.getPackageName(), InAppBillingService.class.getName()),
                    InAppBillingService.class);
            serve(new Intent(app, BackendService.class), BackendService.class);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        return controller.get();
    }

    /** The texts shown in the view tree (an empty field shows its hint). */
    private static List<String> texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() == 0 && view instanceof EditText ? textView.getHint() : textView.getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static File screenshot(Activity screen) throws Exception {
        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("carmen.screenshot", "target/start/screen.png"));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
