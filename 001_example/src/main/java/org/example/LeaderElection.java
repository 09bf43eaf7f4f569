/*
 * Runs a leader election among processes sharing a ZooKeeper ensemble. main connects, creates an
 * ephemeral sequential child under the election node, then sorts the children. The lowest sequence
 * number leads and writes its own name into its node, while every other process watches only its
 * immediate predecessor. Deleting that predecessor reruns the election, and a data change on it is
 * copied into this process's node so it passes down the chain. This object receives both session
 * events and node watches, and run() keeps the main thread waiting on the handle.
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

public class LeaderElection implements Watcher {

    private static final String ADDRESS="192.168.181.136:2181";
    private static final int SESSION_TIMEOUT =3000;
    private static final String ELECTION_NAMESPACE="/election";
    private static final String LEADER_NODE_PREFIX ="leader-";
    /**
     * Child name without the namespace, such as leader-0000000003, so it can be matched against
     * getChildren results.
     */
    private String currentNodeName;
    /**
     * process() compares event paths with this, so events on other nodes are ignored.
     */
    private String previousNodePath;
    private ZooKeeper zooKeeper;

    private Stat previousNodeStat;

    public static void main(String[] args) throws IOException, InterruptedException, KeeperException {

        LeaderElection leaderElection=new LeaderElection();

        leaderElection.connectToZookeeper();
        leaderElection.volunteerForLeadership();
        leaderElection.electLeader();
        leaderElection.run();
    }

    public void connectToZookeeper() throws IOException {
         this.zooKeeper =new ZooKeeper(System.getProperty("zookeeper.address", ADDRESS),SESSION_TIMEOUT,this);
    }

    public void run(){
        // Blocks on the handle's monitor until process() calls notifyAll on a disconnect or the
        // thread is interrupted; only then is the session closed.
        synchronized (zooKeeper){
            try{
                zooKeeper.wait();
            }catch (InterruptedException e){
                System.out.println(e.getMessage());
            }

        }
        try {
            zooKeeper.close();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    public void volunteerForLeadership() throws InterruptedException, KeeperException {


       // ZooKeeper appends a zero-padded sequence counter to the prefix, and the ephemeral node
       // disappears when this session ends, which is what lets a successor notice a dead process.
       String znodeFullPath = zooKeeper.create(ELECTION_NAMESPACE + "/" + LEADER_NODE_PREFIX,
                new byte[0],
                ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL_SEQUENTIAL);

        System.out.println("Created znode: " + znodeFullPath);
        // Stripping the namespace makes the name comparable with the bare child names listed in
        // electLeader.
        currentNodeName=znodeFullPath.replace(ELECTION_NAMESPACE+"/","");
    }
    public void electLeader() throws InterruptedException, KeeperException {
        List<String> children = zooKeeper.getChildren(ELECTION_NAMESPACE, false);
        // Zero padding makes text order equal creation order, e.g. leader-0000000002 sorts before
        // leader-0000000010.
        Collections.sort(children);
        // With children [a, b, c] and this node c, the index is 2, so c watches b rather than the
        // leader a; each deletion wakes only one waiter.
        int currentNodeIndex = children.indexOf(currentNodeName);

        if (currentNodeIndex == 0) {
            // This node is the leader
            becomeLeader();
        } else {
            // Not the leader; watch the previous node
            String previousNodeName = children.get(currentNodeIndex - 1);
            previousNodePath=ELECTION_NAMESPACE+"/"+previousNodeName;
            System.out.println("I'm not the leader, the leader is: " + children.get(0));
            watchPreviousNode();
        }
    }
    private void becomeLeader() throws KeeperException, InterruptedException {
        System.out.println("I'm the leader");
        String leaderData = "Leader: " + currentNodeName;
        // Version -1 writes regardless of the node's current version; the change reaches the
        // successor as NodeDataChanged.
        zooKeeper.setData(ELECTION_NAMESPACE + "/" + currentNodeName, leaderData.getBytes(), -1);
    }

    private void watchPreviousNode() throws KeeperException, InterruptedException {
         // exists registers a one-time watch covering both deletion and data changes of the
         // predecessor.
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
            // Reading with this as watcher re-arms the one-time watch that just fired, and
            // refreshes previousNodeStat.
            data = zooKeeper.getData(previousNodePath, this, previousNodeStat);
        } catch (KeeperException.NoNodeException e) {
            // The predecessor went before its data was read, so no watch is left on it: look again.
            electLeader();
            return;
        }
        String leaderData = new String(data);
        // Copy the leader information into this node so the next node in line sees it
        zooKeeper.setData(ELECTION_NAMESPACE + "/" + currentNodeName, data, -1);
        System.out.println("Current leader: " + leaderData);
    }


    @Override
    public void process(WatchedEvent watchedEvent) {
        // Called on ZooKeeper's event thread, so electLeader and setData run there and their
        // failures surface there as RuntimeException.
        switch (watchedEvent.getType()) {
            case None:
                // Connection state changes (connected, disconnected, etc.)
                if (watchedEvent.getState() == Event.KeeperState.SyncConnected) {
                    System.out.println("Successfully connected to ZooKeeper");
                } else if (watchedEvent.getState() == Event.KeeperState.Disconnected) {
                    System.out.println("Disconnected from ZooKeeper. Shutting down the program.");
                    // Wake up run() so the program shuts down
                    synchronized (zooKeeper) {
                        zooKeeper.notifyAll();
                    }
                }
                break;
            case NodeDeleted:
                // Previous node deleted, trigger re-election
                if (watchedEvent.getPath().equals(previousNodePath)) {
                    System.out.println("Previous leader node deleted. Attempting to become the new leader...");
                    try {
                        electLeader();
                    } catch (InterruptedException | KeeperException e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
            case NodeDataChanged:
                // Some data changed on a watched node (e.g., leader data)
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
