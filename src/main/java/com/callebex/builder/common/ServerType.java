/*
 * Names the manager servers, each with a default host, port 443 and a null public key.
 */
package com.callebex.builder.common;

public class ServerType {
    public enum Server {
        GAME_KOREA("appguard-kr.vendor.example", 443, null),
        GAME_JAPAN("appguard-jp.vendor.example", 443, null);

        private final String mUrl;
        private final int mPort;
        private final byte[] mPublicKey;

        Server(String url, int port, byte[] publicKey) {
            mUrl = url;
            mPort = port;
            mPublicKey = publicKey;
        }

        // server_host and server_port in appguard.properties replace the manager server's host and port
        public String getUrl() {
            // Needs AppGuardProperties to be loaded first, and an absent key reads as empty.
            String host = AppGuardProperties.getKey("server_host");
            return host.isEmpty() ? mUrl : host;
        }

        public int getPort() {
            String port = AppGuardProperties.getKey("server_port");
            // A port value that is not a whole number makes Integer.parseInt throw
            // NumberFormatException.
            return port.isEmpty() ? mPort : Integer.parseInt(port);
        }

        public byte[] getPublicKey() {
            return mPublicKey;
        }
    }
}
