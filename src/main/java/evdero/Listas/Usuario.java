/*
 * Holds the user data returned by the login service and performs that validation call.
 * ValidaAcessoEvdero URL-encodes the three inputs with codifica, calls Usuario/ValidaUsuario, and
 * copies Id, Nome, AcessoLiberado and Mensagem from each response line's JSON object onto a result
 * that starts with Id 0 and null strings. IdentificacaoBD is set from the identification passed
 * in, which Filial.ListaFiliais later reads from Funcoes.DadosUsuario. Login and Senha stay null
 * on the returned object.
 */
package evdero.Listas;

import android.content.Context;

import evdero.Uteis.Funcoes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Usuario {
    public int Id;
    public String Login;
    public String Senha;
    public String Nome;
    public String AcessoLiberado;
    public String Mensagem;
    public String IdentificacaoBD;

    public Usuario() {

    }

    public Usuario(int id, String login, String senha, String nome, String acessoLiberado, String mensagem, String IdentificacaoBD) {
        Id = id;
        Login = login;
        Senha = senha;
        Nome = nome;
        AcessoLiberado = acessoLiberado;
        Mensagem = mensagem;
        this.IdentificacaoBD = IdentificacaoBD;
    }

    public Usuario ValidaAcessoEvdero(Context context, String Identificacao, String Login, String Senha) throws JSONException {
        URL url = null;
        String str = null;
        // Id 0 and a null Mensagem are the failure signal: Login.onPostExecute treats Id <= 0 as a
        // rejected login and shows a generic text when Mensagem is null.
        Usuario Usuarios_item = new Usuario(0, null, null, null, null, null, null);

        str = Funcoes.UrlServico + "Usuario/ValidaUsuario?Identificacao=" + codifica(Identificacao)
                + "&Login=" + codifica(Login) + "&Senha=" + codifica(Senha);

        try {
            url = new URL(str);
            URLConnection urlc = url.openConnection();
            BufferedReader bfr = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
            String line;

            // If the service sends several lines, the last one wins; every line must carry all
            // four keys, or getInt/getString throws JSONException to the caller.
            while ((line = bfr.readLine()) != null) {
                JSONObject jo = new JSONObject(line);

                Usuarios_item.Id = jo.getInt("Id");
                Usuarios_item.Nome = jo.getString("Nome");
                Usuarios_item.AcessoLiberado = jo.getString("AcessoLiberado");
                Usuarios_item.Mensagem = jo.getString("Mensagem");
                Usuarios_item.IdentificacaoBD = Identificacao;
            }
            bfr.close();
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        return Usuarios_item;
    }

    // Escapes a value for use as a query string parameter
    static String codifica(String valor) {
        try {
            // String.valueOf turns a null argument into the text "null", which is then sent as is;
            // for example "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(String.valueOf(valor), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this fallback returns the raw value only if
            // the charset lookup fails.
            return String.valueOf(valor);
        }
    }
}
