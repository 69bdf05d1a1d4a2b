/*
 * Blocking HTTP helpers that return a URL's response body as a string, one by GET and one by
 * form-encoded POST. Both return the body only on status 200. On any other status, or on any
 * exception (printed and swallowed), they return null, so callers must null-check. The connection
 * is disconnected in finally whether or not the request succeeded.
 */
package com.Solvinor.netutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonUtils{
	/**
	 * Uses ten-second connect and read timeouts, so a stalled server blocks the caller for up to
	 * about ten seconds per phase.
	 */
	public static String getJsonString( final String urlAddr ){
	    
        HttpURLConnection conn = null;
        String           content = null;
        InputStream     inputStream;	
        ByteArrayOutputStream    baos;
        try{
        	
           URL url = new URL(urlAddr);
           
           conn  = (HttpURLConnection) url.openConnection();
           conn.setRequestMethod("GET");
           
            // 타임아웃 설정
           conn.setConnectTimeout(10 * 1000 );
           conn.setReadTimeout(10 * 1000);
           
           // 캐시모드 설정
           conn.setUseCaches( false);

           // A non-200 status skips reading entirely and leaves content null without throwing.
           if(HttpURLConnection.HTTP_OK == conn.getResponseCode()){

               // 데이터 읽기 
                inputStream = conn.getInputStream();
                baos         = new    ByteArrayOutputStream();
               
                // Reads one byte per call until read returns -1 at end of stream. The collected
                // bytes are then decoded with the platform default charset, not one taken from the
                // response.
                for(;;){
                    int    data = inputStream.read();
                    if(data  == -1){
                        break;
                    }
                    // 읽은 데이터 저장 
                    baos.write(data);
                }
                
                // Json 설정 
                content = new String(baos.toByteArray());
           }
        }  
        catch( Exception ex ){
            ex.printStackTrace();   
        }
        finally{
            if( null != conn )
                conn.disconnect();
        }
        
        return    content;
    }
    
	
	/**
	 * Same flow as the GET helper, but with three-second timeouts and a request body. The param is
	 * sent as-is, so it must already be form-encoded, for example a=1&b=2. A null param throws
	 * inside try, so null is returned.
	 */
	public static String postJsonString( final String urlAddr , final String param ){
	    
        HttpURLConnection conn = null;
        String           content = null;
        InputStream     inputStream;	
        ByteArrayOutputStream    baos;
        try{
        	
           URL url = new URL(urlAddr);
           
           conn  = (HttpURLConnection) url.openConnection();
           conn.setRequestMethod("POST");
           
            // 타임아웃 설정
           conn.setConnectTimeout(3 * 1000 );
           conn.setReadTimeout(3 * 1000);
           
           // 캐시모드 설정
           conn.setUseCaches( false);
           byte[] postDataBytes = param.getBytes("UTF-8");
           conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
           // The length is the UTF-8 byte count, not the character count, so é adds 2.
           conn.setRequestProperty( "Content-Length", Integer.toString( postDataBytes.length ));
           conn.setRequestProperty("User-Agent", "MpegTV/Player");
           conn.setDoInput(true);
           conn.setDoOutput(true);
           // The body must be written before getResponseCode, which completes the request and
           // reads the reply status.
           conn.getOutputStream().write( postDataBytes );
           

           // As in the GET helper, only status 200 yields a body, and anything else returns null.
           if(HttpURLConnection.HTTP_OK == conn.getResponseCode()){

               // 데이터 읽기 
                inputStream = conn.getInputStream();
                baos         = new    ByteArrayOutputStream();
               
                for(;;){
                    int    data = inputStream.read();
                    if(data  == -1){
                        break;
                    }
                    // 읽은 데이터 저장 
                    baos.write(data);
                }
                
                // Json 설정 
                content = new String(baos.toByteArray());
           }
        }  
        catch( Exception ex ){
            ex.printStackTrace();   
        }
        finally{

            if( null != conn )
                conn.disconnect();
        }
        
        return    content;
    }
}
