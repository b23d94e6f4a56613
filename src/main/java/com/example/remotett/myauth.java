package com.example.remotett;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class myauth extends Activity {
	/**
	 * Mirrors the DHCP checkbox as 1 or 0; Client saves it as "DHCP" and packs it into bit 0 of
	 * the flags byte.
	 */
	int flag_dhcp=0;
	/**
	 * Mirrors the second checkbox as 1 or 0; Client saves it as "PASS" and packs it into bit 1 of
	 * the flags byte.
	 */
	int flag_pass=0;
	Handler mHandler;
	EditText authpwd,remoteid,remotepwd,localid,localpwd;
	TextView state;
	Button authset;
	Spinner spinner;
	/**
	 * Device number 0 to 3, from the spinner or the saved "DEV" value; sent as its own byte after
	 * the flags byte.
	 */
	int dev_id=0;
	CheckBox bt_dhcp,bt_pass;
	/**
	 * Shared by sending and receiving: both workers build their outgoing packet here and packet2
	 * receives into it, so a reply overwrites the request.
	 */
	byte []buf=new byte[100];
	/**
	 * Its length starts at 100, the size of buf, and a receive sets it to the datagram size;
	 * mHandler treats a length of 100 as no reply.
	 */
	DatagramPacket packet2=new DatagramPacket(buf, buf.length);
	public static final int SERVERPORT=83;
  public class Client implements Runnable {		
		  /**
		   * Packs each pair of hex digits from source into one byte of byteArray, high digit
		   * first, and returns the count; "1A2b" writes 0x1A and 0x2B and returns 2. source must
		   * have even length, which run checks first, and byteArray needs at least half that many
		   * slots.
		   */
		  public int convertStringToHex(byte[] source,byte[] byteArray) { 
			  	byte high,low=0;
			  	int j=0;
		        for(int i=0;i<source.length;i+=2) { 
		        	if(source[i]>='0'&&source[i]<='9'){
		        		high=(byte) (source[i]-'0');
		        	}else if(source[i]>='a'&&source[i]<='f'){
		        		high=(byte) (source[i]-'a'+10);
		        	}else{
		        		high=(byte) (source[i]-'A'+10);	        		
		        	}
		        	if(source[i+1]>='0'&&source[i+1]<='9'){
		        		low=(byte) (source[i+1]-'0');
		        	}else if(source[i+1]>='a'&&source[i+1]<='f'){
		        		low=(byte) (source[i+1]-'a'+10);		        		
		        	}else{
		        		low=(byte) (source[i+1]-'A'+10);	        		
		        	}
		        	// For example, high 1 and low 10 give 1*16+10 = 26 = 0x1A.
		        	byteArray[j]=(byte) (high*16+low);
		        	j++;
		        }
		        return j; 
		}
		/**
		 * Rejects an odd-length code with 0x112 before anything is saved or sent; otherwise it
		 * saves every value, sends the framed packet, waits up to 3 s and posts 0x111 whether or
		 * not a reply came.
		 */
		public void run() {			
			DatagramSocket socket = null;
	    	try {
	    		SharedPreferences sp=getSharedPreferences("IP",MODE_PRIVATE);
	    		System.out.println("124:");
	    		InetAddress serverAddr = InetAddress.getByName(sp.getString("APIP", "255.255.255.255")); 
	    		// Binds a fixed local port; the finally block closes it on every path, including
	    		// the early return.
	    		socket = new DatagramSocket(6666);	    		
	    		byte []buf1;
	    		byte index=0;
	    		byte crc=0;
	    		byte len;
	    		byte []b=new byte[100];
	    		// The code field is hex text, so it must hold an even number of digits; the other
	    		// fields are sent as their raw GBK bytes.
	    		buf1=authpwd.getText().toString().getBytes("gbk");	
	    		byte []buf2=remoteid.getText().toString().getBytes("gbk");
	    		byte []buf3=remotepwd.getText().toString().getBytes("gbk");
	    		byte []buf4=localid.getText().toString().getBytes("gbk");
	    		byte []buf5=localpwd.getText().toString().getBytes("gbk");
	    		if(buf1.length%2!=0){	// 授权码两位一字节，单数位转不了
	    			Message msg=new Message();
	    			msg.what=0x112;
	    			mHandler.sendMessage(msg);
	    			return;
	    		}
                // Saving happens before the send, so the entered values persist even when the
                // device never answers.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("AUTHPWD",authpwd.getText().toString());
                editor.putString("REMOTEID",remoteid.getText().toString());
                editor.putString("REMOTEPWD",remotepwd.getText().toString());
                editor.putString("LOCALID",localid.getText().toString());
                editor.putString("LOCALPWD",localpwd.getText().toString());
                if(flag_dhcp==1){
                	editor.putString("DHCP","1");
                }else{
                	editor.putString("DHCP","0"); 
                }
                if(flag_pass==1){
                	editor.putString("PASS","1");
                }else{
                	editor.putString("PASS","0"); 
                }
                if(dev_id==0){
                	editor.putString("DEV","0");
                }else if(dev_id==1){
                	editor.putString("DEV","1");
                }else if(dev_id==2){
                	editor.putString("DEV","2");
                }else if(dev_id==3){
                	editor.putString("DEV","3");
                }
				editor.commit(); 
				// Layout built here: 0xf2, five fields each as a length byte plus bytes, a flags
				// byte, dev_id, then the checksum; index always points at the next free slot.
				buf[index++]=(byte) 0xf2;	 				
				// The code goes out as converted bytes, so "1A2B" becomes length 2 followed by
				// 0x1A 0x2B.
				len=(byte) convertStringToHex(buf1,b);
				if(len!=0){
					buf[index++]=len;
					System.arraycopy(b, 0, buf, index, len);
					index+=len;
				}else{
					// An empty field is still sent as length 1 and one zero byte, so the receiver
					// always finds five fields.
					buf[index++]=1;
					buf[index++]=0;					
				}
				// Length is the GBK byte count, cast to byte like the others.
				len=(byte) remoteid.getText().toString().getBytes("gbk").length;
				if(len!=0){
					buf[index++]=len;
					System.arraycopy(buf2, 0, buf, index, len);
					index+=len;
				}else{
					buf[index++]=1;
					buf[index++]=0;					
				}
				len=(byte) remotepwd.getText().toString().getBytes("gbk").length;
				if(len!=0){
					buf[index++]=len;
					System.arraycopy(buf3, 0, buf, index, len);
					index+=len;
				}else{
					buf[index++]=1;
					buf[index++]=0;					
				}
				len=(byte) localid.getText().toString().getBytes("gbk").length;
				if(len!=0){
					buf[index++]=len;
					System.arraycopy(buf4, 0, buf, index, len);
					index+=len;
				}else{
					buf[index++]=1;
					buf[index++]=0;					
				}
				len=(byte) localpwd.getText().toString().getBytes("gbk").length;
				if(len!=0){
					buf[index++]=len;
					System.arraycopy(buf5, 0, buf, index, len);
					index+=len;
				}else{
					buf[index++]=1;
					buf[index++]=0;					
				}
				// The flags byte equals flag_dhcp + 2*flag_pass; both boxes checked give 3.
				if(flag_dhcp==0&&flag_pass==0){
					buf[index++]=0;
				}else if(flag_dhcp==1&&flag_pass==0){
					buf[index++]=1;
				}else if(flag_dhcp==0&&flag_pass==1){
					buf[index++]=2;
				}else if(flag_dhcp==1&&flag_pass==1){
					buf[index++]=3;
				}
				buf[index++]=(byte)dev_id;
				// additive checksum over all preceding bytes
				for(byte i=0;i<index;i++){
					crc+=buf[i];
				}
				// Only the low 8 bits of the sum are kept: for a packet starting f2 01 1A,
				// 0xf2+0x01+0x1a = 0x10D and 0x0D is stored.
				buf[index++]=crc;
				DatagramPacket packet = new DatagramPacket(buf, index, serverAddr, SERVERPORT);  
				socket.send(packet);	    		
	    		try{
	    			// A timeout or any receive failure is swallowed, leaving packet2 at length
	    			// 100, so the handler takes its failure branch.
	    			socket.setSoTimeout(3000);
	    			packet2.setLength(buf.length);
	    			socket.receive(packet2);	//接收UDP数据包       		
	    		}catch (Exception e) {
				}
				socket.close();//结束UDP会话
				Message msg=new Message();
		    	msg.what=0x111;
		    	mHandler.sendMessage(msg);  
	    	}catch (Exception e) {
	    		// 端口占用或发送失败：当作没有回应，报设置失败
	    		packet2.setLength(buf.length);
	    		Message msg=new Message();
	    		msg.what=0x111;
	    		mHandler.sendMessage(msg);
			} finally {
				if(socket != null) socket.close();
			}	                
		}		
	}  	
	
	/**
	 * Waits 200 ms, sends the single byte 0xf3, waits up to 1 s for the device's current settings
	 * and posts 0x113. Unlike Client, an IOException here only prints a trace and posts nothing.
	 */
	public Runnable runnable2=new Runnable(){   	
	    public void run() {      	
	    	try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
	    	SharedPreferences sp=getSharedPreferences("IP",MODE_PRIVATE);          
	    	System.out.println("125:");   
	    	DatagramSocket socket = null;
	    	try {  
				InetAddress serverAddr = InetAddress.getByName(sp.getString("APIP", "255.255.255.255")); 
				socket = new DatagramSocket(6666);					
				// Only buf[0] is overwritten; the packet length of 1 keeps the rest of buf from
				// being sent.
				buf[0]=(byte)0xf3;
				DatagramPacket packet = new DatagramPacket(buf, 1, serverAddr, SERVERPORT);  
				socket.send(packet);	    		
	    		try{
	    			socket.setSoTimeout(1000);
	    			socket.receive(packet2);	//接收UDP数据包       		
	    		}catch (Exception e) {
				}
				socket.close();//结束UDP会话
				Message msg=new Message();
		    	msg.what=0x113;
		    	mHandler.sendMessage(msg);  
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(socket != null) socket.close();
			}
        }                    
    }; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		SharedPreferences sp=getSharedPreferences("IP",MODE_PRIVATE);
		// Built in onCreate on the main thread, so handleMessage runs there and may touch views;
		// messages carry only a code and the data is read from the shared packet2.
		mHandler=new Handler(){
	        // Two uppercase hex digits per byte, with a leading zero where needed: {0x0A, 0xFF,
	        // 0x01} becomes "0AFF01".
	        public String byte2HexStr(byte[] b)  
	        {   
	             
	            String hs="";  
	            String stmp="";
	            
	            for (int n=0;n<b.length;n++)  
	            {  
	                stmp=(Integer.toHexString(b[n] & 0XFF));  
	                hs=hs+((stmp.length()==1)?"0"+stmp:stmp);  
	              
	            }  
	            return hs.toUpperCase().trim();  
	             
	        }
	        @Override
	        public void handleMessage(Message msg)
	        {        	
	            super.handleMessage(msg);
	            if(msg.what==0x111){            	
	            	// Any length other than 100 counts as a reply; its contents are only printed.
	            	if(packet2.getLength()!=100){
	            		byte[] buf2=packet2.getData();
	            		System.out.println("123:"+buf2[0]);            		
	            		new AlertDialog.Builder(myauth.this).setTitle("提示")
	            				.setMessage("设置成功!").setPositiveButton("确定", null).show();  
	            	}else{
	            		new AlertDialog.Builder(myauth.this).setTitle("提示")
        				.setMessage("设置失败!").setPositiveButton("确定", null).show(); 
	            	}
	        	}else if(msg.what==0x112){
	        		new AlertDialog.Builder(myauth.this).setTitle("提示")
    				.setMessage("数据格式不对!").setPositiveButton("确定", null).show();
	        	}else if(msg.what==0x113){
	        		// The reply is read at fixed offsets: 0-2 device id, 3 state flag, 4-7 remote
	        		// id, 12-20 remote password, 24-27 local id, 32-40 local password; the bytes
	        		// between slots are skipped.
	        		if(packet2.getLength()!=100){
	            		byte[] buf2=packet2.getData();
	            		byte[] s1=new byte[3]; 
	            		byte[] s2=new byte[4];
	            		byte[] s3=new byte[9]; 
	            		byte[] s4=new byte[4];
	            		byte[] s5=new byte[9];
	            		System.arraycopy(buf2, 0, s1, 0, 3);	            		
	            		System.arraycopy(buf2, 4, s2, 0, 4);
	            		System.arraycopy(buf2, 12, s3, 0, 9);
	            		System.arraycopy(buf2, 24, s4, 0, 4);
	            		System.arraycopy(buf2, 32, s5, 0, 9);
	            		System.out.println("127:"+s1[0]);
	            		
	            		// A zero at offset 3 selects the first state label, anything else the
	            		// second.
	            		if(buf2[3]==0){
	            			state.setText("设备ID:"+byte2HexStr(s1)+" 未授权");
	            		}else{
	            			state.setText("设备ID:"+byte2HexStr(s1)+" 已授权");
	            		}

	            		String mResult = ""; 
	            		try { 
	            			// Each slot is decoded whole as UTF-8, so every byte of its fixed
	            			// width ends up in the text.
	            			mResult = new String(s2, "utf-8"); 
	            		} catch (UnsupportedEncodingException e) { 
	            			e.printStackTrace(); 
	            		} 
	                    remoteid.setText(mResult);
	            		try { 
	            			mResult = new String(s3, "utf-8"); 
	            		} catch (UnsupportedEncodingException e) { 
	            			e.printStackTrace(); 
	            		} 
	                    remotepwd.setText(mResult);
	                    try { 
	            			mResult = new String(s4, "utf-8"); 
	            		} catch (UnsupportedEncodingException e) { 
	            			e.printStackTrace(); 
	            		} 
	                    localid.setText(mResult);
	                    try { 
	            			mResult = new String(s5, "utf-8"); 
	            		} catch (UnsupportedEncodingException e) { 
	            			e.printStackTrace(); 
	            		} 
	                    localpwd.setText(mResult);
	            	}else{
	            		state.setText("未连接");
	            	}
	        	}   
	        }
		};		
		
		
		state=(TextView)findViewById(R.id.tx_state);
		
		authpwd=(EditText) findViewById(R.id.ed_auth_pwd);
		// Focusing this field, or any of the four below it, clears it, so a value is always
		// retyped rather than edited.
		authpwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {								
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					authpwd.setText("");
				}							
			}
		});
		remoteid=(EditText) findViewById(R.id.ed_auth_remoteid);
		remoteid.setOnFocusChangeListener(new View.OnFocusChangeListener() {								
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					remoteid.setText("");
				}							
			}
		});	
		remotepwd=(EditText) findViewById(R.id.ed_auth_remotepwd);
		remotepwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {								
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					remotepwd.setText("");
				}							
			}
		});	
		localid=(EditText) findViewById(R.id.ed_auth_localid);
		localid.setOnFocusChangeListener(new View.OnFocusChangeListener() {								
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					localid.setText("");
				}							
			}
		});	
		localpwd=(EditText) findViewById(R.id.ed_auth_localpwd);
		localpwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {								
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					localpwd.setText("");
				}							
			}
		});	
		authset=(Button) findViewById(R.id.bt_auth_set);	
		
		// Only the positive button of the confirmation dialog starts a Client, and it does so on a
		// new thread because Android forbids network I/O on the main thread.
		authset.setOnClickListener(new View.OnClickListener() {		
			
			@Override
			public void onClick(View v) {
				new  AlertDialog.Builder(myauth.this).setTitle("系统提示").setMessage("请确认所有数据填写正确！")  
		        .setPositiveButton("确定", new DialogInterface.OnClickListener() {                  
		             @Override  
		             public void onClick(DialogInterface dialog, int which) {                          	
		            	 new Thread(new Client()).start();             	 
		             }  
		        }).setNegativeButton("返回",new DialogInterface.OnClickListener() {                  
		            @Override  
		            public void onClick(DialogInterface dialog, int which) {  
		  
		            }  
		       }).show();  					
			}
		});
		
		bt_dhcp=(CheckBox)findViewById(R.id.cb_dhcp_enable);
		bt_dhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					flag_dhcp=1;
				}else{
					flag_dhcp=0;
				}
			}	
		    
		});
		bt_pass=(CheckBox)findViewById(R.id.cb_pass);
		bt_pass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					flag_pass=1;
				}else{
					flag_pass=0;
				}
			}
		});
		spinner=(Spinner)findViewById(R.id.sp_dev);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
                                           int i, long l) {
				
                // Maps item text "0" to "3" to dev_id; an item with other text leaves dev_id
                // unchanged.
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) adapterView.getAdapter();

				if(adapter.getItem(i).equals("0")){
					dev_id=0;
				}else if(adapter.getItem(i).equals("1")){
					dev_id=1;
				}else if(adapter.getItem(i).equals("2")){
					dev_id=2;
				}else if(adapter.getItem(i).equals("3")){
					dev_id=3;
				}
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
    });

		// Restoring runs after the listeners are attached, and the flags are also set directly, so
		// the fields, flag_dhcp, flag_pass and dev_id stay in step.
		authpwd.setText(sp.getString("AUTHPWD", ""));
		remoteid.setText(sp.getString("REMOTEID", ""));
		remotepwd.setText(sp.getString("REMOTEPWD", ""));
		localid.setText(sp.getString("LOCALID", ""));
		localpwd.setText(sp.getString("LOCALPWD", ""));
		if(sp.getString("DHCP", "").equals("1")){
			flag_dhcp=1;
			bt_dhcp.setChecked(true);
		}else{
			flag_dhcp=0;
			bt_dhcp.setChecked(false);
		}
		if(sp.getString("PASS", "").equals("1")){
			flag_pass=1;
			bt_pass.setChecked(true);
		}else{
			flag_pass=0;
			bt_pass.setChecked(false);
		}
		if(sp.getString("DEV", "").equals("0")){
			dev_id=0;
		}else if(sp.getString("DEV", "").equals("1")){
			dev_id=1;
		}else if(sp.getString("DEV", "").equals("2")){
			dev_id=2;
		}else if(sp.getString("DEV", "").equals("3")){
			dev_id=3;
		}
		// Spinner position is taken to equal dev_id, so item i must carry the text of i; with no
		// saved "DEV", dev_id stays 0.
		spinner.setSelection(dev_id);
		
		System.out.println(sp.getString("DHCP", ""));		
		// The query starts as soon as the screen is built; when the device answers, its values
		// replace the restored ones.
		new Thread(runnable2).start();
	}

}
