/*
 * Checks the app's HTTP request helper against a local UpdateServer on port 80, and checks the
 * filler that turns JSON into models. The request test compares the request lines the server
 * recorded, in call order, so the calls and the expected list must stay in the same order.
 */
package vn.rendanor.flashlighthd;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import update.UpdateServer;
import vn.rendanor.flashlighthd.b.AppInfo;
import vn.rendanor.flashlighthd.b.BaseModel;
import vn.rendanor.flashlighthd.c.ApiRequest;
import vn.rendanor.flashlighthd.c.ApiResponse;
import vn.rendanor.flashlighthd.d.Utils;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * A model with a string, an int, a nested model and a list of models, so that the filler is
     * tried on each kind of field.
     */
    public static class Release extends BaseModel {
        public String title;
        public int size;
        public AppInfo app;
        public List<AppInfo> mirrors;
    }

    @Test
    public void getAndPostSendSortedEncodedParams() throws Exception {
        Path apk = Files.createTempFile("app", ".apk");
        UpdateServer server = new UpdateServer(5, false, apk);
        try {
            // The query already in the URL is merged with the added params. The expected line
            // sorts a, b and z by name, and the added "x y" replaces the URL's b=2, so a name
            // given twice keeps the added value.
            ApiRequest request = new ApiRequest("http://127.0.0.1/apps/update?z=1&b=2", null);
            request.addParam("b", "x y");
            request.addParam("a", "é");
            ApiResponse response = request.get();
            assertEquals(200, response.getCode());
            // The server puts its offered version in description, so "5" shows that the body was
            // read and parsed.
            assertEquals("5", ((AppInfo) Utils.parseJson(AppInfo.class, new JSONObject(response.getBody()))).description);
            // POST sends the same merged params as a form body, and the request line keeps only
            // the path.
            request.post();
            // An already encoded path goes out unchanged, and with no params the URL still ends in
            // a bare "?".
            new ApiRequest("http://127.0.0.1/apps/update%20x", null).get();
            assertEquals(List.of("GET /apps/update?a=%C3%A9&b=x%20y&z=1", "POST /apps/update a=%C3%A9&b=x%20y&z=1",
                    "GET /apps/update%20x?"),
                    server.requests);
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerGives502() {
        // No server is started here, so nothing answers on port 80 and the failure comes back as
        // code 502 rather than an exception.
        assertEquals(502, new ApiRequest("http://127.0.0.1/apps/update", null).get().getCode());
        // A raw space makes the URL invalid, and that too gives 502.
        assertEquals(502, new ApiRequest("http://127.0.0.1/apps/a b", null).get().getCode());
    }

    @Test
    public void parseJsonFillsFieldsNestedModelsAndLists() throws Exception {
        Release release = (Release) Utils.parseJson(Release.class, new JSONObject(
                "{\"title\":\"t\",\"size\":7,\"app\":{\"name\":\"1\"},\"mirrors\":[{\"url\":\"u1\"},{\"url\":\"u2\"}]}"));
        assertEquals("t", release.title);
        assertEquals(7, release.size);
        assertEquals("1", release.app.name);
        assertEquals("u2", release.mirrors.get(1).url);

        // A single object where a list is declared becomes a one-item list.
        release = (Release) Utils.parseJson(Release.class, new JSONObject("{\"mirrors\":{\"url\":\"u\"}}"));
        assertEquals("u", release.mirrors.get(0).url);
    }
}
