package com.zalvilor.notifybox.provider;

import android.app.Application;
import android.database.Cursor;

import com.zalvilor.notifybox.AppTestBase;
import com.zalvilor.notifybox.core.NotificationGroup;
import com.zalvilor.notifybox.core.NotificationInfo;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class NotificationListProviderTest extends AppTestBase {

    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storedBoxComesBackAfterRestart() throws Exception {
        awaitEngineLoad();
        installApp(CHAT, "Chat");
        installApp(MAIL, "Mail");
        NotifyBoxEngine engine = (NotifyBoxEngine) NotifyBoxEngine.getController();
        engine.addNotify(info(CHAT, 1, 1000, "hi"));
        engine.addNotify(info(MAIL, 2, 2000, "report"));
        engine.addNotify(info(CHAT, 3, 3000, "again"));
        engine.addNotify(info("com.example.gone", 4, 4000, "lost"));
        engine.restoreNotify(info(CHAT, 1, 1000, "edited"));
        assertEquals(4, rows());

        // A new process: the engine singleton is gone and the app start builds a new one.
        Field instance = NotifyBoxEngine.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        NotifyBoxEngine.getInstance().loadPkgs();
        awaitEngineLoad();

        NotifyBoxEngine again = (NotifyBoxEngine) NotifyBoxEngine.getController();
        assertEquals(3, again.getCount());
        List<String> groups = new ArrayList<>();
        for (NotificationGroup g : again.getGroups()) {
            groups.add(g.getLabel() + "=" + g.items.size());
        }
        assertEquals(List.of(CHAT + "=2", MAIL + "=1"), groups);
        assertEquals(CHAT + ":3", again.getDateGroups().get(0).getItems().get(0).getName());
        NotificationInfo restored = again.getNotify(CHAT + ":1");
        assertEquals("edited", restored.getText());
        assertEquals(1000, restored.getPostTime());
        assertEquals("tag1", restored.getTag());
        assertEquals("0|" + CHAT + "|1", restored.getKey());
        // The row of the app that is no longer installed was dropped.
        assertEquals(3, rows());
    }

    private int rows() {
        Cursor c = app.getContentResolver().query(NotificationContract.CONTENT_URI,
                null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static NotificationInfo info(String pkg, int id, long time, String text) {
        NotificationInfo info = new NotificationInfo();
        info.setPackageName(pkg);
        info.setId(id);
        info.setPostTime(time);
        info.setTitle("t" + id);
        info.setText(text);
        info.setTag("tag" + id);
        info.setKey("0|" + pkg + "|" + id);
        return info;
    }
}
