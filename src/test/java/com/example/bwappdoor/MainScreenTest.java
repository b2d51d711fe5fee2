package com.example.bwappdoor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    static final String CONFIG_JSON = "{\"BL\":[{\"PN\":\"com.tencent.mm\"},{\"FN\":\"工具\",\"C\":[{\"PN\":\"com.x.calc\"},{\"PN\":\"com.x.note\"}]}],"
            + "\"EL\":[\"com.x.note\"],\"A\":{},\"B\":[]}";

    @Test
    public void startShowsGridAndOpenedBar() throws Exception {
        installApp("com.tencent.mm", "微信", true, false);
        installApp("com.x.calc", "计算器", true, false);
        installApp("com.x.note", "便签", true, false);
        writeConfig(CONFIG_JSON);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity activity = controller.get();
        assertEquals(2, activity.gridAdapter.getCount());
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.black_enabled);
        assertEquals(1, bar.getChildCount());
        assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
