/*
 * Edits a setting made of an upper and a lower two-digit value, a start and an end time, and an
 * enable flag, and sends it over UDP. onCreate restores these values from the private
 * SharedPreferences file "SMART". It also wires listeners that keep start_hour, start_minute,
 * end_hour, end_minute and flag_smart in step with the widgets, and it creates mHandler on the UI
 * thread. Confirming the set dialog starts a Client on a new thread, which validates both text
 * fields, saves everything, sends an 11-byte packet to port 83 of the address stored under APIP,
 * and waits up to three seconds for a reply. The worker reports back only through mHandler
 * messages: 0x111 carries a result judged from packet2's length, and 0x112 signals bad input. The
 * handler shows the matching dialog.
 */
package com.example.remotett;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class mysmart extends Activity{
	/**
	 * Destination UDP port of the settings packet; the reply is awaited on local port 6666.
	 */
	public static final int SERVERPORT = 83;
	CheckBox bt_smart;
	EditText tempup;
	EditText tempdown;
	Button smartset;
	Handler mHandler;
	/**
	 * Mirrors the enable checkbox as 0 or 1. run sends it as byte 9 of the packet and saves it
	 * under "SMART" as "1" or "0".
	 */
	int flag_smart=0;
	
	/**
	 * The time-changed listeners update these, and the worker thread reads them when it builds the
	 * packet.
	 */
	int start_hour = 0;
	int start_minute=0;
	int end_hour = 0;
	int end_minute = 0;
	/**
	 * run builds the outgoing packet in this array, and packet2 receives the reply into the same
	 * array, so a reply overwrites the bytes just sent.
	 */
	byte buf[]= new byte[100];  
    DatagramPacket packet2 = new DatagramPacket(buf, buf.length);
	private TimePicker timestart; 
	private TimePicker timeend;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart);  
        SharedPreferences sp = getSharedPreferences("SMART", MODE_PRIVATE);
        // The Handler is created without a Looper argument, so it binds to the UI thread's Looper
        // and handleMessage runs on that thread, where showing dialogs is allowed.
        mHandler = new Handler(){
    		
				public String byte2HexStr(byte[] b)
				{
					StringBuilder sb = new StringBuilder("");
					for(int n=0;n<b.length;n++)
					{
						String stmp = Integer.toHexString(b[n] & 0xFF);
						sb.append((stmp.length()==1) ? "0"+stmp : stmp);
					}
					return sb.toString().toUpperCase().trim();
				}

				@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if(msg.what==0x111){
							
							// run resets the length to 100 before receive, and receive shrinks it
							// to the reply size. A 3-byte reply gives 3 and is shown as success,
							// while a timeout leaves 100 and is shown as failure. A reply of
							// exactly 100 bytes is also shown as failure.
							if(packet2.getLength()!=100)
							{
								byte[] buf = packet2.getData();
								System.out.println("123:"+buf[0]);
						    	AlertDialog.Builder builder = new AlertDialog.Builder(mysmart.this)
                                .setTitle("提示").setMessage("设置成功!")
                                .setPositiveButton("确定", null);
                        		builder.show();
							}	
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(mysmart.this)
                                .setTitle("提示").setMessage("设置失败!")
                                .setPositiveButton("确定", null);
								builder.show();
							}							
						}
						else if(msg.what==0x112)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(mysmart.this)
                            .setTitle("提示").setMessage("数据格式不对!")
                            .setPositiveButton("确定", null);
							builder.show();
						}
					}
        };
        tempup = (EditText)findViewById(R.id.ed_up_temp);
        tempup.setOnFocusChangeListener(new  View.OnFocusChangeListener(){
       	 
   		@Override
   		public void onFocusChange(View v, boolean hasFocus) {
   			// Clearing the field on focus lets the user type a fresh two-digit value without
   			// deleting the old one first.
   			if(hasFocus)tempup.setText("");
   		}
       });
        tempdown = (EditText)findViewById(R.id.ed_down_temp);
        tempdown.setOnFocusChangeListener(new  View.OnFocusChangeListener(){
          	 
      		@Override
      		public void onFocusChange(View v, boolean hasFocus) {
      			if(hasFocus)tempdown.setText("");
      		}
          });
        smartset = (Button)findViewById(R.id.bt_smart_set);
        smartset.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			AlertDialog.Builder builder = new AlertDialog.Builder( mysmart.this)
    	                .setTitle("系统提示")
    	                .setMessage("请确认所有数据填写正确！")
    	                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    	// Networking runs off the UI thread, and each confirmation starts
    	                    	// a separate thread.
    	                    	new Thread(new Client()).start();
    	                    }
    	                })
    	                .setNegativeButton("返回",new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    }
    	                });
    	                builder.show();
    		}
        });
        bt_smart= (CheckBox)findViewById(R.id.cb_smart_enable);
        bt_smart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					System.out.println("==smart 1=====");
					flag_smart=1;
					
				}
				else
				{
					System.out.println("==smart 2=====");				
					flag_smart=0;
				}
					
			}
        });
        timestart = (TimePicker) findViewById(R.id.tm_start); 
        timeend = (TimePicker) findViewById(R.id.tm_end);
        // In 24-hour mode the hours stay in 0–23, and run sends the hour as a raw byte.
        timestart.setIs24HourView(true);
        timeend.setIs24HourView(true);
        // run stores these values as decimal strings. When nothing is stored, the defaults give
        // 20:00 to 2:00.
        start_hour = Integer.parseInt(sp.getString("STARTHOUR", "20"));
        start_minute = Integer.parseInt(sp.getString("STARTMINUTE", "0"));
        System.out.println("===2111===="+start_hour + "==="+start_minute);
        end_hour = Integer.parseInt(sp.getString("ENDHOUR", "2"));
        end_minute = Integer.parseInt(sp.getString("ENDMINUTE", "0"));
        System.out.println("===2112===="+end_hour + "==="+end_minute);
        // These calls run before the time-changed listeners are attached, so they do not trigger
        // them; the fields already hold the same values.
        timestart.setCurrentHour(start_hour);
        timestart.setCurrentMinute(start_minute);
        timeend.setCurrentHour(end_hour);
        timeend.setCurrentMinute(end_minute);
       
        timestart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
             
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
                {
                        start_hour = hourOfDay;
                        start_minute = minute;
                }
        });
        timeend.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() 
        {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
                {
                        end_hour = hourOfDay;
                        end_minute = minute;
                }
        });
        // 28 and 25 appear only when no value has been saved yet.
        tempup.setText(sp.getString("TEMPUP", "28"));
        tempdown.setText(sp.getString("TEMPDOWN", "25"));
        // Any value other than "1", including the empty default for a missing key, leaves the box
        // unchecked. setChecked calls the listener only when the state actually changes, and the
        // listener sets flag_smart to the same value.
        if(sp.getString("SMART", "").equals("1"))
        {
        	flag_smart =1;
        	bt_smart.setChecked(true);        		
        }
        else
        {
        	flag_smart=0;
        	bt_smart.setChecked(false);		
        }
}
/**
 * Declared as an inner class, so run reads the activity's widgets, fields, preferences and
 * mHandler directly.
 */
