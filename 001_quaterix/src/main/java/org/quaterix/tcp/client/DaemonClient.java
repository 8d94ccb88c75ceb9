package org.quaterix.tcp.client;

public class DaemonClient {
}
