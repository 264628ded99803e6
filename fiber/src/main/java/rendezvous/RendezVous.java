/*
 * Runs a rendezvous test in one of three roles picked from the command line: a controller that
 * starts server and client copies of this same application, a server that counts plus and minus
 * calls, or a client that makes such calls and checks its result. The controller registers its own
 * entry call, starts the servers, and waits for one readiness call per server before it starts any
 * client. When all clients have finished, it calls the stop entry on each server found under that
 * name and waits for the servers to exit.
 */
package rendezvous;

import java.io.PrintWriter;

import san.RendezVous.IRendezvousServer;
import san.application.IApplication;
import san.core.IApplicationAPI;
import san.ident.Guid;

public class RendezVous implements IApplication, IRendezvousServer {
    public static final int DEF_POCET_SRV = 5;
    public static final int DEF_POCET_CLNT = 13;
 
    PrintWriter out;
    IApplicationAPI applicationAPI;
    
    /**
     * Entry name that each server calls on the controller's Guid to report that it is ready;
     * RendezVousSrv uses the same constant.
     */
    public static String ENTRY_CALL = "readyForAccept";

    private void ridiciAplikace(int pocetServeru, int pocetKlientu) throws Exception {
        //vygenerovani identifikatoru Guid pro entry_call pro nastartovani serveru
        out.println("pred Guid: ");
        // Each server gets this Guid as its third argument, so it knows where to send its
        // readiness call.
        Guid guid_main = Guid.randomGuid();
        out.println("Main Entry Guid: " + guid_main);

        Guid[] guidS = new Guid[pocetServeru];
        Guid[] guidC = new Guid[pocetKlientu];
        
        //registrace nastartovaciho entry callu
        if (applicationAPI.registerServer(this, guid_main)){
            applicationAPI.registerEntryCall(guid_main, ENTRY_CALL);

            //nastartovani serveru - kazdy server caka na ridici aplikaci
            for (int i = 0; i < pocetServeru; i++) {
                guidS[i] = applicationAPI.runApplication("rendezvous",
                        new String[] {"-s", String.valueOf(i),guid_main.toString()});
            }
            
            //ceka na pripravenost vsech serveru
            for (int i=0;i<pocetServeru;i++){
                // One accept per server. Clients start only after every server has called in,
                // because each client reads the server list once in its constructor and would miss
                // servers that register later.
                applicationAPI.makeAccept(guid_main, new String[] {ENTRY_CALL});
            }

            //spusteni klientu
            for (int i = 0; i < pocetKlientu; i++) {
                guidC[i] = applicationAPI.runApplication("rendezvous",
                        new String[] {"-c", String.valueOf(i)});
            }
            //cekani na dokonceni vsech klientu
            for (int i = 0; i < pocetKlientu; i++) {
                applicationAPI.waitForApplication(guidC[i]);
            }
            //vola na vsechny servery na entry call "stop" - parametr -1
            Guid[] guidStops = applicationAPI.getServerGuidsByName("stop");
            for (int i = 0; i < guidStops.length; i++) {
                applicationAPI.callEntryCallByName(guidStops[i], "stop", new Integer(-1));
            }
            //cekani na servery
            for (int i = 0; i < pocetServeru; i++) {
                applicationAPI.waitForApplication(guidS[i]);
            }
            
            applicationAPI.unregisterServer(guid_main);
            out.println("Odregistrovano main entry");
        } else
            out.println("Neporadilo se zaregistrovat main entry");
    }

    @Override
    public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
	this.applicationAPI = applicationAPI;
	out = applicationAPI.getStdOut();
        // The controller role runs with no arguments, giving 5 servers and 13 clients, or with two
        // numbers: "3 7" gives 3 servers and 7 clients. A count of zero or less is rejected.
        if ((args.length == 0) || ((args.length == 2) && !args[0].equals("-c"))) {
            int pocet_srv = DEF_POCET_SRV;
            int pocet_clnt = DEF_POCET_CLNT;
            try {
                if (args.length == 2) {
                    pocet_srv = Integer.parseInt(args[0]);
                    pocet_clnt = Integer.parseInt(args[1]);
                }
                if ((pocet_srv > 0) && (pocet_clnt > 0)) {
                    this.ridiciAplikace(pocet_srv, pocet_clnt);
                } else {
                    out.println("Chybne parametry prikazove radky");
                }

            } catch (NumberFormatException ex) {
                out.println("Jeden ze zadanych parametru neni cislo!");
            } catch (Exception ex) {
                ex.printStackTrace(out);
            }
        }
        if ((args.length == 3) && args[0].equals("-s")) {
            out.println("Server " + args[1] + " Guid: " + applicationAPI.getId().toString());
            RendezVousSrv srv = new RendezVousSrv();
            Guid guid_main = Guid.parseGuid(args[2]);
            srv.run(applicationAPI, out, guid_main);
            out.println("Server " + args[1] + ":  plusu: "+srv.getPlus()+", minusu: " + srv.getMinus());
        }
        if ((args.length == 2) && args[0].equals("-c")) {
            out.println("Klient " + args[1] + " Guid: " + applicationAPI.getId());
            RendezVousClnt clnt = new RendezVousClnt(applicationAPI);
            out.println("Klient " + args[1] + ":  " + (clnt.isCorrect() ? "OK" : "CHYBA"));
        }
    }

    @Override
    public Object entry(String name, Object param) {
        return null;
    }
}
