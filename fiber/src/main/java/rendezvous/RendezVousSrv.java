/*
 * Server that registers plus, minus and stop entries, reports ready to the controller, then
 * accepts calls until stop arrives. plus returns its argument plus one and minus returns its
 * argument minus one; each also raises its own counter for the final report.
 */
package rendezvous;

import java.io.PrintWriter;

import san.RendezVous.IRendezvousServer;
import san.core.IApplicationAPI;
import san.ident.Guid;

public class RendezVousSrv implements IRendezvousServer{

    private boolean running = true;
    private int plus = 0;
    private int minus = 0;

    public int getMinus() {
        return minus;
    }

    public int getPlus() {
        return plus;
    }

    public void run(IApplicationAPI applicationAPI, PrintWriter out, Guid guid_main) {
        Guid guid = applicationAPI.registerServer(this);
        applicationAPI.registerEntryCall(guid, "plus");
        applicationAPI.registerEntryCall(guid, "minus");
        applicationAPI.registerEntryCall(guid, "stop");
        
        out.println("Guid main: "+guid_main);
        out.println("Zaregistrovano: "+guid);
        try {
            // This is the readiness call that the controller's makeAccept loop waits for. If it is
            // interrupted, the server returns without accepting calls and without unregistering.
            applicationAPI.callEntryCallByName(guid_main,RendezVous.ENTRY_CALL,null);
        } catch (InterruptedException ex) {
            return;
        }
        while (running) {
            try {
                applicationAPI.makeAccept(guid);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        applicationAPI.unregisterServer(guid);
        
    }
    
    @Override
    public Object entry(String name, Object param) {
        // Any other name returns the argument unchanged, and stop ignores its argument.
        Integer number = (Integer) param;
        if (name.equals("plus")) {
            number++;
            plus++;
        }
        if (name.equals("minus")) {
            number--;
            minus++;
        }
        if (name.equals("stop")) {
            running = false;
            return null;
        }
        return number;
    }

}
