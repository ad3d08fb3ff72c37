// Part of the server stand-ins: serves a dispatcher over HTTPS on 127.0.0.1 with a certificate for
// its host name made at run time.
package stubs;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

class StubServer {
    // Kept here so that the level holds: one line a request is too much for a test run.
    private static final Logger serverLog = Logger.getLogger(MockWebServer.class.getName());

    static <T extends Dispatcher> T serve(T dispatcher, String host, int port) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        serverLog.setLevel(Level.WARNING);
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return dispatcher;
    }
}
