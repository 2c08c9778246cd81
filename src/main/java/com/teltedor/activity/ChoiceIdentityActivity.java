/*
 * Lets the user choose to be a driver or a passenger. The choice is stored through
 * util.setUserIdentify with the application context, then the app opens CarSharingActivity and
 * this screen finishes. Pressing back opens the same screen without storing any identity.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInjectUtil;

/**
 * 选择身份界面
 *
 */
@Contextview(R.layout.choice_identity_activity)
public class ChoiceIdentityActivity extends BaseActivity implements View.OnClickListener{

	private Button mDriverButton;
	private Button mPassengerButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjectUtil.inject(this);

		mDriverButton = (Button) findViewById(R.id.choice_identity_driver);
		mDriverButton.setOnClickListener(this);
		mPassengerButton = (Button) findViewById(R.id.choice_identity_passenger);
		mPassengerButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		//设置用户身份
		if(v == mDriverButton){
			util.setUserIdentify(getApplicationContext(), "DRIVER");
		}
		else{
			util.setUserIdentify(getApplicationContext(), "PASSENGER");
		}
		
		util.go2Activity(this, CarSharingActivity.class);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		//直接进入拼车界面
		util.go2Activity(this, CarSharingActivity.class);
		
		finish();
	}

}
