package eu.albetec.viewsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Banco banco = new Banco(true);
    private main_view view;

    private <T extends Activity> T apri(Class<T> cls) {
        view.findViewById(R.id.btnSetup).performClick();
        banco.sensore.svuotaInviati();
        return banco.avviata(cls);
    }

    private <T extends Activity> T apri(int tipo, Class<T> cls) {
        view = banco.mainView(tipo);
        view.findViewById(R.id.btnStop).performClick();
        return apri(cls);
    }

    private static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Leaves the screen with back and answers the question, if one comes. */
    private static void esci(Activity a, Integer risposta) {
        ((androidx.activity.ComponentActivity) a).getOnBackPressedDispatcher().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (risposta == null) assertNull("unchanged closes without asking", ask);
        else ask.getButton(risposta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    private void assertInviato(int... atteso) {
        List<Integer> inviati = banco.sensore.inviati();
        assertEquals(atteso.length, inviati.size());
        for (int i = 0; i < atteso.length; i++) assertEquals("byte " + i, atteso[i], (int) inviati.get(i));
    }

    @Test
    public void setupAShowsTheSetupAndSendsAChangeOnYes() {
        setup_a a = apri(30, setup_a.class);
        assertEquals(banco.app.getString(R.string.led_allarm_on), testo(a, R.id.txtLed));
        a.findViewById(R.id.txtLed).performClick();
        a.onItemClick(null, null, 0, 0);
        assertEquals(banco.app.getString(R.string.led_allarm_off), testo(a, R.id.txtLed));
        a.findViewById(R.id.txtSens2).performClick();
        a.onItemClick(null, null, 3, 0);
        char[] atteso = banco.sensore.setup().clone();
        atteso[0] &= ~4;
        atteso[7] = 15;
        esci(a, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Banco.attendi(() -> banco.app.getString(R.string.setup_ok).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertArrayEquals(atteso, banco.sensore.setup());
        assertEquals(List.of(30, 12), banco.sensore.inviati().subList(0, 2));
        CanvasView testa2 = view.findViewById(R.id.signature_canvas2);
        assertTrue("main_view reads the new setup back", Banco.attendi(() -> " 15%".equals(testa2.titIntegr), 3000));
    }

    @Test
    public void setupAReportsAFailureWithoutAcknowledgement() {
        setup_a a = apri(30, setup_a.class);
        banco.sensore.imposta(30, null);
        a.findViewById(R.id.txtDir).performClick();
        a.onItemClick(null, null, 1, 0);
        long inizio = System.currentTimeMillis();
        esci(a, DialogInterface.BUTTON_POSITIVE);
        assertTrue("the screen does not freeze while it waits", System.currentTimeMillis() - inizio < 2000);
        assertTrue(Banco.attendi(() -> banco.app.getString(R.string.setup_fail).equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    @Test
    public void setupAClosesSilentlyWhenUnchangedAndSendsNothingOnNo() {
        setup_a a = apri(31, setup_a.class);
        esci(a, null);
        assertTrue(banco.sensore.inviati().isEmpty());
        a = apri(setup_a.class);
        a.findViewById(R.id.txtSens3).performClick();
        a.onItemClick(null, null, 20, 0);
        assertTrue(testo(a, R.id.txtSens3).endsWith(" 100%"));
        esci(a, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(banco.app.getString(R.string.setup_ko), ShadowToast.getTextOfLatestToast());
        assertTrue(banco.sensore.inviati().isEmpty());
    }

    @Test
    public void monolithHeightOneForcesPetOff() {
        setup_a a = apri(32, setup_a.class);
        a.findViewById(R.id.txtTipoPet).performClick();
        a.onItemClick(null, null, 1, 0);
        a.findViewById(R.id.txtTipoAlt).performClick();
        a.onItemClick(null, null, 1, 0);
        assertEquals(banco.app.getString(R.string.tipo_pet_off), testo(a, R.id.txtTipoPet));
        assertFalse(a.findViewById(R.id.txtTipoPet).isEnabled());
    }

    @Test
    public void setupMoskitoSendsAChangedSetupAndClosesSilentlyOtherwise() {
        setup_moskito m = apri(3, setup_moskito.class);
        assertEquals(50, ((SeekBar) m.findViewById(R.id.trimSx)).getProgress());
        assertEquals(3, ((SeekBar) m.findViewById(R.id.valQuiete)).getProgress());
        esci(m, null);
        assertTrue(banco.sensore.inviati().isEmpty());

        m = apri(setup_moskito.class);
        ((SeekBar) m.findViewById(R.id.trimSx)).setProgress(80);
        esci(m, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(30, 8, 0x05, 0, 30, 204, 127, 127, 0x15, 0), banco.sensore.inviati().subList(0, 10));
    }

    @Test
    public void setupViperOpensForItsType() {
        assertFalse(apri(1, setup_viper.class).isFinishing());
    }

    @Test
    public void setupRoundTripGivesBackTheLoadedBytes() {
        char[] due = { 0x55, 0x1B, 12, 1, 2, 0, 50, 60, 70, 2, 0, 0 };
        char[] tre = { 0x04, 0x02, 18, 1, 2, 3, 50, 60, 70, 3, 0, 0 };
        for (char[] dati : new char[][] { due, tre }) {
            setup_t s = new setup_t();
            s.NumHead = dati == due ? 2 : 3;
            s.MaxLenQuiete = dati == due ? 3 : 5;
            s.loadNew(dati);
            assertFalse(s.SaveNew());
            assertArrayEquals(dati, s.sdatiConf);
        }
    }
}
