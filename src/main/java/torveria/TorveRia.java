package torveria;

/**
 * Running this class does nothing; the window is started by frmMLST.main.
 */
public class TorveRia {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {        
    }

}
