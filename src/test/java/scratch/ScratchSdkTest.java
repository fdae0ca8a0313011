package scratch;

import java.io.OutputStream;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchSdkTest {
    @Test
    public void t() throws Exception {
        aibeacon.server.AIBeaconServer.start();
        for (java.security.Provider p : java.security.Security.getProviders()) System.err.println("PROV " + p.getName());
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://node.api.example:47607/Get/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write("req=%7B%22appId%22%3A%22demo-app%22%2C%22apiKey%22%3A%22demo-key%22%2C%22mode%22%3A%22uuid%22%7D".getBytes()); }
        System.err.println("CODE " + c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes()));
    }
}
