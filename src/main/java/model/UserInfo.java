/*
 * The signed-in user as the push client needs it: the user's node id.
 */
package model;

public final class UserInfo {
    private final String nodeId;

    public UserInfo(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
