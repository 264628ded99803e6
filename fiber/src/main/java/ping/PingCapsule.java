package ping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import san.application.ICapsule;
import san.core.ICapsuleAPI;
import san.data.TransmitData;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.logging.ILogger;
import san.logging.LoggerFactory;

/**
 * Capsule for Ping. At the target it stamps the arrival time and turns back to the source; at the
 * source it hands the payload to the waiting application.
 */
public class PingCapsule implements ICapsule{
    public void main(ICapsuleAPI capsuleAPI){
        try {
            //ziskani dat z kapsle
            TransmitData data = capsuleAPI.getDataLoad();

            ByteArrayInputStream bais = new ByteArrayInputStream(data.getData());
            ObjectInputStream ois = new ObjectInputStream(bais);

            //pokud je kapsel na ceste zpatky a dorazila k odesilateli, preda data aplikaci,
            //ktera ceka na odpoved
            boolean returnBack = ois.readBoolean();
            // On the return trip only the node that is the destination delivers the payload. Any
            // other node leaves the capsule as it is.
            if(returnBack){  
                if(capsuleAPI.isThisServer(capsuleAPI.getDestination())){
                    Guid sourceApp = capsuleAPI.getSourceApplication();
                    capsuleAPI.sendData(sourceApp, data);
                    capsuleAPI.finished();
                }
                return;
            }

            //pokud tento uzel neni cilem pingu, kapsle se nemeni
            NetIdentifier pingDestination = capsuleAPI.getDestination();
            // Before the target is reached, the payload and destination stay unchanged.
            if (!capsuleAPI.isThisServer(pingDestination)){
                    return;
            }

            //skutecna cinnost kapsle
            //v navratove adrese bude jeste sender
            capsuleAPI.setDestination(capsuleAPI.getSource());

            //precte cas odeslani
            Date senderDate = new Date(ois.readLong());

            //nastaveni noveho datoveho pole a jeho nahrani do kapsle
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);

            // Reply layout read by Ping: true, the original send time, then this node's time.
            oos.writeBoolean(true);  
            oos.writeLong(senderDate.getTime());
            oos.writeLong(new Date().getTime());
            oos.close();
            
            TransmitData dataBack = new TransmitData(bos.toByteArray());
            capsuleAPI.setDataLoad(dataBack);
            
        } catch (Exception e) {
            LoggerFactory.createLogger().Log(e, ILogger.LogType.ERROR);
        }
    }
}
