/*
 * Holds six running counters of capsule traffic, one for each pair of capsule kind (data,
 * application, request for an application) and direction (sent by this node or forwarded through
 * it). Each counter starts at zero, is raised only by one through its increment method and is read
 * back through the matching getter.
 */
package san.codeDistribution;

public class CapsuleTrafficLoggerData {
	private long dataCapsulesSentCount = 0; // data
	private long appCapsulesSentCount = 0; // aplikace
	private long appReqCapsulesSentCount = 0; // zadost o aplikaci
	private long dataCapsulesForwardCount = 0; // data
	private long appCapsulesForwardCount = 0; // aplikace
	private long appReqCapsulesForwardCount = 0; // zadost o aplikaci

	/**
	 * Each increment adds exactly one, and there is no reset or decrement, so every value only
	 * grows for the life of the object.
	 */
	public void incrementDataCapsulesSentCount() {
		this.dataCapsulesSentCount++;
	}

	public void incrementAppCapsulesSentCount() {
		this.appCapsulesSentCount++;
	}

	public void incrementAppReqCapsulesSentCount() {
		this.appReqCapsulesSentCount++;
	}

	public void incrementDataCapsulesForwardCount() {
		this.dataCapsulesForwardCount++;
	}

	public void incrementAppCapsulesForwardCount() {
		this.appCapsulesForwardCount++;
	}

	public void incrementAppReqCapsulesForwardCount() {
		this.appReqCapsulesForwardCount++;
	}

	public long getDataCapsulesSentCount() {
		return this.dataCapsulesSentCount;
	}

	public long getAppCapsulesSentCount() {
		return this.appCapsulesSentCount;
	}

	public long getAppReqCapsulesSentCount() {
		return this.appReqCapsulesSentCount;
	}

	public long getDataCapsulesForwardCount() {
		return this.dataCapsulesForwardCount;
	}

	public long getAppCapsulesForwardCount() {
		return this.appCapsulesForwardCount;
	}

	public long getAppReqCapsulesForwardCount() {
		return this.appReqCapsulesForwardCount;
	}
}
