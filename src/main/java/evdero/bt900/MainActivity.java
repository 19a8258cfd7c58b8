package evdero.bt900;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import evdero.Listas.Estoque;
import evdero.Listas.Filial;
import evdero.Listas.RetornoWS;
import evdero.Uteis.Funcoes;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    BluetoothAdapter bt_adapter;
    BluetoothDevice btdevice;
    /**
     * Socket to the chosen reader, created anew on each connect request from the device list, read
     * by wrkThread and closed by ListView_Enabling(false).
     */
    BluetoothSocket btsocket;
    /**
     * Command stream over btsocket's output; every MSG_ case writes through it, and in the connect
     * flow the first write is CMD_CONNECT, sent once the socket reports connected.
     */
    DataOutputStream out;

    /**
     * Service record UUID given to createRfcommSocketToServiceRecord when the socket is made.
     */
    protected static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Reader loop started once connect() has returned; interrupted on disconnect, on a failed
     * handshake and on a lost link.
     */
    wrkThread loopThread;
    /**
     * Which reply the reader loop is waiting for; set just before a command is written and read by
     * the parser to pick its branch. Text that arrives while it holds FLAG_DEFAULT matches no
     * branch and stays in data.
     */
    int FLAG_OP = 0;
    /**
     * Sub-step for FLAG_SET replies: alert, battery, clear buffer, mask, or one step of the
     * session, power, duty and beep settings chain.
     */
    int FLAG_STATUS = 0;

    /**
     * FLAG_ALERT and FLAG_CONNECTION share 1000, so the alert command sent after the handshake
     * with FLAG_STATUS = FLAG_CONNECTION is answered by the FLAG_ALERT case. A Java switch cannot
     * list both, so the FLAG_OP switch names FLAG_CONNECTION and the FLAG_STATUS switch names
     * FLAG_ALERT.
     */
    public static final int FLAG_ALERT       = 1000;
    public static final int FLAG_CONNECTION  = 1000;
    public static final int FLAG_INVENTORY   = 1001;
    public static final int FLAG_BATTERY     = 1002;
    public static final int FLAG_SET         = 1004;
    public static final int FLAG_READ        = 1005;
    public static final int FLAG_GETBUFFER   = 1006;
    public static final int FLAG_CLEARBUFFER = 1007;
    public static final int FLAG_MASK        = 1008;
    public static final int FLAG_GEN2        = 1009;
    public static final int FLAG_POWER       = 1010;
    public static final int FLAG_DUTY        = 1011;
    public static final int FLAG_BEEP        = 1012;
    public static final int FLAG_WRITE       = 1013;
    public static final int FLAG_LOCK        = 1014;
    public static final int FLAG_DEFAULT     = 9999;

    /**
     * Message codes for bt900_handler; callers post them with sendEmptyMessage, except the connect
     * thread, which posts MSG_CONNECT with the socket or an IOException in obj.
     */
    public static final int MSG_CONNECT      = 0;
    public static final int MSG_DISCONNECT   = 1;
    public static final int MSG_INVENTORY    = 2;
    public static final int MSG_STOP         = 3;
    public static final int MSG_BATTERY      = 4;
    public static final int MSG_SETALERT     = 5;
    public static final int MSG_READ         = 6;
    public static final int MSG_MASK         = 7;
    public static final int MSG_GETBUFFER    = 8;
    public static final int MSG_CLEARBUFFER  = 9;
    public static final int MSG_GEN2         = 10;
    public static final int MSG_INVMASK      = 11;

    /**
     * The reader's prompt, which the parsers wait for at the end of data before treating a reply
     * as complete; the handshake needs the whole reply to equal it, and ANS_COMMOM is the plain
     * success reply the settings steps compare with.
     */
    public static final String ANS_CONNECTED = "\r\n$>";
    public static final String ANS_COMMOM    = "ok" + ANS_CONNECTED;

    /**
     * Commands are plain text written with writeBytes and ended by a line break; the _PRE
     * constants are prefixes that the Create_ methods complete with comma-separated fields.
     */
    public static final String  CMD_CONNECT       = "\r\n\r\n\r\n\r\n";       //Ligar comunicação
    public static final String  CMD_DISCONNECT    = "bye\r\n";                //Desligar comunicação
    public static final String  CMD_BATTERY       = "br.batt,0\r\n";          //Ler bateria
    public static final String  CMD_INVENTORY     = "i,0,0,0\r\n";            //Ler Multi
    public static final String  CMD_INVENTORYMASK = "i,0,3,0\r\n";            //Ler Multi com máscara por software
    public static final String  CMD_STOP          = "s\r\n";                  //Parar leitura
    public static final String  CMD_READ          = "r,6,1,2,0,1,0,500\n";    //Ler dados sem máscara
    public static final String  CMD_WRITE_PRE     = "w,";                     //Gravar dados
    public static final String  CMD_SEARCH_PRE    = "r,";                     //Ler dados
    public static final String  CMD_MASK_PRE      = "M,0,";                     //Configurar máscara do leitor
    public static final String  CMD_IPARAM_PRE    = "iparam,";                //Configurar parâmetros da leitura
    public static final String  CMD_POWER_PRE     = "txp,";                   //Configurar potência de leitura
    public static       String  CMD_DUTY_PRE      = "txc,";                   //Configurar duty cycle
    public static final String  CMD_BEEP          = "br.beep,0\r\n";          //Beep do leitor
    public static final String  CMD_BEEP_ON       = "br.vol,2,1\r\n";         //Ligar beep
    public static final String  CMD_BEEP_OFF      = "br.vol,0,1\r\n";         //Desligar beep
    public static final String  CMD_UPLOADBUFFER  = "br.upl,0,0\r\n";         //Subir buffer
    public static final String  CMD_CLEARBUFFER   = "br.clrlist\r\n";          //Esvaziar buffer
    public static final String  CMD_SETALERT      = "br.alert,0,0,0,0,0\r\n"; //Alerta de entagem/saida de cerca
    public static final String  CMD_LOCK_PRE      = "lock,";                   //Travar/destravar bancos
    /**
     * Commands rebuilt from the form by Create_Search, Create_Function, Create_Mask and
     * Create_Params; the starting values are only sent if their builder has not yet run.
     */
    public  String CMD_SEARCH    = "r,1,2,0,0,1,3,500\r\n";               //Ler determinado tag com direcionador
    public  String CMD_WRITE     = "w,1,1,2,0000,0x00000000,1,3,500\r\n"; //Gravar determinado tag com direcionador
    public  String CMD_MASK      = "";                                    //Gravar máscara do leitor
    public  String CMD_IPARAM    = "";
    public  String CMD_POWER     = "";
    public  String CMD_DUTY      = "";
    public  String CMD_LOCK      = "lock,,,,,,0x00000000,1,3,500\r\n";

    // READ PARAMS START
    public  String  READ_VALUE_WRDCNT = "6";
    /**
     * Bank index as chosen in rgBank: 0 reserved, 1 EPC, 2 TID, 3 USER, the same order
     * Create_Function uses for the bank names.
     */
    public  String  READ_VALUE_BANK   = "1";
    /**
     * Word offset; the default 2 is the EPC preset start of 32 bits divided by 16, just as the
     * word count 6 above is its 96 bits divided by 16.
     */
    public  String  READ_VALUE_WRDOFF = "2";
    public  String  READ_VALUE_ACSPWD = "";
    public  String  READ_VALUE_SINGLE = "1";
    public  String  READ_VALUE_MASK   = "0";
    public  String  READ_VALUE_TOUT   = "500\r\n";
    // READ PARAMS END

    // WRITE PARAMS START
    public String  WRITE_VALUE_WRDCNT = "6";
    public String  WRITE_VALUE_BANK   = "1";
    public String  WRITE_VALUE_WRDOFF = "2";
    /**
     * Hex digits to write; Create_Function left-pads etData with zeros to length/4 digits, 24 for
     * the 96-bit EPC preset.
     */
    public String  WRITE_VALUE_PATT   = "000011112222333344445555";
    /**
     * Access password as 0x plus eight hex digits, padded from etPwd by Create_Function.
     */
    public String  WRITE_VALUE_ACSPWD = "0x00000000";
    public String  WRITE_VALUE_SINGLE = "1";
    public String  WRITE_VALUE_MASK   = "3";
    public String  WRITE_VALUE_TOUT   = "500\r\n";
    // WRITE PARAMS END

    // MASK PARAMS START
    public  String  MASK_VALUE_BITS = "96";
    public  String  MASK_VALUE_BANK = "1";
    /**
     * The mask covers 96 bits from bit 32 of bank 1, the region the rgBank preset gives for index
     * 1, so a 24-digit tag code fills it exactly (24 digits x 4 bits = 96). Only the pattern
     * changes at run time, through Create_Mask.
     */
    public  String  MASK_VALUE_BOFF = "32";
    public  String  MASK_VALUE_PATT = "AC0100000090000100004FB3";
    /**
     * Left empty, so the built command has an empty field between the pattern and the action.
     */
    public  String  MASK_VALUE_TARG = "";
    public  String  MASK_VALUE_ACTN = "0\r\n";
    // MASK PARAMS END

    // GEN2 PARAMS START
    public  String  IPARAM_VALUE_SESSION = "0";
    /**
     * Q stays at 5; only session and target come from the settings page.
     */
    public  String  IPARAM_VALUE_Q       = "5";
    public  String  IPARAM_VALUE_TARGET  = "2";
    /**
     * Attenuation sent with txp, set by the power bar as progress minus 20.
     */
    public  String  POWER_VALUE_ATT      = "0";
    /**
     * On and off points for txc; the duty bar keeps their sum at 200, so on/2 reads as a percent.
     */
    public  String  DUTY_VALUE_ON        = "40";
    public  String  DUTY_VALUE_OFF       = "160";
    // GEN2 PARAMS END

    // LOCK PARAMS START
    public  String  LOCK_VALUE_USER      = "";
    public  String  LOCK_VALUE_TID       = "";
    public  String  LOCK_VALUE_EPC       = "";
    /**
     * One lock field per bank; an empty value leaves that field blank, and the reserved bank takes
     * two fields, so Create_Function's empty value for it is a single comma.
     */
    public  String  LOCK_VALUE_RESERVED  = "";
    public  String  LOCK_VALUE_ACSPWD    = "0x00000000";
    public  String  LOCK_VALUE_SINGLE    = "1";
    public  String  LOCK_VALUE_MASK      = "3";
    public  String  LOCK_VALUE_TOUT      = "500\r\n";
    // LOCK PARAMS END

    String data = "";
    /**
     * MAC address of the tapped device row, which MSG_CONNECT passes to getRemoteDevice; who holds
     * its name.
     */
    String which;
    String who;

    SimpleAdapter BTlist_adapter;
    /**
     * Rows of the device list with name and mac keys; List_Bounded always ends it with the NOVO
     * DISPOSITIVO row, which the click handler treats as the open-settings entry.
     */
    ArrayList<HashMap<String, String>> myBTlist;
    HashMap<String, String> BTmap;

    SimpleAdapter Taglist_adapter;
    /**
     * Rows of the inventory list: epc is the 24-character code and cnt how many accepted lines
     * carried it, raised for repeats as well as new codes.
     */
    ArrayList<HashMap<String, String>> myTaglist;
    /**
     * Reused by InsereRegistroListView as the row being raised or added.
     */
    HashMap<String, String> Tagmap;

    Button btnDisconnect;
    Button btnPlay;
    Button btnPause;
    Button btnSave;
    Button btnRead;
    Button btnWrite;
    Button btnSaveSettings;

    ListView lvBTDevices;
    ListView lvTagsInv;
    Spinner spTipoLeitura;
    ListView lvAnalise;

    TextView tvTotalLeitura;
    TextView tvTotalDts;
    TextView tvTotalLocalizado;
    TextView tvTotalNaoLocalizado;

    RadioGroup rgBank;
    RadioGroup rgFunction;

    EditText etTag;
    CheckBox cbMask;
    CheckBox cbMaskInv;
    EditText etMaskTag;
    EditText etLength;
    EditText etStart;
    EditText etData;
    EditText etPwd;

    RadioGroup rgSession;
    RadioGroup rgTarget;
    SeekBar sbPower;
    SeekBar sbDuty;

    TextView tvPowerdB;
    TextView tvDuty;
    CheckBox cbEpc;
    CheckBox cbTid;
    CheckBox cbUser;
    CheckBox cbRes;
    LinearLayout llBank;
    CheckBox cbBeep;

    /**
     * Pages shown one at a time by switching visibility: main holds the connection controls,
     * second the inventory, third single read, write and lock, fourth the reader settings, analise
     * the stock comparison.
     */
    RelativeLayout content_main;
    LinearLayout content_second;
    RelativeLayout content_third;
    RelativeLayout content_fourth;
    RelativeLayout content_fifth;
    LinearLayout content_analise;

    MenuItem nav_home;
    MenuItem nav_inventory;
    MenuItem nav_search;
    MenuItem nav_settings;
    MenuItem nav_about;

    NavigationView navigationView;

    ImageView ivSession;
    ImageView ivTarget;
    ImageView ivPower;
    ImageView ivConnection;
    ImageView ivDuty;
    ImageView ivBattery;
    ImageView ivBeep;
    ImageView ivMask;

    String battery;                     // Nível de bateria
    CountDownTimer cdt_battery;         // Count down timer para verificar bateria

    int power;                          // Nível de potência do leitor
    int duty;                           // Nível de duty cycle do leitor
    int session;                        // Nivel da session do leitor
    int target;                         // Especificação do target do leitor



    /**
     * adding marks a trip to the Bluetooth settings so onResume rebuilds the device list;
     * connecting blocks repeat connect taps; connected is set only once the handshake reply is
     * accepted.
     */
    boolean adding         = false;
    boolean connecting     = false;
    boolean connected      = false;
    /**
     * Busy flags for the single operations; Check_Charge and MSG_BATTERY skip the battery query
     * while any of them or gen2setting is set, and an accepted mask reply uses them to pick its
     * follow-up command.
     */
    boolean reading        = false;
    boolean writing        = false;
    boolean locking        = false;
    /**
     * Set while a continuous inventory runs; Inventory reads it to decide whether to start or
     * stop.
     */
    boolean inventoring    = false;
    boolean gen2setting    = false;
    /**
     * Beep state shown by ShowBeep; set only by an accepted beep step of the settings chain.
     */
    boolean beep           = false;

    String banco        = "";    //Guarda o banco que está sendo manipulado
    String mascara      = "";    //Guarda o valor da máscara
    String[] rds        = null;  // Seperar strings de resposta
    int attdB           = 0;     // Atenuação de potência do reader
    /**
     * The start values match a duty bar at progress 0: (0+20)*2 = 40 on and 200-40 = 160 off.
     */
    int duty_on         = 40;    // On Point percebido no reader
    int duty_off        = 160;   // Off Point percebido no reader

    /**
     * Row view of the tapped device; ListView_Enabling casts it to a LinearLayout and recolours
     * its first two children, the name and MAC texts.
     */
    View aux_view;

    /**
     * Unique 24-character codes read in this session, in first-read order; source of the read
     * total, the analysis and the save call.
     */
    ArrayList<String> lst_LeituraInventario;

    Spinner lvLojas;

    /**
     * Export folder and file written by Create_Txt.
     */
    File root, gpxfile = null;
    FileWriter writer = null;

    boolean cancel = false;

    /**
     * Read codes absent from the stock list, each followed by a dash, built by Analise and sent by
     * ListaRFIDInventario.
     */
    String stListaRFID = "";


    /**
     * Made during construction of the activity on the main thread, so its cases run on that
     * thread, as does the reply parser that wrkThread posts there; state changes and writes to out
     * therefore never overlap with parsing.
     */
    private Handler bt900_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // An exception from any case ends up in the catch at the bottom, which only acts when
            // the message contains Broken.
            try {
                switch (msg.what) {
                    // Comando para conectar
                    case MSG_CONNECT:

                        try {
                            // A connect() that failed on its own thread comes back with its
                            // IOException in obj.
                            if (msg.obj instanceof IOException)
                                throw (IOException) msg.obj;
                            // connecting stops a second tap from opening another socket. It is
                            // cleared when the handshake reply is parsed or when the connection
                            // attempt throws. The socket's own MSG_CONNECT, sent once connect()
                            // has returned, goes on past it.
                            if (!connecting || msg.obj == btsocket) {
                                connecting = true;
                                // Replies are parsed as the handshake from here on, because
                                // CMD_CONNECT follows as soon as the socket is up.
                                FLAG_OP = FLAG_CONNECTION;
                                // Only the request from the device list has a null obj; the
                                // socket's own message skips this block and goes on to start the
                                // reader loop.
                                if (!connected && msg.obj == null) {
                                    btdevice = bt_adapter.getRemoteDevice(which);
                                    btsocket = btdevice.createRfcommSocketToServiceRecord(MY_UUID);
                                    // connect() blocks until the RFCOMM link is up or throws an
                                    // IOException, so it runs on its own thread, which sends
                                    // MSG_CONNECT back with the socket, or the IOException, in obj.
                                    // On an IOException the catch below makes the device list
                                    // usable again.
                                    final BluetoothSocket socket = btsocket;
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            Message resposta = bt900_handler.obtainMessage(MSG_CONNECT, socket);
                                            try {
                                                socket.connect();
                                            } catch (IOException e) {
                                                resposta.obj = e;
                                            }
                                            resposta.sendToTarget();
                                        }
                                    }.start();

                                    // The stream is taken before the connect thread finishes; in
                                    // this flow nothing is written to it until the socket's own
                                    // MSG_CONNECT arrives.
                                    out = new DataOutputStream(btsocket.getOutputStream());
                                    // Leaves the switch; the rest of this case runs when the
                                    // connect thread reports back.
                                    break;
                                }

                                // The reader loop has to be running before CMD_CONNECT is written,
                                // so the handshake reply is collected from its first byte.
                                if (btsocket.isConnected()) {
                                    loopThread = new wrkThread();
                                    loopThread.start();
                                    out.writeBytes(CMD_CONNECT);
                                }

                                // Records the selected branch's idFilial in Funcoes; the click
                                // handler has already refused the entry whose text is Selecione.
                                Funcoes.IdFilial = ((Filial) ((ArrayAdapter) lvLojas.getAdapter())
                                        .getItem(lvLojas.getSelectedItemPosition())).idFilial;

                                // Loads the stock list into Funcoes.Lst_EstoqueEvdero and
                                // Lst_EstoqueRFID, the codes InsereRegistroListView checks each
                                // read against.
                                new ListaRFIDDts().execute();
                            }


                        } catch (IOException e) {
                            // Also reached when the connect thread reports failure; the device
                            // list becomes clickable again so another device can be tried.
                            Toast.makeText(MainActivity.this, "FALHA NA CONEXAO", Toast.LENGTH_SHORT).show();
                            lvBTDevices.setClickable(true);
                            lvBTDevices.setBackgroundColor(0xfffafafa);
                            connecting = false;
                        }

                        break;

                    // Comando para desconectar
                    case MSG_DISCONNECT:
                        // Ignored unless the handshake succeeded; bye is written before
                        // ListView_Enabling(false) closes the socket.
                        if (connected) {
                            FLAG_OP = FLAG_SET;
                            out.writeBytes(CMD_DISCONNECT);
                            connected = false;
                            // Stops the reader loop; data is emptied so leftover text does not
                            // reach the next connection's parser.
                            loopThread.interrupt();
                            data = "";
                            btnDisconnect.setVisibility(View.INVISIBLE);
                            ListView_Enabling(connected);

                        }

                    break;

                    case MSG_INVENTORY:
                        // Inventory replies keep coming until MSG_STOP; disconnect is blocked
                        // meanwhile and MSG_STOP enables it again.
                        FLAG_OP = FLAG_INVENTORY;
                        btnDisconnect.setEnabled(false);
                        out.writeBytes(CMD_INVENTORY);
                    break;

                    case MSG_INVMASK:
                        // Same as MSG_INVENTORY with the masked inventory command, posted by
                        // Inventory when cbMaskInv is checked.
                        FLAG_OP = FLAG_INVENTORY;
                        out.writeBytes(CMD_INVENTORYMASK);
                    break;

                    case MSG_STOP:
                        // FLAG_OP stays FLAG_INVENTORY after the stop command, so what follows
                        // still goes through InsereRegistroListView, which drops lines shorter
                        // than 28 characters without spaces. The battery timer is started again;
                        // its first query comes 10 s later.
                        out.writeBytes(CMD_STOP);
                        btnDisconnect.setEnabled(true);
                        reading = false;
                        cdt_battery.start();
                    break;

                    case MSG_BATTERY:
                        // Skipped while another exchange is pending, since the query would
                        // overwrite FLAG_OP and its reply would be taken for that exchange's.
                        if (btsocket.isConnected() && !reading && !gen2setting && !writing && !locking) {
                            FLAG_OP = FLAG_SET;
                            FLAG_STATUS = FLAG_BATTERY;
                            out.writeBytes(CMD_BATTERY);
                        }
                    break;

                    case MSG_SETALERT:
                        // The same command is sent after the handshake, with FLAG_STATUS =
                        // FLAG_CONNECTION, which has the same value as FLAG_ALERT.
                        FLAG_OP = FLAG_SET;
                        FLAG_STATUS = FLAG_ALERT;
                        out.writeBytes(CMD_SETALERT);
                        break;

                    case MSG_READ:
                        // Sends the fixed CMD_READ, not the CMD_SEARCH built from the form;
                        // CMD_SEARCH is only sent after an accepted mask.
                        FLAG_OP = FLAG_READ;
                        out.writeBytes(CMD_READ);
                    break;

                    case MSG_GETBUFFER:
                        // The reply is gathered until it ends with the upload command name and the
                        // prompt; see the FLAG_GETBUFFER parser.
                        FLAG_OP = FLAG_GETBUFFER;
                        out.writeBytes(CMD_UPLOADBUFFER);
                    break;

                    case MSG_CLEARBUFFER:
                        // Posted for the import prompt's NÃO answer and after every buffer upload;
                        // its reply starts the battery poll through Check_Charge.
                        Taglist_adapter.notifyDataSetChanged();
                        FLAG_OP = FLAG_SET;
                        FLAG_STATUS = FLAG_CLEARBUFFER;
                        out.writeBytes(CMD_CLEARBUFFER);
                    break;

                    case MSG_MASK:
                        // The mask reply picks the next command from gen2setting, reading, writing
                        // and locking, so those flags have to be set before this is posted.
                        FLAG_OP = FLAG_SET;
                        FLAG_STATUS = FLAG_MASK    ;
                        out.writeBytes(CMD_MASK);
                    break;

                    case MSG_GEN2:
                        // First step of the settings chain when no mask is sent; each accepted
                        // reply then sends power, duty and beep in turn.
                        FLAG_OP = FLAG_SET;
                        FLAG_STATUS = FLAG_GEN2;
                        out.writeBytes(CMD_IPARAM);
                    break;


                }
            } catch (Exception ex)
            {
                // An exception whose message contains Broken is taken as a lost link: the UI is
                // reset as on disconnect, the socket closed by ListView_Enabling(false), and
                // onBackPressed moves back one page.
                if (ex.getMessage().contains("Broken"))
                {
                    Toast.makeText(MainActivity.this, "CONEXÃO COM BT900 PERDIDA", Toast.LENGTH_SHORT).show();
                    connected = false;
                    loopThread.interrupt();
                    data = "";
                    btnDisconnect.setVisibility(View.INVISIBLE);
                    ListView_Enabling(connected);
                    onBackPressed();
                }
            }


        }
    };


    /**
     * Binds the views, installs the listeners, starts the branch download and lists the bonded
     * devices; nothing is sent to a reader until a device row is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        //Cria o timer para verificar o nivel de bateria do leitor
        cdt_battery = new CountDownTimer(10000, 5000) {
            public void onTick(long millisUntilFinished) {


            }

            // After 10 s, Check_Charge queries the battery and restarts the timer, giving a 10 s
            // poll that ends at the first finish after connected has gone false.
            public void onFinish() {
                if (connected)
                    Check_Charge();
            }
        };


        //configuração de widgets do menu
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the first menu entry, the connection page, as current.
        navigationView.getMenu().getItem(0).setChecked(true);



        //View que trazem os status de nosso aplicação/dispositivos
        ivPower      = (ImageView)findViewById(R.id.ivPower);
        ivDuty       = (ImageView)findViewById(R.id.ivDuty);
        ivTarget     = (ImageView)findViewById(R.id.ivTarget);
        ivSession    = (ImageView)findViewById(R.id.ivSession);
        ivConnection = (ImageView)findViewById(R.id.ivConnection);
        ivBattery    = (ImageView)findViewById(R.id.ivBattery);
        ivMask       = (ImageView)findViewById(R.id.ivMask);
        ivBeep = (ImageView)findViewById(R.id.ivBeep);


        //Carrega os menus
        nav_home      = (MenuItem)findViewById(R.id.nav_home);      //Página principal
        nav_inventory = (MenuItem)findViewById(R.id.nav_inventory); //Página de inventário
        nav_settings  = (MenuItem)findViewById(R.id.nav_settings);  //Página para configuração da leitura


        //Carrega o conteúdo de nosso aplicação
        content_main    = (RelativeLayout)findViewById(R.id.content_main);
        lvBTDevices     = (ListView)findViewById(R.id.lvBTDevices);
        btnDisconnect   = (Button)findViewById(R.id.btnDisconnect);
        lvLojas         = (Spinner)findViewById(R.id.lvLojas);

        content_second    = (LinearLayout)findViewById(R.id.content_second);
        btnPlay           = (Button)findViewById(R.id.btnPlay);
        btnPause          = (Button)findViewById(R.id.btnPause);
        btnSave           = (Button)findViewById(R.id.btnSave);
        lvTagsInv         = (ListView)findViewById(R.id.lvTagsInv);
        tvTotalLeitura= (TextView)findViewById(R.id.tvTotalLeitura);
        tvTotalDts = (TextView)findViewById(R.id.tvTotalDts);
        tvTotalLocalizado= (TextView)findViewById(R.id.tvTotalLocalizado);
        tvTotalNaoLocalizado = (TextView)findViewById(R.id.tvTotalNaoLocalizado);

        lst_LeituraInventario= new ArrayList<String>();


        content_third = (RelativeLayout)findViewById(R.id.content_third);
        btnRead       = (Button)findViewById(R.id.btnRead);
        btnWrite      = (Button)findViewById(R.id.btnWrite);
        etTag         = (EditText)findViewById(R.id.etTag);
        cbMask        = (CheckBox)findViewById(R.id.cbMask);
        etLength      = (EditText)findViewById(R.id.etLength);
        etStart       = (EditText)findViewById(R.id.etStart);
        etData        = (EditText)findViewById(R.id.etData);
        rgBank        = (RadioGroup)findViewById(R.id.rgBank);
        etPwd         = (EditText)findViewById(R.id.etPwd );
        llBank        = (LinearLayout)findViewById(R.id.llBank);
        cbRes         = (CheckBox)findViewById(R.id.cbRes);
        cbEpc         = (CheckBox)findViewById(R.id.cbEpc);
        cbTid         = (CheckBox)findViewById(R.id.cbTid);
        cbUser        = (CheckBox)findViewById(R.id.cbUser);
        rgFunction    = (RadioGroup)findViewById(R.id.rgFunction);
        // Index 0 is write, which needs no bank checkboxes; indexes 1 and 2 lock and unlock the
        // banks ticked in llBank, so those checkboxes are enabled. The button text names the
        // command Write will send.
        rgFunction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton rbSelectedFunction = (RadioButton)findViewById(rgFunction.getCheckedRadioButtonId());
                if(rgFunction.indexOfChild(rbSelectedFunction) == 0)
                {
                    btnWrite.setText("GRAVAR");
                    Content_Enabling(llBank, false);
                }else if(rgFunction.indexOfChild(rbSelectedFunction) == 1)
                {
                    btnWrite.setText("TRAVAR");
                    Content_Enabling(llBank, true);
                } else
                {
                    btnWrite.setText("DESTRAVAR");
                    Content_Enabling(llBank, true);
                }

            }
        });

        // Presets start and length in bits for the chosen bank; the builders divide them by 16
        // into words, so EPC at index 1 with start 32 and length 96 becomes offset 2 and 6 words.
        rgBank.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rbSelectedBank = (RadioButton)findViewById(rgBank.getCheckedRadioButtonId());
                switch (rgBank.indexOfChild(rbSelectedBank))
                {
                    case 0:
                        etStart.setText("00");
                        etLength.setText("64");
                    break;
                    case 1:
                        etStart.setText("32");
                        etLength.setText("96");
                    break;
                    case 2:
                        etStart.setText("00");
                        etLength.setText("32");
                    break;
                    case 3:
                        etStart.setText("00");
                        etLength.setText("64");
                    break;
                }
            }
        });

        content_fourth = (RelativeLayout)findViewById(R.id.content_fourth);
        btnSaveSettings= (Button)findViewById(R.id.btnSaveSettings);
        rgSession      = (RadioGroup)findViewById(R.id.rgSession);
        rgTarget       = (RadioGroup)findViewById(R.id.rgTarget);
        sbPower        = (SeekBar)findViewById(R.id.sbPower);
        sbDuty         = (SeekBar)findViewById(R.id.sbDuty);
        cbMaskInv          = (CheckBox)findViewById(R.id.cbMaskInv);
        etMaskTag      = (EditText)findViewById(R.id.etMaskTag);
        tvPowerdB      = (TextView)findViewById(R.id.tvPowerdB);
        tvDuty         = (TextView)findViewById(R.id.tvDuty);
        cbBeep         = (CheckBox)findViewById(R.id.cbBeep);

        sbPower.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p gives attenuation p-20 and a label of p+10 dB; progress 20 gives
                // attenuation 0 and 30 dB. Create_Params computes the displayed power the same
                // way, as attdB + 30.
                attdB = progress - 20;
                tvPowerdB.setText(String.valueOf(progress+10) + "dB");
                POWER_VALUE_ATT = String.valueOf(attdB);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbDuty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p gives on = (p+20)*2 and off = 200-on, shown as on/2 percent; progress
                // 30 gives 100 on, 100 off and 50%.
                duty_on  = (progress+20) * 2;
                duty_off = 200 - duty_on;
                tvDuty.setText(String.valueOf(duty_on/2) + "%");
                DUTY_VALUE_ON = String.valueOf(duty_on);
                DUTY_VALUE_OFF = String.valueOf(duty_off);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        content_fifth = (RelativeLayout)findViewById(R.id.content_fifth);
        content_analise = (LinearLayout)findViewById(R.id.content_analise);
        spTipoLeitura = (Spinner)findViewById(R.id.spTipoLeitura);
        lvAnalise     = (ListView)findViewById(R.id.lvAnalise);

        //Inicialização dos objetos para montar a lista de dispositivos
        myBTlist = new ArrayList<HashMap<String, String>>();
        BTmap = new HashMap<String, String>();
        BTlist_adapter = new SimpleAdapter(getApplicationContext(), myBTlist, R.layout.row,
                new String[] {"name", "mac" }, new int[] {
                R.id.nameBT , R.id.macBT });
        lvBTDevices.setAdapter(BTlist_adapter);

        //Página incial para conexão
        new ListaFiliais().execute();


        //Inicialização dos objetos para montar a lista de etiquetas
        myTaglist = new ArrayList<HashMap<String, String>>();
        Tagmap = new HashMap<String, String>();
        Taglist_adapter = new SimpleAdapter(getApplicationContext(), myTaglist, R.layout.row_inv,
                new String[] {"epc", "cnt" }, new int[] {
                R.id.codeTAG, R.id.cntTAG });
        lvTagsInv.setAdapter(Taglist_adapter);

        // All pages but the connection page start disabled; ListView_Enabling(true) enables the
        // inventory and settings pages after the handshake.
        Content_Enabling(content_second, connected);
        Content_Enabling(content_third, connected);
        Content_Enabling(content_fourth, connected);
        Content_Enabling(content_analise, connected);

        // Detecta se celular disponível para conexão
        // Habilita se estiver desabilitado
        // Listar pareados
        bt_adapter  = BluetoothAdapter.getDefaultAdapter();
        // Waits in 10 ms steps until the adapter reports enabled, so that List_Bounded below can
        // read the bonded devices. When enable() is refused the adapter stays off, and only the
        // last row, which opens the Bluetooth settings, is listed.
        if (!bt_adapter.isEnabled()) {
            boolean habilitando = bt_adapter.enable();
            while (habilitando && !bt_adapter.isEnabled())
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Fills myBTlist, which is still empty here; List_Bounded only appends.
        List_Bounded();


//Escolhe o device a ser utilizado
        lvBTDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The last row opens the system Bluetooth settings and sets adding, so onResume
            // rebuilds the list with any new pairing. Other rows need a store chosen; the spinner
            // and the list are then locked and MSG_CONNECT starts the connect sequence.
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Every row before the last is a bonded device.
                if (arg2 < (myBTlist.size() - 1))
                {

                    // The spinner entry whose text is Selecione means no store has been chosen.
                    if(lvLojas.getSelectedItem().toString().equals("Selecione"))
                    {
                        Toast.makeText(MainActivity.this, "SELECIONE UMA LOJA", Toast.LENGTH_SHORT).show();
                    } else {
                        aux_view = arg1;
                        who = myBTlist.get(arg2).get("name");
                        which = myBTlist.get(arg2).get("mac");
                        lvLojas.getSelectedView().setEnabled(false);
                        lvLojas.setEnabled(false);
                        lvLojas.setBackgroundColor(0x30000000);
                        lvBTDevices.setClickable(false);
                        lvBTDevices.setBackgroundColor(0x30000000);
                        bt900_handler.sendEmptyMessage(MSG_CONNECT);

                    }
                }
                else
                {

                    adding = true;
                    Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(settingsIntent);
                }
            }
        });




        lvTagsInv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The action menu is only offered while reading is clear.
                if (!reading)
                {
                    final int index = position;
                    final CharSequence[] actions = {"MASCARA", "INSPECIONAR", "REMOVER DA LISTA", "LIMPAR LISTA", "GERAR .txt", "CANCELAR"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("ESCOLHA A AÇÃO");
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                                // Copies the code to the mask field and opens the settings page
                                // with the mask on, so the next SaveSettings sends it to the
                                // reader as the mask.
                                case 0:
                                    etMaskTag.setText(myTaglist.get(index).get("epc"));
                                    content_main.setVisibility(RelativeLayout.GONE);
                                    content_second.setVisibility(LinearLayout.GONE);
                                    content_third.setVisibility(RelativeLayout.GONE);
                                    content_fourth.setVisibility(RelativeLayout.VISIBLE);
                                    cbMaskInv.setChecked(true);
                                    navigationView.getMenu().getItem(3).setChecked(true);
                                break;
                                // Copies the code to etTag and opens the read/write page with
                                // cbMask on, so Read and Write address this tag through a mask.
                                case 1:
                                    etTag.setText(myTaglist.get(index).get("epc"));
                                    content_main.setVisibility(RelativeLayout.GONE);
                                    content_second.setVisibility(LinearLayout.GONE);
                                    content_third.setVisibility(RelativeLayout.VISIBLE);
                                    content_fourth.setVisibility(RelativeLayout.GONE);
                                    cbMask.setChecked(true);
                                    navigationView.getMenu().getItem(2).setChecked(true);
                                    break;
                                // Only the row goes; lst_LeituraInventario and the totals keep the
                                // code, so a later read of it adds a new row with count 1.
                                case 2:
                                    myTaglist.remove(index);
                                    Taglist_adapter.notifyDataSetChanged();
                                    break;
                                // Clears the rows only; ClearInventory also resets the unique list
                                // and the totals.
                                case 3:
                                    myTaglist.clear();
                                    Taglist_adapter.notifyDataSetChanged();
                                    break;
                                case 4:
                                    // Builds a header, then one line per row: the code left-padded
                                    // with spaces to 24 characters, a tab and its count;
                                    // Create_Txt then overwrites the export file with it.
                                    String txt_body = "          EPC           \tQTD"+"\n";
                                    for (int i = 0; i < lvTagsInv.getCount(); i++)
                                    {
                                        String txt_epc = myTaglist.get(i).get("epc");
                                        while(txt_epc.length() < 24)
                                            txt_epc = " " + txt_epc;
                                        txt_body = txt_body + txt_epc + "\t" + myTaglist.get(i).get("cnt") + "\n";
                                    }
                                     Create_Txt(txt_body);
                            }
                        }
                    });
                    builder.show();

                }
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });

        //Mascara para gravação - Ativo/Inativo
        cbMask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // With the mask on the whole read/write page is usable, except the bank checkboxes for
            // the write function. With it off only etTag, cbMask and Read stay enabled and Write
            // is disabled, because Write always sends a mask first.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cbMask.isChecked())
                {
                    Content_Enabling(content_third, true);
                    cbMask.setText("ON");
                    btnWrite.setEnabled(true);
                    RadioButton rbSelectedFunction = (RadioButton)findViewById(rgFunction.getCheckedRadioButtonId());
                    if(rgFunction.indexOfChild(rbSelectedFunction) == 0)
                        Content_Enabling(llBank, false);
                }
                else
                {
                    Content_Enabling(content_third, false);
                    btnRead.setEnabled(true);
                    btnWrite.setEnabled(true);
                    etTag.setEnabled(true);
                    cbMask.setEnabled(true);
                    cbMask.setText("OFF");
                    btnWrite.setEnabled(false);
                }

            }
        });

        //Mascara para leitura - Ativo/Inativo
        cbMaskInv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The mask field is only editable while the inventory mask option is on.
                if (cbMaskInv.isChecked())
                {
                    etMaskTag.setEnabled(true);
                    cbMaskInv.setText("ON");

                }
                else
                {
                    etMaskTag.setEnabled(false);
                    cbMaskInv.setText("OFF");
                }

            }
        });

        // Any entry but Selecione recomputes the analysis; Analise reads the spinner's text
        // itself, not the view it is passed.
        spTipoLeitura.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(!spTipoLeitura.getSelectedItem().toString().equals("Selecione"))
                    Analise(spTipoLeitura);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    //Ao retornar para a atividade - mostra os aparelhos pareados
    public void onResume(){
        super.onResume();
        // Only after a settings trip started from the last device row; the list is cleared first
        // because List_Bounded appends.
        if (adding)
        {
            myBTlist.clear();
            adding = false;
            List_Bounded();
        }
    }

    //Ao matar a atividade - se estiver conectado - desconecta o dispositivo
    public void onDestroy(){
        super.onDestroy();
        // The disconnect message is queued and handled by bt900_handler after this method returns.
        if (connected)
        {
            bt900_handler.sendEmptyMessage(MSG_DISCONNECT);
        }
    }


    //Ao clicar em botão de retornar
    @Override
    public void onBackPressed() {
        // Steps back one level: from the analysis to the inventory page; from any other page but
        // the connection page back to it, stopping a running read; on the connection page a
        // SIM/NÃO dialog asks before finish().
        if (content_analise.getVisibility() == RelativeLayout.VISIBLE)
        {
            content_analise.setVisibility(LinearLayout.GONE);
            content_second.setVisibility(LinearLayout.VISIBLE);
        }
        else if (content_main.getVisibility() == RelativeLayout.GONE) {
            // reading is also set by single reads and the buffer import, so MSG_STOP can be sent
            // outside an inventory too.
            if (reading)
            {
                bt900_handler.sendEmptyMessage(MSG_STOP);
            }
            content_main.setVisibility(RelativeLayout.VISIBLE);
            content_second.setVisibility(LinearLayout.GONE);
            content_third.setVisibility(RelativeLayout.GONE);
            content_fourth.setVisibility(RelativeLayout.GONE);
            content_fifth.setVisibility(RelativeLayout.GONE);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.getMenu().getItem(0).setChecked(true);
        }
        else {


            //Se clicar em "YES" no alerta, destrói a aplicação
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            //Mensagem de alerta
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage("Deseja realmente encerrar?").setPositiveButton("SIM", dialogClickListener)
                    .setNegativeButton("NÃO", dialogClickListener).show();
        }
    }

    //Ao clicar no menu
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        content_analise.setVisibility(LinearLayout.GONE);

        // Every choice hides the analysis page first. Leaving for home, search or settings while
        // an inventory runs calls Inventory, which stops it; the inventory page opens only when
        // connected.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            content_main.setVisibility(RelativeLayout.VISIBLE);
            content_second.setVisibility(LinearLayout.GONE);
            content_third.setVisibility(RelativeLayout.GONE);
            content_fourth.setVisibility(RelativeLayout.GONE);
            content_fifth.setVisibility(RelativeLayout.GONE);

            // Inventory toggles, so with inventoring set this call stops the running inventory.
            if (inventoring)
            {
                Inventory(btnPlay);
            }

        } else if (id == R.id.nav_inventory) {

            if (!connected)
            {
                content_main.setVisibility(RelativeLayout.VISIBLE);
                content_second.setVisibility(LinearLayout.GONE);
                Toast.makeText(this, "NENHUM DISPOSITIVO CONECTADO", Toast.LENGTH_SHORT).show();
            }else
            {
                content_main.setVisibility(RelativeLayout.GONE);
                content_second.setVisibility(LinearLayout.VISIBLE);

            }
            content_third.setVisibility(RelativeLayout.GONE);
            content_fourth.setVisibility(RelativeLayout.GONE);
            content_fifth.setVisibility(RelativeLayout.GONE);


        } else if (id == R.id.nav_search) {
            content_main.setVisibility(RelativeLayout.GONE);
            content_second.setVisibility(LinearLayout.GONE);
            content_third.setVisibility(RelativeLayout.VISIBLE);
            content_fourth.setVisibility(RelativeLayout.GONE);
            content_fifth.setVisibility(RelativeLayout.GONE);

            if (inventoring)
            {
                Inventory(btnPlay);
            }
        } else if (id == R.id.nav_settings) {
            content_main.setVisibility(RelativeLayout.GONE);
            content_second.setVisibility(LinearLayout.GONE);
            content_third.setVisibility(RelativeLayout.GONE);
            content_fourth.setVisibility(RelativeLayout.VISIBLE);
            content_fifth.setVisibility(RelativeLayout.GONE);

            if (inventoring)
            {
                Inventory(btnPlay);
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // Carrega a lista de filiais no spinner de lojas
    private void CarregaFiliais(List<Filial> Filiais_list)
    {
        // The spinner shows each Filial through its toString; MSG_CONNECT later reads idFilial
        // from the selected item.
        lvLojas.setAdapter(new ArrayAdapter<Filial>(this, android.R.layout.simple_spinner_dropdown_item, Filiais_list));
    }

    /**
     * Handles one reply line: once spaces are removed it must have at least 28 characters, and
     * characters 4 to 27 of the line, upper-cased, are the 24-character code. A new code joins
     * lst_LeituraInventario and raises the located or not-located total by whether
     * Funcoes.Lst_EstoqueRFID holds it; every accepted line, new or repeated, raises that code's
     * row count.
     */
    private void InsereRegistroListView(String stTag)
    {

        // The totals live only in the TextViews, so they are parsed back to numbers here;
        // ClearInventory sets them to 0.
        int iTotalLocalizado = Integer.parseInt(tvTotalLocalizado.getText().toString());
        int iTotalNaoLocalizado = Integer.parseInt(tvTotalNaoLocalizado.getText().toString());

        // The length test ignores spaces; the slice below is taken from the line as it stands.
        if (stTag.replace(" ", "").length() >= 28) {
            //VERIFICA SE JÁ TEM ALGUM TAG NA LISTA
            if (lst_LeituraInventario.size() != 0) {

                // Breaks at a match; reaching the last index without one means the code is new.
                // The empty list is handled in the else branch, since the loop would not run at
                // all.
                for (int j = 0; j < lst_LeituraInventario.size(); j++) {
                    if (lst_LeituraInventario.get(j).equals(stTag.substring(4, 28).toUpperCase())) {
                        break;
                    } else if (j == lst_LeituraInventario.size() - 1) {
                        lst_LeituraInventario.add(stTag.substring(4, 28).toUpperCase());
                        //VERIFICA SE TAG EXISTE NO ESTOQUE EVDERO
                        if(Funcoes.Lst_EstoqueRFID.contains(stTag.substring(4, 28).toUpperCase()))
                        {
                            iTotalLocalizado++;
                        } else
                        {
                            iTotalNaoLocalizado++;
                        }
                        tvTotalLocalizado.setText(String.valueOf(iTotalLocalizado));
                        tvTotalNaoLocalizado.setText(String.valueOf(iTotalNaoLocalizado));

                            break;
                    }
                }

            } else {
                lst_LeituraInventario.add(stTag.substring(4, 28).toUpperCase());
                //VERIFICA SE TAG EXISTE NO ESTOQUE EVDERO
                if(Funcoes.Lst_EstoqueRFID.contains(stTag.substring(4, 28).toUpperCase()))
                {
                    iTotalLocalizado++;
                } else
                {
                    iTotalNaoLocalizado++;
                }
                tvTotalLocalizado.setText(String.valueOf(iTotalLocalizado));
                tvTotalNaoLocalizado.setText(String.valueOf(iTotalNaoLocalizado));
            }

            // The read total counts unique codes, not lines.
            tvTotalLeitura.setText(String.valueOf(lst_LeituraInventario.size()));

            // Keeps the tag list in step: a new row for a tag not listed, else its count raised.
            Tagmap = null;
            for (HashMap<String, String> row : myTaglist)
                if (row.get("epc").equals(stTag.substring(4, 28).toUpperCase()))
                    Tagmap = row;
            if (Tagmap == null) {
                Tagmap = new HashMap<String, String>();
                Tagmap.put("epc", stTag.substring(4, 28).toUpperCase());
                Tagmap.put("cnt", "0");
                myTaglist.add(Tagmap);
            }
            Tagmap.put("cnt", String.valueOf(Integer.parseInt(Tagmap.get("cnt")) + 1));
            Taglist_adapter.notifyDataSetChanged();

        }
    }



    // Lista dispositivos pareados
    private void List_Bounded() {
        // Pega os coisitovos bonded por nome e mac address
        Set<BluetoothDevice> pairedDevices = bt_adapter.getBondedDevices();
        // Appends one row per bonded device and then the NOVO DISPOSITIVO row with an empty mac;
        // with two bonded readers the list has three rows and index 2 opens the settings.
        for( BluetoothDevice bt : pairedDevices)
        {
            lvBTDevices.setAdapter(BTlist_adapter);
            BTmap = new HashMap<String, String>();
            BTmap.put("name", bt.getName());
            BTmap.put("mac", bt.getAddress());
            myBTlist.add(BTmap);
        }

        BTmap = new HashMap<String, String>();
        BTmap.put("name","NOVO DISPOSITIVO");
        BTmap.put("mac", "");
        myBTlist.add(BTmap);

        BTlist_adapter.notifyDataSetChanged();
    }

    // Habilita/Desabilita o conteúdo das páginas
    private void Content_Enabling(ViewGroup content, boolean status) {
        // Sets the state of content and, recursively, of every view below it; callers then
        // re-enable single widgets that must stay usable.
        content.setEnabled(status);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup) { Content_Enabling((ViewGroup) child, status);
            } else {child.setEnabled(status);}
        }
    }

    /**
     * true marks the tapped device row, enables the inventory and settings pages and resets the
     * status icons to the values shown after connecting; false closes the socket and returns every
     * page and icon to the disabled state. aux_view must be the tapped row, a LinearLayout whose
     * first two children are the name and MAC texts.
     */
    private void ListView_Enabling(boolean status)
    {
        try {
            if (status)
            {
                lvBTDevices.setBackgroundColor(0x30000000);
                LinearLayout lldevice = (LinearLayout)aux_view;
                TextView tvname = (TextView)lldevice.getChildAt(0);
                TextView tvmac  = (TextView)lldevice.getChildAt(1);
                tvname.setTextColor(0xf0ff6000);
                tvmac.setTextColor(0xf0ff6000);
                btnDisconnect.setVisibility(View.VISIBLE);
                btnDisconnect.setEnabled(true);
                Content_Enabling(content_second, status);
                btnRead.setEnabled(true);
                btnWrite.setEnabled(true);
                etTag.setEnabled(true);
                cbMask.setEnabled(true);
                Content_Enabling(content_fourth,status);
                btnRead.setEnabled(status);
                cbMask.setEnabled(status);
                etTag.setEnabled(status);
                etMaskTag.setEnabled(!status);
                ivMask.setImageResource(R.drawable.mask_not_fixed);
                ivPower.setImageResource(R.drawable.ic_power_30_24dp);
                // Values shown until Create_Params runs: 30 dB, duty 20 (the 40/160 start), target
                // A, session S0.
                power = 30;
                ivDuty.setImageResource(R.drawable.duty_25);
                duty = 20;
                ivTarget.setImageResource(R.drawable.target_a);
                target = 0;
                ivSession.setImageResource(R.drawable.sesion_s0);
                session = 0;
                // A checked cbBeep means beep off, the same meaning the beep step of the settings
                // chain gives it.
                if (cbBeep.isChecked())
                    ivBeep.setImageResource(R.drawable.ic_beep_off_24dp);
                else
                    ivBeep.setImageResource(R.drawable.ic_beep_on_24dp);
                ivConnection.setImageResource(R.drawable.ic_leak_add_24dp);

                lvBTDevices.setEnabled(false);


            } else
            {
                btsocket.close();
                lvBTDevices.setBackgroundColor(0xfffafafa);
                LinearLayout lldevice = (LinearLayout)aux_view;
                TextView tvname = (TextView)lldevice.getChildAt(0);
                TextView tvmac  = (TextView)lldevice.getChildAt(1);
                tvname.setTextColor(0xff000000);
                tvmac.setTextColor(0xff000000);
                btnDisconnect.setVisibility(View.INVISIBLE);
                Content_Enabling(content_second, status);
                Content_Enabling(content_third, status);
                Content_Enabling(content_fourth,status);

                ivPower.setImageResource(R.drawable.ic_power_diseabled_24dp);
                ivDuty.setImageResource(R.drawable.duty_diseabled);
                ivTarget.setImageResource(R.drawable.target_diseabled);
                ivSession.setImageResource(R.drawable.sesion_diseabled);
                ivMask.setImageResource(R.drawable.mask_diseabled);
                ivBeep.setImageResource(R.drawable.ic_beep_on_diseable_24dp);
                ivConnection.setImageResource(R.drawable.ic_leak_remove_24dp);
                ivBattery.setImageResource(R.drawable.ic_battery_empty_24dp);
                lvBTDevices.setEnabled(true);

            }
        }catch (IOException e)
        {
            // Reached when close() fails; the rest of the reset after it is then skipped.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }


    //Verifica o charge da bateria do leitor
    private void Check_Charge() {

        // The same busy test MSG_BATTERY repeats; the timer is restarted either way, so a skipped
        // query is tried again 10 s later.
        if (connected && !reading && !gen2setting && !writing && !locking)
        {
            bt900_handler.sendEmptyMessage(MSG_BATTERY);
        }

        cdt_battery.start();
    }


    //Importa o conteúdo buffeado
    private void Import_TagsBuffer() {
        // Either answer empties the reader's buffer: NÃO clears it directly, SIM uploads it first
        // and the upload parser then posts MSG_CLEARBUFFER. reading is set during the upload so
        // the battery poll stays out.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        bt900_handler.sendEmptyMessage(MSG_CLEARBUFFER);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        reading = true;
                        bt900_handler.sendEmptyMessage(MSG_GETBUFFER);

                        break;
                    }
            }
        };
        //Mensagem de alerta
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Deseja importar os tags do buffer do leitor?\nO buffer será excluído independente da opção escolhida!").setPositiveButton("SIM", dialogClickListener)
                .setNegativeButton("NÃO", dialogClickListener).show();
    }

    /**
     * Picks the highest step not above the level: 72 gives the 60 icon and 100 the full one; below
     * 15 the icon is left as it was.
     */
    private void Set_BatteryState(int batt)
    {
        if(batt == 100)
            ivBattery.setImageResource(R.drawable.ic_battery_full_24dp);
        else if(batt >= 90) {
            ivBattery.setImageResource(R.drawable.ic_battery_90_24dp);
        } else if(batt >= 80) {
            ivBattery.setImageResource(R.drawable.ic_battery_80_24dp);
        } else if(batt >= 60) {
            ivBattery.setImageResource(R.drawable.ic_battery_60_24dp);
        } else if(batt >= 40) {
            ivBattery.setImageResource(R.drawable.ic_battery_40_24dp);
        } else if(batt >= 25) {
            ivBattery.setImageResource(R.drawable.ic_battery_25_24dp);
        } else if(batt >= 15) {
            ivBattery.setImageResource(R.drawable.ic_battery_15_24dp);
        }
    }

    /**
     * Builds M,0 then bit count, bank, bit offset, the tag as pattern, an empty target and the
     * action, e.g. M,0,96,1,32, the 24 tag digits, an empty field and 0. Callers pad the tag to 24
     * digits first.
     */
    private void Create_Mask(String tag) {
        //PARÂMETROS PARA COMANDO DE MÁSCARA

        MASK_VALUE_PATT = tag;
        CMD_MASK = CMD_MASK_PRE + MASK_VALUE_BITS + "," + MASK_VALUE_BANK + "," + MASK_VALUE_BOFF + "," +
                MASK_VALUE_PATT + "," + MASK_VALUE_TARG + "," + MASK_VALUE_ACTN;
    }

    /**
     * Converts the page's bit values to words by integer division by 16 (start 32 and length 96
     * give offset 2 and count 6), takes the bank from the checked rgBank index, pads etPwd in
     * place with leading zeros to eight digits and adds 0x, then joins the fields after r,. An
     * empty password becomes 0x00000000.
     */
    private void Create_Search() {
        //PARÂMETROS PARA COMANDO DE LEITURA
        READ_VALUE_WRDCNT = String.valueOf(Integer.valueOf(etLength.getText().toString())/16);

        RadioButton rbSelectedBank = (RadioButton)findViewById(rgBank.getCheckedRadioButtonId());
        READ_VALUE_BANK = String.valueOf(rgBank.indexOfChild(rbSelectedBank));

        READ_VALUE_WRDOFF = String.valueOf(Integer.valueOf(etStart.getText().toString())/16);

        while (etPwd.getText().toString().length() < 8 )
        {   etPwd.setText("0" + etPwd.getText().toString());}
        READ_VALUE_ACSPWD = "0x"+etPwd.getText().toString();

        READ_VALUE_SINGLE = "1";
        READ_VALUE_MASK   = "3";
        READ_VALUE_TOUT   = "500\n";

        CMD_SEARCH = CMD_SEARCH_PRE + READ_VALUE_WRDCNT + "," + READ_VALUE_BANK + "," + READ_VALUE_WRDOFF + "," +
                READ_VALUE_ACSPWD + "," + READ_VALUE_SINGLE + "," + READ_VALUE_MASK + "," + READ_VALUE_TOUT;

    }

    /**
     * Prepares the command Write sends after the mask, by rgFunction index: 0 builds CMD_WRITE and
     * sets writing, 1 and 2 build CMD_LOCK to lock or unlock and set locking. banco gets the bank
     * label or labels shown in the success toast.
     */
    private void Create_Function() {
        RadioButton rbSelectedFunction = (RadioButton)findViewById(rgFunction.getCheckedRadioButtonId());
        switch (rgFunction.indexOfChild(rbSelectedFunction)) {

            case 0:
                    writing = true;
                    //PARÂMETROS PARA COMANDO DE ESCRITA
                    WRITE_VALUE_WRDCNT = String.valueOf(Integer.valueOf(etLength.getText().toString())/16);

                    RadioButton rbSelectedBank = (RadioButton)findViewById(rgBank.getCheckedRadioButtonId());
                    WRITE_VALUE_BANK = String.valueOf(rgBank.indexOfChild(rbSelectedBank));
                    switch (rgBank.indexOfChild(rbSelectedBank)) {
                        case 0:
                            banco = "RESERVED";
                            break;
                        case 1:
                            banco = "EPC";
                            break;
                        case 2:
                            banco = "TID";
                            break;
                        case 3:
                            banco = "USER";
                            break;
                    }

                    WRITE_VALUE_WRDOFF = String.valueOf(Integer.valueOf(etStart.getText().toString())/16);

                    // A hex digit holds 4 bits, so the data is zero-padded on the left to length/4
                    // digits in the field itself; 96 bits need 24 digits, and 1234 becomes twenty
                    // zeros followed by 1234.
                    while (etData.length() < Integer.valueOf(etLength.getText().toString())/4 )
                    {   etData.setText("0" + etData.getText().toString());}
                    WRITE_VALUE_PATT = etData.getText().toString();

                    while (etPwd.length() < 8 )
                    {   etPwd.setText("0" + etPwd.getText().toString());}
                    WRITE_VALUE_ACSPWD = "0x"+etPwd.getText().toString();

                    WRITE_VALUE_SINGLE = "1";
                    WRITE_VALUE_MASK   = "3";
                    WRITE_VALUE_TOUT   = "500\n";

                    // For the EPC preset and an empty password: w,6,1,2, the 24 data digits,
                    // 0x00000000,1,3,500 and a newline.
                    CMD_WRITE = CMD_WRITE_PRE + WRITE_VALUE_WRDCNT + "," + WRITE_VALUE_BANK + "," + WRITE_VALUE_WRDOFF + "," +
                            WRITE_VALUE_PATT + "," + WRITE_VALUE_ACSPWD + "," + WRITE_VALUE_SINGLE + "," + WRITE_VALUE_MASK + "," + WRITE_VALUE_TOUT;
            break;
            case 1:
                locking = true;
                    // A bank left unticked keeps an empty field; the reserved bank uses two
                    // fields, so its empty value is one comma.
                    LOCK_VALUE_RESERVED = ",";
                    LOCK_VALUE_EPC      = "";
                    LOCK_VALUE_TID      = "";
                    LOCK_VALUE_USER     = "";
                    banco               = "";
                if(cbRes.isChecked()) {
                    // Lock writes 1 for each ticked bank and 1,1 for the reserved pair; the unlock
                    // case writes 0 and 0,0.
                    LOCK_VALUE_RESERVED = "1,1";
                    banco += "\nRES";
                }
                if(cbEpc.isChecked()) {
                    LOCK_VALUE_EPC = "1";
                    banco += "\nEPC";
                }
                if(cbTid.isChecked()) {
                    LOCK_VALUE_TID = "1";
                    banco += "\nTID";
                }
                if(cbUser.isChecked()) {
                    LOCK_VALUE_USER= "1";
                    banco += "\nUSER";
                }

                while (etPwd.length() < 8 )
                    etPwd.setText("0" + etPwd.getText().toString());
                LOCK_VALUE_ACSPWD = "0x" + etPwd.getText().toString();


                // Field order is user, TID, EPC, the two reserved fields, password, then the fixed
                // values; with only EPC ticked this gives lock,,,1,,,0x00000000,1,3,500 and CR LF.
                CMD_LOCK = CMD_LOCK_PRE + LOCK_VALUE_USER + "," + LOCK_VALUE_TID + "," + LOCK_VALUE_EPC + "," +
                        LOCK_VALUE_RESERVED + "," + LOCK_VALUE_ACSPWD  + "," + LOCK_VALUE_SINGLE + "," +
                        LOCK_VALUE_MASK + "," + LOCK_VALUE_TOUT;

            break;
            case 2:
                locking = true;
                LOCK_VALUE_RESERVED = ",";
                LOCK_VALUE_EPC      = "";
                LOCK_VALUE_TID      = "";
                LOCK_VALUE_USER     = "";
                banco               = "";
                if(cbRes.isChecked()) {
                    LOCK_VALUE_RESERVED = "0,0";
                    banco += "\nRESERVED";
                }
                if(cbEpc.isChecked()) {
                    LOCK_VALUE_EPC = "0";
                    banco += "\nEPC";
                }
                if(cbTid.isChecked()) {
                    LOCK_VALUE_TID = "0";
                    banco += "\nTID";
                }
                if(cbUser.isChecked()) {
                    LOCK_VALUE_USER= "0";
                    banco += "\nUSER";
                }

                while (etPwd.length() < 8 )
                    etPwd.setText("0" + etPwd.getText().toString());
                LOCK_VALUE_ACSPWD = "0x" + etPwd.getText().toString();


                CMD_LOCK = CMD_LOCK_PRE + LOCK_VALUE_USER + "," + LOCK_VALUE_TID + "," + LOCK_VALUE_EPC + "," +
                    LOCK_VALUE_RESERVED + "," + LOCK_VALUE_ACSPWD  + "," + LOCK_VALUE_SINGLE + "," +
                    LOCK_VALUE_MASK + "," + LOCK_VALUE_TOUT;
                break;

    }
}
    private void Create_Params() {
        // Session (0 to 3) and target (0 A, 1 B, 2 AB) are the index of the checked radio button,
        // which also picks the icons. With S1, target B, power bar at 20 and duty bar at 0 the
        // commands are iparam,1,5,1, txp,0 and txc,40,160.
        RadioButton rbSelectedSession = (RadioButton)findViewById(rgSession.getCheckedRadioButtonId());
        IPARAM_VALUE_SESSION = String.valueOf(rgSession.indexOfChild(rbSelectedSession));

        switch (rgSession.indexOfChild(rbSelectedSession)) {
            case 0:
                session = 0;
                ivSession.setImageResource(R.drawable.sesion_s0);
                break;
            case 1:
                session = 1;
                ivSession.setImageResource(R.drawable.sesion_s1);
                break;
            case 2:
                session = 2;
                ivSession.setImageResource(R.drawable.sesion_s2);
                break;
            case 3:
                session = 3;
                ivSession.setImageResource(R.drawable.sesion_s3);
                break;
        }


        RadioButton rbSelectedTarget = (RadioButton)findViewById(rgTarget.getCheckedRadioButtonId());
        IPARAM_VALUE_TARGET = String.valueOf(rgTarget.indexOfChild(rbSelectedTarget));
        switch (rgTarget.indexOfChild(rbSelectedTarget)) {
            case 0:
                target = 0;
                ivTarget.setImageResource(R.drawable.target_a);
            break;
            case 1:
                target = 1;
                ivTarget.setImageResource(R.drawable.target_b);
            break;
            case 2:
                target = 2;
                ivTarget.setImageResource(R.drawable.target_ab);
            break;
        }

        CMD_IPARAM = CMD_IPARAM_PRE + IPARAM_VALUE_SESSION + "," + IPARAM_VALUE_Q + "," + IPARAM_VALUE_TARGET + "\r\n";
        CMD_POWER  = CMD_POWER_PRE + POWER_VALUE_ATT + "\r\n";
        CMD_DUTY   = CMD_DUTY_PRE  + DUTY_VALUE_ON + "," + DUTY_VALUE_OFF + "\r\n";


        // duty is a percent because on and off always sum to 200; under 50 shows the 25 icon,
        // under 75 the 50 icon, otherwise the 75 icon.
        duty = duty_on / 2;
        if (duty < 50)
            ivDuty.setImageResource(R.drawable.duty_25);
        else if(duty < 75)
            ivDuty.setImageResource(R.drawable.duty_50);
        else
            ivDuty.setImageResource(R.drawable.duty_75);

        // The same dB value as the power label, progress + 10; 10 or less leaves the previous
        // icon.
        power = attdB + 30;
        if(power > 25)
            ivPower.setImageResource(R.drawable.ic_power_30_24dp);
        else if(power > 20)
            ivPower.setImageResource(R.drawable.ic_power_25_24dp);
        else if(power > 15)
            ivPower.setImageResource(R.drawable.ic_power_20_24dp);
        else if(power > 10)
            ivPower.setImageResource(R.drawable.ic_power_15_24dp);

    }

    private void Create_Txt(String body)
    {
        // Writes into a fixed folder and file on external storage, creating the folder when
        // missing; the FileWriter is opened without append, so each export replaces the previous
        // file.
        root = new File(Environment.getExternalStorageDirectory(),"BT900_Leituras");
        gpxfile = new File(root, "BT900_Leituras.txt");

        if(!root.exists()){
            root.mkdirs();
        }

        try {
            writer = new FileWriter(gpxfile,false);
            writer.append(body);
            writer.flush();
            writer.close();
            Toast.makeText(this, "ARQUIVO: " + gpxfile.getName() + " SALVO", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    //FUNÇÕES DO ONClICK
    public void Inventory(View v)
    {
        // The start time is set only while it is null, so later starts keep the first one.
        if (Funcoes.InicioLeitura == null)
            Funcoes.InicioLeitura = Calendar.getInstance().getTime();

        // A toggle: with inventoring set it stops as PauseInventory does, but without recording an
        // end time; otherwise it starts, masked when cbMaskInv is checked.
        if (inventoring)
        {
            inventoring = false;
            reading = false;
            if (cbMaskInv.isChecked())
                etMaskTag.setEnabled(true);

            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.GONE);
            bt900_handler.sendEmptyMessage(MSG_STOP);



        }
        else
        {
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
            reading = true;
            inventoring = true;
            if (cbMaskInv.isChecked())
                bt900_handler.sendEmptyMessage(MSG_INVMASK);
            else
               bt900_handler.sendEmptyMessage(MSG_INVENTORY);
        }
    }

    public void PauseInventory(View v)
    {
        // Records the end time in Funcoes, then stops the same way as the stop branch of
        // Inventory.
        Funcoes.FimLeitura = Calendar.getInstance().getTime();
        inventoring = false;
        reading = false;
        if (cbMaskInv.isChecked())
            etMaskTag.setEnabled(true);

        btnPlay.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);
        bt900_handler.sendEmptyMessage(MSG_STOP);


    }

    public void Disconnect(View v)
    {
        if (connected) {
            bt900_handler.sendEmptyMessage(MSG_DISCONNECT);
        }
    }
    //LEITURA PONTUAL
    public void Read(View v)
    {
        // Only with a connection; both buttons stay disabled until the read parser, a mask
        // rejection or the parser's catch enables them again.
        if (connected)
        {
            //Instancia variaveis de leitura
            reading = true;
            btnRead.setEnabled(false);
            btnWrite.setEnabled(false);
            // CMD_SEARCH is built here but only sent after the mask is accepted; without the mask,
            // MSG_READ sends CMD_READ.
            Create_Search();

            //Se comando de máscara for habilitado
            if (cbMask.isChecked())
            {
                //Impõem 24 caracteres para a tag
                while (etTag.getText().toString().length() < 24)
                {
                    // Tag codes have 24 digits; shorter input is padded on the left in the field
                    // itself, so ABC becomes 21 zeros and ABC.
                    etTag.setText("0" + etTag.getText().toString());
                }

                //Configura máscara e seta leitura
                Create_Mask(etTag.getText().toString());
                bt900_handler.sendEmptyMessage(MSG_MASK);
            }
            else
            {
                bt900_handler.sendEmptyMessage(MSG_READ);
            }

        }
    }

    //GRAVAÇÃO DE DADOS
    public void Write(View v)
    {
        // Always sends the mask first; its accepted reply sends CMD_WRITE or CMD_LOCK, whichever
        // Create_Function prepared, because it also set the matching busy flag.
        if (connected) {
            btnRead.setEnabled(false);
            btnWrite.setEnabled(false);
            Create_Function();

            // Converte tag em 24 caracteres
            while (etTag.getText().toString().length() < 24)
            {etTag.setText("0" + etTag.getText().toString());}

            // Define a mascara e grava
            Create_Mask(etTag.getText().toString());
            bt900_handler.sendEmptyMessage(MSG_MASK);

        }
    }

    public void SaveSettings(View v)
    {

        // gen2setting makes an accepted mask reply go on with CMD_IPARAM rather than a read or
        // write, and keeps the battery poll out until the chain ends. The alert parser also calls
        // this right after each handshake, so the form's settings reach the reader on every
        // connection.
        gen2setting = true;
        Create_Params();

        if (cbMaskInv.isChecked()) {
            //PROCEDE COMO GRAVAÇÃO PARA COMANDO DE ENVIO DE MÁSCARA
            while (etMaskTag.getText().toString().length() < 24) {
                etMaskTag.setText("0" + etMaskTag.getText().toString());
            }

            // mascara is what ShowMask reports; it is emptied when no mask is used.
            mascara = etMaskTag.getText().toString();
            Create_Mask(etMaskTag.getText().toString());
            bt900_handler.sendEmptyMessage(MSG_MASK);


        } else {
            mascara = "";
            bt900_handler.sendEmptyMessage(MSG_GEN2);


        }

    }


    /**
     * Fills the analysis list for the mode chosen in the spinner. "Somente EvdeRo" lists stock
     * items that were not read, grouped by Referencia with a count. "Somente Inventário" asks the
     * service about read codes missing from stock. Any other choice empties the list.
     */
    public void Analise(View v)
    {


            if(content_analise.getVisibility() == LinearLayout.GONE) {
                content_second.setVisibility(LinearLayout.GONE);
                content_analise.setVisibility(LinearLayout.VISIBLE);

                Content_Enabling(content_analise, true);
            }

            // Cleared on each run; ListaRFIDInventario sets it again when the service answers.
            Funcoes.Lst_EstoqueInventarioTemp = null;

            ArrayList<HashMap<String, String>> rfidList = new ArrayList<HashMap<String, String>>();
            SimpleAdapter rfidAdapter = new SimpleAdapter(getApplicationContext(), rfidList, R.layout.row_analise, new String[]{"referencia", "descricao", "qtdTags"}, new int[]{R.id.referencia, R.id.descricao, R.id.qtdTags});

            if(spTipoLeitura.getSelectedItem().toString().equals("Somente EvdeRo"))
            {

                // Each stock item whose code was not read is counted under its Referencia: items A
                // and B of reference R1 and C of R2, with only B read, give rows R1 with 1 and R2
                // with 1.
                for (int i = 0; i < Funcoes.Lst_EstoqueEvdero.size(); i++)
                {
                    if (!lst_LeituraInventario.contains(Funcoes.Lst_EstoqueEvdero.get(i).CodigoRFID))
                    {
                        if (rfidList.size() != 0)
                        {
                            // Raises the row with the same Referencia by replacing it, or appends
                            // a new row once the last row has been compared without a match.
                            for (int j = 0; j < rfidList.size(); j++) {

                                HashMap<String, String> map = new HashMap<String, String>();

                                if (rfidList.get(j).get("referencia").equals(Funcoes.Lst_EstoqueEvdero.get(i).Referencia)) {

                                    map.put("referencia", Funcoes.Lst_EstoqueEvdero.get(i).Referencia);
                                    map.put("descricao", Funcoes.Lst_EstoqueEvdero.get(i).Descricao);
                                    map.put("qtdTags", String.valueOf(Integer.parseInt(rfidList.get(j).get("qtdTags")) + 1));
                                    rfidList.set(j,map);
                                    break;

                                } else if (j == rfidList.size() - 1) {

                                    HashMap<String, String> map2 = new HashMap<String, String>();

                                    map2.put("referencia", Funcoes.Lst_EstoqueEvdero.get(i).Referencia);
                                    map2.put("descricao", Funcoes.Lst_EstoqueEvdero.get(i).Descricao);
                                    map2.put("qtdTags", "1");
                                    rfidList.add(map2);

                                    break;
                                }
                            }

                        } else
                        {
                            HashMap<String, String> map = new HashMap<String, String>();

                            map.put("referencia", Funcoes.Lst_EstoqueEvdero.get(i).Referencia);
                            map.put("descricao", Funcoes.Lst_EstoqueEvdero.get(i).Descricao);
                            map.put("qtdTags", "1");
                            rfidList.add(map);
                        }
                    }
                }

                // The adapter was made over rfidList before it was filled, so it shows the rows
                // added above.
                lvAnalise.setAdapter(rfidAdapter);

            }
            else if(spTipoLeitura.getSelectedItem().toString().equals("Somente Inventário"))
            {

                // Joins read codes missing from the stock list, each followed by a dash, e.g. A-B-
                // for two codes; with none, the list is emptied and the service is not called.
                stListaRFID = "";
                for(int i = 0; i < lst_LeituraInventario.size(); i ++)
                {
                    if (!Funcoes.Lst_EstoqueRFID.contains(lst_LeituraInventario.get(i)))
                    {

                        stListaRFID += lst_LeituraInventario.get(i) + "-";
                    }
                }

                if (stListaRFID.equals(""))
                    lvAnalise.setAdapter(null);
                else
                    new ListaRFIDInventario().execute();

            }
            else
            {
                lvAnalise.setAdapter(null);
            }

            lvAnalise.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The dialog lists the RFID codes behind the tapped row: the unread stock codes in
                // EvdeRo mode, or the service's codes in inventory mode.
                Object obj = lvAnalise.getItemAtPosition(position);
                HashMap<String, String> item = (HashMap<String, String>)obj;

                AlertDialog.Builder alert_builder = new AlertDialog.Builder(MainActivity.this);
                alert_builder.setTitle(item.get("descricao"));

                ArrayList<String> list_rfid = new ArrayList<String>();

                // The mode is read again from the spinner at tap time.
                if(spTipoLeitura.getSelectedItem().toString().equals("Somente EvdeRo"))
                {
                    for (int i = 0; i < Funcoes.Lst_EstoqueEvdero.size(); i++)
                    {
                        if(Funcoes.Lst_EstoqueEvdero.get(i).Referencia.equals(item.get("referencia")))
                        {
                            if (!lst_LeituraInventario.contains(Funcoes.Lst_EstoqueEvdero.get(i).CodigoRFID))
                                list_rfid.add(Funcoes.Lst_EstoqueEvdero.get(i).CodigoRFID);
                        }
                    }

                }else if(spTipoLeitura.getSelectedItem().toString().equals("Somente Inventário"))
                {

                    // Filled by ListaRFIDInventario.onPostExecute, which also built the rows being
                    // tapped.
                    for (int i = 0; i < Funcoes.Lst_EstoqueInventarioTemp.size(); i++)
                    {
                        if(Funcoes.Lst_EstoqueInventarioTemp.get(i).Referencia.equals(item.get("referencia")))
                        {
                            list_rfid.add(Funcoes.Lst_EstoqueInventarioTemp.get(i).CodigoRFID);
                        }


                    }

                }


                alert_builder.setItems(list_rfid.toArray(new CharSequence[list_rfid.size()]), null);
                alert_builder.show();

                }
            });

    }

    public void Salvar(View v)
    {
        // Needs internet, checked through Funcoes.isConnected; a reader connection is not
        // required.
        if(!Funcoes.isConnected(MainActivity.this))
        {
            Toast.makeText(this, "Sem conexão com a internet!", Toast.LENGTH_SHORT).show();
        } else
        {
            new SalvarInventario().execute();
        }
    }


    /**
     * Resets the session: rows, unique codes and the three read totals; the stock total in
     * tvTotalDts is kept.
     */
    public void ClearInventory(View v)
    {


        myTaglist.clear();
        Taglist_adapter.notifyDataSetChanged();
        lst_LeituraInventario.clear();
        tvTotalLeitura.setText(String.valueOf(0));
        tvTotalLocalizado.setText(String.valueOf(0));
        tvTotalNaoLocalizado.setText(String.valueOf(0));
    }

    public void Voltar(View v)
    {

        // Returns to the connection page from the inventory page and marks the first menu entry.
        content_second.setVisibility(LinearLayout.GONE);
        content_main.setVisibility(RelativeLayout.VISIBLE);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(0).setChecked(true);
    }

    /**
     * Click handlers of the status icons show the last values applied while connected, and only
     * the label otherwise.
     */
    public void ShowPower(View v) {
        if (connected) {
            Toast.makeText(this, "POTÊNCIA - " + String.valueOf(power) + "dB", Toast.LENGTH_SHORT).show();
        }else {Toast.makeText(this, "POTÊNCIA", Toast.LENGTH_SHORT).show();}
    }
    public void ShowDuty(View v) {
        if (connected) {Toast.makeText(this, "DUTY CYCLE - " + String.valueOf(duty) + "%", Toast.LENGTH_SHORT).show();}
        else {Toast.makeText(this, "DUTY CYCLE", Toast.LENGTH_SHORT).show();}
    }

    public void ShowTarget(View v) {
        if (connected) {
            switch (target)
            {
                case 0:
                    Toast.makeText(this, "TARGET - A", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(this, "TARGET - B", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, "TARGET - AB", Toast.LENGTH_SHORT).show();
                break;
            }
        }else {Toast.makeText(this, "TARGET", Toast.LENGTH_SHORT).show();}
    }

    public void ShowSession(View v) {
        if (connected) {
            switch (session)
            {
                case 0:
                    Toast.makeText(this, "SESSION - S0", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(this, "SESSION - S1", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, "SESSION - S2", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this, "SESSION - S3", Toast.LENGTH_SHORT).show();
                    break;
            }
        }else {Toast.makeText(this, "SESSION", Toast.LENGTH_SHORT).show();}
    }

    public void ShowMask(View v) {
        if (connected) {
            if (cbMaskInv.isChecked())
                Toast.makeText(this, "MASCARA - " + mascara, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "MASCARA - SEM MASCARA", Toast.LENGTH_SHORT).show();
        }else {Toast.makeText(this, "MASCARA", Toast.LENGTH_SHORT).show();}
    }

    public void ShowConnection(View v) {
        if (connected) {Toast.makeText(this, "STATUS - CONECTADO", Toast.LENGTH_SHORT).show();}
        else {Toast.makeText(this, "STATUS - DESCONECTADO", Toast.LENGTH_SHORT).show();}
    }

    public void ShowBattery(View v) {
        if (connected) {Toast.makeText(this, "BATERIA - " + battery + "%", Toast.LENGTH_SHORT).show();}
        else {Toast.makeText(this, "BATERIA", Toast.LENGTH_SHORT).show();}
    }

    /**
     * beep changes only on an accepted beep step of the settings chain, so it stays false until a
     * settings chain has finished.
     */
    public void ShowBeep(View v) {
        if (connected)
        {
            if(beep)
                Toast.makeText(this, "BEEP - LIGADO", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "BEEP - DESLIGADO", Toast.LENGTH_SHORT).show();
        }
        else {Toast.makeText(this, "BEEP", Toast.LENGTH_SHORT).show();}
    }

    //Thread bluetooth utilizado para receber e responder o RFID reader
    private class wrkThread extends Thread
    {
        /**
         * Polls the socket's input until the thread held in loopThread is interrupted. Bytes are
         * read as soon as available() reports them and decoded with the platform charset; all
         * parsing then runs on the UI thread, so data and the FLAG fields are only touched there.
         */
        @Override
        public void run()
        {

            try {
                // Tests the interrupt flag of the thread in loopThread, which is this thread while
                // it is the current loop.
                while (!loopThread.isInterrupted()) {
                        int bytesAvailble = btsocket.getInputStream().available();
                        if (bytesAvailble > 0) {

                        byte[] packetBytes = new byte[bytesAvailble];
                        btsocket.getInputStream().read(packetBytes);


                        // acumula os dados e trata a resposta na thread principal
                        final String recebido = new String(packetBytes, 0, bytesAvailble);
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Chunks pile up until a parser recognises a complete reply and
                                // empties data.
                                data += recebido;
                                try {
                                    //1000 - CONEXÃO

                                    if (data != "") {
                                        // Nothing is parsed before a newline has arrived; most
                                        // branches then also wait for the prompt at the end.
                                        if (data.contains("\n")) {
                                            switch (FLAG_OP) {
                                                case FLAG_CONNECTION:
                                                    //CONECTAR
                                                    if (data.equals(ANS_CONNECTED)) {
                                                        data = "";
                                                        FLAG_OP = FLAG_DEFAULT;
                                                        connected = true;
                                                        Toast.makeText(MainActivity.this, "CONECTADO", Toast.LENGTH_SHORT).show();
                                                        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                                                        navigationView.getMenu().getItem(1).setChecked(true);
                                                        content_main.setVisibility(RelativeLayout.GONE);
                                                        content_second.setVisibility(LinearLayout.VISIBLE);

                                                        // After the handshake: the pages are enabled, the
                                                        // buffer import dialog is shown, then the alert
                                                        // command is sent. FLAG_CONNECTION equals
                                                        // FLAG_ALERT, so its reply goes to the FLAG_ALERT
                                                        // step, which calls SaveSettings.
                                                        ListView_Enabling(connected);
                                                        Import_TagsBuffer();
                                                        FLAG_OP = FLAG_SET;
                                                        FLAG_STATUS = FLAG_CONNECTION;
                                                        out.writeBytes(CMD_SETALERT);
                                                    } else {
                                                        data = "";
                                                        FLAG_OP = FLAG_DEFAULT;
                                                        // The loop is stopped and both streams closed;
                                                        // connected stays false and the device list becomes
                                                        // clickable for another try.
                                                        loopThread.interrupt();
                                                        btsocket.getInputStream().close();
                                                        btsocket.getOutputStream().close();
                                                        Toast.makeText(MainActivity.this, "FALHA NA CONEXÃO\nREINICIE O LEITOR E TENTE NOVAMENTE", Toast.LENGTH_SHORT).show();
                                                        lvBTDevices.setBackgroundColor(0xfffafafa);
                                                        lvBTDevices.setClickable(true);
                                                    }
                                                    connecting = false;
                                                    break;
                                                //1001 - INVENTÁRIO
                                                case FLAG_INVENTORY:
                                                    // Each CR LF line is a candidate tag record;
                                                    // InsereRegistroListView drops the short ones, such
                                                    // as the prompt.
                                                    rds = data.split("\r\n");
                                                    for (int i = 0; i < rds.length; i++) {
                                                        InsereRegistroListView(rds[i]);
                                                    }
                                                    data = "";
                                                    break;
                                                //1004 - DEFINIÇÕES
                                                case FLAG_SET:
                                                    //INICIO
                                                    if(data.endsWith("$>"))
                                                    {

                                                        // Settings replies are complete once data ends with
                                                        // the prompt; FLAG_STATUS says which command they
                                                        // answer.
                                                        switch (FLAG_STATUS) {
                                                            case FLAG_ALERT:
                                                                FLAG_OP = FLAG_DEFAULT;
                                                                // A failed alert reply is reported, but SaveSettings
                                                                // runs either way, so the connection goes on with
                                                                // the form's settings.
                                                                if(!data.equals(ANS_COMMOM))
                                                                    Toast.makeText(MainActivity.this, "FALHA: ALERTAS", Toast.LENGTH_SHORT).show();
                                                                SaveSettings(btnSaveSettings);
                                                                data = "";
                                                            break;
                                                            //1002 - BATERIA
                                                            case FLAG_BATTERY:


                                                                FLAG_OP = FLAG_DEFAULT;
                                                                // Keeps the first line from its fourth character on:
                                                                // a first line ok,72 gives 72, which
                                                                // Set_BatteryState shows with the 60 icon. A value
                                                                // that is not a number throws into the catch below.
                                                                if (data.startsWith("ok")) {
                                                                    battery = data.split("\r\n")[0].substring(3);
                                                                    if (battery.length() > 0)
                                                                        Set_BatteryState(Integer.valueOf(battery));
                                                                }
                                                                data = "";

                                                            break;
                                                            //1007 - ESVAZIAR BUFFER
                                                            case FLAG_CLEARBUFFER:
                                                                FLAG_OP = FLAG_DEFAULT;
                                                                if(!data.equals(ANS_COMMOM))
                                                                    Toast.makeText(MainActivity.this, "FALHA: ESVAZIAR BUFFER", Toast.LENGTH_SHORT).show();
                                                                // The clear reply starts the 10 s battery poll,
                                                                // because Check_Charge restarts cdt_battery.
                                                                Check_Charge();
                                                                data = "";
                                                            break;
                                                            //1008 - APLICAR MÁSCARA NO LEITOR
                                                            case FLAG_MASK:
                                                                //Aplicação de comando próprio para leitura e gravação

                                                                FLAG_OP = FLAG_DEFAULT;
                                                                // The next command is chosen by priority: settings
                                                                // chain, then masked read, write, lock. FLAG_OP is
                                                                // set before each write so the reply reaches the
                                                                // matching branch.
                                                                if (data.equals(ANS_COMMOM)) {
                                                                    if (cbMaskInv.isChecked())
                                                                        ivMask.setImageResource(R.drawable.mask_fixed);
                                                                    else
                                                                        ivMask.setImageResource(R.drawable.mask_not_fixed);

                                                                    //Protocolo de comando de leitura
                                                                    if (gen2setting) {
                                                                        FLAG_OP = FLAG_SET;
                                                                        FLAG_STATUS = FLAG_GEN2;
                                                                        out.writeBytes(CMD_IPARAM);
                                                                    } else if (reading) {
                                                                        FLAG_OP = FLAG_READ;
                                                                        out.writeBytes(CMD_SEARCH);
                                                                    }
                                                                    else if (writing)
                                                                    {
                                                                        FLAG_OP = FLAG_WRITE;
                                                                        out.writeBytes(CMD_WRITE);
                                                                    } else if (locking)
                                                                    {
                                                                        FLAG_OP = FLAG_LOCK;
                                                                        out.writeBytes(CMD_LOCK);
                                                                    }
                                                                } else {
                                                                    // Looks for the first comma field containing ^ and
                                                                    // names the parameter by its index counted from the
                                                                    // M: 2 bit count, 3 bank, 4 offset, 5 pattern. A
                                                                    // fourth field of ^7 gives BANCO - 7; with no ^, i
                                                                    // ends at rds.length and the text stays empty.
                                                                    rds = data.split(",");
                                                                    String param_error = "";
                                                                    int i = 0;
                                                                    while(i < rds.length)
                                                                    {
                                                                        if(rds[i].contains("^"))
                                                                            break;
                                                                        i++;
                                                                    }

                                                                    switch (i)
                                                                    {
                                                                        case 2:
                                                                            param_error = "COMPRIMENTO - " + rds[i].substring(1);
                                                                        break;
                                                                        case 3:
                                                                            param_error = "BANCO - " + rds[i].substring(1);
                                                                        break;
                                                                        case 4:
                                                                            param_error = "INICIO - " + rds[i].substring(1);
                                                                            break;
                                                                        case 5:
                                                                            param_error = "MASCARA - " + rds[i].substring(1);
                                                                        break;
                                                                    }
                                                                    Toast.makeText(MainActivity.this, "FALHA: MASCARA\nPARAMETRO: " + param_error, Toast.LENGTH_SHORT).show();
                                                                    // A rejected mask cancels whatever was waiting on
                                                                    // it. A running inventory is toggled off through
                                                                    // Inventory, a pending single read, write or lock
                                                                    // re-enables the buttons, and the settings chain
                                                                    // ends.
                                                                    if(inventoring)
                                                                    {
                                                                        Inventory(btnPlay);
                                                                    }
                                                                    else if(reading || writing || locking)
                                                                    {
                                                                        btnRead.setEnabled(true);
                                                                        btnWrite.setEnabled(true);
                                                                        reading = false;
                                                                        writing = false;
                                                                        locking = false;
                                                                    }
                                                                    gen2setting = false;

                                                                }
                                                                data = "";

                                                            break;
                                                            //1009 - PARAMETROS GEN2
                                                            case FLAG_GEN2:
                                                                FLAG_OP = FLAG_DEFAULT;
                                                                // Each step of the settings chain advances only on
                                                                // the exact ANS_COMMOM reply. Any other reply ends
                                                                // the chain with FLAG_OP at FLAG_DEFAULT and
                                                                // gen2setting cleared, so that later mask replies
                                                                // follow up with their own command.
                                                                if (data.equals(ANS_COMMOM)) {
                                                                    data = "";
                                                                    FLAG_OP = FLAG_SET;
                                                                    FLAG_STATUS = FLAG_POWER;
                                                                    out.writeBytes(CMD_POWER);
                                                                } else
                                                                    gen2setting = false;
                                                                data = "";


                                                            break;
                                                            //1010 - POTÊNCIA DO LEITOR
                                                            case FLAG_POWER:
                                                                FLAG_OP = FLAG_DEFAULT;
                                                                if (data.equals(ANS_COMMOM)) {
                                                                    data = "";
                                                                    FLAG_OP = FLAG_SET;
                                                                    FLAG_STATUS = FLAG_DUTY;
                                                                    out.writeBytes(CMD_DUTY);
                                                                } else
                                                                    gen2setting = false;
                                                                data = "";



                                                            break;
                                                            //1011 - DUTY CYCLE DO LEITOR
                                                            case FLAG_DUTY:
                                                                FLAG_OP = FLAG_DEFAULT;
                                                                if (data.equals(ANS_COMMOM)) {
                                                                    data = "";
                                                                    FLAG_OP = FLAG_SET;
                                                                    FLAG_STATUS = FLAG_BEEP;
                                                                    // A checked cbBeep sends the beep-off command, and
                                                                    // the beep flag then ends false.
                                                                    if (cbBeep.isChecked()) {
                                                                        out.writeBytes(CMD_BEEP_OFF);
                                                                        ivBeep.setImageResource(R.drawable.ic_beep_off_24dp);
                                                                    } else {
                                                                        out.writeBytes(CMD_BEEP_ON);
                                                                        ivBeep.setImageResource(R.drawable.ic_beep_on_24dp);
                                                                    }
                                                                } else
                                                                    gen2setting = false;
                                                                data = "";


                                                            break;
                                                            //1012 - BEEP DO LEITOR
                                                            case FLAG_BEEP:
                                                                FLAG_OP = FLAG_DEFAULT;
                                                                if (data.equals(ANS_COMMOM)) {
                                                                    if (cbBeep.isChecked())
                                                                        beep = false;
                                                                    else
                                                                        beep = true;

                                                                    // Only a successful beep reply, the last step of the
                                                                    // settings chain, returns to the inventory page. Any
                                                                    // beep reply clears gen2setting.
                                                                    gen2setting = false;
                                                                    content_main.setVisibility(RelativeLayout.GONE);
                                                                    content_second.setVisibility(LinearLayout.VISIBLE);
                                                                    content_third.setVisibility(RelativeLayout.GONE);
                                                                    content_fourth.setVisibility(RelativeLayout.GONE);
                                                                    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                                                                    navigationView.getMenu().getItem(1).setChecked(true);
                                                                } else
                                                                    gen2setting = false;
                                                                data = "";

                                                            break;
                                                        }



                                                    }

                                                    break;
                                                //1005 - LEITURA INDIVIDUAL
                                                case FLAG_READ:
                                                        // etData is emptied on every chunk, before a
                                                        // complete reply fills it again.
                                                        etData.setText("");
                                                        // A reply ending with CR LF and the prompt is
                                                        // complete. Without end, a reply starting with r, is
                                                        // searched for the field marked ^; with end, it is
                                                        // either a reader error code or the tag data.
                                                        if (data.endsWith("\r\n$>")) {
                                                            //INICIO
                                                            if (!data.contains("end"))
                                                            {
                                                                if (data.startsWith("r,"))
                                                                {
                                                                    rds = data.split(",");
                                                                    String param_error = "";
                                                                    // Starts at field 1 because field 0 is the r; then 1
                                                                    // count, 2 bank, 3 offset, 4 password, the order
                                                                    // Create_Search writes them.
                                                                    int i = 1;

                                                                    while(i < rds.length)
                                                                    {
                                                                        if(rds[i].contains("^"))
                                                                            break;
                                                                        i++;
                                                                    }

                                                                    switch (i)
                                                                    {
                                                                        case 1:
                                                                            param_error = "COMPRIMENTO - " + rds[i].substring(1);
                                                                            break;
                                                                        case 2:
                                                                            param_error = "BANCO - " + rds[i].substring(1);
                                                                            break;
                                                                        case 3:
                                                                            param_error = "INICIO - " + rds[i].substring(1);
                                                                            break;
                                                                        case 4:
                                                                            param_error = "SENHA - " + rds[i].substring(1);
                                                                            break;
                                                                    }
                                                                    Toast.makeText(MainActivity.this, "FALHA: LEITURA\nPARAMETRO: " + param_error, Toast.LENGTH_SHORT).show();
                                                                }

                                                               }
                                                            //ERROS
                                                            else
                                                            {
                                                                if (data.startsWith("ok\r\nend"))
                                                                    Toast.makeText(MainActivity.this, "TAG NAO ENCONTRADO", Toast.LENGTH_SHORT).show();
                                                                else if (data.startsWith("ok\r\nerr_tag=3"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: LEITURA\nTAG - MEMORIA EXCEDIDA", Toast.LENGTH_SHORT).show();
                                                                else if (data.startsWith("ok\r\nerr_tag=4"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: LEITURA\nTAG - MEMORIA TRAVADA", Toast.LENGTH_SHORT).show();
                                                                else if (data.startsWith("ok\r\nerr_op=10"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: LEITURA\nTIMEOUT", Toast.LENGTH_SHORT).show();
                                                                else if (data.startsWith("ok\r\nerr_op=15"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: LEITURA\nSENHA INCORRETA", Toast.LENGTH_SHORT).show();
                                                                else if (data.contains("err_"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: LEITURA\nERRO", Toast.LENGTH_SHORT).show();
                                                                //SUCESSO
                                                                else if (data.startsWith("ok")) {

                                                                    // The data is on the second line, before ,e=. With
                                                                    // cbMask on it goes to etData; without it, a second
                                                                    // line longer than 28 characters whose part before
                                                                    // ,e= has exactly 24 characters is put into etTag as
                                                                    // the tag code.
                                                                    rds = data.split("\r\n");
                                                                    if (rds.length > 1) {
                                                                        if (cbMask.isChecked())
                                                                        {
                                                                            String Data = rds[1].split(",e=")[0];
                                                                            etData.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                                                                            etData.setText(Data);
                                                                        }else {
                                                                            if (rds[1].length() > 28)
                                                                            {
                                                                                String EPC = rds[1].split(",e=")[0];
                                                                                if (EPC.length() == 24)
                                                                                {
                                                                                    etTag.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                                                                                    etTag.setText(EPC);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                } else
                                                                    Toast.makeText(MainActivity.this, "FALHA NA LEITURA", Toast.LENGTH_SHORT).show();

                                                            }

                                                            // Every complete reply ends the read: flags and
                                                            // buttons are reset whatever the outcome.
                                                            data = "";
                                                            reading = false;
                                                            btnRead.setEnabled(true);
                                                            btnWrite.setEnabled(true);
                                                            FLAG_OP = FLAG_DEFAULT;
                                                        }
                                                    break;
                                                //1006 - BUFFER
                                                case FLAG_GETBUFFER:
                                                    //TERMINO DO RECEBIMENTO DO BUFFER
                                                        if (data.endsWith("br.upl\r\n$>"))
                                                        {
                                                            reading = false;
                                                            rds = data.split("\r\n");
                                                            if (rds.length > 3)
                                                            {

                                                                for (int i = 1; i < rds.length - 2; i++)
                                                                {
                                                                    String[] sub_epc = rds[i].split(",")[0].split(":");
                                                                    InsereRegistroListView(sub_epc[1]);
                                                                }
                                                                Toast.makeText(MainActivity.this, "BUFFER TRANSFERIDO", Toast.LENGTH_SHORT).show();
                                                            }
                                                            else {
                                                                Toast.makeText(MainActivity.this, "NAO HÁ BUFFER", Toast.LENGTH_SHORT).show();
                                                            }



                                                            FLAG_OP = FLAG_DEFAULT;
                                                            data = "";

                                                            // The buffer is cleared after every upload, as the
                                                            // import dialog announces.
                                                            bt900_handler.sendEmptyMessage(MSG_CLEARBUFFER);

                                                        }
                                                    break;
                                                //1013 - GRAVAÇÃO DE DADOS
                                                case FLAG_WRITE:
                                                    if (data.endsWith("\r\n$>")) {
                                                        //INICIO
                                                        if (!data.contains("end"))
                                                        {
                                                            // Same rejection scheme as the read, with fields
                                                            // counted from the w: 1 count, 2 bank, 3 offset, 4
                                                            // data, 5 password.
                                                            if (data.startsWith("w,"))
                                                            {
                                                                rds = data.split(",");
                                                                String param_error = "";
                                                                int i = 1;

                                                                while(i < rds.length)
                                                                {
                                                                    if(rds[i].contains("^"))
                                                                        break;
                                                                    i++;
                                                                }

                                                                switch (i)
                                                                {
                                                                    case 1:
                                                                        param_error = "COMPRIMENTO - " + rds[i].substring(1);
                                                                    break;
                                                                    case 2:
                                                                        param_error = "BANCO - " + rds[i].substring(1);
                                                                    break;
                                                                    case 3:
                                                                        param_error = "INICIO - " + rds[i].substring(1);
                                                                    break;
                                                                    case 4:
                                                                        param_error = "DADOS - " + rds[i].substring(1);
                                                                    break;
                                                                    case 5:
                                                                        param_error = "SENHA - " + rds[i].substring(1);
                                                                        break;
                                                                }
                                                                Toast.makeText(MainActivity.this, "FALHA: GRAVACAO\nPARAMETRO: " + param_error, Toast.LENGTH_SHORT).show();
                                                            }

                                                        }
                                                        //ERROS
                                                        else
                                                        {
                                                            if (data.startsWith("ok\r\nend"))
                                                                Toast.makeText(MainActivity.this, "TAG NAO ENCONTRADO", Toast.LENGTH_SHORT).show();
                                                            else if (data.startsWith("ok\r\nerr_tag=3"))
                                                                Toast.makeText(MainActivity.this, "FALHA: GRAVACAO\nTAG - MEMORIA EXCEDIDA", Toast.LENGTH_SHORT).show();
                                                            else if (data.startsWith("ok\r\nerr_tag=4"))
                                                                Toast.makeText(MainActivity.this, "FALHA: GRAVACAO\nTAG - MEMORIA TRAVADA", Toast.LENGTH_SHORT).show();
                                                            else if (data.startsWith("ok\r\nerr_op=10"))
                                                                Toast.makeText(MainActivity.this, "FALHA: GRAVACAO\nTIMEOUT", Toast.LENGTH_SHORT).show();
                                                            else if (data.startsWith("ok\r\nerr_op=15"))
                                                                Toast.makeText(MainActivity.this, "FALHA: GRAVACAO\nSENHA INCORRETA", Toast.LENGTH_SHORT).show();
                                                            else if (data.contains("err_"))
                                                                Toast.makeText(MainActivity.this, "FALHA: GRAVACAO\nERRO", Toast.LENGTH_SHORT).show();
                                                            //SUCESSO
                                                            else if (data.startsWith("ok"))
                                                            {
                                                                rds = data.split("\r\n");
                                                                if (rds.length > 1)
                                                                {
                                                                 // Characters 4 to 27 of the text after ,e= are shown
                                                                 // as the tag code, the same slice
                                                                 // InsereRegistroListView takes.
                                                                 String Data = rds[1].split(",e=")[1];
                                                                    // etStart is in bits and a hex digit is 4 bits, so
                                                                    // one X stands for each digit before the written
                                                                    // data: start 32 gives eight X.
                                                                    int startWrd = Integer.valueOf(etStart.getText().toString()) / 4;
                                                                    String startWrdstr = "";
                                                                    while (startWrdstr.length() < startWrd) {
                                                                        startWrdstr += "X";

                                                                    }

                                                                    Toast.makeText(MainActivity.this, "SUCESSO:\nID TAG:" + Data.substring(4, 28) + "\nDADO GRAVADO\n" + banco +": " + startWrdstr +  etData.getText().toString(), Toast.LENGTH_LONG).show();

                                                                }
                                                            }
                                                            else
                                                                Toast.makeText(MainActivity.this, "FALHA NA LEITURA", Toast.LENGTH_SHORT).show();

                                                        }


                                                        data     = "";
                                                        writing = false;
                                                        btnRead.setEnabled(true);
                                                        btnWrite.setEnabled(true);
                                                        FLAG_OP = FLAG_DEFAULT;
                                                    }
                                                    break;


                                                case FLAG_LOCK:
                                                    // Only replies containing end are reported; any
                                                    // other complete reply just resets the lock state
                                                    // below.
                                                    if (data.endsWith("\r\n$>")) {
                                                        //INICIO
                                                        if (data.contains("end"))
                                                        {

                                                            //ERROS
                                                                if (data.startsWith("ok\r\nend"))
                                                                    Toast.makeText(MainActivity.this, "TAG NAO ENCONTRADO", Toast.LENGTH_SHORT).show();
                                                                else if (data.startsWith("ok\r\nerr_tag=3"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: LOCK\nTAG - MEMORIA INEXISTENTE", Toast.LENGTH_SHORT).show();
                                                                else if (data.startsWith("ok\r\nerr_tag=4"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: LOCK\nTAG - MEMORIA TRAVADA", Toast.LENGTH_SHORT).show();
                                                                else if (data.startsWith("ok\r\nerr_op=10"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: GRAVACAO\nTIMEOUT", Toast.LENGTH_SHORT).show();
                                                                else if (data.startsWith("ok\r\nerr_op=15"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: LOCK\nSENHA INCORRETA", Toast.LENGTH_SHORT).show();
                                                                else if (data.contains("err_"))
                                                                    Toast.makeText(MainActivity.this, "FALHA: LOCK\nERRO", Toast.LENGTH_SHORT).show();
                                                                //SUCESSO
                                                                else if (data.startsWith("ok"))
                                                                {
                                                                    rds = data.split("\r\n");
                                                                    if (rds.length > 1)
                                                                    {
                                                                        String Data = rds[1].split(",e=")[1];
                                                                        RadioButton rbSelectedFunction = (RadioButton)findViewById(rgFunction.getCheckedRadioButtonId());
                                                                        // rgFunction index 2 is unlock, so the toast says
                                                                        // the banks were unlocked; index 1 reports them
                                                                        // locked.
                                                                        if(rgFunction.indexOfChild(rbSelectedFunction) == 2)
                                                                            Toast.makeText(MainActivity.this, "SUCESSO\nID TAG:" + Data.substring(4, 28) + "\nBANCOS DESTRAVADOS" + banco, Toast.LENGTH_LONG).show();
                                                                        else
                                                                            Toast.makeText(MainActivity.this, "SUCESSO\nID TAG:" + Data.substring(4, 28) + "\nBANCOS TRAVADOS" + banco, Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                                else
                                                                    Toast.makeText(MainActivity.this, "FALHA NA LEITURA", Toast.LENGTH_SHORT).show();

                                                        }


                                                        data     = "";
                                                        locking = false;
                                                        btnRead.setEnabled(true);
                                                        btnWrite.setEnabled(true);
                                                        FLAG_OP = FLAG_DEFAULT;
                                                    }
                                                break;



                                            }
                                        }
                                    }
                                } catch (Exception ex)
                                {

                                    // Any exception while parsing, such as a short split or a bad
                                    // number, abandons the exchange and resets every busy flag and
                                    // FLAG_OP, so commands can be sent again.
                                    Toast.makeText(MainActivity.this, "FALHA NA OPERACAO", Toast.LENGTH_SHORT).show();
                                    data     = "";
                                    writing = false;
                                    locking = false;
                                    reading = false;
                                    gen2setting = false;
                                    inventoring = false;
                                    btnRead.setEnabled(true);
                                    btnWrite.setEnabled(true);
                                    FLAG_OP = FLAG_DEFAULT;
                                }
                            }
                        });

                    }
                }
            } catch (IOException e) {
                // Ends the loop after a failed socket call.
                e.printStackTrace();
            }
        }

    }


    /**
     * Sends the session's unique codes to the stock service and shows its message. On success it
     * clears the session, returns to the connection page and disconnects the reader.
     */
    private class SalvarInventario extends AsyncTask<Void, CharSequence, RetornoWS> {

        ProgressDialog dialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setTitle("Evdero RFID");
            dialog.setMessage("Aguarde...");
            dialog.show();
        }
        @Override
        protected void onProgressUpdate(CharSequence... values) {
            super.onProgressUpdate(values);
            dialog.setMessage(values[0]);
        }
        @Override
        protected RetornoWS doInBackground(Void... params) {

            // Codes are joined with a trailing dash, e.g. A-B- for two codes.
            String lst_rfid = "";

            for(int i = 0; i < lst_LeituraInventario.size(); i++)
            {
                lst_rfid += lst_LeituraInventario.get(i) + "-";
            }

            Estoque estoque = new Estoque();

            // Without an answer from the service the inventory is kept and the failure is shown.
            RetornoWS retorno = new RetornoWS();
            retorno.Mensagem = "Falha na comunicação com o servidor";
            try {
                retorno = estoque.SalvarInventario(lst_rfid);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return retorno;
        }

        @Override
        protected void onPostExecute(RetornoWS result) {
            super.onPostExecute(result);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            break;
                    }
                }
            };
            //Mensagem de alerta
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
            builder1.setMessage(result.Mensagem).setTitle("Atenção").setPositiveButton("OK", dialogClickListener)
                    .show();

            if(result.Sucesso)
            {
                ClearInventory(btnSave);
                Voltar(btnSave);
                Disconnect(btnSave);
            }

            dialog.dismiss();
        }
    }

    /**
     * Asks the service about the read codes missing from stock, held in stListaRFID, and groups
     * the answer by Referencia into the analysis list, like the unread-stock mode of Analise.
     */
    private class ListaRFIDInventario extends AsyncTask<Void, CharSequence, List<Estoque>> {

        ProgressDialog dialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Without internet a toast is shown in place of the progress dialog; the task still
            // goes on to doInBackground.
            if(!Funcoes.isConnected(MainActivity.this))
            {
                Toast.makeText(MainActivity.this, "Sem conexão com a internet!", Toast.LENGTH_SHORT).show();
            } else {

                dialog.setTitle("Evdero RFID");
                dialog.setMessage("Aguarde...");
                dialog.show();
            }
        }
        @Override
        protected void onProgressUpdate(CharSequence... values) {
            super.onProgressUpdate(values);
            dialog.setMessage(values[0]);
        }
        @Override
        protected List<Estoque> doInBackground(Void... params) {

            Estoque estoque = new Estoque();
            // An exception leaves this empty list as the result.
            List<Estoque> RFID_list = new ArrayList<Estoque>();
            try {
                RFID_list = estoque.ListaCodigosInventario(stListaRFID);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return RFID_list;
        }

        @Override
        protected void onPostExecute(List<Estoque> result) {
            super.onPostExecute(result);

            // Kept in Funcoes for the row tap in Analise, which lists the codes of the tapped
            // Referencia.
            Funcoes.Lst_EstoqueInventarioTemp = result;
            ArrayList<HashMap<String, String>> rfidList = new ArrayList<HashMap<String, String>>();
            SimpleAdapter rfidAdapter = new SimpleAdapter(getApplicationContext(), rfidList, R.layout.row_analise, new String[]{"referencia", "descricao", "qtdTags"}, new int[]{R.id.referencia, R.id.descricao, R.id.qtdTags});


            // Counts the returned items per Referencia: two items of R1 and one of R2 give rows R1
            // with 2 and R2 with 1.
            for (int i = 0; i < Funcoes.Lst_EstoqueInventarioTemp.size(); i++)
            {

                    if (rfidList.size() != 0)
                    {
                        for (int j = 0; j < rfidList.size(); j++) {

                            HashMap<String, String> map = new HashMap<String, String>();

                            if (rfidList.get(j).get("referencia").equals(Funcoes.Lst_EstoqueInventarioTemp.get(i).Referencia)) {

                                map.put("referencia", Funcoes.Lst_EstoqueInventarioTemp.get(i).Referencia);
                                map.put("descricao", Funcoes.Lst_EstoqueInventarioTemp.get(i).Descricao);
                                map.put("qtdTags", String.valueOf(Integer.parseInt(rfidList.get(j).get("qtdTags")) + 1));
                                rfidList.set(j,map);
                                break;

                            } else if (j == rfidList.size() - 1) {

                                HashMap<String, String> map2 = new HashMap<String, String>();

                                map2.put("referencia", Funcoes.Lst_EstoqueInventarioTemp.get(i).Referencia);
                                map2.put("descricao", Funcoes.Lst_EstoqueInventarioTemp.get(i).Descricao);
                                map2.put("qtdTags", "1");
                                rfidList.add(map2);

                                break;
                            }
                        }

                    } else
                    {
                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("referencia", Funcoes.Lst_EstoqueInventarioTemp.get(i).Referencia);
                        map.put("descricao", Funcoes.Lst_EstoqueInventarioTemp.get(i).Descricao);
                        map.put("qtdTags", "1");
                        rfidList.add(map);
                    }

                }
            lvAnalise.setAdapter(rfidAdapter);

            dialog.dismiss();
        }
    }


    /**
     * Loads the stock list on each connection: Lst_EstoqueEvdero gets the full items and
     * Lst_EstoqueRFID their codes, which InsereRegistroListView checks reads against. tvTotalDts
     * shows the count, 0 on a null result.
     */
    private class ListaRFIDDts extends AsyncTask<Void, CharSequence, List<Estoque>> {

        ProgressDialog dialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setTitle("Evdero RFID");
            dialog.setMessage("Carregando Estoque de RFID...");
            dialog.show();
        }
        @Override
        protected void onProgressUpdate(CharSequence... values) {
            super.onProgressUpdate(values);
            dialog.setMessage(values[0]);
        }
        @Override
        protected List<Estoque> doInBackground(Void... params) {

            Estoque estoque = new Estoque();
            // A JSONException leaves the empty list, so the total shows 0 and no read counts as
            // located.
            List<Estoque> RFID_list = new ArrayList<Estoque>();
            try {
                RFID_list = estoque.ListaCodigosEvdero();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return RFID_list;
        }

        @Override
        protected void onPostExecute(List<Estoque> result) {
            super.onPostExecute(result);

            Funcoes.Lst_EstoqueEvdero = result;
            // On null, Lst_EstoqueRFID keeps whatever it held before.
            if (result == null)
                tvTotalDts.setText("0");
            else
            {

                ArrayList<String> lstTags = new ArrayList<String>();
                for(int i = 0; i < Funcoes.Lst_EstoqueEvdero.size(); i++)
                {
                    lstTags.add(Funcoes.Lst_EstoqueEvdero.get(i).CodigoRFID);
                }

                Funcoes.Lst_EstoqueRFID = lstTags;


                tvTotalDts.setText(String.valueOf(result.size()));
            }

            dialog.dismiss();
        }
    }


    /**
     * Loads the branches for the store spinner once, from onCreate; the progress dialog is
     * dismissed only when a list came back.
     */
    private class ListaFiliais extends AsyncTask<Void, CharSequence, List<Filial>> {

        ProgressDialog dialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setTitle("Evdero RFID");
            dialog.setMessage("Pesquisando...");
            dialog.show();
        }
        @Override
        protected void onProgressUpdate(CharSequence... values) {
            super.onProgressUpdate(values);
            dialog.setMessage(values[0]);
        }
        @Override
        protected List<Filial> doInBackground(Void... params) {

            Filial filial = new Filial();
            // An exception keeps this empty, non-null list, so the spinner is filled with no
            // entries.
            List<Filial> Filiais_list = new ArrayList<Filial>();
            try {
                Filiais_list = filial.ListaFiliais();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Filiais_list;
        }

        @Override
        protected void onPostExecute(List<Filial> result) {
            super.onPostExecute(result);


            if (result != null) {
                CarregaFiliais(result);
                dialog.dismiss();
            }


        }
    }







}
