/*
 * onCreate fills the three fields from the "IP" preferences, with built-in defaults for absent
 * keys. The save button checks the port and writes all three fields back in one commit, so the
 * next opening shows what was saved.
 */
package com.example.remotett;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The parameter screen: the message server's address and port, and the board's UDP address, kept
 * in the "IP" preferences as SERVERADDR, PORT and APIP, where RemoteControl, myauth and mysmart
 * read them.
 */
public class mywifi extends Activity {

	EditText serveraddr;
	EditText port;
	EditText apip;
	Button wifiset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi);
		// The same preferences object fills the fields here and is captured by the click listener
		// for saving.
		SharedPreferences sp = getSharedPreferences("IP", MODE_PRIVATE);

		serveraddr = (EditText)findViewById(R.id.ed_server_addr);
		port = (EditText)findViewById(R.id.ed_port);
		apip = (EditText)findViewById(R.id.ed_ap_ip);
		wifiset = (Button)findViewById(R.id.bt_wifi_set);
		wifiset.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the port is checked, and the parsed value is discarded, so any text
				// Integer.parseInt accepts, such as "-1" or "70000", is saved. An empty or
				// non-numeric port shows the alert and returns before any key is written.
				try {
					Integer.parseInt(port.getText().toString());
				} catch (NumberFormatException e) {
					new AlertDialog.Builder(mywifi.this).setTitle("提示")
					.setMessage("数据格式不对!").setPositiveButton("确定", null).show();
					return;
				}
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("SERVERADDR", serveraddr.getText().toString());
				editor.putString("PORT", port.getText().toString());
				editor.putString("APIP", apip.getText().toString());
				editor.commit();
				Toast.makeText(mywifi.this, "保存成功!", Toast.LENGTH_SHORT).show();
			}
		});

		serveraddr.setText(sp.getString("SERVERADDR", "203.0.113.10"));
		port.setText(sp.getString("PORT", "8181"));
		apip.setText(sp.getString("APIP", "255.255.255.255"));
	}
}
