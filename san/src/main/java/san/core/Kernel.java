/*
 * Builds a node from its parts, then routes capsules and application calls among them. main reads
 * an XML settings file. It passes the scheduler settings and the server name on, constructs the
 * Kernel, and adds one network interface per "interface" element. Then it starts the outgoing
 * queue and runs the "init" application, keeping its Guid. A capsule injected through
 * injectCapsule goes to sendCapsule, which either hands it to the incoming queue or stamps it with
 * its hop fields and queues it outward. When code is stored, the kernel tells the scheduler that
 * the code exists. The rendezvous methods pass their calls through to one Rendezvous.
 */
package san.core;

import java.io.File;
import java.net.InetAddress;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import san.RendezVous.IRendezvousServer;
import san.RendezVous.Rendezvous;
import san.applicationRepository.CodePackage;
import san.applicationRepository.Repository;
import san.codeDistribution.CapsuleTrafficLogger;
import san.codeDistribution.strategies.CodeDistributionStrategy;
import san.codeDistribution.strategies.NaiveCodeDistributionStrategy;
import san.console.WindowConsoleContainer;
import san.core.fiber.scheduler.FiberScheduler;
import san.core.fiber.settings.FiberConfigFileParser;
import san.data.TransmitCapsule;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.incomingQueue.IncomingQueue;
import san.interpreter.InterpretManager;
import san.networkInterfaces.AccessibleMethod;
import san.networkInterfaces.NetInterface;
import san.networkInterfaces.NetInterfaces;
import san.outgoingQueue.OutgoingQueue;
import san.routing.IRoutingTableControl;
import san.routing.Router;
import san.routing.RoutingTable;
import san.softstate.ISoftState;
import san.softstate.SoftState;

/**
 * The node: it joins the repository, the scheduler, the interpreters, the queues, the routing and
 * the network interfaces, and runs the application init.
 */
public class Kernel implements IServerControl, CodeStoredListener {
    /**
     * Used only by sendDataToProcess, when the target Guid is not an application.
     */
    private static final transient Logger log = Logger.getLogger(Kernel.class);

    private final NetInterfaces netInterfaces;
    private final Router router;
    private final OutgoingQueue outQueue;
    private final Repository repository;
    private final IncomingQueue inQueue;
    private final FiberScheduler scheduler;
    private final CodeStoreManager codeStoreManager;
    private final Rendezvous rendezvous;
    private final SoftState softState;
    /**
     * Set only at the end of main, after init has started, so getInitGuid returns null until then.
     */
    private Guid initGuid;

    /**
     * Builds the parts in the order their constructors need: each reads or subscribes to the
     * ones before it. The scheduler settings must be read before.
     */
    public Kernel(String repositoryDir) {
        netInterfaces = new NetInterfaces();
        // The router and the outgoing queue both read netInterfaces, so it has to exist before
        // either is built.
        router = new Router(netInterfaces);
        outQueue = new OutgoingQueue(netInterfaces);
        repository = new Repository(this);
        // Creates the directory and any missing parents before the repository is pointed at it, so
        // a new path works.
        new File(repositoryDir).mkdirs();
        repository.setRepositoryDir(repositoryDir);
        // One logger serves the incoming queue, the outgoing queue and the code store manager, so
        // all capsule and code traffic reaches the same object.
        CapsuleTrafficLogger capsuleTrafficLogger = new CapsuleTrafficLogger(this);
        // The strategy needs both the repository and the router. It is then set back onto the
        // repository and given to the incoming queue and the scheduler, so all three share one
        // instance.
        CodeDistributionStrategy codeDistributionStrategy =
                new NaiveCodeDistributionStrategy(repository, router, this, capsuleTrafficLogger);
        repository.setCodeDistributionStrategy(codeDistributionStrategy);
        inQueue = new IncomingQueue(this, netInterfaces, codeDistributionStrategy);
        inQueue.addCapsuleAddedInQueueListener(capsuleTrafficLogger);
        outQueue.addCapsuleAddedInQueueListener(capsuleTrafficLogger);
        // The interpret manager and the scheduler each need the other. The manager is built first
        // and receives the scheduler through the setter two lines down.
        InterpretManager interpretManager = new InterpretManager(this);
        scheduler = new FiberScheduler(this, repository, inQueue, interpretManager, codeDistributionStrategy);
        interpretManager.setScheduler(scheduler);
        codeStoreManager = new CodeStoreManager(inQueue, repository);
        codeStoreManager.addCodeStoredListener(capsuleTrafficLogger);
        // Registering the kernel makes every stored package reach the scheduler through
        // codeStored.
        codeStoreManager.addCodeStoredListener(this);
        rendezvous = new Rendezvous(this);
        softState = new SoftState();
    }

