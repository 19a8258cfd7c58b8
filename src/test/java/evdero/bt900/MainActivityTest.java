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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BaseTeste {

    @Test
    public void telaPrincipalListaLojasDoUsuarioEDispositivosPareados() throws Exception {
        abreComLeitor();
        Spinner lojas = (Spinner) tela.findViewById(R.id.lvLojas);
        assertEquals(3, lojas.getAdapter().getCount());
        assertEquals("Selecione", lojas.getAdapter().getItem(0).toString());
        assertEquals("Loja Centro", lojas.getAdapter().getItem(1).toString());
        assertEquals("Loja Shopping", lojas.getAdapter().getItem(2).toString());

        ListView dispositivos = (ListView) tela.findViewById(R.id.lvBTDevices);
        assertEquals(2, dispositivos.getAdapter().getCount());
        HashMap<?, ?> leitor = (HashMap<?, ?>) dispositivos.getAdapter().getItem(0);
        assertEquals("BT900-0042", leitor.get("name"));
        assertEquals("00:1B:35:0A:00:42", leitor.get("mac"));
        assertEquals("NOVO DISPOSITIVO", ((HashMap<?, ?>) dispositivos.getAdapter().getItem(1)).get("name"));
    }

    @Test
    public void novoDispositivoAbreAjustesEReconstroiALista() throws Exception {
        controle = abreMain();
        tela = controle.get();
        ListView dispositivos = (ListView) tela.findViewById(R.id.lvBTDevices);
        assertEquals(1, dispositivos.getAdapter().getCount());
        toca(dispositivos, 0);
        Intent ajustes = shadowOf(tela).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, ajustes.getAction());

        leitor = LeitorBT900.amostra();
        leitor.pareia();
        controle.pause().resume();
        assertEquals(2, dispositivos.getAdapter().getCount());
        assertEquals("BT900-0042", ((HashMap<?, ?>) dispositivos.getAdapter().getItem(0)).get("name"));
    }
}
