package eu.albetec.viewsensor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The start. Robolectric is the app's host here; this class does the host's and the user's part:
 * it pairs the stand-in sensor (stubs/) as "TBD…" beside another paired device, grants the
 * Bluetooth permissions, starts Select, taps the sensor's row and keeps main_view running a few
 * seconds. It prints what each screen shows and saves a picture of each under target/.
 * mvn -q test -Dtest=Avvio -Dtipo=30 (the type the stand-in identifies as)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

    @Test
    public void avvia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice altro = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(altro).setName("Cuffie");
        BluetoothDevice tbd = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(tbd).setName("TBD Sensore");
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter())
                .setBondedDevices(new LinkedHashSet<>(List.of(altro, tbd)));
        new SensoreFinto(Integer.getInteger("tipo", 30)).attacca(tbd);

        Select select = Robolectric.buildActivity(Select.class).setup().visible().get();
        Toolbar bar = select.findViewById(R.id.my_toolbar);
        System.out.println("Select: " + bar.getTitle() + " |" + bar.getSubtitle());
        ListView list = select.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) System.out.println("  row " + i + ": " + list.getItemAtPosition(i));
        foto(select, "select.png");
        shadowOf(list).performItemClick(0);

        ActivityController<main_view> controller =
                Robolectric.buildActivity(main_view.class, shadowOf(select).getNextStartedActivity()).setup().visible();
        main_view view = controller.get();
        String ultimo = "";
        long fine = System.currentTimeMillis() + 14000;
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle();
            String ora = testo(view, R.id.txt_r1) + " | " + testo(view, R.id.txt_r2) + " | " + testo(view, R.id.txt_r3);
            if (view.findViewById(R.id.dialog_progress).getVisibility() == View.VISIBLE && !ora.equals(ultimo))
                System.out.println("main_view progress: " + (ultimo = ora));
            Thread.sleep(20);
        }
        bar = view.findViewById(R.id.my_toolbar);
        System.out.println("main_view: " + bar.getTitle() + " |" + bar.getSubtitle()
                + " | battery " + testo(view, R.id.batteria) + " | temperature " + testo(view, R.id.temperatura));
        foto(view, "main_view.png");
        controller.pause().stop().destroy();
    }

    private static String testo(Activity a, int id) {
        TextView t = a.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
    }

    private static void foto(Activity a, String nome) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream("target/" + nome)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: target/" + nome);
    }
}
