// Stand-in for the platform's content lifecycle client: the lifecycle operations a content type may support.
package com.ralnoro.svcs.content.lifecycle.client;

public enum OperationName {
    MOVE, RENAME, COPY, DELETE
}
