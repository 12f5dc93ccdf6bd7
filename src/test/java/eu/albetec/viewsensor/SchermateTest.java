package eu.albetec.viewsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchermateTest {
    private final Banco banco = new Banco(true);

    private static ListView lista(android.app.Activity a) {
        return a.findViewById(R.id.list);
    }

    @Test
    public void infoListsTheCountersOrSaysTheyDidNotCome() {
        main_view view = banco.mainView(30);
        view.findViewById(R.id.btnStop).performClick();
        view.findViewById(R.id.btnInfo).performClick();
        info_contatori info = banco.avviata(info_contatori.class);
        assertTrue(((TextView) info.findViewById(R.id.txtInfo)).getText().toString().contains("Duo"));
        assertEquals(4, lista(info).getCount());
        assertTrue(lista(info).getItemAtPosition(0).toString().startsWith("1: "));

        banco.sensore.imposta(33, null);
        view.findViewById(R.id.btnInfo).performClick();
        info = banco.avviata(info_contatori.class);
        assertEquals(List.of(banco.app.getString(R.string.no_contatori)), List.of(lista(info).getItemAtPosition(0)));
    }

    @Test
    public void techModeShowsTheConfigurationAndSendsTheTestCommands() {
        banco.app.set_InTechTest(true);
        main_view view = banco.mainView(30);
        assertTrue(banco.sensore.inviati().contains(27));
        view.findViewById(R.id.btnStop).performClick();
        Menu menu = ((Toolbar) view.findViewById(R.id.my_toolbar)).getMenu();
        menu.performIdentifierAction(R.id.m_dispconf, 0);
        TechTest tech = banco.avviata(TechTest.class);
        assertEquals(12, lista(tech).getCount());
        assertTrue(lista(tech).getItemAtPosition(0).toString().startsWith("0: "));

        banco.sensore.imposta(34, new byte[] { 1, 2, 3, 4, 5 });
        menu.performIdentifierAction(R.id.m_dispconf, 0);
        assertEquals("Sensore non supportato", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.m_0, 0);
        List<Integer> inviati = banco.sensore.inviati();
        assertEquals(40, (int) inviati.get(inviati.size() - 1));
    }

    @Test
    public void scanListsFoundSensorsAndBondsTheTappedOne() {
        Select select = banco.select();
        select.findViewById(R.id.not_in_list).performClick();
        ActivityController<Scan> controller = Robolectric.buildActivity(Scan.class, shadowOf(select).getNextStartedActivity()).setup();
        Scan scan = controller.get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice nuovo = Banco.dispositivo("00:11:22:33:44:09", "TBD 9");
        shadowOf(nuovo).setCreatedBond(true);
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, Banco.dispositivo("00:11:22:33:44:08", "Phone")));
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nuovo));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lista(scan).getCount());

        shadowOf(lista(scan)).performItemClick(0);
        assertEquals(BluetoothDevice.BOND_BONDED, nuovo.getBondState());
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, nuovo)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(adapter.isDiscovering());
    }
}
