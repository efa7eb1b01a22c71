package com.valnovik.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking multipart/form-data POST: connectForMultipart, then the parts, then finishMultipart,
 * then getResponse for the body. Each part is written in one go, so a part that fails to build
 * leaves the request intact. A null value is sent as the text "null".
 */
public class HttpClients {

    private static final String LINE_END = "\r\n";

    private String url;
    private String boundary = "----Boundary" + System.currentTimeMillis();
    private HttpURLConnection connection;
    private OutputStream out;

    public HttpClients(String url) {
        this.url = url;
    }

    public void connectForMultipart() throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = connection.getOutputStream();
    }

    public void addFormPart(String name, String value) throws IOException {
        out.write(("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END
                + value + LINE_END).getBytes("UTF-8"));
    }

    public void addFilePart(String name, String fileName, byte[] data) throws IOException {
        byte[] header = ("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8");
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        part.write(header);
        part.write(data);
        part.write(LINE_END.getBytes("UTF-8"));
        part.writeTo(out);
    }

    public void finishMultipart() throws IOException {
        out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
        out.close();
    }

    public String getResponse() throws IOException {
        return JSONParser.readBody(connection);
    }
}
