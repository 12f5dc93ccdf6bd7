/*
 * Runs the live screen for a sensor reached over Bluetooth. onCreate connects to the paired device
 * chosen by index, and a two-second probe timer then identifies the sensor through DoInitConf2.
 * Operate hands control to timer18_Tick, which each second polls parameters, shows the cover
 * warning or starts capture. While capture runs, onByte decodes each received packet into Barra
 * objects and draws them on up to three CanvasView panels, or records peak integrals after a setup
 * screen is opened. TipoOper, InRun, CoverOpen and InUscita are shared by the timers, the Blt
 * callbacks and the buttons; disconnects are retried unless the screen is stopping.
 */
package eu.albetec.viewsensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity registers itself with Blt as its communication callback in onCreate, so connection
 * events and received packets arrive in the methods below.
 */
public class main_view extends AppCompatActivity implements Blt.CommunicationCallback {
    private boolean registered = false;
    /**
     * These are the values of TipoOper that timer18_Tick steps through. TO_start polls the sensor,
     * TO_cover toggles the cover text colour and returns to TO_start, and TO_stop calls
     * NotOperate. TO_run and TO_null do nothing in the tick, because during TO_run the packets are
     * handled by onByte.
     */
    public static final byte TO_null = 0;
    public static final byte TO_start = 1;
    public static final byte TO_cover = 2;
    public static final byte TO_run = 3;
    public static final byte TO_stop = 4;
    /**
     * Counts taps on Setup and Info. Only the tap that raises it to 1 opens a screen, so a quick
     * double tap launches one screen, not two. DoSetup and DoInfo put it back to 0.
     */
    private int InForm = 0;
    /**
     * True from Operate until NotOperate. btnStop toggles it, and SetBtns uses it to choose
     * between the Run and Stop layouts.
     */
    private boolean InRun = false;
    /**
     * BltTrovato is set by the init probe when the sensor first answers. InUscita turns off
     * auto-reconnect while the screen is stopped or the user is leaving. InSetup makes onByte
     * track peak integrals instead of drawing bars.
     */
    private boolean BltTrovato,  InUscita, InitSens, CoverOpen, InSetup, stcolor;
    boolean InTechTest;
    /**
     * Holds one of the TO_ constants. It is written by Operate, NotOperate, onByte and the tick
     * itself, and read only by timer18_Tick.
     */
    private int TipoOper;
    private Button btnStop, btnSetup, btnInfo;
    private CanvasView Canvas1, Canvas2, Canvas3;
    private LinearLayout LLCoverOpen;
    private TextView TxtCOpen, tBatteria, tTemperatura, tSide;
    private Sensore sensore;
    Timer timerConf, timer18;
    /**
     * The same three instances are refilled from every packet before being handed to the matching
     * canvas through AddBarr.
     */
    private final Barra barra1 = new Barra();
    private final Barra barra2 = new Barra();
    private final Barra barra3 = new Barra();

    private Blt blt;
    /**
     * Side selection, cycled 1, 2, 0, 1 by taps on tSide. The polling code sends it as command
     * byte numSide + 37, so 37, 38 or 39.
     */
    private int numSide;
    Menu menu;