public class Client implements Runnable { 

	/**
	 * Packs each pair of ASCII hex digits into one byte, high digit first, and returns the number
	 * of bytes written to dest. source must have an even length, because source[i+1] is read. For
	 * example, "28" gives 2*16+8 = 40, which is 0x28, so the decimal digits the user typed reach
	 * the device as hex nibbles.
	 */
	public int convertStringToHex(byte[] source,byte[] dest) {  	  
		  
	    int hignnum, lownum = 0;  
	    int j=0;
	    for(int i=0;i<source.length;i=i+2)  
	    {   
	        if(source[i]>='0' && source[i]<='9'){  
	        	hignnum = source[i]-'0';  
	        }else if(source[i]>='a' && source[i]<='f'){  
	        	hignnum = source[i]-'a'+10;  
	        }else{  
	        	hignnum = source[i]-'A'+10;      
	        } 
	        if(source[i+1]>='0' && source[i+1]<='9'){  
	        	lownum = source[i+1]-'0';       
	        }else if(source[i+1]>='a' && source[i+1]<='f'){  
	        	lownum = source[i+1]-'a'+10;    
	        }else{  
	        	lownum = source[i+1]-'A'+10;  
	        }    
	        dest[j] = (byte)(hignnum*16+lownum);  
	        j++;
	    }  
		
		return j;  	  
	}
	/**
	 * Returns 1 at the first byte outside '0'..'9' and 0 otherwise. An empty array returns 0,
	 * which is why run also requires a length of 2.
	 */
	public int formatcheck(byte[] source)
	{
		int ret=0;
		for(int i=0;i<source.length;i++)
		{
            if((source[i]<'0')||(source[i]>'9') )
            {
            	ret=1;
            	break;
            }
		}
		return ret;
	}
    public void run() {  
       DatagramSocket socket = null;
       try { 
    	   SharedPreferences sp = getSharedPreferences("SMART", MODE_PRIVATE);
        	byte crc=0;
        	System.out.println("124:");
	        // Falls back to the broadcast address when no APIP value is stored.
	        InetAddress serverAddr = InetAddress.getByName(getSharedPreferences("IP", MODE_PRIVATE).getString("APIP", "255.255.255.255"));  
	        // Bound to fixed local port 6666. If that port is busy, the constructor throws and the
	        // outer catch reports failure; finally closes the socket on every path.
	        socket = new DatagramSocket(6666); 
        	byte buf9[] = new byte[100];
        	int ret1=0;
        	// GBK encodes ASCII digits as one byte each, so a valid field is exactly 2 bytes. Any
        	// non-ASCII character adds bytes and fails the length check.
        	byte buf1[] = tempup.getText().toString().getBytes("gbk");
        	byte buf2[] = tempdown.getText().toString().getBytes("gbk");
        	int ret=formatcheck(buf1);
        	if(tempup.getText().toString().getBytes("gbk").length!=2)ret=1;
        	
        	if(ret==1)
        	{
        		
        		// The socket is opened before validation, so it is closed on this path too;
        		// closing an already closed DatagramSocket has no effect.
        		socket.close();  
        		Message msg = new Message();
	    		msg.what = 0x112;
	    		mHandler.sendMessage(msg);
        	}
        	else
        	{

	        	ret1=formatcheck(buf2);
	        	if(tempdown.getText().toString().getBytes("gbk").length!=2)ret1=1;
        	
	        	if(ret1==1){
	        		socket.close();  
	        		Message msg = new Message();
	        		msg.what = 0x112;
	        		mHandler.sendMessage(msg);
	        	}
			else{
				// Settings are saved before the packet is sent, so they persist even when the
				// device never replies.
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("TEMPUP", tempup.getText().toString());
				editor.putString("TEMPDOWN", tempdown.getText().toString());
				if(flag_smart==1)editor.putString("SMART", "1");
				else editor.putString("SMART", "0");
				editor.putString("STARTHOUR", start_hour + "");
				editor.putString("STARTMINUTE", start_minute+"");
				editor.putString("ENDHOUR", end_hour+"");
				editor.putString("ENDMINUTE", end_minute+"");
				System.out.println("===="+"dh=="+end_minute);
				editor.commit();
				// packet: 0xF4, length-prefixed upper and lower temperature, start/end time, enable flag, additive checksum
	         byte i=0;
		        // For valid input the packet has 11 bytes: 0xF4, then 1 and the upper byte, then 1
		        // and the lower byte, then start hour, start minute, end hour, end minute, the
		        // flag, and the checksum.
		        buf[i++] =(byte)0xf4;
        		byte len =(byte)convertStringToHex(buf1, buf9);
        		
        		// With two validated digits, len is always 1. The else branch would send an empty
        		// field as length 1 with value 0.
        		if(len!=0)
        		{
        			buf[i++]=len;
        			System.arraycopy(buf9, 0, buf, i, len);
        			i+=len;
        		
        		}
        		else
        		{
        			buf[i++]=1;
        			buf[i++]=0;
        		}
        		len =(byte)convertStringToHex(buf2, buf9);
        		if(len!=0)
        		{
        			buf[i++]=len;
        			System.arraycopy(buf9, 0, buf, i, len);
        			i+=len;
        		}
        		else
        		{
        			buf[i++]=1;
        			buf[i++]=0;
        		}
        		
	        	// Times go out as raw binary, so hour 20 is sent as 0x14, unlike the two value
	        	// fields, which are packed as hex nibbles.
	        	buf[i++] =(byte)start_hour;
	        	buf[i++] =(byte)start_minute;
	        	buf[i++] =(byte)end_hour;
	        	buf[i++] =(byte)end_minute;
	        	buf[i++] =(byte)flag_smart;
	        	// The checksum is the sum of every earlier byte, kept to 8 bits. For example,
	        	// 0xF4,1,0x28,1,0x25,20,0,2,0,1 sums to 346, and 346-256 = 90, so 0x5A is sent.
	        	for(byte ind=0;ind<i;ind++)
	        	{
	        		crc+=buf[ind];
	        	}
	
	        	buf[i++] =crc;
	        	// Only the first i bytes, 11 here, are sent rather than the whole buffer.
	        	DatagramPacket packet = new DatagramPacket(buf, i, serverAddr, SERVERPORT);  
	        	socket.send(packet);
	        	try{
		        	socket.setSoTimeout(3000);
		        	// a length other than the full buffer means a reply arrived
		        	packet2.setLength(buf.length);
		        	socket.receive(packet2);
	        	}
	        	catch(Exception ex){};
	        	socket.close();  
	        	Message msg = new Message();
	    		msg.what = 0x111;
	    		mHandler.sendMessage(msg);
	        	
			}
        	}
        	
        } catch (Exception e) { 
        	// the port is busy or sending failed: no reply, so the handler shows failure
        	packet2.setLength(buf.length);
        	Message msg = new Message();
        	msg.what = 0x111;
        	mHandler.sendMessage(msg);
        } finally {
        	if(socket != null) socket.close();
        }
    }   
} 
}
