/*
 * Holds a branch id and display name, and fetches from the web service the branches the logged-in
 * user may access, as a list ready for a picker. ListaFiliais builds its query from
 * Funcoes.UrlServico and the static Funcoes.DadosUsuario, so a user must have been stored there
 * before it is called, or building the URL throws NullPointerException. The response is read line
 * by line, and each line is parsed as a JSON array of objects carrying idFilial and Fantasia.
 */
package evdero.Listas;

import evdero.Uteis.Funcoes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filial {
    public int idFilial;
    public String Fantasia;

    public Filial() {
    }

    public Filial(int idFilial, String fantasia) {
        this.idFilial = idFilial;
        Fantasia = fantasia;
    }

    @Override
    public String toString() {
        // Returns only the name, so a widget that renders items through toString shows the branch
        // name and not the id.
        return Fantasia;
    }

    public List<Filial> ListaFiliais() throws JSONException {
        URL url = null;
        String str;

        str = Funcoes.UrlServico + "Usuario/LojasAcesso?Identificacao=" + Funcoes.DadosUsuario.IdentificacaoBD
                + "&idUsuario=" + Integer.toString(Funcoes.DadosUsuario.Id);

        Filial fl;
        List<Filial> lstFiliais = new ArrayList<Filial>();

        // Placeholder at index 0 with id 0, so the returned list has at least this entry even when
        // the request fails.
        lstFiliais.add(new Filial(0, "Selecione"));

        try {
            url = new URL(str);
            URLConnection urlc = url.openConnection();
            BufferedReader bfr = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
            String line;

            while ((line = bfr.readLine()) != null) {
                // Each line must be a complete JSON array; any other content throws JSONException,
                // which is not caught here and reaches the caller.
                JSONArray jo = new JSONArray(line);
                for (int i = 0; i < jo.length(); i++) {
                    JSONObject obj = jo.getJSONObject(i);
                    fl = new Filial();

                    fl.idFilial = obj.getInt("idFilial");
                    fl.Fantasia = obj.getString("Fantasia");

                    lstFiliais.add(fl);
                }
            }
            bfr.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lstFiliais;
    }
}
