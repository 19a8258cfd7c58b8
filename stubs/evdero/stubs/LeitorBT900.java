/*
 * Stand-in for the BT900 RFID reader, a device that is not rebuilt here. It is paired with the app
 * through Robolectric's Bluetooth shadows and serves the one RFCOMM socket that the app opens: it
 * reads the commands the app writes and answers them from its own state (the tags in its field
 * with their memory banks, lock state and access password, a buffer of stored tags, a battery
 * level, the current mask and settings), in the form the app's reply parser reads.
 */
package evdero.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothSocket;

public class LeitorBT900 implements Runnable {

    /** A tag: its memory banks as hex text, 0 reserved (kill and access passwords), 1 EPC (CRC, PC,
     *  EPC), 2 TID, 3 USER; a lock flag per bank; the time it takes to answer an access, in ms. */
    public static class Tag {
        public final String[] banco = new String[4];
        public final boolean[] travado = new boolean[4];
        public int resposta = 20;

        public Tag(String epc, String tid, String user, String senha) {
            banco[0] = "00000000" + senha;
            banco[1] = "0000" + String.format("%04X", (epc.length() / 4) << 11) + epc;
            banco[2] = tid;
            banco[3] = user;
        }

        public String senha() {
            return banco[0].substring(8, 16);
        }
    }

    public final String nome;
    public final String mac;
    public final List<Tag> campo = new CopyOnWriteArrayList<Tag>();
    public final List<String> memoria = new CopyOnWriteArrayList<String>();
    public volatile int bateria = 85;
    /** A session is open from the wake-up sequence until "bye"; a lost link leaves it open. */
    public volatile boolean sessaoAberta = false;
    public volatile boolean linkPerdido = false;
    public volatile boolean inventariando = false;
    /** Commands received, one line each, in order. */
    public final List<String> comandos = new CopyOnWriteArrayList<String>();

    // mask (M) and settings (iparam, txp, txc, br.vol)
    String mascara = null;
    int mascaraBanco, mascaraInicio;
    boolean inventarioComMascara;
    public volatile String sessao, q, target, atenuacao, dutyOn, dutyOff, volume;

    private PipedInputStream entrada;
    private PipedOutputStream saida;
    private final StringBuilder pendente = new StringBuilder();
    private int linhasVazias = 0;
    private volatile boolean ligado;
    private Thread thread;

    public LeitorBT900(String nome, String mac) {
        this.nome = nome;
        this.mac = mac;
    }

    /** A reader with a few sample tags in its field and two in its buffer. */
    public static LeitorBT900 amostra() {
        LeitorBT900 leitor = new LeitorBT900("BT900-0042", "00:1B:35:0A:00:42");
        String[] epcs = {"A001", "A002", "A003", "B001", "C001"};
        for (int i = 0; i < epcs.length; i++)
            leitor.campo.add(new Tag("E2801160600002000000" + epcs[i], "E28011600000100" + i,
                    "0000000000000000", "00000000"));
        leitor.memoria.add("3000E2801160600002000000A004");
        leitor.memoria.add("3000E2801160600002000000D001");
        return leitor;
    }

    /** Pairs the reader with the phone's adapter and starts serving its RFCOMM socket. */
    public BluetoothDevice pareia() throws IOException {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dispositivo = adaptador.getRemoteDevice(mac);
        shadowOf(dispositivo).setName(nome);
        Set<BluetoothDevice> pareados = new HashSet<BluetoothDevice>(adaptador.getBondedDevices());
        pareados.add(dispositivo);
        shadowOf(adaptador).setBondedDevices(pareados);

        // Robolectric hands every caller the same socket, so this is the one the app will open.
        BluetoothSocket socket = dispositivo.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket sombra = shadowOf(socket);
        entrada = sombra.getOutputStreamSink();
        saida = sombra.getInputStreamFeeder();
        // What the app writes goes through the radio link: once it is lost, writes fail as a
        // Bluetooth socket's do.
        final PipedOutputStream enlace = (PipedOutputStream) socket.getOutputStream();
        sombra.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                if (linkPerdido)
                    throw new IOException("Broken pipe");
                enlace.write(b);
            }

            @Override
            public void flush() throws IOException {
                enlace.flush();
            }

