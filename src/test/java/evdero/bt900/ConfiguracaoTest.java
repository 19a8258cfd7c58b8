/*
 * Checks the settings panel. Saving sends each setting to the reader in a fixed order and updates
 * the status icons, a rejected mask stops the chain after its own command, and each status icon's
 * toast shows its value while connected but only its label once disconnected. abreConfiguracoes
 * connects, declines the buffer, opens the settings panel through the navigation menu and enables
 * the inventory mask with the given text.
 */
package evdero.bt900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoTest extends BaseTeste {

    private void abreConfiguracoes(String mascara) throws Exception {
        conecta();
        pronto();
        tela.navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_fourth).getVisibility());
        ((CheckBox) tela.findViewById(R.id.cbMaskInv)).setChecked(true);
        ((EditText) tela.findViewById(R.id.etMaskTag)).setText(mascara);
    }

    private String toastDe(int icone) {
        tela.findViewById(icone).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void salvarConfiguracoesEnviaCadaUmaAoLeitorEAtualizaOsIcones() throws Exception {
        abreConfiguracoes("E2801160600002000000A001");
        ((RadioButton) tela.findViewById(R.id.rbS2)).setChecked(true);
        ((RadioButton) tela.findViewById(R.id.rbB)).setChecked(true);
        ((SeekBar) tela.findViewById(R.id.sbPower)).setProgress(10);
        ((SeekBar) tela.findViewById(R.id.sbDuty)).setProgress(60);
        ((CheckBox) tela.findViewById(R.id.cbBeep)).setChecked(true);
        // Progress 10 shows 20 dB and sends txp,-10, the same offset as the default txp,0 for 30
        // dB. Progress 60 shows 80% and sends txc,160,40 (160 of 200), shown with duty_75. S2 with
        // target B gives iparam,2,5,1, and a ticked beep box gives br.vol,0,1 with the beep-off
        // icon.
        assertEquals("20dB", texto(R.id.tvPowerdB));
        assertEquals("80%", texto(R.id.tvDuty));
        // Only commands sent after this count are compared, which leaves out those sent while
        // connecting.
        final int antes = leitor.comandos.size();
        clica(R.id.btnSaveSettings);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return !tela.gen2setting;
            }
        });
        assertEquals(Arrays.asList("M,0,96,1,32,E2801160600002000000A001,,0", "iparam,2,5,1", "txp,-10",
                "txc,160,40", "br.vol,0,1"), leitor.comandos.subList(antes, leitor.comandos.size()));
        assertEquals(R.drawable.sesion_s2, icone(R.id.ivSession));
        assertEquals(R.drawable.target_b, icone(R.id.ivTarget));
        assertEquals(R.drawable.ic_power_20_24dp, icone(R.id.ivPower));
        assertEquals(R.drawable.duty_75, icone(R.id.ivDuty));
        assertEquals(R.drawable.mask_fixed, icone(R.id.ivMask));
        assertEquals(R.drawable.ic_beep_off_24dp, icone(R.id.ivBeep));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_second).getVisibility());
        assertEquals("BEEP - DESLIGADO", toastDe(R.id.ivBeep));
        assertEquals("MASCARA - E2801160600002000000A001", toastDe(R.id.ivMask));
    }

    @Test
    public void mascaraRecusadaParaACadeiaDeConfiguracoes() throws Exception {
        // The three-character mask is sent left-padded with zeros to 24 characters (21 zeros, then
        // XYZ), and the reader's refusal stops the remaining commands.
        abreConfiguracoes("XYZ");
        final int antes = leitor.comandos.size();
        clica(R.id.btnSaveSettings);
        esperaToast("FALHA: MASCARA\nPARAMETRO: MASCARA - 000000000000000000000XYZ");
        // The short sleep and idle give any further command time to arrive before the test asserts
        // that only the mask was sent.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("M,0,96,1,32,000000000000000000000XYZ,,0"),
                leitor.comandos.subList(antes, leitor.comandos.size()));
        assertFalse(tela.gen2setting);
    }

    @Test
    public void iconesDeStatusMostramCadaValor() throws Exception {
        conecta();
        pronto();
        assertEquals("POT\u00caNCIA - 30dB", toastDe(R.id.ivPower));
        assertEquals("DUTY CYCLE - 20%", toastDe(R.id.ivDuty));
        assertEquals("TARGET - AB", toastDe(R.id.ivTarget));
        assertEquals("SESSION - S0", toastDe(R.id.ivSession));
        assertEquals("MASCARA - SEM MASCARA", toastDe(R.id.ivMask));
        assertEquals("STATUS - CONECTADO", toastDe(R.id.ivConnection));
        assertEquals("BATERIA - 85%", toastDe(R.id.ivBattery));
        assertEquals("BEEP - LIGADO", toastDe(R.id.ivBeep));

        // Once disconnected, the power and battery toasts show only their labels.
        clica(R.id.btnDisconnect);
        assertFalse(tela.connected);
        assertEquals("POT\u00caNCIA", toastDe(R.id.ivPower));
        assertEquals("STATUS - DESCONECTADO", toastDe(R.id.ivConnection));
        assertEquals("BATERIA", toastDe(R.id.ivBattery));
    }
}
