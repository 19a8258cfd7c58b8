/*
 * Exercises the drawer menu and the back key of MainActivity. It checks which content page each
 * menu item shows and hides, and how back steps from any page to the main one and then asks before
 * closing. It also checks how back first closes the analysis view and then stops a running
 * inventory. The stub reader's inventariando flag shows whether reading is under way.
 */
package evdero.bt900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavegacaoTest extends BaseTeste {

    /**
     * Returns the visibility of one content page, looked up by view id.
     */
    private int visivel(int pagina) {
        return tela.findViewById(pagina).getVisibility();
    }

    @Test
    public void menuAbreCadaPaginaEVoltarEncerraNaPrincipal() throws Exception {
        abreComLeitor();
        Menu menu = tela.navigationView.getMenu();
        menu.performIdentifierAction(R.id.nav_inventory, 0);
        // Inventory needs a connected reader. Without one, the screen warns and the main page
        // stays visible.
        assertEquals("NENHUM DISPOSITIVO CONECTADO", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visivel(R.id.content_main));
        assertEquals(View.GONE, visivel(R.id.content_second));
        menu.performIdentifierAction(R.id.nav_search, 0);
        assertEquals(View.VISIBLE, visivel(R.id.content_third));
        assertEquals(View.GONE, visivel(R.id.content_main));
        menu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(View.VISIBLE, visivel(R.id.content_fourth));
        assertEquals(View.GONE, visivel(R.id.content_third));
        menu.performIdentifierAction(R.id.nav_home, 0);
        assertEquals(View.VISIBLE, visivel(R.id.content_main));
        assertEquals(View.GONE, visivel(R.id.content_fourth));

        menu.performIdentifierAction(R.id.nav_settings, 0);
        // Back from any page other than main returns to main without closing the activity.
        tela.onBackPressed();
        assertEquals(View.VISIBLE, visivel(R.id.content_main));

        tela.onBackPressed();
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja realmente encerrar?", shadowOf(pergunta).getMessage().toString());
        // The confirmation's work runs on the main looper, so the looper is idled before checking
        // that the activity finishes.
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void voltarFechaAAnaliseEParaALeitura() throws Exception {
        conecta();
        pronto();
        tela.navigationView.getMenu().performIdentifierAction(R.id.nav_inventory, 0);
        assertEquals(View.VISIBLE, visivel(R.id.content_second));
        // Opens the analysis view over the inventory page. The first back closes only that view.
        tela.Analise(null);
        tela.onBackPressed();
        assertEquals(View.VISIBLE, visivel(R.id.content_second));
        assertEquals(View.GONE, visivel(R.id.content_analise));

        clica(R.id.btnPlay);
        // Waits until the stub has received the inventory start command "i" and is sending rounds
        // of EPCs.
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return leitor.inventariando;
            }
        });
        // Back during a read must stop the reader, which the stub records by clearing
        // inventariando on "s" or "bye", and then return to main. Idling the main looper lets the
        // queued work run.
        tela.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return !leitor.inventariando;
            }
        });
        assertEquals(View.VISIBLE, visivel(R.id.content_main));
        assertEquals(View.GONE, visivel(R.id.content_second));
    }
}
