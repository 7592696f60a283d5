/*
 * Tests GSFirebaseMessageService through the same intents FCM delivers, built with HostExample's
 * helpers. A local BackEnd HTTP server, started once for the whole class, records acknowledgements
 * and serves images from src/main/res/drawable. Each test gets a fresh service, but shares the
 * server, the application's preferences and its NotificationManager. For that reason acks are
 * cleared before each test, and postedAlone removes what it checks.
 */
package com.dratatro.gsfirebaseservices;

import static com.dratatro.desibeats.HostExample.message;
import static com.dratatro.desibeats.HostExample.startFirebase;
import static com.dratatro.desibeats.HostExample.token;
import static com.dratatro.desibeats.HostExample.topicQueue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class GSFirebaseMessageServiceTest
{
    /**
     * Static so that one server on one free port serves every test.
     */
    private static BackEnd backEnd;
    private static String url;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file HostExample derives from the package name. The service reads
     * userID from it and stores FCMSToken in it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.dratatro.desibeats.v2.playerprefs", 0);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private GSFirebaseMessageService service;

    @BeforeClass
    public static void startBackEnd() throws IOException
    {
        backEnd = new BackEnd(0, new File("src/main/res/drawable"));
        // Port 0 asked the system for a free port, so the real one is read back from the bound
        // address.
        url = "http://127.0.0.1:" + backEnd.server.getAddress().getPort();
    }

    @Before
    public void setUp()
    {
        // The server outlives each test, so acknowledgements from an earlier test are dropped
        // here.
        backEnd.acks.clear();
        service = Robolectric.buildService(GSFirebaseMessageService.class).create().get();
    }

    private StatusBarNotification postedAlone()
    {
        StatusBarNotification[] posted = manager.getActiveNotifications();
        assertEquals(1, posted.length);
        // Cancelling makes the next message's check start from an empty tray.
        manager.cancelAll();
        return posted[0];
    }

    private static Intent tap(Notification notification)
    {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void serviceRunsAsTheAppWithItsResourceIds()
    {
        assertEquals("com.dratatro.desibeats", service.getPackageName());
        assertEquals("ic_notification", service.getResources().getResourceEntryName(R.drawable.ic_notification));
    }

    @Test
    public void newTokenIsStoredInTheGamesPreferences()
    {
        service.handleIntent(token("token-1"));
        assertEquals("token-1", prefs.getString("FCMSToken", null));
    }

    @Test
    public void ackCarriesTokenDeviceNotificationAndUserAndIsSentWithoutPermission()
    {
        service.handleIntent(token("token-2"));
        prefs.edit().putString("userID", "player-7").commit();
        // The ack_url ends in "?" and the back end records the method and raw query. The expected
        // string therefore fixes the POST method, the parameter order and a null deviceId.
        service.handleIntent(message(Map.of("gcm.n.e", "1", "gcm.n.title", "Hi", "ack_url", url + "/ack?", "notificationId", "5")));
        assertEquals(List.of("POST deviceId=null&fcmId=token-2&notificationId=5&userId=player-7"), backEnd.acks);
        // No permission was granted in this test, so no notification is posted, yet the
        // acknowledgement above is still sent.
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void notificationIsPostedUnderItsIdAndOpensTheGame()
    {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With an empty ack_url no acknowledgement is sent, as the last assertion checks.
        service.handleIntent(message(Map.of("gcm.n.e", "1", "gcm.n.title", "Title", "gcm.n.body", "Body", "notificationId", "7", "ack_url", "")));
        StatusBarNotification posted = postedAlone();
        Notification notification = posted.getNotification();
        assertEquals(7, posted.getId());
        assertEquals("fcm_fallback_notification_channel", notification.getChannelId());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The body is read as big text, meaning a message without an image is shown in
        // BigTextStyle.
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(0x7f08015a, notification.getSmallIcon().getResId());
        assertEquals("com.unity3d.player.UnityPlayerActivity", tap(notification).getComponent().getClassName());
        assertEquals(List.of(), backEnd.acks);
    }

    @Test
    public void downloadedImageGivesBigPictureAFailedOneNoneAndTheNextMessageNoImage()
    {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The image is fetched from the local server's drawable folder. A successful download sets
        // both the big picture and the large icon.
        service.handleIntent(message(Map.of("gcm.n.e", "1", "gcm.n.body", "A", "gcm.n.image", url + "/images/ic_notification.png")));
        Notification picture = postedAlone().getNotification();
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(picture.getLargeIcon());

        // The server answers 404 for a missing file, and the service then posts nothing.
        service.handleIntent(message(Map.of("gcm.n.e", "1", "gcm.n.body", "B", "gcm.n.image", url + "/images/missing.png")));
        assertEquals(0, manager.getActiveNotifications().length);

        // This message has no image, so it is posted as plain big text with no large icon, showing
        // no picture carries over from earlier messages.
        service.handleIntent(message(Map.of("gcm.n.e", "1", "gcm.n.body", "C")));
        Notification text = postedAlone().getNotification();
        assertEquals(Notification.BigTextStyle.class.getName(), text.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(text.getLargeIcon());
    }

    @Test
    public void songBeatOpensItsDeepLinkAndTheNextMessageTheGameUnderCountedIds()
    {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.handleIntent(message(Map.of("gcm.n.e", "1", "gcm.n.body", "A", "game_name", "SongBeat", "attributeMap", "{\"a\":\"1\",\"b\":\"2\"}")));
        StatusBarNotification deepLinked = postedAlone();
        Intent deepLink = tap(deepLinked.getNotification());
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals("unitydl://SongBeat?a=1&b=2", deepLink.getDataString());

        service.handleIntent(message(Map.of("gcm.n.e", "1", "gcm.n.body", "B", "game_name", "Other")));
        StatusBarNotification next = postedAlone();
        // Neither message sets notificationId, so ids come from a counter: the second is exactly
        // one above the first.
        assertEquals(deepLinked.getId() + 1, next.getId());
        assertEquals("com.unity3d.player.UnityPlayerActivity", tap(next.getNotification()).getComponent().getClassName());
    }

    @Test
    public void topicsReachTheAppsFirebaseMessagingInOrder() throws InterruptedException, IOException
    {
        // The Firebase app must be up before the static topic calls can reach FirebaseMessaging.
        startFirebase(app);
        GSFirebaseMessageService.subscribeToTopic("news");
        GSFirebaseMessageService.unsubscribeToTopic("news");
        String queued = topicQueue(app, 2);
        // Removes the FirebaseApp instances before asserting, so later tests can initialise
        // Firebase again even if this check fails.
        FirebaseApp.clearInstancesForTest();
        // The trailing comma and the S then U order show both operations queued in call order.
        assertEquals("S!news,U!news,", queued);
    }
}
