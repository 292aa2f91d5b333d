/*
 * Runs RYOss's @JSMethod methods the way the Weex host would, each with a JSONObject of arguments
 * and a JSCallback, against an in-process OssServer that serves both the STS token and bucket box
 * on a free local port. setUp starts that server and calls init first, so every test gets a module
 * whose client points at it and whose docPath lies in a fresh temporary folder. Answers come back
 * through Callback: final invokes land in a blocking queue that result() waits on, and progress
 * events land in a list. The http helper reads and writes the bucket straight on the server, so
 * tests can set up objects and check the module's effects without going through the module.
 */
package com.garviren.aliyunoss;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import oss.OssServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Drives RYOss as the Weex host does, against the OSS and STS stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RYOssTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerSocket server;
    private String endPoint;
    private File doc;
    private RYOss module;

    /** Hands each invoke to the test and keeps the progress events. */
    private static class Callback implements JSCallback {
        /**
         * Filled from whatever thread the module answers on; result() blocks on it, so a test
         * waits for the final invoke instead of racing it.
         */
        final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        /**
         * A copy-on-write list, because progress is added from the module's thread while a test
         * reads it, as the wait loop in cancelRequestStopsARunningUpload does.
         */
        final List<JSONObject> progress = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            results.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            progress.add((JSONObject) data);
        }

        /**
         * Waits up to 10 seconds for the next final invoke and fails the test with "no callback"
         * if none comes; each call takes one result off the queue.
         */
        JSONObject result() throws InterruptedException {
            JSONObject result = results.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback", result);
            return result;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, so runs do not clash; endPoint is then built
        // from the port actually bound.
        server = OssServer.start(0);
        endPoint = "http://127.0.0.1:" + server.getLocalPort();
        doc = new File(folder.getRoot(), "doc");
        module = new RYOss();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        // The STS URL and endPoint both point at the one stub server; docPath does not exist yet,
        // so initMakesDocPathAndAClientThatWorks can check that init creates it.
        call(module::init, "stsServer", endPoint + "/sts", "endPoint", endPoint, "docPath", doc.getPath());
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /**
     * Turns alternating name/value arguments into the params object, e.g. ("bucket", "box", "key",
     * "k") gives {bucket: box, key: k}; an odd count throws ArrayIndexOutOfBoundsException. The
     * method runs on the test thread, and its answer may arrive later on the returned Callback.
     */
    private static Callback call(BiConsumer<JSONObject, JSCallback> method, Object... pairs) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        Callback callback = new Callback();
        method.accept(params, callback);
        return callback;
    }

    /** A plain HTTP request to the stand-in for bucket box; null when it answers 404. */
    private byte[] http(String method, String key, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endPoint + "/box/" + key).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.getOutputStream().write(body);
        }
        // A 404 gives null; any other error status makes getInputStream throw IOException, which
        // fails the test.
        if (connection.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private File file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content repeatable: two files of the same size
        // hold the same bytes.
        new Random(size).nextBytes(data);
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private JSONObject metaData(String key) throws InterruptedException {
        JSONObject result = call(module::headObject, "bucket", "box", "key", key).result();
        return result.getJSONObject("result").getJSONObject("metaData");
    }

    private JSONObject list(Object... pairs) throws InterruptedException {
        JSONObject result = call(module::listObject, pairs).result();
        assertEquals(true, result.get("status"));
        return result.getJSONObject("result");
    }

    @Test
    public void initMakesDocPathAndAClientThatWorks() throws Exception {
        assertTrue(doc.isDirectory());
        assertEquals(true, call(module::listObject, "bucket", "box").result().get("status"));

        // A second init without docPath is expected to fail with code 911 rather than fall back on
        // the earlier one.
        Callback withoutDocPath = call(module::init, "stsServer", endPoint + "/sts", "endPoint", endPoint);
        assertEquals(911, withoutDocPath.result().get("code"));
    }

    @Test
    public void uploadObjectPutsTheFile() throws Exception {
        File file = file("small.bin", 5000);
        Callback upload = call(module::uploadObject, "bucket", "box", "key", "dir/small.bin", "path", file.getPath());
        JSONObject result = upload.result();
        assertEquals(true, result.get("status"));
        assertEquals("dir/small.bin", result.get("key"));
        assertFalse(upload.progress.isEmpty());
        assertEquals("onProgresss", upload.progress.get(0).get("eventType"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), http("GET", "dir/small.bin", null));
    }

    @Test
    public void uploadObjectJoinsPartsAboveMaxSizeOrWhenAskedAndKeepsMaxSize() throws Exception {
        File file = file("large.bin", 350 * 1024);
        byte[] data = Files.readAllBytes(file.toPath());
        String path = file.getPath();
        int partSize = 100 * 1024;
        // 350 KB in 100 KB parts is four parts, three full ones and one of 50 KB, so the stub's
        // complete step has several parts to join in order.
        call(module::uploadObject, "bucket", "box", "key", "forced", "path", path, "partSize", partSize, "isMultiple", true).result();
        // maxSize 0 puts any non-empty file above the limit, so a multipart upload is expected
        // without isMultiple.
        call(module::uploadObject, "bucket", "box", "key", "above", "path", path, "partSize", partSize, "maxSize", 0).result();
        // This call has to follow the maxSize 0 call: with neither isMultiple nor maxSize it is
        // still expected to come back Multipart, which checks that the module keeps the maxSize it
        // was last given.
        call(module::uploadObject, "bucket", "box", "key", "kept", "path", path, "partSize", partSize).result();
        for (String key : new String[] {"forced", "above", "kept"}) {
            assertArrayEquals(data, http("GET", key, null));
            // The stub marks an object Multipart only when a complete request joined it, and
            // Normal for a plain PUT.
            assertEquals("Multipart", metaData(key).get("objectType"));
        }
    }

    @Test
    public void cancelRequestStopsARunningUpload() throws Exception {
        // 20 MB in 100 KB parts is 205 parts, enough that the cancel lands while parts are still
        // being sent.
        File file = file("huge.bin", 20 * 1024 * 1024);
        Callback upload = call(module::uploadObject, "bucket", "box", "key", "huge.bin", "path", file.getPath(),
                "isMultiple", true, "partSize", 100 * 1024);
        // Waits up to 30 seconds for the first progress event, so that cancelRequest reaches an
        // upload that has really started.
        long deadline = System.currentTimeMillis() + 30000;
        while (upload.progress.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        call(module::cancelRequest);
        JSONObject result = upload.result();
        // A cancelled upload is expected to report a message and no status at all, rather than
        // status false.
        assertNull(result.get("status"));
        assertNotNull(result.get("msg"));
        // The key is expected to answer 404, as the stub stores a multipart object only once a
        // complete request joins its parts.
        assertNull(http("GET", "huge.bin", null));
    }

    @Test
    public void headObjectDescribesTheObject() throws Exception {
        http("PUT", "head.txt", "hello".getBytes());
        JSONObject metaData = metaData("head.txt");
        assertEquals(5L, metaData.get("contentLength"));
        // The stub's ETag is the uppercase hex MD5 of the body inside quotes; the module is
        // expected to report it without the quotes.
        assertEquals("5D41402ABC4B2A76B9719D911017C592", metaData.get("etag"));
        assertEquals("text/plain", metaData.get("contentType"));
        // Last-Modified travels with whole-second precision and is stamped when the stub stored
        // the object, so a minute's slack is allowed.
        assertTrue(Math.abs(System.currentTimeMillis() - metaData.getLongValue("lastModified")) < 60000);
    }

    @Test
    public void downloadObjectWritesTheFileUnderDocPath() throws Exception {
        byte[] data = Files.readAllBytes(file("down.bin", 300 * 1024).toPath());
        http("PUT", "down.bin", data);
        JSONObject result = call(module::downloadObject, "bucket", "box", "key", "down.bin", "path", "in/down.bin").result();
        assertEquals(true, result.get("status"));
        // The reported path is the docPath-relative name behind a "_doc/" prefix, while the file
        // itself lands under doc.
        assertEquals("_doc/in/down.bin", result.get("path"));
        assertArrayEquals(data, Files.readAllBytes(new File(doc, "in/down.bin").toPath()));
    }

    @Test
    public void downloadObjectRefusesPathsOutsideDocPathAndWritesEmptyObjects() throws Exception {
        http("PUT", "empty", new byte[0]);
        // "../x" resolves to the temporary folder, one level above doc, so it is expected to be
        // refused with code 911 and leave no file there.
        JSONObject outside = call(module::downloadObject, "bucket", "box", "key", "empty", "path", "../x").result();
        assertEquals(911, outside.get("code"));
        assertFalse(new File(folder.getRoot(), "x").exists());

        assertEquals(true, call(module::downloadObject, "bucket", "box", "key", "empty", "path", "e").result().get("status"));
        assertEquals(0, new File(doc, "e").length());
        assertTrue(new File(doc, "e").isFile());
    }

    @Test
    public void downloadObjectReportsWhatItCannotWriteOrRead() throws Exception {
        // 64 MiB keeps the download running long enough for it to still be in progress when its
        // first progress event arrives.
        http("PUT", "big", new byte[64 * 1024 * 1024]);
        // A directory already sits at the target path, so writing the file there has to fail and
        // come back as a message without status.
        assertTrue(new File(doc, "taken").mkdirs());
        JSONObject unwritable = call(module::downloadObject, "bucket", "box", "key", "big", "path", "taken").result();
        assertNull(unwritable.get("status"));
        assertNotNull(unwritable.get("msg"));

        // Cancels from inside the first progress event only, because progress is still empty until
        // super adds that event.
        Callback cancelled = new Callback() {
            @Override
            public void invokeAndKeepAlive(Object data) {
                if (progress.isEmpty()) {
                    call(module::cancelRequest);
                }
                super.invokeAndKeepAlive(data);
            }
        };
        // Built by hand because call() would create a plain Callback instead of this one.
        JSONObject params = new JSONObject();
        params.put("bucket", "box");
        params.put("key", "big");
        params.put("path", "big");
        module.downloadObject(params, cancelled);
        assertNull(cancelled.result().get("status"));
    }

    @Test
    public void failuresReachTheCallbackAsCodeAndMessage() throws Exception {
        JSONObject result = call(module::downloadObject, "bucket", "box", "key", "missing", "path", "m").result();
        // The code is the one in the stub's 404 error body, passed through as a string.
        assertEquals("NoSuchKey", result.get("code"));
        assertNotNull(result.get("msg"));
    }

    @Test
    public void listObjectListsTheKeysUnderAPrefix() throws Exception {
        for (String key : new String[] {"o", "p/1", "p/d/2", "q"}) {
            http("PUT", key, key.getBytes());
        }
        // Without a delimiter the nested key p/d/2 is listed too, while o and q fall outside the
        // prefix.
        assertEquals(Arrays.asList("p/1", "p/d/2"), list("bucket", "box", "prefix", "p/").get("contents"));
    }

    @Test
    public void listObjectPagesAndGroups() throws Exception {
        for (String key : new String[] {"p/1", "p/2", "p/3", "p/d/4", "q"}) {
            http("PUT", key, key.getBytes());
        }
        // maxKeys 2 stops after p/1 and p/2 with keys left, so the stub sets isTruncated and a
        // nextMarker of p/2.
        JSONObject first = list("bucket", "box", "prefix", "p/", "maxKeys", 2);
        assertEquals(Arrays.asList("p/1", "p/2"), first.get("contents"));
        assertEquals(true, first.get("isTruncated"));
        // Listing resumes after p/2: p/3 and p/d/4 fit, then q leaves the prefix and ends the scan
        // without truncation.
        JSONObject next = list("bucket", "box", "prefix", "p/", "maxKeys", 2, "marker", first.get("nextMarker"));
        assertEquals(Arrays.asList("p/3", "p/d/4"), next.get("contents"));
        assertEquals(false, next.get("isTruncated"));

        // With delimiter "/", p/d/4 is folded into the common prefix p/d/ and only the direct keys
        // stay in contents.
        JSONObject grouped = list("bucket", "box", "prefix", "p/", "delimiter", "/");
        assertEquals(Arrays.asList("p/1", "p/2", "p/3"), grouped.get("contents"));
        assertEquals(Arrays.asList("p/d/"), grouped.get("commonPrefixes"));
    }

    @Test
    public void deleteObjectRemovesTheKey() throws Exception {
        http("PUT", "gone", "x".getBytes());
        JSONObject result = call(module::deleteObject, "bucket", "box", "key", "gone").result();
        assertEquals(true, result.get("status"));
        assertNull(http("GET", "gone", null));
    }

    @Test
    public void deleteObjectsRemovesAllListedKeys() throws Exception {
        http("PUT", "k1", "1".getBytes());
        http("PUT", "k2", "2".getBytes());
        JSONArray keys = new JSONArray(Arrays.asList("k1", "k2"));
        JSONObject result = call(module::deleteObjects, "bucket", "box", "keyList", keys).result();
        assertEquals(true, result.get("status"));
        // Both lists are expected as arrays even when nothing fails.
        assertTrue(result.getJSONObject("result").get("deleteList") instanceof JSONArray);
        assertTrue(result.getJSONObject("result").get("failedList") instanceof JSONArray);
        assertNull(http("GET", "k1", null));
        assertNull(http("GET", "k2", null));
    }
}
