/*
 * Sends a capsule that maps the network around its node, and merges the neighbour records it
 * brings back into the local routing table. main prints the table and runs one loop pass per
 * capsule, CAPSULES_COUNT of them. In each pass, sendCapsule picks a random direct neighbour as
 * the first hop and a random routing-table destination, serializes a header and injects the
 * capsule. waitUntilArrivalOfCapsule polls for up to 30 s until receiveData has stored a reply.
 * main then reads the reply header, and parsingReceivedData turns each record into a RoutingRecord
 * that updateRoutingTable merges in. The stream fields are shared between these methods, so the
 * calls must happen in that order.
 */
package dalneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.data.ReceiveDataListener;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.networkInterfaces.NetInterface;
import san.routing.RoutingRecord;
import san.routing.RoutingTable;

/** 
 * Tato aplikace posila kapsule ktere postupne mapuji okoli sveho uzlu. 
 * Ziskane zaznamy o sousedech zapisuje do smerovaci tabulky.
 */
public class DalneTro implements IApplication, ReceiveDataListener {

    /**
     * Used both as the number of loop passes in main and as the second int written into each
     * capsule's payload.
     */
    private final int CAPSULES_COUNT = 1;
    /**
     * Byte length of one Guid part in the payload; an identifier takes address plus network, 32
     * bytes.
     */
    private final int ADDRESS_RECORD_LENGTH = 16;
    private final int NETWORK_RECORD_LENGTH = 16;
    private Random generator;
    /** How long the application waits for its capsule to come back, in milliseconds. */
    private final long ARRIVAL_TIMEOUT = 30000;
    /**
     * Volatile so the polling loop in waitUntilArrivalOfCapsule sees the write made by
     * receiveData.
     */
    private volatile TransmitData receivedData = null;
    private CodePkgIdent capsulePkgIdent;
    // pomocne promene
    private TransmitData data;
    private ByteArrayInputStream bais;
    private ObjectInputStream ois;
    /**
     * writeNetIdentifierToCapsule writes into oos, so it only works after sendCapsule has created
     * bos and oos; likewise parsingReceivedData reads from the ois that main opened.
     */
    private ByteArrayOutputStream bos;
    private ObjectOutputStream oos;
    private PrintWriter out;

    public void main(String[] args, IApplicationAPI applicationAPI, Guid applicationId) {
        out = applicationAPI.getStdOut();
        out.println("...vychozi stav smerovaci tabulky...");
        vypisRoutovaciTabulky(applicationAPI.getServerControl().getRoutingTable());
        out.println("\n");
        
        for (int i = 0; i < CAPSULES_COUNT; i++) {
            applicationAPI.addOnSendDataListener(applicationId);
            // Takes the 32-byte identifier that follows the three header fields of the reply; its
            // contents are read only to move the stream on to the records.
            byte[] destinationNode = new byte[ADDRESS_RECORD_LENGTH + NETWORK_RECORD_LENGTH];
            
            if (!sendCapsule(applicationAPI)) {
                System.out.println("chyba pri odesilani kapsule");
                return; //tady se ukonci vypoctova cast aplikace
            }

            waitUntilArrivalOfCapsule();
            if (receivedData != null) {
                try {
                    bais = new ByteArrayInputStream(receivedData.getData());
                    ois = new ObjectInputStream(bais);
                    ois.readBoolean();
                    ois.readInt();
                    // The third header int tells parsingReceivedData how many 65-byte records
                    // follow.
                    int bwrc = ois.readInt(); // BW = backward
                    ois.readFully(destinationNode);
                    parsingReceivedData(applicationAPI, bwrc);
                    ois.close();
                    bais.close();
                } catch (IOException ex) {
                    System.out.println("!!! VYJIMKA PRI ZPRACOVAVANI PRIJATE KAPSULE !!!");
                }
            }
        } // konec for
    }

    private boolean sendCapsule(IApplicationAPI applicationAPI) {
        // Either of these can return null when the table is empty, and then nothing is sent and
        // the method returns false.
        NetIdentifier one = selectOneHopAddress(applicationAPI);
        NetIdentifier destination = getRandomDestination(applicationAPI);
        // jeste by to chtelo pojistit, kdyby nahodou destinace byla kdosi ze sousedu
        // jednoducha podminka: je-li nahodna destinace soused, zkus jeste jednou.
        if (destination != null && one != null){
            try {
                bos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(bos);
                oos.writeBoolean(false); //Tohle je nastaveni pro prvni jeden skok. 
                oos.writeInt(CAPSULES_COUNT);
                oos.writeInt(0); //NOTE Tato pozice je reserved! Nastavujeme v ni pocet zaznamu o spojich. Netreba nastavovat adresu nasledujiciho uzlu, neboli ani adresu adresu tohoto uzlu
                writeNetIdentifierToCapsule(destination);
                // The local interface that routes to the chosen first hop is written as the
                // capsule's return address, after the destination.
                NetIdentifier ni = getMyAddress(applicationAPI, one);
                writeNetIdentifierToCapsule(ni);
                oos.close();
                data = new TransmitData(bos.toByteArray());
                this.capsulePkgIdent = applicationAPI.getExecutedCodeIdent();
                applicationAPI.injectCapsule(this.capsulePkgIdent, one, data);
            } catch (Exception e) {
                System.out.println("!!! VYJIMKA PRI ODESILANI KAPSULE !!!");
                return false;
            }
        } else {
            System.out.println("!!! CHYBA ODESILANI, NENI KE ME NIKDO PRIPOJEN !!!");
            return false;
        }
        return true;
    }

