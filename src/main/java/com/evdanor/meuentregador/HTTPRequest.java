/*
 * Sends a string as a UTF-8 POST body to a URL and returns the response body as one string. Any
 * failure closes what was opened, waits two seconds and calls Post again on the same instance, so
 * the retries share attemptsLeft. The third failure, or an interrupted wait, yields null.
 */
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
	
	// Attempts this request has left, the first and two retries (callers make one HTTPRequest per
	// post).
	private int attemptsLeft = 3;
	
	/**
	 * Perform HTTP - POST call; null once the last attempt failed or the wait between them was
	 * interrupted.
	 */
	public String Post(String urlBase, String strPost) {
		
		// IO Stream Variables
		StringBuffer sBuffer = new StringBuffer();
		// Declared outside the try so the catch blocks can close whatever was opened before the
		// failure; any of them may still be null there.
		HttpURLConnection httpConnection = null;
		InputStreamReader isReader = null;
		BufferedReader bufReader = null;
				
		String answer;
		try {
	
			URL url = new URL(urlBase);
			
			httpConnection = (HttpURLConnection) url.openConnection();
			
			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);
			// 25000 ms is 25 seconds; set before getOutputStream, which connects.
			httpConnection.setConnectTimeout(25000);
			httpConnection.setReadTimeout(25000); 
			
			// Send Post data over Output Stream
			OutputStream out = httpConnection.getOutputStream();
			OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
			wr.write(strPost);
			wr.flush();
			wr.close();
			out.close();
	
			// HttpURLConnection throws an IOException here for an error status such as 404 or 500,
			// which sends the request down the retry path just like a network failure.
			InputStream is = httpConnection.getInputStream();
			// The reply is decoded with the platform's default charset, unlike the body, which was
			// sent as UTF-8.
			isReader = new InputStreamReader(is);
							
			bufReader = new BufferedReader(isReader);
			// readLine drops line terminators, so a reply "a\nb" comes back as "ab".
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
			// Countdown for the whole request: 3 becomes 2, then 1, on the first two failures, and
			// both of those retry. The third failure reaches 0 and returns null, so there are at
			// most three POSTs and two 2000 ms waits.
			if (--attemptsLeft == 0) {
				return null;
			}
			
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
				// Restores the interrupt flag that catching InterruptedException clears, so
				// callers still see the interrupt.
				Thread.currentThread().interrupt();
				return null;
			}
			
			// Recursion rather than a loop; the retry's result, null included, becomes this call's
			// result.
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
			if (--attemptsLeft == 0) {
				return null;
			}
			
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
				Thread.currentThread().interrupt();
				return null;
			}			
			return Post(urlBase, strPost); 	
			
		} catch (Throwable e) {
			
			// Catches runtime exceptions and errors too; unlike the two branches above, it prints
			// no stack trace before retrying.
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
			if (--attemptsLeft == 0) {
				return null;
			}
			
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
				Thread.currentThread().interrupt();
				return null;
			}
			
			return Post(urlBase, strPost); 
			
		}
		
		// Reached only when the try completed, so both readers are non-null here.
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
