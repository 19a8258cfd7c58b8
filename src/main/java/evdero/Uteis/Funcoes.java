/*
 * Keeps process-wide static state shared between screens, plus helpers that query and describe the
 * device's network connection. DadosUsuario is assigned by Login's background task and read by
 * Filial.ListaFiliais when building its request. Every connectivity check goes through
 * getNetworkInfo, which asks ConnectivityManager for the active network, and each check returns
 * false when there is none. isConnectionFast and getVelocidadeConexao(int, int) only map a network
 * type and subtype to a fast/slow flag or a speed label, without querying the system.
 */
package evdero.Uteis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import evdero.Listas.Estoque;
import evdero.Listas.Usuario;

import java.util.Date;
import java.util.List;

public class Funcoes {
    // Endereço base do web service; a partida e os testes apontam-no para a réplica local
    public static String UrlServico = "https://ws.inventario.example/";
    /**
     * Starts at 0, the same id used by the "Selecione" placeholder in Filial.
     */
    public static int IdFilial = 0;
    /**
     * Null until Login's task assigns it; that assignment happens even when the login fails,
     * leaving an object with Id 0.
     */
    public static Usuario DadosUsuario;
    public static int ContSair = 0;
    public static List<Estoque> Lst_EstoqueInventarioTemp;
    public static List<Estoque> Lst_EstoqueEvdero;
    public static List<String> Lst_EstoqueRFID;
    public static Date InicioLeitura;
    public static Date FimLeitura;

    /**
     * getNetworkInfo returns null when no network is active, so the null check comes first.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected());
    }

    /**
     * Shows a Toast, so call it from a thread with a Looper, normally the UI thread.
     */
    public static boolean VerificaConexaoComMensagem(Context context) {
        if (!isConnected(context)) {
            Toast.makeText(context, "Sem conex\u00e3o com a internet!", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when the active network is connected and is of Wi-Fi type.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True only when the active network is connected and is of mobile type.
     */
    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Combines the connected check with the type/subtype table in isConnectionFast.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype()));
    }

    /**
     * For example, Wi-Fi gives "Conexão Wifi" and LTE gives "Conexão 10+ Mbps".
     */
    public static String getVelocidadeConexao(Context context) {

        NetworkInfo info = getNetworkInfo(context);
        // This default survives only when isConnected saw a network but info is null, because
        // isConnected queries the active network a second time and it may change in between.
        String st = "Conex\u00e3o ? kbps";

        if (!isConnected(context)) {
            st = "Sem conexão com a internet!";
        } else if (info != null) {
            st = "Conexão " + getVelocidadeConexao(info.getType(), info.getSubtype());
        }

        return st;
    }

    /**
     * Wi-Fi keeps the initial true, mobile is decided by subtype, and any other type is slow; for
     * example MOBILE with EDGE gives false, and an Ethernet type also gives false.
     */
    public static boolean isConnectionFast(int type, int subType) {
        boolean lFast = true;

        if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    lFast = false; // ~ 50-100 kbps
                    break;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                    lFast = false; // ~ 14-64 kbps
                    break;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                    lFast = false; // ~ 50-100 kbps
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    lFast = true; // ~ 400-1000 kbps
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    lFast = true; // ~ 5 Mbps
                    break;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    lFast = false; // ~ 100 kbps
                    break;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    lFast = true; // ~ 2-14 Mbps
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                    lFast = true; // ~ 400-7000 kbps
                    break;

                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    lFast = false;
                    break;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    lFast = true; // ~ 1-2 Mbps
                    break;

                case TelephonyManager.NETWORK_TYPE_IDEN:
                    lFast = false; // ~ 25 kbps
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    lFast = true; // ~ 10+ Mbps
                    break;

                // Any subtype not listed, including ones added to TelephonyManager later, counts
                // as slow.
                default:
                    lFast = false;
                    break;
            }
        } else if (type != ConnectivityManager.TYPE_WIFI) {
            lFast = false;
        }

        return lFast;
    }

    /**
     * Every branch assigns st, so the empty initial value is never returned; for example MOBILE
     * with HSPAP gives "10-20 Mbps".
     */
    public static String getVelocidadeConexao(int type, int subType) {
        String st = "";

        if (type == ConnectivityManager.TYPE_WIFI) {
            st = "Wifi";
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    st = "50-100 kbps"; // ~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    st = "14-64 kbps"; // ~ 14-64 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    st = "EDGE 50-100 kbps"; // ~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    st = "400-1000 kbps"; // ~ 400-1000 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    st = "600-1400 kbps"; // ~ 600-1400 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    st = "100 kbps"; // ~ 100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    st = "2-14 Mbps"; // ~ 2-14 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    st = "700-1700 kbps"; // ~ 700-1700 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    st = "1000-2300 kbps"; // ~ 1000-2300 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    st = "400-7000 kbps"; // ~ 400-7000 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    st = "1-2 Mbps"; // ~ 1-2 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    st = "5 Mbps"; // ~ 5 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    st = "10-20 Mbps"; // ~ 10-20 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    st = "25 kbps"; // ~25 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    st = "10+ Mbps"; // ~ 10+ Mbps
                    break;
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // Unknown and unlisted mobile subtypes share the "? kbps" label.
                default:
                    st = "? kbps";
                    break;
            }
        } else {
            // Non-Wi-Fi, non-mobile types get the same label as an unknown subtype.
            st = "? kbps";
        }

        return st;
    }

    /**
     * Returns null when there is no active network; all callers above check for that.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
