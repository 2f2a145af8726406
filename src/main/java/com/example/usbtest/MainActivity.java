/*
 * Connects to a USB device through garbeno_2 and runs two tests against it. A device already
 * attached at start is connected directly, stopping at the first one for which connect returns 0.
 * A device attached later gets a permission request, and the resulting broadcast triggers the
 * connect. Start runs LoopTask, while the data button posts message 2 so mHandler runs a write
 * burst on the main thread. All text goes through log, which posts message 1 to mHandler, so any
 * thread may log.
 */
package com.example.usbtest;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import garbeno.garbeno_2;

/**
 * Test screen that connects to a USB device through garbeno_2, echoes what it reads back to it, and
 * can push a bulk write burst.
 */
public class MainActivity extends Activity {

	UsbManager manager;
	PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	garbeno_2 usb;
	int ret;
	/**
	 * Null when no echo loop is running; doInBackground clears it on exit so Start can create a
	 * new task.
	 */
	LoopTask looptask = null;

	private EditText mlog;
	private Button bStart,bStop,bClear,bData;
	/**
	 * Set on a successful connect and cleared on detach; Start and the data button do nothing
	 * while it is false.
	 */
	private boolean isConnect;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mlog=findViewById(R.id.EditText1);
		bStart=findViewById(R.id.button1);
		bStop=findViewById(R.id.button2);
		bClear=findViewById(R.id.button3);
		bData=findViewById(R.id.button4);

		isConnect=false;
		manager = (UsbManager) getSystemService(Context.USB_SERVICE);

		usb = new garbeno_2(manager);
		usb.set_debug(mHandler);
		log("garbeno ver:"+usb.getver()+"\n");

		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		this.registerReceiver(mUsbPermissionActionReceiver, filter);
		// Here only a result of 0 counts as connected, and the loop stops at the first such
		// device.
		for (UsbDevice dev : manager.getDeviceList().values())
		{
			if(usb.connect(dev)==0){
				log("connect success!\n");
				isConnect=true;
				break;
			}
		}

		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		ifilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, ifilter);


		bStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checking looptask keeps a second press from starting another echo loop while one
				// is running.
				if(looptask==null&&isConnect==true){
					looptask=new LoopTask();
					looptask.execute();
				}
			}
		});
		bStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(looptask!=null){
					// cancel(true) interrupts the worker, so a pending sleep throws and the loop
					// also sees isCancelled.
					looptask.cancel(true);
				}
			}
		});
		bClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mlog.setText("");
			}
		});
		bData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isConnect==false)return;
				Message msg=Message.obtain(mHandler, 2);
				mHandler.sendMessage(msg);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the loop before disconnecting, then unregisters both receivers registered in
		// onCreate.
		if(looptask!=null){
			looptask.cancel(true);
		}
		if(isConnect){
			usb.disconnect();
		}
		unregisterReceiver(mUsbPermissionActionReceiver);
		unregisterReceiver(mUsbReceiver);
		super.onDestroy();
	}

	private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("mUsbPermissionActionReceiver\n");
			UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			// Any non-negative result counts as connected here; a negative one is logged with its
			// value.
			int connectResult = usb.connect(dev);
			if (connectResult < 0) {
				log("connect failed:"+connectResult+"\n");
			}
			else
			{
				isConnect=true;
				log("connect success!\n");
			}
		}
	};

	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
				//插入事件
				UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (dev == null){
					log("attached device==null\n");
				}
				// Only asks for permission; the connect happens in mUsbPermissionActionReceiver
				// once the broadcast for mPermissionIntent arrives.
				ret = usb.requestPermission(dev, mPermissionIntent);
				if (ret < 0) {
					log("no Permission\n");
					return;
				}
			}
			else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
				//拔叉事件
				if(looptask!=null){
					// The loop is cancelled before disconnect so it stops using the device.
					looptask.cancel(true);
				}
				if(isConnect){
					ret=usb.disconnect();
					isConnect=false;
					log("disconnect\n");
				}
			}
		}
	};

	/**
	 * Created on the main thread, so both message kinds are handled there: 1 appends log text, 2
	 * runs the write burst.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				mlog.append((String)msg.obj);
				break;
			case 2:
				// Zero-filled; only its first 1024 bytes go out on each write.
				byte[] data=new byte[4096];
				if(isConnect==false)break;
				// Burst of 3000 writes of 1024 bytes, 3,072,000 bytes in all; a short write ends
				// the burst and queues another one.
				for(int i=0;i<3000;i++){
					ret=usb.write(data, 1024);
					if(ret!=1024){
						// A short write queues a fresh message 2, so bursts repeat until one
						// finishes all 3000 writes at full length.
						msg=Message.obtain(mHandler, 2);
						mHandler.sendMessage(msg);
						break;
					}
				}

			default:
				break;
			}
		}
	};

	public void log(String msg) {
		Message msg_text=Message.obtain(mHandler, 1);
		msg_text.obj=msg;
		mHandler.sendMessage(msg_text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	private class LoopTask extends AsyncTask<Void, Void, Void>{
		boolean stop=false;
		byte[] buffer=new byte[2048];
		int len;
		int ret;
		@Override
		protected Void doInBackground(Void... arg0) {
			log("doInBackgroud\n");
			try {
				while(stop!=true&&!isCancelled()){
					// Reads up to 508 bytes into the 2048-byte buffer; a result of 0 or less means
					// nothing arrived, and the loop sleeps 1 ms before polling again.
					ret=usb.read(buffer, 508);
					if(ret<=0){
						Thread.sleep(1,0);
						continue;
					}
					len=ret;
					// Echoes exactly what was read: 100 bytes in sends the first 100 bytes of
					// buffer back out.
					ret=usb.write(buffer, len);
					publishProgress();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			log("exit\n");
			looptask=null;
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			log("onPreExecute\n");
			stop=false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Runs on the main thread after cancellation; stop also ends the loop if it is still
			// polling.
			stop=true;
			log("onCancelled\n");
		}
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			stop=true;
			log("onCancelled\n");
		}
	}
}
