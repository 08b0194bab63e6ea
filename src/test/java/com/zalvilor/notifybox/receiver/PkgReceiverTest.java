package com.zalvilor.notifybox.receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.core.NotificationInfo;
import com.zalvilor.notifybox.core.NotifyBoxEngine;
import com.zalvilor.notifybox.provider.NotificationContract;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PkgReceiverTest extends AppTestBase {

    private static final String NOTES = "com.example.notes";
    private static final String WHATSAPP = "com.whatsapp";

    @Test
    public void packageAddedAndRemovedReachTheEngine() throws Exception {
        awaitEngineLoad();
        Application app = RuntimeEnvironment.getApplication();
        NotifyBoxEngine engine = (NotifyBoxEngine) NotifyBoxEngine.getInstance();
        installApp(NOTES, "Notes");
        installApp(WHATSAPP, "WhatsApp");
        broadcast(app, Intent.ACTION_PACKAGE_ADDED, NOTES);
        broadcast(app, Intent.ACTION_PACKAGE_ADDED, WHATSAPP);
        broadcast(app, Intent.ACTION_PACKAGE_ADDED, app.getPackageName());

        assertEquals("Notes", engine.getAppInfo(NOTES).getLabel());
        assertFalse(engine.getAppInfo(NOTES).isSelected());
        // WhatsApp is on the default allowed list.
        assertTrue(engine.getAppInfo(WHATSAPP).isSelected());
        assertTrue(engine.getPkgNames().contains(NOTES));
        assertFalse(engine.getPkgNames().contains(app.getPackageName()));

        engine.addNotify(info(NOTES, 1));
        engine.addNotify(info(NOTES, 2));
        engine.addNotify(info(WHATSAPP, 3));
        shadowOf(app.getPackageManager()).deletePackage(NOTES);
        broadcast(app, Intent.ACTION_PACKAGE_REMOVED, NOTES);

        assertNull(engine.getAppInfo(NOTES));
        assertFalse(engine.getPkgNames().contains(NOTES));
        assertEquals(1, engine.getCount());
        assertEquals(1, engine.getGroups().size());
        Cursor c = app.getContentResolver().query(NotificationContract.CONTENT_URI,
                null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    /**
     * Robolectric registers the manifest's receivers without the filter's package scheme, so
     * sendBroadcast finds no match for a package: intent; the manifest's receiver gets it here.
     */
    private static void broadcast(Application app, String action, String pkg) {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, intent);
    }

    private static NotificationInfo info(String pkg, int id) {
        NotificationInfo info = new NotificationInfo();
        info.setPackageName(pkg);
        info.setId(id);
        info.setPostTime(1000L * id);
        info.setTitle("t" + id);
        return info;
    }
}
