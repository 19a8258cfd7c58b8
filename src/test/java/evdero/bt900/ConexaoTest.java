/*
 * Drives the main screen's connection to the sample BT900 reader, from tapping its row to
 * disconnecting, and checks toasts, panels, status icons and the exact commands the reader
 * receives. The tests build on BaseTeste: abreComLeitor pairs the reader and signs in, liga picks
 * a store and taps the reader, conecta does both, and pronto declines the buffer question and
 * waits for a battery reading. Several tests change the reader's memory, session, battery or link
 * around these steps to reach a single path.
 */
package evdero.bt900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConexaoTest extends BaseTeste {

    @Test
    public void conectaCarregaEstoqueEEnviaAsConfiguracoes() throws Exception {
        // conecta returns only after the settings chain ends and six stock codes are counted, so
        // the assertions below see the settled connected state.
        conecta();
        assertTrue(ShadowToast.showedToast("CONECTADO"));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_second).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.content_main).getVisibility());
        assertEquals("6", texto(R.id.tvTotalDts));
        assertEquals("Deseja importar os tags do buffer do leitor?\nO buffer será excluído independente da opção escolhida!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Any extra, missing or reordered command fails this check. The defaults match the icons
        // below: txp,0 is shown as 30 dB, and txc,40,160 (40 of 200, a 20% duty cycle) is shown
        // with duty_25.
        assertEquals(Arrays.asList("br.alert,0,0,0,0,0", "iparam,0,5,2", "txp,0", "txc,40,160", "br.vol,2,1"),
                leitor.comandos);
        assertEquals(R.drawable.ic_leak_add_24dp, icone(R.id.ivConnection));
        assertEquals(R.drawable.sesion_s0, icone(R.id.ivSession));
        assertEquals(R.drawable.target_ab, icone(R.id.ivTarget));
        assertEquals(R.drawable.ic_power_30_24dp, icone(R.id.ivPower));
        assertEquals(R.drawable.duty_25, icone(R.id.ivDuty));
        assertEquals(R.drawable.ic_beep_on_24dp, icone(R.id.ivBeep));
    }

    @Test
    public void semLojaEscolhidaPedeUmaLoja() throws Exception {
        // No store is picked here. liga selects position 1 as the first store, so position 0
        // counts as none and the tap must not start connecting.
        abreComLeitor();
        toca((ListView) tela.findViewById(R.id.lvBTDevices), 0);
        assertEquals("SELECIONE UMA LOJA", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.connecting);
    }

    @Test
    public void leitorLentoParaLigarNaoTravaATela() throws Exception {
        abreComLeitor();
        // blockConnect holds connect() on this socket until the thread below unblocks it after 3
        // s. The timing check passes only if the tap returns and the looper idles sooner, so
        // connecting must not block the main thread.
        final ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(leitor.mac)
                .createRfcommSocketToServiceRecord(MainActivity.MY_UUID));
        socket.blockConnect();
        final long inicio = System.currentTimeMillis();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                socket.unblockConnect();
            }
        }.start();
        ((Spinner) tela.findViewById(R.id.lvLojas)).setSelection(1);
        toca((ListView) tela.findViewById(R.id.lvBTDevices), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a tela esperou o leitor ligar", System.currentTimeMillis() - inicio < 3000);
        assertTrue(tela.connecting);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return tela.connected;
            }
        });
    }

    @Test
    public void leitorQueRespondeErradoAoHandshakeFalha() throws Exception {
        abreComLeitor();
        // Setting sessaoAberta before the tap changes the reader's handshake reply. The test waits
        // for connecting to end, then checks the failure toast and the main panel.
        leitor.sessaoAberta = true;
        ((Spinner) tela.findViewById(R.id.lvLojas)).setSelection(1);
        toca((ListView) tela.findViewById(R.id.lvBTDevices), 0);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return !tela.connecting;
            }
        });
        assertEquals("FALHA NA CONEX\u00c3O\nREINICIE O LEITOR E TENTE NOVAMENTE", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.connected);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_main).getVisibility());
    }

    @Test
    public void bufferImportadoEntraNoInventarioEEsvaziado() throws Exception {
        conecta();
        // Accepting the import moves two buffered reads into the inventory, one in stock and one
        // not. The wait below then checks that the reader's memory is emptied and that br.batt,0
        // is sent.
        respondeBuffer(DialogInterface.BUTTON_POSITIVE);
        esperaToast("BUFFER TRANSFERIDO");
        assertEquals("2", texto(R.id.tvTotalLeitura));
        assertEquals("1", texto(R.id.tvTotalLocalizado));
        assertEquals("1", texto(R.id.tvTotalNaoLocalizado));
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return leitor.memoria.isEmpty() && leitor.comandos.contains("br.batt,0");
            }
        });
    }

    @Test
    public void bufferRecusadoSoEsvazia() throws Exception {
        conecta();
        // Declining still empties the reader's memory but adds no reads.
        pronto();
        assertTrue(leitor.memoria.isEmpty());
        assertEquals("0", texto(R.id.tvTotalLeitura));
        assertFalse(ShadowToast.showedToast("BUFFER TRANSFERIDO"));
    }

    @Test
    public void bufferVazioAvisa() throws Exception {
        abreComLeitor();
        // Memory is cleared before liga so that the reader connects with an empty buffer.
        leitor.memoria.clear();
        liga();
        respondeBuffer(DialogInterface.BUTTON_POSITIVE);
        esperaToast("NAO H\u00c1 BUFFER");
        assertEquals("0", texto(R.id.tvTotalLeitura));
    }

    @Test
    public void bateriaConsultadaACada10sMudaOIcone() throws Exception {
        conecta();
        pronto();
        assertEquals(R.drawable.ic_battery_80_24dp, icone(R.id.ivBattery));
        int[][] niveis = {{100, R.drawable.ic_battery_full_24dp}, {95, R.drawable.ic_battery_90_24dp},
                {60, R.drawable.ic_battery_60_24dp}, {40, R.drawable.ic_battery_40_24dp},
                {25, R.drawable.ic_battery_25_24dp}, {15, R.drawable.ic_battery_15_24dp},
                {14, R.drawable.ic_battery_15_24dp}};
        // For each level, the reader's value is set and the looper is advanced 10 s so that the
        // next poll runs. The test waits until tela.battery shows that level before checking the
        // icon: 95 gives the 90 icon, and both 15 and 14 give the 15 icon.
        for (final int[] nivel : niveis) {
            leitor.bateria = nivel[0];
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            espera(new Callable<Boolean>() {
                public Boolean call() {
                    return String.valueOf(nivel[0]).equals(tela.battery);
                }
            });
            assertEquals(nivel[1], icone(R.id.ivBattery));
        }
        // The last level set was 14, so the toast reads 14%.
        tela.findViewById(R.id.ivBattery).performClick();
        assertEquals("BATERIA - 14%", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void desconectarDizByeEVoltaAoEstadoDesconectado() throws Exception {
        conecta();
        // The bye command reaches the reader after the looper runs, so the test idles and then
        // waits for it.
        tela.findViewById(R.id.btnDisconnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        esperaComando("bye");
        assertFalse(tela.connected);
        assertEquals(R.drawable.ic_leak_remove_24dp, icone(R.id.ivConnection));
        assertEquals(R.drawable.ic_power_diseabled_24dp, icone(R.id.ivPower));
        assertTrue(tela.findViewById(R.id.lvBTDevices).isEnabled());
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.btnDisconnect).getVisibility());
    }

    @Test
    public void linkPerdidoAvisaEDesconecta() throws Exception {
        conecta();
        pronto();
        leitor.perdeLink();
        // Advancing 10 s lets the app's periodic work run against the broken link. After that, the
        // lost-connection toast, the disconnected icon and the main panel are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("CONEX\u00c3O COM BT900 PERDIDA", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.connected);
        assertEquals(R.drawable.ic_leak_remove_24dp, icone(R.id.ivConnection));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_main).getVisibility());
    }
}