            @Override
            public void close() throws IOException {
                enlace.close();
            }
        });

        ligado = true;
        thread = new Thread(this, "LeitorBT900");
        thread.start();
        return dispositivo;
    }

    /** The reader goes out of range: nothing it sends arrives, and the app's writes fail. */
    public void perdeLink() {
        linkPerdido = true;
    }

    public void desliga() throws InterruptedException {
        ligado = false;
        if (thread != null)
            thread.join();
    }

    @Override
    public void run() {
        long proximaRodada = 0;
        while (ligado) {
            try {
                int n = entrada.available();
                if (n > 0) {
                    byte[] b = new byte[n];
                    n = entrada.read(b, 0, n);
                    pendente.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                } else if (pendente.indexOf("\n") >= 0) {
                    // Lines are answered once the input has paused, so a burst is answered at once.
                    int fim = pendente.lastIndexOf("\n");
                    String linhas = pendente.substring(0, fim);
                    pendente.delete(0, fim + 1);
                    StringBuilder resposta = new StringBuilder();
                    for (String linha : linhas.split("\n", -1))
                        resposta.append(responde(linha.replace("\r", "")));
                    envia(resposta.toString());
                }
                if (inventariando && System.currentTimeMillis() >= proximaRodada) {
                    StringBuilder rodada = new StringBuilder();
                    for (Tag t : alvos(inventarioComMascara, false))
                        rodada.append(t.banco[1].substring(4)).append("\r\n");
                    envia(rodada.toString());
                    proximaRodada = System.currentTimeMillis() + 50;
                }
                Thread.sleep(5);
            } catch (IOException e) {
                // the app closed its end of the link
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void envia(String texto) throws IOException {
        if (texto.isEmpty() || linkPerdido)
            return;
        saida.write(texto.getBytes(StandardCharsets.ISO_8859_1));
        saida.flush();
    }

    /** The reply to one line of input. */
    String responde(String linha) {
        if (!sessaoAberta) {
            // Asleep, the reader wakes on four empty lines and shows its prompt once.
            linhasVazias = linha.isEmpty() ? linhasVazias + 1 : 0;
            if (linhasVazias < 4)
                return "";
            linhasVazias = 0;
            sessaoAberta = true;
            return "\r\n$>";
        }
        if (linha.isEmpty())
            return "\r\n$>";
        comandos.add(linha);
        String[] f = linha.split(",", -1);
        String cmd = f[0];
        if (cmd.equals("bye")) {
            sessaoAberta = false;
            inventariando = false;
            return "";
        }
        if (cmd.equals("s")) {
            inventariando = false;
            return "ok\r\n$>";
        }
        if (cmd.equals("i")) {
            int erro = confere(f, 4, new int[][]{{1, 0, 3}, {2, 0, 3}, {3, 0, 3}});
            if (erro >= 0)
                return recusa(f, erro);
            inventarioComMascara = !f[2].equals("0");
            inventariando = true;
            return "";
        }
        if (cmd.equals("br.batt"))
            return "ok," + bateria + "\r\n$>";
        if (cmd.equals("br.clrlist")) {
            memoria.clear();
            return "ok\r\n$>";
        }
        if (cmd.equals("br.upl")) {
            StringBuilder lista = new StringBuilder("ok\r\n");
            for (int i = 0; i < memoria.size(); i++)
                lista.append(i + 1).append(':').append(memoria.get(i)).append("\r\n");
            return lista + "br.upl\r\n$>";
        }
        if (cmd.equals("br.alert")) {
            int erro = confere(f, 6, new int[][]{{1, 0, 255}, {2, 0, 255}, {3, 0, 255}, {4, 0, 255}, {5, 0, 255}});
            return erro >= 0 ? recusa(f, erro) : "ok\r\n$>";
        }
        if (cmd.equals("br.vol")) {
            int erro = confere(f, 3, new int[][]{{1, 0, 3}, {2, 0, 1}});
            if (erro >= 0)
                return recusa(f, erro);
            volume = f[1];
            return "ok\r\n$>";
        }
        if (cmd.equals("iparam")) {
            int erro = confere(f, 4, new int[][]{{1, 0, 3}, {2, 0, 15}, {3, 0, 2}});
            if (erro >= 0)
                return recusa(f, erro);
            sessao = f[1];
            q = f[2];
            target = f[3];
            return "ok\r\n$>";
        }
        if (cmd.equals("txp")) {
            int erro = confere(f, 2, new int[][]{{1, -20, 0}});
            if (erro >= 0)
                return recusa(f, erro);
            atenuacao = f[1];
            return "ok\r\n$>";
        }
        if (cmd.equals("txc")) {
            int erro = confere(f, 3, new int[][]{{1, 1, 200}, {2, 0, 200}});
            if (erro >= 0)
                return recusa(f, erro);
            dutyOn = f[1];
            dutyOff = f[2];
            return "ok\r\n$>";
        }
        if (cmd.equals("M"))
            return mascara(f);
        if (cmd.equals("r") || cmd.equals("w") || cmd.equals("lock"))
            return acessa(f);
        return recusa(f, 0);
    }

    // M,<slot>,<bits>,<bank>,<start bit>,<pattern>,<target>,<action>
    private String mascara(String[] f) {
        int erro = confere(f, 8, new int[][]{{1, 0, 7}, {2, 4, 496}, {3, 0, 3}, {4, 0, 496}, {7, 0, 7}});
        if (erro < 0 && Integer.parseInt(f[2]) % 4 != 0)
            erro = 2;
        if (erro < 0 && Integer.parseInt(f[4]) % 4 != 0)
            erro = 4;
        if (erro < 0 && (!hexa(f[5]) || f[5].length() != Integer.parseInt(f[2]) / 4))
            erro = 5;
        if (erro < 0 && !f[6].isEmpty() && confere(f, 8, new int[][]{{6, 0, 7}}) >= 0)
            erro = 6;
        if (erro >= 0)
            return recusa(f, erro);
        mascaraBanco = Integer.parseInt(f[3]);
        mascaraInicio = Integer.parseInt(f[4]) / 4;
        mascara = f[5].toUpperCase();
        return "ok\r\n$>";
    }

    // r,<words>,<bank>,<start word>,<password>,<single>,<mask>,<timeout>
    // w,<words>,<bank>,<start word>,<data>,<password>,<single>,<mask>,<timeout>
    // lock,<user>,<tid>,<epc>,<kill pwd>,<access pwd>,<password>,<single>,<mask>,<timeout>
    private String acessa(String[] f) {
        String cmd = f[0];
        int senha = cmd.equals("r") ? 4 : cmd.equals("w") ? 5 : 6;
        int erro;
        if (cmd.equals("lock")) {
            erro = f.length != 10 ? 0 : -1;
            for (int i = 1; erro < 0 && i <= 5; i++) {
                if (!f[i].isEmpty() && !f[i].equals("0") && !f[i].equals("1"))
                    erro = i;
            }
        } else {
            erro = confere(f, senha + 4, new int[][]{{1, 1, 32}, {2, 0, 3}, {3, 0, 255}});
            if (erro < 0 && cmd.equals("w") && (!hexa(f[4]) || f[4].length() != Integer.parseInt(f[1]) * 4))
                erro = 4;
        }
        if (erro < 0 && !f[senha].equals("0") && !(f[senha].matches("0x[0-9A-Fa-f]{8}")))
            erro = senha;
        if (erro < 0)
            erro = confere(f, senha + 4, new int[][]{{senha + 1, 0, 1}, {senha + 2, 0, 3}, {senha + 3, 1, 65535}});
        if (erro >= 0)
            return recusa(f, erro);

        String dada = f[senha].equals("0") ? "00000000" : f[senha].substring(2).toUpperCase();
        int tempo = Integer.parseInt(f[senha + 3]);
        StringBuilder resposta = new StringBuilder("ok\r\n");
        for (Tag t : alvos(!f[senha + 2].equals("0"), f[senha + 1].equals("1"))) {
            String id = t.banco[1].substring(4);
            boolean protegido = dada.equals(t.senha()) && !dada.equals("00000000");
            String resultado = "";
            if (t.resposta > tempo) {
                resultado = "err_op=10";
            } else if (!dada.equals(t.senha()) && (cmd.equals("lock") || !dada.equals("00000000"))) {
                resultado = "err_op=15";
            } else if (cmd.equals("lock")) {
                for (int b = 1; b <= 3; b++) {
                    if (!f[4 - b].isEmpty())
                        t.travado[b] = f[4 - b].equals("1");
                }
                if (!f[4].isEmpty() || !f[5].isEmpty())
                    t.travado[0] = f[4].equals("1") || f[5].equals("1");
            } else {
                int banco = Integer.parseInt(f[2]);
                int inicio = Integer.parseInt(f[3]) * 4;
                int fim = inicio + Integer.parseInt(f[1]) * 4;
                if (t.travado[banco] && !protegido && (cmd.equals("w") || banco == 0))
                    resultado = "err_tag=4";
                else if (fim > t.banco[banco].length())
                    resultado = "err_tag=3";
                else if (cmd.equals("r"))
                    resultado = t.banco[banco].substring(inicio, fim);
                else
                    t.banco[banco] = t.banco[banco].substring(0, inicio) + f[4].toUpperCase()
                            + t.banco[banco].substring(fim);
            }
            resposta.append(resultado).append(",e=").append(id).append("\r\n");
        }
        return resposta + "end\r\n$>";
    }

    /** The tags in the field that answer: those matching the mask when it is used, the first alone when single. */
    private List<Tag> alvos(boolean comMascara, boolean unico) {
        List<Tag> lista = new CopyOnWriteArrayList<Tag>();
        for (Tag t : campo) {
            String banco = t.banco[mascaraBanco];
            boolean confere = !comMascara || mascara == null
                    || banco.length() >= mascaraInicio + mascara.length()
                    && banco.substring(mascaraInicio, mascaraInicio + mascara.length()).equalsIgnoreCase(mascara);
            if (confere && !(unico && !lista.isEmpty()))
                lista.add(t);
        }
        return lista;
    }

    /** Checks the field count and each {index, min, max} integer field; the first bad index, or -1. */
    private static int confere(String[] f, int campos, int[][] inteiros) {
        if (f.length != campos)
            return 0;
        for (int[] c : inteiros) {
            try {
                int v = Integer.parseInt(f[c[0]]);
                if (v < c[1] || v > c[2])
                    return c[0];
            } catch (NumberFormatException e) {
                return c[0];
            }
        }
        return -1;
    }

    private static boolean hexa(String s) {
        return s.matches("[0-9A-Fa-f]*");
    }

    /** The command echoed with "^" before the field it refuses. */
    private static String recusa(String[] f, int campo) {
        f[campo] = "^" + f[campo];
        return String.join(",", f) + "\r\n$>";
    }
}
