/*
 * Stand-in for the company's inventory web service, which can't be had here. A small working
 * replacement on 127.0.0.1 (a free port) that answers the app's five calls from its own data
 * (stubs/dados-servico.json: companies, users, stores and each store's RFID stock). Every reply
 * is computed from the request and that data; saved inventories are kept in memory.
 */
package evdero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicoWeb {
    private final JSONObject dados;
    private final HttpServer servidor;
    /** Inventories saved through Estoque/SalvarInventario, as they were received. */
    public final List<Map<String, String>> inventarios = new ArrayList<Map<String, String>>();

    public ServicoWeb() throws IOException, JSONException {
        dados = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "dados-servico.json")),
                StandardCharsets.UTF_8));
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange troca) throws IOException {
                String resposta;
                try {
                    resposta = responde(troca.getRequestURI().getPath(), parametros(troca));
                } catch (JSONException e) {
                    resposta = null;
                }
                byte[] corpo = (resposta == null ? "" : resposta + "\n").getBytes(StandardCharsets.UTF_8);
                troca.sendResponseHeaders(resposta == null ? 404 : 200, corpo.length);
                OutputStream os = troca.getResponseBody();
                os.write(corpo);
                os.close();
            }
        });
    }

    /** Starts serving and returns the base address the app's Funcoes.UrlServico takes. */
    public String inicia() {
        servidor.start();
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    public void para() {
        servidor.stop(0);
    }

    private String responde(String caminho, Map<String, String> p) throws JSONException {
        JSONObject empresa = empresa(p.get("Identificacao"));
        JSONObject usuario = empresa == null ? null : usuario(empresa, p.get("idUsuario"));

        if (caminho.equals("/Usuario/ValidaUsuario")) {
            JSONObject r = new JSONObject().put("Id", 0).put("Nome", "").put("AcessoLiberado", "N");
            JSONObject u = null;
            if (empresa != null) {
                JSONArray usuarios = empresa.getJSONArray("Usuarios");
                for (int i = 0; i < usuarios.length(); i++) {
                    if (usuarios.getJSONObject(i).getString("Login").equalsIgnoreCase(p.get("Login")))
                        u = usuarios.getJSONObject(i);
                }
            }
            if (empresa == null)
                return r.put("Mensagem", "Identificação <b>" + p.get("Identificacao") + "</b> não cadastrada").toString();
            if (u == null || !u.getString("Senha").equals(p.get("Senha")))
                return r.put("Mensagem", "Usuário ou senha inválidos").toString();
            if (!u.getString("AcessoLiberado").equals("S"))
                return r.put("Mensagem", "Acesso não liberado para " + u.getString("Nome")).toString();
            return r.put("Id", u.getInt("Id")).put("Nome", u.getString("Nome"))
                    .put("AcessoLiberado", "S").put("Mensagem", "Bem-vindo, " + u.getString("Nome")).toString();
        }
        if (caminho.equals("/Usuario/LojasAcesso")) {
            JSONArray lojas = new JSONArray();
            for (JSONObject f : filiais(empresa, usuario))
                lojas.put(new JSONObject().put("idFilial", f.getInt("idFilial")).put("Fantasia", f.getString("Fantasia")));
            return lojas.toString();
        }
        if (caminho.equals("/Estoque/ListaCodigosEvdero")) {
            JSONObject filial = filial(empresa, usuario, p.get("idFilial"));
            return filial == null ? "[]" : filial.getJSONArray("Estoque").toString();
        }
        if (caminho.equals("/Estoque/ListaCodigosInventario")) {
            JSONArray achados = new JSONArray();
            for (String codigo : codigos(p.get("Codigos"))) {
                for (JSONObject f : filiais(empresa, null)) {
                    JSONArray estoque = f.getJSONArray("Estoque");
                    for (int i = 0; i < estoque.length(); i++) {
                        if (estoque.getJSONObject(i).getString("CodigoRFID").equals(codigo))
                            achados.put(estoque.getJSONObject(i));
                    }
                }
            }
            return achados.toString();
        }
        if (caminho.equals("/Estoque/SalvarInventario")) {
            JSONObject r = new JSONObject().put("Sucesso", false);
            JSONObject filial = filial(empresa, usuario, p.get("idFilial"));
            List<String> lidos = codigos(p.get("Codigos"));
            if (filial == null)
                return r.put("Mensagem", "Loja não liberada para o usuário").toString();
            if (lidos.isEmpty())
                return r.put("Mensagem", "Nenhum código lido para salvar").toString();
            synchronized (inventarios) {
                inventarios.add(p);
                return r.put("Sucesso", true).put("Mensagem", "Inventário " + inventarios.size() + " da "
                        + filial.getString("Fantasia") + " salvo com " + lidos.size() + " códigos").toString();
            }
        }
        return null;
    }

    private JSONObject empresa(String identificacao) throws JSONException {
        JSONArray empresas = dados.getJSONArray("Empresas");
        for (int i = 0; i < empresas.length(); i++) {
            if (empresas.getJSONObject(i).getString("Identificacao").equalsIgnoreCase(identificacao))
                return empresas.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject usuario(JSONObject empresa, String id) throws JSONException {
        JSONArray usuarios = empresa.getJSONArray("Usuarios");
        for (int i = 0; i < usuarios.length(); i++) {
            JSONObject u = usuarios.getJSONObject(i);
            if (String.valueOf(u.getInt("Id")).equals(id) && u.getString("AcessoLiberado").equals("S"))
                return u;
        }
        return null;
    }

    /** The company's stores: all of them without a user, else those the user may access. */
    private static List<JSONObject> filiais(JSONObject empresa, JSONObject usuario) throws JSONException {
        List<JSONObject> lista = new ArrayList<JSONObject>();
        if (empresa == null)
            return lista;
        JSONArray todas = empresa.getJSONArray("Filiais");
        for (int i = 0; i < todas.length(); i++) {
            JSONObject f = todas.getJSONObject(i);
            boolean liberada = usuario == null;
            JSONArray acesso = usuario == null ? new JSONArray() : usuario.getJSONArray("Filiais");
            for (int j = 0; j < acesso.length(); j++)
                liberada |= acesso.getInt(j) == f.getInt("idFilial");
            if (liberada)
                lista.add(f);
        }
        return lista;
    }

    private static JSONObject filial(JSONObject empresa, JSONObject usuario, String id) throws JSONException {
        if (usuario == null)
            return null;
        for (JSONObject f : filiais(empresa, usuario)) {
            if (String.valueOf(f.getInt("idFilial")).equals(id))
                return f;
        }
        return null;
    }

    private static List<String> codigos(String juntos) {
        List<String> lista = new ArrayList<String>();
        for (String c : (juntos == null ? "" : juntos).split("-")) {
            if (!c.isEmpty())
                lista.add(c);
        }
        return lista;
    }

    /** Query-string and form-body values, decoded. */
    private static Map<String, String> parametros(HttpExchange troca) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        InputStream is = troca.getRequestBody();
        byte[] b = new byte[4096];
        for (int n; (n = is.read(b)) > 0; )
            corpo.write(b, 0, n);
        String query = troca.getRequestURI().getRawQuery();
        for (String texto : new String[]{query, corpo.toString("UTF-8")}) {
            if (texto == null || texto.isEmpty())
                continue;
            for (String par : texto.split("&")) {
                int i = par.indexOf('=');
                if (i > 0)
                    p.put(decodifica(par.substring(0, i)), decodifica(par.substring(i + 1)));
            }
        }
        return p;
    }

    private static String decodifica(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
