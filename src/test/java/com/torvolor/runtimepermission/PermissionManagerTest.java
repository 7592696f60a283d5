/*
 * Checks that a PermissionManager request hands Dexter's answer to the caller's own listener. It
 * uses a plain Activity as the game and asks for POST_NOTIFICATIONS twice. HostExample.answer
 * denies the first request and grants the second, and the shared listener records each outcome.
 */
package com.torvolor.runtimepermission;

import static com.dratatro.desibeats.HostExample.answer;
import static com.dratatro.desibeats.HostExample.listener;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest
{
    @Test
    public void denialAndGrantReachTheCallersListener()
    {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        new PermissionManager(game).requestPermissionGranted(Manifest.permission.POST_NOTIFICATIONS, listener(heard));
        // Denying grants nothing, so the second request is asked again rather than answered by a
        // permission already held.
        answer(RuntimeEnvironment.getApplication(), false);
        new PermissionManager(game).requestPermissionGranted(Manifest.permission.POST_NOTIFICATIONS, listener(heard));
        answer(RuntimeEnvironment.getApplication(), true);
        // The order proves each answer reached the listener exactly once and in turn.
        assertEquals(List.of("denied android.permission.POST_NOTIFICATIONS", "granted android.permission.POST_NOTIFICATIONS"), heard);
    }
}
