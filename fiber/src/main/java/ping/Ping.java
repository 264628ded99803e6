/*
 * Sends one ping and prints how long it took. main reads a destination address and network from
 * args[0] and args[1] and injects a capsule of the currently executed code package toward that
 * destination, carrying a false flag and the send time. main then waits for receiveData to store
 * the reply in the shared volatile field. From the reply it prints the outbound, return and total
 * times, or an error line if no reply arrives within REPLY_TIMEOUT.
 */
package ping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.data.ReceiveDataListener;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;

public class Ping implements IApplication, ReceiveDataListener {
    
    
    private Object lock = new Object();
    /** How long main waits for the reply, in milliseconds. */
    private static final long REPLY_TIMEOUT = 30000;
    /**
     * receiveData writes this field and main reads it in its wait loop, so volatile makes the
     * stored reply visible to main without locking.
     */
    private volatile TransmitData received = null;
    

    public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
        
        applicationAPI.addOnSendDataListener(guid);

        PrintWriter out = applicationAPI.getStdOut();

        out.println("Ping Guid: " + applicationAPI.getId());

        try {
            Guid toAddr = null;
            Guid toNet = null;
            NetIdentifier pingDst = null;

            try {
                toAddr = Guid.parseGuid(args[0]);
                toNet = Guid.parseGuid(args[1]);
                pingDst = new NetIdentifier(toAddr, toNet);
            } catch (NumberFormatException e) {
                out.print(e);
                return;
            }

            Date sendingTime = new Date();
            Date destinationTime = null;
            Date receivedTime = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);

            // The payload is a direction flag and then the send time in milliseconds; the reply is
            // read back as a flag, the send time, and then a time stamp from the destination.
            oos.writeBoolean(false);
            oos.writeLong(sendingTime.getTime());

            oos.close();
            TransmitData data = new TransmitData(bos.toByteArray());
            CodePkgIdent capsulePkgIdent = applicationAPI.getExecutedCodeIdent();

            applicationAPI.injectCapsule(capsulePkgIdent, pingDst, data);

   
            
            // Polls every millisecond until receiveData stores the reply or the time is up.
            long replyDeadline = System.currentTimeMillis() + REPLY_TIMEOUT;
            // The loop ends as soon as a reply is stored, or after at most 30000 ms.
            while (received == null && System.currentTimeMillis() < replyDeadline) {
                //ceka dokud kapsle nepreda zpatky data
                Thread.sleep(1);
            }



            if (received != null) {
                //nacitani dat ze zastupce kapsle a jejich naformatovani a vypis
                ByteArrayInputStream bais = new ByteArrayInputStream(received.getData());
                ObjectInputStream ois = new ObjectInputStream(bais);
                //disregard;
                ois.readBoolean();
                // The send time is taken from the reply rather than from the local variable.
                sendingTime = new Date(ois.readLong());
                destinationTime = new Date(ois.readLong());
                receivedTime = new Date();


                
                out.println("Program Ping");
                out.println("************");
                // The first two differences compare local time stamps with one written by the
                // destination node, so they hold only as far as the two clocks agree; the total
                // uses local times only.
                out.println("Z lokalniho uzlu do ciloveho za: " + (destinationTime.getTime() - sendingTime.getTime()) + " ms");
                out.println("Z ciloveho uzlu do lokalniho za: " + (receivedTime.getTime() - destinationTime.getTime()) + " ms");
                out.println("Celkova doba mezi odeslanim a prijmem: " + (receivedTime.getTime() - sendingTime.getTime()) + " ms");
         

                out.println();
            } else {
                out.println("Chyba pri prijmu dat od capsule.");
            }

        } catch (Exception e) {
            out.println(e);
        }
    }

    //metoda ktera je pri prijmuti odpovedi ping zavolana aby ulozila data
    public void receiveData(Guid sender, TransmitData data, IApplicationAPI applicationAPI) {
        // Each call overwrites the previous reply.
        received = data;
    }
}
