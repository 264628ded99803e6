/*
 * Checks how the repository and the incoming queue deal with code the node lacks. A strategy
 * subclass stands in for the network and records each request in a shared list. The tests then
 * count the requests, feed code capsules through the queue, and check what the repository ends up
 * storing.
 */
package san.codeDistribution.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import san.applicationRepository.Repository;
import san.applicationRepository.RepositoryTest;
import san.core.CodeStoreManager;
import san.data.CodePkgData;
import san.data.TransmitCapsule;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.incomingQueue.IncomingQueue;
import san.networkInterfaces.NetInterfaces;

/**
 * A capsule whose code the node lacks makes the repository ask for it once, and the code that
 * comes back is stored.
 */
class CodeRequestTest {

	/**
	 * Shared by all the strategy instances in a test. The inner class is not static, so it can add
	 * to this list.
	 */
	final List<TransmitCapsule> requests = new ArrayList<>();

	class RecordingStrategy extends CodeDistributionStrategy {
		RecordingStrategy() {
			// Built without a repository, router, kernel or logger, since every method these tests
			// reach is overridden.
			super(null, null, null, null);
		}

		NetIdentifier getBestAppLocation(TransmitCapsule capsule) {
			return capsule.getSrc();
		}

		void sendApplicationFor(TransmitCapsule capsule) {
		}

		/**
		 * Records the capsule instead of sending a request.
		 */
		public void sendRequestForApp(TransmitCapsule capsule) {
			requests.add(capsule);
		}

		public boolean shouldCapsuleBeStoredInQueue(TransmitCapsule capsule) {
			return true;
		}

		public void dealWithCapsuleAfterQueue(TransmitCapsule capsule) {
		}
	}

	@Test
	void missingCodeIsRequestedOnceAndStoredWhenItComes(@TempDir Path dir) throws Exception {
		Repository repository = new Repository(null);
		repository.setRepositoryDir(dir.toString());
		repository.setCodeDistributionStrategy(new RecordingStrategy());
		byte[] code = RepositoryTest.codePackage("ping");
		CodePkgIdent ident = new CodePkgIdent(RepositoryTest.hash(code));
		TransmitCapsule capsule = new TransmitCapsule();
		capsule.setHash(ident);
		capsule.setSrc(new NetIdentifier(Guid.randomGuid(), Guid.randomGuid()));
		repository.tryToSendNextRequestForApp(capsule);
		// A copy with the same hash and source must not cause a second request.
		repository.tryToSendNextRequestForApp(new TransmitCapsule(capsule));
		assertEquals(1, requests.size());
		assertEquals(ident, requests.get(0).getHash());
		assertEquals(capsule.getSrc(), requests.get(0).getSrc());
		// The code that arrives is saved, and the repository then knows it by identifier and by
		// name.
		repository.saveCodePkg(ident, code, "spk", false);
		assertTrue(repository.existCodePkg(ident));
		assertEquals("ping", repository.getCodePkgName(ident));
	}

	@Test
	void codeThatComesAfterACapsuleWithoutCodeIsStored(@TempDir Path dir) throws Exception {
		Repository repository = new Repository(null);
		repository.setRepositoryDir(dir.toString());
		// The queue gets no kernel and no interfaces, only the recording strategy.
		IncomingQueue queue = new IncomingQueue(null, new NetInterfaces(), new RecordingStrategy());
		// The manager is constructed but not kept. The test relies on it taking code capsules from
		// the queue itself.
		new CodeStoreManager(queue, repository);
		byte[] code = RepositoryTest.codePackage("ping");
		CodePkgIdent ident = new CodePkgIdent(RepositoryTest.hash(code));
		// The same code is sent twice: as plain TransmitData, and as CodePkgData carrying its
		// "spk" extension.
		for (TransmitData data : new TransmitData[] { new TransmitData(code), new CodePkgData(code, "spk") }) {
			TransmitCapsule capsule = new TransmitCapsule();
			capsule.setAplication(true);
			capsule.setHash(ident);
			capsule.setData(data);
			queue.received(capsule);
		}
		// Storing happens away from this thread, so the test polls up to 50 times at 100 ms, about
		// five seconds, before asserting.
		for (int i = 0; i < 50 && !repository.existCodePkg(ident); i++) {
			Thread.sleep(100);
		}
		assertTrue(repository.existCodePkg(ident));
	}

	@Test
	void aRequestLeavesRoomForTheCodeItAsksFor(@TempDir Path dir) throws Exception {
		Repository repository = new Repository(null);
		repository.setRepositoryDir(dir.toString());
		repository.setCodeDistributionStrategy(new RecordingStrategy());
		// With a limit of 1, the first of the two different hashes is requested and the second is
		// not, so one request is recorded.
		repository.setMaxNewAppsCount(1);
		for (int i = 0; i < 2; i++) {
			TransmitCapsule capsule = new TransmitCapsule();
			capsule.setHash(new CodePkgIdent(RepositoryTest.hash(new byte[] { (byte) i })));
			repository.tryToSendNextRequestForApp(capsule);
		}
		assertEquals(1, requests.size());
	}
}
