/*
 * Runs a four-page tabbed screen that talks to a device over the static Bluetooth socket. A
 * communication thread sends a query frame chosen by the current page and appends every reply byte
 * to a shared buffer. A parse thread cuts complete frames from the front of that buffer and stores
 * the decoded values in fields, then posts to handler_update, which redraws the visible page on
 * the UI thread. Frames start with four 0x5A bytes and a little-endian 32-bit command id; replies
 * then carry a 32-bit payload length, the payload, and four 0x7F bytes. The two threads pass the
 * buffer back and forth through the lock field, and the chosen language is kept as one byte in
 * history.dat on external storage.
 */
package com.example.azure_adas_device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calnonia.testservice.H264Android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One activity holds both the UI and the protocol state; most fields below are written by
 * AzureCommunicationThread or AzureParseThread and read on the UI thread, or the other way round.
 */
public class MainActivity extends Activity {
	BluetoothDevice _device = null;
	/**
	 * The communication thread polls this every 50 ms and does nothing until it is non-null; it is
	 * closed in onDestroy.
	 */
	static BluetoothSocket _socket = null;
	private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
	/**
	 * When this is false, the communication thread calls finish() and ends.
	 */
	static boolean bBluetoothConnected = true;
	/**
	 * Obtained from _socket only once, on the first pass after the socket appears; bThread records
	 * that this has happened.
	 */
	private InputStream is; //输入流，用来接收蓝牙数据
	
	private LayoutInflater mInflater;
	private PagerAdapter mAdapter;
	private LinearLayout mTabBtnStatus;
	private LinearLayout mTabBtnSetting;
	private LinearLayout mTabBtnCalibration;
	private LinearLayout mTabBtnAbout;

	private View first;
	private View second;
	private View third;
	private View fourth;
	
	public LinearLayout myLayout;
	public LinearLayout.LayoutParams myLayoutParams;
	public TextView myMessage;
	private TextView description;
	private TextView description1;
	private SeekBar seekBar;
	private SeekBar seekBar1;
	public ImageView myView; 
	public ToggleButton TBrecord;
	public ToggleButton TBbluetooth;
	public Resources res;
	public Bitmap bm;
    
	private ViewPager mViewPager;
	private List<View> mViews;
	private TableLayout mTabStatus;
	
	public ProgressDialog mypDialog1;
	
	int timecount = 0;
	/**
	 * Switches the communication thread from waiting for the socket to sending queries and reading
	 * replies.
	 */
	public boolean bThread = false;
	private String ReceivedMessage = "";
	static int count = 0;
	private int currentIndex;
	H264Android h264;
	RandomAccessFile raf;
	RandomAccessFile raf0;
	/**
	 * Settings-page handshake: 0 means query the settings, 1 means a save was requested so
	 * SetConfiguration should be sent, 3 means the configuration was sent and a fresh query
	 * follows, and 2 means a valid settings reply was stored and nothing more is sent.
	 * OnClickSaveButton sets 1, the parser sets 2, and the other pages reset it to 0.
	 */
	int task_setting = 0;
	
    public Paint mPaint = null;
    public int timeout_cnt = 0;
	public int window_s = -1; // command being send
	/**
	 * The parser uses a well-formed frame's payload only when its cmd_id equals this value, so
	 * replies belonging to a page the user has left are dropped rather than shown on the wrong
	 * page.
	 */
	public int window_r = -1; // command being received
	/**
	 * Set by the parser before it posts to handler_update; the handler clears it, so several posts
	 * that arrive before the handler runs produce only one refresh.
	 */
	public boolean update_flag = false;
	public boolean decode_flag = false;
	/**
	 * Byte count handed to the decoder together with frame_buffer.
	 */
	public int frame_len = 0;
	/**
	 * Payload length of the frame at the front of bitstream_buffer; a frame occupies packet_len +
	 * 16 bytes in total.
	 */
	public int packet_len = 0;
	/**
	 * frame_buffer receives one payload copied from bitstream_buffer starting at index 12;
	 * bitstream_buffer collects raw socket bytes in arrival order.
	 */
	public byte[] frame_buffer = new byte[200*1024];
	public byte[] bitstream_buffer = new byte[200*1024];
	public int left_bytes = 0;
	public int cmd_id = 0;
	/**
	 * Bytes returned by the most recent socket read.
	 */
	public int num = 0;
	/**
	 * Count of valid bytes at the start of bitstream_buffer; the reader appends at this index and
	 * the parser removes consumed bytes by shifting the rest down to index 0.
	 */
	public int pos = 0;
	/**
	 * Set to 1 when five 1 ms polls of the input stream find no data.
	 */
	public byte timeout_flag = 0;
	/**
	 * Consecutive read attempts that timed out; any received data resets it, and reaching 200
	 * shows the timeout dialog and ends the communication thread.
	 */
	public int times = 0;
	/**
	 * 0 selects the Chinese locale and plain tab images, 1 selects the English locale and the _en
	 * images; it is saved as a single byte in history.dat.
	 */
	public int g_lang = 0;
	/**
	 * Buffer ownership: 1 while the reader copies bytes in, 2 after the reader releases, 3 while
	 * the parser works, 4 after the parser releases. The initial 0 lets either side claim it
	 * first.
	 */
	public volatile int lock = 0;
	/**
	 * Scaled by 2 in onCreate, so a 320x240 decoded frame is shown at 640x480.
	 */
	Matrix matrix = new Matrix(); 
	
	File fp0 = new File("/mnt/sdcard/original_bitstream.dat");
	File fp = new File("/mnt/sdcard/parsed_frame.264");
	long total_number = 0;
	long decoder;
	
