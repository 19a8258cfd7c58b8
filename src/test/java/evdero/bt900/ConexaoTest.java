package evdero.bt900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConexaoTest extends BaseTeste {

    @Test
    public void conectaCarregaEstoqueEEnviaAsConfiguracoes() throws Exception {
        conecta();
        assertTrue(ShadowToast.showedToast("CONECTADO"));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_second).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.content_main).getVisibility());
        assertEquals("6", texto(R.id.tvTotalDts));
        assertEquals("Deseja importar os tags do buffer do leitor?\nO buffer será excluído independente da opção escolhida!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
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
        abreComLeitor();
        toca((ListView) tela.findViewById(R.id.lvBTDevices), 0);
        assertEquals("SELECIONE UMA LOJA", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.connecting);
    }
}
