package com.example.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void startShowsMainScreenAndAsksForCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.textView));
        assertNotNull(scanButton(activity));
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, activity.getVersionNumber());
        assertEquals("1.0", activity.getVersionName());
    }

    @Test
    public void scanOpensScannerWithCameraAndPauseStopsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Camera camera = scan(controller.get());

        assertFalse(shadowOf(camera).isReleased());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    static Button scanButton(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /** Clicks the scan button and waits until the scanner view has its camera; returns that camera. */
    static Camera scan(MainActivity activity) {
        scanButton(activity).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ZXingScannerView scanner = (ZXingScannerView) content.getChildAt(0);
        waitFor(() -> ReflectionHelpers.getField(scanner, "mCameraWrapper") != null);
        CameraWrapper wrapper = ReflectionHelpers.getField(scanner, "mCameraWrapper");
        return wrapper.mCamera;
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
