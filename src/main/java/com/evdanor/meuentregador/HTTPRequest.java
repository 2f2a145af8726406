package com.evdanor.meuentregador;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *	  Post Data on URL 
 */

public class HTTPRequest { 
	
	/**
	 * Perform HTTP - POST call
	 */
	public String Post(String urlBase, String strPost) {
		
		// IO Stream Variables
		StringBuffer sBuffer = new StringBuffer();
		// Kept null until opened so the failure paths close only what exists.
		HttpURLConnection httpConnection = null;
		InputStreamReader isReader = null;
		BufferedReader bufReader = null;
				
		String answer;
		try {
	
			URL url = new URL(urlBase);
			
			httpConnection = (HttpURLConnection) url.openConnection();
			
			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);
			
			// Send Post data over Output Stream
			OutputStream out = httpConnection.getOutputStream();
			// Body is sent as UTF-8.
			OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
			wr.write(strPost);
			wr.flush();
			wr.close();
			out.close();
	
			// 25000 ms is 25 seconds.
			httpConnection.setConnectTimeout(25000);
			httpConnection.setReadTimeout(25000); 
			InputStream is = httpConnection.getInputStream();
			isReader = new InputStreamReader(is);
							
			bufReader = new BufferedReader(isReader);
			// Lines are joined with no separator, so the body's line breaks are dropped.
			String line = bufReader.readLine();
			while (line != null) {
				sBuffer.append(line);
				line = bufReader.readLine();
			}

			answer = sBuffer.toString();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
			// Autoreconexao
			try {
				if (bufReader != null) {
					bufReader.close();
                }	
                if (isReader != null) {
                    isReader.close();
                }	
                if (httpConnection != null) {
                	httpConnection.disconnect();
                }
                System.out.println("Abecs FSD: Reattemping !" + urlBase);
                
            } catch (IOException f) {
            	f.printStackTrace();		
            }
			
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			return Post(urlBase, strPost); 	
			
		} catch (IOException e) {
			e.printStackTrace();
			
			try {
				if (bufReader != null) {
					bufReader.close();
                }	
                if (isReader != null) {
                    isReader.close();
                }	
                if (httpConnection != null) {
                	httpConnection.disconnect();
                }
                System.out.println("Abecs FSD: Reattemping !" + urlBase);
                
            } catch (IOException f) {
            	f.printStackTrace();		
            }
			
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}			
			return Post(urlBase, strPost); 	
			
		} catch (Throwable e) {
			
			try {
				if (bufReader != null) {
					bufReader.close();
                }	
                if (isReader != null) {
                    isReader.close();
                }	
                if (httpConnection != null) {
                	httpConnection.disconnect();
                }
                System.out.println("Abecs FSD: Reattemping !" + urlBase);
                
            } catch (IOException f) {
            	f.printStackTrace();		
            }
			
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			return Post(urlBase, strPost); 
			
		}
		
		// Reached only after the try finished, so both readers are non-null here.
		try {
			bufReader.close();
			isReader.close();
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println("Abecs Request ok!");
		
		return answer;
	}	
}