    private NetIdentifier getRandomDestination(IApplicationAPI applicationAPI) {
        RoutingTable routingTable = applicationAPI.getServerControl().getRoutingTable();
        Map<NetIdentifier, SortedSet<RoutingRecord>> map = routingTable.getRoutingRecords();
        Collection<SortedSet<RoutingRecord>> col = map.values();
        // Picks a random map entry by position and returns the destination of that entry's first
        // record. For example, with 3 entries and nextInt giving 2, the third sorted set is used.
        // If that set is empty, the loop runs on without a match and the method returns null.
        if (col != null && !col.isEmpty()) {
            generator = new Random();
            RoutingRecord rr;
            int index = generator.nextInt(col.size());
            int i = 0;
            Iterator<SortedSet<RoutingRecord>> it = col.iterator();
            while (it.hasNext()) {
                SortedSet<RoutingRecord> sortedSet = it.next();
                if (i == index) {
                    Iterator<RoutingRecord> it1 = sortedSet.iterator();
                    if (it1.hasNext()) {
                        rr = it1.next();
                        return rr.getDestination();
                    }
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Vraci nahodnou adresu z nahodneho Guidu, ktery je odpojeny jen o jeden hop.
     * Melo by byt jeste ze kontrolovat jestli je GUID jeste pripojen.
     */
    private NetIdentifier selectOneHopAddress(IApplicationAPI applicationAPI) {
        // Same positional random pick as getRandomDestination, over the direct neighbours; returns
        // null when there are none.
        RoutingTable routingTable = applicationAPI.getServerControl().getRoutingTable();
        Collection<RoutingRecord> directNeighbors = routingTable.getDirectNeighbours();
        if (directNeighbors != null && !directNeighbors.isEmpty()) {
            generator = new Random();
            int index = generator.nextInt(directNeighbors.size());
            int i = 0;
            Iterator<RoutingRecord> it = directNeighbors.iterator();
            while (it.hasNext()) {
                RoutingRecord rr = it.next();
                if (i == index) {
                    return rr.getDestination();
                }
                i++;
            }
        }
        return null;
    }

    private NetIdentifier getMyAddress(IApplicationAPI applicationAPI, NetIdentifier destination) {
        // Returns the local interface of the route to destination, that is, this node's own
        // address on the way to it.
        return applicationAPI.getServerControl().getRoutingTable().getRoute(destination).getNetInterface();
    }

    private void writeNetIdentifierToCapsule(NetIdentifier ni) throws IOException{
        // On null only a message is printed and no bytes are written, so every later field in the
        // payload sits 32 bytes earlier.
        if (ni != null) {
            oos.write(ni.getAddress().toByte());
            oos.write(ni.getNetwork().toByte());
        } else {
            System.out.println("!!! CHYBA, PRI ZAPISOVANI ADRESY DO KAPSULE, PROTOZE SITOVY IDENTIFIKATOR BYL NULL !!!");
        }
    }

    private void waitUntilArrivalOfCapsule() {
        // Polls every 1 ms until a reply is stored or 30000 ms pass. An interrupt is logged and
        // polling goes on. On timeout receivedData stays null, and main skips parsing.
        long deadline = System.currentTimeMillis() + ARRIVAL_TIMEOUT;
        while (receivedData == null && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                Logger.getLogger(DalneTro.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    // kapsule dorazila tady parsuju jeji data
    private void parsingReceivedData(IApplicationAPI applicationAPI, int BWRecordCount) throws IOException{

        // Each record is 16+16+16+16 bytes plus one distance byte, 65 in all, read from the ois
        // that main left positioned after the header. A count larger than the data ends in an
        // IOException that main reports.
        for (int j = 0; j < BWRecordCount; j++) {
            byte[] sourceAddress = new byte[ADDRESS_RECORD_LENGTH];
            byte[] sourceNetwork = new byte[NETWORK_RECORD_LENGTH];
            byte[] neighboorAddress = new byte[ADDRESS_RECORD_LENGTH];
            byte[] neighboorNetwork = new byte[NETWORK_RECORD_LENGTH];
            ois.readFully(sourceAddress);
            ois.readFully(sourceNetwork);
            ois.readFully(neighboorAddress);
            ois.readFully(neighboorNetwork);
            byte distance = ois.readByte(); 
            processingReceivedRoutingData(applicationAPI, sourceAddress, sourceNetwork, neighboorAddress, neighboorNetwork, distance); // rr pro aktualni server, sourceAdr+sourceNet = adresa  odkud prisla kapsule, neighboor+net = adresa uzlu ktereho novou informaci dostala vypocetni aplikace
        }
        out.println("...aktualizovany stav smerovaci tabulky...");
        vypisRoutovaciTabulky(applicationAPI.getServerControl().getRoutingTable());
    }

    private void processingReceivedRoutingData(IApplicationAPI applicationAPI, byte[] sourceAddress, byte[] sourceNetwork, byte[] neighboorAddress, byte[] neighboorNetwork, byte distance){
        NetIdentifier sni = new NetIdentifier(new Guid(sourceAddress), new Guid(sourceNetwork));
        NetIdentifier nni = new NetIdentifier(new Guid(neighboorAddress), new Guid(neighboorNetwork));
        // Records whose source is this node, and records whose destination is this node, are
        // dropped, so the table never gains a route to itself.
        if (!isThisServer(applicationAPI, sni)){
            //tmprr - paketovaci objekt.
            RoutingRecord tmprr = new RoutingRecord();
            tmprr.setNetInterface(getMyAddress(applicationAPI, sni)); //systemove, pres ktere prijaly data
            tmprr.setDestination(nni); // cil: adresa sousedniho uzlu
            tmprr.setGateway(sni); //tady ten odkud jsou data
            // One hop is added for the step from the source to here: a neighbour 2 hops from the
            // source gets metric 3.
            tmprr.setMetric(distance + 1);
            if (!isThisServer(applicationAPI, tmprr.getDestination())){
                updateRoutingTable(applicationAPI, tmprr);
            }
        }
    }

    private boolean isThisServer(IApplicationAPI applicationAPI, NetIdentifier ni) {
        // Membership test against the keys of the local interface map, so it relies on
        // NetIdentifier equality.
        Map<NetIdentifier, NetInterface> myInterfaces = applicationAPI.getServerControl().getNetInterfaces().getNetInterfaces();
        Set<NetIdentifier> col = myInterfaces.keySet();
        return col.contains(ni);
    }

    private void updateRoutingTable(IApplicationAPI applicationAPI, RoutingRecord newRecord) {
        boolean replaced = false;
        RoutingTable routingTable = applicationAPI.getServerControl().getRoutingTable();
        Map<NetIdentifier, SortedSet<RoutingRecord>> map = routingTable.getRoutingRecords();
        Collection<SortedSet<RoutingRecord>> routingRecordsCollection = map.values(); // rr je set<Rr>

        // A record matches when both its interface and its destination are equal to the new
        // record's. Any match counts as replaced, even when nothing changes. For example, an
        // existing metric 4 with a new metric 3 takes the new gateway and metric 3, while a new
        // metric 5 leaves the record as it is and adds nothing.
        if (!map.isEmpty()) {
            Iterator<SortedSet<RoutingRecord>> it = routingRecordsCollection.iterator();
            while (it.hasNext()) {
                SortedSet<RoutingRecord> sortedSet = it.next();
                Iterator<RoutingRecord> it1 = sortedSet.iterator();
                while (it1.hasNext()) {
                    RoutingRecord rr = it1.next();
                    if (rr.getNetInterface().equals(newRecord.getNetInterface())
                         && rr.getDestination().equals(newRecord.getDestination())) {
                        if (rr.getMetric() > newRecord.getMetric()) { //novy zaznam je priznivejsi a update je na miste
                            rr.setGateway(newRecord.getGateway());
                            rr.setMetric(newRecord.getMetric());
                        }
                        replaced = true;
                    }
                }
            }
        }
        // Without a match a fresh copy holding the same four values is added to the table.
        if (!replaced){
            RoutingRecord rrr = new RoutingRecord();
            rrr.setMetric(newRecord.getMetric());
            rrr.setDestination(newRecord.getDestination());
            rrr.setGateway(newRecord.getGateway());
            rrr.setNetInterface(newRecord.getNetInterface());
            routingTable.add(rrr);
        }
    }

    private void vypisRoutovaciTabulky(RoutingTable rt) {
        // Numbers the records from 1 across all destinations, then prints the total.
        int cislovac = 0;
        Map<NetIdentifier, SortedSet<RoutingRecord>> map = rt.getRoutingRecords();
        Collection<SortedSet<RoutingRecord>> col = map.values();
        Iterator<SortedSet<RoutingRecord>> it = col.iterator();
        while (it.hasNext()) {
            SortedSet<RoutingRecord> sortedSet = it.next();
            Iterator<RoutingRecord> it1 = sortedSet.iterator();
            while (it1.hasNext()) {
                RoutingRecord rr = it1.next();
                out.println(++cislovac + ". NIC: " + rr.getNetInterface()
                            + "   DST:" + rr.getDestination() 
                            + "   GW:" + rr.getGateway() 
                            + "   DIS:" + rr.getMetric());
            }
        }
        out.println("DELKA ROUTOVACI TABULKY: " + cislovac);
    }

    public void receiveData(Guid sender, TransmitData data, IApplicationAPI applicationAPI) {
        // Only stores the payload; the sender is ignored, and the polling loop picks the payload
        // up.
        receivedData = data;
    }
}
