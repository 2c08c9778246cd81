/*
 * Screen that titles itself with the passenger wait-booking string and offers two exits from the
 * same click handler. The completion button opens PublishOrderInfoActivity, while the title-bar
 * back layout and the system back key both go through onBack to CarSharingActivity. Views come
 * from the field annotations once injection runs.
 */
package com.teltedor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltedor.inject.Contextview;
import com.teltedor.inject.ViewInject;
import com.teltedor.inject.ViewInjectUtil;
import com.teltedor.util.Util;

@Contextview(R.layout.auto_cancel_order_for_passenger_activity)
public class AutoCancelOrderForPassengerActivity extends BaseActivity implements View.OnClickListener{

    @ViewInject(id=R.id.common_back_iv)
    private ImageView addBack;

    @ViewInject(id=R.id.common_back_title)
    private TextView addTitle;

    @ViewInject(id=R.id.common_title_back_layout)
    private LinearLayout mBackTitleLayout;

    @ViewInject(id=R.id.passage_book_wait_compelete)
    private Button mCompeleteBtn;

    @ViewInject(id=R.id.fail_expression_show_iv)
    private ImageView mFailExpressionShow;

    @ViewInject(id=R.id.passage_book_wait_title)
    private TextView mPassengerTopTile;

    @ViewInject(id=R.id.passage_book_wait_info)
    private TextView mPeopleNumberInfoTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The annotated view fields stay null until this call, so it must come before the title
        // and listener setup below.
        ViewInjectUtil.inject(this);

        addTitle.setVisibility(View.VISIBLE);
        addTitle.setText(getString(R.string.passenger_wait_booking));
        mBackTitleLayout.setOnClickListener(this);
        mCompeleteBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
    // The default back handling runs first, then onBack, so a back press still opens
    // CarSharingActivity.
    super.onBackPressed();
        onBack();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the injected fields.
        if(v== mCompeleteBtn){//点击完成发布按钮
            Util.getInstance().go2Activity(this, PublishOrderInfoActivity.class);

        }else if(v == mBackTitleLayout){

            onBack();
        }
    }

    /**
     * The single exit route shared by the title-bar back layout and the system back key.
     */
    private void onBack(){
        util.go2Activity(AutoCancelOrderForPassengerActivity.this, CarSharingActivity.class);
    }

}
