/*
 * Login screen. onCreate restores the saved identification, login and password from this
 * activity's preferences and ticks the save checkbox when an identification was found. A button
 * click checks that every field is filled and that a network is available, saves or clears the
 * three values according to the checkbox, then starts Autenticacao. That task copies the field
 * texts on the UI thread and validates them in the background through Usuario.ValidaAcessoEvdero,
 * storing the result in Funcoes.DadosUsuario. Back on the UI thread it either shows the server's
 * message or opens MainActivity and closes this screen.
 */
package evdero.bt900;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import evdero.Listas.Usuario;
import evdero.Uteis.Funcoes;

import org.json.JSONException;

public class Login extends AppCompatActivity {

    EditText Identificacao, Login, Senha;
    Button btnLogin;
    CheckBox ckSalvarSenha;

    /**
     * Copies of the field texts, taken in onPreExecute, so doInBackground, which runs on a worker
     * thread, never reads the views.
     */
    private String stIdentificacao = "";
    private String stLogin = "";
    private String stSenha = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Identificacao = (EditText) findViewById(R.id.Identificacao);
        Login = (EditText) findViewById(R.id.Login);
        Senha = (EditText) findViewById(R.id.Senha);
        ckSalvarSenha = (CheckBox) findViewById(R.id.ckSalvarSenha);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnLogin_Click();
            }
        });
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // getPreferences is private to this activity; the keys read here must match the ones
        // written in btnLogin_Click, where the password is kept under "Password".
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        Identificacao.setText(prefs.getString("Identificacao", ""));
        Login.setText(prefs.getString("Login", ""));
        Senha.setText(prefs.getString("Password", ""));

        // Saving stores all three values and clearing removes all three, so a saved identification
        // means the checkbox was ticked last time.
        if (!Identificacao.getText().toString().equals("")) {
            ckSalvarSenha.setChecked(true);
        } else {
            ckSalvarSenha.setChecked(false);
        }
    }

    private void btnLogin_Click() {
        // Only exact empty strings are rejected, so a field holding only spaces passes this check.
        if (Login.getText().toString().equals("") || Senha.getText().toString().equals("") ||
                Identificacao.getText().toString().equals("")) {
            Toast.makeText(Login.this, "Todos os campos s\u00e3o obrigat\u00f3rios", Toast.LENGTH_SHORT).show();
        } else if (!Funcoes.isConnected(Login.this)) {
            Toast.makeText(Login.this, "Sem conexão com a internet!", Toast.LENGTH_SHORT).show();
        } else {

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if (ckSalvarSenha.isChecked()) {
                editor.putString("Identificacao", Identificacao.getText().toString());
                editor.putString("Login", Login.getText().toString());
                editor.putString("Password", Senha.getText().toString());
                // commit writes synchronously, and the values are saved before authentication
                // runs, so they are kept even if the login is then rejected.
                editor.commit();
            } else {
                editor.remove("Identificacao");
                editor.remove("Login");
                editor.remove("Password");
                editor.commit();
            }

            // An AsyncTask instance can run only once, so each click creates a new one.
            new Autenticacao().execute();
        }
    }

    private class Autenticacao extends AsyncTask<Void, CharSequence, Usuario> {
        /**
         * Created when the task is constructed, which happens on the UI thread inside the click
         * handler.
         */
        ProgressDialog dialog = new ProgressDialog(Login.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            stIdentificacao = Identificacao.getText().toString();
            stLogin = Login.getText().toString();
            stSenha = Senha.getText().toString();

            dialog.setTitle("Coletor RFID");
            dialog.setMessage("Autenticando");
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(CharSequence... values) {
            super.onProgressUpdate(values);
            dialog.setMessage(values[0]);
        }

        @Override
        protected Usuario doInBackground(Void... params) {
            // The returned object replaces this one; if a JSONException is thrown, this default
            // object, with Id 0 and null Mensagem, is kept and leads to the generic failure text.
            Usuario DadosUsuario = new Usuario();
            try {
                DadosUsuario = DadosUsuario.ValidaAcessoEvdero(Login.this, stIdentificacao, stLogin, stSenha);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Set even on failure, so later code must check Id before relying on it.
            Funcoes.DadosUsuario = DadosUsuario;
            return DadosUsuario;
        }

        @Override
        protected void onPostExecute(Usuario result) {
            super.onPostExecute(result);
            dialog.dismiss();

            // Id <= 0 covers both a rejection and a failed request; a null Mensagem means nothing
            // was parsed, otherwise the server text is rendered as HTML.
            if (result.Id <= 0) {
                new AlertDialog.Builder(Login.this)
                        .setTitle("Coletor RFID")
                        .setMessage(result.Mensagem == null ? "Falha na comunicação com o servidor"
                                : Html.fromHtml(result.Mensagem))
                        .setNeutralButton("Ok", null)
                        .show();
            } else {
                startActivity(new Intent(Login.this, MainActivity.class));
                // Finishing removes the login screen from the back stack, so Back from
                // MainActivity does not return here.
                finish();
            }
        }
    }
}
