package evdero.bt900;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import evdero.Uteis.Funcoes;
import evdero.stubs.ServicoWeb;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the web-service replacement for each test and points the app at it. */
public abstract class BaseTeste {
    protected ServicoWeb servico;

    @Before
    public void iniciaServico() throws Exception {
        servico = new ServicoWeb();
        Funcoes.UrlServico = servico.inicia();
    }

    @After
    public void paraServico() {
        servico.para();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void espera(Callable<Boolean> condicao) throws Exception {
        long limite = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.call())
                return;
            assertTrue("condição não atingida", System.currentTimeMillis() < limite);
            Thread.sleep(10);
        }
    }

    /** Signs in through Login with the given values and returns what Login started, or null. */
    public static ActivityController<Login> entra(String identificacao, String login, String senha) {
        ActivityController<Login> controle = Robolectric.buildActivity(Login.class).setup();
        Login tela = controle.get();
        ((EditText) tela.findViewById(R.id.Identificacao)).setText(identificacao);
        ((EditText) tela.findViewById(R.id.Login)).setText(login);
        ((EditText) tela.findViewById(R.id.Senha)).setText(senha);
        tela.findViewById(R.id.btnLogin).performClick();
        return controle;
    }

    /** Signs in as a user of the replacement's data and opens the MainActivity that Login starts. */
    public static ActivityController<MainActivity> abreMain() throws Exception {
        final Login tela = entra("EVDERO", "ana", "1234").get();
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return tela.isFinishing();
            }
        });
        Intent intent = shadowOf(tela).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
