/*
 * Plays the host's part under Robolectric and prints what the project's code does in response.
 * run() starts Firebase, uses a plain Activity as the game, asks for POST_NOTIFICATIONS through
 * PermissionManager and answers Dexter's dialog. It then subscribes and unsubscribes any topics
 * and prints the SDK's queue. Last, it hands GSFirebaseMessageService a token and then each
 * message file, printing the GS_FMS log lines and every posted notification. The order matters:
 * Firebase is started before any topic call, and the token and userID are stored before the first
 * message. The static helpers are shared with GSFirebaseMessageServiceTest and
 * PermissionManagerTest.
 */
package com.dratatro.desibeats;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import com.dratatro.gsfirebaseservices.GSFirebaseMessageService;
import com.google.firebase.provider.FirebaseInitProvider;
import com.karumi.dexter.DexterActivity;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.torvolor.runtimepermission.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The start: does the host's part (Android, FCM, the game) and prints what the project's code did.
 * mvn -q test -Dtest=HostExample [-Dpermission=grant|deny] [-Dtopics=T[,T...]] [-Dmessages=FILE[,FILE...]] [-Dtoken=T] [-DuserId=U]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void run() throws IOException, InterruptedException
    {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before any topic call, because the topic helpers need an initialised default
        // Firebase app.
        startFirebase(app);
        // setup() takes the Activity through create, start and resume, so it can start
        // DexterActivity like a running game.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        // The request starts DexterActivity through the application and does not wait for an
        // answer. The listener hears the outcome only after answer() has driven that activity.
        new PermissionManager(game).requestPermissionGranted(Manifest.permission.POST_NOTIFICATIONS, listener(heard));
        // Any value other than "deny", including no property at all, grants the permission.
        answer(app, !"deny".equals(System.getProperty("permission")));
        System.out.println("permission listener heard: " + heard);

        String topics = System.getProperty("topics");
        if (topics != null)
        {
            // A list such as "a,b" gives two names. Each is subscribed and then unsubscribed, so
            // the queue is awaited until it holds four entries.
            List<String> names = List.of(topics.split(","));
            names.forEach(GSFirebaseMessageService::subscribeToTopic);
            names.forEach(GSFirebaseMessageService::unsubscribeToTopic);
            System.out.println("topic operations queued by the SDK: " + topicQueue(app, 2 * names.size()));
        }

        GSFirebaseMessageService service = Robolectric.buildService(GSFirebaseMessageService.class).create().get();
        // Given before any message, because acknowledgements carry the stored token as fcmId.
        service.handleIntent(token(System.getProperty("token", "example-token")));
        // The file name is built from the package name, so it is the same file the tests open by
        // its literal name. commit() writes synchronously, so userID is in place before the first
        // message is handled.
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", 0).edit()
                .putString("userID", System.getProperty("userId", "player-1")).commit();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // With no messages property the split gives one empty name, which the check below skips,
        // so nothing is handled.
        for (String file : System.getProperty("messages", "").split(","))
        {
            if (file.isEmpty())
                continue;
            // Each file is a Java properties file of FCM wire extras, one key=value per line, for
            // example gcm.n.title=Hi.
            Properties wire = new Properties();
            try (Reader reader = new FileReader(file))
            {
                wire.load(reader);
            }
            System.out.println("== message " + file);
            // Clearing notifications and logs first means the output below shows only what this
            // message caused.
            manager.cancelAll();
            ShadowLog.clear();
            service.handleIntent(message(wire));
            ShadowLog.getLogsForTag("GS_FMS").forEach(item -> System.out.println("GS_FMS: " + item.msg));
            StatusBarNotification[] active = manager.getActiveNotifications();
            for (StatusBarNotification posted : active)
            {
                Notification notification = posted.getNotification();
                // Robolectric's shadow gives back the intent inside the PendingIntent. A deep link
                // prints its action and data, and any other tap prints the activity class it
                // opens.
                Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
                System.out.println("notification " + posted.getId() + ": channel=" + notification.getChannelId()
                        + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " style=" + notification.extras.getString(Notification.EXTRA_TEMPLATE)
                        + " icon=0x" + Integer.toHexString(notification.getSmallIcon().getResId())
                        + " tap=" + (tap.getData() != null ? tap.getAction() + " " + tap.getData() : tap.getComponent().getClassName()));
            }
            // The tests show this happens when permission was not granted or when the image
            // download failed.
            if (active.length == 0)
                System.out.println("no notification posted");
        }
    }

    /** The user's answer to the request that Dexter shows, as Android hands it to DexterActivity. */
    public static void answer(Application app, boolean grant)
    {
        // Runs the main-looper work queued by the request, so the start of DexterActivity is
        // recorded before it is read.
        ShadowLooper.idleMainLooper();
        // Builds DexterActivity from the intent the request started, and setup() runs the
        // lifecycle in which it asks for the permission.
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        // Gives the request code and permission names that DexterActivity passed to
        // requestPermissions.
        ShadowActivity.PermissionsRequest request = shadowOf(dexter.get()).getLastRequestedPermission();
        // The grant is made before the result is delivered, so a later permission check agrees
        // with the answer.
        if (grant)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        // The result array has one entry because the listener path asks for a single permission.
        dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Lets the result reach the listener before the activity is torn down.
        // PermissionManagerTest relies on this when it asks twice in a row.
        ShadowLooper.idleMainLooper();
        dexter.destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The game's listener: notes what it hears. */
    public static PermissionListener listener(List<String> heard)
    {
        return new PermissionListener()
        {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response)
            {
                heard.add("granted " + response.getPermissionName());
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response)
            {
                heard.add("denied " + response.getPermissionName());
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token)
            {
                // Continuing lets Dexter go on to ask instead of leaving the request waiting on
                // the rationale.
                token.continuePermissionRequest();
            }
        };
    }

    /** Starts Firebase as on a device where the app ran before: else the SDK may wipe its preferences, queue included, as restored. */
    public static void startFirebase(Context context) throws IOException
    {
        // createNewFile only returns false when the marker already exists, so repeated calls in
        // one run do no harm.
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        // Running the provider initialises the default FirebaseApp from the app's resources, as
        // happens at app start on a device.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /** The topic operations that the SDK queued, once there are count of them (or after ten seconds). */
    public static String topicQueue(Context context, int count) throws InterruptedException
    {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", 0);
        // Runs at most 100 rounds of 100 ms. Each round runs the main-looper work the SDK posted.
        // An empty queue counts as one entry, because "".split(",") gives one empty string. A
        // queue of "S!news,U!news," counts as two, because the trailing empty entry is dropped.
        for (int wait = 0; wait < 100 && prefs.getString("topic_operation_queue", "").split(",").length < count; wait++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // Returns whatever is queued, even if fewer than count entries arrived within the wait.
        return prefs.getString("topic_operation_queue", "");
    }

    /** A new token as FCM hands it to the service. */
    public static Intent token(String token)
    {
        return new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
    }

    /** A message as FCM delivers it: an intent with FCM's wire extras. */
    public static Intent message(Map<?, ?> wire)
    {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Each key and value is cast to String, which holds for Properties loaded from a file and
        // for the tests' Map.of literals.
        wire.forEach((key, value) -> intent.putExtra((String) key, (String) value));
        return intent;
    }
}
