package san.core;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import san.Utility;
import san.applicationRepository.HashCalculation;
import san.applicationRepository.IRepository;
import san.data.CodePkgData;
import san.data.TransmitCapsule;
import san.ident.CodePkgIdent;
import san.incomingQueue.IncomingQueue;

/**
 * Program capsules manager adds received programs capsules in to
 * repository.
 * 
 */
public class CodeStoreManager {
    private static final transient Logger log = Logger.getLogger(CodeStoreManager.class);
    private IncomingQueue incomingQueue = null;
    private IRepository repository = null;
    private Collection<CodeStoredListener> codeStoreListeners = new CopyOnWriteArrayList<CodeStoredListener>();
    private Thread readThread;
    private boolean running;

    /**
     * Create new program capsuleManager of programs
     *
     * @param inQueue  queue from which program capsules are read
     * @param rep  repository into which programs are stored
     */
    public CodeStoreManager(IncomingQueue inQueue, IRepository rep) {
        this.incomingQueue = inQueue;
        this.repository = rep;
        this.running = true;
        // The reader thread starts inside the constructor and loops for as long as running stays
        // true. Listeners added after construction can miss capsules that were stored before they
        // were registered.
        readThread = new Thread() {

            public void run() {
                while (running) {
                    try {
                        readNewAppFromCapsule();
                    } catch (RuntimeException e) {
                        log.error("program capsule not stored", e);
                    }
                }
            }
        };
        readThread.start();
    }

    /**
     * Reads a new program from capsuly and storing him into into repository
     */
    private void readNewAppFromCapsule() {
        if (incomingQueue != null) {
            TransmitCapsule capsule = incomingQueue.getProgramCode();
            if (capsule != null && repository != null) {
                // Every capsule taken from getProgramCode must carry CodePkgData. Any other
                // payload throws ClassCastException, which the reader thread's loop logs before it
                // reads the next capsule.
                CodePkgData pkgData = (CodePkgData) capsule.getData();
                // The last argument is false for capsules received from the queue, while
                // storeLocalCodeFromFile passes true for files loaded from the local machine.
                repository.saveCodePkg(capsule.getHash(), pkgData.getData(), pkgData.getExtension(), false);
                if (log.isDebugEnabled()) {
                    log.debug("ulozen program " + capsule.getHash());
                }

                fireCodeStoredListeners(capsule);
            }
        }
    }

    /**
     * Loads a program from the local machine.
     *
     * @param localPath
     * @return identifier of the stored program
     * @throws AplStoreException when the file can't be read
     */
    public CodePkgIdent storeLocalCodeFromFile(String localPath)
            throws AplStoreException {

        CodePkgIdent codeIdent = null;
        try {
            // The file is read twice, once here to hash it and once below to save it. A file that
            // changes in between can be stored under a hash of other content.
            codeIdent = new CodePkgIdent(computeFileHash(localPath));
            // The extension is everything after the last dot, so "lib/prog.jar" gives "jar". A
            // path with no dot makes lastIndexOf return -1, and the whole path becomes the
            // extension.
            String extension = localPath.substring(localPath.lastIndexOf(".") + 1);

            repository.saveCodePkg(codeIdent, Utility.getBytesFromFile(new File(localPath)), extension, true);

            fireCodeStoredListeners(codeIdent);

            return codeIdent;
        } catch (IOException e) {
            throw new AplStoreException(e.getMessage());
        }
    }

    /**
     * Compute a NESSIE hash over a given file.
     *
     * @param localPath  path to file
     * @return the 16-byte hash, or null if the file can't be read
     */
    public static byte[] computeFileHash(String localPath) {
        try {
            byte[] hash = new byte[16];

            // The whole file is loaded into memory before hashing.
            byte[] data = Utility.getBytesFromFile(new File(localPath));

            HashCalculation nessie = new HashCalculation();
            // The calls must run in the order init, add, finalize. Finalize writes the 16-byte
            // digest into hash.
            nessie.NESSIEinit();
            nessie.NESSIEadd(data, data.length);
            nessie.NESSIEfinalize(hash);

            return hash;
        } catch (IOException e) {
            log.error(e);
            // Callers get null rather than an exception, so they must check for it before using
            // the hash.
            return null;
        }
    }

    /**
     * It renames a real file on the disk, inserting the NESSIE hash
     * of the file before its extension
     * 
     * @param args  some args
     */
    public static void main(String[] args) {
        if (args.length == 1) {
            try {
                String hash = HashCalculation.hashToString(computeFileHash(args[0]));
                // The name is split at the first dot, so "prog.tar.gz" becomes
                // "prog_<hash>.tar.gz". A name without a dot makes indexOf return -1, and
                // substring throws, which the catch below logs.
                String newName = args[0].substring(0, args[0].indexOf('.')) + '_' + hash + args[0].substring(args[0].indexOf('.'), args[0].length());
                File file = new File(args[0]);
                // The result of renameTo is not checked, so the mapping is printed even when the
                // rename fails.
                file.renameTo(new File(newName));
                System.out.println(args[0] + " -> " + newName);
            } catch (Exception e) {
                log.error(e);
            }
        } else {
            log.error("Please supply a file name to rename.");
        }
    }

    /**
     * Notifies listeners that a program was stored from a local file
     *
     * @param code
     * @see            CodeStoredListener
     */
    private void fireCodeStoredListeners(CodePkgIdent code) {
        // Listeners run synchronously on the calling thread, in the order they were registered. An
        // exception from one listener skips the listeners after it.
        Iterator<CodeStoredListener> it = codeStoreListeners.iterator();
        CodeStoredListener csl;
        while (it.hasNext()) {
            csl = it.next();
            csl.codeStored(code);
        }
    }

    /**
     * After read a new program capsuly and storing a program to repository
     *
     * @param capsule  a new program capsule      
     * @see            CodeStoredListener
     */
    private void fireCodeStoredListeners(TransmitCapsule capsule) {
        // For capsules this runs on the reader thread, so listeners must not block for long or
        // they stall the intake of further capsules.
        Iterator<CodeStoredListener> it = codeStoreListeners.iterator();
        CodeStoredListener csl;
        while (it.hasNext()) {
            csl = it.next();
            csl.codeStored(capsule);
        }
    }

    /**
     * Adds a listener that is called when a new program is stored
     *
     * @param listener
     * @see            CodeStoredListener
     */
    public void addCodeStoredListener(CodeStoredListener listener) {
        codeStoreListeners.add(listener);
    }
}
