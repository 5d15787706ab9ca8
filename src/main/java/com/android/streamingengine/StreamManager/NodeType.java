/*
 * The kind a node reports through getNodeType; RecordNode reports Record.
 */
package com.android.streamingengine.StreamManager;

public enum NodeType {
    StreamNode,
    TransferNode,
    Record
}
