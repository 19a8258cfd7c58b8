package evdero.bt900;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import evdero.Uteis.Funcoes;
import evdero.stubs.LeitorBT900;
import evdero.stubs.ServicoWeb;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the web-service replacement for each test and points the app at it. */
public abstract class BaseTeste {
    protected ServicoWeb servico;

    @Before
    public void iniciaServico() throws Exception {
        servico = new ServicoWeb();
        Funcoes.UrlServico = servico.inicia();
    }

    @After
    public void encerra() throws Exception {
        if (controle != null) {
            controle.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (leitor != null)
            leitor.desliga();
        servico.para();
    }

    protected LeitorBT900 leitor;
    protected ActivityController<MainActivity> controle;
    protected MainActivity tela;

    /** Pairs the sample reader, signs in and opens the main screen. */
    protected MainActivity abreComLeitor() throws Exception {
        leitor = LeitorBT900.amostra();
        leitor.pareia();
        controle = abreMain();
        tela = controle.get();
        final Spinner lojas = (Spinner) tela.findViewById(R.id.lvLojas);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return lojas.getAdapter() != null;
            }
        });
        return tela;
    }

    /** Chooses the first store and taps the reader, as a user does, until the settings chain ends. */
    protected MainActivity conecta() throws Exception {
        abreComLeitor();
        return liga();
    }

    /** Chooses the first store and taps the reader on a main screen already open. */
    protected MainActivity liga() throws Exception {
        ((Spinner) tela.findViewById(R.id.lvLojas)).setSelection(1);
        toca((ListView) tela.findViewById(R.id.lvBTDevices), 0);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return tela.connected && !tela.gen2setting && leitor.volume != null
                        && texto(R.id.tvTotalDts).equals("6");
            }
        });
        return tela;
    }

    /** Answers the buffer question shown after connecting. */
    protected void respondeBuffer(int botao) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers NO to the buffer question and waits until the reader is idle again. */
    protected void pronto() throws Exception {
        respondeBuffer(DialogInterface.BUTTON_NEGATIVE);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return tela.battery != null;
            }
        });
    }

    /** Reads the tags in the reader's field until each has been read at least three times. */
    protected void inventaria(final int tags) throws Exception {
        clica(R.id.btnPlay);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter lista = ((ListView) tela.findViewById(R.id.lvTagsInv)).getAdapter();
                boolean lidas = texto(R.id.tvTotalLeitura).equals(String.valueOf(tags));
                for (int i = 0; i < lista.getCount(); i++)
                    lidas &= Integer.parseInt(((Map<?, ?>) lista.getItem(i)).get("cnt").toString()) >= 3;
                return lidas;
            }
        });
        clica(R.id.btnPause);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return !leitor.inventariando;
            }
        });
    }

    protected void clica(int id) {
        tela.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the reader has received the command. */
    protected void esperaComando(final String comando) throws Exception {
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return leitor.comandos.contains(comando);
            }
        });
    }

    protected static void esperaToast(final String texto) throws Exception {
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(texto);
            }
        });
    }

    /** Waits for an alert other than antes, past the progress dialog shown before it. */
    protected static AlertDialog esperaAlerta(final AlertDialog antes) throws Exception {
        espera(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
                return alerta != antes && !(alerta instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    protected int icone(int id) {
        return shadowOf(((ImageView) tela.findViewById(id)).getDrawable()).getCreatedFromResId();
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

    /** Taps a row of a list as a user does, on the row's own view. */
    public static void toca(ListView lista, int posicao) {
        shadowOf(Looper.getMainLooper()).idle();
        View linha = lista.getChildAt(posicao - lista.getFirstVisiblePosition());
        if (linha == null)
            linha = lista.getAdapter().getView(posicao, null, lista);
        lista.performItemClick(linha, posicao, lista.getItemIdAtPosition(posicao));
    }

    /** Signs in through Login with the given values and returns Login's controller. */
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
