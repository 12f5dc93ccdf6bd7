package eu.albetec.viewsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {
    private final Banco banco = new Banco(true);

    private String stringa(int id) {
        return " " + banco.app.getString(id);
    }

    private CanvasView canvas(main_view view, int id) {
        return view.findViewById(id);
    }

    private void assertBarre(main_view view, int id) {
        CanvasView c = canvas(view, id);
        assertTrue(Banco.attendi(() -> c.getBarre().size() > 3, 5000));
        assertTrue("each frame keeps its own bar", c.getBarre().stream().map(b -> b.valore).distinct().count() > 1);
    }

    @Test
    public void oldFormatSensorIsIdentifiedAndRuns() {
        main_view view = banco.mainView(1);
        assertEquals(" Viper", ((Toolbar) view.findViewById(R.id.my_toolbar)).getTitle().toString());
        assertEquals(stringa(R.string.running), banco.sottotitolo());
        assertBarre(view, R.id.signature_canvas1);
        assertBarre(view, R.id.signature_canvas2);
        assertEquals(View.GONE, view.findViewById(R.id.signature_canvas3).getVisibility());
        assertTrue(((TextView) view.findViewById(R.id.temperatura)).getText().toString().startsWith("23"));
        assertEquals("PIR1", canvas(view, R.id.signature_canvas1).titHead);
    }

    @Test
    public void newFormatSensorsShowTwoOrThreeHeads() {
        main_view view = banco.mainView(30);
        assertBarre(view, R.id.signature_canvas2);
        assertEquals(View.GONE, view.findViewById(R.id.signature_canvas3).getVisibility());
        assertEquals("12.6V ", ((TextView) view.findViewById(R.id.batteria)).getText().toString());
        banco.controller.pause().stop().destroy();

        view = banco.mainView(31);
        assertEquals(" Trio", ((Toolbar) view.findViewById(R.id.my_toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.signature_canvas3).getVisibility());
        assertBarre(view, R.id.signature_canvas3);
    }

    @Test
    public void anOpenCoverHidesTheBarsUntilItCloses() {
        main_view view = banco.mainView(30);
        banco.sensore.setCoperchio(true);
        assertTrue(Banco.attendi(() -> view.findViewById(R.id.LCoverOpen).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.signature_canvas1).getVisibility());
        assertTrue(Banco.attendi(() -> banco.sottotitolo().equals(stringa(R.string.coveropen)), 3000));
        banco.sensore.setCoperchio(false);
        assertTrue(Banco.attendi(() -> banco.sottotitolo().equals(stringa(R.string.running)), 5000));
        assertEquals(View.GONE, view.findViewById(R.id.LCoverOpen).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.signature_canvas1).getVisibility());
    }

    @Test
    public void stopAndRun() {
        main_view view = banco.mainView(30);
        view.findViewById(R.id.btnStop).performClick();
        assertEquals(stringa(R.string.no_running), banco.sottotitolo());
        assertEquals(3, (int) last(banco.sensore.inviati()));
        assertTrue(view.findViewById(R.id.btnSetup).isEnabled());
        view.findViewById(R.id.btnStop).performClick();
        assertTrue(Banco.attendi(() -> banco.sottotitolo().equals(stringa(R.string.running)), 5000));
        assertEquals(25, (int) last(banco.sensore.inviati()));
    }

    private static Integer last(List<Integer> l) {
        return l.get(l.size() - 1);
    }

    @Test
    public void theSideSelectorPicksTheSideOfTheNextParameterRequest() {
        main_view view = banco.mainView(3);
        assertEquals(View.VISIBLE, view.findViewById(R.id.sideSelect).getVisibility());
        view.findViewById(R.id.btnStop).performClick();
        view.findViewById(R.id.sideSelect).performClick();
        banco.sensore.svuotaInviati();
        view.findViewById(R.id.btnStop).performClick();
        assertTrue(Banco.attendi(() -> banco.sottotitolo().equals(stringa(R.string.running)), 5000));
        List<Integer> inviati = banco.sensore.inviati();
        assertEquals(28, (int) inviati.get(inviati.indexOf(39) + 1));
    }

    @Test
    public void setupWithoutProgrammingModeSaysSo() {
        main_view view = banco.mainView(30);
        view.findViewById(R.id.btnStop).performClick();
        banco.sensore.imposta(29, new byte[] { 1 });
        view.findViewById(R.id.btnSetup).performClick();
        assertEquals(banco.app.getString(R.string.no_prog_mode), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(banco.app).getNextStartedActivity());
    }

    @Test
    public void anUnknownTypeShowsBadDataAndCloses() {
        main_view view = banco.mainView(99);
        assertTrue(view.isFinishing());
        assertEquals(banco.app.getString(R.string.dati_errati), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDroppedLinkShowsProgressAndReconnects() throws Exception {
        main_view view = banco.mainView(30);
        banco.sensore.svuotaInviati();
        banco.sensore.rifiutaConnessione(true);
        assertTrue(Banco.attendi(() -> view.findViewById(R.id.dialog_progress).getVisibility() == View.VISIBLE, 5000));
        banco.sensore.rifiutaConnessione(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(Banco.attendi(() -> banco.app.getString(R.string.connected_to)
                .equals(((TextView) view.findViewById(R.id.txt_r2)).getText().toString()), 5000));
        assertTrue(socket().isConnected());
        assertTrue("the live view comes back", Banco.attendi(() -> view.findViewById(R.id.dialog_view).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, view.findViewById(R.id.dialog_progress).getVisibility());
        assertTrue("and runs again", Banco.attendi(() -> banco.sensore.inviati().contains(25), 5000));

        // back from Setup or Info, a drop still reconnects
        banco.controller.pause().stop().restart().resume();
        banco.sensore.cadeLink();
        assertTrue(Banco.attendi(() -> socket().isConnected(), 5000));
        assertTrue(Banco.attendi(() -> view.findViewById(R.id.dialog_view).getVisibility() == View.VISIBLE, 5000));
    }

    private static long timer() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void noTimerOutlivesTheScreenEvenAfterAReconnectBeforeIdentification() {
        long prima = timer();
        SensoreFinto finto = new SensoreFinto(30);
        finto.imposta(10, null);
        banco.avvia(finto);
        assertTrue(Banco.attendi(() -> timer() == prima + 2, 5000));
        finto.cadeLink();
        assertTrue(Banco.attendi(() -> socket().isConnected(), 5000));
        Banco.attendi(() -> false, 300);
        banco.controller.pause().stop().destroy();
        assertTrue(Banco.attendi(() -> timer() == prima, 3000));
    }

    @Test
    public void bluetoothOffReturnsToSelect() {
        main_view view = banco.mainView(30);
        view.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Banco.attendi(view::isFinishing, 2000);
        assertTrue(view.isFinishing());
        assertEquals(Select.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    private android.bluetooth.BluetoothSocket socket() {
        try {
            return banco.tbd.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void backAndCancelCloseTheLink() throws Exception {
        main_view view = banco.mainView(30);
        view.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(view.isFinishing());
        assertFalse(socket().isConnected());

        view = banco.mainView(30);
        view.findViewById(R.id.btn_cancel).performClick();
        assertTrue(view.isFinishing());
        assertFalse(socket().isConnected());

        // left while the sensor is out of reach: no retry opens the link afterwards
        main_view fuori = banco.mainView(30);
        banco.sensore.rifiutaConnessione(true);
        assertTrue(Banco.attendi(() -> fuori.findViewById(R.id.dialog_progress).getVisibility() == View.VISIBLE, 5000));
        Banco.attendi(() -> false, 500);
        fuori.getOnBackPressedDispatcher().onBackPressed();
        banco.sensore.rifiutaConnessione(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Banco.attendi(() -> false, 500);
        assertFalse(socket().isConnected());
    }
}
