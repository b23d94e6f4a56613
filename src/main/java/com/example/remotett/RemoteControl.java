/*
 * Remote-controls 24 relays and one extra on/off flag over a TCP socket that carries one JSON-like
 * text command per line. Three workers share this activity's fields. The Client thread owns the
 * socket and writes whatever SendMsg has queued. runnable2 reads lines and hands each one to
 * scHandler on the UI thread. The handler timer queues a heartbeat or a login. The steps run in a
 * fixed order: a checkinok reply triggers an isOL query, an online reply triggers an aa02 state
 * request, and the parsed state reply fills the buttons and sets flag_read, which lets button
 * changes be sent as aa01 commands.
 */
package com.example.remotett;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The activity is also the click listener for the raw-send and set buttons. Its own monitor guards
 * the outgoing buffer shared by SendMsg and the Client thread.
 */
public class RemoteControl extends Activity implements View.OnClickListener {
	
	public EditText edtinput2;
	public EditText edtmsgcontent;	// 信息内容
	public EditText edtreccontent;	// 接收信息内容
	
	CheckBox bt_cl;
	TextView tx_relay1,tx_relay2,tx_relay3,tx_relay4,tx_relay5,tx_relay6,
			 tx_relay7,tx_relay8,tx_relay9,tx_relay10,tx_relay11,tx_relay12,
			 tx_relay13,tx_relay14,tx_relay15,tx_relay16,tx_relay17,tx_relay18,
			 tx_relay19,tx_relay20,tx_relay21,tx_relay22,tx_relay23,tx_relay24;
	ToggleButton bt_relay1,bt_relay2,bt_relay3,bt_relay4,bt_relay5,bt_relay6,
			     bt_relay7,bt_relay8,bt_relay9,bt_relay10,bt_relay11,bt_relay12,
			     bt_relay13,bt_relay14,bt_relay15,bt_relay16,bt_relay17,bt_relay18,
			     bt_relay19,bt_relay20,bt_relay21,bt_relay22,bt_relay23,bt_relay24;
	/**
	 * Bytes 0 to 2 hold relays 1 to 24, one bit each, lowest bit first: relay 1 is bit 0 of byte 0
	 * and relay 9 is bit 0 of byte 1. Byte 3 mirrors bt_cl as 0 or 1. Only indices 0 to 3 are read
	 * or written here.
	 */
	byte RelayState[]= new byte[100]; //继电器状态
	public Button btnSend;
	public Button btnSet;		// 设置
	public Button btnSend2;	// 发送2
	/**
	 * Assigned at the end of onCreate and bound to the main thread, so handleMessage may touch
	 * views.
	 */
	public Handler scHandler; 	// 用来显示消息
	public String content = "";	// 信息内容
	public SharedPreferences sp;// 设备配置
	public SharedPreferences sp2;// 继电器名称
	// 连接服务器的参数
	public String ip="203.0.113.10";		// 首地址IP
	public String localid="5531"; 			// 设备ID
	public String localpwd="DEVICE_KEY"; 	// 设备密码
	public String remoteid="5533"; 			// 遥控板ID
	public String sendmsg;
	public int port=8181; 	 				// 端口号
	/**
	 * A null socket tells the Client loop to open a new connection on its next pass.
	 */
	public Socket socket = null   ;
	/**
	 * Volatile because the reader thread keeps comparing its snapshot with this field to notice
	 * that the Client has replaced or dropped the stream.
	 */
	public volatile BufferedReader in = null;
	public BufferedWriter writer;
	/**
	 * Heartbeat period in milliseconds: 20000 gives one beat or checkin every 20 seconds.
	 */
	public int TIME=20000; 
	/**
	 * Set to 1 by the reader when checkinok arrives, and back to 0 on a write failure or in
	 * onDestroy. The timer uses it to choose beat over checkin.
	 */
	public int flag_login = 0;
	/**
	 * One-shot flag: the reader sets it and the UI handler clears it after showing the connected
	 * label once.
	 */
	public int flag_login2 = 0; //连接状态
	public int flag_data = 0;
	/**
	 * One-shot flag like flag_login2, for the device-online label.
	 */
	public int flag_online = 0;
	/**
	 * Stays 0 until the first aa02 state reply has been applied to the buttons. While it is 0 the
	 * toggle listeners change RelayState but send nothing.
	 */
	public int flag_read = 0;
	/**
	 * 1 while sendmsg holds text the Client thread has not yet taken. Volatile because the Client
	 * polls it outside the monitor.
	 */
	public volatile int flag_send = 0;
	public volatile int flag_run = 1;	// 界面关闭时清零，收发线程随之结束
	public int tempreture=16; 
	public String hum_rec;
	public String temp_rec;
	public TextView edttemp,txhum_re,txtemp_re,txstate,txonline;
	/**
	 * start is the index of the first character of the "C" value in the line being parsed by
	 * scHandler.
	 */
	public int start=0,end=0;
	// 发送心跳包
	Handler handler = new Handler();  	
	/**
	 * It re-posts itself before sending, so the timer keeps running even if SendMsg throws. The
	 * first run comes TIME after onCreate; the Client sends its own checkin right after
	 * connecting.
	 */
	Runnable runnable = new Runnable() {  		 
      @Override  
      public void run() {  
      // handler自带方法实现定时器  
      try {  
          handler.postDelayed(this, TIME);  
          if(flag_login==1){
        	  SendMsg("{\"M\":\"beat\"}\r\n");
          }
          else
          {
        	  SendMsg("{\"M\":\"checkin\",\"ID\":\""+localid+"\",\"K\":\""+localpwd+"\"}\r\n"); //登录
          }
      } catch (Exception e) {  
          e.printStackTrace();  
          System.out.println("exception...");  
      }  
  }  
	};

