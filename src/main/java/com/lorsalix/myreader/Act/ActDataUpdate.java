/*
 * Sets up a screen titled with the act_db_update string. It hides the caption's back button and
 * the request-failure tips inside the loading view, then registers with AppMain a listener that
 * overrides nothing.
 */
package com.lorsalix.myreader.Act;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader2.R;

public class ActDataUpdate extends BaseAct 
{
    public ActDataUpdate() 
    {
        super( ActDataUpdate.class.getName() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_data_update );

        findViewById(R.id.btnBack).setVisibility(View.GONE);

        TextView labelCaption = (TextView)findViewById( R.id.labelCaption );
        if( labelCaption != null )
        {
            labelCaption.setText( getResources().getString( R.string.act_db_update ) );
        }

        View view = findViewById(R.id.loading);
        // Only the failure tips inside the loading view are hidden; the rest of the loading view
        // keeps its layout visibility.
        view = view.findViewById(R.id.layout_request_fail_tips);
        view.setVisibility(View.GONE);

        super.adjustBlankView((LinearLayout)findViewById( R.id.caption )); 

        AppMain.getInstance().addHook(
            new AppMain.Listener()
            {
            });
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }
}
