package host;

import java.io.File;
import java.net.BindException;

import contentserver.ContentServer;

/** The content server stand-in, serving its own folder to the tests. */
public final class Content {

    /** The content server on the app's port, once no other run on this machine holds it. */
    public static ContentServer serve() throws Exception {
        for (long end = System.nanoTime() + 120_000_000_000L; ; Thread.sleep(200)) {
            try {
                return new ContentServer(new File("stubs/contentserver/content"), ContentServer.DEFAULT_PORT);
            } catch (BindException busy) {
                if (System.nanoTime() > end) {
                    throw busy;
                }
            }
        }
    }
}
