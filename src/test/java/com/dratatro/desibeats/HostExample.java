package com.dratatro.desibeats;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.dratatro.gsfirebaseservices.GSFirebaseMessageService;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

/**
 * The start: does the host's part (Android, FCM, the game) and prints what the project's code did.
 * mvn -q test -Dtest=HostExample -Dmessages=FILE[,FILE...] [-Dtoken=T] [-DuserId=U]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void run() throws IOException
    {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GSFirebaseMessageService service = Robolectric.buildService(GSFirebaseMessageService.class).create().get();
        service.handleIntent(token(System.getProperty("token", "example-token")));
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", 0).edit()
                .putString("userID", System.getProperty("userId", "player-1")).commit();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (String file : System.getProperty("messages").split(","))
        {
            Properties wire = new Properties();
            try (Reader reader = new FileReader(file))
            {
                wire.load(reader);
            }
            System.out.println("== message " + file);
            manager.cancelAll();
            ShadowLog.clear();
            service.handleIntent(message(wire));
            ShadowLog.getLogsForTag("GS_FMS").forEach(item -> System.out.println("GS_FMS: " + item.msg));
            for (StatusBarNotification posted : manager.getActiveNotifications())
            {
                Notification notification = posted.getNotification();
                Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
                System.out.println("notification " + posted.getId() + ": channel=" + notification.getChannelId()
                        + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " style=" + notification.extras.getString(Notification.EXTRA_TEMPLATE)
                        + " icon=0x" + Integer.toHexString(notification.getSmallIcon().getResId())
                        + " tap=" + (tap.getData() != null ? tap.getAction() + " " + tap.getData() : tap.getComponent().getClassName()));
            }
            if (manager.getActiveNotifications().length == 0)
                System.out.println("no notification posted");
        }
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
        wire.forEach((key, value) -> intent.putExtra((String) key, (String) value));
        return intent;
    }
}
