/*
 * Capsule that travels to the server node, gets the answer through the fixed entry call, then
 * turns around to carry it back. The data load marks which leg it is on: empty on the way out, and
 * holding the encoded answer on the way back, when it is handed to the source application.
 */
package rendezvous2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import san.application.ICapsule;
import san.core.ICapsuleAPI;
import san.data.TransmitData;
import san.ident.Guid;

public class Rendezvous2Capsule implements ICapsule {

    @Override
    public void main(ICapsuleAPI capsuleAPI) {
        if (!capsuleAPI.isThisServer(capsuleAPI.getDestination())) {
            return;
        }
        String answer = null;
        Object obj;        
        try {
            obj = capsuleAPI.callEntryCallByName(Rendezvous2.ENTRY_GUID, Rendezvous2.ENTRY_NAME, null);
            // A null result means no server program runs on this node, so it is replaced with a
            // readable message.
            if (obj == null) {
                answer = "Na tomto uzlu neni spusten serverovy program";
            } else {
                answer = (String) obj;
            }
        } catch (InterruptedException ex) {
            answer = "Doslo k InterruptedException";
        }
        try {
            TransmitData data = capsuleAPI.getDataLoad(); 
            boolean returnBack = (data.getData().length > 0);
            if (returnBack) {                
                Guid sourceApp = capsuleAPI.getSourceApplication();
                capsuleAPI.sendData(sourceApp, data);
                capsuleAPI.finished();
                return;
            }
            // Sends the capsule back to where it came from. The new non-empty load makes its next
            // visit take the returnBack branch.
            capsuleAPI.setDestination(capsuleAPI.getSource());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeUTF(answer);
            // Closing flushes the stream's buffered data, so toByteArray then holds the whole
            // string.
            oos.close();
            TransmitData dataBack = new TransmitData(bos.toByteArray());
            capsuleAPI.setDataLoad(dataBack);
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }
}
