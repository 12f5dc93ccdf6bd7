package eu.albetec.viewsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    @Test
    public void listsTbdSensorsAndOpensTheTappedOneByItsPairedIndex() {
        Banco banco = new Banco(true);
        BluetoothDevice tbd2 = Banco.dispositivo("00:11:22:33:44:05", "TBD 2");
        banco.accoppiati(banco.altro, banco.tbd, Banco.dispositivo("00:11:22:33:44:04", "Mouse"), tbd2, Banco.dispositivo("00:11:22:33:44:06", null));
        Select select = banco.select();
        Toolbar bar = select.findViewById(R.id.my_toolbar);
        assertEquals(" View Sensor (v3.04)", bar.getSubtitle().toString());
        ListView list = select.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("TBD 2", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(main_view.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("pos", -1));
        assertTrue(select.isFinishing());
    }

    @Test
    public void aLongEnoughPullRebuildsTheList() {
        Banco banco = new Banco(true);
        Select select = banco.select();
        ListView list = select.findViewById(R.id.list);
        MyPullToRefresh pull = select.findViewById(R.id.pull_to_refresh);
        banco.accoppiati(banco.altro, banco.tbd, Banco.dispositivo("00:11:22:33:44:03", "TBD 2"), Banco.dispositivo("00:11:22:33:44:06", null));

        tira(pull, 300);
        assertEquals(1, list.getCount());
        tira(pull, 600);
        assertEquals(2, list.getCount());
        banco.accoppiati(banco.tbd);
        tira(pull, 600);
        assertEquals("a second pull refreshes again", 1, list.getCount());
    }

    private static void tira(MyPullToRefresh pull, float distanza) {
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + distanza, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + distanza, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothOffDisablesTheListAndOnRebuildsIt() {
        Banco banco = new Banco(true);
        Select select = banco.select();
        ListView list = select.findViewById(R.id.list);
        select.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isEnabled());
        assertEquals("Turn on bluetooth", ShadowToast.getTextOfLatestToast());

        banco.accoppiati(banco.tbd, Banco.dispositivo("00:11:22:33:44:03", "TBD 2"));
        select.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isEnabled());
        assertEquals(2, list.getCount());
    }

    @Test
    public void withoutConnectPermissionTheListStaysEmpty() {
        Select select = new Banco(false).select();
        assertEquals(0, ((ListView) select.findViewById(R.id.list)).getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permessi di accesso al Bluetooth negati"));
    }
}
