/*
 * Sends blocking HTTP requests to the InfluxDB API and returns the response body decoded as UTF-8:
 * get for queries, post for line-protocol writes. Neither throws; a failure prints an error and
 * returns whatever text was read, often empty.
 */
package com.sl.influxdb;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class InfluxDBHttp {
	private final static String charset = "UTF-8";

	public static String get(String inputQuery){
	    StringBuilder outputJson = new StringBuilder();
		try{
			URL url = new URL(inputQuery);
		    URLConnection con = url.openConnection();
		    InputStream in = con.getInputStream();
		    Reader r = new BufferedReader(new InputStreamReader(in, charset));
			int c;
			// Reads one char at a time to end of stream, so the whole body is held in memory.
			while ((c=r.read()) >= 0) {outputJson.append((char)c);}
			in.close();
	    } catch (Exception ex){
	    	System.out.println("Error: "+ex.toString());
	    }
	    return outputJson.toString();
	}

	public static String post(String inputQuery, String payload){
	    StringBuilder outputJson = new StringBuilder();
		try{
			URL url = new URL(inputQuery);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Accept-Charset", charset);
			c.setRequestMethod("POST");
			c.connect();
			OutputStream os = c.getOutputStream();
			os.write(payload.getBytes(charset));
	
			// getResponseCode completes the request; for an error status getInputStream then
			// throws, so error bodies are not returned and the result is empty.
			int code = c.getResponseCode();
			String message = c.getResponseMessage();
			InfluxDBHistorianHandler.log3(code+" Message:"+message);
	    
			InputStream in = c.getInputStream();
			Reader r = new BufferedReader(new InputStreamReader(in, charset));
			int c2;
			while ((c2=r.read()) >= 0) {outputJson.append((char)c2);}
			in.close();
	    } catch (Exception ex){
	    	System.out.println("Error: "+ex.toString());
	    }
	    return outputJson.toString();
	}
}
