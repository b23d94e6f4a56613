/*
 * Builds one explicit intent per tapped button and starts that screen. onCreate must run first: it
 * inflates the layout and registers the activity itself as the listener of all five buttons, so a
 * single onClick switch maps each view id to its target class.
 */
package com.example.remotett;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher's screen: one button for each screen that no other screen opens.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.bt_remote).setOnClickListener(this);
		findViewById(R.id.bt_list).setOnClickListener(this);
		findViewById(R.id.bt_auth).setOnClickListener(this);
		findViewById(R.id.bt_key).setOnClickListener(this);
		findViewById(R.id.bt_smart).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.bt_remote:
			intent.setClass(MainActivity.this, RemoteControl.class);
			break;
		case R.id.bt_list:
			intent.setClass(MainActivity.this, ListActivity.class);
			break;
		case R.id.bt_auth:
			intent.setClass(MainActivity.this, myauth.class);
			break;
		case R.id.bt_key:
			intent.setClass(MainActivity.this, mykey.class);
			break;
		case R.id.bt_smart:
			intent.setClass(MainActivity.this, mysmart.class);
			break;
		// A view id with no case leaves the intent without a target class, so the method returns
		// before startActivity instead of starting it.
		default:
			return;
		}
		startActivity(intent);
	}
}
