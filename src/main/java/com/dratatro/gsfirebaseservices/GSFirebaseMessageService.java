/*
 * Receives Firebase Cloud Messaging pushes, acknowledges each one to a server and turns its
 * notification part into a system notification. onNewToken stores the registration token in a
 * private preferences file, and onMessageReceived later reads it back with a stored userID to
 * build the acknowledgement request. For each message it derives an optional deep link, sends the
 * acknowledgement, then copies title, body and image URL into static fields that buildNotification
 * reads, so those steps must run in that order. A notification whose image fails to download is
 * dropped rather than posted without it.
 */
package com.dratatro.gsfirebaseservices;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class GSFirebaseMessageService extends FirebaseMessagingService
{
    private static final String TAG = "GS_FMS";
    private static final String FMS_TOKEN_KEY = "FCMSToken";

    private static final String FMS_DEFAULT_NOTIFICATION_CHANNEL_ID = "fcm_fallback_notification_channel";
    private static final CharSequence FMS_DEFAULT_NOTIFICATION_CHANNEL_NAME = "Miscellaneous";
    /**
     * Every notification uses this one fallback channel, which createNotificationChannel creates
     * on demand.
     */
    private static final String notificationChannelId = FMS_DEFAULT_NOTIFICATION_CHANNEL_ID;
    private static final CharSequence notificationChannelName = FMS_DEFAULT_NOTIFICATION_CHANNEL_NAME;
    /**
     * Static fields written by onMessageReceived just before buildNotification reads them; they
     * carry one message's content between the two calls and keep the last message's values
     * afterward.
     */
    private static String notificationTitle;
    private static String notificationBody;
    private static String notificationImageUrl;
    private static int notificationChannelImportance;
    /**
     * Fallback notification id for messages without a notificationId; it is pre-incremented, so
     * the first value is 1, and it restarts at 0 when the process does.
     */
    private static int notificationCounter;

    /**
     * One-shot retry flags: each is set to true before a request and cleared by the first
     * ConnectException, so each send or download is retried at most once.
     */
    private boolean retrySendRequest = true;
    private boolean retryDownloadImage = true;
    /**
     * Deep link for the current message, reset to null at the start of onMessageReceived so a link
     * from an earlier message is never reused.
     */
    private String deepLinkUrl = null;

    /**
     * Subscription runs asynchronously and its outcome is only logged, so callers get no success
     * signal.
     */
    public static void subscribeToTopic(String topic)
    {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(task -> Log.d(TAG, "subscribeToTopic: " + topic + ": " + task.isSuccessful()));
    }

    public static void unsubscribeToTopic(String topic)
    {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(task -> Log.d(TAG, "unsubscribeToTopic: " + topic + ": " + task.isSuccessful()));
    }

    @SuppressWarnings("unused")
    public GSFirebaseMessageService()
    {
        super();
    }

    @Override
    public void onNewToken(@NonNull String token)
    {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken: " + token);
        // Saved so later acknowledgement requests can send it as fcmId; until a token is stored,
        // fcmId is sent empty.
        setPreferenceString(FMS_TOKEN_KEY, token);
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "onMessageReceived: " + data);
        String ackUrl = data.get("ack_url");
        Log.d(TAG, "onMessageReceived: acknowledgement url: " + ackUrl);
        String notificationId = data.get("notificationId");
        Log.d(TAG, "onMessageReceived: notificationId: " + notificationId);
        deepLinkUrl = null;
        String gameName = data.get("game_name");
        // Deep links are built only for SongBeat messages; other games fall back to the launch
        // intent.
        if (!isNullOrEmpty(gameName) && gameName.equals("SongBeat"))
        {
            String attributeMap = data.get("attributeMap");
            if (!isNullOrEmpty(attributeMap))
            {
                int openingBracketIndex = attributeMap.indexOf("{");
                int closingBracketIndex = attributeMap.lastIndexOf("}");
                // Turns a flat JSON-like object into a query string, e.g. {"level":"3","mode":"x"}
                // becomes level=3&mode=x. The replacements apply to the whole text, so colons,
                // commas and quotes inside values are changed as well.
                String deepLinkQuery = attributeMap.substring(openingBracketIndex + 1, closingBracketIndex) // remove braces
                        .replaceAll("\"", "") // remove quotes ("")
                        .replaceAll(":", "=") // replace colon(:) with equals(=)
                        .replaceAll(",", "&"); // separate with ampersand(&)
                deepLinkUrl = String.join("?",
                        "unitydl://" + gameName,
                        deepLinkQuery); // build deep link url
                Log.d(TAG, "onMessageReceived: deepLinkUrl = " + deepLinkUrl);
            }
        }

        // The acknowledgement is sent before the notification is built, so it goes out even when
        // the notification is later dropped.
        if (!isNullOrEmpty(ackUrl))
        {
            String deviceId = getAndroidId();
            deviceId = String.join("=", "deviceId", deviceId);
            String fcmId = getPreferenceString(FMS_TOKEN_KEY, "");
            fcmId = String.join("=", "fcmId", fcmId);
            String notificationIdQuery = String.join("=", "notificationId", notificationId);
            String userId = String.join("=", "userId", getPreferenceString("userID", ""));
            // Yields e.g. deviceId=abc&fcmId=tok&notificationId=7&userId=u1; String.join writes a
            // missing notificationId as the text null.
            String httpRequestQuery = String.join("&", deviceId, fcmId, notificationIdQuery, userId);
            // The query is appended with no separator, so ackUrl must already end in ? or & for
            // the result to carry a query string.
            String requestUrl = ackUrl + httpRequestQuery;
            retrySendRequest = true;
            sendHttpRequest(requestUrl);
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null)
        {
            notificationTitle = notification.getTitle();
            Log.d(TAG, "onMessageReceived: title: " + notificationTitle);
            notificationBody = notification.getBody();
            Log.d(TAG, "onMessageReceived: body: " + notificationBody);

            Uri imageUrl = notification.getImageUrl();
            notificationImageUrl = imageUrl != null ? String.valueOf(imageUrl) : null;
            Log.d(TAG, "onMessageReceived: imageUrl: " + notificationImageUrl);

            // The channel must exist before posting on Android 8 and above; creating it on every
            // message leaves an existing channel with the same id in place.
            createNotificationChannel();
            NotificationCompat.Builder notificationBuilder = buildNotification();
            // A null builder means the image could not be downloaded, and nothing is posted.
            if (notificationBuilder != null)
            {
                int notificationRequestId;
                // notificationId must parse as a decimal int here; posting again with the same id
                // replaces the notification already shown under it.
                if (isNullOrEmpty(notificationId))
                    notificationRequestId = ++notificationCounter;
                else
                    notificationRequestId = Integer.parseInt(notificationId); // same notification will be replaced when posted again
                postNotification(notificationBuilder, notificationRequestId);
            }
        }
    }

    private String getAndroidId()
    {
        // This value is sent as deviceId in the acknowledgement query.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void createNotificationChannel()
    {
        // Importance starts at IMPORTANCE_NONE and is raised to IMPORTANCE_DEFAULT on Android 7
        // and above; it only takes effect on Android 8 and above, where the channel is created.
        notificationChannelImportance = NotificationManager.IMPORTANCE_NONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // Android 7(Nougat) or above
            notificationChannelImportance = NotificationManager.IMPORTANCE_DEFAULT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // Android 8(Oreo) or above
        {
            NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName, notificationChannelImportance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Log.d(TAG, "createNotificationChannel: completed");
    }

    private NotificationCompat.Builder buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT); // only for pre 26 (Android O)

        if (!isNullOrEmpty(notificationTitle))
            builder.setContentTitle(notificationTitle);
        if (!isNullOrEmpty(notificationBody))
        {
            builder.setContentText(notificationBody)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificationBody));
        }

        // The image is downloaded synchronously on the calling thread; onMessageReceived runs off
        // the main thread, so blocking here is allowed.
        if (!isNullOrEmpty(notificationImageUrl))
        {
            Log.d(TAG, "buildNotification: image url = " + notificationImageUrl);
            retryDownloadImage = true;
            Bitmap image = downloadImage(notificationImageUrl);
            if (image != null)
            {
                // bigLargeIcon(null) hides the large icon in the expanded view, so the image is
                // not shown twice there.
                builder.setLargeIcon(image)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(image)
                                .bigLargeIcon(null));
            }
            else
            {
                // Returning null drops the whole notification rather than posting it without the
                // image.
                return null;
            }
        }

        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        // With request code 0 and FLAG_UPDATE_CURRENT, a later notification whose intent matches
        // an earlier one updates that shared PendingIntent.
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android 6
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;

        Intent intent;
        // Without a deep link, a tap relaunches the app; with one, it fires a VIEW intent that the
        // system routes to whatever handles the unitydl scheme.
        if (isNullOrEmpty(deepLinkUrl))
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        else
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl));

        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, intentFlags));

        return builder;
    }

    private void postNotification(NotificationCompat.Builder builder, int notificationRequestId)
    {
        Log.d(TAG, "postNotification: id=" + notificationRequestId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // Android 13
        { // Check notification permission
            // From Android 13, posting needs POST_NOTIFICATIONS; without it the notification is
            // silently skipped, and the acknowledgement has already been sent.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            {
                Log.d(TAG, "postNotification: permission not granted");
                return;
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationRequestId, builder.build());
        Log.d(TAG, "postNotification: completed");
    }

    private Bitmap downloadImage(String imageUrl)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(imageUrl);
            //noinspection ConstantConditions
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // getResponseCode performs the request and its code is only logged; getInputStream
            // throws an IOException for error statuses, which makes the method return null.
            int statusCode = connection.getResponseCode();
            Log.d(TAG, "downloadImage: statusCode: " + statusCode);
            InputStream inputStream = connection.getInputStream();
            // decodeStream returns null for data that is not a decodable image, and that also
            // drops the notification.
            return BitmapFactory.decodeStream(inputStream);
        }
        catch (ConnectException cException)
        {
            Log.e(TAG, "downloadImage:\nConnectException: " + Log.getStackTraceString(cException));
            if (connection != null)
                connection.disconnect();
            // Only the first ConnectException retries; the recursive call finds the flag cleared
            // and returns null on a second failure.
            if (!retryDownloadImage)
                return null;
            retryDownloadImage = false;
            return downloadImage(imageUrl); // retry
        }
        catch (IOException e)
        {
            Log.e(TAG, "downloadImage:\nIOException: " + Log.getStackTraceString(e));
            return null;
        }
        finally
        {
            Log.d(TAG, "downloadImage: completed");
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendHttpRequest(String requestUrl)
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(requestUrl);
            Log.d(TAG, "sendHttpRequest: requestUrl: " + url);
            connection = (HttpURLConnection) url.openConnection();
            // This is a POST with no body: the acknowledgement data travels only in the query
            // string, and getResponseCode is what actually sends it.
            connection.setRequestMethod("POST");
            //noinspection ConstantConditions
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("charset", "utf-8");
            connection.setDoOutput(true);
            connection.connect();

            int statusCode = connection.getResponseCode();
            Log.d(TAG, "sendHttpRequest: statusCode: " + statusCode);
        }
        catch (ConnectException cException)
        {
            Log.e(TAG, "sendHttpRequest:\nConnectException: " + Log.getStackTraceString(cException));
            if (connection != null)
                connection.disconnect();
            // Retries once; a second ConnectException is only logged and the acknowledgement is
            // given up, with no error reported to the caller.
            if (retrySendRequest)
            {
                retrySendRequest = false;
                sendHttpRequest(requestUrl); // retry
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "sendHttpRequest: IOException: " + Log.getStackTraceString(e));
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void setPreferenceString(String key, String value)
    {
        // getPreferenceString builds the same file name, so the token and userID are read from the
        // file they are stored in.
        String sharedPreferenceId = getPackageName() + ".v2.playerprefs";
        SharedPreferences sharedPref = getSharedPreferences(sharedPreferenceId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String getPreferenceString(String preferenceKey, String defaultValue)
    {
        String sharedPreferenceId = getPackageName() + ".v2.playerprefs";
        SharedPreferences sharedPref = getSharedPreferences(sharedPreferenceId, Context.MODE_PRIVATE);
        return sharedPref.getString(preferenceKey, defaultValue);
    }

    private boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