    MenuItem menuIt;
    /**
     * Highest integral seen per head while InSetup is true; the values only grow, updated in
     * onByteNewFormatSetup2 and onByteNewFormatSetup3.
     */
    public int valHead1, valHead2, valHead3;
    Locale loc;
    Toolbar myToolbar;

    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks up the chosen style.
        setTheme(((viewsensor)getApplication()).get_CurrStyle());

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_view);
        // A fresh Sensore is created for each visit to this screen and stored in the application
        // together with this activity, so both can be reached through viewsensor.
        sensore = new Sensore();
        ((viewsensor) this.getApplication()).set_sensore(sensore);
        ((viewsensor) this.getApplication()).set_view(this);
        loc = Locale.getDefault();

        BltTrovato  = false;
        InUscita = false;
        InTechTest = ((viewsensor)this.getApplication()).get_InTechTest();

        myToolbar =  findViewById(R.id.my_toolbar);
        Canvas1 = findViewById(R.id.signature_canvas1);
        Canvas2 = findViewById(R.id.signature_canvas2);
        Canvas3 = findViewById(R.id.signature_canvas3);

        btnStop = findViewById(R.id.btnStop);
        btnSetup = findViewById(R.id.btnSetup);
        btnInfo = findViewById(R.id.btnInfo);
        LLCoverOpen = findViewById(R.id.LCoverOpen);
        TxtCOpen = findViewById(R.id.TCoverOpen);
        tBatteria = findViewById(R.id.batteria);
        tTemperatura = findViewById(R.id.temperatura);
        tSide = findViewById(R.id.sideSelect);
        numSide = 1;
        tBatteria.setVisibility(View.INVISIBLE);
        tTemperatura.setVisibility(View.INVISIBLE);
        tSide.setVisibility(View.INVISIBLE);
        myToolbar.setTitle(  ((viewsensor)this.getApplication()).get_AppTitolo());
        myToolbar.setSubtitle(  ((viewsensor)this.getApplication()).get_AppSottoTitolo());

        btnSetup.setOnClickListener(v -> {
            InForm++;
            if(InForm == 1) DoSetup();
        });
        btnInfo.setOnClickListener(v -> {
            InForm++;
            if(InForm == 1) DoInfo();
        });

        // Stop, Setup and Info stay hidden and disabled until the sensor is identified; Operate
        // then reveals them through SetBtns.
        btnStop.setEnabled(false);
        btnStop.setVisibility(View.INVISIBLE);
        btnSetup.setEnabled(false);
        btnSetup.setVisibility(View.GONE);
        btnInfo.setEnabled(false);
        btnInfo.setVisibility(View.GONE);

        // Without the shared Blt instance or the intent extras there is nothing to connect to, so
        // the screen closes at once.
        blt = ((viewsensor) getApplication()).get_blt();
        if(blt == null) {
            finish();
            return;
        }
        LLCoverOpen.setVisibility(View.GONE);
        // The Blt state is reset and this activity set as its callback before connecting, so the
        // connect events reach onConnect.
        blt.InitVar();
        blt.setCommunicationCallback(this);

        Bundle extras = getIntent().getExtras();
        if(extras == null){
            finish();
            return;
        }
        // pos indexes the paired-device list; the same entry supplies the name shown on the
        // progress panel and the device to connect to.
        int pos = extras.getInt("pos");

        SetTitoloProg(blt.getPairedDevices().get(pos).getName());
        blt.connectToDevice(blt.getPairedDevices().get(pos));
        TipoOper = TO_null;

        // Ticks every second after a two-second delay; each tick is moved onto the UI thread, so
        // timer18_Tick can touch views directly.
        timer18 = new Timer();
        timer18.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(timer18_Tick);
            }
        }, 2000, 1000);

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> DoDisconnetti());
        btnStop.setOnClickListener(v -> {
            if (InRun)  NotOperate(); else Operate();
        });
        // Wraps the side from 2 back to 0, so one tap from the initial 1 gives 2, the next gives
        // 0, and the next gives 1 again.
        tSide.setOnClickListener(v -> {
            numSide++;
            if(numSide > 2) numSide = 0;
            switch (numSide) {
                case 0:
                    tSide.setBackgroundResource(R.drawable.sidesx);
                    break;
                case 1:
                    tSide.setBackgroundResource(R.drawable.sidecx);
                    break;
                case 2:
                    tSide.setBackgroundResource(R.drawable.sidedx);
                    break;
                default:
                    break;
            }
        });

        // The tech menu adds a configuration entry and items that send the raw bytes 40 to 44
        // straight to the sensor.
        if(InTechTest) {
            myToolbar.inflateMenu(R.menu.menu_tech);
            menuIt = myToolbar.getMenu().findItem(R.id.m_exit);
            myToolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.m_exit)
                    finish();
                else if (item.getItemId() == R.id.m_dispconf)
                    DoTech();
                else if (item.getItemId() == R.id.m_0)
                    blt.Invia((byte) 40);
                else if (item.getItemId() == R.id.m_1)
                    blt.Invia((byte) 41);
                else if (item.getItemId() == R.id.m_2)
                    blt.Invia((byte) 42);
                else if (item.getItemId() == R.id.m_3)
                    blt.Invia((byte) 43);
                else if (item.getItemId() == R.id.m_4)
                    blt.Invia((byte) 44);
                // Returning false reports the click as not consumed, whichever item was chosen.
                return false;
            });
        }
        else {
            myToolbar.inflateMenu(R.menu.menu_view);
            menuIt = myToolbar.getMenu().findItem(R.id.m_exit);
            myToolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.m_exit)
                    finish();
                return false;
            });
        }
        menu = myToolbar.getMenu();

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // registered records whether mReceiver is currently registered, so onDestroy and the
        // receiver itself unregister it at most once.
        registerReceiver(mReceiver, filter);
        registered = true;

        // Starts on the progress panel; Disp_view replaces it once onConnect or DoInitConf2 sees
        // the sensor.
        Disp_progress();

        OnBackPressedCallback onBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // InUscita is set before disconnecting so the resulting onDisconnect does not
                // start a reconnect.
                InUscita = true;
                NotOperate();
                blt.disconnect();
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackCallback);
    }

    @Override
    public void onDestroy() {
        // Each resource is checked before release because onCreate can finish early, before blt,
        // the timers or the receiver exist.
        if (blt != null) blt.disconnect();
        if (timer18 != null) timer18.cancel();
        if (timerConf != null) timerConf.cancel();
        if (registered) {
            unregisterReceiver(mReceiver);
            registered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-enables the automatic reconnect in onDisconnect once the screen is visible again.
        InUscita = false;
    }

    @Override
    public void onStop() {
        // InUscita is set first so a disconnect during stop is not retried. NotOperate then halts
        // capture, and onConnect resumes it through Operate if InRun is still set.
        InUscita = true;
        super.onStop();
        NotOperate();
    }

    public void DoDisconnetti(){
        InUscita = true;
        NotOperate();
        blt.disconnect();
        finish();
    }

    public void MyToast(String message, Context context){
        ToastForApp.toastNow(message, Toast.LENGTH_LONG, context);
    }

    /**
     * Only the tech menu is hidden and shown; the normal menu always stays visible.
     */
    private void SetMenu(boolean show) {
        if(InTechTest) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(show);
            }
        }
    }

    /**
     * Shows the connecting panel in place of the live view and hides the tech menu while no sensor
     * is answering.
     */
    private void Disp_progress(){
        LinearLayout dialog = findViewById(R.id.dialog_view);
        dialog.setVisibility(View.GONE);
        dialog = findViewById(R.id.dialog_progress);
        dialog.setVisibility(View.VISIBLE);
        SetSottotitolo1Prog(getString(R.string.connecting));
        SetSottotitolo2Prog(getString(R.string.scanning));
        SetMenu(false);
    }

    private void Disp_view(){
        LinearLayout dialog = findViewById(R.id.dialog_view);
        dialog.setVisibility(View.VISIBLE);
        dialog = findViewById(R.id.dialog_progress);
        dialog.setVisibility(View.GONE);
        SetMenu(true);
    }

    /**
     * Returns at once when nothing is running, so repeated calls from onStop, Back and Disconnect
     * are harmless. Otherwise it stops capture, restores the canvases, sends byte 3 and empties
     * the input buffer.
     */
    private void NotOperate() {
        if(!InRun) return;
        InRun = false;
        TipoOper = TO_null;
        SetBtns();
        blt.StopCattura();
        SetSottotitolo(getString(R.string.no_running));
        LLCoverOpen.setVisibility(View.GONE);
        Canvas1.setVisibility(View.VISIBLE);
        Canvas2.setVisibility(View.VISIBLE);
        Canvas3.setVisibility(sensore.NumHead==3 ? View.VISIBLE : View.GONE);
        // These sleeps block the calling thread; the 600 ms wait lets late replies arrive so that
        // ClearInBuffer discards them.
        SystemClock.sleep(20);
        blt.Invia((byte) 3);
        SystemClock.sleep(600);
        blt.ClearInBuffer();
    }

    /**
     * Does not talk to the sensor itself: after emptying the buffer it sets TO_start, and the next
     * timer18_Tick polls the parameters and decides between the cover warning and capture.
     */
    private void Operate() {
        InRun = true;
        SetBtns();
        SystemClock.sleep(200);
        blt.ClearInBuffer();
        SystemClock.sleep(200);
        CoverOpen = true;
        TipoOper = TO_start;
    }

    /**
     * Counter screens open only when the sensor reports ConContatori; either way InForm is reset.
     */
    private void DoInfo() {
        if(sensore.ConContatori) {
            Intent myIntent = new Intent(getApplicationContext(), info_contatori.class);
            startActivity(myIntent);
        }
        else
            MyToast(getString(R.string.non_supportato), getApplicationContext());
        InForm = 0;
    }

    /**
     * The tech screen opens only for new-format sensors whose reply to command 34 holds at least
     * 10 bytes.
     */
    private void DoTech() {
        Intent myIntent;
        if(sensore.NewFormat) {
            if (blt.InviaCmd((byte) 34)) {
                if(blt.NByte < 10) {
                    MyToast("Sensore non supportato", getApplicationContext());
                    InForm = 0;
                    return;
                }
                myIntent = new Intent(getApplicationContext(), TechTest.class);
                startActivity(myIntent);
            }
            InForm = 0;
            return;
        }
        MyToast("Sensore non supportato", getApplicationContext());
    }

    /**
     * Command 29 must get a reply of at least 2 bytes, otherwise the sensor is reported as not in
     * programming mode. sensore.TipoForm (1 to 5) then picks the setup screen, and any other value
     * shows a not-supported toast.
     */
    private void DoSetup() {
        Intent myIntent;
        if (blt.InviaCmd((byte) 29)) {
            if(blt.NByte < 2) {
                MyToast(getString(R.string.no_prog_mode), getApplicationContext());
                InForm = 0;
                return;
            }
            switch (sensore.TipoForm) {
                case 1:
                    myIntent = new Intent(getApplicationContext(), setup_viper.class);
                    startActivity(myIntent);
                    break;
                case 2:
                    myIntent = new Intent(getApplicationContext(), setup_viper_dt.class);
                    startActivity(myIntent);
                    break;
                case 3:
                    myIntent = new Intent(getApplicationContext(), setup_moskito.class);
                    startActivity(myIntent);
                    break;
                case 4:
                    myIntent = new Intent(getApplicationContext(), setup_kapture.class);
                    startActivity(myIntent);
                    break;
                case 5:
                    // Only this setup screen switches onByte to peak tracking; SetBtns clears the
                    // flag again on the next Run or Stop.
                    InSetup = true;
                    myIntent = new Intent(getApplicationContext(), setup_a.class);
                    startActivity(myIntent);
                    break;
                default:
                    MyToast(getString(R.string.non_supportato), getApplicationContext());
                    break;
            }
        }
        InForm = 0;
    }

    /**
     * Clears InSetup on every call, so leaving or starting a run always returns onByte to drawing
     * bars. The Info button is changed only for sensors with counters.
     */
    private void SetBtns(){
        InSetup = false;
        if(InRun) {
            btnStop.setVisibility(View.VISIBLE);
            btnStop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0,0,0);
            btnStop.setText(R.string.stop);
            btnSetup.setEnabled(false);
            btnSetup.setVisibility(View.GONE);
            if(sensore.ConContatori) {
                btnInfo.setEnabled(false);
                btnInfo.setVisibility(View.GONE);
            }
            tSide.setEnabled(false);
            SetMenu(false);
        }
        else {
            btnStop.setVisibility(View.VISIBLE);
            btnStop.setText(R.string.run);
            btnStop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.walktest, 0,0,0);

            btnSetup.setEnabled(true);
            btnSetup.setVisibility(View.VISIBLE);
            if(sensore.ConContatori) {
                btnInfo.setEnabled(true);
                btnInfo.setVisibility(View.VISIBLE);
            }
            tSide.setEnabled(true);
            SetMenu(true);
        }
    }

    /**
     * These setters post to the UI thread, so Blt callbacks may call them from any thread.
     */
    public void SetTitolo(String text) {
        runOnUiThread(() -> myToolbar.setTitle(" " + text));
    }

    public void SetSottotitolo(String text) {
        runOnUiThread(() -> myToolbar.setSubtitle(" " + text));
    }

    /**
     * stcolor chooses the cover text colour: red when true, black when false.
     */
    public void SetTitoloColor() {
     runOnUiThread(() -> {
         if(stcolor)
             TxtCOpen.setTextColor(Color.RED);
         else
             TxtCOpen.setTextColor(Color.BLACK);
     });
    }

    public void  SetTitoloProg(String text) {
        runOnUiThread(() -> {
            TextView tview = findViewById(R.id.txt_r1);
            tview.setText(text);
        });
    }

    public void SetSottotitolo1Prog(String text) {
        runOnUiThread(() -> {
            TextView tview = findViewById(R.id.txt_r2);
            tview.setText(text);
        });
    }

    public void SetSottotitolo2Prog(String text) {
        runOnUiThread(() -> {
            TextView tview = findViewById(R.id.txt_r3);
            tview.setText(text);
        });
    }

    /**
     * Copies values from sensore into the text views and canvases. "%1.1fV " turns 12.63 into
     * "12.6V ", and " %,d%%" turns 1234 into " 1,234%" with the locale's grouping.
     */
    public void DispDatiVideo() {
        // batteria
        tBatteria.setText(String.format(loc,"%1.1fV ", sensore.batteria));
        // temperatura
        tTemperatura.setText(String.format(loc,"%2.1f° ", sensore.temperat));

        Canvas1.titHead = sensore.titHead1;
        Canvas1.attenua = sensore.attenua1;
        Canvas1.titIntegr = String.format(loc," %,d%%", sensore.sensibil1);

        Canvas2.titHead = sensore.titHead2;
        Canvas2.attenua = sensore.attenua2;
        Canvas2.titIntegr = String.format(loc," %,d%%", sensore.sensibil2);

        Canvas3.titHead = sensore.titHead3;
        Canvas3.attenua = sensore.attenua3;
        Canvas3.titIntegr = String.format(loc," %,d%%", sensore.sensibil3);
    }

    /**
     * Runs on the UI thread from timerInitConf. It sends byte 10 and reads the identification
     * reply: bytes 0 to 7 give type, version, id and random bytes, and types 30 or higher add a
     * subtype and a feature mask.
     */
    public void DoInitConf2(){
        SystemClock.sleep(100);
        blt.ClearInBuffer();
        SystemClock.sleep(100);
        blt.Invia((byte) 10);
        SystemClock.sleep(50);
        if(blt.Ricevi()) {
            //  ferma il timer
            timerConf.cancel();
            timerConf.purge();

            sensore.tipo = blt.RxBuf[0];
            sensore.ver_h = blt.RxBuf[1];
            sensore.ver_l = blt.RxBuf[2];
            sensore.id1   = blt.RxBuf[3];
            sensore.id2   = blt.RxBuf[4];
            sensore.id3   = blt.RxBuf[5];
            sensore.rand1 = blt.RxBuf[6];
            sensore.rand2 = blt.RxBuf[7];

            if(sensore.tipo >= 30) {
                sensore.sottotipo = blt.RxBuf[8];
                // Bits 0 to 3 of byte 9 enable mask level, tilt level, tamper state and crossing
                // support.
                sensore.ConMaskLevel    = IsBitSet(blt.RxBuf[9], 0);
                sensore.ConTiltLevel    = IsBitSet(blt.RxBuf[9], 1);
                sensore.ConStatoTamper  = IsBitSet(blt.RxBuf[9], 2);
                sensore.ConAttraversa   = IsBitSet(blt.RxBuf[9], 3);
            }

            // Componi receives the value from get_Ditta and fills the remaining sensore fields
            // used below, such as NumHead, TipoSens, ConBatteria, Nome and valido.
            sensore.Componi(((viewsensor)getApplication()).get_Ditta());

            tBatteria.setVisibility(sensore.ConBatteria ? View.VISIBLE : View.GONE);
            tSide.setVisibility(sensore.TipoSens == 5 ? View.VISIBLE : View.GONE);
            btnInfo.setVisibility(sensore.TipoSens == 5 ? View.GONE : View.VISIBLE);
            tTemperatura.setVisibility(View.VISIBLE);

            SetTitolo(sensore.Nome);
            // A two-head sensor hides the third canvas entirely, so the layout does not keep its
            // space.
            if(sensore.NumHead != 3) Canvas3.setVisibility(View.GONE);
            InitSens = true;
            Disp_view();
            // Starts running straight after identification, so the first timer18_Tick that follows
            // polls parameters.
            Operate();

        }
        // Byte 3 is sent and the buffer cleared on both paths, after success and after a failed
        // read.
        blt.Invia((byte) 3);
        SystemClock.sleep(100);
        blt.ClearInBuffer();

        // The validity check runs whether or not the read succeeded; when it fails, the toast is
        // shown, the thread sleeps 3 s and the screen closes.
        if(!sensore.valido) {
            MyToast(getString(R.string.dati_errati),getApplicationContext());
            SystemClock.sleep(3000);
            finish();
        }
    }

    /**
     * Probe run every 2 s. While nothing is found it sends byte 3 and checks for incoming data;
     * any data marks the sensor as found, otherwise byte 10 is sent. On the next tick after a hit
     * the flag is cleared and DoInitConf2 does the full identification.
     */
    private final Runnable
            timerInitConf = new Runnable() {
                @Override
                public void run() {
                    if(BltTrovato) {
                        BltTrovato = false;
                        DoInitConf2();
                    }
                    else {
                        blt.Invia((byte) 3);
                        if(blt.DataAvailable()) BltTrovato = true;
                        else blt.Invia((byte) 10);
                    }
                }
            };

    /**
     * The title is set directly, but the view changes are posted to the UI thread. Before the
     * first identification the probe timer is started; afterwards the live view returns and an
     * interrupted run resumes.
     */
    public void onConnect(BluetoothDevice device) {
        SetSottotitolo1Prog(getString(R.string.connected_to));
        runOnUiThread(() -> {
            btnStop.setEnabled(true);
            // The probe timer is only started before the first identification, replacing any
            // earlier one, so a reconnect later shows the live view again and resumes a run
            // without re-identifying.
            if(!InitSens) {
                SetSottotitolo2Prog(getString(R.string.wait_sensor));
                if(timerConf != null) timerConf.cancel();
                timerConf = new Timer();
                timerConf.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(timerInitConf);
                    }
                }, 2000, 2000);
            }
            else {
                Disp_view();
                if(InRun) Operate();
            }
        });
    }

    /**
     * Unless the user is leaving, the progress panel is shown and the same device is reconnected
     * at once.
     */
    public void onDisconnect(BluetoothDevice device, String message) {
        if(!InUscita){  // niente lampeggio messaggi in uscita
            Disp_progress();
            blt.connectToDevice(device);
        }
    }

    public void onError(String message) {
        SetSottotitolo("Error: " + message);
    }

    /**
     * Retries the same device every 3 s after each failed attempt, but not once the activity is
     * finishing.
     */
    public void onConnectError(final BluetoothDevice device, String message) {
        SetSottotitolo2Prog(getString(R.string.scanning));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()) blt.connectToDevice(device);
            }
        }, 3000); // ms tra ogni scansione
    }

    /**
     * One step per second of the TipoOper state machine. If AskParamC18 fails in TO_start, the
     * state is unchanged, so the poll is retried on the next tick.
     */
    private final Runnable timer18_Tick = new Runnable() {
        @Override
        public void run() {
            switch (TipoOper) {
                case TO_start:
                    if (AskParamC18()) {
                        // With the cover open the canvases are hidden in favour of the warning.
                        // TO_cover makes the next tick toggle the text colour and return to
                        // TO_start, so the colour flips roughly every two seconds until the cover
                        // closes.
                        if (CoverOpen) {
                            Canvas1.setVisibility(View.INVISIBLE);
                            Canvas2.setVisibility(View.INVISIBLE);
                            Canvas3.setVisibility(sensore.NumHead==3 ? View.INVISIBLE : View.GONE);
                            LLCoverOpen.setVisibility(View.VISIBLE);
                            SetSottotitolo(getString(R.string.coveropen));
                            TipoOper = TO_cover;
                        } else {
                            LLCoverOpen.setVisibility(View.GONE);
                            Canvas1.setVisibility(View.VISIBLE);
                            Canvas2.setVisibility(View.VISIBLE);
                            Canvas3.setVisibility(sensore.NumHead==3 ? View.VISIBLE : View.GONE);
                            SetSottotitolo(getString(R.string.running));
                            // The cover text is reset to black.
                            stcolor = false;
                            SetTitoloColor();
                            TipoOper = TO_run;
                            // Stale bytes are cleared before capture restarts so that onByte only
                            // sees packets answering the start command; tech mode sends byte 27
                            // instead of 25.
                            SystemClock.sleep(100);
                            blt.ClearInBuffer();
                            blt.StartCattura();
                            blt.Invia(InTechTest ? (byte) 27 : (byte) 25);
                        }
                    }
                    break;
                case TO_stop:
                    NotOperate();
                    break;
                case TO_cover:
                    stcolor = !stcolor;
                    SetTitoloColor();
                    TipoOper = TO_start;
                    break;
            }
        }
    };

    /**
     * Stops capture and empties the buffer so the command replies are not mixed with packets, then
     * reads parameters in the format the sensor uses. Returns false only when a required command
     * fails, which keeps the tick in TO_start.
     */
    public boolean AskParamC18() {
        boolean ret = true;
        blt.StopCattura();
        SystemClock.sleep(50);
        blt.ClearInBuffer();

        if (sensore.NewFormat) {
            ret = AskParamC18New();
        } else {
            // In the old format the result of the side command is ignored, and polling continues
            // regardless.
            if (sensore.TipoSens == 5) blt.InviaCmd((byte) (numSide + 37));
            SystemClock.sleep(5);
            if (blt.InviaCmd((byte) 28)) {
                CoverOpen = IsBitSet(blt.RxBuf[0], 0);
                sensore.attenua1 = IsBitSet(blt.RxBuf[0], 2);
                sensore.attenua2 = IsBitSet(blt.RxBuf[0], 3);
                // Sensitivities arrive as 0 to 255 and are scaled to a whole percent: 128 * 100 /
                // 255 = 50, because the division truncates.
                sensore.sensibil1 = blt.RxBuf[2] * 100 / 255;
                Canvas1.sensibil = sensore.sensibil1;
                sensore.sensibil2 = blt.RxBuf[1] * 100 / 255;
                Canvas2.sensibil = sensore.sensibil2;
                // Two bytes combine high byte first. Temperature is (analog * ADCConv - 500) / 10,
                // so a product of 750 gives 25 degrees; battery is analog * ADCBattery / 1000.
                double analog = (blt.RxBuf[3] << 8) + blt.RxBuf[4];
                sensore.batteria = analog * sensore.ADCBattery / 1000; // volt
                analog = (blt.RxBuf[5] << 8) + blt.RxBuf[6];
                sensore.temperat = (analog * sensore.ADCConv - 500) / 10; // gradi
                SystemClock.sleep(10);
                // Command 32 supplies the head integrals in bytes 4 to 7. The canvases are reset
                // only when it succeeds, but the text values are refreshed either way.
                if (blt.InviaCmd((byte) 32)) {
                    Canvas1.ValInteg = (blt.RxBuf[4] << 8) + blt.RxBuf[5];
                    // The scale top is 1.5 times the integral, truncated: 300 gives 450 and 1
                    // gives 1. Only an integral of 0 falls back to sensore.MaxIntegrale.
                    Canvas1.MaxInteg = (int) (Canvas1.ValInteg * 1.5);
                    Canvas1.InTechTest = InTechTest;
                    if(Canvas1.MaxInteg == 0) Canvas1.MaxInteg = sensore.MaxIntegrale;
                    Canvas1.SetValInteg();
                    Canvas1.ClearBarre();
                    Canvas2.ValInteg = (blt.RxBuf[6] << 8) + blt.RxBuf[7];
                    Canvas2.MaxInteg = (int) (Canvas2.ValInteg * 1.5);
                    Canvas2.InTechTest = InTechTest;
                    if(Canvas2.MaxInteg == 0) Canvas2.MaxInteg = sensore.MaxIntegrale;
                    Canvas2.SetValInteg();
                    Canvas2.ClearBarre();
                }
                DispDatiVideo();
            } else ret = false;
        }
        return ret;
    }

    /**
     * Command 26 is asked first. Any non-zero status byte means the cover is open, and the method
     * returns true at once without reading parameters, so timer18_Tick shows the warning.
     */
    public boolean AskParamC18New() {
        blt.Invia((byte) 3);
        SystemClock.sleep(20);
        if (blt.InviaCmd((byte) 26)) {
            CoverOpen = (blt.RxBuf[0] > 0);
            SystemClock.sleep(50);
            if (CoverOpen) return true;
            if (sensore.TipoSens == 5) {
                // Here a failed side command aborts the poll, unlike the old format.
                if (!blt.InviaCmd((byte) (numSide + 37)))
                    return false;
            }
            if (blt.InviaCmd((byte) 28)) {
                CoverOpen = IsBitSet(blt.RxBuf[0], 0);
                sensore.attenua1 = IsBitSet(blt.RxBuf[0], 2);
                sensore.attenua2 = IsBitSet(blt.RxBuf[0], 3);
                sensore.attenua3 = IsBitSet(blt.RxBuf[0], 4);
                // Sensitivities are taken raw, so their range is that of the byte, and the canvas
                // titles show them without scaling.
                sensore.sensibil1 = blt.RxBuf[1];
                Canvas1.sensibil = sensore.sensibil1;
                sensore.sensibil2 = blt.RxBuf[2];
                Canvas2.sensibil = sensore.sensibil2;
                sensore.sensibil3 = blt.RxBuf[3];
                Canvas3.sensibil = sensore.sensibil3;
                // Volts and degrees arrive as whole and tenth parts: 12 and 6 give 12.6.
                sensore.batteria = blt.RxBuf[4] + blt.RxBuf[5] / 10.0; // volt
                sensore.temperat = blt.RxBuf[6] + blt.RxBuf[7] / 10.0; // gradi

                // Integrals are big-endian pairs: 0x01 and 0x2C give 300, so MaxInteg becomes 450.
                Canvas1.ValInteg = (blt.RxBuf[8] << 8) + blt.RxBuf[9];
                Canvas2.ValInteg = (blt.RxBuf[10] << 8) + blt.RxBuf[11];
                Canvas3.ValInteg = (blt.RxBuf[12] << 8) + blt.RxBuf[13];

                Canvas1.MaxInteg = (int) (Canvas1.ValInteg * 1.5);
                Canvas1.InTechTest = InTechTest;
                Canvas1.NewFormat = sensore.NewFormat;
                if(Canvas1.MaxInteg == 0) Canvas1.MaxInteg = sensore.MaxIntegrale;
                Canvas1.SetValInteg();
                Canvas1.ClearBarre();

                // Canvases beyond NumHead are not reset, though their ValInteg fields were still
                // written.
                if(sensore.NumHead > 1) {
                    Canvas2.MaxInteg = (int) (Canvas2.ValInteg * 1.5);
                    Canvas2.InTechTest = InTechTest;
                    Canvas2.NewFormat = sensore.NewFormat;
                    if(Canvas2.MaxInteg == 0) Canvas2.MaxInteg = sensore.MaxIntegrale;
                    Canvas2.SetValInteg();
                    Canvas2.ClearBarre();
                }
                if(sensore.NumHead > 2) {
                    Canvas3.MaxInteg = (int) (Canvas3.ValInteg * 1.5);
                    Canvas3.InTechTest = InTechTest;
                    Canvas3.NewFormat = sensore.NewFormat;
                    if(Canvas3.MaxInteg == 0) Canvas3.MaxInteg = sensore.MaxIntegrale;
                    Canvas3.SetValInteg();
                    Canvas3.ClearBarre();
                }
                DispDatiVideo();
            } else return false;
        } else return false;
        return true;
    }

    /**
     * Capture is paused while one packet is read and restarted afterwards. Bit 0 of the status
     * byte means the cover is open and switches the tick back to the cover warning; otherwise the
     * layout is chosen by format, head count and InSetup.
     */
    public void onByte() {
        blt.StopCattura();
        if (blt.Ricevi()) {
            // test apertura coperchio
            if (IsBitSet(blt.RxBuf[0], 0)) {
                CoverOpen = true;
                TipoOper = TO_cover;
            } else {
                if (sensore.NewFormat) {  // nuovo modo
                    if (InSetup) {
                        // Any head count other than 2 uses the three-head layout.
                        if (sensore.NumHead == 2) onByteNewFormatSetup2();
                        else onByteNewFormatSetup3();
                    } else {
                        if (sensore.NumHead == 2) onByteNewFormat2();
                        else onByteNewFormat3();
                    }
                } else
                    onByteVecchio();
            }
        }
        blt.StartCattura();
    } // onByte

    /**
     * Old layout: byte 0 holds status bits, bytes 1 and 2 the 0 to 255 signals, and bytes 3 to 6
     * the two integrals, which are read only in tech mode. Bit 3 sets LAll on both bars.
     */
    public void onByteVecchio() {
        char stApp = blt.RxBuf[0];
        barra1.valore = blt.RxBuf[1];
        barra1.Led = IsBitSet(stApp,1);
        barra1.LAll = IsBitSet(stApp,3);
        barra1.integ = IsBitSet(stApp, 4);
        barra1.IniTempoAnd = IsBitSet(stApp, 6);
        barra1.EndTempoAnd = IsBitSet(stApp, 7);
        if (InTechTest) barra1.integrale = (blt.RxBuf[3] << 8) + blt.RxBuf[4];     // integrale della testa

        barra2.valore = blt.RxBuf[2];
        barra2.Led = IsBitSet(stApp,2);
        barra2.LAll = IsBitSet(stApp,3);
        barra2.integ = IsBitSet(stApp, 5);
        barra2.IniTempoAnd = IsBitSet(stApp, 6);
        barra2.EndTempoAnd = IsBitSet(stApp, 7);
        if (InTechTest) barra2.integrale = (blt.RxBuf[5] << 8) + blt.RxBuf[6];     // integrale della testa
        Canvas1.AddBarr(barra1);
        Canvas2.AddBarr(barra2);
    } // onByteVecchio

    /**
     * New layout for two heads: each signal byte carries the LED in bit 7 and a 7-bit level
     * doubled to 0..254. For example, 0xC5 gives level 138 with the LED on.
     */
    public void onByteNewFormat2() {
        char stApp = blt.RxBuf[0];
        barra1.valore = (blt.RxBuf[1] & 0x7f) << 1;   // valore segnale testa1
        barra1.Led = IsBitSet(blt.RxBuf[1],7);    // acceso led testa
        barra1.integ = IsBitSet(stApp,1);
        barra1.IniTempoAnd = IsBitSet(stApp,5);
        barra1.EndTempoAnd = IsBitSet(stApp,6);
        barra1.LAll = IsBitSet(stApp,7);
        if (InTechTest) barra1.integrale = (blt.RxBuf[3] << 8) + blt.RxBuf[4];     // integrale della testa

        barra2.valore = (blt.RxBuf[2] & 0x7f) << 1;   // valore segnale testa2
        barra2.Led = IsBitSet(blt.RxBuf[2],7);    // acceso led testa
        barra2.integ = IsBitSet(stApp,2);
        barra2.IniTempoAnd = IsBitSet(stApp,5);
        barra2.EndTempoAnd = IsBitSet(stApp,6);
        barra2.LAll = IsBitSet(stApp,7);
        if (InTechTest) barra2.integrale = (blt.RxBuf[5] << 8) + blt.RxBuf[6];     // integrale della testa
        Canvas1.AddBarr(barra1);
        Canvas2.AddBarr(barra2);
    } // onByteNewFormat2

    /**
     * As for two heads, with a third signal byte. The integrals move to bytes 4 to 9, so byte 3 is
     * no longer an integral.
     */
    public void onByteNewFormat3() {
        char stApp = blt.RxBuf[0];
        barra1.valore = (blt.RxBuf[1] & 0x7f) << 1;   // valore segnale testa1
        barra1.Led = IsBitSet(blt.RxBuf[1],7);    // acceso led testa
        barra1.integ = IsBitSet(stApp,1);
        barra1.IniTempoAnd = IsBitSet(stApp,5);
        barra1.EndTempoAnd = IsBitSet(stApp,6);
        barra1.LAll = IsBitSet(stApp,7);
        if (InTechTest) barra1.integrale = (blt.RxBuf[4] << 8) + blt.RxBuf[5];     // integrale della testa

        barra2.valore = (blt.RxBuf[2] & 0x7f) << 1;   // valore segnale testa2
        barra2.Led = IsBitSet(blt.RxBuf[2],7);    // acceso led testa
        barra2.integ = IsBitSet(stApp,2);
        barra2.IniTempoAnd = IsBitSet(stApp,5);
        barra2.EndTempoAnd = IsBitSet(stApp,6);
        barra2.LAll = IsBitSet(stApp,7);
        if (InTechTest) barra2.integrale = (blt.RxBuf[6] << 8) + blt.RxBuf[7];     // integrale della testa

        barra3.valore = (blt.RxBuf[3] & 0x7f) << 1;   // valore segnale testa3
        barra3.Led = IsBitSet(blt.RxBuf[3],7);    // acceso led testa
        barra3.integ = IsBitSet(stApp,3);
        barra3.IniTempoAnd = IsBitSet(stApp,5);
        barra3.EndTempoAnd = IsBitSet(stApp,6);
        barra3.LAll = IsBitSet(stApp,7);
        if (InTechTest) barra3.integrale = (blt.RxBuf[8] << 8) + blt.RxBuf[9];     // integrale della testa

        Canvas1.AddBarr(barra1);
        Canvas2.AddBarr(barra2);
        Canvas3.AddBarr(barra3);
    } // onByteNewFormat3

    /**
     * Keeps the running maximum of each head's integral; the byte offsets match those read by
     * onByteNewFormat2 and onByteNewFormat3.
     */
    public void onByteNewFormatSetup2() {
        int val = (blt.RxBuf[3] << 8) + blt.RxBuf[4];
        if (val > valHead1)
            valHead1 = val;
        val = (blt.RxBuf[5] << 8) + blt.RxBuf[6];
        if (val > valHead2)
            valHead2 = val;
    }

    public void onByteNewFormatSetup3() {
        int val = (blt.RxBuf[4] << 8) + blt.RxBuf[5];
        if (val > valHead1)
            valHead1 = val;
        val = (blt.RxBuf[6] << 8) + blt.RxBuf[7];
        if (val > valHead2)
            valHead2 = val;
        val = (blt.RxBuf[8] << 8) + blt.RxBuf[9];
        if (val > valHead3)
            valHead3 = val;
    }

    /**
     * Tests one bit counted from 0. With 0x0D and position 2, 0x0D & 4 = 4, so the result is true.
     */
    public boolean IsBitSet(int b, int pos) {
        return ((b & (1 << pos))) != 0;
    }

    /**
     * Only Bluetooth turning off or being off reacts. The receiver unregisters itself first so
     * onDestroy does not unregister it again, then opens Select and closes this screen.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Intent myIntent = new Intent(main_view.this, Select.class);
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    if(registered) {
                        unregisterReceiver(mReceiver);
                        registered = false;
                    }
                    startActivity(myIntent);
                    finish();
                }
            }
        }
    };

}
