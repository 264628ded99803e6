/*
 * Keeps objects for a limited number of milliseconds in two separate tables, one keyed by Guid
 * alone and one keyed by CodePkgIdent and then Guid. An entry added to one table is never found
 * through the other. Each add stores the object with an absolute expiry time. A repeating Swing
 * timer, started by the constructor, sweeps both tables every second. Because that timer runs on
 * the Swing event thread, each table is locked on every access.
 */
package san.softstate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Timer;

import san.ident.CodePkgIdent;
import san.ident.Guid;

/**
 * Stores values for a limited time; a timer periodically removes expired entries.
 */
public class SoftState implements ISoftState {

    public static final int DEFAULT_CLEANER_INTERVAL = 1000;

    private Timer cleanerTimer;

    /**
     * Holds entries added without a CodePkgIdent; adding the same Guid again replaces both the
     * object and its expiry.
     */
    private Map<Guid, TimedObject> valuesAccordingToGuids = new HashMap<Guid, TimedObject>();

    private Map<CodePkgIdent, Map<Guid, TimedObject>> valuesAccordingToCodeIdent =
            new HashMap<CodePkgIdent, Map<Guid, TimedObject>>();

    public SoftState() {
        this.initCleanerTimer();
    }

    private void initCleanerTimer() {
        this.cleanerTimer = new Timer(DEFAULT_CLEANER_INTERVAL, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cleanSoftState();
            }
        });
        this.cleanerTimer.setRepeats(true);
        this.cleanerTimer.start();
    }

    /**
     * An entry is removed only when its expiry is strictly earlier than the sweep time. For
     * example, an entry added at 10000 with time 5000 expires at 15000. It survives a sweep at
     * 15000 and is removed by a sweep at 15001.
     */
    private void cleanSoftState() {
        long localTime = System.currentTimeMillis();

        // Clean out values by Guid
        synchronized(valuesAccordingToGuids) {
            Collection<TimedObject> values = valuesAccordingToGuids.values();
            Iterator<TimedObject> iterator = values.iterator();

            while(iterator.hasNext()) {
                TimedObject value = iterator.next();
                if(value.getExpires() < localTime)
                    iterator.remove();
            }
        }

        // Clean out values by CodePkgIdent->Guid
        synchronized(valuesAccordingToCodeIdent) {
            Collection<Map<Guid, TimedObject>> maps = valuesAccordingToCodeIdent.values();
            Iterator<Map<Guid, TimedObject>> mapsIterator = maps.iterator();

            while(mapsIterator.hasNext()) {
                Map<Guid, TimedObject> map = mapsIterator.next();
                Collection<TimedObject> values = map.values();
                Iterator<TimedObject> iterator = values.iterator();

                while(iterator.hasNext()) {
                    TimedObject value = iterator.next();
                    if(value.getExpires() < localTime)
                        iterator.remove();
                }
            }
        }
    }

    @Override
    public Guid add(Object o, int time) {
        // The random Guid is returned because it is the only key by which the caller can later
        // find the entry.
        Guid guid = Guid.randomGuid();
        this.add(guid, o, time);
        return guid;
    }

    @Override
    public void add(Guid guid, Object o, int time) {
        synchronized(valuesAccordingToGuids) {
            // The time argument is added to the current clock, so a zero or negative time makes
            // the entry eligible for removal at the next sweep.
            TimedObject timedObject = new TimedObject(o, System.currentTimeMillis() + time);
            valuesAccordingToGuids.put(guid, timedObject);
        }
    }

    @Override
    public void add(CodePkgIdent codeIdent, Guid guid, Object o, int time) {
        TimedObject timedObject = new TimedObject(o, System.currentTimeMillis() + time);
        synchronized(valuesAccordingToCodeIdent) {
            // This local per-code map shadows the field of the same name; it is created the first
            // time a CodePkgIdent is used.
            Map<Guid, TimedObject> valuesAccordingToGuids = valuesAccordingToCodeIdent.get(codeIdent);
            if(valuesAccordingToGuids == null) {
                valuesAccordingToGuids = new HashMap<Guid, TimedObject>();
                valuesAccordingToCodeIdent.put(codeIdent, valuesAccordingToGuids);
            }
            valuesAccordingToGuids.put(guid, timedObject);
        }
    }

    /**
     * Expiry is not checked here, so an expired entry can still be returned until the next sweep
     * removes it, up to about one timer interval later.
     */
    @Override
    public Object get(Guid guid) {
        synchronized(valuesAccordingToGuids) {
            TimedObject timedObject = valuesAccordingToGuids.get(guid);
            if(timedObject != null)
                return timedObject.getObject();
            return null;
        }
    }

    @Override
    public Object get(CodePkgIdent codeIdent, Guid guid) {
        synchronized(valuesAccordingToCodeIdent) {
            // A CodePkgIdent that was never used has no inner map and yields null, the same result
            // as an unknown Guid.
            Map<Guid, TimedObject> valuesAccordingToGuids = valuesAccordingToCodeIdent.get(codeIdent);
            if(valuesAccordingToGuids != null) {
                TimedObject timedObject = valuesAccordingToGuids.get(guid);
                if(timedObject != null)
                    return timedObject.getObject();
                return null;
            }
            return null;
        }
    }
}
