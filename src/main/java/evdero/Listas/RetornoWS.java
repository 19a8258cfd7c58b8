/*
 * Plain result pair of a success flag and a message.
 */
package evdero.Listas;

public class RetornoWS {
    public boolean Sucesso;
    public String Mensagem;
}
