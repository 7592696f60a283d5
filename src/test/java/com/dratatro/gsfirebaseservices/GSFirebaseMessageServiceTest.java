package com.dratatro.gsfirebaseservices;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSFirebaseMessageServiceTest
{
    @Test
    public void serviceRunsAsTheAppWithItsResourceIds()
    {
        GSFirebaseMessageService service = Robolectric.buildService(GSFirebaseMessageService.class).create().get();
        assertEquals("com.dratatro.desibeats", service.getPackageName());
        assertEquals("ic_notification", service.getResources().getResourceEntryName(R.drawable.ic_notification));
    }
}
