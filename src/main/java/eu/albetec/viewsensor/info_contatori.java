package eu.albetec.viewsensor;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the identified sensor (name, firmware version, serial) and its counters, which command 33
 * returns as 16-bit values, high byte first.
 */
public class info_contatori extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(((viewsensor) getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_contatori);
        Sensore sensore = ((viewsensor) getApplication()).get_sensore();
        Blt blt = ((viewsensor) getApplication()).get_blt();
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(" " + sensore.Nome);
        TextView txtInfo = findViewById(R.id.txtInfo);
        txtInfo.setText(sensore.Nome + "\n" + getString(R.string.info_versione, sensore.ver_h, sensore.ver_l)
                + "\n" + getString(R.string.info_serie, sensore.id1, sensore.id2, sensore.id3));
        List<String> righe = new ArrayList<>();
        if (blt.InviaCmd((byte) 33)) {
            for (int i = 0; i + 1 < blt.NByte; i += 2)
                righe.add((i / 2 + 1) + ": " + ((blt.RxBuf[i] << 8) + blt.RxBuf[i + 1]));
        } else
            righe.add(getString(R.string.no_contatori));
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.list_item, righe));
    }
}
