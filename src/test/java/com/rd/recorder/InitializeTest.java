/*
 * Tests initilize. Given a folder, it creates the folder, recorders made afterwards get a native
 * handle, and debug lines go to recorder.log there only while debugable is on. Without a folder,
 * it creates and reports a default folder under external storage.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class InitializeTest extends RecorderTestBase {

    @Test
    public void initilizeMakesStorageAndLogsWhileDebugable() throws Exception {
        File dir = new File(storage, "videos");
        RecorderManager.initilize(activity, "appkey", "appSecret", "key", "secret", dir.getPath());
        // The folder must exist right after initilize, before any recording.
        assertTrue(dir.isDirectory());
        // The native stand-ins are loaded: each recorder opens a native session.
        PlainCameraPreview view = preparePlain();
        assertTrue((Integer) ReflectionHelpers.getField(view.recorder, "m_nNativeHandle") > 0);

        RecorderManager.setDebugable(true);
        CameraUtils.DebugLog.log("first line");
        RecorderManager.setDebugable(false);
        CameraUtils.DebugLog.log("second line");
        // The first line was logged with debugable on and the second with it off, so only the
        // first may appear in the file.
        String log = new String(Files.readAllBytes(new File(dir, "recorder.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("first line"));
        assertFalse(log.contains("second line"));

        // initilize logs its app key under the LiveUtils tag.
        assertTrue(ShadowLog.getLogsForTag("LiveUtils").toString().contains("initApp key"));
        // After this initialisation, both enable and enableLac report false.
        assertFalse(RecorderManager.enable());
        assertFalse(RecorderManager.enableLac());
    }

    @Test
    public void initilizeWithoutFolderUsesDefault() throws Exception {
        RecorderManager.initilize(activity, "appkey", "appSecret", "key", "secret");
        // The default folder is 17rd/recorder under the external storage root.
        File dir = new File(Environment.getExternalStorageDirectory(), "17rd/recorder");
        assertTrue(dir.isDirectory());
        // getStorageDir returns the absolute path of that default folder.
        assertEquals(dir.getAbsolutePath(), CameraUtils.FileNameUtils.getStorageDir());
    }
}
