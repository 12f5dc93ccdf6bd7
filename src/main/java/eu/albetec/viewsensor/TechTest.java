package eu.albetec.viewsensor;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the sensor's configuration, the reply to command 34 still in blt.RxBuf: a row a byte with
 * its index and value.
 */
public class TechTest extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(((viewsensor) getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        Blt blt = ((viewsensor) getApplication()).get_blt();
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(" " + ((viewsensor) getApplication()).get_sensore().Nome);
        List<String> righe = new ArrayList<>();
        for (int i = 0; i < blt.NByte; i++)
            righe.add(i + ": " + (int) blt.RxBuf[i]);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.list_item, righe));
    }
}
