/*
 * Tests the read/write page against the LeitorBT900 stub: reads of the EPC and of a chosen bank,
 * writes, locks and unlocks, and each failure the app turns into a toast. A test opens the page
 * with abrePagina, fills the fields, and taps a button through opera or le. It then checks the
 * toast, the command lines the stub logged, and the stub tag's banks and lock flags. The tags come
 * from LeitorBT900.amostra, whose third tag has EPC A003 and is the one the mask targets.
 */
package evdero.bt900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import evdero.stubs.LeitorBT900;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagTest extends BaseTeste {

    /**
     * This is the EPC of the third sample tag in the stub's field.
     */
    private static final String A003 = "E2801160600002000000A003";

    /** Connects and opens the read/write page from the drawer, with the mask on for tag A003. */
    private LeitorBT900.Tag abrePagina(boolean mascara) throws Exception {
        conecta();
        pronto();
        tela.navigationView.getMenu().performIdentifierAction(R.id.nav_search, 0);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.content_third).getVisibility());
        ((CheckBox) tela.findViewById(R.id.cbMask)).setChecked(mascara);
        escreve(R.id.etTag, A003);
        // Index 2 is the A003 tag, so a test can change that tag's banks, lock flags and answer
        // time directly.
        return leitor.campo.get(2);
    }

    private void escreve(int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    private void marca(int id) {
        ((RadioButton) tela.findViewById(id)).setChecked(true);
    }

    /** Taps a button of the page and returns the toast once the reader's reply is handled. */
    private String opera(int botao) throws Exception {
        // Clearing the toasts first makes the wait below see only the toast produced by this tap.
        ShadowToast.reset();
        clica(botao);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once no read, write or lock is in progress and a toast has
                // appeared.
                return !tela.reading && !tela.writing && !tela.locking && ShadowToast.getLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    private void le() throws Exception {
        clica(R.id.btnRead);
        espera(new Callable<Boolean>() {
            public Boolean call() {
                return !tela.reading;
            }
        });
    }

    @Test
    public void leituraSemMascaraTrazOEpcEComMascaraOBancoEscolhido() throws Exception {
        abrePagina(false);
        escreve(R.id.etTag, "");
        // With the mask off and the tag field empty, the read takes the first tag in the field,
        // A001.
        le();
        assertEquals("E2801160600002000000A001", texto(R.id.etTag));
        // The command reads 6 words from word 2 of bank 1. The bank text is 4 CRC digits, 4 PC
        // digits, then the EPC, so words 2 to 7 are the 24-digit EPC. Single is 1 and mask is 0.
        assertTrue(leitor.comandos.contains("r,6,1,2,0,1,0,500"));

        ((CheckBox) tela.findViewById(R.id.cbMask)).setChecked(true);
        escreve(R.id.etTag, A003);
        // Choosing TID resets the start field to 00.
        marca(R.id.rbTid);
        assertEquals("00", texto(R.id.etStart));
        escreve(R.id.etLength, "64");
        escreve(R.id.etPwd, "");
        le();
        // 64 bits is 4 words, which is the whole 16-digit TID that amostra built for index 2.
        assertEquals("E280116000001002", texto(R.id.etData));
        // The mask is 96 bits on bank 1 starting at bit 32, past CRC and PC. The stub compares it
        // from digit 32/4 = 8 of the bank text.
        assertTrue(leitor.comandos.contains("M,0,96,1,32," + A003 + ",,0"));
        // The command asks for 4 words of bank 2 from word 0, with mask 3. A blank password is
        // sent as 0x00000000.
        assertTrue(leitor.comandos.contains("r,4,2,0,0x00000000,1,3,500"));
    }

    @Test
    public void errosDeLeituraDaoSeusAvisos() throws Exception {
        LeitorBT900.Tag tag = abrePagina(true);
        escreve(R.id.etTag, "E28011606000020000009999");
        // With an EPC no tag has, the reply carries no tag lines, and the app reports that no tag
        // was found.
        assertEquals("TAG NAO ENCONTRADO", opera(R.id.btnRead));
        escreve(R.id.etTag, A003);
        marca(R.id.rbTid);
        escreve(R.id.etLength, "128");
        // 128 bits is 8 words, or 32 digits, more than TID's 16, so the stub answers err_tag=3.
        assertEquals("FALHA: LEITURA\nTAG - MEMORIA EXCEDIDA", opera(R.id.btnRead));
        marca(R.id.rbReserved);
        tag.travado[0] = true;
        // A locked reserved bank blocks reads without the tag's password. The stub checks the lock
        // before the length, so the 128-bit length left over from the last step does not matter.
        assertEquals("FALHA: LEITURA\nTAG - MEMORIA TRAVADA", opera(R.id.btnRead));
        tag.travado[0] = false;
        tag.resposta = 800;
        // An answer time of 800 ms exceeds the 500 ms timeout in the command, so the stub answers
        // err_op=10.
        assertEquals("FALHA: LEITURA\nTIMEOUT", opera(R.id.btnRead));
        tag.resposta = 20;
        escreve(R.id.etPwd, "11111111");
        // A non-zero password that differs from the tag's 00000000 gets err_op=15.
        assertEquals("FALHA: LEITURA\nSENHA INCORRETA", opera(R.id.btnRead));
        escreve(R.id.etPwd, "");
        escreve(R.id.etLength, "0");
        // The stub refuses 0 words and echoes the command with "^" before that field. The app
        // names the field and its value.
        assertEquals("FALHA: LEITURA\nPARAMETRO: COMPRIMENTO - 0", opera(R.id.btnRead));
        escreve(R.id.etLength, "64");
        escreve(R.id.etTag, "XYZ");
        // The mask is left-padded with zeros to 24 digits and is not hex, so the M command is
        // refused.
        assertEquals("FALHA: MASCARA\nPARAMETRO: MASCARA - 000000000000000000000XYZ", opera(R.id.btnRead));
        // After these failures both buttons must be enabled again.
        assertTrue(tela.findViewById(R.id.btnRead).isEnabled());
        assertTrue(tela.findViewById(R.id.btnWrite).isEnabled());
    }

    @Test
    public void gravacaoEscreveOsDadosNoBancoDaTag() throws Exception {
        LeitorBT900.Tag tag = abrePagina(true);
        marca(R.id.rbUser);
        escreve(R.id.etData, "CAFE");
        // CAFE is left-padded to the 16 digits of 4 words and overwrites the whole USER bank.
        assertEquals("SUCESSO:\nID TAG:" + A003 + "\nDADO GRAVADO\nUSER: 000000000000CAFE", opera(R.id.btnWrite));
        assertEquals("000000000000CAFE", tag.banco[3]);
        assertTrue(leitor.comandos.contains("w,4,3,0,000000000000CAFE,0x00000000,1,3,500"));
    }

    @Test
    public void errosDeGravacaoDaoSeusAvisos() throws Exception {
        LeitorBT900.Tag tag = abrePagina(true);
        marca(R.id.rbUser);
        escreve(R.id.etStart, "48");
        escreve(R.id.etLength, "32");
        escreve(R.id.etData, "1");
        // Start 48 plus 32 bits ends at bit 80, past the 64 bits (16 hex digits) of USER.
        assertEquals("FALHA: GRAVACAO\nTAG - MEMORIA EXCEDIDA", opera(R.id.btnWrite));
        escreve(R.id.etStart, "0");
        escreve(R.id.etData, "0123456789");
        // Ten digits exceed a 32-bit length, so the reader refuses the data field.
        assertEquals("FALHA: GRAVACAO\nPARAMETRO: DADOS - 0123456789", opera(R.id.btnWrite));
        escreve(R.id.etData, "1");
        tag.resposta = 800;
        assertEquals("FALHA: GRAVACAO\nTIMEOUT", opera(R.id.btnWrite));
        tag.resposta = 20;
        escreve(R.id.etPwd, "FFFF");
        // FFFF is not the tag's all-zero password, so the write gets err_op=15.
        assertEquals("FALHA: GRAVACAO\nSENHA INCORRETA", opera(R.id.btnWrite));
        escreve(R.id.etPwd, "");
        escreve(R.id.etTag, "E28011606000020000009999");
        assertEquals("TAG NAO ENCONTRADO", opera(R.id.btnWrite));
        escreve(R.id.etTag, "XYZ");
        assertEquals("FALHA: MASCARA\nPARAMETRO: MASCARA - 000000000000000000000XYZ", opera(R.id.btnWrite));
        assertTrue(tela.findViewById(R.id.btnWrite).isEnabled());
        // None of the failed writes changed the USER bank.
        assertEquals("0000000000000000", tag.banco[3]);
    }

    @Test
    public void travarImpedeGravarAteDestravar() throws Exception {
        LeitorBT900.Tag tag = abrePagina(true);
        marca(R.id.rbTravar);
        // Choosing the lock mode relabels the write button.
        assertEquals("TRAVAR", ((android.widget.Button) tela.findViewById(R.id.btnWrite)).getText().toString());
        ((CheckBox) tela.findViewById(R.id.cbUser)).setChecked(true);
        assertEquals("SUCESSO\nID TAG:" + A003 + "\nBANCOS TRAVADOS\nUSER", opera(R.id.btnWrite));
        // Only the USER field of the lock command is set. The empty fields leave the other banks'
        // lock flags as they were.
        assertTrue(leitor.comandos.contains("lock,1,,,,,0x00000000,1,3,500"));

        marca(R.id.rbGravar);
        marca(R.id.rbUser);
        escreve(R.id.etData, "BEEF");
        // With USER locked and the tag's password all zeros, the write gets err_tag=4.
        assertEquals("FALHA: GRAVACAO\nTAG - MEMORIA TRAVADA", opera(R.id.btnWrite));

        marca(R.id.rbDestravar);
        assertEquals("SUCESSO\nID TAG:" + A003 + "\nBANCOS DESTRAVADOS\nUSER", opera(R.id.btnWrite));
        // A 0 in the USER field clears that bank's lock flag.
        assertTrue(leitor.comandos.contains("lock,0,,,,,0x00000000,1,3,500"));
        marca(R.id.rbGravar);
        // etData still holds BEEF, which is now written.
        assertTrue(opera(R.id.btnWrite).startsWith("SUCESSO:"));
        assertEquals("000000000000BEEF", tag.banco[3]);
    }

    @Test
    public void travarComSenhaDaTagEOsBancosDeReservado() throws Exception {
        LeitorBT900.Tag tag = abrePagina(true);
        // This sets A003's access password to 12345678, the last 8 digits of the reserved bank.
        tag.banco[0] = "0000000012345678";
        marca(R.id.rbTravar);
        ((CheckBox) tela.findViewById(R.id.cbRes)).setChecked(true);
        ((CheckBox) tela.findViewById(R.id.cbEpc)).setChecked(true);
        // A lock sent with the zero password does not match this tag's password 12345678, so the
        // stub answers err_op=15.
        assertEquals("FALHA: LOCK\nSENHA INCORRETA", opera(R.id.btnWrite));
        escreve(R.id.etPwd, "12345678");
        assertEquals("SUCESSO\nID TAG:" + A003 + "\nBANCOS TRAVADOS\nRES\nEPC", opera(R.id.btnWrite));
        // The EPC, kill and access-password fields are set to 1. Either password field set to 1
        // locks the reserved bank, flag 0.
        assertTrue(leitor.comandos.contains("lock,,,1,1,1,0x12345678,1,3,500"));
        assertTrue(tag.travado[0] && tag.travado[1]);
        escreve(R.id.etTag, "E28011606000020000009999");
        // An EPC no tag has still gives not-found in lock mode.
        assertEquals("TAG NAO ENCONTRADO", opera(R.id.btnWrite));
    }
}
