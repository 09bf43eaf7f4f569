/*
 * Tests a leader election over ZooKeeper. Each test starts an embedded server and creates
 * /election, then starts candidates one at a time. Each candidate blocks in run() on its own
 * thread. The test changes or deletes znodes through its own client and checks what the candidates
 * write. A leader's node should read "Leader: " plus its own name, and that text should reach the
 * nodes behind it in the line. The await helper polls a condition until it holds or a time limit
 * runs out.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.embedded.ExitHandler;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs candidates of this part against an in-process ZooKeeper server and reads the results from
 * the znodes under /election. Compiled once in each part, against that part's own LeaderElection.
 */
class LeaderElectionTest {

    /**
     * Time limit for both await polling and joining a candidate thread.
     */
    private static final long WAIT_MILLIS = 20_000;

    @TempDir
    Path baseDir;
    private ZooKeeperServerEmbedded server;
    private ZooKeeper client;

    @BeforeEach
    void startServer() throws Exception {
        Properties configuration = new Properties();
        // Port 0 lets the server pick a free port, so the real address is read back from
        // getConnectionString() after start().
        configuration.setProperty("clientPort", "0");
        // With LOG_ONLY, a server failure is logged instead of exiting the JVM that runs the
        // tests.
        server = ZooKeeperServerEmbedded.builder().baseDir(baseDir).configuration(configuration)
                .exitHandler(ExitHandler.LOG_ONLY).build();
        server.start();
        // Set before any candidate calls connectToZookeeper() in startCandidates, so each test's
        // candidates can find that test's server.
        System.setProperty("zookeeper.address", server.getConnectionString());
        client = new ZooKeeper(server.getConnectionString(), 3000, event -> { });
        client.create("/election", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    @AfterEach
    void stopServer() throws Exception {
        client.close();
        // Every candidate's run() returns once its connection drops.
        server.close();
    }

    @Test
    void oldestCandidateLeadsAndTheOthersWait() throws Exception {
        startCandidates(3);
        List<String> nodes = children();
        // Because children() sorts the names, index 0 is the oldest candidate.
        assertEquals("Leader: " + nodes.get(0), data(nodes.get(0)));
        assertEquals("", data(nodes.get(1)));
        assertEquals("", data(nodes.get(2)));
        // Each watches the node just before its own: news on the second reaches the third.
        client.setData("/election/" + nodes.get(1), "Leader: news".getBytes(), -1);
        await(() -> "Leader: news".equals(data(nodes.get(2))));
    }

    @Test
    void successorTakesOverWhenTheLeaderGoes() throws Exception {
        startCandidates(3);
        List<String> nodes = children();
        client.delete("/election/" + nodes.get(0), -1);
        await(() -> ("Leader: " + nodes.get(1)).equals(data(nodes.get(1))));
    }

    @Test
    void successorOfAGoneFollowerDoesNotLeadButWatchesTheNodeBeforeIt() throws Exception {
        startCandidates(3);
        List<String> nodes = children();
        client.delete("/election/" + nodes.get(1), -1);
        // The leader's data reaches the third only once it has looked again and watches the leader.
        String leaderData = data(nodes.get(0));
        // The write is repeated on every poll because a change made before the third candidate
        // watches the leader would notify no one.
        await(() -> {
            client.setData("/election/" + nodes.get(0), leaderData.getBytes(), -1);
            return leaderData.equals(data(nodes.get(2)));
        });
    }

    @Test
    void candidateLooksAgainWhenItsPredecessorGoesBeforeItIsWatched() throws Exception {
        startCandidates(1);
        // This candidate is built without connectToZookeeper(); its zooKeeper field is set by
        // reflection to a client whose exists() is rigged.
        LeaderElection leaderElection = new LeaderElection();
        // Its client sees the predecessor go between the listing of the children and the watch.
        ZooKeeper zooKeeper = new ZooKeeper(server.getConnectionString(), 3000, leaderElection) {
            @Override
            public Stat exists(String path, Watcher watcher) throws KeeperException, InterruptedException {
                // Deleting the watched node first makes exists() return null, so the candidate
                // must list the children again. It then finds itself oldest and must lead.
                delete(path, -1);
                return super.exists(path, watcher);
            }
        };
        Field field = LeaderElection.class.getDeclaredField("zooKeeper");
        field.setAccessible(true);
        field.set(leaderElection, zooKeeper);
        leaderElection.volunteerForLeadership();
        leaderElection.electLeader();
        // Only the new candidate's node is left, because the first candidate's node was deleted
        // inside exists().
        String node = children().get(0);
        assertEquals("Leader: " + node, data(node));
        zooKeeper.close();
    }

    @Test
    void successorTakesOverWhenTheLeaderGoesRightAfterItsDataChanges() throws Exception {
        startCandidates(2);
        List<String> nodes = children();
        // In one transaction: the successor hears of the change, but the node is gone when it reads it.
        client.multi(List.of(Op.setData("/election/" + nodes.get(0), "Leader: news".getBytes(), -1),
                Op.delete("/election/" + nodes.get(0), -1)));
        await(() -> ("Leader: " + nodes.get(1)).equals(data(nodes.get(1))));
    }

    @Test
    void newLeaderIsPassedDownTheLine() throws Exception {
        startCandidates(3);
        List<String> nodes = children();
        client.delete("/election/" + nodes.get(0), -1);
        // The third candidate watches the second, so it should copy the second's new leader text
        // into its own node.
        await(() -> ("Leader: " + nodes.get(1)).equals(data(nodes.get(2))));
    }

    @Test
    void candidateShutsDownWhenTheServerStops() throws Exception {
        Thread candidate = startCandidates(1).get(0);
        server.close();
        candidate.join(WAIT_MILLIS);
        // run() must return once the server is gone; a thread still alive after the wait fails the
        // test.
        assertFalse(candidate.isAlive());
    }

    /** Starts candidates one after another as main does, each blocked in run() on a thread of its own. */
    private List<Thread> startCandidates(int count) throws Exception {
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            LeaderElection leaderElection = new LeaderElection();
            leaderElection.connectToZookeeper();
            leaderElection.volunteerForLeadership();
            leaderElection.electLeader();
            Thread thread = new Thread(leaderElection::run);
            thread.start();
            // Waiting for the WAITING state shows run() has blocked before the next candidate
            // volunteers, so candidates start strictly one after another.
            await(() -> thread.getState() == Thread.State.WAITING);
            threads.add(thread);
        }
        return threads;
    }

    private List<String> children() throws Exception {
        List<String> children = client.getChildren("/election", false);
        // A plain lexical sort; the tests treat the first name as the oldest candidate.
        Collections.sort(children);
        return children;
    }

    private String data(String node) throws Exception {
        // No watch is set, and the bytes are decoded with the platform's default charset.
        return new String(client.getData("/election/" + node, false, null));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.call()) {
            // The condition is checked before the deadline, so a condition that holds on the first
            // call passes even with no time left.
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            Thread.sleep(20);
        }
    }
}
