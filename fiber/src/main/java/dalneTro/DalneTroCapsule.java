package dalneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import san.application.ICapsule;
import san.core.ICapsuleAPI;
import san.data.TransmitData;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.logging.ILogger;
import san.logging.LoggerFactory;
import san.routing.RoutingRecord;

/**
 * Ant capsule that travels to destinationNode by random hops, then retraces its forward path and
 * collects routing records on the way. Payload layout, shared by main and both writers: boolean
 * onTheWayBack, int FwRecordCount, int BwRecordCount, destination (16 address bytes then 16
 * network bytes), FwRecordCount visited nodes of 32 bytes each, then BwRecordCount routing records
 * of 65 bytes each.
 */
public class DalneTroCapsule implements ICapsule {

    private final int ADDRESS_LENGTH = 16;//128bit tj. 16 byte
    private final int NETWORK_LENGTH = 16;//128bit tj. 16 byte
    private TransmitData data;
    //zde je ulozen stav v jakem se kapsle nachazi
    //false => kapsle putuje dopredu
    //true => kapsle putuje nazpet
    private boolean onTheWayBack;
    private int FwRecordCount;
    private int BwRecordCount;
    //zde je ulozena adresa vsech uzlu kterymi kapsel prosla
    private NetIdentifier[] visitedNodes;
    //adresa aktualniho uzlu vyrazena v bytech
    private byte[] visitedNodeAddressAsBytes;
    private byte[] visitedNodeNetworkAsBytes;
    private NetIdentifier destinationNode;
    private Random generator;
    private ByteArrayInputStream bais;
    private ObjectInputStream ois;
    private ByteArrayOutputStream bos;
    private ObjectOutputStream oos;

