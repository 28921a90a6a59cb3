/*
 * Launches MainActivity under Robolectric after granting the location, Bluetooth and notification
 * permissions, enabling the default adapter and creating both services. The services' binders are
 * registered so the app's bindService calls receive them. Tests drive the app through open, settle
 * and waitFor, which run the main looper with 10 ms sleeps in between: settle for 40 passes,
 * waitFor for up to 20 seconds. close destroys the activity, disconnects both services and clears
 * bootloader mode, so later tests do not inherit it.
 */
package com.bribevia.zlogbook.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.services.BluetoothLeService;
import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;
import com.bribevia.zlogbook.services.ZSosService;
import com.bribevia.zlogbook.services.ZSosServiceBinder;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the Android system that hosts the app; Robolectric plays the phone. It does only the
 * host's part: the user grants the permissions the app asks for and has Bluetooth on, the app's
 * services are created and handed to bindService as Android would (Robolectric does not create bound
 * services), MainActivity is launched, and the main looper is run while the app's own threads work.
 */
public final class AppHost implements AutoCloseable {

    private final ActivityController<MainActivity> controller;

    private AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService bluetoothLeService = Robolectric.buildService(BluetoothLeService.class).create().get();
        MessageReceiverService messageReceiverService = Robolectric.buildService(MessageReceiverService.class).create().get();
        bindable(app, BluetoothLeService.class, bluetoothLeService.onBind(null));
        bindable(app, MessageReceiverService.class, new ZSosServiceBinder<>(messageReceiverService));
        messageReceiverService.onBind(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    private static void bindable(Application app, Class<? extends ZSosService> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Starts the app as a user does from the launcher. */
    public static AppHost launch() {
        return new AppHost();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Runs the main looper for a while, as the app's listeners and write queue work on their own threads. */
    public void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Taps a bottom navigation item. */
    public void open(int navigationItemId) {
        BottomNavigationView navigation = activity().findViewById(R.id.nav_view);
        navigation.findViewById(navigationItemId).performClick();
        settle();
    }

    /** Draws the window into target/screens/NAME.png (needs the native graphics mode). */
    public File screenshot(String name) throws IOException {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The user leaves the app and its process ends: the activity is destroyed and the services die. */
    @Override
    public void close() {
        controller.pause().stop().destroy();
        settle();
        ServiceDeclaration.getInstance(MessageReceiverService.class).connection.onServiceDisconnected(null);
        ServiceDeclaration.getInstance(BluetoothLeService.class).connection.onServiceDisconnected(null);
        // what the dead process held goes with it
        ((List<?>) ReflectionHelpers.getField(ServiceDeclaration.getInstance(BluetoothLeService.class), "onServiceDisconnectedListeners")).clear();
        BluetoothLeService.setBootloaderMode(false);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