    /**
     * Starts a network interface that looks for neighbours in the multicast group and connects to
     * them over TCP.
     */
    public void addNetInterface(NetIdentifier identifier, InetAddress group, int port) {
        NetInterface netInterface = new NetInterface(identifier, null, group, port);
        netInterface.addAccessibleMethod(new AccessibleMethod(1, AccessibleMethod.TCP));
        netInterfaces.addNetInterface(netInterface);
        // The interface is registered before it starts, so isMyInterfaceOrNull already recognises
        // its identifier once it runs.
        netInterface.start();
    }

    /**
     * Starts the node with the settings file given as the only argument.
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the settings file. With no argument, main fails with an array index error
        // before anything is built.
        Document settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
        // Must run before the Kernel constructor, which builds the scheduler from these settings.
        FiberConfigFileParser.parse(settings);
        Element node = settings.getDocumentElement();
        BaseSettings.getSettings().setServerName(node.getAttribute("name"));
        Kernel kernel = new Kernel(node.getAttribute("repository"));
        NodeList interfaces = settings.getElementsByTagName("interface");
        for (int i = 0; i < interfaces.getLength(); i++) {
            Element ni = (Element) interfaces.item(i);
            // Each interface element needs address, network, group and port attributes. A Guid,
            // host or port that fails to parse throws out of main.
            kernel.addNetInterface(new NetIdentifier(Guid.parseGuid(ni.getAttribute("address")),
                    Guid.parseGuid(ni.getAttribute("network"))),
                    InetAddress.getByName(ni.getAttribute("group")), Integer.parseInt(ni.getAttribute("port")));
        }
        // Started only after every interface is added, so queued capsules have the interfaces to
        // leave through.
        kernel.outQueue.start();
        // init is started last, once the whole node is wired. Its Guid is kept for getInitGuid.
        kernel.initGuid = kernel.runApplication("init", new String[0]);
    }

    public IScheduler getScheduler() {
        return scheduler;
    }

    public Repository getRepository() {
        return repository;
    }

    public OutgoingQueue getOutQueue() {
        return outQueue;
    }

    public ISoftState getSoftState() {
        return softState;
    }

    /**
     * True for null or an interface of this node.
     */
    public boolean isMyInterfaceOrNull(NetIdentifier ident) {
        // Null counts as local. Otherwise the identifier must be a key of the interfaces map, so
        // equality of NetIdentifier decides.
        return ident == null || netInterfaces.getNetInterfaces().containsKey(ident);
    }

    @Override
    public void codeStored(CodePkgIdent code) {
        scheduler.codeExist(code);
    }

    @Override
    public void codeStored(TransmitCapsule capsule) {
        // Same effect as the other overload, keyed by the capsule's code hash.
        scheduler.codeExist(capsule.getHash());
    }

    /**
     * A capsule for this node goes to its incoming queue; any other is routed to the next hop.
     */
    public void sendCapsule(TransmitCapsule capsule) {
        // The local identifier faces the destination. It is looked up before the local-delivery
        // test, so a local capsule with no source also gets one.
        NetIdentifier local = router.getLocalNetIdentInDirection(capsule.getDest());
        // A capsule that already has a source keeps it, so a forwarded capsule still names its
        // origin.
        if (capsule.getSrc() == null) {
            capsule.setSrc(local);
        }
        // A capsule for this node goes straight to the incoming queue, without prev or over being
        // set.
        if (router.isThisNode(capsule.getDest())) {
            inQueue.received(capsule);
            return;
        }
        // prev becomes this node's side of the link and over the next hop, which the outgoing
        // queue sends it across.
        capsule.setPrev(local);
        capsule.setOver(router.getDirectionTo(capsule.getDest()));
        outQueue.add(capsule);
    }

    public void injectCapsule(CodePkgIdent code, Guid sourceApplication, NetIdentifier destination,
            TransmitData data) throws DestinationNotAvailableException {
        injectCapsule(code, sourceApplication, destination, data, false);
    }

    public void injectCapsule(CodePkgIdent code, Guid sourceApplication, NetIdentifier destination,
            TransmitData data, boolean executeContinuously) throws DestinationNotAvailableException {
        // && binds tighter than ||, so the capsule is refused when the destination is null, or
        // when it is neither this node nor has a direction. For example, an unknown remote
        // destination with no route throws before any capsule is built.
        if (destination == null
                || !router.isThisNode(destination) && router.getDirectionTo(destination) == null) {
            throw new DestinationNotAvailableException("Destination is not available: " + destination, destination);
        }
        TransmitCapsule capsule = new TransmitCapsule();
        capsule.setHash(code);
        capsule.setLocalApl(sourceApplication);
        capsule.setDest(destination);
        capsule.setData(data);
        // The four-argument overload passes false here.
        capsule.setDestinationExecute(executeContinuously);
        sendCapsule(capsule);
    }

    public void sendDataToProcess(Guid from, Guid to, TransmitData data) {
        Process process = scheduler.getProcess(to);
        // instanceof is false for null, so an unknown Guid and a non-application process both end
        // in the warning, and the data is dropped.
        if (process instanceof ProcessApplication) {
            ((ProcessApplication) process).fireOnSendDataListeners(from, data);
        } else {
            log.warn("No application " + to + " to send data to");
        }
    }

