package evdero.bt900;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import evdero.Uteis.Funcoes;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher activity Login under Robolectric, with the web-service
 * replacement serving and the reader stand-in paired, signs in as a user of the replacement's data
 * and prints what the main screen shows. Run it with `mvn -q test -Dtest=Inicio`.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio extends BaseTeste {

    @Test
    public void inicia() throws Exception {
        System.out.println("Servi\u00e7o: " + Funcoes.UrlServico);
        abreComLeitor();
        System.out.println("Entrou como " + Funcoes.DadosUsuario.Nome + " (" + Funcoes.DadosUsuario.IdentificacaoBD + ")");
        SpinnerAdapter lojas = ((Spinner) tela.findViewById(R.id.lvLojas)).getAdapter();
        System.out.println("Lojas (lvLojas):");
        for (int i = 0; i < lojas.getCount(); i++)
            System.out.println("  " + lojas.getItem(i));
        ListAdapter dispositivos = ((ListView) tela.findViewById(R.id.lvBTDevices)).getAdapter();
        System.out.println("Dispositivos (lvBTDevices):");
        for (int i = 0; i < dispositivos.getCount(); i++) {
            Map<?, ?> linha = (Map<?, ?>) dispositivos.getItem(i);
            System.out.println("  " + linha.get("name") + "  " + linha.get("mac"));
        }
    }
}
