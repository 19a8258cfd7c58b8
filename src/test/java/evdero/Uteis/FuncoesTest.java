/*
 * Checks the network helpers of Funcoes by changing the active network that Robolectric's
 * ConnectivityManager shadow reports, then asserting each helper's answer. rede installs a network
 * with a given state, type and subtype, and each test calls it again before every group of
 * assertions.
 */
package evdero.Uteis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FuncoesTest {

    private final Context contexto = RuntimeEnvironment.getApplication();

    /**
     * A null state clears the active network. Otherwise CONNECTED maps to DetailedState.CONNECTED
     * and any other state to DISCONNECTED, and the network is always marked available.
     */
    private void rede(NetworkInfo.State estado, int tipo, int subtipo) {
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(estado == null ? null : ShadowNetworkInfo.newInstance(
                estado == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, tipo, subtipo, true, estado));
    }

    @Test
    public void respondemPelaRedeAtivaDoAparelho() {
        rede(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(Funcoes.isConnected(contexto));
        assertTrue(Funcoes.isConnectedWifi(contexto));
        assertFalse(Funcoes.isConnectedMobile(contexto));
        assertTrue(Funcoes.isConnectedFast(contexto));
        assertEquals("Conex\u00e3o Wifi", Funcoes.getVelocidadeConexao(contexto));
        assertTrue(Funcoes.VerificaConexaoComMensagem(contexto));

        // Mobile speed depends on the subtype: LTE counts as fast with the 10+ Mbps label, while
        // EDGE below is slow with the 50-100 kbps label.
        rede(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(Funcoes.isConnectedMobile(contexto));
        assertFalse(Funcoes.isConnectedWifi(contexto));
        assertTrue(Funcoes.isConnectedFast(contexto));
        assertEquals("Conex\u00e3o 10+ Mbps", Funcoes.getVelocidadeConexao(contexto));

        rede(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertFalse(Funcoes.isConnectedFast(contexto));
        assertEquals("Conex\u00e3o EDGE 50-100 kbps", Funcoes.getVelocidadeConexao(contexto));
    }

    @Test
    public void semRedeAvisamSemConexao() {
        // A disconnected Wi-Fi network is not reported as Wi-Fi, so the type checks need a live
        // connection.
        rede(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0);
        assertFalse(Funcoes.isConnected(contexto));
        assertFalse(Funcoes.isConnectedWifi(contexto));
        assertFalse(Funcoes.isConnectedFast(contexto));
        assertEquals("Sem conex\u00e3o com a internet!", Funcoes.getVelocidadeConexao(contexto));

        // With no active network at all, VerificaConexaoComMensagem returns false and shows the
        // no-connection text as a toast.
        rede(null, 0, 0);
        assertFalse(Funcoes.isConnectedMobile(contexto));
        assertFalse(Funcoes.VerificaConexaoComMensagem(contexto));
        assertEquals("Sem conex\u00e3o com a internet!", ShadowToast.getTextOfLatestToast());
    }
}
