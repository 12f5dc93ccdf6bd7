package eu.albetec.viewsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BltTest {
    private final List<String> eventi = new ArrayList<>();
    private final List<Integer> frame = new ArrayList<>();
    private SensoreFinto sensore;
    private BluetoothDevice device;
    private Blt blt;

    /** Records the callbacks; onByte reads the frame as main_view does. */
    private final Blt.CommunicationCallback cb = new Blt.CommunicationCallback() {
        public void onConnect(BluetoothDevice d) { eventi.add("connect"); }
        public void onDisconnect(BluetoothDevice d, String m) { eventi.add("disconnect"); }
        public void onError(String m) { eventi.add("error"); }
        public void onConnectError(BluetoothDevice d, String m) { eventi.add("connectError " + m); }
        public void onByte() {
            blt.StopCattura();
            frame.add(blt.Ricevi() ? blt.NByte : -1);
            blt.StartCattura();
        }
    };

    @Before
    public void prepara() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Set.of(device));
        sensore = new SensoreFinto(30);
        sensore.attacca(device);
        blt = new Blt(app);
        blt.InitVar();
        blt.setCommunicationCallback(cb);
    }

    @After
    public void chiudi() {
        blt.disconnect();
    }

    private void connetti() {
        blt.connectToDevice(blt.getPairedDevices().get(0));
        assertTrue(Banco.attendi(() -> eventi.contains("connect"), 3000));
    }

    @Test
    public void rispostaRiempieRxBuf() throws Exception {
        connetti();
        assertTrue(blt.InviaCmd((byte) 10));
        assertEquals(10, blt.NByte);
        assertEquals(30, blt.RxBuf[0]);
        assertEquals(0x0F, blt.RxBuf[9]);
        assertTrue(blt.InviaCmd((byte) 28));
        assertEquals(14, blt.NByte);
        assertEquals(60, blt.RxBuf[2]);
        sensore.setCoperchio(true);
        assertTrue(blt.InviaCmd((byte) 26));
        assertEquals(1, blt.NByte);
        assertEquals(1, blt.RxBuf[0]);
    }

    @Test
    public void ricevereNienteDaFalse() throws Exception {
        connetti();
        assertFalse(blt.InviaCmd((byte) 40));
        assertEquals(0, blt.NByte);
        assertEquals(List.of(40), sensore.inviati());
    }

    @Test
    public void clearInBufferScarta() throws Exception {
        connetti();
        blt.Invia((byte) 10);
        assertTrue(blt.DataAvailable());
        blt.ClearInBuffer();
        assertFalse(blt.DataAvailable());
        assertTrue(blt.InviaCmd((byte) 26));
        assertEquals(1, blt.NByte);
    }

    @Test
    public void readByteXVedeIl6() throws Exception {
        connetti();
        char[] nuovo = {0x05, 0x08, 18, 1, 1, 1, 40, 50, 90, 3, 0, 0};
        blt.Invia((byte) 30);
        blt.Invia((byte) 12);
        for (char c : nuovo) blt.Invia((byte) c);
        assertTrue(blt.ReadByteX(1000, 6));
        assertArrayEquals(nuovo, sensore.setup());

        sensore.imposta(30, null);
        blt.Invia((byte) 30);
        blt.Invia((byte) 0);
        long t = System.currentTimeMillis();
        assertFalse(blt.ReadByteX(300, 6));
        assertTrue(System.currentTimeMillis() - t >= 300);
    }

    @Test
    public void catturaUnOnBytePerFrame() throws Exception {
        connetti();
        blt.StartCattura();
        blt.Invia((byte) 25);
        Banco.attendi(() -> false, 1000);
        blt.Invia((byte) 3);
        // capture still on: frames already in the socket get their onByte too
        assertTrue(Banco.attendi(() -> !blt.DataAvailable(), 1000));
        Banco.attendi(() -> false, 100);
        blt.StopCattura();
        assertTrue(blt.InviaCmd((byte) 33));
        int n = frame.size();
        assertEquals((blt.RxBuf[0] << 8) + blt.RxBuf[1], n);
        assertTrue("frames: " + n, n >= 4);
        for (int len : frame) assertEquals(7, len);

        blt.Invia((byte) 25);
        assertTrue(Banco.attendi(() -> blt.DataAvailable(), 2000));
        Banco.attendi(() -> false, 300);
        assertEquals(n, frame.size());
        // 3 stops the frames at once, so nothing comes in after ClearInBuffer
        blt.Invia((byte) 3);
        blt.ClearInBuffer();
        Banco.attendi(() -> false, 300);
        assertFalse(blt.DataAvailable());
    }

    @Test
    public void connessioneFallita() throws Exception {
        sensore.rifiutaConnessione(true);
        blt.connectToDevice(device);
        assertTrue(Banco.attendi(() -> !eventi.isEmpty(), 3000));
        assertEquals(List.of("connectError Connessione rifiutata"), eventi);
    }

    @Test
    public void linkCadutoEDisconnect() throws Exception {
        connetti();
        sensore.cadeLink();
        assertTrue(Banco.attendi(() -> eventi.contains("disconnect"), 3000));
        // main_view reconnects from onDisconnect
        blt.connectToDevice(device);
        assertTrue(Banco.attendi(() -> eventi.size() == 3, 3000));
        assertEquals(List.of("connect", "disconnect", "connect"), eventi);
        assertTrue(blt.InviaCmd((byte) 10));

        blt.disconnect();
        Banco.attendi(() -> false, 300);
        assertEquals(3, eventi.size());
    }
}
