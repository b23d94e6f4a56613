/*
 * Lets the user edit 24 text labels and keeps them in the private SharedPreferences file "KEY"
 * under the keys KEY1 to KEY24. onCreate binds the 24 fields and the set button, then fills each
 * field from its stored value or from a default made of 继电器 and its number. Pressing the button
 * opens a confirmation dialog. Only the dialog's positive button copies all 24 fields back into
 * the same keys in one commit, so the next opening of the screen shows the saved text. Loading and
 * saving share no state beyond the preference file and the field references set in onCreate.
 */
package com.example.remotett;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class mykey extends Activity {
	
	/**
	 * Field n, the layout id ed_keyn and the preference key KEYn are paired by hand in both the
	 * load and the save code, so a renumbering must change all three in each place.
	 */
	EditText ed_key1;
	EditText ed_key2;
	EditText ed_key3;
	EditText ed_key4;
	EditText ed_key5;
	EditText ed_key6;
	EditText ed_key7;
	EditText ed_key8;
	EditText ed_key9;
	EditText ed_key10;
	EditText ed_key11;
	EditText ed_key12;
	EditText ed_key13;
	EditText ed_key14;
	EditText ed_key15;
	EditText ed_key16;
	EditText ed_key17;
	EditText ed_key18;
	EditText ed_key19;
	EditText ed_key20;
	EditText ed_key21;
	EditText ed_key22;
	EditText ed_key23;
	EditText ed_key24;
	
	
	
	/**
	 * Opens the confirmation dialog that saves the fields; it is bound to the layout id bt_Set.
	 */
	Button authset;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must define ed_key1 to ed_key24 and bt_Set. For a missing id findViewById
        // returns null, and the later setText or setOnClickListener call then throws
        // NullPointerException.
        setContentView(R.layout.activity_key);  
        
        
        // The save handler writes to the same file name; if the two names differed, the screen
        // would show the defaults after every save.
        SharedPreferences sp = getSharedPreferences("KEY", MODE_PRIVATE);
        ed_key1 = (EditText)findViewById(R.id.ed_key1);
        
        ed_key2 = (EditText)findViewById(R.id.ed_key2);
        ed_key3 = (EditText)findViewById(R.id.ed_key3);
        ed_key4 = (EditText)findViewById(R.id.ed_key4);
        ed_key5 = (EditText)findViewById(R.id.ed_key5);
        ed_key6 = (EditText)findViewById(R.id.ed_key6);
        ed_key7 = (EditText)findViewById(R.id.ed_key7);
        ed_key8 = (EditText)findViewById(R.id.ed_key8);
        ed_key9 = (EditText)findViewById(R.id.ed_key9);
        ed_key10 = (EditText)findViewById(R.id.ed_key10);
        ed_key11 = (EditText)findViewById(R.id.ed_key11);
        ed_key12 = (EditText)findViewById(R.id.ed_key12);
        ed_key13 = (EditText)findViewById(R.id.ed_key13);
        ed_key14 = (EditText)findViewById(R.id.ed_key14);
        ed_key15 = (EditText)findViewById(R.id.ed_key15);
        ed_key16 = (EditText)findViewById(R.id.ed_key16);
        ed_key17 = (EditText)findViewById(R.id.ed_key17);
        ed_key18 = (EditText)findViewById(R.id.ed_key18);
        ed_key19 = (EditText)findViewById(R.id.ed_key19);
        ed_key20 = (EditText)findViewById(R.id.ed_key20);
        ed_key21 = (EditText)findViewById(R.id.ed_key21);
        ed_key22 = (EditText)findViewById(R.id.ed_key22);
        ed_key23 = (EditText)findViewById(R.id.ed_key23);
        ed_key24 = (EditText)findViewById(R.id.ed_key24);
        
        authset = (Button)findViewById(R.id.bt_Set);
        // The listener is attached before the fields are filled, which does no harm because the
        // field text is read only when the dialog's positive button is pressed.
        authset.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// Nothing is written until the positive button is pressed. Dismissing the dialog
    			// or pressing the negative button leaves the edits on screen but unsaved.
    			AlertDialog.Builder builder = new AlertDialog.Builder( mykey.this)
    	                .setTitle("系统提示")
    	                .setMessage("请确认所有数据填写正确！")
    	                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    	SharedPreferences sp = getSharedPreferences("KEY", MODE_PRIVATE);
    	                    	SharedPreferences.Editor editor = sp.edit();
    	                    	// Writes the first field to standard output, which Android sends
    	                    	// to logcat.
    	                    	System.out.println(ed_key1.getText().toString());
    	                    	// Text is stored as typed, including an empty string. getString
    	                    	// returns its default only when a key is absent, so a field saved
    	                    	// empty stays empty on the next load instead of showing its
    	                    	// default.
    	                    	editor.putString("KEY1", ed_key1.getText().toString());

    	                    	editor.putString("KEY2", ed_key2.getText().toString());
    	                    	editor.putString("KEY3", ed_key3.getText().toString());
    	                    	editor.putString("KEY4", ed_key4.getText().toString());
    	                    	editor.putString("KEY5", ed_key5.getText().toString());
    	                    	editor.putString("KEY6", ed_key6.getText().toString());
    	                    	editor.putString("KEY7", ed_key7.getText().toString());
    	                    	editor.putString("KEY8", ed_key8.getText().toString());
    	                    	editor.putString("KEY9", ed_key9.getText().toString());
    	                    	editor.putString("KEY10", ed_key10.getText().toString());
    	                    	editor.putString("KEY11", ed_key11.getText().toString());
    	                    	editor.putString("KEY12", ed_key12.getText().toString());
    	                    	editor.putString("KEY13", ed_key13.getText().toString());
    	                    	editor.putString("KEY14", ed_key14.getText().toString());
    	                    	editor.putString("KEY15", ed_key15.getText().toString());
    	                    	editor.putString("KEY16", ed_key16.getText().toString());
    	                    	editor.putString("KEY17", ed_key17.getText().toString());
    	                    	editor.putString("KEY18", ed_key18.getText().toString());
    	                    	editor.putString("KEY19", ed_key19.getText().toString());
    	                    	editor.putString("KEY20", ed_key20.getText().toString());
    	                    	editor.putString("KEY21", ed_key21.getText().toString());
    	                    	editor.putString("KEY22", ed_key22.getText().toString());
    	                    	editor.putString("KEY23", ed_key23.getText().toString());
    	                    	editor.putString("KEY24", ed_key24.getText().toString());
    	                    	// commit writes all 24 keys as one batch and finishes before
    	                    	// returning.
    	                    	editor.commit();	
    	                    }
    	                })
    	                .setNegativeButton("返回",new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    }
    	                });
    	                builder.show();
    		}
        });
        // Each default, 继电器 followed by the field's number, appears only for a key that has never
        // been saved.
        ed_key1.setText(sp.getString("KEY1", "继电器1"));   
        ed_key2.setText(sp.getString("KEY2", "继电器2"));
        ed_key3.setText(sp.getString("KEY3", "继电器3"));
        ed_key4.setText(sp.getString("KEY4", "继电器4"));
        ed_key5.setText(sp.getString("KEY5", "继电器5"));
        ed_key6.setText(sp.getString("KEY6", "继电器6"));
        ed_key7.setText(sp.getString("KEY7", "继电器7"));
        ed_key8.setText(sp.getString("KEY8", "继电器8"));
        ed_key9.setText(sp.getString("KEY9", "继电器9"));
        ed_key10.setText(sp.getString("KEY10", "继电器10"));
        ed_key11.setText(sp.getString("KEY11", "继电器11"));
        ed_key12.setText(sp.getString("KEY12", "继电器12"));
        ed_key13.setText(sp.getString("KEY13", "继电器13"));
        ed_key14.setText(sp.getString("KEY14", "继电器14"));
        ed_key15.setText(sp.getString("KEY15", "继电器15"));
        ed_key16.setText(sp.getString("KEY16", "继电器16"));
        ed_key17.setText(sp.getString("KEY17", "继电器17"));
        ed_key18.setText(sp.getString("KEY18", "继电器18"));
        ed_key19.setText(sp.getString("KEY19", "继电器19"));
        ed_key20.setText(sp.getString("KEY20", "继电器20"));
        ed_key21.setText(sp.getString("KEY21", "继电器21"));
        ed_key22.setText(sp.getString("KEY22", "继电器22"));
        ed_key23.setText(sp.getString("KEY23", "继电器23"));
        ed_key24.setText(sp.getString("KEY24", "继电器24"));
        
}
}
