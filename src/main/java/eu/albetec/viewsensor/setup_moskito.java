/*
 * Shows and edits an eight-byte sensor setup that the Bluetooth link has already received into
 * blt.RxBuf, then optionally sends a changed setup back. onCreate binds the views, hides the
 * tamper and quiet-time controls the sensor lacks, and calls LoadParam, which decodes the received
 * bytes into radio groups and sliders and keeps a copy in ldatiConf. Toolbar navigation and the
 * back gesture both call SaveParam(false), which re-encodes the controls. If nothing changed it
 * closes at once; otherwise it asks before Inviadati writes the bytes out and the screen closes.
 * LoadParam and SaveParam share one bit layout, so a change to one must be mirrored in the other.
 */
package eu.albetec.viewsensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class setup_moskito extends AppCompatActivity {
    private RadioGroup tbMask;
    private RadioGroup rgLed;
    private RadioGroup rgOutTam;
    private RadioGroup rgQuiete;
    private RadioGroup rSx;
    private RadioGroup rCx;
    private RadioGroup rDx;
    private RadioGroup rOmbreSx;
    private RadioGroup rOmbreCx;
    private RadioGroup rOmbreDx;
    private TextView tQuiete;
    private TextView tSensSx;
    private TextView tSensCx;
    private TextView tSensDx;
    private SeekBar sbQuiete;
    private SeekBar sTrimSx;
    private SeekBar sTrimCx;
    private SeekBar sTrimDx;
    private Sensore sensore;
    private main_view _view;
    /**
     * Number of setup bytes exchanged with the sensor; every config array and the send loop use
     * this length.
     */
    private final static byte len_setup = 8;
    /**
     * Setup as loaded, with bytes 2 to 5 replaced by slider positions so it can be compared with
     * cdatiConf; the other bytes hold raw received values.
     */
    private final char[] ldatiConf = new char[len_setup];
    /**
     * Setup in device units; these are the bytes Inviadati sends.
     */
    private final char[] sdatiConf = new char[len_setup];
    /**
     * Same setup as sdatiConf but with bytes 2 to 5 as slider positions; used only to detect a
     * change against ldatiConf.
     */
    private final char[] cdatiConf = new char[len_setup];
    private Blt blt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        setTheme(((viewsensor) this.getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_moskito);
        sensore = ((viewsensor) this.getApplication()).get_sensore();
        blt = ((viewsensor) this.getApplication()).get_blt();
        _view = ((viewsensor) this.getApplication()).get_view();
        Toolbar toolbar = findViewById(R.id.my_toolbar);

        tbMask = findViewById(R.id.tbMask);
        rgLed = findViewById(R.id.rgLed);
        rgOutTam = findViewById(R.id.rgOutTam);
        tQuiete = findViewById(R.id.valquiete);
        sbQuiete = findViewById(R.id.valQuiete);
        rgQuiete = findViewById(R.id.rgQuiete);
        tSensSx = findViewById(R.id.tvSensSx);
        sTrimSx = findViewById(R.id.trimSx);
        rSx = findViewById(R.id.rdSx);
        rOmbreSx = findViewById(R.id.ombreSx);
        tSensCx = findViewById(R.id.tvSensCx);
        sTrimCx = findViewById(R.id.trimCx);
        rCx = findViewById(R.id.rdCx);
        rOmbreCx = findViewById(R.id.ombreCx);
        tSensDx = findViewById(R.id.tvSensDx);
        sTrimDx = findViewById(R.id.trimDx);
        rDx = findViewById(R.id.rdDx);
        rOmbreDx = findViewById(R.id.ombreDx);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveParam(false);
            }
        });
        // Each slider listener rewrites its label on every change, whether the user or LoadParam's
        // setProgress moved it.
        sbQuiete.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SetValoreQuiete(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sTrimSx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SetValoreTrimSx(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sTrimCx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SetValoreTrimCx(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sTrimDx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SetValoreTrimDx(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // SaveParam tests the same conditions, reading the tamper bit only while rgOutTam is
        // visible and the quiet bit only when ConQuiete is set, so hidden controls add no bits.
        if (!sensore.ConStatoTamper) rgOutTam.setVisibility(View.GONE);
        if (!sensore.ConQuiete) findViewById(R.id.LLQuiete).setVisibility(View.GONE);
        toolbar.setTitle(" " + sensore.Nome);
        toolbar.setSubtitle(" " + getString(R.string.setup));
        // LoadParam runs after the listeners are registered, so each setProgress it makes also
        // refreshes that slider's label.
        LoadParam();
        
        // Back is fully taken over: the screen closes only through the finish calls reached from
        // SaveParam.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SaveParam(false);
            }
        });
    }
    
    private void SetValoreQuiete(int valore) {
        // The progress counts tens of seconds: the literal 0 after %d turns progress 3 into "30
        // Sec.".
        tQuiete.setText(String.format(Locale.getDefault(), "%s %d0 Sec.", getString(R.string.quiet_time), valore));
    }

    private void SetValoreTrimSx(int valore) {
        tSensSx.setText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.left_side_sensitivity), valore));
    }

    private void SetValoreTrimCx(int valore) {
        tSensCx.setText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.center_side_sensitivity), valore));
    }

    private void SetValoreTrimDx(int valore) {
        tSensDx.setText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.right_side_sensitivity), valore));
    }

    private void LoadParam() {
        int by;

        // sbQuiete keeps this 1 when ConQuiete is false, because it is set again only inside that
        // branch below.
        sbQuiete.setProgress(1);
        sTrimSx.setProgress(1);
        sTrimCx.setProgress(1);
        sTrimDx.setProgress(1);
        // blt.RxBuf must already hold the sensor's setup reply; its first len_setup entries become
        // the baseline for change detection.
        System.arraycopy(blt.RxBuf, 0, ldatiConf, 0, len_setup);
        // Byte 0 bit 0 together with bit 4 selects rBMask3, bit 0 alone selects rBMask1, and bit 0
        // clear selects rBMask2 whatever bit 4 holds.
        if (IsBitSet(blt.RxBuf[0], 0)) {
            if (IsBitSet(blt.RxBuf[0], 4))
                tbMask.check(R.id.rBMask3);
            else
                tbMask.check(R.id.rBMask1);
        } else
            tbMask.check(R.id.rBMask2);
        
        rgLed.check(IsBitSet(blt.RxBuf[0], 2) ? R.id.rLed2 : R.id.rLed1);
        if (sensore.ConQuiete) rgQuiete.check(IsBitSet(blt.RxBuf[0], 3) ? R.id.rRt2 : R.id.rRt1);
        rgOutTam.check(IsBitSet(blt.RxBuf[0], 6) ? R.id.rTam2 : R.id.rTam1);
        // Byte 1 bits 0, 1 and 3 mark the left, centre and right channels disabled; bit 2, when
        // set, then overrides the centre choice with rBCxElus.
        if (IsBitSet(blt.RxBuf[1], 0)) rSx.check(R.id.rBSxDisab);
        else rSx.check(R.id.rBSxEnab);
        if (IsBitSet(blt.RxBuf[1], 1)) rCx.check(R.id.rBCxDisab);
        else rCx.check(R.id.rBCxEnab);
        if (IsBitSet(blt.RxBuf[1], 2)) rCx.check(R.id.rBCxElus);
        if (IsBitSet(blt.RxBuf[1], 3)) rDx.check(R.id.rBDxDisab);
        else rDx.check(R.id.rBDxEnab);
        
        // Byte 2 holds seconds and the slider tens of seconds, so a received 45 shows as 4 and is
        // stored in ldatiConf as 4.
        if (sensore.ConQuiete) {
            by = blt.RxBuf[2] / 10;
            sbQuiete.setProgress(by);
            ldatiConf[2] = (char) by;
        }
        by = blt.RxBuf[3] * 100 / 255;
        // Bytes 3 to 5 are 0..255 sensitivities shown as percentages: 128*100/255 gives 50, and
        // SaveParam later sends 50 as 50*255/100 = 127.
        sTrimSx.setProgress(by);
        ldatiConf[3] = (char) by;
        by = blt.RxBuf[4] * 100 / 255;
        sTrimCx.setProgress(by);
        ldatiConf[4] = (char) by;
        by = blt.RxBuf[5] * 100 / 255;
        sTrimDx.setProgress(by);
        ldatiConf[5] = (char) by;
        // Byte 6 packs three two-bit shade levels, right in bits 0-1, centre in bits 2-3, left in
        // bits 4-5; a level of 0 leaves the layout's default selection. For 0x1B the right is 3,
        // the centre 2 and the left 1.
        switch (blt.RxBuf[6] & 0x3) {
            default:
            case 0:
                break;
            case 1:
                rOmbreDx.check(R.id.rBombreDx1);
                break;
            case 2:
                rOmbreDx.check(R.id.rBombreDx2);
                break;
            case 3:
                rOmbreDx.check(R.id.rBombreDx3);
                break;
        }
        switch (blt.RxBuf[6] >> 2 & 0x3) {
            case 1:
                rOmbreCx.check(R.id.rBombreCx1);
                break;
            case 2:
                rOmbreCx.check(R.id.rBombreCx2);
                break;
            case 3:
                rOmbreCx.check(R.id.rBombreCx3);
                break;
        }
        switch (blt.RxBuf[6] >> 4 & 0x3) {
            case 1:
                rOmbreSx.check(R.id.rBombreSx1);
                break;
            case 2:
                rOmbreSx.check(R.id.rBombreSx2);
                break;
            case 3:
                rOmbreSx.check(R.id.rBombreSx3);
                break;
        }
        // Labels are refreshed explicitly because a slider whose value did not move fires no
        // change callback.
        SetValoreQuiete(sbQuiete.getProgress());
        SetValoreTrimSx(sTrimSx.getProgress());
        SetValoreTrimCx(sTrimCx.getProgress());
        SetValoreTrimDx(sTrimDx.getProgress());
    }

    /**
     * With ok true the setup is sent without asking; both callers here pass false, so any change
     * goes through the confirmation dialog.
     */
    private void SaveParam(boolean ok) {
        byte valInt = 0;
        byte i = -1;

        // Reverse of LoadParam's byte 0 decoding: rBMask3 sets bits 0 and 4, rBMask1 sets bit 0,
        // and any other choice sets neither.
        RadioButton radioButton = findViewById(tbMask.getCheckedRadioButtonId());
        View rb = findViewById(R.id.rBMask3);
        if (radioButton == rb) {
            valInt = BitSet(valInt, 0);
            valInt = BitSet(valInt, 4);
        } else {
            rb = findViewById((R.id.rBMask1));
            if (radioButton == rb)
                valInt = BitSet(valInt, 0);
        }
        rb = findViewById(rgLed.getCheckedRadioButtonId());
        if (rb == findViewById(R.id.rLed2))
            valInt = BitSet(valInt, 2);
        if (sensore.ConQuiete) {
            rb = findViewById(rgQuiete.getCheckedRadioButtonId());
            if (rb == findViewById(R.id.rRt2))
                valInt = BitSet(valInt, 3);
        }
        // A hidden tamper group contributes no bit even if one of its buttons is checked.
        if (rgOutTam.getVisibility() == View.VISIBLE) {
            rb = findViewById(rgOutTam.getCheckedRadioButtonId());
            if (rb == findViewById(R.id.rTam2))
                valInt = BitSet(valInt, 6);
        }
        // Bytes 0 and 1 are identical in both arrays; only bytes 2 to 5 differ in units between
        // them.
        sdatiConf[0] = (char) valInt;
        cdatiConf[0] = (char) valInt;
        valInt = 0;
        rb = findViewById((rSx.getCheckedRadioButtonId()));
        if (rb == findViewById((R.id.rBSxDisab)))
            valInt = BitSet(valInt, 0);
        rb = findViewById((rCx.getCheckedRadioButtonId()));
        if (rb == findViewById((R.id.rBCxDisab)))
            valInt = BitSet(valInt, 1);
        else if (rb == findViewById((R.id.rBCxElus)))
            valInt = BitSet(valInt, 2);
        rb = findViewById((rDx.getCheckedRadioButtonId()));
        if (rb == findViewById((R.id.rBDxDisab)))
            valInt = BitSet(valInt, 3);
        sdatiConf[1] = (char) valInt;
        cdatiConf[1] = (char) valInt;
        valInt = 0;
        // Without quiet time, byte 2 is 0 in both arrays.
        if (sensore.ConQuiete) valInt = (byte) sbQuiete.getProgress();
        // Progress 4 is sent as 40 seconds while cdatiConf keeps 4 for the comparison.
        sdatiConf[2] = (char) (valInt * 10);
        cdatiConf[2] = (char) valInt;
        cdatiConf[3] = (char) sTrimSx.getProgress();
        // Integer scaling back to 0..255: progress 100 maps to 255 and progress 1 to 2.
        int valInt16 = sTrimSx.getProgress() * 255 / 100;
        sdatiConf[3] = (char) valInt16;
        cdatiConf[4] = (char) sTrimCx.getProgress();
        valInt16 = sTrimCx.getProgress() * 255 / 100;
        sdatiConf[4] = (char) valInt16;

        cdatiConf[5] = (char) sTrimDx.getProgress();
        valInt16 = sTrimDx.getProgress() * 255 / 100;
        sdatiConf[5] = (char) valInt16;
        // Byte 6 is rebuilt left to right, shifting two bits before each next channel. Any
        // selection other than levels 2 and 3, including none, encodes as 1, so a 0 field is never
        // written. Left 1, centre 2, right 3 gives ((1<<2)+2)<<2)+3 = 27.
        valInt = 0x1;
        rb = findViewById((rOmbreSx.getCheckedRadioButtonId()));
        if (rb == findViewById((R.id.rBombreSx2)))
            valInt = 0x2;
        else if (rb == findViewById((R.id.rBombreSx3)))
            valInt = 0x3;

        valInt = (byte) (valInt << 2);
        rb = findViewById((rOmbreCx.getCheckedRadioButtonId()));
        if (rb == findViewById((R.id.rBombreCx2)))
            valInt += 0x2;
        else if (rb == findViewById((R.id.rBombreCx3)))
            valInt += 0x3;
        else
            valInt += 0x1;
        valInt = (byte) (valInt << 2);
        rb = findViewById((rOmbreDx.getCheckedRadioButtonId()));
        if (rb == findViewById((R.id.rBombreDx2)))
            valInt += 0x2;
        else if (rb == findViewById((R.id.rBombreDx3)))
            valInt += 0x3;
        else
            valInt += 0x1;
        sdatiConf[6] = (char) valInt;
        cdatiConf[6] = (char) valInt;
        // Byte 7 is always sent as 0.
        sdatiConf[7] = 0;
        cdatiConf[7] = 0;
        // i starts at -1 so the pre-increment tests index 0 first; it reaches len_setup only when
        // every byte matched.
        while (++i < len_setup) {
            if (ldatiConf[i] != cdatiConf[i])
                break;
        }
        // nothing changed: close without sending
        if (i >= len_setup) {
            finish();
            return;
        }
        if (ok) {
            Inviadati();
            finish();
        } else
            askInviadati();
    }

    /**
     * Both buttons close the screen, and No sends nothing and shows the setup_ko toast. Dismissing
     * the dialog without a button leaves the screen open with the edits in place.
     */
    private void askInviadati() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setup);
        builder.setMessage(R.string.ask_save_setup);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Inviadati();
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ToastForApp.toastNow(getString(R.string.setup_ko), Toast.LENGTH_LONG, getApplicationContext());
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Sends 30, then len_setup, the count of data bytes that follow, then the data bytes. Each is
     * separated by a pause. The sleeps block the calling thread, which is the UI thread for every
     * caller here.
     */
    private void Inviadati() {
        SystemClock.sleep(10);
        blt.Invia((byte) 30);
        SystemClock.sleep(100);
        blt.Invia(len_setup);
        // sdatiConf, not cdatiConf, is sent, and the byte cast keeps only the low eight bits of
        // each char.
        for (char val : sdatiConf) {
            SystemClock.sleep(10);
            blt.Invia((byte) val);
        }
        ToastForApp.toastNow(getString(R.string.setup_ok), Toast.LENGTH_LONG, getApplicationContext());
        SystemClock.sleep(500);
        // After a half-second pause the main view is asked for the parameters again.
        _view.AskParamC18();
    }

    /**
     * Returns val with bit pos set, leaving its other bits unchanged.
     */
    public byte BitSet(byte val, int pos) {
        pos = 1 << pos;
        return (byte) (val | pos);
    }

    /**
     * Tests bit pos of b; the chars read from RxBuf widen to int without sign extension.
     */
    public boolean IsBitSet(int b, int pos) {
        return (b & (1 << pos)) != 0;
    }
}
