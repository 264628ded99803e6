package san.core;

import san.data.TransmitCapsule;

/**
 * Interface responsible for listener, when capsule is added into queue.
 * 
 */
public interface CapsuleAddedInQueueListener {

    /**
     * Capsule was added into queue. This listener expecting this event. 
     *
     * @param capsule   added capsule
     */
    void capsuleAdded(TransmitCapsule capsule);

    /**
     * Capsule was added into queue. This listener expecting this event. 
     *
     * @param capsule   added capsule
     * @param application queue
     */
    void capsuleAdded(TransmitCapsule capsule, String application);

}
