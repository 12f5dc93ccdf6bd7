/*
 * Lets the user pick a paired Bluetooth device from a list and opens main_view for it. onCreate
 * sets the theme and toolbar text held by the viewsensor application, requests Bluetooth
 * permissions on Android 12 and later, registers a receiver for adapter state changes, and fills
 * the list through addDevicesToList. Both addDevicesToList and onRefresh keep only devices whose
 * name starts with "TBD", and record in pairedPos each shown row's index in the full paired list.
 * The click handler passes that index on as the "pos" extra. The click handler and onDestroy share
 * the registered flag so the receiver is unregistered only once.
 */
package eu.albetec.viewsensor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Select extends Activity implements MyPullToRefresh.OnRefreshListener {
   private Blt bt;
   private MyPullToRefresh pull_to_refresh;
   private List<BluetoothDevice> paired;
   private ListView listView;
   private Button not_found;
   // Index in the paired device list for each entry shown in the list view
   private final List<Integer> pairedPos = new ArrayList<>();
   /**
    * True while mReceiver is registered; unregisterReceiver throws IllegalArgumentException for a
    * receiver that is not registered, so each unregister checks and clears this flag.
    */
   private boolean registered = false;
   /**
    * Set on the first list click so later clicks, before finish takes effect, do not start a
    * second main_view.
    */
   private boolean MainAttivo = false;

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      // parseInt throws NumberFormatException if the resource is not an integer. Values 0 to 6
      // each pick a theme, with 0 and 5 both giving Theme_ALBETEC; any other value keeps the style
      // the application already holds.
      int xditta = Integer.parseInt(getString(R.string.xditta));
      if (xditta == 0)
         ((viewsensor) this.getApplication()).set_CurrStyle(R.style.Theme_ALBETEC);
      else if (xditta == 2)
         ((viewsensor) this.getApplication()).set_CurrStyle(R.style.Theme_SICURIT);
      else if (xditta == 1)
         ((viewsensor) this.getApplication()).set_CurrStyle(R.style.Theme_ASCANI);
      else if (xditta == 3)
         ((viewsensor) this.getApplication()).set_CurrStyle(R.style.Theme_SKYNET);
      else if (xditta == 4)
         ((viewsensor) this.getApplication()).set_CurrStyle(R.style.Theme_NEXTTEC);
      else if (xditta == 5)
         ((viewsensor) this.getApplication()).set_CurrStyle(R.style.Theme_ALBETEC);
      else if (xditta == 6)
         ((viewsensor) this.getApplication()).set_CurrStyle(R.style.Theme_COMELIT);

      String _versionName = "";
      // If the lookup fails, the version stays empty and the subtitle ends in "(v)".
      try {
         PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
         _versionName = pInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {}
      ((viewsensor) this.getApplication()).set_AppTitolo(" " + this.getString(R.string.ditta_name));
      ((viewsensor) this.getApplication())
            .set_AppSottoTitolo(" " + this.getString(R.string.app_name) + " (v" + _versionName + ")");
      ((viewsensor) this.getApplication()).set_Ditta(xditta);
      // The theme must be set before super.onCreate and setContentView so the inflated views use
      // it.
      this.setTheme(((viewsensor) this.getApplication()).get_CurrStyle());

      super.onCreate(savedInstanceState);
      setContentView(R.layout.select);

      Toolbar myToolbar = findViewById(R.id.my_toolbar);
      myToolbar.setTitle(((viewsensor) this.getApplication()).get_AppTitolo());
      myToolbar.setSubtitle(((viewsensor) this.getApplication()).get_AppSottoTitolo());

      // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions from API 31 (S) on; the
      // requests return at once, so addDevicesToList below may still find the permission missing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         AskPermission(Manifest.permission.BLUETOOTH_CONNECT);
         AskPermission(Manifest.permission.BLUETOOTH_SCAN);
      }

      IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
      this.registerReceiver(mReceiver, filter);
      registered = true;

      bt = new Blt(this);
      ((viewsensor) this.getApplication()).set_blt(bt);

      pull_to_refresh = findViewById(R.id.pull_to_refresh);
      listView = findViewById(R.id.list);
      not_found = findViewById(R.id.not_in_list);
      not_found.setVisibility(View.INVISIBLE);
      pull_to_refresh.setListView(listView);
      pull_to_refresh.setOnRefreshListener(this);
      pull_to_refresh.setSlide(500);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (MainAttivo == false) {
               MainAttivo = true;
               Intent intent = new Intent(Select.this, main_view.class);
               // Maps the clicked row back to its index in the full paired list: with paired
               // devices [TBD1, Phone, TBD2] the rows are TBD1 and TBD2, pairedPos is [0, 2], and
               // clicking TBD2 sends pos 2.
               intent.putExtra("pos", pairedPos.get(position));
               // Unregistering before finish leaves registered false, so onDestroy skips a second
               // unregister.
               if (registered) {
                  Select.this.unregisterReceiver(mReceiver);
                  registered = false;
               }
               Select.this.startActivity(intent);
               Select.this.finish();

            }
         }
      });

      not_found.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(Select.this, Scan.class);
            Select.this.startActivity(intent);
         }
      });

      addDevicesToList();
   }

   void AskPermission(String permission) {
      // Requests the permission only when it is denied, with request code 2; the user's answer
      // arrives asynchronously.
      if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
         ActivityCompat.requestPermissions(this, new String[] { permission }, 2);
   }

   @Override
   public void onRefresh() {

      @SuppressLint("MissingPermission") final ArrayAdapter<String> adapter;
      final String[] adaptervalue;
      int pos = 0;
      List<String> _paired = new ArrayList<>();

      // Without BLUETOOTH_CONNECT, device names cannot be read, so the list is left unchanged and
      // the refresh ends at once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         if (ActivityCompat.checkSelfPermission(this,
               Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Error
            ToastForApp.toastNow("Permessi di accesso al Bluetooth negati! Abilitare e riavviare.", Toast.LENGTH_SHORT,
                  getApplicationContext());
            pull_to_refresh.refreshComplete();
            return;
         }
      }
      pairedPos.clear();
      // pos counts every paired device, including skipped ones and those with a null name, so
      // pairedPos holds indices into the unfiltered list.
      for (BluetoothDevice device : bt.getPairedDevices()) {
         if (device.getName() != null && device.getName().startsWith("TBD")) {
            _paired.add(device.getName());
            pairedPos.add(pos);
         }
         pos++;
      }
      adaptervalue = _paired.toArray(new String[_paired.size()]);
      adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, adaptervalue);

      // runOnUiThread runs the block at once when already on the UI thread and posts it there
      // otherwise; paired is refreshed alongside the new adapter.
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            listView.setAdapter(adapter);
            paired = bt.getPairedDevices();
         }
      });
      // The pull gesture is ended on this path and on the permission-denied path above.
      pull_to_refresh.refreshComplete();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (registered) {
         unregisterReceiver(mReceiver);
         registered = false;
      }
   }

   /**
    * Builds the list with the same filter and index mapping as onRefresh, but sets the adapter on
    * the calling thread and also enables the not_found button. Without BLUETOOTH_CONNECT on API 31
    * and later, it shows a toast and leaves the list as it was.
    */
   private void addDevicesToList() {
      @SuppressLint("MissingPermission") final ArrayAdapter<String> adapter;
      final String[] adaptervalue;
      int pos = 0;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         if (ActivityCompat.checkSelfPermission(this,
               Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Error
            ToastForApp.toastNow("Permessi di accesso al Bluetooth negati! Abilitare e riavviare.", Toast.LENGTH_SHORT,
                  getApplicationContext());
            return;
         }
      }
      paired = bt.getPairedDevices();
      List<String> _paired = new ArrayList<>();
      pairedPos.clear();
      for (BluetoothDevice device : paired) {
         if (device.getName() != null && device.getName().startsWith("TBD")) {
            _paired.add(device.getName());
            pairedPos.add(pos);
         }
         pos++;
      }
      // An empty list gives an empty array and so an empty ListView.
      adaptervalue = _paired.toArray(new String[0]);

      adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, adaptervalue);
      listView.setAdapter(adapter);
      not_found.setEnabled(true);
   }

   private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra yields ERROR, which matches no case and is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
               // Turning off disables the list and shows a toast; control then falls into the
               // TURNING_OFF case, whose break ends the switch.
               case BluetoothAdapter.STATE_OFF:
                  runOnUiThread(new Runnable() {
                     public void run() {
                        listView.setEnabled(false);
                     }
                  });
                  ToastForApp.toastNow("Turn on bluetooth", Toast.LENGTH_SHORT, getApplicationContext());
                  /* No break; */
               case BluetoothAdapter.STATE_TURNING_OFF:
                  break;
               case BluetoothAdapter.STATE_ON:
                  // When Bluetooth comes back on, the list is rebuilt and re-enabled inside the
                  // Runnable, because addDevicesToList touches views.
                  runOnUiThread(new Runnable() {
                     public void run() {
                        addDevicesToList();
                        listView.setEnabled(true);
                     }
                  });
                  /* No break; */
               case BluetoothAdapter.STATE_TURNING_ON:
                  break;
            }
         }
      }
   };

}
