/*
 * Runs leader election over ZooKeeper. Each process creates an ephemeral sequential znode under
 * /election, and the lowest-sorted child is the leader. Every other process watches only the node
 * just before its own, so one deletion wakes a single successor, which runs the election again.
 * Calls must go connect, volunteer, elect, then run, since electing needs the node name saved when
 * volunteering. The client object also serves as a monitor: run waits on it until the Disconnected
 * event notifies it, then closes the session.
 */
package org.example;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Being the Watcher, this object receives session state events and the node watches set through
 * exists and getData.
 */
public class LeaderElection implements Watcher {

    private static final String ADDRESS = "192.168.181.136:2181";
    private static final int SESSION_TIMEOUT = 3000;
    private static final String ELECTION_NAMESPACE = "/election";
    private static final String LEADER_NODE_PREFIX = "leader-";
    /**
     * Name relative to /election, such as "leader-0000000003", so it can be matched against
     * getChildren results.
     */
    private String currentNodeName;
    /**
     * Full path of the predecessor node; incoming events are compared against it.
     */
    private String previousNodePath;
    private ZooKeeper zooKeeper;
    private Stat previousNodeStat;

    public static void main(String[] args) throws IOException, InterruptedException, KeeperException {
        LeaderElection leaderElection = new LeaderElection();
        leaderElection.connectToZookeeper();
        leaderElection.volunteerForLeadership();
        leaderElection.electLeader();
        leaderElection.run();

    }

    public void connectToZookeeper() throws IOException {
        // A "zookeeper.address" system property overrides the default address, and passing this
        // makes process receive the session events.
        this.zooKeeper = new ZooKeeper(System.getProperty("zookeeper.address", ADDRESS), SESSION_TIMEOUT, this);
    }

    public void run() {
        // Waits until the Disconnected handler calls notifyAll on this same object; an interrupt
        // also ends the wait and falls through to close.
        synchronized (zooKeeper) {
            try {
                zooKeeper.wait();
            } catch (InterruptedException e) {
                System.out.println(e.getMessage());
            }
        }
        try {
            this.zooKeeper.close();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void volunteerForLeadership() throws InterruptedException, KeeperException {
        // With EPHEMERAL_SEQUENTIAL the server appends a zero-padded counter, and it removes the
        // node when the session ends, which fires the successor's NodeDeleted event.
        final String znodeFullPath = zooKeeper.create(ELECTION_NAMESPACE + "/" + LEADER_NODE_PREFIX, new byte[0],
                ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
        System.out.println("Created znode: " + znodeFullPath);
        // For example, "/election/leader-0000000007" becomes "leader-0000000007".
        currentNodeName = znodeFullPath.replace(ELECTION_NAMESPACE + "/", "");
    }

    public void electLeader() throws InterruptedException, KeeperException {
        final List<String> children = zooKeeper.getChildren(ELECTION_NAMESPACE, false);
        // Zero-padded counters make string order match creation order.
        Collections.sort(children);
        final int currentNodeIndex = children.indexOf(currentNodeName);
        if (currentNodeIndex == 0) { // smallest node
            becomeLeader();
        } else {
            // With children [leader-0000000001, leader-0000000003, leader-0000000004] and ours at
            // index 2, this watches leader-0000000003 rather than the leader.
            String previousNodeName = children.get(currentNodeIndex - 1);
            previousNodePath = ELECTION_NAMESPACE + "/" + previousNodeName;
            System.out.println("I'm not the leader, the leader is: " + children.get(0));
            watchPreviousNode();
        }
    }

    private void becomeLeader() throws KeeperException, InterruptedException {
        System.out.println("I'm the leader");
        String leaderData = "Leader: " + currentNodeName;
        // Version -1 matches any version; the write changes this node, so a successor's data watch
        // fires.
        zooKeeper.setData(ELECTION_NAMESPACE + "/" + currentNodeName, leaderData.getBytes(), -1);
    }

    private void watchPreviousNode() throws KeeperException, InterruptedException {
        // Passing this sets a one-shot watch that fires on deletion or data change.
        previousNodeStat = zooKeeper.exists(previousNodePath, this);
        if (previousNodeStat != null) {
            System.out.println("Watching previous node: " + previousNodePath);
        } else {
            // The predecessor went after the children were listed, so nothing is watched: look again.
            electLeader();
        }
    }

    private void setData() throws InterruptedException, KeeperException {
        byte[] data;
        try {
            // Reading with this as watcher registers a new watch, because the earlier one was used
            // up when it fired.
            data = zooKeeper.getData(previousNodePath, this, previousNodeStat);
        } catch (KeeperException.NoNodeException e) {
            // The predecessor went before its data was read, so no watch is left on it: look again.
            electLeader();
            return;
        }
        String leaderData = new String(data);
        // Set the data of the current node to reflect the existing leader data
        zooKeeper.setData(ELECTION_NAMESPACE + "/" + currentNodeName, data, -1);
        System.out.println("Current leader: " + leaderData);
    }

    @Override
    public void process(WatchedEvent watchedEvent) {
        switch (watchedEvent.getType()) {
            case None:
                // Events of type None report session state, not node changes.
                if (watchedEvent.getState() == Event.KeeperState.SyncConnected) {
                    System.out.println("Successfully connected to ZooKeeper");
                } else if (watchedEvent.getState() == Event.KeeperState.Disconnected) {
                    System.out.println("Disconnected from ZooKeeper. Shutting down the program.");
                    synchronized (zooKeeper) {
                        zooKeeper.notifyAll();
                    }
                }
                break;

            case NodeDeleted:
                if (watchedEvent.getPath().equals(previousNodePath)) {
                    System.out.println("Previous leader node deleted. Attempting to become the new leader...");
                    try {
                        // The election runs again instead of this node taking the lead directly,
                        // because the deleted predecessor may not have been the leader.
                        electLeader();
                    } catch (InterruptedException | KeeperException e) {
                        // process cannot throw checked exceptions, so they are wrapped.
                        throw new RuntimeException(e);
                    }
                }
                break;

            case NodeDataChanged:
                // when the data changed we want to set the data so set the leader data that we have
                if (watchedEvent.getPath().equals(previousNodePath)) {
                    System.out.println("Previous leader data changed. maybe we have a new leader .");
                    try {
                        setData();
                    } catch (InterruptedException | KeeperException e) {
                        throw new RuntimeException(e);
                    }

                }
                break;

            default:
                break;
        }
    }


}
