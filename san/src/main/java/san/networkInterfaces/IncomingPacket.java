/*
 * Parses one fixed-size 40-byte discovery datagram into its sender, head flags and payload fields.
 * It also holds the static helpers that test and set flag bits in the first head byte. The
 * constructor keeps the first four bytes as the head, then picks one payload reader from those
 * flags. The neighbour reader fills the identifier, a port and a method; the path reader fills the
 * identifier and a time-to-live. Fields the chosen reader skips keep their defaults (0 or null).
 */
package san.networkInterfaces;

import java.net.DatagramPacket;
import java.net.InetAddress;

import san.Utility;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.localization.Localization;

public class IncomingPacket {
	/**
	 * Whole packet size: 4 head bytes, then two 16-byte identifiers at offsets 4 and 20, then two
	 * 2-byte numbers at 36 and 38. The received buffer must hold at least this many bytes, or the
	 * readers index past its end.
	 */
	public final static int LENGHT = 40;
	public final static int HEADER_LENGHT = 4;
	
	public enum Head{
		ACCEPT,
		FIND_NEIGHBOURS,
		FIND_PATH
	}

	private byte[] head;
	private NetIdentifier identifier;
	private AccessibleMethod method = null;
	private int port;
	private int timeToLive;
	private InetAddress fromAddress;
	private int fromPort;
	
	public IncomingPacket(DatagramPacket dp){
		setAttributes(dp);
	}

	private void setAttributes(DatagramPacket dp) {
		fromAddress = dp.getAddress();
		fromPort = dp.getPort();
		byte[] data = dp.getData();
		
		head = new byte[HEADER_LENGHT];
		for(int i = 0;i<HEADER_LENGHT;i++){
			head[i] = data[i];
		}
		
		// The neighbour flag is tested first, so a head byte of 0xA0, which carries both 0x80 and
		// 0x20, is read as a neighbour packet. With neither flag set, no payload is read and
		// identifier stays null.
		if(isSet(head,Head.FIND_NEIGHBOURS)){
			readFindingNeighboursPacket(data);
		}else if(isSet(head,Head.FIND_PATH)){
			readFindingPathPacket(data);
		}
	}

	private void readFindingNeighboursPacket(byte[] data) {
		byte[] address = new byte[Guid.LENGHT];
		byte[] network = new byte[Guid.LENGHT];
		for(int i=4;i<20;i++){
			address[i-4] = data[i];
		}
		for(int i=20;i<36;i++){
			network[i-4-16] = data[i];
		}
		identifier = new NetIdentifier(new Guid(address),new Guid(network));
		
		byte[] tmp = new byte[2];
		tmp[0] = data[36];
		tmp[1] = data[37];
		port = Utility.array2BytesToInt(tmp);
		
		tmp[0] = data[38];
		tmp[1] = data[39];
		// Bytes 38–39 carry the method number; method stays null for every other packet kind.
		method = new AccessibleMethod(0, Utility.array2BytesToInt(tmp));
	}
	
	private void readFindingPathPacket(byte[] data) {
		byte[] address = new byte[Guid.LENGHT];
		byte[] network = new byte[Guid.LENGHT];
		for(int i=4;i<20;i++){
			address[i-4] = data[i];
		}
		for(int i=20;i<36;i++){
			network[i-4-16] = data[i];
		}
		identifier = new NetIdentifier(new Guid(address),new Guid(network));
				
		byte[] tmp = new byte[2];
		tmp[0] = data[36];
		tmp[1] = data[37];
		// In a path packet, the two bytes that hold a port in a neighbour packet hold the
		// time-to-live instead, and bytes 38–39 are not read.
		timeToLive = Utility.array2BytesToInt(tmp);
	}
	
	/**
	 * With value true, this ORs the feature's mask (0x80, 0x40 or 0x20) into head[0]. The passed
	 * array itself is changed and returned, so callers sharing it see the new bit.
	 */
	public static byte[] setHeadBit(byte[] head,Head headFeature,boolean value){
		switch(headFeature){
		case FIND_PATH:
			if(!value){
				head[0] = (byte) (Integer.reverse(head[0])&0xff);
			}
			head[0] = (byte) (head[0] |0x20);
			if(!value){
				head[0] = (byte) (Integer.reverse(head[0])&0xff);
			}
			break;
		case ACCEPT:
			if(!value){
				head[0] = (byte) (Integer.reverse(head[0])&0xff);
			}
			head[0] = (byte) (head[0] |0x40);
			if(!value){
				head[0] = (byte) (Integer.reverse(head[0])&0xff);
			}
			break;
		case FIND_NEIGHBOURS:
			if(!value){
				head[0] = (byte) (Integer.reverse(head[0])&0xff);
			}
			head[0] = (byte) (head[0] |0x80);
			if(!value){
				head[0] = (byte) (Integer.reverse(head[0])&0xff);
			}
			break;
		default:
			throw new RuntimeException(Localization.getLocalization().getString("M000040"));
		}
		return head;
	}
	
	/**
	 * Only head[0] is examined; the other three head bytes never affect the result.
	 */
	public static boolean isSet(byte[] head,Head headFeature){
		switch(headFeature){
		case FIND_PATH:
			return (head[0] & 0x20) == 0x20;
		case ACCEPT:
			return (head[0] & 0x40) == 0x40;
		case FIND_NEIGHBOURS:
			return (head[0] & 0x80) == 0x80;
		default:
			throw new RuntimeException(Localization.getLocalization().getString("M000040"));
		}
	}
	
	public boolean isFindingNeighbouts(){
		return isSet(head,Head.FIND_NEIGHBOURS);
	}
	
	public boolean isFindingPath(){
		return isSet(head,Head.FIND_PATH);
	}
	
	public InetAddress getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(InetAddress fromAddress) {
		this.fromAddress = fromAddress;
	}

	public int getFromPort() {
		return fromPort;
	}

	public void setFromPort(int fromPort) {
		this.fromPort = fromPort;
	}
	
	public byte[] getHead() {
		return head;
	}
	public void setHead(byte[] head) {
		this.head = head;
	}
	public NetIdentifier getIdentifier() {
		return identifier;
	}
	public void setIdentifier(NetIdentifier address) {
		this.identifier = address;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getTimeToLive() {
		return timeToLive;
	}
	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}
	public AccessibleMethod getMethod() {
		return method;
	}
	public void setMethod(AccessibleMethod method) {
		this.method = method;
	}
	
}
