package com.zalteno.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyVpnServiceTest {
    private ServiceController<MyVpnService> controller;
    private MyVpnService service;

    @Before
    public void createService() {
        controller = Robolectric.buildService(MyVpnService.class).create();
        service = controller.get();
    }

    private void deliver(String action) {
        controller.withIntent(new Intent(action)).startCommand(0, 1);
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void stopTellsTheEngineAndStopsTheService() throws Exception {
        deliver("STOP");

        assertTrue(read(new File(service.getFilesDir(), "vpn_log.txt")).contains("stopped"));
        assertFalse(MyVpnService.isVpnRunning());
        assertEquals(0, MyVpnService.getVpnStartTime());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void writeLogAppendsAndStartsAnewPastTwoMebibytes() throws Exception {
        File log = new File(service.getExternalCacheDir(), "service_log.txt");
        MyVpnService.writeLog("first line");
        assertTrue(read(log).contains("first line"));

        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            big.setLength(2 * 1024 * 1024 + 1);
        }
        MyVpnService.writeLog("after the limit");
        String content = read(log);
        assertFalse(content.contains("first line"));
        assertTrue(content.contains("after the limit"));
        assertTrue(log.length() < 1024);
    }

    @Test
    public void taskRemovalPostsTheForegroundNotificationAgain() {
        deliver("STOP");
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onTaskRemoved(null);

        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
    }
}
