/*
 * Exercises the inventory screen with the sample reader: counting read tags against the store's
 * stock, the inventory mask, the long-press actions on the tag list, the stock analysis, saving to
 * the test web service, clearing, and how one raw reader line becomes a row. Most tests connect,
 * decline the buffer and call inventaria with the number of tags expected in the field. They then
 * inspect rows through linha, which returns the adapter's map for a row, with keys such as epc and
 * cnt.
 */
package evdero.bt900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import evdero.Uteis.Funcoes;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InventarioTest extends BaseTeste {

    private Map<?, ?> linha(int lista, int posicao) {
        return (Map<?, ?>) ((ListView) tela.findViewById(lista)).getAdapter().getItem(posicao);
    }

    /**
     * Calls the long-press listener directly, then clicks an item on the action menu that appears.
     * As the tests use them, item 0 makes the tag the mask, 1 searches for it, 2 removes the row,
     * 3 clears the list and 4 writes the list to a file.
     */
    private AlertDialog acaoNaLista(int posicao, int acao) {
        ListView tags = (ListView) tela.findViewById(R.id.lvTagsInv);
        tags.getOnItemLongClickListener().onItemLongClick(tags, tags.getChildAt(posicao), posicao, posicao);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(acao);
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    @Test
    public void inventarioContaCadaTagUmaVezLocalizadasOuNao() throws Exception {
        conecta();
        pronto();
        // Of the five tags in the field, three are in stock and two are not. Inventory starts with
        // i,0,0,0, and the last command sent is the stop, s.
        inventaria(5);
        assertEquals("3", texto(R.id.tvTotalLocalizado));
        assertEquals("2", texto(R.id.tvTotalNaoLocalizado));
        assertTrue(leitor.comandos.contains("i,0,0,0"));
        assertEquals("s", leitor.comandos.get(leitor.comandos.size() - 1));
        assertFalse(leitor.inventariando);
    }

    @Test
    public void comMascaraDeInventarioSoVemATagQueConfere() throws Exception {
        conecta();
        pronto();
        ((CheckBox) tela.findViewById(R.id.cbMaskInv)).setChecked(true);
        ((EditText) tela.findViewById(R.id.etMaskTag)).setText("E2801160600002000000A002");
        clica(R.id.btnSaveSettings);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return !tela.gen2setting;
            }
        });
        // With the mask saved, only the matching tag is read, and the start command carries 3
        // where it otherwise carries 0.
        inventaria(1);
        assertEquals("E2801160600002000000A002", linha(R.id.lvTagsInv, 0).get("epc"));
        assertTrue(leitor.comandos.contains("i,0,3,0"));
    }

    @Test
    public void listaDeTagsMostraContagemEAsAcoesDoToqueLongo() throws Exception {
        conecta();
        pronto();
        inventaria(5);
        ListView tags = (ListView) tela.findViewById(R.id.lvTagsInv);
        assertEquals(5, tags.getAdapter().getCount());
        String primeira = linha(R.id.lvTagsInv, 0).get("epc").toString();

        // Action 4 writes a header line, then one line per tag with its EPC and count separated by
        // a tab, so five tags give six lines.
        AlertDialog menu = acaoNaLista(0, 4);
        assertEquals("ESCOLHA A A\u00c7\u00c3O", shadowOf(menu).getTitle().toString());
        String arquivo = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "BT900_Leituras/BT900_Leituras.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(arquivo.startsWith("          EPC           \tQTD\n" + primeira + "\t"
                + linha(R.id.lvTagsInv, 0).get("cnt") + "\n"));
        assertEquals(6, arquivo.split("\n").length);

        // Action 0 copies the row's EPC into the mask field, ticks the mask box and shows the
        // settings panel.
        acaoNaLista(0, 0);
        assertEquals(primeira, texto(R.id.etMaskTag));
        assertTrue(((CheckBox) tela.findViewById(R.id.cbMaskInv)).isChecked());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_fourth).getVisibility());

        // Action 1 copies row 1's EPC into the search field and switches to the search panel and
        // its menu item.
        acaoNaLista(1, 1);
        assertEquals(linha(R.id.lvTagsInv, 1).get("epc"), texto(R.id.etTag));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_third).getVisibility());
        assertTrue(tela.navigationView.getMenu().findItem(R.id.nav_search).isChecked());

        // Action 2 removes only the long-pressed row, while action 3 empties the whole list.
        acaoNaLista(0, 2);
        assertEquals(4, tags.getAdapter().getCount());
        assertFalse(primeira.equals(linha(R.id.lvTagsInv, 0).get("epc")));
        acaoNaLista(0, 3);
        assertEquals(0, tags.getAdapter().getCount());
    }

    @Test
    public void analiseAgrupaEstoqueNaoLidoELidosForaDoEstoque() throws Exception {
        abreComLeitor();
        // One tag is removed from the field before connecting, which leaves four tags to read for
        // the analysis below.
        leitor.campo.remove(1);
        liga();
        pronto();
        inventaria(4);
        tela.Analise(null);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_analise).getVisibility());

        Spinner tipo = (Spinner) tela.findViewById(R.id.spTipoLeitura);
        // Type 1 lists three references, with CAM-001 first and holding two codes. Tapping a row
        // opens a dialog titled with the description that lists that reference's codes.
        tipo.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView analise = (ListView) tela.findViewById(R.id.lvAnalise);
        assertEquals(3, analise.getAdapter().getCount());
        assertEquals("CAM-001", linha(R.id.lvAnalise, 0).get("referencia"));
        assertEquals("2", linha(R.id.lvAnalise, 0).get("qtdTags"));
        assertEquals("CAL-010", linha(R.id.lvAnalise, 1).get("referencia"));
        assertEquals("BON-100", linha(R.id.lvAnalise, 2).get("referencia"));
        toca(analise, 0);
        AlertDialog codigos = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camiseta b\u00e1sica branca", shadowOf(codigos).getTitle().toString());
        assertEquals("E2801160600002000000A002", shadowOf(codigos).getItems()[0].toString());
        assertEquals("E2801160600002000000A005", shadowOf(codigos).getItems()[1].toString());

        tipo.setSelection(2);
        final ListView lista = analise;
        // Type 2 fills its list only after later looper runs, so the test waits for it; the list
        // holds one reference, JAQ-200, with a single code.
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter() != null && lista.getAdapter().getCount() == 1;
            }
        });
        assertEquals("JAQ-200", linha(R.id.lvAnalise, 0).get("referencia"));
        assertEquals("1", linha(R.id.lvAnalise, 0).get("qtdTags"));
        toca(analise, 0);
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        assertEquals("E2801160600002000000B001",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }

    @Test
    public void salvarGravaNoServicoLimpaEDesconecta() throws Exception {
        conecta();
        pronto();
        inventaria(5);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo rede = cm.getActiveNetworkInfo();
        // With no active network, the save stops at the no-connection toast and nothing reaches
        // the service.
        shadowOf(cm).setActiveNetworkInfo(null);
        clica(R.id.btnSave);
        assertEquals("Sem conex\u00e3o com a internet!", ShadowToast.getTextOfLatestToast());
        assertTrue(servico.inventarios.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(rede);
        String url = Funcoes.UrlServico;
        // An unknown path makes the request fail. The error alert is awaited past the progress
        // dialog, and the readings and the connection are kept.
        Funcoes.UrlServico += "inexistente/";
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        clica(R.id.btnSave);
        assertEquals("Falha na comunica\u00e7\u00e3o com o servidor",
                shadowOf(esperaAlerta(antes)).getMessage().toString());
        assertEquals("5", texto(R.id.tvTotalLeitura));
        assertTrue(tela.connected);

        Funcoes.UrlServico = url;
        clica(R.id.btnSave);
        // A successful save ends with the reader disconnected, so the test waits for that.
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return !tela.connected;
            }
        });
        assertEquals("Invent\u00e1rio 1 da Loja Centro salvo com 5 c\u00f3digos",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The service recorded store 1, user 7, the five codes joined by dashes, and both read
        // times in dd/MM/yyyy HH:mm:ss form; C001 followed by a dash means it was not the last
        // code.
        Map<String, String> salvo = servico.inventarios.get(0);
        assertEquals("1", salvo.get("idFilial"));
        assertEquals("7", salvo.get("idUsuario"));
        assertEquals(5, salvo.get("Codigos").split("-").length);
        assertTrue(salvo.get("Codigos").contains("E2801160600002000000C001-"));
        assertTrue(salvo.get("InicioLeitura").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(salvo.get("FimLeitura").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("0", texto(R.id.tvTotalLeitura));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_main).getVisibility());
        esperaComando("bye");
    }

    @Test
    public void limparZeraContadoresEVoltarMostraAPrincipal() throws Exception {
        conecta();
        pronto();
        inventaria(5);
        // ClearInventory zeroes the three counters and the list, and Voltar then brings back the
        // main panel.
        tela.ClearInventory(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", texto(R.id.tvTotalLeitura));
        assertEquals("0", texto(R.id.tvTotalLocalizado));
        assertEquals("0", texto(R.id.tvTotalNaoLocalizado));
        assertEquals(0, ((ListView) tela.findViewById(R.id.lvTagsInv)).getAdapter().getCount());
        tela.Voltar(null);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_main).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.content_second).getVisibility());
    }

    @Test
    public void linhaDoLeitorContaUmaVezIgnoraCurtasECaixa() throws Exception {
        controle = abreMain();
        tela = controle.get();
        // Only A001 is in stock, and no reader is connected; the private line handler is called
        // through reflection.
        Funcoes.Lst_EstoqueRFID = Arrays.asList("E2801160600002000000A001");
        Method insere = MainActivity.class.getDeclaredMethod("InsereRegistroListView", String.class);
        insere.setAccessible(true);
        // Taking the seven lines in turn: ok, $> and the truncated EPC add nothing. The lowercase
        // and uppercase A001 lines are one tag counted twice, and C001 with and without the ,r=-60
        // suffix is a second tag counted twice. That gives two reads, with A001 located and C001
        // not.
        for (String linha : new String[]{"ok", "$>", "3000E2801160600002000000A0", "3000e2801160600002000000a001",
                "3000E2801160600002000000A001", "3000E2801160600002000000C001,r=-60", "3000E2801160600002000000C001"})
            insere.invoke(tela, linha);
        assertEquals("2", texto(R.id.tvTotalLeitura));
        assertEquals("1", texto(R.id.tvTotalLocalizado));
        assertEquals("1", texto(R.id.tvTotalNaoLocalizado));
        assertEquals("E2801160600002000000A001", linha(R.id.lvTagsInv, 0).get("epc"));
        assertEquals("2", linha(R.id.lvTagsInv, 0).get("cnt"));
        assertEquals("2", linha(R.id.lvTagsInv, 1).get("cnt"));
    }
}
