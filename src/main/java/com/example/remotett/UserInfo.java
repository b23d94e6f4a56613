/*
 * Keeps one free-text field in the app's private file userinfo.txt. initComponents wires a clear
 * button and a save button, then loads any saved text into the field. Saving writes a two-byte
 * length header followed by the text bytes; loading reads that header, joins the rest of the file
 * and cuts the result to the header length. Both paths catch every exception, so a missing file
 * just leaves the field empty.
 */
package com.example.remotett;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class UserInfo extends Activity {
	private EditText userinfoEditText = null;
	private Button saveButton = null;
	private Button initButton = null;
	/**
	 * Used as the read buffer on load; its first two bytes hold the header until the body reads
	 * overwrite them.
	 */
	byte[] buffer = new byte[10000];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		initComponents();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	public void initComponents() {
		userinfoEditText = (EditText) findViewById(R.id.userinfo_editText);
		saveButton = (Button) findViewById(R.id.saveButton);
		initButton = (Button) findViewById(R.id.initButton);
		initButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userinfoEditText.setText("");
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int len;
				byte []temp=new byte[2];
				try {
					// MODE_PRIVATE replaces the file on every save, so only the latest text is
					// kept.
					FileOutputStream fos = openFileOutput("userinfo.txt",Context.MODE_PRIVATE);	
					len= userinfoEditText.getText().toString().length();
					// two-byte big-endian length header
					temp[0]= (byte) (len/256); 
					// For example, 300 characters give 300/256 = 1 and 300%256 = 44, stored as
					// 0x01 0x2C.
					temp[1]= (byte) (len%256);
					
					fos.write(temp);					
					fos.write(userinfoEditText.getText().toString().getBytes());
					fos.close();
					Toast.makeText(UserInfo.this, "保存成功!", Toast.LENGTH_SHORT).show();
					System.out.println("save ok\n");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			int len=0;
			FileInputStream inStream = openFileInput("userinfo.txt");
			if(inStream.read(buffer, 0, 2)!=-1){
				// Masking with 0xff undoes sign extension, so 0x01 0x2C decodes back to 1*256+44 =
				// 300.
				len=(buffer[0]&0xff)*256+(buffer[1]&0xff);
				System.out.println("save len:"+len);
			}
			int hasRead = 0;
			String result = "";
			while ((hasRead = inStream.read(buffer)) != -1) {
				result += new String(buffer, 0, hasRead);
			}	
			inStream.close();
			// With an empty file the header read returns -1, len stays 0 and the field is set to
			// an empty string.
			result=result.substring(0,len);
			
			userinfoEditText.setText(result);
			System.out.println("read:"+result);
		} catch (Exception e) {
			System.out.println("read error\n");
			e.printStackTrace();
		}
	}
}
