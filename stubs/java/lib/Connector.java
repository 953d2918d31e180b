package lib;

import java.io.IOException;

import javax.microedition.io.Connection;

/** Stand-in for the runtime layer's connector: opens the host's connections. */
public class Connector {
    public static Connection open(String url) throws IOException {
        return javax.microedition.io.Connector.open(url);
    }
}