    public void main(ICapsuleAPI capsuleAPI){
        try {
            //ziskani dat z kapsle
            data = capsuleAPI.getDataLoad();
            bais = new ByteArrayInputStream(data.getData());
            ois = new ObjectInputStream(bais);

            
            // The read order here must match the write order in backwardAntProcessing and
            // forwardAntProcessing.
            onTheWayBack = ois.readBoolean();
            FwRecordCount = ois.readInt();
            BwRecordCount = ois.readInt();
            destinationNode = readDestionationNode();

            //je tento uzel destinatorem
            if(capsuleAPI.isThisServer(destinationNode)){
                //pokud ano a jeste se putovalo nazpet, tak posle data odesilajici aplikaci
                if(onTheWayBack == true){
                    // The payload is passed on exactly as received; the streams were only used to
                    // read the header.
                    ois.close();
                    bais.close();
                    Guid sourceApp = capsuleAPI.getSourceApplication();
                    capsuleAPI.sendData(sourceApp, data);
                    capsuleAPI.finished();
                }else{
                    //je to destinace, takze se obrati smer putovani kapsle a zacne se route process
                    //zpracovat doposud navstivene adresy
                    readForwardRecords();

                    //prohozeni adres, takze bude vypocitana cesta zase zpet k odesilateli
                    destinationNode = capsuleAPI.getSource();
                    // The sender becomes the target written into the header, so the returning ant
                    // recognises arrival by the check above.
                    capsuleAPI.setSource(capsuleAPI.getDestination());
                    // The destination is set before processing because getMyAddress resolves this
                    // node's interface from the route to the current destination.
                    capsuleAPI.setDestination(getNextBackwardAddress());
                    
                    //zavolani metody pro provedeni zpracovani zpatecni kapsle
                    backwardAntProcessing(capsuleAPI);
                }
            }else{
                //neni to destinace, pokud kapsel hleda cestu zpet, tak z navstivenych uzlu vybere jeden hop a 
                //kapsel posle na nej
                if(onTheWayBack == true){
                    //zpracovat doposud navstivene adresy
                    readForwardRecords();
                    //zavolani metody pro zpatecni zpracovani cesty
                    capsuleAPI.setDestination(getNextBackwardAddress());
                    backwardAntProcessing(capsuleAPI);
                }else{//pokud kapsel hleda cestu a nenasel jeste cil, tak navstiveny uzel 
                    //pripise do seznamu novych uzlu a cely seznam posila vybranemu jednomu z connected
                    //zpracovat doposud navstivene adresy
                    readForwardRecords();
                    //zavolani metody pro dopredne zpracovani cesty
                    capsuleAPI.setDestination(selectOneHopAddress(capsuleAPI));
                    forwardAntProcessing(capsuleAPI);
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed payload, ends this step here with the payload as
            // last set.
            LoggerFactory.createLogger().Log(e, ILogger.LogType.ERROR);
        }
    }


    //CAPSULE PARTS

    private NetIdentifier readDestionationNode() throws IOException{
        // Reads the 32-byte destination identifier that follows the three header values.
        byte[] address = new byte[ADDRESS_LENGTH];
        byte[] network = new byte[NETWORK_LENGTH];

        ois.readFully(address);
        ois.readFully(network);

        return new NetIdentifier(new Guid(address), new Guid(network));
    }

    //nacte vsechny zaznamy o uzlech kterymi kapsle prosla (smer tam)
    private void readForwardRecords() throws IOException{
        // Bounds the count by the payload size before allocating. For example, a 320-byte payload
        // allows at most 10 records of 32 bytes. A count of 0 leaves visitedNodes empty.
        int maxRecords = data.getData().length / (ADDRESS_LENGTH + NETWORK_LENGTH);
        if(FwRecordCount < 0 || FwRecordCount > maxRecords){
            throw new IOException("Invalid forward record count: " + FwRecordCount);
        }
        visitedNodes = new NetIdentifier[FwRecordCount];
        for(int i = 0; i < FwRecordCount; i++){
                visitedNodeAddressAsBytes = new byte[ADDRESS_LENGTH];
                visitedNodeNetworkAsBytes = new byte[NETWORK_LENGTH];

                ois.readFully(visitedNodeAddressAsBytes);
                ois.readFully(visitedNodeNetworkAsBytes);
                visitedNodes[i] = new NetIdentifier(new Guid(visitedNodeAddressAsBytes), new Guid(visitedNodeNetworkAsBytes));
        }
    }

    //ziska posledni zaznam, tj navstiveny server bydlici v poli NetIdentifier[] visitedNodes
    private NetIdentifier getNextBackwardAddress(){
        // Pops the last visited node and shrinks FwRecordCount to match. For example, [A, B, C]
        // returns C and leaves [A, B] with a count of 2. With no visited nodes the new array size
        // is -1, and the exception is caught in main.
        int newLength = visitedNodes.length-1;
        NetIdentifier[] newVisitedNodes = new NetIdentifier[newLength];

        for(int i = 0; i < newLength; i++){
            newVisitedNodes[i] = visitedNodes[i];
        }
        NetIdentifier nextBackwardAddress =  visitedNodes[visitedNodes.length-1];
        visitedNodes = newVisitedNodes;
        FwRecordCount = newLength;
        return nextBackwardAddress;
    }


    /**
     * Rebuilds the payload for the return trip: flag true, the shortened forward path, then the
     * received routing records plus one record per direct neighbour.
     */
    private void backwardAntProcessing(ICapsuleAPI capsuleAPI) throws Exception{

        //nastaveni Streamu na ktere se bude zapisovat
        bos = new ByteArrayOutputStream();
        oos = new ObjectOutputStream(bos);

        //seznam destinaci a jejich delka kterymi je propojeno toto zarizeni
        //a zaroven se nacte aktualni hodnota prijate kapsle
        ByteArrayOutputStream tmpBaos = new ByteArrayOutputStream();
        // This must run before BwRecordCount is written, since merging adds one to it per
        // neighbour.
        List<MyRoutingRecord> records = mergeNeighboors(capsuleAPI,tmpBaos);

    

        //ZACINA SE ZAPISOVAT SAMOTNA RESPONSE KAPSLE
        oos.writeBoolean(true);//moja response kapsle
        // FwRecordCount is already one less than received at this point, after
        // getNextBackwardAddress.
        oos.writeInt(FwRecordCount);//pocet adres forwardRecordCount
        oos.writeInt(BwRecordCount);//zapis poctu routRecordu
        //zapis do kapsle prvni adresu, tj. destinationServer
        writeNetIdentifierToCapsule(destinationNode);

         //zapise opet informace o uzlech kterymi kapsel prosla(FW data)
        for(int i = 0; i < FwRecordCount; i++){
                writeNetIdentifierToCapsule(visitedNodes[i]);
        }

        Iterator<MyRoutingRecord> it = records.iterator();
        while(it.hasNext()){
            MyRoutingRecord mrr = it.next();
            writeMyRoutingRecordToCapsule(mrr);
        }
       
        oos.close();
        //nastaveni noveho datoveho pole a jeho nahrani do kapsle
        data = new TransmitData(bos.toByteArray());
        capsuleAPI.setDataLoad(data);
    }


    //metoda ziska seznam zaznamu z kapsle, prida k nemu zaznamy o vsech primo pripojenych sousedech
    //a ten vraci
    private List<MyRoutingRecord> mergeNeighboors(ICapsuleAPI capsuleAPI, ByteArrayOutputStream tmpBaos) throws IOException{
    

        // Received records come first, each rewritten to start at this node one hop further.
        // Direct neighbours are then appended with distance 1, and BwRecordCount grows with each
        // one so that it stays equal to the list size.
        List<MyRoutingRecord> records = processingReceivedRoutingRecord(capsuleAPI, tmpBaos);
        byte distanceToNeighboor = 1;


        //ziskam direct neighboors a prevedu je na MyRoutingRecordy
        Collection<RoutingRecord> directNeighbors = capsuleAPI.getRoutingModification().getDirectNeighbours();
        Iterator<RoutingRecord> it = directNeighbors.iterator();
        while(it.hasNext()){
            RoutingRecord rr = it.next();
            NetIdentifier source = getMyAddress(capsuleAPI);




            MyRoutingRecord mrr = new MyRoutingRecord(   source.getAddress().toByte(), source.getNetwork().toByte(),
                                                         rr.getDestination().getAddress().toByte(), rr.getDestination().getNetwork().toByte(),
                                                         distanceToNeighboor
                                                     );
            records.add(mrr);
            BwRecordCount++;
      }
        
        tmpBaos.close();

        // tento ciklus je zde pouze pro kontrolu, nic moc neudela
        Iterator<MyRoutingRecord> it1 = records.iterator();
        while(it1.hasNext()){
            MyRoutingRecord mrrr = it1.next();
        }

     

       // returnuju seznam MyRoutingRecordu
       return records;
    }
   //-------------------------tato metoda nacte routovaci zaznamy z kapsle a upravi je: zdrojem bude tento uzel a vzdalenost se zvysi o jedna
   private List<MyRoutingRecord> processingReceivedRoutingRecord(ICapsuleAPI capsuleAPI, ByteArrayOutputStream tmpOos) throws IOException{

         // Each record's source becomes this node and its distance grows by one. Because distance
         // is a byte, 127 wraps to -128.
         List<MyRoutingRecord> records = readReceivedRoutingRecord();
       
         Iterator<MyRoutingRecord> it = records.iterator();
         while(it.hasNext()){
            MyRoutingRecord mrr = it.next();


            NetIdentifier ni = getMyAddress(capsuleAPI);
            mrr.setSrcAddress(ni.getAddress().toByte());
            mrr.setSrcNetwork(ni.getNetwork().toByte());

            mrr.setDistance((byte) (mrr.getDistance() + 1));
        }

         
        
        
         return records;
    }

    //precte routovaci zaznamy z kapsle a ulozi je do listu MyRoutingRecord
    private List<MyRoutingRecord> readReceivedRoutingRecord() throws IOException{
        // Reads exactly BwRecordCount records of 65 bytes each: four 16-byte identifiers and a
        // distance byte, in the order writeMyRoutingRecordToCapsule writes them.
        List<MyRoutingRecord> records = new ArrayList<MyRoutingRecord>();


        for(int i = 0; i < BwRecordCount; i++){




            byte[] srcAddress = new byte[ADDRESS_LENGTH];
            byte[] srcNetwork = new byte[NETWORK_LENGTH];

            byte[] dstAddress = new byte[ADDRESS_LENGTH];
            byte[] dstNetwork = new byte[NETWORK_LENGTH];

            
            ois.readFully(srcAddress);
            ois.readFully(srcNetwork);

            ois.readFully(dstAddress);
            ois.readFully(dstNetwork);

           
            byte distanceLocal = ois.readByte();



            
            MyRoutingRecord tmp = new MyRoutingRecord(   srcAddress, srcNetwork,
                                                         dstAddress, dstNetwork,
                                                         distanceLocal
                                                     );

           



            records.add(tmp);
        }
        return records;
    }


    //GENERAL TOOLS FUNCTION

    //metoda ktera ziska moji adresu
    private NetIdentifier getMyAddress(ICapsuleAPI capsuleAPI){
        // This is the local interface on the route towards the capsule's current destination, so
        // the result depends on setDestination having been called first.
        return capsuleAPI.getServerControl().getRoutingTable().getRoute(capsuleAPI.getDestination()).getNetInterface();
    }


    // metoda ktera ze zadaneho NetIdentifieru zapise (Adresu, Sit) do kapsle
    // ve tvaru (Byte1,Byte2,...,Byte16,Byte1,Byte2,...,Byte16)
    private void writeNetIdentifierToCapsule(NetIdentifier ni) throws IOException{
        // A null identifier writes no bytes and only prints a message.
        if(ni != null){
               oos.write(ni.getAddress().toByte());
                oos.write(ni.getNetwork().toByte());
        }else{
            System.out.println("!!! CHYBA, PRI ZAPISOVANI ADRESY DO KAPSULE, PROTOZE SITOVY IDENTIFIKATOR BYL NULL !!!");
        }

    }
   // metoda ktera zapise MyRoutingRecord do kapsle
    private void writeMyRoutingRecordToCapsule(MyRoutingRecord mrr) throws IOException{
        if(mrr != null){
            oos.write(mrr.getSrcAddress());
            oos.write(mrr.getSrcNetwork());
            oos.write(mrr.getDstAddress());
            oos.write(mrr.getDstNetwork());
            oos.writeByte(mrr.getDistance());
        }else{
            System.out.println("!!! CHYBA, PRI ZAPISOVANI SMEROVACIHO ZAZNAMU" +
                                "DO KAPSULE, PROTOZE BYL NULL !!!");
        }
    }


    /**
     * Extends the forward path with this node's address. Failures are logged and leave the payload
     * unchanged.
     */
    private void forwardAntProcessing(ICapsuleAPI capsuleAPI) {

        try {
            
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);

            //zkontrolovat, jestli routa neobsahuje smycku
            checkCycle(capsuleAPI);

            // checkCycle has already run, so the count written here is the truncated one.
            oos.writeBoolean(onTheWayBack);
            // This is one more than the records copied below, since this node's address is
            // appended after them.
            oos.writeInt(FwRecordCount+1);
            oos.writeInt(BwRecordCount);

            //zapis do kapsle prvni adresu, tj. destinationServer
            writeNetIdentifierToCapsule(destinationNode);

            //zapise opet informace o uzlech kterymi kapsel prosla(FW data)
            for(int i = 0; i < FwRecordCount; i++){
                writeNetIdentifierToCapsule(visitedNodes[i]);
            }

            //zapsat svou adresu
            writeNetIdentifierToCapsule(getMyAddress(capsuleAPI));
            oos.close();


            //nastaveni noveho datoveho pole a jeho nahrani do kapsle
            data = new TransmitData(bos.toByteArray());
            capsuleAPI.setDataLoad(data);

        } catch (Exception ex) {
            Logger.getLogger(DalneTroCapsule.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    //metoda zkrati FW zaznamy tak, aby neobsahovaly smycku
    //tj. jde po seznamu a jakmile najde tento uzel, zaznamy od nej dal zahodi
    private void checkCycle(ICapsuleAPI capsuleAPI){
        // If this node already appears at index i, only the first i records are kept, dropping
        // this node and everything after it. For example, [A, B, C] with this node as B leaves
        // FwRecordCount 1, and forwardAntProcessing then writes A followed by this node. The first
        // match wins.
        for(int i = 0; i < visitedNodes.length; i++){
           NetIdentifier ni = visitedNodes[i];
           if(capsuleAPI.isThisServer(ni)){
               //zapisu i
               FwRecordCount = i;
               break;
           }
        }
    }

    //vybere jednu ze sousednich rout. posle tam kapsli
    private NetIdentifier selectOneHopAddress(ICapsuleAPI capsuleAPI){
        // Picks a direct neighbour uniformly at random; with 3 neighbours the index is 0, 1 or 2.
        // A null collection returns null, and an empty one makes nextInt throw.
        Collection<RoutingRecord> directNeighbors = capsuleAPI.getRoutingModification().getDirectNeighbours();
        if(directNeighbors != null){
            //vybrat nahodne
            generator = new Random();
            //vybere do low inkluzive, do high exkluzive
            int index = generator.nextInt(directNeighbors.size());
            int i = 0;
            Iterator<RoutingRecord> it = directNeighbors.iterator();
            while(it.hasNext()){
                RoutingRecord rr = it.next();
                if(i == index){
                    return rr.getDestination();
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Holds one routing record as raw identifier bytes. The arrays are stored as given, not
     * copied.
     */
    private class MyRoutingRecord{
        private byte[] srcAddress;
        private byte[] srcNetwork;
        private byte[] dstAddress;
        private byte[] dstNetwork;
        private byte distance;

        public MyRoutingRecord(byte[] srcAddress, byte[] srcNetwork, byte[] dstAddress, byte[] dstNetwork,
                byte distance){
            this.srcAddress = srcAddress;
            this.srcNetwork = srcNetwork;
            this.dstAddress = dstAddress;
            this.dstNetwork = dstNetwork;
            this.distance = distance;
        }

        public byte getDistance() {
            return distance;
        }

        public void setDistance(byte distance) {
            this.distance = distance;
        }

        public byte[] getDstAddress() {
            return dstAddress;
        }

        public void setDstAddress(byte[] dstAddress) {
            this.dstAddress = dstAddress;
        }

        public byte[] getDstNetwork() {
            return dstNetwork;
        }

        public void setDstNetwork(byte[] dstNetwork) {
            this.dstNetwork = dstNetwork;
        }

        public byte[] getSrcAddress() {
            return srcAddress;
        }

        public void setSrcAddress(byte[] srcAddress) {
            this.srcAddress = srcAddress;
        }

        public byte[] getSrcNetwork() {
            return srcNetwork;
        }

        public void setSrcNetwork(byte[] srcNetwork) {
            this.srcNetwork = srcNetwork;
        }
    }
}
