package eu.albetec.viewsensor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks for sensors that are not paired yet: lists the found devices whose name starts with
 * "TBD", pairs the one tapped and returns to Select once it is bonded.
 */
@SuppressLint("MissingPermission")
public class Scan extends AppCompatActivity {
    private BluetoothAdapter adapter;
    private final List<BluetoothDevice> trovati = new ArrayList<>();
    private ArrayAdapter<String> nomi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(((viewsensor) getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(" " + getString(R.string.scan_title));
        nomi = new ArrayAdapter<>(this, R.layout.list_item, new ArrayList<>());
        ListView list = findViewById(R.id.list);
        list.setAdapter(nomi);
        list.setOnItemClickListener((parent, view, position, id) -> {
            adapter.cancelDiscovery();
            trovati.get(position).createBond();
        });
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.startDiscovery();
    }

    @Override
    public void onDestroy() {
        adapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                String nome = device.getName();
                if (nome != null && nome.startsWith("TBD") && !trovati.contains(device)) {
                    trovati.add(device);
                    nomi.add(nome);
                }
            } else if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                    == BluetoothDevice.BOND_BONDED)
                finish();
        }
    };
}
