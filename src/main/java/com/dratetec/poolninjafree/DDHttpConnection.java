/*
 * Runs one HTTP request on a thread that the constructor starts, then reports the result through a
 * DDHttpResponse. When post data is given, the request is a POST that sends the bytes as a single
 * multipart form part named log. Otherwise it is a GET. A 200 response body is read in 128-byte
 * chunks into a growing buffer and passed to didComplete. Any other status, an exception or a
 * cancellation ends in didError, and the callback runs on the worker thread.
 */
package com.dratetec.poolninjafree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DDHttpConnection implements Runnable {
	private static final int READ_CHUNK_SIZE = 128;
	private DDHttpResponse m_interface;
	private int m_id;
	private int m_classid;
	private String m_url;
	private byte m_postdata[];
	/**
	 * Checked before each chunk read; when true, the buffered data is dropped and the request ends
	 * in didError.
	 */
	private boolean m_connectionCancelled;
    private byte [] m_requestData;
    private int m_requestDataLength;
    private Thread m_thisThread;

    /**
     * The thread starts before the constructor returns, so the callback can arrive on another
     * thread at any time afterwards; postdata null selects GET.
     */
    DDHttpConnection(DDHttpResponse inter, int classid, int id, String url, byte postdata[])
    {
    	m_id = id;
    	m_classid = classid;
    	m_url = url;
    	m_postdata = postdata;
    	m_connectionCancelled = false;
        m_requestData = null;
        m_requestDataLength = 0;
    	m_interface = inter;
    	m_thisThread = new Thread(this);
    	m_thisThread.start();
    }

    /**
     * Calls read until len bytes have arrived or the stream ends, and returns how many bytes it
     * got, so a result below len means end of stream.
     */
    private int readBytes(InputStream is, byte[] data, int off, int len) throws IOException {
 	   int totalread = 0;
 	   while(len > 0) {
 		   int n = is.read(data,off,len);
 		   if(n < 0)
 			   break;
 		   off += n;
 		   len -= n;
 		   totalread += n;
 	   }
 	   return totalread;
    }

    public void run()
    {
    	HttpURLConnection con = null;
    	InputStream input = null;
    	String boundary = "---------------------------14737809831466499882746641449";
    	String newLine = "\r\n";
    	String dashdash = "--";
    	String disposition = "Content-Disposition: form-data; name=\"log\"; filename=\"log\"\r\n";
    	String contenttype = "Content-Type: application/octet-stream\r\n\r\n";
    	String closing = newLine+dashdash+boundary+dashdash+newLine;
    	boolean success = false;

		try {
			URL url = new URL(m_url);
			con = (HttpURLConnection) url.openConnection();

	        // The multipart body is written as a leading blank line, the boundary line, the part
	        // headers, the raw bytes and the closing boundary line; Content-Length counts them all.
	        if(m_postdata != null)
	        {
	        	con.setDoInput(true);
	        	con.setDoOutput(true);
	        	con.setUseCaches(false);
	        	con.setRequestMethod("POST");
	        	con.setRequestProperty("Connection", "Keep-Alive");
	        	con.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
	        	// The sum equals the bytes written below because each string is plain ASCII, so
	        	// its length in characters matches its getBytes length.
	        	con.setRequestProperty("Content-Length", ""+(newLine.length()+dashdash.length()+boundary.length()+newLine.length()+disposition.length()+contenttype.length()+m_postdata.length+closing.length()));

	        	// Write data
	            OutputStream output = con.getOutputStream();

	            output.write(newLine.getBytes());
	            output.write(dashdash.getBytes());
	            output.write(boundary.getBytes());
	            output.write(newLine.getBytes());
	            output.write(disposition.getBytes());
	            output.write(contenttype.getBytes());
	        	output.write(m_postdata);
	            output.write(closing.getBytes());
	            output.flush();
	        } else {
	        	con.setDoInput(true);
	        	con.setUseCaches(false);
	            con.setRequestMethod("GET");
	            con.setRequestProperty("Cache-Control", "no-cache");
	        }

			// Start the query
			int rc = con.getResponseCode();

			if (rc == HttpURLConnection.HTTP_OK) {
				input = con.getInputStream();

				m_requestDataLength = 0;
	            // The buffer is always at least the filled length plus 129 bytes, so the next
	            // 128-byte read fits.
	            m_requestData = new byte[1+READ_CHUNK_SIZE];
				while(true) {
					if(m_connectionCancelled) {
			            m_requestData = null;
			            m_requestDataLength = 0;
						break;
					}

					int off = readBytes(input, m_requestData, m_requestDataLength, READ_CHUNK_SIZE);
					m_requestDataLength += off;
					// A short read means the body has ended. Example: a 300-byte body reads 128,
					// 128, then 44, for a length of 300. A 256-byte body reads 128, 128, then 0,
					// and also succeeds.
					if(off != READ_CHUNK_SIZE) {
						success = true;
						break;
					}

		            byte[] newbuff = new byte[m_requestDataLength+READ_CHUNK_SIZE+1];
		            System.arraycopy(m_requestData,0,newbuff,0,m_requestDataLength);
					m_requestData = null;
					System.gc();			    
		            m_requestData = newbuff;
				}
		        input.close();
		        input = null;
			}
 	        // Also reached on a non-200 status, where success stays false.
 	        con.disconnect();
		} catch(Exception e) {
			try {
				if(con != null)
					con.disconnect();
				if(input != null)
					input.close();
			} catch(Exception e2) {
				
			}
		}
		
		// The buffer may be longer than m_requestDataLength; only that many leading bytes are the
		// body.
		if(success)
			m_interface.didComplete(m_classid, m_id, m_requestData, m_requestDataLength);
		else
			m_interface.didError(m_classid, m_id);
    }
 }
