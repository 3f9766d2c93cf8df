/*
 * Shows the about screen with a localized title and a rate button that opens the app's Android
 * Market details page through a VIEW intent.
 */
package com.lanlanix.android.afm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * 关于页面
 * 
 */
public class AboutActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle("\u0424\u0430\u0439\u043b\u043e\u0432\u044b\u0439 \u043c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 - \u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435");
		Button mBtnRate = (Button) findViewById(R.id.btn_rate);
		mBtnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse(Constants.URI_RATE);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					// With no app that can handle the market URI, startActivity throws, and the
					// catch shows a toast instead of crashing.
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Android market \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
