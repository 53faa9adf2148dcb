/*
 * Lets the user edit three display preferences kept in the private "Setting" preferences file:
 * page size, line size and an animation flag. onCreate reads the stored values into the save_
 * fields, fills two spinners from the fixed option arrays, selects the stored entries, and sets up
 * a toggle whose listener keeps save_animonoff current. The spinner and toggle listeners only
 * update those fields, and nothing is written until the save button is clicked, which commits all
 * three and closes the screen. The clean button leaves without saving, and the lifecycle methods
 * report to the analytics agent.
 */
package com.velrenor.viewphoto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.umeng.analytics.MobclickAgent;

public class Setting extends Activity implements OnClickListener {
	/**
	 * These are the allowed values, and spinner positions are indexes into these arrays, so the
	 * adapters must add them in this same order.
	 */
	private int pagelist[] = { 30, 50, 60, 70, 80, 90, 100, 200};
	private int linelist[] = { 2, 3, 4, 5 };
	private Spinner pagesize;
	private Spinner linesize;
	private Button bt_save;
	private Button bt_clean;
	/**
	 * These are working copies of the preferences: loaded in onCreate, changed by the widget
	 * listeners and written in onClick.
	 */
	private int save_pagesize;
	private int save_linesize;
	private int save_animonoff;
	private ToggleButton animonoff;
	private SharedPreferences pre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.setting);
		pre =getSharedPreferences("Setting", MODE_PRIVATE);
		// The defaults equal the first entries of pagelist and linelist, so a fresh install starts
		// on the first option of each spinner.
		save_pagesize = pre.getInt("pagesize", 30);
		save_linesize = pre.getInt("linesize", 2);
		save_animonoff = pre.getInt("animonoff", 0);
		pagesize = (Spinner) findViewById(R.id.pagesize);
		linesize = (Spinner) findViewById(R.id.linesize);
		bt_save = (Button) findViewById(R.id.bt_save);
		bt_clean = (Button) findViewById(R.id.bt_clean);
		animonoff=(ToggleButton)findViewById(R.id.animonoff);
		
		ArrayAdapter<String> pagesizeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		pagesizeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < pagelist.length; i++) {
			pagesizeAdapter.add(pagelist[i] + "");
		}
		pagesizeAdapter.notifyDataSetChanged();
		pagesize.setAdapter(pagesizeAdapter);
		pagesize.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Maps the chosen position back into pagelist; for example, position 2 gives 60.
				save_pagesize = pagelist[position];
				System.out.println(save_pagesize);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		ArrayAdapter<String> linesizeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		linesizeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < linelist.length; i++) {
			linesizeAdapter.add(linelist[i]+ "");
		}
		pagesizeAdapter.notifyDataSetChanged();
		linesize.setAdapter(linesizeAdapter);
		linesize.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Maps the chosen position back into linelist; for example, position 1 gives 3.
				save_linesize = linelist[position];
				System.out.println(save_linesize);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		bt_clean.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		// Save clicks are handled by this activity's own onClick.
		bt_save.setOnClickListener(this);
		
		// Selects the stored size. If the stored value matches no entry, this loop makes no
		// selection.
		for(int i =0 ;i<pagelist.length;i++){
			if(pagelist[i]==save_pagesize){
				pagesize.setSelection(i, true);
				break;
			}
		}
		for(int i =0 ;i<linelist.length;i++){
			if(linelist[i]==save_linesize){
				linesize.setSelection(i, true);
				break;
			}
		}
		// Stored value is inverted: checked (on) is saved as 0, unchecked (off) as 1
		animonoff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if(checked){
					save_animonoff = 0;
				}else{
					save_animonoff = 1;
				}
			}
		});
		// The listener is attached before this call, so it sees the state set here; a stored 1
		// unchecks the toggle.
		if(save_animonoff==1){
			animonoff.setChecked(false);
		}else{
			animonoff.setChecked(true);
		}
	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void alert(String info, int Time) {
		Toast.makeText(Setting.this, info, Time).show();
	}
	
	@Override
	public void onClick(View arg0) {
		// Writes all three values in a single commit so that they persist together.
		pre.edit().putInt("pagesize", save_pagesize)
		.putInt("linesize", save_linesize)
		.putInt("animonoff", save_animonoff).commit();
		alert("保存成功～下次启动时将会生效！",Toast.LENGTH_LONG);
		this.finishActivity(1000);
		this.finish();
	}
}