	/**
	 * Reader loop that stays alive until onDestroy clears flag_run. in stays null until the Client
	 * has connected, so until then the outer loop just spins without reading.
	 */
	public Runnable runnable2 = new Runnable() {  	
		@Override  
		public void run() {  
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			while(flag_run != 0){
				// Snapshot of the current reader. The catch below compares it with in to wait for
				// the Client to install a fresh stream.
				BufferedReader reading = in;
				try {
					if(reading != null && socket.isConnected())
					{
						if (!socket.isInputShutdown()) {	
							// readLine blocks until a full line arrives. At end of stream it
							// returns null, which ends this inner loop, and the outer loop reads
							// from the same reader again.
							while ((content = reading.readLine()) != null) {
								System.out.println("rec:"+content +" "+content.indexOf("{\"M\":\"checkinok\",\"ID\":"));		
								// A successful login marks both login flags, and only then asks
								// the server whether the remote board D+remoteid is online.
								if(content.indexOf("{\"M\":\"checkinok\",\"ID\":")!=-1) //登录状态
								{
									System.out.println("connect");
									flag_login = 1;
									flag_login2 = 1;
									// 有了登录成功才发送查询是否设备在线
									String msg2 = "{\"M\":\"isOL\",\"ID\":\"D"+remoteid+"\"}\r\n";
									SendMsg(msg2);
								}
								// Matches only an isOL reply whose value for D+remoteid starts
								// with 1. That sets the online flag and requests the current relay
								// state with the aa02 command.
								if(content.indexOf("{\"M\":\"isOL\",\"R\":{\"D"+remoteid+"\":\"1")!=-1)
								{
									flag_online = 1;
									// 连接上后，把继电器状态发回来
									String msg2 = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
											+ "\"aa02"+"\"}\r\n";
									SendMsg(msg2);
									
								}
								if(content.indexOf("{\"M\":\"say\",\"ID\":")!=-1)
								{
									flag_data = 1;
							    }
								// The line travels inside the Message, because this thread
								// overwrites content with the next line before the UI thread runs.
								content += "\n";	
								// 用来在UI更新头显示信息，这一行随消息带走
								Message msg = scHandler.obtainMessage();
								msg.what = 1;
								msg.obj = content;
								scHandler.sendMessage(msg);
							}
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 连接断了：等 Client 重连，换上新的 in 再读
					while(flag_run != 0 && in == reading);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitView();
		
		// 读取设备配置、继电器名称
		sp = getSharedPreferences("IP", MODE_PRIVATE);		
		sp2 = getSharedPreferences("KEY", MODE_PRIVATE);

		// Relay labels come from keys KEY1 to KEY24 in the "KEY" preferences, with a numbered
		// default name when a key is missing.
		tx_relay1.setText(sp2.getString("KEY1", "继电器1"));
		tx_relay2.setText(sp2.getString("KEY2", "继电器2"));
		tx_relay3.setText(sp2.getString("KEY3", "继电器3"));
		tx_relay4.setText(sp2.getString("KEY4", "继电器4"));
		tx_relay5.setText(sp2.getString("KEY5", "继电器5"));
		tx_relay6.setText(sp2.getString("KEY6", "继电器6"));
		tx_relay7.setText(sp2.getString("KEY7", "继电器7"));
		tx_relay8.setText(sp2.getString("KEY8", "继电器8"));
		tx_relay9.setText(sp2.getString("KEY9", "继电器9"));
		tx_relay10.setText(sp2.getString("KEY10", "继电器10"));
		tx_relay11.setText(sp2.getString("KEY11", "继电器11"));
		tx_relay12.setText(sp2.getString("KEY12", "继电器12"));
		tx_relay13.setText(sp2.getString("KEY13", "继电器13"));
		tx_relay14.setText(sp2.getString("KEY14", "继电器14"));
		tx_relay15.setText(sp2.getString("KEY15", "继电器15"));
		tx_relay16.setText(sp2.getString("KEY16", "继电器16"));
		tx_relay17.setText(sp2.getString("KEY17", "继电器17"));
		tx_relay18.setText(sp2.getString("KEY18", "继电器18"));
		tx_relay19.setText(sp2.getString("KEY19", "继电器19"));
		tx_relay20.setText(sp2.getString("KEY20", "继电器20"));
		tx_relay21.setText(sp2.getString("KEY21", "继电器21"));
		tx_relay22.setText(sp2.getString("KEY22", "继电器22"));
		tx_relay23.setText(sp2.getString("KEY23", "继电器23"));
		tx_relay24.setText(sp2.getString("KEY24", "继电器24"));

		// Only when the stored DEV value is the string "3" are the raw-message input, its send
		// button and the receive box shown. A missing value counts as "" and hides them.
		if(sp.getString("DEV", "").equals("3"))
		{
			edtreccontent.setVisibility(View.VISIBLE);
			edtinput2.setVisibility(View.VISIBLE);
			btnSend2.setVisibility(View.VISIBLE);	
		}
		else
		{
			edtreccontent.setVisibility(View.INVISIBLE);
			edtinput2.setVisibility(View.INVISIBLE);
			btnSend2.setVisibility(View.INVISIBLE);
		}
		// The set button is always hidden, so its click branch can run only if something else
		// makes it visible.
		btnSet.setVisibility(View.INVISIBLE);	
		// 获取设备ID、设备密码、遥控板ID
		localid = sp.getString("LOCALID", "7169"); 			// 设备ID
		localpwd = sp.getString("LOCALPWD", "DEVICE_KEY"); 	// 设备密码
		remoteid = sp.getString("REMOTEID", "7168");
		ip = sp.getString("SERVERADDR", ip);
		// PORT is stored as text. parseInt throws NumberFormatException for a non-numeric value,
		// and the exception is not caught in onCreate.
		port = Integer.parseInt(sp.getString("PORT", port+""));
		 // 遥控板ID		
		flag_login = 0;
				
		// 强制手机竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Starts the connection/writer thread, the reader thread and the heartbeat timer, in that
		// order.
		new Thread(new Client()).start();	
		new Thread(runnable2).start();							
		handler.postDelayed(runnable, TIME);

		// 更新信息列表
		scHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);				
				if (msg.what == 1) {
					// 读线程此时可能已读入下一行：解析随消息带来的这一行
					String content = (String) msg.obj;
					// 解析继电器状态
					if(content.indexOf("{\"M\":\"say\",\"ID\":")!=-1)
					{
						flag_data = 0;
						// Adding 5 skips the four characters of "C": plus the opening quote, so
						// start lands on the first payload character. For "C":"aa0201800001" the
						// payload is aa0201800001: the code after aa is 02, then the bytes 01, 80,
						// 00 and 01.
						start=content.indexOf("\"C\":")+5;
						String tt=new String();
						// 不够 aa02 加四字节状态的行不解析
						if(content.length()>=start+12)tt=content.substring(start+2,start+4);
						// Replies whose code is 01 are recognised but change nothing.
						if(tt.equalsIgnoreCase("01"))
						{
							
						}else if(tt.equalsIgnoreCase("02"))
						{
							// Integer.valueOf with radix 16 turns two hex digits into 0 to 255,
							// and the byte cast wraps values above 127. For example, "80" becomes
							// 128 and then -128.
							int t=Integer.valueOf(content.substring(start+4,start+6),16);
							RelayState[0]=(byte)t;
							t=Integer.valueOf(content.substring(start+6,start+8),16);
							RelayState[1]=(byte)t;
							t=Integer.valueOf(content.substring(start+8,start+10),16);
							RelayState[2]=(byte)t;
							t=Integer.valueOf(content.substring(start+10,start+12),16);
							RelayState[3]=(byte)t;
							
							// Each bit test uses a shift then & 1, which also works for negative
							// bytes: -128 >> 7 is -1, and -1 & 1 is 1, so relay 8 shows as on.
							// setChecked calls a button's listener only when its state actually
							// changes. That listener rewrites the same bit and, once flag_read is
							// 1, sends an aa01 message.
							if((RelayState[0] >> 0 & 0x01)!=0){bt_relay1.setChecked(true);}else{bt_relay1.setChecked(false);}
							if((RelayState[0] >> 1 & 0x01)!=0){bt_relay2.setChecked(true);}else{bt_relay2.setChecked(false);}
							if((RelayState[0] >> 2 & 0x01)!=0){bt_relay3.setChecked(true);}else{bt_relay3.setChecked(false);}
							if((RelayState[0] >> 3 & 0x01)!=0){bt_relay4.setChecked(true);}else{bt_relay4.setChecked(false);}
							if((RelayState[0] >> 4 & 0x01)!=0){bt_relay5.setChecked(true);}else{bt_relay5.setChecked(false);}
							if((RelayState[0] >> 5 & 0x01)!=0){bt_relay6.setChecked(true);}else{bt_relay6.setChecked(false);}
							if((RelayState[0] >> 6 & 0x01)!=0){bt_relay7.setChecked(true);}else{bt_relay7.setChecked(false);}
							if((RelayState[0] >> 7 & 0x01)!=0){bt_relay8.setChecked(true);}else{bt_relay8.setChecked(false);}
							
							if((RelayState[1] >> 0 & 0x01)!=0){bt_relay9.setChecked(true);}else{bt_relay9.setChecked(false);}
							if((RelayState[1] >> 1 & 0x01)!=0){bt_relay10.setChecked(true);}else{bt_relay10.setChecked(false);}
							if((RelayState[1] >> 2 & 0x01)!=0){bt_relay11.setChecked(true);}else{bt_relay11.setChecked(false);}
							if((RelayState[1] >> 3 & 0x01)!=0){bt_relay12.setChecked(true);}else{bt_relay12.setChecked(false);}
							if((RelayState[1] >> 4 & 0x01)!=0){bt_relay13.setChecked(true);}else{bt_relay13.setChecked(false);}
							if((RelayState[1] >> 5 & 0x01)!=0){bt_relay14.setChecked(true);}else{bt_relay14.setChecked(false);}
							if((RelayState[1] >> 6 & 0x01)!=0){bt_relay15.setChecked(true);}else{bt_relay15.setChecked(false);}
							if((RelayState[1] >> 7 & 0x01)!=0){bt_relay16.setChecked(true);}else{bt_relay16.setChecked(false);}
							
							if((RelayState[2] >> 0 & 0x01)!=0){bt_relay17.setChecked(true);}else{bt_relay17.setChecked(false);}
							if((RelayState[2] >> 1 & 0x01)!=0){bt_relay18.setChecked(true);}else{bt_relay18.setChecked(false);}
							if((RelayState[2] >> 2 & 0x01)!=0){bt_relay19.setChecked(true);}else{bt_relay19.setChecked(false);}
							if((RelayState[2] >> 3 & 0x01)!=0){bt_relay20.setChecked(true);}else{bt_relay20.setChecked(false);}
							if((RelayState[2] >> 4 & 0x01)!=0){bt_relay21.setChecked(true);}else{bt_relay21.setChecked(false);}
							if((RelayState[2] >> 5 & 0x01)!=0){bt_relay22.setChecked(true);}else{bt_relay22.setChecked(false);}
							if((RelayState[2] >> 6 & 0x01)!=0){bt_relay23.setChecked(true);}else{bt_relay23.setChecked(false);}
							if((RelayState[2] >> 7 & 0x01)!=0){bt_relay24.setChecked(true);}else{bt_relay24.setChecked(false);}
							
							// Only bit 0 of byte 3 drives bt_cl.
							if((RelayState[3] >> 0 & 0x01)!=0){bt_cl.setChecked(true);}else{bt_cl.setChecked(false);}

							// 标识位
							flag_read = 1;
							System.out.println("read:"+RelayState[0]+" "+RelayState[1]+" "+RelayState[2]+" "+RelayState[3]);
						}						
					}

					// The labels are updated here because only the UI thread may touch views.
					// Clearing each flag makes every update happen once per event from the reader.
					if(flag_login2 == 1)
					{
						flag_login2 = 0;
						txstate.setText("已连接");
					}
					if(flag_online == 1)
					{
						flag_online = 0;
						txonline.setText("设备在线");
					}					
				}
				
			}
		};
	}
	
	/**
	 * Loads the layout and binds each relay toggle i to bit (i-1) % 8 of RelayState[(i-1) / 8].
	 * Every listener sets or clears its bit, rebuilds the full four-byte state as aa01 followed by
	 * 8 hex digits, and sends it only after flag_read is 1.
	 */
	private void InitView(){
		
		setContentView(R.layout.activity_remote);
		//1、获取控件
		edtreccontent = (EditText)findViewById(R.id.ed_reccontent);
		txtemp_re=(TextView)findViewById(R.id.ed_temp_re);
		txhum_re=(TextView)findViewById(R.id.ed_hum_re);
		txstate=(TextView)findViewById(R.id.tx_state);
		txonline=(TextView)findViewById(R.id.tx_online);		
		edtinput2 = (EditText)findViewById(R.id.ed_input3);

		btnSend2 = (Button)findViewById(R.id.bt_send3);
		btnSet = (Button)findViewById(R.id.bt_Set);
		
		//2、添加监听
		btnSend2.setOnClickListener(this);
		btnSet.setOnClickListener(this);
		
		tx_relay1=(TextView)findViewById(R.id.tx_relay1);
		bt_relay1=(ToggleButton)findViewById(R.id.cb_relay1);
		bt_relay1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		      @Override 
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		       // OR sets this relay's bit and AND with the inverted mask clears it. Starting from
		       // all zeros, checking relay 1 gives the payload aa0101000000.
		       if(isChecked)RelayState[0] = (byte) (RelayState[0] | 0x01);
		       else RelayState[0] = (byte) (RelayState[0] & 0xfe);
		       // The whole state is sent every time, not just the changed relay, so the board
		       // receives all four bytes each time.
		       String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				// Before the first state reply the change is kept only in RelayState and is not
				// transmitted.
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		      }     
		      });
		
