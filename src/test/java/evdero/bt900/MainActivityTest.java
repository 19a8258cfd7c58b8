/*
 * Checks what the main screen lists when it opens. The user's stores appear in a spinner and the
 * paired Bluetooth devices in a list. It also checks how the device list behaves when Bluetooth
 * stays off and when no reader is paired yet. The LeitorBT900 stub supplies the paired reader, and
 * a BluetoothAdapter shadow plays an adapter that refuses to be turned on.
 */
package evdero.bt900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Spinner;

import evdero.stubs.LeitorBT900;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BaseTeste {

    @Test
    public void telaPrincipalListaLojasDoUsuarioEDispositivosPareados() throws Exception {
        abreComLeitor();
        Spinner lojas = (Spinner) tela.findViewById(R.id.lvLojas);
        // There are three entries: the placeholder "Selecione" at index 0, then the user's two
        // stores in order.
        assertEquals(3, lojas.getAdapter().getCount());
        assertEquals("Selecione", lojas.getAdapter().getItem(0).toString());
        assertEquals("Loja Centro", lojas.getAdapter().getItem(1).toString());
        assertEquals("Loja Shopping", lojas.getAdapter().getItem(2).toString());

        ListView dispositivos = (ListView) tela.findViewById(R.id.lvBTDevices);
        // There are two rows: the paired reader, then the "NOVO DISPOSITIVO" entry, which comes
        // after the real devices.
        assertEquals(2, dispositivos.getAdapter().getCount());
        // Each row is a HashMap keyed by "name" and "mac", with the values taken from the stub
        // reader's name and address.
        HashMap<?, ?> leitor = (HashMap<?, ?>) dispositivos.getAdapter().getItem(0);
        assertEquals("BT900-0042", leitor.get("name"));
        assertEquals("00:1B:35:0A:00:42", leitor.get("mac"));
        assertEquals("NOVO DISPOSITIVO", ((HashMap<?, ?>) dispositivos.getAdapter().getItem(1)).get("name"));
    }

    /** An adapter that is off and refuses to be turned on, as Android 13 and later do for apps. */
    @Implements(BluetoothAdapter.class)
    public static class AdaptadorQueRecusa extends ShadowBluetoothAdapter {
        /**
         * Counts isEnabled calls, so a screen that polls forever fails the test at the hundredth
         * call instead of hanging it.
         */
        private int consultas;

        @Implementation
        protected boolean enable() {
            return false;
        }

        @Implementation
        protected boolean isEnabled() {
            // The pre-increment makes the assertion fail on the call that brings the count to 100.
            assertTrue("a tela espera o Bluetooth para sempre", ++consultas < 100);
            return false;
        }
    }

    @Test
    @Config(shadows = AdaptadorQueRecusa.class)
    public void bluetoothRecusadoAbreATelaSoComNovoDispositivo() throws Exception {
        // The screen must finish opening even though Bluetooth never turns on.
        controle = abreMain();
        tela = controle.get();
        ListView dispositivos = (ListView) tela.findViewById(R.id.lvBTDevices);
        // With Bluetooth off, no paired device is listed, leaving only the new-device row.
        assertEquals(1, dispositivos.getAdapter().getCount());
        assertEquals("NOVO DISPOSITIVO", ((HashMap<?, ?>) dispositivos.getAdapter().getItem(0)).get("name"));
    }

    @Test
    public void novoDispositivoAbreAjustesEReconstroiALista() throws Exception {
        controle = abreMain();
        tela = controle.get();
        ListView dispositivos = (ListView) tela.findViewById(R.id.lvBTDevices);
        assertEquals(1, dispositivos.getAdapter().getCount());
        // Tapping the only row, NOVO DISPOSITIVO, must open the system Bluetooth settings.
        toca(dispositivos, 0);
        Intent ajustes = shadowOf(tela).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, ajustes.getAction());

        leitor = LeitorBT900.amostra();
        // Pairing the sample reader while the settings are open, then pausing and resuming, acts
        // as the return from settings. The list must be rebuilt on resume with the new reader
        // ahead of NOVO DISPOSITIVO.
        leitor.pareia();
        controle.pause().resume();
        assertEquals(2, dispositivos.getAdapter().getCount());
        assertEquals("BT900-0042", ((HashMap<?, ?>) dispositivos.getAdapter().getItem(0)).get("name"));
    }
}
