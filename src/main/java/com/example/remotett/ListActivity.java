/*
 * Shows a list of users, loaded from a stored comma-separated file, whose state is updated by UDP
 * datagrams received on port 5555. onCreate parses the file into raw entries (userorign) and
 * display names (userListcur) at matching indexes. It then starts a Server thread that receives
 * one datagram per socket, extracts name tokens and posts edits of userList to scHandler on the UI
 * thread. Online mode (flag_offline 0) lists each user heard from with the receive time. Offline
 * mode (flag_offline 1) starts with every user and removes each one heard from.
 */
package com.example.remotett;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListActivity extends Activity  {

	private BaseAdapter adapter;
	private ListView lv;
    private TextView tv1,tv2;
    private Button bt;
    CheckBox ckoffline;    
    TextView dt_time;
    private List<String> userList = new ArrayList<String>();
    private List<String> userListcur = new ArrayList<String>();
    /**
     * Read by the Server thread, so volatile makes the zero written in onDestroy visible to its
     * loop.
     */
    volatile int flag_run = 0;
    /**
     * 1 means offline mode and 0 means online mode; it is read on the UI thread by the button and
     * the posted runnable.
     */
    int flag_offline = 0;
    String userdata,curtime;
    /**
     * Raw lowercased file entries; index i lines up with userListcur index i, which holds the part
     * after '#'.
     */
    String userorign[] = null;
    
    /**
     * Scratch buffer for reading userinfo.txt: a 2-byte header first, then 10000-byte chunks.
     */
    byte[] buffer = new byte[10000];
    DatagramSocket udpsocket;	// Server 正在收的端口
    @Override
    public void onDestroy()    
	{
    	flag_run = 0;
    	// 关掉端口，Server 的 receive 随即返回，重开的界面能再占用 5555
    	if(udpsocket != null) udpsocket.close();
	   super.onDestroy(); 
	}	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		dt_time = (TextView)findViewById(R.id.tx_time);
		ckoffline = (CheckBox)findViewById(R.id.cb_offline);
		//checkbox
	    ckoffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			// Either mode starts from an empty list, and offline mode then refills it with every
			// display name.
			userList.clear();
            if(isChecked){
            	flag_offline = 1;
            	for(int i=0;i<userorign.length;i++){
    				userList.add(userorign[i].substring(userorign[i].indexOf("#")+1));
    			}
            	

            }
            else{
            	flag_offline = 0;
            }
			adapter.notifyDataSetChanged();
            }

      });

		bt = (Button)findViewById(R.id.Button);
		bt.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
				userList.clear();
				if(flag_offline == 1){
					for(int i=0;i<userorign.length;i++){
						userList.add(userorign[i].substring(userorign[i].indexOf("#")+1));
					}
				}
				adapter.notifyDataSetChanged();
				dt_time.setText("");
            }
      });
		
		lv = (ListView) findViewById(R.id.listView1); // 找到子元素的 ID

        try {
    		// A missing file or any read failure lands in the catch, which leaves userdata as ","
    		// and so an empty entry list.
    		FileInputStream inStream = openFileInput("userinfo.txt");		
    		int len=0,count=0;
    		String result = ""; 
    		if((count = inStream.read(buffer, 0, 2)) != -1){
    			// The two header bytes form a big-endian length, e.g. 0x01 0x2C gives 1*256+44 =
    			// 300 characters.
    			len =(buffer[0]&0xff)*256+ (buffer[1]&0xff);
    			System.out.println("save len:"+len);
    		}
    		
    		while((count = inStream.read(buffer)) != -1){
    		    result += new String(buffer, 0, count);
    		}
    		inStream.close();
    		// If the header length exceeds the text read, substring throws and the catch path
    		// applies.
    		userdata = result.substring(0, len);
    		System.out.println("read:"+userdata);
    		
        } catch (Exception e) {
        	System.out.println("read error\n");
        	userdata = ",";
			e.printStackTrace();
		}
        userdata = userdata.toLowerCase();
        // An ASCII comma is used as the separator if one is present, otherwise the full-width
        // comma; text with neither becomes one entry.
        if(userdata.contains(",")){
        	userorign = userdata.split(",");
        }
        else {
        	userorign = userdata.split("，");
        }
        for(int i=0;i<userorign.length;i++){
			// With no '#', indexOf gives -1, so the whole entry is kept; "001#alice" gives
			// "alice".
			userListcur.add(userorign[i].substring(userorign[i].indexOf("#")+1));
		}

		// 创建一个 BaseAdapter
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {

				return userList.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// 判断 convertView 是否为空，如果不为空，则证明有缓存，不需重新生成
				LayoutInflater inflater = getLayoutInflater();
				View view;
				// A recycled row view is reused, so only its text is reset.
				if (convertView == null) {
					// 使用填充器，将 XML 布局文件，转换成 View 对象
					view = inflater.inflate(R.layout.item, null);
				} else {
					view = convertView;
					Log.i("info", "有缓存，不需要重新生成" + position);
				}
				// 在 View 中找到对应的 TextView 控件
				tv1 = (TextView) view.findViewById(R.id.Textviewname);

				tv1.setText(userList.get(position));

				return view;
			}

		};

		lv.setAdapter(adapter);

		// Created on the UI thread in onCreate, so handleMessage and posted runnables run there.
		scHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Sent after the edit runnable is posted, so the list is already changed when the
				// adapter is notified.
				if (msg.what == 1) {
					adapter.notifyDataSetChanged();
					dt_time.setText(curtime);
				}
			}
		};

        // 收到的通告要用 scHandler，所以最后才开始收
        flag_run = 1;
        new Thread(new Server()).start();
	}

	public Handler scHandler;
 

    public class Server implements Runnable {
		@Override
		public void run() {
	           String temp;
	           // flag_run is checked between datagrams; onDestroy also closes the socket, so a
	           // receive that is waiting returns at once.
	           while(flag_run != 0) {
	               DatagramSocket socket = null;
	               try {

	                  // A new socket is bound for each datagram and closed in finally, and
	                  // udpsocket lets onDestroy close the one that is waiting.
	                  socket = new DatagramSocket(5555);// 监听指定的端口
	                  udpsocket = socket;
	                  // A datagram longer than 500 bytes is cut to this length by receive.
	                  byte[] packetOfData = new byte[500];
	                  // 客户端发送的数据会存在packetOfData中
	                  DatagramPacket packet = new DatagramPacket(packetOfData,
	                        packetOfData.length);

	                  socket.receive(packet);// 此方法在接收到数据报之前会一直阻塞
	                  temp = new String(packet.getData(), 0, packet.getLength());

	                  int end = temp.indexOf("#");
	                  // Requires "wifi" anywhere in the text and a '#' at index 4 or later, so
	                  // that cutting at '#' and dropping the first four characters stays in range;
	                  // "wifiaa,bb#x" yields "aa,bb".
	                  if(temp.contains("wifi") && end >= 4){
	                	  temp = temp.substring(0, end);
	                	  temp = temp.substring(4);
		                  System.out.println("rec:"+temp);
		                  final String[] temp2 = temp.split(",");
		       		 
		       		  // The leading space separates the time from the name, e.g. "alice 14:03:22".
		       		  SimpleDateFormat formatter = new SimpleDateFormat(" HH:mm:ss");
		       		  Date  curDate= new Date(System.currentTimeMillis());
		       		  final String rectime = formatter.format(curDate);
		       		  curtime = rectime;
		       		  
		       		  // userList is only changed inside this runnable on the UI thread, the same
		       		  // thread the adapter reads it from.
		       		  scHandler.post(new Runnable() {
		       		  @Override
		       		  public void run() {
		                  for(int j=0;j<temp2.length;j++){
		                	  // Empty tokens, such as those from ",," in the payload, are skipped
		                	  // because every entry would contain "".
		                	  if(temp2[j].length() == 0){
		                		  continue;
		                	  }
		                	  for(int i=0;i<userorign.length && i<userListcur.size();i++){
		                		 
		                		// Entries were lowercased in onCreate, so a token matches only
		                		// lowercase text, and any substring of an entry counts as a match.
		                		if(userorign[i].contains(temp2[j])){
		                			String findstr = userListcur.get(i);
		                			System.out.println("find:"+findstr);
		                			// 上线用户判断
		                			boolean flag = false;
		                			for(int k=0;k<userList.size();k++){
		                				// contains lets "alice" match an existing row "alice
		                				// 14:03:22" and refresh its time.
		                				if(userList.get(k).contains(findstr)){
		                					flag = true;
		                					// In offline mode a matched user is removed from the
		                					// list, and k stays on the entry that moves up; otherwise
		                					// the entry's time is updated.
		                					if(flag_offline==1){
		                							userList.remove(k--);
		                					}
		                					else{
		                						userList.set(k, findstr+rectime);
		                					}
		                				}
		                			}
		                			
		                			// In online mode a user not yet listed is appended with the
		                			// receive time.
		                			if(flag_offline==0&&!flag){
		                				userList.add(findstr+rectime);//上线
	                				}
		                			
		                		}
		                	}
		                  }
		       		  }
		       		  });
		 		  
		     		 // what=1 makes handleMessage refresh the list and show curtime, which was set
		     		 // just before.
		     		 Message msg2 = scHandler.obtainMessage();
		     	     msg2.what = 1;
		     	     scHandler.sendMessage(msg2);                  
	                  }
	               } catch (Exception e) {
	             
	               } finally {
	                  if(socket != null){
	                	  socket.close();
	                  }
	               }
	            }
		} //run
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		// Each menu item opens another activity, and every item, known or not, returns true.
		switch (item.getItemId()) {

		case R.id.menu_ewm:
			Intent intent2 = new Intent();
			intent2.setClass(ListActivity.this, MainActivity.class);
			startActivity(intent2);
			break;

		case R.id.menu_userinfo:
			Intent intent3 = new Intent();
			intent3.setClass(ListActivity.this, UserInfo.class);
			startActivity(intent3);
			break;

		case R.id.menu_para_set:
			/* 组件通信常用方法 */
			Intent intent1 = new Intent();
			intent1.setClass(ListActivity.this, mywifi.class);
			startActivity(intent1);
			break;

		default:
			break;
		}

		return true;
	}

}
