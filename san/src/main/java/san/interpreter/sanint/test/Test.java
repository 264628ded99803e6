package san.interpreter.sanint.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import san.data.TransmitData;
import san.ident.NetIdentifier;

public class Test implements ICapsule {

	public void main(ICapsuleAPI capsuleAPI) {
		try{
		TransmitData data = capsuleAPI.getDataLoad();
		
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data.getData()));
		boolean returnBack = ois.readBoolean();
		if(returnBack){//send back
			if(capsuleAPI.isThisServer(capsuleAPI.getDestination())){
				System.out.println("we are on the source server with application ping");
				//we can't set ping src server identifier - this is get from application
				capsuleAPI.sendData(capsuleAPI.getSourceApplication(), data);
				capsuleAPI.finished();
			}else{
				System.out.println("doing nothing");
			}

		}else{//send data to server
			NetIdentifier pingDestination = (NetIdentifier)ois.readObject();
			
			if(capsuleAPI.isThisServer(pingDestination)){
				capsuleAPI.setDestination(capsuleAPI.getSource());
				//create new data load - response data
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeBoolean(true);//response to ping
				oos.writeObject(pingDestination);//who made request
				oos.writeObject(new Date());//current date
				oos.close();
				
				//set this data to capsule
				capsuleAPI.setDataLoad(new TransmitData(bos.toByteArray()));
			}
		}
		
		}catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
	}

}
