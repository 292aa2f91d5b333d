/*
 * Stand-in for Aliyun OSS and for the app's STS token server, for runs and tests on this machine.
 * It answers, on 127.0.0.1, the path-style requests that RYOss's calls make through the OSS SDK
 * (/BUCKET and /BUCKET/KEY) and GET /sts, keeps objects in memory and checks no signature.
 * Start it with: java stubs/oss/oss/OssServer.java PORT
 */
package oss;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain HTTP/1.1 server on sockets: the SDK reads some answer headers by their exact names
 * ("ETag", "Content-Type"), which the JDK's own HTTP server would rewrite as "Etag" and "Content-type".
 */
public class OssServer {

    /** A stored object, or a part of a multipart upload. */
    private record Blob(byte[] data, String etag, String contentType, String type, Date lastModified) {}

    private record Upload(String bucket, String key, String contentType, Map<Integer, Blob> parts) {}

    /** One request and the answer made to it. */
    private static class Exchange {
        String method;
        /** The path without its leading slash. */
        String path;
        Map<String, String> query;
        final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] answer = new byte[0];
    }

    /** Objects under "BUCKET/KEY", in key order. */
    private final ConcurrentSkipListMap<String, Blob> objects = new ConcurrentSkipListMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("OSS and STS stand-in on http://127.0.0.1:" + args[0]);
    }

    /** Starts a server on 127.0.0.1 and the given port, 0 for a free one; closing the socket stops it. */
    public static ServerSocket start(int port) throws IOException {
        OssServer oss = new OssServer();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> oss.serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
        return server;
    }

    /** Answers the requests of one connection, one after the other, until the client closes it. */
    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                Exchange ex = new Exchange();
                String[] start = line.split(" ");
                ex.method = start[0];
                int question = start[1].indexOf('?');
                ex.path = (question < 0 ? start[1] : start[1].substring(0, question)).substring(1);
                ex.query = query(question < 0 ? null : start[1].substring(question + 1));
                for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                    int colon = header.indexOf(':');
                    ex.requestHeaders.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
                // Only a Content-Length body is read; a request sent with chunked transfer
                // encoding, which HTTP/1.1 servers accept, would leave its body in the stream to
                // be read as the next request line.
                ex.body = in.readNBytes(Integer.parseInt(ex.requestHeaders.getOrDefault("Content-Length", "0")));
                try {
                    handle(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    error(ex, 500, "InternalError", String.valueOf(e));
                }
                StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.status + (ex.status < 300 ? " OK" : " Error") + "\r\n");
                ex.headers.putIfAbsent("Content-Length", String.valueOf(ex.answer.length));
                ex.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                if (!ex.method.equals("HEAD")) {
                    out.write(ex.answer);
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }

    private void handle(Exchange ex) throws Exception {
        String method = ex.method;
        Map<String, String> query = ex.query;
        String path = ex.path;
        ex.headers.put("x-oss-request-id", id());
        if (path.equals("sts") && method.equals("GET")) {
            sts(ex);
            return;
        }
        int slash = path.indexOf('/');
        // Any bucket name is taken as existing without a check, where OSS answers NoSuchBucket for
        // a bucket that was never created; a PUT on a bare bucket path gets 405 here instead of
        // creating the bucket.
        String bucket = URLDecoder.decode(slash < 0 ? path : path.substring(0, slash), StandardCharsets.UTF_8);
        String key = slash < 0 ? "" : URLDecoder.decode(path.substring(slash + 1), StandardCharsets.UTF_8);
        if (key.isEmpty()) {
            if (method.equals("GET")) {
                list(ex, bucket, query);
            } else if (method.equals("POST") && query.containsKey("delete")) {
                deleteMultiple(ex, bucket, new String(ex.body, StandardCharsets.UTF_8));
            } else {
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
            return;
        }
        String uploadId = query.get("uploadId");
        Upload upload = uploadId == null ? null : uploads.get(uploadId);
        if (uploadId != null && upload == null) {
            error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String id = id();
            uploads.put(id, new Upload(bucket, key, contentType(ex), new ConcurrentSkipListMap<>()));
            xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key)
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("PUT") && upload != null) {
            Blob part = blob(ex.body, null, null);
            upload.parts().put(Integer.parseInt(query.get("partNumber")), part);
            ex.headers.put("ETag", part.etag());
            send(ex, 200, new byte[0]);
        } else if (method.equals("POST") && upload != null) {
            complete(ex, uploadId, upload, new String(ex.body, StandardCharsets.UTF_8));
        } else if (method.equals("GET") && upload != null) {
            StringBuilder xml = new StringBuilder("<ListPartsResult><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key)
                    + "</Key><UploadId>" + uploadId + "</UploadId><IsTruncated>false</IsTruncated>");
            // Every part is listed in one page, and max-parts and part-number-marker are ignored,
            // where OSS pages a long list of parts.
            upload.parts().forEach((number, part) -> xml.append("<Part><PartNumber>").append(number)
                    .append("</PartNumber><LastModified>").append(iso8601(part.lastModified()))
                    .append("</LastModified><ETag>").append(part.etag()).append("</ETag><Size>")
                    .append(part.data().length).append("</Size></Part>"));
            xml(ex, 200, xml.append("</ListPartsResult>").toString());
        } else if (method.equals("DELETE") && upload != null) {
            uploads.remove(uploadId);
            send(ex, 204, new byte[0]);
        } else if (method.equals("PUT")) {
            Blob object = blob(ex.body, contentType(ex), "Normal");
            objects.put(bucket + "/" + key, object);
            ex.headers.put("ETag", object.etag());
            send(ex, 200, new byte[0]);
        } else if (method.equals("HEAD") || method.equals("GET")) {
            Blob object = objects.get(bucket + "/" + key);
            if (object == null) {
                // A HEAD request gets the status and headers only, as for every answer.
                error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            ex.headers.put("Content-Type", object.contentType());
            ex.headers.put("ETag", object.etag());
            ex.headers.put("Last-Modified", rfc822(object.lastModified()));
            ex.headers.put("x-oss-object-type", object.type());
            // Range and conditional request headers are ignored and the whole object is sent with
            // 200, where OSS answers a valid Range with 206 and only that slice.
            send(ex, 200, object.data());
        } else if (method.equals("DELETE")) {
            objects.remove(bucket + "/" + key);
            send(ex, 204, new byte[0]);
        } else {
            error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private void sts(Exchange ex) {
        String expiration = date("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date(System.currentTimeMillis() + 3600 * 1000));
        String json = "{\"StatusCode\":200,\"AccessKeyId\":\"STS." + UUID.randomUUID() + "\",\"AccessKeySecret\":\""
                + UUID.randomUUID() + "\",\"SecurityToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":\"" + expiration + "\"}";
        ex.headers.put("Content-Type", "application/json");
        send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Joins the listed parts, in the order listed, into the object. */
    private void complete(Exchange ex, String uploadId, Upload upload, String body) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Only part numbers are read from the body: listed ETags are not compared with the stored
        // parts, and parts of any size and in any order are joined, where OSS rejects a mismatched
        // ETag, parts out of ascending order and a non-last part below its minimum size.
        Matcher numbers = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(body);
        while (numbers.find()) {
            Blob part = upload.parts().get(Integer.parseInt(numbers.group(1)));
            if (part == null) {
                error(ex, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                return;
            }
            data.write(part.data());
        }
        // The ETag of the joined object is the MD5 of all its bytes here, while OSS gives a
        // multipart object an ETag that is not the MD5 of its content.
        Blob object = blob(data.toByteArray(), upload.contentType(), "Multipart");
        objects.put(upload.bucket() + "/" + upload.key(), object);
        uploads.remove(uploadId);
        xml(ex, 200, "<CompleteMultipartUploadResult><Location>http://" + ex.requestHeaders.get("Host") + "/"
                + esc(upload.bucket()) + "/" + esc(upload.key()) + "</Location><Bucket>" + esc(upload.bucket())
                + "</Bucket><Key>" + esc(upload.key()) + "</Key><ETag>" + object.etag()
                + "</ETag></CompleteMultipartUploadResult>");
    }

    private void list(Exchange ex, String bucket, Map<String, String> query) {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.getOrDefault("delimiter", "");
        String marker = query.getOrDefault("marker", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "100"));
        boolean url = "url".equals(query.get("encoding-type"));
        StringBuilder contents = new StringBuilder();
        StringBuilder groups = new StringBuilder();
        String last = null;
        boolean truncated = false;
        int count = 0;
        String from = bucket + "/" + (marker.compareTo(prefix) >= 0 ? marker : prefix);
        for (Map.Entry<String, Blob> entry : objects.tailMap(from, marker.compareTo(prefix) < 0).entrySet()) {
            if (!entry.getKey().startsWith(bucket + "/" + prefix)) {
                break;
            }
            String key = entry.getKey().substring(bucket.length() + 1);
            int at = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String group = at < 0 ? null : key.substring(0, at + delimiter.length());
            if (group != null && (group.equals(last) || group.compareTo(marker) <= 0)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            if (group != null) {
                last = group;
                groups.append("<CommonPrefixes><Prefix>").append(name(group, url)).append("</Prefix></CommonPrefixes>");
            } else {
                last = key;
                Blob object = entry.getValue();
                contents.append("<Contents><Key>").append(name(key, url)).append("</Key><LastModified>")
                        .append(iso8601(object.lastModified())).append("</LastModified><ETag>").append(object.etag())
                        .append("</ETag><Type>").append(object.type()).append("</Type><Size>")
                        .append(object.data().length).append("</Size><StorageClass>Standard</StorageClass></Contents>");
            }
        }
        xml(ex, 200, "<ListBucketResult><Name>" + esc(bucket) + "</Name><Prefix>" + name(prefix, url) + "</Prefix><Marker>"
                + name(marker, url) + "</Marker><MaxKeys>" + maxKeys + "</MaxKeys><Delimiter>" + name(delimiter, url)
                + "</Delimiter><IsTruncated>" + truncated + "</IsTruncated>"
                + (truncated ? "<NextMarker>" + name(last, url) + "</NextMarker>" : "")
                + contents + groups + "</ListBucketResult>");
    }

    private void deleteMultiple(Exchange ex, String bucket, String body) {
        boolean quiet = body.contains("<Quiet>true</Quiet>");
        StringBuilder deleted = new StringBuilder();
        Matcher keys = Pattern.compile("<Key>(.*?)</Key>", Pattern.DOTALL).matcher(body);
        while (keys.find()) {
            String key = keys.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&");
            objects.remove(bucket + "/" + key);
            if (!quiet) {
                deleted.append("<Deleted><Key>").append(esc(key)).append("</Key></Deleted>");
            }
        }
        xml(ex, 200, "<DeleteResult>" + deleted + "</DeleteResult>");
    }

    private static Blob blob(byte[] data, String contentType, String type) throws NoSuchAlgorithmException {
        StringBuilder md5 = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            md5.append(String.format("%02X", b));
        }
        return new Blob(data, md5.append('"').toString(), contentType, type, new Date());
    }

    private static String contentType(Exchange ex) {
        String type = ex.requestHeaders.get("Content-Type");
        return type == null ? "application/octet-stream" : type;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String name(String name, boolean url) {
        return url ? URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") : esc(name);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A new request or upload id. */
    private static String id() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /** The date in UTC, in the given SimpleDateFormat pattern. */
    private static String date(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String iso8601(Date date) {
        return date("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date);
    }

    private static String rfc822(Date date) {
        return date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", date);
    }

    private static void error(Exchange ex, int status, String code, String message) {
        xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + ex.headers.get("x-oss-request-id") + "</RequestId><HostId>"
                + esc(String.valueOf(ex.requestHeaders.get("Host"))) + "</HostId></Error>");
    }

    private static void xml(Exchange ex, int status, String xml) {
        ex.headers.put("Content-Type", "application/xml");
        send(ex, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /** Sets the answer; a HEAD request gets its headers only, with the body's length. */
    private static void send(Exchange ex, int status, byte[] body) {
        ex.status = status;
        ex.answer = body;
    }
}
