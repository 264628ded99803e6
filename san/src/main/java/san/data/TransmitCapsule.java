/*
 * A Serializable value that carries one capsule between nodes: its addresses, the identifier of
 * its code, its data and its flags. Kernel.injectCapsule fills the code, the source application,
 * the destination, the data and destinationExecute. Kernel.sendCapsule adds the source when it is
 * missing and, for a remote destination, the prev and over hop fields.
 */
package san.data;

import java.io.Serializable;

import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;

/**
 * Capsule as it travels between nodes: the code it runs, its addresses and its data load.
 */
public class TransmitCapsule implements Serializable {

	/**
	 * Kernel.sendCapsule fills this only when it is null, so a forwarded capsule keeps its origin.
	 */
	private NetIdentifier src;

	private NetIdentifier dest;

	/** Node the capsule came from. */
	private NetIdentifier prev;

	/** Neighbour the capsule is sent over. */
	private NetIdentifier over;

	/**
	 * Identifier of the code package that the capsule runs or carries.
	 */
	private CodePkgIdent hash;

	private TransmitData data;

	/** The capsule carries a code package instead of a program to run. */
	private boolean aplication;

	private boolean requestForApplication;

	/**
	 * Taken from injectCapsule's executeContinuously argument, and false through the shorter
	 * overload.
	 */
	private boolean destinationExecute;

	/** Application that injected the capsule. */
	private Guid localApl;

	public TransmitCapsule() {
	}

	/**
	 * A shallow copy: the identifiers, the hash, the data and the Guid are shared with the other
	 * capsule, not cloned.
	 */
	public TransmitCapsule(TransmitCapsule other) {
		src = other.src;
		dest = other.dest;
		prev = other.prev;
		over = other.over;
		hash = other.hash;
		data = other.data;
		aplication = other.aplication;
		requestForApplication = other.requestForApplication;
		destinationExecute = other.destinationExecute;
		localApl = other.localApl;
	}

	public NetIdentifier getSrc() {
		return src;
	}

	public void setSrc(NetIdentifier src) {
		this.src = src;
	}

	public NetIdentifier getDest() {
		return dest;
	}

	public void setDest(NetIdentifier dest) {
		this.dest = dest;
	}

	public NetIdentifier getPrev() {
		return prev;
	}

	public void setPrev(NetIdentifier prev) {
		this.prev = prev;
	}

	public NetIdentifier getOver() {
		return over;
	}

	public void setOver(NetIdentifier over) {
		this.over = over;
	}

	public CodePkgIdent getHash() {
		return hash;
	}

	public void setHash(CodePkgIdent hash) {
		this.hash = hash;
	}

	public TransmitData getData() {
		return data;
	}

	public void setData(TransmitData data) {
		this.data = data;
	}

	public boolean isAplication() {
		return aplication;
	}

	public void setAplication(boolean aplication) {
		this.aplication = aplication;
	}

	public boolean isRequestForApplication() {
		return requestForApplication;
	}

	public void setIsRequestForAplication(boolean requestForApplication) {
		this.requestForApplication = requestForApplication;
	}

	public boolean isDestinationExecute() {
		return destinationExecute;
	}

	public void setDestinationExecute(boolean destinationExecute) {
		this.destinationExecute = destinationExecute;
	}

	public Guid getLocalApl() {
		return localApl;
	}

	public void setLocalApl(Guid localApl) {
		this.localApl = localApl;
	}

	@Override
	public String toString() {
		// The flag suffixes show only when set, for example "capsule <hash> <src> -> <dest> over
		// <over> code".
		return "capsule " + hash + " " + src + " -> " + dest + " over " + over
				+ (aplication ? " code" : "") + (requestForApplication ? " request" : "");
	}
}
