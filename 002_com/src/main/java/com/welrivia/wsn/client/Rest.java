/*
 * Sends one HTTP request and returns the answer body. The key, when not null, goes in the X-ApiKey
 * header, and data, when not null, is written as the request body.
 */
package com.welrivia.wsn.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * REST 请求：返回应答内容，错误状态时抛出异常
 */
public class Rest {
    public static String doRest(String method, String surl, String key, String data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(surl).openConnection();
        connection.setRequestMethod(method);
        if (key != null) {
            connection.setRequestProperty("X-ApiKey", key);
        }
        if (data != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // The body is encoded in the platform's default charset.
            out.write(data.getBytes());
            out.close();
        }
        // getInputStream throws for an error status, so such answers reach the caller as
        // exceptions and the reading below runs only on success.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuffer strBuffer = new StringBuffer();
        String line = null;
        // readLine drops line breaks, so a multi-line body comes back joined into one line.
        while ((line = bufferedReader.readLine()) != null) {
            strBuffer.append(line);
        }
        bufferedReader.close();
        connection.disconnect();
        return strBuffer.toString();
    }
}
