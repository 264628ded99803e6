/*
 * Fetches a string from a remote node by sending a capsule there, or serves that string to such
 * capsules. In the server role, the words after -s are joined with spaces into answer. The server
 * registers under the fixed ENTRY_GUID, accepts one entry call that returns answer, then
 * unregisters. In the client role, it parses a network Guid and a node Guid, injects a capsule
 * with an empty data load at that address, and polls until receiveData fills answer with the
 * reply.
 */
package rendezvous2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;

import san.RendezVous.IRendezvousServer;
import san.application.IApplication;
import san.core.DestinationNotAvailableException;
import san.core.IApplicationAPI;
import san.data.ReceiveDataListener;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;

public class Rendezvous2 implements IApplication, ReceiveDataListener,IRendezvousServer {
    public static final String ENTRY_NAME = "QueryEntryCall";
    /**
     * A fixed Guid lets a capsule reach the server entry on any node without learning its id
     * first.
     */
    public static final Guid ENTRY_GUID = Guid.parseGuid("12345678-90AB-CDEF-1234-567890ABCDEF");
    private IApplicationAPI applicationAPI;
    private PrintWriter out;
    /**
     * Declared volatile so that the polling loop in app_client sees the value written by
     * receiveData.
     */
    private volatile String answer = null;
    
    @Override
    public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
        out = applicationAPI.getStdOut();
        this.applicationAPI = applicationAPI;
        // At least a flag and one value are required; the client also needs a third argument, the
        // node Guid.
        if (args.length < 2 || (!args[0].equals("-c") && !args[0].equals("-s"))){
            error_params(out);
            return;
        }
        if (args[0].equals("-c")) {
            if (args.length<3) {
                error_params(out);
                return;
            }
            app_client(args[1], args[2]);
        }
        if (args[0].equals("-s")) {
            answer = args[1];
            for (int i = 2; i < args.length; i++) {
                answer = answer.concat(" "+args[i]);                
            }
            app_server();
        }
    }
    
    public void error_params(PrintWriter out){
        out.println("Nezadany parametry prikazove radky:");
        out.println(" pro server: -s retezec, ktery ma byt zjisten");
        out.println(" pro klienta: -c 000 000 (adresa a sit serveru)");
    }
    
    public void app_client(String network, String node) {
        NetIdentifier serverAddr;
        try {
            Guid guidNetwork = Guid.parseGuid(network);
            Guid guidNode = Guid.parseGuid(node);
            serverAddr = new NetIdentifier(guidNode, guidNetwork);
        } catch (NumberFormatException e) {
            out.print(e);
            return;
        }
        // This is set up before the capsule is injected, so it is already in place before any
        // reply can come back.
        applicationAPI.addOnSendDataListener(applicationAPI.getId() );
        try {
            // The empty load tells the capsule that it is on its outbound trip.
            TransmitData data = new TransmitData(new byte[0]);        //tohle je kapsule - prazdna
            CodePkgIdent capsulePkgIdent = applicationAPI.getExecutedCodeIdent();
            applicationAPI.injectCapsule(capsulePkgIdent, serverAddr, data);
            out.println("Capsule odeslana na "+serverAddr);
            // There is no timeout: the loop ends only when answer is set or sleep is interrupted.
            while (answer == null) {
                Thread.sleep(1);
            }            
            out.println("Odpoved: " + answer);
        } catch (DestinationNotAvailableException ex) {
            out.println("DestinationNotAvailableException");
            ex.printStackTrace(out);
        } catch (InterruptedException ex) {
            out.println("InterruptedException");
            ex.printStackTrace(out);
        }
    }
    
    public void app_server() {
        if (!applicationAPI.registerServer(this, ENTRY_GUID)) {
            out.println("Nepodarilo se zaregistrovat server");
            return;
        }
        applicationAPI.registerEntryCall(ENTRY_GUID, ENTRY_NAME);
        try {
            // Only one accept, so the server answers a single capsule and then unregisters.
            applicationAPI.makeAccept(ENTRY_GUID);
        } catch (InterruptedException ex) {
            ex.printStackTrace(out);
        }        
        applicationAPI.unregisterServer(ENTRY_GUID);
    }

    @Override
    public Object entry(String name, Object param) {
        return answer;
    }

    @Override
    public void receiveData(Guid sender, TransmitData data, IApplicationAPI applicationAPI) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data.getData());
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Reads the string the capsule wrote with writeUTF; any decoding failure is reported
            // as Chyba.
            answer = ois.readUTF();
        } catch (IOException ex) {
            answer = "Chyba";
        }
    }
    
    
}