	/**
	 * Pixel array handed to the decoder. VideoBit is RGB_565, two bytes per pixel, so
	 * copyPixelsFromBuffer reads only the first 320*240*2 = 153600 of these 307200 bytes.
	 */
	public byte[] mPixel = new byte[320 * 240 * 4];
	/**
	 * Wraps mPixel without copying, so VideoBit always reads the latest decoder output straight
	 * from the array.
	 */
	ByteBuffer WarpBuffer = ByteBuffer.wrap(mPixel);
	Bitmap VideoBit = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
	public Canvas cv;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // The welcome screen is started on top, but this activity keeps going: the worker threads
        // and the views are created right away underneath it.
        Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);   
	        startActivity(intent);   
		mInflater = LayoutInflater.from(this);
        mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
        
        //parameter is used for picture size
        matrix.postScale(2.0F, 2.0F);
        
        // Both threads loop for the life of the process. They start before initView creates h264
        // and the page views, which they reach only after frames arrive over the socket.
        AzureParseThread.start();
        AzureCommunicationThread.start();

        // Must run before setAdapter because initView is what creates mAdapter and the four page
        // views.
        initView();
        
        mViewPager.setAdapter(mAdapter);
	    // Swiping does what the four OnClick*Button methods do: every tab image is reset, the
	    // chosen tab is drawn pressed in the current language's image set, and currentIndex is
	    // updated.
	    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
	    {
	        // 当滑动翻页的时候，设置相应的底部Tab状态
	        @Override
	        public void onPageSelected(int arg0)
	        {
	            resetTabBtn();
	            switch (arg0)
	            {
	            case 0:
	            	if(g_lang == 0){
	            		((ImageButton) mTabBtnStatus.findViewById(R.id.btn_tab_bottom_weixin)).setImageResource(R.drawable.tab_find_frd_pressed);
	            	}
	            	else{
	            		((ImageButton) mTabBtnStatus.findViewById(R.id.btn_tab_bottom_weixin)).setImageResource(R.drawable.tab_find_frd_pressed_en);
	            	}
	                break;
	            case 1:
	            	if(g_lang == 0){
	                ((ImageButton) mTabBtnSetting.findViewById(R.id.btn_tab_bottom_friend))
	                        .setImageResource(R.drawable.tab_settings_pressed);
	            	}
	            	else{
	            		((ImageButton) mTabBtnSetting.findViewById(R.id.btn_tab_bottom_friend))
                        .setImageResource(R.drawable.tab_settings_pressed_en);	
	            	}
	                break;
	            case 2:
	            	if(g_lang == 0){
	                ((ImageButton) mTabBtnCalibration.findViewById(R.id.btn_tab_bottom_contact))
	                        .setImageResource(R.drawable.tab_address_pressed);
	            	}
	            	else{
	            		((ImageButton) mTabBtnCalibration.findViewById(R.id.btn_tab_bottom_contact))
                        .setImageResource(R.drawable.tab_address_pressed_en);	
	            	}
		             break;
	            case 3:
	            	if(g_lang == 0){
	                ((ImageButton) mTabBtnAbout.findViewById(R.id.btn_tab_bottom_setting))
	                        .setImageResource(R.drawable.tab_weixin_pressed);
	            	}
	            	else{
	            		((ImageButton) mTabBtnAbout.findViewById(R.id.btn_tab_bottom_setting))
                        .setImageResource(R.drawable.tab_weixin_pressed_en);	
	            	}
	                break;
		         
	            }
	            // currentIndex decides both which query the communication thread sends next and
	            // which page handler_update refreshes.
	            currentIndex = arg0;
	        }
	        @Override
	        public void onPageScrolled(int arg0, float arg1, int arg2)
	        {
	        }
	        @Override
	        public void onPageScrollStateChanged(int arg0)
	        {
	    	
	        }
	    });
	    mypDialog1 = new ProgressDialog(this);
    }
    
    //send the command of query through Bluetooth
	public void QueryOBDInfo(){
    	// Builds a 20-byte frame for command 0: header, command id 0 in bytes 4 to 7, then the
    	// phone's local time in bytes 8 to 14, an XOR check byte, and the trailer.
    	int t1,t2,t3,t4,t5,t6;
    	
    	try{
		    Time t = new Time();
		    t.setToNow(); // 取得系统时间。
		    t1 = t.year;
		    t2 = t.month;
		    t3 = t.monthDay;
		    t4 = t.hour; // 0-23
		    t5 = t.minute;
		    t6 = t.second;
		    
			// Called only from the communication thread after the socket is open. IOException is
			// swallowed, so a failed write shows up only later as read timeouts counted in times.
			OutputStream os = _socket.getOutputStream();// 蓝牙连接输出流
		    byte[] buffer = new byte[20];  
		    
		    buffer[0] = (byte)(0x5a);
		    buffer[1] = (byte)(0x5a);
		    buffer[2] = (byte)(0x5a);
		    buffer[3] = (byte)(0x5a);
		    buffer[4] = (byte)(0x00);
		    buffer[5] = (byte)(0x00);
		    buffer[6] = (byte)(0x00);
		    buffer[7] = (byte)(0x00);
		    // The year is split across two bytes, low byte first; t.month from
		    // android.text.format.Time runs from 0 to 11 and is sent unchanged.
		    buffer[8] = (byte)(t1 & 0x000000ff);  //year
		    buffer[9] = (byte)((t1 & 0x0000ff00) >> 8);  //year
		    buffer[10] = (byte)(t2);   //month
		    buffer[11] = (byte)(t3);   //day
		    buffer[12] = (byte)(t4);   //hour
		    buffer[13] = (byte)(t5);   //minute
		    buffer[14] = (byte)(t6);   //second
		    // XOR of the seven time bytes; for example, bytes 0x01, 0x02 and 0x03 give 0x00.
		    buffer[15] = (byte)(buffer[8]^buffer[9]^buffer[10]^buffer[11]^buffer[12]^buffer[13]^buffer[14]);
		    buffer[16] = (byte)(0x7f);
		    buffer[17] = (byte)(0x7f);
		    buffer[18] = (byte)(0x7f);
		    buffer[19] = (byte)(0x7f);
		    os.write(buffer);
    	}
    	catch(IOException e){
    	}
	}
	
	/**
	 * Builds a 16-byte command 1 frame whose bytes 8 to 11 hold the little-endian word 1.
	 * SetConfiguration uses the same command id with the word 2, so that word tells reading apart
	 * from writing.
	 */
	public void QuerySettingInfo(){
    	try{
			OutputStream os = _socket.getOutputStream();// 蓝牙连接输出流
		    byte[] buffer = new byte[16];
		    
		    buffer[0] = (byte)(0x5a);
		    buffer[1] = (byte)(0x5a);
		    buffer[2] = (byte)(0x5a);
		    buffer[3] = (byte)(0x5a);
		    buffer[4] = (byte)(0x01);
		    buffer[5] = (byte)(0x00);
		    buffer[6] = (byte)(0x00);
		    buffer[7] = (byte)(0x00);
		    buffer[8] = (byte)(0x01);
		    buffer[9] = (byte)(0x00);
		    buffer[10] = (byte)(0x00);
		    buffer[11] = (byte)(0x00);
		    buffer[12] = (byte)(0x7f);
		    buffer[13] = (byte)(0x7f);
		    buffer[14] = (byte)(0x7f);
		    buffer[15] = (byte)(0x7f);

		    os.write(buffer);// 发送查询命令
    	}
    	catch(IOException e){
    	}		
	}
	
	/**
	 * Builds a 24-byte command 1 frame with word 2, six setting bytes at 12 to 17 read from the
	 * settings page widgets, a zero at 18 and a check byte at 19. Each setting byte is also copied
	 * into the matching field so the app's state matches what was sent.
	 */
	public void SetConfiguration(){
    	try{
			OutputStream os = _socket.getOutputStream();// 蓝牙连接输出流
		    byte[] buffer = new byte[24];
		    int pos = 0;
		    double temp;
		    int sen=0;
		    
		    buffer[0] = (byte)(0x5a);
		    buffer[1] = (byte)(0x5a);
		    buffer[2] = (byte)(0x5a);
		    buffer[3] = (byte)(0x5a);
		    buffer[4] = (byte)(0x01);
		    buffer[5] = (byte)(0x00);
		    buffer[6] = (byte)(0x00);
		    buffer[7] = (byte)(0x00);
		    buffer[8] = (byte)(0x02);
		    buffer[9] = (byte)(0x00);
		    buffer[10] = (byte)(0x00);
		    buffer[11] = (byte)(0x00);
		    
		    Spinner sp=(Spinner)this.findViewById(R.id.spinnerlanguage);  
		    
		    pos=sp.getSelectedItemPosition();  
		    buffer[12] = (byte)pos; //language
			language = buffer[12];
			
		    sp=(Spinner)this.findViewById(R.id.spinnervoice);  
		    pos=sp.getSelectedItemPosition();  
		    buffer[13] = (byte)pos; //voice
			voice = buffer[13];
		
			SeekBar bar = (SeekBar)this.findViewById(R.id.seekBarstartspeed);
			// The start-speed bar runs from 0 to 100 and its progress is halved; for example,
			// progress 60 sends 30. handler_update reverses this with start_speed * 2, so 30 shows
			// as progress 60 again.
			buffer[14] = (byte) (bar.getProgress() / 2); //start_speed
			start_speed = buffer[14];
			
			ToggleButton tb = (ToggleButton)this.findViewById(R.id.toggleButtonrecord);
			boolean botton = tb.isChecked();
			if (!botton){
				buffer[15] = 0;
			}
			else{
				buffer[15] = 1;
			}
			record = buffer[15];
			
			SeekBar bar1 = (SeekBar)this.findViewById(R.id.seekBarsensitity);
			// Maps progress 0 to 100 onto 0.0 to 4.0 and rounds half up using the tenths digit.
			// For example, progress 63 gives 2.52, which is 25 tenths; 25 % 10 = 5, so sen = 2 + 1
			// = 3. handler_update later shows it as progress 3 * 25 = 75.
			temp = 4.0*(bar1.getProgress()/100.0);
			
			if ((int)(temp * 10) % 10 >= 5){
				sen = ((int)(temp * 10)) / 10 + 1;	
			}
			else{
				sen = ((int)(temp * 10)) / 10;	
			}
			buffer[16] = (byte)sen; //sensititity
			sensitivity = buffer[16];
			
			tb = (ToggleButton)this.findViewById(R.id.toggleButtonbluetooth);
			botton = tb.isChecked();
			if (!botton){
				buffer[17] = 0;
			}
			else{
				buffer[17] = 1;
			}
			bluetooth = buffer[17];
			
		    buffer[18] = 0;
		    // Check byte over the six setting bytes only. The parser checks a settings reply the
		    // same way: payload byte 7 must equal the XOR of payload bytes 0 to 5.
		    buffer[19] = (byte)(buffer[12]^buffer[13]^buffer[14]^buffer[15]^buffer[16]^buffer[17]);
		    buffer[20] = (byte)(0x7f);
		    buffer[21] = (byte)(0x7f);
		    buffer[22] = (byte)(0x7f);
		    buffer[23] = (byte)(0x7f);

		    os.write(buffer);
    	}
    	catch(IOException e){
    	}		
	}
	
	/**
	 * 12-byte frame for command 2: header, command id and trailer, with no length or payload.
	 */
	public void QueryImageInfo(){
    	try{
			OutputStream os = _socket.getOutputStream();// 蓝牙连接输出流
		    byte[] buffer = new byte[12];
		    
		    buffer[0] = (byte)(0x5a);
		    buffer[1] = (byte)(0x5a);
		    buffer[2] = (byte)(0x5a);
		    buffer[3] = (byte)(0x5a);
		    buffer[4] = (byte)(0x02);
		    buffer[5] = (byte)(0x00);
		    buffer[6] = (byte)(0x00);
		    buffer[7] = (byte)(0x00);
		    buffer[8] = (byte)(0x7f);
		    buffer[9] = (byte)(0x7f);
		    buffer[10] = (byte)(0x7f);
		    buffer[11] = (byte)(0x7f);

		    os.write(buffer);// 发送查询命令		    
    	}
    	catch(IOException e){
    	}		
	}	
	
	/**
	 * Same 12-byte shape as QueryImageInfo, with command id 3.
	 */
	public void QueryFirmwareVersion(){
    	try{
			OutputStream os = _socket.getOutputStream();// 蓝牙连接输出流
		    byte[] buffer = new byte[12];
		    
		    buffer[0] = (byte)(0x5a);
		    buffer[1] = (byte)(0x5a);
		    buffer[2] = (byte)(0x5a);
		    buffer[3] = (byte)(0x5a);
		    buffer[4] = (byte)(0x03);
		    buffer[5] = (byte)(0x00);
		    buffer[6] = (byte)(0x00);
		    buffer[7] = (byte)(0x00);
		    buffer[8] = (byte)(0x7f);
		    buffer[9] = (byte)(0x7f);
		    buffer[10] = (byte)(0x7f);
		    buffer[11] = (byte)(0x7f);

		    os.write(buffer);// 发送查询命令
    	}
    	catch(IOException e){
    	}		
	}		
	
	// takes the receive buffer for one thread (1 the reader, 3 the parser) unless the other holds it
	synchronized boolean takeLock(int other, int mine){
		if(lock == other){
			return false;
		}
		lock = mine;
		return true;
	}
	
	/**
	 * Every 10 ms it tries to claim the buffer and handle at most one frame at its front, then
	 * writes 4 to release it. The only exit without that write is the bad-header branch, which
	 * empties the buffer; on the next pass pos is 0, so the parser claims the buffer again and
	 * releases it straight away.
	 */
	Thread AzureParseThread = new Thread(){
	    @Override
		public void run() {
	        // 线程开始
	        // 不断解析接收到的数据
	        while(true){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
	        	
	        	if(takeLock(1, 3)){
	                // Fewer than four bytes cannot hold a header, so the parser releases the
	                // buffer and waits for more data.
	                if (pos < 4){
	                	lock = 4;
	                	continue;
	                }
	                
	                if (bitstream_buffer[0] == 0x5A && bitstream_buffer[1] == 0x5A && bitstream_buffer[2] == 0x5A && bitstream_buffer[3] == 0x5A){
	                	// Little-endian 32-bit value; for example, bytes 02 00 00 00 give command
	                	// 2. The length in bytes 8 to 11 is read the same way.
	                	cmd_id = (bitstream_buffer[4] & 0xff) + ((bitstream_buffer[5] & 0xff) << 8) + ((bitstream_buffer[6] & 0xff) << 16) 
	                			+ ((bitstream_buffer[7] & 0xff) << 24);
	                	packet_len = (bitstream_buffer[8] & 0xff) + ((bitstream_buffer[9] & 0xff) << 8) + ((bitstream_buffer[10] & 0xff) << 16) 
	                			+ ((bitstream_buffer[11] & 0xff) << 24);
	                	// Only command ids 0 to 4 and payloads of at most 25600 bytes (100 * 256)
	                	// are accepted; anything else means the whole buffer is thrown away.
	                	if (cmd_id > 4 || cmd_id < 0 || packet_len < 0 || packet_len > 100 * 256){
	                		pos = 0;
	                		continue;
	                	}
	                		
	                	// A frame needs 12 bytes of header, id and length, plus the payload, plus
	                	// 4 trailer bytes; for example, packet_len 13 needs pos of at least 29. If
	                	// fewer bytes are present, the parser releases the buffer and waits.
	                	if (packet_len + 12 + 4 > pos){
	                		lock = 4;
	                		continue;
	                	}
	                	else{
	                		if (bitstream_buffer[packet_len + 12 + 0] == 0x7f && bitstream_buffer[packet_len + 12 + 1] == 0x7f && bitstream_buffer[packet_len + 12 + 2] == 0x7f && bitstream_buffer[packet_len + 12 + 3] == 0x7f){
	                			// If the frame is not for the awaited command, its payload is
	                			// ignored, but it is still removed from the buffer below.
	                			if (window_r == cmd_id){
	                				for (int i = 12;i < packet_len + 12;i++){
	                					frame_buffer[i - 12] = bitstream_buffer[i];
	                	    		}	
	                				switch (cmd_id){
	                				case 0:
	                					// On command 0, a 4-byte payload makes the parser post
	                					// handler_message, which shows the unavailable-host
	                					// dialog, and the parse thread then returns and ends.
	                					if (packet_len == 4){
	                						handler_message.sendEmptyMessage(0);
	                						return; 
	                					}
	                					// Little-endian signed 16-bit value. The high byte is not
	                					// masked, so its sign is kept; for example, 0x50 0x00
	                					// gives 80. getShort does the same.
	                					speed = (short) ((frame_buffer[0] & 0xff) | (frame_buffer[1] << 8));
	        	                		temperature = (short) ((frame_buffer[2] & 0xff) | (frame_buffer[3] << 8));
	        	                		
	        	                		// Payload bytes 4 to 7, taken low byte first, form IEEE
	        	                		// float bits; this is the same as toFloat. For example, 00
	        	                		// 00 80 3F gives 1.0.
	        	                		int bits = 0x0;
	        	                		for (int i = 0;i < 4;i++) {
	        	                		    bits |= (frame_buffer[i + 4] & 0xFF) << (8 * i);
	        	                		}
	        	                		oil = Float.intBitsToFloat(bits);
	        	                		rpm = (short)((frame_buffer[8] & 0xff) | (frame_buffer[9] << 8));
	        	                		// handler_update treats 0 as off and any other value as on
	        	                		// for the left and right indicators.
	        	                		left = frame_buffer[10];
	        	                		right = frame_buffer[11];
	        	                		language = frame_buffer[12];	 
	                					break;
	                				case 1:
	                					// A settings reply is used only when its payload is not 4
	                					// bytes and no save is waiting (task_setting 0). Payload
	                					// byte 6 is the zero from byte 18 of the sent frame, so it
	                					// is not part of the check.
	                					if (packet_len != 4 && task_setting == 0){
	                						//check sum
	                						if (frame_buffer[7] == (byte)(frame_buffer[0]^frame_buffer[1]^frame_buffer[2]^frame_buffer[3]^frame_buffer[4]^frame_buffer[5])){
	                							String pathString = Environment.getExternalStorageDirectory().getPath();
	            	                			File file = new File(pathString + "/" + "history.dat");
	            	                			
	            	                			// The language is never taken from the device: it
	            	                			// comes from the locally saved g_lang if history.dat
	            	                			// exists, and is 0 otherwise.
	            	                			if(file.exists()){
	            	                				language = (byte) g_lang;
	            	                			}
	            	                			else{
	            	                				language = 0;
	            	                			}
	            	                			voice = frame_buffer[1];
	                							start_speed = frame_buffer[2];
	                							record = frame_buffer[3];
	                							sensitivity = frame_buffer[4];
	                							bluetooth = frame_buffer[5];
	                							
	                							// Value 2 makes the communication thread skip both
	                							// sending and reading while the settings page stays
	                							// open, so the widgets are not overwritten again.
	                							task_setting = 2;
	                						}
	                					}
	            	                	break;
	                				case 2:
	                					frame_len =  packet_len;
	                					// The decoder receives frame_buffer, frame_len and mPixel;
	                					// handler_update then copies mPixel into VideoBit for
	                					// display.
	                					h264.dalDecoder(frame_buffer, frame_len, mPixel);
	                					break;
	                				case 3:
	                					// The firmware version is the first five payload bytes,
	                					// each turned into one char.
	                					ver=""; 
	                					for(int i = 0;i < 5;i++){
	                						ver+=(char)(frame_buffer[i] );
	                					}
	                					break;
	                				default:
	                					break;
	                				}
	        	                	// Posted for every accepted frame, including commands whose
	        	                	// case stores nothing.
	        	                	update_flag = true;
	        	                	handler_update.sendEmptyMessage(0);	        	                	
	                			}
                				// Removes the frame by moving the remaining bytes to the front;
                				// for example, pos 40 with a 29-byte frame moves 11 bytes and
                				// leaves pos at 11.
                				for (int i = packet_len + 12 + 4;i < pos;i++){
                					bitstream_buffer[i - packet_len - 12 - 4] = bitstream_buffer[i];  
                				}	
                				pos = pos - packet_len - 12 - 4;
	                		}
	                		else{
	                			// The trailer is not where the length says it should be. The
	                			// parser looks for the next header from index 4 and treats
	                			// everything before it as this frame; if no header is found, j
	                			// ends at pos and the whole buffer counts as the frame.
	                			int j;
	                			for(j = 4;j < pos;j++){
	                		 		if (bitstream_buffer[j + 0] == 0x5A && bitstream_buffer[j + 1] == 0x5A && bitstream_buffer[j + 2] == 0x5A && bitstream_buffer[j + 3] == 0x5A){
	                		 			break;
	                		 		}
	                			}
                		 		
	                			// Recomputes the payload length from where the next header starts;
	                			// for example, a header found at 100 gives packet_len 84, so bytes
	                			// 12 to 95 are the payload and bytes 96 to 99 stand in the
	                			// trailer's place.
	                			packet_len = j - 12 - 4;
	                		 	
	                	 		// Only image frames are rescued this way, and window_r is not
	                	 		// checked here; any other command's data is simply dropped.
	                	 		if (cmd_id == 2){ //image
                					for (int i = 12;i < packet_len + 12;i++){
                						frame_buffer[i - 12] = bitstream_buffer[i];
                		    		}	
                					frame_len =  packet_len;
                					
        	                		h264.dalDecoder(frame_buffer, frame_len, mPixel);

        	                		update_flag = true;
        	                		handler_update.sendEmptyMessage(0);
	                	 		}
                				// Because packet_len + 16 equals j, this removes exactly the bytes
                				// in front of the next header.
                				for (int i = packet_len + 12 + 4;i < pos;i++){
                					bitstream_buffer[i - packet_len - 12 - 4] = bitstream_buffer[i];  
                				}	
                				pos = pos - packet_len - 12 - 4;
	                		}	
	                	}	                		
	                }else{
	            		// The buffer does not start with a header, so the bytes before the first
	            		// header are dropped; if none is found, k reaches pos and the whole buffer
	            		// is cleared.
	            		int k;
	                	for(k = 0;k < pos;k++){
	                		 if (bitstream_buffer[k + 0] == 0x5A && bitstream_buffer[k + 1] == 0x5A && bitstream_buffer[k + 2] == 0x5A && bitstream_buffer[k + 3] == 0x5A){
	                			 break;
	                		 }
	                	}
	                	for (int i = k;i < pos;i++){
		                	bitstream_buffer[i - k] = bitstream_buffer[i];	                		
	                	}
	                	pos -= k;
	                }
                	// Releases the buffer so the reader's takeLock(3, 1) can succeed.
                	lock = 4;
	        	}
	        }
		}
	};	

	/**
	 * Every 50 ms it first waits for the socket and opens its input stream once; after that, each
	 * pass sends the query for the current page and then reads until no data has arrived for about
	 * 5 ms. All received bytes are appended to bitstream_buffer under the lock handshake.
	 */
	Thread AzureCommunicationThread  = new Thread(){
	    @Override
		public void run() {
	        // 线程开始
	        // 不断接收数据
	        byte[] temp_buffer = new byte[40*1024];

	        
	        while(true){		
				try {
					Thread.sleep(50);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
		    	if(!bBluetoothConnected)
		    	{
		    		finish();
		    		return;
		    	} 
	        	if(_socket != null && !bThread)
	        	{
	
	        		try
	        		{
	        			is = MainActivity._socket.getInputStream();
	        		}
	        		catch(IOException e)
	        		{
	        			// If the input stream cannot be opened, the user gets the error toast and
	        			// break leaves the outer loop, so the thread ends.
	        			handler_error.sendEmptyMessage(0);
	        			break;
	        		}
	        		bThread = true;
	        	}
        		else{
        			if(bThread){  //开始发送命令
        				
        				//Define querying method for different pages
	                    switch (currentIndex){
	                    	// Setting task_setting to 0 on every page except the settings page
	                    	// means that going back to settings always asks the device for fresh
	                    	// values.
	                    	case 0:
	                    		window_r = 0;
	                    		task_setting = 0;
	                    		QueryOBDInfo(); 
	                    		break;
	                    	case 1:
	                    		window_r = 1;
	                    		// One send per pass, chosen by the handshake state. State 2 uses
	                    		// continue to skip the read loop entirely.
	                    		if (task_setting == 0){
	                    			QuerySettingInfo(); 
	                    		}
	                    		else if (task_setting == 1){
	                    			SetConfiguration();
	                    			task_setting = 3; // task_setting = 3, the setting has been sent, waiting for ACK, task_setting = 0, the ACK has been got
	                    		}
	                    		else if (task_setting == 3){
	                    			QuerySettingInfo();
	                    			task_setting = 0;
	                    		}
	                    		else{
	                    			continue; // settings received, nothing to send or read
	                    		}
	                    		break;
	                    	case 2:
	                    		window_r = 2;
	                    		task_setting = 0;
	                    		try	{
	                    			QueryImageInfo(); 
									// Adds 30 ms to the 50 ms loop sleep, so image queries are
									// sent at most about every 80 ms.
									Thread.sleep(30); // increase the query interval
								}
	                    		catch (InterruptedException e){
									e.printStackTrace();
								}
	                    		break;
	                    	case 3:
	                    		window_r = 3;	
	                    		task_setting = 0;
	                    		QueryFirmwareVersion();
	                    		break;
	                    }
	                    
	                    // Keeps reading as long as data keeps coming; the first gap of about 5 ms
	                    // breaks out so the next query can be sent.
	                    while(true){
	                    	try{
	                    		// Five polls with 1 ms sleeps between them make up the roughly 5
	                    		// ms gap.
	                    		int timeout = 5;
	                    		
	                    		timeout_flag = 0;
	                    		
	    		            	while(true){
	    		            		if (is.available() != 0){
	    		            			break;
	    		            		}
	    		            		
	    		            		Thread.sleep(1); // sleep 1ms  
	    		            		timeout--;
	    		            		if (timeout == 0){
	    		            			timeout_flag = 1;
	    		            			break;
	    		            		}
	    		            	}
	    		            	
	    		            	if (timeout_flag == 1){ // timeout processing
	    		            		times++;
	    		            		// Each timeout ends a pass, and each pass begins with a 50 ms
	    		            		// sleep, so 200 in a row means about 200 * 55 ms, or roughly
	    		            		// 11 s, with no reply before the timeout dialog appears.
	    		            		if (times == 200){
		    		            		handler_message_timeout.sendEmptyMessage(0);
		    		            		
		    		            		return;
	    		            		}
	    		            		
	    		            		break;
	    		            	}
	    		            	
	    		            	times = 0;
	    		            	//read the data in to buffer, no more than the space left in bitstream_buffer
	    		            	int space = bitstream_buffer.length - 3 - pos;
	    		            	if (space <= 0){
	    		            		Thread.sleep(1);
	    		            		continue;
	    		            	}
	                        	// The blocking read goes into temp_buffer before the lock is
	                        	// taken, so waiting on the socket never keeps the parser away from
	                        	// bitstream_buffer.
	                        	num = is.read(temp_buffer, 0, Math.min(temp_buffer.length, space));
	                        	
		            			// Spins while the parser holds the buffer (lock 3); any other
		            			// value lets the reader claim it.
		            			while(!takeLock(3, 1)){
		            				Thread.sleep(1);
		            			}	

	                        	for (int i = 0;i < num;i++){
	                        		bitstream_buffer[pos + i] = temp_buffer[i];
	                        	}
	                        	
	                        	pos += num;
	                        	// Releasing with 2 lets the parser claim the buffer on its next 10
	                        	// ms pass.
	                        	lock = 2;
	                    	}
	                    	catch(IOException e){
	                    		// A read failure shows the error toast and ends the communication
	                    		// thread.
	                    		handler_error.sendEmptyMessage(0);
	                    		return;
	                    	}
							 catch (InterruptedException e1) {
								e1.printStackTrace();
								break;
							}
	                    }
	        			
        			}
        		}
	        }
	    }
	};	
    
	/**
	 * Decoded device values: the parse thread writes them, handler_update reads them, and
	 * SetConfiguration also writes the six settings.
	 */
	byte language;
	byte voice;
	byte start_speed;
	byte record;
	byte sensitivity;
	byte bluetooth;
	float oil;
	short speed;
	short rpm;
	byte left;
	byte right;
	short temperature;
	 String ver;
	    
    /**
     * Posted when the device sends a 4-byte reply to command 0. It shows the unavailable-host
     * dialog in the language chosen by g_lang, and confirming it closes the activity.
     */
    Handler handler_message = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	super.handleMessage(msg);
        	if(g_lang == 0){
		        new AlertDialog.Builder(MainActivity.this).setTitle("智驾提示").setMessage("主机蓝牙处于不可用状态!\n1.请确认主机未连接电脑\n2.请确认主机蓝牙功能开启\n3.请重启应用!").setPositiveButton("确定",new DialogInterface.OnClickListener() {
		            
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        }).show();
        	}
        	else{
		        new AlertDialog.Builder(MainActivity.this).setTitle("Intelligent Driving Tips").setMessage("The host of Bluetooth in an unusable state!\n1.Please make sure that the host is not connected computer\n2.Please confirm the host Bluetooth enabled\n3.Please restart the application!").setPositiveButton("Sure",new DialogInterface.OnClickListener() {
		            
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        }).show();	
        	}
        };	
    };
    
    /**
     * Posted after 200 consecutive read timeouts; confirming the dialog closes the activity.
     */
    Handler handler_message_timeout = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	super.handleMessage(msg);
        	if(g_lang == 0){
		        new AlertDialog.Builder(MainActivity.this).setTitle("智驾提示").setMessage("蓝牙连接超时，请重启应用!").setPositiveButton("确定",new DialogInterface.OnClickListener() {
		            
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        }).show();
        	}
        	else{
		        new AlertDialog.Builder(MainActivity.this).setTitle("Intelligent Driving Tips").setMessage("Bluetooth connection timeout, please restart the application!").setPositiveButton("Sure",new DialogInterface.OnClickListener() {
		            
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        }).show();        		
        	}
        };	
    };
    
    /**
     * Shows a short toast only. Every caller also ends the communication thread right afterwards.
     */
    Handler handler_error = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	super.handleMessage(msg);
        	Toast.makeText(MainActivity.this, "出错了", Toast.LENGTH_SHORT).show();
        };	
    };
    
    /**
     * Created during field initialization on the UI thread, so handleMessage runs there and can
     * touch views. It refreshes only the page given by currentIndex at the time the message is
     * handled.
     */
    Handler handler_update = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	super.handleMessage(msg);
        	if (update_flag == true){
        		update_flag = false;
        		
        		switch (currentIndex){
        			case 0:
        				TextView tv = (TextView)findViewById(R.id.entry1);
		        		TextView tv1 = (TextView)findViewById(R.id.entry2);
		        		TextView tv2 = (TextView)findViewById(R.id.entry3);
		        		TextView tv3 = (TextView)findViewById(R.id.entrymile);
		        		TextView tv4 = (TextView)findViewById(R.id.entryleft);
		        		TextView tv5 = (TextView)findViewById(R.id.entryright);
		        		String str; 
		        		String str1; 
		        		String str2; 
		        		String str3; 
			            
		        		// Values at or above 900 (9000 for rpm) are shown as "E".
		        		if (speed < 900){
		        			str = String.valueOf(speed);
		        		}
		        		else{
		        			str = "E";
		        		}
		        		
			            if (temperature < 900){
			            	str1 = String.valueOf(temperature);
		        		}
		        		else{
		        			str1 = "E";
		        		}	   
			            
			            if (oil < 900){
			            	str2 = String.valueOf(oil);
		        		}
		        		else{
		        			str2 = "E";
		        		}	
			            
			            if (rpm < 9000){
			            	str3 = String.valueOf(rpm);
		        		}
		        		else{
		        			str3 = "E";
		        		}
			            
			            tv.setText(str);
			            tv1.setText(str1);
			            tv2.setText(str2);
			            tv3.setText(str3);
			            
			            
			            // Speed colour: above 120 red, from 81 to 120 yellow, otherwise green.
			            if (speed > 120){
			            	tv.setTextColor(Color.RED); 
			            }
			            else if (speed > 80){
			            	tv.setTextColor(Color.YELLOW); 
			            }
			            else{
			            	tv.setTextColor(Color.GREEN); 
			            }	
			            
			            if (rpm > 5000){
			            	tv3.setTextColor(Color.RED); 
			            }
			            else{
			            	tv3.setTextColor(Color.GREEN); 
			            }		
			            
			            if (temperature > 80){
			            	tv1.setTextColor(Color.RED); 
			            }
			            else{
			            	tv1.setTextColor(Color.GREEN); 
			            }		
			            
			            if (oil > 80.0f){
			            	tv2.setTextColor(Color.RED); 
			            }
			            else{
			            	tv2.setTextColor(Color.GREEN); 
			            }
			            
			            if (left == 0){
			            	tv4.setBackgroundResource(R.drawable.left_off);
			            }
			            else{
			            	tv4.setBackgroundResource(R.drawable.left_on);
			            }	
			            
			            if (right == 0){
			            	tv5.setBackgroundResource(R.drawable.right_off);
			            }
			            else{
			            	tv5.setBackgroundResource(R.drawable.right_on);
			            }        				
        				break;
        			case 1:
			            Spinner sp=(Spinner)findViewById(R.id.spinnerlanguage);  
			            sp.setSelection(language);  
			            sp=(Spinner)findViewById(R.id.spinnervoice);  
			            sp.setSelection(voice);  
			            SeekBar bar = (SeekBar)findViewById(R.id.seekBarstartspeed);
			            // (start_speed * 5) / 250.0 * 100 works out to start_speed * 2; for
			            // example, 30 gives progress 60.
			            bar.setProgress((int)((start_speed * 5)/ 250.0 * 100));  
			            ToggleButton tb = (ToggleButton)findViewById(R.id.toggleButtonrecord); //Switch button
			            if(record == 1) {tb.setChecked(true);}
			            else {tb.setChecked(false);}
			            SeekBar bar1 = (SeekBar)findViewById(R.id.seekBarsensitity);
			            // Sensitivity 0 to 4 becomes progress 0, 25, 50, 75 or 100.
			            bar1.setProgress(sensitivity * 25);  
			            tb = (ToggleButton)findViewById(R.id.toggleButtonbluetooth);
			            if(bluetooth == 1) {tb.setChecked(true);}
			            else {tb.setChecked(false);}
			            
        				break;
        			case 2:
        				// copyPixelsFromBuffer moves the buffer's position forward, so rewind is
        				// needed for the next frame's copy to start at byte 0 again.
        				VideoBit.copyPixelsFromBuffer(WarpBuffer); 
        				WarpBuffer.rewind();
        				if (VideoBit != null){
        					// Uses matrix to make a scaled copy, 640x480 for a 320x240 frame.
        					Bitmap resizeBmp  = Bitmap.createBitmap(VideoBit, 0, 0, VideoBit.getWidth(), 
        											VideoBit.getHeight(), matrix,true); 
        					
        					myView.setImageBitmap(resizeBmp);
        					cv = new Canvas(resizeBmp);
        					// Draws a red 3-pixel horizontal line at y = 244, from x = 100 to x =
        					// 540, onto the same bitmap object the ImageView was just given.
        					cv.drawLine(100, 244, 540, 244, mPaint);

        					myView.setVisibility(View.VISIBLE);
        				}
        				break;
	        			case 3:
		        		TextView version = (TextView)findViewById(R.id.firmwareid);       
		                version.setText(ver);
		                break;
        		}	
        	}
        };	
    };    
    
	/**
	 * Closes the socket, turns off the phone's Bluetooth adapter, and ends the process, which also
	 * stops the two endless worker threads.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if(_socket != null){
			try {
				_socket.close();
			}
			catch(IOException e){}
		}
		
		_bluetooth.disable();
		
		System.exit(0);
	}
	
	//After pressing the button, change display for the selected page
	public void OnClickStatusButton(View v){
		// currentIndex is set before the page changes, so the next pass of the communication
		// thread already sends this page's query; onPageSelected then runs the same tab update
		// again.
		currentIndex = 0;
		resetTabBtn();
		
    	if(g_lang == 0){
    		((ImageButton) mTabBtnStatus.findViewById(R.id.btn_tab_bottom_weixin)).setImageResource(R.drawable.tab_find_frd_pressed);
    	}
    	else{
    		((ImageButton) mTabBtnStatus.findViewById(R.id.btn_tab_bottom_weixin)).setImageResource(R.drawable.tab_find_frd_pressed_en);
    	}
		
        mViewPager.setCurrentItem(0);
	}	
	public void OnClickSettingButton(View v){
		// Same as OnClickStatusButton for the settings page.
		currentIndex = 1;
		resetTabBtn();
		
    	if(g_lang == 0){
    		((ImageButton) mTabBtnSetting.findViewById(R.id.btn_tab_bottom_friend))
            .setImageResource(R.drawable.tab_settings_pressed);
    	}
    	else{
    		((ImageButton) mTabBtnSetting.findViewById(R.id.btn_tab_bottom_friend))
            .setImageResource(R.drawable.tab_settings_pressed_en);
    	}
		
        mViewPager.setCurrentItem(1);
	}
	
	int unturn = 0;
	/**
	 * Toggles a mirror of the status table around its vertical axis; unturn records whether it is
	 * currently mirrored.
	 */
	public void OnClickturnButton(View v){
		if(unturn == 0){
			TableLayout tView = (TableLayout)first.findViewById(R.id.ly_main_weixin);
			tView.setRotationY(180.0f);
			unturn = 1;
		}
		else{
			TableLayout tView = (TableLayout)first.findViewById(R.id.ly_main_weixin);
			tView.setRotationY(0.0f);
			unturn = 0;
		}
				
	}	
	public void OnClickSaveButton(View v){
		int pos=0;  
        Spinner sp=(Spinner)this.findViewById(R.id.spinnerlanguage);  
        pos=sp.getSelectedItemPosition();  
        
        // The locale and labels change only when the spinner's choice differs from the current
        // g_lang.
        if(pos == 0 && g_lang != 0){
        	g_lang = 0;
        	updateLange(Locale.CHINESE);	
        	System.out.println(Locale.CHINESE);
        }
        else if(pos == 1 && g_lang != 1){
        	g_lang = 1;
        	updateLange(Locale.ENGLISH);
        	System.out.println(Locale.ENGLISH);
        }
        
        //Operate the file
        String pathString = Environment.getExternalStorageDirectory().getPath();
		File file = new File(pathString + "/" + "history.dat");
		
		//If file exists, then delete
		if(file.exists()) {
			// Deleting the file first means it holds exactly one byte afterwards, even though it
			// is then opened in append mode.
			file.delete();
		}
		
		try {
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file,true);
			// write(int) stores only the low 8 bits, which is enough for 0 or 1; initView reads it
			// back as Buffer[0].
			out.write(g_lang);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Makes the communication thread send SetConfiguration on its next pass, as long as the
		// settings page is still current.
		task_setting = 1;
	}	
	
    /**
     * Changes the resource locale and then reloads every visible label; the voice spinner's
     * position is read first because refresh replaces its adapter.
     */
    private void updateLange(Locale local){
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		config.locale = local;
		DisplayMetrics dm = resources.getDisplayMetrics();
		resources.updateConfiguration(config, dm);
        Spinner sp=(Spinner)this.findViewById(R.id.spinnervoice);         
        int p=sp.getSelectedItemPosition();  
        refresh(p);
	}
    
	/**
	 * Changes the locale only, without touching any view; initView uses it before the pages are
	 * inflated.
	 */
	private void localeLange(Locale local){
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		config.locale = local;
		DisplayMetrics dm = resources.getDisplayMetrics();
		resources.updateConfiguration(config, dm);
	}
    
	/**
	 * Views that were already inflated keep their old text when the locale changes, so every label
	 * is reset from its string resource here.
	 */
	private void refresh(int p) {
		Spinner sp=(Spinner)this.findViewById(R.id.spinnervoice);  
		// The alarm choices are loaded again in the new locale, and the saved position p is
		// restored.
		ArrayAdapter<CharSequence> adapter2= ArrayAdapter.createFromResource(this, R.array.alarm,android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		sp.setAdapter(adapter2);
		sp.setSelection(p, true);

		TextView textView = (TextView)this.findViewById(R.id.lablelanguage);
		textView.setText(R.string.languagelable);
		textView = (TextView)this.findViewById(R.id.lablealarm);
		textView.setText(R.string.alarmlable);
		textView = (TextView)this.findViewById(R.id.lablestartspeed);
		textView.setText(R.string.startspeedlable);
		textView = (TextView)this.findViewById(R.id.lablerecord);
		textView.setText(R.string.recordlable);
		textView = (TextView)this.findViewById(R.id.lablesensitity);
		textView.setText(R.string.sensititylable);
		textView = (TextView)this.findViewById(R.id.lablebluetooth);
		textView.setText(R.string.bluetoothlable);
		
		Button button = (Button)this.findViewById(R.id.buttonsave);
		button.setText(R.string.save);
		button = (Button)this.findViewById(R.id.buttonturn);
		button.setText(R.string.turn);

		TextView title = (TextView)first.findViewById(R.id.title_bar_01);
		title.setText(R.string.app_name);
		TextView title1 = (TextView)second.findViewById(R.id.title_bar_02);
		title1.setText(R.string.app_name);
		TextView title2 = (TextView)third.findViewById(R.id.title_bar_03);
		title2.setText(R.string.app_name);
		TextView title3 = (TextView)fourth.findViewById(R.id.title_bar_04);
		title3.setText(R.string.app_name);
		
		textView = (TextView)this.findViewById(R.id.lablespeed);
		textView.setText(R.string.speedlable);
		
		textView = (TextView)first.findViewById(R.id.lablerotationspeed);
		textView.setText(R.string.rotationspeedlable);
		
		textView = (TextView)first.findViewById(R.id.labletemperature);
		textView.setText(R.string.temperaturelable);
		
		textView = (TextView)first.findViewById(R.id.lableoil);
		textView.setText(R.string.oillable);		
		
		textView = (TextView)first.findViewById(R.id.lableleft);
		textView.setText(R.string.leftlable);
		
		textView = (TextView)first.findViewById(R.id.lableright);
		textView.setText(R.string.rightlable);	
		
    	// Because saving happens from the settings page, the settings tab is drawn pressed and the
    	// other three normal.
    	if(g_lang == 0){
    		((ImageButton) mTabBtnStatus.findViewById(R.id.btn_tab_bottom_weixin)).setImageResource(R.drawable.tab_find_frd_normal);
    		((ImageButton) mTabBtnSetting.findViewById(R.id.btn_tab_bottom_friend))
            .setImageResource(R.drawable.tab_settings_pressed);
	        ((ImageButton) mTabBtnCalibration.findViewById(R.id.btn_tab_bottom_contact))
	        .setImageResource(R.drawable.tab_address_normal);
	        ((ImageButton) mTabBtnAbout.findViewById(R.id.btn_tab_bottom_setting))
	                .setImageResource(R.drawable.tab_weixin_normal);
        	
    	}
    	else{
    		((ImageButton) mTabBtnStatus.findViewById(R.id.btn_tab_bottom_weixin)).setImageResource(R.drawable.tab_find_frd_normal_en);
    		((ImageButton) mTabBtnSetting.findViewById(R.id.btn_tab_bottom_friend))
            .setImageResource(R.drawable.tab_settings_pressed_en);
	        ((ImageButton) mTabBtnCalibration.findViewById(R.id.btn_tab_bottom_contact))
	        .setImageResource(R.drawable.tab_address_normal_en);
	        ((ImageButton) mTabBtnAbout.findViewById(R.id.btn_tab_bottom_setting))
	                .setImageResource(R.drawable.tab_weixin_normal_en);

    	}	
    	
    	textView = (TextView)fourth.findViewById(R.id.lableproductinformation);
		textView.setText(R.string.productinformationlable);
    	textView = (TextView)fourth.findViewById(R.id.lablesn);
		textView.setText(R.string.snlable);
    	textView = (TextView)fourth.findViewById(R.id.lablefirmwareinformation);
		textView.setText(R.string.firmwareinformationlable);
    	textView = (TextView)fourth.findViewById(R.id.lablecompanyinformation);
		textView.setText(R.string.companyinformationlable);
    	textView = (TextView)fourth.findViewById(R.id.lablename);
		textView.setText(R.string.namelable);
    	textView = (TextView)fourth.findViewById(R.id.lablecompanyname);
		textView.setText(R.string.companynamelable);
    	textView = (TextView)fourth.findViewById(R.id.lableweb);
		textView.setText(R.string.weblable);
    	textView = (TextView)fourth.findViewById(R.id.lableemail);
		textView.setText(R.string.emaillable);
	}

	public void OnClickCalibrationButton(View v){
		currentIndex = 2;
		resetTabBtn();
		
    	if(g_lang == 0){
    		((ImageButton) mTabBtnCalibration.findViewById(R.id.btn_tab_bottom_contact))
	        .setImageResource(R.drawable.tab_address_pressed);
    	}
    	else{
    		((ImageButton) mTabBtnCalibration.findViewById(R.id.btn_tab_bottom_contact))
	        .setImageResource(R.drawable.tab_address_pressed_en);
    	}
        mViewPager.setCurrentItem(2);
	}	

	public void OnClickAboutButton(View v){
		currentIndex = 3;
		resetTabBtn();
		
    	if(g_lang == 0){
    		((ImageButton) mTabBtnAbout.findViewById(R.id.btn_tab_bottom_setting))
                    .setImageResource(R.drawable.tab_weixin_pressed);
    	}
    	else{
    		((ImageButton) mTabBtnAbout.findViewById(R.id.btn_tab_bottom_setting))
            .setImageResource(R.drawable.tab_weixin_pressed_en);
    	}
        mViewPager.setCurrentItem(3);
	}
	
	/**
	 * Reads a little-endian signed short with the low byte at index; for example, {0x34, 0x12}
	 * gives 0x1234.
	 */
	public static short getShort(byte[] b, int index) {
		return (short) (((b[index + 1] << 8) | b[index + 0]&0xff));
	}	

	/**
	 * Bytes 0 to 3, low byte first, become IEEE float bits; for example, {0x00, 0x00, 0x80, 0x3F}
	 * gives 1.0f.
	 */
	public static float toFloat(byte[] b) { 
		int bits = 0x0;
		for (int i = 0;i < 4;i++) {
		    bits |= (b[i] & 0xFF) << (8 * i);
		}
		return Float.intBitsToFloat(bits);
	}
	
	//reset tab buttons
	protected void resetTabBtn()
	{
    	// Draws all four tabs in their normal image for the current language; callers then draw
    	// one of them pressed.
    	if(g_lang == 0){
    		((ImageButton) mTabBtnStatus.findViewById(R.id.btn_tab_bottom_weixin)).setImageResource(R.drawable.tab_find_frd_normal);
	        ((ImageButton) mTabBtnSetting.findViewById(R.id.btn_tab_bottom_friend))
	                .setImageResource(R.drawable.tab_settings_normal);
	        ((ImageButton) mTabBtnCalibration.findViewById(R.id.btn_tab_bottom_contact))
	                .setImageResource(R.drawable.tab_address_normal);
	        ((ImageButton) mTabBtnAbout.findViewById(R.id.btn_tab_bottom_setting))
	                .setImageResource(R.drawable.tab_weixin_normal);
    	}
    	else{
    		((ImageButton) mTabBtnStatus.findViewById(R.id.btn_tab_bottom_weixin)).setImageResource(R.drawable.tab_find_frd_normal_en);
	        ((ImageButton) mTabBtnSetting.findViewById(R.id.btn_tab_bottom_friend))
	                .setImageResource(R.drawable.tab_settings_normal_en);
	        ((ImageButton) mTabBtnCalibration.findViewById(R.id.btn_tab_bottom_contact))
	                .setImageResource(R.drawable.tab_address_normal_en);
	        ((ImageButton) mTabBtnAbout.findViewById(R.id.btn_tab_bottom_setting))
	                .setImageResource(R.drawable.tab_weixin_normal_en);

    	}
	}
	
	/**
	 * Order matters: find the tab bars, load the saved language, apply the locale, inflate the
	 * four pages, set up the decoder and the seek bars, and finally create mAdapter for onCreate
	 * to attach.
	 */
	private void initView()
	{
		mTabBtnStatus = (LinearLayout) findViewById(R.id.id_tab_bottom_weixin);
	    mTabBtnSetting = (LinearLayout) findViewById(R.id.id_tab_bottom_friend);
	    mTabBtnCalibration = (LinearLayout) findViewById(R.id.id_tab_bottom_contact);
	    mTabBtnAbout = (LinearLayout) findViewById(R.id.id_tab_bottom_setting);
	    
        String pathString = Environment.getExternalStorageDirectory().getPath();
    	File file = new File(pathString + "/" + "history.dat");
		
		if(file.exists()) {
			try {  
                byte[] Buffer = new byte[2];  
                FileInputStream in = new FileInputStream(file);  
                // Reads up to two bytes but uses only the first; an empty file leaves g_lang at 0.
                int len = in.read(Buffer);
                in.close();
                
                if(len > 0){
	                g_lang = Buffer[0];
                }
                
				} catch (IOException e) {
					e.printStackTrace();
				} 
		}
		
	    if (g_lang == 0){
	    	localeLange(Locale.CHINESE);
	    }
	    else{
	    	// For English, the tab images switch to the _en set, with the status tab drawn
	    	// pressed.
	    	localeLange(Locale.ENGLISH);
	    	
	    	((ImageButton) mTabBtnStatus.findViewById(R.id.btn_tab_bottom_weixin)).setImageResource(R.drawable.tab_find_frd_pressed_en);	
	    	((ImageButton) mTabBtnSetting.findViewById(R.id.btn_tab_bottom_friend))
	        .setImageResource(R.drawable.tab_settings_normal_en);
	    	((ImageButton) mTabBtnCalibration.findViewById(R.id.btn_tab_bottom_contact))
	        .setImageResource(R.drawable.tab_address_normal_en);
	    	((ImageButton) mTabBtnAbout.findViewById(R.id.btn_tab_bottom_setting))
	                .setImageResource(R.drawable.tab_weixin_normal_en);
	    	
	    }

	    // Pages are inflated with no parent; mAdapter adds each one to the ViewPager when it is
	    // needed.
	    first = mInflater.inflate(R.layout.main_tab_01, null);
	    second = mInflater.inflate(R.layout.main_tab_02, null);
	    third = mInflater.inflate(R.layout.main_tab_03, null);
	    fourth= mInflater.inflate(R.layout.main_tab_04, null);
	    
        mViews = new ArrayList<View>();
        mViews.add(first);
        mViews.add(second);
        mViews.add(third);
        mViews.add(fourth);
     
        mTabStatus =  (TableLayout) first.findViewById(R.id.ly_main_weixin);
        
        // The image view on the third page starts with a fixed placeholder bitmap until the first
        // video frame is decoded.
        myView = (ImageView) third.findViewById(R.id.imageView1);  
        res = getResources();
        bm = BitmapFactory.decodeResource(res, R.drawable.test); 
        myView.setImageBitmap(bm);
        myView.setVisibility(View.VISIBLE);
        
        mPaint = new Paint(); 
        mPaint.setColor(Color.RED); 
        mPaint.setStrokeWidth(3); 
        
        TBrecord = (ToggleButton)second.findViewById(R.id.toggleButtonrecord);
        TBbluetooth = (ToggleButton)second.findViewById(R.id.toggleButtonbluetooth);
        
	    h264 = new H264Android();
	    // The decoder is set up for 320x240, the same size as mPixel and VideoBit.
	    decoder = h264.initDecoder(320, 240);
	    
	    try {
	    	// Mode "rw" creates the files if they do not exist; any failure is only printed.
	    	raf = new RandomAccessFile(fp, "rw");
	    	raf0 = new RandomAccessFile(fp0, "rw");
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
		seekBar = (SeekBar)second.findViewById(R.id.seekBarstartspeed);
		description = (TextView)second.findViewById(R.id.startspeedtext);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			int valus;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			// On release the label snaps to the nearest multiple of 5, with remainders of 3 and 4
			// rounding up; for example, 142 becomes 140 and 143 becomes 145.
			if(valus % 5 > 2)
					valus = (valus / 5 + 1) * 5;
			else
					valus = valus / 5 * 5;
				description.setText(valus+" Km/h");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				description.setText(valus+" Km/h");
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// The label maps progress 0 to 100 onto 50 to 300 km/h; for example, 37 gives 92 +
				// 50 = 142. SetConfiguration sends progress / 2 rather than this label.
				valus = (int)(250*(progress/100.0))+50;
				description.setText(valus+" Km/h");
			}
		});
		
		seekBar1 = (SeekBar)second.findViewById(R.id.seekBarsensitity);
		description1 = (TextView)second.findViewById(R.id.sentext);

		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			int valus;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				description1.setText(valus+" L");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				description1.setText(valus+" L");
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				double temp;
				
				// Uses the same half-up rounding as SetConfiguration, so the label always shows
				// the exact value 0 to 4 that will be sent.
				temp = 4.0*(progress/100.0);
				
				if ((int)(temp * 10) % 10 >= 5){
						valus = ((int)(temp * 10)) / 10 + 1;	
				}
				else{
						valus = ((int)(temp * 10)) / 10;	
				}
				description1.setText(valus+" L");
			}
		});

        // A fixed list of four views. instantiateItem adds the stored view and also returns it as
        // the key, which is why isViewFromObject can compare by identity; destroyItem only
        // detaches the view, so it is reused later.
        mAdapter = new PagerAdapter() {
 
            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                container.removeView(mViews.get(position));
            }
 
            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                View view = mViews.get(position);
                container.addView(view);
                return view;
            }
 
            @Override
            public boolean isViewFromObject(View arg0, Object arg1)
            {
                return arg0 == arg1;
            }
 
            @Override
            public int getCount()
            {
                return mViews.size();
            }
        };
 

	}
}
