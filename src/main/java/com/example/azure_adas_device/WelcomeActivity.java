/*
 * Shows a spinner while it turns on Bluetooth, scans for nearby devices and opens an RFCOMM socket
 * to the first device with the expected name. On success it hands the socket to static fields of
 * MainActivity and finishes. On failure it shows a not-found alert, and the button on that alert
 * closes the screen. The scan thread, the broadcast receiver and DeamonThread share the
 * bRunningStatus and bBluetoothConnected flags. Any step that fails clears bRunningStatus, and
 * DeamonThread then posts the alert to the main thread. The language of the text comes from the
 * first byte of a file on external storage.
 */
package com.example.azure_adas_device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class WelcomeActivity extends Activity{
	
	BluetoothDevice _device = null;		
	/**
	 * Once connected, this socket is handed to MainActivity._socket, and this activity finishes.
	 */
	private BluetoothSocket _socket = null;
	private InputStream is;  	
	private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
	private BluetoothAdapter mBtAdapter;
    /**
     * This flag is cleared by each failure path: no adapter, the enable timeout, a socket error,
     * or the scan ending with no connection. DeamonThread waits for that.
     */
    private boolean bRunningStatus = true;
    public ProgressDialog mypDialog;
    /**
     * A value of 0 selects the Chinese text and any other value selects English. It stays 0 when
     * the file is missing, empty or unreadable.
     */
    public int g_lang;
    /**
     * This is set only after connect() succeeds. It makes DeamonThread return without posting, and
     * it stops the end of the scan from being taken as a failure.
     */
    public boolean bBluetoothConnected = false;
    public boolean bRun = true;
    public boolean bThread = false;

	private static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	
	private String ReceivedMessage = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
        
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter1);
        
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter2);
        
        String root_sd = Environment.getExternalStorageDirectory().getPath();
    	File lang_file = new File(root_sd +"/"+"history.dat");
    	
    	if(lang_file.exists())
    	{
    		byte[] Buffer = new byte[2];		                            		
    		FileInputStream in;
    		try {
    			in = new FileInputStream(lang_file);
    			
    			// Only the first byte is used. An empty file makes read return -1, so g_lang keeps
    			// its default of 0.
    			int bytesRead = in.read(Buffer);                         
    			in.close();
    			if(bytesRead > 0)
    			{
		            g_lang = Buffer[0];
    			}
				
			} catch (IOException e) {
				e.printStackTrace();
			} 		
    	}

		// The watcher starts before the adapter is touched, so even the no-adapter path ends in
		// the not-found alert.
		DeamonThread.start();   

        mypDialog = new ProgressDialog(WelcomeActivity.this);
        mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if(g_lang == 0)
        {
        	mypDialog.setTitle("智驾提醒");
        	mypDialog.setMessage("连接设备中,请等待");
        }
        else
        {
        	mypDialog.setTitle("Intelligent Driving Tips");
        	mypDialog.setMessage("The connected device, please wait");
        }
        mypDialog.setIndeterminate(false);
        mypDialog.setCancelable(false);
        mypDialog.show();
        
        // With no adapter, bRunningStatus goes false at once and DeamonThread posts the alert on
        // its next poll.
        if(_bluetooth != null)
        {
            if (!_bluetooth.isEnabled()) {
                _bluetooth.enable();                
            }
            // Poll, off the main thread, until the adapter is enabled, then start discovery
            new Thread() {
            	@Override
            	public void run() {
		            // 3000 polls of 20 ms each give the adapter about 60 seconds to come up before
		            // the attempt is abandoned.
		            int count = 3000;                
		            do{
		            	try
		            	{
		            		Thread.sleep(20);
		            	}
		            	catch(InterruptedException e)
		            	{
		            		e.printStackTrace(); 
		            	}
		            	if(_bluetooth.isEnabled())
		            	{
		            		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		                    // Any scan already running is cancelled so that startDiscovery begins
		                    // a fresh one.
		                    if (mBtAdapter.isDiscovering()) {
		                    	mBtAdapter.cancelDiscovery();
		                    }      
		            		mBtAdapter.startDiscovery();
		            		return;
		            	}
		            }while(--count != 0);

            
            		bRunningStatus = false;
            	}
            }.start();
            return;
        }
        else
        {
        	bRunningStatus = false;
        	return;
        }            
    }

    /**
     * Polls every 50 ms. It exits silently once connected, and otherwise sends one message when
     * bRunningStatus drops. The outer loop repeats only after an interrupted sleep.
     */
    Thread DeamonThread = new Thread() {
        @Override
        public void run() {
        		        	
            while(true)
            {
            	try {
                	while(bRunningStatus)
                	{
                		if(bBluetoothConnected)
                		{
                			return;
                		}
                		Thread.sleep(50);
                	}
                	handler_not_found.sendEmptyMessage(0);
                	return;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
  
    /**
     * Created during field initialisation on the main thread, so the dialog work here runs on the
     * UI thread even though DeamonThread sends the message.
     */
    Handler handler_not_found = new Handler() { 
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        	/*取消提示*/
        	mypDialog.cancel();
        	if(g_lang == 0)
        	{
        		new AlertDialog.Builder(WelcomeActivity.this).setTitle("智驾提示").setMessage("未发现智驾主机!\n应用退出!").setPositiveButton("确定", new DialogInterface.OnClickListener() {                       
                    @Override                       
                    public void onClick(DialogInterface dialoginterface, int i) {    
                    	finish();
                    	MainActivity.bBluetoothConnected = false;
                    }                         
                }).show();  
        	}
        	else
        	{
        		new AlertDialog.Builder(WelcomeActivity.this).setTitle("Intelligent Driving Tips").setMessage("Intellectual drive host not found!\nApplication to quit!").setPositiveButton("Sure", new DialogInterface.OnClickListener() {                       
                    @Override                       
                    public void onClick(DialogInterface dialoginterface, int i) {    
                    	finish();
                    	MainActivity.bBluetoothConnected = false;
                    }                         
                }).show(); 
        	}
        }
    };
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Devices with any other name are ignored and the scan goes on.
                if ("Azure ADAS Device".equals(device.getName())) {

                	// The scan is stopped before connecting because discovery slows down or
                	// disturbs RFCOMM connections.
                	mBtAdapter.cancelDiscovery();

					String address = device.getAddress();                
	                _device = _bluetooth.getRemoteDevice(address);
	                	                
	        		// 创建一个Socket连接：只需要服务器在注册时的UUID号
					try {
						_socket = _device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
					} catch (IOException e1) {
						bRunningStatus = false;
						return;
					}
	                try {
	                	// 连接Socket   
						_socket.connect();
						
						// After the activity finishes, DeamonThread sees bBluetoothConnected on
						// its next poll and ends without showing the alert.
						mypDialog.cancel();
			            MainActivity.bBluetoothConnected = true;
						bBluetoothConnected = true;
						MainActivity._socket = _socket;
						WelcomeActivity.this.finish();
						
						
					} catch (IOException e1) {
						// There is no retry: a failed connect clears bRunningStatus, which leads
						// to the not-found alert.
						try {
							_socket.close();
							_socket = null;
			            	bRunningStatus = false;
						} catch (IOException e) {
						}
					}
                }					                	                
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // A scan that ends after a successful connect leaves the flag alone, so no alert
                // appears.
                if(bBluetoothConnected==false)
                {
                	bRunningStatus = false;  
                }
            }
        }         
    };
    
    /**
     * Both intent filters were registered with the same receiver object, so a single unregister
     * removes it. The scan is cancelled only if the polling thread obtained the adapter.
     */
    public void onDestroy()
    {      
        super.onDestroy();
    	//取消扫描
		if(mBtAdapter!=null)
		{
			mBtAdapter.cancelDiscovery();
		}
        // Unregister broadcast listeners
        unregisterReceiver(mReceiver);
    }
}
