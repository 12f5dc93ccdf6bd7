package eu.albetec.viewsensor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The tests' bench: paired devices, the stand-in sensor and the screens as the app joins them. */
class Banco {
    final viewsensor app = (viewsensor) RuntimeEnvironment.getApplication();
    final BluetoothDevice altro = dispositivo("00:11:22:33:44:01", "Cuffie");
    final BluetoothDevice tbd = dispositivo("00:11:22:33:44:02", "TBD 1");
    SensoreFinto sensore;
    ActivityController<main_view> controller;

    Banco(boolean permessi) {
        if (permessi) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        accoppiati(altro, tbd);
    }

    static BluetoothDevice dispositivo(String indirizzo, String nome) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(indirizzo);
        shadowOf(d).setName(nome);
        return d;
    }

    void accoppiati(BluetoothDevice... devices) {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(new LinkedHashSet<>(List.of(devices)));
    }

    Select select() {
        return Robolectric.buildActivity(Select.class).setup().get();
    }

    /** Select, a tap on the sensor's row, and main_view running on the stand-in of that type. */
    main_view mainView(int tipo) {
        avvia(new SensoreFinto(tipo));
        attendi(() -> sottotitolo().equals(" " + app.getString(R.string.running)) || controller.get().isFinishing(), 20000);
        return controller.get();
    }

    /** Select, a tap on the sensor's row, and main_view just started on that stand-in. */
    main_view avvia(SensoreFinto finto) {
        sensore = finto;
        sensore.attacca(tbd);
        Select s = select();
        shadowOf((ListView) s.findViewById(R.id.list)).performItemClick(0);
        controller = Robolectric.buildActivity(main_view.class, shadowOf(s).getNextStartedActivity()).setup();
        return controller.get();
    }

    String sottotitolo() {
        CharSequence s = ((androidx.appcompat.widget.Toolbar) controller.get().findViewById(R.id.my_toolbar)).getSubtitle();
        return s == null ? "" : s.toString();
    }

    /** The screen the last one started, built and shown. */
    <T extends Activity> T avviata(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()))
            intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    static boolean attendi(BooleanSupplier cond, long ms) {
        long fine = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return cond.getAsBoolean();
    }
}
