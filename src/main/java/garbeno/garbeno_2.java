/*
 * Drives a USB device with a vendor-specific interface (subclass 0, protocol 0) through a small
 * framed protocol over one bulk OUT and one bulk IN endpoint. Callers request permission, then
 * connect, which opens and claims the interface, picks the endpoints and must get a valid status
 * reply. After that, write and read split data into chunks of at most 508 bytes and hand them to
 * cmdBulkOut and cmdBulkIn. Every frame has a 4-byte header: sequence number and command id in the
 * low nibbles of bytes 0 and 1, a little-endian payload length in bytes 2 and 3, and a checksum
 * split across the two high nibbles. The sequence counter, rx_left and the open connection are
 * instance state shared by all commands, and nothing synchronizes them.
 */
package garbeno;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

public class garbeno_2
 {
	 /**
	  * Supplies permission checks and device opening; set once by the constructor.
	  */
	 UsbManager mManager;
	 
	 /**
	  * Holds the open connection while mInterface is claimed; setInterface sets both together
	  * after a successful open and claim.
	  */
	 private UsbDeviceConnection mDeviceConnection;
	 private UsbInterface mInterface;
	 private UsbEndpoint mEndpointOut, mEndpointIn;
	 /**
	  * 4-bit command counter, bumped once per command and kept across that command's retries, so
	  * the device's echo in buf[0] can be matched against it.
	  */
	 private byte seq;
	 /**
	  * Count the device reports in bytes 16 to 19 of each status reply; cmdBulkOut never sends
	  * more payload than this.
	  */
	 private int rx_left;
	 /**
	  * Result of the most recent transfer or check, overwritten by every command step.
	  */
	 private int ret;
	 private boolean isOpen = false;
	 private Handler mdebug = null;
	 
	 public garbeno_2(UsbManager usbmanager)
	 {
	 	mManager = usbmanager;
	 }
	 
	 /**
	  * Returns -1 when the device has no matching interface, else 0; a missing permission is only
	  * requested here, the answer arrives later through mPermissionIntent, and connect returns -1
	  * until it is granted.
	  */
	 public int requestPermission(UsbDevice device, PendingIntent mPermissionIntent)
	 {
		UsbInterface intf;
        
        intf = findInterface(device);

        if (intf == null)
        { 
            return -1;
        }
		if (!mManager.hasPermission(device))
        {
        	mManager.requestPermission(device, mPermissionIntent);
        }
        
        return 0;
	 }
	 
	 /**
	  * Return codes: -1 no permission, -2 no bulk endpoint pair, -3 status exchange failed, -4
	  * open or claim failed; 0 leaves the connection open and isOpen set.
	  */
	 public int connect(UsbDevice device)
	 {
		if (!mManager.hasPermission(device))
		{
			return -1;
        }
		
		UsbInterface intf = findInterface(device);
	    // A null interface is only logged; setInterface then closes any old connection and returns
	    // false, giving -4.
	    if (intf == null) { log("connect intf==null\n");}
     
	    if(setInterface(device, intf))
	    {
	    	//find the bulk out and bulk in endpoints
	    	UsbEndpoint epOut = null;
	    	UsbEndpoint epIn = null;
	    	UsbEndpoint ep;
	    	
	    	// Each direction keeps the last bulk endpoint seen; the loop stops early once both are
	    	// set and at least two endpoints have been examined.
	    	for(int count = 0; count < mInterface.getEndpointCount(); count++)
	    	{
	    		ep = mInterface.getEndpoint(count);
	    		if((epOut!=null)&&(epIn!=null)&&(count>=2)) break;
	    		if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
	    		{
	    			if(ep.getDirection() == UsbConstants.USB_DIR_OUT) epOut = ep;
	    			else epIn = ep;
	    		}
	    	}
	    	
	    	// Closing here releases the claim, so a failed connect leaves no open connection.
	    	if(epOut==null||epIn==null) { setInterface(null, null); return -2; }
	    	mEndpointOut = epOut;
	    	mEndpointIn = epIn;
	    	log("epout:"+mEndpointOut.getAddress()+" epin:"+mEndpointIn.getAddress()+"\n");
	    	
	    	// Counter and reported count start fresh per connection; the status exchange both
	    	// proves the device answers and fills rx_left before any write.
	    	seq = 0;
	    	rx_left = 0;
	    	ret = cmdStatus();
	    	if(ret < 0)
	    	{
	    		setInterface(null, null);
	    		return -3;
	    	}
	    	
	    	isOpen = true;
	    	return 0;
	    }
	    else return -4;
	 }
	 
	 /**
	  * Releases the interface and closes the connection; a call when not open does nothing.
	  */
	 public int disconnect()
	 {
	 	if(!isOpen) return 0;
	 	
	 	setInterface(null, null);
	 	isOpen = false;

	 	return 0;
	 }

	 /**
	  * Example: 1000 bytes with rx_left of at least 508 go out as 508 then 492. cmdBulkOut may
	  * send fewer when rx_left is smaller, and bw advances only by what it returns, so the next
	  * pass recopies from the first unsent byte. 508 is the 512-byte frame minus the 4-byte
	  * header.
	  */
	 public int write(byte[] src, int length)
	 {
	 	byte[] _buf = new byte[512];
	 	int bw = 0;
	 	int w;
	 	
	 	for(bw = 0;bw < length;)
	 	{
	 		w = length-bw;
	 		if(w > 508) w = 508;
	 		
	 		for(int i = 0;i < w;i++) _buf[i] = src[bw+i]; 
	 		
	 		w = cmdBulkOut(_buf, w);
	 		if(w<=0)
	 		{
	 			log("cmdBulkOut ret:"+w+"\n"); 
	 			// After partial progress the byte count is returned and the error dropped; only a
	 			// failure on the first chunk returns cmdBulkOut's 0 or negative code.
	 			if(bw != 0) return bw;
	 			else return w;
	 		}
	 		
	 		bw += w;
	 	}
	 	
	 	return bw;
	 }

	 /**
	  * Fills dest in chunks of at most 508 bytes, so dest must hold length bytes; returns the
	  * count read, or cmdBulkIn's 0 or negative code if nothing arrived.
	  */
	 public int read(byte[] dest, int length)
	 {
	 	byte[] _buf = new byte[512];
	 	int br = 0;
	 	int r;
	 	int want;
	 	
	 	for(br = 0;br < length;)
	 	{
	 		want = length-br;
	 		if(want > 508) want = 508;

	 		r = cmdBulkIn(_buf, want);
	 		// cmdBulkIn returns 0 when the device answers with a status frame instead of data.
	 		if(r <= 0){ if(br != 0) return br; else return r; }
	 		
	 		for(int i = 0;i < r;i++) dest[br+i] = _buf[i];
	 		
	 		br += r;
	 		//a short read means no more data is waiting
	 		if(r!=want) return br;
	 	}
	 	
	 	return br;
	 }
	 
     /**
      * Returns the first interface that is vendor-specific with subclass and protocol 0, or null.
      */
     private UsbInterface findInterface(UsbDevice device)
     {
         for (int i = 0; i < device.getInterfaceCount();i++) 
         {
             UsbInterface intf = device.getInterface(i);
             if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                intf.getInterfaceSubclass() == 0 &&
                intf.getInterfaceProtocol() == 0)
            {
                return intf;
            }
        }
        return null;
     }
  
     /**
      * Drops any current connection first; with a device and interface it opens and claims,
      * keeping them only when both succeed, so passing nulls is how the class closes.
      */
     private boolean setInterface(UsbDevice device, UsbInterface intf)
     {
         if (mDeviceConnection != null)
         {
             if(mInterface != null)
             {
             	mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;

                log("release intf\n");
             }
             
             mDeviceConnection.close();
             mDeviceConnection = null;

            log("DeviceCon close\n");
        }
  
        if(device != null && intf != null) 
        {
             UsbDeviceConnection connection = mManager.openDevice(device);
             if (connection != null) 
             {
             	log("open succeeded\n");
                if (connection.claimInterface(intf, false))
                {
                	log("claim interface succeeded\n");
                	mDeviceConnection = connection;
                	mInterface = intf;
                    
                    return true;
                }
                else 
                {
                	log("claim interface failed\n");
                	connection.close();
                }
            }
            else 
            {
            	log("open failed\n");
            }
         }
         
         return false;
     }
     
     //checksum is stored in the high nibbles of the first two header bytes
     private void set_checksum(byte[] buf)
     {
     	byte b = 0;
     	int len;
     	// Length is bytes 2 and 3 plus the 4 header bytes; the XOR covers the length bytes and
     	// payload, then folds in the low nibbles of bytes 0 and 1. Example: status request 01 02
     	// 00 00 gives 0^0^1^2 = 3, so byte 1 becomes 0x32 and the frame is 01 32 00 00.
     	len = (buf[3]<<8)&0xff00;
     	len |= (buf[2])&(0xff);
     	len += 4;
     	for(int i = 2;i < len;i++) b ^= buf[i];
     	
     	b ^= buf[0] & 0x0f;
     	b ^= buf[1] & 0x0f;
     	
     	// The checksum's high nibble goes into byte 0's high nibble, its low nibble into byte 1's
     	// high nibble.
     	buf[0] &= 0x0f;
     	buf[0] |= b&0x0f0;
     	b <<= 4;
     	b &= 0xf0;
     	buf[1] |= b;
     }
     
     /**
      * Recomputes the same XOR and compares it with the stored nibbles; returns -1 when the
      * declared length runs past buf or the sums differ, else clears the high nibbles so bytes 0
      * and 1 hold plain sequence and id, and returns 0.
      */
     private int verify_checksum(byte[] buf)
     {
     	byte b = 0;
     	byte ck = 0;
     	int len;
     	len = (buf[3]<<8)&0xff00;
     	len |= (buf[2])&(0xff);
     	len += 4;
     	if(len > buf.length) return -1;
     	for(int i = 2;i < len;i++) b ^= buf[i];
     	
     	b ^= buf[0] & 0x0f;
     	b ^= buf[1] & 0x0f;
     	
     	ck = (byte)(buf[0]&0xf0);
     	ck |= (buf[1]>>4) & 0xf;
     	if(b != ck) return -1;

     	buf[0] &= 0x0f;
     	buf[1] &= 0x0f;
     	
     	return 0;
     }
     
     /**
      * Sends a bare command-2 frame and expects a 20-byte reply with valid checksum, matching
      * sequence and id 2; up to 3 attempts, returning 0 or the code of the first failure (-1 send,
      * -2 reply length, -3 checksum, -4 sequence, -5 id).
      */
     private int cmdStatus()
     {
     	byte[] buf = new byte[65];
     	byte retry, _seq;
     	int firstError = 0;
     	
     	this.seq = (byte)((this.seq+1)&0xf);
     	//get status
     	for(retry = 0;retry < 3;retry++)
     	{
     		_seq = this.seq;
     		
     		buf[0] = _seq;
     		buf[1] = 2;
     		buf[2] = 0;
     		buf[3] = 0;
     		set_checksum(buf);
     		
     		// Every transfer in this class uses a 300 ms timeout.
     		this.ret = mDeviceConnection.bulkTransfer(mEndpointOut, buf, 4, 300);
     		if(this.ret != 4)
     		{
     			log("get status0 err:"+this.ret+" seq:"+_seq+"\n");
     			// Only the first failure's code is kept, so a later retry cannot overwrite it.
     			if(firstError==0) firstError = -1;
     			// Transfer failures clear endpoint halts before retrying; in this method content
     			// mismatches retry without that.
     			cmdClear(); continue;
     		}
     		
     		//get status responce
     		this.ret = mDeviceConnection.bulkTransfer(mEndpointIn, buf, 20, 300);
     		if(this.ret!=20)
     		{
     			log("get status1 err:"+this.ret+" seq:"+_seq+"\n");
     			if(firstError==0) firstError = -2;
     			cmdClear(); continue;
     		}
     		
     		this.ret = verify_checksum(buf);
     		if(this.ret != 0)
         	{
         		log("status verfiy err seq:"+_seq+"\n");
         		if(firstError==0) firstError = -3;
         		continue;
         	}
         	
         	//seq verfiy
         	if(buf[0] != _seq)
         	{
         		log("status seq err:"+_seq+" "+buf[0]+"\n");
         		if(firstError==0) firstError = -4;
         		continue;
         	}
         	
         	//command verfiy
         	if(buf[1]!=2)
         	{
         		log("status id err:"+buf[1]+"\n");
         		if(firstError==0) firstError = -5;
         		continue;
         	}
         	
         	// Bytes 16 to 19 form a little-endian 32-bit count; masking each byte stops sign
         	// extension of negative bytes.
         	this.rx_left = 0;
         	this.rx_left |= buf[16]&0xff;
         	this.rx_left |= (buf[17]<<8)&0xff00;
         	this.rx_left |= (buf[18]<<16)&0xff0000;
         	this.rx_left |= (buf[19]<<24)&0xff000000;
         	
         	return 0;
     	}
     	
     	return firstError;
     }
     
     
     /**
      * Requests up to _length bytes with a command-1 frame whose 2-byte payload is the count. A
      * data reply (id 1) is copied into data and its length returned; a status reply (id 2)
      * refreshes rx_left and returns 0.
      */
     private int cmdBulkIn(byte[] data, int _length)
     {
     	byte[] buf = new byte[512];
     	byte retry, _seq;
     	int firstError = 0;
     	
     	if(_length >508) _length = 508;
     	this.seq = (byte)((this.seq+1)&0xf);
     	
     	for(retry = 0;retry < 3;retry++)
     	{
     		_seq = this.seq;
     		
     		//prepare command read
     		
         	//get bulk in
         	buf[0] = _seq;
         	buf[1] = 1;
         	buf[2] = 2;
         	buf[3] = 0;
         	
         	buf[4] = (byte)(_length&0xff);
         	buf[5] = (byte)((_length>>8)&0xff);
         	
         	set_checksum(buf);
       		this.ret = mDeviceConnection.bulkTransfer(mEndpointOut, buf, 6, 300);
         	if(this.ret != 6)
         	{
         		log("cmdBulkIn0 err:"+this.ret+" seq:"+_seq+"\n");
         		if(firstError==0) firstError = -1;
         		cmdClear(); continue;
         	}
         	
         	//get bulk in response
         	this.ret = mDeviceConnection.bulkTransfer(mEndpointIn, buf, _length+4, 300);
         	// A reply shorter than its header and declared length would leave stale bytes in buf.
         	if(this.ret < 4 || this.ret < (((buf[3]<<8)&0xff00)|(buf[2]&0xff))+4)
         	{
         		log("cmdBulkIn1 err:"+this.ret+" seq:"+_seq+"\n");
         		if(firstError==0) firstError = -2;
         		cmdClear(); continue;
         	}
         	
         	this.ret = verify_checksum(buf);
         	if(this.ret < 0)
         	{
         		log("cmdBulkIn verify err! seq:"+_seq+"\n");

         		if(firstError==0) firstError = -3;
         		continue;
         	}
         	
         	//seq verfiy
         	if(buf[0] != _seq)
         	{
         		log("cmdBulkIn id err:"+buf[0]+" seq:"+_seq+"\n");
         		if(firstError==0) firstError = -4;
         		cmdClear(); continue;
         	}
         	
         	//command verfiy
        	if(buf[1] == 2)
        	{
        		rx_left = 0;
        		rx_left |= buf[16]&0xff;
        		rx_left |= (buf[17]<<8)&0xff00;
        		rx_left |= (buf[18]<<16)&0xff0000;
        		rx_left |= (buf[19]<<24)&0xff000000;
         		return 0;
        	}
         	else if(buf[1] == 1)
         	{
         		int len = 0;
         		len |= buf[2]&0xff;
         		len |= (buf[3]<<8)&0xff00;
         		
         		// A payload longer than requested would overrun data, so it counts as an error.
         		if(len > _length)
         		{
         			log("cmdBulkIn len err:"+len+" seq:"+_seq+"\n");
         			if(firstError==0) firstError = -3;
         			continue;
         		}
         		
         		//data copy out
         		for(int i = 0;i < len;i++) data[i] = buf[4+i];
         		
         		return len;
         	}
         	else
         	{
         		log("cmdBulkIn seq err:"+buf[1]+"\n");
         		if(firstError==0) firstError = -5;
         		cmdClear(); continue;
         	}
         	
     	}
     	
     	return firstError;
     }
            
     /**
      * Sends one command-0 frame of up to 508 bytes clamped to rx_left, refreshing rx_left through
      * cmdStatus only when the chunk is larger. Returns the count sent, 0 when the device reports
      * no room, or a negative code.
      */
     private int cmdBulkOut(byte[] data, int _length)
     {
     	byte[] buf = new byte[512];
     	byte retry, _seq;
     	int firstError = 0;
     	
     	if(_length >508) _length = 508;
     	if(_length > this.rx_left)
     	{
     		this.ret = cmdStatus();
     		if(ret!=0) return ret;
     		// Example: asking 508 with a refreshed rx_left of 100 sends 100 bytes.
     		if(_length > this.rx_left) _length = this.rx_left;
     	}
     	if(_length==0) return 0;
     	
     	this.seq = (byte)((this.seq+1)&0xf);
     	
     	for(retry = 0;retry < 3;retry++)
     	{
     		_seq = this.seq;
     		
     		//prepare command write
         	//get bulk out
         	buf[0] = _seq;
         	buf[1] = 0;
         	buf[2] = (byte)(_length&0xff);
         	buf[3] = (byte)((_length>>8)&0xff);
         	
         	for(int i = 0;i < _length;i++) buf[4+i] = data[i];
         	
         	set_checksum(buf);
         	this.ret = mDeviceConnection.bulkTransfer(mEndpointOut, buf, _length+4, 300);
         	if(this.ret != _length+4)
         	{
         		log("cmdBulkOut0 err:"+this.ret+" seq:"+_seq+"\n");
         		if(firstError==0) firstError = -1;
         		cmdClear(); continue;
         	}
         	
         	//get bulk out response
         	this.ret = mDeviceConnection.bulkTransfer(mEndpointIn, buf, 20, 300);
         	// Any non-negative reply length passes here; verify_checksum then checks the declared
         	// length against buf.
         	if(this.ret < 0)
         	{
         		log("cmdBulkOut1 err:"+this.ret+" seq:"+_seq+"\n");
         		if(firstError==0) firstError = -2;
         		cmdClear(); continue;
         	}
         	
         	this.ret = verify_checksum(buf);
         	if(this.ret < 0)
         	{
         		log("cmdBulkOut verify err! seq:"+_seq+"\n");

         		if(firstError==0) firstError = -3;
         		continue;
         	}
         	
         	//command verfiy
         	if(buf[1]!=2)
         	{
         		log("cmdBulkOut id err:"+buf[1]+" seq:"+_seq+"\n");
         		if(firstError==0) firstError = -4;
					continue;
         	}
         	
         	//seq verfiy
         	if(buf[0] != _seq)
         	{
         		log("cmdBulkOut id err:"+buf[1]+"\n");
         		if(firstError==0) firstError = -5;
         		cmdClear(); continue;
         	}
         	
        		// The reply to a data frame carries the status layout, so each successful send
        		// updates rx_left.
        		this.rx_left = 0;
        		rx_left |= buf[16]&0xff;
        		rx_left |= (buf[17]<<8)&0xff00;
        		rx_left |= (buf[18]<<16)&0xff0000;
        		rx_left |= (buf[19]<<24)&0xff000000;
         	
         	return _length;
     	}
     	
     	return firstError;
     }
     
     /**
      * Sends the standard USB CLEAR_FEATURE(ENDPOINT_HALT) request to each bulk endpoint, ignoring
      * results, and returns 0.
      */
     private int cmdClear()
     {
     	mDeviceConnection.controlTransfer(0x02, 0x01, 0, mEndpointOut.getAddress(), null, 0, 300);
     	mDeviceConnection.controlTransfer(0x02, 0x01, 0, mEndpointIn.getAddress(), null, 0, 300);
     	
     	return 0;
     }
     
	 /**
	  * Log text goes to h as a message with what 1 and the text as obj; null turns logging off.
	  */
	 public void set_debug(Handler h)
	 {
	 	mdebug = h;
	 }
	 
	 private void log(String str)
	 {
	 	if(mdebug==null) return;
	 	
	 	Message m = Message.obtain(mdebug, 1);
	 	m.obj = str;
	 	mdebug.sendMessage(m);
	 }
	 
	 /**
	  * Returns the fixed number 101 without asking the device.
	  */
	 public int getver()
	 {
	 	return 101;
	 }
}
