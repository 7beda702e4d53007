package com.calterex.mesh;

import java.util.Arrays;

/** Test access to the library's key store: which pass phrase the network key comes from. */
public final class NetworkKeys {

    private NetworkKeys() {
    }

    public static boolean derivedFrom(String passPhrase) {
        MeshSecurity.addKey("PROBE", passPhrase, "\0MCP");
        return Arrays.equals(MeshSecurity.getKey("PROBE"), MeshSecurity.getKey("NETKEY"));
    }
}