    public void sendDataToProcess(Guid from, CodePkgIdent code, TransmitData data) {
        // Delivers to every application process running this code package. Other processes are
        // skipped without a warning, even when none match.
        for (Process process : scheduler.getProcess(code)) {
            if (process instanceof ProcessApplication) {
                ((ProcessApplication) process).fireOnSendDataListeners(from, data);
            }
        }
    }

    @Override
    public String storeApplication(String appLocation) throws AplStoreException {
        // Returns the identifier of the stored package as text.
        return codeStoreManager.storeLocalCodeFromFile(appLocation).toString();
    }

    @Override
    public Guid runApplication(String appName, String[] appArgs) throws ExecuteException {
        return runApplication(appName, appArgs, null);
    }

    @Override
    public Guid runApplication(CodePkgIdent appId, String[] appArgs) throws ExecuteException {
        return runApplication(appId, appArgs, null);
    }

    @Override
    public Guid runApplication(String appName, String[] appArgs, Guid callerId) throws ExecuteException {
        // The name or identifier is resolved in the repository here. The private overload handles
        // a package that is not found.
        return runApplication(repository.getCodePkg(appName), appName, appArgs, callerId);
    }

    @Override
    public Guid runApplication(CodePkgIdent appId, String[] appArgs, Guid callerId) throws ExecuteException {
        return runApplication(repository.getCodePkg(appId), appId, appArgs, callerId);
    }

    /**
     * app serves only in the error message, so it can be a name or an identifier.
     */
    private Guid runApplication(CodePackage codePackage, Object app, String[] appArgs, Guid callerId)
            throws ExecuteException {
        if (codePackage == null) {
            throw new ExecuteException("No application " + app + " in the repository");
        }
        // The package's own identifier is passed, not the one the caller gave.
        return scheduler.runApplication(codePackage.getPkgIdentification(), appArgs, null, callerId, codePackage);
    }

    @Override
    public void waitForApplication(Guid appId, Collection<Guid> apps) throws InterruptedException {
        scheduler.waitForApplication(appId, apps);
    }

    @Override
    public void createConsole(Guid guid) {
        WindowConsoleContainer console = new WindowConsoleContainer();
        console.setVisible(true);
        // The console is made visible before it is attached to the process.
        scheduler.getProcess(guid).setConsole(console);
    }

    @Override
    public IRoutingTableControl getRoutingModification() {
        // Returns the same routing table as getRoutingTable, typed as its control interface.
        return router.getRoutingTable();
    }

    @Override
    public void shutDownServer() {
        // Ends the whole JVM at once. No queue, interface or process is stopped first.
        System.exit(0);
    }

    @Override
    public Guid getInitGuid() {
        return initGuid;
    }

    @Override
    public RoutingTable getRoutingTable() {
        return router.getRoutingTable();
    }

    @Override
    public Router getRouter() {
        return router;
    }

    @Override
    public NetInterfaces getNetInterfaces() {
        return netInterfaces;
    }

    public Guid registerServer(IRendezvousServer server) {
        return rendezvous.registerServer(server);
    }

    public boolean registerServer(IRendezvousServer server, Guid serverId) {
        // True when the rendezvous returns a non-null result for the given server id.
        return rendezvous.registerServer(server, serverId) != null;
    }

    public Integer registerEntryCall(Guid serverId, String entryName) {
        return rendezvous.registerEntryCall(serverId, entryName);
    }

    public void unregisterServer(Guid serverId) {
        rendezvous.unregisterServer(serverId);
    }

    public void makeAccept(Guid serverId, Process process) throws InterruptedException {
        rendezvous.accept(serverId, process);
    }

    public void makeAccept(Guid serverId, String[] entryNames, Process process) throws InterruptedException {
        rendezvous.accept(serverId, entryNames, process);
    }

    public String[] getEntryCallsNamesByGuid(Guid serverId) {
        return rendezvous.getEntryCallNamesByGuid(serverId);
    }

    public Object callEntryCallByName(Guid serverId, String entryName, Object input, Process caller)
            throws InterruptedException {
        return rendezvous.callEntryCallByName(serverId, entryName, input, caller);
    }

    public Object callEntryCallByID(Integer entryCallId, Object input, Process caller) throws InterruptedException {
        return rendezvous.callEntryCallByID(entryCallId, input, caller);
    }

    public Guid[] getServerGuidsByName(String entryName) {
        // Copies the Guids of the servers found for the entry name into an array.
        return rendezvous.getServerGuidByEntryName(entryName).toArray(new Guid[0]);
    }

    public Integer getEntryCallIdByGuidName(Guid serverId, String entryName) {
        return rendezvous.getEntryCallId(serverId, entryName);
    }
}
