/*
 * Reads a store's RFID stock and saves inventory readings through a web service, sending POSTed
 * parameters and parsing the JSON replies. Every public method starts its parameters with
 * ParametrosUsuario, built from Funcoes.DadosUsuario, and passes them to Consulta, which posts
 * them to Funcoes.UrlServico + "Estoque/" + the service name and returns a reader on the reply.
 * LeLista turns reply lines into Estoque records, while SalvarInventario reads a Sucesso/Mensagem
 * object. The store id and the read times come from Funcoes statics at call time, so these must be
 * set before the call.
 */
package evdero.Listas;

import evdero.Uteis.Funcoes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stock record; LeLista fills its three fields from the JSON keys of the same names.
 */
public class Estoque {
    public String CodigoRFID;
    public String Referencia;
    public String Descricao;

    public Estoque() {
    }

    // Estoque de RFID da loja escolhida (Funcoes.IdFilial)
    public List<Estoque> ListaCodigosEvdero() throws JSONException {
        List<Estoque> lstEstoque = new ArrayList<Estoque>();

        // An IOException is only printed, so a failed request returns the empty list and looks
        // like a store with no stock; JSON errors still reach the caller.
        try {
            lstEstoque = LeLista(Consulta("ListaCodigosEvdero", ParametrosUsuario()
                    + "&idFilial=" + Integer.toString(Funcoes.IdFilial)));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lstEstoque;
    }

    // Registros de estoque dos códigos lidos (separados por "-") que não estão no estoque da loja
    public List<Estoque> ListaCodigosInventario(String ListaRFID) throws JSONException, IOException {
        // Here I/O errors reach the caller instead of turning into an empty list.
        return LeLista(Consulta("ListaCodigosInventario", ParametrosUsuario()
                + "&Codigos=" + Usuario.codifica(ListaRFID)));
    }

    // Grava os códigos lidos (separados por "-") com a loja, o usuário, o início e o fim da leitura
    public RetornoWS SalvarInventario(String ListaRFID) throws JSONException, IOException {
        // The tests expect both times in this day/month/year, 24-hour shape.
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        RetornoWS retorno = new RetornoWS();

        BufferedReader bfr = Consulta("SalvarInventario", ParametrosUsuario()
                + "&idFilial=" + Integer.toString(Funcoes.IdFilial)
                + "&Codigos=" + Usuario.codifica(ListaRFID)
                + "&InicioLeitura=" + Usuario.codifica(FormataData(formato, Funcoes.InicioLeitura))
                + "&FimLeitura=" + Usuario.codifica(FormataData(formato, Funcoes.FimLeitura)));
        String line;

        // Each reply line is one JSON object. With several lines the last one wins, and with none
        // retorno keeps the values it was created with.
        while ((line = bfr.readLine()) != null) {
            JSONObject jo = new JSONObject(line);

            retorno.Sucesso = jo.getBoolean("Sucesso");
            retorno.Mensagem = jo.getString("Mensagem");
        }
        bfr.close();

        return retorno;
    }

    private static String ParametrosUsuario() {
        return "Identificacao=" + Usuario.codifica(Funcoes.DadosUsuario.IdentificacaoBD)
                + "&idUsuario=" + Integer.toString(Funcoes.DadosUsuario.Id);
    }

    private static String FormataData(SimpleDateFormat formato, Date data) {
        // A null time is sent as an empty value, not left out.
        return data == null ? "" : formato.format(data);
    }

    // Envia os parâmetros por POST, pois a lista de códigos pode ser longa demais para a URL
    private static BufferedReader Consulta(String servico, String parametros) throws IOException {
        // The path is appended directly, so UrlServico must end with a slash.
        URLConnection urlc = new URL(Funcoes.UrlServico + "Estoque/" + servico).openConnection();
        // setDoOutput makes the HTTP request a POST that carries parametros as its body.
        urlc.setDoOutput(true);
        OutputStreamWriter osw = new OutputStreamWriter(urlc.getOutputStream(), "UTF-8");
        osw.write(parametros);
        // The body is closed before getInputStream so that the request is complete. The returned
        // reader then belongs to the caller, which closes it.
        osw.close();

        return new BufferedReader(new InputStreamReader(urlc.getInputStream(), "UTF-8"));
    }

    private static List<Estoque> LeLista(BufferedReader bfr) throws IOException, JSONException {
        Estoque es;
        List<Estoque> lstEstoque = new ArrayList<Estoque>();
        String line;

        // Each line holds a JSON array, and the records from all lines are appended in order;
        // getString throws JSONException when a key is missing.
        while ((line = bfr.readLine()) != null) {
            JSONArray jo = new JSONArray(line);
            for (int i = 0; i < jo.length(); i++) {
                JSONObject obj = jo.getJSONObject(i);
                es = new Estoque();

                es.CodigoRFID = obj.getString("CodigoRFID");
                es.Referencia = obj.getString("Referencia");
                es.Descricao = obj.getString("Descricao");

                lstEstoque.add(es);
            }
        }
        bfr.close();

        return lstEstoque;
    }
}