		tx_relay2=(TextView)findViewById(R.id.tx_relay2);
		bt_relay2=(ToggleButton)findViewById(R.id.cb_relay2);
		bt_relay2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[0] = (byte) (RelayState[0] | 0x02);
		      else RelayState[0] = (byte) (RelayState[0] & 0xfd);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });
		tx_relay3=(TextView)findViewById(R.id.tx_relay3);
		bt_relay3=(ToggleButton)findViewById(R.id.cb_relay3);
		bt_relay3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[0] = (byte) (RelayState[0] | 0x04);
		      else RelayState[0] = (byte) (RelayState[0] & 0xfb);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });
		
		tx_relay4=(TextView)findViewById(R.id.tx_relay4);
		bt_relay4=(ToggleButton)findViewById(R.id.cb_relay4);
		bt_relay4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[0] = (byte) (RelayState[0] | 0x08);
		      else RelayState[0] = (byte) (RelayState[0] & 0xf7);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });
		
		tx_relay5=(TextView)findViewById(R.id.tx_relay5);
		bt_relay5=(ToggleButton)findViewById(R.id.cb_relay5);
		bt_relay5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[0] = (byte) (RelayState[0] | 0x10);
		      else RelayState[0] = (byte) (RelayState[0] & 0xef);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });
		
		tx_relay6=(TextView)findViewById(R.id.tx_relay6);
		bt_relay6=(ToggleButton)findViewById(R.id.cb_relay6);
		bt_relay6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[0] = (byte) (RelayState[0] | 0x20);
		      else RelayState[0] = (byte) (RelayState[0] & 0xdf);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });
		
		tx_relay7=(TextView)findViewById(R.id.tx_relay7);
		bt_relay7=(ToggleButton)findViewById(R.id.cb_relay7);
		bt_relay7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[0] = (byte) (RelayState[0] | 0x40);
		      else RelayState[0] = (byte) (RelayState[0] & 0xbf);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });
		
		tx_relay8=(TextView)findViewById(R.id.tx_relay8);
		bt_relay8=(ToggleButton)findViewById(R.id.cb_relay8);
		bt_relay8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[0] = (byte) (RelayState[0] | 0x80);
		      else RelayState[0] = (byte) (RelayState[0] & 0x7f);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay9=(TextView)findViewById(R.id.tx_relay9);
		bt_relay9=(ToggleButton)findViewById(R.id.cb_relay9);
		bt_relay9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      // Relays 9 to 16 use byte 1 with the same masks as relays 1 to 8.
		      if(isChecked)RelayState[1] = (byte) (RelayState[1] | 0x01);
		      else RelayState[1] = (byte) (RelayState[1] & 0xfe);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay10=(TextView)findViewById(R.id.tx_relay10);
		bt_relay10=(ToggleButton)findViewById(R.id.cb_relay10);
		bt_relay10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[1] = (byte) (RelayState[1] | 0x02);
		      else RelayState[1] = (byte) (RelayState[1] & 0xfd);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay11=(TextView)findViewById(R.id.tx_relay11);
		bt_relay11=(ToggleButton)findViewById(R.id.cb_relay11);
		bt_relay11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[1] = (byte) (RelayState[1] | 0x04);
		      else RelayState[1] = (byte) (RelayState[1] & 0xfb);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay12=(TextView)findViewById(R.id.tx_relay12);
		bt_relay12=(ToggleButton)findViewById(R.id.cb_relay12);
		bt_relay12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[1] = (byte) (RelayState[1] | 0x08);
		      else RelayState[1] = (byte) (RelayState[1] & 0xf7);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay13=(TextView)findViewById(R.id.tx_relay13);
		bt_relay13=(ToggleButton)findViewById(R.id.cb_relay13);
		bt_relay13.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[1] = (byte) (RelayState[1] | 0x10);
		      else RelayState[1] = (byte) (RelayState[1] & 0xef);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay14=(TextView)findViewById(R.id.tx_relay14);
		bt_relay14=(ToggleButton)findViewById(R.id.cb_relay14);
		bt_relay14.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[1] = (byte) (RelayState[1] | 0x20);
		      else RelayState[1] = (byte) (RelayState[1] & 0xdf);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay15=(TextView)findViewById(R.id.tx_relay15);
		bt_relay15=(ToggleButton)findViewById(R.id.cb_relay15);
		bt_relay15.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[1] = (byte) (RelayState[1] | 0x40);
		      else RelayState[1] = (byte) (RelayState[1] & 0xbf);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay16=(TextView)findViewById(R.id.tx_relay16);
		bt_relay16=(ToggleButton)findViewById(R.id.cb_relay16);
		bt_relay16.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[1] = (byte) (RelayState[1] | 0x80);
		      else RelayState[1] = (byte) (RelayState[1] & 0x7f);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay17=(TextView)findViewById(R.id.tx_relay17);
		bt_relay17=(ToggleButton)findViewById(R.id.cb_relay17);
		bt_relay17.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      // Relays 17 to 24 use byte 2 with the same masks.
		      if(isChecked)RelayState[2] = (byte) (RelayState[2] | 0x01);
		      else RelayState[2] = (byte) (RelayState[2] & 0xfe);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay18=(TextView)findViewById(R.id.tx_relay18);
		bt_relay18=(ToggleButton)findViewById(R.id.cb_relay18);
		bt_relay18.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[2] = (byte) (RelayState[2] | 0x02);
		      else RelayState[2] = (byte) (RelayState[2] & 0xfd);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay19=(TextView)findViewById(R.id.tx_relay19);
		bt_relay19=(ToggleButton)findViewById(R.id.cb_relay19);
		bt_relay19.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[2] = (byte) (RelayState[2] | 0x04);
		      else RelayState[2] = (byte) (RelayState[2] & 0xfb);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay20=(TextView)findViewById(R.id.tx_relay20);
		bt_relay20=(ToggleButton)findViewById(R.id.cb_relay20);
		bt_relay20.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[2] = (byte) (RelayState[2] | 0x08);
		      else RelayState[2] = (byte) (RelayState[2] & 0xf7);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay21=(TextView)findViewById(R.id.tx_relay21);
		bt_relay21=(ToggleButton)findViewById(R.id.cb_relay21);
		bt_relay21.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[2] = (byte) (RelayState[2] | 0x10);
		      else RelayState[2] = (byte) (RelayState[2] & 0xef);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay22=(TextView)findViewById(R.id.tx_relay22);
		bt_relay22=(ToggleButton)findViewById(R.id.cb_relay22);
		bt_relay22.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[2] = (byte) (RelayState[2] | 0x20);
		      else RelayState[2] = (byte) (RelayState[2] & 0xdf);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay23=(TextView)findViewById(R.id.tx_relay23);
		bt_relay23=(ToggleButton)findViewById(R.id.cb_relay23);
		bt_relay23.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[2] = (byte) (RelayState[2] | 0x40);
		      else RelayState[2] = (byte) (RelayState[2] & 0xbf);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		tx_relay24=(TextView)findViewById(R.id.tx_relay24);
		bt_relay24=(ToggleButton)findViewById(R.id.cb_relay24);
		bt_relay24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[2] = (byte) (RelayState[2] | 0x80);
		      else RelayState[2] = (byte) (RelayState[2] & 0x7f);
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });

		// bt_cl uses no bit masks: it sets byte 3 to exactly 1 or 0, which byteToString sends as
		// 01 or 00.
		bt_cl=(CheckBox)findViewById(R.id.cb_cl);
		bt_cl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		     @Override 
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		      if(isChecked)RelayState[3] = 1;
		      else RelayState[3] = 0;
		      String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				if(flag_read==1)
				{
					SendMsg(msg);
				}
		     }     
		     });
	}
		
	
	
	 /**
	  * Maps a nibble to an uppercase hex digit. Adding 16 undoes the sign carried into a negative
	  * high nibble. For byte 0xA5, (b & 0xf0) >> 4 gives -6 and -6 + 16 gives 10, which is 'A'.
	  */
	 private static char findHex(byte b) { 
	        int t = b; 
	        t = t < 0 ? t + 16 : t; 
	        return (char)((0 <= t && t <= 9 ? t + '0' : t - 10 + 'A')); 
	    } 

	    /**
	     * Always returns exactly two uppercase hex digits, so four bytes always give an 8-digit
	     * payload. For example, byte 0xA5 gives "A5": the high part is -6, corrected to 10, and
	     * the low part is 5.
	     */
	    public static String byteToString(byte b) { 
	        byte high, low; 
	        byte maskHigh = (byte) 0xf0; 
	        byte maskLow = 0x0f; 

	        high = (byte) ((b & maskHigh) >> 4); 
	        low = (byte) (b & maskLow); 
	        StringBuffer buf = new StringBuffer(); 
	        buf.append(findHex(high)); 
	        buf.append(findHex(low)); 
	        return buf.toString(); 
	    } 
	/**
	 * Any exception from building or queuing a message is printed and swallowed, so a click never
	 * closes the activity.
	 */
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.bt_Set:
			{	
				// Resends the whole current RelayState without checking flag_read.
				String msg = "{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":"
						+ "\"aa01"+byteToString(RelayState[0])+
						byteToString(RelayState[1])+byteToString(RelayState[2])
						+byteToString(RelayState[3])+"\"}\r\n";
				SendMsg(msg);	
			}break;
			case R.id.bt_send3:
				//获取发送的信息并发送
				String msg = edtinput2.getText().toString();
				
				if(!TextUtils.isEmpty(msg))
				{
					// The typed text is inserted as is as the C value of a say message to
					// D+remoteid. An empty field shows a toast instead and moves focus back to the
					// input.
					msg ="{\"M\":\"say\",\"ID\":\"D"+remoteid+"\",\"C\":\""+msg+"\"}\r\n";
					SendMsg(msg);
				}else{
					Toast.makeText(this, "请先输入要发送的内容", Toast.LENGTH_LONG).show();
					edtinput2.requestFocus();
				}
				
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
		//发送信息：上一条还没发出时接在它后面，一并发出
		public synchronized void SendMsg(String msg)  
		{  
			// The Client takes the whole buffer at once, so text queued before it takes the buffer
			// is appended. For example, a beat and then a say queued in between two polls go out
			// in a single write as two lines.
			sendmsg = flag_send == 1 ? sendmsg + msg : msg;   
			flag_send=1;
		} 
    
	@Override
	public void onDestroy() {
		// Clearing flag_run ends the reader loop and both Client loops; removing the callback
		// stops the heartbeat. Closing the socket also unblocks a pending readLine, whose
		// exception ends the reader.
		flag_run = 0;
		handler.removeCallbacks(runnable);
		try {
			if(writer != null) writer.close();
			if(socket != null) socket.close();
			if(in != null) in.close();
			flag_login = 0;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * The outer loop opens the connection when socket is null, builds a fresh writer, queues a
	 * checkin and then runs the send loop. The send loop polls flag_send and writes the buffered
	 * text. A failed write closes everything and breaks out, so the outer loop reconnects.
	 */
	public class Client implements Runnable {   
		@Override
		public void run() 
		{
			while(flag_run != 0)
			{
				try {						
					if (socket == null) {
						socket = new Socket(ip, port);
						if (socket != null) {
							in = new BufferedReader(new InputStreamReader(socket.getInputStream()));																					
						} 
					}		
				} catch (UnknownHostException e) {
					// A failed connect retries at once. socket stays null, so the next pass tries
					// again.
					continue;
				} catch (IOException e) {
					continue;
				} 
		
				try {
				// 获取输出流
					if (socket != null) {
						writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					}
				} catch (IOException e) {					
				}
							
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Holds the same monitor as SendMsg, so dropping the backlog and queuing the
				// checkin cannot interleave with another sender. The checkin becomes the first
				// text written on the new connection.
				synchronized (RemoteControl.this) {
					flag_send = 0;	// 连上前积下的消息不发，先登录
					SendMsg("{\"M\":\"checkin\",\"ID\":\""+localid+"\",\"K\":\""+localpwd+"\"}\r\n"); //登录
				}
				while(flag_run != 0)
				{
					if(flag_send ==1)
					{
						String sendmsg;
						// Taking the text and clearing the flag together means any message queued
						// after this starts a fresh buffer instead of being appended to text
						// already taken.
						synchronized (RemoteControl.this) {
							sendmsg = RemoteControl.this.sendmsg;
							flag_send = 0;
						}
						// 登录消息含设备密码，不打印
						if(sendmsg == null || sendmsg.indexOf("\"M\":\"checkin\"") == -1)
						{
							System.out.println(sendmsg);
						}
						try {
							writer.write(sendmsg);
							writer.flush();	          
						} catch(UnknownHostException e) {	
							flag_login = 0;
							try {
								// 关闭连接
								writer.close();
								socket.close();
								in.close();						
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// 下一轮重新连接
							in = null;
							socket = null;
							e.printStackTrace();	
							break;							
						}	catch (IOException e) {
							flag_login = 0;
							try {
								// 关闭连接
								writer.close();
								socket.close();
								in.close();							
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// 下一轮重新连接
							in = null;
							socket = null;
							e.printStackTrace();	
							break;
						}
					}				
				}
			}  
		}	
	}
}
