package com.example.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    private int status;
    private String body;
    private String requestPath;
    private String requestAccept;

    @Before
    public void addBackCameraAndServer() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestPath = exchange.getRequestURI().getPath();
            requestAccept = exchange.getRequestHeaders().getFirst("Accept");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("verification.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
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
        Camera camera = camera(scan(controller.get()));

        assertFalse(shadowOf(camera).isReleased());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void verifyExpiredVersionShowsRecordAndAsksForNewVersion() throws Exception {
        status = 200;
        body = "{\"resultat\":\"30-06-2026NIF 4000000123 - Boutique Exemple\"}";
        verify("FAC2026000123");

        assertEquals("/obr/rest/contribuable/infos/011.0FAC2026000123", requestPath);
        assertEquals("application/json", requestAccept);
        assertEquals("NIF 4000000123 - Boutique Exemple\n Veuillez telecharger une nouvelle version",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresShowTheirOwnMessage() throws Exception {
        body = "";
        status = 404;
        assertEquals("Erreur client. Réessayez!", verify("FAC1"));
        status = 500;
        assertEquals("Erreur serveur. Réessayez!", verify("FAC1"));

        server.stop(0);
        assertEquals("Le serveur est hors connexion réseau. Réessayez ou contactez les services OBR", verify("FAC1"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Votre mobile est hors connexion réseau ", verify("FAC1"));
    }

    @Test
    public void verifyWaitsForASlowConnection() throws Exception {
        status = 404;
        body = "";
        assertEquals("Erreur client. Réessayez!", verify("FAC1")); // a fast server; this also loads the classes
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // A full accept queue drops the app's first SYN: it connects a second later, as on a slow network.
            int queued = 0;
            try {
                while (true) {
                    new Socket().connect(busy.getLocalSocketAddress(), 100);
                    queued++;
                }
            } catch (SocketTimeoutException full) {
            }
            int fillers = queued;
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    for (int i = 0; i < fillers; i++) busy.accept();
                    Socket app = busy.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(app.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                    }
                    app.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                    app.close();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            System.setProperty("verification.server", "http://127.0.0.1:" + busy.getLocalPort());
            assertEquals("Erreur client. Réessayez!", verify("FAC1"));
        }
    }

    /** Scans a QR code of the text as a camera frame and returns the main screen's text once the answer is shown. */
    static String verify(String qrText) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ZXingScannerView scanner = scan(activity);
        Camera camera = camera(scanner);
        shadowOf(Looper.getMainLooper()).idle();

        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect frame = scanner.getFramingRectInPreview(size.width, size.height);
        int side = Math.min(frame.width(), frame.height());
        BitMatrix qr = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) nv21[(frame.top + y) * size.width + frame.left + x] = 0;
            }
        }
        scanner.onPreviewFrame(nv21, camera);

        waitFor(() -> activity.findViewById(R.id.textView) != null);
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    static Button scanButton(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /** Clicks the scan button and waits until the scanner view that it shows has its camera. */
    static ZXingScannerView scan(MainActivity activity) {
        scanButton(activity).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ZXingScannerView scanner = (ZXingScannerView) content.getChildAt(0);
        waitFor(() -> ReflectionHelpers.getField(scanner, "mCameraWrapper") != null);
        return scanner;
    }

    static Camera camera(ZXingScannerView scanner) {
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
