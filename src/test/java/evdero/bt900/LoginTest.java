/*
 * Drives the Login screen under Robolectric through each sign-in outcome: a valid login that opens
 * MainActivity and closes the screen, a blank field, no network, a refusal, an unreachable
 * service, and the save-password box. Each test fills identification, login and password, either
 * through entra or by hand. It then reads back what the screen left behind: the latest toast, an
 * alert dialog, the next started activity, whether the screen is finishing, or what a fresh Login
 * shows.
 */
package evdero.bt900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import evdero.Uteis.Funcoes;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BaseTeste {

    @Test
    public void entradaValidaAbreMainActivityEFechaLogin() throws Exception {
        // The screen does not finish at once, so the test polls until isFinishing turns true
        // before it asks which activity was started.
        final Login tela = entra("EVDERO", "ana", "1234").get();
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return tela.isFinishing();
            }
        });
        Intent intent = shadowOf(tela).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // 7 is the user id this login must leave in the static Funcoes.DadosUsuario.
        assertEquals(7, Funcoes.DadosUsuario.Id);
    }

    @Test
    public void campoVazioPedeTodosOsCampos() {
        // A blank password is enough to trip the empty-field check. The toast is read straight
        // after entra, with no waiting, and the screen must stay open.
        Login tela = entra("EVDERO", "ana", "").get();
        assertEquals("Todos os campos são obrigatórios", ShadowToast.getTextOfLatestToast());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void semRedeAvisaSemConexao() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the screen's connectivity check sees as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        entra("EVDERO", "ana", "1234");
        assertEquals("Sem conexão com a internet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recusaDoServicoMostraSuaMensagem() throws Exception {
        final Login tela = entra("EVDERO", "ana", "errada").get();
        // A wrong password ends in an alert rather than a toast. The alert carries the app's title
        // and the refusal message.
        AlertDialog alerta = esperaAlerta(null);
        assertEquals("Coletor RFID", shadowOf(alerta).getTitle().toString());
        assertEquals("Usuário ou senha inválidos", shadowOf(alerta).getMessage().toString());
        assertFalse(tela.isFinishing());
        // A refused login must not start any activity.
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    @Test
    public void servicoForDoArAvisaFalhaNaComunicacao() throws Exception {
        // Appending a path to the static service URL makes the request fail. The screen must
        // report this as a communication failure, not as a refusal.
        Funcoes.UrlServico += "inexistente/";
        final Login tela = entra("EVDERO", "ana", "1234").get();
        assertEquals("Falha na comunicação com o servidor", shadowOf(esperaAlerta(null)).getMessage().toString());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void salvarSenhaGuardaOuApagaOsValores() throws Exception {
        // The screen is built by hand rather than through entra, so the save-password box can be
        // ticked before the click.
        ActivityController<Login> controle = Robolectric.buildActivity(Login.class).setup();
        Login tela = controle.get();
        ((EditText) tela.findViewById(R.id.Identificacao)).setText("EVDERO");
        ((EditText) tela.findViewById(R.id.Login)).setText("ana");
        ((EditText) tela.findViewById(R.id.Senha)).setText("1234");
        ((CheckBox) tela.findViewById(R.id.ckSalvarSenha)).setChecked(true);
        tela.findViewById(R.id.btnLogin).performClick();

        // A fresh Login shows the saved login and password with the box ticked, so the values
        // outlive the first screen.
        Login segunda = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("ana", ((EditText) segunda.findViewById(R.id.Login)).getText().toString());
        assertEquals("1234", ((EditText) segunda.findViewById(R.id.Senha)).getText().toString());
        assertTrue(((CheckBox) segunda.findViewById(R.id.ckSalvarSenha)).isChecked());

        ((CheckBox) segunda.findViewById(R.id.ckSalvarSenha)).setChecked(false);
        // Unticking the box and logging in again must erase what was saved.
        segunda.findViewById(R.id.btnLogin).performClick();

        // The third screen opens with an empty identification and an unticked box, which shows
        // that the erase took effect.
        Login terceira = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("", ((EditText) terceira.findViewById(R.id.Identificacao)).getText().toString());
        assertFalse(((CheckBox) terceira.findViewById(R.id.ckSalvarSenha)).isChecked());
    }
}
